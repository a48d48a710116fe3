package unnamed;

import BY.belsalor.lcdui.Canvas;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoCaptureScreen extends Canvas implements Runnable, CommandListener {
    /**
     * State polled by run() and changed by the UI thread and the task threads: 11 waiting for the
     * camera, 12 viewfinder live, 13 camera failed, 21 shot requested, 22 capturing, 23 captured,
     * 24 capture failed, -10 exit requested, -11 handed off to the form.
     */
    private byte state = 11;
    private Player player = null;
    private VideoControl videoControl = null;
    private Command shootCommand = new Command(ResourceCache.getString(291), Command.OK, 1);
    private Command exitCommand = new Command(ResourceCache.getString(283), Command.CANCEL, 1);
    private Command retakeCommand = new Command(ResourceCache.getString(292), Command.OK, 0);
    private Command saveCommand = new Command(ResourceCache.getString(286), Command.CANCEL, 1);
    /**
     * Last captured image bytes; static so that Save on the form can still reach them after the
     * capturing screen is destroyed.
     */
    private static byte[] snapshot = null;
    private static Form photoForm = null;
    /**
     * The screen whose player destroyInstance() stops; show() replaces it, so only the newest
     * screen is tracked.
     */
    private static PhotoCaptureScreen instance = null;

    /**
     * Each call builds a fresh screen with its own camera threads and makes it current; Retake
     * also comes through here.
     */
    public static void show() {
        instance = new PhotoCaptureScreen();
        App.getInstance().display.setCurrent(instance);
    }

    /**
     * Releases the tracked screen's camera and forgets the screen; a second call finds null and
     * does nothing.
     */
    private static void destroyInstance() {
        if (instance != null) {
            instance.stopPlayer();
            instance = null;
        }
    }

    /**
     * Leaves capture entirely: the camera is released, the preview form is dropped and the app
     * redraws its current screen.
     */
    private static void exitScreen() {
        PhotoCaptureScreen.destroyInstance();
        PhotoCaptureScreen.clearForm();
        App.getInstance().refreshScreen();
    }

    /**
     * The preview form is built only while none exists, so on Retake it still carries the commands
     * and listener of the screen that created it; that works because snapshot and photoForm are
     * static.
     */
    private PhotoCaptureScreen() {
        if (photoForm == null) {
            photoForm = new Form("");
            photoForm.addCommand(this.retakeCommand);
            photoForm.addCommand(this.saveCommand);
            photoForm.setCommandListener(this);
        }
        // Starts the polling loop and, separately, camera start-up (task 14 calls startCamera()),
        // so the UI thread is not held while the camera opens.
        new Thread(this).start();
        new TaskThread(14, this).start();
        this.setCommandListener(this);
    }

    /**
     * Runs on task thread 15 after a shot request and does nothing when no camera was opened. On
     * success the form is refilled with the decoded image and titled with string 114 plus the byte
     * size, and state 23 lets run() show it. Any failure releases the camera and sets 24, so
     * paint() lists the error messages.
     */
    public final void takeSnapshot() {
        PhotoCaptureScreen screen = this;
        if (screen.videoControl != null) {
            if (snapshot != null) {
                snapshot = null;
            }
            try {
                // A null encoding asks the control for its default image format.
                snapshot = screen.videoControl.getSnapshot(null);
                byte[] data = snapshot;
                Image image = StringUtil.createImage(snapshot, data.length);
                photoForm.deleteAll();
                photoForm.setTitle(new StringBuffer().append(ResourceCache.getString(114)).append(StringUtil.formatSize((long)(snapshot == null ? 0 : snapshot.length))).toString());
                photoForm.append(image);
                screen.state = 23;
                return;
            }
            catch (Throwable throwable) {
                screen.stopPlayer();
                screen.state = 24;
                return;
            }
        }
    }

    /**
     * Hides the video and stops the player only if it is started (400 is Player.STARTED), then
     * closes it. Errors are ignored and both references are cleared either way, so repeated calls
     * are harmless.
     */
    private void stopPlayer() {
        try {
            if (this.videoControl != null) {
                this.videoControl.setVisible(false);
            }
            if (this.player != null) {
                if (this.player.getState() == 400) {
                    this.player.stop();
                }
                this.player.close();
            }
        }
        catch (Throwable ignored) {}
        this.videoControl = null;
        this.player = null;
    }

    /**
     * Clears to black and picks white text by state: 11, 22 and 13 show one centred message, 24
     * shows four wrapped messages, and every other state leaves the canvas black.
     */
    public final void paint(Graphics graphics) {
        byte currentState = this.state;
        byte fontSize = App.fontSize;
        String text = null;
        Font font = StringUtil.getFont(App.fontSize);
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0xFFFFFF);
        switch (currentState) {
            case 13: {
                text = ResourceCache.getString(115);
                break;
            }
            case 22: {
                text = ResourceCache.getString(116);
                break;
            }
            case 11: {
                text = ResourceCache.getString(113);
            }
        }
        if (currentState == 11 || currentState == 22 || currentState == 13) {
            // The subtraction binds before the shift, so the text is centred; with width 240 and
            // text width 100, x is 140 >> 1 = 70.
            graphics.drawString(text, this.getWidth() - StringUtil.textWidth(fontSize, text) >> 1, this.getHeight() - StringUtil.fontHeight(fontSize) >> 1, 20);
        } else if (currentState == 24) {
            int lineHeight = font.getHeight();
            int y = 4;
            // Message ids drawn top to bottom; each wrapped line moves y down by the font height
            // plus 4.
            int[] messageIds = new int[]{117, 118, 119, 120};
            int i = 0;
            // The first is red, the rest white, each wrapped to the screen width less a 4 pixel margin.
            while (i < 4) {
                graphics.setColor(i == 0 ? 0xFF0000 : 0xFFFFFF);
                char[][] lines = StringUtil.wrapText(ResourceCache.getString(messageIds[i]), this.getWidth() - 4, null, fontSize);
                for (int j = 0; j < lines.length; ++j) {
                    String line = new String(lines[j]);
                    graphics.drawString(line, 4, y, 20);
                    y += lineHeight + 4;
                }
                ++i;
            }
        }
    }

    /**
     * Handles commands from both the viewfinder and the preview form. Shoot counts only while the
     * camera is live (state 12), Exit sets -10 for run() to act on, and Retake opens a new capture
     * screen.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.shootCommand) {
            if (this.state == 12) {
                this.state = 21;
            }
        } else if (command == this.exitCommand) {
            this.state = -10;
        } else if (command == this.saveCommand) {
            if (snapshot != null) {
                Page page = App.getInstance().getCurrentPane().getCurrentItem();
                byte[] bytecode = page.cursorBytes();
                String url = page.bytecodeTable.readString(bytecode);
                if (page.photos == null) {
                    page.photos = new Vector();
                }
                if (StringUtil.isBlank(url) || !url.startsWith("photo://UC_Photo_")) {
                    StringBuffer buf = new StringBuffer("photo://UC_Photo_");
                    buf.append(page.photos.size()).append(".png");
                    page.setCursorSelection(buf.toString().toCharArray());
                    page.photos.addElement(snapshot);
                } else {
                    int fileIndex = Integer.parseInt(url.substring(17, url.indexOf(".png")));
                    page.photos.setElementAt(snapshot, fileIndex);
                }
                // With the static bytes cleared, a second Save only drops the form.
                snapshot = null;
                App.getInstance().refreshScreen();
            }
            // The form is dropped whether or not anything was saved.
            PhotoCaptureScreen.clearForm();
        } else if (command == this.retakeCommand) {
            PhotoCaptureScreen.show();
        }
    }

    /**
     * Key code 53 or game action 8 requests a shot, but only while the viewfinder is live; the
     * capture itself starts on run()'s next tick.
     */
    public final void KeyPressed(int keyCode) {
        boolean triggered = keyCode == 53;
        if (!triggered) {
            triggered = this.getGameAction(keyCode) == 8;
        }
        if (triggered && this.state == 12) {
            this.state = 21;
        }
    }

    /**
     * Checks state every 300 ms and returns only on -10 or 23, repainting after each tick. Any
     * error exits the screen, and the finally block releases the camera on every way out.
     */
    public final void run() {
        try {
            while (true) {
                try {
                    Thread.sleep(300L);
                }
                catch (InterruptedException ignored) {
                }
                switch (this.state) {
                    case -10: {
                        PhotoCaptureScreen.exitScreen();
                        return;
                    }
                    case 23: {
                        // -11 matches no case here or in paint(), so this screen stays inert; the
                        // camera is released before the form is shown.
                        this.state = -11;
                        PhotoCaptureScreen.destroyInstance();
                        WebClient.mainMenu.display.setCurrent(photoForm);
                        return;
                    }
                    case 12: {
                        // Shoot appears only once startCamera() has reached state 12.
                        this.addCommand(this.shootCommand);
                        break;
                    }
                    case 13: {
                        this.repaint();
                        break;
                    }
                    case 24: {
                        // After a failed capture Shoot is withdrawn so that no further request can
                        // be made.
                        this.removeCommand(this.shootCommand);
                        this.repaint();
                        break;
                    }
                    case 21: {
                        // Moving to 22 before starting the capture task keeps the next tick from
                        // starting a second one.
                        this.state = 22;
                        new TaskThread(15, this).start();
                        break;
                    }
                }
                this.repaint();
            }
        }
        catch (Throwable throwable) {
            PhotoCaptureScreen.exitScreen();
        }
        finally {
            PhotoCaptureScreen.destroyInstance();
        }
    }

    public final void startCamera() {
        PhotoCaptureScreen screen = this;
        try {
            Thread.sleep(100L);
        }
        catch (Exception ignored) {
        }
        try {
            screen.player = Manager.createPlayer(DeviceProfile.isS60() ? "capture://image" : "capture://video");
            screen.player.realize();
            screen.player.prefetch();
            screen.videoControl = (VideoControl)screen.player.getControl("VideoControl");
            // Mode 1 is VideoControl.USE_DIRECT_VIDEO, which renders onto the given canvas.
            screen.videoControl.initDisplayMode(1, screen);
            screen.videoControl.setDisplayFullScreen(true);
            screen.player.start();
            screen.videoControl.setVisible(true);
            screen.state = 12;
        }
        catch (Throwable throwable) {
            screen.state = 13;
        }
        finally {
            screen.addCommand(screen.exitCommand);
        }
    }

    /**
     * Empties and drops the shared form, so the next screen builds a new one with its own
     * commands.
     */
    private static void clearForm() {
        if (photoForm != null) {
            photoForm.deleteAll();
            photoForm = null;
        }
    }
}
