/*
 * Drives the game from the main menu to row 6 and checks that the emulator no longer reports this
 * MIDlet as current and that the game loop has stopped.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class ExitTest {
    @Test
    public void exitRowEndsTheMidlet() throws Exception {
        GameCanvas game = GameDriver.mainMenu();
        GameDriver.chooseRow(6);
        GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameDriver.midlet);
        assertTrue("the game loop stops", game.stopped);
        assertNotSame(GameDriver.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
