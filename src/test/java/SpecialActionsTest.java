import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The special actions that the third step of levelOrder (phase 5, Story.phase5) starts. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpecialActionsTest {
    /**
     * actionTimer is read by name through the harness and comes back as a boxed Integer.
     */
    static int actionTimer() throws Exception {
        return ((Integer) GameHarness.field("actionTimer")).intValue();
    }

    /**
     * Test names sort a, b, c and run in that order. This one loads phase 5, and b and c carry on
     * in that level from wherever the hero stands.
     */
    @Test
    public void aFireOnTheLockedChestStartsTheSpinnerWhichStopsOnTheSlotItGives() throws Exception {
        GameHarness.toMenu(false);
        GameHarness.levelSelect();
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(2);
        assertEquals(5, GameWorld.phase);
        GameHarness.walk(GameHarness.RIGHT, 70);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(22, GameWorld.actionType);
        assertEquals(50, GameWorld.popupListId);
        // Fire ends the fast spin (tick 400); it slows, then stops by chance.
        GameHarness.tap(GameHarness.FIRE);
        assertTrue(actionTimer() >= 400);
        // The loop is bounded at 300 frames, so a spin that never stops fails on the asserts
        // below.
        for (int i = 0; i < 300 && GameWorld.actionType != 13; i++) {
            GameHarness.frames(1);
        }
        // The chest gives one of the slot the cursor stopped on (variable 230 + cursor) and opens.
        assertEquals(1, GameWorld.variables[230 + GameWorld.cursor]);
        assertEquals(13, GameWorld.actionType);
        assertEquals(7, ((Actor) GameWorld.findEntity(214)).state);
        // The panel takes fire after its tick 10 and clears the keys at each tick's end, so a
        // press before, or between its read and that reset, is dropped: fire until it closes.
        for (int i = 0; i < 8 && GameWorld.actionType == 13; i++) {
            GameHarness.tap(GameHarness.FIRE);
        }
        assertEquals(0, GameWorld.actionType);
    }

    @Test
    public void bTheButtonHintsScoreTheKeyOfAHintAtTheColumnAndHashEndsThem() throws Exception {
        GameHarness.frames(8);
        GameHarness.walk(GameHarness.LEFT, 48);
        GameHarness.walk(GameHarness.DOWN, 150);
        assertEquals(14, GameWorld.actionType);
        // The score starts at 50. A hit adds 2 (50 to 52), and # sets it to 100.
        assertEquals(50, GameWorld.variables[27]);
        // The first hint (type 92) to reach the column at the view's x + 22; its animation tells
        // its key: 81 up, 82 fire, 83 down.
        Actor hint = null;
        for (int i = 0; i < 120 && hint == null; i++) {
            GameHarness.frames(1);
            for (int j = 0; j < GameWorld.activeEntities.size(); j++) {
                Entity e = (Entity) GameWorld.activeEntities.elementAt(j);
                // dx is the hint's pixel x (posX >> 8) less the column. The window takes dx from
                // -3 to 2.
                int dx = (e.posX >> 8) - (GameWorld.cameraX + 22);
                if (e.type == 92 && ((Actor) e).state != 12 && dx <= 2 && dx > -4) {
                    hint = (Actor) e;
                }
            }
        }
        assertNotNull(hint);
        GameHarness.tap(hint.animId == 81 ? GameHarness.UP : hint.animId == 82 ? GameHarness.FIRE : GameHarness.DOWN);
        assertEquals(52, GameWorld.variables[27]);
        // Flag 0x20000 marks the hint that was hit.
        assertTrue((hint.flags & 0x20000) != 0);
        GameHarness.tap('#');
        assertEquals(0, GameWorld.actionType);
        assertEquals(100, GameWorld.variables[27]);
        // Once # is pressed, no hint (type 92) stays active.
        for (int j = 0; j < GameWorld.activeEntities.size(); j++) {
            assertTrue(((Entity) GameWorld.activeEntities.elementAt(j)).type != 92);
        }
    }

    @Test
    public void cTheRhythmGameCountsTheKeyShownInEachRoundsWindowUntilItsEnd() throws Exception {
        GameHarness.frames(8);
        GameHarness.walk(GameHarness.UP, 50);
        assertEquals(10, GameWorld.actionType);
        Entity dancer = GameWorld.findEntity(212);
        // Each round of 43 ticks shows a key (actionParam 1 to 4: 5, up, down, right) for 15.
        int[] keys = {GameHarness.FIRE, GameHarness.UP, GameHarness.DOWN, GameHarness.RIGHT};
        // This waits for ticks 1 to 10 of a round, inside the key's 15-tick window with room for
        // the tap. Timer 86 waits, and 87 to 96 pass.
        while (actionTimer() % 43 == 0 || actionTimer() % 43 > 10) {
            GameHarness.frames(1);
        }
        GameHarness.tap(keys[((Integer) GameHarness.field("actionParam")).intValue() - 1]);
        assertEquals(1, GameWorld.variables[21]);
        // A hit starts the dancer's hop (cutscenes 275 to 279), which takes it over.
        assertTrue((dancer.flags & 0x40000000) != 0);
        // A wrong key in the next round is a miss (cutscene 280): no point.
        while (actionTimer() % 43 != 2) {
            GameHarness.frames(1);
        }
        GameHarness.tap(GameHarness.LEFT);
        assertEquals(1, GameWorld.variables[21]);
        // A miss moves the timer past the round's 15-tick window.
        assertTrue(actionTimer() % 43 > 15);
        // After 430 ticks the game hands the hero script 77.
        for (int i = 0; i < 600 && GameWorld.actionType == 10; i++) {
            GameHarness.frames(1);
        }
        // The hero gets script 77 one frame after the action ends.
        GameHarness.frames(1);
        assertEquals(0, GameWorld.actionType);
        assertEquals(77, GameWorld.player.scriptId);
        assertEquals(1, GameWorld.variables[21]);
    }
}
