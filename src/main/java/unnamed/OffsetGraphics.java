/*
 * Draws through a MIDP Graphics, shifting local coordinates by a movable origin (originX,
 * originY), and keeps explicit stacks so callers can push and pop the clip rectangle and the font,
 * colour and stroke style around nested drawing. setClipRect and the clipped helpers rely on the
 * clip stack: they save the current clip, intersect a local rectangle with that saved entry, draw,
 * then restore it, so saves and restores must pair up. Text helpers get a font index from
 * StringUtil for widths, heights and a per-font baseline offset added to y. DeviceProfile checks
 * switch some calls to other drawing routes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffsetGraphics {
    private Graphics graphics;
    /**
     * Public origin added to x and y by the local-coordinate methods; methods that call graphics
     * directly with raw arguments do not apply it.
     */
    public int originY = 0;
    public int originX = 0;
    // Four entries (x, y, width, height) per saved clip.
    private short[] clipStack = new short[20];
    /**
     * Index of the last used clipStack entry, -1 when empty; it only moves by four, so the newest
     * saved clip is clipStack[clipTop-3..clipTop] as x, y, width, height.
     */
    private int clipTop = -1;
    private Object[] fontStack = new Object[5];
    private int[] colorStack = new int[5];
    private byte[] strokeStack = new byte[5];
    /**
     * One top index shared by fontStack, colorStack and strokeStack, which are always pushed and
     * popped together.
     */
    private int stateTop = -1;
    /**
     * Output buffer that StringUtil.intersectClip fills with the intersected x, y, width, height;
     * reused by every setClipRect call.
     */
    private int[] clipScratch = new int[4];

    static {
        // Palette table that is built but never stored.
        int[] colors = {15658734, 16776960, 16744640, 16711808, 33023, 8454016, 16744448, 5592405};
    }

    public OffsetGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
        // Switching targets drops all saved state: origin returns to zero and both stack tops to
        // -1, so saves left unmatched on the previous Graphics are discarded, not restored.
        this.originX = this.originY = 0;
        this.clipTop = this.stateTop = -1;
        this.clipScratch[0] = this.clipScratch[1] = this.clipScratch[2] = this.clipScratch[3] = 0;
    }

    public final void saveFontState() {
        // The three arrays double together so they keep one index; a new instance holds five
        // states before the first growth.
        if (this.stateTop >= this.fontStack.length - 1) {
            this.fontStack = StringUtil.growObjectArray(this.fontStack, this.fontStack.length << 1);
            this.colorStack = StringUtil.growInts(this.colorStack, this.colorStack.length << 1, 0);
            this.strokeStack = StringUtil.growByteArray(this.strokeStack, this.strokeStack.length << 1);
        }

        ++this.stateTop;
        this.fontStack[this.stateTop] = this.graphics.getFont();
        this.colorStack[this.stateTop] = this.graphics.getColor();
        // Stored as a byte; MIDP stroke styles are 0 (SOLID) and 1 (DOTTED).
        this.strokeStack[this.stateTop] = (byte)this.graphics.getStrokeStyle();
    }

    public final void restoreFontState() {
        // Popping an empty stack does nothing.
        if (this.stateTop >= 0) {
            this.graphics.setFont((Font)this.fontStack[this.stateTop]);
            this.graphics.setColor(this.colorStack[this.stateTop]);
            this.graphics.setStrokeStyle(this.strokeStack[this.stateTop]);
            // Clearing the slot releases the Font reference.
            this.fontStack[this.stateTop] = null;
            this.colorStack[this.stateTop] = 0;
            this.strokeStack[this.stateTop--] = 0;
        }
    }

    public final void saveClip() {
        // clipTop reaches length-1 only when the array is full, e.g. at 19 with 20 slots, so the
        // next four entries trigger a doubling to 40 first.
        if (this.clipTop >= this.clipStack.length - 1) {
            this.clipStack = StringUtil.growShorts(this.clipStack, this.clipStack.length << 1, 0);
        }

        // Each value is cast to short, so coordinates outside the short range do not round-trip.
        this.clipStack[++this.clipTop] = (short)this.graphics.getClipX();
        this.clipStack[++this.clipTop] = (short)this.graphics.getClipY();
        this.clipStack[++this.clipTop] = (short)this.graphics.getClipWidth();
        this.clipStack[++this.clipTop] = (short)this.graphics.getClipHeight();
    }

    public final void restoreClip() {
        // Restoring with no saved clip does nothing; otherwise the top four entries are applied
        // and zeroed.
        if (this.clipTop >= 0) {
            int xIndex = this.clipTop - 3;
            int yIndex = this.clipTop - 2;
            int widthIndex = this.clipTop - 1;
            int heightIndex = this.clipTop;
            this.graphics.setClip(this.clipStack[xIndex], this.clipStack[yIndex], this.clipStack[widthIndex], this.clipStack[heightIndex]);
            this.clipStack[this.clipTop--] = 0;
            this.clipStack[this.clipTop--] = 0;
            this.clipStack[this.clipTop--] = 0;
            this.clipStack[this.clipTop--] = 0;
        }
    }

    public final void setOrigin(int newOriginX, int newOriginY) {
        this.originX = newOriginX;
        this.originY = newOriginY;
    }

    public final void translate(int dx, int dy) {
        // Offsets accumulate: origin (5, 5) after translate(3, -2) becomes (8, 3).
        this.setOrigin(this.originX + dx, this.originY + dy);
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void setStrokeStyle(int style) {
        // Style 29 falls through to the shared call with 0 (Graphics.SOLID); every other value
        // sets 1 (Graphics.DOTTED).
        byte stroke = 1;
        switch(style) {
            case 29:
                stroke = 0;
            default:
                this.graphics.setStrokeStyle(stroke);
        }
    }

    public final void setFont(Font font) {
        this.graphics.setFont(font);
    }

    public final void setFontStyle(int style) {
        this.setFont(StringUtil.getFont(style));
    }

    public final Font getFont() {
        return this.graphics.getFont();
    }

    public final int getClipLocalX() {
        // Subtracting the origin reports the clip in the caller's local coordinates; width and
        // height need no conversion.
        return this.graphics.getClipX() - this.originX;
    }

    public final int getClipLocalY() {
        return this.graphics.getClipY() - this.originY;
    }

    public final int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    // Intersects the given local rectangle with the most recently saved clip.
    public final void setClipRect(int clipX, int clipY, int clipWidth, int clipHeight) {
        // Local coordinates become absolute before intersecting, because the saved clip entries
        // are absolute.
        int absX = clipX + this.originX;
        int absY = clipY + this.originY;
        this.clipScratch[0] = this.clipScratch[1] = this.clipScratch[2] = this.clipScratch[3] = 0;

        // Needs at least one saved clip: with clipTop below 3 the index is negative and the array
        // access throws.
        StringUtil.intersectClip(absX, absY, clipWidth, clipHeight, this.clipStack[this.clipTop - 3], this.clipStack[this.clipTop - 2], this.clipStack[this.clipTop - 1], this.clipStack[this.clipTop], this.clipScratch);
        this.graphics.setClip(this.clipScratch[0], this.clipScratch[1], this.clipScratch[2], this.clipScratch[3]);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        // On this capability the line is drawn as a filled box from (x1, y1) to (x2, y2), which
        // gives the same pixels only for horizontal or vertical lines with x1 <= x2 and y1 <= y2.
        if (DeviceProfile.hasCapability21()) {
            this.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
        } else {
            this.graphics.drawLine(x1 + this.originX, y1 + this.originY, x2 + this.originX, y2 + this.originY);
        }
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x + this.originX, y + this.originY, width, height);
    }

    public final void fillFramedRect(int x, int y, int width, int height, int fillColor, int borderColor, int borderStyle) {
        this.setColor(fillColor);
        // Fill is inset one pixel on every side, and the frame is then drawn over that outer ring
        // in the border colour.
        this.fillRect(x + 1, y + 1, width - 2, height - 2);
        this.setColor(borderColor);
        this.drawFrame(x, y, width, height, borderStyle);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x + this.originX, y + this.originY, width, height);
    }

    public final void fillDot(int x, int y) {
        // A 10 by 10 filled circle whose bounding box has its top-left at the given point.
        this.graphics.fillArc(x + this.originX, y + this.originY, 10, 10, 0, 360);
    }

    public final void drawChars(char[] data, int offset, int length, int x, int y) {
        int fontIndex = StringUtil.getFontIndex(this.graphics.getFont());
        // Capability 46 routes through drawString on a new String; both paths add the font's
        // baseline offset and use anchor 20 (TOP | LEFT).
        if (DeviceProfile.hasCapability46()) {
            this.graphics.drawString(new String(data, offset, length), x + this.originX, y + this.originY + StringUtil.baselineOffsets[fontIndex], 20);
        } else {
            this.graphics.drawChars(data, offset, length, x + this.originX, y + this.originY + StringUtil.baselineOffsets[fontIndex], 20);
        }
    }

    public final void drawText(String text, int x, int y) {
        int fontIndex = StringUtil.getFontIndex(this.graphics.getFont());
        this.graphics.drawString(text, x + this.originX, y + this.originY + StringUtil.baselineOffsets[fontIndex], 20);
    }

    public final void drawAlignedText(String text, int x, int y, int width, int height, int horizontalAlign, int verticalAlign) {
        this.drawAlignedTextInClip(text, x, y, width, height, horizontalAlign, verticalAlign);
    }

    public final void drawAlignedTextInClip(String text, int x, int y, int width, int height, int horizontalAlign, int verticalAlign) {
        this.drawAlignedTextFull(text, x, y, width, height, horizontalAlign, verticalAlign, true, 0);
    }

    /**
     * Aligns one line of text in a box: horizontalAlign 2 centres and 3 right-aligns,
     * verticalAlign 2 centres and 3 bottom-aligns. useLocalCoords applies the origin; noClip other
     * than 0 skips the temporary clip.
     */
    public final void drawAlignedTextFull(String text, int x, int y, int width, int height, int horizontalAlign, int verticalAlign, boolean useLocalCoords, int noClip) {
        if (noClip == 0) {
            this.saveClip();
            if (useLocalCoords) {
                // Clip starts 2 pixels above the box and is 2 taller so the top of glyphs is not
                // cut; in local mode it is also intersected with the clip just saved.
                this.setClipRect(x, y - 2, width, height + 2);
            } else {
                this.graphics.setClip(x, y - 2, width, height + 2);
            }
        }

        int fontIndex = StringUtil.getFontIndex(this.graphics.getFont());
        int textWidth = StringUtil.textWidth(fontIndex, text);
        int textHeight = StringUtil.fontHeight(fontIndex);
        int x1 = 0;
        int y1 = 0;
        // Text as wide as or wider than the box is forced to alignment 1, which leaves x1 at 0 and
        // so starts at the box's left edge.
        if (textWidth >= width) {
            horizontalAlign = 1;
        }

        if (textHeight >= height) {
            // For text exactly as tall as the box this gives y1 = 0; taller text takes the
            // negative branch below instead.
            verticalAlign = 3;
        }

        if (horizontalAlign == 2) {
            // Centring: width 100 and text width 40 give x1 = 30.
            x1 = width - textWidth >> 1;
        }

        if (horizontalAlign == 3) {
            x1 = width - textWidth;
        }

        int x2 = x + (x1 > 0 ? x1 : 0);
        int y2;
        if ((y2 = height - textHeight) >= 0) {
            if (verticalAlign == 2) {
                // Rounds up: height 20 and text height 15 give y2 = 5 and y1 = 3.
                y1 = y2 + 1 >> 1;
            }

            if (verticalAlign == 3) {
                y1 = y2;
            }
        } else {
            // Text taller than the box is raised by half the overflow, at least 1: height 10, text
            // 15 gives -2; height 14, text 15 gives -1.
            y1 = -((y2 = -y2) >> 1 == 0 ? 1 : y2 >> 1);
        }

        y1 += y;
        if (useLocalCoords) {
            this.drawText(text, x2, y1);
        } else {
            // Absolute mode draws straight to graphics without the origin, still adding the
            // baseline offset.
            this.graphics.drawString(text, x2, y1 + StringUtil.baselineOffsets[fontIndex], 20);
        }

        if (noClip == 0) {
            this.restoreClip();
        }
    }

    public final void drawChar(char ch, int x, int y) {
        int fontIndex = StringUtil.getFontIndex(this.graphics.getFont());
        this.graphics.drawChar(ch, x + this.originX, y + this.originY + StringUtil.baselineOffsets[fontIndex], 20);
    }

    // Draws the characters line by line within the box and returns the number of lines processed.
    public final int drawWrappedChars(char[] data, int x, int y, int width, int height) {
        // Each pass asks wrapChars for the end of the next line that fits width; result[2] carries
        // width in and the measured line width out.
        int offset = 0;
        int lineY = y;
        int fontIndex = StringUtil.getFontIndex(this.graphics.getFont());
        int fontHeight = StringUtil.fontHeight(fontIndex);
        int[] result = new int[3];

        int lineCount = 0;
        int lineEnd;
        do {
            int lineX = 0;
            ++lineCount;
            result[2] = width;
            lineEnd = StringUtil.wrapChars(data, offset, width, fontIndex, result);
            // With flag (4, 1) a narrower line is centred in the box; with flag (4, 4) it starts
            // at x; otherwise lineX stays 0.
            if (result[2] < width && StringUtil.hasFlag(4, 1)) {
                lineX = x + (width - result[2]) / 2;
            } else if (StringUtil.hasFlag(4, 4)) {
                lineX = x;
            }

            // A -1 end counts the line but draws nothing and stops.
            if (lineEnd == -1) {
                return lineCount;
            }

            // Lines advance by the font height until the next would start at or below y + height
            // or all characters are used.
            this.drawChars(data, offset, lineEnd - offset, lineX, lineY);
            lineY += fontHeight;
            offset = lineEnd;
        } while(lineY < y + height && lineEnd < data.length);

        return lineCount;
    }

    public final void drawWrappedText(String text, int x, int y, int width, int height, int horizontalAlign, int verticalAlign, String ellipsis, boolean useLocalCoords, int noClip) {
        // Blank text or a non-positive width draws nothing; a null ellipsis is treated as empty.
        if (!StringUtil.isBlank(text) && width > 0) {
            int fontIndex = StringUtil.getFontIndex(this.graphics.getFont());
            if (ellipsis == null) {
                ellipsis = "";
            }

            int ellipsisWidth;
            int charCount;
            // Truncates only when the text is too wide, the ellipsis itself fits, and at least one
            // character fits in the remaining width.
            if (StringUtil.textWidth(fontIndex, text) > width && (ellipsisWidth = StringUtil.textWidth(fontIndex, ellipsis)) < width && (charCount = StringUtil.fitCharCount(text, width - ellipsisWidth, fontIndex)) > 0) {
                int prefixWidth = StringUtil.textWidth(fontIndex, text.substring(0, charCount));
                if (horizontalAlign == 2) {
                    // Centres the prefix plus ellipsis as one block: width 100, ellipsis 12,
                    // prefix 80 shifts x by 4.
                    x = x + (width - ellipsisWidth - prefixWidth >> 1);
                }

                // The prefix and the ellipsis each get a box exactly their own width, so the
                // ellipsis starts right where the prefix ends.
                this.drawAlignedTextFull(text.substring(0, charCount), x, y, prefixWidth, height, horizontalAlign, verticalAlign, useLocalCoords, noClip);
                this.drawAlignedTextFull(ellipsis, x + prefixWidth, y, ellipsisWidth, height, horizontalAlign, verticalAlign, useLocalCoords, noClip);
            } else {
                this.drawAlignedTextFull(text, x, y, width, height, horizontalAlign, verticalAlign, useLocalCoords, noClip);
            }

        }
    }

    public final void drawImage2(Image image, int x, int y, int anchor) {
        int drawX = x + this.originX;
        int drawY = y + this.originY;
        // The anchor is passed through unchanged; only the origin is added.
        this.graphics.drawImage(image, drawX, drawY, anchor);
    }

    public final void drawImageClipped(Image image, int clipX, int clipY, int clipW, int clipH, int x, int y) {
        this.saveClip();
        this.setClipRect(clipX, clipY, clipW, clipH);
        this.drawImage2(image, x, y, 20);
        this.restoreClip();
    }

    public final void drawImageWithOverlay(Image image, Image overlayImage, int x, int y, int anchor) {
        if (image != null) {
            this.drawImage2(image, x, y, anchor);
            // The overlay is tiled over the base image's bounds using the same anchor, only when
            // both capability checks hold.
            if (overlayImage != null && DeviceProfile.lacksCapability3() && DeviceProfile.lacksCapability15()) {
                this.fillTiledImage(overlayImage, x, y, image.getWidth(), image.getHeight(), anchor);
            }

        }
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        this.graphics.fillTriangle(x1 + this.originX, y1 + this.originY, x2 + this.originX, y2 + this.originY, x3 + this.originX, y3 + this.originY);
    }

    public final void copyAreaWithMask(int srcX, int srcY, int width, int height, int destX, int destY, Image image, Image bufferImage) {
        if (image != null) {
            // From here on every coordinate is absolute.
            srcX += this.originX;
            srcY += this.originY;
            destX += this.originX;
            destY += this.originY;
            if (bufferImage != null) {
                // The image is drawn into the buffer at (0, 0), then the buffer is placed so its
                // source region lands on the destination under a clip limited to the destination
                // rectangle.
                Graphics bufferGraphics = bufferImage.getGraphics();
                bufferGraphics.drawImage(image, 0, 0, 20);
                this.saveClip();
                this.graphics.setClip(destX, destY, width, height);
                // Source (10, 5) and destination (50, 20) draw the buffer at (40, 15), putting
                // buffer pixel (10, 5) at (50, 20).
                this.graphics.drawImage(bufferImage, destX - srcX, destY - srcY, 20);
                this.restoreClip();
            } else {
                // Without a buffer the region is copied within this Graphics' own surface; image
                // only has to be non-null.
                this.graphics.copyArea(srcX, srcY, width, height, destX, destY, 20);
            }

        }
    }

    public final void fillBandsSingle(int x, int y, int width, int height, int color) {
        // Two bands of one colour give a filled rectangle with the top and bottom rows inset one
        // pixel at each end, at absolute coordinates.
        this.fillBands(x, y, width, height, new int[]{color, color}, 0, 2, false);
    }

    public final void fillBands(int x, int y, int width, int height, int[] colors, int colorOffset, int bandCount, boolean outlined) {
        int origColor = this.graphics.getColor();
        // bandCount must be positive, since zero throws ArithmeticException here; the remainder
        // adds one pixel to the first bands, so height 10 in 3 bands gives 4, 3, 3.
        int bandHeight = height / bandCount;
        int remainder = height % bandCount;

        for (int i = 0; i < bandCount; ++i) {
            int h = bandHeight + (remainder-- > 0 ? 1 : 0);
            this.setColor(colors[i + colorOffset]);
            // outlined selects the origin-aware helpers, so coordinates are local; otherwise
            // graphics is called directly with absolute coordinates.
            if (outlined) {
                if (i == 0) {
                    // The first band's top row is shortened by one pixel at each end; the last
                    // band does the same with its bottom row, and a single band gets only the top
                    // inset.
                    this.drawLine(x + 1, y, x + width - 2, y);
                    this.fillRect(x, y + 1, width, h - 1);
                } else if (i == bandCount - 1) {
                    this.fillRect(x, y, width, h - 1);
                    this.drawLine(x + 1, y + h - 1, x + width - 2, y + h - 1);
                } else {
                    this.fillRect(x, y, width, h);
                }
            } else if (i == 0) {
                this.graphics.drawLine(x + 1, y, x + width - 2, y);
                this.graphics.fillRect(x, y + 1, width, h - 1);
            } else if (i == bandCount - 1) {
                this.graphics.fillRect(x, y, width, h - 1);
                this.graphics.drawLine(x + 1, y + h - 1, x + width - 2, y + h - 1);
            } else {
                this.graphics.fillRect(x, y, width, h);
            }

            y += h;
        }

        // The colour in effect on entry is restored after all bands.
        this.setColor(origColor);
    }

    public final void fillColorBands(int[] colors, int x, int y, int w, int h, int colorOffset, int bands) {
        int origColor = this.graphics.getColor();
        int bandHeight = h / bands;
        // Same band split as fillBands, but every band is a plain local-coordinate rectangle.
        int remainder = h % bands;

        for (int band = 0; band < bands; ++band) {
            int currentHeight = bandHeight + (remainder-- > 0 ? 1 : 0);
            this.setColor(colors[band + colorOffset]);
            this.fillRect(x, y, w, currentHeight);
            y += currentHeight;
        }

        this.setColor(origColor);
    }

    private void drawPoint(int x, int y) {
        this.drawLine(x, y, x, y);
    }

    public final void drawFrame(int x, int y, int width, int height, int style) {
        // Style 1 cuts corners by two pixels and adds a diagonal pixel inside each corner; any
        // other style leaves the four corner pixels undrawn.
        int offset = 1;
        if (style == 1) {
            offset = 2;
        }

        // With width 10 the top edge spans x+1 to x+8 for style 0, or x+2 to x+7 for style 1.
        this.drawLine(x + offset, y, x + width - offset - 1, y);
        this.drawLine(x + offset, y + height - 1, x + width - offset - 1, y + height - 1);
        this.drawLine(x, y + offset, x, y + height - 1 - offset);
        this.drawLine(x + width - 1, y + offset, x + width - 1, y + height - 1 - offset);
        if (style == 1) {
            this.drawPoint(x + 1, y + 1);
            this.drawPoint(x + 1, y + height - 2);
            this.drawPoint(x + width - 2, y + 1);
            this.drawPoint(x + width - 2, y + height - 2);
        }

    }

    public final void drawRectFrame(int x, int y, int width, int height) {
        this.drawFrame(x, y, width, height, 0);
    }

    public final void fillTiledImage(Image image, int clipX, int clipY, int clipW, int clipH, int anchor) {
        if (image != null) {
            // Tiles start at the rectangle's top-left and step by the image size until they cover
            // it; the clip trims the last row and column.
            int tileWidth = image.getWidth();
            int tileHeight = image.getHeight();
            // The clip is saved first because setClipRect intersects with the top saved entry.
            this.saveClip();
            this.setClipRect(clipX, clipY, clipW, clipH);
            int startX = clipX + this.originX;
            int startY = clipY + this.originY;
            for (int tileX = startX; tileX < startX + clipW; tileX += tileWidth) {
                int tileY;
                for (tileY = startY; tileY < startY + clipH; tileY += tileHeight) {
                    this.graphics.drawImage(image, tileX, tileY, anchor);
                }
            }
            this.restoreClip();
        }
    }

    public final void drawArrowTriangle(int x, int y, int width, int height, int direction) {
        int startX;
        int startY;
        // 4 points left, 8 right, 16 up and 32 down; other values draw nothing. Lines go straight
        // to graphics, so coordinates are absolute.
        if (direction == 4) {
            startX = x + width / 4;
            startY = y + height / 2;

            for (int step = 0; step < width / 2; ++step) {
                this.graphics.drawLine(startX + step, startY - step, startX + step, startY + step);
            }

        } else if (direction == 8) {
            startX = x + width - width / 4;
            startY = y + height / 2;

            for (int step = 0; step < width / 2; ++step) {
                this.graphics.drawLine(startX - step, startY - step, startX - step, startY + step);
            }

        } else if (direction == 16) {
            startX = x + width / 2;
            startY = y + height / 4;

            for (int step = 0; step < height / 2; ++step) {
                this.graphics.drawLine(startX - step, startY + step, startX + step, startY + step);
            }

        } else if (direction == 32) {
            startX = x + width / 2;
            startY = y + height - height / 4;

            for (int step = 0; step < height / 2; ++step) {
                this.graphics.drawLine(startX - step, startY - step, startX + step, startY - step);
            }

        }
    }

    public final void drawRightArrow(int x, int y, int width, int height) {
        // Same shape as direction 8 of drawArrowTriangle, but through drawLine, so coordinates are
        // local.
        int tipX = x + width - width / 4;
        int centerY = y + height / 2;

        for (int step = 0; step < width / 2; ++step) {
            this.drawLine(tipX - step, centerY - step, tipX - step, centerY + step);
        }
    }

    public final void drawRGB(int[] rgbData, int scanlength, int x, int y, int width, int height) {
        // Only the part inside the clip is drawn, as a phone does (MicroEmulator's drawRGB throws
        // for pixels off its image, and the paint that asked would stop there).
        int left = Math.max(x + this.originX, this.graphics.getClipX());
        int top = Math.max(y + this.originY, this.graphics.getClipY());
        int right = Math.min(x + this.originX + width, this.graphics.getClipX() + this.graphics.getClipWidth());
        int bottom = Math.min(y + this.originY + height, this.graphics.getClipY() + this.graphics.getClipHeight());
        if (left < right && top < bottom) {
            // The array offset moves to the clipped corner: scanlength 20, data placed at (5, 5),
            // clip starting at (8, 6) gives 1 * 20 + 3 = 23.
            this.graphics.drawRGB(rgbData, (top - y - this.originY) * scanlength + left - x - this.originX, scanlength, left, top, right - left, bottom - top, true);
        }
    }
}
