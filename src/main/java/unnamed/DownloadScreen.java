/*
 * Keeps the download list and draws its screen: the static items vector holds every entry,
 * saveItems writes it through SettingsStore, and getInstance reads it back when it first builds
 * the single instance. buildPage lays out four tab headers (node type 56) and item rows (type 55),
 * which paintItem draws, while onData, onAction and commandAction act on the selected entry.
 * scheduleItem starts queued entries up to maxConcurrent running ones, and copyStream moves the
 * bytes for a running entry while updating its progress, speed and time left. Tab 4 shows a remote
 * list: enqueue fills taskQueue, workerLoop posts batches of up to ten to Config.proxyUrl, and
 * parseResponse rebuilds knownItems and stateFlags.
 */
package unnamed;

import BY.belsalor.midlet.GT;

import cn.uc.application.app.WebClient;
import cn.uc.platform.ZUCContentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class DownloadScreen extends BaseScreen implements CommandListener
{
    /**
     * Private, so the only instance is the one getInstance creates, which is also the point where
     * the saved list is read back into items.
     */
    private DownloadScreen(final App app) {
        super(app, null);
    }
    
    /**
     * Set once by getInstance and then reused. Because it is assigned before the restore runs, a
     * failed restore is never retried on later calls.
     */
    private static DownloadScreen instance = null;
    /**
     * Every entry shown on the screen, shared by all methods and persisted by saveItems. Index 0
     * is the front: setState and addItem insert there, and createItem appends at the end. Kind-1
     * entries are temporary copies of knownItems that clearTemp removes and parseResponse adds
     * again.
     */
    public static Vector items = new Vector();
    /**
     * Four popups built in initMenus. playSelected picks index 3 for kind 1 (only while stateFlags
     * bit 1 is set), 2 for kind 2, 1 for a finished item (status 2) and 0 for everything else.
     */
    private PopupMenu[] menus = null;
    /**
     * Holds Object[]{item, new name, old full path}. commandAction sets it just before starting
     * TaskThread 4, and applyRename reads it, so it must be set before applyRename runs.
     */
    private Object pendingEdit = null;
    /**
     * The open tab, 1 to 4, or 0 when setMode closed the tab that was already open. buildPage
     * stores the tab it built here, and paintItem and refreshMenus read it to pick arrows and menu
     * entries.
     */
    public static byte mode = 1;
    /**
     * The tab that was open before the last setMode call. When every tab is closed (mode 0),
     * buildPage puts the focus on this tab's header.
     */
    private byte previousMode = 0;
    /**
     * Cached count of finished kind-0 entries, written only by countPending. paintItem uses it to
     * split the tab 1 and tab 2 badge numbers.
     */
    private static short waitingCount = 0;
    /**
     * Count of kind-2 entries, used for the tab 3 badge. buildPage recounts it, and saveStream and
     * removeByUrl adjust it by one in between.
     */
    private static short completedCount = 0;
    /**
     * Cap on entries of status 0 that are not kind 3. scheduleItem stops as soon as this many are
     * running, and it also sizes that method's candidate array.
     */
    private static int maxConcurrent = 2;
    /**
     * Added to the GT in onAction case 3. commandAction treats it as the confirm action and reads
     * the entered text back.
     */
    private final Command playCommand = new Command(ResourceCache.getString(286), 4, 1);
    /**
     * Buffer-size selector for copyStream. Each call negates it, and the branch it then takes
     * chooses a buffer of 40, 64 or 128 KiB.
     */
    public byte toggle = 0;
    /**
     * The last id handed out. Every new entry takes ++nextId, and saveItems stores the value so
     * ids keep counting after a restart.
     */
    private static int nextId = 0;
    public static String rootDir = "/";
    public static String rootUrl = "/";
    /**
     * Request items waiting to go to the server, guarded by its own monitor in enqueue and
     * workerLoop. initQueues creates it, and workerLoop sets it to null when it exits.
     */
    private Vector taskQueue;
    /**
     * Entries added by addFromLink, kept until a server result names their id or they fail with
     * status 10, so parseResponse can keep showing them in knownItems meanwhile.
     */
    private Vector listedItems;
    /**
     * Kind-1 entries from the last server list. Its size is the tab 4 badge, and parseResponse
     * copies it into items while stateFlags bit 1 is set.
     */
    private static Vector knownItems;
    /**
     * Bit 1: remote list enabled (set by any result code except 2). Bit 2: workerLoop keeps
     * running. Bit 4: a request is in progress (tab 4 arrow image 67). Bit 8: a request has
     * succeeded. Bit 16: requests failed before any success (tab 4 hint text). Bit 32:
     * slow-download warning already shown.
     */
    private static byte stateFlags;
    /**
     * Taken from a code-2 server result. buildPage links to it under tab 4 while the remote list
     * is disabled.
     */
    private String lastFileName;
    /**
     * pendingUrl, pendingName and listCount come from the last server reply, and toRecord sends
     * them back in every type-1 list request.
     */
    private String pendingUrl;
    private String pendingName;
    private int listCount;
    /**
     * pendingPath is the link text and pendingBase the link target that buildPage shows under the
     * tab 4 rows when both are non-empty.
     */
    private String pendingPath;
    private String pendingBase;
    /**
     * The thread started by initQueues. A new one is started whenever this one is missing or no
     * longer alive.
     */
    private Thread workerThread;
    /**
     * A repeating 10-second timer that parseResponse creates while remote entries are unfinished.
     * stopTimer cancels it when tab 4 closes, when every entry is done, or after a minute without
     * user activity.
     */
    private Timer refreshTimer;
    /**
     * Time of the last user action that touches the remote list. onTick stops refreshTimer once 60
     * seconds have passed since then.
     */
    private long lastActivity;
    private Config config = app.getConfig();
    
    /**
     * Reads the layout saveItems writes: a count byte, the nextId short, one fixed record per
     * entry, then a pass of optional post bodies and a pass of kind bytes. The passes must be read
     * in that order because the data has no field markers.
     */
    public static DownloadScreen getInstance() {
        if (instance == null) {
            instance = new DownloadScreen(App.getInstance());
            final Vector items = DownloadScreen.items;
            ByteArrayInputStream encryptedInputStream = null;
            DataInputStream decryptedInputStream = null;
            try {
                byte[] downloadBytes;
                if ((downloadBytes = SettingsStore.loadDownloadBytes()) != null) {
                    encryptedInputStream = new ByteArrayInputStream(downloadBytes);
                    decryptedInputStream = new DataInputStream(encryptedInputStream);
                    // Any entries already in the list are dropped, so the restored list replaces
                    // them rather than adding to them.
                    items.removeAllElements();
                    // The count is read as an unsigned byte, so up to 255 saved items are
                    // restored.
                    final int count = decryptedInputStream.readUnsignedByte();
                    // With a leftover legacyCount and an empty saved list, the restore is recorded
                    // as STAT_RESTORED and legacyCount is reset; every other restore counts as
                    // STAT_QUEUED.
                    if (SettingsStore.legacyCount > 0 && count <= 0) {
                        Network.recordStat(Network.STAT_RESTORED, 1L, true);
                        SettingsStore.legacyCount = 0;
                    }
                    else {
                        Network.recordStat(Network.STAT_QUEUED, 1L, true);
                    }
                    nextId = decryptedInputStream.readShort();
                    for (int i = 0; i < count; ++i) {
                        DownloadItem item;
                        (item = new DownloadItem()).url = decryptedInputStream.readUTF();
                        item.referer = decryptedInputStream.readUTF();
                        item.cookie = decryptedInputStream.readUTF();
                        item.fileName = decryptedInputStream.readUTF();
                        item.id = decryptedInputStream.readShort();
                        item.flags = decryptedInputStream.readByte();
                        item.status = decryptedInputStream.readByte();
                        item.displayName = decryptedInputStream.readUTF();
                        item.directory = decryptedInputStream.readUTF();
                        item.bytesDone = decryptedInputStream.readLong();
                        item.totalBytes = decryptedInputStream.readLong();
                        items.addElement(item);
                    }
                    // Second pass: a length of 0 means no body and no content type follows, which
                    // matches saveItems writing them only for bodies of 1 to 2048 bytes.
                    for (int i = 0; i < count; ++i) {
                        final DownloadItem item2 = (DownloadItem) items.elementAt(i);
                        final int int1;
                        if ((int1 = decryptedInputStream.readInt()) > 0) {
                            item2.postBody = null;
                            item2.postBody = new byte[int1];
                            decryptedInputStream.readFully(item2.postBody);
                            item2.contentType = decryptedInputStream.readUTF();
                        }
                    }
                    // Third pass: one kind byte per entry. A stored 1 leaves the entry's default
                    // kind. The loop bound is items.size(), which equals count here because the
                    // list was cleared first.
                    for (int i = 0; i < items.size(); ++i) {
                        final DownloadItem item2 = (DownloadItem) items.elementAt(i);
                        final byte kind;
                        if ((kind = decryptedInputStream.readByte()) != 1) {
                            item2.kind = kind;
                        }
                    }
                }
                else if (SettingsStore.legacyCount > 0) {
                    Network.recordStat(Network.STAT_RESTORED, 1L, true);
                    SettingsStore.legacyCount = 0;
                }
            }
            catch (Exception ex2) {}
            finally {
                StringUtil.closeQuietly((InputStream) decryptedInputStream);
                StringUtil.closeQuietly(encryptedInputStream);
            }
        }
        return DownloadScreen.instance;
    }
    
    /**
     * Sets the soft-key commands and the options menu, then builds the four popups that
     * playSelected shows. The second argument of each entry is the action code that onAction(byte)
     * switches on, for example -99 opens the name input page and 106 opens the player.
     */
    public final void initMenus() {
        // The tag -1 command doubles as cursorIcon. onIconChanged compares against this exact
        // object to rebuild the options menu instead of passing the key on.
        super.cursorIcon = new TaggedCommand(ResourceCache.getString(282), (short)(-1));
        super.hintIcon = new TaggedCommand(ResourceCache.getString(376), (short)24);
        super.icon = cursorIcon;
        super.label = hintIcon;
        this.refreshMenus();
        this.menus = new PopupMenu[4];
        for (int j = 0; j < 4; ++j) {
            this.menus[j] = new PopupMenu(-115);
        }
        this.menus[0].addEntry(ResourceCache.getString(577), 10);
        this.menus[0].addEntry(ResourceCache.getString(578), 11);
        this.menus[0].addItem(ResourceCache.getString(602), 19);
        this.menus[0].addItem(ResourceCache.getString(585), 1);
        this.menus[0].addEntry(ResourceCache.getString(580), 13);
        this.menus[1].addEntry(ResourceCache.getString(601), 34);
        this.menus[1].addEntry(ResourceCache.getString(529), 3);
        this.menus[1].addEntry(ResourceCache.getString(585), 1);
        this.menus[1].addEntry(ResourceCache.getString(580), 13);
        this.menus[2].addEntry(ResourceCache.getString(524), 65);
        this.menus[2].addEntry(ResourceCache.getString(529), 3);
        this.menus[2].addEntry(ResourceCache.getString(530), 68);
        this.menus[2].addEntry(ResourceCache.getString(580), 13);
        this.menus[3].addEntry(ResourceCache.getString(263), 106);
        this.menus[3].addEntry(ResourceCache.getString(264), 4);
        this.menus[3].addEntry(ResourceCache.getString(624), 5);
        this.menus[3].addEntry(ResourceCache.getString(620), 6);
        this.menus[3].addEntry(ResourceCache.getString(622), -99);
        this.menus[3].addEntry(ResourceCache.getString(580), 13);
    }
    
    /**
     * Serialises items in the layout getInstance reads back. Kind-1 items are skipped in all three
     * passes. The header count subtracts the number of kind-1 items in the vector, so it matches
     * the records written.
     */
    public static final void saveItems(final Vector vector, final boolean b) {
        ByteArrayOutputStream out = null;
        DataOutputStream encryptedOutputStream = null;
        try {
            if (vector != null) {
                out = new ByteArrayOutputStream();
                encryptedOutputStream = new DataOutputStream(out);
                // Counts kind-1 entries first, so the header count written next equals the number
                // of records the later passes emit.
                int n = 0;
                for (int i = 0; i < vector.size(); ++i) {
                    if (((DownloadItem) vector.elementAt(i)).kind == 1) {
                        ++n;
                    }
                }
                encryptedOutputStream.writeByte(vector.size() - n);
                encryptedOutputStream.writeShort(DownloadScreen.nextId);
                for (int i = 0; i < vector.size(); ++i) {
                    final DownloadItem downloadItem;
                    if ((downloadItem = (DownloadItem) vector.elementAt(i)).kind != 1) {
                        encryptedOutputStream.writeUTF(StringUtil.sanitize(downloadItem.url));
                        encryptedOutputStream.writeUTF(StringUtil.sanitize(downloadItem.referer));
                        encryptedOutputStream.writeUTF(StringUtil.sanitize(downloadItem.cookie));
                        encryptedOutputStream.writeUTF(StringUtil.sanitize(downloadItem.fileName));
                        encryptedOutputStream.writeShort(downloadItem.id);
                        encryptedOutputStream.writeByte(downloadItem.flags);
                        // Statuses of 0 or below (running or queued) are stored as 1. A restored
                        // entry therefore has no running status without a task behind it, and
                        // scheduleItem and hasActive do not count it.
                        encryptedOutputStream.writeByte((downloadItem.status <= 0) ? 1 : (int) downloadItem.status);
                        encryptedOutputStream.writeUTF(StringUtil.sanitize(downloadItem.displayName));
                        encryptedOutputStream.writeUTF(StringUtil.sanitize(downloadItem.directory));
                        encryptedOutputStream.writeLong(downloadItem.bytesDone);
                        encryptedOutputStream.writeLong(downloadItem.totalBytes);
                    }
                }
                for (int j = 0; j < vector.size(); ++j) {
                    final DownloadItem downloadItem2;
                    if ((downloadItem2 = (DownloadItem) vector.elementAt(j)).kind != 1) {
                        // Null bodies and bodies over 2048 bytes are stored with length 0 and are
                        // dropped on restore. For example, a 3000-byte body writes 0 and no
                        // content type, and a 500-byte body writes 500, the bytes and the content
                        // type.
                        encryptedOutputStream.writeInt((downloadItem2.postBody == null || downloadItem2.postBody.length > 2048) ? 0 : downloadItem2.postBody.length);
                        if (downloadItem2.postBody != null && downloadItem2.postBody.length > 0 && downloadItem2.postBody.length <= 2048) {
                            encryptedOutputStream.write(downloadItem2.postBody);
                            encryptedOutputStream.writeUTF(StringUtil.sanitize(downloadItem2.contentType));
                        }
                    }
                }
                for (int k = 0; k < vector.size(); ++k) {
                    final DownloadItem downloadItem3;
                    if ((downloadItem3 = (DownloadItem) vector.elementAt(k)).kind != 1) {
                        encryptedOutputStream.writeByte(downloadItem3.kind);
                    }
                }
                // The flag b is passed unchanged to SettingsStore.saveStoreE. Any exception before
                // this point means nothing is stored.
                SettingsStore.saveStoreE(out.toByteArray(), b);
            }
        }
        catch (Exception ex3) {}
        finally {
            StringUtil.closeQuietly((OutputStream)encryptedOutputStream);
            StringUtil.closeQuietly(out);
        }
    }
    
    /**
     * Listener callback: rebuilds the given page always with tab 1 open.
     */
    public final void onListenerChanged(final Page page) {
        this.buildPage(page, 1);
    }
    
    /**
     * A key goes to the visible options menu first, then to the app's overlay menu. Otherwise only
     * the soft keys are refreshed. The return value tells whether a menu used the key.
     */
    public final boolean onKey(final int selection, final int n) {
        boolean b = false;
        if (this.menu != null && this.menu.visible) {
            b = this.menu.handleKey(selection, n);
        }
        else if (this.app.overlayMenu != null && this.app.overlayMenu.visible) {
            b = this.app.overlayMenu.handleKey(selection, n);
        }
        else {
            this.refreshView();
        }
        return b;
    }
    
    /**
     * Routes events by code. 8 and -2035 try to play or act on the focused node and fall through
     * to the pane when nothing handled them. -2003 opens the item popup, -8 deletes or leaves, and
     * -7/-6 press a soft key, but only when n2 is 2.
     */
    public final void onData(final int n, final int n2, final int[] array) {
        switch (n) {
            case 8:
            case -2035: {
                // For code 8 only n2 == 2 counts; any other n2 breaks out of the switch without
                // reaching the pane. Code 8 is also ignored unless App.currentKeyCode is 8.
                if (8 == n) {
                    if (n2 != 2) {
                        break;
                    }
                    if (n != App.currentKeyCode) {
                        return;
                    }
                }
                boolean b;
                if (8 == n && this.isPlayable()) {
                    this.openPlayer();
                    b = true;
                }
                else {
                    // Code -2035, or code 8 on a non-playable row, goes to handlePlay. Its false
                    // result (for example on a type-60 node) lets the switch fall into default.
                    b = this.handlePlay();
                }
                if (b) {
                    return;
                }
            }
            // not handled: falls through to the pane
            default: {
                this.app.getCurrentPane().processEvent(n, n2, array);
                this.refreshView();
                break;
            }
            case -2003: {
                this.playSelected();
                return;
            }
            // With no item focused, this leaves the screen through resetNavigation and enables
            // action 2359418. With an item focused, it runs action 13, which removes or plays the
            // item.
            case -8: {
                if (!this.hasSelection()) {
                    this.app.resetNavigation();
                    App.getInstance().enableAction(2359418);
                    this.app.flushRepaint();
                    return;
                }
                this.onAction((byte)13);
                return;
            }
            case -7: {
                if (n2 == 2) {
                    this.onIconChanged(this.app.getSoftKey(3));
                    return;
                }
                break;
            }
            case -6: {
                if (n2 == 2) {
                    this.onIconChanged(this.app.getSoftKey(1));
                    return;
                }
                break;
            }
        }
    }
    
    /**
     * True only for a kind-1 entry whose name ends in .mp3, .3gp or .mp4; for kind 1, describeItem
     * places fileName at index 3. The null check comes before isMediaFile, so describeItem's
     * all-null result for no selection is never tested.
     */
    public final boolean isPlayable() {
        final DownloadItem downloadItem;
        final String[] describeItem = describeItem(downloadItem = this.getSelected());
        return downloadItem != null && downloadItem.kind == 1 && isMediaFile(describeItem[3]);
    }
    
    /**
     * The middle soft key shows the play label only on tab 4 with a type-55 row focused whose name
     * is a media file, and action 8 is enabled in that case. In every other case the middle key is
     * cleared and the outer two keep their commands.
     */
    public final void refreshView() {
        final byte[] selectedPayload;
        if ((selectedPayload = this.selectedPayload()) != null && selectedPayload[0] == 55 && mode == 4) {
            if (isMediaFile(describeItem(this.getSelected())[3])) {
                this.app.setSoftKeys(this.app.getSoftKey(1), new TaggedCommand(ResourceCache.getString(263), (short)(-1)), this.app.getSoftKey(3));
                this.app.enableAction(8);
            }
            else {
                this.app.setSoftKeys(this.app.getSoftKey(1), null, this.app.getSoftKey(3));
            }
        }
        else {
            this.app.setSoftKeys(this.app.getSoftKey(1), null, this.app.getSoftKey(3));
        }
        this.app.flushRepaint();
    }
    
    /**
     * Dispatches on the focused node type. 55 opens the item popup, 56 opens or closes the tab
     * stored in the header's record, and 60 goes to Config.openRow. Case 60 leaves the result
     * false, so onData still passes the event to the pane.
     */
    private boolean handlePlay() {
        boolean b = false;
        final Page currentPage = this.app.navigator.getCurrentItem();
        final byte[] selectedPayload;
        if ((selectedPayload = this.selectedPayload()) != null) {
            switch (selectedPayload[0]) {
                case 55: {
                    this.playSelected();
                    b = true;
                    break;
                }
                case 56: {
                    // For a type-56 header, the record is the byte[]{tab} that buildPage passed to
                    // Pane.addElement, so index 0 is the tab number.
                    this.setMode(((byte[]) this.lookupRecord(this.selectedPayload()))[0]);
                    b = true;
                    break;
                }
                case 60: {
                    final Object record = this.lookupRecord(selectedPayload);
                    App.getInstance().getConfig().openRow(currentPage, selectedPayload, record);
                    break;
                }
            }
        }
        return b;
    }
    
    /**
     * Returns null when the navigator has no current page. Otherwise byte 0 of the result is the
     * node type (55 row, 56 tab header, 60 link row) that most callers switch on.
     */
    private byte[] selectedPayload() {
        final Page currentPage;
        if ((currentPage = this.app.navigator.getCurrentItem()) == null) {
            return null;
        }
        return currentPage.cursorBytes();
    }
    
    /**
     * Reads an int attribute from the node bytes and uses it as an index into the page's catalogs.
     * getSelected and handlePlay cast the result to the int[] or byte[] that buildPage handed to
     * Pane.addElement.
     */
    private Object lookupRecord(final byte[] array) {
        final Page currentPage = this.app.navigator.getCurrentItem();
        final int int1 = ByteUtil.readIntAttr(array, Pane.DEFAULT_FLAGS, 0);
        return currentPage.catalogs.elementAt(int1);
    }
    
    /**
     * Chooses the popup from the entry's kind and status, in this order: kind 1, kind 2, finished,
     * then the default. For kind 1 nothing is shown while the remote list is disabled.
     * notifyChanged runs even then.
     */
    public final void playSelected() {
        final DownloadItem downloadItem;
        if ((downloadItem = this.getSelected()) != null) {
            final Page currentItem = this.app.getCurrentPane().getCurrentItem();
            if (downloadItem.kind == 1) {
                if (StringUtil.hasFlag(DownloadScreen.stateFlags, 1)) {
                    this.app.showMenu(this.menus[3], currentItem);
                }
            }
            else if (downloadItem.kind == 2) {
                this.app.showMenu(this.menus[2], currentItem);
            }
            else if (downloadItem.status == 2) {
                this.app.showMenu(this.menus[1], currentItem);
            }
            else {
                this.app.showMenu(this.menus[0], currentItem);
            }
            this.notifyChanged();
        }
    }
    
    /**
     * Case-insensitive suffix test on the full name, so "CLIP.MP4" matches and a null name is
     * passed to endsWithIgnoreCase as is.
     */
    private static boolean isMediaFile(final String s) {
        return StringUtil.endsWithIgnoreCase(s, ".mp3") || StringUtil.endsWithIgnoreCase(s, ".3gp") || StringUtil.endsWithIgnoreCase(s, ".mp4");
    }
    
    /**
     * Also caches the count in waitingCount, which paintItem uses for the tab badges. Counts
     * finished downloads (status 2, kind 0).
     */
    private static short countPending() {
        // Reset before the scan, so the cached value is always a fresh count and never a running
        // total.
        DownloadScreen.waitingCount = 0;
        for (int i = 0; i < DownloadScreen.items.size(); ++i) {
            final DownloadItem downloadItem;
            if ((downloadItem = (DownloadItem) DownloadScreen.items.elementAt(i)).status == 2 && downloadItem.kind == 0) {
                ++DownloadScreen.waitingCount;
            }
        }
        return DownloadScreen.waitingCount;
    }
    
    /**
     * Builds the whole list page for tab n: it refreshes the badge counts, adds the four headers
     * in display order, adds rows only under the header whose tab equals n, chooses the focused
     * node, and appends the page links. Any exception is swallowed, which can leave a partly built
     * page on screen.
     */
    private void buildPage(final Page page, final int n) {
        try {
            countPending();
            DownloadScreen.completedCount = 0;
            for (int i = 0; i < DownloadScreen.items.size(); ++i) {
                if (((DownloadItem) DownloadScreen.items.elementAt(i)).kind == 2) {
                    ++DownloadScreen.completedCount;
                }
            }
            // Stored before layout so that paintItem and refreshMenus, which read mode later,
            // match the tab built here. An n of 0 builds the headers only.
            DownloadScreen.mode = (byte)n;
            page.setStateBit(11);
            page.setStateBit(9);
            page.setStateBit(15);
            page.setStateBit(25);
            page.stateFlags |= 0x8;
            page.addFlags(2);
            page.startLoading();
            // The page's current node is kept before rows are added, so the final focusNode call
            // addresses the same node with the index chosen below.
            final ByteUtil[] array = { page.currentNode };
            final int[] array2 = { -1 };
            final int width = App.getInstance().getWidth();
            // Header height. The same value is later used as the height of the extra link row.
            final int computeWidth = Pane.rowHeight(24);
            // This is the display order of the tabs, not their numbers. paintItem indexes its icon
            // and label tables by tab-1.
            final byte[] array3 = { 1, 2, 4, 3 };
            for (int i = 0; i < array3.length; ++i) {
                final CssStyle cssStyle = new CssStyle();
                cssStyle.set(60, 115, (byte)16);
                page.setStyle(cssStyle);
                Pane.addElement(page, 56, width, computeWidth, new byte[] { array3[i] });
                // Focus goes to the open tab's header, or with all tabs closed to the previously
                // open one, unless a row index remembered in index is pending. currentNode.count -
                // 1 is the node just added. Only the first match is kept because of the -1 check.
                if (this.index == -1 && (n == array3[i] || (n == 0 && this.previousMode == array3[i])) && array2[0] == -1) {
                    array2[0] = page.currentNode.count - 1;
                }
                if (n == array3[i]) {
                    final byte b = array3[i];
                    final int[] array4 = array2;
                    final byte b2 = b;
                    final Page page3 = page;
                    final DownloadScreen downloadScreen = this;
                    page3.fontStyle = App.defaultFontStyle;
                    if (DownloadScreen.items != null) {
                        // Tab 4 with the remote list disabled shows no rows, only a text block
                        // with an "ext:wo:" link built from lastFileName, and only when that name
                        // is non-empty.
                        if (b2 == 4 && !StringUtil.hasFlag(DownloadScreen.stateFlags, 1)) {
                            if (StringUtil.isNotEmpty(downloadScreen.lastFileName)) {
                                final CssStyle cssStyle2 = new CssStyle();
                                cssStyle2.set(0, SettingsStore.colorTable[403], (byte)17);
                                page3.setStyle(cssStyle2);
                                page3.beginBlock();
                                page3.addText(StringUtil.concat(ResourceCache.getString(625), " "));
                                page3.openAnchor(new StringBuffer("ext:wo:").append(downloadScreen.lastFileName).toString(), null);
                                page3.addText(StringUtil.concat(ResourceCache.getString(626), "/", ResourceCache.getString(627)));
                                page3.closeAnchor();
                                page3.addText(StringUtil.concat(" ", ResourceCache.getString(629)));
                                page3.endBlock();
                            }
                        }
                        else {
                            final int size = DownloadScreen.items.size();
                            final int width2 = App.getInstance().getWidth();
                            int n3 = 0;
                            for (int j = 0; j < size; ++j) {
                                final DownloadItem downloadItem;
                                if ((downloadItem = (DownloadItem) DownloadScreen.items.elementAt(j)) != null) {
                                    // Row filter: kind 0 unfinished goes under tab 1, kind 0
                                    // finished under tab 2, kind 1 under tab 4, and kind 2 under
                                    // tab 3. Kind-3 entries match no tab and are never listed.
                                    if ((downloadItem.kind == 0 && ((b2 == 1 && downloadItem.status != 2) || (b2 == 2 && downloadItem.status == 2))) || (downloadItem.kind == 1 && b2 == 4) || (downloadItem.kind == 2 && b2 == 3)) {
                                        // Finished rows are shorter. With a 16-pixel font, a
                                        // finished row is (16*3+8)/2 = 28 and any other row is
                                        // 16*2+12 = 44.
                                        final int n4 = (downloadItem.status == 2) ? ((StringUtil.fontHeight(App.defaultFontStyle) * 3 + 8) / 2) : ((StringUtil.fontHeight(App.defaultFontStyle) << 1) + 12);
                                        final CssStyle cssStyle3;
                                        (cssStyle3 = new CssStyle()).set(60, 115, (byte)16);
                                        cssStyle3.set(32, 1000, (byte)9);
                                        cssStyle3.set(36, 29, (byte)16);
                                        cssStyle3.set(28, SettingsStore.colorTable[215], (byte)17);
                                        page3.setStyle(cssStyle3);
                                        // The row keeps only int[]{id}. paintItem looks the entry
                                        // up by that id on every draw, so an entry removed after
                                        // the build simply draws nothing.
                                        Pane.addElement(page3, 55, width2, n4, new int[] { downloadItem.id });
                                        ++n3;
                                    }
                                    // Checked for every entry, added or not, so a row index
                                    // remembered by removeOrCancel or beforeBatch takes the focus
                                    // as soon as the node count reaches it, and is then cleared.
                                    if (downloadScreen.index != -1 && downloadScreen.index == page3.currentNode.count - 1) {
                                        array4[0] = downloadScreen.index;
                                        downloadScreen.index = -1;
                                    }
                                }
                            }
                            // When the remembered index lies past the last row (for example, the
                            // last row was just removed), the focus goes to the last row added.
                            if (downloadScreen.index != -1 && array4[0] == -1 && n3 > 0) {
                                array4[0] = page3.currentNode.count - 1;
                            }
                            // On tab 4, the pendingPath text linked to "ext:wo:" plus pendingBase
                            // follows the rows when the server supplied both.
                            if (b2 == 4 && StringUtil.isNotEmpty(downloadScreen.pendingBase) && StringUtil.isNotEmpty(downloadScreen.pendingPath)) {
                                page3.newLine();
                                page3.openAnchor(new StringBuffer("ext:wo:").append(downloadScreen.pendingBase).toString(), null);
                                page3.addText(downloadScreen.pendingPath);
                                page3.closeAnchor();
                            }
                        }
                    }
                }
            }
            // Falls back to node 0 when no index was chosen, the index is beyond the node count,
            // or the node there cannot take the focus.
            if (array2[0] == -1 || array2[0] >= page.currentNode.count || !Page.isSelectableType(Page.nodeBytes(page.currentNode, array2[0])[0])) {
                array2[0] = 0;
            }
            // Cleared after every build, so a remembered row affects only the next layout.
            this.index = -1;
            // The extra link row and the "nlp_dlpage" links appear only while the app cache holds
            // that key; the "lp_download" links below are always added.
            if (this.app.getCache().get("nlp_dlpage") != null) {
                final CssStyle cssStyle4 = new CssStyle();
                cssStyle4.set(60, 115, (byte)16);
                page.setStyle(cssStyle4);
                Config.appendLinkRow(page, "ext:lp:92", null, ResourceCache.getString(416), 1, computeWidth);
                final Config pageConfig = this.app.getConfig();
                this.app.getCurrentPane();
                pageConfig.addPageLink(page, "nlp_dlpage", this.app);
                page.endBlock();
            }
            final Config pageConfig = this.app.getConfig();
            this.app.getCurrentPane();
            pageConfig.addPageLink(page, "lp_download", this.app);
            page.finishLayout();
            page.setTitleText(ResourceCache.getString(576));
            page.setUrl("ext:lp:lp_dw_manager");
            page.bytecodeTable.focusNode(array[0], array2[0], 0);
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Static draw callback. array[0] is the node type, array2 holds x, y, width and height, and o
     * is the record buildPage attached. Type 55 draws an entry row, 56 a tab header, and 60 is
     * drawn by Config.
     */
    public static final void paintItem(final OffsetGraphics finalImage, final Page page, final byte[] array, final int[] array2, final Object o) {
        switch (array[0]) {
            case 55: {
                finalImage.saveFontState();
                try {
                    // The row is painted one pixel shorter than its height. Text starts 6 pixels
                    // below the top. For h = 44, the painted height is 43, fullHeight is 33 and
                    // halfHeight is 16; finished rows use fullHeight for their single text line.
                    int x = array2[0];
                    final int y = array2[1];
                    int w = array2[2];
                    final int h = array2[3] - 1;
                    final int textY = y + 6;
                    final int fullHeight = h - 12 + 2;
                    final int halfHeight = fullHeight >> 1;
                    final DownloadItem selected;
                    // Nothing is drawn when no entry has the row's id, for example after it was
                    // removed and before the page was rebuilt.
                    if ((selected = findById(((int[]) o)[0])) != null) {
                        final int[] colorTable = SettingsStore.colorTable;
                        final String[] describeItem = describeItem(selected);
                        long progressWidth = 0L;
                        // The bar colour depends on status: 0 uses slot 488, 1 uses 489, and any
                        // other status keeps 217.
                        int barColor = colorTable[217];
                        final int restColor = colorTable[213];
                        switch (selected.status) {
                            case 0: {
                                barColor = colorTable[488];
                                break;
                            }
                            case 1: {
                                barColor = colorTable[489];
                                break;
                            }
                            default:
                                break;
                        }
                        switch (selected.kind) {
                            case 0: {
                                if (selected.status != 2 && selected.totalBytes > 0L) {
                                    // Both sizes are divided by 4 before w*done, which keeps the
                                    // product smaller; total is clamped to at least 1. For w =
                                    // 200, done = 500000 and total = 1000000: 200*125000/250000 =
                                    // 100 pixels of bar.
                                    final long done = selected.bytesDone >> 2;
                                    long total;
                                    if ((total = selected.totalBytes >> 2) == 0L) {
                                        total = 1L;
                                    }
                                    progressWidth = w * done / total;
                                }
                                break;
                            }
                            case 1: {
                                // Remote entries use a 0 to 100 percentage: progress 40 on a
                                // 200-pixel row gives 80 pixels. Status 4 draws no bar.
                                if (selected.status != 4) {
                                    progressWidth = selected.progress * w / 100;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if (progressWidth > 0L) {
                            finalImage.setColor(barColor);
                            finalImage.fillRect(x, y, (int)progressWidth, h);
                        }
                        finalImage.setColor(restColor);
                        // The part of the row not covered by the bar is always filled with
                        // restColor, so the whole row is repainted every time.
                        finalImage.fillRect(x + (int)progressWidth, y, w - (int)progressWidth, h);
                        final Image image;
                        // Icon 28 is drawn 2 pixels from the left edge and centred vertically
                        // unless it is taller than the row. x and w then move past it so the text
                        // starts after the icon.
                        if ((image = ResourceCache.getImage(28)) != null) {
                            final int imageWidth = image.getWidth() + 2;
                            final int imageY = (image.getHeight() > h) ? y : (y + (h - image.getHeight() >> 1));
                            finalImage.drawImageWithOverlay(image, App.getBackgroundColor(), x + 2, imageY, 20);
                            x += imageWidth;
                            w -= imageWidth;
                        }
                        int statusWidth = 0;
                        if (describeItem != null) {
                            // The status text is shortened to the screen width minus 100. Its
                            // width plus 12 is the space kept free when the name is drawn later.
                            describeItem[0] = StringUtil.ellipsize(describeItem[0], App.getInstance().getWidth() - 100, StringUtil.getFontIndex(finalImage.getFont()), "");
                            statusWidth = StringUtil.textWidth(StringUtil.getFontIndex(finalImage.getFont()), describeItem[0]);
                        }
                        statusWidth += 12;
                        // Kind-1 rows colour their status text by status group: 4; 6 and 8; 7 and
                        // 10; 11 and 13. Every other case uses slot 219.
                        int textColor = colorTable[219];
                        if (selected.kind == 1) {
                            switch (selected.status) {
                                case 4: {
                                    textColor = colorTable[399];
                                    break;
                                }
                                case 6:
                                case 8: {
                                    textColor = colorTable[398];
                                    break;
                                }
                                case 7:
                                case 10: {
                                    textColor = colorTable[401];
                                    break;
                                }
                                case 11:
                                case 13: {
                                    textColor = colorTable[400];
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        finalImage.setColor(textColor);
                        finalImage.setFontStyle(App.defaultFontStyle);
                        finalImage.drawAlignedText(describeItem[0], x, textY, w - 12, (selected.status == 2) ? fullHeight : halfHeight, 3, 2);
                        // The name is drawn in colour slot 490 when the status is 3, otherwise in
                        // 219.
                        finalImage.setColor((selected.status == 3) ? colorTable[490] : colorTable[219]);
                        if (describeItem[3] != null) {
                            final String s = describeItem[3];
                            final int nameWidth = w - statusWidth - 4;
                            // The last five characters, prefixed with "...", are passed to
                            // drawWrappedText as its ending text. For example, "song_final.mp3"
                            // gives "...l.mp3". Names of five characters or fewer pass an empty
                            // ending.
                            String concat = "";
                            if (s.length() > 5) {
                                concat = StringUtil.concat("...", s.substring(s.length() - 5));
                            }
                            finalImage.drawWrappedText(s, x + 4, textY, nameWidth, (selected.status == 2) ? fullHeight : halfHeight, 1, 2, concat, true, 0);
                        }
                        // Unfinished rows add the size text and, when present, the time text. A
                        // finished remote media entry (kind 1, status 4) also gets an arrow right
                        // after the size text.
                        if (selected.status != 2) {
                            finalImage.drawAlignedText(describeItem[1], x + 4, y, w - 4, h, 1, 3);
                            if (StringUtil.isNotEmpty(describeItem[2])) {
                                StringUtil.textWidth(StringUtil.getFontIndex(finalImage.getFont()), describeItem[2]);
                                finalImage.drawAlignedText(describeItem[2], x, y, w - 12, h, 3, 3);
                                if (selected.kind == 1 && selected.status == 4 && isMediaFile(describeItem[3])) {
                                    final int arrowSize = StringUtil.fontHeight(App.defaultFontStyle) + 2;
                                    final int textWidth = StringUtil.textWidth(StringUtil.getFontIndex(finalImage.getFont()), describeItem[1]);
                                    finalImage.setColor(colorTable[399]);
                                    finalImage.drawRightArrow(x + 4 + textWidth + 2, textY + arrowSize, arrowSize, arrowSize);
                                }
                            }
                        }
                    }
                }
                catch (Exception ex4) {
                    return;
                }
                finally {
                    finalImage.restoreFontState();
                }
                return;
            }
            case 56: {
                try {
                    final int x = array2[0];
                    final int y = array2[1];
                    final int w = array2[2];
                    final int h = array2[3];
                    int padding = 2;
                    // The clip spans the full screen width and starts 2 pixels above the header,
                    // so the selection band drawn 4 pixels above the row is partly visible.
                    // restoreClip in the finally block undoes it.
                    finalImage.saveClip();
                    finalImage.setClipRect(x - finalImage.originX, y - 2, App.getInstance().getWidth(), h + 2);
                    final byte tab = ((byte[]) o)[0];
                    final int[] colorTable = SettingsStore.colorTable;
                    finalImage.setFontStyle(App.defaultFontStyle);
                    finalImage.setColor(colorTable[197]);
                    finalImage.drawLine(x, y, x + w - 1, y);
                    finalImage.fillColorBands(colorTable, x, y + 1, w, h - 3, 198, 4);
                    finalImage.setColor(colorTable[202]);
                    finalImage.drawLine(x, y + h - 2, x + w - 1, y + h - 2);
                    finalImage.setColor(colorTable[203]);
                    finalImage.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
                    int hintColor = SettingsStore.colorTable[397];
                    // For the focused header, the selection band is painted behind it and the hint
                    // text colour switches to slot 326.
                    if (page.equalsValue(o)) {
                        Pane.paintSelection(finalImage, 0 - finalImage.originX, y - 4, App.getInstance().getWidth(), h + 4);
                        hintColor = SettingsStore.colorTable[326];
                    }
                    if (!DeviceProfile.isSmallScreen()) {
                        padding += 7;
                    }
                    // Icon and label tables are indexed by tab - 1. Tab 1 uses image 5 and string
                    // 593, tab 4 uses image 64 and string 602. A tab outside 1 to 4 throws and
                    // ends this header's paint.
                    final Image image = ResourceCache.getImage((new int[] { 5, 6, 26, 64 })[tab - 1]);
                    final int imageX = x + padding;
                    if (image != null) {
                        final int imageY = (image.getHeight() > h) ? y : (y + (h - image.getHeight() >> 1));
                        finalImage.drawImageWithOverlay(image, App.getBackgroundColor(), imageX, imageY, 20);
                    }
                    final String label = ResourceCache.getString((new int[] { 593, 594, 379, 602 })[tab - 1]);
                    final int knownCount = (DownloadScreen.knownItems == null) ? 0 : DownloadScreen.knownItems.size();
                    final int[] counts = new int[4];
                    // activeCount ends up as the number of kind-0 entries, since kinds 1, 2 and 3
                    // are subtracted. With 5 kind-0 entries of which 2 are finished, tab 1 shows
                    // [3] and tab 2 shows [2].
                    int activeCount = DownloadScreen.items.size();
                    for (int i = 0; i < DownloadScreen.items.size(); ++i) {
                        switch (((DownloadItem) DownloadScreen.items.elementAt(i)).kind) {
                            case 1:
                            case 2:
                            case 3:
                                --activeCount;
                                break;
                            default:
                                break;
                        }
                    }
                    // Badges use the counts cached by the last countPending and buildPage calls,
                    // so they can lag behind items until the next rebuild.
                    counts[0] = activeCount - DownloadScreen.waitingCount;
                    counts[1] = DownloadScreen.waitingCount;
                    counts[2] = DownloadScreen.completedCount;
                    counts[3] = knownCount;
                    final String title = new StringBuffer().append(label).append("[").append(counts[tab - 1]).append("]").toString();
                    final int textX = imageX + ((image == null) ? 0 : image.getWidth()) + 4;
                    finalImage.setColor(page.equalsValue(o) ? colorTable[204] : colorTable[196]);
                    finalImage.drawAlignedText(title, textX, y, w - (textX - x), h, 1, 2);
                    Image arrow;
                    // The open tab 4, while a request runs (bit 4), shows image 67. Otherwise the
                    // open tab shows 34 and a closed one 36. The failure hint appears only on the
                    // open tab 4 with bit 16 set and no request running.
                    if (DownloadScreen.mode == 4 && tab == 4 && StringUtil.hasFlag(DownloadScreen.stateFlags, 4)) {
                        arrow = SettingsStore.getLargeImage(67);
                    }
                    else {
                        arrow = SettingsStore.getLargeImage((DownloadScreen.mode != tab) ? 36 : 34);
                        if (DownloadScreen.mode == 4 && tab == 4 && StringUtil.hasFlag(DownloadScreen.stateFlags, 16)) {
                            final String hint = new StringBuffer().append(ResourceCache.getString(628)).append("...").toString();
                            final int hintX = textX + StringUtil.textWidth(App.defaultFontStyle, title) + padding;
                            finalImage.setColor(hintColor);
                            finalImage.drawAlignedText(hint, hintX, y, w - (hintX - x) - (arrow.getWidth() + (padding << 1)), h, 3, 2);
                        }
                    }
                    // The arrow is placed 4 pixels from the right edge, or 2 pixels on small
                    // screens, at half the header height.
                    int arrowX = x + w - 4;
                    if (DeviceProfile.isSmallScreen()) {
                        arrowX = x + w - 2;
                    }
                    final int arrowY = y + (h >> 1);
                    if (arrow != null) {
                        finalImage.drawImage2(arrow, arrowX, arrowY, 10);
                    }
                }
                catch (Exception ex3) {
                    return;
                }
                finally {
                    finalImage.restoreClip();
                }
                return;
            }
            case 60: {
                App.getInstance().getConfig().drawItem(finalImage, page, array, array2, o);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Returns {status text, size text, time text, name}, all null for a null entry. Kind 0 and
     * kind 1 each have their own status wording; other kinds get empty texts and a name only for
     * kind 2.
     */
    private static final String[] describeItem(final DownloadItem downloadItem) {
        final String[] array = new String[4];
        if (downloadItem != null) {
            String formatBytes;
            if (downloadItem.kind == 0) {
                switch (downloadItem.status) {
                    case -1: {
                        formatBytes = ResourceCache.getString(581);
                        break;
                    }
                    case 0: {
                        // Status 0 shows the live speed. copyStream stores speed as bytes per
                        // millisecond, which reads roughly as kilobytes per second: 150 shows
                        // "150K/S".
                        formatBytes = new StringBuffer().append(downloadItem.speed).append("K/S").toString();
                        break;
                    }
                    case 1: {
                        formatBytes = ResourceCache.getString(582);
                        break;
                    }
                    case 2: {
                        formatBytes = StringUtil.formatSize(downloadItem.totalBytes);
                        break;
                    }
                    default: {
                        formatBytes = ResourceCache.getString(583);
                        break;
                    }
                }
            }
            else if (downloadItem.kind == 1) {
                switch (downloadItem.status) {
                    case 4: {
                        formatBytes = ResourceCache.getString(603);
                        break;
                    }
                    case 5: {
                        formatBytes = new StringBuffer().append(ResourceCache.getString(604)).append("...").toString();
                        break;
                    }
                    case 6: {
                        formatBytes = new StringBuffer().append(ResourceCache.getString(605)).append("...").toString();
                        break;
                    }
                    case 7: {
                        final byte b;
                        // Status 7 reads byte 3 of the task's byte[], which parseResponse fills
                        // from reply child 2. A value of 2 picks string 632; any other value is
                        // shown in brackets after string 606, for example "(3)".
                        formatBytes = ((b = ((byte[])((Object[])downloadItem.task)[1])[3]) == 2) ? ResourceCache.getString(632)
                                : StringUtil.concat(ResourceCache.getString(606), "(", String.valueOf(b), ")");
                        break;
                    }
                    case 8: {
                        formatBytes = new StringBuffer().append(ResourceCache.getString(631)).append("...").toString();
                        break;
                    }
                    case 9: {
                        formatBytes = new StringBuffer().append(ResourceCache.getString(607)).append("...").toString();
                        break;
                    }
                    case 11: {
                        formatBytes = new StringBuffer().append(ResourceCache.getString(609)).append("...").toString();
                        break;
                    }
                    case 12: {
                        formatBytes = new StringBuffer().append(ResourceCache.getString(610)).append("...").toString();
                        break;
                    }
                    case 13: {
                        formatBytes = new StringBuffer().append(ResourceCache.getString(611)).append("...").toString();
                        break;
                    }
                    default: {
                        formatBytes = ResourceCache.getString(608);
                        break;
                    }
                }
            }
            else {
                formatBytes = "";
            }
            array[0] = formatBytes;
            String string;
            // Kind 0 unfinished shows "done/total " when the total is known, otherwise only the
            // bytes done. Finished entries show no size line.
            if (downloadItem.kind == 0) {
                if (downloadItem.status != 2) {
                    string = new StringBuffer().append(StringUtil.formatSize(downloadItem.bytesDone)).append((downloadItem.totalBytes > 0L) ? "/" : "").append((downloadItem.totalBytes > 0L) ? StringUtil.formatSize(downloadItem.totalBytes) : "").append(' ').toString();
                }
                else {
                    string = "";
                }
            }
            else if (downloadItem.kind == 1) {
                final long max2;
                // Kind 1 uses the larger of totalBytes and sizeBytes; when neither is positive,
                // string 630 is shown in place of a size.
                final String size = ((max2 = Math.max(downloadItem.totalBytes, downloadItem.sizeBytes)) <= 0L) ? ResourceCache.getString(630) : StringUtil.formatSize(max2);
                string = new StringBuffer().append(size).append(" ").toString();
            }
            else {
                string = "";
            }
            array[1] = string;
            final int n = (int)downloadItem.etaSeconds;
            String string3;
            if (downloadItem.kind == 0) {
                // The time-left text appears only for running entries with a known size on screens
                // at least 240 pixels wide. 3725 seconds gives "1h2min", 125 gives "2min5s" and 40
                // gives "40s". n % 3600 % 60 equals n % 60.
                if (downloadItem.status == 0 && App.getInstance().getWidth() >= 240 && downloadItem.totalBytes > 0L) {
                    final StringBuffer sb = new StringBuffer();
                    final int hours = n / 3600;
                    final int minutes = n / 60 % 60;
                    final int seconds = n % 3600 % 60;
                    if (hours > 0) {
                        sb.append(hours);
                        sb.append("h");
                        sb.append(minutes);
                        sb.append("min");
                    }
                    else if (minutes > 0) {
                        sb.append(minutes);
                        sb.append("min");
                        sb.append(seconds);
                        sb.append("s");
                    }
                    else if (seconds >= 0) {
                        sb.append(seconds);
                        sb.append("s");
                    }
                    string3 = sb.toString();
                }
                else {
                    string3 = "";
                }
            }
            else if (downloadItem.kind == 1) {
                // For kind 1 status 6, a zero etaSeconds shows the 630 placeholder twice.
                // Otherwise the pieces from splitTime are tested in order: -1 in piece 0, piece 0
                // above 99, then the first of pieces 1, 2 or 3 that lies in range.
                if (downloadItem.status == 6) {
                    if (n == 0) {
                        string3 = StringUtil.concat(ResourceCache.getString(630), " : ", ResourceCache.getString(630), " ");
                    }
                    else {
                        final int[] splitTime;
                        if ((splitTime = StringUtil.splitTime(n))[0] == -1) {
                            string3 = StringUtil.concat(ResourceCache.getString(613), " 99 ", ResourceCache.getString(616));
                        }
                        else if (splitTime[0] > 99) {
                            string3 = StringUtil.concat(ResourceCache.getString(613), " ", String.valueOf(splitTime[0]), " ", ResourceCache.getString(616));
                        }
                        else if (splitTime[1] > 0 && splitTime[1] <= 59) {
                            string3 = StringUtil.concat(ResourceCache.getString(614), " ", String.valueOf(splitTime[1]), " ", ResourceCache.getString(616));
                        }
                        else if (splitTime[2] > 0 && splitTime[2] <= 59) {
                            string3 = StringUtil.concat(ResourceCache.getString(614), " ", String.valueOf(splitTime[2]), " ", ResourceCache.getString(617));
                        }
                        else if (splitTime[3] >= 0 && splitTime[3] <= 59) {
                            string3 = StringUtil.concat(ResourceCache.getString(614), " ", String.valueOf(splitTime[3]), " ", ResourceCache.getString(618));
                        }
                        else {
                            string3 = "";
                        }
                    }
                }
                else if (downloadItem.status == 4) {
                    if (downloadItem.getPlayState() == 0) {
                        string3 = new StringBuffer().append(ResourceCache.getString(612)).append(" ").toString();
                    }
                    else if (downloadItem.getPlayState() == 1) {
                        // For play state 1, a non-zero piece 0 shows piece 0 plus piece 1 rounded
                        // up over 24, for example 2 and 5 give 2 + 28/24 = 3. Otherwise a non-zero
                        // piece 1 shows piece 1 plus piece 2 rounded up over 60, and if both are
                        // zero the placeholder is shown.
                        final int[] splitTime2;
                        string3 = ((splitTime2 = StringUtil.splitTime(((int[])((Object[])downloadItem.task)[0])[0]))[0] > 0)
                                ? StringUtil.concat(ResourceCache.getString(619), " ", String.valueOf(splitTime2[0] + (splitTime2[1] + 23) / 24), " ", ResourceCache.getString(615))
                                : (splitTime2[1] > 0)
                                ? StringUtil.concat(ResourceCache.getString(619), " ", String.valueOf(splitTime2[1] + (splitTime2[2] + 59) / 60), " ", ResourceCache.getString(616))
                                : StringUtil.concat(ResourceCache.getString(630), " : ", ResourceCache.getString(630), " ");
                    }
                    else {
                        string3 = "";
                    }
                }
                else {
                    string3 = "";
                }
            }
            else {
                string3 = "";
            }
            array[2] = string3;
            // Kind 0 and kind 2 show displayName, kind 1 shows fileName, and any other kind leaves
            // the name null.
            array[3] = (downloadItem.kind != 0 && downloadItem.kind != 2) ? ((downloadItem.kind == 1) ? downloadItem.fileName : null) : downloadItem.displayName;
        }
        return array;
    }
    
    /**
     * Linear scan over items. The first entry with the id wins, and null means the id is gone.
     */
    private static final DownloadItem findById(final int n) {
        for (int size = DownloadScreen.items.size(), i = 0; i < size; ++i) {
            final DownloadItem downloadItem;
            if ((downloadItem = (DownloadItem) DownloadScreen.items.elementAt(i)).id == n) {
                return downloadItem;
            }
        }
        return null;
    }
    
    /**
     * Choosing the tab that is already open closes it. With mode 2, setMode(2) leaves previousMode
     * 2 and mode 0, and setMode(3) gives mode 3. The page is not rebuilt here; TaskThread 3 is
     * started instead.
     */
    private void setMode(final int mode) {
        this.previousMode = DownloadScreen.mode;
        DownloadScreen.mode = (byte)((DownloadScreen.mode == mode) ? 0 : mode);
        this.kickWorker();
    }
    
    /**
     * Only code 2 is handled here, which opens tab 1; every other int code is ignored.
     */
    public final void onAction(final int n) {
        if (n == 2) {
            this.setMode(1);
        }
    }
    
    /**
     * Final clean-up for one entry. It calls Network.register, deletes the file when the task's
     * flag bit 1 is set, closes the file, then acts on the result: kind 3 is dropped, a finished
     * .uct file is opened, and other finished entries show message 559. scheduleItem(null) in the
     * finally block starts queued entries in the freed slot.
     */
    public final synchronized void removeItem(final DownloadItem obj) {
        try {
            Network.register(obj);
            // removeOrCancel sets this flag on a running task when the user asked to delete the
            // file, so the partial file is removed here once the transfer ends.
            if (obj != null && obj.task != null && StringUtil.hasFlag(((Network)obj.task).flags, 1)) {
                FileBrowser.deleteFile(new StringBuffer().append(obj.directory).append(obj.displayName).toString());
            }
            if (obj.task != null) {
                obj.task = null;
            }
            // A finished entry with unknown size takes its size from the file handle before the
            // handle is closed; the cast keeps only the int range.
            if (obj != null && obj.totalBytes < 0L && obj.status == 2 && obj.fileHandle != null) {
                obj.totalBytes = (int)obj.fileHandle.size();
            }
            if (obj.fileHandle != null) {
                obj.fileHandle.close();
                obj.fileHandle = null;
            }
            // Kind-3 entries never stay in the list. An unfinished one shows message 44 through
            // WebClient.mainMenu, and a finished one passes its collected postStream bytes to
            // notifyResult.
            if (obj.status != 2) {
                if (obj.kind == 3) {
                    DownloadScreen.items.removeElement(obj);
                    final String string = ResourceCache.getString(44);
                    WebClient.mainMenu.showMessage(string);
                }
            }
            else if (obj.status == 2) {
                if (obj.kind == 3) {
                    DownloadScreen.items.removeElement(obj);
                    notifyResult(obj.postStream.toByteArray(), null);
                }
                else if (isUctItem(obj)) {
                    openItem(obj);
                }
                else {
                    this.app.showMessage(ResourceCache.getString(559), false);
                }
            }
        }
        catch (Exception ex) {}
        finally {
            this.scheduleItem(null);
        }
        // Only finished entries of other kinds trigger a save; kind 3 instead clears
        // app.saveNeeded.
        if (obj.kind != 3) {
            if (obj.status == 2) {
                saveItems(DownloadScreen.items, true);
                this.kickWorker();
            }
        }
        else {
            this.app.saveNeeded = false;
        }
    }
    
    private final void kickWorker() {
        new TaskThread(3, this).start();
    }
    
    /**
     * Yields first so other threads can run, then rebuilds the currently open tab.
     */
    public final void refresh() {
        Thread.yield();
        this.restart(DownloadScreen.mode);
    }
    
    private synchronized void restart(final int n) {
        applyMode(n, true);
    }
    
    /**
     * Builds a fresh page for the tab and replaces the navigator's current page with it. Opening
     * tab 4 with b true also starts a list request, and leaving tab 4 stops the refresh timer.
     * beforeBatch passes false, so a rebuild from the worker thread does not queue another
     * request.
     */
    private synchronized void applyMode(final int mode, final boolean b) {
        if (this.app.navigator == null) {
            return;
        }
        final Page createDefault;
        (createDefault = Page.createDefault()).setListener(this);
        if (mode == 4 && b) {
            this.ensureWorkerStart();
        }
        if (mode != 4) {
            this.stopTimer();
        }
        this.buildPage(createDefault, mode);
        this.app.navigator.replaceCurrent(createDefault);
        this.app.getCurrentPane().requestRepaint();
    }
    
    /**
     * A null key does nothing. The cursorIcon key rebuilds the options menu for the current focus;
     * every other command goes to the pane.
     */
    public final void onIconChanged(final TaggedCommand obj) {
        if (obj == null) {
            return;
        }
        if (obj == this.cursorIcon) {
            this.refreshMenus();
            this.app.dismissMenu(this.menu);
            return;
        }
        this.app.getCurrentPane().handleSoftKey(obj);
    }
    
    private boolean hasSelection() {
        return this.app.navigator.getCurrentItem().cursorIndex != -1 && this.getSelected() != null;
    }
    
    /**
     * Returns null when there is no page, no cursor, or the focused node is not a type-55 row. The
     * row's record holds the entry id looked up in items.
     */
    public final DownloadItem getSelected() {
        final Page currentPage;
        if ((currentPage = this.app.navigator.getCurrentItem()) == null || currentPage.cursorIndex == -1) {
            return null;
        }
        final byte[] selectedPayload = this.selectedPayload();
        if (!this.isMediaSelected()) {
            return null;
        }
        return findById(((int[])this.lookupRecord(selectedPayload))[0]);
    }
    
    /**
     * Handles the popup and menu action codes listed in initMenus and refreshMenus. Several cases
     * read getSelected() without a null check and rely on those menus being opened only from an
     * item row.
     */
    public final void onAction(final byte value) {
        switch (value) {
            // Opens a one-field page whose input, named "fn", is pre-filled with the entry's file
            // name. onCommandSync later finds that field by the same name. The input width is the
            // page width minus 24 pixels.
            case -99: {
                final Page default2;
                (default2 = Page.createDefault()).setTitleText(ResourceCache.getString(623));
                default2.startLoading();
                default2.beginBlock();
                final int inputWidth = default2.fullWidth - 12 - 8 - 4;
                final String string = "fn";
                final String fileName = this.getSelected().fileName;
                final CssStyle cssStyle;
                (cssStyle = new CssStyle()).set(22, 5000, (byte)9);
                cssStyle.set(24, 5000, (byte)9);
                cssStyle.set(25, 6000, (byte)9);
                default2.setStyle(cssStyle);
                default2.addSimpleInput(string, string, fileName, inputWidth, App.defaultFontStyle);
                default2.endBlock();
                default2.finishLayout();
                this.app.openPage(default2, new TaggedCommand(ResourceCache.getString(59), (short)(-99)), new TaggedCommand(ResourceCache.getString(94), (short)24));
                return;
            }
            // The properties page exists only for kind 0. It lists URL, REF, the local path, bytes
            // done and a yes/no string for flag bit 1, each with a copy link from appendLink. For
            // kind 1 the action does nothing.
            case 1: {
                final DownloadItem selected;
                if ((selected = this.getSelected()) == null) {
                    return;
                }
                if (selected.kind == 0) {
                    final DownloadItem selected2;
                    if ((selected2 = this.getSelected()) != null) {
                        final Page default3;
                        (default3 = Page.createDefault()).fontStyle = App.defaultFontStyle;
                        default3.attrFlags |= 0x2;
                        default3.setTitleText(ResourceCache.getString(585));
                        default3.startLoading();
                        default3.beginBlock();
                        final CssStyle cssStyle2;
                        (cssStyle2 = new CssStyle()).set(0, 1602765, (byte)17);
                        default3.setStyle(cssStyle2);
                        if (selected2.url != null && !StringUtil.isBlank(selected2.url)) {
                            default3.beginStrong();
                            default3.addText("URL:");
                            default3.endBlock();
                            default3.addText(selected2.url);
                            appendLink(default3, selected2.url);
                        }
                        default3.setStyle(cssStyle2);
                        if (selected2.referer != null && !StringUtil.isBlank(selected2.referer)) {
                            default3.beginStrong();
                            default3.addText("REF");
                            default3.endBlock();
                            default3.addText(selected2.referer);
                            appendLink(default3, selected2.referer);
                        }
                        default3.setStyle(cssStyle2);
                        default3.beginStrong();
                        default3.addText(StringUtil.concat(ResourceCache.getString(586), ":"));
                        default3.endBlock();
                        final String concat = StringUtil.concat(selected2.directory, selected2.displayName);
                        default3.addText(concat);
                        appendLink(default3, concat);
                        default3.setStyle(cssStyle2);
                        default3.beginStrong();
                        default3.addText(StringUtil.concat(ResourceCache.getString(587), ":"));
                        default3.endBlock();
                        default3.addText(StringUtil.formatSize(selected2.bytesDone));
                        default3.setStyle(cssStyle2);
                        default3.beginStrong();
                        default3.addText(StringUtil.concat(ResourceCache.getString(589), ":"));
                        default3.endBlock();
                        default3.addText(ResourceCache.getString(StringUtil.hasFlag(selected2.flags, 1) ? 124 : 125));
                        default3.endBlock();
                        default3.finishLayout();
                        this.app.showPageFull(default3);
                    }
                    return;
                }
                if (selected.kind == 1) {
                    return;
                }
                break;
            }
            case 2: {
                this.app.runAction((byte)44);
                return;
            }
            // Only finished entries are handled. A GT is built from the directory, the name and a
            // buffer size clamped from 2048, with playCommand, back and done attached, and it
            // becomes the current display. commandAction receives its commands.
            case 3: {
                if (!this.hasSelection()) {
                    return;
                }
                final DownloadScreen downloadScreen3 = this;
                final DownloadItem selected3;
                if ((selected3 = this.getSelected()) != null && selected3.status == 2) {
                    final String sanitize = StringUtil.sanitize(selected3.displayName);
                    final int n = DeviceProfile.getInstance().clampBufferSize(2048);
                    final GT translatorForm;
                    (translatorForm = new GT(StringUtil.sanitize(selected3.directory), sanitize, n, 0)).addCommand(downloadScreen3.playCommand);
                    translatorForm.addCommand(downloadScreen3.app.backCommand);
                    translatorForm.addCommand(downloadScreen3.app.doneCommand);
                    translatorForm.setCommandListener(downloadScreen3);
                    downloadScreen3.app.display.setCurrent(translatorForm);
                }
                return;
            }
            // Builds an "ext:add_dl/" URL from the entry's url, referer, cookie and file name,
            // with the last two fields null, and navigates to it.
            case 4: {
                final DownloadItem selected4 = this.getSelected();
                this.app.navigateTo(App.buildUrl("ext:add_dl/", new String[] { selected4.url, selected4.referer, selected4.cookie, selected4.fileName, null, null }));
                return;
            }
            // Actions 5 and 6 queue request types 4 and 5 for the selected remote entry, with
            // statuses 13 and 12. Updating lastActivity keeps onTick from stopping the refresh
            // timer.
            case 5: {
                this.lastActivity = System.currentTimeMillis();
                this.enqueue(null, (byte)4, (byte)13);
                return;
            }
            case 6: {
                this.lastActivity = System.currentTimeMillis();
                this.enqueue(null, (byte)5, (byte)12);
                return;
            }
            // A running or queued entry with a task and flag bit 1 clear first asks for
            // confirmation, and a yes sends action 10. In every other case, a declined prompt
            // included, the popups close and discardSelected cancels the entry.
            case 10: {
                if (!this.hasSelection()) {
                    return;
                }
                final DownloadItem selected7;
                boolean b;
                if ((selected7 = this.getSelected()).status != 0 && selected7.status != -1 || selected7.task == null || StringUtil.hasFlag(selected7.flags, 1)
                        || !this.app.confirm(new String[] { ResourceCache.getString(560) }, (byte)(-122))) {
                    b = false;
                }
                else {
                    App.sendAction(new Byte((byte)10));
                    b = true;
                }
                if (b) {
                    return;
                }
                this.app.dismissPopups();
                this.discardSelected();
                return;
            }
            // Only statuses 1 and 3 are put back to -1 and offered to scheduleItem; any exception,
            // such as a missing selection, is swallowed.
            case 11: {
                if (!this.hasSelection()) {
                    return;
                }
                try {
                    final DownloadItem selected9;
                    if ((selected9 = this.getSelected()) != null && selected9.status == 1 || selected9.status == 3) {
                        this.setState(selected9, (byte)(-1));
                        this.scheduleItem(selected9);
                    }
                    return;
                }
                catch (Exception ex2) {
                    return;
                }
            }
            // A remote entry that is not yet status 4 is queued through playWith without a prompt
            // flag. Any other entry opens confirmation dialog -22.
            case 13: {
                if (this.hasSelection()) {
                    final DownloadItem selected10;
                    if ((selected10 = this.getSelected()) != null) {
                        if (selected10.kind == 1 && selected10.status != 4) {
                            this.playWith(selected10, false);
                            return;
                        }
                        this.showDialog(-22);
                    }
                    return;
                }
                break;
            }
            case 14: {
                this.showDialog(-21);
                return;
            }
            case 16: {
                this.app.runAction((byte)106);
                return;
            }
            case 17: {
                this.resumeAll();
                return;
            }
            case 18: {
                this.pauseAll();
                return;
            }
            // A running or queued entry is cancelled first and message 633 shown. The target is
            // "ext:wo:" followed by "ext:dl_by_netdisk:url|fileName|cookie", then "|referer".
            case 19: {
                final DownloadItem selected;
                if ((selected = this.getSelected()).status == -1 || selected.status == 0) {
                    this.discardSelected();
                    this.app.showMessage(ResourceCache.getString(633));
                }
                final String target = StringUtil.concat("ext:wo:", StringUtil.concat("ext:dl_by_netdisk:", selected.url, "|", selected.fileName, "|", selected.cookie), "|", selected.referer);
                this.app.navigateTo(target);
                return;
            }
            case 20: {
                this.ensureWorkerStart();
                return;
            }
            case 32: {
                if (!this.hasSelection()) {
                    return;
                }
                this.retryItem();
                return;
            }
            // Opens the entry's source URL in the browser, only when it is not running or queued
            // and the URL is non-empty.
            case 33: {
                if (!this.hasSelection()) {
                    return;
                }
                final DownloadItem selected8;
                if ((selected8 = this.getSelected()) != null && selected8.status != 0 && selected8.status != -1) {
                    if (!StringUtil.isEmpty(selected8.url)) {
                        this.app.navigateTo(selected8.url);
                    }
                    return;
                }
                return;
            }
            case 34: {
                openItem(this.getSelected());
                return;
            }
            case 50: {
                this.app.getCurrentPane().dispatchKey(8);
                return;
            }
            case 61: {
                this.setMode(2);
                return;
            }
            case 62: {
                this.setMode(1);
                return;
            }
            case 64: {
                this.app.runAction((byte)12);
                return;
            }
            // Actions 65 and 68 work on the local file at directory + displayName: 65 opens it
            // through openUrl, and 68 shows its attributes on a new page.
            case 65: {
                final DownloadItem selected5 = this.getSelected();
                openUrl(new StringBuffer().append(selected5.directory).append(selected5.displayName).toString(), (FileBrowser) null);
                return;
            }
            case 68: {
                final DownloadItem selected6 = this.getSelected();
                final Page default4;
                (default4 = Page.createDefault()).attrFlags |= 0x2;
                FileBrowser.showAttributes(default4, selected6.directory, selected6.displayName);
                return;
            }
            case 99: {
                this.app.resetNavigation();
                break;
            }
            case 106: {
                this.openPlayer();
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Done goes back. playCommand takes the text read from the GT: empty text cancels the edit,
     * and a changed name is stored in pendingEdit for TaskThread 4 before going back. Anything
     * else goes to the app's handler.
     */
    public final void commandAction(final Command command, final Displayable obj) {
        if (command == this.app.doneCommand) {
            this.app.goBack();
            return;
        }
        if (command == this.playCommand) {
            String string;
            if (StringUtil.isEmpty(string = ((GT)obj).getString())) {
                this.app.cancelEdit();
                return;
            }
            final String obj2 = string;
            final DownloadScreen downloadScreen = this;
            final DownloadItem downloadItem;
            // An unchanged name starts no thread and only goes back.
            if (!obj2.equals((downloadItem = this.getSelected()).displayName)) {
                final String string2 = new StringBuffer().append(downloadItem.directory).append(downloadItem.displayName).toString();
                downloadScreen.pendingEdit = new Object[] { downloadItem, obj2, string2 };
                new TaskThread(4, downloadScreen).start();
            }
            this.app.goBack();
            return;
        }
        this.app.commandAction(command, obj);
    }
    
    /**
     * Adds two spaces and an "ext:cp:" anchor carrying str, labelled with string 258, after the
     * text just written.
     */
    private static void appendLink(final Page page, final String str) {
        page.addText("  ");
        page.openAnchor(new StringBuffer("ext:cp:").append(str).toString(), null);
        page.addText(ResourceCache.getString(258));
        page.closeAnchor();
    }
    
    /**
     * Reads pendingEdit as {entry, new name, old full path}. The entry's name changes only when
     * FileBrowser.renameFile succeeds; on failure the edit is cancelled and the list stays as it
     * was.
     */
    public final void applyRename() {
        final DownloadItem downloadItem = (DownloadItem)((Object[])this.pendingEdit)[0];
        final String s = (String)((Object[])this.pendingEdit)[1];
        if (FileBrowser.renameFile((String)((Object[])this.pendingEdit)[2], s)) {
            downloadItem.displayName = s;
            saveItems(DownloadScreen.items, true);
            this.kickWorker();
            return;
        }
        this.app.cancelEdit();
    }
    
    /**
     * Both prompt texts use string 584. The confirm command carries code n (-21 or -22) and this
     * screen in its payload.
     */
    private void showDialog(final int n) {
        final App app = App.getInstance();
        final String[] array = { ResourceCache.getString(503) };
        final String[][] array2;
        (array2 = new String[2][])[0] = new String[] { ResourceCache.getString(584) };
        array2[1] = new String[] { ResourceCache.getString(584) };
        app.showPrompt(new TaggedCommand(ResourceCache.getString(286), (byte)n, new Object[] { this }), new TaggedCommand(ResourceCache.getString(283), (short)24), array, array2);
    }
    
    /**
     * Runs on the open tab. Tab 2 removes finished entries that are not kind 2, and tab 3 removes
     * kind-2 entries. It walks backwards so removals do not shift entries not yet visited, then
     * saves once at the end.
     */
    public final void retryAll(final boolean prompt) {
        for (int i = DownloadScreen.items.size() - 1; i >= 0; --i) {
            final DownloadItem downloadItem = (DownloadItem) DownloadScreen.items.elementAt(i);
            if ((mode == 2 && downloadItem.status == 2 && downloadItem.kind != 2) || (mode == 3 && downloadItem.kind == 2)) {
                this.removeOrCancel(downloadItem, prompt);
            }
        }
        saveItems(DownloadScreen.items, true);
        this.kickWorker();
    }
    
    /**
     * Kind 0 and kind 2 entries are removed; a kind-1 entry is queued again through playWith with
     * the prompt flag. The list is saved in both cases.
     */
    public final void retrySelected(final boolean prompt) {
        final DownloadItem selected;
        if ((selected = this.getSelected()).kind != 0 && selected.kind != 2) {
            if (selected.kind == 1) {
                this.playWith(selected, prompt);
            }
        }
        else {
            this.removeOrCancel(selected, prompt);
            this.kickWorker();
        }
        saveItems(DownloadScreen.items, true);
    }
    
    /**
     * With b set, a running entry's file is deleted later by removeItem through the Network flag,
     * and any other entry's file is deleted right away. The cursor index is kept in index so
     * buildPage can restore the focus near the removed row.
     */
    private void removeOrCancel(final DownloadItem downloadItem, final boolean b) {
        if (downloadItem == null) {
            return;
        }
        if (b) {
            if (downloadItem.status == 0) {
                ((Network)downloadItem.task).flags = 1;
            }
            else {
                FileBrowser.deleteFile(new StringBuffer().append(downloadItem.directory).append(downloadItem.displayName).toString());
            }
        }
        this.index = this.app.getCurrentPane().getCurrentItem().cursorIndex;
        // For a running entry, discardSelected cancels the focused entry and saves before the
        // removal below.
        if (downloadItem.status == 0) {
            this.discardSelected();
        }
        DownloadScreen.items.removeElement(downloadItem);
        this.app.getCurrentPane().getCurrentItem().bytecodeTable.focusNode(this.app.getCurrentPane().getCurrentItem().currentNode, -1, 2);
    }
    
    /**
     * Restarts from zero any entry that is not running or queued. It polls up to 5 times, 200 ms
     * apart (about one second), for status 1, 2 or 3. A finished entry moves to the end of items,
     * tab 1 is rebuilt, and the entry is queued (-1) and offered to scheduleItem.
     */
    private void retryItem() {
        try {
            final DownloadItem downloadItem;
            if ((downloadItem = this.getSelected()) == null || downloadItem.status == 0 || downloadItem.status == -1) {
                return;
            }
            int n = 0;
            while (n++ < 5) {
                if (downloadItem != null && (downloadItem.status == 1 || downloadItem.status == 2 || downloadItem.status == 3)) {
                    downloadItem.bytesDone = 0L;
                    if (downloadItem.status == 2) {
                        this.setState(downloadItem, (byte)(-1));
                        DownloadScreen.items.removeElement(downloadItem);
                        DownloadScreen.items.addElement(downloadItem);
                        this.restart(1);
                    }
                    else {
                        this.setState(downloadItem, (byte)(-1));
                    }
                    this.scheduleItem(downloadItem);
                    this.notifyChanged();
                    return;
                }
                StringUtil.sleep(200L);
            }
        }
        catch (Exception ex) {}
    }
    
    private void discardSelected() {
        this.cancelItem(this.getSelected());
        saveItems(DownloadScreen.items, true);
    }
    
    /**
     * A running entry has its file closed and its Network cancelled, but its status is not changed
     * here. A queued entry (-1) is set to 1 so scheduleItem will not start it.
     */
    private void cancelItem(final DownloadItem downloadItem) {
        if (downloadItem != null) {
            if (downloadItem.status == 0) {
                try {
                    if (downloadItem.fileHandle != null && !downloadItem.fileHandle.isClosed()) {
                        downloadItem.fileHandle.close();
                        downloadItem.fileHandle = null;
                    }
                    if (downloadItem.task != null) {
                        ((Network)downloadItem.task).cancel();
                    }
                }
                catch (Exception ex) {}
            }
            if (downloadItem.status == -1) {
                this.setState(downloadItem, (byte)1);
            }
        }
    }
    
    private void pauseAll() {
        for (int i = 0; i < DownloadScreen.items.size(); ++i) {
            this.cancelItem((DownloadItem) DownloadScreen.items.elementAt(i));
        }
        this.notifyChanged();
        saveItems(DownloadScreen.items, true);
    }
    
    /**
     * Requeues every entry with status 1 or 3 and offers each to scheduleItem as it goes. The 200
     * ms pause spaces out the start threads.
     */
    private void resumeAll() {
        for (int i = 0; i < DownloadScreen.items.size(); ++i) {
            final DownloadItem downloadItem;
            if ((downloadItem = (DownloadItem) DownloadScreen.items.elementAt(i)).status == 1 || downloadItem.status == 3) {
                downloadItem.status = -1;
                this.scheduleItem(downloadItem);
                StringUtil.sleep(200L);
            }
        }
        this.notifyChanged();
    }
    
    /**
     * array holds url, referer, cookie and file name at 0 to 3, an optional ":lnk" marker at 4, a
     * method at 5, a body at 6 and headers at 7. The new entry takes the next id and is appended
     * to the end of items. File errors surface as IOException.
     */
    public static DownloadItem createItem(final String[] array, final String s, final byte kind) throws IOException {
        final DownloadItem downloadItem;
        (downloadItem = new DownloadItem()).id = ++DownloadScreen.nextId;
        downloadItem.url = StringUtil.sanitize(array[0]);
        downloadItem.referer = StringUtil.sanitize(array[1]);
        downloadItem.cookie = StringUtil.sanitize(array[2]);
        downloadItem.fileName = StringUtil.sanitize(array[3]);
        downloadItem.kind = kind;
        downloadItem.displayName = FileAccessBase.resolveName(s, downloadItem.fileName, true, false, downloadItem);
        // For kind 0, the target file is opened and created if it does not exist yet, which also
        // resets bytesDone; the handle is then closed so startTask opens it again.
        if (downloadItem.kind == 0) {
            downloadItem.displayName = FileAccessBase.resolveName(s, downloadItem.fileName, true, false, downloadItem);
            if (downloadItem.fileHandle == null) {
                downloadItem.fileHandle = FileAccessBase.open(new StringBuffer().append(downloadItem.directory).append(downloadItem.displayName).toString(), 3);
            }
            if (!downloadItem.fileHandle.exists()) {
                downloadItem.fileHandle.create();
                downloadItem.bytesDone = 0L;
            }
            downloadItem.fileHandle.close();
            downloadItem.fileHandle = null;
            downloadItem.directory = StringUtil.sanitize(s);
        }
        if (array[4] != null && array[4].indexOf(":lnk") != -1) {
            downloadItem.flags = (byte)StringUtil.setBit(downloadItem.flags, 2);
        }
        // A "post" method with a body sets flag bit 8 and keeps the body. The content type is the
        // text after "content-type:" up to the next CRLF: "Content-Type: text/plain\r\nX: 1" gives
        // "text/plain", and without a CRLF the rest of the string is used.
        if (StringUtil.isNotEmpty(array[5]) && StringUtil.equalsIgnoreCase(array[5], "post") && StringUtil.isNotEmpty(array[6])) {
            downloadItem.flags = (byte)StringUtil.setBit(downloadItem.flags, 8);
            downloadItem.postBody = StringUtil.toBytes(array[6].toCharArray());
            final String s2;
            if (StringUtil.isNotEmpty(s2 = array[7])) {
                final String s3 = "content-type:";
                final int n;
                if ((n = s2.toLowerCase().indexOf(s3)) != -1) {
                    final int end = s2.toLowerCase().indexOf("\r\n", n);
                    downloadItem.contentType = s2.substring(s3.length() + n, (end > n) ? end : s2.length()).trim();
                }
            }
        }
        DownloadScreen.items.addElement(downloadItem);
        return downloadItem;
    }
    
    /**
     * Records STAT_REFRESH, saves, starts any queued entries, then rebuilds tab 1.
     */
    public final void reloadList() {
        Network.recordStat(Network.STAT_REFRESH, 1L, true);
        saveItems(DownloadScreen.items, true);
        this.scheduleItem(null);
        this.restart(1);
    }
    
    private static void startDownload(final DownloadItem downloadItem) {
        new TaskThread(31, downloadItem).start();
    }
    
    /**
     * Does nothing for an entry that is already running (status 0). The entry's task is set to the
     * Network before start(), so code reading item.task meanwhile finds it.
     */
    public final void startTask(final DownloadItem item) throws IOException {
        if (item.status == 0) {
            return;
        }
        // Kind-3 entries get no file. Any other kind reopens its target file and creates it if
        // missing, which restarts the byte count at zero.
        if (item.kind != 3) {
            if (item.fileHandle == null) {
                item.fileHandle = FileAccessBase.open(new StringBuffer().append(item.directory).append(item.displayName).toString(), 3);
            }
            if (!item.fileHandle.exists()) {
                item.fileHandle.create();
                item.bytesDone = 0L;
            }
        }
        final Network network = new Network(this.app, this.app.getCurrentPane(), this, item);
        item.task = network;
        network.start();
    }
    
    /**
     * Copies until bytesDone reaches totalBytes, the stream ends, or the network stops. Each read
     * is counted in the byte stat and written out, and progress fields are refreshed about every
     * 300 ms so paintItem can show them.
     */
    public final void copyStream(final InputStream inputStream, final OutputStream outputStream, final DownloadItem downloadItem, final Network network, final int n) throws IOException {
        byte[] array = null;
        this.toggle = (byte)(-this.toggle);
        long n2 = System.currentTimeMillis();
        int n3 = 0;
        long currentTimeMillis = 0L;
        boolean b = true;
        // When only n - 1 bytes remain, the buffer is shrunk to the remaining size so the last
        // read ends exactly at totalBytes. For a total of 1000, 800 done and n = 201, the buffer
        // becomes 200 bytes.
        final boolean lastChunk = downloadItem.totalBytes - downloadItem.bytesDone == n - 1;
        do {
            // After the sign flip on entry, -2 or 0 picks a 64 KiB buffer, -3 picks 128 KiB, and
            // any other non-positive value picks 40 KiB. A failed allocation is caught and falls
            // back to 40 KiB with toggle set to 1, which skips this block on later reads.
            if (this.toggle <= 0) {
                // try a larger buffer first, falling back when memory is short
                try {
                    if (this.toggle != -2 && this.toggle != 0) {
                        if (this.toggle == -3) {
                            array = new byte[131072];
                            this.toggle = (byte)(-this.toggle);
                        }
                    }
                    else {
                        array = new byte[65536];
                        this.toggle = (byte)(-this.toggle);
                    }
                }
                catch (Throwable t) {}
                if (array == null || this.toggle == -1) {
                    array = new byte[40960];
                    this.toggle = 1;
                }
            }
            // In the CONN_READY state the buffer is forced to 40 KiB, or to 10 KiB after a
            // 2-second pause on low bandwidth. resizeBuffer allocates only when the size differs.
            if (SettingsStore.connState == SettingsStore.CONN_READY) {
                int size;
                if (this.app.isLowBandwidth()) {
                    StringUtil.sleep(2000L);
                    size = 10240;
                }
                else {
                    size = 40960;
                }
                array = resizeBuffer(array, size);
            }
            if (lastChunk && downloadItem.totalBytes - downloadItem.bytesDone < array.length) {
                array = resizeBuffer(array, (int)(downloadItem.totalBytes - downloadItem.bytesDone));
            }
            final int read;
            if ((read = inputStream.read(array)) == -1 || !network.isRunning()) {
                break;
            }
            Network.recordStat(Network.STAT_BYTES, read, false);
            outputStream.write(array, 0, read);
            downloadItem.bytesDone += (long) read;
            downloadItem.bytesSinceStart += read;
            n3 += read;
            final long elapsed;
            // Speed is bytes per millisecond over the last window: 60000 bytes in 400 ms gives
            // 150. The speed stat averages its old value with the sum over all running entries.
            if ((elapsed = (currentTimeMillis = System.currentTimeMillis()) - n2) > 300L) {
                downloadItem.speed = n3 / (int)elapsed;
                final long stat;
                final long n4 = ((stat = Network.getStat(105)) > 0L) ? ((stat + totalSpeed()) / 2L) : totalSpeed();
                Network.recordStat(Network.STAT_SPEED, n4, false);
                n2 += elapsed;
                n3 = 0;
                if (downloadItem.totalBytes > 0L && downloadItem.bytesDone > 0L && downloadItem.speed > 0) {
                    // The time left is in seconds: 3,000,000 bytes left at speed 150 gives 3000000
                    // / 150000 = 20. A result of 0 with bytes still left becomes 1 so it never
                    // shows zero early.
                    downloadItem.etaSeconds = (downloadItem.totalBytes - downloadItem.bytesDone) / (downloadItem.speed * 1000);
                    if (downloadItem.etaSeconds == 0L && downloadItem.totalBytes - downloadItem.bytesDone > 0L) {
                        downloadItem.etaSeconds = 1L;
                    }
                }
                // n5 is the average speed since start. If the window speed is below it, or above
                // it by more than twice the buffer length in KiB (80 for a 40 KiB buffer), the
                // average is shown instead, which damps spikes.
                final int n5 = (int)(downloadItem.bytesSinceStart / (currentTimeMillis - downloadItem.startTime));
                if (downloadItem.speed < n5 || downloadItem.speed > n5 + (array.length << 1 >> 10)) {
                    downloadItem.speed = n5;
                }
                if (downloadItem.kind != 3) {
                    this.notifyChanged();
                }
                b = false;
            }
            // 10485760 bytes is 10 MiB. The warning counter is saved with the settings, so once it
            // reaches 5 the warning stops appearing across sessions; addFromLink sets it to 5
            // directly.
            final long n6 = System.currentTimeMillis() - downloadItem.startTime;
            // large download running slowly for 30s: warn once and count the warning
            if (n6 >= 30000L && !StringUtil.hasFlag(DownloadScreen.stateFlags, 32) && SettingsStore.retryCount < 5 && downloadItem.totalBytes >= 10485760L && downloadItem.speed < 50) {
                DownloadScreen.stateFlags = (byte)StringUtil.setBit(DownloadScreen.stateFlags, 32);
                SettingsStore.retryCount++;
                this.app.showMessage(ResourceCache.getString(634));
                SettingsStore.saveSettings();
                b = true;
            }
        } while (downloadItem.bytesDone != downloadItem.totalBytes);
        // b is still true when no 300 ms window has closed since start or since the warning, so
        // the speed and time left are computed once from the overall average before returning.
        if (b) {
            downloadItem.speed = (int)(downloadItem.bytesSinceStart / (currentTimeMillis - downloadItem.startTime));
            if (downloadItem.totalBytes > 0L && downloadItem.bytesDone > 0L && downloadItem.speed > 0) {
                downloadItem.etaSeconds = (downloadItem.totalBytes - downloadItem.bytesDone) / (downloadItem.speed * 1000);
            }
            this.notifyChanged();
        }
    }
    
    /**
     * Returns a new, empty array only when the length differs. A null buffer is returned as null.
     */
    private static byte[] resizeBuffer(final byte[] a, final int b) {
        if (a != null && a.length != b) {
            return new byte[b];
        }
        return a;
    }
    
    /**
     * Sums the speeds of running entries only, in bytes per millisecond.
     */
    private static long totalSpeed() {
        final int size = DownloadScreen.items.size();
        int n = 0;
        for (int i = 0; i < size; ++i) {
            final DownloadItem downloadItem;
            if ((downloadItem = (DownloadItem) DownloadScreen.items.elementAt(i)).status == 0) {
                n += downloadItem.speed;
            }
        }
        return n;
    }
    
    /**
     * Only repaints when the navigator is the current pane. Bumping updateCount marks the page as
     * changed before the repaint request.
     */
    public final void notifyChanged() {
        if (this.app.getCurrentPane() == App.getInstance().navigator) {
            this.app.getCurrentPane().getCurrentItem().updateCount++;
            this.app.getCurrentPane().requestRepaint();
        }
    }
    
    /**
     * Rebuilds the options menu for the open tab when an item row is focused. With a header or
     * nothing focused, it offers only actions 16 and 2. Mode 0 leaves the menu empty.
     */
    private final void refreshMenus() {
        if (this.menu == null) {
            this.menu = new PopupMenu(-122);
        }
        else {
            this.menu.clearItems();
        }
        final byte[] selectedPayload;
        if ((selectedPayload = this.selectedPayload()) != null && selectedPayload[0] == 55) {
            switch (DownloadScreen.mode) {
                case 1: {
                    this.menu.addItem(ResourceCache.getString(577), 10);
                    this.menu.addItem(ResourceCache.getString(578), 11);
                    this.menu.addItem(ResourceCache.getString(585), 1);
                    this.menu.addItem(ResourceCache.getString(580), 13);
                    this.menu.addItem(ResourceCache.getString(602), 19);
                    PopupMenu popupMenu2;
                    (popupMenu2 = this.menu.addSubmenu(ResourceCache.getString(579), 0)).addItem(ResourceCache.getString(597), 32);
                    popupMenu2.addItem(ResourceCache.getString(598), 33);
                    this.menu.addItem(ResourceCache.getString(595), 17);
                    this.menu.addItem(ResourceCache.getString(596), 18);
                    return;
                }
                case 2: {
                    this.menu.addEntry(ResourceCache.getString(601), 34);
                    this.menu.addEntry(ResourceCache.getString(529), 3);
                    this.menu.addEntry(ResourceCache.getString(585), 1);
                    this.menu.addEntry(ResourceCache.getString(580), 13);
                    PopupMenu popupMenu;
                    (popupMenu = this.menu.addSubmenu(ResourceCache.getString(579), 0)).addItem(ResourceCache.getString(597), 32);
                    popupMenu.addItem(ResourceCache.getString(598), 33);
                    this.menu.addEntry(ResourceCache.getString(590), 14);
                    return;
                }
                case 3: {
                    this.menu.addEntry(ResourceCache.getString(524), 65);
                    this.menu.addEntry(ResourceCache.getString(529), 3);
                    this.menu.addEntry(ResourceCache.getString(530), 68);
                    this.menu.addEntry(ResourceCache.getString(580), 13);
                    this.menu.addEntry(ResourceCache.getString(590), 14);
                    break;
                }
                case 4: {
                    this.menu.addEntry(ResourceCache.getString(263), 106);
                    this.menu.addEntry(ResourceCache.getString(264), 4);
                    this.menu.addEntry(ResourceCache.getString(624), 5);
                    this.menu.addEntry(ResourceCache.getString(621), 20);
                    this.menu.addEntry(ResourceCache.getString(620), 6);
                    this.menu.addEntry(ResourceCache.getString(622), -99);
                    this.menu.addEntry(ResourceCache.getString(580), 13);
                    return;
                }
                default:
                    break;
            }
            return;
        }
        this.menu.addEntry(ResourceCache.getString(592), 16);
        this.menu.addEntry(ResourceCache.getString(588), 2);
    }
    
    /**
     * Parses the number after the first '/': "bytes 0-99/1234" gives 1234. Null gives 0, and a
     * missing slash, a trailing slash or a non-number gives -1.
     */
    public static long parseSize(final String s) {
        if (s == null) {
            return 0L;
        }
        long n = -1L;
        try {
            final int index;
            if ((index = s.indexOf(47)) != -1 && index != s.length() - 1) {
                n = Long.parseLong(s.substring(index + 1, s.length()));
            }
        }
        catch (Exception ex) {}
        return n;
    }
    
    /**
     * Empty input gives "", and text without both "attachment" and "filename=" gives null. The
     * search is case-insensitive but the value is cut from the original text, and one leading and
     * one trailing quote are stripped: attachment; filename="a b.txt" gives a b.txt.
     */
    public static String extractFilename(final String s) {
        if (StringUtil.isEmpty(s)) {
            return "";
        }
        String toString = null;
        final String lowerCase;
        final int index;
        if ((lowerCase = s.toLowerCase()).indexOf("attachment") != -1 && (index = lowerCase.indexOf("filename=")) != -1) {
            final String substring = s.substring(index + 9, s.length());
            final StringBuffer sb;
            if ((sb = new StringBuffer(substring.trim())).charAt(0) == '\"' || sb.charAt(0) == '\'') {
                sb.deleteCharAt(0);
            }
            if (sb.charAt(sb.length() - 1) == '\"' || sb.charAt(sb.length() - 1) == '\'') {
                sb.deleteCharAt(sb.length() - 1);
            }
            toString = sb.toString();
            sb.setLength(0);
        }
        return toString;
    }
    
    /**
     * Tries at most twice, and only when the name differs. A resolved name starting with
     * "unknow_file_" stops without renaming. On an exception, the entry named s is removed before
     * the next try.
     */
    public static void renameFile(final DownloadItem downloadItem, final String s) {
        if (downloadItem != null && !downloadItem.displayName.equals(s)) {
            int i = 0;
            while (++i <= 2) {
                try {
                    final String name;
                    if ((name = FileAccessBase.resolveName(downloadItem.directory, s, false, true, null)).startsWith("unknow_file_")) {
                        return;
                    }
                    if (downloadItem.fileHandle != null) {
                        downloadItem.fileHandle.rename(name);
                    }
                    downloadItem.displayName = name;
                    if (downloadItem.fileHandle != null && !downloadItem.fileHandle.exists()) {
                        downloadItem.fileHandle.create();
                    }
                    return;
                }
                catch (Exception ex) {
                    FileAccessBase.removeFile(s);
                }
            }
        }
    }
    
    /**
     * True as soon as any entry has status 0, whatever its kind.
     */
    public static boolean hasActive() {
        for (int i = 0; i < DownloadScreen.items.size(); ++i) {
            if (((DownloadItem) DownloadScreen.items.elementAt(i)).status == 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Writes b to s + s2 only when no file exists there. A name starting with "/" is rejected by
     * throwing, which shows the generic error; an existing file gives message 553 and false.
     */
    public final boolean saveBytes(final String s, final String s2, final byte[] b) {
        try {
            if (s2.startsWith("/")) {
                throw new Exception(ResourceCache.getString(552));
            }
            final FileAccessBase open;
            if (!(open = FileAccessBase.open(new StringBuffer().append(s).append(s2).toString(), 3)).exists()) {
                open.create();
                final OutputStream openOutputStream;
                (openOutputStream = open.openOutputStream()).write(b);
                openOutputStream.close();
                open.close();
                this.app.showMessage(ResourceCache.getString(65));
                this.app.notifySaved();
                return true;
            }
            this.app.showMessage(ResourceCache.getString(553));
            return false;
        }
        catch (Exception ex) {
            this.app.showError();
            return false;
        }
    }
    
    /**
     * Saves the page into a new file at open + trimmed str and lists it as a finished kind-2
     * entry. An existing file gives message 553 and nothing is written.
     */
    public final void saveStream(final String open, final String str, final Page page) {
        FileAccessBase open2 = null;
        OutputStream openOutputStream = null;
        DataOutputStream encryptedOutputStream = null;
        ThresholdOutputStream endState = null;
        try {
            if (!(open2 = FileAccessBase.open(new StringBuffer().append(open).append(str.trim()).toString(), 3)).exists()) {
                open2.create();
                this.app.notifySaved();
                openOutputStream = open2.openOutputStream();
                // The page is serialised through a ThresholdOutputStream, and flushBuffer is
                // called before the entry is listed so the file holds the data first.
                endState = new ThresholdOutputStream(openOutputStream);
                encryptedOutputStream = new DataOutputStream(endState);
                page.save(encryptedOutputStream);
                endState.flushBuffer();
                getInstance().addItem(open, str, 0L, (byte)2);
                ++DownloadScreen.completedCount;
                this.app.showMessage(ResourceCache.getString(574));
                return;
            }
            this.app.showMessage(ResourceCache.getString(553));
        }
        catch (Exception ex) {
            this.app.showError();
        }
        finally {
            // Closed from the outermost wrapper inward. Each close failure is ignored so the later
            // ones still run.
            if (encryptedOutputStream != null) {
                try {
                    encryptedOutputStream.close();
                }
                catch (IOException ex2) {}
            }
            if (endState != null) {
                try {
                    endState.close();
                }
                catch (IOException ex3) {}
            }
            if (openOutputStream != null) {
                try {
                    openOutputStream.close();
                }
                catch (IOException ex4) {}
            }
            if (open2 != null) {
                open2.close();
            }
        }
    }
    
    /**
     * Finished items move to the front. Beyond 50 finished items, the oldest finished entries
     * (from the end of the list) are removed.
     */
    public final void setState(final DownloadItem downloadItem, final byte status) {
        downloadItem.status = status;
        if (downloadItem.status == 2) {
            DownloadScreen.items.removeElement(downloadItem);
            DownloadScreen.items.insertElementAt(downloadItem, 0);
            int countPending = countPending();
            // Stops at index 1, so the entry just moved to the front is never removed. With 52
            // finished kind-0 entries, the two nearest the end are removed.
            for (int n = DownloadScreen.items.size() - 1; countPending > 50 && n > 0; --n) {
                if (((DownloadItem) DownloadScreen.items.elementAt(n)).status == 2 && ((DownloadItem) DownloadScreen.items.elementAt(n)).kind == 0) {
                    DownloadScreen.items.removeElementAt(n);
                    --countPending;
                }
            }
        }
        // Kind-3 entries change status without a repaint.
        if (downloadItem.kind != 3) {
            this.notifyChanged();
        }
    }
    
    /**
     * Counts running entries (status 0, not kind 3) and records the first queued (-1) indices, at
     * most maxConcurrent of them. It returns as soon as the running count reaches the cap, so
     * nothing starts while all slots are used.
     */
    public final synchronized void scheduleItem(final DownloadItem downloadItem) {
        int active = 0;
        final int[] array = new int[DownloadScreen.maxConcurrent];
        for (int i = 0; i < DownloadScreen.maxConcurrent; ++i) {
            array[i] = -1;
        }
        int queued = 0;
        DownloadItem downloadItem2 = null;
        for (int i = 0; i < DownloadScreen.items.size(); ++i) {
            if ((downloadItem2 = (DownloadItem) DownloadScreen.items.elementAt(i)).status == 0 && downloadItem2.kind != 3) {
                ++active;
            }
            else if (downloadItem2.status == -1 && queued < DownloadScreen.maxConcurrent) {
                array[queued++] = i;
            }
            if (active >= DownloadScreen.maxConcurrent) {
                return;
            }
        }
        // With an entry, only that entry is started, and only if it is still queued. With null,
        // queued entries fill the free slots in list order: maxConcurrent 2, one running and
        // queued at indices 3 and 5 starts only index 3.
        if (downloadItem != null) {
            if (downloadItem.status == -1) {
                startDownload(downloadItem);
            }
        }
        else {
            for (int j = 0; j < DownloadScreen.maxConcurrent - active; ++j) {
                try {
                    if (array[j] >= 0 && (downloadItem2 = (DownloadItem) DownloadScreen.items.elementAt(array[j])).status == -1) {
                        startDownload((DownloadItem) DownloadScreen.items.elementAt(array[j]));
                    }
                }
                catch (Exception ex) {
                    // A failure to start marks the candidate with status 3, which resumeAll and
                    // action 11 later accept for requeueing.
                    downloadItem2.status = 3;
                }
                downloadItem2 = null;
            }
        }
    }
    
    public static String getFileName(final DownloadItem downloadItem) {
        if (downloadItem == null) {
            return "";
        }
        return downloadItem.displayName;
    }
    
    public final String getCurrentName() {
        final DownloadItem downloadItem;
        if ((downloadItem = this.getSelected()) == null) {
            return "";
        }
        return downloadItem.displayName;
    }
    
    /**
     * Returns null when the file is larger than the estimated free memory or any read fails; the
     * stream and file are closed in both cases.
     */
    public static byte[] loadSmallFile(final String s) {
        InputStream inputStream = null;
        FileAccessBase open = null;
        byte[] readBytes = null;
        try {
            if ((open = FileAccessBase.open(s, 3)).size() > DeviceProfile.getInstance().estimateFreeMemory()) {
                return null;
            }
            readBytes = StringUtil.readBytes(inputStream = open.openInputStream(), -1, 2048);
        }
        catch (Exception ex) {}
        finally {
            StringUtil.closeQuietly(inputStream);
            StringUtil.closeQuietly(open);
        }
        return readBytes;
    }
    
    public static void openItem(final DownloadItem downloadItem) {
        if (downloadItem == null) {
            return;
        }
        openUrl(new StringBuffer().append(downloadItem.directory).append(downloadItem.displayName).toString(), (FileBrowser) null);
    }
    
    /**
     * Chooses by extension, in order: .uct data goes to notifyResult, .uhtml opens as a local
     * page, images go to the browser's item menu or an image view, and anything else goes to the
     * platform content handler when the device has one.
     */
    public static void openUrl(final String s, final FileBrowser fileBrowser) {
        if (StringUtil.isEmpty(s)) {
            return;
        }
        if (isUct(s)) {
            if (s != null) {
                notifyResult(loadSmallFile(s), s);
            }
            return;
        }
        if (FileAccessBase.getExtension(s).equals(".uhtml")) {
            if (fileBrowser != null) {
                fileBrowser.cancel();
            }
            App.getInstance().openLocalPage(s);
            return;
        }
        if (isImageFile(s)) {
            if (fileBrowser != null) {
                fileBrowser.showItemMenu((byte)0);
                return;
            }
            final Pane pane = new Pane(App.getInstance());
            final byte[] loadSmallFile = loadSmallFile(s);
            App.getInstance().showImage(pane, loadSmallFile, s);
            return;
        }
        if (DeviceProfile.hasContentHandler()) {
            if (DeviceProfile.useRegistryOpen()) {
                ZUCContentHandler.invokeRegistry(s);
                return;
            }
            if (DeviceProfile.usePlatformOpen()) {
                ZUCContentHandler.openPlatformUrl(s);
            }
        }
    }
    
    /**
     * jpg and jpeg count as images only when the device supports JPEG; png, gif and bmp always
     * count.
     */
    public static boolean isImageFile(final String s) {
        final String s2;
        return StringUtil.endsWithIgnoreCase(s2 = FileAccessBase.getExtension(s), "png") || StringUtil.endsWithIgnoreCase(s2, "gif") || StringUtil.endsWithIgnoreCase(s2, "bmp") || ((StringUtil.endsWithIgnoreCase(s2, "jpg") || StringUtil.endsWithIgnoreCase(s2, "jpeg")) && DeviceProfile.supportsJpeg());
    }
    
    public final boolean isMediaSelected() {
        final byte[] selectedPayload;
        return (selectedPayload = this.selectedPayload()) != null && selectedPayload[0] == 55;
    }
    
    /**
     * n = 3 asks for any kind-2 entry. n = 1 asks for an unfinished entry and n = 2 for a finished
     * one, both among entries that are not kind 2. Any other n gives false.
     */
    public static boolean hasItemOfKind(final int n) {
        for (int i = 0; i < DownloadScreen.items.size(); ++i) {
            final DownloadItem downloadItem = (DownloadItem) DownloadScreen.items.elementAt(i);
            if (n == 3) {
                if (downloadItem != null && downloadItem.kind == 2) {
                    return true;
                }
            }
            else if (downloadItem != null && downloadItem.kind != 2 && ((n == 1 && downloadItem.status != 2) || (n == 2 && downloadItem.status == 2))) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isCloudEnabled() {
        return StringUtil.hasFlag(DownloadScreen.stateFlags, 1);
    }
    
    /**
     * Parses the text after "ext:dwo_new:" (12 characters) as
     * name|url|fileName|size|cookie|referer, decoding the name with decodeUrl and the url, cookie
     * and referer with decodeUtf. The entry is added to listedItems, knownItems and the front of
     * items, then queued as request type 2 with status 9.
     */
    public final void addFromLink(final String s) {
        this.initQueues();
        this.lastActivity = System.currentTimeMillis();
        final DownloadItem downloadItem;
        (downloadItem = new DownloadItem((byte)0)).id = ++DownloadScreen.nextId;
        final String[] split2 = StringUtil.split(s.substring(s.indexOf("ext:dwo_new:") + 12), "|");
        downloadItem.setName(StringUtil.decodeUrl(split2[0]));
        downloadItem.url = decodeUtf(split2[1]);
        downloadItem.fileName = split2[2];
        downloadItem.totalBytes = StringUtil.parseLongSafe(split2[3]);
        downloadItem.cookie = decodeUtf(split2[4]);
        downloadItem.referer = decodeUtf(split2[5]);
        downloadItem.kind = 1;
        this.listedItems.addElement(downloadItem);
        DownloadScreen.knownItems.addElement(downloadItem);
        DownloadScreen.items.insertElementAt(downloadItem, 0);
        this.enqueue(downloadItem, (byte)2, (byte)9);
        // Setting retryCount to 5 stops copyStream's slow-download warning for good once this link
        // type is used.
        SettingsStore.retryCount = 5;
        SettingsStore.saveSettings();
    }
    
    /**
     * Returns the raw text when decodeUrl throws, so a bad escape never loses the field.
     */
    private static String decodeUtf(final String s) {
        try {
            return StringUtil.decodeUrl(s);
        }
        catch (Exception ex) {
            return s;
        }
    }
    
    /**
     * Writes the prompt flag into byte 2 of the entry's task byte[], which toRecord sends in
     * type-3 records. The request is then queued for the selected entry with status 11.
     */
    private void playWith(final DownloadItem taskData, final boolean b) {
        this.lastActivity = System.currentTimeMillis();
        if (taskData == null) {
            return;
        }
        ((byte[])((Object[])taskData.task)[1])[2] = (byte)(b ? 1 : 0);
        this.enqueue(null, (byte)3, (byte)11);
    }
    
    /**
     * Queues a new type-1 list request only when nothing is waiting, so repeated ticks do not pile
     * up list requests.
     */
    private void ensureWorkerStart() {
        this.initQueues();
        if (this.taskQueue.size() == 0) {
            final DownloadItem item;
            (item = new DownloadItem((byte)0)).id = ++DownloadScreen.nextId;
            this.enqueue(item, (byte)1, (byte)5);
        }
    }
    
    /**
     * With a null item the selected entry is used. The request code goes into byte 0 of the task's
     * byte[], and the codes used (1 to 6) match the cases toRecord handles. notifyAll wakes
     * workerLoop if it is waiting.
     */
    private void enqueue(final DownloadItem item, final byte value, final byte status) {
        final DownloadItem selected;
        ((byte[])((Object[])(selected = (item == null) ? this.getSelected() : item).task)[1])[0] = value;
        selected.status = status;
        synchronized (this.taskQueue) {
            this.taskQueue.addElement(selected);
            this.taskQueue.notifyAll();
        }
    }
    
    /**
     * Runs while stateFlags bit 2 is set. It sends the first ten or fewer queued requests in one
     * POST, retries up to three times, and parses the reply. On exit it drops all kind-1 entries
     * and the queues, so initQueues must create them again before the next enqueue.
     */
    public final void workerLoop() {
        while (StringUtil.hasFlag(DownloadScreen.stateFlags, 2)) {
            try {
                int size;
                synchronized (this.taskQueue) {
                    // Waits only when the queue is empty; a loop pass that finds items sends them
                    // at once.
                    if (this.taskQueue.size() == 0) {
                        this.taskQueue.wait();
                    }
                    size = this.taskQueue.size();
                }
                if (!StringUtil.hasFlag(DownloadScreen.stateFlags, 2)) {
                    break;
                }
                // Bit 4 plus the tab 4 rebuild in beforeBatch show the busy image while the
                // request runs; the finally block clears the bit and rebuilds again.
                DownloadScreen.stateFlags = (byte)StringUtil.setBit(DownloadScreen.stateFlags, 4);
                this.beforeBatch();
                byte attempts = 0;
                HttpConnection open = null;
                OutputStream openOutputStream = null;
                ByteCountingInputStream openStream = null;
                DataInputStream dataInputStream = null;
                // With 14 requests queued, 10 are sent now and 4 stay for the next pass, which
                // starts without waiting.
                final int n = (size > 10) ? 10 : size;
                final byte[] array = this.buildBatch(n);
                while (attempts < 3) {
                    try {
                        final String[] splitHostPort = StringUtil.splitHostPort(Config.proxyUrl);
                        (open = Network.openConnection("http://", splitHostPort[0], splitHostPort[1])).setRequestMethod("POST");
                        open.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
                        (openOutputStream = open.openOutputStream()).write(array);
                        final int responseCode = open.getResponseCode();
                        final String header = open.getHeaderField("Content-Type");
                        // Success needs HTTP 200 and an application/octet-stream content type.
                        // Anything else counts as a failed attempt, and the finally block closes
                        // all streams each time.
                        if (responseCode != 200 || !"application/octet-stream".equals(header)) {
                            ++attempts;
                            continue;
                        }
                        openStream = Network.openStream(open, new int[1]);
                        dataInputStream = new DataInputStream(openStream);
                        this.parseResponse(dataInputStream);
                        break;
                    }
                    catch (Exception ex) {
                        ++attempts;
                    }
                    finally {
                        StringUtil.closeQuietly(openStream);
                        StringUtil.closeQuietly((InputStream) dataInputStream);
                        StringUtil.closeQuietly(openOutputStream);
                        StringUtil.closeQuietly(open);
                    }
                }
                // After three failures the sent requests are removed and marked status 10, which
                // parseResponse later uses to drop them from listedItems. Bit 16 is set only if no
                // request has ever succeeded (bit 8 clear).
                if (attempts >= 3) {
                    for (int i = n - 1; i >= 0; --i) {
                        final DownloadItem downloadItem = (DownloadItem)this.taskQueue.elementAt(i);
                        this.taskQueue.removeElementAt(i);
                        downloadItem.status = 10;
                    }
                    this.pendingName = null;
                    if (!StringUtil.hasFlag(DownloadScreen.stateFlags, 8)) {
                        DownloadScreen.stateFlags = (byte)StringUtil.setBit(DownloadScreen.stateFlags, 16);
                    }
                }
                else {
                    DownloadScreen.stateFlags = (byte)StringUtil.clearBit(DownloadScreen.stateFlags = (byte)StringUtil.setBit(DownloadScreen.stateFlags, 8), 16);
                }
                // buildBatch adds one to each sent request's retry count, so a request sent three
                // times is dropped here even when the reply did not remove it.
                final int remaining;
                if ((remaining = this.taskQueue.size()) > 0) {
                    for (int i = remaining - 1; i >= 0; --i) {
                        if (((DownloadItem)this.taskQueue.elementAt(i)).getRetryCount() >= 3) {
                            this.taskQueue.removeElementAt(i);
                        }
                    }
                }
            }
            catch (Exception ex2) {}
            finally {
                DownloadScreen.stateFlags = (byte)StringUtil.clearBit(DownloadScreen.stateFlags, 4);
                this.beforeBatch();
            }
        }
        clearTemp(DownloadScreen.items);
        this.pendingName = null;
        this.pendingUrl = null;
        this.pendingPath = null;
        this.pendingBase = null;
        DownloadScreen.knownItems = null;
        this.listedItems = null;
        this.taskQueue = null;
    }
    
    /**
     * Builds a 16-byte header (the four-byte marker, version 2, flag 1 and ten zero bytes)
     * followed by a gzip of the record message. The first request's record is wrapped by
     * Config.wrapRecord and the others are chained through parent. Any Throwable returns null.
     */
    private byte[] buildBatch(final int n) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream out2;
            (out2 = new DataOutputStream(out)).write(StringUtil.toBytes("UCLX"));
            out2.writeByte(2);
            out2.writeByte(1);
            out2.write(new byte[10]);
            final byte[] byteArray = out.toByteArray();
            StringUtil.closeQuietly(out);
            StringUtil.closeQuietly(out2);
            final ByteArrayOutputStream out3 = new ByteArrayOutputStream();
            final DataOutputStream out4 = new DataOutputStream(out3);
            KeyRecord keyRecord = null;
            try {
                final DownloadItem downloadItem = (DownloadItem) this.taskQueue.elementAt(0);
                downloadItem.setRetryCount(downloadItem.getRetryCount() + 1);
                KeyRecord record = this.toRecord(downloadItem);
                keyRecord = Config.wrapRecord(record);
                for (int i = 1; i < n; ++i) {
                    final DownloadItem downloadItem2 = (DownloadItem) this.taskQueue.elementAt(i);
                    downloadItem2.setRetryCount(downloadItem2.getRetryCount() + 1);
                    final KeyRecord nextRecord = this.toRecord(downloadItem2);
                    record.parent = nextRecord;
                    record = nextRecord;
                }
                PageLoader.writeMessage(out4, keyRecord);
            }
            catch (IOException ex4) {}
            finally {
                StringUtil.releaseRecord(keyRecord);
            }
            final byte[] gzip = StringUtil.gzip(out3.toByteArray());
            StringUtil.closeQuietly(out3);
            StringUtil.closeQuietly(out4);
            return StringUtil.concatBytes(byteArray, gzip);
        }
        catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Chooses the record factory by request type 1 to 6. Ids go out as decimal strings, which is
     * the form findByIdString and removeById match in the reply.
     */
    private KeyRecord toRecord(final DownloadItem downloadItem) {
        if (downloadItem != null) {
            switch ((byte)downloadItem.getType()) {
                case 1: {
                    return Config.newRootRecord(String.valueOf(downloadItem.id), this.pendingName, this.pendingUrl, this.listCount);
                }
                case 2: {
                    return Config.newFileRecord(String.valueOf(downloadItem.id), StringUtil.toBytes(downloadItem.url), StringUtil.toBytes(downloadItem.cookie), StringUtil.toBytes(downloadItem.referer), StringUtil.toBytes(downloadItem.fileName), downloadItem.totalBytes, downloadItem.sizeBytes, downloadItem.getPlayState());
                }
                case 3: {
                    return Config.newStateRecord(String.valueOf(downloadItem.id), downloadItem.getName(), ((byte[])((Object[])downloadItem.task)[1])[2]);
                }
                case 4: {
                    return Config.newNameRecord(String.valueOf(downloadItem.id), downloadItem.getName());
                }
                case 5: {
                    return Config.newSizeRecord(String.valueOf(downloadItem.id), downloadItem.getName());
                }
                case 6: {
                    return Config.newUrlRecord(String.valueOf(downloadItem.id), downloadItem.getName(), StringUtil.toBytes(downloadItem.fileName));
                }
                default:
                    break;
            }
        }
        return null;
    }
    
    /**
     * Rejects a reply whose first four bytes differ from the marker (case-insensitively) or whose
     * flag byte is not 1. For version 1 or 2 the rest is read into memory and a leading header is
     * skipped before the record message is read.
     */
    private void parseResponse(DataInputStream pageLoader) {
        ByteArrayOutputStream out2 = null;
        ByteArrayInputStream in2 = null;
        try {
            final byte[] b = new byte[4];
            pageLoader.read(b);
            if (!new String(b).toUpperCase().equals("UCLX")) {
                return;
            }
            final byte b2 = pageLoader.readByte();
            if (pageLoader.readByte() != 1) {
                return;
            }
            pageLoader.skip(10L);
            if (b2 == 2 || b2 == 1) {
                out2 = new ByteArrayOutputStream();
                int read;
                while ((read = pageLoader.read()) >= 0) {
                    out2.write(read);
                }
                final byte[] byteArray;
                final int lengthOfHeader;
                // A header length of 10 starts the data at offset 8, and any other length starts
                // it at offset 2. The data length is the total minus the header length.
                final int n = ((lengthOfHeader = StringUtil.lengthOfHeader(byteArray = out2.toByteArray())) == 10) ? 8 : 2;
                in2 = new ByteArrayInputStream(byteArray, n, byteArray.length - lengthOfHeader);
                pageLoader = new DataInputStream(in2);
            }
            final KeyRecord readRoot = Config.readRoot();
            PageLoader.readMessage(pageLoader, readRoot);
            final KeyRecord child;
            if ((child = PageLoader.getChild(readRoot, 0)).endIndex == 0) {
                this.pendingUrl = nodeText(PageLoader.getChild(child, 1));
                KeyRecord record;
                // A reply with list entries replaces knownItems. A reply without entries and
                // without a URL clears it, and a reply without entries but with a URL keeps the
                // old list.
                if ((record = PageLoader.getChild(child, 0)).endIndex == 0 || (record.endIndex == -1 && StringUtil.isEmpty(this.pendingUrl))) {
                    DownloadScreen.knownItems.removeAllElements();
                }
                // Entries are chained through parent. Each becomes a new kind-1 entry with a fresh
                // id, and entries whose child 0 holds no string are skipped.
                for (; record != null && record.endIndex == 0; record = record.parent) {
                    final KeyRecord entry = record;
                    final DownloadItem e;
                    (e = new DownloadItem((byte)0)).id = ++DownloadScreen.nextId;
                    e.kind = 1;
                    final KeyRecord keyRecord;
                    DownloadItem parsed;
                    if ((keyRecord = PageLoader.getChild(entry, 0)) != null && keyRecord.payload != null) {
                        final String s = (String)keyRecord.payload;
                        ((Object[])e.task)[3] = s;
                        final KeyRecord child3 = PageLoader.getChild(entry, 1);
                        // The reply's state is shifted by 4 to give the local status: 0 gives 4
                        // and 2 gives 6, and a missing value gives 4.
                        e.status = (child3 != null && child3.payload != null) ? (byte)(((Integer)child3.payload).intValue() + 4) : (byte)4;
                        final KeyRecord child4;
                        if ((child4 = PageLoader.getChild(entry, 2)) != null && child4.payload != null) {
                            ((byte[])((Object[])e.task)[1])[3] = ((Integer)child4.payload).byteValue();
                        }
                        ((Object[])e.task)[2] = nodeString(PageLoader.getChild(entry, 3), null);
                        e.url = nodeString(PageLoader.getChild(entry, 4), null);
                        e.cookie = nodeString(PageLoader.getChild(entry, 5), null);
                        e.referer = nodeString(PageLoader.getChild(entry, 6), null);
                        e.fileName = nodeString(PageLoader.getChild(entry, 7), null);
                        e.totalBytes = nodeInt(PageLoader.getChild(entry, 8), 0);
                        e.startTime = nodeInt(PageLoader.getChild(entry, 9), 0);
                        e.etaSeconds = nodeInt(PageLoader.getChild(entry, 10), 0);
                        e.setFlags((byte)nodeInt(PageLoader.getChild(entry, 11), e.getPlayState()));
                        // Child 12 fills both the task's int slot, read by describeItem for play
                        // state 1, and progress, read by paintItem.
                        final KeyRecord child5 = PageLoader.getChild(entry, 12);
                        ((int[])((Object[])e.task)[0])[0] = nodeInt(child5, 0);
                        e.progress = nodeInt(child5, 0);
                        e.sizeBytes = StringUtil.parseLongSafe(nodeText(PageLoader.getChild(entry, 15)));
                        parsed = e;
                    }
                    else {
                        parsed = null;
                    }
                    if (parsed != null) {
                        DownloadScreen.knownItems.addElement(parsed);
                    }
                }
                this.pendingName = nodeText(PageLoader.getChild(child, 3));
                final KeyRecord child2;
                // A path block replaces pendingPath and pendingBase, keeping old values for
                // missing fields. Without one, both are cleared only when pendingName is empty.
                if ((child2 = PageLoader.getChild(child, 2)).endIndex == 0) {
                    this.pendingPath = nodeString(PageLoader.getChild(child2, 0), this.pendingPath);
                    this.pendingBase = nodeString(PageLoader.getChild(child2, 1), this.pendingBase);
                }
                else if (StringUtil.isEmpty(this.pendingName)) {
                    this.pendingPath = null;
                    this.pendingBase = null;
                }
            }
            // Result records are chained through parent. Code 2 disables the remote list and
            // clears its entries, and any other code enables it. Codes 1 and 3 keep the named
            // request for another try until its retry count reaches 2; all other codes remove it
            // at once.
            KeyRecord result = PageLoader.getChild(readRoot, 1);
            while (result != null && result.endIndex == 0) {
                final int code;
                if ((code = ((Integer)PageLoader.getChild(result, 1).payload).intValue()) == 2) {
                    clearTemp(DownloadScreen.items);
                    DownloadScreen.knownItems.removeAllElements();
                    DownloadScreen.stateFlags = (byte)StringUtil.clearBit(DownloadScreen.stateFlags, 1);
                    this.lastFileName = nodeString(PageLoader.getChild(result, 3), this.lastFileName);
                }
                else {
                    DownloadScreen.stateFlags = (byte)StringUtil.setBit(DownloadScreen.stateFlags, 1);
                }
                final String obj = (String)PageLoader.getChild(result, 2).payload;
                if (code != 1 && code != 3) {
                    removeById(this.taskQueue, obj);
                }
                else {
                    final DownloadItem findByIdString;
                    if ((findByIdString = findByIdString(this.taskQueue, obj)) != null) {
                        if (findByIdString.getRetryCount() >= 2) {
                            removeById(this.taskQueue, obj);
                        }
                        else {
                            findByIdString.setRetryCount(findByIdString.getRetryCount() + 1);
                        }
                    }
                }
                // Codes 4 to 7 each show their own message after the queue is updated.
                switch (code) {
                    case 4: {
                        App.getInstance().showMessage(ResourceCache.getString(635));
                        break;
                    }
                    case 5: {
                        App.getInstance().showMessage(ResourceCache.getString(636));
                        break;
                    }
                    case 6: {
                        App.getInstance().showMessage(ResourceCache.getString(637));
                        break;
                    }
                    case 7: {
                        App.getInstance().showMessage(ResourceCache.getString(638));
                        break;
                    }
                    default:
                        break;
                }
                // Any result naming an id removes that entry from listedItems, and listCount keeps
                // its old value when child 4 is missing.
                removeById(this.listedItems, obj);
                this.listCount = nodeInt(PageLoader.getChild(result, 4), this.listCount);
                result = result.parent;
            }
            final int a;
            // Entries that failed (status 10) are dropped. The rest are put back at the front of
            // knownItems while the list is enabled, so links still waiting for a result stay
            // visible.
            if ((a = this.listedItems.size()) > 0) {
                for (int i = a - 1; i >= 0; --i) {
                    final DownloadItem downloadItem2;
                    if ((downloadItem2 = (DownloadItem) this.listedItems.elementAt(i)).status == 10) {
                        this.listedItems.removeElementAt(i);
                    }
                    else if (StringUtil.hasFlag(DownloadScreen.stateFlags, 1) && DownloadScreen.knownItems.indexOf(downloadItem2) < 0) {
                        DownloadScreen.knownItems.insertElementAt(downloadItem2, 0);
                    }
                }
            }
            // Copies the status of each queued request, other than type 2, onto the known entry
            // with the same getName() value.
            final int size = this.taskQueue.size();
            for (int j = 0; j < size; ++j) {
                final DownloadItem downloadItem3 = (DownloadItem) this.taskQueue.elementAt(j);
                final DownloadItem downloadItem4;
                if (downloadItem3.getType() != 2 && (downloadItem4 = findByUrl(DownloadScreen.knownItems, downloadItem3.getName())) != null) {
                    downloadItem4.status = downloadItem3.status;
                }
            }
            // items gets a fresh copy of knownItems at its end. Any entry not yet at status 4 or 7
            // keeps a 10-second refresh timer running while tab 4 is open; when all are done the
            // timer stops.
            if (StringUtil.hasFlag(DownloadScreen.stateFlags, 1)) {
                clearTemp(DownloadScreen.items);
                final int size2 = DownloadScreen.knownItems.size();
                boolean unfinished = false;
                for (int k = 0; k < size2; ++k) {
                    final DownloadItem downloadItem5;
                    if ((downloadItem5 = (DownloadItem) DownloadScreen.knownItems.elementAt(k)).status != 4 && downloadItem5.status != 7) {
                        unfinished = true;
                    }
                    DownloadScreen.items.addElement(downloadItem5);
                }
                if (unfinished) {
                    if (DownloadScreen.mode == 4 && StringUtil.hasFlag(DownloadScreen.stateFlags, 1) && this.refreshTimer == null) {
                        this.refreshTimer = new Timer();
                        this.lastActivity = System.currentTimeMillis();
                        this.refreshTimer.schedule(new TaskRunner(3, this), 10000L, 10000L);
                    }
                }
                else {
                    this.stopTimer();
                }
            }
        }
        catch (Exception ex) {}
        finally {
            StringUtil.closeQuietly(in2);
            StringUtil.closeQuietly(out2);
        }
    }
    
    /**
     * Walks backwards so removals do not skip the entry that moves into the freed index.
     */
    private static void clearTemp(final Vector vector) {
        int size;
        if (vector != null && (size = vector.size()) > 0) {
            --size;
            for (; size >= 0; --size) {
                if (((DownloadItem) vector.elementAt(size)).kind == 1) {
                    vector.removeElementAt(size);
                }
            }
        }
    }
    
    /**
     * nodeString decodes a byte[] payload, nodeText casts a String payload, and nodeInt unboxes an
     * Integer payload. Each returns its fallback, or null, when the record or its payload is
     * missing.
     */
    private static String nodeString(final KeyRecord keyRecord, final String s) {
        if (keyRecord != null && keyRecord.payload != null) {
            return StringUtil.bytesToString((byte[])keyRecord.payload);
        }
        return s;
    }
    
    private static String nodeText(final KeyRecord keyRecord) {
        if (keyRecord != null && keyRecord.payload != null) {
            return (String)keyRecord.payload;
        }
        return null;
    }
    
    private static int nodeInt(final KeyRecord keyRecord, final int n) {
        if (keyRecord != null && keyRecord.payload != null) {
            return ((Integer)keyRecord.payload).intValue();
        }
        return n;
    }
    
    /**
     * Matches getName() exactly and returns the first hit. An empty or null key gives null without
     * scanning.
     */
    private static DownloadItem findByUrl(final Vector vector, final String str) {
        if (StringUtil.isEmpty(str)) {
            return null;
        }
        for (int size = vector.size(), i = 0; i < size; ++i) {
            final DownloadItem downloadItem;
            if (str.equals((downloadItem = (DownloadItem)vector.elementAt(i)).getName())) {
                return downloadItem;
            }
        }
        return null;
    }
    
    private static DownloadItem findByIdString(final Vector vector, final String str) {
        if (StringUtil.isEmpty(str)) {
            return null;
        }
        for (int size = vector.size(), i = 0; i < size; ++i) {
            final DownloadItem downloadItem;
            if (str.equals(String.valueOf((downloadItem = (DownloadItem)vector.elementAt(i)).id))) {
                return downloadItem;
            }
        }
        return null;
    }
    
    /**
     * Removes only the first entry whose decimal id equals str and reports whether one was found.
     */
    private static boolean removeById(final Vector vector, final String str) {
        if (StringUtil.isEmpty(str)) {
            return false;
        }
        for (int size = vector.size(), i = 0; i < size; ++i) {
            if (str.equals(String.valueOf(((DownloadItem)vector.elementAt(i)).id))) {
                vector.removeElementAt(i);
                return true;
            }
        }
        return false;
    }
    
    private void stopTimer() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }
    
    /**
     * The three vectors are created together and only while taskQueue is null. Bit 2 is set before
     * the thread starts so the loop condition holds on its first check.
     */
    private void initQueues() {
        if (this.taskQueue == null) {
            this.taskQueue = new Vector();
            this.listedItems = new Vector();
            DownloadScreen.knownItems = new Vector();
        }
        if (this.workerThread == null || !this.workerThread.isAlive()) {
            DownloadScreen.stateFlags = (byte)StringUtil.setBit(DownloadScreen.stateFlags, 2);
            (this.workerThread = new TaskThread(23, this)).start();
        }
    }
    
    /**
     * Refresh timer tick. After 60 s without user activity the timer stops itself. While the
     * current page has the "ext:dwsave" url nothing is sent; otherwise a list request is queued if
     * the queue is empty.
     */
    public final void onTick() {
        try {
            if (System.currentTimeMillis() - this.lastActivity >= 60000L) {
                this.stopTimer();
                return;
            }
            if (this.app.getCurrentPane().getCurrentItem().url == "ext:dwsave") {
                return;
            }
            this.ensureWorkerStart();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Rebuilds with tab 4 open, which also queues a list request.
     */
    public final void onResume() {
        this.restart(4);
    }
    
    /**
     * Appends "&play_code=" with the characters from the gzip of the UTF-8 url, then
     * "&play_from=java", to the entry's url and opens that as the player URL.
     */
    private void openPlayer() {
        final DownloadItem downloadItem;
        final char[] chars = StringUtil.toChars(StringUtil.gzip(StringUtil.encode((downloadItem = this.getSelected()).url, "utf-8")));
        final StringBuffer sb;
        (sb = new StringBuffer()).append(downloadItem.url).append("&play_code=").append(String.valueOf(chars)).append("&play_from=java");
        this.app.openPlayerUrl(sb.toString());
    }
    
    /**
     * Finds the "fn" input added by action -99 and stores its value as the selected entry's
     * fileName, then queues request type 6 with status 9. Pages without that field change nothing.
     */
    public final void onCommandSync() {
        final Page currentItem;
        if ((currentItem = this.app.getCurrentPane().getCurrentItem()) == null) {
            return;
        }
        final String[][] fields = currentItem.bytecodeTable.collectAllLabels();
        for (int i = 0; i < fields[0].length; ++i) {
            if ("fn".equals(fields[0][i])) {
                final String s = fields[1][i];
                this.lastActivity = System.currentTimeMillis();
                this.getSelected().fileName = s;
                this.enqueue(null, (byte)6, (byte)9);
                return;
            }
        }
    }
    
    /**
     * Only on tab 4: a focused row that is not a header is remembered in index so the rebuild
     * keeps the focus there. b is false, so no new request is queued.
     */
    private void beforeBatch() {
        if (DownloadScreen.mode == 4) {
            final Page currentItem;
            final byte[] payload;
            if ((payload = (currentItem = this.app.getCurrentPane().getCurrentItem()).cursorBytes()) != null && payload[0] != 56) {
                this.index = currentItem.currentIndex;
            }
            this.applyMode(4, false);
        }
    }
    
    /**
     * Adds a finished entry at the front of items and saves the list at once.
     */
    public final void addItem(final String directory, final String displayName, final long totalBytes, final byte kind) {
        final DownloadItem downloadItem;
        (downloadItem = new DownloadItem()).id = ++DownloadScreen.nextId;
        downloadItem.kind = kind;
        downloadItem.displayName = displayName;
        downloadItem.directory = directory;
        downloadItem.totalBytes = totalBytes;
        downloadItem.status = 2;
        DownloadScreen.items.insertElementAt(downloadItem, 0);
        saveItems(DownloadScreen.items, true);
        this.kickWorker();
    }
    
    /**
     * Matches only kind-2 entries by directory + displayName. The first match is removed, the tab
     * 3 count is lowered and the list saved.
     */
    public final boolean removeByUrl(final String s) {
        final int size = DownloadScreen.items.size();
        for (int n = 0; n < size; ++n) {
            final DownloadItem downloadItem;
            if ((downloadItem = (DownloadItem) DownloadScreen.items.elementAt(n)).kind == 2 && s.equals(new StringBuffer().append(downloadItem.directory).append(downloadItem.displayName).toString())) {
                DownloadScreen.items.removeElement(downloadItem);
                --DownloadScreen.completedCount;
                saveItems(DownloadScreen.items, true);
                this.kickWorker();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same full-path match on kind-2 entries as removeByUrl. Only the display name changes; the
     * directory stays the same.
     */
    public final boolean renameByUrl(final String s, final String displayName) {
        final int size = DownloadScreen.items.size();
        for (int n = 0; n < size; ++n) {
            final DownloadItem downloadItem;
            if ((downloadItem = (DownloadItem) DownloadScreen.items.elementAt(n)).kind == 2 && s.equals(new StringBuffer().append(downloadItem.directory).append(downloadItem.displayName).toString())) {
                downloadItem.displayName = displayName;
                saveItems(DownloadScreen.items, true);
                this.kickWorker();
                return true;
            }
        }
        return false;
    }
    
    /**
     * A null argument falls back to the selected entry. The test is on displayName, the local file
     * name.
     */
    public static boolean isUctItem(DownloadItem downloadItem) {
        if (downloadItem == null) {
            downloadItem = getInstance().getSelected();
        }
        if (downloadItem == null) {
            return false;
        }
        return isUct(downloadItem.displayName);
    }
    
    public static boolean isUct(final String s) {
        if (s == null) {
            return false;
        }
        final String extension;
        return StringUtil.isNotEmpty(extension = FileAccessBase.getExtension(s)) && extension.toLowerCase().equals(".uct");
    }
    
    /**
     * Looks the data up with SettingsStore.storeIndexOf. A hit opens WebClient.mainMenu at that
     * index and shows message 43, and a miss shows message 44.
     */
    private static void notifyResult(final byte[] array, final String text) {
        final int index;
        int messageId;
        if ((index = SettingsStore.storeIndexOf(array, text)) >= 0) {
            WebClient.mainMenu.openAt(index);
            messageId = 43;
        }
        else {
            messageId = 44;
        }
        final String s = ResourceCache.getString(messageId);
        WebClient.mainMenu.showMessage(s);
    }
}
