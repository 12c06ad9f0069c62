import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that keeps the game's shared state in static fields, so every instance reads and writes
 * the same state. It runs the cutscene scripts and records key presses.
 */
public final class GameWorld extends Canvas implements Runnable {
    private static int elapsedSeconds;
    public static int screenState = -1;
    private static boolean resultReady;
    public static int readInputLoad;
    public static Frame[] assets = new Frame[60];
    private static byte[] pageBuf;
    public static byte[][] entityBuf;
    public static boolean paused;
    public static int gameState;
    public static boolean needsRepaint;
    public static Player player;
    public static Actor activeMenu;
    private static Actor focus2;
    public static Vector activeSprites = new Vector(10);
    public static int currentId = -1;
    public static int frameCounter;
    public static final int[][] MOVE_DELTA;
    private static String[] db;
    private static Graphics fontBitmap;
    private static int[][] commandTable = new int[20][7];
    public static int gameVersion;
    public static int phase;
    public static byte[] indexTable = {1, 4, 5, 25, 6, 1, 2, 3, 33, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22};
    public static int levelIndex;
    private static DataInputStream dataStream;
    public static int[] values = new int[256];
    private static boolean[] handlerFlags = new boolean[10];
    static int tickCount;
    static int frameTicks;
    public static boolean clampNeeded;
    static int stepCount;
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int cameraParam;
    private static int transitionTimer;
    public static int fadeLevel;
    private static int flashAlpha;
    public static int currentTextId = -1;
    private static int cueStep;
    private static int cueCount;
    private static boolean gameOver;
    private static boolean dirty;
    private static int lastSelection = -1;
    private static int bannerTime;
    private static int[] menuItemIds = new int[4];
    private static Vector attachedEntities = new Vector(10);
    private static int scriptCue;
    static int entityCursor;
    public static Entity[] entities;
    static int entityBase;
    public static int entityCount;
    public static byte[] flagBuffer = new byte[1600];
    private static byte[][][] mapTiles;
    private static short[] scriptIds;
    public static short[] rows;
    public static byte[] flags;
    private static int depth;
    /**
     * Indexed by the bit number of a key mask, so a key mask may use only bits 0 to 21.
     */
    private static long[] keyDownTime = new long[22];
    private static long[] keyDuration = new long[22];
    private static int keyReleasedBits;
    private static int keyHeldBits = 0;
    private static int frameLockCounter;
    private static int keyRepeatMask;
    private static int pendingIndex = -1;
    private static int spinnerCenterX;
    private static int spinnerCenterY;

    /**
     * Advances every running script by one frame. Returns the number of running scripts whose 0x02
     * bit is clear. rows[i] is script i's frame counter, and a negative value means the script is
     * not running. mapTiles[i] holds the script's lines. In each line, byte 0 is the line type.
     * Type 1 drives the camera. Types 2 and 3 drive the entity whose id is in bytes 2 and 3. The
     * keys run from the stored cursor up to the last two bytes. Each key is a row short, then an
     * op-count byte, then that many ops.
     */
    private static int countActive() {
        // On game over in the first version, this bumps the counter for the current phase,
        // switches to screen state 11 and takes the next phase from indexTable. No script advances
        // on that tick, and the method returns 0. Control command 5 repeats the same steps.
        if (gameOver && gameVersion == 0) {
            flagBuffer[1 + phase]++;
            screenState = 11;
            gameVersion++;
            phase = indexTable[gameVersion];

            return 0;
        }

        int count = 0;

        // Counts the camera lines handled during this tick.
        depth = 0;

        for (int i = 0; i < scriptIds.length; i++) {
            if (rows[i] >= 0) {
                if ((flags[i] & 0x02) == 0) {
                    count++;
                }

                boolean done = true;
                byte[][] script = mapTiles[i];
                // col is the frame being played now. The post-increment leaves rows[i] ready for
                // the next tick.
                short col = rows[i]++;

                for (int j = 0; j < script.length; j++) {
                    byte[] data = script[j];
                    byte b = data[0];
                    Entity e = null;

                    switch (b) {
                    case 2:
                    case 3:
                        if ((e = findEntity(readShort(data, 2))) != null) {
                            // The entity is marked again on every tick in which a line drives it.
                            e.flags |= 0x40000000;

                            if ((e.flags & 0x10000) == 0) {
                                e.streak();
                            }

                            break;
                        }

                        // If the line's entity is absent, the whole line is skipped. Such a line
                        // never sets done to false, so it cannot keep the script running.
                        continue;

                    default:
                        break;
                    }

                    // the last two bytes of a line hold the read position of its next key
                    int pos = readShort(data, data.length - 2);
                    int end = data.length - 2;
                    int x = 0;
                    int y = 0;
                    short target = -1;

                    while (pos < end) {
                        short row = readShort(data, pos);

                        // A key that lies past the current frame keeps the script alive. When that
                        // key is exactly the next frame, its offset becomes the new cursor, so
                        // later ticks skip the keys already passed.
                        if (col < row) {
                            done = false;

                            if (col + 1 == row) {
                                writeShort(data, data.length - 2, (short) pos);
                            }
                        }

                        pos += 2;

                        byte len = data[pos++];
                        boolean moved = false;

                        for (int k = 0; k < len; k++) {
                            int opCode;

                            // Each op must move pos past exactly its own operand bytes, even when
                            // its row is not the current frame. The default case consumes nothing,
                            // so an unlisted op that has operands would make the following bytes
                            // be read as ops. Ops that use the line's entity e need line type 2 or
                            // 3, because e stays null for every other type.
                            switch (opCode = data[pos++] & 0xff) {
                            case 0x0b:
                            case 0x0c:
                            case 0x15:
                            case 0x1f:
                            case 0x29: { // move to a point
                                short ex = readShort(data, pos);
                                pos += 2;

                                short ey = readShort(data, pos);
                                pos += 2;

                                // Move ops act on any key at or after the current frame. Most
                                // other ops act only when row equals col, so they fire once.
                                if (row >= col) {
                                    x = ex;
                                    y = ey;

                                    if (opCode == 0x0c) {
                                        // This op treats the point as shifted by (-64, -60). For
                                        // example, (200, 100) becomes (136, 40).
                                        x -= 64;
                                        y -= 60;
                                    }

                                    target = row;
                                    moved = true;
                                }

                                break;
                            }

                            case 0x16:
                            case 0x2a: { // set the animation
                                int animId = data[pos++] & 0xff;

                                if (row == col) {
                                    if (animId != e.animId) {
                                        e.setAnimation(animId);
                                    }

                                    // Setting animation 4, 5 or 44 on an entity drawn with
                                    // assets[11] also runs doControls(2) and changes to scene 1.
                                    if (e.sprite == assets[11] && (animId == 4 || animId == 5 || animId == 44)) {
                                        doControls(2);
                                        changeScene(1);
                                    }
                                }

                                break;
                            }

                            case 0x17:
                            case 0x2b: { // set flags
                                int value = readInt2(data, pos);
                                pos += 4;

                                if (row == col) {
                                    // Bit 0x800000 in the operand is written as bit 8. For
                                    // example, 0x800001 sets 0x9.
                                    if ((value & 0x800000) != 0) {
                                        value = (value & ~0x800000) | 8;
                                    }

                                    e.flags |= value;
                                }

                                break;
                            }

                            case 0x18:
                            case 0x2c: { // clear flags
                                int value = readInt2(data, pos);
                                pos += 4;

                                if (row == col) {
                                    if ((value & 0x800000) != 0) {
                                        value = (value & ~0x800000) | 8;
                                    }

                                    e.flags &= ~value;
                                }

                                break;
                            }

                            case 0x20:
                                pos += 2;

                                break;

                            case 0x26: { // control command
                                int control = readShort(data, pos);
                                pos += 2;

                                short amount = readShort(data, pos);
                                pos += 2;

                                if (row == col) {
                                    if (control < 0) {
                                        control = -control;
                                    }

                                    switch (control) {
                                    case 1:
                                        currentId = 6;
                                        setCommand(6, 3, 1, amount);

                                        if (e != null && e.type == 8) {
                                            setCommand(currentId, 2, 1, e.attributes[11]);
                                        } else {
                                            setCommand(currentId, 2, 1, 1082);
                                        }

                                        startAction((byte) 6, amount);
                                        player.onMessage(null, 26, 0, 0, 0);
                                        break;

                                    case 2:
                                        startAction((byte) 4, -1);
                                        break;

                                    case 3:
                                        resetState();
                                        break;

                                    case 5:
                                        if (!gameOver) {
                                            screenState = 14;
                                            fadeLevel = 255;
                                            readInputLoad = 0;
                                            transitionTimer = 0;
                                            break;
                                        }

                                        if (gameVersion == 0) {
                                            flagBuffer[1 + phase]++;
                                            screenState = 11;
                                            gameVersion++;
                                            phase = indexTable[gameVersion];
                                        }

                                        break;

                                    case 6:
                                        cueStep = 1;
                                        cueCount = 0;
                                        menuItemIds[1] = 0;
                                        break;

                                    case 7:
                                        activateEntity(amount);
                                        break;

                                    case 8: {
                                        Entity other;

                                        if ((other = getEntity(amount, false)) != null) {
                                            other.flags |= 0x80;
                                        }

                                        break;
                                    }

                                    case 9:
                                        activeMenu = player;
                                        player.messageParam = amount;
                                        player.onMessage(player, 1, 0, 0, 0);
                                        break;

                                    case 11:
                                        // switchMode runs only when the requested state (amount ==
                                        // 1) differs from needsRepaint, so repeating the key is
                                        // harmless.
                                        if ((amount == 1) != needsRepaint) {
                                            switchMode();
                                        }

                                        break;

                                    case 14:
                                        startAction((byte) 18, amount);
                                        break;

                                    case 15:
                                        startAction((byte) 19, amount);
                                        break;

                                    case 17: {
                                        int index;

                                        if ((index = findScriptIndex(amount)) >= 0) {
                                            hideText(index);
                                        }

                                        break;
                                    }

                                    case 18:
                                        stopSound();
                                        screenState = 22;
                                        resultReady = true;
                                        resetView();
                                        bannerTime = elapsedSeconds * 1000;
                                        readInputLoad = 0;
                                        resetInput();
                                        changeScene(6);
                                        // Returns at once. Later scripts are not advanced on this
                                        // tick, and count includes only the scripts before this
                                        // one.
                                        return count;

                                    case 21:
                                        scriptCue = amount;
                                        break;

                                    default:
                                        break;
                                    }
                                }

                                if (col >= row) {
                                    // delta is 1 on the key's own frame and grows by 1 on each
                                    // frame after it.
                                    int delta = col - row + 1;

                                    if (control == 4) { // fade
                                        // Fades in over amount frames. With amount 5, fadeLevel is
                                        // 51, 102, 153, 204 and then 255.
                                        if (col < row + amount) {
                                            fadeLevel = 255 * delta / amount;
                                        }

                                        break;
                                    }

                                    if (control == 12) { // fade out
                                        if (col < row + amount) {
                                            // With amount 5, fadeLevel is 204, 153, 102, 51 and
                                            // then 0.
                                            fadeLevel = 255 - 255 * delta / amount;
                                        }

                                        break;
                                    }

                                    // Control 0 recomputes fadeLevel on every frame from the key
                                    // onward, with no end frame, and caps it at 255. amount must
                                    // be nonzero here, or the division throws.
                                    if (control == 0 && (fadeLevel = 255 * delta / amount) > 255) {
                                        fadeLevel = 255;
                                    }
                                }

                                break;
                            }

                            case 0x27: { // variable command
                                short var = readShort(data, pos);
                                pos += 2;

                                short param = readShort(data, pos);
                                pos += 2;

                                short value = readShort(data, pos);
                                pos += 2;

                                if (row == col) {
                                    switch (var) {
                                    case 1:
                                        currentId = 6;
                                        setCommand(6, 2, 1, value);
                                        setCommand(currentId, 3, 1, param);
                                        startAction((byte) 6, param);
                                        player.onMessage(null, 26, 0, 0, 0);
                                        break;

                                    case 2:
                                        if (!gameOver) {
                                            pendingIndex = 0;
                                            spinnerCenterX = param;
                                            spinnerCenterY = value;
                                        }

                                        break;

                                    case 3: {
                                        Entity other;

                                        if ((other = findEntity(param)) != null) {
                                            other.flags |= value;
                                        }

                                        // The entity joins activeSprites only when the value is
                                        // exactly 16 and the entity already has bit 0x10000. It is
                                        // never added twice.
                                        if (value == 16 && other != null && (other.flags & 0x10000) != 0 && !activeSprites.contains(other)) {
                                            activeSprites.addElement(other);
                                        }

                                        break;
                                    }

                                    case 4: {
                                        Entity other;

                                        if ((other = findEntity(param)) != null) {
                                            other.flags &= ~value;
                                        }

                                        break;
                                    }

                                    case 5: {
                                        Entity other;

                                        if ((other = findEntity(param)) instanceof Player) {
                                            ((Player) other).updateAction(0);
                                            ((Player) other).updateAction(value);
                                        }

                                        break;
                                    }

                                    case 6:
                                        currentId = param;
                                        values[22] = value;
                                        startAction((byte) 11, 0);
                                        break;

                                    default:
                                        break;
                                    }
                                }

                                if (col >= row) {
                                    if (var == 16) { // show a text with a fade in and out
                                        currentTextId = param;

                                        int delta;

                                        // The text alpha falls from 255 to 0 over 6 frames and
                                        // stays 0 until frame 6 + value. It then rises back to 255
                                        // over 4 frames, and the text is cleared after that. With
                                        // value 20, the alpha is 255 at frame 0, 128 at frame 3, 0
                                        // from frame 6 through 25, 255 at frame 30, and the text
                                        // is cleared at frame 31.
                                        if ((delta = col - row) <= 6) {
                                            flashAlpha = 255 - 255 * delta / 6;
                                            break;
                                        }

                                        if (delta < 6 + value) {
                                            flashAlpha = 0;
                                            break;
                                        }

                                        if (delta <= 10 + value) {
                                            flashAlpha = 255 * (delta - (6 + value)) / 4;
                                            break;
                                        }

                                        flashAlpha = 0;
                                        currentTextId = -1;
                                        break;
                                    }

                                    if (var == 7) {
                                        lastSelection = param;

                                        if (row == col) {
                                            // Set to 260000 on the key frame, then decremented on
                                            // every frame from the key onward, including the key
                                            // frame itself.
                                            bannerTime = 130 * 2000;
                                        }

                                        bannerTime--;
                                    }
                                }

                                break;
                            }

                            case 0x65: { // activate entity
                                short id = readShort(data, pos);
                                pos += 2;

                                if (row == col) {
                                    activateEntity(id);
                                }

                                break;
                            }

                            case 0x66: { // deactivate entity
                                short id = readShort(data, pos);
                                pos += 2;

                                Entity other;

                                if (row == col && (other = getEntity(id, false)) != null) {
                                    other.flags |= 0x80;
                                }

                                break;
                            }

                            case 0x67: { // change scene
                                short level = readShort(data, pos);
                                pos += 2;

                                if (row == col) {
                                    changeScene(level);
                                }

                                break;
                            }

                            case 0x68: // stop sound
                                pos += 2;

                                if (row == col) {
                                    stopSound();
                                }

                                break;

                            case 0x6a:
                                pos += 2;

                                break;

                            case 0x6b:
                                if (row == col) {
                                    e.flags |= 0x800;
                                }

                                break;

                            case 0x6c: // deactivate entity
                                if (row == col) {
                                    e.deactivate(false);
                                    e.flags |= 0x80;
                                }

                                break;

                            case 0x6d: // activate entity
                                if (row == col) {
                                    e.activate();
                                }

                                break;

                            case 0x6e: { // message
                                short message = readShort(data, pos);
                                pos += 2;

                                if (row == col) {
                                    e.onMessage(null, 22, 0, 0, message);
                                }

                                break;
                            }

                            case 0x6f: { // set flags directly
                                short value = readShort(data, pos);
                                pos += 2;

                                if (row == col) {
                                    e.flags |= value;

                                    // The contains check keeps a single entry per entity.
                                    if ((value & 0x10) != 0 && !activeSprites.contains(e)) {
                                        activeSprites.addElement(e);
                                    }
                                }

                                break;
                            }

                            case 0x70: { // clear flags directly
                                short value = readShort(data, pos);
                                pos += 2;

                                if (row == col) {
                                    e.flags &= ~value;

                                    if ((value & 0x10) != 0) {
                                        activeSprites.removeElement(e);
                                    }
                                }

                                break;
                            }

                            case 0x71: { // move horizontally
                                short speed = readShort(data, pos);
                                pos += 2;

                                if (row < col) {
                                    x = (e.posX >> 8) + speed * (row - col + 1);
                                    y = e.posY >> 8;

                                    target = row;
                                    moved = true;
                                }

                                break;
                            }

                            case 0x72: { // move vertically
                                short speed = readShort(data, pos);
                                pos += 2;

                                if (row < col) {
                                    x = e.posX >> 8;
                                    y = (e.posY >> 8) + speed;

                                    target = col;
                                    moved = true;
                                }

                                break;
                            }

                            case 0x73: // hold the current position
                                // A hold sets the target to the spot already occupied, so nothing
                                // moves until that row. Camera lines hold the camera position, and
                                // other lines hold the entity's pixel position.
                                if (row >= col) {
                                    if (b == 1) {
                                        x = cameraX;
                                        y = cameraY;
                                    } else {
                                        x = e.posX >> 8;
                                        y = e.posY >> 8;
                                    }

                                    target = row;
                                    moved = true;
                                }

                                break;

                            case 0x74: {
                                short elements = readShort(data, pos);
                                pos += 2;

                                short arg = readShort(data, pos);
                                pos += 2;

                                if (row == col) {
                                    ((Actor) player).target = (Actor) e;

                                    switch (elements) {
                                    case 1:
                                        startAction((byte) 12, 0);
                                        break;

                                    case 3:
                                        startAction((byte) 10, 10);
                                        break;

                                    case 4:
                                        startAction((byte) 14, arg);
                                        break;

                                    default:
                                        break;
                                    }
                                }

                                break;
                            }

                            case 0x75:
                                if (row == col) {
                                    e.flags |= 0x200000;
                                }

                                break;

                            case 0x76:
                                if (row == col) {
                                    e.flags &= ~0x200000;
                                }

                                break;

                            case 0x77:
                                if (row == col) {
                                    attachedEntities.addElement(e);
                                }

                                break;

                            case 0x78:
                                if (row == col) {
                                    attachedEntities.removeElement(e);
                                }

                                break;

                            case 0x79: { // change the actor's action
                                short state = readShort(data, pos);
                                pos += 2;

                                if (row == col) {
                                    Actor a = (Actor) e;

                                    if (state == 5) {
                                        a.reverseHeading();
                                    }

                                    a.updateAction(state);
                                }

                                break;
                            }

                            case 0x7a:
                                if (row == col) {
                                    values[38] = 1;
                                }

                                break;

                            case 0x7b:
                                if (row == col) {
                                    values[38] = 0;
                                }

                                break;

                            case 0x7c: {
                                short menuId = readShort(data, pos);
                                pos += 2;

                                short menuState = readShort(data, pos);
                                pos += 2;

                                if (row == col && !gameOver) {
                                    // An entity with flag 8 is sent as -1 instead of its index.
                                    enqueueCommand(
                                        7,
                                        (e.flags & 8) == 0 ? e.index : -1,
                                        menuId,
                                        0,
                                        0,
                                        menuState,
                                        1);
                                }

                                break;
                            }

                            case 0x7d: { // move by an offset
                                short magX = readShort(data, pos);
                                pos += 2;

                                short magY = readShort(data, pos);
                                pos += 2;

                                if (row >= col) {
                                    // The offset is measured from the position reached so far, and
                                    // each frame divides the remaining distance by the frames
                                    // left. A magX of 50 over five frames moves roughly 10, 12,
                                    // 16, 25 and 50 pixels, about 113 in all.
                                    x = (e.posX >> 8) + magX;
                                    y = (e.posY >> 8) + magY;

                                    target = row;
                                    moved = true;
                                }

                                break;
                            }

                            case 0x7e:
                                // This runs on every tick in which the scan reaches this key, not
                                // only on its own frame.
                                dirty = false;

                                break;

                            case 0x7f: // save game
                                if (row == col) {
                                    saveGame();
                                }

                                break;

                            case 0x80:
                                if (row == col) {
                                    Player.showHint = !Player.showHint;
                                }

                                break;

                            case 0x81:
                                if (row == col) {
                                    Player.fastRegen = !Player.fastRegen;
                                }

                                break;

                            default:
                                break;
                            }
                        }

                        // A key with no move op does not stop the scan. The first key that moves
                        // ends it, and that key supplies the target.
                        if (!moved) {
                            continue;
                        }

                        // When the moving key is the current frame and more keys follow, the
                        // script stays alive, and the cursor moves ahead if the next key is the
                        // next frame.
                        if (col == row && pos < end) {
                            done = false;

                            if (col + 1 == readShort(data, pos)) {
                                writeShort(data, data.length - 2, (short) pos);
                            }
                        }

                        break;
                    }

                    if (b == 1) {
                        depth++;
                        cameraMode = 1;

                        if (target >= 0) {
                            // Each frame covers one share of the remaining distance. With the
                            // camera at x 0, a target at 100 and the target row 4 frames ahead,
                            // this frame moves 100 / 5 = 20.
                            int dx = (x - cameraX) / (target - col + 1);
                            int dy = (y - cameraY) / (target - col + 1);

                            // clampNeeded is set when one frame's step reaches 128 horizontally or
                            // 120 vertically.
                            if ((dx >= 128) || (dx <= -128) || (dy >= 120) || (dy <= -120)) {
                                clampNeeded = true;
                            }

                            cameraX += dx;
                            cameraY += dy;
                        }
                    } else if (e != null && target >= 0) {
                        // Entity positions carry 8 fraction bits, so the pixel target is shifted
                        // left by 8. For example, posX 0x6400 (pixel 100) moving to x 120 with the
                        // target on the next frame gains (30720 - 25600) / 2 = 2560, which is 10
                        // pixels.
                        e.posX += ((x << 8) - e.posX) / (target - col + 1);
                        e.posY += ((y << 8) - e.posY) / (target - col + 1);

                        e.getBounds();
                    }
                }

                // done holds only when no key past the current frame remains. A script with bit
                // 0x02 set is run again through runScript.
                if (done) {
                    hideText(i);

                    if ((flags[i] & 0x02) != 0) {
                        runScript(i);
                    }
                }
            }
        }

        return count;
    }

    /**
     * Binary search of entities, which must be sorted by ascending index. The window is narrowed
     * using p_index and entityBase. Ids of 0 or below, and an empty table (end -1), return null.
     */
    public static Entity findEntity(int p_index) {
        if (p_index <= 0) {
            return null;
        }

        int end = Math.min(entityCount - 1, p_index);
        int start = Math.max(0, p_index - entityBase - 1);
        int middle = end;

        // start and end move to middle instead of past it, so the loop ends when the midpoint
        // stops changing.
        while (start <= end) {
            int idx = entities[middle].index;

            if (idx > p_index) {
                end = middle;
            } else if (idx < p_index) {
                start = middle;
            } else {
                return entities[middle];
            }

            int mid = (start + end) / 2;

            if (middle == mid) {
                break;
            }

            middle = mid;
        }

        return null;
    }

    /**
     * Activates the entity with this id unless it has bit 0x80000000 set. If the entity is not
     * found or carries that bit, the script with this id is started, but only if it is not already
     * running. The method returns the entity only when it was activated, otherwise null.
     */
    public static Entity activateEntity(int id) {
        Entity e;

        if (id > 0) {
            if (((e = findEntity(id)) != null) && ((e.flags & 0x80000000) == 0)) {
                e.activate();

                return e;
            } else {
                int index;

                if (((index = findScriptIndex(id)) >= 0) && (rows[index] < 0)) {
                    runScript(index);
                }
            }
        }

        return null;
    }

    /**
     * Deactivates the entity with this id unless it has bit 0x80000000 set. If the entity is not
     * found or carries that bit, the script with this id loses bit 0x02, so it is not run again
     * when it ends. The method returns the entity only when it was deactivated.
     */
    public static Entity getEntity(int id, boolean withEvents) {
        Entity e;

        if (id > 0) {
            if (((e = findEntity(id)) != null) && ((e.flags & 0x80000000) == 0)) {
                e.deactivate(withEvents);

                return e;
            } else {
                int index;

                if ((index = findScriptIndex(id)) >= 0) {
                    flags[index] &= ~0x02;
                }
            }
        }

        return null;
    }

    protected final void keyPressed(int keyCode) {
        int keyMask = keyToMask(keyCode);

        // keys in the locked mask are ignored while the lock counter runs
        if ((frameLockCounter > 0) && ((keyRepeatMask & keyMask) != 0)) {
            return;
        }

        // A press sets the held bit and clears any pending release for the same key.
        keyHeldBits |= keyMask;
        keyReleasedBits &= ~keyMask;

        // keyMask must have exactly one bit set, below bit 22, because that bit number indexes the
        // timing arrays.
        int k = floorLog2(keyMask);

        // keyDuration records the ticks since this key was last pressed, before the press time is
        // overwritten.
        keyDuration[k] = tickCount - keyDownTime[k];
        keyDownTime[k] = tickCount;
    }

    /**
     * Platform repeat events are ignored, so held keys are tracked only through keyPressed.
     */
    protected final void keyRepeated(int keyCode) {
    }
}
