/*
 * Keeps the single list of shortcut entries, shown either as a grid of icon cells or as a
 * two-column text list, and persists it in settings slot 9. Entries are Object arrays: pinned ones
 * keep their places, while frequent ones are ordered by hit counts. recordAccess, insertItem,
 * removeItem and promote shift entries around, and assignSlot gives each entry landing among the
 * first maxItems positions a slot in the icon cache. Icon fetches are tracked through pendingNames
 * and completed by setData. loadAll fills the list once, from storage or from built-in defaults,
 * and showNavPage with applyNavForm drives the add and edit form.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ShortcutManager
{

    /**
     * Inset, in pixels, of the icon inside a grid cell. It is set only in grid mode, to (46 - 40)
     * / 2 = 3, and stays 0 in list mode.
     */
    private static byte itemSpacing = 0;
    /**
     * Created during class initialisation, so the constructor's reads of the App config, screen
     * width and font happen on the first use of this class.
     */
    private static final ShortcutManager instance = new ShortcutManager();
    /**
     * 1 selects the text list layout, used below 240 pixels of width, and 2 selects the icon grid.
     * Drawing, cell sizes and whether the icon cache exists all branch on it.
     */
    private byte layoutMode;
    /**
     * Number of cells that register lays out and showMenu lists. loadAll and setLayoutMode set it
     * to 4 in list mode; in grid mode it is columns or maxItems, or sizeFactor times columns once
     * setLayoutMode runs.
     */
    private byte visibleCount;
    /**
     * Cells per grid row, fixed at 4; maxItems is twice this.
     */
    private byte columns;
    /**
     * Cell width and height that register uses in list mode. In grid mode both are 40, and
     * register takes its cell size from an image instead.
     */
    public short[] layoutSizes;
    /**
     * Icon cache, indexed by each visible entry's FIELD_SLOT. It is only created when cacheEnabled
     * is set, and assignSlot caps it at maxItems entries by reusing slots once it is full.
     */
    private Vector cacheEntries;
    /**
     * Holds up to 4 cache entries with icon data that were evicted from cacheEntries, so a
     * shortcut coming back into view gets its icon back. The oldest is dropped first.
     */
    private Vector recentEntries;
    /**
     * Count of leading positions in items that are shown and may hold cache slots. Entries at or
     * beyond it are still ranked but get slot -2.
     */
    private byte maxItems;
    /**
     * Ordered entries, with null marking an empty cell. The first maxItems positions exist from
     * the start, and insertItem only appends while fewer than 25 are held.
     */
    private Vector items;
    /**
     * True only in grid mode when the theme store has more than 46080 bytes free. When false, no
     * icon bytes are kept or saved.
     */
    private boolean cacheEnabled;
    /**
     * Time of the last hit-count decay, in milliseconds. loadAll moves it to now only after at
     * least one whole day has passed.
     */
    private long lastDecayTime;
    /**
     * Guards loadAll so that storage is read at most once.
     */
    private boolean loaded;
    /**
     * Launch counter stored at the end of the saved record; each load raises it by one until it
     * passes 5. warnIfNeeded only shows its hint while the counter is 5 or less.
     */
    private byte sessionCount;
    /**
     * Set once warnIfNeeded has shown its hint, so the hint appears at most once per run; the flag
     * is not saved.
     */
    private boolean warned;
    /**
     * registerName accepts no names while this is 0.
     */
    public byte selectedIndex;
    public String label;
    // Item entries: slot, state, sort, hits, name, url, connect type
    private static final byte FIELD_SLOT = 0;
    /**
     * State values used here: 0 means no icon, 1 means icon bytes present, 2 is left alone by
     * assignSlot and kept on load without an icon, and 3 means the URL is queued in pendingNames.
     */
    private static final byte FIELD_STATE = 1;
    /**
     * Type: 0 is a frequent entry, ranked by hits and moved by inserts and removals. 1 is pinned
     * (set by addEntry, updateEntry and markPinned) and kept in place. 2 is what getType reports
     * for an empty cell.
     */
    private static final byte FIELD_SORT = 2;
    /**
     * Visit count used to rank frequent entries; loadAll decays it by elapsed days.
     */
    private static final byte FIELD_HITS = 3;
    private static final byte FIELD_NAME = 4;
    private static final byte FIELD_URL = 5;
    private static final byte FIELD_CONNECT = 6;
    private static final byte ITEM_SIZE = 7;
    // Cache entries: icon data, type, url
    private static final byte CACHE_DATA = 0;
    private static final byte CACHE_URL = 2;
    /**
     * Grid icon edge in pixels, used for both layoutSizes values in grid mode.
     */
    private static final byte DEFAULT_SIZE = 40;
    private Config model;
    /**
     * URLs waiting for icons. registerName fills it with up to 25 entries and no duplicates, and
     * unregisterName empties it.
     */
    public Vector pendingNames;
    public static final String imageExtensions[] =
    {
        "png", "gif"
    };
    public byte state;
    public long lastSaved;
    public long lastCheck;
    public long saveIntervalMs;

    /**
     * Picks the list or grid layout from the screen width, sizes the cells, decides whether the
     * icon cache fits in storage, and creates the entry list with maxItems empty cells.
     */
    private ShortcutManager()
    {
        layoutMode = 1;
        cacheEnabled = true;
        loaded = false;
        sessionCount = 1;
        warned = false;
        selectedIndex = -1;
        model = App.getInstance().getConfig();
        pendingNames = new Vector(25);
        state = 0;
        lastSaved = 0L;
        lastCheck = 0L;
        saveIntervalMs = 60000L;
        int i = App.getInstance().getWidth();
        App.getInstance().getHeight();
        layoutSizes = new short[2];
        // Example for list mode: a 176-pixel screen with a 12-pixel font gives a height of max(12,
        // 14) + 4 = 18 and a width of 88 - 4 minus one space width, so two cells fit side by side.
        if(i < 240)
        {
            int k = StringUtil.fontHeight(App.font);
            k = k <= 14 ? 14 : k;
            int i1 = k + 4;
            layoutMode = 1;
            layoutSizes[0] = (short)(App.getInstance().getWidth() / 2 - 2 - 2 - StringUtil.charWidth(App.font, ' '));
            layoutSizes[1] = (short)i1;
        } else
        {
            layoutSizes[0] = (short)DEFAULT_SIZE;
            layoutSizes[1] = (short)DEFAULT_SIZE;
            i = (46 - layoutSizes[0]) / 2;
            itemSpacing = (byte)i;
            layoutMode = 2;
        }
        columns = 4;
        // A wide display starts with two rows (8 cells), others with one row of 4; loadAll later
        // recomputes this from the stored entries.
        visibleCount = (byte)(DeviceProfile.isWideDisplay() ? columns << 1 : columns);
        maxItems = (byte)(columns << 1);
        // The free-space threshold is 46080 bytes. List mode never caches icons, because paintItem
        // draws fixed images there.
        cacheEnabled = SettingsStore.getThemeStore().getStoreFreeSpace() > 46080 && layoutMode == 2;
        if(cacheEnabled)
        {
            cacheEntries = new Vector(maxItems);
            recentEntries = new Vector(4);
        }
        items = new Vector(25);
        // Pre-fills the visible positions with null, so load and loadAll can use setElementAt on
        // indexes below maxItems.
        for(int l = 0; l < maxItems; l++)
            items.addElement(null);

    }

    /**
     * Returns a built-in icon for a cell kind. paintItem passes 0 for a cell with no entry, 1 for
     * a frequent entry and 2 for a pinned one. In grid mode kinds 1 and 2 share one image, and
     * unknown kinds fall back to kind 1.
     */
    private Image iconFor(int i)
    {
        int j = -1;
        switch(i)
        {
        case 0:
            j = layoutMode == 2 ? 47 : 50;
            break;

        case 2:
            j = layoutMode == 2 ? 48 : 52;
            break;

        case 1:
        default:
            j = layoutMode == 2 ? 48 : 51;
            break;
        }
        return ResourceCache.getImage(j);
    }

    /**
     * Linear search by normalised URL, so http and https forms, a trailing slash, a :80 port and
     * letter case do not create separate entries. Returns the first match, or null.
     */
    private Object[] findEntry(String s)
    {
        for(int i = 0; i < items.size(); i++)
        {
            Object aobj[];
            if((aobj = (Object[])items.elementAt(i)) != null && normalizeUrl(s).equals(normalizeUrl((String)aobj[FIELD_URL])))
                return aobj;
        }

        return null;
    }

    /**
     * Reads one field of the entry at position i, or returns null when that cell is empty.
     */
    private Object getField(int i, int j)
    {
        Object aobj[];
        if((aobj = getItem(i)) != null)
            return aobj[j];
        else
            return null;
    }

    /**
     * Finds where a frequent entry belongs: the first empty cell, or the first frequent entry
     * whose hits are not above the candidate's, passing over pinned entries. Returns -1 when the
     * scan meets the candidate itself first, meaning it already ranks where it should, or when no
     * place exists. Example: for [pinned, frequent 5, frequent 3], a candidate with 4 hits gives
     * position 2.
     */
    private int findInsertIndex(Object aobj[])
    {
        for(int i = 0; i < items.size(); i++)
        {
            Object aobj1[] = (Object[])items.elementAt(i);
            if(aobj == aobj1)
                return -1;
            if(aobj1 == null || ((Byte)aobj1[FIELD_SORT]).byteValue() == 0 && ((Integer)aobj[FIELD_HITS]).intValue() >= ((Integer)aobj1[FIELD_HITS]).intValue())
                return i;
        }

        return -1;
    }

    /**
     * Puts the entry at position i and pushes what was there toward the end. Each displaced entry
     * takes the next empty cell or the next frequent entry's place, while pinned entries stay put.
     * If the entry already sat further down, the chain stops on reaching its old place, which
     * turns the insert into a move. The entry pushed into position maxItems leaves the visible
     * range and is handed to assignSlot so its cache slot can be reused.
     */
    private void insertItem(Object aobj[], int i)
    {
        Object aobj1[] = null;
        if(i == items.size())
            items.addElement(aobj);
        else
        {
            aobj1 = (Object[])items.elementAt(i);
            items.setElementAt(aobj, i);
        }
        Object aobj2[] = null;
        if(aobj1 != null)
        {
            int j = i + 1;
            int l = items.size();
            // When the next position is past the end, the displaced entry is appended, unless the
            // list already holds 25.
            if(j == l && l < 25)
            {
                items.addElement(aobj1);
            } else
            {
                // Shift the displaced entries down over the next free or frequent slots
                for(; j < l; j++)
                {
                    Object aobj3[] = (Object[])items.elementAt(j);
                    if(aobj3 == null)
                    {
                        items.setElementAt(aobj1, j);
                        assignSlot(aobj, i, aobj2);
                        return;
                    }
                    // Pinned entries keep their position, and the carried entry skips past them.
                    if(((Byte)aobj3[FIELD_SORT]).byteValue() != 0)
                        continue;
                    Object aobj4[] = aobj1;
                    aobj1 = aobj3;
                    // Position maxItems is the first hidden one, so the entry landing there gives
                    // up its cache slot to the newly placed entry.
                    if(j == maxItems)
                        aobj2 = aobj4;
                    items.setElementAt(aobj4, j);
                    // The carried entry is the one being inserted, so its old place is now filled
                    // and the chain ends. Example: inserting F2 at 1 into [P, F1, F2] gives [P,
                    // F2, F1].
                    if(aobj3 == aobj)
                    {
                        assignSlot(aobj, i, aobj2);
                        return;
                    }
                    // At the tail with room left, the last carried entry is appended; when 25
                    // entries are already held, it is not kept.
                    if(j == l - 1 && l < 25)
                        items.addElement(aobj1);
                }

            }
        }
        assignSlot(aobj, i, aobj2);
    }

    /**
     * Sets FIELD_SLOT and FIELD_STATE for an entry now at position i. Hidden positions get slot -2
     * and state 0. A visible entry gets the cache slot that already holds its URL, a slot restored
     * from recentEntries (state 1), or a new slot; a new slot for a pinned entry gets state 3 and
     * queues the URL. When the cache is full, the evicted entry's slot is reused, or else the
     * first slot that no visible entry uses. State 2 is kept and gets no slot.
     */
    private void assignSlot(Object aobj[], int i, Object aobj1[])
    {
        int j = -2;
        byte byte0 = 0;
        if(i < maxItems)
        {
            byte byte1 = 1;
            String s = aobj[FIELD_URL].toString();
            // byte1 keeps the old state so the else-branch can tell state 2 apart. With the cache
            // disabled it stays 1, and the state becomes 0.
            if(cacheEnabled && (aobj[FIELD_STATE] == null || (byte1 = ((Byte)aobj[FIELD_STATE]).byteValue()) != 2))
            {
                // For a URL not cached yet, takes a saved entry from recentEntries or makes a new
                // one. An already cached URL keeps its slot and gets state 1 only when its icon
                // bytes are present.
                if((j = indexOfUrl(cacheEntries, s)) < 0)
                {
                    int k = indexOfUrl(recentEntries, s);
                    Object aobj3[];
                    if(k < 0)
                    {
                        aobj3 = new Object[]
                        {
                            null, null, s
                        };
                        if(((Byte)aobj[FIELD_SORT]).byteValue() == 1)
                        {
                            byte0 = 3;
                            registerName(s);
                        }
                    } else
                    {
                        byte0 = 1;
                        aobj3 = (Object[])recentEntries.elementAt(k);
                        recentEntries.removeElementAt(k);
                    }
                    // With the cache full at maxItems, a victim slot is picked instead of growing
                    // the cache.
                    if(cacheEntries.size() >= maxItems)
                    {
                        if(aobj1 == null)
                        {
                            // Reuse the first cache slot that no visible item refers to
                            for(int i1 = 0; i1 < cacheEntries.size(); i1++)
                            {
                                Object aobj4[] = getSlot(i1);
                                boolean unused = true;
                                for(int j1 = 0; j1 < maxItems;)
                                {
                                    Object aobj5[] = (Object[])items.elementAt(j1);
                                    if(aobj4 != null && aobj5 != null && normalizeUrl((String)aobj4[CACHE_URL]).equals(normalizeUrl((String)aobj5[FIELD_URL])))
                                        unused = false;
                                    j1++;
                                }

                                if(unused)
                                {
                                    j = i1;
                                    break;
                                }
                            }

                        } else
                        {
                            j = ((Integer)aobj1[FIELD_SLOT]).intValue();
                            // The evicted entry was still waiting for its icon, so its pending
                            // request is withdrawn.
                            if(((Byte)aobj1[FIELD_STATE]).byteValue() == 3)
                                unregisterName(aobj1[FIELD_URL].toString());
                        }
                        Object aobj6[];
                        // Icon bytes of the replaced cache entry move to recentEntries, which
                        // holds at most 4 and drops the oldest.
                        if((aobj6 = getSlot(j))[CACHE_DATA] != null)
                        {
                            if(recentEntries.size() >= 4)
                                recentEntries.removeElementAt(0);
                            recentEntries.addElement(aobj6);
                        }
                        cacheEntries.setElementAt(aobj3, j);
                    } else
                    {
                        j = cacheEntries.size();
                        cacheEntries.addElement(aobj3);
                    }
                } else
                if(getSlot(j)[CACHE_DATA] != null)
                    byte0 = 1;
            } else
            if(byte1 == 2)
                byte0 = 2;
        }
        aobj[FIELD_SLOT] = new Integer(j);
        aobj[FIELD_STATE] = new Byte(byte0);
    }

    /**
     * Returns the index of the first cache entry whose URL matches after normalisation, or -1.
     */
    private static int indexOfUrl(Vector vector, String s)
    {
        for(int i = 0; i < vector.size(); i++)
            if(normalizeUrl(s).equals(normalizeUrl(((Object[])vector.elementAt(i))[CACHE_URL].toString())))
                return i;

        return -1;
    }

    /**
     * Builds the built-in entries when nothing was stored. Each group of five becomes the entry at
     * the position equal to its group number, so an empty name leaves that cell null. When
     * caching, the hex icon becomes a cache entry whose index is the entry's FIELD_SLOT, and hex
     * that does not decode gives state 0.
     */
    private void load()
    {
        StringUtil.isEmpty(ResourceCache.baseUrl);
        // Defaults come in groups of five: name, url, icon hex, sort, connect type
        String as[] = StringUtil.split(ResourceCache.baseUrl, ",");
        int i = 0;
        int j = 0;
        boolean overflow = false;
        for(int k = 0; k < as.length; k += 5)
        {
            if(StringUtil.isNotEmpty(as[k]))
            {
                byte byte0 = (byte)StringUtil.parseInt(as[k + 3]);
                // Counts pinned defaults; a pinned default in the second row (group index 4 or
                // more) sets overflow.
                if(byte0 == 1)
                {
                    if(i >= columns)
                        overflow = true;
                    j++;
                }
                Object aobj[] = new Object[ITEM_SIZE];
                aobj[FIELD_SLOT] = new Integer(cacheEnabled ? cacheEntries.size() : -1);
                aobj[FIELD_STATE] = new Byte((byte)1);
                aobj[FIELD_SORT] = new Byte(byte0);
                aobj[FIELD_HITS] = new Integer(1);
                aobj[FIELD_NAME] = as[k];
                aobj[FIELD_URL] = as[k + 1];
                aobj[FIELD_CONNECT] = new Byte((byte)StringUtil.parseInt(as[k + 4]));
                items.setElementAt(aobj, i);
                if(cacheEnabled)
                {
                    byte abyte0[];
                    if(!StringUtil.hasData(abyte0 = parseBytes(as[k + 2])))
                    {
                        abyte0 = null;
                        aobj[FIELD_STATE] = new Byte((byte)0);
                    }
                    Object aobj1[] = new Object[]
                    {
                        abyte0, null, as[k + 1]
                    };
                    cacheEntries.addElement(aobj1);
                }
            }
            i++;
        }

        // In grid mode, four or more pinned defaults, or any pinned default in the second row,
        // make both rows visible.
        if(layoutMode == 2 && (j >= 4 || overflow))
            visibleCount = maxItems;
    }

    /**
     * Converts hex text to bytes. A decoding exception yields null, which load treats as no icon.
     */
    private static byte[] parseBytes(String s)
    {
        byte abyte0[] = null;
        try
        {
            abyte0 = StringUtil.decodeHex(s.toCharArray());
        }
        catch(Exception exception) { }
        return abyte0;
    }

    private static String normalizeUrl(String s)
    {
        if(StringUtil.isEmpty(s))
            return s;
        int j = -1;
        s = s.trim().toLowerCase();
        if(s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        if((j = s.indexOf(":80")) > 0 && (j + 3 == s.length() || s.charAt(j + 3) == '/'))
            s = (new StringBuffer()).append(s.substring(0, j)).append(s.substring(j + 3)).toString();
        if((j = s.indexOf("http://")) >= 0)
            return s.substring(j + 7);
        if((j = s.toLowerCase().indexOf("https://")) >= 0)
            return s.substring(j + 8);
        else
            return s;
    }

    /**
     * Removes every frequent entry before the first empty cell, withdrawing their pending icon
     * requests and leaving pinned ones in place, then bumps the current item's update count and
     * requests a redraw. Entries after the first null are not visited.
     */
    public final void pruneUnused()
    {
        for(int i = 0; i < items.size();)
        {
            Object aobj[];
            if((aobj = (Object[])items.elementAt(i)) == null)
                break;
            if(((Byte)aobj[FIELD_SORT]).byteValue() == 0)
            {
                unregisterName((String)aobj[FIELD_URL]);
                items.setElementAt(null, i);
            }
            i++;
        }

        App.getInstance().getCurrentPane().getCurrentItem().updateCount++;
        App.getInstance().requestRedraw(114);
    }

    /**
     * Empties position i and closes the gap: each later frequent entry, up to the first null,
     * moves into the last vacated position, while pinned entries stay. An entry moving from
     * maxItems into view gets a cache slot through assignSlot, which may reuse the slot of the
     * given replacement entry, or else of the removed one. Example: removing B from [A pinned, B,
     * C pinned, D] gives [A, D, C, null].
     */
    private void removeItem(int i, boolean flag, Object aobj[])
    {
        Object aobj1[] = (Object[])items.elementAt(i);
        if(flag)
            unregisterName((String)aobj1[FIELD_URL]);
        items.setElementAt(null, i);
        int j = i;
        Object aobj3[];
        for(int k = i + 1; k < items.size() && (aobj3 = (Object[])items.elementAt(k)) != null; k++)
        {
            if(((Byte)aobj3[FIELD_SORT]).byteValue() == 0)
            {
                items.setElementAt(aobj3, j);
                if(k == maxItems)
                    assignSlot(aobj3, j, aobj != null ? aobj : aobj1);
                j = k;
            }
        }
        // The last position an entry left now holds a duplicate and is cleared. When nothing
        // moved, position i is already null.
        if(j != i)
            items.setElementAt(null, j);
        App.getInstance().getCurrentPane().getCurrentItem().updateCount++;
        App.getInstance().requestRedraw(114);
    }

    /**
     * Lists each visible cell as a numbered choice such as "1. name", using the display name or
     * URL, with the first line preselected.
     */
    public final void showMenu()
    {
        Vector vector = new Vector(visibleCount);
        for(int i = 0; i < visibleCount; i++)
        {
            Object aobj[] = { (new StringBuffer()).append(i + 1).append(". ").append(StringUtil.sanitize(getDisplayName(i))).toString(), null, new int[] {i == 0 ? 1 : 0} };
            vector.addElement(aobj);
        }

        Pane.showChoiceList(vector, 16);
    }

    /**
     * Stores the bookmark selected on the current page into cell i: as a new entry when the cell
     * is empty, otherwise as an edit of the existing one. Bookmarks with state flag 2 are ignored,
     * flag 16 becomes connect type 1, and the result picks which message is shown.
     */
    public final void select(int i)
    {
        App app = App.getInstance();
        KeyRecord keyrecord;
        if((keyrecord = ((BookmarkPage)app.getCurrentPane().getCurrentItem().pageListener).getSelected()) != null && !StringUtil.hasFlag(keyrecord.state, 2))
        {
            int j = StringUtil.hasFlag(keyrecord.state, 16) ? 1 : 0;
            boolean saved = items.elementAt(i) == null ? addEntry(i, keyrecord.label, keyrecord.description, (byte)j) : updateEntry(i, keyrecord.label, keyrecord.description, (byte)j);
            app.showMessage(ResourceCache.getString(saved ? 65 : 227));
        }
    }

    /**
     * In grid mode the visible count is the stored sizeFactor (rows) times columns, so a factor of
     * 2 gives 8 cells; list mode uses 4. With flag set in grid mode, it also sets App's layoutMode
     * to 1.
     */
    public final void setLayoutMode(boolean flag)
    {
        visibleCount = isLargeLayout() ? (byte)(SettingsStore.sizeFactor * columns) : (byte)4;
        if(flag && isLargeLayout())
            App.getInstance().layoutMode = 1;
    }

    public final boolean isLargeLayout()
    {
        if(layoutMode == 2)
            return true;
        else
            return false;
    }

    /**
     * Looks at each visible entry that has the cache on, type 0 or 1, and state 0. For each one it
     * makes sure the entry has a cache slot, then marks it state 3 with its URL queued in
     * pendingNames.
     */
    public final void markPending()
    {
        for(int i = 0; i < visibleCount; i++)
        {
            Object aobj[] = (Object[])items.elementAt(i);
            if(!cacheEnabled || aobj == null || ((Byte)aobj[FIELD_SORT]).byteValue() == 2 || ((Byte)aobj[FIELD_STATE]).byteValue() != 0)
                continue;
            String s = (String)aobj[FIELD_URL];
            if(indexOfUrl(cacheEntries, s) < 0)
                assignSlot(aobj, i, null);
            aobj[FIELD_STATE] = new Byte((byte)3);
            registerName(aobj[FIELD_URL].toString());
        }

    }

    public static ShortcutManager getInstance()
    {
        return instance;
    }

    /**
     * Reads settings slot 9 once: first the cache entries, then the entries with their hits
     * decayed by elapsed days, then the session counter. With no stored bytes it builds the
     * built-in entries instead. An exception stops reading but keeps what was already parsed. The
     * finally block clears ResourceCache.baseUrl and reapplies the size factor, and loaded is set
     * either way.
     */
    public final void loadAll()
    {
        if(loaded)
            return;
        DataInputStream datainputstream = null;
        ByteArrayInputStream bytearrayinputstream = null;
        try
        {
            byte abyte0[];
            if((abyte0 = SettingsStore.loadSlot((byte)9)) != null)
            {
                bytearrayinputstream = new ByteArrayInputStream(abyte0);
                datainputstream = new DataInputStream(bytearrayinputstream);
                // Stored layout: a cache count byte, then for each cache entry a UTF URL, an int
                // length and that many icon bytes, as save writes them.
                byte byte0 = datainputstream.readByte();
                for(int i = 0; i < byte0; i++)
                {
                    Object aobj[] = new Object[3];
                    aobj[CACHE_URL] = datainputstream.readUTF();
                    int j = datainputstream.readInt();
                    if(j > 0)
                    {
                        byte abyte1[] = new byte[j];
                        datainputstream.read(abyte1);
                        aobj[CACHE_DATA] = abyte1;
                    }
                    // With the cache off, stored icons are read past and dropped.
                    if(cacheEnabled)
                        cacheEntries.addElement(aobj);
                }

                // Next come the entry count and the last decay time.
                byte byte1 = datainputstream.readByte();
                lastDecayTime = datainputstream.readLong();
                // Whole days since the hit counts were last decayed
                int k = (int)((System.currentTimeMillis() - lastDecayTime) / 86400000L);
                // Only whole days move the stamp forward. For example, 30 hours decays once and
                // the leftover 6 hours are lost, while 20 hours decays nothing and keeps the old
                // stamp.
                lastDecayTime = k <= 0 ? lastDecayTime : System.currentTimeMillis();
                int pinned = 0;
                for(int l = 0; l < byte1; l++)
                {
                    Object aobj2[] = null;
                    int i1;
                    // -100 marks an empty cell written by save.
                    if((i1 = datainputstream.readInt()) != -100)
                    {
                        aobj2 = new Object[ITEM_SIZE];
                        aobj2[FIELD_SLOT] = new Integer(i1);
                        byte byte3 = datainputstream.readByte();
                        if(cacheEnabled)
                        {
                            Object aobj3[] = getSlot(i1);
                            byte abyte2[] = (byte[])aobj3[CACHE_DATA];
                            // Unless it is in state 2, an entry whose cache slot has no usable
                            // icon drops to state 0 and its slot data is cleared. For a negative
                            // or out-of-range slot, getSlot returns a detached placeholder, so
                            // clearing it changes nothing.
                            if(byte3 != 2 && (i1 < 0 || abyte2 == null || !StringUtil.hasData(abyte2)))
                            {
                                byte3 = 0;
                                aobj3[CACHE_DATA] = null;
                            }
                        }
                        aobj2[FIELD_STATE] = new Byte(byte3);
                        byte byte2;
                        // A pinned entry in the second row counts as columns + 1, so one such
                        // entry alone reaches the two-row threshold. Example: one pinned entry at
                        // position 5 gives 1 + 4 = 5.
                        if((byte2 = datainputstream.readByte()) == 1)
                        {
                            pinned++;
                            if(l >= 4)
                                pinned += columns;
                        }
                        aobj2[FIELD_SORT] = new Byte(byte2);
                        i1 = datainputstream.readInt();
                        // The first 20 positions lose 1 percent of their hits per elapsed day in
                        // integer steps; for example, 200 hits over 2 days become 198, then 196.
                        // Positions 20 to 24 are instead capped at 5, 3, 2, 1 and 0.
                        if(l < 20)
                        {
                            for(int j1 = 0; j1 < k; j1++)
                                i1 = (i1 * 99) / 100;

                        } else
                        {
                            int k1 = l != 20 ? 24 - l : 5;
                            i1 = i1 >= k1 ? k1 : i1;
                        }
                        aobj2[FIELD_HITS] = new Integer(i1);
                        aobj2[FIELD_NAME] = datainputstream.readUTF();
                        aobj2[FIELD_URL] = datainputstream.readUTF();
                        aobj2[FIELD_CONNECT] = new Byte(datainputstream.readByte());
                    }
                    // Positions below maxItems already exist; later ones are appended in order.
                    if(l < maxItems)
                        items.setElementAt(aobj2, l);
                    else
                        items.addElement(aobj2);
                }

                // List mode shows 4 cells; the grid shows a second row only when the pinned count
                // reached columns.
                visibleCount = layoutMode == 1 ? (byte)4 : pinned < columns ? columns : maxItems;
            }
            adjustCapacity();
            if(abyte0 == null || abyte0.length == 0)
                load();
            // The session counter is the last value in the record.
            if(datainputstream != null)
                sessionCount = datainputstream.readByte();
            // Counting stops at 6.
            sessionCount = sessionCount <= 5 ? (byte)(sessionCount + 1) : sessionCount;
        }
        catch(Throwable throwable) { }
        finally
        {
            StringUtil.closeQuietly((InputStream)datainputstream);
            StringUtil.closeQuietly(bytearrayinputstream);
            // The defaults string is dropped once loading is done.
            ResourceCache.baseUrl = null;
            adjustCapacity();
        }
        loaded = true;
    }

    /**
     * When no size factor is stored (negative), it is derived from the visible count as a number
     * of rows, so 4 cells give 1 and 8 give 2. Otherwise the stored factor is applied through
     * setLayoutMode.
     */
    private void adjustCapacity()
    {
        if(SettingsStore.sizeFactor < 0)
            SettingsStore.sizeFactor = (byte)(visibleCount / columns);
        else
            setLayoutMode(false);
    }

    /**
     * Writes the record that loadAll reads: the cache entries (none when caching is off), the
     * entry count, the decay stamp (now if never set), each entry or -100 for an empty cell, and
     * then the session counter. The record is stored only when it has a cache entry or a non-empty
     * cell, and an exception skips storing.
     */
    public final void save()
    {
        DataOutputStream dataoutputstream = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        boolean hasCache = false;
        boolean hasItems = false;
        try
        {
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            int i = cacheEntries != null ? cacheEntries.size() : 0;
            i = !cacheEnabled ? 0 : i;
            hasCache = i > 0;
            dataoutputstream.writeByte(i);
            if(cacheEnabled)
            {
                for(int j = 0; j < i; j++)
                {
                    Object aobj[] = getSlot(j);
                    dataoutputstream.writeUTF(StringUtil.sanitize((String)aobj[CACHE_URL]));
                    byte abyte0[] = (byte[])aobj[CACHE_DATA];
                    dataoutputstream.writeInt(abyte0 == null ? 0 : abyte0.length);
                    if(abyte0 != null)
                        dataoutputstream.write(abyte0);
                }

            }
            dataoutputstream.writeByte(items.size());
            dataoutputstream.writeLong(lastDecayTime == 0L ? System.currentTimeMillis() : lastDecayTime);
            for(int k = 0; k < items.size(); k++)
            {
                Object aobj1[];
                if((aobj1 = (Object[])items.elementAt(k)) != null)
                {
                    dataoutputstream.writeInt(((Integer)aobj1[FIELD_SLOT]).intValue());
                    dataoutputstream.writeByte(((Byte)aobj1[FIELD_STATE]).byteValue());
                    dataoutputstream.writeByte(((Byte)aobj1[FIELD_SORT]).byteValue());
                    dataoutputstream.writeInt(((Integer)aobj1[FIELD_HITS]).intValue());
                    dataoutputstream.writeUTF(aobj1[FIELD_NAME].toString());
                    dataoutputstream.writeUTF(aobj1[FIELD_URL].toString());
                    dataoutputstream.writeByte(((Byte)aobj1[FIELD_CONNECT]).byteValue());
                    hasItems = true;
                } else
                {
                    dataoutputstream.writeInt(-100);
                }
            }

            dataoutputstream.writeByte(sessionCount);
            if(hasCache || hasItems)
                SettingsStore.saveSlot((byte)9, bytearrayoutputstream.toByteArray());
        }
        catch(Exception exception) { }
        finally
        {
            StringUtil.closeQuietly(dataoutputstream);
            StringUtil.closeQuietly(bytearrayoutputstream);
        }
    }

    /**
     * Vector.elementAt throws for positions at or past items.size(), so callers must pass an
     * existing cell.
     */
    private Object[] getItem(int i)
    {
        return (Object[])items.elementAt(i);
    }

    /**
     * Returns the name, or the URL when the name is empty, or null for an empty cell.
     */
    public final String getDisplayName(int i)
    {
        String s;
        if(StringUtil.isEmpty(s = (String)getField(i, FIELD_NAME)))
            s = (String)getField(i, FIELD_URL);
        return s;
    }

    /**
     * An empty cell reports type 2, which makes activate open the add form.
     */
    public final byte getType(int i)
    {
        Object aobj;
        if((aobj = getField(i, FIELD_SORT)) == null)
            return 2;
        else
            return ((Byte)aobj).byteValue();
    }

    public final String getUrl(int i)
    {
        return (String)getField(i, FIELD_URL);
    }

    /**
     * Returns the entry's connect type, or 0 for an empty cell.
     */
    public final byte getExtra(int i)
    {
        Object aobj;
        if((aobj = getField(i, FIELD_CONNECT)) == null)
            return 0;
        else
            return ((Byte)aobj).byteValue();
    }

    /**
     * While the session counter is 5 or less, the first frequent entry opened in a run shows a
     * hint whose text depends on a device capability. markPending runs in every case.
     */
    public final void warnIfNeeded(int i)
    {
        Object aobj[] = (Object[])items.elementAt(i);
        if(sessionCount <= 5 && !warned && aobj != null && ((Byte)aobj[FIELD_SORT]).byteValue() == 0)
        {
            App app;
            int j;
            if(DeviceProfile.hasCapability18())
            {
                app = App.getInstance();
                j = 131;
            } else
            {
                app = App.getInstance();
                j = 130;
            }
            app.showMessage(ResourceCache.getString(j));
            warned = true;
        }
        markPending();
    }

    /**
     * Counts one more hit for the entry at i by passing its own name, URL and connect type to
     * recordAccess.
     */
    public final void openEntry(int i)
    {
        Object aobj[] = (Object[])items.elementAt(i);
        recordAccess((String)aobj[FIELD_NAME], (String)aobj[FIELD_URL], ((Byte)aobj[FIELD_CONNECT]).byteValue());
    }

    /**
     * Adds a pinned entry with 0 hits at cell i, or returns false if an entry with the same
     * normalised URL exists. Slot and state start as null and are filled by assignSlot inside
     * insertItem, and the list is saved right away.
     */
    private boolean addEntry(int i, String s, String s1, byte byte0)
    {
        if(findEntry(s1) != null)
        {
            return false;
        } else
        {
            Object aobj[] = new Object[ITEM_SIZE];
            aobj[FIELD_SLOT] = null;
            aobj[FIELD_STATE] = null;
            aobj[FIELD_SORT] = new Byte((byte)1);
            aobj[FIELD_HITS] = new Integer(0);
            aobj[FIELD_NAME] = s;
            aobj[FIELD_URL] = s1;
            aobj[FIELD_CONNECT] = new Byte(byte0);
            insertItem(aobj, i);
            save();
            return true;
        }
    }

    /**
     * Counts a visit to a URL. A new URL becomes a frequent entry with 1 hit, placed by rank or
     * appended, unless 25 entries already exist. A known URL gains a hit: a pinned entry stays
     * put, and a frequent one moves up only once it has at least the hits of a frequent entry
     * ahead of it. Example: in [P, F1 with 5, F2 with 4], a visit gives F2 5 hits and moves it
     * ahead of F1. Nothing is saved here.
     */
    public final void recordAccess(String s, String s1, byte byte0)
    {
        Object aobj[] = findEntry(s1);
        int i = -1;
        if(s == null)
            s = "";
        if(aobj == null)
        {
            int j = 0;
            for(int k = 0; k < items.size(); k++)
            {
                Object aobj1[];
                if((aobj1 = getItem(k)) != null && ((Byte)aobj1[FIELD_SORT]).byteValue() != 2)
                    j++;
            }

            if(j >= 25)
                return;
            aobj = new Object[ITEM_SIZE];
            aobj[FIELD_SLOT] = null;
            aobj[FIELD_STATE] = null;
            aobj[FIELD_SORT] = new Byte((byte)0);
            aobj[FIELD_HITS] = new Integer(1);
            aobj[FIELD_NAME] = s;
            aobj[FIELD_URL] = s1;
            aobj[FIELD_CONNECT] = new Byte(byte0);
            int l = findInsertIndex(aobj);
            i = l < 0 ? items.size() : l;
        } else
        {
            aobj[FIELD_HITS] = new Integer(((Integer)aobj[FIELD_HITS]).intValue() + 1);
            if(((Byte)aobj[FIELD_SORT]).byteValue() != 0 || (i = findInsertIndex(aobj)) < 0)
                return;
        }
        insertItem(aobj, i);
    }

    /**
     * Edits the entry at cell i. A changed, non-empty URL either adopts an existing frequent entry
     * with that URL, pinning it into cell i and closing its old gap, or rewrites this entry as a
     * fresh pinned one with state 0 and 0 hits. If the matching entry is pinned, it returns false
     * instead. Name and connect type are then set, and the list is saved.
     */
    private boolean updateEntry(int i, String s, String s1, byte byte0)
    {
        Object aobj[] = getItem(i);
        if(StringUtil.isNotEmpty(s1))
        {
            String s2 = s1.trim();
            // This raw comparison is exact, so a URL differing only in case or scheme still counts
            // as changed; findEntry below then matches by normalised form.
            if(!aobj[FIELD_URL].equals(s2))
            {
                Object aobj1[];
                if((aobj1 = findEntry(s2)) != null && aobj1 != aobj)
                {
                    if(((Byte)aobj1[FIELD_SORT]).byteValue() == 1)
                        return false;
                    int k = items.indexOf(aobj1);
                    aobj1[FIELD_SORT] = new Byte((byte)1);
                    items.setElementAt(aobj1, i);
                    // The current entry is passed as the replacement, so its cache slot can be
                    // reused while the adopted entry's old place is closed up.
                    removeItem(k, false, aobj);
                    aobj = aobj1;
                } else
                {
                    aobj[FIELD_SORT] = new Byte((byte)1);
                    unregisterName((String)aobj[FIELD_URL]);
                    aobj[FIELD_URL] = s2;
                    aobj[FIELD_STATE] = new Byte((byte)0);
                    aobj[FIELD_HITS] = new Integer(0);
                    // Clearing the cell first means insertItem displaces nothing and only assigns
                    // a cache slot.
                    items.setElementAt(null, i);
                    insertItem(aobj, i);
                }
            }
        }
        aobj[FIELD_CONNECT] = new Byte(byte0);
        aobj[FIELD_NAME] = s;
        save();
        return true;
    }

    /**
     * Removes cell i, withdrawing its pending icon request, and closes the gap.
     */
    public final void removeAt(int i)
    {
        removeItem(i, true, null);
    }

    /**
     * Pins the entry at cell i in place; its position does not change and nothing is saved.
     */
    public final void markPinned(int i)
    {
        ((Object[])items.elementAt(i))[FIELD_SORT] = new Byte((byte)1);
        App.getInstance().getCurrentPane().getCurrentItem().updateCount++;
        App.getInstance().requestRedraw(114);
    }

    /**
     * Turns the entry at i back into a frequent entry (type 0) and re-ranks it. If a better place
     * exists earlier, it moves there. Otherwise each later frequent entry with more hits steps up
     * one frequent position, pinned ones are left alone, and the entry takes the last vacated
     * place; an entry entering view from maxItems may take over this entry's cache slot. Example:
     * for [pinned F with 2, G with 7, H with 1], re-ranking F gives [G, F, H].
     */
    public final void promote(int i)
    {
        Object aobj[];
        (aobj = (Object[])items.elementAt(i))[FIELD_SORT] = new Byte((byte)0);
        int j;
        if((j = findInsertIndex(aobj)) < 0)
        {
            boolean flag = false;
            int j1 = ((Integer)aobj[FIELD_HITS]).intValue();
            int i1 = i;
            int k = i + 1;
            Object aobj1[];
            while(k < items.size() && (aobj1 = (Object[])items.elementAt(k)) != null)
            {
                if(((Byte)aobj1[FIELD_SORT]).byteValue() != 0)
                {
                    k++;
                    continue;
                }
                if(((Integer)aobj1[FIELD_HITS]).intValue() <= j1)
                    break;
                items.setElementAt(aobj1, i1);
                flag = true;
                if(k == maxItems)
                    assignSlot(aobj1, i1, aobj);
                i1 = k;
                k++;
            }

            if(!flag)
            {
                App.getInstance().getCurrentPane().getCurrentItem().updateCount++;
                App.getInstance().requestRedraw(114);
                return;
            }
            items.setElementAt(aobj, i1);
        } else
        {
            insertItem(aobj, j);
            if(getItem(i) == aobj)
                items.setElementAt(null, i);
        }
        App.getInstance().getCurrentPane().getCurrentItem().updateCount++;
        App.getInstance().requestRedraw(114);
    }

    /**
     * Applies a fetch result for a URL. Data is stored in the URL's cache entry only when the
     * state is 1, and the state is copied to the entry with that URL. URLs without a cache entry
     * are ignored.
     */
    public final void setData(String s, byte abyte0[], byte byte0)
    {
        int i;
        if((i = indexOfUrl(cacheEntries, s)) >= 0)
        {
            if(byte0 == 1)
                getSlot(i)[CACHE_DATA] = abyte0;
            findEntry(s)[FIELD_STATE] = new Byte(byte0);
        }
    }

    /**
     * Returns the cache entry at i, or a new placeholder with no data and an empty URL when i is
     * negative or out of range; writes to the placeholder are not kept.
     */
    private Object[] getSlot(int i)
    {
        Object aobj[] = new Object[3];
        aobj[CACHE_URL] = "";
        aobj[CACHE_DATA] = null;
        if(i >= 0 && i < cacheEntries.size())
            aobj = (Object[])cacheEntries.elementAt(i);
        return aobj;
    }

    /**
     * Builds and shows the add form (j = 0) or edit form (j = 1) for cell i. It has title and URL
     * inputs, prefilled only when editing; a frame flagged when the URL is secure; pickable rows
     * for bookmarks and recent items; and hidden fields for connect type and cell index. A connect
     * type of -1 tells applyNavForm to derive it from the URL. With i = -1 only the title is
     * shown.
     */
    public final void showNavPage(int i, int j)
    {
        App app = App.getInstance();
        Page page = Page.createDefault();
        page.startLoad(2);
        page.beginBlock();
        page.setTitleText(ResourceCache.getString(j == 0 ? 221 : 222));
        page.newLine();
        Page page1 = page;
        int k = StringUtil.fontHeight(App.font);
        k += 4;
        int l = page1.initialWidth - 6;
        page1.beginBlock();
        if(i != -1)
        {
            byte abyte1[] = null;
            byte byte0 = -1;
            page1.beginBlock();
            page1.addText(ResourceCache.getString(223));
            page1.newLine();
            // These field names must match the ones applyNavForm and activateEntry look up.
            byte abyte0[] = "navTitle".getBytes();
            if(j == 1)
                abyte1 = StringUtil.toBytes(getDisplayName(i));
            page1.addInputRecord(0, abyte0, abyte0, abyte1, null, l, k, 1024, 1, 1, 0);
            page1.endBlock();
            String s = getUrl(i);
            page1.beginBlock();
            page1.openFrame(200, (byte)(StringUtil.isNotEmpty(s) && StringUtil.isSecure(s) ? 1 : 0));
            page1.addText(ResourceCache.getString(224));
            page1.newLine();
            byte abyte2[] = "navUrl".getBytes();
            if(j == 1)
                abyte1 = StringUtil.toBytes(s);
            page1.addInputRecord(0, abyte2, abyte2, abyte1, null, l, k, 1024, 1, 1, 0);
            page1.endBlock();
            page1.endBlock();
            Page page2 = page1;
            (new BookmarkPage(App.getInstance(), null, 4)).ensureLoaded();
            Vector vector;
            int j1 = (vector = BookmarkPage.bookmarks).size();
            App.getInstance().getConfig();
            Config.appendHeader(page2, ResourceCache.getString(225));
            // Bookmarks with state flag 1 are left out of the pick list.
            for(int k1 = 0; k1 < j1; k1++)
                if(!StringUtil.hasFlag(((KeyRecord)vector.elementAt(k1)).state, 1))
                    appendItemIcon(page2, 1, k1);

            page2.endBlock();
            Page page3 = page1;
            App.getInstance().getConfig();
            Config.appendHeader(page3, ResourceCache.getString(226));
            j1 = SettingsStore.recentItems.size();
            for(int l1 = 0; l1 < j1; l1++)
                appendItemIcon(page3, 0, l1);

            page3.endBlock();
            if(j == 1)
                byte0 = getExtra(i);
            page1.addHiddenText("navConnectType", "navConnectType", String.valueOf(byte0));
            page1.addHiddenText("navIndex", "navIndex", String.valueOf(i));
            page1.endBlock();
        }
        page.finishLayout();
        if(j == 0)
            app.showForm(page, app.navFormId, app.navFormArg);
        else
            app.showForm(page, app.navFormIdAlt, app.navFormArg);
        app.refreshDisplay();
    }

    /**
     * Reads the submitted form and adds (i = 0) or updates (i = 1) the entry at the cell named by
     * navIndex. Returns -1 for a blank title or URL, -2 when the add or edit is refused, and 0
     * otherwise. A connect type of -1 is derived from the URL, which relies on navUrl coming
     * before navConnectType in field order, as showNavPage adds them.
     */
    public final int applyNavForm(Page page, int i)
    {
        String as[][] = page.bytecodeTable.collectAllLabels();
        int j = -1;
        String s = null;
        String s1 = null;
        byte byte0 = 0;
        for(int k = 0; k < as[0].length; k++)
        {
            if(as[0][k].equals("navTitle"))
            {
                // A blank title or URL rejects the whole form before anything changes.
                if(as[1][k].trim().equals(""))
                    return -1;
                s = as[1][k];
            }
            if(as[0][k].equals("navUrl"))
            {
                if(as[1][k].trim().equals(""))
                    return -1;
                s1 = as[1][k];
            }
            if(as[0][k].equals("navConnectType"))
            {
                if((byte0 = Byte.parseByte(as[1][k])) == -1)
                    byte0 = StringUtil.isSecure(s1) ? (byte)1 : (byte)0;
            }
            if(as[0][k].equals("navIndex"))
                j = Integer.parseInt(as[1][k]);
        }

        switch(i)
        {
        case 0:
            if(!addEntry(j, s, s1, byte0))
                return -2;
            break;

        case 1:
            if(!updateEntry(j, s, s1, byte0))
                return -2;
            break;

        default:
            break;
        }
        return 0;
    }

    /**
     * Paints the cell whose index is obj (an Integer) into the rectangle ai, given as x, y, width
     * and height. In grid mode it draws the cached icon when its bytes decode, or else a built-in
     * icon by type, plus a badge at the icon's top-right for pinned entries and a frame. In list
     * mode it draws a fixed image per type, a bordered banded background, the image vertically
     * centred, and the display name beside it. It always returns true.
     */
    public final boolean paintItem(OffsetGraphics offsetgraphics, int ai[], Object obj)
    {
        offsetgraphics.saveFontState();
        int i = ai[0];
        int j = ai[1];
        int k = ai[2];
        int l = ai[3];
        int i1 = ((Integer)obj).intValue();
        byte j1 = layoutMode;
        byte byte0 = getType(i1);
        Image image = null;
        Object obj1;
        if((obj1 = getField(i1, FIELD_SLOT)) != null)
        {
            int k1 = ((Integer)obj1).intValue();
            byte byte1 = getType(i1);
            if(k1 >= 0)
            {
                byte abyte0[];
                if((abyte0 = cacheEnabled ? (byte[])getSlot(k1)[CACHE_DATA] : null) != null)
                    image = StringUtil.createImage(abyte0, abyte0.length);
                if(image == null)
                    image = iconFor(byte1 == 0 ? 1 : 2);
            } else
            {
                image = iconFor(byte1 == 0 ? 1 : 2);
            }
        } else
        {
            // An empty cell has no slot and gets the kind 0 icon.
            image = iconFor(0);
        }
        Image image1 = ResourceCache.getImage(49);
        if(j1 == 2)
        {
            offsetgraphics.drawImage2(image, i + itemSpacing, j + itemSpacing, 20);
            if(byte0 == 1)
                offsetgraphics.drawImage2(image1, i + itemSpacing + image.getWidth() - image1.getWidth(), j + itemSpacing, 20);
            // Devices lacking both capabilities get an image frame; others get a 1-pixel outline
            // of 44 by 44 drawn inside the cell.
            if(DeviceProfile.lacksCapability3() && DeviceProfile.lacksCapability15())
            {
                offsetgraphics.drawImageWithOverlay(ResourceCache.getImage(46), App.getAnchor(), i, j, 20);
            } else
            {
                offsetgraphics.setColor(10270158);
                offsetgraphics.drawFrame(i + 1, j + 1, 44, 44, 1);
            }
        } else
        if(j1 == 1)
        {
            String s = getDisplayName(i1);
            switch(byte0)
            {
            case 0:
                image = ResourceCache.getImage(51);
                break;

            case 1:
                image = ResourceCache.getImage(52);
                break;

            case 2:
                image = ResourceCache.getImage(50);
                break;

            default:
                break;
            }
            byte byte2 = App.font;
            offsetgraphics.saveFontState();
            int l1 = i;
            int i2 = j;
            int j2 = k;
            int k2 = l;
            offsetgraphics.setColor(SettingsStore.colorTable[307]);
            offsetgraphics.drawRectFrame(l1, i2, j2 - 1, k2 - 1);
            l1++;
            i2++;
            j2 -= 2;
            k2 -= 2;
            offsetgraphics.fillColorBands(SettingsStore.colorTable, l1, i2, j2, k2, 304, 3);
            // Centres the image vertically: with a 16-pixel inner height and a 12-pixel image, the
            // offset is (16 - 12) / 2 = 2.
            int l2 = (k2 - image.getHeight()) / 2;
            int i3 = l1 + 2;
            offsetgraphics.drawImageWithOverlay(image, App.getAnchor(), i3, i2 + l2, 20);
            if(StringUtil.isNotEmpty(s))
            {
                // The text gets the width left after the image and 6 pixels of padding.
                int j3 = j2 - image.getWidth() - 6;
                int k3 = image.getWidth() + 2;
                int l3 = (k2 - StringUtil.fontHeight(byte2) + 1) / 2;
                offsetgraphics.setFontStyle(byte2);
                offsetgraphics.setColor(SettingsStore.colorTable[303]);
                offsetgraphics.drawWrappedText(s, i3 + k3, j + l3 + 1, j3, l, 1, 1, "", true, 0);
            }
            offsetgraphics.restoreFontState();
        }
        offsetgraphics.restoreFontState();
        return true;
    }

    /**
     * Runs a cell. A pinned entry first counts a hit through openEntry. Pinned and frequent
     * entries then start a download tagged with cell number i + 1 and their type, pass through
     * warnIfNeeded, and open the URL with mode 7 for pinned or 6 for frequent. An empty cell opens
     * the add form. Returns 0.
     */
    public final int activate(Object obj)
    {
        int i = ((Integer)obj).intValue();
        byte j;
        switch(j = getType(i))
        {
        case 1:
            openEntry(i);
            // fall through

        case 0:
            Network.startDownload(getUrl(i), (byte)(i + 1), j);
            warnIfNeeded(i);
            App.getInstance().openUrl(getUrl(i), getExtra(i), j == 0 ? 6 : 7, App.getInstance().getCurrentPane());
            break;

        case 2:
            instance.showNavPage(i, 0);
            break;

        default:
            break;
        }
        return 0;
    }

    /**
     * Handles a pick from the form's list. obj holds a source (0 for a recent item, 1 for a
     * bookmark) and an index. The record's label, URL and connect type are copied into the form
     * fields; a recent item passes its state as the connect type, and a bookmark passes 1 when
     * flag 16 is set. Returns 112.
     */
    public static int activateEntry(Page page, Object obj)
    {
        int i = ((Integer)((Object[])obj)[0]).intValue();
        int j = ((Integer)((Object[])obj)[1]).intValue();
        KeyRecord keyrecord = null;
        byte byte0 = 0;
        switch(i)
        {
        case 0:
            keyrecord = (KeyRecord)SettingsStore.recentItems.elementAt(j);
            byte0 = keyrecord.state;
            break;

        case 1:
            keyrecord = (KeyRecord)BookmarkPage.bookmarks.elementAt(j);
            byte0 = StringUtil.hasFlag(keyrecord.state, 16) ? (byte)1 : (byte)0;
            break;

        default:
            break;
        }
        Vector vector = page.bytecodeTable.getRow(0);
        page.bytecodeTable.updateValue(vector, "navTitle", keyrecord.label);
        page.bytecodeTable.updateValue(vector, "navUrl", keyrecord.description);
        page.bytecodeTable.updateValue(vector, "navConnectType", String.valueOf(byte0));
        if(StringUtil.isNotEmpty(keyrecord.description))
        {
            boolean flag = StringUtil.isSecure(keyrecord.description);
            byte abyte0[];
            boolean flag1 = ByteUtil.isChecked(abyte0 = page.bytecodeTable.findMatching(new ByteUtil[] {
                page.rootNode
            }, new int[] {
                -1
            }, 200));
            // The check state of element 200 is toggled only when it disagrees with whether the
            // URL is secure, and the page is then reloaded to show the change.
            if(flag && !flag1 || !flag && flag1)
            {
                if(flag1)
                    ByteUtil.uncheck(abyte0);
                else
                    ByteUtil.check(abyte0);
                page.rootNode.reset();
                page.startLoad(0);
                page.finishLoad(0);
            }
        }
        page.bytecodeTable.scrollRelative(0, 0);
        page.moveFocus(true, -1);
        page.updateCount++;
        return 112;
    }

    /**
     * Adds one pickable row of type 53, one font height plus 6 pixels tall, whose payload {source,
     * index} is read by paintEntry and activateEntry.
     */
    private static void appendItemIcon(Page page, int i, int j)
    {
        App app = App.getInstance();
        int k = StringUtil.fontHeight(App.font) + 6;
        Pane.addElement(page, 53, app.screenHandle, k, new Object[] {
            new Integer(i), new Integer(j)
        });
    }

    /**
     * Lays out the visible cells as elements of type 54, each carrying its cell index. List mode
     * uses 2 columns sized at layoutSizes plus 2; grid mode uses 4 columns sized by a frame image.
     * The block splits only once, after the first row, so any later cells share the second block.
     */
    public final void register(Page page)
    {
        short aword0[] = layoutSizes;
        int ai[] = new int[2];
        int k1 = -1;
        int j1 = 0;
        int l1 = 0;
        int i2 = 0;
        switch(layoutMode)
        {
        case 1:
            i2 = 4;
            k1 = 2;
            ai[0] = aword0[0] + 2;
            ai[1] = aword0[1] + 2;
            j1 = 4;
            l1 = 4;
            break;

        case 2:
            i2 = 8;
            k1 = 4;
            j1 = 6;
            l1 = 6;
            Image image = ResourceCache.getImage(46);
            ai[0] = image.getWidth();
            ai[1] = image.getHeight();
            break;

        default:
            break;
        }
        byte byte1 = visibleCount;
        CssStyle style;
        (style = new CssStyle()).set(16, 8, (byte)16);
        style.set(38, j1 * 1000, (byte)9);
        style.set(40, l1 / 2 * 1000, (byte)9);
        style.set(32, 1000, (byte)9);
        style.set(36, 29, (byte)16);
        style.set(28, SettingsStore.colorTable[252], (byte)17);
        page.setStyle(style);
        page.beginBlock();
        (style = new CssStyle()).set(16, 8, (byte)16);
        page.setStyle(style);
        page.beginBlock();
        for(int i = 0; i < byte1; i++)
        {
            style = new CssStyle();
            // Every cell except the last of a row gets spacing i2 (4 or 8), scaled by 1000 like
            // the other values here. With 4 columns, cells 0, 1 and 2 get it and cell 3 does not.
            if((i + 1) % k1 != 0)
                style.set(23, i2 * 1000, (byte)9);
            page.setStyle(style);
            Pane.addElement(page, 54, ai[0], ai[1], new Integer(i));
            // Start a second row once the first one is full
            if(i + 1 == k1 && byte1 > k1)
            {
                page.endBlock();
                (style = new CssStyle()).set(16, 8, (byte)16);
                style.set(38, 3000, (byte)9);
                page.setStyle(style);
                page.beginBlock();
            }
        }

        page.endBlock();
        page.endBlock();
    }

    /**
     * Draws a pick-list row for the payload {source, index}. A recent item gets a ">" marker
     * before its label; a bookmark gets an icon centred on a 15-pixel height, with its label
     * starting 15 pixels in. The label is then wrapped into the remaining width, ending in "..."
     * if cut. Returns false when the record is null and true otherwise, including for unknown
     * sources.
     */
    public static boolean paintEntry(OffsetGraphics offsetgraphics, int ai[], Object obj)
    {
        int i = ((Integer)((Object[])obj)[0]).intValue();
        int j = ((Integer)((Object[])obj)[1]).intValue();
        int k = ai[0];
        int l = ai[1];
        int i1 = ai[2];
        int j1 = ai[3];
        String s1;
        int k2;
        int l2;
        switch(i)
        {
        case 0:
            offsetgraphics.saveFontState();
            KeyRecord keyrecord;
            if((keyrecord = (KeyRecord)SettingsStore.recentItems.elementAt(j)) == null)
                return false;
            String s = ">";
            int k1 = StringUtil.textWidth(App.font, s);
            offsetgraphics.setColor(SettingsStore.colorTable[245]);
            offsetgraphics.setFontStyle(App.font);
            offsetgraphics.drawAlignedText(s, k + 2, l, i1 - 2, j1, 1, 2);
            s1 = keyrecord.label;
            k2 = k + k1 + 2;
            l2 = i1 - 2 - k1;
            break;

        case 1:
            offsetgraphics.saveFontState();
            KeyRecord keyrecord1;
            if((keyrecord1 = (KeyRecord)BookmarkPage.bookmarks.elementAt(j)) == null)
                return false;
            int l1 = l + (j1 - 15 >> 1);
            Image image;
            if((image = ResourceCache.getImage(28)) != null)
                offsetgraphics.drawImageWithOverlay(image, App.getAnchor(), k, l1, 20);
            offsetgraphics.setColor(SettingsStore.colorTable[245]);
            offsetgraphics.setFontStyle(App.font);
            s1 = keyrecord1.label;
            k2 = k + 13 + 2;
            l2 = i1 - 13 - 2;
            break;

        default:
            return true;
        }
        offsetgraphics.drawWrappedText(s1, k2, l, l2, j1, 1, 2, "...", true, 0);
        offsetgraphics.restoreFontState();
        return true;
    }

    public static int readSelection(Page page)
    {
        byte abyte0[];
        // Only payloads whose first byte matches the grid cell message (54, as sent by register)
        // are read as a selection.
        if((abyte0 = page.cursorBytes()) != null && abyte0[0] == 54)
        {
            // The attribute read from the payload indexes page.catalogs, and the Integer stored
            // there is returned.
            int i = ByteUtil.readIntAttr(abyte0, Pane.DEFAULT_FLAGS, 0);
            return ((Integer)page.catalogs.elementAt(i)).intValue();
        }
        return -1;
    }

    /**
     * Returns the 16-byte header followed by the gzip-compressed model, or null if any step
     * throws.
     */
    public final byte[] exportData()
    {
        byte abyte0[];
        try
        {
            return StringUtil.concatBytes(encodeHeader(), StringUtil.gzip(serializeEntries()));
        }
        catch(Throwable throwable)
        {
            abyte0 = null;
        }
        return abyte0;
    }

    /**
     * Serialises the Config root record with PageLoader.writeMessage, then releases the record and
     * closes both streams, even on failure.
     */
    private byte[] serializeEntries()
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        Config config = model;
        KeyRecord keyrecord = Config.getRoot();
        try
        {
            PageLoader.writeMessage(dataoutputstream, keyrecord);
            return bytearrayoutputstream.toByteArray();
        }
        finally
        {
            StringUtil.releaseRecord(keyrecord);
            StringUtil.closeQuietly(bytearrayoutputstream);
            StringUtil.closeQuietly(dataoutputstream);
        }
    }

    /**
     * Writes four fixed bytes followed by 12 zero bytes, 16 bytes in all, which exportData puts in
     * front of the compressed body.
     */
    private static byte[] encodeHeader()
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.writeByte(97);
            dataoutputstream.writeByte(0);
            dataoutputstream.writeByte(11);
            dataoutputstream.writeByte(0);
            dataoutputstream.write(new byte[12]);
            return bytearrayoutputstream.toByteArray();
        }
        finally
        {
            StringUtil.closeQuietly(bytearrayoutputstream);
            StringUtil.closeQuietly(dataoutputstream);
        }
    }

    /**
     * Builds a root record with state 14 whose payload is one node holding five child nodes, each
     * made by Config.createNode from the arguments listed.
     */
    public static KeyRecord createDefaultModel()
    {
        KeyRecord keyrecord = new KeyRecord();
        KeyRecord keyrecord1 = Config.createNode(1, (byte)1, (byte)1, null);
        KeyRecord keyrecord2 = Config.createNode(2, (byte)1, (byte)1, null);
        KeyRecord keyrecord3 = Config.createNode(3, (byte)1, (byte)12, null);
        KeyRecord keyrecord4 = Config.createNode(4, (byte)2, (byte)12, null);
        KeyRecord keyrecord5 = Config.createNode(5, (byte)2, (byte)13, null);
        KeyRecord keyrecord6 = Config.createNode(1, (byte)3, (byte)14, new Object[] {
            keyrecord1, keyrecord2, keyrecord3, keyrecord4, keyrecord5
        });
        keyrecord.state = 14;
        keyrecord.payload = (new Object[] {
            keyrecord6
        });
        return keyrecord;
    }

    /**
     * Queues a URL in pendingNames and returns 1, or returns 2 if it is already queued. Returns 0
     * when nothing is added: an empty URL, a full queue of 25, or selectedIndex at 0. Being
     * synchronized, two callers cannot both add the same name.
     */
    private synchronized byte registerName(String s)
    {
        if(0 != instance.selectedIndex && StringUtil.isNotEmpty(s))
        {
            if(pendingNames.indexOf(s) != -1)
                return 2;
            if(pendingNames.size() < 25)
            {
                pendingNames.addElement(s);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Removes one queued URL and reports whether it was there; empty input returns false. Matching
     * is exact, unlike the normalised comparisons elsewhere.
     */
    public final boolean unregisterName(String s)
    {
        if(StringUtil.isEmpty(s))
            return false;
        else
            return pendingNames.removeElement(s);
    }
}
