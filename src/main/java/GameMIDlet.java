/*
 * Starts the game: the first startApp builds the Game canvas and every call makes it the current
 * display. A resource that fails to load turns into a refused start.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The start: shows the Game canvas. */
public class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() throws MIDletStateChangeException {
        try {
            if (game == null) {
                game = new Game();
            }
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
