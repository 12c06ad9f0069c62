/*
 * Checks the "more games" pages against the running MIDlet. Each test starts with the pages
 * already open, because the @Before opens them from the main menu (state 0). The @After closes
 * them with the left soft key when a test leaves them open, so every test begins from the same
 * screen whatever ran before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The "more games" pages (screen state 18, class MoreGames) built from GloftMAM2.jad and /dataIGP. */
@RunWith(InGame.class)
public class MoreGamesTest {
    @Before
    public void open() throws Exception {
        // A test elsewhere in the run may have left the game off the main menu, so it returns
        // there first and openMoreGames always starts from state 0.
        if (GameWorld.screenState != 0) {
            GameHarness.toMenu(false);
        }
        GameHarness.openMoreGames();
    }

    @After
    public void close() throws Exception {
        // This runs only while the pages are still showing (state 18), because the back-key test
        // has already returned to the menu by itself.
        if (GameWorld.screenState == 18) {
            GameHarness.tap(GameHarness.LEFT_SOFT);
            GameHarness.waitState(0);
        }
    }

    @Test
    public void theMenuEntryLoadsDataIgpAndShowsThePagesTheJadGives() throws Exception {
        assertEquals("[0, 1, 2, 3, 4, 5, 6]", Arrays.toString(Arrays.copyOf(MoreGames.pages, MoreGames.pageCount)));
        assertEquals(0, MoreGames.currentPage);
        assertEquals(96, MoreGames.titleImages[0].getWidth());
        assertEquals(64, MoreGames.promoImage.getWidth());
        assertEquals(16, MoreGames.itemIcons[2][2].getHeight());
        assertEquals(7, MoreGames.fontHeight);
        assertEquals(24, MoreGames.textOffsets.length);
        assertEquals("[3, 3, 3]", Arrays.toString(MoreGames.itemCounts));
    }

    @Test
    public void leftAndRightTurnThePagesAroundAndUpAndDownMoveInAList() throws Exception {
        GameHarness.tap(GameHarness.RIGHT);
        assertEquals(1, MoreGames.currentPage);
        GameHarness.tap(GameHarness.LEFT);
        // Two lefts from page 1 go to page 0 and then wrap around to the last page, 6.
        GameHarness.tap(GameHarness.LEFT);
        assertEquals(6, MoreGames.currentPage);
        // The list's selection starts at item 0, so two downs reach item 2 and one up comes back
        // to 1.
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.DOWN);
        assertEquals(2, MoreGames.selectedItem);
        GameHarness.tap(GameHarness.UP);
        assertEquals(1, MoreGames.selectedItem);
    }

    @Test
    public void theBackKeyFreesThePagesAndReturnsToTheMenu() throws Exception {
        GameHarness.tap(GameHarness.LEFT_SOFT);
        GameHarness.waitState(0);
        assertNull(MoreGames.uiImages);
        assertNull(MoreGames.textData);
        assertEquals(1, GameWorld.flagBytes[0]);
    }
}
