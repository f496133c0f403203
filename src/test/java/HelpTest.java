import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class HelpTest {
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

    @Test
    public void eachHelpTopicOpensScrollsAndGoesBack() throws Exception {
        startToMainMenu();
        BufferedImage menu = shot();
        Object help = Emulator.get(PokerScreen.getInstance(), "settingsScreen");
        List<BufferedImage> topics = new ArrayList<BufferedImage>();
        for (int topic = 0; topic < 7; topic++) {
            // Menu, down to Help, open it, down to the topic, select.
            Emulator.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.RIGHT);
            for (int i = 0; i < topic; i++) {
                Emulator.key(Emulator.DOWN);
            }
            Emulator.key(Emulator.FIRE);
            assertSame("help shown for topic " + topic, help, DisplayManager.getInstance().screen);
            BufferedImage first = shot();
            for (BufferedImage other : topics) {
                assertFalse("topic " + topic + " differs from the others", same(first, other));
            }
            topics.add(first);
            Emulator.key(Emulator.DOWN);
            assertFalse("topic " + topic + " scrolls", same(first, shot()));
            Emulator.key(Emulator.SOFT_RIGHT);
            assertEquals("back to the main menu", 50, Emulator.state());
            assertTrue("main menu drawn again", same(menu, shot()));
        }
    }
}
