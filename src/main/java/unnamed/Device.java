/*
 * Runs a text-selection mode over the current page, in which two caret slots mark the ends of the
 * selection and a four-state machine (closed, composing, editing, dragging) moves them. Key,
 * pointer and command entry points all funnel into processEvent, which moves slots with
 * scrollToSlot, moveCursor or dragSlot and then calls rebuildTokens to collect the tokens between
 * the ends and count the selected characters against countLimit. drawCursor copies slotA and slotB
 * into slotC and slotD as it draws, so rebuildTokens can skip unchanged ends and addDirtyRects can
 * repaint both the old and the new handle areas. While a drag rests in the top or bottom band,
 * scheduleLayout starts a TaskThread or notifies this object's monitor, and scrollLoop keeps
 * dragging the pending slot one line per step until the flag is cleared. getSelectedText builds
 * the string from the token list and closes the mode.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Singleton reached through getInstance; reset returns every selection field to its closed value
 * so the next open starts from nothing.
 */
public final class Device {

	/*  A slot is {node, int[]{index, offset}}.
		slotA / slotB are the two ends of the selection, slotC / slotD their last drawn copies.
	 */
	private Object[] slotA = null, slotB = null, slotC = null, slotD = null;
	/**
	 * Tokens from the first selected one to the last, in document order, compared by reference in
	 * containsToken, getTokenRange and moveCursor; rebuildTokens refills it.
	 */
	private Vector tokens = null;

	/**
	 * Selected character count, plus one for each break token that addToken accepts, so it matches
	 * the newlines that getSelectedText emits.
	 */
	private int pendingCount = 0;
	/**
	 * One of the STATE_ constants; only STATE_CLOSED makes isActive false.
	 */
	private byte state = STATE_CLOSED;

	/**
	 * Set by beginTouch; if it is still set when the selection opens, slotA is not placed and no
	 * accept command is offered, leaving the first drag to place the caret.
	 */
	public boolean suspended = false;

	/**
	 * Size of the handle image, used by hitTest and handleRect; the constructor replaces these
	 * defaults when image 53 is available.
	 */
	private byte glyphWidth = 14;
	private byte glyphHeight = 24;

	/**
	 * Canvas cached in the constructor and used for commands, menus, banners and repaints.
	 */
	private App canvas = null;
	private static final Device instance = new Device();

	/**
	 * onCommand tells these three apart by reference: accept confirms the start caret, next
	 * confirms and opens the menu, exit closes the selection.
	 */
	private TaggedCommand acceptCommand = new TaggedCommand(ResourceCache.getString(293), (short) -1);
	private TaggedCommand nextCommand = new TaggedCommand(ResourceCache.getString(294), (short) -1);
	private TaggedCommand exitCommand = new TaggedCommand(ResourceCache.getString(283), (short) -1);

	/**
	 * Set by processEvent and rebuildTokens and left public for the canvas to read.
	 */
	public TaggedCommand activeCommand = null, hintCommand = null;

	/**
	 * Record whether the last press hit the start or the end handle; a drag moves only a matched
	 * handle, and releaseAt clears both.
	 */
	private boolean matchedA = false, matchedB = false;
	/**
	 * True while the pointer rests in an edge band and scrollLoop should keep dragging; when
	 * false, scrollLoop parks on the monitor.
	 */
	public boolean needsRedraw = false;
	/**
	 * Set when scrollLoop is about to wait, so close, onCommand and scheduleLayout know a notify
	 * may be needed.
	 */
	private boolean waiting = false;

	private TaskThread worker = null;

	/**
	 * Last pointer position seen by processEvent; scrollLoop drags from here and moves scrollY by
	 * one line per step.
	 */
	private int touchX = 0, scrollY = 0;

	private static final int STATE_CLOSED = 0, STATE_COMPOSING = 1, STATE_EDITING = 2, STATE_DRAGGING = 3;

	/**
	 * Slot that scrollLoop drags, either slotA or slotB, chosen in scheduleLayout.
	 */
	private Object[] pendingSlot = null;

	/**
	 * Height of the top and bottom edge bands, one fifth of the canvas height as read when the
	 * class is first loaded.
	 */
	private static final int barHeight = App.getInstance().getHeight() / 5;
	/**
	 * Pointer position read by isInTopBar and isInBottomBar; this class never assigns it.
	 */
	public static int pointerX = 0, pointerY = 0;
	/**
	 * Maximum selected characters; open lowers it from Integer.MAX_VALUE to 1048576.
	 */
	private int countLimit = Integer.MAX_VALUE;
	/**
	 * Set by rebuildTokens when pendingCount passes countLimit; while set, dragSlot refuses moves
	 * that grow the selection, and scrollLoop stops.
	 */
	private boolean overLimit = false;
	/**
	 * Number of spaces that the last getSelectedText inserted for type-30 tokens.
	 */
	public int spaceCount = 0;

	/** Set on a pointer press; a later release while it is still set opens the selection menu. */
	private boolean awaitingMatch = false;



	/**
	 * Caches the canvas and takes the handle size from image 53 when the resource cache returns
	 * it.
	 */
	private Device() {

		this.canvas = App.getInstance();

		Image tempGlyph;
		if ((tempGlyph = ResourceCache.getImage(53)) != null) {
			this.glyphWidth = (byte)tempGlyph.getWidth();
			this.glyphHeight = (byte)tempGlyph.getHeight();
		}

		Image tempImage;
		if ((tempImage = ResourceCache.getImage(53)) != null) {
			this.glyphWidth = (byte)tempImage.getWidth();
			this.glyphHeight = (byte)tempImage.getHeight();
		}

		buildKeyMap();

	}



	/**
	 * Empties a slot in place; afterwards isSlotEmpty is true and slotIndex and slotOffset return
	 * -1.
	 */
	private static void clearSlot(Object[] slot) {
		if (slot != null) {
			slot[0] = null;
			slot[1] = null;
		}
	}

	/** Returns {x, y, height} of the slot's caret, or null. */
	private static int[] computeSlotBounds(Object[] slot, Page page) {
		// Callers must pass a non-empty slot whose page is shown; a null token makes the result
		// null, which drawCursor checks before it draws.
		int[] result = null;
		ByteUtil node = slotNode(slot);
		int index = slotIndex(slot);
		int offset = slotOffset(slot);

		byte[] cookie;
		if ((cookie = Page.nodeBytes(node, index)) != null) {
			result = new int[3];
			int x, y;

			// For text, x is the left of the line that holds the offset plus the width of the
			// characters from that line's start up to and including the offset; offset -1 gives an
			// empty prefix, so the caret sits before the first character.
			if (Page.isTextNode(cookie[0])) {
				String text = ByteUtil.textOf(cookie, page);
				int startX = ByteUtil.fontFor(page, ByteUtil.styleOf(cookie));
				short prevLimit = 0;
				int candIdx = 0;

				int width;
				if (cookie[0] == 32) {
					short[] limits;
					int markerIdx;
					if (page == null || cookie == null) {
						limits = null;
					} else {
						markerIdx = ByteUtil.readIntAttr(cookie, Page.LINK_TAG, 1);
						if (markerIdx == -1) {
							limits = null;
						} else {
							limits = (short[])page.linkRects.elementAt(markerIdx);
						}
					}

					for (int k = 0; k < limits.length; k++) {
						short limit = limits[k];
						if (offset == -1 || (offset >= prevLimit && offset < limit)) {
							break;
						}
						candIdx++;
						prevLimit = limit;
					}

					// Caret height is the node's segment height for wrapped text and the child's
					// stored height otherwise.
					width = node.segmentHeights(index, page)[0];
				} else {
					width = node.childHeight[index];
				}

				result[2] = width;

				// Math.max keeps the end index at least prevLimit, so an offset of -1 gives an
				// empty prefix and not an exception.
				String prefix = text.substring(prevLimit, Math.max(offset + 1, prevLimit));
				int prefixWidth = StringUtil.textWidth(startX, prefix);

				int[] rect;
				x = (rect = page.positionOf(node, index, candIdx))[0] + prefixWidth;
				y = rect[1];
			} else {
				int[] rect = page.positionOfItem(node, index);
				// A non-text item has two caret positions: offset -1 is its left edge, and any
				// other offset is its right edge.
				x = (offset == -1) ? rect[0] : rect[0] + node.childWidth[index];
				y = rect[1];
				result[2] = node.childHeight[index];
			}

			result[0] = x;
			result[1] = y;
			// A caret at least as tall as the viewport is cut to its bottom 20 pixels so the
			// handle stays reachable. Example: y 100 and height 500 in a 320-pixel view become y
			// 580 and height 20.
			if (result[2] >= page.initialHeight) {
				result[1] += (result[2] - 20);
				result[2] = 20;
			}
		}

		return result;
	}

	/**
	 * Fresh slot with no node and with index and offset both -1.
	 */
	private static Object[] newSlot() {
		return new Object[]{null, new int[]{-1, -1}};
	}

	/**
	 * The copy gets its own position array, so editing it leaves src unchanged.
	 */
	private static Object[] cloneSlot(Object[] src) {
		Object[] copy;
		copySlot(copy = newSlot(), src);
		return copy;
	}

	/**
	 * Writes into dest's own int array and never shares src's, which keeps the two slots
	 * independent.
	 */
	private static void copySlot(Object[] dest, Object[] src) {
		setSlotPosition(dest, slotNode(src), slotIndex(src), slotOffset(src));
	}

	private static void setSlotPosition(Object[] slot, ByteUtil node, int index, int offset) {
		slot[0] = node;
		setSlotIndex(slot, index);
		setSlotOffset(slot, offset);
	}

	private static void setSlotIndex(Object[] slot, int index) {
		((int[])slot[1])[0] = index;
	}

	private static void setSlotOffset(Object[] slot, int offset) {
		((int[])slot[1])[1] = offset;
	}



	/**
	 * Closes the selection, drops all four slots and the token list, and clears the touch flags
	 * and the banner; the next open builds new slots.
	 */
	public final void reset() {

		Device dev = this;

		dev.state = STATE_CLOSED;

		clearSlot(dev.slotA);
		clearSlot(dev.slotB);
		clearSlot(dev.slotC);
		clearSlot(dev.slotD);
		dev.slotA = null;
		dev.slotB = null;
		dev.slotC = null;
		dev.slotD = null;

		if (dev.tokens != null) {
			dev.tokens.removeAllElements();
			dev.tokens = null;
		}
		dev.pendingCount = 0;

		canvas.refreshDisplay();
		this.matchedA = this.matchedB = false;
		this.suspended = false;
		this.canvas.clearBanner();
	}

	/**
	 * Key code 8 is handled only for event type 2; any other key becomes a key event (type 1) with
	 * no command.
	 */
	private void handleKey(int type, int keyCode) {
		if (keyCode == 8 && type != 2) {
			return;
		}
		dispatchEvent(1, keyCode, -1);
	}

	/**
	 * Pointer events use type -1, so the key flags in processEvent stay false.
	 */
	private boolean dispatchPointer(int action, int x, int y, int lastY) {
		return processEvent(-1, 0, action, x, y, lastY, -1);
	}

	/**
	 * Command -1 means no open or close request.
	 */
	private void dispatchEvent(int type, int keyCode, int command) {
		processEvent(type, keyCode, -1, 0, 0, 0, command);
	}



	/**
	 * type 1 is a key event; pointerAction 2, 3, 4 are press, drag and release;
	 * command 0 opens the selection and 1 closes it.
	 */
	private boolean processEvent(int type, int keyCode, int pointerAction, int x, int y, int lastY, int command) {

		// The flags are computed once per event; isNumeric is true for every key event, whatever
		// the key.
		final boolean isNavKey = (type == 1) && (StringUtil.isNavKey(keyCode) || StringUtil.isSelectKey(keyCode));
		// Keys -2035 and 8 end the current step: in composing they confirm the start caret, and in
		// editing or dragging they open the menu.
		final boolean isDismiss = (type == 1) && (keyCode == -2035 || keyCode == 8);
		final boolean isNumeric = type == 1;
		final boolean isTouchEvent = pointerAction == 2 || pointerAction == 3 || pointerAction == 4;

		Pane pane;
		Page page;
		// Without a current pane and page nothing is handled, and false tells the caller the event
		// was not consumed.
		if ((pane = canvas.getCurrentPane()) == null || (page = pane.getCurrentItem()) == null) {
			return false;
		}

		boolean consumed = true;

		// Kept so that scrollLoop can continue the drag from the last pointer position.
		if (isTouchEvent) {
			this.touchX = x;
			this.scrollY = y;
		}

		try {
			// Command 1 closes the selection from any state.
			if (command == 1) {
				this.reset();
			} else {
				switch (this.state) {
					case STATE_CLOSED:		// CLOSED
						// Command 0 reuses slots from an earlier session by emptying their node,
						// and creates them when missing; the token list and count start empty.
						if (command == 0) {
							if (this.slotA == null) {
								this.slotA = newSlot();
								this.slotC = cloneSlot(this.slotA);
							} else {
								this.slotA[0] = null;
								this.slotC[0] = null;
							}

							if (this.slotB == null) {
								this.slotB = newSlot();
								this.slotD = cloneSlot(this.slotD);
							} else {
								this.slotB[0] = null;
								this.slotD[0] = null;
							}

							if (this.tokens == null) {
								this.tokens = new Vector();
							}
							this.tokens.removeAllElements();
							this.pendingCount = 0;

							this.state = STATE_COMPOSING;
							// When opened during a touch, slotA stays empty until the user drags;
							// otherwise it is placed at once and the accept command is offered.
							if (this.suspended) {
								this.activeCommand = null;
							} else {
								scrollToSlot(page);
								this.activeCommand = acceptCommand;
							}
							this.hintCommand = this.exitCommand;

							canvas.refreshDisplay();
						}
						break;

					// Only slotA moves here; the selection is a single caret until it is
					// confirmed.
					case STATE_COMPOSING:	// COMPOSING

						if (isNumeric) {
							// If placing the caret failed when the selection opened, the first key
							// tries again.
							if (isSlotEmpty(this.slotA)) {
								scrollToSlot(page);
								canvas.setCommands(acceptCommand, this.exitCommand);
							}

							// Confirming copies the start into slotB, so editing begins with an
							// empty selection at the caret.
							if (isDismiss) {
								this.state = STATE_EDITING;
								canvas.setCommands(null, this.exitCommand);
								copySlot(this.slotB, this.slotA);
								break;
							}

							if (isNavKey) {
								moveCursor(page, this.slotA, keyCode);
							}
							break;
						}

						if (isTouchEvent) {
							switch (pointerAction) {
								case 2: // PRESSED
									// A press away from the placed caret empties it, so the next
									// drag places it again.
									if (!isSlotEmpty(this.slotA) && !hitTest(this.slotA, page, x, y)) {
										this.slotA[0] = null;
										canvas.setCommands(null, this.exitCommand);
									}
									break;

								case 3: // MOTION
									// A drag places slotA under the pointer and switches straight
									// to editing, with slotB on top of it and marked as matched,
									// so the rest of the drag moves the end handle.
									if (isSlotEmpty(this.slotA)) {
										handleTap(page, x, y);
									}
									if (!isSlotEmpty(this.slotA)) {
										copySlot(this.slotB, this.slotA);
										this.matchedB = true;
										this.state = STATE_EDITING;
									}
									break;

								default:
									break;
							}
						}
						break;

					// slotB is the moving end here; navigation keys move it and recount the
					// selection.
					case STATE_EDITING:	// EDITING

						if (isNumeric) {
							if (isDismiss) {
								this.flushTokens();
								break;
							}
							if (isNavKey) {
								moveCursor(page, this.slotB, keyCode);
								this.rebuildTokens(page);
							}
							break;
						}

						if (isTouchEvent) {
							switch (pointerAction) {
								case 2:
									// A press first tests the start handle; a hit switches to
									// dragging, where slotA moves, and otherwise matchedB records
									// whether the end handle was hit.
									this.awaitingMatch = true;
									if (this.matchedA = hitTest(this.slotA, page, x, y)) {
										this.state = STATE_DRAGGING;
										break;
									}
									this.matchedB = hitTest(this.slotB, page, x, y);
									break;

								case 3:
									// Only a drag that began on a handle moves it; any other drag
									// is reported as not consumed so the page can handle it.
									if (this.matchedB) {
										scheduleLayout(this.slotB, page, x, y, lastY);
										this.awaitingMatch = true;
									} else {
										consumed = false;
										this.awaitingMatch = false;
									}
									break;

								case 4:
									// A release opens the menu only after a press or a handle
									// drag, not after an unmatched drag.
									if (this.awaitingMatch) {
										this.flushTokens();
										this.awaitingMatch = false;
									}
									break;

								default:
									break;
							}
						}
						break;

					// Mirrors editing with slotA as the moving end; a press on the end handle
					// switches back to editing.
					case STATE_DRAGGING:	// DRAGGING

						if (isNumeric) {
							if (isDismiss) {
								this.flushTokens();
								break;
							}
							if (isNavKey) {
								moveCursor(page, this.slotA, keyCode);
								this.rebuildTokens(page);
							}
							break;
						}

						if (isTouchEvent) {
							switch (pointerAction) {
								case 2:
									this.awaitingMatch = true;
									if (this.matchedB = hitTest(this.slotB, page, x, y)) {
										this.state = STATE_EDITING;
										break;
									}
									this.matchedA = hitTest(this.slotA, page, x, y);
									break;

								case 3:
									if (this.matchedA) {
										scheduleLayout(this.slotA, page, x, y, lastY);
										this.awaitingMatch = true;
									} else {
										consumed = false;
										this.awaitingMatch = false;
									}
									break;

								case 4:
									if (this.awaitingMatch) {
										flushTokens();
										this.awaitingMatch = false;
									}
									break;

								default:
									break;
							}
						}
						break;

					default:
						break;
				}
			}
		} catch (Exception ex) {
			this.reset();
		}

		// Every event that reaches this point clears suspended, bumps the page's updateCount and
		// posts event 266.
		this.suspended = false;
		page.updateCount++;
		canvas.postEvent(266);
		return consumed;
	}

	/** Places slotA at the focused item, the last pointer position or the first visible item. */
	private void scrollToSlot(Page page) {
		// First choice is the focused item, taken only if its first rectangle lies inside the
		// viewport.
		Vector items = page.getLinkRects(page.focusNode, page.focusIndex);
		boolean found = false;
		int[] view = {page.scrollX, page.scrollY, page.initialWidth, page.initialHeight};

		search: {
			if (items != null && items.size() > 0) {
				int[] pos;
				if (StringUtil.containsPoint((pos = (int[])((Object[])items.elementAt(0))[1])[0], pos[1], view[0], view[1], view[2], view[3])) {
					byte[] token = Page.nodeBytes(page.focusNode, page.focusIndex);
					int index = page.focusIndex;
					// A type-14 token is not used itself: the loop steps forward to the next token
					// whose type bit is in the mask, and gives up on reaching a type-15 token.
					if (token[0] == 14) {
						byte[] next;
						long bit;
						do {
							if ((next = Page.nodeBytes(page.focusNode, ++index))[0] == 15) {
								break search;
							}
						} while (((bit = 1L << next[0]) & 0xdfe77c01310222f9L) != bit);
						setSlotPosition(this.slotA, page.focusNode, index, -1);
						found = true;
					} else {
						setSlotPosition(this.slotA, page.focusNode, index, -1);
						found = true;
					}
				}
			} else if (page.canScroll() && StringUtil.containsPoint(page.cursorX, page.cursorY, view[0], view[1], view[2], view[3])) {
				found = handleTap(page, page.cursorX, page.cursorY);
			}
		}

		if (!found) {
			// Last choice is the first visible caret position below a top margin of one eighth of
			// the view. Example: height 320 moves the top down 40 and shrinks the height to 280.
			view[1] += page.initialHeight >> 3;
			view[3] -= page.initialHeight >> 3;

			ByteUtil[] nodeOut = new ByteUtil[1];
			int[] indexOut = new int[1];
			int[] pos = new int[2];
			nodeOut[0] = page.rootNode;
			indexOut[0] = -1;

			Object[] firstVisible;
			scan:
			while (true) {
				// Each call continues from nodeOut and indexOut, which it updates; null means
				// there are no more candidates.
				if (page.bytecodeTable.findNodeAt(page.rootNode, -2312743539072425223L, view, nodeOut, indexOut, 1) == null) {
					firstVisible = null;
					break;
				}
				Vector nodeItems;
				// An item qualifies when its top-left corner is in view or it reaches past the
				// view's bottom.
				if ((nodeItems = page.getLinkRects(nodeOut[0], indexOut[0])) != null) {
					int size = nodeItems.size();
					int part = -1;
					short[] limits = null;
					for (int k = 0; k < size; k++) {
						Object[] item = (Object[])nodeItems.elementAt(k);
						byte[] token = (byte[])item[0];
						// For wrapped type-32 text, part counts the line rectangles; line k > 0
						// starts at limits[k-1], and the first line keeps offset -1.
						if (token[0] == 32 && part == -1) {
							part = 0;
							int markerIdx = ByteUtil.readIntAttr(token, Page.LINK_TAG, 1);
							limits = (short[])page.linkRects.elementAt(markerIdx);
						} else if (token[0] == 32) {
							part++;
						} else if (part != -1) {
							part = -1;
						}

						int[] rect = (int[])item[1];
						pos[0] = rect[0];
						pos[1] = rect[1];
						int height = rect[3];
						if (StringUtil.containsPoint(pos[0], pos[1], view[0], view[1], view[2], view[3])
								|| pos[1] + height >= view[1] + view[3]) {
							short offset = -1;
							if (token[0] == 32 && part != 0) {
								offset = limits[part - 1];
							}
							Object[] slot;
							setSlotPosition(slot = newSlot(), nodeOut[0], indexOut[0], offset);
							firstVisible = slot;
							break scan;
						}
					}
				}
			}

			// firstVisible stays null when the scan finds nothing, and isSlotEmpty treats a null
			// slot as empty.
			if (!isSlotEmpty(firstVisible)) {
				copySlot(this.slotA, firstVisible);
				found = true;
			}
		}

		// The chosen caret is scrolled into view inside the margins.
		if (found) {
			ensureVisible(page, this.slotA);
		}
	}

	/** Moves one end of the selection with a navigation key, keeping the count under countLimit. */
	private void moveCursor(Page page, Object[] slot, int keyCode) {
		// Keys do nothing until the slot has been placed.
		if (isSlotEmpty(slot)) {
			return;
		}

		int direction;
		// Keys 1, 2, -2031 and -2033 move backward (direction -1) and all others move forward;
		// keys 1, -2031, 6 and -2032 also make the move vertical.
		boolean backward = (direction = keyCode != 1 && keyCode != 2 && keyCode != -2031 && keyCode != -2033 ? 1 : -1) == -1;
		boolean vertical = keyCode == 1 || keyCode == -2031 || keyCode == 6 || keyCode == -2032;

		byte[] token = Page.nodeBytes(slotNode(slot), slotIndex(slot));
		byte[] firstToken = null;
		boolean limitHit = false;
		int count = this.pendingCount;
		// head is the end on the first selected token; moving head backward or tail forward grows
		// the selection, and the opposite moves shrink it.
		Object[] other = slot == this.slotA ? this.slotB : this.slotA;
		if (this.tokens.size() != 0) {
			firstToken = (byte[])this.tokens.firstElement();
		}

		Object[] head;
		Object[] tail;
		if (token == firstToken) {
			head = slot;
			tail = other;
		} else {
			head = other;
			tail = slot;
		}

		// The move works on copies, and slot is written only once the final position is known.
		Object[] cursor = cloneSlot(slot);
		Object[] probe = cloneSlot(slot);
		ByteUtil node = slotNode(cursor);
		int index = slotIndex(cursor);
		int offset = slotOffset(cursor);
		int[] startRect = null;
		int[] bestRect = null;
		boolean passedLine = false;
		// For vertical moves, startRect is the caret before the move and bestRect the first caret
		// found on the neighbouring line.
		if (vertical) {
			bestRect = startRect = computeSlotBounds(cursor, page);
		}

		ByteUtil[] nodeOut = new ByteUtil[1];
		int[] indexOut = new int[1];
		byte[] current = Page.nodeBytes(node, index);
		nodeOut[0] = node;
		indexOut[0] = index;
		int pos = offset;
		boolean enteredNew = false;

		while (true) {
			// A non-text item has a single position.
			int length = 1;
			boolean isText;
			if (isText = Page.isTextNode(current[0])) {
				length = ByteUtil.textOf(current, page).length();
			}

			while (true) {
				finish: {
					nextToken: {
						boolean stepped;
						// On entering a new token the position starts at its last character when
						// moving backward, or at -1 (before the first character) when moving
						// forward.
						if (enteredNew) {
							pos = backward ? (isText ? length - 1 : 0) : -1;
							enteredNew = false;
							stepped = false;
						} else {
							// Positions run from -1 to length-1; stepping past either end leaves
							// the token.
							if (backward && pos >= 0) {
								pos--;
							} else {
								if (backward || pos >= length - 1) {
									break nextToken;
								}
								pos++;
							}
							stepped = true;
						}

						setSlotPosition(probe, nodeOut[0], indexOut[0], pos);
						// While both ends are set, the count is updated for each step: on the
						// other end's token it becomes the offset difference, and elsewhere each
						// step adds or removes one. A step that would exceed countLimit stops the
						// move at the last accepted position.
						if (!isSlotEmpty(this.slotA) && !isSlotEmpty(this.slotB) && !sameSlotFull(other, probe)) {
							if (sameSlot(other, probe)) {
								if ((count = Math.abs(slotOffset(other) - slotOffset(probe))) > this.countLimit && count > this.pendingCount) {
									limitHit = true;
									break nextToken;
								}
							} else if (stepped) {
								if (slot == head && backward || slot == tail && !backward) {
									count++;
									if (count > this.countLimit) {
										limitHit = true;
										break nextToken;
									}
								} else {
									count--;
								}
							}
						}

						setSlotPosition(cursor, nodeOut[0], indexOut[0], pos);
						if (vertical) {
							// keep stepping until the caret reaches the neighbouring line
							int[] rect = computeSlotBounds(cursor, page);
							// Moving up, stepping continues while x is right of the start column
							// and still on the line first reached; moving down, it continues on
							// the line below until x reaches the start column.
							if (backward) {
								if (passedLine) {
									if (rect[0] > startRect[0] && !isBefore(rect, bestRect)) {
										continue;
									}
									break finish;
								}
								if (passedLine = isBefore(rect, startRect)) {
									bestRect = rect;
								}
								continue;
							}
							if (!passedLine) {
								if (passedLine = isBefore(startRect, rect)) {
									bestRect = rect;
								}
								continue;
							}
							if (rect[0] < startRect[0] && !isBefore(bestRect, rect)) {
								continue;
							}
						}
						break finish;
					}

					// Leaving a token fetches the next one in the move's direction; a limit hit or
					// the end of the page ends the move.
					if (!limitHit) {
						enteredNew = true;
						if ((current = page.bytecodeTable.findNodeAt(page.rootNode, -2312743539072425223L, null, nodeOut, indexOut, direction)) != null) {
							break;
						}
					}
				}

				// cursor holds the last accepted position, which is then scrolled into view and
				// written back to the slot.
				ensureVisible(page, cursor);
				copySlot(slot, cursor);
				if (limitHit) {
					App.getInstance().showNotice(ResourceCache.getString(337));
				}
				return;
			}
		}
	}

	/** Scrolls the page so the slot is inside the viewport margins. */
	private boolean ensureVisible(Page page, Object[] slot) {
		boolean scrolled = false;
		int[] rect = computeSlotBounds(slot, page);
		// The margin is an eighth of the view height. Example: height 320, scrollY 0 and margin 40
		// — a caret at y 20 gives delta -20 and scrolls up 20, and a caret at y 300 with height 20
		// gives 320 - 280 = 40 and scrolls down 40.
		int margin = page.initialHeight >> 3;
		int delta;
		// If the first test fails, delta is reassigned by the second, so only one direction is
		// ever applied.
		if ((delta = rect[1] - (page.scrollY + margin)) < 0
				|| (delta = rect[1] + rect[2] - (page.scrollY + page.initialHeight - margin)) > 0) {
			scrolled = page.bytecodeTable.scrollBy(0, delta, true);
		}
		if (scrolled) {
			canvas.requestUpdate(112);
		}
		return scrolled;
	}

	/**
	 * True when a ends at or above b's top, so a lies on an earlier line.
	 */
	private static boolean isBefore(int[] a, int[] b) {
		if (a[1] + a[2] <= b[1]) {
			return true;
		}
		return false;
	}

	/**
	 * Reading order: a comes first if its line is higher, or if it shares b's top and has a
	 * smaller x; an empty slot gives false.
	 */
	private static boolean isLeftOf(Page page, Object[] a, Object[] b) {
		if (!isSlotEmpty(a) && !isSlotEmpty(b)) {
			int[] rectA = computeSlotBounds(a, page);
			int[] rectB = computeSlotBounds(b, page);
			if (rectA[1] == rectB[1] && rectA[0] < rectB[0] || rectA[1] < rectB[1]) {
				return true;
			}
			return false;
		}
		return false;
	}

	/** Recollects the tokens between both ends and recounts the selected characters. */
	private void rebuildTokens(Page page) {
		// The work is skipped when neither end has moved since drawCursor last copied them into
		// slotC and slotD.
		if (!isSlotEmpty(this.slotA) && !isSlotEmpty(this.slotB)
				&& (!sameSlotFull(this.slotA, this.slotC) || !sameSlotFull(this.slotB, this.slotD))) {
			this.tokens.removeAllElements();
			this.pendingCount = 0;

			// When both ends are in one token, text counts the offset difference, and a link or
			// action counts its field's length unless the ends coincide.
			if (sameSlot(this.slotA, this.slotB)) {
				byte[] token;
				if (Page.isTextNode((token = Page.nodeBytes(slotNode(this.slotA), slotIndex(this.slotA)))[0])) {
					this.pendingCount += Math.abs(slotOffset(this.slotA) - slotOffset(this.slotB));
				} else if (Page.isLinkOrAction(token[0])) {
					String text = StringUtil.readString(token, ByteUtil.readIntAttr(token, Page.LINK_FIELDS, 1));
					if (sameSlotFull(this.slotA, this.slotB)) {
						this.pendingCount = 0;
					} else {
						this.pendingCount += text.length();
					}
				}
				this.tokens.addElement(token);
			} else {
				ByteUtil[] nodeOut = new ByteUtil[1];
				int[] indexOut = new int[1];
				boolean started = false;
				boolean fromA = false;
				nodeOut[0] = page.rootNode;
				indexOut[0] = -1;
				// The walk starts with a mask built from both end tokens' types; when the first
				// end is reached, more type bits are added so the tokens in between are visited.
				long mask = 0L | 1L << slotType(this.slotA) | 1L << slotType(this.slotB) | 1L | 0x100000000L | 8L;
				boolean finished = false;
				ByteUtil lastNode = null;
				byte[] token;
				do {
					if ((token = page.bytecodeTable.findNodeAt(page.rootNode, mask, null, nodeOut, indexOut, 1)) != null) {
						boolean atEdge;
						if (started) {
							// Whichever end the walk meets first opens the range, and fromA
							// records whether it was slotA; meeting the other end sets finished.
							if (atEdge = isSlotAt(fromA ? this.slotB : this.slotA, nodeOut[0], indexOut[0])) {
								finished = true;
							}
						} else {
							if (atEdge = isSlotAt(this.slotA, nodeOut[0], indexOut[0])) {
								started = true;
								fromA = true;
							} else if (atEdge = isSlotAt(this.slotB, nodeOut[0], indexOut[0])) {
								started = true;
							}
							if (started) {
								if (lastNode == null) {
									lastNode = nodeOut[0];
								}
								mask |= 0x40381006L;
							}
						}

						if (started) {
							switch (token[0]) {
								case 0:
								case 32: {
									// When text moves to a new node, the previous node's data goes
									// in as a break, except a type-21 node that is not its
									// parent's last child.
									if (lastNode != nodeOut[0] && (lastNode.data[0] != 21 || lastNode.data[0] == 21 && lastNode.parent != null
											&& lastNode.parent.indexOf(lastNode) == lastNode.parent.count - 1)) {
										this.addToken(lastNode.data);
									}
									lastNode = nodeOut[0];
									int length = ByteUtil.textOf(token, page).length();
									// At the closing end offset+1 characters count, at the opening
									// end the characters after its offset count, and in between
									// the whole text counts. Example: length 10 and offset 3 give
									// 6 at the opening end (characters 4..9) and 4 at the closing
									// end (characters 0..3).
									int chars = atEdge
											? finished ? slotOffset(fromA ? this.slotB : this.slotA) + 1
											: length - 1 - slotOffset(fromA ? this.slotA : this.slotB) : length;
									this.pendingCount += chars;
									this.tokens.addElement(token);
									break;
								}
								case 1:
								case 19:
								case 20:
								case 21:
									// A container token moves the walk into its child node,
									// starting that node's index at -1.
									nodeOut[0] = (ByteUtil)nodeOut[0].children[indexOut[0]];
									indexOut[0] = -1;
									if (token[0] != 21) {
										this.addToken(token);
									}
									break;
								case 2:
								case 12:
									this.addToken(token);
									break;
								case 3:
									this.tokens.addElement(token);
									if (Page.isLinkOrAction(token[0])) {
										int length = StringUtil.readString(token, ByteUtil.readIntAttr(token, Page.LINK_FIELDS, 1)).length();
										// Inside the range the full length counts. At the closing
										// end offset 0 counts the full length and other offsets
										// count offset+1; at the opening end a non-zero offset
										// counts the full length and offset 0 counts nothing.
										int chars;
										if (!atEdge || (finished ? (chars = slotOffset(fromA ? this.slotB : this.slotA) + 1) == 1
												: (chars = slotOffset(fromA ? this.slotA : this.slotB)) != 0)) {
											chars = length;
										}
										this.pendingCount += chars;
									}
									break;
								default:
									this.tokens.addElement(token);
									break;
							}
						}
						if (finished) {
							break;
						}
					}
				} while (token != null);
			}

			// Going over the limit shows notice 337, and the next command is then withheld below.
			if (this.pendingCount > this.countLimit) {
				this.overLimit = true;
				App.getInstance().showNotice(ResourceCache.getString(337));
			} else {
				this.overLimit = false;
				App.getInstance().clearBanner();
			}
		}
		// The next command is offered only when something is selected and the count is within the
		// limit.
		canvas.setCommands(this.pendingCount != 0 && !this.overLimit ? nextCommand : null, exitCommand);
		this.activeCommand = nextCommand;
	}

	/** Draws the selected character count in the top right corner. */
	public final void paint(OffsetGraphics g) {
		// The box is sized for four digits and sits 32 pixels plus that width from the right edge;
		// y moves below the header when its mode is 0 and below the status bar when layoutMode is
		// 0.
		if (pendingCount >= 0 && pendingCount <= countLimit) {
			String text = String.valueOf(pendingCount);
			int textWidth = StringUtil.textWidth(App.smallFont, text);
			int maxWidth = StringUtil.textWidth(App.smallFont, "9999");
			int fontHeight = StringUtil.fontHeight(App.smallFont);
			int width = maxWidth + 12;
			int height = fontHeight + 8;
			int x = canvas.getWidth() - maxWidth - 20 - 12;
			int y = 8 + (canvas.header.mode == 0 ? canvas.header.bounds[3] : (short) 0);
			if (canvas.layoutMode == 0) {
				y += canvas.statusBarHeight;
			}
			// Centres the count in the box: half of the width left over beside the text.
			int textX = x + (width - textWidth >> 1);
			int textY = y + 4;

			g.saveClip();
			g.setClipRect(x, y, width, height);
			g.fillFramedRect(x, y, width, height, SettingsStore.colorTable[444], SettingsStore.colorTable[444], 0);
			g.setColor(SettingsStore.colorTable[443]);
			g.setFont(App.smallFont);
			g.drawAlignedText(text, textX, textY, maxWidth, fontHeight, 1, 2);
			App.getInstance().drawFrame(g, x, y, width, height);
			if (SettingsStore.isDark()) {
				App.getInstance().drawOutline(g, x, y, width, height, App.accentColors[3]);
			}
			g.restoreClip();
		}
	}

	/** Adds a line-break token unless the previous token already breaks the line. */
	private void addToken(byte[] token) {
		// Only break-type tokens (2, 1, 12, 20, 19, 21) are considered, and each one added also
		// counts one character for the newline it becomes.
		if (token[0] == 2 || token[0] == 1 || token[0] == 12 || token[0] == 20 || token[0] == 19 || token[0] == 21) {
			boolean add = false;
			if (tokens.size() != 0) {
				byte[] last = (byte[])tokens.lastElement();
				// Consecutive breaks collapse into one, and the same token is never added twice in
				// a row.
				if (token != last && last[0] != 2 && last[0] != 1 && last[0] != 12 && last[0] != 20 && last[0] != 19
						&& last[0] != 21) {
					add = true;
				}
			} else {
				add = true;
			}
			if (add) {
				pendingCount++;
				tokens.addElement(token);
			}
		}
	}

	/**
	 * Matches node by reference and index, ignoring the offset.
	 */
	private static boolean isSlotAt(Object[] slot, ByteUtil node, int index) {
		if (slotNode(slot) == node && slotIndex(slot) == index) {
			return true;
		}
		return false;
	}

	/**
	 * Reference comparison of the slot's token with the given array.
	 */
	private static boolean isSlotToken(Object[] slot, byte[] token) {
		if (Page.nodeBytes(slotNode(slot), slotIndex(slot)) == token) {
			return true;
		}
		return false;
	}

	/**
	 * Same token if node and index match; offsets may differ.
	 */
	private static boolean sameSlot(Object[] a, Object[] b) {
		if (slotNode(a) == slotNode(b) && slotIndex(a) == slotIndex(b)) {
			return true;
		}
		return false;
	}

	/**
	 * A null slot and a slot with no node both count as empty.
	 */
	private static boolean isSlotEmpty(Object[] slot) {
		if (slotNode(slot) == null) {
			return true;
		}
		return false;
	}

	/**
	 * Moves slotA to the caret position nearest the point; returns false and leaves slotA as it
	 * was when no candidate lies in the band.
	 */
	private boolean handleTap(Page page, int x, int y) {
		Object[] hit;
		if (!isSlotEmpty(hit = slotAtPoint(page, x, y))) {
			copySlot(this.slotA, hit);
			return true;
		}
		return false;
	}

	/** Moves the slot to the position under the pointer, scrolling when nothing is there. */
	private void dragSlot(Page page, Object[] slot, int x, int y, int lastY) {
		// Exceptions end this drag step without reporting it to the caller.
		try {
			Object[] target;
			// slotAtPoint returns null when no candidate lies in the 20-pixel band.
			if ((target = slotAtPoint(page, x, y)) == null) {
				return;
			}

			Object[] other = null;
			// While over the limit, only moves that shrink the selection are allowed; a move that
			// would extend it shows notice 337 and leaves the slot where it is.
			if (overLimit && (state == STATE_EDITING || state == STATE_DRAGGING) && tokens.size() != 0) {
				byte[] token = Page.nodeBytes(slotNode(slot), slotIndex(slot));
				byte[] first = (byte[])tokens.firstElement();
				byte[] last = (byte[])tokens.lastElement();
				if (sameSlot(slot, target)) {
					if (slot == slotB) {
						other = slotA;
					} else if (slot == slotA) {
						other = slotB;
					}
					if (slotOffset(other) < slotOffset(slot)) {
						if (isLeftOf(page, slot, target)) {
							App.getInstance().showNotice(ResourceCache.getString(337));
							return;
						}
					} else if (isLeftOf(page, target, slot)) {
						App.getInstance().showNotice(ResourceCache.getString(337));
						return;
					}
				} else {
					if (token == first && isLeftOf(page, target, slot)) {
						App.getInstance().showNotice(ResourceCache.getString(337));
						return;
					}
					if (token == last && isLeftOf(page, slot, target)) {
						App.getInstance().showNotice(ResourceCache.getString(337));
						return;
					}
					// A move of an end on a different token that passes the checks clears
					// overLimit, and rebuildTokens recounts afterwards.
					overLimit = false;
				}
			}

			// An empty target scrolls the page by the pointer's vertical movement instead.
			if (isSlotEmpty(target)) {
				page.bytecodeTable.scrollBy(0, y - lastY, true);
				needsRedraw = false;
				return;
			}

			// If the pointer is still on the same position and the caret is taller than the view,
			// the page scrolls an eighth of the view height in the drag direction.
			if (sameSlotFull(slot, target)) {
				if (ByteUtil.heightOf(page, slotNode(slot), slotIndex(slot)) >= page.initialHeight) {
					page.bytecodeTable.scrollBy(0, y - lastY < 0 ? -(page.initialHeight >>> 3) : page.initialHeight >>> 3, true);
					return;
				}
			} else {
				ensureVisible(page, target);
				copySlot(slot, target);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/** Finds the caret position nearest to the point within a band around y. */
	private static Object[] slotAtPoint(Page page, int x, int y) {
		// The search runs through the whole page in document order, starting from the root.
		ByteUtil[] nodeOut = new ByteUtil[1];
		int[] indexOut = new int[1];
		nodeOut[0] = page.rootNode;
		indexOut[0] = -1;
		// The band is 20 pixels high, centred on y, and spans the page width.
		int[] band = {0, y - 10, page.initialWidth, 20};
		Object[] probe = null;
		Object[] best = null;
		int bestDistance = Integer.MAX_VALUE;
		byte[] token;
		do {
			if ((token = page.bytecodeTable.findNodeAt(page.rootNode, -2312743539072425223L, band, nodeOut, indexOut, 1)) != null) {
				if (probe == null) {
					setSlotPosition(best = newSlot(), nodeOut[0], indexOut[0], -1);
					probe = newSlot();
				}
				probe[0] = nodeOut[0];
				setSlotIndex(probe, indexOut[0]);

				int lastOffset = 0;
				String text = null;
				if (Page.isTextNode(token[0])) {
					lastOffset = (text = ByteUtil.textOf(token, page)).length() - 1;
				}

				int offset = -1;
				setSlotOffset(probe, -1);
				do {
					int[] rect = computeSlotBounds(probe, page);
					int px = rect[0];
					int py = rect[1] + rect[2] / 2;
					int distance;
					// The squared distance to the caret's vertical middle is enough to compare
					// candidates without a square root.
					if ((distance = (px - x) * (px - x) + (py - y) * (py - y)) < bestDistance) {
						bestDistance = distance;
						copySlot(best, probe);
					}

					int next;
					if (Page.isTextNode(token[0])) {
						int k;
						// skip over a run of word characters
						for (k = offset + 1; k < text.length() && StringUtil.isIdentChar(text.charAt(k)); k++) {}
						// Text is probed at word edges: a run of identifier characters is jumped
						// to its last character, and any other character advances one. Example: a
						// word at 0..1 followed by a non-word character at 2 gives next 1 from -1,
						// then 2 from 1.
						next = k - 1 == offset ? k : k - 1;
					} else {
						next = offset + 1;
					}
					// The loop ends once the offset passes the last character, so a non-text item
					// is tried at -1 and 0 only.
					setSlotOffset(probe, next);
				} while ((offset = slotOffset(probe)) <= lastOffset);
			}
		} while (token != null);
		return best;
	}

	/** Hit area around a selection handle; the start handle sits above the caret. */
	private boolean hitTest(Object[] slot, Page page, int x, int y) {
		// Each hit box reaches 30 pixels beyond the handle on every side; the start handle's box
		// begins glyphHeight above the caret top because its image is drawn above.
		int[] rect = computeSlotBounds(slot, page);
		if (slot == slotA) {
			return StringUtil.containsPoint(x, y, rect[0] - glyphWidth / 2 - 30, rect[1] - glyphHeight - 30, glyphWidth + 60, glyphHeight + rect[2] + 60);
		}
		return StringUtil.containsPoint(x, y, rect[0] - glyphWidth / 2 - 30, rect[1] - 30, glyphWidth + 60, glyphHeight + rect[2] + 60);
	}

	/**
	 * Type byte of the slot's token; the slot must not be empty.
	 */
	private static int slotType(Object[] slot) {
		return Page.nodeBytes(slotNode(slot), slotIndex(slot))[0];
	}

	/**
	 * Covers the caret and its handle image, two pixels wider than the glyph; above puts the image
	 * over the caret, as for the start handle.
	 */
	private int[] handleRect(Page page, Object[] slot, boolean above) {
		int[] rect = new int[4];
		int[] bounds = computeSlotBounds(slot, page);
		rect[0] = bounds[0] - (glyphWidth >> 1);
		rect[1] = bounds[1] - (above ? glyphHeight : (byte) 0);
		rect[2] = glyphWidth;
		rect[2] += 2;
		rect[3] = bounds[2] + glyphHeight;
		return rect;
	}

	/** Opens the selection menu when something is selected. */
	private void flushTokens() {
		if (tokens != null && tokens.size() > 0 && pendingCount > 0) {
			// A new menu is built each time it opens, and nothing opens when the count is zero.
			canvas.showMenu(buildKeyMap(), canvas.getCurrentPane().getCurrentItem());
		}
	}

	public static Device getInstance() {
		return instance;
	}

	/**
	 * Command 0 acts only when closed; the limit is then set to 1048576 characters.
	 */
	public final void open() {
		dispatchEvent(-1, 0, 0);
		countLimit = 1048576;
	}

	/**
	 * Closes through command 1 when active, then wakes a waiting scrollLoop so it sees
	 * STATE_CLOSED and returns.
	 */
	public final void close() {
		if (isActive()) {
			dispatchEvent(-1, 0, 1);
		}
		needsRedraw = false;
		if (waiting) {
			synchronized (this) {
				notify();
			}
			return;
		}
	}

	/**
	 * Returns -1 for a null slot or for one whose position array was cleared.
	 */
	private static int slotOffset(Object[] slot) {
		if (slot != null && slot[1] != null) {
			return ((int[])slot[1])[1];
		}
		return -1;
	}

	private static int slotIndex(Object[] slot) {
		if (slot != null && slot[1] != null) {
			return ((int[])slot[1])[0];
		}
		return -1;
	}

	/**
	 * Null for a null slot; a slot with no node also gives null.
	 */
	private static ByteUtil slotNode(Object[] slot) {
		if (slot == null) {
			return null;
		}
		return (ByteUtil)slot[0];
	}

	public final boolean isActive() {
		if (state != STATE_CLOSED) {
			return true;
		}
		return false;
	}

	/**
	 * While active, navigation, select and confirm keys go to the selection unless text input mode
	 * is on; in text mode, or for soft keys, the key goes to the pane. Any key is reported as
	 * handled while active.
	 */
	public final boolean dispatchKey(Pane currentPane, int type, int keyCode) {
		if (currentPane != null && isActive()) {
			boolean textMode;
			if (!(textMode = App.isTextInputMode())
					&& (StringUtil.isNavKey(keyCode) || StringUtil.isSelectKey(keyCode) || keyCode == -2035 || keyCode == 8)) {
				handleKey(type, keyCode);
			} else if (textMode || StringUtil.isSoftKey(keyCode)) {
				currentPane.dispatchEvent(keyCode, type, new int[]{0});
			}
			return true;
		}
		return false;
	}

	/**
	 * Press and release pass y as lastY, so they carry no vertical movement.
	 */
	public final void pressAt(int x, int y) {
		dispatchPointer(2, x, y, y);
	}

	/**
	 * Moves of 6 pixels or less on both axes are ignored and reported as not consumed. Example:
	 * from (100,100) to (104,105) returns false, while to (100,108) is dispatched.
	 */
	public final boolean dragTo(int x, int y, int lastX, int lastY) {
		if (Math.abs(x - lastX) <= 6 && Math.abs(y - lastY) <= 6) {
			return false;
		}
		return dispatchPointer(3, x, y, lastY);
	}

	/**
	 * After the release the handle matches are forgotten, so the next press tests the handles
	 * again.
	 */
	public final void releaseAt(int x, int y) {
		dispatchPointer(4, x, y, y);
		suspended = false;
		matchedA = false;
		matchedB = false;
	}

	public final int getState() {
		if (isActive()) {
			return state;
		}
		return 0;
	}

	/**
	 * Outside the selection the count reads 0, whatever pendingCount holds.
	 */
	public final int getCount() {
		if (isActive()) {
			return pendingCount;
		}
		return 0;
	}

	/**
	 * Full position equality, including the offset; null slots never match.
	 */
	private static boolean sameSlotFull(Object[] a, Object[] b) {
		if (a != null && b != null && slotNode(a) == slotNode(b) && slotIndex(a) == slotIndex(b) && slotOffset(a) == slotOffset(b)) {
			return true;
		}
		return false;
	}

	/**
	 * Marks a touch in progress; processEvent and releaseAt clear it.
	 */
	public final void beginTouch() {
		suspended = true;
	}

	public final void endTouch() {
		suspended = false;
	}

	/** Adds the areas that must be repainted for the handles and the selection. */
	public final void addDirtyRects(Vector accum) {
		if (accum != null && isActive()) {
			Page page = canvas.getCurrentPane().getCurrentItem();
			switch (state) {
				case STATE_COMPOSING:
					// In composing, the last drawn start handle is repainted with one extra pixel
					// on each side.
					if (!isSlotEmpty(slotC)) {
						int[] rect = handleRect(page, slotC, true);
						rect[0]--;
						rect[1]--;
						rect[2] += 2;
						rect[3] += 2;
						accum.addElement(rect);
					}
					return;
				case STATE_EDITING:
				case STATE_DRAGGING:
					if (!isSlotEmpty(slotD)) {
						// The moving end's old and new handle rectangles are joined into a
						// full-width band that covers the lines between them; the fixed end's old
						// handle is added on its own.
						boolean startMoving = STATE_DRAGGING == state;
						int[] first = handleRect(page, startMoving ? slotC : slotD, startMoving);
						int[] second = handleRect(page, startMoving ? slotA : slotB, startMoving);
						int[] band = new int[4];
						band[0] = 0;
						band[1] = Math.min(first[1], second[1]);
						band[2] = page.initialWidth;
						band[3] = Math.max(first[1] + first[3], second[1] + second[3]) - band[1];
						accum.addElement(band);
						accum.addElement(handleRect(page, !startMoving ? slotC : slotD, !startMoving));
					}
					return;
				default:
					return;
			}
		}
	}

	/**
	 * Any command is reported as handled while active. Accept confirms like the confirm key, next
	 * confirms and then opens the menu, and exit closes, requests an update and wakes scrollLoop.
	 */
	public final boolean onCommand(TaggedCommand cmd) {
		if (isActive()) {
			if (acceptCommand == cmd) {
				handleKey(1, -2035);
			} else if (nextCommand == cmd) {
				dispatchEvent(1, -2035, -1);
				flushTokens();
			} else if (exitCommand == cmd) {
				dispatchEvent(-1, 0, 1);
				canvas.requestUpdate(2359418);
				if (waiting) {
					synchronized (this) {
						notify();
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Tests membership by reference and not by content; any exception while scanning gives false.
	 */
	public final boolean containsToken(byte[] token) {
		int size;
		if (isActive() && tokens != null && (size = tokens.size()) != 0) {
			try {
				for (int i = 0; i < size; i++) {
					if (token == tokens.elementAt(i)) {
						return true;
					}
				}
			} catch (Exception ex) {
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Menu order: string 258, the items App adds, then strings 274 and 283, each with its id.
	 */
	private static PopupMenu buildKeyMap() {
		PopupMenu menu = new PopupMenu(1);
		menu.addItem(ResourceCache.getString(258), 94);
		App.appendMenuItems(menu);
		menu.addItem(ResourceCache.getString(274), 63);
		menu.addItem(ResourceCache.getString(283), 96);
		return menu;
	}

	/** Draws both carets and their handle images. */
	public final boolean drawCursor(OffsetGraphics out, Page host) {
		if (isActive()) {
			int color = SettingsStore.isDark() ? 1477317 : 40167;
			// Copying into slotC and slotD records what is on screen, which rebuildTokens and
			// addDirtyRects compare against.
			copySlot(slotC, slotA);
			copySlot(slotD, slotB);
			int[] start = computeSlotBounds(slotC, host);
			out.saveFontState();
			out.setColor(color);
			if (start != null) {
				// x is clamped so the 2-pixel caret bar stays inside the page width.
				int x = Math.min(start[0], host.initialWidth - 2);
				out.fillRect(x, start[1], 2, start[2]);
				Image image;
				if ((image = ResourceCache.getImage(53)) != null) {
					// The start handle uses the flipped image at the caret top; the end handle
					// uses the plain image at the caret bottom.
					out.drawImage2(StringUtil.flipped(image), x + 1, start[1], 33);
				}
				App.getInstance().drawFrame(out, x, start[1], 2, start[2]);
			}
			int[] end;
			if ((end = computeSlotBounds(slotD, host)) != null) {
				int x = Math.min(end[0], host.initialWidth - 2);
				out.fillRect(x, end[1], 2, end[2]);
				Image image;
				if ((image = ResourceCache.getImage(53)) != null) {
					out.drawImage2(image, x + 1, end[1] + end[2], 17);
				}
				App.getInstance().drawFrame(out, x, end[1], 2, end[2]);
			}
			out.restoreFontState();
			return true;
		}
		return false;
	}

	/** Returns the selected {from, to} character range inside the given token. */
	public final int[] getTokenRange(byte[] token) {
		Page page = canvas.getCurrentPane().getCurrentItem();
		// Needs a non-empty token list, because the first and last elements are read at once.
		int startOffset = slotOffset(slotA);
		int endOffset = slotOffset(slotB);
		byte[] first = (byte[])tokens.elementAt(0);
		byte[] last = (byte[])tokens.elementAt(tokens.size() - 1);
		// When both ends share a token, the range runs from after the smaller offset to after the
		// larger. Example: offsets 2 and 6 give {3, 7}.
		if (sameSlot(slotA, slotB)) {
			if (startOffset < endOffset) {
				return new int[]{startOffset + 1, endOffset + 1};
			}
			return new int[]{endOffset + 1, startOffset + 1};
		}
		// The first token runs from after its end's offset to its length, clamped so that from
		// never passes the length.
		if (token == first) {
			int offset = slotOffset(isSlotToken(slotA, token) ? slotA : slotB);
			int length = ByteUtil.textOf(token, page).length();
			if (offset + 1 > length) {
				return new int[]{length, length};
			}
			return new int[]{offset + 1, length};
		}
		// The last token runs from 0 to just after its end's offset.
		if (token == last) {
			int offset = slotOffset(isSlotToken(slotA, token) ? slotA : slotB);
			return new int[]{0, offset + 1};
		}
		// A token between the ends is wholly selected.
		return new int[]{0, ByteUtil.textOf(token, page).length()};
	}

	/** Returns the selected text and closes the selection. */
	public final String getSelectedText() {
		String result;
		if (!isActive()) {
			result = null;
		} else {
			spaceCount = 0;
			Page page = canvas.getCurrentPane().getCurrentItem();
			String text = null;
			StringBuffer buffer = new StringBuffer();
			// Coinciding ends select nothing, and the result is null.
			if (!sameSlotFull(slotA, slotB)) {
				if (sameSlot(slotA, slotB)) {
					byte[] token = Page.nodeBytes(slotNode(slotA), slotIndex(slotA));
					// Within one token: the characters after the smaller offset up to and
					// including the larger. Example: offsets 1 and 4 in "abcdef" give "cde".
					int from = Math.min(slotOffset(slotA), slotOffset(slotB)) + 1;
					int to = Math.max(slotOffset(slotA), slotOffset(slotB));
					buffer.append(ByteUtil.textOf(token, page).substring(from, Math.max(to + 1, from)));
					text = buffer.toString();
				} else if (tokens != null && tokens.size() > 0) {
					for (int i = 0; i < tokens.size(); i++) {
						byte[] token;
						// Type 30 becomes a space and is counted in spaceCount, break tokens
						// become newlines, and other non-text tokens add nothing.
						if ((token = (byte[])tokens.elementAt(i))[0] == 30) {
							buffer.append(' ');
							spaceCount++;
						} else if (token[0] != 2 && token[0] != 1 && token[0] != 12 && token[0] != 20 && token[0] != 19 && token[0] != 21) {
							if (Page.isTextNode(token[0])) {
								String part = ByteUtil.textOf(token, page);
								int from;
								int to;
								// The first token starts after its end's offset, the last stops at
								// its end's offset, and inner tokens are taken whole.
								if (i == 0) {
									from = slotOffset(isSlotToken(slotA, token) ? slotA : slotB) + 1;
									to = part.length() - 1;
								} else if (i == tokens.size() - 1) {
									from = 0;
									to = slotOffset(isSlotToken(slotA, token) ? slotA : slotB);
								} else {
									from = 0;
									to = part.length() - 1;
								}
								buffer.append(part.substring(from, Math.max(to + 1, from)));
							}
						} else {
							buffer.append('\n');
						}
					}
					// Trimming removes leading and trailing spaces and newlines left by break
					// tokens at the edges.
					text = buffer.toString().trim();
				}
			}
			result = text;
		}
		// The selection is closed in every case, including when it was not active.
		close();
		return result;
	}

	/**
	 * True when the pane has no active effect and the page has at least one selectable item under
	 * the same mask used elsewhere.
	 */
	public final boolean hasCandidates() {
		Pane pane;
		Page page = (pane = canvas.getCurrentPane()).getCurrentItem();
		if (!pane.hasActiveEffect() && page.hasRenderableRoot()) {
			ByteUtil[] nodeOut = new ByteUtil[1];
			int[] indexOut = new int[1];
			nodeOut[0] = page.rootNode;
			indexOut[0] = -1;
			if (page.bytecodeTable.findNodeAt(page.rootNode, -2312743539072425223L, null, nodeOut, indexOut, 1) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bottom band of barHeight pixels across the full width.
	 */
	private static boolean isInBottomBar() {
		return StringUtil.containsPoint(pointerX, pointerY, 0, App.getInstance().getHeight() - barHeight, App.getInstance().getWidth(), barHeight);
	}

	/**
	 * Top band of barHeight pixels across the full width.
	 */
	private static boolean isInTopBar() {
		return StringUtil.containsPoint(pointerX, pointerY, 0, 0, App.getInstance().getWidth(), barHeight);
	}

	/** Keeps dragging the pending slot while the pointer rests near the top or bottom edge. */
	public final void scrollLoop() {
		Page page = canvas.getCurrentPane().getCurrentItem();
		// Loops until overLimit is set or the state returns to STATE_CLOSED, pausing 150 ms
		// between steps.
		while (!overLimit) {
			if (state == STATE_CLOSED) {
				return;
			}
			// With no pending edge drag it parks on this monitor until scheduleLayout, close or
			// the exit command notifies it.
			if (!needsRedraw) {
				try {
					waiting = true;
					needsRedraw = false;
					synchronized (this) {
						wait();
					}
				} catch (Exception ex) {}
			} else {
				// In the top band the slot is dragged to the saved point, which then moves up one
				// line (font height + 1); in the bottom band it is dragged one line below, and the
				// point moves down.
				if (isInTopBar()) {
					int step = StringUtil.fontHeight(page.fontStyle) + 1;
					dragSlot(page, pendingSlot, touchX, scrollY, scrollY);
					rebuildTokens(page);
					scrollY -= step;
					canvas.repaintNow();
				} else if (isInBottomBar()) {
					int step = StringUtil.fontHeight(page.fontStyle) + 1;
					dragSlot(page, pendingSlot, touchX, scrollY + step, scrollY);
					rebuildTokens(page);
					scrollY += step;
					canvas.repaintNow();
				}
			}
			StringUtil.sleep(150L);
		}
	}

	/**
	 * Drags directly unless the saved touch y lies between the bands and the pointer is inside a
	 * band; in that case the work passes to the edge-scroll loop.
	 */
	private void scheduleLayout(Object[] sliding, Page page, int x, int y, int lastY) {
		if (scrollY <= page.initialHeight - barHeight && scrollY >= barHeight) {
			if (!isInBottomBar() && !isInTopBar()) {
				needsRedraw = false;
				dragSlot(page, sliding, x, y, lastY);
				rebuildTokens(page);
			} else {
				// pointer near an edge: hand the drag over to the worker thread
				needsRedraw = true;
				pendingSlot = sliding;
				// Starts a worker when none is alive, and otherwise wakes one that is waiting.
				if (worker == null || !worker.isAlive()) {
					worker = new TaskThread(19, null);
					waiting = false;
					worker.start();
					return;
				}
				if (waiting) {
					synchronized (this) {
						notify();
					}
					return;
				}
			}
			return;
		}
		// A touch y outside the middle region always drags directly and stops any edge scrolling.
		needsRedraw = false;
		dragSlot(page, sliding, x, y, lastY);
		rebuildTokens(page);
	}
}
