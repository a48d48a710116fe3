/*
 * Implements a popup menu driven by keys and the pointer, which can nest submenus. Each menu keeps
 * a Vector of item entries and a Vector of child menus, and an item reaches its child through the
 * submenu index stored in its info array. layout sizes the menu and places it inside the shared
 * screen bounds. paint lays the menu out, draws it and then its children, and records each row's
 * position for later hit tests and for placing submenus. Key and pointer events go to the active
 * menu, which findActiveChild finds through the locked flag, and updateSelectable sets each item's
 * enabled flag according to the menu's mode.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Instances form a tree through parent and children. Setting locked on one menu clears it on that
 * menu's parent and direct children. The menu that has locked set takes input, and paint draws it
 * with the locked palette.
 */
public final class PopupMenu {
    /**
     * Chooses which checker updateSelectable uses. At -125 it also drops the number prefix on rows
     * and makes the digit keys count from 0. The value is -1 unless given.
     */
    public int mode;
    /**
     * Set only by link, so only for menus created through addSubmenu; it stays null for a root
     * menu.
     */
    public PopupMenu parent;
    /**
     * Each element is an Object[] of {int[] info, String label, String shortcut or null, Image or
     * null}; addItem gives the layout of info.
     */
    private Vector items;
    /**
     * Created on the first submenu. An item's info[4] is an index into this list.
     */
    private Vector children;
    public boolean visible;
    /**
     * findActiveChild stops descending at a menu whose locked flag is set, and paint chooses the
     * locked palette from this flag.
     */
    private boolean locked;
    /**
     * -1 means nothing is selected; in that case layout picks the first enabled item.
     */
    public int selectedIndex;
    /**
     * These differ from 0 and items.size() only when layout has made the menu scrollable.
     */
    private int firstVisible;
    private int visibleCount;
    /**
     * The top-left corner that layout works out from the anchor and alignment and then clamps to
     * screenBounds.
     */
    private int x;
    private int y;
    /**
     * The anchor point on which the chosen corner of the menu is placed.
     */
    public int anchorX;
    public int anchorY;
    public int width;
    private int height;
    /**
     * Shared by every row and by the menu itself. layout only ever raises it and then caps it at
     * the screen width.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * The widest shortcut text plus 2 pixels. It is only ever raised with Math.max, so it keeps
     * the largest value seen across layout calls.
     */
    private int labelWidth;
    public int font;
    /**
     * Both paddings grow to 6 in layout when largeLayout is set.
     */
    private int horizontalPad;
    private int verticalPad;
    /**
     * Marker arrays of {marker, x, y} for the scroll arrows. paint creates them on the first
     * scrollable paint. itemAt returns them, so callers can tell an arrow hit from an item hit.
     */
    private int[] upArrowRect;
    private int[] downArrowRect;
    private boolean scrollable;
    /**
     * Height of the strip above and below the rows that holds each scroll arrow. It becomes 20
     * under largeLayout.
     */
    private int scrollMargin;
    /**
     * Which corner of the menu sits on the anchor: 0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right.
     */
    private int alignment;
    /**
     * When set, paint widens the clip 5 pixels upward and draws a pointer above the frame.
     */
    public boolean cascading;
    /**
     * Where the pointer sits along the top edge: 0 near the left, 1 centred, 2 near the right.
     */
    public byte arrowAlign;
    /**
     * Holds {left, top, width, height} and is shared by every menu. layout clamps against it, so
     * setScreenBounds has to run before the first layout; with the initial zeros every menu would
     * be clamped to zero width.
     */
    private static int[] screenBounds = new int[4];
    public static boolean largeLayout = false;
    /**
     * Remembers a press that landed outside every menu, so the release that follows can dismiss
     * the tree.
     */
    private boolean pendingBack;

    /**
     * Builds an empty root menu with mode -1. updateSelectable has no case for -1, so it leaves
     * every item of such a menu enabled.
     */
    public PopupMenu() {
        mode = -1;
        parent = null;
        items = new Vector();
        visible = false;
        locked = false;
        selectedIndex = -1;
        firstVisible = 0;
        visibleCount = 0;
        x = 0;
        y = 0;
        anchorX = 0;
        anchorY = 0;
        labelWidth = 0;
        font = 0;
        horizontalPad = 4;
        verticalPad = 3;
        upArrowRect = null;
        downArrowRect = null;
        scrollable = false;
        scrollMargin = 10;
        alignment = 0;
        cascading = false;
        arrowAlign = 0;
        pendingBack = false;
    }

    /**
     * Uses the same defaults as the no-argument constructor but keeps the given mode. addSubmenu
     * relies on this so that a submenu shares its owner's mode.
     */
    public PopupMenu(int mode) {
        this.mode = -1;
        parent = null;
        items = new Vector();
        visible = false;
        locked = false;
        selectedIndex = -1;
        firstVisible = 0;
        visibleCount = 0;
        x = 0;
        y = 0;
        anchorX = 0;
        anchorY = 0;
        labelWidth = 0;
        font = 0;
        horizontalPad = 4;
        verticalPad = 3;
        upArrowRect = null;
        downArrowRect = null;
        scrollable = false;
        scrollMargin = 10;
        alignment = 0;
        cascading = false;
        arrowAlign = 0;
        pendingBack = false;
        this.mode = mode;
    }

    /**
     * Adds a text-only item and returns its entry array, which the static getters such as
     * getItemId accept.
     */
    public final Object addItem(String label, int id) {
        return this.addItem(label, id, (Image) null);
    }

    public final Object addEntry(String label, int id) {
        return addItem(label, id, null);
    }

    /**
     * A new item starts enabled, with no submenu and at position 0,0 until paint records its row.
     * Its shortcut slot stays null until refreshLabels fills it.
     */
    public final Object addItem(String label, int id, Image image) {
        // item info: {id, x, y, enabled, submenu index}
        int[] info = new int[] {id, 0, 0, 1, -1};
        Object[] entry = new Object[] {info, label, null, image};

        items.addElement(entry);
        return entry;
    }

    /**
     * Adds an item and a child menu tied to it, and returns the child so the caller can fill it.
     */
    public final PopupMenu addSubmenu(String label, int id) {
        this.addItem(label, id, (Image) null);
        PopupMenu submenu = new PopupMenu(this.mode);

        // The new item is the last one, so size() - 1 is its index, and link ties the child to it.
        submenu.link(this, items.size() - 1);
        return submenu;
    }

    /**
     * Clearing children along with items keeps the submenu indexes consistent, because later
     * submenus are numbered from children.size().
     */
    public final void clearItems() {
        items.removeAllElements();
        if (children != null) {
            children.removeAllElements();
        }

    }

    private void link(PopupMenu owner, int index) {
        // An index outside the owner's items leaves this menu unlinked and its parent unchanged.
        if (index >= 0 && index <= owner.items.size() - 1) {
            if (owner.children == null) {
                owner.children = new Vector();
            }

            ((int[]) ((Object[]) owner.items.elementAt(index))[0])[4] =
                    owner.children.size();
            // Just before this, info[4] receives children.size(), which is exactly the position
            // this menu takes when it is added below.
            parent = owner;
            owner.children.addElement(this);
        }
    }

    public final boolean hasParent() {
        return parent != null;
    }

    /**
     * Makes the menu visible, gives it input focus and registers it with the application. showAt
     * and showAligned then set where the next layout will place it.
     */
    private void showMenu() {
        this.visible = true;
        setLocked(true);
        App.getInstance().registerMenu(this);
    }

    /**
     * The shared menu that getInstance creates on first use.
     */
    private static PopupMenu instance = null;

    /** The options menu of the focused element; the select key's press anchors it at the element. */
    public static PopupMenu getInstance() {
        if (instance == null) {
            instance = new PopupMenu();
        }
        return instance;
    }

    /** State 0 is closed: a new press starts with the element's menu hidden. */
    public final void setState(int state) {
        if (state == 0) {
            hideMenu();
        }
    }

    /**
     * Puts the menu's top-left corner at (x, y) through alignment 0. The next layout may still
     * clamp that position into the screen.
     */
    public final void showAt(int x, int y) {
        showMenu();
        setLayoutMode(x, y, 0);
    }

    /**
     * Fixes the left edge at x 1 and puts the bottom edge at the given value, because alignment 2
     * subtracts height from anchorY. For example, a value of 300 with height 120 gives y 180.
     */
    public final void showAligned(int mode) {
        showMenu();
        setLayoutMode(1, mode, 2);
    }

    /**
     * Resets the selection and scrolls back to the top. hideChildren calls hideMenu on each child,
     * so every descendant is hidden as well.
     */
    public final void hideMenu() {
        visible = false;
        locked = false;
        selectedIndex = -1;
        firstVisible = 0;
        hideChildren();
    }

    /**
     * Has no effect unless this menu is visible. It walks to the root and hides the whole tree
     * from there, even when called on a submenu, but unregisters only this menu with the
     * application.
     */
    public final void dismiss() {
        if (visible) {
            PopupMenu root = this;

            while (root.parent != null) {
                root = root.parent;
            }

            if (root != null) {
                root.hideMenu();
            }

            App.getInstance().unregisterMenu(this);
        }
    }

    private void hideChildren() {
        if (children != null) {
            for (int i = 0; i < children.size(); ++i) {
                ((PopupMenu) children.elementAt(i)).hideMenu();
            }
        }
    }

    /**
     * Selects the first enabled item whose id and painted x and y all equal those of the given
     * entry. Matching on position keeps rows with the same id apart. When nothing matches, the
     * selection is left unchanged.
     */
    private void selectMatching(Object item) {
        Object[] entry = (Object[]) item;

        if (entry != null && entry.length > 0) {
            int[] info = (int[]) entry[0];

            if (info != null && info.length > 0) {
                for (int index = 0; index < items.size(); ++index) {
                    int[] other = (int[]) ((Object[]) items.elementAt(index))[0];

                    if (other[0] == info[0] && other[1] == info[1] &&
                            other[2] == info[2] && other[3] > 0) {
                        selectedIndex = index;
                        break;
                    }
                }

            }
        }
    }

    /**
     * Only stores the anchor and alignment; the actual position is worked out on the next layout.
     */
    private void setLayoutMode(int anchorX, int anchorY, int alignment) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.alignment = alignment;
    }

    /**
     * Setting the flag to true clears it on the parent and on the direct children. Those calls
     * pass false, so they go no further. Setting it to false only clears this menu's own flag.
     */
    public final void setLocked(boolean flag) {
        locked = flag;
        if (locked) {
            if (parent != null) {
                parent.setLocked(false);
            }

            if (children != null) {
                for (int i = 0; i < children.size(); ++i) {
                    ((PopupMenu) children.elementAt(i)).setLocked(false);
                }
            }

        }
    }

    /**
     * While the current menu is unlocked, it descends through the children and returns the first
     * visible menu reached, or this menu when none is found. For example, an unlocked root with a
     * visible locked child returns that child, because the child's own call stops at itself.
     */
    private PopupMenu findActiveChild() {
        if (!locked && children != null) {
            for (int i = 0; i < children.size(); ++i) {
                PopupMenu active =
                        ((PopupMenu) children.elementAt(i)).findActiveChild();

                if (active != null && active.visible) {
                    return active;
                }
            }
        }

        return this;
    }

    /**
     * Wraps around: an index below 0 selects the last item and scrolls so that it sits on the
     * bottom row, and an index past the end selects item 0 and scrolls to the top. For example,
     * with 12 items and 9 visible, index -1 gives selectedIndex 11 and firstVisible 3. Indexes in
     * range leave firstVisible alone, since moveSelection scrolls for those itself.
     */
    private void setSelection(int index) {
        if (index != selectedIndex) {
            if (index < 0) {
                selectedIndex = items.size() - 1;
                firstVisible = selectedIndex - visibleCount + 1;
            } else if (index > items.size() - 1) {
                selectedIndex = 0;
                firstVisible = 0;
            } else {
                selectedIndex = index;
            }

        }
    }

    private void moveNext() {
        // This guard is needed because moveSelection loops until it reaches an enabled item, and
        // with none it would never stop.
        if (!hasSelectable()) {
            selectedIndex = -1;
        } else {
            moveSelection(true);
        }
    }

    private void movePrevious() {
        if (!hasSelectable()) {
            selectedIndex = -1;
        } else {
            moveSelection(false);
        }
    }

    /**
     * Steps one row at a time, toward lower indexes when up is true and toward higher ones
     * otherwise, and repeats until the selected item is enabled. On the first or last visible row
     * with more items beyond, it scrolls the window along with the selection instead of calling
     * setSelection. The continue statement jumps to the loop test, so disabled rows are skipped in
     * that case too.
     */
    private void moveSelection(boolean up) {
        do {
            if (up) {
                if (selectedIndex == firstVisible && firstVisible > 0) {
                    --firstVisible;
                    --selectedIndex;
                    continue;
                }

                setSelection(selectedIndex - 1);
            } else {
                // Here the selection is on the bottom visible row and more rows lie below. For
                // example, with firstVisible 3, visibleCount 9, selectedIndex 11 and 14 items,
                // firstVisible becomes 4 and selectedIndex 12.
                if (selectedIndex - firstVisible == visibleCount - 1 &&
                        firstVisible + visibleCount < items.size()) {
                    ++firstVisible;
                    ++selectedIndex;
                    continue;
                }

                setSelection(selectedIndex + 1);
            }
        } while (!isSelectable(getSelectedItem()));
    }

    /**
     * Returns true as soon as any item has its enabled flag set.
     */
    private boolean hasSelectable() {
        for (int i = 0; i < items.size(); ++i) {
            int[] info = (int[]) ((Object[]) items.elementAt(i))[0];

            if (info[3] > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when selectedIndex is -1 or lies outside the items.
     */
    public final Object getSelectedItem() {
        return selectedIndex >= 0 && selectedIndex < items.size() ? items.
                elementAt(selectedIndex) : null;
    }

    /**
     * An index of -1, such as a failed indexOf in handleKey returns, gives null here.
     */
    private Object getItem(int index) {
        return index >= 0 && index < items.size() ? items.elementAt(index) : null;
    }

    /**
     * Hit-tests against the positions recorded by the last paint, with the edges excluded. When
     * the menu is scrollable the arrow strips are tested first and their marker arrays are
     * returned. Otherwise only the visible rows are searched, and the result is null when the
     * point hits nothing.
     */
    private Object itemAt(int px, int py) {
        if (scrollable) {
            if (px > upArrowRect[1] && px < upArrowRect[1] + itemWidth &&
                    py > upArrowRect[2] && py < upArrowRect[2] + scrollMargin) {
                return upArrowRect;
            }

            if (px > downArrowRect[1] && px < downArrowRect[1] + itemWidth &&
                    py > downArrowRect[2] && py < downArrowRect[2] + scrollMargin) {
                return downArrowRect;
            }
        }

        for (int index = firstVisible; index < firstVisible + visibleCount; ++index) {
            Object[] entry = (Object[]) items.elementAt(index);
            int[] info = (int[]) entry[0];

            if (px > info[1] && px < info[1] + itemWidth && py > info[2] &&
                    py < info[2] + itemHeight) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Lays out and then draws this menu clipped to its own bounds, and after that its children, so
     * an open submenu ends up on top; children that are not visible return at the first check. The
     * locked menu draws from one set of colour table entries and every other menu from another.
     * While drawing, it stores each row's and each arrow's position for itemAt, selectMatching and
     * placing submenus.
     */
    public final void paint(OffsetGraphics g) {
        if (!visible) {
            return;
        }
        g.setFontStyle(font);
        PopupMenu menu = this;

        layout();
        // Text is measured with the font actually set on the graphics after setFontStyle.
        int textFont = StringUtil.getFontIndex(g.getFont());

        g.saveClip();
        if (menu.cascading) {
            // The extra 5 pixels above y leave room for the pointer, which rises 5 rows above the
            // frame.
            g.setClipRect(menu.x, menu.y - 5, menu.width, menu.height + 5);
        } else {
            g.setClipRect(menu.x, menu.y, menu.width, menu.height);
        }

        int[] colors = SettingsStore.colorTable;

        g.setColor(menu.locked ? colors[26] : colors[30]);
        g.fillRect(menu.x + 1, menu.y + 1, menu.width - 2,
                menu.height - 2);
        g.setColor(menu.locked ? colors[27] : colors[37]);
        g.drawRect(menu.x + 1, menu.y + 1, menu.width - 3,
                menu.height - 3);
        g.setColor(menu.locked ? colors[28] : colors[38]);
        g.drawFrame(menu.x, menu.y, menu.width, menu.height, 0);

        if (menu.cascading) {
            // small pointer above the menu frame
            int pointerX = menu.x;
            int pointerY = menu.y;

            switch (menu.arrowAlign) {
            case 0:
                pointerX += 10;
                break;
            case 1:
                // For example, a width of 100 gives an offset of 45, which puts the 9-pixel base
                // near the middle.
                pointerX += (menu.width - 10 + 1) / 2;
                break;
            case 2:
                // For example, a width of 100 gives 81, so the base ends 10 pixels in from the
                // right edge.
                pointerX += menu.width - 10 - 10 + 1;
                break;
            default:
                break;
            }

            // Draws five lines of width 9, 7, 5, 3 and 1. Each line is one pixel right of and one
            // pixel above the one before, so together they form a centred triangle above the
            // frame.
            for (int step = 5; step > 0; --step) {
                g.setColor(menu.locked ? colors[26] : colors[30]);
                g.drawLine(pointerX, pointerY, pointerX + (step << 1) - 1, pointerY);
                ++pointerX;
                --pointerY;
            }
        }

        int rowY = menu.y;

        if (menu.scrollable) {
            // The marker arrays are created once and then reused; only their x and y change on
            // each paint.
            if (menu.upArrowRect == null) {
                menu.upArrowRect = new int[] {
                        -65530, 0, 0
                };
            }

            if (menu.downArrowRect == null) {
                menu.downArrowRect = new int[] {
                        -65531, 0, 0
                };
            }

            g.setColor(menu.locked ? colors[33] : colors[34]);
            g.drawArrowTriangle(menu.x + (menu.width - 10) / 2, rowY + 2 +
                    (menu.scrollMargin - 10) / 2, 10, 10, 16);
            menu.upArrowRect[1] = menu.x;
            menu.upArrowRect[2] = rowY;
            // Rows start below the strip that holds the up arrow.
            rowY += menu.scrollMargin;
        }

        // Collects the letters already claimed by earlier items. The loop below replays the rows
        // scrolled out of view, so each visible row gets the same letter it would get in
        // handleKey, which walks every item from index 0.
        String usedHotkeys = "";

        for (int k = 0; k < menu.firstVisible; k++) {
            usedHotkeys = usedHotkeys + StringUtil.hotkeyChar((String) ((Object[]) menu.items.elementAt(k))[1], usedHotkeys);
        }

        for (int index = menu.firstVisible; index < menu.firstVisible +
                menu.visibleCount; ++index) {
            Object[] entry = (Object[]) menu.items.elementAt(index);
            int[] info = (int[]) entry[0];

            // Stores the row's position for itemAt and selectMatching, and for placing its
            // submenu.
            info[1] = menu.x;
            info[2] = rowY;
            boolean selected = menu.selectedIndex == index;

            if (selected) {
                g.saveFontState();
                g.fillBands(menu.x + menu.horizontalPad / 2, rowY + 2,
                        menu.itemWidth - menu.horizontalPad,
                        menu.itemHeight - 4,
                        new int[] {
                        colors[29], colors[53], colors[54], colors[55], colors[56]
                }, 0, 5, false);
                g.restoreFontState();
            }

            // Text colour priority is selected over disabled, and disabled over normal.
            int textColor = menu.locked ? colors[33] : colors[34];

            if (info[3] == 0) {
                textColor = menu.locked ? colors[31] : colors[39];
            }

            if (selected) {
                textColor = menu.locked ? colors[32] : colors[52];
            }

            // The room for text is the row width less both paddings, less 8 for a submenu arrow,
            // and less the shortcut box width when there is one.
            int textWidth = menu.itemWidth - 2 * menu.horizontalPad;

            if (info[4] >= 0) {
                textWidth -= 8;
            }

            if (entry.length > 2 && entry[2] != null) {
                textWidth -= menu.labelWidth;
            }

            String label = (String) entry[1];

            // Without letter hotkeys, rows are numbered from 1 to go with the digit keys. Mode
            // -125 draws no numbers.
            if (!DeviceProfile.usesLetterHotkeys() && menu.mode != -125) {
                label = StringUtil.concat(String.valueOf(index + 1), ".", label);
            }

            int textX = menu.x;

            if (DeviceProfile.usesLetterHotkeys()) {
                g.setColor(textColor);
                // The label is drawn in three pieces so the hotkey letter can have its own colour.
                // Each piece starts at the measured width of the pieces before it.
                int hotkeyIndex = StringUtil.hotkeyIndex(label, usedHotkeys);

                if (hotkeyIndex == -1) {
                    g.setColor(textColor);
                    g.drawWrappedText(label, textX + menu.horizontalPad, rowY, textWidth,
                            menu.itemHeight, 1, 2, "...", false, 0);
                } else {
                    // the hotkey character is drawn in its own colour
                    String before = label.substring(0, hotkeyIndex);

                    g.setColor(textColor);
                    g.drawWrappedText(before, textX + menu.horizontalPad, rowY, textWidth,
                            menu.itemHeight, 1, 2, "...", false, 0);
                    int hotkeyX = textX + StringUtil.textWidth(textFont, before);
                    String hotkey = label.substring(hotkeyIndex, hotkeyIndex + 1);

                    g.setColor(SettingsStore.colorTable[445]);
                    g.drawWrappedText(hotkey, hotkeyX + menu.horizontalPad, rowY, textWidth,
                            menu.itemHeight, 1, 2, "...", false, 0);
                    // Adds the letter to usedHotkeys so that hotkeyIndex treats it as taken for
                    // the following rows.
                    usedHotkeys = usedHotkeys + hotkey.toLowerCase();
                    textX = hotkeyX + StringUtil.textWidth(textFont, hotkey);
                    String after = label.substring(hotkeyIndex + 1);

                    g.setColor(textColor);
                    g.drawWrappedText(after, textX + menu.horizontalPad, rowY, textWidth,
                            menu.itemHeight, 1, 2, "...", false, 0);
                }
            } else {
                g.setColor(textColor);
                g.drawWrappedText(label, textX + menu.horizontalPad, rowY, textWidth,
                        menu.itemHeight, 1, 2, "...", false, 0);
            }

            // A submenu item gets an arrow at the right end of its row, inside the 8 pixels
            // reserved for it above.
            if (info[4] >= 0) {
                g.drawArrowTriangle(menu.x + menu.itemWidth -
                        menu.horizontalPad - 8, rowY +
                        menu.itemHeight / 2 - 4, 8, 8, 8);
            }

            if (entry.length > 2 && entry[2] != null) {
                // Unlike the text colour, the disabled check comes first here, so a disabled row
                // that is also selected uses the disabled box colours.
                int[] boxColors = new int[3];

                if (info[3] == 0) {
                    boxColors[0] = colors[49];
                    boxColors[1] = colors[50];
                    boxColors[2] = colors[51];
                } else if (selected) {
                    boxColors[0] = colors[46];
                    boxColors[1] = colors[47];
                    boxColors[2] = colors[48];
                } else {
                    boxColors[0] = colors[43];
                    boxColors[1] = colors[44];
                    boxColors[2] = colors[45];
                }

                int boxWidth = menu.labelWidth;
                int boxHeight = StringUtil.fontHeight(textFont);
                // The box sits against the row's right padding, and the shortcut text is centred
                // inside a box labelWidth wide.
                int boxX = menu.x + menu.itemWidth -
                        menu.horizontalPad - boxWidth;
                int boxY = rowY + menu.verticalPad;
                String shortcut = (String) entry[2];

                g.setColor(boxColors[0]);
                g.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
                g.drawFrame(boxX, boxY, boxWidth, boxHeight, 0);
                g.setColor(boxColors[1]);
                g.drawLine(boxX + 1, boxY + 1, boxX + boxWidth - 2, boxY + 1);
                g.setColor(boxColors[2]);
                g.drawText(shortcut, boxX + (boxWidth - StringUtil.textWidth(textFont, shortcut)) / 2, rowY +
                        menu.verticalPad);
            }

            Image image = (Image) entry[3];

            if (image != null) {
                // The image is placed 4 pixels in from the row's right edge.
                g.drawImageWithOverlay(image, App.getImageAnchor(), menu.x + menu.itemWidth - image.getWidth() - 4, rowY + menu.verticalPad, 20);
            }

            rowY += menu.itemHeight;
        }

        if (menu.scrollable) {
            g.setColor(menu.locked ? colors[33] : colors[34]);
            // The down arrow sits in the strip below the last visible row. Its rowY is stored so
            // itemAt can hit-test it.
            g.drawArrowTriangle(menu.x + (menu.width - 10) / 2, rowY - 2 +
                    (menu.scrollMargin - 10) / 2, 10, 10, 32);
            menu.downArrowRect[1] = menu.x;
            menu.downArrowRect[2] = rowY;
        }

        App.getInstance().paintOverlay(g, menu.x, menu.y, menu.width + 1, menu.height + 1);
        g.restoreClip();
        paintChildren(g);
    }

    private void paintChildren(OffsetGraphics g) {
        if (children != null) {
            for (int i = 0; i < children.size(); ++i) {
                ((PopupMenu) children.elementAt(i)).paint(g);
            }

        }
    }

    /**
     * Works out row and menu size from the current items and font, and decides between showing
     * every row and scrolling. It then places the menu by alignment and clamps it onto the screen.
     * It also selects the first enabled item when nothing is selected.
     */
    public final void layout() {
        int i;

        if (largeLayout) {
            verticalPad = 6;
            horizontalPad = 6;
            scrollMargin = 20;
        }

        for (i = 0; i < items.size(); ++i) {
            Object[] entry = (Object[]) items.elementAt(i);

            // labelWidth ends up as the widest shortcut text plus 2.
            if (entry.length > 2 && entry[2] != null) {
                int shortcutWidth = StringUtil.textWidth(font, (String) entry[2]);

                shortcutWidth += 2;
                labelWidth = Math.max(labelWidth, shortcutWidth);
            }
        }

        int imageRowHeight = 0;

        for (i = 0; i < items.size(); ++i) {
            Object[] entry = (Object[]) items.elementAt(i);
            // Row width is the text plus both paddings, plus the shortcut box, plus 8. For
            // example, text 50 wide with padding 4 and no shortcuts gives 50 + 8 + 0 + 8 = 66, and
            // a submenu adds 16 for a total of 82.
            int rowWidth = StringUtil.textWidth(font, (String) entry[1]) + (horizontalPad << 1) +
                    labelWidth + 8;
            int[] info = (int[]) entry[0];

            if (info[4] >= 0) {
                rowWidth += 16;
            }

            if (selectedIndex == -1 && info[3] > 0) {
                selectedIndex = i;
            }

            if (!DeviceProfile.usesLetterHotkeys() && mode != -125) {
                // Reserves the width of a sample two-character prefix for the row number that
                // paint adds.
                rowWidth += StringUtil.textWidth(font, "8.");
            }

            Image image = (Image) entry[3];

            if (image != null) {
                rowWidth += image.getWidth() + 8;
                // Rows that carry images grow to the tallest image plus both vertical paddings.
                imageRowHeight = Math.max(imageRowHeight,
                        image.getHeight() + 2 * verticalPad);
            }

            itemWidth = Math.max(itemWidth, rowWidth);
        }

        // Caps the width at the screen width, so text that does not fit is cut short by
        // drawWrappedText.
        if (itemWidth > screenBounds[2]) {
            itemWidth = screenBounds[2];
        }

        itemHeight = StringUtil.fontHeight(font) + 2 * verticalPad;
        itemHeight = Math.max(imageRowHeight, itemHeight);
        width = itemWidth;
        height = itemHeight * items.size();
        // When the menu is too tall for the screen, it shows as many whole rows as fit between the
        // two arrow strips. For example, a screen height of 200 with margin 10 and row height 20
        // gives (200 - 20) / 20 = 9 rows and a height of 9 * 20 + 20 = 200.
        if (height > screenBounds[3]) {
            scrollable = true;
            visibleCount = (screenBounds[3] - 2 * scrollMargin) /
                    itemHeight;
            height = itemHeight * visibleCount + 2 * scrollMargin;
        } else {
            scrollable = false;
            visibleCount = items.size();
        }

        // Any other alignment value keeps the previous x and y.
        switch (alignment) {
        case 0:
            x = anchorX;
            y = anchorY;
            break;

        case 1:
            x = anchorX - width;
            y = anchorY;
            break;

        case 2:
            x = anchorX;
            y = anchorY - height;
            break;

        case 3:
            x = anchorX - width;
            y = anchorY - height;
            break;

        default:
            break;
        }

        // Width never exceeds the screen width at this point, and height exceeds the screen height
        // only when not even one row fits. So while the menu fits, these four clamps leave all of
        // it on screen.
        if (x < screenBounds[0]) {
            x = screenBounds[0];
        }

        if (x > screenBounds[0] + screenBounds[2] - width) {
            x = screenBounds[0] + screenBounds[2] - width;
        }

        if (y < screenBounds[1]) {
            y = screenBounds[1];
        }

        if (y > screenBounds[1] + screenBounds[3] - height) {
            y = screenBounds[1] + screenBounds[3] - height;
        }

    }

    /**
     * The origin is always set to 0,0; only the size changes.
     */
    public static void setScreenBounds(int screenWidth, int screenHeight) {
        screenBounds[0] = 0;
        screenBounds[1] = 0;
        screenBounds[2] = screenWidth;
        screenBounds[3] = screenHeight;
    }

    /**
     * Returns true only for a well-formed item entry whose enabled flag is set. Scroll-arrow
     * markers, null and any other object give false.
     */
    private static boolean isSelectable(Object item) {
        if (item instanceof Object[]) {
            Object[] entry = (Object[]) item;

            if (entry != null && entry.length > 1) {
                int[] info = (int[]) entry[0];

                if (info != null && info.length > 4) {
                    return info[3] > 0;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true when the entry carries a submenu index, which only link writes.
     */
    public static boolean hasSubmenu(Object item) {
        if (item instanceof Object[]) {
            Object[] entry = (Object[]) item;

            if (entry != null && entry.length > 1) {
                int[] info = (int[]) entry[0];

                if (info != null && info.length > 4) {
                    return info[4] >= 0;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * -1 is returned for null and for anything that is not a well-formed item entry.
     */
    public static int getItemId(Object item) {
        if (item instanceof Object[]) {
            Object[] entry = (Object[]) item;

            if (entry != null && entry.length > 1) {
                int[] info = (int[]) entry[0];

                if (info != null && info.length > 4) {
                    return info[0];
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Recognises the marker array that paint stores for the up arrow. Item entries are Object[],
     * so they never match.
     */
    private static boolean isUpArrow(Object item) {
        if (item instanceof int[]) {
            int[] rect = (int[]) item;

            if (rect != null && rect.length > 0) {
                return rect[0] == -65530;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Recognises the marker array that paint stores for the down arrow, on the same terms as
     * isUpArrow.
     */
    private static boolean isDownArrow(Object item) {
        if (item instanceof int[]) {
            int[] rect = (int[]) item;

            if (rect != null && rect.length > 0) {
                return rect[0] == -65531;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends a key to the active menu and reports whether a menu took it. With no visible menu it
     * returns false, leaving the key to the caller. Every key taken ends with postKey(128), even
     * when it matched no action.
     */
    public final boolean handleKey(int keyCode, int keyAction) {
        PopupMenu active = findActiveChild();

        if (active != null && active.visible) {
            if (keyAction == 2) {
                // For code -7, dismiss runs on this menu, and since dismiss walks up to the root
                // it closes the whole tree even from a submenu. Codes -6 and 8 activate the active
                // menu's selected row.
                switch (keyCode) {
                case -7:
                    dismiss();
                    break;

                case -6:
                case 8:
                    active.activate(active.getSelectedItem());
                    break;

                default:
                    break;
                }
            } else if (keyAction == 0) {
                switch (keyCode) {
                case 1:
                    active.moveNext();
                    break;

                case 2:
                    // Codes 2 and 5 are passed to the application along with the active menu
                    // instead of being handled here.
                    App.getInstance().dispatchMenu(active, 0);
                    break;

                case 5:
                    App.getInstance().dispatchMenu(active, 1);
                    break;

                case 6:
                    active.movePrevious();
                    break;

                default:
                    if (keyAction == 0) {
                        if (DeviceProfile.usesLetterHotkeys()) {
                            int key = keyCode;
                            PopupMenu menu = active;

                            if (active != null && menu.items != null) {
                                // map each item's hotkey letter to its index
                                Hashtable hotkeys = new Hashtable();
                                Vector menuItems = menu.items;
                                String usedHotkeys = "";

                                for (int k = 0; k < menuItems.size(); k++) {
                                    // Walks every item from index 0 with the same usedHotkeys
                                    // accumulation that paint uses, so a key picks the row that
                                    // shows that letter. A space result means the item has no
                                    // letter and gets no entry in the map.
                                    char hotkey = StringUtil.hotkeyChar((String) ((Object[]) menuItems.elementAt(k))[1], usedHotkeys);

                                    usedHotkeys = usedHotkeys + hotkey;
                                    if (hotkey != ' ') {
                                        hotkeys.put(new Character(hotkey), new Integer(k));
                                    }
                                }

                                // The key code is used directly as a character, so only codes
                                // equal to a hotkey character find a row.
                                Integer index = (Integer) hotkeys.get(new Character((char) key));

                                if (index != null) {
                                    selectAndActivate(menu, index.intValue());
                                }
                                hotkeys.clear();
                            }
                            break;
                        }

                        // Digit keys select by position. With the default string, '1' is item 0,
                        // '0' is item 9, '*' is item 10 and '#' is item 11. Mode -125 maps '0' to
                        // item 0 instead.
                        if (StringUtil.isDigitKey(keyCode)) {
                            int key = keyCode;
                            PopupMenu menu = active;
                            String keys = "1234567890*#";

                            if (menu.mode == -125) {
                                keys = "0123456789*#";
                            }

                            // indexOf returns -1 for any other key, and getItem turns -1 into
                            // null, so such a key does nothing.
                            selectAndActivate(menu, keys.indexOf(key));
                        }
                    }
                    break;
                }
            }

            App.getInstance().postKey(128);

            return true;
        }
        return false;
    }

    /**
     * A missing or disabled row is ignored. Otherwise the row becomes the selection and is
     * activated at once.
     */
    private static void selectAndActivate(PopupMenu menu, int index) {
        Object item = menu.getItem(index);

        if (item != null && isSelectable(item)) {
            menu.setSelection(index);
            menu.activate(item);
        }
    }

    /**
     * Returns true whenever a menu is visible, so every pointer event is taken, including those
     * outside all the menus.
     */
    public final boolean handlePointer(int px, int py, int action) {
        PopupMenu active = findActiveChild();

        if (active != null && active.visible) {
            Vector chain = new Vector();

            // Collects the active menu and then its ancestors, innermost first, so an open submenu
            // that overlaps its parent receives the point.
            for (PopupMenu menu = active;; menu = menu.parent) {
                chain.addElement(menu);
                if (menu.parent == null) {
                    break;
                }
            }

            boolean handled = false;

            for (int index = 0; index < chain.size(); ++index) {
                PopupMenu menu = (PopupMenu) chain.elementAt(index);
                // Edges are excluded here, as they are in itemAt.
                boolean inside =
                        px > menu.x && px < menu.x +
                        menu.width && py > menu.y && py <
                        menu.y + menu.height;

                if (!inside) {
                    continue;
                }

                Object hit = menu.itemAt(px, py);

                switch (action) {
                // Action 0 closes deeper submenus, moves focus to this menu and selects the
                // touched row. Arrows and disabled rows leave the selection as it was.
                case 0:
                    menu.hideChildren();
                    menu.setLocked(true);
                    App.getInstance().postKey(112);
                    if (!isDownArrow(hit) && !isUpArrow(hit) &&
                            isSelectable(hit)) {
                        menu.selectMatching(hit);
                    }
                    break;

                case 1:
                    menu.hideChildren();
                    menu.setLocked(true);
                    // The arrows step the selection: the down strip calls movePrevious, which
                    // moves toward higher indexes, and the up strip calls moveNext, which moves
                    // toward lower ones.
                    if (isDownArrow(hit)) {
                        menu.movePrevious();
                        break;
                    }
                    if (isUpArrow(hit)) {
                        menu.moveNext();
                        break;
                    }
                    if (isSelectable(hit)) {
                        menu.selectMatching(hit);
                    }
                    break;

                // Action 2 runs whatever lies under the point, including scroll arrows and submenu
                // items.
                case 2:
                    menu.activate(hit);
                    break;

                default:
                    break;
                }

                // Only the innermost menu that contains the point handles it.
                handled = true;
                break;
            }

            if (!handled) {
                // a press and release outside every menu closes it
                if (action == 0) {
                    pendingBack = true;
                }

                // pendingBack is cleared only here, so a press outside followed by a release
                // outside closes the tree.
                if (pendingBack && action == 2) {
                    dismiss();
                    pendingBack = false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Opens the submenu of the row at selectedIndex just to the right of this menu, overlapping it
     * by 2 pixels, with its top 2 pixels above that row's painted y. selectedIndex has to be a
     * valid index when this runs.
     */
    public final void getItemAnchorSelection() {
        int index = selectedIndex;
        int[] info = (int[]) ((Object[]) items.elementAt(index))[0];
        PopupMenu submenu = null;

        // The size check skips the lookup when the child list is not longer than the stored index.
        if (children != null && children.size() > info[4]) {
            submenu = (PopupMenu) children.elementAt(info[4]);
        }

        if (submenu != null) {
            int submenuX = x + width - 2;
            int itemY = 0;

            if (index >= 0 && index < items.size()) {
                int[] selectedInfo = (int[]) ((Object[]) items.elementAt(index))[0];

                itemY = selectedInfo[2];
            }

            // showAt uses alignment 0, so this point becomes the submenu's top-left corner before
            // layout clamps it.
            submenu.showAt(submenuX, itemY - 2);
        }
    }

    /**
     * Arrow markers scroll the same way the matching keys do. An enabled item with a submenu opens
     * it, and any other enabled item is passed to the application. Null and disabled items do
     * nothing.
     */
    private void activate(Object item) {
        if (item != null) {
            if (isUpArrow(item)) {
                moveNext();
            } else if (isDownArrow(item)) {
                movePrevious();
            } else if (isSelectable(item)) {
                if (hasSubmenu(item)) {
                    getItemAnchorSelection();
                } else {
                    App.getInstance().dispatchAction(this, item);
                }
            }

        }
    }

    /**
     * Fills each item's shortcut slot from LocaleSupport by item id. The next layout sizes the
     * shortcut boxes from these strings, and a null result leaves the slot empty, so paint draws
     * no box for that row.
     */
    public static void refreshLabels(PopupMenu menu) {
        if (menu != null) {
            for (int i = 0; i < menu.items.size(); ++i) {
                Object[] entry = (Object[]) menu.items.elementAt(i);
                int[] info = (int[]) entry[0];
                String label = LocaleSupport.labelFor(info[0]);

                entry[2] = label;
            }

        }
    }

    /**
     * Sets each item's enabled flag using the checker chosen by the menu's mode. Modes with no
     * case here leave every item enabled.
     */
    public static void updateSelectable(PopupMenu menu) {
        for (int i = 0; i < menu.items.size(); ++i) {
            Object item = menu.getItem(i);
            int menuMode = menu.mode;
            int id = getItemId(item);
            boolean enabled = true;

            switch (menuMode) {
            case -126:
                enabled = TextEditor.getInstance().isCommandEnabled(id);
                break;

            case -125:
            case 0:
            case 1:
            case 3:
            case 4:
                enabled = checkDownloadItem(id);
                break;

            case -122:
            case -115:
                enabled = checkNavAction(id);
                break;

            case -121:
                enabled = checkFileAction(id);
                break;

            case -120:
                enabled = checkBookmarkItem(id);
                break;

            case 5:
                enabled = checkMenuItem(id);
                break;

            default:
                break;
            }

            // Only well-formed entries are updated; anything else is skipped.
            if (item instanceof Object[]) {
                Object[] entry = (Object[]) item;

                if (entry != null && entry.length > 1) {
                    int[] info = (int[]) entry[0];

                    if (info != null && info.length > 4) {
                        info[3] = enabled ? 1 : 0;
                    }
                }
            }
        }

    }

    /**
     * Decides from the current pane and its current page. Ids in the first group are always
     * enabled, and ids with no case are enabled only while the pane is not active and
     * canMoveTo(false) holds.
     */
    private static boolean checkDownloadItem(int id) {
        boolean result = true;

        Pane pane = App.getInstance().getCurrentPane();
        Page page = pane.getCurrentItem();
        // Read before the switch because case 47 tests its first byte.
        byte[] cookie = Page.nodeBytes(page.cursorNode, page.cursorIndex);

        switch (id) {
        case -127:
        case -103:
        case 0:
        case 1:
        case 5:
        case 23:
        case 33:
        case 38:
        case 66:
        case 82:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 98:
        case 99:
        case 102:
        case 122:
            break;

        case -13:
        case -12:
            if (page.url != null && page.url.startsWith("ext:lp:")) {
                result = false;
            }
            break;

        case 8:
            result = SettingsStore.recentItems.size() > 0 && !pane.isActive();
            break;

        case 11:
            // Enabled when the page has a next page or the pane has a next item, and the pane is
            // neither busy nor active.
            result = !pane.busy && (page.nextPage != null || pane.hasNextItem()) &&
                     !pane.isActive();
            break;

        case 12:
            result = !pane.busy && pane.hasPreviousItem() && !pane.isActive();
            break;

        case 13:
        case 64:
            result = page.url != null && !StringUtil.isInternalUrl(page.url) && !pane.isActive();
            break;

        case 14:
            result = !pane.busy && page != null && page.bytecodeTable != null &&
                     !pane.isActive();
            break;

        case 21:
        case 22:
        case 24:
        case 25:
            // These four ids need more than one entry in pageList.
            if (App.getInstance().pageList.size() <= 1) {
                result = false;
            }
            break;

        // Enabled when the page label is a non-empty string that isValidUrl accepts.
        case 28: {
            String url = page.getLabel();

            result = url != null && StringUtil.isValidUrl(url) && url.length() != 0;
            break;
        }

        // Needs a cursor that has bytes and at least one link rectangle. If the first rectangle's
        // bytes are not a link type, or state bit 3 is set, or pageMode is 0, the item is also
        // disabled when the cursor node's childWidth for that entry is no greater than
        // securityLevel.
        case 36: {
            Page current = page;

            App.getInstance().getCurrentPane();
            if (current == null || current.cursorNode == null || current.cursorIndex == -1 ||
                    current.cursorBytes() == null) {
                result = false;
                break;
            }

            Vector cookies = current.getLinkRects(current.cursorNode, current.cursorIndex);

            if (cookies == null || cookies.size() <= 0) {
                result = false;
                break;
            }

            byte[] first = (byte[]) ((Object[]) cookies.elementAt(0))[0];

            if (!Page.isLinkType(first[0]) || current.hasStateBit(3) || SettingsStore.pageMode == 0) {
                ByteUtil table = current.cursorNode;
                int tableIndex = current.cursorNode.indexOf(first);

                if (table.childWidth[tableIndex] <= App.getInstance().securityLevel) {
                    result = false;
                    break;
                }
            }

            result = true;
            break;
        }

        case 47:
            result = page != null && page.cursorNode != null && page.cursorIndex != -1 &&
                     cookie[0] == 14 && !pane.isActive() && !page.hasStateBit(14) &&
                     page.isVisibleAt(page.cursorNode, page.cursorIndex);
            break;

        case 48:
            result = page.url != null && page.cursorNode != null && page.cursorIndex != -1 &&
                     !StringUtil.isInternalUrl(page.url) && !pane.isActive();
            break;

        case 53:
            // Needs at least two resources in ResourceCache.
            if (ResourceCache.getCount() < 2) {
                result = false;
            }
            break;

        case 56:
            // Ids 56, 57 and 58 are each disabled when navMode already equals 2, 1 or 0
            // respectively, and also while the pane is active.
            result = SettingsStore.navMode != 2 && !pane.isActive();
            break;

        case 57:
            result = SettingsStore.navMode != 1 && !pane.isActive();
            break;

        case 58:
            result = SettingsStore.navMode != 0 && !pane.isActive();
            break;

        case 61:
            // When its precondition fails, this case returns false directly instead of reaching
            // the shared return.
            if (SettingsStore.pageMode != 0 && page != null && page.cursorNode != null &&
                    page.cursorIndex != -1 && !pane.isActive() &&
                    page.isVisibleAt(page.cursorNode, page.cursorIndex)) {
                result = Page.nodeBytes(page.cursorNode, page.cursorIndex)[0] == 14 &&
                         page.isPlainLink(page.cursorNode, page.cursorIndex);
                break;
            }
            return false;

        case 63: {
            String url = page.url;

            result = url != null && !StringUtil.isInternalUrl(url) && !pane.isActive();
            break;
        }

        case 67:
            // Ids 67 and 68 are disabled at zoomMode 0 and 1 respectively.
            if (SettingsStore.zoomMode == 0) {
                result = false;
            }
            break;

        case 68:
            if (SettingsStore.zoomMode == 1) {
                result = false;
            }
            break;

        case 75:
            if (SettingsStore.imageMode == 0) {
                result = false;
            }
            break;

        case 89:
            result = UpdateInfo.getInstance().isReady() && !pane.isActive() && pane.canMoveTo(false);
            break;

        case 91:
            if (pane.isActive()) {
                result = false;
            }
            break;

        // Disabled when UpdateInfo reports a build number higher than this one.
        case 94: {
            int latestBuild = UpdateInfo.getInstance().getLatestBuild();

            App.getInstance();
            if (latestBuild > App.getBuildNumber()) {
                result = false;
            }
            break;
        }

        default:
            result = !pane.isActive() && pane.canMoveTo(false);
            break;
        }

        return result;
    }

    /**
     * Ids 61 and 111 to 115 depend on the page's pending lists; every other id stays enabled.
     */
    private static boolean checkMenuItem(int id) {
        boolean result = true;

        Pane currentPane = App.getInstance().getCurrentPane();
        Page page = currentPane.getCurrentItem();

        switch (id) {
            case 61:
                result = !currentPane.isActive() && page.pendingLists.size() > 0;
                break;

            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
                result = page.pendingLists.size() > 0 && page.hasContent();
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Decides from the selected download entry. Without one, status stays -2 and type stays 0, and
     * -2 fails every status test below.
     */
    private static boolean checkNavAction(int id) {
        boolean result = true;

        Pane pane = App.getInstance().getCurrentPane();
        DownloadScreen dlScreen = DownloadScreen.getInstance();
        DownloadItem item = dlScreen.getSelected();

        byte status = -2;
        byte type = 0;

        if (item != null) {
            status = item.status;
            type = item.kind;
        }

        switch (id) {
        case -99:
        case 4:
            if (item == null || type != 1 || status != 4 ||
                    !DownloadScreen.isCloudEnabled()) {
                result = false;
            }
            break;

        case 1:
        case 3:
        case 19:
            if (item == null) {
                result = false;
            }
            break;

        case 5:
        case 6:
            if (item == null || type != 1 || status != 4 || item.getPlayState() == 0 ||
                    !DownloadScreen.isCloudEnabled()) {
                result = false;
            }
            break;

        case 10:
            if (item == null || status == 1 || status == 3) {
                result = false;
            }
            break;

        case 11:
            if (item == null || status == -1 || status == 0) {
                result = false;
            }
            break;

        case 13:
            // A selected item of any other type is enabled. A type 1 item also needs a status from
            // 4 to 8 and cloud support.
            if (item == null ||
                    type == 1 &&
                    (status != 6 && status != 5 && status != 7 &&
                    status != 4 && status != 8 ||
                    !DownloadScreen.isCloudEnabled())) {
                result = false;
            }
            break;

        case 14:
            DownloadScreen.getInstance();
            if (!DownloadScreen.hasItemOfKind(DownloadScreen.mode)) {
                result = false;
            }
            break;

        case 17:
        case 18:
            DownloadScreen.getInstance();
            if (!DownloadScreen.hasItemOfKind(1)) {
                result = false;
            }
            break;

        case 32:
        case 33:
            if (item == null || status == -1 || status == 0) {
                result = false;
            }
            break;

        case 34:
            // Status 2 can only come from a selected item, so item.fileName is read only when item
            // is not null.
            if (!(status == 2 && (DownloadScreen.isUctItem(null) ||
                    DownloadScreen.isImageFile(item.fileName) ||
                    DeviceProfile.hasLargeHeap()))) {
                result = false;
            }
            break;

        // Needs both menuStyle 1 and a type that isSupportedType accepts for the current name.
        case 63:
            if (Config.menuStyle != 1) {
                result = false;
            }
            if (!App.isSupportedType(DownloadScreen.getInstance().getCurrentName())) {
                result = false;
            }
            return result;

        case 64:
            if (pane.busy || pane.hasPreviousItem()) {
                result = false;
            }
            break;

        case 65:
        case 68:
            if (item == null) {
                result = false;
            }
            break;

        case 106:
            if (!dlScreen.isPlayable()) {
                result = false;
            }
            break;

        default:
            break;
        }

        return result;
    }

    /**
     * A bookmark whose state carries flag 2 counts as no selection.
     */
    private static boolean checkBookmarkItem(int id) {
        boolean result = true;

        Pane currentPane = App.getInstance().getCurrentPane();
        Page page = currentPane.getCurrentItem();

        KeyRecord bookmark = null;

        if (page.pageListener instanceof BookmarkPage &&
                (bookmark = ((BookmarkPage) page.pageListener).getSelected()) != null &&
                StringUtil.hasFlag(bookmark.state, 2)) {
            bookmark = null;
        }

        switch (id) {
        case -35:
        case 11:
        case 12:
        case 15:
            if (bookmark == null) {
                result = false;
            }
            break;
        case 2:
        case 13:
            // Ids 2 and 13 need a sibling at -1, and ids 3 and 14 need one at +1.
            result = bookmark != null && BookmarkPage.findSibling(bookmark, -1) != null;
            break;
        case 3:
        case 14:
            result = bookmark != null && BookmarkPage.findSibling(bookmark, 1) != null;
            break;
        case 4:
            if (BookmarkPage.bookmarks.size() < 2) {
                result = false;
            }
            break;
        case 6:
            result = bookmark != null && !StringUtil.hasFlag(bookmark.state, 1);
            break;
        case 7:
            result = !currentPane.busy && !currentPane.hasPreviousItem();
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Requires the current pane's touchHandler to be a FileBrowser, and reads the page from that
     * browser's owner.
     */
    private static boolean checkFileAction(int id) {
        boolean result = true;

        FileBrowser browser =
                (FileBrowser) App.getInstance().getCurrentPane().touchHandler;
        Page page = browser.owner.getCurrentItem();

        switch (id) {
        case 0:
        case 24:
        case 25:
        case 102:
            result = !page.isLocked() && browser.isWritable();
            break;
        case 3:
            result = !page.isLocked() && browser.hasCopied();
            break;
        case 21:
        case 23:
            result = !page.isLocked() && browser.isNotHidden();
            break;
        // Disabled when the current page has no payload or when readCharsMode returns null for it.
        case 103: {
            Page current = App.getInstance().getCurrentPane().getCurrentItem();
            byte[] payload = (byte[]) current.getValue();

            if (payload == null) {
                result = false;
            }

            FormParams form = current.bytecodeTable;

            if (FormParams.readCharsMode(current.resourceLists, payload, 2) == null) {
                result = false;
            }
            break;
        }
        case 104: {
            String name = browser.selectedName();

            // Enabled for names that isImageFile or isUct accepts, and for names whose extension
            // is ".uhtml".
            result = name != null && (DownloadScreen.isImageFile(name) ||
                     DownloadScreen.isUct(name) ||
                     FileAccessBase.getExtension(name).equals(".uhtml"));
            break;
        }
        case 105:
        case 117: {
            String name = browser.selectedName();

            result = name != null && DownloadScreen.isImageFile(name);
            break;
        }
        default:
            break;
        }

        return result;
    }
}
