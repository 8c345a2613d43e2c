/*
 * Plays single matches through GameDriver's key presses and checks the match rules from the
 * outside. Each test starts at the main menu. startMatch picks cards 2 and 5, confirms the lineup
 * and waits for open play. giveBall then rewrites fighter and ball fields directly to stage a
 * shot, a pass or a computer attack. Before each such edit it clears running and sleeps, and it
 * sets running again only at the end. The asserts read the same canvas fields the game loop
 * updates.
 */
import org.junit.Before;
import org.junit.Test;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class MatchTest {
    private GameCanvas game;

    @Before
    public void toMainMenu() throws Exception {
        game = GameDriver.mainMenu();
    }

    /** Single match: card 2 against card 5, through the lineup into open play. */
    private void startMatch() throws Exception {
        GameDriver.chooseRow(2);
        GameDriver.pickCard(2);
        GameDriver.waitFor("the second pick", () -> game.screen == 4 && game.screenType == 4);
        GameDriver.pickCard(5);
        // The lineup wait also requires home and its names to exist before SOFT1 confirms it.
        GameDriver.waitFor("the lineup", () -> game.screen == 1 && game.screenMode == 0 && game.home != null
                && game.home.names != null);
        GameDriver.press(GameDriver.SOFT1);
        GameDriver.waitFor("open play", () -> game.screen == 3 && game.playState == 3);
        // Set by field, not by key, once open play is running.
        game.speedLevel = 2;
    }

    /** Hands the ball to one player the way a won tackle does, with the other side moved away. */
    private Fighter giveBall(Squad side, int index, int x, int y) throws Exception {
        // Clearing running and sleeping 200 ms comes before any field edit below; running is set
        // back only as the last step, after the ball and the counters are set.
        game.running = false;
        Thread.sleep(200);
        // The side without the ball is lined up in a column at x 60 (when the given side is on the
        // left) or x 1040, spaced 60 apart from y 20: i = 0..4 gives y 20, 80, 140, 200, 260.
        Squad other = side == game.home ? game.away : game.home;
        for (int i = 0; i < 5; i++) {
            // Every fighter on both sides is put into state 0 before the chosen one alone gets
            // state 1.
            game.home.fighters[i].setState(0);
            game.away.fighters[i].setState(0);
            other.fighters[i].x = side.leftSide ? 60 : 1040;
            other.fighters[i].y = 20 + 60 * i;
        }
        Fighter f = side.fighters[index];
        f.x = x;
        f.y = y;
        // Facing follows the side, +1 on the left and -1 otherwise, and weight and power are both
        // forced to 100.
        f.facing = side.leftSide ? 1 : -1;
        f.weight = 100;
        f.power = 100;
        f.setState(1);
        // The ball sits at the carrier's spot with ballZ 0, held but not in play or carried, and
        // neither squad's hasBall is set.
        game.ballX = x;
        game.ballY = y;
        game.ballZ = 0;
        game.ballHeld = true;
        game.ballInPlay = false;
        game.carrying = false;
        game.home.hasBall = false;
        game.away.hasBall = false;
        // The counters are zeroed and the clock set to 100, so earlier play in the same test does
        // not carry over into the staged position.
        game.kickAgainCount = 0;
        game.pressureTicks = 0;
        game.stallTicks = 0;
        game.gameClock = 100;
        game.playState = 3;
        game.running = true;
        return f;
    }

    /** Shoots from (x, 150) until a shot goes in (a post can bounce one out) and returns the gain. */
    private int homeShot(int x) throws Exception {
        // Each of up to six tries starts from a fresh giveBall, with the score read just before
        // it.
        for (int attempt = 0; attempt < 6; attempt++) {
            int before = game.home.score;
            giveBall(game.home, 0, x, 150);
            // FIRE is sent only once the shooter is the selected player.
            GameDriver.waitFor("the shooter to be selected", () -> game.selected == 0);
            GameDriver.press(GameDriver.FIRE);
            // Each try waits at most 12 s for the home score to change and returns the difference;
            // a score going from 4 to 7 returns 3.
            if (GameDriver.within(12000, () -> game.home.score != before)) {
                return game.home.score - before;
            }
        }
        // Six misses return 0, which fails the caller's assert on 2 or 3.
        return 0;
    }

    @Test
    public void singleMatchNeedsTwoDifferentTeams() throws Exception {
        GameDriver.chooseRow(2);
        GameDriver.pickCard(2);
        assertEquals(1, game.pickState);
        // A second pick of card 2 must leave both the screen and pickState as they were after the
        // first.
        GameDriver.pickCard(2);
        assertEquals("the same team twice is ignored", 4, game.screen);
        assertEquals(1, game.pickState);
        GameDriver.pickCard(5);
        GameDriver.waitFor("the lineup", () -> game.screen == 1 && game.screenMode == 0);
        assertEquals(2, game.pickA);
        assertEquals(5, game.pickB);
        GameDriver.press(GameDriver.SOFT1);
        GameDriver.waitFor("the match", () -> game.screen == 3 && game.playState == 3);
        // Single-match mode is recorded in friendlyMatch.
        assertTrue(game.friendlyMatch);
    }

    @Test
    public void lineupSlotsTakeTheNextFreeEligiblePlayer() throws Exception {
        GameDriver.chooseRow(2);
        GameDriver.pickCard(0);
        GameDriver.pickCard(1);
        GameDriver.waitFor("the lineup", () -> game.screen == 1 && game.screenMode == 0 && game.home != null
                && game.home.names != null);
        // A short settle time after the lineup appears, before teamSlots is read.
        Thread.sleep(200);
        byte[][] stats = game.home.playerStats;
        // One round per player in the squad's stats, alternating slot 4 (even rounds, reached with
        // DOWN) and slot 0 (odd rounds, UP): round 0 works on slot 4, round 1 on slot 0.
        for (int press = 0; press < stats.length; press++) {
            for (int slot = 0; slot < 5; slot++) {
                // Slots 0 to 3 must hold players whose stat byte 1 is not 2, and slot 4 one whose
                // byte 1 is 2; comparing two booleans checks both directions.
                assertEquals("slot " + slot, slot == 4, stats[game.teamSlots[slot]][1] == 2);
                for (int other = 0; other < slot; other++) {
                    assertNotEquals("a player fills two slots", game.teamSlots[other], game.teamSlots[slot]);
                }
            }
            int before = game.teamSlots[press % 2 == 0 ? 4 : 0];
            while (game.menuIndex != (press % 2 == 0 ? 4 : 0)) {
                GameDriver.press(press % 2 == 0 ? GameDriver.DOWN : GameDriver.UP);
            }
            GameDriver.press(GameDriver.FIRE);
            // After FIRE the slot under the cursor holds a different player, and the next round
            // checks that it is still eligible and not doubled.
            assertNotEquals("fire moves the slot on", before, game.teamSlots[game.menuIndex]);
        }
        GameDriver.press(GameDriver.DOWN);
        assertEquals("the cursor stops at the last slot", 4, game.menuIndex);
    }

    @Test
    public void homeShotScoresTwoInsideTheLineAndThreeBeyondIt() throws Exception {
        startMatch();
        // Shots from x 880 and x 700 on y 150 score 2 and 3, so for the home side the line
        // separating them lies between those two x values.
        assertEquals(2, homeShot(880));
        assertEquals(3, homeShot(700));
    }

    @Test
    public void passReachesTheMarkedTeammate() throws Exception {
        startMatch();
        // The passer stands at (500, 150) and teammate 1 is moved to (600, 150), 100 to its right
        // on the same row.
        Fighter passer = giveBall(game.home, 0, 500, 150);
        game.home.fighters[1].x = 600;
        game.home.fighters[1].y = 150;
        GameDriver.waitFor("the passer to be selected", () -> game.selected == 0);
        // The pass marks are read only after the passer's stunTimer has reached 0 and a further
        // 200 ms have passed.
        GameDriver.waitFor("the catch to settle (no pass within 10 ticks)", () -> passer.stunTimer == 0);
        Thread.sleep(200);
        assertTrue("teammates are marked for a pass", game.targetCount > 0);
        // targetList[0] is the first marked teammate; it must not be index 0, the passer itself.
        int receiver = game.targetList[0];
        assertNotEquals("the passer is not marked", 0, receiver);
        // Key '1' (code 49) passes to that first mark; the catch counts when the receiver's state
        // becomes 1, the state giveBall uses for a holder, or 6.
        GameDriver.press('1');
        GameDriver.waitFor("the receiver to catch the ball", () -> game.home.fighters[receiver].state == 1
                || game.home.fighters[receiver].state == 6);
    }

    @Test
    public void computerSideMovesAndScoresAtItsBasket() throws Exception {
        startMatch();
        // Away x positions are sampled, and after 1.5 s at least one of the five must differ.
        int[] start = new int[5];
        for (int i = 0; i < 5; i++) {
            start[i] = game.away.fighters[i].x;
        }
        Thread.sleep(1500);
        boolean moved = false;
        for (int i = 0; i < 5; i++) {
            moved |= game.away.fighters[i].x != start[i];
        }
        assertTrue("the computer's players move", moved);
        // Up to six attempts, each giving away player 0 the ball at (200, 150) and waiting up to
        // 15 s; the loop ends early once away has any score.
        for (int attempt = 0; attempt < 6 && game.away.score == 0; attempt++) {
            giveBall(game.away, 0, 200, 150);
            GameDriver.within(15000, () -> game.away.score != 0);
        }
        // Goals are worth 2 or more, so a score of at least 2 shows one went in.
        assertTrue("the computer's shot goes in at x 80", game.away.score >= 2);
    }

    @Test
    public void clockRunsDownAndEndsThePeriod() throws Exception {
        startMatch();
        int clock = game.gameClock;
        // First proves the clock counts down on its own, then forces it to 1 so the period ends
        // without waiting it out.
        GameDriver.waitFor("the clock to run", () -> game.gameClock < clock);
        game.gameClock = 1;
        // Either eventCode 7 or an early return to the lineup ends this wait, so a short-lived
        // event is not missed.
        GameDriver.waitFor("the period to end", () -> game.eventCode == 7 || game.screen == 1);
        GameDriver.waitFor("the lineup for the next period", () -> game.screen == 1 && game.screenMode == 0);
        assertEquals(1, game.roundCount);
    }

    @Test
    public void pauseAndQuitKeys() throws Exception {
        startMatch();
        GameDriver.press(GameDriver.SOFT2);
        // While paused, 2.5 s pass with gameClock unchanged.
        assertEquals("right soft key pauses", 6, game.screen);
        int clock = game.gameClock;
        Thread.sleep(2500);
        assertEquals("the clock stands while paused", clock, game.gameClock);
        GameDriver.press(GameDriver.SOFT2);
        assertEquals("right soft key resumes", 3, game.screen);
        // SOFT1 opens the question on screen 5; SOFT2 answers no, while SOFT1 then FIRE answers
        // yes and leaves for the main menu.
        GameDriver.press(GameDriver.SOFT1);
        assertEquals("left soft key asks first", 5, game.screen);
        GameDriver.press(GameDriver.SOFT2);
        assertEquals("no goes back to the match", 3, game.screen);
        GameDriver.press(GameDriver.SOFT1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", GameDriver::atMainMenu);
    }

    @Test
    public void hidingTheCanvasPausesTheMatch() throws Exception {
        startMatch();
        Display display = Display.getDisplay(GameDriver.midlet);
        // Showing another Displayable hides the canvas, which must move the match to screen 6 with
        // no key pressed.
        display.setCurrent(new Form("call"));
        GameDriver.waitFor("the pause screen", () -> game.screen == 6);
        // Putting the canvas back must not resume play: it stays on 6 until SOFT2, and hidden is
        // false afterwards.
        display.setCurrent(game);
        GameDriver.waitFor("the canvas", game::isShown);
        assertEquals(6, game.screen);
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(3, game.screen);
        assertFalse(game.hidden);
    }
}
