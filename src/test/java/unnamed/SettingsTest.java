package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import proxystub.ProxyServer;

/**
 * The settings screens as a user reaches them (Menu > Settings), what each change does in the
 * browser, and the settings saved and read back; the config sync's home address and suggestions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    private static File root;
    private static final AtomicInteger pictures = new AtomicInteger();
    private static final AtomicInteger proxyPages = new AtomicInteger();

    /**
     * The class runs in name order (a_ to k_) because tests use the state earlier ones leave, e.g.
     * e_ reads back what a_ to d_ set and f_ resets it.
     */
    @BeforeClass
    public static void start() throws Exception {
        // The temporary directory is the JSR-75 root. Folder "e" receives the theme in a_ and is
        // picked in j_.
        root = Files.createTempDirectory("fsroot").toFile();
        new File(root, "e").mkdir();
        Phone.start(root.getAbsolutePath());
        serve("/home.html", "text/html", "<html><body><p>The home page.</p></body></html>");
        serve("/pic.html", "text/html", "<html><body><p>A picture:</p><img src=\"pic.png\" alt=\"pic\"/></body></html>");
        site.createContext("/pic.png", exchange -> {
            pictures.incrementAndGet();
            // Answers 404 with no body (-1). Only the number of attempts matters; c_ expects zero.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // the stand-in's page requests are counted
        java.lang.reflect.Field field = ProxyServer.class.getDeclaredField("frames");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Map<String, ProxyServer.FrameHandler> frames = (java.util.Map<String, ProxyServer.FrameHandler>) field.get(proxy);
        // The original handler is kept and still answers each request. If "UCLX/2" were absent it
        // would be null and the first counted request would throw.
        ProxyServer.FrameHandler page = frames.get("UCLX/2");
        frames.put("UCLX/2", (body, exchange) -> {
            proxyPages.incrementAndGet();
            return page.handle(body, exchange);
        });
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    private static Class<?> settings() throws Exception {
        return appClass("unnamed.SettingsStore");
    }

    private static int setting(String name) throws Exception {
        // Reads through Number so byte fields such as proxyMode and int fields read alike.
        return ((Number) settings().getField(name).get(null)).intValue();
    }

    /** Menu > Settings > the row with the id (the main menu opens with the right soft key on the start page, else the left). */
    private static void settingsRow(int id) throws Throwable {
        String url = (String) get(currentPage(), "url");
        // 85 is the Settings row of the main menu.
        choose(url != null && url.startsWith("http") ? -6 : -7, 85);
        press(-4);
        Object app = app();
        Object submenu = call(app, app.getClass(), "getMenu", new Class<?>[0]);
        // At most 10 steps down the submenu.
        for (int i = 0; i < 10 && !Integer.valueOf(id).equals(selectedId(submenu)); i++) {
            press(-2);
        }
        assertEquals(id, selectedId(submenu));
        press(-5);
    }

    /** Down on the page in front until the row at the index has the focus. */
    private static void focus(int index) throws Throwable {
        // cursorIndex is compared boxed, so index must match as an Integer.
        for (int i = 0; i < 12 && !Integer.valueOf(index).equals(get(frontPage(), "cursorIndex")); i++) {
            press(-2);
        }
        assertEquals(index, get(frontPage(), "cursorIndex"));
    }

    /** A theme file as the app reads one: magic, names, an empty preview, then the gzip of the colours. */
    private static byte[] theme(String name, int background) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // writeUTF prefixes a u16 length and writeShort(0) gives the preview a zero length.
        data.writeInt(64700);
        data.writeInt(1);
        data.writeInt(1);
        data.writeUTF(name);
        data.writeUTF("");
        data.writeUTF(name);
        data.writeShort(0);
        ByteArrayOutputStream colours = new ByteArrayOutputStream();
        DataOutputStream gz = new DataOutputStream(new GZIPOutputStream(colours));
        gz.writeShort(494);
        for (int i = 0; i < 494; i++) {
            // 494 colours, with index 247 the page background that a_ and i_ read back from
            // colorTable.
            gz.writeInt(i == 247 ? background : 0x000000);
        }
        gz.writeByte(0);
        // Closing finishes the gzip trailer. Copying the bytes before that would give a truncated
        // stream.
        gz.close();
        data.write(colours.toByteArray());
        return out.toByteArray();
    }

    /** A downloaded theme file opened by type installs in the first free slot (2) and is applied; the theme list marks it current. */
    @Test
    public void a_installedThemeApplies() throws Throwable {
        try (FileOutputStream out = new FileOutputStream(new File(root, "e/green.uct"))) {
            out.write(theme("Green", 0x00AA00));
        }
        onEventThread(() -> {
            try {
                call(null, appClass("unnamed.DownloadScreen"), "openUrl", new Class<?>[]{String.class, appClass("unnamed.FileBrowser")},
                        "/e/green.uct", null);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        // openUrl ran on the event thread and onEventThread waited for it, so the theme is already
        // applied here.
        assertEquals(0x00AA00, ((int[]) settings().getField("colorTable").get(null))[247]);
        assertEquals(2, setting("modeIndex"));
        press(-5);
        settingsRow(38);
        Object page = frontPage();
        assertEquals("ext:manager_theme", get(page, "url"));
        assertTrue(texts(page, get(page, "rootNode")).contains("Green|   |Current theme"));
        press(-7);
    }

    /** Settings > Settings, the background colour row opens the swatches; the one chosen is the page background once saved. */
    @Test
    public void b_backgroundColourIsChosenAndSaved() throws Throwable {
        settingsRow(69);
        // the page opens with its first row focused
        assertEquals(0, get(frontPage(), "cursorIndex"));
        focus(6);
        press(-5);
        assertEquals("ext:back_color_page", get(frontPage(), "url"));
        focus(2);
        press(-6);
        press(-6);
        assertEquals(0xAAAAAA, appClass("unnamed.App").getField("backgroundColor").getInt(null));
        assertEquals(2, setting("currentColorIndex"));
    }

    /** Settings > No images: a page with a picture then loads without fetching it, through the server and directly. */
    @Test
    public void c_imagesOff() throws Throwable {
        settingsRow(75);
        assertEquals(0, setting("imageMode"));
        for (byte mode = 0; mode < 2; mode++) {
            settings().getField("proxyMode").setByte(null, mode);
            Object app = app();
            onEventThread(() -> {
                try {
                    call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "pic.html", 0);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            });
            waitForPage(base + "pic.html", "A picture:");
            // The pause lets a late image request still reach the counter before the assertion
            // below.
            Thread.sleep(1000);
        }
        assertEquals(0, pictures.get());
    }

    /** The zoom and navigation rows of Settings set their modes. */
    @Test
    public void d_zoomAndNavigationRows() throws Throwable {
        settingsRow(68);
        assertEquals(1, setting("zoomMode"));
        settingsRow(56);
        assertEquals(2, setting("navMode"));
    }

    /**
     * The settings are saved as the program saves them on exit and read back as it reads them at
     * start: what was set above comes back over the defaults.
     */
    @Test
    public void e_savedOnExitAndReadBackAtStart() throws Throwable {
        Object app = app();
        Object persister = get(app, "persister");
        call(persister, persister.getClass(), "save", new Class<?>[]{boolean.class, boolean.class}, true, true);
        String[] names = {"modeIndex", "currentColorIndex", "imageMode", "zoomMode", "navMode"};
        int[] saved = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            saved[i] = setting(names[i]);
        }
        // Resetting before loading means equal values can only come from what was stored. The
        // values set earlier differ from the defaults f_ checks, e.g. modeIndex 2 against 0.
        call(null, settings(), "resetDefaults", new Class<?>[0]);
        call(null, settings(), "load", new Class<?>[0]);
        call(null, settings(), "loadSettingsRecord", new Class<?>[0]);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], saved[i], setting(names[i]));
        }
    }

    /** Settings > Settings > Default settings: the defaults again, the built-in light theme and its background. */
    @Test
    public void f_defaultsRestored() throws Throwable {
        settingsRow(69);
        focus(18);
        press(-5);
        assertEquals(0, setting("modeIndex"));
        assertEquals(1, setting("imageMode"));
        assertEquals(0, setting("zoomMode") + setting("navMode") + setting("currentColorIndex"));
        assertEquals(0xFFFFFF, appClass("unnamed.App").getField("backgroundColor").getInt(null));
        press(-7);
    }

    /**
     * The config sync against a stand-in started from a copy of its properties with a home address
     * and URL and search-word entries: the suggestions hold the entries, and a later start reads the
     * home address back from the saved settings and opens it.
     */
    @Test
    public void g_configSyncHomeAndInputs() throws Throwable {
        File props = File.createTempFile("proxy", ".properties");
        try (Writer out = Files.newBufferedWriter(props.toPath(), StandardCharsets.UTF_8)) {
            out.write("home_url=" + base + "home.html\n");
            // Properties reads "\n" as a newline, so this value holds two addresses, which come
            // back as two suggestions.
            out.write("entry.iu_url_input=127.0.0.1/first.html\\n127.0.0.1/second.html\n");
            out.write("entry.iu_kw_input=weather\n");
        }
        ProxyServer sync = new ProxyServer(0, props);
        sync.start();
        try {
            java.lang.reflect.Field port = ProxyServer.class.getDeclaredField("port");
            port.setAccessible(true);
            appClass("unnamed.Config").getField("serverUrl").set(null, "127.0.0.1:" + port.getInt(sync));
            call(null, appClass("unnamed.Network"), "pollConnections", new Class<?>[0]);
        } finally {
            // Stopped in finally so a failing poll still frees the port.
            sync.stop();
        }
        Class<?> app = appClass("unnamed.App");
        assertEquals(base + "home.html", app.getField("homeUrl").get(null));
        Object suggestions = get(app(), "suggestionData");
        assertEquals("[127.0.0.1/first.html, 127.0.0.1/second.html]", String.valueOf(get(suggestions, "urlStrings")));
        assertEquals("[weather]", String.valueOf(get(suggestions, "candidateList")));
        // the sync saved it with the settings; a later start reads it back and opens it
        Object instance = app();
        // Cleared so the address can come only from the saved settings.
        app.getField("homeUrl").set(null, "");
        call(null, settings(), "load", new Class<?>[0]);
        onEventThread(() -> {
            try {
                call(instance, app, "show", new Class<?>[]{boolean.class, boolean.class}, false, false);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        waitForPage(base + "home.html", "The home page.");
    }

    /**
     * Settings > Settings, Loading: Direct from its list, Save; the page reloaded from the menu is
     * then fetched by the app from the site, not through the stand-in.
     */
    @Test
    public void h_loadingDirect() throws Throwable {
        settings().getField("proxyMode").setByte(null, (byte) 0);
        choose(-6, 2);
        waitForPage(base + "home.html", "The home page.");
        int throughServer = proxyPages.get();
        // At least one counted request shows the counter works before the unchanged count below is
        // taken as proof.
        assertTrue(throughServer > 0);
        settingsRow(69);
        focus(0);
        press(-5);
        focus(2);
        press(-5);
        press(-6);
        assertEquals(1, setting("proxyMode"));
        Object before = currentPage();
        choose(-6, 2);
        // Waits up to 5 s for a new page object so waitForPage does not match the old page with
        // the same URL and text.
        for (int i = 0; i < 50 && currentPage() == before; i++) {
            Thread.sleep(100);
        }
        waitForPage(base + "home.html", "The home page.");
        assertEquals(throughServer, proxyPages.get());
    }

    /** Settings > Themes: the Night theme's Use link applies it and the list marks it current. */
    @Test
    public void i_themeUsedFromTheList() throws Throwable {
        settingsRow(38);
        Object page = frontPage();
        // At most 10 steps down until the focused link is the Use link of theme 1.
        for (int i = 0; i < 10 && !"ext:use_theme:1".equals(focusedLink(page)); i++) {
            press(-2);
        }
        press(-5);
        assertEquals(1, setting("modeIndex"));
        assertEquals(0x202020, ((int[]) settings().getField("colorTable").get(null))[247]);
        assertTrue(texts(page, get(page, "rootNode")).contains("Night|   |Current theme"));
        press(-7);
    }

    /** Settings > Settings, Download folder: the picker goes into the folder "e" and its menu's first row picks it. */
    @Test
    public void j_downloadFolderPicked() throws Throwable {
        settingsRow(69);
        focus(14);
        press(-5);
        for (int i = 0; i < 50 && !"ext:fls".equals(get(frontPage(), "url")); i++) {
            Thread.sleep(100);
        }
        Object list = frontPage();
        focus(0);
        press(-5);
        // Waits up to 5 s for the list to be replaced once the folder is entered.
        for (int i = 0; i < 50 && frontPage() == list; i++) {
            Thread.sleep(100);
        }
        choose(-6, 100);
        String folder = (String) appClass("unnamed.DownloadScreen").getField("rootDir").get(null);
        assertTrue(folder, folder.endsWith("e/"));
        press(-7);
    }

    /** Settings > Settings, Input history: the addresses typed before are listed; one chosen is opened. */
    @Test
    public void k_inputHistoryOpensARow() throws Throwable {
        ((Vector<Object>) settings().getField("tagList").get(null)).insertElementAt(base.substring(7) + "pic.html", 0);
        settingsRow(69);
        focus(12);
        press(-5);
        Object list = Display.getDisplay(midlet).getCurrent();
        assertEquals("unnamed.CommandList", list.getClass().getName());
        press(-5);
        waitForPage(base + "pic.html", "A picture:");
    }
}
