/*
 * Builds a tree of rectangular UI nodes, each with bounds in its parent's coordinates and optional
 * children, that paint themselves and handle touch. paint saves the graphics state and clips to
 * the given rectangle, then draws background, icon, borders and type-specific content (type 1
 * progress bar, type 2 button), then paints the children translated into its own origin, and
 * finally restores the state. findAt walks down the tree to the deepest visible child under a
 * point. press passes down and up events to the App handler, setting the pressed flag on down and
 * clearing it through the subtree on up. With flag 4 set, resizing walks the subtree through
 * layoutChildren.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Popup {
    public int bgColor;
    public Vector children;
    public App eventHandler;
    public int paintOrder;
    public Object payload = null;
    public byte type = 0;
    public String text;
    public int textColor;
    public int color;
    /**
     * Stays -1 until applyCommand copies a command's priority into it, truncated to a byte.
     */
    public byte commandId = -1;
    /**
     * Style 0 draws each nonzero entry of borders as a filled edge strip. Style 2 draws a
     * one-pixel frame and shrinks opaque fills by one pixel on each side. Other values draw no
     * border.
     */
    byte borderStyle = 0;
    /**
     * Holds x, y, width and height, in that order. The short casts in the setters wrap values
     * outside the short range.
     */
    short[] bounds;
    private Image icon;
    /**
     * -1 or any value outside 0..16 draws the whole icon centred. 0..16 selects one 18px tile from
     * a horizontal strip.
     */
    private int iconFrame = -1;
    /**
     * Holds top, bottom, left and right widths in pixels. While this is null, no border is
     * painted, whatever borderStyle is.
     */
    private byte[] borders;
    /**
     * A percentage; type 1 nodes clip the bar to progress * width / 100.
     */
    public int progress = 0;
    public boolean visible = true;
    /**
     * Flags tested in this class: 1 skips background and fill, 2 allows the pressed state, 4
     * re-runs layout on resize, 8 marks the node as pressed.
     */
    int flags;

    public final void setX(int x) {
        this.bounds[0] = (short) x;
    }

    public final void setY(int y) {
        this.bounds[1] = (short) y;
    }

    public final void setWidth(int w) {
        this.bounds[2] = (short) w;
        if (StringUtil.hasFlag(this.flags, 4)) {
            layoutChildren();
        }
    }

    public final void setHeight(int h) {
        this.bounds[3] = (short) h;
        if (StringUtil.hasFlag(this.flags, 4)) {
            layoutChildren();
        }
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.bounds[0] = (short) x;
        this.bounds[1] = (short) y;
        this.bounds[2] = (short) w;
        this.bounds[3] = (short) h;
        if (StringUtil.hasFlag(this.flags, 4)) {
            layoutChildren();
        }
    }

    public Popup() {
        this.bounds = new short[4];
    }

    /**
     * Type 2 becomes a pressable button with 2px style-0 borders on every side and a background
     * colour taken from the settings colour table.
     */
    public Popup(byte type) {
        this.type = type;
        this.bounds = new short[4];
        if (this.type == 2) {
            this.flags = StringUtil.setBit(this.flags, 2);
            this.borderStyle = 0;
            setBorders(2, 2, 2, 2);
            this.bgColor = SettingsStore.colorTable[327];
        }
    }

    /**
     * Unlike setBounds, this calls the setters one by one, so with flag 4 set, layoutChildren runs
     * twice, once for the width and once for the height.
     */
    public final void setRect(int x, int y, int w, int h) {
        setX(x);
        setY(y);
        setWidth(w);
        setHeight(h);
    }

    /**
     * The vector is created on first use. A child already present is not added again, so it paints
     * once per frame.
     */
    public final void addChild(Popup child) {
        if (this.children == null) {
            this.children = new Vector();
        }
        if (!this.children.contains(child)) {
            this.children.addElement(child);
        }
    }

    public final void removeChild(Popup child) {
        if (child == null) {
            return;
        }
        if (this.children != null && this.children.contains(child)) {
            this.children.removeElement(child);
        }
    }

    public final int childCount() {
        if (this.children == null) {
            return 0;
        }
        return this.children.size();
    }

    /**
     * Has no null or range check. Callers keep index below childCount, which returns 0 while
     * children is null.
     */
    public final Popup getChild(int index) {
        return (Popup) this.children.elementAt(index);
    }

    public final void markDirty() {
        this.flags = StringUtil.setBit(this.flags, 1);
    }

    public final void setIcon(Image icon, int frame) {
        this.icon = icon;
        this.iconFrame = frame;
    }

    public final void setBorders(int top, int bottom, int left, int right) {
        this.borders = new byte[]{(byte) top, (byte) bottom, (byte) left, (byte) right};
    }

    /**
     * Only recurses through the subtree. No node here moves or resizes anything itself.
     */
    public final void layoutChildren() {
        for (int i = 0; i < childCount(); i++) {
            getChild(i).layoutChildren();
        }
    }

    /**
     * Clips the paint to this node's own bounds in the current translated coordinates.
     */
    public final void paintWithBounds(OffsetGraphics g) {
        paint(g, new int[]{this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]});
    }

    public final void paint(OffsetGraphics g, int[] clipRect) {
        // The invisible case returns before anything is saved, so the saves and restores at either
        // end stay paired.
        if (!this.visible) {
            return;
        }
        g.saveFontState();
        g.saveClip();
        g.setClipRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        OffsetGraphics gfx = g;
        if (!StringUtil.hasFlag(this.flags, 1)) {
            if (SettingsStore.isModeOne() && App.getIcon() != null) {
                g.fillTiledImage(App.getIcon(), this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 20);
            } else {
                App.getInstance().paintBackground(g, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
            }
        }
        // a button (type 2) is filled only while pressed (below), so its press shows
        if (!StringUtil.hasFlag(this.flags, 1) && this.type != 2) {
            this.paintClipped(gfx, this.bgColor);
        }
        int iconX;
        int iconY;
        int iconTileSize;
        if (this.icon != null) {
            // frames 0..16 are 18px tiles laid out horizontally in one strip
            if (this.iconFrame >= 0 && this.iconFrame < 17) {
                iconTileSize = 18;
                iconX = this.bounds[0] + (this.bounds[2] - iconTileSize) / 2;
                iconY = this.bounds[1] + (this.bounds[3] - iconTileSize) / 2;
                gfx.drawImageClipped(this.icon, iconX, iconY, iconTileSize, iconTileSize, iconX - iconTileSize * this.iconFrame, iconY);
            } else {
                iconX = this.bounds[0] + (this.bounds[2] - this.icon.getWidth()) / 2;
                iconY = this.bounds[1] + (this.bounds[3] - this.icon.getHeight()) / 2;
                gfx.drawImage2(this.icon, iconX, iconY, 20);
            }
        }
        OffsetGraphics g2 = g;
        Popup self2 = this;
        if (this.borders != null) {
            g2.setColor(self2.color);
            switch (self2.borderStyle) {
                case 0:
                    if (self2.borders[0] != 0) {
                        // Each edge is a full-length strip, so the corner pixels are covered by
                        // two strips.
                        g2.fillRect(self2.bounds[0], self2.bounds[1], self2.bounds[2], self2.borders[0]);
                    }
                    if (self2.borders[1] != 0) {
                        g2.fillRect(self2.bounds[0], self2.bounds[1] + self2.bounds[3] - self2.borders[1], self2.bounds[2], self2.borders[1]);
                    }
                    if (self2.borders[2] != 0) {
                        g2.fillRect(self2.bounds[0], self2.bounds[1], self2.borders[2], self2.bounds[3]);
                    }
                    if (self2.borders[3] != 0) {
                        g2.fillRect(self2.bounds[0] + self2.bounds[2] - self2.borders[3], self2.bounds[1], self2.borders[3], self2.bounds[3]);
                        break;
                    }
                    break;
                case 2:
                    g2.drawFrame(self2.bounds[0], self2.bounds[1], self2.bounds[2], self2.bounds[3], 1);
                    break;
            }
        }
        OffsetGraphics gfx2 = g;
        Popup self3 = this;
        if (type == 1) {
            // progress bar: a cached 16px-wide strip tiled across, clipped to the progress percentage
            Popup self4 = self3;
            Image image;
            Graphics graphics;
            // The strip cached in App.icons[4] is reused only while its height equals this bar's
            // height. Otherwise a new 16px-wide strip is built and cached.
            if (App.icons[4] != null && (App.icons[4] == null || App.icons[4].getHeight() == self4.bounds[3])) {
                image = App.icons[4];
            } else {
                App.icons[4] = null;
                App.icons[4] = Image.createImage(16, self4.bounds[3]);
                image = App.icons[4];
                graphics = image.getGraphics();
                new OffsetGraphics(graphics).fillColorBands(SettingsStore.colorTable, 0, 0, self4.bounds[2], self4.bounds[3], 389, 8);
            }
            Image image1 = image;
            // Example: progress 40 and width 150 give a 60px clip. The loop below tiles the whole
            // width, and the clip keeps the fill to the done part.
            gfx2.setClipRect(self3.bounds[0], self3.bounds[1], self3.progress * self3.bounds[2] / 100, self3.bounds[3]);
            for (int x = self3.bounds[0]; x < self3.bounds[0] + self3.bounds[2]; x += 16) {
                gfx2.drawImage2(image1, x, self3.bounds[1], 20);
            }
        } else if (self3.type == 2) {
            if (self3.isPressed()) {
                self3.paintClipped(gfx2, self3.bgColor);
            }
            if (StringUtil.isNotEmpty(self3.text)) {
                gfx2.setColor(self3.textColor);
                gfx2.setFontStyle(App.colorScheme);
                gfx2.drawAlignedText(self3.text, self3.bounds[0], self3.bounds[1], self3.bounds[2], self3.bounds[3], 2, 2);
            }
        }
        // The icon variables are reused to hold the origin from before the translate. It is
        // restored after the children paint, so later siblings are drawn at the right place.
        iconX = g.originX;
        iconY = g.originY;
        g.translate(this.bounds[0], this.bounds[1]);
        for (int i = 0; i < childCount(); i++) {
            getChild(i).paintWithBounds(g);
        }
        g.setOrigin(iconX, iconY);
        g.restoreClip();
        g.restoreFontState();
    }

    /**
     * Fills the bounds with color, or blends it in when its top byte is a positive alpha.
     */
    private void paintClipped(OffsetGraphics g, int color) {
        int alpha;
        // The arithmetic shift makes colours with the top bit set negative, so only alpha bytes
        // 0x01..0x7F take the blended path. For example, 0x80xxxxxx is drawn opaque.
        boolean hasAlpha = (alpha = color >> 24) > 0;
        int i2;
        int i3;
        Image image;
        Graphics graphics;
        OffsetGraphics g2;
        if (hasAlpha) {
            // translucent fill: render into an offscreen image, then blend it with the alpha value
            i2 = alpha;
            i3 = color;
            OffsetGraphics gfx = g;
            // A new offscreen image the size of the node is built on each call.
            image = Image.createImage(this.bounds[2], this.bounds[3]);
            graphics = image.getGraphics();
            g2 = new OffsetGraphics(graphics);
            g2.setColor(SettingsStore.colorTable[491]);
            g2.fillRect(0, 0, this.bounds[2], this.bounds[3]);
            g2.fillFramedRect(0, 0, this.bounds[2], this.bounds[3], i3, i3, 1);
            Image tinted = StringUtil.tintImage(i2, image);
            gfx.drawImage2(tinted, this.bounds[0], this.bounds[1], 20);
            return;
        }
        g.setColor(color);
        int x = this.bounds[0];
        int y = this.bounds[1];
        int w = this.bounds[2];
        int h = this.bounds[3];
        // The one-pixel inset keeps the fill from covering the frame that style 2 draws.
        if (this.borderStyle == 2) {
            x++;
            y++;
            w -= 2;
            h -= 2;
        }
        g.fillRect(x, y, w, h);
    }

    /**
     * Returns false when there is no handler or the node is hidden. Otherwise it returns the
     * handler's result for a down (0) or up (2) event; any other event type returns false.
     */
    public final boolean press(int eventType) {
        boolean consumed = false;
        if (this.eventHandler == null || !this.visible) {
            return false;
        }
        switch (eventType) {
            case 0:
                // The handler runs before highlight, so during a down event it still sees the node
                // as not pressed.
                consumed = this.eventHandler.onButtonPressed(this, eventType);
                highlight();
                break;
            case 2:
                // An up event reaches the handler only if the node was pressed first, which needs
                // flag 2 to be set.
                if (isPressed()) {
                    consumed = this.eventHandler.onButtonPressed(this, eventType);
                    release();
                    break;
                }
                break;
        }
        return consumed;
    }

    private boolean containsPoint(int x, int y) {
        return StringUtil.containsPoint(x, y, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
    }

    /**
     * x and y are in the same space as this node's bounds. Returns null when outside, otherwise
     * the deepest child hit, or this node if no child contains the point.
     */
    public final Popup findAt(int x, int y) {
        if (containsPoint(x, y)) {
            return hitTestChildren(x - this.bounds[0], y - this.bounds[1]);
        }
        return null;
    }

    /**
     * Coordinates are local to this node. The first visible child in insertion order that contains
     * the point wins. A child whose own children all miss is returned itself.
     */
    private final Popup hitTestChildren(int localX, int localY) {
        for (int i = 0; i < childCount(); i++) {
            Popup child = getChild(i);
            if (child.visible && child.containsPoint(localX, localY)) {
                if (child.childCount() <= 0) {
                    return child;
                }
                return child.hitTestChildren(localX - child.bounds[0], localY - child.bounds[1]);
            }
        }
        return this;
    }

    public final boolean isPressed() {
        return StringUtil.hasFlag(this.flags, 8);
    }

    public final void highlight() {
        if (StringUtil.hasFlag(this.flags, 2)) {
            this.flags = StringUtil.setBit(this.flags, 8);
        }
    }

    /**
     * Clears the pressed flag on this node and every node below it.
     */
    public final void release() {
        this.flags = StringUtil.clearBit(this.flags, 8);
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                ((Popup) this.children.elementAt(i)).release();
            }
        }
    }

    /**
     * Does nothing when popup is null.
     */
    public static void setVisible(Popup popup, boolean visible) {
        if (popup != null) {
            popup.visible = visible;
        }
    }

    /**
     * Takes the label, tag and priority from the command; a priority outside the byte range wraps
     * when cast.
     */
    public final void applyCommand(TaggedCommand cmd) {
        this.text = cmd.getLabel();
        this.commandId = (byte) cmd.priority;
        this.payload = cmd.tag;
    }
}
