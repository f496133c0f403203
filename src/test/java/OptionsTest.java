/*
 * Turns the Receive chat and Sound toggles off and back on from the settings menu. Each step is
 * checked both by screenshot and by PokerScreen.optionFlags. The off state is also checked after
 * leaving the menu and reopening the settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class OptionsTest {
    /**
     * Opens the settings with the cursor on the first toggle. Each screenshot comparison assumes
     * the cursor is in that same place.
     */
    static void openSettings() throws InterruptedException {
        Emulator.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT);
    }

    @Test
    public void togglesChangeShowTheirStateAndStayAcrossMenus() throws Exception {
        Emulator.startToMainMenu();
        openSettings();
        BufferedImage bothOn = Emulator.shot();
        // Sound (item 31) off, then Receive chat (item 30) off.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.UP, Emulator.FIRE);
        BufferedImage bothOff = Emulator.shot();
        assertFalse("check marks change", Emulator.same(bothOn, bothOff));
        assertFalse("sound off", PokerScreen.optionFlags[0]);
        assertFalse("chat off", PokerScreen.optionFlags[2]);
        // Close the menu, go to the online/offline step and back, and open the settings again.
        Emulator.keys(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);
        assertEquals(51, Emulator.state());
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(50, Emulator.state());
        openSettings();
        assertTrue("toggles still off", Emulator.same(bothOff, Emulator.shot()));
        // Both on again.
        Emulator.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.UP);
        assertTrue("check marks back", Emulator.same(bothOn, Emulator.shot()));
        assertTrue(PokerScreen.optionFlags[0] && PokerScreen.optionFlags[2]);
    }
}
