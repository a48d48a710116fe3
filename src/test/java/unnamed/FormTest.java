package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Forms, WML tasks and variables, and page styles on directly loaded pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormTest {
    /** What the form server received: "GET query" or "POST body". */
    static final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
        Class<?> settings = appClass("unnamed.SettingsStore");
        settings.getField("proxyMode").setByte(null, (byte) 1);
        // logins (a form with one password) are not offered for remembering: that question is another job
        settings.getField("historyMode").setInt(null, 2);
        // Every request to "got" is recorded as "METHOD ?query body", each part only when present,
        // e.g. "POST ?via=hello x=joe".
        site.createContext("/got", exchange -> {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The body is read until read returns 0 or -1, so a GET with no body records no body
            // part.
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            // The raw query keeps the encoding the browser sent, so "+" for a space stays visible
            // in the assertions.
            String query = exchange.getRequestURI().getRawQuery();
            received.add(exchange.getRequestMethod() + (query == null ? "" : " ?" + query) + (body.isEmpty() ? "" : " " + body));
            byte[] page = "<html><body><p>Received.</p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    static String form(String method) {
        // The text field starts with "old" and the typed text is added after it, so the sent value
        // is "oldnew". The hidden field and the checked first radio show whether defaults are
        // sent.
        return "<html><body><p>Form " + method + "</p><form action=\"got\" method=\"" + method + "\">"
                + "<input type=\"text\" name=\"t\" value=\"old\"/><br/>"
                + "<input type=\"password\" name=\"p\"/><br/>"
                + "<textarea name=\"a\">x</textarea><br/>"
                + "<input type=\"radio\" name=\"r\" value=\"r1\" checked=\"checked\"/>"
                + "<input type=\"radio\" name=\"r\" value=\"r2\"/><br/>"
                + "<input type=\"checkbox\" name=\"c\" value=\"on\"/><br/>"
                + "<input type=\"hidden\" name=\"h\" value=\"hid\"/>"
                + "<select name=\"s\"><option value=\"s1\">One</option><option value=\"s2\">Two</option></select><br/>"
                + "<input type=\"submit\" value=\"Send\"/></form></body></html>";
    }

    /** Moves the focus down to the next record of the type. */
    static void focus(Object page, int type) throws Throwable {
        // Starts from the current focus and moves down at most 12 times, so calling it again
        // reaches the next record of the same type. The first byte of a focused record is its
        // type.
        for (int i = 0; i < 12; i++) {
            press(-2);
            byte[] focused = (byte[]) call(page, page.getClass(), "cursorBytes", new Class<?>[0]);
            if (focused != null && focused[0] == type) {
                return;
            }
        }
        throw new AssertionError("no record of type " + type);
    }

    /**
     * Opens the form, types into its fields, ticks the second radio and the checkbox, picks the
     * second option, sends it and returns what the server got.
     */
    static String fillAndSend(String method) throws Throwable {
        serve("/form-" + method + ".html", "text/html", form(method));
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "form-" + method + ".html", 0);
        Object page = waitForPage(base + "form-" + method + ".html", "Form " + method);
        // the text field and the password are edited inline over the field; Select ends the editing
        focus(page, 7);
        // Select starts inline editing and the second Select ends it.
        press(-5);
        type("new");
        press(-5);
        focus(page, 7);
        press(-5);
        type("pw");
        press(-5);
        // a textarea opens the native editor (GT); its OK command goes to the app, its listener
        focus(page, 7);
        press(-5);
        // The native editor must be in front now. Anything else means the textarea was not opened
        // in it.
        Object gt = Display.getDisplay(midlet).getCurrent();
        assertEquals("BY.belsalor.midlet.GT", gt.getClass().getName());
        // Runs on the event thread, as a real command would. The editor's text "two words"
        // replaces the "x" and is sent form-encoded as "two+words".
        onEventThread(() -> {
            try {
                call(gt, gt.getClass(), "setString", new Class<?>[]{String.class}, "two words");
                call(app, app.getClass(), "commandAction", new Class<?>[]{Command.class, Displayable.class},
                        get(app, "okCommand"), gt);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        // Waits up to 5 s for the app's canvas to be in front again before more keys are pressed
        // on the page.
        for (int i = 0; i < 50 && Display.getDisplay(midlet).getCurrent() != app; i++) {
            Thread.sleep(100);
        }
        // Twice, to skip the checked first radio and tick the second.
        focus(page, 5);
        focus(page, 5);
        press(-5);
        focus(page, 4);
        press(-5);
        // the select's list: down to the second option, OK
        focus(page, 9);
        press(-5);
        // In the select's list: down one row to "Two", then OK with the left soft key.
        press(-2);
        press(-6);
        focus(page, 13);
        press(-5);
        // Null if the server received nothing within 10 s, which fails the assertion as a
        // mismatch.
        return received.poll(10, TimeUnit.SECONDS);
    }

    /** Text typed into a text field, a password and a textarea is sent with the radio, checkbox, hidden and select values. */
    @Test
    public void a_typedTextIsSentByGet() throws Throwable {
        assertEquals("GET ?t=oldnew&p=pw&a=two+words&r=r2&c=on&h=hid&s=s2", fillAndSend("get"));
    }

    /** The same form sent by POST: the values go in the body. */
    @Test
    public void b_typedTextIsSentByPost() throws Throwable {
        assertEquals("POST t=oldnew&p=pw&a=two+words&r=r2&c=on&h=hid&s=s2", fillAndSend("post"));
    }

    static final String DECK = "<?xml version=\"1.0\"?><wml><card id=\"a\" title=\"Tasks\">"
            + "<p>Name: <input name=\"x\"/></p>"
            + "<p><anchor>Next<go href=\"#b\"><setvar name=\"y\" value=\"hello\"/></go></anchor></p></card>"
            + "<card id=\"b\" title=\"B\"><p>Card b says $(y) to $(x)</p><p><a href=\"got?v=$(x)\">Link</a></p>"
            + "<p><anchor>Send<go href=\"got?via=$(y)\" method=\"post\"><postfield name=\"x\" value=\"$(x)\"/></go></anchor></p>"
            + "</card></wml>";

    /**
     * A WML card: the text typed into its input and a setvar on an intra-deck go are shown by the
     * next card's $(var) text and sent through its link's href and its go's href and postfield.
     */
    @Test
    public void c_wmlVariables() throws Throwable {
        serve("/tasks.wml", "text/vnd.wap.wml", DECK);
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "tasks.wml", 0);
        Object page = waitForPage(base + "tasks.wml", "Name: ");
        focus(page, 7);
        press(-5);
        type("joe");
        press(-5);
        focus(page, 13);
        press(-5);
        // The setvar of the intra-deck go gives y, and the input gives x. Both are substituted
        // into the next card's text.
        page = waitForPage(base + "tasks.wml#b", "Card b says hello to joe");
        focus(page, 14);
        press(-5);
        // The link's href is "got?v=$(x)", and the recorded query shows it substituted.
        assertEquals("GET ?v=joe", received.poll(10, TimeUnit.SECONDS));
        // Returns from the "got" page to card b, whose variables must still hold.
        choose(-6, 12);
        page = waitForPage(base + "tasks.wml#b", "Card b says hello to joe");
        focus(page, 13);
        press(-5);
        // For a post go, the href's query stays in the URL and the postfield goes in the body.
        assertEquals("POST ?via=hello x=joe", received.poll(10, TimeUnit.SECONDS));
    }

    static final String TIMED = "<?xml version=\"1.0\"?><wml><card id=\"a\" title=\"Timed\" ontimer=\"#c\"><timer value=\"20\"/>"
            + "<p>Wait a moment</p></card>"
            + "<card id=\"c\" title=\"C\"><do type=\"accept\" label=\"Go\"><go href=\"#d\"><setvar name=\"z\" value=\"done\"/></go></do>"
            + "<p>Card c: $(w)</p><p><anchor>Again<refresh><setvar name=\"w\" value=\"again\"/></refresh></anchor></p></card>"
            + "<card id=\"d\"><p>Card d: $(z)</p></card></wml>";

    /**
     * A card's timer (2 s, in tenths) opens the next card, not before its time; there an anchor's
     * refresh shows the card again with its setvar, and the accept do's go with a setvar opens the
     * last card.
     */
    @Test
    public void d_wmlTimerRefreshAndAccept() throws Throwable {
        serve("/timed.wml", "text/vnd.wap.wml", TIMED);
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "timed.wml", 0);
        waitForPage(base + "timed.wml", "Wait a moment");
        // Half of the 2 s timer (value 20 in tenths): the page must still be card a, with no "#c".
        Thread.sleep(1000);
        assertEquals(base + "timed.wml", get(currentPage(), "url"));
        Object page = waitForPage(base + "timed.wml#c", "Card c: |");
        focus(page, 13);
        // The second record of that type on card c.
        focus(page, 13);
        press(-5);
        page = waitForPage(base + "timed.wml#c", "Card c: again");
        focus(page, 13);
        press(-5);
        waitForPage(base + "timed.wml#d", "Card d: done");
    }

    /** The x of the text record that reads the text, its width and its node's width. */
    static int[] placeOf(Object page, Object node, String text) throws Throwable {
        // Walks the layout tree depth first, looking only at the first count children. Byte-array
        // children are records, and other children are nested nodes.
        int count = (Integer) get(node, "count");
        Object[] children = (Object[]) get(node, "children");
        for (int i = 0; i < count; i++) {
            if (children[i] instanceof byte[]) {
                byte[] rec = (byte[]) children[i];
                // Records whose type byte is 0 or 32 are the text records compared here.
                if ((rec[0] == 0 || rec[0] == 32) && text.equals(call(null, appClass("unnamed.ByteUtil"), "textOf",
                        new Class<?>[]{byte[].class, page.getClass()}, rec, page))) {
                    // Returns {x, width, node width}, all in pixels.
                    return new int[]{((short[]) get(node, "childX"))[i], ((short[]) get(node, "childWidth"))[i],
                            (Integer) call(null, node.getClass(), "widthOf", new Class<?>[]{node.getClass(), page.getClass()}, node, page)};
                }
            } else {
                int[] found = placeOf(page, children[i], text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** text-align from an inline style centres a line, from a class puts it on the right; a plain one stays on the left. */
    @Test
    public void e_textAlign() throws Throwable {
        serve("/align.html", "text/html", "<html><head><style>.r{text-align:right}</style></head><body>"
                + "<p style=\"text-align:center\">Centred</p><p class=\"r\">Right</p><p>Left</p></body></html>");
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "align.html", 0);
        Object page = waitForPage(base + "align.html", "Left");
        Object root = get(page, "rootNode");
        int[] centred = placeOf(page, root, "Centred");
        // Centred means the left gap equals the right gap: x equals nodeWidth minus x minus width,
        // within 1 px for rounding. Example: a width of 80 in a node 160 wide gives x 40, and
        // 2*40+80-160 = 0.
        assertTrue(Math.abs(2 * centred[0] + centred[1] - centred[2]) <= 1);
        int[] right = placeOf(page, root, "Right");
        // A right-aligned line ends exactly at the node's right edge.
        assertEquals(right[2], right[0] + right[1]);
        assertEquals(0, placeOf(page, root, "Left")[0]);
    }

    /** The whole screen painted into an image, as after a page change. */
    static javax.microedition.lcdui.Image painted(Object app) throws Exception {
        javax.microedition.lcdui.Canvas screen = (javax.microedition.lcdui.Canvas) app;
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(screen.getWidth(), screen.getHeight());
        java.lang.reflect.Method paint = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        // The canvas's paint is protected, so it is reached through reflection.
        paint.setAccessible(true);
        onEventThread(() -> {
            try {
                // The repaint request comes first, so the whole screen is laid out again as after
                // a page change and not only the part that changed.
                call(app, app.getClass(), "requestRepaint", new Class<?>[0]);
                paint.invoke(screen, image.getGraphics());
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        return image;
    }

    /** A select's box shows its chosen option: there is dark text inside the box. */
    @Test
    public void f_selectShowsItsChoice() throws Throwable {
        serve("/select.html", "text/html", "<html><body><p>Pick</p><form action=\"got\"><select name=\"s\">"
                + "<option value=\"s1\">One</option><option value=\"s2\" selected=\"selected\">Two</option></select></form></body></html>");
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "select.html", 0);
        Object page = waitForPage(base + "select.html", "Pick");
        focus(page, 9);
        int[] at = (int[]) call(app, app.getClass(), "getFieldOrigin", new Class<?>[]{page.getClass()}, page);
        java.util.Vector<?> rects = (java.util.Vector<?>) call(page, page.getClass(), "getLinkRects",
                new Class<?>[]{appClass("unnamed.ByteUtil"), int.class}, get(page, "cursorNode"), get(page, "cursorIndex"));
        int[] box = (int[]) ((Object[]) rects.elementAt(0))[1];
        javax.microedition.lcdui.Image image = painted(app);
        // The box is inset by 3 px on each side (6 in all) so its border is not counted as text.
        int[] inside = new int[(box[2] - 6) * (box[3] - 6)];
        image.getRGB(inside, 0, box[2] - 6, at[0] + 3, at[1] + 3, box[2] - 6, box[3] - 6);
        int text = 0;
        for (int rgb : inside) {
            // Dark means the sum of the three channels is below 384, about half of the maximum
            // 765. Mid grey (128,128,128) sums to exactly 384 and is not counted.
            text += (rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff) < 384 ? 1 : 0;
        }
        assertTrue(text > 0);
    }

    /** A styled block's background covers the block only: the lines above it and the table after it keep the page's colour. */
    @Test
    public void g_blockBackgroundCoversTheBlock() throws Throwable {
        serve("/block.html", "text/html", "<html><body><h2>Heading</h2><p>One</p><p>Two</p><div style=\"background:#99ccff\">Blue box</div>"
                + "<table><tr><td>A</td><td>B</td></tr></table><p>After</p></body></html>");
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "block.html", 0);
        waitForPage(base + "block.html", "After");
        javax.microedition.lcdui.Image image = painted(app);
        int[] row = new int[image.getWidth()];
        int blue = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            // Only the middle column is sampled, with alpha masked off. A row counts as blue only
            // if its colour is exactly the block's background.
            blue += (row[row.length / 2] & 0xffffff) == 0x99ccff ? 1 : 0;
        }
        // Some blue rows, but fewer than 30: the background covers about one line of text, not the
        // heading, paragraphs or table.
        assertTrue(blue > 0 && blue < 30);
    }

    static final String CHOICES = "<?xml version=\"1.0\"?><wml><card id=\"one\"><p>Fruit: <select name=\"fruit\">"
            + "<option value=\"Apple\">Apple</option><option value=\"Plum\">Plum</option></select></p><p>Word: <input name=\"word\"/></p>"
            + "<p><a href=\"#two\">Two</a></p></card><card id=\"two\"><p>Card two: $(fruit) $(word)</p>"
            + "<p><a href=\"got?f=$(fruit)&amp;w=$(word)\">Send</a></p></card></wml>";

    /** A card left by a plain link sets its select's and input's variables: the next card shows them and its link sends them. */
    @Test
    public void h_wmlLinkSetsTheVariables() throws Throwable {
        serve("/choices.wml", "text/vnd.wap.wml", CHOICES);
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "choices.wml", 0);
        Object page = waitForPage(base + "choices.wml", "Word: ");
        focus(page, 9);
        press(-5);
        press(-2);
        // In the list the second option, Plum, is picked and confirmed with the left soft key.
        press(-6);
        focus(page, 7);
        press(-5);
        type("kiwi");
        press(-5);
        // The plain link to card two. Leaving the card by it must set fruit and word from the
        // select and the input.
        focus(page, 14);
        press(-5);
        page = waitForPage(base + "choices.wml#two", "Card two: Plum kiwi");
        focus(page, 14);
        press(-5);
        // The href's "&amp;" is the escaped "&" between the two parameters.
        assertEquals("GET ?f=Plum&w=kiwi", received.poll(10, TimeUnit.SECONDS));
    }
}
