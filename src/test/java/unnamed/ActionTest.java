package unnamed;

import static org.junit.Assert.assertEquals;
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

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("fsroot").toFile();
        new File(root, "e").mkdir();
        Phone.start(root.getAbsolutePath());
        serve("/a.html", "text/html", "<html><head><title>Page A</title></head><body><p>Words on page A.</p></body></html>");
        appClass("unnamed.SettingsStore").getField("proxyMode").setByte(null, (byte) 1);
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    private static void open(String url, String text) throws Throwable {
        Object app = app();
        onEventThread(() -> {
            try {
                call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, url, 0);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        waitForPage(url, text);
    }

    /** Waits until the pane in front shows a page with the address. */
    private static void waitForFront(String url) throws Throwable {
        for (int i = 0; i < 50 && !url.equals(get(frontPage(), "url")); i++) {
            Thread.sleep(100);
        }
        assertEquals(url, get(frontPage(), "url"));
    }

    /** Home page shows the start page again in the window; the file manager, the saved pages and Settings > Themes open over it and Back closes them. */
    @Test
    public void a_rowsOpenTheirScreens() throws Throwable {
        open(base + "a.html", "Words on page A.");
        choose(-6, 33);
        waitForFront("ext:lp:lp_favor");
        for (int id : new int[]{126, 127}) {
            choose(-6, id);
            waitForFront("ext:fls");
            press(-7);
            assertEquals("ext:lp:lp_favor", get(frontPage(), "url"));
        }
        choose(-6, 85);
        press(-4);
        press(-5);
        waitForFront("ext:manager_theme");
        press(-7);
        assertEquals("ext:lp:lp_favor", get(frontPage(), "url"));
    }
}
