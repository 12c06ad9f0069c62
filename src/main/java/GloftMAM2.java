/*
 * Starts the game as a MIDlet: the first startApp creates the GameWorld canvas, shows it and runs
 * it on its own thread; later calls only put the canvas back on the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMAM2
extends MIDlet {
    public static GloftMAM2 instance;
    private static GameWorld gameCanvas;

    public GloftMAM2() {
        instance = this;
    }

    public void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new GameWorld();
            GameWorld.midlet = this;
            Display.getDisplay(this).setCurrent(gameCanvas);
            Thread thread = new Thread(gameCanvas);
            thread.start();
            return;
        }
        if (Display.getDisplay(this).getCurrent() != gameCanvas) {
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }

    public void pauseApp() {
        this.notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
        // After notifyDestroyed, clearing instance drops the static reference to this MIDlet.
        instance = null;
    }
}
