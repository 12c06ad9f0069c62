import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Fights in New game's level: the enemy of type 10 in the room's right part (Combat). */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    static Unit enemy() {
        for (int i = 0; i < GameWorld.entityCount; i++) {
            if (GameWorld.entities[i].type == 10) {
                return (Unit) GameWorld.entities[i];
            }
        }
        return null;
    }

    static boolean fighting(Unit enemy) {
        return enemy.state == 1 || enemy.state == 4 || enemy.state == 5;
    }

    /** Walks along the longer way to the enemy, as far as it is. */
    static void approach() throws Exception {
        Unit enemy = enemy();
        int dx = enemy.posX - GameWorld.player.posX, dy = enemy.posY - GameWorld.player.posY;
        if (Math.abs(dx) > Math.abs(dy)) {
            GameHarness.walk(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, enemy.posX >> 8);
        } else {
            GameHarness.walk(dy > 0 ? GameHarness.DOWN : GameHarness.UP, enemy.posY >> 8);
        }
    }

    /** Above the pillar into the right part, then towards the enemy until it has seen the hero. */
    static void meetTheEnemy() throws Exception {
        GameHarness.walk(GameHarness.UP, 40);
        GameHarness.walk(GameHarness.RIGHT, 200);
        for (int i = 0; i < 20 && !fighting(enemy()); i++) {
            approach();
        }
    }

    /**
     * Methods run in name order (a, aa, b) and share one game. aa starts where a's continue left
     * it, and b starts after aa's restore.
     */
    @Test
    public void aTheEnemyChasesAndHitsTheHeroUntilItDiesThenContinueReloadsTheSave() throws Exception {
        GameHarness.newGame();
        Player hero = GameWorld.player;
        int full = hero.health;
        meetTheEnemy();
        // It hits the hero (which walks back to it whenever a hit has thrown it out of its way)
        // until the hero has died and the game asks to continue.
        boolean hit = false;
        // A wall-clock limit, so a fight that stalls fails instead of hanging.
        long limit = System.currentTimeMillis() + 60000;
        while (GameWorld.screenState != 10 && System.currentTimeMillis() < limit) {
            if (fighting(enemy())) {
                GameHarness.frames(1);
            } else {
                // A hit can push the hero out of reach, so it walks back.
                approach();
            }
            if (!hit && hero.health < full) {
                hit = true;
                // The first damage must come while the enemy is fighting.
                assertTrue(fighting(enemy()));
            }
        }
        assertTrue(hit);
        assertEquals(10, GameWorld.screenState);
        assertEquals(0, hero.health);
        assertEquals(6, hero.state);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(2);
        // Continue brings back the save, with health at the maximum in 206.
        assertEquals(GameWorld.variables[206], hero.health);
        assertTrue(hero.health > 0);
        assertEquals(0, hero.state);
    }

    @Test
    public void aaWithTheLevelFiveWeaponAndDefenceOneTheHeroStillTakesTheEnemysHits() throws Exception {
        Player hero = GameWorld.player;
        int defence = GameWorld.variables[204];
        // Weapon 103 (level 5) halves the hero's defence, which divides the damage.
        GameWorld.variables[216] = 103;
        GameWorld.variables[204] = 1;
        hero.refreshEquipment();
        int full = hero.health;
        meetTheEnemy();
        // Waits up to 200 frames for a hit.
        for (int i = 0; i < 200 && hero.health == full; i++) {
            GameHarness.frames(1);
        }
        assertTrue(hero.health < full);
        // Restores weapon, defence and health, so b fights with no weapon and a full bar.
        GameWorld.variables[216] = 0;
        GameWorld.variables[204] = defence;
        hero.refreshEquipment();
        hero.health = full;
    }

    @Test
    public void bTheHerosHitsLowerTheEnemysHealthAndKillItForGoldAndALevel() throws Exception {
        Player hero = GameWorld.player;
        meetTheEnemy();
        Unit enemy = enemy();
        int full = enemy.health, first = full;
        // Turning to it (a press of its way) and firing, until it dies.
        for (int i = 0; i < 60 && enemy.health > 0; i++) {
            int dx = enemy.posX - hero.posX, dy = enemy.posY - hero.posY;
            GameHarness.tap(Math.abs(dx) > Math.abs(dy) ? dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT
                : dy > 0 ? GameHarness.DOWN : GameHarness.UP);
            GameHarness.tap(GameHarness.FIRE);
            // first holds the enemy's health after the first hit that lands.
            if (first == full) {
                first = enemy.health;
            }
        }
        assertTrue(first < full);
        assertEquals(0, enemy.health);
        assertTrue(hero.health > 0);
        // Dead, it leaves gold where it stood and gives the hero experience: a level.
        GameHarness.waitState(3);
        // Overlay 20, the level-up scene that the experience opened.
        assertEquals(20, GameHarness.field("subScreen"));
        assertTrue(GameWorld.variables[200] > 0);
        Actor gold = null;
        for (int i = 0; i < GameWorld.activeEntities.size(); i++) {
            Entity e = (Entity) GameWorld.activeEntities.elementAt(i);
            if (e.type == 14) {
                gold = (Actor) e;
            }
        }
        // The gold's count names variable 210, the gold total.
        assertEquals(210, gold.count);
        assertTrue(gold.targetId > 0);
        assertEquals(-2, enemy.state);
    }
}
