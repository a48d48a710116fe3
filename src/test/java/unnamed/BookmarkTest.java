package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The bookmark list (ext:bmk, BookmarkPage) as the user works it with keys and its Options menu:
 * opened each time it is asked for, bookmarks added by hand and from the page shown, a folder,
 * moving, editing, opening and deleting, and the list read back from its record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarkTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
        serve("/a.html", "text/html", "<html><head><title>Page A</title></head><body><p>This is page A.</p></body></html>");
        serve("/b.html", "text/html", "<html><head><title>Page B</title></head><body><p>This is page B.</p></body></html>");
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    /** The main menu from the soft key that holds it: the left one on a web page, the right one on the browser's own. */
    private static void menu(int id) throws Throwable {
        Object url = get(currentPage(), "url");
        // A page with no url counts as the browser's own, so the right soft key is used.
        choose(url != null && !String.valueOf(url).startsWith("ext:") ? -6 : -7, id);
    }

    private static Object list() throws Throwable {
        Object page = currentPage();
        assertEquals("ext:bmk", get(page, "url"));
        return get(page, "pageListener");
    }

    /** The labels of the rows the list shows (bookmarks and folders), in order. */
    private static String rows() throws Throwable {
        Object page = currentPage();
        Vector bookmarks = (Vector) appClass("unnamed.BookmarkPage").getField("bookmarks").get(null);
        StringBuilder sb = new StringBuilder();
        for (Object row : (Vector) get(page, "catalogs")) {
            Object[] value = (Object[]) row;
            // Only pairs with an index above 0 are bookmark rows. Element 0 is never shown, so a
            // list holding only that element lists nothing (see i_).
            if (value.length == 2 && value[0] instanceof Integer && (Integer) value[0] > 0) {
                sb.append(get(bookmarks.elementAt((Integer) value[0]), "label")).append('|');
            }
        }
        return sb.toString();
    }

    /** Moves up, then down the list until the row with the label is selected. */
    private static void select(String label) throws Throwable {
        Object list = list();
        // The first six presses go up, toward the top, and the other ten go down. A row out of
        // that reach fails the test.
        for (int i = 0; i < 16; i++) {
            Object selected = call(list, list.getClass(), "getSelected", new Class<?>[0]);
            if (selected != null && label.equals(get(selected, "label"))) {
                return;
            }
            press(i < 6 ? -1 : -2);
        }
        throw new AssertionError("no row " + label);
    }

    private static int focusedKind(Object page) throws Throwable {
        byte[] focused = (byte[]) call(page, page.getClass(), "cursorBytes", new Class<?>[0]);
        return focused == null ? -1 : focused[0];
    }

    /**
     * Gives the text field the text as the editor hands it over (Pane.setText): the field a form
     * opens on, or with next the next one down.
     */
    private static void enter(String text, boolean next) throws Throwable {
        Object page = currentPage();
        // Down once, to leave the field just filled for the one below it.
        if (next) {
            press(-2);
        }
        for (int i = 0; i < 6 && focusedKind(page) != 7; i++) {
            press(-2);
        }
        assertEquals(7, focusedKind(page));
        Phone.enter(text);
    }

    /** Save (left soft key) on a form of the list, then OK to the message it shows. */
    private static void save() throws Throwable {
        press(-6);
        // Not every save shows a message, so OK is pressed only when a dialog is open.
        if (get(app(), "dialog") != null) {
            press(-5);
        }
    }

    /** Bookmarks in the main menu opens the list each time, a new list page every time. */
    @Test
    public void a_opensTheListEachTime() throws Throwable {
        // a_ starts on the start page, where menu() uses the right soft key.
        menu(4);
        Object first = currentPage();
        assertNotNull(list());
        menu(12);
        menu(4);
        assertNotNull(list());
        // Asking again builds a new page object rather than showing the old one.
        assertNotSame(first, currentPage());
    }

    /** Options, Add bookmark: a name and an address typed in, Save; the list shows it. */
    @Test
    public void b_addsABookmarkByHand() throws Throwable {
        // On the list, an ext: page, the left soft key holds Options.
        choose(-6, 21);
        assertEquals("ext:bmk-add-bookmark", get(currentPage(), "url"));
        enter("Page A", false);
        // The address goes in the second field, below the name.
        enter(base + "a.html", true);
        save();
        assertEquals("Page A|", rows());
    }

    /** '#', Add bookmark (action 13) on a web page: the add form with its title and address; Save adds it. */
    @Test
    public void c_addsTheCurrentPage() throws Throwable {
        call(app(), appClass("unnamed.App"), "openUrl", new Class<?>[]{String.class, int.class}, base + "b.html", 0);
        waitForPage(base + "b.html", "This is page B.");
        // Key code 35 is '#'.
        choose(35, 13);
        assertEquals("ext:bmk-add-bookmark", get(currentPage(), "url"));
        // No typing: the form comes with the page's title, Page B, as its name.
        save();
        assertEquals("Page A|Page B|", rows());
    }

    /** Options, Add folder, then Move to folder moves a bookmark into it, and the list shows the folder. */
    @Test
    public void d_putsABookmarkIntoANewFolder() throws Throwable {
        choose(-6, 22);
        enter("Reading", false);
        save();
        // A folder is listed after the bookmarks that were there before it.
        assertEquals("Page A|Page B|Reading|", rows());
        select("Page A");
        choose(-6, 15);
        assertEquals("ext:bmk-list-catalog", get(currentPage(), "url"));
        // the folders are radio rows: the top level, then Reading; down to it, select it, Save
        Object page = currentPage();
        // One down moves from the top level row to Reading, a radio row (kind 5).
        press(-2);
        assertEquals(5, focusedKind(page));
        press(-5);
        save();
        // After the move the list shows Reading, which holds only Page A. e_ and f_ work inside
        // it.
        assertEquals("Page A|", rows());
    }

    /** In the folder: Options, Edit gives the bookmark a new name. */
    @Test
    public void e_editsABookmark() throws Throwable {
        select("Page A");
        choose(-6, 11);
        assertEquals("ext:bmk-mod-bookmark", get(currentPage(), "url"));
        enter("Page A, edited", false);
        save();
        assertEquals("Page A, edited|", rows());
    }

    /** Select on a bookmark opens its page. */
    @Test
    public void f_opensABookmark() throws Throwable {
        select("Page A, edited");
        press(-5);
        waitForPage(base + "a.html", "This is page A.");
    }

    /** Options, Delete and Yes removes a bookmark. */
    @Test
    public void g_deletesABookmark() throws Throwable {
        // From page A, a web page, menu() uses the left soft key. The list opens at the top level
        // again.
        menu(4);
        select("Page B");
        choose(-6, 12);
        assertNotNull(get(app(), "dialog"));
        // The left soft key answers Yes.
        press(-6);
        assertEquals("Reading|", rows());
    }

    /**
     * At a new start the list is read from its record store: with the list in memory dropped, as
     * after exit, Bookmarks shows what was kept.
     */
    @Test
    public void h_keepsTheListForANewStart() throws Throwable {
        Class<?> bookmarks = appClass("unnamed.BookmarkPage");
        ((Vector) bookmarks.getField("bookmarks").get(null)).removeAllElements();
        // Both the list and its loaded flag are reset, so that opening Bookmarks reads the record
        // store.
        bookmarks.getField("loaded").setBoolean(null, false);
        // Back, then Bookmarks again, for a new list page built from what was read.
        menu(12);
        menu(4);
        assertEquals("Reading|", rows());
        select("Reading");
        press(-5);
        assertEquals("Page A, edited|", rows());
    }

    /** Down the list to its button (ext:e:u:bsc) and select it: the server's bookmark page (u:bsc) shows. */
    private static void sync() throws Throwable {
        Object page = currentPage();
        // Down past no focus and past records of kind 59, at most eight times, to the list's
        // button.
        for (int i = 0; i < 8 && (focusedKind(page) == -1 || focusedKind(page) == 59); i++) {
            press(-2);
        }
        press(-5);
        waitForPage("u:bsc", "kept on the server.");
    }

    /**
     * The list's button sends the list to the server's bookmark page, which keeps it; a phone whose
     * list is empty gets the kept list back from the page (its command favorec).
     */
    @Test
    public void i_keepsTheListOnTheServer() throws Throwable {
        menu(4);
        sync();
        Class<?> bookmarks = appClass("unnamed.BookmarkPage");
        Vector empty = new Vector();
        // A list holding only one fresh record at index 0 is written over the store. rows() skips
        // index 0, so the reload shows nothing.
        empty.addElement(appClass("unnamed.KeyRecord").getConstructor().newInstance());
        call(null, bookmarks, "save", new Class<?>[]{Vector.class, int.class}, empty, 1);
        ((Vector) bookmarks.getField("bookmarks").get(null)).removeAllElements();
        bookmarks.getField("loaded").setBoolean(null, false);
        menu(4);
        assertEquals("", rows());
        // On the empty list the button brings the kept list back from the server's page.
        sync();
        menu(4);
        assertEquals("Reading|", rows());
        select("Reading");
        press(-5);
        assertEquals("Page A, edited|", rows());
    }
}
