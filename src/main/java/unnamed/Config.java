package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import cn.uc.application.app.WebClient;

/**
 * The server side of the client: the server addresses and identity kept in the settings record,
 * what the config sync pushes (addresses, switches, entries), and the helpers for KeyRecord
 * message templates that PageLoader reads and writes in the protobuf wire format (startIndex =
 * field number, state = field type, kind 3 = repeated, chained through parent). The one
 * instance (App.getConfig) shows the server-pushed light pages ("lp_*" entries).
 */
public final class Config {
	// server addresses and identity (settings record)
	/** "host:port[/path]" of the config server; the proxy's address when empty. */
	public static String serverUrl = "";
	/** "host:port[/path]" of the proxy server (pages, cloud downloads). */
	public static String proxyUrl = "";
	public static String deviceId = "";
	public static byte loginType = 0;
	public static String lastUrl = "";
	public static String lastVersion = "";
	public static int lastVersionCode = 0;
	public static boolean updateChecked = false;
	public static long[] timestamps = new long[6];
	public static String[] recentSearches = new String[0];
	public static Object sessionData = null;

	// pushed by the server
	public static String reportUrl = null;
	public static String statUrl = null;
	public static byte priority = 0;
	public static boolean versionChanged = false;
	/** A line of a header record (50001) starting with this name gives the refresh delay. */
	public static String delayHeaderName = "refresh_delay";
	/** 0 renders no XHTML page on the phone. */
	public static int htmlFlag = 1;
	/** Ad markers; empty means no ads are handled. */
	public static String ucadKey = null;
	public static String ucadMarker = null;
	public static byte ucadLimit = 0;
	/** A file field whose value starts with this already names an uploaded file (Uploader.registerFile). */
	public static String localPrefix = "file|upload://";
	/** URL prefixes always opened in the browser, and ones always handed to the platform; none by default. */
	public static String[] internalPatterns = new String[0];
	public static String[] externalPatterns = new String[0];
	/** byteTotals[0]: all bytes received. */
	public static int[] byteTotals = new int[1];
	// from the resource pack
	public static String resourceLabel = null;
	public static String[] primaryList = null;
	public static String[] secondaryList = null;
	/** 1 when downloaded media may be played. */
	public static int menuStyle = 1;
	/** The download-prompt flags of the last page (prompt 1, install 2, open 4, save 8, transform 16). */
	public static int downloadPrompt = 0;
	/** The page transition the server asked for ("pt"). */
	public static String pageTransition = null;

	private static Hashtable extraParams = new Hashtable();
	private static Hashtable icons = new Hashtable();

	/** Rows of the page menu: {title, subtitle, Image}. */
	public Vector menuItems = new Vector();
	/**
	 * -1 means no engine chosen, and searchAddress then uses the first.
	 */
	private int currentIndex = -1;

	/**
	 * Fills empty server addresses from the application properties "Server-Url" and "Proxy-Url"
	 * (JAD or manifest; a system property of the same name also serves).
	 */
	public static void initServers() {
		if (StringUtil.isEmpty(proxyUrl)) {
			proxyUrl = property("Proxy-Url");
		}
		if (StringUtil.isEmpty(serverUrl)) {
			serverUrl = property("Server-Url");
		}
	}

	/** The property as property(key) reads it, or the fallback when it is not given (GT's "Translate-Url"). */
	public static String property(String key, String fallback) {
		String value = property(key);
		// An empty value counts as not given, because property(key) returns "" rather than null.
		return value.length() == 0 ? fallback : value;
	}

	private static String property(String key) {
		// Before the MIDlet exists, only system properties are read.
		String value = WebClient.instance == null ? null : WebClient.instance.getAppProperty(key);
		if (value == null) {
			value = System.getProperty(key);
		}
		// The application property wins over a system property, and the value is trimmed.
		return value == null ? "" : value.trim();
	}

	/**
	 * Only the first three of the six timestamps are set here.
	 */
	public static void setTimestamps(long first, long second, long third) {
		timestamps[0] = first;
		timestamps[1] = second;
		timestamps[2] = third;
	}

	/**
	 * Log-out: the session and its key are dropped.
	 */
	public static void clearSession() {
		sessionData = null;
		SettingsStore.sessionKey = "";
		SettingsStore.sessionToken = "";
	}

	public static boolean isHtmlAllowed(int flag, String url) {
		// A flag of 0 or an address of the external patterns both mean no XHTML page.
		return flag != 0 && !matches(externalPatterns, url);
	}

	/**
	 * The site bar is for web pages only.
	 */
	public static boolean isSiteAllowed(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * True when url starts with one of the patterns (String[]).
	 */
	public static boolean matches(Object patterns, String url) {
		if (patterns == null || url == null) {
			return false;
		}
		String[] list = (String[]) patterns;
		// Only the address is lowered, so patterns must be written in lower case to match.
		String lower = url.toLowerCase();
		for (int i = 0; i < list.length; ++i) {
			// Empty patterns are skipped, since "" would match every address.
			if (StringUtil.isNotEmpty(list[i]) && lower.startsWith(list[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A confirm link: "message|ok label|ok href|other label|other href|cancel label".
	 */
	public static String buildConfirm(String message, String okLabel, String okHref, String otherLabel, Object otherHref, String cancelLabel) {
		// Parts are not escaped, so a '|' inside one shifts the later fields. A null part after
		// the message is written as "null".
		StringBuffer sb = new StringBuffer(message);
		sb.append('|').append(okLabel).append('|').append(okHref);
		sb.append('|').append(otherLabel).append('|').append(otherHref);
		sb.append('|').append(cancelLabel).append('|');
		return sb.toString();
	}

	// extra request parameters (ucweb_ext_param)

	public static void clearParams() {
		extraParams.clear();
	}

	public static void setExtraParam(String value, Object url) {
		if (value != null && url != null) {
			// One value per address: a later call replaces it, and a null value or address is
			// ignored.
			extraParams.put(url, value);
		}
	}

	public static String getExtraParam(String url) {
		return url == null ? null : (String) extraParams.get(url);
	}

	// KeyRecord helpers

	/**
	 * A template field: kind 1 optional, 2 required, 3 repeated; type as KeyRecord.state; children
	 * for a message.
	 */
	public static KeyRecord createNode(int number, byte kind, byte type, Object[] children) {
		KeyRecord node = new KeyRecord();
		// Field numbers must fit a short, up to 32767.
		node.startIndex = (short) number;
		node.kind = kind;
		node.state = type;
		node.payload = children;
		return node;
	}

	private static KeyRecord message(int number, byte kind, Object[] children) {
		return createNode(number, kind, (byte) 14, children);
	}

	private static KeyRecord value(int number, byte type) {
		return createNode(number, (byte) 1, type, null);
	}

	private static KeyRecord root(Object[] children) {
		KeyRecord root = new KeyRecord();
		// The root has no field number of its own; 14 marks a message.
		root.state = 14;
		root.payload = children;
		return root;
	}

	public static String resolve(KeyRecord node, String fallback) {
		if (node != null) {
			if (node.payload instanceof String) {
				return (String) node.payload;
			}
			if (node.payload instanceof byte[]) {
				// A field read as bytes (13) is turned into text here.
				return StringUtil.bytesToString((byte[]) node.payload);
			}
		}
		return fallback;
	}

	public static int getValueOrDefault(KeyRecord node, int fallback) {
		if (node != null) {
			if (node.payload instanceof Integer) {
				return ((Integer) node.payload).intValue();
			}
			if (node.payload instanceof Long) {
				// Long values are cut to int.
				return (int) ((Long) node.payload).longValue();
			}
			if (node.payload instanceof Boolean) {
				// Booleans read as 1 or 0.
				return ((Boolean) node.payload).booleanValue() ? 1 : 0;
			}
		}
		return fallback;
	}

	public static byte[] resolveBytes(KeyRecord node) {
		if (node != null) {
			if (node.payload instanceof byte[]) {
				return (byte[]) node.payload;
			}
			if (node.payload instanceof String) {
				// A string payload is turned into bytes so that both field types serve.
				return StringUtil.toBytes((String) node.payload);
			}
		}
		return null;
	}

	/**
	 * The content of a stored entry (store "G2"), unframed as PageLoader.readAllRecords does:
	 * kind 10 has 8 bytes in front and 10 in all, and a visible entry is compressed.
	 */
	public static byte[] decodeBytes(KeyRecord record) {
		byte[] data;
		// Anything other than a byte array of at least 2 bytes counts as no content, the same as a
		// missing entry.
		if (record == null || !(record.payload instanceof byte[]) || (data = (byte[]) record.payload).length <= 1) {
			return null;
		}
		// A kind-10 entry carries 8 bytes in front and 2 behind, 10 in all. For example, 30 bytes
		// give offset 8 and length 20, so bytes 8 to 27 are kept.
		int offset = record.kind == 10 ? 8 : 0;
		int length = data.length - (record.kind == 10 ? 10 : 0);
		if (!record.visible) {
			byte[] plain = new byte[length];
			System.arraycopy(data, offset, plain, 0, length);
			return plain;
		}
		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ByteReader reader = new ByteReader(new ByteArrayInputStream(data, offset, length));
			reader.limit = Integer.MAX_VALUE;
			in = reader;
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf, 0, buf.length)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			StringUtil.closeQuietly(in);
		}
	}

	/**
	 * The config-sync answer (kind 92): [1] repeated entry {[1] name, [2] version, [3] ttl,
	 * [4] state, [5] visible, [6] counted, [7] flags, [8] data}, [2] server tag, [3] session url,
	 * [4] home url, [5] report url, [6] statistics url, [7] priority, [8] last version,
	 * [9] repeated option {[1] key, [2] value}.
	 */
	public static KeyRecord getRecords() {
		return root(new Object[]{
				message(1, (byte) 3, new Object[]{value(1, (byte) 12), value(2, (byte) 12), value(3, (byte) 1),
						value(4, (byte) 1), value(5, (byte) 1), value(6, (byte) 1), value(7, (byte) 1), value(8, (byte) 13)}),
				value(2, (byte) 12), value(3, (byte) 12), value(4, (byte) 12), value(5, (byte) 12), value(6, (byte) 12),
				value(7, (byte) 1), value(8, (byte) 12),
				message(9, (byte) 3, new Object[]{value(1, (byte) 12), value(2, (byte) 12)})});
	}

	/**
	 * The entry "reslist": [1] repeated item {[1] key, [2] url, [3] ttl, [4] persist, [5] extra}.
	 */
	public static KeyRecord getCacheRecords() {
		return root(new Object[]{
				message(1, (byte) 3, new Object[]{value(1, (byte) 12), value(2, (byte) 12), value(3, (byte) 1),
						value(4, (byte) 1), value(5, (byte) 12)})});
	}

	/**
	 * A light page (entries "lp_*"): [1] title, [2] repeated link {[1] title, [2] url, [3] icon}.
	 */
	private static KeyRecord getPageRecords() {
		return root(new Object[]{value(1, (byte) 12),
				message(2, (byte) 3, new Object[]{value(1, (byte) 12), value(2, (byte) 12), value(3, (byte) 13)})});
	}

	/**
	 * A record of the resource list (reslist, App.getCache), when its key is known there.
	 */
	public static KeyRecord findStoredRecord(String key) {
		// The resource list is keyed by the item's key, not by its address.
		return key == null ? null : (KeyRecord) App.getInstance().getCache().get(key);
	}

	/**
	 * The resource-list record for url, while its ttl runs (kind 1), or null.
	 */
	public static Object findCached(String url, int kind) {
		if (url == null) {
			return null;
		}
		String bare = url.startsWith("http://") ? url.substring(7) : url;
		for (Enumeration e = App.getInstance().getCache().elements(); e.hasMoreElements(); ) {
			KeyRecord record = (KeyRecord) e.nextElement();
			Object[] meta = record.children;
			if (meta != null && bare.equals(meta[0])) {
				// meta must hold {bare address, Long time}; any other type there throws.
				long time = ((Long) meta[1]).longValue();
				// Only kind 1 checks the ttl, counted in seconds from meta[1] in milliseconds. A
				// time of 0 never expires. For example, time 1000000 and count 60 stay valid until
				// 1060000.
				if (kind != 1 || time == 0L || time + record.count * 1000L > System.currentTimeMillis()) {
					return record;
				}
			}
		}
		return null;
	}

	/**
	 * The speed-dial icon request (kind 97): the template of ShortcutManager with one entry
	 * ([4] name) for each URL that still needs its icon.
	 */
	public static KeyRecord getRoot() {
		KeyRecord root = ShortcutManager.createDefaultModel();
		Vector names = ShortcutManager.getInstance().pendingNames;
		KeyRecord last = null;
		for (int i = 0; i < names.size(); ++i) {
			// The first name fills the root's own entry; each later name gets the entry of a fresh
			// model. With no names, the root goes out with its default entry untouched.
			KeyRecord entry = i == 0 ? PageLoader.getChild(root, 0) : PageLoader.getChild(ShortcutManager.createDefaultModel(), 0);
			PageLoader.getChild(entry, 3).payload = names.elementAt(i);
			// Entries are chained through parent, as repeated fields are read and written.
			if (last != null) {
				last.parent = entry;
			}
			last = entry;
		}
		return root;
	}

	// cloud download messages (DownloadScreen, "UCLX" type 1)

	/**
	 * The answer: [1] list {[1] repeated item {[1] task id, [2] state, [3] kind, [4] name, [5] url,
	 * [6] cookie, [7] referer, [8] file name, [9] size, [10] start time, [11] eta, [12] flags,
	 * [13] progress, [14] -, [15] -, [16] size text}, [2] next url, [3] {[1] path, [2] base},
	 * [4] name}, [2] repeated result {[1] -, [2] code, [3] task id, [4] file name, [5] count}.
	 * DownloadScreen reads [4] to [8] of an item, the path, the base and a result's file name as
	 * bytes (13, nodeString), the other texts as strings (12).
	 */
	public static KeyRecord readRoot() {
		Object[] item = new Object[16];
		for (int i = 0; i < 16; ++i) {
			// Field number is i + 1. Fields 2, 3 and 9 to 15 are integers (1), fields 4 to 8 are
			// bytes (13), and the rest are strings (12).
			item[i] = value(i + 1, i == 1 || i == 2 || (i >= 8 && i <= 14) ? (byte) 1 : i >= 3 && i <= 7 ? (byte) 13 : (byte) 12);
		}
		return root(new Object[]{
				message(1, (byte) 1, new Object[]{message(1, (byte) 3, item), value(2, (byte) 12),
						message(3, (byte) 1, new Object[]{value(1, (byte) 13), value(2, (byte) 13)}), value(4, (byte) 12)}),
				message(2, (byte) 3, new Object[]{value(1, (byte) 1), value(2, (byte) 1), value(3, (byte) 12), value(4, (byte) 13),
						value(5, (byte) 1)})});
	}

	/**
	 * The request: [1] repeated task (the chain starting at first).
	 */
	public static KeyRecord wrapRecord(KeyRecord first) {
		return root(new Object[]{first});
	}

	/**
	 * A task: [1] id, [2] type (1 list, 2 file, 3 state, 4 name, 5 size, 6 url), [3] name,
	 * [4] url, [5] cookie, [6] referer, [7] file name, [8] size, [9] size on the phone,
	 * [10] state, [11] count.
	 */
	private static KeyRecord task(String id, int type, String name, Object url, byte[] cookie, byte[] referer, byte[] fileName,
			long size, long localSize, int state, int count) {
		// Sizes are cut to int, so 3000000000 bytes would be sent as a negative number.
		Object[] values = new Object[]{id, new Integer(type), name, url, cookie, referer, fileName,
				new Integer((int) size), new Integer((int) localSize), new Integer(state), new Integer(count)};
		// One type per value, in the same order as values.
		byte[] types = new byte[]{12, 1, 12, 13, 13, 13, 13, 1, 1, 1, 1};
		Object[] fields = new Object[values.length];
		for (int i = 0; i < values.length; ++i) {
			KeyRecord field = value(i + 1, types[i]);
			field.payload = values[i];
			fields[i] = field;
		}
		// Each task is field 1 of the request, repeated through the parent chain that wrapRecord's
		// caller builds.
		return message(1, (byte) 3, fields);
	}

	public static KeyRecord newRootRecord(String id, String name, String url, int count) {
		return task(id, 1, name, StringUtil.toBytes(url), null, null, null, 0, 0, 0, count);
	}

	public static KeyRecord newFileRecord(String id, byte[] url, byte[] cookie, byte[] referer, byte[] fileName, long size,
			long localSize, int state) {
		return task(id, 2, null, url, cookie, referer, fileName, size, localSize, state, 0);
	}

	public static KeyRecord newStateRecord(String id, String name, byte state) {
		return task(id, 3, name, null, null, null, null, 0, 0, state, 0);
	}

	public static KeyRecord newNameRecord(String id, String name) {
		return task(id, 4, name, null, null, null, null, 0, 0, 0, 0);
	}

	public static KeyRecord newSizeRecord(String id, String name) {
		return task(id, 5, name, null, null, null, null, 0, 0, 0, 0);
	}

	public static KeyRecord newUrlRecord(String id, String name, byte[] fileName) {
		return task(id, 6, name, null, null, null, fileName, 0, 0, 0, 0);
	}

	// server commands on pages

	/**
	 * "show_model": the server's message in a modal box.
	 */
	public static void showModel(Page page, String text) {
		if (StringUtil.isNotEmpty(text)) {
			App.getInstance().showMessage(text);
		}
	}

	public static void showDownloadPrompt(Page page, int flags) {
		downloadPrompt = flags;
	}

	/**
	 * "foldstart": a toggle row with the title, then the fold's block (closed by "foldend").
	 */
	public static void showFold(Page page, String frontImage, String backImage, String title, int closed, int width) {
		Pane.addToggle(page, title, frontImage, closed == 0);
		page.beginBlock();
	}

	public static void showPageTransition(Page page, String effect) {
		pageTransition = effect;
	}

	/**
	 * "ucfocus": the element index to focus when the page is shown.
	 */
	public static void showFocus(Page page, String index) {
		page.focusIndex = StringUtil.parseInt(index);
	}

	public final int getCurrentIndex() {
		return this.currentIndex;
	}

	public final void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	public final Image getIcon() {
		return SettingsStore.getLargeImage(8);
	}

	/**
	 * The search box's engines (menuItems), once the server's entry "search_list" is there:
	 * "title=address,...", the search words being added to the end of the address.
	 */
	public final void loadEngines() {
		byte[] data;
		// Engines are read only while the list is empty, so a later "search_list" is not picked up
		// until menuItems is cleared.
		if (menuItems.size() > 0 || (data = decodeBytes(ResourceCache.lookup("search_list"))) == null) {
			return;
		}
		String[] rows = StringUtil.split(StringUtil.bytesToString(data), ",");
		for (int i = 0; i < rows.length; ++i) {
			int split = rows[i].indexOf('=');
			if (split > 0) {
				menuItems.addElement(new Object[]{rows[i].substring(0, split).trim(), rows[i].substring(split + 1).trim(), getIcon()});
			}
		}
	}

	/**
	 * The search address of the engine chosen in the search box for the words; null without engines.
	 */
	public final String searchAddress(String words) {
		loadEngines();
		if (menuItems.size() == 0) {
			return null;
		}
		// An unset (-1) or stale index falls back to the first engine.
		int engine = currentIndex < 0 || currentIndex >= menuItems.size() ? 0 : currentIndex;
		return ((Object[]) menuItems.elementAt(engine))[1] + StringUtil.encodeValue(words);
	}

	/**
	 * A row (element 60) per link of the light page stored under key.
	 */
	public final void addPageLink(Page page, String key, Object app) {
		byte[] data = decodeBytes(ResourceCache.lookup(key));
		if (data == null) {
			return;
		}
		KeyRecord template = getPageRecords();
		try {
			PageLoader.readMessage(new DataInputStream(new ByteArrayInputStream(data)), template);
			int width = App.getInstance().getWidth();
			String title = resolve(PageLoader.getChild(template, 0), null);
			if (StringUtil.isNotEmpty(title)) {
				appendHeader(page, title);
			}
			// Links are chained through parent; a single link has a null parent.
			for (KeyRecord link = PageLoader.getChild(template, 1); link != null; link = link.parent) {
				String label = resolve(PageLoader.getChild(link, 0), null);
				if (StringUtil.isNotEmpty(label)) {
					appendLinkRow(page, resolve(PageLoader.getChild(link, 1), null), resolveBytes(PageLoader.getChild(link, 2)), label, 0,
							width);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A link row (element 60): {label, href, icon bytes}.
	 */
	public static void appendLinkRow(Page page, String href, Object icon, String label, int style, int width) {
		Pane.addElement(page, 60, width, Pane.defaultRowHeight(), new Object[]{label, href, icon});
	}

	public static void appendHeader(Page page, String text) {
		page.beginBlock();
		page.addText(text);
		page.endBlock();
	}

	/**
	 * A bookmark row (element 59) for BookmarkPage.bookmarks[index].
	 */
	public static void addListItem(Page page, int index, int row) {
		Pane.addElement(page, 59, App.getInstance().getWidth(), Pane.defaultRowHeight(), new Object[]{new Integer(index), new Integer(row)});
	}

	/**
	 * Opens the link of a row (element 60).
	 */
	public final void openRow(Page page, byte[] element, Object record) {
		// The record is the row built by appendLinkRow, with the href at index 1.
		String href = (String) ((Object[]) record)[1];
		if (StringUtil.isNotEmpty(href)) {
			App app = App.getInstance();
			app.openUrl(href, 0, 0, app.getCurrentPane());
		}
	}

	public final void drawItem(OffsetGraphics g, Page page, byte[] element, int[] rect, Object record) {
		Object[] row = (Object[]) record;
		Pane.paintListRow(g, rect, SettingsStore.colorTable[250], iconOf(row[2]), null, (String) row[0], page.equalsValue(record));
	}

	/**
	 * Flags of a row: bit 0 when its link is in the resource list.
	 */
	public static long[] flagsFor(Page page, byte[] element) {
		Object record = page.valueAt(element);
		String href = record instanceof Object[] ? (String) ((Object[]) record)[1] : null;
		// Kind 0 ignores the ttl, so an expired entry still sets the bit.
		return new long[]{findCached(href, 0) != null ? 1L : 0L};
	}

	private static Image iconOf(Object data) {
		if (!(data instanceof byte[])) {
			return null;
		}
		// Icons are keyed by array identity, because arrays inherit Object.equals and hashCode.
		// The same bytes in a new array are decoded again.
		Image image = (Image) icons.get(data);
		if (image == null) {
			try {
				image = Image.createImage((byte[]) data, 0, ((byte[]) data).length);
				// A failed decode is not stored, so it is tried again on every paint.
				icons.put(data, image);
			} catch (Exception e) {
			}
		}
		return image;
	}

	/**
	 * Drops the row icons (the page stack grew).
	 */
	public static void reset() {
		icons.clear();
	}

	/**
	 * After a paint: keeps at most 16 row icons.
	 */
	public static void release() {
		// Past 16 icons the whole table is dropped rather than trimmed, and icons are decoded
		// again as rows are painted.
		if (icons.size() > 16) {
			icons.clear();
		}
	}
}
