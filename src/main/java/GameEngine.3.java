/*
 * Draws one frame of the game's current screen on a 240 by 298 canvas. paint picks a screen by
 * screenMode: opening animation, loading bars, title, menus, level map, briefing text, in-game
 * panel, grid picker, text pages, high scores or summary. All state is static and set outside
 * paint. Some screens draw straight to the canvas; others draw into drawGraphics and then copy
 * tileImage to the screen, so the copy must come after the drawing. A paint only draws when
 * frameDrawn is set and dirty2 is clear, and it clears frameDrawn. Touch regions are registered
 * with addEvent and removeEvent while a screen is drawn.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements IndexTable, Runnable
{
    private static Random random;
    private static int[] scratch;
    private static byte[][] tileData;
    static int failedSound;
    private static int lastState = -1;
    /**
     * paint draws only while this is true and clears it at once, so each frame needs a new request
     * that sets it again.
     */
    private static boolean frameDrawn;
    private static int flags;
    /**
     * Emptied on every paint of screen mode 8 just before that screen adds its full-screen region.
     */
    private static Vector messages = new Vector(10);
    private static long lastTickTime = 0L;
    private static AnimPlayer currentScreen2;
    private static SpriteSheet bgSprite;
    private static SpriteSheet bottomLayer;
    /**
     * Shared sheet slots; this paint uses slot 1 for the map icons, slot 5 in the in-game panel
     * and slot 29 for the menu blink.
     */
    static SpriteSheet[] sprites = new SpriteSheet[31];
    /**
     * In mode 0, chooses among the running animation (0), the bottom layer (1) and wrapped
     * pendingText (2); mode 15 adds one to it on every frame.
     */
    static int screenState2;
    static int comboCount;
    static int cameraY4;
    private static Graphics cachedGraphics;
    private static boolean hasSound = false;
    /**
     * Set at the start of a drawing paint and nulled at the end, so it is non-null only while a
     * frame is being drawn.
     */
    static Graphics screenGraphics = null;
    /**
     * While true, paint draws nothing and leaves frameDrawn set.
     */
    private static boolean dirty2 = false;
    /**
     * Read for blinking: bit 3 switches the title palette every 8 counts, and mode 8 shows its
     * prompt while the count mod 16 is below 8.
     */
    static long frameCounter = 0L;
    private static long pauseTime = 0L;
    /**
     * In modes 3 and 10 a non-zero value asks for the buffered image to be redrawn and copied; the
     * drawing code sets it back to 0.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Selects which progress formula mode 1 uses.
     */
    private static boolean debugMode = false;
    private static int scrollOffset2;
    private static boolean suspended = false;
    static int counter;
    private static int[] xOffsets = {-36, -38, -36, -25, -16, -12, 0, 4, 4, 7, 4, -10, -17, -27, -36, -38};

    private static int[] dirX = {
            2, 0, 0, 10, 18, 25, 36, 39, 38, 39, 38, 24, 12, 11, 0, 0
    };

    private static int[] dirY = {
            -6, 0, 10, 10, 15, 10, 10, 0, -5, -9, -17, -21, -17, -16, -18, -10
    };
    // Cycles from 1 to 49, advanced on every paint
    private static int animFrame = 0;

    /**
     * Top-left corner of the mini map in mode 13, worked out there from cellWidth.
     */
    private static int boardX;
    private static int boardY;
    /**
     * In mode 13 each map tile is cellWidth*32/256 pixels wide, so the 8-tile map is cellWidth
     * pixels across in total.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * String id for the in-game panel heading; -1 leaves the heading out.
     */
    private static int endTimer;
    /**
     * Position of the current icon in the mode 15 icon row; icons before it show their keyBuffer
     * entry.
     */
    private static int selectedIndex;
    /**
     * Percentage shown in the panel; 35, 50, 75 and 100 are the bounds that pick one of five
     * rating strings.
     */
    static int completionPercent;
    private static int itemCount;
    private static int lastSelectionId;
    private static int commandId3;
    /**
     * While above zero, the direction icon for bit commandId3 is drawn highlighted; each paint
     * takes one from it.
     */
    private static int flashTicks;
    private static int difficultyIndex;
    /**
     * One entry per icon already passed in the mode 15 row, read for indices below selectedIndex.
     */
    private static byte[] keyBuffer;
    /**
     * When true, mode 15 draws nothing at all, not even the copy of the buffer.
     */
    private static boolean needsLoad;
    /**
     * Row and column of the highlighted cell in mode 16, on a 15-pixel grid that starts at (15,
     * 30).
     */
    private static int cursorRow;
    private static int cursorCol;
    private static long startTime2;
    /**
     * Sub-state read by modes 15 and 16: it picks the overlay box, the soft keys and whether mode
     * 15 starts afresh (0) or runs (3).
     */
    private static int exitCode;
    /**
     * When true, the mode 16 box shows "label n/total" built from levelIndex and
     * levelIndexes.length.
     */
    private static boolean multiPage;
    private static int levelIndex;
    private static int[] levelIndexes;
    private static String levelName;
    /**
     * Index of the 15-line page being shown by the wrapped text screens; moveLimit is set from the
     * wrap result, whose first entry is used as the line count.
     */
    private static int moveTimer;
    private static int moveLimit;
    /**
     * Mode 17 shows string animPhase, or string animLimit while overrideTicks is above zero.
     */
    private static int animPhase;
    private static int animLimit;
    private static int overrideTicks;
    /**
     * Compared by reference with currentMenu to tell which menu is open.
     */
    private static int[] bgmIndices;
    private static int[] expectedLevel;
    /**
     * Position tables for mode 3, three ints per entry with y second; one is chosen by
     * compactLayout and its y slots are rewritten on every menu paint.
     */
    private static int[] animNormalA;
    private static int[] animNormalB;
    /**
     * Open menu: the low 16 bits of entry 0 equal 7 when there is a title bar item, and entries
     * carrying bit 0x20000 take no row.
     */
    private static int[] currentMenu;
    /**
     * Three ints per menu item, x first and y second, used to place the blinking marker.
     */
    private static int[] currentPositions;
    private static int selectionIndex;
    private static int highlightIndex2;
    /**
     * Non-zero means a white message box with string messageTimer2 is drawn over the menu.
     */
    private static int messageTimer2;
    static boolean compactLayout;
    // Current font sheet base to use for active menus
    private static SpriteSheet font;
    private static int rowCount;
    private static int rowHeightTotal;
    private static boolean hasCursor;
    private static int animatedItem;
    static Actor player;
    static byte difficulty;
    /**
     * Indexed by difficulty; bonusAmount is added to the entry before it is shown in the panel
     * footer.
     */
    private static int[] costTable;
    /**
     * Passed as the wrapped-line table for levelName in the mode 16 box.
     */
    private static short[] chargeLimits2;
    private static SpriteSheet activeFont;
    private static SpriteSheet bigFont;
    static SpriteSheet fontRenderer;
    private static SpriteSheet fontBase;
    private static SpriteSheet dialogFont;
    /**
     * Redraw bits for mode 15: the low 16 bits all set clear the buffer and draw the header, bits
     * 0 to 3 each redraw one part; modes 15 and 17 zero it after drawing.
     */
    public static int dirtyFlags;
    /**
     * Selects the briefing text in mode 14 and the last icon of the mode 13 legend, where -1 gives
     * a different icon.
     */
    static int currentLevel3;
    /**
     * Chooses the 108-step progress formula in mode 4 when the menu is not expectedLevel.
     */
    static boolean blockInput;
    /**
     * While not "", mode 15 draws a bottom bar with an overlay and treats input as pending.
     */
    private static String pendingText;
    private static String briefingTitle;
    /**
     * First line of levelName shown in the four-line mode 16 box.
     */
    private static int messageTimer3;
    private static int bonusAmount;
    /**
     * Indexed by difficultyIndex; the entry times 100 is formatted under the centre icon of the
     * panel.
     */
    private static byte[] byteE;
    /**
     * Read as an 8 by 5 grid in row-major order, 40 entries; the low 5 bits of each pick a tile.
     */
    static byte[] animMap;
    /**
     * Copied full-screen in modes 3, 10, 15, 16 and 17, and used as the 32-pixel tile sheet in
     * mode 13.
     */
    private static Image tileImage;
    /**
     * Off-screen target for the buffered screens; those screens then copy tileImage to the canvas.
     */
    private static Graphics drawGraphics;
    /**
     * The up arrow shows while firstVisible is above 0, the down arrow while it is below
     * menuPageCount - 1.
     */
    private static int firstVisible;
    private static int menuPageCount;
    private static int itemCount2;
    private static int hintX2;
    private static int hintY2;
    /**
     * Progress numerator on the loading screens and a frame count for blinking in modes 13 and 16.
     */
    private static int lastAction2;
    /**
     * Picks the branch of paint; values with no branch draw nothing.
     */
    private static int screenMode;
    /**
     * Reset to 0 after every drawing paint.
     */
    private static int queueSize;

    /**
     * Draws the screen chosen by screenMode with the canvas Graphics given by the system, then
     * does memory cleanup. Every branch sets its own clip, as the clip left by the previous branch
     * or frame is not relied on.
     */
    public final void paint(Graphics m)
    {
        // Counts 1 to 49 and wraps, so animFrame % 5 == 0 holds on 9 of every 49 paints.
        if (++animFrame == 50)
            animFrame = 1;
        if (frameDrawn)
        {
            if (!dirty2)
            {
                // Cleared before drawing so a later repaint request with no new frame ready draws
                // nothing.
                frameDrawn = false;

                screenGraphics = m;
                // Sprite drawing goes through SpriteSheet, so it must point at this frame's
                // Graphics before any branch runs.
                SpriteSheet.setGraphics(m);


                // default breaks out of this label, so unknown modes draw nothing but still reach
                // the cleanup after the try.
                show:
                try
                {
                    switch (screenMode)
                    {
                        case 0:
                        {
                            Graphics g = screenGraphics;
                            g.setClip(0, 0, 240, 298);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 298);

                            // With no animation set, the frame stays plain black.
                            if (currentScreen2 != null)
                            {

                                if (screenState2 == 0)
                                {
                                    // The animation moves one step per paint, so its speed follows
                                    // the repaint rate.
                                    currentScreen2.update();
                                    currentScreen2.paint(g);
                                }
                                if (screenState2 == 1)
                                {
                                    // (120, 149) is the centre of the 240 by 298 screen, used as
                                    // the anchor point by most screens below.
                                    bottomLayer.drawSequence(0, 120, 149, 0);
                                }
                                if (screenState2 == 2)
                                {
                                    bigFont.setPalette(0);
                                    // Wrapped to 238 pixels so text keeps a one-pixel margin each
                                    // side.
                                    short[] r = bigFont.wrapText(pendingText, 238, 298);
                                    bigFont.drawWrappedText(pendingText, r, 120, 149, 0, -1, 3);
                                }

                            }

                            break;
                        }
                        case 1:
                        {
                            Graphics g = screenGraphics;
                            if (tileImage != null)
                            {
                                int r;
                                if (!debugMode)
                                {
                                    // Six steps fill the 240-pixel bar: lastAction2 = 3 gives
                                    // 3*240/6 = 120 pixels, half full.
                                    r = (lastAction2 * 240 / 6);
                                }
                                else
                                {
                                    // The bar starts near full here: lastAction2 = 0 gives
                                    // 34*240/39 = 209 and lastAction2 = 5 gives 240.
                                    r = ((34 + lastAction2) * 240) / (38 + 1);
                                }

                                drawGraphics.setClip(0, 0, 240, 298);
                                drawGraphics.setColor(0);
                                drawGraphics.fillRect(0, 0, 240, 298);
                                drawProgressBar(r);
                            }

                            break;
                        }
                        case 2:
                        {
                            Graphics g = screenGraphics;

                            g.setClip(0, 0, 240, 298);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 298);
                            g.setClip(0, 0, 240, 298);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 298);
                            bgSprite.drawSequence(0, 120, 149, 0);
                            bgSprite.drawSequence(1, 120, 149, 0);
                            // Bit 3 of frameCounter flips the palette every 8 counts, which makes
                            // the prompt blink.
                            bigFont.setPalette((frameCounter & 8) == 0 ? 3 : 0);

                            bigFont.drawText(getStringAt(0, 5), 120, 223, 17);

                            // Region 14 is removed before it is added again, as this screen
                            // registers it on every paint.
                            removeEvent(14);
                            addEvent(0, 0, 240, 298, 14);
                            break;
                        }
                        case 3:
                        {
                            Graphics g = screenGraphics;
                            if (lastAction2 == -1)
                                lastAction2 = 0;
                            cursorX = -1;
                            cursorY = -1;

                            lastAction2 = 0;
                            // Rows are the items between the first entry and the last two: a menu
                            // of length 8 gives 5 rows, or 4 if one of its items carries bit
                            // 0x20000.
                            rowCount = currentMenu.length - 3;

                            for (int i = 1; i < currentMenu.length - 2; i++)
                            {
                                if ((currentMenu[i] & 0x20000) != 0)
                                    rowCount--;
                            }

                            // Set when the menu has no title bar item; three extra rows are reserved
                            boolean flag = false;

                            // Without a title item three more rows are reserved and the title y is
                            // set by hand below.
                            if ((currentMenu[0] & 0xffff) != 7)
                            {
                                flag = true;
                                rowCount += 3;
                            }

                            // Rows are 18 pixels high and the block is centred: 5 rows take 90
                            // pixels, so y4 = (298 - 90) >> 1 = 104.
                            rowHeightTotal = rowCount * 18;
                            int y4 = (298 - rowHeightTotal) >> 1;

                            int[] p = animNormalB;
                            if (!compactLayout)
                                p = animNormalA;


                            // Title y: 4 pixels into the block plus half a row.
                            if (flag)
                                p[1] = y4 + 4 + 9;

                            // Each row's y is the middle of its 18-pixel band; with a title, row i
                            // holds item i - 2, so item 0 lands at y4 + 2*18 + 10, which is 150
                            // when y4 is 104.
                            for (int i = 0; i < rowCount; i++)
                            {
                                int j = i;
                                if (flag)
                                    j -= 2;
                                if (j >= 0)
                                    p[3 + j * 3 + 1] = y4 + i * 18 + 1 + 18 / 2;
                            }

                            // The compact layout draws straight onto the canvas; the other one
                            // redraws into drawGraphics and copies tileImage.
                            if (compactLayout)
                            {
                                SpriteSheet.lastX = 0;
                                SpriteSheet.lastY = 0;
                                SpriteSheet.tempX = 240;
                                SpriteSheet.tempY = 298;
                                g.setClip(0, 0, 240, 298);
                                // lastAction2 was zeroed above, so this path is the one taken and
                                // the full menu is painted.
                                if (lastAction2 == 0)
                                {
                                    System.out.println("222222222222");
                                    paintScreen(g);
                                    drawMenuFrame(g, false);
                                    paintOverlay(g);
                                    drawMenuItems(g);
                                    drawSoftKeyBar(g);
                                }
                                else if (cursorX != 0)
                                {
                                    System.out.println("3333333333333");
                                    paintOverlay(g);
                                    drawItem(g, highlightIndex2, true);
                                    cursorX = 0;
                                }
                            }
                            else
                            {
                                if (lastAction2 == 0)
                                {
                                    System.out.println("5555555555555");
                                    // SpriteSheet is pointed at the buffer while the menu is drawn
                                    // and back at the canvas before the copy.
                                    SpriteSheet.setGraphics(drawGraphics);
                                    clearBackground(true);
                                    drawMenuItems(drawGraphics);
                                    drawSoftKeyBar(drawGraphics);
                                    SpriteSheet.setGraphics(g);
                                    cursorX = 0;
                                }
                                else if (cursorX != 0)
                                {
                                    System.out.println("44444444444444");
                                    drawItem(drawGraphics, highlightIndex2, false);
                                    cursorX = 0;
                                }
                                // Anchor 0x14 is TOP | LEFT, so the buffer covers the canvas from
                                // (0, 0).
                                g.drawImage(tileImage, 0, 0, 0x14);
                            }
                            {
                                {
                                    g.setClip(0, 0, 240, 298);
                                    SpriteSheet.setGraphics(g);
                                    // The selected item is drawn on the canvas after the copy so
                                    // it sits on top of the buffered menu.
                                    drawItem(g, selectionIndex, compactLayout);

                                    if (Urls.enabled)
                                    {
                                        if (currentMenu == bgmIndices)
                                        {
                                            if (hasCursor)
                                            {
                                                // measureText leaves the width in
                                                // SpriteSheet.textWidth; subtracting half of it from
                                                // the item's centre x puts the marker at the left
                                                // end of the text.
                                                font.measureText(itemText(11));
                                                int x = currentPositions[animatedItem * 3] - (SpriteSheet.textWidth >> 1);
                                                int y1 = currentPositions[animatedItem * 3 + 1];

                                                // Drawn only when animFrame is a multiple of 5,
                                                // which makes the marker flicker.
                                                if (animFrame % 5 == 0)
                                                {
                                                    sprites[29].drawSequence(0, x, y1, 0);
                                                }
                                            }

                                        }
                                    }
                                }
                            }


                            // A one-pixel black frame (12, 124, 215, 49) with a white fill one
                            // pixel inside it, with the text centred at (120, 149) and wrapped to
                            // 211 pixels.
                            if (messageTimer2 > 0)
                            {
                                g.setClip(0, 0, 240, 298);
                                g.setColor(0);
                                g.drawRect(12, 124, 215, 49);
                                g.setColor(0xffffff);
                                g.fillRect(13, 125, 214, 48);

                                font.drawTextAt(getStringAt(0, messageTimer2), 120, 149, 3, 211, false);
                            }


                            break;
                        }
                        case 4:
                        {
                            Graphics g = screenGraphics;

                            // Three progress scales share this screen: 39 steps for the
                            // expectedLevel menu, 108 steps when blockInput is set, and otherwise
                            // steps 34 to 108 mapped onto 224 pixels (34 gives 0, 108 gives 224).
                            if (currentMenu == expectedLevel)
                            {
                                int r = (lastAction2 * 240 / 39);
                                drawProgressBar(r);
                            }
                            else if (blockInput)
                            {
                                int r = (lastAction2 * 240 / 108);
                                drawProgressBar(r);
                            }
                            else
                            {
                                int r = ((lastAction2 - 34) * 224 / 74);
                                drawProgressBar(r);
                            }

                            break;
                        }
                        case 5:
                            // These SpriteSheet fields are set to the whole screen, as modes 12
                            // and 13 do too, before their drawing calls.
                            SpriteSheet.lastX = 0;
                            SpriteSheet.lastY = 0;
                            SpriteSheet.tempX = 240;
                            SpriteSheet.tempY = 298;
                            screenGraphics.setClip(0, 0, 240, 298);
                            painterBoxesTable(screenGraphics);
                            break;
                        case 7:
                            Urls.render(screenGraphics);
                            break;
                        case 8:
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 298);
                            font.drawText(getStringAt(0, 58), 120, 99, 3);
                            // The prompt shows for 8 of every 16 counts of frameCounter.
                            if ((frameCounter % 16) < 8)
                            {
                                font.drawText(getStringAt(0, 5), 120, 198, 3);
                            }
                            messages.removeAllElements();
                            System.gc();
                            // One full-screen region with id 14 makes any touch on this screen
                            // count.
                            addEvent(0, 0, 240, 298, 14);
                            break;
                        case 9:
                            drawHighScores(screenGraphics);
                            break;
                        case 10:
                        {
                            Graphics g = screenGraphics;
                            // Page text, arrows and soft keys are redrawn only when cursorX asks
                            // for it.
                            if (cursorX != 0)
                            {
                                clearBackground(false);
                                drawSoftKeys(drawGraphics, 46, 7);

                                font.setLineSpacing(2);
                                font.setPalette(3);

                                switch (itemCount2)
                                {
                                    case 0:
                                        // (2 * 2) << 1 gives a hint x of 8; only case 0 sets a
                                        // position here.
                                        hintX2 = (2 * 2) << 1;
                                        hintY2 = 49;
                                        break;
                                }

                                paintText(g);

                                // Both arrow regions are dropped first so an arrow that is no
                                // longer drawn can no longer be touched.
                                removeEvent(12);
                                removeEvent(13);

                                if (firstVisible > 0)
                                {
                                    drawArrow(drawGraphics, 120, 10, false, -7, 0xffffff, 0xff0000);
                                    // Region 12 is a 20 by 20 box from (110, 10), under the up
                                    // arrow at the top centre.
                                    addEvent(120 - 10, 10, 20, 20, 12);
                                }

                                if (firstVisible < menuPageCount - 1)
                                {
                                    drawArrow(drawGraphics, 120, 298 - 10, false, 7, 0xffffff, 0xff0000);
                                    // Region 13 is a 20 by 20 box from (110, 278), reaching the
                                    // bottom edge under the down arrow at y 288.
                                    addEvent(120 - 10, 298 - 10 - 10, 20, 20, 13);
                                }


                            }

                            // The buffer is copied to the canvas only on frames that redrew it,
                            // and cursorX is cleared so later frames skip both steps.
                            if (cursorX != 0)
                            {
                                cursorX = 0;
                                g.drawImage(tileImage, 0, 0, 0x14);

                                drawSoftKeys(drawGraphics, 46, 7);
                            }
                            break;
                        }
                        case 12:
                        {
                            Graphics g = screenGraphics;
                            SpriteSheet.lastX = 0;
                            SpriteSheet.lastY = 0;
                            SpriteSheet.tempX = 240;
                            SpriteSheet.tempY = 298;
                            g.setClip(0, 0, 240, 298);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 298);

                            drawDivider(141, 157);
                            // String 0 is drawn at the screen centre, between the divider bounds
                            // 141 and 157.
                            fontRenderer.drawText(getStringAt(0, 0), 240 / 2, 298 >> 1, 3);

                            break;
                        }
                        case 13:
                        {
                            Graphics g = screenGraphics;
                            g.setClip(0, 0, 240, 298);
                            // The map, legend and soft keys are drawn only while lastAction2 is 0
                            // or less; later frames draw just the blinking player marker over
                            // them.
                            if (lastAction2 <= 0)
                            {
                                SpriteSheet.lastX = 0;
                                SpriteSheet.lastY = 0;
                                SpriteSheet.tempX = 240;
                                SpriteSheet.tempY = 298;
                                screenGraphics.setClip(0, 0, 240, 298);

                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 240, 298);

                                // 256*cellWidth >> 8 equals cellWidth, so the map is centred:
                                // cellWidth = 160 gives boardX = 40 and tiles 20 pixels wide.
                                boardX = (240 - ((256 * cellWidth) >> 8)) / 2;
                                boardY = 1;

                                Graphics p = screenGraphics;
                                int width = (cellWidth << 5) >> 8;
                                int height = (cellHeight << 5) >> 8;

                                // 8 x 5 map tiles taken from a sheet of 32 pixel cells
                                for (int side = 0; side < 8; side++)
                                {
                                    int px = side * width;
                                    for (int row = 0; row < 5; row++)
                                    {
                                        // Tile ids 0 to 31 index a sheet 8 tiles wide: id 10 is
                                        // read from (64, 32).
                                        int id = animMap[side + (row << 3)] & 0x1f;
                                        p.drawRegion(tileImage, (id % 8) << 5, (id / 8) << 5, width, height, 0,
                                                (boardX + px), (boardY + row * height), 20);
                                    }
                                }

                                drawMinimap();
                                paintSprites();


                                // Clip is the SpriteSheet rectangle cut to the screen: y from
                                // max(0, lastY), width min(240, tempX), bottom min(298, lastY +
                                // tempY).
                                int minY = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
                                int maxX = 240 > (0 + SpriteSheet.tempX) ? 0 + SpriteSheet.tempX : 240;
                                int maxY = 298 > (SpriteSheet.lastY + SpriteSheet.tempY) ? (SpriteSheet.lastY + SpriteSheet.tempY) : 298;

                                screenGraphics.setClip(0, minY, maxX, maxY - minY);

                                // Legend rows are 12 pixels apart from y 133, each label at x 40
                                // with TOP | LEFT anchoring and its icon at x 30 one pixel lower.
                                fontRenderer.drawText(getStringAt(0, 293), 40, 133, 4 | 16);
                                fontRenderer.drawText(getStringAt(0, 295), 40, 145, 4 | 16);
                                sprites[1].drawSequence(40, 30, 146, 0);


                                fontRenderer.drawText(getStringAt(0, 294), 40, 157, 4 | 16);
                                sprites[1].drawSequence(49, 30, 158, 0);


                                fontRenderer.drawText(getStringAt(0, 298), 40, 169, 4 | 16);
                                sprites[1].drawSequence(50, 30, 170, 0);

                                fontRenderer.drawText(getStringAt(0, 297), 40, 181, 4 | 16);
                                sprites[1].drawSequence(51, 30, 182, 0);


                                fontRenderer.drawText(getStringAt(0, 299), 40, 193, 4 | 16);
                                sprites[1].drawSequence(45, 30, 194, 0);

                                fontRenderer.drawText(getStringAt(0, 300), 40, 205, 4 | 16);
                                sprites[1].drawSequence(46, 30, 206, 0);


                                fontRenderer.drawText(getStringAt(0, 301), 40, 217, 4 | 16);
                                sprites[1].drawSequence(54, 30, 218, 0);


                                fontRenderer.drawText(getStringAt(0, 302), 40, 229, 4 | 16);
                                sprites[1].drawSequence(53, 30, 230, 0);


                                fontRenderer.drawText(getStringAt(0, 303), 40, 241, 4 | 16);
                                sprites[1].drawSequence(57, 30, 242, 0);


                                fontRenderer.drawText(getStringAt(0, 304), 40, 253, 4 | 16);
                                sprites[1].drawSequence(55, 30, 254, 0);

                                fontRenderer.drawText(getStringAt(0, 305), 40, 265, 4 | 16);
                                sprites[1].drawSequence(56, 30, 266, 0);

                                fontRenderer.drawText(getStringAt(0, 306), 40, 277, 4 | 16);
                                sprites[1].drawSequence(currentLevel3 == -1 ? 48 : 47, 30, 278, 0);


                                drawSoftKeys(g, 46, 7);
                            }

                            // Player position: whole map cell plus the offset inside it
                            int bx = ((player.posX >> 8) >> 8) / 22;
                            int xx = (player.posX >> 8) - ((bx * 22) << 8);
                            int cy = ((player.posY >> 8) >> 8) / 22;
                            int yy = (player.posY >> 8) - ((cy * 22) << 8);
                            // Cell index times cellWidth plus the offset scaled from 22 units to
                            // cellWidth; with cellWidth 20 the example gives boardX + 40 + 5 - 2.
                            int ax = boardX + bx * cellWidth + ((xx * cellWidth / 22) >> 8) - 2;
                            int ay = boardY + cy * cellHeight + ((yy * cellHeight / 22) >> 8) - 2;

                            // Frame 58 shows when lastAction2 % 10 is 6 to 9, frame 61 otherwise,
                            // making the marker blink.
                            int ff = (lastAction2 % 10) > 5 ? 58 : 61;
                            sprites[1].drawSequence(ff, ax, ay, 0);

                            // The same marker is repeated beside the legend's first row.
                            sprites[1].drawSequence(ff, 30, 134, 0);


                            break;
                        }
                        case 14:
                        {
                            Graphics g = screenGraphics;

                            System.out.println("BRIEFING SECTION PAINT");

                            g.setColor(0);
                            g.setClip(0, 0, 240, 298);
                            g.fillRect(0, 0, 240, 298);

                            fontRenderer.setPalette(3);
                            if (currentLevel3 >= 0)
                            {
                                // Levels 39 and above share the text for 39; below that the level
                                // number is used as it is.
                                int mlevel = currentLevel3;
                                if (mlevel >= 39)
                                    mlevel = 39;
                                else if (mlevel >= 38)
                                    mlevel = 38;

                                String leveltxt = getStringAt(0, 311 + mlevel);

                                fontRenderer.setPalette(3);
                                short[] r = fontRenderer.wrapText(leveltxt, 210, 298);
                                // Level text is wrapped to 210 pixels and hangs from y 5, anchored
                                // TOP | HCENTER.
                                fontRenderer.drawWrappedText(leveltxt, r, 120, 5, 0, -1, 1 | 16);


                            }
                            removeEvent(14);
                            // Touches count only above scrollOffset2 - 2.
                            addEvent(0, 0, 240, scrollOffset2 - 2, 14);
                            String text = briefingTitle;


                            fontRenderer.setPalette(0);

                            short[] lines = fontRenderer.wrapText(text, 210, 298);
                            moveLimit = lines[0];

                            // Shows 15 lines starting at moveTimer * 15, so moveTimer is the page
                            // number.
                            fontRenderer.drawWrappedText(text, lines, 120, 149, moveTimer * 15, 15, 3);


                            // More pages follow while moveTimer is below (moveLimit - 1) / 15:
                            // with 40 lines the pages are 0 to 2, so pages 0 and 1 show the
                            // overlay and page 2 the soft keys.
                            if (moveTimer < (moveLimit - 1) / 15)
                            {
                                drawOverlay(g, 46, 72, 7);
                                break;
                            }


                            drawSoftKeys(g, 46, 7);

                            break;
                        }
                        case 15:
                        {
                            Graphics g = screenGraphics;
                            // The panel is built in drawGraphics and then copied to the canvas.
                            if (!needsLoad)
                            {
                                SpriteSheet.setGraphics(drawGraphics);
                                Graphics p = drawGraphics;
                                SpriteSheet.lastX = 0;
                                SpriteSheet.lastY = 0;
                                SpriteSheet.tempX = 240;
                                SpriteSheet.tempY = 298;
                                p.setClip(0, 0, 240, 298);
                                if ((dirtyFlags & 0xffff) == 0xffff)
                                {
                                    // Only the low 24 bits are used as the colour, so this fills
                                    // black.
                                    p.setColor(0xff000000);
                                    p.fillRect(0, 0, 240, 298);
                                    if (endTimer != -1)
                                        font.drawText(getStringAt(0, endTimer),
                                                240 / 2, 4, 1 | 16);

                                    // Anchor 36 is LEFT | BOTTOM, so the cost line sits on the
                                    // bottom edge at x 10.
                                    font.drawText(getStringAt(0, 146) + formatPrice(costTable[difficulty] + bonusAmount), 10, 296, 36);

                                    if (exitCode == (1))
                                        drawSoftKeys(p, 46, 7);

                                }

                                if ((dirtyFlags & 1) != 0)
                                {
                                    sprites[5].drawSequence(30, 20 / 4, 5 * 3, 0);
                                }
                                if ((dirtyFlags & (1 << 1)) != 0)
                                {
                                    int i = 0;
                                    // Highest bound reached wins: 60 percent gives i = 2 and
                                    // string 359.
                                    if (completionPercent >= 100)
                                        i = 4;
                                    else if (completionPercent >= 75)
                                        i = 3;
                                    else if (completionPercent >= 50)
                                        i = 2;
                                    else if (completionPercent >= 35)
                                        i = 1;
                                    font.drawText(concatStrings(getStringAt(0, 356), getStringAt(0, 357 + i)), 69, 26, 20);
                                    font.drawText("" + completionPercent + "%", 50 - 20, 75, 1 | 16);
                                }
                                if ((dirtyFlags & (1 << 2)) != 0)
                                {
                                    drawBarSegments();
                                    // The row is centred with 19-pixel icons and 2-pixel gaps: 5
                                    // icons take 95 + 8 = 103 pixels, so offx = (240 - 103) >> 1 =
                                    // 68 and icon centres are offx + i*21 + 9.
                                    int offx = (240 - ((itemCount) * 19 + ((2) * (itemCount - 1)))) >> 1;
                                    for (int i = 0; i < itemCount; i++)
                                    {
                                        int idx = 0;
                                        int trt = -2;
                                        // Current icon gets trt -1, earlier ones their keyBuffer
                                        // value with style 1, later ones trt -2 with style 0.
                                        if (i == selectedIndex)
                                        {
                                            idx = 0;
                                            trt = -1;
                                        }
                                        else if (i < selectedIndex)
                                        {
                                            idx = 1;
                                            trt = keyBuffer[i];
                                        }
                                        drawMiniIcon(p, offx + i * 21 + 9, 55, trt, idx, false);
                                    }
                                }
                                if ((dirtyFlags & (1 << 3)) != 0 || flashTicks >= 0)
                                {
                                    int f = flags;
                                    // The centre icon is shown unlit once the run has gone past
                                    // 300 or while pendingText is shown.
                                    if ((exitCode == 3 && startTime2 > 300 || pendingText != ""))
                                        f = 0;
                                    int soft = 0;
                                    // soft stays 0 unless a flash is running; bit 0 matches none
                                    // of the bits 2, 4, 6 or 8, so no direction icon lights.
                                    if (flashTicks > 0)
                                    {
                                        soft = commandId3;
                                        flashTicks--;
                                    }
                                    // Direction icons form a cross around (120, 140): 4 left, 6
                                    // right, 2 up, 8 down, each drawn in style 2 when its bit
                                    // matches soft.
                                    drawMiniIcon(p, 85, 140, 4, ((1 << soft) & (1 << 4)) != 0 ? 2 : 1, true);
                                    drawMiniIcon(p, 155, 140, 6, ((1 << soft) & (1 << 6)) != 0 ? 2 : 1, true);
                                    drawMiniIcon(p, 120, 105, 2, ((1 << soft) & (1 << 2)) != 0 ? 2 : 1, true);
                                    drawMiniIcon(p, 120, 175, 8, ((1 << soft) & (1 << 8)) != 0 ? 2 : 1, true);

                                    drawMiniIcon(p, 120, 230 + 5, 0, ((f & (1 << 0)) != 0) ? 2 : 1, true);
                                    drawLabel(p, 120, 230 + 5 - 4, getStringAt(0, 355));
                                    drawLabel(p, 120, 230 + 11 + 1, formatPrice(100 * byteE[difficultyIndex]));
                                }
                                if (pendingText != "")
                                {
                                    p.setColor(0);
                                    p.fillRect(0, 272, 240, 26);
                                    p.setColor(16711680);
                                    p.fillRect(0, 274, 240, 1);
                                    drawOverlay(p, 14 / 2, 144 / 2, 146 / 2);
                                    removeEvent(14);
                                    addEvent(0, 0, 240, 298 - 14, 14);
                                }
                                // Flags are cleared after drawing, so later frames redraw only
                                // parts flagged since.
                                dirtyFlags = 0;
                                SpriteSheet.restoreGraphics();

                                // exitCode 0 starts the panel: everything is flagged for the next
                                // frame, the counters are reset and the state moves to 3.
                                if (exitCode == (0))
                                {
                                    dirtyFlags |= (1 << (0));
                                    sprites[5].setPalette(0);
                                    dirtyFlags |= 0xffff;
                                    startTime2 = 0;
                                    lastSelectionId = -1;
                                    exitCode = 3;
                                }
                                if (exitCode == 3)
                                {
                                    SpriteSheet.setGraphics(drawGraphics);
                                    // In state 3 the sequence bar is drawn into the buffer on
                                    // every frame, whatever the flags say.
                                    drawSequenceBar(drawGraphics);
                                    SpriteSheet.restoreGraphics();
                                }
                                g.setClip(0, 0, 240, 298);
                                // Anchor 0 is treated as TOP | LEFT, so the buffer covers the
                                // canvas.
                                g.drawImage(tileImage, 0, 0, 0);

                                boolean wasInput = false;

                                if (pendingText != "")
                                    wasInput = true;
                                screenState2++;
                                // When renderFrame returns false the bottom text is dropped; if
                                // text was shown before, the whole panel is flagged so its bar is
                                // cleared next frame.
                                boolean running = renderFrame();
                                if (!running)
                                {
                                    pendingText = "";
                                }
                                if (wasInput && pendingText == "")
                                {
                                    dirtyFlags |= 0xffff;
                                }

                            }
                            break;
                        }
                        case 16:
                        {
                            Graphics g = screenGraphics;
                            {
                                // drawScreen draws with dialogFont; font is then set back to
                                // fontBase, which the rest of this branch and other screens use.
                                font = dialogFont;
                                SpriteSheet.setGraphics(drawGraphics);
                                drawScreen(drawGraphics);

                                SpriteSheet.restoreGraphics();
                                font = fontBase;
                                g.setClip(0, 0, 240, 298);
                                g.drawImage(tileImage, 0, 0, 0);
                                // Blinking corner brackets around the selected cell
                                if (lastAction2 % 10 < 5)
                                {
                                    g.setColor(-51712);
                                    // The cell box runs from xx to xx + 14 and each corner gets an
                                    // L of two 5-pixel strokes.
                                    int xx = 15 + cursorCol * 15 - 1;
                                    int yy = 30 + cursorRow * 15 - 1;

                                    g.drawLine(xx, yy, xx + 4, yy);
                                    g.drawLine(xx, yy, xx, yy + 4);

                                    g.drawLine(xx, yy + 8 + 1, xx, yy + 13 + 1);
                                    g.drawLine(xx, yy + 13 + 1, xx + 4, yy + 13 + 1);

                                    g.drawLine(xx + 8 + 1, yy, xx + 13 + 1, yy);
                                    g.drawLine(xx + 13 + 1, yy, xx + 13 + 1, yy + 4);

                                    g.drawLine(xx + 8 + 1, yy + 13 + 1, xx + 13 + 1, yy + 13 + 1);
                                    g.drawLine(xx + 13 + 1, yy + 8 + 1, xx + 13 + 1, yy + 13 + 1);
                                }

                                // Page box: "label n/total" is 1-based, so levelIndex 0 of 3 pages
                                // shows "1/3".
                                if (exitCode == (2))
                                {
                                    g.setColor(-2613);
                                    g.fillRect(15, 119, 210, 60);
                                    g.setColor(0);
                                    g.drawRect(15, 119, 210, 60);
                                    String text3;
                                    if (multiPage)
                                        text3 = (getStringAt(2, 68)) + (" ") + (levelIndex + 1) + "/" + levelIndexes.length;
                                    else
                                        text3 = getStringAt(2, 67);
                                    short[] r = font.wrapText(text3, 200, 298);

                                    font.drawWrappedText(text3, r, 240 / 2, 298 >> 1, 0, 10, 3);
                                }
                                if (exitCode == (5))
                                {
                                    g.setColor(-2613);
                                    g.fillRect(15, 119, 210, 60);
                                    g.setColor(0);
                                    g.drawRect(15, 119, 210, 60);

                                    // Four lines of levelName from line messageTimer3, centred in
                                    // the box.
                                    font.drawWrappedText(levelName, chargeLimits2, 240 / 2, 298 >> 1, messageTimer3, 4, 3);
                                    drawSoftKeys(g, 7, 48);
                                }
                                else if (exitCode == ((1)))
                                {
                                    drawSoftKeys(g, 46, 7);
                                }
                                else if (exitCode == ((2)))
                                {
                                    // The last page gets its own right soft key.
                                    if (levelIndex == levelIndexes.length - (1))
                                    {
                                        drawSoftKeys(g, 7, 9);
                                    }
                                    else
                                    {
                                        drawSoftKeys(g, 7, 48);

                                    }
                                }


                            }
                            break;
                        }

                        case 17:
                        {
                            Graphics g = screenGraphics;
                            // Text is redrawn into the buffer only when flagged, while the copy
                            // below runs on every frame.
                            if (dirtyFlags != 0)
                            {
                                SpriteSheet.setGraphics(drawGraphics);
                                drawGraphics.setClip(0, 0, 240, 298);
                                drawGraphics.setColor(0);
                                drawGraphics.fillRect(0, 0, 240, 298);

                                {
                                    int id = animPhase;
                                    if (overrideTicks > 0)
                                        id = animLimit;
                                    {
                                        String text = getStringAt(0, id);

                                        // Wrapped to 232 pixels and shown in 15-line pages, with
                                        // moveLimit taking the line count as in mode 14.
                                        short[] r = activeFont.wrapText(text, 232, 298);
                                        moveLimit = r[0];
                                        activeFont.drawWrappedText(text, r, (240 / 2), (298 >> 1), moveTimer * 15, 15, 3);
                                    }
                                }


                                drawSoftKeys(drawGraphics, 7, 48);

                                dirtyFlags = 0;
                                SpriteSheet.restoreGraphics();
                            }
                            g.setClip(0, 0, 240, 298);
                            g.drawImage(tileImage, 0, 0, 0);
                            break;
                        }
                        case 18:
                            drawSummary(screenGraphics);
                            break;
                        default:
                            break show;
                    }
                }
                catch (Exception e)
                {

                }
                queueSize = 0;
                // Garbage collection is asked for when free heap is under 250 KB, i.e. fewer than
                // 256000 bytes.
                long freeKb = Runtime.getRuntime().freeMemory() / 1024;
                if (freeKb < 250)
                {
                    System.gc();
                }
                screenGraphics = null;
                return;
            }
        }


    }
}
