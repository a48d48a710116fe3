package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Downloads as a user starts them, following links on a page of the local site in proxy and in
 * direct mode: WebClient in a headless MicroEmulator with JSR-75 on a temp folder (the download
 * folder is its root "e/"). The app's classes are reached only through the MIDlet's loader.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    private static File folder;
    private static final byte[] ZIP = new byte[150000];
    private static final byte[] MP3 = new byte[40000];
    private static final byte[] SLOW = new byte[600000];
    private static byte[] PNG;
    private static byte[] THEME;
    /**
     * Set on the server's thread and read by the test thread. It is never reset, so once true it
     * stays true.
     */
    private static volatile boolean ranged;

    @BeforeClass
    public static void start() throws Exception {
        // Fixed seeds give the same bytes on every run.
        new java.util.Random(7).nextBytes(ZIP);
        new java.util.Random(8).nextBytes(MP3);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A real 24 by 16 PNG, so the viewer has an image it can decode.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(24, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        PNG = png.toByteArray();
        // letters, which the page parser would read through to the end
        java.util.Random random = new java.util.Random(9);
        for (int i = 0; i < SLOW.length; i++) {
            SLOW[i] = (byte) ('a' + random.nextInt(26));
        }
        File root = Files.createTempDirectory("fsroot").toFile();
        folder = new File(root, "e");
        folder.mkdir();
        Phone.start(root.getAbsolutePath());
        serve("/files.html", "text/html", "<html><body><p><a href=\"files/a.zip\">zip</a></p>"
                + "<p><a href=\"files/song.mp3\">mp3</a></p><p><a href=\"files/slow.bin\">slow</a></p>"
                + "<p><a href=\"files/red.png\">image</a></p><p><a href=\"files/night.uct\">theme</a></p></body></html>");
        serve("/files/a.zip", "application/zip", ZIP);
        serve("/files/song.mp3", "audio/mpeg", MP3);
        serve("/files/red.png", "image/png", PNG);
        // a theme file: the dark built-in theme's data
        THEME = Files.readAllBytes(new File("src/main/resources/1.uct").toPath());
        serve("/files/night.uct", "application/octet-stream", THEME);
        site.createContext("/files/gone.zip", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // a large file sent slowly, from the offset of a Range request
        site.createContext("/files/slow.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Keeps the first number before the dash, so "bytes=4096-" gives 4096. No Range
            // header, or a range from 0, gives 0 and a full 200 answer.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            ranged |= from > 0;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (from > 0) {
                // For example, from 4096 this is "bytes 4096-599999/600000".
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (SLOW.length - 1) + "/" + SLOW.length);
            }
            // The length is the bytes left: 600000 - from.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, SLOW.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // 4096 bytes every 40 ms: the full 600000 bytes take 147 chunks, about 6 s, which
                // leaves time to pause the download partway.
                for (int i = from; i < SLOW.length; i += 4096) {
                    out.write(SLOW, i, Math.min(4096, SLOW.length - i));
                    out.flush();
                    Thread.sleep(40);
                }
            } catch (Exception e) {
                // the app closed the connection
            }
        });
        // The download folder the user picks in the file browser: the root "e/".
        appClass("unnamed.DownloadScreen").getField("rootDir").set(null, "/e/");
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
        // Files go first, because File.delete removes a folder only when it is empty.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        folder.getParentFile().delete();
    }

    private static void mode(int proxyMode) throws Exception {
        // 0 is proxy mode and 1 is direct mode.
        appClass("unnamed.SettingsStore").getField("proxyMode").setByte(null, (byte) proxyMode);
    }

    /** Opens the page of links, moves the focus down to the link to name and selects it. */
    private static void follow(String name) throws Throwable {
        Object app = app();
        Object before = currentPage();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "files.html", 0);
        Object page = waitForPage(base + "files.html", "zip");
        // waitForPage can still return the earlier page at the same address, so the loop waits for
        // a new page object.
        for (int i = 0; i < 50 && page == before; i++) {
            Thread.sleep(100);
            page = waitForPage(base + "files.html", "zip");
        }
        for (int i = 0; i < 6 && !String.valueOf(focusedLink(page)).endsWith(name); i++) {
            press(-2);
        }
        assertTrue(String.valueOf(focusedLink(page)).endsWith(name));
        press(-5);
    }

    /** The newest item of the download list for the url, once it has stopped (status 2 done or 3 failed). */
    private static Object waitFinished(String url) throws Exception {
        // Waits up to 15 s.
        for (int i = 0; i < 150; i++) {
            Vector<?> items = (Vector<?>) appClass("unnamed.DownloadScreen").getField("items").get(null);
            for (Object item : items.toArray()) {
                Object status = get(item, "status");
                // seen hands out each finished item only once, so a second download of the same
                // address waits for its own item rather than an earlier one.
                if (url.equals(get(item, "url")) && ((Byte) status == 2 || (Byte) status == 3) && !seen.contains(item)) {
                    seen.add(item);
                    return item;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Shared by all tests, which run in a fixed order.
     */
    private static final java.util.Set<Object> seen = new java.util.HashSet<>();

    /** Follows the link and checks the file in the download folder has the served bytes. */
    private static void downloads(String name, byte[] data) throws Throwable {
        follow(name);
        Object item = waitFinished(base + "files/" + name);
        assertNotNull(item);
        assertEquals((byte) 2, get(item, "status"));
        assertEquals((long) data.length, get(item, "totalBytes"));
        // The file is opened under the item's displayName, which can differ from the link's name.
        assertArrayEquals(data, Files.readAllBytes(new File(folder, (String) get(item, "displayName")).toPath()));
        // The finished message takes the keys until it is answered, so it is closed before the
        // next step.
        answerFinished();
    }

    /** Answers the "download finished" message with select once it shows (only its own keys answer it). */
    private static void answerFinished() throws Throwable {
        for (int i = 0; i < 50 && !(Boolean) call(app(), appClass("unnamed.App"), "hasDialogOpen", new Class<?>[0]); i++) {
            Thread.sleep(100);
        }
        press(-5);
    }

    /** Proxy mode: the stand-in answers the file links with the download commands, and the app downloads them. */
    @Test
    public void a_followsFileLinksThroughTheProxy() throws Throwable {
        mode(0);
        downloads("a.zip", ZIP);
        downloads("song.mp3", MP3);
        assertTrue(new File(folder, "a.zip").exists());
    }

    /** Direct mode: a file's answer is handed to the download list unparsed. */
    @Test
    public void b_followsFileLinksDirectly() throws Throwable {
        mode(1);
        downloads("a.zip", ZIP);
        downloads("song.mp3", MP3);
    }

    /**
     * A download answered 404 (App.startDownload, as the page commands and a non-page answer call
     * it) ends failed, its reserved file empty under the placeholder name, for a retry.
     */
    @Test
    public void c_notFoundFails() throws Throwable {
        Object app = app();
        Object pane = call(app, app.getClass(), "getCurrentPane", new Class<?>[0]);
        // Eight entries with only the address set.
        call(app, app.getClass(), "startDownload", new Class<?>[]{appClass("unnamed.Pane"), String[].class, byte.class},
                pane, new String[]{base + "files/gone.zip", null, null, null, null, null, null, null}, (byte) 0);
        Object item = waitFinished(base + "files/gone.zip");
        assertNotNull(item);
        assertEquals((byte) 3, get(item, "status"));
        String name = (String) get(item, "displayName");
        assertTrue(name.startsWith("unknow_file_"));
        assertEquals(0L, new File(folder, name).length());
    }

    private static Object screen() throws Throwable {
        return call(null, appClass("unnamed.DownloadScreen"), "getInstance", new Class<?>[0]);
    }

    private static Object selected() throws Throwable {
        Object screen = screen();
        return call(screen, screen.getClass(), "getSelected", new Class<?>[0]);
    }

    /** The tab of the focused tab header of the download list, or -1. */
    private static int tab() throws Throwable {
        Object page = frontPage();
        byte[] bytes = (byte[]) call(page, page.getClass(), "cursorBytes", new Class<?>[0]);
        if (bytes == null || bytes[0] != 56) {
            return -1;
        }
        int row = (Integer) call(null, appClass("unnamed.ByteUtil"), "readIntAttr", new Class<?>[]{byte[].class, byte[].class, int.class},
                bytes, appClass("unnamed.Pane").getField("DEFAULT_FLAGS").get(null), 0);
        return ((byte[]) ((Vector<?>) get(page, "catalogs")).elementAt(row))[0];
    }

    /** In the download list: up to the first tab's header, down to the tab's, Select opens it (if it is not open). */
    private static void openTab(int tab) throws Throwable {
        // Up (-1) to the first tab's header, then down (-2) from there.
        for (int i = 0; i < 12 && tab() != 1; i++) {
            press(-1);
        }
        for (int i = 0; i < 12 && tab() != tab; i++) {
            press(-2);
        }
        assertEquals(tab, tab());
        // Select is pressed only on a tab that is not already open.
        if ((Byte) appClass("unnamed.DownloadScreen").getField("mode").get(null) != tab) {
            press(-5);
        }
        for (int i = 0; i < 30 && (Byte) appClass("unnamed.DownloadScreen").getField("mode").get(null) != tab; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
    }

    /** In the open tab: down to the item's row, Select opens its menu, then down to the row with the id and Select. */
    private static void act(Object item, int id) throws Throwable {
        for (int i = 0; i < 12 && selected() != item; i++) {
            press(-2);
        }
        assertEquals(item, selected());
        // In this list Select opens the item's menu; in the cloud list the left soft key does.
        press(-5);
        Object app = app();
        Object menu = call(app, app.getClass(), "getMenu", new Class<?>[0]);
        for (int i = 0; i < 12 && !Integer.valueOf(id).equals(selectedId(menu)); i++) {
            press(-2);
        }
        assertEquals(id, selectedId(menu));
        press(-5);
    }

    private static Object waitStatus(Object item, int status) throws Throwable {
        // Waits up to 20 s.
        for (int i = 0; i < 200 && (Byte) get(item, "status") != status; i++) {
            Thread.sleep(100);
        }
        assertEquals((byte) status, get(item, "status"));
        return item;
    }

    /**
     * A slow large file, directly: its download starts at once (the answer is not read as a page
     * first); in the list's first tab the item's menu pauses it, and resumes it from where it
     * stopped (a Range request), byte for byte.
     */
    @Test
    public void d_pausesAndResumesASlowDownload() throws Throwable {
        mode(1);
        follow("slow.bin");
        Object item = null;
        // Waits until some bytes have arrived, so the pause hits a download that is running.
        for (int i = 0; i < 30 && item == null; i++) {
            Thread.sleep(100);
            for (Object o : ((Vector<?>) appClass("unnamed.DownloadScreen").getField("items").get(null)).toArray()) {
                // If more than one item matches, the last one in the list wins.
                item = (base + "files/slow.bin").equals(get(o, "url")) && (Long) get(o, "bytesDone") > 0 ? o : item;
            }
        }
        assertNotNull(item);
        choose(-6, 119);
        act(item, 10);
        waitStatus(item, 1);
        long done = (Long) get(item, "bytesDone");
        assertTrue(done < SLOW.length);
        Thread.sleep(500);
        // bytesDone is unchanged after 500 ms, which shows the pause really stopped the transfer.
        assertEquals(done, get(item, "bytesDone"));
        act(item, 11);
        waitStatus(item, 2);
        // Shows that the resume sent a Range request and did not start over.
        assertTrue(ranged);
        assertArrayEquals(SLOW, Files.readAllBytes(new File(folder, "slow.bin").toPath()));
        answerFinished();
    }

    /** The finished item downloaded from the url (the newest). */
    private static Object finished(String url) throws Throwable {
        for (Object o : ((Vector<?>) appClass("unnamed.DownloadScreen").getField("items").get(null)).toArray()) {
            if (url.equals(get(o, "url")) && (Byte) get(o, "status") == 2) {
                return o;
            }
        }
        return null;
    }

    /**
     * In the finished tab the item's Rename row opens the name form; OK with a new name renames
     * the file and the item and goes back to the list.
     */
    @Test
    public void e_renamesADownload() throws Throwable {
        Object item = finished(base + "files/song.mp3");
        String old = (String) get(item, "displayName");
        // Tab 2 is the finished tab.
        openTab(2);
        act(item, 3);
        Object form = Display.getDisplay(midlet).getCurrent();
        // Depends on the name form's class name; renaming that class breaks this check.
        assertEquals("BY.belsalor.midlet.GT", form.getClass().getName());
        assertEquals(old, call(form, form.getClass(), "getString", new Class<?>[0]));
        call(form, form.getClass(), "setString", new Class<?>[]{String.class}, "tune.mp3");
        // the form's OK soft key
        java.lang.reflect.Field ok = appClass("unnamed.DownloadScreen").getDeclaredField("playCommand");
        ok.setAccessible(true);
        Object screen = screen();
        Command command = (Command) ok.get(screen);
        onEventThread(() -> ((CommandListener) screen).commandAction(command, (Displayable) form));
        for (int i = 0; i < 30 && Display.getDisplay(midlet).getCurrent() == form; i++) {
            Thread.sleep(100);
        }
        assertTrue(appClass("unnamed.App").isInstance(Display.getDisplay(midlet).getCurrent()));
        // the release of the form's soft key comes to the list, which leaves it alone
        event("keyReleased", -7);
        assertEquals("ext:lp:lp_dw_manager", get(frontPage(), "url"));
        for (int i = 0; i < 30 && !"tune.mp3".equals(get(item, "displayName")); i++) {
            Thread.sleep(100);
        }
        assertEquals("tune.mp3", get(item, "displayName"));
        assertFalse(new File(folder, old).exists());
        assertArrayEquals(MP3, Files.readAllBytes(new File(folder, "tune.mp3").toPath()));
    }

    /** The item's Delete row asks; with "also delete the file" ticked, OK takes the item and its file. */
    @Test
    public void f_deletesADownloadWithItsFile() throws Throwable {
        Object item = finished(base + "files/a.zip");
        File file = new File(folder, (String) get(item, "displayName"));
        assertTrue(file.exists());
        act(item, 13);
        Object app = app();
        assertTrue((Boolean) call(app, app.getClass(), "hasDialogOpen", new Class<?>[0]));
        // Select ticks the box, the left soft key is OK
        press(-5);
        press(-6);
        assertFalse(((Vector<?>) appClass("unnamed.DownloadScreen").getField("items").get(null)).contains(item));
        assertFalse(file.exists());
    }

    /** A theme's page background (entry 247): after its head, three UTFs and a body, the gzip of its colour table. */
    private static int background(byte[] theme) throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(theme));
        // The head is 12 bytes. After it come three UTF strings and then a body whose length is
        // given by the short in front of it.
        in.skipBytes(12);
        for (int i = 0; i < 3; i++) {
            in.readUTF();
        }
        in.skipBytes(in.readShort());
        in = new java.io.DataInputStream(new java.util.zip.GZIPInputStream(in));
        in.readShort();
        // The short is read first, then 247 four-byte entries are skipped: 247 × 4 = 988, so entry
        // 247 starts at byte 990 of the unzipped data.
        in.skipBytes(247 * 4);
        return in.readInt();
    }

    /** The text of the dialog in front, or null. */
    private static String dialog() throws Throwable {
        Object dialog = get(app(), "dialog");
        return dialog == null ? null : String.join(" ", (String[]) get(dialog, "lines"));
    }

    /**
     * Files open by type: a downloaded theme installs and applies as its download ends, and
     * installs again from the item's Open row; a downloaded image opens in the viewer, whose right soft key goes back to
     * the list.
     */
    @Test
    public void g_opensDownloadsByType() throws Throwable {
        // String 43 is the message shown once a theme is installed.
        String installed = (String) call(null, appClass("unnamed.ResourceCache"), "getString", new Class<?>[]{int.class}, 43);
        press(-7);
        mode(0);
        // Read before the download. The later check expects the theme to be written into this same
        // array.
        int[] colors = (int[]) appClass("unnamed.SettingsStore").getField("colorTable").get(null);
        // Makes sure the check that the theme was applied cannot pass with the old colour.
        assertTrue(colors[247] != background(THEME));
        follow("night.uct");
        for (int i = 0; i < 50 && dialog() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(installed, dialog());
        // and applies
        assertEquals(background(THEME), colors[247]);
        press(-5);
        downloads("red.png", PNG);
        choose(-6, 119);
        openTab(2);
        Object list = frontPage();
        act(finished(base + "files/red.png"), 34);
        Object viewer = frontPage();
        assertTrue(viewer != list);
        assertEquals(Boolean.TRUE, call(viewer, viewer.getClass(), "hasRenderableRoot", new Class<?>[0]));
        press(-7);
        assertEquals(list, frontPage());
        act(finished(base + "files/night.uct"), 34);
        assertEquals(installed, dialog());
        press(-5);
    }

    /** The item's Details page: the Copy link after its address puts the address on the clipboard the text boxes paste. */
    @Test
    public void h_copiesTheAddressFromTheDetails() throws Throwable {
        openTab(2);
        act(finished(base + "files/red.png"), 1);
        Object details = frontPage();
        press(-2);
        // One move down puts the focus on the Copy link, whose address is "ext:cp:" followed by
        // the file's address.
        assertEquals("ext:cp:" + base + "files/red.png", focusedLink(details));
        press(-5);
        assertEquals(base + "files/red.png", ((Vector<?>) appClass("unnamed.SettingsStore").getField("clipboard").get(null)).firstElement());
    }

    /** Adds the left of each line's part of the texts under the node to all, and to broken those of a word broken there. */
    private static void parts(Object page, Object node, int left, java.util.List<Integer> all, java.util.List<Integer> broken) throws Throwable {
        java.lang.reflect.Method lineEnds = node.getClass().getDeclaredMethod("lineEnds", byte[].class, page.getClass());
        lineEnds.setAccessible(true);
        for (int k = 0; k < (Integer) get(node, "count"); k++) {
            Object child = ((Object[]) get(node, "children"))[k];
            int x = left + ((short[]) get(node, "childX"))[k];
            if (!(child instanceof byte[])) {
                parts(page, child, x, all, broken);
            } else if (((byte[]) child)[0] == 0) {
                all.add(x);
            } else if (((byte[]) child)[0] == 32) {
                String text = (String) call(null, node.getClass(), "textOf", new Class<?>[]{byte[].class, page.getClass()}, child, page);
                short[] xs = (short[]) call(node, node.getClass(), "segmentXs", new Class<?>[]{int.class, page.getClass()}, k, page);
                short[] ends = (short[]) lineEnds.invoke(null, child, page);
                for (int n = 0; n < xs.length; n++) {
                    all.add(left + xs[n]);
                    // A line whose last char is not a space broke a word there. The last segment
                    // ends no line, so it is skipped.
                    if (n < xs.length - 1 && text.charAt(ends[n] - 1) != ' ') {
                        broken.add(left + xs[n]);
                    }
                }
            }
        }
    }

    /**
     * The Details page wraps whole words: its labels, the size and the names go to the next line
     * when they don't fit after other text; only a word wider than the line (the address) is broken,
     * from the line's start.
     */
    @Test
    public void i_wrapsTheDetailsByWords() throws Throwable {
        // h_ left the Details page in front; Close goes back to the list
        press(-7);
        act(finished(base + "files/a.zip"), 1);
        Object details = frontPage();
        java.util.List<Integer> all = new java.util.ArrayList<>(), broken = new java.util.ArrayList<>();
        parts(details, get(details, "rootNode"), 0, all, broken);
        for (int x : broken) {
            // Every broken word must start at the line's left, which is the smallest left seen.
            assertEquals(java.util.Collections.min(all), (Integer) x);
        }
        press(-7);
    }
}
