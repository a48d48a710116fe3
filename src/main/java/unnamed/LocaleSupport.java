/*
 * Keeps a 32-row key binding table and a full-screen editor for it; each row pairs an action code
 * with the key value bound to it. Static methods fill the table with per-layout defaults, persist
 * it through read and write, and translate between key values, action codes, charMap text ids and
 * labels. An instance shows the editor once setSize sets the shared active flag; paint, handleKey
 * and handlePointer then draw and edit rows through cursor and scrollOffset. handleCommand saves,
 * restores defaults or reloads, and reset hides the editor again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LocaleSupport {
	/**
	 * Layout: -1 unset, 0 default, 1 alternate; it picks the defaults loadKeyMap writes and the
	 * overrides in normalizeKey and handleKey.
	 */
	private static int layout = -1;
	public static boolean extendedKeys = false;
	public static boolean autoDetect = true;
	public static boolean fallbackEnabled = true;
	/**
	 * Count of leading keyMap rows that write saves; read sets it from the stream, initState sets
	 * 32, and loadKeyMap leaves it alone.
	 */
	private static int entryCount = 0;
	/**
	 * Rows of {action code, key value}; hasKeyCode never matches the value -99999.
	 */
	private static int[][] keyMap = null;
	/**
	 * Rows of {action code, text id}, built once; lookups that miss return -8888, which some rows
	 * also hold.
	 */
	private static int[][] charMap = null;
	private static boolean pendingInit = true;

	// Instance fields
	private App canvas;
	/**
	 * Index of the selected keyMap row; scrollOffset is the first row drawn, and visibleRows is
	 * set by setSize.
	 */
	private int cursor = 0;
	private int scrollOffset = 0;
	private int visibleRows = 0;
	private int rowHeight;
	private int width;
	private int height;
	/**
	 * Set by a '#' press in the default layout so the next key is stored offset; holdStart lets it
	 * lapse after 50000 ms.
	 */
	private boolean holdActive = false;
	private long holdStart;
	/**
	 * Static, so all instances share it: true from setSize until reset, and paint draws nothing
	 * while it is false.
	 */
	public static boolean active = false;
	public TaggedCommand leftCommand;
	public TaggedCommand rightCommand;
	private int pointerX = 0;

	/**
	 * Defaults are built only when no rows are in use. A nonzero entryCount means read
	 * restored rows or initState ran.
	 */
	public static void ensureKeyMap() {
		if (entryCount > 0) {
			return;
		}
		loadKeyMap();
	}

	/**
	 * Overwrites all 32 rows with the current layout's defaults, allocating the table on first
	 * use; with layout unset or any other value nothing is written and keyMap may stay null. Both
	 * layouts use the same 32 action codes as charMap, in a different order, and each leaves nine
	 * rows at -99999.
	 */
	public static void loadKeyMap() {
		switch (layout) {
			case 0:
				if (keyMap == null) {
					keyMap = new int[32][2];
				}
				keyMap[0] = new int[] { -2001, '0' };
				keyMap[1] = new int[] { -2003, '1' };
				keyMap[2] = new int[] { -2031, '2' };
				keyMap[3] = new int[] { -2010, '3' };
				keyMap[4] = new int[] { -2033, '4' };
				keyMap[5] = new int[] { -2035, '5' };
				keyMap[6] = new int[] { -2034, '6' };
				keyMap[7] = new int[] { -2005, '7' };
				keyMap[8] = new int[] { -2032, '8' };
				keyMap[9] = new int[] { -2004, '9' };
				keyMap[10] = new int[] { -2002, '*' };
				// addKeyItems reads -0x418 to -0x421 as its items 0. to 9. and -0x412, -0x40b as
				// its * and # items.
				keyMap[11] = new int[] { -2006, -0x418 };
				keyMap[12] = new int[] { -2007, -0x419 };
				keyMap[13] = new int[] { -2008, -0x41a };
				keyMap[14] = new int[] { -2009, -0x41b };
				keyMap[15] = new int[] { -2012, -0x41c };
				keyMap[16] = new int[] { -2013, -0x41d };
				keyMap[17] = new int[] { -2011, -0x41e };
				keyMap[18] = new int[] { -2014, -0x41f };
				keyMap[19] = new int[] { -2015, -0x420 };
				keyMap[20] = new int[] { -2016, -0x421 };
				keyMap[21] = new int[] { -2017, -0x412 };
				keyMap[22] = new int[] { -2018, -0x40b };
				keyMap[23] = new int[] { -2019, -99999 };
				keyMap[24] = new int[] { -2021, -99999 };
				keyMap[25] = new int[] { -2020, -99999 };
				keyMap[26] = new int[] { -2022, -99999 };
				keyMap[27] = new int[] { -2023, -99999 };
				keyMap[28] = new int[] { -2024, -99999 };
				keyMap[29] = new int[] { -2026, -99999 };
				keyMap[30] = new int[] { -2029, -99999 };
				keyMap[31] = new int[] { -2036, -99999 };
				break;

			case 1:
				if (keyMap == null) {
					keyMap = new int[32][2];
				}
				keyMap[0] = new int[] { -2001, 'm' };
				keyMap[1] = new int[] { -2003, 'r' };
				keyMap[2] = new int[] { -2031, 't' };
				keyMap[3] = new int[] { -2010, 'y' };
				keyMap[4] = new int[] { -2033, 'f' };
				keyMap[5] = new int[] { -2035, 'g' };
				keyMap[6] = new int[] { -2034, 'h' };
				keyMap[7] = new int[] { -2005, 'v' };
				keyMap[8] = new int[] { -2032, 'b' };
				keyMap[9] = new int[] { -2004, 'n' };
				keyMap[10] = new int[] { -2002, 'u' };
				keyMap[11] = new int[] { -2036, 'i' };
				keyMap[12] = new int[] { -2006, 'o' };
				keyMap[13] = new int[] { -2007, 'j' };
				keyMap[14] = new int[] { -2008, 'k' };
				keyMap[15] = new int[] { -2009, -99999 };
				keyMap[16] = new int[] { -2012, 'a' };
				keyMap[17] = new int[] { -2013, 's' };
				keyMap[18] = new int[] { -2011, -99999 };
				keyMap[19] = new int[] { -2014, -99999 };
				keyMap[20] = new int[] { -2015, 'c' };
				keyMap[21] = new int[] { -2016, -99999 };
				keyMap[22] = new int[] { -2017, 'l' };
				keyMap[23] = new int[] { -2018, 'q' };
				keyMap[24] = new int[] { -2019, 'e' };
				keyMap[25] = new int[] { -2021, 'p' };
				keyMap[26] = new int[] { -2022, -99999 };
				keyMap[27] = new int[] { -2023, 'd' };
				keyMap[28] = new int[] { -2024, -99999 };
				keyMap[29] = new int[] { -2026, -99999 };
				keyMap[30] = new int[] { -2020, -99999 };
				keyMap[31] = new int[] { -2029, -99999 };

			default:
				break;
		}
	}

	public static void setCodePage(int layout) {
		LocaleSupport.layout = layout;
	}

	public static int getCodePage() {
		return layout;
	}

	public static boolean isAlternateLayout() {
		if (layout == 1) {
			return true;
		}
		return false;
	}

	public static boolean isDefaultLayout() {
		if (layout == 0) {
			return true;
		}
		return false;
	}

	public static boolean isUnset() {
		if (layout == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces rows 0 to count-1 and leaves the rest as they were; a zero count changes no row,
	 * and the count must not exceed 32, the table size.
	 */
	public static void read(DataInputStream stream) throws IOException {
		if (stream == null) {
			return;
		}
		if ((entryCount = stream.readInt()) != 0) {
			if (keyMap == null) {
				keyMap = new int[32][2];
			}

			for (int i = 0; i < entryCount; i++) {
				keyMap[i][0] = stream.readInt();
				keyMap[i][1] = stream.readInt();
			}
		}
	}

	/**
	 * Writes the format read reads: an int count, then count pairs of (action code, key
	 * value). The two methods must change together.
	 */
	public static void write(DataOutputStream stream) throws IOException {
		if (stream == null) {
			return;
		}
		stream.writeInt(entryCount);
		for (int i = 0; i < entryCount; i++) {
			stream.writeInt(keyMap[i][0]);
			stream.writeInt(keyMap[i][1]);
		}
	}

	/**
	 * Setting the count to 32 before saving makes every row part of the state that write
	 * emits.
	 */
	private static void initState() {
		entryCount = 32;
		SettingsStore.saveSettingsAlt();
	}

	/**
	 * Built only on first use; later calls keep the existing table.
	 */
	private static void initCharMap() {
		if (charMap == null) {
			charMap = new int[][] {
					{ -2001, 1 },
					{ -2003, 102 },
					{ -2031, -8888 },
					{ -2010, 21 },
					{ -2033, -8888 },
					{ -2035, -8888 },
					{ -2034, -8888 },
					{ -2005, 12 },
					{ -2032, -8888 },
					{ -2004, 11 },
					{ -2002, 14 },
					{ -2006, 2 },
					{ -2007, 28 },
					{ -2008, 4 },
					{ -2009, 22 },
					{ -2012, 13 },
					{ -2013, 5 },
					{ -2011, 24 },
					{ -2014, 44 },
					{ -2015, 89 },
					{ -2016, 122 },
					{ -2017, 123 },
					{ -2018, 124 },
					{ -2019, -100 },
					{ -2021, 33 },
					{ -2022, 34 },
					{ -2023, 45 },
					{ -2024, 53 },
					{ -2026, 61 },
					{ -2020, -93 },
					{ -2029, -12 },
					{ -2036, 23 } };
		}
	}

	/**
	 * Reverse lookup from key value to action code, first match wins; in layout 0 the value '5'
	 * gives -2035. Returns -9999 when nothing matches.
	 */
	private static int findKeyCode(int key) {
		int notFound = -9999;
		if (keyMap != null) {
			for (int row = 0; row < keyMap.length; row++) {
				if (keyMap[row][1] == key) {
					return keyMap[row][0];
				}
			}
			return notFound;
		}
		return notFound;
	}

	/**
	 * Goes from text id to action code through charMap, then to that action's current value in
	 * keyMap, and formats it with StringUtil.keyText. Example: id 102 maps to -2003, which layout
	 * 0 binds to '1'. Returns null when no charMap row has the id; a missing row formats -99999.
	 */
	public static String labelFor(int key) {
		String name = null;
		if (charMap == null) {
			initCharMap();
		}

		int code = -9999;
		if (charMap != null) {
			for (int row = 0; row < charMap.length; row++) {
				if (charMap[row][1] == key) {
					code = charMap[row][0];
					break;
				}
			}
		}

		int keyId = code;
		if (code != -9999) {
			int value = -99999;
			if (keyMap != null) {
				for (int k = 0; k < keyMap.length; k++) {
					if (keyMap[k][0] == keyId) {
						value = keyMap[k][1];
						break;
					}
				}
			}

			name = StringUtil.keyText(value, true);
		}
		return name;
	}

	public static boolean hasKeyCode(int key) {
		if (keyMap != null && key != -99999) {
			for (int k = 0; k < keyMap.length; k++) {
				if (keyMap[k][1] == key) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns the action bound to the key, or the raw key when unbound, then applies fixed
	 * overrides regardless of the table: layout 0 maps 35 ('#') to -2025, and layout 1 maps 32 to
	 * -2034 and -8 to -2011. Example: layout 1, key 'm' gives -2001.
	 */
	public static int normalizeKey(int key) {
		int code;
		if ((code = findKeyCode(key)) == -9999) {
			code = key;
		}

		if (layout == 0 && key == 35) {
			code = -2025;
		}

		if (layout == 1) {
			int mapped;
			if (key == 32) {
				mapped = -2034;
			} else {
				if (key != -8) {
					return code;
				}
				mapped = -2011;
			}

			code = mapped;
		}

		return code;
	}

	/**
	 * Adds ten entries for -0x418 down to -0x421, numbered by -0x418 - key (-0x41a gives "2."),
	 * each with the bound action's label and text id, then "*." and "#." items for -0x412 and
	 * -0x40b. Nothing is added without a menu or a table.
	 */
	public static void addKeyItems(PopupMenu menu) {
		if (menu != null && keyMap != null) {
			for (int key = -0x418; key >= -0x421; key--) {
				menu.addEntry(String.valueOf(new StringBuffer().append(-0x418 - key).append(".").append(keyLabel(findKeyCode(key)))), keyToTextId(key));
			}

			menu.addItem(String.valueOf(new StringBuffer("*.").append(keyLabel(findKeyCode(-0x412)))), keyToTextId(-0x412));
			menu.addItem(String.valueOf(new StringBuffer("#.").append(keyLabel(findKeyCode(-0x40b)))), keyToTextId(-0x40b));
		}
	}

	/**
	 * Key value to action code, then to its charMap text id; -8888 when either step misses.
	 */
	private static int keyToTextId(int key) {
		int code = findKeyCode(key);
		if (charMap == null) {
			initCharMap();
		}

		int notFound = -8888;
		if (charMap != null) {
			for (int row = 0; row < charMap.length; row++) {
				if (charMap[row][0] == code) {
					return charMap[row][1];
				}
			}
			return notFound;
		}
		return notFound;
	}

	/**
	 * Maps an action code to a ResourceCache string id; -2018 depends on SettingsStore.altTheme,
	 * and unlisted codes, including -9999 from a failed lookup, give null.
	 */
	private static String keyLabel(int key) {
		String label = null;

		int resId;
		switch (key) {
			case -2001:
				resId = 299;
				break;

			case -2003:
				resId = 300;
				break;

			case -2031:
				resId = 301;
				break;

			case -2010:
				resId = 302;
				break;

			case -2033:
				resId = 303;
				break;

			case -2035:
				resId = 286;
				break;

			case -2034:
				resId = 305;
				break;

			case -2005:
				resId = 306;
				break;

			case -2032:
				resId = 307;
				break;

			case -2004:
				resId = 308;
				break;

			case -2002:
				resId = 309;
				break;

			case -2006:
				resId = 310;
				break;

			case -2007:
				resId = 311;
				break;

			case -2008:
				resId = 511;
				break;

			case -2009:
				resId = 313;
				break;

			case -2012:
				resId = 512;
				break;

			case -2013:
				resId = 241;
				break;

			case -2011:
				resId = 314;
				break;

			case -2014:
				resId = 513;
				break;

			case -2015:
				resId = 315;
				break;

			case -2016:
				resId = 316;
				break;

			case -2017:
				resId = 317;
				break;

			case -2018:
				resId = SettingsStore.altTheme ? 357 : 318;
				break;

			case -2019:
				resId = 245;
				break;

			case -2021:
				resId = 63;
				break;

			case -2020:
				resId = 282;
				break;

			case -2022:
				resId = 247;
				break;

			case -2023:
				resId = 260;
				break;

			case -2024:
				resId = 377;
				break;

			case -2026:
				resId = 472;
				break;

			case -2027:
				resId = 185;
				break;

			case -2029:
				resId = 361;
				break;

			case -2036:
				resId = 312;
				break;

			default:
				return label;
		}

		label = ResourceCache.getString(resId);
		return label;
	}

	/**
	 * Shows one popup for a key listed for the current layout and never again; keys and labels are
	 * parallel, so in the default layout key 21 at index 5 shows string 324. Unlisted keys leave
	 * pendingInit set, and an unset layout does nothing.
	 */
	public static void handleSpecialKey(int key) {
		if (isUnset()) {
			return;
		}


		if (pendingInit) {
			int[] keys;
			int[] labels;
			int[] lastLabels;
			int lastIndex;
			int lastValue;
			if (isAlternateLayout()) {
				keys = new int[] { 1, 11, 12, 14, 23, 28, 21 };
				labels = new int[7];
				labels[0] = 328;
				labels[1] = 330;
				labels[2] = 331;
				labels[3] = 329;
				labels[4] = 332;
				labels[5] = 333;
				lastLabels = labels;
				lastIndex = 6;
				lastValue = 334;
			} else {
				keys = new int[] { 1, 11, 12, 14, 23, 21, 4, 28, 13 };
				labels = new int[9];
				labels[0] = 319;
				labels[1] = 320;
				labels[2] = 321;
				labels[3] = 322;
				labels[4] = 323;
				labels[5] = 324;
				labels[6] = 325;
				labels[7] = 326;
				lastLabels = labels;
				lastIndex = 8;
				lastValue = 327;
			}

			// The last label goes in through the lastLabels alias of whichever array the branch
			// built.
			lastLabels[lastIndex] = lastValue;
			int[] labelsRef = labels;
			int found = 0;
			int foundIndex = -1;
			for (int k = 0; k < keys.length; k++) {
				if (key == keys[k]) {
					found = 1;
					foundIndex = k;
					break;
				}
			}

			if (found != 0) {
				App.getInstance().showPopup(ResourceCache.getString(labelsRef[foundIndex]));
				pendingInit = false;
			}
			return;
		}
	}

	public LocaleSupport(App canvas) {
		this.canvas = canvas;
		rightCommand = new TaggedCommand(ResourceCache.getString(283), (short) -1);
		leftCommand = new TaggedCommand(ResourceCache.getString(59), (short) -1);
	}

	/**
	 * Counts rows of pitch rowHeight + 10 that fit after subtracting rowHeight + 15 for the title;
	 * a remainder over rowHeight + 5 adds a row. Example: height 331, rowHeight 20 gives 296 / 30
	 * = 9 remainder 26, so 10 rows.
	 */
	public final void setSize(int width, int height) {
		active = true;
		this.width = width;
		this.height = height;
		rowHeight = StringUtil.fontHeight(App.colorScheme);
		visibleRows = (this.height - rowHeight - 15) / (rowHeight + 10);
		if ((this.height - rowHeight - 15) % (rowHeight + 10) > rowHeight + 5) {
			visibleRows++;
		}
	}

	/**
	 * Both soft commands are created only by the constructor, so after this they stay null.
	 */
	public final void reset() {
		active = false;
		holdActive = false;
		cursor = 0;
		scrollOffset = 0;
		leftCommand = null;
		rightCommand = null;
		canvas.refreshSoftKeys();
		canvas.addDirty(2359418);
	}

	public final void paint(OffsetGraphics ctx) {
		if (!active) {
			return;
		}


		ctx.saveClip();
		ctx.setClipRect(0, 0, width, height);
		ctx.setFontStyle(App.colorScheme);
		int hashWidth = StringUtil.textWidth(App.colorScheme, "#");
		ctx.setColor(App.backgroundColor);
		ctx.fillRect(0, 0, width, height);
		ctx.setColor(SettingsStore.colorTable[3]);
		ctx.fillRect(0, 0, width, rowHeight + 10);
		ctx.setColor(SettingsStore.colorTable[4]);
		String title = ResourceCache.getString(395);
		int titleWidth = StringUtil.textWidth(App.colorScheme, title);
		ctx.drawText(ResourceCache.getString(395), (width - titleWidth) / 2, 5);
		int frameLight = 15658734;
		int frameDark = 13158600;
		int textColor = 4934475;
		int lineColor = 15592941;
		if (SettingsStore.isModeOne()) {
			frameLight = 1185050;
			frameDark = 1974825;
			textColor = 4214361;
			lineColor = 1777188;
		}

		int y = 0 + (15 + rowHeight);

		// Rows run from scrollOffset to the table's end and the clip cuts off the rest; each
		// advances y by rowHeight + 10, the pitch setSize and handlePointer assume.
		for (int index = scrollOffset; index < keyMap.length; index++) {
			String text;
			if ((text = StringUtil.keyText(keyMap[index][1], true)) == null) {
				text = "";
			}


			y += 5;
			ctx.setColor(15658734);
			int labelX;
			int labelWidth;
			// Text under two characters goes in one box four '#' widths wide; otherwise the first
			// two characters each get a box two '#' widths wide and further characters are not
			// drawn.
			if (text.length() < 2) {
				int boxWidth = (hashWidth << 2) + 1;
				ctx.fillFramedRect(4, y, boxWidth, rowHeight, frameLight, frameDark, 0);
				ctx.setColor(textColor);
				ctx.drawText(text, 4 + (boxWidth - StringUtil.textWidth(App.colorScheme, text)) / 2, y);
				labelX = 4;
				labelWidth = boxWidth;
			} else {
				ctx.fillFramedRect(4, y, hashWidth << 1, rowHeight, frameLight, frameDark, 0);
				ctx.setColor(textColor);
				ctx.drawChar(text.charAt(0), 4 + ((hashWidth << 1) - StringUtil.charWidth(App.colorScheme, text.charAt(0))) / 2, y);
				int secondX = 4 + ((hashWidth << 1) + 1);
				ctx.setColor(15658734);
				ctx.fillFramedRect(secondX, y, hashWidth << 1, rowHeight, frameLight, frameDark, 0);
				ctx.setColor(textColor);
				ctx.drawChar(text.charAt(1), secondX + ((hashWidth << 1) - StringUtil.charWidth(App.colorScheme, text.charAt(1))) / 2, y);
				labelX = secondX;
				labelWidth = hashWidth << 1;
			}

			int descX = labelX + (labelWidth + 10);
			String desc = keyLabel(keyMap[index][0]);
			ctx.setColor(textColor);
			ctx.drawWrappedText(desc, descX, y, width - descX, rowHeight, 1, 2, "...", false, 0);
			y += rowHeight + 5;
			ctx.setColor(lineColor);
			ctx.drawLine(2, y, width - 4, y);
			// The selected row gets a two-pixel frame from its top down to the separator just
			// drawn.
			if (cursor == index) {
				ctx.setColor(SettingsStore.colorTable[25]);
				ctx.drawFrame(2, y - (rowHeight + 10), width - 4, rowHeight + 10, 1);
				ctx.drawFrame(3, y - (rowHeight + 10) + 1, width - 6, rowHeight + 10 - 2, 1);
			}
		}

		App.getInstance().paintBackground(ctx, 0, 0, width, height);
		ctx.restoreClip();
	}

	/**
	 * Type 2 events are ignored. In the default layout a first '#' (35) is swallowed and arms the
	 * prefix; the next key is stored as -keyCode - 1000, so '#' then '1' (49) stores -1049.
	 */
	public final void handleKey(int keyCode, int type) {
		if (type == 2) {
			return;
		}

		boolean wasHeld = holdActive;
		if (System.currentTimeMillis() - holdStart > 50000L) {
			holdActive = false;
			wasHeld = false;
		}

		if (!holdActive && keyCode == 35 && isDefaultLayout()) {
			holdActive = true;
			holdStart = System.currentTimeMillis();
			return;
		}

		holdActive = false;
		int action = keyCode;
		// Only non-positive codes pass through getGameAction, so a positive key equal to 1, 2, 5
		// or 6 also acts as navigation.
		if (keyCode <= 0) {
			action = canvas.getGameAction(keyCode);
		}

		if (action == 6) {
			moveSelection(1);
		} else if (action == 1) {
			moveSelection(-1);
		} else if (action == 2) {
			scrollPage(-1);
		} else if (action == 5) {
			scrollPage(1);
		} else if (keyCode > 0 && keyCode != 8) {
			int target = wasHeld ? 0 + (-keyCode - 0x3e8) : keyCode;
			int cur = cursor;
			int idx = cur;
			int old = keyMap[idx][1];
			for (int k = 0; k < keyMap.length; k++) {
				if (keyMap[k][1] == target) {
					keyMap[k][1] = old;
					break;
				}
			}

			keyMap[idx][1] = target;
		}

		canvas.addDirty(2359418);
	}

	/**
	 * Type 0 records the press, type 1 is ignored and type 2 acts on release. Moving under 4
	 * pixels is a tap selecting row (x - rowHeight - 15) / (rowHeight + 10) of the page; a longer
	 * drag scrolls by twice the distance over rowHeight, capped at a page, and pulls the cursor
	 * into view.
	 */
	public final void handlePointer(int x, int type) {
		switch (type) {
			case 0:
				pointerX = x;
				return;

			case 1:
				return;

			case 2:
				int delta;
				if (Math.abs(delta = pointerX - x) < 4) {
					int index;
					if ((index = (x - rowHeight - 15) / (rowHeight + 10)) >= 0 && index < visibleRows && index + scrollOffset < keyMap.length) {
						cursor = index + scrollOffset;
					}

				} else {
					int step = (delta << 1) / rowHeight;
					if (step > visibleRows) {
						step = visibleRows;
					}

					scrollOffset += step;
					// With 32 rows and 9 visible, page is 32 % 9 = 5, so the offset stops at 27;
					// an exact multiple uses a whole page.
					int page;
					if ((page = keyMap.length % visibleRows) == 0) {
						page = visibleRows;
					}

					if (scrollOffset > keyMap.length - page) {
						scrollOffset = keyMap.length - page;
					}

					if (scrollOffset < 0) {
						scrollOffset = 0;
					}

					if (cursor < scrollOffset || cursor >= scrollOffset + visibleRows) {
						cursor = scrollOffset;
					}
				}

				canvas.addDirty(2359418);
		}
	}

	/**
	 * Command 0 saves all rows and shows a message; 1 rewrites the defaults, saves and stays open;
	 * 2 reloads settings when entryCount is positive, else the defaults. Commands 0 and 2 then
	 * close the editor and clear canvas.inputHelper.
	 */
	public final void handleCommand(int cmd) {
		switch (cmd) {
			case 0:
				initState();
				canvas.showMessage(ResourceCache.getString(471), canvas);
				break;

			case 1:
				loadKeyMap();
				initState();
				canvas.repaint();
				return;

			case 2:
				if (entryCount > 0) {
					SettingsStore.loadSettings();
				} else {
					loadKeyMap();
				}
				break;

			default:
				return;
		}

		reset();
		canvas.inputHelper = null;
	}

	/**
	 * Moves one row with wrap-around, scrolling by whole pages. Up from row 0 selects the last row
	 * at the last partial page's start, e.g. row 31 and offset 27 for 32 rows and 9 visible, or
	 * length - visibleRows when the length is an exact multiple.
	 */
	private void moveSelection(int dir) {
		int newPos;
		if (dir == 1) {
			cursor++;
			if (cursor >= keyMap.length) {
				scrollOffset = 0;
				cursor = 0;
			}

			if (cursor - scrollOffset < visibleRows) {
				return;
			}

			newPos = scrollOffset + visibleRows;
		} else {
			if (dir != -1) {
				return;
			}

			cursor--;
			int limit;
			if (cursor < 0) {
				cursor = keyMap.length - 1;
				scrollOffset = keyMap.length - keyMap.length % visibleRows;
				if (scrollOffset < keyMap.length) {
					return;
				}

				limit = keyMap.length;
			} else {
				if (cursor >= scrollOffset) {
					return;
				}

				limit = scrollOffset;
			}

			newPos = limit - visibleRows;
		}

		scrollOffset = newPos;
	}

	/**
	 * Pages and puts the cursor on the first visible row. Forward wraps to 0 when fewer than
	 * visibleRows + 1 rows remain from the offset, e.g. offset 27 of 32 with 9 visible; back from
	 * 0 wraps to the last page, otherwise it stops at 0.
	 */
	private void scrollPage(int dir) {
		int newPos;
		if (dir == 1) {
			if (keyMap.length - scrollOffset - 1 >= visibleRows) {
				newPos = scrollOffset + visibleRows;
			} else {
				newPos = 0;
			}

			scrollOffset = newPos;
		} else if (dir == -1) {
			if (scrollOffset == 0) {
				scrollOffset = keyMap.length - keyMap.length % visibleRows;
				if (scrollOffset >= keyMap.length) {
					newPos = keyMap.length - visibleRows;
					scrollOffset = newPos;
				}
			} else {
				scrollOffset -= visibleRows;
				if (scrollOffset < 0) {
					newPos = 0;
					scrollOffset = newPos;
				}
			}
		}

		cursor = scrollOffset;
	}
}
