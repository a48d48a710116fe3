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

import org.junit.Test;

/**
 * The camera screen on the stand-in camera (stubs/javax/microedition/media): opened as a form's
 * photo button does (PhotoCaptureScreen.show), shot with its shoot command on the event thread; the
 * snapshot is decoded into the result form, whose retake opens a new camera screen; exit returns to the browser.
 */
public class CameraTest {
    private static MIDlet midlet;

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Waits up to 10 s for the current Displayable to be an instance of type. */
    private static Object waitCurrent(Class<?> type) throws Exception {
        for (int i = 0; i < 100 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++) {
            Thread.sleep(100);
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 5 s for the camera to be live (state 12), as the user sees the shoot and exit commands. */
    private static void waitLive(Class<?> cam, Object screen) throws Exception {
        for (int i = 0; i < 50 && (Byte) get(cam, screen, "state") != 12; i++) {
            Thread.sleep(100);
        }
        assertEquals((byte) 12, get(cam, screen, "state"));
    }

    /** Runs the listener's commandAction with the named Command field of screen, on the event thread. */
    private static void fire(Class<?> type, Object screen, String command, Object listener) throws Exception {
        Command c = (Command) get(type, screen, command);
        Display.getDisplay(midlet).callSerially(() -> ((CommandListener) listener).commandAction(c, Display.getDisplay(midlet).getCurrent()));
    }

    @Test
    public void shootsRetakesAndExits() throws Throwable {
        System.setProperty("supports.video.capture", "true");
        midlet = emu.Headless.start("cn.uc.application.app.WebClient");
        ClassLoader loader = midlet.getClass().getClassLoader();
        Class<?> app = Class.forName("unnamed.App", true, loader);
        Class<?> cam = Class.forName("unnamed.PhotoCaptureScreen", true, loader);
        waitCurrent(app);
        MethodHandles.publicLookup().findStatic(cam, "show", java.lang.invoke.MethodType.methodType(void.class)).invoke();
        Object screen = waitCurrent(cam);
        assertTrue(cam.isInstance(screen));
        waitLive(cam, screen);
        fire(cam, screen, "shootCommand", screen);
        Object form = waitCurrent(Form.class);
        assertEquals((byte) -11, get(cam, screen, "state"));
        assertNotNull(get(cam, null, "snapshot"));
        assertSame(get(cam, null, "photoForm"), form);
        assertEquals(320, ((ImageItem) ((Form) form).get(0)).getImage().getWidth());
        // Retake opens a fresh camera screen; its exit returns to the browser.
        fire(cam, screen, "retakeCommand", screen);
        Object again = waitCurrent(cam);
        assertTrue(cam.isInstance(again) && again != screen);
        waitLive(cam, again);
        fire(cam, again, "exitCommand", again);
        assertTrue(app.isInstance(waitCurrent(app)));
    }
}
