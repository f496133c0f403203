import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Logins the server refuses: an unknown user is refused before the key exchange and the connection
 * closes at once; a wrong password shows the server's error and, once dismissed, the
 * main menu with the password forgotten; an account that needs an update offers the download:
 * declined, the main menu works again; taken, the address goes to the platform.
 */
public class LoginRefusedTest {
    private static LabeledPanel shownPanel() {
        return DisplayManager.getInstance().screen.panel;
    }

    /** The panel's text without the line breaks its wrapping added. */
    private static String text(Object panel) {
        return ((LabeledPanel) panel).mainText.toString().replace('\n', ' ');
    }

    @Test
    public void wrongPasswordThenUpdate() throws Exception {
        Emulator.startOnline("alice:secret:100000:50000", "carol:pw:100000:50000:http://127.0.0.1/update.jad");
        final PokerScreen ps = PokerScreen.getInstance();
        final Object popup = Emulator.get(ps, "popupDialog");
        Emulator.logIn(true, "dave", "pw");
        assertTrue("refusal shown, connection closed", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(shownPanel() == popup && Emulator.get(ps.network, "input") == null);
            }
        }, 10000));
        assertEquals(TextTables.sharedTexts[55].toString(), text(popup));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(50, Emulator.state());

        Emulator.logIn(true, "alice", "wrong");
        assertTrue("error shown", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(shownPanel() == popup);
            }
        }, 10000));
        // The stand-in refuses a wrong password with code 2.
        assertEquals(TextTables.sharedTexts[64].toString(), text(popup));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(50, Emulator.state());
        assertNull(ps.password);

        // Update required: No goes back to the main menu, whose keys connect again; Yes hands the
        // address to the platform, which the headless emulator logs.
        Callable<Boolean> offered = new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(shownPanel() == popup && Emulator.state() == 36);
            }
        };
        Emulator.logIn(true, "carol", "pw");
        assertTrue("update offered", Emulator.waitFor(offered, 10000));
        assertEquals(TextTables.sharedTexts[57].toString(), text(popup));
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(50, Emulator.state());
        Emulator.key(Emulator.FIRE); // Real money, with the name and password kept
        assertTrue("offered again", Emulator.waitFor(offered, 10000));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertTrue("address to the platform", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Emulator.output.toString().contains("handle the following URL: http://127.0.0.1/update.jad"));
            }
        }, 5000));
    }
}
