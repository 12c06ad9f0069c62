import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Save (RecordStore "MM2") and Continue across a restart of the MIDlet. */
@RunWith(InGame.class)
public class SaveContinueTest {
    /** The save point of phase 1 (src/data/SaveData.java). */
    static final int SAVE_POINT = 1275;

    /**
     * The first MIDlet saves at the point and exits. Continue runs in the restarted MIDlet and
     * checks that the save brought back phase, experience, item names and position.
     */
    @Test
    public void theSaveOfAnAutosavePointIsContinuedAfterARestart() throws Exception {
        GameHarness.newGame();
        Entity point = GameWorld.findEntity(SAVE_POINT);
        // Experience, as a kill gives it: variables[208].
        GameWorld.player.onMessage(null, 17, 0, 0, 5);
        // The names of the items in the two slots (as runScript's op 17 sets them).
        GameWorld.activeItemName = "AXE";
        GameWorld.selectedItemName = "KEY";
        // The hero walks down into the save point, which saves the game once and goes.
        for (int i = 0; i < 40 && (point.flags & 0x20000) == 0; i++) {
            GameHarness.hold(GameHarness.DOWN, 1);
        }
        assertTrue((point.flags & 0x20000) != 0);
        // Exit through the pause menu (its last entry, then "yes"), then start again.
        Vector calls = InGame.hostCalls();
        GameHarness.tap(GameHarness.LEFT_SOFT);
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.tap(GameHarness.UP);
        GameHarness.canvas().keyPressed(GameHarness.FIRE);
        assertEquals("[notifyDestroyed]", GameHarness.waitDestroyed(calls));
        GameHarness.restart(Continue.class);
    }

    /** Runs in the MIDlet started again. */
    public static class Continue implements Runnable {
        public void run() {
            try {
                GameHarness.toMenu(false);
                // The menu starts on Continue.
                assertEquals(1, GameWorld.cursor);
                GameHarness.tap(GameHarness.FIRE);
                GameHarness.waitState(2);
                assertEquals(1, GameWorld.phase);
                assertEquals(5, GameWorld.variables[208]);
                assertEquals("AXE", GameWorld.activeItemName);
                assertEquals("KEY", GameWorld.selectedItemName);
                // The hero stands where it saved, in the save point, which is used up.
                Entity point = GameWorld.findEntity(SAVE_POINT);
                // Positions carry 8 fractional bits, so 48 << 8 = 12288 is x 48 in pixels.
                assertEquals(48 << 8, GameWorld.player.posX);
                assertTrue(Entity.containsPoint(GameWorld.player.posX, GameWorld.player.posY, point.bounds));
                // The used-up flag is restored with the save, so the point cannot save a second
                // time.
                assertTrue((point.flags & 0x20000) != 0);
            } catch (Exception e) {
                // AssertionError is an Error and passes through this catch. Only checked
                // exceptions from the harness get wrapped, because run() cannot throw them.
                throw new RuntimeException(e);
            }
        }
    }
}
