package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The translator form (BY.belsalor.midlet.GT) over a page's text field, its address pointed at the
 * proxy stand-in's translation route by the Translate-Url setting. MicroEmulator 2.0.4 never gives
 * the focus to a StringItem (Item.isFocusable is false and Form takes no pointer), so the form's
 * "Перевести" and "Заменить" items are driven through the form's own ItemCommandListener.
 */
public class TranslatorTest {
    /**
     * Raw queries the /got handler records; the page's submission is taken from here, waiting at
     * most 10 seconds.
     */
    static final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
        appClass("unnamed.SettingsStore").getField("proxyMode").setByte(null, (byte) 1);
        System.setProperty("Translate-Url", "http://" + System.getProperty("Proxy-Url"));
        serve("/words.html", "text/html", "<html><body><p>Words</p><form action=\"got\">"
                + "<input type=\"text\" name=\"q\"/><input type=\"submit\" value=\"Send\"/></form></body></html>");
        site.createContext("/got", exchange -> {
            // Kept still URL-encoded, so the last assertion also checks the page's encoding of the
            // value: '[' as %5B, ']' as %5D, a space as +.
            received.add(exchange.getRequestURI().getRawQuery());
            byte[] page = "<html><body><p>Received.</p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    static Object field(Object gt, String name) throws Exception {
        // getDeclaredField finds only fields declared on GT's own class, not inherited ones.
        Field f = gt.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(gt);
    }

    /** Runs the form's item command as selecting its item does, on the event thread. */
    static void itemCommand(Object gt, String command, String item) throws Exception {
        Object c = field(gt, command);
        Object i = field(gt, item);
        onEventThread(() -> {
            try {
                call(gt, gt.getClass(), "commandAction", new Class<?>[]{Command.class, Item.class}, c, i);
            } catch (Throwable e) {
                // A Runnable cannot throw a checked Throwable, so a failed call is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * '*' in the field's inline editor opens GT; an empty text is not translated; typed text comes
     * back from the stand-in, "Заменить" puts it into GT's text box, OK into the field, and the page
     * sends it.
     */
    @Test
    public void translatesIntoTheField() throws Throwable {
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "words.html", 0);
        Object page = waitForPage(base + "words.html", "Words");
        FormTest.focus(page, 7);
        // Select on the text field opens its inline editor, which is where '*' is read.
        press(-5);
        // '*' opens the native editor as it goes down; its release goes to that form
        event("keyPressed", '*');
        Thread.sleep(500);
        Object gt = Display.getDisplay(midlet).getCurrent();
        assertEquals("BY.belsalor.midlet.GT", gt.getClass().getName());
        Item result = (Item) field(gt, "text");
        // The text box is still empty: translating it must leave the result's label at '---'.
        itemCommand(gt, "ctrans", "trans");
        // A fixed wait, as there is no change to poll for.
        Thread.sleep(1000);
        assertEquals("---", result.getLabel());
        onEventThread(() -> {
            try {
                call(gt, gt.getClass(), "setString", new Class<?>[]{String.class}, "hello world");
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        itemCommand(gt, "ctrans", "trans");
        for (int i = 0; i < 100 && !"[auto-ru] hello world".equals(result.getLabel()); i++) {
            Thread.sleep(100);
        }
        assertEquals("[auto-ru] hello world", result.getLabel());
        itemCommand(gt, "cpaste", "paste");
        assertEquals("[auto-ru] hello world", call(gt, gt.getClass(), "getString", new Class<?>[0]));
        onEventThread(() -> {
            try {
                // The app's okCommand, with GT as the displayable, carries GT's text into the
                // page's field and brings the page back.
                call(app, app.getClass(), "commandAction", new Class<?>[]{Command.class, Displayable.class},
                        get(app, "okCommand"), gt);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        // Up to 5 seconds for the page to be current again; a timeout shows up as nothing sent
        // below.
        for (int i = 0; i < 50 && Display.getDisplay(midlet).getCurrent() != app; i++) {
            Thread.sleep(100);
        }
        press(-5);
        FormTest.focus(page, 13);
        press(-5);
        // The poll waits up to 10 seconds and gives null if nothing was sent, which fails the
        // assertion.
        assertEquals("q=%5Bauto-ru%5D+hello+world", received.poll(10, TimeUnit.SECONDS));
    }
}
