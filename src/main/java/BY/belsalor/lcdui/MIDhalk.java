package BY.belsalor.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base of the modder's layer. The life-cycle methods do nothing here; the application's
 * MIDlet overrides the ones it needs.
 */
public class MIDhalk extends MIDlet
{
    /**
     * Each life-cycle call is a no-op unless a subclass overrides it.
     */
    protected void startApp()
    {
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
