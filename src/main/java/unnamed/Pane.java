/*
 * Holds one stack of pages inside the application window and drives how it reacts to keys, lays
 * itself out and paints. Pages live in the items vector, and selectedIndex marks the shown one.
 * getCurrentItem resolves that entry, or its selected tab child, and almost every handler works on
 * its result. Key input enters through dispatchEvent, which offers it to the tab strip in
 * processAction, then to a touch handler, a page listener or processEvent. processEvent and
 * handleShortcut turn keys into app actions or soft-key commands. paintFrame paints header, tab
 * strip, body and bars inside the pane rectangle, layoutContent decides where each part sits, and
 * static helpers build, measure, paint and activate the form elements that settings and choice
 * pages are made of.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Pane {
  // visual
  public App app = null;
  /**
   * Consulted by handleMenuClick: when this pane has no touch handler, the parent pane's handler
   * gets soft-key commands next.
   */
  public Pane parentPane = null;
  /**
   * Soft-key commands. getDefaultCommand falls back to leftCommand, and layoutToolbar turns all
   * three into toolbar buttons in left, middle, right order.
   */
  public TaggedCommand leftCommand = null;
  public TaggedCommand rightCommand = null;
  public TaggedCommand middleCommand = null;
  /**
   * Page stack in visiting order. pushPage drops every entry after the selected index before
   * appending, so forward history is lost on each push.
   */
  public Vector items;
  /**
   * Pages parked by key outside the stack. addNamedItem releases and clears the table when it
   * already holds two or more, so it never holds more than two.
   */
  private Hashtable namedItems = new Hashtable<>(); // Map<String, Page>
  /**
   * Index into items of the shown entry, -1 before anything is selected; select rejects indexes
   * outside the vector.
   */
  public int selectedIndex = -1;
  public Network transition = null;
  /**
   * Running network job tied to this pane. setActiveEffect and setState(0) cancel it, and
   * paintStatusBar shows titleText only while it is set.
   */
  public Network activeEffect = null;
  /**
   * isActive treats 1 and 3 as busy states; dispose leaves 2 behind.
   */
  public byte state = 0;
  /**
   * Pane kind. 0 is a top-level pane and any value above 0 makes isChild true; 1 gets a toolbar in
   * layoutToolbar and keeps its originY in updateBounds; 2 links back through getPreviousPane.
   */
  public byte type = 0;
  public String titleText = null;
  public int titleStyle = 0;
  /**
   * When set, it receives every key event the tab strip did not consume, and it gets soft-key
   * clicks ahead of the page listener.
   */
  public BaseScreen touchHandler = null;
  public Object userData = null;
  public byte[] data = null;
  public static Object lock = new Object();
  /**
   * Set to 1 while a fling animates; updateScroll then steps both axes through animateAxis, which
   * sets it back to 0 once both velocities are zero.
   */
  public static int dragState = 0;
  /**
   * True from the start of paintBody until the next paintFrame clears it.
   */
  public boolean busy = false;
  public static final byte[] DEFAULT_FLAGS = {2};
  // layout
  private short savedX;
  public short headerHeight;
  /**
   * 0 reserves headerHeight at the top for paintHeader; 2, the default, leaves no header row.
   */
  private byte layoutMode = 2;
  /**
   * Rectangle of the tab strip in pane coordinates. select sets contentWidth and contentHeight
   * when the current page's flag asks for a strip, and layoutContent sets contentTop.
   */
  public short contentTop;
  public short contentWidth;
  public short contentHeight;
  /**
   * Static value that select copies into contentHeight, so every pane's tab strip takes the same
   * height.
   */
  public static byte lastDirection;
  /**
   * 0 means the tab strip is shown and takes keys in processAction; 2, the default, hides it.
   */
  public byte scrollState = 2;
  /**
   * Body rectangle below header and strip. bodyHeight still includes any toolbar, which
   * layoutContent places at its bottom.
   */
  public short bodyTop;
  public short bodyWidth;
  public short bodyHeight;
  /**
   * Button bar built by layoutToolbar. layoutContent docks it at the bottom of the body, and
   * paintBody draws it last.
   */
  public Popup toolbar;
  /**
   * Pane rectangle on screen. The constructor fills it from the screen size minus the top and
   * bottom insets, updateBounds keeps it in step, and paintFrame clips and translates to it.
   */
  public short originX;
  public short originY;
  public short viewWidth;
  public short viewHeight;

  /**
   * Top-level pane with the app's default command on the left, and no right or middle command.
   */
  public Pane(App rootPage) {
    this(rootPage, (byte) 0, rootPage.defaultCommand, null);
  }

  /**
   * Sizes the pane to the screen less the top and bottom insets and stores the three soft-key
   * commands.
   */
  public Pane(App rootPage, byte type, TaggedCommand left, TaggedCommand right, TaggedCommand middle) {
    this.app = rootPage;
    this.type = type;
    this.items = new Vector<>();
    this.originX = 0;
    int topInset = rootPage.getTopInset();
    this.viewWidth = (short) rootPage.screenWidth;
    this.originY = (short) topInset;
    this.viewHeight = (short) (rootPage.screenHeight - topInset - rootPage.getBottomInset());
    // A 16-pixel font gives 22, or 33 on profiles with the extra header.
    int height = StringUtil.fontHeight(App.fontId) + 6;
    if (DeviceProfile.hasExtraHeader()) {
      height += 11;
    }
    this.headerHeight = (short) height;
    this.leftCommand = left;
    this.rightCommand = right;
    this.middleCommand = middle;
    // With the default layoutMode 2 and scrollState 2, the body starts at 0 and fills the whole
    // view.
    this.layoutContent();
  }

  public Pane(App rootPage, byte type, TaggedCommand left, TaggedCommand right) {
    this(rootPage, type, left, right, null);
  }

  /**
   * Parks a page under a key for takeNamedItem. Once two or more pages are stored, the table is
   * released and emptied first. With keys a and b stored, adding c therefore leaves only c.
   */
  public final void addNamedItem(Page page, String key) {
    if (this.namedItems.size() > 1) {
      this.releaseNamedItems();
    }
    this.namedItems.put(key, page);
  }

  /**
   * Hands out a parked page once: a hit is removed from the table, so a second call with the same
   * key returns null. An empty key also returns null.
   */
  public final Page takeNamedItem(String s) {
    if (StringUtil.isEmpty(s)) {
      return null;
    }
    Page item;
    if ((item = (Page) this.namedItems.get(s)) != null) {
      this.namedItems.remove(s);
    }
    return item;
  }

  /**
   * The current page's listener icon replaces the left command only while that page has a
   * listener, the pane is not in state 1, no modal is up and the app is not in fullscreen mode.
   */
  public final TaggedCommand getDefaultCommand() {
    Page currentItem;
    if ((currentItem = this.getCurrentItem()) != null && currentItem.hasListener() && this.state != 1 && !App.isModal() && !this.app.isFullscreenMode()) {
      return currentItem.pageListener.icon;
    }
    return this.leftCommand;
  }

  public final void setTitle(String titleText, int titleStyle) {
    this.titleStyle = titleStyle;
    this.titleText = titleText;
  }

  /**
   * Setting the same state again returns at once. Otherwise the state is recorded, and only while
   * this pane is on screen, states 0 and 3 clear the title and state 1 resets titleStyle; the
   * layout is refreshed, except for state 1 while the app is in its busy state. Going to 0 also
   * cancels and drops any active effect, even when the pane is off screen.
   */
  public final void setState(int st) {
    if (this.state == st) {
      return;
    }
    this.state = (byte) st;
    if (this.app.getCurrentPane() == this) {
      switch (st) {
      case 0:
      case 3:
        this.titleText = null;
        this.app.refreshLayout();
        break;
      case 1:
        this.titleStyle = 0;
        if (!App.isBusyState()) {
          this.app.refreshLayout();
        }
        break;
      default:
        break;
      }
    }
    if (this.activeEffect != null && st == 0) {
      this.activeEffect.cancel();
      this.activeEffect = null;
    }
  }

  /**
   * Forgets the current page's saved scroll position, so restorePosition will not jump back, then
   * returns to state 0.
   */
  public final void reset() {
    clearSavedPosition(this.getCurrentItem());
    this.setState(0);
  }

  /**
   * False while the app's active trigger popup is visible, and true outright on the extra-header
   * profile while input is locked. Otherwise all of these must hold: extra-header profile, a
   * current page without a listener, a type 0 pane, no overlay, no modal and no fullscreen mode.
   */
  public final boolean canNavigate() {
    PopupMenu activeTrigger;
    if ((activeTrigger = this.app.getActiveTrigger()) != null && activeTrigger.visible) {
      return false;
    }
    if (DeviceProfile.hasExtraHeader() && App.isInputLocked()) {
      return true;
    }
    Page currentItem = this.getCurrentItem();
    return DeviceProfile.hasExtraHeader() && currentItem != null && !currentItem.hasListener() && !this.isChild() && !App.hasOverlay() && this.type == 0 && !App.isModal() && !this.app.isFullscreenMode();
  }

  /**
   * Cancels the previous effect only when a different one replaces it, so passing the same object
   * again keeps it running; passing null cancels the old one.
   */
  public final void setActiveEffect(Network activeEffect) {
    if (this.activeEffect != null && activeEffect != this.activeEffect) {
      this.activeEffect.cancel();
    }
    this.activeEffect = null;
    this.activeEffect = activeEffect;
  }

  /**
   * Bounds-checked lookup: a negative or too large index, or a null items vector, gives null
   * instead of throwing.
   */
  private Page getItem(int n) {
    if (n >= 0 && this.items != null && n < this.items.size()) {
      return (Page) this.items.elementAt(n);
    }
    return null;
  }

  /**
   * Overwrites a slot and, when it is the selected one, runs select again so the new page is sized
   * to the body. The page's timer is pointed at this pane either way.
   */
  public final void setItem(int index, Page page) {
    this.items.setElementAt(page, index);
    if (index == this.selectedIndex) {
      this.select(this.selectedIndex);
    }
    page.timer = this;
  }

  /**
   * Calls releaseContent on every parked page before emptying the table; does nothing when the
   * table is null or empty, as after dispose.
   */
  public final void releaseNamedItems() {
    if (this.namedItems != null && !this.namedItems.isEmpty()) {
      Enumeration elements = this.namedItems.elements();
      while (elements.hasMoreElements()) {
        ((Page) elements.nextElement()).releaseContent();
      }
      this.namedItems.clear();
    }
  }

  /**
   * Runs traverseItems over the whole stack from step 1 without forcing, so the walk stops once
   * the device profile lacks capability n. The result is true when it stopped that way.
   */
  public final boolean canScrollForward(int n) {
    return this.traverseItems(n, 1, 0, -1, false);
  }

  /**
   * Forced walk over every page from step 1. Forcing skips the capability check, so this walk runs
   * to the end and its result is false.
   */
  public final void focusPrevious() {
    this.traverseItems(-1, 1, 0, -1, true);
  }

  /**
   * Level 8 over the whole range removes every page except the selected one.
   */
  public final void clearFollowing() {
    this.traverseItems(-1, 8, 0, -1, true);
  }

  /**
   * Moves one entry back or forward when findSelectable finds a non-hidden page; select ignores a
   * -1 result.
   */
  public final void selectPrevious() {
    this.select(this.findSelectable(-1));
  }

  public final void selectNext() {
    this.select(this.findSelectable(1));
  }

  /**
   * Makes entry n the shown page. A current page whose flag is set switches scrollState to 0,
   * showing the tab strip at full pane width and the shared lastDirection height; otherwise the
   * strip is hidden. invalidate runs only when that state actually changes. The page is then laid
   * out, resized to the body when its size differs, and the body is marked for repaint with flags
   * 112.
   */
  public final void select(int n) {
    if (this.items == null || n < 0 || n > this.items.size() - 1) {
      return;
    }
    this.selectedIndex = n;
    Page currentItem;
    if ((currentItem = this.getCurrentItem()).isFlagSet()) {
      if (this.setScrollState(0)) {
        this.contentWidth = this.viewWidth;
        this.contentHeight = Pane.lastDirection;
        this.app.invalidate();
      }
    } else if (this.setScrollState(2)) {
      this.app.invalidate();
    }
    currentItem.refreshLayout();
    // Compares against the page's own initial size, so setViewWidth and setViewHeight run only on
    // a change.
    if (currentItem.initialWidth != this.bodyWidth || currentItem.initialHeight != this.bodyHeight) {
      currentItem.setViewWidth(this.bodyWidth);
      currentItem.setViewHeight(this.bodyHeight);
    }
    // Config.reset runs only when more than two pages are stacked.
    if (this.items.size() > 2) {
      Config.reset();
    }
    this.app.requestRepaint(112);
  }

  /**
   * Asks StringUtil.findIndex for the neighbour of the selected index in direction n. The index is
   * accepted only if a page exists there and is not hidden; otherwise the result is -1.
   */
  private int findSelectable(int n) {
    int index = StringUtil.findIndex(this.items, this.selectedIndex, n, false);
    Page item;
    if ((item = this.getItem(index)) != null && !item.hasHidden()) {
      return index;
    }
    return -1;
  }

  /**
   * Disposes each non-null page before emptying the vector.
   */
  public final void removeAllItems() {
    for (int size = this.items.size(), i = 0; i < size; ++i) {
      Page item;
      if ((item = (Page) this.items.elementAt(i)) != null) {
        item.disposeAll();
      }
    }
    this.items.removeAllElements();
  }

  /**
   * Identity search, not equals; -1 when the page is not stacked.
   */
  public final int indexOf(Page page) {
    for (int size = this.items.size(), i = 0; i < size; ++i) {
      if (this.getItem(i) == page) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Tears the pane down. It cancels any effect and yields the current thread, disposes every
   * stacked and parked page, drops all references and leaves state 2. After this, app, items and
   * namedItems are null, so the pane must not be used again.
   */
  public final void dispose() {
    if (this.activeEffect != null) {
      this.activeEffect.cancel();
      Thread.yield();
    }
    this.activeEffect = null;
    this.transition = null;
    this.removeAllItems();
    this.releaseNamedItems();
    this.app = null;
    this.leftCommand = null;
    this.rightCommand = null;
    this.middleCommand = null;
    this.toolbar = null;
    this.items = null;
    this.namedItems = null;
    this.titleText = null;
    this.state = 2;
    this.userData = null;
    this.data = null;
    DeviceProfile.collectGarbage();
  }

  /**
   * Any exception from the lookup is swallowed, so callers just see null.
   */
  public final Page getSelectedItem() {
    Page item = null;
    try {
      item = this.getItem(this.selectedIndex);
    } catch (Exception ex) {}
    return item;
  }

  /**
   * Resolves the page actually shown. For a selected entry of pageKind 1 with tabs, each tagList
   * entry is an Object array whose slot 2 holds the tab's page, and the one at selectedChild is
   * returned; tab 0 is used when selectedChild is out of range. Any other entry, or an empty tag
   * list, gives the selected page itself.
   */
  public final Page getCurrentItem() {
    Page selectedItem;
    if ((selectedItem = this.getSelectedItem()) != null && selectedItem.tagList != null && !selectedItem.tagList.isEmpty() && selectedItem.pageKind == 1) {
      byte selectedChild;
      if ((selectedChild = selectedItem.selectedChild) < 0 || selectedChild >= selectedItem.tagList.size()) {
        selectedChild = 0;
      }
      return (Page) ((Object[]) selectedItem.tagList.elementAt(selectedChild))[2];
    }
    return selectedItem;
  }

  /**
   * Same neighbour lookup as findSelectable in direction -1, but without the hidden check.
   */
  public final Page getLastItem() {
    return this.getItem(StringUtil.findIndex(this.items, this.selectedIndex, -1, false));
  }

  /**
   * States 1 and 3 count as active; canMoveTo refuses in them, and the title and status bars paint
   * only in them.
   */
  public final boolean isActive() {
    return this.state == 1 || this.state == 3;
  }

  public final boolean hasActiveEffect() {
    return this.activeEffect != null && this.activeEffect.isRunning();
  }

  /**
   * Key entry point without a second code. The one-element flags array starts at 0, and handlers
   * set bits in it.
   */
  public final void dispatchKey(int n) {
    this.dispatchEvent(n, 0, new int[] {0});
  }

  /**
   * Routes one key event. When the current page's flag is set, the tab strip sees the event first,
   * and if processAction marks it consumed with flag 4 nothing else runs. Otherwise a touch
   * handler takes it exclusively, and failing that the page listener or processEvent does. If flag
   * 4 is set afterwards, the tab strip gets the event once more. array[0] is shared by all these
   * calls, so each handler reads the flags the others left.
   */
  public final void dispatchEvent(int n, int n2, int[] array) {
    Page currentItem;
    if ((currentItem = this.getCurrentItem()) != null && currentItem.isFlagSet()) {
      this.processAction(n, n2, array);
    }
    if (StringUtil.hasFlag(array[0], 4)) {
      return;
    }
    if (this.touchHandler != null) {
      this.touchHandler.onData(n, n2, array);
      return;
    }
    if (currentItem != null && currentItem.hasListener()) {
      currentItem.pageListener.onData(n, n2, array);
    } else {
      this.processEvent(n, n2, array);
    }
    if (StringUtil.hasFlag(array[0], 4) && currentItem.isFlagSet()) {
      this.processAction(n, n2, array);
    }
  }

  /**
   * Turns key codes into page movement. handleShortcut runs first for every code; only navigation
   * and select codes, code 8 and -2035 go further, and only when there is a current page. The
   * scroll position is noted before the switch, so a key that scrolls the page clears its saved
   * position.
   */
  public final void processEvent(int n, int n2, int[] array) {
    Page currentItem = this.getCurrentItem();
    this.handleShortcut(n, n2, currentItem);
    Page page = currentItem;
    if (page != null && (StringUtil.isNavKey(n) || n == 8 || StringUtil.isSelectKey(n) || n == -2035)) {
      // canScroll chooses between scrolling by tiles and moving focus between links.
      boolean dragging = page.canScroll();
      int repaintFlags = 0;
      short targetX = page.scrollX;
      int targetY = page.scrollY;
      switch (n) {
      case -2035:
        // -2035 first hides visible soft keys; only when they are already hidden does it activate
        // the focused element.
        if (this.app.softKeys.isSoftKeyVisible() && n == -2035) {
          this.app.softKeys.setSoftKeyVisible(false);
        } else {
          repaintFlags = page.bytecodeTable.activateFocused();
        }
        if (App.isTouchMode()) {
          this.app.sendAction((byte) 114);
        }
        break;
      // Codes 5 and -2034 move forward; 2 and -2033 below move backward with the same structure.
      // When the page can scroll, the negative code scrolls one tile along x if the page is wider
      // than its view, else along y, and the small code moves focus inside the table.
      case -2034:
      case 5:
        if (App.isTouchMode()) {
          FileBrowser.scrollTo(1, page);
        }
        if (dragging) {
          if (n == -2034) {
            if (page.fullWidth > page.initialWidth) {
              repaintFlags = page.bytecodeTable.scrollToTile(1, 0) ? 112 : 0;
              break;
            }
            repaintFlags = page.bytecodeTable.scrollToTile(0, 1) ? 112 : 0;
            break;
          }
          repaintFlags = page.bytecodeTable.moveFocus(n, n2, array);
          break;
        }
        // Without touch, the page first tries to scroll one tile; moveFocus then receives true
        // only when no scroll happened. In touch mode moveFocus always receives true.
        if (!App.isTouchMode()) {
          boolean moved;
          if (moved = page.bytecodeTable.scrollToTile(0, 1)) {
            repaintFlags = 112;
          }
          repaintFlags |= page.moveFocus(!moved, 1);
          break;
        }
        repaintFlags = page.moveFocus(true, 1);
        break;
      case -2033:
      case 2:
        if (App.isTouchMode()) {
          FileBrowser.scrollTo(-1, page);
        }
        if (dragging) {
          if (n == -2033) {
            if (page.fullWidth > page.initialWidth) {
              repaintFlags = page.bytecodeTable.scrollToTile(-1, 0) ? 112 : 0;
              break;
            }
            repaintFlags = page.bytecodeTable.scrollToTile(0, -1) ? 112 : 0;
            break;
          }
          repaintFlags = page.bytecodeTable.moveFocus(n, n2, array);
          break;
        }
        if (!App.isTouchMode()) {
          boolean moved;
          if (moved = page.bytecodeTable.scrollToTile(0, -1)) {
            repaintFlags = 112;
          }
          repaintFlags |= page.moveFocus(!moved, -1);
          break;
        }
        repaintFlags = page.moveFocus(true, -1);
        break;
      // Codes 6 and -2032, and 1 and -2031 below: on a scrolling page the negative code scrolls
      // one tile vertically and the small code moves focus inside the table; otherwise
      // navigateFocus steps in direction 1 or -1.
      case -2032:
      case 6:
        if (dragging) {
          if (n == -2032) {
            repaintFlags = page.bytecodeTable.scrollToTile(0, 1) ? 112 : 0;
            break;
          }
          repaintFlags = page.bytecodeTable.moveFocus(n, n2, array);
          break;
        }
        repaintFlags = page.bytecodeTable.navigateFocus(1, n2, array);
        break;
      case -2031:
      case 1:
        if (dragging) {
          if (n == -2031) {
            repaintFlags = page.bytecodeTable.scrollToTile(0, -1) ? 112 : 0;
            break;
          }
          repaintFlags = page.bytecodeTable.moveFocus(n, n2, array);
          break;
        }
        repaintFlags = page.bytecodeTable.navigateFocus(-1, n2, array);
        break;
      // For code 8, n2 0 anchors the shared popup menu at the cursor when the page scrolls, or at
      // the centre of the first child's rectangle, then resets the popup. n2 2 activates the
      // focused element when no dialog is open and the code matches App.currentKeyCode.
      case 8:
        switch (n2) {
        case 0: {
          PopupMenu popupMenu = PopupMenu.getInstance();
          if (page.canScroll()) {
            int[] offsets = this.app.getOffsets(page, page.cursorRefX, page.cursorRefY);
            popupMenu.anchorX = (short) offsets[0];
            popupMenu.anchorY = (short) offsets[1];
          } else {
            Vector links;
            if ((links = page.getChildren()) != null && links.size() > 0) {
              // Each child entry is an Object array whose slot 1 is an int rectangle x, y, width,
              // height. The anchor is its centre, so a rectangle at 10,40 sized 60 by 20 anchors
              // at 40,50 plus the page offsets.
              int[] rect = (int[]) ((Object[]) links.elementAt(0))[1];
              int[] offsets = this.app.getOffsets(page, rect[0], rect[1]);
              popupMenu.anchorX = (short) (offsets[0] + rect[2] / 2);
              popupMenu.anchorY = (short) (offsets[1] + rect[3] / 2);
            }
          }
          PopupMenu.getInstance().setState(0);
          break;
        }
        case 2:
          if (!App.inDialog && n == App.currentKeyCode) {
            repaintFlags = page.bytecodeTable.activateFocused();
          }
          break;
        default:
          break;
        }
        break;
      // Other navigation or select codes clear every flag for the caller.
      default:
        array[0] = 0;
        break;
      }
      if (targetX != page.scrollX || targetY != page.scrollY) {
        clearSavedPosition(page);
      }
      byte[] element;
      // A focused element of kind 60 always adds 0x70, the same bits as 112, to the repaint
      // request.
      if ((element = Page.nodeBytes(page.rootNode, page.focusIndex)) != null && element[0] == 60) {
        repaintFlags |= 0x70;
      }
      App.getInstance().requestRepaint(repaintFlags);
    }
    // Runs for every code, handled or not.
    App.needsFlush = true;
    App.getInstance().flush();
  }

  /**
   * Maps shortcut key codes to app actions. Most codes only pick the action byte and fall through
   * to the shared send at the end. Guarded ones return early when canMoveTo refuses, when history
   * has fewer than two entries, or for a child pane. Codes -2026, -2020, -2001, -7, -6 and 8 act
   * directly and return, and any other code sends nothing.
   */
  public final void handleShortcut(int n, int n2, Page page) {
    App app = null;
    byte b = -1;
    switch (n) {
    case -2036:
      app = this.app;
      b = 23;
      break;
    case -2030:
      app = this.app;
      b = -13;
      break;
    case -2029:
      app = this.app;
      b = -12;
      break;
    case -2027:
      // Move-type shortcuts are refused for child or active panes and for a locked page or locked
      // input.
      if (!this.canMoveTo(false)) {
        return;
      }
      app = this.app;
      b = 62;
      break;
    case -2026:
      if (!this.canMoveTo(false)) {
        return;
      }
      // Sends its action and repaints everything itself instead of using the shared send.
      this.app.sendAction((byte) 61);
      this.app.repaintAll();
      return;
    case -2025:
      app = this.app;
      b = 120;
      break;
    case -2024:
      app = this.app;
      b = 53;
      break;
    case -2023:
      app = this.app;
      b = 45;
      break;
    case -2022:
      app = this.app;
      b = 99;
      break;
    case -2021:
      app = this.app;
      b = 33;
      break;
    case -2020:
      // Only the app's default command, or the touch handler's own icon, may be clicked through
      // this code.
      if (this.leftCommand != this.app.defaultCommand && (this.touchHandler == null || this.leftCommand != this.touchHandler.icon)) {
        return;
      }
      this.handleMenuClick(this.leftCommand);
      return;
    case -2019:
      app = this.app;
      b = -100;
      break;
    case -2018:
      app = this.app;
      b = 124;
      break;
    case -2017:
      app = this.app;
      b = 123;
      break;
    case -2016:
      app = this.app;
      b = 122;
      break;
    case -2015:
      if (!this.canMoveTo(false)) {
        return;
      }
      app = this.app;
      b = 89;
      break;
    case -2014:
      if (!this.canMoveTo(false)) {
        return;
      }
      app = this.app;
      b = 44;
      break;
    case -2013:
      app = this.app;
      b = 5;
      break;
    case -2012:
      if (!this.canMoveTo(false)) {
        return;
      }
      app = this.app;
      b = 13;
      break;
    case -2011:
      // Back in history needs at least two entries; -8 below applies the same rule to the same
      // action.
      if (App.getInstance().historyStack.size() < 2) {
        return;
      }
      app = this.app;
      b = 24;
      break;
    case -2010:
      if (this.type > 0) {
        return;
      }
      app = this.app;
      b = 21;
      break;
    case -2009:
      app = this.app;
      b = 22;
      break;
    case -2008:
      if (!this.canMoveTo(false)) {
        return;
      }
      app = this.app;
      b = 4;
      break;
    case -2007:
      app = this.app;
      b = 28;
      break;
    case -2006:
      app = this.app;
      b = 2;
      break;
    case -2005:
      // These two check the selected entry rather than the current tab page, and touch mode
      // bypasses the check.
      if (!this.canMoveTo(true) && !App.isTouchMode()) {
        return;
      }
      app = this.app;
      b = 12;
      break;
    case -2004:
      if (!this.canMoveTo(true) && !App.isTouchMode()) {
        return;
      }
      app = this.app;
      b = 11;
      break;
    case -2003:
      app = this.app;
      b = 102;
      break;
    case -2002:
      if (!this.canMoveTo(false)) {
        return;
      }
      app = this.app;
      b = 14;
      break;
    case -2001:
      // Goes back only for type 0 or negative panes whose page and input are unlocked; the special
      // key is reported before back sends action 1.
      if (this.type <= 0 && !page.isLocked() && !App.isInputLocked()) {
        LocaleSupport.handleSpecialKey(1);
        this.back();
      }
      return;
    case -11:
      // Acts as select, sending the same action as -2005, but only when soft key 3 is the select
      // command and n2 is 2.
      if (this.app.getSoftKey(3) != this.app.selectKeyCommand || n2 != 2) {
        return;
      }
      app = this.app;
      b = 12;
      break;
    case -8:
      if (App.getInstance().historyStack.size() < 2) {
        return;
      }
      app = this.app;
      b = 24;
      break;
    // Soft-key codes -7, -6 and 8 fire only for n2 2, and only when the code equals
    // App.currentKeyCode; they click soft keys 3, 1 and 2.
    case -7:
      if (n2 != 2) {
        return;
      }
      if (App.currentKeyCode != n) {
        return;
      }
      this.handleMenuClick(this.app.getSoftKey(3));
      return;
    case -6:
      if (n2 != 2) {
        return;
      }
      if (App.currentKeyCode != n) {
        return;
      }
      this.handleMenuClick(this.app.getSoftKey(1));
      return;
    case 8:
      if (n2 != 2) {
        return;
      }
      if (App.currentKeyCode != n) {
        return;
      }
      this.handleMenuClick(this.app.getSoftKey(2));
      return;
    default:
      return;
    }
    // the first key of the layout's tip list that is pressed shows its tip, once
    LocaleSupport.handleSpecialKey(b);
    // Every path that reaches here has set app and b, so a real action byte always reaches
    // sendAction.
    app.sendAction(b);
  }

  /**
   * Gives a soft-key command to the first taker: this pane's touch handler, the parent pane's
   * touch handler, the current page's listener, and finally handleSoftKey. A null command is
   * dropped.
   */
  private void handleMenuClick(TaggedCommand command) {
    if (command == null) {
      return;
    }
    Page currentItem = this.getCurrentItem();
    if (this.touchHandler != null) {
      this.touchHandler.onIconChanged(command);
      return;
    }
    if (this.parentPane != null && this.parentPane.touchHandler != null) {
      this.parentPane.touchHandler.onIconChanged(command);
      return;
    }
    if (currentItem != null && currentItem.hasListener()) {
      currentItem.pageListener.onIconChanged(command);
      return;
    }
    this.handleSoftKey(command);
  }

  /**
   * Device.getInstance().onCommand gets the first chance; when it returns true, no branch here
   * runs. Otherwise the command is matched by identity against the app's known commands. An
   * unmatched command whose priority is neither -1 nor -128 is dispatched with its priority as
   * action and its tag as argument. The app is flushed in every case.
   */
  public final void handleSoftKey(TaggedCommand taggedCommand) {
    PopupMenu activeTrigger = this.app.getActiveTrigger();
    if (!Device.getInstance().onCommand(taggedCommand)) {
      if (taggedCommand == this.app.defaultCommand) {
        // The default command opens menu 0 only for a plain type 0 pane; elsewhere it opens the
        // active trigger popup if there is one.
        if (this.type == 0 && !App.isModal() && !DeviceProfile.hasExtraHeader() && !this.app.isFullscreenMode()) {
          this.app.showMenu(0);
        } else if (activeTrigger != null) {
          this.app.showPopup(activeTrigger);
        }
      } else if (taggedCommand == this.app.leftCommandRef) {
        // The left reference command navigates to the navigation target only in mode 0.
        if (this.app.navigation.mode == 0) {
          this.app.navigation.navigate(this.app.navigation.target);
        }
      } else if (taggedCommand == this.app.optionsCommand) {
        if (activeTrigger != null) {
          this.app.showPopup(activeTrigger);
        }
      } else if (taggedCommand == this.app.mainMenuCommand) {
        this.app.showMenu(2);
      } else if (taggedCommand == this.app.canvasLeft) {
        // the window list's Select: the focused row switches to its window, its X closes that one
        this.app.requestRepaint(this.getCurrentItem().bytecodeTable.activateFocused());
      } else if (taggedCommand == this.app.canvasTop) {
        MenuScreen.getInstance().handleBack();
      } else if (taggedCommand == this.app.moreCommand) {
        if (activeTrigger != null) {
          this.app.showPopup(activeTrigger);
        }
      } else if (taggedCommand == this.app.closeCommand) {
        this.app.closeMenu();
      } else if (taggedCommand == this.app.cancelCommand) {
        // Cancel first resets this pane, then closes the menu when the shown page has state bit
        // 28, or else repaints with flags 2359418.
        this.reset();
        if (this.app.getCurrentPane().getCurrentItem().hasStateBit(28)) {
          this.app.closeMenu();
        } else {
          this.app.requestRepaint(2359418);
        }
      } else if (taggedCommand == this.app.selectCommand) {
        this.handleSelection(this.getCurrentItem());
      } else if (taggedCommand == this.app.chooseCommand) {
        // getValue is called before applyChoice, which stores the page's cursor index into the
        // current item's value.
        Page currentItem = this.getCurrentItem();
        currentItem.getValue();
        this.applyChoice(currentItem);
      } else if (taggedCommand == this.app.detailsCommand) {
        this.app.dispatchAction((byte) 100, (byte) -128, this.getCurrentItem());
      } else if (taggedCommand == this.app.dismissCommand) {
        this.app.closeMenu();
      } else if (taggedCommand == this.app.nextTabCommand) {
        this.handleNavigation(this.getSelectedItem(), 1);
      } else if (taggedCommand == TextEditor.getInstance().fieldCommand) {
        this.app.dispatchAction((byte) -126, (byte) 8, null);
      } else if (taggedCommand == this.app.primaryShortcutCommand) {
        // An applyNavForm result of -2 or -1 shows string 227 or 228, 0 closes the menu, and
        // anything else does nothing; the secondary command below does the same with argument 1.
        switch (ShortcutManager.getInstance().applyNavForm(this.getCurrentItem(), 0)) {
        case -2:
          this.app.showMessage(ResourceCache.getString(227));
          break;
        case -1:
          this.app.showMessage(ResourceCache.getString(228));
          break;
        case 0:
          this.app.closeMenu();
          break;
        default:
          break;
        }
      } else if (taggedCommand == this.app.secondaryShortcutCommand) {
        switch (ShortcutManager.getInstance().applyNavForm(this.getCurrentItem(), 1)) {
        case -2:
          this.app.showMessage(ResourceCache.getString(227));
          break;
        case -1:
          this.app.showMessage(ResourceCache.getString(228));
          break;
        case 0:
          this.app.closeMenu();
          break;
        default:
          break;
        }
      } else if (taggedCommand == this.app.historyCommand) {
        this.app.sendAction((byte) 24);
      } else if (taggedCommand == this.app.softMenuCommand) {
        this.app.softKeys.showMenu();
      } else if (taggedCommand == this.app.exitSoftMenuCommand) {
        this.app.closeSoftMenu();
      } else if (this.app.isFullscreenMode() && taggedCommand == this.app.scrollBar.upCommand) {
        this.app.scrollBar.scroll(0);
      } else if (this.app.isFullscreenMode() && taggedCommand == this.app.scrollBar.downCommand) {
        this.app.scrollBar.scroll(2);
      } else if (taggedCommand.priority != -1 && taggedCommand.priority != -128) {
        this.app.dispatchAction((byte) taggedCommand.priority, (byte) -1, taggedCommand.tag);
      }
    }
    App.getInstance().flush();
  }

  /**
   * Sends action 1 to the app.
   */
  public final void back() {
    this.app.sendAction((byte) 1);
  }

  /**
   * Steps the selected tab by step, wrapping over app.tabCount; a null page means the selected
   * entry. When the wrapped index lands past the page's real tabs, it is pulled to the opposite
   * end. With tabCount 8 and 3 tabs, +1 from tab 2 gives 3, which becomes 2 - 2 = 0, and -1 from
   * tab 0 gives 7, which becomes 0 + 2 = 2. If selectedChild is not below tabCount, the loop never
   * matches and tab 0 is chosen.
   */
  public final void handleNavigation(Page page, int step) {
    Page target = page == null ? this.getSelectedItem() : page;
    int tab = 0;
    int tabCount = this.app.tabCount;
    int size = target.tagList.size();
    int i = 0;
    while (i < tabCount) {
      if (i != target.selectedChild) {
        i++;
        continue;
      }
      // wrap around, then clamp to the tabs that actually exist
      if ((tab = (byte) ((i + step + tabCount) % tabCount)) > size - 1) {
        tab = i - step * (size - 1);
      }
      break;
    }
    this.selectTab(target, tab);
    this.requestRepaint();
  }

  /**
   * Selects a tab, lets notifyTabSelected react for the current page, then invalidates and
   * refreshes the app layout.
   */
  public final void selectTab(Page page, int index) {
    this.setSelectedTab(page, index);
    this.notifyTabSelected(this.getCurrentItem());
    this.app.invalidate();
    this.app.refreshLayout();
  }

  /**
   * Indexes beyond the last tab are ignored. With more than five scrollable tabs and a valid
   * firstVisibleChild, the five-wide window moves so the new tab shows. With first 0, selecting 6
   * moves first to 2, showing tabs 2 to 6; with first 2, selecting 1 moves first to 1. Only
   * indexes below app.tabCount are found by the loop.
   */
  public final void setSelectedTab(Page page, int index) {
    if (page != null && page.tagList != null && index <= page.tagList.size() - 1) {
      page.selectedChild = (byte) index;
      byte first;
      if ((first = page.firstVisibleChild) >= 0 && page.isScrollableTabs() && page.tagList.size() > 5) {
        int tabCount = this.app.tabCount;
        int firstPos = -1;
        int selectedPos = -1;
        for (int i = 0; i < tabCount; i++) {
          if (i == index) {
            selectedPos = i;
          } else if (i == first) {
            firstPos = i;
          }
          if (firstPos != -1 && selectedPos != -1) {
            break;
          }
        }
        // keep the selected tab inside the five visible ones
        if (selectedPos < firstPos) {
          page.firstVisibleChild = (byte) selectedPos;
        } else if (selectedPos - 4 > firstPos) {
          page.firstVisibleChild = (byte) (selectedPos - 4);
        }
      }
      this.app.requestRepaint(32);
      // In tabMode 1 the newly selected tab page loses its cursor, so it starts without a focused
      // node.
      if (page.tabMode == 1) {
        Page child;
        (child = (Page) ((Object[]) page.tagList.elementAt(page.selectedChild))[2]).cursorNode = null;
        child.cursorIndex = -1;
      }
    }
  }

  /**
   * Reports the selection to BookmarkPage. When the target page has queued messages, the first one
   * is opened as a t:slp: address in the page's own pane, or the current pane, and true is
   * returned. False when there is nothing to open; a null page means the current item for the
   * message check.
   */
  public final boolean notifyTabSelected(Page page) {
    Page target = page == null ? this.getCurrentItem() : page;
    BookmarkPage.notifySelection(page);
    if (target.messages != null && target.messages.size() != 0) {
      String s = (String) target.messages.elementAt(0);
      Pane owner = page.timer == null ? this.app.getCurrentPane() : page.timer;
      this.app.openUrl(new StringBuffer("t:slp:").append(s).toString(), 0, 0, owner);
      return true;
    }
    return false;
  }

  /**
   * b picks the selected entry instead of the current tab page. Movement is refused for child
   * panes, active states, a locked page or locked input.
   */
  public final boolean canMoveTo(boolean b) {
    boolean allowed = true;
    Page page = b ? this.getSelectedItem() : this.getCurrentItem();
    if (this.type > 0 || this.isActive() || page.isLocked() || App.isInputLocked()) {
      allowed = false;
    }
    return allowed;
  }

  public final boolean canMoveDefault() {
    return this.canMoveTo(false);
  }

  /**
   * Passes the string's characters to the current page's setCursorSelection.
   */
  public final void setText(String s) {
    this.getCurrentItem().setCursorSelection(s.toCharArray());
  }

  /**
   * Requests a full repaint with flags 2359418, but only while this pane is still attached and is
   * the app's current one.
   */
  public final void requestRepaint() {
    if (this.app != null && this.app.getCurrentPane() == this) {
      this.app.requestRepaintFull(2359418);
    }
  }

  /**
   * Paints one frame into the pane rectangle. Clip and origin move to the pane, then header, tab
   * strip and body are painted as the flags in i ask: 32 for the strip, 256, 2048 or 64 for the
   * body. The origin is restored before the title and status bars, which use screen coordinates.
   * The clip is restored before the border, which is drawn one pixel outside the pane. Always
   * returns true.
   */
  public final boolean paintFrame(OffsetGraphics paintContext, int i) {
    paintContext.saveClip();
    paintContext.setClipRect(this.originX, this.originY, this.viewWidth, this.viewHeight);
    int translateX = paintContext.originX;
    int translateY = paintContext.originY;
    paintContext.translate(this.originX, this.originY);
    if (this.layoutMode == 0) {
      paintHeader(paintContext, this.savedX, this.headerHeight, this.getCurrentItem().getPageTitle());
    }
    Page page;
    if (StringUtil.hasFlag(i, 32) && ((page = this.getSelectedItem()) != null && page.visible)) {
      this.paintContentArea(paintContext, page);
    }
    this.busy = false;
    if (StringUtil.hasFlag(i, 256) || StringUtil.hasFlag(i, 2048) || StringUtil.hasFlag(i, 64)) {
      this.paintBody(paintContext, i);
    }
    paintContext.setOrigin(translateX, translateY);
    this.paintTitleBar(paintContext);
    this.paintStatusBar(paintContext);
    // The device overlay paints over the pane from state 2 upward.
    if (Device.getInstance().getState() >= 2) {
      Device.getInstance().paint(paintContext);
    }
    paintContext.restoreClip();
    this.paintFocusBorder(paintContext);
    return true;
  }

  // Tab strip above the body.
  private void paintContentArea(OffsetGraphics ctx, Page page) {
    ctx.saveFontState();
    ctx.saveClip();
    ctx.setClipRect(0, this.contentTop, this.contentWidth, this.contentHeight);
    int translateX = ctx.originX;
    int translateY = ctx.originY;
    ctx.translate(0, this.contentTop);
    try {
      short top = this.contentTop;
      short width = this.contentWidth;
      short height = this.contentHeight;
      if (width != 0 && height != 0) {
        // Rebuilt only when missing or when its height no longer matches the strip. The buffer
        // width is min(max(tile width, 8 times width), width), which for any positive width is the
        // strip width itself: 240 gives max(tile, 1920), then 240.
        if (App.cachedImages[9] == null || App.cachedImages[9].getHeight() != height) {
          Image tile;
          int bufferWidth;
          Image buffer = Image.createImage(bufferWidth = Math.min(Math.max((tile = SettingsStore.getLargeImage(11)).getWidth(),
                  width << 3), width), height);
          OffsetGraphics bufferContext = new OffsetGraphics(buffer.getGraphics());
          if (tile != null) {
            int tileWidth = tile.getWidth();
            Image scaled = StringUtil.scaleImage(tile, tileWidth, height);
            for (int x = 0; x < bufferWidth; x += tileWidth) {
              bufferContext.drawImage2(scaled, x, 0, 20);
            }
          }
          App.cachedImages[9] = buffer;
        }
        // The cached image is tiled across the strip.
        if (App.cachedImages[9] != null) {
          int tileWidth = App.cachedImages[9].getWidth();
          for (int x = 0; x < width; x += tileWidth) {
            ctx.drawImage2(App.cachedImages[9], x, top, 20);
          }
        }
        // available leaves 14 pixels on each side for the arrows, which are drawn at 4 to 8 and at
        // width-8 to width-4.
        int iconTop = top + 2;
        int available = width - 28;
        int iconAreaHeight = height - 3;
        Image marker;
        if ((marker = ResourceCache.getImage(page.tabMode == 1 ? 14 : 13)) != null) {
          int markerWidth = marker.getWidth();
          int markerHeight = marker.getHeight();
          if (page.tagList != null) {
            int size;
            int visible = Math.min(size = page.tagList.size(), 5);
            int x = 14;
            // slot is the even share and extra the leftover pixels. Each of the first extra tabs
            // raises slot by one, and the raised value carries on: with 212 pixels and five tabs,
            // slot goes 43, 44, 44, 44, 44.
            int slot = available / visible;
            int extra = available % visible;
            for (int k = page.firstVisibleChild; k < page.firstVisibleChild + visible; k++) {
              if (extra > 0) {
                slot++;
                extra--;
              }
              // The marker is no wider than the slot and is centred in it.
              int markerSlot = Math.min(markerWidth, slot);
              int markerX = x + (slot - markerSlot >> 1);
              if (k == page.selectedChild) {
                int markerY = top + height - markerHeight - 1;
                ctx.saveClip();
                // On low-density screens the marker image is drawn as two clipped halves, the left
                // half from its left edge and the right half from its right edge. Other screens
                // draw a filled block with two-tone edge lines instead.
                if (DeviceProfile.isLowDensity()) {
                  ctx.setClipRect(markerX, top, markerSlot >> 1, height);
                  ctx.drawImage2(marker, markerX, markerY, 20);
                  ctx.setClipRect(markerX + (markerSlot >> 1), top, markerSlot + 1 >> 1, height);
                  ctx.drawImage2(marker, markerX + markerSlot - 1, markerY, 24);
                } else {
                  ctx.setClipRect(markerX, top + 1, markerSlot, height - 2);
                  ctx.setColor(page.tabMode == 1 ? SettingsStore.colorTable[65] : SettingsStore.colorTable[64]);
                  ctx.fillRect(markerX, top, markerSlot, height);
                  ctx.setColor(SettingsStore.colorTable[62]);
                  ctx.drawLine(markerX, top, markerX, top + height - 1);
                  ctx.drawLine(markerX + markerSlot - 1, top, markerX + markerSlot - 1, top + height - 1);
                  ctx.setColor(SettingsStore.colorTable[63]);
                  ctx.drawLine(markerX + 1, top, markerX + 1, top + height - 1);
                  ctx.drawLine(markerX + markerSlot - 2, top, markerX + markerSlot - 2, top + height - 1);
                }
                ctx.restoreClip();
              }
              Object[] entry;
              String key = (String) (entry = (Object[]) page.tagList.elementAt(k))[0];
              Image icon;
              // An icon registered in app.tabIcons under the tab key wins over the icon in slot 1
              // of the entry. Icons are centred in their slot, and a missing one only advances x.
              int iconHeight = (icon = (Image) (this.app.tabIcons != null && this.app.tabIcons.containsKey(key)
                      ? this.app.tabIcons.get(key) : entry[1])) != null ? icon.getHeight() : 0;
              int iconWidth = icon != null ? icon.getWidth() : 0;
              int iconY = iconTop + (Math.max(iconAreaHeight - iconHeight, 0) >> 1);
              int iconX = x + (Math.max(slot - iconWidth, 0) >> 1);
              if (icon != null) {
                ctx.drawImage2(icon, iconX, iconY, 20);
              }
              x += slot;
            }
            if (size > 5) {
              ctx.setColor(SettingsStore.colorTable[66]);
              int arrowY = top + (height >> 1);
              int arrowX = width - 4;
              ctx.fillTriangle(4, arrowY, 8, arrowY - 4, 8, arrowY + 4);
              ctx.fillTriangle(arrowX, arrowY, arrowX - 4, arrowY - 4, arrowX - 4, arrowY + 4);
            }
          }
        }
        // Tile and overlay go on top of the tabs and the marker.
        ctx.fillTiledImage(App.getTileImage(), 0, top, width, height, 20);
        App.getInstance().paintOverlay(ctx, 0, top, width, height);
      }
    } catch (Exception ex) {
    } finally {
      ctx.setOrigin(translateX, translateY);
      ctx.restoreClip();
      ctx.restoreFontState();
    }
  }

  /**
   * Paints the current page into the body rectangle. It first eases or flings the view, then
   * gathers dirty rectangles in app.pendingRects and widens them. It paints either through the
   * off-screen buffer of paintDialog or directly. While the view has not reached its scroll target
   * and smooth scrolling is on, the finally block asks for another frame, which drives scroll
   * animation frame by frame.
   */
  private void paintBody(OffsetGraphics paintContext, int n) {
    this.busy = true;
    Page page;
    (page = this.getCurrentItem()).inPaint = true;
    try {
      paintContext.saveClip();
      paintContext.setClipRect(0, this.bodyTop, this.bodyWidth, this.bodyHeight);
      int translateX = paintContext.originX;
      int translateY = paintContext.originY;
      paintContext.translate(0, this.bodyTop);
      // Buffered painting is used only for a non-child pane on an editing profile while the device
      // overlay is inactive. The same value seeds App.forceRedraw, which rect_cursor_hilite may
      // still turn on.
      boolean cached = App.forceRedraw = !this.isChildPane() && DeviceProfile.isEditing() && !Device.getInstance().isActive();
      this.updateScroll(page);
      Vector rects = this.app.pendingRects;
      int inset = 0;
      // Flags 112 repaint the whole visible view, and an active device supplies its own dirty
      // rects. Otherwise only the cursor area is added, plus the focused link's rectangles with
      // flag 256.
      if (StringUtil.hasFlag(n, 112)) {
        rects.addElement(new int[] {page.viewX, page.viewY, this.bodyWidth, this.bodyHeight});
      } else if (Device.getInstance().isActive()) {
        Device.getInstance().addDirtyRects(rects);
      } else {
        if (page.canScroll()) {
          rects.addElement(page.createEmptyArray());
        }
        if (StringUtil.hasFlag(n, 256)) {
          ByteUtil root = page.rootNode;
          int focusIndex = page.focusIndex;
          int count;
          if (root != null && focusIndex >= 0 && focusIndex < root.count) {
            Vector linkRects;
            if ((linkRects = page.getLinkRects(root, focusIndex)) != null && linkRects.size() > 0) {
              int size = linkRects.size();
              for (int i = 0; i < size; ++i) {
                rects.addElement((int[]) ((Object[]) linkRects.elementAt(i))[1]);
              }
              count = size;
            } else {
              count = 0;
            }
          } else {
            count = 0;
          }
          // Rectangles grow by 3 pixels on each side when the focused link has more than one, else
          // by 2.
          inset = count > 1 ? 3 : 2;
        }
      }
      for (int size = rects.size(), j = 0; j < size; ++j) {
        int[] array = (int[]) rects.elementAt(j);
        // Unless flags 112 were given, every rectangle in the vector, including any queued before
        // this call, is widened in place: 10, 20, 50, 12 with inset 2 becomes 8, 18, 54, 16.
        if (!StringUtil.hasFlag(n, 112)) {
          array[0] -= inset;
          array[1] -= inset;
          array[2] += inset << 1;
          array[3] += inset << 1;
        }
      }
      if (cached) {
        this.paintDialog(paintContext, page, this.app.pendingRects);
      } else {
        // Direct painting drops the off-screen buffers, so paintDialog rebuilds them the next time
        // it runs.
        if (App.cachedImages[16] != null && !this.isChildPane()) {
          App.cachedImages[16] = null;
          App.cachedImages[17] = null;
        }
        // Unless flags 64 or 2048 are given, indicator and badge areas touched by the dirty or
        // cursor rectangles are added too.
        if (!StringUtil.hasFlag(n, 64) && !StringUtil.hasFlag(n, 2048)) {
          rect_cursor_hilite(page, this.app.pendingRects);
        }
        page.paintContent(paintContext, this.app.pendingRects);
      }
      page.paintOverlay(paintContext, n);
      if (StringUtil.hasFlag(n, 64) || App.forceRedraw) {
        page.paintScrollbars(paintContext);
      }
      if (this.toolbar != null) {
        this.toolbar.paintWithBounds(paintContext);
      }
      paintContext.setOrigin(translateX, translateY);
      paintContext.restoreClip();
    } catch (Throwable t) {
    } finally {
      if ((page.viewY != page.scrollY || page.viewX != page.scrollX) && SettingsStore.smoothScrolling) {
        this.app.requestRepaint(112);
      }
      Config.release();
      // layoutPending is cleared whether or not painting threw.
      page.layoutPending = false;
    }
  }

  /**
   * Only when the pane is narrower than the app: draws a line along the top and a one-pixel frame
   * just outside the pane rectangle.
   */
  private void paintFocusBorder(OffsetGraphics paintContext) {
    if (App.getInstance().getWidth() > this.viewWidth) {
      paintContext.setColor(SettingsStore.colorTable[482]);
      paintContext.drawLine(this.originX, this.originY, this.originX + this.viewWidth - 2, this.originY);
      paintContext.setColor(SettingsStore.colorTable[481]);
      paintContext.drawFrame(this.originX - 1, this.originY - 1, this.viewWidth + 2, this.viewHeight + 2, 1);
    }
  }

  /**
   * In an active state, draws a box under the app's status bar, 20 pixels in from the right and at
   * least as wide as "8888k" plus 6. Text appears only while an effect is set: it is titleText,
   * and a longer title widens the box. With no effect, or an empty title, nothing is drawn.
   */
  private void paintStatusBar(OffsetGraphics paintContext) {
    if (this.isActive()) {
      byte font;
      int fontHeight = StringUtil.fontHeight(font = StringUtil.fontOf(0, 0));
      int y = this.app.statusBar.bounds[1] + this.app.statusBar.bounds[3] + 1;
      String s = null;
      int boxWidth = StringUtil.textWidth(font, "8888k") + 6;
      if (this.activeEffect != null) {
        s = this.titleText;
        int textWidth;
        boxWidth = (textWidth = StringUtil.textWidth(font, s) + 6) > boxWidth ? textWidth : boxWidth;
      }
      if (StringUtil.isEmpty(s)) {
        return;
      }
      int x = this.viewWidth - boxWidth - 20;
      int background = StringUtil.colorOf(SettingsStore.colorTable[486]);
      int foreground = StringUtil.colorOf(SettingsStore.colorTable[487]);
      paintContext.setColor(background);
      paintContext.fillRect(x, y, boxWidth, fontHeight - 1);
      paintContext.setColor(background);
      paintContext.drawFrame(x - 1, y - 1, boxWidth + 2, fontHeight + 1, 0);
      paintContext.setColor(foreground);
      paintContext.setFontStyle(font);
      paintContext.drawAlignedText(s, x, y, boxWidth, fontHeight, 2, 2);
    }
  }

  /**
   * In an active state, moves the app's status bar below the top bar (unless headerMode is 2), the
   * pane header (unless layoutMode is 2) and a notification bar in mode 0. A type 2 pane puts it
   * right under its header instead. The bar takes titleStyle as its type and colour 18 for both of
   * its colours.
   */
  private void paintTitleBar(OffsetGraphics ctx) {
    if (this.isActive()) {
      Popup statusBar = this.app.statusBar;
      int n = (this.app.headerMode != 2 ? this.app.topBarHeight : (short) 0) + (this.layoutMode != 2 ? this.headerHeight : (short) 0);
      if (this.app.notificationBar != null && this.app.notificationBar.mode == 0) {
        n += this.app.notificationBar.bounds[3];
      }
      if (this.type == 2) {
        n = this.headerHeight;
      }
      statusBar.setY(n);
      statusBar.type = (byte) this.titleStyle;
      statusBar.color = StringUtil.colorOf(SettingsStore.colorTable[18]);
      statusBar.bgColor = StringUtil.colorOf(SettingsStore.colorTable[18]);
      statusBar.paintWithBounds(ctx);
    }
  }

  // Moves the visible area towards its target, either by fling or by easing.
  private void updateScroll(Page page) {
    // A fling in progress steps both axes by the elapsed time; an axis that moved snaps its view
    // to the scroll target, and another frame is requested.
    if (dragState == 1) {
      int elapsed = (int) (System.currentTimeMillis() - App.lastAnimTime);
      App.lastAnimTime = System.currentTimeMillis();
      if (animateAxis(page, 0, elapsed)) {
        page.viewX = page.scrollX;
      }
      if (animateAxis(page, 1, elapsed)) {
        page.viewY = page.scrollY;
      }
      this.app.requestRepaint(112);
      return;
    }
    // Otherwise each axis eases toward its target. The step is half the remaining distance, plus a
    // quarter when frames take over 100 ms, but never below minStep. With 100 pixels left and fast
    // frames, the view moves 50, then 25; with 150 ms frames it moves 75 first. Easing runs only
    // while the distance exceeds minStep, so a step never overshoots.
    int dy = page.scrollY - page.viewY;
    int dx = page.scrollX - page.viewX;
    int signY = dy < 0 ? -1 : 1;
    int signX = dx < 0 ? -1 : 1;
    short height = page.initialHeight;
    short width = page.initialWidth;
    int absY = Math.abs(dy);
    int absX = Math.abs(dx);
    int minStep = 6;
    // When the page scrolls, minStep grows to the largest of 6 and the cursor's offset from its
    // reference point on either axis, plus 2.
    if (page.canScroll()) {
      minStep = Math.max(Math.max(6, Math.abs(page.cursorX - page.cursorRefX)), Math.abs(page.cursorY - page.cursorRefY));
      minStep += 2;
    }
    int stepY = Math.max((absY >> 1) + (this.app.frameDelay > 100 ? absY >> 2 : 0), minStep);
    int stepX = Math.max((absX >> 1) + (this.app.frameDelay > 100 ? absX >> 2 : 0), minStep);
    // Easing needs the device overlay inactive, scroll mode not 1, smooth scrolling on and more
    // than minStep left. Frames slower than 200 ms ease only jumps larger than half the view;
    // otherwise the view jumps straight to the target.
    if (!Device.getInstance().isActive() && App.scrollMode != 1 && SettingsStore.smoothScrolling && Math.abs(absY) > minStep
            && (this.app.frameDelay <= 200 || Math.abs(absY) > height >> 1)) {
      page.viewY = page.viewY + stepY * signY;
    } else {
      page.viewY = page.scrollY;
    }
    if (!Device.getInstance().isActive() && App.scrollMode != 1 && SettingsStore.smoothScrolling && Math.abs(absX) > minStep
            && (this.app.frameDelay <= 200 || Math.abs(absX) > width >> 1)) {
      page.viewX = (short) (page.viewX + stepX * signX);
    } else {
      page.viewX = page.scrollX;
    }
  }

  /**
   * Adds App.indicatorRect and App.badgeRect to the dirty list when any dirty rectangle, or any
   * link rectangle at the cursor, intersects them, then sets App.forceRedraw. The search works on
   * a copy and ends once both have been found, so each is added at most once per call.
   */
  private static void rect_cursor_hilite(Page page, Vector vector) {
    int n = 0;
    int n2 = 0;
    Vector linkRects = new Vector<>();
    StringUtil.copyRects(vector, linkRects);
    Vector vector2;
    if ((vector2 = page.getLinkRects(page.cursorNode, page.cursorIndex)) != null) {
      for (int size = vector2.size(), i = 0; i < size; ++i) {
        linkRects.addElement(((Object[]) vector2.elementAt(i))[1]);
      }
    }
    for (int size2 = linkRects.size(), j = 0; j < size2 && (n == 0 || n2 == 0); ++j) {
      int[] array;
      if ((array = (int[]) linkRects.elementAt(j)) != null) {
        if (App.indicatorRect != null && n == 0 && StringUtil.intersects(array[0], array[1], array[2], array[3], App.indicatorRect[0], App.indicatorRect[1], App.indicatorRect[2], App.indicatorRect[3])) {
          n = 1;
        }
        if (App.badgeRect != null && n2 == 0
                && StringUtil.intersects(array[0], array[1], array[2], array[3], App.badgeRect[0], App.badgeRect[1], App.badgeRect[2], App.badgeRect[3])) {
          n2 = 1;
        }
      }
    }
    if (n != 0) {
      vector.addElement(App.indicatorRect);
    }
    if (n2 != 0) {
      vector.addElement(App.badgeRect);
    }
    if (n != 0 || n2 != 0) {
      App.forceRedraw = true;
    }
  }

  // One deceleration step of a fling on the given axis (0 = x, 1 = y).
  private static boolean animateAxis(Page page, int n, int n2) {
    // Velocities are read from StringUtil and written back after one step; an elapsed time of 0 is
    // treated as 15 ms.
    int[] array = {StringUtil.velocityX, StringUtil.velocityY};
    if (n2 == 0) {
      n2 = 15;
    }
    if (array[n] != 0) {
      int positive = array[n] > 0 ? 1 : 0;
      int factor = 1;
      // Speeds over 2500 are clamped and slow three times as fast.
      if (Math.abs(array[n]) > 2500) {
        array[n] = 2500 * (array[n] > 0 ? 1 : -1);
        factor = 3;
      }
      // next is the velocity after slowing by factor times the elapsed time. Normally the step is
      // minus the average of old and new velocity, times the elapsed ms, over 1000. Velocity 1000
      // over 20 ms gives next 980 and step -(1980*20)/2000 = -19; velocity 4000 is clamped to
      // 2500, giving next 2440 and step -49.
      int next = array[n] + factor * (positive != 0 ? -1 : 1) * n2;
      int step;
      // If slowing would reverse the sign, the fling ends this step: the step comes from next
      // squared over 2,000,000 times factor, a zero result becomes one pixel, and the velocity
      // becomes 0.
      if (positive != 0 && next < 0 || positive == 0 && next > 0) {
        if ((step = next * next / (factor * 1000000 << 1)) == 0) {
          step = positive != 0 ? -1 : 1;
        }
        next = 0;
      } else if ((step = -(array[n] + next) * n2 / 2000) == 0) {
        step = positive != 0 ? -1 : 1;
        array[n] = -2000 / n2 - next;
      }
      // A scrollBy that returns false stops the axis by zeroing its velocity.
      if (!page.bytecodeTable.scrollBy(n == 0 ? step : 0, n == 1 ? step : 0, true)) {
        next = 0;
      }
      if (n == 0) {
        StringUtil.velocityX = next;
      } else {
        StringUtil.velocityY = next;
      }
      return true;
    }
    // dragState drops back to 0 only once both axes are at rest.
    if (StringUtil.velocityX == 0 && StringUtil.velocityY == 0) {
      Pane.dragState = 0;
    }
    return false;
  }

  // Paints through an off-screen buffer and only redraws what scrolled in.
  private void paintDialog(OffsetGraphics ctx, Page obj, Vector vector) {
    OffsetGraphics screenContext = null;
    Vector clipRects = new Vector<>(1);
    int[] array = new int[4];
    clipRects.addElement(array);
    // Each dirty rectangle is handled in turn. array is the clip handed to paintContent and starts
    // as a copy of the rectangle, while array2 keeps the original for the final blit.
    for (int i = 0; i < vector.size(); ++i) {
      int[] array2;
      System.arraycopy(array2 = (int[]) vector.elementAt(i), 0, array, 0, 4);
      try {
        // The buffer follows the page view size; a new one means a full repaint of the view, and
        // updateCount is bumped so the change check below sees it too. A second buffer,
        // cachedImages[17], is made unless the profile needs none of the scroll, copy or blit
        // buffers and can copy in place. A failure to create it is ignored.
        if (App.cachedImages[16] == null || App.cachedImages[16].getHeight() != obj.initialHeight || App.cachedImages[16].getWidth() != obj.initialWidth) {
          obj.updateCount++;
          App.cachedImages[16] = null;
          App.cachedImages[16] = Image.createImage(obj.initialWidth, obj.initialHeight);
          array[0] = obj.viewX;
          array[1] = obj.viewY;
          array[2] = obj.initialWidth;
          array[3] = obj.initialHeight;
          int noBackBuffer = !DeviceProfile.needsScrollBuffer() && !DeviceProfile.needsCopyBuffer() && !DeviceProfile.needsBlitBuffer() && DeviceProfile.canCopyInPlace() ? 1 : 0;
          try {
            if (noBackBuffer == 0) {
              App.cachedImages[17] = Image.createImage(obj.initialWidth, obj.initialHeight);
            }
          } catch (Throwable t) {}
        }
        screenContext = ctx;
        ctx = new OffsetGraphics(App.cachedImages[16].getGraphics());
        // app.lastPaneId, lastNodeCount and lastPos record which page and view the buffer holds. A
        // different page or a changed updateCount keeps the clip as it is. A move of at most one
        // view on a single axis shifts the buffer and narrows the clip to the strip that scrolled
        // in, and a larger move repaints the whole view. A diagonal move changes nothing here.
        if (this.app.lastPaneId != obj.hashCode()) {
          this.app.lastPaneId = obj.hashCode();
          this.app.lastNodeCount = obj.updateCount;
        } else if (obj.updateCount != this.app.lastNodeCount) {
          this.app.lastNodeCount = obj.updateCount;
        } else if (this.app.lastPos[0] != obj.viewX || this.app.lastPos[1] != obj.viewY) {
          if (Math.abs(obj.viewX - this.app.lastPos[0]) <= obj.initialWidth && Math.abs(obj.viewY - this.app.lastPos[1]) <= obj.initialHeight) {
            // Example: with view width 240, moving from x 100 to 130 copies the 210 kept columns
            // left by 30 and repaints only x 340 to 370 in page coordinates.
            if (this.app.lastPos[0] != obj.viewX && this.app.lastPos[1] == obj.viewY) {
              try {
                int distance = Math.abs(obj.viewX - this.app.lastPos[0]);
                int direction;
                int sourceX = (direction = obj.viewX - this.app.lastPos[0] > 0 ? 1 : -1) == 1 ? distance : 0;
                int targetX = direction == 1 ? 0 : distance;
                int kept = obj.initialWidth - distance;
                ctx.copyAreaWithMask(sourceX, 0, kept, obj.initialHeight, targetX, 0, App.cachedImages[16], App.cachedImages[17]);
                array[0] = obj.viewX + (direction == 1 ? kept : 0);
                array[2] = distance;
              } catch (Throwable t2) {}
            } else if (this.app.lastPos[0] == obj.viewX && this.app.lastPos[1] != obj.viewY) {
              try {
                int distance = Math.abs(obj.viewY - this.app.lastPos[1]);
                int direction;
                int sourceY = (direction = obj.viewY - this.app.lastPos[1] > 0 ? 1 : -1) == 1 ? distance : 0;
                int targetY = direction == 1 ? 0 : distance;
                int kept = obj.initialHeight - distance;
                ctx.copyAreaWithMask(0, sourceY, obj.initialWidth, kept, 0, targetY, App.cachedImages[16], App.cachedImages[17]);
                // Vertical strips get 2 extra pixels above and 4 extra in height as a margin.
                array[1] = obj.viewY + (direction == 1 ? kept : 0) - 2;
                array[3] = distance + 4;
              } catch (Throwable t3) {}
            }
          } else {
            array[0] = obj.viewX;
            array[1] = obj.viewY;
            array[2] = obj.initialWidth;
            array[3] = obj.initialHeight;
          }
        }
      } catch (Throwable t4) {}
      obj.paintContent(ctx, clipRects);
      // lastPos is updated inside the loop, so only the first dirty rectangle of a call can
      // trigger a shift; later ones find the view unmoved.
      this.app.lastPos[0] = obj.viewX;
      this.app.lastPos[1] = obj.viewY;
      // The buffer is copied to the screen, offset by minus the view position and by the page
      // origin, and clipped to the original dirty rectangle.
      if (App.cachedImages[16] != null) {
        ctx = screenContext;
        int translateX = screenContext.originX;
        int translateY = ctx.originY;
        ctx.translate(Page.originX(), Page.originY());
        int offsetX = -obj.viewX;
        int offsetY = -obj.viewY;
        int x = array2[0] + offsetX;
        int y = array2[1] + offsetY;
        int w = array2[2];
        int h = array2[3];
        ctx.saveClip();
        ctx.setClipRect(x, y, w, h);
        ctx.drawImage2(App.cachedImages[16], 0, 0, 20);
        ctx.restoreClip();
        ctx.setOrigin(translateX, translateY);
      }
    }
  }

  /**
   * Fills the rectangle with ten colour bands starting at table entry 269, then draws a top line
   * in entry 279 and a bottom line in entry 291; the font state is saved and restored around it.
   */
  public static void paintHighlight(OffsetGraphics ctx, int[] rect) {
    ctx.saveFontState();
    int x = rect[0];
    int y = rect[1];
    int w = rect[2];
    int h = rect[3];
    ctx.fillColorBands(SettingsStore.colorTable, x, y, w, h, 269, 10);
    ctx.setColor(SettingsStore.colorTable[279]);
    ctx.drawLine(x, y, x + w - 1, y);
    ctx.setColor(SettingsStore.colorTable[291]);
    ctx.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    ctx.restoreFontState();
  }

  private boolean isChild() {
    return this.type > 0;
  }

  public final boolean isChildPane() {
    return this.isChild();
  }

  /**
   * Remembers the page's view position, only for pages with a root node. savedY -1 means nothing
   * is saved; clearSavedPosition and restorePosition rely on that.
   */
  public static void savePosition(Page page) {
    if (page != null && page.rootNode != null) {
      page.savedX = page.viewX;
      page.savedY = page.viewY;
    }
  }

  private static void clearSavedPosition(Page page) {
    if (page != null && page.rootNode != null) {
      page.savedY = -1;
    }
  }

  /**
   * Scrolls back to the saved position once, repaints, and clears it, so a second call does
   * nothing.
   */
  public final void restorePosition(Page page) {
    if (page != null && page.savedY >= 0) {
      page.bytecodeTable.scrollRelative(page.savedX, page.savedY);
      this.app.repaintAll();
      page.savedY = -1;
    }
  }

  /**
   * Handles keys for the tab strip, and only while the strip is shown (scrollState 0). Flag 4 in
   * array[0] tells dispatchEvent the key was consumed. Flags 2 and 1 are left for the call before
   * or after the page handles the key. tabMode 1 and 0 switch between the strip and the page.
   * Paths that return skip the final strip repaint; paths that break request it.
   */
  public final void processAction(int n, int n2, int[] array) {
    Page page = this.getSelectedItem();
    if (this.scrollState != 0) {
      return;
    }
    switch (n) {
    case -2035:
    case -2003:
    case 8:
      if (n == 8 && n2 != 2) {
        return;
      }
      // With tabMode 1 and the pane not active, select codes other than -2035 open app.tabMenu
      // below the selected tab. position counts the selected tab from firstVisibleChild. With a
      // 240-wide app, slotWidth is 43 and margin 43, so tab position 2 opens at x 86 + 21 + 21 =
      // 128.
      if (!this.isActive() && page.tabMode == 1 && n != -2035) {
        int slotWidth = (App.getInstance().getWidth() - 24) / 5;
        int position = -1;
        for (int i = 0; i < this.app.tabCount; i++) {
          if (i == page.firstVisibleChild) {
            position = 0;
          }
          if (i == page.selectedChild) {
            break;
          }
          if (position >= 0) {
            position++;
          }
        }
        int margin = slotWidth + App.getInstance().getWidth() % 5;
        int x = 0 + position * slotWidth + margin / 2 + (margin > 0 ? margin >> 1 : 0);
        int y = 0 + this.contentHeight;
        this.app.showMenuAt(this.app.tabMenu, x, y);
        array[0] = StringUtil.setBit(array[0], 4);
        this.app.repaintAll();
      }
      return;
    case -2034:
    case -2033:
    case 2:
    case 5:
      // With tabMode 1 and the pane not active, these codes move between tabs: 5 and -2034 step
      // +1, 2 and -2033 step -1.
      if (page.tabMode == 1 && !this.isActive()) {
        this.handleNavigation(page, n != 5 && n != -2034 ? -1 : 1);
        array[0] = StringUtil.setBit(array[0], 4);
        this.app.repaintAll();
      }
      return;
    case -2032:
    case 6:
      // Codes 6 and -2032. With tabMode 0, a set flag 2 is cleared, tabMode switches to 1 and the
      // key is consumed; otherwise flag 1 is set and the key passes on. With tabMode 1, flag 2 is
      // set, tabMode switches to 0 and the strip is repainted.
      if (page.tabMode == 0) {
        if (StringUtil.hasFlag(array[0], 2)) {
          array[0] = StringUtil.clearBit(array[0], 2);
          array[0] = StringUtil.setBit(array[0], 4);
          page.tabMode = 1;
          this.app.repaintAll();
          return;
        }
        array[0] = StringUtil.setBit(array[0], 1);
        return;
      }
      array[0] = StringUtil.setBit(array[0], 2);
      page.tabMode = 0;
      break;
    case -2031:
    case 1:
      // Codes 1 and -2031. With tabMode 0, a set flag 2 is cleared, tabMode switches to 1 and the
      // key is consumed; otherwise flag 1 is set and the strip repaints. With tabMode 1, a set
      // flag 1 switches to 0 and repaints everything, otherwise flag 2 is cleared; either way the
      // key is consumed.
      if (page.tabMode == 0) {
        if (StringUtil.hasFlag(array[0], 2)) {
          array[0] = StringUtil.clearBit(array[0], 2);
          array[0] = StringUtil.setBit(array[0], 4);
          page.tabMode = 1;
          return;
        }
        array[0] = StringUtil.setBit(array[0], 1);
        break;
      }
      if (StringUtil.hasFlag(array[0], 1)) {
        array[0] = StringUtil.setBit(array[0], 2);
        page.tabMode = 0;
        this.app.repaintAll();
      } else {
        array[0] = StringUtil.clearBit(array[0], 2);
      }
      array[0] = StringUtil.setBit(array[0], 4);
      return;
    default:
      return;
    }
    this.app.requestRepaint(32);
  }

  /**
   * Releases the page currently shown, which may be a tab child, and puts the new page in the
   * selected slot.
   */
  public final void replaceCurrent(Page page) {
    this.getCurrentItem().release(false);
    this.setItem(this.selectedIndex, page);
  }

  public final void addPage(Page page) {
    this.pushPage(page);
  }

  /**
   * Pages with a negative pageId are ignored; a pushed page becomes the last and selected entry.
   */
  public final void pushPage(Page page) {
    if (page != null && page.pageId >= 0) {
      page.timer = this;
      // The stack holds at most SettingsStore.historyLimit + 1 pages, or 3 in a child pane. At the limit the
      // oldest page is dropped before appending.
      int limit = SettingsStore.historyLimit + 1;
      if (this.isChild()) {
        limit = 3;
      }
      // Forward history beyond the selected entry goes first. At the limit, the entry at index 0
      // is then removed unless it is the selected one. With historyLimit 4 and five pages, the
      // first goes and the new page lands at index 4.
      this.traverseItems(-1, 8, this.selectedIndex + 1, -1, true);
      if (this.items.size() == limit) {
        this.traverseItems(-1, 8, 0, 1, true);
      }
      this.items.addElement(page);
      // Pages pushed into a type 2 pane get bit 2 in attrFlags.
      if (this.type == 2) {
        page.attrFlags |= 2;
      }
      this.select(this.items.size() - 1);
    }
  }

  // Level 8 removes the pages in [from, to) except the selected one.
  public final boolean traverseItems(int key, int level, int from, int to, boolean force) {
    boolean blocked = false;
    int end = to == -1 ? this.items.size() : to;
    int index = from;
    outer:
    while (level != 8 && index < end) {
      Page page = this.getItem(index);
      int step = level;
      while (true) {
        if (page != null && !StringUtil.hasFlag(page.stateFlags, step)
                && (index != this.selectedIndex || step != 4 && !this.isActive() && this.app.getCurrentPane() != this)) {
          switch (step) {
          case 2:
            if (!page.hasStateBit(27) && page.releaseItems()) {
              DeviceProfile.collectGarbage();
            }
            break;
          case 4:
            if (page.release(false)) {
              DeviceProfile.collectGarbage();
              page.loadFlags |= 2;
            }
            break;
          default:
            break;
          }
          // Unless forced, after each step the device profile must have capability key; when it
          // lacks it, blocked is set and the whole walk stops.
          if (!force && (blocked = !DeviceProfile.getInstance().hasCapability(key))) {
            break;
          }
          if (++step != 5) {
            continue;
          }
        }
        index++;
        continue outer;
      }
      break;
    }
    // Removal walks backwards, so earlier indexes stay valid. The selected entry is kept, and if
    // the selection then lies past the end it moves to the last page: five pages with 2 selected,
    // cleared from 0, leave one page and call select(0).
    if (level == 8) {
      for (int i = end - 1; i >= from; i--) {
        if (i != this.selectedIndex) {
          Page page;
          if ((page = this.getItem(i)) != null) {
            page.dispose();
          }
          this.items.removeElementAt(i);
        }
      }
      if (this.selectedIndex > this.items.size() - 1) {
        this.select(this.items.size() - 1);
      }
    }
    return blocked;
  }

  /**
   * Appends a form element of the given kind to the page. A new record carries the kind in its
   * first byte, and at the scratch offset the index at which data is appended to page.catalogs.
   * The page's font style is reset to the app default, then appendSized adds the element with the
   * requested size.
   */
  public static final byte[] addElement(Page page, int kind, int width, int height, Object data) {
    byte[] element;
    (element = page.newRecord(2, page.scratchSize))[0] = (byte) kind;
    int size = page.catalogs.size();
    Page.putShort(element, page.scratchSize[0], (short) size);
    page.fontStyle = App.defaultFontStyle;
    page.catalogs.addElement(data);
    page.appendSized((Object) element, width, height);
    return element;
  }

  /**
   * Toggle elements are kind 46, with data label, key and a Boolean state that activateElement
   * flips.
   */
  public static final void addToggle(Page page, String label, String key, boolean checked) {
    CssStyle rules;
    (rules = new CssStyle()).set(42, 100000, (byte) 1);
    page.setStyle(rules);
    page.addToForm(0, addElement(page, 46, 0, 0, new Object[] {label, key, new Boolean(checked)}));
  }

  public static final void addOption(Page page, String label, String key, String detail, Image image, String[] choices, int selected) {
    addOption(page, label, key, detail, image, choices, selected, 0);
  }

  /**
   * Option elements are kind 43, with data label, key, image, detail, choices, the selected index
   * and a mode, in that order. paintOption, measureElement, openOptionList and storeChoice all
   * read these slots by position.
   */
  public static final void addOption(Page page, String label, String key, String detail, Image image, String[] choices, int selected, int mode) {
    CssStyle rules;
    (rules = new CssStyle()).set(42, 100000, (byte) 1).set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
    page.setStyle(rules);
    page.addToForm(0, addElement(page, 43, 0, 0, new Object[] {label, key, image, detail, choices, new Integer(selected), new Integer(mode)}));
  }

  /**
   * The label, with the detail appended in parentheses, wraps at the top left. The selected choice
   * is drawn at the bottom right, its x taken from its text width capped at the label width. No
   * choice is drawn for a selected index outside the choices.
   */
  private static boolean paintOption(OffsetGraphics ctx, int[] rect, Object data) {
    ctx.saveFontState();
    int x = rect[0];
    int y = rect[1];
    int w = rect[2];
    int h = rect[3];
    ctx.fillBands(x, y, w, h, SettingsStore.colorTable, 458, 8, true);
    ctx.setColor(SettingsStore.colorTable[429]);
    ctx.drawFrame(x, y, w, h, 0);
    Image image = (Image) ((Object[]) data)[2];
    int imageWidth = 0;
    if (image != null) {
      imageWidth = image.getWidth();
      ctx.drawImage2(image, x + w - 5, y + (h - image.getHeight() >> 1), 24);
    }
    String label = (String) ((Object[]) data)[0];
    String detail;
    if ((detail = (String) ((Object[]) data)[3]) != null) {
      label = new StringBuffer().append(label).append(" ( ").append(detail).append(" ) ").toString();
    }
    int textWidth = w - 10 - 6 - imageWidth - 8;
    ctx.setColor(SettingsStore.colorTable[141]);
    ctx.drawWrappedChars(label.toCharArray(), x + 5, y + 5, textWidth, h - 10 - 4);
    ctx.setColor(SettingsStore.colorTable[457]);
    String[] choices = (String[]) ((Object[]) data)[4];
    int selected = (Integer) ((Object[]) data)[5];
    if (choices != null && selected >= 0 && selected < choices.length) {
      int choiceX = x + w - 5 - 6 - imageWidth - Math.min(StringUtil.textWidth(App.fontId, choices[selected]), textWidth);
      int choiceHeight = StringUtil.lineCount(choices[selected], w, App.fontId) * StringUtil.fontHeight(App.fontId);
      int choiceY = y + h - 5 - choiceHeight;
      if (choices[selected] != null) {
        ctx.drawWrappedChars(choices[selected].toCharArray(), choiceX, choiceY, textWidth, choiceHeight);
      }
    }
    ctx.restoreFontState();
    return true;
  }

  /**
   * Opens the option's choices as a list; each entry holds the choice text, an empty link, a
   * one-element checked state and the mode. Mode 0 or 2 shows the list, in style 20 when the
   * option key is "34" and style 4 otherwise; mode 1 clears the app selection. Because each entry
   * has four slots, handleSelection sends a pick from this list to storeChoice. Returns repaint
   * flags 256 after bumping updateCount.
   */
  private int openOptionList(Page page, Object data) {
    String[] choices = (String[]) ((Object[]) data)[4];
    int selected = (Integer) ((Object[]) data)[5];
    int mode = (Integer) ((Object[]) data)[6];
    int style = 4;
    Vector entries = new Vector<>(choices.length);
    for (int i = 0; i < choices.length; i++) {
      int checked = selected == i ? 1 : 0;
      entries.addElement(new Object[] {choices[i], "", new int[] {checked}, new Integer(mode)});
    }
    if ("34".equals((String) ((Object[]) data)[1])) {
      style = 20;
    }
    switch (mode) {
    case 0:
    case 2:
      showChoiceList(entries, style);
      break;
    case 1:
      this.app.clearSelection();
      break;
    default:
      break;
    }
    page.updateCount++;
    return 256;
  }

  /**
   * Square swatch sized so three fit across the app width less 62 pixels: a 240-wide app gives 59.
   */
  public static final void addColorSwatch(Page page, int color, int colorIndex) {
    int size = (App.getInstance().getWidth() - 60 - 2) / 3;
    addElement(page, 44, size, size, new Object[] {new int[] {color, colorIndex}});
  }

  /**
   * Menu entries are kind 45, with data label, null, image, action and hidden flag, sized at the
   * app width less 10 and the font height plus 10.
   */
  public static final void addMenuEntry(Page page, String label, Image image, byte action, byte hidden) {
    addElement(page, 45, App.getInstance().getWidth() - 10, StringUtil.fontHeight(App.fontId) + 10,
            new Object[] {label, null, image, new Byte(action), new Byte(hidden)});
  }

  /**
   * Paints one form element, choosing by the kind in its first byte and using the data object the
   * page returns for it. Several kinds delegate to other screens. The result says whether anything
   * was painted, and kinds not listed return false.
   */
  public static final boolean paintElement(OffsetGraphics ctx, byte[] element, int[] rect, Page page) {
    Object data = page.valueAt(element);
    boolean painted = false;
    switch (element[0]) {
    case 42: {
      KeyRecord entry = (KeyRecord) data;
      Image image = SettingsStore.getLargeImage(8);
      String title = entry.label;
      // Kind 42 rows draw large image 8 on the left and are highlighted when the page's value
      // equals this record.
      painted = paintListRow(ctx, rect, SettingsStore.colorTable[250], null, image, title, page.equalsValue(data));
      break;
    }
    case 43:
      painted = paintOption(ctx, rect, data);
      break;
    case 44: {
      ctx.saveClip();
      int[] swatch = (int[]) ((Object[]) data)[0];
      ctx.setClipRect(rect[0], rect[1], rect[2], rect[3]);
      int x = rect[0];
      int y = rect[1];
      int w = rect[2];
      int h = rect[3];
      ctx.setColor(SettingsStore.colorTable[446]);
      ctx.drawRectFrame(x, y, w, h);
      ctx.setColor(SettingsStore.colorTable[447]);
      ctx.drawRectFrame(x + 1, y + 1, w - 2, h - 2);
      ctx.setColor(swatch[0]);
      ctx.fillRect(x + 2, y + 2, w - 4, h - 4);
      int colorIndex = swatch[1];
      Image check;
      // The check mark shows on the swatch whose colour index is the current one.
      if (SettingsStore.currentColorIndex == colorIndex && (check = SettingsStore.getLargeImage(49)) != null) {
        ctx.drawImageWithOverlay(check, App.getTileImage(), x + w - 2 - check.getWidth(), y + 2, 20);
      }
      ctx.restoreClip();
      painted = true;
      break;
    }
    case 45: {
      ctx.saveFontState();
      int x = rect[0];
      int y = rect[1];
      int w = rect[2];
      int h = rect[3];
      String label = (String) ((Object[]) data)[0];
      Image icon = (Image) ((Object[]) data)[1];
      Image badge = (Image) ((Object[]) data)[2];
      byte hidden = (Byte) ((Object[]) data)[4];
      ctx.fillFramedRect(x, y, w, h, SettingsStore.colorTable[431], SettingsStore.colorTable[430], 0);
      ctx.setColor(SettingsStore.colorTable[432]);
      ctx.drawLine(x + 1, y + 1, x + w - 2, y + 1);
      int left;
      int iconWidth;
      // The icon comes from slot 1 and the badge from slot 2. Entries made by addMenuEntry have a
      // null slot 1, so they get the small square, and their image shows on the right only while
      // hidden is 0.
      if (icon != null) {
        ctx.drawImage2(icon, x + 5, y + (h - icon.getHeight() >> 1), 20);
        left = x;
        iconWidth = icon.getWidth();
      } else {
        ctx.setColor(SettingsStore.colorTable[433]);
        ctx.fillRect(x + 5, y + (h - 2 >> 1), 2, 2);
        left = x;
        iconWidth = 2;
      }
      int textX = left + iconWidth + 10;
      ctx.setColor(SettingsStore.colorTable[433]);
      ctx.drawText(label, textX, y + 5);
      if (badge != null && hidden == 0) {
        ctx.drawImage2(badge, x + w - 5, y + (h - badge.getHeight() >> 1), 24);
      }
      ctx.restoreFontState();
      painted = true;
      break;
    }
    case 46: {
      ctx.saveFontState();
      int x = rect[0];
      int y = rect[1];
      int w = rect[2];
      int h = rect[3];
      String label = (String) ((Object[]) data)[0];
      boolean checked = (Boolean) ((Object[]) data)[2];
      int switchHeight = StringUtil.fontHeight(App.fontId) + 4;
      int fill = checked ? SettingsStore.colorTable[449] : SettingsStore.colorTable[448];
      int border = checked ? SettingsStore.colorTable[451] : SettingsStore.colorTable[450];
      int knob = SettingsStore.colorTable[452];
      int textWidth = w - 10 - 40;
      ctx.setColor(SettingsStore.colorTable[141]);
      ctx.drawWrappedChars(label.toCharArray(), x, y + 5, textWidth, h - 5);
      // The switch is 40 pixels wide with an 18-wide knob that sits at the left when off and 20
      // pixels further right when on.
      int switchX = x + w - 40;
      int switchY = y + (h - switchHeight) / 2;
      ctx.fillFramedRect(switchX, switchY, 40, switchHeight, fill, border, 0);
      ctx.fillFramedRect((checked ? switchX + 20 : switchX) + 1, switchY + 1, 18, switchHeight - 2, knob, knob, 0);
      ctx.setColor(SettingsStore.colorTable[429]);
      ctx.drawLine(x, y + h - 1, x + w, y + h - 1);
      ctx.restoreFontState();
      painted = true;
      break;
    }
    case 49: {
      MenuScreen picker = MenuScreen.getInstance();
      int x = rect[0];
      int y = rect[1];
      int w = rect[2];
      int h = rect[3];
      int id = (Integer) data;
      Image image = SettingsStore.getLargeImage(59);
      // Picker items show image 59, or 61 when selected while the picker cursor is on a kind 49
      // element; a selected item with the cursor elsewhere gets a banded background instead.
      if (picker.selectedId == id) {
        if (picker.menuCanvas.cursorBytes()[0] == 49) {
          image = SettingsStore.getLargeImage(61);
        } else {
          ctx.fillColorBands(SettingsStore.colorTable, x, y, w, h, 327, 8);
        }
      }
      int imageX = x + (w - image.getWidth() - 4);
      int imageY = y + (h - image.getHeight() >> 1);
      ctx.drawImage2(image, imageX, imageY, 20);
      ctx.fillTiledImage(App.getTileImage(), imageX, imageY, image.getWidth(), image.getHeight(), 20);
      painted = true;
      break;
    }
    case 50: {
      MenuScreen picker = MenuScreen.getInstance();
      int x = rect[0];
      int y = rect[1];
      int w = rect[2];
      int h = rect[3];
      Object[] entry;
      int id = (Integer) (entry = (Object[]) data)[0];
      String label = (String) entry[1];
      int color = SettingsStore.colorTable[325];
      // The picker host's current entry uses colour 485; the selected entry under a kind 50 cursor
      // gets bands and colour 326.
      if (id == picker.host.currentIndex) {
        color = SettingsStore.colorTable[485];
      }
      if (picker.selectedId == id && picker.menuCanvas.cursorBytes()[0] == 50) {
        ctx.fillColorBands(SettingsStore.colorTable, x, y, w, h, 327, 8);
        color = SettingsStore.colorTable[326];
      }
      Image image;
      int imageWidth = (image = (Image) entry[2]).getWidth();
      x += 4;
      int imageY = y + (h - image.getHeight() >> 1);
      ctx.drawImageWithOverlay(image, App.getTileImage(), x, imageY, 20);
      int textX = x + (imageWidth + 6);
      ctx.setFontStyle(App.fontId);
      ctx.setColor(color);
      ctx.drawWrappedText(label, textX, y, w - (imageWidth << 1) - 4, h, 1, 2, "...", true, 0);
      painted = true;
      break;
    }
    case 53:
      painted = ShortcutManager.paintEntry(ctx, rect, data);
      break;
    case 54:
      painted = ShortcutManager.getInstance().paintItem(ctx, rect, data);
      break;
    case 55:
    case 56:
      // Kinds 55 and 56 are painted by DownloadScreen, but this method reports false for them.
      DownloadScreen.paintItem(ctx, page, element, rect, data);
      return painted;
    case 57:
      painted = FileBrowser.paintItem(ctx, page, rect, data);
      break;
    case 59:
      painted = BookmarkPage.paintItem(ctx, page, rect, data);
      break;
    case 60:
      painted = App.getInstance().getWidgetRenderer().paint(ctx, page, element, rect, data);
      break;
    case 62: {
      // Kind 62 rows are pending when the linked item is kind 25 and not checked, and focused when
      // the page cursor's data equals this row's data; without rect, context or data they report
      // false.
      if (rect != null && ctx != null && data != null) {
        String label = (String) ((Object[]) data)[2];
        String leadingIcon = (String) ((Object[]) data)[4];
        String trailingIcon = (String) ((Object[]) data)[5];
        ByteUtil node = (ByteUtil) ((Object[]) data)[0];
        int index = (Integer) ((Object[]) data)[1];
        boolean pending = false;
        byte[] item;
        if ((item = Page.nodeBytes(node, index)) != null && item[0] == 25) {
          pending = !ByteUtil.isChecked(item);
        }
        boolean focused = false;
        byte[] focusedElement;
        if ((focusedElement = page.cursorBytes()) != null && data.equals(page.valueAt(focusedElement))) {
          focused = true;
        }
        painted = paintDownloadRow(ctx, rect, leadingIcon, trailingIcon, label, pending, page, focused);
        break;
      }
      painted = false;
      break;
    }
    case 63: {
      int color = SettingsStore.colorTable[222];
      Image image = ResourceCache.getImage(15);
      Object[] entry;
      int[] state = (int[]) (entry = (Object[]) data)[2];
      String label = (String) entry[0];
      // Kind 63 choice rows: in multiple mode, state bit 5, image 18 or 17 shows the checked
      // state; otherwise image 16 marks the page's current value and 15 the rest.
      if (page.hasStateBit(5)) {
        image = ResourceCache.getImage(state[0] == 1 ? 18 : 17);
      } else if (page.equalsValue(data)) {
        image = ResourceCache.getImage(16);
      }
      painted = paintListRow(ctx, rect, color, image, null, label, page.equalsValue(data));
      break;
    }
    default:
      return painted;
    }
    return painted;
  }

  /**
   * Paints a list row with wrapped text ending in an ellipsis. A selected row is filled across the
   * whole app width from the screen's left edge and uses colour 326. leadingIcon sits before the
   * text and icon at the right end, and each narrows the text.
   */
  public static boolean paintListRow(OffsetGraphics ctx, int[] rect, int color, Image icon, Image leadingIcon, String text, boolean selected) {
    int x = rect[0];
    int y = rect[1] + 2;
    int w = rect[2];
    int h = rect[3];
    int iconTop = rect[1] + 1;
    int textX = x + 4;
    int textWidth = w;
    ctx.saveClip();
    ctx.setClipRect(x - ctx.originX, y - 2, App.getInstance().getWidth(), h + 2);
    if (selected) {
      paintSelection(ctx, 0 - ctx.originX, y - 2, App.getInstance().getWidth(), h + 2);
      color = SettingsStore.colorTable[326];
    }
    if (leadingIcon != null) {
      int iconY = iconTop + (h - leadingIcon.getHeight() >> 1);
      ctx.drawImageWithOverlay(leadingIcon, App.getTileImage(), textX, iconY, 20);
      textX += leadingIcon.getWidth() + 4;
      textWidth = w - (leadingIcon.getWidth() + 8);
    }
    if (icon != null) {
      int iconY = iconTop + (h - icon.getHeight() >> 1);
      ctx.drawImageWithOverlay(icon, App.getTileImage(), w - icon.getWidth() - 4, iconY, 20);
      textWidth -= icon.getWidth() + 4;
    }
    ctx.setColor(color);
    ctx.setFontStyle(App.fontId);
    ctx.drawWrappedText(text, textX, y, textWidth, h, 1, 2, "...", true, 0);
    ctx.restoreClip();
    return true;
  }

  public static void paintSelection(OffsetGraphics ctx, int x, int y, int w, int h) {
    ctx.setColor(SettingsStore.colorTable[25]);
    ctx.fillRect(x, y, w, h);
  }

  /**
   * Paints a download row: a full-width selection when focused, otherwise bands with top and
   * bottom lines. Icon strings starting ext:lp: load the resource whose number follows the prefix,
   * and ext:localimg: ones go through page.bytecodeTable.loadImage. The trailing icon is placed
   * after the label's text width. Image 34 when pending, 36 otherwise, sits at the right. Returns
   * false only without rect or context; an exception ends painting but still returns true, and the
   * clip is restored in the finally block.
   */
  public static final boolean paintDownloadRow(OffsetGraphics ctx, int[] rect, String leadingIcon, String trailingIcon, String label, boolean pending, Page page, boolean focused) {
    if (rect != null && ctx != null) {
      try {
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];
        ctx.saveClip();
        ctx.setClipRect(x - ctx.originX, y - 2, App.getInstance().getWidth(), h + 2);
        int topLine = SettingsStore.colorTable[251];
        int bottomLine = SettingsStore.colorTable[252];
        Image status = ResourceCache.getImage(pending ? 34 : 36);
        byte font = App.fontId;
        int textWidth = w - StringUtil.textWidth(font, "  ..");
        if (status != null) {
          textWidth -= status.getWidth();
        }
        int textColor = SettingsStore.colorTable[267];
        if (focused) {
          paintSelection(ctx, 0 - ctx.originX, y - 2, App.getInstance().getWidth(), h + 2);
          textColor = SettingsStore.colorTable[326];
        } else {
          ctx.fillColorBands(SettingsStore.colorTable, x, y, w, h, 253, 7);
          ctx.setColor(topLine);
          ctx.drawLine(x, y, x + w - 1, y);
          ctx.setColor(bottomLine);
          ctx.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
        if (label != null) {
          Image leading = null;
          Image trailing = null;
          int textX = 10;
          if (DeviceProfile.isSmallScreen()) {
            textX = 2;
          }
          if (StringUtil.isNotEmpty(leadingIcon)) {
            if (leadingIcon.startsWith("ext:lp:")) {
              leading = ResourceCache.getImage(Integer.valueOf(leadingIcon.substring(7)));
            } else if (leadingIcon.startsWith("ext:localimg:")) {
              leading = page.bytecodeTable.loadImage(leadingIcon);
            }
            ctx.drawImageWithOverlay(leading, App.getTileImage(), x + textX, y + (h - leading.getHeight() >> 1), 20);
            textX += leading.getWidth() + 4;
          }
          ctx.setColor(textColor);
          ctx.setFontStyle(font);
          ctx.drawWrappedText(label, x + textX, y, textWidth, h, 1, 2, "...", true, 0);
          if (StringUtil.isNotEmpty(trailingIcon)) {
            if (trailingIcon.startsWith("ext:lp:")) {
              trailing = ResourceCache.getImage(Integer.valueOf(trailingIcon.substring(7)));
            } else if (trailingIcon.startsWith("ext:localimg:")) {
              trailing = page.bytecodeTable.loadImage(trailingIcon);
            }
            int iconX = textX + (StringUtil.textWidth(font, label) + 4);
            ctx.drawImageWithOverlay(trailing, App.getTileImage(), x + iconX, y + (h - trailing.getHeight() >> 1), 20);
          }
        }
        int statusX = x + w - 4;
        if (DeviceProfile.isSmallScreen()) {
          statusX = x + w - 2;
        }
        if (status != null) {
          ctx.drawImage2(status, statusX, y + (h - status.getHeight() >> 1), 24);
        }
      } catch (Exception e) {
        return true;
      } finally {
        ctx.restoreClip();
      }
      return true;
    }
    return false;
  }

  /**
   * Row height for kinds whose text wraps; other kinds, missing data and data that is not an array
   * give fallback. An option takes its label and selected-choice line counts times the font
   * height, plus 14: with a 16-pixel font, two label lines and one choice line give 62. A toggle
   * takes 10 plus its lines times the font height when the label wraps, else the font height plus
   * 14, which is 30 for a 16-pixel font.
   */
  public static final int measureElement(byte[] element, Page page, int width, int fallback) {
    int height = fallback;
    if (element != null && element.length != 0) {
      Object data;
      if ((data = page.valueAt(element)) != null && data instanceof Object[]) {
        String text = "";
        int padding;
        int body;
        switch (element[0]) {
        case 43: {
          int imageWidth = 0;
          String label;
          if ((label = (String) ((Object[]) data)[0]) != null) {
            text = label;
          }
          String detail;
          if ((detail = (String) ((Object[]) data)[3]) != null) {
            text = new StringBuffer().append(label).append(" ( ").append(detail).append(" ) ").toString();
          }
          Image image;
          if ((image = (Image) ((Object[]) data)[2]) != null) {
            imageWidth = image.getWidth();
          }
          String[] choices = (String[]) ((Object[]) data)[4];
          int selected = (Integer) ((Object[]) data)[5];
          // Same text width as paintOption, so measured and painted line counts agree.
          int textWidth = width - 10 - 6 - imageWidth - 8;
          int lines = StringUtil.lineCount(text, textWidth, App.fontId);
          if (choices != null && choices.length > selected && selected >= 0) {
            lines += StringUtil.lineCount(choices[selected], textWidth, App.fontId);
          }
          padding = lines * StringUtil.fontHeight(App.fontId) + 10;
          body = 4;
          break;
        }
        case 46: {
          int lines;
          if ((lines = StringUtil.lineCount((String) ((Object[]) data)[0], width - 10 - 40, App.fontId)) > 1) {
            padding = 10;
            body = lines * StringUtil.fontHeight(App.fontId);
            break;
          }
          padding = 10;
          body = StringUtil.fontHeight(App.fontId) + 4;
          break;
        }
        default:
          return height;
        }
        height = padding + body;
        return height;
      }
      return fallback;
    }
    return fallback;
  }

  /**
   * Runs the action of one form element and returns the repaint flags to request; unknown kinds
   * return 0.
   */
  public final int activateElement(byte[] element, Page page) {
    Object data = page.valueAt(element);
    int result = 0;
    switch (element[0]) {
    case 42: {
      KeyRecord entry;
      // A KeyRecord of kind 0 opens ext:e: plus its description, any other kind ext:a:.
      String address = StringUtil.concat((entry = (KeyRecord) data).kind == 0 ? "ext:e:" : "ext:a:", entry.description);
      this.app.openAddress(address);
      page.updateCount++;
      result = 2359418;
      break;
    }
    case 43:
      result = this.openOptionList(page, data);
      break;
    case 44:
      result = this.applyChoice(page);
      break;
    case 45: {
      byte action = (Byte) ((Object[]) data)[3];
      App.getInstance().sendAction(action);
      result = 2359418;
      break;
    }
    case 46: {
      Object[] entry;
      boolean checked = !(Boolean) (entry = (Object[]) data)[2];
      entry[2] = new Boolean(checked);
      page.updateCount++;
      result = 256;
      break;
    }
    case 49: {
      MenuScreen picker = MenuScreen.getInstance();
      App.getInstance().selectItem(((Integer) data).intValue());
      picker.show();
      result = 2359418;
      break;
    }
    case 50: {
      MenuScreen picker = MenuScreen.getInstance();
      int id = (Integer) ((Object[]) data)[0];
      picker.host.select(id);
      picker.hide();
      result = 2359418;
      break;
    }
    case 53:
      result = ShortcutManager.activateEntry(page, data);
      break;
    case 54:
      result = ShortcutManager.getInstance().activate(data);
      break;
    case 60:
      result = App.getInstance().getWidgetRenderer().activate(page, element, data);
      break;
    case 62: {
      App.getInstance().softKeys.refresh();
      ByteUtil node = (ByteUtil) ((Object[]) data)[0];
      int index = (Integer) ((Object[]) data)[1];
      byte[] item;
      // Only kind 25 items toggle. An expanded child is collapsed first, the checked state flips,
      // the node is invalidated and the page scrolls back to the top. Unless the page url is the
      // one compared, a newly unchecked item refocuses the cursor and a newly checked one
      // rescrolls in place.
      if ((item = Page.nodeBytes(node, index)) != null && item[0] == 25) {
        ByteUtil child;
        if ((child = (ByteUtil) node.children[index]).isExpanded()) {
          child.collapse();
        }
        boolean checked;
        if (checked = ByteUtil.isChecked(item)) {
          ByteUtil.uncheck(item);
        } else {
          ByteUtil.check(item);
        }
        node.invalidate(index);
        page.scrollX = 0;
        page.scrollY = 0;
        if (page.url == null || !page.url.equals("ext:lp:lp_dw_manager")) {
          if (checked) {
            page.bytecodeTable.focusNode(page.cursorNode, page.cursorIndex, 1);
          } else {
            page.bytecodeTable.scrollBy(0, 0, true);
          }
        }
        page.updateCount++;
        result = 112;
        break;
      }
      result = 0;
      break;
    }
    case 63: {
      // In multiple mode, state bit 5, the row's state flips between 0 and 1; otherwise the pick
      // is handled as a selection.
      if (page.hasStateBit(5)) {
        int[] state;
        (state = (int[]) ((Object[]) data)[2])[0] = state[0] == 1 ? 0 : 1;
        page.updateCount++;
        result = 256;
        break;
      }
      this.handleSelection(page);
      result = 2359418;
      break;
    }
    default:
      return result;
    }
    return result;
  }

  public static int defaultRowHeight() {
    return rowHeight(StringUtil.fontHeight(App.fontId));
  }

  /**
   * Row height is the font height plus 4 on small screens, plus 12 on non-compact touch devices
   * and plus 8 otherwise, then 6 more with the extra header; it is never below minimum. A 16-pixel
   * font on a non-compact touch device gives 28.
   */
  public static int rowHeight(int minimum) {
    int height = StringUtil.fontHeight(App.fontId);
    if (DeviceProfile.isSmallScreen()) {
      height += 4;
    } else if (!DeviceProfile.isCompactTheme() && DeviceProfile.isTouchDevice()) {
      height += 12;
    } else {
      height += 8;
    }
    if (DeviceProfile.hasExtraHeader()) {
      height += 6;
    }
    return Math.max(height, minimum);
  }

  /**
   * Closes the menu, then stores the page's cursor index, cut to a byte, as the selected choice.
   */
  private int applyChoice(Page page) {
    byte index = (byte) page.cursorIndex;
    this.app.closeMenu();
    storeChoice(page, App.getInstance(), index);
    return 2359418;
  }

  /**
   * Uses resource string 32 as the title and no extra style.
   */
  public static final void showChoiceList(Vector entries, int style) {
    showChoiceList(ResourceCache.getString(32), entries, style, -1);
  }

  public static final void showChoiceList(String title, Vector entries, int style, int extraStyle) {
    App instance = App.getInstance();
    instance.showPage(buildChoicePage(title, entries, style, extraStyle), instance.selectCommand, instance.closeCommand);
  }

  /**
   * Builds the choice page with one kind 63 row per entry at rowHeight(24), each entry's int array
   * in slot 2 giving its checked state. The first checked entry's node and index are remembered
   * and focused after layout, so the list opens on it. An exception leaves a partly built page,
   * which is still returned.
   */
  private static Page buildChoicePage(String title, Vector entries, int style, int extraStyle) {
    Page page = Page.createDefault();
    try {
      page.fontStyle = App.defaultFontStyle;
      page.setTitleText(title);
      // The page's height is reduced by the current pane's header height.
      page.setViewHeight(page.initialHeight - App.getInstance().getCurrentPane().headerHeight);
      page.pageKind |= 8;
      ByteUtil checkedGroup = null;
      int checkedIndex = -1;
      page.resetState();
      page.startLoading();
      page.setStateBit(style);
      if (extraStyle != -1) {
        page.setStateBit(extraStyle);
      }
      for (int i = 0; i < entries.size(); i++) {
        Object[] entry = (Object[]) entries.elementAt(i);
        int height = rowHeight(24);
        addElement(page, 63, page.fullWidth, height, entry);
        if (checkedGroup == null && checkedIndex == -1 && ((int[]) entry[2])[0] == 1) {
          checkedGroup = page.currentNode;
          checkedIndex = page.currentNode.count - 1;
        }
        page.newLine();
      }
      page.endBlock();
      page.refreshLayout();
      page.bytecodeTable.focusNode(checkedGroup, checkedIndex, 2);
      page.finishLayout();
    } catch (Exception e) {}
    return page;
  }

  /**
   * Acts on a pick from a choice page. Under state bit 20, a code page that differs from the
   * current one asks for confirmation instead. Otherwise the menu closes and the page's state bits
   * decide. Bit 26 copies every checked state into SettingsStore.options, bit 6 compares the
   * picked text with two resource strings, and bits 16 and 24 pass the pick on. Entries with more
   * than three slots store the index through storeChoice; the rest set the cursor selection of the
   * page now shown.
   */
  private void handleSelection(Page page) {
    App instance = App.getInstance();
    Vector entries = page.catalogs;
    int selected = page.getCursorCode();
    Object[] data = (Object[]) page.getValue();
    if (page.hasStateBit(20) && LocaleSupport.getCodePage() != selected) {
      String[] message = new String[1];
      message[0] = ResourceCache.getString(selected == 0 ? 385 : 384);
      // Both dialog commands carry action 24; bit 20 is cleared, so the next pick skips this
      // check.
      this.app.showDialog(message, new TaggedCommand(ResourceCache.getString(124), (short) 24), new TaggedCommand(ResourceCache.getString(125), (short) 24));
      page.clearStateBit(20);
      return;
    }
    this.app.closeMenu();
    if (entries != null && !entries.isEmpty()) {
      if (page.hasStateBit(26)) {
        for (int i = 0; i < entries.size(); i++) {
          int[] state = (int[]) ((Object[]) entries.elementAt(i))[2];
          // Entry i maps to options[i], so the options array needs a slot for every entry.
          SettingsStore.options[i] = state[0] != 0;
        }
        App.getInstance().applySettings(SettingsStore.options);
        if (App.getInstance().getCurrentPane().isChild()) {
          App.getInstance().closeMenu();
          return;
        }
      } else {
        // Bit 6 lists: resource strings 122 and 123 trigger the primary option or photo capture,
        // and any other pick shows the soft-key options.
        if (page.hasStateBit(6)) {
          if (data[0].equals(ResourceCache.getString(122))) {
            App.getInstance().handlePrimaryOption();
            return;
          }
          if (data[0].equals(ResourceCache.getString(123))) {
            PhotoCaptureScreen.show();
            return;
          }
          App.getInstance().softKeys.showOptions();
          return;
        }
        if (page.hasStateBit(16)) {
          ShortcutManager.getInstance().select(selected);
          return;
        }
        if (page.hasStateBit(24)) {
          instance.getCurrentPane().getCurrentItem().bytecodeTable.updateRecordValue((String) data[0], (String) data[1]);
          return;
        }
        if (data.length > 3) {
          storeChoice(page, instance, selected);
          return;
        }
        Page target = instance.getCurrentPane().getCurrentItem();
        boolean multiple;
        // Multiple mode collects the indexes of checked entries: checks on entries 0 and 2 of four
        // give the characters 0 and 2. Single mode takes the cursor code and resolves a non-empty
        // link against the target's base url; that url is then opened instead of handling the
        // action.
        char[] indices = new char[(multiple = page.hasStateBit(5)) ? entries.size() : 1];
        String url = null;
        if (multiple) {
          int count = 0;
          for (int i = 0; i < entries.size(); i++) {
            if (((int[]) ((Object[]) entries.elementAt(i))[2])[0] == 1) {
              indices[count++] = (char) i;
            }
          }
          if (multiple) {
            char[] trimmed = new char[count];
            System.arraycopy(indices, 0, trimmed, 0, count);
            indices = trimmed;
          }
        } else {
          indices[0] = (char) selected;
          String link;
          if (StringUtil.isNotEmpty(link = (String) data[1])) {
            url = StringUtil.resolveUrl(target.baseUrl, link);
          }
        }
        target.setCursorSelection(indices);
        if (StringUtil.isNotEmpty(url)) {
          instance.openUrl(url, 1);
          return;
        }
        target.bytecodeTable.tryHandleAction(target.cursorBytes());
      }
    }
  }

  /**
   * Writes the index into slot 5, where option data keeps its selected index, of the value of the
   * current pane's current page, and bumps updateCount of the given page.
   */
  private static void storeChoice(Page page, App app, int index) {
    ((Object[]) app.getCurrentPane().getCurrentItem().getValue())[5] = new Integer(index);
    page.updateCount++;
  }

  /**
   * True when a non-hidden next entry exists, or when the current page has a next page and lacks
   * state bit 18.
   */
  public final boolean canGoForward() {
    if (this.hasNextItem()) {
      return true;
    }
    Page page;
    return (page = this.getCurrentItem()) != null && page.nextPage != null && !page.hasStateBit(18);
  }

  public final boolean hasPreviousItem() {
    return this.findSelectable(-1) != -1;
  }

  public final boolean hasNextItem() {
    return this.findSelectable(1) != -1;
  }

  /**
   * Recomputes the pane bounds, reselects the current entry so the page is resized, and refreshes
   * the soft keys.
   */
  public final void relayout() {
    this.updateBounds();
    this.select(this.selectedIndex);
    this.app.softKeys.refresh();
  }

  /**
   * Keeps the pane between the insets. originY follows the top inset, or 0 while an overlay is up,
   * except in type 1 panes. Without an overlay, viewHeight is recomputed so the pane ends at the
   * bottom inset: a 320 screen with insets 20 and 30 gives viewHeight 270.
   */
  public final void updateBounds() {
    int top = App.hasOverlay() ? 0 : this.app.getTopInset();
    if (this.type != 1 && top != this.originY) {
      this.originY = (short) top;
    }
    if (!App.hasOverlay() && this.originY + this.viewHeight + this.app.getBottomInset() != this.app.screenHeight) {
      this.viewHeight = (short) (this.app.screenHeight - this.originY - this.app.getBottomInset());
    }
  }

  public final boolean setLayoutMode(int mode) {
    if (this.layoutMode != mode) {
      this.layoutMode = (byte) mode;
      return true;
    }
    return false;
  }

  /**
   * A page tied to a shortcut shows the shortcut's display name; other pages show their own title.
   */
  public final String getTitle() {
    Page page;
    int shortcut;
    if ((shortcut = ShortcutManager.readSelection(page = this.getCurrentItem())) != -1) {
      return ShortcutManager.getInstance().getDisplayName(shortcut);
    }
    return page.getPageTitle();
  }

  /**
   * The header width comes from the current view width; the body only makes room for the header
   * once layoutContent runs again.
   */
  public final void showHeader() {
    this.savedX = this.viewWidth;
    this.setLayoutMode(0);
  }

  /**
   * The header background is cached in App.cachedImages[0] and rebuilt at the requested size only
   * when missing or smaller than asked in either dimension, so a larger cache is reused. The text
   * is wrapped with an ellipsis over the background, and the app overlay goes on top.
   */
  public static void paintHeader(OffsetGraphics ctx, int width, int height, String s) {
    ctx.saveFontState();
    if (App.cachedImages[0] == null || App.cachedImages[0] != null && (height > App.cachedImages[0].getHeight() || width > App.cachedImages[0].getWidth())) {
      Image tile;
      int tileWidth = (tile = SettingsStore.getLargeImage(37)).getWidth();
      Image image = Image.createImage(width, height);
      OffsetGraphics paintContext;
      (paintContext = new OffsetGraphics(image.getGraphics())).setColor(SettingsStore.colorTable[3]);
      paintContext.fillRect(0, 0, width, height);
      for (int x = 0; x < width; x += tileWidth) {
        paintContext.drawImage2(tile, x, 0, 20);
      }
      App.cachedImages[0] = null;
      App.cachedImages[0] = image;
    }
    if (App.cachedImages[0] != null) {
      ctx.drawImage2(App.cachedImages[0], 0, 0, 20);
    }
    ctx.setColor(SettingsStore.colorTable[4]);
    ctx.setFont(StringUtil.getFont(App.fontId));
    ctx.drawWrappedText(s, 0, 0, width, height, 2, 2, "...", true, 1);
    App.getInstance().paintOverlay(ctx, 0, 0, width, height);
    ctx.restoreFontState();
  }

  private boolean setScrollState(int n) {
    if (this.scrollState != n) {
      this.scrollState = (byte) n;
      return true;
    }
    return false;
  }

  public final void setOriginX(int originX) {
    this.originX = (short) originX;
  }

  public final void setOriginY(int originY) {
    this.originY = (short) originY;
  }

  public final void setViewWidth(int viewWidth) {
    this.viewWidth = (short) viewWidth;
  }

  public final void setViewHeight(int viewHeight) {
    this.viewHeight = (short) viewHeight;
  }

  /**
   * Stacks the pane from the top: the header when layoutMode is 0, the tab strip when scrollState
   * is 0, then the body. The toolbar is docked at the bottom of the body, and the current page
   * gets the body height minus the toolbar. With viewHeight 280, header 22 and strip 30, the strip
   * starts at 22 and the body at 52 with height 228; a 40-high toolbar sits at 188, leaving the
   * page 188.
   */
  public final void layoutContent() {
    int top = 0;
    if (this.layoutMode == 0) {
      top = 0 + this.headerHeight;
    }
    if (this.scrollState == 0) {
      this.contentTop = (short) top;
      top += this.contentHeight;
    }
    this.bodyWidth = this.viewWidth;
    int height = this.viewHeight;
    if (this.scrollState == 0) {
      height -= this.contentHeight;
    }
    if (this.layoutMode == 0) {
      height -= this.headerHeight;
    }
    this.bodyHeight = (short) height;
    if (this.toolbar != null) {
      this.toolbar.layoutChildren();
      this.toolbar.setX(0);
      this.toolbar.setY(this.bodyHeight - this.toolbar.bounds[3]);
      height -= this.toolbar.bounds[3];
    }
    Page currentItem;
    if ((currentItem = this.getCurrentItem()) != null) {
      currentItem.setViewHeight(height);
      if (currentItem.initialWidth != this.bodyWidth) {
        currentItem.setViewWidth(this.bodyWidth);
      }
    }
    this.bodyTop = (short) top;
  }

  /**
   * Only type 2 panes have a previous pane: the one below in app.paneStack, or the pane at
   * app.rootIndex when this one is first or not in the stack.
   */
  public final Pane getPreviousPane() {
    if (this.type == 2) {
      int index;
      if ((index = this.app.paneStack.indexOf(this)) > 0) {
        return (Pane) this.app.paneStack.elementAt(index - 1);
      }
      return this.app.findPane(this.app.rootIndex);
    }
    return null;
  }

  /**
   * Builds a bottom toolbar with one button per command, only for type 1 panes on extra-header
   * profiles. The pane then grows by the bar height, up to App.maxPaneHeight.
   */
  public final void layoutToolbar() {
    if (DeviceProfile.hasExtraHeader() && this.type == 1) {
      int buttonHeight = StringUtil.fontHeight(App.fontId) + 12;
      int[] labelWidths = new int[3];
      int[] buttonWidths = new int[3];
      int barHeight = buttonHeight + 20;
      Popup bar = new Popup();
      Page currentItem;
      if ((currentItem = this.getCurrentItem()) != null) {
        bar.bgColor = currentItem.getCurrentType();
      }
      bar.setBorders(1, 0, 0, 0);
      bar.color = SettingsStore.colorTable[324];
      bar.setWidth(this.viewWidth);
      bar.setHeight(barHeight);
      if (this.leftCommand != null) {
        Popup button;
        (button = new Popup((byte) 2)).applyCommand(this.leftCommand);
        this.addToolbarButton(bar, button);
        labelWidths[0] = StringUtil.textWidth(App.fontId, this.leftCommand.getLabel());
      }
      if (this.middleCommand != null) {
        Popup button;
        (button = new Popup((byte) 2)).applyCommand(this.middleCommand);
        this.addToolbarButton(bar, button);
        labelWidths[1] = StringUtil.textWidth(App.fontId, this.middleCommand.getLabel());
      }
      if (this.rightCommand != null) {
        Popup button;
        (button = new Popup((byte) 2)).applyCommand(this.rightCommand);
        this.addToolbarButton(bar, button);
        labelWidths[2] = StringUtil.textWidth(App.fontId, this.rightCommand.getLabel());
      }
      int count = bar.childCount();
      int gap;
      // spread spare width as gaps; without spare width the buttons keep their label widths
      if ((gap = (this.viewWidth - labelWidths[0] - labelWidths[1] - labelWidths[2] << 1) / 5 / (count + 1)) <= 0) {
        gap = 0;
        for (int i = 0; i < buttonWidths.length; i++) {
          buttonWidths[i] = labelWidths[i];
        }
      } else {
        int buttonWidth = (this.viewWidth - gap * (count + 1)) / count;
        for (int i = 0; i < buttonWidths.length; i++) {
          buttonWidths[i] = buttonWidth;
        }
      }
      int offset = 0;
      for (int i = 0; i < count; i++) {
        bar.getChild(i).setBounds(gap * (i + 1) + offset, (barHeight - buttonHeight) / 2, buttonWidths[i], buttonHeight);
        offset += buttonWidths[i];
      }
      this.toolbar = bar;
      this.viewHeight = (short) Math.min(this.viewHeight + barHeight, App.maxPaneHeight);
    }
  }

  /**
   * Styles a toolbar button and makes the app its event handler.
   */
  private void addToolbarButton(Popup bar, Popup button) {
    button.textColor = SettingsStore.colorTable[325];
    button.bgColor = SettingsStore.colorTable[423];
    button.borderStyle = 2;
    button.color = SettingsStore.colorTable[424];
    button.eventHandler = this.app;
    bar.addChild(button);
  }
}
