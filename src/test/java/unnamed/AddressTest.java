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
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Addresses as the user gives them (the address and search boxes, links and form buttons that
 * name the browser's own "ext:" addresses, saved pages) reach the code that serves them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddressTest {
    private static File folder;

    @BeforeClass
    public static void start() throws Exception {
        // createTempDirectory gives a new, empty folder on every run, so nothing an earlier run
        // left behind is seen here.
        folder = Files.createTempDirectory("address-test").toFile();
        new File(folder, "root1").mkdir();
        Phone.start(folder.getPath());
        serve("/a.html", "text/html", "<html><head><title>Page A</title></head><body><p>This is page A.</p></body></html>");
        serve("/next.html", "text/html", "<html><head><title>Results</title></head><body><p>Search results.</p></body></html>");
        serve("/one.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"One\">"
                + "<p>Deck one.</p><p><a href=\"two.wml\">To two</a></p></card></wml>");
        serve("/two.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"Two\">"
                + "<p>Deck two.</p><p><anchor>Go back<prev/></anchor></p></card></wml>");
        serve("/login.html", "text/html", "<html><head><title>Login</title></head><body><form action=\"welcome.html\" method=\"post\">"
                + "<p><input type=\"text\" name=\"user\"/></p><p><input type=\"password\" name=\"pass\"/></p>"
                + "<p><input type=\"submit\" value=\"Sign in\"/></p></form></body></html>");
        serve("/welcome.html", "text/html", "<html><body><p>Welcome in.</p></body></html>");
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    /** The main menu from the soft key that holds it: the right one on the start page, else the left. */
    private static void menu(int id) throws Throwable {
        choose("ext:lp:lp_favor".equals(get(currentPage(), "url")) ? -7 : -6, id);
    }

    private static String host() {
        return base.substring(7);
    }

    /** An address typed without its scheme opens as http. */
    @Test
    public void a_opensAnAddressWithoutScheme() throws Throwable {
        menu(118);
        type(host() + "a.html");
        Thread.sleep(1000);
        press(-5);
        waitForPage(base + "a.html", "This is page A.");
    }

    /** In the address box a typed address's first letters bring it up as a suggestion row; select opens it. */
    @Test
    public void b_opensASuggestion() throws Throwable {
        // Back (row 12) from page A to the start page, which the wait below confirms before the
        // address box is opened again.
        menu(12);
        waitForPage("ext:lp:lp_favor", "");
        menu(118);
        // Only five letters are typed, fewer than the address opened in a_, so the row can only
        // come from that earlier visit.
        type(host().substring(0, 5));
        Thread.sleep(1000);
        // the address typed before is the first suggestion row, chosen as the text is typed
        Object suggestions = call(null, appClass("unnamed.SuggestionMenu"), "getInstance", new Class<?>[0]);
        assertEquals((short) 1, get(suggestions, "selected"));
        press(-5);
        waitForPage(base + "a.html", "This is page A.");
    }

    /** The search box sends the words to the server's engine (entry search_list) on the local site. */
    @Test
    public void c_searchesTheWords() throws Throwable {
        menu(5);
        Vector engines = (Vector) get(get(app(), "config"), "menuItems");
        // The first engine must be the site's own, since the result is expected on the local
        // server.
        assertEquals("Site", ((Object[]) engines.elementAt(0))[0]);
        type("hello");
        Thread.sleep(1000);
        press(-5);
        // The words go as the q parameter of next.html. This visit is also the Results row that d_
        // expects first in the history.
        waitForPage(base + "next.html?q=hello", "Search results.");
    }

    /** Typed, the search box lists the search words of the config sync (entry iu_kw_input) that start so; Down takes one. */
    @Test
    public void c_suggestsTheSyncsSearchWords() throws Throwable {
        menu(5);
        type("o");
        Thread.sleep(1000);
        // Down moves from the typed "o" into the list of words. The editor's composing text then
        // holds the rest of the chosen word after the "o".
        press(-2);
        // Read while the editor is still open, before its Close row is chosen below.
        Object rest = get(call(null, appClass("unnamed.TextEditor"), "getInstance", new Class<?>[0]), "composingText");
        // the box's Close row
        choose(-6, 8);
        assertEquals("rchard", rest);
    }

    /** Bookmarks, then its History row (ext:lp:lp_history), lists the pages seen, the last first; a row opens its page. */
    @Test
    public void d_listsTheHistory() throws Throwable {
        menu(4);
        Object list = waitForPage("ext:bmk", "");
        // At most three downs, until a row of the bookmark list has the focus. Select then opens
        // that row, which must be History.
        for (int i = 0; i < 3 && get(list, "cursorNode") == null; i++) {
            press(-2);
        }
        press(-5);
        Object page = currentPage();
        assertEquals("ext:lp:lp_history", get(page, "url"));
        Vector rows = (Vector) get(page, "catalogs");
        // next.html from c_ was seen last, so it comes first. a.html, opened in a_ and again in
        // b_, is one row, so there are two rows in all.
        assertEquals("Results", ((Object[]) rows.elementAt(0))[0]);
        assertEquals("Page A", ((Object[]) rows.elementAt(1))[0]);
        assertEquals(2, rows.size());
        // One down gives Results the focus, and select opens its page.
        press(-2);
        press(-5);
        waitForPage(base + "next.html?q=hello", "Search results.");
    }

    /** WML prev (ext:back when the deck names no page) goes back to the deck before. */
    @Test
    public void e_goesBackWithPrev() throws Throwable {
        // Direct mode, so the app reads the WML decks itself.
        appClass("unnamed.SettingsStore").getField("proxyMode").setByte(null, (byte) 1);
        call(app(), appClass("unnamed.App"), "openUrl", new Class<?>[]{String.class, int.class}, base + "one.wml", 0);
        Object one = waitForPage(base + "one.wml", "Deck one.");
        follow(one, "two.wml");
        Object two = waitForPage(base + "two.wml", "Deck two.");
        // Down until the anchor holding prev has the focus, at most four times.
        for (int i = 0; i < 4 && focusedLink(two) == null; i++) {
            press(-2);
        }
        press(-5);
        waitForPage(base + "one.wml", "Deck one.");
    }

    private static void follow(Object page, String link) throws Throwable {
        // At most four downs. Select is pressed even when the link was not reached, so the page
        // wait that follows fails instead.
        for (int i = 0; i < 4 && !String.valueOf(focusedLink(page)).endsWith(link); i++) {
            press(-2);
        }
        press(-5);
    }

    private static Object form(Object page) throws Exception {
        return get(page, "bytecodeTable");
    }

    /** Moves down to the next record of the kind (7 a text field, 13 a submit button). */
    private static void focus(Object page, int kind) throws Throwable {
        // The first down always moves, so a field that already has the focus is left for the next
        // one. Six more downs at most.
        press(-2);
        for (int i = 0; i < 6 && focusedKind(page) != kind; i++) {
            press(-2);
        }
        assertEquals(kind, focusedKind(page));
    }

    private static String field(Object page, String name) throws Throwable {
        Object table = form(page);
        // The two label arrays are handed to getParam as its lookup pair, for the value kept under
        // the name.
        String[][] fields = (String[][]) call(table, table.getClass(), "collectAllLabels", new Class<?>[0]);
        return (String) call(null, table.getClass(), "getParam", new Class<?>[]{String[].class, String[].class, String.class},
                fields[0], fields[1], name);
    }

    private static Object openLogin() throws Throwable {
        // A second visit would otherwise find login.html already current, and waitForPage could
        // return the old page. Waiting for a new page object, up to five seconds, makes the checks
        // read this visit's fields.
        Object before = currentPage();
        call(app(), appClass("unnamed.App"), "openUrl", new Class<?>[]{String.class, int.class}, base + "login.html", 0);
        for (int i = 0; i < 50 && currentPage() == before; i++) {
            Thread.sleep(100);
        }
        return waitForPage(base + "login.html", "");
    }

    /**
     * Sending a login form asks whether to remember it (remembering is "ask"); Yes keeps it, and the
     * next visit fills the fields, also after the settings record is written and read back as at a
     * new start.
     */
    @Test
    public void f_remembersALogin() throws Throwable {
        Object page = openLogin();
        // The user field comes first and the password field next, as on the served form.
        focus(page, 7);
        enter("ann");
        focus(page, 7);
        enter("secret");
        focus(page, 13);
        press(-5);
        Object app = app();
        // The remember question shows after the form is sent. Wait up to five seconds for it.
        for (int i = 0; i < 50 && get(app, "dialog") == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(get(app, "dialog"));
        // The left soft key answers Yes. The form then goes on to welcome.html.
        press(-6);
        waitForPage(base + "welcome.html", "Welcome in.");
        // Filled from the login kept in memory, before any record is written.
        assertEquals("ann", field(openLogin(), "user"));
        // as at exit and a new start: the record written, the logins in memory dropped, the record
        // read; once the browser's own timed save has run, so it does not write in between
        Object persister = get(app, "persister");
        for (int i = 0; i < 50 && (Boolean) get(persister, "dirty"); i++) {
            Thread.sleep(100);
        }
        Class<?> store = appClass("unnamed.SettingsStore");
        // no periodic save (App.flushAll) writes the cleared logins between this exit and the start below
        ((java.util.Timer) get(app, "timer")).cancel();
        call(null, store, "saveSettingsRecord", new Class<?>[0]);
        // Cleared only after the save, so the record holds the login that is read back below.
        call(null, appClass("unnamed.FormParams"), "clearRecords", new Class<?>[0]);
        call(null, store, "loadSettingsRecord", new Class<?>[0]);
        Object again = openLogin();
        assertEquals("ann", field(again, "user"));
        assertEquals("secret", field(again, "pass"));
    }

    private static int focusedKind(Object page) throws Throwable {
        byte[] focused = (byte[]) call(page, page.getClass(), "cursorBytes", new Class<?>[0]);
        // The first byte of the focused record is its kind (7 a text field, 13 a submit button).
        // -1 when nothing has the focus.
        return focused == null ? -1 : focused[0];
    }
}
