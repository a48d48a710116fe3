/*
 * Browses the device file system through FileAccessBase and acts on the chosen entry, in one of
 * three modes. Mode 0 is a file manager with copy, paste, delete, rename, new folder and attribute
 * views. Mode 1 picks a folder for DownloadScreen.rootDir or rootUrl. Mode 2 picks a file for a
 * field on the previous pane. listDirectory turns a folder into a Page of 0x39 rows, each backed
 * by an Object[] {label, name, flags}. Menu and key events reach onAction by numeric code, and
 * slow file work runs on a TaskThread after pendingValue is set. The static currentDir, entryNames
 * and cursorIndex are shared with the static image stepping in selectNext and selectPrevious.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Fields such as text, owner, app, menu, icon, label, cursorIcon and hintIcon are not declared
 * here. text holds the folder on screen, and "/" stands for the virtual root that lists storage
 * roots.
 */
public final class FileBrowser extends BaseScreen {

    /**
     * renameCommand and closeCommand are created only in mode 0. showRenameFile uses them as the
     * OK and cancel commands of the rename form.
     */
    private TaggedCommand renameCommand = null;
    private TaggedCommand closeCommand = null;
    /**
     * Created fresh each time the new-folder form opens. onIconChanged treats it as that form's
     * confirm command, reading the typed name into pendingValue.
     */
    private TaggedCommand attributesCommand = null;
    /**
     * Holds a String folder name, read by createFolder, or a String[] {newName, oldPath}, read by
     * pasteSelected. Each caller casts it to the type its action stored.
     */
    private Object pendingValue = null;
    /**
     * Full path of the entry remembered by the copy action (0x17). copyFile reads from it.
     */
    private String sourcePath = null;
    /**
     * Name of the copied entry; copyFile reuses it as the target name. hasCopied treats null or
     * empty as nothing to paste.
     */
    private String copiedName = null;
    /**
     * Written at the start of every listDirectory and again by cancel. A later mode-0, storage-0
     * browser opens here. createFolder and moveSelection build their paths from it.
     */
    public static String currentDir = "/";
    /**
     * 0 = file manager, 1 = folder picker, 2 = file picker; the constructor, activateSelected and
     * several actions branch on it.
     */
    private byte mode = 0;
    /**
     * 0 or 1. It picks the start folder in modes 0 and 1, the root field written by action 0x64,
     * and how listDirectory filters names.
     */
    private byte storage = 0;
    /**
     * Rows from storageRoots, added above the device roots whenever the root "/" is listed.
     */
    private java.util.Vector extraRoots;
    /**
     * Filled by listDirectory only when storage is not 1. Index i matches row i, and the slots for
     * the fixed rows stay null.
     */
    public static String[] entryNames = null;
    /**
     * moveSelection steps it by two and divides by two to index entryNames. showItemMenu seeds it
     * from the page cursor.
     */
    public static int cursorIndex = 0;
    /**
     * Value 1. Action 0x69 passes it to showItemMenu, which compares against it to pick the
     * viewer's left command.
     */
    private static byte defaultAction = 0x1;

    /**
     * Sets the start folder and the soft-key commands for the mode and builds the popup menu. Mode
     * and storage values outside 0 to 2 and 0 to 1 keep text at "/".
     */
    public FileBrowser(App app, Pane parentPane, int browseMode, int storageType) {
        super(app, parentPane);
        this.mode = (byte) browseMode;
        this.storage = (byte) storageType;
        this.text = "/";

        // Each item's code is an onAction case: 117=0x75 view, 26=0x1a new folder, 21=0x15 delete,
        // 23=0x17 copy, 24=0x18 rename, 25=0x19 attributes, 3 paste and 101=0x65 close.
        if (this.mode == 0) {
            if (this.storage == 0) {
                this.text = currentDir;
            } else if (this.storage == 1) {
                this.text = unnamed.DownloadScreen.rootUrl;
            }

            // onIconChanged opens the menu for cursorIcon; for hintIcon it goes up a folder or
            // leaves.
            this.cursorIcon = new TaggedCommand(ResourceCache.getString(0x11a), (short) -1);
            this.hintIcon = new TaggedCommand(ResourceCache.getString(0x11f), (short) -1);
            this.renameCommand = new TaggedCommand(ResourceCache.getString(0x11e),
                    (short) -1);
            this.closeCommand = new TaggedCommand(ResourceCache.getString(0x11b), (short) -1);
            this.menu = new PopupMenu((byte) 0x87);
            this.menu.addItem(ResourceCache.getString(0x20c), 117);

            this.menu.addItem(ResourceCache.getString(0x20d), 26);
            this.menu.addItem(ResourceCache.getString(0x20e), 21);
            this.menu.addItem(ResourceCache.getString(0x20f), 23);
            this.menu.addItem(ResourceCache.getString(0x211), 24);
            this.menu.addItem(ResourceCache.getString(0x212), 25);

            this.menu.addItem(ResourceCache.getString(0x210), 3);
            this.menu.addItem(ResourceCache.getString(0x21d), 101);
        } else if (this.mode == 1) {

            // Folder picker. It starts at the remembered download folder or URL for the storage
            // kind and uses buildMenu(1).
            if (this.storage == 0) {
                this.text = unnamed.DownloadScreen.rootDir;
            } else if (this.storage == 1) {
                this.text = unnamed.DownloadScreen.rootUrl;
            }

            this.cursorIcon = new TaggedCommand(ResourceCache.getString(0x11a), (short) -1);
            this.hintIcon = new TaggedCommand(ResourceCache.getString(0x11f), (short) -1);
            this.buildMenu(1);
        } else if (this.mode == 2) {

            // File picker. It always starts at DownloadScreen.rootDir, whatever the storage value.
            this.text = unnamed.DownloadScreen.rootDir;

            // A restricted device gets only one soft key, stored as hintIcon. cursorIcon stays
            // null, so no left command is shown, and onIconChanged makes hintIcon close the
            // screen.
            if (DeviceProfile.isRestricted()) {
                this.hintIcon = new TaggedCommand(ResourceCache.getString(0x11b),
                        (short) -1);
            } else {
                this.cursorIcon = new TaggedCommand(ResourceCache.getString(0x11a),
                        (short) -1);
                this.hintIcon = new TaggedCommand(ResourceCache.getString(0x11f),
                        (short) -1);
            }

            this.buildMenu(2);

            // The hint message shows only on the first three openings of the file picker. The
            // counter is saved each time, so it holds across runs.
            if (SettingsStore.hintCount < 3) {
                SettingsStore.hintCount++;
                SettingsStore.saveSettings();
                app.showMessage(ResourceCache.getString(0x1ac));
            }
        }

        // Goes through setCommands so the left command is hidden while the root is shown.
        this.setCommands(this.cursorIcon, this.hintIcon);
        this.extraRoots = storageRoots();
    }

    /**
     * Hides the left (menu) command at the root and always sets the right one. listDirectory calls
     * it again after text changes, so the rule tracks the folder shown.
     */
    private void setCommands(TaggedCommand left, TaggedCommand right) {
        this.icon = this.isRoot() ? null : left;
        this.label = right;
    }

    /**
     * Reloads the folder in text into the given page in the background.
     */
    public final void onListenerChanged(unnamed.Page page) {
        loadAsync(page, this.text);
    }

    private final boolean isRoot() {
        return "/".equals(this.text);
    }

    /**
     * A null page is replaced with a default one. Then a TaskThread with code 20 is started with
     * {this, page, dir}, so the caller does not wait for the listing.
     */
    private void loadAsync(unnamed.Page page, String dir) {
        unnamed.Page target = page != null ? page : unnamed.Page.createDefault();
        Object[] args = new Object[] {this, target, dir};
        (new unnamed.TaskThread(20, args)).start();
    }

    /**
     * Lists dir into page and puts page on screen. An unreadable folder falls back to the root
     * listing, with an error shown when opening threw. If even the roots cannot be listed, a
     * permission or error message is shown and the screen closes. Example: "E:/X/" throws on open,
     * so showError runs and the roots are listed instead.
     */
    public final void listDirectory(unnamed.Page page, String dir) {
        // Set before the folder is known to be readable, so after a failure currentDir can name a
        // folder that did not list. cancel() later writes this.text back.
        FileBrowser.currentDir = dir;
        String[] names = null;
        unnamed.FileAccessBase file = null;
        int fixedRows = 0;

        try {

            // "/" is not a real folder and is never opened; its contents come from listRoots
            // below.
            if (!"/".equals(dir)) {
                try {
                    file = unnamed.FileAccessBase.open(dir, 3);

                    if (file != null) {
                        names = file.list();
                    }
                } catch (Exception e) {
                    // The error is shown but the method carries on with the root listing instead
                    // of stopping.
                    this.app.showError();
                    dir = "/";
                }

                // Covers open returning null or list returning null; both fall back to the root
                // without a message.
                if (names == null) {
                    dir = "/";
                }
            }

            if ("/".equals(dir)) {
                unnamed.FileAccessBase roots = unnamed.FileAccessBase.open(null, -1);

                if (roots == null) {
                    names = null;
                } else {
                    names = roots.listRoots();
                }
            }

            // Unsigned builds get a two-part permission message, signed ones the generic error.
            if (names == null) {
                if (!DeviceProfile.isSigned()) {
                    this.app.showMessage(new StringBuffer().append(ResourceCache.getString(0x43))
                            .append(ResourceCache.getString(0x22b)).toString());
                } else {
                    this.app.showError();
                }

                // cancel copies text back into currentDir. text still names the last folder that
                // listed, because it is updated only below.
                this.cancel();
                return;
            }

            // From here isRoot, selectedPath and showFolderUp all work against the new folder.
            this.text = dir;

            if (page == null) {
                page = unnamed.Page.createDefault();
            }

            // Marks the page as a file list. The rename and attribute pages use the same prefix
            // with a suffix.
            page.setUrl("ext:fls");
            page.setStateBit(10);
            page.setStateBit(9);
            page.setStateBit(15);
            page.stateFlags |= 0x8;
            page.addFlags(2);
            page.setTitleText(this.text);
            page.startLoading();
            page.beginBlock();
            // The style value 41 of the root node is doubled with <<1 and taken from the screen
            // width. Example: width 240 and value 4 give 232.
            int rowWidth = this.app.screenWidth - (ByteUtil.styleValue(41, ByteUtil.styleOf(page.rootNode.data), page, 0) << 1);
            // The default row height is passed as the row size of each addElement call.
            int columnWidth = unnamed.Pane.defaultRowHeight();
            page.scrollY = 0;

            // fixedRows counts the rows added before the names so that entryNames slots line up
            // with row positions.
            if (!this.isRoot()) {
                // The "..." row has folder flags {1, 3}. Bit 2 of the second byte marks it as the
                // parent link, which activateSelected and paintItem test.
                unnamed.Pane.addElement(page, 0x39, rowWidth, columnWidth, new Object[] {
                        "...", "...", new byte[] {1, 3}});
                page.newLine();
                ++fixedRows;
            } else {
                // Root rows carry flags {1, 1}, so they act as plain folders and entering one
                // appends its path.
                for (int index = 0; index < this.extraRoots.size(); ++index) {
                    unnamed.Pane.addElement(page, 0x39, rowWidth, columnWidth, (Object[]) this.extraRoots
                            .elementAt(index));
                    page.newLine();
                    ++fixedRows;
                }
            }

            // Sized for every row, including names the filter later drops. Example: 1 fixed row
            // and 5 names give 6 slots, with slot 0 left null.
            FileBrowser.entryNames = new String[fixedRows + names.length];
            String name;
            boolean isFile;
            int slash;

            // Storage 1 keeps folders and ".uhtml" files in listing order and does not fill
            // entryNames.
            if (this.storage == 1) {
                for (int index = 0; names != null &&
                                    index < names.length; ++index) {
                    name = names[index];
                    isFile = !name.endsWith("/");

                    // A name is kept only if it has no slash or its only slash is the last
                    // character. Example: "a/" has its slash at index 1 = length-1 and is kept;
                    // "a/b" has its slash at 1 < 2 and is dropped.
                    if ((!isFile || name.endsWith(".uhtml")) &&
                        ((slash = name.indexOf('/', 0)) < 0 ||
                         slash >= name.length() - 1)) {
                        if (!isFile) {
                            // The trailing slash is removed so that the label and the name stored
                            // in the row are bare.
                            name = name.substring(0, name.length() - 1);
                        }

                        // Both flag bytes are 0 for a file and 1 for a folder. selectedAttributes
                        // reads the second byte as the attribute flags.
                        unnamed.Pane.addElement(page, 0x39, rowWidth, columnWidth,
                                new Object[] {
                                name, name, new byte[] {
                                isFile ? (byte) 0 : (byte) 1,
                                isFile ? (byte) 0 : (byte) 1
                        }});
                        page.newLine();
                    }
                }
            } else {
                // Counts the accepted names so they fill entryNames right after the fixed rows.
                int count = 0;

                // first pass lists folders, second pass lists files
                for (int pass = 0; pass < 2; ++pass) {
                    for (int index = 0; names != null &&
                                        index < names.length; ++index) {
                        name = names[index];
                        isFile = !name.endsWith("/");

                        // Pass 0 admits only folders and pass 1 only files, so all folders come
                        // before all files; the slash filter is the same as above.
                        if ((!isFile || pass != 0) &&
                            (isFile || pass != 1) &&
                            ((slash = name.indexOf('/', 0)) < 0 ||
                             slash >= name.length() - 1)) {
                            if (!isFile) {
                                name = name.substring(0, name.length() - 1);
                            }

                            // Slot count + fixedRows is this row's position on the page, which
                            // moveSelection relies on.
                            FileBrowser.entryNames[count +
                            fixedRows] = name;
                            ++count;
                            unnamed.Pane.addElement(page, 0x39, rowWidth, columnWidth,
                                    new Object[] {
                                    name, name, new byte[] {
                                    isFile ? (byte) 0 : (byte) 1,
                                    isFile ? (byte) 0 : (byte) 1
                            }});
                            page.newLine();
                        }
                    }
                }
            }

            // Order matters: the layout is finished before focus moves to the first row and before
            // the page replaces the owner's current item.
            page.endBlock();
            page.finishLayout();
            page.moveFocus(true, -1);
            this.setCommands(this.cursorIcon, this.hintIcon);
            page.setListener(this);
            this.owner.replaceCurrent(page);

            // The file picker puts focus on the first row.
            if (this.mode == 2) {
                page.focusIndex = 0;
            }

            this.app.refreshDisplay();
        } catch (Exception e) {
            this.cancel();

            if (e.toString().toLowerCase().indexOf("securityexception") !=
                -1) {
                this.app.showMessage(new StringBuffer().append(ResourceCache.getString(0x43))
                        .append(ResourceCache.getString(0x22b)).toString());

                return;
            }

            this.app.showError();
        } finally {
            // Runs on every exit, including the early return after cancel: it bumps the page's
            // update counter, resets the owner and closes the folder handle.
            ++page.updateCount;
            this.owner.reset();
            unnamed.StringUtil.closeQuietly(file);
        }
    }

    /**
     * Matches the command by identity against the instance's own commands; anything else goes to
     * the owner.
     */
    public final void onIconChanged(TaggedCommand command) {
        if (command == null) {
            return;
        }

        if (command == this.cursorIcon) {
            // The menu's selectable items are refreshed before each opening, then it is shown and
            // the screen redrawn.
            PopupMenu.updateSelectable(this.menu);
            this.app.showPopup(this.menu);
            this.app.repaint();
        } else if (command == this.hintIcon) {
            // A restricted file picker has only this key, so it closes at once.
            if (this.mode == 2 && DeviceProfile.isRestricted()) {
                this.cancel();
                this.app.repaint();
            } else if ((this.app.getMenu() == null) ||
                       !this.app.getMenu().visible) {
                if (!this.isRoot()) {
                    this.showFolderUp(null);
                } else {
                    this.cancel();
                    this.app.repaint();
                }
            } else {
                this.app.getMenu().dismiss();
                this.owner.reset();
            }
        } else if (command == this.closeCommand) {
            this.app.goBack();
        } else if (command == this.renameCommand) {
            // The rename form returns labels in two rows: [0] holds field names {"n", "h"} and [1]
            // their values {new name, old full path}. The values are used only if the page and
            // both rows match that shape.
            unnamed.Page page = App.getInstance().getCurrentPane().getCurrentItem();
            String[][] values = page.bytecodeTable.collectAllLabels();

            if (page.url.equals("ext:fls-rename") && (values != null) &&
                (values[0][0] != null) && values[0][0].equals("n") &&
                (values[0][1] != null) && values[0][1].equals("h") &&
                (values[1][0] != null) && (values[1][1] != null)) {
                String newName = values[1][0];
                String oldPath = values[1][1];

                // An unchanged name starts no task; the form is closed either way.
                if (!FileBrowser.fileName(oldPath).equals(newName)) {
                    this.pendingValue = (new String[] {newName, oldPath});
                    (new unnamed.TaskThread(6, this)).start();
                }
            }

            this.app.goBack();
        } else if ((command != null) && (command == this.attributesCommand)) {
            // Reads the first value of the current form, the typed folder name, into pendingValue
            // before starting TaskThread 29 and closing the form.
            this.pendingValue = this.app.getCurrentPane().getCurrentItem().bytecodeTable.collectAllLabels()[1][0];
            (new unnamed.TaskThread(29, this)).start();
            this.app.goBack();
        } else if ((command != null) && (this.owner != null)) {
            this.owner.handleSoftKey(command);
        }
    }

    /**
     * Records the folder actually shown as currentDir, then leaves the screen. Every exit path
     * goes through here.
     */
    public final void cancel() {
        FileBrowser.currentDir = this.text;
        this.app.goBack();
    }

    /**
     * True only when the current page has a cursor node and a cursor index other than -1.
     */
    private boolean hasSelection() {
        unnamed.Page page = this.owner.getCurrentItem();

        if ((page.cursorNode == null) || (page.cursorIndex == -1)) {
            return false;
        }

        return true;
    }

    /**
     * Appends the row name to the folder. Example: text "E:/Music/" and name "a.mp3" give
     * "E:/Music/a.mp3".
     */
    private String selectedPath() {
        return new StringBuffer().append(this.text).append(this.selectedName())
                       .toString();
    }

    /**
     * Returns element 0 of the row's entry, the label; for listed files and folders it equals the
     * name.
     */
    public final String selectedName() {
        return (String) ((Object[]) this.entryAt(this.selectedData()))[0];
    }

    /**
     * Creates folder currentDir + pendingValue. An existing name only shows a message. On success
     * the folder is listed again before the done message, and any failure shows the generic error.
     */
    public final void createFolder() {
        String folderName = (String) this.pendingValue;
        unnamed.FileAccessBase folder = null;

        try {
            folder = unnamed.FileAccessBase.open(new StringBuffer().append(FileBrowser.currentDir)
                           .append(folderName).toString(), 3);

            if (folder.exists()) {
                this.app.showMessage(ResourceCache.getString(0x229));

                return;
            }

            folder.mkdir();
            this.listDirectory(unnamed.Page.createDefault(), FileBrowser.currentDir);
            this.app.showMessage(ResourceCache.getString(0x41));
        } catch (Exception e) {
            this.app.showError();
        } finally {
            // The handle is closed on every path, including the early return for an existing
            // folder.
            if (folder != null) {
                try {
                    folder.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Codes come from menu items, from onData and from activateSelected; unknown codes do nothing.
     */
    public final void onAction(byte action) {
        switch (action) {
            case 0x1:
                this.onData(8, 0, new int[1]);

                return;
            // Paste needs a copied name; the copy runs on TaskThread 5 so the screen stays
            // responsive.
            case 0x3:

                if (!this.hasCopied()) {
                    this.app.showMessage(ResourceCache.getString(0x21b));

                    return;
                }

                (new unnamed.TaskThread(5, this)).start();

                return;
            // Delete needs a selected, writable entry. When confirm returns true, code 21 (this
            // case) is queued; when it returns false, a busy indicator shows and TaskThread 7
            // starts.
            case 0x15:

                if (!this.hasSelection()) {
                    return;
                }

                if (!this.isWritable()) {
                    return;
                }

                if ((this.app.confirm(new String[] {
                                    ResourceCache.getString(0x42)
                                    }, (byte) 0x87))) {
                    App.queueAction(new Byte((byte) 21));
                } else {
                    App.getInstance().showBusy();
                    (new unnamed.TaskThread(7, this)).start();
                }

                return;
            // Remembers the selected path and name for a later paste. An entry whose attributes
            // have flag 1 set shows an error instead.
            case 0x17:

                int attributes = this.selectedAttributes();
                boolean copyable = false;

                if (attributes == -1) {
                    copyable = false;
                }

                if (!unnamed.StringUtil.hasFlag(attributes, 1)) {
                    copyable = true;
                }

                if (copyable) {
                    this.sourcePath = this.selectedPath();
                    this.copiedName = this.selectedName();
                    this.app.showMessage(ResourceCache.getString(0x226));
                } else {
                    this.app.showError();
                }

                return;
            // Opens the rename form prefilled with the name; the full path goes into a hidden
            // field for onIconChanged to read back.
            case 0x18:

                if (!(this.hasSelection())) {
                    return;
                }

                if (!(this.isWritable())) {
                    return;
                }

                String selected = this.selectedPath();
                this.showRenameFile(Page.createDefault(),
                        this.selectedName(), this.renameCommand,
                        this.closeCommand, selected, this.owner);

                return;
            case 0x19:

                if (!(this.hasSelection())) {
                    return;
                }

                if (!(this.isWritable())) {
                    return;
                }

                showAttributes(Page.createDefault(), this.text,
                        this.selectedName());

                return;
            // Cancel carries tag 24 and OK tag 22; a new OK command is made each time, and
            // attributesCommand is replaced.
            case 0x1a:

                this.attributesCommand = new TaggedCommand(ResourceCache.getString(0x11e),
                        (short) 22);
                this.showNewFolder(this.attributesCommand,
                        new TaggedCommand(ResourceCache.getString(0x11b), (short) 24),
                        this.owner);

                this.app.repaint();

                return;
            // Folder picker only. It writes the folder shown into the previous pane, closes, then
            // stores it as the download folder or URL for the storage kind.
            case 0x64:

                if (this.mode == 1) {
                    this.owner.getPreviousPane().setText(this.text);
                    this.cancel();

                    if (this.storage == 0) {
                        unnamed.DownloadScreen.rootDir = this.text;
                    } else if (this.storage == 1) {
                        unnamed.DownloadScreen.rootUrl = this.text;
                    }
                }

                this.app.repaint();

                return;
            case 0x65:
                this.cancel();
                this.app.repaint();

                return;
            // File picker: the file must be selected, writable and not hidden, and it must fit the
            // target's limits. A size limit of -1 means none. fileSize gives -1 on failure, which
            // never exceeds a limit. Example: limit 1000 and a 2048-byte file show the size alert.
            case 0x66:

                if (!(this.hasSelection())) {
                    return;
                }

                if (!(this.isWritable())) {
                    return;
                }

                if (!(this.isNotHidden())) {
                    return;
                }

                if (this.mode == 2) {
                    if (this.owner != null) {
                        unnamed.Page target = this.owner.getPreviousPane().getCurrentItem();
                        String accepted = target.getText();
                        int maxSize = target.getMediaValue();
                        String filePath = this.selectedPath();

                        if ((maxSize != -1) &&
                            (maxSize < FileBrowser.fileSize(filePath))) {
                            this.app.showAlert(null,
                                    new String[] {
                                    unnamed.StringUtil.concat(ResourceCache
                                    .getString(0x84),
                                    unnamed
                                    .StringUtil
                                    .formatSize((long) maxSize))
                            });
                        } else if ((unnamed.StringUtil.isNotEmpty(accepted)) &&
                            (unnamed.StringUtil.findToken(accepted, unnamed.FileAccessBase.getExtension(filePath)
                                        .substring(1), 0) == -1)) {
                            this.app.showAlert(null,
                                    new String[] {
                                    ResourceCache.getString(0x85)
                            });
                        } else {
                            // Writes the path into the target field and remembers the folder as
                            // rootDir before closing.
                            target.setCursorSelection(filePath.toCharArray());
                            unnamed.DownloadScreen.rootDir = this.text;
                            this.cancel();
                        }
                    } else {
                        this.cancel();
                    }
                }

                this.app.repaint();

                return;
            case 0x67:

                if (this.app != null) {
                    // Clears the current pane's text, then closes through cancel.
                    this.app.getCurrentPane().setText("");
                }

                this.cancel();

                return;
            case 0x68:
                this.activateSelected();

                return;
            case 0x69:
                this.showItemMenu(FileBrowser.defaultAction);

                return;
            case 0x75:
                this.showItemMenu((byte) 0);

                return;
            default:
                return;
        }

    }

    /**
     * Steps forward to the next image file in entryNames and shows it.
     */
    public static void selectNext() {
        moveSelection(1);
    }

    public static void selectPrevious() {
        moveSelection(-1);
    }

    /**
     * Moves two slots per step and wraps within twice the entry count, stopping at the first image
     * that loads into a page. After a full lap with none, it ends back at start. Example: 4
     * entries give range 0..7, so 6+2 wraps to 0 and 0-2 wraps to 6.
     */
    private static void moveSelection(int step) {
        int start = FileBrowser.cursorIndex;

        do {
            FileBrowser.cursorIndex += step << 1;
            FileBrowser.cursorIndex = FileBrowser.cursorIndex <
                                      0 ?
                                      FileBrowser.cursorIndex +
                                              (FileBrowser.entryNames.length <<
                                               1) :
                                      FileBrowser.cursorIndex %
                                      (FileBrowser.entryNames.length <<
                                       1);

            // Entries that are not image files are passed over without loading.
            if (unnamed.DownloadScreen
                                .isImageFile(FileBrowser.entryNames[FileBrowser
                                         .cursorIndex /
                                         2])) {
                unnamed.Pane currentPane = App.getInstance().getCurrentPane();
                // Clears the panes after the current one before the viewer page is swapped in.
                currentPane.clearFollowing();

                unnamed.Page page;

                try {
                    byte[] data = unnamed.DownloadScreen.loadSmallFile(FileBrowser.currentDir +
                            FileBrowser.entryNames[FileBrowser
                                                   .cursorIndex /
                                                   2]);

                    // A missing file shows the empty page. An image with a non-positive size
                    // yields null, and continue jumps to the loop test to keep searching.
                    if ((page = data == null ? createEmptyPage()
                            : createImagePage(FileBrowser.entryNames[FileBrowser
                                      .cursorIndex /
                                      2], data)) == null) {
                        continue;
                    }
                } catch (Exception e) {
                    page = createEmptyPage();
                } catch (OutOfMemoryError e) {
                    page = createEmptyPage();
                }

                page.setTitleText(FileBrowser.entryNames[FileBrowser.cursorIndex /
                                                   2]);
                currentPane.replaceCurrent(page);

                break;
            }
        } while (start != FileBrowser.cursorIndex);
    }

    /**
     * Builds a page holding one message, moved down so the text sits in the middle. Example:
     * height 300 and font 20 give an offset of 140, passed as 140000.
     */
    public static unnamed.Page createEmptyPage() {
        unnamed.Page page;
        (page = unnamed.Page.createDefault()).startLoading();

        int offset = (page.initialHeight -
                    unnamed.StringUtil.fontHeight(App.defaultFont)) /
                   2;
        CssStyle style;
        (style = new CssStyle()).set(16, 8, (byte) 16);
        style.set(38, offset * 1000, (byte) 9);
        page.setStyle(style);
        page.beginBlock();
        page.addText(unnamed.ResourceCache.getString(0x1ae));
        page.endBlock();
        page.finishLayout();

        return page;
    }

    /**
     * Returns null when the image size read from the bytes is zero or negative, so callers can
     * skip or report it. Otherwise it gives a page with no cursor and the image drawn in.
     */
    public static unnamed.Page createImagePage(String name, byte[] data) {
        int[] size = unnamed.StringUtil.getImageSize(data);

        if ((size[0] <= 0) ||
            (size[1] <= 0)) {
            return null;
        }

        unnamed.Page page;
        (page = unnamed.Page.createPage(2, 4)).cursorIndex = -1;
        drawImage(name.getBytes(), data, size[0], size[1], page);

        return page;
    }

    /**
     * Centres the image vertically in the height left after the scroll bar's bounds[3], clamped at
     * 0. Example: (300 - 200 - 20) / 2 = 40. The root node and fullWidth are then set to the image
     * width.
     */
    private static void drawImage(byte[] nameBytes, byte[] imageData, int width, int height,
            unnamed.Page page) {
        page.startLoading();

        int offset = (page.initialHeight -
                    height -
                    App.getInstance().scrollBar.bounds[3]) /
                   2;

        if (offset < 0) {
            offset = 0;
        }

        CssStyle style;
        (style = new CssStyle()).set(16, 8, (byte) 16);
        style.set(38, offset * 1000, (byte) 9);
        page.setStyle(style);
        page.beginStrong();
        page.openAnchor("img", null);
        page.addLink(nameBytes, null, imageData);
        page.closeAnchor();
        page.endBlock();
        page.finishLayout();
        page.rootNode.resize(page, width, page.initialHeight);
        page.fullWidth = (short) width;
    }

    /**
     * Moves through page.entries by delta. Out of range, it clamps the index and leaves the
     * content as it was; a page without entries (the touch keys reach every page) is left as it is.
     * Entries are {name bytes, image bytes, width, height}.
     */
    public static void scrollTo(int delta, unnamed.Page page) {
        // The index moves before the range test, so an out-of-range value is corrected in the else
        // branch.
        page.entryIndex += delta;

        if ((page.entries != null) &&
            (page.entryIndex != page.entries.size()) &&
            (page.entryIndex != -1)) {
            // The previous and next buttons are enabled only when state bit 3 is set, and only if
            // a neighbour entry exists on that side.
            boolean enabled = page.hasStateBit(3);

            if (App.getInstance().previousButton != null) {
                App.getInstance().previousButton.enabled = enabled && page.entryIndex > 0;
            }

            if (App.getInstance().nextButton != null) {
                App.getInstance().nextButton.enabled = enabled &&
                                                     page.entryIndex <
                                                     (page.entries.size() -
                                                      1);
            }

            Object entry;

            if (((entry = page.entries.elementAt(page.entryIndex)) != null) &&
                (entry instanceof Object[])) {
                // Clears the page state before drawing the new entry into the same page.
                page.resetState();

                Object[] fields = (Object[]) entry;

                byte[] imageData;
                byte[] nameBytes;
                int width;
                int height;

                if ((imageData = (byte[]) fields[1]) == null) {
                    page = createEmptyPage();
                } else {
                    nameBytes = (byte[]) fields[0];
                    width = ((Integer) fields[2]).intValue();
                    height = ((Integer) fields[3]).intValue();

                    // A non-positive size returns early, before the scroll and cursor reset below.
                    if ((width <= 0) ||
                        (height <= 0)) {
                        return;
                    }

                    drawImage(nameBytes, imageData, width, height, page);
                }
            }

            page.scrollY = 0;
            page.cursorIndex = -1;
        } else if (page.entries != null) {
            if (page.entryIndex < 0) {
                page.entryIndex = 0;
            }

            if (page.entryIndex > (page.entries.size() - 1)) {
                page.entryIndex = page.entries.size() - 1;
            }
        }
    }

    /**
     * Opens a viewer page for the selected file: the image, the empty page if it cannot be read,
     * or a message and nothing else if its size is invalid. The cursor position is saved first so
     * selectNext continues from here.
     */
    public final void showItemMenu(byte kind) {
        String filePath = this.selectedPath();
        unnamed.Page page;

        try {
            byte[] data;

            if ((data = unnamed.DownloadScreen.loadSmallFile(filePath)) == null) {
                page = createEmptyPage();
            } else {
                FileBrowser.cursorIndex = this.owner.getCurrentItem().cursorIndex;
                page = createImagePage(filePath, data);

                if (page == null) {
                    this.app.showMessage(unnamed.ResourceCache.getString(0x1ad));

                    return;
                }
            }
        } catch (Exception e) {
            page = createEmptyPage();
        } catch (OutOfMemoryError e) {
            page = createEmptyPage();
        }

        TaggedCommand leftCommand = null;
        TaggedCommand command;

        // Kind 0 gets a left command tagged 125 and kind 1 (defaultAction) one tagged 110; any
        // other kind gets no left command.
        if (kind == 0) {
            command = new TaggedCommand(unnamed.ResourceCache.getString(0x122), (short) 125);
            leftCommand = command;
        } else if (kind == defaultAction) {
            command = new TaggedCommand(unnamed.ResourceCache.getString(0x121), (short) 110);
            leftCommand = command;
        }

        // The right command is tagged 107 and the middle one 109; the middle one is set on the
        // pane openPage returns.
        command = new TaggedCommand(unnamed.ResourceCache.getString(0x1ab), (short) 107);
        TaggedCommand centerCommand = new TaggedCommand(unnamed.ResourceCache.getString(0x1aa), (short) 109);
        unnamed.Pane viewer = this.app.openPage(page, leftCommand, command);
        page.setTitleText(this.selectedName());
        viewer.middleCommand = centerCommand;
        this.app.refreshDisplay();
    }

    /**
     * Applies the same size and extension checks as action 0x66 to filePath. If they pass, the
     * path goes into the field of the pane before the current one and the current pane is closed.
     */
    public static final void applyRename(String filePath) {
        App app;

        unnamed.Page target = (app = App.getInstance()).getCurrentPane().getPreviousPane().getCurrentItem();
        String accepted = target.getText();
        int maxSize = target.getMediaValue();

        if ((maxSize != -1) &&
            (maxSize < fileSize(filePath))) {
            app.showAlert(null, new String[]{unnamed.StringUtil.concat(unnamed.ResourceCache.getString(0x84), unnamed.StringUtil.formatSize((long) maxSize))});

            return;
        }

        if ((unnamed.StringUtil.isNotEmpty(accepted)) &&
            (unnamed.StringUtil.findToken(accepted, unnamed.FileAccessBase.getExtension(filePath).substring(1), 0) == -1)) {
            app.showAlert(null, new String[]{unnamed.ResourceCache.getString(0x85)});

            return;
        }

        target.setCursorSelection(filePath.toCharArray());
        app.goBack();
    }

    /**
     * Copies the remembered file. Either way the folder is reloaded, since showFolderUp("")
     * targets text itself, and then the result message is shown.
     */
    public final void pasteCopiedFile() {
        if (this.copyFile()) {
            this.showFolderUp("");
            this.app.showMessage(unnamed.ResourceCache.getString(0x220));
        } else {
            this.showFolderUp("");
            this.app.showError();
        }
    }

    /**
     * True only for a non-empty copied name.
     */
    public final boolean hasCopied() {
        return (this.copiedName == null) || (this.copiedName.length() <= 0) ? false : true;
    }

    /**
     * Streams a file, or with source 1 an image held in page.photos, to out. Progress text is
     * updated after each 10 KB block, and the copy stops early once progress stops running. Errors
     * other than out of memory are silently dropped.
     */
    public static final void copyToStream(String name, OutputStream out,
            Network progress, unnamed.Page page, int index, int count, int source) {
        unnamed.FileAccessBase file = null;
        ByteArrayInputStream bytesIn = null;
        InputStream in = null;
        int copied = 0;
        byte[] data = null;

        try {
            InputStream stream;

            // For source 1, the digits from character 17 up to ".png" in name index page.photos.
            // With no photos or a null element, nothing is copied.
            if (source == 1) {
                if ((page != null) &&
                    (page.photos != null)) {
                    int imageIndex = Integer.parseInt(name.substring(17, name.indexOf(".png")));
                    data = (byte[]) page.photos.elementAt(imageIndex);
                }

                if (data != null) {
                    bytesIn = new ByteArrayInputStream(data);
                    in = stream = new DataInputStream(bytesIn);
                }
            } else if (!(file = unnamed.FileAccessBase.open(name, 3)).isDirectory() &&
                       (file.exists())) {
                in = stream = file.openInputStream();
            }

            if (in != null) {
                byte[] buffer = new byte[10240];
                StringBuffer status = new StringBuffer();

                // The total is the byte array's length for source 1, else the file's size. in is
                // non-null only if one of the two was set up.
                long total = source == 1 ? data.length : file.size();

                int read;

                // Stops at end of input or once progress is no longer running, so a cancelled copy
                // writes no more blocks.
                while (((read = in.read(buffer)) != -1) && (progress.isRunning())) {
                    out.write(buffer, 0, read);
                    copied += read;
                    status.setLength(0);

                    // The " [i/n] " prefix appears only in batches of more than one. Example:
                    // index 1 of 5 shows " [2/5] ".
                    if (count > 1) {
                        status.append(" [").append(index + 1).append('/').append(count).append("] ");
                    }

                    status.append(unnamed.StringUtil.formatSize((long) copied)).append('/').append(unnamed.StringUtil
                            .formatSize(total));

                    String text = status.toString();

                    if (progress.isRunning()) {
                        progress.setStatus(text);
                    }
                }

                unnamed.DeviceProfile.collectGarbage();
            }

            // The return still runs the finally block, which closes both streams and the file
            // handle.
            return;
        } catch (OutOfMemoryError e) {
            App.getInstance().showMessage("Out Of Memory");
        } catch (Throwable e) {}
        finally {
            unnamed.StringUtil.closeQuietly(in);
            unnamed.StringUtil.closeQuietly(bytesIn);
            unnamed.StringUtil.closeQuietly(file);
        }
    }

    /**
     * Copies the remembered source file into the current folder under its old name. It refuses at
     * the root, where there is no writable folder. An existing target is overwritten in place; one
     * longer than the source is deleted and recreated first, so no old tail is left.
     */
    private final boolean copyFile() {
        if ((this.copiedName == null) || (this.copiedName.length() == 0) ||
            (this.isRoot())) {
            return false;
        }

        unnamed.FileAccessBase source = null;
        unnamed.FileAccessBase target = null;
        OutputStream out = null;
        InputStream in = null;

        try {
            // The target is the current folder plus the copied name, so pasting into the source
            // folder targets the source itself.
            target = unnamed.FileAccessBase.open(new StringBuffer().append(this.text)
                            .append(this.copiedName).toString(), 3);

            source = unnamed.FileAccessBase.open(this.sourcePath, 3);

            if (target.exists() && target.size() > source.size()) {
                target.delete();
            }
            if (!target.exists()) {
                target.create();
            }

            in = source.openInputStream();
            out = target.openOutputStream();

            byte[] buffer = new byte[1024];

            int read;

            // A read of 0 or -1 ends the copy.
            while ((read = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, read);
            }

            // Closes explicitly before returning true, so a failure here still returns false
            // through the catch.
            in.close();
            out.close();

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            unnamed.StringUtil.closeQuietly(in);
            unnamed.StringUtil.closeQuietly(out);
            unnamed.StringUtil.closeQuietly(source);
            unnamed.StringUtil.closeQuietly(target);
        }
    }

    /**
     * Shows name, folder, size (files only), last-modified date, and yes or no for readable,
     * writable and hidden. Any failure abandons the page without a message. The finally block
     * closes the file and repaints in every case.
     */
    public static final void showAttributes(unnamed.Page page, String dir, String name) {
        unnamed.FileAccessBase file = null;

        try {
            page.setUrl(new StringBuffer().append("ext:fls").append("-attribute").toString());
            page.startLoading();
            page.beginBlock();
            page.setTitleText(unnamed.ResourceCache.getString(0x212));

            CssStyle style;
            (style = new CssStyle()).set(0, 1602765, (byte) 17);
            page.setStyle(style);
            page.beginStrong();
            page.addText(unnamed.StringUtil.concat(unnamed.ResourceCache.getString(0x219), ":"));
            page.endBlock();
            page.addText(name);
            page.newLine();
            page.setStyle(style);
            page.beginStrong();
            page.addText(unnamed.StringUtil.concat(unnamed.ResourceCache.getString(0x213), ":"));
            page.endBlock();
            page.addText(dir);
            page.newLine();
            file = unnamed.FileAccessBase.open(new StringBuffer().append(dir).append(name)
                            .toString(), 3);

            // Directories get no size row; for files the second style replaces the first and is
            // the one applied again at the readable line.
            if (!file.isDirectory()) {
                (style = new CssStyle()).set(0, 6535423, (byte) 17);
                page.setStyle(style);
                page.beginStrong();
                page.addText(unnamed.StringUtil.concat(unnamed.ResourceCache.getString(0x214), ":"));
                page.endBlock();
                page.addText(unnamed.StringUtil.formatSize(file.size()));
            }

            page.newLine();
            page.addText(unnamed.StringUtil.concat(unnamed.ResourceCache.getString(0x215), ":"));
            page.addText(unnamed.StringUtil.formatDate(-1, file.lastModified()));
            page.setStyle(style);
            page.newLine();
            page.addText(unnamed.StringUtil.concat(unnamed.ResourceCache.getString(0x216), ":"));
            page.addText(unnamed.ResourceCache.getString((file.canRead()) ? 0x7c : 0x7d));

            page.newLine();
            page.addText(unnamed.StringUtil.concat(unnamed.ResourceCache.getString(0x217), ":"));
            page.addText(unnamed.ResourceCache.getString((file.canWrite()) ? 0x7c : 0x7d));

            page.newLine();
            page.addText(unnamed.StringUtil.concat(unnamed.ResourceCache.getString(0x218), ":"));
            page.addText(unnamed.ResourceCache.getString((file.isHidden()) ? 0x7c : 0x7d));

            page.newLine();
            page.endBlock();
            page.finishLayout();
            App.getInstance().showPage(page);
        } catch (Exception e) {
            return;
        } finally {
            unnamed.StringUtil.closeQuietly(file);
            App.getInstance().repaint();
        }
    }

    /**
     * Form with the current folder as a caption and one empty input named "n", the name that
     * onIconChanged reads back via collectAllLabels.
     */
    private final void showNewFolder(TaggedCommand okCommand, TaggedCommand cancelCommand, unnamed.Pane parentPane) {
        unnamed.Page page;
        (page = unnamed.Page.createDefault()).startLoading();
        page.beginBlock();
        page.setTitleText(unnamed.ResourceCache.getString(0x20d));
        page.addText(FileBrowser.currentDir);
        page.newLine();
        page.addInputText(0, "n", null, null, null,
                App.defaultFont,
                4,
                512, -1,
                2, 1, false);

        page.endBlock();
        page.finishLayout();
        App.getInstance().openPage(page, okCommand, cancelCommand).parentPane = parentPane;
    }

    /**
     * The input "n" starts with the old name and the hidden "h" holds the full path. onIconChanged
     * requires exactly those names on an "ext:fls-rename" page. The parent pane is reset even if
     * building fails.
     */
    private final void showRenameFile(unnamed.Page page, String name, TaggedCommand okCommand,
            TaggedCommand cancelCommand, String filePath, unnamed.Pane parentPane) {

        try {
            page.setUrl(new StringBuffer().append("ext:fls").append("-rename").toString());
            page.startLoading();
            page.beginBlock();
            page.setTitleText(unnamed.ResourceCache.getString(0x211));
            page.addText(filePath);
            page.newLine();
            page.addInputText(0, "n", null, name, null,
                    App.defaultFont,
                    4,
                    512, -1,
                    2, 1, false);

            page.addHidden(unnamed.StringUtil.toBytes("h"), null, unnamed.StringUtil.toBytes(filePath),
                    0);

            page.moveFocus(true, -1);
            page.endBlock();
            page.finishLayout();
            App.getInstance().openPage(page, okCommand, cancelCommand).parentPane = parentPane;
        } catch (Exception e) {
            return;
        } finally {
            parentPane.reset();
        }

    }

    /**
     * Renames using pendingValue {newName, oldPath}. On success the matching DownloadScreen record
     * is renamed too. The folder is reloaded either way before the message.
     */
    public final void pasteSelected() {
        String[] names = (String[]) this.pendingValue;

        if (renameFile(names[1], names[0])) {
            DownloadScreen.getInstance().renameByUrl(names[1], names[0]);
            this.showFolderUp("");
            this.app.showDone();
        } else {
            this.showFolderUp("");
            this.app.showError();
        }
    }

    /**
     * Returns false for an empty path or name, for an unchanged name, or if the rename throws.
     * Names over 200 characters are cut to their first 200.
     */
    public static boolean renameFile(String filePath, String newName) {
        boolean renamed = false;
        unnamed.FileAccessBase file = null;

        try {
            if ((unnamed.StringUtil.isNotEmpty(filePath)) &&
                (unnamed.StringUtil.isNotEmpty(newName))) {
                if (FileBrowser.fileName(filePath).equals(newName)) {
                    return false;
                }

                if ((newName.length() > 200)) {
                    newName = newName.substring(0, 200);
                }

                (file = unnamed.FileAccessBase.open(filePath, 3)).rename(newName);

                renamed = true;
            }
        } catch (Exception e) {
            renamed = false;
        } finally {
            unnamed.StringUtil.closeQuietly(file);
        }

        return renamed;
    }

    /**
     * Deletes the selected entry and drops its DownloadScreen record on success; the folder is
     * reloaded either way.
     */
    public final void deleteSelected() {
        String filePath = this.selectedPath();

        if (deleteFile(this.selectedPath())) {
            DownloadScreen.getInstance().removeByUrl(filePath);
            this.showFolderUp("");
            this.app.showDone();
        } else {
            this.showFolderUp("");
            this.app.showError();
        }
    }

    /**
     * True only when open and delete both complete without an exception.
     */
    public static boolean deleteFile(String filePath) {
        boolean deleted = false;
        unnamed.FileAccessBase file = null;

        try {
            (file = unnamed.FileAccessBase.open(filePath, 3)).delete();

            deleted = true;
        } catch (Exception e) {
            deleted = false;
        } finally {
            unnamed.StringUtil.closeQuietly(file);
        }

        return deleted;
    }

    /**
     * Passes the pair to a visible menu first, then to a visible overlay menu, and returns false
     * when neither is showing.
     */
    public final boolean onKey(int x, int y) {
        return this.app.getMenu() != null &&
                       this.app.getMenu().visible ? this.app.getMenu()
                .handleKey(x, y) : (this.app.overlayMenu != null &&
                                     this.app.overlayMenu.visible ?
                                     this.app.overlayMenu.handleKey(x,
                y) :
                                     false);

    }

    /**
     * Soft keys -6 and -7 act only for event type 2; with other types the switch breaks and
     * nothing happens.
     */
    public final void onData(int key, int type, int[] extra) {
        switch (key) {
            case -2003:
                // the menu key opens the screen's own menu, as the bookmark list's does
                this.openMenu();
                return;
            // Key -8 runs the delete action.
            case -8:

                this.onAction((byte) 0x15);
                this.app.repaint();

                return;
            case -7:

                if (type == 2) {
                    this.onIconChanged(this.app.getSoftKey(3));

                    return;
                } else {
                    break;
                }
            case -6:

                if (type == 2) {
                    this.onIconChanged(this.app.getSoftKey(1));

                    return;
                } else {
                    break;
                }
            // Key 8 counts only with type 2. When activateSelected returns false (a non-row
            // element), control falls into default and the owner handles the event.
            case -2035:
            case 8:

                if (8 == key && type != 2) {
                    return;
                }

                if ((this.activateSelected())) {
                    return;
                }

            default:
                this.owner.processEvent(key, type, extra);

                return;
        }

    }

    /**
     * False when the attributes are -1 or include flag 2, else true.
     */
    public final boolean isWritable() {
        int attributes;

        return ((attributes = this.selectedAttributes()) == -1) ||
               (unnamed.StringUtil.hasFlag(attributes,
               2)) ? false : true;

    }

    /**
     * False when the attributes are -1 or include flag 1, else true.
     */
    public final boolean isNotHidden() {
        int attributes;

        return ((attributes = this.selectedAttributes()) == -1) ||
               (unnamed.StringUtil.hasFlag(attributes,
               1)) ? false : true;

    }

    /**
     * The second flag byte of the selected row's entry, as set by listDirectory or storageRoots.
     */
    private final int selectedAttributes() {
        return ((byte[]) ((Object[]) this.entryAt(this.selectedData()))[2])[1];
    }

    /**
     * Returns the cursor child's bytes, either raw or from a node's data. It returns null when
     * there is no cursor node, the index is out of range or the row is not visible at that index.
     */
    private byte[] selectedData() {
        unnamed.Page page = this.owner.getCurrentItem();
        ByteUtil rows = page.cursorNode;
        int index = page.cursorIndex;

        if ((rows != null) &&
            (index >= 0) &&
            (index < rows.count) &&
            (page.isVisibleAt(rows, index))) {
            byte[] data = null;

            if (rows != null && index != -1) {
                data = rows.children[index] instanceof byte[] ? (byte[]) rows.children[index]
                        : ((ByteUtil) rows.children[index]).data;
            }

            return data;
        }

        return null;
    }

    /**
     * The element's int attribute under Pane.DEFAULT_FLAGS indexes page.catalogs. Callers read the
     * result as {label, name, flags}.
     */
    private Object entryAt(byte[] data) {
        unnamed.Page page = this.owner.getCurrentItem();
        int index = ByteUtil.readIntAttr(data, unnamed.Pane.DEFAULT_FLAGS,
                0);

        return (Object[]) page.catalogs.elementAt(
                index);
    }

    /**
     * Returns true when nothing is selected, so the key is consumed. It returns false for elements
     * other than 0x39 rows, so onData forwards them.
     */
    private boolean activateSelected() {
        byte[] data;

        if ((data = this.selectedData()) == null) {
            return true;
        }

        if (data[0] != 0x39) {
            return false;
        }

        Object[] entry = (Object[]) this.entryAt(data);

        byte[] flags = (byte[]) entry[2];

        // A folder with the parent bit goes up. Any other folder appends element 1, a bare name
        // for listed folders or a path for root rows.
        if (flags[0] == 1) {
            if (unnamed.StringUtil.hasFlag(flags[1], 2)) {
                this.showFolderUp(null);
            } else {
                this.showFolderUp((String) entry[1]);
            }
        } else if (flags[0] == 0) {
            if (this.mode == 1) {
                this.onAction((byte) 100);
            } else if (this.mode == 2) {
                this.onAction((byte) 102);
            } else if (this.mode == 0) {
                DownloadScreen.openUrl(this.selectedPath(), this);
            }
        }

        return true;
    }

    /**
     * null means go up a folder and is ignored at the root. Otherwise folder is appended to text,
     * with a '/' added unless it is empty or already ends in one. Example: "E:/" and "Music" give
     * "E:/Music/"; "" reloads text.
     */
    private void showFolderUp(String folder) {
        StringBuffer target = new StringBuffer(30);

        if (folder == null) {
            if (this.isRoot()) {
                return;
            }

            target.append(FileBrowser.parentPath(this.text));
        } else {
            target.append(this.text).append(folder);

            if (!"".equals(folder) &&
                !folder.endsWith("/")) {
                target.append('/');
            }
        }

        this.loadAsync(null, target.toString());
    }

    /**
     * Skips the trailing slash and cuts after the slash before it. Example: "E:/Music/" has
     * slashes at 8 and 2, so cut becomes 2 and the result is "E:/".
     */
    private static String parentPath(String dir) {
        String result = dir;
        int cut = 0;

        for (int index = dir.length() - 1; index >= 0; --index) {
            if (dir.charAt(index) == '/') {
                if (cut == 1) {
                    cut = index;

                    break;
                }

                ++cut;
            }
        }

        if (cut >= 0) {
            result = result.substring(0, cut + 1);
        }

        return result;
    }

    /**
     * Draws one row: folders get the parent or folder icon by the second flag byte, files the file
     * icon, and other kinds none. The row is highlighted when it equals the page's value.
     */
    public static boolean paintItem(OffsetGraphics painter, unnamed.Page page,
            int[] bounds, Object item) {
        Object[] entry;
        String label = (String) (entry = (Object[]) item)[0];
        byte[] flags = (byte[]) entry[2];
        int color = SettingsStore.colorTable[250];
        Image icon = null;
        int iconId;

        if (flags[0] == 1) {
            iconId = unnamed.StringUtil.hasFlag(flags[1], 2) ? 0x1b : 0x1a;
            icon = unnamed.ResourceCache.getImage(iconId);
        } else if (flags[0] == 0) {
            iconId = 0x1c;
            icon = unnamed.ResourceCache.getImage(iconId);
        }

        return unnamed.Pane.paintListRow(painter, bounds, color, null, icon, label,
                page.equalsValue(item));

    }

    /**
     * Kind 1 offers 100 and 101. Kind 2 offers 102, 105 and 101, but restricted devices get only
     * 105.
     */
    private final void buildMenu(int kind) {
        this.menu = new PopupMenu((byte) 0x87);

        if (kind == 1) {
            this.menu.addItem(ResourceCache.getString(0x21c), 100);
            this.menu.addItem(ResourceCache.getString(0x21d), 101);
        } else if (kind == 2) {
            if (!DeviceProfile.isRestricted()) {
                this.menu.addItem(ResourceCache.getString(0x21e), 102);
            }

            this.menu.addItem(ResourceCache.getString(0x21f), 105);

            if (!DeviceProfile.isRestricted()) {
                this.menu.addItem(ResourceCache.getString(0x21d), 101);
            }
        }
    }

    /**
     * Builds up to five root rows from the standard JSR-75 fileconn.dir properties, or three fixed
     * "Nand/" folders when that API is missing. Only entries with a non-null path become rows.
     */
    private static java.util.Vector storageRoots() {
        java.util.Vector roots = new java.util.Vector(5);
        String[] labels = new String[5];
        String[] paths = new String[5];

        if (DeviceProfile.hasFileConnection()) {
            labels[0] = unnamed.StringUtil.getProperty("fileconn.dir.graphics.name");
            paths[0] = unnamed.StringUtil.getProperty("fileconn.dir.graphics");
            labels[1] = unnamed.StringUtil.getProperty("fileconn.dir.music.name");
            paths[1] = unnamed.StringUtil.getProperty("fileconn.dir.music");
            labels[2] = unnamed.StringUtil.getProperty("fileconn.dir.tones.name");
            paths[2] = unnamed.StringUtil.getProperty("fileconn.dir.tones");
            labels[3] = unnamed.StringUtil.getProperty("fileconn.dir.photos.name");
            paths[3] = unnamed.StringUtil.getProperty("fileconn.dir.photos");
            labels[4] = unnamed.StringUtil.getProperty("fileconn.dir.videos.name");
            paths[4] = unnamed.StringUtil.getProperty("fileconn.dir.videos");

            String scheme = "file://";

            try {
                int[] defaultLabels = new int[] {
                        0x232, 0x233, 0x234, 0x235, 0x236};

                int index;

                // fall back to built-in labels when the device provides none or only plain ASCII ones
                for (index = 0; index < labels.length; ++index) {
                    labels[index] = fileName(labels[index]);

                    if ((labels[index] == null) ||
                        ((labels[index] != null) &&
                         (labels[index].charAt(0) <= 256))) {
                        labels[index] = unnamed.ResourceCache.getString(defaultLabels[index]);
                    }
                }

                int schemeLength = scheme.length();

                for (index = 0; index < paths.length; ++index) {
                    if ((paths[index] != null) &&
                        (paths[index].startsWith(scheme))) {
                        paths[index] = paths[index].substring(schemeLength + 1);
                    }
                }
            } catch (Exception e) {
            }
        } else if (DeviceProfile.isNandDevice()) {
            labels[0] = unnamed.ResourceCache.getString(0x232);
            paths[0] = "Nand/picture/";
            labels[1] = unnamed.ResourceCache.getString(0x233);
            paths[1] = "Nand/music/";
            labels[2] = unnamed.ResourceCache.getString(0x236);
            paths[2] = "Nand/video/";
        }

        for (int index = 0; index < labels.length; ++index) {
            if (paths[index] != null) {
                roots.addElement(new Object[] {
                        labels[index], paths[index],
                        new byte[] {1, 1}});

            }
        }

        return roots;
    }

    /**
     * Last path segment, ignoring one trailing slash. Example: "E:/Music/" gives "Music". Null or
     * one-character input comes back unchanged.
     */
    private static String fileName(String filePath) {
        if ((filePath == null) || (filePath.length() <= 1)) {
            return filePath;
        }

        try {
            if (filePath.endsWith("/")) {
                filePath = filePath.substring(0, filePath.length() - 1);
            }

            int slash;

            if (((slash = filePath.lastIndexOf('/')) >= 0) &&
                (slash < filePath.length())) {
                filePath = filePath.substring(slash + 1);
            }
        } catch (Exception e) {
        }

        return filePath;
    }

    /**
     * Returns -1 when the file cannot be opened or sized, which the size checks treat as within
     * any limit.
     */
    private static long fileSize(String filePath) {
        long size = -1L;

        try {
            return unnamed.FileAccessBase.open(filePath, 3).size();
        } catch (Exception e) {
            size = -1L;
        }

        return size;
    }


    public final boolean hasMenu() {
        return true;
    }

    /**
     * Shows this screen's menu for the current item, as the menu key in onData does.
     */
    public final void openMenu() {
        unnamed.Page page = this.app.getCurrentPane().getCurrentItem();
        this.app.showMenu(this.menu, page);
    }

}
