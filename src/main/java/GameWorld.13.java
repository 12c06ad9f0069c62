import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends Canvas implements Runnable {
    public static int gameState;
    private static Frame[] fontPair = new Frame[2];
    private static byte[] rawData;
    private static Frame[] sprites = new Frame[3];
    public static int menuIndex;
    public static int menuCount;
    private static Actor currentActor;
    public static Random random = new Random();
    public static String message;
    private static byte[][] segments;
    private static byte[][] extraStringData;
    private static String[] labels;
    private static String[] extraStringCache;
    private static Graphics screenGraphics;
    public static byte[] itemOrder = {1, 4, 5, 25, 6, 1, 2, 3, 33, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22};
    private static short[] properties;
    private static DataInputStream dataStream;
    private static Image bufferImage;
    private static byte[][][] frameTables;
    private static boolean[] flags = new boolean[10];
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    private static boolean gameOver;
    private static int[] menuItemIds = new int[4];
    private static int keyPressedBits;
    private static int keyReleasedBits;
    private static int keyHeldBits = 0;
    private static int keyLatchBits = 0;
    private static int keyActiveBits = 0;
    private static int keyFireBits = 0;
    private static int frameLockCounter;
    private static int keyRepeatMask;
    private static boolean musicOn = true;
    private static long lastSoundTime = 0L;
    private static Player musicPlayer;
    private static int currentSoundId = -1;
    private static byte[][] sounds;
    /**
     * Minimum play time in ms for each sound id, checked by changeScene.
     */
    private static long[] soundDelays = {1000L, 1000L, 1000L, 1000L, 30000L, 1000L, 30000L};
    private static int[] charSpacing = {8, 8};
    private static int extraSpacing = -1;
    private static int[] lineBreaks = new int[500];
    private static int lineCount;
    private static String dialogText;
    private static int currentColor;
    private static int previousColor = 2;
    private static String[] registeredStrings = new String[20];
    private static int[] sinTable;
    private static int[] tanTable;
    private static int spinnerFrame = -1;
    private static int spinnerX;
    private static int spinnerY;

    // Funciones generales
    protected final void keyReleased(int kc) {
        int mk = keyToMask(kc);
        // While the lock set by clearKeyState lasts, releases of its keys are ignored.
        if (frameLockCounter > 0 && (keyRepeatMask & mk) != 0) return;
        // A key that is not latched is recorded as pressed, while a latched one just loses its
        // held bit.
        if ((mk & keyLatchBits) == 0) keyPressedBits |= mk;
        else keyHeldBits &= ~mk;
    }

    /**
     * Clears every state bit of the keys in actVar and stores the mask and count that keyReleased
     * checks.
     */
    public static void clearKeyState(int actVar, int hitVar) {
        keyRepeatMask     = actVar;
        frameLockCounter  = hitVar;
        int mask          = ~keyRepeatMask;
        keyHeldBits      &= mask;
        keyLatchBits     &= mask;
        keyActiveBits    &= mask;
        keyFireBits      &= mask;
        keyReleasedBits  &= mask;
        keyPressedBits   &= mask;
    }

    public static boolean isHeld2(int mask) {
        return (keyActiveBits & mask) != 0;
    }

    public static boolean isHeldOrActive(int mask) {
        return ((keyHeldBits | keyActiveBits) & mask) != 0;
    }

    public static boolean isFireHeld(int actionKeyMask) {
        // Tests only the masks of key '5' and key code -20.
        return (keyFireBits & (1 << 5 | 1 << 14)) != 0;
    }

    public static boolean hasActiveInput2() {
        return keyActiveBits != 0;
    }

    private static void resetKeys() {
        keyPressedBits = 0;
        keyHeldBits    = 0;
        keyLatchBits   = 0;
        keyActiveBits  = 0;
        keyFireBits    = 0;
        keyReleasedBits = 0;
    }

    /**
     * Each key code maps to one bit, with digits '0' to '9' on bits 0 to 9. Codes 11 and 9 share a
     * bit, and unknown codes give 0 so they change no state.
     */
    private static int keyToMask(int kc) {
        switch (kc) {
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
                dis.read(sounds[i], 0, sounds[i].length);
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
            dis.read(sounds[length - 1], 0, size);
            dis.close();
            currentSoundId = -1;
        } catch (Exception e) { }
    }

    public static void changeScene(int idx) {
        if (!musicOn) return;
        if (idx < 0 || idx > sounds.length - 1) return;
        // After game over only sound 6 may play.
        if (gameOver && idx != 6) return;
        try {
            if (sounds[idx] == null) return;

            // A sound still inside its delay from soundDelays blocks any sound with an equal or
            // lower index, while a higher index always interrupts it. For example, sound 4 blocks
            // indexes 0 to 4 for 30000 ms.
            if (musicPlayer != null
                    && currentSoundId >= 0 && currentSoundId < soundDelays.length
                    && System.currentTimeMillis() - lastSoundTime < soundDelays[currentSoundId]
                    && currentSoundId >= idx) return;

            if (musicPlayer != null) {
                stopSound();
                System.gc();
            }

            ByteArrayInputStream source = new ByteArrayInputStream(sounds[idx]);
            // Slot 0 holds WAV data and every other slot holds MIDI.
            if (idx < 1) musicPlayer = Manager.createPlayer(source, "audio/x-wav");
            else         musicPlayer = Manager.createPlayer(source, "audio/midi");

            // MMAPI requires the player to be realized and prefetched before start.
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.start();

            lastSoundTime = System.currentTimeMillis();
            currentSoundId = idx;
        } catch (Exception e) { }
    }

    public static int stopSound() {
        try {
            if (musicPlayer == null) { currentSoundId = -1; return -1; }
            // Steps the player down through its states before closing it.
            if (musicPlayer.getState() == Player.STARTED)   musicPlayer.stop();
            if (musicPlayer.getState() == Player.PREFETCHED) musicPlayer.deallocate();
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
            if ((anchor & 1 << 5) != 0) y -= charSpacing[fontIndex];

            int startX          = x;
            fontPair[fontIndex].animFrame   = colorIndex;
            currentColor  = colorIndex;

            for (int i = start; i < end; i++) {
                char c = text.charAt(i);
                // In the markup a backtick starts a new line. A backslash takes the next two
                // characters: "\C" plus a digit sets that color, "\CR" restores the previous one,
                // and "\N" plus a digit prints that menu item id as a digit.
                if (c == '`') { x = startX; y += charSpacing[fontIndex] + 2; continue; }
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
                        fontPair[fontIndex].animFrame = currentColor;
                        continue;
                    } else if (nc1 == 'N' || nc1 == 'n') {
                        c = (char) (menuItemIds[(int) (nc2 - 48)] + 48);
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
        if (dialogText == str || str == null) return;
        dialogText = str;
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

        // Ids from 1000 up index the extra table at id - 1000, and lower ids index segments.
        // Strings set through setString win over the decoded data, and out-of-range ids give null.
        if (idx >= 1000) {
            idx -= 1000;
            if (idx < extraStringData.length) {
                if (extraStringCache != null && extraStringCache[idx] != null)
                    r = extraStringCache[idx];
                else
                    r = decodeString(extraStringData, idx);
            }
        } else if (idx >= 0 && idx < segments.length) {
            if (labels != null && labels[idx] != null)
                r = labels[idx];
            else
                r = decodeString(segments, idx);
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
                    .append(((MIDlet) GloftMAM2.instance).getAppProperty("MIDlet-Version"))
                    .append(r.substring(index + 5));
                r = buf.toString();
            }
            extraStringCache[idx] = r;
        }

        return r;
    }

    public static void setString(int clave, String valor) {
        if (clave >= 1000) extraStringCache[clave - 1000] = valor;
        else               labels[clave] = valor;
    }

    // Wraps the object's text and, on key press, moves to its next page; returns 1 once the text is finished
    private static int advanceDialogPage(int objectId, int mode, int textId) {
        // Property group 3 of the object holds the wrap width (7), the font (5), the current text
        // (1), the first shown line (8) and the lines per page (9).
        wrapText(getString(textId), getProperty(objectId, 3, 7), getProperty(objectId, 3, 5));
        setProperty(objectId, 3, 1, textId);
        if (isHeld2(32116)) {
            short pageLines = getProperty(objectId, 3, 9);
            // Because + binds tighter than <<, this tests (firstLine + pageLines) * 2 against
            // lineCount, which holds two entries per line. With first line 0, 3 lines per page and
            // 3 lines wrapped, 6 >= 6 ends the text.
            if (getProperty(objectId, 3, 8) + pageLines << 1 >= lineCount) {
                setProperty(objectId, 3, 8, 0);
                // Clears and locks the advance keys so the press that ended the text does not act
                // again at once.
                clearKeyState(16416, 4);
                return 1;
            }
            properties[propertyIndex(objectId, 3, 8)] += pageLines;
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
            y -= charSpacing[fontIndex] * lineCount / 2 / 2;
        } else if ((anchor & 0x20) != 0) {
            // Lifts by the full block height, which is lineCount / 2 lines times the spacing.
            y -= charSpacing[fontIndex] * lineCount / 2;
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
            if (endX != -1) y += charSpacing[fontIndex];
        }
        return true;
    }

    // Stores the text in the first free slot and returns that slot
    public static int registerString(String text) {
        int i;
        for (i = 0; i < registeredStrings.length; i++) {
            if (registeredStrings[i] == null) {
                registeredStrings[i] = text.toUpperCase();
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
            return sinTable[angle] * sign;
        }
        if (angle > 180) angle = 360 - angle;
        if (angle > 90) {
            angle = 180 - angle;
            sign = -1;
        }
        return sinTable[90 - angle] * sign;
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
        // This is the slope dy/dx in 16.16 fixed point, so tanTable must use the same scale. The
        // loop stops at the first angle whose tangent exceeds it, at most 90.
        int ratio = (dy << 16) / dx;
        int angle;
        for (angle = 1; angle < 90 && ratio >= tanTable[angle]; angle++) { }
        // The first-quadrant angle is mirrored by the signs of dx and dy.
        if (negX == 0) {
            if (negY == 0) return angle;
            return 360 - angle;
        }
        if (negY == 0) return 180 - angle;
        return 180 + angle;
    }

    private static void drawLoadingSpinner() {
        int cx = spinnerX - cameraX;
        int cy = spinnerY - cameraY + 29;
        spinnerFrame++;
        screenGraphics.setColor(16777215);
        for (int i = 0; i < 6; i++) {
            // Draws six 20-degree arcs 60 degrees apart, turned 20 degrees further on each call.
            screenGraphics.fillArc(cx - 90, cy - 90, 180, 180, 360 * i / 6 + 30 + spinnerFrame * 20, 20);
        }
        // After frame 20 the counter wraps to -1, so the next call draws frame 0.
        if (spinnerFrame >= 20) spinnerFrame = -1;
    }
}
