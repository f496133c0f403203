import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table wizard asks the server stand-in for tables (real money, No Limit, ten players,
 * $0.10-$0.20); the lobby lists the stand-in's tables of that kind with their seated counts and
 * follows its updates as the other seats come and go. Then the lobby list's rules on a list of
 * its own: sorting, scrolling, and the selection once the list empties and refills.
 */
public class OnlineLobbyTest {
    private static Vector rows;

    /** The lobby's rows as "table id:seated", sorted. */
    private static String listed() {
        TreeSet<String> set = new TreeSet<String>();
        for (int i = 0; i < rows.size(); i++) {
            LobbyEntry e = (LobbyEntry) rows.elementAt(i);
            set.add(e.code + ":" + e.state);
        }
        return set.toString();
    }

    /** The stand-in's real-money, No Limit, ten-seat $0.10-$0.20 tables, the same way. */
    private static String served() throws Exception {
        TreeSet<String> set = new TreeSet<String>();
        Vector tables = (Vector) Emulator.get(pokerserver.PokerServer.class, "tables");
        for (int i = 0; i < tables.size(); i++) {
            Object t = tables.elementAt(i);
            if (Boolean.TRUE.equals(Emulator.get(t, "real")) && 1 == ((Integer) Emulator.get(t, "gameType")).intValue()
                    && 10 == ((Integer) Emulator.get(t, "seatCount")).intValue() && 10 == ((Integer) Emulator.get(t, "low")).intValue()) {
                Method taken = t.getClass().getDeclaredMethod("taken");
                taken.setAccessible(true);
                set.add(Emulator.get(t, "id") + ":" + taken.invoke(t));
            }
        }
        return set.toString();
    }

    private static boolean showsServed(final String not) throws Exception {
        return Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(!listed().equals(not) && listed().equals(served()));
            }
        }, 60000);
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startOnline("alice:secret:100000:50000");
    }

    @Test
    public void wizardListsTablesWithUpdates() throws Exception {
        Emulator.logIn(true, "alice", "secret");
        assertTrue("wizard", Emulator.waitForState(52, 10000));
        // Table selection, No Limit, 10 players, the first stakes.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        final PokerScreen ps = PokerScreen.getInstance();
        assertTrue("lobby", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(Emulator.state() == 23 && DisplayManager.getInstance().screen == Emulator.get(ps, "lobbyScreen"));
            }
        }, 10000));
        LobbyScreen lobby = (LobbyScreen) Emulator.get(ps, "lobbyScreen");
        rows = (Vector) Emulator.get(lobby, "pendingItems");
        assertTrue("the stand-in's tables", showsServed(""));
        Thread.sleep(200);
        assertNull("the rows drawn, not the empty-list notice", lobby.panel);
        assertTrue("an update", showsServed(listed()));
    }

    /** A real-money No Limit $0.10-$0.20 ten-seat table with this many seated. */
    private static LobbyEntry table(int id, int seated) {
        return new LobbyEntry(id, (byte) 1, true, "T" + id, 10, 20, (byte) seated, (byte) 10, 0, 0, 0L);
    }

    private static int selectedRow(LobbyScreen lobby) throws Exception {
        return ((Integer) Emulator.get(lobby, "selectedRow")).intValue();
    }

    @Test
    public void listKeepsOrderAndSelection() throws Exception {
        assertTrue("more seated sorts first", table(1, 6).score > table(2, 3).score);
        LobbyScreen lobby = new LobbyScreen();
        lobby.setup(false, 0, 20, 10);
        for (int i = 0; i < 7; i++) lobby.addEntry(table(i, 8 - i));

        // '8' moves one row and stops once released.
        lobby.onPressed(lobby, '8');
        lobby.paint();
        lobby.onReleased(lobby, '8');
        Thread.sleep(250);
        lobby.paint();
        Thread.sleep(250);
        lobby.paint();
        assertEquals(1, selectedRow(lobby));

        // Emptied and refilled, the list selects its first row.
        for (int i = 0; i < 7; i++) lobby.removeEntry(i);
        lobby.addEntry(table(7, 4));
        assertEquals(0, selectedRow(lobby));
    }
}
