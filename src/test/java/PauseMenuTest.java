import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pause menu (overlay 0 of GameWorld.drawOverlay) and its confirms, in the first level. */
@RunWith(InGame.class)
public class PauseMenuTest {
    /**
     * Plays the first level (New game; Continue after a quit to the title; Resume where a test
     * left the pause menu), then pauses.
     */
    private static void pause() throws Exception {
        // The tests run in any order, so this carries on from the state the last test left: paused
        // (3), the title (0), playing (2), or else the start.
        if (GameWorld.screenState == 3) {
            choose(0);
        } else if (GameWorld.screenState == 0) {
            // After a quit to the title, Continue (1097) resumes the level.
            GameHarness.menuTo(1097);
            GameHarness.tap(GameHarness.FIRE);
        } else if (GameWorld.screenState != 2) {
            GameHarness.newGame();
        }
        GameHarness.waitState(2);
        GameHarness.tap(GameHarness.LEFT_SOFT);
        GameHarness.waitState(3);
        assertEquals(0, GameHarness.field("subScreen"));
    }

    /** Moves the pause menu's cursor down by n entries and chooses the entry. */
    private static void choose(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            GameHarness.tap(GameHarness.DOWN);
        }
        GameHarness.tap(GameHarness.FIRE);
    }

    @Test
    public void pauseStopsTheWorldUntilResume() throws Exception {
        pause();
        // posX is in fixed point; holding a key while paused must not change it.
        int x = GameWorld.player.posX;
        GameHarness.hold(GameHarness.LEFT, 6);
        assertEquals(x, GameWorld.player.posX);
        choose(0);
        GameHarness.waitState(2);
        GameHarness.hold(GameHarness.LEFT, 6);
        assertTrue(GameWorld.player.posX < x);
        // Coming back into view pauses too.
        GameHarness.canvas().hideNotify();
        GameHarness.canvas().showNotify();
        GameHarness.waitState(3);
        assertEquals(0, GameHarness.field("subScreen"));
        choose(0);
        GameHarness.waitState(2);
    }

    @Test
    public void quitToTitleAskedYesGoesToTheMenuOnContinue() throws Exception {
        pause();
        choose(1);
        assertEquals(24, GameHarness.field("subScreen"));
        // The confirm starts on "no"; up moves to "yes".
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(0);
        // The menu returns with the cursor on entry 1, Continue, which now has a save behind it.
        assertEquals(1, GameWorld.cursor);
    }

    @Test
    public void reloadAskedYesPutsTheHeroBackWhereTheLevelStartedAndSaved() throws Exception {
        pause();
        choose(0);
        GameHarness.waitState(2);
        // Up, away from the save point below (src/data/SaveData.java).
        GameHarness.hold(GameHarness.UP, 6);
        // 96 << 8 is pixel y 96 in fixed point, the y of the save point.
        assertTrue(GameWorld.player.posY < 96 << 8);
        GameHarness.tap(GameHarness.LEFT_SOFT);
        choose(2);
        assertEquals(25, GameHarness.field("subScreen"));
        // The reload confirm also starts on "no".
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(2);
        // The reload puts the hero back on the exact pixels 48 and 96.
        assertEquals(48 << 8, GameWorld.player.posX);
        assertEquals(96 << 8, GameWorld.player.posY);
    }

    @Test
    public void exitAnsweredNoReturnsToThePauseMenu() throws Exception {
        pause();
        // Up from the first entry wraps to the last one, Exit.
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(23, GameHarness.field("subScreen"));
        // Fire on the confirm's first choice, "no".
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(3, GameWorld.screenState);
        assertEquals(0, GameHarness.field("subScreen"));
    }
}
