/*
 * Runs the tournament flow from the main menu. newTournament starts one with a chosen card and
 * waits for the group table. The tests then check the table, one paired round with a forced win,
 * reading the save back through Continue, and the step out of the group stage. The record under
 * tag 1 is read in order as two ints, a boolean and then one byte per team.
 */
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class TournamentTest {
    private GameCanvas game;

    @Before
    public void toMainMenu() throws Exception {
        game = GameDriver.mainMenu();
    }

    /** New tournament from the main menu; with one saved, the question before it is answered yes. */
    private void newTournament(int card) throws Exception {
        GameDriver.chooseRow(1);
        // With a tournament already saved, row 1 first shows screen 5, and FIRE answers yes.
        if (game.screen == 5) {
            assertEquals("a saved tournament is not dropped without asking", 2, game.dialogAction);
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(4, game.screenType);
        GameDriver.pickCard(card);
        // needsRefresh must also be false, so the table has been rebuilt before tests read it.
        GameDriver.waitFor("the group table", () -> game.screenType == 5 && !game.needsRefresh);
    }

    private static int sum(byte[] points) {
        int total = 0;
        for (byte p : points) {
            total += p;
        }
        return total;
    }

    @Test
    public void newTournamentOpensTheTableWithTheTeamSelected() throws Exception {
        newTournament(3);
        assertEquals(3, game.playerTeamId);
        assertEquals(0, game.tournamentStage);
        assertEquals(0, sum(game.points));
        assertEquals("the view shows the team's group", 1, game.subIndex);
        SaveStore save = new SaveStore(1, 1);
        assertTrue(save.loaded);
        // The first int read is 0 and the second the chosen card 3; the -1 defaults make a missing
        // value fail.
        assertEquals(0, save.transferInt(-1));
        assertEquals(3, save.transferInt(-1));
        assertTrue("the save holds a tournament", save.transferBoolean(false));
    }

    @Test
    public void roundPairsTheTeamAndRecordsTheMatch() throws Exception {
        newTournament(7);
        // FIRE on the table plays the round: the player's pairing is counted once, and the other
        // eleven matches get points, 11 × 3 = 33, while the player's pair still has 0.
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the next match", 6, game.screenType);
        int me = game.playerTeamId;
        int opponent = game.opponentTeamId;
        assertEquals(1, game.pairCount[me][opponent]);
        assertEquals(0, game.points[me] + game.points[opponent]);
        assertEquals("eleven other matches simulated, three points each", 33, sum(game.points));

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the lineup", () -> game.screen == 1 && game.screenMode == 0);
        assertEquals(me, game.pickA);
        assertEquals(opponent, game.pickB);
        GameDriver.press(GameDriver.SOFT1);
        GameDriver.waitFor("open play", () -> game.screen == 3 && game.playState == 3);
        // Setting roundCount 3, home score 30 and clock 1 ends the match with the player, picked
        // as home, ahead.
        game.roundCount = 3;
        game.home.score = 30;
        game.gameClock = 1;
        GameDriver.waitFor("the result", () -> game.screen == 4 && game.screenType == 6 && game.resultShown
                && !game.transitioning);
        // A win gives 2 and a loss 1, so the total becomes 33 + 3 = 36.
        assertEquals("a win is worth two", 2, game.points[me]);
        assertEquals(1, game.points[opponent]);
        assertEquals(36, sum(game.points));

        // After the skipped first int and the team id, the flag is followed by 24 bytes, one per
        // team, equal to the points in memory.
        SaveStore save = new SaveStore(1, 1);
        save.transferInt(0);
        assertEquals(me, save.transferInt(-1));
        assertTrue(save.transferBoolean(false));
        for (int team = 0; team < 24; team++) {
            assertEquals("saved points of team " + team, game.points[team], save.transferByte((byte) -1));
        }
    }

    @Test
    public void continueOpensTheSavedTable() throws Exception {
        newTournament(11);
        // Points are copied before SOFT2 returns to the menu. The team id and points are then
        // overwritten in memory, so Continue must restore team 11 and the copied points from the
        // store.
        byte[] saved = game.points.clone();
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor("the main menu", GameDriver::atMainMenu);
        assertTrue(game.canContinue);
        game.playerTeamId = 0;
        Arrays.fill(game.points, (byte) 9);
        GameDriver.chooseRow(3);
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor("the main menu", GameDriver::atMainMenu);
        // Seven UPs reach row 0, offered now that a tournament is saved.
        for (int i = 0; i < 7; i++) {
            GameDriver.press(GameDriver.UP);
        }
        assertEquals("Continue is offered", 0, game.menuRow);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, game.screenType);
        assertEquals("read back from the record store", 11, game.playerTeamId);
        assertArrayEquals(saved, game.points);
    }

    @Test
    public void backFromTheDialogAfterTheGroupStageShowsTheTableAgain() throws Exception {
        newTournament(5);
        // Every pairCount entry set to 2 makes FIRE move to stage 1 and open screen 5.
        for (byte[] met : game.pairCount) {
            Arrays.fill(met, (byte) 2);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals("every group has played out", 1, game.tournamentStage);
        assertEquals(5, game.screen);
        // SOFT2 on that dialog returns to screen 4, which must have an offscreen image ready.
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(4, game.screen);
        assertNotNull("the table has an image to draw", game.offscreen);
    }
}
