package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus, questions and lists of the screens other than the browser's own, as a user reaches
 * them with the keys: each menu row and each answer reaches the screen whose menu or question it is.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static File root;
    /**
     * Written by the HTTP server's thread and polled by the test thread, so it is volatile; it
     * stays null until the form in e is sent.
     */
    private static volatile String sent;

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("fsroot").toFile();
        // The download folder exists before the app starts, and rootDir points at it before any
        // test starts a download.
        new File(root, "e").mkdir();
        Phone.start(root.getAbsolutePath());
        serve("/files/one.bin", "application/octet-stream", new byte[5000]);
        // A static field, so the receiver is null.
        appClass("unnamed.DownloadScreen").getField("rootDir").set(null, "/e/");
        serve("/form.html", "text/html", "<html><body><p>Pick a colour.</p><form action=\"sent.html\" method=\"get\"><select name=\"color\">"
                + "<option value=\"red\">Red</option><option value=\"green\">Green</option><option value=\"blue\">Blue</option></select>"
                + "<input type=\"submit\" value=\"Send\"/></form></body></html>");
        site.createContext("/sent.html", exchange -> {
            sent = exchange.getRequestURI().getQuery();
            byte[] body = "<html><body><p>Sent.</p></body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        StringBuilder longPage = new StringBuilder("<html><body><p><a href=\"words.html\">Words</a></p>");
        for (int i = 1; i <= 40; i++) {
            longPage.append("<p>Line ").append(i).append("</p>");
        }
        serve("/long.html", "text/html", longPage.append("</body></html>").toString());
        // Status 0 must be seen while the body is still coming, and Pause must be chosen before it
        // ends: 200 writes of 1024 bytes match the declared 204800, about six seconds at 30 ms
        // each.
        site.createContext("/files/slow.bin", exchange -> {
            // 200 KB, a KB each 30 ms: running long enough to be paused
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, 204800);
            try (java.io.OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(30);
                }
            } catch (Exception e) {
                // the browser stopped reading
            }
        });
        serve("/words.html", "text/html", "<html><body><p>apple one</p><p>pear</p><p>apple two</p><p>apple three</p></body></html>");
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
        // Only the files directly under e are deleted; a folder must be empty before delete
        // succeeds, so e goes before root.
        for (File file : new File(root, "e").listFiles()) {
            file.delete();
        }
        new File(root, "e").delete();
        root.delete();
    }

    /** The start page's Options menu row "Add bookmark" opens the bookmark screen's form; Back returns. */
    @Test
    public void a_startPageOptionsRowReachesTheBookmarks() throws Throwable {
        Object start = frontPage();
        assertEquals("ext:lp:lp_favor", get(start, "url"));
        choose(-6, 21);
        assertEquals("ext:bmk-add-bookmark", get(frontPage(), "url"));
        press(-7);
        assertEquals(start, frontPage());
    }

    /** The type of the focused record of the page in front (56 a tab header, 55 an item). */
    private static int focused() throws Throwable {
        Object page = frontPage();
        byte[] bytes = (byte[]) call(page, page.getClass(), "cursorBytes", new Class<?>[0]);
        // -1 when nothing has the focus, so a polling loop keeps going instead of failing.
        return bytes == null ? -1 : bytes[0];
    }

    /** The tab of the focused tab header, or -1. */
    private static int tab() throws Throwable {
        Object page = frontPage();
        byte[] bytes = (byte[]) call(page, page.getClass(), "cursorBytes", new Class<?>[0]);
        if (bytes == null || bytes[0] != 56) {
            return -1;
        }
        // The header's attribute gives the catalog row, and that row's first byte is the tab.
        int row = (Integer) call(null, appClass("unnamed.ByteUtil"), "readIntAttr", new Class<?>[]{byte[].class, byte[].class, int.class},
                bytes, appClass("unnamed.Pane").getField("DEFAULT_FLAGS").get(null), 0);
        return ((byte[]) ((Vector<?>) get(page, "catalogs")).elementAt(row))[0];
    }

    private static Vector<?> items() throws Exception {
        return (Vector<?>) appClass("unnamed.DownloadScreen").getField("items").get(null);
    }

    /**
     * A finished download in the list: Select on the "finished" tab's header opens the tab, Select on
     * the item opens its menu, the menu's Delete asks (only its answers' keys, shown on the soft keys,
     * answer it), and OK takes the item off the list.
     */
    @Test
    public void b_downloadListTabMenuAndDeleteQuestion() throws Throwable {
        Object app = app();
        Object pane = call(app, app.getClass(), "getCurrentPane", new Class<?>[0]);
        String url = base + "files/one.bin";
        call(app, app.getClass(), "startDownload", new Class<?>[]{appClass("unnamed.Pane"), String[].class, byte.class},
                pane, new String[]{url, null, null, null, null, null, null, null}, (byte) 0);
        Object item = null;
        // Up to 100 waits of 100 ms, ten seconds in all, for the item with this URL to reach
        // status 2.
        for (int i = 0; i < 100 && (item == null || (Byte) get(item, "status") != 2); i++) {
            Thread.sleep(100);
            for (Object o : items().toArray()) {
                item = url.equals(get(o, "url")) ? o : item;
            }
        }
        assertEquals((byte) 2, get(item, "status"));
        // the "download finished" message
        assertTrue((Boolean) call(app, app.getClass(), "hasDialogOpen", new Class<?>[0]));
        // The "download finished" message must be dismissed before the menu can be reached.
        press(-5);
        choose(-7, 119);
        assertEquals("ext:lp:lp_dw_manager", get(frontPage(), "url"));
        Class<?> screen = appClass("unnamed.DownloadScreen");
        // down to the header of the tab of finished downloads (2), then Select opens it
        for (int i = 0; i < 6 && tab() != 2; i++) {
            press(-2);
        }
        assertEquals(2, tab());
        press(-5);
        // Opening a tab is not immediate, so mode is polled for up to three seconds.
        for (int i = 0; i < 30 && (Byte) screen.getField("mode").get(null) != 2; i++) {
            Thread.sleep(100);
        }
        assertEquals((byte) 2, screen.getField("mode").get(null));
        // A short pause lets the opened tab's rows be laid out before the focus is moved onto an
        // item.
        Thread.sleep(500);
        for (int i = 0; i < 6 && focused() != 55; i++) {
            press(-2);
        }
        assertEquals(55, focused());
        // Select opens the item's menu; its Delete row asks: Cancel (its key, or a tap on its row under
        // OK) keeps the item and the list, OK deletes
        for (int key : new int[]{-7, 0, -6}) {
            press(-5);
            assertTrue((Boolean) call(null, app.getClass(), "isMenuOpen", new Class<?>[0]));
            Object menu = call(app, app.getClass(), "getMenu", new Class<?>[0]);
            for (int i = 0; i < 8 && !Integer.valueOf(13).equals(selectedId(menu)); i++) {
                press(-2);
            }
            press(-5);
            // the arrows do not answer it; its soft keys show its answers
            press(-2);
            assertTrue((Boolean) call(app, app.getClass(), "hasDialogOpen", new Class<?>[0]));
            Object bar = get(app, "commandBar");
            Class<?>[] row = {int.class};
            // The question's answers are shown on the command bar's rows 0 and 2.
            assertEquals(get(get(app, "dialog"), "ok"), ((Object[]) call(bar, bar.getClass(), "getItemRecord", row, 0))[2]);
            assertEquals(get(get(app, "dialog"), "cancel"), ((Object[]) call(bar, bar.getClass(), "getItemRecord", row, 2))[2]);
            if (key == 0) {
                int[] box = (int[]) get(get(app, "dialog"), "bounds");
                // 10 pixels in from the left edge and 6 above the bottom edge lands inside the
                // lowest row of the question.
                tap(box[0] + 10, box[1] + box[3] - 6);
            } else {
                press(key);
            }
            assertFalse((Boolean) call(app, app.getClass(), "hasDialogOpen", new Class<?>[0]));
            assertEquals("ext:lp:lp_dw_manager", get(frontPage(), "url"));
            // Only OK, the -6 pass, removes the item.
            assertEquals(key != -6, items().contains(item));
        }
        press(-7);
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The address box's own menu (its left soft key) opens the typed address in a new window; the
     * window list's Select on a row switches to that window, on its X closes it, and Back closes the list.
     */
    @Test
    public void c_newWindowFromTheAddressBoxAndTheWindowList() throws Throwable {
        Object app = app();
        Vector<?> windows = (Vector<?>) get(app, "pageList");
        assertEquals(1, windows.size());
        Object first = currentPage();
        choose(-7, 118);
        type(base + "words.html");
        // Gives the typed address time to be committed before the row that opens it is chosen.
        Thread.sleep(1000);
        choose(-6, 3);
        assertEquals(2, windows.size());
        waitForPage(base + "words.html", "apple one");
        // the window list from the main menu: up to the first window's row, Select switches to it
        choose(-6, 23);
        Class<?> appType = appClass("unnamed.App");
        assertEquals(3, appType.getField("mode").get(null));
        Object list = call(null, appClass("unnamed.MenuScreen"), "getInstance", new Class<?>[0]);
        // Up, at most four times, until the focus is on a window row (type 50) whose value names
        // window 0.
        for (int i = 0; i < 4 && !(focused() == 50 && ((Object[]) call(frontPage(), frontPage().getClass(), "getValue", new Class<?>[0]))[0].equals(0)); i++) {
            press(-1);
        }
        press(-6);
        assertEquals(0, appType.getField("mode").get(null));
        assertEquals(0, get(app, "currentIndex"));
        assertEquals(first, currentPage());
        // again: the focus starts on the current window's X; Select closes that window, Back the list
        choose(-7, 23);
        // On reopening, the focus starts on the current window's X (type 49).
        assertEquals(49, focused());
        press(-6);
        assertEquals(1, windows.size());
        assertEquals(3, appType.getField("mode").get(null));
        press(-7);
        assertEquals(0, appType.getField("mode").get(null));
        assertEquals(null, get(list, "menuWindow"));
        waitForPage(base + "words.html", "apple one");
    }

    /** The find bar: the down key goes to the next hit; its menu's Previous goes back one and Close closes the bar. */
    @Test
    public void d_findBarMenuPreviousAndClose() throws Throwable {
        Object app = app();
        choose(-6, 45);
        type("apple");
        Object bar = get(app, "search");
        // the bar looks the word up once its last letter is committed
        for (int i = 0; i < 50 && !"apple".equals(field(bar, "currentWord")); i++) {
            Thread.sleep(100);
        }
        assertEquals(3, get(bar, "candidateCount"));
        press(-2);
        // The down key moves from hit 0 to hit 1, so Previous returns to 0.
        assertEquals(1, field(bar, "selectedIndex"));
        choose(-6, 7);
        assertEquals(0, field(bar, "selectedIndex"));
        choose(-6, 8);
        assertEquals(null, get(app, "search"));
    }

    /** A <select>: Select on it opens its choice list; the row chosen there (Select soft key) is the value the form sends. */
    @Test
    public void e_selectChoiceReachesTheServer() throws Throwable {
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "form.html", 1);
        Object page = waitForPage(base + "form.html", "Pick a colour.");
        // Down, at most four times, until the focused record is the select (type 9).
        for (int i = 0; i < 4 && focused() != 9; i++) {
            press(-2);
        }
        press(-5);
        Object list = frontPage();
        assertTrue(list != page);
        // Moves from Red to Green, the row whose value the server must receive.
        press(-2);
        press(-6);
        assertEquals(page, frontPage());
        press(-2);
        press(-5);
        for (int i = 0; i < 50 && sent == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("color=green", sent);
    }

    /**
     * Touch (MicroEmulator's screen takes the pointer): dragging scrolls the page, tapping a link
     * opens it, and tapping the left soft key on the soft-key bar opens the menu.
     */
    @Test
    public void f_touchDragsTapsLinksAndSoftKeys() throws Throwable {
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "long.html", 1);
        Object page = waitForPage(base + "long.html", "Line 40");
        event("pointerPressed", 80, 150);
        // Dragging up from 150 to 60 moves the page by 90 pixels; the check allows 80 for slack.
        for (int y = 140; y >= 60; y -= 10) {
            event("pointerDragged", 80, y);
            Thread.sleep(50);
        }
        event("pointerReleased", 80, 60);
        assertTrue((Integer) get(page, "scrollY") >= 80);
        event("pointerPressed", 80, 60);
        // Dragging back down further than the page was scrolled leaves it at the top, 0.
        for (int y = 80; y <= 240; y += 20) {
            event("pointerDragged", 80, y);
            Thread.sleep(50);
        }
        event("pointerReleased", 80, 240);
        assertEquals(0, get(page, "scrollY"));
        assertFalse((Boolean) call(app, app.getClass(), "hasDialogOpen", new Class<?>[0]));
        // the link "Words" is the first line
        tap(10, 8);
        waitForPage(base + "words.html", "apple one");
        int height = ((javax.microedition.lcdui.Displayable) app).getHeight();
        // 8 pixels above the bottom edge, near the left, is on the left soft key.
        tap(20, height - 8);
        assertTrue((Boolean) call(null, app.getClass(), "isMenuOpen", new Class<?>[0]));
        press(-7);
    }

    /** Touch: a drag of over two seconds scrolls the page to its end and opens no menu (no long press). */
    @Test
    public void fa_slowDragOpensNoMenu() throws Throwable {
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "long.html", 1);
        Object page = waitForPage(base + "long.html", "Line 40");
        event("pointerPressed", 80, 190);
        // 15 moves 150 ms apart make 2.25 seconds, past two seconds, and 150 pixels of drag, hence
        // the check for at least 140.
        for (int y = 180; y >= 40; y -= 10) {
            event("pointerDragged", 80, y);
            Thread.sleep(150);
            colours();
        }
        event("pointerReleased", 80, 40);
        assertFalse((Boolean) call(null, app.getClass(), "isMenuOpen", new Class<?>[0]));
        assertTrue((Integer) get(page, "scrollY") >= 140);
    }

    /** Touch: a swipe up released at its last move's point goes on down the page after the release, over more than one frame. */
    @Test
    public void faa_swipeGoesOnAfterTheRelease() throws Throwable {
        Object app = app();
        // The query makes this address differ from the earlier long.html page while the server
        // still serves the same body.
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "long.html?swipe", 1);
        Object page = waitForPage(base + "long.html?swipe", "Line 40");
        event("pointerPressed", 80, 180);
        // Four quick moves, 160 to 100, 20 pixels each 45 ms apart; the release at 100 adds no
        // distance of its own.
        for (int y = 160; y >= 100; y -= 20) {
            event("pointerDragged", 80, y);
            Thread.sleep(45);
        }
        event("pointerReleased", 80, 100);
        int last = (Integer) get(page, "scrollY");
        int steps = 0;
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            colours();
            int now = (Integer) get(page, "scrollY");
            // After the release the scroll never goes back, and it must grow on more than one of
            // the 20 samples, so it is not a single jump.
            assertTrue(now >= last);
            steps += now > last ? 1 : 0;
            last = now;
        }
        assertTrue(steps > 1);
    }

    /**
     * Touch: a press held still on the link opens the main menu and its release follows no link; after
     * it the background tick goes on, so the next page's Back row is enabled and goes back.
     */
    @Test
    public void fb_longPressKeepsTheTickGoing() throws Throwable {
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "long.html", 1);
        waitForPage(base + "long.html", "Line 40");
        event("pointerPressed", 10, 8);
        // Held still for 1.5 seconds on the link.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            colours();
        }
        event("pointerReleased", 10, 8);
        Thread.sleep(300);
        assertTrue((Boolean) call(null, app.getClass(), "isMenuOpen", new Class<?>[0]));
        // The release after the long press followed no link.
        assertEquals(base + "long.html", get(currentPage(), "url"));
        press(-7);
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "words.html", 1);
        waitForPage(base + "words.html", "apple one");
        // Gives the new page time to settle so the Back row is enabled when chosen.
        Thread.sleep(500);
        choose(-6, 12);
        waitForPage(base + "long.html", "Line 40");
    }

    /**
     * A running download in the list: Select on it opens its menu; Pause asks first (the digit that
     * chose it does not answer) and Yes pauses it (the answer reaches the list); Resume starts it again.
     */
    @Test
    public void g_downloadPauseQuestionAndResume() throws Throwable {
        Object app = app();
        Object pane = call(app, app.getClass(), "getCurrentPane", new Class<?>[0]);
        String url = base + "files/slow.bin";
        call(app, app.getClass(), "startDownload", new Class<?>[]{appClass("unnamed.Pane"), String[].class, byte.class},
                pane, new String[]{url, null, null, null, null, null, null, null}, (byte) 0);
        Object item = null;
        // Waits up to five seconds for status 0 while the slow body is still arriving.
        for (int i = 0; i < 50 && (item == null || (Byte) get(item, "status") != 0); i++) {
            Thread.sleep(100);
            for (Object o : items().toArray()) {
                item = url.equals(get(o, "url")) ? o : item;
            }
        }
        assertEquals((byte) 0, get(item, "status"));
        choose(-6, 119);
        Class<?> screen = appClass("unnamed.DownloadScreen");
        for (int i = 0; i < 6 && tab() != 1; i++) {
            press(-1);
        }
        // Select is pressed only if tab 1 is not already open.
        if ((Byte) screen.getField("mode").get(null) != 1) {
            press(-5);
        }
        for (int i = 0; i < 30 && (Byte) screen.getField("mode").get(null) != 1; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        for (int i = 0; i < 6 && focused() != 55; i++) {
            press(-2);
        }
        press(-5);
        // its first row, Pause, by its digit: the question stays up after the digit's release
        press('1');
        assertTrue((Boolean) call(app, app.getClass(), "hasDialogOpen", new Class<?>[0]));
        assertEquals((byte) 0, get(item, "status"));
        press(-6);
        for (int i = 0; i < 30 && (Byte) get(item, "status") == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals((byte) 1, get(item, "status"));
        choose(-6, 11);
        for (int i = 0; i < 30 && (Byte) get(item, "status") == 1; i++) {
            Thread.sleep(100);
        }
        // Resume leaves status 1; any value up to 0 counts as started again.
        assertTrue((Byte) get(item, "status") <= 0);
        press(-7);
    }

    /** The window list's New window button, tapped, opens a window with the start page in front. */
    @Test
    public void h_windowListNewWindowButton() throws Throwable {
        Object app = app();
        Vector<?> windows = (Vector<?>) get(app, "pageList");
        int before = windows.size();
        choose(-6, 23);
        Object list = call(null, appClass("unnamed.MenuScreen"), "getInstance", new Class<?>[0]);
        Object pane = get(list, "menuWindow");
        Object bar = get(pane, "toolbar");
        Object button = get(list, "dialog");
        java.lang.reflect.Field bounds = bar.getClass().getDeclaredField("bounds");
        bounds.setAccessible(true);
        short[] b = (short[]) bounds.get(bar);
        short[] r = (short[]) bounds.get(button);
        // Each offset is added in turn: pane origin, toolbar bounds, button bounds, plus half the
        // button's size to hit its centre. For example, an origin of 0, a toolbar x of 4, a button
        // x of 10 and a width of 40 give x 34; y also adds bodyTop.
        tap((Short) get(pane, "originX") + b[0] + r[0] + r[2] / 2,
                (Short) get(pane, "originY") + (Short) get(pane, "bodyTop") + b[1] + r[1] + r[3] / 2);
        assertEquals(before + 1, windows.size());
        // The new window is added last, at index before, and becomes the current one.
        assertEquals(before, get(app, "currentIndex"));
        assertEquals(0, appClass("unnamed.App").getField("mode").get(null));
        assertTrue(String.valueOf(get(currentPage(), "url")).startsWith("ext:"));
    }

    /** The window list's New window button by the keys: down from the last row goes onto it, up leaves it, Select presses it. */
    @Test
    public void i_windowListNewWindowByKeys() throws Throwable {
        Object app = app();
        Vector<?> windows = (Vector<?>) get(app, "pageList");
        int before = windows.size();
        choose(-6, 23);
        Object button = get(call(null, appClass("unnamed.MenuScreen"), "getInstance", new Class<?>[0]), "dialog");
        Class<?> popup = appClass("unnamed.Popup");
        // Down at most twice per window row before the button must have been reached.
        for (int i = 0; i < 2 * before && !(Boolean) call(button, popup, "isPressed", new Class<?>[0]); i++) {
            press(-2);
        }
        assertTrue((Boolean) call(button, popup, "isPressed", new Class<?>[0]));
        press(-1);
        assertFalse((Boolean) call(button, popup, "isPressed", new Class<?>[0]));
        // Back onto the button before Select presses it.
        press(-2);
        press(-6);
        assertEquals(before + 1, windows.size());
        assertEquals(before, get(app, "currentIndex"));
        assertEquals(0, appClass("unnamed.App").getField("mode").get(null));
    }
}
