/*
 * Manages a bookmark and folder list held in one static Vector of KeyRecord entries. In each
 * entry, startIndex is its id, endIndex is its parent folder id (-1 for the top level), and the
 * low bit of state marks a folder. The list is read from and written to SettingsStore as a binary
 * record stream, and it can also be exchanged as backtick-separated text through importData,
 * applyPendingData and serializeBookmarks. A BookmarkPage instance renders the current folder into
 * a Page and builds add, edit and move forms. When the confirm soft key fires, it reads those
 * forms back by their URL, and it routes menu and key commands through onActionWith and onData.
 * Element 0 of the vector is never a stored bookmark: renderList reuses it for the parent-folder
 * or last-viewed row, so every loop over stored items starts at 1.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BookmarkPage extends BaseScreen {
    private TaggedCommand addCommand = null;
    private TaggedCommand backCommand = null;
    private TaggedCommand openCommand = null;
    /**
     * Set by markDirty and never cleared on this instance; commitChanges only reports a change to
     * the app when it is true.
     */
    private boolean modified = false;
    // 書籤列表
    public static Vector bookmarks = new Vector();
    // 當前最大的id值
    private static short nextId = 1;
    // 頁面模式
    private int mode = 0;
    /**
     * Mode 2 is the default chosen by the two-argument constructor, and mode 4 is the favourites
     * mode tested by isFavorMode. Any other value gets the edit menu plus both soft keys.
     */
    private static final byte MODE_SELECT = 2;            // 選擇模式
    // 選項選單
    private PopupMenu optionsMenu = null;
    // 最近操作的選取狀態
    private byte fetchState = (byte) 0;
    /**
     * Shared by every instance, so ensureLoaded reads storage at most once per run; reload reads
     * again without looking at it.
     */
    public static boolean loaded = false;
    /**
     * Cleared after notifySelection attaches a page for the first time, so later calls to it do
     * nothing.
     */
    private static boolean firstRun = true;
    /**
     * Text decoded by importData, which may be called several times and appends each time;
     * applyPendingData parses it and sets it back to null.
     */
    private static StringBuffer pendingData = null;

    /**
     * Uses select mode, which offers an open soft key instead of the edit menu.
     */
    public BookmarkPage(App app, Pane screen) {
        this(app, screen, MODE_SELECT);
    }

    /**
     * The mode picks the soft keys and the menu. Favourites mode builds the edit menu and sets
     * only icon. Select mode pairs openCommand with hintIcon. Every other mode builds the menu and
     * uses cursorIcon with hintIcon.
     */
    public BookmarkPage(App app, Pane screen, int mode) {
        super(app, screen);
        this.mode = mode;
        // hintIcon and backCommand use the same string resource but are separate objects, and
        // onIconChanged compares commands by identity, so they lead to different branches.
        cursorIcon = new TaggedCommand(ResourceCache.getString(3), (short) -1);
        hintIcon = new TaggedCommand(ResourceCache.getString(4), (short) -1);
        addCommand = new TaggedCommand(ResourceCache.getString(16), (short) -1);
        backCommand = new TaggedCommand(ResourceCache.getString(4), (short) -1);
        if (mode == 4) {
            initMenu();
            icon = cursorIcon;
        } else if (mode == MODE_SELECT) {
            openCommand = new TaggedCommand(ResourceCache.getString(19), (short) -1);
            icon = openCommand;
            label = hintIcon;
        } else {
            initMenu();
            icon = cursorIcon;
            label = hintIcon;
        }
        // Built in every mode, but showOptionsMenu only displays it in favourites mode; its codes
        // 6, 11, 12 and -35 are cases of onActionWith.
        optionsMenu = new PopupMenu(-120);
        optionsMenu.addItem(ResourceCache.getString(24), 6);
        optionsMenu.addItem(ResourceCache.getString(7), 11);
        optionsMenu.addItem(ResourceCache.getString(11), 12);
        optionsMenu.addItem(ResourceCache.getString(26), -35);
    }

    private final boolean isFavorMode(){
        boolean result = (mode == 4);
        return result;
    }

    /**
     * In favourites mode the screen is the app's current pane rather than owner; notifySelection
     * creates such a page with a null screen argument.
     */
    private final Pane getScreen() {
        Pane result = null;
        if (isFavorMode()) {
            result = app.getCurrentPane();
        } else {
            result = owner;
        }
        return result;
    }

    /**
     * Favourites mode works on the listener page it was attached to; other modes read the page
     * currently shown in the screen.
     */
    private Page getForm() {
        Page result = null;
        if (isFavorMode()) {
            result = listener;
        } else {
            result = getScreen().getCurrentItem();
        }
        return result;
    }

    /**
     * Favourites mode redraws into the same listener page and bumps its updateCount. Other modes
     * build a fresh default Page, which showForm then swaps into the pane.
     */
    private final Page obtainForm() {
        Page result = null;
        if (isFavorMode()) {
            result = listener;
            ++result.updateCount;
        } else {
            result = Page.createDefault();
        }
        return result;
    }

    /**
     * Pairs with obtainForm. A fresh page replaces the pane's current page, while in favourites
     * mode the already-refilled listener page is reselected at the pane's current index.
     */
    private final void showForm(Page page) {
        Pane screen = App.getInstance().getCurrentPane();
        if (!isFavorMode()) {
            screen.replaceCurrent(page);
        } else {
            screen.select(screen.selectedIndex);
        }
    }

    /**
     * Only acts in favourites mode with a listener page, resetting that page's state before it is
     * filled again.
     */
    private final void setupForm() {
        if (!isFavorMode() || listener == null) {
            return;
        }
        listener.stateFlags |= 1;
        listener.resetState();
        listener.addFlags(6);
        listener.setStateBit(9);
        listener.resetState();
    }

    /**
     * Records where focus should return after the list is rebuilt. For the listed codes it stores
     * the selected record's hashCode in tag and the page's currentIndex in index. fetchState
     * becomes 1 for codes 11, 21, 22, 1 and 15, and 0 for the rest. renderList restores focus only
     * while fetchState is 0 or -1.
     */
    private void updateSelection(int param) {
        KeyRecord selected = null;
        // Code 12 skips the lookup: selected stays null, so a tag already set to a neighbour just
        // before a deletion is not overwritten.
        if (param != 12) {
            selected = getSelected();
        }

        if (param == 11
                || param == 21
                || param == 22
                || param == 1
                || param == 13
                || param == 14
                || param == 12
                || param == 15
                || param == 2 || param == 3) {
            fetchState = (param == 11
                || param == 21
                || param == 22
                || param == 1
                || param == 53
                || param == 15) ? (byte) 1 : (byte) 0;
            if (selected != null) {
                tag = selected.hashCode();
            }
            index = listener.currentIndex;
        } else if (param == -7
                || param == -6
                || param == -1) {
            // These codes only set fetchState to -1. That still lets renderList restore focus from
            // the tag and index recorded earlier, but records no new ones.
            fetchState = (byte) -1;
        }
    }

    /**
     * A newly attached page always starts at the top level, path "/" and id -1.
     */
    public final void onListenerChanged(Page page) {
        openFolder(page, "/", (short) -1);
    }

    /**
     * Synchronized together with the static flag so that the list is read from storage only once.
     * flags is set to -1 first, so the first render shows the top level.
     */
    public final synchronized void ensureLoaded() {
        if (!loaded) {
            // 載入書籤清單
            flags = -1;
            loadNextId();
            loaded = true;
        }
    }

    /**
     * Builds the folder whose id is flags into the page: a first row taken from element 0, then
     * every record whose parent equals flags in vector order, then, at top level, an add button.
     * Each row is created with Config.addListItem, passing the vector index and the running row
     * number. When pageFlags already reports flag 32, startLoading and finishLayout are skipped
     * and rows go into the layout already open.
     */
    public final void renderList(Page capturedPage) {
        // 設定樣式
        capturedPage.attrFlags |= 5;

        boolean localBlockStarted = !StringUtil.hasFlag(capturedPage.pageFlags, 32);

        // 寫入引導指令
        App.getInstance().flushState();

        // 新增列表指令
        if (localBlockStarted) {
            capturedPage.startLoading();
        }
        int localItemsIdx = 0;
        int size = bookmarks.size();
        // Inside a folder, element 0 becomes the " .. " row, and its startIndex is set to the
        // current folder's parent. Example: inside folder 7 whose parent is 3, the row gets
        // startIndex 3, endIndex 7 and state 3. The low bit of 3 makes openSelected treat it as a
        // folder and navigate to 3.
        if (flags != -1) {
            // 新增上一層目錄
            KeyRecord parent = (KeyRecord) bookmarks.elementAt(0);
            // 取得目前目錄的父目錄
            parent.startIndex = findById(flags).endIndex;
            parent.endIndex = flags;
            parent.state = 3;
            parent.description = null;
            parent.label = " .. ";

            // 顯示該列項目
            ++localItemsIdx;
            Config.addListItem(capturedPage, 0, 0);
            capturedPage.newLine();
        }

        // Default focus is the node after the first row; the loop below may move it to a
        // remembered row.
        capturedPage.focusNode = capturedPage.currentNode;

        // 加入上次瀏覽的網頁
        if (flags == -1) {
            KeyRecord lightPush = new KeyRecord();
            if (size == 0) {
                bookmarks.addElement(lightPush);
            } else {
                lightPush = (KeyRecord) bookmarks.elementAt(0);
            }
            lightPush.startIndex = 0;
            lightPush.endIndex = 0;
            lightPush.state = 10;
            lightPush.description = "ext:lp:lp_history";
            lightPush.label = ResourceCache.getString(35);
            Config.addListItem(capturedPage, 0, localItemsIdx++);
            capturedPage.newLine();
        }

        // 寫入書籤清單
        KeyRecord current;
        // Starts at 1 so the reused element 0 is not listed twice.
        for (int i = 1; i < size; ++i) {
            current = (KeyRecord) bookmarks.elementAt(i);
            int hash = current.hashCode();
            if (current.endIndex == flags) {
                Config.addListItem(capturedPage, i, localItemsIdx++);
                // Matches the row remembered by updateSelection or by the deletion code and
                // focuses the row just added, count - 1. tag is then reset to -1, so only the
                // first match wins.
                if (tag == hash &&
                        (fetchState == (byte) -1 || fetchState == 0)) {
                    capturedPage.focusNode = capturedPage.currentNode;
                    capturedPage.focusIndex = capturedPage.currentNode.count - 1;
                    tag = -1;
                }
                capturedPage.newLine();
            }
        }

        // 寫入新增書籤用的按鈕
        if (flags == -1) {
            CssStyle style = new CssStyle();
            style.set(38, 300, (byte) 3);
            style.set(16, 8, (byte) 16);
            capturedPage.setStyle(style);
            capturedPage.beginBlock();

            byte[] iconBytes = StringUtil.toBytes("ext:e:u:bsc");
            int iconIdx = capturedPage.addFormBytes(
                    iconBytes, 1, 0, null, null);
            capturedPage.addButtonText(
                    iconIdx, null, ResourceCache.getString(23), App.autoSubmit);
            capturedPage.endBlock();
        }

        // 定位重取後原始節點
        if (index != -1
                && capturedPage.focusNode != null && capturedPage.focusIndex != -1
                && (fetchState == (byte) -1 || fetchState == 0)) {
            capturedPage.currentIndex = index;
            index = -1;
            capturedPage.focusIndex = capturedPage.currentIndex;
        }

        // 列出清單
        if (localBlockStarted) {
            capturedPage.finishLayout();
            capturedPage.bytecodeTable.focusNode(
                    capturedPage.focusNode, capturedPage.focusIndex, 0);
        }
    }

    /**
     * Sets the path text and folder id before rendering, because the title and renderList read
     * them. At the top level the title is string 2 plus a space. Inside "/A/" it is string 2 plus
     * " /A/". Any exception leaves the page as far as it got.
     */
    private void openFolder(Page page, String newPath, short folderId) {
        setupForm();

        text = newPath;
        flags = folderId;

        try {
            String url = "ext:bmk";

            // 設定網址
            page.setUrl(url);

            // 設定標題
            String idx = StringUtil.concat(
                    ResourceCache.getString(2), " " +
                    (flags == -1 ? "" : text));
            page.setTitleText(idx);

            // 顯示目錄的內容
            renderList(page);
        } catch (Exception e) {
        }
    }

    // 根據 ID 取得物件
    private static KeyRecord findById(int id) {
        // Linear scan from index 1 comparing startIndex. It returns the first match or null, so
        // element 0 is never found even though renderList sets its startIndex.
        Vector localVector = bookmarks;
        int targetId = id;
        Vector bookmarks = localVector;
        int size = bookmarks.size();
        for (int i = 1; i < size; ++i) {
            KeyRecord current;
            if ((current = (KeyRecord) bookmarks.elementAt(i)).startIndex ==
                    targetId) {
                return current;
            }
        }
        return null;
    }

    /**
     * Direct children only, in vector order; an id with no children gives an empty array, and -1
     * gives all top-level items.
     */
    private static KeyRecord[] childrenOf(int parentId) {
        int bkLeng = bookmarks.size();
        int id = parentId;
        Vector<KeyRecord> children = new Vector<KeyRecord>();
        KeyRecord cur;
        for (int i = 1; i < bkLeng; ++i) {
            if ((cur = (KeyRecord) bookmarks.elementAt(i)).endIndex == id) {
                children.addElement(cur);
            }
        }

        KeyRecord[] fa = new KeyRecord[children.size()];
        children.copyInto(fa);
        return  fa;
    }

    /**
     * Fills select "cl" with the top level (value -1) followed by every record whose state has the
     * low bit set. The option equal to the current folder flags starts checked, so a new bookmark
     * defaults to the folder being viewed.
     */
    private void writeCatalogList(Page p) {
        p.addSimpleSelect("cl", App.autoSubmit);

        p.addOptionText(
                ResourceCache.getString(21), String.valueOf(-1), false);

        int size = bookmarks.size();
        for (int i = 1; i < size; ++i) {
            boolean checked = false;
            KeyRecord catalog;
            if (((catalog = (KeyRecord) bookmarks.elementAt(i)).state &
                    1) == 1) {
                if (catalog.startIndex == flags) {
                    checked = true;
                }
                p.addOptionText(catalog.label, String.valueOf(catalog.startIndex), checked);
            }
        }

        p.closeSelect(0);
    }

    // 產生新增或修改書籤表單
    private void showEditForm(Page page, int state, String name, String url, int item) {
        // state selects the form: 0 adds a bookmark, 1 adds a folder, 2 edits a bookmark, 3 edits
        // a folder, and 4 adds a bookmark with w=1. The URL suffix chosen below is exactly what
        // onIconChanged compares against when the user confirms.
        setupForm();

        page.fontStyle = App.autoSubmit;

        try {
            String url_catalog = "ext:bmk";
            String uId = null;
            CssStyle style = new CssStyle();
            CssStyle urlStyle = new CssStyle();
            // Both screen classes set the same style keys; only the sizes differ.
            if (DeviceProfile.isSmallScreen()) {
                style.set(22, 7000, (byte) 9)
                        .set(23, 2000, (byte) 9)
                        .set(24, 7000, (byte) 9)
                        .set(25, 5000, (byte) 9);
                urlStyle.set(22, 5000, (byte) 9)
                        .set(24, 2000, (byte) 9);
            } else {
                style.set(22, 14000, (byte) 9)
                        .set(23, 10000, (byte) 9)
                        .set(24, 14000, (byte) 9)
                        .set(25, 10000, (byte) 9);
                urlStyle.set(22, 10000, (byte) 9)
                        .set(24, 10000, (byte) 9);
            }

            page.startLoading();
            page.setStyle(style);
            page.beginBlock();

            boolean isAddNew = false;
            String saveMesage = "";
            switch(state) {
                // Case 4 marks isAddNew, turns into state 0 and falls through. It gets the
                // add-bookmark title and URL, and the hidden w written at the end makes
                // onIconChanged set 0x10 in the new record's state.
                case 4:
                    isAddNew = true;
                    state = 0;
                case 0:
                    page.setTitleText(ResourceCache.getString(5));
                    saveMesage = ResourceCache.getString(13);
                    uId = "-add-bookmark";
                    break;
                case 1:
                    page.setTitleText(ResourceCache.getString(6));
                    saveMesage = ResourceCache.getString(6);
                    uId = "-add-catalog";
                    break;
                case 2:
                    page.setTitleText(ResourceCache.getString(17));
                    saveMesage = ResourceCache.getString(14);
                    uId = "-mod-bookmark";
                    break;
                // Folder editing sets no input hint; it writes text string 12 instead and leaves
                // saveMesage as "".
                case 3:
                    page.setTitleText(ResourceCache.getString(18));
                    page.addText(ResourceCache.getString(12));
                    uId = "-mod-catalog";
                    break;
                default:
                    break;
            }

            page.setUrl(url_catalog + uId);
            page.attrFlags |= 7;

            page.newLine();
            page.setStyle(urlStyle);
            // 加入書籤名稱
            page.addInputText(0, "n", null, name, saveMesage,
                    App.autoSubmit, 1, 1024, -1, 1, 0, false);

            // Only bookmark forms have a URL. A non-empty URL that passes isValidUrl is kept as
            // hidden field v, so it travels unchanged. Otherwise an editable input v is shown,
            // prefilled with whatever was passed, null included.
            if (state == 0 || state == 2) {
                // 加入書籤網址
                if (StringUtil.isNotEmpty(url) && StringUtil.isValidUrl(url)) {
                    page.addHiddenText("v", null, url);
                } else {
                    page.newLine();
                    String tip = ResourceCache.getString(15);
                    page.setStyle(urlStyle);
                    page.addInputText(0, "v", null, url, tip,
                            App.autoSubmit, 1, 1024, -1, 1, 0, false);
                }

                // 新增書籤時允許選擇分類
                if (state == 0) {
                    page.setStyle(urlStyle);
                    page.beginBlock();

                    CssStyle saveStyle = new CssStyle();
                    saveStyle.set(39, 10000, (byte) 9);
                    page.setStyle(saveStyle);
                    page.addText(ResourceCache.getString(12));
                    page.endBlock();

                    CssStyle catalogStyle = new CssStyle();
                    if (DeviceProfile.isSmallScreen()) {
                        catalogStyle.set(38, 2000, (byte) 9)
                                .set(40, 2000, (byte) 9)
                                .set(41, 10000, (byte) 9)
                                .set(39, 10000, (byte) 9)
                                .set(42, 100000, (byte) 1);
                    } else {
                        catalogStyle.set(38, 10000, (byte) 9)
                                .set(40, 10000, (byte) 9)
                                .set(41, 10000, (byte) 9)
                                .set(39, 10000, (byte) 9)
                                .set(42, 100000, (byte) 1);
                    }
                    page.setStyle(catalogStyle);
                    writeCatalogList(page);
                }
            }
            // Edit forms carry the record id as hidden field i, which onIconChanged passes to
            // findById.
            if (state == 2 || state == 3) {
                // 在狀態中寫入物件資訊
                page.addHiddenText("i", null, String.valueOf(item));
            }
            if (isAddNew) {
                page.addHiddenText("w", null, "1");
            }
            page.endBlock();
            page.finishLayout();
        } catch (Exception e) {
        }
    }

    /**
     * Returns to the top level, id -1.
     */
    public final void goRoot() {
        navigateTo((short) -1);
    }

    /**
     * Rebuilds the folder being viewed; used after each in-place change so that the list shows the
     * new order or content.
     */
    private void reopenCurrent() {
        navigateTo(flags);
    }

    /**
     * Builds the path by walking parent links up to the top, pushing labels onto a stack, then
     * popping them so the top-level name comes first. Example: folder 7 "B" with parent 3 "A",
     * whose parent is -1, pushes "B" and then "A" and yields "/A/B/".
     */
    private void navigateTo(short newFolderId) {
        flags = newFolderId;

        // 設定路徑
        short nextId = flags;
        String localStr = "/";
        KeyRecord kr;
        // 取得路徑
        Stack localStack = new Stack();
        // Stops at the top level, or at a parent id that findById does not know.
        while (nextId != -1 && (kr = findById(nextId)) != null) {
            localStack.push(kr.label);
            nextId = kr.endIndex;
        }

        while (localStack.size() != 0) {
            String tag = (String) localStack.pop();
            localStr += tag + "/";
        }

        text = localStr;
        Page form = obtainForm();
        openFolder(form, text, flags);

        // Restores the list soft keys that the form views replaced with addCommand and
        // backCommand.
        if (isFavorMode()) {
            icon = cursorIcon;
            label = null;
        } else {
            icon = (this.mode != MODE_SELECT)
                    ? cursorIcon : openCommand;
            label = hintIcon;
        }
        showForm(form);
        getScreen().requestRepaint();
    }

    /**
     * Item is -1 because the record does not exist yet. Switching the soft keys to addCommand and
     * backCommand makes onIconChanged read the form back on confirm.
     */
    public final void showAddForm(int action, String name, String value) {
        // 切換為 URL 表單
        Page localForm = obtainForm();
        showEditForm(localForm, action, name, value, -1);
        icon = addCommand;
        label = backCommand;
        showForm(localForm);
        localForm.moveFocus(true, -1);
    }

    // 產生搬移分類表單
    private final void showMoveDialog() {
        // 取得目前頁面物件
        try {
            // Read-only items and items flagged 2 cannot be moved. The form lists the top level
            // plus folders other than the item. When the item is itself a folder, folders below it
            // are left out, so a folder cannot be moved into its own subtree.
            KeyRecord kr = getSelected();
            if (kr == null) return;
            if (isReadOnly(kr)) return;
            if (StringUtil.hasFlag(kr.state, 2)) return;
            Page origin = obtainForm();
            short id = kr.startIndex;
            Page localForm = origin;
            setupForm();
            try {
                String u_id = "ext:bmk";
                String u_id2 = "-list-catalog";
                localForm.startLoading();
                localForm.setTitleText(ResourceCache.getString(12));

                // 設定表單資訊
                localForm.setUrl(u_id + u_id2);
                localForm.attrFlags = 5;

                int size = bookmarks.size();
                byte[] dir = StringUtil.toBytes("ext:li:26");
                String fmt = "catalog";
                localForm.addRadioText(fmt, "-1", true);
                localForm.addLinkAt(dir, null, null, 13, 15, 3);
                localForm.addText(ResourceCache.getString(21));

                KeyRecord curKr;
                KeyRecord sublistKr;
                localForm.newLine();
                curKr = findById(id);

                for (int i = 1; i < size; ++i) {
                    sublistKr = (KeyRecord) bookmarks.elementAt(i);
                    // Example: moving folder 3; folder 7 with parent 3 gives isAncestor(3, 7)
                    // true, so it is not offered, while an unrelated folder 5 is.
                    if (sublistKr.startIndex != id &&
                            (sublistKr.state & 1) == 1) {
                        if (!((curKr.state & 1) == 1) ||
                                !isAncestor(id, sublistKr.startIndex)) {
                            localForm.addRadioText(fmt, String.valueOf(sublistKr.startIndex), false);
                            localForm.addLinkAt(dir, null, null, 13, 15, 3);
                            localForm.addText(sublistKr.label);
                            localForm.newLine();
                        }
                    }
                }

                // 寫入目前物件編號
                localForm.addHiddenText("id", null, String.valueOf(id));
                localForm.finishLayout();
            } catch (Exception e) {
            }
            // 切換為 URL 表單
            icon = addCommand;
            label = backCommand;
            showForm(origin);
            origin.moveFocus(true, -1);
        } catch (Exception e) {
        }
    }

    // 判斷兩個項目是否為上下層關係
    private static boolean isAncestor(int ancestorId, int id) {
        boolean result = false;
        KeyRecord currentRec;
        for (; (currentRec = findById(id)).endIndex != -1;
             id = currentRec.endIndex) {
            if (currentRec.endIndex == ancestorId) {
                result = true;
                break;
            }
        }
        return result;
    }

    // 取得目前選定的項目
    public final KeyRecord getSelected()  {
        // Favourites mode reads the cursor from the listener page, other modes from the shown
        // page.
        Page form = getForm();
        byte[] bytes = null;
        int index = -1;
        KeyRecord bookmarkRec = null;

        // Only list rows start with ';'. Their int attribute indexes form.catalogs, whose entry's
        // first element is the position in bookmarks. Other nodes, such as the add button, give
        // null, as does a position outside the vector.
        bytes = Page.nodeBytes(form.cursorNode, form.cursorIndex);
        if (bytes == null) return null;
        if (bytes[0] == ';') {
            index = ByteUtil.readIntAttr(bytes, Pane.DEFAULT_FLAGS, 0);
            index = ((Integer) ((Object[]) form.catalogs.elementAt(index))[0]).intValue();
            if (index < 0 || index >= bookmarks.size()) return null;
            bookmarkRec = (KeyRecord) bookmarks.elementAt(index);
        }
        return bookmarkRec;
    }

    // 繪製列表項目
    public static final boolean paintItem(OffsetGraphics g_graphics,
                                          Page page, int[] params, Object hook) {
        // hook is the row's catalog entry, and its first element is the bookmark's position in the
        // vector.
        if (hook == null) {
            return false;
        }
        int id = (Integer) ((Object[])hook)[0];
        KeyRecord bookmark = (KeyRecord) bookmarks.elementAt(id);
        String country = bookmark.label;

        if (params == null || bookmark == null) {
            return false;
        }

        Image icon = null;
        int resource = -1;
        int textColor = SettingsStore.colorTable[245];

        // 選擇圖示
        if ((bookmark.state & 1) == 1) {
            if (StringUtil.hasFlag(bookmark.state, 2)) {
                resource = 27;
            } else {
                resource = 26;
            }
            icon = ResourceCache.getImage(resource);
        } else if ((bookmark.state & 1) == 0) {
            if (StringUtil.hasFlag(bookmark.state, 10)) {
                resource = 76;
            } else {
                resource = 28;
            }
            icon = ResourceCache.getImage(resource);
        }

        // 繪製項目
        return Pane.paintListRow(g_graphics, params, textColor,
                null, icon, country, page.equalsValue(hook));
    }

    /**
     * Dispatches on the command object's identity, so each soft-key slot maps to the field
     * assigned in the constructor or navigateTo.
     */
    public final void onIconChanged(TaggedCommand cmd) {
        Page currentForm = null;

        if (cmd == null) {
            return;
        }

        PopupMenu menu = app.getActiveMenu();
        if (cmd == cursorIcon) {
            app.dismissMenu(menu);
        } else if (cmd == hintIcon) {

            // 取消選單, 或返回上一層目錄, 或離開頁面
            if (menu != null && menu.visible) {
                menu.dismiss();
                getScreen().requestRepaint();
            } else if (flags != -1) {
                navigateTo(findById(flags).endIndex);
            } else {
                commitChanges();
                app.goBack();
            }
        } else if (cmd == addCommand) {
            currentForm = getForm();

            // 儲存資料
            KeyRecord kr = null;
            // Field names and values of the shown form are looked up by name below through
            // FormParams.getParam.
            String[][] buf = currentForm.bytecodeTable.collectAllLabels();
            kr = new KeyRecord();

            // Adds a bookmark. parentId comes from "cl" and stays -1 when the field is missing or
            // not a number. Example: if nextId is 12, the record gets id 13 and nextId becomes 13.
            if (currentForm.url.equals("ext:bmk-add-bookmark")) {
                // 書籤名稱 n, 書籤網址 v, 所屬分類 ID cl
                String name = FormParams.getParam(buf[0], buf[1], "n");
                String value = FormParams.getParam(buf[0], buf[1], "v");
                String isPx = FormParams.getParam(buf[0], buf[1], "w");
                int parentId = -1;
                try {
                    parentId = Integer.parseInt(
                            FormParams.getParam(buf[0], buf[1], "cl"));
                } catch (Exception ex) {
                }
                if (name == null || name.length() == 0 || value == null || value.length() == 0) {
                   // 名稱或網址不能為空
                   app.showMessage(ResourceCache.getString(22));
                   return;
                }
                if (!(isValidName(name))) {
                   // 輸入的名稱有無效字元
                   app.showMessage(ResourceCache.getString(487));
                   return;
                }
                kr.label = name;
                kr.description = value;
                kr.state = 4;
                // Any value for w, as written by form state 4, sets the 0x10 bit, which
                // openSelected later turns into its select argument of 1.
                if (isPx != null) {
                    kr.state |= 0x10;
                }
                ++nextId;
                kr.startIndex = nextId;
                kr.endIndex = (short) parentId;
                // 判斷同一分類下書籤是否已存在
                KeyRecord lastKr = null;
                // A same-named bookmark in the target folder triggers confirmation 33 with the
                // existing and new records. nextId has already advanced at this point, and
                // app.goBack leaves the form.
                if ((lastKr = findDuplicate(kr, kr.endIndex)) != null) {
                    KeyRecord[] er = new KeyRecord[2];
                    er[0] = lastKr;
                    er[1] = kr;
                    // 浮出顯示確認是否取代的確認選單
                    onActionWith((byte) 33, er);
                    app.goBack();
                    return;
                } else {
                    addItem(kr);
                }
            } else if (currentForm.url.equals("ext:bmk-add-catalog")) {
                // 目錄名稱 n, 新目錄放在目前目錄下
                String name = FormParams.getParam(buf[0], buf[1], "n");
                if (name == null || name.length() == 0) {
                   app.showMessage(ResourceCache.getString(22));
                   return;
                }
                if (!(isValidName(name))) {
                   app.showMessage(ResourceCache.getString(487));
                   return;
                }
                kr.label = StringUtil.trimText(name);
                kr.description = "";
                kr.state = 5;
                ++nextId;
                kr.startIndex = nextId;
                kr.endIndex = flags;

                if (findDuplicate(kr, kr.endIndex) != null) {
                    // 顯示提示訊息
                    app.showMessage(ResourceCache.getString(27));
                    return;
                } else {
                    addItem(kr);
                }
            } else if (currentForm.url.equals("ext:bmk-mod-bookmark")) {
                // 書籤名稱 n, 書籤網址 v
                String name = FormParams.getParam(buf[0], buf[1], "n");
                String value = FormParams.getParam(buf[0], buf[1], "v");

                if (name == null || name.length() == 0 || value == null || value.length() == 0) {
                   app.showMessage(ResourceCache.getString(22));
                   return;
                }
                if (!(isValidName(name))) {
                    // 輸入值錯誤 提示
                   app.showMessage(ResourceCache.getString(487));
                   return;
                }
                // Edits the record named by hidden i in place; its position and parent stay the
                // same.
                KeyRecord edit = findById(Integer.parseInt(
                        FormParams.getParam(buf[0], buf[1], "i")));
                edit.label = name;
                edit.description = value;
                markDirty();
            } else if (currentForm.url.equals("ext:bmk-mod-catalog")) {
                // 目錄名稱 n
                String name = FormParams.getParam(buf[0], buf[1], "n");

                if (name == null || name.length() == 0) {
                   app.showMessage(ResourceCache.getString(22));
                   return;
                }
                if (!(isValidName(name))) {
                    // 輸入值錯誤 提示
                   app.showMessage(ResourceCache.getString(487));
                   return;
                }
                KeyRecord edit = findById(Integer.parseInt(FormParams.getParam(buf[0], buf[1], "i")));
                edit.label = name;
                markDirty();
            } else if (currentForm.url.equals("ext:bmk-list-catalog")) {
                // id = 要搬移的項目, catalog = 新分類的 id
                String itemId = FormParams.getParam(buf[0], buf[1], "id");
                String catalog;

                // Moves an item. If another same-named item sits in the target, confirmation 34 is
                // raised. With no duplicate, the item is reparented and the target is shown. If
                // the duplicate is the item itself, the code falls through to the refresh below.
                if ((catalog = FormParams.getParam(buf[0], buf[1], "catalog")) != null) {
                    int id = StringUtil.parseInt(itemId);
                    int newCatalog = StringUtil.parseInt(catalog);

                    // 變更所屬分類 ID
                    KeyRecord lastKrEndIndex = null;
                    KeyRecord lastKr = findById(id);

                    if ((lastKrEndIndex = findDuplicate(lastKr, newCatalog)) != null && lastKr != lastKrEndIndex) {
                        KeyRecord[] er = new KeyRecord[2];
                        er[0] = lastKrEndIndex;
                        er[1] = lastKr;
                        // 浮出顯示確認是否取代的確認選單
                        onActionWith((byte) 34, er);
                        app.goBack();
                        return;
                    } else if(lastKrEndIndex == null) {
                        setParent(id, newCatalog);
                        // 直接切換到書籤分類頁面
                        navigateTo((short) newCatalog);
                        return;
                    }
                } else {
                    // 沒選擇分類回到上一頁
                    onIconChanged(backCommand);
                }
            }
            // After a save, non-select modes rebuild the folder; select mode commits and leaves.
            if (this.mode != MODE_SELECT) {
                reopenCurrent();
            } else {
                commitChanges();
                app.goBack();
            }
        } else if (cmd == backCommand) {
            if (this.mode != MODE_SELECT) {
                reopenCurrent();    // 回到先前頁面
            } else {
                commitChanges();
                app.goBack();
            }
        } else if (cmd == openCommand) {
            // 開啟選取項目
            openSelected(false);
        } else if (cmd != null) {
            // 其他指令
            getScreen().handleSoftKey(cmd);
        }
    }

    /**
     * Outside favourites mode, reports a change to the app only if this instance modified the
     * list. It then releases the app cache.
     */
    private final void commitChanges() {
        if (!isFavorMode()) {
            // 將變更記錄儲存
            if (modified) {
                app.setChanged(true);
            }
            app.releaseCache();
        }
    }

    public final void onAction(byte command) {
        onActionWith(command, null);
    }

    public final void onActionWith(byte cmd, Object object) {
        // 刪除及搬移確認不重設選取狀態
        if (cmd != 12 && cmd != 34) {
           // 設定選定
           updateSelection((int) cmd);
        }
        // 取得狀態
        Page capturedPage = getForm();

        // Codes come from the two popup menus and from messages posted back after confirmation.
        // Codes that need a selection return early while cursorIndex is negative.
        switch (cmd) {
            case -35:
                if (capturedPage.cursorIndex < 0) {
                    return;
                }
                ShortcutManager.getInstance().showMenu();
                break;

            // Acts as a press of event 8 with keyState 0, which onData passes straight to the
            // screen's processEvent.
            case 1:
                onData(8, 0, new int[1]);
                return;

            // Moves the selection to the start of the vector, just after element 0, then rebuilds.
            case 2:
                if (capturedPage.cursorIndex < 0) {
                    return;
                }
                // 置頂
                reposition(-1);
                reopenCurrent();
                return;

            case 3:
                if (capturedPage.cursorIndex < 0) {
                    return;
                }
                // 置底
                reposition(1);
                reopenCurrent();
                return;

            // Commits pending changes before leaving for another address.
            case 5:
                // 轉存新增書籤
                commitChanges();
                app.navigateTo("u:bsc");
                return;

            case 6:
                if (capturedPage.cursorIndex < 0) {
                    return;
                }
                // 開啟項目
                openSelected(true);
                return;

            case 7:
                app.sendKey((byte) 12);
                return;

            // Edit opens showEditForm with (state & 1) + 2: a bookmark (low bit 0) gets form 2,
            // and a folder (low bit 1) gets form 3.
            case 11: {
                if (capturedPage.cursorIndex < 0) {
                    return;
                }
                try {
                    // 編輯模式
                    KeyRecord sel = getSelected();
                    if (sel == null || StringUtil.hasFlag(sel.state, 2)) {
                        return;
                    }
                    Page oldInst = obtainForm();
                    // 取出舊的名稱及網址
                    KeyRecord curSelKr = findById(sel.startIndex);
                    if (curSelKr == null || isReadOnly(curSelKr) || StringUtil.hasFlag(curSelKr.state, 2)) {
                        return;
                    }
                    showEditForm(oldInst, (sel.state & 1) + 2,
                            sel.label, sel.description, sel.startIndex);
                    icon = addCommand;
                    label = backCommand;
                    showForm(oldInst);
                    oldInst.moveFocus(true, -1);
                    return;
                } catch (Exception e) {
                    return;
                }
            }

            // Delete shares one path for codes 12 and 16.
            case 12:
            case 16: {
                if (capturedPage.cursorIndex < 0 || getSelected() == null) {
                    return;
                }
                // 判斷選中的是否為目錄
                byte cmd1 = StringUtil.hasFlag(getSelected().state, 1) ? (byte) 16 : cmd;
                String[] preRemind = null;

                // 詢問是否要刪除
                if (cmd1 == 12) {
                    preRemind = new String[1];
                    preRemind[0] = ResourceCache.getString(20);
                } else if (cmd1 == 16) {
                    preRemind = new String[1];
                    preRemind[0] = ResourceCache.getString(362);
                }

                // When confirm returns true, the chosen code is posted as a message and this call
                // ends. The removal below runs only when it returns false, and input is locked
                // first.
                if (app.confirm(preRemind)) {
                    App.postMessage(new Object[] { new Byte(cmd1), null });
                    return;
                }
                app.lockInput();
                // 刪除
                KeyRecord item = getSelected();
                // 在删除之前选中相鄰項目
                KeyRecord local = findSibling(item, 1);
                if (local == null) {
                    local = findSibling(item, -1);
                }
                if (local != null) {
                    tag = local.hashCode();
                }
                if (item != null
                    && !StringUtil.hasFlag(item.state, 2)) {
                    // 刪除項目
                    removeItem(item.startIndex);
                    markDirty();
                }
                // Code 12 keeps the tag just set and records the page index for renderList.
                updateSelection(12);
                reopenCurrent();
                return;
            }

            case 13:
                if (capturedPage.cursorIndex < 0) {
                    return;
                }
                // 上移
                shiftItem(-1);
                reopenCurrent();
                return;

            case 14:
                if (capturedPage.cursorIndex < 0) {
                    return;
                }
                // 下移
                shiftItem(1);
                reopenCurrent();
                return;

            case 15:
                if (capturedPage.cursorIndex < 0) {
                    return;
                }
                // 搬移到其他目錄
                showMoveDialog();
                return;

            case 21:
                // 新增書籤項目
                showAddForm(0, null, null);
                return;

            case 22:
                // 新增目錄項目
                showAddForm(1, null, null);
                return;

            case 31:
                app.sendKey((byte) 11);
                return;

            case 32:
                app.sendKey((byte) 12);
                return;

            // Replaces the duplicate with the new record at the duplicate's position, so the order
            // is kept and the duplicate's id disappears. Confirmation and posting work as for
            // deletion.
            case 33: {
                String[] preRemind = new String[1];
                preRemind[0] = ResourceCache.getString(25);
                if (app.confirm(preRemind)) {
                    App.postMessage(new Object[] { new Byte(cmd), object });
                    return;
                }
                app.lockInput();
                // 以新書籤取代重複的原書籤
                KeyRecord[] er = (KeyRecord[]) object;
                KeyRecord lastKr = er[0];
                KeyRecord kr  = er[1];
                // 取得此筆資料的index
                int index = bookmarks.indexOf(lastKr);
                bookmarks.setElementAt(kr, index);
                markDirty();

                if(this.mode != MODE_SELECT) {
                   reopenCurrent();
                   return;
                }
                commitChanges();
                app.goBack();
                return;
            }

            case 34: {
                String[] preRemind = new String[1];
                preRemind[0] = ResourceCache.getString(25);
                if (app.confirm(preRemind)) {
                    App.postMessage(new Object[] { new Byte(cmd), object });
                    return;
                }
                app.lockInput();
                updateSelection(-1);
                // 重複分類下搬移分類、書籤, 直接變更存放分類
                KeyRecord[] er = (KeyRecord[]) object;

                // 目的分類中的重複項目
                KeyRecord lastKr = er[0];
                // 要搬移的項目
                KeyRecord kr = er[1];

                // The duplicate is removed from the list, and then the moved item takes on the
                // duplicate's parent folder. Children of the removed duplicate are moved into the
                // moved item.
                KeyRecord[] orphans = childrenOf(lastKr.startIndex);
                for (int i = 0; i < orphans.length; ++i) {
                    orphans[i].endIndex = kr.startIndex;
                }
                bookmarks.removeElement(lastKr);
                setParent(kr.startIndex, lastKr.endIndex);

                // Shows the folder the item moved into, since kr now carries the duplicate's old
                // parent.
                if(this.mode != MODE_SELECT) {
                   navigateTo(kr.endIndex);
                   return;
                }
                commitChanges();
                app.goBack();
                return;
            }

            default:
                break;
        }
    }

    /**
     * Appending puts a new item last among its siblings.
     */
    private void addItem(KeyRecord kr) {
        // 把書籤加入列表
        bookmarks.addElement(kr);
        markDirty();
        // 顯示提示訊息
        App.getInstance().showMessage(ResourceCache.getString(28));
    }

    /**
     * The parent is stored as a short, so the id must fit that range.
     */
    private void setParent(int id, int endIndex) {
        KeyRecord kr = findById(id);
        kr.endIndex = (short) endIndex;
        markDirty();
    }

    // 刪除書籤或書籤目錄
    private final void removeItem(int id) {
        // Unknown ids, read-only items and items flagged 2 are left alone. A protected folder
        // keeps its children.
        KeyRecord kr = findById(id);
        if (kr == null) {
           return;
        }
        // 判斷是否只讀項, 不刪除
        if (isReadOnly(kr)  || StringUtil.hasFlag(kr.state, 2)) {
           return;
        }
        // 刪除此項目下所有項目
        KeyRecord[] selChild = childrenOf(id);
        if (selChild.length > 0) {
           for (int i = 0; i < selChild.length; ++i) {
                removeItem(selChild[i].startIndex);
           }
        }
        bookmarks.removeElement(kr);
    }

    // 帶有只讀標記的項目為只讀
    private final static boolean isReadOnly(KeyRecord kr) {
        // A null record counts as writable; otherwise flag 8 decides.
        boolean isReadOnly = false;
        if (kr == null) {
           return isReadOnly;
        }
        return  StringUtil.hasFlag(kr.state, 8);
    }

    // 與同一目錄下的相鄰項目交換位置
    private void shiftItem(int dir)  {
        // Scans from the next position in direction dir, skipping records from other folders and
        // read-only records, and swaps with the first sibling found. Index 0 is never reached.
        // Example: with [placeholder, A(-1), X(5), B(-1)], moving B up skips X and gives
        // [placeholder, B, X, A].
        KeyRecord kr = getSelected();
        if (kr == null) return;
        if (isReadOnly(kr)) return;
        int index = bookmarks.indexOf(kr);
        int bkIndex = index + dir;

        KeyRecord curKr;
        int bkLeng = bookmarks.size();
        while(bkIndex > 0 && bkIndex < bkLeng) {
              curKr = (KeyRecord) bookmarks.elementAt(bkIndex);
              if (curKr.endIndex == kr.endIndex && curKr != kr && !isReadOnly(curKr)) {
                  bookmarks.setElementAt(curKr, index);
                  bookmarks.setElementAt(kr, bkIndex);
                  markDirty();
                  break;
              }
              bkIndex += dir;
        }
    }

    private void reposition(int dir) {
        // Moves the selection within the whole vector, so it becomes the first or last of its
        // siblings. Example: dir -1 on [placeholder, A, B, C] with C selected gives [placeholder,
        // C, A, B].
        KeyRecord kr = getSelected();
        if (kr == null) return;
        if (isReadOnly(kr)) return;
        // 從列表中移除已選取項目
        bookmarks.removeElement(kr);

        if (dir == -1) {
            // 第一項，插入在「上一頁」的後面
            bookmarks.insertElementAt(kr, 1);
        } else if (dir == 1) {
            // 最後一項，插入在列表所有項目的後面
            bookmarks.insertElementAt(kr, bookmarks.size());
        }
        markDirty();
    }

    /**
     * Keys go first to the app's active menu, then to this page's options menu, then to the app
     * overlay. It returns true only when one of them was visible and took the key.
     */
    public final boolean onKey(int keyCode, int keyCodeType) {
        boolean result = false;
        PopupMenu menu = app.getActiveMenu();

        if (menu != null && menu.visible) {
            menu.handleKey(keyCode, keyCodeType);
        } else if (optionsMenu != null && optionsMenu.visible) {
            optionsMenu.handleKey(keyCode, keyCodeType);
        } else if (app.overlayMenu != null && app.overlayMenu.visible) {
            app.overlayMenu.handleKey(keyCode, keyCodeType);
        } else {
            return result;
        }
        result = true;
        return result;
    }

    /**
     * Events not handled here are passed to the screen's processEvent.
     */
    public final void onData(int eventType, int keyState, int[] data) {
        // 未處理的事件交給 Pane 做預設的處理
        boolean pass = false;

        switch (eventType) {

            // If nothing could be opened, the event falls through to the screen.
            case -2035:
                if (!openSelected(false)) {
                    pass = true;
                }
                break;

            case -2003:
                showOptionsMenu();
                break;

            // In favourites mode, asks for a repaint while the screen is not active.
            case -2001: {
                Pane screen = getScreen();
                if (isFavorMode() && !screen.isActive()) {
                    screen.requestRepaint();
                }
                break;
            }

            // Outside favourites mode the event is swallowed. In favourites mode, only a bookmark
            // row (bytes starting with ';') triggers delete code 12, and other nodes pass through.
            case -8: {
                // 書籤項目直接刪除, 其他交給預設處理
                boolean handled;
                if (!isFavorMode()) {
                    handled = true;
                } else {
                    Page form = getForm();
                    byte[] bytes = Page.nodeBytes(form.cursorNode, form.cursorIndex);

                    // 判斷是書籤項目
                    if (bytes != null && (bytes[0] == ';')) {
                        onActionWith((byte) 12, null);
                        handled = true;
                    } else {
                        handled = false;
                    }
                }
                pass = !handled;
                // 重繪
                getScreen().requestRepaint();
                break;
            }

            // Acts only when keyState is 2 and the last key was this same soft key. Back clears
            // the restore state before the command runs.
            case -7:
                if (keyState == 2 && App.lastKey == eventType) {
                    TaggedCommand cmd = this.app.getSoftKey(3);
                    if (cmd == backCommand) {
                        updateSelection(-1);
                    }
                    onIconChanged(cmd);
                }
                break;

            case -6:
                if (keyState == 2 && App.lastKey == eventType) {
                    TaggedCommand cmd = this.app.getSoftKey(1);
                    if (cmd == addCommand) {
                        updateSelection(-1);
                    }
                    onIconChanged(cmd);
                }
                break;

            // keyState 0 is passed through, and keyState 2 opens the selection unless the app is
            // busy.
            case 8:
                if (keyState == 0) {
                    pass = true;
                } else if (keyState == 2 && !App.busy) {
                    if (!openSelected(false)) {
                        pass = true;
                    }
                }
                break;

            default:
                pass = true;
                break;
        }
        if (pass) {
            getScreen().processEvent(eventType, keyState, data);
        }
    }

    // 展開子目錄或開啟書籤超連結
    private boolean openSelected(boolean selectAction) {
        // Returns false when the cursor row is not visible or is not a bookmark row, letting
        // callers pass the event on. Folders open in place. A record reporting flag 10 navigates
        // to its description. Other bookmarks open their address and then leave the page.
        Page capturedPage = getForm();
        if (!capturedPage.isVisibleAt(capturedPage.cursorNode, capturedPage.cursorIndex)) {
            return false;
        }
        KeyRecord record = getSelected();
        if (record == null) return false;
        if ((record.state & 1) == 1) {
            // Records reporting flag 2 keep the restore state open (-1); other folders record the
            // selection with code 1.
            updateSelection(StringUtil.hasFlag(record.state, 2) ? -1 : 1);
            navigateTo(record.startIndex);
        } else if ((record.state & 1) == 0) {
            if (StringUtil.hasFlag(record.state, 10)) {
                // 處理 "上次瀏覽過的網頁"
                app.navigateTo(record.description);
            } else {
                updateSelection(53);

                short id = record.startIndex;
                boolean selectAfter = selectAction;
                short index = id;

                KeyRecord current = findById(index);
                // The 0x10 bit, set by w=1 or an imported "1", becomes 1 for openUrl.
                int select = StringUtil.hasFlag(current.state, 0x10) ? 1 : 0;
                // 收藏畫面的選單模式
                if (this.mode == 4) {
                    if (selectAfter) {
                        // 選單中選取, 在新的頁面開啟
                        Pane pane = app.newPane();
                        app.openUrl(current.description, select, 5, pane);
                    } else {
                        app.openUrl(current.description, select, 5, app.getCurrentPane());
                    }
                } else if (current.description != null
                        && current.description.length() > 0 && SettingsStore.historyEnabled) {
                    app.openUrl(current.description, 1);
                }
                commitChanges();
                app.goBack();
            }
        }
        return true;
    }

    /**
     * Saves the whole list on every change together with nextId.
     */
    private void markDirty() {
        // 將列表狀態儲存
        modified = true;
        save(bookmarks, nextId);
    }

    /**
     * If the first write fails, memory is trimmed and the write is tried once more; the second
     * result is ignored.
     */
    public static void save(Vector bookmarks, int nextId) {
        if (writeBookmarks(bookmarks, nextId) == false) {
            // 釋放出內存後再試一次
            WebClient.mainMenu.trimMemory(122880);
            writeBookmarks(bookmarks, nextId);
        }
    }

    /**
     * Layout: int record count, short nextId, then for each record short id, short parent, byte
     * state, UTF label and UTF description. Element 0 is skipped, so the count is size - 1.
     */
    private static boolean writeBookmarks(Vector bookmarks, int nextId) {
        boolean success = false;

        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outBytes);
        int size = bookmarks.size();

        try {
            out.writeInt(size - 1);            // 總共有幾筆資料
            out.writeShort(nextId);

            KeyRecord kr;
            for (int i = 1; i < size; ++i) {
                kr = (KeyRecord) bookmarks.elementAt(i);
                out.writeShort(kr.startIndex);
                out.writeShort(kr.endIndex);
                out.writeByte(kr.state);
                // writeUTF throws on a null string or on text longer than 65535 encoded bytes. The
                // catch then reports false and nothing is stored.
                out.writeUTF(kr.label);
                out.writeUTF(kr.description);
            }

            // 保存書籤檔案資料
            SettingsStore.saveStoreB(outBytes.toByteArray());
            success = true;
        } catch (Exception e) {
        } finally {
            // 關閉串流
            StringUtil.closeQuietly(out);
            StringUtil.closeQuietly(outBytes);
        }
        return success;
    }

    // 載入書籤清單
    public static void reload() {
        // Reads storage again even when loaded is already true.
        loadNextId();
    }

    /**
     * When nothing is stored, nextId becomes 0 and the vector keeps its contents.
     */
    private static void loadNextId() {
        nextId = readBookmarks(bookmarks);
    }

    /**
     * Returns the stored nextId, or 0 when storage is empty.
     */
    private static short readBookmarks(Vector bookmarks) {
        byte[] bytes = SettingsStore.loadStoreB();
        short result = 0;
        if (bytes == null) {
            return result;
        }

        result = 0;
        // 利用 ByteArrayInputStream 建立 DataInputStream
        ByteArrayInputStream inBytes = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(inBytes);

        // 解析設定值
        int totalCount;
        try {
            // 讀取資料筆數
            totalCount = in.readInt();
            // 讀取下一個編號
            result = in.readShort();

            // 讀取所有書籤資料
            KeyRecord kr;
            // The vector is cleared only after the header has been read, and a new placeholder is
            // put back at index 0.
            bookmarks.removeAllElements();

            // 加入不可移動項
            kr = new KeyRecord();
            kr.label = " .. ";
            bookmarks.addElement(kr);

            // A truncated stream stops with the records read so far kept, and the nextId already
            // read is still returned.
            for (int i = 0; i < totalCount; ++i) {
                kr = new KeyRecord();
                kr.startIndex = in.readShort();
                kr.endIndex = in.readShort();
                kr.state = in.readByte();
                kr.label = in.readUTF();
                kr.description = in.readUTF();
                bookmarks.addElement(kr);
            }
        } catch (Exception e) {
        } finally {
            StringUtil.closeQuietly((InputStream) in);
            StringUtil.closeQuietly(inBytes);
        }
        return result;
    }

    /**
     * Item codes match cases of onActionWith: 13 and 14 shift, 15 move, 11 edit, 12 delete, 21 and
     * 22 add, and 5 leaves for the add-bookmark address.
     */
    private void initMenu() {
        // 建立選單
        menu = new PopupMenu(-120);
        menu.addItem(ResourceCache.getString(8), 13);
        menu.addItem(ResourceCache.getString(9), 14);
        menu.addEntry(ResourceCache.getString(10), 15);
        menu.addItem(ResourceCache.getString(7), 11);
        menu.addItem(ResourceCache.getString(11), 12);
        menu.addEntry(ResourceCache.getString(5), 21);
        menu.addEntry(ResourceCache.getString(6), 22);
        menu.addItem(ResourceCache.getString(23), 5);
    }

    // 匯入書籤頁面資料
    public static void importData(String data) {
        // Null or empty text is ignored. Any failure is swallowed, keeping whatever was appended
        // before it.
        if(StringUtil.isEmpty(data)) {
            return ;
        }
        try {
            // 解碼
            char[] chars = data.toCharArray();
            InputStream in = new ByteArrayInputStream(StringUtil.toBytes(chars));

            // 直接讀取全部資料
            ByteReader reader = new ByteReader(in);
            // Removes the reader's limit so the whole buffer can be read.
            reader.limit = Integer.MAX_VALUE;

            // Later calls append to the same buffer until applyPendingData consumes it.
            if (pendingData == null) {
                // 建立新的資料報
                pendingData = new StringBuffer(256);
            }

            // 將資料報解碼
            byte[] temp = StringUtil.readBytes(reader, -1, 512);
            StringUtil.decodeUtf8(temp, 0, temp.length, pendingData);
        } catch(Exception e) {
        }
    }

    // 由儲存的 data 字串來還原出 bookmarks
    private static short parseBookmarks(String data, Vector bookmarks, short nextId) {
        // Text format: records separated by '`' and fields by '|' as id|parent|label|url|flag. An
        // empty parent means -1, an empty url makes a folder, and flag "1" sets 0x10. Returns the
        // highest id or parent seen, at least the given nextId.
        short idRange = nextId;

        // 切割成多筆書籤或目錄資料
        String[] lines = StringUtil.split(data, "`");

        String parentIndex;
        String index;
        String label;
        String desc;
        String rstIndex;
        KeyRecord kr = null;

        // Element 0 is the placeholder that renderList reuses.
        bookmarks.addElement(new KeyRecord());
        int len = lines.length;
        String[] params = null;
        for (int i = 0; i < len; ++i) {
            params = StringUtil.split(lines[i], "|");
            if (params.length == 0) {
                continue;
            }
            index = parentIndex = label = desc = rstIndex = null;
            // Missing trailing fields stay null; the index error they cause is caught.
            try {
                index = params[0];
                parentIndex = params[1];
                label = params[2];
                desc = params[3];
                rstIndex = params[4];
            } catch (Exception e) {
            }

            try {
                // 必須有編號
                if (!StringUtil.isEmpty(index)) {
                    // 取得編號
                    short bmkIndex = Short.parseShort(index);
                    // parentIndex為空表示屬上層
                    short endIndex = StringUtil.isEmpty(parentIndex) ? (short) -1 : Short.parseShort(parentIndex);
                    // 下一個編號(nextId)必須大於所有已存在的
                    if (bmkIndex > idRange || endIndex > idRange) {
                        idRange = (short) Math.max(bmkIndex, endIndex);
                    }

                    // 輸出內容
                    kr = new KeyRecord();
                    kr.startIndex = bmkIndex;
                    kr.endIndex = endIndex;
                    kr.label = StringUtil.trimText(label);
                    // 判斷是否為書籤
                    if (StringUtil.isNotEmpty(desc)) {
                        kr.description = StringUtil.trimText(desc);
                        // 有網址, 代表是書籤
                        kr.state = 4;
                    } else {
                        // 沒網址, 代表是目錄
                        kr.description = "";
                        kr.state = 5;
                    }
                    if ("1".equals(rstIndex)) {
                        kr.state |= 0x10;
                    }
                    bookmarks.addElement(kr);
                }
            } catch(Exception e) {
            }
        }
        return idRange;
    }

    // 設定或還原預設常用書籤
    public static final short loadCatalogs(Vector v, short count) {
        // Builds default bookmarks from comma-split string resources 363 (labels) and 364
        // (addresses), plus "label=address" pairs from the "bk" application property or, failing
        // that, from the "/data" resource. Records get state 0 and ids counting up from count, and
        // the next unused id is returned.
        short nextId = count;
        String[] labels = StringUtil.split(ResourceCache.getString(363), ",");
        String[] desc = StringUtil.split(ResourceCache.getString(364), ",");

        try {
            // 從 bk 屬性取得預設的常用書籤
            String buf = App.getInstance().midlet.getAppProperty("bk");
            if (StringUtil.isEmpty(buf)) {
                try {
                    byte[] data = null;
                    if ((data = StringUtil.readResource(
                            "/data", App.getInstance())) != null)  {
                        DeviceProfile.init();
                        buf = DeviceProfile.findAppProperty("bk", data);
                    }
                } catch (Exception e) {

                }
            }

            // Pairs are written after the resource entries, at offset plus their position; pairs
            // with an empty part leave their slot unset and are skipped later.
            if (StringUtil.isNotEmpty(buf)) {
                String[] temps = StringUtil.split(buf, ",");
                int off = labels.length;
                // 擴充陣列
                labels = StringUtil.resizeArray(labels, labels.length + temps.length);
                desc = StringUtil.resizeArray(desc, desc.length + temps.length);

                String[] strings = new String[2];
                int pos = -1;

                for(int t=0; t < temps.length; t++) {
                    if (StringUtil.isNotEmpty(temps[t])) {
                        pos = temps[t].indexOf("=");
                    }
                    if (pos != -1) {
                        strings[0] = (temps[t]).substring(0, pos);
                        strings[1] = (temps[t]).substring(pos + 1);
                    }
                    if (StringUtil.isNotEmpty(strings[0])
                            && StringUtil.isNotEmpty(strings[1])) {
                        labels[off + t] = strings[0];
                        desc[off + t] = strings[1];
                    }
                }
            }
        } catch (Exception e) {
        }

        // When either resource list is missing, nothing is added and 1 is returned.
        if (labels == null || desc == null) {
            return 1;
        }

        // 加入不可移動項
        v.addElement(new KeyRecord());

        // Entries lacking a label or an address are skipped, so ids stay consecutive.
        for (int i = 0; i < labels.length; ++i) {
            if (StringUtil.isNotEmpty(labels[i])
                    && StringUtil.isNotEmpty(desc[i])) {
                KeyRecord kr = new KeyRecord();
                kr.label = StringUtil.trimText(labels[i]);
                kr.description = StringUtil.trimText(desc[i]);
                kr.state = 0;
                kr.startIndex = nextId++;
                v.addElement(kr);
            }
        }
        return nextId;
    }

    /**
     * Parses the imported text into a new vector whose ids start from 1, saves it, and then makes
     * it the shared list. Returns true when there was text. pendingData is cleared after a
     * successful parse; a failure returns false.
     */
    public static boolean applyPendingData() {
        boolean ret = false;
        try {
            if (pendingData != null && pendingData.length() > 0) {
                ret = true;
                Vector point = new Vector();
                nextId = parseBookmarks(pendingData.toString(), point, (short) 1);
                // 更新書籤檔
                save(point, nextId);
                // The old vector is emptied before the static field is pointed at the new one.
                bookmarks.removeAllElements();
                bookmarks = null;
                bookmarks = point;
            }
            pendingData = null;
        } catch(Throwable t) {
            ret = false;
        }
        return ret;
    }

    // 回傳所有書籤資料
    public static final String[] serializeBookmarks() {
        // Exports from storage rather than from the in-memory list, skipping read-only records.
        // Output is split into strings of roughly 10240 characters, each ending on a whole record.
        Vector v = new Vector();
        readBookmarks(v);
        Vector ret = new Vector(8);
        StringBuffer buf = new StringBuffer();
        // On re-import this header line has the non-numeric id "id", so Short.parseShort throws
        // and parseBookmarks drops the line.
        buf.append("id|父id|名称|url|直连标示`");
        KeyRecord kr;
        int vSize = v.size();
        for (int i = 1; i < vSize; ++i) {
            kr = (KeyRecord) v.elementAt(i);
            if (isReadOnly(kr)) {
               continue;
            }
            buf.append(kr.startIndex).append("|");
            // A top-level parent (-1) is written as an empty field, which parseBookmarks reads
            // back as -1.
            buf.append(kr.endIndex == -1 ? "|" : (kr.endIndex + "|"));
            // A '|' in a label becomes the full-width '｜' (U+FF5C) so it cannot split fields.
            buf.append(kr.label.replace('|', '\uFF5C')).append("|");
            int index;
            String desc = kr.description;
            // A '|' in an address is percent-encoded; for example "a|b" is written as "a%7Cb".
            if (StringUtil.isNotEmpty(desc) && (index = desc.indexOf('|')) != -1) {
                /* 有特殊字元就要編碼 */
                int curIndex = 0;
                while (index != -1) {
                    buf.append(desc.substring(curIndex, index)).append("%7C");
                    curIndex = index + 1;
                    index = desc.indexOf('|', curIndex);
                }
                buf.append(desc.substring(curIndex));
            } else {
                buf.append(kr.description);
            }
            buf.append("|");
            // The fifth field is "1" only for records with the 0x10 bit, matching what
            // parseBookmarks reads.
            if (StringUtil.hasFlag(kr.state, 0x10)) {
                buf.append("1");
            }
            buf.append("`");
            // 超過 10240 字元就切一段出來
            if (buf.length() > 10240) {
                ret.addElement(buf.toString());
                buf.setLength(0);
                buf = new StringBuffer();

            }
        }

        if (buf.length() > 0) {
            ret.addElement(buf.toString());
        }

        String[] retArray = new String[ret.size()];
        ret.copyInto(retArray);
        ret.removeAllElements();
        return retArray;
    }

    /**
     * Reads storage into a new vector. It returns null when nothing is stored, and otherwise every
     * non-empty description, including element 0's if it has one.
     */
    public static Vector getUrls() {
        Vector list = new Vector();
        readBookmarks(list);

        if (list.size() <= 0) {
            return null;
        }

        Vector gvt_urls = new Vector();
        String url = null;

        for (int i = 0; i < list.size(); ++i) {
            url = ((KeyRecord) list.elementAt(i)).description;
            if (StringUtil.isNotEmpty(url)) {
                gvt_urls.addElement(url);
            }
        }

        return gvt_urls;
    }

    /**
     * Only favourites mode shows the options menu, anchored to the listener page.
     */
    public final void showOptionsMenu() {
        if (!isFavorMode()) {
            return;
        }
        Page capturedPage = getForm();
        app.showPopup(optionsMenu, capturedPage);
    }

    // 判斷目標目錄下是否有同名同類型的項目
    private static KeyRecord findDuplicate(KeyRecord record, int targetIndex) {
        // A record without a label never has a duplicate.
        if (record == null || record.label == null) {
                return null;
        }

        // Matches by exact label among the direct children of targetIndex. Items flagged 2 are
        // ignored, and a folder only matches a folder, a bookmark only a bookmark.
        boolean targetIsFolder = StringUtil.hasFlag(record.state, 1);
        KeyRecord[] children;
        if ((children = childrenOf(targetIndex)) != null && children.length > 0) {
            for (int i = 0; i < children.length; ++i) {
                if (record.label.equals(children[i].label)
                        && !StringUtil.hasFlag(children[i].state, 2)
                        && targetIsFolder == StringUtil.hasFlag(children[i].state, 1)) {
                    return children[i];
                }
            }
            return null;
        } else {
            return null;
        }
    }

    // 往指定方向找同一目錄下的項目
    public static KeyRecord findSibling(KeyRecord currentKr, int step) {
        // Steps from the record's position by step and returns the first record with the same
        // parent. It stops before index 0 and at the end, returning null, and also returns null
        // when the record is not in the list.
        KeyRecord kr = null;
        int bkFirstIndex = bookmarks.indexOf(currentKr);
        int bkIndex = bkFirstIndex;
        int bkLeng = bookmarks.size();
        while ((bkIndex += step) > 0 && bkIndex < bkLeng) {
            kr = (KeyRecord) bookmarks.elementAt(bkIndex);
            if (kr.endIndex == currentKr.endIndex) {
                return kr;
            }
        }
        return null;
    }

    /**
     * The page accepts events in every state.
     */
    public final boolean isEnabled() {
        // 書籤清單隨時處理事件
        return true;
    }

    // 對新增和修改書籤進行判斷可用性
    private static boolean isValidName(String name) {
        // Backtick and '|' are the record and field separators of the text format, so names
        // containing them are rejected; empty names are also rejected.
        if (StringUtil.isEmpty(name)) {
            return false;
        }
        // 無效值
        char[] invalidChars = new char[] {'`', '|'};
        boolean valid = true;

        for (int i = 0; i < invalidChars.length; ++i) {
           if (name.indexOf(String.valueOf(invalidChars[i])) >= 0) {
               valid = false;
               break;
           }
        }
        return valid;
    }

     // 第一次開啟頁面使用
     // tags ext:lp:lp_favor & ext:bmk
     public static void notifySelection(Page form) {
         // Runs only on the first call that passes one of the two list URLs. It builds a
         // favourites-mode page with no screen, loads the list, renders the top level into the
         // given page and makes the new page its listener.
         if (form != null) {
            if (firstRun
                    && ("ext:lp:lp_favor".equals(form.url)
                    || "ext:bmk".equals(form.url))) {
                BookmarkPage bk = new BookmarkPage(App.getInstance(), null, 4);
                bk.ensureLoaded();

                // 還原網址
                form.resetState();
                // 顯示列表
                bk.renderList(form);
                // 更動 Form 的 Listener
                form.setListener(bk);

                firstRun = false;
            }
         }
     }
}
