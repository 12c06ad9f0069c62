import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static. The screen is 128x149, with a HUD strip in rows 0..28 and the world
 * viewport in rows 29..148.
 */
public final class GameWorld extends Canvas implements Runnable {
    public static int gameState = -1;
    private static int gameSubState;
    public static int sharedValue;
    public static Frame[] levelEntities = new Frame[60];
    private static byte[] rawData;
    private static byte[][] dataBlocks;
    public static int scrollOffset;
    public static Player player;
    public static Actor focusActor;
    private static Actor lastFocusActor;
    public static Vector activeEntities = new Vector(20);
    public static int popupScript = -1;
    public static int promptScript = -1;
    public static int softkeyScript = -1;
    public static int highlightTimer;
    public static int levelNumber = -1;
    private static int[] hudValues = new int[16];
    private static int stackTop;
    private static Graphics screenGraphics;
    public static int screenId;
    private static Image backgroundImage;
    public static int[] variables = new int[256];
    static int tickCount;
    private static Image[] backBuffers = new Image[1];
    private static Graphics[] backGraphics = new Graphics[1];
    private static Image hudImage;
    private static Graphics hudGraphics;
    public static boolean fullRedraw;
    private static int[] cachedLeft = new int[1];
    private static int[] cachedTop = new int[1];
    private static int[] cachedRight = new int[1];
    private static int[] cachedBottom = new int[1];
    private static int[] animFrame2 = new int[1];
    private static int[] animCount = new int[1];
    private static int[] animStartX = new int[1];
    private static int[] animStartY = new int[1];
    public static int globalTimer;
    public static int letterboxMode;
    public static int cameraX;
    public static int cameraY;
    public static int globalCounter;
    public static int[] bounds = new int[4];
    public static int scenePhase;
    private static int focusEntityId;
    private static int popupStep;
    public static int fadeLevel;
    public static int bannerTextId = -1;
    private static int cueStep;
    private static int cueStart;
    private static boolean promptVisible;
    private static int floatingTextId = -1;
    private static int floatingTextY;
    public static int drawCount;
    private static int[] cueState = new int[4];
    private static Vector drawList = new Vector(10);
    private static Vector effectList = new Vector(10);
    private static int blackoutFrames;
    static int hudFlash;
    private static int lastHealth;
    private static int lastAmmo;
    private static int lastScore;
    static boolean hudDirty;
    public static Entity[] entities;
    public static int entityCount;
    private static int[][] spawnPoints;
    private static int actorIndex;
    private static long flagMask;
    private static int letterboxHeight;
    private static int[] charSpacing = {8, 8};
    private static int noticeId = -1;

    private static void paintWorld() {
        if (scenePhase != 20) {
            if (blackoutFrames > 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 29, 128, 120);
                // The viewport stays black for blackoutFrames frames. The last of them starts
                // event 5 on the focus entity and sets fadeLevel to 254.
                if (--blackoutFrames == 0) {
                    fadeLevel = 254;
                    startEvent((byte) 5, focusEntityId);
                    popupStep = 255;
                }
            } else {
                int viewX = cameraX - scrollOffset;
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
                if (fullRedraw) {
                    drawTiles(backGraphics[0], tileLeft, tileTop, tileRight, tileBottom, animFrame2[0], animCount[0], animStartX[0], animStartY[0]);
                    cachedLeft[0] = tileLeft;
                    cachedTop[0] = tileTop;
                    cachedRight[0] = tileRight;
                    cachedBottom[0] = tileBottom;
                    fullRedraw = false;
                } else {
                    // Redraw only the tile columns that scrolled into view
                    if (cachedLeft[0] != tileLeft || cachedRight[0] != tileRight) {
                        int from;
                        int to;
                        // A cached range lying to the right of the new one means the view moved
                        // left, so the new columns run from tileLeft up to the old left edge.
                        // Otherwise they follow the old right edge. New columns span the new full
                        // row range, and the row pass below uses the already updated column range,
                        // so corner tiles are covered.
                        if (cachedLeft[0] >= tileLeft && cachedRight[0] >= tileRight) {
                            from = tileLeft;
                            to = cachedLeft[0] - 1;
                        } else {
                            from = cachedRight[0] + 1;
                            to = tileRight;
                        }
                        drawTiles(backGraphics[0], from, tileTop, to, tileBottom, animFrame2[0], animCount[0], animStartX[0], animStartY[0]);
                        cachedLeft[0] = tileLeft;
                        cachedRight[0] = tileRight;
                    }
                    // Redraw only the tile rows that scrolled into view
                    if (cachedTop[0] != tileTop || cachedBottom[0] != tileBottom) {
                        int from;
                        int to;
                        if (cachedTop[0] >= tileTop && cachedBottom[0] >= tileBottom) {
                            from = tileTop;
                            to = cachedTop[0] - 1;
                        } else {
                            from = cachedBottom[0] + 1;
                            to = tileBottom;
                        }
                        drawTiles(backGraphics[0], tileLeft, from, tileRight, to, animFrame2[0], animCount[0], animStartX[0], animStartY[0]);
                        cachedTop[0] = tileTop;
                        cachedBottom[0] = tileBottom;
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
                        screenGraphics.drawRegion(backBuffers[0], srcX, srcY, 128, 120, 0, 0, 29, 0);
                    } else {
                        // Example: srcY 100 gives wrapY 92, so 28 rows from y 100 fill screen rows
                        // 29..56, and 92 rows from y 0 start at 149 - 92 = 57.
                        screenGraphics.drawRegion(backBuffers[0], srcX, srcY, 128, 120 - wrapY, 0, 0, 29, 0);
                        screenGraphics.drawRegion(backBuffers[0], srcX, 0, 128, wrapY, 0, 0, 149 - wrapY, 0);
                    }
                } else if (wrapY > srcY) {
                    screenGraphics.drawRegion(backBuffers[0], srcX, srcY, 128 - wrapX, 120, 0, 0, 29, 0);
                    screenGraphics.drawRegion(backBuffers[0], 0, srcY, wrapX, 120, 0, 128 - wrapX, 29, 0);
                } else {
                    screenGraphics.drawRegion(backBuffers[0], srcX, srcY, 128 - wrapX, 120 - wrapY, 0, 0, 29, 0);
                    screenGraphics.drawRegion(backBuffers[0], srcX, 0, 128 - wrapX, wrapY, 0, 0, 149 - wrapY, 0);
                    screenGraphics.drawRegion(backBuffers[0], 0, srcY, wrapX, 120 - wrapY, 0, 128 - wrapX, 29, 0);
                    screenGraphics.drawRegion(backBuffers[0], 0, 0, wrapX, wrapY, 0, 128 - wrapX, 149 - wrapY, 0);
                }
            }
            screenGraphics.setClip(0, 29, 128, 120);
            // Until the reverse translate, drawing is in world pixels. The 29-pixel shift keeps
            // the viewport below the HUD strip.
            screenGraphics.translate(-cameraX, -cameraY + 29);
            drawCount = 0;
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
                        entity.render(screenGraphics);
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
                        for (pos = 0; pos < backCount && !drawsBefore(entity, (Entity) drawList.elementAt(pos)); pos++) {}
                        drawList.insertElementAt(entity, pos);
                        backCount++;
                        middleEnd++;
                    } else {
                        int pos;
                        for (pos = backCount; pos < middleEnd && !drawsBefore(entity, (Entity) drawList.elementAt(pos)); pos++) {}
                        drawList.insertElementAt(entity, pos);
                        middleEnd++;
                    }
                }
            }
            for (int k = 0; k < drawList.size(); k++) {
                ((Entity) drawList.elementAt(k)).render(screenGraphics);
            }
            updateOverlays(-1);
            screenGraphics.translate(cameraX, cameraY - 29);
            if (scenePhase == 14 && variables[27] > 0) {
                levelEntities[19].draw(screenGraphics, 17, 0, 22, 102, 0, 0, 0);
                screenGraphics.setClip(23, 103, variables[27] * 51 / 100, 8);
                int animId = variables[27] > 75 ? 32 : 18;
                int frameCount = levelEntities[19].getFrameCount(animId);
                levelEntities[19].draw(screenGraphics, animId, tickCount % frameCount, 23, 102, 0, 0, 0);
                screenGraphics.setClip(0, 0, 128, 149);
            }
        }
        if (variables[0] > 0) {
            if (tickCount % 12 == 0 && scenePhase == 0 && gameState == 2) {
                variables[0]--;
                if (variables[0] == 0 && scenePhase == 0) {
                    // On reaching zero, level 23 sends message 57 to the player instead of
                    // switching to state 9.
                    if (levelNumber == 23) {
                        focusActor = player;
                        player.pendingMessage = 57;
                        player.onMessage(null, 1, 0, 0, 0);
                    } else {
                        changeState(9);
                    }
                }
            }
            // variables[0] is a countdown in seconds that ticks once per 12 frames, and only in
            // scene phase 0 of state 2. Example: 65 is shown as "1 : 05".
            int minutes = variables[0] / 60;
            int seconds = variables[0] % 60;
            String time = new StringBuffer().append("").append(minutes).append(seconds >= 10 ? " : " : " : 0").append(seconds).toString();
            drawText(screenGraphics, time, 64, 37, 17, 1, 0);
        } else if (noticeId >= 0) {
            drawNotice();
        }
        screenGraphics.setClip(0, 0, 128, 149);
        if (Player.animating && scenePhase == 0 && gameState == 2) {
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
                Player.animating = false;
            }
        }
        // The letterbox grows 4 pixels a frame up to 32 while mode 1 is set, and shrinks by 4
        // otherwise. The bottom bar is half the height of the top bar.
        if (letterboxMode == 1 && letterboxHeight < 32) {
            letterboxHeight += 4;
        }
        Graphics screen = screenGraphics;
        int promptY = 138;
        // Bit n of the mask enables the softkey bar on screen n, which is set for screens 0, 4,
        // 16, 17, 25, 26 and 30. The shift is on an int, so screenId is taken modulo 32. When the
        // bar shows, the prompt moves up from y 138 to y 127.
        if (softkeyScript != -1 && (0x46030011L & 1 << screenId) != 0L) {
            runCommandList(screenGraphics, softkeyScript);
            promptY = 127;
        }
        if (promptScript != -1) {
            setScriptValue(promptScript, 0, 2, promptY);
            runCommandList(screenGraphics, promptScript);
        }
        if (gameState == 2) {
            runCommandList(screen, 45);
        }
        // The HUD is rebuilt only when health, ammo or score changed, a flash is running, or
        // hudDirty is set. Otherwise the cached image is reused. When hudFlash reaches 0 it forces
        // one last rebuild and then parks at -1.
        if (lastHealth == player.health && lastAmmo == player.ammo && lastScore == variables[208] && hudFlash < 0 && !hudDirty) {
            screen.drawImage(hudImage, 0, 0, 0);
        } else {
            if (lastHealth != player.health) {
                lastHealth = player.health;
            }
            if (lastAmmo != player.ammo) {
                lastAmmo = player.ammo;
            }
            if (lastScore != variables[208]) {
                lastScore = variables[208];
            }
            if (hudDirty) {
                hudDirty = false;
            }
            if (hudFlash == 0) {
                hudFlash--;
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
            setScriptValue(23, 7, 3, scorePercent > 0 ? scorePercent > 99 ? 99 : scorePercent : 0);
            // At or below 20% of maximum health, the HUD script gets value 49 instead of 1.
            if (variables[201] * 100 / variables[206] <= 20) {
                setScriptValue(23, 3, 2, 49);
            } else {
                setScriptValue(23, 3, 2, 1);
            }
            runCommandList(hud, 23);
            hudValues[stackTop++] = 33;
            runCommandList(hud, 51);
            if (hudFlash > 0) {
                hudFlash--;
                runCommandList(hud, 43);
            }
            hud.drawImage(hudImage, 0, 0, 0);
            // highlightTimer counts down. At 1 it restores values 6 and 21 in the softkey and
            // prompt scripts, and while no timer runs those values are forced on every rebuild.
            if (highlightTimer > 0) {
                if (--highlightTimer == 1) {
                    if (softkeyScript != -1 && getScriptValue(softkeyScript, 2, 2) != 6) {
                        setScriptValue(softkeyScript, 2, 2, 6);
                    }
                    if (promptScript != -1 && getScriptValue(promptScript, 2, 2) != 21) {
                        setScriptValue(promptScript, 2, 2, 21);
                    }
                }
            } else {
                if (softkeyScript != -1) {
                    setScriptValue(softkeyScript, 2, 2, 6);
                }
                if (promptScript != -1) {
                    setScriptValue(promptScript, 2, 2, 21);
                }
            }
        }
        if (letterboxHeight > 0) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 128, letterboxHeight);
            screenGraphics.fillRect(0, 149 - letterboxHeight / 2, 128, letterboxHeight / 2);
            if (letterboxMode != 1) {
                if ((letterboxHeight -= 4) > 60) {
                    if (bannerTextId >= 0) {
                        drawTextWrapped(screenGraphics, getString(bannerTextId), 64, 46, 17, 1, 0, 112, 0, 255);
                    }
                } else if (letterboxHeight <= 0) {
                    // The banner is forgotten once the bars have fully closed.
                    bannerTextId = -1;
                }
            } else if (letterboxHeight == 32 && cueStep <= 0 && promptVisible) {
                drawText(screenGraphics, getString(1093), 64, 149 - (16 + charSpacing[0]) / 2, 1, 0, 0);
            }
            Graphics overlay = screenGraphics;
            runCommandList(overlay, 55);
        }
        if (fadeLevel > 0 && (gameState != 3 || gameSubState != 10)) {
            if (fadeLevel > 0) {
                int barHeight;
                // fadeLevel / 3 is capped at 75, so any fadeLevel from 225 up gives full bars.
                // Example: 254 gives 84, which is capped to 75.
                if ((barHeight = fadeLevel / 3) > 75) {
                    barHeight = 75;
                }
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, barHeight);
                screenGraphics.fillRect(0, 149 - barHeight, 128, 149 - barHeight);
                Graphics overlay = screenGraphics;
                runCommandList(overlay, 55);
            }
            screenGraphics.translate(-cameraX, -cameraY + 29);
            for (int k = 0; k < effectList.size(); k++) {
                ((Entity) effectList.elementAt(k)).render(screenGraphics);
            }
            screenGraphics.translate(cameraX, cameraY - 29);
            if (bannerTextId >= 0 && fadeLevel >= 254 && 11 != gameState) {
                int bannerY = 46;
                // Text 1124 is centred in the top letterbox bar instead of at y 46.
                if (bannerTextId == 1124) {
                    bannerY = (32 - charSpacing[0]) / 2;
                }
                drawTextWrapped(screenGraphics, getString(bannerTextId), 64, bannerY, 17, 1, 0, 112, 0, 255);
            }
        }
        if (floatingTextId > 0) {
            screenGraphics.setClip(0, 60, 128, 200);
            // floatingTextY is in thousandths of a pixel. The text is drawn for one frame only, so
            // it must be set again every frame to stay visible.
            drawTextWrapped(screenGraphics, getString(floatingTextId), 64, floatingTextY / 1000, 17, 1, 0, 120, 0, 50);
            screenGraphics.setClip(0, 29, 128, 120);
            floatingTextId = -1;
        }
        if (popupScript != -1) {
            screenGraphics.setClip(0, 0, 128, 149);
            int script = popupScript;
            // While the focus changes, the popup grows from the focused actor towards the screen top
            if (popupStep < 3 && lastFocusActor != focusActor) {
                if (popupStep == 0) {
                    script = 18;
                } else if (popupStep == 1) {
                    script = 19;
                } else if (popupStep == 2) {
                    script = 20;
                    // Recording the focus at step 2 ends the growth, and later frames run
                    // popupScript itself.
                    lastFocusActor = focusActor;
                }
                if (focusActor != null) {
                    int startX = (focusActor.posX >> 8) - cameraX;
                    int startY;
                    // The start is kept at or below y 29 so the popup never begins over the HUD.
                    if ((startY = (focusActor.posY >> 8) - cameraY - 10) < 29) {
                        startY = 29;
                    }
                    // The popup slides a third of the way per step from the actor's screen
                    // position towards (64, 0). Example: startX 10 at step 1 gives 10 + 54 / 3 =
                    // 28. Actor positions are 8.8 fixed point, hence the shift by 8.
                    setScriptValue(script, 0, 1, startX + (64 - startX) * popupStep / 3);
                    setScriptValue(script, 0, 2, startY + (0 - startY) * popupStep / 3);
                }
            }
            runCommandList(screenGraphics, script);
        } else {
            lastFocusActor = focusActor;
        }
        if (cueStep > 0) {
            String cueText = getString(1389);
            int textX = 4;
            int anchor = 20;
            // '`' marks a pause in the revealed text
            if (cueText.charAt(cueStep) == '`') {
                if (++cueState[1] > 8) {
                    if (cueStart < cueStep) {
                        cueStart += 6;
                        textX = cueState[0];
                        anchor = 24;
                    } else if (fadeLevel <= 0) {
                        if (cueStep < cueText.length() - 1) {
                            cueState[1] = 0;
                            cueStart = ++cueStep;
                        } else {
                            cueStep = 0;
                        }
                    }
                }
            } else {
                cueStep++;
            }
            cueState[0] = drawTextReveal(screenGraphics, cueText, textX, 133, anchor, 0, 1, cueStart, cueStep);
        }
        if (scenePhase == 18 || scenePhase == 19) {
            int focusX;
            int focusY;
            if (focusEntityId > 0) {
                Entity target;
                focusX = ((target = findEntity(focusEntityId)).posX >> 8) - cameraX;
                focusY = (target.posY >> 8) - cameraY;
            } else {
                focusX = 64;
                focusY = 60;
            }
            drawFocusEffect(screenGraphics, focusX, focusY, popupStep);
        }
        if (scenePhase == 5 || scenePhase == 4) {
            int barHeight;
            if ((barHeight = fadeLevel / 3) > 75) {
                barHeight = 75;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, barHeight);
            screenGraphics.fillRect(0, 149 - barHeight, 128, 149 - barHeight);
            if (screenId == 5 && bannerTextId >= 0 && fadeLevel >= 254) {
                int bannerY = 46;
                if (bannerTextId == 1124) {
                    bannerY = (32 - charSpacing[0]) / 2;
                }
                drawTextWrapped(screenGraphics, getString(bannerTextId), 64, bannerY, 17, 1, 0, 112, 0, 255);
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
            flagMask = 576469549471074592L;
            byte[] bytes = new byte[length];
            stream.read(bytes);
            entities = new Entity[400];
            entityCount = 0;
            spawnPoints = new int[30][];
            actorIndex = 0;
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
                    spawnPoints[actorIndex] = new int[5];
                    spawnPoints[actorIndex][0] = entity.posX;
                    spawnPoints[actorIndex][1] = entity.posY;
                    spawnPoints[actorIndex][2] = entity.posX + (entity.params[3] << 8);
                    spawnPoints[actorIndex][3] = entity.posY + (entity.params[4] << 8);
                    actorIndex++;
                } else {
                    entities[entityCount++] = entity;
                }
                if (entity.sprite != null) {
                    // Bit n of flagMask marks sprite n as used by the level. Long shifts take the
                    // id modulo 64.
                    flagMask |= 1L << entity.sprite.spriteId;
                }
            }
            clearFlag(0);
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
    public static void saveGame() {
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
                    ((Unit) entity).switchState(false);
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
                clearFlag(k - 1);
                return;
            }
        }
    }
}
