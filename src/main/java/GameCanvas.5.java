/*
 * A full-screen canvas whose static fields hold the game's shared state: the board layout, the
 * drawing target, fonts and timing flags. (resetState2 moved to GameEngine as resetToTitle.)
 * findNearestPoint searches one row of boardLayout for the closest neighbour in a direction and
 * returns a packed group and index. drawArrow draws a chevron on screenGraphics and labels it
 * through textRenderer, so both must be set before it runs.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static Random random;
    private static int[] colorTable;
    private static boolean stateFlag = false;
    private static int[] cellGrid;
    static Graphics screenGraphics = null;
    private static int[] animOffsets;
    /**
     * Indexed by group, the same value findNearestPoint packs into the high byte of its result.
     */
    static int[][] boardLayout;
    private static byte colorIndex2;
    static BitmapFont currentScreen;
    static BitmapFont textRenderer;
    private static BitmapFont currentFont;
    private static long elapsedTime;
    private static boolean bossAlive;

    // Entries in a layout row are 7 ints long: x, y, then a mask with two bits per direction.
    // Returns (group << 8 | entry index) of the nearest entry in the given direction, or -1.
    private static short findNearestPoint(int group, int entryOffset, int direction) {
        // Each direction d has its own mask bit at 2*d, so direction 3 tests bit 64; if that bit
        // is clear, no search is made.
        if ((boardLayout[group][entryOffset + 2] & (1 << (direction << 1))) == 0) {
            return -1;
        }
        int xi = boardLayout[group][entryOffset];
        int yi = boardLayout[group][entryOffset + 1];
        // Starting minimum; a squared distance must fall below it for an entry to count.
        int shortestDistance = 268435455;
        byte closestPointIndex = -1;

        // entryOffset must be a multiple of 7, or the self-skip below never matches.
        for (int i = 0; i < boardLayout[group].length; i += 7) {
            if (i == entryOffset) {
                continue;
            }
            boolean condition;
            // Direction 0 keeps entries on the same row to the right, 1 the same column above, 2
            // the row to the left, 3 the column below; any other value accepts every entry.
            switch (direction) {
                case 0:
                    condition = boardLayout[group][i + 1] == yi && boardLayout[group][i] >= xi;
                    break;
                case 1:
                    condition = boardLayout[group][i] == xi && boardLayout[group][i + 1] <= yi;
                    break;
                case 2:
                    condition = boardLayout[group][i + 1] == yi && boardLayout[group][i] <= xi;
                    break;
                case 3:
                    condition = boardLayout[group][i] == xi && boardLayout[group][i + 1] >= yi;
                    break;
                default:
                    condition = true;
                    break;
            }

            if (condition) {
                // Squared distance, with no square root needed: entries at (10,20) and (13,24)
                // give 9+16=25. Because the test is strict, the first entry found wins a tie.
                int distance = (boardLayout[group][i] - xi) * (boardLayout[group][i] - xi) + (boardLayout[group][i + 1] - yi) * (boardLayout[group][i + 1] - yi);
                if (distance < shortestDistance) {
                    shortestDistance = distance;
                    closestPointIndex = (byte) (i / 7);
                }
            }
        }

        if (closestPointIndex == -1) {
            return -1;
        }
        // Group 3 with entry 2 packs to 0x0302, that is 770.
        return (short) (((byte) group & 0xFF) << 8 | (closestPointIndex & 0xFF));
    }

    // Draws an arrow pointing along (dx, dy) from (x, y), with an optional number label at its tip.
    private static void drawArrow(int dx, int dy, int x, int y, int color,
                                  int offsetX, int offsetY, int halfWidth, int label, boolean filled) {
        // dx and dy must not both be zero, since this Manhattan length is a divisor.
        int length = (dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy);
        // Scaled to hundredths of the length: dx=3, dy=-1 gives length 4, dirX 75, dirY -25.
        int dirY = 100 * dy / length;
        int dirX = 100 * dx / length;

        int norm = (dirX > 0 ? dirX : -dirX) + (dirY > 0 ? dirY : -dirY);
        if (norm == 0) {
            norm = 1;
        }
        // offset of the second, parallel copy of each line
        int shadowX = (((dirY > 0 ? dirY : -dirY) << 1) - 1) / (norm + 1);
        int shadowY = ((dirX > 0 ? dirX : -dirX) << 1) / (norm + 1);

        // Continuing the example: squareSum is 6250, combinedX 119+75 = 194 and combinedY -39-25 =
        // -64, so stepX is 97 and stepY -32.
        int squareX = dirX * (dirX > 0 ? dirX : -dirX);
        int squareY = dirY * (dirY > 0 ? dirY : -dirY);
        int squareSum = (squareX > 0 ? squareX : -squareX) + (squareY > 0 ? squareY : -squareY);
        if (squareSum == 0) {
            squareSum = 1;
        }
        int combinedX = 100 * dirX * norm / (squareSum + 1) + 100 * dirX / norm;
        int combinedY = 100 * dirY * norm / (squareSum + 1) + 100 * dirY / norm;
        int stepX = combinedX / 2;
        int stepY = combinedY / 2;

        if (filled) {
            screenGraphics.setColor(color);
            // Rows run across the arrow from -(halfWidth-1) to halfWidth-1; span shrinks toward
            // the edges, so the filled rows form a triangle.
            for (int side = -(halfWidth - 1); side < halfWidth; side++) {
                int span = halfWidth - 1 - (side > 0 ? side : -side);
                int startX = x + (-(stepY * side) / 2 + stepX * (offsetX + 5)) / 100;
                int startY = y + (stepX * side / 2 + stepY * (offsetY + 5)) / 100;
                int endX = x + (-(stepY * side) / 2 + stepX * (offsetX + 5 + span)) / 100;
                int endY = y + (stepX * side / 2 + stepY * (offsetY + 5 + span)) / 100;
                screenGraphics.drawLine(startX + shadowX, startY + shadowY, endX + shadowX, endY + shadowY);
                screenGraphics.drawLine(startX, startY, endX, endY);
            }
            // Clearing each channel's low bit before shifting halves R, G and B without a bit
            // spilling into the next channel, giving a darker outline.
            screenGraphics.setColor((color & 0xfefefe) >> 1);
        } else {
            screenGraphics.setColor(0);
        }

        // Base corners lie halfWidth either side of the axis, and the tip lies halfWidth+1 further
        // along it.
        int leftX = x + (-(stepY * -halfWidth) / 2 + stepX * (offsetX + 5)) / 100;
        int leftY = y + (stepX * -halfWidth / 2 + stepY * (offsetY + 5)) / 100;
        int rightX = x + (-(stepY * halfWidth) / 2 + stepX * (offsetX + 5)) / 100;
        int rightY = y + (stepX * halfWidth / 2 + stepY * (offsetY + 5)) / 100;
        int tipX = x + stepX * (offsetX + 5 + (halfWidth + 1)) / 100;
        int tipY = y + stepY * (offsetY + 5 + (halfWidth + 1)) / 100;
        screenGraphics.drawLine(tipX, tipY, leftX, leftY);
        screenGraphics.drawLine(tipX, tipY, rightX, rightY);
        screenGraphics.drawLine(tipX + shadowX, tipY + shadowY, leftX + shadowX, leftY + shadowY);
        screenGraphics.drawLine(tipX + shadowX, tipY + shadowY, rightX + shadowX, rightY + shadowY);
        // The unfilled outline is drawn black first, then again in colour one pixel up and left,
        // leaving a dark edge behind it.
        if (!filled) {
            screenGraphics.setColor(color);
            tipX--;
            tipY--;
            leftX--;
            leftY--;
            rightX--;
            rightY--;
            screenGraphics.drawLine(tipX, tipY, leftX, leftY);
            screenGraphics.drawLine(tipX, tipY, rightX, rightY);
            screenGraphics.drawLine(tipX + shadowX, tipY + shadowY, leftX + shadowX, leftY + shadowY);
            screenGraphics.drawLine(tipX + shadowX, tipY + shadowY, rightX + shadowX, rightY + shadowY);
        }

        // -1 means no label.
        if (label != -1) {
            int anchor;
            // The values match the Graphics anchor constants (HCENTER 1, VCENTER 2, LEFT 4, RIGHT
            // 8, TOP 16, BOTTOM 32), so an arrow pointing left or up is anchored RIGHT or BOTTOM
            // at its tip.
            if (dirX == 0) {
                anchor = 1;
            } else if (dirX < 0) {
                anchor = 8;
            } else {
                anchor = 4;
            }

            if (dirY == 0) {
                anchor |= 2;
            } else if (dirY < 0) {
                anchor |= 0x20;
            } else {
                anchor |= 0x10;
            }

            textRenderer.drawText("" + label, tipX, tipY, anchor);
        }
    }
}
