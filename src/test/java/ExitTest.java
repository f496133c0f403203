/*
 * Checks that the right soft key on the main menu ends the whole MIDlet: the emulator bridge loses
 * its context for the MIDlet within three seconds, and the display loop's running flag reads false
 * afterwards.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitInTheMainMenuEndsTheMidlet() throws Exception {
        Emulator.startToMainMenu();
        assertTrue("running", MIDletBridge.getMIDletContext(MobilePoker.getInstance()) != null);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertTrue("MIDlet destroyed", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(MIDletBridge.getMIDletContext(MobilePoker.getInstance()) == null);
            }
        }, 3000));
        assertFalse("loop stopped", ((Boolean) Emulator.get(DisplayManager.getInstance(), "running")).booleanValue());
    }
}
