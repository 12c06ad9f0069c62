/*
 * Checks the main menu's cursor wrap and skip, the overwrite prompt, the help and about screens,
 * the cheat-code level select and the sound entries, each test pressing keys through GameHarness
 * and reading GameWorld's statics. Entries are reached by text id through menuTo, so no test
 * depends on an entry's position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The main menu's entries (GameWorld.drawMenu), with sound off; each test ends on the menu. */
@RunWith(InGame.class)
public class MainMenuTest {
    @Before
    public void menu() throws Exception {
        if (GameWorld.screenState != 0) {
            GameHarness.toMenu(false);
        }
    }

    @Test
    public void upFromTheFirstEntryWrapsToExitAndDownComesBack() throws Exception {
        GameHarness.menuTo(1098);
        GameHarness.tap(GameHarness.UP);
        // Up from index 0 wraps to 6, and down from 6 returns to 0, so 6 is the last position.
        assertEquals(6, GameWorld.cursor);
        GameHarness.tap(GameHarness.DOWN);
        assertEquals(0, GameWorld.cursor);
    }

    @Test
    public void continueIsSkippedWithoutASave() throws Exception {
        GameHarness.menuTo(1098);
        GameHarness.tap(GameHarness.DOWN);
        // Index 1 is passed over while saveBuffer holds no save, so down goes from 0 to 2 and up
        // back to 0.
        assertEquals(2, GameWorld.cursor);
        GameHarness.tap(GameHarness.UP);
        assertEquals(0, GameWorld.cursor);
    }

    @Test
    public void newGameWithASaveAsksBeforeOverwritingItAndNoKeepsIt() throws Exception {
        // A save, as the start reads it from the RecordStore: saveBuffer[1] is its phase.
        GameWorld.saveBuffer[1] = 4;
        try {
            GameHarness.menuTo(1098);
            GameHarness.tap(GameHarness.FIRE);
            GameHarness.waitState(24);
            // The prompt starts on "no".
            GameHarness.tap(GameHarness.FIRE);
            GameHarness.waitState(0);
            assertEquals(4, GameWorld.saveBuffer[1]);
        } finally {
            // Resetting to -1 keeps the faked save away from tests that run after this one, such
            // as the skipped-Continue check, which needs none.
            GameWorld.saveBuffer[1] = -1;
        }
    }

    @Test
    public void helpTurnsItsFourPagesBothWaysAndBackReturns() throws Exception {
        GameHarness.menuTo(1275);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(23);
        GameHarness.tap(GameHarness.RIGHT);
        assertEquals(1, GameHarness.field("choiceIndex"));
        GameHarness.tap(GameHarness.LEFT);
        GameHarness.tap(GameHarness.LEFT);
        // Pages wrap: right from page 0 gives 1, then left gives 0 and left again 3, the last of
        // four.
        assertEquals(3, GameHarness.field("choiceIndex"));
        GameHarness.tap(GameHarness.LEFT_SOFT);
        GameHarness.waitState(0);
    }

    @Test
    public void aboutShowsTheVersionFromTheJadAndBackReturns() throws Exception {
        GameHarness.menuTo(1101);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(22);
        GameHarness.frames(2);
        assertTrue(GameWorld.getString(1389).indexOf("VERSION 1.0.0") >= 0);
        GameHarness.tap(GameHarness.LEFT_SOFT);
        GameHarness.waitState(0);
    }

    @Test
    public void theCheatCodeOpensTheLevelSelectWhichBackCloses() throws Exception {
        GameHarness.levelSelect();
        // The level select opens as sub screen 2 within the menu's screen state 0, and back
        // returns to sub screen 0.
        assertEquals(0, GameWorld.screenState);
        assertEquals(2, GameHarness.field("subScreen"));
        GameHarness.tap(GameHarness.DOWN);
        assertEquals(1, GameWorld.cursor);
        GameHarness.tap(GameHarness.LEFT_SOFT);
        assertEquals(0, GameHarness.field("subScreen"));
    }

    @Test
    public void withSoundOffNothingPlaysUntilTheSoundEntrySwitchesItOn() throws Exception {
        assertNull(GameHarness.field("musicPlayer"));
        GameHarness.menuTo(1009);
        GameHarness.tap(GameHarness.FIRE);
        // The title music.
        GameHarness.waitPlaying(6);
        GameHarness.menuTo(1008);
        GameHarness.tap(GameHarness.FIRE);
        // Switching sound off drops the player instead of only stopping it, so the field is null
        // again.
        assertNull(GameHarness.field("musicPlayer"));
    }
}
