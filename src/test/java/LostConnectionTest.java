/*
 * Logs in for play money, takes a quick seat at a fixed-limit table and buys in. It then resets
 * every server-side socket and waits for the client to show its info dialog with the expected
 * text. Progress is tracked through the emulator state, the table's action panel and the server's
 * console output captured in Emulator.output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The connection to the server stand-in breaks off (its sockets reset, as when it is killed) while
 * the player sits at a table: the client notices and offers to reconnect.
 */
public class LostConnectionTest {
    @Test
    public void atATableOffersReconnect() throws Exception {
        Emulator.startOnline("alice:secret:100000:50000");
        final PokerScreen ps = PokerScreen.getInstance();
        Emulator.logIn(false, "alice", "secret");
        assertTrue("wizard", Emulator.waitForState(52, 10000));
        // Quick seat, Fixed Limit, $0.10-$0.20, then the buy-in box's amount.
        Emulator.keys(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        assertTrue("buy-in box", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object screen = Emulator.get(ps, "currentScreen");
                return Boolean.valueOf(screen instanceof TableController && ((TableController) screen).actionPanel.state == 3);
            }
        }, 10000));
        // SOFT_LEFT accepts the amount already in the buy-in box; the server's printed buy-in line
        // is what the test waits on to know the seat is taken.
        Emulator.key(Emulator.SOFT_LEFT);
        assertTrue("bought in", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Emulator.output.toString().contains("alice buys in"));
            }
        }, 10000));

        Vector links = (Vector) Emulator.get(pokerserver.PokerServer.class, "links");
        for (int i = 0; i < links.size(); i++) {
            Socket socket = (Socket) Emulator.get(links.elementAt(i), "socket");
            // Lingering with a zero timeout makes close send a TCP reset instead of an orderly
            // shutdown, so the client sees the link fail rather than end normally.
            socket.setSoLinger(true, 0);
            socket.close();
        }
        final Object dialog = Emulator.get(ps, "infoDialog");
        assertTrue("reconnect offered", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(DisplayManager.getInstance().screen == ps && ps.panel == dialog);
            }
        }, 40000));
        assertEquals(TextTables.sharedTexts[131].toString(), ((LabeledPanel) dialog).mainText.toString().replace('\n', ' '));
    }
}
