import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas.
 */
public final class GameWorld extends Canvas implements Runnable {

    /**
     * The ring in command 9 keeps the active slot with this index under its cursor.
     */
    public static int lastPickupSlot;
    private static Frame[] fontPair = new Frame[2];
    public static Frame[] sprites = new Frame[60];
    private static byte[] rawData;
    private static byte[][] levelLayers;
    public static final int[][] frameTable;
    private static byte[][] segments;
    private static byte[][] extraStringData;
    private static String[] labels;
    private static String[] extraStringCache;
    /** Value stack read by command type 100 of the draw command lists. */
    private static int[] hudValues = new int[16];
    private static int stackTop;
    private static Graphics graphics;
    /** Effect queue, each row: [type, owner entity id, then command params..] */
    private static int[][] commandTable = new int[20][7];
    /** Number of queued effect commands. */
    private static int commandCount;
    public static int elapsedTicks;
    private static short[] drawCommands;
    /** Start offset of each draw command list inside {@link #drawCommands}. */
    private static short[] commandOffsets;
    private static Image cachedImage;
    private static byte[][][] blockData;
    public static int[] variables = new int[256];
    static int tickCount2;
    static int animTick;
    public static long startTime;
    private static int lineCount;
    private static String[] labelCache = new String[20];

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
                            if (commandTable[i][4] >= sprite.getTileIndex(commandTable[i][3])) {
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
                            sprite.drawEntry(graphics, commandTable[i][3], commandTable[i][4] % sprite.getTileIndex(commandTable[i][3]), commandTable[i][5], commandTable[i][6], 0, 0, 0);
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
                            int frames = sprites[drawCommands[pos + 1 + 1]].getTileIndex(drawCommands[pos + 1 + 2]);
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

                    for (int slot = 0; slot < activeSlots.length; ++slot) {
                        if (activeSlots[slot] != 0) {
                            ++activeCount;
                            if (slot < lastPickupSlot) {
                                ++activeBefore;
                            }
                        }
                    }

                    if (activeCount != 0) {
                        int step = 360 / activeCount;
                        // Starting at 90 plus one step per active slot before lastPickupSlot puts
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
                        int[][] table = frameTable;

                        for (int slot = 0; slot < activeSlots.length; ++slot) {
                            if (activeSlots[slot] != 0) {
                                int x = centerX + (radius * lookupSinCos(angle, false) >> 8);
                                int y = centerY + (radius * lookupSinCos(angle, true) >> 8);
                                icons.drawEntry(g, table[slot][1], 0, x, y, 0, 0, 0);
                                angle -= step;
                            }
                        }

                        int cursorX = centerX + (radius * lookupSinCos(90, false) >> 8);
                        int cursorY = centerY + (radius * lookupSinCos(90, true) >> 8);
                        int frames = sprites[16].getTileIndex(25);
                        // The cursor animates only when more than one slot is active.
                        sprites[16].drawEntry(g, 25, activeCount > 1 ? tickCount2 % frames : 0, cursorX, cursorY, 0, 0, 0);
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
                        int frames = sprites[drawCommands[pos + 1 + 1]].getTileIndex(drawCommands[pos + 1 + 2]);
                        sprites[drawCommands[pos + 1 + 1]].drawEntry(g, drawCommands[pos + 1 + 2], tickCount2 % frames, drawCommands[pos + 1 + 3], drawCommands[pos + 1 + 4], 0, 0, 0);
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
                        int elapsed = (int)(now - startTime) / 100;
                        // State 0 draws at most 3 lines at the fixed y until the rising position
                        // reaches it. State 1 then draws the full text at the rising position.
                        switch(elapsedTicks) {
                        case 0:
                            if (88 - elapsed <= drawCommands[pos + 1 + 3]) {
                                elapsedTicks = 1;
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
                        // For example, 10 lines restart after 77 tenths. elapsedTicks stays 1, so
                        // later cycles scroll from y 88 without the fixed phase.
                        if (elapsed > lineCount / 2 * 9 + 88 - 56) {
                            startTime = System.currentTimeMillis();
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
            short count = readCount(stream);
            byte[][] entries = new byte[count][];

            for (int i = 0; i < count; ++i) {
                // Each entry is prefixed by its unsigned 16-bit length.
                int length = stream.readUnsignedShort();
                entries[i] = readBytes(stream, length);
            }

            // The label cache is sized to the table. Tables are replaced only after every entry
            // has been read, so a failed read leaves the previous tables in place.
            if (primary) {
                segments = entries;
                labels = new String[count];
            } else {
                extraStringData = entries;
                extraStringCache = new String[count];
            }
        } catch (Exception ignored) {
        }
    }
}
