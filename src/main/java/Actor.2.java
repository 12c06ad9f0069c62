public class Actor extends Entity {
    int heading = -1;
    int state;
    int nextAction = -1;
    int spawnTick;
    int speed;
    int limit;
    Actor parent;
    private static int frameCounter;
    int index2 = -1;
    int targetX;
    int targetY;
    int tag;
    public static short[] bonusTable;
    int animIndex = -1;
    byte[] animData;
    public static int age;
    public static final byte[][] cornerTable;
    private int[] altBounds;
    static short[][] colorTable;
    static short[][] animTable;
    static String message;
    private static boolean paused;
    
    int[] getBounds() {
        // Box is {left, top, right, bottom} in units of 1/256. Right and bottom are left or top
        // plus the extent, e.g. 5120 = 20 << 8.
        if (bounds == null) {
            bounds = new int[4];
        }
        if (type == 12) {
            bounds[0] = posX - 2560;
            bounds[1] = posY - 2560;
            bounds[2] = bounds[0] + 5120;
            bounds[3] = bounds[1] + 3584;
        }
        else if (type == 59) {
            bounds = super.getBounds();
            final int[] bounds2 = bounds;
            final int n = 1;
            bounds2[n] -= 2048;
            final int[] bounds3 = bounds;
            final int n2 = 3;
            bounds3[n2] += 4096;
        }
        else if (type == 13 && state != 104 && state != 105 && state != 102) {
            if (params[4] < 0 && animId != 5 && params[7] != 5 && params[7] != 6) {
                bounds[0] = posX - 2944;
                bounds[1] = posY;
                bounds[2] = bounds[0] + 6016;
                bounds[3] = bounds[1] + 4608;
                if (state == 103) {
                    final int[] bounds4 = bounds;
                    final int n3 = 0;
                    bounds4[n3] -= 1024;
                    final int[] bounds5 = bounds;
                    final int n4 = 2;
                    bounds5[n4] += 1024;
                }
            }
            else {
                bounds = super.getBounds();
                if (params[7] == 6) {
                    final int[] bounds6 = bounds;
                    final int n5 = 0;
                    bounds6[n5] += 1024;
                    final int[] bounds7 = bounds;
                    final int n6 = 2;
                    bounds7[n6] -= 1024;
                }
            }
        }
        else if (type == 13 && state == 102) {
            bounds = super.getBounds();
            final int[] bounds8 = bounds;
            final int n7 = 1;
            bounds8[n7] += 2048;
        }
        else if (type == 20) {
            bounds[0] = posX - 2048;
            bounds[1] = posY - 1024;
            bounds[2] = bounds[0] + 4096;
            bounds[3] = bounds[1] + 5760;
        }
        else if (type == 57) {
            if (animId >= 6 && animId <= 8) {
                if (this.parent == World.player) {
                    bounds[0] = posX - 1024;
                    bounds[1] = posY - 1024;
                    bounds[2] = bounds[0] + 4096;
                    bounds[3] = bounds[1] + 6400;
                }
                else {
                    bounds[0] = posX - 1024;
                    bounds[1] = posY - 1024;
                    bounds[2] = bounds[0] + 1920;
                    bounds[3] = bounds[1] + 3968;
                }
            }
            else {
                bounds[0] = posX - 1024;
                bounds[1] = posY - 1024;
                bounds[2] = bounds[0] + 1920;
                bounds[3] = bounds[1] + 1920;
            }
        }
        else if (type == 2 || type == 8 || type == 37 || type == 61 || type == 18) {
            bounds[0] = posX - 1024;
            bounds[1] = posY - 1024;
            bounds[2] = bounds[0] + 1920;
            bounds[3] = bounds[1] + 1920;
            if (type == 8) {
                if (params[8] == 9) {
                    final int[] bounds9 = bounds;
                    final int n8 = 1;
                    bounds9[n8] -= 2048;
                }
                else if ((params[8] == 22 || (params[8] >= 4 && params[8] <= 7)) && (flags & 0x2000) != 0x0) {
                    final int[] bounds10 = bounds;
                    final int n9 = 3;
                    bounds10[n9] += 4096;
                }
                else if (params[8] == 20) {
                    final int[] bounds11 = bounds;
                    final int n10 = 0;
                    bounds11[n10] -= 10240;
                }
                if (params[8] == 2 && (animId == 23 || this.sprite.spriteId == 28)) {
                    bounds[0] = posX - 2048;
                    bounds[1] = posY - 256;
                    bounds[2] = bounds[0] + 4096;
                    bounds[3] = bounds[1] + 3072;
                }
                if (params[8] == 3) {
                    bounds[0] = posX - 1536;
                    bounds[1] = posY - 1920;
                    bounds[2] = bounds[0] + 2944;
                    bounds[3] = bounds[1] + 2944;
                }
            }
        }
        else if (type == 26 || type == 51) {
            bounds[0] = posX - 1024;
            bounds[1] = posY - 1024;
            bounds[2] = bounds[0] + 1920;
            bounds[3] = bounds[1] + 1920;
        }
        else if (type == 48 || (type == 35 && state == 0) || type == 24 || type == 11) {
            if (animId == 3) {
                bounds[0] = posX - 2048;
                bounds[1] = posY - 1024;
                bounds[2] = bounds[0] + 4096;
                bounds[3] = bounds[1] + 2048;
            }
            else {
                bounds[0] = posX - 1024;
                bounds[1] = posY - 1024;
                bounds[2] = bounds[0] + 2048;
                bounds[3] = bounds[1] + 2048;
            }
        }
        else if (type == 70) {
            // With params[6] == 0 the box is returned unchanged from the last call, or all zeros
            // when just allocated.
            if (params[6] == 0) {
                return bounds;
            }
            if (params[10] == 1 || params[10] == 4) {
                bounds[0] = posX - 1536;
                bounds[1] = posY - 4096;
                bounds[2] = bounds[0] + 3072;
                bounds[3] = bounds[1] + 5888;
            }
            else {
                System.arraycopy(this.computeCorners(), 0, bounds, 0, bounds.length);
            }
        }
        else if (type == 79) {
            bounds[0] = posX - 1536;
            bounds[1] = posY + 2048;
            bounds[2] = bounds[0] + 3072;
            bounds[3] = bounds[1] + 1280;
        }
        else if (type == 3 || type == 4 || type == 21) {
            bounds[0] = posX - 1024;
            bounds[1] = posY - 768;
            bounds[2] = bounds[0] + 2048;
            bounds[3] = bounds[1] + 1536;
        }
        else if (type == 60) {
            bounds[0] = posX - 4608;
            bounds[1] = posY - 2560;
            bounds[2] = bounds[0] + 9216;
            bounds[3] = bounds[1] + 7936;
        }
        else if (type == 63) {
            bounds[0] = posX - 768;
            bounds[1] = posY - 640;
            bounds[2] = bounds[0] + 1536;
            bounds[3] = bounds[1] + 3072;
        }
        else if (type == 62) {
            bounds[0] = posX - 2048;
            bounds[1] = posY - 1536;
            bounds[2] = bounds[0] + 4096;
            bounds[3] = bounds[1] + 2304;
        }
        else if (type == 81) {
            // params are in whole units; + binds tighter than <<, so right = (params[0] +
            // params[3]) << 8. For example, 4 and 6 give 2560.
            bounds[0] = params[0] << 8;
            bounds[1] = params[1] << 8;
            bounds[2] = params[0] + params[3] << 8;
            bounds[3] = params[1] + params[4] << 8;
        }
        else if (type == 28 || type == 22) {
            this.setFrameBounds();
            // A zero bottom edge means the frame gave no box, so the generic box is used instead.
            if (bounds[3] == 0) {
                bounds = super.getBounds();
            }
        }
        else if (type == 9 || type == 76) {
            this.setFrameBounds();
        }
        else if (type == 72) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (params[3] << 8);
            bounds[3] = posY + (params[4] << 8);
        }
        else if (type == 25 && (state == 375 || state == 377)) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = 0;
            bounds[3] = 0;
        }
        else {
            bounds = super.getBounds();
            if (type == 28) {
                final int[] bounds12 = bounds;
                final int n11 = 3;
                bounds12[n11] -= 128;
            }
            else if (type == 59) {
                final int[] bounds13 = bounds;
                final int n12 = 3;
                bounds13[n12] += 1536;
            }
        }
        return bounds;
    }
    
    final void setFrameBounds() {
        if (this.bounds == null) {
            this.bounds = new int[4];
        }
        if (this.sprite != null && this.sprite.partOffsets != null) {
            final int frame = this.sprite.getEntryImageIndex(this.animId, this.frameIndex);
            final int n = this.sprite.partOffsets[frame];
            final int n2 = this.sprite.partOffsets[frame + 1];
            // A frame with no parts gets an all-zero box. A missing sprite or partOffsets leaves
            // the old box in place.
            if (n2 - n < 1) {
                this.bounds[0] = 0;
                this.bounds[1] = 0;
                this.bounds[2] = 0;
                this.bounds[3] = 0;
            }
            else {
                // Each frame part is 4 bytes: signed x and y offsets, then unsigned width and
                // height (0..255), all scaled by 256.
                int n3 = n << 2;
                if ((flags & 0x1) == 0x0) {
                    this.bounds[0] = this.posX + (this.sprite.extraData[n3++] << 8);
                    this.bounds[1] = this.posY + (this.sprite.extraData[n3++] << 8);
                    this.bounds[2] = this.bounds[0] + ((this.sprite.extraData[n3++] & 0xFF) << 8);
                    this.bounds[3] = this.bounds[1] + ((this.sprite.extraData[n3] & 0xFF) << 8);
                }
                else {
                    // mirrored frame: the box is flipped around posX
                    this.bounds[0] = this.posX - (this.sprite.extraData[n3++] << 8) - (this.sprite.extraData[n3 + 1] << 8);
                    this.bounds[1] = this.posY + (this.sprite.extraData[n3++] << 8);
                    this.bounds[2] = this.bounds[0] + ((this.sprite.extraData[n3++] & 0xFF) << 8);
                    this.bounds[3] = this.bounds[1] + ((this.sprite.extraData[n3] & 0xFF) << 8);
                }
            }
        }
    }
    
    void setAltFrameBounds() {
        if (this.altBounds == null) {
            this.altBounds = new int[4];
        }
        if (this.sprite != null && this.sprite.partOffsets != null) {
            final int frame = this.sprite.getEntryImageIndex(this.animId, this.frameIndex);
            final int n = this.sprite.partOffsets[frame];
            final int n2 = this.sprite.partOffsets[frame + 1];
            if (n2 - n > 1) {
                // Uses the frame's second part, so at least two parts are needed. Otherwise the
                // box is zeroed.
                int n3 = n + 1 << 2;
                if ((flags & 0x1) == 0x0) {
                    this.altBounds[0] = this.posX + (this.sprite.extraData[n3++] << 8);
                    this.altBounds[1] = this.posY + (this.sprite.extraData[n3++] << 8);
                    this.altBounds[2] = this.altBounds[0] + ((this.sprite.extraData[n3++] & 0xFF) << 8);
                    this.altBounds[3] = this.altBounds[1] + ((this.sprite.extraData[n3] & 0xFF) << 8);
                }
                else {
                    this.altBounds[0] = this.posX - (this.sprite.extraData[n3++] << 8) - (this.sprite.extraData[n3 + 1] << 8);
                    this.altBounds[1] = this.posY + (this.sprite.extraData[n3++] << 8);
                    this.altBounds[2] = this.altBounds[0] + ((this.sprite.extraData[n3++] & 0xFF) << 8);
                    this.altBounds[3] = this.altBounds[1] + ((this.sprite.extraData[n3] & 0xFF) << 8);
                }
            }
            else {
                this.altBounds[0] = 0;
                this.altBounds[1] = 0;
                this.altBounds[2] = 0;
                this.altBounds[3] = 0;
            }
        }
    }
    
    final void faceTile(final int n, final int n2) {
        // Offsets are reduced to whole units before the angle is taken. The current animation is
        // then re-picked for the new heading.
        this.heading = World.arcTangentAngle(n - this.posX >> 8, n2 - this.posY >> 8);
        if (this.animIndex != -1) {
            updateFrame(this.pathValue(1));
        }
    }
    
    final void updateFacing() {
        if (this.animId == 198 || (this.animId >= 99 && this.animId <= 101)) {
            return;
        }
        if (this.animId == 38) {
            this.heading = 270;
        }
        // Triplet position sets the heading: 0 gives 270, 1 gives 0 or 180 from the mirror bit, 2
        // gives 90.
        if (this.animId % 3 == 0) {
            this.heading = 270;
        }
        else if (this.animId % 3 == 1) {
            if ((flags & 0x1) != 0x0) {
                this.heading = 180;
            }
            else {
                this.heading = 0;
            }
        }
        else if (this.animId % 3 == 2) {
            this.heading = 90;
        }
    }
    
    final void updateFrame(int n) {
        if (n < 0) {
            return;
        }
        // Remaps base animations: the player with an attachment shifts 6..12 by 99. A type 3 with
        // a parent maps 0..3 to 18..21 and 24 to 21.
        if (type == 1 && World.player.attachment != null) {
            if (n >= 6 && n <= 12) {
                n += 99;
            }
        }
        else if (type == 3 && this.parent != null && this.nextAction != 126) {
            if (n >= 0 && n <= 3) {
                n += 18;
            }
            else if (n == 24) {
                n = 21;
            }
        }
        else if (type == 8 && params[8] == 15) {
            if (this.parent != null && n >= 0 && n <= 3) {
                n += 12;
            }
        }
        else if (type == 44 && params[5] == 0 && (params[3] == 53 || params[3] == 50 || params[3] == 56)) {
            // For example, params[3] = 53 shifts the base by 47.
            n += params[3] - 6;
        }
        // Picks from a triplet by heading: n for 225..315, n+2 for 45..135, n+1 sideways. Bit 0x1
        // marks the mirrored side for 136..224. A negative heading such as the initial -1 falls
        // into the n+1 case.
        final int n2 = this.heading % 360;
        if (this.sprite == World.sprites[0] && n < 186) {
            if (n2 > 135 && n2 < 225) {
                this.setAnimation(n + 1);
                flags |= 0x1;
            }
            else if (n2 >= 45 && n2 <= 135) {
                this.setAnimation(n + 2);
                flags &= 0xFFFFFFFE;
            }
            else if (n2 >= 225 && n2 <= 315) {
                this.setAnimation(n);
                flags &= 0xFFFFFFFE;
            }
            else if (n2 > 315 || n2 < 45) {
                this.setAnimation(n + 1);
                flags &= 0xFFFFFFFE;
            }
        }
        else if (this.sprite == World.sprites[0] && (n == 237 || n == 238)) {
            if (n2 > 135 && n2 < 225) {
                this.setAnimation(n + 1);
                flags |= 0x1;
                flags &= 0xFFFFFFFD;
            }
            else if (n2 >= 45 && n2 <= 135) {
                this.setAnimation(n);
                flags &= 0xFFFFFFFE;
                flags |= 0x2;
            }
            else if (n2 >= 225 && n2 <= 315) {
                this.setAnimation(n);
                flags &= 0xFFFFFFFE;
                flags &= 0xFFFFFFFD;
            }
            else if (n2 > 315 || n2 < 45) {
                this.setAnimation(n + 1);
                flags &= 0xFFFFFFFE;
                flags &= 0xFFFFFFFD;
            }
        }
        else if ((this.sprite == World.sprites[17] && n < 24) || (this.sprite == World.sprites[28] && n < 33) || this.sprite == World.sprites[27] || this.sprite == World.sprites[3] || (this.sprite == World.sprites[21] && n < 12) || (this.sprite == World.sprites[2] && n < 27) || (this.sprite == World.sprites[26] && n < 24)) {
            if (n2 > 135 && n2 < 225) {
                this.setAnimation(n + 1);
                flags |= 0x1;
            }
            else if (n2 >= 45 && n2 <= 135) {
                this.setAnimation(n + 2);
                flags &= 0xFFFFFFFE;
            }
            else if (n2 >= 225 && n2 <= 315) {
                this.setAnimation(n);
                flags &= 0xFFFFFFFE;
            }
            else if (n2 > 315 || n2 < 45) {
                this.setAnimation(n + 1);
                flags &= 0xFFFFFFFE;
            }
        }
        else if ((this.sprite == World.sprites[26] && n >= 44) || this.sprite == World.sprites[36] || (this.sprite == World.sprites[0] && n >= 239 && n <= 244)) {
            // Branch order matters: 136..145 takes the mirrored n case before the n+1 case.
            // Headings from 181 up, and negative ones, leave the animation unchanged.
            if (n2 >= 0 && n2 < 45) {
                this.setAnimation(n);
                flags &= 0xFFFFFFFE;
            }
            else if (n2 > 135 && n2 <= 180) {
                this.setAnimation(n);
                flags |= 0x1;
            }
            else if (n2 >= 45 && n2 < 75) {
                this.setAnimation(n + 1);
                flags &= 0xFFFFFFFE;
            }
            else if (n2 > 115 && n2 < 145) {
                this.setAnimation(n + 1);
                flags |= 0x1;
            }
            else {
                if (n2 < 75 || n2 > 115) {
                    return;
                }
                this.setAnimation(n + 2);
            }
        }
        else if ((this.sprite == World.sprites[29] && n < 12) || this.sprite == World.sprites[34] || this.sprite == World.sprites[42]) {
            if (n2 > 135 && n2 < 225) {
                this.setAnimation(n + 1);
                flags |= 0x1;
            }
            else if (n2 >= 45 && n2 <= 135) {
                this.setAnimation(n + 2);
                flags &= 0xFFFFFFFE;
            }
            else if (n2 >= 225 && n2 <= 315) {
                this.setAnimation(n);
                flags &= 0xFFFFFFFE;
            }
            else if (n2 > 315 || n2 < 45) {
                this.setAnimation(n + 1);
                flags &= 0xFFFFFFFE;
            }
        }
        else if (this.sprite == World.sprites[24] && n < 12) {
            // Only two frames: bit 0x1 for 91..269, n above 180 and n+1 otherwise.
            if (n2 > 90 && n2 < 270) {
                flags |= 0x1;
            }
            else {
                flags &= 0xFFFFFFFE;
            }
            if (n2 > 180) {
                this.setAnimation(n);
            }
            else {
                this.setAnimation(n + 1);
            }
        }
        else {
            // Mirroring only changes at exactly 0 or 180. Any other heading keeps the current
            // flag.
            if (n2 == 180) {
                flags |= 0x1;
            }
            else if (n2 == 0) {
                flags &= 0xFFFFFFFE;
            }
            this.setAnimation(n);
        }
    }
    
    public final void setTarget(final int targetX, final int targetY, final int tag) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.tag = tag;
    }
    
    /**
     * Snaps to the dominant axis. Ties and a zero offset fall to the horizontal case, so the same
     * spot gives 180.
     */
    public final void aimAt(final int n, final int n2) {
        final int n3 = n - this.posX;
        final int n4 = n2 - this.posY;
        if (Math.abs(n3) < Math.abs(n4)) {
            if (n4 > 0) {
                this.heading = 90;
            }
            else {
                this.heading = 270;
            }
        }
        else if (n3 > 0) {
            this.heading = 0;
        }
        else {
            this.heading = 180;
        }
    }
    
    public final short[] findStats() {
        short n = 0;
        if (this.type == 47) {
            n = this.params[9];
        }
        else if (this.type == 10 && this.params != null) {
            n = this.params[9];
        }
        else if (this.type == 54) {
            n = this.params[8];
        }
        else if (this.type == 58) {
            n = this.params[8];
        }
        else if (this.type == 54) {
            n = this.params[8];
        }
        // First row whose entries 0 and 1 match type and key wins. Row 0 is the fallback when
        // nothing matches.
        for (int i = 0; i < Actor.animTable.length; ++i) {
            if (this.type == Actor.animTable[i][0] && n == Actor.animTable[i][1]) {
                return Actor.animTable[i];
            }
        }
        return Actor.animTable[0];
    }
    
    public final short[] scaleStats(final short[] array) {
        // Works on a copy, so the shared row in colorTable keeps its values.
        final short[] array2 = new short[array.length];
        System.arraycopy(array, 0, array2, 0, array.length);
        final short[] stats = this.findStats();
        // Each column is scaled by the matching row entry in 1/256 steps with rounding, e.g. 100
        // at 384 gives (38400 + 128) >> 8 = 150. The result is cast back to short.
        array2[6] = (short)(int)(array2[6] * stats[3] + 128L >> 8);
        array2[2] = (short)(int)(array2[2] * stats[4] + 128L >> 8);
        array2[3] = (short)(int)(array2[3] * stats[5] + 128L >> 8);
        array2[4] = (short)(int)(array2[4] * stats[6] + 128L >> 8);
        array2[7] = (short)(int)(array2[7] * stats[7] + 128L >> 8);
        array2[12] = (short)(int)(array2[12] * stats[8] + 128L >> 8);
        // The player's columns 2 to 4 come from variables 203 to 205, replacing the scaled values.
        if (this.type == 1) {
            array2[2] = (short)World.variables[203];
            array2[3] = (short)World.variables[204];
            array2[4] = (short)World.variables[205];
        }
        if ((flags & 0x8000) != 0x0) {
            array2[2] = (short)(array2[2] * 3 / 2);
            array2[3] = (short)(array2[3] * 3 / 2);
            array2[4] = (short)(array2[4] * 3 / 2);
            array2[7] = (short)(array2[7] * 3 / 2);
            array2[12] = (short)(array2[12] * 3 / 2);
        }
        else if (World.phase == 15) {
            final int n = World.variables[15] + 1;
            array2[6] = (short)((array2[6] * n + array2[6]) / 2);
            array2[7] = (short)(array2[7] * n);
        }
        // Column 3 is a divisor in calculateDamage, so it is kept at least 1.
        if (array2[3] == 0) {
            array2[3] = 1;
        }
        return array2;
    }
    
    public final int getAttackPower() {
        int n = 0;
        int n2 = 7;
        if (this instanceof Unit) {
            n = ((Unit)this).level;
        }
        else {
            n = World.player.level;
            n2 = 1;
        }
        // Units read column 7 at their own level. Other actors read column 1 at the player's
        // level. The value is read as unsigned and is at least 1.
        return Math.max(1, this.scaleStats(Actor.colorTable[n])[n2] & 0xFFFF);
    }
    
    public final int calculateDamage(Actor actor, final int n) {
        if (n == 0) {
            return 0;
        }
        // Hits from type 20, 300 and 11 are charged to their parent, so the owner's level and
        // stats are used.
        if (actor.type == 20 && actor.parent != null) {
            actor = actor.parent;
        }
        if (actor.type == 300 && actor.parent != null && actor.parent instanceof Unit) {
            actor = actor.parent;
        }
        if (actor.type == 11 && actor.parent != null && actor.parent instanceof Unit) {
            actor = actor.parent;
        }
        Unit unit = null;
        if (this instanceof Unit) {
            unit = (Unit)this;
        }
        else if (this.type == 8 || this.type == 3) {
            unit = World.player;
        }
        // With no defending unit, the raw amount passes through unscaled and no message is set.
        if (unit == null) {
            return n;
        }
        if (actor instanceof Unit) {
            final Unit unit2 = (Unit)actor;
            final short[] scaleStats = unit2.scaleStats(Actor.colorTable[unit2.level]);
            short n2;
            if (actor.type == 1) {
                n2 = scaleStats[9];
                // Weapon level 5 doubles column 2 and halves column 3; level 7 doubles column 4.
                // The same changes apply on the defending side below.
                if (Player.weaponId != -1) {
                    if (Player.weaponLevel == 5) {
                        scaleStats[2] <<= 1;
                        scaleStats[3] /= 2;
                    }
                    else if (Player.weaponLevel == 7) {
                        scaleStats[4] <<= 1;
                    }
                }
            }
            else {
                n2 = scaleStats[6];
            }
            final short[] scaleStats2 = unit.scaleStats(Actor.colorTable[unit.level]);
            if (unit.type == 1 && Player.weaponId != -1) {
                if (Player.weaponLevel == 5) {
                    scaleStats2[2] <<= 1;
                    scaleStats2[3] /= 2;
                }
                else if (Player.weaponLevel == 7) {
                    scaleStats2[4] <<= 1;
                }
            }
            // Damage is fixed point with 8 fractional bits: raw amount times attacker column 2
            // times the attacker's power column, divided by defender column 3 with rounding. The
            // shift by 8 further down turns it back into whole points.
            final int n3 = (int)(((long)n * scaleStats[2] * n2 + scaleStats2[3] / 2) / scaleStats2[3]);
            final int randomInRange = World.randomInRange(1, 100);
            // miss and double-damage chances, each kept within 0..75 percent
            final int n4 = Math.max(5 + ((scaleStats2[4] - scaleStats[4] << 8) * 5 / scaleStats[4] + 128 >> 8), 0);
            // Double chance is 5 plus 5 times attacker over defender in column 4; equal values
            // give 10.
            final int n5 = Math.max(5 + ((scaleStats[4] << 8) * 5 / scaleStats2[4] + 128 >> 8), 0);
            // One roll serves both checks: a low roll misses and a high roll doubles. Bit 0x40000
            // of the raw damage turns the miss off.
            if (randomInRange <= Math.min(n4, 75) && (n3 & 0x40000) == 0x0) {
                Actor.message = World.getString(1159);
                return 0;
            }
            int n6 = n3;
            if (randomInRange >= 100 - Math.min(n5, 75)) {
                n6 <<= 1;
            }
            // Spreads the result over 90 to 110 percent, rounded, then drops the 8 fractional
            // bits. A nonzero hit never deals less than 1.
            int n7 = World.randomInRange((n6 * 90 + 50) / 100, (n6 * 110 + 50) / 100) >> 8;
            if (n7 == 0) {
                n7 = 1;
            }
            if (randomInRange >= 100 - Math.min(n5, 75)) {
                Actor.message = "" + -n7 + " " + World.getString(1158);
            }
            else {
                Actor.message = Integer.toString(-n7);
            }
            return n7;
        }
        // Attackers that are not units get neither a miss nor a double. They deal 90 to 110
        // percent of column 6 at the player's level.
        final short n8 = Actor.colorTable[World.player.level][6];
        final int randomInRange2 = World.randomInRange((n8 * 90 + 50) / 100, (n8 * 110 + 50) / 100);
        Actor.message = Integer.toString(-randomInRange2);
        return randomInRange2;
    }
    
    static Actor createChild(final Actor parent, final int n, final int n2, final int n3) {
        final Actor actor = (Actor)World.createEntity(300, 11, n, n2);
        actor.parent = parent;
        // Bit 0x100 is always set on the stored id.
        actor.targetId = (n3 | 0x100);
        return actor;
    }
    
    static void spawnEffect(final Actor parent, final int n, final int n2, final int s) {
        final Actor actor = (Actor)World.createEntity(57, 0, n, n2);
        // Sits 3200 above the parent. updateFrame(237) picks 237 or 238 and the mirror bits from
        // the given heading.
        actor.height = parent.height + 3200;
        actor.heading = s;
        actor.flags |= 0x10;
        actor.parent = parent;
        actor.updateFrame(237);
    }
    
    private void setType(final int state) {
        // Event 18 carries the old state and fires only on a real change. Event 10 fires with the
        // new state before it is stored.
        if (this.state != state) {
            handleEvent(this, 18, 0, 0, this.state);
        }
        int state2 = state;
        if (this.type == 1 && state2 == 0 && ((Player)this).attachment != null) {
            state2 = 128;
        }
        if (this.type == 7 || this.type == 54 || this.type == 56 || this.type == 47 || this.type == 36 || this.type == 43) {
            // These types keep their running timer when entering the listed states. Every other
            // change restarts it.
            if ((this.type != 36 || this.state != 5) && state2 != 5 && state2 != 102 && state2 != 193 && state2 != 146 && state2 != 135) {
                this.spawnTick = World.tickCount2;
            }
        }
        else {
            this.spawnTick = World.tickCount2;
        }
        // A queued nextAction overrides the requested state.
        if (this.nextAction != -1) {
            state2 = this.nextAction;
        }
        this.animIndex = this.findPathEntry(state2);
        if (this.animIndex != -1) {
            this.speed = this.pathValue(3);
            // Duration 32767 means open-ended; limit is set to 768 in that case.
            if (this.pathValue(2) == 32767) {
                this.limit = 768;
            }
        }
        else {
            this.speed = 0;
        }
        handleEvent(this, 10, 0, 0, state2);
        this.state = state2;
        if (this.state == 6) {
            World.runScript(this.index2, 2, this);
        }
    }
    
    public final void updateState() {
        boolean b = false;
        // Age advances 83 per tick, e.g. 12 ticks give 996. It is compared against the path's
        // duration (value 2).
        Actor.age = (World.tickCount2 - this.spawnTick) * 83;
        if (this.animIndex != -1 && this.pathValue(2) != 0) {
            if (Actor.age >= this.pathValue(2)) {
                b = true;
            }
            else if (this.pathValue(2) == 32767 && this.speed == 0) {
                b = true;
            }
        }
        else if ((flags & 0x10000000) != 0x0) {
            b = true;
        }
        // nextAction takes precedence over the path's follow-up (value 4).
        if (b && this.nextAction != -1) {
            this.updateAction(this.nextAction);
            // Age is recomputed so it reflects any spawnTick change made by the switch.
            Actor.age = (World.tickCount2 - this.spawnTick) * 83;
            return;
        }
        if (b && this.animIndex != -1 && this.pathValue(4) != -1) {
            this.updateAction(this.pathValue(4));
            Actor.age = (World.tickCount2 - this.spawnTick) * 83;
        }
    }
    
    static {
        cornerTable = new byte[][] { { 0, 2, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 0, 0 }, { 1, 2, 0, 0 } };
    }
}
