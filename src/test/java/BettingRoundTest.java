import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The online table's betting rules in GameEvent. */
public class BettingRoundTest {
    @Test
    public void aCallUpToTheBigBlindBecomesTheBetToMatch() {
        GameEvent table = new GameEvent(new StringBuffer("alice"), 0, 10, 10, 10);
        table.level = 20;
        table.addWinnings(0, 1000);
        table.addWinnings(1, 1000);
        table.distributePot();
        table.phase = 2;
        // A blind short of the big blind; the call tops up to the big blind.
        table.setBetAmount(0, 10);
        table.callBet(1);
        assertEquals(20, table.getBet(1));
        assertEquals(20, table.getMaxBet());
    }
}
