/*
 * Boots the game canvas once; startApp starts it only when not resuming after pauseApp, and
 * destroyApp stops all sound and flags the canvas stopped.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public GameCanvas     game;
    public boolean        paused;

    public GameMIDlet() {
        game = new GameCanvas(this);
        paused = false;
    }

    public final void startApp() {
        if (!paused) {
            game.start();
        }
        paused = false;
    }

    public final void pauseApp() {
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        game.sound.stopAll();
        game.stopped = true;
    }
}
