import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends Canvas implements Runnable {
   public static MIDlet midlet;
   private static boolean exitRequested;
   private static boolean isHidden;
   public static int screenState = -1;
   private static int lastScreen;
   public static int cursor;
   private static int menuToggle;
   private static int animStep;
   public static Random random = new Random();
   static int tickCount2;
   static int animTick;
   private static boolean linkOpened;
   private static Image backBuffers[] = new Image[1];
   private static Graphics backGraphics[] = new Graphics[1];
   public static int currentId = -1;
   private static int fpsCap;
   public static int phase;
   private static byte[] rawData;
   public static int[] variables = new int[256];
   private static DataInputStream dataStream;
   public static Player player;
   public static int cameraMode;
   public static int cameraX;
   public static int cameraY;
   public static int cursorCol;
   public static int targetY;
   private static int counterA;
   private static int counterB;
   public static int extraInt;
   public static byte[][] frameData2;
   private static Frame[] altGlyphFonts = new Frame[3];
   private static String[] extraStringCache;
   public static int cameraMinX;
   public static int cameraMaxX;
   public static int cameraMinY;
   public static int cameraMaxY;
   public static Entity focus;
   private static Entity pendingActor;
   static boolean reloading;
   public static Actor mount;
   public static int[] bounds = new int[4];
   private static int shakeOffset;
   public static int cameraShake;
   private static int focusTimer;
   private static int maxSpeedX;
   private static int maxSpeedY;
   private static int[] shakePattern = {2, 1, 1, 0, 1, 0, 0, 1, 0, 0, -1, 0, -1, -1, -1, -2};
   private static int shakeIndex;
   private static int shakeDirection;
   public static int actionType;
   private static int actionParam;
   private static int actionTimer;
   private static boolean gameOver;
   public static String statusText;
   public static boolean buffersSwapped;
   private static int pressedKey;
   private static int pressedKeyTicks;

   public final void run() {
      int target = 0;
      exitRequested = false;
      screenState = 17;

      while(!exitRequested) {
         if (!isHidden) {
            target = 83;
            long frameStart = System.currentTimeMillis();
            ++animTick;
            long start = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            long elapsed = System.currentTimeMillis() - start;
            // 83 ms per frame is about 12 frames a second. The loop only sleeps when fpsCap is 0
            // or above 95.
            if (elapsed < (long)target && (fpsCap == 0 || fpsCap > 95)) {
               try {
                  Thread.sleep((long)target - elapsed);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }

            if (ammo.subtitle != null) {
               exitRequested = true;
            }

            long frameEnd = System.currentTimeMillis();
         }
      }

      // linkOpened ensures the request is made once, and it is cleared again if the call throws.
      if (ammo.subtitle != null && !linkOpened) {
         try {
            linkOpened = true;
            ((MIDlet)GloftMAM2.instance).platformRequest(ammo.subtitle);
         } catch (Exception e) {
            linkOpened = false;
         }
      }

      // The display is released before notifyDestroyed, as this is the MIDlet's last step.
      Display.getDisplay(midlet).setCurrent(null);
      midlet.notifyDestroyed();
   }

   public final void hideNotify() {
      isHidden = true;
   }

   public final void showNotify() {
      // After the app returns from the background, these screens get menuToggle set, and key state
      // is cleared so held keys are not replayed.
      if (screenState == 7 || screenState == 9 || screenState == 25) {
         menuToggle = 1;
      }

      isHidden = false;
      resetKeys();
      if (screenState == 2) {
         enterScene(0);
         return;
      } else if (screenState == 3) {
         if (lastScreen != 25 && lastScreen != 24 && lastScreen != 23 && lastScreen != 15) {
            animStep = 0;
         } else {
            menuToggle = 1;
         }
      } else if (screenState == 25 || screenState == 24) {
         menuToggle = 1;
      }

      pressedKey = 0;
      pressedKeyTicks = 0;
   }

   private static void initBuffers() {
      for(int i = 0; i < 1; ++i) {
         // This holds 17×16 tiles of 8 pixels, the wrap sizes used by drawTiledArea.
         backBuffers[0] = Image.createImage(136, 128);
         backGraphics[0] = backBuffers[0].getGraphics();
      }

   }

   private static void drawTiledArea(Graphics graphics, int startX, int startY, int endX, int endY, int tileLayerStart, int tileLayerEnd, int mapWidth, int mapHeight) {
      // The back buffer is a 136×128 ring of 8-pixel tiles, so screen positions wrap modulo its
      // size. For example, startX = -3 gives -24 % 136 = -24, which line 157 turns into 112.
      int pixelX = (startX << 3) % 136;
      // wrap the column range into the map
      if (startX < 0 || startX >= mapWidth) {
         int wrappedX = startX % mapWidth;
         if (wrappedX < 0) {
            wrappedX += mapWidth;
            pixelX = (136 + pixelX) % 136;
         }

         // The column range is shifted by the same amount as startX so its width is kept. Columns
         // past mapWidth are folded back in the inner loop.
         endX = wrappedX + endX - startX;
         startX = wrappedX;
      }

      int pixelY = (startY << 3) % 128;
      // wrap the row range into the map
      if (startY < 0 || startY >= mapHeight) {
         int wrappedY = startY % mapHeight;
         if (wrappedY < 0) {
            wrappedY += mapHeight;
            pixelY = (128 + pixelY) % 128;
         }

         endY = wrappedY + endY - startY;
         startY = wrappedY;
      }

      for(int row = startY; row <= endY; ++row) {
         int mapY = row;
         if (row >= mapHeight) {
            mapY = row % mapHeight;
         }

         int drawX = pixelX;
         int tileIdx = mapY * mapWidth + startX;

         for(int col = startX; col <= endX; ++col) {
            // On crossing a multiple of mapWidth, the index steps back one map row so drawing
            // continues from column 0 of the same row.
            if (col > 0 && col % mapWidth == 0) {
               tileIdx -= mapWidth;
            }

            for(int layer = tileLayerStart; layer <= tileLayerEnd; ++layer) {
               drawTile(graphics, layer, tileIdx, drawX, pixelY);
            }

            ++tileIdx;
            drawX += 8;
            if (drawX >= 136) {
               drawX -= 136;
            }
         }

         pixelY += 8;
         if (pixelY >= 128) {
            pixelY -= 128;
         }
      }

   }

   public static void drawTile(Graphics graphics, int layer, int tileIdx, int x, int y) {
      // Ids come from layers 0..2 and flag bits from layer + 3, so layer must stay below 3 to
      // match altGlyphFonts.
      int tileId = frameData2[layer][tileIdx] & 255;
      // An id whose high nibble is all ones is not drawn.
      if ((tileId & 240) != 240) {
         int shift = 0;
         int drawX = x;
         int drawY = y;
         // two flip bits per tile, four tiles per byte
         byte aByte = frameData2[layer + 3][tileIdx >> 2];
         // Bits are read most significant first. For example, tileIdx 5 reads byte 1 with mask
         // 0x20, then 0x10.
         int mask = 1 << 7 - ((tileIdx & 3) << 1);
         if ((aByte & mask) != 0) {
            shift = 2;
            drawY = y + 8;
         }

         if ((aByte & mask >> 1) != 0) {
            shift |= 1;
            drawX = x + 8;
         }

         altGlyphFonts[layer].drawFrame(graphics, tileId, drawX, drawY, shift);
      }
   }

   static void playSound(int shake) {
      // This starts the decaying vertical shake handled in updateActors, with the given amplitude.
      cameraShake = 1;
      shakeOffset = shake;
   }

   static void updateActors() {
      switch (cameraMode) {
         case 1:
            break;
         default:
            maxSpeedX = 6;
            maxSpeedY = 6;
            if (mount != null && mount.state != 0) {
               mount.update2();
            } else {
               removeDead();
            }

            if (reloading) {
               cameraX = cursorCol;
               cameraY = targetY;
               reloading = false;
               counterA = 0;
               counterB = 0;
            } else {
               if (focus == player) {
                  if (cameraMode == 2) {
                     if (cameraX == cursorCol && cameraY == targetY) {
                        cameraMode = 0;
                     }
                  } else if ((player.state == 0 || player.state == 156 || player.state == 111) && actionType != 7) {
                     if (tickCount2 - player.lastActiveTick > 1) {
                        counterA = 0;
                        counterB = 0;
                        // Break leaves the switch, which skips the focus countdown. The shake and
                        // the clamping below still run.
                        break;
                     }

                     if (counterA == 0 && counterB == 0 && tickCount2 - player.lastActiveTick < 8) {
                        break;
                     }

                     if (player.lastState == 0 || player.lastState == 156) {
                        cursorCol = player.posX >> 8;
                        targetY = (player.posY >> 8) - 10 - (player.height >> 8);
                        cursorCol -= 64;
                        targetY -= 60;
                     }
                  }
               }

               int deltaX = cursorCol - cameraX;
               int diff = targetY - cameraY;
               // Within twice the speed limit, the limit drops to half the remaining gap, so the
               // camera eases in. For example, a gap of 10 with limit 6 gives a limit of 5, and a
               // gap of 0 gives 0, which holds the camera still.
               if (Math.abs(deltaX) <= maxSpeedX << 1) {
                  if (Math.abs(deltaX) > 1) {
                     maxSpeedX = Math.abs(deltaX) / 2;
                  } else {
                     maxSpeedX = Math.abs(deltaX);
                  }
               }

               // The speed grows by 2 per tick toward the target and is capped by the limit just
               // set.
               counterA += deltaX > 0 ? 2 : -2;
               counterA = clamp(counterA, -maxSpeedX, maxSpeedX);
               if (counterA != 0) {
                  int side = counterA > 0 ? 2 : 0;
                  int tx = bounds[side] + (counterA << 8);
                  if (tileAt(tx, bounds[1]) == 30 || tileAt(tx, bounds[3]) == 30) {
                     int col = tx >> 8;
                     // Tile 30 blocks the view, so the camera stops on the 8-pixel boundary next
                     // to it. For example, moving right into column 205 gives 205 - 5 - 128 = 72,
                     // and the 128-wide view then ends at 199.
                     cameraX = counterA > 0 ? col - col % 8 - 128 : col + 8 - (col + 8) % 8;
                     counterA = 0;
                  }
               }

               if (Math.abs(diff) <= maxSpeedY << 1) {
                  if (Math.abs(diff) > 1) {
                     maxSpeedY = Math.abs(diff) / 2;
                  } else {
                     maxSpeedY = Math.abs(diff);
                  }
               }

               counterB += diff > 0 ? 2 : -2;
               counterB = clamp(counterB, -maxSpeedY, maxSpeedY);
               if (counterB != 0) {
                  int side = counterB > 0 ? 3 : 1;
                  int ty = bounds[side] + (counterB << 8);
                  if (tileAt(bounds[0], ty) == 30 || tileAt(bounds[2], ty) == 30) {
                     int row = ty >> 8;
                     // As with the horizontal case, but the view is 120 pixels high.
                     cameraY = counterB > 0 ? row - row % 8 - 120 : row + 8 - (row + 8) % 8;
                     counterB = 0;
                  }
               }

               cameraX += counterA;
               cameraY += counterB;
            }

            if (focusTimer > 0 && counterA == 0 && counterB == 0 && (!(focus instanceof Actor) || ((Actor)focus).speed == 0) && --focusTimer == 0) {
               setFocus(player, true, 0);
            }
            break;
      }

      if (cameraShake != 0) {
         // The offset flips sign every tick and shrinks by one on every positive turn. For
         // example, 3 gives -3, 2, -2, 1, -1, 0, and then the shake ends.
         cameraShake = -cameraShake;
         shakeOffset = -shakeOffset;
         if (shakeOffset > 0) {
            --shakeOffset;
         }

         if (shakeOffset == 0) {
            cameraShake = 0;
         }
      } else if (phase == 6 && !buffersSwapped) {
         switch (shakeDirection) {
            case 0:
               // The pattern sums to zero, so each 16-tick pass peaks at +6 and returns to where
               // it began. The mirrored pass dips to -6.
               shakeOffset = shakePattern[shakeIndex];
               ++shakeIndex;
               if (shakeIndex >= shakePattern.length) {
                  shakeDirection = 1;
                  shakeIndex = 0;
               }
               break;
            case 1:
               shakeOffset = -shakePattern[shakeIndex];
               ++shakeIndex;
               if (shakeIndex >= shakePattern.length) {
                  shakeDirection = 0;
                  shakeIndex = 0;
               }
               break;
            default:
               break;
         }
      }

      cameraX = cameraX;
      cameraY += shakeOffset;
      // Clamping comes after the shake so the shake can never push the view past the camera
      // limits.
      cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
      cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
      // Bounds are inclusive view edges in 8-bit fixed point, for a view 128 wide and 120 high.
      bounds[0] = cameraX << 8;
      bounds[1] = cameraY << 8;
      bounds[2] = cameraX + 128 - 1 << 8;
      bounds[3] = cameraY + 120 - 1 << 8;
   }

   static void removeDead() {
      if (focus != player && actionType != 7) {
         if (focus.type == 13) {
            cursorCol = (focus.posX >> 8) + randomInRange(0, 4);
            targetY = (focus.posY - focus.height >> 8) - 20 + randomInRange(0, 4) + 60;
            maxSpeedX = 12;
            maxSpeedY = 12;
         } else {
            cursorCol = focus.posX >> 8;
            targetY = (focus.posY - focus.height >> 8) - 10;
            maxSpeedX = 12;
            maxSpeedY = 12;
         }
      } else {
         Actor parent = ((Actor)player).parent;
         maxSpeedX = 7;
         maxSpeedY = 7;
         if (parent != null && (parent.type == 60 || parent.type == 61)) {
            cursorCol = parent.posX >> 8;
            targetY = (parent.posY - parent.height >> 8) - 10;
            cameraMode = 2;
            maxSpeedX = 36;
            maxSpeedY = 36;
            cursorCol = parent.offsetX(parent.speed << 1) >> 8;
            targetY = parent.offsetY(parent.speed << 1) >> 8;
         } else if (((Actor)player).parent != null && ((Actor)player).parent.type == 13 && ((Actor)player).parent.params[7] == 5) {
            cursorCol = ((Actor)player).parent.posX >> 8;
            targetY = (((Actor)player).parent.posY >> 8) + 16;
            cameraMode = 2;
         } else {
            // 2560 is 10 << 8, i.e. 10 pixels in the 8-bit fixed-point units used for positions.
            cursorCol = player.offsetX(2560) >> 8;
            targetY = (player.offsetY(2560) >> 8) - 10 - (player.height >> 8);
         }

         if (7 == actionType) {
            maxSpeedX = 8;
            maxSpeedY = 8;
         }
      }

      // This turns a centre point into the view's top-left corner, half of 128 by 120.
      cursorCol -= 64;
      targetY -= 60;
   }

   static void alignToBlocks() {
      boolean brow1 = tileAt(bounds[0], bounds[1]) == 30;
      boolean brow2 = tileAt(bounds[2], bounds[1]) == 30;
      boolean brow1_ = tileAt(bounds[0], bounds[3]) == 30;
      boolean brow2_ = tileAt(bounds[2], bounds[3]) == 30;
      // push the camera out of a column of blocking tiles
      if (brow1 && brow1_ || brow2 && brow2_) {
         // When both corners on one side sit in tile 30, this scans a whole tile (2048 = 8 << 8)
         // at a time until clear. It then trims to the tile edge so the view sits just outside the
         // blocks.
         int step = brow1 && brow1_ ? 2048 : -2048;
         int edge = step > 0 ? bounds[0] : bounds[2];

         int offset;
         for(offset = step; tileAt(edge + offset, bounds[1]) == 30 && tileAt(edge + offset, bounds[3]) == 30; offset += step) {
         }

         offset -= step > 0 ? edge % step : step + edge % step + 256;
         cameraX += offset >> 8;
         bounds[0] += offset;
         bounds[2] += offset;
      }

      // push the camera out of a row of blocking tiles
      if (brow1 && brow2 || brow1_ && brow2_) {
         int step = brow1 && brow2 ? 2048 : -2048;
         int edge = step > 0 ? bounds[1] : bounds[3];

         int offset;
         for(offset = step; tileAt(bounds[0], edge + offset) == 30 && tileAt(bounds[2], edge + offset) == 30; offset += step) {
         }

         offset -= step > 0 ? edge % step : step + edge % step + 256;
         cameraY += offset >> 8;
         bounds[1] += offset;
         bounds[3] += offset;
      }

   }

   /**
    * A null actor restores the focus saved by the last change, or the player if none was saved.
    * Only one earlier focus is remembered.
    */
   static void setFocus(Entity actor, boolean reload, int timer) {
      if (actor == null) {
         focus = pendingActor;
         reloading = reload;
         if (focus == null) {
            focus = player;
         }

         focusTimer = timer;
      } else if (actor != focus) {
         pendingActor = focus;
         focus = actor;
         reloading = reload;
         focusTimer = timer;
      }

   }

   public static int clamp(int value, int min, int max) {
      value = Math.max(value, min);
      value = Math.min(value, max);
      return value;
   }

   public static void startAction(byte action, int param) {
      actionType = action;
      actionParam = param;
      actionTimer = 0;
      // Action 18 runs with a timer of 64, while action 10 sets nothing beyond the fields above.
      if (action == 18) {
         actionTimer = 64;
      } else if (action != 10) {
         if (action == 11) {
            menuToggle = 0;
            resetKeys();
            // During game over, action 11 only resets input and keys.
            if (gameOver) {
               return;
            }

            actionTimer = 100;
            finishAction();
            actionTimer = 0;
         } else if (action == 11 || action == 11) {
            setTransition(-1, 3);
         } else {
            if (action == 14) {
               ((Actor)player).parent = createEntity(0, 47, cameraX + 64 << 8, cameraY + 60 << 8);
               ((Actor)player).parent.flags |= 2048;
               ((Actor)player).parent.height = -15360;

               for(int i = 0; i < 3; ++i) {
                  Actor child;
                  (child = createEntity(92, 47, cameraX + 16 + 6 << 8, cameraY + 120 - 29 + (i << 3) << 8)).flags |= 2048;
                  child.state = 12;
                  child.targetId = i;
                  child.setAnimation(1);
               }

               variables[27] = 50;
               player.setState(111);
               stopSound();
               changeScene(-1);
            } else if (actionType == 6) {
               setEntryValue(currentId, 3, 8, 0);
               short entryKey = getEntryValue(currentId, 2, 1);
               // Unlisted entry keys leave petType at -1, which selects the 8/8/112 values below.
               int petType = -1;
               switch (entryKey) {
                  case 18:
                  case 1352:
                     petType = 40;
                     break;
                  case 1083:
                     petType = 37;
                     break;
                  case 1091:
                     petType = 19;
                     break;
                  case 1092:
                     petType = 38;
                     break;
                  case 1316:
                     petType = 39;
                     break;
                  case 1317:
                     petType = 41;
                     break;
                  case 1410:
                     petType = 47;
                     break;
                  default:
                     break;
               }

               setEntryValue(currentId, 4, 1, 19);
               setEntryValue(currentId, 4, 2, petType);
               if (petType >= 0) {
                  setEntryValue(currentId, 2, 2, 24);
                  setEntryValue(currentId, 3, 2, 24);
                  setEntryValue(currentId, 3, 7, 96);
               } else {
                  setEntryValue(currentId, 2, 2, 8);
                  setEntryValue(currentId, 3, 2, 8);
                  setEntryValue(currentId, 3, 7, 112);
               }
            }
         }
      }

   }
}
