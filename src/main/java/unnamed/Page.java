/*
 * Builds, lays out, paints and stores one page as a tree of ByteUtil nodes whose leaves are packed
 * byte records, with side tables for strings, links, forms, images and styles. Building runs
 * between startLoad and finishLoad: while the 0x20 bit of pageFlags is set, builder methods queue
 * properties with setProperty or setStyle, newRecord packs those properties and a payload into one
 * record, and appendSized attaches it to currentNode, with node records becoming the new
 * currentNode until endBlock returns to the parent. finishLoad lays the tree out through
 * refreshNodes, trims the tables and freezes the string table. paintContent draws the tree (or a
 * loading animation) and paintOverlay draws the focus outline and the cursor. save and load write
 * and read the whole state as one versioned stream, and releaseItems, release and dispose free it
 * in stages.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Page {
	public boolean loading = false;
	public boolean visible = true;
	public String url = null;
	public StringUtil urlParts = null;
	public String baseUrl = null;
	public Object[] attributes = null;
	public byte type = 0;
	public byte subtype = 0;
	/**
	 * Bits addressed by number through setStateBit, clearStateBit and hasStateBit (bit n is 1 <<
	 * n). setState sets bit 8, and refreshNodes needs it before it lays anything out. save and
	 * load write and read back the whole int.
	 */
	private int stateBits = 0;
	/**
	 * Unlike stateBits, several methods test masks here directly. 0x20 (value 32) is on only
	 * between startLoad and finishLoad and gates every builder append, and configure sets 0x10.
	 * addPageFlag, clearPageFlag and hasPageFlag take a bit number instead, so mask 32 is their
	 * bit 5.
	 */
	public int pageFlags = 0;
	public byte fontStyle = StringUtil.defaultFontStyle();
	/**
	 * appendSized sets this to the first node appended while currentNode is null, and refreshNodes
	 * lays it out. Every position from offsetOf is relative to it.
	 */
	public ByteUtil rootNode = null;
	/**
	 * Text records store the short index that add returns. During a build the table writes into
	 * its buffer, and finishLoad turns that buffer into data and closes it.
	 */
	public RecordStore2 stringTable = null;
	public Vector linkRects = null;
	public Vector linkTargets = null;
	public Vector linkAlts = null;
	/**
	 * Holds link targets (addLinkAt and addActionField store the index addOrFind returns) and form
	 * values. configure creates it and clearAll drops it.
	 */
	public FormParams bytecodeTable = null;
	public Vector dataItems = null;
	public Vector eventItems = null;
	/**
	 * One entry per image slot: either an Integer that indexes eventItems directly, or, for an
	 * animated slot, a short[] of {image index, delay} pairs. releaseItems nulls the entries but
	 * keeps their positions.
	 */
	public Vector cachedItems = null;
	/**
	 * int[] {slot, current frame} pairs, one per animated slot that initAnimations registers. A
	 * slot with no pair is read as frame 0.
	 */
	public Vector cacheItems = null;
	public int currentIndex = -1;
	public Vector pendingEvents = null;
	public Vector catalogs = null;
	public short fullWidth = 0;
	public int fullHeight = 0;
	public short scrollX = 0;
	public int scrollY = 0;
	public short viewX = 0;
	public int viewY = 0;
	public short maxHeight = 256;
	public Vector childLists = null;
	public short cursorRefX = 20;
	public int cursorRefY = 0;
	public short cursorX = 20;
	public int cursorY = 0;
	public byte cursorStyle = 104;
	public byte cursorDefault = 104;
	private char[] titleChars = null;
	public short anchorIndex = -1;
	public int lastItemIndex = -1;
	/**
	 * The node that receives appended records. It moves down when a node record is appended and
	 * back up in endBlock, and finishLoad clears it.
	 */
	public ByteUtil currentNode = null;
	/**
	 * Index in currentNode of the anchor record that openAnchorBytes opened, or -1 when no anchor
	 * is open.
	 */
	private short pendingIndex = -1;
	/**
	 * Form-list position just after the open select record, where its options start. closeSelect
	 * resets it to -1.
	 */
	private short pendingSlot = -1;
	public Vector resourceLists = null;
	public Vector pageLists = null;
	public Vector pendingLists = null;
	public static final Hashtable pageCache = new Hashtable();
	public Vector scratchLists = null;
	public Vector scratchVectors = null;
	/**
	 * Build-time scratch, int[4]. [0] is the write position newRecord sets for the caller's
	 * payload. [1] is the relayout back-off interval in milliseconds and [3] the time of the last
	 * relayout, both used by scheduleRefreshCheck.
	 */
	public int[] scratchSize = null;
	/**
	 * The focused record is cursorNode.children[cursorIndex], and -1 means nothing has the focus.
	 * cursorBytes returns null for any index out of range.
	 */
	public ByteUtil cursorNode = null;
	public int cursorIndex = -1;
	public ByteUtil lastNode = null;
	public int lastIndex = -1;
	public byte loadFlags = 0;
	public byte stateFlags = 0;
	public Vector tagList = null;
	public byte resetFlags = 0;
	public byte layoutMode = 0;
	public byte flagsX = 0;
	public int pressFlags = -1;
	public byte pressFlags2 = 0;
	public byte attrFlags = 0;
	public short imageId = -1;
	public byte[] valueBytes = null;
	public ByteUtil valueNode = null;
	public String[] strings = null;
	public boolean dirty = false;
	public Vector messages = null;
	public byte valueMode = -1;
	public ByteUtil focusNode = null;
	public int focusIndex = -1;
	public ByteUtil candidateNode = null;
	public int candidateIndex = -1;
	public BaseScreen pageListener = null;
	public PropertyCodec cookieStore = new PropertyCodec();
	public int updateCount = 0;
	public Pane timer;
	/**
	 * Pending property values indexed by property id. startLoad allocates this and finishLoad
	 * drops it, so builder calls only work between the two.
	 */
	private byte[][] propertyValues = null;
	/**
	 * One bit per property id. setProperty sets it, and newRecord clears it once the property is
	 * packed into a record; the 25 ids need four bytes.
	 */
	private byte[] attributeBits = null;
	/**
	 * Bytes the pending properties will take in the next record: one id byte each plus the value
	 * size, plus two length bytes for a size-5 value.
	 */
	private int attributeCount = 0;
	// value size of each record property: 0 style, 20 name, 21 value, 22 flags, 24 resource index
	public static final byte[] PROPERTY_SIZES = {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 1, 0, 2};
	/**
	 * Shared one-byte records with no property header. addCloseMarker, newLine and the fallback
	 * page in readFrom append them as they are, so every page's tree holds the same arrays.
	 */
	private static byte[] CLOSE_BYTES = {30};
	private static byte[] SEL_BYTES = {2};
	/**
	 * Field layouts for ByteUtil.readIntAttr and stringAttr use the same size codes as
	 * PROPERTY_SIZES and match how the builders write records. Code 1 is a byte, 2 a short, 4 an
	 * int, and 5 a two-byte length followed by that many bytes.
	 */
	public static final byte[] SHORT_PAIR_LAYOUT = {2, 2};
	public static final byte[] LINK_FIELDS = {2, 5, 1};
	public static final byte[] ANCHOR_FIELDS = {5, 5, 1, 1, 1};
	// text records: string id, wrapped-line slot (-1 for one line)
	public static final byte[] LINK_TAG = {2, 2};
	public static final byte[] TAG_IMG = {5};
	// form records: action, target, extra, flags, method
	public static final byte[] FORM_FIELDS = {5, 5, 5, 1, 1};
	public static final byte[] SECOND_SHORT_PAIR_LAYOUT;
	public static final byte[] OPTION_FIELDS;
	public static final byte[] INPUT_FIELDS;
	public static final byte[] BLOB_LAYOUT;
	public static final byte[] BYTE_LAYOUT;
	public static final byte[] ACTION_FIELDS;
	public static final byte[] EMPTY_LAYOUT;
	public static final byte[] MEDIA_FIELDS;
	public static final byte[] SHORT_BYTE_LAYOUT;
	public static final byte[] SECOND_EMPTY_LAYOUT;
	public static final byte[] SECOND_BLOB_LAYOUT;
	public static final byte[] THIRD_BLOB_LAYOUT;
	public static final byte[] SECOND_BYTE_LAYOUT;
	public short initialWidth;
	public short initialHeight;
	// tab pages (Pane): the tabs ({key, icon, Page}) are in tagList and their targets in messages
	public byte selectedChild = 0;
	public byte firstVisibleChild = 0;
	// 1 while the tab strip has the focus
	public byte tabMode = 0;
	// 1 for a tabbed page, 8 for a choice list
	public byte pageKind = 0;
	public int pageId = 0;
	public Page nextPage = null;
	// the view position kept while another page covers this one (savedY -1: none)
	public short savedX = 0;
	public int savedY = -1;
	public boolean layoutPending = false;
	public boolean inPaint = false;
	// photos taken for the page's file fields
	public Vector photos = null;
	// the image viewer's images ({name bytes, image bytes, width, height}) and the one shown
	public Vector entries = null;
	public int entryIndex = 0;
	private PageStats stats = null;

	static {
		(new byte[1])[0] = 1;
		SECOND_SHORT_PAIR_LAYOUT = new byte[]{2, 2};
		OPTION_FIELDS = new byte[]{5, 5, 5, 1};
		INPUT_FIELDS = new byte[]{2, 1, 1, 5};
		(new byte[1])[0] = 1;
		(new byte[1])[0] = 5;
		BLOB_LAYOUT = new byte[]{5};
		BYTE_LAYOUT = new byte[]{1};
		ACTION_FIELDS = new byte[]{2, 5, 1};
		EMPTY_LAYOUT = new byte[]{};
		MEDIA_FIELDS = new byte[]{1, 1, 5, 5, 4};
		SHORT_BYTE_LAYOUT = new byte[]{2, 1};
		SECOND_EMPTY_LAYOUT = new byte[]{};
		SECOND_BLOB_LAYOUT = new byte[]{5};
		THIRD_BLOB_LAYOUT = new byte[]{5};
		byte[] unusedLayout = {};
		SECOND_BYTE_LAYOUT = new byte[]{1};
	}

	/**
	 * Returns the cursor rectangle {cursorX, cursorY, 20, 20} in page coordinates. paintOverlay
	 * tests it against dirty areas and draws the cursor image at its corner.
	 */
	public final int[] createEmptyArray() {
		return new int[]{cursorX, cursorY, 20, 20};
	}

	public final boolean isFlagSet() {
		return StringUtil.hasFlag(stateFlags, 4);
	}

	/**
	 * Background color for this page: pressFlags when it is not -1 and SettingsStore.hasFlagOne is
	 * false, otherwise the shared App.backgroundColor. paintContent fills each repainted area with
	 * it.
	 */
	public final int getCurrentType() {
		if (pressFlags != -1 && !SettingsStore.hasFlagOne()) {
			return pressFlags;
		}
		return App.backgroundColor;
	}

	public static final Page createDefault() {
		return createPage(0, 0);
	}

	public static final Page createPage(int pageType) {
		return createPage(pageType, 0);
	}

	/**
	 * The constructor is private, so every page comes from here, with its tables set up by
	 * configure.
	 */
	public static final Page createPage(int pageType, int pageSubtype) {
		return new Page().configure(pageType, pageSubtype);
	}

	private Page() {
	}

	public final void resetState() {
		configure(type, subtype);
	}

	/**
	 * Resets the page for a new build. It clears pageFlags bit 8 (mask 256) and sets type and
	 * subtype, which also sets state bit 8. It then creates fresh tables, sizes the view to App's
	 * maximum and replaces cookieStore. resetState and readFrom reuse it.
	 */
	private Page configure(int pageType, int pageSubtype) {
		clearPageFlag(8);
		setTypeAndSub(pageType, pageSubtype);
		bytecodeTable = new FormParams(this);
		stringTable = new RecordStore2();
		linkRects = new Vector();
		linkTargets = new Vector();
		linkAlts = new Vector();
		catalogs = new Vector();
		dataItems = new Vector();
		eventItems = new Vector();
		cachedItems = new Vector();
		cacheItems = new Vector();
		childLists = new Vector();
		resourceLists = new Vector();
		pageLists = new Vector();
		// Form 0 holds records outside any form, and addToForm falls back to it for a negative
		// form index. Its slot 0 stays null where a real form keeps its form record, so field
		// positions start at 1 in every form.
		Vector firstForm = new Vector();
		firstForm.addElement(null);
		pageLists.addElement(firstForm);
		initialWidth = (short) App.getInstance().maxWidth;
		initialHeight = (short) App.getInstance().maxHeightValue;
		fullWidth = initialWidth;
		fullHeight = initialHeight;
		fontStyle = StringUtil.defaultFontStyle();
		pageFlags |= 0x10;
		loadFlags = 0;
		cookieStore = new PropertyCodec();
		return this;
	}

	/**
	 * The state bit 8 set here is what allows refreshNodes to lay out the tree.
	 */
	public final void setState(int pageType) {
		type = (byte) pageType;
		setStateBit(8);
	}

	/**
	 * Links page and listener both ways. hasListener also requires the stateFlags bit 2 set here.
	 */
	public final void setListener(BaseScreen listener) {
		stateFlags |= 2;
		pageListener = listener;
		pageListener.listener = this;
	}

	public final void addFlags(int flags) {
		attrFlags |= flags;
	}

	public final void markAllChanged() {
		setStateBit(15);
	}

	public final void setStateBit(int bit) {
		stateBits |= 1 << bit;
	}

	public final void clearStateBit(int bit) {
		stateBits = StringUtil.clearBit(stateBits, 1 << bit);
	}

	public final boolean hasStateBit(int bit) {
		return StringUtil.hasFlag(stateBits, 1 << bit);
	}

	public final void addPageFlag(int bit) {
		pageFlags |= 1 << bit;
	}

	public final void clearPageFlag(int bit) {
		pageFlags = StringUtil.clearBit(pageFlags, 1 << bit);
	}

	public final boolean hasPageFlag(int bit) {
		return StringUtil.hasFlag(pageFlags, 1 << bit);
	}

	public final void setTypeAndSub(int pageType, int pageSubtype) {
		setState(pageType);
		subtype = (byte) pageSubtype;
	}

	/**
	 * Presizes an empty string table from the content length. It allows roughly one entry per 20
	 * bytes for type 1, per 6 for type 2 subtype 2, and per 7 otherwise; for example, 7000 bytes
	 * on a type 0 page gives 1000. This only happens during a build, while the table is still
	 * empty.
	 */
	public final void ensureCapacityFor(long length) {
		long divisor;
		if (isLayoutDirect()) {
			divisor = 20L;
		} else if (isVerticalLayout()) {
			divisor = 6L;
		} else {
			divisor = 7L;
		}
		int expected = (int) (length / divisor);
		if (StringUtil.hasFlag(pageFlags, 32) && stringTable != null && stringTable.size == 0
				&& stringTable.size < expected) {
			stringTable = new RecordStore2(expected);
		}
	}

	public final boolean hasContent() {
		return attributes != null && !hasStateBit(14) && !hasStateBit(21);
	}

	/**
	 * Non-positive values keep the current size, so either dimension can be updated alone.
	 */
	public final void setDimensions(int width, int height) {
		if (width > 0) {
			fullWidth = (short) width;
		}
		if (height > 0) {
			fullHeight = height;
		}
	}

	public final boolean canScroll() {
		return App.hasPendingJob && !hasStateBit(15)
				&& (SettingsStore.scrollMode == 1 || fullWidth > initialWidth);
	}

	public final void startLoading() {
		startLoad(1);
	}

	/**
	 * Does nothing if a build is already running. Mode 1 queues a style with three settings (none
	 * when state bit 11 or 29 is set), which the root block record picks up. Mode 2 with state bit
	 * 14 opens an outer block, registers the page with ShortcutManager and then opens a second
	 * block. Any other mode, or mode 2 without bit 14, leaves the build flag set with no block
	 * opened.
	 */
	public final void startLoad(int mode) {
		if (StringUtil.hasFlag(pageFlags, 32)) {
			return;
		}
		// The attribute bits take four bytes: (25 + 7) >> 3.
		propertyValues = new byte[PROPERTY_SIZES.length][];
		attributeBits = new byte[PROPERTY_SIZES.length + 7 >> 3];
		attributeCount = 0;
		stringTable.clear();
		scratchSize = new int[4];
		scratchVectors = new Vector();
		scratchLists = new Vector();
		pageFlags |= 0x20;
		// the content is built anew: the cursor pointed into the old one
		cursorNode = null;
		cursorIndex = -1;
		if (mode == 1) {
			CssStyle style = new CssStyle();
			if (!hasStateBit(11) && !hasStateBit(29)) {
				style.set(38, 2000, (byte) 9);
				style.set(41, 1000, (byte) 9);
				style.set(39, 1000, (byte) 9);
			}
			setStyle(style);
		} else {
			if (mode != 2 || !hasStateBit(14)) {
				return;
			}
			beginBlock();
			ShortcutManager.getInstance().register(this);
		}
		beginBlock();
	}

	public final void finishLayout() {
		finishLoad(1);
	}

	/**
	 * Must mirror the mode given to startLoad so that the same number of blocks is closed. Mode 2
	 * closes the inner block, registers the page with the page registry, then closes the outer
	 * one. Does nothing when no build is running.
	 */
	public final void finishLoad(int mode) {
		if (!StringUtil.hasFlag(pageFlags, 32)) {
			return;
		}
		if (mode != 1) {
			if (mode == 2 && hasStateBit(14)) {
				endBlock();
				App.getInstance().getPages().register(this);
				endBlock();
			}
		} else {
			endBlock();
		}
		// Both layout passes run before the 0x20 bit is cleared below, because refreshNodes does
		// nothing once the build flag is off.
		refreshNodes(false);
		refreshNodes(true);
		scratchSize = null;
		scratchVectors.removeAllElements();
		scratchVectors = null;
		scratchLists.removeAllElements();
		scratchLists = null;
		// From here on appendSized ignores new records, and state bit 2 marks the build as done.
		pageFlags = StringUtil.clearBit(pageFlags, 32);
		setStateBit(2);
		if (pageLists != null) {
			pageLists.trimToSize();
		}
		if (resourceLists != null) {
			resourceLists.trimToSize();
		}
		if (catalogs != null) {
			catalogs.trimToSize();
		}
		if (linkRects != null) {
			linkRects.trimToSize();
		}
		if (linkTargets != null) {
			linkTargets.trimToSize();
		}
		if (linkAlts != null) {
			linkAlts.trimToSize();
		}
		if (dataItems != null) {
			dataItems.trimToSize();
		}
		if (eventItems != null) {
			eventItems.trimToSize();
		}
		if (cachedItems != null) {
			cachedItems.trimToSize();
		}
		if (childLists != null) {
			childLists.trimToSize();
		}
		// Freezes the string table: the buffered bytes become data (unless data already exists),
		// and both streams are closed and dropped.
		if (stringTable != null) {
			RecordStore2 table = stringTable;
			table.data = table.data != null ? table.data : table.buffer.toByteArray();
			StringUtil.closeQuietly(table.buffer);
			StringUtil.closeQuietly(table.output);
			table.buffer = null;
			table.output = null;
		}
		currentNode = null;
		propertyValues = null;
		attributeBits = null;
		attributeCount = 0;
	}

	public final void refreshLayout() {
		refreshNodes(false);
	}

	/**
	 * Lays the tree out to the view width and updates fullHeight. It only runs during a build with
	 * cookieStore present, and only touches the tree when a root exists and state bit 8 is set.
	 * updateCount counts every run during a build, even one with no tree.
	 */
	private void refreshNodes(boolean expandAll) {
		if (StringUtil.hasFlag(pageFlags, 32) && cookieStore != null) {
			if (rootNode != null && hasStateBit(8)) {
				rootNode.assignText(0, 0);
				ByteUtil node;
				short width;
				int pass;
				if (!expandAll) {
					node = rootNode;
					width = initialWidth;
					pass = 0;
				} else {
					// For the second pass, walks down from the root through successive findNodeAt
					// matches, resetting each matched child before searching inside it, then lays
					// out with pass 1.
					ByteUtil[] nodes = {rootNode};
					int[] indices = {-1};
					while (bytecodeTable.findNodeAt(rootNode, 524288L, null, nodes, indices, 1) != null) {
						((ByteUtil) nodes[0].children[indices[0]]).reset();
						nodes[0] = (ByteUtil) nodes[0].children[indices[0]];
						indices[0] = -1;
					}
					node = rootNode;
					width = initialWidth;
					pass = 1;
				}
				node.layout(width, pass, this);
				fullHeight = ByteUtil.heightOf(rootNode, this);
			}
			updateCount++;
		}
	}

	// Relayouts at most once per back-off interval (scratchSize[1]), doubling the interval each time.
	public final boolean scheduleRefreshCheck() {
		// The interval starts at 0, so the first call whose time differs from scratchSize[3]
		// relays out and sets the interval to 50. Later relayouts need gaps of 100, 200, 400 ms
		// and so on, capped at 32767. The time is truncated to int and compared by absolute
		// difference, and any exception returns false.
		try {
			int now;
			if (!StringUtil.hasFlag(pageFlags, 32)
					|| Math.abs((now = (int) System.currentTimeMillis()) - scratchSize[3]) <= scratchSize[1]) {
				return false;
			}
			refreshNodes(false);
			App.getInstance().notifyChange(112);
			if (scratchSize[1] == 0) {
				scratchSize[1] = 50;
			} else {
				scratchSize[1] = scratchSize[1] << 1;
			}
			if (scratchSize[1] > 32767) {
				scratchSize[1] = 32767;
			}
			scratchSize[3] = now;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Paints the visible part of the page with graphics clipped to the view. Without a renderable
	 * root it fills the view and, depending on the skin's animation mode, shows either the overlay
	 * alone or a loading animation. With a root it repaints only the given dirty rectangles.
	 */
	public final void paintContent(OffsetGraphics g, Vector rects) {
		g.saveClip();
		g.setClipRect(0, 0, initialWidth, initialHeight);
		if (!hasRenderableRoot()) {
			g.setColor(App.backgroundColor);
			g.fillRect(viewX, viewY, initialWidth, initialHeight);
			if (App.getInstance().getSkin().animationMode == 0) {
				App.getInstance().paintOverlay(g, viewX, viewY, initialWidth, initialHeight);
			} else {
				// Eight squares on a ring around the view center, drawn in the eight listed
				// shades. The shade sequence starts one position after App.loadingFrame, so the
				// last shade lands on that frame's position. Advancing loadingFrame on each paint
				// moves the sequence one step around the ring.
				int[] colors = {0xdddddd, 0xcccccc, 0xbbbbbb, 0xaaaaaa, 0x999999, 0x777777, 0x555555, 0x333333};
				int[] offsetsX = {-3, 3, 5, 3, -3, -9, -11, -9};
				int[] offsetsY = {-1, 1, 7, 13, 15, 13, 7, 1};
				String text = ResourceCache.getString(168);
				if (App.loadingTextWidth == -1) {
					byte font;
					App.loadingTextWidth = (short) StringUtil.textWidth(font = App.loadingFont, text);
					App.loadingTextHeight = (short) StringUtil.fontHeight(font);
				}
				int frame = App.loadingFrame;
				int centerX = viewX + (initialWidth >> 1);
				int top = initialHeight - 14 - App.loadingTextHeight >> 1;
				byte startFrame;
				for (int k = startFrame = App.loadingFrame; k < startFrame + colors.length; k++) {
					int offset;
					g.setColor(StringUtil.adjustColor(SettingsStore.themeMode, colors[(offset = k - startFrame) < colors.length ? offset : colors.length]));
					frame++;
					frame %= colors.length;
					g.fillRect(centerX + offsetsX[frame], top + offsetsY[frame] + 1, 6, 4);
					g.fillRect(centerX + offsetsX[frame] + 1, top + offsetsY[frame], 4, 6);
				}
				int textX = viewX + (initialWidth - App.loadingTextWidth >> 1);
				g.setColor(2763318);
				g.setFontStyle(App.loadingFont);
				g.drawText(text, textX, top + 25 + 14);
				App.loadingFrame = (byte) (++App.loadingFrame % colors.length);
				App.getInstance().paintOverlay(g, viewX, viewY, initialWidth, initialHeight);
			}
		} else {
			// Content is drawn in page coordinates by translating the origin by the scroll
			// position; the origin is restored afterwards.
			int savedX = g.originX;
			int savedY = g.originY;
			g.translate(0, 0);
			g.translate(-viewX, -viewY);
			if (rects != null && rects.size() != 0) {
				g.setFontStyle(fontStyle);
				g.saveFontState();
				// Each non-null dirty rectangle with a non-zero height is cleared to the
				// background color. The tree is then painted inside it, with the size capped at
				// the view.
				for (int k = 0; k < rects.size(); k++) {
					int[] rect;
					if ((rect = (int[]) rects.elementAt(k)) != null && rect[3] != 0) {
						g.setClipRect(rect[0], rect[1], rect[2], rect[3]);
						g.setColor(getCurrentType());
						g.fillRect(rect[0], rect[1], rect[2], rect[3]);
						// pressFlags2 is cleared before each rectangle's paint.
						pressFlags2 = 0;
						rootNode.paint(g, this, rect[0], rect[1], Math.min(rect[2], initialWidth),
								Math.min(rect[3], initialHeight), 2);
						App.getInstance().paintOverlay(g, rect[0], rect[1], rect[2], rect[3]);
					}
				}
				g.restoreFontState();
			}
			g.setOrigin(savedX, savedY);
		}
		g.restoreClip();
	}

	/**
	 * Outlines the focused item (cursorNode, cursorIndex) as one merged shape. Its rectangles from
	 * getLinkRects are grown by a border and turned into a list of vertical edges sorted by x. A
	 * sweep over horizontal bands then draws a line wherever coverage starts or stops, so
	 * overlapping rectangles get a single outline. A width above 0 overrides every rectangle's
	 * width.
	 */
	private void paintLinks(OffsetGraphics g, int width) {
		int[] rect = new int[4];
		Vector edges = new Vector();
		int top = Integer.MAX_VALUE;
		int showHint = 0;
		// Rectangles wider than 40 and taller than this (two lines plus 2) count as large: they
		// are outlined but not tinted.
		int minHeight = 2 + (StringUtil.fontHeight(fontStyle) << 1);
		Vector links;
		int count;
		// A single rectangle gets a 2-pixel border, and several get 3.
		int border = (count = (links = getLinkRects(cursorNode, cursorIndex)).size()) == 1 ? 2 : 3;
		for (int n = 0; n < count; n++) {
			Object[] entry;
			byte[] data = (byte[]) (entry = (Object[]) links.elementAt(n))[0];
			rect = (int[]) entry[1];
			if (width > 0) {
				rect[2] = width;
			}
			// The hint badge is only considered for a single link or action rectangle that is
			// wider than the maximum screen width and whose target has bytes in FormParams.
			if (isLinkOrAction(data[0]) && rect[2] > App.getInstance().maxWidth && count == 1) {
				int valueIndex = ByteUtil.readIntAttr(data, data[0] == 3 ? LINK_FIELDS : ACTION_FIELDS, 0);
				showHint = bytecodeTable.getBytesAt(valueIndex) != null ? 1 : 0;
			}
			// record types 4, 5 and 54 only get a one-pixel inset
			if ((1L << data[0] & 0x40000000000030L) != 0L) {
				rect[0]--;
				rect[1] = rect[1] - 1;
			} else {
				// Grows the rectangle by the border on each side, less one pixel: x 10 and width
				// 50 with border 3 become x 7 and width 54. Near the left edge it is pinned to 0,
				// and the width changes by 2*x - 2 instead. The right edge is then trimmed to
				// border pixels inside the view.
				if (rect[0] >= border) {
					rect[0] -= border;
					rect[2] = rect[2] + (2 * border - 2);
				} else {
					rect[2] += 2 * rect[0] - 2;
					rect[0] = 0;
				}
				if (rect[1] >= border) {
					rect[1] -= border;
					rect[3] = rect[3] + (2 * border - 2);
				} else {
					rect[3] += 2 * rect[1] - 2;
					rect[1] = 0;
				}
				if (rect[0] + rect[2] <= viewX + initialWidth - border) {
					continue;
				}
				rect[2] = viewX + initialWidth - border - rect[0];
			}
		}
		// Each edge entry is five integers: x, top, bottom, direction, fill flag.
		int index = 0;
		// Each rectangle adds a left edge (direction +1) before the first edge whose x is not less
		// than its left, and a right edge (-1) before the first whose x exceeds its right. Past
		// the list end the search sees a value just below Integer.MAX_VALUE, so both edges are
		// appended there. The right edge's five values go in at one position in reverse, so they
		// end up in order.
		while (index < count) {
			rect = (int[]) ((Object[]) links.elementAt(index))[1];
			top = Math.min(top, rect[1]);
			int left;
			int right = (left = rect[0]) + rect[2];
			int pos = 0;
			while (true) {
				int edgeX = 2147483646;
				if (pos < edges.size()) {
					edgeX = (Integer) edges.elementAt(pos);
				}
				if (edgeX >= left) {
					edges.insertElementAt(new Integer(left), pos++);
					edges.insertElementAt(new Integer(rect[1]), pos++);
					edges.insertElementAt(new Integer(rect[1] + rect[3]), pos++);
					edges.insertElementAt(new Integer(1), pos++);
					edges.insertElementAt(new Integer(rect[2] > 40 && rect[3] > minHeight ? 1 : 0), pos++);
					left = Integer.MAX_VALUE;
				}
				if (edgeX > right) {
					edges.insertElementAt(new Integer(rect[2] > 40 && rect[3] > minHeight ? -1 : 0), pos);
					edges.insertElementAt(new Integer(-1), pos);
					edges.insertElementAt(new Integer(rect[1] + rect[3]), pos);
					edges.insertElementAt(new Integer(rect[1]), pos);
					edges.insertElementAt(new Integer(right), pos);
					index++;
					break;
				}
				pos += 5;
			}
		}
		// Sweeps the bands between successive y values where an edge starts or ends, from the
		// top-most rectangle down. nextTop collects the next such y, and the sweep stops when none
		// is left.
		int rowTop = top;
		int nextTop;
		for (; top != Integer.MAX_VALUE; top = nextTop) {
			nextTop = Integer.MAX_VALUE;
			int columnX = 0;
			int depthAbove = 0;
			int depthBelow = 0;
			int fillDepth = 0;
			int fillDelta = 0;
			int pos = 0;
			// Edges whose x values are within one pixel of each other are processed as a group.
			// depthAbove counts rectangles covering the band that ends at top, and depthBelow
			// those covering the band that starts there. fillDepth counts large rectangles
			// covering the column to the left of this group.
			while (pos < edges.size()) {
				int prevAbove = depthAbove;
				int prevBelow = depthBelow;
				int edgeX = ((Integer) edges.elementAt(pos)).intValue() + 1;
				fillDepth += fillDelta;
				fillDelta = 0;
				do {
					pos++;
					int edgeTop = (Integer) edges.elementAt(pos++);
					int edgeBottom = (Integer) edges.elementAt(pos++);
					int direction = (Integer) edges.elementAt(pos++);
					int fillFlag = (Integer) edges.elementAt(pos++);
					if (edgeTop > top) {
						nextTop = Math.min(nextTop, edgeTop);
					}
					if (edgeBottom > top) {
						nextTop = Math.min(nextTop, edgeBottom);
					}
					if (edgeTop < top && edgeBottom >= top) {
						depthAbove += direction;
						fillDelta += fillFlag;
					}
					if (edgeTop <= top && edgeBottom > top) {
						depthBelow += direction;
					}
				} while (pos < edges.size() && ((Integer) edges.elementAt(pos)).intValue() <= edgeX);
				edgeX--;
				// Columns covered by some rectangle but by no large one get a translucent tint. It
				// is tiled from a 16x16 image built once from color-table entry 21 and cached in
				// App.cachedImages[15]; without alpha support no tint is drawn.
				if (fillDepth == 0 && prevAbove > 0) {
					Image image = null;
					if (DeviceProfile.supportsAlpha() && (image = App.cachedImages[15]) == null) {
						Image base = Image.createImage(16, 16);
						Graphics graphics = base.getGraphics();
						graphics.setColor(SettingsStore.colorTable[21]);
						graphics.fillRect(0, 0, base.getWidth(), base.getHeight());
						image = StringUtil.tintImage(20, base);
						App.cachedImages[15] = image;
					}
					if (image != null) {
						g.saveClip();
						g.setClipRect(columnX + 1, rowTop + 1, edgeX - columnX, top - rowTop);
						for (int y = rowTop; y <= top; y += image.getHeight()) {
							for (int x = columnX; x <= edgeX; x += image.getWidth()) {
								g.drawImage2(image, x, y, 20);
							}
						}
						g.restoreClip();
					}
				}
				g.setColor(StringUtil.adjustColor(SettingsStore.themeMode, SettingsStore.colorTable[25]));
				// A vertical segment is drawn where coverage above top switches on or off at this
				// x. A horizontal one is drawn along the column where coverage differs between the
				// bands above and below top.
				if ((prevAbove == 0) != (depthAbove == 0)) {
					g.fillRect(edgeX, rowTop + 1, 2, top - rowTop);
				}
				if ((prevAbove == 0) != (prevBelow == 0)) {
					g.fillRect(columnX + 1, top, edgeX - columnX, 2);
				}
				columnX = edgeX;
			}
			rowTop = top;
		}
		// The hint badge shows resource string 106 at the last rectangle's corner, only on type 2
		// pages without state bits 3 and 28.
		if (showHint != 0 && !hasStateBit(3) && !hasStateBit(28) && type == 2) {
			g.saveClip();
			g.setClipRect(rect[0], rect[1], rect[2], rect[3]);
			String hint = ResourceCache.getString(106);
			g.setColor(SettingsStore.colorTable[298]);
			g.fillRect(rect[0] + 3, rect[1] + 3, StringUtil.textWidth(0, hint) + 2, StringUtil.fontHeight(0) + 4);
			g.setColor(16777215);
			g.setFont(StringUtil.getFont(0, 8));
			g.drawText(hint, rect[0] + 4, rect[1] + 4);
			g.restoreClip();
		}
	}

	/**
	 * Returns the page position of a child. A child node gives its own offset. A type 32 record
	 * gives the chosen segment (one per wrapped line) from segmentXs and segmentYs, and any other
	 * record its stored child position; both are added to the parent's offset.
	 */
	public final int[] positionOf(ByteUtil node, int index, int segment) {
		if (node.children[index] instanceof ByteUtil) {
			return offsetOf((ByteUtil) node.children[index]);
		}
		int[] position = offsetOf(node);
		if (((byte[]) node.children[index])[0] == 32) {
			short[] xs = node.segmentXs(index, this);
			int[] ys = node.segmentYs(index, this);
			position[0] += xs[segment];
			position[1] = position[1] + ys[segment];
		} else {
			position[0] += node.childX[index];
			position[1] = position[1] + node.childY[index];
		}
		return position;
	}

	public final int[] positionOfItem(ByteUtil node, int index) {
		return positionOf(node, index, 0);
	}

	public final int[] offsetOf(ByteUtil node) {
		return offsetBetween(rootNode, node);
	}

	/**
	 * Sums each node's offset up the parent chain until it reaches the ancestor or the tree's
	 * root. The root's own offset is never added, and an ancestor not on the chain gives the
	 * offset from the root.
	 */
	public static int[] offsetBetween(ByteUtil ancestor, ByteUtil node) {
		int[] offset = new int[2];
		for (; node != null && node.parent != null && node != ancestor; node = node.parent) {
			offset[0] += ByteUtil.offsetX(node);
			offset[1] += ByteUtil.offsetY(node);
		}
		return offset;
	}

	public final Vector getLinkRects(ByteUtil node, int index) {
		return collectLinks(node, index, 0);
	}

	/**
	 * Builds {record, rect} entries for the child at index. A type 32 record gives one rectangle
	 * per segment and other records one each. Only records passing isLinkType, or of type 24 or
	 * 25, are kept. relative 0 gives page coordinates; any other value gives coordinates inside
	 * node.
	 */
	private Vector collectLinks(ByteUtil node, int index, int relative) {
		if (node != null && index >= 0 && index <= node.count) {
			byte[] first = nodeBytes(node, index);
			boolean inAnchor = false;
			// For an anchor record (type 14) the scan starts after it and runs through the
			// following records. It stops after the closing type 15 record or at the end of the
			// node, so a link spanning several runs yields all their rectangles.
			if (first[0] == 14) {
				index++;
				inAnchor = true;
			}
			Vector rects = new Vector();
			int[] origin = new int[2];
			if (relative == 0) {
				origin = offsetOf(node);
			}
			byte[] data;
			do {
				if ((data = nodeBytes(node, index)) == null) {
					return rects;
				}
				if (data[0] == 32) {
					short[] xs = node.segmentXs(index, this);
					int[] ys = node.segmentYs(index, this);
					short[] widths = node.segmentWidths(index, this);
					int[] heights = node.segmentHeights(index, this);
					for (int k = 0; k < xs.length; k++) {
						int[] rect = new int[4];
						rect[0] = xs[k] + origin[0];
						rect[1] = ys[k] + origin[1];
						rect[2] = widths[k];
						rect[3] = heights[k];
						if (isLinkType(data[0]) || data[0] == 24 || data[0] == 25) {
							rects.addElement(new Object[]{data, rect});
						}
					}
				} else {
					int[] rect = new int[4];
					rect[0] = node.childX[index] + origin[0];
					rect[1] = node.childY[index] + origin[1];
					rect[2] = node.childWidth[index];
					rect[3] = node.childHeight[index];
					if (isLinkType(data[0]) || data[0] == 24 || data[0] == 25) {
						rects.addElement(new Object[]{data, rect});
					}
				}
				index++;
			} while (inAnchor && data[0] != 15 && index < node.count);
			return rects;
		}
		return null;
	}

	public final String getTitle() {
		return resolveLink(getRawTitleBytes(0));
	}

	/**
	 * Relative links are resolved against baseUrl, which setUrl builds from the scheme and host
	 * only.
	 */
	public final String resolveLink(byte[] data) {
		String link;
		if (StringUtil.isNotEmpty(link = StringUtil.bytesToString(data)) && StringUtil.isRelative(link)) {
			link = StringUtil.resolveUrl(baseUrl, link);
		}
		return link;
	}

	public final byte[] getRawTitle() {
		return getRawTitleBytes(1);
	}

	/**
	 * Starting from an anchor under the cursor, findNode locates the following link record (type
	 * 3) and reads its target index. Mode 0 returns that entry of dataItems, and mode 1 the bytes
	 * held in FormParams. Returns null when the cursor is off screen or not on an anchor.
	 */
	private byte[] getRawTitleBytes(int mode) {
		if (cursorNode != null && cursorIndex != -1) {
			if (!isVisibleAt(cursorNode, cursorIndex)) {
				return null;
			}
			if (cursorBytes()[0] == 14) {
				ByteUtil[] nodes = {cursorNode};
				int[] indices = {cursorIndex};
				byte[] link;
				if ((link = bytecodeTable.findNode(rootNode, 32776L, nodes, indices)) != null && link[0] == 3) {
					int valueIndex = ByteUtil.readIntAttr(link, LINK_FIELDS, 0);
					if (mode == 0) {
						return (byte[]) dataItems.elementAt(valueIndex);
					}
					return bytecodeTable.getBytesAt(valueIndex);
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Both modes check the index against dataItems, including mode 1, which reads from FormParams.
	 */
	public final byte[] valueBytesAt(int mode, int index) {
		if (index >= 0 && index < dataItems.size()) {
			if (mode == 0) {
				return (byte[]) dataItems.elementAt(index);
			}
			return bytecodeTable.getBytesAt(index);
		}
		return null;
	}

	public final boolean equalsValue(Object value) {
		return value.equals(getValue());
	}

	public final int getCursorCode() {
		return codeOf(cursorBytes());
	}

	/**
	 * A record's catalog code is its first field read with Pane.DEFAULT_FLAGS, and only record
	 * types above 33 have one. Null input, a lower type or a failed read all give -1.
	 */
	public static int codeOf(byte[] data) {
		int code = -1;
		if (data != null) {
			try {
				if (isNonEmptyBytes(data)) {
					code = ByteUtil.readIntAttr(data, Pane.DEFAULT_FLAGS, 0);
				}
			} catch (Exception e) {
			}
		}
		return code;
	}

	public final Object getValue() {
		return valueAt(cursorBytes());
	}

	/**
	 * Maps that code to an entry of catalogs, or null when the code falls outside the list.
	 */
	public final Object valueAt(byte[] data) {
		int code = codeOf(data);
		Object value = null;
		if (code >= 0 && code < catalogs.size()) {
			value = catalogs.elementAt(code);
		}
		return value;
	}

	public final Vector getChildren() {
		return collectLinks(cursorNode, cursorIndex, 0);
	}

	/**
	 * Returns "" when the focused item is off screen. An anchor gives its href resolved against
	 * baseUrl, and a type 60 record the second element of its registry entry. Anything else gives
	 * null.
	 */
	public final String getLabel() {
		if (!isVisibleAt(cursorNode, cursorIndex)) {
			return "";
		}
		byte[] data;
		if ((data = cursorBytes()) != null) {
			if (data[0] == 14) {
				String link;
				if (StringUtil.isRelative(link = ByteUtil.stringAttr(data, ANCHOR_FIELDS, 0))) {
					return StringUtil.resolveUrl(baseUrl, link);
				}
				return link;
			}
			if (data[0] == 60) {
				Object[] entry;
				if ((entry = App.getInstance().getPages().lookup(this, data)) == null) {
					return null;
				}
				return (String) entry[1];
			}
		}
		return null;
	}

	/**
	 * For an anchor, joins the text of consecutive text records (type 0) found after it. For input
	 * records (7 or 8) it returns the form value unless the format byte (field 2 of INPUT_FIELDS)
	 * is 3; anything else gives null.
	 */
	public final String getText() {
		byte[] data;
		if ((data = cursorBytes()) == null) {
			return null;
		}
		if (data[0] == 14) {
			StringBuffer buffer = new StringBuffer();
			ByteUtil[] nodes = {cursorNode};
			int[] indices = {cursorIndex};
			byte[] item;
			while ((item = bytecodeTable.findNode(cursorNode, 4295000065L, nodes, indices)) != null && item[0] == 0) {
				buffer.append(ByteUtil.textOf(item, this));
			}
			return buffer.toString();
		}
		if (data[0] != 8 && data[0] != 7 || ByteUtil.readIntAttr(data, INPUT_FIELDS, 2) == 3) {
			return null;
		}
		return bytecodeTable.readString(data);
	}

	public final String getString(short id) {
		return stringTable.getString(id);
	}

	public final byte[] lastNodeBytes() {
		return nodeBytes(currentNode, currentNode.count - 1);
	}

	/**
	 * A child node stands for its data record, so callers get one byte[] for either kind of child.
	 * Out-of-range indices give null.
	 */
	public static byte[] nodeBytes(ByteUtil node, int index) {
		if (node != null && index >= 0 && index < node.count) {
			if (node.children[index] instanceof ByteUtil) {
				return ((ByteUtil) node.children[index]).data;
			}
			return (byte[]) node.children[index];
		}
		return null;
	}

	public final boolean isVisibleAt(ByteUtil node, int index) {
		return isVisibleIn(node, index, viewX, viewY, initialWidth, initialHeight, 0);
	}

	/**
	 * True when any of the item's rectangles intersects the given area; an item with no link
	 * rectangles counts as not visible. Rectangles that miss are zeroed, which only touches this
	 * call's freshly built list.
	 */
	public final boolean isVisibleIn(ByteUtil node, int index, int x, int y, int width, int height, int relative) {
		if (node != null && index <= node.count - 1 && index >= 0) {
			Vector links;
			if ((links = collectLinks(node, index, relative)) != null && links.size() > 0) {
				for (int k = 0; k < links.size(); k++) {
					int[] rect = (int[]) ((Object[]) links.elementAt(k))[1];
					if (StringUtil.intersects(rect[0], rect[1], rect[2], rect[3], x, y, width, height)) {
						return true;
					}
					rect[3] = 0;
					rect[2] = 0;
					rect[1] = 0;
					rect[0] = 0;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * True only when the item contains a type 3 link record and none of its records is focusable.
	 * The first focusable record ends the scan with false.
	 */
	public final boolean isPlainLink(ByteUtil node, int index) {
		boolean plain = false;
		Vector links = collectLinks(node, index, 0);
		int size = links.size();
		for (int k = 0; k < size; k++) {
			byte[] data;
			if (isFocusable(data = (byte[]) ((Object[]) links.elementAt(k))[0])) {
				plain = false;
				break;
			}
			if (data[0] == 3) {
				plain = true;
			}
		}
		return plain;
	}

	/**
	 * A link record is focusable when bit 8 is set in its flags field (field 2 of LINK_FIELDS).
	 */
	public static boolean isFocusable(byte[] data) {
		boolean focusable = false;
		if (data != null && data[0] == 3) {
			focusable = StringUtil.hasFlag(readSubtype(data), 8);
		}
		return focusable;
	}

	public final void openSection() {
		beginBlock();
	}

	/**
	 * Closes the current node and moves currentNode to its parent; with no open node it does
	 * nothing. On type 1 pages an empty node is removed from its parent. This works because the
	 * node is still its parent's last child: later siblings are only added after it closes.
	 */
	public final void endBlock() {
		if (currentNode == null) {
			return;
		}
		// On type 2 pages, an empty node whose style sets property 42 or 43 gets widthHint -32768.
		if (currentNode.count == 0 && isLayoutMixed()
				&& (ByteUtil.styleValue(42, ByteUtil.styleOf(currentNode.data), this, 0) != 0
						|| ByteUtil.styleValue(43, ByteUtil.styleOf(currentNode.data), this, 0) != 0)) {
			currentNode.widthHint = -32768;
		}
		if (isLayoutDirect() && currentNode.count == 0) {
			if (currentNode.parent != null) {
				currentNode.parent.children[currentNode.parent.count - 1] = null;
				currentNode.parent.count--;
			}
		} else {
			// On type 1 pages, closing a non-empty node other than a collapsed frame (type 25)
			// grows the page. The new height is at least the node's offset plus its height plus 2,
			// so the reported size follows the content as it loads.
			if (type == 1 && currentNode != rootNode
					&& (currentNode.data[0] != 25 || !ByteUtil.isCollapsed(currentNode.data))) {
				int top = ByteUtil.offsetY(currentNode);
				int height = ByteUtil.heightOf(currentNode, this);
				int rootHeight = ByteUtil.heightOf(rootNode, this);
				setDimensions(ByteUtil.widthOf(rootNode, this), Math.max(rootHeight, top + height + 2));
			}
			// appendSized grows the child arrays ahead of need. Trimming them to count here means
			// writeNode and memorySize see only real children.
			ByteUtil node = currentNode;
			if (node.children.length != node.count) {
				Object[] children = new Object[node.count];
				System.arraycopy(node.children, 0, children, 0, node.count);
				node.children = null;
				node.children = children;
				node.childX = StringUtil.trimShorts(node.childX, (int) node.count);
				node.childY = StringUtil.trimInts(node.childY, node.count);
				node.childWidth = StringUtil.trimShorts(node.childWidth, (int) node.count);
				node.childHeight = StringUtil.trimInts(node.childHeight, node.count);
			}
		}
		currentNode = currentNode.parent;
	}

	public final void addMessage(String message) {
		if (messages == null) {
			messages = new Vector();
		}
		messages.addElement(message);
	}

	private void appendNode(Object item) {
		appendSized(item, 4095, 1048575);
	}

	// A width of 4095 or a height of 1048575 leaves the child's size unset.
	public final synchronized void appendSized(Object item, int width, int height) {
		// Only works during a build; outside one the item is dropped.
		if (!StringUtil.hasFlag(pageFlags, 32)) {
			return;
		}
		if (currentNode != null) {
			ByteUtil node = currentNode;
			// Grows all five child arrays together by twice the count, so a length of 4 with 4
			// children becomes 12. The new position and size slots are filled with the unset
			// values 4095 and 1048575.
			if (node.children.length <= node.count) {
				int capacity;
				Object[] children = new Object[capacity = node.children.length + (node.count << 1)];
				System.arraycopy(node.children, 0, children, 0, node.count);
				node.children = null;
				node.children = children;
				node.childX = StringUtil.growShorts(node.childX, capacity, 4095);
				node.childY = StringUtil.growInts(node.childY, capacity, 1048575);
				node.childWidth = StringUtil.growShorts(node.childWidth, capacity, 4095);
				node.childHeight = StringUtil.growInts(node.childHeight, capacity, 1048575);
			}
			node.children[node.count] = item;
			if (width != 4095) {
				node.childWidth[node.count] = (short) width;
			}
			if (height != 1048575) {
				node.childHeight[node.count] = height;
			}
			node.count++;
			node.updateChild(node.count - 1);
			if (item instanceof ByteUtil) {
				((ByteUtil) item).parent = node;
			}
		}
		// Appending a node makes it the target for later records, so every node append needs a
		// matching endBlock. The first node of an empty build becomes the root and is sized to the
		// view.
		if (item instanceof ByteUtil) {
			if (currentNode == null) {
				rootNode = (ByteUtil) item;
				rootNode.resize(this, initialWidth, initialHeight);
			}
			currentNode = (ByteUtil) item;
			return;
		}
		// Link records trigger scheduleRefreshCheck, so a page under construction is relaid out at
		// growing intervals as links arrive.
		if (isLinkType(((byte[]) item)[0])) {
			scheduleRefreshCheck();
		}
	}

	/**
	 * Text goes into the string table as UTF-8, and the record keeps only its id. Null or empty
	 * text adds nothing.
	 */
	public final void addText(String text) {
		if (text != null && text.length() != 0) {
			byte[] record = newRecord(4, scratchSize);
			int pos = scratchSize[0];
			record[0] = 0;
			StringUtil.putShort(record, pos, (short) stringTable.add(StringUtil.encode(text, "UTF-8")));
			pos += 2;
			StringUtil.putShort(record, pos, (short) -1);
			appendNode(record);
		}
	}

	public final void addTextBytes(byte[] text) {
		if (text != null && text.length != 0) {
			byte[] record = newRecord(4, scratchSize);
			int pos = scratchSize[0];
			record[0] = 0;
			StringUtil.putShort(record, pos, (short) stringTable.add(text));
			pos += 2;
			StringUtil.putShort(record, pos, (short) -1);
			appendNode(record);
		}
	}

	/**
	 * Opens a plain block node (type 1). Like every node opener, it consumes the pending
	 * properties, so a style set just before applies to this block.
	 */
	public final void beginBlock() {
		byte[] record = newRecord(0, scratchSize);
		record[0] = 1;
		ByteUtil node = new ByteUtil();
		node.data = record;
		appendNode(node);
	}

	public final void beginStrong() {
		byte[] record = newRecord(0, scratchSize);
		record[0] = 33;
		ByteUtil node = new ByteUtil();
		node.data = record;
		appendNode(node);
	}

	/**
	 * newLine and addCloseMarker append shared constant records. They carry no properties and
	 * leave pending ones for the next record.
	 */
	public final void newLine() {
		appendNode(SEL_BYTES);
	}

	public final void addCloseMarker() {
		appendNode(CLOSE_BYTES);
	}

	public final int addLink(byte[] href, byte[] extra, byte[] target) {
		return addLinkAt(href, extra, target, 0, 0, 0);
	}

	/**
	 * A link record holds type 3, the short index returned by addOrFind for href and target, the
	 * extra bytes with their length, and the flags byte last. The given size is only used when
	 * both values are non-zero and flags bit 2 is set. Returns the index.
	 */
	public final int addLinkAt(byte[] href, byte[] extra, byte[] target, int width, int height, int flags) {
		byte[] record = newRecord((extra == null ? 0 : extra.length) + 5, scratchSize);
		record[0] = 3;
		int valueIndex = bytecodeTable.addOrFind(href, target);
		StringUtil.putShort(record, scratchSize[0], (short) valueIndex);
		scratchSize[0] += 2;
		StringUtil.putBytes(record, scratchSize[0], extra);
		record[record.length - 1] = (byte) flags;
		if (width != 0 && height != 0 && StringUtil.hasFlag(flags, 2)) {
			appendSized(record, width, height);
		} else {
			appendNode(record);
		}
		return valueIndex;
	}

	/**
	 * Packs the six booleans, in argument order, into bits 1, 2, 4, 8, 0x10 and 0x20.
	 */
	private static int flagsOf(boolean first, boolean second, boolean third, boolean fourth, boolean fifth,
			boolean sixth) {
		int flags = 0;
		if (first) {
			flags = 1;
		}
		if (second) {
			flags |= 2;
		}
		if (third) {
			flags |= 4;
		}
		if (fourth) {
			flags |= 8;
		}
		if (fifth) {
			flags |= 0x10;
		}
		if (sixth) {
			flags |= 0x20;
		}
		return flags;
	}

	public final void addInput(int form, byte[] name, byte[] value, byte[] label, int width, int height,
			int inputMode, int maxLength, int format, boolean first, boolean second, boolean third,
			boolean fifth) {
		addInputRecord(form, name, value, label, null, width, height, inputMode, maxLength, format,
				flagsOf(first, second, third, false, fifth, false));
	}

	public final void addInputText(int form, String name, String value, String label, String extra, int font,
			int rows, int inputMode, int columns, int maxLength, int format, boolean first) {
		// Without a column count the field is as wide as the longer screen side. With one, it is
		// the width of 'a' times columns + 1, so 6-pixel characters and 20 columns give 126. The
		// height is rows times the font height plus 4.
		int width = Math.max(App.getInstance().getHeight(), App.getInstance().getWidth());
		if (columns > 0) {
			width = StringUtil.charWidth(font, 'a') * (columns + 1);
		}
		int height = rows * (StringUtil.fontHeight(font) + 4);
		addInputRecord(form, StringUtil.toBytes(name), StringUtil.toBytes(value), StringUtil.toBytes(label),
				StringUtil.toBytes(extra), width, height, inputMode, maxLength, format,
				flagsOf(first, false, false, false, false, false));
	}

	public final void addSimpleInput(String name, String value, String label, int width, int font) {
		int height = 2 * (StringUtil.fontHeight(font) + 4);
		addInputRecord(0, StringUtil.toBytes(name), StringUtil.toBytes(value), StringUtil.toBytes(label),
				StringUtil.toBytes((String) null), width, height, 512, 2, 1,
				flagsOf(false, false, false, false, false, false));
	}

	/**
	 * Form fields all follow one pattern. They queue name, value, flags and the index the next
	 * resource entry will get, add that resource entry and build the record. The record is then
	 * appended to the tree and to its form. resourceLists.size() must be read before addResource,
	 * or the index would point one past the label.
	 */
	public final void addInputRecord(int form, byte[] name, byte[] value, byte[] label, byte[] extra, int width,
			int height, int inputMode, int maxLength, int format, int flags) {
		setCommonProperties(name, value, flags, resourceLists.size());
		addResource(label);
		// Input record payload: the device's mapped input mode as a short, the max-length byte,
		// the format byte, then extra.
		byte[] record = newRecord(6 + (extra == null ? 0 : extra.length), scratchSize);
		record[0] = 7;
		int mode = DeviceProfile.getInstance().mapInputMode(inputMode);
		StringUtil.putShort(record, scratchSize[0], (short) mode);
		scratchSize[0] += 2;
		record[scratchSize[0]++] = (byte) maxLength;
		record[scratchSize[0]++] = (byte) format;
		StringUtil.putBytes(record, scratchSize[0], extra);
		appendSized(record, width, height);
		addToForm(form, record);
	}

	public final void addSelect(int form, byte[] name, byte[] value, int width, int height, boolean second,
			boolean third, boolean fourth) {
		addSelectRecord(form, name, value, width, height, flagsOf(false, second, third, fourth, false, false));
	}

	public final void addSelectText(int form, String name, int font, boolean fourth) {
		int height = StringUtil.fontHeight(font);
		height += 4;
		addSelectRecord(form, StringUtil.toBytes(name), StringUtil.toBytes((String) null), 100, height,
				flagsOf(false, false, false, fourth, false, false));
	}

	public final void addSimpleSelect(String name, int font) {
		int height = StringUtil.fontHeight(font);
		height += 4;
		addSelectRecord(0, StringUtil.toBytes(name), StringUtil.toBytes((String) null), 170, height,
				flagsOf(false, false, false, false, false, false));
	}

	/**
	 * A select record's payload is two shorts: the first option's form position, written now, and
	 * the option count, filled in by closeSelect. Its resource entry starts empty.
	 */
	private void addSelectRecord(int form, byte[] name, byte[] value, int width, int height, int flags) {
		setCommonProperties(name, value, flags, resourceLists.size());
		byte[] record = newRecord(4, scratchSize);
		record[0] = 9;
		// pendingSlot is the select's own form position plus one, which is where the options that
		// follow will land.
		pendingSlot = (short) (addToForm(form, record) + 1);
		StringUtil.putShort(record, scratchSize[0], pendingSlot);
		scratchSize[0] += 2;
		appendSized(record, width, height);
		addResourceChars(new char[0]);
	}

	/**
	 * Options go only into the form list, not the tree. A selected option gets flags 8 and 0x20,
	 * and closeSelect looks for 0x20. Each string is stored with two length bytes.
	 */
	public final void addOption(int form, byte[] label, byte[] value, byte[] text, boolean selected) {
		int flags = flagsOf(false, false, false, selected, false, selected);
		int labelSize = (label == null ? 0 : label.length) + 2;
		int valueSize = (value == null ? 0 : value.length) + 2;
		int textSize = (text == null ? 0 : text.length) + 2;
		byte[] record = newRecord(labelSize + valueSize + textSize + 1, scratchSize);
		record[0] = 10;
		StringUtil.putBytes(record, scratchSize[0], label);
		scratchSize[0] += labelSize;
		StringUtil.putBytes(record, scratchSize[0], value);
		scratchSize[0] += valueSize;
		StringUtil.putBytes(record, scratchSize[0], text);
		scratchSize[0] += textSize;
		record[scratchSize[0]++] = (byte) flags;
		addToForm(form, record);
	}

	public final void addOptionText(String label, String value, boolean selected) {
		addOption(0, StringUtil.toBytes(label), StringUtil.toBytes(value), null, selected);
	}

	/**
	 * Finishes the open select. It writes the option count into the record's last short and stores
	 * the chosen option offsets (relative to pendingSlot) as the field's value. Options are
	 * scanned from the last one back: a single select keeps the last selected option, and a
	 * multiple one (flags bit 8) keeps all, in descending order. With options at positions 5 to 7,
	 * pendingSlot 5, and options 6 and 7 selected, the result is {2} or {2, 1}.
	 */
	public final void closeSelect(int formIndex) {
		if (pendingSlot != -1) {
			Vector items;
			int optionCount = (items = bytecodeTable.getRow(formIndex)).size() - pendingSlot;
			byte[] record;
			// Only acts when the select record is still the last child of currentNode.
			if ((record = (byte[]) currentNode.children[currentNode.count - 1])[0] != 9) {
				return;
			}
			StringUtil.putShort(record, record.length - 2, (short) optionCount);
			boolean multiple;
			char[] selected = new char[(multiple = StringUtil.hasFlag((byte) FormParams.readFlags(record), 8))
					? optionCount : 1];
			int k = items.size() - 1;
			int found = 0;
			for (; k >= pendingSlot; k--) {
				byte[] option;
				if ((option = (byte[]) items.elementAt(k))[0] == 10
						&& StringUtil.hasFlag((byte) ByteUtil.readIntAttr(option, OPTION_FIELDS, 3), 32)) {
					if (!multiple) {
						selected[0] = (char) (k - pendingSlot);
						break;
					}
					selected[found++] = (char) (k - pendingSlot);
				}
			}
			if (multiple) {
				char[] trimmed = new char[found];
				System.arraycopy(selected, 0, trimmed, 0, found);
				selected = trimmed;
			}
			short fieldId = (short) FormParams.readKey(record);
			bytecodeTable.setRecordValue(fieldId, selected, 0);
			pendingSlot = -1;
		}
	}

	public final void addButton(int form, byte[] name, byte[] value, byte[] label, int width, int height,
			int kind, boolean first, boolean second, boolean third) {
		addButtonRecord(form, name, value, label, width, height, kind,
				flagsOf(first, second, third, false, false, false));
	}

	/**
	 * A button is as wide as its label plus 10 pixels, using resource string 29's width when the
	 * label is empty. It is one font height plus 6 tall.
	 */
	public final void addButtonText(int form, String name, String label, int font) {
		int width = StringUtil.textWidth(font, label);
		int height = StringUtil.fontHeight(font);
		height += 6;
		if (width == 0) {
			width = StringUtil.textWidth(font, ResourceCache.getString(29));
		}
		width += 10;
		addButtonRecord(form, StringUtil.toBytes(name), StringUtil.toBytes((String) null),
				StringUtil.toBytes(label), width, height, 1, flagsOf(false, false, false, false, false, false));
	}

	public final void addSizedButton(int form, int width, int height, String name, String value, String label,
			int kind, boolean first) {
		addButtonRecord(form, StringUtil.toBytes(name), StringUtil.toBytes(value), StringUtil.toBytes(label),
				width, height, kind, flagsOf(first, false, false, false, false, false));
	}

	private void addButtonRecord(int form, byte[] name, byte[] value, byte[] label, int width, int height,
			int kind, int flags) {
		setCommonProperties(name, value, flags, resourceLists.size());
		addResource(label);
		byte[] record = newRecord(1, scratchSize);
		record[0] = 13;
		record[scratchSize[0]++] = (byte) kind;
		appendSized(record, width, height);
		addToForm(form, record);
	}

	/**
	 * An action record holds the short index FormParams gives target, plus the extra bytes. It is
	 * appended without a size and gets an empty resource entry.
	 */
	public final int addActionField(int form, byte[] name, byte[] value, byte[] target, byte[] extra,
			boolean first) {
		int flags = flagsOf(first, false, false, false, false, false);
		setCommonProperties(name, value, flags, resourceLists.size());
		addResource((byte[]) null);
		byte[] record = newRecord((extra != null ? extra.length : 0) + 5, scratchSize);
		record[0] = 17;
		short valueIndex = (short) bytecodeTable.addOrFind(target, null);
		StringUtil.putShort(record, scratchSize[0], valueIndex);
		scratchSize[0] += 2;
		StringUtil.putBytes(record, scratchSize[0], extra);
		appendNode(record);
		addToForm(form, record);
		return valueIndex;
	}

	public final void addCheckboxText(int form, String name, String value, String label) {
		addCheckbox(form, StringUtil.toBytes(name), StringUtil.toBytes(value), StringUtil.toBytes(label), 18, 18,
				true, false, false, false);
	}

	/**
	 * Checkbox (type 4) and radio (type 5) records store only the label. Their checked state lives
	 * in the resource entry as '1' or '0'. A null or empty label is replaced by toBytes of an
	 * empty string.
	 */
	public final void addCheckbox(int form, byte[] name, byte[] value, byte[] label, int width, int height,
			boolean checked, boolean first, boolean second, boolean third) {
		int flags = flagsOf(first, second, third, false, false, false);
		if (label == null || label.length == 0) {
			label = StringUtil.toBytes("");
		}
		setCommonProperties(name, value, flags, resourceLists.size());
		addResourceChars(new char[]{checked ? '1' : '0'});
		int labelSize = (label == null ? 0 : label.length) + 2;
		byte[] record = newRecord(labelSize, scratchSize);
		record[0] = 4;
		StringUtil.putBytes(record, scratchSize[0], label);
		scratchSize[0] += labelSize;
		appendSized(record, width, height);
		addToForm(form, record);
	}

	public final void addRadioText(String name, String label, boolean checked) {
		addRadio(0, StringUtil.toBytes(name), StringUtil.toBytes((String) null), StringUtil.toBytes(label), 18, 18,
				checked, false, false, false);
	}

	public final void addRadio(int form, byte[] name, byte[] value, byte[] label, int width, int height,
			boolean checked, boolean first, boolean second, boolean third) {
		int flags = flagsOf(first, second, third, false, false, false);
		if (label == null || label.length == 0) {
			label = StringUtil.toBytes("");
		}
		setCommonProperties(name, value, flags, resourceLists.size());
		addResourceChars(new char[]{checked ? '1' : '0'});
		int labelSize = (label == null ? 0 : label.length) + 2;
		byte[] record = newRecord(labelSize, scratchSize);
		record[0] = 5;
		StringUtil.putBytes(record, scratchSize[0], label);
		scratchSize[0] += labelSize;
		appendSized(record, width, height);
		addToForm(form, record);
	}

	/**
	 * Label (type 26) and hidden (type 18) records go only into the form list, not the tree, so
	 * they take no space on the page.
	 */
	public final void addLabelField(int form, byte[] name, byte[] label) {
		setCommonProperties(name, null, 0, resourceLists.size());
		addResource(label);
		byte[] record = newRecord(0, scratchSize);
		record[0] = 26;
		addToForm(form, record);
	}

	public final void addHiddenText(String name, String value, String label) {
		addHidden(StringUtil.toBytes(name), StringUtil.toBytes(value), StringUtil.toBytes(label), 0);
	}

	public final void addHidden(byte[] name, byte[] value, byte[] label, int form) {
		setCommonProperties(name, value, 0, resourceLists.size());
		addResource(label);
		byte[] record = newRecord(0, scratchSize);
		record[0] = 18;
		addToForm(form, record);
	}

	public final void addMediaText(int form, String name, String value, String label, String source,
			int number, int font, int second, int first) {
		int width = Math.max(App.getInstance().getHeight(), App.getInstance().getWidth());
		int height = StringUtil.fontHeight(font);
		height += 4;
		addMedia(form, StringUtil.toBytes(name), StringUtil.toBytes(value), StringUtil.toBytes(label), null,
				StringUtil.toBytes(source), number, width, height, second, first);
	}

	/**
	 * Media record payload: first and second as bytes, then title and source with length prefixes,
	 * then number as an int, matching MEDIA_FIELDS. getMediaName reads the source back and
	 * getMediaValue the number.
	 */
	public final void addMedia(int form, byte[] name, byte[] value, byte[] label, byte[] title, byte[] source,
			int number, int width, int height, int second, int first) {
		setCommonProperties(name, value, 0, resourceLists.size());
		addResource(label);
		int titleSize = (title != null ? title.length : 0) + 2;
		int sourceSize = (source != null ? source.length : 0) + 2;
		byte[] record = newRecord(titleSize + sourceSize + 6, scratchSize);
		record[0] = 6;
		record[scratchSize[0]++] = (byte) first;
		record[scratchSize[0]++] = (byte) second;
		StringUtil.putBytes(record, scratchSize[0], title);
		scratchSize[0] += titleSize;
		StringUtil.putBytes(record, scratchSize[0], source);
		scratchSize[0] += sourceSize;
		StringUtil.putInt(record, scratchSize[0], number);
		scratchSize[0] += 4;
		appendSized(record, width, height);
		addToForm(form, record);
	}

	public final int addForm(String action, int method, int flags, String target, String prefix) {
		if (StringUtil.isNotEmpty(prefix)) {
			action = StringUtil.concat("", prefix, "", action);
		}
		return addFormBytes(StringUtil.toBytes(action), method, flags, StringUtil.toBytes(target),
				StringUtil.toBytes((String) null));
	}

	/**
	 * A new form is a list whose element 0 is the form record, and the returned list index is what
	 * later field calls pass as form. A null action adds no form and returns 0, the default form.
	 */
	public final int addFormBytes(byte[] action, int method, int flags, byte[] target, byte[] extra) {
		byte[] record = buildFormRecord(action, method, flags, target, extra);
		if (action == null) {
			return 0;
		}
		Vector form = new Vector();
		form.addElement(record);
		int index = pageLists.size();
		pageLists.addElement(form);
		// Unless the subtype is 2, the FormParams form id becomes a hash of the action resolved
		// against baseUrl. Each new form overwrites it.
		if (subtype != 2) {
			String actionText = StringUtil.bytesToString(action);
			String resolved = StringUtil.resolveUrl(baseUrl, actionText);
			bytecodeTable.formId = action == null ? 0 : FormParams.hashKey(resolved);
		}
		return index;
	}

	/**
	 * Replaces an existing form's record at element 0. A null action or a form index of -1 changes
	 * nothing.
	 */
	public final void updateForm(byte[] action, int method, byte[] target, int formIndex) {
		byte[] record = buildFormRecord(action, method, 0, target, null);
		if (action == null || formIndex == -1) {
			return;
		}
		((Vector) pageLists.elementAt(formIndex)).setElementAt(record, 0);
	}

	private byte[] buildFormRecord(byte[] action, int method, int flags, byte[] target, byte[] extra) {
		if (action == null) {
			return null;
		}
		int actionSize = action.length + 2;
		int targetSize = (target != null ? target.length : 0) + 2;
		int extraSize = (extra != null ? extra.length : 0) + 2;
		byte[] record = newRecord(actionSize + targetSize + extraSize + 2, scratchSize);
		record[0] = 16;
		StringUtil.putBytes(record, scratchSize[0], action);
		scratchSize[0] += actionSize;
		StringUtil.putBytes(record, scratchSize[0], target);
		scratchSize[0] += targetSize;
		StringUtil.putBytes(record, scratchSize[0], extra);
		scratchSize[0] += extraSize;
		record[scratchSize[0]++] = (byte) flags;
		record[scratchSize[0]++] = (byte) method;
		return record;
	}

	/**
	 * Returns the record's position in the form list, which select options and saved slots refer
	 * to.
	 */
	public final int addToForm(int formIndex, byte[] record) {
		if (formIndex < 0) {
			formIndex = 0;
		}
		Vector form = (Vector) pageLists.elementAt(formIndex);
		int position = form.size();
		form.addElement(record);
		return position;
	}

	public final void openAnchor(String href, String prefix) {
		if (StringUtil.isNotEmpty(prefix)) {
			href = StringUtil.concat("", prefix, "", href);
		}
		openAnchorBytes(StringUtil.toBytes(href), null, -1);
	}

	/**
	 * Uses the given record when it has more than one byte, otherwise builds one from href, and
	 * remembers its index for closeAnchor. The anchor is also listed in a form when formIndex is
	 * above 0.
	 */
	public final void openAnchorBytes(byte[] href, byte[] record, int formIndex) {
		byte[] anchor = record != null && record.length > 1 ? record : buildAnchorRecord(href, null, -2);
		appendNode(anchor);
		pendingIndex = (short) (currentNode.count - 1);
		if (formIndex > 0) {
			addToForm(formIndex, anchor);
		}
	}

	/**
	 * Anchor payload: href and target with length prefixes, two zero bytes, then extra unless it
	 * is -2. closeAnchor later writes the anchor's length into the byte two from the end.
	 */
	public final byte[] buildAnchorRecord(byte[] href, byte[] target, int extra) {
		byte[] record = newRecord((href == null ? 0 : href.length) + (target == null ? 0 : target.length) + 6
				+ (extra == -2 ? 0 : 1), scratchSize);
		record[0] = 14;
		StringUtil.putBytes(record, scratchSize[0], href);
		scratchSize[0] += (href == null ? 0 : href.length) + 2;
		StringUtil.putBytes(record, scratchSize[0], target);
		scratchSize[0] += (target == null ? 0 : target.length) + 2;
		record[scratchSize[0]++] = 0;
		record[scratchSize[0]++] = 0;
		if (extra != -2) {
			record[scratchSize[0]++] = (byte) extra;
		}
		return record;
	}

	/**
	 * Appends the closing type 15 record and writes the distance from the anchor to it into both
	 * records. An anchor at 3, two text runs and a closing record at 6 gives 3. The anchor must
	 * still be in currentNode, so no block may be opened and left open between openAnchor and
	 * closeAnchor.
	 */
	public final void closeAnchor() {
		if (pendingIndex != -1) {
			byte[] record = newRecord(1, scratchSize);
			record[0] = 15;
			appendNode(record);
			int length = currentNode.count - 1 - pendingIndex;
			byte[] anchor = (byte[]) currentNode.children[pendingIndex];
			record[record.length - 1] = anchor[anchor.length - 2] = (byte) length;
			pendingIndex = -1;
		}
	}

	public final void openTable() {
		byte[] record = newRecord(1, scratchSize);
		record[0] = 19;
		ByteUtil node = new ByteUtil();
		node.data = record;
		appendNode(node);
	}

	public final void openTableRow() {
		byte[] record = newRecord(0, scratchSize);
		record[0] = 20;
		ByteUtil node = new ByteUtil();
		node.data = record;
		appendNode(node);
	}

	public final void openTableCell() {
		openCellNode((byte) 0);
	}

	/**
	 * A cell's payload is one span byte.
	 */
	private void openCellNode(byte span) {
		byte[] record = newRecord(1, scratchSize);
		record[0] = 21;
		record[record.length - 1] = span;
		ByteUtil node = new ByteUtil();
		node.data = record;
		appendNode(node);
	}

	/**
	 * A column span is stored with the high bit set (3 columns gives 0x83), and a row span as the
	 * plain count. When both exceed 1 only the column span is kept, and 0 means no span.
	 */
	public final void openSpanningCell(int columns, int rows) {
		byte span = 0;
		if (columns > 1) {
			span = (byte) (columns | 0x80);
		} else if (rows > 1) {
			span = (byte) rows;
		}
		openCellNode(span);
	}

	/**
	 * Queues a style and appends a type 12 placeholder sized 100 by 1.
	 */
	public final void addLoadingPlaceholder() {
		int color = SettingsStore.colorTable[484];
		CssStyle style = new CssStyle();
		style.set(42, 100000, (byte) 1);
		style.set(60, 115, (byte) 16);
		style.set(4, color, (byte) 17);
		setStyle(style);
		addPlaceholder();
	}

	public final void addPlaceholder() {
		byte[] record = newRecord(0, scratchSize);
		record[0] = 12;
		appendSized(record, 100, 1);
	}

	/**
	 * An embedded object gets seven eighths of the maximum width and three quarters of the view
	 * height, so 240 by 320 gives 210 by 240.
	 */
	public final void addObject(byte[] source) {
		byte[] record = newRecord(source == null ? 0 : source.length + 2, scratchSize);
		record[0] = 28;
		int width = App.getInstance().maxWidth - (App.getInstance().maxWidth >> 3);
		int height = initialHeight - (initialHeight >> 2);
		StringUtil.putBytes(record, scratchSize[0], source);
		appendSized(record, width, height);
	}

	// Record layout: type byte, property length, the pending properties, then the payload.
	public final byte[] newRecord(int payload, int[] cursor) {
		int propertyEnd;
		// Properties are written in ascending id order. A two-byte name (id 20), a flags byte (22)
		// and a resource index (24) count 1+4, 1+1 and 1+2, so attributeCount is 10 and the
		// payload starts at 13. Pending properties are cleared afterwards, so each applies to
		// exactly one record.
		int start = (propertyEnd = attributeCount + 2) + 1;
		if (cursor != null) {
			cursor[0] = start;
		}
		byte[] record = new byte[start + payload];
		propertyEnd -= 2;
		StringUtil.putShort(record, 1, (short) propertyEnd);
		int pos = 3;
		for (int k = 0; k < attributeBits.length; k++) {
			if (attributeBits[k] != 0) {
				for (int bit = 0; bit < 8; bit++) {
					int id = (k << 3) + bit;
					if (StringUtil.hasFlag(attributeBits[k], 1 << bit)) {
						record[pos++] = (byte) id;
						switch (PROPERTY_SIZES[id]) {
							case 5:
								StringUtil.putShort(record, pos, (short) propertyValues[id].length);
								pos += 2;
								System.arraycopy(propertyValues[id], 0, record, pos, propertyValues[id].length);
								pos += propertyValues[id].length;
								break;
							default:
								record[pos++] = propertyValues[id][0];
								if (1 != PROPERTY_SIZES[id]) {
									record[pos++] = propertyValues[id][1];
									if (2 != PROPERTY_SIZES[id]) {
										record[pos++] = propertyValues[id][2];
										if (3 != PROPERTY_SIZES[id]) {
											record[pos++] = propertyValues[id][3];
										}
									}
								}
								break;
						}
					}
				}
			}
		}
		for (int k = 0; k < attributeBits.length; k++) {
			attributeBits[k] = 0;
		}
		attributeCount = 0;
		return record;
	}

	private void setCommonProperties(byte[] name, byte[] value, int flags, int resource) {
		setBytesProperty(20, name);
		setBytesProperty(21, value);
		setProperty(22, flags, (byte[]) null);
		setProperty(24, resource, (byte[]) null);
	}

	private void setBytesProperty(int id, byte[] value) {
		if (value != null) {
			setProperty(id, 0, value);
		}
	}

	/**
	 * Marks the id pending and stores its value big-endian in PROPERTY_SIZES[id] bytes, or keeps
	 * the byte array itself for size 5. attributeCount grows by the id byte plus that size. A
	 * size-1 property keeps only the value's low byte.
	 */
	private void setProperty(int id, int value, byte[] bytes) {
		attributeBits[id >> 3] |= 1 << (id & 7);
		attributeCount++;
		int size;
		switch (PROPERTY_SIZES[id]) {
			case 1:
				if (propertyValues[id] == null) {
					propertyValues[id] = new byte[1];
				}
				propertyValues[id][0] = (byte) value;
				size = 1;
				break;
			case 2:
				if (propertyValues[id] == null) {
					propertyValues[id] = new byte[2];
				}
				propertyValues[id][0] = (byte) (value >> 8);
				propertyValues[id][1] = (byte) value;
				size = 2;
				break;
			case 3:
				if (propertyValues[id] == null) {
					propertyValues[id] = new byte[3];
				}
				propertyValues[id][0] = (byte) (value >> 16);
				propertyValues[id][1] = (byte) (value >> 8);
				propertyValues[id][2] = (byte) value;
				size = 3;
				break;
			case 4:
				if (propertyValues[id] == null) {
					propertyValues[id] = new byte[4];
				}
				propertyValues[id][0] = (byte) (value >> 24);
				propertyValues[id][1] = (byte) (value >> 16);
				propertyValues[id][2] = (byte) (value >> 8);
				propertyValues[id][3] = (byte) value;
				size = 4;
				break;
			case 5:
				propertyValues[id] = bytes;
				size = 2 + bytes.length;
				break;
			default:
				return;
		}
		attributeCount = attributeCount + size;
	}

	public final boolean isFieldChecked(int form, int field) {
		return bytecodeTable.scrollToTile(form, field);
	}

	public final void resetForm() {
		bytecodeTable.scrollToEdge();
	}

	/**
	 * Moves the focus in one of three ways. By step, it searches the view with findNodeAt, passing
	 * -step as the direction. In value mode 0 it returns to the saved candidate, and otherwise to
	 * the record valueBytes inside valueNode. The result has 0x70 set only when the cursor moved,
	 * and 2 when the last focused record was type 54.
	 */
	public final int moveFocus(boolean byStep, int step) {
		int result = 0;
		byte[] last;
		if ((last = nodeBytes(lastNode, lastIndex)) != null && last[0] == 54) {
			result = 2;
		}
		if (byStep && step != 0) {
			ByteUtil[] nodes = {rootNode};
			int[] indices = {-1};
			bytecodeTable.findNodeAt(rootNode, -2312743543367376144L,
					new int[]{viewX, viewY, initialWidth, initialHeight}, nodes, indices, -step);
			cursorNode = nodes[0];
			cursorIndex = indices[0];
		} else if (valueMode == 0) {
			if (!isVisibleIn(candidateNode, candidateIndex, scrollX, scrollY, initialWidth, initialHeight, 0)) {
				return result;
			}
			cursorNode = lastNode = candidateNode;
			cursorIndex = lastIndex = candidateIndex;
		} else {
			if (valueNode == null || valueBytes == null) {
				return result;
			}
			int index = valueNode.indexOf(valueBytes);
			if (!isVisibleIn(valueNode, index, scrollX, scrollY, initialWidth, initialHeight, 0)) {
				return result;
			}
			cursorNode = valueNode;
			cursorIndex = index;
		}
		result |= 0x70;
		return result;
	}

	public final boolean isFieldEnabled(int form, int field) {
		return bytecodeTable.scrollRelative(form, field);
	}

	public final boolean checkField(int form, int field) {
		return setFieldChecked(form, field, true);
	}

	public final boolean setFieldChecked(int form, int field, boolean checked) {
		return bytecodeTable.scrollBy(form, field, checked);
	}

	public final int queryField(int form, int field, int[] result) {
		return bytecodeTable.navigateFocus(form, field, result);
	}

	public final int fieldCount() {
		return bytecodeTable.activateFocused();
	}

	public final int queryFieldDefaults(int form, int field, int[] result) {
		return bytecodeTable.moveFocus(form, field, result);
	}

	public final String getPageTitle() {
		if (titleChars != null && titleChars.length > 0) {
			return new String(titleChars);
		}
		return null;
	}

	/**
	 * Empty titles are ignored, so an earlier title stays. getPageTitle returns null until one is
	 * set.
	 */
	public final void setTitleText(String title) {
		if (StringUtil.isNotEmpty(title)) {
			titleChars = title.toCharArray();
		}
	}

	public final void setPageTitleBytes(byte[] title) {
		if (title != null) {
			setTitleText(StringUtil.bytesToString(title));
		}
	}

	public final void setCurrentBounds(int x, int y, int width, int height) {
		if (currentNode == null) {
			return;
		}
		currentNode.setBounds(this, x, y, width, height);
	}

	public final void setLastChildBounds(int x, int y, int width, int height) {
		if (currentNode != null && currentNode.count != 0) {
			currentNode.setChildBounds(currentNode.count - 1, x, y, width, height);
		}
	}

	public final void relayoutRoot(int height) {
		if (rootNode != null) {
			rootNode.resize(this, ByteUtil.widthOf(rootNode, this), height);
		}
	}

	public final void addEndMarker() {
		byte[] record = newRecord(0, scratchSize);
		record[0] = 23;
		appendNode(record);
	}

	public final void addStartMarker() {
		byte[] record = newRecord(0, scratchSize);
		record[0] = 22;
		appendNode(record);
	}

	public final void addStyleRecord(int id, int first, int second, byte[] value) {
		byte[] record = newRecord(4 + (value != null ? value.length : 0) + 2, scratchSize);
		record[0] = 24;
		int pos = scratchSize[0];
		StringUtil.putShort(record, pos, (short) id);
		pos += 2;
		record[pos++] = (byte) first;
		record[pos++] = (byte) second;
		StringUtil.putBytes(record, pos, value);
		appendNode(record);
	}

	// The masks below have bit n set for every record type n that qualifies.
	public static boolean isLinkType(int recordType) {
		return (1L << recordType & 0xdfef7c03b17b32fbL) != 0L;
	}

	public static boolean isSelectableType(int recordType) {
		return (1L << recordType & 0xdfef7c03b23a33ffL) != 0L;
	}

	/**
	 * Text-code records get a fixed highlight color; -1 means none.
	 */
	public static int highlightColorFor(byte[] data) {
		if (data != null && isTextCode(data[0])) {
			return 2359418;
		}
		return -1;
	}

	public static boolean isFocusableType(int recordType) {
		return (1L << recordType & 0xdfe77c00310262f0L) != 0L;
	}

	public final boolean isCursorVisible() {
		boolean visibleNow = false;
		if (cursorNode != null && cursorIndex >= 0 && cursorIndex < cursorNode.count) {
			visibleNow = isVisibleAt(cursorNode, cursorIndex);
		}
		return visibleNow;
	}

	private static boolean isTextCode(int recordType) {
		return (1L << recordType & 0xdb00040000000000L) != 0L;
	}

	public static boolean isLinkOrAction(int recordType) {
		return (1L << recordType & 0x20008L) != 0L;
	}

	public static boolean isTextNode(int recordType) {
		return recordType == 0 || recordType == 32;
	}

	public static boolean isTextRecord(int recordType) {
		return (1L << recordType & 0x100000001L) != 0L;
	}

	/**
	 * Record types above 33 carry a catalog code (see codeOf).
	 */
	public static boolean isNonEmptyBytes(byte[] data) {
		return data[0] > 33;
	}

	/**
	 * Sets flag 2 in the flags field of a link (LINK_FIELDS) or action (ACTION_FIELDS) record,
	 * keeping the other bits.
	 */
	public static void markVisited(byte[] data) {
		if (data != null && isLinkOrAction(data[0])) {
			ByteUtil.writeField(data, data[0] == 3 ? LINK_FIELDS : ACTION_FIELDS, 2,
					ByteUtil.readIntAttr(data, data[0] == 3 ? LINK_FIELDS : ACTION_FIELDS, 2) & 0xff | 2);
		}
	}

	/**
	 * Reads field 2 of the link or action layout. A record that cannot be read gives 0.
	 */
	public static int readSubtype(byte[] data) {
		try {
			return ByteUtil.readIntAttr(data, data[0] == 3 ? LINK_FIELDS : ACTION_FIELDS, 2);
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isBlockType(int recordType) {
		return (1L << recordType & 0x1040000000026000L) != 0L;
	}

	private static boolean isFormRecord(int recordType) {
		return (1L << recordType & 0x26bf0L) != 0L;
	}

	public final boolean isCached() {
		return StringUtil.hasFlag(stateFlags, 1);
	}

	public final boolean hasMultipleTags() {
		return tagList != null && tagList.size() > 1;
	}

	/**
	 * Tab strips scroll once they have more than five tabs.
	 */
	public final boolean isScrollableTabs() {
		return tagList != null && tagList.size() > 5;
	}

	// A page is locked against input while it loads.
	public final boolean isLocked() {
		return loading;
	}

	public final boolean hasHidden() {
		return !visible;
	}

	public final PageStats getStats() {
		if (stats == null) {
			stats = new PageStats();
		}
		return stats;
	}

	public final boolean hasListener() {
		return StringUtil.hasFlag(stateFlags, 2) && pageListener != null;
	}

	public final boolean hasRenderableRoot() {
		return rootNode != null && rootNode.data != null && !rootNode.isEmpty();
	}

	/**
	 * Stores selected option offsets under the focused record's key, in the same form closeSelect
	 * uses.
	 */
	public final void setCursorSelection(char[] selected) {
		short fieldId = (short) FormParams.readKey(cursorBytes());
		bytecodeTable.setRecord(fieldId, selected);
	}

	private void addResource(byte[] text) {
		addResourceChars(text == null ? new char[0] : StringUtil.bytesToString(text).toCharArray());
	}

	/**
	 * Each resource entry is a two-slot char[][]: slot 0 holds the initial text, and slot 1 starts
	 * empty.
	 */
	private void addResourceChars(char[] text) {
		char[][] entry = new char[2][];
		entry[0] = text;
		resourceLists.addElement(entry);
	}

	public final byte[] cursorBytes() {
		if (cursorNode != null && cursorIndex >= 0 && cursorIndex < cursorNode.count) {
			return nodeBytes(cursorNode, cursorIndex);
		}
		return null;
	}

	/**
	 * Frees image data once per page (loadFlags bit 1), and never while state bit 9 is set. Event
	 * images are removed, and image slots are nulled in place so slot numbers stay valid. Child
	 * lists are dropped. Returns whether anything was freed.
	 */
	public final boolean releaseItems() {
		if (!StringUtil.hasFlag(loadFlags, 1) && !hasStateBit(9)) {
			loadFlags |= 1;
			imageId = -1;
			boolean released = false;
			if (eventItems != null) {
				int size;
				if ((size = eventItems.size()) > 0) {
					released = true;
				}
				for (int k = 0; k < size; k++) {
					eventItems.setElementAt(null, k);
				}
				eventItems.removeAllElements();
			}
			if (cachedItems != null) {
				int size;
				if ((size = cachedItems.size()) > 0) {
					released = true;
				}
				for (int k = 0; k < size; k++) {
					cachedItems.setElementAt(null, k);
				}
			}
			if (childLists != null) {
				childLists.removeAllElements();
				childLists = null;
				released = true;
			}
			return released;
		}
		return false;
	}

	/**
	 * Clears the whole page once (loadFlags bit 2). force lets it run even while state bit 9 is
	 * set.
	 */
	public final boolean release(boolean force) {
		if (!StringUtil.hasFlag(loadFlags, 2) && (!hasStateBit(9) || force)) {
			loadFlags |= 2;
			return clearAll();
		}
		return false;
	}

	/**
	 * Drops the tree and every table and resets view, cursor and flags. Afterwards the page has no
	 * FormParams or string table, so it needs configure (through resetState) before another build.
	 * loadFlags is left alone, so release and disposeAll still see what has already run.
	 */
	private boolean clearAll() {
		clearTreeNodes(rootNode);
		rootNode = null;
		fontStyle = StringUtil.defaultFontStyle();
		stringTable = null;
		if (linkRects != null) {
			linkRects.removeAllElements();
			linkRects = null;
		}
		if (linkTargets != null) {
			linkTargets.removeAllElements();
			linkTargets = null;
		}
		if (linkAlts != null) {
			linkAlts.removeAllElements();
			linkAlts = null;
		}
		if (bytecodeTable != null) {
			bytecodeTable = null;
		}
		if (dataItems != null) {
			dataItems.removeAllElements();
			dataItems = null;
		}
		if (eventItems != null) {
			eventItems.removeAllElements();
			eventItems = null;
		}
		if (cachedItems != null) {
			cachedItems.removeAllElements();
			cachedItems = null;
		}
		if (cacheItems != null) {
			cacheItems.removeAllElements();
			cacheItems = null;
		}
		if (catalogs != null) {
			// let go, not emptied: a choice list's rows are read after its pane is closed (Pane.handleSelection)
			catalogs = null;
		}
		scrollX = 0;
		scrollY = 0;
		viewX = 0;
		viewY = 0;
		cursorRefX = 20;
		cursorRefY = 0;
		cursorX = 20;
		cursorY = 0;
		cursorStyle = 104;
		cursorDefault = 104;
		if (childLists != null) {
			childLists.removeAllElements();
			childLists = null;
		}
		pageFlags = 0;
		titleChars = null;
		currentNode = null;
		pendingIndex = -1;
		pendingSlot = -1;
		if (resourceLists != null) {
			resourceLists.removeAllElements();
			resourceLists = null;
		}
		if (pageLists != null) {
			pageLists.removeAllElements();
			pageLists = null;
		}
		if (scratchLists != null) {
			scratchLists.removeAllElements();
			scratchLists = null;
		}
		if (scratchVectors != null) {
			scratchVectors.removeAllElements();
			scratchVectors = null;
		}
		scratchSize = null;
		cursorNode = null;
		cursorIndex = -1;
		lastNode = null;
		lastIndex = -1;
		stateFlags = 0;
		if (tagList != null) {
			tagList.removeAllElements();
			tagList = null;
		}
		resetFlags = 0;
		// After clearing, layoutMode is 3 rather than its initial 0.
		layoutMode = 3;
		flagsX = 0;
		pressFlags = -1;
		attrFlags = 0;
		imageId = -1;
		if (pendingLists != null) {
			pendingLists.removeAllElements();
			pendingLists = null;
		}
		dirty = false;
		valueBytes = null;
		valueNode = null;
		strings = null;
		focusIndex = -1;
		focusNode = null;
		valueMode = -1;
		if (cookieStore != null) {
			cookieStore.clearValues();
			cookieStore = null;
		}
		return true;
	}

	/**
	 * Recursively nulls each node's data, its record children and its child array, and sets its
	 * count to zero.
	 */
	private void clearTreeNodes(ByteUtil node) {
		if (node == null) {
			return;
		}
		node.data = null;
		for (int k = 0; k < node.count; k++) {
			if (node.children[k] instanceof ByteUtil) {
				clearTreeNodes((ByteUtil) node.children[k]);
			} else {
				node.children[k] = null;
			}
		}
		node.count = 0;
		node.children = null;
	}

	public final boolean releaseContent() {
		return release(false);
	}

	public final boolean dispose() {
		return disposeAll();
	}

	/**
	 * Works like release, but keyed on loadFlags bit 4 and never run while state bit 9 is set. It
	 * also drops attributes and url.
	 */
	public final boolean disposeAll() {
		if (!StringUtil.hasFlag(loadFlags, 4) && !hasStateBit(9)) {
			loadFlags |= 4;
			attributes = null;
			url = null;
			return clearAll();
		}
		return false;
	}

	/**
	 * baseUrl keeps only the scheme and host, so relative links resolve against the host root.
	 * State bit 12 marks https pages, and a null address changes nothing.
	 */
	public final void setUrl(String address) {
		if (address == null) {
			return;
		}
		url = address;
		urlParts = new StringUtil(address);
		baseUrl = StringUtil.concat(urlParts.scheme, "://", urlParts.host);
		if (address != null && address.startsWith("https://")) {
			setStateBit(12);
			return;
		}
		clearStateBit(12);
	}

	/**
	 * A frame node's payload is a short id and a mode byte. endBlock skips the size update for a
	 * collapsed frame.
	 */
	public final void openFrame(int id, int mode) {
		byte[] record = newRecord(3, scratchSize);
		record[0] = 25;
		int pos = scratchSize[0];
		StringUtil.putShort(record, pos, (short) id);
		pos += 2;
		record[pos] = (byte) mode;
		ByteUtil node = new ByteUtil();
		node.data = record;
		appendNode(node);
	}

	public final void finishNode() {
		endBlock();
	}

	public final boolean hasFirstAttr() {
		return StringUtil.hasFlag(attrFlags, 1);
	}

	public final boolean hasSecondAttr() {
		return StringUtil.hasFlag(attrFlags, 2);
	}

	public final boolean hasThirdAttr() {
		return StringUtil.hasFlag(attrFlags, 4);
	}

	public final boolean isLayoutNone() {
		return type == 0;
	}

	public final boolean isLayoutDirect() {
		return type == 1;
	}

	public final boolean isLayoutMixed() {
		return type == 2;
	}

	public final boolean isDirectSubtypeTwo() {
		return type == 1 && subtype == 2;
	}

	public final boolean isMixedSubtypeThree() {
		return type == 2 && subtype == 3;
	}

	public final boolean isVerticalLayout() {
		return type == 2 && subtype == 2;
	}

	public final boolean isMixedSubtypeFour() {
		return type == 2 && subtype == 4;
	}

	public final boolean isStatic() {
		return StringUtil.hasFlag(stateFlags, 8);
	}

	/**
	 * attributes[9] holds an int[] whose first element is this counter; save writes it and load
	 * restores it. Reading gives 0 when attributes is missing or the slot cannot be read.
	 */
	public final void setAttributeCounter(int value) {
		if (attributes != null) {
			((int[]) attributes[9])[0] = value;
		}
	}

	public final int getAttributeCounter() {
		int value = 0;
		try {
			if (attributes != null) {
				value = ((int[]) attributes[9])[0];
			}
		} catch (Exception e) {
		}
		return value;
	}

	public final int eventCount() {
		if (eventItems != null) {
			return eventItems.size();
		}
		return 0;
	}

	/**
	 * Script records (type 27) hold the script bytes. Scripts starting with "ucfocus|" are
	 * dropped.
	 */
	public final void addScript(String script) {
		if (StringUtil.isNotEmpty(script)) {
			if (script.startsWith("ucfocus|")) {
				return;
			}
			byte[] bytes = StringUtil.toBytes(script);
			byte[] record = newRecord(bytes.length + 2, scratchSize);
			record[0] = 27;
			StringUtil.putBytes(record, scratchSize[0], bytes);
			appendNode(record);
		}
	}

	/**
	 * Queues a style and appends a 12 by 12 type 31 spacer.
	 */
	public final void addSpacer() {
		CssStyle style = new CssStyle();
		style.set(7, 115, (byte) 16);
		setStyle(style);
		byte[] record = newRecord(0, scratchSize);
		record[0] = 31;
		appendSized(record, 12, 12);
	}

	public final void save(DataOutputStream stream) {
		writeTo(stream);
	}

	public final boolean load(DataInputStream stream) {
		return readFrom(stream);
	}

	/**
	 * Writes a header (an empty string, version 3, a byte 1, the app version, ten -1 bytes, the
	 * url). Every table, the tree and the flags follow, in the order readFrom expects. Any
	 * exception makes it return false with the stream partly written.
	 */
	private boolean writeTo(DataOutputStream stream) {
		boolean saved = false;
		try {
			stream.writeUTF("");
			stream.writeByte(3);
			stream.writeByte(1);
			stream.writeUTF(App.appVersion);
			for (int k = 0; k < 10; k++) {
				stream.writeByte(-1);
			}
			stream.writeUTF(url);
			// The counter from attributes[9] is saved only when it is an int[]; otherwise an empty
			// array is written.
			int[] counter = null;
			if (attributes != null && attributes[9] != null && attributes[9] instanceof int[]) {
				counter = (int[]) attributes[9];
			}
			writeInts(stream, counter);
			stream.writeByte(type);
			stream.writeByte(subtype);
			stream.writeInt(stateBits);
			stream.writeByte(fontStyle);
			// String table: size, entry count, one offset per entry, then the data bytes, taken
			// from the buffer if the table was never frozen.
			RecordStore2 table = stringTable;
			byte[] data = table.data == null ? table.buffer.toByteArray() : table.data;
			stream.writeInt(table.size);
			stream.writeShort(table.count);
			int[] offsets = table.offsets;
			short count = table.count;
			for (int k = 0; k < count; k++) {
				stream.writeInt(offsets[k]);
			}
			stream.writeInt(data.length);
			stream.write(data);
			writeShortsVector(stream, linkRects);
			writeShortsVector(stream, linkTargets);
			Vector alts = linkAlts;
			int altCount = alts == null ? 0 : alts.size();
			stream.writeInt(altCount);
			if (altCount > 0) {
				stream.writeByte(6);
				for (int k = 0; k < altCount; k++) {
					Object item;
					if ((item = alts.elementAt(k)) != null && item instanceof int[]) {
						writeInts(stream, (int[]) item);
					} else {
						writeInts(stream, null);
					}
				}
			}
			writeBytesVector(stream, dataItems);
			writeBytesVector(stream, eventItems);
			// only form and option records are kept; the rest is restored from the tree
			Vector forms = pageLists;
			int formCount = forms == null ? 0 : forms.size();
			Vector savedForms = new Vector(formCount);
			for (int k = 0; k < formCount; k++) {
				Vector kept = new Vector();
				Vector form = (Vector) forms.elementAt(k);
				for (int m = 0; form != null && m < form.size(); m++) {
					byte[] record;
					// The nulls hold each record's position, so the slots readNode fills from the
					// tree line up with the saved indices.
					if ((record = (byte[]) form.elementAt(m)) != null && (record[0] == 16 || record[0] == 10)) {
						kept.addElement(record);
					} else {
						kept.addElement(null);
					}
				}
				savedForms.addElement(kept);
			}
			writeVectorVector(stream, savedForms);
			writeCharsVector(stream, resourceLists);
			writeNode(stream, rootNode);
			stream.writeInt(fullWidth);
			stream.writeInt(fullHeight);
			writeChars(stream, titleChars);
			stream.writeByte(loadFlags);
			stream.writeByte(stateFlags);
			stream.writeInt(pressFlags);
			stream.writeByte(attrFlags);
			stream.writeBoolean(dirty);
			stream.writeShort(imageId);
			cookieStore.save(stream);
			writePath(stream, valueNode, valueBytes);
			writeMixedVector(stream, cachedItems);
			saved = true;
		} catch (Exception e) {
		}
		return saved;
	}

	/**
	 * Rebuilds the page from a stream written by writeTo, reading fields in the same order. Any
	 * exception returns false, possibly after part of the state has been replaced.
	 */
	private boolean readFrom(DataInputStream stream) {
		boolean loaded = false;
		try {
			// configure starts from fresh tables, so the stream's contents replace the page rather
			// than merge into it.
			configure(0, 0);
			byte version;
			try {
				stream.readUTF();
				version = stream.readByte();
				rootNode = new ByteUtil();
				stream.readByte();
				stream.readUTF();
				for (int k = 0; k < 10; k++) {
					stream.readByte();
				}
				setUrl(stream.readUTF());
			} catch (Exception e) {
				version = -1;
			}
			// A header that fails, or has a version other than 3, builds a small page instead and
			// returns false. That page shows resource string 575, a line break, and a link to the
			// stored url with the url as its text.
			if (version == -1 || version != 3) {
				startLoad(1);
				beginBlock();
				addText(ResourceCache.getString(575));
				appendNode(SEL_BYTES);
				openAnchor(url, null);
				addText(url);
				closeAnchor();
				endBlock();
				finishLoad(1);
				return false;
			}
			// attributes gets 12 slots when missing; slot 0 takes the url and slot 9 the counter.
			if (attributes == null) {
				attributes = new Object[12];
			}
			attributes[0] = url;
			attributes[9] = readInts(stream);
			type = stream.readByte();
			subtype = stream.readByte();
			stateBits = stream.readInt();
			fontStyle = stream.readByte();
			RecordStore2 table = stringTable;
			if (stream != null) {
				table.size = stream.readInt();
				table.count = stream.readShort();
				int[] offsets = new int[table.count];
				short count = table.count;
				for (int k = 0; k < count; k++) {
					offsets[k] = stream.readInt();
				}
				table.offsets = offsets;
				table.data = new byte[stream.readInt()];
				stream.read(table.data);
			}
			linkRects = readShortsVector(stream);
			linkTargets = readShortsVector(stream);
			int altCount;
			Vector alts;
			if ((altCount = stream.readInt()) <= 0) {
				alts = new Vector();
			} else {
				alts = new Vector(altCount);
				if (stream.readByte() == 6) {
					for (int k = 0; k < altCount; k++) {
						alts.addElement(readInts(stream));
					}
				}
			}
			linkAlts = alts;
			dataItems = readBytesVector(stream);
			eventItems = readBytesVector(stream);
			// With no forms or no resources saved, pageLists and resourceLists come back null
			// rather than empty.
			pageLists = readVectorVector(stream);
			resourceLists = readCharsVector(stream);
			// The tree is read after pageLists so that readNode can put form field records back
			// into their saved slots.
			readNode(stream, rootNode);
			fullWidth = (short) stream.readInt();
			fullHeight = stream.readInt();
			titleChars = readChars(stream);
			loadFlags = stream.readByte();
			stateFlags = stream.readByte();
			pressFlags = stream.readInt();
			attrFlags = stream.readByte();
			dirty = stream.readBoolean();
			imageId = stream.readShort();
			cookieStore.load(stream);
			ByteUtil[] node = new ByteUtil[1];
			byte[][] data = new byte[1][];
			readPath(stream, node, data);
			valueNode = node[0];
			valueBytes = data[0];
			cachedItems = readMixedVector(stream);
			loaded = true;
		} catch (Exception e) {
		}
		return loaded;
	}

	/**
	 * Node format: child count (-1 for a missing node), the data record, and the four position and
	 * size arrays. Then, for each child, a tag 0 with the record or a tag 1 with a nested node.
	 */
	private void writeNode(DataOutputStream stream, ByteUtil node) throws IOException {
		if (node == null) {
			stream.writeShort(-1);
			return;
		}
		stream.writeShort(node.count);
		writeBytes(stream, node.data);
		writeShorts(stream, node.childX);
		writeInts(stream, node.childY);
		writeShorts(stream, node.childWidth);
		writeInts(stream, node.childHeight);
		for (int k = 0; k < node.count; k++) {
			if (node.children[k] instanceof byte[]) {
				stream.writeByte(0);
				writeBytes(stream, (byte[]) node.children[k]);
				// Records of form types are followed by their slot {form index, position in form};
				// form records themselves get position 0.
				if (isFormRecord(((byte[]) node.children[k])[0])) {
					byte[] record = (byte[]) node.children[k];
					int[] slot = {-1, -1};
					int formIndex = bytecodeTable.findRowIndex(record);
					slot[0] = formIndex;
					if (record[0] == 16) {
						slot[1] = 0;
					} else if (formIndex >= 0) {
						Vector form = (Vector) pageLists.elementAt(formIndex);
						slot[1] = FormParams.indexInVector(form, record);
					}
					writeInts(stream, slot);
				}
			} else {
				stream.writeByte(1);
				writeNode(stream, (ByteUtil) node.children[k]);
			}
		}
	}

	/**
	 * Mirrors writeNode and sets parent links. A form field record with a positive saved position
	 * replaces the entry at that slot, while form records (position 0) keep the saved copy. A type
	 * 62 record whose code is within catalogs stores its containing node in that catalog entry.
	 */
	private void readNode(DataInputStream stream, ByteUtil node) throws IOException {
		short count;
		if ((count = stream.readShort()) == -1) {
			return;
		}
		node.children = new Object[count];
		node.count = count;
		node.data = readBytes(stream);
		node.childX = readShorts(stream);
		node.childY = readInts(stream);
		node.childWidth = readShorts(stream);
		node.childHeight = readInts(stream);
		for (int k = 0; k < count; k++) {
			byte kind;
			if ((kind = stream.readByte()) == 0) {
				byte[] record = readBytes(stream);
				node.children[k] = record;
				int[] slot;
				if (isFormRecord(record[0]) && (slot = readInts(stream)) != null && slot[0] >= 0 && slot[1] > 0) {
					((Vector) pageLists.elementAt(slot[0])).setElementAt(record, slot[1]);
				}
				int catalogIndex;
				if (record[0] == 62 && ((catalogIndex = ByteUtil.readIntAttr(record, Pane.DEFAULT_FLAGS, 0)) >= 0
						&& catalogIndex < catalogs.size())) {
					((Object[]) catalogs.elementAt(catalogIndex))[0] = node;
				}
			} else if (kind == 1) {
				ByteUtil child = new ByteUtil();
				node.children[k] = child;
				child.parent = node;
				readNode(stream, child);
			}
		}
	}

	/**
	 * Saves the route from the root to node as child indices, top first. Child 2 of child 0 of the
	 * root gives {0, 2}; with no node or value the path is empty.
	 */
	private static void writePath(DataOutputStream stream, ByteUtil node, byte[] value) throws IOException {
		Vector path = new Vector();
		if (node != null && value != null) {
			try {
				ByteUtil current = node;
				while (current.parent != null) {
					path.addElement(new Integer(current.parent.indexOf(current)));
					current = current.parent;
				}
			} catch (Exception e) {
			}
		}
		int size;
		int[] indices = new int[size = path.size()];
		for (int k = 0; k < size; k++) {
			indices[k] = (Integer) path.elementAt(size - k - 1);
		}
		writeInts(stream, indices);
		writeBytes(stream, value);
	}

	/**
	 * Walks the path from the restored root. An empty path leaves nodes[0] as it was.
	 */
	private void readPath(DataInputStream stream, ByteUtil[] nodes, byte[][] values) throws IOException {
		int[] indices;
		int length;
		if ((length = (indices = readInts(stream)).length) > 0) {
			nodes[0] = rootNode;
			for (int k = 0; k < length; k++) {
				nodes[0] = (ByteUtil) nodes[0].children[indices[k]];
			}
		}
		values[0] = readBytes(stream);
	}

	public final String getMediaName() {
		try {
			byte[] data;
			if ((data = cursorBytes())[0] != 6) {
				return null;
			}
			return ByteUtil.stringAttr(data, MEDIA_FIELDS, 3);
		} catch (Exception e) {
			return null;
		}
	}

	public final int getMediaValue() {
		try {
			byte[] data;
			if ((data = cursorBytes())[0] != 6) {
				return -1;
			}
			return ByteUtil.readIntAttr(data, MEDIA_FIELDS, 4);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * A length of -1 marks null, so readChars can tell null from empty.
	 */
	private static void writeChars(DataOutputStream stream, char[] chars) throws IOException {
		int length = chars == null ? -1 : chars.length;
		stream.writeInt(length);
		for (int k = 0; chars != null && k < length; k++) {
			stream.writeChar(chars[k]);
		}
	}

	private static char[] readChars(DataInputStream stream) throws IOException {
		int length;
		if ((length = stream.readInt()) < 0) {
			return null;
		}
		if (length <= 0) {
			return new char[0];
		}
		char[] chars = new char[length];
		for (int k = 0; k < length; k++) {
			chars[k] = stream.readChar();
		}
		return chars;
	}

	private static char[][] readCharsArray(DataInputStream stream) throws IOException {
		int length;
		if ((length = stream.readInt()) <= 0) {
			return new char[0][];
		}
		char[][] entries = new char[length][];
		for (int k = 0; k < length; k++) {
			entries[k] = readChars(stream);
		}
		return entries;
	}

	/**
	 * Each vector writer writes a count, then, if it is non-zero, a tag byte for the element kind.
	 * The reader only fills the vector when the tag matches; otherwise it returns an empty vector
	 * of that capacity.
	 */
	private static void writeCharsVector(DataOutputStream stream, Vector vector) throws IOException {
		int size = vector == null ? 0 : vector.size();
		stream.writeInt(size);
		if (size <= 0) {
			return;
		}
		stream.writeByte(4);
		for (int k = 0; k < size; k++) {
			Object item;
			char[][] entry;
			if ((item = vector.elementAt(k)) != null && item instanceof char[][]) {
				entry = (char[][]) item;
			} else {
				entry = null;
			}
			stream.writeInt(entry == null ? 0 : entry.length);
			for (int m = 0; entry != null && m < entry.length; m++) {
				writeChars(stream, entry[m]);
			}
		}
	}

	/**
	 * Returns null, not an empty vector, for a count of zero.
	 */
	private static Vector readCharsVector(DataInputStream stream) throws IOException {
		int size;
		if ((size = stream.readInt()) <= 0) {
			return null;
		}
		Vector vector = new Vector(size);
		if (stream.readByte() == 4) {
			for (int k = 0; k < size; k++) {
				vector.addElement(readCharsArray(stream));
			}
		}
		return vector;
	}

	public static void writeBytesVector(DataOutputStream stream, Vector vector) throws IOException {
		int size = vector == null ? 0 : vector.size();
		stream.writeInt(size);
		if (size <= 0) {
			return;
		}
		stream.writeByte(1);
		for (int k = 0; k < size; k++) {
			Object item;
			if ((item = vector.elementAt(k)) != null && item instanceof byte[]) {
				writeBytes(stream, (byte[]) item);
			} else {
				writeBytes(stream, null);
			}
		}
	}

	/**
	 * Returns an empty vector for a count of zero.
	 */
	public static Vector readBytesVector(DataInputStream stream) throws IOException {
		int size;
		if ((size = stream.readInt()) <= 0) {
			return new Vector();
		}
		Vector vector = new Vector(size);
		if (stream.readByte() == 1) {
			for (int k = 0; k < size; k++) {
				vector.addElement(readBytes(stream));
			}
		}
		return vector;
	}

	private static void writeVectorVector(DataOutputStream stream, Vector vector) throws IOException {
		int size = vector == null ? 0 : vector.size();
		stream.writeInt(size);
		if (size <= 0) {
			return;
		}
		stream.writeByte(5);
		for (int k = 0; k < size; k++) {
			writeBytesVector(stream, (Vector) vector.elementAt(k));
		}
	}

	private static Vector readVectorVector(DataInputStream stream) throws IOException {
		int size;
		if ((size = stream.readInt()) <= 0) {
			return null;
		}
		Vector vector = new Vector(size);
		if (stream.readByte() == 5) {
			for (int k = 0; k < size; k++) {
				vector.addElement(readBytesVector(stream));
			}
		}
		return vector;
	}

	private static void writeShortsVector(DataOutputStream stream, Vector vector) throws IOException {
		int size = vector == null ? 0 : vector.size();
		stream.writeInt(size);
		if (size <= 0) {
			return;
		}
		stream.writeByte(7);
		for (int k = 0; k < size; k++) {
			Object item;
			if ((item = vector.elementAt(k)) != null && item instanceof short[]) {
				writeShorts(stream, (short[]) item);
			} else {
				writeShorts(stream, null);
			}
		}
	}

	private static Vector readShortsVector(DataInputStream stream) throws IOException {
		int size;
		if ((size = stream.readInt()) <= 0) {
			return new Vector();
		}
		Vector vector = new Vector(size);
		if (stream.readByte() == 7) {
			for (int k = 0; k < size; k++) {
				vector.addElement(readShorts(stream));
			}
		}
		return vector;
	}

	/**
	 * Each element has its own tag: 7 for a short[] frame list, 8 for an Integer slot, 0 for
	 * anything else, which reads back as null.
	 */
	private static void writeMixedVector(DataOutputStream stream, Vector vector) throws IOException {
		int size = vector == null ? 0 : vector.size();
		stream.writeInt(size);
		if (size <= 0) {
			return;
		}
		for (int k = 0; k < size; k++) {
			Object item;
			if ((item = vector.elementAt(k)) != null && item instanceof short[]) {
				stream.writeByte(7);
				writeShorts(stream, (short[]) item);
			} else if (item instanceof Integer) {
				stream.writeByte(8);
				stream.writeInt((Integer) item);
			} else {
				stream.writeByte(0);
			}
		}
	}

	private static Vector readMixedVector(DataInputStream stream) throws IOException {
		int size;
		if ((size = stream.readInt()) <= 0) {
			return new Vector();
		}
		Vector vector = new Vector(size);
		for (int k = 0; k < size; k++) {
			byte kind;
			if ((kind = stream.readByte()) == 7) {
				vector.addElement(readShorts(stream));
			} else if (kind == 8) {
				vector.addElement(new Integer(stream.readInt()));
			} else {
				vector.addElement(null);
			}
		}
		return vector;
	}

	/**
	 * Null and empty arrays both write length 0.
	 */
	private static void writeBytes(DataOutputStream stream, byte[] bytes) throws IOException {
		int length = bytes == null ? 0 : bytes.length;
		stream.writeInt(length);
		if (length <= 0) {
			return;
		}
		stream.write(bytes);
	}

	private static byte[] readBytes(DataInputStream stream) throws IOException {
		return StringUtil.readBytes(stream, stream.readInt(), 2048);
	}

	private static void writeInts(DataOutputStream stream, int[] values) throws IOException {
		int length = values == null ? 0 : values.length;
		stream.writeInt(length);
		for (int k = 0; values != null && k < length; k++) {
			stream.writeInt(values[k]);
		}
	}

	private static int[] readInts(DataInputStream stream) throws IOException {
		int length;
		if ((length = stream.readInt()) <= 0) {
			return new int[0];
		}
		int[] values = new int[length];
		for (int k = 0; k < length; k++) {
			values[k] = stream.readInt();
		}
		return values;
	}

	private static void writeShorts(DataOutputStream stream, short[] values) throws IOException {
		int length = values == null ? 0 : values.length;
		stream.writeInt(length);
		for (int k = 0; values != null && k < length; k++) {
			stream.writeShort(values[k]);
		}
	}

	private static short[] readShorts(DataInputStream stream) throws IOException {
		int length;
		if ((length = stream.readInt()) <= 0) {
			return new short[0];
		}
		short[] values = new short[length];
		for (int k = 0; k < length; k++) {
			values[k] = stream.readShort();
		}
		return values;
	}

	/**
	 * Rough memory estimate: tree bytes from countNodeBytes, plus each event and data item's
	 * length plus 4. Two bytes per character of the string table's text are added, plus
	 * cookieStore's byte count and a fixed 5120.
	 */
	public final int memorySize() {
		int size = 0 + countNodeBytes(rootNode);
		int eventBytes;
		if (eventItems != null && !eventItems.isEmpty()) {
			int total = 0;
			for (int k = 0; k < eventItems.size(); k++) {
				byte[] item;
				if ((item = (byte[]) eventItems.elementAt(k)) != null) {
					total += item.length;
					total += 4;
				}
			}
			eventBytes = total;
		} else {
			eventBytes = 0;
		}
		int total = size + eventBytes;
		if (dataItems != null) {
			for (int k = 0; k < dataItems.size(); k++) {
				byte[] item;
				if ((item = (byte[]) dataItems.elementAt(k)) != null) {
					total += item.length;
					total += 4;
				}
			}
		}
		String text;
		if ((text = stringTable != null ? stringTable.toString() : null) != null) {
			total += text.length() << 1;
		}
		if (cookieStore != null) {
			total += cookieStore.byteCount();
		}
		total += 5120;
		return total;
	}

	/**
	 * Each child node counts its record, 4 bytes per child slot and 52 fixed; each record counts
	 * its length plus 12. A child node with a 10-byte record and 4 slots holding one 6-byte record
	 * gives 10 + 16 + 52 + 6 + 12 = 96. The node passed in is not counted itself.
	 */
	private int countNodeBytes(ByteUtil node) {
		if (node == null) {
			return 0;
		}
		int size = 0;
		for (int k = 0; k < node.count; k++) {
			if (node.children[k] instanceof ByteUtil) {
				ByteUtil child = (ByteUtil) node.children[k];
				int childSize = size + child.data.length + (child.children != null ? child.children.length << 2 : 0);
				childSize += 20;
				childSize += 24;
				childSize += 8;
				size = childSize + countNodeBytes(child);
			} else {
				size += ((byte[]) node.children[k]).length;
				size += 12;
			}
		}
		return size;
	}

	public static void putShort(byte[] data, int offset, short value) {
		StringUtil.putShort(data, offset, value);
	}

	public static int getShort(byte[] data, int offset) {
		return StringUtil.readShort(data, offset);
	}

	public static final void putInt(byte[] data, int offset, int value) {
		StringUtil.putInt(data, offset, value);
	}

	public static final int getInt(byte[] data, int offset) {
		return StringUtil.readInt(data, offset);
	}

	public final void setStyle(CssStyle style) {
		applyStyleWith(style, maxHeight);
	}

	public final void applyStyleWith(CssStyle style, int limit) {
		if (style != null && !style.isEmpty() && cookieStore != null) {
			setProperty(0, cookieStore.internStyle(style, limit), (byte[]) null);
		}
	}

	/**
	 * Image index of a slot's current frame, taken from the even entries of its frame list; -1 for
	 * an empty list.
	 */
	public final int currentFrameOf(int slot) {
		int frame = frameIndexOf(slot);
		short[] frames;
		if ((frames = (short[]) cachedItems.elementAt(slot)).length <= 0) {
			return -1;
		}
		return frames[frame << 1];
	}

	/**
	 * Steps the caller's position back one frame with wrap-around, so 0 with 4 frames becomes 3,
	 * and returns that frame's image index. Returns -1 when the slot has no frames.
	 */
	public final int previousFrame(int[] position, int slot) {
		position[0]--;
		int count;
		if ((count = frameCount(slot)) <= 0) {
			return -1;
		}
		position[0] %= count;
		if (position[0] < 0) {
			position[0] += count;
		}
		return ((short[]) cachedItems.elementAt(slot))[position[0] << 1];
	}

	/**
	 * Current frame of an animated slot, from cacheItems; 0 when the slot is not registered.
	 */
	public final int frameIndexOf(int slot) {
		int size = cacheItems.size();
		int frame = 0;
		for (int k = 0; k < size; k++) {
			int[] entry;
			if ((entry = (int[]) cacheItems.elementAt(k))[0] == slot) {
				frame = entry[1];
				break;
			}
		}
		return frame;
	}

	/**
	 * Delay of the current frame, the odd entry after its image index; -1 for an invalid slot or
	 * an empty list.
	 */
	public final short frameDelay(int slot) {
		if (slot < cachedItems.size() && slot >= 0) {
			int frame = frameIndexOf(slot);
			short[] frames;
			if ((frames = (short[]) cachedItems.elementAt(slot)).length <= 0) {
				return -1;
			}
			return frames[(frame << 1) + 1];
		}
		return -1;
	}

	/**
	 * Moves a registered slot to its next frame, wrapping to 0 after the last.
	 */
	public final void advanceFrame(int slot) {
		int size = cacheItems.size();
		int count = frameCount(slot);
		for (int k = 0; k < size; k++) {
			int[] entry;
			if ((entry = (int[]) cacheItems.elementAt(k))[0] == slot) {
				entry[1] = (entry[1] + 1) % count;
				return;
			}
		}
	}

	private int frameCount(int slot) {
		if (slot >= 0 && slot < cachedItems.size()) {
			int count = 0;
			Object item;
			if ((item = cachedItems.elementAt(slot)) instanceof short[]) {
				count = ((short[]) item).length / 2;
			}
			return count;
		}
		return 0;
	}

	public final boolean isAnimated(int slot) {
		if (slot >= 0 && slot < cachedItems.size()) {
			return cachedItems.elementAt(slot) instanceof short[];
		}
		return false;
	}

	/**
	 * Registers every animated slot at frame 0 for currentFrameOf and advanceFrame.
	 */
	public final void initAnimations() {
		int size = cachedItems.size();
		for (int k = 0; k < size; k++) {
			if (cachedItems.elementAt(k) instanceof short[]) {
				cacheItems.addElement(new int[]{k, 0});
			}
		}
	}

	/**
	 * When images exist but no slots have been set up yet, slot k is mapped straight to image k.
	 */
	public final void initImageSlots() {
		int eventSize = eventItems.size();
		int cachedSize = cachedItems.size();
		if (eventSize != 0 && cachedSize == 0) {
			for (int k = 0; k < eventSize; k++) {
				cachedItems.addElement(new Integer(k));
			}
		}
	}

	public final Image getIcon() {
		Image image;
		if ((image = bytecodeTable.loadImageAt(imageId)) == null) {
			image = SettingsStore.getLargeImage(8);
		}
		return image;
	}

	/**
	 * True when the slot is null, or when its image (the current frame, for an animated slot) is
	 * outside eventItems or has been released.
	 */
	public final boolean isImageMissing(int slot) {
		Object item = cachedItems.elementAt(slot);
		int index = -1;
		boolean missing = true;
		if (item != null) {
			index = isAnimated(slot) ? currentFrameOf(slot) : ((Integer) item).intValue();
		}
		if (index >= 0 && index < eventItems.size() && eventItems.elementAt(index) != null) {
			missing = false;
		}
		return missing;
	}

	/**
	 * Dismisses shortcuts for pages with state bit 14 and notifies App when pageFlags mask 2 is
	 * set, then repaints everything.
	 */
	public final void onClosed() {
		if (hasStateBit(14)) {
			App.getInstance().dismissShortcuts();
		}
		if (StringUtil.hasFlag(pageFlags, 2)) {
			App.getInstance().pageClosed(this);
		}
		App.getInstance().repaintAll();
	}

	/**
	 * Unless state bit 18 is set, sets the stored value's flag byte to 1 and submits it through
	 * FormParams.
	 */
	public final void submitValue() {
		if (valueBytes != null && !hasStateBit(18)) {
			bytecodeTable.setFlagByte(valueBytes, (byte) 1);
			bytecodeTable.submitForm(valueBytes, App.getInstance(), App.getInstance().getCurrentPane());
		}
	}

	public static int originX() {
		return 0;
	}

	public static int originY() {
		return 0;
	}

	public final void setViewWidth(int width) {
		initialWidth = (short) width;
	}

	public final void setViewHeight(int height) {
		initialHeight = (short) height;
	}

	/**
	 * Draws what lies over the content: the focus outline and the cursor. It only runs when flags
	 * has 256, 64 or 2048. It first records the current cursor as lastNode, lastIndex and
	 * cursorRef, which moveFocus reads later.
	 */
	public final void paintOverlay(OffsetGraphics g, int flags) {
		if (!StringUtil.hasFlag(flags, 256) && !StringUtil.hasFlag(flags, 64) && !StringUtil.hasFlag(flags, 2048)) {
			return;
		}
		g.saveClip();
		g.setClipRect(0, 0, initialWidth, initialHeight);
		int savedX = g.originX;
		int savedY = g.originY;
		g.translate(0, 0);
		lastNode = cursorNode;
		lastIndex = cursorIndex;
		cursorRefX = cursorX;
		cursorRefY = cursorY;
		g.translate(-viewX, -viewY);
		// The outline is skipped while the text editor is in mode 1, the device is active, the app
		// is busy, or the focused item is off screen.
		if ((!TextEditor.isEditorActive() || TextEditor.getInstance().mode != 1)
				&& !Device.getInstance().isActive() && cursorIndex != -1
				&& isVisibleAt(cursorNode, cursorIndex) && !App.isBusy()) {
			g.saveFontState();
			byte[] data;
			// Among text-code records, only type 60 gets an outline. It is narrowed to its text
			// and icon plus 2 when the item is wider than that.
			if (isTextCode((data = (byte[]) cursorNode.children[cursorIndex])[0])) {
				int width = -1;
				switch (data[0]) {
					case 60: {
						long[] itemFlags = Config.flagsFor(this, data);
						Object[] description = App.getInstance().formRenderer.describe(true, this, data, itemFlags);
						short itemWidth = cursorNode.childWidth[cursorIndex];
						String text = (String) description[0];
						Image icon = (Image) description[3];
						int needed = StringUtil.textWidth(fontStyle, text) + 2;
						if (icon != null) {
							needed += icon.getWidth();
						}
						if (itemWidth > needed) {
							width = needed;
						}
						paintLinks(g, width);
						break;
					}
					default:
						break;
				}
			} else if (!StringUtil.hasFlag(flags, 256) && !StringUtil.hasFlag(flags, 64)) {
				Vector dirtyRects = App.getInstance().dirtyRects;
				for (int k = 0; k < dirtyRects.size(); k++) {
					int[] rect = (int[]) dirtyRects.elementAt(k);
					g.saveClip();
					g.setClipRect(rect[0], rect[1], rect[2], rect[3]);
					paintLinks(g, -1);
					g.restoreClip();
				}
			} else {
				paintLinks(g, -1);
			}
			g.restoreFontState();
		}
		// The page cursor is drawn only when the device draws none of its own, no editor is
		// active, a job is pending, scrolling is possible, and the style is neither 104 nor -1. It
		// is redrawn on full repaints or when its rectangle touches a dirty area.
		if (!Device.getInstance().drawCursor(g, this) && !TextEditor.isEditorActive()) {
			if (App.hasPendingJob && (!TextEditor.isEditorActive() || TextEditor.getInstance().mode != 1)) {
				cursorStyle = cursorDefault;
				if (canScroll() && (cursorStyle != 104 && cursorStyle != -1)) {
					int[] rect = createEmptyArray();
					if (StringUtil.hasFlag(flags, 256) || StringUtil.hasFlag(flags, 64)
							|| App.getInstance().intersectsDirty(rect[0], rect[1], rect[2], rect[3])) {
						// Styles 100 and 101 use images rotated to the orientation and cached; any
						// other style uses resource image cursorStyle - 78.
						g.drawImage2(cursorStyle == 100 ? cursorImage(21, 22, SettingsStore.orientation != 0)
								: cursorStyle == 101 ? cursorImage(22, 23, SettingsStore.orientation != 0)
										: ResourceCache.getImage(cursorStyle - 78), rect[0], rect[1], 20);
					}
				}
			}
		}
		g.setOrigin(savedX, savedY);
		g.restoreClip();
	}

	/**
	 * The rotation is applied only when the slot is first filled; later calls return the cached
	 * image as it was made.
	 */
	private static Image cursorImage(int slot, int resource, boolean rotate) {
		Image image;
		if (App.cachedImages[slot] == null) {
			image = ResourceCache.getImage(resource);
			if (rotate) {
				image = StringUtil.transformImage(image, -SettingsStore.orientation << 1);
			}
			App.cachedImages[slot] = image;
		} else {
			image = App.cachedImages[slot];
		}
		return image;
	}

	/**
	 * Skipped when attrFlags has 8. The vertical bar is always attempted at the right screen edge,
	 * and the horizontal one only when the content is wider than the view.
	 */
	public final void paintScrollbars(OffsetGraphics g) {
		if (StringUtil.hasFlag(attrFlags, 8)) {
			return;
		}
		int x = App.getInstance().getWidth() - 3 - 1;
		short height = initialHeight;
		drawScrollbar(g, x, 0, 3, height, fullHeight < height && isFlagSet() ? (int) height : fullHeight, height,
				viewY, SettingsStore.colorTable[57], 0);
		if (fullWidth > initialWidth) {
			drawScrollbar(g, 0, 0 + initialHeight - 3, initialWidth, 3, fullWidth, initialWidth, viewX,
					SettingsStore.colorTable[57], 1);
		}
	}

	// orientation 0 draws a vertical bar, 1 a horizontal one; returns the thumb length
	public static int drawScrollbar(OffsetGraphics g, int x, int y, int width, int height, int total, int visible,
			int offset, int color, int orientation) {
		// Draws nothing and returns 0 when width is not positive or the content is smaller than
		// the view. For a vertical bar with length 300, total 1200, visible 300 and offset 450,
		// the thumb is max(10, 75) = 75 long at 450 * 225 / 900 = 112.
		if (width > 0 && total >= visible) {
			int thumb = Math.max(10, visible * (orientation == 0 ? height : width) / total);
			int thumbPos = offset * ((orientation == 0 ? height : width) - thumb) / (total - visible == 0 ? 1 : total - visible);
			int left = x;
			int top = y + 1;
			int barWidth = 0;
			int barHeight = 0;
			if (orientation == 0) {
				top += thumbPos;
				barWidth = width;
				if ((barHeight = total == thumb ? 0 : thumb) == 0) {
					return 0;
				}
			} else if (orientation == 1) {
				left = x + thumbPos;
				barHeight = height;
				barWidth = total == thumb ? 0 : thumb;
			}
			// The bar's position and size go into App's scroll-area arrays, unless capability 29
			// is present and the device is inactive.
			if (!(DeviceProfile.hasCapability29() && !Device.getInstance().isActive())) {
				if (orientation == 0) {
					if (App.verticalScrollArea == null) {
						App.verticalScrollArea = new int[4];
					}
					App.verticalScrollArea[0] = left;
					App.verticalScrollArea[1] = top + offset - 1;
					App.verticalScrollArea[2] = barWidth;
					App.verticalScrollArea[3] = barHeight + 2;
				} else if (orientation == 1) {
					if (App.horizontalScrollArea == null) {
						App.horizontalScrollArea = new int[4];
					}
					App.horizontalScrollArea[0] = left + offset - 1;
					App.horizontalScrollArea[1] = top;
					App.horizontalScrollArea[2] = barWidth + 2;
					App.horizontalScrollArea[3] = barHeight;
				}
			}
			// A 3 by 3 half-transparent tile (light, dark, light across a vertical bar and down a
			// horizontal one) is repeated over the thumb. 3-pixel end caps follow, with a faint
			// pixel on each side of a light middle.
			int[] pattern = new int[9];
			int light = SettingsStore.colorTable[61] | 0x7f000000;
			int dark = color | 0x7f000000;
			int phase = 0;
			for (int k = 0; k < pattern.length; k++) {
				if (orientation == 0) {
					pattern[k] = phase != 0 && phase != 2 ? dark : light;
					if (phase == 2) {
						phase = 0;
					} else {
						phase++;
					}
				} else if (orientation == 1) {
					pattern[k] = k >= 3 && k < pattern.length - 3 ? dark : light;
				}
			}
			g.saveFontState();
			g.saveClip();
			g.setClipRect(left, top, barWidth, barHeight);
			for (int px = left; px < left + barWidth; px += 3) {
				for (int py = top; py < top + barHeight; py += 3) {
					g.drawRGB(pattern, 3, px, py, 3, 3);
				}
			}
			int[] edge = new int[3];
			for (int k = 0; k < edge.length; k++) {
				edge[k] = k == 1 ? light : SettingsStore.colorTable[61] | 0x30000000;
			}
			if (orientation == 0) {
				g.drawRGB(edge, 3, left, top - 1, 3, 1);
				g.drawRGB(edge, 3, left, top + barHeight, 3, 1);
				App.getInstance().paintOverlay(g, left, top - 1, 3, barHeight + 2);
			} else {
				g.drawRGB(edge, 1, left - 1, top, 1, 3);
				g.drawRGB(edge, 1, left + barWidth, top, 1, 3);
				App.getInstance().paintOverlay(g, left - 1, top, barWidth + 2, 3);
			}
			g.restoreClip();
			g.restoreFontState();
			return thumb;
		}
		return 0;
	}

	/**
	 * Blank means the string table holds no text and there are no images, apart from a single one
	 * whose first data item starts with "ext:favicon".
	 */
	public final boolean isBlank() {
		if (eventItems != null && eventItems.size() != 0
				&& (eventItems.size() != 1
						|| !StringUtil.bytesToString((byte[]) dataItems.elementAt(0)).startsWith("ext:favicon"))
				|| stringTable != null && stringTable.size > 0) {
			return false;
		}
		return true;
	}
}
