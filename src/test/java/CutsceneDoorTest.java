import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The second step of levelOrder (phase 4, Story.phase4): its cutscene and its door. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CutsceneDoorTest {
    /**
     * Methods run in name order and share one game. b starts where a left the hero, and c starts
     * after b's return to map A.
     */
    @Test
    public void aTheCutsceneAtTheLevelsStartPlaysUntilZeroSkipsItsRest() throws Exception {
        GameHarness.toMenu(false);
        GameHarness.levelSelect();
        // Down then fire picks the second entry.
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitState(2);
        assertEquals(4, GameWorld.phase);
        // The zone under the hero starts it: the letterbox (camera mode 1), the iris opening on
        // the hero (action 19), the hero in the cutscene's hands.
        GameHarness.frames(2);
        assertEquals(1, GameWorld.cameraMode);
        assertEquals(19, GameWorld.actionType);
        assertTrue((GameWorld.player.flags & 0x40000000) != 0);
        // Frame 45: the hero has walked to (64, 96), the camera has panned to (96, 0), a text.
        for (int i = 0; i < 80 && GameWorld.actionType != 6; i++) {
            GameHarness.frames(1);
        }
        assertEquals(6, GameWorld.actionType);
        assertEquals(64, GameWorld.player.posX >> 8);
        assertTrue(GameWorld.cameraX > 80 && GameWorld.cameraY < 8);
        GameHarness.frames(10);
        // Fire closes the text.
        GameHarness.tap(GameHarness.FIRE);
        // The camera goes back; '0' skips the rest: the cutscene ends and gives the hero back.
        assertEquals(1, GameWorld.cameraMode);
        assertTrue(GameWorld.cameraX < 80);
        GameHarness.tap('0');
        assertTrue(GameWorld.cameraMode != 1);
        // The script slot holds -2 once the rest is skipped.
        assertEquals(-2, GameWorld.scriptPositions[0]);
        assertEquals(0, GameWorld.player.flags & 0x40000000);
    }

    @Test
    public void bTheDoorAtTheTopFadesToMapBAndItsDoorLeadsBack() throws Exception {
        // The door (type 40) above the hero: a fade in (action 4), the swap, a fade out (5).
        GameHarness.canvas().keyPressed(GameHarness.UP);
        for (int i = 0; i < 60 && GameWorld.actionType != 4; i++) {
            GameHarness.frames(1);
        }
        GameHarness.canvas().keyReleased(GameHarness.UP);
        assertEquals(4, GameWorld.actionType);
        assertEquals(false, GameHarness.field("secondMapActive"));
        for (int i = 0; i < 20 && GameHarness.field("secondMapActive").equals(false); i++) {
            GameHarness.frames(1);
        }
        // Checked one frame after the swap is first seen.
        GameHarness.frames(1);
        assertEquals(true, GameHarness.field("secondMapActive"));
        assertEquals(5, GameWorld.actionType);
        assertEquals(1, GameWorld.variables[53]);
        // Map B lies right of map A: the hero stands above its door, 5 pixels past it.
        assertEquals(256 + 64, GameWorld.player.posX >> 8);
        assertEquals(176 - 5, GameWorld.player.posY >> 8);
        GameHarness.frames(10);
        // Down onto map B's door at the bottom.
        GameHarness.walk(GameHarness.DOWN, 190);
        for (int i = 0; i < 20 && GameWorld.actionType != 0; i++) {
            GameHarness.frames(1);
        }
        assertEquals(false, GameHarness.field("secondMapActive"));
        // An x below 256 is back on map A.
        assertTrue(GameWorld.player.posX >> 8 < 256);
    }

    @Test
    public void cADoorWithNoTargetButAPlaceTakesTheHeroThereOnTheSameMap() throws Exception {
        // Door A without its target door (params[5]) and with a place in pixels (params[9], [10]).
        Entity door = GameWorld.findEntity(206);
        door.params[5] = 0;
        door.params[9] = 64;
        door.params[10] = 96;
        GameHarness.canvas().keyPressed(GameHarness.UP);
        for (int i = 0; i < 60 && GameWorld.actionType != 4; i++) {
            GameHarness.frames(1);
        }
        GameHarness.canvas().keyReleased(GameHarness.UP);
        for (int i = 0; i < 40 && GameWorld.actionType != 0; i++) {
            GameHarness.frames(1);
        }
        assertEquals(0, GameWorld.actionType);
        // There, then 5 pixels on up, as past a target door.
        assertEquals(64, GameWorld.player.posX >> 8);
        assertEquals(96 - 5, GameWorld.player.posY >> 8);
        assertEquals(false, GameHarness.field("secondMapActive"));
    }
}
