/*
 * Turns raw pointer events into the app's touch behaviour: taps on page elements, drag scrolling,
 * flings, horizontal swipes between items, taps on a candidate strip, and a long press timed by a
 * background thread. onTouchEvent is the entry point. It offers each event to overlays, the
 * command bar, popups, the keypad, menus and dialogs in a fixed order, and only unclaimed events
 * reach handleAction, tryDragAlongPath, handleDrag and finally processPointer. Those steps shift
 * the shared touch, start and anchor coordinates in place with moveBy into pane, body and page
 * frames, and undo each shift in a finally block. For the long press, handleAction notifies
 * Pane.lock to wake pumpLoop, which polls the static lastTouchTime, dragging and repeatCount; only
 * drawCursor advances repeatCount.
 */
package unnamed;

public final class TouchController {
    /**
     * Read from App.getInstance when the single instance is constructed during class
     * initialization.
     */
    private App game = App.getInstance();
    private static TouchController instance = new TouchController();
    /**
     * Set true once the pointer has moved more than 8 pixels from its start or has been released,
     * and set false by handleAction on a press; pumpLoop polls it to abandon a pending long press.
     */
    public static boolean dragging = false;
    /**
     * Created on the first handleAction call and reused by later calls.
     */
    private static TaskThread repeatThread = null;
    /**
     * Time the current press began counting toward a long press. Long.MAX_VALUE means no press is
     * being timed: now minus that value is negative, so it never passes the 300 ms or 900 ms
     * checks in pumpLoop.
     */
    private static long lastTouchTime = Long.MAX_VALUE;
    /**
     * Number of cursor dots drawn since the last reset. drawCursor keeps it in 1..12 after each
     * draw, and pumpLoop needs it to reach 12 before reporting a long press.
     */
    private static int repeatCount = 0;
    /**
     * Time of the last accepted move event (action 1), used to drop move events arriving within 40
     * ms of it.
     */
    private static long lastClickTime = 0L;
    /**
     * Where the current gesture began, set on press; like the other coordinates, moveBy
     * temporarily shifts it into the frame being hit-tested.
     */
    public short startX = 0;
    public short startY = 0;
    /**
     * Position of the previous move event. onTouchEvent updates it after each move, so deltaX and
     * deltaY measure only the last step.
     */
    private short anchorX = 0;
    private short anchorY = 0;
    /**
     * Current pointer position: in screen coordinates between calls, and in pane, body or page
     * coordinates while the nested handlers have shifted it.
     */
    private short touchX = 0;
    private short touchY = 0;
    /**
     * Movement of the last move event relative to the anchor, e.g. anchor (100,200) and a move to
     * (110,195) give (10,-5). moveBy does not shift these because they are differences.
     */
    private short deltaX = 0;
    private short deltaY = 0;
    /**
     * Set on a press when capability 18 is missing, after open UI has been closed; the next
     * release shows resource string 410 and clears it.
     */
    private static boolean pendingRelease = false;

    public static TouchController getInstance() {
        return instance;
    }

    /**
     * Shifts start, anchor and current touch by the same amount, so distances between them stay
     * unchanged while the frame changes. Callers pair each shift with the opposite one in a
     * finally block. The short casts make values wrap at 16 bits.
     */
    private void moveBy(int dx, int dy) {
        this.startX = (short)(this.startX + dx);
        this.startY = (short)(this.startY + dy);
        this.anchorX = (short)(this.anchorX + dx);
        this.anchorY = (short)(this.anchorY + dy);
        this.touchX = (short)(this.touchX + dx);
        this.touchY = (short)(this.touchY + dy);
    }

    /**
     * Hit-tests the touch against the page's element tree in content coordinates and returns
     * whether an element was found. A press on a new element focuses it, records it in lastNode
     * and lastIndex, and posts 256 OR'd with its string index. A later release on the same
     * recorded element activates it through the pane's touch handler, else the page listener, else
     * by posting activateFocused's result. A press on empty space forgets the recorded element.
     */
    private boolean processPointer(int action, Page page) {
        boolean matched = false;

        // Adds the page scroll offset, e.g. touchX 10 with viewX 30 becomes 40, the content
        // position under the finger; the finally block subtracts it again.
        moveBy(page.viewX, page.viewY);

        try {
            // One-element arrays act as out parameters: findNodeAt writes the matched node and
            // leaf index into them.
            ByteUtil[] nodeOut = new ByteUtil[1];
            nodeOut[0] = page.rootNode;
            int[] leafIdx = new int[1];
            leafIdx[0] = -1;
            // The probe is a 1×1 rectangle at the touch point.
            byte[] match = page.bytecodeTable.findNodeAt(nodeOut[0], -2312743543367376144L, new int[]{
                    this.touchX, this.touchY, 1, 1
            }, nodeOut, leafIdx, 1);

            if (match != null) {
                matched = true;
                // Activation needs the release to land on the element recorded by the press.
                // Releasing over a different element takes the else branch and focuses and records
                // that one instead.
                if (page.lastNode == nodeOut[0] && page.lastIndex == leafIdx[0]) {
                    if (action == 2) {
                        Pane pane = this.game.getCurrentPane();

                        if (pane.touchHandler != null) {
                            pane.touchHandler.onData(-2035, action, new int[]{0});
                        } else if (page != null && page.hasListener()) {
                            page.pageListener.onData(-2035, action, new int[]{0});
                        } else {
                            int flags = page.bytecodeTable.activateFocused();
                            this.game.post(flags);
                        }
                    }
                } else {
                    page.lastNode = nodeOut[0];
                    page.lastIndex = leafIdx[0];
                    // the element touched takes the focus, so its release acts on it
                    page.bytecodeTable.focusNode(nodeOut[0], leafIdx[0], 0);

                    // If codeOf returns -1, the posted code stays 256; otherwise, e.g. 5 gives
                    // 0x100 | 5 = 261, and updateCount grows by one.
                    int strIdx = Page.codeOf(match);
                    int code = 256;

                    if (strIdx != -1) {
                        code = 0x100 | strIdx;
                        page.updateCount++;
                    }

                    this.game.post(code);
                }
            } else if (match == null && action == 0) {
                page.lastNode = null;
                page.lastIndex = -1;
            }
        } catch (Exception ex) {
        } finally {
            moveBy(-page.viewX, -page.viewY);
        }

        return matched;
    }

    // Waits for a press, then reports a long press at the start point once it has been held long enough.
    public final void pumpLoop() {
        // Each pass blocks on Pane.lock until handleAction notifies it for an armed press, then
        // polls every 60 ms. After 300 ms every tick sets gesture flag 2 and signals 512 again.
        // Leaving the poll needs both 900 ms and repeatCount at 12: a press held from t=0 fires on
        // the first tick at or after 900 ms on which drawCursor has just drawn its twelfth dot.
        // Any tick that sees dragging set clears state and returns to waiting.
        waitLoop:
        while (true) {
            synchronized (Pane.lock) {
                try {
                    // An interrupt is ignored and treated like a wake-up, so timing starts anyway.
                    Pane.lock.wait();
                } catch (InterruptedException ex) {
                }
            }

            // Timing starts when this thread wakes, not at the press itself.
            lastTouchTime = System.currentTimeMillis();

            long elapsed;
            do {
                // elapsed is measured before the sleep, so the loop test below uses the value from
                // the start of this tick.
                if ((elapsed = System.currentTimeMillis() - lastTouchTime) > 300L) {
                    App.gestureState = (byte) StringUtil.setBit(App.gestureState, 2);
                    App.getInstance().signal(512);
                }

                StringUtil.sleep(60L);
                // dragging is checked after each sleep, so a move past 8 pixels or a release
                // cancels the wait within about 60 ms.
                if (dragging) {
                    clearState();
                    continue waitLoop;
                }
            } while (repeatCount < 12 || elapsed < 900L);

            // pendingExit makes the coming release be absorbed by onTouchEvent and handleAction
            // instead of acting as a tap.
            App.getInstance().onLongPress(this.startX, this.startY, false);
            clearState();
            App.pendingExit = true;
        }
    }

    /**
     * Clears the long-press timing and gesture flag 2, then signals 2359418 to the app; pumpLoop
     * calls it whenever a press is cancelled or finished.
     */
    public static void clearState() {
        resetTimers();
        App.getInstance().signal(2359418);
    }

    /**
     * Puts lastTouchTime back to the sentinel so polling sees a negative elapsed time, and
     * restarts drawCursor's ring at its top position.
     */
    private static void resetTimers() {
        App.gestureState = (byte) StringUtil.clearBit(App.gestureState, 2);
        repeatCount = 0;
        lastTouchTime = 9223372036854775807L;
    }

    /**
     * Handles one pointer event at screen position (x, y). Action 0 starts a gesture, 1 is a move
     * and 2 is the release, as the switch below treats them. Handlers are tried in priority order
     * inside the dispatch block, and each one that consumes the event breaks out of it. The shared
     * tail after the block always ends the device touch, updates the anchor or long-press state,
     * and flushes a repaint unless a long press just ended.
     */
    public final void onTouchEvent(int action, int x, int y) {
        long now;
        if (action == 1) {
            // E.g. moves at 1000 and 1030 ms: the second is dropped because 30 < 40, while one at
            // 1045 is accepted and becomes the new reference. Presses and releases are never
            // dropped.
            if ((now = System.currentTimeMillis()) - lastClickTime < 40L) {
                return;
            }

            lastClickTime = now;
        }

        // On a press without capability 18, any open device view, type-0 editor, dialog and popups
        // are closed and the settings selection is reset before the press is handled.
        if (!DeviceProfile.hasCapability18() && action == 0) {
            if (Device.getInstance().isActive()) {
                Device.getInstance().close();
            }

            if (TextEditor.isEditorActive() && TextEditor.getInstance().type == 0) {
                TextEditor.getInstance().reset();
            }

            if (this.game.hasDialogOpen()) {
                this.game.dialog.close();
                this.game.dialog = null;
            }

            this.game.dismissPopups();
            SettingsStore.selection = 0;
            SettingsStore.refresh();
            pendingRelease = true;
        }

        // Checked on every event of any kind, not only on presses.
        if (!DeviceProfile.hasCapability29() && DeviceProfile.getTotalMemory() >= 2097152L) {
            DeviceProfile.getInstance().addCapability(29);
            this.game.post(2359418);
        }

        Device.getInstance().beginTouch();
        this.touchX = (short) x;
        this.touchY = (short) y;
        // x and y are truncated to short. On press the start and anchor both take the touch point
        // and the delta is zeroed, so the first move measures from the press.
        switch (action) {
            case 0:
                this.game.clearHighlight();
                this.game.resetSelection();
                App.dragMode = 0;
                App.gestureState = 0;
                this.anchorX = this.startX = (short) x;
                this.anchorY = this.startY = (short) y;
                this.deltaY = 0;
                this.deltaX = 0;
                break;
            case 1:
                // The delta is measured from the previous move, not from the press, because the
                // tail below moves the anchor after each move event.
                this.deltaX = (short) (x - this.anchorX);
                this.deltaY = (short) (y - this.anchorY);
                break;
            case 2:
                if (Device.getInstance().isActive()) {
                    Device.getInstance().needsRedraw = false;
                }
                break;
            default:
                break;
        }

        // Labeled block: break dispatch skips the remaining handlers but still runs the shared
        // tail below.
        dispatch:
        {
            // A release is not dispatched while pendingExit is set after a long press or while the
            // game is over, so it cannot also count as a tap.
            if (action != 2 || !App.pendingExit && !App.isGameOver()) {
                // While textPanel.status is nonzero, the command bar, a visible overlay and then a
                // visible active popup get the first chance; a consumed event posts 128 and stops
                // dispatch.
                if (App.isPointerActive()) {
                    if (this.game.textPanel.status != 0) {
                        boolean consumed;
                        if (!SettingsStore.commandBarDisabled && this.game.commandBar.contains(this.touchX, this.touchY)
                                && this.game.commandBar.kind == 0) {
                            boolean handled = this.game.commandBar.onPointerEvent(action, this.touchX, this.touchY);
                            this.game.post(8);
                            consumed = handled;
                        } else if (this.game.overlay != null && this.game.overlay.visible) {
                            this.game.overlay.handlePointer(this.touchX, this.touchY, action);
                            consumed = true;
                        } else {
                            PopupMenu popup;
                            if ((popup = this.game.activePopup()) != null && popup.visible) {
                                popup.handlePointer(this.touchX, this.touchY, action);
                                consumed = true;
                            } else {
                                // This branch runs only when textPanel.status is not 0, so this
                                // condition is always false here.
                                consumed = this.game.textPanel.status == 0 && this.game.textPanel.kind == 2;
                            }
                        }

                        if (consumed) {
                            this.game.post(128);
                            break dispatch;
                        }
                    }

                    // Touches inside the text panel go to it. Otherwise the drag target may take
                    // them, and a release outside the command bar with status 0 moves the focus.
                    // Only touches on the command bar continue to the general handlers below.
                    if (this.game.textPanel.contains(this.touchX, this.touchY)) {
                        if (this.game.textPanel.onPointerEvent(action, this.touchX, this.touchY)) {
                            this.game.post(4096);
                        }
                    } else {
                        if (this.game.dragTarget.contains(this.touchX, this.touchY)) {
                            this.game.dragTarget.onPointerEvent(action, this.touchX, this.touchY);
                            break dispatch;
                        }

                        if (this.game.textPanel.status == 0 && !this.game.commandBar.contains(this.touchX, this.touchY) && action == 2) {
                            this.game.setFocus(2);
                            this.game.applyFocus();
                        }
                    }

                    if (!this.game.commandBar.contains(this.touchX, this.touchY)) {
                        break dispatch;
                    }
                } else if (App.mode == 1 && this.game.commandBar.status == 0 && !this.game.commandBar.contains(this.touchX, this.touchY)) {
                    this.game.setMode(3);
                    this.game.applyFocus();
                }

                // A running keypad widget gets the event first and ends dispatch if it handles it.
                // Next, a popup under the finger that accepts the press posts 112 and ends
                // dispatch; one that does not is released on release.
                if (!KeypadWidget.isRunning() || !KeypadWidget.getInstance().handleTouch(this.touchX, this.touchY, action)) {
                    Popup popup;
                    if (this.game.popupList != null && (popup = this.game.popupList.findAt(this.touchX, this.touchY)) != null) {
                        if (popup.press(action)) {
                            App.getInstance().post(112);
                            break dispatch;
                        }

                        if (action == 2) {
                            popup.release();
                        }
                    }

                    // In drag mode every event goes straight to the current pane's path handling,
                    // skipping the command bar and everything after it.
                    if (App.isDragMode()) {
                        tryDragAlongPath(this.game.getCurrentPane(), action);
                    } else {
                        // Command-bar handling applies only while no page drag is in progress;
                        // dragMode is set to 1 on a page press and back to 0 on release in
                        // handleDrag.
                        if (App.dragMode == 0) {
                            if (this.game.commandBar.contains(this.touchX, this.touchY)) {
                                if (App.isLocked() && action == 2) {
                                    this.game.post(2359418);
                                }

                                if (Device.getInstance().isActive() && action == 2) {
                                    Device.getInstance().endTouch();
                                    this.game.post(2359418);
                                }

                                if (this.game.commandBar.onPointerEvent(action, this.touchX, this.touchY)) {
                                    this.game.post(8);
                                    break dispatch;
                                }
                            } else if (this.game.commandBar.deselect()) {
                                this.game.post(8);
                            }
                        }

                        // The suggestion menu, the secondary panel and the text editor are tried
                        // in turn; the secondary panel only blocks and never receives the event.
                        // Dialog, menu or page handling runs only if none of them claims the
                        // touch.
                        if (!SuggestionMenu.getInstance().handlePointer(this.touchX, this.touchY, action)
                                && (this.game.secondaryPanel == null || !this.game.secondaryPanel.contains(this.touchX, this.touchY))
                                && !TextEditor.getInstance().handlePointer(this.touchX, this.touchY, action)) {
                            if (this.game.hasDialogOpen()) {
                                this.game.dialog.handleTouch(this.touchY, action);
                            } else if (App.isLocked()) {
                                MenuScreen menu = MenuScreen.getInstance();
                                byte menuAction = (byte) action;
                                if (!tryDragAlongPath(menu.menuWindow, menuAction) && menuAction == 2) {
                                    menu.hide();
                                }
                            } else {
                                // The drag target gets the touch only when nothing else is in
                                // progress. ignoreNext records whether the touch lies in its first
                                // item's rectangle, and in that case handleAction may arm or
                                // absorb the event first.
                                if (this.game.dragTarget.status == 0 && App.dragMode == 0 && !Device.getInstance().isActive()
                                        && !App.isMenuOpen() && !App.isPaused() && !this.game.hasDialogOpen()) {
                                    if (App.isMovable(this.game.dragTarget, this.touchX, this.touchY)) {
                                        short[] bounds = this.game.dragTarget.getItemRect(0);
                                        if (App.ignoreNext = StringUtil.containsPoint(this.touchX, this.touchY, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                            this.game.getCurrentPane().getCurrentItem();
                                            if (handleAction(action)) {
                                                break dispatch;
                                            }
                                        }

                                        if (action == 2) {
                                            App.ignoreNext = false;
                                        }

                                        this.game.dragTarget.onPointerEvent(action, this.touchX, this.touchY);
                                        break dispatch;
                                    }

                                    // For a touch not on a movable spot, the drag target loses its
                                    // selection and the event falls through to the pane.
                                    this.game.dragTarget.deselect();
                                }

                                Pane pane;
                                (pane = this.game.getCurrentPane()).getCurrentItem();
                                // handleAction returns true when it absorbs the event, e.g. a move
                                // within 8 pixels of the press, so neither a fling nor a drag
                                // starts from jitter.
                                if (!handleAction(action)) {
                                    boolean flung = false;
                                    // Track pointer velocity to start a fling on release.
                                    if (Device.getInstance().getState() != 2 && Device.getInstance().getState() != 3) {
                                        switch (action) {
                                            case 0:
                                                StringUtil.resetVelocity();
                                                StringUtil.velocityX = 0;
                                                StringUtil.velocityY = 0;
                                                break;
                                            case 1:
                                                StringUtil.trackPoint(this.touchX, this.touchY, System.currentTimeMillis());
                                                break;
                                            case 2:
                                                // Only a release that is not a tap at the start
                                                // point can fling. A release with zero computed
                                                // velocity falls back to path handling below.
                                                if (!StringUtil.isTap(this.touchX, this.touchY, this.startX, this.startY)) {
                                                    StringUtil.trackPoint(this.touchX, this.touchY, System.currentTimeMillis());
                                                    StringUtil.computeVelocity();
                                                    if (StringUtil.velocityY == 0 && StringUtil.velocityX == 0) {
                                                        break;
                                                    }

                                                    // A fling marks the pane as animating, stamps the
                                                    // animation start time and posts 112. flung then
                                                    // keeps the release away from tryDragAlongPath, so
                                                    // it does not also act as a tap on the page.
                                                    Pane.dragState = 1;
                                                    App.lastAnimTime = System.currentTimeMillis();
                                                    this.game.post(112);
                                                    flung = true;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    if (!flung) {
                                        tryDragAlongPath(pane, action);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Tail run for every event, including ones ended early by break dispatch.
        Device.getInstance().endTouch();
        boolean repaint = true;
        switch (action) {
            case 1:
                // The anchor follows the finger only after the handlers ran, so during this event
                // deltaX and deltaY still measured from the previous position.
                this.anchorX = this.touchX;
                this.anchorY = this.touchY;
                break;
            case 2:
                // The message set up on the press is shown only on release.
                if (pendingRelease) {
                    this.game.showMessage(ResourceCache.getString(410));
                    pendingRelease = false;
                }

                // The release after a reported long press is absorbed here, without a repaint.
                if (App.pendingExit) {
                    App.pendingExit = false;
                    repaint = false;
                }

                App.ignoreNext = false;
                // Setting dragging and resetting the timers stops any long-press poll still
                // running for this press.
                dragging = true;
                resetTimers();
                break;
            default:
                break;
        }

        if (repaint) {
            this.game.flushRepaint();
        }
    }

    /**
     * Routes a touch to a pane when it is on screen and inside the pane's view rectangle,
     * translating by the pane origin for the duration of the call. Inside the candidate strip it
     * handles presses itself and returns true. Elsewhere it clears the selected item's tab mode
     * and defers to handleDrag. Returns false for touches outside the screen or pane, or when an
     * exception occurs.
     */
    private boolean tryDragAlongPath(Pane pane, int action) {
        if (StringUtil.containsPoint(this.touchX, this.touchY, 0, 0, this.game.screenWidth, this.game.screenHeight)) {
            moveBy(0, 0);

            try {
                if (StringUtil.containsPoint(this.touchX, this.touchY, pane.originX, pane.originY, pane.viewWidth, pane.viewHeight)) {
                    short x2 = pane.originX;
                    short y2 = pane.originY;
                    // E.g. origin (0,40) and touch (50,60) give pane coordinates (50,20); the
                    // inner finally block shifts back by (0,40).
                    moveBy(-x2, -y2);

                    try {
                        // Touches on the candidate strip page through or pick candidates.
                        if (pane.scrollState == 0 && this.touchY >= pane.contentTop && this.touchY <= pane.contentTop + pane.contentHeight) {
                            Page item;
                            if (!pane.isActive() && !Device.getInstance().isActive() && action == 0
                                    && (item = pane.getSelectedItem()).tagList != null) {
                                // The outer 12 pixels on each side act as arrows: the left edge
                                // steps back by one, the right edge forward by one. The right edge
                                // is measured from the app width.
                                if (this.touchX < 12) {
                                    pane.handleNavigation(item, -1);
                                    pane.requestRepaint();
                                } else if (this.touchX > App.getInstance().getWidth() - 12) {
                                    pane.handleNavigation(item, 1);
                                    pane.requestRepaint();
                                } else {
                                    // Up to five cells share the width between 14-pixel margins.
                                    // E.g. contentWidth 228 with five tags gives 40-pixel cells
                                    // from x 14, so touchX 95 falls in cell 2.
                                    int visible = Math.min(item.tagList.size(), 5);
                                    int cellWidth = (pane.contentWidth - 28) / visible;
                                    int cellLeft = 14;

                                    for (int cell = 0; cell < visible; cell++) {
                                        if (this.touchX >= cellLeft && this.touchX < cellLeft + cellWidth) {
                                            // The slot loop finds item.selectedChild only when it
                                            // is below slotCount. The chosen tab is selectedChild
                                            // plus the cell, e.g. 3 + 2 = 5, and it is selected
                                            // only if that is below both slotCount and the tag
                                            // count.
                                            for (int slot = 0; slot < this.game.slotCount; slot++) {
                                                if (slot == item.selectedChild) {
                                                    if (slot + cell < this.game.slotCount && slot + cell < item.tagList.size()) {
                                                        pane.selectTab(item, slot + cell);
                                                        item.tabMode = 1;
                                                        pane.requestRepaint();
                                                    }
                                                    break;
                                                }
                                            }
                                            break;
                                        }

                                        cellLeft += cellWidth;
                                    }
                                }
                            }

                            return true;
                        }

                        // Touches outside the strip reset the selected item's tab mode before drag
                        // handling.
                        Page selected;
                        if ((selected = pane.getSelectedItem()) != null) {
                            selected.tabMode = 0;
                        }

                        return this.handleDrag(pane, action);
                    } finally {
                        moveBy(x2, y2);
                    }
                }

                return false;
            } catch (Exception ex) {
                return false;
            } finally {
                moveBy(0, 0);
            }
        }

        return false;
    }

    /**
     * Handles a touch in the pane body, translated so the body top is y 0. Within the current page
     * it recognises a horizontal swipe, then routes press, move and release to the device view or
     * to page scrolling and processPointer. In screen state 3 it also tracks the menu selection.
     * The toolbar is then checked for every touch in the body. Returns false only when there is no
     * current item, otherwise true, even for touches outside the body.
     */
    private boolean handleDrag(Pane pane, int action) {
        if (StringUtil.containsPoint(this.touchX, this.touchY, 0, pane.bodyTop, pane.bodyWidth, pane.bodyHeight)) {
            short bodyTop = pane.bodyTop;
            moveBy(0, -bodyTop);

            try {
                Page currentPage;
                if ((currentPage = pane.getCurrentItem()) == null) {
                    return false;
                }

                if (StringUtil.containsPoint(this.touchX, this.touchY, Page.originX(), Page.originY(), currentPage.initialWidth, currentPage.initialHeight)) {
                    Page.originX();
                    Page.originY();
                    moveBy(0, 0);

                    try {
                        boolean scrolled = false;
                        if (!Device.getInstance().isActive() && !App.isLocked()) {
                            boolean handled = false;
                            if (!StringUtil.hasFlag(App.gestureState, 1)) {
                                switch (action) {
                                    case 1:
                                        // A long horizontal swipe switches to the neighbouring item.
                                        int dx = this.touchX - this.startX;
                                        int dy = Math.abs(this.touchY - this.startY);
                                        int command = dx > 0 ? -2005 : -2004;
                                        // The swipe needs more than a quarter of the app width
                                        // horizontally and at most 40 pixels of vertical drift.
                                        // E.g. width 240, dx 70 and dy 20 qualify and, with dx
                                        // positive, send -2005. Gesture flag 1 then blocks further
                                        // swipes until a new press clears gestureState.
                                        if (Math.abs(dx) > App.getInstance().getWidth() >> 2 && dy <= 40
                                                && (!currentPage.hasStateBit(28) || currentPage.hasStateBit(3))) {
                                            this.game.getCurrentPane().handleShortcut(command, action, currentPage);
                                            App.gestureState = (byte) StringUtil.setBit(App.gestureState, 1);
                                            handled = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (handled) {
                                return true;
                            }
                        }

                        // Page coordinates add the page's scroll offset to the body-relative
                        // touch.
                        int pageX = this.touchX + currentPage.viewX;
                        int pageY = this.touchY + currentPage.viewY;
                        switch (action) {
                            case 0:
                                // dragMode 1 marks a drag in progress from press to release;
                                // onTouchEvent skips command-bar handling while it is set.
                                App.dragMode = 1;
                                if (Device.getInstance().isActive()) {
                                    Device.getInstance().pressAt(pageX, pageY);
                                    break;
                                }

                                this.processPointer(action, currentPage);
                                break;
                            case 1:
                                if (App.dragMode == 1) {
                                    // Scrolling uses the negated last step, e.g. a step of (10,-5)
                                    // scrolls by (-10,5). With an active device view, the drag
                                    // goes to the device first, and the page scrolls only if
                                    // dragTo returns false.
                                    int scrollY = -this.deltaY;
                                    int scrollX = -this.deltaX;
                                    if (Device.getInstance().isActive()) {
                                        Device.pointerX = pageX;
                                        Device.pointerY = pageY;
                                        int originX = currentPage.viewX + this.startX;
                                        int originY = currentPage.viewY + this.startY;
                                        if (!Device.getInstance().dragTo(pageX, pageY, originX, originY)) {
                                            scrolled = currentPage.bytecodeTable.scrollBy(scrollX, scrollY, true);
                                        }
                                        break;
                                    }

                                    scrolled = currentPage.bytecodeTable.scrollBy(scrollX, scrollY, true);
                                }
                                break;
                            case 2:
                                App.dragMode = 0;
                                if (Device.getInstance().isActive()) {
                                    Device.getInstance().releaseAt(pageX, pageY);
                                    break;
                                }

                                // A release counts as a tap only if the last move stayed within 10
                                // pixels of the press on both axes, e.g. start (100,100) and last
                                // move (106,92). When an element matched, the cursor is set to the
                                // tapped page position.
                                int movedX = Math.abs(this.anchorX - this.startX);
                                int movedY = Math.abs(this.anchorY - this.startY);
                                if (movedX < 10 && movedY < 10 && this.processPointer(action, currentPage)) {
                                    currentPage.cursorX = (short) pageX;
                                    currentPage.cursorY = pageY;
                                }
                                break;
                            default:
                                break;
                        }

                        // Posts 112 when scrollBy reported a change.
                        if (scrolled) {
                            this.game.post(112);
                        }

                        // In screen state 3, a press on a cursor entry whose first byte is 50 or
                        // 49 selects the catalog at the index it holds: the entry itself for 49,
                        // or its first element for 50. A move that leaves the last node's child
                        // rectangle clears the selection. Each change posts 64 to the menu host.
                        if (App.screenState == 3) {
                            MenuScreen menu = MenuScreen.getInstance();
                            short menuX = this.touchX;
                            short menuY = this.touchY;
                            byte[] data = menu.menuCanvas.cursorBytes();
                            switch (action) {
                                case 0:
                                    if (data != null && (data[0] == 50 || data[0] == 49)) {
                                        int index = ByteUtil.readIntAttr(data, Pane.DEFAULT_FLAGS, 0);
                                        Object entry = menu.menuCanvas.catalogs.elementAt(index);
                                        menu.selectedId = (Integer) (data[0] == 49 ? entry : ((Object[]) entry)[0]);
                                        menu.host.post(64);
                                    }
                                    break;
                                case 1:
                                    if (data != null) {
                                        // Child rectangles are stored relative to the node, so the
                                        // node offsets are added before the containment test.
                                        int baseX = ByteUtil.offsetX(menu.menuCanvas.lastNode);
                                        int baseY = ByteUtil.offsetY(menu.menuCanvas.lastNode);
                                        ByteUtil node = menu.menuCanvas.lastNode;
                                        int nodeIndex = menu.menuCanvas.lastIndex;
                                        if (!StringUtil.containsPoint(menuX, menuY, node.childX[nodeIndex] + baseX, node.childY[nodeIndex] + baseY,
                                                node.childWidth[nodeIndex], node.childHeight[nodeIndex])) {
                                            menu.selectedId = -1;
                                            menu.menuCanvas.lastNode = null;
                                            menu.menuCanvas.lastIndex = -1;
                                            menu.host.post(64);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                    } finally {
                        moveBy(0, 0);
                    }
                }

                // On release, the toolbar button under the finger is pressed if it was already
                // pressed. Otherwise, if its flag 2 is set, it is highlighted and remembered as
                // focusedPopup.
                if (pane.toolbar != null) {
                    Popup popup;
                    if ((popup = pane.toolbar.findAt(this.touchX, this.touchY)) != null) {
                        if (action == 2 && popup.isPressed()) {
                            popup.press(2);
                        } else if (StringUtil.hasFlag(popup.flags, 2)) {
                            popup.highlight();
                            App.getInstance().post(256);
                            App.getInstance().focusedPopup = popup;
                        }
                    }

                    // A remembered button that is no longer under the finger is released and a
                    // repaint posted.
                    if (popup != App.getInstance().focusedPopup && App.getInstance().focusedPopup != null) {
                        App.getInstance().focusedPopup.release();
                        App.getInstance().post(256);
                    }
                }
            } catch (Exception ex) {
            } finally {
                // Restores the body offset even when an exception ended handling early.
                moveBy(0, bodyTop);
            }

            return true;
        }

        return true;
    }

    /**
     * Runs the long-press protocol for a page touch and returns true when the event should go no
     * further. A press arms the timer thread when no pause, dialog, busy state, locked item,
     * device view, disabled handler or popup blocks it and the screen state is 0. A move within 8
     * pixels of the start is absorbed, and a larger one cancels the pending long press. A release
     * cancels it too, and is absorbed if a long press already fired.
     */
    public final boolean handleAction(int action) {
        if (repeatThread == null) {
            (repeatThread = new TaskThread(13, this)).start();
        }

        switch (action) {
            case 0:
                dragging = false;
                if (repeatThread != null) {
                    boolean armed;
                    if (!App.isPaused() && !this.game.hasDialogOpen()) {
                        Pane pane;
                        if ((pane = this.game.getCurrentPane()) == null) {
                            armed = false;
                        } else if (this.game.isBusy()) {
                            armed = false;
                        } else {
                            Page item;
                            if (!(item = this.game.getCurrentPane().getCurrentItem()).isLocked()) {
                                // The start point must be on screen unless ignoreNext says the
                                // touch began on the drag target's first item. If this check
                                // fails, or the item is locked, ignoreNext is cleared.
                                if (StringUtil.containsPoint(this.startX, this.startY, 0, 0, this.game.screenWidth, this.game.screenHeight) || App.ignoreNext) {
                                    Popup popup;
                                    // Tested in order: device view active, pane handler disabled,
                                    // a popup other than the list itself under the finger, page
                                    // listener disabled, nonzero screen state; any one leaves the
                                    // press unarmed.
                                    armed = Device.getInstance().isActive() ? false
                                            : pane.touchHandler != null && pane != null && pane.touchHandler != null && !pane.touchHandler.isEnabled() ? false
                                            : this.game.popupList != null && (popup = this.game.popupList.findAt(this.touchX, this.touchY)) != null
                                            && popup != this.game.popupList ? false
                                            : item.pageListener != null && !item.pageListener.isEnabled() ? false
                                            : App.screenState != 0 ? false : true;
                                } else {
                                    App.ignoreNext = false;
                                    armed = false;
                                }
                            } else {
                                App.ignoreNext = false;
                                armed = false;
                            }
                        }
                    } else {
                        armed = false;
                    }

                    // Wakes the long-press thread.
                    if (armed) {
                        // notify wakes the thread only if it is already waiting, so a press while
                        // it still polls an earlier one does not restart the timing.
                        synchronized (Pane.lock) {
                            Pane.lock.notify();
                        }
                    }
                }

                // A press while the game is over is absorbed after arming.
                if (App.isGameOver()) {
                    return true;
                }
                break;
            case 1:
                if (!dragging) {
                    // E.g. with start (100,100), a move to (105,97) is absorbed as jitter, while
                    // (110,100) sets dragging and resets the timers; later moves skip this test.
                    if (this.touchX - this.startX <= 8 && this.touchX - this.startX >= -8
                            && this.touchY - this.startY <= 8 && this.touchY - this.startY >= -8) {
                        return true;
                    }

                    dragging = true;
                    resetTimers();
                }

                // Moves after a reported long press are absorbed.
                if (App.pendingExit) {
                    return true;
                }
                break;
            case 2:
                dragging = true;
                // The sentinel stops the 300 ms flag from being set again before pumpLoop notices
                // dragging.
                lastTouchTime = 9223372036854775807L;
                // Only the first release after a long press is absorbed here, because pendingExit
                // is cleared.
                if (App.pendingExit) {
                    App.pendingExit = false;
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Draws one dot of a ring around the press point and advances, so successive calls trace the
     * ring clockwise from the top in twelve steps.
     */
    public final void drawCursor(OffsetGraphics painter) {
        // The points lie about 28 pixels from the centre, e.g. (14,-24) is at sqrt(772), about
        // 27.8. Index 0 is straight above and index 3 straight right in screen coordinates.
        int[] offsetsX = new int[]{0, 14, 24, 28, 24, 14, 0, -13, -24, -28, -24, -14};
        int[] offsetsY = new int[]{-28, -24, -13, 0, 13, 24, 28, 24, 13, 0, -13, -24};
        painter.saveFontState();
        // The modulo keeps the index in 0..11 even after repeatCount reached 12. Each position
        // takes its own colour, entries 469 to 480, adjusted for the theme mode.
        repeatCount %= 12;
        painter.setColor(StringUtil.adjustColor(SettingsStore.themeMode, SettingsStore.colorTable[469 + repeatCount]));
        // The dot is placed 4 pixels up and left of its ring point.
        painter.fillDot(this.startX + offsetsX[repeatCount] - 4, this.startY + offsetsY[repeatCount] - 4);
        repeatCount++;
        painter.restoreFontState();
    }
}
