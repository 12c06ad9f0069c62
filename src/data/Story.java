/**
 * How the levels tell their story: exits that lead from each step of levelOrder to the next, the
 * cutscenes the levels start (GameWorld.loadLevelScripts, advanceScripts), the trigger scripts of
 * a character (/scripts, GameWorld.runScript), a door to a level's map B, the story pages, the
 * ending, and the special actions the levels start (GameWorld.updateWorld).
 *
 * Entity records: type, index, x, y, flags, then the type's params. Flags 0x300 keep an entity on
 * both sides of the effects toggle (GameWorld.toggleEffects, run twice as a level loads); 0x80
 * keeps a type 83 zone from waking it (GameWorld.updateSpawnPoints); 8 hides it; 0x10 makes an
 * actor collide (and be found by the hero's fire).
 */
class Story {
    // Entity indexes: the birds of the story pages (GameWorld paint, state 14) are the code's
    // own; the rest are this job's (200 to 299).
    static final int[] BIRDS = {196, 198, 199, 200};
    static final int ELDER = 201, SPAWN = 202, START = 203, EXIT = 204, SPAWN_B = 205;
    static final int DOOR_A = 206, DOOR_B = 207;
    static final int RHYTHM_ZONE = 211, DANCER = 212, HINTS_ZONE = 213, LOCK = 214;
    // Cutscene ids (a zone's targets name them: GameWorld.activateEntity).
    static final int LEAVE = 210, INTRO = 220, RHYTHM = 230, HINTS = 231, END = 240;
    // The rhythm game's hits (one per direction key) and its miss (GameWorld.directionEntityIds).
    static final int[] BEATS = {275, 277, 278, 279, 280};

    /** The elder's trigger script (/scripts) and the variable its choice sets (1 yes, 2 no). */
    static int talkScript;
    static final int ANSWER = 40;

    /** Sprites of this job (/sprites): the elder, the birds, the button hints' lanes (the code's). */
    static final int ELDER_SPRITE = 44, BIRD_SPRITE = 45, LANES_SPRITE = 47;

    /** The phase of levelOrder's last step (GameWorld.levelOrder). */
    static final int LAST = 22;

    /** Each level's exit leads to the next step of levelOrder (Entity.update, type 27 mode 2). */
    static void add() {
        for (int phase : Levels.PHASES) {
            // A zone over the room wakes the level's entities when the view enters it.
            Levels.add(phase, new int[] {83, SPAWN, 0, 0, 0, 256, 192});
            // Only phases 1, 4, 5 and LAST differ. Every other phase gets just a plain exit at the
            // bottom left.
            if (phase == 1) {
                phase1();
            } else if (phase == 4) {
                phase4();
            } else if (phase == 5) {
                phase5();
            } else if (phase == LAST) {
                // Past the last step is no level: this exit starts the ending.
                Levels.add(phase, zone(START, 8, 168, 32, 16, END));
                // Entity 1 holds until frame 42. The camera closes the iris at frame 0 and starts
                // the credits (control 18) at 42.
                Levels.cutscenes.put(phase, block(cutscene(END,
                    line(2, 1, key(0, hold()), key(42, hold())),
                    line(1, 0, key(0, control(14, 1)), key(42, hold(), control(18, 0))))));
            } else {
                Levels.add(phase, exit(EXIT, 8, 168, 32, 16));
            }
        }
    }

    /**
     * New game's level (step 0, and step 5 again). The elder left of the hero's start talks; the
     * exit in the bottom left corner plays a cutscene that closes the iris and shows the story
     * pages (control 5: state 14, then state 15 loads the next step). At step 5 the pages give
     * the level back (state 2) and the cutscene's next key wakes a plain exit under the hero.
     */
    static void phase1() {
        // talkScript must already be set by Story.scripts; until then the elder names script 0.
        Levels.add(1, new int[] {8, ELDER, 20, 112, 0x310, 0, 0, 0, 0, 0, 2, talkScript, 0, 1, ELDER_SPRITE, -1, 270});
        for (int i = 0; i < BIRDS.length; i++) {
            // Type 45 (Actor.update: they fly off, state 175, heading params[8]): hidden here.
            Levels.add(1, new int[] {45, BIRDS[i], 20 + 70 * i, 20, 0x88, 0, 0, 0, 0, 0, 180});
        }
        // START lies inside the exit's rectangle (8, 160, 32x24), so the hero is standing in the
        // exit when the cutscene wakes it.
        Levels.add(1, zone(START, 8, 168, 32, 16, LEAVE));
        int[] exit = exit(EXIT, 8, 160, 32, 24);
        // 0x80 keeps SPAWN's zone from waking the exit early; only the cutscene's key 43 wakes it.
        exit[4] |= 0x80;
        Levels.add(1, exit);
        // Frame 0 closes the iris, 42 shows the story pages and 43 wakes the exit. Entity 1 holds
        // through frame 44.
        Levels.cutscenes.put(1, block(cutscene(LEAVE,
            line(2, 1, key(0, hold()), key(44, hold())),
            line(1, 0, key(0, control(14, 1)), key(42, control(5, 0)), key(43, activate(EXIT)), key(44, hold())))));
        // Positions are ids. The elder's script names 2 (its text), 3 to 5 (the question and
        // answers) and 6 (the thanks).
        Levels.strings.put(1, new String[] {
            "The village fell behind. The road ran north through the hills, and the wind carried "
                + "smoke from the east. Night came early.",
            "Elder",
            "The wolves came down from the hills again last night. They took two sheep and broke "
                + "the fence by the well. Nobody here can stand against them now.",
            "Will you help us?",
            "Yes",
            "No",
            "Thank you for listening, traveller."});
    }

    /**
     * Step 1: a cutscene at the start (the iris opens on the hero, the camera pans, a text, the
     * camera comes back; '0' skips it), a door at the top of map A to the bottom of map B and
     * back, and the exit.
     */
    static void phase4() {
        // x 256: map B lies right of map A, so its zone starts 256 over.
        Levels.add(4, new int[] {83, SPAWN_B, 256, 0, 0, 256, 192});
        Levels.add(4, zone(START, 40, 88, 16, 16, INTRO));
        Levels.add(4, door(DOOR_A, 48, 8, DOOR_B));
        // On map B, 256 right of DOOR_A and down at y 176. Each door names the other as its
        // target.
        Levels.add(4, door(DOOR_B, 256 + 48, 176, DOOR_A));
        Levels.add(4, exit(EXIT, 8, 168, 32, 16));
        // Entity 1 moves to (64, 96) by frame 20 and holds until 60. The camera opens the iris at
        // 0, holds until 34, pans to (96, 0) by 44, shows text 1 at 45, and is back at (0, 26) by
        // 60.
        Levels.cutscenes.put(4, block(cutscene(INTRO,
            line(2, 1, key(0, hold()), key(20, move(64, 96)), key(60, hold())),
            line(1, 0, key(0, control(15, 1)), key(34, hold()), key(44, move(96, 0)), key(45, control(1, 1)),
                key(60, move(0, 26))))));
        // Position 1 holds the text that control(1, 1) shows.
        Levels.strings.put(4, new String[] {"", "North of the village the old road splits. A stair leads up to the watch room."});
        // 24 rows of 32 characters.
        Levels.mapsB.put(4, new String[] {
            "################################",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#.......################.......#",
            "#.......################.......#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#.......################.......#",
            "#.......################.......#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "################################"});
    }

    /**
     * Step 2: the special actions. Above the hero's start a zone starts the rhythm game (op 0x74
     * mode 3, action 10: the direction key shown, against cutscenes 275 to 280 that make the
     * dancer hop or shake, and the dancer's cheers, list 5); below it a zone starts the button
     * hints (op 0x74 mode 4, action 14); right of it a chest (type 21) whose negative params[4]
     * locks it: fire on it starts the lock-pick spinner (action 22, list 50).
     */
    static void phase5() {
        Levels.add(5, zone(RHYTHM_ZONE, 40, 40, 16, 16, RHYTHM));
        Levels.add(5, new int[] {8, DANCER, 24, 32, 0x310, 0, 0, 0, 0, 0, 2, -1, 0, 1, ELDER_SPRITE, -1, 90});
        Levels.add(5, zone(HINTS_ZONE, 40, 136, 16, 16, HINTS));
        Levels.add(5, new int[] {21, LOCK, 76, 100, 0x310, 20, -1, 1});
        Levels.add(5, exit(EXIT, 8, 168, 32, 16));
        // Two game cutscenes, then one per BEATS id: 7 in all.
        byte[][] cutscenes = new byte[2 + BEATS.length][];
        cutscenes[0] = cutscene(RHYTHM, line(0, 0, key(0, game(3, 0))));
        cutscenes[1] = cutscene(HINTS, line(0, 0, key(0, game(4, -1))));
        for (int i = 0; i < BEATS.length; i++) {
            // A hit: the dancer hops; the miss: it shakes.
            int dx = i < 4 ? 0 : 4, dy = i < 4 ? -6 : 0;
            cutscenes[2 + i] = cutscene(BEATS[i], line(2, DANCER, key(0, hold()), key(3, move(24 + dx, 32 + dy)), key(6, move(24, 32))));
        }
        Levels.cutscenes.put(5, block(cutscenes));
        Levels.strings.put(5, new String[] {"", "Dancer"});
    }

    /**
     * An event zone (type 27, Entity.update) of mode 0: the hero stepping in fires it once, and
     * its action 0 wakes its target (an entity, or the cutscene of that id).
     */
    static int[] zone(int index, int x, int y, int w, int h, int target) {
        // The target sits at array position 12. Flags 0x300 keep the zone through the effects
        // toggle.
        return new int[] {27, index, x, y, 0x300, w, h, 0, 0, -1, -1, -1, target, -1, -1, 0};
    }

    /** An exit (type 27, mode 2, params[6] 0): the hero stepping in leads to the next step. */
    static int[] exit(int index, int x, int y, int w, int h) {
        // Unlike zone: mode 2 and no target (-1).
        return new int[] {27, index, x, y, 0x300, w, h, 2, 0, -1, -1, -1, -1, -1, -1, -1};
    }

    /**
     * A door (type 40): the hero walking in fades (params[7] 1: action 4, then 5), lands past the
     * target door along its heading and, landing off the current map, swaps maps (map B lies
     * right of map A). params[12] -2 keeps the level, params[11] -1 the heading, params[13] -1
     * shows no banner.
     */
    static int[] door(int index, int x, int y, int target) {
        // A 32x8 doorway.
        return new int[] {40, index, x, y, 0x300, 32, 8, target, 0, 1, 0, 0, 0, -1, -2, -1};
    }

    // Cutscenes (GameWorld.loadLevelScripts): a block is a count, then each cutscene: its id,
    // its line count and 2 bytes, then its lines. A line is its kind (1 the camera, 2 an entity,
    // 0 none), a byte, the entity (kind 2), then its keys: a frame, then the ops at that frame.

    static byte[] block(byte[]... cutscenes) {
        MakeData.Out out = new MakeData.Out().u8(cutscenes.length);
        for (byte[] c : cutscenes) {
            out.bytes(c);
        }
        return out.toByteArray();
    }

    static byte[] cutscene(int id, byte[]... lines) {
        // The id as LE16, the line count as one byte, then two zero bytes.
        MakeData.Out out = new MakeData.Out().le16(id).u8(lines.length).u8(0).u8(0);
        for (byte[] l : lines) {
            out.bytes(l);
        }
        return out.toByteArray();
    }

    static byte[] line(int kind, int entity, byte[]... keys) {
        // Kind, a zero byte, the entity as LE16 only for kind 2, then the key count as LE16.
        MakeData.Out out = new MakeData.Out().u8(kind).u8(0);
        if (kind == 2) {
            out.le16(entity);
        }
        out.le16(keys.length);
        for (byte[] k : keys) {
            out.bytes(k);
        }
        return out.toByteArray();
    }

    static byte[] key(int frame, byte[]... ops) {
        // The frame as LE16, then the op count as one byte, so a key holds at most 255 ops.
        MakeData.Out out = new MakeData.Out().le16(frame).u8(ops.length);
        for (byte[] o : ops) {
            out.bytes(o);
        }
        return out.toByteArray();
    }

    /** Moves the line's entity (or the camera's top left corner) to (x, y) by this key's frame. */
    static byte[] move(int x, int y) {
        // Op 0x0b plus two LE16 coordinates: 5 bytes.
        return new MakeData.Out().u8(0x0b).le16(x).le16(y).toByteArray();
    }

    /**
     * Holds the line's entity or the camera where it is until this key's frame. (A line moves
     * from where it is to its next key with a move or a hold, a share of the way each frame.)
     */
    static byte[] hold() {
        return new byte[] {0x73};
    }

    /**
     * A control command: 1 a text (action 6), 5 the story pages, 14 and 15 the iris closing and
     * opening on an entity, 18 the credits of the ending.
     */
    static byte[] control(int command, int amount) {
        // Op 0x26, then the command and amount as LE16.
        return new MakeData.Out().u8(0x26).le16(command).le16(amount).toByteArray();
    }

    /** A game of the hero's (op 0x74): mode 3 the rhythm game, 4 the button hints (arg: the script after). */
    static byte[] game(int mode, int arg) {
        return new MakeData.Out().u8(0x74).le16(mode).le16(arg).toByteArray();
    }

    /** Wakes an entity, or starts the cutscene of that id. */
    static byte[] activate(int id) {
        return new MakeData.Out().u8(0x65).le16(id).toByteArray();
    }

    /**
     * Trigger scripts (/scripts), registered before the levels that name them. The elder (kind 1,
     * the hero's fire): a text of two pages (op 9), a question with two answers (op 16), then the
     * answer sets ANSWER (ops 20, 21, 22 around op 5). Once answered (condition 1: ANSWER at
     * least 1), a line of thanks takes priority.
     */
    static void scripts() {
        // The ops name texts by their position in phase 1's strings. The second line's condition
        // compares ANSWER (40) with 1.
        talkScript = MakeData.script(
            new MakeData.Out().u8(1).u8(0).u8(1)
                .u8(9).le16(2).le16(-1)
                .u8(16).le16(3).le16(4).le16(5)
                .u8(20).u8(5).u8(ANSWER).u8(0).u8(1)
                .u8(21).u8(5).u8(ANSWER).u8(0).u8(2)
                .u8(22).toByteArray(),
            new MakeData.Out().u8(1).u8(1).u8(ANSWER).u8(1).u8(0)
                .u8(9).le16(6).le16(-1).toByteArray());
    }

    /**
     * Global texts: the default speaker of a cutscene's text, the skip prompt, the cheers of the
     * rhythm game, the lock-pick's title (an id of this job's range).
     */
    static void texts() {
        MakeData.text(1082, "Narrator");
        MakeData.text(1093, "0: skip");
        MakeData.text(1067, "Good!");
        MakeData.text(1068, "Miss!");
        MakeData.text(1200, "Fire stops the pick");
    }

    /**
     * The text panel (list 6: actions 6, a text, and 13, a pickup; Combat's list 52 draws it
     * too): entry 2 the speaker, entry 3 the text (paged by GameWorld.advanceDialogPage: entry 3's
     * width 7, font 5, first line 8, lines per page 9), entry 4 a picture (sprite, animation:
     * none while -1); startAction sets their x and the width. The question (list 2, op 16): entry 0
     * takes the text, the two answers and the speaker the script pushes; the answers (type 14)
     * are chosen by up and down, the cursor (the last entry) following their y. Lists 18 to 20
     * grow the panel out of the speaker (GameWorld.paintWorld writes entry 0's x and y).
     */
    static void lists(MakeData.Lists l) {
        l.list(6,
            new int[] {1, 0x10, 0x2040},
            new int[] {4, 0, 96, 128, 53},
            new int[] {6, 1082, 8, 98, 20, 0, 0},
            new int[] {12, 0, 8, 108, 20, 0, 0, 112, 0, 3},
            new int[] {7, 19, -1, 0, 12, 104, 0});
        l.list(2,
            new int[] {100, 4, 1, 5, 1, 6, 1, 3, 1},
            new int[] {1, 0x10, 0x2040},
            new int[] {4, 0, 96, 128, 53},
            new int[] {6, 1082, 8, 98, 20, 0, 0},
            new int[] {12, 0, 8, 108, 20, 0, 0, 112, 0, 2},
            new int[] {14, 0, 24, 126, 20, 0, 0},
            new int[] {14, 0, 24, 136, 20, 0, 0},
            new int[] {7, 16, 0, 0, 14, 128, 0});
        // List 5, a cheer over an actor (GameWorld.updateEffects, command 7): entry 0 takes the
        // text, its page and the box the code pushes; the code moves a short text up (entry 2's y).
        l.list(5,
            new int[] {100, 2, 1, 2, 8, 1, 2},
            new int[] {7, 16, 35, 0, 0, -12, 0},
            new int[] {12, 0, 0, -24, 17, 0, 0, 80, 0, 2});
        // List 50, the lock-pick (action 22): entry 0 the ring of the item slots (centre, radius,
        // the turn and the turn's steps the code sets), the cursor at its top.
        l.list(50,
            new int[] {9, 64, 84, 30, 0, 0, 1},
            new int[] {6, 1200, 64, 40, 17, 0, 0});
        for (int i = 0; i < 3; i++) {
            // i = 0 gives 32x16 and i = 2 gives 96x48. An x of -w/2 centres each on entry 0's
            // point.
            int w = 32 * (i + 1), h = 16 * (i + 1);
            l.list(18 + i,
                new int[] {17, 0, 0},
                new int[] {1, 0x10, 0x2040},
                new int[] {4, -w / 2, 0, w, h});
        }
    }

    /** The elder (and the dancer), the birds and the button hints' lanes. */
    static void sprites(MakeData.Out out) {
        byte[] elder = standing(0xFFA040C0, 10, 14), bird = standing(0xFFE0E0E0, 4, 3);
        out.u8(ELDER_SPRITE).be32(elder.length).bytes(elder).u8(BIRD_SPRITE).be32(bird.length).bytes(bird);
        byte[] lanes = lanes();
        out.u8(LANES_SPRITE).be32(lanes.length).bytes(lanes);
    }

    /**
     * The button hints' sprite (GameWorld.startAction 14): animation 0 a panel under the lanes,
     * 1 a lane's marker, 2 the marker while its key is down (Actor.update, type 92).
     */
    static byte[] lanes() {
        byte[] pixels = new byte[112 * 28];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 112, y = i / 112;
            // Below x 96 is the panel (index 0). To its right, rows 0-5 hold the marker (index 1,
            // x 96-103) and the pressed marker (index 2, x 104-111). The rest is index 3, which is
            // transparent.
            pixels[i] = (byte) (x < 96 ? 0 : y >= 6 ? 3 : x < 104 ? 1 : 2);
        }
        // The panel's colour has alpha 0xC0, so it is partly see-through.
        MakeData.Sprite s = new MakeData.Sprite(MakeData.png(112, 28, new int[] {0xC0203040, 0xFF6080A0, 0xFFFFFFFF, 0}, pixels))
            .module(0, 0, 96, 28).module(96, 0, 8, 6).module(104, 0, 8, 6)
            .part(0, -48, -14).part(1, -4, -3).part(2, -4, -3)
            .frame(0, 1, -48, -14, 96, 28).frame(1, 1, -4, -3, 8, 6).frame(2, 1, -4, -3, 8, 6);
        for (int f = 0; f < 3; f++) {
            // Aframe f shows frame f and anim f starts at aframe f, so anim, aframe and frame
            // share an index.
            s.aframe(f, 0).anim(f, 1);
        }
        return s.bytes();
    }

    /** A block of one colour standing on its position, one frame for every animation. */
    static byte[] standing(int argb, int w, int h) {
        // The part at (-w/2, -h) puts the bottom centre on the position: the elder's 10x14 sits at
        // (-5, -14).
        MakeData.Sprite s = new MakeData.Sprite(MakeData.flatPng(argb, w, h)).module(0, 0, w, h)
            .part(0, -w / 2, -h).frame(0, 1, -w / 2, -h, w, h).aframe(0, 0);
        for (int a = 0; a < 8; a++) {
            s.anim(0, 1);
        }
        return s.bytes();
    }

    static void defaultSprites(byte[] sprites) {
        // Entity type 45, the birds. The array must have more than 45 entries.
        sprites[45] = BIRD_SPRITE;
    }

    /** A bird's sequence (90): sitting, then flying off (Actor.update, type 45). */
    static void sequences(Levels.Sequences s) {
        // State 0 sits and holds. State 175 flies off at speed 768.
        s.sequence(90,
            new int[] {0, 0, 0, 0, -1},
            new int[] {175, 0, 0, 768, -1});
    }
}
