/*
 * Runs a MIDlet in MicroEmulator with no window, for tests. It builds an emulator context from the
 * no-UI display component and the J2SE input method, device display and font manager. It then
 * passes launcher-style arguments and a device entry to MicroEmulator's Common, optionally
 * registers the file system, and starts the MIDlet. The shorter overloads fill in a null file
 * system root and the default device descriptor. The started MIDlet is read back from
 * MIDletBridge.
 */
package emu;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts a MIDlet in MicroEmulator without a window, with an in-memory record store. */
public final class Headless {
    private Headless() {
    }

    public static MIDlet start(String midletClass) {
        return start(midletClass, null);
    }

    /** As start(String); a non-null fsRoot turns on JSR-75 (FileConnection) with that folder as its root. */
    public static MIDlet start(String midletClass, String fsRoot) {
        return start(midletClass, fsRoot, "org/microemu/device/default/device.xml");
    }

    /** As start(String, String), on the device of the descriptor (a class path resource, as the launcher's --device). */
    public static MIDlet start(String midletClass, String fsRoot, String device) {
        // The context's parts are created once per start call and returned by its getters every
        // time they are asked for.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources resolve against the class of whichever MIDlet is current when they are
                // requested, so this only works once a MIDlet is current.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Every platform request gets false back.
            public boolean platformRequest(String url) { return false; }
        };
        // The arguments form a launcher command line: the record store option set to memory, then
        // the MIDlet class to run.
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        params.add(midletClass);
        Common common = new Common(context);
        // J2SEDevice is the device class built from the descriptor resource named in the entry.
        common.initParams(params, new DeviceEntry("Default device", null, device, true, false), J2SEDevice.class);
        if (fsRoot != null) {
            Map<String, String> fs = new HashMap<String, String>();
            fs.put("fsRoot", fsRoot);
            // The folder reaches the file system implementation through the fsRoot key of this
            // map.
            common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, false);
        }
        common.initMIDlet(true);
        // The caller gets whatever MIDlet the bridge holds as current once initMIDlet returns.
        return MIDletBridge.getCurrentMIDlet();
    }
}
