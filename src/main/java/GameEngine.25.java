/*
 * Draws and hit-tests map objects held as 13-short records in spriteData, all through sprite sheet
 * 20. Both paintObjects and checkTileHit walk drawQueue, whose entries pack a record offset, a
 * spriteData row and a tile index. Each entry's position adds that tile's tileOffsetX/Y to the
 * record's own x,y. collidesWith resets queueSize and calls collectRect with an actor's bounds
 * before checkTileHit scans the queue. checkTileHit tests the stored box in record shorts 9..12
 * first and then a freshly measured rectangle. dirtyRect, savedCoords and markedKeys are shared
 * scratch and result state between these methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements GameConstants, Runnable {
    private static int[] scratch;
    private static byte[][] tileData;
    /**
     * Only slot 20 is used here; it supplies palettes, sequences, element timing and bounds for
     * every map object.
     */
    static SpriteSheet[] sprites = new SpriteSheet[31];
    static int cameraX4;
    static int cameraY4;
    static long frameCounter = 0;
    private static Image backBuffer2;
    static boolean centerView = false;
    static int viewHeight2;
    private static byte[] helpBytes;
    private static byte bufferFlags;
    /**
     * Each row holds consecutive 13-short records: 0-1 x,y; 2-3 frame and sequence; 4 flags; 5
     * owning tile or negative; 6 animation; 7 override animation; 8 override counter; 9-12
     * bounding box.
     */
    private static short[][] spriteData;
    static byte[] animMap;
    static int[] tileOffsetX;
    static int[] tileOffsetY;
    /**
     * Output rectangle that the sheet's measure calls fill; it is overwritten by every
     * measurement, so copy it before the next one.
     */
    static int[] dirtyRect;
    /**
     * Copy of the rectangle that last hit a solid 0xFE part, valid while the actor's bit 29 is
     * set.
     */
    static int[] savedCoords;
    private static int cameraX3;
    private static int cameraY3;
    private static int[][] cellIndex;
    private static int markCount;
    /**
     * Keys are row << 16 | record offset, at most 50, with no duplicates.
     */
    private static int[] markedKeys;
    /**
     * -1 ends the walk and -2 marks an entry to skip.
     */
    private static int[] drawQueue;
    private static int queueSize;

    /**
     * Draws queued objects whose y is below scrollY2, except sequence 26, which is always drawn if
     * in range, and sequences 181..187, which never are.
     */
    static final void paintObjects(int scrollY2) {
        if (spriteData == null)
            return;

        short[][] savedData = spriteData;
        SpriteSheet sheet = sprites[20];
        int savedPalette = sheet.getPalette();
        if (sheet.needsRedraw) {
            // A centered view shifts the palette by half the palette count; the original is
            // restored after the loop.
            if (centerView) {
                sheet.setPalette(sheet.getPalette() + sheet.paletteCount / 2);
            } else {
                sheet.setPalette(sheet.getPalette());
            }
        }

        // Turn the first end marker into a skip marker
        for (int si = 0; si < queueSize; si++) {
            if (drawQueue[si] == -1) {
                drawQueue[si] = -2;
                break;
            }
        }

        try {
            for (int i = 0; i < queueSize; i++) {
                int encoded = drawQueue[i];
                if (encoded == -2) {
                    continue;
                }
                if (encoded == -1) {  // end sentinel
                    break;
                }

                // Bits 20-31 give the short offset, 10-19 the row and 0-9 the tile. Example: (26
                // << 20) | (3 << 10) | 7 gives offset 26 (record 2), row 3, tile 7.
                int offset = encoded >> 20 & 0xFFF;
                int dataIdx = (encoded >> 10) & 0x3FF;
                int tileIdx = encoded & 0x3FF;

                if (savedData[dataIdx] == null)
                    continue;

                int wx = tileOffsetX[tileIdx];
                int wy = tileOffsetY[tileIdx];

                // A record either belongs to every tile (negative owner) or only to the tile
                // stored in short 5, so shared objects are not drawn once per covering tile.
                if (savedData[dataIdx][offset + 5] < 0 ||
                     savedData[dataIdx][offset + 5] == tileIdx) {
                    short flags = savedData[dataIdx][offset + 4];
                    boolean dynamic = (flags & 0x20) != 0;
                    short frameIdx = savedData[dataIdx][offset + 2];
                    int seqIdx = savedData[dataIdx][offset + 3];
                    short animInst = savedData[dataIdx][offset + 6];

                    // A nonzero override animation replaces the record's own frame, sequence and
                    // animation.
                    if (savedData[dataIdx][offset + 7] != 0) {
                        frameIdx = -1;
                        seqIdx = -1;
                        animInst = savedData[dataIdx][offset + 7];
                    }

                    // Flag 0x20 selects the variant three sequences further on.
                    if (dynamic) seqIdx += 3;

                    int sx = wx + savedData[dataIdx][offset];
                    int sy = wy + savedData[dataIdx][offset + 1];

                    int drawX = sx - cameraX3;
                    int drawY = sy - cameraY3 + 18;

                    if ((sy > scrollY2 || seqIdx == 26) &&
                        (seqIdx < 181 || seqIdx > 187)) {

                        // Entries with a frame index reach this point but are left unmarked, so
                        // they stay live in the queue.
                        if (frameIdx != -1) continue;

                        if (seqIdx != -1) {
                            sheet.drawSequence(seqIdx, drawX, drawY,
                                              flags & 0x07);
                        } else {
                            int el;
                            // With no override, the element follows the global frameCounter. With
                            // an override, it follows the record's counter until the last element,
                            // which is then held. Example: duration 5 and counter 3 picks by 3;
                            // counter 4 or more gives the final element.
                            if (savedData[dataIdx][offset + 7] == 0) {
                                el = sheet.pickElement((int) animInst,
                                    frameCounter);
                            } else if ((savedData[dataIdx][offset + 8] & 0xFF) <
                                sheet.getDuration(savedData[dataIdx][offset + 7]) - 1) {
                                el = sheet.pickElement((int) animInst,
                                    (long) (savedData[dataIdx][offset + 8] & 0xFF));
                            } else {
                                el = sheet.getSequenceLength(animInst) - 1;
                            }
                            sheet.drawElement(animInst, el, drawX, drawY,
                                flags & 0x07);
                        }
                    }

                    // Clearing 0x10 and marking the entry -2 keeps it from being drawn again in
                    // the same pass.
                    savedData[dataIdx][offset + 4] &= ~0x10;
                    drawQueue[i] = -2;
                }
            }
        } catch (Exception e) {
            // Any exception aborts the rest of the pass, but the palette is still restored below.
            System.out.println(e + " for trames paint 1");
        }

        sheet.setPalette(savedPalette);
    }

    // ── Collision detection ──────────────────────────────────────────

    static boolean collidesWith(Actor component) {
        // Actors with state byte 6 equal to 10 never collide.
        if (spriteData == null || component == null)
            return false;
        if (component.stateBytes[6] == 10)
            return false;

        int[] bounds = component.sprite.getBounds();
        queueSize = 0;

        // When both low flag bits are set, the actor is tested as three boxes. Each box is stored
        // in 8-bit fixed point, so boxX 0x1400 is 20, and is then moved by cameraX4/Y4. The array
        // from getBounds is rewritten in place.
        if ((component.flags & 0x03) == 0x03) {
            // Multi-box collision
            for (int c = 0; c < 3; c++) {
                bounds[0] = Actor.boxX[c] >> 8;
                bounds[1] = Actor.boxY[c] >> 8;
                bounds[2] = bounds[0] + (Actor.boxW[c] >> 8);
                bounds[3] = bounds[1] + (Actor.boxH[c] >> 8);
                bounds[0] += cameraX4;
                bounds[1] += cameraY4;
                bounds[2] += cameraX4;
                bounds[3] += cameraY4;
                collectRect(bounds);
                if (checkTileHit(bounds, component))
                    return true;
            }
            return false;
        }

        collectRect(bounds);
        return checkTileHit(bounds, component);
    }

    /**
     * Returns true on the first solid overlap. Trigger tiles return false after arming.
     */
    private static boolean checkTileHit(int[] localF, Actor component) {
        SpriteSheet sheet = sprites[20];

        if (component != null) {
            // Bit 29 is cleared up front and set again only when a 0xFE part is hit.
            component.flags &= ~(1 << 29);
        }

        // Turn the first end marker into a skip marker
        for (int si = 0; si < queueSize; si++) {
            if (drawQueue[si] == -1) {
                drawQueue[si] = -2;
                break;
            }
        }

        for (int i = 0; i < queueSize; i++) {
            int encoded = drawQueue[i];
            if (encoded == -2) {
                continue;
            }
            if (encoded == -1) {  // end sentinel
                break;
            }

            int offset = encoded >> 20 & 0xFFF;
            int dataIdx = (encoded >> 10) & 0x3FF;
            int tileIdx = encoded & 0x3FF;

            // Rows without a cellIndex entry are skipped, even if spriteData holds records for
            // them.
            if (cellIndex[dataIdx] == null)
                continue;

            short[] data = spriteData[dataIdx];
            int wx = tileOffsetX[tileIdx];
            int wy = tileOffsetY[tileIdx];

            if (data[offset + 5] >= 0 && data[offset + 5] != tileIdx)
                continue;

            // Coarse test against the stored box in shorts 9..12. A null actor is tested with a
            // plain rectangle intersection.
            if (component == null) {
                if (!Actor.intersects(localF,
                    data[offset + 9] + wx,
                    data[offset + 10] + wy,
                    data[offset + 11] + wx,
                    data[offset + 12] + wy))
                    continue;
            } else {
                if (!component.overlapsSegment(data[offset + 9] + wx,
                    data[offset + 10] + wy,
                    data[offset + 11] + wx,
                    data[offset + 12] + wy))
                    continue;
            }

            short flags = data[offset + 4];
            data[offset + 4] &= ~0x10;
            short frameIdx = data[offset + 2];
            int seqIdx = data[offset + 3];
            short animInst = data[offset + 6];
            if (data[offset + 7] != 0) {
                frameIdx = -1;
                seqIdx = -1;
                animInst = data[offset + 7];
            }

            int sx = wx + data[offset];
            int sy = wy + data[offset + 1];
            if (seqIdx == -1)
                seqIdx = sheet.getElementIndex(animInst, 0);

            // The first part of the sequence decides solidity: only 0xFF and 0xFE block, and
            // entries with a frame index are ignored.
            byte mask = sheet.frameHidden[sheet.partIndex[sheet.partOffset[seqIdx]] & 0xFF];
            if (frameIdx != -1 || (mask & 0xFF) != 0xFF && (mask & 0xFF) != 0xFE)
                continue;

            // Fine test against the measured, flip-aware rectangle.
            sheet.measureBoundsFlipped(dirtyRect, seqIdx, 0, sx, sy,
                flags);

            if (component == null) {
                if (Actor.intersects(localF, dirtyRect))
                    return true;
                continue;
            }

            if (!component.overlapsSegments(dirtyRect))
                continue;

            // A multi-box actor touching a trigger tile (sequences 28..39)
            // arms it once and records its key.
            if ((component.flags & 0x03) == 0x03 &&
                seqIdx >= 28 && seqIdx <= 39) {
                // A trigger arms only while no override is running. Sequences 28-33 get override
                // 16 and 34-39 get 15, the counter restarts, and the view area is redrawn in
                // 22-pixel cells. Example: cameraX3 100 gives cells 4 to 16.
                if (data[offset + 7] == 0) {
                    {
                        int sheetCopy = dataIdx;
                        int combined = sheetCopy << 16 | offset;
                        int found;
                        for (found = 0; found < markCount; found++) {
                            if (combined == markedKeys[found])
                                break;
                        }
                        if (found >= markCount && markCount < 50) {
                            markedKeys[markCount++] = combined;
                        }
                    }
                    if (seqIdx < 34) {
                        data[offset + 7] = 16;
                    } else {
                        data[offset + 7] = 15;
                    }
                    int dy1 = cameraX3, dz1 = cameraY3;
                    int cx = dy1 / 22, cy = dz1 / 22;
                    drawRegion(cx, cy, cx + 12, cy + 13);
                    data[offset + 8] = 0;
                    sheet.measureSequence(dirtyRect, seqIdx, sx, sy,
                        flags);
                    // offset / 13 turns the short offset into the record index that setTileCoords
                    // expects.
                    setTileCoords(dataIdx, offset / 13, dirtyRect);
                }
                return false;
            }

            // 0xFE parts are solid and also flag the actor and save the hit rectangle.
            if ((mask & 0xFF) == 0xFE) {
                component.flags |= 0x20000000;
                savedCoords[0] = dirtyRect[0];
                savedCoords[1] = dirtyRect[1];
                savedCoords[2] = dirtyRect[2];
                savedCoords[3] = dirtyRect[3];
            }
            return true;
        }
        return false;
    }

    /**
     * offset is a record index here. The bounding box is recomputed from the record's own x,y
     * without any tile offset and stored back, truncated to shorts.
     */
    private static void updateTileSprite(int sheetIdx, int offset) {
        int fd = offset * 13;  // per-entry record size
        short flags = spriteData[sheetIdx][fd + 4];
        short seqIdx = spriteData[sheetIdx][fd + 2];
        short frameIdx = spriteData[sheetIdx][fd + 3];
        short animInst = spriteData[sheetIdx][fd + 6];
        if (spriteData[sheetIdx][fd + 7] != 0) {
            seqIdx = -1;
            frameIdx = -1;
            animInst = spriteData[sheetIdx][fd + 7];
        }
        short sx = spriteData[sheetIdx][fd];
        short sy = spriteData[sheetIdx][fd + 1];
        // Measurement priority: short 2, then short 3, then the animation. If all three are -1,
        // whatever dirtyRect already held is stored.
        if (seqIdx != -1) {
            sprites[20].measureFrame(dirtyRect, seqIdx, sx,
                sy, flags);
        } else if (frameIdx != -1) {
            sprites[20].measureSequence(dirtyRect, frameIdx, sx, sy,
                flags);
        } else if (animInst != -1) {
            int el;
            if (spriteData[sheetIdx][fd + 7] == 0)
                el = sprites[20].pickElement((int) animInst,
                        frameCounter);
            else if ((spriteData[sheetIdx][fd + 8] & 0xFF) <
                    sprites[20].getDuration(spriteData[sheetIdx][fd + 7]) - 1)
                el = sprites[20].pickElement((int) animInst,
                        (long) (spriteData[sheetIdx][fd + 8] & 0xFF));
            else
                el = sprites[20].getSequenceLength(animInst) - 1;
            sprites[20].measureBounds(dirtyRect, animInst, el,
                sx, sy, flags & 0x07);
        }

        spriteData[sheetIdx][fd + 9] = (short) dirtyRect[0];
        spriteData[sheetIdx][fd + 10] = (short) dirtyRect[1];
        spriteData[sheetIdx][fd + 11] = (short) dirtyRect[2];
        spriteData[sheetIdx][fd + 12] = (short) dirtyRect[3];
    }

    /**
     * offset is a record index; the values are cast to short with no range check.
     */
    private static void setTileCoords(int sheetIdx, int offset, int[] frame) {
        int fd = offset * 13;  // per-entry record size
        spriteData[sheetIdx][fd + 9] = (short) frame[0];
        spriteData[sheetIdx][fd + 10] = (short) frame[1];
        spriteData[sheetIdx][fd + 11] = (short) frame[2];
        spriteData[sheetIdx][fd + 12] = (short) frame[3];
    }

    // ── Tile bounds ─────────────────────────────────────────────────

    private static void drawTile(int cellIdx, int offset) {
        SpriteSheet sheet = sprites[20];
        short[][] data = spriteData;
        // The row comes from the low five bits of animMap, so only rows 0 to 31 are reachable.
        int di = animMap[cellIdx] & 0x1F;
        int wx = tileOffsetX[cellIdx];
        int wy = tileOffsetY[cellIdx];
        int sx = data[di][offset] + wx;
        int sy = data[di][offset + 1] + wy;
        short si = data[di][offset + 3];
        int fi = data[di][offset + 4] & 0x07;
        sheet.measureSequence(dirtyRect, si, sx, sy,
            fi);
    }

}
