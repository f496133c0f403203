/*
 * Base for screens that draw into a shared Graphics: subclasses implement update, flush pushes the
 * GameCanvas buffer to the display, and fireSelect and fireAlternate forward a key to the
 * listener, doing nothing when none is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseScreen {
    public SelectionListener listener;
    public Graphics graphics;

    public BaseScreen(Graphics graphics) {
        this.graphics = graphics;
    }

    public void onEnter() {
    }

    public abstract void update();

    public final void flush() {
        ((GameCanvas) MainCanvas.getInstance()).flushGraphics();
    }

    public void fireSelect(int key) {
        if (listener != null) {
            listener.onPressed(this, key);
        }
    }

    public void fireAlternate(int key) {
        if (listener != null) {
            listener.onReleased(this, key);
        }
    }
}
