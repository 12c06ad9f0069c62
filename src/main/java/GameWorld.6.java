import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {
    private static int[] itemIds = { 1007, 1001, 1002, 1008, 1275, 1003 };
    private static int menuToggle;
    public static int cursor;
    private static Frame[] fontPair = new Frame[2];
    public static Frame[] sprites = new Frame[60];
    private static byte[] rawData;
    public static byte[][] frameData2;
    private static Frame[] altGlyphFonts = new Frame[3];
    private static byte[][] levelLayers;
    private static Frame[] backupSprites = new Frame[3];
    private static byte[] walkGrid;
    public static boolean buffersSwapped;
    public static int gameState;
    public static boolean effectsOn;
    public static int cameraBase;
    public static int tickCount;
    public static Player player;
    public static Actor activeMenu;
    public static Random random = new Random();
    public static Vector activeEntities = new Vector(20);
    public static Vector activeEntities2 = new Vector(10);
    public static int currentId = -1;
    public static int lastAction = -1;
    private static String[] extraStringCache;
    static boolean invertView;
    private static int commandCount;
    public static int elapsedTicks;
    public static int gameVersion;
    public static int phase;
    public static int levelIndex;
    private static String sceneKeyA;
    private static String sceneKeyB;
    private static String sceneKeyC;
    private static String resKeyA;
    private static String resKeyB;
    private static String spritePathA;
    private static String spritePathB;
    private static String soundPathA;
    private static String soundPathB;
    private static short[] drawCommands;
    private static short[] commandOffsets;
    /**
     * This is the step counter for processLoadQueue and loadStartupStep. Each value selects the
     * next piece of loading.
     */
    private static int fpsCap;
    private static DataInputStream dataStream;
    private static Image backgroundImage;
    private static boolean[] flags2 = new boolean[10];
    private static int conditionDepth;
    private static int historyTop;
    static int tickCount2;
    static int animTick;
    private static Image[] backBuffers = new Image[1];
    private static Graphics[] backGraphics = new Graphics[1];
    private static Image backgroundImage2;
    private static Graphics bufferGraphics;
    public static boolean clampNeeded;
    private static int[] animFrame2 = new int[1];
    private static int[] animCount = new int[1];
    private static int[] animStartX = new int[1];
    private static int[] animStartY = new int[1];
    public static int animTick2;
    public static int cursorRow;
    private static int layerCols;
    private static int layerRows;
    static Actor overlayMap;
    static int actionType2;
    static lastPickupSlot[] dialogs;
    public static int cameraMode;
    public static int cameraY;
    public static int cameraMinX;
    public static int anchorIndex;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static Entity focus;
    private static Entity pendingActor;
    static boolean reloading;
    public static Actor mount;
    private static int targetX;
    private static int shakeOffset;
    public static int cameraShake;
    public static int actionType;
    public static int fadeLevel;
    public static int bannerTextId = -1;
    private static int cueStep;
    private static boolean gameOver;
    private static int lastSelection = -1;
    private static Vector effectList = new Vector(10);
    private static Vector attachedEntities = new Vector(10);
    private static int idleTimer;
    private static int lastCameraX;
    private static int lastCameraY;
    public static Entity[] entities;
    public static int entityCount;
    private static int[][] spawnPoints;
    private static int actorIndex;
    /**
     * Bit n set keeps sprite slot n while level sprites stream in.
     */
    private static long flagMask;
    private static int[] dirtyTiles;
    public static int gotoX;
    public static int gotoY;
    public static int gotoMap;
    public static byte[] saveBuffer = new byte[7268];
    private static byte[][][] mapTiles;
    private static short[] scriptIds;
    public static short[] scriptPositions;
    public static short[] scriptMaxPriority;
    public static byte[] scriptFlags;
    private static byte[][] sounds;
    private static String dialogText;
    private static String[] labelCache = new String[20];
    private static int[] objectTable;
    private static int[] objectOffsets;

    private static int pendingIndex = -1;

    // Runs one step of level loading; the step counter advances by two per call.
    private static void processLoadQueue() {
        System.gc();
        try {
            // Values 17 to 79 stream sprite records, and each other even value is one fixed step
            // below. Streaming starts at 18, after case 16. Each record advances the counter by
            // one net: the decrement here, then the two added at the end. So at most 62 records
            // are read before the counter reaches 80, and loading then moves on to case 82 even
            // without an end marker.
            if (fpsCap > 16 && fpsCap < 80) {
                fpsCap--;
                // Case 16 closes the level stream, so the first streaming call opens "/sprites"
                // here. Later calls continue the same stream.
                if (dataStream == null) {
                    if (phase == 6 || phase == 7 || phase == 30)
                        flagMask |= 0x100000000L;
                    dataStream = new DataInputStream(openResource("/sprites"));
                }
                byte readByte;
                if ((readByte = dataStream.readByte()) >= 0) {
                    int readInt;
                    if ((readInt = dataStream.readInt()) > 0) {
                        // A record is loaded only when its bit in flagMask is set and its index
                        // fits the array. Java takes a long shift count mod 64, so an index of 64
                        // or more tests a wrapped bit. A slot whose flags are nonzero keeps its
                        // data and the record's bytes are skipped.
                        if ((flagMask & 1L << readByte) != 0L && readByte < sprites.length) {
                            // This dereferences the slot, which relies on case 0 having filled
                            // every null slot with a fresh Frame.
                            if (sprites[readByte].flags == 0)
                                sprites[readByte].loadFromStream(dataStream);
                            else
                                dataStream.skipBytes(readInt);
                        } else {
                            if (readByte < sprites.length) {
                                if (sprites[readByte] != null) {
                                    sprites[readByte].reset();
                                    sprites[readByte].images = null;
                                }
                                sprites[readByte] = null;
                            } else
                                fpsCap--;
                            dataStream.skipBytes(readInt);
                        }
                        System.gc();
                    } else if (readInt == 0)
                        sprites[readByte] = sprites[0];
                } else if (readByte <= -2) {
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    dataStream = new DataInputStream(openResource(new StringBuffer().append("/sprites").append(-readByte).toString()));
                } else {
                    // This is the end marker. Setting 80 makes the closing += 2 land exactly on
                    // case 82.
                    fpsCap = 80;
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    Frame.initCache(0, 190);
                }
            } else
                switch (fpsCap) {
                    case 0: {
                        stopSound();
                        stopSound();
                        sounds[sounds.length - 1] = null;
                        backgroundImage = null;
                        resetLevel();
                        // resetLevel leaves most slots null. Refilling them lets the streaming
                        // step test and load any slot without a null check.
                        for (int i = 0; i < sprites.length; i++)
                            if (sprites[i] == null)
                                sprites[i] = new Frame(i);
                        break;
                    }

                    case 2: {
                        backgroundImage = null;
                        System.gc();
                        if (gameVersion == 0) {
                            fpsCap = 0;
                            while (fpsCap < 100) loadStartupStep();
                            fpsCap = 2;
                        }
                        backBuffers[0] = null;
                        backGraphics[0] = null;
                        String path;
                        if (phase <= 4)
                            path = "/d1";
                        else if (phase <= 10)
                            path = "/d2";
                        else
                            path = "/d3";
                        dataStream = new DataInputStream(openResource(path));
                        // Each record in the level file is an unsigned id byte, an int length and
                        // that many bytes, and records are skipped until the id equals the phase.
                        // If none matches, readUnsignedByte throws EOFException at the end of the
                        // stream.
                        while (dataStream.readUnsignedByte() != phase) {
                            int readInt = dataStream.readInt();
                            dataStream.skipBytes(readInt);
                        }
                        // This discards the record length. Cases 4 to 14 then read the record's
                        // fields one per call, so their order must match the file.
                        dataStream.readInt();
                        break;
                    }

                    case 4: {
                        int readInt = dataStream.readInt();
                        randomInRange(0, 2);
                        loadLevel(dataStream, readInt);
                        break;
                    }

                    case 6: {
                        int readInt = dataStream.readInt();
                        byte[] bs;
                        parseLevelBlock(bs = readBytes(dataStream, readInt));
                        break;
                    }

                    case 8:
                        readStringTable(dataStream, true);
                        break;

                    case 10: {
                        frameData2 = new byte[7][];
                        int readUnsignedByte = dataStream.readUnsignedByte();
                        DataInputStream source = dataStream;
                        // Mode 0 reads the block inline, and mode 2 reads it from the resource
                        // whose name comes next. The block holds width and height shorts, then
                        // length-prefixed byte arrays for slots 0, 3, 1, 4 and 6, with a path
                        // string after slots 3 and 4.
                        if (readUnsignedByte == 2) {
                            String path = dataStream.readUTF();
                            source = new DataInputStream(openResource(path));
                        }
                        if (readUnsignedByte == 0 || readUnsignedByte == 2) {
                            animTick2 = readShort(source);
                            cursorRow = readShort(source);
                            int readInt = source.readInt();
                            frameData2[0] = readBytes(source, readInt);
                            int readInt1 = source.readInt();
                            frameData2[3] = readBytes(source, readInt1);
                            spritePathA = source.readUTF();
                            int readInt2 = source.readInt();
                            frameData2[1] = readBytes(source, readInt2);
                            int readInt3 = source.readInt();
                            frameData2[4] = readBytes(source, readInt3);
                            spritePathB = source.readUTF();
                            int readInt4 = source.readInt();
                            walkGrid = frameData2[6] = readBytes(source, readInt4);
                        }
                        walkGrid = frameData2[6];
                        animFrame2[0] = 0;
                        animCount[0] = 1;
                        animStartX[0] = animTick2;
                        animStartY[0] = cursorRow;
                        break;
                    }

                    case 12: {
                        dataStream.readUnsignedByte();
                        int i = 0;
                        break;
                    }

                    case 14:
                        levelLayers = new byte[7][];
                        // A zero byte means no second layer set, so the backup frames and their
                        // keys are cleared.
                        if (dataStream.readUnsignedByte() != 0) {
                            int readUnsignedByte = dataStream.readUnsignedByte();
                            DataInputStream source = dataStream;
                            if (readUnsignedByte == 2) {
                                String path = dataStream.readUTF();
                                source = new DataInputStream(openResource(path));
                            }
                            if (readUnsignedByte == 0 || readUnsignedByte == 2) {
                                layerCols = readShort(source);
                                layerRows = readShort(source);
                                int readInt = source.readInt();
                                levelLayers[0] = readBytes(source, readInt);
                                int readInt1 = source.readInt();
                                levelLayers[3] = readBytes(source, readInt1);
                                soundPathA = source.readUTF();
                                int readInt2 = source.readInt();
                                levelLayers[1] = readBytes(source, readInt2);
                                int readInt3 = source.readInt();
                                levelLayers[4] = readBytes(source, readInt3);
                                soundPathB = source.readUTF();
                                int readInt4 = source.readInt();
                                levelLayers[6] = readBytes(source, readInt4);
                            }
                            levelLayers[2] = frameData2[2];
                            levelLayers[5] = frameData2[5];
                        } else {
                            backupSprites[0] = null;
                            backupSprites[1] = null;
                            backupSprites[2] = null;
                            resKeyA = null;
                            resKeyB = null;
                        }
                        break;

                    case 16:
                        dataStream.close();
                        dataStream = null;
                        break;

                    case 82: {
                        // levelTable is indexed by phase - 1, so phase must be at least 1. When
                        // the level index changes, the cached keys are cleared so cases 88 and 90
                        // load fresh frames.
                        if (levelIndex != levelTable[phase - 1]) {
                            sceneKeyA = null;
                            sceneKeyB = null;
                            sceneKeyC = null;
                            resKeyA = null;
                            resKeyB = null;
                        }
                        levelIndex = levelTable[phase - 1];
                        Frame[] frameSlots = altGlyphFonts;
                        Frame frame = new Frame(200);
                        frameSlots[0] = frame;
                        Frame frameAlias = frame;
                        frame.loadFromResource(spritePathA);
                        frameAlias.selectCache(1);
                        sceneKeyA = spritePathA;
                        spritePathA = null;
                        break;
                    }

                    case 84:
                        // When the second path equals the first, slot 1 shares the Frame from case
                        // 82 instead of loading it twice.
                        if (sceneKeyA != null && spritePathB.compareTo(sceneKeyA) == 0) {
                            altGlyphFonts[1] = altGlyphFonts[0];
                        } else {
                            Frame[] frameSlots = altGlyphFonts;
                            Frame frame = new Frame(201);
                            frameSlots[1] = frame;
                            Frame frameAlias = frame;
                            frame.loadFromResource(spritePathB);
                            frameAlias.selectCache(1);
                        }
                        sceneKeyB = spritePathB;
                        spritePathB = null;
                        break;

                    case 88:
                        // This is skipped when no path was read or when the path equals the key of
                        // the frame already held in slot 0.
                        if (soundPathA != null
                            && (resKeyA == null || resKeyA.compareTo(soundPathA) != 0)) {
                            resKeyA = soundPathA;
                            Frame[] pending = backupSprites;
                            Frame frame = new Frame(203);
                            pending[0] = frame;
                            Frame frameAlias = frame;
                            frame.loadFromResource(resKeyA);
                            frameAlias.selectCache(1);
                            soundPathA = null;
                        }
                        break;

                    case 90:
                        if (soundPathB != null
                            && (resKeyB == null || resKeyB.compareTo(soundPathB) != 0)) {
                            resKeyB = soundPathB;
                            // A second path equal to the first shares the slot-0 Frame.
                            if (resKeyA != null && soundPathB.compareTo(resKeyA) == 0) {
                                backupSprites[1] = backupSprites[0];
                            } else {
                                Frame[] pending = backupSprites;
                                Frame frame = new Frame(204);
                                pending[1] = frame;
                                Frame frameAlias = frame;
                                frame.loadFromResource(resKeyB);
                                frameAlias.selectCache(1);
                            }
                        }
                        break;

                    case 92:
                        initBuffers();
                        break;

                    case 94:
                        Frame.initCache(1, 45);
                        cameraMinX = 0;
                        // Bounds come from the map size in 8-pixel tiles. For example, a 40-by-30
                        // tile map gives an upper X of 320 - 128 = 192 and a maximum Y of 240 -
                        // 120 = 120.
                        anchorIndex = animTick2 * 8 - 128;
                        cameraMinY = 0;
                        cameraMaxY = cursorRow * 8 - 120;
                        break;

                    case 96:
                        for (int i = 0; i < entityCount; i++) {
                            Entity entity;
                            (entity = entities[i]).reset();
                            if (entity.type == 1) {
                                entity.activate();
                                entity.flags |= 128;
                            }
                            if (entity.type == 0 && (entity.flags & 16) != 0) {
                                // Adding -17 clears only bit 16, so each such entity marks
                                // walkGrid once per load.
                                entity.flags &= -17;
                                int px = entity.posX;
                                int py = entity.posY;
                                int limit = 20;

                                int tileY = py;
                                int tileX = px;
                                // Positions carry 8 fractional bits, so the shift by 8 drops them.
                                // The index is range-checked before the write below.
                                int tileIndex = randomBetween(tileX >> 8, tileY >> 8);

                                int value = 20;
                                int index = tileIndex;

                                if (index >= 0 && index < walkGrid.length)
                                    walkGrid[index] = (byte) value;
                            }
                        }
                        // A destination is applied only when both coordinates are positive, so 0
                        // on either axis never moves the player. A negative gotoMap leaves the
                        // player's map as it is.
                        if (gotoX > 0 && gotoY > 0) {
                            player.setPosition(gotoX << 8, gotoY << 8);
                            gotoX = 0;
                            gotoY = 0;
                            if (gotoMap >= 0) {
                                player.targetMap = gotoMap;
                                player.setMap(0);
                            }
                        }
                        dirtyTiles = null;
                        cameraMode = 0;
                        break;

                    case 98: {
                        clearKeyState(-1, 1);
                        loadAssets();
                        backgroundImage2 = Image.createImage(128, 29);
                        (bufferGraphics = backgroundImage2.getGraphics()).setColor(0);
                        bufferGraphics.fillRect(0, 0, 128, 29);
                        int level = phase;
                        // Phase 1 changes no scene. Phases 9 and 23 select 4; phases 4, 5, 10, 16,
                        // 22 and 25 select -1; phases 7 and 8 select 6; all others leave the scene
                        // unchanged.
                        if (level != 1) {
                            if (level != 1 && level != 9 && level != 23) {
                                if (level == 4) {
                                    changeScene(-1);
                                } else if (level != 5 && level != 25&& level != 16 && level != 10&& level != 22) {
                                    if (level == 7 || level == 8) {
                                        changeScene(6);
                                    }
                                } else {
                                    changeScene(-1);
                                }
                            } else {
                                changeScene(4);
                            }
                        }
                        if (phase != 10 && phase != 12) {
                            loadAssets();
                        }
                        // Byte 1 of saveBuffer holds the phase of the stored game. On a match the
                        // game is restored. Otherwise the level starts fresh and, except in phases
                        // 15, 31 and 32, is saved at once.
                        if (saveBuffer[1] == phase) {
                            loadGame();
                            if (phase == 4) {
                                changeScene(-1);
                            }
                        } else {
                            reloading = true;
                            updateActors();
                            if (phase != 15 && phase != 32 && phase != 31) {
                                saveGame(0);
                            }
                            // Sprite 38 shows animation frame 1 in phase 12 and frame 0 in every
                            // other phase.
                            if (sprites[38] != null) {
                                if (phase == 12) {
                                    Frame frame = sprites[38];
                                    int animValue = 1;
                                    Frame frameAlias = frame;
                                    frame.animFrame = animValue;
                                } else {
                                    Frame frame = sprites[38];
                                    int animValue = 0;
                                    Frame frameAlias = frame;
                                    frame.animFrame = animValue;
                                }
                            }
                            updateActors();
                            alignToBlocks();
                            fadeLevel = 0;
                            actionType = 0;
                            prepareScene();
                            clampNeeded = true;
                        }
                        break;
                    }
                }
        } catch (Exception ex) {
        }
        // An exception anywhere in a step is swallowed and the counter still advances, so a failed
        // step is not retried. Since steps advance by two, only even case values are reached
        // outside the streaming range.
        fpsCap += 2;
    }

    /**
     * This clears per-level play state. Frames and level data are released separately in
     * resetLevel.
     */
    private static void resetLevelState() {
        // While fadeLevel is positive, actionType 5 is set instead of calling startAction.
        if (fadeLevel > 0)
            actionType = 5;
        else
            startAction((byte) 0, 0);
        historyTop = 0;
        conditionDepth = 0;
        gameOver = false;
        currentId = -1;
        dialogText = null;
        lastSelection = -1;
        if (phase == 26)
            gameState = 2;
        else
            gameState = 0;
        activeMenu = null;
        Unit.primaryTarget = null;
        Player.showHint = false;
        Player.hintVisible = false;
        Player.hintText = null;
        Player.hintData = null;
        Player.hintIndex = -1;
        Player.hintSlot = -1;
        for (int i = 0; i < labelCache.length; i++)
            labelCache[i] = null;
        commandCount = 0;
        // fadeLevel survives the reset while bannerTextId is above 0.
        if (bannerTextId <= 0)
            fadeLevel = 0;
        cueStep = 0;
        pendingIndex = -1;
        focus = null;
        pendingActor = null;
        mount = null;
        cameraShake = 0;
        targetX = 0;
        shakeOffset = 0;
        // These limits are offset by cameraBase, whereas case 94 sets them from 0.
        cameraMinX = cameraBase;
        anchorIndex = cameraBase + animTick2 * 8 - 128;
        cameraMinY = 0;
        cameraMaxY = 0 + cursorRow * 8 - 120;
        overlayMap = null;
        dialogs = null;
        attachedEntities.removeAllElements();
        invertView = false;
        idleTimer = 0;
    }

    private static void clearTempSprites() {
        for (int i = 0; i < 3; i++) {
            if (altGlyphFonts[i] != null) {
                altGlyphFonts[i].reset();
                altGlyphFonts[i].images = null;
                altGlyphFonts[i] = null;
            }
            if (backupSprites[i] != null) {
                backupSprites[i].reset();
                backupSprites[i].images = null;
                backupSprites[i] = null;
            }
            System.gc();
        }
        sceneKeyA = null;
        sceneKeyB = null;
        sceneKeyC = null;
        resKeyA = null;
        resKeyB = null;
    }

    private static void resetLevel() {
        resetLevelState();
        Frame.freeCache(1);
        Frame.freeCache(0);
        // Slots 16, 19, 58 and 59 survive a level change, and every other loaded frame is
        // released.
        for (int i = 0; i < sprites.length; i++) {
            if (i != 16 && i != 58 && i != 59 && i != 19 && sprites[i] != null) {
                sprites[i].reset();
                sprites[i].images = null;
                sprites[i] = null;
            }
        }
        frameData2 = null;
        levelLayers = null;
        walkGrid = null;
        mapTiles = null;
        scriptIds = null;
        scriptPositions = null;
        scriptMaxPriority = null;
        scriptFlags = null;
        entityCount = 0;
        entities = null;
        actorIndex = 0;
        spawnPoints = null;
        effectList.removeAllElements();
        activeEntities.removeAllElements();
        activeEntities2.removeAllElements();
        player = null;
        stopSound();
        // Any swap of the two temporary frame arrays is undone before clearTempSprites frees both.
        if (buffersSwapped) {
            Frame[] frameSlots = altGlyphFonts;
            altGlyphFonts = backupSprites;
            backupSprites = frameSlots;
        }
        buffersSwapped = false;
        effectsOn = false;
        cameraBase = 0;
        tickCount = 0;
        // This pass stops before the last slot, so slot 59 is not switched to cache 0 here.
        for (int i = 0; i < sprites.length - 1; i++) {
            if (i != 58 && i != 59 && i != 16 && i != 19) {
                if (sprites[i] != null) {
                    sprites[i].reset();
                    sprites[i].images = null;
                    sprites[i] = null;
                    System.gc();
                }
            } else if (sprites[i] != null)
                sprites[i].selectCache(0);
        }
        clearTempSprites();
        sprites[0] = null;
        sprites[28] = null;
        Frame.initCache(0, 190);
        lastCameraX = 0;
        lastCameraY = 0;
        backgroundImage2 = null;
        bufferGraphics = null;
        try {
            System.gc();
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        System.gc();
    }

    // Position in drawCommands of entry k of the j-th length-prefixed record of table i.
    private static int clampValue(int i, int j, int k) {
        // A table at commandOffsets[i] holds one leading short, then records, each a length n
        // followed by n entries. For example, with offset 10 and record 0 of length 3, record 0's
        // entries sit at 12 to 14 and record 1's length at 15, so (i, 1, 0) gives 16. k is not
        // checked against the record length.
        int index = commandOffsets[i];
        index++;
        index++;
        for (int m = 0; m < j; m++)
            index += drawCommands[index - 1] + 1;
        return index + k;
    }

    public static void setEntryValue(int i, int j, int k, int value) {
        // The value is truncated to 16 bits.
        drawCommands[clampValue(i, j, k)] = (short)value;
    }

    private static short getEntryValue(int i, int j, int k) {
        return drawCommands[clampValue(i, j, k)];
    }

    /**
     * This is one step of startup loading, and the counter advances by one per call. Step 0 reads
     * /config, steps 1 and 2 open /sprites8, steps 3 to 80 stream sprites, step 82 loads sounds
     * and buffers, and step 83 loads scripts. All other values do nothing.
     */
    private static void loadStartupStep() {
        try {
            if (fpsCap <= 0) {
                int readUnsignedByte;
                rawData = new byte[
                readUnsignedByte = (dataStream = new DataInputStream(openResource("/config"))).readUnsignedByte()];
                dataStream.read(rawData);
                readStringTable(dataStream, false);

                // Each 2D table is preceded by its row count and column count as shorts.
                short readShort = dataStream.readShort();
                short readShort1 = dataStream.readShort();
                Actor.colorTable = new short[readShort][readShort1];
                for (int i = 0; i < readShort; i++)
                    for (int j = 0; j < readShort1; j++)
                        Actor.colorTable[i][j] = dataStream.readShort();

                short readShort2 = dataStream.readShort();
                short readShort3 = dataStream.readShort();
                Actor.frameTable = new short[readShort2][readShort3];
                for (int i = 0; i < readShort2; i++)
                    for (int j = 0; j < readShort3; j++)
                        Actor.frameTable[i][j] = dataStream.readShort();

                short readShort4 = dataStream.readShort();
                short readShort5 = dataStream.readShort();
                Actor.animTable = new short[readShort4][readShort5];
                for (int i = 0; i < readShort4; i++)
                    for (int j = 0; j < readShort5; j++)
                        Actor.animTable[i][j] = dataStream.readShort();

                Actor.bonusTable = new short[dataStream.readShort()];
                for (int i = 0; i < Actor.bonusTable.length; i++)
                    Actor.bonusTable[i] = dataStream.readShort();

                Actor.pathData = new short[dataStream.readShort()];
                for (int i = 0; i < Actor.pathData.length; i++)
                    Actor.pathData[i] = dataStream.readShort();

                commandOffsets = new short[dataStream.readShort()];
                for (int i = 0; i < commandOffsets.length; i++)
                    commandOffsets[i] = dataStream.readShort();

                drawCommands = new short[dataStream.readShort()];
                for (int i = 0; i < drawCommands.length; i++)
                    drawCommands[i] = dataStream.readShort();

                // Here the count is a signed byte, which limits the table to 127 entries. A
                // negative count throws and is swallowed by the catch.
                objectTable = new int[dataStream.readByte()];
                for (int i = 0; i < objectTable.length; i++)
                    objectTable[i] = dataStream.readInt();

                objectOffsets = new int[dataStream.readByte()];
                for (int i = 0; i < objectOffsets.length; i++)
                    objectOffsets[i] = dataStream.readInt();

                dataStream.close();
                dataStream = null;
            } else if (fpsCap <= 2) {
                dataStream = new DataInputStream(openResource("/sprites8"));
                menuToggle = 0;
            } else if (fpsCap <= 80) {
                byte readByte;
                if ((readByte = dataStream.readByte()) >= 0) {
                    int readInt;
                    if ((readInt = dataStream.readInt()) > 0) {
                        // Unlike level streaming, every record with a positive length is loaded,
                        // whatever flagMask holds.
                        sprites[readByte] = new Frame(readByte);
                        sprites[readByte].loadFromStream(dataStream);
                        sprites[readByte].selectCache(0);
                        Frame.initCache(0, 190);
                    } else if (readInt == 0)
                        sprites[readByte] = sprites[0];
                } else if (readByte <= -2) {
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    dataStream =
                        new DataInputStream("".getClass()
                            .getResourceAsStream(new StringBuffer().append("/sprites").append(-readByte).toString()));
                } else {
                    Frame.initCache(0, 190);
                    dataStream.close();
                    dataStream = null;
                    // After this the ++ below gives 81, which does nothing, and the next call
                    // reaches 82.
                    fpsCap = 80;
                }
            } else if (fpsCap > 81) {
                if (fpsCap <= 82) {
                    loadSounds();
                    initBuffers();
                } else if (fpsCap <= 83) loadScripts();
            }
        } catch (Exception ex) {
        }
        fpsCap++;
    }
}
