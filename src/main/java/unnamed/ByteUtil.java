package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A node of a page's layout tree. It holds its element record (data), its children (records or
 * nodes), and the box of each child relative to this node. The static helpers read and write the
 * packed records: [type][short property length][property id + value ...][payload fields], where
 * a layout (such as Page.LINK_FIELDS) gives the size of each payload field: 1, 2 or 4 bytes, or 5
 * for a short length followed by that many bytes.
 */
public final class ByteUtil {
	public Object[] children = new Object[4];
	public int count = 0;
	public ByteUtil parent = null;
	public byte[] data = null;
	/**
	 * 4095 and 1048575 (all ones in 12 and 20 bits) mark a child box not yet laid out. paint skips
	 * such children, and contentWidth ignores width 4095.
	 */
	public short[] childX = {4095, 4095, 4095, 4095};
	public int[] childY = {1048575, 1048575, 1048575, 1048575};
	public short[] childWidth = {4095, 4095, 4095, 4095};
	public int[] childHeight = {1048575, 1048575, 1048575, 1048575};
	// -32768 marks an empty node that keeps the size its style gives it
	public int widthHint = 0;
	// width of the last layout, or -1 when the node must be laid out again
	private short layoutWidth = -1;
	// where the first line starts (assignText)
	private int startX = 0;
	private int startY = 0;
	// the size of a node without parent (the root); other nodes keep it in the parent's boxes
	private short ownWidth = 0;
	private int ownHeight = 0;
	// how far endLine moved the items of the last line (text-align)
	private int lineShift = 0;

	// ----- record fields -----

	private static int propertyEnd(byte[] rec) {
		if (rec == null || rec.length < 3) {
			return -1;
		}
		// The short at bytes 1-2 is the property block's length, so properties run from 3 to 3 +
		// length. With length 4, payload fields start at 7.
		return 3 + Page.getShort(rec, 1);
	}

	private static int valueAt(byte[] rec, int pos, int size) {
		switch (size) {
			case 1:
				return rec[pos] & 0xff;
			case 2:
				// Only 2-byte values are sign-extended; 1- and 3-byte values read unsigned.
				return (short) Page.getShort(rec, pos);
			case 3:
				return (rec[pos] & 0xff) << 16 | (rec[pos + 1] & 0xff) << 8 | rec[pos + 2] & 0xff;
			case 4:
				return Page.getInt(rec, pos);
			default:
				// a length-prefixed value is given by the offset of its length
				return pos;
		}
	}

	private static int skip(byte[] rec, int pos, int size) {
		if (size == 5) {
			// A length-prefixed value is a 2-byte length and then that many bytes. A negative
			// length takes no bytes.
			return pos + 2 + Math.max(0, Page.getShort(rec, pos));
		}
		return pos + size;
	}

	// Returns property id of the record, or -1 when the record lacks it. A length-prefixed value
	// is given by the offset of its length.
	public static int readField(byte[] rec, int id) {
		int end = propertyEnd(rec);
		int pos = 3;
		while (pos < end) {
			int prop = rec[pos++] & 0xff;
			// Sizes come from PROPERTY_SIZES, and every id met must be in it, since they are
			// needed to step over properties.
			int size = Page.PROPERTY_SIZES[prop];
			if (prop == id) {
				return valueAt(rec, pos, size);
			}
			pos = skip(rec, pos, size);
		}
		// A stored value of -1 reads the same as an absent property.
		return -1;
	}

	private static int fieldOffset(byte[] rec, byte[] layout, int field) {
		int pos = propertyEnd(rec);
		// Every earlier field is stepped over, so a length-prefixed field shifts all later fields.
		for (int k = 0; k < field; k++) {
			pos = skip(rec, pos, layout[k]);
		}
		return pos;
	}

	// Payload field of the record by its layout; a length-prefixed field gives the offset of its
	// length.
	public static int readIntAttr(byte[] rec, byte[] layout, int field) {
		return valueAt(rec, fieldOffset(rec, layout, field), layout[field]);
	}

	public static String stringAttr(byte[] rec, byte[] layout, int field) {
		int pos = fieldOffset(rec, layout, field);
		int length = Page.getShort(rec, pos);
		// A negative length stands for null.
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		System.arraycopy(rec, pos + 2, bytes, 0, length);
		return StringUtil.bytesToString(bytes);
	}

	public static void appendAttr(byte[] rec, byte[] layout, int field, StringBuffer buffer) {
		String text = stringAttr(rec, layout, field);
		if (text != null) {
			buffer.append(text);
		}
	}

	public static void writeField(byte[] rec, byte[] layout, int field, int value) {
		int pos = fieldOffset(rec, layout, field);
		// Length-prefixed fields are not written, so a record's size never changes here.
		switch (layout[field]) {
			case 1:
				rec[pos] = (byte) value;
				break;
			case 2:
				Page.putShort(rec, pos, (short) value);
				break;
			case 3:
				rec[pos] = (byte) (value >> 16);
				rec[pos + 1] = (byte) (value >> 8);
				rec[pos + 2] = (byte) value;
				break;
			case 4:
				Page.putInt(rec, pos, value);
				break;
			default:
				break;
		}
	}

	// ----- frame records (type 25): mode bit 1 marks the frame checked, bit 2 hides it -----

	public static boolean isCollapsed(byte[] rec) {
		return (readIntAttr(rec, Page.SHORT_BYTE_LAYOUT, 1) & 2) != 0;
	}

	public static void collapse(byte[] rec) {
		writeField(rec, Page.SHORT_BYTE_LAYOUT, 1, readIntAttr(rec, Page.SHORT_BYTE_LAYOUT, 1) | 2);
	}

	public static void expand(byte[] rec) {
		writeField(rec, Page.SHORT_BYTE_LAYOUT, 1, readIntAttr(rec, Page.SHORT_BYTE_LAYOUT, 1) & ~2);
	}

	public static boolean isChecked(byte[] rec) {
		return (readIntAttr(rec, Page.SHORT_BYTE_LAYOUT, 1) & 1) != 0;
	}

	public static void check(byte[] rec) {
		writeField(rec, Page.SHORT_BYTE_LAYOUT, 1, readIntAttr(rec, Page.SHORT_BYTE_LAYOUT, 1) | 1);
	}

	public static void uncheck(byte[] rec) {
		writeField(rec, Page.SHORT_BYTE_LAYOUT, 1, readIntAttr(rec, Page.SHORT_BYTE_LAYOUT, 1) & ~1);
	}

	public final boolean isExpanded() {
		return data != null && data[0] == 25 && !isCollapsed(data);
	}

	public final void collapse() {
		if (isExpanded()) {
			collapse(data);
			// Ancestors must be laid out again, because the frame now takes no space.
			invalidate(-1);
		}
	}

	// ----- styles -----

	// The interned style of the record (property 0), or -1 for the default style.
	public static int styleOf(byte[] rec) {
		return readField(rec, 0);
	}

	// Style property in pixels; percentages are taken of base.
	public static int styleValue(int property, int style, Page page, int base) {
		if (page.cookieStore == null) {
			return 0;
		}
		return page.cookieStore.toPixels(style, property, base);
	}

	// The style that applies to child index: its own, else the nearest enclosing node's.
	private int styleAt(int index) {
		int style = -1;
		if (index >= 0 && index < count) {
			style = styleOf(Page.nodeBytes(this, index));
		}
		// With no style of its own, the nearest ancestor with one decides.
		for (ByteUtil node = this; style == -1 && node != null; node = node.parent) {
			style = styleOf(node.data);
		}
		return style;
	}

	private int fontAt(Page page, int index) {
		return fontFor(page, styleAt(index));
	}

	// The font of a style: property 7 is its size class (PropertyCodec.fontSizeOf: 0/1 small,
	// 2/3 medium, 4/5 large, odd ones bold); the page's font for the default style.
	public static int fontFor(Page page, int style) {
		int font;
		if (style == -1 || page.cookieStore == null || (font = page.cookieStore.readValue(style, 7)) < 0) {
			return page.fontStyle;
		}
		// This maps to the MIDP Font size and bold bits: class 0 gives 8, class 3 gives 1 and
		// class 5 gives 17.
		return (font & 1) | (font < 2 ? 8 : font < 4 ? 0 : 16);
	}

	// ----- text records (type 0, or 32 once wrapped over several lines) -----

	public static String textOf(byte[] rec, Page page) {
		String text = page.getString((short) readIntAttr(rec, Page.LINK_TAG, 0));
		return text == null ? "" : text;
	}

	private static int segmentSlot(byte[] rec) {
		return readIntAttr(rec, Page.LINK_TAG, 1);
	}

	// A wrapped text keeps, under its slot, the end of each line (linkRects), the left of each
	// line (linkTargets) and the top of each line (linkAlts), in this node's coordinates.
	public final short[] segmentXs(int index, Page page) {
		return (short[]) page.linkTargets.elementAt(segmentSlot(Page.nodeBytes(this, index)));
	}

	public final int[] segmentYs(int index, Page page) {
		return (int[]) page.linkAlts.elementAt(segmentSlot(Page.nodeBytes(this, index)));
	}

	private static short[] lineEnds(byte[] rec, Page page) {
		return (short[]) page.linkRects.elementAt(segmentSlot(rec));
	}

	public final short[] segmentWidths(int index, Page page) {
		byte[] rec = Page.nodeBytes(this, index);
		String text = textOf(rec, page);
		int font = fontAt(page, index);
		short[] ends = lineEnds(rec, page);
		short[] widths = new short[ends.length];
		int from = 0;
		for (int n = 0; n < ends.length; n++) {
			widths[n] = (short) StringUtil.textWidth(font, text.substring(from, Math.min(ends[n], text.length())));
			from = ends[n];
		}
		return widths;
	}

	public final int[] segmentHeights(int index, Page page) {
		int[] heights = new int[lineEnds(Page.nodeBytes(this, index), page).length];
		int height = StringUtil.fontHeight(fontAt(page, index));
		for (int n = 0; n < heights.length; n++) {
			heights[n] = height;
		}
		return heights;
	}

	private static int skipSpaces(String text, int from) {
		while (from < text.length() && text.charAt(from) == ' ') {
			from++;
		}
		return from;
	}

	// ----- tree -----

	public final int indexOf(Object child) {
		for (int k = 0; k < count; k++) {
			if (children[k] == child) {
				return k;
			}
		}
		return -1;
	}

	public final boolean isEmpty() {
		return count == 0;
	}

	// Drops the last layout of this node (tables keep their column widths until then).
	public final void reset() {
		layoutWidth = -1;
	}

	public final void invalidate(int index) {
		for (ByteUtil node = this; node != null; node = node.parent) {
			// A child's new size moves its siblings and resizes each ancestor, so the whole chain
			// loses its layout.
			node.layoutWidth = -1;
		}
	}

	public final void updateChild(int index) {
		invalidate(index);
	}

	// Sets where the first line of this node starts.
	public final void assignText(int x, int y) {
		startX = x;
		startY = y;
	}

	public final void setChildBounds(int index, int x, int y, int width, int height) {
		childX[index] = (short) x;
		childY[index] = y;
		childWidth[index] = (short) width;
		childHeight[index] = height;
	}

	public final void setBounds(Page page, int x, int y, int width, int height) {
		int index;
		// A child's box lives in its parent's arrays. Only a node without parent, or one missing
		// from it, keeps its own size.
		if (parent != null && (index = parent.indexOf(this)) != -1) {
			parent.setChildBounds(index, x, y, width, height);
		} else {
			resize(page, width, height);
		}
	}

	public final void resize(Page page, int width, int height) {
		int index;
		if (parent != null && (index = parent.indexOf(this)) != -1) {
			parent.childWidth[index] = (short) width;
			parent.childHeight[index] = height;
		} else {
			ownWidth = (short) width;
			ownHeight = height;
		}
	}

	public static int widthOf(ByteUtil node, Page page) {
		int index;
		if (node.parent != null && (index = node.parent.indexOf(node)) != -1) {
			return node.parent.childWidth[index];
		}
		return node.ownWidth;
	}

	public static int heightOf(ByteUtil node, Page page) {
		int index;
		if (node.parent != null && (index = node.parent.indexOf(node)) != -1) {
			return node.parent.childHeight[index];
		}
		return node.ownHeight;
	}

	public static int widthOf(Page page, ByteUtil node, int index) {
		return node.childWidth[index];
	}

	public static int heightOf(Page page, ByteUtil node, int index) {
		return node.childHeight[index];
	}

	// Position of the node inside its parent.
	public static int offsetX(ByteUtil node) {
		int index;
		if (node.parent != null && (index = node.parent.indexOf(node)) != -1) {
			return node.parent.childX[index];
		}
		return 0;
	}

	public static int offsetY(ByteUtil node) {
		int index;
		if (node.parent != null && (index = node.parent.indexOf(node)) != -1) {
			return node.parent.childY[index];
		}
		return 0;
	}

	// ----- layout -----

	// Lays the children out in lines within width. Pass 0 keeps nodes laid out at the same width;
	// pass 1 lays out everything again.
	public final void layout(short width, int pass, Page page) {
		// Pass 0 keeps a node already laid out at this width, which is what makes reset and
		// invalidate matter.
		if (pass == 0 && layoutWidth == width) {
			return;
		}
		layoutWidth = width;
		int style = styleOf(data);
		int top = styleValue(38, style, page, width);
		int right = styleValue(39, style, page, width);
		int bottom = styleValue(40, style, page, width);
		int left = styleValue(41, style, page, width);
		// At least 1, so text fitting and cell widths never work with zero or negative width.
		int inner = Math.max(1, width - left - right);
		int height;
		if (data != null && data[0] == 19) {
			// A table adds its own top and bottom padding. A row is laid out as one column without
			// padding. Flow gets top through its start y, so only bottom is added here.
			height = top + layoutTable(inner, left, top, pass, page) + bottom;
		} else if (data != null && data[0] == 20) {
			height = layoutRow(inner, 1, pass, page);
		} else {
			height = layoutFlow(inner, left, top, pass, page) + bottom;
		}
		// Style property 43 can only raise the height, never lower it.
		int styled = styleValue(43, style, page, 0);
		if (styled > height) {
			height = styled;
		}
		resize(page, width, height);
	}

	private int layoutFlow(int inner, int left, int top, int pass, Page page) {
		int x = left + startX;
		int y = top + startY;
		int lineStart = 0;
		int lineHeight = 0;
		int right = left + inner;
		for (int k = 0; k < count; k++) {
			byte[] rec = Page.nodeBytes(this, k);
			int type = rec[0];
			if (children[k] instanceof ByteUtil) {
				ByteUtil node = (ByteUtil) children[k];
				if (type == 25 && isCollapsed(rec)) {
					setChildBounds(k, x, y, 0, 0);
					continue;
				}
				if (type == 33) {
					node.layout((short) inner, pass, page);
					int w = node.contentWidth();
					// An inline block breaks the line only when it is not at the line's start and
					// would pass right.
					if (x > left && x + w > right) {
						y = endLine(lineStart, k, y, lineHeight, right - x, page);
						x = left;
						lineHeight = 0;
						lineStart = k;
					}
					childX[k] = (short) x;
					childY[k] = y;
					childWidth[k] = (short) w;
					x += w;
					lineHeight = Math.max(lineHeight, childHeight[k]);
					continue;
				}
				// A block child first ends the current line. It takes the full inner width, or
				// style 42 when that is smaller.
				if (x > left || lineHeight > 0) {
					y = endLine(lineStart, k, y, lineHeight, right - x, page);
				}
				int w = inner;
				int styled = styleValue(42, styleOf(rec), page, inner);
				if (styled > 0 && styled < inner) {
					w = styled;
				}
				childX[k] = (short) left;
				childY[k] = y;
				node.layout((short) w, pass, page);
				// node.layout wrote the child's height into childHeight[k] through resize.
				y += childHeight[k];
				x = left;
				lineHeight = 0;
				lineStart = k + 1;
				continue;
			}
			switch (type) {
				case 2:
					// A line break keeps even an empty line one font height tall.
					if (lineHeight == 0) {
						lineHeight = StringUtil.fontHeight(fontAt(page, k));
					}
					setChildBounds(k, x, y, 0, lineHeight);
					y = endLine(lineStart, k + 1, y, lineHeight, right - x, page);
					x = left;
					lineHeight = 0;
					lineStart = k + 1;
					break;
				case 0:
				case 32: {
					int font = fontAt(page, k);
					String text = textOf(rec, page);
					int fontHeight = StringUtil.fontHeight(font);
					int width = StringUtil.textWidth(font, text);
					// Text that fits stays one line (type 0) and gives up any wrap slot.
					if (x + width <= right) {
						rec[0] = 0;
						writeField(rec, Page.LINK_TAG, 1, -1);
						setChildBounds(k, x, y, width, fontHeight);
						x += width;
						lineHeight = Math.max(lineHeight, fontHeight);
						break;
					}
					// wraps over lines: the first line goes on the current line, the rest below
					short[] xs = new short[text.length() + 1];
					short[] widths = new short[xs.length];
					int[] ys = new int[xs.length];
					int[] ends = new int[xs.length];
					int lines = 0;
					int from = 0;
					while (from < text.length()) {
						int end = fitChars(text, from, right - x, font, x > left);
						// spaces that don't fit end the line, as after any line, and the text goes
						// on at the next line's start
						if (end == from && text.charAt(from) != ' ') {
							// A word that doesn't fit mid-line moves to the next line and is
							// fitted again. At a line's start at least one character is taken, so
							// the loop always advances.
							if (x > left) {
								y = endLine(lineStart, k, y, lineHeight, right - x, page);
								lineStart = k;
								x = left;
								lineHeight = 0;
								continue;
							}
							end = from + 1;
						}
						int w = StringUtil.textWidth(font, text.substring(from, end));
						xs[lines] = (short) x;
						ys[lines] = y;
						widths[lines] = (short) w;
						lines++;
						x += w;
						lineHeight = Math.max(lineHeight, fontHeight);
						// a line ends after the spaces that follow it; the next one starts there
						from = skipSpaces(text, end);
						ends[lines - 1] = from;
						if (from < text.length()) {
							y = endLine(lineStart, k, y, lineHeight, right - x, page);
							// endLine stops before this text, so the shift it just set is added to
							// this line's left here.
							xs[lines - 1] += lineShift;
							lineStart = k;
							x = left;
							lineHeight = 0;
						}
					}
					short[] lineEnds = new short[lines];
					short[] lineXs = new short[lines];
					int[] lineYs = new int[lines];
					int minX = right;
					int maxX = left;
					for (int n = 0; n < lines; n++) {
						lineEnds[n] = (short) ends[n];
						lineXs[n] = xs[n];
						lineYs[n] = ys[n];
						minX = Math.min(minX, xs[n]);
						maxX = Math.max(maxX, xs[n] + widths[n]);
					}
					int slot = segmentSlot(rec);
					// The three vectors grow together, so one slot indexes all of them. A slot is
					// reused only when the record was already wrapped and the slot is still in
					// range.
					if (rec[0] != 32 || slot < 0 || slot >= page.linkRects.size()) {
						slot = page.linkRects.size();
						page.linkRects.addElement(lineEnds);
						page.linkTargets.addElement(lineXs);
						page.linkAlts.addElement(lineYs);
					} else {
						page.linkRects.setElementAt(lineEnds, slot);
						page.linkTargets.setElementAt(lineXs, slot);
						page.linkAlts.setElementAt(lineYs, slot);
					}
					rec[0] = 32;
					writeField(rec, Page.LINK_TAG, 1, slot);
					// The box bounds all lines: from the lowest line start to the furthest line
					// end.
					setChildBounds(k, minX, ys[0], maxX - minX, ys[lines - 1] - ys[0] + fontHeight);
					break;
				}
				case 14:
				case 15:
				case 18:
				case 22:
				case 23:
				case 24:
				case 26:
				case 27:
				case 30:
					// These records take no space in the flow.
					setChildBounds(k, x, y, 0, 0);
					break;
				default: {
					int w = childWidth[k];
					int h = childHeight[k];
					int[] image = type == 3 || type == 17 ? imageSize(page, rec) : null;
					if (image != null && image[0] > 0 && image[1] > 0) {
						w = image[0];
						h = image[1];
					}
					// the program's own widgets (Pane.addElement) may take their width from the style
					int styled = type >= 42 ? styleValue(42, styleOf(rec), page, inner) : 0;
					if (styled > 0) {
						w = styled;
					}
					if ((type == 43 || type == 46) && h == 0) {
						// a choice or switch row (Pane.addOption, addToggle): as tall as Pane measures it
						w = w > 0 ? w : inner;
						h = Pane.measureElement(rec, page, w, 12);
					}
					// A size still unset falls back to 12 px.
					if (w == 4095) {
						w = 12;
					}
					if (h == 1048575) {
						h = 12;
					}
					// Only type 28 may be wider than the inner width.
					if (w > inner && type != 28) {
						w = inner;
					}
					if (x > left && x + w > right) {
						y = endLine(lineStart, k, y, lineHeight, right - x, page);
						lineStart = k;
						x = left;
						lineHeight = 0;
					}
					setChildBounds(k, x, y, w, h);
					x += w;
					lineHeight = Math.max(lineHeight, h);
					break;
				}
			}
		}
		if (x > left || lineHeight > 0) {
			y = endLine(lineStart, count, y, lineHeight, right - x, page);
		}
		return y;
	}

	// The size of an image record once its data is in (ImageLoader.imageSize), else null.
	private static int[] imageSize(Page page, byte[] rec) {
		int slot = readIntAttr(rec, rec[0] == 3 ? Page.LINK_FIELDS : Page.ACTION_FIELDS, 0);
		if (slot < 0 || slot >= page.cachedItems.size() || page.cachedItems.elementAt(slot) == null) {
			return null;
		}
		int index = page.isAnimated(slot) ? page.currentFrameOf(slot) : ((Integer) page.cachedItems.elementAt(slot)).intValue();
		return ImageLoader.imageSize(page, rec, index, -1, -1);
	}

	// Aligns the items of a finished line on its bottom, and moves them right by the space the
	// line leaves when the node's text-align (property 16) is right (57), by half of it when it is
	// center (8); lineShift keeps how far. Returns the top of the next line.
	private int endLine(int from, int to, int y, int lineHeight, int space, Page page) {
		int style = styleAt(-1);
		int align = style == -1 || page.cookieStore == null ? 0 : page.cookieStore.readValue(style, 16);
		// The space left is shifted fully when aligned right and by half when centred: 40 px spare
		// gives 40 or 20.
		lineShift = space <= 0 ? 0 : align == 57 ? space : align == 8 ? space / 2 : 0;
		for (int k = from; k < to; k++) {
			byte[] rec = Page.nodeBytes(this, k);
			if (children[k] instanceof ByteUtil || rec[0] != 32) {
				// Only items whose top is this line's top move. The shift comes before the
				// lowering, so both tests still see y.
				if (childY[k] == y) {
					childX[k] += lineShift;
				}
				// Items shorter than the line drop to its bottom; nested nodes keep their top.
				if (childY[k] == y && childHeight[k] < lineHeight && !(children[k] instanceof ByteUtil)) {
					childY[k] = y + lineHeight - childHeight[k];
				}
				continue;
			}
			// a wrapped text ends on this line: its last line moves
			short[] xs = segmentXs(k, page);
			int[] ys = segmentYs(k, page);
			for (int n = 0; n < xs.length; n++) {
				// Only the wrapped text's segment on this line moves, and its box widens to cover
				// it.
				if (ys[n] == y && lineShift != 0) {
					xs[n] += lineShift;
					childWidth[k] = (short) (Math.max(childX[k] + childWidth[k], xs[n] + segmentWidths(k, page)[n]) - childX[k]);
				}
			}
		}
		return y + lineHeight;
	}

	// End of the longest run from index from that fits in width, broken after a space if it can;
	// a word is broken inside only at a line's start (midLine false), else it waits for the next line.
	private static int fitChars(String text, int from, int width, int font, boolean midLine) {
		int end = from;
		int lastSpace = -1;
		while (end < text.length()
				&& StringUtil.textWidth(font, text.substring(from, end + 1)) <= width) {
			if (text.charAt(end) == ' ') {
				lastSpace = end + 1;
			}
			end++;
		}
		// The break comes after the last space that fits: for "ab cd" where "ab c" fits, it
		// returns 3. Mid-line with no space it returns from, so the word goes to the next line. At
		// a line's start the word is cut where it stops fitting.
		if (end < text.length() && (lastSpace > from || midLine)) {
			return Math.max(lastSpace, from);
		}
		return end;
	}

	private int contentWidth() {
		int width = 0;
		for (int k = 0; k < count; k++) {
			if (childWidth[k] != 4095) {
				width = Math.max(width, childX[k] + childWidth[k]);
			}
		}
		return width;
	}

	// A cell's span byte: 0x80 | columns, or the number of rows.
	private static int columnsOf(byte[] rec) {
		int span = readIntAttr(rec, Page.BYTE_LAYOUT, 0);
		// 0x82 gives 2 columns. 0x80, or a byte without the high bit, gives 1.
		return (span & 0x80) != 0 ? Math.max(1, span & 0x7f) : 1;
	}

	private int layoutTable(int inner, int left, int top, int pass, Page page) {
		int columns = 1;
		// The column count is the widest row, counting spans.
		for (int k = 0; k < count; k++) {
			if (children[k] instanceof ByteUtil) {
				ByteUtil row = (ByteUtil) children[k];
				int cells = 0;
				for (int c = 0; c < row.count; c++) {
					cells += columnsOf(Page.nodeBytes(row, c));
				}
				columns = Math.max(columns, cells);
			}
		}
		int y = top;
		for (int k = 0; k < count; k++) {
			if (children[k] instanceof ByteUtil) {
				ByteUtil row = (ByteUtil) children[k];
				int height = row.layoutRow(inner, columns, pass, page);
				// layoutRow bypasses layout, so the width is recorded here for the pass-0 check.
				row.layoutWidth = (short) inner;
				setChildBounds(k, left, y, inner, height);
			} else {
				setChildBounds(k, left, y, 0, 0);
			}
			y += childHeight[k];
		}
		return y - top;
	}

	// Lays the cells of a table row side by side; returns the row height.
	private int layoutRow(int width, int columns, int pass, Page page) {
		int x = 0;
		int height = 0;
		for (int k = 0; k < count; k++) {
			if (children[k] instanceof ByteUtil) {
				ByteUtil cell = (ByteUtil) children[k];
				// Width 300 over 3 columns gives 200 to a cell spanning 2. Pixels lost to the
				// division stay unused.
				int w = width * columnsOf(cell.data) / columns;
				childX[k] = (short) x;
				childY[k] = 0;
				// the cell's box holds the row height, so the cell is measured again
				cell.reset();
				cell.layout((short) Math.max(1, w), pass, page);
				x += w;
				height = Math.max(height, childHeight[k]);
			} else {
				setChildBounds(k, x, 0, 0, 0);
			}
		}
		for (int k = 0; k < count; k++) {
			// Every child of the row, cell or not, takes the row height.
			childHeight[k] = height;
		}
		return height;
	}

	// ----- paint -----

	// Paints the part of the subtree inside the rectangle (in this node's coordinates).
	public final void paint(OffsetGraphics g, Page page, int x, int y, int width, int height, int flags) {
		int style = styleOf(data);
		if (style != -1 && page.cookieStore != null && page.cookieStore.propertyType(style, 0) == 17) {
			int background = page.cookieStore.readValue(style, 0);
			if ((background & 0xff000000) != 0) {
				g.setColor(background & 0xffffff);
				// a block's background covers its own box; the page's (the root, or the body when the
				// root holds only that) all it is handed
				boolean own = parent != null && (parent.parent != null || parent.count > 1);
				int left = own ? Math.max(x, 0) : x;
				int top = own ? Math.max(y, 0) : y;
				g.fillRect(left, top, (own ? Math.min(x + width, widthOf(this, page)) : x + width) - left,
						(own ? Math.min(y + height, heightOf(this, page)) : y + height) - top);
			}
		}
		for (int k = 0; k < count; k++) {
			if (childWidth[k] == 4095 || childHeight[k] == 1048575) {
				continue;
			}
			int cx = childX[k];
			int cy = childY[k];
			int cw = childWidth[k];
			int ch = childHeight[k];
			if (children[k] instanceof ByteUtil) {
				ByteUtil node = (ByteUtil) children[k];
				if (node.data[0] == 25 && isCollapsed(node.data)) {
					continue;
				}
				if (StringUtil.intersects(cx, cy, cw, ch, x, y, width, height)) {
					// The child paints in its own coordinates, so the rectangle is shifted by the
					// same amount.
					g.translate(cx, cy);
					node.paint(g, page, x - cx, y - cy, width, height, flags);
					g.translate(-cx, -cy);
				}
				continue;
			}
			byte[] rec = (byte[]) children[k];
			// Wrapped text is tested line by line, since its bounding box can cover much more.
			if (rec[0] == 32) {
				paintLines(g, page, k, rec, x, y, width, height);
				continue;
			}
			if (!StringUtil.intersects(cx, cy, cw, ch, x, y, width, height)) {
				continue;
			}
			paintItem(g, page, k, rec, cx, cy, cw, ch);
		}
	}

	private int colorAt(Page page, int index) {
		int style = styleAt(index);
		if (style == -1 || page.cookieStore == null) {
			return 0;
		}
		return page.cookieStore.readValue(style, 4) & 0xffffff;
	}

	private void paintLines(OffsetGraphics g, Page page, int index, byte[] rec, int x, int y, int width,
			int height) {
		String text = textOf(rec, page);
		short[] xs = segmentXs(index, page);
		int[] ys = segmentYs(index, page);
		short[] widths = segmentWidths(index, page);
		short[] ends = lineEnds(rec, page);
		int lineHeight = StringUtil.fontHeight(fontAt(page, index));
		g.setColor(colorAt(page, index));
		g.setFontStyle(fontAt(page, index));
		int from = 0;
		for (int n = 0; n < xs.length; n++) {
			if (StringUtil.intersects(xs[n], ys[n], widths[n], lineHeight, x, y, width, height)) {
				g.drawText(text.substring(from, Math.min(ends[n], text.length())), xs[n], ys[n]);
			}
			from = ends[n];
		}
	}

	// What a select shows in its box: the labels of its chosen options (type-10 rows from its
	// offset in the form's row), or null.
	private static String chosenLabels(Page page, byte[] rec) {
		char[] chosen = FormParams.readCharsMode(page.resourceLists, rec, 1);
		Vector rows = page.bytecodeTable.getRowsFor(rec);
		if (chosen == null || rows == null) {
			return null;
		}
		StringBuffer labels = new StringBuffer();
		for (int n = 0; n < chosen.length; n++) {
			// The option's row is the select's offset plus the chosen index; rows past the end are
			// skipped.
			int row = readIntAttr(rec, Page.SHORT_PAIR_LAYOUT, 0) + chosen[n];
			byte[] option = row < rows.size() ? (byte[]) rows.elementAt(row) : null;
			if (option != null && option[0] == 10) {
				// Every label but the first gets ", " before it.
				appendAttr(option, Page.OPTION_FIELDS, 0, labels.append(labels.length() > 0 ? ", " : ""));
			}
		}
		return labels.toString();
	}

	private void paintItem(OffsetGraphics g, Page page, int index, byte[] rec, int x, int y, int width,
			int height) {
		int color = colorAt(page, index);
		switch (rec[0]) {
			case 0:
				g.setColor(color);
				g.setFontStyle(fontAt(page, index));
				g.drawText(textOf(rec, page), x, y);
				break;
			case 3:
			case 17: {
				int slot = readIntAttr(rec, rec[0] == 3 ? Page.LINK_FIELDS : Page.ACTION_FIELDS, 0);
				Image image = ImageLoader.getImage(page, this, index, 0, slot, new int[]{width, height}, true);
				if (image != null) {
					g.drawImage2(image, x, y, 20);
				} else {
					g.setColor(0x999999);
					g.drawRect(x, y, width - 1, height - 1);
				}
				break;
			}
			case 4:
			case 5: {
				g.setColor(0xffffff);
				g.fillRect(x, y, width, height);
				g.setColor(0x666666);
				g.drawRect(x, y, width - 1, height - 1);
				// a checked box or radio reads its value; an unchecked one reads null
				if (page.bytecodeTable != null && page.bytecodeTable.readString(rec) != null) {
					g.setColor(color);
					g.fillRect(x + 4, y + 4, width - 8, height - 8);
				}
				break;
			}
			case 6:
			case 7:
			case 9:
			case 13: {
				g.setColor(rec[0] == 13 ? 0xdddddd : 0xffffff);
				g.fillRect(x, y, width, height);
				g.setColor(0x666666);
				g.drawRect(x, y, width - 1, height - 1);
				String label = page.bytecodeTable == null ? null : rec[0] == 9 ? chosenLabels(page, rec) : page.bytecodeTable.readString(rec);
				if (label != null && rec[0] == 7 && readIntAttr(rec, Page.INPUT_FIELDS, 2) == 3) {
					// a password field shows a '*' for each character, as its editor does
					label = new String(new char[label.length()]).replace('\0', '*');
				}
				if (label != null) {
					g.setColor(color);
					g.setFontStyle(fontAt(page, index));
					g.saveClip();
					// The clip keeps the label inside the box with 2 px side margins. saveClip and
					// restoreClip keep the caller's clip.
					g.setClipRect(x + 2, y, width - 4, height);
					g.drawText(label, x + 2, y + 2);
					g.restoreClip();
				}
				break;
			}
			case 12:
			case 31:
				g.setColor(color);
				g.fillRect(x, y, width, height);
				break;
			default:
				// the program's own widgets (Pane.addElement kinds 42 and up)
				if (rec[0] >= 42) {
					Pane.paintElement(g, rec, new int[]{x, y, width, height}, page);
				}
				break;
		}
	}
}
