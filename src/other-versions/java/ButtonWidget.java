/*
 * Boxed amount picker built on the shared Gauge: setValue configures the gauge row at y 134 and
 * sets the soft-key labels, getValue reads the chosen entry back, and paint draws the frame, the
 * title, the labels and the gauge with an outline around it.
 */
import javax.microedition.lcdui.Graphics;

public final class ButtonWidget extends Panel {
	private Gauge gauge = Gauge.instance();
	private int centerX;

	public ButtonWidget(int x, int y, int w, int h, int iconWidth, int iconHeight,
			int gap, int r, int extra, BitmapFont f, Graphics g) {
		super(x, y, w, h, iconWidth, iconHeight, gap, f, g);

		Gauge.setFont(font);
	}

	public final void setValue(int progress, int max) {
		Gauge.configure(new int[] {
			progress, max
		}, max, 30, 134, 68, 10,
			App.palette[17], App.palette[1], App.palette[17]);
		// Named centerX but used as the title's y: halfway between the panel top and the gauge row
		// at 134.
		centerX = (y + 134) / 2;
		Gauge.select(0);

		leftLabel = Texts.labels[135];
		rightLabel = Texts.labels[6];
	}

	public final int getValue() {
		return gauge.selected();
	}

	public final void setLevel(int level) {
		Gauge.select(level);
	}

	public final void paint() {
		graphics.setColor(borderColor); // border color
		graphics.drawRect(x, y, width - 1, height);

		graphics.setColor(fillColor); // fill color
		graphics.fillRect(x + 1, y + 1, width - 2, height - 1);
		font.drawText(title, false, x + width / 2, centerX, 3, graphics);

		int iconCenter = y + height - margin;

		if (leftLabel != null)
			font.drawText(leftLabel, true, x + margin, iconCenter, 36, graphics);

		if (rightLabel != null)
			font.drawText(rightLabel, true, x + width - margin, iconCenter, 40, graphics);

		Gauge.instance();
		Gauge.render(graphics);
		graphics.setColor(App.palette[14]);
		// One pixel outside the gauge area set at 30,134, so this rectangle outlines the gauge.
		graphics.drawRect(29, 133, 68, 10);
	}
}
