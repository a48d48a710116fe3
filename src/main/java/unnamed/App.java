package unnamed;

import BY.belsalor.midlet.GT;
import BY.belsalor.midlet.MemoryMonitor;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The browser's main canvas and the hub of the program. It creates the parts (the window panes and
 * their pages, the loader tasks, menus, touch and text entry, settings and downloads), holds the
 * shared state they read (fonts, images, soft-key commands, screen size, the windows), hands keys,
 * pointer events and commands to whichever part is in front, and paints them in layers.
 */
public class App extends Renderer implements CommandListener {
	private static App instance = null;

	// ---- versions and start-up --------------------------------------------------------------
	/**
	 * The program's own version, the one the resource pack must carry (ResourceCache checks
	 * string 365 for "V" + it); the proxy server is told when it changes.
	 */
	public static final String CURRENT_VERSION = "9.5.0.449";
	public static String appVersion = CURRENT_VERSION;
	/** The resource pack's version string (string 366, or the one the server sends). */
	public static String version = null;
	public static short configCode = 0;
	/** The settings option that decides whether the start page opens straight away. */
	public static final int optionKey = 7;
	/** The font of the window list's title. */
	public static byte appName = 0;
	public static String platformName = null;
	public static String language = null;
	public static int languageId = 0;
	public static String defaultUrl = null;
	/** The home address the config sync sends (PageLoader), saved with the main settings. */
	public static String homeUrl = "";
	public static String sessionUrl = null;

	// ---- the account the proxy server knows ---------------------------------------------------
	public static String accountId = "";
	public static String accountKey = "";
	public static String accountNick = "";
	public static String accountServer = "";
	public static String accountExtra = "";
	public static String accountCache = "";
	public static String previousAccountId = "";
	public static boolean loginFlag = false;

	// ---- fonts, colours and images --------------------------------------------------------------
	public static byte fontId = 0;
	public static byte fontSize = 0;
	public static byte defaultFontStyle = 0;
	public static byte defaultFont = 0;
	public static byte loadingFont = 0;
	public static int colorScheme = 0;
	public static int defaultStyleId = 0;
	public static int backgroundColor = 0xFFFFFF;
	public static byte font = 0;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Object[] scrollColors = new Object[4];
	public static Object[] accentColors = new Object[4];
	public static Image[] cachedImages = new Image[20];
	public static Image[] icons = new Image[8];
	public static Image[] sharedImages = new Image[8];
	private static Hashtable imageCache = new Hashtable();
	private static Image tileImage = null;
	public static short loadingTextWidth = -1;
	public static short loadingTextHeight = 0;
	public static byte loadingFrame = 0;
	public static int[] verticalScrollArea = null;
	public static int[] horizontalScrollArea = null;
	public static int[] indicatorRect = null;
	public static int[] badgeRect = null;

	// ---- input state --------------------------------------------------------------------------
	/**
	 * The key pressed last: a release acts only for it (Pane, BookmarkPage and DownloadScreen read
	 * the first two). A soft key tapped on the soft-key bar (ChoiceList) sets lastIndex before
	 * its release, as a press would.
	 */
	public static int currentKeyCode = 0;
	public static int lastKey = 0;
	public static int lastIndex = 0;
	public static long lastInputTime = 0;
	public static long lastAnimTime = 0;
	public static int gestureState = 0;
	public static int dragMode = 0;
	public static boolean ignoreNext = false;
	/** Set while a long press's release is still to come (TouchController), so it acts as no tap. */
	public static boolean pendingExit = false;
	/** Exit was chosen: the background loop ends and the pointer is no longer handled. */
	public static boolean exiting = false;
	public static boolean inDialog = false;
	public static boolean busy = false;
	public static boolean hasPendingJob = false;
	public static boolean forceRedraw = false;
	public static boolean needsFlush = false;
	public static int notifyCount = 0;
	/** The font style of the bookmark list's rows and its folder field. */
	public static byte autoSubmit = 0;
	public static int frameFlags = 0;
	public static int scrollMode = 0;
	public static int maxPaneHeight = 0;
	/** What is in front: 0 a window, 1 the command bar, 3 the window list. */
	public static int mode = 0;
	public static int mode2 = 0;
	public static int screenState = 0;
	public int state = 0;
	/** 1 while a text screen is shown over the canvas, 2 idle (the editor's multi-tap timer runs). */
	public int inputState = 2;
	public int keyEventCount = 0;
	public int frameDelay = 50;
	public boolean awaitingInput = false;
	public int securityLevel = 0;
	public int holdState = 0;
	public int returnState = 0;
	/** The download list changed and waits to be saved. */
	public boolean saveNeeded = false;

	// ---- the program's parts ------------------------------------------------------------------
	public WebClient midlet;
	public Display display;
	public Display lcdDisplay;
	public Stack screenStack = new Stack();
	/** The open windows, each a Pane; currentIndex is the one shown. */
	public Vector pageList = new Vector();
	public int currentIndex = -1;
	/** Panes shown over the window (lists, forms, dialogs), the top one last. */
	public Vector paneStack = new Vector();
	/** The windows in the order they were last shown. */
	public Vector historyStack = new Vector();
	public Vector pendingRects = new Vector();
	public Vector dirtyRects = pendingRects;
	public Vector entries = pageList;
	public Hashtable tabIcons = new Hashtable();
	private Hashtable cache = new Hashtable();
	public int rootIndex = 0;
	public int tabCount = 0;
	public int slotCount = 5;
	public int lastPaneId = 0;
	public int lastNodeCount = 0;
	public int[] lastPos = new int[4];
	public int screenWidth;
	public int screenHeight;
	public int maxWidth;
	public short maxHeightValue;
	public short topBarHeight = 0;
	public int statusBarHeight = 0;
	public int headerMode = 0;
	public int layoutMode = 0;
	/** The downloads pane while it is open. */
	public Pane navigator = null;
	/** The soft keys of the speed-dial form: save as new, save changes, cancel. */
	public TaggedCommand navFormId;
	public TaggedCommand navFormIdAlt;
	public TaggedCommand navFormArg;
	public int screenHandle = 0;
	public Object tabMenu = null;
	/** The shortcut key screen (LocaleSupport) while it is open; its save or cancel clears it. */
	public Object inputHelper = null;
	public Config config;
	public Timer timer;

	public ChoiceList commandBar;
	public ChoiceList textPanel;
	public ChoiceList dragTarget;
	public ChoiceList bottomBar;
	public ChoiceList secondaryPanel;
	public Popup statusBar;
	public Popup popupList;
	public Popup focusedPopup;
	public PopupMenu overlay;
	/** The pane shown as the window list, closed by MenuScreen. */
	public Pane activePopup;
	/** The image viewer's previous and next buttons. */
	public Button previousButton;
	public Button nextButton;
	public Dialog dialog;
	/** Whether the box of the last question answered OK was ticked (showPrompt). */
	public boolean promptChecked;
	public SoftKeys softKeys = new SoftKeys();
	public ScrollBar scrollBar = new ScrollBar();
	public Bar header = new Bar();
	public Bar notificationBar = new Bar();
	public Navigation navigation = new Navigation();
	/** The find-in-page bar while it is open. */
	public WordSuggester search = null;
	public Catalog catalog = new Catalog();
	public InputHistory inputHistory = new InputHistory();
	public SuggestionData suggestionData = new SuggestionData();
	public Persister persister = new Persister();
	public UserData userData = new UserData();
	public InputManager inputManager = new InputManager();
	public FormRenderer formRenderer = new FormRenderer();
	private AccountInfo accountInfo = new AccountInfo();
	private PageRegistry pages = new PageRegistry();
	private Skin skin = new Skin();
	private PopupMenu menu = null;
	/** A menu shown over a list screen, which gets the keys first. */
	public PopupMenu overlayMenu = null;
	private Vector menus = new Vector();
	private PopupMenu mainMenu = null;
	/** The main menu's day/night row (124), named after the theme it puts on. */
	private Object[] dayNightRow;
	private PopupMenu editorMenu = null;

	// ---- commands -----------------------------------------------------------------------------
	public TaggedCommand defaultCommand;
	public TaggedCommand canvasLeft;
	public TaggedCommand canvasTop;
	public TaggedCommand selectKeyCommand;
	public TaggedCommand leftCommandRef;
	public TaggedCommand optionsCommand;
	public TaggedCommand mainMenuCommand;
	public TaggedCommand moreCommand;
	public TaggedCommand closeCommand;
	public TaggedCommand cancelCommand;
	public TaggedCommand selectCommand;
	public TaggedCommand chooseCommand;
	public TaggedCommand detailsCommand;
	public TaggedCommand dismissCommand;
	public TaggedCommand nextTabCommand;
	public TaggedCommand primaryShortcutCommand;
	public TaggedCommand secondaryShortcutCommand;
	public TaggedCommand historyCommand;
	public TaggedCommand softMenuCommand;
	public TaggedCommand exitSoftMenuCommand;
	private TaggedCommand leftSoftKey;
	private TaggedCommand yesCommand;
	private TaggedCommand noCommand;
	private TaggedCommand rightSoftKey;
	public Command okCommand;
	public Command extraCommand;
	public Command secondaryCommand;
	public Command openUrlCommand;
	public Command findCommand;
	public Command backCommand;
	public Command clearCommand;
	public Command copyCommand;
	public Command pasteCommand;
	public Command doneCommand;

	/**
	 * Ids of the main menu's rows for screens the first commit opens from elsewhere, ids that no
	 * first-commit code sends or lists (Pane.handleShortcut, LocaleSupport, PopupMenu).
	 */
	public static final byte ACTION_ADDRESS = 118;
	public static final byte ACTION_DOWNLOADS = 119;
	/** The window list's "New window" button. */
	public static final byte ACTION_NEW_WINDOW = 97;
	/** Save page (61, which PopupMenu allows only on a focused image link, saves that image). */
	public static final byte ACTION_SAVE_PAGE = 95;
	public static final byte ACTION_MEMORY = 121;
	/** The file manager (FileBrowser on the phone's folders) and the saved pages (its storage 1). */
	public static final byte ACTION_FILES = 126;
	public static final byte ACTION_SAVED_PAGES = 127;
	/** The main menu's settings submenu (PopupMenu keeps 82-87, the submenu rows, always enabled). */
	public static final byte MENU_SETTINGS = 85;
	/** The shortcut key screen (LocaleSupport), where a key is bound to another action. */
	public static final byte ACTION_SHORTCUT_KEYS = 116;
	/** A command (a dialog's answer) that opens the address in its tag. */
	public static final byte ACTION_OPEN = -101;
	/**
	 * Ids of the settings rows: the settings page (the main menu's settings submenu opens it), the
	 * page's own rows (Pane.addMenuEntry) and its Save soft key.
	 */
	public static final byte ACTION_SETTINGS = 69;
	public static final byte ACTION_SEARCH_HISTORY = 70;
	public static final byte ACTION_DOWNLOAD_FOLDER = 71;
	public static final byte ACTION_SAVED_PAGES_FOLDER = 72;
	public static final byte ACTION_RESET_SETTINGS = 73;
	public static final byte ACTION_SAVE_SETTINGS = 74;

	public App(WebClient midlet) {
		// Set first, so getInstance answers while the constructor is still running.
		instance = this;
		this.midlet = midlet;
		this.display = midlet.appDisplay;
		this.lcdDisplay = this.display;
		try {
			// A phone that throws here leaves the canvas in normal mode.
			setFullScreenMode(true);
		} catch (Throwable ex) {
		}
		// Read after the full-screen switch; sizeChanged updates them if the phone reports a new
		// size later.
		this.screenWidth = getWidth();
		this.screenHeight = getHeight();
		this.maxWidth = this.screenWidth;
		this.maxHeightValue = (short) this.screenHeight;
		maxPaneHeight = this.screenHeight;
		PopupMenu.setScreenBounds(this.screenWidth, this.screenHeight);
		createCommands();
	}

	public static App getInstance() {
		return instance;
	}

	private void createCommands() {
		// Each command is its own object, even where labels repeat (19, 282); Dialog.onKey tells
		// dismissCommand and cancelCommand apart by identity.
		defaultCommand = new TaggedCommand(ResourceCache.getString(282), (short) -128);
		canvasLeft = new TaggedCommand(ResourceCache.getString(19), (short) -128);
		canvasTop = new TaggedCommand(ResourceCache.getString(4), (short) -128);
		selectKeyCommand = new TaggedCommand(ResourceCache.getString(19), (short) -128);
		leftCommandRef = new TaggedCommand(ResourceCache.getString(640), (short) -128);
		optionsCommand = new TaggedCommand(ResourceCache.getString(3), (short) -128);
		mainMenuCommand = new TaggedCommand(ResourceCache.getString(282), (short) -128);
		moreCommand = new TaggedCommand(ResourceCache.getString(641), (short) -128);
		closeCommand = new TaggedCommand(ResourceCache.getString(642), (short) -128);
		cancelCommand = new TaggedCommand(ResourceCache.getString(283), (short) -128);
		selectCommand = new TaggedCommand(ResourceCache.getString(19), (short) -128);
		chooseCommand = new TaggedCommand(ResourceCache.getString(19), (short) -128);
		detailsCommand = new TaggedCommand(ResourceCache.getString(643), (short) -128);
		dismissCommand = new TaggedCommand(ResourceCache.getString(286), (short) -128);
		nextTabCommand = new TaggedCommand(ResourceCache.getString(644), (short) -128);
		primaryShortcutCommand = new TaggedCommand(ResourceCache.getString(16), (short) -128);
		secondaryShortcutCommand = new TaggedCommand(ResourceCache.getString(16), (short) -128);
		// Aliases, not copies: the form's keys are the same objects as the shortcut and cancel
		// commands.
		navFormId = primaryShortcutCommand;
		navFormIdAlt = secondaryShortcutCommand;
		navFormArg = cancelCommand;
		yesCommand = new TaggedCommand(ResourceCache.getString(124), (short) -128);
		noCommand = new TaggedCommand(ResourceCache.getString(125), (short) -128);
		historyCommand = new TaggedCommand(ResourceCache.getString(35), (short) -128);
		softMenuCommand = new TaggedCommand(ResourceCache.getString(282), (short) -128);
		exitSoftMenuCommand = new TaggedCommand(ResourceCache.getString(4), (short) -128);
		leftSoftKey = defaultCommand;
		rightSoftKey = null;
		// Commands for native screens; the phone orders them by type and priority.
		okCommand = new Command(ResourceCache.getString(286), Command.OK, 1);
		extraCommand = new Command(ResourceCache.getString(641), Command.SCREEN, 2);
		secondaryCommand = new Command(ResourceCache.getString(640), Command.SCREEN, 2);
		openUrlCommand = new Command(ResourceCache.getString(645), Command.SCREEN, 2);
		findCommand = new Command(ResourceCache.getString(241), Command.SCREEN, 2);
		backCommand = new Command(ResourceCache.getString(4), Command.BACK, 3);
		clearCommand = new Command(ResourceCache.getString(646), Command.SCREEN, 4);
		copyCommand = new Command(ResourceCache.getString(647), Command.SCREEN, 5);
		pasteCommand = new Command(ResourceCache.getString(648), Command.SCREEN, 6);
		doneCommand = new Command(ResourceCache.getString(706), Command.OK, 1);
	}

	// ---- start, save and shut down (WebClient) -------------------------------------------------

	/**
	 * Reads the saved state and creates the parts. Returns a negative number when the program
	 * cannot run (the settings store cannot be opened).
	 */
	public int load(int resource, int count) {
		try {
			// Anything thrown while reading settings or resources returns -1 before any part
			// exists, so commandBar and the windows stay null.
			SettingsStore.loadSettingsRecord();
			ResourceCache.load(cache);
			// the colours and images of the saved theme (the slot the theme list marks current),
			// then the saved background colour over it
			SettingsStore.resolveThemeSlot(SettingsStore.modeIndex);
			// Read after the slot is resolved, as openAt does.
			SettingsStore.altTheme = SettingsStore.isModeOne();
			SettingsStore.setColorScheme(SettingsStore.currentColorIndex);
		} catch (Throwable ex) {
			return -1;
		}
		// a screen that takes the pointer gets the touch behaviour (capability 18)
		if (hasPointerEvents()) {
			DeviceProfile.getInstance().addCapability(18);
		}
		// A fresh start takes the phone's key layout for the shortcut keys (letters on a QWERTY
		// phone); the saved rows, if any, replace the layout's defaults.
		if (LocaleSupport.isUnset()) {
			LocaleSupport.setCodePage(DeviceProfile.usesLetterHotkeys() ? 1 : 0);
		}
		LocaleSupport.ensureKeyMap();
		// the sizes of the font classes the page styles are given (phones that can measure fonts
		// only while painting do it on the splash's first paint)
		PropertyCodec.initFontSizes();
		config = new Config();
		// the speed dial's cells as last saved (or the pack's defaults)
		ShortcutManager.getInstance().loadAll();
		// Exactly three items: layoutCommandBar fills items 0 to 2 with the left, middle and right
		// keys.
		commandBar = new ChoiceList(this, 0, 3);
		for (int i = 0; i < 3; i++) {
			commandBar.addItem(5, null, 0);
		}
		textPanel = new ChoiceList(this, 3, 2);
		dragTarget = new ChoiceList(this, 2, 9);
		bottomBar = new ChoiceList(this, 1, 4);
		secondaryPanel = null;
		statusBar = new Popup((byte) 1);
		// One line of the current font plus 4 pixels.
		statusBar.setBounds(0, 0, screenWidth, StringUtil.fontHeight(fontId) + 4);
		topBarHeight = (short) 0;
		// Each newPane becomes current, so the last one made is shown; with count 0 no window
		// exists and getCurrentTab returns null.
		for (int i = 0; i < count; i++) {
			newPane();
		}
		// resource is handed back unchanged on success.
		return resource;
	}

	/** Starts the timer that drives animation and the background work. */
	public void start() {
		timer = new Timer();
		// First run after 1000 ms, then every 1000 ms.
		timer.schedule(new TaskRunner(4, this), 1000L, 1000L);
		new TaskThread(12, this).start();
		// the config sync with the server (Network.pollConnections), then the statistics
		new TaskThread(1, null).start();
	}

	/**
	 * Ends the start-up: the window opens the home address saved from the config sync, else the
	 * start page (which the sync's home address replaces when it answers, syncDone), on every
	 * start, the first run (a fresh install or a new version) and the splash's option alike; then
	 * the splash hands over to this canvas.
	 */
	public void show(boolean openStart, boolean firstRun) {
		Pane pane = getCurrentTab();
		// The same empty test decides both the address and whether startPage is recorded.
		openUrl(StringUtil.isEmpty(homeUrl) ? "ext:lp:lp_favor" : homeUrl, 0, 0, pane);
		if (StringUtil.isEmpty(homeUrl)) {
			startPage = getCurrentPage();
		}
		// With a splash (gameCanvas), status 99 hands over; otherwise this canvas is shown
		// directly.
		if (WebClient.instance != null && WebClient.instance.gameCanvas != null) {
			WebClient.instance.gameCanvas.setStatus(99);
		} else {
			display.setCurrent(this);
		}
	}

	/** The start page that show() opened while the config sync had not yet sent a home address. */
	private Page startPage = null;

	/** After the config sync: a home address it sent replaces the start page shown before it answered. */
	public void syncDone() {
		// Only while that start page is still on view; a page opened meanwhile stays.
		if (startPage != null && startPage == getCurrentPage() && StringUtil.isNotEmpty(homeUrl)) {
			openUrl(homeUrl, 0, 0, getCurrentTab());
		}
		// Cleared either way, so a later sync replaces nothing.
		startPage = null;
	}

	/** Repaints; while the window list is up (mode 3) its pane is put in front first. */
	public void refresh() {
		Pane list = MenuScreen.getInstance().menuWindow;
		// The contains test keeps the list pane from being stacked twice on repeated refreshes.
		if (mode == 3 && list != null && !paneStack.contains(list)) {
			paneStack.addElement(list);
		}
		requestRepaint();
	}

	/** The page shown in the current window. */
	public Page getCurrentPage() {
		Pane pane = getCurrentTab();
		return pane == null ? null : pane.getCurrentItem();
	}

	public void save() {
		persister.save(true, false);
	}

	public static void shutdown() {
		App app = instance;
		if (app != null) {
			// The timer stops first, so no tick runs while the state is written.
			if (app.timer != null) {
				app.timer.cancel();
			}
			// flush writes the settings record only if dirty; save(true, true) then writes it
			// again with the settings and the resource cache.
			app.persister.flush();
			app.persister.save(true, true);
		}
		// Runs even with no canvas, so the caches go before the MIDlet ends.
		cleanup();
		if (app != null && app.midlet != null) {
			app.midlet.notifyDestroyed();
		}
	}

	/** Drops the caches so memory is free for the next step. */
	public static void cleanup() {
		// icons and sharedImages are kept; only the image cache and the cachedImages slots are
		// dropped.
		imageCache.clear();
		for (int i = 0; i < cachedImages.length; i++) {
			cachedImages[i] = null;
		}
		DeviceProfile.collectGarbage();
	}

	// ---- the timer and the background loop ----------------------------------------------------

	/** One timer tick: advance the loading animation and repaint what changed. */
	public void onTimer() {
		Pane pane = getCurrentTab();
		if (pane != null && pane.busy) {
			// A byte: after 127 it wraps to -128.
			loadingFrame++;
			addDirty(16);
		}
		// Flushed on every tick, busy or not.
		flushDirty();
	}

	/** Once a second: saves changed settings and shows what is still dirty. */
	public static void flushAll() {
		if (instance != null) {
			instance.persister.flush();
			instance.flushDirty();
		}
	}

	/** The background loop: runs the animation tick until the program ends. */
	public void runLoop() {
		// exiting is read once a tick; frameDelay 50 gives at most about 20 ticks a second.
		while (!exiting) {
			onTimer();
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException ex) {
				// An interrupt ends the loop without setting exiting.
				return;
			}
		}
	}

	/** The action that waits for the answer to the question on screen: {Byte action, data}. */
	private static Object[] pendingMessage = null;
	/** Set when the user said yes, so the action's second run goes ahead. */
	private static boolean confirmed = false;

	/**
	 * Replaces any action still waiting; only the latest one runs when the question is answered
	 * yes.
	 */
	public static void postMessage(Object[] message) {
		pendingMessage = message;
	}

	public static void queueAction(Byte action) {
		// The null data makes answer call onAction rather than onActionWith.
		postMessage(new Object[] { action, null });
	}

	/**
	 * Asks the question and returns true, or returns false when it was just answered yes, so the
	 * caller runs the action now.
	 */
	public boolean confirm(String[] lines) {
		// Two passes: the first call shows the question and returns true, so the caller stops;
		// answer(true) sets confirmed and runs the action again, and this second call returns
		// false, so the action goes ahead. The action must be posted (postMessage or queueAction)
		// before asking, or a yes finds nothing to run.
		if (confirmed) {
			confirmed = false;
			return false;
		}
		showDialog(lines, yesCommand, noCommand);
		return true;
	}

	/** The same question from a screen with its own menu kind; the kind does not change it. */
	public boolean confirm(String[] lines, byte kind) {
		return confirm(lines);
	}

	/** The answered question is used up; no action waits any more. */
	public void lockInput() {
		// With both cleared, a yes that was never used cannot carry into the next confirm.
		confirmed = false;
		pendingMessage = null;
	}

	/**
	 * The answer to the question: yes runs the waiting action again in the screen that asked (the
	 * screen in front), else in the browser's action table.
	 */
	private void answer(boolean yes) {
		Object[] message = pendingMessage;
		// Cleared before the check, so a no, or a second answer to the same box, cannot run the
		// action.
		pendingMessage = null;
		if (!yes || message == null) {
			return;
		}
		// Set before the rerun, so the action's own confirm call returns false instead of asking
		// the question again.
		confirmed = true;
		// message[0] must be a Byte; anything else throws here.
		byte action = ((Byte) message[0]).byteValue();
		BaseScreen screen = getScreen();
		if (screen == null) {
			dispatchAction(action, (byte) -1, message[1]);
		} else if (message[1] == null) {
			screen.onAction(action);
		} else {
			screen.onActionWith(action, message[1]);
		}
		// Reset after the rerun as well, in case the action did not call confirm; otherwise its
		// next question would be skipped.
		confirmed = false;
	}

	/**
	 * The screen that owns the pane in front (bookmarks, downloads, files): the pane's own handler,
	 * else the listener of its page; null on a web page.
	 */
	public BaseScreen getScreen() {
		Pane pane = getCurrentPane();
		Page page = pane == null ? null : pane.getCurrentItem();
		// The pane's own handler wins over its page's listener.
		if (pane != null && pane.touchHandler != null) {
			return pane.touchHandler;
		}
		return page != null && page.hasListener() ? page.pageListener : null;
	}

	/** Work for CommandQueueThread: areas waiting to be repainted. */
	public boolean hasPendingWork() {
		return pendingRects.size() > 0;
	}

	public boolean isIdle() {
		Pane pane = getCurrentTab();
		return pane == null || !pane.busy;
	}

	public void processPending() {
		flushDirty();
	}

	public void updateScreen() {
		flushDirty();
	}

	public void refreshAll() {
		// Only windows; panes shown over them are not laid out here.
		for (int i = 0; i < pageList.size(); i++) {
			Pane pane = (Pane) pageList.elementAt(i);
			// the new size first, then the header, tab strip and body inside it
			pane.updateBounds();
			pane.layoutContent();
			pane.relayout();
		}
		repaintAll();
	}

	// ---- memory -------------------------------------------------------------------------------

	/** Frees caches until the given number of bytes is free; false when that is not reached. */
	public boolean reserveMemory(int bytes) {
		// Example: asking for 100000 with 80000 free trims the caches and checks again; still
		// short returns false.
		if (Runtime.getRuntime().freeMemory() >= bytes) {
			return true;
		}
		trimMemory(bytes);
		return Runtime.getRuntime().freeMemory() >= bytes;
	}

	public void trimMemory(int bytes) {
		imageCache.clear();
		DeviceProfile.collectGarbage();
		// cachedImages are dropped only when clearing the image cache alone did not free enough.
		if (Runtime.getRuntime().freeMemory() < bytes) {
			cleanup();
		}
	}

	public void onLowMemory() {
		// Integer.MAX_VALUE is never free, so both stages run every time.
		trimMemory(Integer.MAX_VALUE);
		showMessage(ResourceCache.getString(659));
	}

	public void releaseCache() {
		// Also empties the resource table that Persister.save writes.
		cache.clear();
		imageCache.clear();
	}

	// ---- images -------------------------------------------------------------------------------

	public static Image getCachedImage(Object key) {
		// A null key gives null instead of the Hashtable's exception.
		return key == null ? null : (Image) imageCache.get(key);
	}

	public static void putCachedObject(Object key, Image image) {
		// Hashtable takes no null keys or values, so these are ignored.
		if (key != null && image != null) {
			imageCache.put(key, image);
		}
	}

	public static void cacheImage(String key, Image image) {
		putCachedObject(key, image);
	}

	/**
	 * The skin image tiled under lists and menus and laid over images; there is none until a
	 * theme brings one, and then plain colours are drawn.
	 */
	public static Image getTileImage() {
		return tileImage;
	}

	public static Image getIcon() {
		return tileImage;
	}

	public static Image getOverlayImage() {
		return tileImage;
	}

	public static Image getImageAnchor() {
		return tileImage;
	}

	public static Image getAnchor() {
		return tileImage;
	}

	public static Image getBackgroundColor() {
		return tileImage;
	}

	public static boolean isSupportedType(String name) {
		if (name == null) {
			return false;
		}
		// Case is ignored: "A.JPG" passes, "a.png.txt" does not.
		String lower = name.toLowerCase();
		return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
				|| lower.endsWith(".gif") || lower.endsWith(".bmp");
	}

	/** The build number: the last part of CURRENT_VERSION. */
	public static int getBuildNumber() {
		return Integer.parseInt(CURRENT_VERSION.substring(CURRENT_VERSION.lastIndexOf('.') + 1));
	}

	// ---- the windows and panes ----------------------------------------------------------------

	/** Opens a new window with an empty page and makes it current. */
	public Pane newPane() {
		Pane pane = new Pane(this);
		Page page = createPage();
		pane.pushPage(page);
		pageList.addElement(pane);
		// tabCount follows pageList.size() after each add or close.
		tabCount = pageList.size();
		selectItemAt(pageList.size() - 1);
		return pane;
	}

	private void selectItemAt(int index) {
		currentIndex = index;
		// index must be valid; elementAt throws otherwise.
		Pane pane = (Pane) pageList.elementAt(index);
		// Moved to the end: historyStack holds each window once, the last shown last.
		historyStack.removeElement(pane);
		historyStack.addElement(pane);
		requestRepaint();
	}

	public Page createPage() {
		Page page = Page.createDefault();
		// Laid out to the screen width at creation.
		page.setViewWidth(screenWidth);
		return page;
	}

	/** The pane in front: the top pane shown over the window, else the window. */
	public Pane getCurrentPane() {
		if (paneStack.size() > 0) {
			return (Pane) paneStack.lastElement();
		}
		return getCurrentTab();
	}

	/** The current window. */
	public Pane getCurrentTab() {
		// -1 (no window yet) and stale indexes give null.
		if (currentIndex < 0 || currentIndex >= pageList.size()) {
			return null;
		}
		return (Pane) pageList.elementAt(currentIndex);
	}

	public Pane getHomePane() {
		return getCurrentTab();
	}

	public Pane getAltPane() {
		// Opens a new window on every call.
		return newPane();
	}

	public Pane findPane(int index) {
		// Out-of-range indexes fall back to the current window.
		if (index < 0 || index >= pageList.size()) {
			return getCurrentTab();
		}
		return (Pane) pageList.elementAt(index);
	}

	/** Makes the window at the index current (a row of the window list). */
	public void select(int index) {
		if (index >= 0 && index < pageList.size()) {
			selectItemAt(index);
		}
	}

	/**
	 * Applies the theme stored in the slot (an installed or a listed one) and repaints everything
	 * in it; the slot applied becomes the current theme, saved with the settings.
	 */
	public void openAt(int slot) {
		int applied = SettingsStore.resolveThemeSlot(slot);
		// A negative result leaves modeIndex unchanged; the scheme is still applied again and
		// saved.
		if (applied >= 0) {
			SettingsStore.modeIndex = (byte) applied;
		}
		// the day/night row and key (124) name the other one
		SettingsStore.altTheme = SettingsStore.isModeOne();
		SettingsStore.setColorScheme(SettingsStore.currentColorIndex);
		SettingsStore.saveSettings();
		// the bars drawn in the old theme's colours are drawn again
		for (int i = 0; i < icons.length; i++) {
			icons[i] = null;
		}
		refreshAll();
	}

	/** Runs the action of a key shortcut (11 next page, 12 previous page). */
	public void sendKey(byte action) {
		dispatchAction(action, (byte) -1, null);
	}

	/** A list screen's own menu (bookmarks, files): it is the overlay menu until it closes. */
	public void showPopup(PopupMenu m, Page page) {
		overlayMenu = m;
		showMenu(m, page);
	}

	/** Closes the window at the index (the X in the window list). */
	public void selectItem(int index) {
		// Out-of-range indexes and the last window are refused.
		if (index < 0 || index >= pageList.size() || pageList.size() <= 1) {
			return;
		}
		Pane pane = (Pane) pageList.elementAt(index);
		pageList.removeElementAt(index);
		historyStack.removeElement(pane);
		pane.dispose();
		tabCount = pageList.size();
		// Example with windows 0 to 3: current 2, closing 0 gives 1 (the same window); current 3,
		// closing 3 gives 2; closing the current one elsewhere shows the window that moves into
		// its index.
		if (currentIndex >= pageList.size()) {
			currentIndex = pageList.size() - 1;
		} else if (index < currentIndex) {
			currentIndex--;
		}
		selectItemAt(currentIndex);
	}

	/** Shows a page in a pane of its own over the window, with the given soft keys. */
	public Pane openPage(Page page, TaggedCommand left, TaggedCommand right) {
		// A type 2 pane pushed on top of paneStack, so getCurrentPane returns it.
		Pane pane = new Pane(this, (byte) 2, left, right);
		pane.pushPage(page);
		paneStack.addElement(pane);
		requestRepaint();
		return pane;
	}

	public void showPage(Page page, Object left, Object right) {
		openPage(page, (TaggedCommand) left, (TaggedCommand) right);
	}

	/** A page of its own over the screen in front, with a close key (the file browser's properties). */
	public void showPage(Page page) {
		showPageFull(page);
	}

	/** Shows a form page with the given left and right soft keys; state bit 28 lets its Cancel close it. */
	public void showForm(Page page, TaggedCommand left, TaggedCommand right) {
		// Set before the pane is made.
		page.setStateBit(28);
		openPage(page, left, right);
	}

	/** Shows a page over everything with only a close key (download details). */
	public void showPageFull(Page page) {
		openPage(page, null, closeCommand);
	}

	/** Sets the soft keys of the pane in front. */
	public void setSoftKeys(TaggedCommand left, TaggedCommand middle, TaggedCommand right) {
		Pane pane = getCurrentPane();
		// With no pane only the bar is refreshed.
		if (pane != null) {
			pane.leftCommand = left;
			pane.middleCommand = middle;
			pane.rightCommand = right;
		}
		softKeys.refresh();
	}

	/** Leaves the screen in front (the downloads list) for the window below. */
	public void resetNavigation() {
		if (navigator != null) {
			// The list pane is disposed, not kept.
			hidePane(navigator, false);
			navigator = null;
		} else {
			goBack();
		}
	}

	/** Back from a native text box without using its text. */
	public void cancelEdit() {
		display.setCurrent(this);
		requestRepaint();
	}

	/** Streams a media address with the phone's own player. */
	public void openPlayerUrl(String url) {
		try {
			// platformRequest may hand the address to another application; any exception shows the
			// general error.
			midlet.platformRequest(url);
		} catch (Exception ex) {
			showError();
		}
	}

	/** Downloads run below 2 KB/s (the measured speed, Network.STAT_SPEED). */
	public boolean isLowBandwidth() {
		long speed = Network.getStat(Network.STAT_SPEED);
		// 0 means nothing measured yet and does not count as slow; 1 does.
		return speed > 0 && speed < 2;
	}

	public void showPane(Pane pane, Object data) {
		// A pane already stacked or a window is not added again.
		if (!paneStack.contains(pane) && !pageList.contains(pane)) {
			paneStack.addElement(pane);
		}
		requestRepaint();
	}

	/** Takes a pane off the screen; keep leaves it ready to be shown again. */
	public void hidePane(Pane pane, boolean keep) {
		paneStack.removeElement(pane);
		if (!keep) {
			pane.dispose();
		}
		if (activePopup == pane) {
			activePopup = null;
		}
		// mode and screenState go to 0 whichever pane closed, so closing any pane leaves
		// window-list mode.
		mode = 0;
		screenState = 0;
		requestRepaint();
	}

	/** Closes the pane in front and goes back to the one below; from a form, back to the screen below it. */
	public void goBack() {
		if (display.getCurrent() != this) {
			// Another Displayable in front: the one under it in screenStack, else this canvas.
			display.setCurrent(screenStack.empty() ? (Displayable) this : (Displayable) screenStack.pop());
		} else if (paneStack.size() > 0) {
			hidePane((Pane) paneStack.lastElement(), false);
		} else {
			Pane pane = getCurrentTab();
			if (pane != null) {
				pane.back();
			}
		}
	}

	public void closeMenu() {
		dismissPopups();
		// After the menus close, a stacked pane closes too; a bare window stays.
		if (paneStack.size() > 0) {
			goBack();
		}
		requestRepaint();
	}

	public void resetPage(Page page) {
		Pane pane = getCurrentTab();
		if (pane != null) {
			pane.replaceCurrent(page);
		}
		requestRepaint();
	}

	public void resetCanvas() {
		mode = 0;
		screenState = 0;
		// Queued areas are dropped unpainted; the repaint below covers the screen.
		pendingRects.removeAllElements();
		requestRepaint();
	}

	public void pageClosed(Page page) {
		pages.unregister(page);
	}

	public PageRegistry getPages() {
		return pages;
	}

	public Skin getSkin() {
		return skin;
	}

	public Hashtable getCache() {
		return cache;
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public Config getConfig() {
		return config;
	}

	public Config getSettings() {
		return config;
	}

	public FormRenderer getWidgetRenderer() {
		return formRenderer;
	}

	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	public static boolean hasHistory() {
		// More than one, since the current window is itself in historyStack.
		return instance != null && instance.historyStack.size() > 1;
	}

	public static boolean canGoBack() {
		return instance != null && instance.paneStack.size() > 0;
	}

	public int getTopInset() {
		return topBarHeight;
	}

	/** The soft-key bar's height, which the panes leave free at the bottom: none in full-screen mode. */
	public int getBottomInset() {
		// The same height as layoutCommandBar's bar.
		return isFullscreenMode() ? 0 : StringUtil.fontHeight(colorScheme) + 6;
	}

	public int[] getOffsets(Page page, int x, int y) {
		Pane pane = getCurrentPane();
		// The pane in front must exist; with none this throws.
		return new int[] { x - pane.originX, y - pane.originY };
	}

	/** Where the page's focused field shows on the screen. */
	public int[] getFieldOrigin(Page page) {
		Pane pane = getCurrentPane();
		int[] rect = fieldRect(page);
		// Page coordinates less the scroll plus the pane's origin: origin (0, 20), field (10,
		// 300), view (0, 250) gives (10, 70).
		return new int[] { pane.originX + rect[0] - page.viewX, pane.originY + rect[1] - page.viewY };
	}

	public int lineStep() {
		// One text line plus 2 pixels, the row height of Dialog as well.
		return StringUtil.fontHeight(fontId) + 2;
	}

	/**
	 * Scrolling down a window's first page slides the top bar out of view and returns how far it
	 * went; pulling down at the page's top (scrollForward) brings it back (FormParams.scrollBy).
	 * This canvas has no top bar over the page (topBarHeight is 0), so the page alone scrolls.
	 */
	public int scrollBackward() {
		return 0;
	}

	public void scrollForward() {
	}

	// ---- opening addresses --------------------------------------------------------------------

	/**
	 * Loads the address into the pane: mode 1 goes direct to the site, 0 as the settings say;
	 * flags is the entry's action. A null pane means the current window.
	 */
	public void openUrl(String url, int mode, int flags, Pane pane) {
		// Null or empty addresses are ignored, without a repaint.
		if (StringUtil.isEmpty(url)) {
			return;
		}
		if (pane == null) {
			// A null pane means the current window, which is itself null while no window exists.
			pane = getCurrentTab();
		}
		// Stamped even for addresses handled on the phone below.
		lastInputTime = System.currentTimeMillis();
		// Stripped first, so the address it names goes through every test below.
		if (url.startsWith("ext:e:")) {
			// a link row or button that names another address
			url = url.substring(6);
		}
		if (url.equals("ext:lp:lp_favor")) {
			showStartPage(url, pane);
			return;
		}
		if (url.startsWith("ext:use_theme:") || url.startsWith("ext:delete_theme:")) {
			changeTheme(url);
			return;
		}
		if (url.equals("ext:bmk")) {
			showBookmarks(pane);
			return;
		}
		if (url.equals("ext:lp:lp_history")) {
			showHistory(pane);
			return;
		}
		if (url.equals("ext:back")) {
			goBack();
			return;
		}
		if (url.equals("ext:refresh")) {
			reload();
			return;
		}
		if (url.startsWith("file://")) {
			openLocalPage(url);
			return;
		}
		if (url.startsWith("ext:param:")) {
			answerLogin(url.substring(10));
			return;
		}
		if (url.startsWith("ext:cp:")) {
			// the download details' Copy link: the address goes to the clipboard, as Copy link (28)
			copySelection(url.substring(7));
			return;
		}
		// Matched anywhere in the address, not only at its start.
		if (url.indexOf("ext:dwo_new:") != -1) {
			// the cloud downloads: a task to add
			DownloadScreen.getInstance().addFromLink(url);
			return;
		}
		if (url.startsWith("ext:add_dl/")) {
			// a cloud task's "download to phone": ?url&referer&cookie&file name (buildUrl)
			String[] parts = StringUtil.split(url.substring(url.indexOf('?') + 1) + "&&&", "&");
			// The three separators appended above pad the query so parts 0 to 3 exist when it
			// holds fewer fields; with no '?', indexOf gives -1 and the whole address is split.
			for (int i = 0; i < 4; i++) {
				parts[i] = StringUtil.decodeUrl(parts[i]);
			}
			// The other four download fields (link flag, method, body, headers) stay null.
			startDownload(pane, new String[] { parts[0], parts[1], parts[2], parts[3], null, null, null, null }, (byte) 0);
			return;
		}
		if (url.startsWith("ext:wo:")) {
			// a page of the cloud service (its add page; ext:dl_by_netdisk: for an item of the
			// download list), loaded through the server in the window under the download list
			if (navigator != null) {
				resetNavigation();
			}
			url = url.substring(7);
			// The caller's mode is replaced: these pages load with mode 2.
			mode = 2;
		} else if (StringUtil.isInternalUrl(url)) {
			// "ext:" alone: a WML anchor or do with no task the page can run
			return;
		}
		if (url.indexOf("://") == -1 && !url.startsWith("u:")) {
			// typed without a scheme
			url = "http://" + url;
		}
		String[] names = null;
		String[] values = null;
		if (url.equals("u:bsc")) {
			// the server's bookmark page: the list goes with the request (BookmarkPage.serializeBookmarks),
			// and the page command favorec brings the server's list back (applied as the page shows)
			values = BookmarkPage.serializeBookmarks();
			// One "favorec" name per serialized bookmark, so names and values stay the same
			// length.
			names = new String[values.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = "favorec";
			}
		}
		Network task = new Network(this, pane, createPage(),
				FormParams.makeEntry(url, 0, null, null, flags, 0, names, values, null, null, null));
		// Set before start, so the task reads the mode it is meant to use.
		task.loadMode = mode;
		task.start();
		requestRepaint();
	}

	/**
	 * The start page, built on the phone. On its first showing BookmarkPage (through the page hook
	 * Pane.notifyTabSelected) makes it the favourites list; later it is the speed dial (state bit
	 * 14 makes Page.startLoad(2) lay out ShortcutManager's grid) and the links the server pushed
	 * under "lp_favor". It takes the place of a blank page.
	 */
	private void showStartPage(String url, Pane pane) {
		Page page = createPage();
		page.setUrl(url);
		// notifyTabSelected may give the page a listener (the favourites list); the speed dial is
		// built only when it did not.
		pane.notifyTabSelected(page);
		if (page.pageListener == null) {
			page.setStateBit(14);
			page.startLoad(2);
			config.addPageLink(page, "lp_favor", this);
			page.finishLoad(2);
		}
		// A blank current page (no address) is replaced rather than stacked, so Back does not
		// return to it.
		if (pane.getCurrentItem() != null && pane.getCurrentItem().url == null) {
			pane.replaceCurrent(page);
			pane.select(pane.selectedIndex);
		} else {
			pane.pushPage(page);
		}
		requestRepaint();
	}

	/**
	 * The theme list's links: ext:use_theme:N applies the theme in slot N, ext:delete_theme:N
	 * removes the installed one; the list is built again in place.
	 */
	private void changeTheme(String url) {
		// The slot is the text after the last ':': "ext:use_theme:3" gives 3.
		int slot = StringUtil.parseInt(url.substring(url.lastIndexOf(':') + 1));
		if (url.startsWith("ext:use_theme:")) {
			openAt(slot);
		} else if (!SettingsStore.removeThemeSlot(slot)) {
			showError();
		}
		// Rebuilt after either link, a failed delete included.
		SettingsStore.buildThemeForm();
		requestRepaint();
	}

	/** The bookmark list (BookmarkPage in favourites mode), built anew each time it is asked for. */
	private BookmarkPage showBookmarks(Pane pane) {
		Page page = createPage();
		// in favourites mode (4) the list is the page's listener and works on the pane in front
		BookmarkPage list = new BookmarkPage(this, null, 4);
		list.ensureLoaded();
		// The listener is set before onListenerChanged, which builds the list into this page.
		page.setListener(list);
		list.onListenerChanged(page);
		pane.pushPage(page);
		requestRepaint();
		return list;
	}

	/** The visited pages, the last one first: a link row each (SettingsStore.recentItems). */
	private void showHistory(Pane pane) {
		Page page = createPage();
		page.setUrl("ext:lp:lp_history");
		page.setTitleText(ResourceCache.getString(35));
		page.startLoading();
		Vector items = SettingsStore.recentItems;
		// Walked backwards so the newest visit, kept at the end of recentItems, is the first row.
		for (int i = items.size() - 1; i >= 0; i--) {
			KeyRecord item = (KeyRecord) items.elementAt(i);
			Config.appendLinkRow(page, item.description, null, item.label, 0, getWidth());
		}
		page.finishLayout();
		pane.pushPage(page);
		requestRepaint();
	}

	/** How many visited pages are kept (the settings record's default). */
	private static final int RECENT_LIMIT = 30;

	/** A web page was shown: it goes to the end of the visited pages while history is recorded. */
	public void rememberVisit(Page page) {
		// Only addresses starting with "http" are kept; the start page, the history list and saved
		// files are not.
		if (!SettingsStore.recordHistory || page == null || page.url == null || !page.url.startsWith("http")) {
			return;
		}
		Vector items = SettingsStore.recentItems;
		// Scanned from the end so a removal does not skip the next element; every earlier copy of
		// the address goes.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (page.url.equals(((KeyRecord) items.elementAt(i)).description)) {
				items.removeElementAt(i);
			}
		}
		KeyRecord item = new KeyRecord();
		item.kind = 0;
		item.state = 0;
		item.description = page.url;
		item.label = StringUtil.isEmpty(page.getPageTitle()) ? page.url : page.getPageTitle();
		items.addElement(item);
		// Past 30 entries the oldest, at index 0, is dropped; one add removes at most one.
		if (items.size() > RECENT_LIMIT) {
			items.removeElementAt(0);
		}
		// Marked so the next flush (once a second, flushAll) writes it.
		persister.dirty = true;
	}

	/**
	 * The address box and the search box (SuggestionMenu.submit): type 1 is an address, 0 search
	 * words, which the chosen engine (Config.menuItems) makes into its search address.
	 */
	public void navigate(String text, int type, int flags, Pane pane) {
		if (type == 0 && !StringUtil.isInternalUrl(text)) {
			// A null address leaves the words to be opened as typed, and they are not added to
			// historyList.
			String address = config.searchAddress(text);
			if (address != null) {
				// The typed words, not the search address built from them, go to the front of
				// historyList.
				saveUrl(text, SettingsStore.historyList);
				text = address;
			}
		}
		// a typed address follows the proxy setting; https goes direct
		openUrl(text, StringUtil.isSecure(text) ? 1 : 0, flags, pane);
	}

	public void openUrl(String url, int mode) {
		openUrl(url, mode, 0, null);
	}

	public void navigateTo(String url) {
		openUrl(url, 0, 0, null);
	}

	public void openAddress(String url) {
		openUrl(url, 0, 0, null);
	}

	/**
	 * A saved page (.uhtml, from the saved pages list or the download list): Page.load reads back
	 * what savePage wrote (Page.save), with no connection; a file of another version shows the
	 * page's address to open online.
	 */
	public void openLocalPage(String path) {
		byte[] data = DownloadScreen.loadSmallFile(path.startsWith("file://") ? path.substring(7) : path);
		if (data == null) {
			showError();
			return;
		}
		Page page = createPage();
		page.load(new DataInputStream(new ByteArrayInputStream(data)));
		// Needs a current window; with none this throws.
		getCurrentTab().pushPage(page);
		requestRepaint();
	}

	public void handleSubmit(String text) {
		SuggestionMenu.getInstance().submit(text, 0);
	}

	public void reload() {
		Pane pane = getCurrentTab();
		Page page = getCurrentPage();
		if (page != null && page.url != null && page.url.startsWith("http")) {
			Network task = new Network(this, pane, createPage(), FormParams.makeEntry(page.url, 0, null, null, 0, 0, null, null, null, null, null));
			// A fresh page is loaded with the reload flag; other addresses are reopened through
			// openUrl instead.
			task.reload = true;
			task.start();
		} else if (page != null && page.url != null) {
			openUrl(page.url, 0, 0, pane);
		}
	}

	public void tryRefreshCurrent() {
		if (!isBusy()) {
			requestRepaint();
		}
	}

	/** Builds "base?a&b..." from the non-empty parts. */
	public static String buildUrl(String base, String[] parts) {
		StringBuffer sb = new StringBuffer(base);
		for (int i = 0; i < parts.length; i++) {
			// Null parts keep their separator: base "x" with {"a", null, "b"} gives "x?a&&b", so
			// each field keeps its position.
			sb.append(i == 0 ? '?' : '&');
			if (parts[i] != null) {
				sb.append(StringUtil.encodeValue(parts[i]));
			}
		}
		return sb.toString();
	}

	public static void saveUrl(String url, Vector list) {
		// Moved to the front; this call never leaves the address in the list twice.
		list.removeElement(url);
		list.insertElementAt(url, 0);
	}

	/** The page command "show_site_bar": the index of the pane page that shows the bar. */
	public int resolveSiteBar(String value, Page page) {
		Pane pane = getCurrentTab();
		return pane == null ? -1 : pane.indexOf(page);
	}

	/**
	 * A download a page asks for, or a response that is no page: params are {url, referer, cookie,
	 * fileName, link flag, method, body, headers}. Mode 0 queues it in the download list, into
	 * DownloadScreen.rootDir; mode 1 hands the url to the phone's own browser.
	 */
	public void startDownload(Pane pane, String[] params, byte mode) {
		if (mode == 1) {
			openPlayerUrl(params[0]);
			return;
		}
		// getInstance first: it restores the saved list, which would drop an item added before.
		DownloadScreen downloads = DownloadScreen.getInstance();
		try {
			DownloadScreen.createItem(params, DownloadScreen.rootDir, (byte) 0);
			downloads.reloadList();
		} catch (Exception ex) {
			showError();
		}
		requestRepaint();
	}

	/** A login form waiting for the answer to "remember it?": {request, state, address}. */
	private Object[] pendingLogin = null;

	/**
	 * Sends a form: request is FormParams' entry, state {pane, page, {index}, target page}. An
	 * "ext:" action goes to openUrl; a login to remember first asks (FormParams.submitForm puts
	 * "message|yes|ext:param:N|other|ext:param:3|no|ext:cf:" before the address).
	 */
	public void load(Object[] request, Object[] state) {
		// state[0] null means the current window.
		Pane pane = state[0] != null ? (Pane) state[0] : getCurrentTab();
		String url = (String) request[0];
		int ask = url.indexOf("ext:cf:");
		if (ask != -1) {
			// pendingLogin keeps the address after "ext:cf:", the one the form is sent to.
			pendingLogin = new Object[] { request, state, url.substring(ask + 7) };
			// parts[0] is the message, split into lines at the two characters backslash and n;
			// parts[1] with its address parts[2] make the OK answer, parts[5] the other one, whose
			// "ext:param:" has an empty op and only sends the form.
			String[] parts = StringUtil.split(url.substring(0, ask), "|");
			showDialog(StringUtil.split(parts[0], "\\n"), new TaggedCommand(parts[1], ACTION_OPEN, parts[2]),
					new TaggedCommand(parts[5], ACTION_OPEN, "ext:param:"));
			return;
		}
		if (StringUtil.isInternalUrl(url)) {
			openUrl(url, 0, 0, pane);
			return;
		}
		// state[3] is the page to load into; without one a new page is made.
		Page page = state[3] != null ? (Page) state[3] : createPage();
		Network task = new Network(this, pane, page, request);
		// state[1] is the page that holds the form.
		task.formPage = (Page) state[1];
		task.start();
	}

	/** The answer about the login: op 1 or 2 stores it, 3 never asks for the site, none sends it only. */
	private void answerLogin(String op) {
		Object[] login = pendingLogin;
		pendingLogin = null;
		if (login == null) {
			return;
		}
		Object[] request = (Object[]) login[0];
		// the form's entry may be the request itself, so the address goes back first
		request[0] = login[2];
		// An empty op (the other answer's "ext:param:") skips the record change and only sends the
		// form.
		if (op.length() > 0) {
			FormParams.applyRecordOp((Object[]) request[13], op);
			persister.dirty = true;
		}
		// The "ext:cf:" prefix is gone from request[0], so this load sends the form instead of
		// asking again.
		load(request, (Object[]) login[1]);
	}

	/** The inline editor takes the focused field's size; getFieldOrigin places it over the field as it paints. */
	public void startEditing(byte[] entry) {
		int[] rect = fieldRect(getCurrentPane().getCurrentItem());
		// Placed at 0,0 with only the field's width and height.
		TextEditor.getInstance().setBounds((short) 0, (short) 0, (short) rect[2], (short) rect[3]);
	}

	private static int[] fieldRect(Page page) {
		// The first rectangle of the focused link, read as {x, y, w, h}; an empty result throws
		// here.
		return (int[]) ((Object[]) page.getLinkRects(page.cursorNode, page.cursorIndex).elementAt(0))[1];
	}

	public void showImage(Pane pane, byte[] data, String name) {
		openPage(FileBrowser.createImagePage(name, data), selectCommand, closeCommand);
	}

	// ---- messages and dialogs -----------------------------------------------------------------

	public void showMessage(String text) {
		showDialog(new String[] { text }, dismissCommand, null);
	}

	public void showMessage(String text, boolean wait) {
		showMessage(text);
	}

	public void showMessage(String text, App owner) {
		showMessage(text);
	}

	public void showNotice(String text) {
		showMessage(text);
	}

	public void showError(String text) {
		showMessage(text);
	}

	public void showError(byte code) {
		// Masked so ids 128 to 255 stay positive: (byte) -56 reads string 200.
		showMessage(ResourceCache.getString(code & 0xFF));
	}

	public void showAlert(Object title, String[] lines) {
		showDialog(lines, dismissCommand, null);
	}

	public void showError() {
		showMessage(ResourceCache.getString(99));
	}

	public void showDone() {
		showMessage(ResourceCache.getString(706));
	}

	/** A saved file: the download list is saved with it. */
	public void notifySaved() {
		saveNeeded = false;
		requestRepaint();
	}

	public void showBusy() {
		showMessage(ResourceCache.getString(658));
	}

	public void showDialog(String[] lines, TaggedCommand ok, TaggedCommand cancel) {
		// A new box replaces any open one without answering it; a waiting pendingMessage stays for
		// the new box.
		dialog = new Dialog(lines, ok, cancel);
		inDialog = true;
		// the key held now opened the box (a menu row's digit): its release does not answer it
		currentKeyCode = 0;
		lastIndex = 0;
		requestRepaint();
	}

	/** A question with a box to tick (choices[0][0], "also delete the file"); OK leaves its state in promptChecked. */
	public void showPrompt(TaggedCommand ok, TaggedCommand cancel, String[] lines, String[][] choices) {
		showDialog(lines, ok, cancel);
		if (choices != null && choices.length > 0 && choices[0].length > 0) {
			dialog.choice = choices[0][0];
			// One more line for the tick box, then centred again: on a 320 screen a height of 80
			// grows to 100 with lines of 20, and the top becomes 110.
			dialog.bounds[3] += StringUtil.fontHeight(fontId) + 2;
			dialog.bounds[1] = (screenHeight - dialog.bounds[3]) / 2;
		}
	}

	public boolean hasDialogOpen() {
		return dialog != null;
	}

	public void dismissDialog() {
		if (dialog != null) {
			dialog.close();
		}
	}

	public void showPopup(Object what) {
		if (what instanceof PopupMenu) {
			showMenu((PopupMenu) what, getCurrentPage());
		} else if (what != null) {
			showMessage(what.toString());
		}
	}

	public static boolean isModal() {
		return instance != null && instance.dialog != null;
	}

	// ---- menus --------------------------------------------------------------------------------

	/** Shows the main menu (kind 0), or the window list (kind 2). */
	public void showMenu(int kind) {
		if (kind == 2) {
			MenuScreen.getInstance().show();
			return;
		}
		// Built once and kept; later openings only refresh the labels.
		if (mainMenu == null) {
			mainMenu = buildMainMenu();
		}
		// each row with the key bound to its action
		PopupMenu.refreshLabels(mainMenu);
		// Set on every opening, since altTheme changes with the theme.
		dayNightRow[1] = ResourceCache.getString(SettingsStore.altTheme ? 357 : 318);
		showMenu(mainMenu, getCurrentPage());
	}

	/** The main menu; each row's id is the action dispatchAction runs. */
	private PopupMenu buildMainMenu() {
		PopupMenu m = new PopupMenu(0);
		m.addItem(ResourceCache.getString(30), ACTION_ADDRESS);
		m.addItem(ResourceCache.getString(241), 5);
		m.addItem(ResourceCache.getString(63), 33);
		m.addItem(ResourceCache.getString(652), 4);
		m.addItem(ResourceCache.getString(35), 8);
		m.addItem(ResourceCache.getString(649), 12);
		m.addItem(ResourceCache.getString(650), 11);
		m.addItem(ResourceCache.getString(651), 2);
		m.addItem(ResourceCache.getString(260), 45);
		m.addItem(ResourceCache.getString(274), 63);
		m.addItem(ResourceCache.getString(707), ACTION_SAVE_PAGE);
		m.addItem(ResourceCache.getString(472), 61);
		m.addItem(ResourceCache.getString(653), 23);
		m.addItem(ResourceCache.getString(654), 21);
		m.addItem(ResourceCache.getString(655), 22);
		m.addItem(ResourceCache.getString(416), ACTION_DOWNLOADS);
		m.addItem(ResourceCache.getString(660), ACTION_SAVED_PAGES);
		m.addItem(ResourceCache.getString(661), ACTION_FILES);
		PopupMenu settings = m.addSubmenu(ResourceCache.getString(705), MENU_SETTINGS);
		settings.addItem(ResourceCache.getString(38), 38);
		settings.addItem(ResourceCache.getString(377), 53);
		settings.addItem(ResourceCache.getString(395), ACTION_SHORTCUT_KEYS);
		settings.addItem(ResourceCache.getString(245), -100);
		settings.addItem(ResourceCache.getString(705), ACTION_SETTINGS);
		// zoom 67/68, no images 75, link navigation 58/57/56 (PopupMenu turns off the one in use)
		int[] rows = { 698, 67, 699, 68, 700, 75, 701, 58, 702, 57, 703, 56 };
		// Read in pairs: rows[i] is the string id, rows[i + 1] the action id.
		for (int i = 0; i < rows.length; i += 2) {
			settings.addItem(ResourceCache.getString(rows[i]), rows[i + 1]);
		}
		// Added without a label; showMenu(int) fills it before each showing.
		dayNightRow = (Object[]) settings.addItem(null, 124);
		m.addItem(ResourceCache.getString(656), ACTION_MEMORY);
		m.addItem(ResourceCache.getString(657), 99);
		return m;
	}

	/** Opens a menu from the soft keys with the rows its kind's checker allows: its bottom edge sits on the soft-key row. */
	public void showMenu(PopupMenu m, Page page) {
		PopupMenu.updateSelectable(m);
		// The bottom edge sits one text line above the screen's bottom.
		m.showAligned(screenHeight - lineStep());
	}

	public void showMenuAt(Object m, int x, int y) {
		if (m instanceof PopupMenu) {
			((PopupMenu) m).showAt(x, y);
		}
	}

	/** The main canvas's entry in the text-selection menu: search for the selection. */
	public static void appendMenuItems(PopupMenu m) {
		m.addItem(ResourceCache.getString(241), 5);
	}

	public void registerMenu(PopupMenu m) {
		// Removed then added, so a menu shown again moves to the top and is held once.
		menus.removeElement(m);
		menus.addElement(m);
		menu = m;
		requestRepaint();
	}

	public void unregisterMenu(PopupMenu m) {
		menus.removeElement(m);
		if (overlayMenu == m) {
			overlayMenu = null;
		}
		// The menu below becomes current, or none.
		menu = menus.size() > 0 ? (PopupMenu) menus.lastElement() : null;
		requestRepaint();
	}

	public PopupMenu getMenu() {
		return menu;
	}

	/** The menu of the screen in front: the page's own screen's menu, else the last one shown. */
	public PopupMenu getActiveMenu() {
		Pane pane = getCurrentPane();
		Page page = pane == null ? null : pane.getCurrentItem();
		if (page != null && page.hasListener() && page.pageListener.menu != null) {
			return page.pageListener.menu;
		}
		return menu;
	}

	/** The text editor's menu while it edits (its left soft key opens it); it sets it back when done. */
	public void setMenu(PopupMenu m) {
		editorMenu = m;
	}

	public PopupMenu activePopup() {
		return menu;
	}

	public PopupMenu getActiveTrigger() {
		Pane pane = getCurrentPane();
		return pane == null || pane.touchHandler == null ? null : pane.touchHandler.menu;
	}

	/** A screen's menu key: closes its menu when open, else opens it. */
	public void dismissMenu(PopupMenu m) {
		if (m == null) {
			return;
		}
		if (m.visible) {
			m.dismiss();
		} else {
			showPopup(m);
		}
	}

	public void dismissPopups() {
		// Closed from the top down.
		while (menus.size() > 0) {
			PopupMenu m = (PopupMenu) menus.lastElement();
			m.dismiss();
			menus.removeElement(m);
		}
		menu = null;
		overlayMenu = null;
	}

	public static boolean isMenuOpen() {
		return instance != null && instance.menu != null && instance.menu.visible;
	}

	/** Left (0) closes the submenu, right (1) opens the selected one. */
	public void dispatchMenu(PopupMenu m, int direction) {
		if (direction == 0) {
			if (m.hasParent()) {
				m.hideMenu();
				unregisterMenu(m);
				m.parent.setLocked(true);
			}
		} else if (PopupMenu.hasSubmenu(m.getSelectedItem())) {
			m.getItemAnchorSelection();
		}
	}

	/**
	 * A menu row was chosen. The text editor's menu (kind -126) runs its command; the menus of a
	 * list screen (the other negative kinds: bookmarks -120, downloads -115 and -122, files -121)
	 * hand the row to the screen in front; the browser's menus run the id as a browser action.
	 */
	public void dispatchAction(PopupMenu m, Object item) {
		// Ids are narrowed to a byte, the type of the action table's ids.
		byte id = (byte) PopupMenu.getItemId(item);
		// Menus close before the action runs, so a menu or box the action opens is not dismissed
		// with them.
		dismissPopups();
		BaseScreen screen = getScreen();
		if (m.mode == -126) {
			dispatchAction((byte) -126, id, null);
		} else if (m.mode < 0 && m.mode != -125 && screen != null) {
			screen.onAction(id);
		} else {
			dispatchAction(id, (byte) m.mode, null);
		}
	}

	public void closeSoftMenu() {
		softKeys.visible = false;
		dismissPopups();
	}

	/**
	 * The file row of a form's file field: the file picker, a pane over the window with a
	 * FileBrowser in mode 2 on it, which puts the picked path into the focused field.
	 */
	public void handlePrimaryOption() {
		Pane pane = openPage(createPage(), null, null);
		new FileBrowser(this, pane, 2, 0).onListenerChanged(pane.getCurrentItem());
	}

	// ---- actions ------------------------------------------------------------------------------

	public static void sendAction(byte action) {
		if (instance != null) {
			instance.dispatchAction(action, (byte) -1, null);
		}
	}

	/** The action waits for the answer to the question the screen just asked (as queueAction). */
	public static void sendAction(Byte action) {
		queueAction(action);
	}

	public void dispatchAction(byte action) {
		dispatchAction(action, (byte) -1, null);
	}

	public void handleAction(byte action) {
		dispatchAction(action, (byte) -1, null);
	}

	public void runAction(int action) {
		dispatchAction((byte) action, (byte) -1, null);
	}

	/**
	 * Runs a browser action: a menu row, a key shortcut (Pane.handleShortcut) or a command's
	 * priority. The ids are those the menus and PopupMenu.updateSelectable use.
	 */
	public void dispatchAction(byte action, byte source, Object data) {
		// pane is the window, not a pane shown over it.
		Pane pane = getCurrentTab();
		// Unknown ids fall to default and still get the repaint at the end.
		switch (action) {
		case 1:
			// Back: close what is shown over the window, else the previous page.
			if (paneStack.size() > 0) {
				goBack();
			} else if (pane != null && pane.hasPreviousItem()) {
				pane.selectPrevious();
			}
			break;
		case 2:
			reload();
			break;
		case 4:
			openUrl("ext:bmk", 1, 0, pane);
			break;
		case 8:
			// History (PopupMenu allows it once a page is in SettingsStore.recentItems)
			openUrl("ext:lp:lp_history", 1, 0, pane);
			break;
		case 33:
			// Home: the home address, else the start page with its speed dial, in this window
			openUrl(StringUtil.isEmpty(homeUrl) ? "ext:lp:lp_favor" : homeUrl, 1, 0, pane);
			break;
		case 38:
			// the theme list (SettingsStore builds it; its rows are ext:use_theme / ext:delete_theme links)
			showPageFull(SettingsStore.buildThemeForm());
			break;
		case 5:
			// the box is made before the paint is told to draw it, with the engines the server sent;
			// from the text selection's menu it starts with the selected words
			config.loadEngines();
			// Source 1 is the text selection's menu, which fills the box with the selected words;
			// every other source starts it empty.
			SuggestionMenu.getInstance().open(true, (byte) 1, source == 1 ? Device.getInstance().getSelectedText() : "");
			// Nonzero frameFlags marks the box open; render and the editor's events test it.
			frameFlags = 1;
			break;
		case ACTION_ADDRESS: {
			Page page = getCurrentPage();
			// the box starts from the page's web address; the start page's own one is not shown
			SuggestionMenu.getInstance().open(true, (byte) 0, page == null || page.url == null || !page.url.startsWith("http") ? null : page.url);
			frameFlags = 1;
			break;
		}
		case 11:
			if (pane != null) {
				pane.selectNext();
			}
			break;
		case 12:
			if (pane != null) {
				pane.selectPrevious();
			}
			break;
		case 21:
			if (pageList.size() > 1) {
				// Wraps: of three windows, the next after 2 is 0.
				selectItemAt((currentIndex + 1) % pageList.size());
			}
			break;
		case 22:
			if (pageList.size() > 1) {
				// Adding the size keeps the sum non-negative: of three windows, the one before 0
				// is 2.
				selectItemAt((currentIndex + pageList.size() - 1) % pageList.size());
			}
			break;
		case 23:
			// The window list; MenuScreen.handleBack runs this while the list shows, then hides it.
			if (mode != 3) {
				MenuScreen.getInstance().show();
			}
			break;
		case 24:
			// The screen shown before this one: the pane in front closes (a form's Cancel, as the file
			// manager's New folder), the download list goes, else the window shown before.
			if (paneStack.size() > 0 && paneStack.lastElement() != navigator) {
				goBack();
			} else if (navigator != null) {
				resetNavigation();
			} else if (historyStack.size() > 1) {
				// historyStack ends with the current window, so the one before last is the window
				// shown before it.
				selectItemAt(pageList.indexOf(historyStack.elementAt(historyStack.size() - 2)));
			}
			break;
		case 25:
			// selectItem refuses to close the last window.
			selectItem(currentIndex);
			break;
		case 45:
			// Find in page: the bar's inline editor takes the typed word.
			if (search == null && getCurrentPage() != null) {
				search = new WordSuggester(getCurrentPage());
				search.activate(true, null);
			}
			break;
		case ACTION_SAVE_PAGE:
			savePage(getCurrentPage());
			break;
		case 61: {
			// Save image: the image of the focused image link (Page.getRawTitle, its address
			// getTitle) goes into the download folder under the last part of its address
			Page page = getCurrentPage();
			byte[] image = page == null ? null : page.getRawTitle();
			String src = page == null ? null : page.getTitle();
			if (image != null && src != null) {
				int end = src.indexOf('?') < 0 ? src.length() : src.indexOf('?');
				String name = fileName(src.substring(src.lastIndexOf('/', end - 1) + 1, end));
				// an address without a type (a proxy page names its images by number) gets the image's
				if (name.indexOf('.') < 0) {
					// First byte 0x89 gives ".png", 'G' gives ".gif", anything else ".jpg".
					name += image[0] == (byte) 0x89 ? ".png" : image[0] == 'G' ? ".gif" : ".jpg";
				}
				try {
					DownloadScreen.getInstance().saveBytes(folder(DownloadScreen.rootDir), name, image);
				} catch (Exception ex) {
					showError();
				}
			}
			break;
		}
		case 124:
			// Day / night: the built-in day theme (slot 0) or the night one (slot 1)
			openAt(SettingsStore.isModeOne() ? 0 : 1);
			break;
		case 63:
			// Select text: the carets start on the page (from the selection's menu, a new selection)
			Device.getInstance().close();
			// The selection already open was closed just above, so this starts a new one.
			Device.getInstance().open();
			// While Device is active, getSoftKey returns these two as the left and right keys.
			setCommands(Device.getInstance().activeCommand, Device.getInstance().hintCommand);
			break;
		case 94:
			// the selection menu's Copy: the selected text goes to the clipboard the text boxes paste
			copySelection(Device.getInstance().getSelectedText());
			break;
		case 96:
			Device.getInstance().close();
			break;
		case 28: {
			// Copy link: the focused link's address goes to the clipboard
			Page page = getCurrentPage();
			copySelection(page == null ? null : page.getLabel());
			break;
		}
		case 53:
			// Switch theme: the next slot that holds a theme (PopupMenu allows it from two themes on)
			for (int k = 1; k < 5; k++) {
				// Tries the four other slots in order, wrapping at 5: from slot 3 it tries 4, 0,
				// 1, 2.
				int slot = (SettingsStore.modeIndex + k) % 5;
				// A slot counts only when resolving it gives back that same slot.
				if (SettingsStore.resolveThemeSlot(slot) == slot) {
					openAt(slot);
					break;
				}
			}
			break;
		case -100:
			// Full screen: no soft-key bar (a soft key brings it back for a moment), and back
			headerMode = isFullscreenMode() ? 0 : 2;
			// headerMode has just toggled between 0 and 2 (full screen); the bar starts hidden
			// either way.
			softKeys.visible = false;
			refreshAll();
			break;
		case -93:
			// the menu key's row in the '#' menu (charMap: -2020, the left soft key's menu)
		case 102:
			// the menu key ('1'; on a list screen -2003 opens its own options menu)
			showMenu(0);
			break;
		case 120: {
			// '#': the '#'-digit shortcuts, each row picked by its digit; its rows are browser
			// actions on any screen
			PopupMenu keys = new PopupMenu(-125);
			LocaleSupport.addKeyItems(keys);
			showMenu(keys, getCurrentPage());
			break;
		}
		case ACTION_SHORTCUT_KEYS: {
			LocaleSupport keys = new LocaleSupport(this);
			// The screen's height less the soft-key bar (font height + 6, as layoutCommandBar).
			keys.setSize(screenWidth, screenHeight - StringUtil.fontHeight(colorScheme) - 6);
			// While inputHelper is set, getSoftKey, render and dispatchKey give it the soft keys,
			// the paint and the keys.
			inputHelper = keys;
			break;
		}
		case 34:
			// Exit as the '#' menu's row (LocaleSupport's charMap gives the exit key, -2022, row id 34)
		case 99:
			// Set before the exit thread starts, so runLoop ends on its next tick and the pointer
			// is no longer handled.
			exiting = true;
			new TaskThread(10, null).start();
			break;
		case ACTION_MEMORY:
			display.setCurrent(new MemoryMonitor());
			break;
		case ACTION_OPEN:
			openUrl((String) data, 0, 0, pane);
			break;
		case 13: {
			// Add bookmark: the bookmark list on its add form, with the page's title and address
			Page page = getCurrentPage();
			if (page != null && page.url != null && !StringUtil.isInternalUrl(page.url)) {
				String title = page.getPageTitle();
				showBookmarks(pane).showAddForm(4, title == null ? page.url : title, page.url);
			}
			break;
		}
		case ACTION_NEW_WINDOW:
			// a window with the start page, in front of the window list
			MenuScreen.getInstance().hide();
			// newPane makes the new window current before the address loads into it.
			openUrl(StringUtil.isEmpty(homeUrl) ? "ext:lp:lp_favor" : homeUrl, 1, 0, newPane());
			break;
		case -126:
			// a command of the text editor (its menu's rows, its Close soft key): source is its id
			TextEditor.getInstance().executeCommand(source);
			break;
		case -22:
		case -21:
			// OK to the download list's delete question (the item, or the tab's items): data is {the list}
			if (action == -22) {
				((DownloadScreen) ((Object[]) data)[0]).retrySelected(promptChecked);
			} else {
				((DownloadScreen) ((Object[]) data)[0]).retryAll(promptChecked);
			}
			break;
		case -99:
			// OK on the cloud task's name form (DownloadScreen.onAction -99): the list queues the rename
			DownloadScreen.getInstance().onCommandSync();
			// The name form closes once the rename is queued.
			goBack();
			break;
		case ACTION_FILES:
		case ACTION_SAVED_PAGES: {
			// A pane over the window, as the download list; the browser lists its folder into the pane's page.
			Pane files = openPage(createPage(), null, null);
			new FileBrowser(this, files, 0, action == ACTION_FILES ? 0 : 1).onListenerChanged(files.getCurrentItem());
			break;
		}
		// The soft keys of the file browser's image viewer (FileBrowser.showItemMenu): the next and
		// the previous image of the folder, back to the list, and in the file picker the image on
		// view as the form's file.
		case 109:
			FileBrowser.selectNext();
			break;
		case 125:
			FileBrowser.selectPrevious();
			break;
		case 107:
			goBack();
			break;
		case 110:
			goBack();
			// goBack closes the viewer first; the path is the folder plus the entry under the
			// cursor.
			FileBrowser.applyRename(FileBrowser.currentDir + FileBrowser.entryNames[FileBrowser.cursorIndex / 2]);
			break;
		case ACTION_SETTINGS:
			showSettings();
			break;
		case ACTION_SAVE_SETTINGS:
			// the settings page's Save key: its rows' choices become the settings
			applySettings(getCurrentPane().getCurrentItem());
			goBack();
			refreshAll();
			break;
		case ACTION_RESET_SETTINGS:
			SettingsStore.resetDefaults();
			// The defaults' theme is applied at once, not on Save.
			openAt(SettingsStore.modeIndex);
			// the page shown again with the defaults
			goBack();
			// goBack has closed the old page; this one is built from the defaults.
			showSettings();
			break;
		case ACTION_SEARCH_HISTORY: {
			// the addresses and words typed in the address box; one chosen is opened as typed
			CommandList list = SettingsStore.buildHistoryForm();
			list.addCommand(backCommand);
			// Picking a row reaches commandAction's CommandList branch, which submits it as typed.
			list.setCommandListener(this);
			display.setCurrent(list);
			break;
		}
		case ACTION_DOWNLOAD_FOLDER:
		case ACTION_SAVED_PAGES_FOLDER:
			// the folder picker over the settings; its choice becomes the download or saved-pages folder
			new FileBrowser(this, openPage(createPage(), null, null), 1, action == ACTION_DOWNLOAD_FOLDER ? 0 : 1).onListenerChanged(null);
			break;
		case 56:
		case 57:
		case 58:
			// link navigation: 58 mode 0, 57 mode 1, 56 mode 2 (each row is off while its mode is on)
			SettingsStore.navMode = 58 - action;
			SettingsStore.saveSettings();
			break;
		case 67:
		case 68:
			// 67 gives 0, 68 gives 1.
			SettingsStore.zoomMode = (byte) (action - 67);
			SettingsStore.saveSettings();
			break;
		case 75:
			// no images; the settings page turns them on again
			SettingsStore.imageMode = 0;
			SettingsStore.saveSettings();
			break;
		case ACTION_DOWNLOADS:
			// The download list: a pane over the window whose page DownloadScreen builds (refresh replaces it).
			navigator = openPage(createPage(), null, null);
			// navigator is set just above, before DownloadScreen builds its list, so
			// resetNavigation and case 24 find the pane.
			DownloadScreen.getInstance().initMenus();
			DownloadScreen.getInstance().refresh();
			break;
		default:
			break;
		}
		// Every action ends with a repaint, ids no case handles included.
		requestRepaint();
	}

	/**
	 * Writes the page as TITLE.uhtml (DownloadScreen.saveStream: Page.save, read back by Page.load)
	 * into the saved pages' folder, else the download folder, else the first memory root; the saved
	 * pages list (FileBrowser storage 1) and the download list open it.
	 */
	private void savePage(Page page) {
		if (page == null || page.url == null || StringUtil.isInternalUrl(page.url)) {
			return;
		}
		try {
			// "/" marks a folder as unset: the saved-pages folder, else the download folder, else
			// the first root through folder().
			String dir = folder(!"/".equals(DownloadScreen.rootUrl) ? DownloadScreen.rootUrl : DownloadScreen.rootDir);
			// the folder becomes the saved pages' folder, where their list opens
			DownloadScreen.rootUrl = dir;
			// The title becomes the file name: "A/B: C" gives "A_B_ C.uhtml".
			DownloadScreen.getInstance().saveStream(dir, fileName(page.getPageTitle()) + ".uhtml", page);
		} catch (Exception ex) {
			showError();
		}
	}

	/** The folder, else (unset, "/") the first memory root. */
	private static String folder(String dir) throws IOException {
		// A leading "/" is added to the first root the phone lists; with no roots this throws.
		return "/".equals(dir) ? "/" + FileAccessBase.open(null, -1).listRoots()[0] : dir;
	}

	/** A file name from a title or an address part: no path characters, at most 40 long. */
	private static String fileName(String name) {
		StringBuffer file = new StringBuffer();
		// At most 40 characters are taken, counted before the trim.
		for (int i = 0; name != null && i < name.length() && file.length() < 40; i++) {
			char c = name.charAt(i);
			// Each of \ / : * ? " < > | becomes '_'.
			file.append("\\/:*?\"<>|".indexOf(c) < 0 ? c : '_');
		}
		// An empty or all-space result falls back to string 140.
		return file.toString().trim().length() == 0 ? ResourceCache.getString(140) : file.toString().trim();
	}

	private static void copySelection(String text) {
		if (text != null) {
			// Null is ignored; the text moves to the front of the clipboard without a second copy.
			SettingsStore.clipboard.removeElement(text);
			SettingsStore.clipboard.insertElementAt(text, 0);
		}
	}

	public void enableAction(int flags) {
		requestRepaint(flags);
	}

	public void showSubScreen() {
		inputState = 1;
	}

	public void commitState() {
		persister.flush();
	}

	public void flushState() {
		persister.flush();
	}

	public void setChanged(boolean changed) {
		persister.dirty = changed;
	}

	public void showMainPage() {
		display.setCurrent(this);
		requestRepaint();
	}

	public void notifyReady() {
		state = 0;
		requestRepaint();
	}

	/** Back from the splash's error page: show the current window again. */
	public void resume() {
		display.setCurrent(this);
		requestRepaint();
	}

	public void refreshScreen() {
		display.setCurrent(this);
		requestRepaint();
	}

	/**
	 * A choice row of mode 1 (the settings page's background colour) opens its own picker: the
	 * swatch page, whose Select (Pane.applyChoice) writes the swatch chosen back into the row.
	 */
	public void clearSelection() {
		openPage(SettingsStore.buildBackColorForm(), chooseCommand, closeCommand);
	}

	public void clearHighlight() {
		addDirty(16);
	}

	public void resetSelection() {
		dragMode = 0;
	}

	public void setFocus(int target) {
		mode = target;
	}

	public void setMode(int m) {
		mode = m;
	}

	public void applyFocus() {
		requestRepaint();
	}

	public void clearBanner() {
		header.mode = 1;
	}

	public void applySettings(Object settings) {
		// A Page argument picks the overload further down; this one only lays out and redraws.
		refreshAll();
	}

	/**
	 * The settings page: a choice row (Pane.addOption) for each setting the browser reads, in the
	 * order applySettings(Page) reads them back, then rows (Pane.addMenuEntry) that open the other
	 * settings screens. Save applies and saves the choices; Close leaves them.
	 */
	private void showSettings() {
		Page page = createPage();
		page.fontStyle = defaultFontStyle;
		page.setTitleText(ResourceCache.getString(705));
		page.startLoading();
		page.beginBlock();
		// These five rows are read back by position as chosen[0] to chosen[4]; moving or adding
		// one changes which setting each choice writes.
		Pane.addOption(page, ResourceCache.getString(670), null, null, null, labels(671, 2), SettingsStore.proxyMode);
		page.newLine();
		// Shown inverted: imageMode 0 selects choice 1, and applySettings turns it back.
		Pane.addOption(page, ResourceCache.getString(673), null, null, null, labels(674, 2), SettingsStore.imageMode == 0 ? 1 : 0);
		page.newLine();
		Pane.addOption(page, ResourceCache.getString(676), null, null, null, labels(677, 6), SettingsStore.fontSizeIndex);
		page.newLine();
		// mode 1: the row opens the swatch page (clearSelection) instead of a list
		Pane.addOption(page, ResourceCache.getString(474), null, null, null, labels(687, 9), SettingsStore.currentColorIndex, 1);
		page.newLine();
		Pane.addOption(page, ResourceCache.getString(683), null, null, null, labels(684, 3), SettingsStore.historyMode);
		page.newLine();
		// {label, action}: the theme list (38), the typed-input history, the two folders, the defaults
		int[] rows = { 38, 38, 298, ACTION_SEARCH_HISTORY, 704, ACTION_DOWNLOAD_FOLDER, 696, ACTION_SAVED_PAGES_FOLDER, 697, ACTION_RESET_SETTINGS };
		// Read in pairs, {string id, action id}; the action id is narrowed to a byte.
		for (int i = 0; i < rows.length; i += 2) {
			Pane.addMenuEntry(page, ResourceCache.getString(rows[i]), null, (byte) rows[i + 1], (byte) 0);
			page.newLine();
		}
		page.endBlock();
		page.finishLayout();
		// the first row takes the focus, as BookmarkPage's forms do
		page.moveFocus(true, -1);
		// Save reaches ACTION_SAVE_SETTINGS through the command's priority.
		openPage(page, new TaggedCommand(ResourceCache.getString(16), (short) ACTION_SAVE_SETTINGS), closeCommand);
	}

	/** The count strings from the id on: a choice row's choices. */
	private static String[] labels(int first, int count) {
		String[] texts = new String[count];
		for (int i = 0; i < count; i++) {
			// Consecutive ids: labels(671, 2) gives strings 671 and 672.
			texts[i] = ResourceCache.getString(first + i);
		}
		return texts;
	}

	/** The settings page's choices, in the order showSettings adds them, become the settings and are saved. */
	private void applySettings(Page page) {
		// the form's rows follow its form record (none for form 0)
		Vector rows = (Vector) page.pageLists.elementAt(0);
		// Row 0 is the form record and is skipped, so chosen[i] comes from row i + 1.
		int[] chosen = new int[rows.size() - 1];
		for (int i = 0; i < chosen.length; i++) {
			// Element 5 of a row's value holds its chosen index.
			chosen[i] = ((Integer) ((Object[]) page.valueAt((byte[]) rows.elementAt(i + 1)))[5]).intValue();
		}
		// Only the first five entries are used; the menu rows after them are read as well but
		// ignored.
		SettingsStore.proxyMode = (byte) chosen[0];
		SettingsStore.imageMode = chosen[1] == 0 ? 1 : 0;
		SettingsStore.fontSizeIndex = (byte) chosen[2];
		SettingsStore.setColorScheme(chosen[3]);
		SettingsStore.historyMode = chosen[4];
		SettingsStore.saveSettings();
	}

	// ---- state queries ------------------------------------------------------------------------

	public static boolean isBusy() {
		// Busy through the flag or through state 1.
		return busy || (instance != null && instance.state == 1);
	}

	public static boolean isBusyState() {
		return isBusy();
	}

	public static boolean isTouchMode() {
		return DeviceProfile.isTouchDevice();
	}

	/** A menu is up: the pointer goes to it (and the bars), not to the page under it. */
	public static boolean isPointerActive() {
		return isMenuOpen();
	}

	/**
	 * A state that hands the pointer straight to the page, ahead of the bars, the editors, the long
	 * press and the fling; nothing in this program enters one (a drag on the page is dragMode).
	 */
	public static boolean isDragMode() {
		return false;
	}

	public static boolean isStateThree() {
		return mode == 3;
	}

	public static boolean isLocked() {
		return mode == 3;
	}

	public static boolean isRunning() {
		return mode == 3 || screenState == 3;
	}

	public static boolean isPaused() {
		// Counts as paused before the canvas exists.
		return instance == null || !instance.isShown();
	}

	public static boolean isGameOver() {
		return exiting;
	}

	public static boolean isInputLocked() {
		return instance != null && instance.state == 1;
	}

	public static boolean hasOverlay() {
		return mode == 3;
	}

	public static boolean isTextInputMode() {
		return TextEditor.isEditorActive();
	}

	public static boolean isMovable(Object target, short x, short y) {
		return target instanceof ChoiceList && ((ChoiceList) target).contains(x, y);
	}

	public boolean isFullscreenMode() {
		return headerMode == 2;
	}

	public boolean isKeyRepeatEnabled() {
		return hasRepeatEvents();
	}

	public boolean intersectsDirty(int x, int y, int w, int h) {
		for (int i = 0; i < pendingRects.size(); i++) {
			int[] r = (int[]) pendingRects.elementAt(i);
			// Rectangles are {x, y, w, h} with exclusive far edges: {0, 0, 10, 10} and one
			// starting at x 10 only touch and do not intersect.
			if (x < r[0] + r[2] && r[0] < x + w && y < r[1] + r[3] && r[1] < y + h) {
				return true;
			}
		}
		return false;
	}

	/** The soft key command: 1 left, 2 middle, 3 right of the pane in front. */
	public TaggedCommand getSoftKey(int which) {
		// Precedence: the shortcut key screen, the text selection, the text editor, no pane, the
		// full-screen bar, then the pane in front.
		if (inputHelper != null) {
			return which == 1 ? ((LocaleSupport) inputHelper).leftCommand : which == 3 ? ((LocaleSupport) inputHelper).rightCommand : null;
		}
		if (Device.getInstance().isActive()) {
			// the text selection's accept / exit keys (Device sets them as it goes)
			return which == 1 ? leftSoftKey : which == 3 ? rightSoftKey : null;
		}
		Pane pane = getCurrentPane();
		if (TextEditor.isEditorActive()) {
			// the text editor's: Menu, and Close or Clear
			TextEditor editor = TextEditor.getInstance();
			return which == 1 ? editor.focusItem : which == 3 ? editor.currentItem : null;
		}
		if (pane == null) {
			// With no pane, any which other than 1 gives the right key.
			return which == 1 ? leftSoftKey : rightSoftKey;
		}
		// Only a pane of type 0 shows the full-screen bar's keys; panes of other types keep their
		// own.
		if (isFullscreenMode() && softKeys.visible && pane.type == 0) {
			return which == 1 ? softMenuCommand : which == 3 ? exitSoftMenuCommand : null;
		}
		// A page with its own screen (bookmarks, files, downloads) gives its soft keys: icon left,
		// label right (none: the pane's).
		Page page = pane.getCurrentItem();
		// own is true when the pane's left command is the listener's icon.
		boolean own = page != null && page.hasListener() && pane.getDefaultCommand() == page.pageListener.icon;
		switch (which) {
		case 1:
			return pane.getDefaultCommand();
		case 2:
			return pane.middleCommand;
		default:
			if (own && page.pageListener.label == null && pane.rightCommand == null) {
				// the page's screen took the left key: the window's menu moves to the right one
				return pane.leftCommand;
			}
			return own && page.pageListener.label != null ? page.pageListener.label : pane.rightCommand;
		}
	}

	public void setCommands(TaggedCommand left, TaggedCommand right) {
		leftSoftKey = left;
		rightSoftKey = right;
		refreshSoftKeys();
	}

	public void refreshCommands() {
		refreshSoftKeys();
	}

	public void refreshSoftKeys() {
		softKeys.refresh();
	}

	// ---- repainting ---------------------------------------------------------------------------

	public void requestRepaint(int flags) {
		addDirty(flags);
	}

	public void requestRepaintFull(int flags) {
		markDirty(flags);
	}

	public void requestRedraw(int flags) {
		markDirty(flags);
	}

	public void requestUpdate(int flags) {
		markDirty(flags);
	}

	public void invalidate(int flags) {
		markDirty(flags);
	}

	public void invalidate() {
		requestRepaint();
	}

	public void post(int flags) {
		markDirty(flags);
	}

	public void signal(int flags) {
		markDirty(flags);
	}

	public void sendMessage(int flags) {
		markDirty(flags);
	}

	public void notifyEvent(int flags) {
		markDirty(flags);
	}

	public void notifyChange(int flags) {
		markDirty(flags);
	}

	public void flushDisplay(int flags) {
		markDirty(flags);
	}

	public void flushDisplay() {
		flushDirty();
		serviceRepaints();
	}

	public void postKey(int flags) {
		markDirty(flags);
	}

	public void sendCommand(int flags) {
		markDirty(flags);
	}

	public void postEvent(int flags) {
		markDirty(flags);
	}

	/** A batch of dirty areas to repaint. */
	public void postEvent(int[] rect) {
		// rect is {x, y, w, h}, as intersectsDirty reads it.
		pendingRects.addElement(rect);
		markDirty(2);
	}

	/**
	 * An event from the text editor (kind -94) for whatever it edits: the address or search box
	 * (SuggestionMenu), the find bar (search) or a form field. Codes: 0 the text changed, 1
	 * submit, 2 cancel, 3 an up/down key, 4 the on-screen keypad was shown or hidden, 7 a menu
	 * message.
	 */
	public void postEvent(byte kind, byte code, Object data) {
		// Other kinds only repaint.
		if (kind == -94) {
			TextEditor editor = TextEditor.getInstance();
			switch (code) {
			case 0:
				// Nonzero frameFlags means the address or search box is open; it takes each event
				// ahead of the find bar and a form field.
				if (frameFlags != 0 && editor.type == 3) {
					// the search box (SuggestionMenu mode 1) lists the history and search words the text starts
					SuggestionMenu.getInstance().filter((String) data);
				} else if (frameFlags != 0) {
					SuggestionMenu.getInstance().setText((String) data);
				} else if (search != null) {
					search.updateCandidates((String) data);
				}
				break;
			case 1:
				if (frameFlags != 0) {
					commitText();
				} else if (search != null) {
					// In the find bar, submit moves to the next match.
					search.moveSelection((byte) 1);
				} else {
					// a form field: the typed text becomes the focused field's value
					getCurrentPane().setText(editor.getText());
					// The editor is reset once its text is handed to the pane.
					editor.reset();
				}
				break;
			case 2:
				if (frameFlags != 0) {
					SuggestionMenu.getInstance().close();
				} else if (search != null) {
					search.hide();
					// The find bar is dropped, so case 45 can build a new one.
					search = null;
				} else {
					editor.reset();
				}
				break;
			case 3:
				if (frameFlags != 0) {
					// data holds an Integer key here.
					SuggestionMenu.getInstance().handleKey(((Integer) data).intValue());
				} else if (search != null) {
					search.scrollByKey(((Integer) data).intValue());
				}
				break;
			case 4:
				// The keypad was shown or hidden: the pane in front gets the space that is left.
				refreshLayout();
				break;
			case 7: {
				String message = (String) ((Object[]) data)[0];
				if ("msg_open_in_new".equals(message)) {
					// the address box's "Open in new window": the address goes to a new window, the box closes
					SuggestionMenu.getInstance().submit(editor.getText(), 1);
					SuggestionMenu.getInstance().close();
				} else if ("msg_find_previous".equals(message) && search != null) {
					search.moveSelection((byte) -1);
				}
				break;
			}
			default:
				break;
			}
		}
		requestRepaint();
	}

	public void sendCommand(byte kind, byte code, Boolean data) {
		postEvent(kind, code, data);
	}

	/** A key from the on-screen keypad: state 0 down, 1 repeat, 2 up. */
	public void setKeyState(int key, int keyState) {
		holdState = keyState;
		// Any state other than 0 or 1 is treated as a release.
		switch (keyState) {
		case 0:
			onKeyPressed(key);
			break;
		case 1:
			onKeyRepeated(key);
			break;
		default:
			onKeyReleased(key);
			break;
		}
	}

	public void repaintAll() {
		markDirty(2359418);
	}

	public void repaintNow() {
		repaintAll();
	}

	public void refreshDisplay() {
		repaintAll();
	}

	public void refreshLayout() {
		Pane pane = getCurrentPane();
		if (pane != null) {
			pane.relayout();
		}
		requestRepaint();
	}

	public void flush() {
		flushDirty();
	}

	public void flushRepaint() {
		keyEventCount++;
		flushDirty();
		serviceRepaints();
	}

	/** The shortcut layout (set by ShortcutManager) ends with the page it was shown on. */
	public void dismissShortcuts() {
		layoutMode = 0;
		requestRepaint();
	}

	public static void sendToView(int flags, Page page) {
		if (instance != null) {
			instance.requestRepaint();
		}
	}

	/** The skin's overlay over a painted area (a pane body, a menu, a loading page). */
	public void paintOverlay(OffsetGraphics g, int x, int y, int w, int h) {
		Image overlay = getOverlayImage();
		if (overlay != null) {
			g.fillTiledImage(overlay, x, y, w, h, 20);
		}
	}

	/** The skin's tile over a bar or panel; its callers draw it after their content. */
	public void paintBackground(OffsetGraphics g, int x, int y, int w, int h) {
		if (tileImage != null) {
			g.fillTiledImage(tileImage, x, y, w, h, 20);
		}
	}

	public void paintArea(OffsetGraphics g, int x, int y, int w, int h) {
		paintBackground(g, x, y, w, h);
	}

	public void flushRegion(OffsetGraphics g, int x, int y, int w, int h) {
		repaint(x, y, w, h);
	}

	public void drawBorder(OffsetGraphics g, int x, int y, int w, int h) {
		g.setColor(SettingsStore.colorTable[323]);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public void drawColoredBorder(OffsetGraphics g, int x, int y, int w, int h, Object color) {
		g.setColor(color instanceof Integer ? ((Integer) color).intValue() : SettingsStore.colorTable[323]);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public void drawOutline(OffsetGraphics g, int x, int y, int w, int h, Object color) {
		drawColoredBorder(g, x, y, w, h, color);
	}

	public void drawFrame(OffsetGraphics g, int x, int y, int w, int h) {
		drawBorder(g, x, y, w, h);
	}

	/** Paints the layers from back to front: window, bars, menus, text entry, dialog. */
	public void render(OffsetGraphics g) {
		int flags = dirtyFlags;
		// Read and cleared first, so a request made while painting is kept for the next paint.
		dirtyFlags = 0;
		Pane tab = getCurrentTab();
		if (tab != null) {
			// Bit 32 is added for every pane painted.
			tab.paintFrame(g, flags | 32);
		}
		// Index order: the bottom pane first, the top one last over it.
		for (int i = 0; i < paneStack.size(); i++) {
			((Pane) paneStack.elementAt(i)).paintFrame(g, flags | 32);
		}
		if (commandBar != null) {
			layoutCommandBar();
			commandBar.paint(g);
		}
		if (frameFlags != 0) {
			SuggestionMenu.getInstance().paint(g, false);
		}
		if (search != null) {
			search.paint(g);
		}
		if (TextEditor.isEditorActive()) {
			TextEditor.getInstance().paint(g);
		}
		if (KeypadWidget.isRunning()) {
			KeypadWidget.getInstance().paint(g);
		}
		if (Device.getInstance().isActive()) {
			Device.getInstance().paint(g);
		}
		if (inputHelper != null) {
			((LocaleSupport) inputHelper).paint(g);
		}
		for (int i = 0; i < menus.size(); i++) {
			PopupMenu m = (PopupMenu) menus.elementAt(i);
			if (m.visible) {
				m.paint(g);
			}
		}
		if (StringUtil.hasFlag(gestureState, 2)) {
			// the ring that counts a long press down (TouchController.pumpLoop)
			TouchController.getInstance().drawCursor(g);
		}
		// Painted last, over the menus and editors.
		if (dialog != null) {
			dialog.paint(g);
		}
		// The queued areas are consumed by this paint.
		pendingRects.removeAllElements();
		// the images the paint asked for and did not find decoded
		ImageLoader.wakeWorker();
	}

	/**
	 * The soft-key bar along the bottom (ChoiceList kind 0): the left, middle and right soft keys
	 * of the pane in front, or the open question's OK and Cancel; hidden in full-screen mode.
	 */
	private void layoutCommandBar() {
		// The same height as getBottomInset; the two must agree or the panes run under the bar.
		int height = StringUtil.fontHeight(colorScheme) + 6;
		for (int i = 0; i < 3; i++) {
			// With a box open: ok on the left, nothing in the middle, cancel on the right; else
			// soft keys 1 to 3.
			commandBar.getItemRecord(i)[2] = dialog == null ? getSoftKey(i + 1) : i == 0 ? dialog.ok : i == 2 ? dialog.cancel : null;
		}
		commandBar.setX(0);
		commandBar.setY(screenHeight - height);
		commandBar.setWidth(screenWidth);
		commandBar.setHeight(height);
		commandBar.layoutItems();
		// Status 2 in full screen while the bar is hidden, 0 otherwise.
		commandBar.setStatus(isFullscreenMode() && !softKeys.visible ? 2 : 0);
	}

	public void sizeChanged(int w, int h) {
		// The new sizes are stored first, so the relayout in refreshAll uses them.
		screenWidth = w;
		screenHeight = h;
		maxWidth = w;
		maxHeightValue = (short) h;
		PopupMenu.setScreenBounds(w, h);
		refreshAll();
	}

	// ---- keys, pointer and commands -------------------------------------------------------------

	public void onKeyPressed(int key) {
		// All three are set on the press; onKeyReleased compares the release against them.
		currentKeyCode = key;
		lastKey = key;
		lastIndex = key;
		lastInputTime = System.currentTimeMillis();
		dispatchKey(key, 0);
	}

	/** A form goes in front: the release of the key that closes it is not this canvas's. */
	protected void hideNotify() {
		// Zeroed so the release of the key that closed the other screen does not act when this
		// canvas comes back.
		currentKeyCode = 0;
		lastIndex = 0;
	}

	/** Back in front after a form or a screen of its own: painted afresh, not left showing that screen. */
	protected void showNotify() {
		requestRepaint();
	}

	public void onKeyRepeated(int key) {
		dispatchKey(key, 1);
	}

	public void onKeyReleased(int key) {
		// A press sets all three codes; a soft-key tap on the bar sets lastIndex alone, and this
		// promotes it so the release below goes through.
		if (lastIndex == key) {
			currentKeyCode = key;
			lastKey = key;
		}
		// showDialog and hideNotify zero currentKeyCode, so the release of the key that opened a
		// box, or that closed another screen, is dropped here.
		if (key != currentKeyCode) {
			// its press went to a form shown over the canvas (the OK of the rename form)
			return;
		}
		dispatchKey(key, 2);
	}

	/** The bars' own key path: the same as a press and its release. */
	public void onKeyPressed2(int key) {
		// The release follows at once; the press has just set currentKeyCode, so it goes through.
		onKeyPressed(key);
		onKeyReleased(key);
	}

	/** Hands a key to the part in front; type 0 press, 1 repeat, 2 release. */
	private void dispatchKey(int key, int type) {
		// Counted before any branch, including keys a box swallows.
		keyEventCount++;
		// A box takes every key; it answers on the release only, so the press that opened it,
		// already in flight, does nothing.
		if (dialog != null) {
			if (type == 2) {
				dialog.onKey(key);
			}
			return;
		}
		// A key bound to a shortcut reaches the window as its action code (-2001...), once, on the
		// press; the scroll codes repeat while the key is held.
		int code = LocaleSupport.normalizeKey(key);
		// An open menu takes every key ahead of the editor, the shortcut screen and the pane.
		if (menu != null && menu.visible) {
			menu.handleKey(key, type);
		} else if (TextEditor.isEditorActive()) {
			TextEditor editor = TextEditor.getInstance();
			// its soft keys: Menu opens its menu, Close (an empty field) closes it; others are its keys
			if (key == -6 || key == -7 && editor.currentItem == editor.fieldCommand) {
				// The condition above groups as -6, or -7 with fieldCommand, since && binds
				// tighter than ||. Only releases act: -6 toggles the editor's menu, -7 runs editor
				// command 8; every other key goes to the editor.
				if (type == 2 && key == -6) {
					dismissMenu(editorMenu);
				} else if (type == 2) {
					dispatchAction((byte) -126, (byte) 8, null);
				}
			} else {
				editor.handleKey(key, type);
			}
		} else if (inputHelper != null) {
			// the shortcut key screen: left soft key saves, right cancels, other keys rebind
			if (StringUtil.isSoftKey(key)) {
				if (type == 2) {
					((LocaleSupport) inputHelper).handleCommand(key == -6 ? 0 : 2);
				}
			} else {
				((LocaleSupport) inputHelper).handleKey(key, type);
			}
		} else if (isFullscreenMode() && !softKeys.visible && StringUtil.isSoftKey(key)) {
			// full screen: a soft key shows the soft-key bar (Menu / Back), select hides it again
			if (type == 2) {
				softKeys.setSoftKeyVisible(true);
			}
		} else if (commandBar != null && mode == 1 && commandBar.onKeyEvent(key, type, new int[] { 0 })) {
			// the command bar used the key
		} else if (code != key) {
			// code differs from key only when a shortcut is bound; such codes act on the press, on
			// a repeat only for -2034 to -2031, and never on a release.
			if (type == 0 || type == 1 && code <= -2031 && code >= -2034) {
				// The text selection gets the first chance; the pane sees the code only if Device
				// did not take it.
				if (!Device.getInstance().dispatchKey(getCurrentPane(), type, code) && getCurrentPane() != null) {
					getCurrentPane().dispatchEvent(code, type, new int[] { 0 });
				}
			}
		} else if (mode == 3 && getCurrentPane() == MenuScreen.getInstance().menuWindow) {
			// Only while the window list's own pane is in front; a pane shown over the list takes
			// the keys in the branch below.
			windowListKey(getCurrentPane(), key, type);
		} else {
			Pane pane = getCurrentPane();
			// A release reaches the page only for the select key: the arrows move on press and repeat.
			// While page text is being selected the selection takes the arrows and select.
			if (pane != null && (type != 2 || !StringUtil.isNavKey(key)) && !Device.getInstance().dispatchKey(pane, type, key)) {
				pane.dispatchEvent(key, type, new int[] { 0 });
			}
		}
		// Every key, even one no part used, ends with a flush of the dirty areas.
		flushDirty();
	}

	/**
	 * The window list's keys: down from its last row goes onto the New window button under the rows,
	 * up back to the rows, and select or the Select soft key presses it; the focused row is marked
	 * (selectedId) as a touch marks it. Other keys go to the list's pane.
	 */
	private void windowListKey(Pane pane, int key, int type) {
		MenuScreen list = MenuScreen.getInstance();
		Page rows = list.menuCanvas;
		Popup button = pane.toolbar != null ? list.dialog : null;
		ByteUtil node = rows.cursorNode;
		int index = rows.cursorIndex;
		// While the New window button is pressed: the release of key 8 or -6 presses it, a press
		// of key 1 releases it and goes on to mark a row, and other keys except -7 are dropped.
		if (button != null && button.isPressed() && key != -7) {
			if ((key == 8 || key == -6) && type == 2) {
				button.press(2);
				return;
			} else if (key != 1 || type != 0) {
				return;
			}
			button.release();
		} else if (type != 2 || !StringUtil.isNavKey(key)) {
			pane.dispatchEvent(key, type, new int[] { 0 });
			// Dispatching may close the list (mode leaves 3) or drop its page; then there is no
			// row to mark.
			if (mode != 3 || list.menuCanvas == null) {
				return;
			}
		}
		Object row = list.menuCanvas.getValue();
		// Key 6 pressed without the cursor moving means there was no row further on, so the focus
		// passes to the button and no row stays marked.
		if (key == 6 && type == 0 && button != null && rows.cursorNode == node && rows.cursorIndex == index) {
			button.highlight();
			row = null;
		}
		// A row's value is an Integer or an Object[] with an Integer first; anything else leaves
		// no row marked (-1).
		list.selectedId = row instanceof Integer ? ((Integer) row).intValue() : row instanceof Object[] ? ((Integer) ((Object[]) row)[0]).intValue() : -1;
		post(2359418);
	}

	public void pressAt(int x, int y) {
		TouchController.getInstance().onTouchEvent(0, x, y);
	}

	public void dragTo(int x, int y) {
		TouchController.getInstance().onTouchEvent(1, x, y);
	}

	public void releaseAt(int x, int y) {
		TouchController.getInstance().onTouchEvent(2, x, y);
	}

	/** A long press opens the options of the element under the finger. */
	public void onLongPress(short x, short y, boolean fromKey) {
		PopupMenu trigger = getActiveTrigger();
		// The menu of the screen in front opens at the finger, else the main menu.
		if (trigger != null) {
			trigger.showAt(x, y);
		} else {
			showMenu(0);
		}
	}

	/** A toolbar button: its command id is the action. */
	public boolean onButtonPressed(Popup button, int event) {
		// Only event 2 acts; the others report the event unhandled.
		if (event != 2) {
			return false;
		}
		// An Integer payload while the window list is up closes the list first.
		if (button.payload instanceof Integer && mode == 3) {
			MenuScreen.getInstance().hide();
		}
		dispatchAction(button.commandId, (byte) -1, button.payload);
		return true;
	}

	/** The native text box (GT) and other lcdui screens report their commands here. */
	public void commandAction(Command c, Displayable d) {
		TextEditor editor = TextEditor.getInstance();
		GT form = d instanceof GT ? (GT) d : null;
		if (c == okCommand || c == openUrlCommand || c == findCommand || c == secondaryCommand || c == extraCommand) {
			if (form != null) {
				// The text is stored in the editor before the screen changes back.
				applyText(form.getString());
			}
			// Back to the screen under it in screenStack, or this canvas when the stack is empty.
			display.setCurrent(screenStack.empty() ? (Displayable) this : (Displayable) screenStack.pop());
			if (c == openUrlCommand) {
				// form is null when the command came from another screen; the editor's text is
				// used then.
				openUrl(form == null ? editor.getText() : form.getString(), 0, 0, null);
			} else if (c == findCommand || c == secondaryCommand) {
				commitText();
			} else if (!TextEditor.isEditorActive()) {
				// no inline editor goes on with the text: it is taken as typed
				postEvent((byte) -94, (byte) 1, null);
			}
		} else if (c == backCommand) {
			display.setCurrent(screenStack.empty() ? (Displayable) this : (Displayable) screenStack.pop());
		} else if (d instanceof CommandList) {
			// a row of the typed-input history: opened as the address box opens it
			display.setCurrent(this);
			SuggestionMenu.getInstance().submit(((CommandList) d).getString(((CommandList) d).getSelectedIndex()), 0);
		} else if (form != null && c == clearCommand) {
			form.setString("");
		} else if (form != null && c == copyCommand) {
			SettingsStore.clipboard.insertElementAt(form.getString(), 0);
		} else if (form != null && c == pasteCommand) {
			if (SettingsStore.clipboard.size() > 0) {
				form.setString(form.getString() + SettingsStore.clipboard.firstElement());
			}
		}
		// Every command, handled or not, ends the wait for input and sets inputState back to idle.
		awaitingInput = false;
		inputState = 2;
		requestRepaint();
	}

	public void applyText(String text) {
		TextEditor.getInstance().setText(text);
		requestRepaint();
	}

	private void commitText() {
		SuggestionMenu suggestions = SuggestionMenu.getInstance();
		TextEditor editor = TextEditor.getInstance();
		// the typed text with the rest of the chosen suggestion, as the native box takes it over
		String text = editor.getText() == null ? "" : editor.getText();
		// composingText, when present, is appended: "exa" with "mple.org" submits "example.org".
		suggestions.submit(editor.composingText == null ? text : text + editor.composingText, 0);
		// the box closes once its text is sent, as a touched suggestion does
		suggestions.close();
	}

	// ---- App-held helpers -----------------------------------------------------------------------

	/** A message box with up to two buttons, painted over everything. */
	public final class Dialog {
		public String[] lines;
		public TaggedCommand ok;
		public TaggedCommand cancel;
		public int[] bounds = new int[4];
		/** The label of the box to tick, or null; select ticks it. */
		public String choice;
		public boolean checked;

		Dialog(String[] lines, TaggedCommand ok, TaggedCommand cancel) {
			this.lines = lines;
			this.ok = ok;
			this.cancel = cancel;
			int lineHeight = StringUtil.fontHeight(fontId) + 2;
			// 8-pixel margins each side: a 240-pixel screen gives a box 224 wide at x 8.
			bounds[2] = screenWidth - 16;
			// a row each for the lines, OK and Cancel
			bounds[3] = lineHeight * (lines.length + (cancel != null ? 2 : 1)) + 8;
			bounds[0] = 8;
			// Example: font height 14 gives lines of 16; two lines and a Cancel row make 16 × 4 +
			// 8 = 72, centred at top 124 on a 320 screen.
			bounds[1] = (screenHeight - bounds[3]) / 2;
		}

		public void close() {
			dialog = null;
			inDialog = false;
			requestRepaint();
		}

		/** Left soft key or select runs ok (select ticks the box when there is one), right soft key runs cancel. */
		void onKey(int key) {
			if (choice != null && (key == -5 || key == 8)) {
				checked = !checked;
				requestRepaint();
				return;
			}
			// isConfirmKey decides which keys mean OK; other keys are ignored.
			if (key != -7 && !StringUtil.isConfirmKey(key)) {
				return;
			}
			// Closed before acting, so the action can open a new box.
			close();
			TaggedCommand chosen = key == -7 ? cancel : ok;
			// True only when OK was chosen with the box ticked; any other answer clears it.
			promptChecked = chosen == ok && checked;
			// A waiting action takes the answer; the buttons' own commands are then not run.
			if (pendingMessage != null) {
				answer(chosen == ok);
			} else if (chosen != null && chosen != dismissCommand && chosen != cancelCommand && chosen.priority != 24) {
				// 24 (back to the screen before) is the box's own closing: the download list's Cancel,
				// the language question's answers
				Pane pane = getCurrentPane();
				if (pane != null) {
					pane.handleSoftKey(chosen);
				}
			}
		}

		/** A tap on the box's rows: the tick box's row ticks it, OK's answers OK, Cancel's (under it) Cancel. */
		public void handleTouch(short y, int action) {
			// Row count from the text's end: box top 100, lines of 16, two lines, a tap at y 140
			// gives (140 - 104) / 16 - 2 = 0, the first row under the text.
			int row = (y - bounds[1] - 4) / (StringUtil.fontHeight(fontId) + 2) - lines.length;
			// Java division truncates toward zero, so with no lines a tap up to a line above the
			// text would count as row 0 without the y test; only action 2 counts.
			if (action != 2 || y < bounds[1] + 4 || row < 0) {
				return;
			}
			if (choice != null && row == 0) {
				onKey(8);
				return;
			}
			// Below a tick box the rows shift up by one, so 0 is OK and 1 Cancel.
			row -= choice != null ? 1 : 0;
			// Row 1 sends -7 even with no Cancel button; the box then only closes.
			if (row <= 1) {
				onKey(row == 0 ? -6 : -7);
			}
		}

		void paint(OffsetGraphics g) {
			int lineHeight = StringUtil.fontHeight(fontId) + 2;
			g.setColor(SettingsStore.colorTable[247]);
			g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
			g.setColor(SettingsStore.colorTable[323]);
			g.drawRect(bounds[0], bounds[1], bounds[2] - 1, bounds[3] - 1);
			for (int i = 0; i < lines.length; i++) {
				g.drawText(lines[i], bounds[0] + 4, bounds[1] + 4 + i * lineHeight);
			}
			int y = bounds[1] + 4 + lines.length * lineHeight;
			if (choice != null) {
				g.drawText((checked ? "[x] " : "[ ] ") + choice, bounds[0] + 4, y);
				y += lineHeight;
			}
			if (ok != null) {
				g.drawText(ok.getLabel(), bounds[0] + 4, y);
			}
			if (cancel != null) {
				g.drawText(cancel.getLabel(), bounds[0] + 4, y + lineHeight);
			}
		}
	}

	/** The soft-key row of a full-screen canvas. */
	public final class SoftKeys {
		/** The soft-key bar shown over a full-screen page (Pane hides it again on the select key). */
		public boolean visible = false;

		public void refresh() {
			requestRepaint(8);
		}

		public boolean isSoftKeyVisible() {
			return visible;
		}

		public void setSoftKeyVisible(boolean visible) {
			this.visible = visible;
			requestRepaint();
		}

		public void showMenu() {
			App.this.showMenu(0);
		}

		public void showOptions() {
			PopupMenu trigger = getActiveTrigger();
			if (trigger != null) {
				App.this.showPopup(trigger);
			}
		}
	}

	/** The scroll arrows of full-screen mode. */
	public final class ScrollBar {
		public TaggedCommand upCommand = new TaggedCommand("^", (short) -128);
		public TaggedCommand downCommand = new TaggedCommand("v", (short) -128);
		public int[] bounds = new int[4];

		/** 0 scrolls a screen up, 2 a screen down. */
		public void scroll(int direction) {
			Page page = getCurrentPage();
			if (page != null) {
				int step = screenHeight - lineStep();
				// A page is a screen less one line: 320 high with 16-pixel lines moves 304; the
				// top is held at 0, the bottom is not limited here.
				page.scrollY = Math.max(0, page.scrollY + (direction == 0 ? -step : step));
			}
			requestRepaint();
		}
	}

	/** A toolbar button that can be greyed out. */
	public static final class Button {
		public boolean enabled = true;
	}

	/** A bar at the top of the screen: mode 0 shown, 1 hidden. */
	public static final class Bar {
		/**
		 * Starts hidden.
		 */
		public int mode = 1;
		public short[] bounds = new short[4];
	}

	/** A pending move to another page (the left soft key's target). */
	public final class Navigation {
		public int mode = 1;
		public Object target = null;

		public void navigate(Object target) {
			// Only a String target is opened; mode goes back to 1 either way.
			if (target instanceof String) {
				openUrl((String) target, 0, 0, null);
			}
			mode = 1;
		}
	}

	/** The proxy server's site catalog: ad texts, landing pages and the site addresses it knows. */
	public final class Catalog {
		public String serverTag = null;
		private Vector urls = new Vector();

		public void showAd(Page page, String text) {
			showMessage(text);
		}

		public void showLandingPage(Page page, String url, App app) {
			openUrl(url, 0, 0, null);
		}

		public boolean containsUrl(String url) {
			return urls.contains(url);
		}

		public void addUrls(Vector more) {
			for (int i = 0; i < more.size(); i++) {
				// Only new addresses are added, in the order they first came.
				if (!urls.contains(more.elementAt(i))) {
					urls.addElement(more.elementAt(i));
				}
			}
		}
	}

	/** Typed addresses and search words the server sends back to suggest. */
	public final class InputHistory {
		/** The server's entry "iu_url_input" (text, an address a line) becomes the address suggestions. */
		public void addUrlInput(KeyRecord record) {
			fill(suggestionData.urlStrings, record);
		}

		/** The entry "iu_kw_input" (text, a search word a line) becomes the search suggestions. */
		public void addKeywordInput(KeyRecord record) {
			fill(suggestionData.candidateList, record);
		}

		private void fill(Vector list, KeyRecord record) {
			// Cleared first, so missing data leaves the list empty rather than stale.
			list.removeAllElements();
			byte[] data = Config.decodeBytes(record);
			String[] lines = data == null ? new String[0] : StringUtil.split(StringUtil.bytesToString(data), "\n");
			for (int i = 0; i < lines.length; i++) {
				// Blank lines are skipped and the rest trimmed.
				if (lines[i].trim().length() > 0) {
					list.addElement(lines[i].trim());
				}
			}
		}

		public void refreshHotWords() {
			suggestionData.pairEntries.removeAllElements();
		}
	}

	/** Suggestions for the address and search boxes. */
	public static final class SuggestionData {
		public Vector pairEntries = new Vector();
		public Vector candidateList = new Vector();
		public Vector urlStrings = new Vector();
	}

	/** Writes the settings to the record store. */
	public final class Persister {
		public boolean dirty = false;

		public void flush() {
			// Only a dirty state is written; save clears the flag.
			if (dirty) {
				save(true, false);
			}
		}

		public void save(boolean settings, boolean all) {
			if (settings) {
				SettingsStore.saveSettingsRecord();
			}
			if (all) {
				SettingsStore.saveSettings();
				// instance.cache is the table ResourceCache.load filled at start.
				ResourceCache.save(instance.cache);
			}
			// Cleared even when only part was written, or nothing (settings false).
			dirty = false;
		}
	}

	/** The user's profile block in the settings record: a header and a body of bytes. */
	public static final class UserData {
		private byte[] head = new byte[0];
		private byte[] body = new byte[0];

		public void readHeader(DataInputStream in) throws IOException {
			// Header: a 2-byte length then the bytes; body: a 4-byte length then the bytes. Each
			// read must mirror its write.
			head = new byte[in.readShort()];
			in.readFully(head);
		}

		public void readBody(DataInputStream in) throws IOException {
			body = new byte[in.readInt()];
			in.readFully(body);
		}

		public void writeHeader(DataOutputStream out) throws IOException {
			out.writeShort(head.length);
			out.write(head);
		}

		public void writeBody(DataOutputStream out) throws IOException {
			out.writeInt(body.length);
			out.write(body);
		}
	}

	/** The logged-in account. */
	public static final class AccountInfo {
		public String accountName = null;
		public byte accountState = 0;
	}

	/** The on-screen keypad switch of form fields. */
	public final class InputManager {
		public void open() {
			KeypadWidget.getInstance().show();
		}

		public boolean isEnabled() {
			return DeviceProfile.hasOnScreenKeypad();
		}
	}

	/** Pages that hold form widgets (element kind 60), with their widget data. */
	public static final class PageRegistry {
		private Vector pages = new Vector();

		public void register(Page page) {
			// A page is held once; pageClosed removes it.
			if (!pages.contains(page)) {
				pages.addElement(page);
			}
		}

		void unregister(Page page) {
			pages.removeElement(page);
		}

		/** The widget record {data, url} of the element, or null. */
		public Object[] lookup(Page page, byte[] data) {
			// Pages not registered give null.
			if (!pages.contains(page)) {
				return null;
			}
			return FormRenderer.describeWidget(page, data);
		}
	}

	/** Look of the page loading animation: 0 a bar of colours, 1 none. */
	public static final class Skin {
		public int animationMode = 0;
	}

	/** Paints and opens the link rows (element kind 60, value {label, href, icon}) of Config. */
	public static final class FormRenderer {
		static Object[] describeWidget(Page page, byte[] data) {
			Object[] row = (Object[]) page.valueAt(data);
			// {label, href, null, null}: the row's first two values.
			return new Object[] { row[0], row[1], null, null };
		}

		public Object[] describe(boolean focused, Page page, byte[] data, long[] flags) {
			return describeWidget(page, data);
		}

		public boolean paint(OffsetGraphics g, Page page, byte[] data, int[] rect, Object extra) {
			instance.config.drawItem(g, page, data, rect, extra);
			// Reports the row as painted in every case.
			return true;
		}

		public int activate(Page page, byte[] data, Object extra) {
			instance.config.openRow(page, data, extra);
			return 1;
		}
	}
}
