/*
 * Draws and drives a battle view with ten screen positions on a 128 by 119 area, taking its state
 * from the battle object and the GameBase fields it inherits. setResources must run once first: it
 * stores the shared images and fonts, creates the back buffer and precomputes the icon paths.
 * Static layers of each view go into that back buffer through redrawOffscreen whenever needsRedraw
 * is set. paint copies the buffer to the screen and adds the moving parts: selection bubbles,
 * cursor, banner, travelling icons and pips. Keys are handled here only in the select phase;
 * everything else goes to GameBase.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class BattleScreen extends GameBase {
    private static Graphics offscreen;
    /**
     * Per-position tables indexed by the value getUnitType returns (0 to 9), giving where each
     * element is drawn for that screen position; targetXs and targetYs are where moveTowardTarget
     * steers the cursor.
     */
    private static final int[] targetXs = {78, 26, 25, 25, 38, 58, 79, 93, 93, 90};
    private static final int[] targetYs = {109, 109, 80, 51, 29, 27, 31, 51, 80, 109};
    private static final int[] labelXs = {52, 24, 23, 24, 32, 50, 84, 94, 94, 94};
    private static final int[] labelYs = {94, 99, 70, 41, 21, 17, 22, 41, 70, 99};
    public static final int[] frameXs = {0, -1, -1, 1, 19, 54, 88, 103, 110, 106};
    public static final int[] frameYs = {0, 98, 64, 34, 4, -1, 3, 32, 63, 93};
    public static final int[] iconXs = {49, 5, 3, 7, 21, 55, 87, 103, 106, 102};
    public static final int[] iconYs = {101, 95, 63, 35, 8, -1, 8, 35, 63, 94};
    private static final int[] bubbleXs = {1, 0, 0, 0, 0, 42, 104, 103, 103, 100};
    private static final int[] bubbleYs = {6, 109, 80, 51, 12, 8, 11, 53, 82, 109};
    private static final int[] hudXs = {30, 40, 56, 87, 99, 99, 89, 64, 41, 31};
    private static final int[] hudYs = {55, 36, 27, 37, 57, 76, 90, 106, 96, 68};
    private static final int[] dialXs = {37, 47, 64, 81, 91, 91, 81, 64, 47, 37};
    private static final int[] dialYs = {61, 48, 42, 48, 61, 79, 93, 99, 93, 79};
    private static final int[] dialCenterXs = {47, 52, 60, 67, 72, 72, 68, 60, 52, 48};
    private static final int[] dialCenterYs = {63, 56, 54, 56, 64, 70, 76, 79, 77, 72};
    /**
     * Reused by paintTopBar, which clears it before each build.
     */
    public StringBuffer statusText;
    private static final int[] barXs = {53, 11, 9, 9, 17, 53, 83, 94, 95, 94};
    private static final int[] barYs = {105, 96, 67, 38, 20, 14, 19, 39, 68, 96};
    private static final int[] pipXs = {48, 1, 1, 1, 1, 41, 94, 94, 94, 94};
    private static final int[] pipYs = {106, 109, 79, 51, 11, 7, 11, 52, 81, 109};
    /**
     * The clip rectangles bound the area of each position that paintSlotItem restores from the
     * background before redrawing it.
     */
    private static final int[] clipXs = {49, 0, 0, 0, 0, 42, 84, 94, 94, 94};
    private static final int[] clipYs = {94, 97, 63, 33, 0, 0, 0, 32, 63, 93};
    private static final int[] clipWidths = {39, 33, 33, 33, 41, 41, 44, 34, 34, 34};
    private static final int[] clipHeights = {25, 22, 27, 27, 30, 30, 31, 30, 30, 26};

    public static final void setResources(Image backgroundImage, Sprite sprite1, SpriteSet spriteSet, SpriteSet icons, Sprite bannerSprite, Font2 fontA, Font2 fontB, Font2 font, Font2 circleFont) {
        GameBase.backgroundImage = backgroundImage;
        GameBase.icons = icons;
        GameBase.bannerSprite = bannerSprite;
        GameBase.fontA = fontA;
        GameBase.fontB = fontB;
        GameBase.fontC = font;
        GameBase.fontD = circleFont;
        // The back buffer covers only the 128x119 battle area, and offscreen draws into it from
        // then on.
        GameBase.backBuffer = Image.createImage(128, 119);
        offscreen = GameBase.backBuffer.getGraphics();
        GameBase.spriteSet = spriteSet;
        // Must follow the resource setup, since paint reads cursorXs and cursorYs during the hit
        // and damage phases.
        BattleScreen.buildSlotPositions();
    }

    public BattleScreen(NetworkTask task, Graphics graphics) {
        super(task, graphics);
        int[] slots = {0,0,0,0,0,0,0,0,0,0};
        statusText = new StringBuffer();
    }

    public final void onEvent(Event event) {
        super.onEvent(event);
    }

    public final void paint() {
        // Static layers are rebuilt only when flagged, then reused across frames.
        if (needsRedraw) {
            needsRedraw = false;
            redrawOffscreen();
        }
        int clipX = canvas.getClipX();
        int clipY = canvas.getClipY();
        int clipWidth = canvas.getClipWidth();
        int clipHeight = canvas.getClipHeight();
        // Widens the clip to the full screen and then narrows it to the battle area, so nothing
        // drawn below spills past row 119 whatever clip the caller set; the caller's clip is
        // restored at the end.
        canvas.setClip(0, 0, 128, 160);
        canvas.clipRect(0, 0, 128, 119);
        switch (state) {
            case 0:
                canvas.drawImage(GameBase.backBuffer, 0, 0, 20);
                for (int i = 0; i < 10; i++) {
                    int unitType;
                    // Only occupied (nonzero type) living units get a bubble, and unitType then
                    // picks its screen position.
                    if ((unitType = battle.getUnitType(i)) != 0 && battle.isAlive(i)) {
                        // The font marks selection: fontA unselected, fontB selected, and fontC
                        // for the current selected unit once turnStep reaches 2.
                        Font2 font = GameBase.fontA;
                        if (battle.isSelected(i)) {
                            font = GameBase.fontB;
                            if (battle.selectedIndex() == i && battle.turnStep >= 2) {
                                font = GameBase.fontC;
                            }
                        }
                        // Item slot 0 at -2 suppresses the bubble for a selected unit.
                        if (battle.isSelected(i) && battle.getItem(i, 0) != -2) {
                            if (textMode) {
                                font.drawString(battle.getUnitIcon(i), false, bubbleXs[unitType], bubbleYs[unitType], 20, canvas);
                            } else {
                                int unitState;
                                // && binds tighter than ||, so a dead unit or a state-0 unit shows
                                // tableTexts[1]; inside this branch the unit is already selected.
                                if ((unitState = battle.getUnitState(i)) == 0 && battle.isSelected(i) || battle.isDead(i)) {
                                    font.drawString(TextBundle.tableTexts[1], false, bubbleXs[unitType], bubbleYs[unitType], 20, canvas);
                                } else {
                                    drawIcon(unitState, true, bubbleXs[unitType], bubbleYs[unitType], 20, font, canvas);
                                }
                            }
                        }
                    }
                }
                paintCursor(canvas);
                // bannerFrame 0 means idle; any positive frame advances once per paint and returns
                // to 0 after the last raw frame, which ends the animation.
                if (bannerFrame > 0) {
                    bannerFrame++;
                    if (bannerFrame >= GameBase.bannerSprite.getRawFrameCount()) {
                        bannerFrame = 0;
                    }
                }
                // In phase -1 icon 5 is drawn for each unit with hits at step frameIndex of the
                // path built by buildSlotPositions, so it moves from the unit's label towards the
                // banner at (37,75).
                if (super.phase == -1) {
                    GameBase.icons.index = 5;
                    for (int i = 0; i < 10; i++) {
                        if (battle.getHitCount(i) > 0) {
                            int unitType = battle.getUnitType(i);
                            GameBase.icons.draw(GameBase.cursorXs[unitType][super.frameIndex], GameBase.cursorYs[unitType][super.frameIndex], canvas);
                        }
                    }
                } else {
                    if (battle.getActiveIndex() > 0) {
                        paintBanner(battle.getActiveIndex(), canvas);
                    }
                    // Phase 1 animates the same icons for units that took damage.
                    if (super.phase == 1) {
                        GameBase.icons.index = 5;
                        for (int i = 0; i < 10; i++) {
                            if (battle.getDamage(i) > 0) {
                                int unitType = battle.getUnitType(i);
                                GameBase.icons.draw(GameBase.cursorXs[unitType][super.frameIndex], GameBase.cursorYs[unitType][super.frameIndex], canvas);
                            }
                        }
                    }
                }
                paintPips(canvas);
                paintOverlay(canvas, 0);
                break;
            case 1:
                paintDetails(canvas);
                break;
            case 2:
                canvas.drawImage(GameBase.backBuffer, 0, 0, 20);
                // Dial view: frame 25 is centred on each of the ten points by subtracting half its
                // size with >> 1; frame 28 marks the selected unit, 27 other living ones, and 24
                // the hovered one at its centre point.
                GameApp.dialIcons.index = 26;
                GameApp.dialIcons.draw(43, 50, canvas);
                for (int i = 0; i < 10; i++) {
                    GameApp.dialIcons.index = 25;
                    GameApp.dialIcons.draw(dialXs[i] - (GameApp.dialIcons.getWidth() >> 1), dialYs[i] - (GameApp.dialIcons.getHeight() >> 1), canvas);
                    if (i == battle.selectedUnit) {
                        GameApp.dialIcons.index = 28;
                        GameApp.dialIcons.draw(dialXs[i] - (GameApp.dialIcons.getWidth() >> 1), dialYs[i] - (GameApp.dialIcons.getHeight() >> 1), canvas);
                    } else if (battle.isAlive(i)) {
                        GameApp.dialIcons.index = 27;
                        GameApp.dialIcons.draw(dialXs[i] - (GameApp.dialIcons.getWidth() >> 1), dialYs[i] - (GameApp.dialIcons.getHeight() >> 1), canvas);
                    }
                    if (battle.hoverIndex == i) {
                        GameApp.dialIcons.index = 24;
                        GameApp.dialIcons.draw(dialCenterXs[i], dialCenterYs[i], canvas);
                    }
                }
                break;
            default:
                break;
        }
        canvas.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Navigation applies only in the select phase while battle is idle and has no target; there,
     * unmatched keys return false without reaching GameBase.
     */
    public final boolean handleKeyPressed(int key) {
        if (phaseIsSelect == 1 && !battle.isBusy() && battle.targetIndex < 0) {
            switch (key) {
                case -1:
                case 50: {
                    battle.clearTarget();
                    return true;
                }
                case -2:
                case 56: {
                    battle.confirmTarget();
                    return true;
                }
                case -3:
                case 52: {
                    battle.previousUnit();
                    return true;
                }
                case -4:
                case 54: {
                    battle.nextUnit();
                    return true;
                }
                case -5:
                case -6:
                // Confirming records the selected unit, moves to phase 2 and hands the unit to
                // screens.select.
                case 53: {
                    int selected = battle.selectedUnit;
                    phaseIsSelect = 2;
                    screens.select(selected);
                    return true;
                }
                default:
                    return false;
            }
        } else {
            return super.handleKeyPressed(key);
        }
    }

    public final void updateTick(int tick) {
        super.updateTick(tick);
    }

    public final void redrawOffscreen() {
        switch (state) {
            case 0:
                offscreen.drawImage(GameBase.backgroundImage, 0, 0, 0);
                // Each living unit's position is redrawn by paintSlotItem, with the unit's type
                // picking the position.
                for (int i = 0; i < 10; i++) {
                    if (battle.isAlive(i)) {
                        paintSlotItem(battle.getUnitType(i), i);
                    }
                }
                paintLegend(offscreen);
                break;
            case 1:
                break;
            case 2:
                // This view replaces the background image with a flat fill of colors[13].
                offscreen.setColor(GameApp.colors[13]);
                offscreen.fillRect(0, 0, 128, 119);
                paintTopBar(offscreen);
                paintSlots(offscreen);
                break;
            default:
                return;
        }
    }

    public final void updateScreen() {
        super.updateScreen();
    }

    /**
     * Aims at the hovered unit, else the target unit, and does nothing when neither is set (-1).
     */
    public final void moveTowardTarget() {
        int index;
        if ((index = battle.hoverIndex) == -1) {
            index = battle.targetIndex;
        }
        if (index == -1) {
            return;
        }
        int targetX = targetXs[battle.getUnitType(index)];
        int targetY = targetYs[battle.getUnitType(index)];
        // While the cursor is placed, each call moves it at most 6 pixels per axis and snaps once
        // within 6: from x 26 to 78 it takes eight steps to 74, then snaps; an unplaced cursor
        // (-1) jumps straight to the target.
        if (cursorX != -1 && super.cursorY != -1) {
            int dx = targetX - cursorX;
            int dy = targetY - super.cursorY;
            if (Math.abs(dx) < 6) {
                cursorX = targetX;
            } else if (dx < 0) {
                cursorX -= 6;
            } else {
                cursorX += 6;
            }
            if (Math.abs(dy) < 6) {
                super.cursorY = targetY;
            } else if (dy < 0) {
                super.cursorY -= 6;
            } else {
                super.cursorY += 6;
            }
        } else {
            cursorX = targetX;
            super.cursorY = targetY;
        }
    }

    private void paintCursor(Graphics graphics) {
        int x = this.cursorX;
        int y;
        // A cursorY of -1, or 0, keeps the cursor hidden.
        if ((y = super.cursorY) > 0) {
            GameBase.icons.index = 7;
            GameBase.icons.draw(x, y, graphics);
        }
    }

    public final void onPointer(int pointer) {
        super.onPointer(pointer);
    }

    /**
     * Each of the ten label points gets seven frames along a straight line towards (37,75), with
     * steps scaled by 1000 to keep fractions and int division truncating towards zero. Position 0
     * starts at (52,94) with steps -2142 and -2714 and reaches (40,78) at frame 6, six sevenths of
     * the way.
     */
    public static final void buildSlotPositions() {
        for (int i = 0; i < 10; i++) {
            int stepX = (37 - labelXs[i]) * 1000 / 7;
            int stepY = (75 - labelYs[i]) * 1000 / 7;
            for (int j = 0; j < 7; j++) {
                GameBase.cursorXs[i][j] = labelXs[i] + j * stepX / 1000;
                GameBase.cursorYs[i][j] = labelYs[i] + j * stepY / 1000;
            }
        }
    }

    /**
     * The value is drawn centred on icon 27 (anchor 17 is Graphics.HCENTER|TOP), and the banner
     * sprite is placed at (37,75) showing the frame that paint advances.
     */
    public final void paintBanner(int value, Graphics graphics) {
        GameBase.icons.index = 27;
        GameBase.icons.draw(44, 76, graphics);
        drawIcon(value, true, 44 + GameBase.icons.getWidth() / 2, 76, 17, GameApp.fontC, graphics);
        GameBase.bannerSprite.setFrame(bannerFrame);
        ((Layer) GameBase.bannerSprite).setPosition(37, 75);
        GameBase.bannerSprite.paint(graphics);
    }

    /**
     * Joins getPlayerName, getGold, getDay and getWave into one line and draws it at (64,11) with
     * anchor 3, the centre of the 128x22 bar.
     */
    private void paintTopBar(Graphics graphics) {
        graphics.setColor(GameApp.colors[2]);
        graphics.fillRect(0, 0, 128, 22);
        statusText.setLength(0);
        statusText.append(GameApp.getInstance().getPlayerName());
        statusText.append(" ");
        statusText.append(GameApp.getInstance().getGold());
        statusText.append("/");
        statusText.append(GameApp.getInstance().getDay());
        statusText.append("/");
        statusText.append(GameApp.getInstance().getWave());
        GameApp.fontC.drawString(statusText, false, 64, 11, 3, graphics);
    }

    /**
     * Unlike the state-0 view, positions here follow the loop index, not getUnitType; anchor 24
     * (TOP|RIGHT) is used for the four leftmost points (0, 1, 8, 9) and 20 (TOP|LEFT) elsewhere.
     */
    private void paintSlots(Graphics graphics) {
        int[] anchors = {24, 24, 20, 20, 20, 20, 20, 20, 24, 24};
        for (int i = 0; i < 10; i++) {
            int slot = i;
            if (battle.isAlive(i)) {
                Font2 font = GameBase.fontD;
                int unitState = battle.getUnitState(i);
                if (textMode) {
                    font.drawString(battle.getUnitIcon(i), false, hudXs[slot], hudYs[slot], anchors[slot], graphics);
                } else {
                    drawIcon(unitState, true, hudXs[slot], hudYs[slot], anchors[slot], font, graphics);
                }
            }
        }
    }

    /**
     * Draws a row of items for the first five units whose level is not negative, 12 pixels apart
     * from x 34 at y 60, onto the back buffer.
     */
    private void paintLegend(Graphics graphics) {
        int x = 34;
        int count = 0;
        for (int i = 0; i < 5; i++) {
            int level;
            if ((level = battle.getUnitLevel(i)) >= 0) {
                GameApp.getInstance().drawItem(level, x, 60, battle.getOwner(i), offscreen);
                x += 12;
            }
        }
    }

    /**
     * -1 marks an empty pip slot; the ten entries line up with the unit indices read by paintPips.
     */
    public final void resetArrays() {
        slotValues = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        slotTimes = new long[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};
    }

    /**
     * Each filled slot draws frame 0 at the unit's pip position, then frame 31 + value centred
     * horizontally on it and 2 pixels lower; the width comes from frame 0 before the index
     * changes.
     */
    private void paintPips(Graphics graphics) {
        GameBase.icons.index = 0;
        int width = GameBase.icons.getWidth();
        for (int i = 0; i < slotValues.length; i++) {
            if (slotValues[i] != -1) {
                int unitType = battle.getUnitType(i);
                GameBase.icons.index = 0;
                int pipX = pipXs[unitType];
                int pipY = pipYs[unitType];
                GameBase.icons.draw(pipX, pipY, graphics);
                GameBase.icons.index = 31 + slotValues[i];
                int offset = (width - GameBase.icons.getWidth()) / 2;
                GameBase.icons.draw(pipX + offset, pipY + 2, graphics);
            }
        }
    }

    /**
     * rowSpacing is how many fontC lines fit in the 119-pixel area, for example 9 for a 12-pixel
     * font.
     */
    public final void relayout() {
        super.relayout();
        super.layoutHeight = 119;
        super.rowSpacing = super.layoutHeight / GameApp.fontC.getHeight();
    }

    /**
     * slot is the screen position and unit the battle index; the clip limits the background copy
     * to this position's rectangle, erasing its old drawing, and then the full clip is restored.
     */
    private void paintSlotItem(int slot, int unit) {
        offscreen.setClip(clipXs[slot], clipYs[slot], clipWidths[slot], clipHeights[slot]);
        offscreen.drawImage(GameBase.backgroundImage, 0, 0, 0);
        offscreen.setClip(0, 0, 128, 160);
        Font2 font = GameBase.fontA;
        if (battle.isSelected(unit)) {
            font = GameBase.fontB;
            if (battle.selectedIndex() == unit && battle.turnStep >= 2) {
                font = GameBase.fontC;
            }
        }
        // Position 0 draws no sprite; it only marks fontC with icon 28 and leaves the chosen font
        // in highlightFont.
        if (slot == 0) {
            if (font.equals(GameBase.fontC)) {
                GameBase.icons.index = 28;
                GameBase.icons.draw(iconXs[0], BattleScreen.iconYs[0], offscreen);
            }
            GameBase.highlightFont = font;
        } else {
            if (battle.selectedIndex() == unit && battle.turnStep >= 2) {
                GameBase.icons.index = 9;
                GameBase.icons.draw(iconXs[slot], BattleScreen.iconYs[slot], offscreen);
            }
            // Other positions use spriteSet frame slot - 1.
            GameBase.spriteSet.index = slot - 1;
            GameBase.spriteSet.draw(frameXs[slot], frameYs[slot], offscreen);
        }
        int badge;
        if ((badge = battle.getDamage(unit)) > 0) {
            GameBase.icons.index = 5;
            GameBase.drawBadge(badge, labelXs[slot], labelYs[slot], GameBase.icons.getWidth(), GameBase.icons.getHeight(), labelXs[slot] < clipXs[slot] + clipXs[slot] / 2, GameBase.fontD, offscreen);
        }
        // Item slot 0: a real item draws with its count at the bar point, -1 draws icon 8 when
        // slot 1 is also -1 and icon 29 otherwise, and other negatives draw nothing; slot 1 items
        // sit 12 pixels to the right.
        int topItem;
        if ((topItem = battle.getItem(unit, 0)) >= 0) {
            GameApp.getInstance().drawItem(topItem, barXs[slot], barYs[slot], battle.getItemCount(unit, 0), offscreen);
        } else if (topItem == -1) {
            GameBase.icons.index = battle.getItem(unit, 1) == -1 ? 8 : 29;
            GameBase.icons.draw(labelXs[slot], labelYs[slot], offscreen);
        }
        int bottomItem;
        if ((bottomItem = battle.getItem(unit, 1)) >= 0) {
            GameApp.getInstance().drawItem(bottomItem, barXs[slot] + 12, barYs[slot], battle.getItemCount(unit, 1), offscreen);
        }
    }
}
