/*
 * Walks the options screen (row 3, screenType 7) by key. It then builds a second GameCanvas to
 * check that leaving with SOFT2 saved the changed values. A second test plays a sound whose player
 * slot is empty.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class OptionsTest {
    @Test
    public void optionsChangeAndAreSavedOnTheWayBack() throws Exception {
        GameCanvas game = GameDriver.mainMenu();
        GameDriver.chooseRow(3);
        assertEquals(7, game.screenType);
        int colour = game.teamColour;
        // Three FIREs bring teamColour back to its start (from 1: 2, 0, 1). The fourth leaves it
        // at colour + 1 mod 3, which the fresh canvas must read back.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.FIRE);
            assertEquals("the value cycles through three", (colour + i + 1) % 3, game.teamColour);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("quarter length", 1, game.halfLength);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        boolean boards = game.showBoards;
        GameDriver.press(GameDriver.FIRE);
        assertEquals("on/off flips", !boards, game.showBoards);
        // Eight DOWNs from row 3 stop at row 8, the volume row.
        for (int i = 0; i < 8; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        Thread.sleep(200);
        assertEquals("the cursor stops at the volume row", 8, game.rowIndex);
        // Seven RIGHTs reach 100 and twelve LEFTs reach 0, so the volume is held at both ends.
        for (int i = 0; i < 7; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(100, game.volumeLevel);
        for (int i = 0; i < 12; i++) {
            GameDriver.press(GameDriver.LEFT);
        }
        assertEquals(0, game.volumeLevel);
        // Two RIGHTs from 0 end at 20, one step being 10; 20 is what the fresh canvas must read.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor("the main menu", GameDriver::atMainMenu);

        // A fresh canvas on the same MIDlet must start with the values set above, which shows they
        // were stored on the way back.
        GameCanvas fresh = new GameCanvas(GameDriver.midlet);
        assertEquals((colour + 1) % 3, fresh.teamColour);
        assertEquals(1, fresh.halfLength);
        assertEquals(!boards, fresh.showBoards);
        assertEquals(20, fresh.volumeLevel);
    }

    @Test
    public void aSoundThatCannotPlayLeavesTheNextOneFree() throws Exception {
        // With sound enabled and players[0] null, play(1) must still leave playing false.
        SoundPlayer sound = new SoundPlayer(GameDriver.start());
        sound.enabled = true;
        sound.players[0] = null;
        sound.play(1);
        assertFalse(sound.playing);
    }
}
