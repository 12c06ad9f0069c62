import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class PlayLevelTest {
    /** Both tests play the first level; the first of them to run starts it. */
    private static Player hero() throws Exception {
        // Either test may run first, and the second one carries on in the same level.
        if (GameWorld.screenState != 2) {
            GameHarness.newGame();
        }
        GameHarness.frames(5);
        return GameWorld.player;
    }

    @Test
    public void newGameLoadsTheFirstLevelWhereTheHeroWalksByTheKeysUntilAWallStopsIt() throws Exception {
        Player hero = hero();
        assertEquals(1, GameWorld.phase);
        assertEquals(1, hero.type);
        int x = hero.posX, y = hero.posY;
        // Four frames of down move only y, and heading becomes 90. Left later gives 180.
        GameHarness.hold(GameHarness.DOWN, 4);
        assertEquals(x, hero.posX);
        assertTrue(hero.posY > y);
        assertEquals(90, hero.heading);
        // The pillar's left side is at x 96: the hero's box (4 pixels either side) stops there,
        // however long the key is held, and the camera has followed it right.
        GameHarness.hold(GameHarness.RIGHT, 40);
        int stopped = hero.posX;
        // The hero's box edge is 4 pixels right of its pixel x, so that edge stops in 91 to 96.
        assertTrue(stopped > x && (stopped >> 8) + 4 <= 96 && (stopped >> 8) + 4 > 90);
        GameHarness.hold(GameHarness.RIGHT, 10);
        assertEquals(stopped, hero.posX);
        assertTrue(GameWorld.cameraX > 0);
        GameHarness.hold(GameHarness.LEFT, 4);
        assertTrue(hero.posX < stopped);
        assertEquals(180, hero.heading);
    }

    @Test
    public void fireAttacksOrLiftsWhatIsInFrontWhichTheHeroThenCarriesAndThrows() throws Exception {
        Player hero = hero();
        // One frame of down faces the hero down before fire.
        GameHarness.hold(GameHarness.DOWN, 1);
        GameHarness.canvas().keyPressed(GameHarness.FIRE);
        GameHarness.frames(2);
        // State 201 lasts while fire is held and ends within 6 frames after release.
        assertEquals(201, hero.state);
        GameHarness.canvas().keyReleased(GameHarness.FIRE);
        GameHarness.frames(6);
        assertEquals(0, hero.state);
        // The pot (type 37) of New game's level (Levels.POT): the hero walks up to it from above.
        Actor pot = (Actor) GameWorld.findEntity(400);
        assertEquals(0, pot.state);
        // The walks stop against the pot after 5 frames without moving, not on its exact pixels.
        GameHarness.walk(pot.posX < hero.posX ? GameHarness.LEFT : GameHarness.RIGHT, pot.posX >> 8);
        GameHarness.walk(GameHarness.DOWN, pot.posY >> 8);
        GameHarness.tap(GameHarness.FIRE);
        assertSame(pot, hero.carriedActor);
        assertEquals(128, hero.state);
        GameHarness.hold(GameHarness.LEFT, 3);
        // While carried, the pot keeps the hero's x.
        assertEquals(hero.posX, pot.posX);
        assertTrue(pot.height > 0);
        int from = pot.posX;
        // Held two frames as tap holds it, and checked at once: the hop lasts 6 ticks.
        GameHarness.canvas().keyPressed(GameHarness.FIRE);
        GameHarness.frames(2);
        GameHarness.canvas().keyReleased(GameHarness.FIRE);
        assertEquals(null, hero.carriedActor);
        assertEquals(8, pot.state);
        // The pot is thrown along the hero's heading, 180, which came from holding left.
        assertEquals(180, pot.heading);
        assertNotEquals(128, hero.state);
        // It flies left in a hop, lands and stands again.
        GameHarness.frames(10);
        assertEquals(0, pot.state);
        assertEquals(0, pot.height);
        assertTrue(pot.posX < from);
    }
}
