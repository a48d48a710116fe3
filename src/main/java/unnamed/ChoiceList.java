/*
 * Keeps a list of items, which may be text, commands, images, a clock or soft keys, and lays them
 * out inside its own rectangle. It paints the items with a background and a selection highlight,
 * and turns key and pointer input into selection and activation. Each item is an Object[] record:
 * slot 0 is the type Byte, slot 1 a live short[4] rect, slot 2 the data, slot 3 the action kind
 * Byte, slot 4 the enabled Boolean, and slot 5 an optional label. The expected order is to add the
 * items, set the bounds, call layoutItems and then paint. Until layout runs, every item rect is
 * zero-sized and paint skips it; input is handled through select, deselect and activate.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Image;

/**
 * 列表项选择组件类
 * 提供列表项选择和交互功能
 */
public final class ChoiceList {

    /**
     * 组件种类
     */
    public byte kind;
    
    /**
     * 布局类型
     */
    private byte layoutType;

    /**
     * 组件边界数组
     */
    short[] bounds;

    /**
     * 列表项数组
     */
    Object[] items;

    /**
     * 列表项数量
     */
    public byte itemCount;

    /**
     * 组件状态
     */
    public byte status;

    /**
     * 当前选中的索引，-1表示未选中
     */
    public byte selected;

    /**
     * 背景颜色
     */
    private int backColor;

    /**
     * The owner supplies the bottom bar, the current tab, key forwarding, messages and the
     * background painter used by the methods below.
     */
    private App owner;

    /**
     * 构造函数
     * @param owner 父容器
     * @param kind 组件种类
     * @param capacity 容量
     */
    public ChoiceList(App owner, int kind, int capacity) {
	// Status 2 makes paint and contains do nothing until setStatus(0) is called, because both of
	// them require status 0.
	this.status = 2;
	this.selected = -1;
	this.backColor = SettingsStore.colorTable[11];
	this.owner = owner;
	this.kind = (byte) kind;
	
	// Kind 1 maps to layout 0, a single row of measured widths. Kinds 2 and 4 map to layout 1, a
	// three-column grid driven by digit keys. Kind 3 and any unknown kind map to layout 2, one row
	// of equal cells. Kind 0 maps to layout 3, where items 0, 1 and 2 sit left, centre and right.
	switch (kind) {
	case 1:
	    this.layoutType = 0;
	    break;
	case 2:
	case 4:
	    this.layoutType = 1;
	    break;
	case 3:
	    this.layoutType = 2;
	    break;
	case 0:
	    this.layoutType = 3;
	    break;
	default:
	    this.layoutType = 2;
	}
	
	// The bounds hold x, y, width and height, written by setX, setY, setWidth and setHeight.
	this.bounds = new short[4];
	// addItemInternal doubles this array when it is full, so the capacity is only a starting size.
	this.items = new Object[capacity];
    }

    /**
     * 选择指定索引的项
     * @param index 索引
     */
    public final void select(int index) {
	// The index must be below itemCount. A negative index, such as -1 from
	// a tap that missed every item, leaves the selection unchanged; deselect is the way to clear
	// it.
	if (index >= 0 && index < this.itemCount) {
	    this.selected = (byte) index;
	    
	    // For kind 2 the selected item's label is also shown in the owner's bottom bar.
	    if (this.kind == 2) {
		this.refreshLabel(this.selected);
	    }
	}
    }

    /**
     * 刷新标签
     * @param index 索引
     */
    private void refreshLabel(int index) {
	// Record 1 of the bottom bar is edited in place: slot 0 gets a type Byte and slot 2 the text,
	// and then the bar is laid out again.
	Object[] data = this.owner.bottomBar.getItemRecord(1);
	
	// A negative index, as passed by deselect, puts the record back to type 1 with no text.
	if (index >= 0) {
	    byte selectedIndex = this.selected;
	    ChoiceList list = this;
	    String label = null;
	    
	    // Slot 5 exists only for items added with a non-empty label, for example through
	    // addTextItem.
	    if (this.items != null && selectedIndex < list.items.length) {
		label = (String) ((Object[]) list.items[selectedIndex])[5];
	    }
	    
	    data[0] = new Byte((byte) 6);
	    
	    StringBuffer text = new StringBuffer();
	    text.append(label);
	    text.append(" [");
	    
	    // In the alternate layout the bracket shows the character at the same position in the
	    // fixed nine-letter string. Otherwise it shows a 1-based number, so index 4 gives "[5]".
	    if (LocaleSupport.isAlternateLayout()) {
		text.append("RTYFGHVBN".substring(index, index + 1));
	    } else {
		text.append(index + 1);
	    }
	    
	    text.append("]");
	    data[2] = text.toString();
	} else {
	    data[0] = new Byte((byte) 1);
	    data[2] = null;
	}
	
	this.owner.bottomBar.layoutItems();
	this.owner.sendMessage(8);
    }

    /**
     * 取消选择
     * @return 是否成功取消
     */
    public final boolean deselect() {
	// The return value reports whether a valid selection existed, but the selection is cleared to
	// -1 in every case.
	boolean result = false;
	
	if (this.selected >= 0 && this.selected < this.itemCount) {
	    result = true;
	}
	
	this.selected = -1;
	
	if (this.kind == 2) {
	    this.refreshLabel(this.selected);
	}
	
	return result;
    }

    /**
     * 布局项目
     */
    public final void layoutItems() {
	int width = this.bounds[2];
	int height = this.bounds[3];
	int offsetX = 0;
	int offsetY = 0;
	int index = 0;
	
	// Widths are measured first, because layouts 0 and 3 place items by their measured widths.
	this.measureItems(width);
	
	if (this.layoutType == 0) {
	    // Each item starts where the previous one ended and takes the full component height.
	    for (int i = 0; i < this.itemCount; i++) {
		short[] bounds = this.getItemRect(i);
		this.setItemOrigin(i, offsetX, 0);
		this.setItemSize(i, bounds[2], height);
		offsetX += bounds[2];
	    }
	}
	
	if (this.layoutType == 2 || this.layoutType == 1) {
	    // Layout 2 puts every item in one row of equal cells. Layout 1 uses three columns, each a
	    // third of the height tall.
	    byte columns = (byte) (this.layoutType == 2 ? this.itemCount : 3);
	    int cellWidth = width / columns;
	    int cellHeight;
	    
	    if (this.layoutType == 2) {
		cellHeight = height;
	    } else {
		cellHeight = height / 3;
	    }
	    
	    // The remainder counters are pre-decremented, so a remainder of r widens only the first
	    // r-1 cells by one pixel. For example, a width of 101 over 3 columns gives cells of 34, 33
	    // and 33. The width counter is not reset per row, so only early cells get the extra pixel.
	    int widthRemainder = width % columns;
	    int heightRemainder = (this.layoutType == 2) ? 0 : (height % 3);
	    
	    // Whole rows of columns cells are assigned even past itemCount. For those indexes
	    // getItemRect returns null, so setItemOrigin and setItemSize skip them.
	    do {
		int currentHeight = cellHeight + (--heightRemainder > 0 ? 1 : 0);
		
		for (int i = 0; i < columns; i++) {
		    this.setItemOrigin(index, offsetX, offsetY);
		    int currentWidth = cellWidth + (--widthRemainder > 0 ? 1 : 0);
		    this.setItemSize(index, currentWidth, currentHeight);
		    index++;
		    offsetX += currentWidth;
		}
		
		offsetY += currentHeight;
		offsetX = 0;
	    } while (index < this.itemCount);
	} else if (this.layoutType == 3) {
	    // Layout 3 needs three items. Item 0 sits 5 pixels from the left and item 2 sits 5 pixels
	    // from the right. Item 1 is centred at (width - w + 1) / 2, so a width of 240 with w of 61
	    // gives x 90.
	    this.setItemOrigin(0, offsetX + 5, 0);
	    this.setItemSize(0, this.getItemRect(0)[2], height);
	    short[] bounds = this.getItemRect(2);
	    this.setItemOrigin(2, width - bounds[2] - 5, 0);
	    this.setItemSize(2, bounds[2], height);
	    bounds = this.getItemRect(1);
	    this.setItemOrigin(1, (width - bounds[2] + 1) / 2, 0);
	    this.setItemSize(1, bounds[2], height);
	}
    }

    /**
     * 测量项目
     * @param width 宽度
     */
    final void measureItems(int width) {
	for (int i = 0; i < this.itemCount; i++) {
	    short[] bounds = this.getItemRect(i);
	    // Padding stays 0 except for command items of type 5.
	    int padding = 0;
	    
	    switch (this.getItemType(i)) {
	    case 0:
	    case 6:
		bounds[2] = (short) 
		    (StringUtil.textWidth(App.colorScheme, 
                        (String) this.getItemData(i)) + padding);
		break;
		
	    case 2:
		// Image items get a measured width only in layout 0; in the other layouts layoutItems sets
		// their size.
		if (this.layoutType == 0) {
		    Image img = SettingsStore.getLargeImage(
                        (Integer) this.getItemData(i));
		    bounds[2] = (short) (img.getWidth() + padding);
		}
		break;
		
	    case 5:
		{
		    TaggedCommand item = 
                (TaggedCommand) this.getItemData(i);
		    
		    if (item == null) {
			break;
		    }
		    
		    if (DeviceProfile.isWide()) {
			padding += 16;
		    } else {
			padding += 8;
		    }
		    
		    bounds[2] = (short) 
			(StringUtil.textWidth(App.colorScheme,
                            item.getLabel()) + padding);
		    break;
		}
		
	    case 1:
		bounds[2] = (short) 
		    (StringUtil.textWidth(App.colorScheme, "00:00") 
                     + padding);
		break;
		
	    // A negative width marks a percentage of the leftover row width, to be resolved in the
	    // pass below.
	    case 3:
		if (DeviceProfile.isWide()) {
		    bounds[2] = -34;
		} else {
		    bounds[2] = -37;
		}
		break;
		
	    case 4:
		if (DeviceProfile.isWide()) {
		    bounds[2] = -60;
		} else {
		    bounds[2] = -63;
		}
		break;
	    }
	}
	
	// In layout 0, the measured positive widths are first subtracted from the row width, and what
	// remains is then shared among the percentage items.
	if (this.layoutType == 0) {
	    byte itemCount = this.itemCount;
	    int currentWidth = width;
	    int widthPercent = 100;
	    
	    for (int i = 0; i < this.itemCount; i++) {
		short[] bounds = this.getItemRect(i);
		
		if (bounds[2] > 0) {
		    currentWidth -= bounds[2];
		}
	    }
	    
	    for (int i = 0; i < this.itemCount; i++) {
		short[] bounds = this.getItemRect(i);
		
		if (bounds[2] < 0) {
		    bounds[2] = (short) -bounds[2];
		    // widthPercent falls by each percentage in turn, and the item takes the remainder
		    // minus the share still reserved for later items. For example, with 200 pixels left,
		    // -34 gives 200 - 66*200/100 = 68, leaving 132. A following -60 then gives 132 -
		    // 6*132/100 = 125.
		    bounds[2] = (short) 
			(currentWidth - 
                         (widthPercent -= bounds[2]) * currentWidth / 100);
		    currentWidth -= bounds[2];
		}
	    }
	}
    }

    /**
     * 创建缩进矩形
     * @param original 原始矩形
     * @param padding1 左内边距
     * @param padding2 右内边距
     * @param padding3 上内边距
     * @param padding4 下内边距
     * @return 缩进后的矩形
     */
    private static short[] inset(short[] original, int padding1, int padding2, 
				 int padding3, int padding4) {
	// Left and top move the origin; width shrinks by left plus right, and height by top plus
	// bottom. For example, (10,20,50,30) inset by 2,4,2,2 gives (12,22,44,26).
	short[] result = new short[4];
	result[0] = (short) (original[0] + padding1);
	result[1] = (short) (original[1] + padding3);
	result[2] = (short) (original[2] - padding2 - padding1);
	result[3] = (short) (original[3] - padding3 - padding4);
	return result;
    }

    /**
     * 绘制组件
     * @param g 图形对象
     */
    public final void paint(OffsetGraphics g) {
	// A hidden component, or one with no area, paints nothing.
	if (this.status != 0 || this.bounds[3] <= 0 || this.bounds[2] <= 0) {
	    return;
	}
	
	// This save is paired with the restore at the end of the method, and the second font save
	// below is paired with the restore after the background switch.
	g.saveFontState();
	g.saveClip();
	g.setClipRect(this.bounds[0], this.bounds[1],
		      this.bounds[2], this.bounds[3]);
	
	// The caller's origin is kept so it can be restored after the items, which are painted
	// relative to the component's top-left corner.
	int originX = g.originX;
	int originY = g.originY;
	g.setOrigin(this.bounds[0], this.bounds[1]);
	
	g.saveFontState();
	g.setColor(this.backColor);
	
	// 填充背景
	switch (this.kind) {
	// Kind 1 draws two top lines with colours 162 and 163, then colour bands from row 2 downward.
	case 1:
	    for (int i = 0; SettingsStore.colorTable != null && 
		     i < 2; i++) {
		g.setColor(SettingsStore.colorTable[i + 162]);
		g.drawLine(0, i, 
			   this.bounds[2] - 1, i);
	    }
	    g.fillColorBands(SettingsStore.colorTable, 
			     0, 2, this.bounds[2], this.bounds[3], 
			     152, 10);
	    break;
	    
	case 2:
	case 4:
	    g.fillFramedRect(0, 0, this.bounds[2], this.bounds[3], 
			     SettingsStore.colorTable[421], 
			     SettingsStore.colorTable[426], 1);
	    g.setColor(SettingsStore.colorTable[427]);
	    g.drawLine(2, 1, this.bounds[2] - 3, 1);
	    break;
	    
	case 0:
	case 3:
	    // These locals hold the reverse of their names: height is the component width and width is
	    // its height.
	    int height = this.bounds[2];
	    int width = this.bounds[3];
	    
	    if (width != 0) {
		Image img;
		
		g.saveClip();
		g.setClipRect(0, 0, height, width);
		
		if (App.icons[1] != null) {
		    img = App.icons[1];
		} else {
		    img = null;
		}
		
		// 缓存的背景图不存在或高度不符时重新生成
		if (img == null || img.getHeight() != width || 
		    App.icons[1] == null) {
		    int[] colorArray = SettingsStore.colorTable;
		    Image tabImage = ResourceCache.getImage(38);
		    int totalWidth = tabImage.getWidth();
		    Image bgImage = Image.createImage(height, width);
		    OffsetGraphics bgGraphics = 
			new OffsetGraphics(bgImage.getGraphics());
		    
		    bgGraphics.setColor(colorArray[11]);
		    bgGraphics.fillRect(0, 0, height, width);
		    
		    for (int x = 0; x < height; x += totalWidth) {
			bgGraphics.drawImage2(tabImage, x, 0, 20);
		    }
		    
		    bgGraphics.setColor(colorArray[12]);
		    bgGraphics.drawLine(0, width - 1, height, width - 1);
		    App.icons[1] = bgImage;
		}
		
		g.drawImage2(App.icons[1], 0, 0, 20);
		g.restoreClip();
	    }
	    break;
	    
	default:
	    g.fillRect(0, 0, this.bounds[2], this.bounds[3]);
	    break;
	}
	
	g.restoreFontState();

	// 绘制各项目
	for (int i = 0; i < this.itemCount; i++) {
	    int type = this.getItemType(i);
	    short[] origin = this.getItemRect(i);
	    
	    // Items with no positive size, such as zero rects before layout or unresolved percentage
	    // widths, are skipped.
	    if (origin[2] <= 0 || origin[3] <= 0) {
		continue;
	    }
	    
	    if (this.selected == i) {
                g.saveFontState();
                g.saveClip();
		
                int x = origin[0];
                int y = origin[1];
		
                // Kind 0 highlights only command items that have data, inset 2 pixels top and
                // bottom. Kind 3 insets the highlight by 2 pixels on every side.
                switch (this.kind) {
                case 0:
                    if (this.getItemType(i) == 5 && this.getItemData(i) != null) {
                        g.fillBandsSingle(x, 
                                              y + 2, 
                                              origin[2], 
                                              origin[3] - 4, 
                                              SettingsStore.colorTable[466]);
                    }
                    break;
		    
                case 3:
                    g.fillBands(x + 2, y + 2, 
                                    origin[2] - 4, origin[3] - 4, 
                                    new int[] {SettingsStore.colorTable[418]}, 
                                    0, 1, false);
                    break;
                }
		
                g.restoreFontState();
                g.restoreClip();
            }

            // 绘制项目内容
            switch (type) {
            case 0:
            case 5:
                String text = null;
		
                // Type 0 data is the text itself, while type 5 takes the label of its command; a
                // null command draws nothing.
                if (type == 0) {
                    text = (String) this.getItemData(i);
                } else {
                    TaggedCommand item = 
                        (TaggedCommand) this.getItemData(i);
		    
                    if (item != null) {
                        text = item.getLabel();
                    }
                }
		
                if (text != null) {
                    g.setFontStyle(App.colorScheme);
                    g.setColor(SettingsStore.colorTable[15]);
                    g.drawAlignedText(text, 
                                          origin[0], origin[1], 
                                          origin[2], origin[3], 2, 2);
                }
                break;

            case 6:
                String labelText = (String) this.getItemData(i);

                if (labelText != null) {
                    g.setFontStyle(App.colorScheme);
                    g.setColor(SettingsStore.colorTable[418]);
                    g.drawAlignedText(labelText, 
                                          origin[0], origin[1],
                                          origin[2], origin[3], 2, 2);
                }
                break;

            case 1:
                // The clock is not drawn while the input manager is enabled. Its text is a static
                // cache shared by every instance.
                if (!App.getInstance().inputManager.isEnabled()) {
                    long currentTime;
		    
                    // 每分钟最多更新一次时间文本
                    if ((currentTime = System.currentTimeMillis()) 
                        - StringUtil.lastTickTime > 60000L) {
                        StringUtil.lastTickTime = currentTime;
                        StringUtil.cachedTime = StringUtil.computeTime();
                    }

                    g.setFontStyle(App.colorScheme);
                    g.setColor(SettingsStore.colorTable[15]);
                    g.drawAlignedTextInClip(StringUtil.cachedTime, 
                                                   origin[0], origin[1], 
                                                   origin[2], origin[3], 2, 2);
                }
                break;

            case 2:

                // In kinds 2 and 4 each grid tile gets margins by column and row. Outer columns
                // get 8 pixels on their outer side and the middle column gets 4 on both sides.
                // Rows get 5/1, 3/3 and 1/5 at top and bottom, so item 4 is inset by 4, 4, 3 and
                // 3.
                if (this.kind == 2 || this.kind == 4) {
		    
                    g.saveFontState();
                    g.saveClip();
		    
                    int padTop = 0, padLeft = 0, padRight = 0, padBottom = 0;
                    int col = i % 3, row = i / 3;
		    
                    switch (col) {
                    case 0:
                        padLeft = 8;
                        break;

                    case 1:
                        padLeft = 4;
                        padRight = 4;
                        break;

                    case 2:
                        padRight = 8;
                    }

                    switch (row) {
                    case 0:
                        padTop = 5;
                        padBottom = 1;
                        break;

                    case 1:
                        padTop = 3;
                        padBottom = 3;
                        break;

                    case 2:
                        padTop = 1;
                        padBottom = 5;
                        break;
                    }

                    origin = inset(origin, padLeft, padRight, padTop, padBottom);
                    g.setClipRect(origin[0], origin[1], origin[2], origin[3]);

                    int borderTop = SettingsStore.colorTable[417];
                    int gradientStart = SettingsStore.colorTable[418];
                    int gradientEnd = SettingsStore.colorTable[419];
                    int borderBottom = SettingsStore.colorTable[420];
		    
                    boolean isEnabled = this.isEnabledItem(i);
                    byte drawMode = 0;
		    
                    // Any kind other than 4 always allows the selected fill, while kind 4 allows
                    // it only for enabled items. Otherwise the tile gets the two-colour frame plus
                    // a line one pixel below its top.
                    if (this.kind != 4 || this.kind == 4 && isEnabled) {
                        drawMode = 1;
                    }

                    if (this.selected == i && drawMode != 0) {
                        g.fillFramedRect(origin[0], origin[1], 
                                             origin[2], origin[3], 
                                             gradientStart, gradientStart, 0);
                    } else {
                        g.fillFramedRect(origin[0], origin[1], 
                                             origin[2], origin[3], 
                                             borderTop, gradientEnd, 0);
                        g.setColor(borderBottom);
                        g.drawLine(origin[0] + 1, 
                                       origin[1] + 1, 
                                       origin[0] + origin[2] - 2, 
                                       origin[1] + 1);
                    }

                    g.restoreClip();
                    g.restoreFontState();
                }

                int imageId = (Integer) this.getItemData(i);

                // Ids above 16 name a whole image that is centred in the item. Smaller ids select
                // an 18x18 cell of image 103.
                if (imageId > 16) {
                    Image img = SettingsStore.getLargeImage(imageId);

                    // Disabled items are drawn in grayscale.
                    if (!this.isEnabledItem(i)) {
                        img = StringUtil.grayscale(img);
                    }

                    origin = centerRect(origin, img.getWidth(), img.getHeight());
                    g.drawImage2(img, origin[0], origin[1], 20);
                } else {
                    // 小图标编号对应图标条中的 18x18 区块
                    int scrollOffset = 0;
                    Image img = SettingsStore.getLargeImage(103);

                    if (!this.isEnabledItem(i)) {
                        img = StringUtil.grayscale(img);
                    }

                    origin = centerRect(origin, 18, 18);
                    // The strip is offset by imageId*18, so id 3 in a cell at x 40 gives an offset
                    // of -14.
                    scrollOffset = origin[0] - imageId * 18;
                    g.drawImageClipped(img, 
                                           origin[0], origin[1], 
                                           18, 18,
                                           scrollOffset, origin[1]);
                }

                // Image id 3 gets an extra overlay from image 91, using 5x5 cells chosen by the
                // main menu's entry count. The offset dotX - n*5 picks cell n.
                if (imageId == 3) {
                    int tabCount = WebClient.mainMenu.entries.size();
                    int lastTabDotOffset = tabCount % 9;
                    int extraOffset = 0;

                    if (tabCount >= 10) {
                        extraOffset = 5;
                    }

                    int dotX = origin[0] + 9;
                    int dotY = origin[1] + 8;
                    Image dotImg = SettingsStore.getLargeImage(91);

                    g.drawImageClipped(dotImg, dotX, dotY,
                                           5, 5, dotX - tabCount * 5, dotY);
                    // With ten or more entries and a non-zero count mod 9, two cells are drawn at
                    // dotX-3 and dotX+2. For 12 entries the remainder is 3, so both draws use cell
                    // 1.
                    if (tabCount >= 10 && lastTabDotOffset > 0) {
                        g.drawImageClipped(dotImg, 
                                               dotX - 3, dotY,
                                               5, 5,
                                               dotX - 3 - 5, dotY);
                        g.drawImageClipped(dotImg, dotX - 3 + extraOffset, dotY,
                                               5, 5, dotX - 3 - (lastTabDotOffset - 2) * 5, dotY);
                    } else {
                        g.drawImageClipped(dotImg, dotX, dotY,
                                               5, 5, dotX - tabCount * 5, dotY);
                    }
                }
                break;

            case 3:
            case 4:
                this.paintSoftKey(g, origin, type, i);
                break;

            default:
                break;
            }
        }

        // This pass runs after the items with the caller's origin restored, so it uses the
        // component's own bounds. It tiles the icon in mode one on touch devices, and otherwise
        // calls the owner's background painter.
        g.setOrigin(originX, originY);
        Image bgImg;
        if (SettingsStore.isModeOne() && DeviceProfile.isTouchEnabled()) {
            bgImg = App.getIcon();
            g.fillTiledImage(bgImg, this.bounds[0], this.bounds[1],
            		this.bounds[2], this.bounds[3], 20);
        } else {
            owner.paintBackground(g, this.bounds[0], this.bounds[1],
            		this.bounds[2], this.bounds[3]);
        }

        g.restoreClip();
        g.restoreFontState();
    }

    private void paintSoftKey(OffsetGraphics g, short[] origin, int type, int index) {
        Image img = null;
        String label = null;
        short[] buttonRect = null;
        // Type 3 shows the settings icon with string 241. Type 4 shows the current tab's title, or
        // string 30 when the title is null, with the current page's icon. If there is no tab or
        // page, both the label and the image stay null.
        if (type == 3) {
            buttonRect = inset(origin, 2, 4, 2, 2);
            img = App.getInstance().getSettings().getIcon();
            label = ResourceCache.getString(241);
        } else if (type == 4) {
            buttonRect = inset(origin, 5, 2, 2, 2);
            Pane t = this.owner.getCurrentTab();
            Page i = t != null ? t.getCurrentItem() : null;
            if (t != null && i != null) {
                label = t.getTitle();
                if (label == null) {
                    label = ResourceCache.getString(30);
                }
                img = t.getCurrentItem().getIcon();
            }
        }
		
		// The selected soft key uses background colour 425 and others use 294. The label starts
		// where the image ends, and its width shrinks by that offset.
		int startX = paintImageButton(g, img, buttonRect[0], buttonRect[1], buttonRect[2], buttonRect[3],
			SettingsStore.colorTable[index == this.selected ? 425 : 294]);
		g.setColor(SettingsStore.colorTable[293]);
		g.setFontStyle(App.colorScheme);
		g.drawWrappedText(label, startX, buttonRect[1],
				buttonRect[2] - (startX - buttonRect[0]), buttonRect[3],
				1, 2, "...", true, 0);
    }

    /**
     * 处理按键事件
     * @param keyCode 按键码
     * @param modifier 修饰符
     * @param flags 标志数组
     * @return 是否处理了事件
     */
    public final boolean onKeyEvent(int keyCode, int modifier, int[] flags) {
	// handled starts true, so a matched case that sets nothing still reports the key as handled.
	// Flag 4 is set on entry and cleared again by the paths that decline the key.
	boolean handled = true;
	flags[0] |= 4;
	boolean isValidSelection = this.selected >= 0 && 
	    this.itemCount > 0 && this.selected < this.itemCount;
	
	// With no valid selection, flag 2 makes the key select item 0 and consume the key, clearing
	// flag 2. Without flag 2 the key is declined and flag 1 is set.
	if (!isValidSelection) {
	    if (StringUtil.hasFlag(flags[0], 2)) {
		this.select(0);
		flags[0] = StringUtil.clearBit(flags[0], 2);
		handled = true;
	    } else {
		flags[0] |= 1;
		flags[0] = StringUtil.clearBit(flags[0], 4);
		handled = false;
	    }
	    
	    return handled;
	}
	
	int itemIndex;
	
	switch (keyCode) {
	case 1:
	case 50:
	case 116:
	    // In the grid, codes 50 and 116 select and activate item 1. Other codes move up a row, or,
	    // from the first row with flag 1 set, set flag 2 and deselect.
	    if (this.layoutType == 1) {
		if (keyCode == 50 || keyCode == 116) {
		    itemIndex = 1;
		    select(itemIndex);
		    this.activate(this.selected);
		} else if (this.selected >= 3) {
		    itemIndex = this.selected - 3;
		    select(itemIndex);
		} else if (StringUtil.hasFlag(flags[0], 1)) {
		    flags[0] |= 2;
		    this.deselect();
		}
		
		handled = true;
	    }
	    
	    if (this.kind == 1 && StringUtil.hasFlag(flags[0], 1)) {
		flags[0] |= 2;
		this.deselect();
		handled = true;
	    }
	    break;
	    
	case 2:
	case 5:
	case 52:
	case 54:
	case 102:
	case 104:
	    // In the grid, codes 52 and 102 jump to item 3 and codes 54 and 104 jump to item 5. So
	    // there only codes 2 and 5 reach the cycling below.
	    if (this.layoutType == 1 && (keyCode == 52 || keyCode == 102)) {
		select(3);
		this.activate(this.selected);
		handled = true;
	    } else if (this.layoutType == 1 && 
		       (keyCode == 54 || keyCode == 104)) {
		select(5);
		this.activate(this.selected);
		handled = true;
	    } else {
		int startIndex = 0;
		
		// The grid cycles only within the current row; for example, selection 4 gives indexes 3 to
		// 5. The other layouts cycle over the whole list.
		if (this.layoutType == 1) {
		    startIndex = this.selected / 3 * 3;
		}
		
		int endIndex = this.itemCount;
		
		if (this.layoutType == 1) {
		    endIndex = (this.selected / 3 + 1) * 3;
		}
		
		endIndex--;
		int direction = (keyCode == 52 || keyCode == 2) ? -1 : 1;
		int nextIndex = this.selected;
		
		// 在当前行内循环查找下一个可用项
		for (int i = startIndex; i < endIndex; i++) {
		    nextIndex += direction;
		    
		    if (nextIndex < startIndex) {
			nextIndex = endIndex;
		    } else if (nextIndex > endIndex) {
			nextIndex = startIndex;
		    }
		    
		    if (this.isEnabledItem(nextIndex)) {
			break;
		    }
		}
		
		select(nextIndex);
		
		handled = true;
	    }
	    break;
	    
	case 6:
	case 56:
	case 98:
	    // In the grid, codes 56 and 98 select and activate item 7; other codes move down a row
	    // when that index exists.
	    if (this.layoutType == 1) {
		if (keyCode == 56 || keyCode == 98) {
		    itemIndex = 7;
		    select(itemIndex);
		    this.activate(this.selected);
		    handled = true;
		} else {
		    itemIndex = 3 + this.selected;
		    
		    if (itemIndex < this.itemCount) {
			select(itemIndex);
			handled = true;
		    }
		}
	    }
	    
	    // For kind 1 this key always deselects and sets flag 2, but it clears flag 4 while still
	    // reporting the key as handled.
	    if (this.kind == 1) {
		flags[0] |= 2;
		this.deselect();
		flags[0] = StringUtil.clearBit(flags[0], 4);
		handled = true;
	    }
	    break;
	    
	case 8:
	case 53:
	case 103:
	    // Code 8 counts only with modifier 2 and when App.lastIndex is also 8; the pointer handler
	    // sets that value for kind 0. In the grid, codes 53 and 103 first select item 4.
	    if (keyCode != 8 || (modifier == 2 && 
				 keyCode == App.lastIndex)) {
		if (this.layoutType == 1 && 
		    (keyCode == 53 || keyCode == 103)) {
		    itemIndex = 4;
		    
		    select(itemIndex);
		}
		
		this.activate(this.selected);
		handled = true;
	    }
	    break;
	    
	case 49:
	case 114:
	    // These direct picks apply only to the grid. In other layouts the key is left untouched
	    // yet still reported as handled.
	    if (this.layoutType == 1) {
		select(0);
		this.activate(this.selected);
		handled = true;
	    }
	    break;
	    
	case 51:
	case 121:
	    if (this.layoutType == 1) {
		select(2);
		this.activate(this.selected);
		handled = true;
	    }
	    break;
	    
	case 55:
	case 118:
	    if (this.layoutType == 1) {
		select(6);
		this.activate(this.selected);
		handled = true;
	    }
	    break;
	    
	case 57:
	case 110:
	    if (this.layoutType == 1) {
		select(8);
		this.activate(this.selected);
		handled = true;
	    }
	    break;
	    
	default:
	    flags[0] = StringUtil.clearBit(flags[0], 4);
	    handled = false;
	}
	
	return handled;
    }

    /**
     * 激活项目
     * @param index 索引
     * @return 是否成功激活
     */
    public final boolean activate(int index) {
		// A negative index or a disabled item activates nothing and returns false. Out-of-range
		// indexes fail the enabled check.
		if (index < 0 || !this.isEnabledItem(index)) {
		    return false;
		}
		
		byte action;
		
		// A kind of -1 means the item has no action. Every other kind returns true, whether it is
		// handled here or dispatched to the app.
		if ((action = this.getItemKind(index)) != -1) {
		    boolean handled;
		    
		    switch (action) {
		    case 104:
		    	if (App.isStateThree()) {
		    		MenuScreen.getInstance().hide();
		    	}
		    	
		        // Kind 104 forwards 2 when the bottom bar's status is 0 and 0 otherwise, after
		        // hiding the menu if the app is in state three.
		        this.owner.onKeyPressed2(this.owner.bottomBar.status == 0 ? 2 : 0);
		        handled = true;
		        break;
		    // Kind -86 toggles the menu screen: it hides it in state three, and otherwise forwards
		    // 2 and shows it.
		    case -86:
		    	if (App.isStateThree()) {
		    		MenuScreen.getInstance().hide();
		    	} else {
		    		this.owner.onKeyPressed2(2);
		    		MenuScreen.getInstance().show();
		    	}
		    	
		        handled = true;
		        break;
		
		    case -83:
		        this.owner.getCurrentTab().reset();
		        this.owner.sendMessage(2359418);
		        handled = true;
		        break;
		
		    default:
		        // Unlisted kinds forward 2 to the owner and then reach App.dispatchAction.
		        this.owner.onKeyPressed2(2);
		        handled = false;
		    }
		    
		    if (!handled) {
		        App.getInstance().dispatchAction(action);
		    }
		    
		    return true;
		}
		
		return false;
    }

    /**
     * 处理指针事件
     * @param event 事件类型
     * @param x X坐标
     * @param y Y坐标
     * @return 是否处理了事件
     */
    public final boolean onPointerEvent(int event, int x, int y) {
    	boolean handled = false;
    	// Coordinates are made local to the component, and the first item rect containing the
    	// point wins. A miss leaves index at -1.
    	if (contains(x, y)) {
    		x -= this.bounds[0];
    		y -= this.bounds[1];
    		int index = -1;
    		
    		if (this.items != null && this.itemCount > 0) {
    			for (int i = 0; i < this.itemCount; i++) {
    				short[] bounds = this.getItemRect(i);
    				if (StringUtil.containsPoint(x, y, bounds[0], bounds[1],
    						bounds[2], bounds[3])) {
    					index = i;
    					break;
    				}
    			}
    		}
    		
    		// Events 0 and 1 only move the selection. Event 2 clears it and then acts by kind; any
    		// other event returns false.
    		switch (event) {
    		case 0:
    		case 1:
    			this.select(index);
    			handled = true;
    			break;
    			
    		case 2:
    			this.deselect();
    			
    			switch (this.kind) {
    			case 4:
    				if (index >= 0 && this.isEnabledItem(index)) {
    					this.owner.onKeyPressed2(2);
    					this.owner.sendMessage(112);
    					this.activate(index);
    				}
    				break;
    				
    			// For kind 0 command items, the first item is sent as a release of -6 and the last
    			// as -7. The second is sent as 8, with lastIndex set so onKeyEvent accepts it.
    			// With two items, index 1 is the last, so it takes the -7 path.
    			case 0:
    				if (this.getItemType(index) == 5) {
    					if (index == 0) {
    						App.lastIndex = -6;
    						this.owner.onKeyReleased(-6);
    					} else if (index == this.itemCount - 1) {
    						// Key -7 is also pressed first only when the app can go back;
    						// otherwise only lastIndex is recorded before the release.
    						if (App.canGoBack())
    							this.owner.onKeyPressed(-7);
    						else
    							App.lastIndex = -7;
    						this.owner.onKeyReleased(-7);
    					} else if (index == 1) {
    						App.lastIndex = 8;
    						this.owner.onKeyReleased(8);
    					}
    				}
    				break;
    				
    			default:
    				this.activate(index);
    				break;
    			}
    			handled = true;
    		}
    	}
    	
    	return handled;
    }

    /**
     * 检查点是否在组件内
     * @param x X坐标
     * @param y Y坐标
     * @return 是否包含该点
     */
    public final boolean contains(int x, int y) {
	// Hidden components never contain a point, so pointer events pass through them.
	if (this.status == 0 && 
	    StringUtil.containsPoint(x, y, this.bounds[0], 
			     this.bounds[1], this.bounds[2], 
			     this.bounds[3])) {
	    return true;
	}
	
	return false;
    }

    /**
     * 设置状态
     * @param status 状态值
     * @return 是否状态发生变化
     */
    public final boolean setStatus(int status) {
	// The return value is true only when the status actually changes.
	if (this.status != status) {
	    this.status = (byte) status;
	    return true;
	}
	
	return false;
    }

    /**
     * 获取指定索引项的矩形
     * @param index 索引
     * @return 矩形数组
     */
    public final short[] getItemRect(int index) {
	if (this.items != null && index >= 0 && index < this.itemCount) {
	    // The returned array is the item's own rect, so measureItems, setItemSize and
	    // setItemOrigin edit it in place.
	    return (short[]) ((Object[]) this.items[index])[1];
	}
	
	return null;
    }

    /**
     * 检查指定索引项是否可用
     * @param index 索引
     * @return 是否可用
     */
    private boolean isEnabledItem(int index) {
		
		Object[] item;
		// Indexes past the array length, empty slots above itemCount and records without slot 4
		// all count as disabled. The cycling in onKeyEvent relies on this.
		if ((item = (Object[]) this.getItemRecord(index)) != null) {
		    if (item.length - 1 >= 4) {
		    	return (Boolean) item[4];
		    }
		}
		return false;
    }

    /**
     * 设置宽度
     * @param width 宽度值
     */
    public final void setWidth(int width) {
	this.bounds[2] = (short) width;
    }

    /**
     * 设置高度
     * @param height 高度值
     */
    public final void setHeight(int height) {
	this.bounds[3] = (short) height;
    }

    /**
     * 设置X坐标
     * @param x X坐标值
     */
    public final void setX(int x) {
	this.bounds[0] = (short) x;
    }

    /**
     * 设置Y坐标
     * @param y Y坐标值
     */
    public final void setY(int y) {
	this.bounds[1] = (short) y;
    }

    /**
     * 设置项目位置
     * @param index 索引
     * @param x X坐标
     * @param y Y坐标
     */
    private void setItemOrigin(int index, int x, int y) {
	// getItemRect returns null for indexes outside the item count, so such indexes are ignored.
	short[] bounds = this.getItemRect(index);
	
	if (bounds != null) {
	    bounds[0] = (short) x;
	    bounds[1] = (short) y;
	}
    }

    /**
     * 设置项目大小
     * @param index 索引
     * @param width 宽度
     * @param height 高度
     */
    private void setItemSize(int index, int width, int height) {
	short[] bounds = this.getItemRect(index);
	
	if (bounds != null) {
	    bounds[2] = (short) width;
	    bounds[3] = (short) height;
	}
    }

    /**
     * 添加项目内部方法
     * @param type 项目类型
     * @param data 数据
     * @param label 标签
     * @param kind 种类
     */
    private void addItemInternal(int type, Object data, String label, int kind) {
	
	Object[] item;
	
	// Only a non-empty label adds slot 5; refreshLabel reads that slot.
	if (StringUtil.isNotEmpty(label)) {
	    item = new Object[6];
	    item[5] = label;
	} else {
	    item = new Object[5];
	}
	
	item[0] = new Byte((byte) type);
	item[1] = new short[] { 0, 0, 0, 0 };
	item[2] = data;
	item[3] = new Byte((byte) kind);
	// Every new item starts enabled.
	item[4] = new Boolean(true);
	
	// When the array is full its capacity doubles, for example from 4 to 8 slots, before the item
	// is stored.
	if (this.itemCount >= this.items.length) {
	    Object[] newItems = new Object[this.items.length << 1];
	    System.arraycopy(this.items, 0, newItems, 0, this.items.length);
	    this.items = newItems;
	}
	
	this.items[this.itemCount++] = item;
    }

    /**
     * 添加项目
     * @param type 项目类型
     * @param data 数据
     * @param kind 种类
     */
    public final void addItem(int type, Object data, int kind) {
	this.addItemInternal(type, data, null, kind);
    }

    /**
     * 添加菜单命令项目
     * @param item 菜单命令
     */
    public final void addMenuItem(TaggedCommand item) {
	// Command items use type 5, and the command's priority serves as their action kind for
	// activate.
	this.addItem(5, item, item.priority);
    }

    /**
     * 添加带标签的图片项目
     * @param index 图片编号
     * @param text 标签文本
     * @param kind 种类
     */
    public final void addTextItem(int index, String text, int kind) {
	// Image items store the image id boxed as an Integer, and the text becomes the label slot.
	this.addItemInternal(2, new Integer(index), text, kind);
    }

    /**
     * 获取项目类型
     * @param index 索引
     * @return 类型值
     */
    private int getItemType(int index) {
	// The check is against the array length, not itemCount; out-of-range indexes, including -1
	// from a missed tap, return -1.
	if (index >= 0 && this.items != null && index < this.items.length) {
	    return ((Byte) ((Object[]) this.items[index])[0]).byteValue();
	} else {
	    return -1;
	}
    }

    /**
     * 获取项目数据
     * @param index 索引
     * @return 数据对象
     */
    public final Object getItemData(int index) {
	if (this.items == null || index >= this.items.length) {
	    return null;
	}
	
	return ((Object[]) this.items[index])[2];
    }

    /**
     * 获取项目记录
     * @param index 索引
     * @return 记录对象
     */
    public final Object[] getItemRecord(int index) {
	if (this.items == null || index >= this.items.length) {
	    return null;
	}
	
	return (Object[]) this.items[index];
    }

    /**
     * 获取项目种类
     * @param index 索引
     * @return 种类值
     */
    private byte getItemKind(int index) {
	if (this.items == null || index >= this.items.length) {
	    return -1;
	}
	
	return ((Byte) ((Object[]) this.items[index])[3]).byteValue();
    }

    /**
     * 获取指定种类的索引
     * @param kind 种类
     * @return 索引值，-1表示未找到
     */
    public final int indexOfKind(byte kind) {
	byte count = this.itemCount;
	
	// The first item whose action kind matches wins, and -1 is returned when none matches.
	for (int i = 0; i < count; i++) {
	    if (kind == this.getItemKind(i)) {
		return i;
	    }
	}
	
	return -1;
    }

    /**
     * 设置项目是否可用
     * @param index 索引
     * @param enabled 是否可用
     */
    public final void setItemEnabled(int index, boolean enabled) {
	((Object[]) this.getItemRecord(index))[4] = new Boolean(enabled);
    }

    /**
     * 在矩形内居中放置指定大小的矩形
     * @param container 容器矩形
     * @param width 宽度
     * @param height 高度
     * @return 居中后的矩形
     */
    private static short[] centerRect(short[] container, int width, int height) {
	short x = container[0];
	short y = container[1];
	short containerWidth = container[2];
	short containerHeight = container[3];
	short[] result = new short[4];
	
	// The inner rect is centred only when it fits; otherwise all four values stay 0. A container
	// of (10,10,40,30) with 18x18 gives (21,16,18,18).
	if (width <= containerWidth && height <= containerHeight) {
	    int deltaX = containerWidth - width >> 1;
	    int deltaY = containerHeight - height >> 1;
	    result[0] = (short) (x + deltaX);
	    result[1] = (short) (y + deltaY);
	    result[2] = (short) width;
	    result[3] = (short) height;
	}
	
	return result;
    }

    /**
     * 绘制图片按钮
     * @param g 图形对象
     * @param img 图片
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param bgColor 背景颜色
     * @return 返回图片右侧文本起始X坐标
     */
    private static int paintImageButton(OffsetGraphics g, Image img, int x, int y, int width, int height, int bgColor) {
	// Without an image, the text starts 5 pixels in from x. With an image it starts 5 pixels past
	// the image, so x 12 with a 16-pixel image gives 38.
	int centerX = x;

	g.saveFontState();
	g.fillFramedRect(x, y, width, height, bgColor, 
		SettingsStore.colorTable[295], 1);
	
	// Any exception while drawing the image is swallowed, so the text still starts at the position
	// computed so far.
	try {
	    if (img != null) {
		g.saveClip();
		g.setClipRect(x, y, width, height);
		
		int imgY = y + (height - img.getHeight() >> 1);
		g.drawImageWithOverlay(img, App.getIcon(), 
                    x + 5, imgY, 20);
		int imgWidth = img.getWidth();
		centerX = x + 5 + imgWidth;
		g.restoreClip();
	    }
	} catch (Exception e) {
	}
	
	g.restoreFontState();
	return centerX + 5;
    }
}
