/*
 * Holds one static sprite cut from an image into 41x41 frames and placed at (43, 43). init must
 * run before paint. Each paint draws the current frame and then advances to the next one, so the
 * animation moves one frame per paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite {
	private static AnimatedSprite instance;

	private static Sprite animationSprite;

	public static final void init(Image image) {
		if (instance == null) {
			instance = new AnimatedSprite();
		}
		try {
			animationSprite = new Sprite(image, 41, 41);
		} catch (Exception e) {}
		animationSprite.setPosition(43, 43);
	}

	public static final AnimatedSprite getInstance() {
		if (instance == null) {
			instance = new AnimatedSprite();
		}
		return instance;
	}

	public static final void paint(Graphics graphics) {
		animationSprite.paint(graphics);
		animationSprite.nextFrame();
	}

	private AnimatedSprite() {}

}
