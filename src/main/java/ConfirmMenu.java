/*
 * Labeled panel that, after its normal paint, draws the overlay's timer arc at a fixed point while
 * that overlay reports an editing state.
 */
import javax.microedition.lcdui.Graphics;

public final class ConfirmMenu extends LabeledPanel {

    private MenuScreen overlay;

    public ConfirmMenu(int x, int y, int width, int height, int distance, int colorId1, int colorId2, BitmapFont font, Graphics graphics, MenuScreen overlay) {
        super(x, y, width, height, distance, colorId1, colorId2, font, graphics);
        this.overlay = overlay;
    }

    public final void paint() {
        super.paint();
        if (overlay.isEditingState()) overlay.drawTimerArc(106, 93);
    }

}
