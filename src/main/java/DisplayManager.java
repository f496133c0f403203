/*
 * Single full-screen canvas that runs the main loop on its own thread, about once every 50 ms.
 * keyPressed and keyReleased each keep only the latest code in a slot, with -666 meaning empty.
 * The loop empties those slots into the current screen's onKeyPressed and onKeyReleased, then paints
 * the screen and its panel and flushes. Every 15 seconds it sets the backlight to level 100
 * through the Nokia DeviceControl API. Any exception ends the loop; while still running, the class
 * shows the exception text on screen for four seconds before the thread finishes.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class DisplayManager extends GameCanvas implements Runnable {

    private DisplayManager() {
        // Passing false to the GameCanvas constructor keeps key events flowing to keyPressed and
        // keyReleased.
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static final DisplayManager getInstance() {
        if (instance == null) {
            instance = new DisplayManager();
        }
        return instance;
    }

    /**
     * The running flag stops a second loop thread from starting while one is active.
     */
    public final void start() {
        if (running) {
            return;
        }
        this.running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Only clears the flag; the loop finishes its current frame and exits at its next check, as
     * does a loop thread that a later start has replaced.
     */
    public final void stop() {
        if (!running) {
            return;
        }
        running = false;
    }

    /**
     * A null screen is allowed and pauses both painting and key dispatch in the loop.
     */
    public final void show(ContainerItem containeritem) {
        screen = containeritem;
        if (screen != null) {
            screen.onShow();
        }
    }

    public final Graphics getGraphics() {
        Graphics graphics = super.getGraphics();
        return graphics;
    }

    /**
     * Only the latest code is kept, so a second press within one frame replaces the first.
     */
    public final synchronized void keyPressed(int i) {
        pressedKey = i;
    }

    public final synchronized void keyReleased(int i) {
        releasedKey = i;
    }

    public final void run() {
        lastLightsTime = System.currentTimeMillis();
        try {
            
            for (; running && thread == Thread.currentThread();) {
                long l;
                // The backlight is set again once 15 seconds have passed since the last call.
                if ((l = System.currentTimeMillis()) - 15000L >= lastLightsTime) {
                    DeviceControl.setLights(0, 100);
                    lastLightsTime = l;
                }

                // The slot is copied and emptied before firing, so a key that arrives during
                // handling is kept for the next frame. Presses are sent before releases.
                if (pressedKey != -666 && screen != null) {
                    int keyCode;
                    synchronized (this) {
                        keyCode = pressedKey;
                        pressedKey = -666;
                    }
                    screen.onKeyPressed(keyCode);
                }
                
                if (releasedKey  != -666 && screen != null) {
                    int keyCode;
                    synchronized (this) {
                        keyCode = releasedKey;
                        releasedKey = -666;
                    }
                    screen.onKeyReleased(keyCode);
                }
                
                // The panel is painted after the screen so it appears on top, and one flush shows
                // both.
                if (screen != null) {
                    screen.paint();
                    if (screen.panel != null) {
                        screen.panel.paint();
                    }
                    flushGraphics();
                }
                
                
                // Sleeps for the rest of a 50 ms frame, at least 1 ms; a 20 ms frame sleeps for 30
                // ms.
                Thread.sleep(Math.max(1L, 50L - (System.currentTimeMillis() - l)));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            
            // The error screen is drawn only if stop() has not been called.
            if (running) {
                Graphics g = getGraphics();
                
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0xffff00);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                
                StringBuffer err = new StringBuffer(exception.getClass().getName());
                err.append('|');
                err.append(exception.getMessage());
                err.append('|');
                err.append(screen.toString());
                
                Font f = g.getFont();
                int lineHeight = f.getHeight()+1;
                // Characters per line are estimated from the width of 'w' on the 128-pixel screen,
                // and the text is cut into chunks of that many characters.
                int charsPerLine = 128/(f.charWidth('w')-1);
                int line = 0;
                while (err.length() > 0) {
                    if (err.length() < charsPerLine) charsPerLine = err.length();
                    g.drawString(err.toString().substring(0, charsPerLine), 0, line*lineHeight, Graphics.TOP | Graphics.LEFT);
                    err.delete(0,charsPerLine);
                    line++;
                }
                
                flushGraphics();
                
                
                try {
                    // Keeps the error visible for four seconds, after which run returns and the
                    // loop thread ends.
                    Thread.sleep(4000);
                } catch (InterruptedException ex) {
                }
            }
        }
    }
    private static DisplayManager instance;
    private volatile Thread thread;
    private volatile boolean running;
    public ContainerItem screen;
    private int pressedKey = -666;
    private int releasedKey = -666;
    private long lastLightsTime;
}
