/*
 * Builds a link graph between map cells and draws arrow heads on a Canvas. Cells live in mapCells
 * as seven-int records grouped by map area. buildCellConnections first calls findNearestCell to
 * link each cell to the nearest cell of its own group in each of four directions, packing the
 * results into record slots 5 and 6. A second pass then fills directions that are still empty with
 * a cell from the neighbouring group and writes the reverse link into that cell as well. drawArrow
 * renders through the shared static Graphics g, which must be assigned before it is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable, IndexTable {

    private static int[] aiNameTable;

    private static boolean bAdvancedAI = true;

    /**
     * Target of every drawArrow call; it starts as null and drawArrow uses it without checking.
     */
    static Graphics g =null;
    /**
     * Indexed by group, 0 to 39, eight groups per row, so group+1 lies to the right and group+8
     * lies below; a null entry is skipped. Each record is x, y, attribute bits, two slots not
     * touched here, then slot 5 (high half direction 0, low half direction 1) and slot 6 (high
     * half direction 2, low half direction 3). A link is a short with the group in the high byte
     * and the record index in the low byte, and -1 means none.
     */
    static int[][] mapCells;

    /**
     * The passes must run in this order. The first pass writes -1 into every unresolved half of
     * slots 5 and 6, and the second pass treats any half >= 0 as already linked, so a default zero
     * would pass for a link to record 0 of group 0.
     */
    private static void buildCellConnections() {
        for (int i = 0; i < mapCells.length; i++) {
            if (mapCells[i] == null) {
                continue;
            }
            for (int cellIdx = 0; cellIdx < mapCells[i].length; cellIdx += 7) {
                short nearestUp = findNearestCell(i, cellIdx, 0);
                short nearestRight = findNearestCell(i, cellIdx, 1);
                // Masking with 0xFFFF stops a -1 from sign-extending over the high half; a
                // direction 0 result of 0x0203 with a direction 1 result of -1 packs as
                // 0x0203FFFF.
                mapCells[i][cellIdx + 5] = (((int) nearestUp) & 0xFFFF) << 16 | (((int) nearestRight) & 0xFFFF);
                short nearestDown = findNearestCell(i, cellIdx, 2);
                short nearestLeft = findNearestCell(i, cellIdx, 3);
                mapCells[i][cellIdx + 6] = (((int) nearestDown) & 0xFFFF) << 16 | (((int) nearestLeft) & 0xFFFF);
            }
        }

        for (int i = 0; i < mapCells.length; i++) {
            if (mapCells[i] == null) {
                continue;
            }
            for (int cellIdx = 0; cellIdx < mapCells[i].length; cellIdx += 7) {
                int cellOffset = cellIdx;
                int cellGroup = i;
                if (mapCells[cellGroup] == null) {
                    continue;
                }
                // Group step per direction on a map 8 groups wide
                int[] dirStep = { 1, -8, -1, 8 };
                // Directions are 0 right (+1 group), 1 up (-8), 2 left (-1) and 3 down (+8), which
                // matches the axis tests in the scan below.
                for (int dir = 0; dir < 4; dir++) {
                    // Ignore if this direction not set in cell attribute
                    if ((mapCells[cellGroup][cellOffset + 2] & (1 << (dir << 1))) == 0) {
                        continue;
                    }
                    // Nothing to do if this direction already set in the cell nearest matrix
                    if (dir == 0) {
                        // Arithmetic >> 16 and the (short) cast both sign-extend, so an empty half
                        // reads -1 and a stored link, whose group byte is below 40, reads
                        // non-negative.
                        if ((mapCells[cellGroup][cellOffset + 5] >> 16) >= 0) continue;
                    } else if (dir == 1) {
                        if (((short) mapCells[cellGroup][cellOffset + 5]) >= 0) continue;
                    } else if (dir == 2) {
                        if ((mapCells[cellGroup][cellOffset + 6] >> 16) >= 0) continue;
                    } else if (dir == 3) {
                        if (((short) mapCells[cellGroup][cellOffset + 6]) >= 0) continue;
                    }
                    // Get the group.
                    int adjacentGroup = cellGroup + dirStep[dir];
                    // Clearing both attribute bits of the direction removes that exit for every
                    // later check.
                    if (adjacentGroup < 0 || adjacentGroup >= 40 || mapCells[adjacentGroup] == null) {
                        mapCells[cellGroup][cellOffset + 2] &= ~(3 << (dir << 1));
                        continue;
                    }
                    // Groups on the right or left edge of the map have no neighbour in that direction
                    if ((dir == 0) && ((cellGroup % 8) == (8 - 1)) ||
                            (dir == 2) && ((cellGroup % 8) == 0)) {
                        // The bounds test alone misses row wrap: from group 7, direction 0 gives
                        // group 8, which is the first group of the next row.
                        mapCells[cellGroup][cellOffset + 2] &= ~(3 << (dir << 1));
                        continue;
                    }
                    int posX = mapCells[cellGroup][cellOffset];
                    int posY = mapCells[cellGroup][cellOffset + 1];
                    // Packed like findNearestCell's result; a record at offset 21 of group 9 packs
                    // as 0x0903.
                    short from = (short) (((cellIdx / 7) & 0xFF) | 
                            ((cellGroup & 0xFF) << 8));
                    boolean bConn = false;
                    // This scan takes the first aligned record in array order, not the nearest
                    // one.
                    for (int i2 = 0; !bConn && i2 < mapCells[adjacentGroup].length; i2 += 7) {
                        if (dir == 0) {  // rightward
                            if ((mapCells[adjacentGroup][i2 + 1] != posY) || (mapCells[adjacentGroup][i2] < posX)) {
                                continue;
                            }
                        } else if (dir == 1) {  // upward
                            if ((mapCells[adjacentGroup][i2] != posX) || (mapCells[adjacentGroup][i2 + 1] > posY)) {
                                continue;
                            }
                        } else if (dir == 2) {  // leftward
                            if ((mapCells[adjacentGroup][i2 + 1] != posY) || (mapCells[adjacentGroup][i2] > posX)) {
                                continue;
                            }
                        } else if (dir == 3) {  // downward
                            if ((mapCells[adjacentGroup][i2] != posX) || (mapCells[adjacentGroup][i2 + 1] < posY)) {
                                continue;
                            }
                        }
                        // Ignore if the target cell is not connected to the current cell
                        if ((mapCells[adjacentGroup][i2 + 2] & (2 << ((dir ^ 2) << 1))) == 0) {
                            continue;
                        }
                        // A target reaches here only if it has bit 2 << ((dir ^ 2) << 1) set, the
                        // second bit of the opposite direction; dir ^ 2 maps 0 to 2 and 1 to 3.
                        short to = (short) (((i2 / 7) & 0xFF) | 
                                ((adjacentGroup & 0xFF) << 8));
                        if (dir == 0) {
                            // The reverse link overwrites the target's opposite half, which also
                            // makes the target skip that direction when its own turn comes.
                            mapCells[cellGroup][cellOffset + 5] = (((int) to) << 16) | (mapCells[cellGroup][cellOffset + 5] & 0xFFFF);
                            mapCells[adjacentGroup][i2 + 6] = (((int) from) << 16) | (mapCells[adjacentGroup][i2 + 6] & 0xFFFF);
                        } else if (dir == 1) {
                            mapCells[cellGroup][cellOffset + 5] = ((mapCells[cellGroup][cellOffset + 5] & 0xFFFF0000) | to);
                            mapCells[adjacentGroup][i2 + 6] = ((mapCells[adjacentGroup][i2 + 6] & 0xFFFF0000) | from);
                        } else if (dir == 2) {
                            mapCells[cellGroup][cellOffset + 6] = (((int) to) << 16) | (mapCells[cellGroup][cellOffset + 6] & 0xFFFF);
                            mapCells[adjacentGroup][i2 + 5] = (((int) from) << 16) | (mapCells[adjacentGroup][i2 + 5] & 0xFFFF);
                        } else if (dir == 3) {
                            mapCells[cellGroup][cellOffset + 6] = (mapCells[cellGroup][cellOffset + 6] & 0xFFFF0000) | to;
                            mapCells[adjacentGroup][i2 + 5] = (mapCells[adjacentGroup][i2 + 5] & 0xFFFF0000) | from;
                        }
                        bConn = true;
                    }
                    // A direction with neither a same-group link nor a cross-group link loses both
                    // of its attribute bits.
                    if (!bConn) {  // no connection established
                        mapCells[cellGroup][cellOffset + 2] &= ~(3 << (dir << 1));
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when exit bit 1 << (2*dir) is clear or when no other record lies on that side of
     * the same row or column. Otherwise it returns the packed link of the record with the smallest
     * squared distance, and the first one wins a tie. A record at the same position matches with
     * distance 0.
     */
    private static short findNearestCell(int group, int cellIdx, int dir) {
        if ((mapCells[group][cellIdx + 2] & (1 << (dir << 1))) == 0) {
            return -1;
        }
        int posX = mapCells[group][cellIdx];
        int posY = mapCells[group][cellIdx + 1];
        // Any squared distance below 0xFFFFFFF replaces this starting value.
        int bestDist = 0xFFFFFFF;
        byte bestIdx = -1;
        byte g = (byte) group;
        for (int i = 0; i < mapCells[group].length; i += 7) {
            if (i == cellIdx) {
                continue;
            }
            if (dir == 0) {
                if ((mapCells[group][i + 1] != posY) || (mapCells[group][i] < posX)) {
                    continue;
                }
            } else if (dir == 1) {
                if ((mapCells[group][i] != posX) || (mapCells[group][i + 1] > posY)) {
                    continue;
                }
            } else if (dir == 2) {
                if ((mapCells[group][i + 1] != posY) || (mapCells[group][i] > posX)) {
                    continue;
                }
            } else if (dir == 3) {
                if ((mapCells[group][i] != posX) || (mapCells[group][i + 1] < posY)) {
                    continue;
                }
            }
            int distance = ((mapCells[group][i] - posX) * (mapCells[group][i] - posX)) + 
                    ((mapCells[group][i + 1] - posY) * (mapCells[group][i + 1] - posY));
            if (distance < bestDist) {
                bestDist = distance;
                bestIdx = (byte) (i / 7);
            }
        }
        if (bestIdx == -1) {
            return -1;
        } else {
            return (short) ((bestIdx & 0xFF) | ((g & 0xFF) << 8));
        }
    }

    /**
     * Draws an arrow head pointing along (fromX, fromY), with its base about toX+5 pixels (x) and
     * toY+5 pixels (y) past (curX, curY); rate sets both the head's half-width and its length.
     * With bShadow it fills the head in color and outlines it at half brightness. Without bShadow
     * it draws a black outline plus a coloured copy. fromX and fromY must not both be zero,
     * because dist is a divisor.
     */
    private static void drawArrow(int fromX, int fromY, int curX, int curY, int color,
            int toX, int toY,  int rate, int ofs, boolean bShadow) {
        int dist = ((fromX > 0 ? fromX : -fromX) + (fromY > 0 ? fromY : -fromY));

        // sinVal and cosVal are hundredths of the Manhattan length, so |sinVal|+|cosVal| is about
        // 100; for (3, 1), dist is 4, cosVal is 75 and sinVal is 25.
        int sinVal = (100 * fromY) / dist;
        int cosVal = (100 * fromX) / dist;
        int adjSinVal = (sinVal > 0) ? sinVal : -sinVal;
        int adjCosVal = (cosVal > 0) ? cosVal : -cosVal;
        int absSum = adjCosVal + adjSinVal;
        if (absSum == 0) {
            absSum = 1;
        }
        // Each shadow offset is 0 or 1 pixel and is set on the axis across the main direction,
        // which thickens the lines. For (3, 1), shadowSin = 49/101 = 0 and shadowCos = 150/101 =
        // 1; a vertical (0, 5) gives shadowSin 1 and shadowCos 0.
        int shadowSin = ((2 * adjSinVal) - 1) / (absSum + 1);
        int shadowCos = (2 * adjCosVal) / (absSum + 1);
        int cosSquared = cosVal * ((cosVal > 0) ? cosVal : -cosVal);
        int sinSquared = sinVal * ((sinVal > 0) ? sinVal : -sinVal);
        int adjCosSq = (cosSquared > 0) ? cosSquared : -cosSquared;
        int adjSinSq = (sinSquared > 0) ? sinSquared : -sinSquared;
        int sqSum = adjCosSq + adjSinSq;
        if (sqSum == 0) {
            sqSum = 1;
        }
        // These steps rescale the Manhattan-based vector to a Euclidean length near 100. For (3,
        // 1), sqSum is 6250, innerX1 = 750000/6251 = 119 and innerY1 = 39, then innerX2 = 194 and
        // innerY2 = 64, giving midX 97 and midY 32, a length of about 102.
        int innerX1 = (100 * cosVal * absSum) / (sqSum + 1);
        int innerY1 = (100 * sinVal * absSum) / (sqSum + 1);
        int innerX2 = innerX1 + (100 * cosVal) / absSum;
        int innerY2 = innerY1 + (100 * sinVal) / absSum;
        int midX = innerX2 / 2;
        int midY = innerY2 / 2;

        // Fill the arrow head in the colour, then outline it darker
        int i;

        if (bShadow) {
            g.setColor(color);
            // Each pass draws a line outward from the base, shifted about i/2 pixels across the
            // direction, with length rate-1-|i|. Rate 3 gives lengths 0, 1, 2, 1, 0, which forms a
            // triangle. Each line is drawn again at the shadow offset to close gaps.
            for (i = -(rate - 1); i < rate; i++) {
                int width = (rate - 1) - ((i > 0) ? i : -i);
                int x1 = curX + (((-midY * i) / 2) + (midX * (toX + 5))) / 100;
                int y1 = curY + (((midX * i) / 2) + (midY * (toY + 5))) / 100;
                int x2 = curX + (((-midY * i) / 2) + (midX * (toX + 5 + width))) / 100;
                int y2 = curY + (((midX * i) / 2) + (midY * (toY + 5 + width))) / 100;
                g.drawLine(x1 + shadowSin, y1 + shadowCos, x2 + shadowSin, y2 + shadowCos);
                g.drawLine(x1, y1, x2, y2);
            }
            // Halves each RGB channel; clearing each channel's low bit first keeps it from
            // shifting into the channel below, so 0xFF8040 becomes 0x7F4020.
            g.setColor((color & 0xFEFEFE) >> 1);
        } else {
            g.setColor(0);
        }

        // Outline of the arrow head
        int lineX1 = curX + (((-midY * (-rate)) / 2) + (midX * (toX + 5))) / 100;
        // The two line points are the base corners, about rate/2 pixels to either side, and the
        // end point is the tip, rate+1 past the base, one step beyond the longest fill line.
        int lineY1 = curY + (((midX * (-rate)) / 2) + (midY * (toY + 5))) / 100;
        int lineX2 = curX + (((-midY * rate) / 2) + (midX * (toX + 5))) / 100;
        int lineY2 = curY + (((midX * rate) / 2) + (midY * (toY + 5))) / 100;
        int endX = curX + (midX * (toX + 5 + (rate + 1))) / 100;
        int endY = curY + (midY * (toY + 5 + (rate + 1))) / 100;
        g.drawLine(endX, endY, lineX1, lineY1);
        g.drawLine(endX, endY, lineX2, lineY2);
        // Doubling each edge at the shadow offset gives the outline the same two-pixel stroke as
        // the fill.
        g.drawLine(endX + shadowSin, endY + shadowCos, lineX1 + shadowSin, lineY1 + shadowCos);
        g.drawLine(endX + shadowSin, endY + shadowCos, lineX2 + shadowSin, lineY2 + shadowCos);

        // Without fill, redraw the outline in the colour one pixel up and left of the black one
        if (!bShadow) {
            g.setColor(color);
            // Moving every point up and left by one pixel leaves the black outline showing below
            // and to the right as a drop shadow.
            endX--;
            endY--;
            lineX1--;
            lineY1--;
            lineX2--;
            lineY2--;
            g.drawLine(endX, endY, lineX1, lineY1);
            g.drawLine(endX, endY, lineX2, lineY2);
            g.drawLine(endX + shadowSin, endY + shadowCos, lineX1 + shadowSin, lineY1 + shadowCos);
            g.drawLine(endX + shadowSin, endY + shadowCos, lineX2 + shadowSin, lineY2 + shadowCos);
        }
    }

}
