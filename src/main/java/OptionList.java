/*
 * Draws a full-screen 128-pixel-square list screen: a title, an optional row of progress dots with
 * labels, a scrolling item list with one selected row, an optional framed text box showing the
 * selected item's entry, and a footer with captions. Content is set through reset, setItems,
 * setDots and setBody, and then layout must run, because paint reads the row positions, visible
 * count and scroll offset it computes. paintFrame redraws the static parts only while dirty is
 * set, while paint repaints the list band on every call. Key presses move the selection or are
 * forwarded to app and menu, depending on mode.
 */
import javax.microedition.lcdui.Canvas;

public final class OptionList extends ContainerItem implements GameCallback {
   private StringBuffer[] items;
   private int itemCount;
   public int selectedIndex;
   public StringBuffer title;
   public StringBuffer rightLabel;
   /**
    * Index of the last reached dot. Dots and labels up to it are drawn as reached, and a value
    * above 0 lets the left key step back.
    */
   private int progress;
   private int dotCount;
   private StringBuffer[] dotLabels;
   public int mode;
   /**
    * Parallel to bodyLines: setBody fills lineCounts, maxLines and, when wrapping, wrappedLines,
    * while layout fills lineStartY.
    */
   private StringBuffer[] bodyLines;
   private int maxLines;
   private StringBuffer[][] wrappedLines;
   private int[] lineCounts;
   private int[] lineStartY;
   private boolean wrapped;
   private BitmapFont2 drawer;
   private BitmapFont cursorIcon;
   private BitmapFont labelRenderer;
   private BitmapFont textRenderer;
   private int firstRowY;
   private int rowSpacing;
   private int itemHeight;
   private int footerHeight;
   private int scrollOffset;
   private int visibleCount;
   private int dotStartX;
   private int dotStep;
   private int bodyTop;
   private int margin;
   /**
    * Starts true so the first paint draws the frame; reset, invalidate and key handling set it
    * again.
    */
   private boolean dirty = true;
   private int currentKey;
   private int previousKey;
   public PokerScreen app;
   public MenuBuilder menu;

   public OptionList(BitmapFont2 fontRenderer) {
      // The three font measurements below switch drawer.glyphIndex and read sizes from it. That means
      // drawer is left on font 12 when the constructor returns.
      super(DisplayManager.getInstance().getGraphics());
      this.drawer = fontRenderer;
      super.listener = this;
      this.setFullScreen(true);
      this.drawer.glyphIndex = 29;
      // itemHeight is the height of glyph 29, the tile paint draws behind the selected row.
      this.itemHeight = this.drawer.getHeight();
      this.drawer.glyphIndex = 18;
      // margin is the width of glyph 18, the first tile of the body frame, and it also sets the
      // box inset and the tile step.
      this.margin = this.drawer.getWidth();
      this.drawer.glyphIndex = 12;
      this.footerHeight = this.drawer.getHeight();
   }

   /**
    * Clears content but keeps items, dotLabels, renderers, app, menu, rightLabel and
    * selectedIndex. Setting dirty makes the next paint redraw the frame.
    */
   public final void reset() {
      this.title = null;
      this.bodyLines = null;
      this.wrappedLines = (StringBuffer[][])null;
      this.maxLines = 0;
      this.itemCount = 0;
      this.visibleCount = 0;
      this.scrollOffset = 0;
      this.dotCount = 0;
      this.dirty = true;
   }

   public final void setRenderers(BitmapFont b1, BitmapFont b2, BitmapFont b3) {
      this.cursorIcon = b1;
      this.labelRenderer = b2;
      this.textRenderer = b3;
   }

   public final void setItems(StringBuffer[] newItems) {
      this.selectedIndex = 0;
      this.scrollOffset = 0;
      this.itemCount = newItems.length;
      this.items = newItems;
   }

   public final void setSelectedIndex(int idx) {
      // Only the upper bound is tested: an index of itemCount or more selects 0.
      if(idx < this.itemCount) {
         this.selectedIndex = idx;
      } else {
         this.selectedIndex = 0;
      }

   }

   public final void show() {
      this.currentKey = 0;
      DisplayManager.getInstance().show(this);
   }

   public final void setDots(int prog, StringBuffer[] lbls) {
      this.progress = prog;
      this.dotCount = lbls.length;
      this.dotLabels = lbls;
   }

   public final void setBody(StringBuffer[] lines, boolean wrapIt) {
      // This is the inner width of the body box: 128 less a 4-pixel inset and a margin on each
      // side, so margin 8 gives 104.
      int width = 128 - 2 * (4 + this.margin);
      this.bodyLines = lines;
      this.maxLines = 0;
      this.wrapped = wrapIt;
      this.lineCounts = new int[lines.length];
      this.lineStartY = new int[lines.length];
      this.wrappedLines = new StringBuffer[lines.length][];

      for(int iLine = 0; iLine < lines.length; ++iLine) {
         int length = lines[iLine].length();
         int count;
         // Lines wider than the box take their row count from textRenderer.wrap. Other lines count
         // one row plus one per newline, so "a\nb" counts 2.
         if(this.textRenderer != null && this.textRenderer.getStringWidth(lines[iLine], false) > width) {
            count = this.textRenderer.wrap(lines[iLine], width);
         } else {
            count = 1;

            for(int chPos = 0; chPos < length; ++chPos) {
               if(lines[iLine].charAt(chPos) == '\n') {
                  ++count;
               }
            }
         }

         this.lineCounts[iLine] = count;
         if(count > this.maxLines) {
            this.maxLines = count;
         }

         // Rows are copied character by character into buffers of capacity 40, moving to the next
         // buffer at each newline and dropping the newline itself.
         if(wrapIt) {
            this.wrappedLines[iLine] = new StringBuffer[count];

            for(int row = 0; row < count; ++row) {
               this.wrappedLines[iLine][row] = new StringBuffer(40);
            }

            int row = 0;

            for(int chPos = 0; chPos < length; ++chPos) {
               if(lines[iLine].charAt(chPos) == '\n') {
                  ++row;
               } else {
                  this.wrappedLines[iLine][row].append(lines[iLine].charAt(chPos));
               }
            }
         }
      }

   }

   public final void layout() {
      int list;
      if(this.maxLines > 0) {
         // With body text, the box sits above the footer, sized for the longest entry plus one
         // margin, and the list area ends at its top. Without body text, the list runs down to the
         // footer.
         this.bodyTop = 128 - this.footerHeight - this.margin - this.textRenderer.getLineHeight() * this.maxLines;
         list = this.bodyTop;
      } else {
         this.bodyTop = 128 - this.footerHeight;
         list = 128 - this.footerHeight;
      }

      int headerHeight = 0;
      if(this.title != null) {
         if(this.dotCount > 0) {
            // Header height: a title with dots takes 35 pixels plus a text line for the labels
            // drawn at y 35, a title alone takes 22, and no title takes 0.
            headerHeight = 35 + this.textRenderer.getLineHeight();
            // Centers each 10-pixel dot in an equal slot. With 4 dots, dotStep is 32 and dotStartX
            // is (128 - 40) / 8 = 11, the same as (32 - 10) / 2.
            this.dotStartX = (128 - this.dotCount * 10) / (2 * this.dotCount);
            this.dotStep = 128 / this.dotCount;
         } else {
            headerHeight = 22;
         }
      }

      if(this.itemCount > 0) {
         // Fits as many rows as the space allows, capped at itemCount, and splits the leftover
         // height into visibleCount + 1 equal gaps. With list 100, header 22 and itemHeight 16,
         // that gives 4 rows, a gap of 14 / 5 = 2, rowSpacing 18 and firstRowY 100 - 72 = 28.
         this.visibleCount = (list - headerHeight) / this.itemHeight;
         if(this.visibleCount > this.itemCount) {
            this.visibleCount = this.itemCount;
         }

         int listHeight = list - headerHeight;
         int totalItemHeight = this.itemHeight * this.visibleCount;
         int spacing = (listHeight - totalItemHeight) / (this.visibleCount + 1);
         this.firstRowY = list - this.visibleCount * (this.itemHeight + spacing);
         this.rowSpacing = this.itemHeight + spacing;

         // Scrolls just far enough that the selected item is the last visible row; the offset is
         // never reduced here.
         while(this.selectedIndex - this.scrollOffset >= this.visibleCount) {
            ++this.scrollOffset;
         }
      }

      if(this.bodyLines != null) {
         for(int i = 0; i < this.bodyLines.length; ++i) {
            if(this.wrapped) {
               // Centers shorter entries vertically in the box: with maxLines 3, a one-row entry
               // starts one line height lower than a three-row one.
               this.lineStartY[i] = this.bodyTop + this.margin + this.textRenderer.getLineHeight() * (this.maxLines - this.lineCounts[i]) / 2;
            }
         }
      }

      this.mode = 0;
   }

   public final void paintFrame() {
      this.graphics.setClip(0, 0, 128, 128);
      this.graphics.setColor(PokerScreen.colors[2]);
      this.graphics.fillRect(0, 0, 128, 128 - this.footerHeight);
      int scrollbarTrackX;
      if(this.title != null) {
         this.labelRenderer.drawAligned(this.title, false, 65, 6, 1, this.graphics);
         // The title is printed twice, one pixel apart, with labelRenderer and then cursorIcon;
         // paint prints the selected item the same way.
         this.cursorIcon.drawAligned(this.title, false, 64, 5, 1, this.graphics);
      }

      scrollbarTrackX = this.dotStartX;

      int i;
      int l;
      for(i = 0; i < this.dotCount; ++i) {
         // A dot is reached when its index is at most progress, and then it gets a white outline
         // and a filled center. A connector is white only when its index is below progress, so
         // only between two reached dots.
         this.graphics.setColor(i <= this.progress?16777215:PokerScreen.colors[12]);
         this.graphics.drawRect(scrollbarTrackX, 22, 9, 9);
         if(i <= this.progress) {
            this.graphics.setColor(PokerScreen.colors[11]);
            this.graphics.fillRect(scrollbarTrackX + 1, 23, 8, 8);
         }

         if(i < this.dotCount - 1) {
            this.graphics.setColor(i < this.progress?16777215:PokerScreen.colors[12]);
            this.graphics.drawLine(scrollbarTrackX + 10, 27, scrollbarTrackX + this.dotStep - 1, 27);
         }

         l = scrollbarTrackX;
         if(i <= this.progress) {
            this.textRenderer.drawAligned(this.dotLabels[i], false, l + 5, 35, 1, this.graphics);
         }

         scrollbarTrackX += this.dotStep;
      }

      if(this.bodyLines != null) {
         // The frame is built from tiles: corner 18 at the left, edge 21 every margin pixels, one
         // more 21 at the right, corner 22, then side tiles 19 and 23 down to the footer.
         this.drawer.glyphIndex = 18;
         this.drawer.draw(4, this.bodyTop, this.graphics);
         i = 4 + this.margin;

         for(this.drawer.glyphIndex = 21; i <= 124 - this.margin * 2; i += this.margin) {
            this.drawer.draw(i, this.bodyTop, this.graphics);
         }

         i = 124 - this.margin * 2;
         this.drawer.draw(i, this.bodyTop, this.graphics);
         i += this.margin;
         this.drawer.glyphIndex = 22;
         this.drawer.draw(i, this.bodyTop, this.graphics);
         int rowY = this.bodyTop + this.margin;

         for(int bottom = 128 - this.footerHeight; rowY < bottom; rowY += this.margin) {
            this.drawer.glyphIndex = 19;
            this.drawer.draw(4, rowY, this.graphics);
            this.drawer.glyphIndex = 23;
            this.drawer.draw(i, rowY, this.graphics);
         }
      }

      this.drawer.glyphIndex = 12;
      int tileWidth = this.drawer.getWidth();

      for(int tileX = 0; tileX < 128; tileX += tileWidth) {
         this.drawer.draw(tileX, 128 - this.footerHeight, this.graphics);
      }

      // Mode 0 shows sharedTexts[110] on the left and rightLabel if set. Mode 1 shows the same
      // caption pair ActionButton uses, and other modes show none.
      if(this.mode == 0) {
         this.textRenderer.drawAligned(TextTables.sharedTexts[110], true, 3, 118, 0, this.graphics);
         if(this.rightLabel != null) {
            this.textRenderer.drawAligned(this.rightLabel, true, 125, 118, 8, this.graphics);
         }
      } else if(this.mode == 1) {
         this.textRenderer.drawAligned(TextTables.sharedTexts[135], true, 3, 118, 0, this.graphics);
         this.textRenderer.drawAligned(TextTables.sharedTexts[6], true, 125, 118, 8, this.graphics);
      }

      this.dirty = false;
   }

   public final void invalidate() {
      this.dirty = true;
   }

   /**
    * Clears only the band from firstRowY to bodyTop before redrawing rows, scrollbar, body text
    * and overlays; the frame is redrawn only when dirty.
    */
   public final synchronized void paint() {
      this.graphics.setColor(PokerScreen.colors[2]);
      this.graphics.fillRect(0, this.firstRowY, 128, this.bodyTop - this.firstRowY);
      if(this.dirty) {
         this.paintFrame();
      }

      this.drawer.glyphIndex = 30;
      int x = (128 - this.drawer.getWidth()) / 2;
      int y = this.firstRowY;
      int end = this.scrollOffset + this.visibleCount;
      if(end > this.itemCount) {
         end = this.itemCount;
      }

      int i;
      for(i = this.scrollOffset; i < end; ++i) {
         this.drawer.glyphIndex = i == this.selectedIndex?29:30;
         this.drawer.draw(x, y, this.graphics);
         int textY = y + 6;
         this.labelRenderer.drawAligned(this.items[i], false, 65, textY + 1, 1, this.graphics);
         if(i == this.selectedIndex) {
            this.cursorIcon.drawAligned(this.items[i], false, 64, textY, 1, this.graphics);
         }

         y += this.rowSpacing;
      }

      // The scrollbar appears only when items overflow. Thumb length and offset scale the track by
      // visibleCount / itemCount and scrollOffset / itemCount: a track of 80 with 4 of 10 visible
      // at offset 3 gives a 32-pixel thumb 24 pixels down.
      if(this.visibleCount < this.itemCount) {
         this.graphics.setColor(0);
         this.graphics.fillRect(124, this.firstRowY, 4, 128 - this.firstRowY - this.footerHeight);
         i = 128 - this.firstRowY - this.footerHeight - 2;
         end = this.visibleCount * i / this.itemCount;
         this.graphics.setColor(PokerScreen.colors[11]);
         this.graphics.fillRect(125, this.firstRowY + 1 + this.scrollOffset * i / this.itemCount, 2, end);
      }

      if(this.bodyLines != null) {
         this.graphics.setColor(PokerScreen.colors[10]);
         this.graphics.fillRect(4 + this.margin, this.bodyTop + this.margin, 128 - 2 * (4 + this.margin), 128 - this.footerHeight - this.margin - this.bodyTop);
         if(this.wrapped) {
            // Body text follows selectedIndex, so bodyLines needs an entry for every item.
            i = this.lineStartY[this.selectedIndex];

            for(end = 0; end < this.lineCounts[this.selectedIndex]; ++end) {
               this.textRenderer.drawAligned(this.wrappedLines[this.selectedIndex][end], false, 64, i, 1, this.graphics);
               i += this.textRenderer.getLineHeight();
            }
         } else {
            this.textRenderer.drawAligned(this.bodyLines[this.selectedIndex], false, 4 + this.margin, this.bodyTop + this.margin, 0, this.graphics);
         }
      }

      // Overlays are drawn last so they cover the list: AnimatedSprite in mode 2, and the menu at
      // the footer's top edge in mode 1.
      if(this.mode == 2) {
         AnimatedSprite.getInstance();
         AnimatedSprite.paint(this.graphics);
      } else if(this.mode == 1) {
         this.menu.paint(0, 128 - this.footerHeight, this.graphics);
      }

   }

   private void setFullScreen(boolean flag) {
      Canvas canvas = DisplayManager.getInstance();
      canvas.setFullScreenMode(flag);
   }

   public final synchronized void onPressed(Scene scene, int keyCode) {
      if(scene == this) {
         this.previousKey = this.currentKey;
         this.currentKey = keyCode;
         // A key that is still held repeats the same code and is ignored here. onReleased clears
         // currentKey so the next press is accepted.
         if(this.previousKey != this.currentKey) {
            if(this.mode == 0) {
               switch(keyCode) {
               case -7:
                  if(this.app != null && this.rightLabel != null) {
                     this.app.handleBack();
                  }
                  break;
               case -6:
                  // -6 opens the menu collapsed; dirty makes the footer captions switch.
                  if(this.menu != null) {
                     this.menu.collapseAll();
                     this.mode = 1;
                     this.dirty = true;
                  }
                  break;
               case -5:
               case -4:
               case 53:
               case 54:
                  // Select keys pass the current index to app. They are ignored on an empty list.
                  if(this.app != null && this.itemCount > 0) {
                     this.app.handleSoftKey(this.selectedIndex);
                  }
                  break;
               case -3:
               case 52:
                  if(this.progress > 0 && this.app != null) {
                     this.app.stepBack();
                  }
                  break;
               case -2:
               case 56:
                  // Down scrolls one row when the selection passes the last visible row.
                  if(this.selectedIndex < this.itemCount - 1) {
                     ++this.selectedIndex;
                     if(this.selectedIndex >= this.scrollOffset + this.visibleCount) {
                        ++this.scrollOffset;
                     }
                  }
                  break;
               case -1:
               case 50:
                  if(this.selectedIndex > 0) {
                     --this.selectedIndex;
                     if(this.selectedIndex < this.scrollOffset) {
                        this.scrollOffset = this.selectedIndex;
                     }
                  }
               }
            } else if(this.mode == 1) {
               // In menu mode -7 closes the menu, -6 reaches the menu as -5 and other keys pass
               // unchanged; the menu's result goes to app.
               if(keyCode == -7) {
                  this.mode = 0;
               } else if(keyCode == -6) {
                  this.app.handleMenuAction(this.menu.handleKey(-5));
               } else {
                  this.app.handleMenuAction(this.menu.handleKey(keyCode));
               }

               this.dirty = true;
            }
         }
      } else {
         this.app.onPressed(scene, keyCode);
      }

   }

   public final synchronized void onReleased(Scene scene, int keyCode) {
      // Any release clears the held key, whatever scene or key it came from.
      this.currentKey = 0;
   }
}
