package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import proxystub.ProxyServer;

/**
 * The browser as a user starts it: WebClient in a headless MicroEmulator, a local web site and the
 * proxy stand-in on 127.0.0.1. The MIDlet's classes come from MicroEmulator's class loader, so the
 * test reaches them only through it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
    private static HttpServer site;
    private static ProxyServer proxy;
    private static MIDlet midlet;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/index.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"main\" title=\"WML test\">"
                + "<p>Hello from a WML deck.</p><p><img src=\"red.png\" alt=\"red\"/></p>"
                + "<p><a href=\"next.html\">Next page</a></p></card></wml>");
        serve("/index.html", "text/html", "<html><head><title>XHTML test</title></head><body>"
                + "<p>Hello from an XHTML page.</p><p><img src=\"red.png\" alt=\"red\"/></p>"
                + "<p><a href=\"next.html\">Next page</a></p></body></html>");
        serve("/next.html", "text/html", "<html><body><p>This is the second page.</p></body></html>");
        byte[] png = redPng();
        site.createContext("/red.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        site.start();
        base = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
        int proxyPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            proxyPort = socket.getLocalPort();
        }
        proxy = new ProxyServer(proxyPort, new File("stubs/server/proxy.properties"));
        proxy.start();
        System.setProperty("Proxy-Url", "127.0.0.1:" + proxyPort);
        System.setProperty("Server-Url", "127.0.0.1:" + proxyPort);
        midlet = emu.Headless.start("cn.uc.application.app.WebClient");
    }

    @AfterClass
    public static void stop() {
        proxy.stop();
        site.stop(0);
    }

    private static void serve(String path, String type, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        site.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static byte[] redPng() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(24, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 24, 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Class<?> appClass(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** Calls through a method handle: Method.invoke, called often, makes an accessor class the emulator's loader rejects. */
    private static Object call(Object target, Class<?> type, String name, Class<?>[] types, Object... args) throws Throwable {
        MethodHandle h = MethodHandles.publicLookup().unreflect(type.getMethod(name, types));
        return (target != null ? h.bindTo(target) : h).invokeWithArguments(args);
    }

    private static Object get(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    private static Object app() throws Throwable {
        return call(null, appClass("unnamed.App"), "getInstance", new Class<?>[0]);
    }

    private static Object currentPage() throws Throwable {
        Object app = app();
        return call(app, app.getClass(), "getCurrentPage", new Class<?>[0]);
    }

    /** Presses and releases the key on the event thread, as the phone does, then paints the screen. */
    private static void press(int key) throws Exception {
        for (String event : new String[]{"keyPressed", "keyReleased"}) {
            Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(event, int.class);
            m.setAccessible(true);
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(() -> {
                try {
                    m.invoke(Display.getDisplay(midlet).getCurrent(), key);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    done.countDown();
                }
            });
            done.await();
        }
        Thread.sleep(200);
        colours();
    }

    /** Waits until the current page has the URL and shows the text. */
    private static Object waitForPage(String url, String text) throws Throwable {
        Object page = null;
        for (int i = 0; i < 100; i++) {
            page = currentPage();
            if (page != null && url.equals(get(page, "url")) && get(page, "rootNode") != null
                    && texts(page, get(page, "rootNode")).contains(text)) {
                return page;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("page not shown: " + url + ", current: " + get(page, "url"));
    }

    /** The text of the page's text records (types 0 and 32), in order, each followed by '|'. */
    private static String texts(Object page, Object node) throws Throwable {
        StringBuilder sb = new StringBuilder();
        int count = (Integer) get(node, "count");
        Object[] children = (Object[]) get(node, "children");
        for (int i = 0; i < count; i++) {
            if (children[i] instanceof byte[]) {
                byte[] rec = (byte[]) children[i];
                if (rec[0] == 0 || rec[0] == 32) {
                    sb.append(call(null, appClass("unnamed.ByteUtil"), "textOf",
                            new Class<?>[]{byte[].class, page.getClass()}, rec, page)).append('|');
                }
            } else {
                sb.append(texts(page, children[i]));
            }
        }
        return sb.toString();
    }

    /** How many distinct colours the current screen shows when painted. */
    private static int colours() throws Exception {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        Image image = Image.createImage(current.getWidth(), current.getHeight());
        Method paint = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(current, image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        for (int c : rgb) {
            seen.add(c);
        }
        return seen.size();
    }

    /** After the splash the main canvas shows the start page, with its records and soft keys drawn. */
    @Test
    public void a_startsOnTheStartPage() throws Throwable {
        for (int i = 0; i < 100 && !appClass("unnamed.App").isInstance(Display.getDisplay(midlet).getCurrent()); i++) {
            Thread.sleep(100);
        }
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
        assertEquals(Boolean.TRUE, call(null, app, "isMenuOpen", new Class<?>[0]));
        press(-7);
        assertEquals(Boolean.FALSE, call(null, app, "isMenuOpen", new Class<?>[0]));
    }

    /** The address of the focused link (record type 14), or null. */
    private static String focusedLink(Object page) throws Throwable {
        byte[] focused = (byte[]) call(page, page.getClass(), "cursorBytes", new Class<?>[0]);
        if (focused == null || focused[0] != 14) {
            return null;
        }
        return (String) call(null, appClass("unnamed.ByteUtil"), "stringAttr", new Class<?>[]{byte[].class, byte[].class, int.class},
                focused, appClass("unnamed.Page").getField("ANCHOR_FIELDS").get(null), 0);
    }

    /** Whether the node or one below it holds a record of the type. */
    private static boolean holds(Object node, int type) throws Exception {
        int count = (Integer) get(node, "count");
        Object[] children = (Object[]) get(node, "children");
        for (int i = 0; i < count; i++) {
            if (children[i] instanceof byte[] ? ((byte[]) children[i])[0] == type : holds(children[i], type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the page, checks its text, link and image, follows the link with the arrow and select
     * keys, and goes back.
     */
    private static void browse(String name, String greeting) throws Throwable {
        Object app = app();
        String url = base + name;
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, url, 0);
        Object page = waitForPage(url, greeting);
        Object root = get(page, "rootNode");
        assertTrue(texts(page, root).contains("Next page"));
        assertTrue(holds(root, 3));
        assertTrue(holds(root, 14));
        Object table = get(page, "bytecodeTable");
        Image image = null;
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
        back();
        waitForPage(url, greeting);
    }

    /** Back as a user goes there: the left soft key opens the main menu, down to its Back row, select. */
    private static void back() throws Throwable {
        choose(12);
    }

    /** Opens the main menu with the left soft key, moves down to the row with the id and selects it. */
    private static void choose(int id) throws Throwable {
        choose(-6, id);
    }

    /** Opens the main menu with the soft key, moves down to the row with the id and selects it. */
    private static void choose(int softKey, int id) throws Throwable {
        Object app = app();
        press(softKey);
        Object menu = call(app, app.getClass(), "getMenu", new Class<?>[0]);
        assertNotNull(menu);
        Class<?> popup = appClass("unnamed.PopupMenu");
        for (int i = 0; i < 16 && !Integer.valueOf(id).equals(call(null, popup, "getItemId", new Class<?>[]{Object.class},
                call(menu, popup, "getSelectedItem", new Class<?>[0]))); i++) {
            press(-2);
        }
        assertEquals(id, call(null, popup, "getItemId", new Class<?>[]{Object.class}, call(menu, popup, "getSelectedItem", new Class<?>[0])));
        press(-5);
    }

    /** Direct mode: the app fetches the pages itself and parses WML and XHTML. */
    @Test
    public void c_browsesDirectly() throws Throwable {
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

    /** The main menu's Downloads row opens the download list; its right soft key (Back) returns to the page. */
    @Test
    public void e_opensTheDownloadListAndGoesBack() throws Throwable {
        Object before = frontPage();
        choose(119);
        assertEquals("ext:lp:lp_dw_manager", get(frontPage(), "url"));
        press(-7);
        assertEquals(before, frontPage());
    }

    /** The page of the pane in front (the download list shows over the window). */
    private static Object frontPage() throws Throwable {
        Object app = app();
        Object pane = call(app, app.getClass(), "getCurrentPane", new Class<?>[0]);
        return call(pane, pane.getClass(), "getCurrentItem", new Class<?>[0]);
    }

    /** The main menu opens the modder's memory monitor; its right soft key (Back) returns to the browser. */
    @Test
    public void f_opensTheMemoryMonitorAndGoesBack() throws Throwable {
        choose(120);
        assertEquals("BY.belsalor.midlet.MemoryMonitor", Display.getDisplay(midlet).getCurrent().getClass().getName());
        press(-7);
        assertTrue(appClass("unnamed.App").isInstance(Display.getDisplay(midlet).getCurrent()));
    }

    /** Types the text with the keypad's multitap keys; '#' switches between letters and digits. */
    private static void type(String text) throws Throwable {
        String[] keys = {" 0", "./:@,_?=-%&1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        boolean digits = false;
        int last = -1;
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                if (!digits) {
                    press(35);
                    digits = true;
                }
                press(c);
                last = -1;
                continue;
            }
            if (digits) {
                press(35);
                press(35);
                digits = false;
            }
            for (int k = 0; k < keys.length; k++) {
                int taps = keys[k].indexOf(c);
                if (taps >= 0) {
                    if (k == last) {
                        Thread.sleep(1000);
                    }
                    for (int i = 0; i <= taps; i++) {
                        press('0' + k);
                    }
                    last = k;
                    break;
                }
            }
        }
    }

    /**
     * On the start page the right soft key opens the main menu; its address row opens the address
     * box, and the address typed on the keypad is opened.
     */
    @Test
    public void bb_typesAnAddress() throws Throwable {
        choose(-7, 118);
        type(base + "index.wml");
        Thread.sleep(1000);
        press(-5);
        waitForPage(base + "index.wml", "Hello from a WML deck.");
    }
}
