package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The file manager as the user opens it from the main menu, on JSR-75 with a temp folder as its
 * root "e/": the roots, copy and paste, rename, delete after its question, a new folder, an image
 * and a saved page. Rows are chosen with the arrow keys and Select, actions with its Menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileBrowserTest {
    /**
     * Tests share one running phone and this folder, and run in name order: the note is copied in
     * b, renamed in c and deleted in d, so renaming a test can break the ones after it.
     */
    private static File folder;
    private static final byte[] DATA = "a note, copied and renamed".getBytes();

    @BeforeClass
    public static void start() throws Exception {
        // The phone's file system root is this temporary folder, and its subfolder "e" becomes the
        // root "e/" listed by the file manager.
        File root = Files.createTempDirectory("fsroot").toFile();
        folder = new File(root, "e");
        new File(folder, "docs").mkdirs();
        Files.write(new File(folder, "note.txt").toPath(), DATA);
        Files.write(new File(folder, "blue.png").toPath(), png(0x2060e0));
        Files.write(new File(folder, "red.png").toPath(), png(0xe02020));
        Phone.start(root.getAbsolutePath());
        // Gives the phone a second to come up before the first key press.
        Thread.sleep(1000);
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    /**
     * A solid 30 by 20 PNG of one colour; the two images get different colours so that they are
     * two distinct files.
     */
    private static byte[] png(int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, 30, 20);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The file browser in front once it has listed the folder, with the names of its rows. */
    private static Object browser(String folderShown) throws Throwable {
        // Polls for up to 5 s (50 times 100 ms).
        for (int i = 0; i < 50; i++) {
            Object page = frontPage();
            Object listener = get(page, "pageListener");
            // The folder text must match too, so a list still showing the previous folder is not
            // taken for the new one.
            if ("ext:fls".equals(get(page, "url")) && listener != null && folderShown.equals(get(listener, "text"))) {
                return listener;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the file list of " + folderShown + " is not shown");
    }

    private static String selected(Object browser) throws Throwable {
        return (String) call(browser, browser.getClass(), "selectedName", new Class<?>[0]);
    }

    /** Moves down (from the top) to the row with the name. */
    private static void row(Object browser, String name) throws Throwable {
        // At most 12 presses, which assumes the row is near the top; the assertion below fails if
        // it was never reached.
        for (int i = 0; i < 12 && !name.equals(selected(browser)); i++) {
            press(i < 6 ? -2 : -1);
        }
        assertEquals(name, selected(browser));
    }

    private static String[] names() throws Throwable {
        return (String[]) appClass("unnamed.FileBrowser").getField("entryNames").get(null);
    }

    /** Waits for the listing of the folder to show (or lose) the name. */
    private static void waitListed(String dir, String name, boolean listed) throws Throwable {
        // Waits up to 5 s for the listing to change, then checks that the list shown is still the
        // folder's before asserting on the name.
        for (int i = 0; i < 50 && Arrays.asList(names()).contains(name) != listed; i++) {
            Thread.sleep(100);
        }
        browser(dir);
        assertEquals(name, listed, Arrays.asList(names()).contains(name));
    }

    /** Answers the message or question in front with the left soft key (OK, Yes). */
    private static void answer() throws Throwable {
        // A dialog can appear after an asynchronous file operation, so this waits up to 3 s for
        // it.
        for (int i = 0; i < 30 && get(app(), "dialog") == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(get(app(), "dialog"));
        press(-6);
    }

    /** Fills the focused field of a form the browser shows (its name box) as the text editor does, then OK. */
    private static void fillAndOk(String text) throws Throwable {
        Object page = frontPage();
        // Moves down at most 4 times until a field is focused (cursorBytes is non-null only on a
        // field).
        for (int i = 0; i < 4 && ((byte[]) call(page, page.getClass(), "cursorBytes", new Class<?>[0])) == null; i++) {
            press(-2);
        }
        Object pane = call(app(), app().getClass(), "getCurrentPane", new Class<?>[0]);
        // The text is set on the event thread, as the editor would set it, so it is not set while
        // the screen is being painted.
        onEventThread(() -> {
            try {
                call(pane, pane.getClass(), "setText", new Class<?>[]{String.class}, text);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        });
        press(-6);
    }

    /** The main menu's File manager row lists the JSR-75 roots; Select opens the root e. */
    @Test
    public void a_opensFromTheMenuWithTheRoots() throws Throwable {
        // Right soft key, then the file manager row (126) of the main menu.
        choose(-7, 126);
        Object browser = browser("/");
        // The roots list opens with e, the only root, selected.
        assertEquals("e", selected(browser));
        press(-5);
        browser = browser("/e/");
        assertTrue(Arrays.asList(names()).containsAll(Arrays.asList("docs", "note.txt", "blue.png", "red.png")));
    }

    /** The menu key ('1') opens the file manager's own menu, not the browser's. */
    @Test
    public void ab_menuKeyOpensItsMenu() throws Throwable {
        Object browser = browser("/e/");
        press('1');
        assertEquals(get(browser, "menu"), call(app(), app().getClass(), "getMenu", new Class<?>[0]));
        assertEquals(true, get(get(browser, "menu"), "visible"));
        // Closes the menu, so the next test starts with the list in front.
        press(-7);
    }

    /** Copy on a file (its menu offers neither View nor Paste yet), then Paste in another folder, writes the same bytes there. */
    @Test
    public void b_copiesAndPastes() throws Throwable {
        Object browser = browser("/e/");
        row(browser, "note.txt");
        press(-6);
        Object menu = call(app(), app().getClass(), "getMenu", new Class<?>[0]);
        // A set, because the 9 presses may wrap round the menu and show a row twice.
        java.util.Set<Object> rows = new java.util.HashSet<>();
        for (int i = 0; i < 9; i++) {
            rows.add(selectedId(menu));
            press(-2);
        }
        // Copy (23) is offered, but View (117) and Paste (3) are not offered for a file before
        // anything has been copied.
        assertTrue(rows.toString(), rows.contains(23) && !rows.contains(117) && !rows.contains(3));
        for (int i = 0; i < 9 && !Integer.valueOf(23).equals(selectedId(menu)); i++) {
            press(-2);
        }
        press(-5);
        // Dismisses the message shown after Copy.
        answer();
        row(browser, "docs");
        press(-5);
        browser = browser("/e/docs/");
        // Paste (3) from the menu of the folder now shown.
        choose(-6, 3);
        waitListed("/e/docs/", "note.txt", true);
        // The message shown after the paste.
        answer();
        assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "docs/note.txt").toPath()));
    }

    /** Rename opens the name form; OK with a new name renames the file. */
    @Test
    public void c_renames() throws Throwable {
        Object browser = browser("/e/docs/");
        row(browser, "note.txt");
        choose(-6, 24);
        assertEquals("ext:fls-rename", get(frontPage(), "url"));
        fillAndOk("renamed.txt");
        waitListed("/e/docs/", "renamed.txt", true);
        answer();
        assertFalse(new File(folder, "docs/note.txt").exists());
        assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "docs/renamed.txt").toPath()));
    }

    /** Delete asks first; Yes deletes the file. */
    @Test
    public void d_deletesAfterItsQuestion() throws Throwable {
        Object browser = browser("/e/docs/");
        row(browser, "renamed.txt");
        choose(-6, 21);
        // Choosing Delete alone does not delete the file; only the Yes below does.
        assertTrue(new File(folder, "docs/renamed.txt").exists());
        // First the question (Yes), then the message once it is done.
        answer();
        waitListed("/e/docs/", "renamed.txt", false);
        answer();
        assertFalse(new File(folder, "docs/renamed.txt").exists());
    }

    /** New folder asks for its name (its Cancel returns to the list) and makes it in the folder shown. */
    @Test
    public void e_makesAFolder() throws Throwable {
        browser("/e/docs/");
        choose(-6, 26);
        // Cancel on the name form; the list must come back before New folder is chosen again.
        press(-7);
        browser("/e/docs/");
        choose(-6, 26);
        fillAndOk("made");
        waitListed("/e/docs/", "made", true);
        answer();
        assertTrue(new File(folder, "docs/made").isDirectory());
    }

    /** Select on an image shows it; Next shows the folder's next image (from the last the first, and Previous back), Back returns to the list. */
    @Test
    public void f_opensAnImage() throws Throwable {
        Object browser = browser("/e/docs/");
        // The "..." row goes up to the parent folder.
        row(browser, "...");
        press(-5);
        browser = browser("/e/");
        row(browser, "blue.png");
        press(-5);
        assertEquals("blue.png", title());
        // Select steps to the next image; after the last (red) it wraps round to the first.
        press(-5);
        assertEquals("red.png", title());
        press(-5);
        assertEquals("blue.png", title());
        // The left soft key goes back one image.
        press(-6);
        assertEquals("red.png", title());
        press(-7);
        browser("/e/");
    }

    /** A page saved with the menu's Save page opens again from its row, with the site gone. */
    @Test
    public void g_opensASavedPage() throws Throwable {
        // Back twice: from "/e/" to the roots, then out of the file manager.
        press(-7);
        browser("/");
        press(-7);
        serve("/saved.html", "text/html", "<html><head><title>Kept</title></head><body><p>A page to keep.</p></body></html>");
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "saved.html", 0);
        waitForPage(base + "saved.html", "A page to keep.");
        choose(-6, 95);
        // The saved file is named from the page's title, "Kept".
        File saved = new File(folder, "Kept.uhtml");
        for (int i = 0; i < 30 && !saved.exists(); i++) {
            Thread.sleep(100);
        }
        answer();
        // With the site's page removed, the page below can only come from the saved file.
        site.removeContext("/saved.html");
        Object shown = currentPage();
        choose(-6, 126);
        row(browser("/"), "e");
        press(-5);
        Object browser = browser("/e/");
        row(browser, "Kept.uhtml");
        press(-5);
        // A new page object with the text shows that the page was read again and is not the page
        // that was already shown.
        assertTrue(waitForPage(base + "saved.html", "A page to keep.") != shown);
    }

    /** On a touch phone the right key (which first offers the image pager its step) moves the focus to the next link. */
    @Test
    public void h_rightKeyOnAPageOfNoImages() throws Throwable {
        serve("/links.html", "text/html", "<html><body><p><a href=\"a\">one</a> <a href=\"b\">two</a></p></body></html>");
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "links.html", 0);
        Object page = waitForPage(base + "links.html", "two");
        // The key behaviour checked below is only for touch mode, so that mode is asserted first.
        assertEquals(Boolean.TRUE, call(null, appClass("unnamed.App"), "isTouchMode", new Class<?>[0]));
        for (int i = 0; i < 3 && !String.valueOf(focusedLink(page)).endsWith("/a"); i++) {
            press(-2);
        }
        assertTrue(String.valueOf(focusedLink(page)).endsWith("/a"));
        press(-4);
        assertTrue(String.valueOf(focusedLink(page)).endsWith("/b"));
    }

    private static String title() throws Throwable {
        Object page = frontPage();
        // Waits up to 2 s while a page other than the file list has no title yet.
        for (int i = 0; i < 20 && !"ext:fls".equals(get(page, "url")) && call(page, page.getClass(), "getPageTitle", new Class<?>[0]) == null; i++) {
            Thread.sleep(100);
            page = frontPage();
        }
        assertTrue(holds(get(page, "rootNode"), 3));
        return (String) call(page, page.getClass(), "getPageTitle", new Class<?>[0]);
    }
}
