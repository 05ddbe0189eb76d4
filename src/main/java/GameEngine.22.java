/*
 * Keeps per-level text and actor draw lists, and paints a scrolling tile map into a 264x286
 * off-screen image that wraps at its edges. Byte tables of zero-terminated strings are split into
 * textTable and read back through getString. Actors sit in fixed entityPool slots, linked per
 * group into circular rings in freeList ordered by isAbove; unused slots chain from freeHead.
 * drawGroup walks one ring to collect and refresh its actors. updateView compares the camera's
 * 22-pixel cell with the last one drawn and has drawRegion repaint the whole view or only the
 * strips that scrolled in. drawRegion fills cells through drawCell, then overlays map pieces with
 * clips split at the wrap edges.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: sprite lists, string table, tile-map drawing and view updates.
public final class GameEngine extends Canvas implements IndexTable, Runnable
{
    private static int[] scratchInts;
    private static byte[][] byteTables;
    private static boolean stateFlag;
    private static int heldKeys;
    private static int flags;
    static SpriteSheet[] sprites = new SpriteSheet[31];
    static int cameraX4;
    static int cameraY4;
    static Graphics screenGraphics = null;
    private static int stepCount = 0;
    private static int stepLimit;
    private static boolean busy = false;
    private static int stepSize = 1;
    private static int[] outlineX = {-36, -38, -36, -25, -16, -12, 0, 4, 4, 7, 4, -10, -17, -27, -36, -38};
    private static int[] outlineY = {28, 31, 33, 41, 48, 45, 36, 33, 30, 30, 35, 37, 52, 46, 45, 38};
    static boolean centerView = false;
    private static int cellWidth;
    private static int cellHeight;
    private static short[][] spriteData;
    static short[] shortData;
    static Actor player;
    static byte[] byteData;
    static boolean gameOver3;
    public static int dirtyFlags;
    static int gameMode;
    static boolean aiOnly;
    static int bonusId;
    private static int scrollX2;
    private static int scrollY2;
    static int viewWidth;
    static int viewHeight;
    private static int animTimer;
    private static int bounceOffset;
    private static byte currentGear;
    private static short maxDamage;
    private static int[] pixelBuffer;
    private static SpriteSheet logoSprite;
    private static byte[] paletteBits;
    private static byte[] pixelData;
    private static byte[] attrBits;
    static byte[] animMap;
    static int[] tileOffsetX;
    static int[] tileOffsetY;
    /**
     * Up to three string tables, indexed 0 to 2 as getStringAt checks; a null entry reads as empty
     * strings.
     */
    private static String[][] textTable;
    private static short[][] levelTiles;
    /**
     * Slot index of the first actor in each group's ring, or 0 when the group is empty; slot 0
     * never holds an actor because allocSlot uses 0 to mean failure.
     */
    private static int[] hashHeads;
    /**
     * First unused slot, or 0 once the pool is exhausted.
     */
    private static int freeHead;
    /**
     * For a used slot, previous slot in bits 8-15 and next slot in bits 0-7, so slot numbers must
     * stay below 256; for an unused slot, the next unused slot.
     */
    private static int[] freeList;
    private static Actor[] entityPool;
    private static Image tileImage;
    private static Graphics drawGraphics;
    private static int lastCellX;
    private static int lastCellY;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int drawState;
    private static int lastViewMode;
    private static int[] extraTable;
    private static int clipX2;
    private static int clipWidth2;
    private static int clipHeight2;
    private static int[] tmpCoords;
    private static int cameraX3;
    private static int cameraY3;
    /**
     * Packed entries read by drawRegion: bits 20-31 hold an offset into a spriteData row, bits
     * 10-19 the row, and bits 0-9 the tile index; -1 marks a boundary.
     */
    private static int[] drawQueue;
    private static int queueSize;
    private static int clipCount;
    /**
     * Keys of the form index<<16 | offset, at most 50, recorded by drawRegion the first time a
     * piece of kind 0-5 is drawn.
     */
    private static int[] clipKeys;

    /**
     * Makes two passes over the same bytes. A 1 or 2 byte also swallows the byte after it, so a 0
     * in that position does not end a string. Bytes after the last 0 are dropped. For source
     * {'H','i',0,'A',0}: the 0 at i=2 stores end 3, giving start 0 and length 2, "Hi"; the 0 at
     * i=4 stores end 5, giving start 3 and length 1, "A". Escape bytes stay inside the strings.
     */
    private static void buildStringTable(int index, byte[] source, byte[] token1) {
        int length = source.length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            byte b;
            if ((b = source[i]) == 1 || b == 2) {
                i++;
            } else if (b == 0) {
                count++;
            }
        }
        // The array is sized by the first pass, so both passes must skip escape pairs in exactly
        // the same way or counter would run past the end.
        textTable[index] = new String[count];
        short[] tempTable = new short[count];
        int counter = 0;
        for (int i = 0; i < length; i++) {
            byte b;
            if ((b = source[i]) == 1 || b == 2) {
                i++;
            } else if (b == 0) {
                // End offsets are kept as shorts and read back with & 65535, so they stay correct
                // for source arrays up to 65535 bytes.
                tempTable[counter] = (short)(i + 1);
                // A string starts one byte after the previous terminator, or at 0 for the first
                // string.
                int pos = (counter == 0) ? 0 : (tempTable[counter - 1] & 65535);
                int len = (tempTable[counter] & 65535) - pos - 1;
                try {
                    textTable[index][counter] = new String(source, pos, len, "ISO8859_1");
                } catch (Exception ex) {
                    // An unsupported encoding leaves a visible placeholder instead of a hole in
                    // the table.
                    textTable[index][counter] = "(!)";
                }
                counter++;
            }
        }
        System.gc();
        System.gc();
    }

    private static void releaseLevelText(int index) {
        levelTiles[1] = null;
        textTable[1] = null;
        System.gc();
    }

    private static String concatStrings(String src, String append) {
        return new StringBuffer().append(src).append(append).toString();
    }

    static String getString(int index) {
        return getStringAt(0, index);
    }

    /**
     * Returns "" rather than throwing for a bad table number, a missing table or an index out of
     * range. Reading entry 317 of table 0 also sets busy as a side effect.
     */
    private static String getStringAt(int tableType, int index) {
        if (tableType == 0 && index == 317) {
            busy = true;
        }
        if (tableType >= 0 && tableType < 3 && textTable[tableType] != null && 
                index >= 0 && index < textTable[tableType].length)
            return textTable[tableType][index];
        else
            return "";
    }

    /**
     * The first pass walks the group's ring from its head and places each actor's sprite at its
     * position with the low 8 bits dropped, plus the camera offset. Actors that are visible, or
     * that have flag bit 30 set, have their bounds collected with a rising sequence number. The
     * player is collected only while flag bit 256 is clear and aiOnly is off. The second pass
     * refreshes the same actors in the same order, under the same rule for the player.
     */
    private static void drawGroup(int group) {
        int index;
        if ((index = hashHeads[group]) == 0)
            return;
        final int first = index;
        queueSize = 0;
        int Data = 0;
        do {
            Actor oid;
            // Stays in step with the actor's stateBytes[14]: only when they differ is the remap
            // index set again and the sprite synced.
            if ((oid = entityPool[index]).sprite.tabStop != oid.stateBytes[14]) {
                oid.sprite.setRemapIndex(oid.stateBytes[14]);
                oid.syncSprite();
            }
            oid.sprite.graphics = (oid.posX >> 8) + cameraX4;
            oid.sprite.savedGraphics = (oid.posY >> 8) + cameraY4;
            int bounds[] = oid.sprite.getBounds();
            if (isSpriteVisible(oid) || (oid.flags & 1073741824) != 0) 
            {
                if (oid == player) {
                    if ((player.flags & 256) == 0 && !aiOnly) {
                        collectRectFiltered(bounds, oid.posY >> 8, Data++, false, oid.stateBytes[6]);
                    }
                } else {
                    collectRectLimited(bounds, oid.posY >> 8, Data++);
                }
            }
        } while ((index = freeList[index] & 255) != first);
        index = first;
        try {
            do
            {
                Actor oid;
                if ((oid = entityPool[index]) != player && aiOnly && bounceOffset == 0 && player.frame >= maxDamage && group == 1 && (flags & 16416) == 0 && !gameOver3)
                {
                    // Probes a pixel of the off-screen buffer; the results are not used.
                    drawGraphics.setColor(16711680);
                    drawGraphics.drawLine(viewWidth / 2, viewHeight / 2, viewWidth / 2, viewHeight / 2);
                    oid.refresh();
                    Actor dish = oid;
                    tileImage.getRGB(pixelBuffer, 0, 1, viewWidth / 2, viewWidth / 2, 1, 1);
                    drawGraphics.getDisplayColor(16711680);
                    drawGraphics.getDisplayColor(6579300);
                } else
                if (oid != player || (player.flags & 256) == 0 && !aiOnly)
                    oid.refresh();
            } while ((index = freeList[index] & 255) != first);
        }
        catch(Exception context) { }
        // Runs once per call, after both passes. When it runs, currentGear drops by one, and
        // reaching 0 sets gameOver3. The player's frame and velocity are zeroed, animTimer
        // restarts at 22 and dirtyFlags bit 4 is set.
        if (aiOnly && group == 1 && bounceOffset == 0 && (heldKeys & 16416) != 0 && !gameOver3 && player.frame >= maxDamage)
        {
            currentGear--;
            player.frame = 0;
            if (currentGear == 0)
                gameOver3 = true;
            animTimer = 22;
            player.velX = 0;
            player.velY = 0;
            dirtyFlags |= 4;
        }
    }

    private static void clearPools() {
        freeList = null;
        entityPool = null;
    }

    // Each freeList entry links a slot into a ring: previous slot in bits 8-15, next slot in bits 0-7.
    static byte allocSlot(byte group, Actor oid) {
        if (freeHead == 0) {
            return 0;
        } else {
            int param0 = freeHead;
            // Pops the slot from the free chain; its freeList entry is overwritten with ring links
            // below.
            freeHead = freeList[param0];
            entityPool[param0] = oid;
            int n;
            if ((n = hashHeads[group]) != 0) {
                int n2 = n;

                do {
                    if (oid.isAbove(entityPool[n2])) {
                        if (n2 == n)
                            hashHeads[group] = param0;
                        break;
                    }
                } while ((n2 = freeList[n2] & 255) != n);

                // n3 is the predecessor of n2; the new slot is spliced between n3 and n2. The
                // 65280 mask keeps a neighbour's other link byte.
                int n3 = freeList[n2] >>> 8;
                freeList[n3] = freeList[n3] & 65280 | param0;
                freeList[n2] = param0 << 8 | freeList[n2] & 255;
                freeList[param0] = n3 << 8 | n2;
            } else {
                hashHeads[group] = param0;
                // A lone member points to itself in both directions, which is what freeSlot and
                // moveSlot test to detect a ring of one.
                freeList[param0] = param0 << 8 | param0;
            }
            return (byte)param0;
        }
    }

    /**
     * Re-sorts slot group within the ring of group bl after its ordering against its neighbours
     * may have changed. It returns at once when the previous and next links are equal, which means
     * a ring of one or two. Otherwise the slot moves toward the head while it is above its
     * predecessor, or toward the tail while it is not above its successor.
     */
    private static void moveSlot(byte bl, byte group) {
        int n;
        int n2 = (n = freeList[group]) & 255;
        int nextIndex;
        if ((nextIndex = n >>> 8) == n2)
            return;
        int n3;
        if (group != (n3 = hashHeads[bl])
                && entityPool[group].isAbove(entityPool[nextIndex])) {
            // Unlinks the slot by joining its predecessor and successor before searching for the
            // new place.
            freeList[nextIndex] = (freeList[nextIndex] & 65280) | n2;
            freeList[n2] = (nextIndex << 8 | freeList[n2] & 255);
            while (entityPool[group].isAbove(entityPool[nextIndex])) {
                // Passing the head makes the slot the new head. Stepping back to the tail then
                // places the slot after the tail, which is the same as before the old head.
                if (nextIndex == n3) {
                    hashHeads[bl] = group;
                    nextIndex = freeList[nextIndex] >>> 8;
                    break;
                }
                nextIndex = freeList[nextIndex] >>> 8;
            }
            int newNextIndex = freeList[nextIndex] & 255;
            freeList[nextIndex] = (freeList[nextIndex] & 65280) | group;
            freeList[newNextIndex] = (group << 8 | freeList[newNextIndex]
                    & 255);
            freeList[group] = (nextIndex << 8 | newNextIndex);
        } else if (n2 != n3
                && !entityPool[group].isAbove(entityPool[n2])) {
            freeList[nextIndex] = (freeList[nextIndex] & 65280) | n2;
            freeList[n2] = (nextIndex << 8 | freeList[n2] & 255);
            // If the slot being moved down was the head, its successor takes over as head before
            // the walk, so the head stays valid.
            if (group == hashHeads[bl])
                n3 = hashHeads[bl] = n2;
            while (!entityPool[group].isAbove(entityPool[n2])) {
                n2 = freeList[n2] & 255;
                // The walk stops on wrapping to the head, so a slot above no one ends up at the
                // tail.
                if (n2 == n3)
                    break;
            }
            int newNextIndex = freeList[n2] >>> 8;
            freeList[newNextIndex] = (freeList[newNextIndex] & 65280) | group;
            freeList[n2] = (group << 8 | freeList[n2] & 255);
            freeList[group] = (newNextIndex << 8 | n2);
        }
    }

    /**
     * Ignores a negative group or slot 0. A slot whose previous link points to itself was alone,
     * so the group becomes empty. Otherwise its neighbours are joined and the head advances if the
     * slot was the head. The slot is then pushed onto the free chain, which overwrites its ring
     * links.
     */
    static void freeSlot(byte group, byte index) {
        if (group < 0 || index == 0)
            return;
        int n;
        int n2 = (n = freeList[index]) & 255;
        int nextIndex;
        if ((nextIndex = n >>> 8) == index) {
            hashHeads[group] = 0;
        } else {
            freeList[nextIndex] = (freeList[nextIndex] & 65280) | n2;
            freeList[n2] = (nextIndex << 8 | freeList[n2] & 255);
            if (index == hashHeads[group])
                hashHeads[group] = n2;
        }
        freeList[index] = freeHead;
        freeHead = index;
    }

    private static void buildBackground() {
        if (tileImage == null) {
            // The image is created only once, then kept and reused.
            drawGraphics = (tileImage = Image.createImage(264, 298)).getGraphics();
            System.gc();
        }
        if (drawState != 1) {
            cellWidth = 180;
            cellHeight = 196;
            if (cellWidth > 256)
                cellWidth = 256;
            if (cellHeight > 256)
                cellHeight = 256;
            // Each 1024-byte block of pixelData is a 32x32 grid of cells, laid out eight blocks
            // per row at a 32-pixel pitch. Inside a block, loop variable y walks columns and x
            // walks rows, scaled by 180/256 and 196/256; for example y=31 lands 21 pixels right of
            // the block's origin.
            for (int i = 0; i < pixelData.length / 1024; i++) {
                int i2 = (i % 8) << 5;
                int i3 = (i / 8) << 5;
                for (int y = 0; y < 32; y++) {
                    for (int x = 0; x < 32; x++) {
                        int index = pixelData[(i << 10) + y + (x << 5)] & 0xFF;
                        // paletteBits packs four 2-bit values per byte, highest bits first: index
                        // 6 reads byte 1 shifted right by 2, and the result picks one of four
                        // extraTable colours.
                        drawGraphics.setColor(extraTable[(paletteBits[index / 4] >> (3 - (index & 3) << 1)) & 3]);
                        drawGraphics.fillRect(i2 + y * cellWidth / 256, i3 + x
                                * cellHeight / 256, 1, 1);
                    }
                }
            }
        }
        // Setting -1 makes the next updateView call repaint the whole view rather than strips.
        lastCellX = -1;
        lastCellY = -1;
    }

    /**
     * Takes a cell rectangle with inclusive starts and exclusive ends, clamped to 256 columns and
     * 160 rows, and returns when it is empty. Cells are drawn first; then, if spriteData exists,
     * pieces found in the pixel rectangle widened by one 22-pixel cell on each side are drawn over
     * them. sprites[20]'s palette is shifted by half its count while centerView is set on a sheet
     * needing redraw, and restored at the end.
     */
    private static void drawRegion(int x1, int y1, int x2, int y2) {
        if (x2 > 256)
            x2 = 256;
        if (y2 > 160)
            y2 = 160;
        if (x1 == x2 || y1 == y2)
            return;
        drawGraphics.setClip(0, 0, 264, 286);
        SpriteSheet.setGraphics(drawGraphics);
        queueSize = 0;
        for (int col = x1; col < x2; col++) {
            for (int row = y1; row < y2; row++) {
                drawCell(col, row);
            }
        }
        SpriteSheet.restoreGraphics();
        SpriteSheet.outlineActive = true;
        final int bottomEnd = (y2 * 22);
        final int rightEnd = (x2 * 22);
        final int topEnd = (y1 * 22);
        final int leftEnd = (x1 * 22);
        if (spriteData != null) {
            int oldPalette;
            SpriteSheet sheet;
            oldPalette = (sheet = sprites[20]).getPalette();
            if (sheet.needsRedraw) {
                if (centerView) {
                    sheet.setPalette(sheet.getPalette()
                            + sheet.paletteCount / 2);
                } else {
                    sheet.setPalette(sheet.getPalette());
                }
            }
            SpriteSheet.setGraphics(drawGraphics);
            queueSize = 0;
            collectRegion(leftEnd + cameraX4 - 22, topEnd
                    + cameraY4 - 22, rightEnd - leftEnd
                    + 44, bottomEnd - topEnd + 44);
            // The first -1 marker becomes -2 and is skipped; the next -1 ends the drawing loop, so
            // entries after it are ignored.
            for (int i = 0; i < queueSize; i++) {
                if (drawQueue[i] == -1) {
                    drawQueue[i] = -2;
                    break;
                }
            }
            for (int i = 0; i < queueSize; i++) {
                if (drawQueue[i] == -2)
                    continue;
                if (drawQueue[i] == -1)
                    break;
                int Offset = drawQueue[i] >> 20 & 4095;
                int posData = drawQueue[i] >> 10 & 1023;
                int index = drawQueue[i] & 1023;
                short Data[];
                if ((Data = spriteData[posData]) != null) {
                    final int x = tileOffsetX[index];
                    final int y = tileOffsetY[index];
                    short ownerIndex;
                    // A piece is drawn only by its owning tile, or by any tile when the owner
                    // field is negative, and only when field 7 is zero.
                    if ((ownerIndex = Data[Offset + 5]) < 0 || ownerIndex == index)
                        if (Data[Offset + 7] == 0) {
                            int x1_ = Data[Offset] + x;
                            int y1_ = Data[Offset + 1] + y;
                            short kind = Data[Offset + 3];
                            int x2_ = Data[Offset + 9] + x;
                            int y2_ = Data[Offset + 10] + y;
                            int x3 = Data[Offset + 11] + x;
                            int y3 = Data[Offset + 12] + y;
                            // The piece's bounding box, taken from fields 9-12 and offset by its
                            // tile, is skipped when it misses the region and otherwise cut to the
                            // region before being reduced modulo the buffer size.
                            if (x3 <= leftEnd || x2_ >= rightEnd || y3 <= topEnd || y2_ >= bottomEnd)
                                continue;
                            int left = x2_ > leftEnd ? x2_ : leftEnd;
                            int right = x3 > rightEnd ? rightEnd : x3;
                            int top = y2_ > topEnd ? y2_ : topEnd;
                            int bottom = y3 > bottomEnd ? bottomEnd : y3;
                            int leftMod = left % 264;
                            int rightMod = right % 264;
                            int topMod = top % 286;
                            int bottomMod = bottom % 286;
                            if (kind >= 0 && kind < 6) {
                                int off = Offset;
                                int doubleIndex = index << 16 | off;
                                int k;
                                for (k = 0; k < clipCount
                                        && doubleIndex != clipKeys[k]; k++)
                                    ;
                                boolean flag;
                                if (k < clipCount || clipCount >= 50) {
                                    flag = false;
                                } else {
                                    clipKeys[clipCount++] = doubleIndex;
                                    flag = true;
                                }
                                // -33 clears bit 32 of field 4, but only the first time this piece
                                // is recorded while fewer than 50 keys are held.
                                if (flag)
                                    Data[Offset + 4] &= -33;
                            }
                            // The off-screen buffer wraps at 264x286, so a piece crossing an edge is drawn in parts.
                            if (leftMod < rightMod) {
                                if (topMod < bottomMod) {
                                    drawGraphics.setClip(leftMod, topMod, rightMod - leftMod, bottomMod - topMod);
                                    drawEntry(Data, Offset, leftMod + (x1_ - left), topMod + (y1_ - top));
                                } else {
                                    drawGraphics.setClip(leftMod, topMod, rightMod - leftMod, 286 - topMod);
                                    drawEntry(Data, Offset, leftMod + (x1_ - left), topMod + (y1_ - top));
                                    drawGraphics.setClip(leftMod, 0, rightMod - leftMod, bottomMod);
                                    drawEntry(Data, Offset, leftMod + (x1_ - left), topMod + (y1_ - top) - 286);
                                }
                            } else if (topMod < bottomMod) {
                                drawGraphics.setClip(leftMod, topMod, 264 - leftMod, bottomMod - topMod);
                                drawEntry(Data, Offset, leftMod + (x1_ - left), topMod + (y1_ - top));
                                drawGraphics.setClip(0, topMod, rightMod, bottomMod - topMod);
                                drawEntry(Data, Offset, leftMod + (x1_ - left) - 264, topMod + (y1_ - top));
                            } else {
                                drawGraphics.setClip(leftMod, topMod, 264 - leftMod, 286 - topMod);
                                drawEntry(Data, Offset, leftMod + (x1_ - left), topMod + (y1_ - top));
                                drawGraphics.setClip(leftMod, 0, 264 - leftMod, bottomMod);
                                drawEntry(Data, Offset, leftMod + (x1_ - left), topMod + (y1_ - top) - 286);
                                drawGraphics.setClip(0, topMod, rightMod, 286 - topMod);
                                drawEntry(Data, Offset, leftMod + (x1_ - left) - 264, topMod + (y1_ - top));
                                drawGraphics.setClip(0, 0, rightMod, bottomMod);
                                drawEntry(Data, Offset, leftMod + (x1_ - left) - 264, topMod + (y1_ - top) - 286);
                            }
                        }
                }
            }
            SpriteSheet.restoreGraphics();
            sheet.setPalette(oldPalette);
            drawGraphics.setClip(0, 0, 264, 286);
        }
        SpriteSheet.outlineActive = false;
    }

    /**
     * With aiOnly set, the visible cells are drawn directly, positioned relative to the scroll and
     * camera. Otherwise the wrapped buffer is updated incrementally: a change of drawState
     * rebuilds the background, and drawState 22 skips drawing.
     */
    private static void updateView() {
        if (aiOnly) {
            if (gameMode == 37 && bonusId == 1)
                return;
            int startX = (scrollX2 + cameraX3) / 22;
            int startY = (scrollY2 + cameraY3) / 22;
            if (startX < 0)
                startX = 0;
            if (startY < 0)
                startY = 0;
            // With viewWidth 176 this gives 175/22 + 2 = 9 cells; the same count is used for both
            // columns and rows.
            int count = (viewWidth - 1) / 22 + 2;
            SpriteSheet.setGraphics(drawGraphics);
            for (int col = startX; col < startX + count; col++) {
                for (int row = startY; row < startY + count; row++) {
                    drawCell(col, row);
                }
            }
            SpriteSheet.restoreGraphics();
            return;
        } else {
            if (drawState != lastViewMode) {
                lastCellX = -1;
                lastCellY = -1;
                buildBackground();
                lastViewMode = drawState;
            }
            if (drawState == 22)
                return;
            int newCellX = cameraX3;
            int newCellY = cameraY3;
            int x = newCellX / 22;
            int y = newCellY / 22;
            int lastX = lastTouchX / 22;
            int lastY = lastTouchY / 22;
            // Same cell as last time: only the pixel position is remembered, so the next scroll
            // direction is measured from it.
            if (x == lastCellX && y == lastCellY) {
                lastTouchX = newCellX;
                lastTouchY = newCellY;
                return;
            }
            // The buffer holds 12 columns by 13 rows of 22-pixel cells. The first draw, or a jump
            // of 12 columns or 13 rows, repaints all of it.
            if (lastCellX == -1 && lastCellY == -1 || (x - lastX > 0 ? x - lastX : -(x - lastX)) >= 12
                    || (y - lastY > 0 ? y - lastY : -(y - lastY)) >= 13) {
                drawRegion(x, y, x + 12, y + 13);
            } else {
                // Redraw only the strips of cells that scrolled into view.
                int minCol = newCellX >= lastTouchX ? lastX : x;
                int minRow = newCellY >= lastTouchY ? lastY : y;
                int maxCol = x + lastX - minCol;
                int maxRow = y + lastY - minRow;
                int colFrom = lastTouchX < newCellX ? minCol + 12 : minCol;
                int colTo = colFrom - minCol + maxCol;
                // When the camera moves within one cell column, the strip would be zero columns
                // wide, so it is widened by one toward the side the camera moved.
                if (colFrom == colTo) {
                    if (newCellX > lastTouchX)
                        colFrom--;
                    else if (newCellX < lastTouchX)
                        colTo++;
                }
                int rowStart = lastTouchY <= newCellY ? maxRow : minRow;
                drawRegion(colFrom, rowStart, colTo, rowStart + 13);
                int rowFrom = lastTouchY < newCellY ? minRow + 13 : minRow;
                int rowTo = lastTouchY < newCellY ? maxRow + 13 : maxRow;
                if (rowFrom == rowTo) {
                    if (newCellY > lastTouchY)
                        rowFrom--;
                    else if (newCellY < lastTouchY)
                        rowTo++;
                }
                drawRegion(maxCol, rowFrom, minCol + 12, rowTo);
            }
            // Both the cell and the pixel position are stored, so the next call's lastX and lastY
            // match lastCellX and lastCellY.
            lastCellX = x;
            lastCellY = y;
            lastTouchX = newCellX;
            lastTouchY = newCellY;

        }
    }

    /**
     * The map is eight 32x32-cell blocks wide, and animMap picks the pixelData block for each one.
     * Every cell takes its frame from pixelData and a 2-bit value from attrBits, packed four per
     * byte with the highest bits first. Example: cell (40,5) is in block column 1 at cell column
     * 8, and lands at buffer x = 40 % 12 * 22 = 88 when aiOnly is off.
     */
    private static void drawCell(int x, int y) {
        int blockX = x / 32;
        int blockY = y / 32;
        int cellX = x % 32;
        int cellY = y % 32;
        int imageIndex = animMap[blockX + (blockY << 3)] & 31;
        int lookIndex = cellX + (cellY << 5);
        int combined = 
            (pixelData[(imageIndex << 10) + lookIndex] & 0xFF)
            | (attrBits[(imageIndex << 8) + lookIndex / 4] 
                >>> (3 - lookIndex % 4 << 1) & 3) << 16;
        int frameIdx = combined & 65535;
        int group = combined >> 16;
        int pixelX = x * 22;
        int pixelY = y * 22;
        int drawX, drawY;
        if (!aiOnly) { 
            drawX = x % 12 * 22;
            drawY = y % 13 * 22;
        } else {
            drawX = pixelX - (scrollX2 + cameraX3);
            drawY = pixelY - (scrollY2 + cameraY3);
        }
        logoSprite.drawSequenceFlipped(frameIdx, drawX, drawY, group);
    }

    /**
     * Treats clipX and clipY as a width and height. It trims the rectangle horizontally to
     * 0..clipWidth2 and vertically to clipX2..clipX2+clipHeight2, then intersects it with
     * SpriteSheet's tempX, lastY and tempY area. Nothing is drawn when the result is empty. Anchor
     * 20 is Graphics.TOP | Graphics.LEFT.
     */
    private static void drawClippedImage(Image image, int x, int y, int clipX, int clipY, int dx, int dy) {
        if (x < 0) {
            clipX += x;
            x = 0;
        }
        if (y < clipX2) {
            clipY = clipY - clipX2 + y;
            y = clipX2;
        }
        if (x + clipX > 0 + clipWidth2) {
            clipX = 0 + clipWidth2 - x;
        }
        if (y + clipY > clipX2 + clipHeight2) {
            clipY = clipX2 + clipHeight2 - y;
        }
        if (clipX <= 0 || clipY <= 0)
            return;
        int clipLeft = x > 0 ? x : 0;
        int clipTop = y > SpriteSheet.lastY ? y : SpriteSheet.lastY;
        int clipRight = x + clipX > 0 + SpriteSheet.tempX ? 0
                + SpriteSheet.tempX : x + clipX;
        int clipBottom = y + clipY > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY
                + SpriteSheet.tempY
                : y + clipY;
        screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        screenGraphics.drawImage(image, dx, dy, 20);
    }

    /**
     * Draws element 25 of the sprite into the wrapped buffer at offsetX, offsetY, whose low 8 bits
     * are dropped, relative to the camera rounded down to whole cells. For example, cameraX3 100
     * gives tileCamX 88. The palette is shifted the same way as in drawRegion and then restored.
     */
    static void drawLayerAt(SpriteSheet sprite, int arg1, int animFrame,
            int offsetX, int offsetY, int flag) {
        int oldPaletteVal = sprite.getPalette();
        if (sprite.needsRedraw) {
            if (centerView) {
                sprite.setPalette(sprite.getPalette() + sprite.paletteCount
                        / 2);
            } else {
                sprite.setPalette(sprite.getPalette());
            }
        }
        sprite.measureBounds(tmpCoords, 25, 0, offsetX, offsetY, 0);
        int tileCamX = cameraX3 / 22 * 22;
        int tileCamY = cameraY3 / 22 * 22;
        int bgMinX = (tmpCoords[0] >> 8) - tileCamX;
        int bgMinY = (tmpCoords[1] >> 8) - tileCamY;
        int bgMaxX = (offsetX >> 8) - tileCamX;
        int bgMaxY = (offsetY >> 8) - tileCamY;
        int modX = tileCamX % 264;
        int modY = tileCamY % 286;
        int clampedX = bgMaxX + modX;
        int clampedY = bgMaxY + modY;
        int unclampedX = bgMinX + (tmpCoords[2] - tmpCoords[0]);
        int unclampedY = bgMinY + (tmpCoords[3] - tmpCoords[1]);
        int viewW = 264 - modX;
        int viewH = 286 - modY;
        SpriteSheet.setGraphics(drawGraphics);
        // Each of up to four draws covers one quadrant of the wrap: as drawn, beyond the right
        // edge shifted by -264, beyond the bottom shifted by -286, or both.
        if (bgMinX < viewW && bgMinY < viewH) {
            drawGraphics.setClip(modX, modY, viewW, viewH);
            sprite.drawElement(25, 0, clampedX, clampedY, 0);
        }
        if (unclampedX > viewW && bgMinY < viewH) {
            drawGraphics.setClip(0, modY, modX, viewH);
            sprite.drawElement(25, 0, clampedX - 264, clampedY, 0);
        }
        if (unclampedX > viewW && unclampedY > viewH) {
            drawGraphics.setClip(0, 0, modX, modY);
            sprite.drawElement(25, 0, clampedX - 264, clampedY - 286, 0);
        }
        if (bgMinX < viewW && unclampedY > viewH) {
            drawGraphics.setClip(modX, 0, viewW, modY);
            sprite.drawElement(25, 0, clampedX, clampedY - 286, 0);
        }
        SpriteSheet.restoreGraphics();
        sprite.setPalette(oldPaletteVal);
        // Every drawing path resets the clip to the whole buffer, which the next drawing code in
        // the buffer expects.
        drawGraphics.setClip(0, 0, 264, 286);
    }

}
