package unnamed;

import static org.junit.Assert.assertEquals;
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
 * The download list's cloud tab with the proxy stand-in as the cloud service: a URL is added, the
 * service fetches it, the list shows its size and state.
 */
public class CloudDownloadTest {
    private static final byte[] DATA = new byte[70000];
    private static File folder;

    @BeforeClass
    public static void start() throws Exception {
        new java.util.Random(9).nextBytes(DATA);
        File root = Files.createTempDirectory("fsroot").toFile();
        folder = new File(root, "e");
        folder.mkdir();
        System.setProperty("cloud.dir", new File(root, "cloud").getPath());
        Phone.start(root.getAbsolutePath());
        serve("/files/movie.mp4", "video/mp4", DATA);
        appClass("unnamed.DownloadScreen").getField("rootDir").set(null, "/e/");
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    private static Class<?> screenClass() throws Exception {
        return appClass("unnamed.DownloadScreen");
    }

    private static Object screen() throws Throwable {
        return call(null, screenClass(), "getInstance", new Class<?>[0]);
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

    /** The cloud task of the list for the url, or null. */
    private static Object task(String url) throws Throwable {
        for (Object item : ((Vector<?>) screenClass().getField("items").get(null)).toArray()) {
            if ((Byte) get(item, "kind") == 1 && url.equals(get(item, "url"))) {
                return item;
            }
        }
        return null;
    }

    /** Down to the item's row, the Menu soft key opens the menu, down to the row with the id and Select. */
    private static void act(Object item, int id) throws Throwable {
        Object screen = screen();
        for (int i = 0; i < 12 && call(screen, screen.getClass(), "getSelected", new Class<?>[0]) != item; i++) {
            press(-2);
        }
        assertEquals(item, call(screen, screen.getClass(), "getSelected", new Class<?>[0]));
        press(-6);
        Object app = app();
        Object menu = call(app, app.getClass(), "getMenu", new Class<?>[0]);
        for (int i = 0; i < 12 && !Integer.valueOf(id).equals(selectedId(menu)); i++) {
            press(-2);
        }
        assertEquals(id, selectedId(menu));
        press(-5);
    }

    /**
     * The cloud tab asks the service for its list, which turns the tab on; a URL is added; the
     * item's Refresh row reads the list again, which shows the fetched file done with its size.
     */
    @Test
    public void addsAUrlAndTheServiceFetchesIt() throws Throwable {
        choose(-7, 119);
        for (int i = 0; i < 6 && tab() != 4; i++) {
            press(-2);
        }
        assertEquals(4, tab());
        press(-5);
        for (int i = 0; i < 50 && !(Boolean) call(null, screenClass(), "isCloudEnabled", new Class<?>[0]); i++) {
            Thread.sleep(100);
        }
        assertEquals((byte) 4, screenClass().getField("mode").get(null));
        assertTrue((Boolean) call(null, screenClass(), "isCloudEnabled", new Class<?>[0]));
        String url = base + "files/movie.mp4";
        Object screen = screen();
        String link = "ext:dwo_new:movie.mp4|" + java.net.URLEncoder.encode(url, "UTF-8") + "|movie.mp4|0||";
        onEventThread(() -> {
            try {
                call(screen, screen.getClass(), "addFromLink", new Class<?>[]{String.class}, link);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        Object item = null;
        for (int i = 0; i < 50 && item == null; i++) {
            Thread.sleep(100);
            item = task(url);
        }
        assertNotNull(item);
        Thread.sleep(1000);
        act(item, 20);
        Object done = null;
        for (int i = 0; i < 50 && done == null; i++) {
            Thread.sleep(100);
            for (Object o : ((Vector<?>) screenClass().getField("items").get(null)).toArray()) {
                done = (Byte) get(o, "kind") == 1 && (Byte) get(o, "status") == 4 ? o : done;
            }
        }
        assertNotNull(done);
        assertEquals((long) DATA.length, get(done, "totalBytes"));
        assertEquals("movie.mp4", get(done, "fileName"));
    }
}
