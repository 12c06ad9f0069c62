/*
 * Starts the MIDlet and checks that toMenu ends on the main menu, screen state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class StartTest {
    @Test
    public void startReachesTheMainMenuThroughLogoPromptAndSplash() throws Exception {
        GameHarness.toMenu(false);
        assertEquals(0, GameWorld.screenState);
    }
}
