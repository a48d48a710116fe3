package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The camera screen on the stand-in camera (stubs/javax/microedition/media), on MicroEmulator's
 * default device described as a Nokia 6300 (src/main/resources/org/microemu/device/default/nokia6300.xml),
 * a phone DeviceProfile.hasCamera takes: opened as a form's photo button does (PhotoCaptureScreen.show),
 * shot with its shoot command on the event thread; the snapshot is decoded into the result form, whose
 * retake opens a new camera screen; exit returns to the browser. A form's camera field opens it, and
 * the photo kept is sent with the form.
 */
public class CameraTest {
    /**
     * The running MIDlet; the app's classes are loaded by its class loader, so the tests reach
     * them through reflection on that loader.
     */
    private static MIDlet midlet;
    /**
     * Written by the /post handler on the server's thread and polled by the test thread, hence
     * volatile; it stays null until a form is sent.
     */
    private static volatile byte[] posted;

    @BeforeClass
    public static void start() throws Exception {
        // Set before Phone.start, so the property is already in place when the app starts and
        // reads it.
        System.setProperty("supports.video.capture", "true");
        java.io.File root = java.nio.file.Files.createTempDirectory("fsroot").toFile();
        new java.io.File(root, "e").mkdir();
        Phone.start(root.getPath(), "org/microemu/device/default/nokia6300.xml");
        midlet = Phone.midlet;
        Phone.serve("/photo.html", "text/html", "<html><body><form action=\"post\" method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"file\" name=\"photo\" extend=\"cameramodel\"/><br/><input type=\"file\" name=\"f1\"/><br/>"
                + "<input type=\"submit\" value=\"Send\"/></form></body></html>");
        // Keeps the whole raw multipart body, so the test can find the photo's part in it and
        // compare it byte for byte.
        Phone.site.createContext("/post", exchange -> {
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The loop ends at end of stream (-1) and also on a read of 0.
            for (int n; (n = exchange.getRequestBody().read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            posted = body.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // A length of 0 makes the HTTP server send a chunked body of any length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html><body><p>Sent.</p></body></html>".getBytes());
            exchange.close();
        });
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Waits up to 10 s for the current Displayable to be an instance of type. */
    private static Object waitCurrent(Class<?> type) throws Exception {
        // Returns whatever is current even after the 10 s, so callers still assert the type
        // themselves.
        for (int i = 0; i < 100 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++) {
            Thread.sleep(100);
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 5 s for the camera to be live (state 12), as the user sees the shoot and exit commands. */
    private static void waitLive(Class<?> cam, Object screen) throws Exception {
        // The state field is a byte. The assertion after the loop turns a timeout into a failure
        // that shows the last state.
        for (int i = 0; i < 50 && (Byte) get(cam, screen, "state") != 12; i++) {
            Thread.sleep(100);
        }
        assertEquals((byte) 12, get(cam, screen, "state"));
    }

    /** Runs the listener's commandAction with the named Command field of screen, on the event thread. */
    private static void fire(Class<?> type, Object screen, String command, Object listener) throws Exception {
        Command c = (Command) get(type, screen, command);
        // callSerially queues the action behind pending events on the event thread, and the call
        // returns at once, so callers wait on the display afterwards. The Displayable handed over
        // is the one current when the action runs, not when it was queued.
        Display.getDisplay(midlet).callSerially(() -> ((CommandListener) listener).commandAction(c, Display.getDisplay(midlet).getCurrent()));
    }

    @Test
    public void shootsRetakesAndExits() throws Throwable {
        ClassLoader loader = midlet.getClass().getClassLoader();
        Class<?> app = Class.forName("unnamed.App", true, loader);
        Class<?> cam = Class.forName("unnamed.PhotoCaptureScreen", true, loader);
        waitCurrent(app);
        // show must stay a public static method with no arguments, because publicLookup finds only
        // public members.
        MethodHandles.publicLookup().findStatic(cam, "show", java.lang.invoke.MethodType.methodType(void.class)).invoke();
        Object screen = waitCurrent(cam);
        assertTrue(cam.isInstance(screen));
        waitLive(cam, screen);
        fire(cam, screen, "shootCommand", screen);
        Object form = waitCurrent(Form.class);
        // snapshot and photoForm are static fields, so get is given a null target.
        assertEquals((byte) -11, get(cam, screen, "state"));
        assertNotNull(get(cam, null, "snapshot"));
        assertSame(get(cam, null, "photoForm"), form);
        assertEquals(320, ((ImageItem) ((Form) form).get(0)).getImage().getWidth());
        // Retake opens a fresh camera screen; its exit returns to the browser.
        fire(cam, screen, "retakeCommand", screen);
        Object again = waitCurrent(cam);
        // Retake must build a new screen, not show the old one again.
        assertTrue(cam.isInstance(again) && again != screen);
        waitLive(cam, again);
        fire(cam, again, "exitCommand", again);
        assertTrue(app.isInstance(waitCurrent(app)));
    }

    /**
     * Direct mode: Select on a camera field opens the camera; the photo kept (the result form's OK)
     * names the field, and the form sends its bytes as the field's file.
     */
    @Test
    public void sendsAPhotoFromTheCameraField() throws Throwable {
        ClassLoader loader = midlet.getClass().getClassLoader();
        Class<?> app = Class.forName("unnamed.App", true, loader);
        Class<?> cam = Class.forName("unnamed.PhotoCaptureScreen", true, loader);
        // Byte 1 is direct mode, so the page and the posted form go straight to the local site.
        Class.forName("unnamed.SettingsStore", true, loader).getField("proxyMode").setByte(null, (byte) 1);
        Object instance = Phone.app();
        Phone.call(instance, app, "openUrl", new Class<?>[]{String.class, int.class}, Phone.base + "photo.html", 0);
        Phone.waitForPage(Phone.base + "photo.html", "");
        // Gives the page time to lay out before key presses move the focus.
        Thread.sleep(500);
        // Both file fields of the page are records of type 6; the camera field comes first.
        focus(6);
        Phone.press(-5);
        Object screen = waitCurrent(cam);
        assertTrue(cam.isInstance(screen));
        waitLive(cam, screen);
        fire(cam, screen, "shootCommand", screen);
        waitCurrent(Form.class);
        // Read before the photo is kept, as the exact bytes the post must carry.
        byte[] photo = (byte[]) get(cam, null, "snapshot");
        fire(cam, screen, "saveCommand", screen);
        assertTrue(app.isInstance(waitCurrent(app)));
        // 13 is the submit button.
        focus(13);
        Phone.press(-5);
        for (int i = 0; i < 100 && posted == null; i++) {
            Thread.sleep(100);
        }
        // ISO-8859-1 maps every byte to one char, so indexes into the text are byte offsets and
        // binary bytes survive the comparison.
        String text = new String(posted, java.nio.charset.StandardCharsets.ISO_8859_1);
        int at = text.indexOf("filename=\"UC_Photo_0.png\"");
        assertTrue(text, at > 0);
        // The part's body starts after the blank line that ends its headers (4 chars of CR LF CR
        // LF).
        int from = text.indexOf("\r\n\r\n", at) + 4;
        assertEquals(new String(photo, java.nio.charset.StandardCharsets.ISO_8859_1), text.substring(from, from + photo.length));
    }

    /**
     * On a phone with a camera a plain file field offers a choice: its first row, Choose file,
     * opens the file picker.
     */
    @Test
    public void offersTheFilePickerOnAFileField() throws Throwable {
        Class.forName("unnamed.SettingsStore", true, midlet.getClass().getClassLoader()).getField("proxyMode").setByte(null, (byte) 1);
        Object instance = Phone.app();
        Phone.call(instance, instance.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, Phone.base + "photo.html", 0);
        Phone.waitForPage(Phone.base + "photo.html", "");
        Thread.sleep(500);
        focus(6);
        // One move down from the camera field lands on the plain file field, which is also of type
        // 6.
        Phone.press(-2);
        assertEquals(6, focused());
        Phone.press(-5);
        // the rows: Choose file (122), Take photo (123)
        java.util.Vector<?> rows = (java.util.Vector<?>) Phone.get(Phone.frontPage(), "catalogs");
        Class<?> strings = Phone.appClass("unnamed.ResourceCache");
        assertEquals(Phone.call(null, strings, "getString", new Class<?>[]{int.class}, 122), ((Object[]) rows.elementAt(0))[0]);
        assertEquals(Phone.call(null, strings, "getString", new Class<?>[]{int.class}, 123), ((Object[]) rows.elementAt(1))[0]);
        Phone.press(-5);
        for (int i = 0; i < 50 && !"ext:fls".equals(Phone.get(Phone.frontPage(), "url")); i++) {
            Thread.sleep(100);
        }
        assertEquals("ext:fls", Phone.get(Phone.frontPage(), "url"));
        // its hint, then Cancel
        Thread.sleep(300);
        // The picker may first show a hint dialog, which Select closes.
        if (Phone.get(instance, "dialog") != null) {
            Phone.press(-5);
        }
        // The right soft key cancels and goes back to the form's page.
        Phone.press(-7);
        assertEquals(Phone.base + "photo.html", Phone.get(Phone.frontPage(), "url"));
    }

    /** Moves the focus down to the first element of the record type. */
    private static void focus(int type) throws Throwable {
        // Makes at most six moves, and none if a record of the type is already focused.
        for (int i = 0; i < 6 && focused() != type; i++) {
            Phone.press(-2);
        }
        assertEquals(type, focused());
    }

    private static int focused() throws Throwable {
        Object page = Phone.currentPage();
        byte[] data = (byte[]) Phone.call(page, page.getClass(), "cursorBytes", new Class<?>[0]);
        // The first cursor byte is the record type; -1 means nothing is focused.
        return data == null ? -1 : data[0];
    }
}
