import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An offline game chosen in the wizard, played by keys: raise and call in one hand, fold in
 * the next. The deck is stacked so that every seat holds a pair and the board is a royal flush:
 * nobody folds at the Easy level, all ten tie, and the split gives every seat its chips back.
 */
public class OfflineHandTest {
    private static int step(PlayCanvas pc) throws Exception {
        return ((Integer) Emulator.get(pc, "step")).intValue();
    }

    /** Plays the human's turns until hand n is paid out and the table waits for the next one. */
    private static void playHand(final PlayCanvas pc, final int n, boolean fold) throws Exception {
        boolean bet = false;
        long end = System.currentTimeMillis() + 90000;
        while (!(((Integer) Emulator.get(pc, "handNo")).intValue() == n && step(pc) == 1 && !pc.hasPendingEvents() && !pc.view.isBusy())) {
            assertTrue("hand " + n + " ends", System.currentTimeMillis() < end);
            int state = pc.actionPanel.state;
            if ((state == 4 || state == 7) && !pc.actionPanel.busy) {
                if (fold) Emulator.key(Emulator.SOFT_RIGHT);
                else if (!bet && ((Integer) Emulator.get(pc.actionPanel, "rows")).intValue() == 3) {
                    Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.SOFT_LEFT);
                    bet = true;
                } else Emulator.key(Emulator.FIRE);
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void handsPlayedByKeysSettleAndATieSplitsThePot() throws Exception {
        Emulator.startToMainMenu();
        PlayCanvas pc = Emulator.startOfflineGame();
        // Pairs (aces down to fives) for cards k and k + 10, the two deal rounds; then the board:
        // ten to ace of one suit.
        for (int k = 0; k < 10; k++) {
            pc.deck[k] = 13 + 12 - k;
            pc.deck[k + 10] = 26 + 12 - k;
        }
        for (int i = 0; i < 5; i++) pc.deck[20 + i] = 8 + i;
        pc.stackedDeck = true;

        playHand(pc, 1, false);
        for (int s = 0; s < 10; s++) assertEquals("stack of seat " + s, 1000, pc.table.getStack(s));
        assertTrue("split message", pc.actionPanel.messageText.toString().indexOf(TextTables.tableTexts[116].toString()) >= 0);

        playHand(pc, 2, true);
        assertFalse("folded", pc.inHand[pc.me]);
        int sum = 0;
        for (int s = 0; s < 10; s++) {
            assertEquals("table and model agree on seat " + s, pc.stack[s], pc.table.getStack(s));
            sum += pc.stack[s];
        }
        assertEquals("no chip lost or made", 10000, sum);
    }
}
