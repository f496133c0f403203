/*
 * Draws a bordered, filled box with word-wrapped text centred inside it, plus optional left and
 * right soft-key labels along its bottom edge, all with one BitmapFont. setText copies the content
 * into the panel's own buffer and wraps it there. paint draws the border, fill, text and labels in
 * that order, so the labels sit on top of the fill.
 */
import javax.microedition.lcdui.Graphics;

public class LabeledPanel
extends Scene {

	public StringBuffer mainText;

	/**
	 * The constructor leaves both soft-key labels null, and paint only draws a label once it has
	 * been assigned.
	 */
	public StringBuffer softKeyLeftText;

	public StringBuffer softKeyRightText;

	public int x;

	public int y;

	public int width;

	public int height;

	public int padding;

	public int borderColor;

	public int fillColor;

	public BitmapFont renderer;

	public LabeledPanel(int x, int y, int width, int height, int padding,
		int borderColor, int fillColor, BitmapFont renderer, Graphics graphics) {
		super(graphics);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.padding = padding;
		this.borderColor = borderColor;
		this.fillColor = fillColor;
		this.renderer = renderer;

		mainText = new StringBuffer();
	}

	public final void setText(StringBuffer content) {
		// Clearing first makes each call replace the previous text rather than add to it.
		mainText.setLength(0);
		mainText.append(content);
		// The wrap width leaves the padding on both sides. For example, width 100 with padding 4
		// wraps at 92.
		renderer.wrap(mainText, width - (padding << 1));
	}

	public void paint() {
		graphics.setColor(borderColor);
		// Outline width is width-1 and height is height, which covers width pixels across and
		// height+1 down; the fill is inset by one pixel inside it.
		graphics.drawRect(x, y, width - 1, height);

		graphics.setColor(fillColor);
		graphics.fillRect(x+1, y+1, width-2, height-1);

		// Centered text
		renderer.drawAligned(mainText, false, x + width / 2, y + height / 2,
			Graphics.HCENTER | Graphics.VCENTER, graphics);

		// Softkey labels
		int belowY = y + height - padding;
		if (softKeyLeftText != null) {
			renderer.drawAligned(softKeyLeftText, true, x + padding,
				belowY, Graphics.BOTTOM | Graphics.LEFT, graphics);
		}

		if (softKeyRightText != null) {
			int rightX = x + width - padding;
			renderer.drawAligned(softKeyRightText, true, rightX,
				belowY, Graphics.BOTTOM | Graphics.RIGHT, graphics);
		}
	}
}
