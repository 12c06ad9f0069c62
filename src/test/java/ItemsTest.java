import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Items in phase 1 (Combat): chests, the item ring, the shop's keepers, the status and stat
 * screens. The level is started through the level select at step 5 (phase 1 again), where the
 * status key works (not at step 0, New game's).
 */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    /**
     * Indexes into GameWorld.variables: potion count and gold.
     */
    static final int POTION = 230, GOLD = 210;

    /** Walks along the top strip to x, faces up and fires at what stands there. */
    static void fireAt(int x) throws Exception {
        // The direction is chosen from the hero's current pixel x.
        GameHarness.walk(x < GameWorld.player.posX >> 8 ? GameHarness.LEFT : GameHarness.RIGHT, x);
        // Target 0 is never passed, so the walk goes up until the hero has not moved for 5 frames.
        GameHarness.walk(GameHarness.UP, 0);
        GameHarness.tap(GameHarness.FIRE);
    }

    /**
     * assertEquals(int, row()) compares a boxed Integer, so this works only while subScreen is an
     * int field.
     */
    static Object row() throws Exception {
        return GameHarness.field("subScreen");
    }

    @Test
    public void aChestGivesAPotionWhichTheItemRingUsesToHeal() throws Exception {
        GameHarness.toMenu(false);
        GameHarness.levelSelect();
        // Five presses of down choose step 5 of the level select.
        for (int i = 0; i < 5; i++) {
            GameHarness.tap(GameHarness.DOWN);
        }
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(2);
        GameHarness.frames(5);
        Player hero = GameWorld.player;
        fireAt(64);
        // The hero holds it up while action 13 names it.
        assertEquals(1, GameWorld.variables[POTION]);
        assertEquals(13, GameWorld.actionType);
        assertEquals(131, hero.state);
        assertEquals(POTION, Player.heldUpItem);
        // Hurt (by hand), the hero opens the ring with key 3 and uses the potion.
        hero.health = 5;
        GameHarness.tap('3');
        assertEquals(3, GameWorld.screenState);
        assertEquals(12, row());
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(2, GameWorld.screenState);
        assertEquals(0, GameWorld.variables[POTION]);
        assertEquals(GameWorld.variables[206], hero.health);
        assertNotNull(hero.effectActor);
        // It shows above the hero for a second.
        GameHarness.frames(15);
        assertEquals(0, hero.state);
    }

    @Test
    public void bBuyingWithTooLittleGoldShowsAMessageAndChangesNothing() throws Exception {
        // The tests run in name order and carry on from each other: here the hero starts where
        // test a left it, with no gold.
        fireAt(120);
        assertEquals(3, GameWorld.screenState);
        assertEquals(1, row());
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(21, row());
        // Gold and potions are still 0 after the refused buy.
        assertEquals(0, GameWorld.variables[GOLD]);
        assertEquals(0, GameWorld.variables[POTION]);
        GameHarness.tap(GameHarness.LEFT);
        assertEquals(1, row());
        GameHarness.tap(GameHarness.LEFT_SOFT);
        assertEquals(2, GameWorld.screenState);
    }

    @Test
    public void cTheShopSellsAPotionForGoldAndBuysItBack() throws Exception {
        fireAt(80);
        // The chest at x 80 gives 100 gold.
        assertEquals(100, GameWorld.variables[GOLD]);
        // The base price is cut to 80% when effectsOn, with integer division. For example, a base
        // of 50 costs 40, or 50 without effectsOn.
        int price = GameWorld.itemTable[0][2] * (GameWorld.effectsOn ? 8 : 10) / 10;
        fireAt(120);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(2, row());
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(1, row());
        assertEquals(1, GameWorld.variables[POTION]);
        assertEquals(100 - price, GameWorld.variables[GOLD]);
        GameHarness.tap(GameHarness.LEFT_SOFT);
        // The other keeper buys it back for a fifth of the price; with nothing left to sell, the
        // shop closes.
        fireAt(136);
        assertEquals(1, row());
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(0, GameWorld.variables[POTION]);
        // The buy-back is a fifth of the price, rounded down. For a price of 40: 100 - 40 + 8 =
        // 68.
        assertEquals(100 - price + price / 5, GameWorld.variables[GOLD]);
        assertEquals(2, GameWorld.screenState);
    }

    @Test
    public void dTheStatusKeyShowsTheStatusScreenWhichBackCloses() throws Exception {
        GameHarness.tap(GameHarness.RIGHT_SOFT);
        assertEquals(3, GameWorld.screenState);
        assertEquals(13, row());
        GameHarness.tap(GameHarness.LEFT_SOFT);
        assertEquals(2, GameWorld.screenState);
    }

    @Test
    public void eAMagicLevelFromAChestShowsTheLevelUpThenTheStatScreen() throws Exception {
        fireAt(96);
        assertEquals(1, GameWorld.variables[212]);
        assertEquals(212, Player.lastStatIndex);
        assertEquals(20, row());
        // Row 20 shows the level up; 40 frames later it has moved on to the stat screen, row 10.
        GameHarness.frames(40);
        assertEquals(10, row());
        GameHarness.frames(20);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(2, GameWorld.screenState);
        // Closing the stat screen resets lastStatIndex to 0.
        assertEquals(0, Player.lastStatIndex);
    }
}
