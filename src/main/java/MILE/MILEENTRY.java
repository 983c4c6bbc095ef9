/*
 * MIDlet entry point. startApp stores the instance, starts the game thread and shows the canvas.
 * quitApp is called when the game loop ends; it asks the platform to destroy the MIDlet and drops
 * the instance.
 */
package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MILE/MILEENTRY.java - main entry class
 */

public class MILEENTRY extends MIDlet {

    static MILEENTRY instance;

    protected final void startApp() throws MIDletStateChangeException {

        instance = this;
        GameScreen.game.startGame();

        Display.getDisplay(this).setCurrent(GameScreen.game);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public static final void quitApp() {

        // Needs startApp to have run first, since instance is set only there.
        instance.notifyDestroyed();
        instance = null;
    }

}
