package javax.microedition.media;

import java.io.IOException;

import org.microemu.MIDletBridge;

/**
 * Stand-in for JSR-135's Manager, shadowing MicroEmulator 2.0.4's (whose createPlayer(String)
 * returns null for every locator): it answers the camera locators with a CameraPlayer. It holds
 * only what the project calls, so the classes that hold it must come before the MicroEmulator jar
 * on the class path.
 */
public final class Manager
{
    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        if (locator == null) throw new IllegalArgumentException();
        if (!locator.equals("capture://video") && !locator.equals("capture://image"))
            throw new MediaException("no player for " + locator);
        Player player = new CameraPlayer();
        // As MicroEmulator's own players are listed, so it closes them when the MIDlet ends.
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
