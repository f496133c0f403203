import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A real-money table of the server stand-in, joined from the lobby: a seat picked after watching a
 * hand start and a buy-in, hands with
 * a raise, a check or call and a fold (each shown only once the stand-in has broadcast it), the
 * pots paid as the stand-in paid them, the hand history note, chat, leaving for the lobby with the
 * stack back in the balance, and the hand history view.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineHandTest {
    private static PokerScreen ps;
    /**
     * Set once in lobbyTable and never replaced, so every test assumes this table screen stays the
     * current one until d_leaveForLobby.
     */
    private static GameMessageHandler tc;
    private static GameEvent table;
    private static MenuScreen panel;

    /**
     * Runs once for the whole class, so the seat, chips and history built up by one test carry
     * over to the next.
     */
    @BeforeClass
    public static void lobbyTable() throws Exception {
        // The account string follows the form name:password:play balance:real balance, as
        // OnlineLoginTest shows with 123400 and 56700 as the two balances.
        Emulator.startOnline("alice:secret:100000:50000");
        ps = PokerScreen.getInstance();
        // The true argument selects real money; OnlineLoginTest passes false and gets play-money
        // mode.
        Emulator.logIn(true, "alice", "secret");
        assertTrue("wizard", Emulator.waitForState(52, 10000));
        // Table selection, No Limit, 10 players, $0.10-$0.20; then the first table of the lobby.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        assertTrue("lobby", Emulator.waitForState(23, 10000));
        Thread.sleep(300);
        Emulator.key(Emulator.FIRE);
        // The seat picker counts as open only when all three conditions hold together: the current
        // screen is a GameMessageHandler, that screen is the one displayed, and its view's
        // transitionType is 1.
        assertTrue("seat picker", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object screen = Emulator.get(ps, "currentScreen");
                return Boolean.valueOf(screen instanceof GameMessageHandler && DisplayManager.getInstance().screen == screen
                        && ((GameMessageHandler) screen).view.transitionType == 1);
            }
        }, 10000));
        tc = (GameMessageHandler) Emulator.get(ps, "currentScreen");
        table = tc.table;
        panel = tc.actionPanel;
    }

    private static Object serverTable() throws Exception {
        Vector tables = (Vector) Emulator.get(pokerserver.PokerServer.class, "tables");
        for (int i = 0; i < tables.size(); i++) {
            if (((Integer) Emulator.get(tables.elementAt(i), "id")).intValue() == ps.tableId) return tables.elementAt(i);
        }
        return null;
    }

    private static boolean turn() {
        return (panel.state == 4 || panel.state == 7) && !panel.busy;
    }

    /**
     * Waits up to 10 s for the client to report that seat as the last changed one, with a bet of
     * at least bet. Passing the previous bet plus 1 therefore demands a strictly larger bet, as a
     * raise makes.
     */
    private static boolean lastActor(final int seat, final int bet) throws Exception {
        return Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(table.lastChanged == seat && table.getBet(seat) >= bet);
            }
        }, 10000);
    }

    @Test
    public void a_seatAndBuyIn() throws Exception {
        // The watcher sees a hand's blinds first; the seat keys still move and pick.
        assertTrue("big blind seen", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(table.pendingSlot >= 0);
            }
        }, 30000));
        int cursor = table.cursor;
        Emulator.key(Emulator.RIGHT);
        assertTrue("seat cursor moved", table.cursor != cursor);
        Emulator.key(Emulator.FIRE);
        assertTrue("buy-in box", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(panel.state == 3 && panel.popup != null);
            }
        }, 10000));
        // The buy-in is read before confirming. Stack plus bet is compared because blinds may move
        // chips into the bet at once: a 1000 buy-in with a 20 blind posted shows stack 980 and bet
        // 20, still 1000.
        final int amount = MoneyInput.getValue();
        Emulator.key(Emulator.SOFT_LEFT);
        assertTrue("seated with the buy-in", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(table.mySeat >= 0 && table.getStack(table.mySeat) + table.getBet(table.mySeat) == amount);
            }
        }, 10000));
        assertTrue(Emulator.output.toString().contains("alice buys in for " + amount + " at table " + ps.tableId));
    }

    @Test
    public void b_raiseCallFoldOverHands() throws Exception {
        final int me = table.mySeat;
        boolean raised = false, called = false, folded = false, othersActed = false;
        HashSet<String> hands = new HashSet<String>();
        // One 150 s deadline covers the whole loop. Each wait gets only the time left, so a run
        // that stalls fails instead of looping on.
        long end = System.currentTimeMillis() + 150000;
        // Two distinct table titles are taken as proof that at least two hands were played.
        while (!(raised && called && folded && hands.size() >= 2)) {
            assertTrue("my turn", Emulator.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return Boolean.valueOf(turn());
                }
            }, end - System.currentTimeMillis()));
            hands.add(String.valueOf(Emulator.get(table, "title")));
            othersActed |= table.lastChanged >= 0 && table.lastChanged != me;
            int bet = table.getBet(me);
            // Three rows means a raise row is offered. DOWN and FIRE open the amount box (state
            // 5), and SOFT_LEFT sends its preset amount.
            if (!raised && ((Integer) Emulator.get(panel, "rows")).intValue() == 3) {
                Emulator.keys(Emulator.DOWN, Emulator.FIRE);
                assertEquals("amount box", 5, panel.state);
                Emulator.key(Emulator.SOFT_LEFT);
                assertTrue("raise broadcast", lastActor(me, bet + 1));
                raised = true;
            } else if (!called || folded || panel.state == 7) { // with nothing owed, fold would check
                Emulator.key(Emulator.FIRE);
                assertTrue("check or call broadcast", lastActor(me, bet));
                called = true;
            } else {
                // UP and FIRE pick the fold row. A fold adds no bet to compare, so the broadcast
                // shows instead as the handler's lastAction leaving -1.
                Emulator.keys(Emulator.UP, Emulator.FIRE);
                assertTrue("fold broadcast", Emulator.waitFor(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return Boolean.valueOf(((Integer) Emulator.get(tc, "lastAction")).intValue() != -1);
                    }
                }, 10000));
                folded = true;
            }
        }
        assertTrue("other seats acted", othersActed);

        // Between two hands the client shows every stack as the stand-in has it: the pot was paid
        // once, to the seats the stand-in paid. Meanwhile the player's turns are folded (or checked).
        final Object served = serverTable();
        final Callable<Boolean> paid = new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (!Boolean.TRUE.equals(Emulator.get(served, "awarded"))) return Boolean.FALSE;
                Object[] seats = (Object[]) Emulator.get(served, "seats");
                for (int i = 0; i < 10; i++) {
                    int stack = seats[i] == null ? 0 : ((Integer) Emulator.get(seats[i], "stack")).intValue();
                    if (stack != table.getStack(i)) return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }
        };
        end = System.currentTimeMillis() + 90000;
        // Every pass waits until the pot is paid or the player's turn comes. On a turn, SOFT_RIGHT
        // folds or checks so the hand can reach its award.
        while (!paid.call().booleanValue()) {
            assertTrue("pot paid as served", Emulator.waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.valueOf(paid.call().booleanValue() || turn());
                }
            }, end - System.currentTimeMillis()));
            if (turn()) Emulator.key(Emulator.SOFT_RIGHT);
        }

        // The history holds the hands played here, with the award line after the hand's id.
        StringBuffer[] history = ps.loadHandHistory();
        int kept = 0;
        for (int i = 0; i < history.length; i++) {
            String entry = String.valueOf(history[i]);
            // A kept note must start with this table's "P4-<tableId>-" id and hold a newline after
            // the id, where the award line follows.
            if (entry.startsWith("P4-" + ps.tableId + "-") && entry.indexOf('\n') > 0) kept++;
        }
        assertTrue("history notes", kept >= 2);
    }

    @Test
    public void c_chat() throws Exception {
        // Table menu, first item: chat. The line typed goes to the stand-in and into the table's log.
        Emulator.keys(Emulator.SOFT_LEFT, Emulator.FIRE);
        // State 9 is the chat text box that the first menu item opens.
        assertEquals(9, panel.state);
        TextBox box = (TextBox) Emulator.get(panel, "textBox");
        box.setString("good luck");
        // The TextBox gets its text directly, and the panel's OK command is fired by calling
        // commandAction, not by a key press.
        panel.commandAction((Command) Emulator.get(panel, "okCommand"), box);
        assertTrue("said", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Emulator.output.toString().contains("alice says at table " + ps.tableId + ": good luck"));
            }
        }, 5000));
        StringBuffer[] log = tc.view.logLines;
        boolean shown = false;
        // Only an exact "alice: good luck" line counts. Null entries in the log are skipped.
        for (int i = 0; i < log.length; i++) shown |= log[i] != null && log[i].toString().equals("alice: good luck");
        assertTrue("shown", shown);
        Emulator.key(Emulator.SOFT_RIGHT);
    }

    @Test
    public void d_leaveForLobby() throws Exception {
        // Table menu, last item: leave the table; Yes. The stack goes back to the balance.
        Emulator.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        // SOFT_LEFT answers Yes to the leave question.
        Emulator.key(Emulator.SOFT_LEFT);
        assertTrue("lobby", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(Emulator.state() == 23 && DisplayManager.getInstance().screen == Emulator.get(ps, "lobbyScreen"));
            }
        }, 15000));
        Object account = ((java.util.Hashtable) Emulator.get(pokerserver.PokerServer.class, "accounts")).get("alice");
        assertEquals(((Integer) Emulator.get(account, "real")).intValue(), ps.realBalance);
    }

    @Test
    public void e_handHistoryView() throws Exception {
        // At most six backs reach the main menu (state 50). If it is not reached, the next
        // assertion fails.
        for (int i = 0; i < 6 && Emulator.state() != 50; i++) Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals("main menu", 50, Emulator.state());
        // Menu, Statistics, Online, Hand history.
        Emulator.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE,
                Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Object view = Emulator.get(ps, "settingsScreen");
        assertTrue(DisplayManager.getInstance().screen == view);
        // The history page is shown on the settings screen, and its text must begin with an id
        // from this table's hands.
        assertTrue(Emulator.get(view, "pageBuilder").toString().startsWith("P4-" + ps.tableId + "-"));
    }
}
