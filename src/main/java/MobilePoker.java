/*
 * MIDlet entry point: the constructor records the singleton, installs the shared PokerScreen screen on
 * the shared canvas and starts its loop; startApp shows that canvas, and destroyApp releases the
 * game before stopping the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MobilePoker extends MIDlet {
  private static MobilePoker instance;

  public MobilePoker() {
    instance = this;

    DisplayManager canvas = DisplayManager.getInstance();
    canvas.show(PokerScreen.getInstance());
    canvas.start();
  }

  public final static MobilePoker getInstance() {
    return instance;
  }

  public final void exitApp() {
    destroyApp(true); // unconditional
    notifyDestroyed();
  }

  public final void startApp() {
    Display.getDisplay(this).setCurrent(DisplayManager.getInstance());
  }

  public final void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) {
    PokerScreen.getInstance().release();
    DisplayManager.getInstance().stop();
  }
}
