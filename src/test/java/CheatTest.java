import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The cheat's free move (action 7) in New game's level, with the menu's cheat code on. */
@RunWith(InGame.class)
public class CheatTest {
    @Test
    public void starFreesTheHeroThroughWallsAndTheDigitsGiveGoldLevelsAndKill() throws Exception {
        GameHarness.toMenu(false);
        // Fire on the first entry of the level select starts New game's level; state 2 is play.
        GameHarness.levelSelect();
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(2);
        Player hero = GameWorld.player;
        // '*' switches the free move on here, and off again at the end.
        GameHarness.tap('*');
        assertEquals(7, GameWorld.actionType);
        // 6 pixels a frame, through the pillar right of the start, until the enemy is in view.
        GameHarness.hold(GameHarness.RIGHT, 20);
        assertTrue(hero.posX >> 8 > 150);
        // The row does not change on a move to the right.
        assertEquals(96, hero.posY >> 8);
        int gold = GameWorld.variables[210];
        GameHarness.tap('3');
        assertEquals(gold + 10000, GameWorld.variables[210]);
        GameHarness.tap('7');
        assertEquals(true, GameHarness.field("invertView"));
        GameHarness.tap('7');
        assertEquals(false, GameHarness.field("invertView"));
        // The last entity of type 10 is the one taken.
        Unit enemy = null;
        for (int i = 0; i < GameWorld.entityCount; i++) {
            if (GameWorld.entities[i].type == 10) {
                enemy = (Unit) GameWorld.entities[i];
            }
        }
        GameHarness.tap('#');
        assertEquals(0, enemy.health);
        // '1': ten levels (the level-up screen shows, then the free move goes on).
        GameHarness.tap('1');
        assertEquals(10, GameWorld.variables[200]);
        // Waits for the level-up screen to close before checking the free move.
        GameHarness.waitState(2);
        assertEquals(7, GameWorld.actionType);
        GameHarness.tap('*');
        assertEquals(0, GameWorld.actionType);
    }
}
