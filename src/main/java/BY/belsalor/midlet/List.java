/*
 * Canvas that draws its own list (title bar, rows, soft-key labels, pop-up menu) in place of the
 * platform List, with the same methods. Types 1, 2 and 3 behave as exclusive (radio), multiple
 * (checkbox) and implicit lists. Items live in parallel arrays of which the first count entries
 * are used. Scrolling state is split between topIndex and visibleStart, and commands are placed by
 * their order of addition: element 0 on the left soft key, element 1 on the right, the rest in a
 * menu.
 */
package BY.belsalor.midlet;

import BY.belsalor.lcdui.Canvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class List extends Canvas {
	private String[] items;
	private Image[] images;
	private Font[] fonts;
	private boolean[] selected;
	/**
	 * Index of the item drawn in the first row.
	 */
	private int topIndex;
	/**
	 * 1-based row of the highlight in the window; the focused item is topIndex + visibleStart - 1,
	 * e.g. topIndex 5 and row 3 give item 7.
	 */
	private int visibleStart;
	private int count;
	private int fitPolicy;
	private int listType;
	/**
	 * Menu line counted from the bottom: 0 is command 0, k is command k + 1.
	 */
	private int menuIndex;
	/**
	 * Chosen radio item, used only by exclusive lists.
	 */
	private int selectedIndex;
	private CommandListener listener;
	private Vector commands;
	public static final Command SELECT_COMMAND = javax.microedition.lcdui.List.SELECT_COMMAND;
	private Command selectCommand;
	private String title;
	private static final Font defaultFont = Font.getDefaultFont();
	private int visibleRows;
	private boolean menuOpen;

	private void setup(String pTitle, int pListType) {
		// 1, 2 and 3 match Choice.EXCLUSIVE, MULTIPLE and IMPLICIT; anything else is rejected.
		if (pListType != 1 && pListType != 2 && pListType != 3) {
			throw new IllegalArgumentException();
		}
		else {
			listType = pListType;
			title = (pTitle == null ? "" : pTitle);
			this.setTitle(pTitle);
			this.setFullScreenMode(true);
			selectCommand = List.SELECT_COMMAND;
			commands = new Vector();
			// Screen height less two font heights (title and soft-key bar) over a row pitch of
			// font height + 3: height 320 with font 16 gives 288 / 19 = 15 rows.
			visibleRows = (getHeight() - (defaultFont.getHeight() << 1)) / (defaultFont.getHeight() + 3);
			visibleStart = 1;
		}
	}

	public List(String pTitle, int pListType) {
		setup(pTitle, pListType);
		items = new String[20];
		fonts = new Font[20];
		images = new Image[20];
		if (pListType == 2) {
			// Only multiple lists get a selected array, so every access to it is guarded by
			// listType == 2.
			selected = new boolean[20];
		}
		count = 0;
	}

	public List(String pTitle, int pListType, String[] pItems, Image[] pImages) {
		setup(pTitle, pListType);
		if (pItems == null) {
			throw new NullPointerException();
		}
		else {
			// The caller's arrays become the backing arrays, and since they are exactly full the
			// first append grows them.
			items = pItems;
			count = pItems.length;
			if (pImages == null) {
				images = new Image[count];
			}
			else if (pImages.length != count) {
				throw new IllegalArgumentException();
			}
			else {
				images = pImages;
			}
			fonts = new Font[count];
			for (int i = pItems.length - 1; i >= 0; i--) {
				fonts[i] = defaultFont;
			}
			if (pListType == 2) {
				selected = new boolean[count];
			}
		}
	}

	public int append(String pItem, Image pImage) {
		if (pItem != null){
			// Grows while one free slot remains, so a 20-slot list grows on reaching 19 items.
			if (count >= items.length - 1) {
				grow();
			}
			items[count] = pItem;
			images[count] = pImage;
			fonts[count] = defaultFont;
			if (listType == 2) {
				selected[count] = false;
			}
			this.repaint();
			// Returns the new item's index, then counts it.
			return count++;
		}
		else return -1;
	}

	public void delete(int pElement) {
		if (pElement < count && pElement >= 0) {
			// Shifts the later entries one place left over the deleted one; an index out of range
			// changes nothing.
			System.arraycopy(items, pElement + 1, items, pElement, count - pElement - 1);
			System.arraycopy(images, pElement + 1, images, pElement, count - pElement - 1);
			System.arraycopy(fonts, pElement + 1, fonts, pElement, count - pElement - 1);
			if (listType == 2) {
				System.arraycopy(selected, pElement + 1, selected, pElement, count - pElement - 1);
			}
		}
		else {
			return;
		}
		count--;
		// If the focus now lies past the last item, moveUp pulls it back: count 5 to 4 with the
		// highlight on row 5 moves it to row 4.
		if (topIndex + visibleStart > count) {
			moveUp();
		}
		this.repaint();
	}

	public void deleteAll() {
		// Arrays keep their capacity; later appends overwrite the old entries.
		count = 0;
		topIndex = 0;
		visibleStart = 1;
	}

	public int getFitPolicy() {
		return fitPolicy;
	}

	public Font getFont(int pElement) {
		return fonts[pElement];
	}

	public Image getImage(int pElement) {
		return images[pElement];
	}

	public int getSelectedFlags(boolean[] pSelectedArray_return) {
		if (listType == 2) {
			int retval = 0;
			for (int i = 0; i < count; i++) {
				pSelectedArray_return[i] = selected[i];
				if (pSelectedArray_return[i]) {
					retval++;
				}
			}
			return retval;
		}
		else { // Exclusive, implicit
			// Exclusive and implicit lists report one item, the one returned by getSelectedIndex.
			for (int i = 0; i < count; i++) {
				pSelectedArray_return[i] = (i == getSelectedIndex());
			}
			// Reports 1 even when count is 0; the caller's array must hold at least count entries.
			return 1;
		}
	}

	public int getSelectedIndex() {
		if (listType == 3) {
			// Implicit lists treat the focused row as selected; multiple lists have no single
			// selection and get -1.
			return (topIndex + visibleStart) - 1;
		}
		else if (listType == 1){
			return selectedIndex;
		}
		else{
			return -1;
		}
	}

	public String getString(int pElement) {
		if (pElement >= 0 && pElement < count)
			return items[pElement];
		return null;
	}

	public void insert(int pElement, String pStringPart, Image pImage) {
		if (pElement >= count) {
			append(pStringPart, pImage);
		}
		else {
			// Indexes at or past count append; negative ones insert at the front.
			if (pElement < 0 ) pElement = 0;
			if (count >= items.length - 1) {
				grow();
			}
			// Shifts from the end toward pElement: inserting at 1 into 3 items moves 2 to 3 and 1
			// to 2, then fills 1.
			for (int i = count; i > pElement; i--) {
				items[i] = items[i - 1];
				fonts[i] = fonts[i - 1];
				images[i] = images[i - 1];
				if (listType == 2) {
					selected[i] = selected[i - 1];
				}
			}
			count++;
			items[pElement] = pStringPart;
			fonts[pElement] = defaultFont;
			images[pElement] = pImage;
			if (listType == 2) {
				selected[pElement] = false;
			}
		}
		this.repaint();
	}

	public boolean isSelected(int pElement) {
		if (listType == 2) {
			return selected[pElement];
		}
		else {
			if (this.getSelectedIndex() == pElement) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	public void removeCommand(Command pCommand) {
		if (pCommand == selectCommand) {
			// Without a select command the select and digit keys fire no command.
			selectCommand = null;
		}
		commands.removeElement(pCommand);
	}

	public void set(int pElement, String pStringPart, Image pImage) {
		if (pElement >= 0 && pElement < count) { // needs to be ignored if invalid index
			if (pStringPart != null) { // needs to be ignored if null
				items[pElement] = pStringPart;
				images[pElement] = pImage;
				this.repaint();
			}
		}
	}

	public void setFitPolicy(int pFitPolicy) {
		// 0, 1 and 2 match Choice.TEXT_WRAP_DEFAULT, TEXT_WRAP_ON and TEXT_WRAP_OFF.
		if (pFitPolicy == 0 || pFitPolicy == 1 || pFitPolicy == 2) {
			fitPolicy = pFitPolicy;
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	public void setFont(int pElement, Font pFont) {
		if (pElement >= 0 && pElement < count && pFont != null) { // needs to be ignored if invalid values
			fonts[pElement] = pFont;
			this.repaint();
		}
	}

	public void setSelectCommand(Command pCommand) {
		if (listType != 2) { // ignored for multiple choice
			selectCommand = pCommand;
		}
	}

	public void setSelectedFlags(boolean[] pSelectedArray) {
		if (listType == 2) {
			for (int i = 0; i < count; i++) {
				selected[i] = pSelectedArray[i];
			}
		}
		//else ignore for non-MULTIPLE
	}

	public void setSelectedIndex(int pElement, boolean pSelected) {
		if (pElement < count) { // needs to be ignored if invalid index
			if (listType == 2) {
				selected[pElement] = pSelected;
			}
			else if(listType == 1){
				selectedIndex = pElement;
			}else {
				// Implicit lists scroll so the element is the top row, highlighted.
				visibleStart = 1;
				topIndex = pElement;
			}
		}
		this.repaint();
	}

	public int size() {
		return count;
	}

	public void addCommand(Command pCommand) {
		if (pCommand != null && commands.contains(pCommand) == false) {
			commands.addElement(pCommand);
			this.repaint();
		}
	}

	public void setCommandListener(CommandListener pListener) {
		listener = pListener;
	}

	private void grow() {
		// New length is twice the old plus 10 (20 becomes 50); only the count used entries are
		// copied.
		String newitems[] = new String[(items.length << 1) + 10];
		System.arraycopy(items, 0, newitems, 0, count);
		items = newitems;
		Font newfonts[] = new Font[newitems.length];
		System.arraycopy(fonts, 0, newfonts, 0, count);
		fonts = newfonts;
		Image newimages[] = new Image[newitems.length];
		System.arraycopy(images, 0, newimages, 0, count);
		images = newimages;
		if (listType == 2) {
			boolean newSelected[] = new boolean[newitems.length];
			System.arraycopy(selected, 0, newSelected, 0, count);
			selected = newSelected;
		}
	}

	public void keyRepeated(int keyCode) {
		this.KeyPressed(keyCode);
	}

	public void KeyPressed(int key) {
		switch (key) {
		case -7: // right soft key
			if (this.menuOpen) {
				this.menuOpen = false;
				break;
			}
			// The right soft key first closes an open menu, otherwise fires command 1.
			if (listener != null && commands.size() > 1) {
				listener.commandAction((Command) commands.elementAt(1), this);
			}
			break;
		case -6: // left soft key
			if (this.menuOpen == true) {
				this.menuOpen = false;
				this.repaint();
				if (listener != null) {
					if (this.menuIndex == 0) {
						listener.commandAction((Command) commands.elementAt(0), this);
					}
					else {
						// Menu line k above the bottom maps to command k + 1, skipping command 1,
						// which stays on the right soft key.
						listener.commandAction((Command) commands.elementAt(this.menuIndex + 1), this);
					}
				}
			}
			else {
				// Three or more commands need the menu; with fewer the left key fires command 0
				// directly.
				if (commands.size() > 2) {
					this.menuOpen = true;
				}
				else {
					if (listener != null && commands.size() > 0) {
						listener.commandAction((Command) commands.elementAt(0), this);
					}
				}
			}
			break;
		case -5: // select key
			if (this.menuOpen) {
				// With the menu open, select acts as the left soft key.
				this.KeyPressed(-6);
				return;
			}
			if (listType == 3) {
				if (listener != null && selectCommand != null) {
					listener.commandAction(selectCommand, this);
				}
			}
			else {
				int index = (topIndex + visibleStart) - 1;
				if (listType == 2) {
					selected[index] = !selected[index];
				}
				else
				if (listType == 1) {
					// Exclusive lists take two presses: the first selects the focused item, a
					// second on the same item fires the select command.
					if(selectedIndex == index){
						if(listener!=null && selectCommand != null)
							listener.commandAction(selectCommand,this);
					}else
					selectedIndex = index;
				}
			}
			break;
		case -4: // page down
			if (!this.menuOpen) {
				// A full page fits below, so only topIndex moves; otherwise a window already
				// showing the last item wraps to the top, and any other lands the highlight on the
				// last item: 30 items, 10 rows, topIndex 12, row 9 gives topIndex 22, row 8, item
				// 29.
				if (visibleRows + topIndex + visibleStart <= count) {
					topIndex += visibleRows;
					break;
				}
				if (count - topIndex <= visibleRows) {
					topIndex = 0;
					visibleStart = 1;
					break;
				}
				topIndex += visibleRows;
				visibleStart = count - topIndex;
			}
			break;
		case -3: // page up
			if (!this.menuOpen) {
				if (topIndex >= visibleRows) {
					topIndex -= visibleRows;
					break;
				}
				if (topIndex > 0) {
					topIndex = 0;
				}
				else {
					// From the very top, page up wraps so the last item becomes the top row.
					topIndex = count > 0 ? count - 1 : 0;
				}
				visibleStart = 1;
			}
			break;
		case -2: // down
			if (this.menuOpen) {
				// Menu lines are drawn with index 0 at the bottom, so moving down lowers menuIndex
				// and wraps to the top line, commands.size() - 2.
				this.menuIndex--;
				if (this.menuIndex < 0) {
					this.menuIndex = commands.size() - 2;
				}
			}
			else {
				// The highlight moves within the window until its last row, then the window
				// scrolls; past the last item both wrap to the first.
				if (visibleStart < visibleRows) {
					if (visibleStart + topIndex < count) {
						visibleStart++;
					}
					else {
						topIndex = 0;
						visibleStart = 1;
					}
				}
				else {
					if (visibleStart + topIndex < count) {
						topIndex++;
					}
					else {
						topIndex = 0;
						visibleStart = 1;
					}
				}
			}
			break;
		case -1: // up
			if (this.menuOpen) {
				this.menuIndex++;
				if (this.menuIndex > commands.size() - 2) {
					this.menuIndex = 0;
				}
				break;
			}
			moveUp();
			break;
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			// digit keys 1-9 select the matching visible row
			key-=48;
			// The digit becomes a row number, accepted only if that row holds an item: topIndex 4
			// with 6 items accepts 2 (item 5) but not 3.
			if (!this.menuOpen && key + topIndex <= count) {
				visibleStart = key;
				this.repaint();
				if (listType == 3) {
					if (listener != null && selectCommand != null) {
						listener.commandAction(selectCommand, this);
					}
				}
			}
			break;
		default:
			break;
		}
		this.repaint();
	}

	private void moveUp() {
		// Up moves the highlight, then scrolls, and from the first item wraps to the last item as
		// top row.
		if (visibleStart > 1) {
			visibleStart--;
			return;
		}
		if (topIndex > 0) {
			topIndex--;
			return;
		}
		topIndex = count > 0 ? count - 1 : 0;
		visibleStart = 1;
	}

	protected void paint(Graphics g) {
		int w = this.getWidth(); int h = this.getHeight();
		g.setColor(0xF8FCF8); // background
		g.fillRect(0, 0, w, h);
		g.setColor(0x48C0F8); // Title
		int y = 0;
		int itemHeight = defaultFont.getHeight() + 1;
		g.fillRect(0, y, w, itemHeight);
		g.setColor(0x48A4E0); // Selected item
		// The bar sits at row visibleStart with pitch itemHeight + 2, which lines up with rows
		// whose font has the default height.
		g.fillRect(0, itemHeight + (visibleStart - 1) * (itemHeight + 2), w, itemHeight + 2); // currently selected item
		g.setColor(0x00000); // title
		g.drawString(title, w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y = defaultFont.getHeight() + 1;
		// Rows stop once y reaches this limit, keeping the bottom strip for soft-key labels.
		int yl = h - (defaultFont.getHeight() << 1) + 4;
		int drawIndex;
		if (listType == 3) {
			drawIndex = topIndex;
			for (; drawIndex < count && y < yl; drawIndex++) {
				Font pFont = fonts[drawIndex];
				g.setFont(pFont);
				if (images[drawIndex] != null) {
					g.drawImage(images[drawIndex], 2, y, Graphics.TOP | Graphics.LEFT);
				}
				// Text is indented further when an image occupies the left edge.
				g.drawString(items[drawIndex], images[drawIndex] == null ? 5 : 23, y, Graphics.TOP | Graphics.LEFT);
				y += pFont.getHeight() + 3;
			}
		}
		else if(listType==1){
			drawIndex = topIndex;
			for (; drawIndex < count && y < yl; drawIndex++) {
				Font pFont = fonts[drawIndex];
				int fh; // font height
				fh = pFont.getHeight(); // Height for button
				g.setFont(pFont);
				// Radio circle, filled only for the item held in selectedIndex.
				g.drawArc(4, y + 4, fh-6, fh-6, 0, 360); // outline
				if(selectedIndex==drawIndex)
					g.fillArc(7, y + 7, fh-11, fh-11, 0, 360); // fill
				if (images[drawIndex] != null) {
					g.drawImage(images[drawIndex], (fh + 2), y, Graphics.TOP | Graphics.LEFT); // image
				}
				g.setColor(0x0); // text
				g.drawString(items[drawIndex], (+fh) + (images[drawIndex] == null ? 5 : 23), y, Graphics.TOP | Graphics.LEFT);
				y += fh + 3;
			}
		}
		else if (listType == 2) {
			drawIndex = topIndex;
			for (; drawIndex < count && y < yl; drawIndex++) {
				Font pFont = fonts[drawIndex];
				int fh; // font height
				fh = pFont.getHeight(); // Height for button
				g.setFont(pFont);
				g.drawRect(2, y + 2, fh - 4, fh - 4); // outline
				if (selected[drawIndex]) {
					g.setColor(0x00FF00); // checkmark
					g.drawLine(2, y + 6, fh/2, y + fh - 3);
					g.drawLine(fh - 2, y + 2, fh/2, y + fh -  3);
				}
				if (images[drawIndex] != null) {
					g.drawImage(images[drawIndex], (fh + 2), y, Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(0x0); // Normal item
				g.drawString(items[drawIndex], fh + (images[drawIndex] == null ? 5 : 23), y, Graphics.TOP | Graphics.LEFT);
				y += fh + 3;
			}
		}
		int helpIndex = h;
		int width=0;
		int cmdCount;
		// With the menu closed the left label reads "Меню" once there are more than two commands;
		// with it open the right label becomes "Назад".
		if ((cmdCount=commands.size()) > 0) {
			if (this.menuOpen == false) {
				if (cmdCount > 2) g.drawString("Меню", 0, h, Graphics.BOTTOM | Graphics.LEFT);
				else
					g.drawString(((Command) commands.elementAt(0)).getLabel(), 0, h, Graphics.BOTTOM | Graphics.LEFT);
				if (cmdCount > 1) {
					g.drawString(((Command) commands.elementAt(1)).getLabel(), w, h, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			else {
				if (cmdCount > 1) {
					g.drawString("Назад",w, h, Graphics.BOTTOM | Graphics.RIGHT);
				}
				// The pop-up is one line per command except command 1, as wide as the widest of
				// those labels, anchored at the bottom-left.
				int commandheight = (cmdCount - 1) * itemHeight;
				// evaluate menu width
				width = defaultFont.stringWidth(((Command) commands.elementAt(0)).getLabel());
				for (int i = 2; i < commands.size(); i++) {
					int commandWidth = defaultFont.stringWidth(((Command) commands.elementAt(i)).getLabel());
					if (commandWidth > width) {
						width = commandWidth;
					}
				}
				g.setColor(0x0);
				g.drawRect(0, h - commandheight - 2, width + 1, commandheight + 1);
				g.setColor(0xF8FCF8);
				g.fillRect(1, h - commandheight - 1, width, commandheight);
				g.setColor(0x1876E0);
				// Highlight is menuIndex lines above the bottom, matching the stacking below:
				// command 0 at the bottom, commands 2 upward.
				g.fillRect(1, h - menuIndex * itemHeight - itemHeight - 1, width, itemHeight);
				g.setColor(0);
				g.drawString(((Command) commands.elementAt(0)).getLabel(), 1, h - 1, Graphics.BOTTOM | Graphics.LEFT);
				helpIndex = h;
				for (int i = 2; i < commands.size(); i++) {
					helpIndex -= itemHeight;
					g.drawString(((Command) commands.elementAt(i)).getLabel(), 1, helpIndex, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}
		// Shows the focused item's 1-based position and the item count.
		g.drawString("["+(topIndex + visibleStart) + "," + count + "]", w / 2, h, Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	public void setTitle(String s){
		// A null title is ignored, keeping the screen title and the drawn title in step.
		if(s != null){
			super.setTitle(s);
			title = s;
		}
	}
}
