import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Level flow out of New game's level (Story.phase1): its exit, the story pages, the next step. */
@RunWith(InGame.class)
public class StoryPagesTest {
    @Test
    public void theExitOfNewGamesLevelShowsTheStoryPagesThenLoadsTheNextStep() throws Exception {
        GameHarness.newGame();
        // The exit in the bottom left corner plays a cutscene that closes the iris on the hero.
        GameHarness.walk(GameHarness.LEFT, 32);
        // 32 left, then 172 down, reaches the exit in the bottom left corner.
        GameHarness.walk(GameHarness.DOWN, 172);
        assertEquals(1, GameWorld.cameraMode);
        assertEquals(18, GameWorld.actionType);
        // Its control 5: the level's text 0, line by line (fire hurries them), then state 15.
        GameHarness.waitState(14);
        assertTrue(GameWorld.getString(0).startsWith("THE VILLAGE"));
        int lines = 0;
        // The cursor shows the line reached. Its highest value is kept, since fire moves it on
        // each pass.
        while (GameWorld.screenState == 14) {
            lines = Math.max(lines, GameWorld.cursor);
            GameHarness.tap(GameHarness.FIRE);
        }
        assertTrue(lines >= 3);
        // State 1 loads the next step (levelOrder index 1, phase 4). State 2 is play.
        GameHarness.waitState(1);
        assertEquals(1, GameWorld.levelOrderIndex);
        assertEquals(4, GameWorld.phase);
        GameHarness.waitState(2);
        assertEquals(1, GameWorld.player.type);
    }
}
