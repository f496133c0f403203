/*
 * Draws a bordered, filled box with a centred title and optional left and right labels along its
 * bottom edge, using one BitmapFont renderer on the Graphics handed to BaseScreen.
 */
import javax.microedition.lcdui.Graphics;

public class InfoPanel extends BaseScreen {
  public StringBuffer title;
  public StringBuffer leftLabel;
  public StringBuffer rightLabel;
  
  public int left;
  public int top;
  public int width;
  public int height;
  public int padding;
  public int borderColor;
  public int fillColor;

  public BitmapFont textRenderer;

  public InfoPanel(int left, int top, int width, int height,
                   int padding, int borderColor, int fillColor,
                   BitmapFont renderer, Graphics g) {

    super(g);

    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    this.padding = padding;
    this.borderColor = borderColor;
    this.fillColor = fillColor;
    this.textRenderer = renderer;

    title = new StringBuffer();
  }

  public final void setTitle(StringBuffer t) {
    title.setLength(0);
    title.append(t);
    
    // The copied title is fitted to the inner width, the width minus padding on both sides; a
    // width of 60 with padding 4 gives 52.
    textRenderer.wrap(title, width - 2 * padding);
  }

  public void update() {
    this.graphics.setColor(borderColor);
    // drawRect covers one pixel more than its width and height, so width - 1 and height - 1 keep the
    // border inside the box; the fill starts one pixel in so the border stays visible.
    this.graphics.drawRect(left, top, width - 1, height - 1);
    this.graphics.setColor(fillColor);
    this.graphics.fillRect(left + 1, top + 1, width - 2, height - 2);

    textRenderer.drawAligned(title, false, left + width / 2, top + height / 2, Graphics.HCENTER|Graphics.VCENTER, graphics);

    // Both labels share a bottom line set padding pixels above the box's lower edge.
    int label_y = top + height - padding;

    // Only the title is created in the constructor; the labels stay null, and undrawn, until a
    // caller assigns them.
    if (leftLabel != null) {
      textRenderer.drawAligned(leftLabel, true, left + padding, label_y, Graphics.LEFT|Graphics.BOTTOM, graphics);
    }

    if (rightLabel != null) {
      int label_x = left + width - padding;
      textRenderer.drawAligned(rightLabel, true, label_x, label_y, Graphics.RIGHT|Graphics.BOTTOM, graphics);
    }
  }
}
