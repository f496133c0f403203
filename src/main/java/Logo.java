/*
 * Shows an animated logo cut into 41x41 frames placed at (43,59). setImage must run before paint,
 * and a failed Sprite build is ignored. Each paint draws the current frame and then advances it,
 * so the animation steps once per paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class Logo {
    private static Logo instance;
    private static Sprite sprite;

    private Logo() {
    }

    public static final void setImage(Image image) {
        if (instance == null) {
            instance = new Logo();
        }
        try {
            sprite = new Sprite(image, 41, 41);
        } catch (Exception e) {}
        ((Layer) sprite).setPosition(43, 59);
    }

    public static final Logo getInstance() {
        if (instance == null) {
            instance = new Logo();
        }
        return instance;
    }

    public static final void paint(Graphics graphics) {
        sprite.paint(graphics);
        sprite.nextFrame();
    }
}
