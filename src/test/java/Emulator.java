/*
 * Test driver: runs MobilePoker in a headless MicroEmulator (one per test JVM), sends key codes to
 * it, paints its screen into an image and reads fields of the running program.
 */
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

final class Emulator {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** After startOnline: everything printed since (the stand-in's log among it). */
    static final StringBuffer output = new StringBuffer();

    /** Starts the MIDlet; extra arguments (such as --propertiesjad FILE) follow the class name. */
    static void start(String... extra) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String[] base = {"--resizableDevice", "128", "128", "--rms", "memory", "--appclassloader", "system", "MobilePoker"};
        String[] args = new String[base.length + extra.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        Headless.main(args);
    }

    static void key(int code) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(120);
        display.keyReleased(code);
        Thread.sleep(120);
    }

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            key(code);
        }
    }

    static BufferedImage screen() {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, 0, 0, 128, 128);
        g.dispose();
        return image;
    }

    /** Number of distinct colours on screen: a blank screen has one or two. */
    static int colours() {
        BufferedImage image = screen();
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                seen.add(image.getRGB(x, y));
            }
        }
        return seen.size();
    }

    static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The offline table controller while an offline game is shown, else null. */
    static PlayCanvas offlineGame() throws Exception {
        Object screen = get(PokerScreen.getInstance(), "currentScreen");
        return screen instanceof PlayCanvas ? (PlayCanvas) screen : null;
    }

    /** From the main menu: play for fun, offline, ten players, Easy; waits for the table. */
    static PlayCanvas startOfflineGame() throws Exception {
        keys(DOWN, FIRE, DOWN, FIRE, FIRE, FIRE);
        assertTrue("offline table", waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(offlineGame() != null);
            }
        }, 5000));
        return offlineGame();
    }

    static int state() throws Exception {
        return ((Integer) get(PokerScreen.getInstance(), "state")).intValue();
    }

    /** Waits up to ms milliseconds for the condition; returns whether it held. */
    static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.call().booleanValue()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call().booleanValue();
    }

    static boolean waitForState(final int state, long ms) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(state() == state);
            }
        }, ms);
    }

    static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The screen once two captures 60 ms apart agree: a single capture can catch the loop halfway
     * through a frame.
     */
    static BufferedImage shot() throws InterruptedException {
        BufferedImage last = Emulator.screen();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(60);
            BufferedImage next = Emulator.screen();
            if (same(last, next)) {
                return next;
            }
            last = next;
        }
        return last;
    }

    /** Starts the program and waits until the intro has given way to the main menu list. */
    static void startToMainMenu() throws Exception {
        Emulator.start();
        assertTrue("main menu", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(Emulator.state() == 50 && DisplayManager.getInstance().screen
                        == Emulator.get(PokerScreen.getInstance(), "tableView"));
            }
        }, 15000));
        Thread.sleep(200);
    }

    /**
     * Starts the server stand-in in this JVM on a free loopback port with the given accounts
     * (user:password:play:real[:url]), then the program with a JAD whose Server-URL points at it,
     * and waits for the main menu.
     */
    static void startOnline(String... accounts) throws Exception {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                output.append((char) b);
            }
        }, true));
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        final String[] args = new String[accounts.length + 1];
        args[0] = String.valueOf(port);
        System.arraycopy(accounts, 0, args, 1, accounts.length);
        Thread server = new Thread(new Runnable() {
            public void run() {
                try {
                    pokerserver.PokerServer.main(args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.setDaemon(true);
        server.start();
        File jad = File.createTempFile("online", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("Server-URL: socket://127.0.0.1:" + port + "\n");
        out.close();
        start("--propertiesjad", jad.getPath());
        assertTrue("main menu", waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(state() == 50 && DisplayManager.getInstance().screen
                        == get(PokerScreen.getInstance(), "tableView"));
            }
        }, 15000));
        Thread.sleep(200);
    }

    /**
     * From the main menu: Real money, or Play for fun and Online; when the login form shows, fills
     * in its name and password fields (items 1 and 3) and presses Login.
     */
    static void logIn(boolean realMoney, String user, String password) throws Exception {
        if (realMoney) key(FIRE);
        else keys(DOWN, FIRE, FIRE);
        final Object form = get(PokerScreen.getInstance(), "settingsScreen");
        assertTrue("login form", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(DisplayManager.getInstance().screen == form);
            }
        }, 5000));
        StringBuffer[] fields = (StringBuffer[]) get(form, "itemTexts");
        fields[1] = new StringBuffer(user);
        fields[3] = new StringBuffer(password);
        key(SOFT_LEFT);
    }
}
