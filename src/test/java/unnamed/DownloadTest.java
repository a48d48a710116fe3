package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
 * Downloads as a user starts them, following links on a page of the local site in proxy and in
 * direct mode: WebClient in a headless MicroEmulator with JSR-75 on a temp folder (the download
 * folder is its root "e/"). The app's classes are reached only through the MIDlet's loader.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    private static File folder;
    private static final byte[] ZIP = new byte[150000];
    private static final byte[] MP3 = new byte[40000];

    @BeforeClass
    public static void start() throws Exception {
        new java.util.Random(7).nextBytes(ZIP);
        new java.util.Random(8).nextBytes(MP3);
        File root = Files.createTempDirectory("fsroot").toFile();
        folder = new File(root, "e");
        folder.mkdir();
        Phone.start(root.getAbsolutePath());
        serve("/files.html", "text/html", "<html><body><p><a href=\"files/a.zip\">zip</a></p>"
                + "<p><a href=\"files/song.mp3\">mp3</a></p><p><a href=\"files/gone.zip\">gone</a></p></body></html>");
        serve("/files/a.zip", "application/zip", ZIP);
        serve("/files/song.mp3", "audio/mpeg", MP3);
        site.createContext("/files/gone.zip", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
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
}
