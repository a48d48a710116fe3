/*
 * Fetches this MIDlet's Display once at construction and keeps it in a static field, so other
 * screens can switch views through it.
 */
package BY.belsalor.midlet;

import BY.belsalor.lcdui.MIDhalk;

import javax.microedition.lcdui.Display;

public class MIDlet extends MIDhalk
{
    public static Display display;
    public MIDlet()
    {
        display = Display.getDisplay(this);
    }
}
