/*
 * Renders the poker table for two seats. A cached table image holding board and hole cards, player
 * labels and bets is rebuilt into tableBuffer only when the dirty flag is set. Each render copies
 * that image to the screen, then draws chip stacks at their animation step, the turn marker,
 * status icons, the text area and stack amounts on top. initResources must run before the first
 * render, because the buffer and the shared SoundPlayer are created there. setFrameRange fills the
 * per-slot chip paths, and updatePosition moves the marker toward the active seat a few pixels per
 * call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameBase {
  /**
   * Shared by every instance; it is null until initResources, which the sound-mode methods check
   * for.
   */
  private static SoundPlayer sound;
  /**
   * Row index into CardPositions, kept in range by setSelectedIndex.
   */
  private static int selectedLayout = 0;
  /**
   * Chip path start points, indexed by container id, the same 0/1 index that drawPlayerMarkers
   * uses for the local seat and the other seat.
   */
  private final static int[] originXs = { 6, 5 };
  private final static int[] originYs = { 122, 88 };

  /**
   * Label positions per container id: 0 for the local seat, 1 for the opponent.
   */
  public final static int[] slotXs =  { 2, 88 };
  public final static int[] slotYs = { 135, 58 };

  /**
   * Status icon positions for each of the ten slots.
   */
  private final static int[] labelXs = { 48, 1, 1, 1, 1, 41, 94, 94, 94, 94 };
  private final static int[] labelYs = { 106, 109, 79, 51, 11, 7, 11, 52, 81, 109 };
  /**
   * Digit frames indexed by statusBoxIndices values, so those values must lie between 0 and 5.
   */
  public final static int[] digitFrames = { 31, 32, 33, 34, 35, 36 };

  /**
   * Initialize static resources used by the screen renderer.
   */
  public static final void initResources(Image tableBg,
                                         Sprite decks,
                                         SpriteSet cardBacks,
                                         SpriteSet chips,
                                         Font2 numberFont,
                                         Font2 moneyFont10,
                                         Font2 moneyFont) {

    tableBackground = tableBg;
    cardSprites = cardBacks;
    chipSprites = chips;
    normalFont = numberFont;
    activeFont = moneyFont10;
    highlightFont = moneyFont;

    // The buffer is as wide as the table image but 145 rows tall; prepareBackground fills only the
    // top 119 rows (128 - 9) with the background colour.
    tableBuffer = Image.createImage(tableBg.getWidth(), 145);

    // Created last, so the sound-mode methods do nothing until resources are in place.
    GameScreen.sound = new SoundPlayer();
  }

  public GameScreen(NetworkTask task, Graphics g) {
    super(task, g);
  }

  public final boolean canSkip(int container_id) {
    return false;
  }

  public final boolean keyPressed(int keyCode) {
    // While in state 1, before the hand starts and while the local player has no seat, keys -6 and
    // -5 join the table with its buy-in; any other key returns false without reaching the base
    // handler.
    if (state == 1 && !table.hasStarted() && table.localSlot < 0) {
      switch (keyCode) {
      case -6:
      case -5:
        int buyin = table.buyIn;

        // Because state becomes 2, a second press no longer matches this branch and cannot call
        // join again.
        state = 2;

        session.setView(0);
        session.join(buyin);

        return true;
      }

      return false;
    }

    return super.keyPressed(keyCode);
  }

  public final void render() {
    // A change reported by the sound update forces a rebuild of the cached image;
    // drawPlayerMarkers also keeps dirty set while a highlight runs, so the buffer is rebuilt
    // every frame for those six seconds.
    dirty |= sound.update();

    if (dirty) {
      dirty = false;
      prepareBackground();
    }

    // The dialog animates every frame, whether or not the buffer was rebuilt.
    session.dialog.animate();

    // The caller's clip is saved here and restored at the end, so drawing is limited to the
    // 128x160 screen without changing the clip for later drawing.
    int cx = screenGraphics.getClipX();
    int cy = screenGraphics.getClipY();
    int cw = screenGraphics.getClipWidth();
    int ch = screenGraphics.getClipHeight();

    screenGraphics.setClip(0, 0, 128, 160);

    switch (viewMode) {
    case 0:
      // erase
      screenGraphics.setColor(GameApp.palette[2]);
      // Clears the 119-row table area before the cached image is drawn over it.
      screenGraphics.fillRect(0, 0, 128, 128 - 9);

      screenGraphics.drawImage(tableBuffer, 0, 0,
			 Graphics.TOP | Graphics.LEFT);
      
      this.drawMarker(screenGraphics);

      // A potOwner of -1 means the chips still sit in front of the players, so each slot with a
      // bet gets a stack at its current animation step; otherwise the whole pot is drawn once at
      // 2,100 with its label and amount.
      if (potOwner == -1) {
        for (int i = 0; i < 10; i++) {
          if (table.getBet(i) > 0) {
            this.drawCountBadge(table.getBet(i),
				 GameBase.animXs[i][animStep],
                                 animYs[i][animStep],
                                 false,
				 screenGraphics);
          }
        }
      }
      else {
        if (table.getPot() > 0) {
          this.drawCountBadge(table.getPot(),
			       2,
                               100,
                               true,
			       screenGraphics);
        }
      }

      // Only the local and opponent seats get chip piles; a value of -1 skips that seat.
      int dealer_slot = table.localSlot;
      int bb_slot = table.opponentSlot;

      // showStacks chooses between drawChipStack, which breaks the exact stack into chips of each
      // value, and drawChips, which draws a capped pile of one chip value scaled by the blind.
      if (table.showStacks()) {
        if (dealer_slot != -1) {
          this.drawChipStack(animXs[dealer_slot][animStep],
                             animYs[dealer_slot][animStep], 6, 3,
                             table.getStack(dealer_slot),
			     screenGraphics);
        }

        if (bb_slot != -1) {
          this.drawChipStack(animXs[bb_slot][animStep],
                             animYs[bb_slot][animStep], 6, 3,
                             table.getStack(bb_slot),
			     screenGraphics);
        }
      }
      else {
        if (dealer_slot != -1) {
          this.drawChips(animXs[dealer_slot][animStep],
			 animYs[dealer_slot][animStep],
                         6, 3, dealer_slot, screenGraphics);
        }

        if (bb_slot != -1) {
          this.drawChips(animXs[bb_slot][animStep],
			 animYs[bb_slot][animStep],
                         6, 3, bb_slot, screenGraphics);
        }
      }

      drawStatusIcons(screenGraphics);

      drawTextArea(screenGraphics, 53);

      // Amounts are printed only for seated players with chips left: the local seat at 19,123 and
      // the opponent at 5,94.
      if (table.localSlot >= 0 &&
	  table.getStack(table.localSlot) > 0) {
        GameBase.drawAmount(table.getStack(table.localSlot),
		    true, 19, 123,
                    Graphics.TOP | Graphics.LEFT,
                    GameBase.highlightFont, screenGraphics);
      }

      if (table.opponentSlot >= 0 &&
	  table.getStack(table.opponentSlot) > 0) {
        GameBase.drawAmount(table.getStack(table.opponentSlot),
		    true, 5, 94,
                    Graphics.TOP | Graphics.LEFT,
                    GameBase.highlightFont, screenGraphics);
      }

      drawOverlays();
      break;

    // Any other viewMode draws nothing here, but the clip is still restored.
    case 1:
      drawSecondaryView(screenGraphics);
      break;
    }

    screenGraphics.setClip(cx, cy, cw, ch);
  }

  private void prepareBackground() {
    // Everything here goes into the off-screen buffer and appears only after render copies it;
    // only viewMode 0 rebuilds the image, and other modes keep the old one.
    Graphics g = tableBuffer.getGraphics();

    switch (viewMode) {
    case 0:
      g.setColor(GameApp.palette[9]);
      g.fillRect(0, 0, tableBackground.getWidth(), 128 - 9);
	
      g.drawImage(tableBackground, 0, 0,
                  Graphics.TOP | Graphics.LEFT);  

      chipSprites.frame = 13;
      chipSprites.draw(88, 68, g);

      boolean background_bets = true;

      // cards shown by other players are drawn above the hand image
      for (int i = 0; i < 10; i++) {
        // Any seated, playing slot other than the local one whose first card is 0 or more clears
        // the flag.
        if (table.isOccupied(i) &&
	    (table.localSlot != i) &&
            table.isPlaying(i) &&
            table.getCard(i,0) >= 0) {
          background_bets = false;
	}
      }

      // Later drawing covers earlier drawing: with no shown cards the selected cards end on top,
      // otherwise the cards from drawBets end on top.
      if (background_bets) {
        this.drawBets(g);
	this.drawSelectedCards(g);
      }
      else {
        this.drawSelectedCards(g);
        this.drawBets(g);
      }

      // Labels and board cards come last, so bets and cards never cover them.
      this.drawPlayerMarkers(g);
      this.drawRoundIcons(g);
      break;
    }
  }

  public final void updatePosition() {
    // Moves the marker at most 6 pixels per axis per call and snaps to the target once within 6.
    // For example, from x 27 toward 103 it passes 33, 39 and so on up to 99, then snaps to 103. A
    // marker at -1 jumps straight to the target.
    int id = table.activeSlot;

    // With no active seat the marker stays where it is.
    if (id == -1) {
      return;
    }

    int i1;
    int j1;

    // The local seat's target is 103,126; every other seat uses 27,80.
    if (id == table.localSlot) {
      i1 = 103;
      j1 = 126;
    }
    else {
      i1 = 27;
      j1 = 80;
    }

    if (markerX == -1 || markerY == -1) {
      markerX = i1;
      markerY = j1;
    }
    else {
      int dx = i1 - markerX;
      int dy = j1 - markerY;

      if (Math.abs(dx) < 6) {
        markerX = i1;
      }
      else if (dx < 0) {
        markerX -= 6;
      }
      else {
        markerX += 6;
      }

      if (Math.abs(dy) < 6) {
        markerY = j1;
      }
      else if (dy < 0) {
        markerY -= 6;
      }
      else {
        markerY += 6;
      }   
    }
  }

  private void drawMarker(Graphics g) {
    int x = markerX;
    int y = markerY;

    chipSprites.frame = 22;

    // A y of 0 or less, including the unset value -1, hides the marker.
    if (y > 0) {
      chipSprites.draw(x, y, g);
    }
  }

  /**
   * Fills seven animation steps for a slot, in a straight line from the container's origin toward
   * 2,100, where the pot is drawn. The steps are scaled by 1000 to keep the fractions in integer
   * math. For container 0, dx = (2 - 6) * 1000 / 7 = -571, so step 6 is at x 6 + (6 * -571 / 1000)
   * = 3 and y 122 - 18 = 104. The end point itself is never stored.
   */
  public final static void setFrameRange(int slot, int container_id) {
    int dx = (2 - originXs[container_id]) * 1000 / 7;
    int dy = (100 - originYs[container_id]) * 1000 / 7;

    for (int i = 0; i < 7; i++) {
      GameBase.animXs[slot][i] = originXs[container_id] + (i * dx / 1000);
      animYs[slot][i] = originYs[container_id] + (i * dy / 1000);
    }
  }

  private void drawCountBadge(int count, int x, int y,
                              boolean large, Graphics g) {
    Font2 font = activeFont;
    drawChipStack(x, y, 6, 3, count, g);

    // The chip stack is always drawn; only the large form with a positive count adds the label and
    // amount, at the fixed spot 2,108 whatever x and y are.
    if (count <= 0 || !large) {
      return;
    }

    int text_x = 2;
    int text_y = 108;

    font.draw(Texts.lines[105], false, text_x, text_y,
	    Graphics.TOP | Graphics.LEFT, g);

    // The amount sits one pixel below the height of the label line.
    int text_height = GameBase.activeFont.getHeight() + 1;
    GameBase.drawAmount(count, true, text_x, text_y + text_height,
		Graphics.TOP | Graphics.LEFT, font, g);
  }

  /**
   * Draws up to max * 4 chips of a single value, standing for the stack in units of blind / 2. For
   * example, blind 20 gives a unit of 10 and a stack of 130 is 13 chips; that is capped to 8 while
   * stage is 3 or less (max 2), and kept at 13 once stage passes 3 (cap 16).
   */
  private void drawChips(int x, int y, int v, int size, int slot, Graphics g) {
    int change = table.stage;
    int bbindex = table.blind / 2;
    int total = table.getStack(slot) / bbindex;
    int chipset = GameBase.chipValues.length;
    boolean onTable = viewMode == 0;

    if (onTable) {
      // largest chip value not above the unit
      for (int j2 = GameBase.chipValues.length - 1; j2 >= 0; j2--) {
        if (bbindex >= GameBase.chipValues[j2]) {
          chipset = j2;
          // Setting j2 to -1 ends the search at the first match from the top; with no match,
          // chipset stays at the array length.
          j2 = -1;
        }
      }
    }

    int max = 2;

    if (change > 3) {
      max = 4;
    }

    if (total > max * 4) {
      total = max * 4;
    }

    // Outside the table view at most one chip is drawn, with 5-pixel steps.
    if (!onTable && total > 1) {
	total = 1;
	max = 1;

	size = 5;
	v = 5;
    }

    // i / max picks the column and i % max lifts each chip by a pixel; columns alternate v pixels
    // sideways and each pair moves down by size. With max 2, chip 5 is column 2 at height 1, drawn
    // at x and y + 3 - 1.
    for (int i = 0; i < total; i++) {
	int p1 = i / max;
	int p2 = i % max;

	chipSprites.frame = chipset + 14;

	chipSprites.draw(x + ((p1 % 2) * v),
	      y + (((p1 / 2) * size) - p2), g);
    }
  }

  /**
   * In the table view the amount is split greedily into chip values from largest to smallest, and
   * up to 12 chips are drawn starting from the top value. Every five chips start a new column;
   * columns alternate v pixels sideways, and each chip rises two pixels within its column. Outside
   * the table view rack stays all zero and the loop ends after one pass, so nothing is drawn.
   */
  private void drawChipStack(int x, int y, int v, int size, int frozen_amount, Graphics g) {
    if (frozen_amount <= 0) {
	return;
    }

    int k1 = 0;
    boolean justify;
    int sum = frozen_amount;

    int[] rack = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    int number = GameBase.chipValues.length;
    int total = 0;

    justify = viewMode == 0;

    // split the amount into chips of each value
    if (justify) {
	for (int j2 = GameBase.chipValues.length - 1; j2 >= 0; j2--) {
	    rack[j2] = (sum / GameBase.chipValues[j2]);
	    sum %= GameBase.chipValues[j2];
	}
    }

    while (number >= 0) {
    for (int j2 = 0; j2 < rack[number]; j2++) {
      if (justify) {
        k1 = (total % 3);
      }

      int p1 = (total / 5);

      if (justify) {
        k1 = (total % 5);
      }

      chipSprites.frame = number + 14;

      chipSprites.draw(x + ((p1 % 2) * v),
	    y + (((p1 / 2) * size) - (k1 << 1)), g);

      total++;

      // At 12 chips both loops end: j2 jumps to the end, and number becomes 0 and then -1 after
      // the decrement.
      if (total == 12) {
        j2 = rack[number];
        number = 0;
      }
    }

    number--;

    if (!justify) {
      number = -1;
        }
    }
  }

  /**
   * Refreshes every seated slot except the local one, then draws the opponent's layout: frame 0 at
   * position 0 plus three frames whose indices come from the sound player, each placed at that
   * same index in the selected CardPositions row.
   */
  private void drawSelectedCards(Graphics g) {
    for (int id = 0; id < 10; id++) {
      if (table.isOccupied(id) &&
	  (table.localSlot != id)) {
        table.refreshSlot(id);
      }
    }

    for (int i = 0; i < 10; i++) {
      if (table.isOccupied(i) &&
	      i == table.opponentSlot) {

	GameBase.cardSprites.frame = 0;
	GameBase.cardSprites.draw(CardPositions.rowsA[selectedLayout][0], CardPositions.rowsB[selectedLayout][0] + 0, g);

        int card_no = GameScreen.sound.firstFrame();
        cardSprites.frame = card_no;
	GameBase.cardSprites.draw(CardPositions.rowsA[selectedLayout][card_no],
		       CardPositions.rowsB[selectedLayout][card_no] + 0, g);

        card_no = GameScreen.sound.secondFrame();
        cardSprites.frame = card_no;
	GameBase.cardSprites.draw(CardPositions.rowsA[selectedLayout][card_no],
		       CardPositions.rowsB[selectedLayout][card_no] + 0, g);

        card_no = GameScreen.sound.thirdFrame();
        cardSprites.frame = card_no;
	GameBase.cardSprites.draw(CardPositions.rowsA[selectedLayout][card_no],
		       CardPositions.rowsB[selectedLayout][card_no] + 0, g);
      }
    }
  }

  private void drawPlayerMarkers(Graphics g) {
    int[] xs = GameScreen.slotXs;
    int[] ys = GameScreen.slotYs;

    for (int id = 0; id < 10; id++)  {
      if (table.isOccupied(id) &&
	  ((id == table.localSlot) ||
           (id == table.opponentSlot))) {
        int container_id = 0;

        if (id != table.localSlot) {
	  container_id = 1;
	}

	// Seats not playing use normalFont, playing seats activeFont, and the current player from
	// stage 2 on uses highlightFont.
	Font2 font = GameBase.normalFont;

	if (table.isPlaying(id)) {
	  font = GameBase.activeFont;

	  if (table.getCurrentPlayer() == id &&
	      table.stage >= 2) {
	    font = GameBase.highlightFont;
	  }
	}

        if ((highlightTimes[id] + 6000L) > System.currentTimeMillis()) {
	  dirty = true;

	  // alternate every second between the label and the amount
	  if (((System.currentTimeMillis() - highlightTimes[id]) / 1000L) % 2L == 0L) {
	    if (id == table.localSlot &&
	        !session.canAct()) {
	      GameBase.highlightFont.draw(Texts.lines[11], false,
			      xs[container_id],
			      ys[container_id],
                              Graphics.TOP | Graphics.LEFT, g);
	    }
            else {
	      GameBase.highlightFont.draw(Texts.lines[12], false,
			      xs[container_id],
			      ys[container_id],
                              Graphics.TOP | Graphics.LEFT, g);
	    }
          }
	  else {
	    GameBase.drawAmount(highlightAmounts[id], true,
			xs[container_id],
			ys[container_id],
                        Graphics.TOP | Graphics.LEFT,
                        GameBase.highlightFont, g);
	  }
        }
	else if (showNames) {
	  font.draw(table.getName(id), false,
		  xs[container_id],
		  ys[container_id],
                  Graphics.TOP | Graphics.LEFT, g);
        }
	else {
	  final int currentAction = table.getDisplayAmount(id);

          if ((currentAction == 0 &&
	       table.isPlaying(id)) ||
	      table.isIdle(id)) {
	    font.draw(Texts.lines[1], false,
		    xs[container_id],
		    ys[container_id],
                    Graphics.TOP | Graphics.LEFT, g);
          }
	  else {
	    GameBase.drawAmount(currentAction, true,
			xs[container_id],
			ys[container_id],
                        Graphics.TOP | Graphics.LEFT,
                        font, g);
          }
        }
      }
    }
  }

  /**
   * getCard picks what is drawn for each of a playing seat's two cards. A value of -1 draws the
   * opponent's marker at y 79, and a value of 0 or more draws the local hand card or the
   * opponent's card. Any other negative value draws the marker at y 81, but only in sound mode 3.
   */
  private void drawBets(Graphics g) {
    for (int id = 0; id < 10; id++) {
      if (table.isOccupied(id) &&
	  table.isPlaying(id)) {
        for (int container_id = 0; container_id < 2; container_id++) {
          final int wsLimit = session.dialog.state;
          final int wagerAmount = table.getCard(id, container_id);

	  if (wagerAmount == -1) {
	    if (id == table.opponentSlot) {
	      GameBase.chipSprites.frame = 11 + container_id;
	      GameBase.chipSprites.draw(47 + (container_id * 9), 79, g);
	    }
          }
	  else if (wagerAmount >= 0) {
	    if (id == table.localSlot) {
	      int cardY = 131;

              // In dialog states 7 and 4 the local cards rise with the dialog: an offset of 25
              // lifts them from 131 to 121.
              if (wsLimit == 7 ||
		  wsLimit == 4) {
                cardY = 131 - (session.dialog.offset - 15);
              }

              GameApp.getInstance().drawHandCard(wagerAmount,
			     cardY,
			     container_id == 0,
                             table.getCardFlag(id, container_id),
			     g);
            }
	    else if (id == table.opponentSlot) {
              GameApp.getInstance().drawCard(wagerAmount,
			     47 + (container_id * 13),
			     52,
                             table.getCardFlag(id, container_id),
			     g);
            }
          }
	  else if (sound.mode == 3 &&
		   id == table.opponentSlot) {
	    GameBase.chipSprites.frame = 11 + container_id;
	    GameBase.chipSprites.draw(47 + (container_id * 9), 81, g);
          }
        }
      }
    }
  }

  private void drawRoundIcons(Graphics g) {
    // Board cards are laid left to right from x 34, 12 pixels apart; negative entries are skipped
    // without leaving a gap.
    int x = 34;

    for (int i = 0; i < 5; i++) {
      int id = table.getBoardCard(i);

      if (id >= 0) {
        GameApp.getInstance().drawCard(id, x, 97, table.getBoardCardFlag(i), g);
        x += 12;
      }
    }
  }

  /* ***************************************************************************
     Status Boxes
     ***************************************************************************
  */
  public final void reset() {
    // New arrays sized for ten slots; -1 marks a slot with no status icon.
    statusBoxIndices = new int[] {
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    statusBoxExpiry = new long[] {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
  }

  public final void drawStatusIcons(Graphics g) {
    // Only the opponent's slot is drawn: a frame-10 box at the fixed spot 75,9 with its digit 5
    // pixels down.
    for (int slot = 0; slot < statusBoxIndices.length; slot++) {
      if (statusBoxIndices[slot] != -1) {
	int x = labelXs[slot];
	int y = labelYs[slot];

	chipSprites.frame = 10;
	// The width is read while frame 10 is set, before the frame switches to the digit, so centring
	// uses the box width: a box 20 wide with a digit 6 wide gives 10 - 3 + 5 = 12.
	int w = chipSprites.getWidth();

	if (slot == table.opponentSlot) {
	  x = 75;
	  y = 9;

	  chipSprites.draw(x, y, g);
	}

	if (slot == table.opponentSlot) {
	  chipSprites.frame = digitFrames[statusBoxIndices[slot]];
	  int digitX = (w >> 1) - (chipSprites.getWidth() >> 1) + 5;
	  chipSprites.draw(x + digitX, y+5, g);
	}
      }
    }
  }

  public final void start() {
    super.start();

    // visibleLines counts whole text-font lines that fit in 97 pixels; an 11-pixel font gives 8.
    textHeight = 97;
    visibleLines = textHeight / GameApp.textFont.getHeight();
  }

  public final void stopSound() {
    // Mode 3 also lets drawBets show opponent markers for card values below -1.
    if (GameScreen.sound != null) {
      GameScreen.sound.setMode(3);
    }
  }

  public final void startSound() {
    if (GameScreen.sound != null) {
      GameScreen.sound.setMode(2);
    }
  }

  public final void resetSound() {
    if (GameScreen.sound != null) {
      GameScreen.sound.setMode(1);
    }
  }

  public final static void setSelectedIndex(int i) {
    // Wraps indices of 0 or more into the CardPositions rows; 5 with 3 rows gives 2.
    selectedLayout = i % CardPositions.rowsA.length;
  }

  public final static int getSelectedIndex() {
    return selectedLayout;
  }
}
