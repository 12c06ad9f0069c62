import java.util.ArrayList;

/**
 * Fights and items in phase 1 (the level New game loads): an enemy of type 10 that finds, chases
 * and attacks the hero (Unit) and drops gold and experience when it dies, chests of type 21 that
 * give an item, gold and a magic level (message 23), and two shop keepers of type 8 whose scripts
 * open the shop to buy (op 29) and to sell (op 30). Also what their screens need: the sprites, the
 * stats rows, the sequences, the strings, and the draw lists of the shop, the item ring, the
 * pickup panel, the status screen and the stat screen. Everything sits in the room's top strip and
 * right part, out of the hero's way from its start down and right to the pillar.
 */
class Combat {
    static final int ENEMY = 0xFFC03030, KEEPER = 0xFF30A040, SPARK = 0xFFFFE060, CORPSE = 0xFF606060;

    /** The script indexes (MakeData.script): the keepers'. */
    static int shopBuy, shopSell;

    /**
     * add() reads shopBuy and shopSell, so this has to run first. Until then both are 0, and the
     * keepers would carry script 0.
     */
    static void scripts() {
        // A line: trigger mask 1 (fire on the keeper), no condition, count 0, then op 29 (buy) or
        // op 30 (sell, when the hero holds an item).
        shopBuy = MakeData.script(new byte[] {1, 0, 0, 29});
        shopSell = MakeData.script(new byte[] {1, 0, 0, 30});
    }

    /**
     * Phase 1's entities (Levels.add; GameWorld.loadLevel: type, index, x, y, flags, animation,
     * more params). Flags 0x310 as the hero's: both sides of the effects toggle, and colliding. A
     * zone (type 83: x, y, flags, width, height) wakes what stands in it while the view is on it.
     */
    static void add() {
        // The top strip, right of the elder above the hero's start and above the pillar: chests
        // (params 4 and 5: the variable and the amount they give): a potion (slot 230), 100 gold
        // (210), a magic level (212); keepers (params 4-7 an area, 8 the kind (1: stands), 9 the
        // script, 12 the sprite, 13 no link, 14 the heading).
        Levels.add(1, new int[] {83, 101, 56, 8, 0, 96, 26});
        // Zone 101 spans x 56 to 152 and y 8 to 34, so the chests at y 24 and the keepers at x 120
        // and 136 all stand in it. Each chest starts on animation 20, the closed chest.
        Levels.add(1, new int[] {21, 102, 64, 24, 0x310, 20, 230, 1});
        Levels.add(1, new int[] {21, 103, 80, 24, 0x310, 20, 210, 100});
        Levels.add(1, new int[] {21, 104, 96, 24, 0x310, 20, 212, 1});
        // Array index is param + 2 here, so shopBuy lands at param 9 and sprite 3 at param 12.
        Levels.add(1, new int[] {8, 105, 120, 24, 0x310, 0, 0, 0, 0, 0, 1, shopBuy, 0, 0, 3, -1, 90});
        Levels.add(1, new int[] {8, 106, 136, 24, 0x310, 0, 0, 0, 0, 0, 1, shopSell, 0, 0, 3, -1, 90});
        // The right part, past the pillar: the enemy; params 4-7 its area (the whole right part),
        // 8 no carrier, 9 its stats key.
        Levels.add(1, new int[] {83, 107, 176, 8, 0, 72, 176});
        // Params 4-7 start at -36, -64 from (212, 72), which puts the area's corner at (176, 8),
        // the corner of zone 107. Param 9 is key 0, which selects the typeRows row {10, 0, ...}.
        Levels.add(1, new int[] {10, 100, 212, 72, 0x310, 0, -36, -64, 71, 175, 0, 0, 0, 0, 0});
    }

    /** defaultSpriteIds: the enemy (type 10) draws with sprite 2, the chests (21) with 18. */
    static void defaultSprites(byte[] sprites) {
        // Must match the ids that sprites() writes, 2 and 18.
        sprites[10] = 2;
        sprites[21] = 18;
    }

    /**
     * Actor.typeStats rows (Levels.actorTables): type 10 with the scales of the hero's row, but
     * half the damage (column 6), ten times the gold (column 12, which also sets the
     * experience it gives), and a drop that is always gold (columns 12-14: the chances of an item,
     * gold, gold).
     */
    static void typeRows(ArrayList<int[]> rows) {
        // Scales are in 256ths. 128 halves the damage and 2560 is ten times the gold, so a level 0
        // enemy (gold 5 + level) drops 50. The last three values 0, 100, 0 make every drop gold.
        rows.add(new int[] {10, 0, 0, 128, 256, 256, 256, 256, 2560, 0, 0, 0, 0, 100, 0});
    }

    /** Sequences (state, animation, ms, speed, next state); Levels.Sequences. */
    static void sequences(Levels.Sequences s) {
        // Type 8, the keepers: standing.
        s.sequence(25, new int[] {0, 0, 0, 0, -1});
        // Type 10 out of a fight: idle, then walking to a point of its area.
        s.sequence(33,
            new int[] {0, 0, 1000, 0, 2},
            new int[] {2, 0, 3000, 256, 0});
        // Type 10 in a fight: waiting, chasing, walking back, attacking (the blade, animations 3-5),
        // knocked back, dead (sprite 11's animation 20), then removed with its drop (-2).
        s.sequence(34,
            new int[] {0, 0, 500, 0, 1},
            new int[] {1, 0, 0, 384, -1},
            new int[] {2, 0, 3000, 256, 0},
            new int[] {4, 3, 300, 0, 1},
            new int[] {5, 6, 300, 512, 1},
            new int[] {6, 20, 800, 0, -2});
        // Type 14, a drop or a used item: keeps the animation it was given (-3).
        s.sequence(81, new int[] {0, -3, 0, 0, -1});
        // Type 21, a chest: closed, opened (7), open (9).
        s.sequence(86,
            new int[] {0, 20, 0, 0, -1},
            new int[] {7, 21, 0, 0, -1},
            new int[] {9, 21, 0, 0, -1});
    }

    /** /sprites records: 2 the enemy, 3 the keepers, 11 the hit sparks and the dead, 18 the items. */
    static void sprites(MakeData.Out out) {
        // Must line up with ids below. The figures' 9 animations reach animation 6, which sequence
        // 34 uses for knock-back. Attack 3 makes animations 3-5 the blade frames.
        byte[][] sprites = {Levels.figure(ENEMY, 3, 9), Levels.figure(KEEPER, 3, 9), effects(), items()};
        int[] ids = {2, 3, 11, 18};
        for (int i = 0; i < ids.length; i++) {
            // Same record shape as in Levels.write: the id byte, the big-endian length, then the
            // sprite.
            out.u8(ids[i]).be32(sprites[i].length).bytes(sprites[i]);
        }
    }

    /**
     * Sprite 11: a spark of three frames for the effects the code queues (hit sparks 11-14, ...;
     * GameWorld.updateEffects plays an animation once), and animation 20 the dead unit, held.
     */
    static byte[] effects() {
        // Palette index 0 is the spark and 1 the corpse. So module 0 (rows 0-2) is spark-coloured
        // and module 1 (rows 3-6) is the corpse.
        MakeData.Sprite s = new MakeData.Sprite(MakeData.png(10, 7, new int[] {SPARK, CORPSE}, corpseSheet()))
            .module(0, 0, 3, 3).module(0, 3, 10, 4).part(0, -1, -1).part(1, -5, -4)
            .frame(0, 1, -1, -1, 3, 3).frame(1, 1, -5, -4, 10, 4)
            .aframe(0, 1).aframe(0, 1).aframe(0, 1).aframe(1, 0);
        for (int a = 0; a < 64; a++) {
            // Every animation but 20 plays the three spark aframes once through. Animation 20
            // holds the corpse's single aframe, index 3. All 64 ids resolve to something.
            s.anim(a == 20 ? 3 : 0, a == 20 ? 1 : 3);
        }
        return s.bytes();
    }

    static byte[] corpseSheet() {
        byte[] pixels = new byte[10 * 7];
        // 30 is three full rows of the 10-pixel-wide sheet. Rows 0-2 stay index 0 and rows 3-6
        // become 1.
        for (int i = 30; i < pixels.length; i++) {
            pixels[i] = 1;
        }
        return pixels;
    }

    /**
     * Sprite 18: the items' icons (GameWorld.itemTable column 1: 0-3 and 11-14), the gold of a
     * drop (5), and a chest closed (20) and open (21). Each a block standing on its position.
     */
    static byte[] items() {
        int[] colours = {0xFFE04040, 0xFFE040E0, 0xFF4060F0, 0xFFF0F0F0, 0xFF40E0E0, 0xFF40E040, 0xFFF08020,
            0xFFA0A0FF, 0xFFFFD020, 0xFF805020};
        // Ten blocks of 6 x 6 side by side: the eight items, gold, the chest's wood.
        byte[] pixels = new byte[60 * 6];
        for (int i = 0; i < pixels.length; i++) {
            // i % 60 / 6 is the block a column falls in, so each 6-pixel block is painted with its
            // own palette entry. For example, pixel 13 is block 2, colour 0xFF4060F0.
            pixels[i] = (byte) (i % 60 / 6);
        }
        MakeData.Sprite s = new MakeData.Sprite(MakeData.png(60, 6, colours, pixels));
        for (int i = 0; i < 10; i++) {
            s.module(i * 6, 0, 6, 6);
        }
        for (int i = 0; i < 9; i++) {
            // The offset -3, -6 centres each icon on the position, with its bottom edge there.
            s.part(i, -3, -6);
        }
        // The chest: two wood blocks; open, a gold block shows in it.
        s.part(9, -6, -6).part(9, 0, -6).part(8, -3, -9);
        for (int i = 0; i < 9; i++) {
            s.frame(i, 1, -3, -6, 6, 6);
        }
        // Frame 9 takes parts 9-10, the closed chest, and frame 10 takes parts 9-11. Its box
        // starts at -9 and is 9 high, so the gold on top lies inside it.
        s.frame(9, 2, -6, -6, 12, 6).frame(9, 3, -6, -9, 12, 9);
        for (int f = 0; f < 11; f++) {
            s.aframe(f, 0);
        }
        for (int a = 0; a < 22; a++) {
            // Animations 0-3 show the same frames. 11-14 show frames 4-7, so 12 shows frame 5.
            // Animation 5 is the gold (frame 8), and 20 and 21 are the chest closed and open
            // (frames 9 and 10). Any other animation shows frame 0. The 22 animations end at 21,
            // the open chest that sequence 86 uses.
            int frame = a <= 3 ? a : a >= 11 && a <= 14 ? a - 7 : a == 5 ? 8 : a == 20 ? 9 : a == 21 ? 10 : 0;
            s.anim(frame, 1);
        }
        return s.bytes();
    }

    /** Strings from 1000 (MakeData.text): those the code names, and labels of ids 1102-1113. */
    static void texts() {
        // Hits (Actor.calculateDamage, Unit.onMessage): a miss, a double; the experience a kill gives.
        MakeData.text(1159, "Miss");
        MakeData.text(1158, "Double");
        MakeData.text(1017, "Exp");
        // The items (GameWorld.itemTable: column 0 the name, 7 the description).
        String[][] items = {{"1026", "Potion", "1037", "Restores 50 health."},
            {"1027", "Elixir", "1038", "Restores 200 health."},
            {"1028", "Ether", "1039", "Restores 150 power."},
            {"1030", "Phoenix", "1033", "Restores everything."},
            {"1276", "Iron skin", "1277", "No harm for 20 seconds."},
            {"1278", "Swift", "1279", "Faster for 20 seconds."},
            {"1280", "Greed", "1281", "Double gold for 20 seconds."},
            {"1282", "Fury", "1283", "Stronger for 20 seconds."}};
        for (String[] item : items) {
            // Ids are kept as strings and parsed, so a non-numeric one throws
            // NumberFormatException and stops the build.
            MakeData.text(Integer.parseInt(item[0]), item[1]);
            MakeData.text(Integer.parseInt(item[2]), item[3]);
        }
        // The shop's messages (overlay 21), the level-up (overlay 20) and the stat screen
        // (overlay 10: 1421-1425 and 1426-1430 by the stat's level).
        MakeData.text(1354, "Not enough gold.");
        MakeData.text(1355, "You can carry no more.");
        MakeData.text(1353, "Level up!");
        MakeData.text(1130, "Sword");
        MakeData.text(1129, "New level");
        MakeData.text(1434, "Your sword strikes harder.");
        MakeData.text(1127, "Magic");
        MakeData.text(1128, "New level");
        MakeData.text(1088, "Your magic burns hotter.");
        for (int i = 0; i < 5; i++) {
            // 1421-1425 and 1426-1430 are levels 1-5 of sword and magic. i + 1 turns the 0-based
            // loop into the level shown.
            MakeData.text(1421 + i, "Sword level " + (i + 1));
            MakeData.text(1426 + i, "Magic level " + (i + 1));
        }
        MakeData.text(1103, "Gold");
        MakeData.text(1104, "Price");
        MakeData.text(1105, "Sure?");
        MakeData.text(1106, "3: use it now");
        String[] stats = {"Level", "Health", "Power", "Attack", "Defence", "Agility", "Exp"};
        for (int i = 0; i < stats.length; i++) {
            // Labels 1107-1113 are the seven stat names. List 39's eighth row borrows 1103
            // instead.
            MakeData.text(1107 + i, stats[i]);
        }
    }

    /**
     * Draw lists (MakeData.Lists: per entry its type and parameters; GameWorld.drawCommandList).
     * Text entries are (6, id, x, y, anchor, font, colour), wrapped text (12, id, x, y, anchor,
     * font, colour, width, first line, lines), numbers (10, value, ...) and variables (18, index,
     * ...); an entry of type 100 takes values the code pushed into the entries it names (relative
     * to itself; the last pushed first).
     */
    static void lists(MakeData.Lists l) {
        // 33, the item ring (overlay 12; also inside the shop): entry 0 the ring (centre, radius,
        // the turn the code sets, the mode the code keeps in parameter 5, the turn's steps), then
        // a panel with the item's count, most count, name and description.
        l.list(33,
            new int[] {9, 64, 72, 30, 0, 0, 3},
            new int[] {1, 0, 0x1830},
            new int[] {4, 0, 111, 128, 38},
            new int[] {100, 1, 1, 3, 1, 4, 1, 5, 1},
            new int[] {10, 0, 112, 113, 24, 0, 0},
            new int[] {11, '/', 113, 113, 20, 0, 0},
            new int[] {10, 0, 124, 113, 24, 0, 0},
            new int[] {6, 0, 4, 113, 20, 0, 0},
            new int[] {12, 0, 4, 123, 20, 0, 0, 120, 0, 3});
        // 3, the shop (overlays 1, 2, 21): the gold and, after the ring has taken its four values,
        // the price.
        l.list(3,
            new int[] {1, 0, 0x1830},
            new int[] {4, 0, 29, 128, 11},
            new int[] {6, 1103, 2, 31, 20, 0, 0},
            new int[] {18, 210, 58, 31, 24, 0, 0},
            new int[] {6, 1104, 66, 31, 20, 0, 0},
            new int[] {19, 33},
            new int[] {100, 1, 1},
            new int[] {10, 0, 126, 31, 24, 0, 0});
        // 4, buy or sell? (overlay 2): the code sets the x of the cursor, entry 6, to 26 (yes) or
        // 77 (no).
        l.list(4,
            new int[] {1, 0, 0},
            new int[] {4, 16, 60, 96, 36},
            new int[] {1, 0xFF, 0xFFFF},
            new int[] {3, 16, 60, 95, 35},
            new int[] {6, 1105, 64, 64, 17, 0, 0},
            new int[] {6, 1004, 34, 80, 20, 0, 0},
            new int[] {7, 16, 0, 0, 26, 82, 0},
            new int[] {6, 1005, 85, 80, 20, 0, 0});
        // 54, the shop's message (overlay 21): the code sets the text of entry 2.
        l.list(54,
            new int[] {1, 0, 0},
            new int[] {4, 8, 64, 112, 24},
            new int[] {12, 1354, 64, 68, 17, 0, 0, 104, 0, 2},
            new int[] {1, 0xFF, 0xFFFF},
            new int[] {3, 8, 64, 111, 23});
        // 52, the pickup panel while the hero holds an item up (action 13): the text panel (list 6,
        // the item's name), and entry 3 the hint that key 3 opens the item ring, paged as a text.
        l.list(52,
            new int[] {19, 6},
            new int[] {0},
            new int[] {0},
            new int[] {12, 1106, 8, 138, 20, 0, 0, 112, 0, 1});
        // 46 and 39, the status screen (overlay 13): the hero, and the stats.
        l.list(46,
            new int[] {1, 0, 0x1830},
            new int[] {4, 0, 29, 128, 120},
            new int[] {7, 0, 2, 0, 16, 70, 0});
        int[][] rows = {{200}, {201, 206}, {202, 207}, {203}, {204}, {205}, {208, 209}, {210}};
        ArrayList<int[]> stats = new ArrayList<int[]>();
        for (int i = 0; i < rows.length; i++) {
            int y = 36 + i * 11;
            // Rows 0-6 take labels 1107-1113. Row 7, variable 210 (the one chest 103 adds gold
            // to), reuses 1103, Gold. Rows step 11 pixels, so the last sits at y 113.
            stats.add(new int[] {6, i < 7 ? 1107 + i : 1103, 36, y, 20, 0, 0});
            // A single value is right-aligned at 124. A pair puts the first value right-aligned at
            // 96, a '/' at 97 and the second at 124. The anchors 20, 24 and 17 match the MIDP
            // Graphics values left-top, right-top and centre-top.
            stats.add(new int[] {18, rows[i][0], rows[i].length > 1 ? 96 : 124, y, 24, 0, 0});
            if (rows[i].length > 1) {
                stats.add(new int[] {11, '/', 97, y, 20, 0, 0});
                stats.add(new int[] {18, rows[i][1], 124, y, 24, 0, 0});
            }
        }
        // Five single rows of two entries and three pairs of four give 22 entries.
        l.list(39, stats.toArray(new int[0][]));
        // 8, the stat screen's frame: entry 5 the colour of its title bar, which the code sets
        // for the stat and restores.
        l.list(8,
            new int[] {1, 0, 0},
            new int[] {4, 8, 40, 112, 84},
            new int[] {1, 0xFF, 0xFFFF},
            new int[] {3, 8, 40, 111, 83},
            new int[] {0},
            new int[] {1, 0xFF36, 0x2916},
            new int[] {4, 10, 42, 108, 12});
        // 17, the stat screen (overlay 10): the frame, then the texts the code sets: entry 11 the
        // stat's name, 13 its level, 14 and 15 more.
        ArrayList<int[]> screen = new ArrayList<int[]>();
        screen.add(new int[] {19, 8});
        // Entry 0 is list 8 and entries 1-10 are empty, so the first text lands at 11, the index
        // the code sets. Adding or removing an entry before it shifts them all.
        while (screen.size() < 11) {
            screen.add(new int[] {0});
        }
        screen.add(new int[] {6, 1127, 64, 44, 17, 0, 0});
        // Entry 12 stays empty so the level text stays at 13.
        screen.add(new int[] {0});
        // Starts on 1426, magic level 1, which the code replaces.
        screen.add(new int[] {6, 1426, 64, 62, 17, 0, 0});
        screen.add(new int[] {6, 1128, 64, 76, 17, 0, 0});
        screen.add(new int[] {12, 1088, 64, 90, 17, 0, 0, 104, 0, 3});
        l.list(17, screen.toArray(new int[0][]));
    }
}
