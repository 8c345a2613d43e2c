import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

import static org.junit.Assert.fail;

/**
 * Starts GameMIDlet once per test JVM in MicroEmulator's headless mode and plays it as a person
 * does: a key press, its release, then a wait for the game loop.
 */
final class GameDriver {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT1 = -6, SOFT2 = -7;

    static GameMIDlet midlet;
    static GameCanvas game;

    private GameDriver() {
    }

    static GameCanvas start() throws Exception {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            game = midlet.game;
        }
        return game;
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        if (!within(30000, done)) {
            fail("timed out waiting for " + what);
        }
    }

    /** Polls until done holds or the time is up; tells which. */
    static boolean within(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Waits until the screen takes keys, presses and releases the key, then lets two frames run. */
    static void press(int key) throws InterruptedException {
        waitFor("the screen to take keys", () -> game.screenMode == 0 && !game.busy && !game.transitioning);
        tap(key);
        Thread.sleep(120);
    }

    /**
     * Presses and releases the key on the event thread, as MicroEmulator delivers keys, so that
     * the key never lands in the middle of a paint.
     */
    static void tap(int key) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            game.keyPressed(key);
            game.keyReleased(key);
            done.countDown();
        });
        waitFor("the key to be delivered", () -> done.getCount() == 0);
    }

    static boolean atMainMenu() {
        return game.splashStep == 0 && game.screenMode == 0 && !game.transitioning && !game.busy && game.screen == 4
                && game.screenType == 0 && game.pauseFrames == 0;
    }

    /** Leaves whatever screen is showing, the way a player would, until the main menu is up. */
    static GameCanvas mainMenu() throws Exception {
        start();
        long end = System.currentTimeMillis() + 60000;
        while (!atMainMenu()) {
            if (System.currentTimeMillis() > end) {
                fail("could not get back to the main menu");
            }
            if (game.splashStep > 0 || game.screenMode != 0) {
                tap(FIRE);
                Thread.sleep(100);
                continue;
            }
            switch (game.screen) {
                case 3:
                    press(SOFT1);
                    break;
                case 5:
                    press(game.dialogAction == 1 ? FIRE : SOFT2);
                    break;
                case 4:
                    press(game.screenType == 2 || game.screenType == 3 || game.screenType == 6 && game.resultShown
                            || game.screenType == 8 ? FIRE : SOFT2);
                    break;
                default:
                    press(SOFT2);
                    break;
            }
        }
        return game;
    }

    /** From the main menu, moves the highlight to the given row and chooses it. */
    static void chooseRow(int row) throws InterruptedException {
        choose(() -> game.menuRow, row);
    }

    /** From the card list, moves to the given card and chooses it. */
    static void pickCard(int card) throws InterruptedException {
        choose(() -> game.rowIndex, card);
    }

    private static void choose(IntSupplier position, int target) throws InterruptedException {
        while (position.getAsInt() < target) {
            press(DOWN);
        }
        while (position.getAsInt() > target) {
            press(UP);
        }
        press(FIRE);
    }
}
