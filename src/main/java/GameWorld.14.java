import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends Canvas implements Runnable {

    public static int lastPickupSlot;
    public static int healSteps;

    private static byte[] rawData;

    private static byte[][] segments;

    private static int[] hudValues = new int[16];
    public static int[] variables = new int[256];
    private static boolean[] flags2 = new boolean[10];
    private static String resourcePath;
    private static int entryCount;
    private static int[] offsets;
    private static byte[][] entries;
    private static byte[] inputData;
    private static int inputLength;
    private static long range;
    private static long code;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] probs;

    /*
     Paints the 128x149 screen black everywhere outside a rounded opening of radius size
     centred at (x, y).
     */
    private static void drawSprite(Graphics g, int x, int y, int size) {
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
        reset();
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

    static void reset() {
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
            Object tmp = null;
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
        return inputData[inputPos++] & 0xFF;
    }

    private static int decodeBit(int index) {
        // Probabilities are 11-bit (out of 2048) and move 1/32 of the way toward the decoded bit.
        // When range falls below 2^24, one more input byte is shifted in.
        long bound = (range >> 11) * probs[index];
        if (code < bound) {
            range = bound;
            probs[index] += (2048 - probs[index]) >> 5;
            if (range < 0x1000000L) {
                code = (code << 8) | nextInputByte();
                range <<= 8;
            }
            return 0;
        }

        range -= bound;
        code -= bound;
        probs[index] -= probs[index] >> 5;
        if (range < 0x1000000L) {
            code = (code << 8) | nextInputByte();
            range <<= 8;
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
    private static int cellIndex(int offset, int pb) {
        if (decodeBit(offset) == 0) {
            return decodeBitTree(offset + 2 + (pb << 3), 3);
        }
        if (decodeBit(offset + 1) == 0) {
            return 8 + decodeBitTree(offset + 130 + (pb << 3), 3);
        }
        return 16 + decodeBitTree(offset + 258, 8);
    }

    /**
     * Bits come least significant first, so decoded bits 1,0,1,1 give 13.
     */
    private static int columnIndex(int offset, int numBits) {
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
    private static void decodeLayer(byte[] src) throws Exception {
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

        outputBuffer = new byte[outputSize];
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
            int numProbs1 = 1846 + (768 << (lc + lp));
            // From here on pb and lp are masks; pb=2 becomes 3, so posState is the low two bits of
            // outPos.
            pb = (1 << pb) - 1;
            lp = (1 << lp) - 1;
            for (int i = 0; i < numProbs1; i++) {
                probs[i] = 1024;
            }
            inputData = input;
            inputPos = 0;
            code = 0L;
            range = 0xFFFFFFFFL;
            for (int i = 0; i < 5; i++) {
                code = (code << 8) | nextInputByte();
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
                        byte matchByte = outputBuffer[outPos - rep0];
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
                    outputBuffer[outPos++] = (byte) prevByte;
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
                        k = cellIndex(818, posState);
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
                                rep0 += columnIndex(688 + rep0 - distSlot - 1, numDirectBits);
                            } else {
                                // Large distances take their middle bits straight from the coder
                                // with no probabilities, then the lowest 4 bits from the tree at
                                // 802. The local range and code are written back before that tree
                                // decodes.
                                numDirectBits -= 4;
                                long myRange = range;
                                long myCode = code;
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
                                range = myRange;
                                code = myCode;
                                calc <<= 4;
                                rep0 += calc;
                                calc = columnIndex(802, 4);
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
                                prevByte = (outputBuffer[outPos - rep0]) & 0xFF;
                                outputBuffer[outPos++] = (byte) prevByte;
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
                        k = cellIndex(1332, posState);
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
                        prevByte = outputBuffer[outPos - rep0] & 0xFF;
                        outputBuffer[outPos++] = (byte) prevByte;
                        k--;
                        if (k <= 0 || outPos >= outputSize) {
                            break;
                        }
                    }
                }
            }
        }

        probs = null;
        inputData = null;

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
            decodeLayer(src);
            ByteArrayInputStream ris = new ByteArrayInputStream(outputBuffer);
            // Clearing the static field leaves the returned stream as the only holder of the
            // decompressed bytes.
            outputBuffer = null;
            return ris;
        } catch (Exception ex) {
        }
        return null;
    }

}
