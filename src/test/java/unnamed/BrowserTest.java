package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The browser as a user starts it (Phone): the start page, the menus, typing an address, WML and
 * XHTML pages in direct and proxy mode, the download list and the memory monitor.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
        serve("/index.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"main\" title=\"WML test\">"
                + "<p>Hello from a WML deck.</p><p><img src=\"red.png\" alt=\"red\"/></p>"
                + "<p><a href=\"next.html\">Next page</a></p></card></wml>");
        serve("/index.html", "text/html", "<html><head><title>XHTML test</title></head><body>"
                + "<p>Hello from an XHTML page.</p><p><img src=\"red.png\" alt=\"red\"/></p>"
                + "<p><a href=\"next.html\">Next page</a></p></body></html>");
        serve("/next.html", "text/html", "<html><body><p>This is the second page.</p></body></html>");
        serve("/red.png", "image/png", redPng());
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    private static byte[] redPng() throws Exception {
        // 24 by 16 pixels. The width of 24 is checked once the page has loaded the image.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(24, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 24, 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** After the splash the main canvas shows the start page, with its records and soft keys drawn. */
    @Test
    public void a_startsOnTheStartPage() throws Throwable {
        // The splash is gone: the app's own canvas is current.
        assertTrue(appClass("unnamed.App").isInstance(Display.getDisplay(midlet).getCurrent()));
        Object page = currentPage();
        assertEquals("ext:lp:lp_favor", get(page, "url"));
        assertTrue((Integer) get(get(page, "rootNode"), "count") > 0);
        assertTrue(colours() > 2);
    }

    /** The left soft key opens the start page's options menu; the right one closes it. */
    @Test
    public void b_softKeysOpenAndCloseTheMenu() throws Throwable {
        Class<?> app = appClass("unnamed.App");
        press(-6);
        // isMenuOpen is static, so it is called with no instance.
        assertEquals(Boolean.TRUE, call(null, app, "isMenuOpen", new Class<?>[0]));
        press(-7);
        assertEquals(Boolean.FALSE, call(null, app, "isMenuOpen", new Class<?>[0]));
    }

    /**
     * Opens the page, checks its text, link and image, follows the link with the arrow and select
     * keys, and goes back.
     */
    private static void browse(String name, String greeting) throws Throwable {
        Object app = app();
        String url = base + name;
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, url, 0);
        waitForPage(url, greeting);
        // the page shows as it is parsed: the link comes after the greeting
        Object page = waitForPage(url, "Next page");
        Object root = get(page, "rootNode");
        assertTrue(texts(page, root).contains("Next page"));
        assertTrue(holds(root, 3));
        assertTrue(holds(root, 14));
        Object table = get(page, "bytecodeTable");
        Image image = null;
        // Images load after the page shows, so poll up to five seconds for the first one.
        for (int i = 0; i < 50 && image == null; i++) {
            Thread.sleep(100);
            image = (Image) call(table, table.getClass(), "loadImageAt", new Class<?>[]{int.class}, 0);
        }
        assertNotNull(image);
        assertEquals(24, image.getWidth());
        colours();
        // down until the link has the focus, then select it
        for (int i = 0; i < 4 && !String.valueOf(focusedLink(page)).endsWith("next.html"); i++) {
            press(-2);
        }
        assertTrue(String.valueOf(focusedLink(page)).endsWith("next.html"));
        press(-5);
        waitForPage(base + "next.html", "This is the second page.");
        // The main menu's Back row, rather than a key of its own.
        back();
        waitForPage(url, greeting);
    }

    /** Back as a user goes there: the left soft key opens the main menu, down to its Back row, select. */
    private static void back() throws Throwable {
        choose(-6, 12);
    }

    /** Direct mode: the app fetches the pages itself and parses WML and XHTML. */
    @Test
    public void c_browsesDirectly() throws Throwable {
        // proxyMode 1 is direct and 0 is proxy, as c_ and d_ set it.
        appClass("unnamed.SettingsStore").getField("proxyMode").setByte(null, (byte) 1);
        browse("index.html", "Hello from an XHTML page.");
        browse("index.wml", "Hello from a WML deck.");
    }

    /** Proxy mode: the stand-in fetches the page and sends it back as the op stream. */
    @Test
    public void d_browsesThroughTheProxy() throws Throwable {
        appClass("unnamed.SettingsStore").getField("proxyMode").setByte(null, (byte) 0);
        browse("index.html", "Hello from an XHTML page.");
        browse("index.wml", "Hello from a WML deck.");
    }

    /** Through the proxy a WML deck shows its first card only, and a link to its second card shows that one only. */
    @Test
    public void da_showsOneCardOfADeckThroughTheProxy() throws Throwable {
        appClass("unnamed.SettingsStore").getField("proxyMode").setByte(null, (byte) 0);
        serve("/deck.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"first\"><p>Card one.</p>"
                + "<p><a href=\"#second\">Second</a></p></card><card id=\"second\"><p>Card two.</p></card></wml>");
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "deck.wml", 0);
        Object page = waitForPage(base + "deck.wml", "Second");
        // Card two is in the same deck but must not show with the first card.
        assertFalse(texts(page, get(page, "rootNode")).contains("Card two."));
        for (int i = 0; i < 4 && !String.valueOf(focusedLink(page)).endsWith("#second"); i++) {
            press(-2);
        }
        press(-5);
        // The second card is reached under the deck's address with its fragment.
        page = waitForPage(base + "deck.wml#second", "Card two.");
        assertFalse(texts(page, get(page, "rootNode")).contains("Card one."));
    }

    /** The main menu's Downloads row opens the download list; its right soft key (Back) returns to the page. */
    @Test
    public void e_opensTheDownloadListAndGoesBack() throws Throwable {
        Object before = frontPage();
        choose(-6, 119);
        assertEquals("ext:lp:lp_dw_manager", get(frontPage(), "url"));
        press(-7);
        // Back returns to the very page object shown before.
        assertEquals(before, frontPage());
    }

    /** The main menu opens the modder's memory monitor; its right soft key (Back) returns to the browser. */
    @Test
    public void f_opensTheMemoryMonitorAndGoesBack() throws Throwable {
        choose(-6, 121);
        assertEquals("BY.belsalor.midlet.MemoryMonitor", Display.getDisplay(midlet).getCurrent().getClass().getName());
        press(-7);
        assertTrue(appClass("unnamed.App").isInstance(Display.getDisplay(midlet).getCurrent()));
    }

    /**
     * On the start page the right soft key opens the main menu; its address row opens the address
     * box, and the address typed on the keypad is opened.
     */
    @Test
    public void bb_typesAnAddress() throws Throwable {
        // bb_ runs after b_ and before c_ in name order, since '_' sorts before 'b'. The start
        // page is still current, so its right soft key holds the main menu.
        choose(-7, 118);
        type(base + "index.wml");
        Thread.sleep(1000);
        press(-5);
        waitForPage(base + "index.wml", "Hello from a WML deck.");
    }

    /**
     * Direct mode: a bold label that ends at (or just before) the line's right edge, then text after
     * a space. The text goes on at the next line's start: none of its lines starts with the space.
     */
    @Test
    public void g_textAfterALabelAtTheRightEdgeStartsTheNextLine() throws Throwable {
        appClass("unnamed.SettingsStore").getField("proxyMode").setByte(null, (byte) 1);
        // Each paragraph adds one more narrow character before the label, from 0 up to 23. For
        // example, i = 3 adds "i.l". So the label's end moves across the right edge in small
        // steps, and one paragraph ends it there.
        String pads = "i.l.i.l.i.l.i.l.i.l.i.l.i.l";
        StringBuilder body = new StringBuilder("<html><body>");
        for (int i = 0; i < 24; i++) {
            body.append("<p>Some words ").append(pads, 0, i).append(" <b>Saved as:</b> /lemur.zip and more words</p>");
        }
        serve("/label.html", "text/html", body.append("<p>End.</p></body></html>").toString());
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "label.html", 0);
        Object page = waitForPage(base + "label.html", "End.");
        // An empty string means no wrapped line started at the left with a space.
        assertEquals("", linesStartingWithASpace(page, get(page, "rootNode")));
    }

    /**
     * A page's style sheet, read direct: an id rule wins over a later tag rule, so that text is
     * drawn red, and a font shorthand's weight 700 draws its text bold.
     */
    @Test
    public void h_stylesFollowTheirSelectorsAndWeights() throws Throwable {
        appClass("unnamed.SettingsStore").getField("proxyMode").setByte(null, (byte) 1);
        // The tag rule comes later in the sheet, so by order alone the text would be blue. The id
        // rule must win.
        serve("/styled.html", "text/html", "<html><head><style>#a { color: #ff0000 } p { color: #0000ff }</style></head><body>"
                + "<p id=\"a\">Red by its id</p><p style=\"font: 700 12px serif\">Weight 700</p></body></html>");
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "styled.html", 0);
        Object page = waitForPage(base + "styled.html", "Weight 700");
        Object styles = get(page, "cookieStore");
        int red = styleOf(page, get(page, "rootNode"), "Red by its id");
        // Only the low 24 bits, the RGB colour, are compared.
        assertEquals(0xff0000, (Integer) call(styles, styles.getClass(), "readValue", new Class<?>[]{int.class, int.class}, red, 4) & 0xffffff);
        int bold = styleOf(page, get(page, "rootNode"), "Weight 700");
        // Bit 0 is compared, the value of Font.STYLE_BOLD in MIDP.
        assertEquals(1, (Integer) call(null, appClass("unnamed.ByteUtil"), "fontFor", new Class<?>[]{page.getClass(), int.class}, page, bold) & 1);
    }

    /** The style that the text record under the node holding the text is drawn in (its own, else its nearest parent's), or -1. */
    private static int styleOf(Object page, Object node, String text) throws Throwable {
        Class<?> nodes = node.getClass();
        for (int k = 0; k < (Integer) get(node, "count"); k++) {
            Object child = ((Object[]) get(node, "children"))[k];
            // byte[] children are records. Anything else is a node, searched depth first.
            if (!(child instanceof byte[])) {
                int style = styleOf(page, child, text);
                if (style != -1) {
                    return style;
                }
            } else if (text.equals(call(null, nodes, "textOf", new Class<?>[]{byte[].class, page.getClass()}, child, page))) {
                int style = (Integer) call(null, nodes, "styleOf", new Class<?>[]{byte[].class}, child);
                // A text record with no style of its own (-1) takes the nearest parent node's
                // style. It stays -1 if none has one.
                for (Object n = node; style == -1 && n != null; n = get(n, "parent")) {
                    style = (Integer) call(null, nodes, "styleOf", new Class<?>[]{byte[].class}, get(n, "data"));
                }
                return style;
            }
        }
        return -1;
    }

    /** The lines of the wrapped texts (type 32) under the node that start at the left with a space. */
    private static String linesStartingWithASpace(Object page, Object node) throws Throwable {
        StringBuilder found = new StringBuilder();
        // lineEnds is not public, so it is opened for the reflective call.
        java.lang.reflect.Method lineEnds = node.getClass().getDeclaredMethod("lineEnds", byte[].class, page.getClass());
        lineEnds.setAccessible(true);
        for (int k = 0; k < (Integer) get(node, "count"); k++) {
            Object child = ((Object[]) get(node, "children"))[k];
            if (!(child instanceof byte[])) {
                found.append(linesStartingWithASpace(page, child));
            } else if (((byte[]) child)[0] == 32) {
                String text = (String) call(null, node.getClass(), "textOf", new Class<?>[]{byte[].class, page.getClass()}, child, page);
                short[] xs = (short[]) call(node, node.getClass(), "segmentXs", new Class<?>[]{int.class, page.getClass()}, k, page);
                short[] ends = (short[]) lineEnds.invoke(null, child, page);
                for (int n = 0; n < xs.length; n++) {
                    int from = n == 0 ? 0 : ends[n - 1];
                    // Only lines starting at x 0, the left edge, count. A line that goes on after
                    // a label on the same row may start with a space.
                    if (xs[n] == 0 && from < text.length() && text.charAt(from) == ' ') {
                        // The text is added once for each such line, so one paragraph can show up
                        // more than once.
                        found.append(text).append('|');
                    }
                }
            }
        }
        return found.toString();
    }
}
