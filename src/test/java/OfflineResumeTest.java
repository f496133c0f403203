import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Leaving an offline game mid-hand and resuming it: the level, the hand count and the stacks
 * saved at the start of the hand come back, and the game deals on.
 */
public class OfflineResumeTest {
    private static int handNo(PlayCanvas pc) throws Exception {
        return ((Integer) Emulator.get(pc, "handNo")).intValue();
    }

    /** Waits for hand n of the current game to be dealt, folding the player's turns. */
    private static void reachHand(final int n) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        PlayCanvas pc;
        while ((pc = Emulator.offlineGame()) == null || handNo(pc) < n || ((Integer) Emulator.get(pc, "step")).intValue() != 3) {
            assertTrue("hand " + n + " dealt", System.currentTimeMillis() < end);
            if (pc != null && pc.actionPanel != null && (pc.actionPanel.state == 4 || pc.actionPanel.state == 7)) Emulator.key(Emulator.SOFT_RIGHT);
            Thread.sleep(50);
        }
    }

    @Test
    public void aGameLeftMidHandResumesFromTheStartOfThatHand() throws Exception {
        Emulator.startToMainMenu();
        // Play for fun, Offline, ten players, Hard (level 2).
        Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        reachHand(2);
        final PlayCanvas left = Emulator.offlineGame();
        GameEvent saved = new GameEvent(TextTables.sharedTexts[119], 0, 1, 10, 100);
        saved.load(new DataInputStream(new ByteArrayInputStream(PokerScreen.loadRecord("GAMESTATE"))));

        // Table menu, "Leave table".
        assertTrue(Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(left.actionPanel.state != 4 && left.actionPanel.state != 7 && !left.actionPanel.busy);
            }
        }, 40000));
        Emulator.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.FIRE);
        assertTrue("main menu", Emulator.waitForState(50, 5000));
        assertNotNull(PokerScreen.loadRecord("OFFLINEPOKERGAME"));

        // As after a restart of the MIDlet, the wizard's level is not known.
        Field index = PokerScreen.class.getDeclaredField("selectedIndex");
        index.setAccessible(true);
        index.setInt(PokerScreen.getInstance(), 0);
        // Play for fun, Offline: the saved game is offered; Resume.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertTrue("resume offered", Emulator.waitForState(39, 3000));
        Emulator.key(Emulator.SOFT_LEFT);
        assertTrue("resumed", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(Emulator.offlineGame() != null && Emulator.offlineGame() != left);
            }
        }, 5000));
        PlayCanvas pc = Emulator.offlineGame();
        assertEquals("level", 2, ((Integer) Emulator.get(pc, "level")).intValue());
        assertEquals("hands played", 1, handNo(pc));
        assertEquals("my seat", saved.mySeat, pc.table.mySeat);
        for (int s = 0; s < 10; s++) assertEquals("stack of seat " + s, saved.getStack(s), pc.table.getStack(s));
        reachHand(2);
    }
}
