package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Vector;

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
    private static volatile boolean ranged;

    @BeforeClass
    public static void start() throws Exception {
        new java.util.Random(7).nextBytes(ZIP);
        new java.util.Random(8).nextBytes(MP3);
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
                + "<p><a href=\"files/song.mp3\">mp3</a></p><p><a href=\"files/slow.bin\">slow</a></p></body></html>");
        serve("/files/a.zip", "application/zip", ZIP);
        serve("/files/song.mp3", "audio/mpeg", MP3);
        site.createContext("/files/gone.zip", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // a large file sent slowly, from the offset of a Range request
        site.createContext("/files/slow.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            ranged |= from > 0;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (from > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (SLOW.length - 1) + "/" + SLOW.length);
            }
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, SLOW.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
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
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        folder.getParentFile().delete();
    }

    private static void mode(int proxyMode) throws Exception {
        appClass("unnamed.SettingsStore").getField("proxyMode").setByte(null, (byte) proxyMode);
    }

    /** Opens the page of links, moves the focus down to the link to name and selects it. */
    private static void follow(String name) throws Throwable {
        Object app = app();
        Object before = currentPage();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "files.html", 0);
        Object page = waitForPage(base + "files.html", "zip");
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
        for (int i = 0; i < 150; i++) {
            Vector<?> items = (Vector<?>) appClass("unnamed.DownloadScreen").getField("items").get(null);
            for (Object item : items.toArray()) {
                Object status = get(item, "status");
                if (url.equals(get(item, "url")) && ((Byte) status == 2 || (Byte) status == 3) && !seen.contains(item)) {
                    seen.add(item);
                    return item;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static final java.util.Set<Object> seen = new java.util.HashSet<>();

    /** Follows the link and checks the file in the download folder has the served bytes. */
    private static void downloads(String name, byte[] data) throws Throwable {
        follow(name);
        Object item = waitFinished(base + "files/" + name);
        assertNotNull(item);
        assertEquals((byte) 2, get(item, "status"));
        assertEquals((long) data.length, get(item, "totalBytes"));
        assertArrayEquals(data, Files.readAllBytes(new File(folder, (String) get(item, "displayName")).toPath()));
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

    /** In the download list: up to the header of the tab, Select opens it. */
    private static void openTab(int tab) throws Throwable {
        for (int i = 0; i < 12 && tab() != tab; i++) {
            press(-1);
        }
        assertEquals(tab, tab());
        press(-5);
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
        for (int i = 0; i < 30 && item == null; i++) {
            Thread.sleep(100);
            for (Object o : ((Vector<?>) appClass("unnamed.DownloadScreen").getField("items").get(null)).toArray()) {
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
        assertEquals(done, get(item, "bytesDone"));
        act(item, 11);
        waitStatus(item, 2);
        assertTrue(ranged);
        assertArrayEquals(SLOW, Files.readAllBytes(new File(folder, "slow.bin").toPath()));
    }
}
