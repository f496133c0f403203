import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheIntroToTheMainMenu() throws Exception {
        Emulator.start();
        assertTrue("main menu", Emulator.waitForState(50, 15000));
        assertTrue("menu drawn after the intro", Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Emulator.colours() > 4);
            }
        }, 10000));
    }
}
