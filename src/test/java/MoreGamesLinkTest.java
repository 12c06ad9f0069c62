import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pages' links, from a JAD whose URL-LOST and URL-PROMO are not valid URLs. */
@RunWith(InGame.class)
@InGame.Jad("src/test/resources/links.jad")
public class MoreGamesLinkTest {
    @Test
    public void aPropertyThatIsNotAValidUrlGetsNoPage() {
        // Games 0 and 2, not 1 (DEL) nor the operator's page 3 (NO); the list 6 has the operator.
        assertEquals("[0, 2, 6]", Arrays.toString(Arrays.copyOf(MoreGames.pages, MoreGames.pageCount)));
    }

    @Test
    public void choosingAPageOpensItsUrlAndEndsTheMidlet() throws Exception {
        GameHarness.toMenu(false);
        Vector calls = InGame.hostCalls();
        GameHarness.openMoreGames();
        GameHarness.tap(GameHarness.RIGHT);
        // currentPage holds a page value, not an index: one press of right from 0 goes to 2,
        // because 1 has no page.
        assertEquals(2, MoreGames.currentPage);
        // Pressed only: the game loop ends with this key.
        GameHarness.canvas().keyPressed(GameHarness.FIRE);
        // The URL comes from links.jad, and opening it is followed by the end of the MIDlet.
        assertEquals("[platformRequest http://localhost/games/scda, notifyDestroyed]", GameHarness.waitDestroyed(calls));
    }
}
