import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends Canvas implements Runnable {

    // State variables
    public static int screenState = -1;
    private static int menuToggle;
    public static int cursor;
    
    private static byte[] rawData;
    public static byte[][] frameData2;
    private static Frame[] altGlyphFonts = new Frame[3];

    public static boolean buffersSwapped;
    public static boolean effectsOn;
    public static int cameraBase;
    
    public static Player player;
    public static Actor activeMenu;
    public static Random random = new Random();
    
    public static Vector activeEntities = new Vector(20);
    public static Vector activeEntities2 = new Vector(10);
    public static int currentId = -1;
    public static String statusText;
    public static String currentMessage;
    
    // Game Constants & Strings
    public static final int[][] frameTable;
    private static String[] extraStringCache = null;

    private static Graphics graphics;
    private static boolean cheatEnabled;
    static boolean invertView;
    public static int gameVersion;
    public static int phase;
    
    public static byte[] indexTable = { 1, 4, 5, 25, 6, 1, 2, 3, 33, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22 };
    public static int levelIndex;

    private static short[] drawCommands;
    private static short[] commandOffsets;
    private static byte[][][] frameData;

    public static int[] variables = new int[256];
    private static byte[] historyStack = new byte[10];
    private static int historyTop;
    
    public static int fireKeyMask = 16416;
    
    static int tickCount2;
    static int animTick;
    public static int animTick2;
    static int actionType2;
    public static int cameraX;
    public static int cameraY;

    private static int counterA;
    private static int counterB;
    public static int anchorIndex;
    public static int cameraMinY;
    public static int[] bounds = new int[4];
    public static int cameraShake;
    
    public static int actionType;
    private static int actionParam;
    private static int actionTimer;
    public static int fadeLevel;
    
    public static int bannerTextId = -1;
    private static boolean gameOver;
    static int deathTimer;
    
    public static Entity[] entities;
    public static int entityCount;
    private static int[][] spawnPoints;
    private static int actorIndex;

    public static int gotoY;
    private static boolean cheatMode;

    public static byte[] saveBuffer = new byte[7268];

    private static int[] stepDurations;
    private static int[] stepKeys;
    private static int[] stepGlyphs;
private static void runAction() {
        if (actionType != 0) {
            boolean animate = false;
            switch (actionType) {
                case 4: // fade in
                    actionTimer += 50;
                    if (actionTimer > 255) {
                        if (actionParam == 0) {
                            startAction((byte) 0, 0);
                            if (activeMenu != null)
                                activeMenu.onMessage(player, 1, 0, 0, 0);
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
                    if (gameOver || (actionTimer > 10 && mapIndex(6, 3, getEntryValue(6, 3, 1)) != 0)) {
                        startAction((byte) 0, 0);
                        currentId = -1;
                        if (activeMenu != null) {
                            activeMenu.onMessage(player, 1, 0, 0, 0);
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
                    updateActors();
                    int steps = 0;
                    
                    // The same key that starts free movement below also leaves it.
                    if (gameOver || isHeld2(0x40000)) {
                        startAction((byte) 0, 0);
                    } else if (isHeld2(1)) {
                        steps = 1;
                    } else if (isHeld2(2)) {
                        steps = 10;
                    } else if (isHeld2(0x80000) && cheatEnabled) {
                        for (int i = 0; i < entityCount; i++) {
                            Entity e = entities[i];
                            if (e instanceof Unit && !(e instanceof Player)) {
                                if (((Unit) e).health > 0 && Entity.intersects(e.getAdjustedBounds(),
                                        bounds)) {
                                    ((Unit) e).health = 0;
                                    ((Unit) e).setActionState(6);
                                }
                            }
                        }
                    }
                    
                    // Key 1 runs the level-up message once and key 2 ten times. Each pass refills
                    // health and ammo to the values in variables 206 and 207, in both the player
                    // and the shared variables.
                    for (int i = 0; i < steps; i++) {
                        player.onMessage((Entity) null, 17, 0, 0, Actor.colorTable[player.level][10]);
                        player.health = variables[201] = variables[206];
                        player.ammo = variables[202] = variables[207];
                    }
                    
                    if (isHeld2(128))
                        invertView = !invertView;
                    if (isHeld2(8))
                        player.onMessage((Entity) null, 23, 210, 0, 10000);
                    
                    animate = true;
                    break;
                case 9:
                    updateActors();
                    if (counterA == 0 && counterB == 0)
                        startAction((byte) 0, 0);
                    return;
                case 10:
                    if (actionTimer % 43 == 0) {
                        int newParam;
                        // The loop redraws until the index differs from the previous step, so the
                        // same key never comes up twice in a row. It only ends if randomInRange
                        // can return more than one value.
                        for (newParam = randomInRange(1, stepKeys.length); newParam == actionParam; newParam = randomInRange(
                                1, stepKeys.length))
                            ;
                        actionParam = newParam;
                    }
                    int soundId = -1;
                    
                    if (actionTimer % 43 < 15) {
                        if (isHeld2(stepKeys[actionParam - 1])) {
                            activateEntity(stepDurations[actionParam - 1]);
                            // A hit or a miss jumps the timer to tick 15 of the current 43-tick
                            // cycle, and the increment below makes it 16. That way the miss branch
                            // at tick 15 and a second press in the same cycle cannot fire.
                            // Example: hit at 90 gives 90/43*43+15 = 101, then 102.
                            actionTimer = actionTimer / 43 * 43 + 15;
                            variables[21]++;
                            soundId = 1;
                        } else if (hasActiveInput()) {
                            activateEntity(stepDurations[stepDurations.length - 1]);
                            actionTimer = actionTimer / 43 * 43 + 15;
                            soundId = 0;
                        }
                        
                        // The prompt image is queued only on even ticks, so it flashes while the
                        // input window is open.
                        if (actionTimer % 2 == 0) {
                            // A glyph value minus 48 is shifted down once at 3 and again at 7 to
                            // close gaps in the image row. Example: 56 becomes 8, then 7, then 6.
                            // 55 also ends at 6.
                            int g = stepGlyphs[actionParam - 1] - 48;
                            if (g >= 3) g--;
                            if (g >= 7) g--;
                            enqueueCommand(1, -1, 16, (g + 0), 0, player.posX >> 8,
                                    (player.posY - player.height >> 8) - 20);
                        }
                    } else if (actionTimer % 43 == 15) {
                        activateEntity(stepDurations[stepDurations.length - 1]);
                        soundId = 0;
                    }
                    
                    if (soundId >= 0) {
                        for (int i = 0; i < activeEntities.size(); i++) {
                            Entity e = (Entity) activeEntities.elementAt(i);
                            if (e.type == 8 && randomInRange(0, 3) == 0)
                                enqueueCommand(7, ((Actor) e).index, (soundId == 1 ? 1067 : 1068), 0, 0, 15, 1);
                        }
                    }
                    
                    countActive();
                    actionTimer++;
                    // Ten 43-tick cycles, then the player gets exit code 77.
                    if (actionTimer >= 430) {
                        startAction((byte) 0, 0);
                        player.exitCode = 77;
                        player.onMessage(player, 1, 0, 0, 0);
                    }
                    animate = true;
                    break;
                case 11: // choice menu
                    actionTimer++;
                    int selectable = 0;
                    boolean hasCmd = false;
                    
                    // The first short at this window's offset holds its entry count. The last
                    // entry serves as the highlight: the selected entry is copied into it.
                    for (int i = 0; i < drawCommands[commandOffsets[currentId]]; i++) {
                        short e = getEntryValue(currentId, i, 0);
                        if (e == 14 || e == 15) {
                            if (selectable == menuToggle) {
                                if (e == 14)
                                    setEntryValue(currentId, drawCommands[commandOffsets[currentId]] - 1, 5,
                                            getEntryValue(currentId, i, 3) + 2);
                                else if (e == 15)
                                    System.arraycopy(drawCommands, clampValue(currentId, i, 1), drawCommands,
                                            clampValue(currentId, drawCommands[commandOffsets[currentId]] - 1, 1), 4);
                            }
                            selectable++;
                        }
                        // Cancel is only offered when the window has an entry of kind 16.
                        if (e == 16) hasCmd = true;
                    }
                    
                    if (selectable > 0 && isHeld2(5140)) {
                        menuToggle--;
                        if (menuToggle < 0)
                            menuToggle = selectable - 1;
                    } else if (selectable > 0 && isHeld2(10560)) {
                        menuToggle++;
                        if (menuToggle >= selectable)
                            menuToggle = 0;
                    } else if (hasCmd && isHeld2(65536)) {
                        startAction((byte) 0, 0);
                        currentId = -1;
                        // The previous choice in variables[255] is pushed before being replaced:
                        // -1 on cancel, the menu index on confirm. Only the low byte is kept on
                        // the stack.
                        historyStack[++historyTop] = (byte) variables[255];
                        variables[255] = -1;
                        if (activeMenu != null)
                            activeMenu.onMessage(player, 1, 0, 0, 0);
                    } else if (gameOver || (actionTimer > 10 && isHeld2(49184))) {
                        startAction((byte) 0, 0);
                        currentId = -1;
                        if (selectable > 0) {
                            historyStack[++historyTop] = (byte) variables[255];
                            variables[255] = (short) menuToggle;
                        }
                        if (activeMenu != null)
                            activeMenu.onMessage(player, 1, 0, 0, 0);
                        changeScene(3);
                    }
                    return;
                case 13:
                    actionTimer++;
                    int slotId = 6;
                    currentId = 6;
                    if (player.frameData != null) {
                        setEntryValue(currentId, 4, 1, player.frameData.currentLevel.tileMaps);
                        setEntryValue(currentId, 4, 2, player.frameData.attachedId);
                        setEntryValue(currentId, 3, 2, 24);
                        setEntryValue(currentId, 3, 7, 96);
                    } else {
                        setEntryValue(currentId, 4, 2, -1);
                    }
                    setEntryValue(currentId, 2, 1, -1);
                    setEntryValue(currentId, 3, 1, actionParam);
                    
                    if (player.state == 0x83 && Player.lastPickupSlot != -1) {
                        int locItem = 52;
                        currentId = 52;
                        // While the player is in state 0x83, key 8 on a pickup result 230..237
                        // leaves this panel and enters scene 12 instead.
                        if (isHeld2(8) && Player.lastPickupSlot >= 230 && Player.lastPickupSlot <= 237) {
                            startAction((byte) 0, 0);
                            currentId = -1;
                            Player.lastPickupSlot = -1;
                            enterScene(12);
                            break;
                        }
                    }
                    
                    if (gameOver || (actionTimer > 10 && mapIndex(currentId, 3,
                            getEntryValue(currentId, 3, 1)) != 0)) {
                        startAction((byte) 0, 0);
                        currentId = -1;
                        // Results 99..127 and 157..162 are stored in variables 216 and 218 only
                        // when that slot is still zero, so the first one kept is not overwritten.
                        if (Player.lastPickupSlot >= 99 && Player.lastPickupSlot < 128 && variables[216] == 0) {
                            variables[216] = (short) Player.lastPickupSlot;
                            player.refresh();
                        }
                        if (Player.lastPickupSlot >= 157 && Player.lastPickupSlot < 163 && variables[218] == 0) {
                            variables[218] = Player.lastPickupSlot;
                            player.refresh();
                        }
                        Player.lastPickupSlot = -1;
                        if (activeMenu != null)
                            activeMenu.onMessage(player, 1, 0, 0, 0);
                    }
                    // Keys are cleared every tick of this panel, so each press is seen only once.
                    resetKeys();
                    return;
                case 14:
                    Actor buttonHint = null;
                    ((Actor) player).parent.setPosition(cameraX + 64 << 8, cameraY + 60 << 8);
                    
                    // A hint is spawned every 8 ticks until 256, 32 in all. The action ends after
                    // 336 ticks, or as soon as variables[27] drops below zero.
                    if (actionTimer < 256 && actionTimer % 8 == 0) {
                        int offset = randomInRange(0, 2);
                        buttonHint = createEntity(92, 16, cameraX + 128 << 8, cameraY + 91 + (offset << 3) << 8);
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
                    if (isHeld2(0x80000)) {
                        variables[27] = 100;
                        actionTimer = 337;
                    }
                    
                    if (actionTimer > 336 || variables[27] < 0) {
                        for (int i = 0; i < activeEntities.size(); i++) {
                            Entity e = (Entity) activeEntities.elementAt(i);
                            if (e.type == 92)
                                e.deactivate(true);
                        }
                        ((Actor) player).parent.deactivate(true);
                        player.exitCode = actionParam;
                        player.setActionState(0);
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
                    boolean lockpickFailure = false;
                    for (int i = 0; i < 8; i++)
                        slotTargets[i] = -1;
                    
                    int locLock = 50;
                    currentId = 50;
                    // Fire skips the free-running phase by jumping to 400, where slowing down and
                    // random stopping begin.
                    if (isHeld2(16416) && actionTimer < 400)
                        actionTimer = 400;
                    
                    if (getEntryValue(currentId, 0, 4) == 0) {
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
                            setEntryValue(currentId, 0, 6, extra + 1);
                            setEntryValue(currentId, 0, 4, -extra);
                            // cursor cycles 0..7, one step per advancing tick.
                            cursor = ++cursor % 8;
                        } else if (actionTimer > 500 || isHeld2(16416)) {
                            Actor lockActor = (Actor) findEntity(actionParam);
                            // The result is sent as 230..237. Case 13 tests Player.lastPickupSlot
                            // against that same range.
                            int extra = 230 + cursor;
                            startAction((byte) 0, 0);
                            lockActor.onMessage(player, 1, 0, 0, extra);
                            currentId = -1;
                        }
                    }
                    return;
                case 23:
                    if (actionParam == 8 && tickCount2 % 5 == 0) {
                        playSound(2);
                        enqueueCommand(1, -1, 30, 7, 0, cameraX + randomInRange(16, 112), cameraY - 2);
                    }
                    
                    player.stepMarker = tickCount2;
                    // Each tick since player.startTick counts 83. The 300, 2300, 2500 and 3500
                    // limits fall at about ticks 4, 28, 31 and 43.
                    int idx = (tickCount2 - player.startTick) * 83;
                    
                    if (actionParam == 7) {
                        if (tickCount2 % 2 == 0)
                            enqueueCommand(1, player.index, 16, 4, 0, player.posX >> 8,
                                    (player.posY - player.height >> 8) - 28);
                        // With param 7, each fire press during the window adds one to startTick,
                        // so the effect lasts longer by one tick per press.
                        if (idx > 300 && idx < 2500 && isHeld2(16416))
                            player.startTick++;
                    }
                    
                    // Param 5 ends at 2300 and hits nothing. Other params hit every non-player
                    // unit in view at 3500, with effect code 0x20000 | effectType << 8. For
                    // example, param 7 sends 0x20500.
                    if (idx >= 3500 || (actionParam == 5 && idx >= 2300)) {
                        if (actionParam != 5) {
                            int effectType = 1;
                            if (actionParam == 6) effectType = 4;
                            else if (actionParam == 7) effectType = 5;
                            else if (actionParam == 8) effectType = 10;
                            
                            for (int i = 0; i < activeEntities.size(); i++) {
                                Entity e = (Entity) activeEntities.elementAt(i);
                                if (e instanceof Unit && e.type != 1) {
                                    if (Entity.intersects(e.getBounds(), bounds)) {
                                        ((Unit) e).stepMarker = -1L;
                                        e.onMessage(player, 0, 0, 0, 0x20000 | (effectType << 8));
                                    }
                                }
                            }
                        }
                        player.stepMarker = -1L;
                        startAction((byte) 0, 0);
                        if (actionParam == 8)
                            player.onMessage(player, 0, 0, 0, 256);
                    } else if (idx > 300 && idx < 2300) {
                        if (actionParam == 5) {
                            if (tickCount2 % 3 == 0) {
                                for (int k = 0; k < 4; k++) {
                                    Actor objEnt = createEntity(11, 43, player.posX, player.posY);
                                    objEnt.heading = k * 90;
                                    // The ring radius grows by 16 pixels every 3 ticks past 300.
                                    // Example: idx 830 gives 530/83 = 6, 6/3 = 2, so 16*2+16 = 48.
                                    // The shift by 8 puts it in the 8-bit fixed point used by
                                    // positions.
                                    int dist = 16 * ((idx - 300) / 83 / 3) + 16;
                                    objEnt.posX = objEnt.offsetX(dist << 8);
                                    objEnt.posY = objEnt.offsetY(dist << 8);
                                    objEnt.animFrame = 131;
                                    objEnt.flags &= -17;
                                    objEnt.parent = player;
                                    objEnt.setActionState(556);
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
                                    child = createEntity(35, 5, x, cameraY << 8);
                                    child.count = y;
                                    child.parent = player;
                                    child.heading = 90;
                                    child.animFrame = (actionParam == 6) ? 59 : 60;
                                    child.flags &= -17;
                                    child.setActionState(106);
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
                tickCount2++;
                return;
            }
        }
        
        tickCount2++;
        if (cheatEnabled && isHeld2(0x40000)) {
            if (player.state == 255)
                player.setActionState(1);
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
                    Actor actorMine = (Actor) e;
                    actorMine.updateMovement();
                    actorMine.alignToSurface();
                    actorMine.updateMovement2();
                }
                
                if (!(actionType == 23 && (e instanceof Unit || e.type == 66 || e.type == 13)))
                    e.update();
            }
        }
        
        int wander = countActive();
        updateActors();
        
        // Saving happens only when the player is alive, nothing counts as active and no menu is
        // open, and only if the saved phase matches the current one.
        if (player.health > 0 && cheatMode && wander == 0 && activeMenu == null) {
            if (saveBuffer[1] == phase)
                saveGame(player.index);
        }
    }

    static void updateSpawnPoints() {
        for (int i = 0; i < actorIndex; i++) {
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
                activeEntities2.removeElement(e);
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
            if (a.containsPointInBounds(b.bounds)) {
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

}
