package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.OutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.sun.net.httpserver.HttpServer;

import proxystub.ProxyServer;

/**
 * The browser as a user starts it, for the tests: WebClient in a headless MicroEmulator, a local web
 * site and the proxy stand-in on 127.0.0.1, and the user's keys. The MIDlet's classes come from
 * MicroEmulator's class loader, so the tests reach them only through it.
 */
public final class Phone {
    public static HttpServer site;
    public static ProxyServer proxy;
    public static MIDlet midlet;
    /** The site's address, ending in '/'. */
    public static String base;

    private Phone() {
    }

    /** Starts the site, the proxy stand-in and the browser; a non-null fsRoot turns on JSR-75 with that root. */
    public static void start(String fsRoot) throws Exception {
        start(fsRoot, "org/microemu/device/default/device.xml");
    }

    /** As start(String), on the MicroEmulator device of the descriptor (a class path resource). */
    public static void start(String fsRoot, String device) throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not collide. Backlog 0
        // takes the system default.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.start();
        base = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
        int proxyPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            proxyPort = socket.getLocalPort();
        }
        System.setProperty("site", base.substring(7, base.length() - 1));
        proxy = new ProxyServer(proxyPort, new File("stubs/server/proxy.properties"));
        proxy.start();
        System.setProperty("Proxy-Url", "127.0.0.1:" + proxyPort);
        System.setProperty("Server-Url", "127.0.0.1:" + proxyPort);
        midlet = emu.Headless.start("cn.uc.application.app.WebClient", fsRoot, device);
        // Waits at most 100 × 100 ms = 10 s for the App screen. If it never shows, start returns
        // anyway and later calls fail instead.
        for (int i = 0; i < 100 && !appClass("unnamed.App").isInstance(Display.getDisplay(midlet).getCurrent()); i++) {
            Thread.sleep(100);
        }
    }

    public static void stop() {
        // stop(0) on the site does not wait for open exchanges to finish.
        proxy.stop();
        site.stop(0);
    }

    /** Serves the bytes at the path with the content type. */
    public static void serve(String path, String type, byte[] bytes) {
        // HttpServer rejects a second context on the same path, so each path can be served only
        // once per start.
        site.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A 0 length here would mean a chunked body in HttpServer, while an empty array sends
            // length 0 as well, so an empty body goes out chunked.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    public static void serve(String path, String type, String body) {
        serve(path, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static Class<?> appClass(String name) throws Exception {
        // Loads and initialises through the MIDlet's loader. A class of the same name loaded by
        // the test's loader is a different class and fails isInstance and casts.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** Calls through a method handle: Method.invoke, called often, makes an accessor class the emulator's loader rejects. */
    public static Object call(Object target, Class<?> type, String name, Class<?>[] types, Object... args) throws Throwable {
        // publicLookup and getMethod reach only public methods, inherited ones included.
        MethodHandle h = MethodHandles.publicLookup().unreflect(type.getMethod(name, types));
        // A null target is for static methods. Otherwise the handle is bound to the instance
        // first.
        return (target != null ? h.bindTo(target) : h).invokeWithArguments(args);
    }

    /** The public field of the object. */
    public static Object get(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    public static Object app() throws Throwable {
        return call(null, appClass("unnamed.App"), "getInstance", new Class<?>[0]);
    }

    public static Object currentPage() throws Throwable {
        Object app = app();
        return call(app, app.getClass(), "getCurrentPage", new Class<?>[0]);
    }

    /** The page of the pane in front (a list screen shows over the window). */
    public static Object frontPage() throws Throwable {
        Object app = app();
        Object pane = call(app, app.getClass(), "getCurrentPane", new Class<?>[0]);
        return call(pane, pane.getClass(), "getCurrentItem", new Class<?>[0]);
    }

    /** Runs the task on the event thread, as the phone runs its events, and waits for it. */
    public static void onEventThread(Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        // Waits with no timeout. The finally above counts down even when the task throws, but that
        // exception is raised on the event thread, not here.
        done.await();
    }

    /** Sends the Canvas event (keyPressed, pointerDragged...) with its arguments to the current screen. */
    public static void event(String name, int... args) throws Exception {
        // Every argument is an int, so only Canvas methods with all-int parameters match, e.g.
        // keyPressed(int) or pointerPressed(int, int).
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        // The protected method is looked up on Canvas. invoke still dispatches to the current
        // screen's override.
        Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        onEventThread(() -> {
            try {
                // The current screen is read when the task runs, not when the event was queued.
                m.invoke(Display.getDisplay(midlet).getCurrent(), values);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Presses and releases the key on the event thread, then paints the screen. */
    public static void press(int key) throws Exception {
        event("keyPressed", key);
        event("keyReleased", key);
        // The 200 ms pause comes before painting. The colour count is discarded; only the paint is
        // wanted.
        Thread.sleep(200);
        colours();
    }

    /** Taps the screen at x, y: press and release on the event thread, then paints. */
    public static void tap(int x, int y) throws Exception {
        event("pointerPressed", x, y);
        event("pointerReleased", x, y);
        Thread.sleep(200);
        colours();
    }

    /** The editor's text for the focused field, as the pane in front hands it over (Pane.setText). */
    public static void enter(String text) throws Throwable {
        Object app = app();
        Object pane = call(app, app.getClass(), "getCurrentPane", new Class<?>[0]);
        onEventThread(() -> {
            try {
                call(pane, pane.getClass(), "setText", new Class<?>[]{String.class}, text);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Types the text with the keypad's multitap keys; '#' switches between letters and digits. */
    public static void type(String text) throws Throwable {
        // The index of each string is its keypad digit, and a character's position is the taps
        // minus one, e.g. 'c' is three presses of key '2'.
        String[] keys = {" 0", "./:@,_?=-%&1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        boolean digits = false;
        int last = -1;
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                if (!digits) {
                    // 35 is the key code of '#'.
                    press(35);
                    digits = true;
                }
                // A digit is sent as its own char code, e.g. '5' as 53.
                press(c);
                // Digits do not cycle, so the next letter needs no pause.
                last = -1;
                continue;
            }
            if (digits) {
                // Leaving digits takes two presses of '#' while entering takes one.
                press(35);
                press(35);
                digits = false;
            }
            // A character found in no string, such as an upper-case letter, is skipped without a
            // press.
            for (int k = 0; k < keys.length; k++) {
                int taps = keys[k].indexOf(c);
                if (taps >= 0) {
                    // A letter on the same key as the previous one waits 1 s so its taps start a
                    // new letter instead of cycling the last.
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

    /** The id of the menu's selected row. */
    public static Object selectedId(Object menu) throws Throwable {
        Class<?> popup = appClass("unnamed.PopupMenu");
        return call(null, popup, "getItemId", new Class<?>[]{Object.class}, call(menu, popup, "getSelectedItem", new Class<?>[0]));
    }

    /** Opens the menu with the soft key, moves down to the row with the id and selects it. */
    public static void choose(int softKey, int id) throws Throwable {
        Object app = app();
        press(softKey);
        Object menu = call(app, app.getClass(), "getMenu", new Class<?>[0]);
        assertNotNull(menu);
        // At most 24 steps down. The id is compared as an Integer, so a selected id of another
        // type never matches.
        for (int i = 0; i < 24 && !Integer.valueOf(id).equals(selectedId(menu)); i++) {
            press(-2);
        }
        assertEquals(id, selectedId(menu));
        press(-5);
    }

    /** Waits until the current page has the URL and shows the text. */
    public static Object waitForPage(String url, String text) throws Throwable {
        Object page = null;
        // Polls for at most 100 × 100 ms = 10 s.
        for (int i = 0; i < 100; i++) {
            page = currentPage();
            if (page != null && url.equals(get(page, "url")) && get(page, "rootNode") != null
                    && texts(page, get(page, "rootNode")).contains(text)) {
                return page;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("page not shown: " + url + ", current: " + (page == null ? null : get(page, "url")));
    }

    /** The text of the page's text records (types 0 and 32), in order, each followed by '|'. */
    public static String texts(Object page, Object node) throws Throwable {
        StringBuilder sb = new StringBuilder();
        // Only the first count children are read, whatever the array's length.
        int count = (Integer) get(node, "count");
        Object[] children = (Object[]) get(node, "children");
        for (int i = 0; i < count; i++) {
            if (children[i] instanceof byte[]) {
                byte[] rec = (byte[]) children[i];
                // The first byte is the record type, so an empty record would throw here.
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

    /** The address of the focused link (record type 14), or null. */
    public static String focusedLink(Object page) throws Throwable {
        byte[] focused = (byte[]) call(page, page.getClass(), "cursorBytes", new Class<?>[0]);
        // A missing cursor and a non-link record both give null.
        if (focused == null || focused[0] != 14) {
            return null;
        }
        return (String) call(null, appClass("unnamed.ByteUtil"), "stringAttr", new Class<?>[]{byte[].class, byte[].class, int.class},
                focused, appClass("unnamed.Page").getField("ANCHOR_FIELDS").get(null), 0);
    }

    /** Whether the node or one below it holds a record of the type. */
    public static boolean holds(Object node, int type) throws Exception {
        int count = (Integer) get(node, "count");
        Object[] children = (Object[]) get(node, "children");
        for (int i = 0; i < count; i++) {
            if (children[i] instanceof byte[] ? ((byte[]) children[i])[0] == type : holds(children[i], type)) {
                return true;
            }
        }
        return false;
    }

    /** Paints the current screen and counts the distinct colours it shows. */
    public static int colours() throws Exception {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        // A screen that is not a Canvas counts 0 colours and is not painted.
        if (!(current instanceof javax.microedition.lcdui.Canvas)) {
            return 0;
        }
        // Paints into an off-screen image on the calling thread, not the event thread.
        Image image = Image.createImage(current.getWidth(), current.getHeight());
        Method paint = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(current, image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        HashSet<Integer> seen = new HashSet<Integer>();
        for (int c : rgb) {
            seen.add(c);
        }
        return seen.size();
    }
}
