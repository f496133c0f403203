/*
 * MIDlet entry point: the constructor records the singleton, installs the shared GameApp screen on
 * the shared canvas and starts its loop; startApp shows that canvas, and destroyApp releases the
 * game before stopping the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MobilePoker extends MIDlet {
  private static MobilePoker instance;

  public MobilePoker() {
    instance = this;

    MainCanvas manm_screen = MainCanvas.getInstance();
    manm_screen.setScreen(GameApp.getInstance());
    manm_screen.start();
  }

  public final static MobilePoker getInstance() {
    return instance;
  }

  public final void quit() {
    destroyApp(true); // unconditional
    notifyDestroyed();
  }

  public final void startApp() {
    Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
  }

  public final void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) {
    GameApp.getInstance().release();
    MainCanvas.getInstance().stop();
  }
}
