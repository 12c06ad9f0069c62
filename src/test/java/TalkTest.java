import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The elder of New game's level and its trigger script (Story.scripts). */
@RunWith(InGame.class)
public class TalkTest {
    @Test
    public void theEldersTextHasTwoPagesThenItsQuestionsAnswerSetsAVariable() throws Exception {
        GameHarness.newGame();
        GameHarness.walk(GameHarness.LEFT, 20);
        GameHarness.walk(GameHarness.DOWN, 112);
        GameHarness.tap(GameHarness.FIRE);
        // Op 9: text 2 in the panel (list 6), 3 lines a page, with the elder's name.
        assertEquals(6, GameWorld.actionType);
        assertEquals(2, GameHarness.entry(6, 3, 1));
        assertEquals(1, GameHarness.entry(6, 2, 1));
        // The panel ignores fire before its tick 10.
        GameHarness.frames(10);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(6, GameWorld.actionType);
        assertEquals(3, GameHarness.entry(6, 3, 8));
        GameHarness.tap(GameHarness.FIRE);
        // Op 16: the question (list 2) with its two answers; down picks the second.
        assertEquals(11, GameWorld.actionType);
        assertEquals(2, GameWorld.popupListId);
        assertEquals(3, GameHarness.entry(2, 4, 1));
        // Down picks the second answer, so variables[40] becomes 2.
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.frames(10);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(0, GameWorld.actionType);
        assertEquals(2, GameWorld.variables[40]);
        // Answering leaves variables[255] at 0.
        assertEquals(0, GameWorld.variables[255]);
        // Answered, the script's line of thanks (condition: the variable at least 1) comes first.
        GameHarness.frames(2);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(6, GameWorld.actionType);
        assertEquals(6, GameHarness.entry(6, 3, 1));
    }
}
