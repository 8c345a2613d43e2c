/*
 * Starts the game and checks that the splash pages lead to the main menu with no key pressed, even
 * after the canvas is hidden and shown again.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest {
    @Test
    public void splashPagesGiveWayToTheMainMenu() throws Exception {
        GameCanvas game = GameDriver.start();
        assertTrue("the splash shows first", game.splashStep > 0);
        game.hideNotify();
        game.showNotify();
        GameDriver.waitFor("the main menu without a key", GameDriver::atMainMenu);
        assertEquals(-1, game.splashTimer);
        assertEquals("the first row with no saved tournament", 1, game.menuRow);
    }
}
