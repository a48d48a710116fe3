/*
 * Builds a single on-screen keypad, created lazily, whose keys sit in a panel at the bottom of the
 * App screen. It paints the keys with banded colours and turns touches into key-state calls on
 * App. Each key is stored as an Object[] holding an int[] of key code, x, y and 0, followed by its
 * label. show and hide toggle a static running flag, tell App through sendCommand, and create or
 * drop the TaskThread. repeatLoop polls every 200 ms while running is set and sends a repeat state
 * for a non-special key that is held down. initColors must run before setHighlighted, because
 * setHighlighted only points two fields at arrays that initColors creates.
 */
package unnamed;

import java.util.Vector;

// =====================================================================================
// KeypadWidget — on-screen keypad for touch devices
// Displays six rows of keys at the bottom of the screen:
//   Row 0: < (left)  |  > (right)
//   Row 1: 1 .,-     |  2 abc   |  3 def
//   Row 2: 4 ghi     |  5 jkl   |  6 mno
//   Row 3: 7pqrs     |  8 tuv   |  9wxyz
//   Row 4: # (mode)  |  0       |  \u2190
//   Row 5: keys 42, -9 and 8, labelled from resource strings
// =====================================================================================
public final class KeypadWidget
{
    // ==============================
    // Layout & state
    // ==============================
    private int width;
    /**
     * Raised to 220 on large screens by the constructor. top is always derived from this value, so
     * it must be set before top is computed.
     */
    public int panelHeight = 184;
    /**
     * Screen y of the panel's top edge, equal to screen height minus panelHeight. Key y
     * coordinates are stored relative to it, and key x coordinates are absolute.
     */
    private int top;

    /**
     * Width of the two row-0 keys. paint and handleTouch pick it for key indices 0 and 1 and use
     * keyWidth for every other index.
     */
    private int wideKeyWidth;
    private int keyWidth;
    private int keyHeight;

    /**
     * Static, so it is visible to whichever thread runs repeatLoop. Clearing it ends that loop
     * after its current sleep.
     */
    private static boolean running = false;
    /**
     * The order of entries is fixed by the constructor, and code relies on it: index 0 and 1 are
     * the wide keys, and selectedIndex refers to positions in this Vector.
     */
    private Vector keys = new Vector();

    private int darkColor;
    private int textColor;
    private int frameColor;
    private int shadowColor;
    private int[] activeKeyColors;
    private int[] inactiveKeyColors;
    private int[] selectedKeyColors;
    private int[] dimKeyColors;
    /**
     * These initializers run before initColors, so both fields start null; the constructor points
     * them at the arrays by calling setHighlighted after initColors.
     */
    private int[] backspaceColors = inactiveKeyColors;
    private int[] sendColors = dimKeyColors;

    /**
     * Index into keys of the key currently pressed, or -1 when no key is pressed.
     */
    private int selectedIndex = -1;
    private Thread repeatThread = null;
    /**
     * Counts 200 ms ticks of repeatLoop since the press or the last repeat.
     */
    private int holdTicks = 0;
    /**
     * Volatile because handleTouch writes it and the repeat loop on another thread reads it.
     */
    private volatile boolean keyHeld = false;

    // ==================================
    // Singleton instance
    // ==================================
    private static KeypadWidget instance = null;

    public static KeypadWidget getInstance()
    {
        if (instance == null)
        {
            instance = new KeypadWidget();
        }
        return instance;
    }

    // =======================
    // Construction
    // =======================
    private KeypadWidget()
    {
        this.width = App.getInstance().getWidth();
        if (DeviceProfile.isLargeScreen())
        {
            panelHeight = 220;
        }
        this.top = App.getInstance().getHeight() - panelHeight;

        int keyPad = 4;
        int pad = 4;
        // With a 240-pixel width and a 184-pixel panel: wide keys are (240-4-8)/2-1 = 113, normal
        // keys are (240-8-8)/3 = 74, and key height is (184-20-8)/6 = 26. The columns then start
        // at x 4, 82 and 160 and all end at 234.
        wideKeyWidth = (width - keyPad - pad * 2) / 2;
        wideKeyWidth = wideKeyWidth - 1;
        keyWidth = (width - keyPad * 2 - pad * 2) / 3;
        keyHeight = (panelHeight - keyPad * 5 - pad * 2) / 6;

        // row 0: < (left) | > (right)
        keys.addElement(new Object[] {new int[] {2, keyPad, keyPad, 0}, "<"});
        keys.addElement(new Object[] {new int[] {5, keyPad + wideKeyWidth + keyPad, keyPad, 0}, ">"});
        // Each row starts one key height plus one gap below the row above it.
        int y1 = keyPad + keyHeight + keyPad;

        // row 1: 1 .,-  |  2 abc  |  3 def
        keys.addElement(new Object[] {new int[] {49, keyPad, y1, 0}, "1 .,-"});
        keys.addElement(new Object[] {new int[] {50, keyPad + keyWidth + keyPad, y1, 0}, "2 abc"});
        keys.addElement(new Object[] {new int[] {51, keyPad + (keyWidth + keyPad) * 2, y1, 0}, "3 def"});
        int y2 = y1 + keyHeight + keyPad;

        // row 2: 4 ghi  |  5 jkl  |  6 mno
        keys.addElement(new Object[] {new int[] {52, keyPad, y2, 0}, "4 ghi"});
        keys.addElement(new Object[] {new int[] {53, keyPad + keyWidth + keyPad, y2, 0}, "5 jkl"});
        keys.addElement(new Object[] {new int[] {54, keyPad + (keyWidth + keyPad) * 2, y2, 0}, "6 mno"});
        int y3 = y2 + keyHeight + keyPad;

        // row 3: 7pqrs  |  8 tuv  |  9wxyz
        keys.addElement(new Object[] {new int[] {55, keyPad, y3, 0}, "7pqrs"});
        keys.addElement(new Object[] {new int[] {56, keyPad + keyWidth + keyPad, y3, 0}, "8 tuv"});
        keys.addElement(new Object[] {new int[] {57, keyPad + (keyWidth + keyPad) * 2, y3, 0}, "9wxyz"});
        int y4 = y3 + keyHeight + keyPad;

        // row 4: # (mode)  |  0  |  \u2190
        keys.addElement(new Object[] {new int[] {35, keyPad, y4, 0}, "\u2191 abc"});
        keys.addElement(new Object[] {new int[] {48, keyPad + keyWidth + keyPad, y4, 0}, "0"});
        keys.addElement(new Object[] {new int[] {-8, keyPad + (keyWidth + keyPad) * 2, y4, 0}, "\u2190"});

        // row 5: keys 42, -9 and 8 with labels from the resource strings
        int y5 = y4 + keyHeight + keyPad;
        // These labels come from ResourceCache by index. setLabelMode never changes them.
        keys.addElement(new Object[] {new int[] {42, keyPad, y5, 0}, ResourceCache.getString(7)});
        keys.addElement(new Object[] {new int[] {-9, keyPad + keyWidth + keyPad, y5, 0}, ResourceCache.getString(94)});
        keys.addElement(new Object[] {new int[] {8, keyPad + (keyWidth + keyPad) * 2, y5, 0}, ResourceCache.getString(19)});

        // If setHighlighted did not run after initColors, backspaceColors and sendColors would
        // remain null.
        initColors();
        setHighlighted(false);
    }

    public final void updateLayout()
    {
        // Only top moves and panelHeight is kept. App is told again only while the keypad is
        // shown.
        this.top = App.getInstance().getHeight() - panelHeight;
        if (running)
        {
            App.getInstance().sendCommand((byte)-94, (byte)4, Boolean.TRUE);
        }
    }

    // ==================================
    // Public: show/hide, draw, touch
    // ==================================
    // Label modes: 0 = upper case, 1 = lower case, 2 = digits only
    public final void setLabelMode(byte labelMode) {
        // Any other mode value leaves every label as it was. Only the digit keys and key 35 are
        // relabelled.
        switch (labelMode) {
            case 0:
                setKeyLabel(49, "1 .,-");
                setKeyLabel(50, "2 ABC");
                setKeyLabel(51, "3 DEF");
                setKeyLabel(52, "4 GHI");
                setKeyLabel(53, "5 JKL");
                setKeyLabel(54, "6 MNO");
                setKeyLabel(55, "7PQRS");
                setKeyLabel(56, "8 TUV");
                setKeyLabel(57, "9WXYZ");
                setKeyLabel(35, "\u2191 ABC");
                break;

            case 1:
                setKeyLabel(49, "1 .,-");
                setKeyLabel(50, "2 abc");
                setKeyLabel(51, "3 def");
                setKeyLabel(52, "4 ghi");
                setKeyLabel(53, "5 jkl");
                setKeyLabel(54, "6 mno");
                setKeyLabel(55, "7pqrs");
                setKeyLabel(56, "8 tuv");
                setKeyLabel(57, "9wxyz");
                setKeyLabel(35, "\u2191 abc");
                break;

            case 2:
                setKeyLabel(49, "1");
                setKeyLabel(50, "2");
                setKeyLabel(51, "3");
                setKeyLabel(52, "4");
                setKeyLabel(53, "5");
                setKeyLabel(54, "6");
                setKeyLabel(55, "7");
                setKeyLabel(56, "8");
                setKeyLabel(57, "9");
                setKeyLabel(35, "\u2191 123");
                break;
        }
    }

    // Swaps the colour sets used for keys 8 and -9
    public final void setHighlighted(boolean enable)
    {
        // true gives key 8 the dim set and key -9 the inactive set, and false swaps them back. The
        // fields refer to the arrays, so a later initColors needs another call here.
        if (enable)
        {
            backspaceColors = dimKeyColors;
            sendColors = inactiveKeyColors;                           
        }
        else
        {
            backspaceColors = inactiveKeyColors;
            sendColors = dimKeyColors;
        }
    }

    public final void show()
    {
        running = true;
        App.getInstance().sendCommand((byte)-94, (byte)4, Boolean.TRUE);
        // Only the first show, or the first show after hide nulled the field, creates a new
        // TaskThread with id 28. A repeat show just notifies.
        if (repeatThread == null)
        {
            repeatThread = new TaskThread(28, this);
            repeatThread.start();
        }
        else
        {
            // The worker is already running; wake any thread waiting on this keypad's monitor.
            synchronized (this)
            {
                notify();
            }
        }
    }

    public final void hide()
    {
        // Resetting keyHeld and selectedIndex keeps a hold in progress from repeating or being
        // released after the panel reappears.
        running = false;
        keyHeld = false;
        repeatThread = null;
        selectedIndex = -1;
        App.getInstance().sendCommand((byte)-94, (byte)4, Boolean.FALSE);
    }

    public static boolean isRunning()
    {
        return running;
    }

    // ==========================
    // Keypad rendering
    // ==========================
    public final void paint(OffsetGraphics g)
    {
        // Font and clip are saved and the clip is limited to the panel, so key drawing cannot
        // spill outside it. Both are restored at the end.
        g.saveFontState();
        g.saveClip();
        g.setClipRect(0, top, width, panelHeight);
        g.setColor(frameColor);
        g.fillRect(0, top, width, panelHeight);
        g.setColor(shadowColor);
        g.drawLine(0, top, 0 + width, top);

        for (int i = 0; i < keys.size(); i++)
        {
            Object[] keyData = (Object[])keys.elementAt(i);
            int[] coords = (int[])keyData[0];
            int[] bgColors;
            int textColor;
            int specialColors;
            // Colour precedence works in three steps. The function-key test picks the base
            // background and the text colour. Keys 8 and -9 then replace only the background. A
            // selected key overrides every background but keeps its text colour.
            if (StringUtil.isFunctionKey(coords[0]))
            {
                bgColors = activeKeyColors;
                specialColors = darkColor;
            }
            else
            {
                bgColors = inactiveKeyColors;
                specialColors = this.textColor;
            }
            textColor = specialColors;
            if (coords[0] == 8)
            {
                bgColors = backspaceColors;
            }
            else if (coords[0] == -9)
            {
                bgColors = sendColors;
            }
            if (selectedIndex == i)
            {
                bgColors = selectedKeyColors;
            }
            int keyW = i < 2 ? wideKeyWidth : keyWidth;
            // Each colour array holds five entries, matching the 5 passed here.
            g.fillBands(0 + coords[1], top + coords[2], keyW, keyHeight, bgColors, 0, 5, false);
            g.setColor(textColor);
            g.drawWrappedText((String)keyData[1], 0 + coords[1], top + coords[2], keyW, keyHeight, 2, 2, "...", true, 3);
        }
        g.restoreClip();
        g.restoreFontState();
    }

    // ===========================
    // Theme / color management
    // ===========================
    public final void initColors()
    {
        // When SettingsStore.isModeOne() is true, a themeMode below 2 is forced to 2. Mode 0 keeps
        // the base colours unadjusted.
        byte themeMode = SettingsStore.isModeOne() && SettingsStore.themeMode < 2 ? 2 : SettingsStore.themeMode;
        byte mode = themeMode;
        frameColor = 0x2d2e31;
        shadowColor = 0x1b1d20;
        darkColor = 0x202020;
        textColor = 0xffffff;
        // New arrays are built on every call, so adjustColor is applied once to base values rather
        // than compounding over repeated calls.
        activeKeyColors = new int[] {0xfefefe, 0xf4f4f4, 0xe9e9e9, 0xdedede, 0xd5d5d5};
        inactiveKeyColors = new int[] {0x77797e, 0x717377, 0x6a6c70, 0x646869, 0x5d5e62};
        selectedKeyColors = new int[] {0x36acf1, 0x2fa4ef, 0x289bed, 0x2193eb, 0x1a8be9};
        dimKeyColors = new int[] {0xa8bcd, 0x882c7, 0x677c1, 0x462bb, 0x365b6};

        if (mode != 0)
        {
            frameColor = StringUtil.adjustColor(mode, frameColor);
            shadowColor = StringUtil.adjustColor(mode, shadowColor);
            darkColor = StringUtil.adjustColor(mode, darkColor);
            textColor = StringUtil.adjustColor(mode, textColor);
            for (int i = 0; i < activeKeyColors.length; i++)
            {
                activeKeyColors[i] = StringUtil.adjustColor(mode, activeKeyColors[i]);
            }
            for (int i = 0; i < inactiveKeyColors.length; i++)
            {
                inactiveKeyColors[i] = StringUtil.adjustColor(mode, inactiveKeyColors[i]);
            }
            for (int i = 0; i < selectedKeyColors.length; i++)
            {
                selectedKeyColors[i] = StringUtil.adjustColor(mode, selectedKeyColors[i]);
            }
            for (int i = 0; i < dimKeyColors.length; i++)
            {
                dimKeyColors[i] = StringUtil.adjustColor(mode, dimKeyColors[i]);
            }
        }
    }

    private int keyCodeAt(int index)
    {
        // -99999 means no key. It is returned for -1 or any out-of-range index, so callers can
        // pass selectedIndex unchecked.
        int result = -99999;
        if (index >= 0 && index < keys.size())
        {
            Object item = keys.elementAt(index);
            if (item instanceof Object[])
            {
                result = ((int[])((Object[])item)[0])[0];
            }
        }
        return result;
    }

    /**
     * Only the first key with a matching code is relabelled. An unknown code changes nothing.
     */
    public final void setKeyLabel(int keyCode, String label)
    {
        for (int i = 0; i < keys.size(); i++)
        {
            Object[] keyData = (Object[])keys.elementAt(i);
            if (((int[])keyData[0])[0] == keyCode)
            {
                keyData[1] = label;
                return;
            }
        }
    }

    /**
     * Special keys get both states 0 and 2 on release and never auto-repeat. Other keys get 0 on
     * press and 2 on release.
     */
    private static boolean isSpecialKey(int key)
    {
        return key == 35 || key == 42 || key == 8 || key == -9;
    }

    public final boolean handleTouch(int x, int y, int action)
    {
        boolean inPanel = StringUtil.containsPoint(x, y, 0, top, width, panelHeight);

        // && binds tighter than ||. A release is therefore action 2 anywhere, or action 1 outside
        // the panel, such as a drag off the keypad.
        if (action == 2 || action == 1 && !inPanel)
        {
            int key = keyCodeAt(selectedIndex);
            if (key != -99999)
            {
                keyHeld = false;
                if (isSpecialKey(key))
                {
                    App.getInstance().setKeyState(key, 0);
                }
                App.getInstance().setKeyState(key, 2);
                App.getInstance().flushDisplay(2359418);
                // Clearing the selection stops a later action 2 from releasing the same key twice.
                selectedIndex = -1;
            }
        }

        // Any touch inside the panel is reported as handled, including one that hits no key.
        // Touches outside return false, even after they released a key.
        if (inPanel)
        {
            if (action == 0)
            {
                int hit = -1;
                for (int i = 0; i < keys.size(); i++)
                {
                    Object[] keyData = (Object[])keys.elementAt(i);
                    int[] coords = (int[])keyData[0];
                    int keyW = i < 2 ? wideKeyWidth : keyWidth;

                    // The strict comparisons exclude key edges. A tap in a gap finds no key, sets
                    // selectedIndex to -1, and sends no key state.
                    if (x > 0 + coords[1] && x < 0 + coords[1] + keyW && y > top + coords[2] && y < top + coords[2] + keyHeight)
                    {
                        hit = i;
                        break;
                    }
                }
                selectedIndex = hit;
                int pressedKey = keyCodeAt(selectedIndex);
                if (pressedKey != -99999)
                {
                    keyHeld = true;
                    // Resetting holdTicks starts the repeat delay from this press.
                    holdTicks = 0;
                    if (!isSpecialKey(pressedKey))
                    {
                        App.getInstance().setKeyState(pressedKey, 0);
                    }
                    App.getInstance().flushDisplay(2359418);
                }
                return true;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    // ===========================
    // Repeat thread (key hold)
    // ===========================
    public final void repeatLoop()
    {
        while (running)
        {
            try
            {
                // Ticks are not aligned to the press. With the threshold of 3, the first repeat
                // comes 400–600 ms after the press and later ones come every 600 ms.
                Thread.sleep(200L);
                if (keyHeld)
                {
                    holdTicks++;
                    if (holdTicks >= 3)
                    {
                        holdTicks = 0;
                        int key = keyCodeAt(selectedIndex);
                        if (key != -99999 && !isSpecialKey(key))
                        {
                            App.getInstance().setKeyState(key, 1);
                            // Sets App's public holdState to 2 alongside the repeat state 1, for
                            // any code that reads it.
                            App.getInstance().holdState = 2;
                        }
                    }
                }
            }
            catch (InterruptedException ex)
            {
                // Ignored.
            }
        }
    }

}
