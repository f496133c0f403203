import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheIntroToTheMainMenu() throws Exception {
        Emulator.startToMainMenu();
        assertTrue("menu items drawn", Emulator.colours() > 4);
    }
}
