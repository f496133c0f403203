import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The end of an offline tournament: a win and a bust, each with its result box, the tournament
 * record, the saved game dropped, and the box's keys (new game, main menu).
 */
public class OfflineTournamentTest {
    /** Waits for a new offline game that has not dealt its first hand, and returns it. */
    private static PlayCanvas newGame(final PlayCanvas old) throws Exception {
        assertTrue("new game", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                PlayCanvas pc = Emulator.offlineGame();
                return Boolean.valueOf(pc != null && pc != old && ((Integer) Emulator.get(pc, "step")).intValue() == 1);
            }
        }, 5000));
        return Emulator.offlineGame();
    }

    private static String result(final PlayCanvas pc) throws Exception {
        assertTrue("result box", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(pc.panel != null && pc.panel == Emulator.get(pc, "resultPanel"));
            }
        }, 5000));
        assertNull("saved game dropped", PokerScreen.loadRecord("OFFLINEPOKERGAME"));
        return pc.panel.mainText.toString();
    }

    @Test
    public void winAndBustEndTheTournamentWithItsRecord() throws Exception {
        Emulator.startToMainMenu();
        BufferedImage before = RecordsTest.page(true, 1);
        // Play for fun, Offline, ten players, Medium (level 1).
        Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        PlayCanvas pc = newGame(null);
        // Before the first hand the nine computer players lose their chips: the player wins.
        for (int s = 0; s < 10; s++) if (s != pc.me) pc.stack[s] = 0;
        assertEquals(TextTables.offlineTableTexts[9].toString(), result(pc));
        assertEquals("a win at level 1", -1, PokerScreen.loadRecord("TOURNAMENTSTATS")[1]);

        // New game from the box; then the player busts while nine others hold chips: place 10.
        Emulator.key(Emulator.SOFT_LEFT);
        PlayCanvas next = newGame(pc);
        next.stack[next.me] = 0;
        assertTrue(result(next).indexOf("10") >= 0);
        assertEquals("a win stays the best result", -1, PokerScreen.loadRecord("TOURNAMENTSTATS")[1]);

        Emulator.key(Emulator.SOFT_RIGHT);
        assertTrue("main menu", Emulator.waitForState(50, 5000));
        Thread.sleep(500);
        assertFalse("tournament results page shows it", Emulator.same(before, RecordsTest.page(true, 1)));
    }
}
