import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws and steers every overlay screen through static state: sceneType picks the
 * screen drawWorld shows, and screenState is set to 2 when an overlay closes. All fields are
 * static, so there is one shared instance of this state.
 */
public final class GameWorld extends Canvas implements Runnable {
    public static int screenState = -1;
    private static int sceneType;
    static final int MENU_TITLE_SCREEN_ID = 1007;
    static final int MENU_NEW_GAME_ID = 1001;
    static final int MENU_LOAD_GAME_ID = 1002;
    static final int MENU_SOUND_TOGGLE_ID = 1008;
    static final int MENU_SCREEN_ID = 1003;
    /**
     * Index 3 must stay the sound entry, because the sound cases write the swapped id 1008/1009
     * into slot 3 of this array and of altMenuItems.
     */
    private static int[] titleMenuItems = new int[]{
            1007, 1001, 1002, 1008, 1275, 1003
    };
    private static int menuToggle;
    public static int cursor;
    private static int animFrame;
    private static int animStep;
    private static Frame[] savePanelFrames = new Frame[2];
    public static Frame[] endingFrames = new Frame[60];
    private static byte[] rawData;
    private static Frame[] altGlyphFonts = new Frame[3];
    public static boolean effectsOn;
    public static Player player;
    public static Actor activeMenu;
    public static int nextScreen = -1;
    public static int nextMenu = -1;
    public static String statusText;
    public static String currentMessage;
    public static int activeItem = -1;
    public static int lastAction = -1;
    private static int flags;
    public static final int[][] frameTable;
    private static int[] hudValues = new int[16];
    private static int stackTop;
    private static Graphics graphics;
    private static int[] altMenuItems = new int[]{
            1098, 1097, 1099, 1008, 1275, 1101, 1003
    };
    private static long frameTicks;
    /**
     * Pending commands, one row each: type, target, value, then four arguments. At most 20 rows;
     * rows past that are dropped without notice.
     */
    private static int[][] commandTable = new int[20][7];
    private static int commandCount;
    public static int elapsedTicks;
    public static int phase;
    public static byte[] commandListIds = new byte[]{
            1, 4, 5, 25, 6, 1, 2, 3, 33, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22
    };
    private static DataInputStream dataStream;
    private static Image backgroundImage;
    /**
     * Slots 230..237 hold per-item counts (cursor + 0xe6 is 230 + cursor). Slot 210 is compared
     * against prices, and slot 255 holds the value pushed onto historyStack when a dialog closes.
     */
    public static int[] variables = new int[256];
    private static byte[] historyStack = new byte[10];
    private static int historyTop;
    public static int fireKeyMask = 16416;
    static int tickCount2;
    public static long startTime;
    private static Image backgroundImage2;
    public static int cursorRow;
    public static int cursorCol;
    public static int actionType;
    private static boolean musicOn = true;
    private static String[] labelCache = new String[20];

    /**
     * Draws one frame of the current overlay and handles its input. frameTicks grows by one per
     * call, so guards like "frameTicks > 10" ignore confirm keys during the first frames it
     * counts.
     */
    private static void drawWorld(Graphics screen) {
        paintFrame();
        frameTicks++;
        switch (sceneType) {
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
                        sceneType = 0;
                        return;
                    }
                    do {
                        cursor--;
                        if (cursor < 0) {
                            cursor = frameTable.length - 1;
                        }
                    } while (variables[cursor + 0xe6] <= 0);
                }
                // Integer maths truncates. Base 50 gives 40 with effectsOn and 50 without; in
                // locked mode that is divided by 5, giving 8 or 10.
                int price = frameTable[cursor][2] * (effectsOn ? 8 : 10) / 10;
                if (locked) {
                    price /= 5;
                }
                // Pushes five values in this fixed order: price, column 7, column 0, column 6,
                // count. stackTop advances by five for each draw that reaches this point.
                hudValues[stackTop++] = price;
                hudValues[stackTop++] = frameTable[cursor][7];
                hudValues[stackTop++] = frameTable[cursor][0];
                hudValues[stackTop++] = frameTable[cursor][6];
                hudValues[stackTop++] = variables[cursor + 0xe6];
                drawCommandList(screen, 3);
                if (sceneType == 21) {
                    if (hasActiveInput()) {
                        sceneType = 1;
                    }
                    drawCommandList(screen, 54);
                } else if (sceneType == 2) {
                    drawCommandList(screen, 4);
                    // Shift binds after addition, so this is ((20 + animFrame*70) << 7) / 176 +
                    // 12. animFrame 0 gives 2560/176 = 14, so 26; animFrame 1 gives 11520/176 =
                    // 65, so 77.
                    setEntryValue(4, 6, 4, 12 + (20 + animFrame * 70 << 7) / 176);
                    // animFrame only takes the values 0 and 1; both directions toggle it with
                    // wrap-around.
                    if (isHeld2(4112)) {
                        animFrame--;
                        if (animFrame < 0) {
                            animFrame = 1;
                        }
                        changeScene(-1);
                    } else if (isHeld2(8256)) {
                        animFrame++;
                        if (animFrame > 1) {
                            animFrame = 0;
                        }
                        changeScene(-1);
                    } else if (isHeld2(49184)) {
                        // Only choice 0 commits. Both choices close the dialog and return to
                        // browsing (sceneType 1).
                        if (animFrame == 0) {
                            if (locked) {
                                // Locked mode takes one from both the browse count and slot
                                // 230+cursor, then credits price through message 23 on slot 210.
                                // The other mode adds one and debits the same amount.
                                availableCounts[cursor]--;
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
                            changeScene(2);
                        }
                        sceneType = 1;
                    } else if (isHeld2(65536)) {
                        sceneType = 1;
                        changeScene(3);
                    }
                } else {
                    // Browsing skips entries whose availableCounts value is 0. The loop ends only
                    // if at least one entry is nonzero.
                    int prev = cursor;
                    if (isHeld2(4112)) {
                        do {
                            cursor--;
                            if (cursor < 0) {
                                cursor = frameTable.length - 1;
                            }
                        } while (availableCounts[cursor] == 0);
                        if (cursor != prev) {
                            // Entry (33,0,4) gets +3 when moving back and -3 when moving forward.
                            setEntryValue(33, 0, 4, 3);
                            changeScene(-1);
                        }
                    } else if (isHeld2(8256)) {
                        do {
                            cursor++;
                            if (cursor > frameTable.length - 1) {
                                cursor = 0;
                            }
                        } while (availableCounts[cursor] == 0);
                        if (cursor != prev) {
                            setEntryValue(33, 0, 4, -3);
                            changeScene(-1);
                        }
                    } else if (isHeld2(49184)) {
                        // The checks run in order: slot 210 below price shows message 1354, and a
                        // count already at column 6 shows message 1355. Only when neither applies
                        // does the confirm dialog (sceneType 2) open.
                        if (getEntryValue(33, 0, 5) == 1) {
                            if (variables[cursor + 0xe6] > 0) {
                                sceneType = 2;
                            }
                        } else if (variables[210] < price) {
                            sceneType = 21;
                            setEntryValue(54, 2, 1, 1354);
                        } else if (variables[cursor + 0xe6] >= frameTable[cursor][6]) {
                            sceneType = 21;
                            setEntryValue(54, 2, 1, 1355);
                        } else {
                            sceneType = 2;
                        }
                        animFrame = 0;
                        changeScene(3);
                    } else if (isHeld2(65536)) {
                        screenState = 2;
                        sceneType = 0;
                        changeScene(-1);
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
                if (isHeld2(49184) && frameTicks > 10L) {
                    // && binds tighter than ||. With flag bit 2 set, activeItem must be
                    // non-negative; without it, lastAction must be.
                    if (activeItem >= 0 && (flags & 2) != 0 || lastAction >= 0 && (flags & 2) == 0) {
                        sceneType = 6;
                        cursor = 1;
                        if ((flags & 2) != 0) {
                            startTime = System.currentTimeMillis();
                            elapsedTicks = 0;
                            wrapText(getString(1063), 94, 0);
                            setEntryValue(16, 2, 1, 1063);
                        } else {
                            startTime = System.currentTimeMillis();
                            elapsedTicks = 0;
                            wrapText(getString(1126), 94, 0);
                            setEntryValue(16, 2, 1, 1126);
                        }
                    } else {
                        screenState = 2;
                        sceneType = 0;
                        // Pre-increment: the old slot-255 value is pushed before being
                        // overwritten, truncated to a byte, and index 0 of historyStack is never
                        // written by these pushes. Here confirm stores 0 and cancel stores 1.
                        historyStack[++historyTop] = (byte) variables[255];
                        variables[255] = 0;
                        if (activeMenu != null) {
                            activeMenu.onMessage(player, 1, 0, 0, 0);
                        }

                        clearKeyState(-1, 0);
                    }
                    changeScene(3);
                } else if (isHeld2(65536)) {
                    screenState = 2;
                    sceneType = 0;
                    changeScene(3);
                    historyStack[++historyTop] = (byte) variables[255];
                    variables[255] = 1;
                    if (activeMenu != null) {
                        activeMenu.onMessage(player, 1, 0, 0, 0);
                    }
                }
                break;
            }
            case 6:
            case 14: {
                // Both direction groups toggle cursor between 0 and 1. The cancel key does not
                // close the dialog; it moves the cursor to 1.
                if (isHeld2(5140)) {
                    cursor++;
                    if (cursor >= 2) {
                        cursor = 0;
                    }
                } else if (isHeld2(10560)) {
                    cursor++;
                    cursor %= 2;
                } else if (isHeld2(65536)) {
                    cursor = 1;
                }
                // Highlight position is 35 for cursor 0 and 75 for cursor 1.
                setEntryValue(16, 5, 4, 35 + cursor * 40);
                drawCommandList(screen, 16);
                if (isHeld2(49184) && frameTicks > 10L) {
                    if (cursor == 1) {
                        if (6 == sceneType) {
                            historyStack[++historyTop] = (byte) variables[255];
                            variables[255] = 1;
                            if (activeMenu != null) {
                                activeMenu.onMessage(player, 1, 0, 0, 0);
                            }
                        } else {
                            // Only sceneType 14 with choice 1 resets the player and moves it by
                            // 2048 on both axes.
                            player.reset();
                            player.setPosition(player.offsetX(2048), player.offsetY(2048));
                        }
                        screenState = 2;
                        sceneType = 0;
                        changeScene(3);
                        break;
                    }
                    if (6 == sceneType) {
                        historyStack[++historyTop] = (byte) variables[255];
                        variables[255] = 0;
                        if (activeMenu != null) {
                            activeMenu.onMessage(player, 1, 0, 0, 0);
                        }
                    } else {
                        lastAction = -1;
                        nextMenu = -1;
                        currentMessage = null;
                    }
                    screenState = 2;
                    sceneType = 0;
                    changeScene(3);
                }
                break;
            }
            case 7: {
                drawCommandList(screen, 12);
                if (hasActiveInput() && frameTicks > 10L) {
                    screenState = 2;
                    sceneType = 0;
                    changeScene(3);
                    if (activeMenu != null) {
                        activeMenu.onMessage(player, 1, 0, 0, 0);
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
                if (hasActiveInput() && frameTicks > 10L) {
                    screenState = 2;
                    sceneType = 0;
                    changeScene(3);
                    // activeItem is sent to the player before it is cleared, so this call must
                    // stay above the reset.
                    player.onMessage(null, 21, 0, 0, activeItem);
                    nextScreen = -1;
                    activeItem = -1;
                    statusText = null;
                    player.refresh();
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
                if (isHeld2(49184) && frameTicks > 20L) {
                    Player.lastStatIndex = 0;
                    screenState = 2;
                    sceneType = 0;
                    changeScene(3);
                }
                break;
            }
            case 11: {
                drawCommandList(screen, 11);
                if (hasActiveInput() && frameTicks > 10L) {
                    screenState = 2;
                    sceneType = 0;
                    changeScene(3);
                    historyStack[++historyTop] = (byte) variables[255];
                    variables[255] = 0;
                    if (activeMenu != null) {
                        activeMenu.onMessage(player, 1, 0, 0, 0);
                    }

                    clearKeyState(-1, 0);
                }
                break;
            }
            case 12: {
                if (player.health <= 0) {
                    screenState = 2;
                    sceneType = 0;
                } else {
                    // Refreshes availableCounts from slots 230.. before the browse loops read it,
                    // so they see current counts. Mode 2 is written into (33,0,5).
                    System.arraycopy(variables, 230, availableCounts, 0, availableCounts.length);
                    setEntryValue(33, 0, 5, 2);
                    hudValues[stackTop++] = frameTable[cursor][7];
                    hudValues[stackTop++] = frameTable[cursor][0];
                    hudValues[stackTop++] = frameTable[cursor][6];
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
                                    cursor = frameTable.length - 1;
                                }
                            } while (availableCounts[cursor] <= 0);
                            if (cursor != prev) {
                                setEntryValue(33, 0, 4, 3);
                                changeScene(-1);
                            }
                        } else if (isHeldOrActive(8256)) {
                            int prev = cursor;
                            do {
                                cursor++;
                                if (cursor > frameTable.length - 1) {
                                    cursor = 0;
                                }
                            } while (availableCounts[cursor] <= 0);
                            if (cursor != prev) {
                                setEntryValue(33, 0, 4, -3);
                                changeScene(-1);
                            }
                        } else if (isHeld2(49184)) {
                            Player.lastItemSlot = 230 + cursor;
                            // slot equals cursor. Columns 3 and 4 are applied to slots 201 and 202
                            // only when positive.
                            int slot = Player.lastItemSlot - 230;
                            int amount = frameTable[slot][3];
                            int amount2 = frameTable[slot][4];
                            if (amount > 0) {
                                player.onMessage(player, 23, 201, 0, amount);
                            }
                            if (amount2 > 0) {
                                player.onMessage(player, 23, 202, 0, amount2);
                            }
                            Player.selectedSlot = slot;
                            switch (slot) {
                                default:
                                    Player.selectedId = -1;
                                    break;

                                // Only items 4 to 7 carry tickCount2 in selectedId; all other
                                // items store -1.
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    Player.selectedId = tickCount2;
                                    break;
                            }
                            variables[Player.lastItemSlot]--;
                            // When the used item runs out, search forward from the next slot
                            // through 237, then wrap to 230. The used slot is reached last and is
                            // already empty, so lastItemSlot stays -1 when no item is left.
                            if (variables[Player.lastItemSlot] <= 0) {
                                int i = Player.lastItemSlot;
                                Player.lastItemSlot = -1;
                                if (i < 0) {
                                    i = 230;
                                }
                                int j = i;
                                do {
                                    i++;
                                    if (i > 237) {
                                        i = 230;
                                    }
                                    if (i < 230) {
                                        i = 237;
                                    }
                                    if (variables[i] > 0) {
                                        Player.lastItemSlot = i;
                                        break;
                                    }
                                } while (i != j);
                            }
                            player.effectActor = createEntity(14, 18, player.posX, player.posY);
                            player.effectActor.setAnimation(frameTable[slot][1]);
                            removeEntity(player.effectActor);
                            player.updateAction(132);
                            screenState = 2;
                            sceneType = 0;
                            changeScene(-1);
                        } else if (isHeld2(65544)) {
                            Player.lastItemSlot = 230 + cursor;
                            screenState = 2;
                            sceneType = 0;
                        }
                    }
                }
                break;
            }
            case 13: {
                // frameRemap is static and shared, so it is set to the player's table before each
                // draw that needs it.
                Frame.frameRemap = player.frameRemap;
                drawCommandList(screen, 46);
                drawCommandList(screen, 39);
                drawBottomLabels(screen, 1058, 1061);
                if (isHeld2(65536)) {
                    screenState = 2;
                    sceneType = 0;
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
                screen.drawImage(backgroundImage2, 0, 0, 0);
                screen.setColor(0);
                if (actionType == 6) {
                    screen.fillRect(0, 48, 128, 101);
                } else {
                    screen.fillRect(0, 29, 128, 120);
                }
                String title = getString(1353);
                int charBudget = (int) frameTicks;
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
                Frame la = endingFrames[0];
                Frame.frameRemap = player.frameRemap;
                // The modulo against the tile count makes the animation loop as frameTicks grows.
                la.drawEntry(graphics, 198, (int) (frameTicks % la.getTileIndex(198)), 64, 110, 0, 0, 0);
                // After 30 frames, go to the stat screen if a stat was recorded, otherwise close.
                // Either way, bit value 8 of the player flags is cleared.
                if (frameTicks > 30L) {
                    if (Player.lastStatIndex > 0) {
                        enterScene(10);
                    } else {
                        screenState = 2;
                        sceneType = 0;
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
                // Copies the y of row 2+menuToggle into the highlight. menuToggle 0 is the
                // accepting choice; the title menu sets it to 1 before entering these dialogs.
                setEntryValue(53, 4, 5, getEntryValue(53, 2 + menuToggle, 3));
                drawCommandList(screen, 53);
                drawBottomLabels(screen, 1077, 1058);
                if (isHeld2(3332)) {
                    menuToggle++;
                    menuToggle %= 2;
                } else if (isHeld2(49184)) {
                    if (menuToggle == 0) {
                        screenState = 16;
                    } else {
                        enterScene(0);
                    }
                }
                break;
            }

            case 24: {
                graphics.setColor(0);
                screen.fillRect(0, 0, 128, 149);
                setEntryValue(53, 1, 1, 1387);
                setEntryValue(53, 4, 5, getEntryValue(53, 2 + menuToggle, 3));
                drawCommandList(screen, 53);
                drawBottomLabels(screen, 1077, 1058);
                if (isHeld2(3332)) {
                    menuToggle++;
                    menuToggle %= 2;
                } else if (isHeld2(49184)) {
                    if (menuToggle == 0) {
                        // Accepting here resets the level, reloads splash and sound, then returns
                        // to the title state with cursor on 1.
                        resetLevel();
                        loadSplash();
                        loadExtraSound();
                        changeScene(6);
                        screenState = 0;
                        sceneType = 0;
                        cursor = 1;
                    } else {
                        enterScene(0);
                    }
                }
                break;
            }

            case 25: {
                graphics.setColor(0);
                screen.fillRect(0, 0, 128, 149);
                setEntryValue(53, 1, 1, 1388);
                setEntryValue(53, 4, 5, getEntryValue(53, 2 + menuToggle, 3));
                drawCommandList(screen, 53);
                drawBottomLabels(screen, 1077, 1058);
                if (isHeld2(3332)) {
                    menuToggle++;
                    menuToggle %= 2;
                } else if (isHeld2(49184)) {
                    if (menuToggle == 0) {
                        screenState = 9;
                    } else {
                        enterScene(0);
                    }
                }
                break;
            }

            case 28: {
                drawHud(graphics);
                break;
            }


            default: {
                graphics.setColor(0);
                screen.fillRect(0, 0, 128, 149);
                drawText(screen, getString(1006), 64, 19, 0x11, 0, 1);
                for (int i = 0; i < titleMenuItems.length; i++) {
                    boolean highlighted = i == animStep;
                    // Items are spaced 15 apart starting at y 44 (74 - 30), so six items end at y
                    // 119.
                    drawText(screen, getString(titleMenuItems[i]), 64, 74 + i * 15 - 30, 0x11, 0, highlighted ? 1 : 0);
                }
                if (isHeld2(49184)) {
                    switch (titleMenuItems[animStep]) {
                        case MENU_NEW_GAME_ID:
                            sceneType = 24;
                            menuToggle = 1;
                            break;

                        case MENU_LOAD_GAME_ID:
                            sceneType = 25;
                            menuToggle = 1;
                            break;

                        case MENU_SCREEN_ID:
                            sceneType = 23;
                            menuToggle = 1;
                            break;

                        case MENU_TITLE_SCREEN_ID:
                            screenState = 2;
                            // Besides closing, phase 4 also opens the new-game confirmation.
                            if (phase == 4) {
                                changeScene(-1);
                                sceneType = 24;
                                menuToggle = 1;
                            }
                            break;

                        case MENU_SOUND_TOGGLE_ID:
                            // Sound is stopped only when turning it off. The item id is swapped in
                            // both menus so the next press reaches the opposite case.
                            stopSound();
                            musicOn = false;
                            titleMenuItems[3] = 1009;
                            altMenuItems[3] = 1009;
                            break;

                        case 1009:
                            musicOn = true;
                            titleMenuItems[3] = 1008;
                            altMenuItems[3] = 1008;
                            break;

                        case 1134:
                            sceneType = 13;
                            break;

                        case 1275:
                            sceneType = 28;
                            menuToggle = 0;
                            break;
                    }
                    changeScene(3);
                } else if (isHeld2(1028)) {
                    animStep--;
                    if (animStep < 0) {
                        animStep = titleMenuItems.length - 1;
                    }
                    changeScene(-1);
                } else if (isHeld2(2304)) {
                    animStep++;
                    animStep = animStep % titleMenuItems.length;
                    changeScene(-1);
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
}
