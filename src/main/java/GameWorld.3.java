import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {
   private static int elapsedSeconds;
   public static int screenState = -1;
   private static int menuMode;
   private static int menuToggle;
   public static int cursor;
   private static int animFrame;
   private static int animStep;
   public static Frame[] sprites = new Frame[60];
   private static byte[] rawData;
   public static Player player;
   public static int nextScreen = -1;
   public static int nextMenu = -1;
   public static String statusText;
   public static String currentMessage;
   public static int activeItem = -1;
   public static int lastAction = -1;
   private static int[] altMenuItems = new int[]{1098, 1097, 1099, 1008, 1275, 1101, 1003};
   private static int scrollOffset = 0;
   private static int visibleRows = 10;
   private static boolean cheatEnabled;
   private static long frameTicks;
   public static int gameVersion;
   public static int phase;
   public static byte[] indexTable = new byte[]{1, 4, 5, 25, 6, 1, 2, 3, 33, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22};
   private static int[] resourceIds = new int[]{1322, 1323, 1324, 1319, 1320, 1321, -1, 1325, 1326, 1327, 1334, 1335, 1336, 1337, 0, -1, -1, -1, 1331, -1, 1333, 1338, -1, -1, 1155, -1, -1, -1, -1, -1, 1347, 1143, 1329};
   private static DataInputStream dataStream;
   private static Image backgroundImage;
   public static int[] variables = new int[256];
   private static byte[] timers;
   static int tickCount2;
   public static int cameraMode;
   public static int cursorCol;
   private static int bannerTime;
   public static byte[] flagBytes = new byte[1600];
   public static byte[] saveBuffer = new byte[7268];
   private static boolean musicOn = true;

   /**
    * Requires timers to be allocated; the loop below dereferences it.
    */
   private static void resetState2() {
      screenState = 0;
      menuToggle = 0;
      cursor = 0;
      animFrame = 0;
      animStep = 0;
      menuMode = 1;
      menuMode = 2;
      cursor = 0;
      activeItem = -1;
      lastAction = -1;
      currentMessage = null;
      statusText = null;
      nextScreen = -1;
      nextMenu = -1;

      for(int i = 0; i < variables.length; ++i) {
         variables[i] = 0;
      }

      for(int i = 0; i < timers.length; ++i) {
         timers[i] = 0;
      }

      // A negative saveBuffer[1] means no saved game, so drawMenu hides the continue entry and
      // will not resume.
      saveBuffer[1] = -1;

      // Starts at 1 so flagBytes[0] survives a reset; it is set once the 1099 entry is chosen and
      // stops its marker.
      for(int i = 1; i < flagBytes.length; ++i) {
         flagBytes[i] = 0;
      }

      saveBuffer[1] = -1;
      if (!cheatEnabled) {
         backgroundImage = null;
         System.gc();
         // cursor was zeroed above, so this always starts gameVersion 0 at phase indexTable[0],
         // which is 1.
         gameVersion = cursor;
         phase = indexTable[gameVersion];
         screenState = 1;
         stopSound();
         changeScene(3);
      }

   }

   private static void drawHud(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 128, 149);
      graphics.fillRect(0, 0, 128, 149);
      int page;
      drawCommandList(graphics, page = 58 + menuToggle);
      drawText(graphics, new StringBuffer().append(menuToggle + 1).append(" / ").append(4).toString(), 64, 137, 17, 1, 0);
      graphics.setClip(0, 0, 128, 149);
      drawBottomLabels(graphics, 1058, 1061);
      if (isHeld2(4112)) {
         // Adding 4 before the modulo keeps the result non-negative: page 0 wraps to 3. menuToggle
         // stays in 0..3, so pages run 58 to 61.
         menuToggle = (menuToggle - 1 + 4) % 4;
      } else if (isHeld2(8256)) {
         menuToggle = (menuToggle + 1) % 4;
      } else if (isHeld2(65536)) {
         if (screenState == 23) {
            screenState = 0;
            menuToggle = 0;
         } else {
            menuMode = 0;
            menuToggle = 0;
         }
      }

   }

   private static void drawMenu(Graphics graphics) {
      graphics.setColor(-1);
      graphics.fillRect(0, 0, 128, 149);
      graphics.drawImage(backgroundImage, 0, 0, 0);
      int itemCount = 0;
      switch(menuMode) {
      case 0:
         setEntryValue(0, 2, 1, altMenuItems[cursor]);
         int textOffset = 0;
         if (altMenuItems[cursor] == 1099) {
            String label;
            int labelWidth;
            // Half the label width plus 8, at least 16, then halved. A 40-pixel label gives (20 +
            // 8) / 2 = 14.
            textOffset = Math.max(labelWidth = measureText(label = getString(altMenuItems[cursor]), 0, label.length(), 0) / 2 + 8, 16) / 2;
            if (flagBytes[0] == 0) {
               // animated marker next to the entry until it has been chosen once
               int markerX = 128 - (128 - textOffset - 10) / 2;
               sprites[16].drawEntry(graphics, 85, ++tickCount2 % 7, markerX, 123, 0, 0, 0);
               setEntryValue(0, 2, 2, 55);
            }

            setEntryValue(0, 2, 6, 3);
         } else {
            setEntryValue(0, 2, 2, 64);
            setEntryValue(0, 2, 6, 0);
         }

         if (altMenuItems[cursor] == 1098) {
            String label;
            int labelWidth;
            textOffset = Math.max(labelWidth = measureText(label = getString(1098), 0, label.length(), 0) / 2, 16) / 2;
         }

         setEntryValue(0, 1, 4, 64 - textOffset);
         int unusedWidth = 0;
         drawTranslated(graphics, 0, 0, 111);
         drawBottomLabels(graphics, 1077, 1058);
         if (isHeld2(49184)) {
            if (altMenuItems[cursor] == 1098 || altMenuItems[cursor] == 1097) {
               // Resuming restores gameVersion and phase from saveBuffer[0] and saveBuffer[1]; it
               // is only possible while a save exists.
               if (altMenuItems[cursor] == 1097 && saveBuffer[1] >= 0) {
                  backgroundImage = null;
                  System.gc();
                  gameVersion = saveBuffer[0];
                  phase = saveBuffer[1];
                  screenState = 1;
                  stopSound();
               } else if (saveBuffer[1] >= 0) {
                  screenState = 24;
                  menuToggle = 1;
               } else {
                  resetState2();
               }
            } else if (altMenuItems[cursor] == 1003) {
               screenState = 25;
               menuToggle = 1;
            } else if (altMenuItems[cursor] == 1009) {
               musicOn = true;
               altMenuItems[cursor] = 1008;
               loadExtraSound();
               changeScene(6);
            } else if (altMenuItems[cursor] == 1008) {
               musicOn = false;
               altMenuItems[cursor] = 1009;
               stopSound();
            } else if (altMenuItems[cursor] == 1099) {
               stopSound();
               screenState = 18;
               flagBytes[0] = 1;
               writeRecords();
               Ammo.setTitle(getString(1047));
            } else if (altMenuItems[cursor] == 1101) {
               screenState = 22;
               // bannerTime is kept in milliseconds.
               bannerTime = elapsedSeconds * 1000;
            } else if (altMenuItems[cursor] == 1275) {
               screenState = 23;
               menuToggle = 0;
            }

            changeScene(3);
         }

         itemCount = altMenuItems.length;
         break;
      case 2:
         // Draws exactly visibleRows rows, so scrollOffset must stay within indexTable.length -
         // visibleRows (19 - 10 = 9).
         for(int row = scrollOffset; row < scrollOffset + visibleRows; ++row) {
            int selected = row == cursor ? 1 : 0;
            // indexTable holds 1-based positions into resourceIds; the largest, 33, maps to its
            // last element.
            drawText(graphics, getString(resourceIds[indexTable[row] - 1]), 64, 40 + (row - scrollOffset) * 10, 17, 0, selected);
         }

         int labelId = 56;
         drawTranslated(graphics, 56, 64, 75);
         if (isHeld2(49184)) {
            backgroundImage = null;
            System.gc();
            saveBuffer[1] = -1;
            // Clears any save so that choosing a level never resumes an old game.
            gameVersion = cursor;
            phase = indexTable[gameVersion];
            screenState = 1;
            stopSound();
            changeScene(3);
         }

         itemCount = indexTable.length;
         break;
      default:
         break;
      }

      if (isHeld2(5140)) {
         if (menuMode == 2) {
            if (cursor > 0) {
               --cursor;
            }

            if (cursor >= 0 && cursor < indexTable.length - visibleRows && scrollOffset > 0) {
               --scrollOffset;
            }
         } else if (--cursor < 0) {
            cursor = itemCount - 1;
         }

         // Disabled entries are stepped over. 1099 is checked before 1097 because 1099 sits below
         // 1097: with both disabled, 2 goes to 1 and then to 0.
         if (menuMode == 0 && altMenuItems[cursor] == 1099 && !Ammo.ready) {
            --cursor;
         }

         if (0 == menuMode && altMenuItems[cursor] == 1097 && saveBuffer[1] < 0) {
            --cursor;
         }

         changeScene(-1);
      } else if (isHeld2(10560)) {
         if (menuMode == 2) {
            if (cursor < indexTable.length - 1) {
               ++cursor;
            }

            if (cursor >= visibleRows && cursor < indexTable.length && scrollOffset < indexTable.length - visibleRows) {
               ++scrollOffset;
            }
         } else {
            cursor = ++cursor % itemCount;
         }

         // Going down, the order is reversed for the same reason: with both disabled, 1 goes to 2
         // and then to 3.
         if (0 == menuMode && altMenuItems[cursor] == 1097 && saveBuffer[1] < 0) {
            ++cursor;
         }

         if (menuMode == 0 && altMenuItems[cursor] == 1099 && !Ammo.ready) {
            ++cursor;
         }

         changeScene(-1);
      } else if (isHeld2(65536) && menuMode != 0) {
         menuMode = 0;
         cursor = 0;
      }

   }

   public static void enterScene(int mode) {
      if (mode == 12) {
         // Returns without changing screenState, both in phase 15 and when slots 230 to 237 are
         // all empty.
         if (phase == 15) {
            return;
         }

         boolean found = false;

         for(int slot = 230; slot <= 237; ++slot) {
            if (variables[slot] > 0) {
               // Keeps the previously used slot while it still holds something; otherwise it falls
               // back to the first non-empty slot.
               if (Player.lastItemSlot < 0 || variables[Player.lastItemSlot] <= 0) {
                  Player.lastItemSlot = slot;
               }

               found = true;
               break;
            }
         }

         if (!found) {
            return;
         }

         // cursor is relative to slot 230, so it ranges from 0 to 7.
         cursor = Player.lastItemSlot - 230;
      } else {
         cursor = 0;
      }

      screenState = 3;
      menuMode = mode;
      animFrame = 0;
      animStep = 0;
      frameTicks = 0L;
      if (mode == 20) {
         player.flags |= 8;
      }

   }
}
