/*
 * A scene that can host one LabeledPanel. setPanel stores the panel and calls its onShow. While
 * the panel is non-null, key presses and releases skip the scene. Setting null hands input back to
 * the scene.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ContainerItem
extends Scene {
	public LabeledPanel panel;

	public ContainerItem(Graphics graphics) {
		super(graphics);
	}

	public final void setPanel(LabeledPanel newPanel) {
		panel = newPanel;
		if (panel != null) {
			panel.onShow();
		}
	}

	// While a panel is shown, it receives the key input
	public final void onKeyPressed(int keyCode) {
		if (panel != null) {
			panel.onKeyPressed(keyCode);
			return;
		}
		super.onKeyPressed(keyCode);
	}

	public final void onKeyReleased(int keyCode) {
		if (panel != null) {
			panel.onKeyReleased(keyCode);
			return;
		}
		super.onKeyReleased(keyCode);
	}
}
