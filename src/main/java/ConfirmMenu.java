/*
 * Labeled panel that, after its normal paint, draws the overlay's timer arc at a fixed point while
 * that overlay reports an editing state.
 */
import javax.microedition.lcdui.Graphics;

public final class ConfirmMenu extends LabeledPanel {

    private MenuScreen overlay;

    public ConfirmMenu(int x, int y, int width, int height, int padding, int borderColor, int fillColor, BitmapFont font, Graphics graphics, MenuScreen overlay) {
        super(x, y, width, height, padding, borderColor, fillColor, font, graphics);
        this.overlay = overlay;
    }

    public final void paint() {
        super.paint();
        if (overlay.isEditingState()) overlay.drawTimerArc(106, 93);
    }

}
