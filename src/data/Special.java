/**
 * The special attacks (GameWorld.updateWorld, action 23 with param 5 to 8): the hero starts one with
 * key 1 when it holds a weapon of that level and a full ammo bar (Player.control). A chest in New
 * game's level gives such a weapon, and this class holds what the attacks spawn: the sequences of
 * the ring (type 11, param 5), the falling rocks (type 35, params 6 and 7) and the lightning's
 * sparks (type 300, param 8), and their sprites.
 */
class Special {
    /** The weapon the chest gives: item 98 + its level (Player.refreshEquipment); level 8, the lightning. */
    static final int WEAPON = 106;
    static final int CHEST = 300;
    /** Its name (the stage table's record, shown while the hero holds it up: action 13). */
    static final int NAME = 1290;

    /** In the top strip left of Combat's chests, straight above the hero's start. */
    static void add() {
        // At (48, 24). Flags 0x310 keep the chest on both sides of the effects toggle and make it
        // collide.
        Levels.add(1, new int[] {21, CHEST, 48, 24, 0x310, 20, WEAPON, 1});
    }

    static void texts() {
        MakeData.text(NAME, "Storm blade");
    }

    /**
     * GameWorld.itemRecords (the end of /scripts): a record of 13 bytes per item id, offset 0 its
     * name's string id; the hero reads the record of a weapon it is given (Player.onMessage 23).
     */
    static byte[] itemRecords() {
        // Sized to reach WEAPON's record: (106 + 1) x 13 = 1391 bytes. Every other record stays
        // zero.
        byte[] table = new byte[(WEAPON + 1) * 13];
        // The string id is little-endian: 1290 = 0x050A is written as 0x0A, then 0x05.
        table[WEAPON * 13] = (byte) NAME;
        table[WEAPON * 13 + 1] = (byte) (NAME >> 8);
        return table;
    }

    /** Sequences (state, animation, ms, speed, next state); Levels.Sequences. */
    static void sequences(Levels.Sequences s) {
        // Type 35 as it is created (Actor.handleEvent 3), then a rock of param 6 (59) or 7 (60):
        // falling down the view to its point (state 106, Actor.update), landing there as a spark
        // (102, sprite 11) that hits what it touches, then gone.
        s.sequence(57, new int[] {0, 0, 0, 0, -1});
        // Rocks of param 6 and param 7 share the same two steps.
        for (int id = 59; id <= 60; id++) {
            s.sequence(id,
                new int[] {106, 0, 0, 2048, -1},
                new int[] {102, 0, 250, 0, -2});
        }
        // Type 300, a hit of the hero's (Actor.createChild; param 8's lightning): a spark, then gone.
        // Sprite 11's frames have no reach box, so it touches nothing: the lightning's damage is
        // the hit at the action's end.
        s.sequence(98, new int[] {0, 0, 500, 0, -2});
        // Type 11 in param 5's ring: a piece that hits what its reach touches (state 556), then gone.
        s.sequence(131, new int[] {556, 0, 250, 0, -2});
    }

    /** /sprites records: 5 a rock, 30 a bolt of lightning (an effect, animation 7), 43 a ring piece. */
    static void sprites(MakeData.Out out) {
        // The rock is a 6x6 block standing on its position.
        byte[] rock = Story.standing(0xFF907050, 6, 6);
        MakeData.Sprite bolt = new MakeData.Sprite(MakeData.flatPng(0xFFFFFFA0, 3, 120)).module(0, 0, 3, 120)
            .part(0, -1, 0).frame(0, 1, -1, 0, 3, 120).aframe(0, 1).aframe(0, 1).aframe(0, 1);
        // Eight anims, so that animation 7 exists. Each runs aframes 0 to 2, showing frame 0 for
        // one tick each.
        for (int a = 0; a < 8; a++) {
            bolt.anim(0, 3);
        }
        // The piece's first box is its body, the second its reach (Actor.setAltFrameBounds).
        MakeData.Sprite piece = new MakeData.Sprite(MakeData.flatPng(0xFF60C0FF, 6, 6)).module(0, 0, 6, 6)
            .part(0, -3, -3).box(-3, -3, 6, 6).box(-6, -6, 12, 12).frame(0, 1, -3, -3, 6, 6, 2).aframe(0, 0).anim(0, 1);
        // The two arrays are read in step: sprites[i] is written under ids[i].
        byte[][] sprites = {rock, bolt.bytes(), piece.bytes()};
        int[] ids = {5, 30, 43};
        for (int i = 0; i < ids.length; i++) {
            out.u8(ids[i]).be32(sprites[i].length).bytes(sprites[i]);
        }
    }
}
