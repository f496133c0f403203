import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The action panel (MenuScreen) at an offline table, driven by keys: the turn menu, the amount box,
 * the pre-action box, the turn time-out, the pot message and the table menu's pre-select option.
 * What the panel sends is read from PlayCanvas's model.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionPanelTest {
    private static PlayCanvas pc;
    private static MenuScreen panel;

    @BeforeClass
    public static void offlineTable() throws Exception {
        Emulator.startToMainMenu();
        pc = Emulator.startOfflineGame();
        pc.fastPlay = true;
        panel = pc.actionPanel;
    }

    private static int field(String name) throws Exception {
        return ((Integer) Emulator.get(panel, name)).intValue();
    }

    private static boolean turn() {
        return (panel.state == 4 || panel.state == 7) && !panel.busy;
    }

    /** Waits until goal holds; the player's turns met on the way are folded (or called up to $1). */
    private static void until(final Callable<Boolean> goal, boolean call) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!goal.call().booleanValue()) {
            assertTrue(Emulator.waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.valueOf(goal.call().booleanValue() || turn());
                }
            }, end - System.currentTimeMillis()));
            if (!goal.call().booleanValue()) Emulator.key(call && field("callAmount") <= 100 ? Emulator.FIRE : Emulator.SOFT_RIGHT);
        }
    }

    /** The player's turn with the menu in place; with raise, one where a raise from $2 or less is open. */
    private static void myTurn(final boolean raise) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(turn() && (!raise || (field("rows") == 3 && field("minBet") <= 200)));
            }
        }, false);
    }

    /** The pre-action box (fold) before the flop, with two or more seats to act before the player. */
    private static void preActionBox() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(panel.state == 14 && !panel.preActionCheck && pc.street == 0 && pc.inHand[pc.me]
                        && pc.toAct >= 0 && (pc.me - pc.toAct + 10) % 10 >= 2);
            }
        }, false);
    }

    private static boolean humanTurnOver() throws Exception {
        return Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(!((Boolean) Emulator.get(pc, "humanTurn")).booleanValue() && panel.state == 0);
            }
        }, 3000);
    }

    @Test
    public void a_turnOffersTheActionsTheTableAllowsWithTheTimerArc() throws Exception {
        myTurn(false);
        int call = Math.min(pc.currentBet - pc.bet[pc.me], pc.stack[pc.me]);
        assertEquals("call owed: state 4, else 7", call > 0 ? 4 : 7, panel.state);
        assertEquals("fold, check/call and bet/raise while chips are left", pc.stack[pc.me] > call ? 3 : 2, field("rows"));
        assertTrue(((Boolean) Emulator.get(panel, "timerOn")).booleanValue());
        // The arc is full at the start of the turn: a point up-left of its centre (115,102).
        assertEquals(PokerScreen.colors[11] & 0xFFFFFF, Emulator.shot().getRGB(110, 97) & 0xFFFFFF);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertTrue(humanTurnOver());
        assertFalse("fold recorded", pc.inHand[pc.me]);
    }

    @Test
    public void b_raiseAmountStepsTakesDigitsAndIsSent() throws Exception {
        myTurn(true);
        int min = field("minBet"), max = field("maxBet"), before = pc.total[pc.me];
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertEquals(5, panel.state);
        assertSame(Emulator.get(panel, "amountBox"), pc.panel);
        assertEquals("starts at the least amount", min, MoneyInput.getCurrentValue());
        Emulator.key(Emulator.RIGHT);
        assertEquals(max, MoneyInput.getCurrentValue());
        Emulator.key(Emulator.LEFT);
        assertEquals(min, MoneyInput.getCurrentValue());
        // Digit editing from the dollar units: 1, 2, 5 is $1.25.
        Emulator.keys(Emulator.FIRE, '1', '2', '5');
        assertEquals(125, MoneyInput.getCurrentValue());
        Emulator.key(Emulator.SOFT_LEFT);
        assertTrue(humanTurnOver());
        assertEquals("chips put in", Math.min(max, Math.max(125, min)), pc.total[pc.me] - before);
    }

    @Test
    public void c_amountBelowTheLeastIsRaisedToItAndCancelGoesBackToTheMenu() throws Exception {
        myTurn(true);
        int min = field("minBet"), before = pc.total[pc.me];
        int menu = panel.state;
        Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.SOFT_RIGHT);
        assertEquals("cancel", menu, panel.state);
        assertSame(null, pc.panel);
        Emulator.keys(Emulator.FIRE, Emulator.FIRE, '0', '0', '0');
        assertEquals(0, MoneyInput.getCurrentValue());
        Emulator.key(Emulator.SOFT_LEFT);
        assertTrue(humanTurnOver());
        assertEquals("refused $0, sent the least amount", min, pc.total[pc.me] - before);
    }

    @Test
    public void d_tickedFoldBoxFoldsWhenTheTurnComes() throws Exception {
        preActionBox();
        Emulator.key(Emulator.FIRE);
        assertTrue("ticked", panel.toggled);
        assertTrue("folded at the turn, no menu", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf((!pc.inHand[pc.me] && panel.state == 0) || panel.state == 4 || panel.state == 7);
            }
        }, 30000));
        assertFalse(pc.inHand[pc.me]);
        assertFalse(panel.toggled);
    }

    /** Lets the turn in state s run out. */
    private static void timeOut(final int s) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(turn() && panel.state == s);
            }
        }, true);
        Field start = MenuScreen.class.getDeclaredField("turnStart");
        start.setAccessible(true);
        start.setLong(panel, System.currentTimeMillis() - pc.getTimeLimit());
        assertTrue(humanTurnOver());
    }

    @Test
    public void e_timeOutChecksWhenNothingIsOwedElseFolds() throws Exception {
        timeOut(7);
        assertTrue("checked", pc.inHand[pc.me]);
        timeOut(4);
        assertFalse("folded", pc.inHand[pc.me]);
    }

    @Test
    public void f_potMessageShows() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(panel.state == 18);
            }
        }, false);
        assertTrue(panel.messageText.toString().indexOf('$') > 0);
    }

    @Test
    public void g_tableMenuPreSelectOptionLocksTheBox() throws Exception {
        // The menu opens on its first item, the settings submenu; the second entry there is
        // "pre-select action".
        Emulator.key(Emulator.SOFT_LEFT);
        assertTrue(pc.inMenu);
        Emulator.keys(Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE, Emulator.SOFT_RIGHT);
        assertFalse(pc.inMenu);
        assertFalse(panel.allowSelect);
        preActionBox();
        Emulator.key(Emulator.FIRE);
        assertFalse("box locked", panel.toggled);
    }
}
