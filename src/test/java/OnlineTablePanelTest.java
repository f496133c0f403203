import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The action panel at an online table of the server stand-in: the buy-in box sends its amount, and
 * leaving asks first (No stays, Yes leaves for the main menu).
 */
public class OnlineTablePanelTest {
    private static MenuScreen panel() throws Exception {
        Object screen = Emulator.get(PokerScreen.getInstance(), "currentScreen");
        return screen instanceof TableController ? ((TableController) screen).actionPanel : null;
    }

    private static boolean panelState(final int state) throws Exception {
        return Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(panel() != null && panel().state == state && panel().popup != null);
            }
        }, 15000);
    }

    @Test
    public void buyInIsSentAndLeavingAsksFirst() throws Exception {
        Emulator.startOnline("alice:secret:100000:50000");
        Emulator.logIn(false, "alice", "secret");
        assertTrue("logged in", Emulator.waitForState(52, 10000));
        // Quick seat, No Limit, $0.10-$0.20.
        Emulator.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
        assertTrue("buy-in box", panelState(3));
        TableController table = (TableController) Emulator.get(PokerScreen.getInstance(), "currentScreen");
        MenuScreen panel = table.actionPanel;

        // Cancel asks whether to leave; No returns to the buy-in box, which then sends its amount.
        Emulator.key(Emulator.SOFT_RIGHT);
        assertSame(Emulator.get(panel, "confirmMenu"), table.panel);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(3, panel.state);
        assertSame(Emulator.get(panel, "amountBox"), table.panel);
        Emulator.key(Emulator.SOFT_LEFT);
        final GameEvent seats = table.table;
        assertTrue("seated with the buy-in", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(seats.mySeat >= 0 && seats.getStack(seats.mySeat) + seats.getBet(seats.mySeat) == 1000);
            }
        }, 10000));
        while (panel.busy) Thread.sleep(50);

        // Table menu, last item: leave the table. Yes shows the notice (a hand in play may replace its
        // panel state at once) and goes to the main menu.
        Emulator.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertSame(Emulator.get(panel, "confirmMenu"), table.panel);
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals("leaving notice", TextTables.tableTexts[100].toString(), panel.messageText.toString());
        assertTrue("main menu", Emulator.waitForState(50, 10000));
    }
}
