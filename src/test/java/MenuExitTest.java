/*
 * Walks the Exit entry's confirmation twice: "no" returns to the menu, then "yes" ends the MIDlet,
 * which the host-call log records.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class MenuExitTest {
    @Test
    public void exitAsksFirstThenNoKeepsTheMenuAndYesEndsTheMidlet() throws Exception {
        GameHarness.toMenu(false);
        // Noting host calls only once the menu is up means the expected list holds notifyDestroyed
        // alone, with no platformRequest.
        Vector calls = InGame.hostCalls();
        GameHarness.menuTo(1003);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(25);
        // The prompt starts on "no".
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(0);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(25);
        GameHarness.tap(GameHarness.UP);
        // Pressed only: the game loop ends with this key.
        GameHarness.canvas().keyPressed(GameHarness.FIRE);
        assertEquals("[notifyDestroyed]", GameHarness.waitDestroyed(calls));
    }
}
