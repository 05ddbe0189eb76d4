/*
 * Draws a smooth-scrolling list of text lines and a paged text panel, and saves or loads the
 * game's progress as a single fixed-layout 191-byte record in the device record store. Almost all
 * state is held in static fields. Loading overwrites the same fields that painting and saving
 * read. paintScroller renders each new row lazily into a ring of 12 rows in an off-screen buffer,
 * then copies two slices of that ring to the screen every frame. paintText joins the lines of one
 * page and lays them out through the same off-screen Graphics. syncRecordStore packs and unpacks
 * fields at fixed byte offsets, so save and load must always use the same layout, and resetState
 * restores defaults and saves them at once.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable {
   private static Random random;
   static Sprite currentScreen;
   /**
    * Shared sprite table; drawTile always takes its sheet from slot 20.
    */
   static Sprite[] sprites = new Sprite[31];
   private static Sprite infoPanel;
   private static int flickerFrame = 0;
   private static short[] cursorBase;
   /**
    * Drawing target for scroller rows and page layouts; paintScroller treats it as a
    * 264-pixel-tall ring of twelve 22-pixel rows.
    */
   private static Graphics backBuffer2;
   public static Image backBuffer;
   /**
    * When nonzero, the next paintScroller clears the whole 240x320 screen and redraws the soft
    * keys, then sets this back to 0.
    */
   private static int cacheY;
   private static byte[][] tileData;
   private static long elapsed = 0L;
   private static int lineStart;
   private static boolean needsRedraw;
   private static int animStep2;
   /**
    * Scroll offset in pixels from the top of the line list; paintScroller wraps it to 0 once it
    * reaches lineLimit.
    */
   private static int scrollPos;
   private static int lineCount;
   /**
    * Y pixel position of each scroller line; negative entries are skipped, and the draw loop stops
    * at the first line below the row, so entries are kept in ascending order.
    */
   private static int[] cachedRows;
   /**
    * Index of the last row rendered into the ring; -1 forces the next frame to render a row.
    */
   private static int hoverIndex2;
   private static int lineLimit;
   private static int lineIndex;
   /**
    * Current scroll speed in 8.8 fixed point, so 256 is one pixel per frame.
    */
   private static int scrollSpeed;
   private static boolean autoPlay;
   private static int lineTotal;
   static byte[] flags;
   private static byte spread;
   private static long lastTickTime = 0L;
   private static long frameTime = 0L;
   private static boolean inMenu = false;
   private static boolean firstRun2 = true;
   private static String version = "x.x.x";
   private static byte[] initials;
   private static int colorR;
   private static int colorG;
   private static int colorB;
   /**
    * 60 two-bit entries packed four per byte, lowest bits first.
    */
   private static final byte[] achievementBits;
   private static byte[] enabledFlags;
   private static int[] timestamps;
   static int[][] bonusTable;
   static byte[] csTab;
   /**
    * Holds bytes 0..190; the load path accepts only a record of exactly 191 bytes.
    */
   private static byte[] saveBuffer;
   private static byte cursorRow2;
   private static boolean hardMode;
   private static boolean hardMode2;
   static byte difficulty2;
   private static int nextAnimTime;
   public static int deathAnimFrames;
   private static byte[] itemPowers;
   private static int hitCount;
   private static byte cursorCol2;
   private static byte cursorY;
   private static byte[] counts;
   private static int animationTick;
   private static int difficulty3;
   private static int party;
   private static int requestId;
   static int selectedIndex;
   private static int[] animOffsets;
   private static int[] rowOffsets;
   private static int[] columnOffsets;
   private static int[] costTable;
   private static int animOffset;
   private static String bodyText;
   static String titleText;
   private static int state;
   static short energy;
   private static byte cursorCol2_2;
   private static byte partner;
   private static int savedMode;
   private static int sessionTicks;
   private static int sessionFrames;
   private static byte stageIndex;
   private static boolean optionFlag;

   private static void paintScroller(Graphics graphics) {
      if(cacheY != 0) {
         cacheY = 0;
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(-16777216);
         graphics.fillRect(0, 0, 240, 320);
         if(inMenu) {
            drawSoftKeys(graphics, 7, 48);
         } else {
            drawSoftKeys(graphics, 46, 7);
         }
      }

      // Base target is 512 (2 px per frame); the first bit mask raises it to 2048 (8 px), and the
      // second halves whichever value was chosen.
      int target = 512;
      if((nextAnimTime & 2304) != 0) {
         target = 2048;
      }

      if((nextAnimTime & 1028) != 0) {
         target >>= 1;
      }

      // ease the scroll speed towards the target speed
      scrollSpeed = 3 * scrollSpeed + target >> 2;
      // Snapping is needed because the integer average can stall: with speed 510 and target 512,
      // (3*510+512)>>2 is still 510.
      if((scrollSpeed - target > 0 ? scrollSpeed - target : -(scrollSpeed - target)) < 4) {
         scrollSpeed = target;
      }

      // Only whole pixels are added; the fraction is dropped every frame, so a speed below 256
      // does not move the list.
      scrollPos += scrollSpeed >> 8;
      if(scrollPos >= lineLimit) {
         // Clearing hoverIndex2 makes the wrap render a fresh row even when the new row index
         // equals the old one.
         hoverIndex2 = -1;
         scrollPos = 0;
      }

      // For example, scrollPos 50 gives row 2 with a 6-pixel offset into it.
      int row = scrollPos / 22;
      int offset = scrollPos % 22;
      if(row != hoverIndex2) {
         hoverIndex2 = row;
         // the back buffer is a ring of 12 rows, 22 pixels each
         if(++lineIndex == 12) {
            lineIndex = 0;
         }

         int slotY;
         // The new row goes into the slot just before lineIndex, which shows at the bottom of the
         // window; with lineIndex 0 it wraps to slot 11 at y 242.
         if((slotY = (lineIndex - 1) * 22) < 0) {
            slotY += 264;
         }

         backBuffer2.setClip(0, slotY, 240, 22);
         backBuffer2.setColor(-16777216);
         backBuffer2.fillRect(0, slotY, 240, 22);
         int rowTop = row * 22;
         for(int line = 0; line < lineCount; ++line) {
            int lineY;
            // A line counts if any part of its 20-pixel height reaches the row, so a line that
            // starts above the row is still drawn and clipped to the slot.
            if((lineY = cachedRows[line]) >= 0 && lineY + 20 >= rowTop) {
               if(lineY > rowTop + 22) {
                  break;
               }

               currentScreen.setPalette(0);
               Sprite.setGraphics(backBuffer2);
               if(line == 2) {
                  String text = new StringBuffer().append(Sprite.bytesToString(getBlobSegment(1, line))).append(version).toString();
                  // Anchor 17 is HCENTER|TOP, so the text is centred on x 120.
                  currentScreen.drawText(Sprite.stringToBytes(text), 120, slotY + lineY - rowTop, 17);
               } else {
                  currentScreen.drawText(getBlobSegment(1, line), 120, slotY + lineY - rowTop, 17);
               }

               Sprite.resetGraphics();
            }
         }
      }

      int bufferTop = lineIndex * 22;
      int firstHeight;
      // The 242-pixel window at screen y 39 shows the ring from bufferTop+offset to its end, then
      // continues from ring top. Example: lineIndex 3, offset 6 gives bufferTop 66 and firstHeight
      // 192, with the image drawn at y -33 so that ring y 72 lands on screen y 39.
      if((firstHeight = 264 - bufferTop - offset) > 0) {
         if(firstHeight > 242) {
            firstHeight = 242;
         }

         graphics.setClip(0, 39, 240, firstHeight);
         graphics.drawImage(backBuffer, 0, 39 - offset - bufferTop, 20);
      }

      if(firstHeight < 242) {
         // The second slice draws the ring from its top at y 39+firstHeight, which fills the rest
         // of the window after the wrap.
         graphics.setClip(0, 39 + firstHeight, 240, 242 - firstHeight);
         graphics.drawImage(backBuffer, 0, 39 + firstHeight, 20);
      }

      // Restores the full-screen clip so later drawing is not confined to the last slice.
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Shows page animStep2 of the lineTotal lines that start at lineStart in blob segment 0.
    */
   private static void paintText(Graphics graphics) {
      // The panel uses style 2 only in state 10.
      if(state == 10) {
         infoPanel.setStyle(2);
      } else {
         infoPanel.setStyle(1);
      }

      // pages are separated by lines holding a single '*'
      int first = 0;
      int breaks = 0;
      if(animStep2 != 0) {
         for(int i = 0; i < lineTotal; ++i) {
            byte[] line;
            if((line = getBlobSegment(0, lineStart + i)).length == 1 && line[0] == 42) {
               ++breaks;
               if(breaks == animStep2) {
                  first = i + 1;
                  break;
               }
            }
         }
      }

      // The page ends at the next separator after its first line, or at lineTotal.
      int end = lineTotal;
      for(int i = first + 1; i < lineTotal; ++i) {
         byte[] line;
         if((line = getBlobSegment(0, lineStart + i)).length == 1 && line[0] == 42) {
            end = i;
            break;
         }
      }

      byte[] text = Sprite.stringToBytes("");
      for(int i = first; i < end; ++i) {
         byte[] joined = concatBytes(text, getBlobSegment(0, lineStart + i));
         if(i == 2 && lineStart == 0) {
            joined = appendEncodedString(joined, version);
         }

         if(i != end - 1) {
            joined = appendEncodedString(joined, "\n");
         }

         (text = appendEncodedString(joined, "  "))[text.length - 2] = 1;
         text[text.length - 1] = -1;
      }

      // Text is laid out 222 pixels wide and drawn centred at (120, 150).
      short[] layout = infoPanel.layoutText(text, 222, 320);
      Sprite.setGraphics(backBuffer2);
      infoPanel.drawLayout(text, layout, 120, 150, 0, -1, 3);
      Sprite.resetGraphics();
   }

   private static void setMode(int mode) {
      // Switching mode always restarts the per-mode animation counters before the new state is
      // set.
      animOffset = -1;
      deathAnimFrames = 65535;
      state = mode;
   }

   // saves (save == true) or loads the 191-byte game record
   private static boolean syncRecordStore(boolean save) {
      RecordStore store = null;
      RecordEnumeration records = null;

      try {
         // The store is created if it does not exist. Only the first enumerated record is ever
         // read or written. The method returns true on success and false on a store error, a
         // missing record or a record of the wrong length.
         records = (store = RecordStore.openRecordStore("AmericanGangster", true)).enumerateRecords(null, null, false);
         if(save) {
            saveBuffer[0] = (byte)savedMode;
            saveBuffer[1] = (byte)(firstRun2?1:0);
            saveBuffer[2] = partner;
            saveBuffer[189] = difficulty2;
            saveBuffer[190] = (byte)(optionFlag?1:0);
            // Clamping changes the live value as well as the saved copy.
            if(costTable[difficulty2] > 999999999) {
               costTable[difficulty2] = 999999999;
            }

            // Each int is written as four bytes, most significant first; the load path rebuilds it
            // in the same order.
            saveBuffer[3] = (byte)(costTable[0] >> 24);
            saveBuffer[4] = (byte)(costTable[0] >>> 16);
            saveBuffer[5] = (byte)(costTable[0] >>> 8);
            saveBuffer[6] = (byte)costTable[0];
            saveBuffer[7] = (byte)(costTable[1] >> 24);
            saveBuffer[8] = (byte)(costTable[1] >>> 16);
            saveBuffer[9] = (byte)(costTable[1] >>> 8);
            saveBuffer[10] = (byte)costTable[1];
            saveBuffer[11] = difficulty2;
            saveBuffer[12] = flags[0];
            saveBuffer[13] = flags[1];
            saveBuffer[14] = (byte)difficulty3;
            saveBuffer[15] = (byte)energy;
            System.arraycopy(initials, 0, saveBuffer, 16, 3);
            System.arraycopy(achievementBits, 0, saveBuffer, 19, 15);
            // rank is min(25, (cost + requestId) / 100000); e.g. cost 1234567 gives 12, and with
            // 30 completed entries spread = 12 + 30*75/60 = 49, at most 100.
            int rank = 25 > (costTable[difficulty2] + requestId) / 100000?(costTable[difficulty2] + requestId) / 100000:25;
            int completed = 0;

            // each achievement takes two bits, the value 2 marks it as done
            for(int i = 0; i < 60; ++i) {
               // Entry i sits in byte i/4 at bit shift (i%4)*2; e.g. i 5 reads bits 2-3 of byte 1.
               if(((achievementBits[i / 4] & 255) >> (i % 4 << 1) & 3) == 2) {
                  ++completed;
               }
            }

            spread = (byte)(rank + completed * 75 / 60);
            saveBuffer[34] = spread;
            saveBuffer[35] = (byte)colorR;
            saveBuffer[36] = (byte)colorG;
            saveBuffer[37] = (byte)colorB;
            // Both flag bytes are zeroed first because the loop only ORs bits in.
            saveBuffer[38] = 0;
            saveBuffer[39] = 0;
            int flagByte = 0;

            for(int i = 0; i < 11; ++i) {
               if(i != 0 && i % 8 == 0) {
                  ++flagByte;
               }

               // Eleven flags fill bits 0-7 of byte 38 and bits 0-2 of byte 39; e.g. i 9 sets bit
               // 1 of byte 39.
               saveBuffer[38 + flagByte] |= enabledFlags[i] << i - (flagByte << 3);
            }

            for(int i = 0; i < 11; ++i) {
               // Layout: timestamps 42-85, counts 86-96, party 97, bonus rows 98-117 and 118-137,
               // cursor 138-139, cursorBase 140-167, csTab 168-174, seconds 182-185.
               saveBuffer[42 + (i << 2)] = (byte)(timestamps[i] >> 24);
               saveBuffer[42 + (i << 2) + 1] = (byte)(timestamps[i] >>> 16);
               saveBuffer[42 + (i << 2) + 2] = (byte)(timestamps[i] >>> 8);
               saveBuffer[42 + (i << 2) + 3] = (byte)timestamps[i];
            }

            for(int i = 0; i < 11; ++i) {
               saveBuffer[86 + i] = counts[i];
            }

            saveBuffer[97] = (byte)party;

            for(int i = 0; i < 5; ++i) {
               saveBuffer[98 + (i << 2)] = (byte)(bonusTable[0][i] >> 24);
               saveBuffer[98 + (i << 2) + 1] = (byte)(bonusTable[0][i] >>> 16);
               saveBuffer[98 + (i << 2) + 2] = (byte)(bonusTable[0][i] >>> 8);
               saveBuffer[98 + (i << 2) + 3] = (byte)bonusTable[0][i];
               saveBuffer[118 + (i << 2)] = (byte)(bonusTable[1][i] >> 24);
               saveBuffer[118 + (i << 2) + 1] = (byte)(bonusTable[1][i] >>> 16);
               saveBuffer[118 + (i << 2) + 2] = (byte)(bonusTable[1][i] >>> 8);
               saveBuffer[118 + (i << 2) + 3] = (byte)bonusTable[1][i];
            }

            saveBuffer[138] = cursorCol2_2;
            saveBuffer[139] = cursorY;

            for(int i = 0; i < 14; ++i) {
               saveBuffer[140 + (i << 1)] = (byte)(cursorBase[i] >>> 8);
               saveBuffer[140 + (i << 1) + 1] = (byte)cursorBase[i];
            }

            for(int i = 0; i < 7; ++i) {
               saveBuffer[168 + i] = csTab[i];
            }

            // play time is stored in seconds
            int seconds = (int)(frameTime / 1000L);
            saveBuffer[182] = (byte)(seconds >> 24);
            saveBuffer[183] = (byte)(seconds >>> 16);
            saveBuffer[184] = (byte)(seconds >>> 8);
            saveBuffer[185] = (byte)seconds;
            saveBuffer[186] = (byte)(autoPlay?1:0);
            saveBuffer[187] = (byte)(hardMode2?1:0);
            saveBuffer[188] = (byte)(hardMode?1:0);
            // The first existing record is overwritten in place; a record is added only when the
            // store is empty.
            if(records.hasNextElement()) {
               store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
            } else {
               store.addRecord(saveBuffer, 0, saveBuffer.length);
            }

            return true;
         }

         try {
            byte[] record;
            // A record of any other length returns false and leaves every field unchanged.
            if((record = store.getRecord(records.nextRecordId())).length == 191) {
               savedMode = record[0] & 255;
               firstRun2 = record[1] == 1;
               partner = record[2];
               difficulty2 = record[189];
               optionFlag = record[190] == 1;
               costTable[0] = (record[3] & 255) << 24 | (record[4] & 255) << 16 | (record[5] & 255) << 8 | record[6] & 255;
               costTable[1] = (record[7] & 255) << 24 | (record[8] & 255) << 16 | (record[9] & 255) << 8 | record[10] & 255;
               difficulty2 = record[11];
               flags[0] = record[12];
               flags[1] = record[13];
               difficulty3 = record[14];
               energy = (short)record[15];
               System.arraycopy(record, 16, initials, 0, 3);
               System.arraycopy(record, 19, achievementBits, 0, 15);
               spread = record[34];
               colorR = record[35];
               colorG = record[36];
               colorB = record[37];
               int flagByte = 0;

               for(int i = 0; i < 11; ++i) {
                  if(i != 0 && i % 8 == 0) {
                     ++flagByte;
                  }

                  enabledFlags[i] = (byte)(record[38 + flagByte] >> i - (flagByte << 3) & 1);
               }

               for(int i = 0; i < 11; ++i) {
                  timestamps[i] = (record[42 + (i << 2)] & 255) << 24 | (record[42 + (i << 2) + 1] & 255) << 16 | (record[42 + (i << 2) + 2] & 255) << 8 | record[42 + (i << 2) + 3] & 255;
               }

               for(int i = 0; i < 11; ++i) {
                  counts[i] = record[86 + i];
               }

               party = record[97] & 255;

               for(int i = 0; i < 5; ++i) {
                  bonusTable[0][i] = (record[98 + (i << 2)] & 255) << 24 | (record[98 + (i << 2) + 1] & 255) << 16 | (record[98 + (i << 2) + 2] & 255) << 8 | record[98 + (i << 2) + 3] & 255;
                  bonusTable[1][i] = (record[118 + (i << 2)] & 255) << 24 | (record[118 + (i << 2) + 1] & 255) << 16 | (record[118 + (i << 2) + 2] & 255) << 8 | record[118 + (i << 2) + 3] & 255;
               }

               // Slot 1 of both bonus rows always comes from itemPowers, not from the record, as
               // in resetState.
               bonusTable[0][1] = itemPowers[1];
               bonusTable[1][1] = itemPowers[1];
               // Bytes 138-139 are loaded into cursorRow2 and cursorCol2 and copied to
               // cursorCol2_2 and cursorY, the fields the save path writes.
               cursorRow2 = record[138];
               cursorCol2 = record[139];
               cursorCol2_2 = cursorRow2;
               cursorY = cursorCol2;

               for(int i = 0; i < 14; ++i) {
                  cursorBase[i] = (short)((record[140 + (i << 1)] & 255) << 8 | record[140 + (i << 1) + 1] & 255);
               }

               for(int i = 0; i < 7; ++i) {
                  csTab[i] = record[168 + i];
               }

               // Saved whole seconds are turned back into milliseconds, so any sub-second play
               // time is lost in the round trip.
               frameTime = ((record[182] & 255) << 24 | (record[183] & 255) << 16 | (record[184] & 255) << 8 | record[185] & 255) * 1000;
               autoPlay = record[186] != 0;
               hardMode2 = record[187] != 0;
               hardMode = record[188] != 0;
               // needsRedraw is set only when the first achievement entry holds the done value 2.
               if((achievementBits[0] & 3) == 2) {
                  needsRedraw = true;
               }

               return true;
            }
         } catch (InvalidRecordIDException e) {
            // nextRecordId throws this when the enumeration is empty, so a store with no record
            // loads nothing and returns false.
            records.reset();
            return false;
         }

         return false;
      } catch (RecordStoreException e) {
         return false;
      } finally {
         // Runs on every return path: the enumeration is released and the store closed, close
         // errors are ignored, and a collection is then requested.
         if(records != null) {
            records.reset();
            records.destroy();
         }

         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
               ;
            }
         }

         System.gc();
      }
   }

   /**
    * Restores new-game defaults and immediately saves them, so any previous saved progress is
    * overwritten.
    */
   private static void resetState() {
      frameTime = 0L;
      sessionTicks = 0;
      sessionFrames = 0;
      hitCount = -1;
      colorR = 0;
      colorG = 0;
      colorB = 0;
      costTable[0] = 10;
      costTable[1] = 10;
      energy = 100;
      difficulty2 = 0;
      stageIndex = 0;
      optionFlag = true;
      flags[0] = 3;
      flags[1] = 0;
      difficulty3 = 0;
      hardMode = false;

      for(int i = 0; i < achievementBits.length; ++i) {
         achievementBits[i] = 0;
      }

      // The first achievement starts at 1, not at the done value 2, so a fresh save does not set
      // needsRedraw on load.
      achievementBits[0] = 1;

      for(int i = 0; i < 14; ++i) {
         cursorBase[i] = 0;
      }

      for(int i = 0; i < 11; ++i) {
         enabledFlags[i] = 0;
         timestamps[i] = 0;
         counts[i] = 0;
      }

      party = 0;

      for(int i = 0; i < 5; ++i) {
         bonusTable[0][i] = 0;
         bonusTable[1][i] = 0;
      }

      for(int i = 0; i < 7; ++i) {
         csTab[i] = 0;
      }

      for(int i = 0; i < 3; ++i) {
         initials[i] = 0;
      }

      clearQueue();
      saveSlotTypes();
      // Same itemPowers override that the load path applies.
      bonusTable[0][1] = itemPowers[1];
      bonusTable[1][1] = itemPowers[1];
      // cursorY ends up 27 through cursorCol2, and that value is what the save writes to byte 139.
      cursorCol2 = 27;
      cursorRow2 = 0;
      cursorCol2_2 = 0;
      cursorY = cursorCol2;
      selectedIndex = -1;
      bodyText = "";
      partner = 0;
      needsRedraw = false;
      // The save happens before elapsed and Sprite.sessionFlag are reset; neither is part of the
      // record.
      syncRecordStore(true);
      elapsed = 0L;
      Sprite.sessionFlag = false;
   }

   /**
    * Reads one tile entry at index+2..index+4: a frame is drawn if present, otherwise a part. If
    * both are -1, nothing is drawn. Only the low three bits of the attributes are passed on.
    */
   private static void drawTile(short[] tiles, int index, int x, int y) {
      short frame = tiles[index + 2];
      short part = tiles[index + 3];
      short attributes = tiles[index + 4];
      Sprite sheet = sprites[20];
      if(frame != -1) {
         sheet.drawFrame(frame, x, y, attributes & 7);
      } else if(part != -1) {
         sheet.drawPart(part, x, y, attributes & 7);
      }

   }

   private static void updateSlots(int[] slots) {
      // Uses the fixed bounds -1000000 and -1 with the same trailing false and -1 that
      // updateSlotsRange passes, so the two helpers differ only in the range.
      queueVisibleTiles(slots, -1000000, -1, false, -1);
   }

   private static void updateSlotsRange(int[] slots, int from, int to) {
      queueVisibleTiles(slots, from, to, false, -1);
   }
}
