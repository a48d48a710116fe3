/*
 * Implements a find bar that sits over the top of a page. activate opens a one-line input in the
 * shared TextEditor and sets up the bounds that the other methods use. updateCandidates searches
 * the page's string table for entries that contain the typed word and walks the page's node tree
 * to find the text nodes that use those entries. It stores one candidate per match, holding the
 * match's vertical page position. moveSelection and scrollByKey cycle a selected index through the
 * candidates and scroll the page toward the selected match. paint draws the bar with a
 * current/total counter, and paintHighlights fills each match rectangle, giving the selected one
 * its own color.
 */
package unnamed;

import java.util.Vector;

public final class WordSuggester {
	private TextEditor overlay = null;
	private boolean active = false;
	/**
	 * x, y, width and height of the whole bar; outerBounds holds the same four values for the
	 * input field inside the bar.
	 */
	private short[] innerBounds = new short[4];
	private short[] outerBounds = new short[4];
	private static int labelColor1 = SettingsStore.colorTable[414];
	private static int labelColor2 = SettingsStore.colorTable[415];
	private static int labelColor3 = SettingsStore.colorTable[416];
	private int selectedIndex = 0;
	/**
	 * Static, so every instance shares it; it is non-null exactly while the status command is
	 * attached to the overlay.
	 */
	private static String statusText;
	private Page editor;
	private String currentWord;
	/**
	 * Number of filled slots in candidates; the array itself may be longer.
	 */
	public int candidateCount;
	// Each entry is either {block, {element, position}} for the first match of an element, or {position} for further matches.
	private Object[] candidates;

	public WordSuggester(Page editor) {
		this.editor = editor;
	}

	/**
	 * When false, this only restarts the shared TextEditor with the given text and its second flag
	 * set to 0; the bounds are left as they were.
	 */
	public final void activate(boolean active, String text) {
		this.active = active;
		if(this.active) {
			this.overlay = TextEditor.getInstance();
			int fontHeight = StringUtil.fontHeight(App.fontId);
			this.innerBounds[0] = 0;
			this.innerBounds[1] = 0;
			this.innerBounds[2] = (short)App.getInstance().getWidth();
			// Bar height is 2.5 font heights plus 8, so a 16 px font gives 32 + 8 + 8 = 48.
			this.innerBounds[3] = (short)((fontHeight << 1) + (fontHeight >> 1) + 8);
			short[] bounds = this.outerBounds;
			App.getInstance();
			bounds[0] = 4;
			// The field starts a quarter font height below the font height, so a 16 px font gives
			// y 20 and height 20.
			this.outerBounds[1] = (short)(fontHeight + (fontHeight >> 2));
			this.outerBounds[2] = (short)(App.getInstance().getWidth() - 8);
			this.outerBounds[3] = (short)(fontHeight + 4);
			this.overlay.setBounds(this.outerBounds[0], this.outerBounds[1], this.outerBounds[2], this.outerBounds[3]);
			this.overlay.start((byte)1, (byte)1, StringUtil.sanitize(text), 1024, 0);
			if(StringUtil.isNotEmpty(text)) {
				this.updateCandidates(text);
			}
			return;
		}
		TextEditor.getInstance().start((byte)1, (byte)0, StringUtil.sanitize(text), 1024, 0);
	}

	public final void hide() {
		this.active = false;
		this.overlay.reset();
		if(statusText != null) {
			statusText = null;
			this.setStatusLabel((TaggedCommand)null);
		}

	}

	/**
	 * While active, any point outside the input field returns true, whether or not it lies inside
	 * the bar, because both inner branches return true.
	 */
	public final boolean isTouchOutside(int x, int y) {
		if(this.active && !StringUtil.containsPoint(x, y, this.outerBounds[0], this.outerBounds[1], this.outerBounds[2], this.outerBounds[3])) {
			if(StringUtil.containsPoint(x, y, this.innerBounds[0], this.innerBounds[1], this.innerBounds[2], this.innerBounds[3])) {
				return true;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Key 1 steps back and key 6 steps forward; every other key is ignored.
	 */
	public final void scrollByKey(int key) {
		byte step;
		WordSuggester target;
		switch(key) {
			case 1:
				target = this;
				step = -1;
				break;
			case 6:
				target = this;
				step = 1;
				break;
			default:
				return;
		}

		target.moveSelection(step);
	}

	private void setStatusLabel(TaggedCommand command) {
		this.overlay.clearCommand = command;
	}

	/**
	 * The selection always resets to the first candidate, but the candidates are rebuilt only when
	 * the word differs from the previous one.
	 */
	public final void updateCandidates(String word) {
		this.selectedIndex = 0;
		if(!StringUtil.stringsEqual(word, this.currentWord)) {
			this.currentWord = word;
			this.candidateCount = 0;
			if(this.candidates == null) {
				this.candidates = new Object[16];
			}
			if(!StringUtil.isEmpty(word)) {
				int start = 0;
				ByteUtil[] block = new ByteUtil[1];
				int[] element = new int[1];
				boolean started = false;
				int lastPosition = 0;
				// Each pass takes the next string table index that contains the word. It then
				// walks the node tree to the node whose link attribute equals that index, using
				// block and element as an in-out cursor.
				while(true) {
					// Find the next string table entry containing the word.
					RecordStore2 table = this.editor.stringTable;
					int found = -1;
					short count;
					if(!StringUtil.isEmpty(word) && (count = table.count) > start) {
						for(int i = start; i < count; i++) {
							String entry;
							if((entry = table.getString(i)) != null && StringUtil.indexOf(entry, word, 0) >= 0) {
								found = i;
								break;
							}
						}
					}
					start = found;
					if(found == -1) {
						this.commitSelection(-1);
						break;
					}
					// Once a node has matched, the cursor is kept between table indices, so the
					// walk resumes from there instead of restarting at the root.
					if(!started) {
						block[0] = this.editor.rootNode;
						element[0] = -1;
					}
					byte[] data;
					while((data = this.editor.bytecodeTable.findNodeAt(this.editor.rootNode, 4294967297L, null, block, element, 1)) != null) {
						int index;
						if((index = ByteUtil.readIntAttr(data, Page.LINK_TAG, 0)) == start) {
							started = true;
							Vector matches;
							if((matches = this.findMatches(block[0], element[0])) == null) {
								continue;
							}
							int[] offset = this.editor.offsetOf(block[0]);
							for(int i = 0; i < matches.size(); i++) {
								int[] rect = (int[])matches.elementAt(i);
								// Capacity doubles when full, so 16 slots become 32, then 64.
								if(this.candidates.length <= this.candidateCount) {
									Object[] grown = new Object[this.candidates.length << 1];
									System.arraycopy(this.candidates, 0, grown, 0, this.candidates.length);
									this.candidates = grown;
								}
								// Page coordinate of the match: the block's vertical offset plus
								// the match's y inside the block.
								int position = offset[1] + rect[1];
								// Only the first match of an element records its block and
								// element, which lets paintHighlights find where that element's
								// run of candidates starts.
								if(i == 0) {
									this.candidates[this.candidateCount] = new Object[]{block[0], new int[]{element[0], position}};
								} else {
									this.candidates[this.candidateCount] = new int[]{position};
								}
								// When a match lies at least one page height from the last
								// committed position, the search commits early. For example, with
								// a height of 300, a last position of 0 and a new position of 450,
								// it calls commitSelection(0) and then tracks 450.
								if(this.candidateCount > 0 && Math.abs(position - lastPosition) >= this.editor.initialHeight) {
									this.commitSelection(lastPosition);
									lastPosition = position;
								}
								this.candidateCount++;
							}
						} else {
							// A node linked to an earlier index is skipped.
							if(index <= start) {
								continue;
							}
							// A node linked to a later index steps the cursor back one element, so
							// that node is found again when its own index comes up.
							element[0] = Math.max(0, element[0] - 1);
						}
						break;
					}
					if(data == null) {
						break;
					}
					start++;
				}
			}
			// Passing -1 forces a scroll to the selected candidate.
			this.commitSelection(-1);
		}
		App.getInstance().requestUpdate(2359418);
	}

	/**
	 * The selection wraps at both ends. With 3 candidates, stepping back from 0 gives 2 and
	 * stepping forward from 2 gives 0. Nothing happens with fewer than 2 candidates.
	 */
	public final void moveSelection(byte step) {
		int count;
		if((count = this.candidateCount) > 1) {
			this.selectedIndex += step;
			if(this.selectedIndex < 0) {
				this.selectedIndex = count - 1;
			}

			if(this.selectedIndex > count - 1) {
				this.selectedIndex = 0;
			}

			this.scrollTo(this.getPosition(this.selectedIndex));
		}

	}

	private void scrollTo(int position) {
		// Scrolls when the position is half a view height or more below the top, or less than 40
		// px below it, so the match ends 40 px below the top. For example, with viewY 100, height
		// 400 and position 350, the gap is 250, which is at least 200, so it scrolls by 210.
		if(position - this.editor.viewY >= this.editor.initialHeight >> 1 || position - 40 < this.editor.viewY) {
			this.editor.bytecodeTable.scrollBy(0, position - this.editor.viewY - 40, true);
		}

		this.requestRepaint();
	}

	private void requestRepaint() {
		Page page = this.editor;
		// The page's update counter is bumped before the redraw is requested.
		++page.updateCount;
		App.getInstance().requestRedraw(2359418);
	}

	/**
	 * With candidates, the status command is attached once and a scroll is chosen; with none, the
	 * status command is removed and the page is repainted.
	 */
	private void commitSelection(int position) {
		if(this.candidateCount > 0) {
			if(statusText == null) {
				statusText = ResourceCache.getString(392);
				this.setStatusLabel(new TaggedCommand(statusText, (short)-1));
				App.getInstance().flushDisplay();
			}

			int selectedPosition = this.getPosition(this.selectedIndex);
			// Scrolls only for the first candidate, and not when the committed position is more
			// than a page away while the selected one is already within a page. A position of -1
			// always scrolls.
			boolean scroll = this.selectedIndex == 0;
			if(Math.abs(position - this.editor.viewY) > this.editor.initialHeight && Math.abs(selectedPosition - this.editor.viewY) < this.editor.initialHeight) {
				scroll = false;
			}

			if(scroll | position == -1) {
				this.scrollTo(selectedPosition);
			}
			return;
		}

		if(statusText != null) {
			statusText = null;
			this.setStatusLabel((TaggedCommand)null);
			App.getInstance().flushDisplay();
		}

		this.requestRepaint();
	}

	private String[] counterParts() {
		// Shows 1-based numbering, or 0 when empty. Three candidates with index 1 give "2", "/",
		// "3".
		String current = String.valueOf(this.candidateCount > 0 ? this.selectedIndex + 1 : this.selectedIndex);
		String total = String.valueOf(this.candidateCount);
		return new String[]{current, "/", total};
	}

	public final void paint(OffsetGraphics graphics) {
		if(!this.active) {
			return;
		}

		try {
			int[] colors = SettingsStore.colorTable;
			int originY = graphics.originY;
			int originX = graphics.originX;
			// Drawing uses screen coordinates; the saved origin is restored near the end of the
			// method.
			graphics.setOrigin(0, 0);
			byte font;
			int fontHeight = StringUtil.fontHeight(font = App.fontId);
			String[] parts;
			if((parts = this.counterParts()) != null) {
				// Sums each part's width plus a 6 px gap, then narrows the input field by that sum
				// so the counter fits to its right.
				int width = 6;
				for(int i = 0; i < parts.length; i++) {
					width += StringUtil.textWidth(font, parts[i]) + 6;
				}

				this.outerBounds[2] = (short)(App.getInstance().getWidth() - 8 - width);
				this.overlay.setBounds(this.outerBounds[0], this.outerBounds[1], this.outerBounds[2], this.outerBounds[3]);
			}

			graphics.setFontStyle(font);
			graphics.setStrokeStyle(29);
			graphics.saveClip();
			// The clip reaches 20 px below the bar.
			graphics.setClipRect(this.innerBounds[0], this.innerBounds[1], this.innerBounds[2], this.innerBounds[3] + 20);
			graphics.fillColorBands(colors, this.innerBounds[0], this.innerBounds[1], this.innerBounds[2], this.innerBounds[3], 152, 10);

			// Two lines along the top edge use color table entries 162 and 163; three lines along
			// the bottom rows use 164 to 166.
			for(int i = 0; colors != null && i < 2; ++i) {
				graphics.setColor(colors[i + 162]);
				graphics.drawLine(this.innerBounds[0], this.innerBounds[1] + i, this.innerBounds[0] + this.innerBounds[2] - 1, this.innerBounds[1] + i);
			}

			for(int i = 0; colors != null && i < 3; ++i) {
				graphics.setColor(colors[i + 164]);
				graphics.drawLine(this.innerBounds[0], this.innerBounds[1] + this.innerBounds[3] - 3 + i, this.innerBounds[0] + this.innerBounds[2] - 1, this.innerBounds[1] + this.innerBounds[3] - 3 + i);
			}

			graphics.setColor(colors[185]);
			int padding = 4 + StringUtil.getPadding(font);
			graphics.drawAlignedText(ResourceCache.getString(391), this.outerBounds[0] + padding, this.innerBounds[1] + (fontHeight >> 2) - 2, this.outerBounds[2] - (padding << 1), this.outerBounds[3] - 4, 1, 2);
			int right = this.innerBounds[0] + this.innerBounds[2];
			short top = this.outerBounds[1];
			String[] counter;
			// counterParts returns three parts, so the counter is drawn on every paint.
			if((counter = this.counterParts()).length > 2) {
				// Draw the "current / total" counter right-aligned in the small font.
				graphics.saveFontState();
				int currentWidth = StringUtil.textWidth(0, counter[0]) + 6;
				int separatorWidth = StringUtil.textWidth(0, counter[1]) + 6;
				int totalWidth = StringUtil.textWidth(0, counter[2]) + 6;
				int counterHeight = StringUtil.fontHeight(0);
				int width = currentWidth + separatorWidth + totalWidth;
				width += 6;
				int x = right - width;
				graphics.setColor(labelColor2);
				graphics.drawAlignedText(counter[0], x, top, currentWidth, counterHeight, 2, 2);
				x += currentWidth;
				graphics.setColor(labelColor3);
				graphics.drawAlignedText(counter[1], x, top, separatorWidth, counterHeight, 2, 2);
				x += separatorWidth;
				graphics.setColor(labelColor1);
				graphics.drawAlignedText(counter[2], x, top, totalWidth, counterHeight, 2, 2);
				graphics.restoreFontState();
			}

			App.getInstance().paintArea(graphics, this.innerBounds[0], this.innerBounds[1], this.innerBounds[2], this.innerBounds[3]);
			// Restores the origin saved at entry; the finally block restores the clip.
			graphics.setOrigin(originX, originY);
		} catch(Throwable t) {
			return;
		} finally {
			graphics.restoreClip();
		}

	}

	/**
	 * For each match rectangle in this element, the global candidate index is the element's first
	 * candidate index plus the match number i. The rectangle at the selected index is filled with
	 * labelColor2 and the others with labelColor1.
	 */
	public final void paintHighlights(ByteUtil block, int element, OffsetGraphics graphics) {
		if(StringUtil.isEmpty(this.currentWord)) {
			return;
		}

		Vector matches;
		if((matches = this.findMatches(block, element)) != null) {
			int size = matches.size();
			graphics.setColor(labelColor1);
			for(int i = 0; i < size; i++) {
				int[] rect = (int[])matches.elementAt(i);
				// Index of the candidate entry where this element's matches begin.
				int first = -1;
				// first stays -1 when no candidate records this block and element.
				if(block.children[element] instanceof byte[] && Page.isTextNode(((byte[])block.children[element])[0])) {
					for(int k = 0; k < this.candidateCount; k++) {
						if(this.candidates[k] instanceof Object[]) {
							ByteUtil owner = (ByteUtil)((Object[])this.candidates[k])[0];
							int[] entry = (int[])((Object[])this.candidates[k])[1];
							if(owner == block && element == entry[0]) {
								first = k;
								break;
							}
						}
					}
				}

				if(first + i == this.selectedIndex) {
					graphics.saveFontState();
					graphics.setColor(labelColor2);
					graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
					graphics.restoreFontState();
				} else {
					graphics.setColor(labelColor1);
					graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
				}
			}
		}

	}

	/**
	 * Returns -1 for an index outside the filled range or for any failed cast.
	 */
	private int getPosition(int index) {
		try {
			if(index < 0 || index >= this.candidateCount) {
				return -1;
			}
			if(this.candidates[index] instanceof Object[]) {
				return ((int[])((Object[])this.candidates[index])[1])[1];
			}
			return ((int[])this.candidates[index])[0];
		} catch(Exception e) {
			return -1;
		}
	}

	/**
	 * Returns null when the child is not byte data, is not a text node, does not contain the word,
	 * or when any exception occurs.
	 */
	private Vector findMatches(ByteUtil block, int element) {
		try {
			if(!(block.children[element] instanceof byte[])) {
				return null;
			}

			byte[] data;
			if(!Page.isTextNode((data = (byte[])block.children[element])[0])) {
				return null;
			}

			String text;
			if(StringUtil.indexOf(text = ByteUtil.textOf(data, this.editor), this.currentWord, 0) == -1) {
				return null;
			}

			Vector matches = new Vector();
			int start = ByteUtil.styleOf(data);
			int indent = ByteUtil.styleValue(41, start, this.editor, 0);
			int font = ByteUtil.fontFor(this.editor, start);
			// Type 0 uses the element's single stored position and height.
			if(data[0] == 0) {
				short x = block.childX[element];
				int y = block.childY[element];
				collectMatches(text, this.currentWord, x, y, block.childHeight[element], indent, font, matches);
			} else {
				// Text is split into segments, each with its own position.
				int segment = ByteUtil.readIntAttr(data, Page.LINK_TAG, 1);
				short[] ends = (short[])this.editor.linkRects.elementAt(segment);
				short[] xs = block.segmentXs(element, this.editor);
				int[] ys = block.segmentYs(element, this.editor);
				int[] heights = block.segmentHeights(element, this.editor);
				// Segment i covers the text from ends[i-1], or 0 for the first segment, up to
				// ends[i], and is placed at its own x, y and height.
				for(int i = 0; i < ends.length; i++) {
					collectMatches(text.substring(i == 0 ? 0 : (int)ends[i - 1], ends[i]), this.currentWord, xs[i], ys[i], heights[i], indent, font, matches);
				}
			}

			return matches;
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Advancing one character past each hit finds overlapping matches, so "aa" in "aaa" yields two
	 * rectangles, at 0 and 1. The loop stops when the search returns -1.
	 */
	private static void collectMatches(String text, String word, int x, int y, int height, int indent, int font, Vector matches) {
		int from = 0;

		do {
			int[] rect = new int[4];
			if((from = StringUtil.indexOf(text, word, from)) != -1) {
				// x is the width of the text before the match, plus the indent when it is
				// positive.
				rect[0] = x + StringUtil.textWidth(font, text.substring(0, from));
				if(indent > 0) {
					rect[0] += indent;
				}

				rect[1] = y;
				rect[2] = StringUtil.textWidth(font, text.substring(from, from + word.length()));
				rect[3] = height;
				++from;
				matches.addElement(rect);
			}
		} while(from != -1);

	}
}
