import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose state is held in static fields shared by every method. Script lines, stage
 * records and item slots are all read and written through these fields.
 */
public final class GameWorld extends Canvas implements Runnable {

    public static int screenState = -1;
    public static int cursor;
    public static Frame[] sprites = new Frame[60];
    private static byte[] rawData;
    public static boolean effectsOn;
    public static Player player;
    public static Vector activeEntities2 = new Vector(10);
    public static int currentId = -1;
    public static int nextScreen = -1;
    public static int nextMenu = -1;
    public static String statusText;
    public static String currentMessage;
    public static int activeItem = -1;
    public static int lastAction = -1;
    private static int waitCounter;
    private static int[] hudValues = new int[16];
    private static int stackTop;
    private static Graphics graphics;
    public static int elapsedTicks;
    public static int gameVersion;
    public static int phase;
    private static Image backgroundImage;
    /**
     * Indexed as [script][line][byte]. The last byte of each line is an extra slot holding the
     * resume offset, and 0 there means the line starts from the beginning.
     */
    private static byte[][][] frameData;
    /**
     * Flat array of 13-byte records, so record n starts at byte n * 13.
     */
    public static byte[] stageTable;
    public static int[] variables = new int[256];
    private static byte[] counters;
    /**
     * Saved running states for nested script blocks. Each block opcode pushes one entry and each
     * end opcode pops one, so nesting deeper than the array length overflows it.
     */
    private static boolean[] flags2 = new boolean[10];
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
    static int tickCount2;
    public static long startTime;
    public static boolean clampNeeded;
    static boolean reloading;
    public static int actionType;
    private static int actionTimer;
    public static int fadeLevel;
    private static boolean cheatMode;
    private static int lineCount;

    /**
     * Loads the splash image at most once while it stays referenced.
     */
    private static void loadSplash() {
        try {
            if (backgroundImage == null) {
                // Temporary sprites are dropped and a collection is requested before decoding, so
                // the image has room to load.
                clearTempSprites();
                System.gc();
                backgroundImage = Image.createImage("/splash.png");
            }
        } catch (Exception e) {
            // On failure backgroundImage stays null, so the next call tries again.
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
            // One counter per script, with the same index as frameData.
            frameData = new byte[readStreamShort(stream = new DataInputStream(openResource("/scripts")))][][];
            counters = new byte[frameData.length];
            for (int i = 0; i < frameData.length; i++) {
                frameData[i] = new byte[stream.readUnsignedByte()][];
                for (int j = 0; j < frameData[i].length; j++) {
                    // One byte longer than the stored length. The read leaves that byte at 0, so
                    // every line starts with no pending resume point.
                    frameData[i][j] = new byte[(stream.readUnsignedByte()) + 1];
                    stream.read(frameData[i][j], 0, frameData[i][j].length - 1);
                }
            }
            // A table of 5 records reads 65 bytes.
            stageTable = new byte[(readStreamShort(stream)) * 13];
            stream.read(stageTable);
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
        if (index < 0 || index >= frameData.length) {
            return false;
        }
        byte[][] script;
        // Lines are tried from the last to the first, so a higher-numbered line takes priority
        // over lower ones that also match.
        for (int line = (script = frameData[index]).length - 1; line >= 0; line--) {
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
                        if (activeItem != (id = command[pos++] & 0xFF) && lastAction != id) {
                            continue;
                        }
                    }
                    // Passes when the variable is at least the value.
                    if ((condition & 1) != 0) {
                        int id;
                        int value;
                        if (variables[id = command[pos++] & 0xFF] < (value = command[pos++] & 0xFF)) {
                            continue;
                        }
                    }
                    // Passes when the variable is at most the value.
                    if ((condition & 2) != 0) {
                        int id;
                        int value;
                        if (variables[id = command[pos++] & 0xFF] > (value = command[pos++] & 0xFF)) {
                            continue;
                        }
                    }
                    // Passes when this script's counter has reached the value.
                    if ((condition & 4) != 0 && counters[index] < (command[pos++] & 0xFF)) {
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
                                clampNeeded = reloading = true;
                                updateActors();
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
                            short entryId = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                player.onMessage(actor, 17, 0, 0, entryId);
                            }
                            continue;
                        }
                        case 4: {
                            short entryId2 = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                Entity entity2;
                                // An id of 0 or less targets the calling actor.
                                if ((entity2 = getEntity(entryId2 <= 0 ? actor.index : (int) entryId2, false)) != null) {
                                    entity2.flags |= 136;
                                }
                            }
                            continue;
                        }
                        case 5: {
                            int id = command[pos++] & 0xFF;
                            byte mode = command[pos++];
                            int amount2 = command[pos++] & 0xFF;
                            // Skipped on the resumed pass because the change was already applied
                            // before the suspension.
                            if (running && pos2 != opStart) {
                                if (mode == 2) {
                                    player.onMessage(actor, 23, id, 0, -amount2);
                                } else if (mode == 1) {
                                    player.onMessage(actor, 23, id, 0, amount2);
                                } else {
                                    variables[id] = (short) amount2;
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
                            byte cmode = command[pos++];
                            int camount = command[pos++] & 0xFF;
                            if (running) {
                                if (cmode == 2) {
                                    counters[index] -= (byte) camount;
                                } else if (cmode == 1) {
                                    counters[index] += (byte) camount;
                                } else {
                                    counters[index] = (byte) camount;
                                }
                                // Re-queries this script so actor.count reflects the counter just
                                // changed.
                                runScript(index, 257, actor);
                            }
                            continue;
                        }
                        case 8: {
                            short entryId3 = readShort(command, pos);
                            pos += 2;
                            Entity entity2;
                            if (running && (entity2 = activateEntity(entryId3 <= 0 ? actor.index : (int) entryId3)) != null && entity2.sprite != null) {
                                entity2.flags &= -9;
                            }
                            continue;
                        }
                        case 9: {
                            short param = readShort(command, pos);
                            pos += 2;
                            short eid2 = readShort(command, pos);
                            pos += 2;
                            if (running && pos2 != opStart) {
                                player.onMessage(actor, 26, 0, 0, 0);
                                currentId = 6;
                                // A negative id is replaced by the actor's params[11] when the
                                // actor is type 8 and that value is positive.
                                if (eid2 < 0 && actor.type == 8 && actor.params[11] > 0) {
                                    eid2 = actor.params[11];
                                }
                                setEntryValue(currentId, 2, 1, eid2);
                                setEntryValue(currentId, 3, 1, param);
                                startAction((byte) 6, param);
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
                                            currentId = 65;
                                        } else {
                                            currentId = 1;
                                        }
                                    } else if (lines > 2) {
                                        currentId = 64;
                                    } else {
                                        currentId = 2;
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
                            flags2[++conditionDepth] = running;
                            if (running) {
                                if (variables[255] == 0) {
                                    running = true;
                                    // the item id is the operand of the preceding instruction
                                    short eid3 = readShort(command, pos - 3);
                                    int offset = eid3 * 13;
                                    short sid = readShort(stageTable, offset + 8);
                                    String name = getString(sid);
                                    // Bit 2 of the record's flag byte chooses which slot the item
                                    // goes into.
                                    if ((stageTable[offset + 12] & 2) != 0) {
                                        activeItem = eid3;
                                        statusText = name;
                                    } else {
                                        lastAction = eid3;
                                        currentMessage = name;
                                    }
                                    player.onMessage(null, 14, 0, 0, eid3);
                                    continue;
                                }
                                running = false;
                            }
                            continue;
                        case 18:
                            // Acts as an else only when the enclosing state was running.
                            if (flags2[conditionDepth]) {
                                running = !running;
                            }
                            continue;
                        case 19:
                            if (flags2[conditionDepth]) {
                                // Pops the saved choice result back into variables[255]. This
                                // applies only to blocks entered while running.
                                variables[255] = historyStack[historyTop--];
                                if (!running) {
                                    player.onMessage(null, 21, 0, 0, 0);
                                }
                            }
                            // Leaving the block restores the state it was entered with.
                            running = flags2[conditionDepth--];
                            continue;
                        case 20:
                        case 23:
                            flags2[++conditionDepth] = running;
                            if (running) {
                                // Choice 0 runs the first branch, and cases 21/24 and 25 select
                                // choices 1 and 2.
                                running = variables[255] == 0;
                            }
                            continue;
                        case 21:
                        case 24:
                            if (flags2[conditionDepth]) {
                                running = variables[255] == 1;
                            }
                            continue;
                        case 22:
                        case 26:
                            if (flags2[conditionDepth]) {
                                variables[255] = historyStack[historyTop--];
                                player.onMessage(null, 21, 0, 0, 0);
                            }
                            running = flags2[conditionDepth--];
                            continue;
                        case 25:
                            if (flags2[conditionDepth]) {
                                running = variables[255] == 2;
                            }
                            continue;
                        case 27: {
                            short eid5 = readShort(command, pos);
                            pos += 2;
                            if (running && activeItem != eid5 && lastAction != eid5) {
                                if (pos2 != opStart) {
                                    int offset2 = eid5 * 13;
                                    // Record fields: offset 0 is a string id, offsets 2, 4 and 6
                                    // are the three values, offset 8 is a second string id, and
                                    // offset 12 holds flag bits.
                                    short rev = readShort(stageTable, offset2);
                                    short price = readShort(stageTable, offset2 + 2);
                                    short attack = readShort(stageTable, offset2 + 4);
                                    short defense = readShort(stageTable, offset2 + 6);
                                    String name = getString(rev);
                                    setString(1054, name);
                                    String str = new String();
                                    if (attack > 0) {
                                        str = str + getString(1017) + " + " + attack;
                                    }
                                    if (price > 0) {
                                        str = str + getString(1019) + " + " + price;
                                    }
                                    if (defense > 0) {
                                        str = str + getString(1021) + " + " + defense;
                                    }
                                    setString(1041, str);
                                    // The flag byte is also kept in waitCounter. Bit 1 selects
                                    // scene 11 instead of scene 5.
                                    if (((waitCounter = stageTable[offset2 + 12]) & 1) == 0) {
                                        enterScene(5);
                                    } else {
                                        enterScene(11);
                                    }
                                    startTime = System.currentTimeMillis();
                                    elapsedTicks = 0;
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
                            short damage = readShort(command, pos);
                            pos += 2;
                            // Acts only when the item is held in one of the two slots.
                            if (running && (activeItem == damage || lastAction == damage)) {
                                int offset = damage * 13;
                                short originalCost = readShort(stageTable, offset + 2);
                                short bonus = readShort(stageTable, offset + 4);
                                short gain = readShort(stageTable, offset + 6);
                                // The first pass shows the summary and suspends. The resumed pass
                                // skips this block and applies the values and clears the slot.
                                if (pos2 != opStart) {
                                    String str = new String();
                                    if (bonus > 0) {
                                        str = str + getString(1017) + " + " + bonus;
                                    }
                                    if (originalCost > 0) {
                                        str = str + getString(1019) + " + " + originalCost;
                                    }
                                    if (gain > 0) {
                                        str = str + getString(1021) + " + " + gain;
                                    }
                                    setString(1041, str);
                                    enterScene(7);
                                    changeScene(-1);
                                    yielded = true;
                                    break;
                                }
                                if (bonus > 0) {
                                    player.onMessage(actor, 17, 0, 0, bonus);
                                }
                                if (originalCost > 0) {
                                    player.onMessage(actor, 23, 210, 0, originalCost);
                                }
                                if (activeItem == damage) {
                                    activeItem = nextScreen = -1;
                                    statusText = null;
                                }
                                if (lastAction == damage) {
                                    lastAction = nextMenu = -1;
                                    currentMessage = null;
                                }
                                player.onMessage(null, 13, 0, 0, damage);
                                if (phase != 6) {
                                    cheatMode = true;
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
                                for (int i = 0; i < menuValues.length; i++) {
                                    menuValues[i] = 0;
                                }
                                for (int i = 0; i <= 7; i++) {
                                    menuValues[i] = -1;
                                }
                                enterScene(1);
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
                                    for (int i = 0; i < menuValues.length; i++) {
                                        menuValues[i] = 0;
                                    }
                                    System.arraycopy(variables, 230, menuValues, 0, 8);
                                    enterScene(1);
                                }
                            }
                            continue;
                        case 34:
                            if (running) {
                                leaveMenu();
                                changeScene(-1);
                            }
                            continue;
                        case 35:
                            if (running && effectsOn) {
                                leaveMenu();
                                changeScene(-1);
                            }
                            continue;
                        case 36:
                            if (running && !effectsOn) {
                                leaveMenu();
                                changeScene(-1);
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
                                refreshScreen();
                            }
                            continue;
                        case 40: {
                            short eid8 = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                Entity entity = eid8 <= 0 ? actor : findEntity(eid8);
                                entity.flags &= -9;
                            }
                            continue;
                        }
                        case 41: {
                            short eid9 = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                Entity entity = eid9 <= 0 ? actor : findEntity(eid9);
                                entity.flags |= 8;
                            }
                            continue;
                        }
                        case 42: {
                            short eid10 = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                Entity entity = eid10 <= 0 ? actor : findEntity(eid10);
                                entity.flags |= 134217728;
                            }
                            continue;
                        }
                        case 43: {
                            short eid11 = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                Entity entity = eid11 <= 0 ? actor : findEntity(eid11);
                                entity.flags &= -134217729;
                            }
                            continue;
                        }
                        case 44: {
                            flags2[++conditionDepth] = running;
                            int id4 = command[pos++] & 0xFF;
                            byte mode4 = command[pos++];
                            short v4 = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                // Mode 0 tests >=, mode 1 tests <=, and mode 2 tests ==. Any other
                                // mode leaves the block not running.
                                if ((mode4 == 0 && variables[id4] >= v4) || (mode4 == 1 && variables[id4] <= v4) || (mode4 == 2 && variables[id4] == v4)) {
                                    running = true;
                                } else {
                                    running = false;
                                }
                            }
                            continue;
                        }
                        case 45:
                            if (flags2[conditionDepth]) {
                                running = !running;
                            }
                            continue;
                        case 46:
                            running = flags2[conditionDepth--];
                            continue;
                        case 47: {
                            short eid12 = readShort(command, pos);
                            pos += 2;
                            byte state = command[pos++];
                            if (running) {
                                Actor actor2 = (Actor) findEntity(eid12);
                                // State 5 turns the actor around before the state is applied.
                                if (state == 5) {
                                    actor2.reverseHeading();
                                }
                                actor2.updateAction(state);
                            }
                            continue;
                        }
                        case 48: {
                            short eid13 = readShort(command, pos);
                            pos += 2;
                            if (running) {
                                // On the resumed pass, a choice of -1 cancels the whole line and
                                // clears its resume point. Any other choice continues with the
                                // next instruction.
                                if (pos2 == opStart) {
                                    if (variables[255] == -1) {
                                        historyTop = 0;
                                        command[command.length - 1] = 0;
                                        return false;
                                    }
                                    continue;
                                }
                                player.onMessage(actor, 26, 0, 0, 0);
                                // Id 21 enters scene 13 directly and does not suspend.
                                if (eid13 == 21) {
                                    enterScene(13);
                                    continue;
                                }
                                currentId = eid13;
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

}
