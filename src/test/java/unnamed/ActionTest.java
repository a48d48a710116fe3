package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's rows and the browser actions behind them (App.dispatchAction), as a user reaches
 * them: the soft key, the arrows to the row, select.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionTest {
    private static File root;
    private static byte[] RED;

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("fsroot").toFile();
        // "e" is the first memory root; d_ and h_ expect the files they save inside it.
        new File(root, "e").mkdir();
        // A file system root is passed, so file connections are on.
        Phone.start(root.getAbsolutePath());
        serve("/a.html", "text/html", "<html><head><title>Page A</title></head><body><p>Words on page A.</p></body></html>");
        StringBuilder lines = new StringBuilder("<html><head><title>Page B</title></head><body>");
        for (int i = 1; i <= 30; i++) {
            lines.append("<p>Line ").append(i).append(" of page B.</p>");
        }
        serve("/b.html", "text/html", lines.append("</body></html>").toString());
        serve("/c.html", "text/html", "<html><body><p>Page C links <a href=\"a.html\">to A</a>.</p></body></html>");
        // The image is the link's only content, so h_ focuses it by focusing the link.
        serve("/d.html", "text/html", "<html><body><p>Page D:</p><p><a href=\"a.html\"><img src=\"red.png\" alt=\"red\"/></a></p></body></html>");
        // h_ compares the saved file with these bytes.
        java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(24, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(red, "png", png);
        serve("/red.png", "image/png", RED = png.toByteArray());
        // Set through reflection before the first test opens a page.
        appClass("unnamed.SettingsStore").getField("proxyMode").setByte(null, (byte) 1);
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    private static void open(String url, String text) throws Throwable {
        Object app = app();
        // openUrl runs on the event thread. The lambda cannot throw checked exceptions, so they
        // are wrapped.
        onEventThread(() -> {
            try {
                call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, url, 0);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        waitForPage(url, text);
        // the rows that need the page loaded are greyed until then
        Object pane = call(app, app.getClass(), "getCurrentTab", new Class<?>[0]);
        // Waits at most 5 s (50 times 100 ms).
        for (int i = 0; i < 50 && (Boolean) call(pane, pane.getClass(), "isActive", new Class<?>[0]); i++) {
            Thread.sleep(100);
        }
    }

    /** Waits until the pane in front shows a page with the address. */
    private static void waitForFront(String url) throws Throwable {
        for (int i = 0; i < 50 && !url.equals(get(frontPage(), "url")); i++) {
            Thread.sleep(100);
        }
        // Fails with both addresses shown if the wait ran out.
        assertEquals(url, get(frontPage(), "url"));
    }

    /** Home page shows the start page again in the window; the file manager, the saved pages and Settings > Themes open over it and Back closes them. */
    @Test
    public void a_rowsOpenTheirScreens() throws Throwable {
        open(base + "a.html", "Words on page A.");
        choose(-6, 33);
        waitForFront("ext:lp:lp_favor");
        // Both rows open the file manager, and Back returns to the start page.
        for (int id : new int[]{126, 127}) {
            choose(-6, id);
            waitForFront("ext:fls");
            press(-7);
            assertEquals("ext:lp:lp_favor", get(frontPage(), "url"));
        }
        choose(-6, 85);
        // In the Settings submenu this reaches Themes.
        press(-4);
        press(-5);
        waitForFront("ext:manager_theme");
        press(-7);
        assertEquals("ext:lp:lp_favor", get(frontPage(), "url"));
    }

    /** Select text: the carets start on the page, the arrows and select mark six letters, the selection's menu copies them, the address box pastes them. */
    @Test
    public void b_selectsAndCopiesText() throws Throwable {
        open(base + "b.html", "Line 30 of page B.");
        choose(-6, 63);
        press(-4);
        press(-5);
        // Six steps mark six letters, which the length check below relies on.
        for (int i = 0; i < 6; i++) {
            press(-4);
        }
        press(-5);
        // The selection's menu must open on row 94, which the next select runs to copy.
        assertEquals(94, selectedId(call(app(), app().getClass(), "getMenu", new Class<?>[0])));
        press(-5);
        String copied = (String) ((java.util.Vector<?>) appClass("unnamed.SettingsStore").getField("clipboard").get(null)).firstElement();
        assertEquals(6, copied.length());
        // The start caret's place is not fixed, so only the copied text's presence on the page is
        // checked.
        assertTrue(texts(currentPage(), get(currentPage(), "rootNode")).contains(copied));
        // the address box, emptied with its Clear row, takes the text with its Paste row
        choose(-6, 118);
        choose(-6, 5);
        choose(-6, 10);
        Object editor = call(null, appClass("unnamed.TextEditor"), "getInstance", new Class<?>[0]);
        assertEquals(copied, call(editor, editor.getClass(), "getText", new Class<?>[0]));
        // emptied again, the box closes with the right soft key
        choose(-6, 5);
        press(-7);
        assertEquals(false, call(null, appClass("unnamed.TextEditor"), "isEditorActive", new Class<?>[0]));
    }

    /** Select text by touch: a drag along the second line, from its end (away from the start caret's press area) to its start, and the menu's Copy take that line's dragged text. */
    @Test
    public void ba_touchDragSelectsAlongTheSecondLine() throws Throwable {
        open(base + "b.html", "Line 30 of page B.");
        choose(-6, 63);
        // x 90 is at the second line's end, away from the start caret. Steps of 20 down to 0, with
        // 60 ms pauses, let each drag be handled.
        event("pointerPressed", 90, 20);
        for (int x = 80; x >= 0; x -= 20) {
            event("pointerDragged", x, 20);
            Thread.sleep(60);
        }
        event("pointerReleased", 0, 20);
        Thread.sleep(200);
        press(-5);
        Object copied = ((java.util.Vector<?>) appClass("unnamed.SettingsStore").getField("clipboard").get(null)).firstElement();
        assertEquals("Line 2 of page B", copied);
    }

    /** The first key of the layout's tip list pressed (7, previous page) shows its tip over the page, once. */
    @Test
    public void bb_firstShortcutKeyShowsItsTipOnce() throws Throwable {
        open(base + "a.html", "Words on page A.");
        open(base + "b.html", "Line 30 of page B.");
        press('7');
        waitForPage(base + "a.html", "Words on page A.");
        Object tip = get(app(), "dialog");
        assertNotNull(tip);
        // The tip's first line must equal resource string 321.
        assertEquals(call(null, appClass("unnamed.ResourceCache"), "getString", new Class<?>[]{int.class}, 321), ((String[]) get(tip, "lines"))[0]);
        press(-6);
        press('9');
        waitForPage(base + "b.html", "Line 30 of page B.");
        // The second shortcut shows no tip.
        assertNull(get(app(), "dialog"));
    }

    /** Number keys run their shortcuts: 7 back, 9 forward, '#' the '#'-digit menu (1 copies the link); the shortcut key screen binds 3 to back. */
    @Test
    public void c_numberKeysRunShortcutsAndOneIsRebound() throws Throwable {
        open(base + "a.html", "Words on page A.");
        open(base + "b.html", "Line 30 of page B.");
        press('7');
        waitForPage(base + "a.html", "Words on page A.");
        press('9');
        waitForPage(base + "b.html", "Line 30 of page B.");
        // '#' 1: copy the focused link's address
        open(base + "c.html", "Page C links ");
        // Focuses the link before '#' opens its menu.
        press(-2);
        press('#');
        Object keys = call(app(), app().getClass(), "getMenu", new Class<?>[0]);
        // The digit below is sent to the menu only while it is in this mode.
        assertEquals(-125, get(keys, "mode"));
        press('1');
        assertEquals(false, get(keys, "visible"));
        assertEquals(base + "a.html", ((java.util.Vector<?>) appClass("unnamed.SettingsStore").getField("clipboard").get(null)).firstElement());
        // Settings > Shortcut keys: down to the row of "previous page" (key 7), press 3, save
        choose(-6, 85);
        press(-4);
        press(-2);
        press(-2);
        press(-5);
        // Seven steps down reach the row of "previous page".
        for (int i = 0; i < 7; i++) {
            press(-2);
        }
        press('3');
        press(-6);
        press(-5);
        press('3');
        // After c.html, the rebound 3 goes back to b.html.
        waitForPage(base + "b.html", "Line 30 of page B.");
    }

    /** Save page writes the page into the first memory root; the saved pages list opens it again with the site gone. */
    @Test
    public void d_savesThePage() throws Throwable {
        open(base + "a.html", "Words on page A.");
        choose(-6, 95);
        // The file is named after the page title, with ".uhtml" added.
        File saved = new File(root, "e/Page A.uhtml");
        // Waits at most 10 s for the file to have content.
        for (int i = 0; i < 100 && saved.length() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(saved.length() > 0);
        press(-5);
        // the site no longer has the page; the saved pages list opens the copy
        site.removeContext("/a.html");
        Object shown = currentPage();
        choose(-6, 127);
        waitForFront("ext:fls");
        press(-2);
        press(-5);
        assertTrue(waitForPage(base + "a.html", "Words on page A.") != shown);
    }

    /**
     * Home shows the speed dial; its first cell's edit page takes a name and an address, Save puts
     * them in the cell, and Select on the cell opens the address and reports it to the server.
     */
    @Test
    public void e_speedDialCellIsAddedSavedAndOpened() throws Throwable {
        choose(-6, 33);
        waitForFront("ext:lp:lp_favor");
        press(-2);
        press(-5);
        // the edit page: the name field, the address field
        press(-2);
        press(-5);
        type("pagea");
        Thread.sleep(1200);
        press(-5);
        press(-2);
        press(-5);
        type(base + "b.html");
        Thread.sleep(1200);
        press(-5);
        press(-6);
        waitForFront("ext:lp:lp_favor");
        Object dial = call(null, appClass("unnamed.ShortcutManager"), "getInstance", new Class<?>[0]);
        assertEquals(base + "b.html", call(dial, dial.getClass(), "getUrl", new Class<?>[]{int.class}, 0));
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        // The report is seen only as printed output. The finally block gives later tests their
        // output back.
        System.setOut(new java.io.PrintStream(log, true));
        try {
            press(-5);
            waitForPage(base + "b.html", "Line 30 of page B.");
            // Waits at most 5 s for the report line.
            for (int i = 0; i < 50 && log.toString().indexOf("report: slot=1") < 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(out);
        }
        String report = log.toString().substring(log.toString().indexOf("report: slot=1&state=1&title="));
        assertTrue(report, report.indexOf("b.html") > 0);
    }

    /** Settings > Switch theme puts on the next theme each time: the page background changes from one to the next. */
    @Test
    public void f_switchesTheme() throws Throwable {
        int[] background = new int[2];
        for (int i = 0; i < 2; i++) {
            choose(-6, 85);
            press(-4);
            press(-2);
            press(-5);
            // Element 247 of the colour table holds the page background.
            background[i] = ((int[]) appClass("unnamed.SettingsStore").getField("colorTable").get(null))[247];
        }
        assertTrue(background[0] != background[1]);
    }

    /** History (8; PopupMenu greys it until a page is visited) lists the visited pages, the last first, by title. */
    @Test
    public void g_historyRowListsVisitedPages() throws Throwable {
        open(base + "c.html", "Page C links ");
        choose(-6, 8);
        waitForFront("ext:lp:lp_history");
        java.util.Vector<?> rows = (java.util.Vector<?>) get(frontPage(), "catalogs");
        assertEquals(base + "c.html", ((Object[]) rows.elementAt(0))[0]);
        assertEquals("Page B", ((Object[]) rows.elementAt(1))[0]);
    }

    /** Save image (61) on a focused image link writes the image into the download folder (here the first memory root) under its address's name. */
    @Test
    public void h_savesTheFocusedImage() throws Throwable {
        open(base + "d.html", "Page D:");
        press(-2);
        Object page = currentPage();
        for (int i = 0; i < 50 && call(page, page.getClass(), "getRawTitle", new Class<?>[0]) == null; i++) {
            Thread.sleep(100);
        }
        choose(-6, 61);
        File saved = new File(root, "e/red.png");
        for (int i = 0; i < 30 && saved.length() < RED.length; i++) {
            Thread.sleep(100);
        }
        assertTrue(java.util.Arrays.equals(RED, Files.readAllBytes(saved.toPath())));
        press(-5);
    }

    /** '#' then '#' (the '#' menu's last row, 124) puts on the night theme (slot 1), and again the day one (slot 0). */
    @Test
    public void i_hashHashSwitchesDayAndNight() throws Throwable {
        Class<?> store = appClass("unnamed.SettingsStore");
        for (int i = 0; i < 2; i++) {
            boolean night = (Byte) store.getField("modeIndex").get(null) == 1;
            int background = ((int[]) store.getField("colorTable").get(null))[247];
            press('#');
            press('#');
            // Each pass toggles, so two passes end on the slot the test started with.
            assertEquals((byte) (night ? 0 : 1), store.getField("modeIndex").get(null));
            assertTrue(background != ((int[]) store.getField("colorTable").get(null))[247]);
        }
    }

    /** Back from the memory monitor, a screen of its own, the screen shows the browser's whole picture, as a full repaint paints it. */
    @Test
    public void j_showsItsPictureBackFromTheMemoryMonitor() throws Throwable {
        open(base + "c.html", "Page C links ");
        choose(-6, 121);
        press(-7);
        // Taken right after Back, then compared with what a forced repaint draws 300 ms later.
        int[] shown = screen();
        Object app = app();
        call(app, app.getClass(), "requestRepaint", new Class<?>[0]);
        Thread.sleep(300);
        assertArrayEquals(screen(), shown);
    }

    /** The pixels MicroEmulator's screen shows. */
    private static int[] screen() {
        java.awt.image.BufferedImage image = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** The '#' menu greys the rows its checker refuses: its row 8 (89, no update ready) does not answer its digit. */
    @Test
    public void k_hashMenuGreysWhatItsCheckerRefuses() throws Throwable {
        press('#');
        Object keys = call(app(), app().getClass(), "getMenu", new Class<?>[0]);
        // Row 8 must not run, so the menu stays open; -7 closes it for the tests after this one.
        press('8');
        assertEquals(true, get(keys, "visible"));
        press(-7);
    }

    /** Save on an empty speed-dial cell's edit page says the name and address are needed, and with a cell's address that it is there already. */
    @Test
    public void l_speedDialSaveWantsNameAndAddress() throws Throwable {
        choose(-6, 33);
        waitForFront("ext:lp:lp_favor");
        press(-2);
        press(-4);
        press(-5);
        press(-6);
        assertEquals("Enter name and address", ((String[]) get(get(app(), "dialog"), "lines"))[0]);
        // Closes the message so that the edit page takes the next keys.
        press(-5);
        // the address of the cell e_ added: -2, which the message words
        press(-2);
        enter("again");
        press(-2);
        enter(base + "b.html");
        press(-6);
        assertEquals("Already in speed dial", ((String[]) get(get(app(), "dialog"), "lines"))[0]);
        press(-5);
    }
    /** Cancel on the edit page that l_ left open (a name and an address typed) goes back to the grid and keeps neither. */
    @Test
    public void m_speedDialEditPageCancels() throws Throwable {
        press(-7);
        waitForFront("ext:lp:lp_favor");
        Object dial = call(null, appClass("unnamed.ShortcutManager"), "getInstance", new Class<?>[0]);
        // Cell 3 stays empty after Cancel.
        assertEquals(null, call(dial, dial.getClass(), "getDisplayName", new Class<?>[]{int.class}, 3));
    }

    /** Up from the bottom-right cell to the top-left one, Down on to the bottom-left cell, and select opens it. */
    @Test
    public void n_speedDialArrowsReachEveryCell() throws Throwable {
        Class<?> dial = appClass("unnamed.ShortcutManager");
        int[] cells = new int[5];
        for (int i = 0; i < 5; i++) {
            // Up three times, then Down twice; the expected cells are 2, 1, 0, 1, 2.
            press(i < 3 ? -1 : -2);
            cells[i] = (Integer) call(null, dial, "readSelection", new Class<?>[]{appClass("unnamed.Page")}, frontPage());
        }
        assertArrayEquals(new int[]{2, 1, 0, 1, 2}, cells);
        press(-5);
        assertTrue(!"ext:lp:lp_favor".equals(get(frontPage(), "url")));
        press(-7);
        waitForFront("ext:lp:lp_favor");
    }

    /** Down to the end of a long page shows its last line whole above the soft-key bar. */
    @Test
    public void o_longPageEndsAboveTheSoftKeys() throws Throwable {
        open(base + "b.html", "Line 30 of page B.");
        Object page = currentPage();
        Object pane = call(app(), app().getClass(), "getCurrentTab", new Class<?>[0]);
        // Forty steps are more than the page's 30 lines, so the page ends in view.
        for (int i = 0; i < 40; i++) {
            press(-2);
        }
        // The page's bottom edge on screen, e.g. originY 0, bodyTop 20, fullHeight 900 and scrollY
        // 620 give 300. The pixel row above it must lie outside the command bar.
        int bottom = (Short) get(pane, "originY") + (Short) get(pane, "bodyTop") + (Integer) get(page, "fullHeight") - (Integer) get(page, "scrollY");
        Object bar = get(app(), "commandBar");
        assertEquals(false, call(bar, bar.getClass(), "contains", new Class<?>[]{int.class, int.class}, 1, bottom - 1));
    }
}
