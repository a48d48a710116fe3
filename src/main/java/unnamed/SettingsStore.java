/*
 * Keeps the application's settings, counters and themes in static fields and saves them in the
 * device's record stores (javax.microedition.rms). buildSettingsBytes writes the main settings
 * field by field and readSettingsStream reads them back in the same order. Both use slot 0 of the
 * PageCache opened on storeNames[25], which also holds slot 3
 * (saveSettingsRecord/loadSettingsRecord) and slot 5 (the favourite and history lists). Other
 * helpers keep one packed record per store, a keyed table of KeyRecords in storeNames[2], and up
 * to five theme slots whose colours and images become colorTable and imageCache. Each writer and
 * its reader must keep the same order and types of fields.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsStore {


    /**
     * Record store names, addressed by index: 2 is the keyed-entry store (RMS_HISTORY), 1 and 4
     * are single-record stores, theme slots 2 to 4 use indexes 6 to 8 (slot + 4), 19 holds theme
     * bytes and 25 is the slot store. loadSlot also uses storeNames[slot] as the legacy store for
     * slots 0, 3 and 5. deleteUnknownStores deletes every store whose name is not in this array,
     * so any new store must be listed here.
     */
    public static final String[] storeNames = new String[] {
			"A", "B", "G2", "D", "E", "F", "t0", "t1", "t2", "N", "M", "GL", "GI", "GI2", "GI3", "GD",
			"TMP", "NAV1", "P", "CK", "V", "RBS", "NC", "App1", "App2", "coreA", "R" };

    /**
     * writeStore and readStoreBytes refuse this store, so it is reached only through maxStorage,
     * findEntryByKey, loadEntries, saveEntries and deleteStore.
     */
    private static final int RMS_HISTORY = 2;

    /**
     * The initial values in this block are restored by resetDefaults, which sets most of these
     * fields to the same constants; a changed default needs the matching change there.
     */
    public static byte profileType = (byte)0;
    public static byte layoutType = (byte)3;
    public static byte sortOrder = (byte)3;
    public static byte symbianIndex = (byte)1;
    public static byte themeIndex = (byte)1;
    public static boolean themeChanged = false;
    public static byte fontSizeIndex = (byte)4;
    public static byte colorIndex = (byte)0;
    public static byte sizeFactor = (byte)-1;
    /**
     * readSettingsStream sets this back to 7 after every read unless historyEnabled is true.
     */
    public static  byte historyLimit = (byte)7;
    public static boolean historyEnabled = false;
    /**
     * Bit set read by hasFlagOne (bit 0), hasFlagTwo (bit 1) and getFlag(int); the default 3 sets
     * both low bits, and resetDefaults restores 3.
     */
    public static byte flagBits = (byte)3;
    public static byte startupMode = (byte)1;

    public static boolean smoothScrolling = true;
    public static boolean vibrateOn = false;
    public static byte modeIndex = (byte)0;
    public static byte viewMode = (byte)0;
    public static byte startPage = (byte)0;
    /**
     * A stored 0 is never kept: readSettingsStream turns 0 into 1 after each load.
     */
    public static byte navStyle = (byte)1;
    public static byte scrollStep = (byte)1;
    public static boolean autoLoad = false;
    public static byte colorScheme = (byte)1;
    public static boolean showTips = true;
    public static byte fontStyle = (byte)0;

    public static byte encodingIndex = (byte)0;
    public static boolean recordHistory = true;

    public static byte zoomMode = (byte)0;

    /**
     * Both strings are persisted by buildSettingsBytes and blanked by resetDefaults.
     */
    public static String sessionKey = "";
    public static String sessionToken = "";
    public static long lastSyncTime = 0L;
    /**
     * 86400000 ms is 24 hours; resetRuntimeSettings writes the same literal back, and
     * loadSettingsRecord overwrites it from slot 3.
     */
    public static long syncIntervalMs = 86400000L;
    public static long defaultSyncIntervalMs = 86400000L;
    public static boolean autoClean = false;
    /**
     * Private, so it changes only when read from the stored settings or reset to true by
     * resetDefaults.
     */
    private static boolean dynamicRender = true;
    public static boolean listsLoaded = false;
    public static boolean cacheOn = false;
    public static byte lineSpacing = (byte)1;
    public static byte cardMode = (byte)2;
    public static boolean cookiesOn = false;
    private static boolean scriptsOn = true;
    /**
     * resetDefaults turns a value of 2 into 1 and leaves every other value, including this default
     * of -2, as it is.
     */
    public static byte connectMode = (byte)-2;
    public static byte proxyMode = (byte)0;
    public static byte currentColorIndex = (byte)0;
    public static byte bookmarkOrder = (byte)0;

    public static String localeCode;
    public static String userAgent;
    public static boolean syncEnabled;

    public static byte themeMode = (byte)0;
    private static byte themeColor = (byte)0;

    /**
     * While true, loadSlot copies a slot that is missing from the slot store out of the older
     * store storeNames[slot] and deletes that store once the copy is committed.
     */
    public static boolean migrateLegacyStores = true;
    public static byte textEncoding = (byte)0;

    /**
     * Nine flags saved with their count in slot 3; loadSettingsRecord writes the stored count of
     * values back into this array, and resetDefaults assigns a new array with these same defaults.
     */
    public static boolean[] options = {true, true, true, false, false, false, false, false, false};

    private static final short NUMBER_HOME_MAX = 30;
    /**
     * Kept between 30 and 999: loadSettingsRecord replaces any stored value outside that range
     * with NUMBER_HOME_MAX.
     */
    private static short pageLimit = NUMBER_HOME_MAX;

    /**
     * KeyRecords of which kind, label and description are saved in slot 3; saveSettingsRecord may
     * keep only the last five when the slot store is low on space.
     */
    public static Vector recentItems = new Vector(5 + 3);

    /**
     * Favourite and history strings are saved together in slot 5 by saveListsRecord, each preceded
     * by a one-byte count.
     */
    public static Vector favoriteList = new Vector(10);
    public static Vector historyList = new Vector(20);
    /**
     * Tag strings saved in slot 3 after the recent items and shown by buildHistoryForm.
     */
    public static Vector tagList = new Vector(6);
    /** Copied texts, the newest first. */
    public static Vector clipboard = new Vector(4);
    /** Set once the settings are read at start-up. */
    public static boolean settingsReady = false;
    /** Remembering form logins: 0 asks, 1 saves without asking, 2 never. */
    public static int historyMode = 0;
    /** Automatic download retries so far (at most 5). */
    public static int retryCount = 0;
    /** Screen rotation in quarter turns; 0 upright. */
    public static int orientation = 0;
    /** Link navigation: 0, 1 or 2, switched from the main menu (actions 58, 57, 56). */
    public static int navMode = 0;
    /** 0 keeps form elements out of the link options. */
    public static int pageMode = 1;
    /** How often the file browser's hint was shown. */
    public static int hintCount = 0;
    /** Non-zero loads CSS background images. */
    public static int flag = 1;
    /** Non-zero shows the progress of a page's sub-requests. */
    public static int progressMode = 1;
    /** The page rendering: fullRenderMode reserves memory for every operation. */
    public static int renderMode = 0;
    public static final int fullRenderMode = 1;
    /** The touch selection state, cleared on a new press. */
    public static int selection = 0;
    /** The on-screen command bar ignores touches. */
    public static boolean commandBarDisabled = false;
    /** The alternative theme is active (its shortcut label differs). */
    public static boolean altTheme = false;
    /** The connection state; CONN_READY limits download buffers. */
    public static int connState = 0;
    public static final int CONN_READY = 1;
    /** 1 scrolls pages sideways. */
    public static int scrollMode = 0;
    /** 0 loads no images. */
    public static int imageMode = 1;
    /** App.version came from the server, so a pack reload keeps it. */
    public static boolean versionOverridden = false;
    /** The next slot-store write first reports the free space (applyBackgroundSize). */
    public static boolean sizeReportPending = false;
    /** The text editor's layout: 2 keeps the editor out of full-screen mode. */
    public static int layoutMode = 0;
    /** The input-mode indicator is drawn at the bottom of the screen. */
    public static boolean statusAtBottom = false;

    /** True when the theme's background (colour 247) is dark. */
    public static boolean isDark() {
        int c = colorTable[247];
        // Weighs red, green and blue as 3, 6 and 1 tenths. For 0x808080: (128*3 + 128*6 + 128) /
        // 10 = 128, not below 128, so not dark; for 0x7F7F7F the sum gives 127 and the method
        // returns true.
        return ((c >> 16 & 0xFF) * 3 + (c >> 8 & 0xFF) * 6 + (c & 0xFF)) / 10 < 128;
    }

    /**
     * Persisted with the settings; resetDefaults raises it when profileType actually changes back
     * to 0.
     */
    public static boolean settingsChanged = false;

    public static byte themeType = (byte)-1;
    public static byte colorType = (byte)-1;
    public static byte fontType = (byte)0;
    public static byte defaultIndex = (byte)1;
    public static byte sizeType = (byte)0;
    public static byte cacheLevel = (byte)0;
    public static byte styleType = (byte)0;
    /**
     * Takes defaultIndex's value at class initialisation; resetDefaults copies defaultIndex again.
     */
    public static byte activeIndex = defaultIndex;
    public static int legacyCount = 0;
    public static boolean extraOption = true;
    public static boolean skipSync = false;
    public static byte flagByte = (byte)0;
    public static byte extraFlagB = (byte)0;

    public static String themePrompt;

    /**
     * One colour per entry, filled by readColorTable from the applied theme; entry 247 is the
     * background used by isDark and setColorScheme.
     */
    public static int[] colorTable = new int[494];
    /**
     * One encoded image per id, replaced as a whole by readImageCache. getLargeImage stores an
     * empty array for an id whose image could not be loaded, so the load is not attempted again.
     */
    private static byte[][] imageCache = new byte[105][];

    public static final byte setFlagBit(int pos) {
    	// The compound assignment narrows the result to byte, so only positions 0 to 7 have any
    	// effect; the new flag value is returned.
    	return flagBits |= (1 << pos);
    }

    public static final void clearFlagBit(int pos) {
        // Builds the mask of the one bit to clear, and the result of StringUtil.clearBit is
        // narrowed back to a byte.
        int value = 1 << pos;

        flagBits = (byte) StringUtil.clearBit(flagBits, value);
    }

    public static final boolean hasFlagOne() {
    	// Tests bit 0 of flagBits.
    	return StringUtil.hasFlag(flagBits, 0x01);
    }

    
    public static final boolean hasFlagTwo() {
        // Tests bit 1 of flagBits.
        return StringUtil.hasFlag(flagBits, 0x02);
    }



    public static synchronized boolean saveSettings() {
        // Serialises the settings fields and puts them into slot 0 of the slot store; the commit
        // follows unless skipSync is set (see saveSlot).
        return saveSlot((byte)0, buildSettingsBytes());
    }

    public static synchronized boolean loadSettings() {
        // Returns true once the record in slot 0 has been read at least through the locale data.
        return readSettingsStream();
    }

    /** True on the first start after installing. */
    public static boolean firstRun = false;

    /** Start-up read of the main settings. */
    public static void load() {
        loadSettings();
        // Marked ready even when no record existed or reading failed, so the fields then keep
        // their defaults.
        settingsReady = true;
    }

    /** Repaints after a touch cleared the selection. */
    public static void refresh() {
        App.getInstance().requestRepaint();
    }

    /** Whether the saved settings were written by this version. */
    public static boolean getFlag(String version) {
        // Config.lastVersion is filled from slot 3 by loadSettingsRecord; a null version makes
        // equals throw NullPointerException.
        return version.equals(Config.lastVersion);
    }

    /** Whether bit pos of the settings flags is set. */
    public static boolean getFlag(int pos) {
        return StringUtil.hasFlag(flagBits, 1 << pos);
    }

    /** Whether bit pos of the option byte is set. */
    public static boolean readOption(int pos) {
        // flagByte is persisted near the end of the settings record.
        return StringUtil.hasFlag(flagByte, 1 << pos);
    }

    public static void setFirstRun(boolean first) {
        // Only stores the flag; nothing here saves it.
        firstRun = first;
    }


    private static synchronized boolean readSettingsStream() {
        // Reads fields in exactly the order buildSettingsBytes writes them; each readByte or
        // readBoolean without a target consumes a placeholder the writer emits as a constant, so
        // removing one shifts every later field.
        byte [] temp;
        boolean read;

        temp = loadSlot((byte)0);
        read = false;
        if (temp != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(temp);
            DataInputStream dis = new DataInputStream(bais);
            // Any exception, for example an EOFException when a shorter record ends, stops the
            // read; fields read so far keep their new values and the rest keep their current ones.
            try {
                App.accountId = dis.readUTF();
                App.accountKey = dis.readUTF();

                profileType = dis.readByte();
                layoutType = dis.readByte();
                symbianIndex = dis.readByte();
                fontSizeIndex = dis.readByte();
                colorIndex = dis.readByte();
                flagBits = dis.readByte();
                modeIndex = dis.readByte();
                dis.readByte();
                viewMode = dis.readByte();
                startPage = dis.readByte();
                navStyle = dis.readByte();
                scrollStep = dis.readByte();
                fontStyle = dis.readByte();
                dis.readByte();
                encodingIndex = dis.readByte();
                zoomMode = dis.readByte();
                dis.readByte();
                historyLimit = dis.readByte();
                smoothScrolling = dis.readBoolean();
                vibrateOn = dis.readBoolean();
                autoLoad = dis.readBoolean();
                showTips = dis.readBoolean();

                LocaleSupport.read(dis);

                // Set here, so a record that ends after the locale data still counts as loaded and
                // all later fields keep their previous values.
                read = true;

                Config.serverUrl = dis.readUTF();
                App.accountNick = dis.readUTF();
                Config.proxyUrl = dis.readUTF();
                recordHistory = dis.readBoolean();
                Config.loginType = dis.readByte();
                lineSpacing = dis.readByte();
                dis.readByte();
                sortOrder = dis.readByte();
                themeIndex = dis.readByte();
                dis.readBoolean();
                Config.deviceId = dis.readUTF();
                dis.readBoolean();
                cookiesOn = dis.readBoolean();
                dis.readByte();
                sizeFactor = dis.readByte();
                scriptsOn = dis.readBoolean();
                connectMode = dis.readByte();
                sessionKey = dis.readUTF();
                sessionToken = dis.readUTF();
                proxyMode = dis.readByte();

            	// The writer stores 1 when DeviceProfile.hasCapability18() is true and 0
            	// otherwise; only 1 adds capability 18 on load, and 0 removes nothing.
            	if (dis.readByte() == 1) {
					DeviceProfile.getInstance().addCapability(18);
				}

                dis.readByte();
                dynamicRender = dis.readBoolean();
                cacheOn = dis.readBoolean();
                currentColorIndex = dis.readByte();
                cardMode = dis.readByte();
                bookmarkOrder = dis.readByte();
                dis.readByte();
                Network.statisticSwitch = dis.readByte();
                dis.readByte();
                dis.readByte();
                localeCode = dis.readUTF();
                dis.readByte();
                // LocaleSupport's code page, auto-detection and fallback flags are restored here
                // in addition to the block it reads itself through LocaleSupport.read.
                LocaleSupport.setCodePage(dis.readInt());
                LocaleSupport.autoDetect = dis.readBoolean();
                LocaleSupport.fallbackEnabled = dis.readBoolean();
                themeMode = dis.readByte();
                themeColor = dis.readByte();
                settingsChanged = dis.readBoolean();
                userAgent = dis.readUTF();

                startupMode = dis.readByte();
                textEncoding = dis.readByte();
                cacheLevel = dis.readByte();
                dis.readBoolean();

                // An empty channel leaves the channel currently in DeviceProfile unchanged.
                String tempStr = dis.readUTF();
                if (StringUtil.isNotEmpty(tempStr)) {
                    DeviceProfile.getInstance().setChannel(tempStr);
                }
                DeviceProfile.getInstance().deviceFlag = dis.readBoolean();
                syncEnabled = dis.readBoolean();
                dis.readByte();
                themeType = dis.readByte();
                historyEnabled = dis.readBoolean();

                Network.statSwitch = dis.readByte();
                colorType = dis.readByte();
                fontType = dis.readByte();
                sizeType = dis.readByte();
                styleType = dis.readByte();

                legacyCount = dis.readInt();
                activeIndex = dis.readByte();
                extraOption = dis.readBoolean();
                flagByte = dis.readByte();
                extraFlagB = dis.readByte();
                imageMode = dis.readByte();
                navMode = dis.readByte();
                historyMode = dis.readByte();
                // The last stored field; new fields must be appended after it, in both methods, so
                // that older records still read up to their end.
                App.homeUrl = dis.readUTF();
            } catch (Exception e) {
            } finally {
                // Runs even after an exception, so historyLimit is 7 whenever history is disabled.
                if (!historyEnabled) {
                    historyLimit = 7;
                }
                StringUtil.closeQuietly(dis);
                StringUtil.closeQuietly(bais);
            }
        }
        // Applies also when no record exists, so navStyle is never 0 after a load.
        if(navStyle == 0) {
        	navStyle = 1;
        }
        return read;
    }

    /**
     * Returns null when any write throws: writeUTF throws NullPointerException for a null string
     * and UTFDataFormatException for text longer than 65535 encoded bytes. Only localeCode,
     * userAgent and the channel go through StringUtil.sanitize first; the account and URL strings
     * are written as they are.
     */
    private static byte[] buildSettingsBytes() {
        byte[] data = null;
        // 200 is only the initial capacity; the stream grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
        DataOutputStream dos= new DataOutputStream(baos);
        try {
            dos.writeUTF(App.accountId);
            dos.writeUTF(App.accountKey);
            dos.writeByte(profileType);
            dos.writeByte(layoutType);
            dos.writeByte(symbianIndex);
            dos.writeByte(fontSizeIndex);
            dos.writeByte(colorIndex);
            dos.writeByte(flagBits);
            dos.writeByte(modeIndex);
            // Constant placeholders like this one, and those written by writeByte(0), write(0) and
            // writeBoolean with literals below, sit at the positions readSettingsStream skips;
            // they keep every later field at its offset.
            dos.writeByte(0);
            dos.writeByte(viewMode);
            dos.writeByte(startPage);
            dos.writeByte(navStyle);
            dos.writeByte(scrollStep);
            dos.writeByte(fontStyle);
            dos.writeByte(1);
            dos.writeByte(encodingIndex);
            dos.writeByte(zoomMode);
            dos.writeByte(0);
            dos.writeByte(historyLimit);
            dos.writeBoolean(smoothScrolling);
            dos.writeBoolean(vibrateOn);
            dos.writeBoolean(autoLoad);
            dos.writeBoolean(showTips);

            // LocaleSupport writes its own block here; LocaleSupport.read at the same position in
            // the reader must consume exactly what it writes.
            LocaleSupport.write(dos);


            dos.writeUTF(Config.serverUrl);
            dos.writeUTF(App.accountNick);
            dos.writeUTF(Config.proxyUrl);
            dos.writeBoolean(recordHistory);
            dos.writeByte(Config.loginType);
            dos.writeByte(lineSpacing);
            dos.writeByte(0);
            dos.writeByte(sortOrder);
            dos.writeByte(themeIndex);
            dos.writeBoolean(true);
            dos.writeUTF(Config.deviceId);
            dos.writeBoolean(false);
            dos.writeBoolean(cookiesOn);
            dos.writeByte(0);
            dos.writeByte(sizeFactor);
            dos.writeBoolean(scriptsOn);
            dos.writeByte(connectMode);
            dos.writeUTF(sessionKey);
            dos.writeUTF(sessionToken);
            dos.writeByte(proxyMode);
            // Written as 1 or 0 to match the reader's test for 1.
            dos.writeByte(DeviceProfile.hasCapability18() ? 1 : 0);
            // write(0) emits a single byte, the same as writeByte(0), which the reader skips with
            // readByte.
            dos.write(0);
			dos.writeBoolean(dynamicRender);
            dos.writeBoolean(cacheOn);
            dos.writeByte(currentColorIndex);
            dos.writeByte(cardMode);
            dos.writeByte(bookmarkOrder);
            dos.writeByte(0);
            dos.writeByte(Network.statisticSwitch);
            dos.writeByte(0);
            dos.writeByte(0);
            dos.writeUTF(StringUtil.sanitize(localeCode));
            dos.writeByte(0);
            dos.writeInt(LocaleSupport.getCodePage());
            dos.writeBoolean(LocaleSupport.autoDetect);
            dos.writeBoolean(LocaleSupport.fallbackEnabled);
            dos.writeByte(themeMode);
            dos.writeByte(themeColor);
            dos.writeBoolean(settingsChanged);
            dos.writeUTF(StringUtil.sanitize(userAgent));
            dos.writeByte(startupMode);
            dos.writeByte(textEncoding);
            dos.writeByte(cacheLevel);
            dos.writeBoolean(true);
            dos.writeUTF(StringUtil.sanitize(DeviceProfile.getInstance().channel));
            dos.writeBoolean(DeviceProfile.getInstance().deviceFlag);
            dos.writeBoolean(syncEnabled);
            dos.writeByte(0);
            dos.writeByte(themeType);
            dos.writeBoolean(historyEnabled);

            dos.writeByte(Network.statSwitch);
            dos.writeByte(colorType);
            dos.writeByte(fontType);
            dos.writeByte(sizeType);
            dos.writeByte(styleType);
            // Also updates legacyCount to the live list size when the download list exists, so
            // the stored value and the field agree.
            dos.writeInt(legacyCount = (DownloadScreen.items == null ? legacyCount : DownloadScreen.items.size()));
            dos.writeByte(activeIndex);
            dos.writeBoolean(extraOption);
            dos.writeByte(flagByte);
            dos.writeByte(extraFlagB);
            dos.writeByte(imageMode);
            dos.writeByte(navMode);
            dos.writeByte(historyMode);
            dos.writeUTF(App.homeUrl);
            // Reached only if every write succeeded; otherwise data stays null.
            data = baos.toByteArray();
        } catch (Exception e) {
        } finally {
        	StringUtil.closeQuietly(dos);
            StringUtil.closeQuietly(baos);
        }
        return data;
    }

    public static synchronized boolean resetAndSaveSettings() {
        // Clears Network.pendingCount before saving; otherwise the same as saveSettings.
        Network.pendingCount = 0;
        return saveSettings();
    }

    public static synchronized boolean saveSettingsNow() {
        // Same behaviour as saveSettings, as are saveSettingsAlt and flushSettings.
        return saveSettings();
    }

    public static synchronized boolean reloadSettings() {
        // Reads slot 0 again over the current field values.
        return loadSettings();
    }

    public static synchronized boolean saveSettingsAlt() {
        return saveSettings();
    }

    public static synchronized boolean flushSettings() {
        return saveSettings();
    }

    public static synchronized boolean saveStoreB(byte[] data) {
        // Replaces store 1 completely: writeStore deletes it first and writes nothing if the
        // delete fails.
        return writeStore(storeNames[1], data, true, -1);
    }

    public static synchronized byte[] loadStoreB() {
        // Returns the unpacked record with the highest id of store 1, or null if the store does
        // not exist.
        return readStoreBytes(storeNames[1]);
    }

    public static synchronized boolean saveStoreE(byte[] data, boolean bool1) {
        // With bool1 false the store is kept and its record with the highest id is overwritten;
        // with true it is deleted and written again.
        return writeStore(storeNames[4], data, bool1, -1);
    }

    public static synchronized byte[] loadDownloadBytes() {
        // Reads the record with the highest id of storeNames[4], or null.
        return readStoreBytes(storeNames[4]);
    }

    public static synchronized void resetDefaults() {
        // Restores display and behaviour defaults in memory only; account data, colorIndex,
        // encodingIndex and showTips keep their values, and the caller must save the settings.
        byte old = profileType;
        profileType = (byte)0;
        // settingsChanged is raised only when the profile really changed, that is when the old
        // value was not 0.
        if (old != profileType) {
            settingsChanged = true;
        }
        fontSizeIndex = (byte)4;
        layoutType = (byte)3;
        sortOrder = (byte)3;
        viewMode = (byte)0;
        vibrateOn = false;

        // Value 2 becomes 1 and ShortcutManager gets setLayoutMode(true); any other connectMode
        // stays as it is.
        if(connectMode == 2)
        {
        	connectMode = 1;
        	ShortcutManager.getInstance().setLayoutMode(true);
        }

        // Sets currentColorIndex to 0 and App.backgroundColor to colorTable[247].
        setColorScheme(0);
        symbianIndex = (byte)1;
        // themeChanged is raised only when the index differs from 1; it is not cleared when it is
        // already 1.
        if (themeIndex != (byte)1) {
            themeChanged = true;
        }
        themeIndex = (byte)1;
        navStyle = (byte)1;

        zoomMode = (byte)0;

        sessionKey = "";
        sessionToken = "";

        historyLimit = (byte)7;
        flagBits = (byte)3;

        fontStyle = (byte)0;
        startupMode = (byte)1;
        startPage = (byte)0;
        smoothScrolling = true;

        StringUtil.clearCaches();

        autoLoad = false;
        recordHistory = true;
        proxyMode = (byte)0;
        cardMode = (byte)2;
        cookiesOn = false;
        scriptsOn = true;
        modeIndex = (byte)0;
        lineSpacing = (byte)1;

        Network.pendingCount = 0;

        dynamicRender = true;
        cacheOn = false;
        cacheLevel = 0;



        // A new array is assigned, so code holding the old array keeps its old values.
        options = new boolean[]{true, true, true, false, false, false, false, false, false};
        fontType = 0;
        sizeType = 0;
        activeIndex = defaultIndex;
        StringUtil.clearCaches();
        imageMode = 1;
        navMode = 0;
        historyMode = 0;
    }

    public static synchronized void moveToPrevious() {
        // The current account id is kept in App.previousAccountId before every account string is
        // blanked; nothing is saved here.
        App.previousAccountId = App.accountId;
        App.accountId = "";
        App.accountKey = "";
        App.accountNick = "";
        App.accountServer = "";
        App.accountExtra = "";
        App.accountCache = "";

        Config.loginType = (byte)0;
        showTips = true;
        scrollStep = (byte)1;
        encodingIndex = (byte) 0;
        sizeFactor = (byte)-1;

        // Config.clearSession runs last, after the login type and related fields are reset.
        Config.clearSession();
    }

    /** The free bytes of the record store, the limit for saved form data. */
    public static synchronized int maxStorage() {
        // openStore creates the keyed-entry store if it does not exist; -1 is returned when
        // opening or the size query fails.
        RecordStore mRS = null;
        int available = -1;

        try {
            mRS = openStore(storeNames[RMS_HISTORY]);
            if (mRS != null) {
                available = mRS.getSizeAvailable();
            }
        } catch (Exception ex) {
        } finally {
            if (mRS != null) {
                closeStore(mRS);
            }
        }
        return available;
    }

    public static synchronized int getStoreRecordCount(String storename) {
        // openStore creates a missing store, so counting a store that does not exist creates it
        // empty and returns 0; -1 means the open or count failed.
        RecordStore mRS = null;
        int num = -1;

        try {
            mRS = openStore(storename);
            if (mRS != null) {
                num = mRS.getNumRecords();
            }
        } catch (Exception ex) {
        } finally {
            closeStore(mRS);
        }
        return num;
    }

    private static boolean isNotHistoryStore(String storename) {
        // Also true for a null name, since equals(null) is false.
        return !storeNames[RMS_HISTORY].equals(storename);
    }

    public static synchronized RecordStore openStore(String storename) throws Exception {
        return openRecordStore(storename, true);
    }

    private static synchronized RecordStore openRecordStore(String storename, boolean createIfNecessary) throws Exception {
        if (storename == null) {
            new IllegalArgumentException("openRMSStore(null)");
        }

        RecordStore rs = null;
        String error = null;
        try {
            // Authorisation mode 0 is RecordStore.AUTHMODE_PRIVATE and writable false, so the
            // store is readable only by this MIDlet suite. With createIfNecessary false a missing
            // store makes openRecordStore throw.
            rs = RecordStore.openRecordStore(storename, createIfNecessary, 0, false);
        } catch (Exception e) {
            error = e.toString();
        }

        if (error != null) {
            // Every open failure reaches the caller as a plain Exception carrying the store name
            // and the cause text, so callers cannot tell a missing store from other errors.
            throw new Exception("openRecordStore[table:" + storename + "] fail>>" + error);
        }

        return rs;
    }

    private static synchronized void closeStore(RecordStore rs) {
        // Tolerates null so callers can close in a finally block whether or not the open
        // succeeded; close errors are swallowed.
        if (rs == null) {
            return;
        }

        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static synchronized boolean hasEnoughSpace(RecordStore rs, int size, int reservedSize) throws Exception {
        // Space counts as enough only when the available size is strictly greater than size plus
        // the reserve.
        boolean hasEnough = false;

        if (rs == null) {
            throw new IllegalArgumentException("checkRMSAvailableSize(aRS=null)");
        }
        if (reservedSize < 0) {
            // A negative reserve means 3 KiB. For example size 1000 with reserve -1 requires more
            // than 4072 free bytes.
            reservedSize = 3 * 1024;
        }

        final int available = rs.getSizeAvailable();
        if (available > size + reservedSize) {
            hasEnough = true;
        } else {
            // Besides returning false, this shows an alert with text 169 on the main menu's
            // display, so a failed check has a visible effect.
            StringUtil.showAlert(WebClient.mainMenu.display, ResourceCache.getString(169), null);
        }

        return hasEnough;
    }

    /**
     * Records are stored packed; reads unpack and writes pack, so every record in these stores
     * goes through StringUtil.pack.
     */
    private static synchronized byte[] readRecord(RecordStore rs, int id) throws Exception {
        return StringUtil.unpack(rs.getRecord(id));
    }

    private static synchronized int appendRecord(RecordStore rs, byte[] data) throws Exception {
    	// The record is packed before storing, so the stored size can differ from the data length
    	// that hasEnoughSpace checked.
    	data = StringUtil.pack(data);
        // Returns the id the record store assigned to the new record.
        return rs.addRecord(data, 0, data.length);
    }

    private static synchronized void replaceRecord(RecordStore rs, byte[] data, int id) throws Exception {
    	data = StringUtil.pack(data);
        rs.setRecord(id, data, 0, data.length);
    }

    private static synchronized boolean clearAndDeleteStore(RecordStore rs) {
        if (rs == null) {
            return false;
        }

        String storename = null;

        try {
            // The name is read while the store is still open, because getName throws once the
            // store is closed and the name is needed for deleteRecordStore.
            storename = rs.getName();
            RecordEnumeration it = null;
            if ((it = rs.enumerateRecords(null, null, false)) != null) {
                // The record count is taken once, then one id is consumed per iteration while the
                // records are deleted.
                for (int i = 0, sz = it.numRecords(); i < sz; ++i) {
                    rs.deleteRecord(it.nextRecordId());
                }
            }
        } catch (Exception e) {
        } finally {
            // Closing happens before deleteRecordStore, which fails while the store is still open.
            closeStore(rs);
        }

        try {
            // Returns true only if the store itself was deleted; deleting its records alone gives
            // false.
            RecordStore.deleteRecordStore(storename);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    public static synchronized boolean deleteStore(String storename) {
        if (storename == null) {
            return false;
        }

        try {
            // openStore creates the store if needed, so deleting a missing store creates and
            // removes it and returns true.
            return clearAndDeleteStore(openStore(storename));
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Keeps one logical record per store: an empty store gets a new record, otherwise the record
     * with the highest id is overwritten and any other records stay. Returns false when rs is null
     * or the space check fails; the check uses the unpacked length.
     */
    public static synchronized boolean writeRecord(RecordStore rs, byte[] data, int reservedSize) throws Exception {
        boolean ok = false;

        if (rs != null && hasEnoughSpace(rs, data.length, reservedSize)) {
            RecordEnumeration it = null;
            if ((it = rs.enumerateRecords(null, null, false)) != null) {
                int num = it.numRecords();
                if (num == 0) {
                    ok = (appendRecord(rs, data) != -1);
                } else {
                    // Scans all ids for the largest one; with ids 1 and 3 the data replaces record
                    // 3.
                    int maxId = 0;
                    for (int i = 0; i < num; ++i) {
                        maxId = Math.max(maxId, it.nextRecordId());
                    }
                    replaceRecord(rs, data, maxId);
                    ok = true;
                }
            }
        }

        return ok;
    }

    private static synchronized boolean writeStore(String storename, byte[] data, boolean toNullFlag, int reservedSize) {
        // Refuses the keyed-entry store and null data, returning false without touching any store.
        if (!isNotHistoryStore(storename) || data == null) {
            return false;
        }

        boolean ok = false;
        boolean delete = false;

        if (toNullFlag) {
            delete = deleteStore(storename);
        }
        // Equivalent to !toNullFlag || delete: a requested delete that fails stops the write.
        if (!toNullFlag || toNullFlag && delete) {
            RecordStore rs = null;
            try {
                if ((rs = openStore(storename)) != null) {
                    ok = writeRecord(rs, data, reservedSize);
                }
            } catch (Exception e) {
            } finally {
                closeStore(rs);
            }
        }
        return ok;
    }

    public static boolean saveStore(String storename, byte[] data) {
        // Deletes and recreates the store, using the default 3 KiB reserve; the synchronisation
        // happens inside writeStore.
        return writeStore(storename, data, true, -1);
    }

    public static synchronized byte[] readStoreBytes(String storename) {
        // The keyed-entry store holds many records and is never read as a single record here.
        if (!isNotHistoryStore(storename)) {
            return null;
        }

        byte[] data = null;

        RecordStore rs = null;
        try {
            // Opened without creating, so a missing store ends in a swallowed exception and null.
            if ((rs = openRecordStore(storename, false)) != null) {
                data = readLastRecord(rs);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

        return data;
    }

    public static byte[] readLastRecord(RecordStore rs) throws Exception {
        // Chooses the record with the highest id, not the first one enumerated; with ids 2, 5 and
        // 4 record 5 is returned. Null when rs is null or the store is empty.
        byte[] data = null;
        if (rs != null) {
            RecordEnumeration it = null;
            if ((it = rs.enumerateRecords(null, null, false)) != null) {
                int maxId = -1;
                for (int i = 0, sz = it.numRecords(); i < sz; ++i) {
                    maxId = Math.max(maxId, it.nextRecordId());
                }
                if (maxId != -1) {
                    data = readRecord(rs, maxId);
                }
            }
        }
        return data;
    }

    /**
     * Layout read back by decodeRecord: id, label, description, children[0] string, children[1]
     * Long, children[2] string, count, kind, visible, state, payload length, payload bytes. Null
     * when any step throws, for example a ClassCastException when children does not hold those
     * types.
     */
    private static byte[] encodeRecord(KeyRecord record, String id) {
        byte[] data = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeUTF(id);

            dos.writeUTF(record.label);
            dos.writeUTF(record.description);
            dos.writeUTF((String)record.children[0]);
            dos.writeLong(((Long)record.children[1]).longValue());
            dos.writeUTF((String)record.children[2]);

            dos.writeInt(record.count);
            dos.writeByte(record.kind);
            dos.writeBoolean(record.visible);
            dos.writeByte(record.state);

            byte[] b_t = null;

            // The payload is stored only when it is a byte array and kind is not 1.
            if (record.payload != null
                    && (record.payload instanceof byte[])
                    && record.kind != 1) {
                b_t = (byte[])record.payload;
            } else {
                // Otherwise the record's own payload is cleared and a one-byte zero block is
                // written, so the reader always finds a length and bytes.
                record.payload = null;
                b_t = new byte[1];
            }
            dos.writeInt(b_t.length);
            dos.write(b_t, 0, b_t.length);
            data = baos.toByteArray();
        } catch (Exception e) {
        } finally {
        	StringUtil.closeQuietly(dos);
            StringUtil.closeQuietly(baos);
        }

        return data;
    }

    /**
     * Reads the encodeRecord layout: title becomes label, url description, md5, size and encoding
     * the children, storeid count. Returns null when parsing fails before a record is chosen.
     */
    private static KeyRecord decodeRecord(byte[] data, Hashtable entrys) {
        KeyRecord record = null;

        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            String id = dis.readUTF();
            String title = dis.readUTF();
            String url = dis.readUTF();
            String md5 = dis.readUTF();
            long size = dis.readLong();
            String encoding = dis.readUTF();
            int storeid = dis.readInt();

            byte type = dis.readByte();

            boolean lock = dis.readBoolean();
            byte flagbyte = dis.readByte();

            int count = dis.readInt();
            byte[] ubyte = new byte[count];
            dis.read(ubyte);

            // A key already present keeps its existing record and only gets the new payload; the
            // other fields read here are dropped.
            if (entrys != null && entrys.containsKey(id)) {
                record = (KeyRecord) entrys.get(id);
                record.payload = ubyte;
            } else {
                record = new KeyRecord();
                record.label = title;
                record.description = url;
                record.children = new Object[] {
                        md5,
                        new Long(size),
                        encoding };
                record.count = storeid;
                record.kind = type;
                record.visible = lock;
                record.state = flagbyte;
                record.payload = ubyte;
                // A new record is registered under its id only when a table is given.
                if (entrys != null) {
                    entrys.put(id, record);
                }
            }
        } catch (Exception e) {
        } finally {
        	StringUtil.closeQuietly(dis);
            StringUtil.closeQuietly(bais);
        }

        return record;
    }

    public static synchronized KeyRecord findEntryByKey(String key) {
        // Null or empty keys return null without opening the store.
        if (StringUtil.isEmpty(key)) {
            return null;
        }

        KeyRecord record = null;
        RecordStore rs = null;

        try {
            if ((rs = openStore(storeNames[RMS_HISTORY])) != null) {
                RecordEnumeration it = null;
                if ((it = rs.enumerateRecords(null, null, false)) != null) {
                    // Scans every record; when several records carry the same id, the last match
                    // is returned.
                    while (it.hasNextElement()) {
                        byte[] data = null;
                        // readString must read the same id that encodeRecord writes first, or
                        // no key ever matches.
                        if (key.equals(StringUtil.readString(data = StringUtil.unpack(it.nextRecord()), 0))){
                        	record = decodeRecord(data, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

        return record;
    }

    public static synchronized boolean loadEntries(Hashtable entrys) {
        // Merges the stored records into the given table; returns true once the whole store has
        // been enumerated, even when some records failed to decode.
        if (entrys == null) {
            return false;
        }

        boolean read = false;

        RecordStore rs = null;
        try {
            if ((rs = openStore(storeNames[RMS_HISTORY])) != null) {
                RecordEnumeration it = null;
                if ((it = rs.enumerateRecords(null, null, false)) != null) {
                    while (it.hasNextElement()) {
                        byte[] data = StringUtil.unpack(it.nextRecord());
                        decodeRecord(data, entrys);
                    }
                    read = true;
                }
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
        return read;
    }

    public static synchronized boolean saveEntries(Hashtable entrys) {
        // Rewrites the whole keyed-entry store, one record per key; an empty table leaves the
        // store as it is and returns false.
        if (entrys == null || entrys.size() == 0) {
            return false;
        }

        RecordStore rs = null;
        boolean saved = false;

        // The old store is deleted before the space check, so a failed check leaves the store
        // empty.
        if (deleteStore(storeNames[RMS_HISTORY])) {
            try {
                if ((rs = openStore(storeNames[RMS_HISTORY])) != null) {
                    int contentSize = 0;
                    Enumeration valuesElement;
                    if ((valuesElement = entrys.elements()) != null) {
                        while (valuesElement.hasMoreElements()) {
                            KeyRecord record = (KeyRecord) valuesElement.nextElement();
                            if (record.payload instanceof byte[]) {
                                // Only byte-array payloads count toward the needed size; the texts
                                // of each record are not included.
                                contentSize += ((byte[]) record.payload).length;
                            }
                        }
                    }
                    Enumeration keysElement;
                    if (hasEnoughSpace(rs, contentSize, -1) && (keysElement = entrys.keys()) != null) {
                        while (keysElement.hasMoreElements()) {
                            String key = (String) keysElement.nextElement();
                            appendRecord(rs, encodeRecord((KeyRecord) entrys.get(key), key));
                        }
                        saved = true;
                    }
                }
            } catch (Exception e) {
            } finally {
                closeStore(rs);
            }
        }
        return saved;
    }

    public static void deleteUnknownStores() {
        try {
            String[] storeSet = null;
            if ((storeSet = RecordStore.listRecordStores()) != null) {
                // Checks each existing store name against storeNames; a name missing from that
                // array is deleted.
                exit: for (int i = 0; i < storeSet.length; ++i) {
                    for (int j = 0; j < storeNames.length; ++j) {
                        if (storeSet[i].equals(storeNames[j])) {
                            continue exit;
                        }
                    }
                    deleteStore(storeSet[i]);
                }
            }
        } catch (Throwable e) {
        }
    }

	/**
	 * One page object reused by every buildThemeForm call.
	 */
	private static Page themeForm = null;

	/**
	 * Builds the theme manager page: one table row per non-empty theme slot with its thumbnail,
	 * its name, markers and the use and delete links. The links carry the slot index in their
	 * URLs. Any exception stops the build and returns the page as far as it was built.
	 */
	public static Page buildThemeForm() {
		try {
			if (themeForm == null) {
				themeForm = Page.createDefault();
			} else {
				// A page from an earlier call is released and its state reset before the rebuild.
				themeForm.release(true);
				themeForm.resetState();
			}
			themeForm.fontStyle = App.defaultFontStyle;
			themeForm.setStateBit(9);
			themeForm.startLoading();
			themeForm.attrFlags |= 2;
			themeForm.attrFlags |= 4;
			themeForm.beginBlock();
			themeForm.url = "ext:manager_theme";
			themeForm.setTitleText(ResourceCache.getString(38));

			boolean hasDefault = false;

			// Slots are loaded once and then reused for later builds.
			if (themeSlots == null) {
				loadThemeSlots();
			}

			themeForm.openTable();
			
			for (int i = 0; i < themeSlots.length; i++) {
				String name = (String)themeSlots[i][1];
				if (StringUtil.isEmpty(name)) {
					continue;
				}
				
				byte[] imgData = (byte[])themeSlots[i][3];
				// themeSlots[i][2] holds two bytes: [0] from isValidTheme and [1] the marker flag
				// (or the auth flag for installed themes); they are read here under the names
				// current and valid.
				byte valid = ((byte[])themeSlots[i][2])[1];
				byte current = ((byte[])themeSlots[i][2])[0];
				
				CssStyle style = new CssStyle();
				style.set(41, 10000, (byte)9);
				style.set(43, 60000, (byte)9);
				style.set(60, 115, (byte)16);
				
				themeForm.openTableRow();
				themeForm.setStyle(style);


				themeForm.openTableCell();
				
				style = new CssStyle();
				style.set(22, 8000, (byte)9);
				style.set(24, 8000, (byte)9);
				themeForm.setStyle(style);
				
				themeForm.addLink(StringUtil.toBytes("img" + i), null, imgData);
				themeForm.endBlock();
				themeForm.openTableCell();

				style = new CssStyle();
				style.set(24, 2000, (byte)9);
				themeForm.setStyle(style);
				themeForm.beginBlock();

				themeForm.addText("   ");
				themeForm.addText(name);
				
				// A red " * " marks a slot whose second flag byte is 0 and makes the footnote
				// below appear.
				if(valid == 0) {
					style = new CssStyle();
					style.set(4, 0xff0000, (byte)17);
					themeForm.setStyle(style);
					themeForm.addText(" * ");
					hasDefault = true;
				}
				themeForm.endBlock();
				
				// Exactly one label is shown: a grey note (text 243) when the first byte is 0,
				// otherwise text 52 for the slot equal to modeIndex, otherwise a use link when the
				// first byte is 1.
				if(current == 0) {
					style = new CssStyle();
					style.set(4, 0x959595, (byte)17);
					themeForm.setStyle(style);
					
					themeForm.addText("   ");
					themeForm.addText("* ");
					themeForm.addText(ResourceCache.getString(243));
				} else if (i == modeIndex) {
					themeForm.addText("   ");
					style = new CssStyle();
					style.set(4, 0xffaa4e, (byte)17);
					themeForm.setStyle(style);
					themeForm.addText(ResourceCache.getString(52));
				} else if(current == 1){
					
					themeForm.addText("   ");
					themeForm.openAnchor("ext:use_theme:" + i, null);
					themeForm.addText(ResourceCache.getString(39));
					themeForm.closeAnchor();
				}
				
				// Slots 0 and 1 are bundled resources, so only slots 2 and up get a delete link,
				// and never the slot equal to modeIndex.
				if(i >= 2 && i != modeIndex) {
					themeForm.addText("   ");
					themeForm.openAnchor("ext:delete_theme:" + i, null);
					themeForm.addText(ResourceCache.getString(60));
					themeForm.closeAnchor();
				}
				
				themeForm.endBlock();

				themeForm.endBlock();

				style = new CssStyle();
				style.set(42, 100000, (byte)1);
				themeForm.setStyle(style);
				
				themeForm.addPlaceholder();
			}
			
			themeForm.endBlock();

			
			// The footnote (text 255) is added only when at least one row showed the red marker.
			if(hasDefault) {
				themeForm.newLine();
				
				CssStyle style = new CssStyle();
				style.set(0, 0xfdf3d6, (byte)17);
				themeForm.setStyle(style);
				
				themeForm.beginBlock();
				
				style = new CssStyle();
				style.set(0, 0, (byte)17);
				themeForm.setStyle(style);
				themeForm.addText("   ");
				themeForm.addText(ResourceCache.getString(255));
				
				themeForm.endBlock();
			}

			themeForm.finishLayout();
			
			App.getInstance().refresh();
		} catch (Exception e) {
		}
		
		return themeForm;
	}
	
	/**
	 * Number of non-empty theme slots; raised by loadThemeSlots and installThemeSlot, lowered by
	 * removeThemeSlot.
	 */
	private static int usedSlots;
	/**
	 * Five slots of four entries: [0] store name (set for slots 2 to 4 only), [1] display name,
	 * [2] two flag bytes, [3] body bytes from readThemeBody. A slot is free when its name is
	 * empty; the array stays null until loadThemeSlots runs.
	 */
	private static Object[][] themeSlots;

	public static boolean removeThemeSlot(int index) {
        try {
            // Slot index maps to storeNames[index + 4], so slots 2 to 4 use stores 6 to 8; the
            // slot is cleared only after the store is deleted.
            if(!deleteStore(storeNames[index+4])) {
            	return false;
            }

            usedSlots--;

            // Expects themeSlots to be loaded already, as it is after buildThemeForm.
            themeSlots[index][1] = null;
            themeSlots[index][2] = null;
            themeSlots[index][3] = null;

            return true;
        } catch (Exception ex) {
        }
        return false;
    }
	
	public static int resolveThemeSlot(int index) {
		// Applies the theme in slot index with its header and images. Returns the index on
		// success; on failure for slot 1 to 4 it returns the result of applying slot 0 instead.
		// For example slot 3 with invalid data gets -1, then slot 0 is tried and 0 is returned if
		// that works. Indexes outside 0 to 4 return -1.
		int ret = -1;

		if (index < 0 || index > 4) {
			return ret;
		}

		ret = applyThemeData(unpackTheme(readThemeFile(index)), true);
		if (ret == 1) {
			ret = index;
		} else if (index != 0) {
			ret = resolveThemeSlot(0);
		}

		return ret;
	}

    public static int storeIndexOf(byte[] data, String md5) {
        // Installs downloaded theme data. The checks run in order: null data -1, invalid theme -2,
        // five slots used -3, empty name -1, failed install -1; otherwise the new slot index.
        int slot = -1;
        String errorMsg = "";
        if (data == null) {
            slot = -1;
        } else if (!isValidTheme(data)) {
            errorMsg = "，" + ResourceCache.getString(47);
            slot = -2;
        } else if (getThemeSlotCount() >= 5) {
            errorMsg = "，" + ResourceCache.getString(41);
            slot = -3;
        } else if (StringUtil.isEmpty(readThemeName(data))) {
            slot = -1;
        } else if ((slot = installThemeSlot(data, md5)) == -1) {
            errorMsg = "，" + ResourceCache.getString(254);
        }

        // Every negative result shows text 99 plus the reason, if one was set.
        if (slot < 0) {
            WebClient.mainMenu.showMessage(ResourceCache.getString(99) + errorMsg);
        }

        return slot;
    }

	 private static int installThemeSlot(byte[] data, String md5) {
        try {
        	if (themeSlots == null) {
        		loadThemeSlots();
        	}
            int slot = -1;


			// Slots 0 and 1 are bundled, so the search for a free slot starts at 2.
			for (byte id = 2; id < themeSlots.length; id++) {
				if (StringUtil.isEmpty((String) themeSlots[id][1])) {
					slot = id;
					break;
				}
            }
            if (slot == -1) {
                return slot;
            }

            // set to false when the theme itself did not fit and only the fallback (or nothing) was stored
            boolean auth = true;
            // Kept store (no delete) and a 20 KiB reserve: the data is stored only when its length
            // plus 20480 is below the free space.
            if (!writeStore((String) themeSlots[slot][0], data, false, 20480)) {
            	// When the theme does not fit, the md5 text is stored in its place with a 10 KiB
            	// reserve; if that also fails the install returns -1.
            	if(md5 != null) {
            		byte[] templeteImage = StringUtil.toBytes(md5);
						if (!writeStore((String) themeSlots[slot][0], templeteImage, false,
								10240)) {
							return -1;
						}
            	}
            	auth = false;
            }
            usedSlots++;
            themeSlots[slot][1] = readThemeName(data);
            // The first byte records validity and the second whether the theme itself was stored.
            themeSlots[slot][2] = new byte[]{isValidTheme(data) ? (byte)1 : (byte)0, (byte)(auth ? 1 : 0)};
            themeSlots[slot][3] = readThemeBody(data);

            return slot;
        } catch (Exception ex) {
        }

        return -1;
    }


	private static void loadThemeSlots() {
		// usedSlots is not reset here, so this runs only while themeSlots is null.
		themeSlots = new Object[5][4];

		for (int i = 0; i < themeSlots.length; i++) {
			byte[] data = readThemeFile(i);
			
			if (i >= 2) {
				themeSlots[i][0] = storeNames[i + 4];
			}

			if (data != null && data.length > 4) {
				// The second flag byte is 1 when the slot data starts with the marker 64700 and 0
				// when it held other bytes that unpackTheme had to resolve.
				int ts = StringUtil.readInt(data, 0) == 64700 ? 1 : 0;
				byte[] archive = unpackTheme(data);
				// Unresolvable data still counts as a used slot, shown under text 267 with no
				// body.
				if (archive == null) {
					usedSlots++;
					themeSlots[i][1] = ResourceCache.getString(267);
					themeSlots[i][2] = new byte[]{(byte)0,(byte) ts};	
					themeSlots[i][3] = null;				
				} else {
					usedSlots++;
					// Bundled slots 0 and 1 get fixed names (texts 419 and 420); installed slots
					// use the name stored in the theme.
					themeSlots[i][1] = i==0 ? ResourceCache.getString(419) : (i == 1 ? ResourceCache.getString(420) : readThemeName(archive));
					themeSlots[i][2] = new byte[]{isValidTheme(archive) ? (byte)1 : (byte)0,(byte) ts};
					themeSlots[i][3] = readThemeBody(archive);
				}
			}
		}
	}

    /**
     * Ids below 2 load the bundled resource "/<id>.uct"; higher ids read storeNames[id + 4].
     */
    private static byte[] readThemeFile(int id) {
        if (id < 2) {
            try {
                // A missing or unreadable resource gives null, which later makes the slot count as
                // empty.
                return StringUtil.readResource(StringUtil.concat("/", id + ".uct"), WebClient.instance);
            } catch (Exception ex) {
                return null;
            }
        }
        return readStoreBytes(storeNames[id+4]);
    }


	private static byte[] unpackTheme(byte[] data) {
		// Data that does not start with the marker, such as the md5 text installThemeSlot may
		// store, is turned into a string and passed to DownloadScreen.loadSmallFile, and its
		// result is used instead. Data of four bytes or less is returned unchanged.
		if (data != null && data.length > 4 && StringUtil.readInt(data, 0) != 64700) {
			return DownloadScreen.loadSmallFile(StringUtil.bytesToString(data));
		}
		return data;
	}

	public static int getThemeSlotCount() {
		// Loads the slots on first use, so the count is correct before the theme page has ever
		// been built.
		if (themeSlots == null) {
			loadThemeSlots();
		}

		return usedSlots;
	}


	public static final Image getLargeImage(int id) {
        // Images are cached in App under "ext:li:" plus the id; id must be 0 to 104 to index
        // imageCache.
        String tag = StringUtil.concat("ext:li:", String.valueOf(id));
        App.getInstance();
        Image img = App.getCachedImage(tag);
        if (img == null) {
            if (imageCache[id] == null) {
                String path = null;
                // Ids 39 to 44 are not loaded as resources; for other ids a failed
                // StringUtil.loadImage is tried once more with the same path.
                if ((id < 39 || id > 44) && (img = StringUtil.loadImage(path = String.valueOf(id))) == null) {
                    img = StringUtil.loadImage(path);
                }
                if (img == null) {
                    // An empty array records the failure, so later calls skip the resource load
                    // and cache null.
                    imageCache[id] = new byte[0];
                }
            } else if (imageCache[id].length != 0)
                img = StringUtil.createImage(imageCache[id],
                        imageCache[id].length);
            // The result is cached even when null; the next call finds no cached image and reaches
            // the empty-array check.
            App.cacheImage(tag, img);
        }
        return img;
    }

    private static final String readHeaderString(DataInputStream dis) throws
            IOException {
        // The three ints are the values isValidTheme checks at offsets 0, 4 and 8.
        dis.readInt();
        dis.readInt();
        dis.readInt();
        dis.readUTF();
        dis.readUTF();
        // The third string is the section readLocaleName parses for "locale-" entries;
        // applyThemeData keeps it in themeHeader.
        String name=dis.readUTF();
        // Skips the length-prefixed body block that readThemeBody copies, leaving the stream at
        // the colour count.
        dis.skip(dis.readShort());
        return name;
    }

    private static final void readColorTable(DataInputStream dis) throws
            IOException {
    	// For count 400 of 494: entries 0 to 399 come from this theme, 400 to 493 remain from
    	// theme 0, and then 389 to 396 and 417 to 428 are derived below.
    	short count=dis.readShort();
        int cnt = colorTable.length;
        if (count < cnt) {
            // applyThemeData(.., false) reads no header name or images, so only colorTable
            // changes. This recursion ends because theme 0 is expected to carry the full table.
            byte[] data =  readThemeFile(0);
            applyThemeData(data, false);
        }
        int[] temp = new int[cnt];
        // Values beyond the table size are still read and dropped so the stream stays aligned for
        // readImageCache.
        for (int i = 0; i < count; ++i) {
            int v = dis.readInt();
            if (i < cnt) {
                temp[i] = v;
            }
        }
        // Only the first min(cnt, count) entries are copied, so higher entries keep the values
        // theme 0 filled in.
        System.arraycopy(temp, 0, colorTable, 0, Math.min(cnt, count));

        // older themes carry fewer colours; derive the missing entries from existing ones
        if (count < cnt) {
        	for (int i=0; i<8; i++) {
				colorTable[i + 389] = colorTable[17];
			}
        }

        if (count < cnt) {
              colorTable[417]=colorTable[365];
              colorTable[418]=colorTable[369];
              colorTable[419]=colorTable[336];
              colorTable[420]=colorTable[365];
              colorTable[421]=colorTable[26];
              colorTable[423]=colorTable[26];
              colorTable[424]=colorTable[29];
              colorTable[425]=0x00ffeba1;
              colorTable[426]=colorTable[28];
              colorTable[427]=colorTable[421];
              colorTable[428]=colorTable[323];
        }


        // The background follows entry 247 of the new table.
        App.backgroundColor = colorTable[247];
    }

    private static final int readImageCache(DataInputStream dis) throws IOException {
        int rc = 1;
        // Each entry has a flag byte: 0 for no image, 1 for a short length followed by the image
        // bytes.
        byte count = dis.readByte();
        byte[][] cache = new byte[imageCache.length][];
        int cnt = cache.length;

        for (int i = 0; i < count; ++i) {
            byte flag = dis.readByte();
            if (flag > 1 || flag < 0) {
                // Any other flag stops with -3 before imageCache is replaced, so the previous
                // images stay.
                return -3;
            }
            if (flag != 1) {
                continue;
            }

            short len = dis.readShort();
            byte[] data = new byte[len];
            dis.readFully(data);
            // Entries beyond the 105 slots stop the loop; the rest of the stream is not read.
            if (i < cnt) {
                cache[i] = data;
            } else {
                break;
            }
        }
        // The new array replaces the cache only after the loop, so slots without an image become
        // null.
        imageCache = cache;
        return rc;
    }

    /**
     * Returns -1 for null, empty or invalid data, -2 when parsing throws, -3 for a bad image flag
     * and 1 on success. With readHead false only colorTable changes; with true, themeHeader and
     * imageCache are replaced too.
     */
    private static int applyThemeData(byte[] data, boolean readHead) {
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;
        ByteReader bis = null;

        int rc = 1;

        if (data==null || data.length<=0) {
            return -1;
        } else if ( !isValidTheme(data)) {
            return -1;
        }

        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            if (readHead) {
                themeHeader = readHeaderString(dis);
            } else {
                readHeaderString(dis);
            }
            // The header stream is dropped without closing, so bais stays open; the ByteReader
            // wraps the same bais and continues where the header ended.
            dis = null;

            bis = new ByteReader(bais);
            bis.limit = Integer.MAX_VALUE;
            dis = new DataInputStream(bis);
            readColorTable(dis);

            if (readHead) {
                rc = readImageCache(dis);
            }
        } catch (Throwable t) {
            // Catches Throwable, so errors such as a negative image length also give -2.
            rc = -2;
        } finally {
            StringUtil.closeQuietly(dis);
            StringUtil.closeQuietly(bais);
            StringUtil.closeQuietly(bis);
        }
        return rc;
    }

    private static final boolean isValidTheme(byte[] data) {
        // The data must start with three ints at offsets 0, 4 and 8: the marker 64700, then 1 and
        // 1.
        return (StringUtil.readInt(data, 0) == 64700
                && StringUtil.readInt(data, 4) == 1
                && StringUtil.readInt(data, 8) == 1);
    }

    private static final String readThemeName(byte[] data) {
        String name = null;
        try {

			// A name matching the current language wins; otherwise the first header string at
			// offset 12 is used. Null if reading throws.
			if (StringUtil.isEmpty(name = readLocaleName(data))) {
                name = StringUtil.readString(data, 12);
            }

        } catch (Exception ex) {
        }
        return name;
    }

    private static final byte[] readThemeBody(byte[] data) {
        // Skips three strings that each carry a two-byte length. With lengths 5, 3 and 10: 12 + 7
        // + 5 + 12 gives 36; the body length is read at 36 and the bytes are copied from 38.
        int pos = 12;
        for (int i = 0; i < 3; ++i) {
            pos += StringUtil.readShort(data, pos) + 2;
        }
        byte[] body = new byte[StringUtil.readShort(data, pos)];


        System.arraycopy(data, pos + 2, body, 0, body.length);

        return body;
    }

	public static final boolean isModeOne() {
		// Mode one makes setColorScheme use the theme's background colour.
		return modeIndex == 1;
	}

    /**
     * Also stores the chosen index in currentColorIndex. Index 0, or mode one, uses the theme colour 247
     * instead of the fixed table.
     */
    public static void setColorScheme(int schemeIdx) {
        int[] betterColors = betterColor();
        if (schemeIdx < 0 || schemeIdx > betterColors.length) {
    		schemeIdx = 0;
    	}

        currentColorIndex = (byte)schemeIdx;
        // For example setColorScheme(4) with modeIndex 0 sets 0xfbe6c2; with modeIndex 1 it sets
        // colorTable[247].
        App.backgroundColor = isModeOne() || schemeIdx == 0 ? colorTable[247] :
                betterColors[schemeIdx];
    }

    private static int[] betterColor() {
        // A new array on each call; index 0 serves only as a swatch, since index 0 uses the theme
        // colour.
        return new int[] {
        		0xffffff, 0xeeeeee, 0xaaaaaa, 0xcf00ce, 0xfbe6c2, 0xfeb9ff, 0xfffece, 0xe2efff, 0xc7e0ff };
    }

    /**
     * Builds the "ext:back_color_page" page with one swatch per colour of betterColor, passing
     * each index to Pane.addColorSwatch; returns null if the page cannot be created.
     */
    public static Page buildBackColorForm() {

        Page form = null;
        try {
            form = Page.createDefault();
            form.fontStyle = App.defaultFontStyle;
            form.startLoading();
            form.attrFlags |= 2;
            form.attrFlags |= 4;
            form.beginBlock();
            form.url = "ext:back_color_page";
            form.setTitleText(ResourceCache.getString(474));

            int[] colors = betterColor();
            form.beginBlock();

            int screenWidth = App.getInstance().getWidth();
            // Swatch width and height scale with the screen: width up to 240 uses 10, 241 to 320
            // uses 8, above 320 uses 4; for 360 the styles get 4000.
            int colorCount = 8;
            if(screenWidth <= 240)
            	colorCount = 10;
            if(screenWidth > 320)
            	colorCount = 4;

            for (int i = 0; i < colors.length; i++) {

	            CssStyle style = new CssStyle();
	            style.set(22, 10000, (byte)9);
	            style.set(23, 1000 * colorCount, (byte)9);
	            style.set(24, 10000, (byte)9);
	            style.set(25, 1000 * colorCount, (byte)9);
	            form.setStyle(style);
	            Pane.addColorSwatch(form, colors[i], i);

	            // Focus lands on the swatch for the current currentColorIndex.
	            if(i == currentColorIndex) {
	            	// The swatch just added is the last child of the current node, so its position
	            	// becomes the focus.
	            	form.focusIndex = form.currentNode.count - 1;
			    	form.focusNode = form.currentNode;
	            }
            }

            form.finishLayout();
        } catch (Exception ex) {
        }

        return form;
    }

    /**
     * The third header string of the last theme applied with readHead true; read by
     * extractLocaleValue.
     */
    private static String themeHeader = null;

	public static String extractLocaleValue(String param) {
		String ret = null;
		try {
			if (StringUtil.isNotEmpty(themeHeader)) {
				int begin = 0, end = 0;
				// Takes the text after param plus one separator character up to the next '%'. For
				// header "k=v%" and param "k", begin is 0 and end 3, giving "v". Null when the
				// header is empty or param or '%' is missing.
				if ((begin = themeHeader.indexOf(param)) != -1) {
					if ((end = themeHeader.indexOf("%", begin)) != -1) {
						ret = themeHeader.substring(begin + param.length() + 1,
								end);
					}
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}


    public final static byte[] loadThemeBytes() {
        // Reads the record with the highest id of storeNames[19], or null if the store does not
        // exist.
        return SettingsStore.readStoreBytes(storeNames[19]);
    }

    public static boolean saveThemeBytes(byte[] data) {
        // Deletes and rewrites storeNames[19] with the default 3 KiB reserve.
        return writeStore(storeNames[19], data, true, -1);
    }





    public static String getLanguageCode() {

        // "99" unless DeviceProfile.isS60() is true, in which case symbianIndex is returned as a
        // decimal string.
        String ret = "99";
        if (DeviceProfile.isS60()) {
        	ret = String.valueOf(symbianIndex);
        }
        return ret;
    }

	public static synchronized PageCache getThemeStore() {
		try {
			// Opens the slot store again on every call; slots 0, 3 and 5 hold the settings, the
			// settings record and the lists. Null when opening fails.
			return PageCache.open(storeNames[25]);
        } catch (Exception ex) {}
        return null;
    }

	/**
	 * Returns the bytes of a slot from the slot store, or null when the store cannot be opened.
	 */
	public static byte[] loadSlot(byte index) {
	    PageCache ts = getThemeStore();
        if (ts == null) {
            return null;
        }

        // move data still kept in the old per-slot record store into the slot store
        if (ts.isMissing(index) && migrateLegacyStores) {
            String storename = storeNames[index];
            RecordStore rs = null;
            byte[] data = null;
            boolean loaded = true;
            try {
                data = readLastRecord(rs = openRecordStore(storename, false));
            } catch (Exception e) {
                closeStore(rs);
                // A missing legacy store is not an error: the store is closed and the slot read
                // continues.
                loaded = false;
            } catch (Error e) {
                closeStore(rs);
                // Errors are rethrown after closing so that the store is not left open.
                throw e;
            }
            if (loaded) {
                if (data != null) {
                    if (ts.put(index, data) && ts.commit()) {
                        // The legacy store is deleted only after the copy is committed; otherwise
                        // it is closed below and the migration runs again on the next load.
                        clearAndDeleteStore(rs);
                    }
                } else {
                    closeStore(rs);
                }
            }
        }
        if (ts != null) {
            return ts.get(index);
        }
        return null;
    }

    public static boolean saveSlot(byte index, byte[] body) {
        PageCache ts = getThemeStore();
        if (ts == null) {
        	return false;
        }
        // While skipSync is true only put runs, and no commit follows.
        boolean ok = ts.put(index, body);
        if (ok && !skipSync) {
            ok &= ts.commit();
        }
        return ok;
    }

    public static boolean removeSlot(byte index) {
    	PageCache ts = getThemeStore();
    	if (ts == null) {
            return false;
        }
        // The non-short-circuit & makes commit run even when remove returns false.
        return ts.remove(index) & ts.commit();
    }




    public static void resetRuntimeSettings() {
		// Clears the account name and session data and resets sync timing, directories, pageLimit
		// and extraFlagB in memory; nothing is saved here.
		App.getInstance().getAccountInfo().accountName = null;
        App.getInstance().getAccountInfo();
        Config.sessionData = null;

        App.getInstance().getAccountInfo().accountState = 0;
        lastSyncTime = 0;
        syncIntervalMs = 86400000L;

        autoClean = false;
        FileBrowser.currentDir = "/";
        DownloadScreen.rootDir = "/";
        pageLimit = NUMBER_HOME_MAX;
        DownloadScreen.rootUrl = "/";
        extraFlagB = 0;
    }

    public static final void clearTagAndHistory() {
		// trimToSize also releases the capacity of the emptied lists.
		tagList.removeAllElements();
		tagList.trimToSize();
		historyList.removeAllElements();
		historyList.trimToSize();
	}

	public static final void clearFavorites() {
		favoriteList.removeAllElements();
		favoriteList.trimToSize();
	}

    /**
     * Reads slot 3 in the order saveSettingsRecord writes it. When the slot is absent nothing
     * changes; any Throwable stops the read and keeps the fields read so far.
     */
    public static final void loadSettingsRecord() {
        App mj = App.getInstance();
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            byte[] data = null;
            if ((data = loadSlot((byte)3)) == null) {
                return;
            }

            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            // Skips the leading byte (the writer writes 1) and an int placeholder.
            dis.readByte();
            dis.readInt();
            lastSyncTime = dis.readLong();
            syncIntervalMs = dis.readLong();
            dis.readLong();
            FileBrowser.currentDir = dis.readUTF();
            DownloadScreen.rootDir = dis.readUTF();
            int count = dis.readByte();
			// The stored count decides how many options are read back.
			for (int i = 0; i < count; i++) {
				options[i] = dis.readBoolean();
			}
            pageLimit = dis.readShort();
            // Values outside 30 to 999 fall back to NUMBER_HOME_MAX.
            if (pageLimit < 30 || pageLimit > 999) {
            	pageLimit = NUMBER_HOME_MAX;
            }

    	    recentItems.removeAllElements();
			count = dis.readByte();
            for (int i = 0; i < count; i++) {
                KeyRecord record = new KeyRecord();
                record.kind = dis.readByte();
                record.label = dis.readUTF();
                record.description = dis.readUTF();
                recentItems.addElement(record);
            }
			tagList.removeAllElements();
			count = dis.readByte();
			for (int i = 0; i < count; i++) {
				String tag = dis.readUTF();
				tagList.addElement(tag);
			}
            Network.readRange(dis, 0, 1);
			mj.userData.readHeader(dis);
            Config.lastUrl = dis.readUTF();
            App.accountServer = dis.readUTF();
            App.loginFlag = dis.readBoolean();
            dis.readShort();
            Network.readRange(dis, 2, 3);
            DownloadScreen.rootUrl = dis.readUTF();
            count = dis.readShort();
            // The writer always stores count 0 here; the loop still skips entries whose tag byte
            // is 0 by reading an int, a long and a byte.
            for(int i = 0; i < count; i++){
            	if(dis.readByte() == 0){
            		dis.readInt();
            		dis.readLong();
            		dis.readByte();
            	}
            }
            Network.readRange(dis, 4, 4);
            mj.userData.readBody(dis);

			{
				// A length-prefixed block handed to FormParams.deserializeRecords; length 0 leaves
				// the form records unchanged.
				int arrayTotalSize = dis.readInt();
				if(arrayTotalSize>0){
    				byte[] buf = new byte[arrayTotalSize];
       			    dis.read(buf);
       			    FormParams.deserializeRecords(buf);
				}
			}
			mj.getAccountInfo().accountState = dis.readByte();
            mj.getAccountInfo().accountName = dis.readUTF();
            Config.setTimestamps(dis.readLong(), dis.readLong(), dis.readLong());
            Config.lastVersion = dis.readUTF();
            Config.timestamps[5] = dis.readLong();
    		Config.lastVersionCode = dis.readInt();
            // Both string lists are written with count 0, and the reader discards any strings it
            // finds.
            count = dis.readShort();
            for(int i = 0; i < count; i++){
            	dis.readUTF();
            }
            App.accountExtra = dis.readUTF();
            count = dis.readShort();
            for(int i = 0; i < count; i++){
            	dis.readUTF();
            }
            autoClean=dis.readBoolean();
  		    Config.updateChecked = dis.readBoolean();

			listsLoaded = dis.readBoolean();
			count = dis.readShort();
			for(int i = 0; i < count; i++){
				Network.counters[i] = dis.readLong();
			}
			// Records the install counter once when the lists were not marked as loaded.
			if (!listsLoaded) {
				Network.recordStat(Network.installCounter, 1L, true);
			}
			count = dis.readShort();
			// Each two-dimensional counter table is stored as a row count and a column count
			// followed by the values row by row.
			short n = dis.readShort();
			for(int i = 0; i < count; i++) {
				for(int j = 0; j < n; j++) {
					Network.shortCounters[i][j] = dis.readShort();
				}
			}
			count = dis.readShort();
			n = dis.readShort();
			for(int i = 0; i < count; i++) {
				for(int j = 0; j < n; j++) {
					Network.byteCounters[i][j] = dis.readByte();
				}
			}
			// The writer stores count 0 here, so after a save and load Config.recentSearches is an
			// empty array.
			count = dis.readShort();
			Config.recentSearches = new String[count];
			for(int i = 0; i < count; i++){
				Config.recentSearches[i] = dis.readUTF();
			}
			count = dis.readShort();
			FormParams.recentKeyCounts = new int[count];
			for(int i = 0; i < count; i++){
				FormParams.recentKeyCounts[i] = dis.readInt();
			}
        } catch (Throwable t) {
        } finally {
            StringUtil.closeQuietly(dis);
            StringUtil.closeQuietly(bais);
        }
    }

    /**
     * Writes slot 3 in the order loadSettingsRecord reads it; any Throwable drops the whole save.
     */
    public static final void saveSettingsRecord() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        App mj = App.getInstance();

        try {
            dos.writeByte(1);
            dos.writeInt(0);
            dos.writeLong(lastSyncTime);
            dos.writeLong(syncIntervalMs);
            dos.writeLong(0L);
            dos.writeUTF(FileBrowser.currentDir);
            dos.writeUTF(DownloadScreen.rootDir);
            dos.writeByte(options.length);
            for (int i = 0; i < options.length; i++) {
                dos.writeBoolean(options[i]);
            }
            dos.writeShort(pageLimit);

            // keep only the newest five recent items when the slot store is low on space
            int size = recentItems.size();
            int count = size;
            int available = getThemeStore().getStoreFreeSpace();
            // With eight items and 100000 free bytes, below 131072, count becomes 5 and items 3 to
            // 7 are written, the newest being at the end of the Vector.
            if (count >= 5 && 131072 > available) {
                count = 5;
            }
            dos.writeByte(count);
            for (int i = size - count; i < size; i++) {
                KeyRecord record = (KeyRecord) recentItems.elementAt(i);
                dos.writeByte(record.kind);
                dos.writeUTF(record.label);
                dos.writeUTF(record.description);
            }

            dos.writeByte(tagList.size());
            for (int i = 0; i < tagList.size(); i++) {
                dos.writeUTF((String) tagList.elementAt(i));
            }
            Network.writeRange(dos, 0, 1);
            mj.userData.writeHeader(dos);
            dos.writeUTF(Config.lastUrl);
            dos.writeUTF(App.accountServer);
            dos.writeBoolean(App.loginFlag);
            // Like the other zeros written below, this is a count of 0 that keeps the reader's
            // loops aligned.
            dos.writeShort(0);
            Network.writeRange(dos, 2, 3);
            dos.writeUTF(DownloadScreen.rootUrl);
            dos.writeShort(0);
            Network.writeRange(dos, 4, 4);
            mj.userData.writeBody(dos);

            byte[] buf;
            // A null result from serializeRecords is written as length 0 with no bytes.
            int arrayTotalSize = (buf = FormParams.serializeRecords()) == null ? 0 : buf.length;
            dos.writeInt(arrayTotalSize);
            if (arrayTotalSize > 0) {
                dos.write(buf);
            }
            dos.writeByte(mj.getAccountInfo().accountState);
            dos.writeUTF(StringUtil.sanitize(mj.getAccountInfo().accountName));
            dos.writeLong(Config.timestamps[0]);
            dos.writeLong(Config.timestamps[1]);
            dos.writeLong(Config.timestamps[2]);
            dos.writeUTF(StringUtil.sanitize(Config.lastVersion));
            dos.writeLong(Config.timestamps[5]);
            dos.writeInt(Config.lastVersionCode);
            dos.writeShort(0);
            dos.writeUTF(App.accountExtra);
            dos.writeShort(0);
            dos.writeBoolean(autoClean);
            dos.writeBoolean(Config.updateChecked);
            dos.writeBoolean(listsLoaded);

            dos.writeShort(Network.counters.length);
            for (int i = 0; i < Network.counters.length; i++) {
                dos.writeLong(Network.counters[i]);
            }
            dos.writeShort(Network.shortCounters.length);
            // The column count is taken from row 0, so every row is written with that length.
            dos.writeShort(Network.shortCounters[0].length);
            for (int i = 0; i < Network.shortCounters.length; i++) {
                for (int j = 0; j < Network.shortCounters[0].length; j++) {
                    dos.writeShort(Network.shortCounters[i][j]);
                }
            }
            dos.writeShort(Network.byteCounters.length);
            dos.writeShort(Network.byteCounters[0].length);
            for (int i = 0; i < Network.byteCounters.length; i++) {
                for (int j = 0; j < Network.byteCounters[0].length; j++) {
                    dos.writeByte(Network.byteCounters[i][j]);
                }
            }
            // Count 0 for Config.recentSearches, matching the reader's loop.
            dos.writeShort(0);
            dos.writeShort(FormParams.recentKeyCounts.length);
            for (int i = 0; i < FormParams.recentKeyCounts.length; i++) {
                dos.writeInt(FormParams.recentKeyCounts[i]);
            }

            saveSlot((byte)3, baos.toByteArray());
        } catch (Throwable t) {
        } finally {
            StringUtil.closeQuietly(dos);
            StringUtil.closeQuietly(baos);
        }
    }

    /**
     * Writes favoriteList and historyList into slot 5, each as a one-byte count followed by the
     * strings; a failed write leaves the slot as it was.
     */
    public static final void saveListsRecord() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            int count = favoriteList.size();
            dos.writeByte(count);
            for (int i = 0; i < count; ++i) {
                dos.writeUTF((String)favoriteList.elementAt(i));
            }

            count = historyList.size();
            dos.writeByte(count);
            for (int i = 0; i < count; ++i) {
                dos.writeUTF((String)historyList.elementAt(i));
            }

            saveSlot((byte)5, baos.toByteArray());
        } catch (Exception e) {
        } finally {
            StringUtil.closeQuietly(dos);
            StringUtil.closeQuietly(baos);
        }
    }

    public static final void loadListsRecord() {
    	ByteArrayInputStream bais = null;
    	DataInputStream dis = null;
    	try {
    		byte[] data = null;
    		// Both lists are left as they are when slot 5 is absent.
    		if ((data = loadSlot((byte)5)) != null) {
    			bais = new ByteArrayInputStream(data);
    			dis = new DataInputStream(bais);
    			int count;
    			favoriteList.removeAllElements();
    			count = dis.readByte();
    			for (int i = 0; i < count; ++i) {
    				favoriteList.addElement(dis.readUTF());
    			}
    			count = dis.readByte();
    			// historyList is cleared only after the favourites were read, so an error in
    			// between leaves the history unchanged.
    			historyList.removeAllElements();
                for (int i = 0; i < count; ++i) {
                    historyList.addElement(dis.readUTF());
                }
    		}
    	} catch (Exception e) {
    	} finally {
    		StringUtil.closeQuietly(dis);
    		StringUtil.closeQuietly(bais);
    	}
    }

    public static CommandList buildHistoryForm() {
		// One entry per tag under title 298; tags longer than 100 characters are cut to their
		// first 100.
		CommandList list = new CommandList(ResourceCache.getString(298));
		for (int i = 0; i < tagList.size(); i++) {
			String strTag = (String) tagList.elementAt(i);

			if (strTag.length() > 100) {
				strTag = strTag.substring(0, 100);
			}
			list.append(strTag, null);
		}
		return list;
	}

    private static String readLocaleName(byte[] data) {
        // Skips two length-prefixed strings from offset 12 to reach the third, the same section
        // readHeaderString returns.
        int pos = 12;
        for(int i = 0; i < 2; i++) {
            pos += StringUtil.readShort(data, pos) + 2;
        }
        try {
            String section = StringUtil.readString(data, pos);
            String name = null;
            if (StringUtil.isNotEmpty(section)) {
                int beginBlk = section.indexOf("locale-");
                if (StringUtil.isNotEmpty(section)
                        && (beginBlk >= 0 && beginBlk < section.length())) {
                    // The name starts at offset 7, right after "locale-" when that prefix opens
                    // the section, and ends at the first '%' after it.
                    name = section.substring(7, section.indexOf("%", beginBlk));
                }
                String item;
                if (StringUtil.isNotEmpty(name) && StringUtil.isNotEmpty(item = String.valueOf(App.languageId))) {
            		// Entries are "language,name" pairs separated by '|'. For section
            		// "locale-1,Blue|2,Azul%" with App.languageId 2, "Azul" is returned; null when
            		// no pair matches.
            		String[] locales = StringUtil.split(name, "|");
                    for (int i = 0; locales != null && i < locales.length; i++) {
                    	int comma = -1;
                        if ((comma = locales[i].indexOf(',')) >= 0 && StringUtil.isNotEmpty(locales[i]) && locales[i].substring(0, comma).equals(item)) {
                            return locales[i].substring(comma + 1);
                        }
                    }
                }
            }
        } catch(Exception ex) {
        }
        return null;
    }




    public static void applyBackgroundSize(int len){
    	// Counts one write in the size bucket for len: 200 KiB and above, 100 to 200 KiB, 50 to
    	// 100 KiB, 20 to 50 KiB, or below 20 KiB. For example len 60000 falls in size50kTo100k.
    	Network.recordStat(len >= 204800 ? Network.sizeOver200k
    			: len < 204800 && len >= 102400 ? Network.size100kTo200k
    			: len < 102400 && len >= 51200 ? Network.size50kTo100k
    			: len < 51200 && len >= 20480 ? Network.size20kTo50k : Network.sizeUnder20k, 1L, true);
	}





}
