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
 * The download list's cloud tab with the proxy stand-in as the cloud service: a URL is added, the
 * service fetches it, the list shows its size and state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudDownloadTest {
    /**
     * Filled from a fixed seed, so every run serves the same 70000 bytes.
     */
    private static final byte[] DATA = new byte[70000];
    private static File root;
    private static File folder;

    @BeforeClass
    public static void start() throws Exception {
        new java.util.Random(9).nextBytes(DATA);
        root = Files.createTempDirectory("fsroot").toFile();
        folder = new File(root, "e");
        folder.mkdir();
        // Set before Phone.start and placed under the temp root, so stop removes it with
        // everything else.
        System.setProperty("cloud.dir", new File(root, "cloud").getPath());
        Phone.start(root.getAbsolutePath());
        serve("/files/movie.mp4", "video/mp4", DATA);
        // Set after start, because the class is reached only through the app's loader.
        appClass("unnamed.DownloadScreen").getField("rootDir").set(null, "/e/");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
            // Reverse order lists every child before its folder, so each folder is already empty
            // when it is deleted.
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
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
        // Only a record of type 56 is a tab header; any other focus gives -1.
        if (bytes == null || bytes[0] != 56) {
            return -1;
        }
        int row = (Integer) call(null, appClass("unnamed.ByteUtil"), "readIntAttr", new Class<?>[]{byte[].class, byte[].class, int.class},
                bytes, appClass("unnamed.Pane").getField("DEFAULT_FLAGS").get(null), 0);
        // The focused row's catalog entry starts with the tab's number.
        return ((byte[]) ((Vector<?>) get(page, "catalogs")).elementAt(row))[0];
    }

    /** The cloud task of the list for the file (each answer of the service makes the list anew), or null. */
    private static Object task(String fileName) throws Throwable {
        for (Object item : ((Vector<?>) screenClass().getField("items").get(null)).toArray()) {
            // Kind 1 marks a cloud task.
            if ((Byte) get(item, "kind") == 1 && fileName.equals(get(item, "fileName"))) {
                return item;
            }
        }
        return null;
    }

    /** Down to the task's row, the Menu soft key opens the menu, down to the row with the id and Select. */
    private static void act(String fileName, int id) throws Throwable {
        Object screen = screen();
        // The task is looked up again on every round, since each answer of the service rebuilds
        // the list.
        for (int i = 0; i < 12 && call(screen, screen.getClass(), "getSelected", new Class<?>[0]) != task(fileName); i++) {
            press(-2);
        }
        assertEquals(task(fileName), call(screen, screen.getClass(), "getSelected", new Class<?>[0]));
        // In the cloud list the left soft key opens the item's menu.
        press(-6);
        Object app = app();
        Object menu = call(app, app.getClass(), "getMenu", new Class<?>[0]);
        for (int i = 0; i < 12 && !Integer.valueOf(id).equals(selectedId(menu)); i++) {
            press(-2);
        }
        assertEquals(id, selectedId(menu));
        press(-5);
    }

    private static int focusedKind(Object page) throws Throwable {
        byte[] focused = (byte[]) call(page, page.getClass(), "cursorBytes", new Class<?>[0]);
        return focused == null ? -1 : focused[0];
    }

    /** Moves down to the next record of the kind (7 a text field, 13 a submit button, 14 a link). */
    private static void focus(int kind) throws Throwable {
        Object page = frontPage();
        // Moves once before checking, so a record of this kind that is already focused is passed
        // over and the next one is found.
        press(-2);
        for (int i = 0; i < 8 && focusedKind(page) != kind; i++) {
            press(-2);
        }
        assertEquals(kind, focusedKind(page));
    }

    /** Waits for a new page in the window whose address starts with start and which shows the text. */
    private static Object waitForAddress(String start, String text, Object before) throws Throwable {
        for (int i = 0; i < 100; i++) {
            Object page = currentPage();
            // The page must differ from before, so the page already in front never counts, even if
            // it has the same address.
            if (page != before && page != null && String.valueOf(get(page, "url")).startsWith(start) && get(page, "rootNode") != null
                    && texts(page, get(page, "rootNode")).contains(text)) {
                return page;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no page " + start);
    }

    /**
     * The cloud tab asks the service for its list, which turns the tab on; its "add" link opens the
     * service's page, where the URL typed into the form becomes a task; the item's Refresh row reads
     * the list again, which shows the fetched file done with its size; its "To phone" row downloads
     * the file into the download folder.
     */
    @Test
    public void addsAUrlFetchesItAndBringsItToThePhone() throws Throwable {
        choose(-7, 119);
        for (int i = 0; i < 6 && tab() != 4; i++) {
            press(-2);
        }
        assertEquals(4, tab());
        press(-5);
        // Waits up to 5 s for the service's list to turn the tab on; mode 4 is the cloud tab.
        for (int i = 0; i < 50 && !(Boolean) call(null, screenClass(), "isCloudEnabled", new Class<?>[0]); i++) {
            Thread.sleep(100);
        }
        assertEquals((byte) 4, screenClass().getField("mode").get(null));
        assertTrue((Boolean) call(null, screenClass(), "isCloudEnabled", new Class<?>[0]));
        Thread.sleep(500);
        // the service's add page, through the tab's link
        String add = "http://" + System.getProperty("Proxy-Url") + "/cloud/add";
        Object before = currentPage();
        focus(14);
        press(-5);
        waitForAddress(add, "Address", before);
        focus(7);
        String url = base + "files/movie.mp4";
        enter(url);
        focus(13);
        before = currentPage();
        press(-5);
        waitForAddress(add, "movie.mp4", before);
        focus(14);
        press(-5);
        // The result page's link leads back to the list, which now holds the task.
        for (int i = 0; i < 50 && task("movie.mp4") == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(task("movie.mp4"));
        Thread.sleep(1000);
        choose(-6, 119);
        act("movie.mp4", 20);
        for (int i = 0; i < 50 && (Byte) get(task("movie.mp4"), "status") != 4; i++) {
            Thread.sleep(100);
        }
        Object done = task("movie.mp4");
        assertEquals((byte) 4, get(done, "status"));
        assertEquals((long) DATA.length, get(done, "totalBytes"));
        // download to phone
        act("movie.mp4", 4);
        File file = new File(folder, "movie.mp4");
        // Waits until the file reaches its full length, then a little longer before the bytes are
        // compared.
        for (int i = 0; i < 100 && file.length() < DATA.length; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    /** The task's Rename row opens its name form; OK sends the new name, which the service's list then holds. */
    @Test
    public void renamesATask() throws Throwable {
        // the download's message answered, the cloud tab opened again
        press(-5);
        // Under NAME_ASCENDING this test runs second and uses the task and the open message that
        // the first test leaves behind.
        for (int i = 0; i < 6 && tab() != 4; i++) {
            press(-2);
        }
        press(-5);
        Thread.sleep(1000);
        act("movie.mp4", -99);
        focus(7);
        enter("grapes.mp4");
        // The left soft key is the name form's OK.
        press(-6);
        // Refresh: the list made anew from the service's answer
        Object renamed = task("grapes.mp4");
        act("grapes.mp4", 20);
        // A refreshed list holds a new object, so the wait ends once the task found under the new
        // name is no longer the one held before.
        for (int i = 0; i < 50 && task("grapes.mp4") == renamed; i++) {
            Thread.sleep(100);
        }
        assertNotNull(task("grapes.mp4"));
    }
}
