import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Drives the running game for tests run with InGame: presses keys through the game's canvas and waits
 * for its frames and screen states.
 */
public class GameHarness {
    /**
     * Key codes as the canvas gets them. Digit keys are passed as their characters, as in tap('3')
     * and levelSelect.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    /**
     * This stays null until the first canvas() call. Each class loader has its own copy, so it is
     * null again after restart.
     */
    static GameWorld canvas;

    /** The game's canvas, seen from a test class that was loaded through the MIDlet's class loader. */
    static GameWorld canvas() throws Exception {
        if (canvas == null) {
            canvas = (GameWorld) Display.getDisplay(GloftMAM2.instance).getCurrent();
            // The first call waits for state 7, so the first key a test sends reaches that screen.
            waitState(7);
        }
        return canvas;
    }

    /** Answers the sound prompt (sound on or off), then leaves the splash: the main menu. */
    static void toMenu(boolean sound) throws Exception {
        canvas();
        if (!sound) {
            // Down moves the prompt off its first choice, which is sound on.
            tap(DOWN);
        }
        tap(FIRE);
        waitState(8);
        tap(FIRE);
        waitState(0);
    }

    /** From the start, New game (the menu's first entry) with sound off: plays the first level. */
    static void newGame() throws Exception {
        toMenu(false);
        tap(FIRE);
        waitState(2);
    }

    /** Waits for n frames of the game loop. */
    static void frames(int n) throws InterruptedException {
        int end = GameWorld.animTick + n;
        // The wait gives up after 200 ms per frame plus 5 s, and it returns without an error. For
        // example, frames(40) waits at most 13 s.
        long limit = System.currentTimeMillis() + 200L * n + 5000;
        while (GameWorld.animTick < end && System.currentTimeMillis() < limit) {
            Thread.sleep(5);
        }
    }

    /**
     * This returns at once if the game is already in this state. It polls every 10 ms for up to 20
     * s, then fails and names the state it saw.
     */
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
        // Two more frames let the game see the release before the next key arrives.
        frames(2);
    }

    /** A static field of GameWorld, private ones too. */
    static Object field(String name) throws Exception {
        Field field = GameWorld.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Moves the main menu's cursor down to the entry with this text id (1098 New game ... 1003 Exit). */
    static void menuTo(int id) throws Exception {
        int[] items = (int[]) field("mainMenuItems");
        // At most items.length presses of down, which is enough to go round the list once, because
        // the cursor wraps. Entries the menu skips are never landed on.
        for (int i = 0; i < items.length && items[GameWorld.cursor] != id; i++) {
            tap(DOWN);
        }
        if (items[GameWorld.cursor] != id) {
            throw new AssertionError("menu entry " + id + " not reached");
        }
    }

    /** On the main menu: the cheat code 0 6 3 0, then New game, which opens the level select. */
    static void levelSelect() throws Exception {
        // The digits go to tap as characters, the way the canvas gets digit keys.
        String code = "0630";
        for (int i = 0; i < code.length(); i++) {
            tap(code.charAt(i));
        }
        menuTo(1098);
        tap(FIRE);
    }

    /** On the main menu: More games, until its pages are loaded and shown. */
    static void openMoreGames() throws Exception {
        menuTo(1099);
        tap(FIRE);
        long limit = System.currentTimeMillis() + 20000;
        // MoreGames keeps its own screenState, apart from GameWorld's. Its value 1 means the pages
        // are shown.
        while (MoreGames.screenState != 1 && System.currentTimeMillis() < limit) {
            Thread.sleep(10);
        }
        if (MoreGames.screenState != 1) {
            throw new AssertionError("more games not shown");
        }
    }

    /**
     * Waits until the game's music player holds sound id and plays it: started with its media time
     * running, or closed by itself at the end of its media (stopSound drops the player instead).
     */
    static void waitPlaying(int id) throws Exception {
        long limit = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < limit) {
            javax.microedition.media.Player player = (javax.microedition.media.Player) field("musicPlayer");
            // equals compares with the Integer boxed from id, so this only matches while
            // currentSoundId is an int field. STARTED counts only once the media time has moved
            // past 0.
            if (player != null && field("currentSoundId").equals(id) && (player.getState() == player.CLOSED
                    || player.getState() == player.STARTED && player.getMediaTime() > 0)) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("sound " + id + " is not playing");
    }

    /** Waits until the game has called notifyDestroyed (calls from InGame.hostCalls); returns the calls. */
    static String waitDestroyed(Vector calls) throws InterruptedException {
        long limit = System.currentTimeMillis() + 20000;
        // This never fails on timeout. It returns the calls seen so far, and the caller's
        // assertEquals shows them.
        while (!calls.contains("notifyDestroyed") && System.currentTimeMillis() < limit) {
            Thread.sleep(10);
        }
        return calls.toString();
    }

    /**
     * Starts the MIDlet again (InGame.boot(), by reflection, as a test class's loader is the
     * MIDlet's) and runs the Runnable class named through the new loader, with the new game's statics.
     */
    static void restart(Class runnable) throws Exception {
        java.lang.reflect.Method boot = InGame.class.getDeclaredMethod("boot");
        boot.setAccessible(true);
        ClassLoader loader = (ClassLoader) boot.invoke(null);
        ((Runnable) loader.loadClass(runnable.getName()).newInstance()).run();
    }

    /**
     * Holds a direction key until the hero reaches the target on that key's axis (x in pixels for
     * left and right, y for up and down) or has not moved for 5 frames.
     */
    static void walk(int keyCode, int target) throws Exception {
        boolean across = keyCode == LEFT || keyCode == RIGHT;
        // Left and up lower the coordinate, and right and down raise it.
        int sign = keyCode == LEFT || keyCode == UP ? -1 : 1;
        canvas().keyPressed(keyCode);
        int last = Integer.MIN_VALUE;
        // The walk stops after 5 frames without moving, such as against a wall, or after 400
        // frames. Neither is an error, so callers check the position themselves. Because last
        // starts at MIN_VALUE, the first frame never counts as still.
        for (int still = 0, i = 0; still < 5 && i < 400; i++) {
            frames(1);
            // Positions are pixels shifted left by 8. For example, posX 12288 is pixel 48.
            int at = (across ? GameWorld.player.posX : GameWorld.player.posY) >> 8;
            // This stops on reaching or passing the target. For example, going left to 32: at 40
            // the value is 8 * -1 = -8, so it keeps going; at 31 it is -1 * -1 = 1, so it stops.
            if ((at - target) * sign >= 0) {
                break;
            }
            still = at == last ? still + 1 : 0;
            last = at;
        }
        canvas().keyReleased(keyCode);
        frames(2);
    }

    /** A value of a draw list (GameWorld.getEntryValue): its entry's field (0 the type). */
    static int entry(int list, int entry, int field) throws Exception {
        java.lang.reflect.Method get = GameWorld.class.getDeclaredMethod("getEntryValue", int.class, int.class, int.class);
        get.setAccessible(true);
        // getEntryValue gives a short, which reflection boxes as a Short.
        return ((Short) get.invoke(null, list, entry, field)).intValue();
    }
}
