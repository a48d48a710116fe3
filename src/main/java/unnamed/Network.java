package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request and its thread: a page load, a file download for DownloadScreen, or (as the
 * pendingChild of a page load) the images and stylesheets the parsers hand over with dispatch.
 * A page for an http(s) URL goes straight to the site when SettingsStore.proxyMode is 1 (or the
 * caller set loadMode 1), and the WML/XHTML body is parsed by PageLoader.load; otherwise (0, the
 * default) the request goes to the
 * proxy server at Config.proxyUrl and the answer is the record stream PageLoader.readResponse
 * reads. The statics open connections, run the start-up config sync, and keep the usage
 * statistics, sent to Config.statUrl while the server's stat_switch is 1.
 */
public final class Network implements Runnable {
	// Statistic keys. 100..119 are the counters; 105 and 106 are the speeds read back by
	// DownloadScreen and Uploader.
	public static final int STAT_QUEUED = 100;
	public static final int STAT_RESTORED = 101;
	public static final int STAT_REFRESH = 102;
	public static final int STAT_BYTES = 103;
	public static final int STAT_PAGES = 104;
	public static final int STAT_SPEED = 105;
	public static final int speedStat = 106;
	public static final int counterStat = 107;
	public static final int bytesSentStat = 108;
	public static final int errorCode = 109;
	public static final int pendingKey = 110;
	public static final int statisticKey = 111;
	public static final int installCounter = 112;
	public static final int sizeUnder20k = 113;
	public static final int size20kTo50k = 114;
	public static final int size50kTo100k = 115;
	public static final int size100kTo200k = 116;
	public static final int sizeOver200k = 117;
	public static final int STAT_DOWNLOADS = 118;

	/** Counters for the keys 100..119. */
	public static long[] counters = new long[20];
	/** Speed-dial visits: [type][slot]. */
	public static int[][] shortCounters = new int[3][9];
	/** Speed-dial state changes: [state][slot]. */
	public static int[][] byteCounters = new int[2][9];
	/** 1 while statistics are kept ("statistic_switch"); saved in the settings record. */
	public static byte statisticSwitch = 1;
	/** 1 while statistics are sent ("stat_switch"); saved in the settings record. */
	public static byte statSwitch = 0;
	/** 1 when the page request carries the phone's own User-Agent ("x_ua_switch"). */
	public static byte xuaSwitch = 0;
	/** Statistic updates not yet sent. */
	public static int pendingCount = 0;
	/** "upload_href|serial|ip,port,path" from the page command set_para, for Uploader. */
	public static String sessionInfo = null;

	/**
	 * One timer and one pending load for all instances; a new scheduleLoad drops the last one.
	 */
	private static Timer loadTimer = null;
	private static TimerTask scheduledLoad = null;

	// request
	public String currentUrl = null;
	public String previousUrl = null;
	public String[] paramNames = null;
	public String[] paramValues = null;
	public byte sliceIndex = 0;
	public boolean refresh = false;
	/** A reload: the page takes the place of the one shown, not a new place in the history. */
	public boolean reload = false;
	public boolean forwardAfter = false;
	public boolean extraParamsSet = false;
	public Page page = null;
	public byte[] cacheKey = null;
	public int cacheKeyLength = 0;
	public String encoding = null;
	/** The id of the WML card to show, from the URL's "#card"; null shows the first card. */
	public String baseHref = null;
	public RecordStore2 stringTable = null;
	/**
	 * 1 is POST; any other value sends the parameters in the query string (loadDirect).
	 */
	private int method = 0;
	/** The form's enctype as HtmlTagHandler stores it: 1 multipart/form-data, 0 urlencoded, -1 none. */
	private int enctype = -1;
	private Uploader uploader = null;
	/** The page whose form this request sends: its photos (Page.photos) go with the files. */
	public Page formPage = null;

	// progress
	/** 1 direct, 2 through the proxy server; left 0, a page load follows SettingsStore.proxyMode. */
	public int loadMode = 0;
	/** 2 reads resource chunks in 8 KB steps, 1 in 2 KB steps. */
	public int bufferMode = 1;
	/** 0 idle, 1 connecting, 2 receiving the page, 3 page done. */
	public int loadState = 0;
	/** sizes[0]: bytes read from the connection. */
	public int[] sizes = new int[1];
	public int refreshDelay = 0;
	public int bytesLoaded = 0;
	public int updateCount = 0;
	/** Download task: bit 1 deletes the partial file when it stops. */
	public int flags = 0;

	// sub-requests
	public Network pendingChild = null;
	public Vector subRequests = null;
	/**
	 * Guards subRequests and wakes the child thread waiting in runSubRequests.
	 */
	public Object lock = new Object();
	/** 1 once the parser is done (the child may finish), 2 when the child has finished. */
	public int syncState = 0;

	private App app;
	private Pane pane;
	private DownloadScreen downloads;
	private DownloadItem item;
	private Network parent;
	private boolean cancelled = false;
	private boolean shown = false;
	private String progressText = null;
	private HttpConnection connection = null;
	private Timer pollTimer = null;

	/**
	 * A download of item for DownloadScreen.
	 */
	public Network(App app, Pane pane, DownloadScreen downloads, DownloadItem item) {
		this.app = app;
		this.pane = pane;
		this.downloads = downloads;
		this.item = item;
		this.currentUrl = item.url;
	}

	/**
	 * A page load. request is a FormParams entry (0 url, 5/6 parameter names and values, 9
	 * {container, method, action, enctype}, 14 the Uploader of the form's files);
	 * page receives the content and keeps the request as its attributes (saved with it; Uploader
	 * takes a page that has them).
	 */
	public Network(App app, Pane pane, Page page, Object[] request) {
		this.app = app;
		this.pane = pane;
		this.page = page;
		if (page != null) {
			page.attributes = request;
		}
		this.currentUrl = (String) request[0];
		this.paramNames = (String[]) request[5];
		this.paramValues = (String[]) request[6];
		// Without request[9] the method stays 0 (GET) and enctype stays -1.
		if (request[9] != null) {
			this.method = ((int[]) request[9])[1];
			this.enctype = ((int[]) request[9])[3];
		}
		this.uploader = (Uploader) request[14];
	}

	/**
	 * A child has no pane or item; run() sends it to runSubRequests because parent is set.
	 * subRequests is created only here.
	 */
	private Network(Network parent) {
		this.parent = parent;
		this.app = parent.app;
		this.page = parent.page;
		this.encoding = parent.encoding;
		this.loadMode = parent.loadMode;
		this.subRequests = new Vector();
	}

	public final void start() {
		// Only a page load with a pane registers as the pane's active task; downloads do not.
		if (this.item == null && this.pane != null) {
			this.pane.setActiveEffect(this);
		}
		this.fetch(false);
	}

	/**
	 * Runs the request on the calling thread when inline is true, else on a new thread. A
	 * cancelled request starts again.
	 */
	public final void fetch(boolean inline) {
		// Cleared first, so a cancelled instance can be fetched again.
		this.cancelled = false;
		if (inline) {
			this.run();
		} else {
			new Thread(this).start();
		}
	}

	public final void run() {
		// parent is tested first: a child also has a null item and would otherwise run as a page
		// load.
		if (this.parent != null) {
			this.runSubRequests();
		} else if (this.item != null) {
			this.runDownload();
		} else {
			this.runPage();
		}
	}

	public final boolean isActive() {
		return !this.cancelled;
	}

	public final boolean isRunning() {
		// A child stops once its parent is cancelled, even if it was not cancelled itself.
		return !this.cancelled && this.loadState != 3 && (this.parent == null || this.parent.isActive());
	}

	public final boolean isPending() {
		return !this.cancelled && (this.loadState == 1 || this.loadState == 2);
	}

	public final void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
		if (cancelled) {
			// Closing the connection wakes a thread blocked in a read.
			StringUtil.closeQuietly(this.connection);
			synchronized (this.lock) {
				// Wakes a child waiting on the lock, so it sees the cancel without waiting for its
				// timeout.
				this.lock.notifyAll();
			}
		}
	}

	public final void cancel() {
		this.setCancelled(true);
		if (this.pendingChild != null) {
			// The child is cancelled too; setCancelled alone leaves it running.
			this.pendingChild.cancel();
		}
	}

	public final void setStatus(String text) {
		this.progressText = text;
	}

	public final void setProgress(String text) {
		this.progressText = text;
		if (this.pane != null) {
			this.pane.setTitle(text, 1);
		}
	}

	/**
	 * Timer tick while a page loads: shows the bytes read so far in the pane's status box.
	 */
	public final void poll() {
		if (this.pane != null && this.isPending()) {
			// Bytes to whole KB: 5000 bytes shows as "4k".
			int total = this.sizes[0] + (this.pendingChild == null ? 0 : this.pendingChild.bytesLoaded);
			this.pane.setTitle(this.progressText != null ? this.progressText : (total >> 10) + "k", 1);
			this.pane.requestRepaint();
		}
	}

	public final void notifyStatus(int state) {
		if (this.pane != null) {
			this.pane.setState(state);
		}
	}

	/**
	 * Called by the parser as it starts writing the page: from here on the page is shown.
	 */
	public final void retryLoad() {
		// showPage runs only once per load, as it checks shown.
		this.loadState = 2;
		this.showPage();
	}

	public final void stopLoading() {
		this.loadState = 3;
		++this.updateCount;
		if (this.app != null) {
			this.app.requestRepaint();
		}
	}

	/**
	 * Hands a sub-request of the parser to the child task. request is {int[]{kind[, slot]}, url}:
	 * kind 1 image for the resource slot, 2 stylesheet, 3/4 ad. For kinds 2..4 the handler waits on
	 * its own monitor and is notified when the request is done. cache allows the memory cache.
	 * Returns false when nothing was queued; no image is fetched while images are off
	 * (SettingsStore.imageMode 0).
	 */
	public final boolean dispatch(Object[] request, BaseElementHandler handler, boolean cache) {
		// && binds tighter than ||: the imageMode test applies only to kind 1 images.
		if (this.cancelled || request == null || request[1] == null || ((int[]) request[0])[0] == 1 && SettingsStore.imageMode == 0) {
			return false;
		}
		Network child;
		// Locked so two parser calls cannot both create a child; one child serves all sub-requests
		// of a load, in the order queued.
		synchronized (this) {
			if ((child = this.pendingChild) == null) {
				this.pendingChild = child = new Network(this);
				child.bufferMode = this.bufferMode;
				new Thread(child).start();
			}
		}
		synchronized (child.lock) {
			child.subRequests.addElement(new Object[]{request, handler, new Boolean(cache)});
			// notify, not notifyAll: only the child thread waits on this lock.
			child.lock.notify();
		}
		return true;
	}

	private void runSubRequests() {
		while (true) {
			Object[] job = null;
			synchronized (this.lock) {
				if (this.subRequests.size() > 0) {
					job = (Object[]) this.subRequests.elementAt(0);
					this.subRequests.removeElementAt(0);
				} else if (this.syncState == 1 || !this.isRunning()) {
					break;
				} else {
					try {
						// The timeout re-checks syncState and isRunning at least every 500 ms, as
						// they may change without a notify.
						this.lock.wait(500L);
					} catch (InterruptedException e) {
					}
					continue;
				}
			}
			// Run outside the lock so the parser can keep queuing while this fetch blocks.
			this.runSubRequest((Object[]) job[0], (BaseElementHandler) job[1], ((Boolean) job[2]).booleanValue());
		}
		// Handlers still waiting are released.
		synchronized (this.lock) {
			for (int i = 0; i < this.subRequests.size(); ++i) {
				releaseHandler((BaseElementHandler) ((Object[]) this.subRequests.elementAt(i))[1]);
			}
			this.subRequests.removeAllElements();
			// 2 tells the parent the child has finished and holds no more jobs.
			this.syncState = 2;
		}
	}

	private void runSubRequest(Object[] request, BaseElementHandler handler, boolean cache) {
		int[] kind = (int[]) request[0];
		String url = (String) request[1];
		try {
			if (url.indexOf("://") == -1 && this.page != null && this.page.urlParts != null) {
				// A page-relative address.
				url = StringUtil.resolveUrl(this.page.urlParts, url);
			}
			// Other schemes are skipped, but the finally still releases the handler.
			if (this.isRunning() && (url.startsWith("http://") || url.startsWith("https://"))) {
				if (kind[0] == 1) {
					byte[] data = this.fetchBytes(url, cache ? 1 : 0);
					if (data != null && this.page != null) {
						this.page.bytecodeTable.storeIfSlotFree(kind[1], data);
						++this.updateCount;
					} else {
						// Also counts a fetched image that has no page to go into.
						recordStat(errorCode, 1L, true);
					}
				} else if (kind[0] == 2 && handler instanceof HtmlTagHandler) {
					byte[] data = this.fetchBytes(url, 0);
					if (data != null) {
						((HtmlTagHandler) handler).recordEntry(url, new String(data, this.encoding == null ? "UTF-8" : this.encoding));
					}
				}
			}
		} catch (Throwable e) {
		} finally {
			// Image handlers do not wait, so only kinds 2..4 are released; 3 and 4 fetch nothing
			// here and are only released.
			if (kind[0] != 1) {
				releaseHandler(handler);
			}
		}
	}

	private static void releaseHandler(BaseElementHandler handler) {
		if (handler != null) {
			synchronized (handler) {
				handler.notifyAll();
			}
		}
	}

	/**
	 * GETs url and returns the body, or null on a failure or a non-200 answer. With cacheType 1
	 * the body is kept in (and served from) ResourceCache under the hash of the URL.
	 */
	private byte[] fetchBytes(String url, int cacheType) throws IOException {
		Long key = cacheType != 0 ? new Long(url.hashCode()) : null;
		Object[] cached;
		if (key != null && (cached = ResourceCache.getCached(key)) != null) {
			ResourceCache.releaseEntry(key);
			return (byte[]) cached[0];
		}
		HttpConnection c = null;
		InputStream in = null;
		try {
			c = openUrl(url, null, this.page == null ? null : this.page.url);
			// Stored so setCancelled can close it and wake a blocked read.
			this.connection = c;
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			int[] counter = new int[1];
			in = openStream(c, counter);
			// getLength() is -1 when the server sends no length; the buffer then starts at 4096
			// bytes.
			byte[] data = readAll(in, (int) c.getLength());
			this.bytesLoaded += counter[0];
			if (key != null && ResourceCache.canCache(cacheType, data)) {
				// Kept for 600000 ms, which is ten minutes.
				ResourceCache.putCached(cacheType, key, data, 600000L, url);
			}
			return data;
		} finally {
			StringUtil.closeQuietly(in);
			StringUtil.closeQuietly(c);
			this.connection = null;
		}
	}

	private static byte[] readAll(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 4096);
		byte[] buf = new byte[2048];
		int n;
		while ((n = in.read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- page load

	private void runPage() {
		this.loadState = 1;
		// Reset per run, so a load started again counts from zero.
		this.sizes[0] = 0;
		this.shown = false;
		this.pendingChild = null;
		this.notifyStatus(1);
		this.pollTimer = new Timer();
		// First tick after 500 ms, then every 500 ms; cancelled in finally.
		this.pollTimer.schedule(new TaskRunner(0, this), 500L, 500L);
		String url = this.currentUrl;
		try {
			if (this.page == null) {
				this.page = this.app.createPage();
			}
			// Other addresses load nothing but are still remembered as a visit. loadMode 2 lets a
			// non-http address go to the proxy server.
			if (StringUtil.isNotEmpty(url) && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("u:") || this.loadMode == 2)) {
				// "u:" names a page of the proxy server itself, as do the cloud service's addresses
				// (mode 2, App.openUrl "ext:wo:")
				if (!url.startsWith("u:") && (this.loadMode == 1 || this.loadMode == 0 && SettingsStore.proxyMode == 1)) {
					this.loadDirect(url);
				} else {
					this.loadThroughProxy(url);
				}
				// Counted only when the load returned without an exception.
				recordStat(STAT_PAGES, 1L, true);
			}
			if (!this.cancelled && this.app != null) {
				this.app.rememberVisit(this.page);
				// a page may bring the bookmark list (the page command favorec)
				BookmarkPage.applyPendingData();
			}
		} catch (Throwable e) {
			// Nothing is shown for a failure after a cancel.
			if (!this.cancelled && this.app != null) {
				this.app.showMessage(ResourceCache.getString(149));
			}
		} finally {
			this.pollTimer.cancel();
			this.pollTimer = null;
			this.loadState = 3;
			this.progressText = null;
			// Pane state 0 cancels its active task, so the follow-up is scheduled after it.
			boolean stopped = this.cancelled;
			if (this.pane != null) {
				this.pane.setTitle(null, 0);
			}
			this.notifyStatus(0);
			if (this.app != null) {
				this.app.requestRepaint();
			}
			// A cancelled load schedules no follow-up; a failure in it is dropped so the finally
			// still completes.
			if (!stopped) {
				try {
					this.scheduleFollowUp();
				} catch (Throwable e) {
				}
			}
		}
	}

	private void loadDirect(String url) throws IOException {
		// Children created from here on copy loadMode in their constructor.
		this.loadMode = 1;
		HttpConnection c = null;
		ByteCountingInputStream in = null;
		PageLoader loader = null;
		try {
			String referer = this.previousUrl;
			byte[] body = null;
			String query = encodeParams(this.paramNames, this.paramValues);
			boolean multipart = this.method == 1 && this.enctype == 1;
			if (this.method == 1) {
				body = StringUtil.toBytes(query == null ? "" : query);
			} else if (query != null) {
				url = url + (url.indexOf('?') == -1 ? "?" : "&") + query;
			}
			// Redirects are followed, at most five.
			for (int redirects = 0; ; ++redirects) {
				// Multipart is sent only on the first request; each redirect goes out as a GET,
				// since body is cleared.
				if (multipart && redirects == 0) {
					// A form with files: HtmlTagHandler writes the parts.
					c = openUrl(url, null, referer);
					c.setRequestMethod(HttpConnection.POST);
					c.setRequestProperty("Content-Type", "multipart/form-data; boundary=FlPm4LpSXsE");
					OutputStream out = c.openOutputStream();
					HtmlTagHandler.writeMultipart(this.paramNames, this.paramValues, this.encoding == null ? "UTF-8" : this.encoding, out,
							this.formPage, this);
					out.close();
				} else {
					c = openUrl(url, body, referer);
				}
				this.connection = c;
				int code = c.getResponseCode();
				String location = c.getHeaderField("Location");
				// At most five redirects are followed; a sixth 3xx is taken as the answer and
				// parsed. Other non-2xx codes are not rejected here.
				if (code >= 300 && code < 400 && location != null && redirects < 5) {
					StringUtil.closeQuietly(c);
					// Location may be relative; it is resolved against the address just requested.
					url = StringUtil.resolveUrl(new StringUtil(url), location);
					body = null;
					continue;
				}
				break;
			}
			this.currentUrl = url;
			this.baseHref = url.indexOf('#') == -1 ? null : url.substring(url.indexOf('#') + 1);
			this.cacheKey = StringUtil.toBytes(url);
			this.cacheKeyLength = this.cacheKey.length;
			String type = c.getType();
			this.encoding = charsetOf(type);
			int mode = 0;
			// wml gives mode 6, html mode 2; other text/ or xml types and a missing type keep mode
			// 0.
			if (type != null) {
				type = type.toLowerCase();
				if (type.indexOf("wml") != -1) {
					mode = 6;
				} else if (type.indexOf("html") != -1) {
					mode = 2;
				} else if (!type.startsWith("text/") && type.indexOf("xml") == -1) {
					// A file, not a page: the download list fetches it, so the body is left unread.
					this.app.startDownload(this.pane, new String[]{url, referer, null, null, null, null, null, null}, (byte) 0);
					return;
				}
			}
			this.page.setUrl(url);
			// Sized from Content-Length: 7000 bytes gives 7000 / 7 + 16 = 1016.
			this.stringTable = c.getLength() > 0 ? new RecordStore2((int) (c.getLength() / 7) + 16) : new RecordStore2();
			in = openStream(c, this.sizes);
			loader = new PageLoader(this.app, this.pane, this.page, new DataInputStream(in), in);
			loader.currentPage = this;
			int result = loader.load(mode);
			if (result == -1) {
				// Not a page: the file is handed to the download list.
				this.app.startDownload(this.pane, new String[]{url, referer, null, null, null, null, null, null}, (byte) 0);
			} else {
				this.showPage();
			}
		} finally {
			// The loader is closed before the stream and connection it reads from.
			if (loader != null) {
				loader.close();
			}
			StringUtil.closeQuietly(in);
			StringUtil.closeQuietly(c);
			this.connection = null;
		}
	}

	/**
	 * The page request to the proxy server: "UCLX", version 2, type 2, ten zero bytes, then the
	 * gzip of the message (field numbers in brackets): [1] url, [2] method (1 POST), [3] repeated
	 * parameter {[1] name, [2] value}, [4] referer, [5] screen width, [6] screen height, [7]
	 * repeated fixed64 key of an image this site already has in the memory cache, [8] device id,
	 * [9] User-Agent (with x_ua_switch on), [10] session key, [11] extra parameters
	 * (ucweb_ext_param), [12] 0 when the page is wanted without images (SettingsStore.imageMode).
	 * The answer is the record stream of PageLoader.readResponse.
	 */
	private void loadThroughProxy(String url) throws IOException {
		// bufferMode 2 reads resource chunks in 8 KB steps for this load.
		this.loadMode = 2;
		this.bufferMode = 2;
		HttpConnection c = null;
		OutputStream out = null;
		ByteCountingInputStream in = null;
		PageLoader loader = null;
		try {
			Config.initServers();
			if (this.uploader != null && this.uploader.hasPendingFiles()) {
				// The form's files go to the upload service first; the fields name them.
				this.uploader.uploadAll(this, this.formPage);
			}
			byte[] frame = buildFrame(2, this.buildPageRequest(url));
			String[] server = splitServer(Config.proxyUrl);
			// The proxy server is always reached over plain http.
			c = openConnection("http://", server[0], server[1]);
			this.connection = c;
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/octet-stream");
			(out = c.openOutputStream()).write(frame);
			// Counted once written, even when the answer then fails.
			recordStat(bytesSentStat, frame.length, true);
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				// A non-200 answer reaches runPage's catch, which shows the error message.
				throw new IOException();
			}
			this.currentUrl = url;
			// Unlike a direct load, the whole URL is kept here, not only the part after '#'.
			this.baseHref = url;
			this.cacheKey = StringUtil.toBytes(url);
			this.cacheKeyLength = this.cacheKey.length;
			this.page.setUrl(url);
			in = openStream(c, this.sizes);
			loader = new PageLoader(this.app, this.pane, this.page, new DataInputStream(in), in);
			loader.currentPage = this;
			loader.setState(new Object[]{new Hashtable(), new Hashtable()});
			// The page is shown before the answer is read, so it fills in as records arrive.
			this.loadState = 2;
			this.showPage();
			loader.readResponse();
			loader.flushPage();
		} finally {
			if (loader != null) {
				loader.close();
			}
			StringUtil.closeQuietly(out);
			StringUtil.closeQuietly(in);
			StringUtil.closeQuietly(c);
			this.connection = null;
		}
	}

	private KeyRecord buildPageRequest(String url) {
		Vector fields = new Vector();
		fields.addElement(field(1, 12, url));
		fields.addElement(field(2, 1, new Integer(this.method)));
		KeyRecord params = null;
		if (this.paramNames != null) {
			// Built from the last index down, so the head is index 0 and each parent link leads to
			// the next parameter.
			for (int i = this.paramNames.length - 1; i >= 0; --i) {
				KeyRecord param = Config.createNode(3, (byte) 3, (byte) 14, new Object[]{
						field(1, 12, this.paramNames[i]),
						field(2, 12, this.paramValues == null || i >= this.paramValues.length ? "" : this.paramValues[i])});
				param.parent = params;
				params = param;
			}
		}
		if (params != null) {
			fields.addElement(params);
		}
		fields.addElement(field(4, 12, this.previousUrl));
		if (this.app != null) {
			fields.addElement(field(5, 1, new Integer(this.app.getWidth())));
			fields.addElement(field(6, 1, new Integer(this.app.getHeight())));
		}
		long[] keys = ResourceCache.findMatchingKeys(url);
		KeyRecord keyChain = null;
		// Same backwards build as the parameters: keys[0] heads the chain.
		for (int i = keys.length - 1; i >= 0; --i) {
			KeyRecord key = field(7, 10, new Long(keys[i]));
			key.kind = 3;
			key.parent = keyChain;
			keyChain = key;
		}
		if (keyChain != null) {
			fields.addElement(keyChain);
		}
		fields.addElement(field(8, 12, Config.deviceId));
		// The User-Agent goes with the page request only while x_ua_switch is 1.
		if (xuaSwitch == 1) {
			fields.addElement(field(9, 12, SettingsStore.userAgent));
		}
		fields.addElement(field(10, 12, SettingsStore.sessionKey));
		fields.addElement(field(11, 12, Config.getExtraParam(url)));
		fields.addElement(field(12, 1, new Integer(SettingsStore.imageMode)));
		Object[] children = new Object[fields.size()];
		fields.copyInto(children);
		KeyRecord root = new KeyRecord();
		root.state = 14;
		root.payload = children;
		return root;
	}

	private static KeyRecord field(int number, int type, Object value) {
		KeyRecord node = Config.createNode(number, (byte) 1, (byte) type, null);
		node.payload = value;
		return node;
	}

	private void showPage() {
		// A page already in the pane is not added again; a reload takes the current page's place.
		if (!this.shown && this.pane != null && this.page != null) {
			this.shown = true;
			if (this.pane.indexOf(this.page) == -1) {
				if (this.reload) {
					this.pane.replaceCurrent(this.page);
				} else {
					this.pane.pushPage(this.page);
				}
			}
		}
	}

	/**
	 * A WML timer, onenterforward or meta refresh (set by PageLoader.handleTimers) loads the next
	 * page: currentUrl is "delay;url" for a timer, with the delay in whole seconds.
	 */
	private void scheduleFollowUp() {
		if ((!this.refresh && !this.forwardAfter) || StringUtil.isEmpty(this.currentUrl)) {
			return;
		}
		String target = this.currentUrl;
		int delay = 0;
		int separator = target.indexOf(';');
		if (separator > 0 && !target.startsWith("http")) {
			delay = StringUtil.parseInt(target.substring(0, separator).trim()) * 1000;
			target = target.substring(separator + 1).trim();
		}
		// refreshDelay, in whole seconds, takes precedence over a delay in the URL.
		if (this.refreshDelay > 0) {
			delay = this.refreshDelay * 1000;
		}
		// Cleared so the next page schedules a follow-up only if it sets these again.
		this.forwardAfter = false;
		this.refresh = false;
		this.previousUrl = this.page == null ? null : this.page.url;
		final Network next = new Network(this.app, this.pane, this.app.createPage(),
				FormParams.makeEntry(target, 0, null, null, 0, 0, this.paramNames, this.paramValues, null, null, null));
		next.previousUrl = this.previousUrl;
		next.sliceIndex = this.sliceIndex;
		scheduleLoad(next, delay);
	}

	/**
	 * Drops a timed load not yet run, then, for a Network, starts it after delay ms. PageLoader
	 * calls it with the URL of a page that has a timer, which clears the timer of the page before.
	 */
	public static synchronized void scheduleLoad(Object load, int delay) {
		if (scheduledLoad != null) {
			scheduledLoad.cancel();
			scheduledLoad = null;
		}
		// Any other argument only cancels the pending load.
		if (load instanceof Network) {
			final Network next = (Network) load;
			if (loadTimer == null) {
				loadTimer = new Timer();
			}
			scheduledLoad = new TimerTask() {
				public void run() {
					next.start();
				}
			};
			// A delay of 0 or less runs after 1 ms.
			loadTimer.schedule(scheduledLoad, delay > 0 ? delay : 1);
		}
	}

	// ---------------------------------------------------------------- downloads

	private void runDownload() {
		DownloadItem item = this.item;
		HttpConnection c = null;
		InputStream in = null;
		OutputStream out = null;
		this.loadState = 1;
		try {
			this.downloads.setState(item, (byte) 0);
			item.startTime = System.currentTimeMillis();
			item.bytesSinceStart = 0L;
			c = openUrl(item.url, item.postBody, item.referer);
			this.connection = c;
			if (StringUtil.isNotEmpty(item.cookie)) {
				c.setRequestProperty("Cookie", item.cookie);
			}
			// A kind 3 fetch always starts from the beginning, as it gets a new postStream below.
			if (item.bytesDone > 0L && item.kind != 3) {
				// After 1000 bytes this asks for "bytes=1000-".
				c.setRequestProperty("Range", "bytes=" + item.bytesDone + "-");
			}
			int code = c.getResponseCode();
			if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
				throw new IOException();
			}
			if (code == HttpConnection.HTTP_OK) {
				// The server sent the whole file again.
				item.bytesDone = 0L;
			}
			if (code == HttpConnection.HTTP_PARTIAL || "bytes".equals(c.getHeaderField("Accept-Ranges"))) {
				// Flag 1: the server takes ranges, so a paused download resumes where it stopped.
				item.flags = (byte) StringUtil.setBit(item.flags, 1);
			}
			this.loadState = 2;
			// Only items still under the placeholder name are renamed.
			if (item.kind != 3 && item.displayName.startsWith("unknow_file_")) {
				// An item without a name takes the server's (Content-Disposition), else the url's.
				String name = DownloadScreen.extractFilename(c.getHeaderField("Content-Disposition"));
				DownloadScreen.renameFile(item, FileAccessBase.resolveName(item.directory,
						StringUtil.isEmpty(name) ? nameOf(item.url) : name, true, false, null));
			}
			long length = c.getLength();
			if (length > 0L) {
				// A resume with 1000 bytes done and 4000 sent gives 5000.
				item.totalBytes = item.bytesDone + length;
			}
			if (item.kind == 3) {
				out = item.postStream = new ByteArrayOutputStream();
			} else {
				// Writes from bytesDone, which is 0 after a 200.
				out = item.fileHandle.openOutputStreamAt(item.bytesDone);
			}
			in = openStream(c, this.sizes);
			this.downloads.copyStream(in, out, item, this, (int) length);
			// Without a length the size is taken as what was written, unless the download was
			// stopped.
			if (item.totalBytes <= 0 && this.isRunning()) {
				item.totalBytes = item.bytesDone;
			}
			// Done (2) only when every byte arrived, else paused (1).
			this.downloads.setState(item, item.bytesDone == item.totalBytes ? (byte) 2 : (byte) 1);
		} catch (Throwable e) {
			// A cancel pauses (1); any other failure marks the item failed (3).
			this.downloads.setState(item, this.cancelled ? (byte) 1 : (byte) 3);
		} finally {
			StringUtil.closeQuietly(in);
			StringUtil.closeQuietly(out);
			StringUtil.closeQuietly(c);
			this.connection = null;
			this.loadState = 3;
			// Always removed from the active list, after the streams are closed.
			this.downloads.removeItem(item);
		}
	}

	/**
	 * Counts a download that has ended (DownloadScreen.removeItem).
	 */
	public static void register(DownloadItem item) {
		// Only downloads that ended done are counted.
		if (item != null && item.status == 2) {
			recordStat(STAT_DOWNLOADS, 1L, true);
		}
	}

	/** The last segment of the url's path, decoded: "http://h/d/a%20b.zip?x=1" gives "a b.zip". */
	private static String nameOf(String url) {
		int end = url.indexOf('?');
		if (end == -1) {
			end = url.indexOf('#');
		}
		if (end == -1) {
			end = url.length();
		}
		return StringUtil.decodeUrl(url.substring(url.lastIndexOf('/', end - 1) + 1, end));
	}

	// ---------------------------------------------------------------- connections

	/**
	 * Opens scheme + host + path for reading and writing, with the User-Agent setting.
	 */
	public static HttpConnection openConnection(String scheme, String host, String path) throws IOException {
		// true asks for timeout exceptions from the connection.
		HttpConnection c = (HttpConnection) Connector.open(scheme + host + (path == null ? "" : path), Connector.READ_WRITE, true);
		if (StringUtil.isNotEmpty(SettingsStore.userAgent)) {
			c.setRequestProperty("User-Agent", SettingsStore.userAgent);
		}
		return c;
	}

	/**
	 * A buffered stream over the connection; counter[0] grows by the bytes read, and close adds
	 * them to Config.byteTotals.
	 */
	public static ByteCountingInputStream openStream(HttpConnection c, int[] counter) throws IOException {
		ByteCountingInputStream in = new ByteCountingInputStream(c.openInputStream());
		in.byteCounter = counter;
		in.flags = 3;
		return in;
	}

	/**
	 * Opens an absolute URL: a GET, or a POST of body as a form.
	 */
	private static HttpConnection openUrl(String url, byte[] body, String referer) throws IOException {
		int hostStart = url.indexOf("://") + 3;
		int pathStart = url.indexOf('/', hostStart);
		if (pathStart == -1) {
			pathStart = url.length();
		}
		HttpConnection c = openConnection(url.substring(0, hostStart), url.substring(hostStart, pathStart), url.substring(pathStart));
		if (StringUtil.isNotEmpty(referer)) {
			c.setRequestProperty("Referer", referer);
		}
		if (body != null) {
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.openOutputStream();
			out.write(body);
			out.close();
		}
		return c;
	}

	private static String encodeParams(String[] names, String[] values) {
		if (names == null || names.length == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.length; ++i) {
			// Null names are skipped; a missing value is sent as "": {"a","b"} with {"1"} gives
			// "a=1&b=".
			if (names[i] == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(urlEncode(names[i])).append('=').append(urlEncode(values == null || i >= values.length ? "" : values[i]));
		}
		return sb.toString();
	}

	private static String urlEncode(String s) {
		if (s == null) {
			return "";
		}
		byte[] bytes = StringUtil.toBytes(s);
		StringBuffer sb = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; ++i) {
			int b = bytes[i] & 0xFF;
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.' || b == '*') {
				sb.append((char) b);
			} else if (b == ' ') {
				sb.append('+');
			} else {
				// Each other byte is written as %XX: "a b&" gives "a+b%26".
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return sb.toString();
	}

	private static String charsetOf(String type) {
		int i;
		if (type == null || (i = type.toLowerCase().indexOf("charset=")) == -1) {
			return null;
		}
		// "text/html; charset=utf-8; x" gives "utf-8", in the case it was sent; an empty value
		// gives null.
		String charset = type.substring(i + 8).trim();
		int end = charset.indexOf(';');
		if (end != -1) {
			charset = charset.substring(0, end).trim();
		}
		return charset.length() == 0 ? null : charset;
	}

	/**
	 * "host:port/path" → {"host:port", "/path"}.
	 */
	private static String[] splitServer(String address) {
		if (address.startsWith("http://")) {
			address = address.substring(7);
		}
		int slash = address.indexOf('/');
		return slash == -1 ? new String[]{address, "/"} : new String[]{address.substring(0, slash), address.substring(slash)};
	}

	/**
	 * The frame of a request to the proxy server: "UCLX", version 2, type, ten zero bytes, then
	 * the gzip of the message.
	 */
	private static byte[] buildFrame(int type, KeyRecord message) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		PageLoader.writeMessage(new DataOutputStream(body), message);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(frame);
		out.write(StringUtil.toBytes("UCLX"));
		out.writeByte(2);
		out.writeByte(type);
		// 4 + 1 + 1 + 10 makes a 16-byte header before the gzip data.
		out.write(new byte[10]);
		out.write(StringUtil.gzip(body.toByteArray()));
		return frame.toByteArray();
	}

	/**
	 * The header of a config request: kind, 0, 11, 0 and twelve zero bytes (as ShortcutManager's
	 * icon request, kind 97). The answer's kind is one more.
	 */
	private static byte[] buildHeader(int kind) {
		byte[] header = new byte[16];
		header[0] = (byte) kind;
		// Bytes 1 and 3..15 stay 0.
		header[2] = 11;
		return header;
	}

	/**
	 * POSTs body to address and returns the open connection when the answer is 200.
	 */
	private static HttpConnection post(String address, byte[] body) throws IOException {
		String[] server = splitServer(address);
		HttpConnection c = openConnection("http://", server[0], server[1]);
		c.setRequestMethod(HttpConnection.POST);
		c.setRequestProperty("Content-Type", "application/octet-stream");
		OutputStream out = c.openOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
		// Counted once sent, whether or not the answer is 200.
		recordStat(bytesSentStat, body.length, true);
		if (c.getResponseCode() != HttpConnection.HTTP_OK) {
			// Closed here on failure; on success the caller owns the connection and must close it.
			c.close();
			return null;
		}
		return c;
	}

	/**
	 * Config sync at start (TaskThread 1). Request kind 91: the header, then the gzip of the
	 * message [1] client version, [2] device id, [3] repeated entry {[1] name, [2] version} of the
	 * server-pushed entries kept in store "G2". The answer (kind 92) is read by
	 * PageLoader.readCacheFile, and the changed entries are saved. Then, for speed-dial items that
	 * still lack an icon, ShortcutManager's request (kind 97; answer kind 98), and the statistics
	 * kept since the last start.
	 */
	public static void pollConnections() {
		Config.initServers();
		Hashtable table = new Hashtable();
		ResourceCache.load(table);
		Vector entries = new Vector();
		for (java.util.Enumeration e = table.elements(); e.hasMoreElements(); ) {
			KeyRecord record = (KeyRecord) e.nextElement();
			entries.addElement(Config.createNode(3, (byte) 3, (byte) 14, new Object[]{
					field(1, 12, record.label), field(2, 12, record.description)}));
		}
		KeyRecord entryChain = null;
		for (int i = entries.size() - 1; i >= 0; --i) {
			KeyRecord entry = (KeyRecord) entries.elementAt(i);
			entry.parent = entryChain;
			entryChain = entry;
		}
		KeyRecord root = new KeyRecord();
		root.state = 14;
		// Field 3 is left out when no entries are stored.
		root.payload = entryChain == null
				? new Object[]{field(1, 12, String.valueOf(App.CURRENT_VERSION)), field(2, 12, Config.deviceId)}
				: new Object[]{field(1, 12, String.valueOf(App.CURRENT_VERSION)), field(2, 12, Config.deviceId), entryChain};
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(buildHeader(91));
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			PageLoader.writeMessage(new DataOutputStream(message), root);
			body.write(StringUtil.gzip(message.toByteArray()));
			if (readConfigAnswer(body.toByteArray(), table)) {
				ResourceCache.save(table);
			}
			// Runs even when no answer came; an exception before this line skips it.
			App.getInstance().syncDone();
			byte[] icons;
			ShortcutManager shortcuts = ShortcutManager.getInstance();
			if (shortcuts.pendingNames.size() > 0 && (icons = shortcuts.exportData()) != null) {
				readConfigAnswer(icons, table);
			}
		} catch (Throwable e) {
		}
		// Statistics are sent even when the sync failed.
		flushConnections();
	}

	private static boolean readConfigAnswer(byte[] request, Hashtable table) throws IOException {
		HttpConnection c = null;
		ByteCountingInputStream in = null;
		PageLoader loader = null;
		// A stand-alone instance only to count the answer's bytes in sizes.
		Network task = new Network(App.getInstance(), null, (Page) null, new Object[15]);
		try {
			// Config.serverUrl is preferred; the proxy address is used when it is empty.
			if ((c = post(StringUtil.isNotEmpty(Config.serverUrl) ? Config.serverUrl : Config.proxyUrl, request)) == null) {
				return false;
			}
			in = openStream(c, task.sizes);
			task.currentUrl = Config.serverUrl;
			loader = new PageLoader(App.getInstance(), null, null, new DataInputStream(in), in);
			loader.currentPage = task;
			return loader.readCacheFile(table);
		} finally {
			if (loader != null) {
				loader.close();
			}
			StringUtil.closeQuietly(in);
			StringUtil.closeQuietly(c);
		}
	}

	/**
	 * Sends the statistics (TaskThread 0) when the server allows it.
	 */
	public static void flushConnections() {
		if (isStatEnabled() && pendingCount > 0) {
			sendStats();
		}
	}

	// ---------------------------------------------------------------- statistics

	public static boolean isStatisticOn() {
		return statisticSwitch == 1;
	}

	public static boolean isStatEnabled() {
		return statSwitch == 1;
	}

	/**
	 * Adds value to the statistic key, or sets it when add is false.
	 */
	public static synchronized void recordStat(int key, long value, boolean add) {
		// Keys outside 100..119 are ignored, as is everything while statistic_switch is off.
		if (!isStatisticOn() || key < STAT_QUEUED || key - STAT_QUEUED >= counters.length) {
			return;
		}
		if (add) {
			counters[key - STAT_QUEUED] += value;
		} else {
			counters[key - STAT_QUEUED] = value;
		}
		// Counts updates, not amounts: adding 500 bytes raises pendingCount by 1.
		++pendingCount;
	}

	public static long getStat(int key) {
		// Keys outside the range read as 0.
		return key < STAT_QUEUED || key - STAT_QUEUED >= counters.length ? 0L : counters[key - STAT_QUEUED];
	}

	/**
	 * Counts a visit of speed-dial slot (1-based) of the given type (the speed dial's Select), and
	 * reports it to Config.reportUrl.
	 */
	public static void startDownload(String url, byte slot, byte type) {
		synchronized (Network.class) {
			if (isStatisticOn() && type >= 0 && type < shortCounters.length && slot > 0 && slot <= shortCounters[type].length) {
				// Slot 9 is index 8; out-of-range slots and types are not counted but still
				// reported.
				++shortCounters[type][slot - 1];
				++pendingCount;
			}
		}
		// Reported even while statistics are off.
		report(url, slot, type);
	}

	/**
	 * Counts a state change of speed-dial slot (1-based), and reports it to Config.reportUrl.
	 */
	public static void sendStatus(String title, byte slot, byte state) {
		synchronized (Network.class) {
			if (isStatisticOn() && state >= 0 && state < byteCounters.length && slot > 0 && slot <= byteCounters[state].length) {
				++byteCounters[state][slot - 1];
				++pendingCount;
			}
		}
		report(title, slot, state);
	}

	private static void report(String title, byte slot, byte state) {
		if (StringUtil.isEmpty(Config.reportUrl)) {
			return;
		}
		final byte[] body = StringUtil.toBytes("slot=" + slot + "&state=" + state + "&title=" + urlEncode(title));
		// One thread per report, so the caller never waits on the network; failures are dropped.
		new Thread() {
			public void run() {
				try {
					StringUtil.closeQuietly(post(Config.reportUrl, body));
				} catch (Throwable e) {
				}
			}
		}.start();
	}

	/**
	 * POSTs the statistics to Config.statUrl: i16 n + n×i64 counters, i16 rows, i16 columns +
	 * i16 speed-dial visits, i16 rows, i16 columns + u8 state changes. They start again from
	 * zero once the server took them.
	 */
	public static void sendStats() {
		if (!isStatEnabled() || StringUtil.isEmpty(Config.statUrl)) {
			return;
		}
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			synchronized (Network.class) {
				// The body is 2 + 20×8 + 4 + 27×2 + 4 + 18 = 242 bytes with the default sizes.
				out.writeShort(counters.length);
				for (int i = 0; i < counters.length; ++i) {
					out.writeLong(counters[i]);
				}
				out.writeShort(shortCounters.length);
				out.writeShort(shortCounters[0].length);
				for (int i = 0; i < shortCounters.length; ++i) {
					for (int j = 0; j < shortCounters[i].length; ++j) {
						out.writeShort(shortCounters[i][j]);
					}
				}
				out.writeShort(byteCounters.length);
				out.writeShort(byteCounters[0].length);
				for (int i = 0; i < byteCounters.length; ++i) {
					for (int j = 0; j < byteCounters[i].length; ++j) {
						// writeByte keeps the low 8 bits: a count of 300 is sent as 44.
						out.writeByte(byteCounters[i][j]);
					}
				}
			}
			HttpConnection c = post(Config.statUrl, body.toByteArray());
			if (c != null) {
				c.close();
				synchronized (Network.class) {
					// Cleared only after a 200, and then saved so the cleared counts survive a
					// restart.
					for (int i = 0; i < counters.length; ++i) {
						counters[i] = 0L;
					}
					for (int i = 0; i < shortCounters.length; ++i) {
						for (int j = 0; j < shortCounters[i].length; ++j) {
							shortCounters[i][j] = 0;
						}
					}
					for (int i = 0; i < byteCounters.length; ++i) {
						for (int j = 0; j < byteCounters[i].length; ++j) {
							byteCounters[i][j] = 0;
						}
					}
					pendingCount = 0;
				}
				SettingsStore.saveSettings();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Reads the counters from..to (inclusive) of an older settings record layout.
	 */
	public static void readRange(DataInputStream in, int from, int to) throws IOException {
		// from and to are counter indexes, not keys: index 4 is key 104. 3..5 reads three longs.
		for (int i = from; i <= to; ++i) {
			counters[i] = in.readLong();
		}
	}

	public static void writeRange(DataOutputStream out, int from, int to) throws IOException {
		for (int i = from; i <= to; ++i) {
			out.writeLong(counters[i]);
		}
	}

	/**
	 * The cached copy of a resource-list URL (reslist of the config sync) of the given cache
	 * kind, or null.
	 */
	public static Object lookupCached(String url, int kind) {
		return Config.findCached(url, kind);
	}
}
