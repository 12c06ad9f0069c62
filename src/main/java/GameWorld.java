import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameWorld extends Canvas implements Runnable
{
    private static int panelHeight;
    private static int panelBottom;
    private static boolean initialized = false;
    public static int screenState = -1;
    private static boolean inEndingCredits;
    private static int subScreen;
    static final int MENU_RESUME_ID = 1007;
    static final int MENU_QUIT_TO_TITLE_ID = 1001;
    static final int MENU_LOAD_GAME_ID = 1002;
    static final int MENU_SOUND_TOGGLE_ID = 1008;
    static final int MENU_EXIT_ID = 1003;
    /**
     * Index 3 must stay the sound entry, because the sound cases write the swapped id 1008/1009
     * into slot 3 of this array and of mainMenuItems.
     */
    private static int[] pauseMenuItems = new int[]
    {
        1007, 1001, 1002, 1008, 1275, 1003
    };
    private static int choiceIndex;
    /**
     * The ring in command 9 keeps the active slot with this index under its cursor.
     */
    public static int cursor;
    private static int shopConfirmChoice;
    private static int pauseMenuCursor;
    private static Frame[] fontPair = new Frame[2];
    public static Frame[] sprites = new Frame[60];
    // Default sprite index per entity type; negative means none
    private static byte[] defaultSpriteIds;
    public static byte[][] mapLayers;
    private static Frame[] mapSprites = new Frame[3];
    private static byte[][] altMapLayers;
    private static Frame[] altMapSprites = new Frame[3];
    private static byte[] walkGrid;
    public static boolean secondMapActive;
    public static int gameState;
    public static boolean effectsOn;
    public static int mapOriginX;
    public static int tickCount;
    public static Player player;
    public static Actor dialogActor;
    private static Actor popupActor;
    public static Random random = new Random();
    public static Vector activeEntities = new Vector(20);
    public static Vector activeColliders = new Vector(10);
    public static int popupListId = -1;
    public static int promptListId = -1;
    public static int softkeyListId = -1;
    public static String activeItemName;
    public static String selectedItemName;
    public static int frameCounter;
    public static int activeItem = -1;
    public static int selectedItemId = -1;
    private static int shownItemFlags;
    public static final int[][] itemTable = new int[][]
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
     * This holds one counter per itemTable row, 8 in total.
     */
    private static int[] slotCounts = new int[itemTable.length];
    private static byte[][] levelStringData;
    private static byte[][] extraStringData;
    private static String[] levelStringCache;
    private static String[] extraStringCache;
    /** Value stack read by command type 100 of the draw command lists. */
    private static int[] hudValues = new int[16];
    private static int stackTop;
    private static Graphics graphics;
    private static int[] mainMenuItems = new int[]
    {
        1098, 1097, 1099, 1008, 1275, 1101, 1003
    };
    private static int scrollOffset = 0;
    private static int visibleRows = 10;
    private static int cheatStep;
    private static boolean cheatEnabled;
    static boolean invertView;
    private static long overlayFrames;
    /**
     * Pending commands, one row each: type, target, value, then four arguments. At most 20 rows;
     * rows past that are dropped without notice. Effect queue, each row: [type, owner entity id,
     * then command params..]
     */
    private static int[][] commandTable = new int[20][7];
    /** Number of queued effect commands. */
    private static int commandCount;
    /**
     * This is fixed at class load as 29 plus the 34 characters of the string, which gives 63.
     */
    private static int symbolSetSize = 29
            + "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u2190\u2191\u2192\u2193\u2640\u2642"
            .length();
    public static int textScrollPhase;
    public static int levelOrderIndex;
    public static int phase;
    public static byte[] levelOrder = new byte[]
    {
        1, 4, 5, 25, 6, 1, 2, 3, 33, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22
    };
    private static int[] levelNameIds = new int[]
    {
        1322, 1323, 1324, 1319, 1320, 1321, -1, 1325, 1326, 1327, 1334, 1335, 1336, 1337, 0, -1,
        -1, -1, 1331, -1, 1333, 1338, -1, -1, 1155, -1, -1, -1, -1, -1, 1347, 1143, 1329
    };
    private static int[] tilesetPaletteMasks = new int[]
    {
        17043521, 17043521, 17043521, 51130563, 51130563, 51130563, 51130563, 17043521,
        17043521, 34103426, 17059905, 51130563, 17043521, 17043521, 17043521, 17043521, 51130563, 0, 17043976,
        51130563, 17043521, 17043521, 17059905, 17059905, 17043521, 17043716, 0, 0, 0, 51130563, 17043521, 17043521,
        51130563
    };
    public static int tilesetPaletteMask;
    private static String loadedSpritePathA;
    private static String loadedSpritePathB;
    private static String sceneKeyC;
    private static String loadedAltSpritePathA;
    private static String loadedAltSpritePathB;
    private static String spritePathA;
    private static String spritePathB;
    private static String altSpritePathA;
    private static String altSpritePathB;
    private static short[] drawCommands;
    /** Start offset of each draw command list inside {@link #drawCommands}. */
    private static short[] commandOffsets;
    /**
     * This is the step counter for loadLevelStep and loadStartupStep. Each value selects the
     * next piece of loading.
     */
    private static int loadStep;
    private static DataInputStream dataStream;
    private static Image splashImage;
    private static Image logoImage;
    /**
     * Indexed as [script][line][byte]. The last byte of each line is an extra slot holding the
     * resume offset, and 0 there means the line starts from the beginning.
     */
    private static byte[][][] triggerScripts;
    /**
     * Flat array of 13-byte records, so record n starts at byte n * 13.
     */
    public static byte[] itemRecords;
    /**
     * Slots 230..237 hold per-item counts (cursor + 0xe6 is 230 + cursor). Slot 210 is compared
     * against prices, and slot 255 holds the value pushed onto historyStack when a dialog closes.
     * Saved in flagBytes from offset 55, four bytes each.
     */
    public static int[] variables = new int[256];
    private static byte[] scriptCounters;
    /**
     * Saved running states for nested script blocks. Each block opcode pushes one entry and each
     * end opcode pops one, so nesting deeper than the array length overflows it.
     */
    private static boolean[] conditionStack = new boolean[10];
    private static int conditionDepth;
    /**
     * Popped by the block-end opcodes to restore variables[255]. runScript resets historyTop to 0
     * whenever a line finishes or is cancelled.
     */
    private static byte[] historyStack = new byte[10];
    private static int historyTop;
    /**
     * Default mask, restored at the start of every line run. The dialog opcodes 15 and 16 switch
     * it to 28784.
     */
    public static int fireKeyMask = 16416;
    private static boolean exitRequested;
    private static boolean isHidden;
    static int gameTicks;
    static int animTick;
    public static long textScrollStart;
    private static boolean linkOpened;
    public static MIDlet midlet;
    private static Image[] backBuffers = new Image[1];
    private static Graphics[] backGraphics = new Graphics[1];
    private static Image hudImage;
    private static Graphics hudGraphics;
    public static boolean redrawAllTiles;
    private static int[] cacheX1 = new int[1];
    private static int[] cacheY1 = new int[1];
    private static int[] cacheX2 = new int[1];
    private static int[] cacheY2 = new int[1];
    private static int[] firstTileLayer = new int[1];
    private static int[] lastTileLayer = new int[1];
    private static int[] cachedCols = new int[1];
    private static int[] cachedRows = new int[1];
    public static int mapCols;
    public static int mapRows;
    private static int altMapCols;
    private static int altMapRows;
    static Actor fireworkActor;
    static int trailRestartCounter;
    static Trail[] trails;
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static Entity focus;
    private static Entity previousFocus;
    static boolean snapCamera;
    public static Actor cameraZone;
    public static int[] bounds = new int[4];
    private static int maxX;
    private static int shakeOffsetY;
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
    private static int bannerAlpha;
    public static int bannerTextId = -1;
    private static int captionEnd;
    private static int captionStart;
    private static boolean fastForwarding;
    private static boolean cutsceneSkippable;
    private static int floatingTextId = -1;
    private static int scrollTextY;
    public static int combatUnitsDrawn;
    private static int[] menuItemIds = new int[4];
    private static Vector drawList = new Vector(10);
    private static Vector overlayEntities = new Vector(10);
    private static int blackoutFrames;
    static int hudFlashTimer;
    private static int lastHudHealth;
    private static int lastHudAmmo;
    private static int lastScore;
    static boolean hudDirty;
    public static Entity[] entities;
    static int entityBase;
    public static int entityCount;
    static boolean dropsDisabled;
    private static int[][] spawnPoints;
    private static int spawnCount;
    /**
     * Bit n set keeps sprite slot n while level sprites stream in.
     */
    private static long neededSpriteMask;
    private static int[] dirtyTiles;
    public static int gotoX;
    public static int gotoY;
    public static int gotoHeading;
    public static byte[] flagBytes = new byte[1600];
    private static boolean autosavePending;
    /**
     * Record 2 of the store; byte 1 holds the phase the snapshot belongs to.
     */
    public static byte[] saveBuffer = new byte[7268];
    private static byte[][][] scriptCommands;
    private static short[] scriptIds;
    public static short[] scriptPositions;
    public static short[] scriptMaxPriority;
    public static byte[] scriptFlags;
    private static int letterboxHeight;
    private static int cameraLineCount;
    /**
     * Indexed by the bit number of a key mask, so a key mask may use only bits 0 to 21.
     */
    private static long[] keyDownTime = new long[22];
    private static long[] keyDuration = new long[22];
    private static int deferredReleaseBits;
    private static int keyReleasedBits;
    private static int keyHeldBits = 0;
    private static int keyLatchBits = 0;
    private static int keyJustPressedBits = 0;
    private static int keyJustReleasedBits = 0;
    private static int frameLockCounter;
    private static int lockedKeyMask;
    private static int pressedKey;
    private static int pressedKeyTicks;
    private static boolean musicOn = true;
    private static long lastSoundTime = 0L;
    private static javax.microedition.media.Player musicPlayer;
    private static int currentSoundId = -1;
    private static byte[][] sounds;
    /**
     * Minimum play time in ms for each sound id, checked by startSound.
     */
    private static long[] soundDelays = new long[]
    {
        1000L, 1000L, 1000L, 1000L, 30000L, 1000L, 30000L
    };
    private static int[] lineHeights = new int[]
    {
        8, 8
    };
    private static int extraSpacing = -1;
    private static int[] lineBreaks = new int[500];
    private static int lineCount;
    private static String lastWrappedText;
    private static int currentColor;
    private static int previousColor = 2;
    private static String[] labelCache = new String[20];
    private static int[] sineTable;
    private static int[] tangentTable;
    private static int spinnerFrame = -1;
    private static int spinnerCenterX;
    private static int spinnerCenterY;
    private static String resourcePath;
    private static int entryCount;
    private static int[] offsets;
    private static byte[][] entries;
    private static int[] directionEntityIds;
    private static int[] directionKeyMasks;
    private static int[] directionKeyCodes;
    private static byte[] decodeBuffer;
    private static int inputLength;
    private static long decoderRange;
    private static long decoderCode;
    private static byte[] decodeOutput;
    private static int inputPos;
    private static short[] probs;

    static
    {
        directionEntityIds = new int[] {275, 277, 278, 279, 280};
        // These are indexed in parallel with directionKeyCodes, which holds the Canvas codes for
        // keys 5, 2, 8 and 6. The first mask equals the default fireKeyMask.
        directionKeyMasks = new int[] {16416, 1028, 2304, 8256};
        directionKeyCodes = new int[] {53, 50, 56, 54};
    }

    public GameWorld()
    {
        setFullScreenMode(true);
        // The MoreGames tables are built once per class load, but the panel bounds below are set on
        // every construction.
        if (!initialized)
        {
            String[] promoCodes = {"ASP3", "LOST", "SCDA"};
            MoreGames.pageCount = 0;
            MoreGames.pages = new int[8];
            MoreGames.pageUrls = new String[8];
            String[][] categoryCodes =
            {
                {"DIEH", "DRIV", "PIRA", "RF07", "WN"},
                {"MMN", "PPTT", "BBRK", "SPGE", "GRAW", "BS"},
                {"GOTW", "ACTION", "OPERATOR"}
            };
            MoreGames.itemUrls = new String[3][];
            MoreGames.itemIndices = new int[3][];
            MoreGames.itemTextIds = new int[3][];
            MoreGames.itemCounts = new int[3];
            try
            {
                // A missing property comes back null, so parseInt throws and skipCategories keeps its
                // previous value.
                MoreGames.skipCategories = Integer.parseInt(GloftMAM2.instance.getAppProperty("URL-ORANGE")) == 1;
            }
            catch (Exception e)
            {
            }
            try
            {
                // If the property is missing, trim throws and useCombinedProperties stays false, but the
                // loop below still registers slots 0 to 2 with whatever gameUrlTemplate holds.
                MoreGames.gameUrlTemplate = GloftMAM2.instance.getAppProperty("URL-TEMPLATE-GAME").trim();
                MoreGames.useCombinedProperties = true;
            }
            catch (Exception e)
            {
            }
            for (int i = 0; i < 3; i++)
            {
                MoreGames.loadUrlProperty(i, promoCodes[i], 2, "IGP-PROMOS", MoreGames.gameUrlTemplate);
            }
            try
            {
                MoreGames.catalogUrl = GloftMAM2.instance.getAppProperty("URL-OPERATOR");
                if (!MoreGames.isValidUrl(MoreGames.catalogUrl, 7))
                {
                    MoreGames.catalogUrl = null;
                }
                String ptProperty = GloftMAM2.instance.getAppProperty("URL-PT");
                // promoText is set to empty before the property is read, so a missing URL-PT leaves
                // it empty instead of null, and catalogUrl keeps the value already assigned.
                MoreGames.promoText = "";
                int length = ptProperty.length();
                for (int i = 0; i < length; i++)
                {
                    char ch = ptProperty.charAt(i);
                    // a literal "\n" or "\N" in the property becomes a line break
                    if (i < length - 1 && ch == '\\'
                            && (ptProperty.charAt(i + 1) == 'n' || ptProperty.charAt(i + 1) == 'N'))
                    {
                        MoreGames.promoText = MoreGames.promoText + '\n';
                        i++;
                    }
                    else
                    {
                        MoreGames.promoText = MoreGames.promoText + ch;
                    }
                }
                MoreGames.promoText = MoreGames.promoText.toUpperCase();
                if (!MoreGames.isValidUrl(MoreGames.promoText, 7))
                {
                    MoreGames.promoText = null;
                }
            }
            catch (Exception e)
            {
            }
            if (!MoreGames.skipCategories && MoreGames.isValidUrl(MoreGames.catalogUrl, 7))
            {
                MoreGames.loadUrlProperty(3, "PROMO", 7, "IGP-CATEGORIES", MoreGames.catalogUrl + "&ctg=XXXX");
            }
            if (!MoreGames.skipCategories)
            {
                MoreGames.loadCategoryItems(0, categoryCodes[0], 4, 5, 10, "IGP-WN");
            }
            MoreGames.loadCategoryItems(1, categoryCodes[1], 5, 6, 15, "IGP-BS");
            MoreGames.loadCategoryItems(2, categoryCodes[2], 6, 3, 21, "IGP-CATEGORIES");
            if (MoreGames.skipCategories)
            {
                try
                {
                    // Slot 7 is the last of the 8 entries allocated above.
                    MoreGames.pageUrls[7] = GloftMAM2.instance.getAppProperty("URL-OPERATOR");
                    if (MoreGames.isValidUrl(MoreGames.pageUrls[7], 3))
                    {
                        MoreGames.pages[MoreGames.pageCount++] = 7;
                    }
                }
                catch (Exception e)
                {
                }
            }
            // MoreGames stays disabled when no promo, category or operator entry was registered.
            MoreGames.isReady = MoreGames.pageCount > 0;
            MoreGames.loadTotal = 13;
            initialized = true;
        }
        panelHeight = 90;
        // panelBottom ends up at 118.
        panelBottom = 28 + panelHeight;
    }

    // little-endian unsigned 16-bit value
    public static int readUnsignedShort(DataInputStream dataInputStream) throws IOException
    {
        // A read past the end of the stream returns -1, which the mask turns into 0xff, so
        // truncated input yields 0xff bytes instead of an exception.
        return (dataInputStream.read() & 0xff) + ((dataInputStream.read() & 0xff) << 8);
    }

    public static short readShort(DataInputStream dataInputStream) throws IOException
    {
        // This uses the same byte order as readUnsignedShort but is narrowed to short, so the bytes 0xFE,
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
        // before dividing by 8. For example, x1 = 16 px and x2 = 40 px with mapOriginX 0 give
        // columns 2 to 4 inclusive.
        int startCol = ((x1 >> 8) + 4 - mapOriginX) / 8;
        int startRow = ((y1 >> 8) + 4) / 8;
        int endCol = ((x2 >> 8) - 4 - mapOriginX) / 8;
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
     * This takes whole world pixels, not fixed point. Subtracting mapOriginX lets the right-hand
     * map index from its own column 0, and each cell is 8 px square.
     */
    public static int getTileIndex(int x, int y)
    {
        int localX = x - mapOriginX;
        if (localX >= 0 && y >= 0)
        {
            int col = localX / 8;
            int row = y / 8;
            if (col < mapCols && row < mapRows)
            {
                return row * mapCols + col;
            }
        }
        return -1;
    }

    public static void swapMaps()
    {
        secondMapActive = !secondMapActive;
        // variables[53] mirrors which map is current.
        variables[53] = secondMapActive ? 1 : 0;
        if (secondMapActive)
        {
            // This must run before mapCols is swapped below: the incoming map is placed to the
            // right of the outgoing one, starting at the outgoing map's pixel width (40 columns
            // give 320).
            mapOriginX = mapCols << 3;
            firstTileLayer[0] = 0;
            lastTileLayer[0] = 1;
        }
        else
        {
            mapOriginX = 0;
        }
        // Layers, dimensions and sprites are swapped together so each map keeps its own set;
        // walkGrid must then be re-pointed at layer 6 of the now-current map.
        byte[][] layers = mapLayers;
        mapLayers = altMapLayers;
        altMapLayers = layers;
        walkGrid = mapLayers[6];
        int cols = mapCols;
        mapCols = altMapCols;
        altMapCols = cols;
        int rows = mapRows;
        mapRows = altMapRows;
        altMapRows = rows;
        Frame[] mapFrames = mapSprites;
        mapSprites = altMapSprites;
        altMapSprites = mapFrames;
        cameraMinX = mapOriginX;
        // The limits use the new map's size with a 128 by 120 view, e.g. 40 columns by 30 rows
        // give cameraMaxX = mapOriginX + 192 and cameraMaxY = 120.
        cameraMaxX = mapOriginX + (mapCols << 3) - 128;
        cameraMinY = 0;
        cameraMaxY = (mapRows << 3) - 120;
        snapCamera = true;
        // snapCamera and the new camera limits are set before updateView runs, and redrawAllTiles is
        // raised afterwards.
        updateCamera();
        redrawAllTiles = true;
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
        mapSprites[0].currentPalette = palette;
        mapSprites[1].currentPalette = palette;
        if (altMapSprites[0] != null)
        {
            altMapSprites[0].currentPalette = palette;
        }
        if (altMapSprites[1] != null)
        {
            altMapSprites[1].currentPalette = palette;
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
                    if (entity.type == 8 && ((Actor)entity).state == 0)
                    {
                        ((Actor)entity).updateAction(1);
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
                            entity.activate();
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
                    if (entity.type == 8 && ((Actor)entity).state == 1)
                    {
                        ((Actor)entity).updateAction(0);
                    }
                    // This mirrors the branch above, with 0x100 marking the "off" side and
                    // 0x400000 and 0x800000 trading roles.
                    if ((entity.flags & 0x100) != 0)
                    {
                        entity.flags &= 0xf7ffffff;
                        if ((entity.flags & 0x400000) != 0)
                        {
                            entity.activate();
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
        redrawAllTiles = true;
    }

    public static boolean isActiveItem(int id)
    {
        // A match on either the active item or the last action counts.
        if (activeItem != id && selectedItemId != id)
        {
            return false;
        }
        return true;
    }

    // Main canvas: the paint loop drives the screen state machine (menus, loading screens,
    // credits, promotion screen and the cheat prompt).

    public final void paint(Graphics gr)
    {
        try
        {
            // Input is advanced exactly once per paint, before any state reads it. Bits recorded
            // in deferredReleaseBits are removed from keyHeldBits one paint later, so even a short tap
            // is held for at least one frame.
            keyHeldBits &= ~keyReleasedBits;
            keyReleasedBits = deferredReleaseBits;
            deferredReleaseBits = 0;
            // keyJustPressedBits holds keys held now but not last frame (new presses). keyJustReleasedBits
            // holds keys held last frame but not now (releases). keyLatchBits then stores this
            // frame's held set for the next comparison.
            keyJustPressedBits = ~keyLatchBits & keyHeldBits;
            keyJustReleasedBits = keyLatchBits & ~keyHeldBits;
            keyLatchBits = keyHeldBits;
            frameLockCounter--;
            // Kept in a static so that helpers reading graphics during this frame draw on the
            // current target.
            graphics = gr;
            switch (screenState)
            {
                case 0:
                    loadSplash();
                    drawMenu(gr);

                    if (!cheatEnabled)
                    {
                        // The cheat needs the inputs 1, 64, 8, 1 in that order. Any other active
                        // input resets the count to 0, and that input does not itself count as
                        // step one.
                        if (cheatStep == 0 && isJustPressed(1) ||
                                cheatStep == 1 && isJustPressed(64) ||
                                cheatStep == 2 && isJustPressed(8) ||
                                cheatStep == 3 && isJustPressed(1))
                        {
                            cheatStep++;
                        }
                        else if (isAnyKeyJustPressed())
                        {
                            cheatStep = 0;
                        }

                        if (cheatStep == 4)
                        {
                            // Nothing in paint clears this flag, so the banner stays for the rest
                            // of the session.
                            cheatEnabled = true;
                        }
                    }

                    if (cheatEnabled)
                    {
                        graphics.setClip(0, 0, 128, 149);
                        graphics.setColor(0xFF);
                        graphics.drawString("Cheat mode enabled", 0, 0, 0);
                    }

                    inEndingCredits = false;
                    break;

                case 1:
                    // A positive value stored at offset 41 of flagBytes overrides the phase's
                    // default banner. Defaults come from levelNameIds[phase - 1], so phase must be
                    // 1 to 33, and -1 means no banner.
                    if ((bannerTextId = readInt(flagBytes, 41)) <= 0)
                    {
                        bannerTextId = levelNameIds[phase - 1];
                    }

                    if (bannerTextId >= 0)
                    {
                        gr.setColor(0);
                        gr.fillRect(0, 0, 128, 149);

                        int chapterTextId = -1;
                        // Chapter text appears only when flagBytes[1 + phase] is 0, or is 1 on
                        // phase 1.
                        if (flagBytes[1 + phase] == 0)
                        {
                            if (phase == 1)
                            {
                                chapterTextId = 1378;
                            }

                            if (phase == 4)
                            {
                                chapterTextId = 1379;
                            }

                            if (phase == 25)
                            {
                                chapterTextId = 1380;
                            }

                            if (phase == 8)
                            {
                                chapterTextId = 1382;
                            }

                            if (phase == 19)
                            {
                                chapterTextId = 1383;
                            }

                            if (phase == 22)
                            {
                                chapterTextId = 1384;
                            }
                        }
                        else if (flagBytes[1 + phase] == 1 && phase == 1)
                        {
                            chapterTextId = 1381;
                        }

                        if (chapterTextId >= 0)
                        {
                            // The heading number is chapterTextId - 1378: 1378 gives 0, 1381
                            // gives 3 and 1384 gives 6.
                            String heading = getString(1417) + " " + (chapterTextId - 1378);
                            // Raised by one line height: 23 - lineHeights[1] = 15.
                            drawText(gr, heading, 64, 23 - lineHeights[1], 17, 1, 4);
                            drawWrappedText(graphics, getString(chapterTextId), 64, 33, 17, 1, 4, 128, 0, 255);
                        }

                        drawWrappedText(graphics, getString(bannerTextId), 64, 62, 17, 0, 0, 128, 0, 255);
                    }

                    gr.setColor(0xFFFFFF);
                    drawText(gr, getString(1047), 64, 111, 0x11, 0, 0);
                    gr.drawLine(0, 121, 128, 121);
                    gr.setColor(0xFF);
                    // loadStep counts 0 to 100 and becomes a bar 128 px wide: 50 gives 64 px.
                    gr.drawLine(0, 121, loadStep * 128 / 100, 121);

                    // loadStep is 0 only on the first loading frame, so sound stops once.
                    if (loadStep == 0)
                    {
                        stopSound();
                    }

                    if (loadStep < 100)
                    {
                        loadLevelStep();
                        return;
                    }

                    // loadStep goes back to 0 so the next loading screen starts its bar empty.
                    screenState = 2;
                    loadStep = 0;
                    bannerTextId = -1;
                    break;

                case 2:
                    System.currentTimeMillis();
                    // While cameraMode is 1, logic runs without painting. The loop ends only when
                    // updateWorld changes cameraMode or screenState. stackTop is cleared each
                    // pass, as each frame would do.
                    if (cutsceneSkippable && cameraMode == 1 && isJustPressed(1))
                    {
                        fastForwarding = true;
                        while (cameraMode == 1 && screenState == 2)
                        {
                            updateWorld();
                            stackTop = 0;
                        }
                        fastForwarding = false;
                    }
                    else if (actionType != 11)
                    {
                        // Menu keys are ignored while actionType is 11. Opening the menu resets
                        // the cursor and sets the sound label to match musicOn.
                        if (isJustPressed(2162688))
                        {
                            openOverlay(0);
                            cursor = 0;

                            if (musicOn)
                            {
                                pauseMenuItems[3] = 1008;
                            }
                            else
                            {
                                pauseMenuItems[3] = 1009;
                            }
                        }
                        else if (isJustPressed(32768) && phase != 31 && levelOrderIndex != 0)
                        {
                            openOverlay(13);
                        }
                    }

                    updateWorld();

                    // updateWorld can switch states; the world is painted only if play is still
                    // active.
                    if (screenState == 2)
                    {
                        System.currentTimeMillis();
                        paintWorld();
                        System.currentTimeMillis();
                    }
                    break;

                case 3:
                    drawOverlay(gr);
                    break;

                case 4:
                    break;

                case 5:
                    gr.setClip(0, 0, 128, 149);
                    gr.fillRect(0, 0, 128, 149);
                    if (logoImage == null)
                    {
                        logoImage = Image.createImage("/logo.png");
                    }

                    if (logoImage != null)
                    {
                        gr.drawImage(logoImage, 64, 75, 3);
                    }

                    gameTicks++;
                    // The logo stays for 41 frames; the image is then dropped to free it.
                    if (gameTicks > 40)
                    {
                        screenState = 7;
                        gameTicks = 0;
                        logoImage = null;
                        return;
                    }
                    break;

                case 7:
                    gr.setColor(0xFF000000);
                    gr.fillRect(0, 0, 128, 149);
                    setEntryValue(53, 1, 1, 1010);
                    // Copies entry 2 + choiceIndex of list 53 into its slot 4 before drawing, so
                    // the list shows the current choice.
                    setEntryValue(53, 4, 5, getEntryValue(53, 2 + choiceIndex, 3));
                    drawCommandList(gr, 53);
                    drawBottomLabels(gr, 1077, 1058);

                    if (isJustPressed(3332))
                    {
                        choiceIndex++;
                        // choiceIndex alternates between 0 and 1.
                        choiceIndex %= 2;
                        return;
                    }

                    if (isJustPressed(49184))
                    {
                        // Choice 0 turns music on; the sound label in mainMenuItems follows it.
                        musicOn = choiceIndex == 0;
                        mainMenuItems[3] = musicOn ? 1008 : 1009;
                        loadExtraSound();

                        startSound(6);
                        screenState = 8;
                        return;
                    }
                    break;

                case 8:
                    loadSplash();
                    gr.setClip(0, 0, 128, 149);
                    gr.setColor(0xFFFFFF);
                    gr.fillRect(0, 0, 128, 149);
                    gr.drawImage(splashImage, 0, 0, 0);
                    gameTicks++;
                    // gameTicks % 8 is 5, 6 or 7 on 3 of every 8 frames, which makes the prompt
                    // blink.
                    if (gameTicks % 8 > 4)
                    {
                        drawText(gr, getString(1066), 64, 129, 0x11, 0, 0);
                    }

                    if (isAnyKeyJustPressed())
                    {
                        screenState = 0;
                        subScreen = 0;
                        // saveBuffer[1] is set to -1 at startup before the records are read, so it
                        // is 0 or more only when saved data was loaded.
                        if (saveBuffer[1] >= 0)
                        {
                            cursor = 1;
                            return;
                        }

                        cursor = 0;
                        return;
                    }
                    break;

                case 9:
                    bannerTextId = -1;
                    fadeLevel = 0;
                    loadGame();
                    letterboxHeight = 32;
                    screenState = 2;
                    setEntryValue(6, 3, 8, 0);
                    // Clears key state so the confirming press does not reach gameplay.
                    resetKeys();
                    lastHudHealth = 0;
                    lastHudAmmo = 0;
                    break;

                case 10:
                    gr.setColor(0);
                    gr.fillRect(0, 0, 128, 149);
                    drawText(gr, getString(1391), 64, 75, 17, 1, 0);
                    drawBottomLabels(gr, 1002, 1001);

                    if (isJustPressed(49184))
                    {
                        screenState = 9;
                        return;
                    }

                    if (isJustPressed(65536))
                    {
                        resetLevel();
                        loadSplash();
                        loadExtraSound();

                        startSound(6);
                        screenState = 0;
                        subScreen = 0;
                        cursor = 1;
                        return;
                    }
                    break;

                case 11:
                    resetLevel();

                    // levelOrder has 19 entries; once levelOrderIndex passes the last one, the game
                    // returns to the menu instead of loading.
                    if (levelOrderIndex >= levelOrder.length)
                    {
                        loadSplash();
                        loadExtraSound();
                        startSound(6);
                        screenState = 0;
                        subScreen = 0;
                        cursor = 0;
                        return;
                    }

                    screenState = 1;
                    stopSound();
                    break;

                case 12:
                    break;

                case 14:
                    int textDone = 0;

                    gr.setColor(0xFFFFFF);
                    gr.fillRect(0, 0, 128, 149);
                    if (!drawWrappedText(gr, getString(0), 64, 32, 0x11, 0, 2, 112, 0, cursor + 1))
                    {
                        textDone = 1;
                    }

                    // 63 per frame takes fadeLevel from 255 to below 0 in 5 frames. The fire keys
                    // skip the fade and add 12 to actionTimer.
                    fadeLevel -= 63;

                    if (isJustPressed(16416))
                    {
                        fadeLevel = 0;
                        actionTimer += 12;
                    }

                    if (fadeLevel <= 0)
                    {
                        actionTimer++;
                        if (actionTimer > 10)
                        {
                            // textDone is set when drawWrappedText returns false for cursor + 1.
                            // Until then, each wait of 10 frames shows the next part. After the
                            // text, the screen waits to 36 frames, blanks until 60, then leaves.
                            if (textDone != 0)
                            {
                                if (actionTimer > 10 + 26)
                                {
                                    gr.setColor(0xFFFFFF);
                                    gr.fillRect(0, 0, 128, 149);
                                    if (actionTimer > 10 + 50)
                                    {
                                        fadeLevel = 255;
                                        actionTimer = 0;
                                        if (levelOrderIndex == 0)
                                        {
                                            screenState = 15;
                                            menuItemIds[0] = 196;
                                            menuItemIds[1] = 198;
                                            menuItemIds[2] = 199;
                                            menuItemIds[3] = 200;
                                            // findEntity must return an Actor for each of ids 196,
                                            // 198, 199 and 200.
                                            for (int i = 0; i < 4; i++)
                                            {
                                                Actor actor = (Actor) findEntity(menuItemIds[i]);
                                                actor.flags |= 0x800;
                                                actor.heading = actor.params[8];
                                                actor.updateAction(175);
                                            }
                                        }
                                        else
                                        {
                                            screenState = 2;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                actionTimer = 0;
                                fadeLevel = 255;
                                cursor++;
                            }
                        }
                    }
                    break;

                case 15:
                    // Advances to the next entry of levelOrder and hands over to state 11, which
                    // loads it.
                    levelOrderIndex++;
                    phase = levelOrder[levelOrderIndex];
                    screenState = 11;
                    break;

                case 16:
                    gr.setColor(0xFF000000);
                    gr.fillRect(0, 0, 128, 149);
                    gr.setColor(0xFFFFFF);
                    gr.drawString("Please wait...", 64, 99, 17);
                    exitRequested = true;
                    break;

                case 17:
                    try
                    {
                        String storeName = "MM2";
                        // Marks "no save" before reading, so a missing or failed store leaves it
                        // at -1.
                        saveBuffer[1] = -1;
                        try
                        {
                            RecordStore store;
                            // Records are read only when the store holds exactly 2: record 1 into
                            // flagBytes (1600 bytes), record 2 into saveBuffer (7268 bytes). Any
                            // exception is swallowed and the defaults stay.
                            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 2)
                            {
                                store.getRecord(1, flagBytes, 0);
                                store.getRecord(2, saveBuffer, 0);
                            }
                            store.closeRecordStore();
                        }
                        catch (Exception ed)
                        {}

                        if (saveBuffer[0] >= 0)
                        {
                            cursor = 0;
                        }
                        else
                        {
                            cursor = 1;
                        }

                        {
                            // Both fontPair slots and sprites 58 and 59 refer to the same Frame.
                            // The stream's leading int is skipped before the font data.
                            Frame font = fontPair[0] = new Frame(58);
                            sprites[58] = fontPair[0];
                            dataStream = new DataInputStream(openResource("/fonts"));
                            dataStream.readInt();
                            font.loadFromStream(dataStream);
                            fontPair[1] = fontPair[0];
                            Frame.initCache(0, 190);
                            dataStream.close();
                            dataStream = null;
                            sprites[59] = fontPair[1];
                        }

                        // Startup loading runs to completion inside this one paint, then loadStep is
                        // reset for the loading screen's bar.
                        while (loadStep < 100)
                        {
                            loadStartupStep();
                        }

                        loadStep = 0;
                    }
                    catch (Exception ed)
                    {}

                    // State 5 follows even when startup loading throws.
                    screenState = 5;
                    return;

                case 18:
                    int keyCode = 0;

                    // Checks run in order and the first matching mask decides keyCode, so a key in
                    // two masks maps to the earlier code.
                    if (isJustPressed(1028))
                    {
                        keyCode = 21;
                    }
                    else if (isJustPressed(2304))
                    {
                        keyCode = 32;
                    }
                    else if (isJustPressed(4112))
                    {
                        keyCode = 23;
                    }
                    else if (isJustPressed(8256))
                    {
                        keyCode = 24;
                    }
                    else if (isJustPressed(65536))
                    {
                        keyCode = 26;
                        splashImage = null;
                    }
                    else if (isJustPressed(49184))
                    {
                        keyCode = 25;
                    }
                    else if (isJustPressed(524288))
                    {
                        keyCode = 11;
                    }
                    else if (isJustPressed(1023))
                    {
                        int v = 0;
                        if ((v = floorLog2(keyJustPressedBits & 1023)) == 10)
                        {
                            v = 0;
                        }
                        else
                        {
                            v++;
                        }

                        keyCode = 1 + v;
                    }

                    boolean promoDone;
                    promoCheck:
                    {
                        if (!MoreGames.isReady)
                        {
                            promoDone = true;
                        }
                        else
                        {
                            promoState:
                            switch (MoreGames.screenState)
                            {
                                case 0:
                                    // The test uses the value before the increment, while step
                                    // below reads the value after it. Each paint performs at most
                                    // one loading step.
                                    if (MoreGames.loadProgress++ >= MoreGames.loadTotal)
                                    {
                                        MoreGames.initPage();
                                        MoreGames.screenState = 1;
                                        break;
                                    }

                                    int step = MoreGames.loadProgress;
                                    // Every step parses its entry from the start.
                                    MoreGames.readOffset = 0;
                                    int imageIndex = 0;
                                    int nextSlot = step - 5;
                                    int setIndex = 0;
                                    int entryId = 0;
                                    int imageCount = 0;

                                    // Steps 6 to 12 give slots 1 to 7. These steps run only if
                                    // step - 5 appears in MoreGames.pages; otherwise the step is
                                    // skipped, and the next paint moves on to the following one.
                                    // Each accepted slot first gets uiImages[6] as a
                                    // placeholder.
                                    if (nextSlot > 0 && step < 13)
                                    {
                                        boolean found = false;
                                        for (int p = 0; p < MoreGames.pageCount; p++)
                                        {
                                            if (MoreGames.pages[p] == nextSlot)
                                            {
                                                found = true;
                                                break;
                                            }
                                        }

                                        if (!found)
                                        {
                                            break;
                                        }

                                        MoreGames.titleImages[nextSlot] = MoreGames.uiImages[6];
                                    }

                                    switch (step)
                                    {
                                        case 0:
                                            MoreGames.uiImages = new Image[8];
                                            MoreGames.titleImages = new Image[8];
                                            (MoreGames.itemIcons = new Image[3][])[0] = new Image[5];
                                            MoreGames.itemIcons[1] = new Image[6];
                                            MoreGames.itemIcons[2] = new Image[3];
                                            break promoState;

                                        case 1:
                                            loadArchive("/dataIGP", true);
                                            break promoState;

                                        case 2:
                                        {
                                            byte[] textEntry = readEntry(0, false);
                                            MoreGames.readShort(textEntry);
                                            // The text block is a length followed by raw bytes,
                                            // copied into MoreGames.textData.
                                            int textLength = MoreGames.readShort(textEntry);
                                            MoreGames.textData = new byte[textLength];
                                            System.arraycopy(textEntry, MoreGames.readOffset, MoreGames.textData, 0, textLength);
                                            MoreGames.readOffset += textLength;
                                            MoreGames.readShort(textEntry);

                                            // The offset count is a 16-bit little-endian value.
                                            // Only count - 1 offsets are stored in the entry; the
                                            // last slot is set to textLength as an end marker, so
                                            // string i spans textOffsets[i] to textOffsets[i + 1].
                                            MoreGames.textOffsets = new short[(textEntry[MoreGames.readOffset++] & 255) |
                                                    ((textEntry[MoreGames.readOffset++] & 255) << 8)];
                                            for (int slot = 0; slot < MoreGames.textOffsets.length - 1; slot++)
                                            {
                                                MoreGames.textOffsets[slot] = (short)(
                                                        (textEntry[MoreGames.readOffset++] & 255) + ((textEntry[MoreGames.readOffset++] & 255) << 8));
                                            }
                                            MoreGames.textOffsets[MoreGames.textOffsets.length - 1] = (short) textLength;
                                            break promoState;
                                        }

                                        case 3:
                                        {
                                            MoreGames.fontImages = new Image[2];
                                            MoreGames.glyphRects = new byte[256][4];

                                            byte[] fontEntry = readEntry(1, false);

                                            int pngLength = MoreGames.readShort(fontEntry);

                                            // Rewinds so that readImage reads the first font image
                                            // from the entry start.
                                            MoreGames.readOffset = 0;

                                            MoreGames.fontImages[0] = MoreGames.readImage(fontEntry);

                                            // Second copy of the font PNG: palette entry 1 becomes red
                                            // and the PLTE chunk's CRC is recomputed.
                                            int pltOffset = 0;
                                            // The PNG starts at byte 2 of the entry and runs
                                            // pngLength bytes, so only that range is searched for
                                            // the chunk type bytes P, L, T, E. The entry must
                                            // contain a PLTE chunk; if none is found, pltOffset
                                            // stays 0 and the length read below indexes before the
                                            // array.
                                            for (int pos = 2; pltOffset == 0 && pos < 2 + pngLength; pos++)
                                            {
                                                if ((fontEntry[pos] & 0xFF) == 80 && (fontEntry[pos + 1] & 0xFF) == 76
                                                        && (fontEntry[pos + 2] & 0xFF) == 84
                                                        && (fontEntry[pos + 3] & 0xFF) == 69)
                                                {
                                                    pltOffset = pos;
                                                }
                                            }

                                            // The chunk length is the 4-byte big-endian field just
                                            // before the type. Masking each byte undoes the sign
                                            // extension of Java's signed bytes.
                                            int pltLength = (fontEntry[pltOffset - 4] << 24 & 0xFF000000) +
                                                    (fontEntry[pltOffset - 3] << 16 & 0xFF0000) +
                                                    (fontEntry[pltOffset - 2] << 8 & 0xFF00) +
                                                    (fontEntry[pltOffset - 1] & 0xFF);

                                            // Palette data starts at pltOffset + 4. Each entry is
                                            // 3 bytes, so +3..+5 is entry 1's red, green and blue,
                                            // set here to 255, 0, 0. The palette must hold at
                                            // least two entries.
                                            fontEntry[pltOffset + 4 + 3] = (byte) 255;

                                            fontEntry[pltOffset + 4 + 3 + 1] = (byte) 0;
                                            fontEntry[pltOffset + 4 + 3 + 2] = (byte) 0;
                                            // PNG computes the chunk CRC over the type plus the
                                            // data, hence pltLength + 4 bytes starting at the type
                                            // field.
                                            byte[] pltChunk = new byte[pltLength + 4];
                                            System.arraycopy(fontEntry, pltOffset, pltChunk, 0, pltLength + 4);

                                            // Standard CRC-32 table for the reflected polynomial
                                            // 0xEDB88320, the one PNG uses.
                                            long[] crcTable = new long[256];
                                            for (int entry = 0; entry < 256; entry++)
                                            {
                                                long value = entry;
                                                for (int bit = 0; bit < 8; bit++)
                                                {
                                                    if ((value & 1) == 1L)
                                                    {
                                                        value = 0xEDB88320L ^ (value >> 1);
                                                    }
                                                    else
                                                    {
                                                        value = value >> 1;
                                                    }
                                                }
                                                crcTable[entry] = value;
                                            }

                                            long crc = 4294967295L;
                                            for (int pos = 0; pos < pltChunk.length; pos++)
                                            {
                                                // The signed byte sign-extends into the long, but
                                                // only the low 8 bits survive the & 255, so the
                                                // table index is still correct.
                                                crc = crcTable[(int) (crc ^ pltChunk[pos]) & 255] ^ (crc >> 8);
                                            }

                                            // Start value and final XOR are all ones, as CRC-32
                                            // requires. The result is written big-endian right
                                            // after the palette data, where the PNG reader checks
                                            // it.
                                            crc = crc ^ 4294967295L;
                                            fontEntry[pltOffset + 4 + pltLength] = (byte) ((crc & 0xFF000000L) >> 24);

                                            fontEntry[pltOffset + 4 + pltLength + 1] = (byte) ((crc & 0xFF0000L) >> 16);

                                            fontEntry[pltOffset + 4 + pltLength + 2] = (byte) ((crc & 0xFF00L) >> 8);

                                            fontEntry[pltOffset + 4 + pltLength + 3] = (byte) (crc & 255L);

                                            System.gc();

                                            // The patched copy is decoded only after the CRC is
                                            // rewritten; a stale CRC would make the platform
                                            // decoder reject the PNG.
                                            MoreGames.fontImages[1] =
                                                    Image.createImage(fontEntry, 2, pngLength);

                                            // Each glyph record is 5 bytes: the character code,
                                            // then four metric bytes. A length of 950, for
                                            // example, gives 190 glyphs.
                                            int glyphCount = MoreGames.readShort(fontEntry) / 5;

                                            for (int g = 0; g < glyphCount; g++)
                                            {
                                                int glyph = (MoreGames.readByte(fontEntry)) & 255;
                                                MoreGames.glyphRects[glyph][0] =
                                                        MoreGames.readByte(fontEntry);
                                                MoreGames.glyphRects[glyph][1] =
                                                        MoreGames.readByte(fontEntry);
                                                MoreGames.glyphRects[glyph][2] =
                                                        MoreGames.readByte(fontEntry);
                                                MoreGames.glyphRects[glyph][3] =
                                                        MoreGames.readByte(fontEntry);

                                                // Metric 3 of the space character is kept separately
                                                // as the word gap.
                                                if (glyph == 32)
                                                {
                                                    MoreGames.fontHeight = MoreGames.glyphRects[glyph][3];
                                                }
                                            }
                                            break promoState;
                                        }

                                        case 4:
                                        {
                                            byte[] imageEntry = readEntry(2, false);
                                            // Common image order matters: index 6 is the page
                                            // placeholder and index 7 ends image sets 0 and 1.
                                            for (int ii = 0; ii < 8; ii++)
                                            {
                                                MoreGames.uiImages[ii] = MoreGames.readImage(imageEntry);
                                            }
                                            break promoState;
                                        }

                                        case 8:
                                            MoreGames.promoImage = MoreGames.readImage(readEntry(6, false));
                                            break promoState;

                                        // Steps 9 and 10 fall through to shared set loading below
                                        // the switch; step 11 sets its values there.
                                        case 9:
                                            imageCount = 4;
                                            entryId = 7;

                                        case 10:
                                            if (step == 10)
                                            {
                                                setIndex = 1;
                                                imageCount = 5;
                                                entryId = 8;
                                            }
                                            break;

                                        case 11:
                                            break;

                                        case 12:
                                            if (MoreGames.skipCategories)
                                            {
                                                byte[] extraEntry = readEntry(10, false);
                                                MoreGames.titleImages[7] = MoreGames.readImage(extraEntry);

                                                MoreGames.bottomImage = MoreGames.readImage(extraEntry);
                                            }
                                            break promoState;

                                        case 13:
                                            closeArchive();
                                            break promoState;

                                        // Steps 5 to 7 load page slots 0 to 2 from entries 3 to 5.
                                        // Step 5 has nextSlot 0 and so skips the pages check.
                                        default:
                                            MoreGames.titleImages[nextSlot] =
                                                    MoreGames.readImage(readEntry(3 + nextSlot, false));
                                            break promoState;
                                    }

                                    // Steps 9 to 11 load one of the three page image sets
                                    if (step == 11)
                                    {
                                        setIndex = 2;
                                        imageCount = 3;
                                        entryId = 9;
                                    }

                                    // Set 0 gets 4 images from entry 7, plus uiImages[7] at
                                    // index 4, for 5 in all. Set 1 gets 5 from entry 8, plus the
                                    // tail at index 5, for 6. Set 2 gets 3 from entry 9 and no
                                    // tail. These counts match the array sizes 5, 6 and 3 made at
                                    // step 0.
                                    byte[] setEntry = readEntry(entryId, false);
                                    for (; imageIndex < imageCount; imageIndex++)
                                    {
                                        MoreGames.itemIcons[setIndex][imageIndex] = MoreGames.readImage(setEntry);
                                    }

                                    if (step != 11)
                                    {
                                        MoreGames.itemIcons[setIndex][imageIndex] = MoreGames.uiImages[7];
                                    }
                                    break;

                                case 1:
                                    switch (keyCode)
                                    {
                                        case 3:
                                        case 21:
                                            if (MoreGames.isCategoryPage && MoreGames.selectedItem > 0)
                                            {
                                                MoreGames.selectedItem--;
                                                if (MoreGames.selectedItem - MoreGames.firstVisibleItem < 0)
                                                {
                                                    MoreGames.firstVisibleItem--;
                                                }
                                            }
                                            break promoState;

                                        case 5:
                                        case 23:
                                            // With a single page, left and right do nothing, and
                                            // the list position is kept.
                                            if (MoreGames.pageCount > 1)
                                            {
                                                // Going back wraps the page: with 3 pages, page 0
                                                // becomes 2. leftArrowPressed makes the shared code below
                                                // skip the forward step.
                                                if (MoreGames.pageIndex-- == 0)
                                                {
                                                    MoreGames.pageIndex = MoreGames.pageCount - 1;
                                                }
                                                MoreGames.leftArrowPressed = true;
                                                break;
                                            }
                                            break promoState;

                                        case 6:
                                        case 25:
                                        {
                                            String link = MoreGames.pageUrls[MoreGames.currentPage];
                                            if (MoreGames.isCategoryPage)
                                            {
                                                link = MoreGames.itemUrls[MoreGames.category][MoreGames.selectedItem];
                                            }

                                            // A null or empty link leaves selectedUrl unchanged.
                                            if (link != null && link.length() > 0)
                                            {
                                                MoreGames.selectedUrl = link;
                                            }
                                            break promoState;
                                        }

                                        case 7:
                                        case 24:
                                            break;

                                        case 9:
                                        case 32:
                                            if (MoreGames.isCategoryPage && MoreGames.selectedItem < MoreGames.categoryItemCount - 1)
                                            {
                                                MoreGames.selectedItem++;
                                                // Scrolls only once the selection passes the last
                                                // visible row, so selectedItem - firstVisibleItem stays in
                                                // 0..visibleItemCount - 1.
                                                if (MoreGames.selectedItem - MoreGames.firstVisibleItem >= MoreGames.visibleItemCount)
                                                {
                                                    MoreGames.firstVisibleItem++;
                                                }
                                            }
                                            break promoState;

                                        case 26:
                                            MoreGames.screenState = 3;
                                            break promoState;

                                        default:
                                            break promoState;
                                    }

                                    // Shared page change for left and right: moves forward with
                                    // wrap unless leftArrowPressed is set, then puts the list back at the
                                    // top and rebuilds through initPage.
                                    if (MoreGames.pageCount > 1)
                                    {
                                        if (!MoreGames.leftArrowPressed)
                                        {
                                            if (MoreGames.pageIndex++ == MoreGames.pageCount - 1)
                                            {
                                                MoreGames.pageIndex = 0;
                                            }
                                            MoreGames.rightArrowPressed = true;
                                        }
                                        MoreGames.firstVisibleItem = 0;
                                        MoreGames.selectedItem = 0;
                                        MoreGames.initPage();
                                    }
                                    break;

                                case 3:
                                    // Releases every promotion resource and runs gc before
                                    // returning to the menu. uiImages and titleImages must
                                    // still be the 8-slot arrays from step 0.
                                    closeArchive();
                                    MoreGames.glyphRects = null;
                                    MoreGames.fontImages = null;
                                    for (int idx = 0; idx < 8; idx++)
                                    {
                                        MoreGames.uiImages[idx] = null;
                                    }
                                    MoreGames.uiImages = null;
                                    for (int idx = 0; idx < 8; idx++)
                                    {
                                        MoreGames.titleImages[idx] = null;
                                    }
                                    MoreGames.titleImages = null;
                                    MoreGames.bottomImage = null;
                                    MoreGames.promoImage = null;
                                    for (int idx = 0; idx < MoreGames.itemIcons.length; idx++)
                                    {
                                        if (MoreGames.itemIcons[idx] != null)
                                        {
                                            for (int idx2 = 0; idx2 < MoreGames.itemIcons[idx].length; idx2++)
                                            {
                                                MoreGames.itemIcons[idx][idx2] = null;
                                            }
                                        }
                                    }
                                    MoreGames.itemIcons = null;
                                    MoreGames.textOffsets = null;
                                    MoreGames.textData = null;
                                    MoreGames.lineWidths = null;
                                    System.gc();
                                    promoDone = true;
                                    // Jumps past the promoDone = false below, so the exit branch
                                    // runs this same frame.
                                    break promoCheck;

                                default:
                                    break;
                            }
                            promoDone = false;
                        }
                    }
                    if (promoDone)
                    {
                        resetLevel();
                        splashImage = null;
                        loadSplash();
                        screenState = 0;
                        subScreen = 0;
                        return;
                    }
                    MoreGames.paintScreen(gr);
                    break;

                case 22:
                    loadSplash();
                    gr.setColor(0);
                    gr.setClip(0, 0, 128, 149);

                    gr.fillRect(0, 0, 128, 149);
                    int displayStart = 28;
                    gr.setClip(0, displayStart, 128, panelHeight);

                    String creditsText = getString(1389);
                    // scrollTextY is in thousandths of a pixel. Losing 1500 per frame scrolls 1.5
                    // px per frame.
                    int scrollY = scrollTextY / 1000;
                    // Ring height is panelHeight rounded up past the next multiple of 9 px lines.
                    // 100 gives 108, and 90 gives 99, so it is always taller than the view.
                    int ringHeight = (panelHeight / 9 + 1) * 9;
                    wrapText(creditsText, 120, 0);
                    // lineBreaks holds a start and end per line, so the index is twice the line
                    // number. With panelBottom 100 and scrollY 55, the line is 45 / 9 = 5 and
                    // breakIndex = 10.
                    int breakIndex = (panelBottom - scrollY) / 9 << 1;

                    boolean endReached;
                    if (breakIndex >= lineCount)
                    {
                        endReached = true;
                    }
                    else
                    {
                        // Only the newly revealed line is drawn into the back buffer, in its ring
                        // row. Rows already drawn are reused.
                        int ringY = breakIndex / 2 * 9;
                        ringY %= ringHeight;
                        backGraphics[0].setColor(0);
                        backGraphics[0].fillRect(0, ringY, 128, 9);
                        drawTextSegment(backGraphics[0], creditsText, 64, ringY + 2, 17, 0, 0, lineBreaks[breakIndex], lineBreaks[breakIndex + 1]);
                        // Java's % keeps the sign, so ringY goes negative once scrollY falls below
                        // displayStart. A second copy one ring height lower fills the gap at the
                        // bottom.
                        ringY = (scrollY - displayStart) % ringHeight;
                        graphics.drawImage(backBuffers[0], 0, ringY + displayStart, 20);
                        if (ringY + ringHeight < panelHeight)
                        {
                            graphics.drawImage(backBuffers[0], 0, ringY + displayStart + ringHeight, 20);
                        }

                        endReached = false;
                    }

                    scrollTextY -= 750 << 1;

                    gr.setClip(0, 0, 128, 149);

                    // inEndingCredits is cleared every frame in state 0, so it can be true here only
                    // when credits were entered from somewhere other than the menu.
                    if (inEndingCredits)
                    {
                        drawBottomLabels(gr, 1058, 1440);
                        if (isJustPressed(1 << 16) || endReached)
                        {
                            inEndingCredits = false;
                            screenState = 27;
                            choiceIndex = 0;
                        }
                    }
                    else
                    {
                        drawBottomLabels(gr, 1058, 1061);
                        if (isJustPressed(1 << 16))
                        {
                            splashImage = null;
                            screenState = 0;
                            choiceIndex = 0;
                        }

                        // Outside the end sequence, the credits restart from the top once the last
                        // line is shown.
                        if (endReached)
                        {
                            scrollTextY = panelBottom * 1000;
                        }
                    }

                    break;

                case 23:
                    drawHelpPages(gr);
                    break;

                case 24:
                    gr.setClip(0, 0, 128, 149);
                    gr.setColor(0);
                    gr.fillRect(0, 0, 128, 149);
                    setEntryValue(53, 1, 1, 1385);
                    setEntryValue(53, 4, 5, getEntryValue(53, 2 + choiceIndex, 3));
                    drawCommandList(gr, 53);
                    drawBottomLabels(gr, 1077, 1058);
                    if (isJustPressed(3332))
                    {
                        choiceIndex++;
                        choiceIndex %= 2;
                        return;
                    }

                    if (isJustPressed(49184))
                    {
                        // Choice 0 calls startNewGame; choice 1 returns to the menu.
                        if (choiceIndex == 0)
                        {
                            startNewGame();
                            return;
                        }
                        screenState = 0;
                        return;
                    }
                    break;

                case 25:
                    gr.setClip(0, 0, 128, 149);
                    gr.setColor(0);
                    gr.fillRect(0, 0, 128, 149);
                    setEntryValue(53, 1, 1, 1386);
                    setEntryValue(53, 4, 5, getEntryValue(53, 2 + choiceIndex, 3));
                    drawCommandList(gr, 53);
                    drawBottomLabels(gr, 1077, 1058);
                    if (isJustPressed(3332))
                    {
                        choiceIndex++;
                        choiceIndex %= 2;
                        return;
                    }

                    if (isJustPressed(49184))
                    {
                        // Choice 0 goes to state 16, which sets exitRequested; choice 1 returns to
                        // the menu.
                        if (choiceIndex == 0)
                        {
                            screenState = 16;
                            return;
                        }
                        screenState = 0;
                        return;
                    }
                    break;

                case 27:
                    gr.setColor(0xFF000000);
                    gr.fillRect(0, 0, 128, 149);
                    drawWrappedText(gr, getString(1439), 64, 75, 17, 0, 0, 88, 0, 10);
                    drawBottomLabels(gr, 1097, 1058);
                    if (isJustPressed(49184))
                    {
                        resetLevel();
                        loadSplash();
                        if (MoreGames.isReady)
                        {
                            screenState = 18;
                            // flagBytes[0] is set and the records written before the promotion
                            // screen starts.
                            flagBytes[0] = 1;
                            writeRecords();
                            MoreGames.open(getString(1047));
                        }
                        else
                        {
                            splashImage = null;
                            screenState = 0;
                            choiceIndex = 0;
                        }
                        return;
                    }
                    break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
            // Any exception ends this frame with no output. screenState keeps whatever value was
            // set before the throw, and the next paint runs that state again.
            return;
        }
    }


   /**
    * Requires scriptCounters to be allocated; the loop below dereferences it.
    */
   private static void startNewGame() {
      screenState = 0;
      choiceIndex = 0;
      cursor = 0;
      shopConfirmChoice = 0;
      pauseMenuCursor = 0;
      subScreen = 1;
      subScreen = 2;
      cursor = 0;
      activeItem = -1;
      selectedItemId = -1;
      selectedItemName = null;
      activeItemName = null;
      promptListId = -1;
      softkeyListId = -1;

      for(int i = 0; i < variables.length; ++i) {
         variables[i] = 0;
      }

      for(int i = 0; i < scriptCounters.length; ++i) {
         scriptCounters[i] = 0;
      }

      // A negative saveBuffer[1] means no saved game, so drawMenu hides the continue entry and
      // will not resume.
      saveBuffer[1] = -1;

      // Starts at 1 so flagBytes[0] survives a reset; it is set once the 1099 entry is chosen and
      // stops its marker.
      for(int i = 1; i < flagBytes.length; ++i) {
         flagBytes[i] = 0;
      }

      saveBuffer[1] = -1;
      if (!cheatEnabled) {
         splashImage = null;
         System.gc();
         // cursor was zeroed above, so this always starts levelOrderIndex 0 at phase levelOrder[0],
         // which is 1.
         levelOrderIndex = cursor;
         phase = levelOrder[levelOrderIndex];
         screenState = 1;
         stopSound();
         startSound(3);
      }

   }

   private static void drawHelpPages(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 128, 149);
      graphics.fillRect(0, 0, 128, 149);
      drawCommandList(graphics, 58 + choiceIndex);
      drawText(graphics, new StringBuffer().append(choiceIndex + 1).append(" / ").append(4).toString(), 64, 137, 17, 1, 0);
      graphics.setClip(0, 0, 128, 149);
      drawBottomLabels(graphics, 1058, 1061);
      if (isJustPressed(4112)) {
         // Adding 4 before the modulo keeps the result non-negative: page 0 wraps to 3. choiceIndex
         // stays in 0..3, so pages run 58 to 61.
         choiceIndex = (choiceIndex - 1 + 4) % 4;
      } else if (isJustPressed(8256)) {
         choiceIndex = (choiceIndex + 1) % 4;
      } else if (isJustPressed(65536)) {
         if (screenState == 23) {
            screenState = 0;
            choiceIndex = 0;
         } else {
            subScreen = 0;
            choiceIndex = 0;
         }
      }

   }

   private static void drawMenu(Graphics graphics) {
      graphics.setColor(-1);
      graphics.fillRect(0, 0, 128, 149);
      graphics.drawImage(splashImage, 0, 0, 0);
      int itemCount = 0;
      switch(subScreen) {
      case 0:
         setEntryValue(0, 2, 1, mainMenuItems[cursor]);
         int textOffset = 0;
         if (mainMenuItems[cursor] == 1099) {
            String label;
            // Half the label width plus 8, at least 16, then halved. A 40-pixel label gives (20 +
            // 8) / 2 = 14.
            textOffset = Math.max(measureText(label = getString(mainMenuItems[cursor]), 0, label.length(), 0) / 2 + 8, 16) / 2;
            if (flagBytes[0] == 0) {
               // animated marker next to the entry until it has been chosen once
               int markerX = 128 - (128 - textOffset - 10) / 2;
               sprites[16].drawEntry(graphics, 85, ++gameTicks % 7, markerX, 123, 0, 0, 0);
               setEntryValue(0, 2, 2, 55);
            }

            setEntryValue(0, 2, 6, 3);
         } else {
            setEntryValue(0, 2, 2, 64);
            setEntryValue(0, 2, 6, 0);
         }

         if (mainMenuItems[cursor] == 1098) {
            String label;
            textOffset = Math.max(measureText(label = getString(1098), 0, label.length(), 0) / 2, 16) / 2;
         }

         setEntryValue(0, 1, 4, 64 - textOffset);
         drawTranslated(graphics, 0, 0, 111);
         drawBottomLabels(graphics, 1077, 1058);
         if (isJustPressed(49184)) {
            if (mainMenuItems[cursor] == 1098 || mainMenuItems[cursor] == 1097) {
               // Resuming restores levelOrderIndex and phase from saveBuffer[0] and saveBuffer[1]; it
               // is only possible while a save exists.
               if (mainMenuItems[cursor] == 1097 && saveBuffer[1] >= 0) {
                  splashImage = null;
                  System.gc();
                  levelOrderIndex = saveBuffer[0];
                  phase = saveBuffer[1];
                  screenState = 1;
                  stopSound();
               } else if (saveBuffer[1] >= 0) {
                  screenState = 24;
                  choiceIndex = 1;
               } else {
                  startNewGame();
               }
            } else if (mainMenuItems[cursor] == 1003) {
               screenState = 25;
               choiceIndex = 1;
            } else if (mainMenuItems[cursor] == 1009) {
               musicOn = true;
               mainMenuItems[cursor] = 1008;
               loadExtraSound();
               startSound(6);
            } else if (mainMenuItems[cursor] == 1008) {
               musicOn = false;
               mainMenuItems[cursor] = 1009;
               stopSound();
            } else if (mainMenuItems[cursor] == 1099) {
               stopSound();
               screenState = 18;
               flagBytes[0] = 1;
               writeRecords();
               MoreGames.open(getString(1047));
            } else if (mainMenuItems[cursor] == 1101) {
               screenState = 22;
               // scrollTextY is kept in milliseconds.
               scrollTextY = panelBottom * 1000;
            } else if (mainMenuItems[cursor] == 1275) {
               screenState = 23;
               choiceIndex = 0;
            }

            startSound(3);
         }

         itemCount = mainMenuItems.length;
         break;
      case 2:
         // Draws exactly visibleRows rows, so scrollOffset must stay within levelOrder.length -
         // visibleRows (19 - 10 = 9).
         for(int row = scrollOffset; row < scrollOffset + visibleRows; ++row) {
            int selected = row == cursor ? 1 : 0;
            // levelOrder holds 1-based positions into levelNameIds; the largest, 33, maps to its
            // last element.
            drawText(graphics, getString(levelNameIds[levelOrder[row] - 1]), 64, 40 + (row - scrollOffset) * 10, 17, 0, selected);
         }

         drawTranslated(graphics, 56, 64, 75);
         if (isJustPressed(49184)) {
            splashImage = null;
            System.gc();
            saveBuffer[1] = -1;
            // Clears any save so that choosing a level never resumes an old game.
            levelOrderIndex = cursor;
            phase = levelOrder[levelOrderIndex];
            screenState = 1;
            stopSound();
            startSound(3);
         }

         itemCount = levelOrder.length;
         break;
      default:
         break;
      }

      if (isJustPressed(5140)) {
         if (subScreen == 2) {
            if (cursor > 0) {
               --cursor;
            }

            if (cursor >= 0 && cursor < levelOrder.length - visibleRows && scrollOffset > 0) {
               --scrollOffset;
            }
         } else if (--cursor < 0) {
            cursor = itemCount - 1;
         }

         // Disabled entries are stepped over. 1099 is checked before 1097 because 1099 sits below
         // 1097: with both disabled, 2 goes to 1 and then to 0.
         if (subScreen == 0 && mainMenuItems[cursor] == 1099 && !MoreGames.isReady) {
            --cursor;
         }

         if (0 == subScreen && mainMenuItems[cursor] == 1097 && saveBuffer[1] < 0) {
            --cursor;
         }

         startSound(-1);
      } else if (isJustPressed(10560)) {
         if (subScreen == 2) {
            if (cursor < levelOrder.length - 1) {
               ++cursor;
            }

            if (cursor >= visibleRows && cursor < levelOrder.length && scrollOffset < levelOrder.length - visibleRows) {
               ++scrollOffset;
            }
         } else {
            cursor = ++cursor % itemCount;
         }

         // Going down, the order is reversed for the same reason: with both disabled, 1 goes to 2
         // and then to 3.
         if (0 == subScreen && mainMenuItems[cursor] == 1097 && saveBuffer[1] < 0) {
            ++cursor;
         }

         if (subScreen == 0 && mainMenuItems[cursor] == 1099 && !MoreGames.isReady) {
            ++cursor;
         }

         startSound(-1);
      } else if (isJustPressed(65536) && subScreen != 0) {
         subScreen = 0;
         cursor = 0;
      }

   }

   public static void openOverlay(int mode) {
      if (mode == 12) {
         // Returns without changing screenState, both in phase 15 and when slots 230 to 237 are
         // all empty.
         if (phase == 15) {
            return;
         }

         boolean found = false;

         for(int slot = 230; slot <= 237; ++slot) {
            if (variables[slot] > 0) {
               // Keeps the previously used slot while it still holds something; otherwise it falls
               // back to the first non-empty slot.
               if (Player.lastItemSlot < 0 || variables[Player.lastItemSlot] <= 0) {
                  Player.lastItemSlot = slot;
               }

               found = true;
               break;
            }
         }

         if (!found) {
            return;
         }

         // cursor is relative to slot 230, so it ranges from 0 to 7.
         cursor = Player.lastItemSlot - 230;
      } else {
         cursor = 0;
      }

      screenState = 3;
      subScreen = mode;
      shopConfirmChoice = 0;
      pauseMenuCursor = 0;
      overlayFrames = 0L;
      if (mode == 20) {
         player.flags |= 8;
      }

   }

    /**
     * Canvas that draws and steers every overlay screen through static state: subScreen picks the
     * screen drawOverlay shows, and screenState is set to 2 when an overlay closes. All fields are
     * static, so there is one shared instance of this state.
     */

    /**
     * Draws one frame of the current overlay and handles its input. overlayFrames grows by one per
     * call, so guards like "overlayFrames > 10" ignore confirm keys during the first frames it
     * counts.
     */
    private static void drawOverlay(Graphics screen) {
        paintWorld();
        overlayFrames++;
        switch (subScreen) {
            case 1:
            case 2:
            case 21: {
                // Entry (33,0,5) == 1 switches this screen to the reduced-price mode. In that mode
                // an entry is only usable while its count is above zero.
                boolean locked = getEntryValue(33, 0, 5) == 1;
                // If the current entry has no count left, step back to one that does. When all of
                // slots 230..237 are empty, the overlay closes instead, so the do-while below
                // always finds a slot.
                if (locked && variables[cursor + 0xe6] <= 0) {
                    boolean available = false;
                    for (int i = 230; i <= 237; i++) {
                        if (variables[i] > 0) {
                            available = true;
                            break;
                        }
                    }
                    if (!available) {
                        screenState = 2;
                        subScreen = 0;
                        return;
                    }
                    do {
                        cursor--;
                        if (cursor < 0) {
                            cursor = itemTable.length - 1;
                        }
                    } while (variables[cursor + 0xe6] <= 0);
                }
                // Integer maths truncates. Base 50 gives 40 with effectsOn and 50 without; in
                // locked mode that is divided by 5, giving 8 or 10.
                int price = itemTable[cursor][2] * (effectsOn ? 8 : 10) / 10;
                if (locked) {
                    price /= 5;
                }
                // Pushes five values in this fixed order: price, column 7, column 0, column 6,
                // count. stackTop advances by five for each draw that reaches this point.
                hudValues[stackTop++] = price;
                hudValues[stackTop++] = itemTable[cursor][7];
                hudValues[stackTop++] = itemTable[cursor][0];
                hudValues[stackTop++] = itemTable[cursor][6];
                hudValues[stackTop++] = variables[cursor + 0xe6];
                drawCommandList(screen, 3);
                if (subScreen == 21) {
                    if (isAnyKeyJustPressed()) {
                        subScreen = 1;
                    }
                    drawCommandList(screen, 54);
                } else if (subScreen == 2) {
                    drawCommandList(screen, 4);
                    // Shift binds after addition, so this is ((20 + shopConfirmChoice*70) << 7) /
                    // 176 + 12. shopConfirmChoice 0 gives 2560/176 = 14, so 26; shopConfirmChoice 1
                    // gives 11520/176 = 65, so 77.
                    setEntryValue(4, 6, 4, 12 + (20 + shopConfirmChoice * 70 << 7) / 176);
                    // shopConfirmChoice only takes the values 0 and 1; both directions toggle it with
                    // wrap-around.
                    if (isJustPressed(4112)) {
                        shopConfirmChoice--;
                        if (shopConfirmChoice < 0) {
                            shopConfirmChoice = 1;
                        }
                        startSound(-1);
                    } else if (isJustPressed(8256)) {
                        shopConfirmChoice++;
                        if (shopConfirmChoice > 1) {
                            shopConfirmChoice = 0;
                        }
                        startSound(-1);
                    } else if (isJustPressed(49184)) {
                        // Only choice 0 commits. Both choices close the dialog and return to
                        // browsing (subScreen 1).
                        if (shopConfirmChoice == 0) {
                            if (locked) {
                                // Locked mode takes one from both the browse count and slot
                                // 230+cursor, then credits price through message 23 on slot 210.
                                // The other mode adds one and debits the same amount.
                                slotCounts[cursor]--;
                                variables[cursor + 0xe6]--;
                                player.onMessage(null, 23, 210, 0, price);
                            } else {
                                variables[cursor + 0xe6]++;
                                player.onMessage(null, 23, 210, 0, -price);
                                // Only the first purchase sets lastItemSlot while it is negative;
                                // later purchases keep the existing selection.
                                if (Player.lastItemSlot < 0) {
                                    Player.lastItemSlot = cursor + 0xe6;
                                }
                            }
                            startSound(2);
                        }
                        subScreen = 1;
                    } else if (isJustPressed(65536)) {
                        subScreen = 1;
                        startSound(3);
                    }
                } else {
                    // Browsing skips entries whose slotCounts value is 0. The loop ends only
                    // if at least one entry is nonzero.
                    int prev = cursor;
                    if (isJustPressed(4112)) {
                        do {
                            cursor--;
                            if (cursor < 0) {
                                cursor = itemTable.length - 1;
                            }
                        } while (slotCounts[cursor] == 0);
                        if (cursor != prev) {
                            // Entry (33,0,4) gets +3 when moving back and -3 when moving forward.
                            setEntryValue(33, 0, 4, 3);
                            startSound(-1);
                        }
                    } else if (isJustPressed(8256)) {
                        do {
                            cursor++;
                            if (cursor > itemTable.length - 1) {
                                cursor = 0;
                            }
                        } while (slotCounts[cursor] == 0);
                        if (cursor != prev) {
                            setEntryValue(33, 0, 4, -3);
                            startSound(-1);
                        }
                    } else if (isJustPressed(49184)) {
                        // The checks run in order: slot 210 below price shows message 1354, and a
                        // count already at column 6 shows message 1355. Only when neither applies
                        // does the confirm dialog (subScreen 2) open.
                        if (getEntryValue(33, 0, 5) == 1) {
                            if (variables[cursor + 0xe6] > 0) {
                                subScreen = 2;
                            }
                        } else if (variables[210] < price) {
                            subScreen = 21;
                            setEntryValue(54, 2, 1, 1354);
                        } else if (variables[cursor + 0xe6] >= itemTable[cursor][6]) {
                            subScreen = 21;
                            setEntryValue(54, 2, 1, 1355);
                        } else {
                            subScreen = 2;
                        }
                        shopConfirmChoice = 0;
                        startSound(3);
                    } else if (isJustPressed(65536)) {
                        screenState = 2;
                        subScreen = 0;
                        startSound(-1);
                    }
                }
                drawBottomLabels(screen, 1077, 1061);
                break;
            }
            case 3:
            case 17: {
                // do nothing
                break;
            }
            case 5: {
                drawCommandList(screen, 10);
                if (isJustPressed(49184) && overlayFrames > 10L) {
                    // && binds tighter than ||. With flag bit 2 set, activeItem must be
                    // non-negative; without it, selectedItemId must be.
                    if (activeItem >= 0 && (shownItemFlags & 2) != 0 || selectedItemId >= 0 && (shownItemFlags & 2) == 0) {
                        subScreen = 6;
                        cursor = 1;
                        if ((shownItemFlags & 2) != 0) {
                            textScrollStart = System.currentTimeMillis();
                            textScrollPhase = 0;
                            wrapText(getString(1063), 94, 0);
                            setEntryValue(16, 2, 1, 1063);
                        } else {
                            textScrollStart = System.currentTimeMillis();
                            textScrollPhase = 0;
                            wrapText(getString(1126), 94, 0);
                            setEntryValue(16, 2, 1, 1126);
                        }
                    } else {
                        screenState = 2;
                        subScreen = 0;
                        // Pre-increment: the old slot-255 value is pushed before being
                        // overwritten, truncated to a byte, and index 0 of historyStack is never
                        // written by these pushes. Here confirm stores 0 and cancel stores 1.
                        historyStack[++historyTop] = (byte) variables[255];
                        variables[255] = 0;
                        if (dialogActor != null) {
                            dialogActor.onMessage(player, 1, 0, 0, 0);
                        }

                        clearKeyState(-1, 0);
                    }
                    startSound(3);
                } else if (isJustPressed(65536)) {
                    screenState = 2;
                    subScreen = 0;
                    startSound(3);
                    historyStack[++historyTop] = (byte) variables[255];
                    variables[255] = 1;
                    if (dialogActor != null) {
                        dialogActor.onMessage(player, 1, 0, 0, 0);
                    }
                }
                break;
            }
            case 6:
            case 14: {
                // Both direction groups toggle cursor between 0 and 1. The cancel key does not
                // close the dialog; it moves the cursor to 1.
                if (isJustPressed(5140)) {
                    cursor++;
                    if (cursor >= 2) {
                        cursor = 0;
                    }
                } else if (isJustPressed(10560)) {
                    cursor++;
                    cursor %= 2;
                } else if (isJustPressed(65536)) {
                    cursor = 1;
                }
                // Highlight position is 35 for cursor 0 and 75 for cursor 1.
                setEntryValue(16, 5, 4, 35 + cursor * 40);
                drawCommandList(screen, 16);
                if (isJustPressed(49184) && overlayFrames > 10L) {
                    if (cursor == 1) {
                        if (6 == subScreen) {
                            historyStack[++historyTop] = (byte) variables[255];
                            variables[255] = 1;
                            if (dialogActor != null) {
                                dialogActor.onMessage(player, 1, 0, 0, 0);
                            }
                        } else {
                            // Only subScreen 14 with choice 1 resets the player and moves it by
                            // 2048 on both axes.
                            player.reset();
                            player.setPosition(player.offsetX(2048), player.offsetY(2048));
                        }
                        screenState = 2;
                        subScreen = 0;
                        startSound(3);
                        break;
                    }
                    if (6 == subScreen) {
                        historyStack[++historyTop] = (byte) variables[255];
                        variables[255] = 0;
                        if (dialogActor != null) {
                            dialogActor.onMessage(player, 1, 0, 0, 0);
                        }
                    } else {
                        selectedItemId = -1;
                        softkeyListId = -1;
                        selectedItemName = null;
                    }
                    screenState = 2;
                    subScreen = 0;
                    startSound(3);
                }
                break;
            }
            case 7: {
                drawCommandList(screen, 12);
                if (isAnyKeyJustPressed() && overlayFrames > 10L) {
                    screenState = 2;
                    subScreen = 0;
                    startSound(3);
                    if (dialogActor != null) {
                        dialogActor.onMessage(player, 1, 0, 0, 0);
                    }

                    clearKeyState(-1, 0);
                }
                break;
            }
            case 8: {
                // do nothing
                break;
            }
            case 9: {
                drawCommandList(screen, 13);
                if (isAnyKeyJustPressed() && overlayFrames > 10L) {
                    screenState = 2;
                    subScreen = 0;
                    startSound(3);
                    // activeItem is sent to the player before it is cleared, so this call must
                    // stay above the reset.
                    player.onMessage(null, 21, 0, 0, activeItem);
                    promptListId = -1;
                    activeItem = -1;
                    activeItemName = null;
                    player.refreshEquipment();
                }
                break;
            }
            case 10: {
                // The stored level minus one offsets the text ids, for example level 1 uses 1426
                // or 1421. Only stat slots 212 and 211 set the texts; any other index draws with
                // whatever entries are already there.
                int level = variables[Player.lastStatIndex] - 1;
                if (Player.lastStatIndex == 212) {
                    setEntryValue(8, 5, 1, 65280);
                    setEntryValue(8, 5, 2, 29439);
                    setEntryValue(17, 11, 1, 1127);
                    setEntryValue(17, 13, 1, 1426 + level);
                    setEntryValue(17, 14, 1, 1128);
                    setEntryValue(17, 15, 1, 1088);
                } else if (Player.lastStatIndex == 211) {
                    setEntryValue(8, 5, 1, 65535);
                    setEntryValue(8, 5, 2, 16962);
                    setEntryValue(17, 11, 1, 1130);
                    setEntryValue(17, 13, 1, 1421 + level);
                    setEntryValue(17, 14, 1, 1129);
                    setEntryValue(17, 15, 1, 1434);
                }
                drawCommandList(screen, 17);
                // The values set above apply to list 17 only; they are restored right after
                // drawing it.
                setEntryValue(8, 5, 1, 65334);
                setEntryValue(8, 5, 2, 10518);
                if (isJustPressed(49184) && overlayFrames > 20L) {
                    Player.lastStatIndex = 0;
                    screenState = 2;
                    subScreen = 0;
                    startSound(3);
                }
                break;
            }
            case 11: {
                drawCommandList(screen, 11);
                if (isAnyKeyJustPressed() && overlayFrames > 10L) {
                    screenState = 2;
                    subScreen = 0;
                    startSound(3);
                    historyStack[++historyTop] = (byte) variables[255];
                    variables[255] = 0;
                    if (dialogActor != null) {
                        dialogActor.onMessage(player, 1, 0, 0, 0);
                    }

                    clearKeyState(-1, 0);
                }
                break;
            }
            case 12: {
                if (player.health <= 0) {
                    screenState = 2;
                    subScreen = 0;
                } else {
                    // Refreshes slotCounts from slots 230.. before the browse loops read it,
                    // so they see current counts. Mode 2 is written into (33,0,5).
                    System.arraycopy(variables, 230, slotCounts, 0, slotCounts.length);
                    setEntryValue(33, 0, 5, 2);
                    hudValues[stackTop++] = itemTable[cursor][7];
                    hudValues[stackTop++] = itemTable[cursor][0];
                    hudValues[stackTop++] = itemTable[cursor][6];
                    hudValues[stackTop++] = variables[cursor + 0xe6];
                    drawCommandList(screen, 33);
                    drawBottomLabels(screen, 1077, 1061);
                    // Input is read only while entry (33,0,4) is 0; each move sets it to 3 or -3.
                    if (getEntryValue(33, 0, 4) == 0) {
                        if (isHeldOrActive(4112)) {
                            int prev = cursor;
                            do {
                                cursor--;
                                if (cursor < 0) {
                                    cursor = itemTable.length - 1;
                                }
                            } while (slotCounts[cursor] <= 0);
                            if (cursor != prev) {
                                setEntryValue(33, 0, 4, 3);
                                startSound(-1);
                            }
                        } else if (isHeldOrActive(8256)) {
                            int prev = cursor;
                            do {
                                cursor++;
                                if (cursor > itemTable.length - 1) {
                                    cursor = 0;
                                }
                            } while (slotCounts[cursor] <= 0);
                            if (cursor != prev) {
                                setEntryValue(33, 0, 4, -3);
                                startSound(-1);
                            }
                        } else if (isJustPressed(49184)) {
                            Player.lastItemSlot = 230 + cursor;
                            // slot equals cursor. Columns 3 and 4 are applied to slots 201 and 202
                            // only when positive.
                            int slot = Player.lastItemSlot - 230;
                            int healthAmount = itemTable[slot][3];
                            int ammoAmount = itemTable[slot][4];
                            if (healthAmount > 0) {
                                player.onMessage(player, 23, 201, 0, healthAmount);
                            }
                            if (ammoAmount > 0) {
                                player.onMessage(player, 23, 202, 0, ammoAmount);
                            }
                            Player.usedItem = slot;
                            switch (slot) {
                                default:
                                    Player.itemStartTick = -1;
                                    break;

                                // Only items 4 to 7 carry gameTicks in itemStartTick; all other
                                // items store -1.
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    Player.itemStartTick = gameTicks;
                                    break;
                            }
                            variables[Player.lastItemSlot]--;
                            // When the used item runs out, search forward from the next slot
                            // through 237, then wrap to 230. The used slot is reached last and is
                            // already empty, so lastItemSlot stays -1 when no item is left.
                            if (variables[Player.lastItemSlot] <= 0) {
                                int searchSlot = Player.lastItemSlot;
                                Player.lastItemSlot = -1;
                                if (searchSlot < 0) {
                                    searchSlot = 230;
                                }
                                int usedSlot = searchSlot;
                                do {
                                    searchSlot++;
                                    if (searchSlot > 237) {
                                        searchSlot = 230;
                                    }
                                    if (searchSlot < 230) {
                                        searchSlot = 237;
                                    }
                                    if (variables[searchSlot] > 0) {
                                        Player.lastItemSlot = searchSlot;
                                        break;
                                    }
                                } while (searchSlot != usedSlot);
                            }
                            player.effectActor = createActor(14, 18, player.posX, player.posY);
                            player.effectActor.setAnimation(itemTable[slot][1]);
                            removeEntity(player.effectActor);
                            player.updateAction(132);
                            screenState = 2;
                            subScreen = 0;
                            startSound(-1);
                        } else if (isJustPressed(65544)) {
                            Player.lastItemSlot = 230 + cursor;
                            screenState = 2;
                            subScreen = 0;
                        }
                    }
                }
                break;
            }
            case 13: {
                // groupPalettes is static and shared, so it is set to the player's table before each
                // draw that needs it.
                Frame.groupPalettes = player.groupPalettes;
                drawCommandList(screen, 46);
                drawCommandList(screen, 39);
                drawBottomLabels(screen, 1058, 1061);
                if (isJustPressed(65536)) {
                    screenState = 2;
                    subScreen = 0;
                }
                break;
            }
            case 15:
            case 19: {
                // do nothing
                break;
            }
            case 16: {
                // do nothing
                break;
            }
            case 20: {
                screen.setClip(0, 0, 128, 149);
                screen.drawImage(hudImage, 0, 0, 0);
                screen.setColor(0);
                if (actionType == 6) {
                    screen.fillRect(0, 48, 128, 101);
                } else {
                    screen.fillRect(0, 29, 128, 120);
                }
                String title = getString(1353);
                int charBudget = (int) overlayFrames;
                int length = title.length();
                drawText(graphics, title, 64, 50, 17, 1, 0);
                // Per-character glyph lookups; their results are not used.
                for (int i = 0; i < length; i++) {
                    char ch = title.charAt(i);
                    if (ch != ' ' && (ch < '!' || ch >= '\u007f')) {
                        "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u2190\u2191\u2192\u2193\u2640\u2642"
                                .indexOf(ch);
                    }
                    if (charBudget == 1) {
                        title.charAt(i);
                    }
                    charBudget -= 2;
                }
                Frame sprite = sprites[0];
                Frame.groupPalettes = player.groupPalettes;
                // The modulo against the tile count makes the animation loop as overlayFrames grows.
                sprite.drawEntry(graphics, 198, (int) (overlayFrames % sprite.getEntryCount(198)), 64, 110, 0, 0, 0);
                // After 30 frames, go to the stat screen if a stat was recorded, otherwise close.
                // Either way, bit value 8 of the player flags is cleared.
                if (overlayFrames > 30L) {
                    if (Player.lastStatIndex > 0) {
                        openOverlay(10);
                    } else {
                        screenState = 2;
                        subScreen = 0;
                    }
                    player.flags &= ~8;
                }
                break;
            }
            case 22: {
                // do nothing
                break;
            }

            case 23: {
                graphics.setColor(0);
                screen.fillRect(0, 0, 128, 149);
                setEntryValue(53, 1, 1, 1386);
                // Copies the y of row 2+choiceIndex into the highlight. choiceIndex 0 is the
                // accepting choice; the title menu sets it to 1 before entering these dialogs.
                setEntryValue(53, 4, 5, getEntryValue(53, 2 + choiceIndex, 3));
                drawCommandList(screen, 53);
                drawBottomLabels(screen, 1077, 1058);
                if (isJustPressed(3332)) {
                    choiceIndex++;
                    choiceIndex %= 2;
                } else if (isJustPressed(49184)) {
                    if (choiceIndex == 0) {
                        screenState = 16;
                    } else {
                        openOverlay(0);
                    }
                }
                break;
            }

            case 24: {
                graphics.setColor(0);
                screen.fillRect(0, 0, 128, 149);
                setEntryValue(53, 1, 1, 1387);
                setEntryValue(53, 4, 5, getEntryValue(53, 2 + choiceIndex, 3));
                drawCommandList(screen, 53);
                drawBottomLabels(screen, 1077, 1058);
                if (isJustPressed(3332)) {
                    choiceIndex++;
                    choiceIndex %= 2;
                } else if (isJustPressed(49184)) {
                    if (choiceIndex == 0) {
                        // Accepting here resets the level, reloads splash and sound, then returns
                        // to the title state with cursor on 1.
                        resetLevel();
                        loadSplash();
                        loadExtraSound();
                        startSound(6);
                        screenState = 0;
                        subScreen = 0;
                        cursor = 1;
                    } else {
                        openOverlay(0);
                    }
                }
                break;
            }

            case 25: {
                graphics.setColor(0);
                screen.fillRect(0, 0, 128, 149);
                setEntryValue(53, 1, 1, 1388);
                setEntryValue(53, 4, 5, getEntryValue(53, 2 + choiceIndex, 3));
                drawCommandList(screen, 53);
                drawBottomLabels(screen, 1077, 1058);
                if (isJustPressed(3332)) {
                    choiceIndex++;
                    choiceIndex %= 2;
                } else if (isJustPressed(49184)) {
                    if (choiceIndex == 0) {
                        screenState = 9;
                    } else {
                        openOverlay(0);
                    }
                }
                break;
            }

            case 28: {
                drawHelpPages(graphics);
                break;
            }


            default: {
                graphics.setColor(0);
                screen.fillRect(0, 0, 128, 149);
                drawText(screen, getString(1006), 64, 19, 0x11, 0, 1);
                for (int i = 0; i < pauseMenuItems.length; i++) {
                    boolean highlighted = i == pauseMenuCursor;
                    // Items are spaced 15 apart starting at y 44 (74 - 30), so six items end at y
                    // 119.
                    drawText(screen, getString(pauseMenuItems[i]), 64, 74 + i * 15 - 30, 0x11, 0, highlighted ? 1 : 0);
                }
                if (isJustPressed(49184)) {
                    switch (pauseMenuItems[pauseMenuCursor]) {
                        case MENU_QUIT_TO_TITLE_ID:
                            subScreen = 24;
                            choiceIndex = 1;
                            break;

                        case MENU_LOAD_GAME_ID:
                            subScreen = 25;
                            choiceIndex = 1;
                            break;

                        case MENU_EXIT_ID:
                            subScreen = 23;
                            choiceIndex = 1;
                            break;

                        case MENU_RESUME_ID:
                            screenState = 2;
                            // Besides closing, phase 4 also opens the new-game confirmation.
                            if (phase == 4) {
                                startSound(-1);
                                subScreen = 24;
                                choiceIndex = 1;
                            }
                            break;

                        case MENU_SOUND_TOGGLE_ID:
                            // Sound is stopped only when turning it off. The item id is swapped in
                            // both menus so the next press reaches the opposite case.
                            stopSound();
                            musicOn = false;
                            pauseMenuItems[3] = 1009;
                            mainMenuItems[3] = 1009;
                            break;

                        case 1009:
                            musicOn = true;
                            pauseMenuItems[3] = MENU_SOUND_TOGGLE_ID;
                            mainMenuItems[3] = MENU_SOUND_TOGGLE_ID;
                            break;

                        case 1134:
                            subScreen = 13;
                            break;

                        case 1275:
                            subScreen = 28;
                            choiceIndex = 0;
                            break;
                    }
                    startSound(3);
                } else if (isJustPressed(1028)) {
                    pauseMenuCursor--;
                    if (pauseMenuCursor < 0) {
                        pauseMenuCursor = pauseMenuItems.length - 1;
                    }
                    startSound(-1);
                } else if (isJustPressed(2304)) {
                    pauseMenuCursor++;
                    pauseMenuCursor = pauseMenuCursor % pauseMenuItems.length;
                    startSound(-1);
                }
                drawBottomLabels(screen, 1077, 1058);
                break;
            }
        }
    }

    /**
     * A type 6 command with a real target first cancels earlier type 6 commands for that target,
     * so each target holds at most one. A value of -1 only prints a stack trace; the command is
     * still queued.
     */
    public static void enqueueCommand(int type, int target, int value, int first, int second, int third, int fourth) {
        if (type == 6) {
            if (value == -1) {
                new Exception().printStackTrace();
            }
        }
        if (type == 6 && target != -1) {
            cancelCommands(target, 6);
        }
        if (commandCount < 20) {
            commandTable[commandCount][0] = type;
            commandTable[commandCount][1] = target;
            commandTable[commandCount][2] = value;
            commandTable[commandCount][3] = first;
            commandTable[commandCount][4] = second;
            commandTable[commandCount][5] = third;
            commandTable[commandCount][6] = fourth;
            commandCount++;
        }
    }

    /**
     * Removes by moving the last row into idx, so queue order is not kept. It returns idx - 1 when
     * a row was moved, so the caller's loop checks the moved row next. Types 5 and 6 use their
     * value as a labelCache index, which must be 0..19.
     */
    private static int removeCommand(int idx) {
        if (commandTable[idx][0] == 5 || commandTable[idx][0] == 6) {
            int textId = commandTable[idx][2];
            labelCache[textId] = null;
        }
        commandCount--;
        if (idx < commandCount) {
            System.arraycopy(commandTable[commandCount], 0, commandTable[idx], 0, commandTable[commandCount].length);
            idx--;
        }
        return idx;
    }

    public static void cancelCommands(int target, int type) {
        // Uses removeCommand's returned index so no row is skipped after a removal. A type of -1
        // removes every command for the target.
        for (int i = 0; i < commandCount; i++) {
            if (commandTable[i][1] == target) {
                if (type == -1 || type == commandTable[i][0]) {
                    i = removeCommand(i);
                }
            }
        }
    }

    /**
     * The game's canvas.
     */

    /**
     * Draws the queued effects of one owner, or advances all effects when
     * {@code ownerId} is -1.
     */
    static void updateEffects(int ownerId) {
        int value;
        if (commandCount > 0) {
            for (int i = 0; i < commandCount; ++i) {
                // An ownerId of -1 advances every queued effect. Any other id draws only that
                // owner's effects. Removal happens only on the advance pass.
                if (ownerId == -1 || commandTable[i][1] == ownerId) {
                    switch (commandTable[i][0]) {
                    case 1: {
                        value = commandTable[i][2];
                        Frame sprite = sprites[value];
                        // Frame index 4 can start negative to delay the effect. It is not drawn
                        // then but still advances.
                        if (commandTable[i][1] == ownerId && commandTable[i][4] >= 0) {
                            Entity entity = findEntity(ownerId);
                            int flags = 0;
                            // The owner's low two flag bits are passed to drawEntry, except for
                            // sprite 16, which always draws with no flags.
                            if (entity != null && value != 16) {
                                flags = entity.flags & 3;
                            }

                            sprite.drawEntry(graphics, commandTable[i][3], commandTable[i][4], commandTable[i][5], commandTable[i][6], flags, 0, 0);
                            if (value == 16 && commandTable[i][3] == 76) {
                                drawText(graphics, getString(1003), commandTable[i][5], commandTable[i][6] - 4, 1, 1, 1);
                            }
                        }

                        if (ownerId == -1) {
                            ++commandTable[i][4];
                            // The effect plays its animation once and is removed on reaching the
                            // frame count.
                            if (commandTable[i][4] >= sprite.getEntryCount(commandTable[i][3])) {
                                // The loop continues from the index removeCommand returns.
                                i = removeCommand(i);
                            }
                        }
                        break;
                    }
                    case 2:
                        if (commandTable[i][1] == ownerId) {
                            graphics.setColor(commandTable[i][2]);
                            graphics.drawLine(commandTable[i][3], commandTable[i][4], commandTable[i][5], commandTable[i][6]);
                        }

                        if (ownerId == -1) {
                            i = removeCommand(i);
                        }
                        break;
                    case 5:
                        if (commandTable[i][1] == ownerId) {
                            drawText(graphics, labelCache[commandTable[i][2]], commandTable[i][3], commandTable[i][4], 33, 0, commandTable[i][6]);
                        }

                        if (ownerId == -1) {
                            // It rises 3 pixels per advance. A lifetime of N in index 5 lasts N +
                            // 1 advances.
                            commandTable[i][4] -= 3;
                            --commandTable[i][5];
                            if (commandTable[i][5] < 0) {
                                i = removeCommand(i);
                            }
                        }
                        break;
                    case 6:
                        if (commandTable[i][1] == ownerId) {
                            int style = 0;
                            // Style 1 is used while more than 7 ticks of life remain.
                            if (commandTable[i][5] > 7) {
                                style = 1;
                            }

                            Entity entity;
                            if ((entity = findEntity(ownerId)) != null) {
                                // Entity positions are 8.8 fixed point. The subtraction binds
                                // before the shift, giving the pixel y of the entity's top.
                                drawText(graphics, labelCache[commandTable[i][2]], (entity.posX >> 8) + commandTable[i][3], (entity.posY - entity.height >> 8) + commandTable[i][4], 33, style, commandTable[i][6]);
                            }
                        }

                        if (ownerId == -1) {
                            commandTable[i][4] -= 2;
                            --commandTable[i][5];
                            if (commandTable[i][5] < 0) {
                                i = removeCommand(i);
                            }
                        }
                        break;
                    case 7: {
                        Entity entity;
                        if (commandTable[i][1] == ownerId && (entity = findEntity(ownerId)) != null) {
                            entity.getAdjustedBounds();
                            int centerX = (Entity.tmpBounds[0] + Entity.tmpBounds[2]) / 2 >> 8;
                            int topY = Entity.tmpBounds[1] >> 8;
                            String text = getString(commandTable[i][2]);
                            // The page advances every 25 draw passes, not advance passes: two
                            // lines per page, re-wrapped at width 80. The bubble is removed once
                            // the page reaches half of lineCount as left by wrapText.
                            if (++commandTable[i][4] > 24) {
                                commandTable[i][3] += 2;
                                commandTable[i][4] = 0;
                                wrapText(text, 80, 0);
                                if (commandTable[i][3] >= lineCount / 2) {
                                    i = removeCommand(i);
                                }
                                break;
                            } else {
                                byte boxType;
                                // Text wider than 35 pixels uses box 23. Shorter text uses box 35
                                // with entry 2 of list 5 moved to -17.
                                if ((value = measureText(text, 0, text.length(), 0)) > 35) {
                                    boxType = 23;
                                } else {
                                    boxType = 35;
                                }

                                // These three values are consumed by command 100 inside list 5, so
                                // push order must match that list's pairs.
                                hudValues[stackTop++] = boxType;
                                hudValues[stackTop++] = commandTable[i][3];
                                hudValues[stackTop++] = commandTable[i][2];
                                graphics.translate(centerX, topY);
                                if (value <= 35) {
                                    setEntryValue(5, 2, 3, -17);
                                }

                                drawCommandList(graphics, 5);
                                graphics.translate(-centerX, -topY);
                            }
                        }

                        if (ownerId == -1) {
                            if (--commandTable[i][5] < 0) {
                                i = removeCommand(i);
                            }
                        }
                        break;
                    }
                    case 8: {
                        value = commandTable[i][2];
                        Frame sprite = sprites[value];
                        if (commandTable[i][1] == ownerId && commandTable[i][4] >= 0) {
                            // Unlike case 1, the animation loops by modulo. The effect falls 2
                            // pixels per advance and is removed after 30.
                            sprite.drawEntry(graphics, commandTable[i][3], commandTable[i][4] % sprite.getEntryCount(commandTable[i][3]), commandTable[i][5], commandTable[i][6], 0, 0, 0);
                        }

                        if (ownerId == -1) {
                            ++commandTable[i][4];
                            commandTable[i][6] += 2;
                            if (commandTable[i][4] >= 30) {
                                i = removeCommand(i);
                            }
                        }
                        break;
                    }
                    case 9: {
                        Entity entity;
                        if (commandTable[i][1] == ownerId && (entity = findEntity(ownerId)) != null) {
                            value = (entity.posX >> 8) + commandTable[i][3];
                            int y = (entity.posY - entity.height >> 8) + commandTable[i][4];
                            graphics.translate(value, y);
                            // List 41 pops this value through its command 100.
                            hudValues[stackTop++] = commandTable[i][2];
                            drawCommandList(graphics, 41);
                            graphics.translate(-value, -y);
                        }

                        if (ownerId == -1) {
                            if (--commandTable[i][5] < 0) {
                                i = removeCommand(i);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Runs one draw command list. Each entry is its length followed by the
     * command type and its parameters.
     */
    private static void drawCommandList(Graphics g, int listIndex) {
        int offsetX = 0;
        int offsetY = 0;
        // The list starts with its entry count. Each entry is its length L, then the type and
        // parameters, and the next entry starts L + 1 shorts later.
        int pos = commandOffsets[listIndex] + 1;
        if (listIndex >= 0 && listIndex <= commandOffsets.length - 1 && commandOffsets[listIndex] >= 0 && commandOffsets[listIndex] <= drawCommands.length - 1) {
            for (int entry = 0; entry < drawCommands[commandOffsets[listIndex]]; ++entry) {
                switch(drawCommands[pos + 1]) {
                case 1:
                    // The low half is masked so a negative short does not sign-extend over the
                    // high half. For example, 0x00FF and 0x8000 give 0xFF8000.
                    g.setColor(drawCommands[pos + 1 + 1] << 16 | drawCommands[pos + 1 + 2] & '\uffff');
                    break;
                case 2:
                    g.drawLine(drawCommands[pos + 1 + 1], drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4]);
                    break;
                case 3:
                case 15:
                    g.drawRect(drawCommands[pos + 1 + 1], drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4]);
                    break;
                case 4:
                    g.fillRect(drawCommands[pos + 1 + 1], drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4]);
                    break;
                case 5:
                    g.fillTriangle(drawCommands[pos + 1 + 1], drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6]);
                    break;
                case 6:
                case 14:
                case 16: {
                    String text = getString(drawCommands[pos + 1 + 1]);
                    drawText(g, text, drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6]);
                    break;
                }
                case 7:
                    try {
                        if (drawCommands[pos + 1 + 2] >= 0) {
                            int frames = sprites[drawCommands[pos + 1 + 1]].getEntryCount(drawCommands[pos + 1 + 2]);
                            sprites[drawCommands[pos + 1 + 1]].drawEntry(g, drawCommands[pos + 1 + 2], animTick % frames, drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6], 0, 0);
                        }
                    } catch (ArrayIndexOutOfBoundsException ignored) {
                    }
                    break;
                case 8:
                    g.setClip(drawCommands[pos + 1 + 1], drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4]);
                    break;
                case 9: {
                    // Ring of the active slots around a center, with a cursor on top
                    int activeCount = 0;
                    int activeBefore = 0;

                    for (int slot = 0; slot < slotCounts.length; ++slot) {
                        if (slotCounts[slot] != 0) {
                            ++activeCount;
                            if (slot < cursor) {
                                ++activeBefore;
                            }
                        }
                    }

                    if (activeCount != 0) {
                        int step = 360 / activeCount;
                        // Starting at 90 plus one step per active slot before cursor puts
                        // that slot at 90 degrees, under the cursor. With 4 active slots and 2
                        // before it: step 90, start 270, slots at 270, 180, 90 and 0.
                        int angle = 90 + activeBefore * step;
                        short spin;
                        // A nonzero spin counts one step toward zero on every draw and is written
                        // back into drawCommands, so the ring turns into place over that many
                        // frames. Parameter 6 sets how far each remaining step rotates.
                        if ((spin = drawCommands[pos + 1 + 4]) != 0) {
                            int remaining = spin - (spin > 0 ? 1 : -1);
                            angle += step * remaining / drawCommands[pos + 1 + 6];
                            drawCommands[pos + 1 + 4] = (short) remaining;
                        }

                        short centerX = drawCommands[pos + 1 + 1];
                        short centerY = drawCommands[pos + 1 + 2];
                        short radius = drawCommands[pos + 1 + 3];
                        Frame icons = sprites[18];

                        for (int slot = 0; slot < slotCounts.length; ++slot) {
                            if (slotCounts[slot] != 0) {
                                int x = centerX + (radius * sinCos(angle, false) >> 8);
                                int y = centerY + (radius * sinCos(angle, true) >> 8);
                                icons.drawEntry(g, itemTable[slot][1], 0, x, y, 0, 0, 0);
                                angle -= step;
                            }
                        }

                        int cursorX = centerX + (radius * sinCos(90, false) >> 8);
                        int cursorY = centerY + (radius * sinCos(90, true) >> 8);
                        int frames = sprites[16].getEntryCount(25);
                        // The cursor animates only when more than one slot is active.
                        sprites[16].drawEntry(g, 25, activeCount > 1 ? gameTicks % frames : 0, cursorX, cursorY, 0, 0, 0);
                    }
                    break;
                }
                case 10: {
                    String text = Integer.toString(drawCommands[pos + 1 + 1]);
                    drawText(g, text, drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6]);
                    break;
                }
                case 11: {
                    String text = String.valueOf((char)drawCommands[pos + 1 + 1]);
                    drawText(g, text, drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6]);
                    break;
                }
                case 12:
                    drawWrappedText(g, getString(drawCommands[pos + 1 + 1]), drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6], drawCommands[pos + 1 + 7], drawCommands[pos + 1 + 8], drawCommands[pos + 1 + 9]);
                    break;
                case 13: {
                    // Number drawn with the small digit sprites
                    String digits = Integer.toString(drawCommands[pos + 1 + 1]);
                    int x = drawCommands[pos + 1 + 2];
                    short y = drawCommands[pos + 1 + 3];
                    short align;
                    // Flag 8 right-aligns: digits are 4 pixels wide, so x moves left by 4 per
                    // digit.
                    if (((align = drawCommands[pos + 1 + 4]) & 8) != 0) {
                        x -= digits.length() << 2;
                    }

                    for (int c = 0; c < digits.length(); ++c) {
                        // Subtracting 48 maps '0'..'9' to 0..9, and sprite entries for digits
                        // start at 7.
                        int digit = digits.charAt(c) - 48;
                        sprites[19].drawEntry(g, digit + 7, 0, x, y, 0, 0, 0);
                        x += 4;
                    }
                    break;
                }
                case 100: {
                    // The entry length counts the type plus two shorts per (target, field) pair,
                    // so length 7 means 3 pairs. Nothing is popped unless the stack holds at least
                    // that many values.
                    int pairs = (drawCommands[pos] - 1) / 2;
                    if (stackTop >= pairs) {
                        for (int k = 1; k < drawCommands[pos]; k += 2) {
                            int target = drawCommands[pos + 1 + k];
                            int field = drawCommands[pos + 1 + k + 1];
                            // Targets are relative to this entry's index within the list.
                            target += entry;
                            // Pops are in reverse push order. Case 7 of updateEffects pushes box
                            // type, page and string id, so the first pair receives the string id.
                            setEntryValue(listIndex, target, field, hudValues[--stackTop]);
                        }
                    }
                    break;
                }
                case 17:
                    g.translate(drawCommands[pos + 1 + 1], drawCommands[pos + 1 + 2]);
                    offsetX += drawCommands[pos + 1 + 1];
                    offsetY += drawCommands[pos + 1 + 2];
                    break;
                case 18: {
                    String text = Integer.toString(variables[drawCommands[pos + 1 + 1]]);
                    drawText(g, text, drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6]);
                    break;
                }
                case 19:
                    drawCommandList(g, drawCommands[pos + 1 + 1]);
                    break;
                case 20: {
                    // Parameter 5 is a percentage of parameter 3. For example, 25 of 64 gives a
                    // 16-pixel bar.
                    int width = drawCommands[pos + 1 + 5] * drawCommands[pos + 1 + 3] / 100;
                    g.fillRect(drawCommands[pos + 1 + 1], drawCommands[pos + 1 + 2], width, drawCommands[pos + 1 + 4]);
                    break;
                }
                case 21:
                case 23: {
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    if (drawCommands[pos + 1] == 21) {
                        int width = drawCommands[pos + 1 + 9] * drawCommands[pos + 1 + 7] / 100;
                        // A positive value never clips to zero width. For example, 1 percent of 50
                        // still shows one pixel.
                        if (width <= 0 && drawCommands[pos + 1 + 9] > 0) {
                            width = 1;
                        }

                        g.setClip(drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6], width, drawCommands[pos + 1 + 8]);
                        int frames = sprites[drawCommands[pos + 1 + 1]].getEntryCount(drawCommands[pos + 1 + 2]);
                        sprites[drawCommands[pos + 1 + 1]].drawEntry(g, drawCommands[pos + 1 + 2], gameTicks % frames, drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], 0, 0, 0);
                    } else {
                        // Scrolling text ticker
                        g.setClip(drawCommands[pos + 1 + 2], clipY, 128 - drawCommands[pos + 1 + 2] - 14, clipHeight);
                        int textEnd;
                        // Parameter 8 is the scroll offset and parameter 7 a pause countdown. Once
                        // the text has moved fully left of the clip start, the offset jumps
                        // forward and the pause restarts at 120.
                        if ((textEnd = drawText(g, getString(drawCommands[pos + 1 + 1]), drawCommands[pos + 1 + 2] + drawCommands[pos + 1 + 8], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6])) < drawCommands[pos + 1 + 2]) {
                            drawCommands[pos + 1 + 8] = (short)(textEnd + 64);
                            drawCommands[pos + 1 + 7] = 120;
                        }

                        // While scrolling, a second copy follows 64 pixels behind, so the ticker
                        // wraps without a gap.
                        if (drawCommands[pos + 1 + 8] < 0 && textEnd < drawCommands[pos + 1 + 2] + 64) {
                            drawText(g, getString(drawCommands[pos + 1 + 1]), drawCommands[pos + 1 + 2] + textEnd + 64, drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6]);
                        }

                        // At offset 0, text ending before x 114 stays still. Longer text waits out
                        // the pause, then starts scrolling.
                        if (drawCommands[pos + 1 + 8] == 0) {
                            if (textEnd >= 114) {
                                --drawCommands[pos + 1 + 7];
                                if (drawCommands[pos + 1 + 7] < 0) {
                                    drawCommands[pos + 1 + 8]--;
                                }
                            }
                        } else {
                            drawCommands[pos + 1 + 8]--;
                        }
                    }

                    // The caller's clip is restored, so the clip set by 21 or 23 never leaks into
                    // later entries.
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
                case 22: {
                    String text = getString(variables[drawCommands[pos + 1 + 1]]);
                    drawWrappedText(g, text, drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6], drawCommands[pos + 1 + 7], drawCommands[pos + 1 + 8], drawCommands[pos + 1 + 9]);
                    break;
                }
                case 25:
                    // Text of up to 6 lines, counted by the last wrap, is drawn in place without
                    // scrolling.
                    if (lineCount > 6) {
                        // Long text scrolls up through a clipped window
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        g.setClip(clipX, 56, clipWidth, 29);
                        long now = System.currentTimeMillis();
                        // Elapsed time is counted in tenths of a second, and the text rises one
                        // pixel per tenth from y 88.
                        int elapsed = (int)(now - textScrollStart) / 100;
                        // State 0 draws at most 3 lines at the fixed y until the rising position
                        // reaches it. State 1 then draws the full text at the rising position.
                        switch(textScrollPhase) {
                        case 0:
                            if (88 - elapsed <= drawCommands[pos + 1 + 3]) {
                                textScrollPhase = 1;
                            }

                            drawWrappedText(g, getString(drawCommands[pos + 1 + 1]), drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6], drawCommands[pos + 1 + 7], drawCommands[pos + 1 + 8], 3);
                            break;
                        case 1:
                            drawWrappedText(g, getString(drawCommands[pos + 1 + 1]), drawCommands[pos + 1 + 2], 88 - elapsed, drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6], drawCommands[pos + 1 + 7], drawCommands[pos + 1 + 8], drawCommands[pos + 1 + 9]);
                            break;
                        default:
                            break;
                        }

                        // The cycle restarts once the text has risen past the 56-pixel window top.
                        // For example, 10 lines restart after 77 tenths. textScrollPhase stays 1, so
                        // later cycles scroll from y 88 without the fixed phase.
                        if (elapsed > lineCount / 2 * 9 + 88 - 56) {
                            textScrollStart = System.currentTimeMillis();
                        }

                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    } else {
                        drawWrappedText(g, getString(drawCommands[pos + 1 + 1]), drawCommands[pos + 1 + 2], drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], drawCommands[pos + 1 + 5], drawCommands[pos + 1 + 6], drawCommands[pos + 1 + 7], drawCommands[pos + 1 + 8], drawCommands[pos + 1 + 9]);
                    }
                    break;
                default:
                    break;
                }

                // Skipping by the stored length keeps the walk aligned even for unknown types,
                // which draw nothing.
                pos += drawCommands[pos] + 1;
            }

            // Only translations made by command 17 of this list are undone. Nested lists run by
            // command 19 undo their own.
            if (offsetX != 0 || offsetY != 0) {
                g.translate(-offsetX, -offsetY);
            }

        }
    }

    /**
     * Translation is undone after the list, so callers keep their origin.
     */
    private static void drawTranslated(Graphics g, int listIndex, int x, int y) {
        g.translate(x, y);
        drawCommandList(g, listIndex);
        g.translate(-x, -y);
    }

    private static void readStringTable(DataInputStream stream, boolean primary) {
        try {
            short count = readShort(stream);
            byte[][] entries = new byte[count][];

            for (int i = 0; i < count; ++i) {
                // Each entry is prefixed by its unsigned 16-bit length.
                int length = stream.readUnsignedShort();
                entries[i] = readBytes(stream, length);
            }

            // The label cache is sized to the table. Tables are replaced only after every entry
            // has been read, so a failed read leaves the previous tables in place.
            if (primary) {
                levelStringData = entries;
                levelStringCache = new String[count];
            } else {
                extraStringData = entries;
                extraStringCache = new String[count];
            }
        } catch (Exception ignored) {
        }
    }


    // Runs one step of level loading; the step counter advances by two per call.
    private static void loadLevelStep() {
        System.gc();
        try {
            // Values 17 to 79 stream sprite records, and each other even value is one fixed step
            // below. Streaming starts at 18, after case 16. Each record advances the counter by
            // one net: the decrement here, then the two added at the end. So at most 62 records
            // are read before the counter reaches 80, and loading then moves on to case 82 even
            // without an end marker.
            if (loadStep > 16 && loadStep < 80) {
                loadStep--;
                // Case 16 closes the level stream, so the first streaming call opens "/sprites"
                // here. Later calls continue the same stream.
                if (dataStream == null) {
                    if (phase == 6 || phase == 7 || phase == 30)
                        neededSpriteMask |= 0x100000000L;
                    dataStream = new DataInputStream(openResource("/sprites"));
                }
                byte recordId;
                if ((recordId = dataStream.readByte()) >= 0) {
                    int recordLength;
                    if ((recordLength = dataStream.readInt()) > 0) {
                        // A record is loaded only when its bit in neededSpriteMask is set and its index
                        // fits the array. Java takes a long shift count mod 64, so an index of 64
                        // or more tests a wrapped bit. A slot whose flags are nonzero keeps its
                        // data and the record's bytes are skipped.
                        if ((neededSpriteMask & 1L << recordId) != 0L && recordId < sprites.length) {
                            // This dereferences the slot, which relies on case 0 having filled
                            // every null slot with a fresh Frame.
                            if (sprites[recordId].flags == 0)
                                sprites[recordId].loadFromStream(dataStream);
                            else
                                dataStream.skipBytes(recordLength);
                        } else {
                            if (recordId < sprites.length) {
                                if (sprites[recordId] != null) {
                                    sprites[recordId].reset();
                                    sprites[recordId].images = null;
                                }
                                sprites[recordId] = null;
                            } else
                                loadStep--;
                            dataStream.skipBytes(recordLength);
                        }
                        System.gc();
                    } else if (recordLength == 0)
                        sprites[recordId] = sprites[0];
                } else if (recordId <= -2) {
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    dataStream = new DataInputStream(openResource(new StringBuffer().append("/sprites").append(-recordId).toString()));
                } else {
                    // This is the end marker. Setting 80 makes the closing += 2 land exactly on
                    // case 82.
                    loadStep = 80;
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    Frame.initCache(0, 190);
                }
            } else
                switch (loadStep) {
                    case 0: {
                        stopSound();
                        stopSound();
                        sounds[sounds.length - 1] = null;
                        splashImage = null;
                        resetLevel();
                        // resetLevel leaves most slots null. Refilling them lets the streaming
                        // step test and load any slot without a null check.
                        for (int i = 0; i < sprites.length; i++)
                            if (sprites[i] == null)
                                sprites[i] = new Frame(i);
                        break;
                    }

                    case 2: {
                        splashImage = null;
                        System.gc();
                        if (levelOrderIndex == 0) {
                            loadStep = 0;
                            while (loadStep < 100) loadStartupStep();
                            loadStep = 2;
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
                            int recordLength = dataStream.readInt();
                            dataStream.skipBytes(recordLength);
                        }
                        // This discards the record length. Cases 4 to 14 then read the record's
                        // fields one per call, so their order must match the file.
                        dataStream.readInt();
                        break;
                    }

                    case 4: {
                        int blockLength = dataStream.readInt();
                        randomInRange(0, 2);
                        loadLevel(dataStream, blockLength);
                        break;
                    }

                    case 6: {
                        int blockLength = dataStream.readInt();
                        loadLevelScripts(readBytes(dataStream, blockLength));
                        break;
                    }

                    case 8:
                        readStringTable(dataStream, true);
                        break;

                    case 10: {
                        mapLayers = new byte[7][];
                        int mode = dataStream.readUnsignedByte();
                        DataInputStream source = dataStream;
                        // Mode 0 reads the block inline, and mode 2 reads it from the resource
                        // whose name comes next. The block holds width and height shorts, then
                        // length-prefixed byte arrays for slots 0, 3, 1, 4 and 6, with a path
                        // string after slots 3 and 4.
                        if (mode == 2) {
                            String path = dataStream.readUTF();
                            source = new DataInputStream(openResource(path));
                        }
                        if (mode == 0 || mode == 2) {
                            mapCols = readShort(source);
                            mapRows = readShort(source);
                            int layer0Length = source.readInt();
                            mapLayers[0] = readBytes(source, layer0Length);
                            int layer3Length = source.readInt();
                            mapLayers[3] = readBytes(source, layer3Length);
                            spritePathA = source.readUTF();
                            int layer1Length = source.readInt();
                            mapLayers[1] = readBytes(source, layer1Length);
                            int layer4Length = source.readInt();
                            mapLayers[4] = readBytes(source, layer4Length);
                            spritePathB = source.readUTF();
                            int layer6Length = source.readInt();
                            walkGrid = mapLayers[6] = readBytes(source, layer6Length);
                        }
                        if (mode == 2) {
                            source.close();
                        }
                        walkGrid = mapLayers[6];
                        firstTileLayer[0] = 0;
                        lastTileLayer[0] = 1;
                        cachedCols[0] = mapCols;
                        cachedRows[0] = mapRows;
                        break;
                    }

                    case 12: {
                        dataStream.readUnsignedByte();
                        break;
                    }

                    case 14:
                        altMapLayers = new byte[7][];
                        // A zero byte means no second layer set, so the backup frames and their
                        // keys are cleared.
                        if (dataStream.readUnsignedByte() != 0) {
                            int mode = dataStream.readUnsignedByte();
                            DataInputStream source = dataStream;
                            if (mode == 2) {
                                String path = dataStream.readUTF();
                                source = new DataInputStream(openResource(path));
                            }
                            if (mode == 0 || mode == 2) {
                                altMapCols = readShort(source);
                                altMapRows = readShort(source);
                                int layer0Length = source.readInt();
                                altMapLayers[0] = readBytes(source, layer0Length);
                                int layer3Length = source.readInt();
                                altMapLayers[3] = readBytes(source, layer3Length);
                                altSpritePathA = source.readUTF();
                                int layer1Length = source.readInt();
                                altMapLayers[1] = readBytes(source, layer1Length);
                                int layer4Length = source.readInt();
                                altMapLayers[4] = readBytes(source, layer4Length);
                                altSpritePathB = source.readUTF();
                                int layer6Length = source.readInt();
                                altMapLayers[6] = readBytes(source, layer6Length);
                            }
                            if (mode == 2) {
                                source.close();
                            }
                            altMapLayers[2] = mapLayers[2];
                            altMapLayers[5] = mapLayers[5];
                        } else {
                            altMapSprites[0] = null;
                            altMapSprites[1] = null;
                            altMapSprites[2] = null;
                            loadedAltSpritePathA = null;
                            loadedAltSpritePathB = null;
                        }
                        break;

                    case 16:
                        dataStream.close();
                        dataStream = null;
                        break;

                    case 82: {
                        // tilesetPaletteMasks is indexed by phase - 1, so phase must be at least 1. When
                        // the level index changes, the cached keys are cleared so cases 88 and 90
                        // load fresh frames.
                        if (tilesetPaletteMask != tilesetPaletteMasks[phase - 1]) {
                            loadedSpritePathA = null;
                            loadedSpritePathB = null;
                            sceneKeyC = null;
                            loadedAltSpritePathA = null;
                            loadedAltSpritePathB = null;
                        }
                        tilesetPaletteMask = tilesetPaletteMasks[phase - 1];
                        Frame frame = new Frame(200);
                        mapSprites[0] = frame;
                        frame.loadFromResource(spritePathA);
                        frame.selectCache(1);
                        loadedSpritePathA = spritePathA;
                        spritePathA = null;
                        break;
                    }

                    case 84:
                        // When the second path equals the first, slot 1 shares the Frame from case
                        // 82 instead of loading it twice.
                        if (loadedSpritePathA != null && spritePathB.compareTo(loadedSpritePathA) == 0) {
                            mapSprites[1] = mapSprites[0];
                        } else {
                            Frame frame = new Frame(201);
                            mapSprites[1] = frame;
                            frame.loadFromResource(spritePathB);
                            frame.selectCache(1);
                        }
                        loadedSpritePathB = spritePathB;
                        spritePathB = null;
                        break;

                    case 88:
                        // This is skipped when no path was read or when the path equals the key of
                        // the frame already held in slot 0.
                        if (altSpritePathA != null
                            && (loadedAltSpritePathA == null || loadedAltSpritePathA.compareTo(altSpritePathA) != 0)) {
                            loadedAltSpritePathA = altSpritePathA;
                            Frame frame = new Frame(203);
                            altMapSprites[0] = frame;
                            frame.loadFromResource(loadedAltSpritePathA);
                            frame.selectCache(1);
                            altSpritePathA = null;
                        }
                        break;

                    case 90:
                        if (altSpritePathB != null
                            && (loadedAltSpritePathB == null || loadedAltSpritePathB.compareTo(altSpritePathB) != 0)) {
                            loadedAltSpritePathB = altSpritePathB;
                            // A second path equal to the first shares the slot-0 Frame.
                            if (loadedAltSpritePathA != null && altSpritePathB.compareTo(loadedAltSpritePathA) == 0) {
                                altMapSprites[1] = altMapSprites[0];
                            } else {
                                Frame frame = new Frame(204);
                                altMapSprites[1] = frame;
                                frame.loadFromResource(loadedAltSpritePathB);
                                frame.selectCache(1);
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
                        cameraMaxX = mapCols * 8 - 128;
                        cameraMinY = 0;
                        cameraMaxY = mapRows * 8 - 120;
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
                                // Positions carry 8 fractional bits, so the shift by 8 drops them.
                                // The index is range-checked before the write below.
                                int tileIndex = getTileIndex(entity.posX >> 8, entity.posY >> 8);

                                if (tileIndex >= 0 && tileIndex < walkGrid.length)
                                    walkGrid[tileIndex] = 20;
                            }
                        }
                        // A destination is applied only when both coordinates are positive, so 0
                        // on either axis never moves the player. A negative gotoHeading leaves the
                        // player's map as it is.
                        if (gotoX > 0 && gotoY > 0) {
                            player.setPosition(gotoX << 8, gotoY << 8);
                            gotoX = 0;
                            gotoY = 0;
                            if (gotoHeading >= 0) {
                                player.heading = gotoHeading;
                                player.updateAction(0);
                            }
                        }
                        dirtyTiles = null;
                        cameraMode = 0;
                        break;

                    case 98: {
                        clearKeyState(-1, 1);
                        toggleEffects();
                        hudImage = Image.createImage(128, 29);
                        (hudGraphics = hudImage.getGraphics()).setColor(0);
                        hudGraphics.fillRect(0, 0, 128, 29);
                        // Phase 1 changes no scene. Phases 9 and 23 select 4; phases 4, 5, 10, 16,
                        // 22 and 25 select -1; phases 7 and 8 select 6; all others leave the scene
                        // unchanged.
                        if (phase != 1) {
                            if (phase != 1 && phase != 9 && phase != 23) {
                                if (phase == 4) {
                                    startSound(-1);
                                } else if (phase != 5 && phase != 25&& phase != 16 && phase != 10&& phase != 22) {
                                    if (phase == 7 || phase == 8) {
                                        startSound(6);
                                    }
                                } else {
                                    startSound(-1);
                                }
                            } else {
                                startSound(4);
                            }
                        }
                        if (phase != 10 && phase != 12) {
                            toggleEffects();
                        }
                        // Byte 1 of saveBuffer holds the phase of the stored game. On a match the
                        // game is restored. Otherwise the level starts fresh and, except in phases
                        // 15, 31 and 32, is saved at once.
                        if (saveBuffer[1] == phase) {
                            loadGame();
                            if (phase == 4) {
                                startSound(-1);
                            }
                        } else {
                            snapCamera = true;
                            updateCamera();
                            if (phase != 15 && phase != 32 && phase != 31) {
                                saveGame(0);
                            }
                            // Sprite 38 shows animation frame 1 in phase 12 and frame 0 in every
                            // other phase.
                            if (sprites[38] != null) {
                                if (phase == 12) {
                                    sprites[38].currentPalette = 1;
                                } else {
                                    sprites[38].currentPalette = 0;
                                }
                            }
                            updateCamera();
                            alignToBlocks();
                            fadeLevel = 0;
                            actionType = 0;
                            updateSpawnPoints();
                            redrawAllTiles = true;
                        }
                        break;
                    }
                }
        } catch (Exception ex) {
        }
        // An exception anywhere in a step is swallowed and the counter still advances, so a failed
        // step is not retried. Since steps advance by two, only even case values are reached
        // outside the streaming range.
        loadStep += 2;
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
        fastForwarding = false;
        popupListId = -1;
        lastWrappedText = null;
        floatingTextId = -1;
        if (phase == 26)
            gameState = 2;
        else
            gameState = 0;
        dialogActor = null;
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
        captionEnd = 0;
        spinnerFrame = -1;
        focus = null;
        previousFocus = null;
        cameraZone = null;
        cameraShake = 0;
        maxX = 0;
        shakeOffsetY = 0;
        // These limits are offset by mapOriginX, whereas case 94 sets them from 0.
        cameraMinX = mapOriginX;
        cameraMaxX = mapOriginX + mapCols * 8 - 128;
        cameraMinY = 0;
        cameraMaxY = 0 + mapRows * 8 - 120;
        fireworkActor = null;
        trails = null;
        overlayEntities.removeAllElements();
        invertView = false;
        blackoutFrames = 0;
    }

    private static void clearTempSprites() {
        for (int i = 0; i < 3; i++) {
            if (mapSprites[i] != null) {
                mapSprites[i].reset();
                mapSprites[i].images = null;
                mapSprites[i] = null;
            }
            if (altMapSprites[i] != null) {
                altMapSprites[i].reset();
                altMapSprites[i].images = null;
                altMapSprites[i] = null;
            }
            System.gc();
        }
        loadedSpritePathA = null;
        loadedSpritePathB = null;
        sceneKeyC = null;
        loadedAltSpritePathA = null;
        loadedAltSpritePathB = null;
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
        mapLayers = null;
        altMapLayers = null;
        walkGrid = null;
        scriptCommands = null;
        scriptIds = null;
        scriptPositions = null;
        scriptMaxPriority = null;
        scriptFlags = null;
        entityCount = 0;
        entities = null;
        spawnCount = 0;
        spawnPoints = null;
        drawList.removeAllElements();
        activeEntities.removeAllElements();
        activeColliders.removeAllElements();
        player = null;
        stopSound();
        // Any swap of the two temporary frame arrays is undone before clearTempSprites frees both.
        if (secondMapActive) {
            Frame[] frameSlots = mapSprites;
            mapSprites = altMapSprites;
            altMapSprites = frameSlots;
        }
        secondMapActive = false;
        effectsOn = false;
        mapOriginX = 0;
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
        lastHudHealth = 0;
        lastHudAmmo = 0;
        hudImage = null;
        hudGraphics = null;
        try {
            System.gc();
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        System.gc();
    }

    // Position in drawCommands of value field of the entryIndex-th length-prefixed entry of list
    // listIndex.
    private static int entryValueIndex(int listIndex, int entryIndex, int field) {
        // A list at commandOffsets[listIndex] holds one leading short, then entries, each a length
        // n followed by n values. For example, with offset 10 and entry 0 of length 3, entry 0's
        // values sit at 12 to 14 and entry 1's length at 15, so (listIndex, 1, 0) gives 16. field
        // is not checked against the entry length.
        int index = commandOffsets[listIndex];
        index++;
        index++;
        for (int m = 0; m < entryIndex; m++)
            index += drawCommands[index - 1] + 1;
        return index + field;
    }

    public static void setEntryValue(int listIndex, int entryIndex, int field, int value) {
        // The value is truncated to 16 bits.
        drawCommands[entryValueIndex(listIndex, entryIndex, field)] = (short)value;
    }

    private static short getEntryValue(int listIndex, int entryIndex, int field) {
        return drawCommands[entryValueIndex(listIndex, entryIndex, field)];
    }

    /**
     * This is one step of startup loading, and the counter advances by one per call. Step 0 reads
     * /config, step 1 opens /sprites8, steps 2 to 80 stream sprites, step 82 loads sounds and
     * buffers, and step 83 loads scripts. All other values do nothing.
     */
    private static void loadStartupStep() {
        try {
            if (loadStep <= 0) {
                defaultSpriteIds = new byte[(dataStream = new DataInputStream(openResource("/config"))).readUnsignedByte()];
                dataStream.read(defaultSpriteIds);
                readStringTable(dataStream, false);

                // Each 2D table is preceded by its row count and column count as shorts.
                short colorRows = dataStream.readShort();
                short colorCols = dataStream.readShort();
                Actor.levelStats = new short[colorRows][colorCols];
                for (int i = 0; i < colorRows; i++)
                    for (int j = 0; j < colorCols; j++)
                        Actor.levelStats[i][j] = dataStream.readShort();

                short frameRows = dataStream.readShort();
                short frameCols = dataStream.readShort();
                Actor.levelRanges = new short[frameRows][frameCols];
                for (int i = 0; i < frameRows; i++)
                    for (int j = 0; j < frameCols; j++)
                        Actor.levelRanges[i][j] = dataStream.readShort();

                short animRows = dataStream.readShort();
                short animCols = dataStream.readShort();
                Actor.typeStats = new short[animRows][animCols];
                for (int i = 0; i < animRows; i++)
                    for (int j = 0; j < animCols; j++)
                        Actor.typeStats[i][j] = dataStream.readShort();

                Actor.sequenceOffsets = new short[dataStream.readShort()];
                for (int i = 0; i < Actor.sequenceOffsets.length; i++)
                    Actor.sequenceOffsets[i] = dataStream.readShort();

                Actor.sequenceData = new short[dataStream.readShort()];
                for (int i = 0; i < Actor.sequenceData.length; i++)
                    Actor.sequenceData[i] = dataStream.readShort();

                commandOffsets = new short[dataStream.readShort()];
                for (int i = 0; i < commandOffsets.length; i++)
                    commandOffsets[i] = dataStream.readShort();

                drawCommands = new short[dataStream.readShort()];
                for (int i = 0; i < drawCommands.length; i++)
                    drawCommands[i] = dataStream.readShort();

                // Here the count is a signed byte, which limits the table to 127 entries. A
                // negative count throws and is swallowed by the catch.
                sineTable = new int[dataStream.readByte()];
                for (int i = 0; i < sineTable.length; i++)
                    sineTable[i] = dataStream.readInt();

                tangentTable = new int[dataStream.readByte()];
                for (int i = 0; i < tangentTable.length; i++)
                    tangentTable[i] = dataStream.readInt();

                dataStream.close();
                dataStream = null;
            } else if (loadStep <= 1) {
                dataStream = new DataInputStream(openResource("/sprites8"));
                choiceIndex = 0;
            } else if (loadStep <= 80) {
                byte recordId;
                if ((recordId = dataStream.readByte()) >= 0) {
                    int recordLength;
                    if ((recordLength = dataStream.readInt()) > 0) {
                        // Unlike level streaming, every record with a positive length is loaded,
                        // whatever neededSpriteMask holds.
                        sprites[recordId] = new Frame(recordId);
                        sprites[recordId].loadFromStream(dataStream);
                        sprites[recordId].selectCache(0);
                        Frame.initCache(0, 190);
                    } else if (recordLength == 0)
                        sprites[recordId] = sprites[0];
                } else if (recordId <= -2) {
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    dataStream =
                        new DataInputStream("".getClass()
                            .getResourceAsStream(new StringBuffer().append("/sprites").append(-recordId).toString()));
                } else {
                    Frame.initCache(0, 190);
                    dataStream.close();
                    dataStream = null;
                    // After this the ++ below gives 81, which does nothing, and the next call
                    // reaches 82.
                    loadStep = 80;
                }
            } else if (loadStep > 81) {
                if (loadStep <= 82) {
                    loadSounds();
                    initBuffers();
                } else if (loadStep <= 83) loadScripts();
            }
        } catch (Exception ex) {
        }
        loadStep++;
    }

    /**
     * Game canvas whose state is held in static fields shared by every method. Script lines, stage
     * records and item slots are all read and written through these fields.
     */

    /**
     * Loads the splash image at most once while it stays referenced.
     */
    private static void loadSplash() {
        try {
            if (splashImage == null) {
                // Temporary sprites are dropped and a collection is requested before decoding, so
                // the image has room to load.
                clearTempSprites();
                System.gc();
                splashImage = Image.createImage("/splash.png");
            }
        } catch (Exception e) {
            // On failure splashImage stays null, so the next call tries again.
            return;
        }
    }

    /**
     * Stream layout: a short script count; for each script an unsigned line count; for each line
     * an unsigned length followed by that many bytes. After that comes a short record count and
     * count * 13 bytes of stage table.
     */
    private static void loadScripts() {
        try {
            DataInputStream stream;
            // One counter per script, with the same index as triggerScripts.
            triggerScripts = new byte[readShort(stream = new DataInputStream(openResource("/scripts")))][][];
            scriptCounters = new byte[triggerScripts.length];
            for (int i = 0; i < triggerScripts.length; i++) {
                triggerScripts[i] = new byte[stream.readUnsignedByte()][];
                for (int j = 0; j < triggerScripts[i].length; j++) {
                    // One byte longer than the stored length. The read leaves that byte at 0, so
                    // every line starts with no pending resume point.
                    triggerScripts[i][j] = new byte[(stream.readUnsignedByte()) + 1];
                    stream.read(triggerScripts[i][j], 0, triggerScripts[i][j].length - 1);
                }
            }
            // A table of 5 records reads 65 bytes.
            itemRecords = new byte[(readShort(stream)) * 13];
            stream.read(itemRecords);
            stream.close();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Runs the last line of the script whose trigger bits match mask and whose conditions pass.
     * Returns true only when that line suspends partway through, waiting on a menu, dialog or
     * scene. An out-of-range index returns false. With both bits of 257 set, it only copies the
     * matching line's count into actor.count.
     */
    public static boolean runScript(int index, int mask, Actor actor) {
        if (index < 0 || index >= triggerScripts.length) {
            return false;
        }
        byte[][] script;
        // Lines are tried from the last to the first, so a higher-numbered line takes priority
        // over lower ones that also match.
        for (int line = (script = triggerScripts[index]).length - 1; line >= 0; line--) {
            byte[] command;
            // Byte 0 of a line holds the trigger bits tested against mask.
            if (((command = script[line])[0] & mask) != 0) {
                boolean restart = false;
                int pos = 1;
                byte condition;
                // Byte 1 holds the condition bits. Operands follow only for bits that are set, in
                // the order 0x20, 1, 2, 4, and pos advances only past the operands that are
                // present.
                if ((condition = command[pos++]) != 0) {
                    // Passes only when the unsigned id equals the item in either slot.
                    if ((condition & 0x20) != 0) {
                        int id;
                        if (activeItem != (id = command[pos++] & 0xFF) && selectedItemId != id) {
                            continue;
                        }
                    }
                    // Passes when the variable is at least the value.
                    if ((condition & 1) != 0) {
                        if (variables[command[pos++] & 0xFF] < (command[pos++] & 0xFF)) {
                            continue;
                        }
                    }
                    // Passes when the variable is at most the value.
                    if ((condition & 2) != 0) {
                        if (variables[command[pos++] & 0xFF] > (command[pos++] & 0xFF)) {
                            continue;
                        }
                    }
                    // Passes when this script's counter has reached the value.
                    if ((condition & 4) != 0 && scriptCounters[index] < (command[pos++] & 0xFF)) {
                        continue;
                    }
                }
                // The count is read after the conditions, so it sits at a variable position.
                byte count = command[pos++];
                // Query mode: the first line that passes supplies the count, and no opcode runs.
                if ((mask & 257) == 257) {
                    actor.count = count;
                    return false;
                }
                // Instructions stop before the trailing resume byte.
                int cmdEnd = command.length - 1;
                // the last byte holds the offset at which a suspended line resumes
                int opStart = command[command.length - 1] & 0xFF;
                // pos2 marks the instruction being resumed. Opcodes that suspend compare it with
                // opStart, so their effect is skipped on the resumed pass and not repeated.
                int pos2 = 0;
                // The first instruction sits at offset 3 or later, so 0 can only mean "not
                // suspended".
                if (opStart > 0) {
                    pos = opStart;
                    pos2 = opStart;
                }
                boolean running = true;
                fireKeyMask = 16416;
                boolean yielded = false;
                // Each case continues to the next instruction. A break leaves the switch and
                // reaches the break below, which ends the loop.
                while (pos < cmdEnd) {
                    opStart = pos;
                    byte opcode;
                    switch (opcode = command[pos++]) {
                        case 0: {
                            short x = readShort(command, pos);
                            pos += 2;
                            short y = readShort(command, pos);
                            pos += 2;
                            short heading = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                // Coordinates are stored with 8 fractional bits; x = 3 becomes
                                // 768.
                                player.setPosition(x << 8, y << 8);
                                // A negative heading leaves the current facing unchanged.
                                if (heading >= 0) {
                                    player.heading = heading;
                                    player.updateAction(0);
                                }
                                clearKeyState(-1, 4);
                                redrawAllTiles = snapCamera = true;
                                updateCamera();
                            }
                            continue;
                        }
                        case 1: {
                            // Mode 2 subtracts, mode 1 adds, and any other mode assigns.
                            byte mode = command[pos++];
                            short amount = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                if (mode == 2) {
                                    player.onMessage(actor, 23, 210, 0, -amount);
                                } else if (mode == 1) {
                                    player.onMessage(actor, 23, 210, 0, amount);
                                } else {
                                    variables[210] = amount;
                                }
                            }
                            continue;
                        }
                        case 2: {
                            short experience = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                player.onMessage(actor, 17, 0, 0, experience);
                            }
                            continue;
                        }
                        case 4: {
                            short entityId = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                Entity entity;
                                // An id of 0 or less targets the calling actor.
                                if ((entity = deactivateEntity(entityId <= 0 ? actor.index : entityId, false)) != null) {
                                    entity.flags |= 136;
                                }
                            }
                            continue;
                        }
                        case 5: {
                            int id = command[pos++] & 0xFF;
                            byte mode = command[pos++];
                            int amount = command[pos++] & 0xFF;
                            // Skipped on the resumed pass because the change was already applied
                            // before the suspension.
                            if (running && pos2 != opStart) {
                                if (mode == 2) {
                                    player.onMessage(actor, 23, id, 0, -amount);
                                } else if (mode == 1) {
                                    player.onMessage(actor, 23, id, 0, amount);
                                } else {
                                    variables[id] = (short) amount;
                                }
                                player.onMessage(actor, 21, 0, 0, 1);
                                // If the message left an action in progress, the line suspends
                                // here.
                                if (actionType != 0) {
                                    yielded = true;
                                    break;
                                }
                            }
                            continue;
                        }
                        case 7: {
                            byte mode = command[pos++];
                            int amount = command[pos++] & 0xFF;
                            if (running) {
                                if (mode == 2) {
                                    scriptCounters[index] -= (byte) amount;
                                } else if (mode == 1) {
                                    scriptCounters[index] += (byte) amount;
                                } else {
                                    scriptCounters[index] = (byte) amount;
                                }
                                // Re-queries this script so actor.count reflects the counter just
                                // changed.
                                runScript(index, 257, actor);
                            }
                            continue;
                        }
                        case 8: {
                            short entityId = readShort(command, pos);
                            pos += 2;
                            Entity entity;
                            if (running && (entity = activateEntity(entityId <= 0 ? actor.index : entityId)) != null && entity.sprite != null) {
                                entity.flags &= -9;
                            }
                            continue;
                        }
                        case 9: {
                            short textId = readShort(command, pos);
                            pos += 2;
                            short speakerId = readShort(command, pos);
                            pos += 2;
                            if (running && pos2 != opStart) {
                                player.onMessage(actor, 26, 0, 0, 0);
                                popupListId = 6;
                                // A negative id is replaced by the actor's params[11] when the
                                // actor is type 8 and that value is positive.
                                if (speakerId < 0 && actor.type == 8 && actor.params[11] > 0) {
                                    speakerId = actor.params[11];
                                }
                                setEntryValue(popupListId, 2, 1, speakerId);
                                setEntryValue(popupListId, 3, 1, textId);
                                startAction((byte) 6, textId);
                                yielded = true;
                                break;
                            }
                            continue;
                        }
                        case 15:
                        case 16: {
                            short textId = readShort(command, pos);
                            pos += 2;
                            short leftValue = readShort(command, pos);
                            pos += 2;
                            short rightValue = readShort(command, pos);
                            pos += 2;
                            short extraValue = 0;
                            // Opcode 15 carries one more short operand than opcode 16.
                            if (opcode == 15) {
                                extraValue = readShort(command, pos);
                                pos += 2;
                            }
                            if (running) {
                                fireKeyMask = 28784;
                                if (pos2 != opStart) {
                                    // Values are pushed so that textId ends up on top, followed by
                                    // left, right, the extra value for opcode 15, and the entity
                                    // value.
                                    if (actor.type == 8 && actor.params[11] > 0) {
                                        hudValues[stackTop++] = actor.params[11];
                                    } else {
                                        hudValues[stackTop++] = getEntryValue(6, 2, 1);
                                    }
                                    wrapText(getString(textId), 108, 0);
                                    // Two wrapped rows count as one line here. More than 2 lines
                                    // selects the tall variant, 65 or 64, instead of 1 or 2.
                                    int lines = lineCount / 2;
                                    if (opcode == 15) {
                                        hudValues[stackTop++] = extraValue;
                                        if (lines > 2) {
                                            popupListId = 65;
                                        } else {
                                            popupListId = 1;
                                        }
                                    } else if (lines > 2) {
                                        popupListId = 64;
                                    } else {
                                        popupListId = 2;
                                    }
                                    hudValues[stackTop++] = rightValue;
                                    hudValues[stackTop++] = leftValue;
                                    hudValues[stackTop++] = textId;
                                    player.onMessage(actor, 26, 0, 0, 0);
                                    startAction((byte) 11, 0);
                                    yielded = true;
                                    break;
                                }
                            }
                            continue;
                        }
                        case 17:
                            // Pushes the outer running state. Inner branches only toggle when the
                            // outer state was running.
                            conditionStack[++conditionDepth] = running;
                            if (running) {
                                if (variables[255] == 0) {
                                    running = true;
                                    // the item id is the operand of the preceding instruction
                                    short itemId = readShort(command, pos - 3);
                                    int offset = itemId * 13;
                                    short nameId = readShort(itemRecords, offset + 8);
                                    String name = getString(nameId);
                                    // Bit 2 of the record's flag byte chooses which slot the item
                                    // goes into.
                                    if ((itemRecords[offset + 12] & 2) != 0) {
                                        activeItem = itemId;
                                        activeItemName = name;
                                    } else {
                                        selectedItemId = itemId;
                                        selectedItemName = name;
                                    }
                                    player.onMessage(null, 14, 0, 0, itemId);
                                    continue;
                                }
                                running = false;
                            }
                            continue;
                        case 18:
                            // Acts as an else only when the enclosing state was running.
                            if (conditionStack[conditionDepth]) {
                                running = !running;
                            }
                            continue;
                        case 19:
                            if (conditionStack[conditionDepth]) {
                                // Pops the saved choice result back into variables[255]. This
                                // applies only to blocks entered while running.
                                variables[255] = historyStack[historyTop--];
                                if (!running) {
                                    player.onMessage(null, 21, 0, 0, 0);
                                }
                            }
                            // Leaving the block restores the state it was entered with.
                            running = conditionStack[conditionDepth--];
                            continue;
                        case 20:
                        case 23:
                            conditionStack[++conditionDepth] = running;
                            if (running) {
                                // Choice 0 runs the first branch, and cases 21/24 and 25 select
                                // choices 1 and 2.
                                running = variables[255] == 0;
                            }
                            continue;
                        case 21:
                        case 24:
                            if (conditionStack[conditionDepth]) {
                                running = variables[255] == 1;
                            }
                            continue;
                        case 22:
                        case 26:
                            if (conditionStack[conditionDepth]) {
                                variables[255] = historyStack[historyTop--];
                                player.onMessage(null, 21, 0, 0, 0);
                            }
                            running = conditionStack[conditionDepth--];
                            continue;
                        case 25:
                            if (conditionStack[conditionDepth]) {
                                running = variables[255] == 2;
                            }
                            continue;
                        case 27: {
                            short itemId = readShort(command, pos);
                            pos += 2;
                            if (running && activeItem != itemId && selectedItemId != itemId) {
                                if (pos2 != opStart) {
                                    int offset = itemId * 13;
                                    // Record fields: offset 0 is a string id, offsets 2, 4 and 6
                                    // are the three values, offset 8 is a second string id, and
                                    // offset 12 holds flag bits.
                                    short nameId = readShort(itemRecords, offset);
                                    short gold = readShort(itemRecords, offset + 2);
                                    short experience = readShort(itemRecords, offset + 4);
                                    short defense = readShort(itemRecords, offset + 6);
                                    String name = getString(nameId);
                                    setString(1054, name);
                                    String str = new String();
                                    if (experience > 0) {
                                        str = str + getString(1017) + " + " + experience;
                                    }
                                    if (gold > 0) {
                                        str = str + getString(1019) + " + " + gold;
                                    }
                                    if (defense > 0) {
                                        str = str + getString(1021) + " + " + defense;
                                    }
                                    setString(1041, str);
                                    // The flag byte is also kept in flags. Bit 1 selects
                                    // scene 11 instead of scene 5.
                                    if (((shownItemFlags = itemRecords[offset + 12]) & 1) == 0) {
                                        openOverlay(5);
                                    } else {
                                        openOverlay(11);
                                    }
                                    textScrollStart = System.currentTimeMillis();
                                    textScrollPhase = 0;
                                    wrapText(name, 94, 0);
                                    yielded = true;
                                    break;
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                        case 28: {
                            short itemId = readShort(command, pos);
                            pos += 2;
                            // Acts only when the item is held in one of the two slots.
                            if (running && (activeItem == itemId || selectedItemId == itemId)) {
                                int offset = itemId * 13;
                                short gold = readShort(itemRecords, offset + 2);
                                short experience = readShort(itemRecords, offset + 4);
                                short gain = readShort(itemRecords, offset + 6);
                                // The first pass shows the summary and suspends. The resumed pass
                                // skips this block and applies the values and clears the slot.
                                if (pos2 != opStart) {
                                    String str = new String();
                                    if (experience > 0) {
                                        str = str + getString(1017) + " + " + experience;
                                    }
                                    if (gold > 0) {
                                        str = str + getString(1019) + " + " + gold;
                                    }
                                    if (gain > 0) {
                                        str = str + getString(1021) + " + " + gain;
                                    }
                                    setString(1041, str);
                                    openOverlay(7);
                                    startSound(-1);
                                    yielded = true;
                                    break;
                                }
                                if (experience > 0) {
                                    player.onMessage(actor, 17, 0, 0, experience);
                                }
                                if (gold > 0) {
                                    player.onMessage(actor, 23, 210, 0, gold);
                                }
                                if (activeItem == itemId) {
                                    activeItem = promptListId = -1;
                                    activeItemName = null;
                                }
                                if (selectedItemId == itemId) {
                                    selectedItemId = softkeyListId = -1;
                                    selectedItemName = null;
                                }
                                player.onMessage(null, 13, 0, 0, itemId);
                                if (phase != 6) {
                                    autosavePending = true;
                                }
                                // Once the line completes, the script is rescanned because the
                                // item slots have changed.
                                restart = true;
                                continue;
                            }
                            continue;
                        }
                        case 29:
                            if (running) {
                                setEntryValue(33, 0, 5, 0);
                                // The whole menu is zeroed first, then entries 0 to 7 are set to
                                // -1.
                                for (int i = 0; i < slotCounts.length; i++) {
                                    slotCounts[i] = 0;
                                }
                                for (int i = 0; i <= 7; i++) {
                                    slotCounts[i] = -1;
                                }
                                openOverlay(1);
                            }
                            continue;
                        case 30:
                            if (running) {
                                boolean found = false;
                                // Opens the menu only if at least one of variables 230 to 237 is
                                // positive. Those 8 values are then copied into menu entries 0 to
                                // 7.
                                for (int i = 230; i <= 237; i++) {
                                    if (variables[i] > 0) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    setEntryValue(33, 0, 5, 1);
                                    for (int i = 0; i < slotCounts.length; i++) {
                                        slotCounts[i] = 0;
                                    }
                                    System.arraycopy(variables, 230, slotCounts, 0, 8);
                                    openOverlay(1);
                                }
                            }
                            continue;
                        case 34:
                            if (running) {
                                toggleEffects();
                                startSound(-1);
                            }
                            continue;
                        case 35:
                            if (running && effectsOn) {
                                toggleEffects();
                                startSound(-1);
                            }
                            continue;
                        case 36:
                            if (running && !effectsOn) {
                                toggleEffects();
                                startSound(-1);
                            }
                            continue;
                        case 37:
                            if (running && pos2 != opStart) {
                                startAction((byte) 4, 0);
                                yielded = true;
                                break;
                            }
                            continue;
                        case 38:
                            if (running) {
                                startAction((byte) 5, 0);
                                actionTimer = 255;
                                fadeLevel = 255;
                            }
                            continue;
                        case 39:
                            if (running) {
                                swapMaps();
                            }
                            continue;
                        case 40: {
                            short entityId = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                Entity entity = entityId <= 0 ? actor : findEntity(entityId);
                                entity.flags &= -9;
                            }
                            continue;
                        }
                        case 41: {
                            short entityId = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                Entity entity = entityId <= 0 ? actor : findEntity(entityId);
                                entity.flags |= 8;
                            }
                            continue;
                        }
                        case 42: {
                            short entityId = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                Entity entity = entityId <= 0 ? actor : findEntity(entityId);
                                entity.flags |= 134217728;
                            }
                            continue;
                        }
                        case 43: {
                            short entityId = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                Entity entity = entityId <= 0 ? actor : findEntity(entityId);
                                entity.flags &= -134217729;
                            }
                            continue;
                        }
                        case 44: {
                            conditionStack[++conditionDepth] = running;
                            int id = command[pos++] & 0xFF;
                            byte mode = command[pos++];
                            short value = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                // Mode 0 tests >=, mode 1 tests <=, and mode 2 tests ==. Any other
                                // mode leaves the block not running.
                                if ((mode == 0 && variables[id] >= value) || (mode == 1 && variables[id] <= value) || (mode == 2 && variables[id] == value)) {
                                    running = true;
                                } else {
                                    running = false;
                                }
                            }
                            continue;
                        }
                        case 45:
                            if (conditionStack[conditionDepth]) {
                                running = !running;
                            }
                            continue;
                        case 46:
                            running = conditionStack[conditionDepth--];
                            continue;
                        case 47: {
                            short entityId = readShort(command, pos);
                            pos += 2;
                            byte state = command[pos++];
                            if (running) {
                                Actor actor2 = (Actor) findEntity(entityId);
                                // State 5 turns the actor around before the state is applied.
                                if (state == 5) {
                                    actor2.reverseHeading();
                                }
                                actor2.updateAction(state);
                            }
                            continue;
                        }
                        case 48: {
                            short listId = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                // On the resumed pass, a choice of -1 cancels the whole line and
                                // clears its resume point. Any other choice continues with the
                                // next instruction.
                                if (pos2 == opStart) {
                                    if (variables[255] == -1) {
                                        historyTop = 0;
                                        conditionDepth = 0;
                                        command[command.length - 1] = 0;
                                        return false;
                                    }
                                    continue;
                                }
                                player.onMessage(actor, 26, 0, 0, 0);
                                // Id 21 enters scene 13 directly and does not suspend.
                                if (listId == 21) {
                                    openOverlay(13);
                                    continue;
                                }
                                popupListId = listId;
                                startAction((byte) 11, 0);
                                actionTimer = 4;
                                yielded = true;
                                break;
                            }
                            continue;
                        }
                        case 49:
                            screenState = 9;
                            continue;
                        default:
                            continue;
                    }
                    // Reached only after a case breaks out of the switch, which happens only when
                    // the line is suspending.
                    break;
                }
                // The loop ended without suspending, so the resume byte and history are cleared
                // for the next run.
                if (!yielded && pos >= cmdEnd) {
                    historyTop = 0;
                    command[command.length - 1] = 0;
                    // Lines above this one were already tried and failed, and only they could
                    // change on a rescan. If this is the last line there is nothing above it to
                    // retry.
                    if (!restart || line >= script.length - 1) {
                        return false;
                    }
                    // Set to length so the loop's decrement restarts the scan at the last line.
                    line = script.length;
                    continue;
                } else {
                    // Suspended: the resume byte records the start of the pending instruction, so
                    // that instruction is read again on the next call.
                    command[command.length - 1] = (byte) opStart;
                    return true;
                }
            } else {
                continue;
            }
        }
        return false;
    }


   public final void run() {
      int target = 0;
      exitRequested = false;
      screenState = 17;

      while(!exitRequested) {
         if (!isHidden) {
            target = 83;
            ++animTick;
            long start = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            long elapsed = System.currentTimeMillis() - start;
            // 83 ms per frame is about 12 frames a second. The loop only sleeps when loadStep is 0
            // or above 95.
            if (elapsed < target && (loadStep == 0 || loadStep > 95)) {
               try {
                  Thread.sleep(target - elapsed);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }

            if (MoreGames.selectedUrl != null) {
               exitRequested = true;
            }
         }
      }

      // linkOpened ensures the request is made once, and it is cleared again if the call throws.
      if (MoreGames.selectedUrl != null && !linkOpened) {
         try {
            linkOpened = true;
            GloftMAM2.instance.platformRequest(MoreGames.selectedUrl);
         } catch (Exception e) {
            linkOpened = false;
         }
      }

      // The display is released before notifyDestroyed, as this is the MIDlet's last step.
      Display.getDisplay(midlet).setCurrent(null);
      midlet.notifyDestroyed();
   }

   public final void hideNotify() {
      isHidden = true;
   }

   public final void showNotify() {
      // After the app returns from the background, these screens get choiceIndex set, and key state
      // is cleared so held keys are not replayed.
      if (screenState == 7 || screenState == 9 || screenState == 25) {
         choiceIndex = 1;
      }

      isHidden = false;
      resetKeys();
      if (screenState == 2) {
         openOverlay(0);
         return;
      } else if (screenState == 3) {
         if (subScreen != 25 && subScreen != 24 && subScreen != 23 && subScreen != 15) {
            pauseMenuCursor = 0;
         } else {
            choiceIndex = 1;
         }
      } else if (screenState == 25 || screenState == 24) {
         choiceIndex = 1;
      }

      pressedKey = 0;
      pressedKeyTicks = 0;
   }

   private static void initBuffers() {
      for(int i = 0; i < 1; ++i) {
         // This holds 17×16 tiles of 8 pixels, the wrap sizes used by drawTiledArea.
         backBuffers[0] = Image.createImage(136, 128);
         backGraphics[0] = backBuffers[0].getGraphics();
      }

   }

   private static void drawTiledArea(Graphics graphics, int startX, int startY, int endX, int endY, int tileLayerStart, int tileLayerEnd, int mapWidth, int mapHeight) {
      // The back buffer is a 136×128 ring of 8-pixel tiles, so screen positions wrap modulo its
      // size. For example, startX = -3 gives -24 % 136 = -24, which the wrap below makes 112.
      int pixelX = (startX << 3) % 136;
      // wrap the column range into the map
      if (startX < 0 || startX >= mapWidth) {
         int wrappedX = startX % mapWidth;
         if (wrappedX < 0) {
            wrappedX += mapWidth;
            pixelX = (136 + pixelX) % 136;
         }

         // The column range is shifted by the same amount as startX so its width is kept. Columns
         // past mapWidth are folded back in the inner loop.
         endX = wrappedX + endX - startX;
         startX = wrappedX;
      }

      int pixelY = (startY << 3) % 128;
      // wrap the row range into the map
      if (startY < 0 || startY >= mapHeight) {
         int wrappedY = startY % mapHeight;
         if (wrappedY < 0) {
            wrappedY += mapHeight;
            pixelY = (128 + pixelY) % 128;
         }

         endY = wrappedY + endY - startY;
         startY = wrappedY;
      }

      for(int row = startY; row <= endY; ++row) {
         int mapY = row;
         if (row >= mapHeight) {
            mapY = row % mapHeight;
         }

         int drawX = pixelX;
         int tileIdx = mapY * mapWidth + startX;

         for(int col = startX; col <= endX; ++col) {
            // On crossing a multiple of mapWidth, the index steps back one map row so drawing
            // continues from column 0 of the same row.
            if (col > 0 && col % mapWidth == 0) {
               tileIdx -= mapWidth;
            }

            for(int layer = tileLayerStart; layer <= tileLayerEnd; ++layer) {
               drawTile(graphics, layer, tileIdx, drawX, pixelY);
            }

            ++tileIdx;
            drawX += 8;
            if (drawX >= 136) {
               drawX -= 136;
            }
         }

         pixelY += 8;
         if (pixelY >= 128) {
            pixelY -= 128;
         }
      }

   }

   public static void drawTile(Graphics graphics, int layer, int tileIdx, int x, int y) {
      // Ids come from layers 0..2 and flag bits from layer + 3, so layer must stay below 3 to
      // match mapSprites.
      int tileId = mapLayers[layer][tileIdx] & 255;
      // An id whose high nibble is all ones is not drawn.
      if ((tileId & 240) != 240) {
         int flip = 0;
         int drawX = x;
         int drawY = y;
         // two flip bits per tile, four tiles per byte
         byte flipBits = mapLayers[layer + 3][tileIdx >> 2];
         // Bits are read most significant first. For example, tileIdx 5 reads byte 1 with mask
         // 0x20, then 0x10.
         int mask = 1 << 7 - ((tileIdx & 3) << 1);
         if ((flipBits & mask) != 0) {
            flip = 2;
            drawY = y + 8;
         }

         if ((flipBits & mask >> 1) != 0) {
            flip |= 1;
            drawX = x + 8;
         }

         mapSprites[layer].drawFrame(graphics, tileId, drawX, drawY, flip);
      }
   }

   static void startCameraShake(int amplitude) {
      // This starts the decaying vertical shake handled in updateCamera, with the given amplitude.
      cameraShake = 1;
      shakeOffsetY = amplitude;
   }

   static void updateCamera() {
      switch (cameraMode) {
         case 1:
            break;
         default:
            maxSpeedX = 6;
            maxSpeedY = 6;
            if (cameraZone != null && cameraZone.state != 0) {
               cameraZone.updateCameraZone();
            } else {
               updateCameraTarget();
            }

            if (snapCamera) {
               cameraX = cameraTargetX;
               cameraY = cameraTargetY;
               snapCamera = false;
               cameraSpeedX = 0;
               cameraSpeedY = 0;
            } else {
               if (focus == player) {
                  if (cameraMode == 2) {
                     if (cameraX == cameraTargetX && cameraY == cameraTargetY) {
                        cameraMode = 0;
                     }
                  } else if ((player.state == 0 || player.state == 156 || player.state == 111) && actionType != 7) {
                     if (gameTicks - player.lastWalkTick > 1) {
                        cameraSpeedX = 0;
                        cameraSpeedY = 0;
                        // Break leaves the switch, which skips the focus countdown. The shake and
                        // the clamping below still run.
                        break;
                     }

                     if (cameraSpeedX == 0 && cameraSpeedY == 0 && gameTicks - player.lastWalkTick < 8) {
                        break;
                     }

                     if (player.stateBeforeWalk == 0 || player.stateBeforeWalk == 156) {
                        cameraTargetX = player.posX >> 8;
                        cameraTargetY = (player.posY >> 8) - 10 - (player.height >> 8);
                        cameraTargetX -= 64;
                        cameraTargetY -= 60;
                     }
                  }
               }

               int deltaX = cameraTargetX - cameraX;
               int deltaY = cameraTargetY - cameraY;
               // Within twice the speed limit, the limit drops to half the remaining gap, so the
               // camera eases in. For example, a gap of 10 with limit 6 gives a limit of 5, and a
               // gap of 0 gives 0, which holds the camera still.
               if (Math.abs(deltaX) <= maxSpeedX << 1) {
                  if (Math.abs(deltaX) > 1) {
                     maxSpeedX = Math.abs(deltaX) / 2;
                  } else {
                     maxSpeedX = Math.abs(deltaX);
                  }
               }

               // The speed grows by 2 per tick toward the target and is capped by the limit just
               // set.
               cameraSpeedX += deltaX > 0 ? 2 : -2;
               cameraSpeedX = clamp(cameraSpeedX, -maxSpeedX, maxSpeedX);
               if (cameraSpeedX != 0) {
                  int side = cameraSpeedX > 0 ? 2 : 0;
                  int tx = bounds[side] + (cameraSpeedX << 8);
                  if (getTileAt(tx, bounds[1]) == 30 || getTileAt(tx, bounds[3]) == 30) {
                     int col = tx >> 8;
                     // Tile 30 blocks the view, so the camera stops on the 8-pixel boundary next
                     // to it. For example, moving right into column 205 gives 205 - 5 - 128 = 72,
                     // and the 128-wide view then ends at 199.
                     cameraX = cameraSpeedX > 0 ? col - col % 8 - 128 : col + 8 - (col + 8) % 8;
                     cameraSpeedX = 0;
                  }
               }

               if (Math.abs(deltaY) <= maxSpeedY << 1) {
                  if (Math.abs(deltaY) > 1) {
                     maxSpeedY = Math.abs(deltaY) / 2;
                  } else {
                     maxSpeedY = Math.abs(deltaY);
                  }
               }

               cameraSpeedY += deltaY > 0 ? 2 : -2;
               cameraSpeedY = clamp(cameraSpeedY, -maxSpeedY, maxSpeedY);
               if (cameraSpeedY != 0) {
                  int side = cameraSpeedY > 0 ? 3 : 1;
                  int ty = bounds[side] + (cameraSpeedY << 8);
                  if (getTileAt(bounds[0], ty) == 30 || getTileAt(bounds[2], ty) == 30) {
                     int row = ty >> 8;
                     // As with the horizontal case, but the view is 120 pixels high.
                     cameraY = cameraSpeedY > 0 ? row - row % 8 - 120 : row + 8 - (row + 8) % 8;
                     cameraSpeedY = 0;
                  }
               }

               cameraX += cameraSpeedX;
               cameraY += cameraSpeedY;
            }

            if (focusTimer > 0 && cameraSpeedX == 0 && cameraSpeedY == 0 && (!(focus instanceof Actor) || ((Actor)focus).speed == 0) && --focusTimer == 0) {
               setFocus(player, true, 0);
            }
            break;
      }

      if (cameraShake != 0) {
         // The offset flips sign every tick and shrinks by one on every positive turn. For
         // example, 3 gives -3, 2, -2, 1, -1, 0, and then the shake ends.
         cameraShake = -cameraShake;
         shakeOffsetY = -shakeOffsetY;
         if (shakeOffsetY > 0) {
            --shakeOffsetY;
         }

         if (shakeOffsetY == 0) {
            cameraShake = 0;
         }
      } else if (phase == 6 && !secondMapActive) {
         switch (shakePhase) {
            case 0:
               // The pattern sums to zero, so each 16-tick pass peaks at +6 and returns to where
               // it began. The mirrored pass dips to -6.
               shakeOffsetY = shakePattern[shakeIndex];
               ++shakeIndex;
               if (shakeIndex >= shakePattern.length) {
                  shakePhase = 1;
                  shakeIndex = 0;
               }
               break;
            case 1:
               shakeOffsetY = -shakePattern[shakeIndex];
               ++shakeIndex;
               if (shakeIndex >= shakePattern.length) {
                  shakePhase = 0;
                  shakeIndex = 0;
               }
               break;
            default:
               break;
         }
      }

      cameraY += shakeOffsetY;
      // Clamping comes after the shake so the shake can never push the view past the camera
      // limits.
      cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
      cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
      // Bounds are inclusive view edges in 8-bit fixed point, for a view 128 wide and 120 high.
      bounds[0] = cameraX << 8;
      bounds[1] = cameraY << 8;
      bounds[2] = cameraX + 128 - 1 << 8;
      bounds[3] = cameraY + 120 - 1 << 8;
   }

   static void updateCameraTarget() {
      if (focus != player && actionType != 7) {
         if (focus.type == 13) {
            cameraTargetX = (focus.posX >> 8) + randomInRange(0, 4);
            cameraTargetY = (focus.posY - focus.height >> 8) - 20 + randomInRange(0, 4) + 60;
            maxSpeedX = 12;
            maxSpeedY = 12;
         } else {
            cameraTargetX = focus.posX >> 8;
            cameraTargetY = (focus.posY - focus.height >> 8) - 10;
            maxSpeedX = 12;
            maxSpeedY = 12;
         }
      } else {
         Actor parent = player.parent;
         maxSpeedX = 7;
         maxSpeedY = 7;
         if (parent != null && (parent.type == 60 || parent.type == 61)) {
            cameraTargetX = parent.posX >> 8;
            cameraTargetY = (parent.posY - parent.height >> 8) - 10;
            cameraMode = 2;
            maxSpeedX = 36;
            maxSpeedY = 36;
            cameraTargetX = parent.offsetX(parent.speed << 1) >> 8;
            cameraTargetY = parent.offsetY(parent.speed << 1) >> 8;
         } else if (player.parent != null && player.parent.type == 13 && player.parent.params[7] == 5) {
            cameraTargetX = player.parent.posX >> 8;
            cameraTargetY = (player.parent.posY >> 8) + 16;
            cameraMode = 2;
         } else {
            // 2560 is 10 << 8, i.e. 10 pixels in the 8-bit fixed-point units used for positions.
            cameraTargetX = player.offsetX(2560) >> 8;
            cameraTargetY = (player.offsetY(2560) >> 8) - 10 - (player.height >> 8);
         }

         if (7 == actionType) {
            maxSpeedX = 8;
            maxSpeedY = 8;
         }
      }

      // This turns a centre point into the view's top-left corner, half of 128 by 120.
      cameraTargetX -= 64;
      cameraTargetY -= 60;
   }

   static void alignToBlocks() {
      boolean topLeftBlocked = getTileAt(bounds[0], bounds[1]) == 30;
      boolean topRightBlocked = getTileAt(bounds[2], bounds[1]) == 30;
      boolean bottomLeftBlocked = getTileAt(bounds[0], bounds[3]) == 30;
      boolean bottomRightBlocked = getTileAt(bounds[2], bounds[3]) == 30;
      // push the camera out of a column of blocking tiles
      if (topLeftBlocked && bottomLeftBlocked || topRightBlocked && bottomRightBlocked) {
         // When both corners on one side sit in tile 30, this scans a whole tile (2048 = 8 << 8)
         // at a time until clear. It then trims to the tile edge so the view sits just outside the
         // blocks.
         int step = topLeftBlocked && bottomLeftBlocked ? 2048 : -2048;
         int edge = step > 0 ? bounds[0] : bounds[2];

         int offset;
         for(offset = step; getTileAt(edge + offset, bounds[1]) == 30 && getTileAt(edge + offset, bounds[3]) == 30; offset += step) {
         }

         offset -= step > 0 ? edge % step : step + edge % step + 256;
         cameraX += offset >> 8;
         bounds[0] += offset;
         bounds[2] += offset;
      }

      // push the camera out of a row of blocking tiles
      if (topLeftBlocked && topRightBlocked || bottomLeftBlocked && bottomRightBlocked) {
         int step = topLeftBlocked && topRightBlocked ? 2048 : -2048;
         int edge = step > 0 ? bounds[1] : bounds[3];

         int offset;
         for(offset = step; getTileAt(bounds[0], edge + offset) == 30 && getTileAt(bounds[2], edge + offset) == 30; offset += step) {
         }

         offset -= step > 0 ? edge % step : step + edge % step + 256;
         cameraY += offset >> 8;
         bounds[1] += offset;
         bounds[3] += offset;
      }

   }

   /**
    * A null actor restores the focus saved by the last change, or the player if none was saved.
    * Only one earlier focus is remembered.
    */
   static void setFocus(Entity actor, boolean reload, int timer) {
      if (actor == null) {
         focus = previousFocus;
         snapCamera = reload;
         if (focus == null) {
            focus = player;
         }

         focusTimer = timer;
      } else if (actor != focus) {
         previousFocus = focus;
         focus = actor;
         snapCamera = reload;
         focusTimer = timer;
      }

   }

   public static int clamp(int value, int min, int max) {
      value = Math.max(value, min);
      value = Math.min(value, max);
      return value;
   }

   public static void startAction(byte action, int param) {
      actionType = action;
      actionParam = param;
      actionTimer = 0;
      // Action 18 runs with a timer of 64, while action 10 sets nothing beyond the fields above.
      if (action == 18) {
         actionTimer = 64;
      } else if (action != 10) {
         if (action == 11) {
            choiceIndex = 0;
            resetKeys();
            // During game over, action 11 only resets input and keys.
            if (fastForwarding) {
               return;
            }

            actionTimer = 100;
            updateWorld();
            actionTimer = 0;
         } else if (action == 11 || action == 11) {
            clearKeyState(-1, 3);
         } else {
            if (action == 14) {
               player.parent = createActor(0, 47, cameraX + 64 << 8, cameraY + 60 << 8);
               player.parent.flags |= 2048;
               player.parent.height = -15360;

               for(int i = 0; i < 3; ++i) {
                  Actor child;
                  (child = createActor(92, 47, cameraX + 16 + 6 << 8, cameraY + 120 - 29 + (i << 3) << 8)).flags |= 2048;
                  child.state = 12;
                  child.targetId = i;
                  child.setAnimation(1);
               }

               variables[27] = 50;
               player.updateAction(111);
               stopSound();
               startSound(-1);
            } else if (actionType == 6) {
               setEntryValue(popupListId, 3, 8, 0);
               short speakerId = getEntryValue(popupListId, 2, 1);
               // Unlisted speakers leave portrait at -1, which selects the 8/8/112 values below.
               int portrait = -1;
               switch (speakerId) {
                  case 18:
                  case 1352:
                     portrait = 40;
                     break;
                  case 1083:
                     portrait = 37;
                     break;
                  case 1091:
                     portrait = 19;
                     break;
                  case 1092:
                     portrait = 38;
                     break;
                  case 1316:
                     portrait = 39;
                     break;
                  case 1317:
                     portrait = 41;
                     break;
                  case 1410:
                     portrait = 47;
                     break;
                  default:
                     break;
               }

               setEntryValue(popupListId, 4, 1, 19);
               setEntryValue(popupListId, 4, 2, portrait);
               if (portrait >= 0) {
                  setEntryValue(popupListId, 2, 2, 24);
                  setEntryValue(popupListId, 3, 2, 24);
                  setEntryValue(popupListId, 3, 7, 96);
               } else {
                  setEntryValue(popupListId, 2, 2, 8);
                  setEntryValue(popupListId, 3, 2, 8);
                  setEntryValue(popupListId, 3, 7, 112);
               }
            }
         }
      }

   }

private static void updateWorld() {
        if (actionType != 0) {
            boolean animate = false;
            switch (actionType) {
                case 4: // fade in
                    actionTimer += 50;
                    if (actionTimer > 255) {
                        if (actionParam == 0) {
                            startAction((byte) 0, 0);
                            if (dialogActor != null)
                                dialogActor.onMessage(player, 1, 0, 0, 0);
                        } else {
                            fadeLevel = 254;
                            startAction((byte) 5, actionParam);
                            actionTimer = 255;
                            if (actionParam > 0) {
                                findEntity(actionParam).update();
                                animate = true;
                            }
                        }
                    } else {
                        fadeLevel = actionTimer;
                        animate = true;
                    }
                    break;
                case 5: // fade out, holding while a banner is shown
                    animate = true;
                    if (bannerTextId >= 0) {
                        fadeLevel = 255;
                        actionTimer++;
                        // Holds full fade for 17 ticks while the banner shows (timer 255 up to
                        // 272), then clears the banner and starts fading out from 255.
                        if (actionTimer > 271) {
                            bannerTextId = -1;
                            actionTimer = 255;
                        }
                    } else {
                        // Fading out from 255 goes 205, 155, 105, 55, 5, then below zero ends the
                        // action. Fade-in climbs by 50 the same way and stops past 255.
                        actionTimer -= 50;
                        if (actionTimer < 0) {
                            animate = false;
                            fadeLevel = 0;
                            startAction((byte) 0, 0);
                        } else {
                            fadeLevel = actionTimer;
                        }
                    }
                    break;
                case 6:
                    actionTimer++;
                    // Closing needs more than 10 ticks first, so a key still held from opening
                    // does not dismiss the panel at once. A game over closes it anyway.
                    if (fastForwarding || (actionTimer > 10 && advanceDialogPage(6, 3, getEntryValue(6, 3, 1)) != 0)) {
                        startAction((byte) 0, 0);
                        popupListId = -1;
                        if (dialogActor != null) {
                            dialogActor.onMessage(player, 1, 0, 0, 0);
                            // The message may start a new action. Returning here skips the world
                            // update for this tick.
                            if (actionType != 0) return;
                        }
                    } else {
                        return;
                    }
                    break;
                case 7: // free movement with cheat keys
                    if (isHeldOrActive(4112))
                        player.posX -= 1536;
                    if (isHeldOrActive(8256))
                        player.posX += 1536;
                    if (isHeldOrActive(1028))
                        player.posY -= 1536;
                    if (isHeldOrActive(2304))
                        player.posY += 1536;
                    
                    player.getBounds();
                    updateCamera();
                    int steps = 0;
                    
                    // The same key that starts free movement below also leaves it.
                    if (fastForwarding || isJustPressed(0x40000)) {
                        startAction((byte) 0, 0);
                    } else if (isJustPressed(1)) {
                        steps = 1;
                    } else if (isJustPressed(2)) {
                        steps = 10;
                    } else if (isJustPressed(0x80000) && cheatEnabled) {
                        for (int i = 0; i < entityCount; i++) {
                            Entity e = entities[i];
                            if (e instanceof Unit && !(e instanceof Player)) {
                                if (((Unit) e).health > 0 && Entity.intersects(e.getAdjustedBounds(),
                                        bounds)) {
                                    ((Unit) e).health = 0;
                                    ((Unit) e).updateAction(6);
                                }
                            }
                        }
                    }
                    
                    // Key 1 runs the level-up message once and key 2 ten times. Each pass refills
                    // health and ammo to the values in variables 206 and 207, in both the player
                    // and the shared variables.
                    for (int i = 0; i < steps; i++) {
                        player.onMessage(null, 17, 0, 0, Actor.levelStats[player.level][10]);
                        player.health = variables[201] = variables[206];
                        player.ammo = variables[202] = variables[207];
                    }
                    
                    if (isJustPressed(128))
                        invertView = !invertView;
                    if (isJustPressed(8))
                        player.onMessage(null, 23, 210, 0, 10000);
                    
                    animate = true;
                    break;
                case 9:
                    updateCamera();
                    if (cameraSpeedX == 0 && cameraSpeedY == 0)
                        startAction((byte) 0, 0);
                    return;
                case 10:
                    if (actionTimer % 43 == 0) {
                        int newParam;
                        // The loop redraws until the index differs from the previous step, so the
                        // same key never comes up twice in a row. It only ends if randomInRange
                        // can return more than one value.
                        for (newParam = randomInRange(1, directionKeyMasks.length); newParam == actionParam; newParam = randomInRange(
                                1, directionKeyMasks.length))
                            ;
                        actionParam = newParam;
                    }
                    int hitResult = -1;
                    
                    if (actionTimer % 43 < 15) {
                        if (isJustPressed(directionKeyMasks[actionParam - 1])) {
                            activateEntity(directionEntityIds[actionParam - 1]);
                            // A hit or a miss jumps the timer to tick 15 of the current 43-tick
                            // cycle, and the increment below makes it 16. That way the miss branch
                            // at tick 15 and a second press in the same cycle cannot fire.
                            // Example: hit at 90 gives 90/43*43+15 = 101, then 102.
                            actionTimer = actionTimer / 43 * 43 + 15;
                            variables[21]++;
                            hitResult = 1;
                        } else if (isAnyKeyJustPressed()) {
                            activateEntity(directionEntityIds[directionEntityIds.length - 1]);
                            actionTimer = actionTimer / 43 * 43 + 15;
                            hitResult = 0;
                        }
                        
                        // The prompt image is queued only on even ticks, so it flashes while the
                        // input window is open.
                        if (actionTimer % 2 == 0) {
                            // A glyph value minus 48 is shifted down once at 3 and again at 7 to
                            // close gaps in the image row. Example: 56 becomes 8, then 7, then 6.
                            // 55 also ends at 6.
                            int promptFrame = directionKeyCodes[actionParam - 1] - 48;
                            if (promptFrame >= 3) promptFrame--;
                            if (promptFrame >= 7) promptFrame--;
                            enqueueCommand(1, -1, 16, promptFrame, 0, player.posX >> 8,
                                    (player.posY - player.height >> 8) - 20);
                        }
                    } else if (actionTimer % 43 == 15) {
                        activateEntity(directionEntityIds[directionEntityIds.length - 1]);
                        hitResult = 0;
                    }
                    
                    if (hitResult >= 0) {
                        for (int i = 0; i < activeEntities.size(); i++) {
                            Entity e = (Entity) activeEntities.elementAt(i);
                            if (e.type == 8 && randomInRange(0, 3) == 0)
                                enqueueCommand(7, ((Actor) e).index, (hitResult == 1 ? 1067 : 1068), 0, 0, 15, 1);
                        }
                    }
                    
                    advanceScripts();
                    actionTimer++;
                    // Ten 43-tick cycles, then the player gets exit code 77.
                    if (actionTimer >= 430) {
                        startAction((byte) 0, 0);
                        player.scriptId = 77;
                        player.onMessage(player, 1, 0, 0, 0);
                    }
                    animate = true;
                    break;
                case 11: // choice menu
                    actionTimer++;
                    int selectable = 0;
                    boolean hasCancel = false;
                    
                    // The first short at this window's offset holds its entry count. The last
                    // entry serves as the highlight: the selected entry is copied into it.
                    for (int i = 0; i < drawCommands[commandOffsets[popupListId]]; i++) {
                        short kind = getEntryValue(popupListId, i, 0);
                        if (kind == 14 || kind == 15) {
                            if (selectable == choiceIndex) {
                                if (kind == 14)
                                    setEntryValue(popupListId, drawCommands[commandOffsets[popupListId]] - 1, 5,
                                            getEntryValue(popupListId, i, 3) + 2);
                                else if (kind == 15)
                                    System.arraycopy(drawCommands, entryValueIndex(popupListId, i, 1), drawCommands,
                                            entryValueIndex(popupListId, drawCommands[commandOffsets[popupListId]] - 1, 1), 4);
                            }
                            selectable++;
                        }
                        // Cancel is only offered when the window has an entry of kind 16.
                        if (kind == 16) hasCancel = true;
                    }
                    
                    if (selectable > 0 && isJustPressed(5140)) {
                        choiceIndex--;
                        if (choiceIndex < 0)
                            choiceIndex = selectable - 1;
                    } else if (selectable > 0 && isJustPressed(10560)) {
                        choiceIndex++;
                        if (choiceIndex >= selectable)
                            choiceIndex = 0;
                    } else if (hasCancel && isJustPressed(65536)) {
                        startAction((byte) 0, 0);
                        popupListId = -1;
                        // The previous choice in variables[255] is pushed before being replaced:
                        // -1 on cancel, the menu index on confirm. Only the low byte is kept on
                        // the stack.
                        historyStack[++historyTop] = (byte) variables[255];
                        variables[255] = -1;
                        if (dialogActor != null)
                            dialogActor.onMessage(player, 1, 0, 0, 0);
                    } else if (fastForwarding || (actionTimer > 10 && isJustPressed(49184))) {
                        startAction((byte) 0, 0);
                        popupListId = -1;
                        if (selectable > 0) {
                            historyStack[++historyTop] = (byte) variables[255];
                            variables[255] = (short) choiceIndex;
                        }
                        if (dialogActor != null)
                            dialogActor.onMessage(player, 1, 0, 0, 0);
                        startSound(3);
                    }
                    return;
                case 13:
                    actionTimer++;
                    popupListId = 6;
                    if (player.carriedActor != null) {
                        setEntryValue(popupListId, 4, 1, player.carriedActor.sprite.spriteId);
                        setEntryValue(popupListId, 4, 2, player.carriedActor.animId);
                        setEntryValue(popupListId, 3, 2, 24);
                        setEntryValue(popupListId, 3, 7, 96);
                    } else {
                        setEntryValue(popupListId, 4, 2, -1);
                    }
                    setEntryValue(popupListId, 2, 1, -1);
                    setEntryValue(popupListId, 3, 1, actionParam);
                    
                    if (player.state == 0x83 && Player.heldUpItem != -1) {
                        popupListId = 52;
                        // While the player is in state 0x83, key 8 on a pickup result 230..237
                        // leaves this panel and enters scene 12 instead.
                        if (isJustPressed(8) && Player.heldUpItem >= 230 && Player.heldUpItem <= 237) {
                            startAction((byte) 0, 0);
                            popupListId = -1;
                            Player.heldUpItem = -1;
                            openOverlay(12);
                            break;
                        }
                    }
                    
                    if (fastForwarding || (actionTimer > 10 && advanceDialogPage(popupListId, 3,
                            getEntryValue(popupListId, 3, 1)) != 0)) {
                        startAction((byte) 0, 0);
                        popupListId = -1;
                        // Results 99..127 and 157..162 are stored in variables 216 and 218 only
                        // when that slot is still zero, so the first one kept is not overwritten.
                        if (Player.heldUpItem >= 99 && Player.heldUpItem < 128 && variables[216] == 0) {
                            variables[216] = (short) Player.heldUpItem;
                            player.refreshEquipment();
                        }
                        if (Player.heldUpItem >= 157 && Player.heldUpItem < 163 && variables[218] == 0) {
                            variables[218] = Player.heldUpItem;
                            player.refreshEquipment();
                        }
                        Player.heldUpItem = -1;
                        if (dialogActor != null)
                            dialogActor.onMessage(player, 1, 0, 0, 0);
                    }
                    // Keys are cleared every tick of this panel, so each press is seen only once.
                    resetKeys();
                    return;
                case 14:
                    Actor buttonHint = null;
                    player.parent.setPosition(cameraX + 64 << 8, cameraY + 60 << 8);
                    
                    // A hint is spawned every 8 ticks until 256, 32 in all. The action ends after
                    // 336 ticks, or as soon as variables[27] drops below zero.
                    if (actionTimer < 256 && actionTimer % 8 == 0) {
                        int offset = randomInRange(0, 2);
                        buttonHint = createActor(92, 16, cameraX + 128 << 8, cameraY + 91 + (offset << 3) << 8);
                        buttonHint.flags |= 0x800;
                        buttonHint.setAnimation(81 + offset);
                        buttonHint.heading = 180;
                        buttonHint.speed = 512;
                    }
                    actionTimer++;
                    
                    for (int i = 0; i < activeEntities.size(); i++) {
                        Entity e = (Entity) activeEntities.elementAt(i);
                        if (e.type == 92) {
                            e.update();
                            ((Actor) e).updateMovement();
                        }
                    }
                    
                    updateSpawnPoints();
                    // The skip key forces both end conditions on the same tick.
                    if (isJustPressed(0x80000)) {
                        variables[27] = 100;
                        actionTimer = 337;
                    }
                    
                    if (actionTimer > 336 || variables[27] < 0) {
                        for (int i = 0; i < activeEntities.size(); i++) {
                            Entity e = (Entity) activeEntities.elementAt(i);
                            if (e.type == 92)
                                e.deactivate(true);
                        }
                        player.parent.deactivate(true);
                        player.scriptId = actionParam;
                        player.updateAction(0);
                        startAction((byte) 0, 0);
                        player.onMessage(player, 1, 0, 0, 0);
                    }
                    animate = true;
                    break;
                case 18: // scroll in
                    if (actionTimer > -16)
                        actionTimer -= 2;
                    else
                        startAction((byte) 0, 0);
                    break;
                case 19: // scroll out
                    if (actionTimer < 64)
                        actionTimer += 2;
                    else
                        startAction((byte) 0, 0);
                    break;
                case 22:
                    for (int i = 0; i < 8; i++)
                        slotCounts[i] = -1;
                    
                    popupListId = 50;
                    // Fire skips the free-running phase by jumping to 400, where slowing down and
                    // random stopping begin.
                    if (isJustPressed(16416) && actionTimer < 400)
                        actionTimer = 400;
                    
                    if (getEntryValue(popupListId, 0, 4) == 0) {
                        actionTimer++;
                        if (actionTimer < 500) {
                            // From tick 416 each tick may stop the spinner. randomInRange(0,16)
                            // must reach cursor+8, so a high cursor stops it less often. Stopping
                            // jumps straight to 500 and returns, leaving cursor on the value it
                            // stopped at.
                            if (actionTimer >= 416 && randomInRange(0, 16) >= cursor + 8) {
                                actionTimer = 500;
                                return;
                            }
                            int extra = 0;
                            // From tick 400 the extra value grows by one every 4 ticks. Example:
                            // tick 412 gives (412-400)/4 = 3.
                            if (actionTimer >= 400)
                                extra = (actionTimer - 400) / 4;
                            setEntryValue(popupListId, 0, 6, extra + 1);
                            setEntryValue(popupListId, 0, 4, -extra);
                            // cursor cycles 0..7, one step per advancing tick.
                            cursor = ++cursor % 8;
                        } else if (actionTimer > 500 || isJustPressed(16416)) {
                            Actor lockActor = (Actor) findEntity(actionParam);
                            // The result is sent as 230..237. Case 13 tests Player.heldUpItem
                            // against that same range.
                            int result = 230 + cursor;
                            startAction((byte) 0, 0);
                            lockActor.onMessage(player, 1, 0, 0, result);
                            popupListId = -1;
                        }
                    }
                    return;
                case 23:
                    if (actionParam == 8 && gameTicks % 5 == 0) {
                        startCameraShake(2);
                        enqueueCommand(1, -1, 30, 7, 0, cameraX + randomInRange(16, 112), cameraY - 2);
                    }
                    
                    player.hitCooldownTick = gameTicks;
                    // Each tick since player.stateStartTick counts 83. The 300, 2300, 2500 and 3500
                    // limits fall at about ticks 4, 28, 31 and 43.
                    int elapsedMs = (gameTicks - player.stateStartTick) * 83;
                    
                    if (actionParam == 7) {
                        if (gameTicks % 2 == 0)
                            enqueueCommand(1, player.index, 16, 4, 0, player.posX >> 8,
                                    (player.posY - player.height >> 8) - 28);
                        // With param 7, each fire press during the window adds one to stateStartTick,
                        // so the effect lasts longer by one tick per press.
                        if (elapsedMs > 300 && elapsedMs < 2500 && isJustPressed(16416))
                            player.stateStartTick++;
                    }
                    
                    // Param 5 ends at 2300 and hits nothing. Other params hit every non-player
                    // unit in view at 3500, with effect code 0x20000 | effectType << 8. For
                    // example, param 7 sends 0x20500.
                    if (elapsedMs >= 3500 || (actionParam == 5 && elapsedMs >= 2300)) {
                        if (actionParam != 5) {
                            int effectType = 1;
                            if (actionParam == 6) effectType = 4;
                            else if (actionParam == 7) effectType = 5;
                            else if (actionParam == 8) effectType = 10;
                            
                            for (int i = 0; i < activeEntities.size(); i++) {
                                Entity e = (Entity) activeEntities.elementAt(i);
                                if (e instanceof Unit && e.type != 1) {
                                    if (Entity.intersects(e.getBounds(), bounds)) {
                                        ((Unit) e).hitCooldownTick = -1L;
                                        e.onMessage(player, 0, 0, 0, 0x20000 | (effectType << 8));
                                    }
                                }
                            }
                        }
                        player.hitCooldownTick = -1L;
                        startAction((byte) 0, 0);
                        if (actionParam == 8)
                            player.onMessage(player, 0, 0, 0, 256);
                    } else if (elapsedMs > 300 && elapsedMs < 2300) {
                        if (actionParam == 5) {
                            if (gameTicks % 3 == 0) {
                                for (int k = 0; k < 4; k++) {
                                    Actor objEnt = createActor(11, 43, player.posX, player.posY);
                                    objEnt.heading = k * 90;
                                    // The ring radius grows by 16 pixels every 3 ticks past 300.
                                    // Example: 830 ms gives 530/83 = 6, 6/3 = 2, so 16*2+16 = 48.
                                    // The shift by 8 puts it in the 8-bit fixed point used by
                                    // positions.
                                    int dist = 16 * ((elapsedMs - 300) / 83 / 3) + 16;
                                    objEnt.posX = objEnt.offsetX(dist << 8);
                                    objEnt.posY = objEnt.offsetY(dist << 8);
                                    objEnt.sequenceId = 131;
                                    objEnt.flags &= -17;
                                    objEnt.parent = player;
                                    objEnt.updateAction(556);
                                }
                            }
                        } else if (actionParam == 6 || actionParam == 7 || actionParam == 8) {
                            for (int i = 0; i < (actionParam != 6 ? 1 : 2); i++) {
                                // Positions are pixels shifted left by 8, and the shift binds
                                // after the addition. So this is (cameraX + r) << 8.
                                int x = cameraX + randomInRange(0, 128) << 8;
                                int y = cameraY + randomInRange(0, 149) << 8;
                                if (actionParam == 8) {
                                    Actor.createChild(player, x, y, 655360);
                                } else {
                                    Actor child;
                                    child = createActor(35, 5, x, cameraY << 8);
                                    child.count = y;
                                    child.parent = player;
                                    child.heading = 90;
                                    child.sequenceId = (actionParam == 6) ? 59 : 60;
                                    child.flags &= -17;
                                    child.updateAction(106);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            
            if (animate) {
                for (int i = 0; i < entityCount; i++) {
                    Entity e = entities[i];
                    // While an action animates, only entities with one of these flags advance; the
                    // rest of the world is frozen.
                    if ((e.flags & 0x40010000) != 0)
                        e.advanceAnimation();
                }
                gameTicks++;
                return;
            }
        }
        
        gameTicks++;
        if (cheatEnabled && isJustPressed(0x40000)) {
            if (player.state == 255)
                player.updateAction(1);
            else
                player.state = 1;
            startAction((byte) 7, 0);
        }
        
        for (int i = 0; i < activeEntities.size(); i++) {
            Entity e = (Entity) activeEntities.elementAt(i);
            e.advanceAnimation();
        }
        updateSpawnPoints();
        
        for (int i = 0; i < activeEntities.size(); i++) {
            Entity e = (Entity) activeEntities.elementAt(i);
            if ((e.flags & 0x40000000) == 0 && (e.flags & 0x10000) != 0) {
                boolean isActor = e instanceof Actor;
                // During action 23, units and types 66 and 13 neither move nor update.
                boolean shouldAnimate = isActor && (actionType != 23 ||
                        (!(e instanceof Unit) && e.type != 66 && e.type != 13));
                
                if (shouldAnimate) {
                    Actor actor = (Actor) e;
                    actor.updateMovement();
                    actor.alignToSurface();
                    actor.resolveActorCollisions();
                }
                
                if (!(actionType == 23 && (e instanceof Unit || e.type == 66 || e.type == 13)))
                    e.update();
            }
        }
        
        int runningScripts = advanceScripts();
        updateCamera();
        
        // Saving happens only when the player is alive, nothing counts as active and no menu is
        // open, and only if the saved phase matches the current one.
        if (player.health > 0 && autosavePending && runningScripts == 0 && dialogActor == null) {
            if (saveBuffer[1] == phase)
                saveGame(player.index);
        }
    }

    static void updateSpawnPoints() {
        for (int i = 0; i < spawnCount; i++) {
            int[] rect = spawnPoints[i];
            if (Entity.intersects(rect, bounds)) {
                if (spawnPoints[i][4] == 0) {
                    // Field 4 of a spawn rectangle marks it as entered. Entities inside are then
                    // activated only on the edge into view, and deactivated once on the edge out.
                    spawnPoints[i][4] = 0x10000;
                    for (int j = 0; j < entityCount; j++) {
                        Entity e = entities[j];
                        if ((e.flags & 0x8030080) != 0)
                            continue;
                        if (Entity.containsPoint(e.posX, e.posY, rect))
                            e.activate();
                    }
                }
            } else if (spawnPoints[i][4] != 0) {
                spawnPoints[i][4] = 0;
                for (int j = 0; j < activeEntities.size(); j++) {
                    Entity e = (Entity) activeEntities.elementAt(j);
                    if ((e.flags & 0x8000080) != 0)
                        continue;
                    if (Entity.containsPoint(e.posX, e.posY, rect))
                        e.deactivate(false);
                }
            }
        }
        
        for (int i = 0; i < activeEntities.size(); i++) {
            Entity e = (Entity) activeEntities.elementAt(i);
            // Entities stay active only while, within mask 0x8030000, just the 0x10000 bit is set.
            // The i-- keeps the loop from skipping the element that slides into the freed index.
            if ((e.flags & 0x8030000) != 0x10000) {
                activeColliders.removeElement(e);
                activeEntities.removeElementAt(i--);
            }
        }
    }

    /**
     * Returns true when a is drawn under b: the lower posY first, with ties broken by height. For
     * type 13 or 12 against the player or its own type, overlapping bounds compare height only.
     */
    private static boolean isDrawnBefore(Entity a, Entity b) {
        if ((a.type == 13 && (b.type == 1 || b.type == 13))
                || (a.type == 12 && (b.type == 1 || b.type == 12))) {
            if (a.intersectsRect(b.bounds)) {
                if (a.height < b.height)
                    return true;
            } else if (a.posY < b.posY) {
                return true;
            } else if (a.posY == b.posY && a.height < b.height) {
                return true;
            }
        } else if (a.posY < b.posY) {
            return true;
        } else if (a.posY == b.posY && a.height < b.height) {
            return true;
        }
        return false;
    }

    /**
     * All game state is static. The screen is 128x149, with a HUD strip in rows 0..28 and the world
     * viewport in rows 29..148.
     */

    private static void paintWorld() {
        if (actionType != 20) {
            if (blackoutFrames > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 29, 128, 120);
                // The viewport stays black for blackoutFrames frames. The last of them starts
                // event 5 on the focus entity and sets fadeLevel to 254.
                if (--blackoutFrames == 0) {
                    fadeLevel = 254;
                    startAction((byte) 5, actionParam);
                    actionTimer = 255;
                }
            } else {
                int viewX = cameraX - mapOriginX;
                int viewY = cameraY;
                int tileLeft = viewX / 8;
                if (viewX < 0) {
                    tileLeft -= 8;
                }
                int tileTop = viewY / 8;
                if (viewY < 0) {
                    tileTop -= 8;
                }
                // Seventeen columns and sixteen rows cover the viewport plus the partial tile at
                // any scroll offset. This matches the ring size, so every tile in range has its
                // own slot.
                int tileRight = tileLeft + 16;
                int tileBottom = tileTop + 15;
                if (redrawAllTiles) {
                    drawTiledArea(backGraphics[0], tileLeft, tileTop, tileRight, tileBottom, firstTileLayer[0], lastTileLayer[0], cachedCols[0], cachedRows[0]);
                    cacheX1[0] = tileLeft;
                    cacheY1[0] = tileTop;
                    cacheX2[0] = tileRight;
                    cacheY2[0] = tileBottom;
                    redrawAllTiles = false;
                } else {
                    // Redraw only the tile columns that scrolled into view
                    if (cacheX1[0] != tileLeft || cacheX2[0] != tileRight) {
                        int from;
                        int to;
                        // A cached range lying to the right of the new one means the view moved
                        // left, so the new columns run from tileLeft up to the old left edge.
                        // Otherwise they follow the old right edge. New columns span the new full
                        // row range, and the row pass below uses the already updated column range,
                        // so corner tiles are covered.
                        if (cacheX1[0] >= tileLeft && cacheX2[0] >= tileRight) {
                            from = tileLeft;
                            to = cacheX1[0] - 1;
                        } else {
                            from = cacheX2[0] + 1;
                            to = tileRight;
                        }
                        drawTiledArea(backGraphics[0], from, tileTop, to, tileBottom, firstTileLayer[0], lastTileLayer[0], cachedCols[0], cachedRows[0]);
                        cacheX1[0] = tileLeft;
                        cacheX2[0] = tileRight;
                    }
                    // Redraw only the tile rows that scrolled into view
                    if (cacheY1[0] != tileTop || cacheY2[0] != tileBottom) {
                        int from;
                        int to;
                        if (cacheY1[0] >= tileTop && cacheY2[0] >= tileBottom) {
                            from = tileTop;
                            to = cacheY1[0] - 1;
                        } else {
                            from = cacheY2[0] + 1;
                            to = tileBottom;
                        }
                        drawTiledArea(backGraphics[0], tileLeft, from, tileRight, to, firstTileLayer[0], lastTileLayer[0], cachedCols[0], cachedRows[0]);
                        cacheY1[0] = tileTop;
                        cacheY2[0] = tileBottom;
                    }
                }
                // The back buffer wraps around, so it is blitted in up to four pieces
                int srcX;
                // The back buffer is a 136x128 ring of 17x16 eight-pixel tiles, one tile wider and
                // one tile taller than the 128x120 viewport. srcX and srcY are the view origin
                // inside that ring. They are pushed back to non-negative because Java's % keeps
                // the sign of the dividend.
                if ((srcX = viewX % 136) < 0) {
                    srcX += 136;
                }
                int srcY;
                if ((srcY = viewY % 128) < 0) {
                    srcY += 128;
                }
                // wrapX is where the 128-pixel span ends inside the ring, and it is greater than
                // srcX only when the span does not cross the right edge. Example: srcX 20 gives
                // wrapX 12, so 116 columns come from x 20 and 12 columns come from x 0, placed at
                // screen x 116.
                int wrapX = (srcX + 128) % 136;
                int wrapY = (srcY + 120) % 128;
                if (wrapX > srcX) {
                    if (wrapY > srcY) {
                        graphics.drawRegion(backBuffers[0], srcX, srcY, 128, 120, 0, 0, 29, 0);
                    } else {
                        // Example: srcY 100 gives wrapY 92, so 28 rows from y 100 fill screen rows
                        // 29..56, and 92 rows from y 0 start at 149 - 92 = 57.
                        graphics.drawRegion(backBuffers[0], srcX, srcY, 128, 120 - wrapY, 0, 0, 29, 0);
                        graphics.drawRegion(backBuffers[0], srcX, 0, 128, wrapY, 0, 0, 149 - wrapY, 0);
                    }
                } else if (wrapY > srcY) {
                    graphics.drawRegion(backBuffers[0], srcX, srcY, 128 - wrapX, 120, 0, 0, 29, 0);
                    graphics.drawRegion(backBuffers[0], 0, srcY, wrapX, 120, 0, 128 - wrapX, 29, 0);
                } else {
                    graphics.drawRegion(backBuffers[0], srcX, srcY, 128 - wrapX, 120 - wrapY, 0, 0, 29, 0);
                    graphics.drawRegion(backBuffers[0], srcX, 0, 128 - wrapX, wrapY, 0, 0, 149 - wrapY, 0);
                    graphics.drawRegion(backBuffers[0], 0, srcY, wrapX, 120 - wrapY, 0, 128 - wrapX, 29, 0);
                    graphics.drawRegion(backBuffers[0], 0, 0, wrapX, wrapY, 0, 128 - wrapX, 149 - wrapY, 0);
                }
            }
            graphics.setClip(0, 29, 128, 120);
            // Until the reverse translate, drawing is in world pixels. The 29-pixel shift keeps
            // the viewport below the HUD strip.
            graphics.translate(-cameraX, -cameraY + 29);
            combatUnitsDrawn = 0;
            drawList.removeAllElements();
            int backCount = 0;
            int middleEnd = 0;
            // The draw list holds three bands: background [0, backCount), middle [backCount,
            // middleEnd) and foreground [middleEnd, size). Inserting into an earlier band shifts
            // the later ones, which is why a background insert also advances middleEnd.
            for (int k = 0; k < entityCount; k++) {
                Entity entity;
                // Type 302 is always drawn. Any other entity needs a sprite, must have neither
                // flag 0x8000000 nor 0x8, and must be type 15, or type 91 with flag 0x10000, or
                // overlap the visible bounds.
                if ((entity = entities[k]).type == 302 || entity.sprite != null && (entity.flags & 0x8000008) == 0
                        && (entity.type == 15 || entity.type == 91 && (entity.flags & 0x10000) != 0 || Entity.intersects(entity.getAdjustedBounds(), bounds))) {
                    int depth = entity.posY;
                    if ((entity.flags & 0x4000) != 0) {
                        // Flag 0x4000 entities render at once, so they end up beneath everything
                        // in the draw list.
                        entity.render(graphics);
                    } else if ((entity.flags & 0x800) != 0) {
                        // Foreground entities, ordered by y
                        int pos;
                        // The foreground band is sorted by posY ascending. An entity with equal y
                        // goes after the existing entries, so ties keep load order.
                        for (pos = middleEnd; pos < drawList.size() && depth >= ((Entity) drawList.elementAt(pos)).posY; pos++) {}
                        drawList.insertElementAt(entity, pos);
                    } else if ((entity.flags & 0x1000) != 0) {
                        // Background entities
                        int pos;
                        for (pos = 0; pos < backCount && !isDrawnBefore(entity, (Entity) drawList.elementAt(pos)); pos++) {}
                        drawList.insertElementAt(entity, pos);
                        backCount++;
                        middleEnd++;
                    } else {
                        int pos;
                        for (pos = backCount; pos < middleEnd && !isDrawnBefore(entity, (Entity) drawList.elementAt(pos)); pos++) {}
                        drawList.insertElementAt(entity, pos);
                        middleEnd++;
                    }
                }
            }
            for (int k = 0; k < drawList.size(); k++) {
                ((Entity) drawList.elementAt(k)).render(graphics);
            }
            updateEffects(-1);
            graphics.translate(cameraX, cameraY - 29);
            if (actionType == 14 && variables[27] > 0) {
                sprites[19].drawEntry(graphics, 17, 0, 22, 102, 0, 0, 0);
                graphics.setClip(23, 103, variables[27] * 51 / 100, 8);
                int animId = variables[27] > 75 ? 32 : 18;
                int frameCount = sprites[19].getEntryCount(animId);
                sprites[19].drawEntry(graphics, animId, gameTicks % frameCount, 23, 102, 0, 0, 0);
                graphics.setClip(0, 0, 128, 149);
            }
        }
        if (variables[0] > 0) {
            if (gameTicks % 12 == 0 && actionType == 0 && screenState == 2) {
                variables[0]--;
                if (variables[0] == 0 && actionType == 0) {
                    // On reaching zero, level 23 sends message 57 to the player instead of
                    // switching to state 9.
                    if (activeItem == 23) {
                        dialogActor = player;
                        player.scriptId = 57;
                        player.onMessage(null, 1, 0, 0, 0);
                    } else {
                        openOverlay(9);
                    }
                }
            }
            // variables[0] is a countdown in seconds that ticks once per 12 frames, and only in
            // scene phase 0 of state 2. Example: 65 is shown as "1 : 05".
            int minutes = variables[0] / 60;
            int seconds = variables[0] % 60;
            String time = new StringBuffer().append("").append(minutes).append(seconds >= 10 ? " : " : " : 0").append(seconds).toString();
            drawText(graphics, time, 64, 37, 17, 1, 0);
        } else if (spinnerFrame >= 0) {
            drawLoadingSpinner();
        }
        graphics.setClip(0, 0, 128, 149);
        if (Player.refilling && actionType == 0 && screenState == 2) {
            // Health and ammo climb by their step sizes and are clamped to the maxima in
            // variables[206] and variables[207]. The refill ends only when both are full.
            if (player.health < variables[206]) {
                player.health += Player.healSteps;
            }
            if (player.health >= variables[206]) {
                player.health = variables[206];
            }
            if (player.ammo < variables[207]) {
                player.ammo += Player.ammoSteps;
            } else {
                player.ammo = variables[207];
            }
            if (player.health >= variables[206] && player.ammo >= variables[207]) {
                Player.refilling = false;
            }
        }
        // The letterbox grows 4 pixels a frame up to 32 while mode 1 is set, and shrinks by 4
        // otherwise. The bottom bar is half the height of the top bar.
        if (cameraMode == 1 && letterboxHeight < 32) {
            letterboxHeight += 4;
        }
        int promptY = 138;
        // Bit n of the mask enables the softkey bar on screen n, which is set for screens 0, 4,
        // 16, 17, 25, 26 and 30. The shift is on an int, so phase is taken modulo 32. When the
        // bar shows, the prompt moves up from y 138 to y 127.
        if (softkeyListId != -1 && (0x46030011L & 1 << phase) != 0L) {
            drawCommandList(graphics, softkeyListId);
            promptY = 127;
        }
        if (promptListId != -1) {
            setEntryValue(promptListId, 0, 2, promptY);
            drawCommandList(graphics, promptListId);
        }
        if (screenState == 2) {
            drawCommandList(graphics, 45);
        }
        // The HUD is rebuilt only when health, ammo or score changed, a flash is running, or
        // hudDirty is set. Otherwise the cached image is reused. When hudFlashTimer reaches 0 it forces
        // one last rebuild and then parks at -1.
        if (lastHudHealth == player.health && lastHudAmmo == player.ammo && lastScore == variables[208] && hudFlashTimer < 0 && !hudDirty) {
            graphics.drawImage(hudImage, 0, 0, 0);
        } else {
            if (lastHudHealth != player.health) {
                lastHudHealth = player.health;
            }
            if (lastHudAmmo != player.ammo) {
                lastHudAmmo = player.ammo;
            }
            if (lastScore != variables[208]) {
                lastScore = variables[208];
            }
            if (hudDirty) {
                hudDirty = false;
            }
            if (hudFlashTimer == 0) {
                hudFlashTimer--;
            }
            Graphics hud = hudGraphics;
            variables[201] = (short) player.health;
            variables[202] = (short) player.ammo;
            // These percentages divide by variables[207] and variables[206], so both maxima must
            // be nonzero whenever the HUD is rebuilt.
            hudValues[stackTop++] = player.ammo * 100 / variables[207];
            hudValues[stackTop++] = player.health * 100 / variables[206];
            int scorePercent;
            if (variables[209] == 0) {
                scorePercent = 0;
            } else {
                // The score maps onto 0..99 and is clamped. A variables[209] of zero shows 0.
                // Example: 30 of 60 gives 49.
                scorePercent = variables[208] * 99 / variables[209];
            }
            setEntryValue(23, 7, 3, scorePercent > 0 ? scorePercent > 99 ? 99 : scorePercent : 0);
            // At or below 20% of maximum health, the HUD script gets value 49 instead of 1.
            if (variables[201] * 100 / variables[206] <= 20) {
                setEntryValue(23, 3, 2, 49);
            } else {
                setEntryValue(23, 3, 2, 1);
            }
            drawCommandList(hud, 23);
            hudValues[stackTop++] = 33;
            drawCommandList(hud, 51);
            if (hudFlashTimer > 0) {
                hudFlashTimer--;
                drawCommandList(hud, 43);
            }
            hud.drawImage(hudImage, 0, 0, 0);
            // frameCounter counts down. At 1 it restores values 6 and 21 in the softkey and
            // prompt scripts, and while no timer runs those values are forced on every rebuild.
            if (frameCounter > 0) {
                if (--frameCounter == 1) {
                    if (softkeyListId != -1 && getEntryValue(softkeyListId, 2, 2) != 6) {
                        setEntryValue(softkeyListId, 2, 2, 6);
                    }
                    if (promptListId != -1 && getEntryValue(promptListId, 2, 2) != 21) {
                        setEntryValue(promptListId, 2, 2, 21);
                    }
                }
            } else {
                if (softkeyListId != -1) {
                    setEntryValue(softkeyListId, 2, 2, 6);
                }
                if (promptListId != -1) {
                    setEntryValue(promptListId, 2, 2, 21);
                }
            }
        }
        if (letterboxHeight > 0) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, letterboxHeight);
            graphics.fillRect(0, 149 - letterboxHeight / 2, 128, letterboxHeight / 2);
            if (cameraMode != 1) {
                if ((letterboxHeight -= 4) > 60) {
                    if (bannerTextId >= 0) {
                        drawWrappedText(graphics, getString(bannerTextId), 64, 46, 17, 1, 0, 112, 0, 255);
                    }
                } else if (letterboxHeight <= 0) {
                    // The banner is forgotten once the bars have fully closed.
                    bannerTextId = -1;
                }
            } else if (letterboxHeight == 32 && captionEnd <= 0 && cutsceneSkippable) {
                drawText(graphics, getString(1093), 64, 149 - (16 + lineHeights[0]) / 2, 1, 0, 0);
            }
            drawCommandList(graphics, 55);
        }
        if (fadeLevel > 0 && (screenState != 3 || subScreen != 10)) {
            if (fadeLevel > 0) {
                int barHeight;
                // fadeLevel / 3 is capped at 75, so any fadeLevel from 225 up gives full bars.
                // Example: 254 gives 84, which is capped to 75.
                if ((barHeight = fadeLevel / 3) > 75) {
                    barHeight = 75;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, barHeight);
                graphics.fillRect(0, 149 - barHeight, 128, 149 - barHeight);
                drawCommandList(graphics, 55);
            }
            graphics.translate(-cameraX, -cameraY + 29);
            for (int k = 0; k < overlayEntities.size(); k++) {
                ((Entity) overlayEntities.elementAt(k)).render(graphics);
            }
            graphics.translate(cameraX, cameraY - 29);
            if (bannerTextId >= 0 && fadeLevel >= 254 && 11 != screenState) {
                int bannerY = 46;
                // Text 1124 is centred in the top letterbox bar instead of at y 46.
                if (bannerTextId == 1124) {
                    bannerY = (32 - lineHeights[0]) / 2;
                }
                drawWrappedText(graphics, getString(bannerTextId), 64, bannerY, 17, 1, 0, 112, 0, 255);
            }
        }
        if (floatingTextId > 0) {
            graphics.setClip(0, 60, 128, 200);
            // scrollTextY is in thousandths of a pixel. The text is drawn for one frame only, so
            // it must be set again every frame to stay visible.
            drawWrappedText(graphics, getString(floatingTextId), 64, scrollTextY / 1000, 17, 1, 0, 120, 0, 50);
            graphics.setClip(0, 29, 128, 120);
            floatingTextId = -1;
        }
        if (popupListId != -1) {
            graphics.setClip(0, 0, 128, 149);
            int script = popupListId;
            // While the focus changes, the popup grows from the focused actor towards the screen top
            if (actionTimer < 3 && popupActor != dialogActor) {
                if (actionTimer == 0) {
                    script = 18;
                } else if (actionTimer == 1) {
                    script = 19;
                } else if (actionTimer == 2) {
                    script = 20;
                    // Recording the focus at step 2 ends the growth, and later frames run
                    // popupListId itself.
                    popupActor = dialogActor;
                }
                if (dialogActor != null) {
                    int startX = (dialogActor.posX >> 8) - cameraX;
                    int startY;
                    // The start is kept at or below y 29 so the popup never begins over the HUD.
                    if ((startY = (dialogActor.posY >> 8) - cameraY - 10) < 29) {
                        startY = 29;
                    }
                    // The popup slides a third of the way per step from the actor's screen
                    // position towards (64, 0). Example: startX 10 at step 1 gives 10 + 54 / 3 =
                    // 28. Actor positions are 8.8 fixed point, hence the shift by 8.
                    setEntryValue(script, 0, 1, startX + (64 - startX) * actionTimer / 3);
                    setEntryValue(script, 0, 2, startY + (0 - startY) * actionTimer / 3);
                }
            }
            drawCommandList(graphics, script);
        } else {
            popupActor = dialogActor;
        }
        if (captionEnd > 0) {
            String cueText = getString(1389);
            int textX = 4;
            int anchor = 20;
            // '`' marks a pause in the revealed text
            if (cueText.charAt(captionEnd) == '`') {
                if (++menuItemIds[1] > 8) {
                    if (captionStart < captionEnd) {
                        captionStart += 6;
                        textX = menuItemIds[0];
                        anchor = 24;
                    } else if (fadeLevel <= 0) {
                        if (captionEnd < cueText.length() - 1) {
                            menuItemIds[1] = 0;
                            captionStart = ++captionEnd;
                        } else {
                            captionEnd = 0;
                        }
                    }
                }
            } else {
                captionEnd++;
            }
            menuItemIds[0] = drawTextSegment(graphics, cueText, textX, 133, anchor, 0, 1, captionStart, captionEnd);
        }
        if (actionType == 18 || actionType == 19) {
            int focusX;
            int focusY;
            if (actionParam > 0) {
                Entity target;
                focusX = ((target = findEntity(actionParam)).posX >> 8) - cameraX;
                focusY = (target.posY >> 8) - cameraY;
            } else {
                focusX = 64;
                focusY = 60;
            }
            drawIrisMask(graphics, focusX, focusY, actionTimer);
        }
        if (actionType == 5 || actionType == 4) {
            int barHeight;
            if ((barHeight = fadeLevel / 3) > 75) {
                barHeight = 75;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, barHeight);
            graphics.fillRect(0, 149 - barHeight, 128, 149 - barHeight);
            if (phase == 5 && bannerTextId >= 0 && fadeLevel >= 254) {
                int bannerY = 46;
                if (bannerTextId == 1124) {
                    bannerY = (32 - lineHeights[0]) / 2;
                }
                drawWrappedText(graphics, getString(bannerTextId), 64, bannerY, 17, 1, 0, 112, 0, 255);
            }
        }
    }

    /**
     * The right text id comes first. The left label starts at x 1 and the right label ends at x
     * 127, both on the bottom row at y 142.
     */
    private static void drawBottomLabels(Graphics graphics, int rightTextId, int leftTextId) {
        drawText(graphics, getString(leftTextId), 1, 142, 4, 0, 0);
        drawText(graphics, getString(rightTextId), 127, 142, 8, 0, 0);
    }

    /**
     * Each record is one count byte followed by that many little-endian 16-bit values: type,
     * index, then params. params[0] and params[1] are x and y in pixels, params[2] holds the low
     * 16 flag bits, and params[3], when present, is an animation.
     */
    private static void loadLevel(DataInputStream stream, int length) {
        // Any exception, such as a short record, more than 400 entities or more than 30 zones,
        // ends the load silently and keeps whatever was built so far.
        try {
            neededSpriteMask = 576469549471074592L;
            byte[] bytes = new byte[length];
            stream.read(bytes);
            entities = new Entity[400];
            entityCount = 0;
            spawnPoints = new int[30][];
            spawnCount = 0;
            short pos = 0;
            while (pos < length) {
                short countPos = pos;
                pos++;
                int count;
                short[] record = new short[count = bytes[countPos] & 0xff];
                // Each record is a list of little-endian 16-bit values
                for (int k = 0; k < count; k++) {
                    short highPos = (short) (pos + 1);
                    int low = bytes[pos] & 0xff;
                    pos = (short) (highPos + 1);
                    record[k] = (short) (low | (bytes[highPos] & 0xff) << 8);
                }
                int read = 0;
                short type = record[read++];
                short index = record[read++];
                short[] params = new short[record.length - 2];
                for (int k = 0; k < params.length; k++) {
                    params[k] = record[read++];
                }
                Entity entity;
                switch (type) {
                    case 0:
                        // Type 0 records need at least five params for this check.
                        if (params[4] == 13) {
                            entity = new Actor();
                            break;
                        }
                        entity = new Entity();
                        break;
                    case 1:
                        // Each type 1 record replaces the static player, so the last one wins.
                        entity = player = new Player();
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                    case 18:
                    case 21:
                    case 22:
                    case 25:
                    case 26:
                    case 28:
                    case 31:
                    case 35:
                    case 37:
                    case 44:
                    case 45:
                    case 46:
                    case 48:
                    case 50:
                    case 51:
                    case 55:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 65:
                    case 66:
                    case 69:
                    case 70:
                    case 72:
                    case 73:
                    case 76:
                    case 79:
                    case 81:
                    case 86:
                    case 90:
                    case 91:
                    case 92:
                        entity = new Actor();
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 10:
                    case 36:
                    case 39:
                    case 41:
                    case 43:
                    case 47:
                    case 54:
                    case 56:
                    case 58:
                        entity = new Unit();
                        break;
                    case 24:
                        if ((params[2] & 0x10) != 0) {
                            entity = new Actor();
                            break;
                        }
                        entity = new Entity();
                        break;
                    default:
                        entity = new Entity();
                        break;
                }
                entity.type = type;
                entity.index = index;
                entity.params = params;
                // Positions become 8.8 fixed point. Example: x 12 is stored as 3072.
                entity.posX = entity.params[0] << 8;
                entity.posY = entity.params[1] << 8;
                entity.flags |= entity.params[2] & 0xffff;
                assignSprite(type, entity);
                if (entity.params.length > 3 && entity.sprite != null) {
                    entity.setAnimation(entity.params[3]);
                }
                // Type 83 records are rectangular zones, not entities
                if (entity.type == 83) {
                    // Zones store left, top, right and bottom in fixed point, and the fifth slot
                    // stays 0.
                    spawnPoints[spawnCount] = new int[5];
                    spawnPoints[spawnCount][0] = entity.posX;
                    spawnPoints[spawnCount][1] = entity.posY;
                    spawnPoints[spawnCount][2] = entity.posX + (entity.params[3] << 8);
                    spawnPoints[spawnCount][3] = entity.posY + (entity.params[4] << 8);
                    spawnCount++;
                } else {
                    entities[entityCount++] = entity;
                }
                if (entity.sprite != null) {
                    // Bit n of neededSpriteMask marks sprite n as used by the level. Long shifts take the
                    // id modulo 64.
                    neededSpriteMask |= 1L << entity.sprite.spriteId;
                }
            }
            sortEntities(0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Entities whose top two flag bits are 1 then 0 are removed, except type 51 and type 24 with
     * sprite 13. Units other than type 1 get flag 0x10 (type 41 excepted) and are switched off.
     * Type 31 entities, which load as actors, get a fresh sprite and are reset to action 0.
     */
    public static void resetEntities() {
        for (int k = 0; k < entityCount; k++) {
            Entity entity = entities[k];
            boolean resetEntity = false;
            if ((entity.flags & 0xc0000000) == Integer.MIN_VALUE && entity.type != 51 && (entity.type != 24 || entity.sprite.spriteId != 13)) {
                removeEntity(entity);
            } else {
                if (entity instanceof Unit && entity.type != 1) {
                    resetEntity = false;
                    if (entity.type != 41) {
                        entity.flags |= 0x10;
                    }
                    ((Unit) entity).setCombatMode(false);
                } else if (entity.type == 31) {
                    resetEntity = true;
                }
                if (resetEntity) {
                    assignSprite(entity.type, entity);
                    entity.flags &= ~0x20000;
                    entity.flags &= ~8;
                    ((Actor) entity).updateAction(0);
                    entity.reset();
                }
            }
        }
    }

    /**
     * Only the run of entities at the end of the array that carry flag 0x80000000 is searched, so
     * such entities must be kept at the tail. Removal moves the last entity into the freed slot,
     * so order is not kept. If the entity is not in that run, nothing changes.
     */
    public static void removeEntity(Entity entity) {
        for (int k = entityCount - 1; (entities[k].flags & 0x80000000) != 0; k--) {
            if (entities[k] == entity) {
                entityCount--;
                entities[k] = entities[entityCount];
                entities[entityCount] = null;
                sortEntities(k - 1);
                return;
            }
        }
    }

    /**
     * Canvas holding the game's shared static state: entities, the script table, and save and load
     * through two record-store records.
     */

    public static Actor createActor(int type, int spriteId, int x, int y) {
        Actor actor;
        // Types 10 and 36 become Units with flag 16; type 10 also skips reset below.
        if (10 == type || 36 == type) {
            Unit unit;
            (unit = new Unit()).flags |= 16;
            actor = unit;
        } else {
            actor = new Actor();
        }

        // Indices stay contiguous while entities are only appended at entityCount.
        actor.index = entityBase + entityCount;
        entities[entityCount++] = actor;
        actor.type = type;
        // -1 leaves the sprite unset.
        if (spriteId != -1) {
            actor.sprite = sprites[spriteId];
        }

        // Sets bits 31 and 7; bit 31 marks actors created at runtime, which loadGame removes
        // before restoring entity state.
        actor.flags |= -2147483520;
        actor.posX = x;
        actor.posY = y;
        if (type != 10) {
            actor.reset();
        }

        actor.getBounds();
        actor.activate();
        actor.updateAction(0);
        return actor;
    }

    static void assignSprite(int type, Entity entity) {
        entity.sprite = null;
        if (1 == type && phase == 18) {
            neededSpriteMask |= 1099511627776L;
        }

        if (0 == type) {
            entity.sprite = sprites[entity.params[4]];
        } else {
            if (8 == type) {
                entity.sprite = sprites[entity.params[12]];
            } else if (28 == type) {
                if (entity.params[4] == 1) {
                    entity.sprite = sprites[8];
                } else {
                    entity.sprite = sprites[12];
                }
            } else if (22 == type) {
                entity.sprite = sprites[entity.params[6]];
            } else if (90 == type) {
                entity.sprite = sprites[entity.params[4]];
            } else if (48 == type) {
                entity.sprite = sprites[entity.params[4]];
            } else if (40 == type) {
                if (entity.params[8] == 1) {
                    entity.sprite = sprites[8];
                }
            } else if (23 == type) {
                if (entity.params[9] != 1 && entity.params[9] != 2) {
                    entity.sprite = sprites[16];
                } else {
                    entity.sprite = sprites[30];
                }
            } else if (27 == type) {
                if (entity.params[5] == 11) {
                    neededSpriteMask |= 1073741824L;
                }
            } else if (51 == type) {
                neededSpriteMask |= 8192L;
            }
        }

        // Looks up the entity's own type, not the type argument, and applies only when no branch
        // above set a sprite.
        byte defaultSprite = defaultSpriteIds[entity.type];
        if (entity.sprite == null && defaultSprite >= 0) {
            entity.sprite = sprites[defaultSprite];
        }
    }

    // Sorts the entities from the given position on by index and recomputes entityBase
    private static void sortEntities(int index) {
        // Assumes at least one entity and contiguous indices: with 5 entities and a last index of
        // 104, entityBase becomes 100.
        int i;
        for(i = index; i < entityCount - 1; ++i) {
            for(int j = i; j < entityCount; ++j) {
                if (entities[i].index > entities[j].index) {
                    Entity tmp;
                    tmp = entities[i];
                    entities[i] = entities[j];
                    entities[j] = tmp;
                }
            }
        }

        entityBase = entities[entityCount - 1].index - entityCount + 1;
    }

    // Writes variables, scriptCounters and both texts into flagBytes, starting at offset 55
    public static void writeVariables() {
        // After the 55-byte prefix, 256 variables of 4 bytes end at 1079; scriptCounters, two shorts
        // and both texts (length short plus 16-bit chars) must fit in the remaining 521 bytes of
        // the 1600.
        int index = 55;
        int i;
        for(i = 0; i < variables.length; ++i) {
            writeInt(flagBytes, index, variables[i]);
            index += 4;
        }

        for(i = 0; i < scriptCounters.length; ++i) {
            flagBytes[index++] = scriptCounters[i];
        }

        // Stored as shorts, so values outside -32768..32767 wrap.
        writeShort(flagBytes, index, (short) activeItem);
        index += 2;
        writeShort(flagBytes, index, (short) selectedItemId);
        index += 2;
        char[] value;
        if (activeItemName != null) {
            value = activeItemName.toCharArray();
            writeShort(flagBytes, index, (short) value.length);
            index += 2;

            for(i = 0; i < value.length; ++i) {
                writeShort(flagBytes, index, (short) value[i]);
                index += 2;
            }
        } else {
            writeShort(flagBytes, index, (short) 0);
            index += 2;
        }

        if (selectedItemName != null) {
            value = selectedItemName.toCharArray();
            writeShort(flagBytes, index, (short) value.length);
            index += 2;

            for(i = 0; i < value.length; ++i) {
                writeShort(flagBytes, index, (short) value[i]);
                index += 2;
            }
        } else {
            writeShort(flagBytes, index, (short) 0);
        }
    }

    public static void saveGame(int mode) {
        int offset = 0;
        // mode > 0 always snapshots; mode 0 snapshots only when the stored phase differs from the
        // current one; a negative mode just rewrites the records from the existing buffers.
        if (mode > 0 || mode == 0 && saveBuffer[1] != (byte) phase) {
            autosavePending = false;
            writeVariables();
            // Layout: byte 0 version, 1 phase, 2 and 3 the two toggles, 4 sound id, 5 gameState,
            // then one byte per script flag, five shorts, and each entity's state.
            saveBuffer[offset++] = (byte) levelOrderIndex;
            saveBuffer[offset++] = (byte) phase;
            saveBuffer[offset++] = (byte) (secondMapActive ? 1 : 0);
            saveBuffer[offset++] = (byte) (effectsOn ? 1 : 0);
            // 400 is Player.STARTED, so the sound id is kept only while music is playing; -1 means
            // none, and ids above 127 would read back negative and not be restarted.
            if (currentSoundId >= 0 && musicPlayer.getState() == 400) {
                saveBuffer[offset++] = (byte) currentSoundId;
            } else {
                saveBuffer[offset++] = (byte) -1;
            }

            saveBuffer[offset++] = (byte) gameState;
            int i;
            for(i = 0; i < scriptFlags.length; ++i) {
                saveBuffer[offset++] = scriptFlags[i];
            }

            writeShort(saveBuffer, offset, cameraZone == null ? (short) 0 : (short) cameraZone.index);
            offset += 2;
            writeShort(saveBuffer, offset, (short) cameraMinX);
            offset += 2;
            writeShort(saveBuffer, offset, (short) cameraMaxX);
            offset += 2;
            writeShort(saveBuffer, offset, (short) cameraMinY);
            offset += 2;
            writeShort(saveBuffer, offset, (short) cameraMaxY);
            offset += 2;

            for(i = 0; i < entityCount; ++i) {
                offset = entities[i].writeState(saveBuffer, offset);
            }
        }

        writeRecords();
    }

    private static void loadGame() {
        // A save from another phase is ignored entirely.
        if (saveBuffer[1] == phase) {
            stopSound();
            int index = 55;
            int i;
            for(i = 0; i < triggerScripts.length; ++i) {
                for(int j = 0; j < triggerScripts[i].length; ++j) {
                    byte[] frame;
                    (frame = triggerScripts[i][j])[frame.length - 1] = 0;
                }
            }

            for(i = 0; i < variables.length; ++i) {
                variables[i] = readInt(flagBytes, index);
                index += 4;
            }

            for(i = 0; i < scriptCounters.length; ++i) {
                scriptCounters[i] = flagBytes[index++];
            }

            activeItem = readShort(flagBytes, index);
            index += 2;
            selectedItemId = readShort(flagBytes, index);
            index += 2;
            promptListId = -1;
            softkeyListId = -1;
            short length = readShort(flagBytes, index);
            index += 2;
            // A length of 0 leaves activeItemName as it was; null texts are saved as length 0.
            if (length > 0) {
                char[] statusChars = new char[length];

                for(i = 0; i < statusChars.length; ++i) {
                    statusChars[i] = (char) readShort(flagBytes, index);
                    index += 2;
                }

                activeItemName = new String(statusChars);
            }

            length = readShort(flagBytes, index);
            index += 2;
            if (length > 0) {
                char[] messageChars = new char[length];

                for(i = 0; i < messageChars.length; ++i) {
                    messageChars[i] = (char) readShort(flagBytes, index);
                    index += 2;
                }

                selectedItemName = new String(messageChars);
            }

            // Skips version and phase at bytes 0–1.
            int offset = 2;

            for(i = 0; i < scriptPositions.length; ++i) {
                // Bit 2 is cleared before stopScript so its opcode-3 case removes the entities the
                // scripts spawned.
                scriptFlags[i] = (byte) (scriptFlags[i] & -3);
                stopScript(i);
            }

            resetLevelState();

            for(i = 0; i < spawnCount; ++i) {
                spawnPoints[i][4] = 0;
            }

            focus = player;
            // swapMaps and toggleEffects run only when the saved toggle differs from the current
            // one.
            if (saveBuffer[offset++] != (secondMapActive ? 1 : 0)) {
                swapMaps();
            }

            if (saveBuffer[offset++] != (effectsOn ? 1 : 0)) {
                toggleEffects();
            }

            byte soundId;
            if ((soundId = saveBuffer[offset++]) >= 0) {
                startSound(soundId);
            }

            gameState = saveBuffer[offset++];
            activeEntities.removeAllElements();
            activeColliders.removeAllElements();

            for(i = 0; i < scriptFlags.length; ++i) {
                scriptFlags[i] = saveBuffer[offset++];
                // Bit 2 is cleared again so restarted scripts spawn their entities anew.
                scriptFlags[i] = (byte) (scriptFlags[i] & -3);
            }

            for(i = 0; i < entityCount; ++i) {
                // Bit 31 comes from createActor, so runtime-spawned actors are dropped here; i is
                // stepped back so slot i is checked again after the removal.
                if ((entities[i].flags & -2147483648) != 0) {
                    removeEntity(entities[i]);
                    --i;
                }
            }

            // The camera zone is looked up before entity states are read; no zone was saved as 0.
            cameraZone = (Actor) findEntity(readShort(saveBuffer, offset));
            offset += 2;
            cameraMinX = readShort(saveBuffer, offset);
            offset += 2;
            cameraMaxX = readShort(saveBuffer, offset);
            offset += 2;
            cameraMinY = readShort(saveBuffer, offset);
            offset += 2;
            cameraMaxY = readShort(saveBuffer, offset);
            offset += 2;

            for(i = 0; i < entityCount; ++i) {
                // readState must consume exactly the bytes writeState produced in saveGame, in the
                // same entity order.
                offset = entities[i].readState(saveBuffer, offset);
            }

            player.reset();
            // variables[206] and [207] are copied into the player after reset.
            player.health = variables[206];
            player.ammo = variables[207];
            player.onMessage(null, 21, 0, 0, 0);
            player.updateAction(0);
            snapCamera = true;
            cameraMode = 0;
            autosavePending = false;
            updateSpawnPoints();
            alignToBlocks();
            updateCamera();
            redrawAllTiles = true;
        }
    }

    private static void writeRecords() {
        RecordStore store = null;
        try {
            // Record 1 holds flagBytes and record 2 saveBuffer; with fewer than two records both
            // are deleted and added again in that order. Every exception is swallowed, so a failed
            // save is silent.
            if ((store = RecordStore.openRecordStore("MM2", true)).getNumRecords() < 2) {
                try {
                    store.deleteRecord(1);
                } catch (Exception e) {
                }

                try {
                    store.deleteRecord(2);
                } catch (Exception e) {
                }

                store.addRecord(flagBytes, 0, flagBytes.length);
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                store.setRecord(1, flagBytes, 0, flagBytes.length);
                store.setRecord(2, saveBuffer, 0, saveBuffer.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // A failed write still closes the store it opened.
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Little-endian and sign-extended: bytes 0x34, 0x12 give 0x1234; 0xFF, 0xFF give -1.
     */
    public static short readShort(byte[] bytes, int offset) {
        return (short) ((bytes[offset++] & 255) + ((bytes[offset] & 255) << 8));
    }

    public static void writeShort(byte[] bytes, int offset, short value) {
        bytes[offset++] = (byte) value;
        bytes[offset] = (byte) (value >> 8);
    }

    /**
     * Little-endian 32-bit, the inverse of writeInt.
     */
    public static int readInt(byte[] bytes, int offset) {
        return (bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8) + ((bytes[offset++] & 255) << 16) + ((bytes[offset] & 255) << 24);
    }

    public static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset++] = (byte) value;
        bytes[offset++] = (byte) (value >> 8);
        // Masking first yields the same byte as value >> 16.
        bytes[offset++] = (byte) ((value & 16711680) >> 16);
        bytes[offset] = (byte) (value >> 24);
    }

    // Splits the script table into per-script command records, each with two spare bytes at the end
    private static void loadLevelScripts(byte[] data) {
        int offset = 0 + 1;
        byte count;
        // Script and command counts are signed bytes, so each must stay at most 127.
        scriptCommands = new byte[count = data[0]][][];
        scriptIds = new short[count];
        scriptMaxPriority = new short[count];

        for(int i = 0; i < count; ++i) {
            short maxPriority = 0;
            short id = readShort(data, offset);
            offset += 2;
            scriptIds[i] = id;
            byte commandCount = data[offset++];
            offset += 2;
            scriptCommands[i] = new byte[commandCount][];

            for(int j = 0; j < commandCount; ++j) {
                int start = offset;
                byte kind = data[offset++];
                // The byte after the kind is skipped; for kinds 2 and 3 the short at bytes 2–3 is
                // the operand startScript and stopScript read.
                ++offset;
                switch(kind) {
                    case 2:
                        offset += 2;
                        break;
                    case 3:
                        short bit = readShort(data, offset);
                        offset += 2;
                        // Java uses only the low 6 bits of a long shift, so a bit value of 64 sets
                        // bit 0.
                        neededSpriteMask |= 1L << bit;
                }

                int blockCount = readShort(data, offset);
                offset += 2;

                for(int k = 0; k < blockCount; ++k) {
                    short priority = readShort(data, offset);
                    offset += 2;
                    if (priority > maxPriority) {
                        maxPriority = priority;
                    }
                    byte opCount = data[offset++];

                    for(int op = 0; op < opCount; ++op) {
                        // Operand bytes per op: 11, 12, 21, 31, 41, 38, 124 and 125 take 4 (a
                        // break adds 2 more below); 39 takes 6; 106 takes 2; 22 and 42 take 1; 32
                        // and the 101–114 and 121 group take 2; 23, 24, 43, 44 and 116 take 4; any
                        // other op takes none.
                        switch(data[offset++] & 255) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                offset += 2;
                                break;
                            case 22:
                            case 42:
                                ++offset;
                                continue;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                offset += 4;
                                continue;
                            case 32:
                                offset += 2;
                                continue;
                            case 39:
                                offset += 2;
                                // falls through
                            case 38:
                            case 124:
                            case 125:
                                offset += 2;
                                break;
                            case 101:
                            case 102:
                            case 103:
                            case 104:
                            case 110:
                            case 111:
                            case 112:
                            case 113:
                            case 114:
                            case 121:
                                offset += 2;
                                continue;
                            case 106:
                                break;
                            case 116:
                                short mode = readShort(data, offset);
                                offset += 2;
                                if (mode == 4) {
                                    neededSpriteMask |= 140737488355328L;
                                }

                                offset += 2;
                                continue;
                            default:
                                continue;
                        }

                        offset += 2;
                    }
                }

                int length;
                // Each record keeps the raw command bytes from its kind byte on, plus two trailing
                // bytes where startScript stores firstKeyPos.
                System.arraycopy(data, start, scriptCommands[i][j] = new byte[(length = offset - start) + 2], 0, length);
            }

            scriptMaxPriority[i] = maxPriority;
        }

        scriptPositions = new short[count];

        for(int i = 0; i < scriptPositions.length; ++i) {
            // -1 marks a script that has not run; stopScript ignores any negative position.
            scriptPositions[i] = -1;
        }

        scriptFlags = new byte[count];
    }

    /**
     * First match wins; -1 when absent.
     */
    static int findScriptIndex(int id) {
        int i;
        for(i = 0; i < scriptIds.length; ++i) {
            if (scriptIds[i] == id) {
                return i;
            }
        }

        return -1;
    }

    static void startScript(int index) {
        // A dead player leaves the script untouched.
        if (player.health <= 0) {
        }
        else {
            byte[][] script = scriptCommands[index];
            // Position 0 and flag bit 1 mark the script running; stopScript clears bit 1 and sets
            // position -2.
            scriptPositions[index] = 0;
            scriptFlags[index] = (byte) (scriptFlags[index] | 1);
            cutsceneSkippable = true;

            for (int i = 0; i < script.length; i++) {
                byte[] cmd = script[i];
                byte opcode = cmd[0];
                // 4 is stored for opcodes without an entity operand, 6 for opcodes 2 and 3.
                int firstKeyPos = 4;

                switch (opcode) {
                    case 1:
                        cameraMode = 1;
                        break;

                    case 2: {
                        short targetId = readShort(cmd, 2);
                        Entity entity;
                        entity = findEntity(targetId);
                        entity.flags |= 1073741824;
                        if (entity == player) {
                            player.onMessage(null, 28, 0, 0, 0);
                        }
                        firstKeyPos = 6;
                        break;
                    }

                    case 3: {
                        short spriteId = readShort(cmd, 2);
                        // Bit 2 of the script flags suppresses spawning here and removal in
                        // stopScript.
                        if ((scriptFlags[index] & 2) == 0) {
                            Entity entity;
                            // Without a loaded sprite the actor gets sprite 0.
                            if (sprites[spriteId] == null) {
                                entity = createActor(24, 0, 0, 0);
                            } else {
                                entity = createActor(24, spriteId, 0, 0);
                                if (spriteId == 3) {
                                    ((Actor) entity).groupPalettes = Unit.sprite3GroupPalettes[0];
                                } else if (spriteId == 2) {
                                    ((Actor) entity).groupPalettes = Unit.sprite2GroupPalettes[0];
                                }
                            }

                            // The entity index overwrites the sprite id in bytes 2–3, so while the
                            // script runs this slot names the spawned entity; stopScript reads it
                            // back as an entity id and restores the sprite id.
                            writeShort(cmd, 2, (short) entity.index);
                            entity.flags |= 1073750784;
                        }
                        firstKeyPos = 6;
                        break;
                    }

                }

                writeShort(cmd, cmd.length - 2, (short) firstKeyPos);
            }
        }
    }

    static void stopScript(int index) {
        // Negative means never run (-1) or already hidden (-2), so a script is hidden at most once
        // per run.
        if (scriptPositions[index] < 0) {
        }
        else {
            byte[][] script = scriptCommands[index];
            scriptPositions[index] = -2;
            scriptFlags[index] = (byte) (scriptFlags[index] | 4);
            scriptFlags[index] = (byte) (scriptFlags[index] & -2);

            for (int i = 0; i < script.length; i++) {
                byte[] cmd = script[i];
                byte command = cmd[0];

                switch (command) {
                    case 1:
                        // cameraMode changes only at cameraLineCount 1 or less.
                        if (cameraLineCount <= 1) cameraMode = 2;
                        break;

                    case 2: {
                        short entityId = readShort(cmd, 2);
                        Entity entity = findEntity(entityId);
                        entity.flags &= -1073741825;
                        entity.onMessage(entity, 25, 0, 0, 0);
                        break;
                    }

                    case 3: {
                        short entityId = readShort(cmd, 2);
                        if ((scriptFlags[index] & 2) == 0) {
                            Entity entity = findEntity(entityId);
                            // Puts the sprite id back where startScript stored the entity index, so
                            // the next run spawns the same sprite again.
                            writeShort(cmd, 2, (short) entity.sprite.spriteId);
                            entity.deactivate(true);
                        }
                        break;
                    }

                }
            }

        }
    }

    /**
     * Canvas that keeps the game's shared state in static fields, so every instance reads and writes
     * the same state. It runs the cutscene scripts and records key presses.
     */

    /**
     * Advances every running script by one frame. Returns the number of running scripts whose 0x02
     * bit is clear. scriptPositions[i] is script i's frame counter, and a negative value means the script is
     * not running. scriptCommands[i] holds the script's lines. In each line, byte 0 is the line type.
     * Type 1 drives the camera. Types 2 and 3 drive the entity whose id is in bytes 2 and 3. The
     * keys run from the stored cursor up to the last two bytes. Each key is a row short, then an
     * op-count byte, then that many ops.
     */
    private static int advanceScripts() {
        // On game over in the first version, this bumps the counter for the current phase,
        // switches to screen state 11 and takes the next phase from levelOrder. No script advances
        // on that tick, and the method returns 0. Control command 5 repeats the same steps.
        if (fastForwarding && levelOrderIndex == 0) {
            flagBytes[1 + phase]++;
            screenState = 11;
            levelOrderIndex++;
            phase = levelOrder[levelOrderIndex];

            return 0;
        }

        int count = 0;

        // Counts the camera lines handled during this tick.
        cameraLineCount = 0;

        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptPositions[i] >= 0) {
                if ((scriptFlags[i] & 0x02) == 0) {
                    count++;
                }

                boolean done = true;
                byte[][] script = scriptCommands[i];
                // col is the frame being played now. The post-increment leaves scriptPositions[i] ready for
                // the next tick.
                short col = scriptPositions[i]++;

                for (int j = 0; j < script.length; j++) {
                    byte[] data = script[j];
                    byte lineType = data[0];
                    Entity e = null;

                    switch (lineType) {
                    case 2:
                    case 3:
                        if ((e = findEntity(readShort(data, 2))) != null) {
                            // The entity is marked again on every tick in which a line drives it.
                            e.flags |= 0x40000000;

                            if ((e.flags & 0x10000) == 0) {
                                e.activate();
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
                                    // sprites[11] also runs startCameraShake(2) and changes to scene 1.
                                    if (e.sprite == sprites[11] && (animId == 4 || animId == 5 || animId == 44)) {
                                        startCameraShake(2);
                                        startSound(1);
                                    }
                                }

                                break;
                            }

                            case 0x17:
                            case 0x2b: { // set flags
                                int value = readInt(data, pos);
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
                                int value = readInt(data, pos);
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
                                        popupListId = 6;
                                        setEntryValue(6, 3, 1, amount);

                                        if (e != null && e.type == 8) {
                                            setEntryValue(popupListId, 2, 1, e.params[11]);
                                        } else {
                                            setEntryValue(popupListId, 2, 1, 1082);
                                        }

                                        startAction((byte) 6, amount);
                                        player.onMessage(null, 26, 0, 0, 0);
                                        break;

                                    case 2:
                                        startAction((byte) 4, -1);
                                        break;

                                    case 3:
                                        swapMaps();
                                        break;

                                    case 5:
                                        if (!fastForwarding) {
                                            screenState = 14;
                                            fadeLevel = 255;
                                            cursor = 0;
                                            actionTimer = 0;
                                            break;
                                        }

                                        if (levelOrderIndex == 0) {
                                            flagBytes[1 + phase]++;
                                            screenState = 11;
                                            levelOrderIndex++;
                                            phase = levelOrder[levelOrderIndex];
                                        }

                                        break;

                                    case 6:
                                        captionEnd = 1;
                                        captionStart = 0;
                                        menuItemIds[1] = 0;
                                        break;

                                    case 7:
                                        activateEntity(amount);
                                        break;

                                    case 8: {
                                        Entity other;

                                        if ((other = deactivateEntity(amount, false)) != null) {
                                            other.flags |= 0x80;
                                        }

                                        break;
                                    }

                                    case 9:
                                        dialogActor = player;
                                        player.scriptId = amount;
                                        player.onMessage(player, 1, 0, 0, 0);
                                        break;

                                    case 11:
                                        // toggleEffects runs only when the requested state (amount ==
                                        // 1) differs from effectsOn, so repeating the key is
                                        // harmless.
                                        if ((amount == 1) != effectsOn) {
                                            toggleEffects();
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
                                            stopScript(index);
                                        }

                                        break;
                                    }

                                    case 18:
                                        stopSound();
                                        screenState = 22;
                                        inEndingCredits = true;
                                        initBuffers();
                                        scrollTextY = panelBottom * 1000;
                                        cursor = 0;
                                        resetKeys();
                                        startSound(6);
                                        // Returns at once. Later scripts are not advanced on this
                                        // tick, and count includes only the scripts before this
                                        // one.
                                        return count;

                                    case 21:
                                        blackoutFrames = amount;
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
                                        popupListId = 6;
                                        setEntryValue(6, 2, 1, value);
                                        setEntryValue(popupListId, 3, 1, param);
                                        startAction((byte) 6, param);
                                        player.onMessage(null, 26, 0, 0, 0);
                                        break;

                                    case 2:
                                        if (!fastForwarding) {
                                            spinnerFrame = 0;
                                            spinnerCenterX = param;
                                            spinnerCenterY = value;
                                        }

                                        break;

                                    case 3: {
                                        Entity other;

                                        if ((other = findEntity(param)) != null) {
                                            other.flags |= value;
                                        }

                                        // The entity joins activeColliders only when the value is
                                        // exactly 16 and the entity already has bit 0x10000. It is
                                        // never added twice.
                                        if (value == 16 && other != null && (other.flags & 0x10000) != 0 && !activeColliders.contains(other)) {
                                            activeColliders.addElement(other);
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
                                        popupListId = param;
                                        variables[22] = value;
                                        startAction((byte) 11, 0);
                                        break;

                                    default:
                                        break;
                                    }
                                }

                                if (col >= row) {
                                    if (var == 16) { // show a text with a fade in and out
                                        bannerTextId = param;

                                        int delta;

                                        // The text alpha falls from 255 to 0 over 6 frames and
                                        // stays 0 until frame 6 + value. It then rises back to 255
                                        // over 4 frames, and the text is cleared after that. With
                                        // value 20, the alpha is 255 at frame 0, 128 at frame 3, 0
                                        // from frame 6 through 25, 255 at frame 30, and the text
                                        // is cleared at frame 31.
                                        if ((delta = col - row) <= 6) {
                                            bannerAlpha = 255 - 255 * delta / 6;
                                            break;
                                        }

                                        if (delta < 6 + value) {
                                            bannerAlpha = 0;
                                            break;
                                        }

                                        if (delta <= 10 + value) {
                                            bannerAlpha = 255 * (delta - (6 + value)) / 4;
                                            break;
                                        }

                                        bannerAlpha = 0;
                                        bannerTextId = -1;
                                        break;
                                    }

                                    if (var == 7) {
                                        floatingTextId = param;

                                        if (row == col) {
                                            // Set to 260000 on the key frame, then decremented on
                                            // every frame from the key onward, including the key
                                            // frame itself.
                                            scrollTextY = 130 * 2000;
                                        }

                                        scrollTextY--;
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

                                if (row == col && (other = deactivateEntity(id, false)) != null) {
                                    other.flags |= 0x80;
                                }

                                break;
                            }

                            case 0x67: { // change scene
                                short soundId = readShort(data, pos);
                                pos += 2;

                                if (row == col) {
                                    startSound(soundId);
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
                                    if ((value & 0x10) != 0 && !activeColliders.contains(e)) {
                                        activeColliders.addElement(e);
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
                                        activeColliders.removeElement(e);
                                    }
                                }

                                break;
                            }

                            case 0x71: { // move horizontally
                                short speed = readShort(data, pos);
                                pos += 2;

                                if (row >= col) {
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
                                    if (lineType == 1) {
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
                                short mode = readShort(data, pos);
                                pos += 2;

                                short arg = readShort(data, pos);
                                pos += 2;

                                if (row == col) {
                                    player.parent = (Actor) e;

                                    switch (mode) {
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
                                    overlayEntities.addElement(e);
                                }

                                break;

                            case 0x78:
                                if (row == col) {
                                    overlayEntities.removeElement(e);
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
                                    variables[38] = 1;
                                }

                                break;

                            case 0x7b:
                                if (row == col) {
                                    variables[38] = 0;
                                }

                                break;

                            case 0x7c: {
                                short menuId = readShort(data, pos);
                                pos += 2;

                                short menuState = readShort(data, pos);
                                pos += 2;

                                if (row == col && !fastForwarding) {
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
                                cutsceneSkippable = false;

                                break;

                            case 0x7f: // save game
                                if (row == col) {
                                    resetEntities();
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

                    if (lineType == 1) {
                        cameraLineCount++;
                        cameraMode = 1;

                        if (target >= 0) {
                            // Each frame covers one share of the remaining distance. With the
                            // camera at x 0, a target at 100 and the target row 4 frames ahead,
                            // this frame moves 100 / 5 = 20.
                            int dx = (x - cameraX) / (target - col + 1);
                            int dy = (y - cameraY) / (target - col + 1);

                            // redrawAllTiles is set when one frame's step reaches 128 horizontally or
                            // 120 vertically.
                            if ((dx >= 128) || (dx <= -128) || (dy >= 120) || (dy <= -120)) {
                                redrawAllTiles = true;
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
                // 0x02 set is run again through startScript.
                if (done) {
                    stopScript(i);

                    if ((scriptFlags[i] & 0x02) != 0) {
                        startScript(i);
                    }
                }
            }
        }

        return count;
    }

    /**
     * Binary search of entities, which must be sorted by ascending index. The window is narrowed
     * using id and entityBase. Ids of 0 or below, and an empty table (end -1), return null.
     */
    public static Entity findEntity(int id) {
        if (id <= 0) {
            return null;
        }

        int end = Math.min(entityCount - 1, id);
        int start = Math.max(0, id - entityBase - 1);
        int middle = end;

        // start and end move to middle instead of past it, so the loop ends when the midpoint
        // stops changing.
        while (start <= end) {
            int idx = entities[middle].index;

            if (idx > id) {
                end = middle;
            } else if (idx < id) {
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

                if (((index = findScriptIndex(id)) >= 0) && (scriptPositions[index] < 0)) {
                    startScript(index);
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
    public static Entity deactivateEntity(int id, boolean withEvents) {
        Entity e;

        if (id > 0) {
            if (((e = findEntity(id)) != null) && ((e.flags & 0x80000000) == 0)) {
                e.deactivate(withEvents);

                return e;
            } else {
                int index;

                if ((index = findScriptIndex(id)) >= 0) {
                    scriptFlags[index] &= ~0x02;
                }
            }
        }

        return null;
    }

    protected final void keyPressed(int keyCode) {
        int keyMask = keyToMask(keyCode);

        // keys in the locked mask are ignored while the lock counter runs
        if ((frameLockCounter > 0) && ((lockedKeyMask & keyMask) != 0)) {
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
        keyDuration[k] = gameTicks - keyDownTime[k];
        keyDownTime[k] = gameTicks;
    }

    /**
     * Platform repeat events are ignored, so held keys are tracked only through keyPressed.
     */
    protected final void keyRepeated(int keyCode) {
    }


    // Funciones generales
    protected final void keyReleased(int keyCode) {
        int keyMask = keyToMask(keyCode);
        // While the lock set by clearKeyState lasts, releases of its keys are ignored.
        if (frameLockCounter > 0 && (lockedKeyMask & keyMask) != 0) return;
        // A key that is not latched is recorded as pressed, while a latched one just loses its
        // held bit.
        if ((keyMask & keyLatchBits) == 0) deferredReleaseBits |= keyMask;
        else keyHeldBits &= ~keyMask;
    }

    /**
     * Clears every state bit of the keys in lockedKeys and stores the mask and count that
     * keyReleased checks.
     */
    public static void clearKeyState(int lockedKeys, int lockFrames) {
        lockedKeyMask     = lockedKeys;
        frameLockCounter  = lockFrames;
        int mask          = ~lockedKeyMask;
        keyHeldBits      &= mask;
        keyLatchBits     &= mask;
        keyJustPressedBits    &= mask;
        keyJustReleasedBits      &= mask;
        keyReleasedBits  &= mask;
        deferredReleaseBits   &= mask;
    }

    public static boolean isJustPressed(int mask) {
        return (keyJustPressedBits & mask) != 0;
    }

    public static boolean isHeldOrActive(int mask) {
        return ((keyHeldBits | keyJustPressedBits) & mask) != 0;
    }

    public static boolean isFireReleased(int actionKeyMask) {
        // Tests only the masks of key '5' and key code -20.
        return (keyJustReleasedBits & (1 << 5 | 1 << 14)) != 0;
    }

    public static boolean isAnyKeyJustPressed() {
        return keyJustPressedBits != 0;
    }

    private static void resetKeys() {
        deferredReleaseBits = 0;
        keyHeldBits    = 0;
        keyLatchBits   = 0;
        keyJustPressedBits  = 0;
        keyJustReleasedBits    = 0;
        keyReleasedBits = 0;
    }

    /**
     * Each key code maps to one bit, with digits '0' to '9' on bits 0 to 9. Codes 11 and 9 share a
     * bit, and unknown codes give 0 so they change no state.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -22: return 0x8000;
            case -21: return 0x10000;
            case -1:  return 0x400;
            case -2:  return 0x1000;
            case -5:  return 0x2000;
            case -6:  return 0x800;
            case -20: return 0x4000;
            case  48: return 0x1;
            case  49: return 0x2;
            case  50: return 0x4;
            case  51: return 0x8;
            case  52: return 0x10;
            case  53: return 0x20;
            case  54: return 0x40;
            case  55: return 0x80;
            case  56: return 0x100;
            case  57: return 0x200;
            case  11:
            case   9: return 0x200000;
            case  42: return 0x40000;
            case  35: return 0x80000;
            default:  return 0;
        }
    }

    /**
     * Binary search for the highest set bit, so 1000 gives 9. Values below 2 give 0.
     */
    private static int floorLog2(int x) {
        int r;
        int s;
        if (x >= 65536) { r = 16; s = 16777216; }
        else            { r = 0;  s = 256;      }
        if (x >= s)     { r += 8; s <<= 4; } else { s >>= 4; }
        if (x >= s)     { r += 4; s <<= 2; } else { s >>= 2; }
        if (x >= s)     { r += 2; s <<= 1; } else { s >>= 1; }
        if (x >= s)     { r++;              }
        return r;
    }

    /**
     * Both ends are inclusive and may be given in either order, so 3 and 5 give 3, 4 or 5.
     */
    public static int randomInRange(int a, int b) {
        if (b == a) return a;
        if (b < a) { int t = a; a = b; b = t; }
        int r = random.nextInt();
        if (r < 0 ) r = -r;
        r = r % (b - a + 1);
        r += a;
        return r;
    }

    // Funciones para sonido
    private static void loadSounds() {
        try {
            if (musicPlayer != null) {
                try { musicPlayer.close(); } catch (Exception e) { }
            }
            sounds = null;
            musicPlayer = null;

            DataInputStream dis = new DataInputStream(openResource("/sound"));
            int numSounds = dis.readUnsignedByte();
            // One slot more than the resource lists is kept for the sound that loadExtraSound
            // reads from its own resource.
            sounds = new byte[numSounds + 1][];
            for (int i = 0; i < numSounds; i++) {
                // Each entry is a 4-byte length followed by that many bytes. Collecting before
                // each allocation gives large clips the most free heap.
                System.gc();
                sounds[i] = new byte[dis.readInt()];
                dis.readFully(sounds[i]);
            }
            dis.close();
            currentSoundId = -1;
        } catch (Exception e) { }
    }

    // Loads the sound kept in its own resource into the last slot
    private static void loadExtraSound() {
        // Needs loadSounds to have run first, because sounds is read outside the try.
        int length = sounds.length;
        if (sounds[length - 1] != null) return;
        try {
            DataInputStream dis = new DataInputStream(openResource("/sound1"));
            int size = dis.readInt();
            sounds[length - 1] = new byte[size];
            dis.readFully(sounds[length - 1]);
            dis.close();
            currentSoundId = -1;
        } catch (Exception e) { }
    }

    public static void startSound(int soundId) {
        if (!musicOn) return;
        if (soundId < 0 || soundId > sounds.length - 1) return;
        // After game over only sound 6 may play.
        if (fastForwarding && soundId != 6) return;
        try {
            if (sounds[soundId] == null) return;

            // A sound still inside its delay from soundDelays blocks any sound with an equal or
            // lower index, while a higher index always interrupts it. For example, sound 4 blocks
            // indexes 0 to 4 for 30000 ms.
            if (musicPlayer != null
                    && currentSoundId >= 0 && currentSoundId < soundDelays.length
                    && System.currentTimeMillis() - lastSoundTime < soundDelays[currentSoundId]
                    && currentSoundId >= soundId) return;

            if (musicPlayer != null) {
                stopSound();
                System.gc();
            }

            ByteArrayInputStream source = new ByteArrayInputStream(sounds[soundId]);
            // Slot 0 holds WAV data and every other slot holds MIDI.
            if (soundId < 1) musicPlayer = Manager.createPlayer(source, "audio/x-wav");
            else         musicPlayer = Manager.createPlayer(source, "audio/midi");

            // MMAPI requires the player to be realized and prefetched before start.
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.start();

            lastSoundTime = System.currentTimeMillis();
            currentSoundId = soundId;
        } catch (Exception e) { }
    }

    public static int stopSound() {
        try {
            if (musicPlayer == null) { currentSoundId = -1; return -1; }
            // Steps the player down through its states before closing it.
            if (musicPlayer.getState() == javax.microedition.media.Player.STARTED)   musicPlayer.stop();
            if (musicPlayer.getState() == javax.microedition.media.Player.PREFETCHED) musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
            currentSoundId = -1;
        } catch (Exception e) { }
        // Always returns -1, so callers can store the result as the current sound id.
        return -1;
    }

    static int drawText(Graphics g, String text, int x, int y, int anchor, int fontIndex, int colorIndex) {
        if (text == null) return x;
        return drawTextSegment(g, text, x, y, anchor, fontIndex, colorIndex, 0, text.length());
    }

    private static int drawTextSegment(Graphics g, String text, int x, int y, int anchor, int fontIndex, int colorIndex, int start, int end) {
        if (text == null || colorIndex < 0) return x;
        try {
            int textW = 0;
            // Bits 1 and 8 are Graphics.HCENTER and Graphics.RIGHT. Centered text moves left by
            // half its rounded-up width, and right-aligned text by all of it.
            if ((anchor & (1 << 0 | 1 << 3)) != 0) {
                textW = measureText(text, start, end, fontIndex);
                if ((anchor & 1 << 0) != 0) x -= ((textW + 1) >> 1);
                else x -= textW;
            }
            // Graphics.BOTTOM lifts the text by one line height.
            if ((anchor & 1 << 5) != 0) y -= lineHeights[fontIndex];

            int startX          = x;
            fontPair[fontIndex].currentPalette   = colorIndex;
            currentColor  = colorIndex;

            for (int i = start; i < end; i++) {
                char c = text.charAt(i);
                // In the markup a backtick starts a new line. A backslash takes the next two
                // characters: "\C" plus a digit sets that color, "\CR" restores the previous one,
                // and "\N" plus a digit prints that menu item id as a digit.
                if (c == '`') { x = startX; y += lineHeights[fontIndex] + 2; continue; }
                if (c == '\\') {
                    // A backslash needs two characters after it; otherwise charAt throws and the
                    // rest of the text is not drawn.
                    char nc1 = text.charAt(++i);
                    char nc2 = text.charAt(++i);
                    int  next;

                    if (nc1 == 'C' || nc1 == 'c') {
                        if (nc2 == 'R' || nc2 == 'r') next = previousColor;
                        else next = nc2 - 48;
                        previousColor = currentColor;
                        currentColor = next;
                        fontPair[fontIndex].currentPalette = currentColor;
                        continue;
                    } else if (nc1 == 'N' || nc1 == 'n') {
                        c = (char) (menuItemIds[nc2 - 48] + 48);
                    }
                }

                if (c != ' ' && c != '_') {
                    if (c >= '!' && c < '\u007f') {
                        // Printable ASCII from '!' to '~' maps to glyphs 0 to 93, and the
                        // characters in the extra list follow from glyph 94.
                        fontPair[fontIndex].drawFrame(g, c - 33, x, y, 0);
                    } else {
                        int idx = "¡©¿ÀÁÂÃÄÇÈÉÊËÌÍÏÑÒÓÔÕÖÙÚÛÜß\u00fc←↑→↓♀♂".indexOf(c);
                        if (idx >= 0) fontPair[fontIndex].drawFrame(g, 1 + (126 - 33) + idx, x, y, 0);
                    }
                }
                x += charWidth(c, fontIndex);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return x;
    }

    private static int measureText(String text, int start, int end, int fontIndex) {
        int width = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            // A backslash and the two characters after it add no width.
            if (c == '\\') { i += 2; continue; }
            width += charWidth(c, fontIndex);
        }
        return width;
    }

    private static int charWidth(int c, int fontIndex) {
        // Spaces, underscores and characters with no glyph all advance 4 pixels.
        if (c == ' ' || c == '_') return 4;
        if (c >= '!' && c < '\u007f') {
            // '+' gets one pixel more than its glyph bounds.
            if (c == '+') return fontPair[fontIndex].getBoundsWidth(c - 33) + extraSpacing + 1;
            return fontPair[fontIndex].getBoundsWidth(c - 33) + extraSpacing;
        }
        int idx = "¡©¿ÀÁÂÃÄÇÈÉÊËÌÍÏÑÒÓÔÕÖÙÚÛÜß\u00fc←↑→↓♀♂".indexOf(c);
        if (idx >= 0) return fontPair[fontIndex].getBoundsWidth(1 + (126 - 33) + idx) + extraSpacing;
        return 4;
    }

    /**
     * Fragments between adjacent separators stay as empty strings. A trailing separator adds none,
     * and an empty string gives an empty array.
     */
    private static String[] splitLines(String str, int ch) {
        int numStrings = 0;
        int sLen = str.length();
        for (int i = 0; i < sLen; i++) {
            i = str.indexOf(ch, i);
            numStrings++;
            if (i == -1) break;
        }
        String[] fragments = new String[numStrings];
        int index = 0;
        int last = 0;
        for (int i = 0; i < sLen; i++) {
            i = str.indexOf(ch, i);
            if (i < last) i = sLen;
            fragments[index++] = str.substring(last, i);
            last = i + 1;
        }
        return fragments;
    }

    static void wrapText(String str, int maxWidth, int fontIndex) {
        // The cache is keyed on the String reference, so only the very same object skips
        // rewrapping. An equal string built anew is wrapped again.
        if (lastWrappedText == str || str == null) return;
        lastWrappedText = str;
        str = str.toUpperCase();

        String[] paragraphs = splitLines(str, '`');
        int posInPara  = 0;
        int idx = 0;

        for (int i = 0; i < paragraphs.length; i++) {
            if (paragraphs[i].length() == 0) {
                // An empty paragraph from two adjacent backticks is stored as a -2, -2 pair.
                lineBreaks[idx++] = -2;
                lineBreaks[idx++] = -2;
            } else {
                String[] words = splitLines(paragraphs[i], ' ');
                int start = 0;
                if (paragraphs[i].charAt(0) == ' ') start = -1;

                int lineWidth = 0;
                int posInWords = 0;
                for (int j = 0; j < words.length; j++) {
                    posInWords += words[j].length();
                    lineWidth  += charWidth(' ', fontIndex) + measureText(words[j], 0, words[j].length(), fontIndex);
                    if (j < words.length - 1) {
                        int w = lineWidth + charWidth(' ', fontIndex) + measureText(words[j + 1], 0, words[j + 1].length(), fontIndex);
                        if (w > maxWidth) {
                            lineWidth = 0;
                            // Offsets are into the whole text, and adding i counts the backtick
                            // separators that splitLines removed.
                            lineBreaks[idx]     = posInPara + i + start;
                            lineBreaks[idx + 1] = posInPara + i + posInWords + j;
                            start       = j + posInWords + 1;
                            idx        += 2;
                        }
                    } else {
                        if (paragraphs[i].length() > 1
                                && paragraphs[i].charAt(paragraphs[i].length() - 1) == ' ')
                            posInWords++;
                        lineBreaks[idx]     = posInPara + i + start;
                        lineBreaks[idx + 1] = posInPara + i + posInWords + j;
                        idx += 2;
                    }
                }
                posInPara += paragraphs[i].length();
            }
        }
        // lineCount counts entries, two per line (start, end), so lineBreaks holds at most 250
        // lines.
        lineCount = idx;
    }

    private static String decodeString(byte[][] data, int idx) {
        try {
            // An out-of-range index gives an empty string, and a failed decode gives a single
            // space.
            if (idx < 0 || idx >= data.length) return "";
            return new String(data[idx], "UTF-8").toUpperCase();
        } catch (Exception e) { return " "; }
    }

    public static String getString(int idx) {
        String r = null;
        int originalIdx = idx;

        // Ids from 1000 up index the extra table at id - 1000, and lower ids index levelStringData.
        // Strings set through setString win over the decoded data, and out-of-range ids give null.
        if (idx >= 1000) {
            idx -= 1000;
            if (idx < extraStringData.length) {
                if (extraStringCache != null && extraStringCache[idx] != null)
                    r = extraStringCache[idx];
                else
                    r = decodeString(extraStringData, idx);
            }
        } else if (idx >= 0 && idx < levelStringData.length) {
            if (levelStringCache != null && levelStringCache[idx] != null)
                r = levelStringCache[idx];
            else
                r = decodeString(levelStringData, idx);
        }

        if (r == null) return null;

        final String GAME_NAME = "LOUIS";
        int index;
        while ((index = r.indexOf("\\P1")) >= 0) {
            StringBuffer buf = new StringBuffer()
                .append(r.substring(0, index))
                .append(GAME_NAME)
                .append(r.substring(index + 3));
            r = buf.toString();
        }

        // For this id the version token is replaced by the MIDlet-Version property, and the result
        // is kept in the extra cache so later lookups skip decoding.
        if (originalIdx == 1389) {
            if ((index = r.indexOf("X.X.X")) >= 0) {
                StringBuffer buf = new StringBuffer()
                    .append(r.substring(0, index))
                    .append(GloftMAM2.instance.getAppProperty("MIDlet-Version"))
                    .append(r.substring(index + 5));
                r = buf.toString();
            }
            extraStringCache[idx] = r;
        }

        return r;
    }

    public static void setString(int id, String text) {
        if (id >= 1000) extraStringCache[id - 1000] = text;
        else            levelStringCache[id] = text;
    }

    // Wraps the object's text and, on key press, moves to its next page; returns 1 once the text is finished
    private static int advanceDialogPage(int objectId, int mode, int textId) {
        // Property group 3 of the object holds the wrap width (7), the font (5), the current text
        // (1), the first shown line (8) and the lines per page (9).
        wrapText(getString(textId), getEntryValue(objectId, 3, 7), getEntryValue(objectId, 3, 5));
        setEntryValue(objectId, 3, 1, textId);
        if (isJustPressed(32116)) {
            short pageLines = getEntryValue(objectId, 3, 9);
            // Because + binds tighter than <<, this tests (firstLine + pageLines) * 2 against
            // lineCount, which holds two entries per line. With first line 0, 3 lines per page and
            // 3 lines wrapped, 6 >= 6 ends the text.
            if (getEntryValue(objectId, 3, 8) + pageLines << 1 >= lineCount) {
                setEntryValue(objectId, 3, 8, 0);
                // Clears and locks the advance keys so the press that ended the text does not act
                // again at once.
                clearKeyState(16416, 4);
                return 1;
            }
            drawCommands[entryValueIndex(objectId, 3, 8)] += pageLines;
            clearKeyState(32116, 2);
        }
        return 0;
    }

    // Draws the wrapped lines from firstLine on; returns false when the text was cut short
    private static boolean drawWrappedText(Graphics g, String text, int x, int y, int anchor, int fontIndex, int colorIndex,
            int maxWidth, int firstLine, int lineLimit) {
        if (text == null) return true;
        wrapText(text, maxWidth, fontIndex);
        if (lineCount <= 0) return true;
        if ((anchor & 2) != 0) {
            // lineCount holds two entries per line, so this lifts the block by half its height.
            // For example, 4 lines at spacing 8 give 8 * 8 / 2 / 2 = 16.
            y -= lineHeights[fontIndex] * lineCount / 2 / 2;
        } else if ((anchor & 0x20) != 0) {
            // Lifts by the full block height, which is lineCount / 2 lines times the spacing.
            y -= lineHeights[fontIndex] * lineCount / 2;
        }
        // This is the entry index where the last line allowed on screen starts, capped at the
        // final entry.
        int lastLine = Math.min(firstLine + lineLimit - 1 << 1, lineCount - 1);
        // charsLeft starts at the end offset of the final line and drops by each drawn line plus
        // its separator. A line that would reach it is drawn only up to charsLeft characters, and
        // the text counts as cut short.
        int charsLeft = lineBreaks[lineCount - 1];
        currentColor = colorIndex;
        for (int i = firstLine << 1; i <= lastLine; i += 2) {
            if (lineBreaks[i + 1] - lineBreaks[i] + 1 >= charsLeft) {
                drawTextSegment(g, text, x, y, anchor, fontIndex, currentColor, lineBreaks[i], lineBreaks[i] + charsLeft);
                return false;
            }
            int endX = drawTextSegment(g, text, x, y, anchor, fontIndex, currentColor, lineBreaks[i], lineBreaks[i + 1]);
            charsLeft -= lineBreaks[i + 1] - lineBreaks[i] + 1;
            if (endX != -1) y += lineHeights[fontIndex];
        }
        return true;
    }

    // Stores the text in the first free slot and returns that slot
    public static int registerString(String text) {
        int i;
        for (i = 0; i < labelCache.length; i++) {
            if (labelCache[i] == null) {
                labelCache[i] = text.toUpperCase();
                break;
            }
        }
        return i;
    }

    // Table-based sine (sine == true) or cosine of an angle in degrees
    public static int sinCos(int angle, boolean sine) {
        int sign = 1;
        // Only angles beyond ±360 are reduced, and the folding below maps any angle onto the 0..90
        // table. Sine of 210 reads entry 30 negated, and cosine of 120 reads entry 30 negated.
        if (angle > 360 || angle < -360) angle %= 360;
        if (angle < 0) angle += 360;
        if (sine) {
            if (angle > 180) {
                angle -= 180;
                sign = -1;
            }
            if (angle > 90) angle = 180 - angle;
            return sineTable[angle] * sign;
        }
        if (angle > 180) angle = 360 - angle;
        if (angle > 90) {
            angle = 180 - angle;
            sign = -1;
        }
        return sineTable[90 - angle] * sign;
    }

    // Angle in degrees of the vector (dx, dy), looked up in the tangent table
    static int angleOf(int dx, int dy) {
        int negX = 0;
        int negY = 0;
        if (dx < 0) {
            dx = 0 - dx;
            negX = 1;
        }
        if (dy < 0) {
            dy = 0 - dy;
            negY = 1;
        }
        // The axis cases return early, which also keeps dx from being 0 in the division below.
        if (dx == 0) {
            if (negY == 1) return 270;
            return 90;
        }
        if (dy == 0) {
            if (negX == 1) return 180;
            return 0;
        }
        // This is the slope dy/dx in 16.16 fixed point, so tangentTable must use the same scale. The
        // loop stops at the first angle whose tangent exceeds it, at most 90.
        int ratio = (dy << 16) / dx;
        int angle;
        for (angle = 1; angle < 90 && ratio >= tangentTable[angle]; angle++) { }
        // The first-quadrant angle is mirrored by the signs of dx and dy.
        if (negX == 0) {
            if (negY == 0) return angle;
            return 360 - angle;
        }
        if (negY == 0) return 180 - angle;
        return 180 + angle;
    }

    private static void drawLoadingSpinner() {
        int cx = spinnerCenterX - cameraX;
        int cy = spinnerCenterY - cameraY + 29;
        spinnerFrame++;
        graphics.setColor(16777215);
        for (int i = 0; i < 6; i++) {
            // Draws six 20-degree arcs 60 degrees apart, turned 20 degrees further on each call.
            graphics.fillArc(cx - 90, cy - 90, 180, 180, 360 * i / 6 + 30 + spinnerFrame * 20, 20);
        }
        // After frame 20 the counter wraps to -1, so the next call draws frame 0.
        if (spinnerFrame >= 20) spinnerFrame = -1;
    }


    /*
     Paints the 128x149 screen black everywhere outside a rounded opening of radius size
     centred at (x, y).
     */
    private static void drawIrisMask(Graphics g, int x, int y, int size) {
        // A negative size acts as 0, which skips the rings and leaves the whole screen black.
        int s = Math.max(size, 0); //clamp protection;

        // With size 100, the corner bevel is 58 pixels and the outlines run over radii 100..107.
        int cornerCut = (s * 150) >> 8; //beveled corner depth

        g.setColor(0x000000);
        //ring of outlined circles covering the area between the opening and its bounding square
        for (int i = s; i < (s * 277) >> 8; i++) {
            g.drawArc(x - i, y - i, i << 1, i << 1, 0, 360);
        }
        // The same rings are drawn one pixel left and right, reaching one radius further.
        for (int i = s; i <= (s * 277) >> 8; i++) {
            g.drawArc(x - i - 1, y - i, i << 1, i << 1, 0, 360);
        }
        for (int i = s; i <= (s * 277) >> 8; i++) {
            g.drawArc(x - i + 1, y - i, i << 1, i << 1, 0, 360);
        }
        //fill the four corners of the bounding square
        g.fillTriangle(x + s - cornerCut, y - s, x + s, y - s, x + s, y - s + cornerCut);
        g.fillTriangle(x + s - cornerCut, y + s, x + s, y + s, x + s, y + s - cornerCut);
        g.fillTriangle(x - s + cornerCut, y + s, x - s, y + s, x - s, y + s - cornerCut);
        g.fillTriangle(x - s + cornerCut, y - s, x - s, y - s, x - s, y - s + cornerCut);

        //fill the screen outside the bounding square
        if (y - s > 0) {
            // The screen is 128 wide and 128+21 = 149 tall.
            g.fillRect(0, 0, 128, y - s);
        }
        if (x - s > 0) {
            g.fillRect(0, 0, x - s, 128 + 21);
        }
        if (128 - x + s > 0) {
            g.fillRect(x + s, 0, 128 - x + s, 128 + 21);
        }
        if (128 + 21 - y + s > 0) {
            g.fillRect(0, y + s, 128, 128 + 21 - y + s);
        }
    }

    // Loads a packed archive: entry count, entry offsets, then the entry data.
    static boolean loadArchive(String lstFile, boolean bDiskMode) {
        // Drops the previous archive first so its memory can be reclaimed before the new one is
        // decompressed.
        closeArchive();
        resourcePath = lstFile;
        try {
            System.gc();
            InputStream is = openResource(resourcePath);
            System.gc();

            // Counts and offsets are little-endian. The last offset only marks where the previous
            // entry ends, so a count of n holds n-1 entries, and entry data starts 2 + 4n bytes
            // into the stream.
            entryCount = is.read() & 0xFF;
            entryCount += (is.read() & 0xFF) << 8;
            offsets = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                offsets[i] = is.read() & 0xFF;
                offsets[i] += (is.read() & 0xFF) << 8;
                offsets[i] += (is.read() & 0xFF) << 16;
                offsets[i] += (is.read() & 0xFF) << 24;
            }

            entries = new byte[entryCount][];
            int length;
            for (int i = 0; i < entryCount - 1; i++) {
                length = offsets[i + 1] - offsets[i];
                // Zero-length entries stay null, which is what readEntry returns for them.
                if (length > 0) {
                    entries[i] = new byte[length];
                    is.read(entries[i]);
                }
            }

            is.close();

            System.gc();
            return true;
        } catch (Exception ex) {
        }
        // Any failure ends here with false, including a null stream from openResource.
        return false;
    }

    static void closeArchive() {
        resourcePath = null;
        offsets = null;
        entries = null;
        entryCount = 0;

        System.gc();
    }

    static byte[] readEntry(int index, boolean bDiskMode) {
        // Valid indexes run 0..entryCount-2, because the final offset is only an end marker.
        if (index < 0 || index >= entryCount - 1) {
            return null;
        }
        int length = offsets[index + 1] - offsets[index];
        if (length == 0) {
            return null;
        }
        if (entries != null) {
            return entries[index];
        }
        byte b[] = null;
        try {
            Class cls = "a".getClass();
            InputStream is = cls.getResourceAsStream(resourcePath);
            is.skip(2 + (4 * entryCount) + offsets[index]);
            b = new byte[length];
            is.read(b);
            is.close();
        } catch (Exception ex) {
        }

        System.gc();
        return b;
    }

    private static int nextInputByte() {
        // Past the end of input, 0xFF is fed in, so a truncated stream yields bytes rather than an
        // exception.
        if (inputPos == inputLength) {
            return 0xFF;
        }
        return decodeBuffer[inputPos++] & 0xFF;
    }

    private static int decodeBit(int index) {
        // Probabilities are 11-bit (out of 2048) and move 1/32 of the way toward the decoded bit.
        // When range falls below 2^24, one more input byte is shifted in.
        long bound = (decoderRange >> 11) * probs[index];
        if (decoderCode < bound) {
            decoderRange = bound;
            probs[index] += (2048 - probs[index]) >> 5;
            if (decoderRange < 0x1000000L) {
                decoderCode = (decoderCode << 8) | nextInputByte();
                decoderRange <<= 8;
            }
            return 0;
        }

        decoderRange -= bound;
        decoderCode -= bound;
        probs[index] -= probs[index] >> 5;
        if (decoderRange < 0x1000000L) {
            decoderCode = (decoderCode << 8) | nextInputByte();
            decoderRange <<= 8;
        }
        return 1;
    }

    /**
     * Walks a binary tree from node 1, most significant bit first. The leading 1 is removed at the
     * end, so 3 bits give 0..7.
     */
    private static int decodeBitTree(int offset, int numBits) {
        int value = 1;
        int i = numBits;
        while (true) {
            if (i <= 0) {
                break;
            }
            value = (value << 1) + decodeBit(offset + value);
            i--;
        }
        return value - (1 << numBits);
    }

    /**
     * Match length: choice bits pick 3 low bits per posState (0..7), 3 mid bits (8..15), or 8 high
     * bits (16..271).
     */
    private static int decodeLength(int offset, int posState) {
        if (decodeBit(offset) == 0) {
            return decodeBitTree(offset + 2 + (posState << 3), 3);
        }
        if (decodeBit(offset + 1) == 0) {
            return 8 + decodeBitTree(offset + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(offset + 258, 8);
    }

    /**
     * Bits come least significant first, so decoded bits 1,0,1,1 give 13.
     */
    private static int decodeReverseBitTree(int offset, int numBits) {
        int m = 1;
        int value = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(offset + m);
            m = (m << 1) + bit;
            value |= bit << i;
        }
        return value;
    }

    // LZMA decoder: 13-byte header (properties and output size) followed by the compressed stream.
    private static void decompressLzma(byte[] src) throws Exception {
        byte[] header = new byte[13];
        byte[] input = new byte[src.length - 13];
        System.arraycopy(src, 0, header, 0, 13);
        System.arraycopy(src, 13, input, 0, input.length);

        int[] props = new int[5];
        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 0xFF;
        }

        int outputSize = 0;
        // Only the low 4 bytes of the 8-byte size field are read, little-endian. Header bytes 1..4
        // go unused because the whole output stays in memory and distances index it directly.
        for (int i = 0; i < 4; i++) {
            outputSize += (header[i + 5] & 0xFF) << (i << 3);
        }

        // The property byte packs (pb*5 + lp)*9 + lc. For 93 this gives pb=2, lp=0, lc=3, and 1846
        // + (768 << 3) = 7990 probabilities.
        int d = props[0];
        int pb = 0;
        while (d >= 45) {
            pb++;
            d -= 45;
        }
        int lp = 0;
        while (d >= 9) {
            lp++;
            d -= 9;
        }
        int lc = d;
        int numProbs = 1846 + (768 << (lc + lp));

        decodeOutput = new byte[outputSize];
        probs = new short[numProbs];
        int rep0;
        int rep1;
        int rep2;
        int rep3;
        int state;
        boolean pendingMatch;
        {
            inputLength = input.length;
            rep0 = 1;
            rep1 = 1;
            rep2 = 1;
            rep3 = 1;
            state = 0;
            pendingMatch = false;
            int prevByte = 0;
            int outPos = 0;
            // From here on pb and lp are masks; pb=2 becomes 3, so posState is the low two bits of
            // outPos.
            pb = (1 << pb) - 1;
            lp = (1 << lp) - 1;
            for (int i = 0; i < numProbs; i++) {
                probs[i] = 1024;
            }
            decodeBuffer = input;
            inputPos = 0;
            decoderCode = 0L;
            decoderRange = 0xFFFFFFFFL;
            for (int i = 0; i < 5; i++) {
                decoderCode = (decoderCode << 8) | nextInputByte();
            }
            while (true) {
                if (outPos >= outputSize) {
                    break;
                }
                int posState = outPos & pb;
                if (decodeBit(0 + (state << 4) + posState) == 0) {
                    // Each literal context owns 768 probabilities, chosen by the low lp position
                    // bits and the top lc bits of the previous byte. With lc=3, lp=0 and prevByte
                    // 0xE0, base = 1846 + 768*7 = 7222.
                    int base = 1846 + (768 * (((outPos & lp) << lc) + ((prevByte & 0xFF) >> (8 - lc))));
                    if (state < 4) {
                        state = 0;
                    } else if (state < 10) {
                        state -= 3;
                    } else {
                        state -= 6;
                    }
                    if (pendingMatch) {
                        // After a match, the next literal is decoded against the byte at rep0.
                        // While its bits agree, the probability blocks at base+256 or base+512 are
                        // used; after the first mismatch the plain literal tree takes over.
                        byte matchByte = decodeOutput[outPos - rep0];
                        int offs = 1;
                        while (true) {
                            int matchBit = (matchByte >> 7) & 1;
                            matchByte <<= 1;
                            int bit = decodeBit(base + ((1 + matchBit) << 8) + offs);
                            offs = (offs << 1) | bit;
                            if (matchBit != bit) {
                                while (true) {
                                    if (offs >= 256) {
                                        break;
                                    }
                                    offs = (offs << 1) | decodeBit(base + offs);
                                }
                                break;
                            }
                            if (offs >= 256) {
                                break;
                            }
                        }
                        pendingMatch = false;
                        prevByte = offs & 0xFF;
                    } else {
                        int offs = 1;
                        while (true) {
                            offs = (offs << 1) | decodeBit(base + offs);
                            if (offs >= 256) {
                                break;
                            }
                        }
                        prevByte = offs & 0xFF;
                    }
                    decodeOutput[outPos++] = (byte) prevByte;
                } else {
                    pendingMatch = true;
                    int k;
                    if (decodeBit(192 + state) == 0) {
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        if (state < 7) {
                            state = 7;
                        } else {
                            state = 10;
                        }
                        k = decodeLength(818, posState);
                        // The slot tree is chosen by length; lengths of 5 and more share the last
                        // of four 64-entry trees.
                        int distSlot = decodeBitTree(432 + ((k < 4 ? (k) : 3) << 6), 6);
                        if (distSlot >= 4) {
                            // From slot 4 up, the slot gives the top two bits and how many lower
                            // bits follow. For example, slot 9 gives 3 bits and a base of (2|1)<<3
                            // = 24, so distances 24..31 before the increment.
                            int numDirectBits = (distSlot >> 1) - 1;
                            rep0 = (2 | (distSlot & 1)) << numDirectBits;
                            if (distSlot < 14) {
                                rep0 += decodeReverseBitTree(688 + rep0 - distSlot - 1, numDirectBits);
                            } else {
                                // Large distances take their middle bits straight from the coder
                                // with no probabilities, then the lowest 4 bits from the tree at
                                // 802. The local range and code are written back before that tree
                                // decodes.
                                numDirectBits -= 4;
                                long myRange = decoderRange;
                                long myCode = decoderCode;
                                int calc = 0;

                                for (; numDirectBits > 0; --numDirectBits) {
                                    myRange >>= 1;
                                    calc <<= 1;
                                    if (myCode >= myRange) {
                                        myCode -= myRange;
                                        calc |= 1;
                                    }
                                    if (myRange < 0x1000000L) {
                                        myCode = (myCode << 8) | nextInputByte();
                                        myRange <<= 8;
                                    }
                                }
                                decoderRange = myRange;
                                decoderCode = myCode;
                                calc <<= 4;
                                rep0 += calc;
                                calc = decodeReverseBitTree(802, 4);
                                rep0 += calc;
                            }
                        } else {
                            rep0 = distSlot;
                        }
                        // Distances are coded one less than the real offset. Adding one makes
                        // outPos - rep0 address earlier output, so rep0 = 1 means the byte just
                        // written.
                        rep0++;
                    } else {
                        if (decodeBit(204 + state) == 0) {
                            if (decodeBit(240 + (state << 4) + posState) == 0) {
                                if (state < 7) {
                                    state = 9;
                                } else {
                                    state = 11;
                                }
                                // A single byte is copied from rep0 with no length decoded, and
                                // rep0 and pendingMatch are left as they are.
                                prevByte = (decodeOutput[outPos - rep0]) & 0xFF;
                                decodeOutput[outPos++] = (byte) prevByte;
                                continue;
                            }
                        } else {
                            if (decodeBit(216 + state) == 0) {
                                k = rep1;
                            } else {
                                if (decodeBit(228 + state) == 0) {
                                    k = rep2;
                                } else {
                                    k = rep3;
                                    rep3 = rep2;
                                }
                                rep2 = rep1;
                            }
                            rep1 = rep0;
                            rep0 = k;
                        }
                        k = decodeLength(1332, posState);
                        if (state < 7) {
                            state = 8;
                        } else {
                            state = 11;
                        }
                    }
                    // Length codes 0..271 become match lengths 2..273. Copying one byte at a time
                    // lets a distance shorter than the length repeat bytes just written, and the
                    // loop stops at outputSize even in the middle of a match.
                    k += 2;
                    while (true) {
                        prevByte = decodeOutput[outPos - rep0] & 0xFF;
                        decodeOutput[outPos++] = (byte) prevByte;
                        k--;
                        if (k <= 0 || outPos >= outputSize) {
                            break;
                        }
                    }
                }
            }
        }

        probs = null;
        decodeBuffer = null;

        System.gc();
    }

    // Reads a length-prefixed compressed resource and returns its decompressed contents.
    public static InputStream openResource(String resName) {
        try {
            // Layout: a 4-byte big-endian length read by readInt, then that many bytes of LZMA
            // data.
            DataInputStream dis = new DataInputStream("a".getClass().getResourceAsStream(resName));
            int size = dis.readInt();
            byte[] src = new byte[size];
            dis.readFully(src);
            dis.close();
            decompressLzma(src);
            ByteArrayInputStream ris = new ByteArrayInputStream(decodeOutput);
            // Clearing the static field leaves the returned stream as the only holder of the
            // decompressed bytes.
            decodeOutput = null;
            return ris;
        } catch (Exception ex) {
        }
        return null;
    }
}
