/*
 * Opens each of the seven help topics from the main menu in turn and compares settled screenshots.
 * Each topic must draw a first page unlike the others, one DOWN press must scroll it, and the
 * right soft key must return to the main menu, state 50, drawn exactly as before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HelpTest {
    @Test
    public void eachHelpTopicOpensScrollsAndGoesBack() throws Exception {
        Emulator.startToMainMenu();
        BufferedImage menu = Emulator.shot();
        // Help is shown on the same settingsScreen object that the login form uses, so the check
        // is by identity with that object.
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
            BufferedImage first = Emulator.shot();
            for (BufferedImage other : topics) {
                assertFalse("topic " + topic + " differs from the others", Emulator.same(first, other));
            }
            topics.add(first);
            Emulator.key(Emulator.DOWN);
            assertFalse("topic " + topic + " scrolls", Emulator.same(first, Emulator.shot()));
            Emulator.key(Emulator.SOFT_RIGHT);
            assertEquals("back to the main menu", 50, Emulator.state());
            assertTrue("main menu drawn again", Emulator.same(menu, Emulator.shot()));
        }
    }
}
