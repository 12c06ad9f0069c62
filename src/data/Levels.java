import java.util.ArrayList;

/**
 * The levels and what the hero needs to play them: /d1 (phases up to 4), /d2 (up to 10) and /d3
 * (the rest), a record per phase that levelOrder names; the tilesets they name; /sprites, the
 * sprites a level streams; and the hero's part of /config (its default sprite, stats, sequence)
 * with the HUD's draw lists. A level is a map drawn in characters and a table of entities.
 */
class Levels {
    static final int HERO = 0xFF3060C0, FACE = 0xFFF0D0A0, BLADE = 0xFFE0E0E0, SHADOW = 0xFF202020;
    static final int HEART = 0xFFE03030, WALL = 0xFF707070;

    /** The phases levelOrder names (GameWorld.levelOrder). */
    static final int[] PHASES = {1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 19, 21, 22, 25, 33};

    /**
     * A room, 32 x 24 tiles of 8 pixels: '#' a wall, '.' floor. Walls round it and a pillar two
     * tiles wide right of the hero's start.
     */
    static final String[] ROOM = {
        "################################",
        "#..............................#",
        "#..............................#",
        "#..............................#",
        "#..............................#",
        "#..............................#",
        "#...........##.................#",
        "#...........##.................#",
        "#...........##.................#",
        "#...........##.................#",
        "#...........##.................#",
        "#...........##.................#",
        "#...........##.................#",
        "#...........##.................#",
        "#...........##.................#",
        "#...........##.................#",
        "#...........##.................#",
        "#...........##.................#",
        "#..............................#",
        "#..............................#",
        "#..............................#",
        "#..............................#",
        "#..............................#",
        "################################"};

    /**
     * The hero's record (GameWorld.loadLevel): type 1, index 1, at (48, 96) pixels; flags 0x300
     * keep it on both sides of the effects toggle (GameWorld.toggleEffects), 0x10 makes it
     * collide (Actor.alignToSurface); animation 8, standing facing down.
     */
    static final int[] HERO_START = {1, 1, 48, 96, 0x310, 8};

    /**
     * A pot (type 37) that the hero lifts, carries and throws (Player.act), on the open floor
     * below and right of its start; it draws with sprite 46 and runs sequence 91.
     */
    static final int[] POT = {37, 400, 80, 128, 0x310, 0};
    static final int POT_SPRITE = 46;

    /** Entity records the jobs add to a phase (add), after the hero's. */
    static java.util.HashMap<Integer, ArrayList<int[]>> added = new java.util.HashMap<Integer, ArrayList<int[]>>();

    /** A phase's cutscene block, its strings (ids below 1000) and its map B, as the jobs give them. */
    static java.util.HashMap<Integer, byte[]> cutscenes = new java.util.HashMap<Integer, byte[]>();
    static java.util.HashMap<Integer, String[]> strings = new java.util.HashMap<Integer, String[]>();
    static java.util.HashMap<Integer, String[]> mapsB = new java.util.HashMap<Integer, String[]>();

    /**
     * The first record added to a phase brings the hero's in ahead of it, so the hero is entity 0
     * of every phase with records.
     */
    static void add(int phase, int[] record) {
        if (!added.containsKey(phase)) {
            added.put(phase, new ArrayList<int[]>());
            added.get(phase).add(HERO_START);
        }
        added.get(phase).add(record);
    }

    /** Writes the level files, their tilesets and /sprites. */
    static void write() throws Exception {
        SaveData.add();
        Combat.add();
        Story.add();
        Special.add();
        // This runs after the jobs, so the pot is phase 1's last entity.
        add(1, POT);
        MakeData.Out[] files = {new MakeData.Out(), new MakeData.Out(), new MakeData.Out()};
        for (int phase : PHASES) {
            String tiles = "/tiles" + phase;
            // A phase nothing was added to holds the hero alone.
            int[][] entities = added.containsKey(phase) ? added.get(phase).toArray(new int[0][]) : new int[][] {HERO_START};
            byte[] record = level(phase, ROOM, tiles, entities);
            // Phases up to 4 go to /d1, 5-10 to /d2 and the rest to /d3. Each record is the phase
            // byte, a big-endian length, then the level.
            files[phase <= 4 ? 0 : phase <= 10 ? 1 : 2].u8(phase).be32(record.length).bytes(record);
            // A floor colour of its own for each phase.
            MakeData.save(tiles, MakeData.pack(tileset(0xFF303030 | phase * 0x0B1D37 & 0x7F7F7F)));
            if (mapsB.containsKey(phase)) {
                // Map B masks with 0x3F over 0x20, so its floor is darker than map A's.
                MakeData.save(tiles + "b", MakeData.pack(tileset(0xFF202020 | phase * 0x0B1D37 & 0x3F3F3F)));
            }
        }
        for (int i = 0; i < 3; i++) {
            MakeData.save("/d" + (i + 1), MakeData.pack(files[i].toByteArray()));
        }
        // /sprites: records as in /sprites8; a level loads those its entities use (GameWorld
        // loadLevelStep): the hero (0), its shadow (15) and the pot.
        // 245 animations cover the ids that code asks of sprite 0; its attack is 27 to 29.
        byte[] hero = figure(HERO, 27, 245), shadow = shadow(), pot = Story.standing(0xFFB06030, 6, 6);
        MakeData.Out sprites = new MakeData.Out().u8(0).be32(hero.length).bytes(hero)
            .u8(15).be32(shadow.length).bytes(shadow).u8(POT_SPRITE).be32(pot.length).bytes(pot);
        Combat.sprites(sprites);
        Story.sprites(sprites);
        Special.sprites(sprites);
        // The 0xFF after the last record ends the list, so every sprite record must be added
        // before it.
        MakeData.save("/sprites", MakeData.pack(sprites.u8(-1).toByteArray()));
    }

    /**
     * A level record after its phase and length (GameWorld.loadLevelStep cases 4 to 14): the
     * entity block (a count of LE shorts per entity: type, index, x, y, flags, animation, more
     * params), the cutscene block (a count: none unless the phase has one), the level's strings,
     * map A, a skipped byte, and map B (a flag, then as map A) if the phase has one.
     */
    static byte[] level(int phase, String[] map, String tiles, int[][] entities) {
        MakeData.Out block = new MakeData.Out();
        for (int[] e : entities) {
            // The count is one byte, so an entity holds at most 255 values. Each value is written
            // as a 16-bit LE short, so -1 goes out as 0xFFFF.
            block.u8(e.length);
            for (int v : e) {
                block.le16(v);
            }
        }
        MakeData.Out out = new MakeData.Out();
        out.be32(block.size()).bytes(block.toByteArray());
        // One zero byte is a cutscene count of 0.
        byte[] cutscene = cutscenes.containsKey(phase) ? cutscenes.get(phase) : new byte[1];
        out.be32(cutscene.length).bytes(cutscene);
        out.bytes(MakeData.stringTable(strings.containsKey(phase) ? strings.get(phase) : new String[0]));
        map(out, map, tiles);
        out.u8(0);
        if (mapsB.containsKey(phase)) {
            out.u8(1);
            map(out, mapsB.get(phase), tiles + "b");
        } else {
            out.u8(0);
        }
        return out.toByteArray();
    }

    /** A map inline (mode 0): both tile layers, their flip bits, the tileset paths, the walk grid. */
    static void map(MakeData.Out out, String[] map, String tiles) {
        // The width comes from the first row, so every row needs that length; a shorter one throws
        // in charAt.
        int cols = map[0].length(), rows = map.length, n = cols * rows;
        byte[] layer0 = new byte[n], layer1 = new byte[n], walk = new byte[n];
        // Tile 0 is floor and 1 a wall; 0xFF draws nothing. The walk grid has 0 (level ground)
        // and 31 (a wall: Actor.isBlockingTile; 30 would also stop the camera).
        for (int i = 0; i < n; i++) {
            boolean wall = map[i / cols].charAt(i % cols) == '#';
            layer0[i] = (byte) (wall ? 1 : 0);
            // 0xFF draws nothing, so the upper layer is empty.
            layer1[i] = (byte) 0xFF;
            walk[i] = (byte) (wall ? 31 : 0);
        }
        // Four tiles a byte, rounded up: 768 tiles take 192 bytes, all zero.
        byte[] flips = new byte[(n + 3) / 4];
        out.u8(0).le16(cols).le16(rows);
        out.be32(n).bytes(layer0).be32(flips.length).bytes(flips);
        utf(out, tiles);
        out.be32(n).bytes(layer1).be32(flips.length).bytes(flips);
        utf(out, tiles);
        out.be32(n).bytes(walk);
    }

    /** As DataOutputStream.writeUTF, for ASCII. */
    static void utf(MakeData.Out out, String s) {
        // The length is s.length(), which equals the byte count only for ASCII.
        out.be16(s.length()).bytes(s.getBytes());
    }

    /** A tileset (GameWorld.drawTile): frame 0 the floor, frame 1 a wall, each 8 x 8. */
    static byte[] tileset(int floor) {
        byte[] pixels = new byte[16 * 8];
        for (int i = 0; i < pixels.length; i++) {
            // Columns 0-7 of each 16-pixel row are the floor colour and columns 8-15 the wall.
            pixels[i] = (byte) (i % 16 < 8 ? 0 : 1);
        }
        return new MakeData.Sprite(MakeData.png(16, 8, new int[] {floor, WALL}, pixels))
            .module(0, 0, 8, 8).module(8, 0, 8, 8).part(0, 0, 0).part(1, 0, 0)
            .frame(0, 1, 0, 0, 8, 8).frame(1, 1, 0, 0, 8, 8).aframe(0, 0).anim(0, 1).bytes();
    }

    /**
     * A figure: the hero (sprite 0), the enemy and the keepers (Combat). A body 10 x 14 standing
     * on its position with a face mark up, sideways or down (frames 0 to 2), and the same with a
     * blade (frames 3 to 5, the attack). Each frame's first box is the body; an attack frame's
     * second is the blade's reach, which the attack hits with (Actor.notifyMatching). Animation a
     * shows frame a % 3, as Actor.setHeadingAnimation picks a triplet's first for up, second for sideways
     * (mirrored for left) and third for down; the attack's triplet (attack to attack + 2) shows
     * the frames with the blade.
     */
    static byte[] figure(int color, int attack, int anims) {
        // The sheet: body, face mark, blade across, blade upright.
        int w = 24, h = 14;
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = 0;
                // Columns 0-9 are the body, and columns 10-13 over rows 0-3 the face mark. From
                // column 14, rows 0-2 are the crossing blade, and columns 14-16 over rows 3-12 the
                // upright one. Index 0 is colour 0, fully clear.
                if (x < 10) {
                    c = 1;
                } else if (x < 14 && y < 4) {
                    c = 2;
                } else if (x >= 14 && y < 3 || x >= 14 && x < 17 && y >= 3 && y < 13) {
                    c = 3;
                }
                pixels[y * w + x] = (byte) c;
            }
        }
        MakeData.Sprite s = new MakeData.Sprite(MakeData.png(w, h, new int[] {0, color, FACE, BLADE}, pixels))
            .module(0, 0, 10, 14).module(10, 0, 4, 4).module(14, 0, 10, 3).module(14, 3, 3, 10);
        int[][] marks = {{-2, -14}, {1, -12}, {-2, -7}};
        // Each entry is module, x, y per heading. Up puts the upright blade from -24 to -14 over
        // the head. Sideways puts the crossing blade from x 5 to 15 at the side. Down puts the
        // upright blade from 0 to 10 below the feet.
        int[][] blades = {{3, -1, -24}, {2, 5, -9}, {3, -1, 0}};
        for (int f = 0; f < 6; f++) {
            s.part(0, -5, -14).part(1, marks[f % 3][0], marks[f % 3][1]);
            if (f >= 3) {
                s.part(blades[f % 3][0], blades[f % 3][1], blades[f % 3][2]);
            }
        }
        int[][] reach = {{-6, -16, 12, 13}, {3, -6, 12, 10}, {-6, 3, 12, 13}};
        for (int f = 0; f < 6; f++) {
            // The first box, 8 x 6 around the feet, is the body's. Every frame adds it first, so
            // the body box always comes before the blade's.
            s.box(-4, -3, 8, 6);
            if (f >= 3) {
                s.box(reach[f % 3][0], reach[f % 3][1], reach[f % 3][2], reach[f % 3][3]);
            }
        }
        // Each attack frame's extent takes in its blade: up reaches y -24, sideways x 15, and down
        // y 10.
        int[][] extent = {{-5, -24, 10, 24}, {-5, -14, 20, 14}, {-5, -14, 10, 24}};
        for (int f = 0; f < 6; f++) {
            if (f < 3) {
                // Frames 0-2 take two parts each (0-1, 2-3, 4-5). Frames 3-5 take three each from
                // part 6 (6-8, 9-11, 12-14), matching the part loop. The last argument is the box
                // count, 1 or 2, and it must match the box loop.
                s.frame(f * 2, 2, -5, -14, 10, 14, 1);
            } else {
                int[] e = extent[f % 3];
                s.frame(6 + (f - 3) * 3, 3, e[0], e[1], e[2], e[3], 2);
            }
            s.aframe(f, 0);
        }
        for (int a = 0; a < anims; a++) {
            // For the hero (attack 27), animation 28 shows frame 4, the sideways blade. Animation
            // 30 shows 30 % 3 = 0, facing up without a blade.
            s.anim(a >= attack && a < attack + 3 ? a - attack + 3 : a % 3, 1);
        }
        return s.bytes();
    }

    /** The shadow, sprite 15 (Entity.drawEntity draws its animation 2 under sprite 0). */
    static byte[] shadow() {
        // The part and frame at -4, -2 centre the 8 x 3 shadow on the position.
        MakeData.Sprite s = new MakeData.Sprite(MakeData.flatPng(SHADOW, 8, 3)).module(0, 0, 8, 3)
            .part(0, -4, -2).frame(0, 1, -4, -2, 8, 3).aframe(0, 0);
        // There are 16 animations, all the same frame, so animation 2 exists.
        for (int a = 0; a < 16; a++) {
            s.anim(0, 1);
        }
        return s.bytes();
    }

    /** defaultSpriteIds: the default sprite of each entity type, -1 for none. The hero (1) draws with 0. */
    static byte[] defaultSprites() {
        // Types up to 104 (the save point, SaveData) look theirs up here.
        byte[] sprites = new byte[105];
        java.util.Arrays.fill(sprites, (byte) -1);
        sprites[1] = 0;
        sprites[37] = POT_SPRITE;
        Combat.defaultSprites(sprites);
        Story.defaultSprites(sprites);
        return sprites;
    }

    /**
     * The Actor tables of /config: levelStats (stats by level), levelRanges (each phase's range of
     * levels), typeStats (each type's scaling of those stats), then the sequences.
     */
    static void actorTables(MakeData.Out out) {
        // Levels 0 to 40 (the hero stops at 40). Columns: 1 the power of actors that are not
        // units, 2 attack, 3 defence, 4 agility (Actor.calculateDamage), 5 the hero's most ammo,
        // 6 the damage of attackers that are not units, 7 the most health (getMaxHealth), 9
        // the hero's power, 10 the experience to the next level, 12 the gold of a unit's drop.
        int[][] stats = new int[41][];
        for (int l = 0; l <= 40; l++) {
            // Level 0 has attack 10, health 30, 20 experience to the next level and gold 5. Level
            // 40 has attack 90, health 270, 420 experience and gold 45.
            stats[l] = new int[] {l, 10 + 2 * l, 10 + 2 * l, 10 + 2 * l, 10 + l, 20 + 2 * l, 4 + l,
                30 + 6 * l, 0, 10 + l, 20 + 10 * l, 0, 5 + l};
        }
        table(out, stats);
        // 33 rows, every one the full range 0 to 40.
        int[][] range = new int[33][];
        for (int p = 0; p < 33; p++) {
            range[p] = new int[] {0, 40};
        }
        table(out, range);
        // A row: type, key (Actor.findTypeStats), a fixed level (0: none), the scale (256 = 1) of
        // columns 6, 2, 3, 4, 7 and 12, 3 unused columns, then the percent chances of a unit's
        // three kinds of drop. Row 0 also serves every type without a row.
        ArrayList<int[]> types = new ArrayList<int[]>();
        // Row 0 is the hero: key 0, no fixed level, every scale 256 (times 1), no drops.
        types.add(new int[] {1, 0, 0, 256, 256, 256, 256, 256, 256, 0, 0, 0, 0, 0, 0});
        Combat.typeRows(types);
        // table takes the column count from row 0, so every row, Combat's included, needs 15
        // values.
        table(out, types.toArray(new int[0][]));
        Sequences s = new Sequences();
        // The hero (Player): idle, walking, knocked back, dead, jumping, falling, talking,
        // carrying, throwing, holding up an item, using one, recoiling, attacking, and a special
        // attack (GameWorld.updateWorld 23, which counts from this state's start and ends by 3500).
        s.sequence(0,
            new int[] {0, 6, 0, 0, -1},
            new int[] {1, 9, 0, 512, -1},
            new int[] {5, 24, 250, 512, 0},
            new int[] {6, 24, 1500, 0, -1},
            new int[] {103, 6, 0, 0, -1},
            new int[] {104, 6, 0, 0, -1},
            new int[] {111, 6, 500, 0, 0},
            new int[] {128, 6, 0, 0, -1},
            new int[] {130, 21, 250, 0, 0},
            new int[] {131, 18, 500, 0, 0},
            new int[] {132, 18, 1000, 0, 0},
            new int[] {173, 24, 250, -256, 0},
            new int[] {201, 27, 250, 0, 0},
            new int[] {149, 27, 3500, 0, 0});
        // The pot (Actor.handleEvent 3 gives type 37 sequence 91): standing with its lift marker
        // (Actor.render) and carried, both state 0; thrown (8), a hop of 6 ticks (duration 32767,
        // Actor.updateMovement) 3 pixels a tick the way the hero faces, then standing again.
        s.sequence(91,
            new int[] {0, 0, 0, 0, -1},
            new int[] {8, 0, 32767, 768, 0});
        Combat.sequences(s);
        Story.sequences(s);
        Special.sequences(s);
        s.write(out);
    }

    /** A 2-D Actor table: BE rows, columns, then the values. */
    static void table(MakeData.Out out, int[][] rows) {
        // The column count comes from the first row, so there must be at least one row and all
        // must share that length.
        out.be16(rows.length).be16(rows[0].length);
        for (int[] row : rows) {
            for (int v : row) {
                out.be16(v);
            }
        }
    }

    /**
     * Actor.sequenceOffsets and Actor.sequenceData. An actor's sequenceId is its sequence; a sequence
     * is its entry count, then per entry state, animation (Actor.setHeadingAnimation), duration in ms (0
     * holds), speed and the state that follows (-1 none).
     */
    static class Sequences {
        ArrayList<Integer> offsets = new ArrayList<Integer>(), data = new ArrayList<Integer>();

        void sequence(int id, int[]... entries) {
            // Ids can come in any order, and ids never given keep -1. Giving an id twice points it
            // at the new data and leaves the old data in place.
            while (offsets.size() <= id) {
                offsets.add(-1);
            }
            // The offset counts values, not bytes. A sequence takes 1 + 5 per entry, so a
            // two-entry sequence at 0 puts the next one at 11.
            offsets.set(id, data.size());
            data.add(entries.length);
            for (int[] e : entries) {
                for (int v : e) {
                    data.add(v);
                }
            }
        }

        void write(MakeData.Out out) {
            // Everything is written as 16 bits, so -1 goes out as 0xFFFF and the data can hold at
            // most 65535 values.
            out.be16(offsets.size());
            for (int v : offsets) {
                out.be16(v);
            }
            out.be16(data.size());
            for (int v : data) {
                out.be16(v);
            }
        }
    }

    /**
     * The HUD (GameWorld.paintWorld). List 23 is the strip at the top, drawn into a 128 x 29
     * image: entry 0 takes the two values the code pushes (ammo then health, in percent) into the
     * bars; the code sets the animation of entry 3 (the heart icon: 1, or 49 at 20% health or
     * less) and the width of entry 7 (the score: variables[208] in percent of [209]); the numbers
     * are variables 201 (health), 202 (ammo) and 208. List 51 takes the value pushed after it
     * (33) as its icon's animation. List 43 flashes a frame while the hero is hit. Lists 45 and
     * 55 (over the world, and over the letterbox) are left out: this HUD has nothing there.
     */
    static void hudLists(MakeData.Lists l) {
        l.list(23,
            new int[] {100, 5, 5, 8, 5},
            new int[] {1, 0, 0},
            new int[] {4, 0, 0, 128, 29},
            new int[] {7, 19, 1, 0, 3, 3, 0},
            new int[] {1, 0xE0, 0x3030},
            new int[] {20, 12, 4, 40, 3, 100},
            new int[] {1, 0x40, 0x80FF},
            new int[] {20, 12, 20, 0, 2, 40},
            new int[] {20, 12, 12, 40, 3, 100},
            new int[] {18, 201, 56, 3, 20, 0, 0},
            new int[] {18, 202, 56, 11, 20, 0, 0},
            new int[] {18, 208, 56, 19, 20, 0, 0});
        l.list(51,
            new int[] {100, 1, 2},
            new int[] {7, 19, 0, 0, 120, 3, 0});
        l.list(43,
            new int[] {1, 0xFF, 0},
            new int[] {3, 0, 0, 127, 28});
    }
}
