import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The special attacks (GameWorld.updateWorld, action 23): key 1 with the weapon of the chest (Special). */
@RunWith(InGame.class)
public class SpecialAttackTest {
    /** Chance that always rolls the middle: a hit neither misses nor doubles. */
    static class Even extends Random {
        public int nextInt() {
            return 49;
        }
    }

    @Test
    public void keyOneWithTheStormBladeAndAFullBarSpendsItOnALightningThatHitsTheEnemyInViewAtItsEnd() throws Exception {
        GameHarness.newGame();
        GameHarness.frames(5);
        Player hero = GameWorld.player;
        // The chest above the start gives the weapon of level 8; the hero holds it up, then has it.
        GameHarness.walk(GameHarness.UP, 0);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(13, GameWorld.actionType);
        // The panel ignores fire before its tick 10.
        GameHarness.frames(10);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(106, GameWorld.variables[216]);
        assertEquals(8, Player.weaponLevel);
        GameHarness.walk(GameHarness.DOWN, 40);
        CombatTest.meetTheEnemy();
        Unit enemy = CombatTest.enemy();
        int full = enemy.health;
        // A full bar: ammo equals variables[207], which must be above 0.
        assertTrue(GameWorld.variables[207] > 0);
        assertEquals(GameWorld.variables[207], hero.ammo);
        // The random source is set after meeting the enemy, so only rolls from here on are fixed.
        GameWorld.random = new Even();
        // A hit of the enemy's may have the hero reeling when the key comes.
        for (int i = 0; i < 5 && GameWorld.actionType != 23; i++) {
            GameHarness.tap('1');
        }
        assertEquals(23, GameWorld.actionType);
        assertEquals(8, GameHarness.field("actionParam"));
        assertEquals(149, hero.state);
        assertEquals(0, hero.ammo);
        // The enemy must be in view and unhurt when the lightning starts.
        assertTrue(Entity.intersects(enemy.getBounds(), GameWorld.bounds));
        assertEquals(full, enemy.health);
        // It lasts 3500 ms (43 ticks), then the enemy takes the lightning and the hero is free.
        for (int i = 0; i < 60 && GameWorld.actionType == 23; i++) {
            GameHarness.frames(1);
        }
        assertEquals(0, GameWorld.actionType);
        assertTrue(enemy.health < full);
        // The hero needs two more frames to leave state 149 for 0.
        GameHarness.frames(2);
        assertEquals(0, hero.state);
    }
}
