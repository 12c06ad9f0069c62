import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Writes the game's data files into the directory args[0], each at the path the game opens.
 * Everything is placeholder data made here: flat-colour art, short labels, one-note sounds.
 * Run: java -cp xz.jar src/data/MakeData.java target/classes
 */
public class MakeData {
    /**
     * Set once by main; save resolves every file name against it.
     */
    static File dir;

    // Colours (ARGB) of the placeholder art.
    static final int TEXT = 0xFFFFD040;
    static final int CURSOR = 0xFFFF6020;
    static final int EDGE = 0xFF000000;
    static final int LOGO = 0xFF602020;
    static final int SPLASH = 0xFF203060;

    public static void main(String[] args) throws Exception {
        // args[0] must be given. mkdirs also makes missing parents, and does nothing if the
        // directory exists.
        dir = new File(args[0]);
        dir.mkdirs();

        // /fonts: a skipped int, then the font sprite (GameWorld paint, state 17).
        byte[] font = font();
        // The skipped int is the sprite's byte length, so the sprite follows straight after it.
        save("/fonts", pack(new Out().be32(font.length).bytes(font).toByteArray()));

        save("/config", pack(config()));

        // /sprites8: records (id, length, sprite), ended by id -1 (GameWorld.loadStartupStep).
        // Sprite 16 is the cursor of list 53 and the menu's "more games" marker. Sprite 19 holds
        // the HUD's icons (lists 23 and 51); like 16 it stays loaded from level to level.
        byte[] cursor = placeholder(CURSOR, 5, 5, 86);
        // 86 and 61 anims, each showing the same block. The menu steps anim 85 of sprite 16, so
        // that sprite needs at least 86.
        byte[] icons = placeholder(Levels.HEART, 5, 5, 61);
        // u8(-1) writes 0xFF, the end id. Ids are single bytes, so real ids must stay below 255.
        save("/sprites8", pack(new Out().u8(16).be32(cursor.length).bytes(cursor)
            .u8(19).be32(icons.length).bytes(icons).u8(-1).toByteArray()));

        // /sound: a count, then (length, bytes) per sound. Sound 0 is played as WAV, the rest as
        // MIDI; /sound1 fills the slot after them, which the title music plays as sound 6.
        Out sound = new Out().u8(6);
        byte[] wav = wav();
        sound.be32(wav.length).bytes(wav);
        for (int i = 1; i < 6; i++) {
            // Notes 61 to 65, one beat (96 ticks) each.
            byte[] midi = midi(60 + i, 96);
            sound.be32(midi.length).bytes(midi);
        }
        save("/sound", pack(sound.toByteArray()));
        // Four beats: 4 x 96 = 384 ticks of note 60.
        byte[] title = midi(60, 384);
        save("/sound1", pack(new Out().be32(title.length).bytes(title).toByteArray()));

        // /scripts: the trigger scripts the jobs add (script), then the stage table's 13-byte
        // records (GameWorld.loadScripts).
        Combat.scripts();
        // Story.phase1 reads talkScript, which stays 0 until this runs. The scripts must be
        // registered before Levels.write.
        Story.scripts();
        // Line counts and line lengths are single bytes. A script of over 255 lines, or a line of
        // over 255 bytes, would wrap without error.
        Out scriptFile = new Out().le16(scripts.size());
        for (byte[][] lines : scripts) {
            scriptFile.u8(lines.length);
            for (byte[] line : lines) {
                scriptFile.u8(line.length).bytes(line);
            }
        }
        // A whole number of 13-byte records: (106 + 1) x 13 = 1391 bytes, so the count written is
        // 107.
        byte[] stage = Special.itemRecords();
        save("/scripts", pack(scriptFile.le16(stage.length / 13).bytes(stage).toByteArray()));

        // Opened raw by Image.createImage: the 128x149 screen.
        save("/logo.png", flatPng(LOGO, 128, 149));
        save("/splash.png", flatPng(SPLASH, 128, 149));
        Levels.write();
        save("/dataIGP", pack(IgpData.archive()));
    }

    /**
     * /config (GameWorld.loadStartupStep step 0): defaultSpriteIds, the extra string table (ids from
     * 1000), the Actor tables, the UI draw lists, then the sine and tangent tables.
     */
    static byte[] config() {
        Out out = new Out();
        // defaultSpriteIds: the default sprite of each entity type.
        byte[] sprites = Levels.defaultSprites();
        out.u8(sprites.length).bytes(sprites);
        // All 441 slots are written, unset ones as empty strings, so a string's position is always
        // its id - 1000.
        out.bytes(stringTable(texts()));
        // Actor.levelStats, levelRanges, typeStats, sequenceOffsets and sequenceData.
        Levels.actorTables(out);
        drawLists(out);
        // Sine of 0..90 degrees times 256, and tangent of 0..89 degrees in 16.16.
        out.u8(91);
        for (int a = 0; a <= 90; a++) {
            out.be32((int) StrictMath.round(StrictMath.sin(StrictMath.toRadians(a)) * 256));
        }
        // Only 90 values, as tan 90 is unbounded. tan 45 gives 65536. tan 89 (about 57.29) gives
        // about 3754936, well inside an int.
        out.u8(90);
        for (int a = 0; a < 90; a++) {
            out.be32((int) StrictMath.round(StrictMath.tan(StrictMath.toRadians(a)) * 65536));
        }
        return out.toByteArray();
    }

    /** Trigger scripts (GameWorld.runScript), by index. */
    static ArrayList<byte[][]> scripts = new ArrayList<byte[][]>();

    /**
     * Adds a script of these lines, each its bytes: trigger mask, condition bits and their
     * operands, count, then the ops. Returns its index.
     */
    static int script(byte[]... lines) {
        // Scripts are named by index, so the order of the script calls fixes their ids.
        scripts.add(lines);
        return scripts.size() - 1;
    }

    /** The extra strings (ids 1000-1440), indexed by id - 1000 (GameWorld.getString). */
    static String[] strings = new String[441];

    static void text(int id, String s) {
        // A later call for the same id replaces the earlier text.
        strings[id - 1000] = s;
    }

    static String[] texts() {
        // Sound prompt (state 7), and the yes/no rows of list 53 (ids of this file's choosing).
        text(1010, "Enable sound?");
        text(1004, "Yes");
        text(1005, "No");
        // Splash (state 8).
        text(1066, "Press any key");
        // Main menu (mainMenuItems).
        text(1098, "New game");
        text(1097, "Continue");
        text(1099, "More games");
        text(1008, "Sound on");
        text(1009, "Sound off");
        text(1275, "Help");
        text(1101, "About");
        text(1003, "Exit");
        // Soft key labels (drawBottomLabels): the first id is drawn on the right and always goes
        // with the confirm key, the second on the left.
        text(1077, "OK");
        text(1058, "");
        text(1061, "Back");
        // Confirms drawn with list 53: overwrite (state 24), exit (state 25, pause 23), quit to
        // title (pause 24), reload (pause 25).
        text(1385, "Overwrite the saved game?");
        text(1386, "Exit the game?");
        text(1387, "Quit to the title screen?");
        text(1388, "Load the last save?");
        // Credits (state 22); X.X.X becomes MIDlet-Version, a backtick breaks the line.
        text(1389, "GloftMAM2``Version X.X.X``Placeholder data");
        // Help page texts, drawn by lists 58 to 61 (ids of this file's choosing).
        text(1070, "Arrow keys or 2 4 6 8: move.");
        text(1071, "Fire or 5: act.");
        text(1072, "Left soft key: pause. Right soft key: status.");
        text(1073, "0: skip a scene.");
        // Pause menu (pauseMenuItems).
        text(1006, "Paused");
        text(1007, "Resume");
        text(1001, "Quit to title");
        text(1002, "Load last save");
        // Continue after a failure (state 10), the ending (state 27).
        text(1391, "Continue from the last save?");
        text(1439, "The end");
        text(1440, "Skip");
        // Level loading screen (state 1): the title, chapter headings, phase banners.
        text(1047, "Loading");
        text(1417, "Chapter");
        for (int id = 1378; id <= 1384; id++) {
            text(id, "Chapter text");
        }
        // The label number is the position in this table plus one. Entries below 1000 get no text.
        int[] banners = {1322, 1323, 1324, 1319, 1320, 1321, -1, 1325, 1326, 1327, 1334, 1335,
            1336, 1337, 0, -1, -1, -1, 1331, -1, 1333, 1338, -1, -1, 1155, -1, -1, -1, -1, -1,
            1347, 1143, 1329};
        for (int i = 0; i < banners.length; i++) {
            if (banners[i] >= 1000) {
                text(banners[i], "Area " + (i + 1));
            }
        }
        // These run last, so an id they share with the texts above ends up with their text.
        Combat.texts();
        Story.texts();
        Special.texts();
        return strings;
    }

    /**
     * UI draw lists (GameWorld.drawCommandList). commandOffsets[id] is the index of the list's
     * entry count in drawCommands, or -1 for no list; each entry is its length, then the type
     * and its parameters. Entries the code writes into (setEntryValue) must keep their place.
     */
    static void drawLists(Out out) {
        // Ids 0 to 61. A list id of 62 or more throws.
        Lists l = new Lists(62);
        // Main menu, drawn at (0, 111): the menu code writes the text id, x and colour of entry
        // 2 and an x into entry 1's 4th parameter; entries 0 and 1 (type 0) draw nothing.
        l.list(0,
            new int[] {0},
            new int[] {0, 0, 0, 0, 0},
            new int[] {6, 1098, 64, 0, 17, 0, 0});
        // Sound prompt and yes/no confirms: the code writes the question id into entry 1 and
        // copies the y of entry 2 or 3 (choice 0 or 1) into the y of the cursor, entry 4 (sprite
        // 16). Entry 0 sets the grey of the frame, entry 5.
        l.list(53,
            new int[] {1, 0x80, 0x8080},
            new int[] {12, 1010, 64, 40, 17, 0, 0, 112, 0, 5},
            new int[] {6, 1004, 64, 84, 17, 0, 0},
            new int[] {6, 1005, 64, 98, 17, 0, 0},
            new int[] {7, 16, 0, 0, 48, 84, 0},
            new int[] {3, 8, 30, 111, 84});
        // Level select (cheat), drawn at (64, 75): a frame around the rows.
        l.list(56,
            new int[] {1, 0xFF, 0xFFFF},
            new int[] {3, -62, -37, 123, 96});
        // Help pages 1 to 4.
        for (int i = 0; i < 4; i++) {
            // Page i shows text 1070 + i under the Help title.
            l.list(58 + i,
                new int[] {6, 1275, 64, 8, 17, 0, 0},
                new int[] {12, 1070 + i, 64, 28, 17, 0, 0, 120, 0, 12});
        }
        // These add their lists after this file's. A second list call for an id points the id at
        // the newer entries.
        Levels.hudLists(l);
        Combat.lists(l);
        Story.lists(l);
        l.write(out);
    }

    /** Draw lists, collected in drawCommands order. */
    static class Lists {
        /**
         * Offsets and every command value go out as 16 bits, so each must fit. For example, -1 and
         * -62 are written as 0xFFFF and 0xFFC2.
         */
        short[] offsets;
        ArrayList<Integer> commands = new ArrayList<Integer>();

        Lists(int count) {
            offsets = new short[count];
            java.util.Arrays.fill(offsets, (short) -1);
        }

        void list(int id, int[]... entries) {
            // Reusing an id points it at the new entries; the old ones stay in commands,
            // unreferenced.
            offsets[id] = (short) commands.size();
            commands.add(entries.length);
            for (int[] e : entries) {
                commands.add(e.length);
                for (int v : e) {
                    commands.add(v);
                }
            }
        }

        void write(Out out) {
            out.be16(offsets.length);
            for (short o : offsets) {
                out.be16(o);
            }
            out.be16(commands.size());
            for (int v : commands) {
                out.be16(v);
            }
        }
    }

    /** String table: LE count, then per string a BE length and its UTF-8 bytes. */
    static byte[] stringTable(String[] texts) {
        Out out = new Out().le16(texts.length);
        for (String s : texts) {
            // Unset (null) slots become zero-length strings, so the table keeps one entry per id.
            byte[] b = (s == null ? "" : s).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.be16(b.length).bytes(b);
        }
        return out.toByteArray();
    }

    /**
     * The glyphs of '!' to '`', the characters of the upper-cased texts the game draws: 3x5
     * pixels each, as five octal digits, one a row from the top (4 the left pixel, 1 the right).
     */
    static final String GLYPHS = "22202" + "55000" + "57575" + "36736" + "51245" + "25253" + "22000"
        + "12221" + "42224" + "05250" + "02720" + "00024" + "00700" + "00002" + "11244" + "75557"
        + "26227" + "71747" + "71317" + "55711" + "74717" + "74757" + "71122" + "75757" + "75717"
        + "02020" + "02024" + "12421" + "07070" + "42124" + "71302" + "25743" + "25755" + "65656"
        + "34443" + "65556" + "74647" + "74644" + "34553" + "55755" + "72227" + "11152" + "55655"
        + "44447" + "57755" + "65555" + "25552" + "65644" + "25563" + "65655" + "34216" + "72222"
        + "55557" + "55552" + "55775" + "55255" + "55222" + "71247" + "64446" + "44211" + "31113"
        + "25000" + "00007" + "42000";

    /**
     * The glyph sheet of both fonts (/fonts and /dataIGP's): an 80x35 PNG, 16 cells of 5x7 a row.
     * Cell i (0-63) is the glyph of '!' + i, 64 a 3x5 block, 65 blank; each is drawn at (1, 1) of
     * its cell in colour 1 (text) and edged in colour 2 (EDGE), so that it reads on dark and light
     * backgrounds.
     */
    static byte[] glyphSheet(int text) {
        // 66 cells in rows of 16 need 5 rows: 80 = 16 x 5 wide and 35 = 5 x 7 tall. Cell 65 stays
        // all index 0, which is transparent.
        byte[] pixels = new byte[80 * 35];
        for (int i = 0; i < 65; i++) {
            for (int y = 0; y < 5; y++) {
                // Cell 64 uses row 7 (all three pixels) for each of its five rows.
                int row = i < 64 ? GLYPHS.charAt(i * 5 + y) - '0' : 7;
                for (int x = 0; x < 3; x++) {
                    // Shift binds tighter than &, so the masks are 4, 2 and 1 for x = 0, 1 and 2.
                    if ((row & 4 >> x) != 0) {
                        // Example: i = 17, y = 0, x = 0 is cell row 1, column 1, so p = (7 + 1) x
                        // 80 + 5 + 1 = 646.
                        int p = (i / 16 * 7 + y + 1) * 80 + i % 16 * 5 + x + 1;
                        // These are the eight neighbours on 80-pixel rows. The glyph lies inside
                        // its cell's 1-pixel border, so an edge never leaves the cell or the
                        // array.
                        for (int edge : new int[] {-81, -80, -79, -1, 1, 79, 80, 81}) {
                            // An edge never covers a glyph pixel already set.
                            if (pixels[p + edge] == 0) {
                                pixels[p + edge] = 2;
                            }
                        }
                        // A glyph pixel overwrites any edge an earlier neighbour set here.
                        pixels[p] = 1;
                    }
                }
            }
        }
        // Index 0 has alpha 0, so the sheet's background is transparent.
        return png(80, 35, new int[] {0, text, EDGE}, pixels);
    }

    /**
     * The font: frames 0-127 are the glyphs ('!'..'~' as c - 33, then the extra characters);
     * those past '`' show the block. The frame is 5 wide, so text advances 4 pixels a glyph.
     */
    static byte[] font() {
        // Colour 1 is the text in palette 0 and the highlight (the pause menu's chosen entry) in 1.
        Sprite s = new Sprite(glyphSheet(TEXT))
            .palettes(new int[] {0, TEXT, EDGE}, new int[] {0, CURSOR, EDGE});
        // Module i is cell i. Part i places it at (-1, -1), so the glyph's first pixel, at (1, 1)
        // of the cell, falls on the drawing position.
        for (int i = 0; i < 65; i++) {
            s.module(i % 16 * 5, i / 16 * 7, 5, 7).part(i, -1, -1);
        }
        for (int i = 0; i < 128; i++) {
            // Frames 64 to 127 all use part 64, the block.
            s.frame(Math.min(i, 64), 1, 0, 0, 5, 5);
        }
        return s.aframe(0, 0).anim(0, 1).bytes();
    }

    /**
     * A w x h block of one colour as a sprite of one frame. Anims 0 to anims-1 all start at
     * aframe 0 and hold it; 7 aframes exist, as the menu steps anim 85 by a tick modulo 7.
     */
    static byte[] placeholder(int argb, int w, int h, int anims) {
        // Every pixel is index 0 of a one-colour palette, so the whole sheet is argb.
        Sprite s = new Sprite(flatPng(argb, w, h)).module(0, 0, w, h).part(0, 0, 0).frame(0, 1, 0, 0, w, h);
        // All seven aframes show frame 0 with time 0, held for good.
        for (int i = 0; i < 7; i++) {
            s.aframe(0, 0);
        }
        for (int i = 0; i < anims; i++) {
            s.anim(0, 1);
        }
        return s.bytes();
    }

    /**
     * A sprite in PNG-sheet mode (Frame.parseData, flags 0x20000006: module origins, module
     * group byte, one sheet image; 0x8000 too with collision boxes). Modules are rects of the
     * sheet; frames are runs of parts (module placements); aframes show a frame for a time; anims
     * are runs of aframes.
     */
    static class Sprite {
        byte[] sheet;
        Out modules = new Out(), parts = new Out(), frames = new Out(), bounds = new Out();
        Out aframes = new Out(), anims = new Out(), boxes = new Out();
        int moduleCount, partCount, frameCount, aframeCount, animCount, boxCount;
        int[][] palettes;

        Sprite(byte[] sheet) {
            this.sheet = sheet;
        }

        Sprite module(int x, int y, int w, int h) {
            // Each value is a single byte, so x, y, w and h must stay below 256.
            modules.u8(x).u8(y).u8(0).u8(w).u8(h);
            moduleCount++;
            return this;
        }

        Sprite part(int module, int dx, int dy) {
            // Module bits 8-9 go in the flags byte's top bits.
            parts.u8(module).u8(dx).u8(dy).u8((module >> 8 & 3) << 6);
            partCount++;
            return this;
        }

        Sprite frame(int firstPart, int count, int left, int top, int w, int h) {
            // A zero byte, then the first part index as LE16. The bounds go into a separate block
            // written after all the frames.
            frames.u8(count).u8(0).le16(firstPart);
            bounds.u8(left).u8(top).u8(w).u8(h);
            frameCount++;
            return this;
        }

        /**
         * A collision box (flag 0x8000), x, y, w, h from the position: Actor.setFrameBounds reads
         * a frame's first box, setAltFrameBounds its second. Boxes are given before the frames,
         * in frame order; a sprite with boxes makes its frames with the frame below.
         */
        Sprite box(int x, int y, int w, int h) {
            boxes.u8(x).u8(y).u8(w).u8(h);
            boxCount++;
            return this;
        }

        /** A frame that owns the next boxCount boxes. */
        Sprite frame(int firstPart, int count, int left, int top, int w, int h, int boxCount) {
            frames.u8(count).u8(0).le16(firstPart).u8(boxCount);
            bounds.u8(left).u8(top).u8(w).u8(h);
            frameCount++;
            return this;
        }

        /** time 0 holds the aframe for good. */
        Sprite aframe(int frame, int time) {
            // The frame index's low byte, the time and two zero bytes come first. Frame bits 8-9
            // go in the top of the last byte.
            aframes.u8(frame).u8(time).u8(0).u8(0).u8((frame >> 8 & 3) << 6);
            aframeCount++;
            return this;
        }

        Sprite anim(int firstAframe, int count) {
            anims.u8(count).u8(0).le16(firstAframe);
            animCount++;
            return this;
        }

        byte[] bytes() {
            // A zero LE16, then the flags. 0x8000 is set exactly when boxes were added, matching
            // the box block below.
            Out out = new Out().le16(0).le32(0x20000006 | (boxCount > 0 ? 0x8000 : 0));
            out.le16(moduleCount).bytes(modules.toByteArray());
            out.le16(partCount).bytes(parts.toByteArray());
            if (boxCount > 0) {
                out.le16(boxCount).bytes(boxes.toByteArray());
            }
            // All frame records come first, then all their bounds, in the same order.
            out.le16(frameCount).bytes(frames.toByteArray()).bytes(bounds.toByteArray());
            out.le16(aframeCount).bytes(aframes.toByteArray());
            out.le16(animCount).bytes(anims.toByteArray());
            // One image group: the PNG, then 0 palettes (the PNG's own is used).
            out.u8(1).le16(sheet.length).bytes(sheet);
            if (palettes == null) {
                return out.u8(0).toByteArray();
            }
            // Or the palettes (colours) the PNG is drawn in: each its PLTE and tRNS data with
            // their CRCs, patched into the PNG (Frame.loadFromStream).
            out.u8(palettes.length).u8(palettes[0].length);
            for (int[] palette : palettes) {
                Out plte = new Out(), trns = new Out();
                for (int c : palette) {
                    // u8 keeps the low byte, giving red, green and blue. Alpha goes to tRNS.
                    plte.u8(c >> 16).u8(c >> 8).u8(c);
                    trns.u8(c >>> 24);
                }
                // Each CRC covers the chunk type and its data, as PNG requires of the chunks
                // patched in.
                out.bytes(plte.toByteArray()).be32(crc("PLTE", plte)).bytes(trns.toByteArray()).be32(crc("tRNS", trns));
            }
            return out.toByteArray();
        }

        /** Palettes of ARGB colours, one per colour of the sheet's PNG, that it is drawn in. */
        Sprite palettes(int[]... palettes) {
            this.palettes = palettes;
            return this;
        }
    }

    static byte[] flatPng(int argb, int w, int h) {
        // A new byte array is all zero, so every pixel is index 0.
        return png(w, h, new int[] {argb}, new byte[w * h]);
    }

    /**
     * An 8-bit indexed PNG: signature, IHDR, PLTE, tRNS (right after PLTE, where Frame patches
     * palettes in), IDAT, IEND. palette holds ARGB colours, pixels one index per pixel.
     */
    static byte[] png(int w, int h, int[] palette, byte[] pixels) {
        Out out = new Out().bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // Bit depth 8 and colour type 3 (indexed), then compression, filter and interlace all 0.
        chunk(out, "IHDR", new Out().be32(w).be32(h).u8(8).u8(3).u8(0).u8(0).u8(0));
        Out plte = new Out(), trns = new Out();
        for (int c : palette) {
            plte.u8(c >> 16).u8(c >> 8).u8(c);
            trns.u8(c >>> 24);
        }
        chunk(out, "PLTE", plte);
        chunk(out, "tRNS", trns);
        Out idat = new Out();
        try {
            // DeflaterOutputStream writes the zlib stream that IDAT holds.
            DeflaterOutputStream z = new DeflaterOutputStream(idat);
            for (int y = 0; y < h; y++) {
                // Filter type 0, then the row.
                z.write(0);
                // Each row takes 1 + w bytes of the stream.
                z.write(pixels, y * w, w);
            }
            // close finishes the deflate stream; without it IDAT would be cut short.
            z.close();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new Out());
        return out.toByteArray();
    }

    static void chunk(Out out, String type, Out data) {
        out.be32(data.size()).bytes(type.getBytes()).bytes(data.toByteArray()).be32(crc(type, data));
    }

    static int crc(String type, Out data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data.toByteArray());
        // getValue returns a long; the cast keeps the 32 CRC bits.
        return (int) crc.getValue();
    }

    /** A tenth of a second of a 500 Hz square tone: PCM WAV, 8 kHz, 8-bit, mono. */
    static byte[] wav() {
        // 800 samples at 8000 Hz last 0.1 s.
        int n = 800;
        // 36 + n is "WAVE", the 24-byte fmt chunk and the 8-byte data header, plus the n samples.
        Out out = new Out().bytes("RIFF".getBytes()).le32(36 + n).bytes("WAVE".getBytes());
        // 16 bytes of format: PCM (1), 1 channel, 8000 Hz, 8000 bytes a second, 1 byte a sample
        // frame, 8 bits.
        out.bytes("fmt ".getBytes()).le32(16).le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8);
        out.bytes("data".getBytes()).le32(n);
        for (int i = 0; i < n; i++) {
            // 8-bit PCM is unsigned around 0x80. Eight samples high and eight low make a 16-sample
            // period: 8000 / 16 = 500 Hz.
            out.u8(i / 8 % 2 == 0 ? 0xA0 : 0x60);
        }
        return out.toByteArray();
    }

    /** A standard MIDI file, format 0, of one note lasting ticks (96 a beat). */
    static byte[] midi(int note, int ticks) {
        Out track = new Out();
        // Delta 0, note on (channel 1), velocity 100.
        track.u8(0).u8(0x90).u8(note).u8(100);
        // The delta time as a MIDI variable-length number (ticks < 16384).
        if (ticks >= 128) {
            // Example: 384 = 3 x 128 + 0 gives 0x83, then 0x00. Only two bytes are ever written,
            // so ticks must stay below 16384.
            track.u8(0x80 | ticks >> 7);
        }
        // Note off at velocity 64; the next line is the end-of-track meta event.
        track.u8(ticks & 0x7F).u8(0x80).u8(note).u8(64);
        track.u8(0).u8(0xFF).u8(0x2F).u8(0);
        // A 6-byte header: format 0, one track, 96 ticks a quarter note.
        Out out = new Out().bytes("MThd".getBytes()).be32(6).be16(0).be16(1).be16(96);
        return out.bytes("MTrk".getBytes()).be32(track.size()).bytes(track.toByteArray()).toByteArray();
    }

    /**
     * A packed resource (GameWorld.openResource): BE length, then an LZMA-alone file whose
     * header holds the real size.
     */
    static byte[] pack(byte[] data) throws Exception {
        ByteArrayOutputStream lzma = new ByteArrayOutputStream();
        LZMAOutputStream out = new LZMAOutputStream(lzma, new LZMA2Options(), data.length);
        out.write(data);
        out.close();
        // The length prefix is the compressed size; the uncompressed size is in the LZMA header.
        return new Out().be32(lzma.size()).bytes(lzma.toByteArray()).toByteArray();
    }

    static void save(String name, byte[] data) throws Exception {
        // substring(1) drops the leading '/', so "/fonts" becomes dir/fonts. A name with a further
        // '/' needs its directory to exist already.
        FileOutputStream out = new FileOutputStream(new File(dir, name.substring(1)));
        out.write(data);
        out.close();
    }

    /** Bytes in the orders the game reads: BE through DataInputStream, LE through GameWorld.readShort. */
    static class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            // write(int) keeps the low 8 bits: u8(-1) writes 0xFF and u8(300) writes 0x2C.
            write(v);
            return this;
        }

        Out be16(int v) {
            return u8(v >> 8).u8(v);
        }

        Out be32(int v) {
            return be16(v >> 16).be16(v);
        }

        Out le16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out le32(int v) {
            return le16(v).le16(v >> 16);
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }
}
