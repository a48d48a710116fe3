/*
 * Starts the MIDlet in the headless emulator once for the class, then checks that calling the
 * list's keyPressed directly with the soft-key codes runs the matching command: -6 fires the OK
 * command and -7 fires the BACK command, as seen through the listener.
 */
package BY.belsalor.lcdui;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

import BY.belsalor.midlet.List;

public class CanvasTest {
    @BeforeClass
    public static void startEmulator() {
        emu.Headless.start("BY.belsalor.midlet.MIDlet");
    }

    /** The host's key callbacks reach the list's KeyPressed: the soft keys fire its commands. */
    @Test
    public void softKeysReachListCommands() {
        // A one-element array lets the anonymous listener record the fired command, since a plain
        // local variable could not be assigned from inside it.
        final Command[] fired = new Command[1];
        List list = new List("t", 3);
        Command ok = new Command("ok", Command.OK, 1);
        Command back = new Command("back", Command.BACK, 1);
        list.addCommand(ok);
        list.addCommand(back);
        list.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                fired[0] = c;
            }
        });
        ((Canvas) list).keyPressed(-6);
        // Each assertion comes right after its key press, so it checks only the command that press
        // fired.
        assertSame(ok, fired[0]);
        ((Canvas) list).keyPressed(-7);
        assertSame(back, fired[0]);
    }
}
