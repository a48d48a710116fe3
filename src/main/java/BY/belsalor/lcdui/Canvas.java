package BY.belsalor.lcdui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas base of the modder's layer. Key presses and repeats reach the subclasses through
 * KeyPressed and KeyRepeated. SaveImage is a screen-sized off-screen image; a flush shows the canvas
 * again at once.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas
{
    public Image SaveImage;

    protected Canvas(boolean suppressKeys)
    {
        // The image takes the canvas's size at construction; this class does not resize it later.
        SaveImage = Image.createImage(getWidth(), getHeight());
    }

    public Canvas()
    {
        this(false);
    }

    protected Graphics getGraphics()
    {
        return SaveImage.getGraphics();
    }

    public void flushGraphics()
    {
        // repaint only queues a paint; serviceRepaints then waits until it has run, so the screen
        // is current when this returns.
        repaint();
        serviceRepaints();
    }

    public void flushGraphics(int x, int y, int width, int height)
    {
        repaint(x, y, width, height);
        serviceRepaints();
    }

    protected void keyPressed(int keyCode)
    {
        KeyPressed(keyCode);
    }

    protected void keyRepeated(int keyCode)
    {
        KeyRepeated(keyCode);
    }

    public void KeyPressed(int keyCode)
    {
    }

    public void KeyRepeated(int keyCode)
    {
    }
}
