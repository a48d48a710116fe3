package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-135's VideoControl, which MicroEmulator 2.0.4 (audio only) lacks: the members
 * PhotoCaptureScreen uses. In JSR-135 initDisplayMode comes from GUIControl, which VideoControl
 * extends; here it is declared directly.
 */
public interface VideoControl extends Control
{
    /**
     * USE_GUI_PRIMITIVE from JSR-135's GUIControl is absent.
     */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
