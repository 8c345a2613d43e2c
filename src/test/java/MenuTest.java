/*
 * Checks the main-menu cursor limits and the two scrolling text screens, starting each test from
 * the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    @Test
    public void rowsStayWithinTheMenuAndContinueNeedsASave() throws Exception {
        GameCanvas game = GameDriver.mainMenu();
        assertFalse(game.canContinue);
        // Seven UPs from any row end on row 1, since row 0 is passed over while canContinue is
        // false.
        for (int i = 0; i < 7; i++) {
            GameDriver.press(GameDriver.UP);
        }
        assertEquals("Continue is skipped with no saved tournament", 1, game.menuRow);
        // Eight DOWNs run past the last row, and the cursor stays on 6.
        for (int i = 0; i < 8; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals("Exit is the last row", 6, game.menuRow);
        GameDriver.press(GameDriver.UP);
        assertEquals(5, game.menuRow);
    }

    @Test
    public void helpAndAboutOpenScrollAndGoBack() throws Exception {
        GameCanvas game = GameDriver.mainMenu();
        // Each pair is a menu row and the screenType it opens: row 4 gives 3, row 5 gives 2.
        int[][] rows = {{4, 3}, {5, 2}};
        for (int[] row : rows) {
            GameDriver.chooseRow(row[0]);
            assertEquals(row[1], game.screenType);
            GameDriver.press(GameDriver.DOWN);
            assertEquals("down scrolls", 1, game.rowIndex);
            GameDriver.press(GameDriver.UP);
            assertEquals("up scrolls back", 0, game.rowIndex);
            // Forty DOWNs overrun any text; rowIndex then sits at pageCount minus linesPerPage,
            // the top line of the last full screen.
            for (int i = 0; i < 40; i++) {
                GameDriver.press(GameDriver.DOWN);
            }
            Thread.sleep(200);
            assertEquals("the text stops at its last page", game.pager.pageCount - game.pager.linesPerPage,
                    game.rowIndex);
            GameDriver.press(GameDriver.FIRE);
            assertTrue("fire goes back", GameDriver.atMainMenu());
        }
    }
}
