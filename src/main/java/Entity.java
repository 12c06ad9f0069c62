/*
 * Models one game-world object and runs its per-frame behaviour. Positions are stored at 256 units
 * per pixel, so `posX >> 8` is a pixel and `<< 8` converts back. `render` may reposition a type 23
 * pointer or set a palette override in `Frame.groupPalettes`; `drawEntity` then draws a shadow,
 * the sprite and the foreground tiles in front, and clears the override. `update` runs only while
 * flag 0x10000 is set and dispatches on `type` to zone, spawner, teleport and save behaviours.
 * `activate`, `deactivate` and `onMessage` keep the flags, `GameWorld.activeEntities` and messages
 * 6, 7 and 8 in step, and `writeState`/`readState` save and restore a fixed record per entity.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Flag bits used here: 0x10000 active, 0x20000 removed, 0x80000000 spawned copy (skipped by save,
 * deleted on removal), 0x10000000 animation wrapped, 0x20000000 a per-type latch, 0x2000 redraw
 * foreground tiles, 0x10 collider, and `flags & 7` is passed to the sprite as draw flags.
 * `tmpBounds` is one scratch box shared by every instance, so its contents only hold until the
 * next fill.
 */
class Entity {
    
    /** Entity index in the entities list. */
    int index;
    
    /** Entity position in the game world. */
    int posX, posY;
    
    /** Entity height above the ground. */
    int height;
    
    /** Entity flags. */
    int flags;
    
    /** Entity sprite. */
    Frame sprite;
    
    /** Entity animation ID. */
    int animId;
    
    /** Entity animation frame index. */
    int frameIndex;
    
    /** Entity animation frame timer. */
    int frameTimer;
    
    /** Entity bounding rectangle. Values are: xMin, yMin, xMax, yMax */
    int[] bounds;
    
    /** Temporary bound array */
    static int[] tmpBounds = new int[4];

    /** Entity parameters. */
    short[] params;
    
    /** Entity type. */
    int type;
    
    /** Entity target entity ID. */
    public int targetId;
    
    /** Key masks checked by prompt zones, indexed by the zone's key parameter */
    private static short[] keyMasks = {1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
    
    /** This method is called to change entity animation */
    final void setAnimation(int animation_id) {
        // Clears the animation-ended bit 0x10000000 that `advanceAnimation` sets, on every call,
        // even when the id is rejected or unchanged.
        flags &= 0xefffffff;
        // A negative id is ignored; when the sprite has an entry index the id must be below its
        // length, but with no sprite or no index any non-negative id is stored.
        if (animation_id >= 0 && (sprite == null || sprite.entryIndex == null || animation_id < sprite.entryIndex.length)) {
            // Passing the current id again keeps the frame and timer, so calling this every frame
            // does not restart the animation; a change also sets `frameTimer` to 0, which leaves
            // the negative self-playing mode.
            if (animation_id != animId) {
                animId = animation_id;
                frameIndex = 0;
                frameTimer = 0;
            }
        }
    }
    
    /** This method is called to draw the entity */
    public void render(Graphics graphics) {
        // Type 23 with `params[4] == 1` is a pointer that moves itself each draw; other type 23
        // entities skip straight to `drawEntity` without a palette override.
        if (type == 23) {
            if (params[4] == 1) {
                int target;
                // Precedence makes this `(targetId >= 0 && item not active) || actionType == 14`;
                // either case draws nothing this frame.
                if ((target = this.targetId) >= 0 && !GameWorld.isActiveItem(target) || GameWorld.actionType == 14) {
                    return;
                }
                
                /* The cursor follows either an entity or a fixed position */
                short camera_cursor_entity = params[6];
                Entity camera_cursor = null;
                int camera_cursor_x;
                int camera_cursor_y;
                // A positive `params[6]` makes the pointer follow that entity; otherwise it points
                // at the fixed pixel position in `params[7]` and `params[8]`.
                if (camera_cursor_entity > 0) {
                    (camera_cursor = GameWorld.findEntity(camera_cursor_entity)).getAdjustedBounds();
                    camera_cursor_x = camera_cursor.posX >> 8;
                    // The shift applies to the whole difference, giving the pixel row of the
                    // entity's raised box top; for example posY 25600, height 0 and a box 4096
                    // tall give (25600 - 4096) >> 8 = 84.
                    camera_cursor_y = camera_cursor.posY - camera_cursor.height - (tmpBounds[3] - tmpBounds[1]) >> 8;
                } else {
                    camera_cursor_x = params[7];
                    camera_cursor_y = params[8];
                }
                
                /* Screen center */
                int screenCenterX = GameWorld.cameraX + 64;
                int screenCenterY = GameWorld.cameraY + 60 - 5;
                
                int markerX = camera_cursor_x;
                int markerY = camera_cursor_y;
                int markerAngle = 0;
                int drawmode;
                
                /* check if cursor is on screen */
                if (containsPoint(camera_cursor_x << 8, camera_cursor_y << 8, GameWorld.bounds)) {
                    // An on-screen actor of type 8 with a non-zero count hides the marker for
                    // this frame.
                    if (camera_cursor != null && camera_cursor.type == 8 && ((Actor) camera_cursor).count != 0) {
                        return;
                    }
                    // `params[9]` of 1 or 2 selects the four-way arrow set (animations 8 to 11)
                    // instead of the pointer animations.
                    if (params[9] != 1 && params[9] != 2) {
                        if (camera_cursor != null) {
                            // When following an entity on screen, animation 31 is shown centred
                            // over the entity's box for entry `params[3]`, frame 0, two pixels
                            // above its top.
                            setAnimation(31);
                            int[] cursorBounds;
                            if (camera_cursor.sprite == null) {
                                cursorBounds = camera_cursor.bounds;
                            } else {
                                camera_cursor.sprite.fillEntryBounds(tmpBounds, camera_cursor.params[3], 0,
                                        camera_cursor.posX, camera_cursor.posY, camera_cursor.flags, 0, 0);
                                cursorBounds = tmpBounds;
                            }
                            // The box centre is averaged in 256-scale units before converting to
                            // pixels.
                            markerX = (cursorBounds[0] + cursorBounds[2]) / 2 >> 8;
                            markerY = (cursorBounds[1] >> 8) - 2;
                        } else {
                            // A fixed position on screen shows the animation named in `params[3]`
                            // at the point itself.
                            setAnimation(params[3]);
                        }
                        // A negative draw mode skips the direction animation step below, keeping
                        // the animation just chosen.
                        drawmode = -1;
                    } else {
                        /* Angle between the cursor and the player, snapped to 0 or 180 */
                        Entity player = GameWorld.player;
                        // Integer division snaps the angle: 0 to 179 gives 0 and 180 to 359 gives
                        // 180, so an angle of 270 becomes 1 * 180 = 180.
                        markerAngle = GameWorld.angleOf(camera_cursor_x - (player.posX >> 8),
                                camera_cursor_y - (player.posY - player.height >> 8)) / 180 * 180;
                        drawmode = 0;
                    }
                } else {
                    /* Cursor outside of the view - pin the marker to the screen edge */
                    int check_x = camera_cursor_x - screenCenterX;
                    int check_y = camera_cursor_y - screenCenterY;
                    markerAngle = GameWorld.angleOf(check_x, check_y);
                    drawmode = 0;
                    if (markerAngle <= 315 && markerAngle >= 45) {
                        if (markerAngle > 225) {
                            markerY = GameWorld.bounds[1] >> 8;
                            // Similar triangles place the pointer where the centre-to-target line
                            // meets the edge, kept 2 pixels inside the view; with camera 0, dx 30
                            // and dy -110, the top edge at y 0 gives x = 64 + (-55 * 30) / -110 =
                            // 79.
                            markerX = GameWorld.clamp(screenCenterX + (markerY - screenCenterY) * check_x / check_y,
                                    GameWorld.cameraX + 2, GameWorld.cameraX + 128 - 2);
                        } else if (markerAngle > 135) {
                            markerX = GameWorld.bounds[0] >> 8;
                            // Same projection along the left edge, solving for y from the
                            // horizontal distance and clamped 2 pixels inside the view height.
                            markerY = GameWorld.clamp(screenCenterY + (markerX - screenCenterX) * check_y / check_x,
                                    GameWorld.cameraY + 2, GameWorld.cameraY + 120 - 2);
                        } else {
                            markerY = GameWorld.bounds[3] >> 8;
                            markerX = GameWorld.clamp(screenCenterX + (markerY - screenCenterY) * check_x / check_y,
                                    GameWorld.cameraX + 2, GameWorld.cameraX + 128 - 2);
                            
                            /* Keep clear of the bars at the bottom of the screen */
                            if (GameWorld.softkeyListId != -1) {
                                // Each bar at the bottom that is shown lifts the pointer another
                                // 11 pixels.
                                markerY -= 11;
                            }
                            if (GameWorld.promptListId != -1) {
                                markerY -= 11;
                            }
                        }
                    } else {
                        markerX = GameWorld.bounds[2] >> 8;
                        // Right edge case, projected like the left edge but from
                        // `GameWorld.bounds[2]`.
                        markerY = GameWorld.clamp(screenCenterY + (markerX - screenCenterX) * check_y / check_x,
                                GameWorld.cameraY + 2, GameWorld.cameraY + 120 - 2);
                    }
                }
                
                if (params[9] != 1 && params[9] != 2) {
                    if (drawmode >= 0) {
                        /* One of eight directions */
                        int direction = (markerAngle + 23) % 360 / 45;
                        // Pointers whose base animation in `params[3]` is 55 or more use the set
                        // 55 to 62, the rest use 45 to 52.
                        if (params[3] >= 55) {
                            setAnimation(55 + direction);
                        } else {
                            setAnimation(45 + direction);
                        }
                        // With `targetId` 36 a text label from string 145 is drawn next to the
                        // arrow, shifted back against the arrow direction using `sinCos` values
                        // scaled by 20 and then divided by 256.
                        if (this.targetId == 36) {
                            int wordAngle = direction * 45;
                            int wordX = markerX - (6 + 20 * GameWorld.sinCos(wordAngle, false) >> 8);
                            int wordY = markerY - (20 * GameWorld.sinCos(wordAngle, true) >> 8);
                            // The anchor passed to `drawText` depends on the direction: 17 for
                            // straight 90 or 270, 20 for angles strictly between 90 and 270, and
                            // 24 for the rest.
                            int wordAnchor = 24;
                            if (wordAngle != 90 && wordAngle != 270) {
                                if (wordAngle > 90 && wordAngle < 270) {
                                    wordAnchor = 20;
                                }
                            } else {
                                wordAnchor = 17;
                            }
                            // Directions strictly between 0 and 180 lift the label 9 pixels.
                            if (wordAngle > 0 && wordAngle < 180) {
                                wordY -= 9;
                            }
                            String interactive;
                            int wordSpace;
                            // A string with a space is drawn on two lines.
                            if ((wordSpace = (interactive = GameWorld.getString(145)).indexOf(" ")) != -1) {
                                GameWorld.drawText(graphics, interactive.substring(0, wordSpace), wordX, wordY, wordAnchor, 0, 0);
                                GameWorld.drawText(graphics, interactive.substring(wordSpace + 1), wordX + 10, wordY + 9, wordAnchor, 0, 0);
                            } else {
                                // A single word is drawn one pixel lower than the first line of a
                                // split label.
                                GameWorld.drawText(graphics, interactive, wordX, wordY + 9 - 8, wordAnchor, 0, 0);
                            }
                        }
                    }
                } else if (drawmode >= 0) {
                    // Arrow style: adding 45 and dividing by 90 gives one of four directions, so
                    // angle 180 gives 225 / 90 = 2 and animation 10.
                    setAnimation(8 + (markerAngle + 45) % 360 / 90);
                }
                // The frame is advanced here rather than in `update`, and `setPosition` converts
                // the pixel result back to 256-scale units and refreshes `bounds`.
                advanceAnimation();
                setPosition(markerX << 8, markerY << 8);
            }
        } else if (sprite.spriteId == 26) {
            /* Set the draw override for some sprites */
            Frame.groupPalettes = Unit.sprite26GroupPalettes[3];
        } else if (sprite.spriteId == 3) {
            // The chosen palette entry stays in `Frame.groupPalettes` while `drawEntity` draws,
            // and is set back to null at its end.
            Frame.groupPalettes = Unit.sprite3GroupPalettes[2];
        } else if (sprite.spriteId == 2) {
            Frame.groupPalettes = Unit.sprite2GroupPalettes[1];
        } else if (sprite.spriteId == 40) {
            Frame.groupPalettes = Actor.sprite40GroupPalettes[2];
        } else if (sprite.spriteId == 0) {
            Frame.groupPalettes = Actor.sprite0GroupPalettes[0];
        }
        
        /* Draw the entity */
        drawEntity(graphics);
    }
    
    /**
     * Loops animation `anim` of a shared sprite in step with the global tick counter, drawn at the
     * entity's pixel x and its raised y plus `y`.
     */
    final void drawOverlayAnimation(Graphics graphics, int sprite_id, int anim, int x, int y) {
        // The modulo restarts the animation every `getEntryCount` ticks; with 4 frames, tick 10
        // shows frame 2.
        int frame_id = GameWorld.gameTicks % GameWorld.sprites[sprite_id].getEntryCount(anim);
        
        GameWorld.sprites[sprite_id].drawEntry(graphics, anim, frame_id, posX >> 8, (posY - height >> 8) + y, 0, 0, 0);
    }
    
    /**
     * Draws in a fixed order: shadow, foreground tiles over the shadow, the sprite raised by
     * `height`, foreground tiles over the sprite, then the palette override is cleared.
     */
    protected final void drawEntity(Graphics graphics) {
        if (sprite == null) {
            return;
        }
        Actor actor;
        // An actor whose current path entry has -4 in slot 1 is not drawn at all.
        if (this instanceof Actor && (actor = (Actor) this).sequenceEntry != -1 && actor.entryValue(1) == -4) {
            return;
        }

        // Pixel position of the entity's ground point; the sprite itself is later raised by
        // `height`.
        int gfx_x = posX >> 8;
        int gfx_y = posY >> 8;

        // A shadow is drawn for sprite 0 unless certain animations, type 57 or certain player
        // states are active, for sprite 28 unless animation 37, for sprite 12 only in animation
        // 61, and always for the other listed sprite ids.
        if (sprite.spriteId == 0 && animId != 192 && animId != 200 && animId != 201 && animId != 190 && animId != 191
                && type != 57 && GameWorld.player.state != 112 && GameWorld.player.state != 241
                && GameWorld.player.state != 242 && GameWorld.player.state != 243 && GameWorld.player.state != 245
                || sprite.spriteId == 28 && animId != 37
                || sprite.spriteId == 3 || sprite.spriteId == 2 || sprite.spriteId == 21 || sprite.spriteId == 25
                || sprite.spriteId == 22 || sprite.spriteId == 26 || sprite.spriteId == 42 || sprite.spriteId == 27
                || sprite.spriteId == 12 && animId == 61 || sprite.spriteId == 17) {
            /*
             * Draw the shadow here
             */
            Frame spr = GameWorld.sprites[15];
            // This picks the shadow size from the animation of sprite 15: animation 1 for sprites 3,
            // 22 and 42, animation 0 for sprite 25, animation 6 for sprite 12, and animation 2
            // otherwise.
            int shadowAnim = sprite.spriteId != 3 && sprite.spriteId != 22 && sprite.spriteId != 42 ? 2 : 1;
            if (sprite.spriteId == 25) {
                shadowAnim = 0;
            } else if (sprite.spriteId == 12) {
                shadowAnim = 6;
            }
            
            /* Get current frame from the shadow sprite */
            int shadow_frame = spr.getEntryFrame(shadowAnim, 0);
            
            if (sprite.spriteId == 25) {
                spr.drawFrame(graphics, shadow_frame, gfx_x, gfx_y, 0);
            }
            
            // For sprite 0 the player's parent is tested, not this entity's; an entity carried
            // above the ground has its shadow drawn at the raised point.
            if (sprite.spriteId == 0 && GameWorld.player.parent != null
                    || sprite.spriteId == 28 && ((Actor) this).parent != null) {
                /* Standing on something above the ground - draw the shadow there */
                int shadowY = gfx_y - (height >> 8);
                int shadowTileId = GameWorld.getTileIndex(gfx_x, shadowY);
                // Only type 1 in state 104 is limited: its shadow is drawn only when the tile
                // under it has a non-negative value in map layer 0 or 1.
                if (type != 1 || ((Actor) this).state != 104 || shadowTileId >= 0
                        && (GameWorld.mapLayers[0][shadowTileId] >= 0 || GameWorld.mapLayers[1][shadowTileId] >= 0)) {
                    spr.drawFrame(graphics, shadow_frame, gfx_x, shadowY, 0);
                }
            } else {
                spr.drawFrame(graphics, shadow_frame, gfx_x, gfx_y, 0);
            }
            
            Actor player;
            // A type 1 entity without flag 0x40000000 in state 138 gets an extra looping animation
            // from sprite 11, drawn at its raised position with its own draw flags.
            if (type == 1 && ((player = (Player) this).flags & 0x40000000) == 0 && player.state == 138) {
                int shadow_flip = 0;
                // Sequences 27 to 29 face 270, 0 or 180 (mirrored by flags), and 90.
                if ((player.heading == 0) || (player.heading == 180)) {
                    shadow_flip = 1;
                } else if (player.heading == 90) {
                    shadow_flip = 2;
                }
                
                GameWorld.sprites[11].drawEntry(graphics, 27 + shadow_flip,
                        GameWorld.gameTicks % GameWorld.sprites[11].getEntryCount(27 + shadow_flip),
                        gfx_x, gfx_y - (height >> 8), flags, 0, 0);
            }
            
            /*
             * Redraw the tiles in front of the shadow
             */
            if ((type != 1 || height == 0) && (flags & 0x2000) != 0) {
                spr.fillBoundsAt(tmpBounds, shadow_frame, posX, posY, 0, 0, 0);
                // With `false`, only tiles of the listed front types are redrawn over the shadow;
                // tiles below the feet are not.
                drawTileOverlay(graphics, false);
            }
        }
        
        /*
         * Draw the entity - at correct location
         */
        gfx_y = gfx_y - (height >> 8);
        // A negative frameTimer means the sprite plays on its own: the single module animId if it is
        // not negative, or the single frame frameIndex otherwise.
        if (frameTimer >= 0) {
            sprite.drawEntry(graphics, animId, frameIndex, gfx_x, gfx_y, flags & 7, 0, 0);
        } else if (animId >= 0) {
            sprite.drawModule(graphics, animId, gfx_x, gfx_y, flags & 7);
        } else if (frameIndex >= 0) {
            sprite.drawFrame(graphics, frameIndex, gfx_x, gfx_y, flags & 7);
        }
        
        /*
         * Redraw the tiles in front of the entity
         */
        if ((flags & 0x2000) != 0) {
            getAdjustedBounds();
            drawTileOverlay(graphics, true);
        }
        
        /* Undo "override" change (done above in render() method) */
        Frame.groupPalettes = null;
    }

    /** Redraws the foreground tiles covering the area in tmpBounds */
    private void drawTileOverlay(Graphics graphics, boolean drawDepthInfo) {
        // While the player is in state 195 no foreground tiles are redrawn.
        if (GameWorld.player.state == 195) {
            return;
        }
        int x;
        // The box is widened to whole 8-pixel tiles: a minimum of 13 starts at 8, and a maximum of
        // 21 gives (21 + 8) - 29 % 8 = 24 as the end, so columns 8 and 16 are visited.
        int xStart = (x = tmpBounds[0] >> 8) - x % 8;
        int y;
        int yStart = (y = tmpBounds[1] >> 8) - y % 8;
        int xn;
        int xEnd = (xn = (tmpBounds[2] >> 8) + 8) - xn % 8;
        int yn;
        int yEnd = (yn = (tmpBounds[3] >> 8) + 8) - yn % 8;
        int yy;
        // Pixel row of the tile holding the entity's unraised feet, used to decide which tiles lie
        // in front of it.
        int baseY = (yy = posY >> 8) - yy % 8;
        for (int tx = xStart; tx < xEnd; tx += 8) {
            // Reset for each column; once set, every later tile in that column is drawn when
            // `drawDepthInfo` is true.
            boolean passedFeet = false;
            rows: for (int ty = yStart; ty < yEnd; ty += 8) {
                int tile_id;
                byte tileType = GameWorld.getRawTile(tile_id = GameWorld.getTileIndex(tx, ty));
                // A tile is considered when its index is above 0 and it is either past the feet in
                // depth mode or has type 17, 18, 19, 24 or 25.
                if (tile_id > 0 && (passedFeet && drawDepthInfo || tileType == 17 || tileType == 18 || tileType == 19 || tileType == 24 || tileType == 25)) {
                    // Types 17, 18 and 24 count as front tiles, and a tile past the feet counts as
                    // one too.
                    boolean frontTile = passedFeet || tileType == 17 || tileType == 24 || tileType == 18;
                    // A front tile above the feet is followed down its column: reaching type 0 to
                    // 15 stops the scan and draws the tile, any other type skips it, and a front
                    // stack reaching below `baseY` sets `passedFeet`.
                    if (!passedFeet && frontTile) {
                        /* Follow the front tiles downwards to see if they reach below the entity */
                        int below = ty;
                        int tile = tile_id;
                        while (true) {
                            below += 8;
                            byte belowType = GameWorld.getRawTile(tile);
                            if (belowType != 17 && belowType != 24 && belowType != 18) {
                                if (belowType >= 0 && belowType <= 15) {
                                    break;
                                }
                                continue rows;
                            }
                            // `below` runs one row ahead of the tile being read, so the stack
                            // counts as covering the feet once its next row lies past `baseY`.
                            if (below > baseY) {
                                passedFeet = true;
                                break;
                            }
                            // `mapCols` steps the tile index one row down the map.
                            tile += GameWorld.mapCols;
                        }
                    }
                    // Front tiles redraw layers 0 and 1; types 19 and 25 above the feet redraw
                    // only layer 1.
                    for (int i = frontTile ? 0 : 1; i < 2; i++) {
                        GameWorld.drawTile(graphics, i, tile_id, tx, ty);
                    }
                }
            }
        }
    }
    
    /**
     * Steps the timed animation by one tick; called once per frame by the owner, as `render` does
     * for pointers.
     */
    final void advanceAnimation() {
        /* Check if unit sprite is loaded */
        if (sprite == null) {
            return;
        }
        
        /* For animations with not time limit do nothing */
        if (frameTimer < 0) {
            return;
        }
        
        // entryData holds five bytes per frame; byte 1 of the current frame's record is its hold
        // time in ticks, read unsigned. The index is (entryIndex[animId] + frameIndex) * 5 + 1,
        // so frame 2 of an animation at offset 10 reads byte 61.
        int frameHold = sprite.entryData[((sprite.entryIndex[animId] + frameIndex) * 5) + 1] & 0xFF;
        
        /* If this animation holds frame forever, do nothing */
        if (frameHold == 0) {
            return;
        }
        
        /* Once the 'hold time' of a frame matches the timer updates the frame index */
        if (frameHold > ++frameTimer) {
            return;
        }
        
        /* Reset frame timer */
        frameTimer = 0;
        
        /* Increment frame index */
        ++frameIndex;
        
        // On wrap, bit 0x10000000 tells callers the animation finished a loop; it stays set until
        // `setAnimation` is called.
        if (frameIndex >= sprite.getEntryCount(animId)) {
            /* Flag the end of the animation */
            flags |= 0x10000000;
            
            /* Reset frame index to allow sprite to loop */
            frameIndex = 0;
        }
    }
    
    /**
     * Fills and returns the entity's own `bounds` array, allocated on first use; callers share
     * that array, and it keeps its previous values when no branch applies.
     */
    int[] getBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        try {
            if (sprite != null) /* Sprite-based collision bounds */ {
                // The three draw modes mirror `drawEntity`: a timed entry frame, a module when
                // `frameTimer` is negative, or a single frame.
                if (frameTimer >= 0) {
                    sprite.fillEntryBounds(bounds, animId, frameIndex, posX, posY, flags, 0, 0);
                } else if (animId >= 0) {
                    sprite.fillModuleBounds(bounds, animId, posX, posY);
                } else if (frameIndex >= 0) {
                    sprite.fillBoundsAt(bounds, frameIndex, posX, posY, flags, 0, 0);
                }
            } else if (type == 27 || type == 40 || type == 74 || type == 104 || type == 86 || type == 68 || type == 102) /* Size taken from params */ {
                bounds[0] = posX;
                bounds[1] = posY;
                // A width of 16 pixels becomes posX + 4096 in 256-scale units.
                bounds[2] = posX + (params[3] << 8);
                bounds[3] = posY + (params[4] << 8);
            }
        } catch (Exception e) {
            /* empty */
        }
        // Any exception while filling is swallowed and the array is returned as it stands.
        return bounds;
    }
    
    /**
     * Return the sprite bounds raised by the entity height, in the shared temporary array
     */
    final int[] getAdjustedBounds() {
        // Writes into the shared `tmpBounds`, so the result is overwritten by the next call on any
        // entity; without a sprite it returns null and leaves `tmpBounds` as it was.
        if (sprite != null) /* Sprite-based collision bounds */ {
            if (frameTimer >= 0) {
                sprite.fillEntryBounds(tmpBounds, animId, frameIndex, posX, posY, flags, 0, 0);
            } else if (animId >= 0) {
                sprite.fillModuleBounds(tmpBounds, animId, posX, posY);
            } else if (frameIndex >= 0) {
                sprite.fillBoundsAt(tmpBounds, frameIndex, posX, posY, flags, 0, 0);
            }
            
            /* Substract height from Y coordinates of the bound box to allow entities in air */
            tmpBounds[1] = (tmpBounds[1] - height);
            tmpBounds[3] = (tmpBounds[3] - height);
            return tmpBounds;
        }
        return null;
    }
    
    /** Check if two collision bounds intersect each other */
    static boolean intersects(int[] bounds1, int[] bounds2) {
        // Edges are inclusive, so boxes that only touch overlap: [0,0,10,10] and [10,5,20,15]
        // return true.
        if ((bounds1[0] > bounds2[2]) 
                || (bounds1[2] < bounds2[0])
                || (bounds1[1] > bounds2[3])
                || (bounds1[3] < bounds2[1])) {
            /* Collision bounds do not intersect */
            return false;
        }
        return true;
    }
    
    /** Check if bounds intersect another bounds */
    final boolean intersectsRect(int[] bounds2) {
        // Uses `bounds` as last filled by `getBounds` or `setPosition`; it is not recomputed here.
        if ((bounds[0] > bounds2[2]) 
                || (bounds[2] < bounds2[0])
                || (bounds[1] > bounds2[3])
                || (bounds[3] < bounds2[1])) {
            /* Collision bounds do not intersect */
            return false;
        }
        return true;
    }
    
    /** Check if the player position falls in the bounds */
    final boolean collidesWithPlayer() {
        // Tests the player's unraised 256-scale position against this entity's stored `bounds`,
        // edges included.
        return containsPoint(GameWorld.player.posX, GameWorld.player.posY, bounds);
    }

    static boolean containsPoint(int x, int y, int[] bounds) {
        // All four comparisons are inclusive, so a point on an edge counts as inside.
        return 
                (!(x < bounds[0])) && /* (x >= bounds[0]) */
                (!(x > bounds[2])) && /* (x <= bounds[2]) */
                (!(y < bounds[1])) && /* (y >= bounds[1]) */
                (!(y > bounds[3])); /* (y <= bounds[3]) */
    }
    
    /** Check if some coordinate falls in the box */
    final boolean containsPointInBounds(int x, int y) {
        return containsPoint(x, y, bounds);
    }

    /* Cohen-Sutherland region code of point x,y against the clip rectangle */
    private static int outcode(int x, int y, int xmin, int ymin, int xmax, int ymax) {
        // Bit 1 means below `ymax`, 2 above `ymin`, 4 right of `xmax`, 8 left of `xmin`; 0 means
        // inside or on the edge.
        int outcode = 0;

        if (y > ymax) {
            outcode = 1;
        }

        if (y < ymin) {
            outcode |= 2;
        }

        if (x > xmax) {
            outcode |= 4;
        }

        if (x < xmin) {
            outcode |= 8;
        }

        return outcode;
    }


    /**
     * Clips the segment to the box one endpoint at a time, until both ends are inside (true) or
     * both share an outside bit (false).
     */
    public static boolean segmentIntersectsRect(int x1, int y1, int x2, int y2, int[] bounds) {
        int xMin = bounds[0];
        int yMin = bounds[1];
        int xMax = bounds[2];
        int yMax = bounds[3];

        int tempx = 0;
        int tempy = 0;

        /* calculate initial outcodes for both endpoints */
        int outcode1 = outcode(x1, y1, xMin, yMin, xMax, yMax);
        int outcode2 = outcode(x2, y2, xMin, yMin, xMax, yMax);

        // Each pass moves one outside endpoint onto a box edge, so the loop ends after a few
        // passes.
        while ((outcode1 | outcode2) != 0) {
            if ((outcode1 & outcode2) != 0) {
                /* both endpoints share an outside region: the segment misses */
                return false;
            }
            /* clip an endpoint which is outside the rectangle */
            int outcode = (0 != outcode1) ? outcode1 : outcode2;
            // For (0,0)-(20,20) against [5,5,15,15], the first end is moved to (5,5) through the
            // top edge, the second to (15,15) through the bottom edge, and the result is true.
            if (0 != (outcode & 1)) {
                // The divisor is never zero here: the shared-bit test has already failed, so the
                // other end is not past `yMax` and the two y values differ.
                tempx = x1 + (x2 - x1) * (yMax - y1) / (y2 - y1);
                tempy = yMax;
            } else if (0 != (outcode & 2)) {
                tempx = x1 + (x2 - x1) * (yMin - y1) / (y2 - y1);
                tempy = yMin;
            } else if (0 != (outcode & 4)) {
                // Same reasoning for x: the other end is not past `xMax`, so `x2 - x1` is nonzero.
                tempy = y1 + (y2 - y1) * (xMax - x1) / (x2 - x1);
                tempx = xMax;
            } else if (0 != (outcode & 8)) {
                tempy = y1 + (y2 - y1) * (xMin - x1) / (x2 - x1);
                tempx = xMin;
            }

            /* now assign the point to our endpoint, fix its outcode and re-test */
            if (outcode == outcode1) {
                x1 = tempx;
                y1 = tempy;
                outcode1 = outcode(x1, y1, xMin, yMin, xMax, yMax);
                continue;
            }
            x2 = tempx;
            y2 = tempy;
            outcode2 = outcode(x2, y2, xMin, yMin, xMax, yMax);
        }
        return true;
    }
    
    /**
     * Puts the entity back in timed animation mode, applies per-type start-up and refreshes
     * `bounds`; `readState` and the spawner call it when an entity comes back.
     */
    public void reset() {
        frameTimer = 0;
        switch (type) {
            case 0:
                if (params[4] == 11) {
                    if ((params[3] == 22) || (params[3] == 45)) {
                        // These decorations start on a random frame from 0 to count - 1.
                        frameIndex = GameWorld.randomInRange(0, sprite.getEntryCount(animId) - 1);
                    }
                } else if (params[4] == 39) {
                    if (params[3] == 2) {
                        flags |= 0x4000;
                    }
                }
                break;
            case 24:
                if (params[3] == 22) {
                    frameIndex = GameWorld.randomInRange(0, sprite.getEntryCount(animId) - 1);
                } else if (params[3] == 7) {
                    flags |= 0x4000;
                }
                break;
            case 42:
                if (params[3] == 23) {
                    frameIndex = GameWorld.randomInRange(0, sprite.getEntryCount(animId) - 1);
                }
                break;
            // A spawner appends its template's params after its own; the spawn step later copies
            // that tail back into the spawned actor.
            case 75:
                Entity template;

                /* Append the parameters of the spawned template */
                if ((template = GameWorld.findEntity(params[3])) != null) {
                    short[] prev_params = params;
                    params = new short[prev_params.length + template.params.length];
                    System.arraycopy(prev_params, 0, params, 0, prev_params.length);
                    System.arraycopy(template.params, 0, params, prev_params.length, template.params.length);
                }
                break;
            default:
                break;
        }

        getBounds();
    }

    public void update() {
        // Inactive entities do nothing here.
        if ((flags & 0x10000) == 0) {
            return;
        }

        switch (type) {
            case 23:
                updateVisibility();
                return;
            case 27: {
                /*
                 * Event zone
                 */
                Entity e = this;
                if ((e.flags & 0x10000) != 0) {
                    boolean fired = false;
                    // Event zones use `params[5]` as the condition, `params[13]` as the action,
                    // `params[6]` as a counter or argument, `params[7..9]` as watched ids and
                    // `params[10..12]` as ids to act on.
                    int condition = e.params[5];
                    switch (condition) {
                        case 0: // '\0'
                            // Condition 0 fires once, when the player's point is inside and player
                            // flag 0x40000000 is clear, and removes the zone.
                            if (((GameWorld.player.flags & 0x40000000) == 0) && e.collidesWithPlayer()) {
                                fired = true;
                                e.deactivate(true);
                            }
                            break;

                        case 1: // '\001'
                            boolean inside = false;
                            // Condition 1 qualifies when any of the three watched entities stands
                            // inside the zone.
                            for (int j = 0; j < 3; j++) {
                                Entity actor;
                                if (((actor = GameWorld.findEntity(e.params[7 + j])) != null) && containsPoint(actor.posX, actor.posY, e.getBounds())) {
                                    inside = true;
                                    break;
                                }
                            }

                            if (inside) {
                                // Except with action 5, where `params[6]` holds a script id, the
                                // counter must run out first: starting at 2 the zone fires on the
                                // third qualifying frame (2 to 1, 1 to 0, 0 to -1).
                                if ((e.params[13] != 5) && ((--e.params[6]) >= 0)) {
                                    break;
                                }
                                fired = true;
                                e.deactivate(true);
                            }
                            break;
                        case 2: // '\002'
                            // Condition 2 changes map: -1 returns to the phase saved in
                            // `saveBuffer[1]`, 0 takes the next entry of `levelOrder`, and any
                            // other value is the phase itself.
                            if (e.collidesWithPlayer()) {
                                GameWorld.bannerTextId = -1;
                                // This increments the per-map counter in flagBytes, stored one byte
                                // after the map index.
                                GameWorld.flagBytes[GameWorld.phase + 1]++;

                                if (e.params[6] == -1) {
                                    GameWorld.phase = GameWorld.saveBuffer[1];
                                    GameWorld.writeVariables();
                                } else if (e.params[6] == 0) {
                                    GameWorld.levelOrderIndex++;
                                    GameWorld.phase = GameWorld.levelOrder[GameWorld.levelOrderIndex];
                                } else {
                                    // Entering phase 15 from another phase saves the game with
                                    // this zone's index first.
                                    if ((e.params[6] == 15) && (GameWorld.phase != 15)) {
                                        e.deactivate(false);
                                        GameWorld.saveGame(e.index);
                                    }
                                    GameWorld.phase = e.params[6];
                                }
                                GameWorld.screenState = 11;
                            }
                            break;

                        case 3: // '\003'
                            // Condition 3 drives the scripts in `params[10..12]`: in view, an idle
                            // script (negative position) is started and a running one gets bit 2;
                            // out of view, bit 2 is cleared.
                            boolean inView = intersects(e.getBounds(), GameWorld.bounds);
                            for (int j = 0; j < 3; j++) {
                                int slot;
                                if ((slot = GameWorld.findScriptIndex(e.params[10 + j])) >= 0) {
                                    if (inView) {
                                        if (GameWorld.scriptPositions[slot] < 0) {
                                            GameWorld.startScript(slot);
                                        } else {
                                            GameWorld.scriptFlags[slot] |= 2;
                                        }
                                    } else {
                                        GameWorld.scriptFlags[slot] &= ~2;
                                    }
                                }
                            }
                            break;

                        case 4: // '\004'
                            // Condition 4 holds while each positive id is either a normal entity
                            // with flag 0x20000 or, when missing or spawned, a script whose flags
                            // have bit 4 set and bit 2 clear; with no positive ids it holds at
                            // once.
                            boolean allRemoved = true;
                            for (int j = 0; j < 3; j++) {
                                short id;
                                if ((id = e.params[7 + j]) > 0) {
                                    Entity target;
                                    if (((target = GameWorld.findEntity(id)) != null) && ((target.flags & 0x80000000) == 0)) {
                                        if ((target.flags & 0x20000) == 0) {
                                            allRemoved = false;
                                        }
                                    } else {
                                        int slot;
                                        if (((slot = GameWorld.findScriptIndex(id)) >= 0) && ((GameWorld.scriptFlags[slot] & 6) != 4)) {
                                            allRemoved = false;
                                        }
                                    }
                                }
                            }

                            if (allRemoved) {
                                if ((e.params[13] != 5) && ((--e.params[6]) >= 0)) {
                                    break;
                                }
                                fired = true;
                                e.deactivate(true);
                            }
                            break;

                        case 5: // '\005'
                            // Condition 5 fires on entering and, except with action 5, on leaving;
                            // the 0x20000000 latch stops repeats, and the action becomes 0
                            // (activate) on entry and 1 (deactivate) on exit.
                            boolean occupied = false;
                            for (int j = 0; j < 3; j++) {
                                Entity target;
                                if ((target = GameWorld.findEntity(e.params[7 + j])) != null && containsPoint(target.posX, target.posY, e.getBounds())) {
                                    occupied = true;
                                    break;
                                }
                            }

                            if (occupied) {
                                if ((e.flags & 0x20000000) == 0) {
                                    e.flags |= 0x20000000;
                                    fired = true;
                                    if (e.params[13] != 5) {
                                        e.params[13] = 0;
                                    }
                                }
                            } else if ((e.flags & 0x20000000) != 0) {
                                e.flags &= 0xdfffffff;
                                if (e.params[13] != 5) {
                                    fired = true;
                                    e.params[13] = 1;
                                }
                            }
                            break;

                        case 7: // '\007'
                            // Condition 7 fires once the item id in `params[6]` is active.
                            if (GameWorld.isActiveItem(e.params[6])) {
                                fired = true;
                                e.deactivate(true);
                            }
                            break;

                        case 9: // '\t'
                        case 13: // '\r'
                            if (e.collidesWithPlayer()) {
                                // Conditions 9 and 13 set `gameState` every frame: 1 or 2 while
                                // the player is inside, 0 otherwise.
                                GameWorld.gameState = condition == 9 ? 1 : 2;
                            } else {
                                GameWorld.gameState = 0;
                            }
                            break;

                        case 10: // '\n'
                        case 11: // '\013'
                            // Conditions 10 and 11 arm on first touch and then run on their own;
                            // `frameTimer` is the effect timer, with 0 meaning idle.
                            if (e.collidesWithPlayer()) {
                                if ((e.flags & 0x20000000) == 0) {
                                    e.frameTimer = 1;
                                }
                                e.flags |= 0x20000000;
                            }
                            if ((e.flags & 0x20000000) == 0) {
                                break;
                            }
                            // `params[6]` counts frames after arming; when it runs out the zone
                            // removes itself, and condition 10 also resets `fadeLevel`.
                            if ((--e.params[6]) < 0) {
                                if (condition != 11) {
                                    GameWorld.fadeLevel = 0;
                                }
                                e.deactivate(true);
                                break;
                            }
                            if (e.frameTimer <= 0) {
                                // While idle, a new burst starts only when the random roll returns
                                // 0.
                                if (GameWorld.randomInRange(0, 5) < 1) {
                                    e.frameTimer = 1;
                                }
                                break;
                            }
                            e.frameTimer++;
                            boolean effectEnded = false;
                            // Condition 11 shakes the camera and queues a command at a random x
                            // near the top of the view, and ends the burst once `cameraShake` is
                            // back to 0.
                            if (condition == 11) {
                                if (e.frameTimer == 2) {
                                    GameWorld.startCameraShake(2);
                                    GameWorld.enqueueCommand(1, -1, 30, 7, 0, GameWorld.cameraX + GameWorld.randomInRange(16, 112), GameWorld.cameraY - 2);
                                } else if (GameWorld.cameraShake == 0) {
                                    effectEnded = true;
                                }
                            } else {
                                // Condition 10 sets `fadeLevel` to 255 from timer 3 until the
                                // timer reaches a fresh random value from 4 to 7, then sets it
                                // back to 0.
                                if (e.frameTimer >= 3) {
                                    GameWorld.fadeLevel = 255;
                                }
                                if (e.frameTimer >= GameWorld.randomInRange(4, 7)) {
                                    GameWorld.fadeLevel = 0;
                                    effectEnded = true;
                                }
                            }
                            if (effectEnded) {
                                // After a burst, a random choice either starts another at once or
                                // goes idle.
                                if (GameWorld.randomInRange(0, 1) == 0) {
                                    e.frameTimer = 1;
                                    break;
                                }
                                e.frameTimer = 0;
                            }
                            break;

                        case 12: // '\f'
                            // Condition 12 reuses `frameTimer` as a pixel row that starts at the
                            // zone's top edge on first touch.
                            if ((e.frameTimer == 0) && e.collidesWithPlayer()) {
                                e.frameTimer = e.bounds[1] >> 8;
                            }
                            if ((e.frameTimer > 0) && (GameWorld.actionType == 0)) {
                                // While `actionType` is 0 the row moves down one pixel per frame,
                                // starting no higher than 16 pixels below the camera top.
                                if (e.frameTimer < (GameWorld.cameraY + 16)) {
                                    e.frameTimer = (GameWorld.cameraY + 16);
                                }
                                e.frameTimer++;

                                // The player is hit once, latched by 0x20000000, when inside the
                                // zone and its row lies between 24 pixels above and 8 below the
                                // moving row.
                                if (e.collidesWithPlayer() && ((GameWorld.player.posY >> 8) < (e.frameTimer + 8)) && ((GameWorld.player.posY >> 8) > (e.frameTimer - 24)) && ((e.flags & 0x20000000) == 0)) {
                                    e.flags |= 0x20000000;
                                    GameWorld.enqueueCommand(1, -1, 11, 5, 0, GameWorld.player.posX >> 8, e.frameTimer);
                                    GameWorld.player.onMessage(e, 0, 0, 0, 65535);
                                }

                                // Effects appear at random x across the overlap of the zone and
                                // the 128-pixel view, 4 pixels in from each side.
                                GameWorld.enqueueCommand(1, -1, 11, 5, 0, GameWorld.randomInRange(Math.max(GameWorld.cameraX, e.bounds[0] >> 8) + 4, Math.min(GameWorld.cameraX + 128, e.bounds[2] >> 8) - 4), e.frameTimer - 4);
                                GameWorld.startSound(1);

                                // Once the row passes the zone's bottom edge, the zone removes
                                // itself and the timer goes back to idle.
                                if (e.frameTimer > (e.bounds[3] >> 8)) {
                                    e.deactivate(true);
                                    e.frameTimer = 0;
                                }
                            }
                            break;

                        case 14: // '\016'
                            // Condition 14 needs every watched entity that exists to be active and
                            // inside; ids that are not found do not block it.
                            boolean allInside = true;
                            for (int j = 0; j < 3; j++) {
                                Entity target;
                                if (((target = GameWorld.findEntity(e.params[7 + j])) != null) && (((target.flags & 0x10000) == 0) || !containsPoint(target.posX, target.posY, e.getBounds()))) {
                                    allInside = false;
                                    break;
                                }
                            }

                            if (allInside) {
                                if ((e.params[13] != 5) && ((--e.params[6]) >= 0)) {
                                    break;
                                }
                                fired = true;
                                e.deactivate(true);
                            }
                            break;

                        case 15: // '\017'
                            // Condition 15 needs every positive id to be inactive, or for a
                            // missing or spawned id, its script not running.
                            boolean allInactive = true;
                            for (int j = 0; j < 3; j++) {
                                short id;
                                if ((id = e.params[7 + j]) > 0) {
                                    Entity target;
                                    if (((target = GameWorld.findEntity(id)) != null) && ((target.flags & 0x80000000) == 0)) {
                                        if ((target.flags & 0x10000) != 0) {
                                            allInactive = false;
                                        }
                                    } else {
                                        int slot;
                                        if (((slot = GameWorld.findScriptIndex(id)) >= 0) && (GameWorld.scriptPositions[slot] >= 0)) {
                                            allInactive = false;
                                        }
                                    }
                                }
                            }

                            if (allInactive) {
                                if ((e.params[13] != 5) && ((--e.params[6]) >= 0)) {
                                    break;
                                }
                                fired = true;
                                e.deactivate(true);
                            }
                            break;

                        default:
                            break;
                    }
                    // Actions: 4 sets screen state 10, 5 starts a player script from `params[6]`,
                    // 7 activates `params[10]` and deactivates `params[11..12]`, 0 activates the
                    // three ids, and 6 also sends message 9 with the zone position.
                    if (fired) /* One of the events fired, run its action */ {
                        int action;
                        if ((action = e.params[13]) == 4) {
                            GameWorld.screenState = 10;
                            GameWorld.startSound(-1);
                        } else if (action == 5) {
                            GameWorld.dialogActor = GameWorld.player;
                            GameWorld.player.scriptId = e.params[6];
                            GameWorld.player.onMessage(e, 1, 0, 0, 0);
                        } else if (action == 7) {
                            short triggerId;
                            if ((triggerId = e.params[10]) != -1) {
                                GameWorld.activateEntity(triggerId);
                            }
                            short offId1;
                            if ((offId1 = e.params[11]) != -1) {
                                GameWorld.deactivateEntity(offId1, false);
                            }
                            short offId2;
                            if ((offId2 = e.params[12]) != -1) {
                                GameWorld.deactivateEntity(offId2, false);
                            }
                        } else {
                            for (int j = 0; j < 3; j++) {
                                short id = e.params[10 + j];
                                if (action == 0) {
                                    GameWorld.activateEntity(id);
                                } else if (action == 6) {
                                    Entity activated;
                                    if ((activated = GameWorld.activateEntity(id)) != null) {
                                        activated.onMessage(e, 9, e.posX, e.posY, 0);
                                    }
                                } else {
                                    // Any other action deactivates the three ids, with removal
                                    // only for action 2, and sets bit 0x80 on each entity
                                    // returned.
                                    Entity target;
                                    if ((target = GameWorld.deactivateEntity(id, action == 2)) != null) {
                                        target.flags |= 0x80;
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 40: {
                /*
                 * Check box-to-box collision with player bounds
                 */
                Entity zone = this;
                Player player = GameWorld.player;
                // Refreshes the zone's box before the collision tests below.
                zone.getBounds();
                
                // With `params[8]` of 1 the zone switches between animations 20 and 21: 20 changes
                // to 21 on player contact, and it returns to 20 once the player leaves, or when
                // the animation ends while the player is inside.
                if (zone.params[8] == 1) {
                    if (zone.animId == 21) {
                        if (zone.collidesWithPlayer()) {
                            if ((zone.flags & 0x10000000) != 0) {
                                zone.setAnimation(20);
                                zone.flags &= 0xdfffffff;
                            }
                        } else {
                            zone.setAnimation(20);
                        }
                    } else if ((zone.animId == 20) && zone.collidesWithPlayer()) {
                        zone.setAnimation(21);
                        // Touching it starts player action 111 and clears key state before
                        // anything else happens.
                        GameWorld.player.updateAction(111);
                        GameWorld.clearKeyState(32116, 4);
                    }
                    // A latched zone of this kind goes no further this frame.
                    if ((zone.flags & 0x20000000) != 0) {
                        return;
                    }
                }
                
                boolean playerInside = intersects(player.getBounds(), zone.bounds);
                
                short targetZoneId = zone.params[5];
                int new_x = zone.params[9];
                int new_y = zone.params[10];
                
                // Nothing happens without a target zone or positive coordinates, while latched, or
                // with the player outside; leaving clears the latch so the next entry works again.
                if (((targetZoneId <= 0) && ((new_x <= 0) || (new_y <= 0))) || 
                    ((zone.flags & 0x20000000) != 0) || !playerInside) {
                    if (!playerInside) {
                        zone.flags &= 0xdfffffff;
                    }
                } else {
                    short doorMode = zone.params[7];
                    short mapId;
                    // A map change outside phase 32 is refused when the selected item's record (13
                    // bytes each) has bit 4 set in byte 12; an overlay with string 1171 is shown
                    // and the `break` leaves the switch.
                    if ((mapId = zone.params[12]) > -2 && mapId != 32 && GameWorld.phase != 32 && GameWorld.selectedItemId >= 0
                            && (GameWorld.itemRecords[GameWorld.selectedItemId * 13 + 12] & 4) != 0) {
                        GameWorld.openOverlay(14);
                        GameWorld.cursor = 1;
                        GameWorld.textScrollStart = System.currentTimeMillis();
                        GameWorld.textScrollPhase = 0;
                        GameWorld.wrapText(GameWorld.getString(1171), 94, 0);
                        GameWorld.setEntryValue(16, 2, 1, 1171);
                        break;
                    }
                    // Outside action type 5, a zone with a non-zero door mode only starts action 4
                    // with this zone's index, and the transfer below runs while the action type is
                    // 5.
                    if (GameWorld.actionType != 5 && doorMode != 0) {
                        if (doorMode != 0) {
                            GameWorld.startAction((byte) 4, zone.index);
                        }
                    } else {
                        /* Banner text for the arrival */
                        if (zone.params[13] >= 0) {
                            GameWorld.bannerTextId = zone.params[13];
                        } else {
                            GameWorld.bannerTextId = -1;
                        }
                        short mapOrHeading = zone.params[11];
                        // A map change uses the same phase rules as event condition 2, also writes
                        // the banner id into `flagBytes` at offset 41, and hands the arrival point
                        // and heading over through the goto fields.
                        if (mapId > -2) {
                            GameWorld.flagBytes[GameWorld.phase + 1]++;
                            GameWorld.writeInt(GameWorld.flagBytes, 41, GameWorld.bannerTextId);
                            if (mapId == -1) {
                                GameWorld.phase = GameWorld.saveBuffer[1];
                                GameWorld.writeVariables();
                            } else if (mapId == 0) {
                                GameWorld.levelOrderIndex++;
                                GameWorld.phase = GameWorld.levelOrder[GameWorld.levelOrderIndex];
                            } else {
                                GameWorld.phase = mapId;
                            }
                            GameWorld.gotoX = new_x;
                            GameWorld.gotoY = new_y;
                            GameWorld.gotoHeading = mapOrHeading;
                            GameWorld.screenState = 11;
                        } else {
                            if (mapOrHeading >= 0) {
                                player.heading = mapOrHeading;
                            }
                            Entity targetZone;
                            if ((targetZone = GameWorld.findEntity(targetZoneId)) != null) {
                                int[] targetBounds = targetZone.getBounds();
                                if ((player.heading != 180) && (player.heading != 0)) {
                                    // Headings other than 0 and 180 keep the player's relative x
                                    // across the target box and land on its top (heading 270) or
                                    // bottom edge; a player a quarter across a 1000-wide zone
                                    // lands a quarter across the target.
                                    new_x = targetBounds[0] + (targetBounds[2] - targetBounds[0]) * (player.posX - zone.bounds[0]) / (zone.bounds[2] - zone.bounds[0]);
                                    new_y = targetBounds[player.heading == 270 ? 1 : 3];
                                } else {
                                    // Headings 0 and 180 keep the relative y instead and land on
                                    // the target's right (0) or left (180) edge.
                                    new_x = targetBounds[player.heading == 180 ? 0 : 2];
                                    new_y = targetBounds[1] + (targetBounds[3] - targetBounds[1]) * (player.posY - zone.bounds[1]) / (zone.bounds[3] - zone.bounds[1]);
                                }
                            } else {
                                // The place is in pixels, as gotoX and gotoY are.
                                new_x <<= 8;
                                new_y <<= 8;
                            }
                            player.posX = new_x;
                            player.posY = new_y;
                            // `offsetX`/`offsetY` with 1280 (5 pixels at the 256 scale) give the
                            // final spot, and `setPosition` refreshes the player's bounds.
                            player.setPosition(player.offsetX(1280), player.offsetY(1280));
                            if (player.carriedActor != null) {
                                player.carriedActor.setPosition(player.posX, player.posY);
                            }
                            player.updateAction(0);
                            // With targetZoneId 0 or a missing id there is no target zone to mark.
                            if (targetZone != null) {
                                // Latching the target zone makes its own check skip the player
                                // until they leave it, so they are not sent back at once.
                                targetZone.flags |= 0x20000000;
                            }
                            if (GameWorld.getTileAt(player.posX, player.posY) == 30) {
                                GameWorld.swapMaps();
                            }
                            // Door mode 5 leaves effects off, mode 4 leaves them on, and mode 6
                            // always flips them.
                            if (((doorMode == 5) && GameWorld.effectsOn) || ((doorMode == 4) && !GameWorld.effectsOn) || (doorMode == 6)) {
                                GameWorld.toggleEffects();
                            }
                            // `params[6]` of each zone names a layer entity; when they differ the
                            // old one is deactivated and the new one activated and updated at
                            // once, so it applies this frame.
                            short layer_id1 = zone.params[6];
                            short layer_id2 = targetZone != null ? targetZone.params[6] : layer_id1;

                            if ((GameWorld.cameraZone != null) && (GameWorld.cameraZone.index != layer_id2)) {
                                GameWorld.cameraZone.deactivate(false);
                            }
                            if (layer_id1 != layer_id2) {
                                if (layer_id1 > 0) {
                                    GameWorld.findEntity(layer_id1).deactivate(false);
                                }
                                if (layer_id2 > 0) {
                                    Entity new_layer = GameWorld.findEntity(layer_id2);
                                    new_layer.activate();
                                    new_layer.update();
                                }
                            }
                            // Door mode 0 sets camera mode 2; any other mode moves the camera at
                            // once, resets entities, parks type 23 pointers at the zone and turns
                            // them off, and redraws all tiles.
                            if (doorMode == 0) {
                                GameWorld.cameraMode = 2;
                            } else {
                                GameWorld.updateCamera();
                                GameWorld.hudDirty = true;
                                GameWorld.resetEntities();
                                GameWorld.alignToBlocks();
                                for (int i = 0; i < GameWorld.activeEntities.size(); i++) {
                                    Entity field_object = (Entity) GameWorld.activeEntities.elementAt(i);
                                    if ((field_object.type == 23) && (field_object.params[4] == 1)) {
                                        field_object.setPosition(zone.posX, zone.posY);
                                        field_object.deactivate(false);
                                    }
                                }
                                GameWorld.updateSpawnPoints();
                                GameWorld.redrawAllTiles = true;
                            }
                        }
                    }
                }

                // On even ticks, while a bar is shown and the zone is wider than tall, a hint
                // command is queued 17 pixels above the zone's centre.
                if (Player.showHint && (zone.bounds[3] - zone.bounds[1]) < (zone.bounds[2] - zone.bounds[0])
                        && ((GameWorld.promptListId != -1) || (GameWorld.softkeyListId != -1)) && ((GameWorld.gameTicks % 2) == 0)) {
                    GameWorld.enqueueCommand(1, -1, 16, 76, 0, 
                            (zone.bounds[2] + zone.bounds[0]) / 2 >> 8,
                            ((zone.bounds[3] + zone.bounds[1]) / 2 >> 8) - 14 - 3);
                }
                return;
            }
            case 68: {
                /*
                 * Button prompt zone
                 */
                Entity zone = this;
                Actor occupant;
                // `params[6]` names the entity that must stand in the zone; when it is not found
                // the player is used.
                if ((occupant = (Actor) GameWorld.findEntity(params[6])) == null) {
                    occupant = GameWorld.player;
                }
                
                // The occupant's point must be inside; flag 0x40000000 blocks it unless
                // `params[5]` is 2.
                if (((occupant.flags & 0x40000000) == 0 || zone.params[5] == 2)
                        && containsPoint(occupant.posX, occupant.posY, zone.getBounds())) {
                    short keyIndex = zone.params[7];
                    short linkedId = zone.params[9];
                    boolean sendMessage = true;
                    boolean isTargetVisible = true;
                    Actor linked;
                    // A linked type 60 entity whose owner (from `linked.params[4]`) has non-zero
                    // `params[5]` shows the prompt only while the player's parent is that entity;
                    // otherwise pressing the key makes the player move onto it.
                    if ((linked = (Actor) GameWorld.findEntity(linkedId)) != null && linked.type == 60) {
                        Entity owner;
                        if ((owner = (Actor) GameWorld.findEntity(linked.params[4])) != null && owner.params[5] != 0) {
                            isTargetVisible = GameWorld.player.parent == linked;
                        } else {
                            sendMessage = false;
                        }
                    }
                    if (isTargetVisible && ((GameWorld.gameTicks % 2) == 0)) /* Show button icon every 2nd frame */ {
                        // Key indexes from 3 up drop by one and the result drops again from 7, so
                        // 2 and 3 both give icon 2 and 7 and 8 both give icon 6.
                        int buttonId = keyIndex;
                        if (keyIndex >= 3) {
                            buttonId--;
                        }
                        if (buttonId >= 7) {
                            buttonId--;
                        }
                        GameWorld.enqueueCommand(1, -1, 16, buttonId, 0, GameWorld.player.posX >> 8, (GameWorld.player.posY - GameWorld.player.height >> 8) - 28);
                    }
                    // The mask for the zone's key index is tested for a fresh press; after
                    // handling, the zone removes itself.
                    if (isTargetVisible && GameWorld.isJustPressed(keyMasks[keyIndex])) {
                        int item_slot;
                        // A script whose id is `linkedId` runs first; otherwise the player either
                        // moves onto the linked entity or the entity gets message 9.
                        if ((item_slot = GameWorld.findScriptIndex(linkedId)) >= 0) {
                            GameWorld.startScript(item_slot);
                        } else if (!sendMessage) {
                            GameWorld.player.parent = linked;
                            GameWorld.player.faceToward(linked.posX, linked.posY);
                            GameWorld.player.moveTowards(linked.posX + GameWorld.player.offsetX(-2048) - GameWorld.player.posX,
                                    linked.posY + occupant.offsetY(-2048) - occupant.posY, linked.height + 8, 4);
                            GameWorld.player.updateAction(103);
                        } else {
                            linked.onMessage(zone, 9, 0, 0, 0);
                        }
                        zone.deactivate(true);
                    }
                }
                return;
            }
            case 75: {
                /*
                 * Spawner
                 */
                Actor actor = (Actor) GameWorld.findEntity(params[3]);
                boolean spawn = false;
                // With nothing to track, only template mode can spawn.
                if (actor == null) {
                    if (params[4] == 1) {
                        spawn = true;
                    }
                } else {
                    // An existing actor respawns once inactive, but not while its parent is an
                    // active type 48 entity.
                    spawn = (actor.flags & 0x10000) == 0;
                    if ((actor.parent != null) && (actor.parent.type == 48) && ((actor.parent.flags & 0x10000) != 0)) {
                        spawn = false;
                    }
                }
                // Spawning needs `randomInRange(1, params[5])` to return 1, except for a template
                // spawner that has no copy yet (`params[3]` of -1).
                if ((params[4] != 1 || params[3] != -1) && GameWorld.randomInRange(1, params[5]) != 1) {
                    spawn = false;
                }
                // A template spawner with a copy out does not spawn while the player passes
                // `isWithin` with 19200 (75 pixels at the 256 scale) of it.
                if (params[4] == 1 && params[3] != -1 && GameWorld.player.isWithin(posX, posY, 19200)) {
                    spawn = false;
                }
                if (spawn) {
                    // Each spawn uses one count; with `targetId` 2 two spawns happen, and the
                    // third attempt removes the spawner instead.
                    if (targetId >= 0) {
                        targetId--;
                        if (targetId < 0) {
                            deactivate(true);
                            break;
                        }
                    }
                    if (params[4] == 1) {
                        /* Clone one of three templates */
                        int templateIndex = GameWorld.randomInRange(0, 2) + 12;
                        Actor template = (Actor) GameWorld.findEntity(params[templateIndex]);
                        Unit copy = new Unit();
                        copy.index = GameWorld.entityBase + GameWorld.entityCount;
                        GameWorld.entities[GameWorld.entityCount++] = copy;
                        copy.type = template.type;
                        copy.flags = template.flags | 0x80000000;
                        copy.params = new short[template.params.length];
                        System.arraycopy(template.params, 0, copy.params, 0, copy.params.length);
                        actor = copy;
                        // The copy takes its position from the spawner's `params[0..1]` and its
                        // `params[4..7]` from the spawner's `params[8..11]`.
                        copy.params[0] = params[0];
                        actor.params[1] = params[1];
                        System.arraycopy(params, 8, actor.params, 4, 4);
                        // Recording the copy's index makes the next update track this copy.
                        params[3] = (short) actor.index;
                    } else {
                        // Otherwise the actor's params are restored from the tail appended by
                        // `reset`, with flags from the low 16 bits of `params[2]` and the position
                        // in pixels.
                        System.arraycopy(params, params.length - actor.params.length, actor.params, 0, actor.params.length);
                        actor.flags = actor.params[2] & 0xffff;
                        actor.posX = actor.params[0] << 8;
                        actor.posY = actor.params[1] << 8;
                        actor.height = 0;
                    }
                    // The sprite is looked up again from the type, and the animation from
                    // `params[3]` is applied only when a sprite was found.
                    actor.sprite = null;
                    GameWorld.assignSprite(actor.type, actor);
                    actor.limit = 0;
                    actor.flags &= ~8;
                    if (params.length > 3 && actor.sprite != null) {
                        actor.setAnimation(actor.params[3]);
                    }
                    actor.parent = null;
                    actor.reset();
                    actor.flags &= ~0x20000;
                    // A `Unit` always restarts with action 13; other actors in state -2 restart
                    // with action 0.
                    if (actor instanceof Unit) {
                        actor.updateAction(13);
                    } else if (actor.state == -2) {
                        actor.updateAction(0);
                    }
                    if (params[4] == 1) {
                        actor.flags |= 0x80000000;
                        // Template copies land at a random spot: `params[0]` plus half a roll from
                        // `params[8]` to `params[8] + params[10]`, so 100, 0 and 40 give 100 to
                        // 120 pixels.
                        actor.posX = params[0] + GameWorld.randomInRange(params[8], params[8] + params[10]) / 2;
                        actor.posX <<= 8;
                        actor.posY = params[1] + GameWorld.randomInRange(params[9], params[9] + params[11]) / 2;
                        actor.posY <<= 8;
                        actor.height = 0;
                    } else {
                        // Other actors appear at the spawner's own position.
                        actor.posX = posX;
                        actor.posY = posY;
                    }
                    actor.getBounds();
                    actor.activate();
                    // `activate` adds colliders only when the entity is newly listed, so a
                    // respawned collider is added here when missing.
                    if (((actor.flags & 0x10) != 0) && !GameWorld.activeColliders.contains(actor)) {
                        GameWorld.activeColliders.addElement(actor);
                    }
                    // A type 35 actor that holds the focus loses it on respawn.
                    if ((actor.type == 35) && (GameWorld.focus == actor)) {
                        GameWorld.setFocus(null, true, 0);
                    }
                    // A non-negative `params[6]` queues a command at the spawned actor's pixel
                    // position.
                    if (params[6] >= 0) {
                        GameWorld.enqueueCommand(1, actor.index, 8, 21, 0, actor.posX >> 8, actor.posY >> 8);
                    }
                }
                return;
            }
            case 102: {
                /*
                 * Teleports the linked entity when it enters the zone
                 */
                Entity zone = this;
                Entity target;
                // The entity in `params[5]` is moved when its stored bounds overlap the zone;
                // `params[6]` and `params[7]` give pixel coordinates, and an axis at 0 or below
                // keeps its current value.
                if ((target = GameWorld.findEntity(params[5])) != null) {
                    zone.getBounds();
                    if (target.intersectsRect(zone.bounds)) {
                        target.setPosition(zone.params[6] > 0 ? zone.params[6] << 8 : target.posX,
                                zone.params[7] > 0 ? zone.params[7] << 8 : target.posY);
                        GameWorld.hudDirty = true;
                    }
                }
                break;
            }
            case 104: {
                Entity zone = this;
                // Fires once, only while the player has health, and removes itself before saving.
                if (GameWorld.player.health > 0 && zone.collidesWithPlayer()) {
                    zone.deactivate(true);
                    int oldDirection = GameWorld.player.heading;
                    // A heading in `params[5]` is set only for the save, and the old heading and
                    // animation are restored right after it.
                    if (zone.params[5] >= 0) /* -1 for no change */ {
                        GameWorld.player.heading = zone.params[5];
                        GameWorld.player.setHeadingAnimation(GameWorld.player.entryValue(1));
                    }
                    GameWorld.saveGame(zone.index);
                    GameWorld.player.heading = oldDirection;
                    GameWorld.player.setHeadingAnimation(GameWorld.player.entryValue(1));
                }
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Writes 15 bytes: flags, posX and posY at 4 bytes each, the sprite id as one byte (-1 for
     * none) and `animId` as 2 bytes; spawned copies write nothing.
     */
    public int writeState(byte data[], int offset) {
        if ((flags & 0x80000000) != 0) {
            return offset;
        }
        GameWorld.writeInt(data, offset, flags);
        offset += 4;
        GameWorld.writeInt(data, offset, posX);
        offset += 4;
        GameWorld.writeInt(data, offset, posY);
        offset += 4;
        if (sprite != null) {
            data[offset++] = (byte) sprite.spriteId;
        } else {
            data[offset++] = -1;
        }
        GameWorld.writeShort(data, offset, (short) animId);
        offset += 2;
        return offset;
    }

    /**
     * Reads the same 15-byte record; the skip test uses the current flags, so the same entities
     * must be flagged 0x80000000 as when saving or the offsets drift.
     */
    public int readState(byte data[], int offset) {
        if ((flags & 0x80000000) != 0) {
            return offset;
        }
        int original_flags = GameWorld.readInt(data, offset);
        offset += 4;
        posX = GameWorld.readInt(data, offset);
        offset += 4;
        posY = GameWorld.readInt(data, offset);
        offset += 4;
        byte sprite_id;
        // A negative byte means no sprite; as a signed byte, ids of 128 and up read as negative
        // too.
        if ((sprite_id = data[offset++]) >= 0) {
            sprite = GameWorld.sprites[sprite_id];
        } else {
            sprite = null;
        }
        // `setAnimation` keeps the current frame when the saved id matches the current one.
        setAnimation(GameWorld.readShort(data, offset));
        offset += 2;
        
        // Spawned copies are not saved, so a template spawner forgets its copy and spawns a new
        // one.
        if (type == 75 && params[4] == 1) {
            params[3] = -1;
        }
        
        // Only entities saved as not removed are restored in full: a type 12 that is removed now
        // but was not saved removed, with `params[6]` 2, first refills its tiles.
        if ((original_flags & 0x20000) == 0) {
            if ((type == 12) && ((flags & 0x20000) != 0) && (params[6] == 2)) {
                // 6144 is 24 pixels at the 256 scale, so the strip just above the box top is
                // filled with value 31 and the box itself with 2.
                GameWorld.fillTiles(bounds[0], bounds[1] - 6144, bounds[2], bounds[1], (byte) 31);
                GameWorld.fillTileRect(bounds, (byte) 2);
            }
            
            /* Object restored - reset parameters and continue */
            flags = original_flags;
            height = 0;
            reset();

            // The active bit is cleared first so `activate` passes its check and runs its
            // activation steps again.
            if ((flags & 0x10000) != 0) {
                flags &= ~0x10000;
                activate();
            }
        }
        // In both paths the saved flags win; a removed entity gets only position, sprite and
        // animation back, without `reset`.
        flags = original_flags;
        return offset;
    }

    /**
     * `activate` sends 6, `deactivate` sends 7 (while still active) and 8 on removal; only 6 and 7
     * are handled here.
     */
    public void onMessage(Entity entity, int message, int x, int y, int value) {
        if (message == 6) {
            if (type == 23) {
                // A type 23 with `params[4]` of 0 just clears bit 8 when activated.
                if (params[4] == 0) {
                    flags &= ~8;
                    return;
                }
                if (params[4] == 1) {
                    // A pointer with negative `params[5]` tracks an item: the selected item for
                    // base animations 45 to 52, otherwise the active item; a non-negative
                    // `params[5]` is a fixed target.
                    if (params[5] < 0) {
                        flags &= ~8;
                        if ((params[3] >= 45) && (params[3] <= 52)) {
                            targetId = GameWorld.selectedItemId;
                        } else {
                            targetId = GameWorld.activeItem;
                        }
                    } else {
                        targetId = params[5];
                    }
                    flags |= 0x800;
                    updateVisibility();
                    return;
                }
            } else if (type == 40) {
                // A door zone with `params[8]` of 1 starts latched, gains bit 0x1000 and shows
                // animation 21.
                if (params[8] == 1) {
                    flags &= ~8;
                    flags |= 0x20001000;
                    setAnimation(21);
                    return;
                }
            } else if (type == 75) {
                // Activation loads the spawner's spawn count from `params[7]`.
                targetId = params[7];
                return;
            }
        } else if (message == 7) {
            if (type == 23) {
                flags |= 8;
                return;
            }
            // Turning off an event zone with condition 3 also deactivates `params[10]`.
            if (type == 27 && params[5] == 3) {
                GameWorld.deactivateEntity(params[10], false);
            }
        }
    }
    
    /**
     * Runs only when both 0x10000 (active) and 0x8000000 are clear, so repeated calls do nothing.
     */
    final void activate() {
        if ((this.flags & 0x8010000) == 0) {
            this.flags |= 0x10000;
            this.flags &= ~0x20000;
            if (!GameWorld.activeEntities.contains(this)) {
                GameWorld.activeEntities.addElement(this);
                // An actor with 0x10 joins the colliders only when first listed, and bit 0x80 is
                // cleared except for type 8 with `params[8]` of 13.
                if (((this.flags & 0x10) != 0) && (this instanceof Actor)) {
                    GameWorld.activeColliders.addElement(this);
                    if (this.type != 8 || this.params[8] != 13) {
                        this.flags &= ~0x80;
                    }
                }
            }
            onMessage(this, 6, 0, 0, 0);
            if (this instanceof Actor) {
                Actor actor = (Actor) this;
                // Actors restart their state timer and run script event 8 after message 6 has been
                // handled.
                actor.stateStartTick = GameWorld.gameTicks;
                GameWorld.runScript(actor.scriptId, 8, actor);
            }
        }
    }

    /**
     * Always leaves the entity inactive; `removal` also marks it removed and deletes spawned
     * copies from the world.
     */
    final void deactivate(boolean removal) {
        if ((this.flags & 0x10000) != 0) {
            onMessage(this, 7, 0, 0, 0);
        }
        if (removal) {
            this.flags |= 0x20000;
            onMessage(this, 8, 0, 0, 0);
            if ((this.flags & 0x80000000) != 0) {
                GameWorld.removeEntity(this);
            }
        }
        // Clearing the bit last lets the handlers for messages 7 and 8 still see the entity as
        // active.
        this.flags &= ~0x10000;
    }

    /**
     * Takes 256-scale coordinates and refreshes `bounds`, so later overlap tests see the new
     * place.
     */
    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        getBounds();
    }
    
    private void updateVisibility() {
        // Only pointers: bit 8 is set while the tracked item is inactive and cleared once it is
        // active again.
        if (this.params[4] == 1) {
            int newVisibleId = this.targetId;
            if ((this.flags & 8) == 0) {
                if ((newVisibleId >= 0) && !GameWorld.isActiveItem(newVisibleId)) {
                    this.flags |= 8;
                }
            } else if (GameWorld.isActiveItem(newVisibleId)) {
                this.flags &= ~8;
            }
            short linkId;
            Entity linked;
            // The pointer removes itself when its followed entity is removed, or is a type 22
            // actor in state 111.
            if ((linkId = this.params[6]) > 0 && (linked = GameWorld.findEntity(linkId)) != null
                    && (linked.type == 22 && ((Actor) linked).state == 111 || (linked.flags & 0x20000) != 0)) {
                deactivate(true);
            }
            // A pointer that tracks an item removes itself once that item is no longer active.
            if (this.params[5] < 0 && !GameWorld.isActiveItem(newVisibleId)) {
                deactivate(true);
            }
            // Parks at the view centre; `render` moves it to the real spot each time it is drawn.
            setPosition(GameWorld.cameraX + 64 << 8, GameWorld.cameraY + 60 << 8);
        }
    }
}
