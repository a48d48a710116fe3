/*
 * Loads a packed resource file into a shared string table, an embedded resource map and a base
 * URL, and keeps a size-bounded in-memory cache of byte entries. init reads the pack from a
 * settings store, or from the bundled /r.pk resource when none is stored. loadPack then parses the
 * pack's typed blocks. A failure, or a mismatch in string 365, sets needsReload so that reloadPack
 * parses the bundled resource again. getString cuts strings lazily out of one text, using an
 * offset table built by readStrings. Cache entries are kept by putCached, handed out by getCached
 * and freed for eviction by releaseEntry.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceCache {

	// ///////////////////////////////////////////////////////////////
	private static String[] cache;
	public static int getCount() {
		return SettingsStore.getThemeSlotCount();
	}
	public final static Image getImage(int index) {
		return SettingsStore.getLargeImage(index);
	}
	/** The image of an "ext:li:<id>" address; null when the name is not an image id. */
	public final static Image getImageByName(String name) {
		try {
			return getImage(Integer.parseInt(name));
		} catch (NumberFormatException e) {
			return null;
		}
	}
	public static boolean hasFlag(final int flag) {
		return SettingsStore.removeThemeSlot(flag);
	}
	public static int getIntValue(final int index) {
		return SettingsStore.resolveThemeSlot(index);
	}

	//

	private static int[] offsets;
	/**
	 * Holds every string joined into one text, so string id i spans offsets[i] to offsets[i+1].
	 */
	private static String text;
	/**
	 * Builds each substring once and then reuses it. The id must lie within the count of the last
	 * string block read. Until readStrings has run, cache is null and any call throws.
	 */
	public static String getString(final int id) {
		if (cache[id] == null) {
			cache[id] = text.substring(offsets[id], offsets[id + 1]);
		}
		return cache[id];
	}

	/**
	 * Prefers the stored pack and falls back to the bundled one. Passing reload as true for the
	 * bundled copy keeps loadPack from scheduling another reload for a two-block pack. Every path
	 * ends in reloadPack, which does nothing unless needsReload is set.
	 */
	public static void init() {

		boolean reload = false;
		try {
			byte[] pack = SettingsStore.readStoreBytes(SettingsStore.storeNames[26]);
			if (pack == null) {
				pack = StringUtil.readResource("/r.pk", WebClient.instance);
				reload = true;
			}
			loadPack(pack, reload);
			// A pack whose string 365 differs from the literal built below is replaced by the
			// bundled pack. If no string block was ever loaded, getString throws, and the catch
			// below forces the same reload.
			if (!needsReload
					&& !getString(365).equals(
							StringUtil.concat("V", "9.5.0", ".", "449"))) {
				needsReload = true;
			}
			reloadPack();
		} catch (final Exception e) {
			needsReload = true;
			reloadPack();
		}
	}

	/**
	 * Reads a header of a UTF string, two bytes, a block count and another UTF string, then that
	 * many blocks. Each block is a type byte followed by a four-byte length. Type 0 carries the
	 * string table, type 1 the resource map and type 2 the base URL, and other types are skipped
	 * by their length. Any Throwable returns false, leaving the blocks already applied in place.
	 */
	public static boolean loadPack(final byte[] data, boolean reload) {
		ByteArrayInputStream bais = null;
		DataInputStream pack = null;
		try {
			bais = new ByteArrayInputStream(data);
			pack = new DataInputStream(bais);

			pack.readUTF();
			pack.readByte();
			pack.readByte();
			final byte rsrc_count = pack.readByte();
			pack.readUTF();

			// A stored pack with exactly two blocks is marked to be replaced by the bundled pack.
			if (!reload && rsrc_count == 2) {
				needsReload = true;
			}

			for (int i = 0; i < rsrc_count; ++i) {

				final int rsrc_type = pack.readByte();
				switch (rsrc_type) {
				case 0:
					// The string block is copied out by its length, so readStrings cannot read
					// past its own block.
					final byte[] rsrc_value = new byte[pack.readInt()];
					pack.readFully(rsrc_value);
					final ByteArrayInputStream baos2 = new ByteArrayInputStream(
							rsrc_value);
					readStrings(baos2);

					// These lookups read the string table just loaded, so they must come after
					// readStrings.
					App.configCode = readConfigShort();
					Config.resourceLabel = getString(372);
					// Only a stored pack sets the version, and only while setVersionString has not
					// set an override.
					if (!(reload || SettingsStore.versionOverridden)) {
						App.version = getString(366);
					}

					Config.primaryList = StringUtil
							.split(getString(371), ",");

					Config.secondaryList = StringUtil
							.split(getString(370), ",");
					break;
				case 1:
					readResourceMap(pack);
					break;

				case 2:
					pack.readInt();
					baseUrl = pack.readUTF();
					break;

				default:
					final int length = pack.readInt();
					pack.skip(length);
				}
			}
		} catch (final Throwable t) {
			return false;
		} finally {
			StringUtil.closeQuietly(bais);
			StringUtil.closeQuietly(pack);
		}
		return true;
	}

	/**
	 * Set by init or loadPack to request one more parse of the bundled pack; reloadPack clears it
	 * before parsing.
	 */
	private static boolean needsReload = false;

	/**
	 * The override flag stops later loads of a stored pack from replacing this value.
	 */
	public static void setVersionString(final String v) {
		App.version = v;
		SettingsStore.versionOverridden = true;
	}

	/**
	 * Replaces the whole map with name-to-bytes pairs. A count that reads as a negative short
	 * makes the Hashtable constructor throw, and loadPack then returns false.
	 */
	private static void readResourceMap(final DataInputStream rms)
			throws IOException {
		/* 该数据块的长度 */
		rms.readInt();
		/* 内嵌资源项共有多少项 */
		final short rsrcCount = rms.readShort();
		resourceMap = new Hashtable(rsrcCount);

		for (int i = 0; i < rsrcCount; ++i) {
			final String rsrcName = rms.readUTF();
			final byte[] rsrcData = new byte[rms.readInt()];
			rms.readFully(rsrcData);
			resourceMap.put(rsrcName, rsrcData);
		}
	}

	/**
	 * Reads a string count, then the whole text, either as one UTF string (flag 0) or as a
	 * length-prefixed char array, then one short length per string. Offsets are cumulative:
	 * lengths 3 and 5 give offsets 0, 3, 8, so string 1 is text.substring(3, 8). A fresh cache
	 * array drops every earlier memoized string.
	 */
	private static boolean readStrings(final InputStream data) {
		if (data != null) {

			DataInputStream in_stream = null;
			try {
				in_stream = new DataInputStream(data);
				int count = in_stream.readInt();
				// A zero or negative count leaves the previous table in place.
				if (count <= 0) {
					return false;
				}
				String string;
				if (in_stream.readByte() == 0) {
					string = in_stream.readUTF();
				} else {
					char[] chars = new char[in_stream.readInt()];
					for (int i = 0; i < chars.length; ++i) {
						chars[i] = in_stream.readChar();
					}
					string = new String(chars);
				}
				text = string;
				offsets = new int[count + 1];
				offsets[0] = 0;
				for (int i = 0, j = 0; i < count; ++i) {
					offsets[i + 1] = (j += in_stream.readShort());
				}
				cache = new String[count];

				return true;
			} catch (final IOException e) {
				return false;
			} finally {
				StringUtil.closeQuietly(in_stream);
				StringUtil.closeQuietly(data);
			}
		}
		return false;
	}

	/**
	 * A missing or non-numeric string 369, or a table not yet loaded, yields zero.
	 */
	private static short readConfigShort() {
		short val = 0;

		try {
			val = Short.parseShort(getString(369));
		} catch (final Exception e) {

		}
		return val;
	}

	/**
	 * Returns null when the decoded bytes are null or shorter than two bytes.
	 */
	public static String[] loadLangList() {
		final byte[] mix = Config.decodeBytes(SettingsStore.findEntryByKey("lange_list"));
		if (mix != null && mix.length > 1) {
			return StringUtil.split(StringUtil.bytesToString(mix),
					",");
		}
		return null;
	}
	// ///////////////////////////////////////////////////////////////

	public static short currentLevel = 0;
	/**
	 * Filled by block type 1; each pack that holds such a block replaces it.
	 */
	public static Hashtable resourceMap = new Hashtable();
	public static String baseUrl = null;

	/**
	 * These synchronized wrappers serialize their store calls on the ResourceCache class lock; the
	 * cache methods below take no lock.
	 */
	public static synchronized KeyRecord lookup(final String key) {
		return SettingsStore.findEntryByKey(key);
	}

	public static synchronized boolean save(final Hashtable settings) {
		return SettingsStore.saveEntries(settings);
	}

	public static synchronized boolean load(final Hashtable settings) {
		return SettingsStore.loadEntries(settings);
	}

	public static synchronized boolean isEnabled() {
		return SettingsStore.deleteStore(SettingsStore.storeNames[2]);
	}

	// ///////////////////////////////////////////////////////////////
	public static void storeResource(final byte[] data) {
		SettingsStore.saveStore(SettingsStore.storeNames[26], data);
	}
	
	/**
	 * Clears the flag first, so each request leads to a single parse of the bundled pack; the
	 * result of loadPack is ignored.
	 */
	public static void reloadPack() {
		if (needsReload) {
			needsReload = false;
			final byte[] data = StringUtil.readResource("/r.pk",
					WebClient.instance);
			try {
				loadPack(data, true);
			} catch (final Exception e) {

			}
		}
	}

	// ///////////////////////////////////////////////////////////////

	private static int cacheBytes = 0;
	public static int maxCacheBytes = 50 * 1024;
	public static byte maxEntries = 50;
	/**
	 * Maps each key to {data, {expiry ms, flags}, uri, in-use Boolean}. In flags, the low byte is
	 * a hit score, the type starts at bit 8 and the activation level occupies bits 16-31.
	 */
	private static Hashtable cacheMap = new Hashtable();

	/**
	 * The cache counts as full at either limit: total data bytes or entry count.
	 */
	private static final boolean isCacheFull() {
		return (cacheBytes >= maxCacheBytes)
				|| (cacheMap.size() >= maxEntries);
	}

	/**
	 * Skips entries marked in use and removes entries by rule. Rule 0 drops expired entries and
	 * entries without a URI whose score exceeds 20. Rule 1 drops entries at or below the midpoint
	 * level, rule 2 drops entries over 2048 bytes and rule 3 drops everything. Returns how many
	 * entries were removed.
	 */
	private static final int evict(int type, boolean isCancelledByUser) {
		int affected = 0;
		int topActivatedLevel = -1;
		long[] cacheInfo = null;
		byte score;
		Enumeration keys = cacheMap.keys();
		while (keys.hasMoreElements()) {
			Long key = (Long) keys.nextElement();
			Object[] content = (Object[]) cacheMap.get(key);
			cacheInfo = (long[]) content[1];

			if (((Boolean) content[3]).booleanValue()) {
				continue;
			}

			switch (type) {
			case 0: {
				// The score is the low byte that getCached raises on each hit. An expired entry
				// goes whether or not it has a URI.
				score = (byte) (int) (cacheInfo[1] & 0xFF);
				if ((cacheInfo[0] < System.currentTimeMillis())
						|| (content[2] == null) && (score > 20)) {
					removeCached(key);
					affected++;
				}
			}
				break;
			// ///////////////////////////////////////////////////////////
			// ///////////////////////////////////////////////////////////
			case 1: {
				// The midpoint is computed once per call, over all entries including those in use,
				// with min starting from currentLevel. For levels 4 and 10 with currentLevel 6,
				// the midpoint is 4 + 3 = 7, so entries at levels up to 7 go.
				if (topActivatedLevel == -1) {
					int max = 0;
					int min = currentLevel;

					Enumeration it = cacheMap.elements();
					while (it.hasMoreElements()) {
						Object[] entry = (Object[]) it.nextElement();
						long[] info = (long[]) entry[1];
						short activateLevel = (short) ((info[1] >> 16) & 0xFFFF);
						if (max < activateLevel) {
							max = activateLevel;
						}
						if (min > activateLevel) {
							min = activateLevel;
						}
					}
					// max 为最近释放，min 为最老释放

					topActivatedLevel = min + (max - min) / 2;
					// Levels are read as signed shorts, so the midpoint can be negative; in that
					// case the lowest level is used.
					if(topActivatedLevel < 0) {
						topActivatedLevel = min;
					}
					
				}
				// 當前項目的等級
				short itemActivatedLevel = (short) ((cacheInfo[1] >> 16) & 0xFFFF);
				if (itemActivatedLevel <= topActivatedLevel) {
					removeCached(key);
					affected++;
				}
			}
				break;
			// ///////////////////////////////////////////////////////////
			// ///////////////////////////////////////////////////////////
			case 2: {
				if (((byte[]) content[0]).length > 2048) {
					removeCached(key);
					affected++;
				}
			}
				break;
			case 3: {
				removeCached(key);
				affected++;
			}
				break;
			}

			// Rule 0 always scans every entry. The other rules stop as soon as the cache is no
			// longer full, unless a full purge was asked for.
			if (!isCacheFull() && type != 0 && !isCancelledByUser) {
				break;
			}
		}
		// while end
		return affected;
	}

	/**
	 * Keeps cacheBytes equal to the summed data lengths of the entries left in the map; a key that
	 * is absent changes nothing.
	 */
	private static final void removeCached(Object key) {
		Object[] content = (Object[]) cacheMap.remove(key);
		if (content != null) {
			cacheBytes -= ((byte[]) content[0]).length;
		}
	}

	/**
	 * Starts the hit score at zero and stamps currentLevel into the high half of flags; for
	 * example, type 2 at level 3 gives flags 0x30200.
	 */
	private static Object[] createEntry(final int type,
			final byte[] data, final long ttl, final String uri) {

		long flags = 0;
		flags |= (type << 8);
		flags |= ((currentLevel << 16) & 0xFFFF0000);
		return new Object[] { data,
				new long[] { System.currentTimeMillis() + ttl, flags },
				uri, new Boolean(false) };
	}

	/**
	 * Requires at least 1,000,000 bytes of total memory, 262,144 bytes free and non-empty data.
	 * Type 1 must be under 4096 bytes, 2 under 6144 and 6 under 10240, while types 3 and 4 may be
	 * any size; other types are refused.
	 */
	public static final boolean canCache(final int type, final byte[] data) {
		if (DeviceProfile.getInstance().totalMemory >= 1000000L
				&& DeviceProfile.getInstance().getFreeMemory() >= 262144L && data != null) {
			final int len = data.length;
			if (len != 0
					&& ((type == 1 && len < 4096)
							|| (type == 2 && len < 6144) || (type == 3)
							|| (type == 6 && len < 10240) || (type == 4))) {
				return true;
			}
		}
		return false;
	}

	public static final Object[] putCached(final int type, final Object key,
			final byte[] data, final long ttl, final String uri) {
		// 有效期不大于0时不缓存
		if ((ttl <= 0)) {
			return createEntry(type, data, 0L, null);
		}
		evict(0, false);
		if (isCacheFull()) {
			// Rules 1, 2 and 3 run in turn while the cache stays full. The loop stops after rule 3
			// even when in-use entries still fill the cache, so the new entry can go past the
			// limits.
			for (int cacheRank = 1; isCacheFull(); ++cacheRank) {
				evict(cacheRank, false);
				if (cacheRank == 3) {
					break;
				}
			}
		}
		final Object[] newArr = createEntry(type, data, ttl, uri);
		// An entry is stored only under a non-null key.
		if ((key != null) && (newArr != null) && (newArr.length >= 4)) {
			cacheBytes += ((byte[]) newArr[0]).length;
			cacheMap.put(key, newArr);
		}

		return newArr;
	}

	/**
	 * Rule 3 with the cancel flag set removes every entry that is not marked in use.
	 */
	public static final void purgeAll() {
		evict(3, true);
	}

	// ///////////////////////////////////////////////////////////////
	public final static Object[] getCached(final Object key) {
		// A hit needs either a URI, or an unexpired entry with a score of at most 20. A hit marks
		// the entry in use until releaseEntry is called. A present entry that fails this test is
		// removed.
		if (key == null) {
			return null;
		}
		final Object[] content = (Object[]) cacheMap.get(key);
		if (content != null) {
			long[] cacheInfo = null;

			cacheInfo = (long[]) content[1];
			final byte type = (byte) (int) (cacheInfo[1] & 0xFF);
			// Each hit raises the score by one, up to 126, then keeps bits 0-15 and writes
			// currentLevel above them. Both steps work on the same long array, so the second step
			// sees the first step's result.
			if ((content[2] != null)
					|| cacheInfo[0] >= System.currentTimeMillis() && type <= 20) {
				( (long[]) content[1])[1] = (cacheInfo[1] & ~0xFF)
						| Math.min((byte) (type + 1), 126);

				( (long[]) content[1])[1] = (cacheInfo[1] & 0xFFFF)
						| (currentLevel << 16);

				content[3] = new Boolean(true);
				return content;
			}
			removeCached(key);
		}
		return null;
	}

	// ///////////////////////////////////////////////////////////////
	public final static void releaseEntry(final Object key) {
		// Clearing the in-use flag makes the entry eligible for eviction again.
		if (key == null) {
			return;
		}
		final Object[] entry = (Object[]) cacheMap.get(key);
		if (entry != null && entry.length > 3) {
			entry[3] = new Boolean(false);
		}
	}

	// ///////////////////////////////////////////////////////////////
	public final static long[] findMatchingKeys(final String uri) {
		if (StringUtil.isEmpty(uri)) {
			return new long[0];
		}

		final long[] temp = new long[cacheMap.size()];
		int index = 0;
		final Enumeration it = cacheMap.keys();
		while (it.hasMoreElements()) {
			final Long key = (Long) it.nextElement();
			final Object[] entry = (Object[]) cacheMap.get(key);
			final String entryURI = (String) entry[2];

			if ((((long[]) entry[1])[0] >= System.currentTimeMillis())
					&& (entryURI != null) && (uri.indexOf(entryURI) != -1)) {
				temp[index++] = key.longValue();
			}
		}
		// Trims the oversized buffer to the number of matches.
		long[] keys = new long[index];
		System.arraycopy(temp, 0, keys, 0, keys.length);
		return keys;
	}

}
