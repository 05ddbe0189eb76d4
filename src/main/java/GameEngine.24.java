/*
 * Holds the game's global state in static fields. It saves that state to, and loads it from, a
 * single record with a fixed 191-byte layout in the MIDP record store, and it resets the state for
 * a new game. It also builds the per-tile lookup tables and the draw queue used to paint map
 * sprites. maketab must run after sprite sheet 20 and spriteData are ready, because
 * collectRectFiltered reads the cellIndex and cellSprites tables it fills. renderRegion empties
 * drawQueue before collectRegion adds to it. dirtyRect is shared scratch space for maketab and
 * collectRegion, and collectRectFiltered rewrites the rect it is given.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/////////////////////////////////////////////////////////////////
// GameEngine Основной класс движка игры
/////////////////////////////////////////////////////////////////

public final class GameEngine extends Canvas implements IndexTable, Runnable {

    ////////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////////////////////////////////

    private static int[] workBuffer;
    /**
     * Saved as one byte and read back with & 0xff, so only values 0 to 255 survive a save and
     * load.
     */
    private static int progress;

    /**
     * Twenty-nine byte entries; as bytes, each value must stay within -128 to 127.
     */
    private static byte[] costPerLevel = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 60, 55, 60, 60, 60, 60,
            90, 90, 90, 90, 90, 90, 90};

    private static int touchX;
    private static int touchY;

    private static boolean mafiaNoticed;
    private static boolean recent;

    static SpriteSheet[] sprites = new SpriteSheet[31];

    // координаты камеры
    static int cameraX4;
    /**
     * collectRectFiltered subtracts these from every rectangle it is given, before it clamps the
     * rectangle to the map.
     */
    static int cameraY4;

    private static int timeCount;
    private static int rechargeCount;

    // время в миллисекундах
    private static long time1 = 0L;
    private static long time2 = 0L;

    private static boolean hintsEnabled = true;

    // скорость кадров в секунду
    private static int fps = 30;

    // счетчик кадров
    private static int frameCounter3 = 0;

    private static Image bufferedImg;

    private static int roleType;
    private static boolean isLoaded;
    private static boolean muted;

    /**
     * One array of shorts per tile type, made of sprite records that are 13 shorts long. Index 0
     * and 1 are the sprite position, 2 is the frame, 3 is the sequence, 4 is the flags, 6 is the
     * trans value and 7 marks the effect sprites.
     */
    private static short[][] spriteData;

    private static byte rangeStart;
    private static byte rangeEnd;
    private static byte currentStart;
    private static byte currentEnd;

    private static boolean autoSave;

    /**
     * Two rows of five ints, one row per slot of money; slot 1 of each row is always set from
     * defaultValues[1] on reset and on load.
     */
    static int[][] debts;
    static short health;
    static byte activeCharacter;
    private static byte phase;
    static byte[] animData2;
    private static int reputation;
    /**
     * Indexed by activeCharacter; saved as two big-endian ints at bytes 3 to 10.
     */
    private static int[] money;
    private static byte completionScore;
    private static byte storyStage;
    private static byte[] defaultValues;
    static String titleText;
    static byte[] guarders;
    private static short[] counters2;
    static int selectedIndex;
    private static int targetIndex;
    private static int powerLevel;
    private static int armorLevel;
    private static int speedLevel;
    private static byte[] extraFlags;
    private static String statusMessage;
    private static int moneyBonus;

    // four 2-bit states per byte
    private static byte[] meta;

    private static byte[] last_count;
    private static byte[] subvests;
    private static int[] last_worth;

    static byte[] animMap;
    static int[] tileOffsetX;
    static int[] tileOffsetY;
    /**
     * Four ints: left, top, right, bottom. Used as scratch by maketab when it measures sprites and
     * by collectRegion when it builds the query area.
     */
    static int[] dirtyRect;

    /**
     * Must be at least 191 bytes long, because the save writes indexes up to 190 and a load only
     * accepts a record of exactly 191 bytes.
     */
    private static byte[] saveBuffer;

    /**
     * For each tile type, 256 packed cell entries. Bits 11 to 21 hold the start and bits 0 to 10
     * the end of the cell's slice in cellSprites; bit 22 is set when collectRectFiltered visits
     * the cell.
     */
    private static int[][] cellIndex;
    /**
     * Record numbers of the sprites that overlap each cell, stored slice after slice; a negative
     * number marks a sprite that reaches outside the 704-pixel tile.
     */
    private static short[][] cellSprites;

    /**
     * Items are packed as sprite offset << 20, tile type << 10 and tile index. A -1 opens a new
     * group, and a -2 is passed over by the duplicate check.
     */
    private static int[] drawQueue;
    private static int queueSize;

    // save (true) or load (false) the game state in the record store
    private static boolean syncSaveData(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        boolean done = false;
        try {
            // Only the first record in the enumeration is used, so one save slot always holds the
            // whole state.
            enumeration = (store = RecordStore.openRecordStore("AmericanGangster", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                saveBuffer[0] = (byte) progress;
                saveBuffer[1] = (byte) (hintsEnabled ? 1 : 0);
                saveBuffer[2] = storyStage;
                // activeCharacter is written both here and at byte 11, so both bytes hold the same
                // value.
                saveBuffer[189] = activeCharacter;
                saveBuffer[190] = (byte) (autoSave ? 1 : 0);
                // Only the active slot is capped to nine digits before it is written; the other
                // slot is written as it is.
                if (money[activeCharacter] > 999999999) {
                    money[activeCharacter] = 999999999;
                }
                // Each int is stored big-endian in four bytes. For example, 70000 (0x00011170) is
                // written as 0, 1, 17, 112.
                saveBuffer[3] = (byte) (money[0] >> 24);
                saveBuffer[4] = (byte) (money[0] >>> 16);
                saveBuffer[5] = (byte) (money[0] >>> 8);
                saveBuffer[6] = (byte) money[0];
                saveBuffer[7] = (byte) (money[1] >> 24);
                saveBuffer[8] = (byte) (money[1] >>> 16);
                saveBuffer[9] = (byte) (money[1] >>> 8);
                saveBuffer[10] = (byte) money[1];
                saveBuffer[11] = activeCharacter;
                saveBuffer[12] = animData2[0];
                saveBuffer[13] = animData2[1];
                saveBuffer[14] = (byte) roleType;
                saveBuffer[15] = (byte) health;
                System.arraycopy(extraFlags, 0, saveBuffer, 16, 3);
                System.arraycopy(meta, 0, saveBuffer, 19, 15);
                // One point per 100000 of money plus bonus, at most 25. For example, 1,234,567
                // gives 12.
                int moneyScore = 25 > (money[activeCharacter] + moneyBonus) / 100000
                        ? (money[activeCharacter] + moneyBonus) / 100000 : 25;
                // count the entries whose 2-bit state is 2
                int completed = 0;
                for (int i = 0; i < 60; i++) {
                    // Entry i sits in byte i/4, at bit 2*(i%4). For example, entry 5 is bits 2 and
                    // 3 of meta[1].
                    if (((meta[i / 4] & 0xff) >> (i % 4 << 1) & 3) == 2) {
                        completed++;
                    }
                }
                // Up to 75 points come from the 60 entries. For example, 30 completed entries give
                // 30*75/60 = 37, and with 12 money points the score is 49.
                completionScore = (byte) (moneyScore + completed * 75 / 60);
                saveBuffer[34] = completionScore;
                saveBuffer[35] = (byte) powerLevel;
                saveBuffer[36] = (byte) armorLevel;
                saveBuffer[37] = (byte) speedLevel;
                // one bit per entry, packed from byte 38 on
                saveBuffer[38] = 0;
                // Entries 0 to 7 go to bits 0 to 7 of byte 38, and entries 8 to 10 go to bits 0 to
                // 2 of byte 39.
                int byteIndex = 0;
                for (int i = 0; i < 11; i++) {
                    if (i != 0 && i % 8 == 0) {
                        byteIndex++;
                    }
                    // Only bit 0 of each last_count value is kept on load, so these are treated as
                    // 0 or 1 flags.
                    saveBuffer[38 + byteIndex] |= last_count[i] << i - (byteIndex << 3);
                }
                for (int i = 0; i < 11; i++) {
                    // Bytes 42 to 85 hold the eleven values, four bytes each.
                    saveBuffer[42 + (i << 2)] = (byte) (last_worth[i] >> 24);
                    saveBuffer[42 + (i << 2) + 1] = (byte) (last_worth[i] >>> 16);
                    saveBuffer[42 + (i << 2) + 2] = (byte) (last_worth[i] >>> 8);
                    saveBuffer[42 + (i << 2) + 3] = (byte) last_worth[i];
                }
                for (int i = 0; i < 11; i++) {
                    saveBuffer[86 + i] = subvests[i];
                }
                // One byte, read back as 0 to 255.
                saveBuffer[97] = (byte) reputation;
                for (int i = 0; i < 5; i++) {
                    saveBuffer[98 + (i << 2)] = (byte) (debts[0][i] >> 24);
                    saveBuffer[98 + (i << 2) + 1] = (byte) (debts[0][i] >>> 16);
                    saveBuffer[98 + (i << 2) + 2] = (byte) (debts[0][i] >>> 8);
                    saveBuffer[98 + (i << 2) + 3] = (byte) debts[0][i];
                    saveBuffer[118 + (i << 2)] = (byte) (debts[1][i] >> 24);
                    saveBuffer[118 + (i << 2) + 1] = (byte) (debts[1][i] >>> 16);
                    saveBuffer[118 + (i << 2) + 2] = (byte) (debts[1][i] >>> 8);
                    saveBuffer[118 + (i << 2) + 3] = (byte) debts[1][i];
                }
                // The current range is saved, but on load it becomes both the range and the
                // current range.
                saveBuffer[138] = currentStart;
                saveBuffer[139] = currentEnd;
                for (int i = 0; i < 14; i++) {
                    // Each short takes two big-endian bytes, 140 to 167. On load they are joined
                    // without sign extension, so the 16 bits come back exactly.
                    saveBuffer[140 + (i << 1)] = (byte) (counters2[i] >>> 8);
                    saveBuffer[140 + (i << 1) + 1] = (byte) counters2[i];
                }
                for (int i = 0; i < 7; i++) {
                    saveBuffer[168 + i] = guarders[i];
                }
                // time is stored in seconds
                int seconds = (int) (time1 / 1000L);
                saveBuffer[182] = (byte) (seconds >> 24);
                saveBuffer[183] = (byte) (seconds >>> 16);
                saveBuffer[184] = (byte) (seconds >>> 8);
                saveBuffer[185] = (byte) seconds;
                saveBuffer[186] = (byte) (muted ? 1 : 0);
                saveBuffer[187] = (byte) (mafiaNoticed ? 1 : 0);
                saveBuffer[188] = (byte) (isLoaded ? 1 : 0);
                // An existing record is overwritten in place; a record is added only when the
                // store is empty.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }
                done = true;
            } else {
                try {
                    byte[] record;
                    // A record of any other length is ignored: done stays false and no field is
                    // changed.
                    if ((record = store.getRecord(enumeration.nextRecordId())).length == 191) {
                        progress = record[0] & 0xff;
                        hintsEnabled = record[1] == 1;
                        storyStage = record[2];
                        // Overwritten a few lines below by byte 11, which holds the same value.
                        activeCharacter = record[189];
                        autoSave = record[190] == 1;
                        money[0] = (record[3] & 0xff) << 24 | (record[4] & 0xff) << 16 | (record[5] & 0xff) << 8
                                | record[6] & 0xff;
                        money[1] = (record[7] & 0xff) << 24 | (record[8] & 0xff) << 16 | (record[9] & 0xff) << 8
                                | record[10] & 0xff;
                        activeCharacter = record[11];
                        animData2[0] = record[12];
                        animData2[1] = record[13];
                        roleType = record[14];
                        health = (short) record[15];
                        System.arraycopy(record, 16, extraFlags, 0, 3);
                        System.arraycopy(record, 19, meta, 0, 15);
                        completionScore = record[34];
                        powerLevel = record[35];
                        armorLevel = record[36];
                        speedLevel = record[37];
                        int byteIndex = 0;
                        for (int i = 0; i < 11; i++) {
                            if (i != 0 && i % 8 == 0) {
                                byteIndex++;
                            }
                            // Reverses the bit packing of the save. For example, entry 9 reads bit
                            // 1 of byte 39.
                            last_count[i] = (byte) (record[38 + byteIndex] >> i - (byteIndex << 3) & 1);
                        }
                        for (int i = 0; i < 11; i++) {
                            last_worth[i] = (record[42 + (i << 2)] & 0xff) << 24
                                    | (record[42 + (i << 2) + 1] & 0xff) << 16
                                    | (record[42 + (i << 2) + 2] & 0xff) << 8 | record[42 + (i << 2) + 3] & 0xff;
                        }
                        for (int i = 0; i < 11; i++) {
                            subvests[i] = record[86 + i];
                        }
                        reputation = record[97] & 0xff;
                        for (int i = 0; i < 5; i++) {
                            debts[0][i] = (record[98 + (i << 2)] & 0xff) << 24
                                    | (record[98 + (i << 2) + 1] & 0xff) << 16
                                    | (record[98 + (i << 2) + 2] & 0xff) << 8 | record[98 + (i << 2) + 3] & 0xff;
                            debts[1][i] = (record[118 + (i << 2)] & 0xff) << 24
                                    | (record[118 + (i << 2) + 1] & 0xff) << 16
                                    | (record[118 + (i << 2) + 2] & 0xff) << 8 | record[118 + (i << 2) + 3] & 0xff;
                        }
                        // Slot 1 of each debt row is never taken from the record.
                        debts[0][1] = defaultValues[1];
                        debts[1][1] = defaultValues[1];
                        // Both the range and the current range are set from the same two saved
                        // bytes.
                        rangeStart = record[138];
                        rangeEnd = record[139];
                        currentStart = rangeStart;
                        currentEnd = rangeEnd;
                        for (int i = 0; i < 14; i++) {
                            counters2[i] = (short) ((record[140 + (i << 1)] & 0xff) << 8
                                    | record[140 + (i << 1) + 1] & 0xff);
                        }
                        for (int i = 0; i < 7; i++) {
                            guarders[i] = record[168 + i];
                        }
                        // The saved seconds are turned back into milliseconds.
                        time1 = ((record[182] & 0xff) << 24 | (record[183] & 0xff) << 16 | (record[184] & 0xff) << 8
                                | record[185] & 0xff) * 1000;
                        muted = record[186] != 0;
                        mafiaNoticed = record[187] != 0;
                        isLoaded = record[188] != 0;
                        // Set when entry 0 of the 2-bit states holds state 2; it is never cleared
                        // here.
                        if ((meta[0] & 3) == 2) {
                            recent = true;
                        }
                        done = true;
                    }
                } catch (InvalidRecordIDException e) {
                    // no saved record yet
                    enumeration.reset();
                }
            }
        } catch (RecordStoreException e) {
            // the record store could not be used
            done = false;
        } finally {
            // Runs on every path, so the enumeration and the store are released even after an
            // exception.
            if (enumeration != null) {
                enumeration.reset();
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
            // Asks the VM to reclaim the record buffers.
            System.gc();
        }
        // True only when a full save was written or a 191-byte record was loaded.
        return done;
    }

    // начальное состояние новой игры
    private static void resetState2() {
        time1 = 0L;
        timeCount = 0;
        rechargeCount = 0;
        targetIndex = -1;
        powerLevel = 0;
        armorLevel = 0;
        speedLevel = 0;
        money[0] = 10;
        money[1] = 10;
        health = 100;
        activeCharacter = 0;
        phase = 0;
        autoSave = true;
        animData2[0] = 3;
        animData2[1] = 0;
        roleType = 0;
        isLoaded = false;

        for (int w = 0; w < meta.length; w++) {
            meta[w] = 0;
        }
        // Entry 0 starts in state 1, and every other entry starts in state 0.
        meta[0] = 0x1;

        for (int w = 0; w < 14; w++) {
            counters2[w] = 0;
        }

        for (int i = 0; i < 11; i++) {
            last_count[i] = 0;
            last_worth[i] = 0;
            subvests[i] = 0;
        }

        reputation = 0;
        for (int x = 0; x < 5; x++) {
            debts[0][x] = 0;
            debts[1][x] = 0;
        }

        for (int k = 0; k < 7; k++) {
            guarders[k] = 0;
        }

        for (int w = 0; w < 3; w++) {
            extraFlags[w] = 0;
        }

        clearQueue();
        updateQueueHealth();

        // Same default as the load path uses for slot 1.
        debts[0][1] = defaultValues[1];
        debts[1][1] = defaultValues[1];

        rangeEnd = 27;
        rangeStart = 0;
        currentStart = 0;
        currentEnd = rangeEnd;
        selectedIndex = -1;
        statusMessage = "";
        storyStage = 0;
        recent = false;

        // The fresh state is written at once, replacing any existing saved game.
        syncSaveData(true);

        // Cleared after the save; this field is not part of the record.
        time2 = 0L;
        SpriteSheet.hideEffect = false;
    }

    // entry: описание спрайта, offset: начало записи в нём
    private static void drawEntry(short[] entry, int offset, int screenX, int screenY) {

        SpriteSheet item_ss;

        // Reads fields 2, 3 and 4 of the record that starts at offset.
        short frameId = entry[offset + 2],
                seqId = entry[offset + 3],
                flags = entry[offset + 4];

        item_ss = sprites[20];

        // A frame wins over a sequence; only the low three bits of the flags are passed on as the
        // draw transform.
        if (frameId != -1) {
            item_ss.drawFrame(frameId, screenX, screenY,
                    flags & 0x07);
            return;
        }
        if (seqId != -1) {
            item_ss.drawSequence(seqId, screenX, screenY, flags & 0x07);
        }
    }

    // ==================================================================
    // tabulate tile-sprite pairs
    private static final void maketab() {
        // One shared buffer of 1536 entries for each tile type. Slice ends are stored in 11 bits,
        // and 1536 fits below the 2047 limit.
        short[] spriteSequence = new short[1536];
        SpriteSheet s = sprites[20];

        // Tile types whose spriteData entry is null keep null rows here, and collectRectFiltered
        // skips them.
        cellIndex = new int[18][];
        cellSprites = new short[18][];

        for (int sprite_type = 0;
                sprite_type < 18;
                sprite_type++) {
            short[] spr;

            if ((spr = spriteData[sprite_type]) == null) {
                continue;
            }
            // The 256 cells form a 16 by 16 grid of 44-pixel cells, 704 pixels on each side.
            cellIndex[sprite_type] = new int[256];

            // по всем клеткам
            int cursor = 0;
            for (int cell = 0; cell < 256; cell++) {

                // For example, cell 37 has its corner at x = 5*44 = 220 and y = 2*44 = 88.
                short cell_x = (short) ((cell % 16) * 44);  // левая граница клетки
                short cell_y = (short) ((cell / 16) * 44);  // верхняя граница клетки

                // The cursor runs on across all cells of the type, so each cell owns the slice
                // from start_o up to the cursor.
                short start_o = (short) cursor;

                int spriteOffset;
                // записи спрайтов по 13 значений
                for (int i = 0; i < spr.length; i += 13) {
                    spriteOffset = i;
                    short frame = spr[spriteOffset + 2];
                    int seq_off = spr[spriteOffset + 3];
                    short trans = spr[spriteOffset + 6];
                    // Only sequence sprites are tabulated; single-frame records are left out of
                    // the table.
                    if (frame != -1) {
                        continue;
                    }
                    // With no sequence given, the sequence is looked up from the trans field.
                    if (seq_off == -1) {
                        seq_off = s.getElementIndex(trans, 0);
                    }

                    // Fills dirtyRect with the sprite's bounds, using its position and flags.
                    s.measureSequence(dirtyRect, seq_off,
                            spr[spriteOffset], spr[spriteOffset + 1],
                            spr[spriteOffset + 4]);

                    // translate rect
                    setTileCoords(sprite_type, i / 13, dirtyRect);

                    // вхождение спрайта в область клетки
                    if (!intersects(dirtyRect,
                            cell_x, cell_y,
                            (cell_x + 44), (cell_y + 44))) {
                        continue;
                    }
                    // спрайт в области тайла

                    if ((dirtyRect[0] < 0)
                            || (dirtyRect[1] < 0)
                            || (dirtyRect[2] > 704)
                            || (dirtyRect[3] > 704)) {
                        // выезжает за границы
                        spriteSequence[cursor] = (short) -(i / 13);
                    } else {
                        // A record that stays inside the tile is stored as a positive number;
                        // readers take the absolute value, then multiply by 13 to get its offset.
                        spriteSequence[cursor] = (short) ((i / 13));
                    }

                    cursor++;
                    // When the buffer is full, the build stops completely.
                    if (cursor >= spriteSequence.length) {
                        return;
                    }
                } //end for i
                // start in bits 11..21, end in bits 0..10
                cellIndex[sprite_type][cell] = (start_o << 11) | (cursor & 0x7ff);
            } // end cell

            // локальный кэш спрайтов для текущего типа карты/тайла
            cellSprites[sprite_type] = new short[cursor];
            // Only the used part of the buffer is copied, so the next tile type can reuse it.
            System.arraycopy(spriteSequence, 0, cellSprites[sprite_type], 0, cursor);

        } // end values

    }

    // добавить все спрайты, проходящие через rect
    // в список на отрисовку
    private static void collectRect(int[] rect) {
        // -1000000 turns off the y-line cut, and id -1 makes a match in any group count as a
        // duplicate.
        collectRectFiltered(rect, -1000000, -1, false, -1);
    }

    /**
     * The y-line cut applies at xoff, and duplicates are checked only within group id.
     */
    private static void collectRectLimited(int[] rect, int xoff, int id) {
        collectRectFiltered(rect, xoff, id, false, -1);
    }

    /**
     * Each call opens a new group in drawQueue and walks the rectangle in 44-pixel steps. For
     * every tile, it adds the sprites that overlap the cell being visited, as long as they pass
     * the filters and are not already queued. Each group is kept in ascending order of the
     * sprite's bottom y. The rect array is changed in place.
     */
    private static void collectRectFiltered(int[] rect, int xoff, int id, boolean onlyHitEffect, int hint) {

        final int item_mask = 0x3ff;

        // separator
        drawQueue[queueSize++] = -1;
        // From here on, rect is clamped to the 128 by 80 tile map of 44-pixel tiles.
        rect[0] -= cameraX4;
        rect[1] -= cameraY4;
        rect[2] -= cameraX4;
        rect[3] -= cameraY4;

        // The left and top edges are clamped to 0.
        if (rect[0] < 0) {
            rect[0] = 0;
        }
        if (rect[1] < 0) {
            rect[1] = 0;
        }

        // The right and bottom edges are clamped to the last pixel of the 128 by 80 map.
        if (rect[2] >= (128 * 44)) {
            rect[2] = (128 * 44) - 1;
        }
        if (rect[3] >= (80 * 44)) {
            rect[3] = (80 * 44) - 1;
        }

        // Rounds up to whole tiles. For example, a width of 100 gives (100+43)/44 = 3 steps.
        int xrx = (rect[2] - rect[0] + 44 - 1) / 44;
        int yrx = (rect[3] - rect[1] + 44 - 1) / 44;
        if ((xrx <= 0) || (yrx <= 0)) {
            return;
        }

        int yyl = rect[1];
        // The loops are inclusive, and the last step is clamped to the edge. With width 100, x
        // takes the values 0, 44, 88 and then 100, so the right edge is always sampled.
        for (int t = 0; t <= yrx; t++) {
            int xwl = rect[0];
            for (int rr = 0; rr <= xrx; rr++) {

                // Pixel coordinates are shifted left by 8 before they are passed to tileIndex.
                int tiles = tileIndex(xwl << 8, yyl << 8);
                int tile_id = animMap[tiles] & 0x1f;

                if (cellIndex[tile_id] != null) {
                    int offsetX = tileOffsetX[tiles];
                    int offsetY = tileOffsetY[tiles];

                    int x = (xwl - offsetX) / 44;
                    int y = (yyl - offsetY) / 44;

                    // The cell number within the tile's 16 by 16 grid, matching the layout that
                    // maketab built.
                    int dsa = (y << 4) + x;

                    // Bit 22 lies above the two 11-bit fields, so marking the cell does not change
                    // the decoded slice.
                    cellIndex[tile_id][dsa] |= 0x00400000;
                    // for each sprite in sequence
                    int ww = (cellIndex[tile_id][dsa] >> 11) & 0x7ff;
                    int ww2 = cellIndex[tile_id][dsa] & 0x7ff;

                    short[] ital = spriteData[tile_id];
                    for (int t2 = ww; t2 < ww2; t2++) {

                        short m;
                        // Record numbers may be stored negative, so the absolute value is taken
                        // before it becomes a record offset.
                        int sid = ((m = cellSprites[tile_id][t2]) > 0 ? m : -m) * 13;

                        // In effect mode, a record is kept if it has a trans value or an effect
                        // marker. Otherwise only records without an effect marker are kept.
                        if (onlyHitEffect) {
                            if (ital[sid + 6] == -1) {
                                if (ital[sid + 7] == 0) {
                                    continue;
                                }
                            }
                        } else {
                            if (ital[sid + 7] != 0) {
                                continue;
                            }
                        }

                        short flags = ital[sid + 4];
                        int seqIndex = ital[sid + 3];
                        // Effect sprites use -1 as their sequence when the filters below are
                        // checked.
                        if (ital[sid + 7] != 0) {
                            seqIndex = -1;
                        }

                        // Flag 0x20 moves the sequence to the one three places later.
                        if ((flags & 0x20) != 0) {
                            seqIndex += 3;
                        }

                        // спрайты выше линии xoff и hidestand не рисуем
                        boolean cond = (xoff != -1000000) && (ital[sid + 1] + offsetY <= xoff)
                                && ((ital[sid + 1] + offsetY <= xoff - 30) || (seqIndex != 26))
                                && (ital[sid + 7] == 0);
                        // Sequences 181 to 187 are always left out, whatever the y line is.
                        cond = cond || ((seqIndex >= 181) && (seqIndex <= 187));
                        // Hint 5 also leaves out sequences 58 to 64.
                        if ((hint == 5) && ((seqIndex >= 58) && (seqIndex <= 64))) {
                            cond = true;
                        }

                        if (cond) {
                            continue;
                        }

                        // спрайт + тип + тайл
                        int item = (sid & 0xfff) << 20 | (tile_id & item_mask) << 10 | tiles & item_mask;

                        // check for duplicates
                        boolean add = true;
                        // The match ignores the low 10 bits, so the same record of the same tile
                        // type counts as a duplicate whatever the tile position. Only the first
                        // match is examined.
                        for (int t3 = 0, group = -1; t3 < queueSize; t3++) {
                            // separator
                            if (drawQueue[t3] == -1) {
                                // Groups are counted from 0, because the count starts at -1 and
                                // goes up at each separator.
                                group++;
                            } else if (drawQueue[t3] != -2
                                    && (drawQueue[t3] & ~item_mask) == (item & ~item_mask)) {
                                // A match in another group blocks the add only when id is -1.
                                if ((id == group) || (id == -1)) {
                                    add = false;
                                }
                                break;
                            }
                        }
                        if (add) {
                            // keep the current group sorted by sprite y
                            int qq;
                            // Moves later items of the current group up by one until the new
                            // item's y is greater. An item with equal y goes before the item
                            // already queued.
                            for (qq = queueSize; qq > 0 && drawQueue[qq - 1] != -1
                                    && ital[sid + 1] + offsetY
                                    <= spriteData[drawQueue[qq - 1] >> 10 & item_mask][(drawQueue[qq - 1] >> 20 & 0x7ff) + 1]
                                    + tileOffsetY[drawQueue[qq - 1] & item_mask]; qq--) {
                                drawQueue[qq] = drawQueue[qq - 1];
                            }
                            drawQueue[qq] = item;
                            queueSize++;
                        }
                    }
                }
                // Steps one tile to the right, but never past the right edge.
                xwl += 44;
                if (xwl >= rect[2]) {
                    xwl = rect[2];
                }
            } // end for tiles
            // Steps one tile down, but never past the bottom edge.
            yyl += 44;
            if (yyl >= rect[3]) {
                yyl = rect[3];
            }
        } // end for rect

    } // end collect_rect

    /**
     * The third and fourth arguments are passed on to collectRegion as a width and a height.
     */
    private static void renderRegion(int x1, int y1, int x2, int y2) {
        // drawing queue
        queueSize = 0;

        // add all tiles contained in line x1,y1,x2,y2
        // + needed sprites
        collectRegion(x1, y1, x2, y2);

        // The value passed is y1 plus half of y2.
        paintObjects(y1 + y2 / 2);

    }

    // сформировать спиок на отрисовку и
    // добавить в него все тайлы и спрайты
    // в прямоугольнике x, y, ширина x1, высота y1
    static final void collectRegion(int x, int y, int x1, int y1) {
        // These sentinels turn off both the y-line cut and the group limit of the duplicate check.
        int centreY = -1;
        int z = -1000000;

        // The width and height become the right and bottom edges.
        dirtyRect[0] = x;
        dirtyRect[1] = y;
        dirtyRect[2] = x + x1;
        dirtyRect[3] = y + y1;
        // This does not clear drawQueue. Callers such as renderRegion reset queueSize first, and
        // each call adds one new group.
        collectRectLimited(dirtyRect, z, centreY);
    }
}
