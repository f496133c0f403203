/*
 * A screen that can hold an InfoPanel overlay; while a panel is set, key presses and releases go
 * to the panel instead of this screen's own BaseScreen handlers.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ActiveScreen extends BaseScreen {
  public InfoPanel panel;

  public ActiveScreen(Graphics g) {
    super(g);
  }

  public final void setPanel(InfoPanel p) {
    this.panel = p;

    if (panel != null) {
      panel.onEnter();
    }
  }

  public final void fireSelect(int keyCode) {
    if (panel != null) {
      panel.fireSelect(keyCode);
    }
    else {
      super.fireSelect(keyCode);
    }
  }
  
  public final void fireAlternate(int keyCode) {
    if (panel != null) {
      panel.fireAlternate(keyCode);
    }
    else {
      super.fireAlternate(keyCode);      
    }
  }
}
