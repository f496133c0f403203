/*
 * Full-screen game canvas driven by one background thread. About every 50 ms the thread passes at
 * most one pending key press and one release to the current screen, updates the screen and its
 * panel, and flushes the off-screen buffer. Key callbacks only store the code in fields, so
 * screens handle input on the loop thread. Any exception ends the loop, and unless stop was called
 * first, the error text is drawn on screen for four seconds.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
  private static MainCanvas instance;
  private volatile Thread thread;
  private volatile boolean running;

  public ActiveScreen screen;
  /**
   * -666 means no key is waiting; a newer key that arrives before the loop runs replaces the older
   * one.
   */
  private int pendingKey = -666;
  private int pendingReleaseKey = -666;
  private long lastLightTime;

  private MainCanvas() {
    super(false);
    setFullScreenMode(true);
  }

  public final static MainCanvas getInstance() {
    if (instance == null) {
      instance = new MainCanvas();
    }

    return instance;
  }

  public final void start() {
    if (running) {
      return;
    }

    // start is ignored while the loop runs; stop only clears the flag, so the thread ends after
    // its current pass, and a thread that start has replaced ends there too.
    running = true;
    thread = new Thread(this);
    thread.start();
  }

  public final void stop() {
    if (!running) {
      return;
    }

    running = false;
  }

  public final void setScreen(ActiveScreen screen) {
    this.screen = screen;

    if (this.screen != null) {
      this.screen.onEnter();
    }
  }

  public final Graphics getGraphics() {
    return super.getGraphics();
  }

  public final synchronized void keyPressed(int keyCode) {
    pendingKey = keyCode;
  }

  public final synchronized void keyReleased(int keyCode) {
    pendingReleaseKey = keyCode;
  }
    
  public final void run() {
    lastLightTime = System.currentTimeMillis();
    try {
      while (running && thread == Thread.currentThread()) {
        long myTime = System.currentTimeMillis();

        // keep the backlight on
        if ((myTime - 15000L) >= lastLightTime) {
          DeviceControl.setLights(0, 100);
          lastLightTime = myTime;
        }

        if (pendingKey != -666 && screen != null) {
          int keyCode;
          synchronized (this) {
            keyCode = pendingKey;
            pendingKey = -666;
          }
          screen.fireSelect(keyCode);
        }

        if (pendingReleaseKey != -666 && screen != null) {
          int keyCode;
          synchronized (this) {
            keyCode = pendingReleaseKey;
            pendingReleaseKey = -666;
          }
          screen.fireAlternate(keyCode);
        }

        if (screen != null) {
	  screen.update();
	  if (screen.panel != null) {
	    screen.panel.update();
	  }
	  this.flushGraphics();
        }

	// Sleeps for the rest of a 50 ms frame, at least 1 ms; a pass taking 30 ms sleeps 20 ms.
	myTime = 50L - (System.currentTimeMillis() - myTime);
	Thread.sleep(Math.max(1L, myTime));
      }

    } catch (Exception exception) {
      exception.printStackTrace();

      if (running) {
        Graphics g = getGraphics();
        g.setClip(0, 0, 128, 160);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xffff00);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        StringBuffer sb = new StringBuffer(exception.getClass().getName());
        sb.append('|');
        sb.append(exception.getMessage());
        sb.append('|');
        sb.append(screen.toString());
        Font font = g.getFont();
        int lineHeight = font.getHeight() + 1;
        // Characters per row are estimated from the width of 'w' minus one; the last row takes
        // whatever text is left.
        int lineLength = 128 / (font.charWidth('w') - 1);
        int line = 0;

        // print the error wrapped over the screen
        while (sb.length() > 0) {
          if (sb.length() < lineLength) {
            lineLength = sb.length();
          }
          g.drawString(sb.toString().substring(0, lineLength), 0, line * lineHeight, Graphics.TOP | Graphics.LEFT);
          sb.delete(0, lineLength);
          line++;
        }
        flushGraphics();

        try {
          Thread.sleep(4000);
        } catch (InterruptedException interrupted) {
        }
      }
    }
  }
}
