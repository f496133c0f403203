/*
 * Repaints the bottom strip of the 128-pixel-wide area, from y = maxCount down to 128, and only
 * when dirty is set. It fills the strip with colors[9] and a background image, and draws the
 * player's stack unless the state is 2, 9 or 11. It then tiles frame 12 of PokerScreen.wizGraphics
 * along the bottom edge and adds text, gold, buttons or a timer according to the state. The
 * caller's clip is saved first and restored at the end.
 */
import javax.microedition.lcdui.Graphics;

public final class StatusBarScreen extends MenuScreen
{
    public StatusBarScreen(final TableController tableController, final Graphics graphics) {
        super(tableController, graphics);
        // maxCount serves as the top y of the strip in this class; 91 plus the strip's 37-pixel
        // height reaches 128.
        this.maxCount = 91;
    }
    
    public final void refresh() {
        if (!this.dirty) {
            return;
        }
        // Clearing the flag first means another repaint follows only a new change.
        this.dirty = false;
        final int clipX = this.graphics.getClipX();
        final int clipY = this.graphics.getClipY();
        final int clipWidth = this.graphics.getClipWidth();
        final int clipHeight = this.graphics.getClipHeight();
        this.graphics.setColor(PokerScreen.colors[9]);
        this.graphics.clipRect(0, this.maxCount, 128, 37);
        this.graphics.fillRect(0, this.maxCount, 128, 37);
        // Anchor 20 is Graphics.TOP | LEFT, so the image's top-left sits at the strip's corner.
        this.graphics.drawImage(MenuScreen.background, 0, this.maxCount, 20);
        if (this.state != 2 && this.state != 9 && this.state != 11) {
            BaseTableScreen.drawMyStack(64, this.maxCount + 1, this.table.getStack(this.table.mySeat), false, this.graphics);
        }
        PokerScreen.wizGraphics.glyphIndex = 12;
        final int columns = PokerScreen.wizGraphics.getWidth();
        final int top = 128 - PokerScreen.wizGraphics.getHeight();
        // Draws the frame at steps of its own width until the 128 pixels are covered; a last copy
        // that runs past the edge is cut by the clip.
        for (int i = 0; i < 128; i += columns) {
            PokerScreen.wizGraphics.draw(i, top, this.graphics);
        }
        this.drawStatusExtras();
        // The default case covers every state not listed and draws only the gold.
        switch (this.state) {
            default: {
                this.drawGold();
                break;
            }
            case 11: {
                this.drawTextAt(this.statusText, this.maxCount + 2, false);
                break;
            }
            case 13: {
                this.drawTextAt(this.titleText, this.maxCount + this.textPainter.getLineHeight(), false);
                this.drawGold();
                break;
            }
            case 1:
            case 18: {
                this.drawTextAt(this.messageText, this.maxCount + this.textPainter.getLineHeight(), true);
                this.drawGold();
                break;
            }
            case 2: {
                if (BaseTableScreen.getMode() == BaseTableScreen.MODE_LOCAL) {
                    this.drawFooter(this.messageText);
                    break;
                }
                break;
            }
            case 14: {
                this.drawConfirmButton();
                break;
            }
            case 4: {
                this.drawMenuBox(this.maxCount);
                this.drawTimerArc(106, 93);
                break;
            }
            case 5: {
                this.drawTimerArc(106, 93);
                break;
            }
            case 7: {
                this.drawMenuBox(this.maxCount);
                this.drawTimerArc(106, 93);
                break;
            }
            case 9: {
                this.drawChatLine(this.maxCount);
                if (this.returnState == 4) {
                    this.drawTimerArc(106, 93);
                    break;
                }
                break;
            }
            case 19: {
                break;
            }
            case 12: {
                // The shared text is wrapped in place to 128 pixels on every repaint before it is
                // drawn.
                this.textPainter.wrap(TextTables.tableTexts[110], 128);
                this.drawTextAt(TextTables.tableTexts[110], this.maxCount + this.textPainter.getLineHeight(), false);
                this.drawGold();
                break;
            }
        }
        this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
