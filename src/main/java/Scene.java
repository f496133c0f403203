/*
 * Base for drawable screens sharing one Graphics; key press and release events go to the
 * registered GameCallback and are dropped when none is set.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene {

    public Graphics graphics;
    public GameCallback listener;

    public Scene(Graphics g) {
        graphics = g;
    }

    public abstract void paint();

    public void onShow() {
    }

    public final void flush() {
        DisplayManager.getInstance().flushGraphics();
    }

    public void onKeyPressed(int type) {
        if (listener != null) {
            listener.onPressed(this, type);
        }
    }

    public void onKeyReleased(int type) {
        if (listener != null) {
            listener.onReleased(this, type);
        }
    }
}
