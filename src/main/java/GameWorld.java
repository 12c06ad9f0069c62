import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends Canvas implements Runnable
{
    private static int panelTop;
    private static int panelBottom;
    private static boolean initialized = false;
    public static int screenState = -1;
    private static boolean resultReady;
    private static int lastRow;
    private static int[] itemIds = new int[]
    {
        1007, 1001, 1002, 1008, 1275, 1003
    };
    private static int menuToggle;
    public static int cursor;
    private static int animFrame;
    private static int animStep;
    private static Frame[] fontPair = new Frame[2];
    public static Frame[] sprites = new Frame[60];
    private static byte[] rawData;
    public static byte[][] mapLayers;
    private static Frame[] mapSprites = new Frame[3];
    private static byte[][] altMapLayers;
    private static Frame[] altMapSprites = new Frame[3];
    private static byte[] walkGrid;
    public static boolean buffersSwapped;
    public static int gameState;
    public static boolean effectsOn;
    public static int cameraBase;
    public static int tickCount;
    public static Player player;
    public static Actor activeMenu;
    private static Actor focus2;
    public static Random random = new Random();
    public static Vector activeEntities = new Vector(20);
    public static Vector activeEntities2 = new Vector(10);
    public static int currentId = -1;
    public static int nextScreen = -1;
    public static int nextMenu = -1;
    public static String statusText;
    public static String currentMessage;
    public static int frameCounter;
    public static int activeItem = -1;
    public static int lastAction = -1;
    private static int flags;
    public static final int[][] frameTable = new int[][]
    {
        {1026, 0, 50, 50, 0, 0, 9, 1037, 40},
        {1027, 1, 500, 200, 0, 0, 9, 1038, 20},
        {1028, 2, 2000, 0, 150, 0, 9, 1039, 10},
        {1030, 3, 3000, 9999, 9999, -1, 1, 1033, 6},
        {1276, 12, 2000, 0, 0, 0, 9, 1277, 6},
        {1278, 11, 2000, 0, 0, 0, 9, 1279, 6},
        {1280, 13, 3000, 0, 0, 0, 9, 1281, 6},
        {1282, 14, 2000, 0, 0, 0, 9, 1283, 6}
    };
    /**
     * This holds one counter per frameTable row, 8 in total.
     */
    private static int[] slotCounts = new int[frameTable.length];
    private static byte[][] segments;
    private static byte[][] extraStringData;
    private static String[] labels;
    private static String[] extraStringCache;
    private static int[] hudValues = new int[16];
    private static int stackTop;
    private static Graphics graphics;
    private static int[] altMenuItems = new int[]
    {
        1098, 1097, 1099, 1008, 1275, 1101, 1003
    };
    private static int scrollOffset = 0;
    private static int visibleRows = 10;
    private static int cheatStep;
    private static boolean cheatEnabled;
    static boolean invertView;
    private static long lastFrameTime;
    private static int[][] commandTable = new int[20][7];
    private static int commandCount;
    /**
     * This is fixed at class load as 29 plus the 34 characters of the string, which gives 63.
     */
    private static int symbolSetSize = 29
            + "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u2190\u2191\u2192\u2193\u2640\u2642"
            .length();
    public static int elapsedTicks;
    public static int gameVersion;
    public static int phase;
    public static byte[] indexTable = new byte[]
    {
        1, 4, 5, 25, 6, 1, 2, 3, 33, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22
    };
    private static int[] resourceIds = new int[]
    {
        1322, 1323, 1324, 1319, 1320, 1321, -1, 1325, 1326, 1327, 1334, 1335, 1336, 1337, 0, -1,
        -1, -1, 1331, -1, 1333, 1338, -1, -1, 1155, -1, -1, -1, -1, -1, 1347, 1143, 1329
    };
    private static int[] categoryMasks = new int[]
    {
        17043521, 17043521, 17043521, 51130563, 51130563, 51130563, 51130563, 17043521,
        17043521, 34103426, 17059905, 51130563, 17043521, 17043521, 17043521, 17043521, 51130563, 0, 17043976,
        51130563, 17043521, 17043521, 17059905, 17059905, 17043521, 17043716, 0, 0, 0, 51130563, 17043521, 17043521,
        51130563
    };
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
    private static int fpsCap;
    private static DataInputStream dataStream;
    private static Image backgroundImage;
    private static Image logoImage;
    private static byte[][][] frameData;
    public static byte[] stageTable;
    public static int[] variables = new int[256];
    private static byte[] counters;
    private static boolean[] flags2 = new boolean[10];
    private static int conditionDepth;
    private static byte[] historyStack = new byte[10];
    private static int historyTop;
    public static int fireKeyMask = 16416;
    private static boolean exitRequested;
    private static boolean isHidden;
    static int tickCount2;
    static int animTick;
    public static long startTime;
    private static boolean linkOpened;
    public static MIDlet midlet;
    private static Image[] backBuffers = new Image[1];
    private static Graphics[] backGraphics = new Graphics[1];
    private static Image backgroundImage2;
    private static Graphics bufferGraphics;
    public static boolean clampNeeded;
    private static int[] cacheX1 = new int[1];
    private static int[] cacheY1 = new int[1];
    private static int[] cacheX2 = new int[1];
    private static int[] cacheY2 = new int[1];
    private static int[] animFrame2 = new int[1];
    private static int[] animCount = new int[1];
    private static int[] cachedCols = new int[1];
    private static int[] cachedRows = new int[1];
    public static int mapCols;
    public static int mapRows;
    private static int layerCols;
    private static int layerRows;
    static Actor overlayMap;
    static int actionType2;
    static Trail[] dialogs;
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int layerX;
    public static int layerY;
    private static int cursorCol;
    private static int counterA;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static Entity focus;
    private static Entity pendingActor;
    static boolean reloading;
    public static Actor mount;
    public static int[] bounds = new int[4];
    private static int maxX;
    private static int maxY;
    public static int cameraShake;
    private static int focusTimer;
    private static int maxSpeedX;
    private static int maxSpeedY;
    /**
     * The 16 steps sum to 0, so one full cycle leaves no net offset.
     */
    private static int[] shakePattern = new int[]
    {
        2, 1, 1, 0, 1, 0, 0, 1, 0, 0, -1, 0, -1, -1, -1, -2
    };
    private static int shakeIndex;
    private static int shakePhase;
    public static int actionType;
    private static int actionParam;
    private static int actionTimer;
    public static int fadeLevel;
    private static int flashAlpha;
    public static int bannerTextId = -1;
    private static int cueStep;
    private static int cueCount;
    private static boolean active;
    private static boolean gameOver;
    private static int lastSelection = -1;
    private static int btnLeft;
    public static int drawCount;
    private static int[] menuItemIds = new int[4];
    private static Vector effectList = new Vector(10);
    private static Vector attachedEntities = new Vector(10);
    private static int idleTimer;
    static int deathTimer;
    private static int lastCameraX;
    private static int lastCameraY;
    private static int lastScore;
    static boolean cameraMoved;
    public static Entity[] entities;
    static int entityBase;
    public static int entityCount;
    private static int[][] spawnPoints;
    private static int spawnCount;
    private static long flagMask;
    private static int[] dirtyTiles;
    public static int gotoX;
    public static int gotoY;
    public static int gotoMap;
    public static byte[] flagBytes = new byte[1600];
    private static boolean cheatMode;
    public static byte[] saveBuffer = new byte[7268];
    private static byte[][][] mapTiles;
    private static short[] scriptIds;
    public static short[] scriptPositions;
    public static short[] scriptMaxPriority;
    public static byte[] scriptFlags;
    private static int cycleLength;
    private static int depth;
    private static long[] keyDownTime = new long[22];
    private static long[] keyDuration = new long[22];
    private static int keyBits;
    private static int keyPressedBits;
    private static int keyReleasedBits = 0;
    private static int keyHeldBits = 0;
    private static int keyLatchBits = 0;
    private static int keyActiveBits = 0;
    private static int keyFireBits;
    private static int keyRepeatMask;
    private static boolean musicOn = true;
    private static long lastSoundTime = 0L;
    private static javax.microedition.media.Player musicPlayer;
    private static int currentSoundId = -1;
    private static byte[][] sounds;
    private static long[] soundDelays = new long[]
    {
        1000L, 1000L, 1000L, 1000L, 30000L, 1000L, 30000L
    };
    private static int[] charSpacing = new int[]
    {
        8, 8
    };
    private static int extraSpacing = -1;
    private static int[] lineBreaks = new int[500];
    private static int lineCount;
    private static String dialogText;
    private static int currentColor;
    private static int previousColor = 2;
    private static String[] labelCache = new String[20];
    private static int[] objectTable;
    private static int[] objectOffsets;
    private static int pendingIndex = -1;
    private static int spinnerCenterX;
    private static int spinnerCenterY;
    private static String resourcePath;
    private static int entryCount;
    private static int[] offsets;
    private static byte[][] entries;
    private static int[] specialItemIds;
    private static int[] directionKeyMasks;
    private static int[] directionKeyCodes;
    private static byte[] decodeBuffer;
    private static int decodePos;
    private static long rangeCode;
    private static long rangeSize;
    private static byte[] decodeOutput;
    private static int decodeOutputPos;
    private static short[] probs;

    static
    {
        short[][] unusedPaths =
        {
            {24, 25, -1, 27, 28, 29, -1, 31, -1, 31, 30, 29, -1, 27, 26, -1},
            {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
            {90, 89, 88, 87, 86, 85, 84, 83, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91},
            {50, 54, 58, 62, 66, 70, 66, 62, 62, 54, 50, 46, 42, 38, 34, 30, 26, 22, 18, 22, 26, 30, 34, 38, 42, 46}
        };
        specialItemIds = new int[] {275, 277, 278, 279, 280};
        // These are indexed in parallel with directionKeyCodes, which holds the Canvas codes for
        // keys 5, 2, 8 and 6. The first mask equals the default fireKeyMask.
        directionKeyMasks = new int[] {16416, 1028, 2304, 8256};
        directionKeyCodes = new int[] {53, 50, 56, 54};
    }

    public GameWorld()
    {
        setFullScreenMode(true);
        // The Igp tables are built once per class load, but the panel bounds below are set on
        // every construction.
        if (!initialized)
        {
            String[] promoCodes = {"ASP3", "LOST", "SCDA"};
            Igp.entryCount = 0;
            Igp.entryIds = new int[8];
            Igp.entryUrls = new String[8];
            String[][] categoryCodes =
            {
                {"DIEH", "DRIV", "PIRA", "RF07", "WN"},
                {"MMN", "PPTT", "BBRK", "SPGE", "GRAW", "BS"},
                {"GOTW", "ACTION", "OPERATOR"}
            };
            Igp.categoryCodes = new String[3][];
            Igp.categoryValues = new int[3][];
            Igp.categoryIndices = new int[3][];
            Igp.categoryCounts = new int[3];
            try
            {
                // A missing property comes back null, so parseInt throws and orangeMode keeps its
                // previous value.
                Igp.orangeMode = Integer.parseInt(GloftMAM2.instance.getAppProperty("URL-ORANGE")) == 1;
            }
            catch (Exception e)
            {
            }
            try
            {
                // If the property is missing, trim throws and hasUrlTemplate stays false, but the
                // loop below still registers slots 0 to 2 with whatever gameUrlTemplate holds.
                Igp.gameUrlTemplate = GloftMAM2.instance.getAppProperty("URL-TEMPLATE-GAME").trim();
                Igp.hasUrlTemplate = true;
            }
            catch (Exception e)
            {
            }
            for (int i = 0; i < 3; i++)
            {
                Igp.registerPromo(i, promoCodes[i], 2, "IGP-PROMOS", Igp.gameUrlTemplate);
            }
            try
            {
                Igp.operatorUrl = GloftMAM2.instance.getAppProperty("URL-OPERATOR");
                if (!Igp.isUrlValid(Igp.operatorUrl, 7))
                {
                    Igp.operatorUrl = null;
                }
                String ptProperty = GloftMAM2.instance.getAppProperty("URL-PT");
                // ptText is set to empty before the property is read, so a missing URL-PT leaves
                // it empty instead of null, and operatorUrl keeps the value already assigned.
                Igp.ptText = "";
                int length = ptProperty.length();
                for (int i = 0; i < length; i++)
                {
                    char ch = ptProperty.charAt(i);
                    // a literal "\n" or "\N" in the property becomes a line break
                    if (i < length - 1 && ch == '\\'
                            && (ptProperty.charAt(i + 1) == 'n' || ptProperty.charAt(i + 1) == 'N'))
                    {
                        Igp.ptText = Igp.ptText + '\n';
                        i++;
                    }
                    else
                    {
                        Igp.ptText = Igp.ptText + ch;
                    }
                }
                Igp.ptText = Igp.ptText.toUpperCase();
                if (!Igp.isUrlValid(Igp.ptText, 7))
                {
                    Igp.ptText = null;
                }
            }
            catch (Exception e)
            {
            }
            if (!Igp.orangeMode && Igp.isUrlValid(Igp.operatorUrl, 7))
            {
                Igp.registerPromo(3, "PROMO", 7, "IGP-CATEGORIES", Igp.operatorUrl + "&ctg=XXXX");
            }
            if (!Igp.orangeMode)
            {
                Igp.registerCategory(0, categoryCodes[0], 4, 5, 10, "IGP-WN");
            }
            Igp.registerCategory(1, categoryCodes[1], 5, 6, 15, "IGP-BS");
            Igp.registerCategory(2, categoryCodes[2], 6, 3, 21, "IGP-CATEGORIES");
            if (Igp.orangeMode)
            {
                try
                {
                    // Slot 7 is the last of the 8 entries allocated above.
                    Igp.entryUrls[7] = GloftMAM2.instance.getAppProperty("URL-OPERATOR");
                    if (Igp.isUrlValid(Igp.entryUrls[7], 3))
                    {
                        Igp.entryIds[Igp.entryCount++] = 7;
                    }
                }
                catch (Exception e)
                {
                }
            }
            // Igp stays disabled when no promo, category or operator entry was registered.
            Igp.enabled = Igp.entryCount > 0;
            Igp.screenId = 13;
            initialized = true;
        }
        panelTop = 90;
        // panelBottom ends up at 118.
        panelBottom = 28 + panelTop;
    }

    // little-endian unsigned 16-bit value
    public static int readVarInt(DataInputStream dataInputStream) throws IOException
    {
        // A read past the end of the stream returns -1, which the mask turns into 0xff, so
        // truncated input yields 0xff bytes instead of an exception.
        return (dataInputStream.read() & 0xff) + ((dataInputStream.read() & 0xff) << 8);
    }

    public static short readShort(DataInputStream dataInputStream) throws IOException
    {
        // This uses the same byte order as readVarInt but is narrowed to short, so the bytes 0xFE,
        // 0xFF give -2 rather than 65534.
        return (short)((dataInputStream.read() & 0xff) + ((dataInputStream.read() & 0xff) << 8));
    }

    private static byte[] readBytes(DataInputStream dataInputStream, int len)
    {
        byte[] result = new byte[len];
        try
        {
            // A single read may fill fewer than len bytes, and any error is swallowed, so the
            // caller always gets an array of length len whose unfilled tail stays zero.
            dataInputStream.read(result);
        }
        catch (Exception e)
        {
        }
        return result;
    }

    // x and y are in 8.8 fixed point
    public static byte getTileAt(int x, int y)
    {
        // The shift drops the fraction, so x = 0x0A80 (10.5 px) becomes pixel 10.
        return getTile(getTileIndex(x >> 8, y >> 8));
    }

    public static byte getRawTile(int index)
    {
        if (index >= 0 && index < walkGrid.length)
        {
            return walkGrid[index];
        }
        // Out-of-range indexes read as 30, including the -1 that getTileIndex returns for points
        // off the map.
        return 30;
    }

    public static byte getTile(int index)
    {
        byte tile = getRawTile(index);
        // Tiles 24 and 25 read as 20, -1 as 31 and -2 as 30; every other value is returned
        // unchanged.
        if (tile != 17 && tile != 18 && tile != 19)
        {
            if (tile != 24 && tile != 25)
            {
                if (tile == -1)
                {
                    tile = 31;
                }
                else if (tile == -2)
                {
                    tile = 30;
                }
            }
            else
            {
                tile = 20;
            }
        }
        else
        {
            // these tiles take their meaning from the tile above
            tile = getTile(index - mapCols);
            // An out-of-range index above the top row reads as 30 through getRawTile, so a 17, 18
            // or 19 on the top row resolves to 31; a stack of them recurses once per tile.
            if (tile == 30)
            {
                tile = 31;
            }
        }
        return tile;
    }

    public static void fillTiles(int x1, int y1, int x2, int y2, byte value)
    {
        // The inputs are 8.8 fixed point in world pixels, and each edge is pulled 4 px inward
        // before dividing by 8. For example, x1 = 16 px and x2 = 40 px with cameraBase 0 give
        // columns 2 to 4 inclusive.
        int startCol = ((x1 >> 8) + 4 - cameraBase) / 8;
        int startRow = ((y1 >> 8) + 4) / 8;
        int endCol = ((x2 >> 8) - 4 - cameraBase) / 8;
        int endRow = ((y2 >> 8) - 4) / 8;
        for (int row = startRow; row <= endRow; row++)
        {
            int index = row * mapCols + startCol;
            // No clipping is done here, so the rectangle must lie inside the current map; a column
            // past mapCols would write into the next row.
            for (int col = startCol; col <= endCol; col++)
            {
                walkGrid[index++] = value;
            }
        }
    }

    public static void fillTileRect(int[] rect, byte value)
    {
        // The rect holds x1, y1, x2, y2 in that order.
        fillTiles(rect[0], rect[1], rect[2], rect[3], value);
    }

    /**
     * This takes whole world pixels, not fixed point. Subtracting cameraBase lets the right-hand
     * map index from its own column 0, and each cell is 8 px square.
     */
    public static int getTileIndex(int x, int y)
    {
        int localX = x - cameraBase;
        int localY = y;
        if (localX >= 0 && localY >= 0)
        {
            int col = localX / 8;
            int row = localY / 8;
            if (col < mapCols && row < mapRows)
            {
                return row * mapCols + col;
            }
        }
        return -1;
    }

    public static void swapMaps()
    {
        buffersSwapped = !buffersSwapped;
        // variables[53] mirrors which map is current.
        variables[53] = buffersSwapped ? 1 : 0;
        if (buffersSwapped)
        {
            // This must run before mapCols is swapped below: the incoming map is placed to the
            // right of the outgoing one, starting at the outgoing map's pixel width (40 columns
            // give 320).
            cameraBase = mapCols << 3;
            animFrame2[0] = 0;
            animCount[0] = 1;
        }
        else
        {
            cameraBase = 0;
        }
        // Layers, dimensions and sprites are swapped together so each map keeps its own set;
        // walkGrid must then be re-pointed at layer 6 of the now-current map.
        byte[][] layers = mapLayers;
        mapLayers = altMapLayers;
        altMapLayers = layers;
        walkGrid = mapLayers[6];
        int cols = mapCols;
        mapCols = layerCols;
        layerCols = cols;
        int rows = mapRows;
        mapRows = layerRows;
        layerRows = rows;
        Frame[] mapFrames = mapSprites;
        mapSprites = altMapSprites;
        altMapSprites = mapFrames;
        cameraMinX = cameraBase;
        // The limits use the new map's size with a 128 by 120 view, e.g. 40 columns by 30 rows
        // give cameraMaxX = cameraBase + 192 and cameraMaxY = 120.
        cameraMaxX = cameraBase + (mapCols << 3) - 128;
        cameraMinY = 0;
        cameraMaxY = (mapRows << 3) - 120;
        reloading = true;
        // reloading and the new camera limits are set before updateView runs, and clampNeeded is
        // raised afterwards.
        updateView();
        clampNeeded = true;
        cachedCols[0] = mapCols;
        cachedRows[0] = mapRows;
    }

    public static void toggleEffects()
    {
        effectsOn = !effectsOn;
        // variables[9] mirrors the effects state.
        variables[9] = effectsOn ? 1 : 0;
        int palette = effectsOn ? 1 : 0;
        // Some phases override the palette and also force gameState: 19 uses 3, 26 uses 2 with
        // state 2, 30 uses 1, 9 forces state 2, and 2 and 3 force state 1.
        if (phase == 19)
        {
            palette = 3;
        }
        else if (phase == 26)
        {
            palette = 2;
            gameState = 2;
        }
        else if (phase == 9)
        {
            gameState = 2;
        }
        else if (phase != 2 && phase != 3)
        {
            if (phase == 30)
            {
                palette = 1;
            }
        }
        else
        {
            gameState = 1;
        }
        // Slots 0 and 1 of the current map must be loaded; the alternate map's slots may be null.
        mapSprites[0].palette = palette;
        mapSprites[1].palette = palette;
        if (altMapSprites[0] != null)
        {
            altMapSprites[0].palette = palette;
        }
        if (altMapSprites[1] != null)
        {
            altMapSprites[1].palette = palette;
        }
        // Entity flags change only from phase 4 on, and never in phase 10.
        if (phase >= 4 && phase != 10)
        {
            if (effectsOn)
            {
                for (int i = 0; i < entityCount; i++)
                {
                    Entity entity = entities[i];
                    // Type-8 entities follow the toggle by flipping their state between 0 and 1.
                    if (entity.info != null && entity.info.type == 8 && entity.state == 0)
                    {
                        entity.setState(1);
                    }
                    // An entity with 0x200 belongs to the "on" side: it loses bit 0x8000000 and is
                    // restored if 0x800000 was recorded when it was switched off. Any other entity
                    // records whether 0x80 and 0x10000 were both set into 0x400000, then is marked
                    // 0x8000000 and loses 0x10000.
                    if ((entity.flags & 0x200) != 0)
                    {
                        entity.flags &= 0xf7ffffff;
                        if ((entity.flags & 0x800000) != 0)
                        {
                            entity.restore();
                        }
                    }
                    else
                    {
                        if ((entity.flags & 0x80) != 0 && (entity.flags & 0x10000) != 0)
                        {
                            entity.flags |= 0x400000;
                        }
                        else
                        {
                            entity.flags &= ~0x400000;
                        }
                        entity.flags |= 0x8000000;
                        entity.flags &= ~0x10000;
                    }
                }
            }
            else
            {
                for (int i = 0; i < entityCount; i++)
                {
                    Entity entity = entities[i];
                    if (entity.info != null && entity.info.type == 8 && entity.state == 1)
                    {
                        entity.setState(0);
                    }
                    // This mirrors the branch above, with 0x100 marking the "off" side and
                    // 0x400000 and 0x800000 trading roles.
                    if ((entity.flags & 0x100) != 0)
                    {
                        entity.flags &= 0xf7ffffff;
                        if ((entity.flags & 0x400000) != 0)
                        {
                            entity.restore();
                        }
                    }
                    else
                    {
                        if ((entity.flags & 0x80) != 0 && (entity.flags & 0x10000) != 0)
                        {
                            entity.flags |= 0x800000;
                        }
                        else
                        {
                            entity.flags &= ~0x800000;
                        }
                        entity.flags |= 0x8000000;
                        entity.flags &= ~0x10000;
                    }
                }
            }
        }
        // Column 4 of every spawn point is reset on each toggle, whatever the phase.
        for (int i = 0; i < spawnCount; i++)
        {
            spawnPoints[i][4] = 0;
        }
        clampNeeded = true;
    }

    public static boolean isActiveItem(int id)
    {
        // A match on either the active item or the last action counts.
        if (activeItem != id && lastAction != id)
        {
            return false;
        }
        return true;
    }
}
