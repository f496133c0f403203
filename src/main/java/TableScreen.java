/*
 * Draws the poker table into the top 128x91 area of the screen. The screen phase selects the view:
 * 0 is the table in play, 1 is the log, 2 is the seat picker. Parts that rarely change are drawn
 * by paintBuffer into an off-screen image, rebuilt only when needsRedraw is set. paint then copies
 * that image and draws labels, chips, the pot and icons over it on every frame. Most layout tables
 * are indexed by a seat's picture from table.getSeatPicture, while the seat-picker tables are
 * indexed by seat number. initImages must run before painting, since it creates the buffer and
 * chip paths.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TableScreen
extends BaseTableScreen {
	/**
	 * Drawing surface of the 128x91 off-screen table image. It is rebuilt only when needsRedraw
	 * is set.
	 */
	private static Graphics buffer;

	// Target position of the turn marker for each seat
	private static final int[] targetXs = {77, 34, 25, 25, 38, 56, 82, 94, 93, 89};

	private static final int[] targetYs = {81, 81, 59, 37, 25, 22, 25, 38, 60, 81};

	// Chip position of each seat; flying chips start here
	private static final int[] startXs = {52, 25, 24, 25, 32, 50, 83, 94, 94, 94};

	private static final int[] startYs = {68, 72, 49, 28, 16, 12, 16, 28, 48, 72};

	// Seat avatar positions
	public static final int[] badgeX = {0, 1, -2, 1, 19, 54, 87, 105, 109, 104};

	public static final int[] badgeY = {0, 70, 47, 25, 3, -1, -1, 25, 48, 69};

	// Seat marker positions
	public static final int[] markerX = {48, 6, 3, 5, 13, 54, 86, 105, 106, 100};

	public static final int[] markerY = {74, 69, 47, 25, 4, -1, 3, 26, 47, 69};

	/**
	 * Top-left position, per picture, of the name or amount label drawn during play.
	 */
	private static final int[] seatX = {1, 0, 0, 0, 0, 41, 102, 102, 102, 100};

	private static final int[] seatY = {6, 82, 58, 37, 5, 2, 6, 37, 60, 82};

	/**
	 * Seat-picker label positions, indexed by seat number rather than by picture.
	 */
	private static final int[] handX = {33, 43, 55, 83, 95, 95, 86, 55, 42, 33};

	private static final int[] handY = {38, 23, 16, 23, 38, 56, 69, 83, 72, 56};

	/**
	 * Centre points, per seat, of the seat diamonds on the seat-picker view.
	 */
	private static final int[] centerX = {39, 48, 64, 79, 89, 89, 79, 64, 48, 39};

	private static final int[] centerY = {45, 33, 27, 32, 45, 59, 72, 77, 71, 59};

	/**
	 * Dealer glyph position, per seat, on the seat-picker view.
	 */
	private static final int[] highlightX = {49, 54, 60, 66, 71, 71, 67, 60, 54, 49};

	private static final int[] highlightY = {45, 39, 36, 38, 45, 51, 57, 60, 57, 51};

	/**
	 * Reused for each header line so drawing it creates no new buffer.
	 */
	public StringBuffer statusText;

	// Card, result icon and clip area positions per seat
	private static final int[] holeCardX = {52, 7, 1, 1, 16, 53, 85, 104, 104, 101};
	/**
	 * Top-left of the first hole card per picture; the second card is drawn 12 pixels to its
	 * right.
	 */
	private static final int[] holeCardY = {78, 70, 51, 26, 13, 8, 12, 26, 48, 70};
	/**
	 * Top-left of the result icon frame per picture.
	 */
	private static final int[] slotX = {48, 1, 1, 1, 1, 41, 94, 94, 94, 94};
	private static final int[] slotY = {79, 81, 59, 36, 5, 1, 5, 36, 59, 81};
	/**
	 * Area of the buffer restored from the table background before that picture's seat is redrawn.
	 */
	private static final int[] clipX = {49, 0, 0, 0, 0, 42, 83, 94, 94, 94};
	private static final int[] clipY = {94, 69, 46, 25, 0, 0, 0, 25, 46, 69};
	private static final int[] clipWidth = {39, 34, 34, 34, 41, 41, 45, 34, 34, 34};
	private static final int[] clipHeight = {25, 22, 23, 21, 25, 30, 25, 21, 23, 23};

	public static final void initImages(Image tableBackground, Sprite sprite, BitmapFont2 chipFont, BitmapFont2 cardFont, Sprite animSprite,
		BitmapFont normalFont, BitmapFont activeFont, BitmapFont highlightFont, BitmapFont labelFont) {
		BaseTableScreen.tableBackground = tableBackground;
		BaseTableScreen.cardFont = cardFont;
		BaseTableScreen.animSprite = animSprite;
		BaseTableScreen.normalFont = normalFont;
		BaseTableScreen.activeFont = activeFont;
		BaseTableScreen.highlightFont = highlightFont;
		BaseTableScreen.labelFont = labelFont;
		// A mutable image, so its Graphics can serve as the off-screen buffer.
		backgroundImage = Image.createImage(128, 91);
		buffer = backgroundImage.getGraphics();
		BaseTableScreen.chipFont = chipFont;
		initChipPaths();
	}

	public TableScreen(TableController controller, Graphics screenGraphics) {
		super(controller, screenGraphics);
		statusText = new StringBuffer();
	}

	public final void handleEvent(GameEvent event) {
		super.handleEvent(event);
	}

	public final void paint() {
		// The buffer is rebuilt at most once per change, not on every frame.
		if (needsRedraw) {
			needsRedraw = false;
			paintBuffer();
		}

		// The caller's clip is saved and restored at the end, so limiting drawing to the 128x91
		// table area does not leak into later drawing.
		int savedClipX = screenGraphics.getClipX();
		int savedClipY = screenGraphics.getClipY();
		int savedClipW = screenGraphics.getClipWidth();
		int savedClipH = screenGraphics.getClipHeight();
		screenGraphics.setClip(0, 0, 128, 128);
		screenGraphics.clipRect(0, 0, 128, 91);

		switch (phase) {
			case 0:
				screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);

				// Seat labels: name or amount
				for (int seat = 0; seat < 10; seat++) {
					int picture;
					// Unused slots and picture 0 get no label in this loop.
					if ((picture = table.getSeatPicture(seat)) == 0) continue;
					if (!table.isSlotUsed(seat)) continue;

					BitmapFont font = normalFont;
					if (table.isActive(seat)) {
						font = activeFont;
						// table.phase is the table's own phase, separate from the screen phase
						// this switch uses.
						if (table.getActiveSeat() == seat && table.phase >= 2) {
							font = highlightFont;
						}
					}

					if (!table.isActive(seat)) continue;
					// A first hole card of -2 hides the label entirely.
					if (table.getHoleCard(seat, 0) == -2) continue;

					if (blinkOn) {
						// Player name
						font.drawAligned(table.getPlayerName(seat), false, seatX[picture], seatY[picture], Graphics.TOP|Graphics.LEFT, screenGraphics);
					} else {
						// Amount
						int seatAmount;
						// Reads as (stack zero and active) or seat done; either case shows the
						// fixed table text instead of an amount.
						if ((seatAmount = table.getStack(seat)) == 0 && table.isActive(seat) || table.isSeatDone(seat)) {
							// Empty or folded: fixed table text
							font.drawAligned(TextTables.tableTexts[1], false, seatX[picture], seatY[picture], Graphics.TOP|Graphics.LEFT, screenGraphics);
						} else {
							drawMoney(seatAmount, true, seatX[picture], seatY[picture], Graphics.TOP|Graphics.LEFT, font, screenGraphics);
						}
					}
				}

				// Turn marker
				drawTurnMarker(screenGraphics);

				// Animate the result overlay sprite (once activated)
				if (animFrame > 0) {
					// Once something sets animFrame above zero, it advances one frame per paint
					// until it reaches the sprite's raw frame count. It then returns to 0, which
					// stops it until it is set again.
					animFrame++;
					if (animFrame >= animSprite.getRawFrameCount()) {
						animFrame = 0;
					}
				}

				if (animDirection == -1) {
					// Chips moving for seats with winnings
					cardFont.glyphIndex = 5;
					for (int seat = 0; seat < 10; seat++) {
						if (table.getWinnings(seat) > 0) {
							int picture = table.getSeatPicture(seat);
							cardFont.draw(chipPathX[picture][animStep], chipPathY[picture][animStep], screenGraphics);
						}
					}
				} else {
					// Pot in the center
					if (table.getPotAmount() > 0) {
						drawPot(table.getPotAmount(), screenGraphics);
					}
					// Phase 1: chips moving for seats with bets
					if (animDirection == 1) {
						cardFont.glyphIndex = 5;
						for (int seat = 0; seat < 10; seat++) {
							if (table.getBet(seat) > 0) {
								int picture = table.getSeatPicture(seat);
								cardFont.draw(chipPathX[picture][animStep], chipPathY[picture][animStep], screenGraphics);
							}
						}
					}
				}

				// Seat result icons
				drawResultIcons(screenGraphics);

				drawMessage(screenGraphics, 0);
				break;

			case 1:
				drawLog(screenGraphics);
				break;

			case 2:
				screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);

				// Center marker
				PokerScreen.wizGraphics.glyphIndex = 26;
				PokerScreen.wizGraphics.draw(45, 33, screenGraphics);

				// Seat markers at each position
				for (int idx = 0; idx < 10; idx++) {
					// Seat diamond
					PokerScreen.wizGraphics.glyphIndex = 25;
					// Halving the glyph size with >>1 centres the glyph on the seat's centre
					// point.
					PokerScreen.wizGraphics.draw(
						centerX[idx] - (PokerScreen.wizGraphics.getWidth() >> 1),
						centerY[idx] - (PokerScreen.wizGraphics.getHeight() >> 1),
						screenGraphics);

					// The selection glyph takes precedence over the taken-seat glyph for the same
					// seat.
					if (idx == table.cursor) {
						// Selected seat highlight
						PokerScreen.wizGraphics.glyphIndex = 28;
						PokerScreen.wizGraphics.draw(
							centerX[idx] - (PokerScreen.wizGraphics.getWidth() >> 1),
							centerY[idx] - (PokerScreen.wizGraphics.getHeight() >> 1),
							screenGraphics);
					} else if (table.isSlotUsed(idx)) {
						// Filled seat indicator
						PokerScreen.wizGraphics.glyphIndex = 27;
						PokerScreen.wizGraphics.draw(
							centerX[idx] - (PokerScreen.wizGraphics.getWidth() >> 1),
							centerY[idx] - (PokerScreen.wizGraphics.getHeight() >> 1),
							screenGraphics);
					}

					// The dealer's seat
					if (table.dealer == idx) {
						PokerScreen.wizGraphics.glyphIndex = 24;
						PokerScreen.wizGraphics.draw(highlightX[idx], highlightY[idx], screenGraphics);
					}
				}
				break;

			default:
				break;
		}
		screenGraphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	// Negative key codes are the device's navigation and select keys
	public final boolean handleKey(int keyCode) {
		// Seat navigation keys are taken here only while choosing a seat, with the table not full
		// and no seat taken. Otherwise the base class handles them.
		if (transitionType == 1 && !table.isFull() && table.mySeat < 0) {
			switch (keyCode) {
				case -3:
				case Canvas.KEY_NUM4:
					table.previousSlot();
					return true;
				case -4:
				case Canvas.KEY_NUM6:
					table.nextSlot();
					return true;
				case -6:
				case -5:
				case Canvas.KEY_NUM5: {
					// The cursor is read before the mode changes.
					int selectedSeat = table.cursor;
					// Switching transitionType to 2 ends seat navigation before the selection is
					// passed on.
					transitionType = 2;
					game.requestSeat(selectedSeat);
					return true;
				}
				case -1:
				case Canvas.KEY_NUM2:
					table.cursorUp();
					return true;
				case -2:
				case Canvas.KEY_NUM8:
					table.cursorDown();
					return true;
				default:
					return false;
			}
		}

		return super.handleKey(keyCode);
	}

	public final void handleKeyRelease(int command) {
		super.handleKeyRelease(command);
	}

	public final void startPayout(int seatIndex) {
		super.startPayout(seatIndex);
	}

	public final void paintBuffer() {
		// Phase 1 leaves the buffer as it is, since the log does not use it.
		switch (phase) {
			case 0:
				// Fill background with felt
				buffer.drawImage(tableBackground, 0, 0, 0);

				for (int seat = 0; seat < 10; seat++) {
					if (table.isSlotUsed(seat)) {
						drawSlot(table.getSeatPicture(seat), seat);
					}
				}

				// Community cards
				drawBoardCards(buffer);
				return;

			case 2:
				// Phase 2 replaces the felt with a solid colour and draws the header and seat
				// labels, which then stay fixed until the next redraw.
				buffer.setColor(PokerScreen.colors[13]);
				buffer.fillRect(0, 0, 128, 91);
				drawHeader(buffer);
				drawSeatPickLabels(buffer);
				break;

			default:
				break;
		}
	}

	public final void reset() {
		super.reset();
	}

	public final void tick() {
		// The marker follows the dealer, or the player's own seat when there is no dealer.
		int activeSeat = table.dealer;
		// Falls back to the player's seat. With neither seat set, the marker stays where it is.
		if (activeSeat == -1) activeSeat = table.mySeat;
		if (activeSeat == -1) return;

		int toX = targetXs[table.getSeatPicture(activeSeat)];
		int toY = targetYs[table.getSeatPicture(activeSeat)];

		// -1 means no position yet, so the first tick places the marker on its target directly.
		if (currentX != -1 && currentY != -1) {
			int dx = toX - currentX;
			int dy = toY - currentY;

			// The marker moves up to 6 pixels per axis each tick and snaps once it is closer than
			// 6. From x 40 toward 77 it passes 46, 52 and so on up to 76, then snaps to 77 on the
			// seventh tick.
			if (Math.abs(dx) < 6) {
				currentX = toX;
			} else {
				if (dx < 0) currentX -= 6;
				else currentX += 6;
			}

			if (Math.abs(dy) < 6) {
				currentY = toY;
			} else {
				if (dy < 0) currentY -= 6;
				else currentY += 6;
			}
		} else {
			currentX = toX;
			currentY = toY;
		}
	}

	private void drawTurnMarker(Graphics graphics) {
		int x = currentX;
		int y = currentY;
		// Keeps the marker hidden while its position is still unset (-1).
		if (y > 0) {
			cardFont.glyphIndex = 7;
			cardFont.draw(x, y, graphics);
		}
	}

	/**
	 * Precomputes 7 interpolation steps from each seat's chip position
	 * toward the pot at (38, 58), using fixed point scaled by 1000.
	 */
	public static final void initChipPaths() {
		// Integer division truncates. For seat 0, starting at (52, 68), dx is -2000 and dy is
		// -1428, so step 6 is at (40, 60). Steps 0 to 6 therefore stop one step short of the pot.
		for (int seat = 0; seat < 10; seat++) {
			int dx = (38 - startXs[seat]) * 1000 / 7;
			int dy = (58 - startYs[seat]) * 1000 / 7;
			for (int step = 0; step < 7; step++) {
				chipPathX[seat][step] = startXs[seat] + step * dx / 1000;
				chipPathY[seat][step] = startYs[seat] + step * dy / 1000;
			}
		}
	}

	private void drawBoardCards(Graphics graphics) {
		int cardX = 34;
		// Missing community cards are skipped without leaving a gap, so the present cards sit side
		// by side from x 34, 12 pixels apart.
		for (int communityIndex = 0; communityIndex < 5; communityIndex++) {
			int cardIndex;
			if ((cardIndex = table.getBonusSlot(communityIndex)) < 0) continue;

			PokerScreen.getInstance().drawCard(cardIndex, cardX, 45, table.isBonusFlagged(communityIndex), buffer);
			cardX += 12;
		}
	}

	public final void initialize() {
		// An event id of -1 means the seat has no result icon; both arrays are indexed by seat.
		eventIds = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		eventAges = new long[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	}

	private void drawResultIcons(Graphics graphics) {
		cardFont.glyphIndex = 0;
		int width = cardFont.getWidth();

		for (int i = 0; i < eventIds.length; i++) {
			if (eventIds[i] == -1) continue;

			int picture = table.getSeatPicture(i);
			cardFont.glyphIndex = 0;

			int baseX = slotX[picture];
			int baseY = slotY[picture];

			// The frame glyph is drawn first. The icon glyph 31+id is then centred horizontally on
			// it and drawn 2 pixels lower.
			cardFont.draw(baseX, baseY, graphics);

			cardFont.glyphIndex = 31 + eventIds[i];
			int offsetX = (width - cardFont.getWidth()) / 2;
			cardFont.draw(baseX + offsetX, baseY + 2, graphics);
		}
	}

	public final void initLog() {
		super.initLog();
		screenHeight = 91;
		// Number of whole log lines that fit in 91 pixels. For example, a line height of 10 gives
		// 9 lines.
		visibleLines = screenHeight / PokerScreen.smallFontHighlight.getLineHeight();
	}

	private void drawSlot(int slot, int seat) {
		int clipX = TableScreen.clipX[slot];
		int clipY = TableScreen.clipY[slot];
		int clipW = TableScreen.clipWidth[slot];
		int clipH = TableScreen.clipHeight[slot];

		// Restore this seat's area from the table background
		buffer.setClip(clipX, clipY, clipW, clipH);
		buffer.drawImage(tableBackground, 0, 0, 0);
		buffer.setClip(0, 0, 128, 128);

		// Select font based on seat state
		BitmapFont font = normalFont;
		if (table.isActive(seat)) {
			font = activeFont;
			if (table.getActiveSeat() == seat && table.phase >= 2) {
				font = highlightFont;
			}
		}

		// Picture 0 is the local player's position. Its font is kept in infoFont, and its marker
		// glyph is drawn only when it is the highlighted active seat.
		if (slot == 0) {
			// Local player indicator
			if (font.equals(highlightFont)) {
				cardFont.glyphIndex = 28;
				cardFont.draw(markerX[0], markerY[0], buffer);
			}
			infoFont = font;
		} else {
			// Remote player seat marker
			if (table.getActiveSeat() == seat && table.phase >= 2) {
				cardFont.glyphIndex = 9;
				cardFont.draw(markerX[slot], markerY[slot], buffer);
			}
			// Badge glyphs for pictures 1 to 9 sit at glyph indexes 0 to 8.
			chipFont.glyphIndex = slot - 1;
			chipFont.draw(badgeX[slot], badgeY[slot], buffer);
		}

		// Draw bet chip amount
		int betChip;
		if ((betChip = table.getBet(seat)) > 0) {
			cardFont.glyphIndex = 5;

			// Side of the label depends on the chip position within the clip area
			boolean leftHalf = startXs[slot] < clipX + clipW / 2;
			int chipW = cardFont.getWidth();
			int chipH = cardFont.getHeight();

			drawBetBox(betChip,
				startXs[slot], startYs[slot],
				chipW, chipH, leftHalf, labelFont, buffer);
		}

		// First card
		int status;
		// A value of 0 or more is a card to draw face up. A value of -1 draws one face-down glyph
		// at the chip position: glyph 8 when the second card is also -1, otherwise glyph 29. Other
		// negative values draw nothing.
		if ((status = table.getHoleCard(seat, 0)) >= 0) {
			PokerScreen.getInstance().drawCard(status, holeCardX[slot], holeCardY[slot], table.isLinkFlagged(seat, 0), buffer);
		} else if (status == -1) {
			cardFont.glyphIndex = table.getHoleCard(seat, 1) == -1 ? 8 : 29;
			cardFont.draw(startXs[slot], startYs[slot], buffer);
		}

		// Second card
		int secondStatus;
		if ((secondStatus = table.getHoleCard(seat, 1)) >= 0) {
			PokerScreen.getInstance().drawCard(secondStatus, holeCardX[slot] + 12, holeCardY[slot], table.isLinkFlagged(seat, 1), buffer);
		}
	}

	private void drawHeader(Graphics graphics) {
		graphics.setColor(PokerScreen.colors[2]);
		graphics.fillRect(0, 0, 128, 14);

		statusText.setLength(0);
		// The header is built as name, a space, then money mode, game type and stakes separated by
		// '/'.
		statusText.append(PokerScreen.getInstance().getTableName()).append(" ")
			.append(PokerScreen.getInstance().getMoneyModeLabel()).append("/")
			.append(PokerScreen.getInstance().getGameTypeLabel()).append("/")
			.append(PokerScreen.getInstance().getStakesText());

		PokerScreen.smallFontHighlight.drawAligned(statusText, false, 64, 7, Graphics.HCENTER|Graphics.VCENTER, graphics);
	}

	private void drawSeatPickLabels(Graphics graphics) {
		// 24 is TOP|RIGHT and 20 is TOP|LEFT, so seats 0, 1, 8 and 9 are right-aligned to their
		// points and the rest are left-aligned.
		int[] anchors = {24, 24, 20, 20, 20, 20, 20, 20, 24, 24};
		for (int seat = 0; seat < 10; seat++) {
			if (!table.isSlotUsed(seat)) continue;

			BitmapFont font = labelFont;
			int seatAmount = table.getStack(seat);

			if (blinkOn) {
				font.drawAligned(table.getPlayerName(seat), false, handX[seat], handY[seat], anchors[seat], graphics);
			} else {
				drawMoney(seatAmount, true, handX[seat], handY[seat], anchors[seat], font, graphics);
			}
		}
	}

	public final void drawPot(int potAmount, Graphics graphics) {
		cardFont.glyphIndex = 27;
		cardFont.draw(44, 59, graphics);

		// Anchor 17 is TOP|HCENTER, so the amount is centred under the pot glyph's middle.
		drawMoney(potAmount, true, 44 + cardFont.getWidth() / 2, 59, 17, PokerScreen.smallFontHighlight, graphics);

		// The overlay sprite is drawn at the pot at its current animFrame, including frame 0 when
		// no animation is running.
		animSprite.setFrame(animFrame);
		animSprite.setPosition(38, 58);
		animSprite.paint(graphics);
	}

}
