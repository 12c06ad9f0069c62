import javax.microedition.lcdui.Display;

/**
 * Drives the running game for tests run with InGame: presses keys through the game's canvas and waits
 * for its frames and screen states.
 */
public class GameHarness {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    static GameWorld canvas;

    /** The game's canvas, seen from a test class that was loaded through the MIDlet's class loader. */
    static GameWorld canvas() throws Exception {
        if (canvas == null) {
            canvas = (GameWorld) Display.getDisplay(GloftMAM2.instance).getCurrent();
            waitState(7);
        }
        return canvas;
    }

    /** Answers the sound prompt (sound on or off), then leaves the splash: the main menu. */
    static void toMenu(boolean sound) throws Exception {
        canvas();
        if (!sound) {
            tap(DOWN);
        }
        tap(FIRE);
        waitState(8);
        tap(FIRE);
        waitState(0);
    }

    /** Waits for n frames of the game loop. */
    static void frames(int n) throws InterruptedException {
        int end = GameWorld.animTick + n;
        long limit = System.currentTimeMillis() + 200L * n + 5000;
        while (GameWorld.animTick < end && System.currentTimeMillis() < limit) {
            Thread.sleep(5);
        }
    }

    static void waitState(int state) throws InterruptedException {
        long limit = System.currentTimeMillis() + 20000;
        while (GameWorld.screenState != state && System.currentTimeMillis() < limit) {
            Thread.sleep(10);
        }
        if (GameWorld.screenState != state) {
            throw new AssertionError("screen state " + GameWorld.screenState + ", expected " + state);
        }
    }

    /** Presses and releases a key, each held for two frames. */
    static void tap(int keyCode) throws Exception {
        hold(keyCode, 2);
    }

    static void hold(int keyCode, int frameCount) throws Exception {
        canvas().keyPressed(keyCode);
        frames(frameCount);
        canvas().keyReleased(keyCode);
        frames(2);
    }
}
