/*
 * Drives a drop-down panel at the top of the screen in one of two modes. Mode 0 shows an address
 * editor over a list of completions taken from two built-in lists, saved URLs, tags, recent items
 * and bookmarks. Mode 1 shows a strip of selectable tabs above the editor, with a list of
 * suggestion and history rows below it. open lays out the panel and starts the shared TextEditor;
 * paint draws it and, on the first frame after layout, computes the mode 0 matches. setText,
 * handleKey and handlePointer then move the selection, scroll the list and show the chosen
 * completion as the editor's composing text. The class is a singleton, and its rectangles, row
 * lists and selection indexes are only meaningful between an active open and close, which drops
 * them again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SuggestionMenu {
   private App app = App.getInstance();
   private static SuggestionMenu instance = null;
   private TextEditor input = null;
   private boolean active = false;
   /**
    * Selects the behaviour everywhere: 0 uses the sectioned entries list, 1 uses pageItems and
    * visibleItems.
    */
   private byte mode = 0;
   /**
    * Panel rectangle as x, y, width, height; paint clips and fills it, and the list area begins
    * below the editor inside it.
    */
   private short[] bounds;
   /**
    * Editor box as x, y, width, height; pointer events inside it are left to the editor by
    * handlePointer.
    */
   private short[] innerBounds;
   /**
    * List rectangle under the editor; its height stays 0 from layout until paintScrollbar sizes it
    * to the rows that fit.
    */
   private short[] listBounds;
   private int styleId = -1;
   /**
    * Text the mode 0 matches were last computed for; the search row quotes it and type 2 rows are
    * shown appended to it.
    */
   public String prefix = null;
   public String text = null;
   /**
    * Text from the previous setText call, kept only to tell whether the new text got longer.
    */
   private String lastText = null;
   private int rowHeight;
   /**
    * Set by an active layout so the next paint computes the first matches and commits app state
    * once.
    */
   private boolean dirty = false;
   /**
    * False when more rows exist than fit, which narrows each row by 4 pixels and draws a
    * scrollbar.
    */
   private boolean allVisible = true;
   /**
    * 1 asks refreshEntries to recompute the matches; refreshEntries sets it back to 0 when done.
    */
   private byte refreshState = 0;
   /**
    * Mode 0 sections, each {rows, short[]{start, end, type}}, where start and end bound the rows
    * matching the text and -1 means none.
    */
   private Vector entries = null;
   /**
    * Selected row counted from the top of the whole list, -1 for none; in mode 0 row 0 is the
    * search row.
    */
   public short selected = -1;
   /**
    * Index of the first list row drawn.
    */
   private short topIndex = 0;
   /**
    * Number of list rows; in mode 0 it is the search row plus every matching row.
    */
   private short itemCount = 0;
   /**
    * Rows that fit in the list, -1 until the list is painted for the first time.
    */
   private byte visibleRows = -1;
   /**
    * Tabs as {title, subtitle, icon, int[]{left, top, right, bottom}}; paint rewrites the
    * rectangles that hitTest reads.
    */
   private Vector pageItems;
   /**
    * Index of the highlighted tab, written back to the config by paint and close.
    */
   private int currentPage = 0;
   /**
    * Tab strip rectangle as x, y, width, height.
    */
   private int[] pageArea = new int[4];
   private Vector history;
   /**
    * Height the tab strip is sized for: the current tab's icon height, or 16 when it has no icon
    * or there are no tabs.
    */
   private int pageItemHeight;
   private Vector sourceList;
   /**
    * Mode 1 rows, each String[]{text, key}; applySelection copies the key into selectedText.
    */
   private Vector visibleItems = new Vector();
   public String selectedText = "";
   /**
    * Pointer y of the last press or counted drag step; each drag event at least 6 pixels away from
    * it scrolls one row.
    */
   private int lastY = 0;

   private SuggestionMenu() {
   }

   public static SuggestionMenu getInstance() {
      if (instance == null) {
         instance = new SuggestionMenu();
      }

      return instance;
   }

   /**
    * Mode 0 starts from the given text or else App.defaultUrl. Mode 1 lays out and then filters
    * the suggestion list by the stored text. A null text is stored as "".
    */
   public final void open(boolean active, byte mode, String text) {
      this.text = StringUtil.isNotEmpty(text) ? text : "";
      if (mode == 0) {
         if (StringUtil.isEmpty(this.text)) {
            this.text = StringUtil.isEmpty(App.defaultUrl) ? "" : App.defaultUrl;
         }

         // Layout runs after the text is settled because it hands this.text to the editor.
         this.layout(active, mode);
      } else if (mode == 1) {
         // Mode 1 lays out first so the loaded suggestion rows exist before filter rebuilds them
         // for the text.
         this.layout(active, mode);
         this.filter(this.text);
      }
   }

   /**
    * Sets mode and focus; when active, it rebuilds the tab entries and the mode's rows, computes
    * the panel, editor and list rectangles from the font height and starts the editor on
    * this.text, and when inactive it only starts the editor. Exceptions are printed and swallowed,
    * which can leave rectangles unset.
    */
   private void layout(boolean active, byte mode) {
      this.active = active;
      this.mode = mode;
      // Editor type 2 for mode 0 and 3 for mode 1, used both for the type field and the start
      // call.
      int inputType = 2;
      if (this.mode == 1) {
         inputType = 3;
      }

      try {
         this.input = TextEditor.getInstance();
         this.input.type = (byte)inputType;
         if (this.active) {
            this.prefix = "";
            this.lastText = "";
            this.styleId = App.defaultStyleId;
            if (this.mode == 1) {
               // Every tab first shares the one zeroed rectangle selectionBounds until paint gives
               // each tab its own.
               this.pageItems = new Vector();
               if (this.app.getConfig().menuItems != null && this.app.getConfig().menuItems.size() != 0) {
                  int menuCount = this.app.getConfig().menuItems.size();
                  int[] selectionBounds = new int[4];
                  int currentIndex = this.app.getConfig().getCurrentIndex();
                  // A stored index of -1 starts on the first tab.
                  this.currentPage = currentIndex == -1 ? 0 : currentIndex;

                  for(int i = 0; i < menuCount; ++i) {
                     String title = (String)((Object[])((Object[])this.app.getConfig().menuItems.elementAt(i)))[0];
                     String subtitle = (String)((Object[])((Object[])this.app.getConfig().menuItems.elementAt(i)))[1];
                     Image icon = (Image)((Object[])((Object[])this.app.getConfig().menuItems.elementAt(i)))[2];
                     if (i == this.currentPage) {
                        // Only the current tab's icon decides the strip height.
                        this.pageItemHeight = icon != null ? icon.getHeight() : 16;
                     }

                     Object[] entry = new Object[]{title, subtitle, icon, selectionBounds};
                     this.pageItems.addElement(entry);
                  }
               } else {
                  this.pageItemHeight = 16;
               }
            }

            // Rows are built only once settings are loaded; close checks the same flag before
            // clearing them.
            if (SettingsStore.settingsReady) {
               if (this.mode == 0) {
                  this.buildEntries();
               } else if (this.mode == 1) {
                  this.loadSuggestions();
               }
            }

            // With a font height of 20, innerPadding and headerHeight are both 24, the panel is 24
            // + 24 + 7 = 55 pixels high and the editor box is {4, 24, width - 8, 24}, directly
            // under the header.
            int rowHeight = StringUtil.fontHeight(this.styleId);
            int innerPadding = rowHeight + 4;
            int headerHeight = rowHeight + 4;
            this.bounds = new short[]{0, 0, (short)App.getInstance().getWidth(), (short)(headerHeight + innerPadding + 7)};
            this.innerBounds = new short[]{(short)(this.bounds[0] + 4), (short)(this.bounds[3] - 7 - innerPadding), (short)(App.getInstance().getWidth() - 8), (short)innerPadding};
            if (this.mode == 1) {
               // The tab strip sits between header and editor: with 16-pixel icons and a 20-pixel
               // font it is 28 high, the panel grows by 28 and the editor moves down by 30.
               int pageHeight = Math.max(this.pageItemHeight, StringUtil.fontHeight(0)) + 8;
               this.bounds[3] = (short)(this.bounds[3] + pageHeight);
               this.pageArea = new int[]{this.bounds[0], this.bounds[1] + headerHeight, this.bounds[2], pageHeight};
               this.innerBounds[1] = (short)(this.innerBounds[1] + pageHeight + 2);
               this.input.reservedWidth = pageHeight;
            }

            // The list starts on the editor box's bottom edge and has no height until
            // paintScrollbar runs.
            this.listBounds = new short[]{(short)(this.innerBounds[0] + 1), (short)(this.innerBounds[1] + this.innerBounds[3] - 1), (short)(this.innerBounds[2] - 2), 0};
            this.input.setBounds(this.innerBounds[0], this.innerBounds[1], this.innerBounds[2], this.innerBounds[3]);
            this.input.start((byte)inputType, (byte)1, this.text, 1024, 4);
            // The first matches are computed by the next paint, not here.
            this.dirty = true;
            this.app.invalidate(2359418);
         } else {
            this.input.start((byte)inputType, (byte)0, this.text, 1024, 4);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reverses layout: rectangles, texts, rows and selection are dropped, so only a new active open
    * makes the panel usable again. In mode 1 the current tab is stored in the config before
    * currentPage is set to -1.
    */
   public final void close() {
      App.frameFlags = 0;
      this.active = false;
      this.input.reset();
      this.listBounds = null;
      this.innerBounds = null;
      this.bounds = null;
      this.text = null;
      this.prefix = null;
      this.lastText = null;
      if (SettingsStore.settingsReady) {
         if (this.mode == 0) {
            this.entries.removeAllElements();
            this.entries = null;
         } else {
            this.pageItems.removeAllElements();
            this.pageItems = null;
            this.history = null;
            this.visibleItems.removeAllElements();
            this.app.getConfig().setCurrentIndex(this.currentPage);
            this.currentPage = -1;
         }
      }

      this.selected = -1;
      this.topIndex = 0;
      this.itemCount = 0;
      this.visibleRows = -1;
      this.refreshState = 0;
      // Drops the strip image cached by paintBackground so the next panel builds it again at its
      // own width.
      App.sharedImages[6] = null;
   }

   /**
    * Draws the panel at origin (0,0) and restores the caller's origin afterwards; any error while
    * drawing is swallowed. backgroundPrimed asks for the screen below the panel to be refilled
    * with the background before the list is drawn over it.
    */
   public final void paint(OffsetGraphics g, boolean backgroundPrimed) {
      if (this.active) {
         try {
            int originY = g.originY;
            int originX = g.originX;
            g.setOrigin(0, 0);
            g.setFontStyle(this.styleId);
            g.setStrokeStyle(29);
            g.saveClip();
            g.setClipRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3] + 20);
            g.fillColorBands(SettingsStore.colorTable, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 152, 10);
            int rowHeight = StringUtil.fontHeight(this.styleId);
            if (this.mode != 0) {
               int[] pageRect = this.pageArea;
               // Tab spacing is 16 or 4 pixels depending on device capability; startIndex holds
               // the same amount for the fitting walk below.
               int gap = DeviceProfile.hasCapability18() ? 16 : 4;
               int labelWidth = 0;
               int cursorX = 1;
               int startIndex = DeviceProfile.hasCapability18() ? 16 : 4;
               // Fitting starts from the current tab's label width plus 8, since only the current
               // tab shows its label.
               int widthAccumulator = this.pageItems.isEmpty() ? 0 : StringUtil.textWidth(0, (String)((Object[])this.pageItems.elementAt(this.currentPage))[0]) + 5 + 3;
               int startOffset = 0;
               if (this.currentPage > 2) {
                  startOffset = 1;
               } else if (this.currentPage > 4) {
                  startOffset = 2;
               }

               // walk back from the current page until the tabs no longer fit to find the first visible one
               for(int i = this.currentPage; i >= 0 && i < this.pageItems.size(); --i) {
                  Image image = (Image)((Object[])this.pageItems.elementAt(i))[2];
                  widthAccumulator += image != null ? image.getWidth() : 16;
                  widthAccumulator += startIndex;
                  if (widthAccumulator > this.pageArea[2]) {
                     startOffset += i;
                     break;
                  }
               }

               // Worked example: current tab 5, strip width 100, label 40, 16-pixel icons and
               // spacing 4: the walk gives 68, 88, then 108 at tab 3, so startOffset becomes 1 + 3
               // and drawing starts at tab 4. If every tab back to 0 fits, startOffset stays 1
               // when the current tab is past index 2, else 0.
               for(int i = startOffset; i < this.pageItems.size(); ++i) {
                  String pageLabel = (String)((Object[])this.pageItems.elementAt(i))[0];
                  Image icon = (Image)((Object[])this.pageItems.elementAt(i))[2];
                  // Each drawn tab gets a fresh rectangle array, so hitTest only sees positions
                  // from the latest paint.
                  int[] selection = new int[4];
                  int selectionHeight = pageRect[3] - 4;
                  int selectionY = pageRect[1] + 2 + 1;
                  int iconY = selectionY + 2;
                  // The current tab is drawn as a filled, outlined box with icon and label; the
                  // other tabs show only their icon.
                  if (i == this.currentPage) {
                     labelWidth = StringUtil.textWidth(0, pageLabel);
                     int iconExtra = icon != null ? icon.getWidth() + 5 : 21;
                     int itemWidth = iconExtra + labelWidth;
                     int selectionX = this.innerBounds[0] + cursorX + 3;
                     int backgroundX = this.innerBounds[0] + cursorX;
                     int fillColor = 436;
                     int edgeColor = 437;
                     // Colours 434, 435 and label colour 438 mark the strip as focused: the editor
                     // is inactive and no list row is selected.
                     if (!this.input.active && this.selected == -1) {
                        fillColor = 434;
                        edgeColor = 435;
                     }

                     g.setColor(SettingsStore.colorTable[fillColor]);
                     g.fillRect(backgroundX, selectionY, itemWidth + 6, selectionHeight - 1);
                     g.setColor(SettingsStore.colorTable[edgeColor]);
                     g.drawRect(backgroundX, selectionY, itemWidth + 6, selectionHeight - 1);
                     int labelHeight = StringUtil.fontHeight(0);
                     // If the icon is at least as tall as the label font, the icon sits 2 pixels
                     // below the box top and the label is centred; otherwise the icon is centred
                     // and the label sits 2 pixels down.
                     if (this.pageItemHeight >= labelHeight) {
                        if (icon != null) {
                           g.drawImage2(icon, selectionX, iconY, 20);
                        }

                        iconY = selectionY + (selectionHeight - labelHeight >> 1);
                     } else {
                        if (icon != null) {
                           g.drawImage2(icon, selectionX, selectionY + (selectionHeight - this.pageItemHeight >> 1), 20);
                        }

                        iconY = selectionY + 2;
                     }

                     if (icon != null) {
                        // Advances past the icon, spacing, 6 pixels of box padding and the 5
                        // pixels between icon and label; the label width reaches later tabs
                        // through labelWidth instead.
                        cursorX += icon.getWidth() + gap + 6 + 5;
                     } else {
                        cursorX += gap + 16 + 6 + 5;
                     }

                     selectionX = selectionX + (icon != null ? icon.getWidth() : 16) + 5;
                     if (!this.input.active && this.selected == -1) {
                        g.setFontStyle(0);
                        g.setColor(SettingsStore.colorTable[438]);
                     } else {
                        g.setFontStyle(0);
                        g.setColor(SettingsStore.colorTable[439]);
                     }

                     g.drawText(pageLabel, selectionX, iconY);
                     g.setFontStyle(this.styleId);
                     // The hit rectangle is stored as left, top, right, bottom, widened by half
                     // the spacing on each side and spanning the strip's full height.
                     int servicesX = backgroundX - gap / 2;
                     int servicesY = pageRect[1];
                     int servicesRight = backgroundX + itemWidth + 3 + gap / 2;
                     int servicesBottom = pageRect[1] + pageRect[3];
                     selection[0] = servicesX;
                     selection[1] = servicesY;
                     selection[2] = servicesRight;
                     selection[3] = servicesBottom;
                  } else {
                     if (icon != null) {
                        // labelWidth is 0 before the current tab is reached, so only tabs after it
                        // are shifted right by the current label's width.
                        g.drawImage2(icon, this.innerBounds[0] + cursorX + labelWidth, iconY, 20);
                     }

                     int paneX = this.innerBounds[0] + cursorX + labelWidth + 1 - gap / 2;
                     int paneY = pageRect[1];
                     int paneRight = this.innerBounds[0] + cursorX + labelWidth + 1 + (icon != null ? icon.getWidth() : 16) + gap / 2;
                     int paneBottom = pageRect[1] + pageRect[3];
                     selection[0] = paneX;
                     selection[1] = paneY;
                     selection[2] = paneRight;
                     selection[3] = paneBottom;
                     cursorX += (icon != null ? icon.getWidth() : 16) + gap;
                  }

                  // Rebuilds the entry around the new rectangle; title, subtitle and icon are
                  // carried over.
                  Object[] entry = new Object[]{((Object[])this.pageItems.elementAt(i))[0], ((Object[])this.pageItems.elementAt(i))[1], ((Object[])this.pageItems.elementAt(i))[2], selection};
                  this.pageItems.setElementAt(entry, i);
               }

               // The current tab is stored on every frame, not only on close.
               this.app.getConfig().setCurrentIndex(this.currentPage);
               g.setColor(SettingsStore.colorTable[440]);
               g.drawLine(0, rowHeight + 4 - 1, this.bounds[2], rowHeight + 4 - 1);
               g.setColor(SettingsStore.colorTable[441]);
               g.drawLine(0, rowHeight + 4, this.bounds[2], rowHeight + 4);
               g.setColor(SettingsStore.colorTable[442]);
               g.drawLine(0, this.pageArea[1] + this.pageArea[3], this.pageArea[2], this.pageArea[1] + this.pageArea[3]);
               if (SettingsStore.isModeOne()) {
                  App.getInstance().drawColoredBorder(g, this.pageArea[0], this.pageArea[1] - 2, this.pageArea[2], this.pageArea[3] + 3, App.scrollColors[3]);
               }

               g.setColor(SettingsStore.colorTable[3]);
               g.fillRect(0, 0, this.bounds[2], rowHeight + 4);
               g.setColor(SettingsStore.colorTable[185]);
               g.drawAlignedText(ResourceCache.getString(241), this.innerBounds[0] + 15, this.bounds[1] + 2, this.innerBounds[2], this.bounds[1] + 2 + rowHeight, 1, 2);
            } else {
               // Mode 0 has no tab strip, so its header is just two top lines in colours 162 and
               // 163 and the title from resource string 30.
               for(int i = 0; SettingsStore.colorTable != null && i < 2; ++i) {
                  g.setColor(SettingsStore.colorTable[i + 162]);
                  g.drawLine(this.bounds[0], this.bounds[1] + i, this.bounds[0] + this.bounds[2] - 1, this.bounds[1] + i);
               }

               g.setColor(SettingsStore.colorTable[185]);
               g.drawAlignedText(ResourceCache.getString(30), this.innerBounds[0] + 15, this.bounds[1] + 2, this.innerBounds[2], this.bounds[1] + 2 + rowHeight, 1, 2);
            }

            // Three shading lines run along the panel's bottom edge in colours 164 to 166.
            for(int i = 0; SettingsStore.colorTable != null && i < 3; ++i) {
               g.setColor(SettingsStore.colorTable[i + 164]);
               g.drawLine(this.bounds[0], this.bounds[1] + this.bounds[3] - 3 + i, this.bounds[0] + this.bounds[2] - 1, this.bounds[1] + this.bounds[3] - 3 + i);
            }

            App.getInstance().drawBorder(g, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
            g.restoreClip();
            // The background covers from the panel bottom to the screen bottom.
            if (backgroundPrimed) {
               App.getInstance();
               int backgroundTop = this.bounds[1] + this.bounds[3];
               int backgroundWidth = App.getInstance().getWidth();
               App.getInstance();
               paintBackground(g, backgroundTop, backgroundWidth, App.getInstance().screenHeight - (this.bounds[1] + this.bounds[3]), true);
            }

            // The list is drawn last so it lies over the background painted below the panel.
            this.paintScrollbar(g);
            g.setOrigin(originX, originY);
         } catch (Throwable ignored) {
         } finally {
            g.restoreClip();
            // The first paint after an active layout computes the initial matches here, even if
            // drawing threw. selected is reset after refreshEntries has set it, so the first list
            // shows no highlighted row.
            if (SettingsStore.settingsReady && this.dirty) {
               this.refreshState = 1;
               if (this.mode == 0) {
                  this.refreshEntries();
               }

               this.selected = -1;
               this.dirty = false;
               this.app.commitState();
            }

         }

      }
   }

   /**
    * Sizes the list box to the rows that fit, then draws its background, the rows for the current
    * mode, the scrollbar when not all rows fit, and the border; with no rows nothing is drawn.
    */
   private void paintScrollbar(OffsetGraphics g) {
      if (this.itemCount > 0) {
         this.rowHeight = Pane.rowHeight(24) - 4;
         int availableHeight;
         int reservedHeight;
         if (KeypadWidget.isRunning()) {
            availableHeight = App.getInstance().getHeight() - this.listBounds[1] - 4;
            reservedHeight = KeypadWidget.getInstance().panelHeight;
         } else {
            App.getInstance();
            availableHeight = App.getInstance().screenHeight - this.listBounds[1];
            reservedHeight = 6;
         }

         // Worked example: screen height 320, list top 60 and row height 26 without the keypad
         // give (260 - 6) / 26 = 9 visible rows, and with 12 rows the box is 9 * 26 + 4 = 238
         // high.
         this.visibleRows = (byte)((availableHeight - reservedHeight) / this.rowHeight);
         this.listBounds[3] = (short)(Math.min(this.itemCount, this.visibleRows) * this.rowHeight + 4);
         this.allVisible = this.itemCount <= this.visibleRows;
         g.saveClip();
         g.setClipRect(this.listBounds[0], this.listBounds[1], this.listBounds[2], this.listBounds[3]);
         g.setColor(SettingsStore.colorTable[176]);
         g.fillRect(this.listBounds[0], this.listBounds[1] + 1, this.listBounds[2], this.listBounds[3] - 2);
         g.drawLine(this.listBounds[0] + 1, this.listBounds[1] + this.listBounds[3] - 1, this.listBounds[0] + this.listBounds[2] - 2, this.listBounds[1] + this.listBounds[3] - 1);
         if (this.mode == 0) {
            OffsetGraphics graphics = g;
            int pos = 0;
            int textX = this.listBounds[0] + 2;
            // textX is the row x, textY the row width passed to paintRow and imageX the running
            // row y.
            int textY = this.listBounds[2] - 4;
            int imageX = this.listBounds[1] + 2;
            int cell = this.rowHeight;
            if (!this.allVisible) {
               textY -= 4;
            }

            Image image = ResourceCache.getImage(8);

            // pos counts logical rows across all sections in order, so it can be compared with
            // topIndex and selected.
            for(int i = 0; i < this.entries.size(); ++i) {
               String[] texts = null;
               String[][] pairs = null;
               short[] section = (short[])((Object[])this.entries.elementAt(i))[1];
               if (section[2] != 3 && section[2] != 4) {
                  texts = (String[])((Object[])this.entries.elementAt(i))[0];
               } else {
                  pairs = (String[][])((Object[])this.entries.elementAt(i))[0];
               }

               int difference = 0;
               if (section[0] != -1 && section[1] > section[0]) {
                  difference = section[1] - section[0];
               }

               if (section[2] == -2) {
                  difference = 1;
               }

               // Hidden or empty sections add no rows.
               if (difference <= 0) {
                  continue;
               }

               // A section wholly above topIndex is skipped by its row count without drawing.
               if (pos + difference <= this.topIndex) {
                  pos += difference;
               } else {
                  // The search row shows resource string 241 and a colon, followed by the quoted
                  // prefix when there is one.
                  if (section[2] == -2) {
                     Config config = App.getInstance().getConfig();
                     String label = StringUtil.concat(ResourceCache.getString(241), ":");
                     if (StringUtil.isNotEmpty(this.prefix)) {
                        label = StringUtil.concat(label, "\"", this.prefix, "\"");
                     }

                     Image icon = config.getIcon();
                     this.paintRow(graphics, this.selected == pos, textX, imageX, textY, cell, label, icon);
                     imageX += this.rowHeight;
                     ++pos;
                  } else {
                     for(int j = section[0]; j < section[1]; ++j) {
                        // Rows above topIndex are counted but not drawn, and drawing stops once
                        // the next row would reach the list bottom.
                        if (pos >= this.topIndex && imageX + this.rowHeight < this.listBounds[1] + this.listBounds[3]) {
                           String[] source;
                           int index;
                           // Types 3 and 4 hold {text, source} pairs, the other types plain
                           // strings.
                           if (texts == null) {
                              source = pairs[j];
                              index = 0;
                           } else {
                              source = texts;
                              index = j;
                           }

                           String cellText = source[index];
                           String cellIcon = cellText;
                           // Type 2 rows are suffixes, shown appended to the typed prefix.
                           if (section[2] == 2) {
                              cellIcon = (new StringBuffer()).append(this.prefix).append(cellText).toString();
                           }

                           this.paintRow(graphics, this.selected == pos, textX, imageX, textY, cell, cellIcon, image);
                           imageX += this.rowHeight;
                        }

                        ++pos;
                     }
                  }
               }
            }
         } else if (this.mode == 1) {
            this.paintItems(g);
         }

         if (!this.allVisible) {
            // Content, view and offset are passed in pixels: row counts times rowHeight.
            Page.drawScrollbar(g, this.listBounds[0] + this.listBounds[2] - 4, this.listBounds[1] + 3, 4, this.listBounds[3] - 6, this.itemCount * this.rowHeight, this.visibleRows * this.rowHeight, (this.topIndex < 0 ? 0 : this.topIndex) * this.rowHeight, SettingsStore.colorTable[57], 0);
         }

         App.getInstance().drawBorder(g, this.listBounds[0], this.listBounds[1] + 1, this.listBounds[2], this.listBounds[3] - 1);
         g.restoreClip();
      }
   }

   /**
    * Draws mode 1 rows from topIndex, at most visibleRows of them, each with the config icon; rows
    * start at the list top without the 2-pixel margin of mode 0. With 12 rows, 9 visible and
    * topIndex 5, the last 7 rows are drawn.
    */
   private void paintItems(OffsetGraphics g) {
      int textX = this.listBounds[0] + 2;
      int textY = this.listBounds[2] - 4;
      int imageX = this.listBounds[1];
      int imageY = this.rowHeight;
      if (!this.allVisible) {
         textY -= 4;
      }

      int visibleCount = this.topIndex + this.visibleRows > this.itemCount ? this.itemCount - this.topIndex : this.visibleRows;
      Image image = App.getInstance().getConfig().getIcon();

      for(int i = 0; i < visibleCount; ++i) {
         String[] items = (String[])this.visibleItems.elementAt(i + this.topIndex);
         this.paintRow(g, this.selected == i + this.topIndex, textX, imageX, textY, imageY, items[0], image);
         imageX += this.rowHeight;
      }

   }

   /**
    * Draws one row at x, y with the given width and height: a banded highlight and edge lines when
    * selected, the image centred vertically at the left, the text wrapped and cut with "..."
    * before the right edge, and a separator line near the row bottom.
    */
   private void paintRow(OffsetGraphics g, boolean selected, int x, int y, int width, int height, String text, Image image) {
      g.setColor(SettingsStore.colorTable[174]);
      if (selected) {
         g.fillColorBands(SettingsStore.colorTable, x, y + 1, width, height - 2, 177, 7);
         g.setColor(SettingsStore.colorTable[176]);
         g.drawLine(x + 1, y, x + width - 2, y);
         g.setColor(SettingsStore.colorTable[176]);
         g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
         g.setColor(SettingsStore.colorTable[175]);
      }

      g.saveClip();
      int offset = x;
      if (image != null) {
         int imageY = y + (height - image.getHeight() >> 1);
         g.drawImageWithOverlay(image, App.getOverlayImage(), offset, imageY, 20);
         offset += image.getWidth();
      }

      // The text clip and wrap width is width - 12 less offset, where offset is x plus the image
      // width.
      int label = width - 12;
      g.setClipRect(x, y, label - offset, height);
      g.drawWrappedText(text, offset + 2, y, label - offset, height, 1, 2, "...", false, 0);
      g.setClipRect(x, y, width - 2, height);
      g.setColor(SettingsStore.colorTable[483]);
      g.setStrokeStyle(29);
      g.drawLine(this.listBounds[0], y - 2 + height, this.listBounds[2], y - 2 + height);
      g.restoreClip();
   }

   /**
    * On devices lacking capability 15, a 5-pixel strip in colour 151 is tinted, cached in
    * App.sharedImages[6] and tiled from top downward under a clip; other devices get a solid fill
    * only when clear is set. Errors on the tiled path are swallowed. The cached strip keeps the
    * width of the call that built it until close drops it.
    */
   public static void paintBackground(OffsetGraphics g, int top, int width, int height, boolean clear) {
      int fill = SettingsStore.colorTable[151];

      if (DeviceProfile.lacksCapability15()) {
         try {
            if (App.sharedImages[6] == null) {
               Image patternImage = Image.createImage(width, 5);
               Graphics graphics = patternImage.getGraphics();
               graphics.setColor(fill);
               graphics.fillRect(0, 0, width, 5);
               App.sharedImages[6] = StringUtil.tintImage(166, patternImage);
            }

            int currentY = top;
            g.saveClip();
            g.setClipRect(0, top, width, height);

            while(currentY <= top + height) {
               g.drawImage2(App.sharedImages[6], 0, currentY, 20);
               currentY += App.sharedImages[6].getHeight();
            }

            g.restoreClip();
            return;
         } catch (Throwable ignored) {
            return;
         }
      }

      if (clear) {
         g.saveClip();
         g.setClipRect(0, top, width, height);
         g.setColor(fill);
         g.fillRect(0, top, width, height);
         g.restoreClip();
      }
   }

   /**
    * Returns false when the panel is inactive or the point lies in the editor box, leaving the
    * event to others, and true for every other point. Type 0 selects the row under the point, type
    * 1 scrolls by the movement since lastY, and type 2 can submit the mode 0 search row.
    */
   public final boolean handlePointer(int x, int y, int type) {
      if (!this.active) {
         return false;
      } else if (StringUtil.containsPoint(x, y, this.innerBounds[0], this.innerBounds[1], this.innerBounds[2], this.innerBounds[3])) {
         return false;
      } else {
         // In mode 1, types 0 and 1 first test the tab strip, which may switch tabs and clears the
         // list selection when the point is in the strip.
         if (this.mode == 1) {
            switch(type) {
            case 0:
               this.hitTest(x, y);
               break;
            case 1:
               this.hitTest(x, y);
            }
         }

         if (this.itemCount <= 0 || !StringUtil.containsPoint(x, y, this.listBounds[0], this.listBounds[1], this.listBounds[2], this.listBounds[3])) {
            return true;
         } else {
            switch(type) {
            case 0: {
               this.lastY = y;
               int row = -1;
               int rowY = this.listBounds[1] + 2;
               // Rows are searched from the list top plus 2 in steps of rowHeight; the selection
               // becomes topIndex plus the row found.
               for(int i = 0; i < this.visibleRows; ++i) {
                  if (StringUtil.containsPoint(x, y, this.listBounds[0], rowY, this.listBounds[2], this.rowHeight)) {
                     row = i;
                     break;
                  }

                  rowY += this.rowHeight;
               }

               if (row != -1) {
                  this.selected = (short)(this.topIndex + row);
                  if (this.mode == 0) {
                     // Touching the first visible row completes nothing; while unscrolled that row
                     // is the search row.
                     if (row != 0) {
                        this.completeCurrent();
                     }
                  } else if (this.mode == 1) {
                     this.applySelection();
                  }
               }
               break;
            }
            case 1:
               // Dragging only scrolls when rows overflow; each event at least 6 pixels from lastY
               // moves one row, and a selection pushed out of view is moved to the nearest visible
               // row and completed again.
               if (this.itemCount > this.visibleRows) {
                  // A pointer that moved up, with y below lastY, scrolls toward later rows.
                  boolean up = this.lastY - y > 0;
                  if (Math.abs(y - this.lastY) >= 6) {
                     if (up && this.topIndex + this.visibleRows < this.itemCount) {
                        ++this.topIndex;
                     }

                     if (!up && this.topIndex > 0) {
                        --this.topIndex;
                     }

                     if (this.selected < this.topIndex) {
                        this.selected = this.topIndex;
                        if (this.mode == 0) {
                           this.completeCurrent();
                        } else if (this.mode == 1) {
                           this.applySelection();
                        }
                     } else if (this.selected >= this.topIndex + this.visibleRows) {
                        this.selected = (short)(this.topIndex + this.visibleRows - 1);
                        if (this.mode == 0) {
                           this.completeCurrent();
                        } else if (this.mode == 1) {
                           this.applySelection();
                        }
                     }

                     this.lastY = y;
                  }
               }
               break;
            case 2:
               // Releasing while the search row is selected submits the typed prefix through the
               // app and closes the panel; an empty prefix does nothing.
               if (this.mode == 0 && this.selected == 0) {
                  String selectedPrefix = this.prefix;
                  if (StringUtil.isNotEmpty(selectedPrefix)) {
                     this.app.handleSubmit(selectedPrefix);
                     this.close();
                  }
               }
            }

            App.getInstance().invalidate(2359296);
            return true;
         }
      }
   }

   /**
    * Shows the part of the selected mode 1 row beyond the typed length as composing text and
    * copies the row's key into selectedText. With editor text "wea" and row "weather", the
    * composing text is "ther". The row text must be at least as long as the editor text.
    */
   private void applySelection() {
      String[] item = (String[])this.visibleItems.elementAt(this.selected);
      String value = item[0];
      this.selectedText = item[1];
      String suffix = value.substring(this.input.getText().length());
      this.input.active = true;
      this.input.setComposingText(suffix);
   }

   /**
    * Returns the index of the tab under the point, the tab count when the point is in the strip
    * but on no tab, or -1 outside the strip. A hit in the strip also moves focus off the editor.
    */
   private short hitTest(int x, int y) {
      if (StringUtil.containsPoint(x, y, this.pageArea[0], this.pageArea[1], this.pageArea[2], this.pageArea[3])) {
         this.selected = -1;

         short i;
         int[] selection;
         for(i = 0; i < this.pageItems.size(); ++i) {
            selection = (int[])((Object[])this.pageItems.elementAt(i))[3];
            if (StringUtil.containsPoint(x, y, selection[0], selection[1], selection[2] - selection[0], selection[3] - selection[1])) {
               break;
            }
         }

         this.input.active = false;
         if (this.currentPage != i && i != this.pageItems.size()) {
            this.currentPage = i;
            App.getInstance().invalidate(2359296);
         }

         return i;
      } else {
         return -1;
      }
   }

   /**
    * Mode 0 moves the selection with keys 6 and 1 and ignores other keys. In mode 1, input.active
    * tells whether focus is in the editor and list or on the tab strip: down from the strip enters
    * the editor with nothing selected, up with nothing selected or down past the last row returns
    * to the strip, and up from the strip jumps to the last row. Keys 2 and 5 step through the tabs
    * with wraparound while the strip has focus, and otherwise only clear the list selection.
    */
   public final void handleKey(int key) {
      if (this.mode == 0) {
         if (key == 6) {
            this.moveSelection(false);
            return;
         }

         if (key == 1) {
            this.moveSelection(true);
            return;
         }
      } else if (this.mode == 1) {
         int index = 0;
         switch(key) {
         case 1:
            if (this.input.active) {
               if (this.itemCount != 0 && this.selected != -1) {
                  this.moveSelection(true);
                  if (this.selected >= 0) {
                     this.applySelection();
                  } else {
                     this.input.setComposingText("");
                     this.selectedText = "";
                  }
               } else {
                  this.input.active = false;
                  this.input.setComposingText("");
                  this.selected = -1;
               }
            } else {
               // With 12 rows and 9 visible, selected becomes 11 and topIndex 3, so the last page
               // is shown.
               this.selected = (short)(this.itemCount > 0 ? this.itemCount - 1 : 0);
               this.topIndex = (short)(this.itemCount > 0 && this.itemCount > this.visibleRows ? this.itemCount - this.visibleRows : 0);
               if (this.visibleItems.size() > 0) {
                  this.applySelection();
               }
            }
            break;
         case 2:
            if (this.input.active) {
               this.selected = -1;
            } else {
               // Stepping left from tab 0 wraps to the last tab.
               index = this.currentPage == 0 ? this.pageItems.size() - 1 : this.currentPage - 1;
               this.currentPage = index;
               App.getInstance().invalidate(2359296);
            }
            break;
         case 5:
            if (this.input.active) {
               this.selected = -1;
            } else {
               index = this.currentPage == this.pageItems.size() - 1 ? 0 : this.currentPage + 1;
               this.currentPage = index;
               App.getInstance().invalidate(2359296);
            }
            break;
         case 6:
            if (this.input.active) {
               if (this.itemCount != 0 && this.selected != this.itemCount - 1) {
                  this.moveSelection(false);
                  this.applySelection();
               } else {
                  this.input.active = false;
                  this.selected = -1;
                  this.topIndex = 0;
                  this.input.setComposingText("");
                  this.selectedText = "";
               }
            } else {
               this.input.active = true;
               this.selected = -1;
               this.topIndex = 0;
               this.input.updateCommands();
            }
         }

         App.getInstance().invalidate(2359296);
      }

   }

   /**
    * -1 lies between the last and first rows: up from -1 gives -2, which wraps to the last row,
    * and down from the last row gives -1, which also scrolls back to the top. With an empty list
    * only refreshState is set.
    */
   private void moveSelection(boolean up) {
      if (up) {
         if (this.selected == -1 && this.itemCount == 0) {
            this.refreshState = 1;
         } else {
            --this.selected;
            if (this.selected == -2) {
               this.selected = (short)(this.itemCount - 1);
            }
         }
      } else if (this.selected == -1 && this.itemCount == 0) {
         this.refreshState = 1;
      } else {
         ++this.selected;
         if (this.selected == this.itemCount) {
            this.selected = -1;
         }
      }

      if (this.visibleRows != -1 && this.selected != -1) {
         // With 3 visible rows, topIndex 0 and selected moving from 2 to 3, the gap 3 exceeds 2,
         // so topIndex becomes 1.
         if (this.selected - this.topIndex > this.visibleRows - 1) {
            this.topIndex = (short)(this.selected - (this.visibleRows - 1));
         }

         if (this.selected < this.topIndex) {
            this.topIndex = this.selected;
         }
      } else if (this.selected == -1) {
         this.topIndex = 0;
      }

      if (this.mode == 0) {
         this.completeCurrent();
      }

      App.getInstance().invalidate(2359296);
   }

   /**
    * Appends to visibleItems: every suggestion pair first, keyed through StringUtil.buildKey, then
    * history entries while fewer than 10 rows exist. Suggestion pairs are not capped, so they
    * alone can exceed 10 and leave no room for history. Callers must start from an empty list;
    * filter replaces it and close empties it.
    */
   private void loadSuggestions() {
      this.history = SettingsStore.historyList;
      this.sourceList = this.app.suggestionData.pairEntries;

      for(int i = 0; i < this.sourceList.size(); ++i) {
         String[] pair = (String[])this.sourceList.elementAt(i);
         this.addEntry(pair[0], StringUtil.buildKey(pair[1], "ext:as:", "S", ":"));
      }

      for(int j = 0; j < this.history.size() && this.visibleItems.size() < 10; ++j) {
         this.addEntry((String)this.history.elementAt(j), "");
      }

      this.itemCount = (short)this.visibleItems.size();
   }

   /**
    * Rebuilds visibleItems for the filter: "" restores the default suggestions; otherwise every
    * history entry starting with it, then candidate matches until 10 rows exist. Selection and
    * scroll are reset.
    */
   public final void filter(String filter) {
      if (!SettingsStore.settingsReady) {
         return;
      }

      this.visibleItems = new Vector();
      if (filter.equals("")) {
         this.loadSuggestions();
      } else {
         for(int i = 0; i < SettingsStore.historyList.size(); ++i) {
            String value = (String)SettingsStore.historyList.elementAt(i);
            if (StringUtil.startsWith(value, filter)) {
               this.addEntry(value, "");
            }
         }

         this.visibleItems.size();
         this.addMatches(filter);
      }

      this.selected = -1;
      this.topIndex = 0;
      this.itemCount = (short)this.visibleItems.size();
      this.app.invalidate(2359418);
   }

   private void addEntry(String value, String prefix) {
      String[] entry = new String[]{value, prefix};
      this.visibleItems.addElement(entry);
   }

   /**
    * Candidates already in the history are dropped first so no row repeats; matches are added only
    * while fewer than 10 rows exist, so when history matches already reach 10, none are added.
    */
   private void addMatches(String filter) {
      if (!StringUtil.isEmpty(filter)) {
         Vector matches = this.app.suggestionData.candidateList;
         Vector candidates = new Vector();

         int i;
         for(i = 0; i < matches.size(); ++i) {
            if (!SettingsStore.historyList.contains(matches.elementAt(i))) {
               candidates.addElement(matches.elementAt(i));
            }
         }

         for(i = 0; i < candidates.size(); ++i) {
            if (this.visibleItems.size() >= 10) {
               return;
            }

            String value = (String)candidates.elementAt(i);
            if (StringUtil.startsWith(value, filter)) {
               this.addEntry(value, "");
            }
         }
      }

   }

   /**
    * Stores a new text and, once settings are loaded, recomputes the mode 0 matches and completes
    * with the selected match only if the text got longer than on the previous call. "ab" to "abc"
    * completes, "abc" to "ab" does not, so deleting never brings back a suggestion. lastText must
    * be non-null, as an active layout leaves it.
    */
   public final void setText(String value) {
      int length = this.lastText.length();
      this.lastText = value;
      this.text = value;
      if (SettingsStore.settingsReady) {
         this.refreshState = 1;
         this.input.setComposingText("");
         this.refreshEntries();
         if (this.text.length() > length) {
            this.completeWith(value);
         }

         if (this.input.composingText == null || this.input.composingText.length() == 0) {
            this.selected = -1;
         }
      }

      this.app.invalidate(2359296);
   }

   private void completeWith(String value) {
      if (this.selected > 0 && this.selected < this.itemCount) {
         // With selected 3 and sections matching 1 and 4 rows, d starts at 2, the first section
         // uses 1, and the second section's row section[0] + 1 is chosen.
         int d = this.selected - 1;
         Object[] selection = null;

         int i;
         for(i = 0; this.entries != null && i < this.entries.size(); ++i) {
            short[] section = (short[])((Object[])this.entries.elementAt(i))[1];
            int length = 0;
            if (section[0] != -1 && section[1] > section[0]) {
               length = section[1] - section[0];
            }

            if (length > 0) {
               if (d > length - 1) {
                  d -= length;
               } else if (section[2] != 3 && section[2] != 4) {
                  String[] texts = (String[])((Object[])this.entries.elementAt(i))[0];
                  // For plain rows both ints are the section type; pair rows carry their source
                  // code from collectRows first.
                  selection = new Object[]{texts[section[0] + d], new int[]{section[2], section[2]}};
                  break;
               } else {
                  String[][] pairs = (String[][])((Object[])this.entries.elementAt(i))[0];
                  selection = new Object[]{pairs[section[0] + d][0], new int[]{Integer.parseInt(pairs[section[0] + d][1]), section[2]}};
                  break;
               }
            }
         }

         String match = (String)selection[0];
         i = ((int[])selection[1])[1];
         int prefixLength = value.length() + (i == 4 ? 4 : 0);
         String suffix = i == 2 ? match : match.substring(prefixLength, match.length());
         this.input.setComposingText(suffix);
         this.text = (new StringBuffer()).append(this.input.getText()).append(suffix).toString();
         this.app.invalidate(262144);
      } else {
         this.input.setComposingText("");
      }
   }

   private void completeCurrent() {
      String prefix = this.input.getText();
      this.completeWith(prefix);
   }

   public final void submit(String urlText, int targetPane) {
      String trimmed = urlText.trim();
      if (!StringUtil.isEmpty(trimmed)) {
         if (!App.isBusy() && !StringUtil.isEmpty(trimmed)) {
            String saveEntry = trimmed;
            if (saveEntry.startsWith("http://")) {
               saveEntry = saveEntry.substring(7);
            }

            if (saveEntry.startsWith("https://")) {
               saveEntry = saveEntry.substring(8);
            }

            if (StringUtil.isNotEmpty(saveEntry)) {
               App.saveUrl(saveEntry, SettingsStore.tagList);
            }
         }

         Pane pane = null;
         if (targetPane == 0) {
            pane = this.app.getHomePane();
         } else if (targetPane == 1) {
            pane = this.app.getAltPane();
         }

         int pageType = 0;
         if (trimmed != null && StringUtil.looksLikeUrl(trimmed)) {
            pageType = 1;
         }

         this.app.navigate(trimmed, pageType, -1, pane);
      }
   }

   // ranges holds pairs of rows; only every second row starting at start belongs to this source
   private static String[][] collectRows(Vector source, int[][] ranges, int start) {
      // Each covered row gets its text and the range's source code as a decimal string; rows
      // covered by no chosen range are left null. ranges[2] = {3, 5, 6} fills rows 3 and 4 with
      // code "6".
      String[][] pairs = new String[source.size()][2];

      for(int j = start; j < ranges.length; j += 2) {
         if (ranges[j][0] != ranges[j][1]) {
            for(int i = ranges[j][0]; i < ranges[j][1]; ++i) {
               pairs[i][0] = (String)source.elementAt(i);
               pairs[i][1] = String.valueOf(ranges[j][2]);
            }
         }
      }

      return pairs;
   }

   /**
    * Recomputes each section's start and end for the current text, then the row count and
    * selection. Type 1 is matched only from 2 typed characters, type 2 is shown whole only when
    * the text ends with '.', type 5 only when the text is empty, and types 1, 3 and 4 are matched
    * by prefix, type 4 from index 4. When any row matches, the first match, row 1, is selected.
    */
   private void refreshEntries() {
      if (this.refreshState == 1 || this.refreshState == 2) {
         this.prefix = this.text;
         int a = this.text.length();

         for(int i = 0; i < this.entries.size(); ++i) {
            int type = ((short[])((Object[])this.entries.elementAt(i))[1])[2];
            switch(type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               int start = -1;
               int end = -1;
               String[] localLine = null;
               String[][] exactLine = null;
               if (type == 3 || type == 4) {
                  exactLine = (String[][])((Object[])this.entries.elementAt(i))[0];
               } else {
                  localLine = (String[])((Object[])this.entries.elementAt(i))[0];
               }

               int length = exactLine == null ? localLine.length : exactLine.length;
               boolean prefixMode = type == 4;
               int d = 0;
               if (type == 4) {
                  d = 4;
               }

               boolean alwaysMatches = type == 2 || type == 5 || type == 1 && a < 2;
               if (alwaysMatches) {
                  // these sections are shown either whole or not at all
                  boolean valid = false;
                  // The text ending in '.' is compared, ignoring case, with the strings of the
                  // first section; an equal one hides the section.
                  if (type == 2 && StringUtil.isNotEmpty(this.text) && this.text.charAt(a - 1) == '.') {
                     boolean listed = false;
                     String[] source = (String[])((Object[])this.entries.elementAt(0))[0];
                     if (!StringUtil.isEmpty(this.text)) {
                        for(int k = 0; k < source.length; ++k) {
                           if (StringUtil.equalsIgnoreCase(source[k], this.text.trim())) {
                              listed = true;
                              break;
                           }
                        }
                     }

                     valid = !listed;
                  }

                  // A shown section spans all its rows; otherwise start and end become -1.
                  if (valid || type == 5 && a == 0) {
                     ((short[])((Object[])this.entries.elementAt(i))[1])[0] = 0;
                     ((short[])((Object[])this.entries.elementAt(i))[1])[1] = (short)length;
                     continue;
                  }

                  ((short[])((Object[])this.entries.elementAt(i))[1])[0] = -1;
                  ((short[])((Object[])this.entries.elementAt(i))[1])[1] = -1;
                  continue;
               }

               // the rows are sorted, so the matches form one contiguous run
               for(int r = 0; r < length; ++r) {
                  String entry;
                  if (localLine == null) {
                     entry = exactLine[r][0];
                  } else {
                     entry = localLine[r];
                  }

                  if (start == -1 && entry.length() - d >= a && a != 0 && entry.startsWith(this.text, d) && (!prefixMode || a < d && !entry.startsWith(this.text))) {
                     start = r;
                  }

                  if (start != -1 && (entry.length() - d < a || !entry.startsWith(this.text, d))) {
                     end = r;
                     break;
                  }
               }

               if (start != -1 && end == -1) {
                  end = length;
               }

               ((short[])((Object[])this.entries.elementAt(i))[1])[0] = (short)start;
               ((short[])((Object[])this.entries.elementAt(i))[1])[1] = (short)end;
            }
         }

         int oldCount = this.itemCount;
         int a1 = 0;

         for(int i = 0; this.entries != null && i < this.entries.size(); ++i) {
            short[] section = (short[])((Object[])this.entries.elementAt(i))[1];
            if (section[0] != -1 && section[1] > section[0]) {
               a1 += section[1] - section[0];
            }
         }

         // The search row is always counted, so itemCount is at least 1.
         this.itemCount = (short)(a1 + 1);
         if (this.itemCount > 1) {
            if (this.refreshState == 2) {
               this.selected = -1;
               this.topIndex = 1;
            } else {
               this.selected = 1;
            }

            this.app.invalidate(2359296);
         }

         if (this.itemCount == 1) {
            this.selected = -1;
         }

         this.topIndex = 0;
         // A shrinking list uses the wider invalidation flag also used by layout and filter, so
         // the area of the rows that disappeared is redrawn.
         if (this.itemCount < oldCount) {
            this.app.invalidate(2359418);
         }

         this.refreshState = 0;
      }

   }

   /**
    * Builds six sections in a fixed order that refreshEntries and completeWith rely on: the search
    * row (-2), Config.primaryList (1), Config.secondaryList (2), all candidate strings (3), those
    * with '.' at index 3 (4), and the tags (5). Candidates come from suggestion URLs, tags, recent
    * item descriptions and bookmarks, deduplicated, and ranges records which source each slice
    * came from. Sections 3 and 4 are sorted last so prefix matches form one run, section 4
    * ignoring its first 4 characters.
    */
   private void buildEntries() {
      if (this.entries != null) {
         this.entries.removeAllElements();
         this.entries = null;
      }

      this.entries = new Vector(8);
      this.entries.addElement(new Object[]{new String[]{StringUtil.concat(ResourceCache.getString(241), ":")}, new short[]{-1, -1, -2}});
      this.entries.addElement(new Object[]{Config.primaryList, new short[]{-1, -1, 1}});
      this.entries.addElement(new Object[]{Config.secondaryList, new short[]{-1, -1, 2}});
      Vector x = new Vector();
      Vector y = new Vector();
      // Row 2k bounds a slice of x and row 2k + 1 the matching slice of y; codes are 5 for tags, 6
      // for recent items, 7 for bookmarks and 8 for suggestion URLs.
      int[][] ranges = new int[][]{{0, 0, 5}, {0, 0, 5}, {0, 0, 6}, {0, 0, 6}, {0, 0, 7}, {0, 0, 7}, {0, 0, 8}, {0, 0, 8}};
      addAll(this.app.suggestionData.urlStrings, x, y, ranges, 6);
      addAll(SettingsStore.tagList, x, y, ranges, 0);
      // Recent items are added without addAll, so their slice bounds are recorded here by hand.
      ranges[2][0] = x.size();
      ranges[3][0] = y.size();

      for(int i = 0; SettingsStore.recentItems != null && i < SettingsStore.recentItems.size(); ++i) {
         KeyRecord entry = (KeyRecord)SettingsStore.recentItems.elementAt(i);
         addCandidate(entry.description, x, y);
      }

      ranges[2][1] = x.size();
      ranges[3][1] = y.size();
      addAll(BookmarkPage.getUrls(), x, y, ranges, 4);
      String[][] strings = collectRows(x, ranges, 0);
      this.entries.addElement(new Object[]{strings, new short[]{-1, -1, 3}});
      String[][] rows = collectRows(y, ranges, 1);
      this.entries.addElement(new Object[]{rows, new short[]{-1, -1, 4}});
      String[] tags = new String[SettingsStore.tagList.size()];
      SettingsStore.tagList.copyInto(tags);
      this.entries.addElement(new Object[]{tags, new short[]{-1, -1, 5}});
      String[][] urls = (String[][])((Object[])this.entries.elementAt(3))[0];
      String[][] exactUrls = (String[][])((Object[])this.entries.elementAt(4))[0];
      String[][] buffer1 = new String[urls.length][2];
      String[][] buffer2 = new String[exactUrls.length][2];
      // The copies serve as scratch arrays; the sorted result lands in the section arrays
      // themselves.
      System.arraycopy(urls, 0, buffer1, 0, buffer1.length);
      System.arraycopy(exactUrls, 0, buffer2, 0, buffer2.length);
      sortRows(buffer1, urls, 0, buffer1.length, 0, 0);
      sortRows(buffer2, exactUrls, 0, buffer2.length, 0, 4);
   }

   /**
    * Records in ranges[offset] and ranges[offset + 1] the slices of urls and hosts this source
    * added; a null or empty source leaves them at {0, 0}, which collectRows skips.
    */
   private static void addAll(Vector source, Vector urls, Vector hosts, int[][] ranges, int offset) {
      if (source != null && source.size() != 0) {
         ranges[offset][0] = urls.size();
         ranges[offset + 1][0] = hosts.size();

         for(int i = 0; i < source.size(); ++i) {
            String value = (String)source.elementAt(i);
            addCandidate(value, urls, hosts);
         }

         ranges[offset][1] = urls.size();
         ranges[offset + 1][1] = hosts.size();
      }
   }

   private static void addCandidate(String value, Vector urls, Vector hosts) {
      if (!StringUtil.isEmpty(value) && value.length() > 2 && value.length() <= 2048) {
         String url = value;
         String httpPrefix = value.length() >= 7 ? url.substring(0, 7).toLowerCase() : null;
         if ("http://".equals(httpPrefix)) {
            url = url.substring(7, url.length());
         }

         if (!StringUtil.isEmpty(url)) {
            if (!urls.contains(url)) {
               urls.addElement(url);
            }

            if (url.length() > 5 && url.charAt(3) == '.' && !hosts.contains(url)) {
               hosts.addElement(url);
            }

         }
      }
   }

   // merge sort by first column, comparing from prefixLength on; short runs use insertion sort
   private static void sortRows(String[][] target, String[][] source, int low, int high, int direction, int prefixLength) {
      // Sorts source[low, high) in place using target as scratch, which must start with the same
      // contents; each recursion swaps the roles, sorting the halves into the other array and
      // merging back. direction is 0 in the shown calls and negating keeps it 0. Runs under 7 use
      // insertion sort, and ties keep left-half order, so the sort is stable.
      int len = high - low;
      int i;
      int j;
      String[] temp;
      if (len < 7) {
         for(i = low; i < high; ++i) {
            for(j = i; j > low && compareFrom(source[j - 1][0], source[j][0], prefixLength) > 0; --j) {
               temp = source[j];
               source[j] = source[j - 1];
               source[j - 1] = temp;
            }
         }

      } else {
         j = high;
         int pivot = low + direction;
         int end = high + direction;
         int mid = pivot + end >> 1;
         sortRows(source, target, pivot, mid, -direction, prefixLength);
         sortRows(source, target, mid, end, -direction, prefixLength);
         // Halves already in order are copied back without merging.
         if (compareFrom(target[mid - 1][0], target[mid][0], prefixLength) <= 0) {
            System.arraycopy(target, pivot, source, low, len);
         } else {
            i = mid;

            for(int k = low; k < j; ++k) {
               // The right row is taken when the left half is used up or its row compares greater.
               if (i < end && (pivot >= mid || compareFrom(target[pivot][0], target[i][0], prefixLength) > 0)) {
                  source[k] = target[i];
                  ++i;
               } else {
                  source[k] = target[pivot];
                  ++pivot;
               }
            }

         }
      }
   }

   private static int compareFrom(String a1, String a2, int start) {
      int length0 = a1.length();
      int length1 = a2.length();
      int d = Math.min(length0, length1);

      for(int i = start; i < d; ++i) {
         char m = a1.charAt(i);
         char n = a2.charAt(i);
         if (m != n) {
            return m - n;
         }
      }

      return length0 - length1;
   }
}
