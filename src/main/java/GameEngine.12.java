/*
 * Draws the menu screens and overlays, runs a hidden debug screen, starts levels and keeps score,
 * all through static state shared with the rest of the game. The drawing code picks its layout by
 * comparing currentMenu by reference against a set of int[] tables. It draws through Graphics
 * objects held in fields, so screenGraphics and drawGraphics must be set before any drawing method
 * runs. The debug handler reads the input bit mask in flags and steps through modes using flags3
 * and drawStep. startLevel places the player, resets the camera and refreshes the cell cache in a
 * fixed order, and addScore splits points between a per-level bonus and the stored total.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements IndexTable, Runnable
{
    private static int[] intTable;
    private static byte[][] byteArray14;
    /**
     * Input bit mask read by updateMissionSelect. Single bits pick debug actions, and paired masks
     * such as 0x1010 or 0x2040 are tested as either of two bits.
     */
    private static int flags;
    private static int actionFlags;
    private static int touchX;
    private static int touchY;
    private static SpriteSheet bgSprite;
    static SpriteSheet[] sprites = new SpriteSheet[31];
    static int stage;
    static int actionCounter;
    static int cameraY4;
    private static Graphics cachedGraphics;
    static Graphics screenGraphics = null;
    private static long pauseTime = 0L;
    private static boolean backRequested = false;
    private static boolean exitRequested = false;
    private static boolean closing = false;
    private static int speed = 1;
    static int frameState;

    private static int[] xOffsets = { -36, -38, -36, -25, -16, -12, 0, 4, 4, 7, 4, -10, -17, -27, -36, -38 };
    private static int[] dirX = { 2, 0, 0, 10, 18, 25, 36, 39, 38, 39, 38, 24, 12, 11, 0, 0 };
    private static int[] dirY = { -6, 0, 10, 10, 15, 10, 10, 0, -5, -9, -17, -21, -17, -16, -18, -10 };
    private static int[] curveY = { 29, 39, 49, 47, 50, 49, 47, 39, 30, 22, 14, 8, 16, 10, 10, 32 };
    private static int[] arcStartX = { -36, -33, -25, -13, -17, -24, -30, -36, -42, -38, -30, -21, -16, -26, -33, -38 };
    private static int[] angleOffsets = { -4, -10, -7, -23, -23, -18, -13, -9, -4, -6, -11, -15, -17, -9, -6, -6 };

    private static Image bgImage;
    private static Image backgroundImage2;
    private static int[][] mapTiles;
    private static int selectedIndex2;
    static int viewHeight2;
    private static int[] bgmIndices;
    private static int[] equipItems;
    private static int[] introFrames;
    private static int[] spellItems;
    private static int[] buyItems;
    private static int[] animDefeat;
    private static int[] animWin;
    private static int[] statusItems;
    private static int[] actionTableA;
    private static int[] battleStatusItems;
    private static int[] screenLevels;
    private static int[] cancelTableA;
    private static int[] confirmTableA;
    private static int[] attackTableA;
    private static int[] doorItems;
    private static int[] cursorItems;
    private static int[] eventItems;
    private static int[] npcItems;
    private static int[] deathFrames;
    /**
     * Selected menu table. The drawing code compares it by identity against the int[] tables
     * below, so it must point at one of those exact arrays for a layout to match.
     */
    private static int[] currentMenu;
    /**
     * Three ints per menu entry; drawMenuScreen reads the second int of each triple as the entry's
     * y coordinate.
     */
    private static int[] currentPositions;
    private static int focusIndex;
    private static boolean purchasing;
    private static boolean buying;
    /**
     * Page of the battleStatusItems menu: 0 highlights a row, 1 draws the two buttons and 2 draws
     * the score field, as drawMenuScreen and paintOverlay branch on it.
     */
    private static int frameCounter5;
    private static int[][] savedPositions;
    private static SpriteSheet font;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static short[][] layerTwo;
    private static short[][] layerSix;
    static byte[][] animData;
    private static int drawStep;
    private static int stringIndex;
    private static boolean navReady;
    private static boolean[] flags3;
    static Actor player;
    static Actor enemyActor;
    private static byte keyLeft;
    private static byte keyRight;
    private static byte keyLeftSaved;
    private static byte keyRightSaved;
    private static byte difficulty2;
    static int[][] levelFlags;
    static short health;
    static byte difficulty;
    static byte[] animData2;
    static int pendingAction;
    static int heroIndex;
    static int defaultAlpha;
    private static int bonusTimer;
    private static int progressTimer;
    private static int[] costTable;
    static boolean canLand;
    static boolean gameOver2;
    static boolean gameOver3;
    static boolean actionActive;
    static boolean bossFlag;
    private static int[] prevCellIds;
    private static int[] currentCellIds;
    private static int[] levelThresholds;
    private static byte[] chargeRates;
    private static int dialogDelay;
    static String message;
    static SpriteSheet fontRenderer;
    public static int dirtyFlags;
    private static int bussinessScore;
    private static short[] currentRow;
    private static short[] scaledRow;
    private static short[] costTable2;
    private static Actor lastPlayer;
    static int currentLevel3;
    static boolean checkpointFlag;
    static boolean blockInput;
    private static byte primaryIndex;
    static final byte[] priorityValues;
    static Actor[] actorList;
    private static int continueIndex;
    private static byte[] bits;
    private static String pendingText;
    private static String briefingTitle;
    private static int messageTimer3;
    private static int choiceA;
    private static String captionA;
    private static String captionB;
    private static int bonusAmount;
    private static int pauseDepth;
    private static int levelTheme;
    /**
     * Mission progress, two bits per mission and four missions per byte. The picker writes 2 for
     * missions before the chosen one, 1 for the chosen one and 0 after it.
     */
    private static final byte[] bitFlags;
    private static byte[] eventFlags;
    private static byte[] currentStates;
    static Actor[] spriteLists;
    private static int hudTimer;
    public static int hudState;
    private static int historyPos;
    private static int dialogStyle;
    static int bonus;
    private static short[] spawnData;
    private static byte[] byteC;
    static byte[] animMap;
    static int[] tileOffsetX;
    static int[] tileOffsetY;
    private static Graphics drawGraphics;
    private static int lastCellX;
    private static int lastCellY;
    static int camGoalX;
    static int camGoalY;
    private static byte cameraState;
    static Actor focusSprite;
    private static int screenMode;

    /**
     * Paints the backdrop for currentMenu under its entries. When b is true the static frame
     * command list (mapTiles[3], [8] or [12]) is drawn first; the focus row is then filled with
     * pulseColor() and overdrawn by the entry commands.
     */
    private static void drawMenuScreen(final Graphics graphics, final boolean b) {
        if (currentMenu == actionTableA) {
            if (b) {
                drawCommands(graphics, mapTiles[3]);
            }
            graphics.setColor(pulseColor());
            // Rows are 22 pixels tall from y 78, so focusIndex 2 fills y 122 to 144.
            graphics.fillRect(5, 78 + focusIndex * 22, 230, 22);
            drawCommands(graphics, mapTiles[6]);
        }
        else if (currentMenu == battleStatusItems) {
            if (b) {
                drawCommands(graphics, mapTiles[8]);
            }
            // The button page draws through screenGraphics, so its clip is saved here and restored
            // afterwards, with the full 240x298 screen opened in between.
            saveClip();
            graphics.setClip(0, 0, 240, 298);
            if (frameCounter5 == 0) {
                graphics.setColor(pulseColor());
                graphics.fillRect(5, 78 + focusIndex * 22, 230, 22);
            }
            else if (frameCounter5 == 1) {
                // n chooses which button carries the pulsing highlight: the left one when buying,
                // otherwise the right one.
                final int n = buying ? 0 : 1;
                // (focusIndex - 1 << 1) + 1 parses as (focusIndex - 1) * 2 + 1, the odd slot of
                // the row's pair, so focusIndex 3 reads slot 5. A nonzero slot enables the
                // matching button.
                final int n2 = (currentRow[(focusIndex - 1 << 1) + 1] == 0) ? 0 : 1;
                final int n3 = (scaledRow[(focusIndex - 1 << 1) + 1] == 0) ? 0 : 1;
                int n12 = n2;
                int n5 = 1;
                int n6 = n;
                int n13 = 148;
                int n14 = 147;
                // Touch regions 0 to 9 are removed so that only the button regions registered
                // below answer input.
                for (int i = 0; i <= 9; ++i) {
                    removeEvent(i);
                }
                System.out.println("Bussiness button ");
                // Region 29 always covers the left button. Region 30 for the right button is
                // registered only when that button is enabled and not highlighted.
                removeEvent(29);
                addEvent(60, 279, 62, 17, 29);
                // Left button fill: the pulsing colour when highlighted, 0x3069BB when its row
                // slot is nonzero, otherwise 0x444444 gray.
                if (n6 == 0) {
                    screenGraphics.setColor(pulseColor());
                }
                else if (n12 != 0) {
                    screenGraphics.setColor(3172795);
                }
                else {
                    screenGraphics.setColor(4473924);
                }
                screenGraphics.fillRect(60, 279, 62, 17);
                if (n6 == 1) {
                    screenGraphics.setColor(pulseColor());
                }
                else if (n3 != 0) {
                    screenGraphics.setColor(3172795);
                    removeEvent(30);
                    addEvent(125, 279, 62, 17, 30);
                }
                else {
                    screenGraphics.setColor(4473924);
                }
                screenGraphics.fillRect(125, 279, 62, 17);
                // Black outlines, then a one-pixel line in 0x3179CD along the bottom and right
                // edge of each button.
                screenGraphics.setColor(0);
                screenGraphics.drawRect(60, 279, 62, 17);
                screenGraphics.drawRect(125, 279, 62, 17);
                screenGraphics.setColor(3242445);
                screenGraphics.drawLine(61, 297, 123, 297);
                screenGraphics.drawLine(123, 280, 123, 296);
                screenGraphics.drawLine(126, 297, 188, 297);
                screenGraphics.drawLine(188, 280, 188, 296);
                fontRenderer.setPalette(0);
                // The labels sit at x 91 and 156, the midpoints of the two 62-pixel buttons (60 +
                // 31 and 125 + 31).
                fontRenderer.drawText(getStringAt(0, 147), 91, 287, 3);
                fontRenderer.drawText(getStringAt(0, 148), 156, 287, 3);
            }
            else if (frameCounter5 == 2) {
                graphics.setColor(pulseColor());
                graphics.fillRect(49, 52, 90, 16);
                // The score becomes text by appending it to an empty string and is drawn at x 94,
                // the centre of the 90-pixel field that starts at 49.
                font.drawText(new StringBuffer().append("").append(bussinessScore).toString(), 94, 60, 3);
            }
            restoreClip();
            drawCommands(graphics, mapTiles[10]);
        }
        else if (currentMenu == screenLevels) {
            if (b) {
                drawCommands(graphics, mapTiles[12]);
            }
            graphics.setColor(pulseColor());
            graphics.fillRect(5, 100 + (focusIndex - 1) * 80, 230, 80);
            drawCommands(graphics, mapTiles[14]);
        }
        else if (currentMenu != introFrames && currentMenu != animWin && currentMenu != cancelTableA && currentMenu != confirmTableA && currentMenu != deathFrames && currentMenu != eventItems && currentMenu != npcItems && currentMenu != cursorItems) {
            int left = 0;
            // The clip is the screen intersected with the SpriteSheet view: top is max(0, viewY),
            // width is min(240, viewWidth), and the bottom is min(298, viewY + viewHeight).
            int top = 0 > SpriteSheet.viewY ? 0 : SpriteSheet.viewY;
            graphics.setClip(left, top, 240 > 0 + SpriteSheet.viewWidth ? 0 + SpriteSheet.viewWidth : 240, (298 > SpriteSheet.viewY + SpriteSheet.viewHeight ? SpriteSheet.viewY + SpriteSheet.viewHeight : 298) - top);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 18);
            graphics.fillRect(0, 272, 240, 26);
            int first = -1;
            int last = -1;
            // Only entries without bit 0x20000 are counted. first becomes the first such entry
            // whose low 16 bits are not 7, and last ends at the count minus one. The bound length
            // - 3 leaves the table's final two ints out.
            for (int j = 0; j <= currentMenu.length - 3; j++) {
                if ((currentMenu[j] & 0x20000) == 0x0) {
                    if (first == -1 && (currentMenu[j] & 0xFFFF) != 0x7) {
                        first = j;
                    }
                    last++;
                }
            }
            // The box reaches 20 pixels above the first counted entry's y and 20 below the last
            // one's, so y values 100 and 188 give a box from 80 to 208.
            final int n7 = currentPositions[first * 3 + 1] - 20;
            final int n8 = currentPositions[last * 3 + 1] + 20;
            graphics.setColor(0);
            graphics.fillRect(12, n7, 216, n8 - n7);
            graphics.setColor(16777215);
            graphics.drawRect(12, n7, 216, n8 - n7);
        }
        else {
            // Full-screen menus get only the two black bands; cursorItems also gets drawMenuFrame.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 18);
            graphics.fillRect(0, 272, 240, 26);
            if (currentMenu == cursorItems) {
                drawMenuFrame(69, 229);
            }
        }
    }

    /**
     * Draws the command layer over the menu. The bottom commands come from mapTiles[7] while
     * purchasing and [5] otherwise, or [11] on the score page. For the attack, door and cursor
     * menus it also draws the hero's name and price, wrapped to 206 pixels.
     */
    private static void paintOverlay(final Graphics graphics) {
        if (currentMenu == actionTableA || currentMenu == screenLevels) {
            selectedIndex2 = 0;
            drawCommands(graphics, mapTiles[purchasing ? 7 : 5]);
        }
        else if (currentMenu == battleStatusItems) {
            selectedIndex2 = 0;
            if (frameCounter5 == 2) {
                drawCommands(graphics, mapTiles[11]);
            }
            else {
                drawCommands(graphics, mapTiles[5]);
            }
        }
        if (currentMenu == attackTableA || currentMenu == doorItems || currentMenu == cursorItems) {
            font.setPalette(0);
            // The price is the first of the hero's three costTable2 entries times 100, passed to
            // formatPrice; a stored 25 is formatted as 2500.
            final String str = new StringBuffer().append(getStringAt(0, 231 + heroIndex)).append(" (").append(formatPrice(costTable2[heroIndex * 3] * 100)).append(")").toString();
            final short[] wrapText = fontRenderer.wrapText(str, 206, 298);
            fontRenderer.drawWrappedText(str, wrapText, 120, 143, 0, -1, 17);
        }
    }

    /**
     * Fills the whole 240x298 screen black. In screenMode 10 it stops there. For the listed
     * title-style menus it also draws sequence 0 of bgSprite at (120, 149), the centre of the
     * screen.
     */
    private static void clearBackground(final boolean b) {
        drawGraphics.setClip(0, 0, 240, 298);
        if (screenMode == 10) {
            // setColor(int) ignores the top byte, so 0xFF000000 is the same black as 0.
            drawGraphics.setColor(-16777216);
            drawGraphics.fillRect(0, 0, 240, 298);
            return;
        }
        drawGraphics.setColor(0);
        drawGraphics.fillRect(0, 0, 240, 298);
        final boolean b2 = currentMenu == bgmIndices || currentMenu == spellItems || currentMenu == buyItems || currentMenu == equipItems || currentMenu == statusItems || currentMenu == introFrames || currentMenu == animDefeat || currentMenu == animWin;
        if (b2) {
            drawGraphics.setClip(0, 0, 240, 298);
            drawGraphics.setColor(0);
            drawGraphics.fillRect(0, 0, 240, 298);
            bgSprite.drawSequence(0, 120, 0 + 149, 0);
        }
    }

    /**
     * saveClip and restoreClip share a single set of four fields, so a second save before the
     * restore overwrites the first; calls must be paired without nesting.
     */
    static void saveClip() {
        clipX = screenGraphics.getClipX();
        clipY = screenGraphics.getClipY();
        clipWidth = screenGraphics.getClipWidth();
        clipHeight = screenGraphics.getClipHeight();
    }

    static void restoreClip() {
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Runs the hidden debug screen from the input mask. While flags3[0] is set it shows a mission
     * picker, and while flags3[10] is set a string browser. Otherwise it checks the unlock key
     * sequence and, once that is complete, turns single input bits into debug toggles and actions.
     */
    private static void updateMissionSelect() {
        if (flags3[0]) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 74, 240, 149);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("Mission unlocking", 120, 74, 17);
            screenGraphics.drawString(new StringBuffer().append("Unlock #").append(drawStep).toString(), 120, 139, 17);
            screenGraphics.drawString(getStringAt(0, 311 + drawStep), 120, 159, 17);
            // In the picker, the 0x1010 bits step back and 0x2040 step forward through 38 entries,
            // 0x4020 applies the choice and bit 0x1 leaves.
            if ((flags & 0x1010) != 0x0) {
                // Stepping back from 0 wraps to 37; the forward step uses modulo 38, so 37 goes to
                // 0.
                if (--drawStep < 0) {
                    drawStep = 37;
                }
            }
            else if ((flags & 0x2040) != 0x0) {
                drawStep = ++drawStep % 38;
            }
            else if ((flags & 0x4020) != 0x0) {
                // two bits per mission: 2 = done, 1 = current, 0 = locked
                for (int i = 0; i < 60; ++i) {
                    int n = 0;
                    if (i < drawStep) {
                        n = 2;
                    }
                    else if (i == drawStep) {
                        n = 1;
                    }
                    // Clears, then sets, the two bits of mission i; for example, i 6 uses byte 1
                    // at shift (6 % 4) * 2 = 4.
                    bitFlags[i / 4] &= (byte)~(3 << (i % 4 << 1));
                    bitFlags[i / 4] |= (byte)(n << (i % 4 << 1));
                }
                // Missions 0-9, 17-23, 28-31 and 37 run at difficulty 0 in area 26, and all others
                // at difficulty 1 in area 31. Setting keyRight and its saved copy together keeps
                // startLevel's restore check from seeing a change.
                if (drawStep <= 9 || (drawStep >= 17 && drawStep <= 23) || (drawStep >= 28 && drawStep <= 31) || drawStep == 37) {
                    difficulty = 0;
                    keyRight = (keyRightSaved = 26);
                }
                else {
                    difficulty = 1;
                    keyRight = (keyRightSaved = 31);
                }
                player.stateBytes[13] = animData2[difficulty];
                // -1 marks "no level" for the currentLevel3 >= 0 checks used elsewhere, and clears
                // the cached cell coordinates.
                currentLevel3 = (lastCellX = (lastCellY = -1));
                updateView();
                final int previousDirtyFlags = dirtyFlags;
                dirtyFlags = -1;
                // Spawn point: the low five bits of animMap for the area select a layerTwo table
                // of three shorts per entry (x, y, direction), indexed by keyLeft, and the area's
                // tile offset is added.
                final int tileSet = animMap[keyRight] & 0x1F;
                final short spawnX = layerTwo[tileSet][keyLeft * 3];
                final short spawnY = layerTwo[tileSet][keyLeft * 3 + 1];
                final int n6 = spawnX + tileOffsetX[keyRight];
                final int n7 = spawnY + tileOffsetY[keyRight];
                player.health = 0;
                player.updateVelocityFromSpeed();
                if (!canLand) {
                    player.handleMessage(2, null);
                }
                // Positions are fixed point with 8 fractional bits, so tile coordinate 50 is
                // stored as 12800.
                player.posX = n6 << 8;
                player.posY = n7 << 8;
                player.stats[0] = player.stats[1];
                player.flags = 2;
                actionActive = true;
                // The camera goal sits 120 pixels left of the player (30720 = 120 << 8) and 127
                // above (32512 = 127 << 8), which puts the player near the middle of the 240x298
                // view.
                camGoalX = player.posX - 30720;
                camGoalY = player.posY - 32512;
                setCamera(camGoalX, camGoalY);
                cameraState = 0;
                if (difficulty == 0) {
                    // At difficulty 0, up to three units listed in bits are spawned, skipping
                    // entries that are zero or negative.
                    for (int j = 0; j < 3; ++j) {
                        if (bits[j] > 0) {
                            spawnUnit(bits[j]);
                        }
                    }
                }
                else {
                    clearQueue();
                }
                flags3[0] = false;
                drawStep = 0;
                syncSaveData(true);
            }
            else if ((flags & 0x1) != 0x0) {
                flags3[0] = false;
                drawStep = 0;
            }
            return;
        }
        // String browser: 0x404 and 0x900 switch between string chunks of resource /o and rebuild
        // table 1 each time, while 0x1010 and 0x2040 step through the strings of the current
        // chunk.
        if (flags3[10]) {
            dialogDelay = -1;
            stage = 9;
            choiceA = -1;
            renderFrame();
            screenGraphics.setClip(0, 0, 240, 298);
            screenGraphics.drawString(getStringAt(0, 311 + stringIndex), 120, 10, 17);
            screenGraphics.drawString(new StringBuffer().append("String #").append(drawStep).toString(), 120, 20, 17);
            if ((flags & 0x404) != 0x0) {
                if (--stringIndex < 0) {
                    stringIndex = 36;
                }
                // The chunk is taken while /o is loaded, and the resource is released only after
                // buildStringTable has consumed it.
                loadResource("/o");
                buildStringTable(1, takeChunk(0 + stringIndex), null);
                unloadResource();
                drawStep = 0;
                messageTimer3 = 0;
                pendingText = getStringAt(1, drawStep);
            }
            if ((flags & 0x900) != 0x0) {
                if (++stringIndex >= 36) {
                    stringIndex = 0;
                }
                loadResource("/o");
                buildStringTable(1, takeChunk(0 + stringIndex), null);
                unloadResource();
                drawStep = 0;
                messageTimer3 = 0;
                pendingText = getStringAt(1, drawStep);
            }
            if ((flags & 0x1010) != 0x0) {
                if (--drawStep < 0) {
                    drawStep = 0;
                }
                messageTimer3 = 0;
                pendingText = getStringAt(1, drawStep);
            }
            else if ((flags & 0x2040) != 0x0) {
                // A forward step that lands on a null or blank string steps back again, so
                // drawStep stays on the last non-blank entry.
                ++drawStep;
                messageTimer3 = 0;
                pendingText = getStringAt(1, drawStep);
                if (pendingText != null) {
                    pendingText = pendingText.trim();
                }
                if (pendingText == null || pendingText.length() == 0) {
                    --drawStep;
                    messageTimer3 = 0;
                    pendingText = getStringAt(1, drawStep);
                }
            }
            else if ((flags & 0x1) != 0x0) {
                flags3[10] = false;
                drawStep = 0;
                pendingText = "";
                // On leaving, table 1 is rebuilt for the current level from chunk currentLevel3 +
                // levelTheme * 38, so level 5 in theme 1 loads chunk 43.
                if (currentLevel3 != -1) {
                    loadResource("/o");
                    buildStringTable(1, takeChunk(0 + currentLevel3 + levelTheme * 38), null);
                    unloadResource();
                }
            }
            return;
        }
        // key sequence that enables the debug options
        if (drawStep < 4) {
            navReady = false;
            if (flags != 0x0) {
                // Each step uses one byte of the constant, highest byte first (a shift of (3 -
                // drawStep) * 8), as the bit number the input must contain. Any other nonzero
                // input restarts at step 0, and empty input leaves the count unchanged.
                if ((flags & 1 << (int) (302188807L >> (4 - drawStep - 1 << 3) & 0xFFL)) != 0x0) {
                    ++drawStep;
                }
                else {
                    drawStep = 0;
                }
            }
        }
        else {
            navReady = true;
        }
        // After four matching inputs, each set bit of flags fires its own action below, and
        // several can fire in the same call.
        if (navReady) {
            if ((flags & 0x1) != 0x0) {
                flags3[0] = true;
                drawStep = 0;
                // The picker opens on the first mission whose two-bit state has bit 0 set (state 1
                // or 3), or on 0 if there is none.
                for (int k = 0; k < 60; ++k) {
                    if ((((bitFlags[k / 4] & 0xFF) >> (k % 4 << 1) & 0x3) & 0x1) == 0x1) {
                        drawStep = k;
                        return;
                    }
                }
                return;
            }
            if ((flags & 0x2) != 0x0) {
                flags3[1] = !flags3[1];
            }
            if ((flags & 0x4) != 0x0) {
                flags3[2] = !flags3[2];
            }
            if ((flags & 0x8) != 0x0) {
                flags3[3] = !flags3[3];
                bonusTimer = 0;
                defaultAlpha = 0;
            }
            if ((flags & 0x10) != 0x0) {
                // For slots 1 to 4 (slot 4 only at difficulty 0), the upper 16 bits gain 4 (262144
                // = 4 << 16) and the lower half is replaced by chargeRates. Slot 1 then keeps only
                // its lower half, so 0x00020005 with rate 9 ends as 0x00000009.
                for (int l = 1; l < 5; ++l) {
                    if (l < 4 || difficulty == 0) {
                        levelFlags[difficulty][l] += 262144;
                        levelFlags[difficulty][l] &= ~0xFFFF;
                        levelFlags[difficulty][l] += chargeRates[l];
                    }
                }
                levelFlags[difficulty][1] &= 0xFFFF;
            }
            if ((flags & 0x20) != 0x0) {
                addScore(10000);
                flags3[5] = !flags3[5];
            }
            if ((flags & 0x40) != 0x0) {
                // Takes an actor from pool 3 near the player, using the last triple of spawnData.
                // stateBytes[16] stores that triple's index, so a length of 12 gives 3.
                final Actor actor = obtainSprite(3);
                actor.triggerEx((byte)5, (player.posX >> 8) + randomRange(-10, 11), (player.posY >> 8) + randomRange(10, 20), sprites[spawnData[spawnData.length - 3]], -1, (byte)1, 3, 3300, 500, 70, -1);
                actor.stateBytes[1] = (byte)(randomRange(0, 4) << 2);
                actor.flags |= 0x100000;
                actor.stateBytes[16] = (byte)((spawnData.length - 3) / 3);
                actor.restoreHealth();
            }
            if ((flags & 0x80) != 0x0) {
                // All 11 event and state entries become 1; applyLevelData applies them only while
                // a level is loaded.
                for (int n12 = 0; n12 < 11; ++n12) {
                    eventFlags[n12] = 1;
                    currentStates[n12] = 1;
                }
                if (currentLevel3 >= 0) {
                    applyLevelData();
                }
            }
            if ((flags & 0x100) != 0x0 && currentLevel3 >= 0) {
                restartLevel2();
            }
            if ((flags & 0x200) != 0x0) {
                flags3[9] = !flags3[9];
                bonusTimer = 0;
                defaultAlpha = 0;
            }
            if ((flags & 0x80000) != 0x0) {
                stringIndex = 0;
                loadResource("/o");
                buildStringTable(1, takeChunk(0 + stringIndex), null);
                unloadResource();
                drawStep = 0;
                messageTimer3 = 0;
                pendingText = getStringAt(1, drawStep);
                flags3[10] = true;
            }
            if ((flags & 0x40000) != 0x0) {
                progressTimer = -2000;
                historyPos = 100;
                defaultAlpha = 5;
                bonusTimer = 2 * levelThresholds[4];
                dirtyFlags |= 0x10;
            }
            // Any input on the unlocked screen forces a full redraw and resets drawStep, so the
            // unlock sequence has to be entered again before the next action.
            if (flags != 0x0) {
                dirtyFlags = -1;
                drawStep = 0;
            }
        }
    }

    /**
     * Reads a debug toggle; updateMissionSelect flips indices 1, 2, 3, 5 and 9, and uses 0 and 10
     * for its picker and browser modes.
     */
    public static boolean isFlagSet(final int n) {
        return flags3[n];
    }

    /**
     * Resets per-level state and places the player. b marks a fresh start that also clears the
     * timers, and when pauseDepth is 0 the level text too. With blockInput set, the current player
     * is handed to a new actor spawned ahead of the highest-group flagged actor in list 3 instead
     * of being rebuilt.
     */
    private static void startLevel(final boolean b) {
        canLand = true;
        gameOver2 = false;
        gameOver3 = false;
        actionActive = true;
        bossFlag = false;
        actionCounter = 0;
        // Under blockInput, enemyActor is not cleared here; it is set to the current player during
        // the handover below.
        if (!blockInput) {
            enemyActor = null;
        }
        checkpointFlag = false;
        if (b) {
            defaultAlpha = 0;
            bonusTimer = 0;
            progressTimer = 0;
        }
        if (currentLevel3 >= 0 && !blockInput) {
            restartLevel2();
        }
        stage = 0;
        pendingAction = -1;
        final byte area = keyRight;
        final int tileSet = animMap[area] & 0x1F;
        final short spawnX = layerTwo[tileSet][keyLeft * 3];
        final short spawnY = layerTwo[tileSet][keyLeft * 3 + 1];
        final short spawnDir = layerTwo[tileSet][keyLeft * 3 + 2];
        final int n5 = spawnX + tileOffsetX[area];
        final int n6 = spawnY + tileOffsetY[area];
        boolean b3 = false;
        if (keyLeft != keyLeftSaved || keyRight != keyRightSaved) {
            keyLeft = keyLeftSaved;
            keyRight = keyRightSaved;
            b3 = true;
        }
        if (blockInput) {
            // Finds the actor in list 3 with flag 0x800 and the highest groupId; on a tie the
            // earlier one stays because the comparison is strict.
            Actor node = spriteLists[3];
            int bestGroup = -1;
            Actor best = null;
            for (; node != null; node = node.next) {
                if ((node.flags & 0x800) != 0x0 && node.groupId > bestGroup) {
                    best = node;
                    bestGroup = node.groupId;
                }
            }
            final Actor spawned = obtainSprite(3);
            final byte dir = best.stateBytes[1];
            // reach is twice the larger envelopeState value (<< 3, then / 4), so 40 and 25 give
            // 80. It is added in posX's fixed-point units before the >> 8.
            final int reach = ((best.envelopeState[0] > best.envelopeState[1] ? best.envelopeState[0] : best.envelopeState[1]) << 3) / 4;
            // Only the signs of the direction's ampTable pair are used, so the spawn is pushed by
            // reach along each axis that the direction moves on.
            final int signX = Actor.ampTable[dir << 1] > 0 ? 1 : Actor.ampTable[dir << 1] == 0 ? 0 : -1;
            final int signY = Actor.ampTable[(dir << 1) + 1] > 0 ? 1 : Actor.ampTable[(dir << 1) + 1] == 0 ? 0 : -1;
            spawned.triggerEx((byte)5, best.posX + signX * reach >> 8, best.posY + signY * reach >> 8, sprites[12], -1, (byte)1, 2051, -1, -1, 70, -1);
            spawned.stateBytes[16] = 3;
            spawned.setDirection(dir);
            Actor released = null;
            // A player with both low flag bits set is detached with message 2 and returned to pool
            // 3 before control passes to the spawned actor.
            if ((player.flags & 0x3) == 0x3) {
                released = player;
                player.handleMessage(2, null);
            }
            if (released != null) {
                releaseSprite(3, released);
            }
            enemyActor = player;
            Actor.setActive(spawned);
            player.handleMessage(1, spawned);
            Actor.centerX = player.posX;
            Actor.centerY = player.posY;
            Actor.anchorX = player.posX;
            Actor.anchorY = player.posY;
            canLand = false;
            // priorityValues is cleared and actorList slot 3 becomes the player, matching
            // primaryIndex 3.
            for (int i = 0; i < 4; ++i) {
                priorityValues[i] = 0;
            }
            primaryIndex = 3;
            actorList[primaryIndex] = player;
            Actor.frameOffset = 3;
        }
        else {
            // The Actor object is reused across levels; only the first start allocates one.
            if (player == null) {
                player = new Actor();
            }
            else {
                player.reset();
            }
            final byte b5 = animData2[difficulty];
            player.triggerEx((byte)4, n5, n6, sprites[6], b5, (byte)1, 2, 1792, 32767, 100, -1);
            player.setDirection(spawnDir);
            player.stats[0] = health;
            player.flags &= ~0x18;
            player.stateBytes[3] = 1;
            // Slot 1 is set to its charge rate alone, which also clears any count held in the
            // upper half.
            levelFlags[difficulty][1] = chargeRates[1];
            normalizeTileFlags();
            if (difficulty == 0) {
                for (int j = 0; j < 3; ++j) {
                    if (bits[j] > 0) {
                        spawnUnit(bits[j]);
                    }
                }
            }
            difficulty2 = -1;
        }
        lastPlayer = player;
        clearMessages();
        // The save is synced only when the key pair had to be restored from the saved copies.
        if (b3) {
            syncSaveData(true);
        }
        focusSprite = player;
        // The camera is set, all four cell ids are cleared to -1 before refreshCellCache, and the
        // camera is set again afterwards.
        setCamera(player.posX - 30720, player.posY - 32512);
        for (int k = 0; k < 4; ++k) {
            currentCellIds[k] = -1;
            prevCellIds[k] = -1;
        }
        refreshCellCache();
        setCamera(player.posX - 30720, player.posY - 32512);
        // The HUD starts with timer 6 and state 3. A blockInput handover zeroes them and skips
        // wave and AI spawning.
        hudTimer = 6;
        hudState = 3;
        historyPos = byteC[0];
        dialogStyle = 0;
        bonus = 0;
        if (blockInput) {
            hudTimer = 0;
            hudState = 0;
            historyPos = 0;
        }
        else {
            trySpawnWave();
            spawnAiUnit();
        }
        dirtyFlags = -1;
        if (b) {
            if (pauseDepth == 0) {
                currentLevel3 = -1;
                continueIndex = -1;
                pendingText = "";
                briefingTitle = "";
                captionA = "";
                captionB = "";
                messageTimer3 = 0;
            }
            initMissionState();
        }
    }

    /**
     * While inside a level that is not paused, n goes into bonusAmount; otherwise it goes straight
     * into costTable for the difficulty. The sum of the two is kept within 0 to 999999999.
     */
    private static void addScore(final int n) {
        if (currentLevel3 >= 0 && pauseDepth == 0) {
            bonusAmount += n;
        }
        else {
            costTable[difficulty] += n;
        }
        // When the cap is passed inside a level, bonusAmount takes the remainder: costTable
        // 999999000 with bonusAmount 500 plus 800 leaves bonusAmount 999.
        if (costTable[difficulty] + bonusAmount > 999999999) {
            if (currentLevel3 >= 0 && pauseDepth == 0) {
                bonusAmount = 999999999 - costTable[difficulty];
            }
            else {
                costTable[difficulty] = 999999999;
            }
        }
        // Negative totals are raised to 0. Outside a level costTable itself is clamped; inside
        // one, bonusAmount is lowered so the sum is 0, so costTable 300 with bonusAmount -500
        // becomes -300.
        if (costTable[difficulty] < 0 && (currentLevel3 < 0 || pauseDepth != 0)) {
            costTable[difficulty] = 0;
        }
        if (costTable[difficulty] + bonusAmount < 0 && currentLevel3 >= 0 && pauseDepth == 0) {
            bonusAmount = -costTable[difficulty];
        }
    }
}
