import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The last steps of levelOrder (Story): a plain exit, then the ending's. */
@RunWith(InGame.class)
public class EndingTest {
    /** Into the exit in the room's bottom left corner. */
    static void toTheExit() throws Exception {
        // Pixel x 32, then down for a fixed 40 frames rather than to a target y; the exit is in
        // the room's bottom left corner.
        GameHarness.walk(GameHarness.LEFT, 32);
        GameHarness.hold(GameHarness.DOWN, 40);
    }

    @Test
    public void theExitsLeadToTheLastStepWhoseExitShowsTheCreditsTheEndingAndMoreGames() throws Exception {
        GameHarness.toMenu(false);
        GameHarness.levelSelect();
        // Level select entries start at 0, so 17 presses of down choose step 17 of levelOrder.
        for (int i = 0; i < 17; i++) {
            GameHarness.tap(GameHarness.DOWN);
        }
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(2);
        assertEquals(14, GameWorld.phase);
        toTheExit();
        GameHarness.waitState(1);
        // After step 17's exit, levelOrderIndex 18 is the last step and it plays phase 22.
        assertEquals(18, GameWorld.levelOrderIndex);
        assertEquals(22, GameWorld.phase);
        GameHarness.waitState(2);
        // The last exit's cutscene closes the iris, then control 18: the credits of the ending.
        toTheExit();
        GameHarness.waitState(22);
        assertTrue(((Boolean) GameHarness.field("inEndingCredits")).booleanValue());
        GameHarness.tap(GameHarness.LEFT_SOFT);
        // The left soft key on the ending's credits moves to screen state 27; fire there opens
        // More games (state 18).
        assertEquals(27, GameWorld.screenState);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(18);
    }
}
