package unnamed;

import static org.junit.Assert.assertArrayEquals;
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
import org.junit.Test;

/**
 * A download as the browser starts one (App.startDownload, as a page's download command or a
 * non-page response does): WebClient in a headless MicroEmulator with JSR-75 on a temp folder,
 * files served from 127.0.0.1. The app's classes are reached only through the MIDlet's loader.
 */
public class DownloadTest {
    private static File folder;
    private static String base;
    private static final byte[] DATA = new byte[150000];

    @BeforeClass
    public static void start() throws Exception {
        new java.util.Random(7).nextBytes(DATA);
        File root = Files.createTempDirectory("fsroot").toFile();
        folder = new File(root, "e");
        folder.mkdir();
        Phone.start(root.getAbsolutePath());
        serve("/files/data.bin", "application/octet-stream", DATA);
        site.createContext("/files/gone.bin", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        base = Phone.base + "files/";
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

    /** App.startDownload(pane, {url, referer, cookie, fileName, link flag, method, body, headers}, 0). */
    private static void download(String url) throws Throwable {
        Class<?> app = appClass("unnamed.App");
        Object instance = call(null, app, "getInstance", new Class<?>[0]);
        Object pane = call(instance, app, "getCurrentPane", new Class<?>[0]);
        call(instance, app, "startDownload", new Class<?>[]{appClass("unnamed.Pane"), String[].class, byte.class},
                pane, new String[]{url, null, null, null, null, null, null, null}, (byte) 0);
    }

    /** The download list's item for url, once it has stopped (status past 1 running), or null. */
    private static Object finished(String url) throws Exception {
        Vector<?> items = (Vector<?>) appClass("unnamed.DownloadScreen").getField("items").get(null);
        for (Object item : items.toArray()) {
            Object status = item.getClass().getField("status").get(item);
            if (url.equals(item.getClass().getField("url").get(item)) && ((Byte) status == 2 || (Byte) status == 3)) {
                return item;
            }
        }
        return null;
    }

    private static Object waitFinished(String url) throws Exception {
        for (int i = 0; i < 150 && finished(url) == null; i++) {
            Thread.sleep(100);
        }
        return finished(url);
    }

    /** The file lands in the download folder under the name from the URL, with the served bytes, and the list shows it done. */
    @Test
    public void downloadsIntoTheFolder() throws Throwable {
        // MicroEmulator with JSR-75: the file API is FileConnection (FileHandle).
        assertEquals((byte) 0, appClass("unnamed.DeviceProfile").getField("fileAccessLevel").get(null));
        download(base + "data.bin");
        Object item = waitFinished(base + "data.bin");
        assertNotNull(item);
        assertEquals((byte) 2, item.getClass().getField("status").get(item));
        assertEquals("data.bin", item.getClass().getField("displayName").get(item));
        assertEquals(150000L, item.getClass().getField("totalBytes").get(item));
        assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "data.bin").toPath()));
    }

    /** A 404 marks the item failed; its reserved file stays empty under the placeholder name, for a retry. */
    @Test
    public void notFoundFails() throws Throwable {
        download(base + "gone.bin");
        Object item = waitFinished(base + "gone.bin");
        assertNotNull(item);
        assertEquals((byte) 3, item.getClass().getField("status").get(item));
        assertFalse(new File(folder, "gone.bin").exists());
        String name = (String) item.getClass().getField("displayName").get(item);
        assertTrue(name.startsWith("unknow_file_"));
        assertEquals(0L, new File(folder, name).length());
    }
}
