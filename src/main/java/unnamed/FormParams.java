/*
 * Keeps the form and focus state of one Page: field values live in session.resourceLists as
 * two-slot char records (original, edited), and named payloads live in the parallel dataItems,
 * cachedItems and eventItems vectors. Focus and pointer movement walk the page's node tree through
 * findNodeAt and searchNode, which move an in-out (container, index) cursor forward by one match
 * per call, and then scroll the viewport through scrollBy. Activating the focused entry dispatches
 * on its kind byte. Submitting turns the entry's row of page fields into a 15-slot request after
 * expanding $-macros through the shared Page.pageCache. Remembered values sit in the static
 * keyRecords list, which applyRecordOp edits and serializeRecords and deserializeRecords persist.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Form handling, focus navigation and scrolling for a page.
 */
public final class FormParams {

    /**
     * The page whose trees, field records and scroll state every instance method reads and
     * changes; it is set once in the constructor and is never checked for null.
     */
    private Page session = null;

    /**
     * Ten url hashes shared by all instances. submitForm skips value remembering for a url whose
     * hashKey value is here, applyRecordOp with op "3" adds one through StringUtil.pushRecent, and
     * resetCounts replaces the array with a fresh zeroed one.
     */
    public static int[] recentKeyCounts = new int[10];

    /**
     * Created lazily by putKeyValue and keyed by entry byte arrays, which Hashtable compares by
     * identity because arrays keep Object's equals and hashCode. Each value is a ':'-separated
     * string: loadRecordValues reads parts 0 and 1 as url and field hashes, and updateRecordValue
     * reads part 2 as a pageLists row index. Both of those methods dereference the table directly,
     * so putKeyValue must have run first.
     */
    private Hashtable valueByKey = null;

    public TaggedCommand overlay = null;

    /**
     * Remembered form values. Each record holds the url hash in chars 0-1, the field hash in
     * chars 2-3 and the value from char 4 on.
     */
    private static Vector keyRecords = new Vector(20);

    /**
     * Set by submitForm when the stored pair matching both submitted values is not the first pair
     * examined for the url; it leads to applyRecordOp with op "2", which removes that pair and
     * adds it again at the front.
     */
    private static byte KIND_TWO = 2;

    /**
     * Set when a stored record exists for the url but its value differs from the submitted one;
     * submitForm then applies op "2" directly when historyMode is 1, or else prepends a
     * confirmation built from string 142.
     */
    private static byte KIND_THREE = 3;

    /**
     * Set when the first stored pair for the url already matches the submitted values; submitForm
     * then leaves keyRecords untouched.
     */
    private static byte KIND_ONE = 1;

    public TaggedCommand canvas = null;

    public int formId = 0;

    /**
     * Set when the -1-typed field's value is empty; unless a stored record later overrides it,
     * submitForm applies op "1" without asking.
     */
    private static byte KIND_FOUR = 4;

    /**
     * Binds the instance to one page for its whole lifetime; nothing else is initialised, so
     * valueByKey stays null until putKeyValue runs.
     */
    public FormParams(Page p) {
        session = p;
    }

    /**
     * Reads a group of payloads from data and installs it at cachedItems[index]. The data is a
     * short count, then for each item an int length, that many bytes (StringUtil.readBytes with a
     * cap of 8192) and a short. Each payload is appended to the eventItems reached through
     * session.bytecodeTable.session, and the group is stored as a short[] that getBytesAt later
     * picks from. The index is also recorded in cacheItems as {index, 0}.
     */
    public void loadCompound(int index, byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            short count = in.readShort();
            // Two shorts per item, so a count of 3 gives six slots: payload indexes at 0, 2 and 4,
            // and the trailing stream shorts at 1, 3 and 5.
            short[] packed = new short[count << 1];
            for (int i = 0; i < count; i++) {
                byte[] encoded = StringUtil.readBytes(in, in.readInt(), 8192);
                session.bytecodeTable.session.eventItems.addElement(encoded);
                // size() - 1 is the position of the payload just appended; the short cast keeps
                // only its low 16 bits.
                packed[i << 1] = (short) (session.bytecodeTable.session.eventItems.size() - 1);
                packed[(i << 1) + 1] = in.readShort();
            }
            // Vector.setElementAt needs index to exist already; an out-of-range index throws
            // ArrayIndexOutOfBoundsException, which the catch below passes on. Payloads appended
            // before a failure stay in eventItems.
            session.cachedItems.setElementAt(packed, index);
            session.cacheItems.addElement(new int[] { index, 0 });
        } catch (Throwable error) {
            // Any failure propagates as it is, including the checked IOException that
            // DataInputStream throws on short data; sneakyThrow never returns, and the throw
            // keyword only satisfies the compiler.
            throw sneakyThrow(error);
        }
    }

    /**
     * Overwrites the name stored at index in dataItems; a null list or an index outside 0..size-1
     * is ignored silently. cachedItems is not touched, so the slot keeps whatever payload it
     * pointed to.
     */
    public void replaceAt(int index, byte[] newHeader) {
        if (session.dataItems == null || index < 0 || index >= session.dataItems.size()) {
            return;
        }
        session.dataItems.setElementAt(newHeader, index);
    }

    /**
     * Returns the dataItems index of name, appending the name when it is absent. dataItems and
     * cachedItems grow together, so a name's index also addresses its cachedItems slot; that slot
     * holds an Integer index into eventItems, or null when no value was given. For a name already
     * present, value is ignored and no payload is added. A null or empty name returns -1 and
     * changes nothing.
     */
    public int addOrFind(byte[] name, byte[] value) {
        if (name == null || name.length == 0) {
            return -1;
        }
        int index = indexOfKey(name);
        if (index == -1) {
            session.dataItems.addElement(name);
            index = session.dataItems.size() - 1;
            if (value != null) {
                session.eventItems.addElement(value);
                session.cachedItems.addElement(new Integer(session.eventItems.size() - 1));
            } else {
                // A null slot marks a name without a payload; storeIfSlotFree and setByKey can
                // fill it later, and getBytesAt returns null for it.
                session.cachedItems.addElement(null);
            }
        }
        return index;
    }

    /**
     * Fills the payload of an existing name only if it has none yet. An unknown name yields index
     * -1, which storeIfSlotFree rejects, so the result is false.
     */
    public boolean setByKey(byte[] key, byte[] value) {
        return storeIfSlotFree(indexOfKey(key), value);
    }

    /**
     * Linear search that compares contents with StringUtil.arraysEqual, so a different array
     * holding the same bytes matches. The first equal name wins, and null or empty input returns
     * -1 without scanning.
     */
    private int indexOfKey(byte[] name) {
        if (name == null || name.length == 0) {
            return -1;
        }
        int count = session.dataItems.size();
        int result = -1;
        for (int i = 0; i < count; i++) {
            if (StringUtil.arraysEqual(name, (byte[]) session.dataItems.elementAt(i))) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Stores value only into a null cachedItems slot and reports whether it did. An occupied slot
     * is never overwritten, and a null list, a null value or an out-of-range index all give false.
     * On success the slot gets the Integer position of value in eventItems.
     */
    public boolean storeIfSlotFree(int index, byte[] value) {
        boolean result = false;
        if (session.cachedItems != null && index >= 0 && index < session.cachedItems.size() && value != null) {
            if (session.cachedItems.elementAt(index) == null) {
                session.eventItems.addElement(value);
                session.cachedItems.setElementAt(new Integer(session.eventItems.size() - 1), index);
                result = true;
            }
            return result;
        }
        return false;
    }

    /**
     * Looks the path up as bytes among this instance's names but reads the payload through
     * session.bytecodeTable, so the index must also be valid there. An unknown path gives -1, for
     * which getBytesAt returns null, and so does this method.
     */
    public Image loadImage(String path) {
        return loadImageAt(indexOfKey(StringUtil.toBytes(path)));
    }

    /**
     * Decodes the whole payload array as an image; a missing payload yields null instead of an
     * exception.
     */
    public Image loadImageAt(int index) {
        byte[] data = session.bytecodeTable.getBytesAt(index);
        if (data == null) {
            return null;
        }
        return StringUtil.createImage(data, data.length);
    }

    /**
     * Resolves cachedItems[mode] to payload bytes in eventItems. An Integer slot is the payload
     * index itself. A short[] group from loadCompound takes the payload index at (slot %
     * group.length) << 1, where slot comes from session.frameIndexOf(mode). An out-of-range mode
     * or a null slot returns null. An empty group, or any other slot type, leaves idx at 0, so
     * eventItems element 0 is returned.
     */
    public byte[] getBytesAt(int mode) {
        if (mode < 0 || mode >= session.cachedItems.size()) {
            return null;
        }
        Object value = session.cachedItems.elementAt(mode);
        if (value == null) {
            return null;
        }
        int idx = 0;
        if (value instanceof Integer) {
            idx = ((Integer) value).intValue();
        } else if (value instanceof short[]) {
            int slot = session.frameIndexOf(mode);
            short[] group = (short[]) value;
            if (group.length > 0) {
                idx = group[(slot % group.length) << 1];
            }
        }
        return (byte[]) session.eventItems.elementAt(idx);
    }

    /**
     * Forward search from the cursor in entry[0] and pos[0] for the next entry whose kind bit is
     * set in mask, ignoring visibility; on a hit the cursor moves to that entry.
     */
    public byte[] findNode(ByteUtil root, long mask, ByteUtil[] entry, int[] pos) {
        return findNodeAt(root, mask, null, entry, pos, 1);
    }

    /**
     * Moves the (entry[0], pos[0]) cursor to the next entry whose kind is in type, one step in
     * direction step (1 forward, -1 backward). The search starts at pos + step, except that pos -1
     * going backward starts at the container's last child; pos -1 going forward therefore starts
     * at child 0. The root argument becomes searchNode's skip node, where climbing to parents
     * stops. A hit rewrites the cursor and returns the entry bytes. A miss returns null and leaves
     * the cursor as it was, so callers loop until null.
     */
    public byte[] findNodeAt(ByteUtil root, long type, int[] args, ByteUtil[] entry, int[] pos, int step) {
        if (entry == null || entry[0] == null || pos == null) {
            return null;
        }
        int startIdx = pos[0];
        if (startIdx == -1 && step == -1) {
            startIdx = entry[0].count - 1;
        } else {
            startIdx += step;
        }
        return searchNode(entry[0], startIdx, type, args, root, null, entry, pos, step);
    }

    /**
     * Depth-first walk over root's children from startIdx in the step direction; it descends into
     * child containers and then climbs to the parent's following siblings. When bounds is given it
     * is an {x, y, w, h} rectangle. It is shifted into root's local coordinates before visibility
     * tests and shifted back before returning, so the caller's array ends unchanged. An entry
     * matches when bit entryData[0] of types is set; kind 4, for example, needs bit value 16.
     */
    private byte[] searchNode(ByteUtil root, int startIdx, long types, int[] bounds, ByteUtil skip, ByteUtil prev, ByteUtil[] entry,
                              int[] pos, int step) {
        boolean isLeaf = step == 1;
        byte[] result = null;
        int[] saved = null;
        int i;
        // Climbing calls pass session.rootNode as skip and need root's full offset from the top.
        // Descending calls pass the child itself as skip; bounds is already relative to the parent
        // there, so only the child's offset within its parent is needed.
        if (bounds != null && root != session.rootNode) {
            if (skip == session.rootNode) {
                saved = Page.offsetBetween(skip, root);
            } else {
                saved = new int[2];
                saved[0] = ByteUtil.offsetX(root);
                saved[1] = ByteUtil.offsetY(root);
            }
            bounds[0] -= saved[0];
            bounds[1] -= saved[1];
        }
        i = startIdx;
        // Runs while i stays inside 0..count-1, so the loop ends after the last child going
        // forward or after child 0 going backward.
        while (i <= root.count - 1 && i >= 0) {
            if (root.children[i] != prev) {
                // Without bounds every child is examined. With bounds, only children that
                // isVisibleIn reports inside the rectangle are examined, and the subtrees of the
                // others are skipped too.
                if (bounds == null || session.isVisibleIn(root, i, bounds[0], bounds[1], bounds[2], bounds[3], 1)) {
                    byte[] entryData = Page.nodeBytes(root, i);
                    if (((1L << entryData[0]) & types) != 0L) {
                        entry[0] = root;
                        pos[0] = i;
                        result = entryData;
                        break;
                    }
                    boolean sub = root.children[i] instanceof ByteUtil;
                    // A kind 25 entry is descended only when ByteUtil.isCollapsed says it is not
                    // collapsed, so collapsed sections hide their contents from the search. Other
                    // visible containers are entered at their first child going forward and at
                    // their last child going backward.
                    if (sub && (entryData[0] != 25 || !ByteUtil.isCollapsed(entryData))) {
                        int subStart = (step != 1) ? ((ByteUtil) root.children[i]).count - 1 : 0;
                        // The child is passed as skip so that, when nothing matches inside it, the
                        // recursive call returns null instead of climbing, and this loop carries
                        // on with the next sibling.
                        result = searchNode((ByteUtil) root.children[i], subStart, types, bounds, (ByteUtil) root.children[i], prev,
                                entry, pos, step);
                        if (result != null) {
                            break;
                        }
                    }
                }
            }
            if (isLeaf) {
                i++;
            } else {
                i--;
            }
        }
        // Undoes the shift before any return below; saved is set only when the shift was applied
        // under the same condition.
        if (bounds != null && root != session.rootNode) {
            bounds[0] += saved[0];
            bounds[1] += saved[1];
        }
        if (result != null) {
            return result;
        }
        // Stops at the skip node, the limit this search may climb to, or at the top of the tree.
        if (root == skip || root.parent == null) {
            return null;
        }
        // continue with the siblings that follow this node in its parent
        int next = root.parent.indexOf(root) + (isLeaf ? 1 : -1);
        // The parent call gets session.rootNode as skip, so climbing can continue level by level
        // up to the page root; going backward, next is the sibling before this node.
        return searchNode(root.parent, next, types, bounds, session.rootNode, prev, entry, pos, step);
    }

    /**
     * Scrolls by whole screens less one text line of overlap on each axis. A 320-pixel-high view
     * with a 16-pixel font moves 304 pixels per row, so the line at the old edge stays visible.
     * Returns whether the position changed.
     */
    public boolean scrollToTile(int col, int row) {
        int lead = StringUtil.fontHeight(session.fontStyle);
        return scrollBy(col * (session.initialWidth - lead), row * (session.initialHeight - lead), true);
    }

    /**
     * Jumps to the top when viewY is already in the lower half of the scroll range, otherwise to
     * the bottom. With fullHeight 1000 and initialHeight 200 the range is 800 and the midpoint is
     * 400, so viewY 500 goes to 0 and viewY 100 goes to 800. Pages no taller than the view are
     * left alone.
     */
    public void scrollToEdge() {
        if (session.fullHeight <= session.initialHeight) {
            return;
        }
        boolean toTop = session.viewY >= (session.fullHeight - session.initialHeight) >> 1;
        int targetY = toTop ? 0 : session.fullHeight - session.initialHeight;
        scrollQuietly(0, targetY - session.scrollY);
    }

    /**
     * x and y are absolute scroll positions; they are turned into deltas from the current scrollX
     * and scrollY so that scrollBy can clamp them.
     */
    public boolean scrollRelative(int x, int y) {
        return scrollBy(x - session.scrollX, y - session.scrollY, true);
    }

    /**
     * Same as scrollBy with the clamp argument true; callers here use it where only the moved
     * result matters.
     */
    private boolean scrollQuietly(int x, int y) {
        return scrollBy(x, y, true);
    }

    /**
     * Adds dx and dy to the scroll position and clamps each axis to 0..(full size - view size).
     * The upper bound is applied first, so a page smaller than the view ends at 0: fullWidth 200
     * with initialWidth 240 gives maxLeft -40, and then 0. Returns whether either axis moved,
     * measured before the App adjustment below.
     */
    public boolean scrollBy(int dx, int dy, boolean clamp) {
        short oldLeft = session.scrollX;
        int oldTop = session.scrollY;
        session.scrollX += dx;
        // scrollX is a short, so the bound is computed and stored in short range.
        short maxLeft = (short) (session.fullWidth - (short) session.initialWidth);
        if (session.scrollX > maxLeft) {
            session.scrollX = maxLeft;
        }
        if (session.scrollX < 0) {
            session.scrollX = 0;
        }
        session.scrollY += dy;
        int maxTop = session.fullHeight - session.initialHeight;
        if (session.scrollY > maxTop) {
            session.scrollY = maxTop;
        }
        if (session.scrollY < 0) {
            session.scrollY = 0;
        }
        boolean moved = oldLeft != session.scrollX || oldTop != session.scrollY;
        // Only with App.mode2 equal to 0, no history and clamp true. A downward scroll that moved
        // adds App.scrollBackward's return value to scrollY after clamping, so scrollY can end
        // beyond maxTop. An upward request at the very top calls App.scrollForward.
        if (App.mode2 == 0 && !App.hasHistory() && clamp) {
            if (moved && dy > 0) {
                int step = App.getInstance().scrollBackward();
                session.scrollY += step;
            } else if (session.scrollY == 0 && dy < 0) {
                App.getInstance().scrollForward();
            }
        }
        return moved;
    }

    /**
     * Moves focus to the next (direction 1) or previous (direction -1) focusable entry in document
     * order and returns a status code. Pass 0 takes the first focusable entry that qualifies. Pass
     * 1 looks on the next row for the entry whose left edge is closest to the current one.
     * currentArray[0] is a flag word that is read and rewritten here. Results include 256 or 258
     * when focus lands on a visible entry and 112 when the page scrolled instead, possibly ORed
     * with Page.highlightColorFor's flags.
     */
    public int navigateFocus(int direction, int pass, int[] currentArray) {
        ByteUtil[] navPosition = new ByteUtil[1];
        int[] navCursor = new int[1];
        boolean wrapped = false;
        boolean wrapScrolled = false;
        int searchBudget = 0;
        byte[] activeType;
        // Starts from the current focus when there is one. Otherwise it starts from the first
        // focusable entry in the travel direction, with searchBudget 1, so that entry can count as
        // a candidate after one increment.
        if (session.cursorNode != null && session.cursorIndex != -1) {
            navPosition[0] = session.cursorNode;
            navCursor[0] = session.cursorIndex;
            activeType = Page.nodeBytes(navPosition[0], navCursor[0]);
        } else {
            navPosition[0] = session.rootNode;
            navCursor[0] = -1;
            // The long constant is a kind mask in searchNode's one-bit-per-kind form; every focus
            // search in this class passes the same value.
            activeType = findNodeAt(session.rootNode, -2312743543367376144L, null, navPosition, navCursor, direction);
            searchBudget = 1;
        }
        int viewportTopGap = 0;
        if (activeType != null) {
            Vector regions = session.getLinkRects(navPosition[0], navCursor[0]);
            if (regions.size() > 0) {
                int[] rg = (int[]) ((Object[]) regions.elementAt(0))[1];
                // The trim is one less than the smaller of the entry's first rectangle height and
                // the font height; a 30-pixel rectangle with a 14-pixel font gives 13. It shrinks
                // the visible area so that an entry showing less than about a line does not count
                // as on screen.
                viewportTopGap = Math.min(rg[3], StringUtil.fontHeight(session.fontStyle)) - 1;
            }
            regions.removeAllElements();
        }
        // Moving forward, the trim comes off the top of the view; moving backward only the height
        // shrinks, which trims the bottom.
        boolean offScreen = !session.isVisibleIn(navPosition[0], navCursor[0], session.viewX,
                session.viewY + (direction == 1 ? viewportTopGap : 0), session.initialWidth,
                session.initialHeight - viewportTopGap, 0);
        // With no start, or a start off screen, the search is redone among entries inside the
        // view; searchBudget 2 lets pass 0 accept the first qualifying entry.
        if (activeType == null || offScreen) {
            searchBudget = 2;
            boolean keepPosition = false;
            if (activeType != null) {
                Vector regions = session.getLinkRects(navPosition[0], navCursor[0]);
                if (regions.size() > 0) {
                    int[] rg = (int[]) ((Object[]) regions.elementAt(0))[1];
                    // If the off-screen start lies behind the travel direction (at or above the
                    // view top going forward, at or below the view bottom going backward), the
                    // search continues from it; otherwise it restarts from the top of the tree.
                    if (rg[1] <= session.viewY && direction == 1
                            || direction == -1 && rg[1] + rg[3] >= session.viewY + session.initialHeight) {
                        keepPosition = true;
                    }
                }
            }
            if (!keepPosition) {
                navPosition[0] = session.rootNode;
                navCursor[0] = -1;
            }
            // Each round passes the view rectangle as bounds and stops at the first entry that
            // stays visible after trimming one line at the leading edge; when none qualifies,
            // activeType ends null.
            while ((activeType = findNodeAt(session.rootNode, -2312743543367376144L,
                    new int[] { session.viewX, session.viewY, session.initialWidth, session.initialHeight }, navPosition, navCursor,
                    direction)) != null) {
                int gap = Math.min(((int[]) ((Object[]) session.getLinkRects(navPosition[0], navCursor[0]).elementAt(0))[1])[3],
                        StringUtil.fontHeight(session.fontStyle));
                if (session.isVisibleIn(navPosition[0], navCursor[0], session.viewX,
                        session.viewY + (direction == 1 ? gap : 0), session.initialWidth, session.initialHeight - gap, 0)) {
                    break;
                }
            }
        } else {
            // The start is visible: this raises searchBudget to 1 from the cursor or to 2 from the
            // root, so a focused start is stepped past while an entry found from the root is taken
            // as it is.
            searchBudget++;
        }
        int refY = 0;
        int refX = 0;
        // Pass 1 measures against the current entry: x is the left edge of its first rectangle,
        // and y is its bottom edge going forward or its top going backward.
        if (pass == 1 && activeType != null) {
            Vector regions = session.getLinkRects(navPosition[0], navCursor[0]);
            if (regions.size() > 0) {
                int[] rg = (int[]) ((Object[]) regions.elementAt(0))[1];
                refY = rg[1] + ((direction == 1) ? rg[3] : 0);
                refX = rg[0];
            }
            regions.removeAllElements();
        }
        int bestIdx = -1;
        ByteUtil bestNode = null;
        int bestDy = -1;
        int bestDx = -1;
        // Each round judges activeType and then moves the cursor once more; the loop ends when a
        // candidate is accepted or the search runs out.
        while (true) {
            if (activeType != null) {
                Vector regions;
                if (searchBudget > 1 && Page.isFocusableType(activeType[0])
                        && (regions = session.getLinkRects(navPosition[0], navCursor[0])).size() > 0) {
                    // In pass 0, or for the first entry after wrapping around, the entry is
                    // accepted as soon as it is focusable and has a rectangle.
                    if (pass == 0 || wrapped || regions.size() <= 0) {
                        break;
                    }
                    int[] rg = (int[]) ((Object[]) regions.elementAt(0))[1];
                    int candX = rg[0];
                    // Only candidates past the reference line count: top at or below refY going
                    // forward, bottom at or above it going backward.
                    int candY = direction == 1 ? rg[1] : rg[1] + rg[3];
                    if (candY >= refY && direction == 1 || candY <= refY && direction == -1) {
                        int dx = Math.abs(candX - refX);
                        // A left edge within 4 pixels of the reference is taken at once.
                        if (dx < 5) {
                            break;
                        }
                        // The first qualifying candidate sets the best row and distance. The
                        // search returns to the best candidate once a candidate appears on another
                        // row or one is no closer. With reference x 40 and row candidates at x 10,
                        // 60 and 100, the distances are 30, 20 and 60, so the third returns to x
                        // 60.
                        if (candY != bestDy && bestDy != -1 || dx >= bestDx && bestDx != -1) {
                            navCursor[0] = bestIdx;
                            navPosition[0] = bestNode;
                            activeType = (byte[]) navPosition[0].children[navCursor[0]];
                            break;
                        }
                        bestDx = dx;
                        bestDy = candY;
                        bestIdx = navCursor[0];
                        bestNode = navPosition[0];
                    }
                }
                // When the current child is a container, the cursor moves to pos -1 inside it, so
                // the next step starts at its first child forward or its last child backward.
                if (navPosition[0].children[navCursor[0]] instanceof ByteUtil) {
                    navPosition[0] = (ByteUtil) navPosition[0].children[navCursor[0]];
                    navCursor[0] = -1;
                }
                activeType = findNodeAt(session.rootNode, -2312743543367376144L, null, navPosition, navCursor, direction);
                searchBudget++;
                wrapped = false;
                // At the top going backward, or at the bottom going forward, with nothing found,
                // and only when session.isFlagSet() is true, the page scrolls to the opposite end
                // and the search restarts from the tree root. wrapped lets the next entry be
                // accepted immediately, and wrapScrolled forces the early return below.
                if ((session.viewY == 0 && direction == -1
                        || session.viewY + session.initialHeight >= session.fullHeight && direction == 1)
                        && activeType == null && session.isFlagSet()) {
                    scrollBy(0, direction == -1 ? session.fullHeight - session.initialHeight - session.scrollY : -session.scrollY,
                            true);
                    navPosition[0] = session.rootNode;
                    navCursor[0] = -1;
                    activeType = findNodeAt(session.rootNode, -2312743543367376144L, null, navPosition, navCursor, direction);
                    wrapped = true;
                    wrapScrolled = true;
                }
                continue;
            }
            // The search ran out: pass 1 falls back to the best aligned candidate recorded above.
            if (pass == 1) {
                navCursor[0] = bestIdx;
                navPosition[0] = bestNode;
                activeType = Page.nodeBytes(navPosition[0], navCursor[0]);
            }
            break;
        }
        // After a wrap the cursor takes whatever the restarted search produced, which can be no
        // entry, and the call reports 112.
        if (wrapScrolled) {
            session.cursorNode = navPosition[0];
            session.cursorIndex = navCursor[0];
            return 112;
        }
        int result;
        if (activeType != null) {
            int[] rg = (int[]) ((Object[]) session.getLinkRects(navPosition[0], navCursor[0]).elementAt(0))[1];
            int gap = Math.min(rg[3], StringUtil.fontHeight(session.fontStyle)) - 1;
            // The final check trims the opposite edge from the earlier one: the top going
            // backward, the bottom going forward.
            if (session.isVisibleIn(navPosition[0], navCursor[0], session.viewX, session.viewY + (direction == -1 ? gap : 0),
                    session.initialWidth, session.initialHeight - gap, 0)) {
                session.cursorNode = navPosition[0];
                session.cursorIndex = navCursor[0];
                byte[] current = Page.nodeBytes(session.lastNode, session.lastIndex);
                // 258 is chosen when either the new entry or the previously recorded one
                // (lastNode, lastIndex) is kind 54; otherwise 256.
                result = activeType[0] != 54 && (current == null || current[0] != 54) ? 256 : 258;
            } else {
                // An entry that sticks out against the travel direction is brought in by
                // focusNode, centred (mode 2) going backward or top-aligned (mode 1) going
                // forward. Otherwise the page moves a quarter screen, 80 pixels for a 320-pixel
                // view.
                if (direction == -1 && rg[1] + rg[3] >= session.viewY + session.initialHeight
                        || direction == 1 && rg[1] < session.viewY) {
                    focusNode(navPosition[0], navCursor[0], (direction == -1) ? 2 : 1);
                } else {
                    scrollBy(0, (session.initialHeight >> 2) * direction, true);
                }
                result = 112;
            }
            currentArray[0] = 0;
        } else {
            // With no entry left, the page scrolls a quarter screen. Focus is cleared and 256
            // returned only when that scroll cannot move, flag 1 is set in the flag word and
            // travel is backward. Any other outcome zeroes the flags and returns 112.
            if (!scrollBy(0, (session.initialHeight >> 2) * direction, true) && StringUtil.hasFlag(currentArray[0], 1)
                    && direction == -1) {
                session.cursorNode = null;
                session.cursorIndex = -1;
                currentArray[0] = StringUtil.clearBit(currentArray[0], 6);
                currentArray[0] = StringUtil.setBit(currentArray[0], 1);
                result = 256;
            } else {
                currentArray[0] = 0;
                result = 112;
            }
        }
        // Page.highlightColorFor returns -1 when there is nothing to add; any other value is ORed
        // into the result and counted in updateCount.
        int updateFlags = Page.highlightColorFor(activeType);
        if (updateFlags != -1) {
            result |= updateFlags;
            session.updateCount++;
        }
        return result;
    }

    /**
     * Performs the action of the focused entry, chosen by its kind byte entry[0], and returns a
     * status code to the caller, 0 when nothing happened. The entry is the child's own bytes, or
     * the data array of a container child. The focus index must lie inside the container and be
     * visible according to session.isVisibleAt, otherwise the result is 0.
     */
    public int activateFocused() {
        ByteUtil node = session.cursorNode;
        int wordIdx = session.cursorIndex;
        if (node == null || wordIdx < 0 || wordIdx >= node.count || !session.isVisibleAt(node, wordIdx)) {
            return 0;
        }
        if (node == null || wordIdx == -1) {
            return 0;
        }
        byte[] entry = (node.children[wordIdx] instanceof byte[]) ? (byte[]) node.children[wordIdx]
                : ((ByteUtil) node.children[wordIdx]).data;
        switch (entry[0]) {
            case 4: {
                FormParams backup = this;
                // Flag 1 of field 22 blocks activation here and in the other cases that test it.
                if (StringUtil.hasFlag(ByteUtil.readField(entry, 22), 1)) {
                    return 0;
                }
                short key = (short) ByteUtil.readField(entry, 24);
                // getCharsAt returns the edited array itself when there is one, or else a copy of
                // the original; setRecordValue then stores the result and drops the edit when it
                // equals the original.
                char[] chars = getCharsAt(backup.session.resourceLists, key);
                // The first character toggles between '1' and '0', with any value other than '1'
                // counting as off. tryHandleAction then submits the form when the entry's flag 2
                // is set.
                boolean toggled = chars[0] != '1';
                char state = toggled ? '1' : '0';
                chars[0] = state;
                backup.setRecordValue(key, chars, 1);
                backup.tryHandleAction(entry);
                backup.session.updateCount++;
                return 256;
            }
            case 5: {
                FormParams backup = this;
                if (StringUtil.hasFlag(ByteUtil.readField(entry, 22), 1)) {
                    return 0;
                }
                short key = (short) ByteUtil.readField(entry, 24);
                char[] chars = getCharsAt(backup.session.resourceLists, key);
                // Choosing an entry that is already selected does nothing. Otherwise it becomes
                // '1', because the '1' case has already returned.
                if (chars[0] == '1') {
                    return 0;
                }
                chars[0] = chars[0] == '1' ? '0' : '1';
                backup.setRecordValue(key, chars, 1);
                // Every other kind 5 entry in the same row whose field-20 string matches this
                // entry's is reset to '0'. Element 0 of the row is skipped by starting at 1. When
                // this entry has no such string, none are reset.
                String groupTag = readStringAt(entry, 0);
                Vector group = backup.getRowsFor(entry);
                int groupSize = group.size();
                for (int i = 1; i < groupSize; i++) {
                    byte[] sibling = (byte[]) group.elementAt(i);
                    if (sibling[0] == 5 && sibling != entry && groupTag != null && groupTag.equals(readStringAt(sibling, 0))) {
                        backup.setRecordValue((short) ByteUtil.readField(sibling, 24), new char[] { '0' }, 1);
                    }
                }
                backup.tryHandleAction(entry);
                backup.session.updateCount++;
                return 112;
            }
            case 6: {
                FormParams backup = this;
                if (StringUtil.hasFlag(ByteUtil.readField(entry, 22), 1)) {
                    return 0;
                }
                if (backup.tryHandleAction(entry)) {
                    return 0;
                }
                // Attribute 1 of MEDIA_FIELDS selects the action and attribute 0 holds button
                // flags, where flag 1 blocks the action. The code 2359418 is returned for every
                // kind reached here, unknown kinds included.
                int kind = ByteUtil.readIntAttr(entry, Page.MEDIA_FIELDS, 1);
                int buttons = ByteUtil.readIntAttr(entry, Page.MEDIA_FIELDS, 0);
                if (StringUtil.hasFlag(buttons, 1)) {
                    return 0;
                }
                App app = App.getInstance();
                switch (kind) {
                    case 0: {
                        if (StringUtil.hasFlag(buttons, 32)) {
                            App.getInstance().inputManager.open();
                        } else if (StringUtil.hasFlag(buttons, 16)) {
                            PhotoCaptureScreen.show();
                        } else {
                            app.handlePrimaryOption();
                        }
                        break;
                    }
                    case 1: {
                        // Builds up to three choices of the form {label, null, {state}}, with
                        // flags 8, 16 and 32 adding strings 122, 123 and 341; only the first
                        // starts with state 1.
                        Vector items = new Vector(3);
                        if (StringUtil.hasFlag(buttons, 8)) {
                            items.addElement(new Object[] { ResourceCache.getString(122), null, new int[] { 1 } });
                        }
                        if (StringUtil.hasFlag(buttons, 16)) {
                            items.addElement(new Object[] { ResourceCache.getString(123), null, new int[] { 0 } });
                        }
                        if (StringUtil.hasFlag(buttons, 32)) {
                            items.addElement(new Object[] { ResourceCache.getString(341), null, new int[] { 0 } });
                        }
                        Pane.showChoiceList(items, 6);
                        break;
                    }
                    case 2: {
                        app.resetPage(backup.session);
                        break;
                    }
                    default:
                        break;
                }
                return 2359418;
            }
            case 7: {
                FormParams backup = this;
                if (StringUtil.hasFlag(ByteUtil.readField(entry, 22), 1)) {
                    return 0;
                }
                if (backup.tryHandleAction(entry)) {
                    return 0;
                }
                // openUrl loads the field's current value, length limit and input constraints into
                // the TextEditor before any editing starts.
                backup.openUrl(entry);
                Pane tab = App.getInstance().getCurrentTab();
                byte editorMode;
                // Inline editing starts only when INPUT_FIELDS attribute 1 is not 2, the tab has
                // no active effect and is not active, and the device either supports inline
                // editing or lacks letter hotkeys while the editor is restricted. The mode is then
                // 1 unless a native editor is in use and not full screen. Every other path starts
                // the editor in mode 0.
                if (ByteUtil.readIntAttr(entry, Page.INPUT_FIELDS, 1) != 2 && !tab.hasActiveEffect() && !tab.isActive()
                        && (DeviceProfile.supportsInlineEditing()
                                || !DeviceProfile.usesLetterHotkeys() && TextEditor.getInstance().isRestricted())) {
                    App.getInstance().startEditing(entry);
                    if (DeviceProfile.usesNativeEditor() && !TextEditor.getInstance().isFullScreen()) {
                        editorMode = 0;
                    } else {
                        editorMode = 1;
                    }
                } else {
                    editorMode = 0;
                }
                TextEditor.getInstance().startWithMode(editorMode);
                return 0;
            }
            case 9: {
                return showChoiceList(entry);
            }
            case 13:
            case 14:
            case 17: {
                dispatchLinkForm(App.getInstance().getCurrentTab(), entry);
                return 112;
            }
            case 24: {
                // Kind 24 switches sections. The 'h' target is collapsed and later content moves
                // up by its laid-out height. The 'e' target is expanded and later content moves
                // down by its height. fullHeight follows both changes, and focus goes to the 'f'
                // target when one is found. Each height is read before the collapse or expand, so
                // each shift uses the height stored for the target at that moment.
                int i = wordIdx;
                ByteUtil[] shiftArr = { node };
                int[] shiftPos = { i };
                byte[] header;
                if ((header = findHeader(shiftArr, shiftPos)) != null) {
                    int rows = shiftArr[0].childHeight[shiftPos[0]];
                    ByteUtil.collapse(header);
                    shiftOffsets(shiftArr[0], shiftPos[0], -rows);
                    session.fullHeight -= rows;
                }
                ByteUtil[] shiftArr2 = { node };
                int[] shiftPos2 = { i };
                byte[] body;
                if ((body = findEntry(shiftArr2, shiftPos2)) != null) {
                    int rows = shiftArr2[0].childHeight[shiftPos2[0]];
                    ByteUtil.expand(body);
                    shiftOffsets(shiftArr2[0], shiftPos2[0], rows);
                    session.fullHeight += rows;
                }
                ByteUtil[] shiftArr3 = { node };
                int[] shiftPos3 = { i };
                if (findByTag(shiftArr3, shiftPos3, 'f') != null) {
                    session.cursorNode = shiftArr3[0];
                    session.cursorIndex = shiftPos3[0];
                }
                // positionOfItem gives the page coordinates of the focus, and the view is placed
                // so that the focus sits 4 pixels below its top.
                int[] locate = session.positionOfItem(session.cursorNode, session.cursorIndex);
                scrollRelative(locate[0], locate[1] - 4);
                session.updateCount++;
                return 112;
            }
            case 28: {
                return openLink(entry);
            }
            default:
                // Any kind not listed is handed to the current tab together with this page.
                return App.getInstance().getCurrentTab().activateElement(entry, session);
        }
    }

    /**
     * Handles the button-like kinds 13, 14, 17 and 54, and returns false for any other kind or a
     * null entry. Kind 13 submits when its BYTE_LAYOUT attribute 0 is 1 or 3 and resets its row
     * when that attribute is 2. Kind 17 always submits. Kinds 13 and 17 both do nothing when flag
     * 1 disables them.
     */
    public boolean dispatchLinkForm(Pane tab, byte[] entry) {
        if (entry == null) {
            return false;
        }
        boolean handled = true;
        switch (entry[0]) {
            case 13:
            case 17: {
                if (!StringUtil.hasFlag(ByteUtil.readField(entry, 22), 1)) {
                    boolean submits = false;
                    switch (entry[0]) {
                        case 13: {
                            int linkType = ByteUtil.readIntAttr(entry, Page.BYTE_LAYOUT, 0);
                            submits = linkType == 1 || linkType == 3;
                            break;
                        }
                        case 17:
                            submits = true;
                            break;
                        default:
                            break;
                    }
                    if (submits) {
                        submitForm(entry, App.getInstance(), tab);
                        // This break leaves the outer switch, so a submitting button never also
                        // resets.
                        break;
                    }
                    boolean resets = false;
                    if (entry[0] == 13) {
                        resets = ByteUtil.readIntAttr(entry, Page.BYTE_LAYOUT, 0) == 2;
                    }
                    if (resets) {
                        // Resetting clears each field's edited slot, so reads fall back to the
                        // original value. Element 0 of the row is skipped, and keys outside
                        // resourceLists are ignored.
                        Vector rows = getRowsFor(entry);
                        int size = rows.size();
                        int valueCount = session.resourceLists.size();
                        for (int i = 1; i < size; i++) {
                            short key = (short) ByteUtil.readField((byte[]) rows.elementAt(i), 24);
                            if (key >= 0 && key < valueCount) {
                                getRecordAt(session.resourceLists, key)[1] = null;
                            }
                        }
                    }
                }
                break;
            }
            case 14: {
                // Kind 14 sets ANCHOR_FIELDS attribute 3 to 1 before submitting; unlike kinds 13
                // and 17, it is not checked against the disabled flag.
                setFlagByte(entry, (byte) 1);
                submitForm(entry, App.getInstance(), tab);
                break;
            }
            case 54: {
                ShortcutManager registry = ShortcutManager.getInstance();
                // Kind 54 resolves the selected shortcut slot and opens it first when its type is
                // 1. It reports the slot (sent as slot + 1) and the type through
                // Network.sendStatus, then loads the slot's url with mode 6 for type 0 and 7
                // otherwise.
                int slot = ShortcutManager.readSelection(session);
                byte state = registry.getType(slot);
                if (state == 1) {
                    registry.openEntry(slot);
                }
                Network.sendStatus(registry.getUrl(slot), (byte) (slot + 1), (byte) state);
                registry.warnIfNeeded(slot);
                App.getInstance().openUrl(registry.getUrl(slot), registry.getExtra(slot), state == 0 ? 6 : 7, tab);
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Focuses child index of node when the index is in range and the kind is focusable; otherwise
     * it returns false. Mode 0 scrolls only when the entry is not already visible, and then puts
     * its top at the view top. Modes 1, 2 and 3 always scroll, aligning the top, centre or bottom.
     * Other modes leave the scroll unchanged. An entry that reaches the scroll step without
     * rectangles is refused before the cursor moves.
     */
    public boolean focusNode(ByteUtil node, int index, int mode) {
        if (node != null && index >= 0 && index < node.count) {
            if (!Page.isFocusableType(Page.nodeBytes(node, index)[0])) {
                return false;
            }
            if (!session.isVisibleAt(node, index) || mode != 0) {
                Vector regions = session.getLinkRects(node, index);
                if (regions == null || regions.size() <= 0) {
                    return false;
                }
                int[] rect = (int[]) ((Object[]) regions.elementAt(0))[1];
                if (mode != 0 && mode != 1) {
                    if (mode == 2) {
                        // The shift applies after the subtraction, so the target is top + (height
                        // - view height) / 2: a 40-pixel entry at y 500 in a 300-pixel view gives
                        // scrollY 370.
                        scrollBy(0, rect[1] + (rect[3] - session.initialHeight >> 1) - session.scrollY, true);
                    } else if (mode == 3) {
                        // Bottom alignment: the entry's bottom edge ends at the bottom edge of the
                        // view.
                        scrollBy(0, rect[1] + rect[3] - session.initialHeight - session.scrollY, true);
                    }
                } else {
                    scrollBy(0, rect[1] - session.scrollY, true);
                }
            }
            session.cursorNode = node;
            session.cursorIndex = index;
            return true;
        }
        return false;
    }

    /**
     * Builds a request from entry's form with parseEntry and loads it with a state entry for a
     * fresh page from stateFor. Returns false only when no request could be built. An unusable url
     * shows error 102 instead of loading, and value remembering is skipped while the app is busy
     * or historyMode is 2. Remembering compares the submitted values with keyRecords. It then
     * updates them, leaves them alone, or wraps the request url in a confirmation that carries the
     * form entry in slot 13.
     */
    public boolean submitForm(byte[] entry, App app, Pane tab) {
        Object[] request = parseEntry(entry, 0);
        if (request == null) {
            return false;
        }
        // Slot 9 holds {container, method, action, keyHandling}; parseEntry was given container 0
        // here, which stateFor maps to page index 1.
        Page target = stateFor(((int[]) request[9])[0]);
        Object[] state = makeStateEntry(tab, this.session, 0, target);
        if (!StringUtil.isUsableUrl((String) request[0])) {
            app.showError((byte) 102);
        } else {
            if (!App.isBusy()) {
                Page page = this.session;
                if (SettingsStore.historyMode != 2) {
                    Object[] formEntry = request;
                    // For a subtype 2 page, the values are rebuilt from the page's first field row
                    // with type hint 2 through bytecodeTable, and the result gets the page url.
                    if (page.subtype == 2) {
                        (formEntry = page.bytecodeTable.parseEntriesTyped((Vector) page.pageLists.elementAt(0), null, 0,
                                (byte) 2))[0] = page.url;
                    }
                    byte[] types = (byte[]) formEntry[12];
                    int hidden = 0;
                    if (types != null) {
                        // counts the entries typed -1, stopping at the second one
                        for (int i = 0; i < types.length && (types[i] != -1 || ++hidden <= 1); i++) {
                        }
                    }
                    // Exactly one -1 entry is required. The type bytes mark kind 7 fields whose
                    // INPUT_FIELDS attribute 2 equals 3 as -1 (see parseEntriesTyped), and the
                    // loop above stops counting at two.
                    if (hidden == 1) {
                        int urlHash = hashKey((String) request[0]);
                        // Urls whose hash was added by applyRecordOp with op "3" are left out.
                        if (StringUtil.indexOf(recentKeyCounts, urlHash) == -1) {
                            // fields holds the key and value of the last kind 7 field before the
                            // -1 field in slots 0 and 1, and the -1 field's key and value in slots
                            // 2 and 3.
                            String[] fields = extractStrings(formEntry);
                            String url;
                            // With page state bit 12, only the kind 7 value must be non-empty;
                            // otherwise either value will do. The key array in slot 5 must exist
                            // and the url must be non-empty.
                            if ((page.hasStateBit(12) ? !StringUtil.isEmpty(fields[1])
                                    : !StringUtil.isEmpty(fields[1]) || !StringUtil.isEmpty(fields[3]))
                                    && formEntry[5] != null && !StringUtil.isEmpty(url = (String) formEntry[0])) {
                                byte kind = 0;
                                if (StringUtil.isEmpty(fields[3])) {
                                    kind = KIND_FOUR;
                                }
                                int formHash = hashKey(url);
                                int skipped = 0;
                                int i = 0;
                                // Records come in the pairs that applyRecordOp writes: the -1
                                // field's record first, then the kind 7 field's record, both
                                // tagged with the url hash. The loop finds the first record for
                                // this url and compares the stored values with fields until a kind
                                // is decided or the list ends; kind stays 0 or KIND_FOUR when no
                                // record matches the url.
                                while (true) {
                                    if (i < keyRecords.size()) {
                                        char[] rec = (char[]) keyRecords.elementAt(i);
                                        if (formHash != StringUtil.readInt(rec, 0)) {
                                            i++;
                                            continue;
                                        }
                                        // When the following record has the same url hash, it is
                                        // taken as the second half of the pair and i moves onto
                                        // it.
                                        char[] next = i < keyRecords.size() - 1 ? (char[]) keyRecords.elementAt(i + 1) : null;
                                        if (next != null) {
                                            if (formHash == StringUtil.readInt(next, 0)) {
                                                i++;
                                            } else {
                                                next = null;
                                            }
                                        }
                                        // Without a second half, or without a kind 7 key, only the
                                        // -1 field's value is compared.
                                        if (next == null || StringUtil.isEmpty(fields[0])) {
                                            if (fields[3].equals(decodeRecordName(rec))) {
                                                kind = KIND_ONE;
                                            } else {
                                                kind = KIND_THREE;
                                            }
                                        } else {
                                            // A pair whose second value differs is skipped: i
                                            // moves past it and the scan looks for the next record
                                            // of this url, counting the skip.
                                            if (!decodeRecordName(next).equals(fields[1])) {
                                                skipped++;
                                                i++;
                                                continue;
                                            }
                                            if (decodeRecordName(rec).equals(fields[3])) {
                                                if (skipped == 0) {
                                                    kind = KIND_ONE;
                                                } else {
                                                    kind = KIND_TWO;
                                                }
                                            } else {
                                                kind = KIND_THREE;
                                            }
                                        }
                                    }
                                    // KIND_TWO and KIND_FOUR update keyRecords directly and
                                    // KIND_ONE leaves them. Kind 0 (no stored record) and
                                    // KIND_THREE ask first, unless historyMode is 1.
                                    if (kind == KIND_TWO) {
                                        applyRecordOp(formEntry, "2");
                                        break;
                                    }
                                    if (kind == KIND_FOUR) {
                                        applyRecordOp(formEntry, "1");
                                        break;
                                    }
                                    if (kind != KIND_ONE) {
                                        if (SettingsStore.historyMode == 1) {
                                            applyRecordOp(formEntry, kind == KIND_THREE ? "2" : "1");
                                            break;
                                        }
                                        // For https urls, string 497 is put in front of the prompt
                                        // for KIND_THREE and replaces the prompt otherwise.
                                        boolean secure = ((String) formEntry[0]).toLowerCase().startsWith("https://");
                                        String prompt = ResourceCache.getString(kind == KIND_THREE ? 142 : 141);
                                        String message = prompt;
                                        if (secure) {
                                            message = kind == KIND_THREE
                                                    ? StringUtil.concat(ResourceCache.getString(497), "\\n", prompt)
                                                    : ResourceCache.getString(497);
                                        }
                                        // The request url becomes a confirmation built by
                                        // Config.buildConfirm, whose choices carry the ext:param:
                                        // values 1 or 2 and 3, followed by ext:cf: and the
                                        // original url; slot 13 keeps formEntry alongside it.
                                        request[0] = StringUtil.concat(Config.buildConfirm(message, ResourceCache.getString(124),
                                                new StringBuffer("ext:param:").append(kind == KIND_THREE ? "2" : "1").toString(),
                                                ResourceCache.getString(496), StringUtil.concat("ext:param:", "3"),
                                                ResourceCache.getString(125)), "ext:cf:", (String) request[0]);
                                        request[13] = formEntry;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            app.load(request, state);
        }
        return true;
    }

    /**
     * Writes value into ANCHOR_FIELDS attribute 3 of entry in place and counts the change in
     * updateCount.
     */
    public void setFlagByte(byte[] entry, byte value) {
        ByteUtil.writeField(entry, Page.ANCHOR_FIELDS, 3, value);
        session.updateCount++;
    }

    /**
     * Moves a free pointer (cursorX, cursorY) in direction dir (1 up, 6 down, 2 left, 5 right) and
     * focuses the link area it reaches. Pass 0 searches a strip ahead of the pointer and pass 2
     * picks the area under it. Pass 1 skips the search and, when key repeat is on, schedules a
     * repeat task. The view scrolls by the pointer's movement when the pointer reaches the edge
     * band. The result is 0x100 or 0x70 ORed with status bits, or 256 directly in one pass 1 case.
     */
    public int moveFocus(int dir, int pass, int[] dirFlags) {
        int status = 0;
        boolean move = false;
        // A pointer outside the view is first reset to the view centre.
        if (!StringUtil.containsPoint(session.cursorX, session.cursorY, session.viewX, session.viewY, session.initialWidth,
                session.initialHeight)) {
            session.cursorX = (short) (session.viewX + (session.initialWidth >>> 1));
            session.cursorY = session.viewY + (session.initialHeight >>> 1);
        }
        short startX = session.cursorX;
        int startY = session.cursorY;
        ByteUtil[] outNode = new ByteUtil[1];
        int[] outOffset = new int[1];
        try {
            // Step sizes: x moves by a sixteenth of the view width and y by App.lineStep; for a
            // 240-pixel width the x step is 15 pixels.
            int stepX = session.initialWidth >>> 4;
            int stepY = App.getInstance().lineStep();
            if (pass == 1 && App.getInstance().isKeyRepeatEnabled()) {
                App.getInstance().mode = 1;
                // Pass 1 with key repeat on sets App mode 1 and queues a task of type 1 to run
                // after 800 ms.
                CommandQueueThread.getInstance().schedule(CommandQueueThread.createTask((byte) 1, null), 800L);
            }
            // Edge bands are an eighth of the view. Strips reach half a width sideways or a
            // quarter of the height vertically, which is 120 and 80 pixels for a 240 by 320 view.
            int edgeThresholdX = session.initialWidth >>> 3;
            int edgeThresholdY = session.initialHeight >>> 3;
            int horizontalJump = session.initialWidth >>> 1;
            int verticalJump = session.initialHeight >>> 2;
            boolean found = false;
            session.lastItemIndex = -1;
            boolean vertical = false;
            if (pass != 1) {
                int[] padQueryTarget = new int[4];
                Vector wingStops = new Vector(10);
                if (pass == 0) {
                    switch (dir) {
                        case 1:
                        case 6:
                            padQueryTarget[0] = session.cursorX;
                            // Vertical moves search a 2-pixel-wide strip that reaches verticalJump
                            // pixels above (dir 1) or below (dir 6) the pointer.
                            padQueryTarget[1] = session.cursorY + (dir == 1 ? -verticalJump : 0);
                            padQueryTarget[2] = 2;
                            padQueryTarget[3] = verticalJump;
                            vertical = true;
                            break;
                        case 2:
                        case 5:
                            // Horizontal moves use a 2-pixel-tall strip that reaches
                            // horizontalJump pixels to the left (dir 2) or right (dir 5).
                            padQueryTarget[0] = session.cursorX - (dir == 2 ? horizontalJump : 0);
                            padQueryTarget[1] = session.cursorY;
                            padQueryTarget[2] = horizontalJump;
                            padQueryTarget[3] = 2;
                            break;
                        default:
                            break;
                    }
                } else if (pass == 2) {
                    // Pass 2 tests only the single pixel under the pointer.
                    padQueryTarget[0] = session.cursorX;
                    padQueryTarget[1] = session.cursorY;
                    padQueryTarget[2] = 1;
                    padQueryTarget[3] = 1;
                }
                outNode[0] = session.rootNode;
                outOffset[0] = -1;
                byte[] nodeData;
                do {
                    // For each focusable entry that findNodeAt finds within the query area, every
                    // link rectangle is recorded as {rectangle pair, container, index}, so one
                    // entry may contribute several rectangles.
                    nodeData = findNodeAt(session.rootNode, -2312743543367376144L, padQueryTarget, outNode, outOffset, 1);
                    if (nodeData != null) {
                        Vector regions = session.getLinkRects(outNode[0], outOffset[0]);
                        for (int rr = 0; rr < regions.size(); rr++) {
                            wingStops.addElement(new Object[] { regions.elementAt(rr), outNode[0], new Integer(outOffset[0]) });
                        }
                    }
                } while (nodeData != null);
                boolean scrolled = false;
                int bestSideScore = Integer.MAX_VALUE;
                int selectedIndex = -1;
                int recCount = wingStops.size();
                if (pass == 2) {
                    if (recCount > 0) {
                        // Pass 2 focuses the entry of the last rectangle collected, the latest in
                        // forward document order, or clears focus with style 100 when none was
                        // found.
                        Object[] rec = (Object[]) wingStops.elementAt(recCount - 1);
                        session.cursorNode = (ByteUtil) rec[1];
                        session.cursorIndex = (Integer) rec[2];
                        session.cursorStyle = 101;
                    } else {
                        session.cursorNode = null;
                        session.cursorIndex = -1;
                        session.cursorStyle = 100;
                    }
                    scrolled = true;
                } else if (pass == 0) {
                    // Pass 0 scans rectangles from last to first among those meeting the strip. A
                    // rectangle containing the starting point gets focus if it is not focused yet;
                    // if it already is, the pointer steps inside it. Rectangles not containing the
                    // point are scored by their distance from cursorRefX or cursorRefY along the
                    // direction, and the lowest score wins.
                    for (int rr = recCount - 1; rr >= 0; rr--) {
                        Object[] rec = (Object[]) wingStops.elementAt(rr);
                        byte[] recEntry = (byte[]) ((Object[]) rec[0])[0];
                        int[] region = (int[]) ((Object[]) rec[0])[1];
                        int ox = region[0];
                        int oy = region[1];
                        int ow = region[2];
                        int oh = region[3];
                        if (StringUtil.intersects(ox, oy, ow, oh, padQueryTarget[0], padQueryTarget[1], padQueryTarget[2],
                                padQueryTarget[3])) {
                            if (StringUtil.containsPoint(startX, startY, ox, oy, ow, oh)) {
                                // Moving vertically, a rectangle under the pointer is used only if
                                // its kind is 32 or it is the only rectangle collected.
                                if (selectedIndex == -1 && (!vertical || recEntry[0] == 32 || recCount <= 1)) {
                                    if (session.cursorNode == null || !session.cursorNode.equals(rec[1])
                                            || session.cursorIndex != ((Integer) rec[2]).intValue()) {
                                        session.cursorNode = (ByteUtil) rec[1];
                                        session.cursorIndex = (Integer) rec[2];
                                        session.cursorStyle = 101;
                                        selectedIndex = rr;
                                        break;
                                    }
                                    scrolled = false;
                                    int target;
                                    switch (dir) {
                                        case 1:
                                            // The pointer advances one step only if it stays
                                            // inside the rectangle; otherwise the scan goes on and
                                            // may pick a neighbour.
                                            if ((target = session.cursorY - stepY) >= oy) {
                                                session.cursorY = (short) target;
                                                scrolled = true;
                                            }
                                            break;
                                        case 2:
                                            if ((target = session.cursorX - stepX) >= ox) {
                                                session.cursorX = (short) target;
                                                scrolled = true;
                                            }
                                            break;
                                        case 5:
                                            if ((target = session.cursorX + stepX) <= ox + ow) {
                                                session.cursorX = (short) target;
                                                scrolled = true;
                                            }
                                            break;
                                        case 6:
                                            if ((target = session.cursorY + stepY) <= oy + oh) {
                                                session.cursorY = target;
                                                scrolled = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (scrolled) {
                                        session.cursorStyle = 101;
                                        break;
                                    }
                                }
                            } else {
                                int result;
                                switch (dir) {
                                    case 1:
                                        result = session.cursorRefY - oy;
                                        break;
                                    case 2:
                                        result = session.cursorRefX - (ox + ow);
                                        break;
                                    case 5:
                                        result = ox - session.cursorRefX;
                                        break;
                                    case 6:
                                        result = oy - session.cursorRefY;
                                        break;
                                    default:
                                        // An unknown direction leaves the rectangle unscored.
                                        continue;
                                }
                                if (result < bestSideScore) {
                                    selectedIndex = rr;
                                    bestSideScore = result;
                                }
                            }
                        }
                    }
                }
                // The chosen rectangle takes focus and the pointer is placed in it. The pointer
                // goes to the far end of the strip when that point lies inside the rectangle;
                // otherwise it goes just inside the rectangle's near edge, with the other
                // coordinate pulled into the rectangle's span.
                if (!scrolled && selectedIndex != -1 && selectedIndex < wingStops.size()) {
                    Object[] rec = (Object[]) wingStops.elementAt(selectedIndex);
                    int[] region = (int[]) ((Object[]) rec[0])[1];
                    int ox = region[0];
                    int oy = region[1];
                    int ow = region[2];
                    int oh = region[3];
                    session.cursorNode = (ByteUtil) rec[1];
                    session.cursorIndex = (Integer) rec[2];
                    session.cursorStyle = 101;
                    switch (dir) {
                        case 1: {
                            int y = padQueryTarget[1];
                            if (StringUtil.containsPoint(session.cursorX, y, ox, oy, ow, oh)) {
                                session.cursorY = y;
                                break;
                            }
                            // Moving up, the pointer lands 2 pixels below the top edge, and x is
                            // pulled 2 pixels inside whichever side it fell outside of.
                            session.cursorY = oy + 2;
                            if (ox > session.cursorX) {
                                session.cursorX = (short) (ox + 2);
                            }
                            if (ox + ow < session.cursorX) {
                                session.cursorX = (short) (ox + ow - 2);
                            }
                            break;
                        }
                        case 2: {
                            int x = padQueryTarget[0];
                            if (StringUtil.containsPoint(x, session.cursorY, ox, oy, ow, oh)) {
                                session.cursorX = (short) x;
                                break;
                            }
                            session.cursorX = (short) (ox + 2);
                            if (oy > session.cursorY) {
                                session.cursorY = oy;
                            }
                            if (oy + oh < session.cursorY) {
                                session.cursorY = oy + oh;
                            }
                            break;
                        }
                        case 5: {
                            int x = padQueryTarget[0] + padQueryTarget[2];
                            if (StringUtil.containsPoint(x, session.cursorY, ox, oy, ow, oh)) {
                                session.cursorX = (short) x;
                                break;
                            }
                            session.cursorX = (short) (ox + ow - 2);
                            if (oy > session.cursorY) {
                                session.cursorY = oy;
                            }
                            if (oy + oh < session.cursorY) {
                                session.cursorY = oy + oh;
                            }
                            break;
                        }
                        case 6: {
                            int y = padQueryTarget[1] + padQueryTarget[3];
                            if (StringUtil.containsPoint(session.cursorX, y, ox, oy, ow, oh)) {
                                session.cursorY = y;
                                break;
                            }
                            // Moving down, the pointer lands 3 pixels above the bottom edge.
                            session.cursorY = oy + oh - 3;
                            if (ox > session.cursorX) {
                                session.cursorX = (short) (ox + 2);
                            }
                            if (ox + ow < session.cursorX) {
                                session.cursorX = (short) (ox + ow - 2);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (scrolled || selectedIndex != -1) {
                    found = true;
                }
                wingStops.removeAllElements();
            }
            // Free movement applies when nothing was found, the pointer did not move, or it moved
            // against the direction. Focus is cleared (style 100) and the pointer advances one
            // step beyond whichever of its new and starting positions is further along the
            // direction. Pass 2 never takes this path.
            if (pass != 2 && (!found || session.cursorX == startX && session.cursorY == startY
                    || dir == 1 && session.cursorY >= startY || dir == 6 && session.cursorY <= startY
                    || dir == 2 && session.cursorX >= startX || dir == 5 && session.cursorX <= startX)) {
                session.cursorNode = null;
                session.cursorIndex = -1;
                session.cursorStyle = 100;
                if (dir == 2) {
                    session.cursorX = (short) Math.min(session.cursorX, startX);
                    session.cursorX -= stepX;
                } else if (dir == 5) {
                    session.cursorX = (short) Math.max(session.cursorX, startX);
                    session.cursorX += stepX;
                } else if (dir == 1) {
                    session.cursorY = Math.min(session.cursorY, startY);
                    session.cursorY = session.cursorY - stepY;
                } else if (dir == 6) {
                    session.cursorY = Math.max(session.cursorY, startY);
                    session.cursorY = session.cursorY + stepY;
                }
            }
            // Keeps the pointer at least 4 pixels inside the right and bottom edges, the bottom
            // being the larger of page and view height, and never below 0.
            int capX = session.fullWidth - 4;
            if (session.cursorX > capX) {
                session.cursorX = (short) capX;
            } else if (session.cursorX < 0) {
                session.cursorX = 0;
            }
            int capY = Math.max(session.fullHeight, session.initialHeight) - 4;
            if (session.cursorY > capY) {
                session.cursorY = capY;
            } else if (session.cursorY < 0) {
                session.cursorY = 0;
            }
            // Scrolls only when the pointer is at or past the view edge or inside the edge band,
            // unless that band lies at the page edge. The scroll equals the pointer's movement, so
            // the pointer keeps its place on screen. With viewY 400 and a 320-pixel view the band
            // is 40 pixels: a pointer at 430 moving up scrolls, while one at 450 does not.
            switch (dir) {
                case 1:
                    if (session.cursorY > session.viewY
                            && (session.cursorY <= edgeThresholdY || session.cursorY >= session.viewY + edgeThresholdY)) {
                        break;
                    }
                    move = scrollQuietly(0, session.cursorY - startY);
                    break;
                case 2:
                    if (session.cursorX >= session.viewX
                            && (session.cursorX <= edgeThresholdX || session.cursorX >= session.viewX + edgeThresholdX)) {
                        break;
                    }
                    move = scrollQuietly(session.cursorX - startX, 0);
                    break;
                case 5:
                    if (session.cursorX < session.viewX + session.initialWidth
                            && (session.cursorX >= Math.max(session.fullWidth, session.initialWidth) - edgeThresholdX
                                    || session.cursorX <= session.viewX + session.initialWidth - edgeThresholdX)) {
                        break;
                    }
                    move = scrollQuietly(session.cursorX - startX, 0);
                    break;
                case 6:
                    if (session.cursorY < session.viewY + session.initialHeight
                            && (session.cursorY >= Math.max(session.fullHeight, session.initialHeight) - edgeThresholdY
                                    || session.cursorY <= session.viewY + session.initialHeight - edgeThresholdY)) {
                        break;
                    }
                    move = scrollQuietly(0, session.cursorY - startY);
                    break;
                default:
                    break;
            }
            // In layout mode 1, kind 23 entries (bit 23 of the mask) that meet the scroll window
            // are searched backward. For the first one containing the pointer, the view shifts
            // horizontally to show its left or right edge, depending on the direction and on where
            // in its width the pointer sits.
            if (pass != 1 && session.layoutMode == 1) {
                short qx = session.scrollX;
                int qy = session.scrollY;
                short qw = session.initialWidth;
                short qh = session.initialHeight;
                outNode[0] = session.rootNode;
                outOffset[0] = -1;
                int[] query = new int[] { qx, qy, qw, qh };
                byte[] nodeData;
                do {
                    nodeData = findNodeAt(session.rootNode, 8388608L, query, outNode, outOffset, -1);
                    if (nodeData != null) {
                        int[] region = session.positionOfItem(outNode[0], outOffset[0]);
                        int ox = region[0];
                        int oy = region[1];
                        int ow = ByteUtil.widthOf(session, outNode[0], outOffset[0]);
                        int oh = ByteUtil.heightOf(session, outNode[0], outOffset[0]);
                        if (StringUtil.containsPoint(session.cursorX, session.cursorY, ox, oy, ow, oh)) {
                            // Left edge: moving up, down or left with the pointer left of the
                            // entry's last quarter, when the left edge lies outside the window.
                            if ((dir == 1 || dir == 6 || dir == 2) && session.cursorX <= ox + ow - (ow >> 2)
                                    && !StringUtil.containsPoint(ox, oy, qx, qy, qw, qh)) {
                                move = scrollRelative(ox, session.scrollY);
                            }
                            // Right edge: moving up, down or right with the pointer past the
                            // entry's first quarter, when the right edge lies outside the window.
                            if ((dir == 1 || dir == 6 || dir == 5) && session.cursorX >= ox + (ow >> 2)
                                    && !StringUtil.containsPoint(ox + ow, oy, qx, qy, qw, qh)) {
                                move = scrollRelative(ox + ow - qw + 1, session.scrollY);
                            }
                            break;
                        }
                    }
                } while (nodeData != null);
            }
        } catch (Exception e) {
        }
        byte[] focusTypes = Page.nodeBytes(session.cursorNode, session.cursorIndex);
        byte[] currentTypes = Page.nodeBytes(session.lastNode, session.lastIndex);
        // Status 2 marks that the new focus or the previous one (lastNode, lastIndex) is kind 54.
        if (focusTypes != null && focusTypes[0] == 54 || currentTypes != null && currentTypes[0] == 54) {
            status = 2;
        }
        int updateFlags = Page.highlightColorFor(focusTypes);
        if (updateFlags != -1) {
            status |= updateFlags;
            session.updateCount++;
        }
        int result;
        // Without a scroll the result is status | 0x100 (256). In pass 1 at the top moving up with
        // flag 1 set, 256 is returned at once. The same situation in other passes clears focus
        // with style 104 and rewrites the flag word. A scroll gives status | 0x70 (112).
        if (!move) {
            if (session.cursorY == 0 && dir == 1 && pass == 1 && StringUtil.hasFlag(dirFlags[0], 1)) {
                return 256;
            }
            if (session.cursorY == 0 && StringUtil.hasFlag(dirFlags[0], 1) && dir == 1) {
                session.cursorNode = null;
                session.cursorIndex = -1;
                session.cursorStyle = 104;
                dirFlags[0] = StringUtil.clearBit(dirFlags[0], 6);
                dirFlags[0] = StringUtil.setBit(dirFlags[0], 1);
                result = status | 0x100;
            } else {
                dirFlags[0] = 0;
                result = status | 0x100;
            }
        } else {
            result = status | 0x70;
            session.updateCount++;
        }
        return result;
    }

    /**
     * Loads entry's current value into the shared TextEditor. INPUT_FIELDS attribute 0 is the
     * length limit, where 0 or less means the device maximum; both cases pass through
     * clampBufferSize, and the value is cut to that length. Attribute 2 maps to editor constraints
     * (2 to 2, 3 to 65536, 4 to 3, anything else 0), and flags 16 or 1 add 131072. The last
     * argument tells whether valueByKey holds a value for this entry.
     */
    public void openUrl(byte[] entry) {
        int maxLen = ByteUtil.readIntAttr(entry, Page.INPUT_FIELDS, 0);
        if (maxLen <= 0) {
            maxLen = DeviceProfile.getInstance().clampBufferSize(Integer.MAX_VALUE);
        }
        maxLen = DeviceProfile.getInstance().clampBufferSize(maxLen);
        String initial = readString(entry);
        if (initial.length() > maxLen) {
            initial = initial.substring(0, maxLen);
        }
        int type = ByteUtil.readIntAttr(entry, Page.INPUT_FIELDS, 2);
        int inputType = 0;
        switch (type) {
            case 2:
                inputType = 2;
                break;
            case 3:
                inputType = 65536;
                break;
            case 4:
                inputType = 3;
                break;
            default:
                break;
        }
        int flags = ByteUtil.readField(entry, 22);
        if (StringUtil.hasFlag(flags, 16) || StringUtil.hasFlag(flags, 1)) {
            inputType |= 131072;
        }
        TextEditor.getInstance().resetInputMode();
        TextEditor.getInstance().setContent((byte) 0, initial, inputType, maxLen,
                valueByKey != null && valueByKey.containsKey(entry));
    }

    /**
     * Opens a choice list over a select entry's options and returns 2359418, or 0 when the entry
     * is disabled. The options are rows first..first+count-1 from SHORT_PAIR_LAYOUT. Only kind 10
     * rows become items, but i counts every row, so it matches the option numbers stored in the
     * selection. Flag 8 of field 22 allows several selections and switches the list mode from 4 to
     * 5.
     */
    private int showChoiceList(byte[] entry) {
        if (StringUtil.hasFlag(ByteUtil.readField(entry, 22), 1)) {
            return 0;
        }
        Vector rows = getRowsFor(entry);
        char[] selected = readCharsMode(session.resourceLists, entry, 1);
        byte flags = (byte) ByteUtil.readField(entry, 22);
        int first = ByteUtil.readIntAttr(entry, Page.SHORT_PAIR_LAYOUT, 0);
        int count = ByteUtil.readIntAttr(entry, Page.SHORT_PAIR_LAYOUT, 1);
        boolean multiple = StringUtil.hasFlag(flags, 8);
        int listMode = multiple ? 5 : 4;
        StringBuffer buffer = new StringBuffer();
        Vector items = new Vector(count);
        for (int i = 0; i < count; i++) {
            int checked = 0;
            byte[] option = (byte[]) rows.elementAt(first + i);
            if (option[0] == 10) {
                if (multiple) {
                    for (int j = 0; j < selected.length; j++) {
                        // Selection chars hold option numbers as char values, so char 2 marks
                        // option 2.
                        if (selected[j] == i) {
                            checked = 1;
                            break;
                        }
                    }
                } else {
                    checked = i == selected[0] ? 1 : 0;
                }
                ByteUtil.appendAttr(option, Page.OPTION_FIELDS, 0, buffer);
                String label = buffer.toString();
                buffer.setLength(0);
                ByteUtil.appendAttr(option, Page.OPTION_FIELDS, 2, buffer);
                String value = buffer.toString();
                buffer.setLength(0);
                items.addElement(new Object[] { label, value, new int[] { checked } });
            }
        }
        // A field-20 string equal to "34" adds 0x14 to the list mode.
        if ("34".equals(readStringAt(entry, 0))) {
            listMode |= 0x14;
        }
        Pane.showChoiceList(items, listMode);
        return 2359418;
    }

    /**
     * Submits in the current tab when flag 2 of field 22 is set, and returns whether submitForm
     * built a request; the kind 6 and kind 7 branches of activateFocused return 0 early when it
     * did.
     */
    public boolean tryHandleAction(byte[] entry) {
        boolean handled = false;
        if (StringUtil.hasFlag(ByteUtil.readField(entry, 22), 2)) {
            handled = submitForm(entry, App.getInstance(), App.getInstance().getCurrentTab());
        }
        return handled;
    }

    /**
     * Finds the next kind 25 entry (bit 25 of the mask) whose SHORT_BYTE_LAYOUT attribute 0 equals
     * nodeIndex.
     */
    public byte[] findMatching(ByteUtil[] entry, int[] pos, int nodeIndex) {
        return findMatching(entry, pos, nodeIndex, 33554432L, Page.SHORT_BYTE_LAYOUT);
    }

    /**
     * Steps the cursor forward through entries of the given kinds until attribute 0 of keyTag
     * equals nodeIndex. Returns null when none matches, with the cursor left where the last
     * successful step put it.
     */
    private byte[] findMatching(ByteUtil[] entry, int[] pos, int nodeIndex, long type, byte[] keyTag) {
        byte[] match;
        for (;;) {
            match = findNodeAt(session.rootNode, type, null, entry, pos, 1);
            if (match == null || (match != null && ByteUtil.readIntAttr(match, keyTag, 0) == nodeIndex)) {
                break;
            }
        }
        return match;
    }

    public byte[] findEntry(ByteUtil[] entry, int[] pos) {
        return findByTag(entry, pos, 'e');
    }

    public byte[] findHeader(ByteUtil[] entry, int[] pos) {
        return findByTag(entry, pos, 'h');
    }

    /**
     * Reads the reference table of the current entry: INPUT_FIELDS attribute 3 is its offset, the
     * short there is its byte length, and each item is a tag byte, a payload length byte and the
     * payload. For the first item with the given tag, the payload's first short is a target id,
     * and the whole tree is searched from the root. Tag 'f' looks for a kind 24 entry whose
     * INPUT_FIELDS attribute 0 equals the id; other tags look for a kind 25 entry through
     * findMatching. Without that tag, null is returned and the cursor is untouched.
     */
    private byte[] findByTag(ByteUtil[] entry, int[] pos, char tag) {
        byte[] val = Page.nodeBytes(entry[0], pos[0]);
        int p = ByteUtil.readIntAttr(val, Page.INPUT_FIELDS, 3);
        int size = StringUtil.readShort(val, p);
        p += 2;
        int end = p + size;
        byte qBytes;
        // the table holds tag, length and payload triples
        for (; p < end; p += qBytes) {
            byte q = val[p++];
            qBytes = val[p++];
            if (q == tag) {
                int target = StringUtil.readShort(val, p);
                entry[0] = session.rootNode;
                pos[0] = -1;
                if (tag == 'f') {
                    return findMatching(entry, pos, target, 16777216L, Page.INPUT_FIELDS);
                }
                return findMatching(entry, pos, target);
            }
        }
        return null;
    }

    /**
     * Applies a height change of delta below child offset of start. Later siblings move by delta;
     * then each ancestor grows the slot that holds the changed node by delta, and moves its own
     * later siblings on the next round, up to the root. A delta of -30 moves all following content
     * up 30 pixels at every level.
     */
    private static void shiftOffsets(ByteUtil start, int offset, int delta) {
        ByteUtil node = start;
        int off = offset;
        while (true) {
            for (int i = off + 1; i < node.count; i++) {
                node.setChildBounds(i, node.childX[i], node.childY[i] + delta, node.childWidth[i], node.childHeight[i]);
            }
            if (node.parent == null) {
                return;
            }
            off = node.parent.indexOf(node);
            node.parent.setChildBounds(off, node.parent.childX[off], node.parent.childY[off], node.parent.childWidth[off], node.parent.childHeight[off] + delta);
            node = node.parent;
        }
    }

    /**
     * Reads the string at the offset in BLOB_LAYOUT attribute 0, resolves it against the page's
     * base url and navigates there; any exception gives 0 instead of 112.
     */
    private int openLink(byte[] entry) {
        try {
            int idx = ByteUtil.readIntAttr(entry, Page.BLOB_LAYOUT, 0);
            String url = StringUtil.resolveUrl(session.baseUrl, StringUtil.readString(entry, idx));
            App.getInstance().navigateTo(url);
            return 112;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Builds a request from a field row with no pressed entry and container 0.
     */
    public Object[] buildEntryFromVector(Vector entryPair) {
        return parseEntries(entryPair, null, 0);
    }

    /**
     * Builds a request for entry. When the entry belongs to a row of pageLists, the whole row is
     * used. Otherwise only a kind 14 link produces a request: its ANCHOR_FIELDS attributes give
     * the url (decoded, and resolved when relative) and the label. Other kinds outside any row
     * give null.
     */
    public Object[] parseEntry(byte[] entry, int containerIndex) {
        Object[] result = null;
        Vector entries = getRowsFor(entry);
        if (entries != null) {
            result = parseEntries(entries, entry, containerIndex);
        } else {
            if (entry[0] != 14) {
                return result;
            }
            String raw = StringUtil.decodeUrl(ByteUtil.stringAttr(entry, Page.ANCHOR_FIELDS, 0));
            String label = ByteUtil.stringAttr(entry, Page.ANCHOR_FIELDS, 1);
            // pairs keeps two null arrays unless the cached branch fills it.
            String[][] pairs = new String[2][];
            if (StringUtil.isRelative(raw)) {
                raw = StringUtil.resolveUrl(session.baseUrl, raw);
            }
            // Action is 0 for static or cached pages and 1 otherwise; only cached pages collect
            // the changed values of all rows into the request's slots 7 and 8.
            int action;
            if (session.isStatic()) {
                action = 0;
            } else if (session.isCached()) {
                action = 0;
                pairs = collectLabels(session.pageLists, entry);
            } else {
                action = 1;
            }
            if (session.hasFirstAttr() || session.hasSecondAttr()) {
                raw = expandString(raw, entry);
            }
            result = makeEntry(raw, 0, null, label, action, containerIndex, null, null, pairs[0], pairs[1], session.url);
        }
        return result;
    }

    private Object[] parseEntries(Vector entryPair, byte[] entry, int containerIndex) {
        return parseEntriesTyped(entryPair, entry, containerIndex, (byte) -1);
    }

    /**
     * Builds the request for a field row. Element 0 is the form definition when its kind is 16 and
     * gives the url, label, content type, key handling and method. resolveMode then chooses
     * between collecting typed fields (mode 1) and the other branch, which attaches an Uploader, a
     * clientAction pair and the changed values of all rows. Slot 12 gets one type byte per
     * collected field, with kind 7 fields whose INPUT_FIELDS attribute 2 is 3 written as -1.
     * Macros are expanded when the page has the second or third attribute.
     */
    private Object[] parseEntriesTyped(Vector entryPair, byte[] entry, int containerIndex, byte typeHint) {
        if (entryPair == null) {
            return null;
        }
        Uploader uploader = null;
        byte[] defn = (byte[]) entryPair.elementAt(0);
        String raw = null;
        String label = null;
        String contentType = null;
        int keyHandling = 0;
        int method = 0;
        if (defn != null && defn[0] == 16) {
            String keyRef = ByteUtil.stringAttr(defn, Page.FORM_FIELDS, 0);
            raw = StringUtil.resolveUrl(session.baseUrl, keyRef);
            label = ByteUtil.stringAttr(defn, Page.FORM_FIELDS, 1);
            contentType = ByteUtil.stringAttr(defn, Page.FORM_FIELDS, 2);
            keyHandling = ByteUtil.readIntAttr(defn, Page.FORM_FIELDS, 3);
            method = ByteUtil.readIntAttr(defn, Page.FORM_FIELDS, 4);
        }
        String[] aliasKeys = null;
        String[] aliasValues = null;
        Vector basicList = new Vector();
        Vector refList = new Vector();
        Vector sources = new Vector();
        String[] pairKeys;
        String[] pairVals;
        // Action 1 unless the page is static or cached; resolveMode may then change it according
        // to the url, the method and the page's first attribute.
        int type = resolveMode(!session.isStatic() && !session.isCached() ? 1 : 0, raw, session.hasFirstAttr(), (byte) method);
        if (type == 1) {
            int mask;
            if (typeHint != -1) {
                mask = typeHint;
            } else {
                // Without a hint, mask 3 keeps only kind 18 fields, while mask 2 takes every named
                // field except disabled ones and buttons other than entry.
                mask = session.hasThirdAttr() ? 3 : 2;
            }
            collectIntoWithSources(entryPair, entry, mask, basicList, refList, sources);
            pairKeys = new String[basicList.size()];
            basicList.copyInto(pairKeys);
            pairVals = new String[refList.size()];
            refList.copyInto(pairVals);
        } else {
            // Urls other than the lookfileList command get an Uploader that is given session
            // through handleResponse; it travels in slot 14.
            if (StringUtil.isNotEmpty(raw) && !raw.startsWith("http://command/command=lookfileList")) {
                uploader = new Uploader(App.getInstance());
                uploader.handleResponse(session);
            }
            Vector labelList = session.pageLists;
            String actionRawId;
            // When the page lacks the second attribute, a clientAction pair named after entry's
            // field-21 string, or its field-20 string if that is empty, comes first and has no
            // source. The keys then run one ahead of the slot 12 bytes, which extractStrings
            // allows for.
            if (entry != null && !session.hasSecondAttr() && (StringUtil.isNotEmpty(actionRawId = readStringAt(entry, 1))
                    || StringUtil.isNotEmpty(actionRawId = readStringAt(entry, 0)))) {
                basicList.addElement("clientAction");
                refList.addElement(StringUtil.concat(actionRawId, ".click"));
            }
            String[][] aliases = collectLabels(labelList, entry);
            aliasKeys = aliases[0];
            aliasValues = aliases[1];
            if (defn != null) {
                // Fields are collected with mode 1 only when element 0 is not null.
                collectIntoWithSources(entryPair, entry, 1, basicList, refList, sources);
            }
            pairKeys = new String[basicList.size()];
            basicList.copyInto(pairKeys);
            pairVals = new String[refList.size()];
            refList.copyInto(pairVals);
            basicList.removeAllElements();
            refList.removeAllElements();
        }
        byte[] flagTypes = new byte[sources.size()];
        for (int i = 0; i < flagTypes.length; i++) {
            byte[] tempEntry = (byte[]) sources.elementAt(i);
            flagTypes[i] = tempEntry[0] == 7 && ByteUtil.readIntAttr(tempEntry, Page.INPUT_FIELDS, 2) == 3 ? -1 : tempEntry[0];
        }
        basicList.removeAllElements();
        refList.removeAllElements();
        // Expansion rewrites pairVals in place, reading values that prepareStrings first gathers
        // from the page into Page.pageCache.
        if (session.hasThirdAttr() || session.hasSecondAttr()) {
            prepareStrings(pairVals, entryPair, entry);
            raw = expandMacros(raw, 1, 0);
        }
        return makeEntryFull(raw, method, contentType, keyHandling, label, null, type, containerIndex, pairKeys, pairVals,
                aliasKeys, aliasValues, session.url, flagTypes, uploader);
    }

    /**
     * For each kind 6 field on the page, replaces the original value slot with a registered name.
     * Values starting with Config.localPrefix are kept as they are, others go through
     * uploader.registerFile, and empty values become an empty array. uploader must not be null
     * when such a value exists.
     */
    public void resolveStrings(Uploader uploader) {
        Vector labels = session.pageLists;
        for (int i = 0; i < labels.size(); i++) {
            Vector definition = (Vector) labels.elementAt(i);
            for (int j = 0; j < definition.size(); j++) {
                byte[] bs = (byte[]) definition.elementAt(j);
                if (bs != null && bs[0] == 6) {
                    String s2 = readString(bs);
                    short key = (short) ByteUtil.readField(bs, 24);
                    setRecordValue(key, StringUtil.isNotEmpty(s2) ? (s2.startsWith(Config.localPrefix) ? s2.toCharArray()
                            : uploader.registerFile(s2).toCharArray()) : new char[0], 0);
                }
            }
        }
    }

    /**
     * Gathers the changed values (mode 0) of every row into parallel key and value arrays of equal
     * length.
     */
    private String[][] collectLabels(Vector lpt, byte[] entry) {
        int count = lpt.size();
        Vector apVector = new Vector();
        Vector bpVector = new Vector();
        for (int i = 0; i < count; ++i) {
            collectInto((Vector) lpt.elementAt(i), entry, 0, apVector, bpVector);
        }
        String[] aps = new String[apVector.size()];
        String[] bps = new String[bpVector.size()];
        apVector.copyInto(aps);
        bpVector.copyInto(bps);
        return new String[][] { aps, bps };
    }

    /**
     * A request with no content type, key handling -1 and no type bytes or Uploader.
     */
    public static Object[] makeEntry(String targetURL, int method, String path, String urlext, int action, int containerId,
                                     String[] clientActionKeys, String[] clientActionValues, String[] startIndicatorKeys,
                                     String[] startIndicatorValues, String refId) {
        return makeEntryFull(targetURL, method, null, -1, path, urlext, action, containerId, clientActionKeys, clientActionValues,
                startIndicatorKeys, startIndicatorValues, refId, null, null);
    }

    /**
     * Slot layout of a request: 0 url, 1 content type, 2 path, 3 urlext, 5 and 6 keys and values,
     * 7 and 8 a second key and value list, 9 {container, method, action, keyHandling}, 10 refId,
     * 12 field type bytes, 14 Uploader. Slots 4, 11 and 13 start null; submitForm puts the form
     * entry in slot 13.
     */
    private static Object[] makeEntryFull(String targetURL, int method, String contentType, int keyHandling, String path, String urlext,
                                          int action, int containerId, String[] clientActionKeys, String[] clientActionValues,
                                          String[] startIndicatorKeys, String[] startIndicatorValues, String refId,
                                          byte[] rowExtImageFlags, Uploader uploader) {
        Object[] entry = new Object[15];
        entry[0] = targetURL;
        entry[1] = contentType;
        entry[2] = path;
        entry[3] = urlext;
        entry[4] = null;
        entry[5] = clientActionKeys;
        entry[6] = clientActionValues;
        entry[7] = startIndicatorKeys;
        entry[8] = startIndicatorValues;
        entry[9] = new int[] { containerId, method, action, keyHandling };
        entry[10] = refId;
        entry[11] = null;
        entry[12] = rowExtImageFlags;
        entry[14] = uploader;
        return entry;
    }

    public static Object[] makeHandlerEntry(Pane tab, Page existing, Page empty) {
        return makeStateEntry(tab, existing, 0, empty);
    }

    /**
     * Uses the tab's current page as the source page.
     */
    public static Object[] makeIndexedEntry(Pane tab, int index, Page outPage) {
        return makeStateEntry(tab, tab.getCurrentItem(), index, outPage);
    }

    /**
     * A state entry is {tab, source page, {index}, target page}.
     */
    public static Object[] makeStateEntry(Pane tab, Page inPage, int index, Page outPage) {
        Object[] entry = new Object[4];
        entry[0] = tab;
        entry[1] = inPage;
        entry[2] = new int[] { index };
        entry[3] = outPage;
        return entry;
    }

    /**
     * Rules run in order, and later ones override earlier ones. Start from action; with proxyMode
     * other than 1, action 1 becomes 0; method 1 at application level gives 1; a result of 0 with
     * a url cached by Network gives 1; action 3 gives 1; action 1 with a command or mailto url
     * gives 0; a match in Config.internalPatterns gives 1; action 1 with a match in
     * Config.externalPatterns gives 0. An empty url returns action unchanged. Action 1 with
     * proxyMode 1 and a mailto url gives 0 unless an internal pattern matches.
     */
    public static int resolveMode(int action, String url, boolean applicationLevel, byte mode) {
        int type = action;
        if (StringUtil.isEmpty(url)) {
            return action;
        }
        if (SettingsStore.proxyMode != 1 && action == 1) {
            type = 0;
        }
        if (1 == mode && applicationLevel) {
            type = 1;
        }
        if (type == 0 && Network.lookupCached(url, 1) != null) {
            type = 1;
        }
        if (action == 3) {
            type = 1;
        }
        if (action == 1 && url.startsWith("http://command/command=")) {
            type = 0;
        }
        if (action == 1 && StringUtil.startsWithIgnoreCase(url, "mailto:")) {
            type = 0;
        }
        if (Config.matches(Config.internalPatterns, url)) {
            type = 1;
        }
        if (action == 1 && Config.matches(Config.externalPatterns, url)) {
            type = 0;
        }
        return type;
    }

    /**
     * Page index for a container value: 0 gives 1, 3 gives 2, and anything else gives 0.
     */
    public static Page stateFor(int m) {
        int index = 0;
        if (m == 0) {
            index = 1;
        } else if (m == 0 || m == 3) {
            index = 2;
        }
        return Page.createPage(index);
    }

    public static Object[] makeSimpleEntry(String msg) {
        return makeEntryWithFlag(msg, 0);
    }

    /**
     * flags goes into the request's action slot.
     */
    public static Object[] makeEntryWithFlag(String s, int flags) {
        return makeEntry(s, 0, null, null, flags, 0, null, null, null, null, null);
    }

    /**
     * startIndicator becomes the refId slot, with no url.
     */
    public static Object[] makeNamedEntry(String[] clientActionKeys, String[] clientActionValues, String startIndicator) {
        return makeEntry(null, 0, null, null, 0, 0, clientActionKeys, clientActionValues, null, null, startIndicator);
    }

    /**
     * Returns the value paired with the first key equal to key. The result is null when any
     * argument is null, when the arrays differ in length, or when the key is absent.
     */
    public static String getParam(String[] keys, String[] vals, String key) {
        String curVal = null;
        if (keys != null && vals != null && keys.length == vals.length && key != null) {
            int count = keys.length;
            for (int i = 0; i < count; ++i) {
                if (key.equals(keys[i])) {
                    curVal = vals[i];
                    break;
                }
            }
        }
        return curVal;
    }

    /**
     * Collects every named field of every row without filtering (mode 6) into parallel key and
     * value arrays; in this mode kind 4 values pass through StringUtil.encodeValue.
     */
    public String[][] collectAllLabels() {
        Vector labels = session.pageLists;
        Vector aps = new Vector();
        Vector bps = new Vector();
        int labelsLen = labels.size();
        for (int i = 0; i < labelsLen; ++i) {
            collectInto((Vector) labels.elementAt(i), null, 6, aps, bps);
        }
        String[][] result = new String[2][];
        result[0] = new String[aps.size()];
        result[1] = new String[bps.size()];
        aps.copyInto(result[0]);
        bps.copyInto(result[1]);
        return result;
    }

    private void collectInto(Vector labelRow, byte[] entry, int type, Vector aps, Vector bps) {
        collectIntoWithSources(labelRow, entry, type, aps, bps, null);
    }

    /**
     * Appends name/value pairs for the fields of one row to aps and bps, and, when sources is
     * given, adds the field's bytes to sources for each pair. Mode 0 takes only changed values,
     * named by field 21. Modes 1 and 2 skip disabled fields and buttons other than entry. Mode 3
     * takes only kind 18, mode 4 only kinds 7 and 9 (joining several options with ';'), mode 5
     * only kind 26, and other modes apply no filter. Outside mode 0, names come from field 20.
     */
    private void collectIntoWithSources(Vector labelRow, byte[] entry, int type, Vector aps, Vector bps, Vector sources) {
        if (labelRow == null || labelRow.isEmpty()) {
            return;
        }
        int rowSize = labelRow.size();
        boolean lookup = type == 0;
        boolean staticTypes = type == 1;
        boolean keysOnly = type == 2;
        boolean dynOnly = type == 3;
        boolean contAttrs = type == 4;
        boolean embedKey = type == 5;
        for (int i = 0; i < rowSize; i++) {
            byte[] defn = (byte[]) labelRow.elementAt(i);
            if (defn == null) {
                continue;
            }
            int flags = ByteUtil.readField(defn, 22);
            if ((staticTypes || keysOnly) && StringUtil.hasFlag(flags, 1)) {
                continue;
            }
            if (staticTypes || keysOnly) {
                if ((defn[0] == 13 || defn[0] == 17) && entry != defn) {
                    continue;
                }
            }
            String name;
            // Kinds 46 and 43 take their name from slot 1 of the session.catalogs element whose
            // index is in DEFAULT_FLAGS attribute 0.
            if (defn[0] == 46 || defn[0] == 43) {
                int tp = ByteUtil.readIntAttr(defn, Pane.DEFAULT_FLAGS, 0);
                Object[] tags = (Object[]) session.catalogs.elementAt(tp);
                name = (String) tags[1];
            } else {
                name = readStringAt(defn, lookup ? 1 : 0);
            }
            if (StringUtil.isEmpty(name)) {
                continue;
            }
            if (lookup) {
                // A changed value has an edited slot that differs from the original;
                // setRecordValue already turns an equal edit into null.
                short key = (short) ByteUtil.readField(defn, 24);
                char[][] record = getRecordAt(session.resourceLists, key);
                // unchanged values are skipped, except for type 6
                if ((record[1] == null || StringUtil.arraysEqual(record[0], record[1])) && defn[0] != 6) {
                    continue;
                }
            }
            if ((!dynOnly || defn[0] == 18) && (!contAttrs || defn[0] == 9 || defn[0] == 7) && (!embedKey || defn[0] == 26)) {
                if (defn[0] == 9) {
                    Vector output;
                    // A select field gives one pair per selected option, each value being
                    // OPTION_FIELDS attribute 1 of that option.
                    int numOptions = (output = splitValues(session.resourceLists, labelRow, defn, 2, type)).size();
                    if (contAttrs && numOptions > 1) {
                        StringBuffer keys = new StringBuffer();
                        for (int i2 = 0; i2 < numOptions; i2++) {
                            keys.append(output.elementAt(i2));
                            if (i2 < numOptions - 1) {
                                keys.append(";");
                            }
                        }
                        output.removeAllElements();
                        output.addElement(keys.toString());
                        numOptions = output.size();
                    }
                    for (int i2 = 0; i2 < numOptions; i2++) {
                        aps.addElement(name);
                        bps.addElement(output.elementAt(i2));
                        if (sources != null) {
                            sources.addElement(defn);
                        }
                    }
                } else {
                    String value;
                    // Kind 46 yields "1" or an empty string from catalog slot 2; kind 43 yields
                    // catalog slot 5 as text.
                    if (defn[0] == 46) {
                        int tp = ByteUtil.readIntAttr(defn, Pane.DEFAULT_FLAGS, 0);
                        Object[] tags = (Object[]) session.catalogs.elementAt(tp);
                        value = ((Boolean) tags[2]).booleanValue() ? "1" : "";
                    } else if (defn[0] == 43) {
                        int tp = ByteUtil.readIntAttr(defn, Pane.DEFAULT_FLAGS, 0);
                        Object[] tags = (Object[]) session.catalogs.elementAt(tp);
                        value = ((Integer) tags[5]).toString();
                    } else {
                        value = readValue(session.resourceLists, defn, type);
                    }
                    // Null values, such as an unchecked kind 4 or 5 field outside mode 0, add
                    // nothing.
                    if (value != null) {
                        aps.addElement(name);
                        bps.addElement(value);
                        if (sources != null) {
                            sources.addElement(defn);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the row of pageLists that contains ep, or null.
     */
    public Vector getRowsFor(byte[] ep) {
        return getRow(findRowIndex(ep));
    }

    public Vector getRow(int line) {
        Vector ep = null;
        if (line >= 0 && line < session.pageLists.size()) {
            ep = (Vector) session.pageLists.elementAt(line);
        }
        return ep;
    }

    /**
     * Identity search (==) from the last row and column backward, so only the same array instance
     * matches; -1 when absent.
     */
    public int findRowIndex(byte[] ep) {
        for (int row = session.pageLists.size() - 1; row >= 0; row--) {
            Vector v;
            for (int col = (v = (Vector) session.pageLists.elementAt(row)).size() - 1; col >= 0; col--) {
                if ((byte[]) v.elementAt(col) == ep) {
                    return row;
                }
            }
        }
        return -1;
    }

    /**
     * Position of the same array instance, searching backward; -1 for a null or empty vector or
     * when there is no match.
     */
    public static int indexInVector(Vector v, byte[] ep) {
        if (v != null && !v.isEmpty()) {
            for (int i = v.size() - 1; i >= 0; i--) {
                if ((byte[]) v.elementAt(i) == ep) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public String readString(byte[] ep) {
        return readValue(session.resourceLists, ep, 2);
    }

    public static String readStringFrom(Vector kvs, byte[] ep) {
        return readValue(kvs, ep, 2);
    }

    /**
     * Value of a field as a string, chosen by kind and mode. Kinds 4 and 5: mode 0 gives "check"
     * or "uncheck"; other modes give the BLOB_LAYOUT attribute 0 text when checked and null
     * otherwise, and mode 6 encodes kind 4. Kinds 6, 13, 17 and 18: modes 0 and 1 read the
     * original slot, other modes the current value. Kinds 7 and 26 read the current value. Other
     * kinds give null.
     */
    private static String readValue(Vector kvs, byte[] ep, int type) {
        readCharsMode(kvs, ep, 1);
        String value = null;
        char[] v;
        switch (ep[0]) {
            case 4:
            case 5:
                v = readCharsMode(kvs, ep, 1);
                if (type == 0) {
                    return v[0] == '1' ? "check" : "uncheck";
                }
                if (v[0] == '1') {
                    value = ByteUtil.stringAttr(ep, Page.BLOB_LAYOUT, 0);
                }
                if ((type == 6) && (ep[0] == 4)) {
                    value = StringUtil.encodeValue(value);
                    break;
                } else {
                    return value;
                }
            case 6:
            case 13:
            case 17:
            case 18:
                if ((type != 0) && (type != 1)) {
                    v = readCharsMode(kvs, ep, 1);
                    value = new String(v);
                    break;
                }
                v = readCharsMode(kvs, ep, 0);
                if (v == null) {
                    return value;
                }
                value = new String(v);
                break;
            case 7:
            case 26:
                v = readCharsMode(kvs, ep, 1);
                value = new String(v);
                break;
            default:
                return value;
        }
        return value;
    }

    /**
     * Current value of record keyID: the edited array itself when there is one, so writes to it
     * change the record; otherwise a copy of the original.
     */
    private static char[] getCharsAt(Vector kvs, int keyID) {
        char[][] txt = getRecordAt(kvs, keyID);
        char[] val;
        if (txt[1] == null) {
            val = new char[txt[0].length];
            System.arraycopy(txt[0], 0, val, 0, txt[0].length);
        } else {
            val = txt[1];
        }
        return val;
    }

    public static char[] readChars(Vector kvs, byte[] ep) {
        return readCharsMode(kvs, ep, 1);
    }

    /**
     * Mode 1 returns the edited value if any, else the original; mode 2 returns only the edited
     * value, null when unchanged; other modes return the original. An empty record list gives
     * null, and the record index comes from field 24.
     */
    public static char[] readCharsMode(Vector kvs, byte[] ep, int type) {
        if (kvs.size() == 0) {
            return null;
        }
        char[][] txt = getRecordAt(kvs, (short) ByteUtil.readField(ep, 24));
        if (type == 1) {
            return txt[txt[1] == null ? 0 : 1];
        }
        if (type == 2) {
            return txt[1];
        }
        return txt[0];
    }

    /**
     * Each record is a char[2][]: [0] holds the original value and [1] the edited value or null.
     */
    private static char[][] getRecordAt(Vector kvs, int keyID) {
        return (char[][]) kvs.elementAt(keyID);
    }

    public static String readText(byte[] ep) {
        return readStringAt(ep, 1);
    }

    /**
     * Mode 0 reads the string whose offset is in field 20; other modes use field 21. An offset of
     * -1 means no string. At the offset, a short byte length precedes UTF-8 data; lsize >> 1 only
     * sizes the buffer.
     */
    private static String readStringAt(byte[] ep, int type) {
        short pos = (short) ByteUtil.readField(ep, type == 0 ? 20 : 21);
        if (pos == -1) {
            return null;
        }
        byte[] str = ep;
        int lsize = StringUtil.readShort(ep, pos);
        StringBuffer text = new StringBuffer(lsize >> 1);
        StringUtil.decodeUtf8(str, pos + 2, StringUtil.readShort(str, pos), text);
        return text.toString();
    }

    /**
     * Joins the selected option numbers of ep with ';'. A multiple select also pads with empty
     * strings up to the option count, so four options with 0 and 2 selected give "0;2;;". Returns
     * null when nothing is produced.
     */
    public static String joinValues(Vector keys, Vector values, byte[] ep) {
        Vector values2 = splitValues(keys, values, ep, 0, 0);
        int count = values2.size();
        if (count > 0) {
            StringBuffer keystr = new StringBuffer();
            for (int i = 0; i < count; i++) {
                keystr.append(values2.elementAt(i));
                if (count > 1 && i < count - 1) {
                    keystr.append(";");
                }
            }
            return keystr.toString();
        }
        return null;
    }

    /**
     * Mode 0 turns the selection chars into decimal option numbers. Other modes look each selected
     * option up at valuesOffset + number in values and, when it is kind 10, append its
     * OPTION_FIELDS attribute (which, with 2 read as 1). An error such as an index past the row
     * ends the loop, and whatever was gathered so far is returned.
     */
    private static Vector splitValues(Vector kvs, Vector values, byte[] ep, int which, int type) {
        char[] select = readCharsMode(kvs, ep, 1);
        int selectCount = select.length;
        Vector result = new Vector();
        int valuesOffset = ByteUtil.readIntAttr(ep, Page.SHORT_PAIR_LAYOUT, 0);
        int valuesSize = ByteUtil.readIntAttr(ep, Page.SHORT_PAIR_LAYOUT, 1);
        boolean mulsel = StringUtil.hasFlag((byte) readFlags(ep), 8);
        try {
            if (type == 0) {
                if (mulsel) {
                    for (int i = 0; i < selectCount; i++) {
                        result.addElement(Integer.toString(select[i]));
                    }
                    for (int i = 0; i < valuesSize - selectCount; i++) {
                        result.addElement("");
                    }
                } else {
                    result.addElement(Integer.toString(select[0]));
                }
            } else {
                StringBuffer val = new StringBuffer();
                for (int i = 0; i < selectCount; i++) {
                    int optionIndex = select[i] + valuesOffset;
                    byte[] option;
                    if (optionIndex != -1 && (option = (byte[]) values.elementAt(optionIndex))[0] == 10) {
                        ByteUtil.appendAttr(option, Page.OPTION_FIELDS, which == 2 ? 1 : which, val);
                        result.addElement(val.toString());
                        val.setLength(0);
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static int readFlags(byte[] ep) {
        return ByteUtil.readField(ep, 22);
    }

    /**
     * Finds the first field of the row after element 0 whose field-21 string equals key and stores
     * value as its edited value, where null clears the edit. Returns false for a null or empty
     * row, an empty key, or no match.
     */
    public boolean updateValue(Vector entry, String key, String value) {
        if (entry != null && !entry.isEmpty() && !StringUtil.isEmpty(key)) {
            int size = entry.size();
            for (int i = 1; i < size; ++i) {
                byte[] ep;
                if (key.equals(readStringAt(ep = (byte[]) entry.elementAt(i), 1))) {
                    setRecordValue((short) ByteUtil.readField(ep, 24), value == null ? null : value.toCharArray(), 1);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public void setRecord(int keyID, char[] value) {
        setRecordValue(keyID, value, 1);
    }

    /**
     * Mode 1 stores the edited slot but keeps it null when value equals the original: with
     * original "abc", the value "abc" clears the edit and "abd" is kept. Other modes replace the
     * original slot. Negative keys are ignored.
     */
    public void setRecordValue(int keyID, char[] value, int type) {
        if (keyID < 0) {
            return;
        }
        char[][] recp = (char[][]) session.resourceLists.elementAt(keyID);
        char[] key = recp[0];
        char[] value2;
        int number;
        if (type == 1) {
            // a value equal to the original clears the edited slot
            number = 1;
            if (StringUtil.arraysEqual(value, key)) {
                value2 = null;
            } else {
                value2 = value;
            }
        } else {
            number = 0;
            value2 = value;
        }
        recp[number] = value2;
    }

    public static int readKey(byte[] ep) {
        return ByteUtil.readField(ep, 24);
    }

    /**
     * Replaces each $name or $(name) in value, starting from offset sourceCommandID. Mode 1
     * substitutes Page.pageCache's entry for the name cut at its first ':', or nothing when the
     * entry is missing; other modes rewrite the reference as $(name). Scanning resumes after the
     * inserted text, so a replacement containing '$' is not expanded again. "a$x b" with x mapped
     * to "1" becomes "a1 b", and the next scan starts at offset 2.
     */
    public static String expandMacros(String value, int macroType, int sourceCommandID) {
        String resolved = value;
        int startOffset = sourceCommandID;
        String result;
        for (; !StringUtil.isEmpty(resolved); resolved = result) {
            int dollar;
            if ((dollar = resolved.indexOf(36, startOffset)) == -1) {
                return resolved;
            }
            int[] parseCount = new int[1];
            Hashtable cache = Page.pageCache;
            int endpos = resolved.length();
            int pos;
            int nameEnd = pos = dollar + 1;
            int tailStart = endpos;
            // The name runs over identifier characters, and each '(' is skipped. A ')' ends the
            // name with the tail after it; a '$' or any other character ends the name with the
            // tail starting at that character. "$(y)" yields the name y and an empty tail.
            for (int i0 = pos; i0 < endpos; i0++) {
                char ch = resolved.charAt(i0);
                if (ch == ')') {
                    tailStart = nameEnd + 1;
                    break;
                }
                if (ch == '(') {
                    pos++;
                } else {
                    if (ch == '$') {
                        tailStart = nameEnd;
                        if (pos == nameEnd) {
                            parseCount[0]++;
                        }
                        break;
                    }
                    if (!StringUtil.isIdentChar(ch)) {
                        tailStart = nameEnd;
                        break;
                    }
                }
                nameEnd++;
            }
            String pattern = resolved.substring(pos, nameEnd);
            String replacement = "";
            if (macroType == 1) {
                int cmasep;
                if ((cmasep = pattern.indexOf(58)) != -1) {
                    pattern = pattern.substring(0, cmasep);
                }
                if (cache.get(pattern) != null) {
                    replacement = (String) cache.get(pattern);
                }
            } else {
                replacement = StringUtil.concat("$(", pattern, ")");
            }
            parseCount[0] += dollar + replacement.length();
            // When the reference spans the whole string, the replacement is used on its own.
            result = dollar == 0 && tailStart == endpos ? replacement
                    : StringUtil.concat(resolved.substring(0, dollar), replacement, resolved.substring(tailStart)).toString();
            startOffset = parseCount[0];
        }
        return resolved;
    }

    /**
     * Refreshes Page.pageCache from the page's fields, then expands macros in every element of
     * values in place.
     */
    private void prepareStrings(String[] values, Vector input2, byte[] ep) {
        collectAliases(input2, ep);
        int size = values.length;
        for (int i = 0; i < size; i++) {
            values[i] = expandMacros(values[i], 1, 0);
        }
    }

    /**
     * Always refreshes Page.pageCache first, even when value has no '$' and is returned unchanged.
     */
    public String expandString(String value, byte[] ep) {
        collectAliases(null, ep);
        String result = value;
        if (StringUtil.isEmpty(value)) {
            return result;
        }
        if (result.indexOf(36) == -1) {
            return result;
        }
        result = expandMacros(value, 1, 0);
        return result;
    }

    /**
     * Puts field values into the shared Page.pageCache: first the kind 26 fields of input2 (mode
     * 5), then kinds 7 and 9 of every other row (mode 4). Values are macro-expanded before storing
     * unless the source recorded at the same position is kind 7. Expansion reads the cache while
     * it is being filled, so a reference to a key stored later resolves to what the cache held
     * before. A later key overwrites an earlier one.
     */
    private void collectAliases(Vector input2, byte[] ep) {
        Vector allInputs = session.pageLists;
        Vector input2v = new Vector();
        Vector input2v_2 = new Vector();
        Vector sources = new Vector();
        int size = allInputs.size();
        collectInto(input2, ep, 5, input2v, input2v_2);
        for (int i = 0; i < size; ++i) {
            Vector entry;
            if ((entry = (Vector) allInputs.elementAt(i)) != input2) {
                collectIntoWithSources(entry, ep, 4, input2v, input2v_2, sources);
            }
        }
        int i = 0;
        for (int i_size = input2v.size(); i < i_size; ++i) {
            byte[] ep2 = null;
            if (i < sources.size()) {
                ep2 = (byte[]) sources.elementAt(i);
            }
            String key = (String) input2v.elementAt(i);
            String value = (String) input2v_2.elementAt(i);
            if (ep2 == null || ep2[0] != 7) {
                value = expandMacros(value, 1, 0);
            }
            Page.pageCache.put(key, value);
        }
        input2v.removeAllElements();
        input2v_2.removeAllElements();
    }

    /**
     * Restores focus from the saved focusNode and focusIndex by taking the next focusable entry
     * forward as the candidate. With valueMode 0 the candidate is focused, and recorded as
     * lastNode, only if visible. Other modes pass valueMode to focusNode as its scroll mode.
     * Nothing happens while loading or when valueMode is -1.
     */
    public void findFocusIfAny() {
        if (session.loading) {
            return;
        }
        if (session.valueMode != -1) {
            ByteUtil[] o = { session.focusNode };
            int[] idx = { session.focusIndex };
            byte[] ep = findNodeAt(session.rootNode, -2312743543367376144L, null, o, idx, 1);
            session.candidateNode = o[0];
            session.candidateIndex = idx[0];
            if (ep == null) {
                return;
            }
            if (session.valueMode == 0) {
                if (session.isVisibleAt(o[0], idx[0])) {
                    session.cursorNode = session.lastNode = o[0];
                    session.cursorIndex = session.lastIndex = idx[0];
                    return;
                }
            } else {
                focusNode(o[0], idx[0], session.valueMode);
            }
        }
    }

    /**
     * Chars 0 to 3 hold the two hashes; the rest is the stored value.
     */
    private static String decodeRecordName(char[] rec) {
        return new String(rec, 4, rec.length - 4);
    }

    /**
     * Returns the stored value for a url hash and a field key's hashCode from the first matching
     * record, which is the newest because addRecord inserts at the front; null for an empty key or
     * no match.
     */
    public static String lookup(int timeHash, String refId) {
        if (StringUtil.isNotEmpty(refId)) {
            int stageHash = refId.hashCode();
            int th = timeHash;
            for (int i = 0; i < keyRecords.size(); i++) {
                char[] rec = (char[]) keyRecords.elementAt(i);
                if (StringUtil.readInt(rec, 0) == th && StringUtil.readInt(rec, 2) == stageHash) {
                    return decodeRecordName(rec);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Writes a record as url hash, field hash and value chars, and inserts it at index 0 so newer
     * records come before older ones; a null name stores an empty value.
     */
    private static void addRecord(int timeHash, int stageHash, String name) {
        char[] nameArr = name == null
                ? new char[0]
                : name.toCharArray();
        char[] rec = new char[4 + nameArr.length];
        StringUtil.writeInt(rec, 0, timeHash);
        StringUtil.writeInt(rec, 2, stageHash);
        for (int i = 4; i < rec.length; ++i) {
            rec[i] = nameArr[i - 4];
        }
        keyRecords.insertElementAt(rec, 0);
    }

    public static void clearRecords() {
        keyRecords.removeAllElements();
    }

    public static void resetCounts() {
        recentKeyCounts = null;
        recentKeyCounts = new int[10];
    }

    /**
     * Serialises keyRecords, or returns null when historyMode is 2 or writing fails. Records count
     * 2 bytes per char toward a limit of min(SettingsStore.maxStorage(), 5120). At the first
     * record that passes the limit, every record from the start of its run of equal url hashes to
     * the end is removed from keyRecords itself, so a url's run is kept or dropped as a whole. The
     * format is a short count, then a short length and the chars of each record, passed through
     * StringUtil.scramble.
     */
    public static byte[] serializeRecords() {
        if (SettingsStore.historyMode == 2) {
            return null;
        }
        int maxFields = SettingsStore.maxStorage();
        int maxSize = maxFields < 5120 ? maxFields : 5120;
        int limitIndex = 0;
        int totalSize = 0;
        int lastGameId = 0;
        for (int i = 0; i < keyRecords.size(); ++i) {
            char[] rec = (char[]) keyRecords.elementAt(i);
            int curId = StringUtil.readInt(rec, 0);
            if (lastGameId != curId) {
                limitIndex = i;
                lastGameId = curId;
            }
            // With a 5120 limit and 40-byte records, the 129th record takes the total to 5160 and
            // triggers the cut.
            if ((totalSize += rec.length << 1) > maxSize) {
                for (int idx = keyRecords.size() - 1; idx >= limitIndex; --idx) {
                    keyRecords.removeElementAt(idx);
                }
                break;
            }
        }
        ByteArrayOutputStream bout = null;
        DataOutputStream output = null;
        try {
            bout = new ByteArrayOutputStream();
            output = new DataOutputStream(bout);
            int recLen = keyRecords.size();
            output.writeShort(recLen);
            for (int ii = 0; ii < recLen; ++ii) {
                char[] recArr = (char[]) keyRecords.elementAt(ii);
                output.writeShort(recArr.length);
                for (int c = 0; c < recArr.length; ++c) {
                    output.writeChar(recArr[c]);
                }
            }
            return StringUtil.scramble(bout.toByteArray());
        } catch (Exception ex) {
            return null;
        } finally {
            StringUtil.closeQuietly(bout);
            StringUtil.closeQuietly(output);
        }
    }

    /**
     * Reverses serializeRecords: StringUtil.unscramble is applied to data, then the records are
     * appended after any already held. A failure partway keeps the records read so far and is
     * otherwise ignored.
     */
    public static void deserializeRecords(byte[] data) {
        if (data == null) {
            return;
        }
        ByteArrayInputStream bin = null;
        DataInputStream dbin = null;
        try {
            StringUtil.unscramble(data);
            bin = new ByteArrayInputStream(data);
            dbin = new DataInputStream(bin);
            short recLen = dbin.readShort();
            for (int i = 0; i < recLen; ++i) {
                char[] newRec = new char[dbin.readShort()];
                for (int ii = 0; ii < newRec.length; ++ii) {
                    newRec[ii] = dbin.readChar();
                }
                keyRecords.addElement(newRec);
            }
        } catch (Exception ex) {
            return;
        } finally {
            StringUtil.closeQuietly(bin);
            StringUtil.closeQuietly((InputStream) dbin);
        }
    }

    /**
     * Reads a request's key and value arrays with the help of its type bytes. The keys may hold
     * one extra leading clientAction pair, so when the lengths differ, type i maps to key i + 1.
     * Slots 0 and 1 get the last kind 7 field before the first -1 field, and slots 2 and 3 get
     * that -1 field; any slot not found stays null.
     */
    private static String[] extractStrings(Object[] entry) {
        String[] cmds = (String[]) entry[5];
        String[] ids = (String[]) entry[6];
        byte[] entryTypes = (byte[]) entry[12];
        String[] strings = new String[4];
        for (int i = 0; i < entryTypes.length; i++) {
            if (entryTypes[i] == 7 || entryTypes[i] == -1) {
                int index = (entryTypes.length == cmds.length) ? i : (i + 1);
                if (entryTypes[i] == -1) {
                    strings[2] = cmds[index];
                    strings[3] = ids[index];
                    return strings;
                }
                strings[0] = cmds[index];
                strings[1] = ids[index];
            }
        }
        return strings;
    }

    /**
     * Updates keyRecords for a request's url hash. Op "3" only pushes the hash into
     * recentKeyCounts. Op "2" removes the newest stored pair matching the submitted keys; every
     * other op trims the url's older records. Both then add the submitted pair at the front, kind
     * 7 record first, so the -1 field's record ends at index 0. The request needs a -1-typed
     * field, because its key is hashed in every case.
     */
    public static void applyRecordOp(Object[] browseEntry, String op) {
        int timeHash = hashKey((String) browseEntry[0]);
        if (op.equals("3")) {
            StringUtil.pushRecent(recentKeyCounts, timeHash);
            return;
        }
        String[] commands = extractStrings(browseEntry);
        if (op.equals("2")) {
            // Without a kind 7 key, only the single record of the -1 field is removed. Otherwise
            // the kind 7 record whose value matches is removed together with the record just
            // before it, its partner in the pair layout.
            int refinedStageHash = commands[2].hashCode();
            if (StringUtil.isEmpty(commands[0])) {
                for (int i = keyRecords.size() - 1; i >= 0; i--) {
                    char[] record = (char[]) keyRecords.elementAt(i);
                    if (StringUtil.readInt(record, 0) == timeHash && refinedStageHash == StringUtil.readInt(record, 2)) {
                        keyRecords.removeElementAt(i);
                        break;
                    }
                }
            } else {
                int userHash = commands[0].hashCode();
                for (int i = keyRecords.size() - 1; i >= 0; i--) {
                    char[] record = (char[]) keyRecords.elementAt(i);
                    if (StringUtil.readInt(record, 0) == timeHash && userHash == StringUtil.readInt(record, 2)
                            && decodeRecordName(record).equals(commands[1])) {
                        keyRecords.removeElementAt(i);
                        keyRecords.removeElementAt(i - 1);
                        break;
                    }
                }
            }
        } else {
            int groupHash = 0;
            boolean startAdjust = false;
            int slot = 0;
            int delIdx = -1;
            // Counts this url's records whose field hash equals that of its first record, and at
            // the fifth, delIdx marks where trimming starts. Five pairs at indexes 0-9 with one -1
            // field key count at 0, 2, 4, 6 and 8, so records 8 and 9 go and four pairs remain
            // before the new one is added.
            for (int i = 0; i < keyRecords.size(); i++) {
                char[] record = (char[]) keyRecords.elementAt(i);
                int timeHashFound = StringUtil.readInt(record, 0);
                if (startAdjust && timeHashFound == timeHash && groupHash == StringUtil.readInt(record, 2)) {
                    slot++;
                }
                if (timeHashFound == timeHash && !startAdjust) {
                    startAdjust = true;
                    groupHash = StringUtil.readInt(record, 2);
                    slot++;
                }
                if (slot == 5) {
                    delIdx = i;
                    break;
                }
            }
            if (delIdx == -1) {
                int retryHash = 0;
                boolean retryStarted = false;
                int retrySlot = 0;
                // When that count stays below five, it is repeated from index 1, grouping by the
                // second record's field hash, and trimming then starts one record before the fifth
                // match.
                for (int i = 1; i < keyRecords.size(); i++) {
                    char[] record = (char[]) keyRecords.elementAt(i);
                    int timeHashFound = StringUtil.readInt(record, 0);
                    if (retryStarted && timeHashFound == timeHash && retryHash == StringUtil.readInt(record, 2)) {
                        retrySlot++;
                    }
                    if (timeHashFound == timeHash && !retryStarted) {
                        retryStarted = true;
                        retryHash = StringUtil.readInt(record, 2);
                        retrySlot++;
                    }
                    if (retrySlot == 5) {
                        delIdx = i - 1;
                        break;
                    }
                }
            }
            // Removal runs backward from the end and touches only this url's records.
            if (delIdx > 0) {
                for (int i = keyRecords.size() - 1; i >= delIdx; i--) {
                    if (StringUtil.readInt((char[]) keyRecords.elementAt(i), 0) == timeHash) {
                        keyRecords.removeElementAt(i);
                    }
                }
            }
        }
        if (!StringUtil.isEmpty(commands[0])) {
            addRecord(timeHash, commands[0].hashCode(), commands[1]);
        }
        addRecord(timeHash, commands[2].hashCode(), commands[3]);
    }

    /**
     * Hash of the url without its query, so "a/b?x=1" and "a/b" give the same value; an empty or
     * null url gives 0.
     */
    public static int hashKey(String refp) {
        if (StringUtil.isNotEmpty(refp)) {
            int queryStart;
            return ((queryStart = refp.indexOf(63)) >= 0 ? refp.substring(0, queryStart) : refp).hashCode();
        } else {
            return 0;
        }
    }

    /**
     * Keys are compared by identity, so a later lookup has to use the same array instance.
     */
    public void putKeyValue(byte[] key, String value) {
        if (this.valueByKey == null) {
            this.valueByKey = new Hashtable(4);
        }
        this.valueByKey.put(key, value);
    }

    /**
     * Offers the stored values for the focused entry's url and field hashes (parts 0 and 1 of its
     * valueByKey string) as a choice list in mode 24. Each item is {value, value of the nearest
     * earlier record that did not match, {0}}. Nothing happens when the focused entry has no
     * string.
     */
    public void loadRecordValues() {
        String refURL;
        if (!StringUtil.isEmpty(refURL = (String) this.valueByKey.get(session.cursorBytes()))) {
            String[] paths = StringUtil.split(refURL, ":");
            int urlHash = StringUtil.parseInt(paths[0]);
            int fieldHash = StringUtil.parseInt(paths[1]);
            int size = keyRecords.size();
            Vector items = new Vector();
            String lastKey = null;
            for (int i = 0; i < size; i++) {
                char[] record = (char[]) keyRecords.elementAt(i);
                if (StringUtil.readInt(record, 0) == urlHash && StringUtil.readInt(record, 2) == fieldHash) {
                    items.addElement(new Object[] { decodeRecordName(record), lastKey, new int[] { 0 } });
                } else {
                    lastKey = decodeRecordName(record);
                }
            }
            Pane.showChoiceList(items, 24);
        }
    }

    /**
     * Applies a chosen item: key becomes the focused field's selection, and value becomes the
     * edited value of the first kind 7 field whose INPUT_FIELDS attribute 2 is 3, in the row named
     * by part 2 of the entry's valueByKey string. The write goes through session.bytecodeTable.
     */
    public void updateRecordValue(String key, String value) {
        byte[] ep = session.cursorBytes();
        int index = StringUtil.parseInt(StringUtil.split((String) this.valueByKey.get(ep), ":")[2]);
        Vector labels = (Vector) session.pageLists.elementAt(index);
        session.setCursorSelection(key.toCharArray());
        int count = labels.size();
        for (int i = 0; i < count; ++i) {
            byte[] defn;
            if ((defn = (byte[]) labels.elementAt(i)) != null && defn[0] == 7
                    && ByteUtil.readIntAttr(defn, Page.INPUT_FIELDS, 2) == 3) {
                short keyID = (short) ByteUtil.readField(defn, 24);
                session.bytecodeTable.setRecordValue(keyID, value.toCharArray(), 1);
                break;
            }
        }
        session.updateCount++;
    }

    /**
     * Rethrows thrown unchanged without the caller declaring checked exceptions: the cast to T is
     * unchecked and erased, so no cast happens at run time. The RuntimeException return type lets
     * callers write throw sneakyThrow(e), so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
