/*
 * Loads a sprite from a binary stream and draws it. Modules are pixel rectangles, frames are lists
 * of parts that place modules or nested frames at offsets with flip bits, and animations are lists
 * of entries that place frames. parseData fills these tables in stream order, with flag bits
 * deciding which optional sections exist; pixels then come either from prebuilt per-palette images
 * or from palette-indexed run-length data decoded on demand. Drawing runs from drawEntry through
 * drawFrame to drawModule, which picks an image source and draws it with MIDP transforms or raw
 * RGB. Decoded images may live in one of four static ring caches: selectCache reserves a key range
 * per sprite, initCache then allocates the slot and freeCache clears it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Frame {
    /**
     * Stays -1 with the no-argument constructor; the sprite-specific checks in parseData,
     * drawFrame and drawModule compare against it.
     */
    int spriteId = -1;
    /**
     * Read as a little-endian 32-bit value; bits used here are 2 origins, 4 module groups, 0x200
     * two-byte part modules, 0x4000 per-part palettes, 0x8000 collision boxes, 0x1000000 palettes
     * and pixel data, 0x20000000 prebuilt images.
     */
    int flags;
    private int moduleCount;
    private byte[] originX;
    private byte[] originY;
    private byte[] moduleGroup;
    private byte[] moduleWidth;
    private byte[] moduleHeight;
    private byte[] partCounts;
    /**
     * Frame f uses parts partStart[f] up to partStart[f] + partCounts[f] - 1 in the part arrays.
     */
    private short[] partStart;
    byte[] frameBounds;
    byte[] collisionBoxes;
    short[] boxOffsets;
    private short[] partModule;
    private byte[] partDx;
    private byte[] partDy;
    private byte[] partFlags;
    private byte[] partPalette;
    private byte[] entryCounts;
    /**
     * Per animation, entryIndex is the first five-byte record in entryData and entryCounts the
     * number of records.
     */
    short[] entryIndex;
    byte[] entryData;
    /**
     * Indexed by module group, then palette, then colour index, holding expanded ARGB values.
     */
    private int[][][] paletteColors;
    private int maxPaletteCount;
    /**
     * Palette for the next module draw; drawFrame and drawModule may overwrite it and it keeps its
     * value between calls.
     */
    int currentPalette;
    private boolean hasTransparency;
    private short compression;
    /**
     * Per module group, bitMask picks the colour index out of a run-length byte and bitShift moves
     * the run length down.
     */
    private int[] bitMask;
    private int[] bitShift;
    private byte[][] pixelData;
    /**
     * With flag 0x20000000 indexed by group then palette; otherwise drawModule reads it as palette
     * then module.
     */
    Image[][] images;
    /**
     * Shared output of decodePixels reused on every call, so a module's width times height must be
     * at most 1600, such as 40 by 40.
     */
    private static int[] pixelBuffer = new int[1600];
    /**
     * Indexed by module group, giving a palette or a negative value that hides the module for the
     * sprite ids listed in drawModule.
     */
    static byte[] groupPalettes;
    static byte[] paletteRemap;
    private static int drawWidth;
    private static int drawHeight;
    private static int paletteIndex;
    /**
     * Per slot, imageCache is indexed by key, cacheKeys is a ring of keys that hold images,
     * cacheCursor is the next ring position to overwrite and cacheSizes is the key total reserved
     * by selectCache.
     */
    private static Image[][] imageCache;
    private static short[][] cacheKeys;
    private static int[] cacheSizes;
    private static int[] cacheCursor;
    private static int[] cacheCapacity;
    /**
     * Start of this sprite's key range in its slot; cacheSlot stays -1 until selectCache, which
     * keeps drawModule off the cache path.
     */
    private int cacheBase;
    private int cacheSlot = -1;

    Frame() {
    }

    Frame(int id) {
        this.spriteId = id;
    }

    final void loadFromResource(String path) {
        // Unlike loadFromStream, no cache range is reserved here.
        DataInputStream is = new DataInputStream(GameWorld.openResource(path));
        this.parseData(is);
        try {
            is.close();
        }
        catch (Exception exception) {
            // close errors are ignored
        }
    }

    /**
     * parseData catches its own exceptions, so selectCache always runs. It comes after parsing
     * because the key range it reserves depends on maxPaletteCount and moduleCount.
     */
    final void loadFromStream(DataInputStream dataInputStream) {
        try {
            this.parseData(dataInputStream);
            this.selectCache(0);
        }
        catch (Exception exception) {
            // load errors are ignored
        }
    }

    private void parseData(DataInputStream is) {
        try {
            System.gc();
            // The first two bytes are read and discarded before the flags.
            GameWorld.readShort(is);
            this.flags = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8) + ((is.read() & 0xFF) << 16) + ((is.read() & 0xFF) << 24);
            this.moduleCount = GameWorld.readUnsignedShort(is);
            // groupCount ends as the highest frame group plus one. It is at least 1 when flag 4 is
            // off, so a single group is assumed.
            int groupCount = 0;
            if (this.moduleCount > 0) {
                if ((this.flags & 4) != 0) {
                    this.moduleGroup = new byte[this.moduleCount];
                }
                if ((this.flags & 2) != 0) {
                    this.originX = new byte[this.moduleCount];
                    this.originY = new byte[this.moduleCount];
                }
                this.moduleWidth = new byte[this.moduleCount];
                this.moduleHeight = new byte[this.moduleCount];
                // Each module record is an optional origin x and y, an optional group, then width
                // and height, one byte each.
                for (int i = 0; i < this.moduleCount; ++i) {
                    if ((this.flags & 2) != 0) {
                        this.originX[i] = is.readByte();
                        this.originY[i] = is.readByte();
                    }
                    if ((this.flags & 4) != 0) {
                        this.moduleGroup[i] = is.readByte();
                        if (this.moduleGroup[i] > groupCount) {
                            groupCount = this.moduleGroup[i];
                        }
                    }
                    this.moduleWidth[i] = is.readByte();
                    this.moduleHeight[i] = is.readByte();
                }
            }
            ++groupCount;
            int count;
            // Each part record is a module index of one or two bytes, signed dx and dy, an
            // optional palette byte, then a flag byte.
            if ((count = GameWorld.readUnsignedShort(is)) > 0) {
                this.partModule = new short[count];
                this.partDx = new byte[count];
                this.partDy = new byte[count];
                this.partFlags = new byte[count];
                if ((this.flags & 0x4000) != 0) {
                    this.partPalette = new byte[count];
                }
                for (int p = 0; p < count; ++p) {
                    if ((this.flags & 0x200) != 0) {
                        this.partModule[p] = (short)GameWorld.readUnsignedShort(is);
                    } else {
                        this.partModule[p] = (short)is.readUnsignedByte();
                    }
                    this.partDx[p] = is.readByte();
                    this.partDy[p] = is.readByte();
                    if ((this.flags & 0x4000) != 0) {
                        this.partPalette[p] = is.readByte();
                    }
                    this.partFlags[p] = is.readByte();
                    // Bits 6 and 7 of the part flags add two high bits to the module index: index
                    // 5 with flags 0x40 becomes 5 + 256 = 261.
                    this.partModule[p] = (short)(this.partModule[p] + ((this.partFlags[p] & 0xC0) << 2));
                }
                // per-part palettes are only kept for the sprites in this bit set
                if ((0xC0505390F19A0L & 1L << this.spriteId) == 0L || this.spriteId >= 200) {
                    // Clearing flag 0x4000 too keeps drawFrame from reading the now null
                    // partPalette.
                    this.flags &= 0xFFFFBFFF;
                    this.partPalette = null;
                }
            }
            if ((this.flags & 0x8000) != 0) {
                // collisionBoxes holds four bytes per counted entry.
                this.collisionBoxes = new byte[GameWorld.readUnsignedShort(is) << 2];
                is.read(this.collisionBoxes);
            }
            // Each frame record is a part count, a skipped byte, a signed 16-bit part start and,
            // with flag 0x8000, a collision box count.
            if ((count = GameWorld.readUnsignedShort(is)) > 0) {
                this.partCounts = new byte[count];
                this.partStart = new short[count];
                if ((this.flags & 0x8000) != 0) {
                    this.boxOffsets = new short[count + 1];
                }
                // boxOffsets is a running sum with one extra trailing total, so frame i spans
                // boxOffsets[i] to boxOffsets[i + 1]. Counts 2 and 3 give 0, 2, 5.
                short acc = 0;
                for (int i = 0; i < count; ++i) {
                    this.partCounts[i] = is.readByte();
                    is.readByte();
                    this.partStart[i] = GameWorld.readShort(is);
                    if ((this.flags & 0x8000) == 0) continue;
                    this.boxOffsets[i] = acc;
                    acc = (short)(acc + is.readByte());
                }
                if ((this.flags & 0x8000) != 0) {
                    this.boxOffsets[this.boxOffsets.length - 1] = acc;
                }
                // Four bytes per frame: signed left and top, unsigned width and height, the layout
                // fillBoundsAt reads.
                this.frameBounds = new byte[count << 2];
                is.read(this.frameBounds);
            }
            int entryCount = GameWorld.readUnsignedShort(is);
            // Five bytes per entry: low frame index, a byte this class never reads, signed dx and
            // dy, and a flag byte whose low nibble holds flips and bits 6 and 7 the high frame
            // index bits.
            this.entryData = new byte[entryCount * 5];
            if (entryCount > 0) {
                is.read(this.entryData);
            }
            // Each animation record is an entry count, a skipped byte and a signed 16-bit first
            // entry index.
            count = GameWorld.readUnsignedShort(is);
            this.entryCounts = new byte[count];
            this.entryIndex = new short[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    this.entryCounts[i] = is.readByte();
                    is.readByte();
                    this.entryIndex[i] = GameWorld.readShort(is);
                }
            }
            // Without modules nothing more is read.
            if (this.moduleCount <= 0) {
                System.gc();
                return;
            }
            // Prebuilt image section: one image set per group, either a single image or one per
            // palette; the method returns afterwards, so no palette or pixel data is loaded.
            if ((this.flags & 0x20000000) != 0) {
                count = is.readUnsignedByte();
                // Existing arrays and images are kept, and reset leaves images alone, so a second
                // parse reuses what was already built.
                if (this.images == null) {
                    this.images = new Image[count][];
                }
                for (int i = 0; i < count; ++i) {
                    int numPalettes;
                    byte[] dataBuffer = new byte[GameWorld.readShort(is) & 0xFFFF];
                    is.read(dataBuffer);
                    if ((numPalettes = is.readUnsignedByte()) == 0) {
                        // The count is set to 1 so that maxPaletteCount also counts a single-image
                        // group.
                        this.images[i] = new Image[numPalettes = 1];
                        this.images[i][0] = Image.createImage(dataBuffer, 0, dataBuffer.length);
                    } else {
                        int entriesPerPal;
                        if (this.images[i] == null) {
                            this.images[i] = new Image[numPalettes];
                        }
                        // A stored count of 0 means 256 colours.
                        if ((entriesPerPal = is.readUnsignedByte()) == 0) {
                            entriesPerPal = 256;
                        }
                        for (int c = 0; c < numPalettes; ++c) {
                            System.gc();
                            // colour and alpha tables are patched into the image bytes for each palette
                            byte[] rgbData = new byte[entriesPerPal * 3 + 4];
                            is.read(rgbData);
                            System.arraycopy(rgbData, 0, dataBuffer, 41, rgbData.length);
                            byte[] alphaData = new byte[entriesPerPal + 4];
                            is.read(alphaData);
                            System.arraycopy(alphaData, 0, dataBuffer, 49 + rgbData.length, alphaData.length);
                            // Tables are always read, which keeps the stream aligned even when no
                            // image is built. For ids from 200, tilesetPaletteMask holds six bits per id:
                            // id 201, palette 2 tests bit 8. Images that already exist are kept.
                            if (this.images[i][c] != null || this.spriteId >= 200 && (GameWorld.tilesetPaletteMask & 1 << c << (this.spriteId - 200) * 6) == 0) continue;
                            this.images[i][c] = Image.createImage(dataBuffer, 0, dataBuffer.length);
                        }
                    }
                    if (numPalettes > this.maxPaletteCount) {
                        this.maxPaletteCount = numPalettes;
                    }
                }
                return;
            }
            // Without flag 0x1000000 there is no palette or pixel data.
            if ((this.flags & 0x1000000) == 0) {
                return;
            }
            int paletteFormat;
            // A format of -1 ends loading; colour values are read only for format 17476, other
            // formats leave the palette arrays at zero.
            if ((paletteFormat = GameWorld.readShort(is)) == -1) {
                return;
            }
            // The 16 inner slots are replaced below by arrays sized to each group's palette count.
            this.paletteColors = new int[groupCount][16][];
            int[] entriesPerPalette = new int[groupCount];
            for (int i = 0; i < groupCount; ++i) {
                int palettes = is.readUnsignedByte();
                this.paletteColors[i] = new int[palettes][];
                if (palettes > this.maxPaletteCount) {
                    this.maxPaletteCount = palettes;
                }
                if (palettes <= 0) continue;
                int entries = is.readUnsignedByte();
                entriesPerPalette[i] = entries;
                for (int p = 0; p < palettes; ++p) {
                    this.paletteColors[i][p] = new int[entries];
                    if (paletteFormat != 17476) continue;
                    for (int c = 0; c < entries; ++c) {
                        int argb;
                        // Any colour whose alpha nibble is below F makes the whole sprite draw
                        // with transparency. Each nibble is doubled below, so 0xF84C becomes
                        // 0xFF8844CC.
                        if (((argb = GameWorld.readUnsignedShort(is)) & 0xF000) != 61440) {
                            this.hasTransparency = true;
                        }
                        // expand 4-bit ARGB channels to 8 bits each
                        this.paletteColors[i][p][c] = (argb & 0xF000) << 16 | (argb & 0xF000) << 12 | (argb & 0xF00) << 12 | (argb & 0xF00) << 8 | (argb & 0xF0) << 8 | (argb & 0xF0) << 4 | (argb & 0xF) << 4 | argb & 0xF;
                    }
                }
            }
            if (this.maxPaletteCount > 0) {
                // The compression id is read only when some group has a palette; decodePixels
                // decodes run-length data only for id 25840.
                this.compression = GameWorld.readShort(is);
                if (this.compression == 25840) {
                    this.bitMask = new int[groupCount];
                    this.bitShift = new int[groupCount];
                    for (int i = 0; i < groupCount; ++i) {
                        int bits;
                        this.bitMask[i] = 1;
                        this.bitShift[i] = 0;
                        // The loop counts the bits of the largest colour index: 16 colours give
                        // 15, 7, 3, 1, so bitShift is 4 and bitMask ends as 16 - 1 = 15.
                        for (bits = entriesPerPalette[i] - 1; bits != 0; ++this.bitShift[i], bits >>= 1, this.bitMask[i] <<= 1) {
                        }
                        this.bitMask[i] = this.bitMask[i] - 1;
                    }
                }
            }
            if (this.moduleCount > 0) {
                this.pixelData = new byte[this.moduleCount][];
                // Each module's pixel data is a 16-bit length followed by that many bytes.
                for (int i = 0; i < this.moduleCount; ++i) {
                    count = GameWorld.readUnsignedShort(is);
                    this.pixelData[i] = new byte[count];
                    is.read(this.pixelData[i], 0, count);
                }
            }
            System.gc();
        }
        catch (Exception exception) {
            // load errors are ignored
        }
    }

    /**
     * Only parsed data is cleared; images, maxPaletteCount and the cache fields keep their values.
     */
    final void reset() {
        this.flags = 0;
        this.moduleCount = 0;
        this.moduleGroup = null;
        this.originX = null;
        this.originY = null;
        this.moduleWidth = null;
        this.moduleHeight = null;
        this.partModule = null;
        this.partDx = null;
        this.partDy = null;
        this.partFlags = null;
        this.partPalette = null;
        this.paletteColors = null;
        this.frameBounds = null;
        this.partCounts = null;
        this.partStart = null;
        this.collisionBoxes = null;
        this.entryData = null;
        this.entryCounts = null;
        this.entryIndex = null;
        this.boxOffsets = null;
        this.compression = 0;
        this.pixelData = null;
    }

    final int getEntryCount(int anim) {
        return this.entryCounts[anim] & 0xFF;
    }

    /**
     * Width is the third byte of the frame's four-byte bounds record, read unsigned.
     */
    final int getBoundsWidth(int frame) {
        return this.frameBounds[(frame << 2) + 2] & 0xFF;
    }

    final int getEntryFrame(int anim, int entry) {
        // The frame index is the low byte plus bits 6 and 7 of byte 4 as bits 8 and 9, so 0x10
        // with byte 4 = 0x80 gives 0x210.
        int offset = (this.entryIndex[anim] + entry) * 5;
        int low = this.entryData[offset] & 0xFF;
        return low | (this.entryData[offset + 4] & 0xC0) << 2;
    }

    /**
     * Coordinates are scaled by 256 as in fillBoundsAt; the entry's dx and dy are negated unless
     * the matching flip bit is set, and only the low nibble of the entry flags is merged into
     * flips.
     */
    final void fillEntryBounds(int[] rect, int anim, int entry, int x, int y, int flips, int unused1, int unused2) {
        int offset = (this.entryIndex[anim] + entry) * 5;
        int imageId = this.entryData[offset] & 0xFF | (this.entryData[offset + 4] & 0xC0) << 2;
        int dx;
        if ((flips & 1) != 0) {
            dx = 0 + this.entryData[offset + 2];
        } else {
            dx = 0 - this.entryData[offset + 2];
        }
        int dy;
        if ((flips & 2) != 0) {
            dy = 0 + this.entryData[offset + 3];
        } else {
            dy = 0 - this.entryData[offset + 3];
        }
        this.fillBoundsAt(rect, imageId, x, y, flips ^ this.entryData[offset + 4] & 0xF, dx, dy);
    }

    /**
     * Writes left, top, right and bottom into rect, with x and y already scaled by 256. Unflipped,
     * left -4 and width 10 give rect[0] = x - 1024 and rect[2] = x + 1536; with flip bit 1 they
     * give x - 1536 and x + 1024, the box mirrored about x.
     */
    final void fillBoundsAt(int[] rect, int frame, int x, int y, int flips, int dx, int dy) {
        int offset = frame << 2;
        byte left = this.frameBounds[offset++];
        byte top = this.frameBounds[offset++];
        int width = this.frameBounds[offset++] & 0xFF;
        int height = this.frameBounds[offset] & 0xFF;
        int shiftX = (flips & 1) != 0 ? dx + (left + width) : dx - left;
        int shiftY = (flips & 2) != 0 ? dy + (top + height) : dy - top;
        rect[0] = x - (shiftX << 8);
        rect[1] = y - (shiftY << 8);
        rect[2] = rect[0] + (width << 8);
        rect[3] = rect[1] + (height << 8);
    }

    /**
     * Width and height are scaled by 256 to match fillBoundsAt.
     */
    final void fillModuleBounds(int[] rect, int module, int x, int y) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + ((this.moduleWidth[module] & 0xFF) << 8);
        rect[3] = y + ((this.moduleHeight[module] & 0xFF) << 8);
    }

    /**
     * Unflipped, the frame is drawn at x plus the entry's dx, flipped at x minus it, so dx 6 gives
     * x + 6 or x - 6. The whole entry flag byte, not only its low nibble, is XORed into flips.
     */
    final void drawEntry(Graphics graphics, int anim, int entry, int x, int y, int flips, int unused1, int unused2) {
        int offset = (this.entryIndex[anim] + entry) * 5;
        int imageId = this.entryData[offset] & 0xFF | (this.entryData[offset + 4] & 0xC0) << 2;
        int dx;
        if ((flips & 1) != 0) {
            dx = 0 + this.entryData[offset + 2];
        } else {
            dx = 0 - this.entryData[offset + 2];
        }
        int dy;
        if ((flips & 2) != 0) {
            dy = 0 + this.entryData[offset + 3];
        } else {
            dy = 0 - this.entryData[offset + 3];
        }
        this.drawFrame(graphics, imageId, x - dx, y - dy, flips ^ this.entryData[offset + 4]);
    }

    /**
     * Bit 1 of flips flips horizontally and bit 2 flips vertically. While bit 0x10 is clear, each
     * part's own palette is applied.
     */
    final void drawFrame(Graphics graphics, int frame, int x, int y, int flips) {
        // Frame indexes past the frame table draw nothing.
        if (frame >= this.partCounts.length) {
            return;
        }
        int count = this.partCounts[frame] & 0xFF;
        for (int i = 0; i < count; ++i) {
            int part = this.partStart[frame] + i;
            // A flipped parent mirrors each part's offset about x or y.
            int partX = (flips & 1) != 0 ? x - this.partDx[part] : x + this.partDx[part];
            int partY = (flips & 2) != 0 ? y - this.partDy[part] : y + this.partDy[part];
            short s = this.partModule[part];
            int partFlag = this.partFlags[part] & 0xFF;
            int tile = s | (partFlag & 0xC0) << 2;
            if ((this.flags & 0x4000) != 0 && (flips & 0x10) == 0) {
                int palette = this.partPalette[part] & 0xFF;
                if (paletteRemap != null) {
                    palette = paletteRemap[palette];
                }
                // The chosen palette stays in currentPalette after the call and applies to later draws
                // of this sprite.
                this.currentPalette = palette;
            }
            int yOffset = 0;
            // Sprite 58 drawn with palette 2 or 7 moves parts above the origin down one pixel.
            if (this.spriteId == 58 && (this.currentPalette == 2 || this.currentPalette == 7) && this.partDy[part] < 0) {
                yOffset = 1;
            }
            // A part's low flag nibble toggles flips and its high nibble is ORed in; for a nested
            // frame that sets 0x10, so the inner drawFrame keeps the palette chosen here instead
            // of its parts' own.
            if ((partFlag & 0x10) != 0) {
                // the part refers to another frame
                this.drawFrame(graphics, tile, partX, partY, flips ^ partFlag & 0xF | partFlag & 0xF0);
            } else if (tile < this.moduleWidth.length) {
                // A flipped module is also shifted by its own size so it lands on the mirrored
                // side: dx 4 and width 10 place it from x - 14 to x - 4.
                if ((flips & 1) != 0) {
                    partX -= this.moduleWidth[tile] & 0xFF;
                }
                if ((flips & 2) != 0) {
                    partY -= this.moduleHeight[tile] & 0xFF;
                }
                this.drawModule(graphics, tile, partX, partY + yOffset, flips ^ partFlag & 0xF | partFlag & 0xF0);
            }
        }
    }

    final void drawModule(Graphics graphics, int module, int x, int y, int flips) {
        // For these sprites, groupPalettes maps a frame group to a palette, and a negative value
        // hides the part. This needs moduleGroup, which is present only with flag 4.
        if (groupPalettes != null && (this.spriteId == 26 || this.spriteId == 3 || this.spriteId == 40 || this.spriteId == 2 || this.spriteId == 45 || this.spriteId == 0 || this.spriteId == 28)) {
            byte group = this.moduleGroup[module];
            if (groupPalettes[group] < 0) {
                return;
            }
            this.currentPalette = groupPalettes[group];
        }
        drawWidth = this.moduleWidth[module] & 0xFF;
        drawHeight = this.moduleHeight[module] & 0xFF;
        if (drawWidth <= 0 || drawHeight <= 0) {
            return;
        }
        Image image = null;
        // Image sources in order: prebuilt images, the palette-indexed image table, the ring
        // cache, and last direct decoding drawn with drawRGB.
        if (this.images != null) {
            if ((this.flags & 0x20000000) != 0) {
                if ((this.flags & 4) != 0) {
                    // An out-of-range palette is reset to 0 and stays 0 in currentPalette.
                    if (this.currentPalette >= this.images[this.moduleGroup[module]].length) {
                        this.currentPalette = 0;
                    }
                    image = this.images[this.moduleGroup[module]][this.currentPalette];
                } else {
                    image = this.images[0][this.currentPalette];
                }
            } else if (this.images[this.currentPalette] != null) {
                image = this.images[this.currentPalette][module];
            }
        } else if (this.cacheSlot >= 0) {
            paletteIndex = this.currentPalette;
            // Keys lay out this sprite's modules palette by palette inside its range: base 40, 20
            // modules, palette 2 and module 5 give 40 + 5 + 40 = 85.
            int key = module + this.cacheBase + paletteIndex * this.moduleCount;
            if (imageCache[this.cacheSlot][key] == null) {
                // evict the oldest entry of the ring buffer
                int cursor = cacheCursor[this.cacheSlot];
                short oldKey;
                // -1 marks an unused ring position; otherwise the image of the key being
                // overwritten is dropped, so at most cacheCapacity images stay alive in the slot.
                if ((oldKey = cacheKeys[this.cacheSlot][cursor]) >= 0) {
                    imageCache[this.cacheSlot][oldKey] = null;
                }
                cacheKeys[this.cacheSlot][cursor] = (short)key;
                cacheCursor[this.cacheSlot] = (cacheCursor[this.cacheSlot] + 1) % cacheCapacity[this.cacheSlot];
                int[] pixels = this.decodePixels(module);
                if (pixels == null) {
                    return;
                }
                // Cached images are stored unflipped; drawRegion below applies the flips.
                imageCache[this.cacheSlot][key] = Image.createRGBImage(pixels, drawWidth, drawHeight, this.hasTransparency);
            }
            image = imageCache[this.cacheSlot][key];
        }
        if (image == null) {
            // Flips are applied to the shared pixel buffer in place before the visible part is
            // drawn.
            int[] pixels = this.decodePixels(module);
            int width = drawWidth;
            int height = drawHeight;
            if (pixels == null) {
                return;
            }
            if ((flips & 1) != 0) {
                int row = 0;
                for (int r = 0; r < height; ++r) {
                    int right = row + (width - 1);
                    for (int left = row; left < right; ++left, --right) {
                        int swap = pixels[left];
                        pixels[left] = pixels[right];
                        pixels[right] = swap;
                    }
                    row += width;
                }
            }
            if ((flips & 2) != 0) {
                int[] line = new int[width];
                int bottom = (height - 1) * width;
                for (int top = 0; top < bottom; top += width, bottom -= width) {
                    System.arraycopy(pixels, top, line, 0, width);
                    System.arraycopy(pixels, bottom, pixels, top, width);
                    System.arraycopy(line, 0, pixels, bottom, width);
                }
            }
            int clipX = x;
            int clipY = y;
            int clipHeight = height;
            int clipWidth = width;
            // Clipping on the left or top moves the start into the buffer: x -3 and width 10 give
            // clipX 0, clipWidth 7 and a source offset of 3.
            if (clipX < 0) {
                clipWidth += clipX;
                clipX = 0;
            }
            if (clipY < 0) {
                clipHeight += clipY;
                clipY = 0;
            }
            // clip to a 128x149 region
            if (clipX + clipWidth >= 128) {
                // The width becomes 128 - clipX: x 120 and width 10 give 8.
                clipWidth -= -128 + clipX + clipWidth;
            }
            if (clipY + clipHeight >= 149) {
                clipHeight -= -149 + clipY + clipHeight;
            }
            if (clipWidth > 0 && clipHeight > 0) {
                // The scan length stays the full module width, so clipped rows still step through
                // the buffer one module row at a time.
                graphics.drawRGB(pixels, clipX - x + (clipY - y) * width, width, clipX, clipY, clipWidth, clipHeight, this.hasTransparency);
            }
            return;
        }
        int srcX = 0;
        int srcY = 0;
        int width = drawWidth;
        int height = drawHeight;
        // One prebuilt image serves every module of its group, so the source region starts at the
        // module's origin with the module's size; table and cached images are drawn whole.
        if ((this.flags & 0x20000000) != 0) {
            srcX = this.originX[module] & 0xFF;
            srcY = this.originY[module] & 0xFF;
        } else {
            width = image.getWidth();
            height = image.getHeight();
        }
        // Transforms follow the MIDP Sprite constants: 3 rotates 180 degrees for both flips, 2
        // mirrors horizontally, 1 mirrors and rotates 180 for a vertical flip, 0 draws as is.
        if ((flips & 1) != 0) {
            if ((flips & 2) != 0) {
                graphics.drawRegion(image, srcX, srcY, width, height, 3, x, y, 0);
                return;
            }
            graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, 0);
            return;
        }
        if ((flips & 2) != 0) {
            graphics.drawRegion(image, srcX, srcY, width, height, 1, x, y, 0);
            return;
        }
        graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);
    }

    private int[] decodePixels(int module) {
        int[] palette;
        // For sprites 26, 3, 40 and 2 the palette comes from groupPalettes and a negative entry
        // returns null; other grouped sprites use currentPalette, and a palette past the group's
        // count falls back to palette 0.
        if ((this.flags & 4) != 0) {
            if (this.spriteId == 26 || this.spriteId == 3 || this.spriteId == 40 || this.spriteId == 2) {
                byte group = this.moduleGroup[module];
                if (groupPalettes[group] < 0) {
                    return null;
                }
                if ((paletteIndex = groupPalettes[group]) >= this.paletteColors[group].length) {
                    palette = this.paletteColors[group][0];
                } else {
                    palette = this.paletteColors[group][paletteIndex];
                }
            } else {
                paletteIndex = this.currentPalette;
                if (this.currentPalette >= this.paletteColors[this.moduleGroup[module]].length) {
                    palette = this.paletteColors[this.moduleGroup[module]][0];
                } else {
                    palette = this.paletteColors[this.moduleGroup[module]][this.currentPalette];
                }
            }
        } else {
            paletteIndex = this.currentPalette;
            palette = this.paletteColors[0][this.currentPalette < this.paletteColors[0].length ? this.currentPalette : 0];
        }
        if (palette == null) {
            return null;
        }
        drawWidth = this.moduleWidth[module] & 0xFF;
        drawHeight = this.moduleHeight[module] & 0xFF;
        byte[] data;
        if ((data = this.pixelData[module]) == null) {
            return null;
        }
        int src = 0;
        int dst = 0;
        int total = drawWidth * drawHeight;
        if (this.compression == 25840) {
            // run-length data: low bits pick the colour, high bits hold the repeat count
            int group = (this.flags & 4) != 0 ? this.moduleGroup[module] : 0;
            // Each byte writes run + 1 pixels because the loop tests before decrementing: with 16
            // colours, byte 0x35 writes colour 5 four times.
            while (dst < total) {
                int value = data[src++] & 0xFF;
                int color = palette[value & this.bitMask[group]];
                int run = value >> this.bitShift[group];
                while (run-- >= 0) {
                    pixelBuffer[dst++] = color;
                }
            }
        }
        return pixelBuffer;
    }

    /**
     * Call after every selectCache for the slot, since the key array is sized by the slot's
     * reserved total; a negative capacity makes the ring that large. freeCache, not this method,
     * resets the cursor.
     */
    public static void initCache(int slot, int capacity) {
        if (capacity < 0) {
            capacity = cacheSizes[slot];
        }
        Frame.cacheCapacity[slot] = capacity;
        Frame.cacheKeys[slot] = new short[Frame.cacheCapacity[slot]];
        for (int i = 0; i < cacheKeys[slot].length; ++i) {
            cacheKeys[slot][i] = -1;
        }
        Frame.imageCache[slot] = new Image[Frame.cacheSizes[slot]];
    }

    /**
     * Zeroing the reserved total means sprites must call selectCache again before the slot is
     * reused.
     */
    public static void freeCache(int slot) {
        Frame.cacheKeys[slot] = null;
        Frame.cacheCursor[slot] = 0;
        Frame.cacheCapacity[slot] = 0;
        Frame.imageCache[slot] = null;
        Frame.cacheSizes[slot] = 0;
    }

    /**
     * Reserves maxPaletteCount * moduleCount keys in the slot. With a slot total of 40, three palettes
     * and 20 frames, the base is 40 and the total becomes 100.
     */
    final void selectCache(int slot) {
        // loadFromStream always passes slot 0.
        this.cacheBase = cacheSizes[slot];
        Frame.cacheSizes[slot] = cacheSizes[slot] + this.maxPaletteCount * this.moduleCount;
        this.cacheSlot = slot;
    }

    static {
        cacheKeys = new short[4][];
        cacheSizes = new int[4];
        cacheCursor = new int[4];
        cacheCapacity = new int[4];
        imageCache = new Image[4][];
    }
}
