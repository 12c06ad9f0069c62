import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Canvas holding the game's shared static state: entities, the script table, and save and load
 * through two record-store records.
 */
public final class GameWorld extends Canvas implements Runnable {
    public static int currentLevel = -1;
    public static int lastPickupSlot;
    public static Frame[] sprites = new Frame[60];
    // Default sprite index per entity type; negative means none
    private static byte[] rawData;
    public static byte[][] frameData2;
    public static boolean buffersSwapped;
    public static int gameState;
    public static boolean effectsOn;
    public static int cameraBase;
    public static Player player;
    public static Vector activeEntities = new Vector(20);
    public static Vector activeEntities2 = new Vector(10);
    public static int nextScreen = -1;
    public static int nextMenu = -1;
    public static String statusText;
    public static String currentMessage;
    public static int activeItem = -1;
    public static int lastAction = -1;
    public static final int[][] frameTable;
    private static String[] labels;
    private static Graphics graphics;
    public static int elapsedTicks;
    public static int gameVersion;
    public static int phase;
    private static DataInputStream dataStream;
    private static byte[][][] frameData;
    /**
     * Saved in flagBytes from offset 55, four bytes each.
     */
    public static int[] variables = new int[256];
    private static byte[] counters;
    static int tickCount2;
    public static boolean clampNeeded;
    public static int animTick2;
    static int actionType2;
    public static int cameraMode;
    public static int cameraX;
    public static int cameraMinX;
    public static int anchorIndex;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static Entity focus;
    static boolean reloading;
    public static Actor mount;
    private static boolean dirty;
    public static Entity[] entities;
    static int entityBase;
    public static int entityCount;
    private static int[][] spawnPoints;
    private static int actorIndex;
    private static long flagMask;
    public static byte[] flagBytes = new byte[1600];
    private static boolean cheatMode;
    /**
     * Record 2 of the store; byte 1 holds the phase the snapshot belongs to.
     */
    public static byte[] saveBuffer = new byte[7268];
    private static byte[][][] mapTiles;
    private static short[] scriptIds;
    public static short[] scriptPositions;
    public static short[] scriptMaxPriority;
    public static byte[] scriptFlags;
    private static int depth;
    private static javax.microedition.media.Player musicPlayer;
    private static int currentSoundId = -1;

    public static Actor createActor(int type, int state, int x, int y) {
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
        if (state != -1) {
            actor.sprite = sprites[state];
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
            flagMask |= 1099511627776L;
        }

        if (0 == type) {
            entity.sprite = sprites[entity.params[4]];
        } else {
            short sprite;
            if (8 == type) {
                sprite = entity.params[12];
                entity.sprite = sprites[sprite];
            } else if (28 == type) {
                if (entity.params[4] == 1) {
                    entity.sprite = sprites[8];
                } else {
                    entity.sprite = sprites[12];
                }
            } else if (22 == type) {
                entity.sprite = sprites[entity.params[6]];
            } else if (90 == type) {
                sprite = entity.params[4];
                entity.sprite = sprites[sprite];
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
                    flagMask |= 1073741824L;
                }
            } else if (51 == type) {
                flagMask |= 8192L;
            }
        }

        // Looks up the entity's own type, not the type argument, and applies only when no branch
        // above set a sprite.
        byte defaultSprite = rawData[entity.type];
        if (entity.sprite == null && defaultSprite >= 0) {
            entity.sprite = sprites[defaultSprite];
        }
    }

    // Sorts the entities from the given position on by index and recomputes entityBase
    private static void clearFlag(int index) {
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

    // Writes variables, counters and both texts into flagBytes, starting at offset 55
    public static void advanceFrame() {
        // After the 55-byte prefix, 256 variables of 4 bytes end at 1079; counters, two shorts and
        // both texts (length short plus 16-bit chars) must fit in the remaining 521 bytes of the
        // 1600.
        int index = 55;
        int i;
        for(i = 0; i < variables.length; ++i) {
            writeInt(flagBytes, index, variables[i]);
            index += 4;
        }

        for(i = 0; i < counters.length; ++i) {
            flagBytes[index++] = counters[i];
        }

        // Stored as shorts, so values outside -32768..32767 wrap.
        writeShort(flagBytes, index, (short) activeItem);
        index += 2;
        writeShort(flagBytes, index, (short) lastAction);
        index += 2;
        char[] value;
        if (statusText != null) {
            value = statusText.toCharArray();
            writeShort(flagBytes, index, (short) value.length);
            index += 2;

            for(i = 0; i < value.length; ++i) {
                writeShort(flagBytes, index, (short) value[i]);
                index += 2;
            }
        } else {
            writeShort(flagBytes, index, (short) 0);
        }

        index += 2;
        if (currentMessage != null) {
            value = currentMessage.toCharArray();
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
            cheatMode = false;
            advanceFrame();
            // Layout: byte 0 version, 1 phase, 2 and 3 the two toggles, 4 sound id, 5 gameState,
            // then one byte per script flag, five shorts, and each entity's state.
            saveBuffer[offset++] = (byte) gameVersion;
            saveBuffer[offset++] = (byte) phase;
            saveBuffer[offset++] = (byte) (buffersSwapped ? 1 : 0);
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

            writeShort(saveBuffer, offset, mount == null ? (short) 0 : (short) mount.index);
            offset += 2;
            writeShort(saveBuffer, offset, (short) cameraMinX);
            offset += 2;
            writeShort(saveBuffer, offset, (short) anchorIndex);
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
            for(i = 0; i < frameData.length; ++i) {
                for(int j = 0; j < frameData[i].length; ++j) {
                    byte[] frame;
                    (frame = frameData[i][j])[frame.length - 1] = 0;
                }
            }

            for(i = 0; i < variables.length; ++i) {
                variables[i] = readInt2(flagBytes, index);
                index += 4;
            }

            for(i = 0; i < counters.length; ++i) {
                counters[i] = flagBytes[index++];
            }

            activeItem = readShort(flagBytes, index);
            index += 2;
            lastAction = readShort(flagBytes, index);
            index += 2;
            nextScreen = -1;
            nextMenu = -1;
            short length = readShort(flagBytes, index);
            index += 2;
            // A length of 0 leaves statusText as it was; null texts are saved as length 0.
            if (length > 0) {
                char[] statusChars = new char[length];

                for(i = 0; i < statusChars.length; ++i) {
                    statusChars[i] = (char) readShort(flagBytes, index);
                    index += 2;
                }

                statusText = new String(statusChars);
            }

            length = readShort(flagBytes, index);
            index += 2;
            if (length > 0) {
                char[] messageChars = new char[length];

                for(i = 0; i < messageChars.length; ++i) {
                    messageChars[i] = (char) readShort(flagBytes, index);
                    index += 2;
                }

                currentMessage = new String(messageChars);
            }

            // Skips version and phase at bytes 0–1.
            int offset = 2;

            for(i = 0; i < scriptPositions.length; ++i) {
                // Bit 2 is cleared before hideText so its opcode-3 case removes the entities the
                // scripts spawned.
                scriptFlags[i] = (byte) (scriptFlags[i] & -3);
                hideText(i);
            }

            resetLevelState();

            for(i = 0; i < actorIndex; ++i) {
                spawnPoints[i][4] = 0;
            }

            focus = player;
            // resetState and loadAssets run only when the saved toggle differs from the current
            // one.
            if (saveBuffer[offset++] != (buffersSwapped ? 1 : 0)) {
                resetState();
            }

            if (saveBuffer[offset++] != (effectsOn ? 1 : 0)) {
                loadAssets();
            }

            byte soundId;
            if ((soundId = saveBuffer[offset++]) >= 0) {
                changeScene(soundId);
            }

            gameState = saveBuffer[offset++];
            activeEntities.removeAllElements();
            activeEntities2.removeAllElements();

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

            // The mount is looked up before entity states are read; no mount was saved as 0.
            mount = (Actor) findEntity(readShort(saveBuffer, offset));
            offset += 2;
            cameraMinX = readShort(saveBuffer, offset);
            offset += 2;
            anchorIndex = readShort(saveBuffer, offset);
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

            player.reinitialize();
            // variables[206] and [207] are copied into the player after reinitialize.
            player.health = variables[206];
            player.ammo = variables[207];
            player.onMessage(null, 21, 0, 0, 0);
            player.updateAction(0);
            reloading = true;
            cameraMode = 0;
            cheatMode = false;
            resetSceneTimers();
            alignToBlocks();
            updateActors();
            clampNeeded = true;
        }
    }

    private static void writeRecords() {
        try {
            RecordStore store;
            int numRecords;
            // Record 1 holds flagBytes and record 2 saveBuffer; with fewer than two records both
            // are deleted and added again in that order. Every exception is swallowed, so a failed
            // save is silent.
            if ((numRecords = (store = RecordStore.openRecordStore("MM2", true)).getNumRecords()) < 2) {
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
    public static int readInt2(byte[] bytes, int offset) {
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
    private static void loadScripts(byte[] data) {
        int offset = 0 + 1;
        byte count;
        // Script and command counts are signed bytes, so each must stay at most 127.
        mapTiles = new byte[count = data[0]][][];
        scriptIds = new short[count];
        scriptMaxPriority = new short[count];

        for(int i = 0; i < count; ++i) {
            short maxPriority = 0;
            short id = readShort(data, offset);
            offset += 2;
            scriptIds[i] = id;
            byte commandCount = data[offset++];
            offset += 2;
            mapTiles[i] = new byte[commandCount][];

            for(int j = 0; j < commandCount; ++j) {
                int start = offset;
                byte kind = data[offset++];
                // The byte after the kind is skipped; for kinds 2 and 3 the short at bytes 2–3 is
                // the operand runScript and hideText read.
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
                        flagMask |= 1L << bit;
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
                                    flagMask |= 140737488355328L;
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
                // bytes where runScript stores nextId.
                System.arraycopy(data, start, mapTiles[i][j] = new byte[(length = offset - start) + 2], 0, length);
            }

            scriptMaxPriority[i] = maxPriority;
        }

        scriptPositions = new short[count];

        for(int i = 0; i < scriptPositions.length; ++i) {
            // -1 marks a script that has not run; hideText ignores any negative position.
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

    static void runScript(int index) {
        // A dead player leaves the script untouched.
        if (player.health <= 0) {
        }
        else {
            byte[][] script = mapTiles[index];
            // Position 0 and flag bit 1 mark the script running; hideText clears bit 1 and sets
            // position -2.
            scriptPositions[index] = 0;
            scriptFlags[index] = (byte) (scriptFlags[index] | 1);
            dirty = true;

            for (int i = 0; i < script.length; i++) {
                byte[] cmd = script[i];
                byte opcode = cmd[0];
                Object result = null;
                // 4 is stored for opcodes without an entity operand, 6 for opcodes 2 and 3.
                int nextId = 4;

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
                        nextId = 6;
                        break;
                    }

                    case 3: {
                        short spriteId = readShort(cmd, 2);
                        // Bit 2 of the script flags suppresses spawning here and removal in
                        // hideText.
                        if ((scriptFlags[index] & 2) == 0) {
                            Entity entity;
                            // Without a loaded sprite the actor gets sprite 0.
                            if (sprites[spriteId] == null) {
                                entity = createActor(24, 0, 0, 0);
                            } else {
                                entity = createActor(24, spriteId, 0, 0);
                                if (spriteId == 3) {
                                    ((Actor) entity).animData = Unit.idleFrames[0];
                                } else if (spriteId == 2) {
                                    ((Actor) entity).animData = Unit.attackFrames[0];
                                }
                            }

                            // The entity index overwrites the sprite id in bytes 2–3, so while the
                            // script runs this slot names the spawned entity; hideText reads it
                            // back as an entity id and restores the sprite id.
                            writeShort(cmd, 2, (short) entity.index);
                            entity.flags |= 1073750784;
                        }
                        nextId = 6;
                        break;
                    }

                }

                writeShort(cmd, cmd.length - 2, (short) nextId);
            }
        }
    }

    static void hideText(int index) {
        // Negative means never run (-1) or already hidden (-2), so a script is hidden at most once
        // per run.
        if (scriptPositions[index] < 0) {
        }
        else {
            byte[][] script = mapTiles[index];
            scriptPositions[index] = -2;
            scriptFlags[index] = (byte) (scriptFlags[index] | 4);
            scriptFlags[index] = (byte) (scriptFlags[index] & -2);

            for (int i = 0; i < script.length; i++) {
                byte[] cmd = script[i];
                byte command = cmd[0];
                Object result = null;

                switch (command) {
                    case 1:
                        // cameraMode changes only at depth 1 or less.
                        if (depth <= 1) cameraMode = 2;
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
                            // Puts the sprite id back where runScript stored the entity index, so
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
}
