/*
 * A full-screen MIDP canvas that owns the game's state in static fields, runs its own thread, and
 * loads data in numbered stages before opening the first menu. runLoadStep does one stage per
 * call, chosen by lastAction2, and drawProgressBar shows how far loading has got. Each stage
 * follows the same pattern: loadResource opens an archive, takeChunk and its siblings pull pieces
 * out by index, and unloadResource closes it. The pieces are then kept in static tables shared
 * with Actor and SpriteSheet. drawCommands interprets integer layout lists for menus, reading from
 * those tables and registering touch areas through addEvent and removeEvent. hideNotify and
 * showNotify reset input and sound when the canvas loses or regains the screen.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor makes this canvas the current displayable and starts a thread whose target is
 * this same object, so painting and the loop share the static state below with no locking.
 */
public final class GameEngine extends Canvas implements IndexTable, Runnable {
    private static Random random;
    /**
     * Filled from chunk 0 of archive "/a" the first time load stage 0 runs; the null check there
     * keeps it from being read again.
     */
    private static int[] scratch;
    private static int frame;
    private static byte[][] tileData;
    /**
     * Set by hideNotify to the sound that was playing when the canvas was hidden.
     */
    static int failedSound;
    private static int currentSound;
    private static Player music;
    /**
     * Holds -1 until hideNotify finds sound 0 playing, then becomes 0.
     */
    private static int pendingScreen = -1;
    private static boolean paused2 = false;
    private static Vector messages = new Vector(10);
    private static boolean isLoaded;
    private static boolean inMenu = false;
    private static SpriteSheet menuScreen;
    private static AnimPlayer currentScreen2;
    private static SpriteSheet bgSprite;
    static int currentPanel;
    /**
     * Has 31 slots; load stage 4 fills slot 29, and drawProgressBar and drawCommands read slot 30.
     */
    static SpriteSheet[] sprites = new SpriteSheet[31];
    static boolean flagSix;
    private static int lastRound;
    public static boolean debugDraw = false;
    private static Graphics cachedGraphics;
    static Graphics screenGraphics = null;
    private static boolean dirty2 = false;
    private static boolean ready = false;
    private static int cursorX;
    private static int cursorY;
    private static boolean hintsEnabled = true;
    private static boolean active = true;
    /**
     * Placeholder text, replaced in load stage 0 by the MIDlet-Version property, or by null if the
     * descriptor lacks it.
     */
    private static String versionString = "x.x.x";
    private static String midletVersionKey = "MIDlet-Version";
    private static int frameCounter2 = 0;
    private static int briefScroll;
    static int selectedIndex2;
    private static int frameDelay = 30;
    private static int[] dirX = {
            2, 0, 0, 10, 18, 25, 36, 39, 38, 39,
            38, 24, 12, 11, 0, 0
    };
    private static int[] curveY = {
            29, 39, 49, 47, 50, 49, 47, 39, 30, 22,
            14, 8, 16, 10, 10, 32
    };
    private static int[] arcStartX = {
            -36, -33, -25, -13, -17, -24, -30, -36, -42, -38,
            -30, -21, -16, -26, -33, -38
    };
    private static int[] arcStartY = {
            39, 45, 24, 20, 15, 20, 30, 36, 39, 40,
            32, 18, 17, 28, 25, 37
    };
    private static int[] angleOffsets = {
            -4, -10, -7, -23, -23, -18, -13, -9, -4, -6,
            -11, -15, -17, -9, -6, -6
    };
    private static int[] arcRadius = {
            28, 31, 33, 41, 48, 45, 36, 33, 30, 30,
            35, 37, 52, 46, 45, 38
    };
    private static int scrollX;
    private static int scrollY;
    private static int defaultColor;
    private static int[] keyCodesLeft;
    private static int[] bgmIndices;
    private static int[] expectedLevel;
    private static int[] animNormalA;
    private static int[] buyLayout;
    private static int[] actionTableA;
    private static int[] screenLevels;
    private static int[] currentMenu;
    private static int focusIndex;
    private static boolean buying;
    private static int hitCount2;
    private static SpriteSheet font;
    private static boolean resourcesLoaded;
    private static boolean hasCursor;
    private static boolean[] revealed;
    static short[] frameData;
    private static short[] levelFlags2;
    static Actor player;
    private static byte difficulty2;
    static short health;
    static byte difficulty;
    static int defaultAlpha;
    private static int[] costTable;
    static boolean gameOver2;
    static boolean bossFlag;
    private static byte[] dataA;
    private static int[] levelThresholds;
    static byte[] dataB;
    private static byte[] chargeRates;
    static short[] sprites1;
    private static short[] chargeLimits;
    static short[] sprites3;
    static short[] sprites4;
    static String message;
    private static SpriteSheet bigFont;
    static SpriteSheet fontRenderer;
    private static SpriteSheet currentPanel2;
    private static SpriteSheet fontBase;
    public static int dirtyFlags;
    private static short[] priceTable;
    static short[] tileSet;
    private static short[] currentRow;
    private static short[] scaledRow;
    private static int bonusAmount2;
    private static int cueB;
    private static int cueC;
    private static int bonusAmount;
    private static int[] animDelays;
    private static short[] projectileSpeed;
    static short[] tileB;
    static short[] tileC;
    private static short[] tileD;
    private static byte[] byteA;
    private static byte[] byteB;
    private static byte[] byteC;
    private static byte[] byteD;
    private static byte[] byteE;
    private static short[] baseValues;
    private static byte[] byteF;
    private static byte[] byteG;
    private static byte[] byteH;
    private static byte[] byteI;
    static byte[] byteJ;
    private static int[] colorTable;
    private static Image tileImage;
    private static Graphics drawGraphics;
    private static int drawState;
    private static int[] extraTable;
    private static int lastAction2;
    private static int screenMode;

    /**
     * Vibrates for a fixed 200 ms only when hints are enabled, and never in screen mode 5 once
     * gameOver2 or bossFlag is set. The argument has no effect on the duration. Any exception from
     * the display is swallowed, so a device that cannot vibrate does not interrupt the caller.
     */
    private static void vibrate2(int unused) {
        if (hintsEnabled) {
            if (screenMode == 5 && (gameOver2 || bossFlag)) {
                return;
            }
            try {
                Display.getDisplay(GloftAMGA.instance).vibrate(200);
            } catch (Exception _ex) {
                return;
            }
        }
    }

    GameEngine() {
        Display.getDisplay(GloftAMGA.instance).setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * Called by the platform when the canvas is hidden. The playing sound must be checked with
     * isPlaying(1) and remembered before stopPlayer(255) runs, because after the stop there is
     * nothing left to query. For example, if sound 0 was playing, failedSound and pendingScreen
     * both become 0.
     */
    public final void hideNotify() {
        clearKeyState();
        dirty2 = true;
        ready = true;
        if (isPlaying(1)) {
            failedSound = currentSound;
            if (failedSound == 0) {
                pendingScreen = failedSound;
            }
        }
        stopPlayer(255);
    }

    /**
     * Called when the canvas is shown again. dirtyFlags becomes -1, which sets every bit. The
     * cursor moves to (-1,-1), outside the 240-wide screen. lastAction2 is kept in screen modes 1
     * and 4, so a load in progress resumes at its current stage; in every other mode it is reset
     * to -1.
     */
    public final void showNotify() {
        dirty2 = false;
        if (screenMode != 1 && screenMode != 4) {
            lastAction2 = -1;
        }
        cursorX = -1;
        cursorY = -1;
        dirtyFlags = -1;
        clearKeyState();
        frameCounter2 = 0;
    }

    /**
     * Draws a string from table 0 at (127, 296) with anchor 33, which is HCENTER|BOTTOM, so the
     * text sits centred just above the bottom edge. It then hands the soft-key drawing to
     * drawSoftKeys with the same graphics and offsets.
     */
    private static void drawOverlay(Graphics graphics, int xOffset, int labelIndex, int x) {

        font.setPalette(0);
        font.drawText(getStringAt(0, labelIndex), 127, 296, 33);
        drawSoftKeys(graphics, xOffset, x);
    }

    /**
     * Enters game state 16, sets lastRound to 14, and asks for a vibration, which vibrate2 may
     * still skip.
     */
    static void beginStage() {
        setGameState(16);
        lastRound = 14;
        vibrate2(200);
    }

    /**
     * lastRound -1 stands apart from beginStage's 14.
     */
    private static void resetCounters() {
        scrollX = 0;
        scrollY = 0;
        lastRound = -1;
    }

    /**
     * Performs a single loading stage, chosen by lastAction2, and expects the caller to advance
     * lastAction2 between calls. Stages 0 to 6 load data; stage 7 matches no case. Every call ends
     * with System.gc so the next stage starts with as much free heap as possible.
     */
    private static void runLoadStep() {
        switch (lastAction2) {
            case 0:
                hitCount2 = -1;
                // getAppProperty returns null when the descriptor has no such key, so
                // versionString can be null after this line.
                versionString = ((MIDlet) GloftAMGA.instance).getAppProperty(midletVersionKey);
                fontRenderer = null;
                System.gc();
                if (scratch == null) {
                    loadResource("/a");
                    byte[] data;
                    // Reads four bytes per int, so a 40-byte chunk gives 10 ints.
                    scratch = readInts(data = takeChunk(0), 0, data.length / 4);
                    unloadResource();
                    // The generator is seeded from the clock once, in the same guarded block, so
                    // later passes through stage 0 keep the same sequence.
                    random = new Random(System.currentTimeMillis());
                    System.gc();
                }
                // When active is set, the background image is built and then cleared to black over
                // the full 240x298 area before any loading graphics are drawn on it.
                drawState = 1;
                buildBackground();
                if (active) {
                    drawGraphics.setColor(0);
                    drawGraphics.setClip(0, 0, 240, 298);
                    drawGraphics.fillRect(0, 0, 240, 298);

                }
                break;
            case 1:
                // Actor.dirDeltaX serves as the marker for the whole "/e" archive. Every table
                // below is assigned in the same block, so one null check covers them all. The
                // index order must match the archive's layout.
                if (Actor.dirDeltaX == null) {
                    loadResource("/e");
                    byte[][] bytes = takeByteArrays(0);
                    short[][] shorts = takeShortArrays(1);
                    int[][] ints = takeIntArrays(2);
                    unloadResource();
                    Actor.dirDeltaX = shorts[0];
                    Actor.ampTable = shorts[1];
                    projectileSpeed = shorts[2];
                    tileB = shorts[3];
                    tileC = shorts[4];
                    tileD = shorts[5];
                    sprites1 = shorts[6];
                    chargeLimits = shorts[7];
                    sprites3 = shorts[8];
                    sprites4 = shorts[9];
                    frameData = shorts[10];
                    tileSet = shorts[11];
                    priceTable = shorts[12];
                    levelFlags2 = shorts[13];
                    baseValues = shorts[14];
                    animDelays = ints[0];
                    levelThresholds = ints[1];
                    colorTable = ints[2];
                    extraTable = ints[3];
                    byteA = bytes[0];
                    byteB = bytes[1];
                    dataB = bytes[2];
                    chargeRates = bytes[3];
                    // Sized to 31 entries, the same as the sprites array.
                    revealed = new boolean[31];
                    Actor.buffer = bytes[4];
                    dataA = bytes[5];
                    byteD = bytes[6];
                    byteC = bytes[7];
                    byteE = bytes[8];
                    byteF = bytes[9];
                    byteG = bytes[10];
                    byteH = bytes[11];
                    byteI = bytes[12];
                    byteJ = bytes[13];
                    // Runs only after every table above has been assigned.
                    resetRound();
                    System.gc();
                }
                // Unlike the tables above, the string table is rebuilt from chunk 39 of "/o" every
                // time stage 1 runs.
                loadResource("/o");
                buildStringTable(0, takeChunk(39), null);
                unloadResource();
                break;
            case 2:
                loadMenuAssets();
                break;
            case 3:
                // resourcesLoaded makes Urls.init run once per session, even if this stage is
                // reached again.
                if (!resourcesLoaded) {
                    Urls.init(GloftAMGA.instance);
                    resourcesLoaded = true;
                }
                break;
            case 4:
                // Sprite 29 is loaded only when Urls reports ready and hasCursor is set. Its frame
                // is built right away, and releaseCache is then called on the sheet.
                if (Urls.ready && hasCursor) {
                    loadResource("/b");
                    sprites[29] = new SpriteSheet();
                    sprites[29].loadData(takeChunk(0), 0);
                    sprites[29].buildFrame(0, 0, -1, -1);
                    sprites[29].releaseCache();
                    unloadResource();
                }
                // bgSprite is loaded at most once. The unloadResource after this block runs
                // whether or not either branch opened an archive.
                if (bgSprite == null) {
                    loadResource("/t");
                    byte[] data = takeChunk(0);
                    (bgSprite = new SpriteSheet()).loadData(data, 0);
                    bgSprite.buildFrame(0, 0, -1, -1);
                    bgSprite.releaseCache();
                }
                unloadResource();
                break;
            case 5:
                // Loads the background sheet here if stage 4 did not, but without building a
                // frame.
                if (bgSprite == null) {
                    loadResource("/t");
                    byte[] data;
                    (bgSprite = new SpriteSheet()).loadData(data = takeChunk(0), 0);
                    unloadResource();
                }
                break;
            case 6:
                // Loads sound slots 0 to 24 in order. unloadResource follows the loop once rather
                // than after each sound.
                for (int i = 0; i < 25; i++) {
                    loadSound(i);
                }
                unloadResource();
                break;
        }
        System.gc();
        // Stages 0 to 7 return here. Only a value above 7, for example 8, goes on to choose the
        // first screen.
        if (lastAction2 <= 7) {
            return;
        }
        // When active, a false result from syncSaveData(false) sets hasCursor, and the menu built
        // from keyCodesLeft and buyLayout opens in mode 3 with frame reset to 0. Otherwise
        // syncSaveData(true) runs. Then, if inMenu is set, the state is pushed and the game starts
        // straight after the bgmIndices menu is set up.
        if (active) {
            if (!syncSaveData(false)) {
                hasCursor = true;
            }
            frame = 0;
            setMode(3);
            setMenu(keyCodesLeft, 2, buyLayout);
        } else {
            syncSaveData(true);
            if (inMenu) {
                setMode(3);
                setMenu(bgmIndices, 1, animNormalA);
                pushState();
                initGame();
            } else {
                setMode(3);
                setMenu(bgmIndices, 1, animNormalA);
            }
        }
    }

    /**
     * Paints one loading frame. tileImage is drawn first at the origin with anchor 20, which is
     * TOP|LEFT. In screen mode 1, or while the current menu is expectedLevel, a centred label and
     * an 8-pixel bar are drawn at y=285. Otherwise the bar is shown by clipping sprite 30.
     */
    private static void drawProgressBar(int width) {
        screenGraphics.setClip(0, 0, 240, 298);
        screenGraphics.drawImage(tileImage, 0, 0, 20);
        if (screenMode == 1 || currentMenu == expectedLevel) {

            // bigFont is preferred, and font is the fallback. If neither is loaded, only the bar
            // is drawn.
            if (bigFont != null) {
                bigFont.setPalette(0);
                bigFont.drawText(getStringAt(0, 0), 120, 273, 17);
            } else if (font != null) {
                font.setPalette(0);
                font.drawText(getStringAt(0, 0), 120, 273, 17);
            }
            screenGraphics.setColor(0);
            // The black strip always spans the full 240 pixels, and the red fill covers width
            // pixels over it. A width of 120 therefore fills half the bar.
            screenGraphics.fillRect(0, 285, 240, 8);
            screenGraphics.setColor(0xff0000);
            screenGraphics.fillRect(0, 285, width, 8);
            return;
        } else {
            if (sprites[30] != null) {
                // The clip starts at x=-1 and is width pixels wide, so only the left part of
                // sprite 30's sequence appears, and more of it shows as width grows.
                screenGraphics.setClip(-1, 0, width, 298);
                sprites[30].drawSequence(0, 120, 149, 0);
            }

        }

    }

    // Runs a layout command list: each opcode is followed by its operands.
    private static void drawCommands(Graphics graphics, int[] commands) {

        int index = 0;
        // Operand counts, including the opcode word: 7 takes 2, 0 and 1 take 6, 6 takes 5, 2 and 3
        // take 7, 4 and 10 take 5, 8 takes 3, 9 takes 7, 5 takes 2, and any other value takes 1. A
        // list whose operands are cut short reads past the end of the array.
        while (index < commands.length) {
            // Opcode 7 draws nothing; it skips itself and one operand.
            if (commands[index] == 7) {
                index += 2;
            } else if (commands[index] == 0) {
                graphics.setColor(commands[index + 1]);
                graphics.fillRect(commands[index + 2], commands[index + 3], commands[index + 4], commands[index + 5]);
                index += 6;
            } else if (commands[index] == 1) {
                graphics.setColor(commands[index + 1]);
                graphics.drawRect(commands[index + 2], commands[index + 3], commands[index + 4], commands[index + 5]);
                index += 6;
            } else if (commands[index] == 6) {
                // Vertical gradient from startColor to endColor, one line per step
                int startColor = commands[index + 1];
                int endColor = commands[index + 2];
                // Operand 3 is the first y, and operand 4 is both the number of lines and the
                // divisor. With a step count of 0 the loop never runs, so no division by zero
                // happens.
                int steps = commands[index + 4];


                for (int step = 0; step < steps; step++) {

                    int rgb = 0;

                    for (int channel = 0; channel < 3; channel++) {
                        int value;
                        // Each channel is masked in place, weighted by the remaining and elapsed
                        // steps, divided by steps and shifted back down. Example: start 0x0000FF,
                        // end 0x000000, 4 steps, step 1 gives blue = (255*3 + 0*1)/4 = 191.
                        if ((value = ((startColor & 0xff << (channel << 3)) * (steps - step) + (endColor & 0xff << (channel << 3)) * step) / steps >> (channel << 3)) > 255) {
                            value = 255;
                        }

                        rgb += (value & 0xff) << (channel << 3);
                    }

                    graphics.setColor(rgb);
                    graphics.drawLine(0, commands[index + 3] + step, 240, commands[index + 3] + step);
                }

                index += 5;
            } else if (commands[index] == 2 || commands[index] == 3) {
                int color;
                // A colour of -1 in the list means the shared defaultColor.
                if ((color = commands[index + 2]) == -1) {
                    color = defaultColor;
                }

                fontRenderer.setPalette(color);
                Object unused = null;
                String label;

                // Opcode 2 prints a table-0 string by id. Opcode 3 computes its text from a kind
                // code in the switch below.
                if (commands[index] == 2) {
                    label = getStringAt(0, commands[index + 1]);
                } else {
                    int kind;

                    switch (kind = commands[index + 1]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Kinds 0 to 5 read the even entries of priceTable and multiply by
                            // 100. For example, kind 2 reads priceTable[4].
                            label = formatPrice(priceTable[kind << 1] * 100);
                            break;

                        case 6:
                            // The string id depends on the current menu: actionTableA uses
                            // 189+focusIndex, screenLevels uses cueB+2, and any other menu uses
                            // 174+focusIndex. For example, focusIndex 1 on another menu gives 175.
                            label = currentMenu == actionTableA ? getStringAt(0, 190 + (focusIndex - 1)) : currentMenu == screenLevels ? getStringAt(0, 228 + cueB - 226) : getStringAt(0, 175 + (focusIndex - 1));
                            break;

                        case 7:
                            label = formatPrice(costTable[difficulty] + bonusAmount);
                            break;

                        case 8:
                            label = formatPrice(currentRow[14]);
                            break;

                        case 9:
                            label = (new StringBuffer()).append("").append(health).toString();
                            break;

                        case 10:
                            int padding = 0;

                            if (currentMenu == screenLevels) {
                                padding = cueC;

                            } else {
                                // The minus is applied before the shift, so focusIndex 3 reads
                                // priceTable[4].
                                padding = priceTable[focusIndex - 1 << 1] * 100;

                            }

                            label = (new StringBuffer()).append(getStringAt(0, 183)).append(formatPrice(padding)).append(" ?").toString();
                            break;

                        case 11:
                            // Kinds 11 and 12 form a pair. buying wraps 11 in "> <" markers, and
                            // otherwise 12 gets them, so exactly one of the two always looks
                            // selected.
                            label = buying ? (new StringBuffer()).append("> ").append(getStringAt(0, 18)).append(" <").toString() : getStringAt(0, 18);
                            break;

                        case 12:
                            label = buying ? getStringAt(0, 19) : (new StringBuffer()).append("> ").append(getStringAt(0, 19)).append(" <").toString();
                            break;

                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                            // currentRow is read in pairs. Kinds 13 to 19 format the even entry of
                            // pair kind-13 as a price, so kind 15 reads currentRow[4]. Kinds 20 to
                            // 26 print the odd entry as a number, so kind 22 reads currentRow[5].
                            label = formatPrice(currentRow[kind - 13 << 1]);
                            break;

                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            label = (new StringBuffer()).append("").append(currentRow[(kind - 20 << 1) + 1]).toString();
                            break;

                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                            label = (new StringBuffer()).append("").append(scaledRow[(kind - 27 << 1) + 1]).toString();
                            break;

                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                            // The even entry of scaledRow is formatted only when its paired odd
                            // entry is positive; otherwise "--" is shown.
                            label = scaledRow[(kind - 34 << 1) + 1] > 0 ? formatPrice(scaledRow[kind - 34 << 1]) : "--";
                            break;

                        case 41:
                            label = formatPrice(cueC);
                            break;

                        default:
                            label = null;
                            break;
                    }
                }

                String text = label;

                // A null label draws nothing and registers no touch area, but the index still
                // moves on by 7.
                if (label != null) {
                    // Kinds 11 and 12 are drawn in palette 2, and palette 0 is restored
                    // afterwards. Each also clears touch slots 0 to 9 and its own slot before
                    // registering itself again, so redrawing every frame never adds the same area
                    // twice.
                    if (commands[index + 1] == 11 || commands[index + 1] == 12) {

                        System.out.println("Buy menu )))))))))");
                        fontRenderer.setPalette(2);

                        System.out.println((new StringBuffer()).append(commands[index + 3]).append("   ").append(commands[index + 4]).append("   ").append(commands[index + 5]).append("    ").append(commands[index + 6]).toString());
                        fontRenderer.drawTextAt(text, commands[index + 3], commands[index + 4], commands[index + 6], commands[index + 5], false);

                        if (commands[index + 1] == 11) {
                            for (int slot = 0; slot <= 9; slot++) {
                                removeEvent(slot);
                            }
                            removeEvent(27);
                            // Event 27 gets a 20x14 box that starts 10 pixels left of and 7 pixels
                            // above the text point. Event 28's box starts at the text's y without
                            // the 7-pixel lift.
                            addEvent(commands[index + 3] - 10, commands[index + 4] - 7, 20, 14, 27);
                        }

                        if (commands[index + 1] == 12) {
                            for (int slot = 0; slot <= 9; slot++) {
                                removeEvent(slot);
                            }
                            removeEvent(28);
                            addEvent(commands[index + 3] - 10, commands[index + 4], 20, 14, 28);
                        }

                        fontRenderer.setPalette(0);
                    } else {
                        // String ids 64 and 66 register 12x12 boxes centred on the text point, as
                        // events 27 and 28. Only opcode 2 reaches this, because opcode 3 returns a
                        // null label for those codes.
                        if (commands[index + 1] == 64) {
                            for (int slot = 0; slot <= 9; slot++) {
                                removeEvent(slot);
                            }
                            removeEvent(27);
                            addEvent(commands[index + 3] - 6, commands[index + 4] - 6, 12, 12, 27);

                        }
                        if (commands[index + 1] == 66) {
                            for (int slot = 0; slot <= 9; slot++) {
                                removeEvent(slot);
                            }
                            removeEvent(28);
                            addEvent(commands[index + 3] - 6, commands[index + 4] - 6, 12, 12, 28);
                        }
                        fontRenderer.drawTextAt(text, commands[index + 3], commands[index + 4], commands[index + 6], commands[index + 5], false);

                    }
                }

                index += 7;
            } else {
                if (commands[index] == 4 || commands[index] == 10) {
                    int spriteIndex = commands[index + 1];
                    int param = commands[index + 2];

                    // For opcode 10, a frame of 0 means the current bonusAmount2.
                    if (commands[index] == 10 && param == 0) {
                        param = bonusAmount2;
                    }

                    // A negative sprite index selects by difficulty2: for example, difficulty2 2
                    // uses frameData[6].
                    if (spriteIndex < 0) {
                        spriteIndex = frameData[difficulty2 * 3];
                    }

                    // A slot that has not been loaded is skipped, but its five words are still
                    // consumed.
                    if (sprites[spriteIndex] != null) {
                        if (spriteIndex == 30) {
                            sprites[spriteIndex].setPalette(0);
                        }

                        sprites[spriteIndex].drawElement(param, 0, commands[index + 3], commands[index + 4], 0);

                        if (difficulty2 == 0 && commands[index + 1] < 0) {
                            sprites[spriteIndex].setPalette(0);
                        }
                    }

                    index += 5;
                } else if (commands[index] == 8) {
                    // Draws with the shared defaultAlpha rather than a value from the list.
                    drawSlotRow(commands[index + 1], commands[index + 2], defaultAlpha, false);
                    index += 3;
                } else if (commands[index] == 9) {
                    int color;
                    if ((color = commands[index + 2]) == -1) {
                        color = defaultColor;
                    }

                    fontRenderer.setPalette(color);
                    drawWeapon(commands[index + 3], commands[index + 4], commands[index + 5], commands[index + 6], commands[index + 1], false);
                    index += 7;
                } else if (commands[index] == 5) {
                    // Two rows of black and white checker squares
                    for (int row = 0; row < 2; row++) {
                        // Each row has 30 squares of 8 pixels across the 240-pixel width. The
                        // first row starts white and the second, 8 pixels lower, starts black, so
                        // the colours alternate in both directions.
                        int parity = row == 0 ? 1 : 0;

                        for (int col = 0; col < 240; col += 8) {
                            graphics.setColor(parity != 0 ? 0xffffff : 0);
                            graphics.fillRect(col, commands[index + 1] + (row << 3), 8, 8);
                            parity = parity == 0 ? 1 : 0;
                        }
                    }

                    index += 2;
                } else {
                    // An unknown opcode advances by a single word.
                    index++;
                }
            }
        }
    }


    /**
     * Opens "/c" once and takes chunk 6 as the shared character map, chunk 0 as bigFont and chunk
     * 5 as fontBase. Each is taken only if not already set, so calling this again reloads nothing
     * but still opens and closes the archive. bigFont gets a line spacing of 4 and also becomes
     * currentPanel2.
     */
    private static void loadMenuAssets() {
        loadResource("/c");
        if (SpriteSheet.charMap == null) {
            SpriteSheet.charMap = takeChunk(6);
        }
        if (bigFont == null) {
            byte[] data = takeChunk(0);
            (bigFont = new SpriteSheet()).loadData(data, 0);
            System.gc();
            bigFont.setLineSpacing(4);
            currentPanel2 = bigFont;
        }
        if (fontBase == null) {
            byte[] data = takeChunk(5);
            (fontBase = new SpriteSheet()).loadData(data, 0);
        }
        unloadResource();
    }
}
