import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public BattleCanvas   game;
    public boolean        paused;

    public GameMIDlet() {
        game = new BattleCanvas(this);
        paused = false;
    }

    public final void startApp() {
        if (!paused) {
            game.startGame();
        }
        paused = false;
    }

    public final void pauseApp() {
        paused = true;
    }

    public final void destroyApp(boolean term) {
        game.sound.reset();
        game.quit = true;
    }
}
