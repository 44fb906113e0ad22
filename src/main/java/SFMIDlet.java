/*
 * Starts the game by loading a single GameCanvas and making it the current display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SFMIDlet extends MIDlet {

    private GameCanvas game;
    private Display display;

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        try {
            // Created once and reused on each resume; load still runs every time, and any failure
            // is swallowed.
            if (game == null) {
                game = new GameCanvas(this);
            }
            game.load();
            display.setCurrent(game);
        } catch (Exception e) {
        }
    }
}
