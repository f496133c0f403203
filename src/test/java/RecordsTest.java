/*
 * Opens each statistics page through the menu and checks that all six screenshots differ. It then
 * records one online hand, sees two of the pages change, and runs Reset statistics. After the
 * reset, the HIGHSCORES record store is gone and those two pages match their first shots again.
 * page() returns to the main menu after each shot, so the calls can be chained.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordsTest {
    /** Opens Menu > Statistics > Online (or Offline) and selects the item at row, then goes back. */
    static BufferedImage page(boolean offline, int row) throws Exception {
        // SOFT_LEFT opens the menu, three DOWNs reach Statistics, and RIGHT opens it. One more
        // DOWN passes from Online to Offline.
        Emulator.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT);
        if (offline) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.RIGHT);
        for (int i = 0; i < row; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        // The shot is only meaningful if the settings screen is the one displayed when it is
        // taken.
        assertSame("records page shown", Emulator.get(PokerScreen.getInstance(), "settingsScreen"),
                DisplayManager.getInstance().screen);
        BufferedImage image = Emulator.shot();
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals("back to the main menu", 50, Emulator.state());
        return image;
    }

    static boolean storeExists(String name) {
        String[] names = RecordStore.listRecordStores();
        // RecordStore.listRecordStores returns null when the MIDlet has no stores, so null counts
        // as absent.
        return names != null && Arrays.asList(names).contains(name);
    }

    @Test
    public void recordPagesOpenAndResetClearsTheScores() throws Exception {
        Emulator.startToMainMenu();
        BufferedImage[] pages = {
                page(false, 0), page(false, 1), page(false, 2), page(false, 3), page(true, 0), page(true, 1) };
        // Comparing each page with every earlier one proves the six selections open six distinct
        // pages.
        for (int i = 0; i < pages.length; i++) {
            for (int j = 0; j < i; j++) {
                assertFalse("pages " + j + " and " + i + " differ", Emulator.same(pages[i], pages[j]));
            }
        }
        // An online play-money hand ends as TableController records it: a best hand and the counters.
        PokerScreen.getInstance().recordHighScore(true, 1000, new byte[] {12, 25, 38, 51, 11}, true, true, 2);
        assertTrue(storeExists("HIGHSCORES"));
        // Only pages 0 and 2 are checked to change after the recorded hand.
        assertFalse("best hand listed", Emulator.same(pages[0], page(false, 0)));
        assertFalse("hand counted", Emulator.same(pages[2], page(false, 2)));
        // Menu > Statistics > Reset statistics.
        Emulator.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT,
                Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertFalse("store deleted", storeExists("HIGHSCORES"));
        assertTrue("best hands empty again", Emulator.same(pages[0], page(false, 0)));
        assertTrue("counters zero again", Emulator.same(pages[2], page(false, 2)));
    }
}
