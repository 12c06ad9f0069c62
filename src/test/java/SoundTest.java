import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Music through javax.microedition.media (GameWorld.startSound), with sound on at the prompt. */
@RunWith(InGame.class)
public class SoundTest {
    @Test
    public void withSoundOnTheTitleAndALevelPlayTheirMusic() throws Exception {
        GameHarness.canvas();
        // The prompt's first choice is "on".
        GameHarness.tap(GameHarness.FIRE);
        // Sound 6 plays on the title. State 8 must follow it before fire leads to the menu (state
        // 0).
        GameHarness.waitPlaying(6);
        GameHarness.waitState(8);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(0);
        // Phase 9, the level select's 11th row, has music of its own: sound 4.
        GameHarness.levelSelect();
        // Ten presses down from the first row reach the 11th row. The assert checks through
        // levelOrder that this row is phase 9.
        for (int i = 0; i < 10; i++) {
            GameHarness.tap(GameHarness.DOWN);
        }
        assertEquals(9, GameWorld.levelOrder[GameWorld.cursor]);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitPlaying(4);
        GameHarness.waitState(2);
    }
}
