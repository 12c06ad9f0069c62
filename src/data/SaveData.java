/**
 * Save and continue: an autosave point in New game's level (phase 1). A type 104 entity is a
 * rectangle (params x, y, flags, width, height, the heading the hero is saved with, -1 to keep
 * its own); the hero stepping into it while it is active saves the game once (Entity.update,
 * GameWorld.saveGame). A type 83 zone on it wakes it when the view reaches it
 * (GameWorld.updateSpawnPoints).
 */
class SaveData {
    /** The save point's entity index (of this job's range), just below the hero's start. */
    static final int SAVE_POINT = 1275;

    static void add() {
        // Index, x 40, y 128, flags 0, a 16x16 box, then -1 to keep the hero's heading.
        Levels.add(1, new int[] {104, SAVE_POINT, 40, 128, 0, 16, 16, -1});
        // The waking zone covers the same 16x16 box at the next index, 1276.
        Levels.add(1, new int[] {83, 1276, 40, 128, 0, 16, 16});
    }
}
