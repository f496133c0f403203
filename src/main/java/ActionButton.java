/*
 * Draws a bordered panel with its main text, optional left and right captions along the bottom and
 * the MoneyInput display. layout configures MoneyInput with the low and high values at fixed
 * coordinates, and it also sets the labelY that paint uses, so it should run first.
 */
import javax.microedition.lcdui.Graphics;

public final class ActionButton extends LabeledPanel {
   private MoneyInput panel = MoneyInput.getInstance();
   private int labelY;

   /**
    * unusedFirst and unusedSecond are never read. The font renderer is also handed to MoneyInput.
    */
   public ActionButton(int x, int y, int width, int height, int padding, int borderColor, int fillColor, int unusedFirst, int unusedSecond, BitmapFont font, Graphics graphics) {
      super(x, y, width, height, padding, borderColor, fillColor, font, graphics);
      MoneyInput.setFont(this.renderer);
   }

   public final void layout(int low, int high) {
      MoneyInput.setValues(new int[]{low, high}, high, 22, 102, 88, 10, PokerScreen.colors[17], PokerScreen.colors[1], PokerScreen.colors[17]);
      // labelY lies midway between the panel top and y 102, so a panel at y 40 gets 71.
      this.labelY = (this.y + 102) / 2;
      MoneyInput.setMode(0);
      this.softKeyLeftText = TextTables.sharedTexts[135];
      this.softKeyRightText = TextTables.sharedTexts[6];
   }

   public final int getInputMode() {
      return this.panel.getMode();
   }

   public final void setInputMode(int mode) {
      MoneyInput.setMode(mode);
   }

   public final void paint() {
      this.graphics.setColor(this.borderColor);
      this.graphics.drawRect(this.x, this.y, this.width - 1, this.height);
      this.graphics.setColor(this.fillColor);
      this.graphics.fillRect(this.x + 1, this.y + 1, this.width - 2, this.height - 1);
      this.renderer.drawAligned(super.mainText, false, this.x + this.width / 2, this.labelY, 3, this.graphics);
      // Both captions sit padding pixels above the panel bottom and are inset by padding from the
      // left and right edges.
      int bottomY = this.y + this.height - this.padding;
      if(this.softKeyLeftText != null) {
         this.renderer.drawAligned(this.softKeyLeftText, true, this.x + this.padding, bottomY, 36, this.graphics);
      }

      if(this.softKeyRightText != null) {
         int rightX = this.x + this.width - this.padding;
         this.renderer.drawAligned(this.softKeyRightText, true, rightX, bottomY, 40, this.graphics);
      }

      MoneyInput.getInstance();
      MoneyInput.paint(this.graphics);
      this.graphics.setColor(PokerScreen.colors[14]);
      // This fixed outline is drawn after MoneyInput, so it stays on top of it.
      this.graphics.drawRect(21, 101, 88, 10);
   }
}
