package javax.microedition.media;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

/**
 * Stand-in for a phone camera (JSR-135 capture player with its VideoControl), which MicroEmulator
 * 2.0.4 lacks. The emulator has no camera, so what it "sees" is a generated test picture: colour
 * bars behind a clock whose hands show the moment of the shot. Snapshots are PNG bytes at the
 * camera's 320x240 resolution; no live preview is drawn on the canvas.
 */
final class CameraPlayer extends BasicPlayer implements VideoControl
{
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int[] BARS = { 0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000 };

    private boolean displayInitialized;

    public void realize() throws MediaException
    {
        if (getState() == CLOSED) throw new IllegalStateException();
        if (getState() == UNREALIZED) setState(REALIZED);
    }

    public void prefetch() throws MediaException
    {
        realize();
        if (getState() == REALIZED) setState(PREFETCHED);
    }

    public void start() throws MediaException
    {
        prefetch();
        setState(STARTED);
    }

    public void close()
    {
        if (getState() == CLOSED) return;
        setState(CLOSED);
        MIDletBridge.removeMediaPlayer(this);
    }

    public String getContentType()
    {
        checkRealized();
        return "image/png";
    }

    public Control[] getControls()
    {
        checkRealized();
        return new Control[] { this };
    }

    public Control getControl(String controlType)
    {
        if (controlType == null) throw new IllegalArgumentException();
        checkRealized();
        if (controlType.equals("VideoControl") || controlType.equals("javax.microedition.media.control.VideoControl"))
            return this;
        return null;
    }

    private void checkRealized()
    {
        if (getState() == UNREALIZED || getState() == CLOSED) throw new IllegalStateException();
    }

    public Object initDisplayMode(int mode, Object arg)
    {
        if (displayInitialized) throw new IllegalStateException();
        // Only direct video on a Canvas is taken; USE_GUI_PRIMITIVE, which in JSR-135 gives an
        // Item, throws here.
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) throw new IllegalArgumentException();
        displayInitialized = true;
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException
    {
        // No preview is drawn, so there is nothing to resize.
        if (!displayInitialized) throw new IllegalStateException();
    }

    public void setVisible(boolean visible)
    {
        // No preview is drawn, so there is nothing to show or hide.
        if (!displayInitialized) throw new IllegalStateException();
    }

    public byte[] getSnapshot(String imageType) throws MediaException
    {
        if (!displayInitialized) throw new IllegalStateException();
        if (imageType != null && !imageType.equals("encoding=png"))
            throw new MediaException("unsupported image type " + imageType);
        BufferedImage picture = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        for (int i = 0; i < BARS.length; i++)
        {
            int left = i * WIDTH / BARS.length;
            g.setColor(new Color(BARS[i]));
            g.fillRect(left, 0, (i + 1) * WIDTH / BARS.length - left, HEIGHT);
        }
        Calendar now = Calendar.getInstance();
        int radius = HEIGHT / 3;
        g.setColor(Color.DARK_GRAY);
        g.fillOval(WIDTH / 2 - radius, HEIGHT / 2 - radius, 2 * radius, 2 * radius);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(4));
        drawHand(g, radius / 2, (now.get(Calendar.HOUR) * 60 + now.get(Calendar.MINUTE)) / 720.0);
        drawHand(g, radius * 4 / 5, now.get(Calendar.MINUTE) / 60.0);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(2));
        drawHand(g, radius * 9 / 10, now.get(Calendar.SECOND) / 60.0);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(picture, "png", png);
        }
        catch (IOException e)
        {
            throw new MediaException(e.toString());
        }
        return png.toByteArray();
    }

    /** Draws a clock hand from the centre, turn being the fraction of a full turn from twelve. */
    private static void drawHand(Graphics2D g, int length, double turn)
    {
        double angle = turn * 2 * Math.PI;
        g.drawLine(WIDTH / 2, HEIGHT / 2, WIDTH / 2 + (int) Math.round(length * Math.sin(angle)),
                HEIGHT / 2 - (int) Math.round(length * Math.cos(angle)));
    }
}
