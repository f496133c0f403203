/*
 * Checks that start-up reaches the main menu with something drawn. It also checks that a pack
 * entry reads the same bytes whether its source skips in full or at most 16 bytes per call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheIntroToTheMainMenu() throws Exception {
        Emulator.startToMainMenu();
        // More than four colours on screen is taken as the menu having been drawn.
        assertTrue("menu items drawn", Emulator.colours() > 4);
    }

    /** A pack entry read through a source that skips fewer bytes than asked, as a network stream may. */
    @Test
    public void packEntryFromAShortSkippingSource() throws Exception {
        byte[] expected = new byte[34], read = new byte[34];
        new DataInputStream(new PakInputStream(getClass().getResourceAsStream("/res.pak"), "card.mid")).readFully(expected);
        // The wrapper caps every skip at 16 bytes. Reaching card.mid therefore cannot rely on one
        // skip call covering the whole offset.
        InputStream source = new FilterInputStream(getClass().getResourceAsStream("/res.pak")) {
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 16));
            }
        };
        new DataInputStream(new PakInputStream(source, "card.mid")).readFully(read);
        // The 34 bytes read through the short-skipping source must equal those from the plain
        // resource stream.
        assertArrayEquals(expected, read);
    }
}
