/**
 * Full-screen list menu with an optional title, a row of step boxes, a scrolling item list, a
 * framed text panel for the selected item and a tiled footer with soft-key labels. Callers fill it
 * through reset, setPainters, setItems, setHeaders and setText, then call layout and show; layout
 * needs textPainter whenever text or headers are set. paint runs every frame and calls
 * paintContent only while dirty. State 0 browses the list, 1 shows the popup over the footer and 2
 * animates BusyIndicator.
 */
public final class MenuScreen extends Screen implements KeyListener {
	private SpriteSheet icons;

	private BitmapFont titlePainter, itemPainter, textPainter;

	public int state;
	public PopupMenu popup;
	public App app;

	public StringBuffer title;
	public StringBuffer footer;

	private StringBuffer[] items;
	private int itemCount, visibleCount, scrollOffset;
	public int selectedIndex;

	private int rowHeight, listTop;
	private int headerCount, headerSelected, headerX, headerStep;

	private StringBuffer[] headers;

	private StringBuffer[] text;
	private StringBuffer[][] lines;
	private int[] lineY, lineCounts;
	private int maxLines;
	private boolean wrapped;

	private int textTop;
	private int fontHeight;
	private int headerHeight, footerHeight;

	private int keyCode, previousKey;
	private boolean dirty = true;

	public MenuScreen(SpriteSheet icons) {
		super(MainCanvas.getCanvas().getGraphics());
		this.icons = icons;
		((View) this).listener = this;
		setFullScreen(true);

		// Sizes read once: frame 29's height is the item row height, frame 18's width the border
		// tile of the text panel, and frame 12's height the footer strip.
		icons.frame = 29;
		headerHeight = icons.frameHeight();
		icons.frame = 18;
		fontHeight = icons.frameWidth();
		icons.frame = 12;
		footerHeight = icons.frameHeight();
	}

	public final void reset() {
		title = null;
		text = null;
		lines = null;
		maxLines = 0;
		itemCount = visibleCount = scrollOffset = 0;
		headerCount = 0;
		dirty = true;
	}

	public final void setPainters(BitmapFont title, BitmapFont items, BitmapFont text) {
		titlePainter = title;
		itemPainter = items;
		textPainter = text;
	}

	public final void setItems(StringBuffer[] items) {
		selectedIndex = scrollOffset = 0;
		itemCount = items.length;
		this.items = items;
	}

	public final void setSelected(int index) {
		// An index at or past itemCount falls back to the first item.
		if (index < itemCount) {
			selectedIndex = index;
		} else
			selectedIndex = 0;
	}

	public final void show() {
		// Clearing keyCode keeps the first press after showing from being taken for a held repeat.
		keyCode = 0;
		MainCanvas.getCanvas().setView(this);
	}

	public final void setHeaders(int current, StringBuffer[] headers) {
		headerSelected = current;
		headerCount = headers.length;
		this.headers = headers;
	}

	public final void setText(StringBuffer[] t, boolean w) {
		// Inner width of the text panel: the screen minus a 4-pixel margin and one border tile on
		// each side.
		int w2 = 128 - 2 * (4 + fontHeight);
		text = t;
		maxLines = 0;
		wrapped = w;
		lineY = new int[t.length];
		lineCounts = new int[t.length];
		lines = new StringBuffer[t.length][];

		for (int i = 0; i < t.length; i++) {
			final int length = t[i].length();
			int lines;

			// Strings wider than the panel are counted by the font; the others count one line plus
			// one per newline, so "a\nb" gives 2.
			if (textPainter != null && textPainter.textWidth(t[i], false) > w2)
				lines = textPainter.countLines(t[i], w2);
			else {
				lines = 1;
				for (int i2 = 0; i2 < length; i2++)
					if (t[i].charAt(i2) == '\n')
						lines++;
			}

			lineCounts[i] = lines;
			if (lines > maxLines)
				maxLines = lines;

			if (w) {
				this.lines[i] = new StringBuffer[lines];
				for (int i2 = 0; i2 < lines; i2++)
					this.lines[i][i2] = new StringBuffer(40);

				int currentLine = 0;
				for (int i2 = 0; i2 < length; i2++)
					if (t[i].charAt(i2) == '\n')
						currentLine++;
					else
						this.lines[i][currentLine].append(t[i].charAt(i2));
			}
		}
	}

	public final void layout() {
		// textTop and the usable list height are the same value: room for one border tile plus
		// maxLines text lines above the footer, or just the footer when no text is set.
		int usableHeight = (maxLines > 0) ?
		(
			textTop = 160 - footerHeight - fontHeight -
				textPainter.lineHeight() * maxLines
		) :
		(
			textTop = 160 - footerHeight
		);
		int y = 0;

		// y is the height the title takes: 22 pixels alone, or 35 plus a text line when step boxes
		// and their labels sit below it.
		if (title != null)
			if (headerCount > 0) {
				y = 35 + textPainter.lineHeight();
				// Centres each 10-pixel box in its slot of 128 / headerCount; with 4 headers,
				// headerX = (128 - 40) / 8 = 11 and headerStep = 32.
				headerX = (128 - headerCount * 10) / (2 * headerCount);
				headerStep = 128 / headerCount;
			} else
				y = 22;

		if (itemCount > 0) {
			visibleCount = (usableHeight - y) / headerHeight;

			if (visibleCount > itemCount)
				visibleCount = itemCount;

			// Spare height is split into visibleCount + 1 gaps and the rows end flush at
			// usableHeight; e.g. usable 120, y 22, rows 20 high give 4 rows, padding (98 - 80) / 5
			// = 3 and listTop 120 - 4 * 23 = 28.
			final int padding = (usableHeight - y - headerHeight * visibleCount) / (visibleCount + 1);
			listTop = usableHeight - visibleCount *
				(headerHeight + padding);

			rowHeight = headerHeight + padding;

			while (selectedIndex - scrollOffset >= visibleCount)
				scrollOffset++;
		}

		if (text != null)
			for (int i = 0; i < text.length; i++)
				if (wrapped) 
					lineY[i] = textTop + fontHeight + textPainter.lineHeight() *
						(maxLines - lineCounts[i]) / 2;

		state = 0;
	}

	public final void paintContent() {
		graphics.setClip(0, 0, 128, 160);

		graphics.setColor(App.palette[2]);
		graphics.fillRect(0, 0, 128, 160 - footerHeight);

		if (title != null) {
			itemPainter.drawText(title, false, 65, 6, 1, graphics);
			titlePainter.drawText(title, false, 64, 5, 1, graphics);
		}

		int currentHeaderX = headerX;

		for(int i = 0; i < headerCount; i++) {
			// Steps up to headerSelected are white-edged, filled and labelled; a connector turns
			// white only when the step after it is reached too.
			graphics.setColor((i <= headerSelected) ? 0xffffff : App.palette[12]); // border color
			graphics.drawRect(currentHeaderX, 22, 9, 9);

			if (i <= headerSelected) {
				graphics.setColor(App.palette[11]); // fill color
				graphics.fillRect(currentHeaderX + 1, 23, 8, 8);
			}

			if (i < headerCount - 1) {
				graphics.setColor((i < headerSelected) ? 0xffffff : App.palette[12]);
				graphics.drawLine(currentHeaderX + 10, 27,
						currentHeaderX + headerStep - 1, 27);
			}

			if (i <= headerSelected)
				textPainter.drawText(headers[i], false, currentHeaderX + 5,
					35, 1, graphics);

			currentHeaderX += headerStep;
		}

		if (text != null) {
			int currentX = 4, currentY = textTop;

			// Panel frame: corner frames 18 and 22 with edge frame 21 along the top, then side
			// frames 19 and 23 down to the footer.
			icons.frame = 18;
			icons.drawFrame(currentX, currentY, graphics);

			icons.frame = 21;
			for (currentX = 4 + fontHeight; currentX <= 124 - fontHeight * 2; currentX += fontHeight)
				icons.drawFrame(currentX, textTop, graphics);

			currentX = 124 - fontHeight * 2;
			icons.drawFrame(currentX, textTop, graphics);
			currentX += fontHeight;

			icons.frame = 22;
			icons.drawFrame(currentX, textTop, graphics);
			currentY += fontHeight;

			while (currentY < 160 - footerHeight) {
				icons.frame = 19;
				icons.drawFrame(4, currentY, graphics);
				icons.frame = 23;
				icons.drawFrame(currentX, currentY, graphics);
				currentY += fontHeight;
			}
		}

		icons.frame = 12;
		int stripStep = icons.frameWidth();
		for (int i = 0, y = 160 - footerHeight; i < 128; i += stripStep)
			icons.drawFrame(i, y, graphics);

		if (state == 0) {
			textPainter.drawText(Texts.labels[110], true, 3, 150, 0, graphics);
			if (footer != null)
				textPainter.drawText(footer, true, 125, 150, 8, graphics);
		} else if (state == 1)  {
			textPainter.drawText(Texts.labels[135], true, 3, 150, 0, graphics);
			textPainter.drawText(Texts.labels[6], true, 125, 150, 8, graphics);
		}

		dirty = false;
	}

	public final void invalidate() {
		dirty = true;
	}

	public final synchronized void paint() {
		graphics.setColor(App.palette[2]);
		// Only the list band is cleared every frame; everything else is redrawn by paintContent
		// when dirty.
		graphics.fillRect(0, listTop, 128, textTop - listTop);

		if (dirty)
			paintContent();

		icons.frame = 30;
		int currentX = (128 - icons.frameWidth()) / 2;
		int currentY = listTop, currentFont;

		for (int i = scrollOffset; i < itemCount && i < scrollOffset + visibleCount; i++) {
			currentFont = (i == selectedIndex) ? 29 : 30;
			icons.frame = currentFont;
			icons.drawFrame(currentX, currentY, graphics);

			itemPainter.drawText(items[i], false, 65, currentY + 6 + 1, 1, graphics);

			if (i == selectedIndex)
				titlePainter.drawText(items[i], false, 64, currentY + 6, 1, graphics);

			currentY += rowHeight;
		}

		if (visibleCount < itemCount) {
			graphics.setColor(0);
			graphics.fillRect(124, listTop, 4, 160 - listTop - footerHeight);
			// The thumb scales with visibleCount / itemCount; e.g. 4 of 10 items on a 100-pixel
			// track give a 40-pixel thumb that moves 10 pixels for each step of scrollOffset.
			final int sliderHeight = visibleCount * (
				160 - listTop - footerHeight - 2) / itemCount;
			graphics.setColor(App.palette[11]);
			graphics.fillRect(125, listTop + 1 + scrollOffset * (
				160 - listTop - footerHeight - 2) / itemCount,
				2, sliderHeight);
		}

		if (text != null) {
			graphics.setColor(App.palette[10]);
			graphics.fillRect(4 + fontHeight, textTop + fontHeight, 128 - 2 * (4 + fontHeight),
				160 - footerHeight - fontHeight - textTop);

			if (wrapped) {
				// Text arrays are indexed by selectedIndex, so setText needs an entry for each
				// item.
				currentY = lineY[selectedIndex];
				for (int i = 0; i < lineCounts[selectedIndex]; i++) {
					textPainter.drawText(lines[selectedIndex][i], false, 64, currentY, 1, graphics);
					currentY += textPainter.lineHeight();
				}
			} else
				textPainter.drawText(text[selectedIndex], false, 4 + fontHeight, textTop + fontHeight, 0, graphics);
		}

		if (state == 2) {
			BusyIndicator.step();
			BusyIndicator.paint(graphics);
		} else if (state == 1)
			popup.paintAt(0, 160 - footerHeight, graphics);
	}

	private void setFullScreen(boolean b) {
		MainCanvas canvas = MainCanvas.getCanvas();
		canvas.setFullScreenMode(b);
	}

	public final synchronized void onKey(View canvas, int key) {
		// Only keys aimed at this view are handled here; keys for any other view go to
		// app.handleKey.
		if (canvas == this) {
			previousKey = keyCode;
			keyCode = key;

			// A repeat of the same key is ignored until clearKey sets keyCode back to 0.
			if (previousKey != keyCode)
				if (state == 0) {
					// Each action takes a game key or a digit key: 50, 56, 52, 54 and 53 are the
					// Canvas codes for 2, 8, 4, 6 and 5.
					switch (key) {
					case -1:
					case 50:
						if (selectedIndex > 0) {
							selectedIndex--;
							if (selectedIndex < scrollOffset)
								scrollOffset = selectedIndex;
						}

						break;
					case -2:
					case 56:
						if (selectedIndex < itemCount - 1) {
							selectedIndex++;

							if (selectedIndex >= scrollOffset + visibleCount)
								scrollOffset++;
						}

						break;
					case -3:
					case 52:
						if (headerSelected > 0 && app != null)
							app.onPreviousStep();

						break;
					case -4:
					case 54:
						if (app != null && itemCount > 0)
							app.onItemChosen(selectedIndex);

						break;
					case -5:
					case 53:
						if (app != null) {
							if (itemCount > 0)
								app.onItemChosen(selectedIndex);
						}

						break;
					case -6:
						// The popup opens only if one was given; state 1 then sends later keys to
						// it.
						if (popup != null) {
							popup.open();
							state = 1;
							dirty = true;
						}

						break;
					case -7:
						if (app != null && footer != null)
							app.onFooterCommand();
					}
				} else if (state == 1)  {
					// In the popup, -7 closes it, -6 acts like fire (-5), and any other key picks
					// a choice through choiceFor.
					if (key == -7)
						state = 0;
					else if (key == -6)
						app.onPopupChoice(popup.choiceFor(-5));
					else
						app.onPopupChoice(popup.choiceFor(key));

					dirty = true;
				}
		} else
			app.handleKey(canvas, key);
	}

	public final synchronized void clearKey(View canvas, int key) {
		keyCode = 0;
	}
}
