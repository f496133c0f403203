import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Logging in to the server stand-in: play money through the login form (handshake, account
 * request), then real money over the same connection; each opens the table wizard with its own
 * balance.
 */
public class OnlineLoginTest {
    @Test
    public void playMoneyThenRealMoney() throws Exception {
        Emulator.startOnline("alice:secret:123400:56700");
        PokerScreen ps = PokerScreen.getInstance();
        Emulator.logIn(false, "alice", "secret");
        assertTrue("wizard, play money", Emulator.waitForState(52, 10000));
        assertTrue(Emulator.output.toString().contains("alice: logged in"));
        assertFalse(ps.realMoneyMode);
        assertEquals(123400, ps.playBalance);

        // Back to the main menu, then Real money: still connected, so no login form.
        Emulator.key(Emulator.SOFT_RIGHT);
        assertTrue("main menu", Emulator.waitForState(50, 5000));
        Emulator.key(Emulator.FIRE);
        assertTrue("wizard, real money", Emulator.waitForState(52, 10000));
        assertTrue(ps.realMoneyMode);
        assertEquals(56700, ps.realBalance);
    }
}
