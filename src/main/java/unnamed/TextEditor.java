/*
 * Keeps one shared text-entry controller for a single-line field that either hands editing to a GT
 * object built in openNativeEditor (editStyle 0) or edits and draws the text itself (editStyle 1).
 * For inline editing, start loads the text, limit and flags, builds a popup menu whose entry
 * numbers match the ids handled by isCommandEnabled and executeCommand, and starts or notifies a
 * worker thread. handleKey and handlePointer then change the StringBuffer, the caret, a pending
 * multi-tap character and the composing text, and paint draws the field from that state.
 * updateCommands and onStateChanged swap the current command when the field turns empty or
 * non-empty. runBlinker is a loop that shares text, mode, idleTicks and tapCounters with the key
 * handlers, posting text changes and committing a pending multi-tap character after a few quiet
 * passes; reset undoes start and expects text to be set.
 */
package unnamed;

import BY.belsalor.midlet.GT;

import javax.microedition.lcdui.Command;

/**
 * All editing state lives in the single instance, except editStyle and fromInlineEditor, which are
 * static so static callers can read them.
 */
public final class TextEditor {
    /**
     * Which path start last took: 0 hands editing to a GT object, 1 edits inline. paint draws
     * nothing while it is 0, and reset puts it back to 0.
     */
    private static byte editStyle = 0;
    /**
     * Field kind 0 to 3. start picks colours, box style, dropdown arrow, hint string and menu
     * entries from it, and paint and fitsOnScreen take the field position differently for kind 0.
     */
    public byte type = 0;
    /**
     * -1 after reset, 0 while something is typed, 1 while the field is empty or an inactive kind 3
     * field. updateCommands compares against the old value, and -1 makes the first call after
     * reset always count as a change.
     */
    private byte state = -1;
    /**
     * Set when command 4 opens the native editor during an inline session; openNativeEditor then
     * adds openUrlCommand for kind 2, and reset clears it.
     */
    public static boolean fromInlineEditor = false;
    /**
     * menu is built by start; savedMenu is whatever the display showed before, restored by reset.
     */
    private PopupMenu menu = null;
    private PopupMenu savedMenu = null;
    /**
     * normalCommand and fieldCommand are created in start, and onStateChanged copies one of them
     * into currentItem: normalCommand for state 0, fieldCommand for state 1. clearCommand is only
     * set for kinds 2 and 3 while text exists.
     */
    private TaggedCommand normalCommand;
    public TaggedCommand fieldCommand;
    /**
     * Holds the display's default command as it was when start ran; reset clears it.
     */
    public TaggedCommand focusItem;
    public TaggedCommand currentItem;
    public TaggedCommand clearCommand;
    private App display = App.getInstance();
    /**
     * Field rectangle as x, y, width, height in screen coordinates; for kind 0, paint refreshes x
     * and y from the current page on every draw.
     */
    private short[] bounds = new short[4];
    /**
     * Fill colour of the field body, taken from the colour table by start.
     */
    private int textColor;
    /**
     * styleBox draws a filled box with a frame; 0 draws a banded fill with a rectangle frame.
     */
    private byte cursorStyle = TextEditor.styleBox;
    private static byte styleBox = 1;
    /**
     * When set, paint draws an arrow at the right edge and narrows the text area by the arrow plus
     * two 'm' widths.
     */
    private boolean showDropdown = false;
    /**
     * Extra gap paint leaves between the field top and the mode label or multi-tap popup drawn
     * above it.
     */
    public int reservedWidth = 0;
    /**
     * editing is true from inline start until reset and keeps paint and the runBlinker loop going;
     * active decides whether keys edit the text and whether the caret line is drawn.
     */
    public boolean editing = false;
    public boolean active = false;
    /**
     * Insertion index into text, from 0 to text.length(); the character at caretPos - 1 is the one
     * a pending multi-tap press replaces.
     */
    private int caretPos = 0;
    /**
     * Horizontal text offset in pixels, recomputed by paint so the caret stays inside the field.
     */
    private int scrollX = 0;
    /**
     * Committed text; null before the first start, setContent or setText, and again after reset.
     */
    private StringBuffer text = null;
    /**
     * Text drawn highlighted after the committed text but not part of it; keys 2 and 5 or a tap in
     * the field join it onto text, and most other typing keys empty it.
     */
    public String composingText = null;
    private int fontId;
    /**
     * Default limit until start or setContent sets one; insertChar and the key checks keep
     * text.length() at or below it.
     */
    private int maxLength = DeviceProfile.getInstance().clampBufferSize(2048);
    /**
     * Bit flags: 0x10000 shows characters as '*', 0x20000 blocks typing, paste and command 4, and
     * either of the two low bits forces digit input.
     */
    private int flags;
    /**
     * 1 while a multi-tap character is pending at caretPos - 1 and can still be cycled; other keys
     * and the idle timeout in runBlinker set it back to 0.
     */
    public byte mode = 0;
    /**
     * Created once per inline session; later starts only notify it, and reset drops the reference
     * so the next start makes a new one.
     */
    private Thread worker = null;
    /**
     * lastKey is the last key code, tapCounters[0] the press count on that key, idleTicks the
     * quiet passes counted by runBlinker, and keyChanged whether the newest key differs from the
     * one before.
     */
    private int lastKey = 0;
    private short[] tapCounters = {0};
    private byte idleTicks = 0;
    private boolean keyChanged = false;
    // Multi-tap character tables for the keys 0-9
    private static final char[][] lowerKeymap = {{' ', '0'}, {'.', '/', ':', '@', ',', '_', '?', '=', '-', '%', '&', '1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
    /**
     * Same rows in capitals, used for input modes 0 and 2; the row index is the key code minus
     * '0'.
     */
    private static final char[][] upperKeymap = {{' ', '0'}, {'.', '/', ':', '@', ',', '_', '?', '=', '-', '%', '&', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
    /**
     * 1 lowercase, 0 uppercase, 2 digits; '#' cycles 1, 2, 0, and labelText shows abc, ABC or 123.
     */
    private byte inputMode = 1;
    /**
     * Adds extraCommand to the native editor for kind 0 and turns command 11 on.
     */
    private boolean showExtra = false;
    /**
     * Counts repeated clear-key events of kind 1; kind 2 key events set it back to 0.
     */
    private int clearCount = 0;
    /**
     * Created eagerly; every caller shares this one editor through getInstance.
     */
    private static TextEditor instance = new TextEditor();
    /**
     * Set by a kind-0 pointer event outside the field, so only a matching kind-2 event outside it
     * runs a command.
     */
    private boolean pointerDown = false;

    public static TextEditor getInstance() {
        return instance;
    }

    /**
     * Any id not listed is enabled. Ids 1 and 3 need committed or composing text; 2 and 10 need a
     * clipboard entry and flag 0x20000 clear; 4 needs 0x20000 clear; 7 needs a search candidate;
     * 11 follows showExtra. Ids 5 and 9 also need active, so id 5 with text "ab" but active false
     * gives false.
     */
    public final boolean isCommandEnabled(int id) {
        boolean result = true;
        boolean next;
        switch (id) {
            case 1:
                if (text.length() <= 0 && (composingText == null || composingText.length() <= 0)) {
                    next = false;
                    break;
                }
                return result;
            case 2:
            case 10:
                if (SettingsStore.clipboard != null && SettingsStore.clipboard.size() > 0 && (flags & 0x20000) == 0) {
                    return result;
                }
                next = false;
                break;
            case 3:
                if (text.length() <= 0 && (composingText == null || composingText.length() <= 0)) {
                    next = false;
                    break;
                }
                return result;
            case 4:
                if ((flags & 0x20000) != 0) {
                    next = false;
                    break;
                }
                return result;
            case 5:
                if (text.length() <= 0 && (composingText == null || composingText.length() <= 0)) {
                    result = false;
                }
                if (!active) {
                    next = false;
                    break;
                }
                return result;
            case 7:
                if (display.search.candidateCount == 0) {
                    next = false;
                    break;
                }
                return result;
            case 9:
                // Unlike the other cases this one checks text for null, and it also turns off for
                // fields masked with 0x10000.
                if ((text == null || text.length() <= 0) && (composingText == null || composingText.length() <= 0) || (flags & 0x10000) != 0) {
                    result = false;
                }
                if (!active) {
                    next = false;
                    break;
                }
                return result;
            case 11:
                next = showExtra;
                break;
            default:
                return result;
        }
        result = next;
        return result;
    }

    /**
     * Loads text and limits without starting a session. A null s keeps the current text, and
     * caretPos is not touched. The input mode is only raised to digits here; resetInputMode is the
     * way back to lowercase.
     */
    public final void setContent(byte type, String s, int flags, int maxLength, boolean showExtra) {
        this.type = type;
        if (s != null) {
            if (text == null) {
                text = new StringBuffer(s);
            } else {
                text.setLength(0);
                text.append(s);
            }
        }
        this.flags = flags;
        this.maxLength = maxLength;
        if ((this.flags & 2) != 0 || (this.flags & 3) != 0) {
            inputMode = 2;
        }
        this.showExtra = showExtra;
    }

    public final void resetInputMode() {
        inputMode = 1;
    }

    public final boolean isFocused() {
        if (state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Derives state from whether committed or composing text exists. Kinds 2 and 3 get a fresh
     * clearCommand with their own label, and an inactive kind 3 field stays in state 1 even with
     * text. Example: the first character typed into an empty kind 0 field moves state 1 to 0 and
     * triggers onStateChanged once; further characters change nothing.
     */
    public final void updateCommands() {
        byte oldState = this.state;
        if (text != null && text.length() > 0 || composingText != null && composingText.length() > 0) {
            TextEditor editor;
            TaggedCommand cmd;
            if (type == 3) {
                editor = this;
                cmd = new TaggedCommand(ResourceCache.getString(241), (short) -1);
                editor.clearCommand = cmd;
            } else if (type == 2) {
                editor = this;
                cmd = new TaggedCommand(ResourceCache.getString(421), (short) -1);
                editor.clearCommand = cmd;
            }
            if (type == 3 && !active) {
                this.state = 1;
            } else {
                this.state = 0;
            }
        } else {
            this.state = 1;
            clearCommand = null;
        }
        if (this.state != oldState) {
            onStateChanged();
        }
    }

    /**
     * State 1 switches currentItem to fieldCommand and highlights the on-screen keypad only when
     * some text is present, which an inactive kind 3 field can have; state 0 switches to
     * normalCommand and always highlights it. Commands are then refreshed and a repaint requested.
     */
    private final void onStateChanged() {
        KeypadWidget keypad;
        boolean flag;
        if (state == 1) {
            currentItem = fieldCommand;
            if (KeypadWidget.isRunning()) {
                if ((getText() == null || getText().equalsIgnoreCase("")) && (composingText == null || composingText.equalsIgnoreCase(""))) {
                    keypad = KeypadWidget.getInstance();
                    flag = false;
                } else {
                    keypad = KeypadWidget.getInstance();
                    flag = true;
                }
                keypad.setHighlighted(flag);
            }
        } else {
            currentItem = normalCommand;
            if (KeypadWidget.isRunning()) {
                keypad = KeypadWidget.getInstance();
                flag = true;
                keypad.setHighlighted(flag);
            }
        }
        display.refreshCommands();
        display.requestRepaint(8);
    }

    /**
     * True when either of the two low flag bits is set, the same test that forces inputMode 2 in
     * setContent, start and the '#' key.
     */
    public final boolean isRestricted() {
        if ((flags & 2) == 0 && (flags & 3) == 0) {
            return false;
        }
        return true;
    }

    /**
     * kind 0 opens the native editor and leaves inline state alone; kind 1 sets up an inline
     * session; any other kind only records editStyle and type. f and g become the maximum length
     * and the flag bits.
     */
    public final void start(byte type, byte kind, String s, int f, int g) {
        TextEditor.editStyle = kind;
        this.type = type;
        if (kind == 0) {
            openNativeEditor(type, s, f, g);
            return;
        }
        if (kind == 1) {
            byte kindCopy = type;
            TextEditor editor = this;
            // editing keeps paint and the runBlinker loop running, and active lets keys edit
            // straight away.
            editing = true;
            editor.active = true;
            String hint = ResourceCache.getString(19);
            int strIndex;
            TextEditor target;
            boolean flag;
            switch (kindCopy) {
                case 0:
                    editor.textColor = SettingsStore.colorTable[467];
                    editor.cursorStyle = styleBox;
                    editor.showDropdown = false;
                    strIndex = 19;
                    hint = ResourceCache.getString(strIndex);
                    break;
                case 1:
                    editor.textColor = SettingsStore.colorTable[172];
                    editor.cursorStyle = 0;
                    target = editor;
                    flag = false;
                    target.showDropdown = flag;
                    strIndex = 241;
                    hint = ResourceCache.getString(strIndex);
                    break;
                case 2:
                    editor.textColor = SettingsStore.colorTable[172];
                    editor.cursorStyle = 0;
                    editor.showDropdown = true;
                    strIndex = 421;
                    hint = ResourceCache.getString(strIndex);
                    break;
                case 3:
                    editor.textColor = SettingsStore.colorTable[172];
                    editor.cursorStyle = 0;
                    target = editor;
                    flag = true;
                    target.showDropdown = flag;
                    strIndex = 241;
                    hint = ResourceCache.getString(strIndex);
                    break;
                default:
                    break;
            }
            // Keeps the current font unless it is -1, in which case the app default is used.
            editor.fontId = editor.fontId != -1 ? editor.fontId : (int) App.defaultFont;
            // Each session starts lowercase; numeric flags switch it to digits just below.
            editor.inputMode = 1;
            editor.maxLength = f;
            editor.flags = g;
            if ((editor.flags & 2) != 0 || (editor.flags & 3) != 0) {
                editor.inputMode = 2;
            }
            if (editor.text == null) {
                editor.text = new StringBuffer(s);
            } else {
                editor.text.setLength(0);
                editor.text.append(s);
            }
            // The caret goes to the end so typing appends.
            editor.caretPos = editor.text.length();
            // The on-screen keypad is only shown when the field plus the keypad panel fit (see
            // fitsOnScreen); key label 8 carries the hint string chosen for this kind.
            if (DeviceProfile.hasOnScreenKeypad() && editor.fitsOnScreen()) {
                KeypadWidget.getInstance().show();
                KeypadWidget.getInstance().setLabelMode(editor.inputMode);
                KeypadWidget.getInstance().setKeyLabel(8, hint);
            }
            byte kindLocal = kindCopy;
            // A menu left from an earlier session is dismissed and replaced before the new entries
            // are added.
            PopupMenu oldMenu = editor.menu;
            if (editor.menu != null) {
                editor.menu.dismiss();
            }
            editor.menu = new PopupMenu(-126);
            // Entries by kind: 1 for every kind but 1, labelled with string 241 for kind 3; 3 for
            // kind 2; 7 for kind 1; 11 for kind 0; 9 for kind 3; 10, 4, 5 and 8 for every kind.
            if (kindLocal != 1) {
                if (kindLocal == 3) {
                    editor.menu.addEntry(ResourceCache.getString(241), 1);
                } else {
                    editor.menu.addEntry(ResourceCache.getString(162), 1);
                }
            }
            if (kindLocal == 2) {
                editor.menu.addEntry(ResourceCache.getString(163), 3);
            } else if (kindLocal == 1) {
                editor.menu.addEntry(ResourceCache.getString(393), 7);
            }
            if (kindLocal == 0) {
                editor.menu.addEntry(ResourceCache.getString(464), 11);
            }
            editor.menu.addEntry(ResourceCache.getString(297), 10);
            editor.menu.addEntry(ResourceCache.getString(164), 4);
            if (kindLocal == 3) {
                editor.menu.addEntry(ResourceCache.getString(258), 9);
            }
            editor.menu.addEntry(ResourceCache.getString(165), 5);
            editor.menu.addEntry(ResourceCache.getString(166), 8);
            // The display's menu is saved only when it is not this editor's previous menu, so
            // restarting during a session does not make reset restore the editor's own menu.
            if (oldMenu == null || editor.display.getMenu() != oldMenu) {
                editor.savedMenu = editor.display.getMenu();
            }
            editor.display.setMenu(editor.menu);
            editor.normalCommand = new TaggedCommand(ResourceCache.getString(167), (short) -1);
            editor.fieldCommand = new TaggedCommand(ResourceCache.getString(166), (short) -1);
            editor.focusItem = editor.display.defaultCommand;
            editor.updateCommands();
            // The first start creates the worker; later starts notify this object, which wakes
            // runBlinker from the wait it enters when editStyle is not 1.
            if (editor.worker == null) {
                editor.worker = new TaskThread(27, editor);
                editor.worker.start();
            } else {
                synchronized (editor) {
                    editor.notify();
                }
            }
            editor.display.requestRepaint(262144);
        }
    }

    /**
     * Restarts with the same kind, text, limit and flags, switching between native (0) and inline
     * (1) editing.
     */
    public final void startWithMode(byte kind) {
        start(type, kind, getText(), maxLength, flags);
    }

    /**
     * Builds a GT object from a title, the text, 65536 and a per-kind constraint: the field flags
     * for kind 0, 0 for kinds 1 and 3, and 4 with the title "URL" for kind 2. Per-kind commands
     * come first, then back, clear, copy and paste for every kind; display receives its commands,
     * and the object is made current on lcdDisplay.
     */
    private void openNativeEditor(byte kind, String text, int maxLength, int flags) {
        GT form = null;
        GT form1;
        Command cmd;
        switch (kind) {
            case 0:
                try {
                    // If the form rejects the text with these constraints and flag 2 is set, every
                    // non-digit character is removed and the form is built again. Otherwise the
                    // form is built with empty text.
                    form = new GT(ResourceCache.getString(110), text, 65536, flags);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    if ((flags & 2) != 0) {
                        StringBuffer buffer = new StringBuffer(text);
                        // Characters are removed in place, so idx steps back after each deletion
                        // to test the character that moved into its slot; "1a2b" becomes "12".
                        for (int idx = 0; idx < buffer.length(); idx++) {
                            if (buffer.charAt(idx) < '0' || buffer.charAt(idx) > '9') {
                                buffer.deleteCharAt(idx);
                                idx--;
                            }
                        }
                        String filtered = buffer.toString();
                        // During an inline session the inline text is replaced too, so it matches
                        // what the GT object starts with.
                        if (isEditorActive()) {
                            setText(buffer.toString());
                        }
                        form = new GT(ResourceCache.getString(110), filtered, 65536, flags);
                    } else {
                        form = new GT(ResourceCache.getString(110), "", 65536, flags);
                    }
                }
                form.addCommand(display.okCommand);
                // extraCommand is added only for kind 0 and only when showExtra is set.
                if (showExtra) {
                    form1 = form;
                    cmd = display.extraCommand;
                    form1.addCommand(cmd);
                }
                break;
            case 1:
                form1 = new GT(ResourceCache.getString(391), text, 65536, 0);
                form = form1;
                cmd = display.okCommand;
                form1.addCommand(cmd);
                break;
            case 2:
                (form = new GT("URL", text, 65536, 4)).addCommand(display.okCommand);
                // openUrlCommand is only added when command 4 opened this from inline editing.
                if (fromInlineEditor) {
                    form.addCommand(display.openUrlCommand);
                }
                form1 = form;
                cmd = display.secondaryCommand;
                form1.addCommand(cmd);
                break;
            case 3:
                (form = new GT(ResourceCache.getString(241), text, 65536, 0)).addCommand(display.okCommand);
                form.addCommand(display.findCommand);
                form1 = form;
                cmd = display.secondaryCommand;
                form1.addCommand(cmd);
                break;
            default:
                break;
        }
        form.addCommand(display.backCommand);
        form.addCommand(display.clearCommand);
        form.addCommand(display.copyCommand);
        form.addCommand(display.pasteCommand);
        form.setCommandListener(display);
        display.lcdDisplay.setCurrent(form);
    }

    /**
     * False in the alternate layout or when layoutMode is 2. Kind 0 compares only the field height
     * plus the keypad panel height with the display height; other kinds use the field's bottom
     * edge. For y 40, height 20 and a 100-pixel panel, 160 fits a 180-pixel display.
     */
    public final boolean fitsOnScreen() {
        int i = !LocaleSupport.isAlternateLayout() && isFullScreen() ? 1 : 0;
        boolean result;
        if (type == 0) {
            result = i != 0 && bounds[3] + KeypadWidget.getInstance().panelHeight < display.getHeight();
        } else {
            result = i != 0 && bounds[1] + bounds[3] + KeypadWidget.getInstance().panelHeight < display.getHeight();
        }
        return result;
    }

    /**
     * Any layoutMode except 2 counts as full screen.
     */
    public static boolean isFullScreen() {
        if (SettingsStore.layoutMode != 2) {
            return true;
        }
        return false;
    }

    /**
     * Ends an inline session: restores the menu saved by start, hides the keypad and clears text,
     * caret, pending character, counters and command fields; text must be non-null here. editing
     * false lets runBlinker leave its loop when it next checks, and dropping worker makes the next
     * start create a new thread.
     */
    public final void reset() {
        display.setMenu(savedMenu);
        editing = false;
        editStyle = (byte) 0;
        fromInlineEditor = false;
        if (KeypadWidget.isRunning()) {
            KeypadWidget.getInstance().hide();
        }
        text.setLength(0);
        text = null;
        composingText = null;
        mode = 0;
        caretPos = 0;
        scrollX = 0;
        reservedWidth = 0;
        // 2 is also the inputState under which runBlinker counts idle ticks.
        display.inputState = 2;
        lastKey = 0;
        tapCounters[0] = 0;
        idleTicks = 0;
        worker = null;
        menu = null;
        normalCommand = null;
        fieldCommand = null;
        focusItem = null;
        currentItem = null;
        // -1 makes the first updateCommands after this always call onStateChanged.
        state = -1;
        display.refreshCommands();
    }

    /**
     * True only for inline editing, editStyle 1.
     */
    public static boolean isEditorActive() {
        if (editStyle == 1) {
            return true;
        }
        return false;
    }

    /**
     * Ids are the numbers used for the popup menu entries built in start. Ids 1, 3, 7 and 8 only
     * post events of type -94 to the display; the others act here.
     */
    public final void executeCommand(int id) {
        switch (id) {
            case 1:
                display.postEvent((byte) -94, (byte) 1, null);
                return;
            case 2:
                // The current screen is pushed onto screenStack before the sub screen is shown;
                // emptying the composing text does not refresh commands, since setComposingText
                // only does that for non-empty text.
                display.screenStack.push(display.lcdDisplay.getCurrent());
                display.showSubScreen();
                display.awaitingInput = true;
                setComposingText("");
                return;
            case 3:
                display.postEvent((byte) -94, (byte) 7, new Object[]{"msg_open_in_new"});
                return;
            case 4:
                {
                    // Committed and composing text are joined so the native editor starts with
                    // everything shown; fromInlineEditor is only set when this runs inside an
                    // inline session.
                    String s = "";
                    if (getText() != null) {
                        s = s + getText();
                    }
                    if (composingText != null) {
                        s = s + composingText;
                    }
                    if (isEditorActive()) {
                        fromInlineEditor = true;
                    }
                    openNativeEditor(type, s, maxLength, flags);
                    return;
                }
            case 5:
                // setText("") also moves the caret to 0 and refreshes commands; composing text is
                // emptied only if it exists.
                setText("");
                if (composingText != null) {
                    composingText = "";
                    return;
                }
                break;
            case 6:
                deleteBackward();
                updateCommands();
                return;
            case 7:
                display.postEvent((byte) -94, (byte) 7, new Object[]{"msg_find_previous"});
                return;
            case 8:
                display.postEvent((byte) -94, (byte) 2, null);
                return;
            case 9:
                // Does nothing when both committed and composing text are empty.
                if (StringUtil.isEmpty(text) && StringUtil.isEmpty(composingText)) {
                    break;
                }
                display.runAction(5);
                return;
            case 10:
                // The first clipboard entry is appended at the end of text, not at the caret, and
                // caretPos is not moved; the whole text then goes to applyText.
                if (SettingsStore.clipboard != null && SettingsStore.clipboard.size() > 0) {
                    String s = (String) SettingsStore.clipboard.firstElement();
                    text.append(s);
                    display.applyText(text.toString());
                    return;
                }
                break;
            case 11:
                reset();
                display.requestRepaint();
                break;
            default:
                break;
        }
    }

    public final void setBounds(short x, short y, short w, short h) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }

    /**
     * Height stored by setBounds; paint and fitsOnScreen read the same value.
     */
    public final int getFieldHeight() {
        return bounds[3];
    }

    /**
     * Replaces all text, puts the caret at the end, ends any pending multi-tap character and
     * refreshes commands; creates the buffer when there is none.
     */
    public final void setText(String s) {
        if (text == null) {
            text = new StringBuffer();
        } else {
            text.setLength(0);
        }
        text.append(s);
        caretPos = text.length();
        mode = 0;
        updateCommands();
    }

    /**
     * Inserts at the caret and moves past it; text must exist. Unlike insertChar, no length limit
     * is checked and commands are not refreshed.
     */
    public final void insertText(String s) {
        text.insert(caretPos, s);
        caretPos += s.length();
        mode = 0;
    }

    /**
     * Commands are refreshed only for non-empty composing text, so clearing it leaves state as it
     * was until something else calls updateCommands.
     */
    public final void setComposingText(String composingText) {
        this.composingText = composingText;
        if (StringUtil.isNotEmpty(composingText)) {
            updateCommands();
        }
    }

    /**
     * Returns null, not an empty string, when there is no buffer.
     */
    public final String getText() {
        if (text != null) {
            return text.toString();
        }
        return null;
    }

    /**
     * Draws only during inline editing. The first part draws field, text, caret and composing text
     * inside a clip of bounds, and any error there is swallowed; the second part draws the
     * input-mode label and the multi-tap popup above or below the field.
     */
    public final void paint(OffsetGraphics ctx) {
        if (TextEditor.editStyle != 0 && editing) {
            OffsetGraphics ctx2 = ctx;
            TextEditor editor = this;
            int origX = ctx2.originX;
            int origY = ctx2.originY;
            // The origin moves to 0,0 so bounds act as screen coordinates; the old origin is put
            // back after flushing.
            ctx2.setOrigin(0, 0);
            ctx2.setFontStyle(editor.fontId);
            ctx2.setStrokeStyle(29);
            ctx2.saveClip();
            if (editor.type == 0) {
                Page page = editor.display.getCurrentPane().getCurrentItem();
                int[] origin = editor.display.getFieldOrigin(page);
                editor.bounds[0] = (short) origin[0];
                editor.bounds[1] = (short) origin[1];
            }
            ctx2.setClipRect(editor.bounds[0], editor.bounds[1], editor.bounds[2], editor.bounds[3]);
            try {
                ctx2.setColor(editor.textColor);
                if (editor.cursorStyle == styleBox) {
                    ctx2.fillRect(editor.bounds[0] + 1, editor.bounds[1] + 1, editor.bounds[2] - 2, editor.bounds[3] - 2);
                    ctx2.setColor(SettingsStore.colorTable[148]);
                    ctx2.drawFrame(editor.bounds[0], editor.bounds[1], editor.bounds[2], editor.bounds[3], 0);
                } else if (editor.cursorStyle == 0) {
                    ctx2.fillBandsSingle(editor.bounds[0] + 1, editor.bounds[1] + 2, editor.bounds[2] - 2, editor.bounds[3] - 4, editor.textColor);
                    ctx2.setColor(SettingsStore.colorTable[167]);
                    ctx2.drawRectFrame(editor.bounds[0], editor.bounds[1], editor.bounds[2], editor.bounds[3]);
                }
                // maxX is the usable text width with 4 pixels of padding on each side; endX is the
                // right edge past which characters are no longer drawn.
                int maxX = editor.bounds[2] - 8;
                int endX = editor.bounds[0] + editor.bounds[2];
                int dropW = 0;
                if (editor.showDropdown) {
                    // The arrow sits 14 pixels from the right edge as lines of 7, 5, 3 and 1
                    // pixels forming a downward triangle; text space shrinks by the arrow plus two
                    // 'm' widths.
                    int arrowX = editor.bounds[0] + editor.bounds[2] - 14;
                    int arrowY = editor.bounds[1] + (editor.bounds[3] - 4 >> 1);
                    ctx2.setColor(SettingsStore.colorTable[184]);
                    ctx2.drawLine(arrowX, arrowY, arrowX + 6, arrowY);
                    ctx2.drawLine(arrowX + 1, arrowY + 1, arrowX + 5, arrowY + 1);
                    ctx2.drawLine(arrowX + 2, arrowY + 2, arrowX + 4, arrowY + 2);
                    ctx2.drawLine(arrowX + 3, arrowY + 3, arrowX + 3, arrowY + 3);
                    dropW = 2 * StringUtil.charWidth(editor.fontId, 'm');
                    maxX -= dropW + 14;
                    endX -= dropW + 14;
                }
                int textW = 0;
                // textW is the pixel width of the text before the caret.
                if (editor.caretPos > 0) {
                    textW = StringUtil.textWidth(editor.fontId, editor.text.toString().substring(0, editor.caretPos));
                }
                TextEditor target;
                int scrollValue;
                // When that prefix fits, scrollX goes to 0, or to -textW when the old offset would
                // put the caret left of the field; otherwise maxX - textW puts the caret at the
                // right edge. Example: maxX 92 and textW 120 give scrollX -28.
                if (editor.scrollX + textW < maxX && textW < maxX) {
                    if (editor.scrollX + textW < 0) {
                        target = editor;
                        scrollValue = -textW;
                        target.scrollX = scrollValue;
                    } else if (textW < maxX) {
                        target = editor;
                        scrollValue = 0;
                        target.scrollX = scrollValue;
                    }
                } else {
                    target = editor;
                    scrollValue = maxX - textW;
                    target.scrollX = scrollValue;
                }
                // charX starts 4 pixels inside the field, shifted by scrollX; baseY centres one
                // text line vertically.
                int charX = editor.bounds[0] + 4 + editor.scrollX;
                int lineH = StringUtil.fontHeight(editor.fontId);
                int baseY = editor.bounds[1] + (editor.bounds[3] - lineH + 1 >> 1);
                int cursorX = 4;
                int len = editor.text == null ? 0 : editor.text.length();
                for (int pos = 0; pos < len; pos++) {
                    // Masked fields show '*', except the pending multi-tap character, which is
                    // shown as typed until it is committed.
                    char c = (editor.flags & 0x10000) != 0 ? '*' : editor.text.charAt(pos);
                    if (pos == editor.caretPos - 1 && editor.mode == 1) {
                        c = editor.text.charAt(pos);
                    }
                    int charW = StringUtil.charWidth(editor.fontId, c);
                    // Characters scrolled off the left still advance charX so later ones land in
                    // place.
                    if (charX + charW < editor.bounds[0] + 4) {
                        charX += charW;
                    } else {
                        if (charX > endX) {
                            break;
                        }
                        ctx2.setColor(SettingsStore.colorTable[170]);
                        // The pending character is drawn in the highlight colours.
                        if (pos == editor.caretPos - 1 && editor.mode == 1) {
                            ctx2.setColor(SettingsStore.colorTable[173]);
                            ctx2.fillRect(charX, baseY, charW, lineH);
                            ctx2.setColor(SettingsStore.colorTable[171]);
                            c = editor.text.charAt(pos);
                        }
                        ctx2.drawChar(c, charX, baseY);
                        charX += charW;
                        // The caret line lands on the right edge of the character before the
                        // caret, or one pixel left of the text start when the caret is at 0, after
                        // the increment below.
                        if (pos == editor.caretPos - 1) {
                            cursorX = charX - 1;
                        }
                    }
                }
                if (editor.caretPos == 0) {
                    cursorX = editor.bounds[0] + 4 - 2;
                }
                cursorX++;
                ctx2.setColor(SettingsStore.colorTable[186]);
                // No caret line while a multi-tap character is pending, since that character is
                // highlighted instead.
                if (editor.active && editor.mode != 1) {
                    ctx2.drawLine(cursorX, editor.bounds[1] + 4, cursorX, editor.bounds[1] + editor.bounds[3] - 4);
                }
                // Composing text follows the last drawn character, limited to the room up to endX
                // plus the dropdown reserve.
                if (editor.composingText != null && editor.composingText.length() > 0) {
                    int compW = endX - charX + dropW;
                    ctx2.setColor(SettingsStore.colorTable[173]);
                    ctx2.fillRect(charX, baseY, Math.min(StringUtil.textWidth(editor.fontId, editor.composingText), compW), StringUtil.fontHeight(editor.fontId));
                    ctx2.setColor(SettingsStore.colorTable[171]);
                    ctx2.drawWrappedText(editor.composingText, charX, baseY, compW, lineH, 1, 2, "", false, 0);
                }
                App.getInstance().flushRegion(ctx2, editor.bounds[0], editor.bounds[1], editor.bounds[2], editor.bounds[3]);
                ctx2.setOrigin(origX, origY);
            } catch (Throwable ignored) {}
            ctx2.restoreClip();
            OffsetGraphics ctx3 = ctx;
            // Second part: only for inline editing within maxLength, and in the alternate layout
            // only when the on-screen keypad is running.
            if (isEditorActive() && this.text.length() <= this.maxLength && (!LocaleSupport.isAlternateLayout() || KeypadWidget.isRunning())) {
                ctx3.setFontStyle(this.fontId);
                int lineH = StringUtil.fontHeight(this.fontId);
                int rightX = this.bounds[0] + this.bounds[2];
                int baseY;
                // The label row sits above the field, raised by reservedWidth; if that would reach
                // 0 or less, it goes just below the field.
                if ((baseY = this.bounds[1] - lineH - 2 - this.reservedWidth) <= 0) {
                    baseY = this.bounds[1] + this.bounds[3] + 2;
                }
                // The mode label is drawn here only without the on-screen keypad and only for
                // kinds other than 0, which paintModeIndicator shows in the status bar. Drawing it
                // moves rightX left so the popup sits beside it.
                if (!KeypadWidget.isRunning()) {
                    String label = this.labelText();
                    int labelW = StringUtil.textWidth(this.fontId, "ABC") + 2;
                    if (this.type != 0) {
                        rightX -= labelW;
                        ctx3.setColor(SettingsStore.colorTable[187]);
                        ctx3.drawFrame(rightX, baseY, labelW, lineH, 0);
                        ctx3.fillRect(rightX + 1, baseY + 1, labelW - 2, lineH - 2);
                        ctx3.setColor(SettingsStore.colorTable[188]);
                        ctx3.drawText(label, rightX + 1, baseY);
                        App.getInstance().flushRegion(ctx3, rightX, baseY, labelW, lineH);
                    }
                }
                // keyIndex is the keymap row of the last key: '3' (51) gives row 3, "def3".
                int keyIndex = this.lastKey - 48;
                char[][] keys = this.currentKeymap();
                // The popup lists the whole row for the last key with the pending character
                // highlighted; it is skipped in digit mode and when the device profile turns it
                // off.
                if (!DeviceProfile.isMultitapPopupDisabled() && this.mode == 1 && this.inputMode != 2) {
                    int popW = StringUtil.charsWidth(this.fontId, keys[keyIndex]) + 6;
                    char charAt = this.text.charAt(this.caretPos - 1);
                    int popX = rightX - popW;
                    ctx3.setColor(SettingsStore.colorTable[187]);
                    ctx3.drawFrame(popX, baseY, popW, lineH, 0);
                    ctx3.fillRect(popX + 1, baseY + 1, popW - 2, lineH - 2);
                    popX += 3;
                    for (int k = 0; k < keys[keyIndex].length; k++) {
                        ctx3.setColor(SettingsStore.colorTable[188]);
                        if (charAt == keys[keyIndex][k]) {
                            ctx3.setColor(SettingsStore.colorTable[189]);
                            ctx3.fillRect(popX, baseY + 1, StringUtil.charWidth(this.fontId, keys[keyIndex][k]), lineH - 2);
                            ctx3.setColor(SettingsStore.colorTable[188]);
                        }
                        ctx3.drawChar(keys[keyIndex][k], popX, baseY + 1);
                        popX += StringUtil.charWidth(this.fontId, keys[keyIndex][k]);
                    }
                    App.getInstance().flushRegion(ctx3, rightX - popW, baseY, popW, lineH);
                }
                return;
            }
            return;
        }
    }

    /**
     * With composing text present, only that is dropped and the committed text is posted as event
     * -94/0; otherwise the character before the caret is removed and the caret moves left, never
     * below 0. Either way the pending character ends. Commands are not refreshed here; command 6
     * and the kind-2 clear key do that.
     */
    private void deleteBackward() {
        if (composingText != null && composingText.length() > 0) {
            composingText = "";
            display.postEvent((byte) -94, (byte) 0, text.toString());
        } else {
            if (caretPos - 1 >= 0) {
                text.deleteCharAt(caretPos - 1);
            }
            caretPos--;
            if (caretPos < 0) {
                caretPos = 0;
            }
        }
        display.requestRepaint(262144);
        mode = 0;
    }

    /**
     * Ignores the character when text is already at maxLength; otherwise inserts at the caret,
     * advances the caret and refreshes commands.
     */
    private void insertChar(char c) {
        if (text.length() < maxLength) {
            text.insert(caretPos, c);
            caretPos++;
            keyChanged = false;
            updateCommands();
        }
    }

    /**
     * Kinds 0 and 1 edit text, move the caret or confirm; kind 2 resets the clear counter,
     * confirms on key 8 and refreshes commands after a clear key. Digit keys use multi-tap through
     * the keymaps unless inputMode is 2.
     */
    public final void handleKey(int key, int kind) {
        PopupMenu menu1;
        // Nothing is handled here while a menu is visible, for global keys without the on-screen
        // keypad, or for action keys in state 1; only kind 2 of those goes to the current pane.
        if ((menu1 = display.getMenu()) != null && menu1.visible || StringUtil.isGlobalKey(key) && !KeypadWidget.isRunning() || StringUtil.isActionKey(key) && this.state == 1) {
            if (kind == 2) {
                display.getCurrentPane().dispatchEvent(key, kind, new int[]{0});
            }
            return;
        }
        // Key -9 runs command 8 on kind 0 and is otherwise dropped.
        if (key == -9) {
            if (kind == 0) {
                executeCommand(8);
            }
            return;
        }
        // Any key handled past this point restarts the idle countdown that runBlinker uses to
        // commit a pending character.
        idleTicks = 0;
        this.keyChanged = this.lastKey != key;
        this.lastKey = key;
        // In state 0 key -7 is handled as -8.
        if (key == -7 && this.state == 0) {
            key = -8;
        }
        switch (kind) {
            case 0:
            case 1:
                {
                    // A clear key does nothing when the field is inactive.
                    if (StringUtil.isClearKey(key)) {
                        if (active) {
                            if (kind == 1) {
                                // Holding the clear key long enough wipes the text before the caret
                                if (this.clearCount >= 5) {
                                    // Kind 1 events delete one character each until clearCount
                                    // reaches 5; the sixth wipes everything before the caret and
                                    // the count restarts at 1, so the next wipe comes after four
                                    // more single deletes.
                                    if (caretPos >= 0) {
                                        text.delete(0, caretPos);
                                        caretPos = 0;
                                    }
                                    if (composingText != null) {
                                        composingText = "";
                                    }
                                    this.clearCount = 0;
                                } else {
                                    deleteBackward();
                                }
                                this.clearCount++;
                                return;
                            }
                            deleteBackward();
                            return;
                        }
                        break;
                    }
                    if (!StringUtil.isNavKey(key) && key != 8 && key != 10 && key != 13) {
                        // An inactive field still takes '#' and '*', nothing else.
                        if (!active && (char) key != '#' && (char) key != '*') {
                            break;
                        }
                        short[] tapCountRef = this.tapCounters;
                        boolean keyChangedRef = this.keyChanged;
                        short[] ss = tapCountRef;
                        int kindLocal = kind;
                        int keyLocal = key;
                        TextEditor editor = this;
                        // Flag 0x20000 turns every such key into a no-op.
                        if ((flags & 0x20000) == 0) {
                            if ((char) keyLocal == '#') {
                                // '#' cycles lowercase, digits, uppercase and back, unless numeric
                                // flags are set, in which case it forces digits.
                                if ((editor.flags & 2) == 0 && (editor.flags & 3) == 0) {
                                    TextEditor target;
                                    byte mode;
                                    if (editor.inputMode == 1) {
                                        target = editor;
                                        mode = 2;
                                        target.inputMode = mode;
                                    } else if (editor.inputMode == 2) {
                                        target = editor;
                                        mode = 0;
                                        target.inputMode = mode;
                                    } else if (editor.inputMode == 0) {
                                        target = editor;
                                        mode = 1;
                                        target.inputMode = mode;
                                    }
                                    if (DeviceProfile.hasOnScreenKeypad()) {
                                        KeypadWidget.getInstance().setLabelMode(editor.inputMode);
                                    }
                                    editor.mode = 0;
                                    editor.display.requestRepaint(262144);
                                    return;
                                }
                                editor.inputMode = 2;
                                return;
                            }
                            if ((char) keyLocal == '*') {
                                // '*' activates the field and opens the native editor with the
                                // committed plus composing text.
                                editor.active = true;
                                editor.executeCommand(4);
                                return;
                            }
                            // At the limit only the same key pressed again on a pending character
                            // passes, since it replaces rather than adds. Example: maxLength 10,
                            // length 10, 'b' pending from key '2': another '2' gives 'c', but '3'
                            // just commits 'b'.
                            if (editor.text.length() > editor.maxLength || editor.text.length() == editor.maxLength && editor.mode == 0 || editor.text.length() == editor.maxLength && editor.keyChanged) {
                                editor.mode = 0;
                                return;
                            }
                            // In the alternate layout without the on-screen keypad, printable
                            // ASCII from 32 to 126 is inserted as typed, bypassing multi-tap.
                            if (!KeypadWidget.isRunning() && LocaleSupport.isAlternateLayout() && keyLocal >= 32 && keyLocal <= 126) {
                                editor.insertChar((char) keyLocal);
                                editor.display.requestRepaint(262144);
                                return;
                            }
                            if (editor.composingText != null) {
                                editor.composingText = "";
                            }
                            if (StringUtil.isDigitKey(keyLocal)) {
                                // Digit mode inserts the digit itself for kinds 0 and 1.
                                if ((editor.inputMode == 2 ? 1 : 0) != 0 && (kindLocal == 0 || kindLocal == 1)) {
                                    editor.insertChar((char) keyLocal);
                                    editor.display.requestRepaint(262144);
                                    return;
                                }
                                char[][] cs = editor.currentKeymap();
                                // Kind 0 multi-tap: a different key restarts the count, then the
                                // row entry at count modulo row length is taken and the count kept
                                // within 0 to 127. Pressing '2' five times gives a, b, c, 2, a.
                                // After runBlinker's timeout the count is 0 and mode 0, so the
                                // same key starts a new character.
                                if (kindLocal == 0) {
                                    if (keyChangedRef) {
                                        ss[0] = 0;
                                    }
                                    char c = cs[keyLocal - 48][ss[0]++ % cs[keyLocal - 48].length];
                                    ss[0] &= 0x7f;
                                    if (editor.mode == 1 && !keyChangedRef) {
                                        editor.text.setCharAt(editor.caretPos - 1, c);
                                    } else {
                                        editor.insertChar(c);
                                    }
                                    editor.mode = 1;
                                    editor.display.requestRepaint(2359418);
                                    return;
                                }
                                // Kind 1 on a pending character swaps it for the last entry of the
                                // row, the digit, and repaints only if it changed.
                                if (kindLocal == 1 && editor.mode == 1) {
                                    char c = cs[keyLocal - 48][cs[keyLocal - 48].length - 1];
                                    char charAt = editor.text.charAt(editor.caretPos - 1);
                                    editor.text.setCharAt(editor.caretPos - 1, c);
                                    if (charAt != c) {
                                        editor.display.requestRepaint(2359296);
                                    }
                                    editor.mode = 1;
                                }
                            }
                        }
                        return;
                    }
                    // Key 8 is only acted on as kind 2, below.
                    if (key == 8) {
                        return;
                    }
                    int kindLocal = kind;
                    int keyLocal = key;
                    TextEditor editor = this;
                    switch (keyLocal) {
                        // Keys 1 and 6 are always passed to the display as event -94/3 with the
                        // key code.
                        case 1:
                        case 6:
                            editor.display.postEvent((byte) -94, (byte) 3, new Integer(keyLocal));
                            break;
                        case 2:
                        case 5:
                            // While active, keys 2 and 5 first join any composing text onto the
                            // end of text, moving the caret to the end for kind 3 and by its
                            // length otherwise; with none, 2 moves the caret left and 5 right,
                            // wrapping between 0 and the end. Inactive fields pass them on like 1
                            // and 6.
                            if (editor.active) {
                                if (editor.composingText != null && editor.composingText.length() > 0) {
                                    editor.text.append(editor.composingText);
                                    TextEditor target;
                                    int newPos;
                                    if (editor.type == 3) {
                                        target = editor;
                                        newPos = editor.text.length();
                                    } else {
                                        target = editor;
                                        newPos = target.caretPos + editor.composingText.length();
                                    }
                                    target.caretPos = newPos;
                                    editor.composingText = "";
                                } else {
                                    TextEditor target;
                                    int newPos;
                                    if (keyLocal == 2) {
                                        editor.caretPos--;
                                        if (editor.caretPos < 0) {
                                            target = editor;
                                            newPos = editor.text.length();
                                            target.caretPos = newPos;
                                        }
                                    } else {
                                        editor.caretPos++;
                                        if (editor.caretPos > editor.text.length()) {
                                            target = editor;
                                            newPos = 0;
                                            target.caretPos = newPos;
                                        }
                                    }
                                }
                                editor.display.requestRepaint(262144);
                                editor.mode = 0;
                                break;
                            }
                            editor.display.postEvent((byte) -94, (byte) 3, new Integer(keyLocal));
                            break;
                        case 8:
                        case 10:
                        case 13:
                            // Keys 10 and 13 confirm through command 1.
                            if (8 == keyLocal && kindLocal != 2) {
                                break;
                            }
                            editor.executeCommand(1);
                            editor.mode = 0;
                            break;
                        default:
                            break;
                    }
                    // Every navigation or confirm key ends a pending multi-tap character.
                    editor.mode = 0;
                    return;
                }
            case 2:
                // Kind 2 ends a run of repeated clear events.
                this.clearCount = 0;
                if (key == 8) {
                    executeCommand(1);
                    mode = 0;
                    return;
                }
                if (StringUtil.isClearKey(key)) {
                    // Clear-key deletions do not refresh commands, so that happens here when the
                    // kind-2 event for the key arrives.
                    updateCommands();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false only when no inline session is open. Inside the field a touch activates it,
     * kind 0 joins composing text onto text, kind 2 may open the on-screen keypad, and kind 1 or 2
     * otherwise moves the caret. Outside it, kind 0 followed by kind 2 runs command 8 for kind 1
     * fields and command 1 for the rest.
     */
    public final boolean handlePointer(int x, int y, int kind) {
        if (!editing) {
            return false;
        }
        if (StringUtil.containsPoint(x, y, bounds[0], bounds[1], bounds[2], bounds[3])) {
            active = true;
            if (kind == 0 && composingText != null && composingText.length() > 0) {
                text.append(composingText);
                caretPos += composingText.length();
                composingText = "";
            }
            if (!KeypadWidget.isRunning() && kind == 2 && fitsOnScreen()) {
                KeypadWidget.getInstance().show();
                onStateChanged();
                KeypadWidget.getInstance().setLabelMode(inputMode);
                App.getInstance().requestRepaint(2359418);
            } else if (kind != 0) {
                int xArg = x;
                TextEditor editor = this;
                // relX is the tap position measured from the start of the text; scrollX is not
                // added.
                int relX = xArg - editor.bounds[0] - 4;
                int found = 0;
                int idx = 0;
                // Place the caret at the first character boundary right of the tap
                while (idx < editor.text.length()) {
                    // Example: "abc" with 6-pixel characters, field x 10, tap at x 22 gives relX
                    // 8; prefixes 0 and 6 wide are smaller, 12 is not, so the caret goes to 2. A
                    // tap past the end leaves found at 0 and puts the caret at the end.
                    if (StringUtil.textWidth(editor.fontId, editor.text.toString().substring(0, idx)) < relX) {
                        idx++;
                        continue;
                    }
                    editor.caretPos = idx;
                    if (editor.caretPos < 0) {
                        editor.caretPos = 0;
                    }
                    found = 1;
                    editor.display.requestRepaint(262144);
                    break;
                }
                if (found == 0) {
                    editor.caretPos = editor.text.length();
                    editor.display.requestRepaint(262144);
                }
                return true;
            }
        } else {
            if (kind == 0) {
                pointerDown = true;
            }
            // A kind-2 event outside the field acts only after a kind-0 event outside it.
            if (pointerDown && kind == 2) {
                pointerDown = false;
                TextEditor target;
                int commandId;
                if (type == 1) {
                    target = this;
                    commandId = 8;
                } else {
                    target = this;
                    commandId = 1;
                }
                target.executeCommand(commandId);
            }
        }
        return true;
    }

    /**
     * Draws the abc, ABC or 123 label for kind 0 fields, centred horizontally in the status bar,
     * or on the bottom line when the status bar is at the bottom; paint handles the other kinds.
     * The box is the width of "ABC" plus 12 pixels, with the text inset 5.
     */
    public final void paintModeIndicator(OffsetGraphics ctx) {
        if (isEditorActive() && text.length() <= maxLength && type == 0 && !LocaleSupport.isAlternateLayout() && !KeypadWidget.isRunning()) {
            ctx.setFontStyle(fontId);
            int lineH = StringUtil.fontHeight(fontId);
            String label = labelText();
            int w = StringUtil.textWidth(fontId, "ABC") + 2;
            w += 10;
            int x = (App.getInstance().getWidth() - w) / 2;
            int y = display.statusBar.bounds[1] + (display.statusBar.bounds[3] - lineH) / 2;
            if (SettingsStore.statusAtBottom) {
                y = display.getHeight() - lineH;
            }
            ctx.setColor(SettingsStore.colorTable[187]);
            ctx.drawFrame(x, y, w, lineH, 0);
            ctx.fillRect(x + 1, y + 1, w - 2, lineH - 2);
            ctx.setColor(SettingsStore.colorTable[188]);
            ctx.drawText(label, x + 5, y);
            return;
        }
    }

    /**
     * Lowercase rows only for mode 1; modes 0 and 2 both get capitals, though in mode 2 handleKey
     * inserts digits without the keymap.
     */
    private char[][] currentKeymap() {
        if (inputMode == 1) {
            return lowerKeymap;
        }
        return upperKeymap;
    }

    /**
     * Label for inputMode: 1 gives abc, 0 gives ABC, any other value 123.
     */
    private String labelText() {
        if (inputMode == 1) {
            return "abc";
        }
        if (inputMode == 0) {
            return "ABC";
        }
        return "123";
    }

    // Worker loop: publishes text changes and ends a pending multi-tap character after a few idle ticks
    public final void runBlinker() {
        // Snapshot of the display's key-event counter; a pass on which it changed counts as
        // activity, not idle time.
        int lastRedraw = display.keyEventCount;
        String lastText = text.toString();
        while (editing) {
            try {
                String curText = text.toString();
                // Text changes are posted as event -94/0 only while no multi-tap character is
                // pending, so cycling through a key's letters posts only the final one.
                if (mode != 1 && !StringUtil.stringsEqual(lastText, curText)) {
                    lastText = curText;
                    display.postEvent((byte) -94, (byte) 0, curText);
                    display.requestRepaint(262144);
                    display.flushRepaint();
                }
                // Passes with no new key event and inputState 2 raise idleTicks; the pass after it
                // reaches 4 commits the pending character and resets the tap count. From 0 that is
                // the fifth quiet pass, about 750 ms at 150 ms each. Setting -1 adds one pass to
                // the next countdown unless a key resets it to 0 first.
                if (lastRedraw != display.keyEventCount) {
                    lastRedraw = display.keyEventCount;
                } else if (idleTicks >= 4) {
                    idleTicks = (byte) -1;
                    tapCounters[0] = 0;
                    if (mode == 1) {
                        mode = 0;
                        display.requestRepaint(262144);
                        display.flushRepaint();
                    }
                } else if (display.inputState == 2) {
                    idleTicks++;
                }
                // During inline editing the loop polls every 150 ms; otherwise it waits on this
                // object until start notifies it. Any exception, an interrupt included, is ignored
                // and the loop checks editing again.
                if (isEditorActive()) {
                    Thread.sleep(150L);
                    continue;
                }
                synchronized (this) {
                    wait();
                }
            } catch (Throwable ignored) {}
        }
    }
}
