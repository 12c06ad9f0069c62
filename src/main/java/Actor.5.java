import java.util.Vector;

/**
 * An entity that moves by heading and speed, is pushed out of blocking map tiles, and resolves
 * overlaps with other actors.
 */
public class Actor extends Entity {
   /**
    * With heading -1 none of the axis or range tests in alignToSurface match, so no edge is
    * checked.
    */
   int heading = -1;
   int state;
   int speed;
   int limit;
   Actor parent;
   private static int lastAnimPtr;
   public static short[] shortValues;
   int pos = -1;
   byte[] data;
   public static final byte[][] byteRows = new byte[][]{new byte[]{(byte) 0, (byte) 2, (byte) 0, (byte) 0}, new byte[]{(byte) 0, (byte) 1, (byte) 0, (byte) 0},
         new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0}, new byte[]{(byte) 1, (byte) 2, (byte) 0, (byte) 0}};
   private int[] altBounds;
   static short[][] shortTables;
   static String sharedText;
   /**
    * Set by checkSide1 and checkSide2 just before they call isBlockingTile. Only the type 12 rule
    * there reads it.
    */
   static int prevTile;

   // Get the colliding actor
   public final Actor findCollider(long mask) {
      // The loop tests against tmpBounds, which this call fills.
      expandBounds(); // Update the expanded bounds
      for (int i = 0; i < GameWorld.activeEntities2.size(); i++) {
         Actor actor = (Actor) GameWorld.activeEntities2.elementAt(i);
         // The type < 0x40 guard matters because Java uses only the low 6 bits of a long shift
         // count, so type 64 would test bit 0. The first match in list order wins.
         if (actor != this && actor != null && actor.type < 0x40 && ((1L << actor.type) & mask) != 0L &&
               (type == 70 || type == 41 || actor.type == 48 || actor.height == 0) && actor.intersectsRect(tmpBounds)
               && (actor.type != 13 || actor.containsPointInBounds(posX, posY))) {
            return actor;
         }
      }
      return null;
   }

   // Send message 0 to every matching entity that overlaps this actor's alternate bounds
   public final boolean notifyMatching(int i1, long mask) {
      int i4 = 0;
      setAltFrameBounds();
      Vector well = GameWorld.activeEntities2;
      // As a long this constant has bits 31 through 63 set. Asking for any type from 31 upward
      // therefore searches activeEntities instead of activeEntities2.
      if ((mask & -2147483648L) != 0L) {
         well = GameWorld.activeEntities;
      }
      int i6 = well.size();
      for (int i5 = 0; i5 < i6; i5++) {
         Entity e;
         // The same shift guard applies here. Types 5 and 43 are cast to Actor, so entities of
         // those types must be Actors.
         if ((e = (Entity) well.elementAt(i5)).type < 64 && ((1L << e.type) & mask) != 0L && e != this &&
               intersects(e.bounds, altBounds) &&
               ((e.type != 5 && e.type != 43) ||
                  ((Actor) e).canInteractWith(this)) &&
               (type != 300 ||
                  parent == null ||
                  parent != e) &&
               (type != 44 ||
                  e.type != 1 ||
                  e.height < 2048))
         {
            // Every matching entity is notified, not only the first.
            e.onMessage(this, 0, posX, posY, i1);
            i4 = 1;
         }
      }

      return i4 != 0;
   }

   // True if the tile blocks this actor's movement
   public boolean isBlockingTile(byte i) {
      boolean mod = false;
      if (this.type == 12 && state == 101 || this.type == 8 && params[8] >= 4) {
         return false;
      } else {
         // Tiles 16, 20, 21, 23, 30 and 31 block
         mod = (1 << i & 0xc0b10000) != 0;
         // For type 12, moving between two tiles in 0 to 15 that differ by more than 1 also
         // blocks, even when neither tile is in the mask.
         if (!mod && this.type == 12 && i >= 0 && i <= 15 && Actor.prevTile >= 0 && Actor.prevTile <= 15 && Math.abs(i - Actor.prevTile) > 1) {
            mod = true;
         }

         if (this.type == 12) {
            if (this.state == 103) {
               if (i == 20) {
                  return true;
               }

               return false;
            }

            // Tile 21 is in the mask but never blocks type 12 outside state 103.
            if (mod && i != 21) {
               return true;
            }

            return false;
         } else {
            if (this.type == 48) {
               if (this.pos != 94) {
                  return false;
               }
            }

            // Types 20 and 57 are blocked only by tile 30, regardless of the mask.
            if (this.type != 20 && type != 57) {
               if (type == 13) {
                  if (this.state == 104) {
                     if (i == 30) {
                        return true;
                     }

                     return false;
                  } else if (this.state == 110) {
                     if (i == 30) {
                        return true;
                     } else {
                        return false;
                     }
                  } else if (this.state == 111) {
                     return false;
                  } else if (mod && i != 16 && i != 31 && i != 23) {
                     return true;
                  } else {
                     return false;
                  }
               } else if (type == 26) {
                  return false;
               } else if (type == 3 && (this.state == 104 || this.state == 216)) {
                  return false;
               } else if (type == 60) {
                  return false;
               } else if (type == 61) {
                  return false;
               } else if (type == 62) {
                  return false;
               } else if (type == 35) {
                  return false;
               } else if (type == 28 && (this.params[5] == 4 || this.params[5] == 5 || this.params[5] == 6)) {
                  return false;
               } else if (type == 37) {
                  return false;
               } else {

                  return mod;
               }
            } else if (i == 30) {
               return true;
            } else {
               return false;
            }
         }
      }
   }

   // Can the current actor interact with this actor
   public boolean canInteractWith(Actor actor) {
      if (type == 20) {
         if (actor.type != 6 && actor.type != 7 && actor.type != 20 && actor.type != 35) {
            // Looks up the tile at the point raised by this actor's height.
            if (GameWorld.tileAt(this.posX, this.posY - this.height) == 16) {
               return false;
            }

            if (actor.type == 28 && actor.animId < 28 && actor.animId != 61) {
               return false;
            }

            if (actor.type == 24) {
               return false;
            }

            if (actor.type == 48) {
               if (this.pos != 94) {
                  return false;
               }
            }

            if (this.parent == actor) {
               return false;
            }
         } else {
            return false;
         }
      } else if (type == 57) {
         if ((parent == actor) ||
            actor.type == 1 && !(parent instanceof Unit)) {
            return false;
         }
         if (actor.type == 3 && parent.type == 1) {
            return false;
         }
         if (actor.type == 48) {
            return false;
         }
         if (parent == GameWorld.player && actor.type == 28) {
            return false;
         }
         if ((actor.type == 13 || actor.type == 12) && (this.height > actor.height + 3200 || this.height < actor.height)) {
            return false;
         }
      }
      else if (type == 12) {
         if (this.state == 102 && actor.type == 13) {
            return false;
         }

         if (actor.type == 12) {
            if (this.height == actor.height) {
               return true;
            }

            return false;
         }
      }
      else if (type == 13) {
         if (actor.type == 13) {
            return false;
         }

         if (this.params[7] == 6) {
            return false;
         }
      }
      else if (type == 28) {
         if (this.state == 10 || this.state == 352) {
            return false;
         }

         if ((this.animId == 5 || this.animId == 61) && actor.type == 1) {
            return false;
         }

         if (actor.type == 48 && this.animId != 59) {
            return false;
         }
      }
      else if (type == 26) {
         if (actor.type == 1) {
            return false;
         }
      }
      else if (type == 44) {
         if (actor.type == 48) {
            return false;
         }

         if (this.params[5] != 1 || this.state != 0) {
            return false;
         }

         // Type 44 returns here, so the default true below never applies to it.
         return true;
      }
      else if (type == 8) {
         if (this.params[8] == 9 || this.params[8] == 11) {
            return false;
         }

         if (this.params[8] == 15 && actor.type == 1) {
            return false;
         }

         if (this.params[8] == 14 && actor.type == 20) {
            return false;
         }

         if (this.params[8] == 13 && actor.type == 1) {
            return false;
         }
      }
      else if (type == 48) {
         if (parent == actor || actor.type == 48 || this.state == 6) {
            return false;
         }

         if (actor.type == 59 && parent == GameWorld.player) {
            if (((Actor) GameWorld.player).parent == actor) {
               return false;
            }
         }

         if (GameWorld.player.focusEntity == this) {
            return false;
         }

         if (actor.type == 61) {
            return false;
         }

         if (actor.type == 12 && actor.height == 0) {
            return false;
         }

         // Side effect: for a type 59 actor, this actor's bounds are rebuilt and then raised by
         // its height. They stay raised until the next getBounds.
         this.getBounds();
         if (actor.type == 59) {
            this.bounds[1] -= this.height;
            this.bounds[3] -= this.height;
         }
      }
      else if (type == 79) {
         if (actor.type == 54) {
            return false;
         }

         // Type 79 also returns directly rather than falling through to true.
         return this.pos != 85 && this.animId == 5;
      }
      else if (type == 73) {
         if (actor.parent == this) {
            return false;
         }
      }
      else if (type == 3) {
         if (actor.type == 12 || actor.type == 61) {
            return false;
         }

         if (this.state == 104 || this.state == 216) {
            return false;
         }
      }
      else if (type == 60) {
         return false;
      }
      else if (type == 61) {
         if (actor.type == 20) {
            return false;
         }

         Actor target = (Actor) GameWorld.findEntity(params[4]);
         if (target.targetId == -1) {
            return false;
         }
      }
      else if (type == 62) {
         if (actor.type == 57 || actor.parent == this) {
            return false;
         }
      }
      else if (type == 35) {
         if (actor.type == 20) {
            return false;
         }

         if (state == 106) {
            return false;
         }
      }
      else if (type == 51) {
         if (this.height != 0) {
            return false;
         }

         if (actor.type != 1) {
            return false;
         }
      }
      else if (type == 11 && state == 6) {
         return false;
      }

      // Otherwise we can interact
      return true;
   }

   // Checks a vertical edge at x = i from y = i1 to i1 + i2 for blocking tiles
   private static int checkSide1(Actor actor, int i, int i1, int i2) {
      // Result bits: 0x80 means the start cell blocks, 0x20 means a cell along the edge blocks,
      // and 0x40 means the end cell blocks. The low 5 bits OR together the low 5 bits of every
      // blocking tile.
      int i3 = 0;
      // prevTile is taken one speed step back along the heading, for the type 12 rule in
      // isBlockingTile.
      int tileAlt = actor.offsetX(-actor.speed);
      prevTile = GameWorld.tileAt(tileAlt, actor.offsetY(-actor.speed));
      int pos = GameWorld.randomBetween(i, i1);
      byte tile = GameWorld.flagAt(pos);
      if (actor.isBlockingTile(tile)) {
         i3 = 31 & tile | 0x80;
      }

      // Cells are 8 units tall. For example, i1 = 10 and i2 = 20 visits rows 1 to 3, and pos
      // advances by mapWidth per row.
      int i4 = (i1 + i2) / 8;

      for (int row = i1 / 8; row <= i4; ++row) {
         tile = GameWorld.flagAt(pos);
         if (actor.isBlockingTile(tile)) {
            i3 |= 31 & tile | 0x20;
         }

         pos += GameWorld.mapWidth;
      }

      byte tile1 = GameWorld.flagAt(pos = GameWorld.randomBetween(i, i1 + i2));
      if (actor.isBlockingTile(tile1)) {
         i3 |= 31 & tile1 | 0x40;
      }

      // If only the start side is blocked beyond the edge (3 units outside), the end flag is
      // cleared, and vice versa. -65 is ~0x40 and -129 is ~0x80.
      if ((i3 & 0xe0) != 0) {
         if (actor.isBlockingTile(GameWorld.tileAt(i, i1 - 3)) && !actor.isBlockingTile(GameWorld.tileAt(i, i1 + i2 + 3))) {
            i3 &= -65;
         } else if (!actor.isBlockingTile(GameWorld.tileAt(i, i1 - 3)) && actor.isBlockingTile(GameWorld.tileAt(i, i1 + i2 + 3))) {
            i3 &= -129;
         }
      }

      return i3;
   }

   // Checks a horizontal edge at y = i1 from x = i to i + i2 for blocking tiles
   private static int checkSide2(Actor actor, int i, int i1, int i2) {
      int i3 = 0;
      int tileAlt = actor.offsetX(-actor.speed);
      prevTile = GameWorld.tileAt(tileAlt, actor.offsetY(-actor.speed));
      int pos = GameWorld.randomBetween(i, i1);
      byte tile = GameWorld.flagAt(pos);
      if (actor.isBlockingTile(tile)) {
         i3 = 31 & tile | 0x80;
      }

      // Columns are 8 units wide. pos advances one cell per column.
      for (int column = i / 8; column <= (i + i2) / 8; ++column) {
         tile = GameWorld.flagAt(pos);
         if (actor.isBlockingTile(tile)) {
            i3 |= 31 & tile | 0x20;
         }

         ++pos;
      }

      byte tile1 = GameWorld.flagAt(pos = GameWorld.randomBetween(i2 + i, i1));
      if (actor.isBlockingTile(tile1)) {
         i3 |= 31 & tile1 | 0x40;
      }

      // Same corner rule as checkSide1, probing 1 unit past each end of the edge.
      if ((i3 & 0xe0) != 0) {
         if (actor.isBlockingTile(GameWorld.tileAt(i - 1, i1)) && !actor.isBlockingTile(GameWorld.tileAt(i + i2 + 1, i1))) {
            i3 &= -65;
         } else if (!actor.isBlockingTile(GameWorld.tileAt(i - 1, i1)) && actor.isBlockingTile(GameWorld.tileAt(i + i2 + 1, i1))) {
            i3 &= -129;
         }
      }

      return i3;
   }

   /**
    * Stores the old heading in Player.previousHeading; alignToSurface2 restores it for type 1. The
    * actor is also nudged half a speed step along the new heading.
    */
   private void setRotation(int i) {
      Player.previousHeading = heading;
      heading = i;
      this.posX = this.offsetX(this.speed >> 1);
      this.posY = this.offsetY(this.speed >> 1);
   }

   // Pushes the actor back out of blocking tiles it overlaps
   public final void alignToSurface() {
      // Runs only with flag 0x10 set and 0x20 clear.
      if ((flags & 0x10) != 0 && (flags & 0x20) == 0) {
         // If no bounding box then get it
         if (bounds == null) {
            this.getBounds();
         }

         // Bounds are shifted right by 8 into the units the tile checks use, where one cell is 8
         // units.
         int i1 = bounds[0] >> 8;
         int i2 = bounds[1] >> 8;
         int i3 = bounds[2] - bounds[0] >> 8;
         int i4 = bounds[3] - bounds[1] >> 8;
         int i5 = 0;
         boolean moving = false;

         int savedHeading = heading;
         long shiftX = 0L;
         long shiftY = 0L;

         int side = 0, side1 = 0, side2 = 0, side3 = 0;

         // Picks the leading edges. An axis heading checks one edge, a diagonal heading checks
         // two, and negative speed mirrors the choice. side is the minimum-x edge, side1 the
         // maximum-x edge, side2 the minimum-y edge and side3 the maximum-y edge.
         if ((heading != 180 || this.speed <= 0) && (heading != 0 || this.speed >= 0)) {
            if ((heading != 0 || this.speed <= 0) && (heading != 180 || this.speed >= 0)) {
               if ((heading != 270 || this.speed <= 0) && (heading != 90 || this.speed >= 0)) {
                  if ((heading != 90 || this.speed <= 0) && (heading != 270 || this.speed >= 0)) {
                     if (this.speed >= 0) {
                        if (heading > 0 && heading < 90) {
                           side3 = 1;
                           side1 = 1;
                        } else if (heading > 270) {
                           side1 = 1;
                           side2 = 1;
                        } else if (heading > 180 && heading < 270) {
                           side2 = 1;
                           side = 1;
                        } else if (heading > 90 && heading < 180) {
                           side = 1;
                           side3 = 1;
                        }
                     } else if (heading > 0 && heading < 90) {
                        side2 = 1;
                        side = 1;
                     } else if (heading > 270) {
                        side = 1;
                        side3 = 1;
                     } else if (heading > 180 && heading < 270) {
                        side3 = 1;
                        side1 = 1;
                     } else if (heading > 90 && heading < 180) {
                        side1 = 1;
                        side2 = 1;
                     }
                  } else {
                     side3 = 1;
                  }
               } else {
                  side2 = 1;
               }
            } else {
               side1 = 1;
            }
         } else {
            side = 1;
         }

         if (side != 0) {

            if ((i5 = checkSide1(this, i1, i2, i4)) != 0) {
               moving = true;
               // Distance to the next cell boundary; for example, i1 = 13 gives 16 - 13 = 3. If i1
               // is negative the shift becomes -i1, which moves the edge to 0.
               shiftX = (long) ((i1 / 8 + 1) * 8);
               if (i1 < 0) {
                  shiftX = 0L;
               }

               shiftX -= i1;
               // An axis-aligned type 1 actor is turned toward whichever end of the edge is clear,
               // so it slides around the corner.
               if (type == 1 && heading % 90 == 0) {
                  if ((i5 & 0x80) == 0) {
                     this.setRotation(270);
                  } else if ((i5 & 0x40) == 0) {
                     this.setRotation(90);
                  }
               }
            }
         }

         if (side1 != 0 && (i5 = checkSide1(this, i1 + i3, i2, i4)) != 0) {

            moving = true;
            // Moves the far edge to the last unit before its cell. For example, i1 = 10 and i3 =
            // 12 put the edge at 22; the target is 15, so shiftX = -7.
            shiftX = (long) ((i1 + i3) / 8 * 8 - 1) - i3;
            if (i1 < 0) {
               shiftX = 0L;
            }

            shiftX -= i1;
            if (type == 1 && heading % 90 == 0) {
               if ((i5 & 0x80) == 0) {
                  this.setRotation(270);
               } else if ((i5 & 0x40) == 0) {
                  this.setRotation(90);
               }
            }
         }

         if (side2 != 0 && (i5 = checkSide2(this, i1, i2, i3)) != 0) {

            moving = true;
            shiftY = (long) ((i2 / 8 + 1) * 8);
            if (i2 < 0) {
               shiftY = 0L;
            }

            shiftY -= i2;
            if (type == 1 && heading % 90 == 0) {
               if ((i5 & 0x80) == 0) {
                  this.setRotation(180);
               } else if ((i5 & 0x40) == 0) {
                  this.setRotation(0);
               }
            }
         }

         if (side3 != 0 && (i5 = checkSide2(this, i1, i2 + i4, i3)) != 0) {

            moving = true;
            shiftY = (long) ((i2 + i4) / 8 * 8 - 1) - i4;
            if (i2 < 0) {
               shiftY = 0L;
            }

            shiftY -= i2;
            if (type == 1 && heading % 90 == 0) {
               if ((i5 & 0x80) == 0) {
                  this.setRotation(180);
               } else if ((i5 & 0x40) == 0) {
                  this.setRotation(0);
               }
            }
         }

         // If colliding
         if (moving) {
            this.speed = 0;
            this.limit = 0;
            int scale1 = 0;
            int scale2 = 0;
            int scale;
            // The scale is 16.16 fixed point: how far along the saved heading each axis shift
            // lies. A zero component or zero shift leaves that axis unconstrained.
            if (GameWorld.lookupSinCos(savedHeading, false) != 0 && shiftX != 0L) {
               scale1 = (int) ((shiftX << 16) / (long) GameWorld.lookupSinCos(savedHeading, false));
            } else {
               // 1 << 28 acts as a very large value, so the other axis wins the minimum below.
               scale1 = 268435456;
            }

            if (GameWorld.lookupSinCos(savedHeading, true) != 0 && shiftY != 0L) {
               scale2 = (int) ((shiftY << 16) / (long) GameWorld.lookupSinCos(savedHeading, true));
            } else {
               scale2 = 268435456;
            }

            // The smaller magnitude is the boundary the path reaches first.
            if (Math.min(Math.abs(scale1), Math.abs(scale2)) == Math.abs(scale1)) {
               scale = scale1;
            } else {
               scale = scale2;
            }

            scale1 = scale * GameWorld.lookupSinCos(savedHeading, false);
            scale2 = scale * GameWorld.lookupSinCos(savedHeading, true);
            int offsetX = scale1 >> 8;
            int offsetY = scale2 >> 8;
            // Each axis moves at least its own shift.
            if (Math.abs(offsetX) < Math.abs(shiftX)) {
               offsetX = (int) shiftX;
            }

            if (Math.abs(offsetY) < Math.abs(shiftY)) {
               offsetY = (int) shiftY;
            }

            this.posX += offsetX;
            this.posY += offsetY;
            // Adding 255 before masking rounds up to a multiple of 256 when pushed away from the
            // minimum edge, and otherwise truncates. For example, 0x1234 becomes 0x1300 or 0x1200.
            if (side != 0) {
               this.posX += 255;
            }

            if (side2 != 0) {
               this.posY += 255;
            }

            this.posX &= -256;
            this.posY &= -256;
            // The last argument carries the low 5 bits of the blocking tiles.
            this.onMessage((Entity) null, 4, this.posX, this.posY, i5 & 31);
            this.getBounds();
         }
      }

   }

   // Resolves overlaps with other actors and whether this actor is still supported
   public final void alignToSurface2() {
      if ((flags & 16) != 0 && (flags & 32) == 0) {
         // Only height 0, or type 1 in state 166, starts out supported. Otherwise support must
         // come from the parent or an actor underneath.
         boolean supported = true;
         if (this.height != 0) {
            supported = false;
            if (type == 1 && state == 166) {
               supported = true;
            }
         }

         if (type == 1 && parent != null) {
            // While the parent has flag 1024, leaving its bounds sends message 5. A type 60 parent
            // instead steps this actor back and sends message 4 with 31.
            if ((parent.flags & 1024) != 0 && state != 107 && state != 106 && state != 103 && state != 104) {
               if (!parent.containsPointInBounds(this.posX, this.posY)) {
                  if (parent.type != 60) {
                     this.onMessage(this, 5, 0, 0, 0);
                  } else {
                     this.posX = this.offsetX(-this.speed);
                     this.posY = this.offsetY(-this.speed);
                     this.speed = 0;
                     this.getBounds();
                     this.onMessage(parent, 4, 0, 0, 31);
                  }

                  return;
               }

               supported = true;
            } else if ((parent.flags & 1024) == 0 && parent.containsPointInBounds(this.posX, this.posY)) {
               supported = true;
               // A type 12 parent supports only if the point 512 above is also inside it.
               if (parent.type == 12 && !parent.containsPointInBounds(this.posX, this.posY - 512)) {
                  supported = false;
               }
            }
         }

         int count = GameWorld.activeEntities2.size();

         Actor other;
         for (int idx = 0; idx < count; ++idx) {
            if (GameWorld.activeEntities2.elementAt(idx) instanceof Actor) {
               other = (Actor) GameWorld.activeEntities2.elementAt(idx);
               if (this != other) {
                  if (!supported) {
                     int topHeight = 0;
                     if (other.type == 12) {
                        // The top surface of types 12 and 13 is height plus targetId; type 60 uses
                        // height plus 8.
                        topHeight = other.height + other.targetId;
                     } else if (other.type == 13) {
                        topHeight = other.height + other.targetId;
                     } else if (other.type == 60) {
                        topHeight = other.height + 8;
                     }

                     if (height == topHeight && other.containsPointInBounds(this.posX, this.posY)) {
                        supported |= true;
                        if (parent != null && parent.type == other.type && parent != other) {
                           parent = other;
                        } else if (parent == null) {
                           parent = other;
                        } else if (parent != null && type == 1 && parent.type == 12 && !parent.containsPointInBounds(this.posX, this.posY - 512)) {
                           supported = false;
                        }
                     }
                  }

                  Entity candidate;
                  // Actors at different heights are resolved only for the type pairs the condition
                  // below lets through. A still actor never yields to a moving one.
                  if (height != other.height) {
                     if (speed == 0 && other.speed != 0) {
                        continue;
                     }

                     candidate = null;
                     if (type == 1) {
                        candidate = this;
                     } else if (other.type == 1) {
                        candidate = other;
                     }

                     if (candidate != null && candidate.height == 0 && type != 48 || type == 1 && height != 0 && other.type != 28 || type != 57 && other.type != 57 && type != 12 && other.type != 12 && type != 48 && other.type != 48 && type != 58 && other.type != 58 && type != 20 && other.type != 20 && type != 1) {
                        continue;
                     }
                  }

                  // Both directions of canInteractWith must agree before the overlap is resolved.
                  if ((other.flags & 16) != 0 && this.intersectsRect(other.bounds) && other.canInteractWith(this) && this.canInteractWith(other)) {
                     int newX = this.posX;
                     int newY = this.posY;
                     int boxWidth = bounds[2] - bounds[0];
                     int boxHeight = bounds[3] - bounds[1];
                     // Offset from the box corner to the position; it keeps the box in the same
                     // place relative to the new position.
                     int anchorX = this.posX - bounds[0];
                     int anchorY = this.posY - bounds[1];
                     if (type == 1 && heading % 90 == 0) {
                        int dir = heading;
                        // Reversing means the push direction follows actual motion, not facing.
                        if (speed < 0) {
                           dir += 180;
                           dir %= 360;
                        }

                        if (type == 1 && other.type == 13 && speed == 0) {
                           this.aimAt(other.posX, other.posY);
                           dir = heading;
                        }

                        // The vertical direction is chosen by which half of the other box the
                        // actor is in.
                        if (dir == 270) {
                           if ((other.bounds[1] + other.bounds[3]) / 2 > this.posY) {
                              dir = 90;
                           }
                        } else if (dir == 90 && (other.bounds[1] + other.bounds[3]) / 2 < this.posY) {
                           dir = 270;
                        }

                        if (dir == 180) {
                           if (this.posX <= (other.bounds[0] + other.bounds[2]) / 2) {
                              // Placed one 256 step clear of the other box. For example,
                              // other.bounds[2] = 5120 and anchorX = 512 give newX = 5888.
                              newX = other.bounds[0] - boxWidth - 256 + anchorX;
                           } else {
                              newX = other.bounds[2] + 256 + anchorX;
                           }
                        } else if (dir == 0) {
                           if (this.posX < (other.bounds[0] + other.bounds[2]) / 2) {
                              newX = other.bounds[0] - boxWidth - 256 + anchorX;
                           } else {
                              newX = other.bounds[2] + 256 + anchorX;
                           }
                        }

                        if (dir == 270) {
                           newY = other.bounds[3] + 256 + anchorY;
                        } else if (dir == 90) {
                           newY = other.bounds[1] - boxHeight - 256 + anchorY;
                        }

                        int oldX = this.posX;
                        int oldY = this.posY;
                        int oldHeading = heading;
                        // Temporary speed and heading for a trial move that alignToSurface can
                        // check against the map.
                        speed = 1;
                        this.aimAt(newX, newY);
                        this.setPosition(newX, newY);
                        // Flag 0x2000000 is set only for the duration of this nested call.
                        flags |= 33554432;
                        this.alignToSurface();
                        flags &= -33554433;
                        // If the map pushed the trial position anywhere else, the push is
                        // abandoned and the old position kept.
                        if (this.posX != newX || this.posY != newY) {
                           this.posX = oldX;
                           this.posY = oldY;
                        }

                        heading = oldHeading;
                        speed = 0;
                     } else if (speed > 0 || other.speed == 0) {
                        this.posX = this.offsetX(-this.speed);
                        this.posY = this.offsetY(-this.speed);
                        this.speed = 0;
                     }

                     this.getBounds();
                     this.onMessage(other, 4, this.posX, this.posY, 0);
                  }
               }
            }
         }

         // Restores the heading saved by setRotation during this pass.
         if (type == 1 && Player.previousHeading != -1) {
            heading = Player.previousHeading;
            Player.previousHeading = -1;
         }

         if (!supported) {
            this.onMessage(this, 5, this.posX, this.posY, 0);

         }
      }
   }

   // Copy bounds to temporary bounds, expanded towards the heading
   final int[] expandBounds() {
      // Returns the shared tmpBounds array, which every call overwrites.
      this.getBounds();
      System.arraycopy(bounds, 0, tmpBounds, 0, tmpBounds.length);

      // Grows the box by 1024 only on the side the heading faces. Headings that are not
      // axis-aligned are not grown.
      if (heading == 180) {
         tmpBounds[0] -= 1024;
      } else {
         if (heading == 0) {
            tmpBounds[2] += 1024;
         }
      }

      if (heading == 270) {
         tmpBounds[1] -= 1024;
      } else {
         if (heading == 90) {
            tmpBounds[3] += 1024;
         }
      }

      // Type 3 is also grown by 2048 on every side.
      if (type == 3) {
         tmpBounds[0] -= 2048;
         tmpBounds[1] -= 2048;
         tmpBounds[2] += 2048;
         tmpBounds[3] += 2048;
      }

      return tmpBounds;
   }

   /**
    * Places this actor at a fixed offset from e for each axis heading. Any other heading keeps the
    * position but still refreshes bounds.
    */
   public final void attachTo(Entity e) {
      if (heading == 180) {
         this.posX = e.posX + 256;
         this.posY = e.posY + 768;
      } else if (heading == 0) {
         this.posX = e.posX - 256;
         this.posY = e.posY - 1792;
      } else if (heading == 270) {
         this.posX = e.posX - 1920;
         this.posY = e.posY + 1152;
      } else if (heading == 90) {
         this.posX = e.posX + 1920;
         this.posY = e.posY - 1280;
      }

      this.getBounds();
   }

   /**
    * The event is handled before the type is reapplied from state, and the bounds are rebuilt last
    * for the resulting type.
    */
   public final void reset() {
      this.counter = 0;
      this.timer = 0;
      this.handleEvent(this, 3, 0, 0, 0);
      this.setType(this.state);
      this.getBounds();
   }
}
