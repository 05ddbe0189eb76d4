/*
 * Builds a list of map records for a view and uses it both to paint them and to test actors
 * against them. queueVisibleTiles walks a scroll-relative rectangle in 44-unit steps and finds
 * each grid cell through a packed per-layer index. It appends records to drawOrder after a -1
 * range marker, sorted by y. paintFrames and checkSpriteHit both open the first range by turning
 * its marker into -2 and walk it until the next marker, so a range must be queued first and
 * drawCount reset between uses. Records are 13 shorts each in entityData, and fields 9 to 12 cache
 * their bounds. clipRect is shared scratch that most methods overwrite.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

// Queues the map entries that fall inside a view rectangle, paints the queued frames and
// tests the queued entries against actors.
public final class GameCanvas extends FullCanvas implements Runnable {
    private static Random random;
    private static byte[][] tileData;
    static int frameCounter;
    private static Player music;
    /**
     * Only slot 20 is read here; every paint, bounds and hit call goes through that one sprite.
     */
    static Sprite[] sprites = new Sprite[31];
    static int pendingCount;
    static int stateCounter;
    static boolean paused2;
    static int scrollX;
    static int scrollY;
    private static Graphics pendingGraphics;
    static long animTick2 = 0L;
    private static long frameTime = 0L;
    private static String version = "x.x.x";
    private static int[][] mapTiles;
    static boolean centerCamera = false;
    private static byte[] dataBlob;
    private static byte[] imageB;
    static int[][] boardLayout;
    private static short[][] entityData;
    static short[][] levelScripts;
    static byte[][] dialogText;
    private static boolean[] enabledFlags;
    /**
     * Per map position; the low 5 bits select the layer whose records cover that position.
     */
    static byte[] mapLayout;
    /**
     * Per map position, added to a record's stored x to place it on the map; offsetY does the same
     * for y.
     */
    static int[] offsetX;
    static int[] offsetY;
    /**
     * Shared scratch rectangle as left, top, right, bottom: queueRect, partBounds, imageBounds and
     * the bounds helpers all overwrite it, so read it right after the call that fills it.
     */
    static int[] clipRect;
    /**
     * Copy of the clipRect that last set bit 0x20000000 on an actor, taken when the matched
     * image's type flag is 254.
     */
    static int[] lastHit;
    private static int camTileX;
    private static int camTileY;
    /**
     * Per layer, 16 cells per row; each int packs a visited bit 0x400000, a start index in bits 11
     * to 21 and an end index in bits 0 to 10 into cellEntries. A null row means the layer has no
     * cells.
     */
    private static int[][] cellIndexTable;
    /**
     * Per layer record references; the sign is dropped and the magnitude times 13 gives the
     * record's offset in entityData.
     */
    private static short[][] cellEntries;
    private static int activeCount;
    /**
     * Keys packed as layer << 16 | record offset, at most 50, with no duplicates, filled by
     * checkSpriteHit.
     */
    private static int[] activeEntries;
    // Each entry packs record offset << 20 | layer << 10 | map position; -1 marks the start of a
    // queued range and -2 an entry that has been handled.
    private static int[] drawOrder;
    /**
     * Used length of drawOrder; reset to 0 by refreshRegion and collidesWith before a new queue is
     * built.
     */
    private static int drawCount;

    /**
     * range is made scroll-relative and clamped in place, so the caller's array changes. A yClip
     * of -1000000 means no y clip. isLayer0 picks which records qualify. mode 5 hides images 58 to
     * 64. entityType is the range index whose earlier copy of a record blocks a new copy; -1
     * blocks all.
     */
    private static void queueVisibleTiles(int[] range, int yClip, int mode, boolean isLayer0, int entityType) {
        // The marker is pushed before the early return below, so an empty range still leaves a
        // marker that paintFrames and checkSpriteHit will stop on.
        drawOrder[drawCount++] = -1;
        range[0] -= scrollX;
        range[1] -= scrollY;
        range[2] -= scrollX;
        range[3] -= scrollY;
        if (range[0] < 0) {
            range[0] = 0;
        }
        if (range[1] < 0) {
            range[1] = 0;
        }
        if (range[2] >= 5632) {
            range[2] = 5631;
        }
        if (range[3] >= 3520) {
            range[3] = 3519;
        }
        int xDiv = 44;
        int yDiv = 44;
        // Ceiling division. For a width of 100, xDivisions is 3, and the loop below samples x0,
        // x0+44, x0+88 and then x0+100, because the step is clamped to the right edge and the loop
        // runs xDivisions + 1 times.
        int xDivisions = (range[2] - range[0] + xDiv - 1) / xDiv;
        int yDivisions = (range[3] - range[1] + yDiv - 1) / yDiv;
        if (xDivisions <= 0 || yDivisions <= 0) {
            return;
        }
        for (int y = range[1], _y = 0; _y <= yDivisions; _y++) {
            for (int x = range[0], _x = 0; _x <= xDivisions; _x++) {
                // sectorIndex is given both coordinates shifted left by 8.
                int mapPos = sectorIndex(x << 8, y << 8);
                int layer = mapLayout[mapPos] & 0x1f;
                if (cellIndexTable[layer] != null) {
                    int layerYoffset = offsetX[mapPos];
                    int layerXoffset = offsetY[mapPos];
                    // Cell index is row * 16 + column inside the layer's grid. With x - offset =
                    // 100 and y - offset = 50, this gives (1 << 4) + 2 = 18.
                    int cell = (((y - layerXoffset) / yDiv) << 4) + (x - layerYoffset) / xDiv;
                    // mark the cell as visited
                    cellIndexTable[layer][cell] |= 0x400000;
                    // Start and end are both 11-bit fields, so a cell covers at most cellEntries
                    // indices 0 to 2047; an empty cell has start equal to end.
                    int startIndex = cellIndexTable[layer][cell] >> 11 & 0x7ff;
                    int endIndex = cellIndexTable[layer][cell] & 0x7ff;
                    short[] entityDataSectors = entityData[layer];
                    for (int j = startIndex; j < endIndex; j++) {
                        short sectorEntry = cellEntries[layer][j];
                        int tmpfmt = (sectorEntry > 0 ? (int) sectorEntry : -sectorEntry) * 13;
                        // For layer-0 calls, a record qualifies when field 6 is not -1 or field 7
                        // is set. Otherwise it qualifies only when field 7 is 0.
                        if ((!isLayer0 || entityDataSectors[tmpfmt + 6] != -1 || entityDataSectors[tmpfmt + 7] != 0)
                                && (isLayer0 || entityDataSectors[tmpfmt + 7] == 0)) {
                            int ts = entityDataSectors[tmpfmt + 4];
                            boolean visible = true;
                            int imageId = entityDataSectors[tmpfmt + 3];
                            // A nonzero field 7 replaces the static image with that animation, so
                            // the image is treated as -1; flag 0x20 then shifts the image index by
                            // 3.
                            if (entityDataSectors[tmpfmt + 7] != 0) {
                                imageId = -1;
                            }
                            if ((ts & 0x20) != 0) {
                                imageId += 3;
                            }
                            // With a y clip, a static record whose placed y is at or above yClip
                            // is dropped. Image 26 is the exception: it still shows within 30
                            // units above the clip line. Images 181 to 187 are always dropped.
                            if ((yClip != -1000000 && entityDataSectors[tmpfmt + 1] + layerXoffset <= yClip
                                    && (entityDataSectors[tmpfmt + 1] + layerXoffset <= yClip - 30 || imageId != 26)
                                    && entityDataSectors[tmpfmt + 7] == 0)
                                    || (imageId >= 181 && imageId <= 187)) {
                                visible = false;
                            }
                            if (mode == 5 && imageId >= 58 && imageId <= 64) {
                                visible = false;
                            }
                            if (visible) {
                                // The offset takes bits 20 to 31, the layer bits 10 to 19 and the
                                // map position bits 0 to 9. Masking off the low 10 bits later
                                // compares records regardless of which map position queued them.
                                int rValue = (tmpfmt & 0xfff) << 20 | (layer & 0x3ff) << 10 | (mapPos & 0x3ff);
                                int drawIndex = -1;
                                // drawIndex counts markers passed, so when a match is found it
                                // holds the 0-based index of the range that already contains the
                                // record.
                                for (int i = 0; i < drawCount; i++) {
                                    if (drawOrder[i] == -1) {
                                        drawIndex++;
                                        continue;
                                    } else if (drawOrder[i] == -2) {
                                        continue;
                                    }
                                    if ((drawOrder[i] & ~0x3ff) == (rValue & ~0x3ff)) {
                                        // an entry already queued in another range is queued again
                                        if (entityType != drawIndex && entityType != -1) {
                                            break;
                                        }
                                        visible = false;
                                        break;
                                    }
                                }
                                if (visible) {
                                    // insert sorted by the entry's y within the current range
                                    int insertAt = drawCount;
                                    // Walks back over entries of the current range whose placed y
                                    // is not below the new one's, shifting each up one slot. Equal
                                    // y places the newcomer first, so each range ends up in
                                    // ascending y and the -1 marker is never passed.
                                    while (insertAt > 0 && drawOrder[insertAt - 1] != -1
                                            && entityDataSectors[tmpfmt + 1] + layerXoffset
                                            <= entityData[drawOrder[insertAt - 1] >> 10 & 0x3ff][(drawOrder[insertAt - 1] >> 20 & 0xfff) + 1]
                                            + offsetY[drawOrder[insertAt - 1] & 0x3ff]) {
                                        drawOrder[insertAt] = drawOrder[insertAt - 1];
                                        insertAt--;
                                    }
                                    drawOrder[insertAt] = rValue;
                                    drawCount++;
                                }
                            }
                        }
                    }
                }
                x += xDiv;
                // Clamping makes the final sample land exactly on the right edge instead of
                // overshooting it.
                if (x >= range[2]) {
                    x = range[2];
                }
            }
            y += yDiv;
            if (y >= range[3]) {
                y = range[3];
            }
        }
    }

    /**
     * Starts a fresh list, so any entries left from earlier queues are discarded. For y = 100 and
     * h = 40, paintFrames clips at 120, the vertical middle.
     */
    private static void refreshRegion(int x, int y, int w, int h) {
        drawCount = 0;
        queueRect(x, y, w, h);
        paintFrames(y + h / 2);
    }

    final static void queueRect(int x, int y, int w, int h) {
        int entityType = -1;
        // -1000000 is the value queueVisibleTiles reads as no y clip, and entityType -1 rejects
        // every duplicate.
        int yClip = -1000000;
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = x + w;
        clipRect[3] = y + h;
        updateSlotsRange(clipRect, yClip, entityType);
    }

    final static void paintFrames(int yClip) {
        if (entityData != null) {
            // The sprite offset is saved before the camera adjustment and restored after the loop,
            // even when an exception ends painting early.
            short[][] entityDataCopy = entityData;
            Sprite spr = sprites[20];
            int oldFlags = spr.getOffset();
            if (spr.offsetEnabled) {
                if (centerCamera) {
                    spr.setOffset(spr.getOffset() + spr.height / 2);
                } else {
                    spr.setOffset(spr.getOffset());
                }
            }

            // Opens the first range. Painting then covers only that range and stops at the next -1
            // marker, and painted entries become -2 so a later call moves on.
            for (int yy = 0; yy < drawCount; yy++) {
                if (drawOrder[yy] == -1) {
                    drawOrder[yy] = -2;
                    break;
                }
            }

            try {
                for (int yy = 0; yy < drawCount; yy++) {
                    if (drawOrder[yy] != -2) {
                        if (drawOrder[yy] == -1) {
                            break;
                        }
                        int fmt = (drawOrder[yy] >> 20) & 0xfff;
                        int entityValue = (drawOrder[yy] >> 10) & 0x3ff;
                        int sectorIndex = drawOrder[yy] & 0x3ff;

                        // Entries skipped here, those for another map position and those with a
                        // clip id keep their value and are not marked -2.
                        if (entityDataCopy[entityValue] == null) {
                            continue;
                        }

                        int layerYoffset = offsetX[sectorIndex];
                        int layerXoffset = offsetY[sectorIndex];

                        boolean shouldpaint = true;

                        short isLookUp = entityDataCopy[entityValue][fmt + 5];
                        // A record whose field 5 names a map position is painted only from that
                        // position, so a record reachable from several positions is drawn once.
                        if (isLookUp >= 0 && isLookUp != sectorIndex) {
                            shouldpaint = false;
                        }
                        if (shouldpaint) {
                            short ts = entityDataCopy[entityValue][fmt + 4];
                            short tClpId = entityDataCopy[entityValue][fmt + 2];
                            int tIcn = entityDataCopy[entityValue][fmt + 3];
                            short __Anim = entityDataCopy[entityValue][fmt + 6];

                            if (entityDataCopy[entityValue][fmt + 7] != 0) {
                                tClpId = -1;
                                tIcn = -1;
                                __Anim = entityDataCopy[entityValue][fmt + 7];
                            }
                            if ((ts & 0x20) != 0 && tIcn != -1) {
                                tIcn += 3;
                            }
                            int d0 = entityDataCopy[entityValue][fmt] + layerYoffset;
                            int d1 = entityDataCopy[entityValue][fmt + 1] + layerXoffset;
                            int dx = d0 - camTileX;
                            int dy = d1 - camTileY + 18;

                            // Only entries below the clip line, or image 26, are drawn. Entries
                            // that fail this test are still marked done and lose flag 0x10.
                            if ((d1 > yClip || tIcn == 26) && (tIcn < 181 || tIcn > 187)) {
                                if (tClpId != -1) {
                                    continue;
                                }
                                if (tIcn != -1) {
                                    spr.drawImage(tIcn, dx, dy, ts & 7);
                                } else {
                                    int frameToRender;
                                    if (entityDataCopy[entityValue][fmt + 7] != 0) {
                                        // An override animation plays once from its counter in
                                        // field 8. With an animation length of 6, counters 0 to 4
                                        // pick frameAt(anim, counter), and from 5 on the last
                                        // frame is held. Normal animations follow the global
                                        // animTick2.
                                        if ((entityDataCopy[entityValue][fmt + 8] & 0xff) < spr.animLength(entityDataCopy[entityValue][fmt + 7]) - 1)
                                            frameToRender = spr.frameAt((int) __Anim, (long) (entityDataCopy[entityValue][fmt + 8] & 0xff));
                                        else
                                            frameToRender = spr.frameCount(__Anim) - 1;
                                    } else
                                        frameToRender = spr.frameAt(__Anim, animTick2);

                                    spr.drawFrame(__Anim, frameToRender, dx, dy, ts & 7);
                                }
                            }
                            entityDataCopy[entityValue][fmt + 4] &= ~0x10;
                            drawOrder[yy] = -2;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure stops the rest of the pass; entries already drawn keep their -2
                // mark.
                System.out.println(ex + " for trames paint 1");
            }
            spr.setOffset(oldFlags);
        }
    }

    static boolean collidesWith(Actor actor) {
        // Actors whose attribute 6 equals 10 never collide.
        if (entityData == null || actor == null || actor.attributes[6] == 10) {
            return false;
        }

        int[] rect = actor.body.getRect();
        // Reset only once; for three-part actors each part's range is appended after the previous
        // ones.
        drawCount = 0;

        int type = actor.flags;
        if ((type & 0x3) == 0x3) {
            // test each of the three parts separately
            for (int i = 0; i < 3; i++) {
                // Part positions and sizes are stored with 8 extra low bits; the shift drops them
                // before adding the scroll offset back.
                int x = Actor.partX[i] >> 8;
                int y = Actor.partY[i] >> 8;

                rect[0] = x + scrollX;
                rect[1] = y + scrollY;
                rect[2] = rect[0] + (Actor.partWidth[i] >> 8);
                rect[3] = rect[1] + (Actor.partHeight[i] >> 8);

                updateSlots(rect);

                if (checkSpriteHit(rect, actor)) {
                    return true;
                }
            }
        } else {
            updateSlots(rect);

            if (checkSpriteHit(rect, actor)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The hit bit 0x20000000 is cleared on entry, so it reflects only this test. The first marker
     * is opened and the walk stops at the next one. Tested entries are never marked -2. A null
     * actor uses a plain rectangle overlap instead of the actor's own checks.
     */
    private static boolean checkSpriteHit(int[] rect, Actor actor) {
        Sprite spr = sprites[20];
        if (actor != null) {
            actor.flags &= ~0x20000000;
        }
        int layerYoffset = 0;
        int layerXoffset = 0;

        for (int i = 0; i < drawCount; i++) {
            if (drawOrder[i] == -1) {
                drawOrder[i] = -2;
                break;
            }
        }

        for (int i = 0; i < drawCount; i++) {
            if (drawOrder[i] != -2) {
                if (drawOrder[i] == -1) {
                    return false;
                }

                int fmt = (drawOrder[i] >> 20) & 0xfff;
                int entityValue = (drawOrder[i] >> 10) & 0x3ff;
                int sectorIndex = drawOrder[i] & 0x3ff;

                if (cellIndexTable[entityValue] == null) {
                    continue;
                }

                short[] entityDataSectors = entityData[entityValue];
                layerYoffset = offsetX[sectorIndex];
                layerXoffset = offsetY[sectorIndex];
                boolean shouldpaint = true;

                short isLookUp = entityDataSectors[fmt + 5];
                if (isLookUp >= 0 && isLookUp != sectorIndex) {
                    shouldpaint = false;
                }
                if (shouldpaint) {
                    // Coarse test against the cached box in fields 9 to 12, which is stored
                    // without map offsets, so they are added here.
                    if ((actor == null)
                            ? Actor.intersects(rect, layerYoffset + entityDataSectors[fmt + 9], layerXoffset + entityDataSectors[fmt + 10], layerYoffset + entityDataSectors[fmt + 11], layerXoffset + entityDataSectors[fmt + 12])
                            : actor.overlaps(layerYoffset + entityDataSectors[fmt + 9], layerXoffset + entityDataSectors[fmt + 10], layerYoffset + entityDataSectors[fmt + 11], layerXoffset + entityDataSectors[fmt + 12])) {
                        short ts = entityDataSectors[fmt + 4];
                        entityDataSectors[fmt + 4] &= ~0x10;
                        int tClpId = entityDataSectors[fmt + 2];
                        int tIcn = entityDataSectors[fmt + 3];

                        short __Anim = entityDataSectors[fmt + 6];
                        if (entityDataSectors[fmt + 7] != 0) {
                            tClpId = -1;
                            tIcn = -1;
                            __Anim = entityDataSectors[fmt + 7];
                        }

                        int d0 = layerYoffset + entityDataSectors[fmt];
                        int d1 = layerXoffset + entityDataSectors[fmt + 1];

                        if (tIcn == -1) {
                            // An override animation has no static image, so the image of its first
                            // frame decides the type flag and the hit shape.
                            tIcn = spr.frameImage(__Anim, 0);
                        }
                        byte clipId = spr.typeFlags[spr.moduleTypes[spr.imageModule[tIcn]] & 0xff];

                        // Only records with no clip id and an image type flag of 255 or 254 get
                        // the precise test; all others never count as a hit.
                        if (tClpId == -1 && ((clipId & 0xff) == 255 || (clipId & 0xff) == 254)) {
                            spr.partBounds(clipRect, tIcn, 0, d0, d1, ts);

                            if (actor == null) {
                                if (Actor.intersectsRect(rect, clipRect)) {
                                    return true;
                                }
                            } else if (actor.overlapsRect(clipRect)) {
                                // A three-part actor touching images 28 to 39 is not a hit. A
                                // static one starts a one-shot animation: 16 for images below 34,
                                // else 15. Its counter is reset to 0 and its cached bounds are
                                // replaced. The record is remembered in activeEntries.
                                if ((actor.flags & 0x3) == 0x3 && tIcn >= 28 && tIcn <= 39) {
                                    if (entityDataSectors[fmt + 7] == 0) {
                                        int tNo = fmt;
                                        int e = entityValue;
                                        int tmpV = (e & 0xffff) << 16 | (tNo & 0xffff);

                                        int fuc;
                                        for (fuc = 0; fuc < activeCount; fuc++) {
                                            if (tmpV == activeEntries[fuc]) {
                                                break;
                                            }
                                        }
                                        // When 50 entries are already held, the record is still
                                        // animated but not remembered.
                                        if (fuc >= activeCount && activeCount < 50) {
                                            activeEntries[activeCount++] = tmpV;
                                        }

                                        if (tIcn < 34)
                                            entityDataSectors[fmt + 7] = 16;
                                        else
                                            entityDataSectors[fmt + 7] = 15;

                                        int rememX = camTileX;
                                        int rememY = camTileY;
                                        // The camera position divided by 22 gives the top-left
                                        // cell passed to renderRegion, which is 12 cells wide and
                                        // 14 tall.
                                        int xdc = rememX / 22;
                                        int ydc = rememY / 22;
                                        renderRegion(xdc, ydc, xdc + 12, ydc + 14);
                                        entityDataSectors[fmt + 8] = 0x00;
                                        spr.imageBounds(clipRect, tIcn, entityDataSectors[fmt], entityDataSectors[fmt + 1], ts);
                                        // setRecordBounds takes a record index, so the offset is
                                        // divided back by 13.
                                        setRecordBounds(entityValue, fmt / 13, clipRect);
                                    }
                                    return false;
                                }
                                // Type flag 254 counts as a hit and also marks the actor and saves
                                // the matched box; 255 counts as a hit only.
                                if ((clipId & 0xff) == 254) {
                                    actor.flags |= 0x20000000;
                                    lastHit[0] = clipRect[0];
                                    lastHit[1] = clipRect[1];
                                    lastHit[2] = clipRect[2];
                                    lastHit[3] = clipRect[3];
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Recomputes the cached box of record i in layer o, using its own coordinates without map
     * offsets. A clip id wins over an image, and an image wins over an animation frame. The frame
     * is chosen the same way paintFrames chooses it.
     */
    private static void updateRecord(int o, int i) {
        int i13 = i * 13 + 0;
        short ts = entityData[o][i13 + 4];
        short clpId = entityData[o][i13 + 2];
        int icn = entityData[o][i13 + 3];
        short __Anim = entityData[o][i13 + 6];
        if (entityData[o][i13 + 7] != 0) {
            clpId = -1;
            icn = -1;
            __Anim = entityData[o][i13 + 7];
        }
        short x = entityData[o][i13 + 0];
        short y = entityData[o][i13 + 1];
        if (clpId != -1) {
            sprites[20].clipBounds(clipRect, clpId, x, y, ts);
        } else {
            if (icn != -1) {
                sprites[20].imageBounds(clipRect, icn, x, y, ts);
            } else {
                if (__Anim != -1) {
                    int frameToRender;
                    if (entityData[o][i13 + 7] != 0) {
                        if ((entityData[o][i13 + 8] & 0xff) < sprites[20].animLength(entityData[o][i13 + 7]) - 1) {
                            frameToRender = sprites[20].frameAt((int) __Anim, (long) (entityData[o][i13 + 8] & 0xff));
                        } else {
                            frameToRender = sprites[20].frameCount(__Anim) - 1;
                        }
                    } else {
                        frameToRender = sprites[20].frameAt(__Anim, animTick2);
                    }
                    sprites[20].frameBounds(clipRect, __Anim, frameToRender, x, y, ts & 7);
                }
            }
        }
        // Stored as shorts, so any coordinate outside the short range wraps.
        entityData[o][i13 + 9] = (short) clipRect[0];
        entityData[o][i13 + 10] = (short) clipRect[1];
        entityData[o][i13 + 11] = (short) clipRect[2];
        entityData[o][i13 + 12] = (short) clipRect[3];
    }

    /**
     * i is a record index, not an offset; record i starts at i * 13.
     */
    private static void setRecordBounds(int e, int i, int[] cpRect) {
        int i13 = i * 13 + 0;
        entityData[e][i13 + 9] = (short) cpRect[0];
        entityData[e][i13 + 10] = (short) cpRect[1];
        entityData[e][i13 + 11] = (short) cpRect[2];
        entityData[e][i13 + 12] = (short) cpRect[3];
    }

    /**
     * index is already a record offset, not multiplied by 13. Nothing is drawn: clipRect is filled
     * with the image's bounds at the map-offset position, using the low 3 flag bits as the
     * transform.
     */
    private static void drawRecord(int sectorIdx, int index) {
        Sprite spr = sprites[20];
        short[][] entityTable = entityData;
        int e = mapLayout[sectorIdx] & 0x1f;
        int offX = offsetX[sectorIdx];
        int offY = offsetY[sectorIdx];
        int d0 = entityTable[e][0 + index] + offX;
        int d1 = entityTable[e][0 + index + 1] + offY;
        int icn = entityTable[e][0 + index + 3];
        spr.imageBounds(clipRect, icn, d0, d1, entityTable[e][0 + index + 4] & 7);
    }
}
