import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main canvas: the paint loop drives the screen state machine (menus, loading screens,
// credits, promotion screen and the cheat prompt).
public final class GameWorld extends Canvas implements Runnable
{
    private static int listHeight;
    private static int scrollStart;
    public static int currentLevel = -1;
    private static boolean resultReady;
    private static int menuStep;
    private static int[] itemIds = {1007, 1001, 1002, 1008, 1275, 1003};
    private static int menuToggle;
    public static int cursor;
    private static Frame[] fontPair = new Frame[2];
    public static Frame[] sprites = new Frame[60];
    private static byte[] rawData;
    public static Player player;
    private static Actor focus2;
    public static String currentMessage;
    public static int frameCounter;
    public static int activeItem = -1;
    public static int lastAction = -1;
    public static final int[][] frameTable;
    private static int stackTop;
    private static Graphics graphics;
    private static int[] altMenuItems = {1098, 1097, 1099, 1008, 1275, 1101, 1003};
    private static int cheatStep;
    private static boolean cheatEnabled;
    public static int levelIndex;
    public static int phase;
    public static byte[] indexTable = {1, 4, 5, 25, 6, 1, 2, 3, 33, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22};
    private static int[] resourceIds = {1322, 1323, 1324, 1319, 1320, 1321, -1, 1325, 1326, 1327, 1334, 1335, 1336, 1337, 0, -1,
            -1, -1, 1331, -1, 1333, 1338, -1, -1, 1155, -1, -1, -1, -1, -1, 1347, 1143, 1329};
    public static int stageNumber;
    private static int fpsCap;
    private static DataInputStream dataStream;
    private static Image backgroundImage;
    private static Image logoImage;
    public static int[] variables = new int[256];
    private static boolean[] flags2 = new boolean[10];
    public static int fireKeyMask = 16416;
    private static boolean exitRequested;
    static int tickCount2;
    static int animTick;
    private static Image[] backBuffers = new Image[1];
    private static Graphics[] backGraphics = new Graphics[1];
    public static int animTick2;
    public static int cursorRow;
    static int actionType2;
    public static int cameraMode;
    public static int cameraX;
    public static int cursorCol;
    public static int actionType;
    private static int actionTimer;
    public static int fadeLevel;
    public static int bannerTextId = -1;
    private static boolean gameOver;
    private static boolean dirty;
    private static int bannerTime;
    private static int[] menuItemIds = new int[4];
    private static int lastCameraX;
    private static int lastCameraY;
    public static byte[] flagBytes = new byte[1600];
    public static byte[] saveBuffer = new byte[7268];
    private static int cycleLength;
    private static int keyPressedBits;
    private static int keyReleasedBits;
    private static int keyHeldBits = 0;
    private static int keyLatchBits = 0;
    private static int keyActiveBits = 0;
    private static int keyFireBits = 0;
    private static int frameLockCounter;
    private static boolean musicOn = true;
    private static int[] charSpacing = {8, 8};
    private static int[] lineBreaks = new int[500];
    private static int lineCount;

    public final void paint(Graphics gr)
    {
        try
        {
            // Input is advanced exactly once per paint, before any state reads it. Bits recorded
            // in keyPressedBits are removed from keyHeldBits one paint later, so even a short tap
            // is held for at least one frame.
            keyHeldBits &= ~keyReleasedBits;
            keyReleasedBits = keyPressedBits;
            keyPressedBits = 0;
            // keyActiveBits holds keys held now but not last frame (new presses). keyFireBits
            // holds keys held last frame but not now (releases). keyLatchBits then stores this
            // frame's held set for the next comparison.
            keyActiveBits = ~keyLatchBits & keyHeldBits;
            keyFireBits = keyLatchBits & ~keyHeldBits;
            keyLatchBits = keyHeldBits;
            frameLockCounter--;
            // Kept in a static so that helpers reading graphics during this frame draw on the
            // current target.
            graphics = gr;
            switch (currentLevel)
            {
                case 0:
                    loadSplash();
                    drawMenu(gr);

                    if (!cheatEnabled)
                    {
                        // The cheat needs the inputs 1, 64, 8, 1 in that order. Any other active
                        // input resets the count to 0, and that input does not itself count as
                        // step one.
                        if (cheatStep == 0 && isHeld2(1) ||
                                cheatStep == 1 && isHeld2(64) ||
                                cheatStep == 2 && isHeld2(8) ||
                                cheatStep == 3 && isHeld2(1))
                        {
                            cheatStep++;
                        }
                        else if (hasActiveInput())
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

                    resultReady = false;
                    break;

                case 1:
                    // A positive value stored at offset 41 of flagBytes overrides the phase's
                    // default banner. Defaults come from resourceIds[phase - 1], so phase must be
                    // 1 to 33, and -1 means no banner.
                    if ((bannerTextId = readInt2(flagBytes, 41)) <= 0)
                    {
                        bannerTextId = resourceIds[phase - 1];
                    }

                    if (bannerTextId >= 0)
                    {
                        gr.setColor(0);
                        gr.fillRect(0, 0, 128, 149);

                        int lvl = -1;
                        // Chapter text appears only when flagBytes[1 + phase] is 0, or is 1 on
                        // phase 1.
                        if (flagBytes[1 + phase] == 0)
                        {
                            if (phase == 1)
                            {
                                lvl = 1378;
                            }

                            if (phase == 4)
                            {
                                lvl = 1379;
                            }

                            if (phase == 25)
                            {
                                lvl = 1380;
                            }

                            if (phase == 8)
                            {
                                lvl = 1382;
                            }

                            if (phase == 19)
                            {
                                lvl = 1383;
                            }

                            if (phase == 22)
                            {
                                lvl = 1384;
                            }
                        }
                        else if (flagBytes[1 + phase] == 1 && phase == 1)
                        {
                            lvl = 1381;
                        }

                        if (lvl >= 0)
                        {
                            // The heading number is lvl - 1378: 1378 gives 0, 1381 gives 3 and
                            // 1384 gives 6.
                            String heading = getString(1417) + " " + (lvl - 1378);
                            // Raised by one line height: 23 - charSpacing[1] = 15.
                            drawText(gr, heading, 64, 23 - charSpacing[1], 17, 1, 4);
                            drawWrappedText(graphics, getString(lvl), 64, 33, 17, 1, 4, 128, 0, 255);
                        }

                        drawWrappedText(graphics, getString(bannerTextId), 64, 62, 17, 0, 0, 128, 0, 255);
                    }

                    gr.setColor(0xFFFFFF);
                    drawText(gr, getString(1047), 64, 111, 0x11, 0, 0);
                    gr.drawLine(0, 121, 128, 121);
                    gr.setColor(0xFF);
                    // fpsCap counts 0 to 100 and becomes a bar 128 px wide: 50 gives 64 px.
                    gr.drawLine(0, 121, fpsCap * 128 / 100, 121);

                    // fpsCap is 0 only on the first loading frame, so sound stops once.
                    if (fpsCap == 0)
                    {
                        stopSound();
                    }

                    if (fpsCap < 100)
                    {
                        processLoadQueue();
                        return;
                    }

                    // fpsCap goes back to 0 so the next loading screen starts its bar empty.
                    currentLevel = 2;
                    fpsCap = 0;
                    bannerTextId = -1;
                    break;

                case 2:
                    System.currentTimeMillis();
                    // While cameraMode is 1, logic runs without painting. The loop ends only when
                    // runFrameLogic changes cameraMode or currentLevel. stackTop is cleared each
                    // pass, as each frame would do.
                    if (dirty && cameraMode == 1 && isHeld2(1))
                    {
                        gameOver = true;
                        while (cameraMode == 1 && currentLevel == 2)
                        {
                            runFrameLogic();
                            stackTop = 0;
                        }
                        gameOver = false;
                    }
                    else if (actionType != 11)
                    {
                        // Menu keys are ignored while actionType is 11. Opening the menu resets
                        // the cursor and sets the sound label to match musicOn.
                        if (isHeld2(2162688))
                        {
                            enterScene(0);
                            cursor = 0;

                            if (musicOn)
                            {
                                itemIds[3] = 1008;
                            }
                            else
                            {
                                itemIds[3] = 1009;
                            }
                        }
                        else if (isHeld2(32768) && phase != 31 && levelIndex != 0)
                        {
                            enterScene(13);
                        }
                    }

                    runFrameLogic();

                    // runFrameLogic can switch states; the world is painted only if play is still
                    // active.
                    if (currentLevel == 2)
                    {
                        System.currentTimeMillis();
                        paintFrame();
                        System.currentTimeMillis();
                    }
                    break;

                case 3:
                    drawWorld(gr);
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

                    tickCount2++;
                    // The logo stays for 41 frames; the image is then dropped to free it.
                    if (tickCount2 > 40)
                    {
                        currentLevel = 7;
                        tickCount2 = 0;
                        logoImage = null;
                        return;
                    }
                    break;

                case 7:
                    gr.setColor(0xFF000000);
                    gr.fillRect(0, 0, 128, 149);
                    setEntryValue(53, 1, 1, 1010);
                    // Copies entry 2 + menuToggle of list 53 into its slot 4 before drawing, so
                    // the list shows the current choice.
                    setEntryValue(53, 4, 5, getEntryValue(53, 2 + menuToggle, 3));
                    drawCommandList(gr, 53);
                    drawBottomLabels(gr, 1077, 1058);

                    if (isHeld2(3332))
                    {
                        menuToggle++;
                        // menuToggle alternates between 0 and 1.
                        menuToggle %= 2;
                        return;
                    }

                    if (isHeld2(49184))
                    {
                        // Choice 0 turns music on; the sound label in altMenuItems follows it.
                        musicOn = menuToggle == 0;
                        altMenuItems[3] = musicOn ? 1008 : 1009;
                        loadExtraSound();

                        changeScene(6);
                        currentLevel = 8;
                        return;
                    }
                    break;

                case 8:
                    loadSplash();
                    gr.setClip(0, 0, 128, 149);
                    gr.setColor(0xFFFFFF);
                    gr.fillRect(0, 0, 128, 149);
                    gr.drawImage(backgroundImage, 0, 0, 0);
                    tickCount2++;
                    // tickCount2 % 8 is 5, 6 or 7 on 3 of every 8 frames, which makes the prompt
                    // blink.
                    if (tickCount2 % 8 > 4)
                    {
                        drawText(gr, getString(1066), 64, 129, 0x11, 0, 0);
                    }

                    if (hasActiveInput())
                    {
                        currentLevel = 0;
                        menuStep = 0;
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
                    cycleLength = 32;
                    currentLevel = 2;
                    setEntryValue(6, 3, 8, 0);
                    // Clears key state so the confirming press does not reach gameplay.
                    resetKeys();
                    lastCameraX = 0;
                    lastCameraY = 0;
                    break;

                case 10:
                    gr.setColor(0);
                    gr.fillRect(0, 0, 128, 149);
                    drawText(gr, getString(1391), 64, 75, 17, 1, 0);
                    drawBottomLabels(gr, 1002, 1001);

                    if (isHeld2(49184))
                    {
                        currentLevel = 9;
                        return;
                    }

                    if (isHeld2(65536))
                    {
                        resetLevel();
                        loadSplash();
                        loadExtraSound();

                        changeScene(6);
                        currentLevel = 0;
                        menuStep = 0;
                        cursor = 1;
                        return;
                    }
                    break;

                case 11:
                    resetLevel();

                    // indexTable has 19 entries; once levelIndex passes the last one, the game
                    // returns to the menu instead of loading.
                    if (levelIndex >= indexTable.length)
                    {
                        loadSplash();
                        loadExtraSound();
                        changeScene(6);
                        currentLevel = 0;
                        menuStep = 0;
                        cursor = 0;
                        return;
                    }

                    currentLevel = 1;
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

                    if (isHeld2(16416))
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
                                        if (levelIndex == 0)
                                        {
                                            currentLevel = 15;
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
                                                actor.currentAction = actor.params[8];
                                                actor.updateAction(175);
                                            }
                                        }
                                        else
                                        {
                                            currentLevel = 2;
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
                    // Advances to the next entry of indexTable and hands over to state 11, which
                    // loads it.
                    levelIndex++;
                    phase = indexTable[levelIndex];
                    currentLevel = 11;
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
                        String record = "MM2";
                        // Marks "no save" before reading, so a missing or failed store leaves it
                        // at -1.
                        saveBuffer[1] = -1;
                        try
                        {
                            RecordStore store;
                            // Records are read only when the store holds exactly 2: record 1 into
                            // flagBytes (1600 bytes), record 2 into saveBuffer (7268 bytes). Any
                            // exception is swallowed and the defaults stay.
                            if ((store = RecordStore.openRecordStore(record, true)).getNumRecords() == 2)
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

                        // Startup loading runs to completion inside this one paint, then fpsCap is
                        // reset for the loading screen's bar.
                        while (fpsCap < 100)
                        {
                            loadStartupStep();
                        }

                        fpsCap = 0;
                    }
                    catch (Exception ed)
                    {}

                    // State 5 follows even when startup loading throws.
                    currentLevel = 5;
                    return;

                case 18:
                    int keyCode = 0;

                    // Checks run in order and the first matching mask decides keyCode, so a key in
                    // two masks maps to the earlier code.
                    if (isHeld2(1028))
                    {
                        keyCode = 21;
                    }
                    else if (isHeld2(2304))
                    {
                        keyCode = 32;
                    }
                    else if (isHeld2(4112))
                    {
                        keyCode = 23;
                    }
                    else if (isHeld2(8256))
                    {
                        keyCode = 24;
                    }
                    else if (isHeld2(65536))
                    {
                        keyCode = 26;
                        backgroundImage = null;
                    }
                    else if (isHeld2(49184))
                    {
                        keyCode = 25;
                    }
                    else if (isHeld2(524288))
                    {
                        keyCode = 11;
                    }
                    else if (isHeld2(1023))
                    {
                        int v = 0;
                        if ((v = floorLog2(keyActiveBits & 1023)) == 10)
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
                        if (!Promo.enabled)
                        {
                            promoDone = true;
                        }
                        else
                        {
                            promoState:
                            switch (Promo.state)
                            {
                                case 0:
                                    // The test uses the value before the increment, while step
                                    // below reads the value after it. Each paint performs at most
                                    // one loading step.
                                    if (Promo.loadStep++ >= Promo.loadStepCount)
                                    {
                                        Promo.refresh();
                                        Promo.state = 1;
                                        break;
                                    }

                                    int step = Promo.loadStep;
                                    // Every step parses its entry from the start.
                                    Promo.offset = 0;
                                    int imageIndex = 0;
                                    int nextSlot = step - 5;
                                    int setIndex = 0;
                                    int entryId = 0;
                                    int imageCount = 0;

                                    // Steps 6 to 12 give slots 1 to 7. These steps run only if
                                    // step - 5 appears in Promo.pageIds; otherwise the step is
                                    // skipped, and the next paint moves on to the following one.
                                    // Each accepted slot first gets commonImages[6] as a
                                    // placeholder.
                                    if (nextSlot > 0 && step < 13)
                                    {
                                        boolean found = false;
                                        for (int p = 0; p < Promo.pageCount; p++)
                                        {
                                            if (Promo.pageIds[p] == nextSlot)
                                            {
                                                found = true;
                                                break;
                                            }
                                        }

                                        if (!found)
                                        {
                                            break;
                                        }

                                        Promo.pageImages[nextSlot] = Promo.commonImages[6];
                                    }

                                    switch (step)
                                    {
                                        case 0:
                                            Promo.commonImages = new Image[8];
                                            Promo.pageImages = new Image[8];
                                            (Promo.pageImageSets = new Image[3][])[0] = new Image[5];
                                            Promo.pageImageSets[1] = new Image[6];
                                            Promo.pageImageSets[2] = new Image[3];
                                            break promoState;

                                        case 1:
                                            loadArchive("/dataIGP", true);
                                            break promoState;

                                        case 2:
                                        {
                                            byte[] textEntry = readEntry(0, false);
                                            Promo.readInt(textEntry);
                                            // The text block is a length followed by raw bytes,
                                            // copied into Promo.textData.
                                            int textLength = Promo.readInt(textEntry);
                                            Promo.textData = new byte[textLength];
                                            System.arraycopy(textEntry, Promo.offset, Promo.textData, 0, textLength);
                                            Promo.offset += textLength;
                                            Promo.readInt(textEntry);

                                            // The offset count is a 16-bit little-endian value.
                                            // Only count - 1 offsets are stored in the entry; the
                                            // last slot is set to textLength as an end marker, so
                                            // string i spans textOffsets[i] to textOffsets[i + 1].
                                            Promo.textOffsets = new short[(textEntry[Promo.offset++] & 255) |
                                                    ((textEntry[Promo.offset++] & 255) << 8)];
                                            for (int slot = 0; slot < Promo.textOffsets.length - 1; slot++)
                                            {
                                                Promo.textOffsets[slot] = (short)(
                                                        (textEntry[Promo.offset++] & 255) + ((textEntry[Promo.offset++] & 255) << 8));
                                            }
                                            Promo.textOffsets[Promo.textOffsets.length - 1] = (short) textLength;
                                            break promoState;
                                        }

                                        case 3:
                                        {
                                            Promo.fontImages = new Image[2];
                                            Promo.glyphMetrics = new byte[256][4];

                                            byte[] fontEntry = readEntry(1, false);

                                            int pngLength = Promo.readInt(fontEntry);

                                            // Rewinds so that readImage reads the first font image
                                            // from the entry start.
                                            Promo.offset = 0;

                                            Promo.fontImages[0] = Promo.readImage(fontEntry);
                                            Image[] fontImages = Promo.fontImages;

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
                                            fontImages[1] =
                                                    Image.createImage(fontEntry, 2, pngLength);

                                            // Each glyph record is 5 bytes: the character code,
                                            // then four metric bytes. A length of 950, for
                                            // example, gives 190 glyphs.
                                            int glyphCount = Promo.readInt(fontEntry) / 5;

                                            for (int g = 0; g < glyphCount; g++)
                                            {
                                                int glyph = (Promo.readByte(fontEntry)) & 255;
                                                Promo.glyphMetrics[glyph][0] =
                                                        Promo.readByte(fontEntry);
                                                Promo.glyphMetrics[glyph][1] =
                                                        Promo.readByte(fontEntry);
                                                Promo.glyphMetrics[glyph][2] =
                                                        Promo.readByte(fontEntry);
                                                Promo.glyphMetrics[glyph][3] =
                                                        Promo.readByte(fontEntry);

                                                // Metric 3 of the space character is kept separately
                                                // as the word gap.
                                                if (glyph == 32)
                                                {
                                                    Promo.spaceWidth = Promo.glyphMetrics[glyph][3];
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
                                                Promo.commonImages[ii] = Promo.readImage(imageEntry);
                                            }
                                            break promoState;
                                        }

                                        case 8:
                                            Promo.headerImage = Promo.readImage(readEntry(6, false));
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
                                            if (Promo.hasExtraImages)
                                            {
                                                byte[] extraEntry = readEntry(10, false);
                                                Promo.pageImages[7] = Promo.readImage(extraEntry);

                                                Promo.extraImage = Promo.readImage(extraEntry);
                                            }
                                            break promoState;

                                        case 13:
                                            reset();
                                            break promoState;

                                        // Steps 5 to 7 load page slots 0 to 2 from entries 3 to 5.
                                        // Step 5 has nextSlot 0 and so skips the pageIds check.
                                        default:
                                            Promo.pageImages[nextSlot] =
                                                    Promo.readImage(readEntry(3 + nextSlot, false));
                                            break promoState;
                                    }

                                    // Steps 9 to 11 load one of the three page image sets
                                    if (step == 11)
                                    {
                                        setIndex = 2;
                                        imageCount = 3;
                                        entryId = 9;
                                    }

                                    // Set 0 gets 4 images from entry 7, plus commonImages[7] at
                                    // index 4, for 5 in all. Set 1 gets 5 from entry 8, plus the
                                    // tail at index 5, for 6. Set 2 gets 3 from entry 9 and no
                                    // tail. These counts match the array sizes 5, 6 and 3 made at
                                    // step 0.
                                    byte[] setEntry = readEntry(entryId, false);
                                    for (; imageIndex < imageCount; imageIndex++)
                                    {
                                        Promo.pageImageSets[setIndex][imageIndex] = Promo.readImage(setEntry);
                                    }

                                    if (step != 11)
                                    {
                                        Promo.pageImageSets[setIndex][imageIndex] = Promo.commonImages[7];
                                    }
                                    break;

                                case 1:
                                    switch (keyCode)
                                    {
                                        case 3:
                                        case 21:
                                            if (Promo.listMode && Promo.listIndex > 0)
                                            {
                                                Promo.listIndex--;
                                                if (Promo.listIndex - Promo.listScroll < 0)
                                                {
                                                    Promo.listScroll--;
                                                }
                                            }
                                            break promoState;

                                        case 5:
                                        case 23:
                                            // With a single page, left and right do nothing, and
                                            // the list position is kept.
                                            if (Promo.pageCount > 1)
                                            {
                                                // Going back wraps the page: with 3 pages, page 0
                                                // becomes 2. pageBack makes the shared code below
                                                // skip the forward step.
                                                if (Promo.currentPage-- == 0)
                                                {
                                                    Promo.currentPage = Promo.pageCount - 1;
                                                }
                                                Promo.pageBack = true;
                                                break;
                                            }
                                            break promoState;

                                        case 6:
                                        case 25:
                                        {
                                            String link = Promo.pageLinks[Promo.linkIndex];
                                            if (Promo.listMode)
                                            {
                                                link = Promo.listLinks[Promo.listPage][Promo.listIndex];
                                            }

                                            // A null or empty link leaves selectedLink unchanged.
                                            if (link != null && link.length() > 0)
                                            {
                                                Promo.selectedLink = link;
                                            }
                                            break promoState;
                                        }

                                        case 7:
                                        case 24:
                                            break;

                                        case 9:
                                        case 32:
                                            if (Promo.listMode && Promo.listIndex < Promo.listSize - 1)
                                            {
                                                Promo.listIndex++;
                                                // Scrolls only once the selection passes the last
                                                // visible row, so listIndex - listScroll stays in
                                                // 0..visibleRows - 1.
                                                if (Promo.listIndex - Promo.listScroll >= Promo.visibleRows)
                                                {
                                                    Promo.listScroll++;
                                                }
                                            }
                                            break promoState;

                                        case 26:
                                            Promo.state = 3;
                                            break promoState;

                                        default:
                                            break promoState;
                                    }

                                    // Shared page change for left and right: moves forward with
                                    // wrap unless pageBack is set, then puts the list back at the
                                    // top and rebuilds through refresh.
                                    if (Promo.pageCount > 1)
                                    {
                                        if (!Promo.pageBack)
                                        {
                                            if (Promo.currentPage++ == Promo.pageCount - 1)
                                            {
                                                Promo.currentPage = 0;
                                            }
                                            Promo.pageForward = true;
                                        }
                                        Promo.listScroll = 0;
                                        Promo.listIndex = 0;
                                        Promo.refresh();
                                    }
                                    break;

                                case 3:
                                    // Releases every promotion resource and runs gc before
                                    // returning to the menu. commonImages and pageImages must
                                    // still be the 8-slot arrays from step 0.
                                    reset();
                                    Promo.glyphMetrics = null;
                                    Promo.fontImages = null;
                                    for (int idx = 0; idx < 8; idx++)
                                    {
                                        Promo.commonImages[idx] = null;
                                    }
                                    Promo.commonImages = null;
                                    for (int idx = 0; idx < 8; idx++)
                                    {
                                        Promo.pageImages[idx] = null;
                                    }
                                    Promo.pageImages = null;
                                    Promo.extraImage = null;
                                    Promo.headerImage = null;
                                    for (int idx = 0; idx < Promo.pageImageSets.length; idx++)
                                    {
                                        if (Promo.pageImageSets[idx] != null)
                                        {
                                            for (int idx2 = 0; idx2 < Promo.pageImageSets[idx].length; idx2++)
                                            {
                                                Promo.pageImageSets[idx][idx2] = null;
                                            }
                                        }
                                    }
                                    Promo.pageImageSets = null;
                                    Promo.textOffsets = null;
                                    Promo.textData = null;
                                    Promo.pageCache = null;
                                    Promo.listCache = null;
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
                    boolean exit = promoDone;

                    if (exit)
                    {
                        resetLevel2();
                        backgroundImage = null;
                        loadSplash();
                        currentLevel = 0;
                        menuStep = 0;
                        return;
                    }
                    Promo.draw(gr);
                    break;

                case 22:
                    loadSplash();
                    gr.setColor(0);
                    gr.setClip(0, 0, 128, 149);

                    gr.fillRect(0, 0, 128, 149);
                    int displayStart = 28;
                    gr.setClip(0, displayStart, 128, listHeight);

                    String str = getString(1389);
                    // bannerTime is in thousandths of a pixel. Losing 1500 per frame scrolls 1.5
                    // px per frame.
                    int scrollY = bannerTime / 1000;
                    int dispH = listHeight;
                    Graphics gc = graphics;
                    // Ring height is listHeight rounded up past the next multiple of 9 px lines.
                    // 100 gives 108, and 90 gives 99, so it is always taller than the view.
                    int pH = (listHeight / 9 + 1) * 9;
                    wrapText(str, 120, 0);
                    // lineBreaks holds a start and end per line, so the index is twice the line
                    // number. With scrollStart 100 and scrollY 55, the line is 45 / 9 = 5 and n =
                    // 10.
                    int n = (scrollStart - scrollY) / 9 << 1;

                    boolean endReached;
                    if (n >= lineCount)
                    {
                        endReached = true;
                    }
                    else
                    {
                        // Only the newly revealed line is drawn into the back buffer, in its ring
                        // row. Rows already drawn are reused.
                        int lY = n / 2 * 9;
                        lY %= pH;
                        backGraphics[0].setColor(0);
                        backGraphics[0].fillRect(0, lY, 128, 9);
                        drawTextSegment(backGraphics[0], str, 64, lY + 2, 17, 0, 0, lineBreaks[n], lineBreaks[n + 1]);
                        // Java's % keeps the sign, so lY goes negative once scrollY falls below
                        // displayStart. A second copy one ring height lower fills the gap at the
                        // bottom.
                        lY = (scrollY - displayStart) % pH;
                        gc.drawImage(backBuffers[0], 0, lY + displayStart, 20);
                        if (lY + pH < dispH)
                        {
                            gc.drawImage(backBuffers[0], 0, lY + displayStart + pH, 20);
                        }

                        endReached = false;
                    }

                    boolean scrollDone = endReached;

                    bannerTime -= 750 << 1;

                    gr.setClip(0, 0, 128, 149);

                    // resultReady is cleared every frame in state 0, so it can be true here only
                    // when credits were entered from somewhere other than the menu.
                    if (resultReady)
                    {
                        drawBottomLabels(gr, 1058, 1440);
                        if (isHeld2(1 << 16) || scrollDone)
                        {
                            resultReady = false;
                            currentLevel = 27;
                            menuToggle = 0;
                        }
                    }
                    else
                    {
                        drawBottomLabels(gr, 1058, 1061);
                        if (isHeld2(1 << 16))
                        {
                            backgroundImage = null;
                            currentLevel = 0;
                            menuToggle = 0;
                        }

                        // Outside the end sequence, the credits restart from the top once the last
                        // line is shown.
                        if (scrollDone)
                        {
                            bannerTime = scrollStart * 1000;
                        }
                    }

                    break;

                case 23:
                    drawHud(gr);
                    break;

                case 24:
                    gr.setClip(0, 0, 128, 149);
                    gr.setColor(0);
                    gr.fillRect(0, 0, 128, 149);
                    setEntryValue(53, 1, 1, 1385);
                    setEntryValue(53, 4, 5, getEntryValue(53, 2 + menuToggle, 3));
                    drawCommandList(gr, 53);
                    drawBottomLabels(gr, 1077, 1058);
                    if (isHeld2(3332))
                    {
                        menuToggle++;
                        menuToggle %= 2;
                        return;
                    }

                    if (isHeld2(49184))
                    {
                        // Choice 0 calls resetState2; choice 1 returns to the menu.
                        if (menuToggle == 0)
                        {
                            resetState2();
                            return;
                        }
                        currentLevel = 0;
                        return;
                    }
                    break;

                case 25:
                    gr.setClip(0, 0, 128, 149);
                    gr.setColor(0);
                    gr.fillRect(0, 0, 128, 149);
                    setEntryValue(53, 1, 1, 1386);
                    setEntryValue(53, 4, 5, getEntryValue(53, 2 + menuToggle, 3));
                    drawCommandList(gr, 53);
                    drawBottomLabels(gr, 1077, 1058);
                    if (isHeld2(3332))
                    {
                        menuToggle++;
                        menuToggle %= 2;
                        return;
                    }

                    if (isHeld2(49184))
                    {
                        // Choice 0 goes to state 16, which sets exitRequested; choice 1 returns to
                        // the menu.
                        if (menuToggle == 0)
                        {
                            currentLevel = 16;
                            return;
                        }
                        currentLevel = 0;
                        return;
                    }
                    break;

                case 27:
                    gr.setColor(0xFF000000);
                    gr.fillRect(0, 0, 128, 149);
                    drawWrappedText(gr, getString(1439), 64, 75, 17, 0, 0, 88, 0, 10);
                    drawBottomLabels(gr, 1097, 1058);
                    if (isHeld2(49184))
                    {
                        resetLevel();
                        loadSplash();
                        if (Promo.enabled)
                        {
                            currentLevel = 18;
                            // flagBytes[0] is set and the records written before the promotion
                            // screen starts.
                            flagBytes[0] = 1;
                            writeRecords();
                            Promo.start(getString(1047));
                        }
                        else
                        {
                            backgroundImage = null;
                            currentLevel = 0;
                            menuToggle = 0;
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
            // Any exception ends this frame with no output. currentLevel keeps whatever value was
            // set before the throw, and the next paint runs that state again.
            return;
        }
    }

}
