/*
 * Drives the menu layer of a static game canvas. processKeys turns the latest event id and the key
 * bit masks in flags and heldKeys into focus moves, amount changes or one command, and runCommand
 * then acts on the shared static state. paintScreen draws the backdrop chosen by which array
 * currentMenu refers to. Every field is static, so menus, trades and the shop all read and write
 * the same values. A trade moves through frameCounter5 stages 0, 1 and 2, with buying giving the
 * direction and bussinessScore the amount.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine extends Canvas implements PlayerManager, Runnable {
    private static Random random;
    private static int scratch[];
    private static int frame;
    private static byte tileData[][];
    static int failedSound;
    private static Player music;
    /**
     * Set by command 22 after it saves and drops the pools, the hash table, the scratch buffer,
     * the random source and the background sprite.
     */
    private static boolean paused2 = false;
    private static int heldKeys;
    private static int flags;
    private static int pressedKey;
    private static boolean isLoaded;
    private static SpriteSheet menuScreen;
    private static AnimPlayer currentScreen2;
    private static SpriteSheet bgSprite;
    private static boolean muted;
    static SpriteSheet sprites[] = new SpriteSheet[31];
    static int stage;
    static int actionCounter;
    static int cameraY4;
    private static int hitCount;
    public static boolean debugDraw = false;
    private static boolean dirty2 = false;
    private static int cursorX;
    private static int cursorY;
    private static boolean hintsEnabled = true;
    private static boolean active = true;
    private static boolean debugMode = false;
    private static int frameCounter2 = 0;
    private static boolean confirmPending = false;
    private static boolean backRequested = false;
    private static boolean exitRequested = false;
    private static boolean helpShown = false;
    private static boolean levelLoaded = false;
    private static boolean paused = false;
    private static boolean closing = false;
    private static boolean firstRun = true;
    /**
     * Holds 1 or 2. Choosing buy in trade stage 1 sets 1 and choosing sell sets 2, and actions 27
     * to 30 compare it to decide whether they act as back or exit.
     */
    private static int speed = 1;
    private static int actionCode = -1;
    static int selectedIndex2;
    private static int frameDelay = 30;
    private static int frameRate = 30;
    private static int dirY[] = {
        -6, 0, 10, 10, 15, 10, 10, 0, -5, -9,
        -17, -21, -17, -16, -18, -10
    };
    private static int curveY[] = {
        29, 39, 49, 47, 50, 49, 47, 39, 30, 22,
        14, 8, 16, 10, 10, 32
    };
    private static int arcStartX[] = {
        -36, -33, -25, -13, -17, -24, -30, -36, -42, -38,
        -30, -21, -16, -26, -33, -38
    };
    private static int angleOffsets[] = {
        -4, -10, -7, -23, -23, -18, -13, -9, -4, -6,
        -11, -15, -17, -9, -6, -6
    };
    private static Image bgImage;
    private static int mapTiles[][];
    private static int defaultColor;
    private static int endTimer;
    static int viewHeight2;
    private static int progressBase;
    private static int itemCount;
    private static int difficultyIndex;
    private static boolean needsLoad;
    private static int moveTimer;
    private static int equipItems[];
    private static int introFrames[];
    private static int animDefeat[];
    private static int buyItems[];
    private static int animWin[];
    private static int blankMenu[];
    private static int expectedLevel[];
    private static int statusItems[];
    private static int bufferA[];
    private static int animNormalA[];
    private static int animNormalB[];
    private static int actionTableA[];
    private static int battleStatusItems[];
    private static int dirTableB[];
    private static int screenLevels[];
    private static int cancelTableA[];
    private static int confirmTableA[];
    private static int doorItems[];
    private static int attackTableB[];
    private static int eventItems[];
    private static int npcItems[];
    private static int deathFrames[];
    private static int currentMenu[];
    /**
     * Index of the focused entry in currentMenu. Stepping keeps it between 1 and
     * currentMenu.length - 3 and skips entries with any bit of 0xa0000 set.
     */
    private static int focusIndex;
    /**
     * Focus before the last move, or -1 when the move wrapped back onto the same entry.
     */
    private static int highlightIndex2;
    /**
     * Focus stepping and confirm only act while this is above zero.
     */
    private static int selectableCount;
    /**
     * True while a shop item from commands 184-189 or 225 waits for its second run, which applies
     * it and charges for it.
     */
    private static boolean purchasing;
    /**
     * Direction of the trade or purchase: true to buy, false to sell or decline.
     */
    private static boolean buying;
    /**
     * Trade stage: 0 is plain menu navigation, 1 is choosing buy or sell, and 2 is setting the
     * amount.
     */
    private static int frameCounter5;
    /**
     * Receives a code when a shop purchase is refused, and -1 when it goes ahead.
     */
    private static int messageTimer2;
    private static int hitCount2;
    static boolean compactLayout;
    private static SpriteSheet font;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static boolean hasCursor;
    static Actor player;
    private static boolean autoSave;
    static int levelFlags[][];
    static short health;
    static byte difficulty;
    static byte animData2[];
    static Actor dialogC;
    static int pendingAction;
    static int heroIndex;
    static int defaultAlpha;
    private static int bonusTimer;
    /**
     * costTable[difficulty] plus bonusAmount is the money that every price check in runCommand
     * compares against.
     */
    private static int costTable[];
    static boolean canLand;
    private static byte controlMode;
    private static byte chargeRates[];
    static String message;
    private static SpriteSheet introSprite;
    private static SpriteSheet hintFont;
    private static SpriteSheet iconSprite;
    private static SpriteSheet activeFont;
    private static SpriteSheet bigFont;
    static SpriteSheet fontRenderer;
    private static SpriteSheet currentPanel;
    private static SpriteSheet fontBase;
    public static int dirtyFlags;
    /**
     * Read only at even indexes (i - 184) * 2, and every value read is multiplied by 100.
     */
    private static short priceTable[];
    /**
     * Amount being bought or sold in stage 2. It never drops below 0 and is capped by stock and
     * funds.
     */
    private static int bussinessScore;
    /**
     * Market side of a trade: price at index 2k and stock at 2k+1 for item k. Index 14 is the
     * market's cash, which grows when the player buys and shrinks when the player sells.
     */
    private static short currentRow[];
    /**
     * Player side in the same layout: the sale price at 2k and the quantity held at 2k+1.
     */
    private static short scaledRow[];
    /**
     * Three shorts per heroIndex. Index 0 times 100 is charged or refunded by command 251, and
     * index 2 is the cost of one counter step in command 244.
     */
    private static short costTable2[];
    static byte flagBytes[];
    private static byte enemyKinds[];
    private static byte statsB[];
    private static short resultTable[][];
    /**
     * Several commands test this against -1 to choose between the in-level counters and flags and
     * the ones kept outside a level.
     */
    static int currentLevel3;
    static int gameMode;
    private static int bonus3;
    private static int bonusAmount2;
    private static int cueC;
    private static int cursorX2;
    private static int cursorW;
    static boolean blockInput;
    static boolean aiOnly;
    static int lives;
    private static String pendingText;
    private static int cutCounter;
    private static int bonusAmount;
    private static byte difficulty3;
    private static int delayI;
    static int bonusId;
    /**
     * Per-heroIndex step counters raised by command 244 while currentLevel3 is -1; currentCounters
     * plays the same part otherwise.
     */
    private static byte initialCounters[];
    private static byte currentCounters[];
    private static byte byteE[];
    private static int hashHeads[];
    private static Graphics drawGraphics;
    private static int lastCellX;
    private static int lastCellY;
    static int camGoalX;
    static int camGoalY;
    private static int firstVisible;
    private static int menuPageCount;
    private static int itemCount2;
    private static int sliderPos;
    private static int lastAction2;

    /**
     * Takes one event and sets the matching request flag. It then applies either trade input or a
     * focus step, and finally runs at most one command: the exit key first, then the back key,
     * then confirm.
     */
    private static void processKeys() {

        actionCode = takeEvent();
        System.out.println("SID------>" + actionCode);

        // ids 0-9 pick a menu entry directly, higher ids are soft keys and arrows
        if (actionCode >= 0 && actionCode <= 9)
        {
            // Picking the already focused id confirms it; any other id moves focus there and keeps
            // the old index in highlightIndex2.
            if (actionCode == focusIndex)
            {
                confirmPending = true;
            } else
            {
                highlightIndex2 = focusIndex;
                focusIndex = actionCode;
            }
            cursorX = 1;
            // lastAction2 is 0 after a direct pick, 2 after a stepped move and -1 after a finished
            // trade or purchase.
            lastAction2 = 0;
        } else
        if (actionCode == 10)
        {
            backRequested = true;
        } else
        if (actionCode == 11)
        {
            exitRequested = true;
        } else
        if (actionCode == 27)
        {
            // Outside stage 2, action 27 means back when speed is 1. Otherwise it raises
            // helpShown, which stage 2 reads as decrease and stage 1 reads as buy.
            if (frameCounter5 != 2)
            {
                if (speed == 1)
                {
                    backRequested = true;
                    speed = 1;
                } else
                {
                    helpShown = true;
                }
            } else
            {
                helpShown = true;
            }
        } else
        if (actionCode == 28)
        {
            // Action 28 mirrors 27: it means exit when speed is 2, otherwise it raises
            // levelLoaded, read as increase in stage 2 and as sell in stage 1.
            if (frameCounter5 != 2)
            {
                if (speed == 2)
                {
                    exitRequested = true;
                    speed = 1;
                } else
                {
                    levelLoaded = true;
                }
            } else
            {
                levelLoaded = true;
            }
        } else
        if (actionCode == 29)
        {
            // Action 29 means back when speed is 1, otherwise it raises paused, which stage 1
            // reads as buy.
            if (speed == 1)
            {
                backRequested = true;
                speed = 1;
            } else
            {
                paused = true;
            }
        } else
        if (actionCode == 30)
        {
            // Action 30 means back when speed is 2, otherwise it raises closing, which stage 1
            // reads as sell.
            if (speed == 2)
            {
                backRequested = true;
                speed = 1;
            } else
            {
                closing = true;
            }
        }
        if (selectableCount > 0)
        {
            int counter = 0;
            // Trade input replaces focus stepping while a shop item waits for confirmation or a
            // trade is in stage 1 or 2.
            if (purchasing || frameCounter5 == 1 || frameCounter5 == 2)
            {
                // Stage 2 tests heldKeys, while every other branch here tests flags.
                if (frameCounter5 == 2)
                {
                    System.out.println("HIIII IIII IIII BUY SELL 111111111111");
                    if ((heldKeys & 0x1010) != 0 || helpShown)
                    {
                        helpShown = false;
                        if (--bussinessScore < 0)
                            bussinessScore = 0;
                    }
                    if ((heldKeys & 0x2040) != 0 || levelLoaded)
                    {
                        levelLoaded = false;
                        bussinessScore++;
                        // step back when the amount exceeds the stock or what can be paid
                        if (buying)
                        {
                            // Example: buying at focus 2 reads price currentRow[2] and stock
                            // currentRow[3]. With a price of 40, stock of 5 and funds of 150,
                            // raising the amount to 4 costs 160, which exceeds 150, so the amount
                            // drops back to 3.
                            if (bussinessScore > currentRow[(((focusIndex - 1) << 1) + 1)] || bussinessScore * currentRow[(focusIndex - 1) << 1] > costTable[difficulty] + bonusAmount)
                            {
                                bussinessScore--;
                            }
                        } else
                        if (bussinessScore > scaledRow[(((focusIndex - 1) << 1) + 1)] || bussinessScore * scaledRow[(focusIndex - 1) << 1] > currentRow[14])
                        {
                            // When selling, the caps are the quantity the player holds in
                            // scaledRow and the market cash in currentRow[14].
                            bussinessScore--;
                        }
                    }
                } else
                {
                    System.out.println("HIIII IIII IIII BUY SELL 22222222222222222");
                    // Buy is only allowed when purchasing is set or the market has stock, and sell
                    // only when purchasing is set or the player holds some. Each choice resets
                    // cursorX and records itself in speed.
                    if ((flags & 0x1010) != 0 || helpShown || paused)
                    {
                        helpShown = false;
                        paused = false;
                        if (purchasing || currentRow[(((focusIndex - 1) << 1) + 1)] > 0)
                        {
                            buying = true;
                            cursorX = 1;
                            speed = 1;
                        }
                    }
                    if ((flags & 0x2040) != 0 || levelLoaded || closing)
                    {
                        levelLoaded = false;
                        closing = false;
                        if (purchasing || scaledRow[(((focusIndex - 1) << 1) + 1)] != 0)
                        {
                            buying = false;
                            cursorX = 1;
                            speed = 2;
                        }
                    }
                }
            } else
            {
                // Plain menu navigation: step focus back or forward, wrapping between 1 and length
                // - 3.
                if ((flags & 0x404) != 0)
                {
                    System.out.println("MENU UPDATE UP");
                    lastAction2 = 2;
                    highlightIndex2 = focusIndex;
                    cursorX = 1;
                    do
                    {
                        if (--focusIndex <= 0)
                            focusIndex = currentMenu.length - 3;
                    } while ((currentMenu[focusIndex] & 0xa0000) != 0);
                    // A step that wrapped all the way back to the starting entry leaves nothing to
                    // highlight.
                    if (highlightIndex2 == focusIndex)
                    {
                        highlightIndex2 = -1;
                    }
                } else
                if ((flags & 0x900) != 0)
                {
                    System.out.println("MENU UPDATE DOWN");
                    lastAction2 = 2;
                    highlightIndex2 = focusIndex;
                    cursorX = 1;
                    do
                    {
                        if (++focusIndex > currentMenu.length - 3)
                            focusIndex = 1;
                    } while ((currentMenu[focusIndex] & 0xa0000) != 0);
                    if (highlightIndex2 == focusIndex)
                    {
                        highlightIndex2 = -1;
                    }
                }
            }
        }

        // Only one of the three branches runs per call, and each one first removes events 0 to 9.
        if ((flags & 0x408000) != 0 || exitRequested)
        {
            for (int i = 0; i <= 9; i++)
                removeEvent(i);

            exitRequested = false;
            // A soft key value of 7 means nothing is run.
            if (softKeyLeft != 7)
                runCommand(softKeyLeft);
        } else
        if ((flags & 0x810000) != 0 || backRequested)
        {
            for (int i = 0; i <= 9; i++)
                removeEvent(i);

            backRequested = false;
            if (softKeyRight != 7)
                runCommand(currentMenu[focusIndex]);
        } else
        if ((flags & 0x4020) != 0 || confirmPending)
        {
            for (int i = 0; i <= 9; i++)
                removeEvent(i);

            confirmPending = false;
            // Confirm skips entries with bit 16 set and menus with no selectable entries.
            if ((currentMenu[focusIndex] & 0x10000) == 0 && selectableCount > 0)
                runCommand(currentMenu[focusIndex]);
        }
    }

    /**
     * Runs command i. The low 16 bits pick the case, and afterwards sound 17 is queued for every
     * id except 4, 8, 9 and 46, unless the case returned early. Cases switch modes, open menus
     * through startMenu or push and pop state. Several cases finish by calling runCommand again
     * with 19 or 67, which close the current menu.
     */
    private static void runCommand(int i)
    {
        // bit 16 marks an entry that cannot be chosen
        if ((i & 0x10000) != 0)
            return;
        switch ((i &= 0xffff))
        {
        case 3:
        case 4:
            // Commands 3 and 4 set frame to 0 or 3. Sound 0 is queued only on the first such
            // command after firstRun was last set, and command 18 sets it again.
            frame = 3 * (i - 3);
            syncSaveData(true);
            if (firstRun)
            {
                queueSound(0);
                firstRun = false;
            }
            setMode(2);
            break;

        case 8:
            // With muted set, command 8 opens buyItems instead of resetting to the title.
            if (muted)
            {
                startMenu(buyItems, animNormalA);
                break;
            }
            resetState2();
            resetToTitle();
            break;

        case 9:
            resetToTitle();
            break;

        case 10:
            startMenu(equipItems, animNormalA);
            break;

        case 11:
            if (Urls.enabled)
            {
                // Before the link opens, this saves, stops playback, closes the music, unloads
                // sound slots 0 to 24, drops the sprite and font references and calls System.gc.
                pushState();
                setMode(7);
                hasCursor = false;
                syncSaveData(true);
                stopPlayer(255);
                if (music != null)
                {
                    music.close();
                    music = null;
                }
                for (int sound = 0; sound < 25; sound++)
                    unloadSound(sound);

                sprites[29] = null;
                bgSprite = null;
                font = null;
                introSprite = null;
                hintFont = null;
                iconSprite = null;
                activeFont = null;
                bigFont = null;
                fontRenderer = null;
                currentPanel = null;
                fontBase = null;
                System.gc();
                String url;
                Urls.openUrl(url = getStringAt(0, 0), 0);
            }
            break;

        case 12:
            if (compactLayout)
                startMenu(animDefeat, animNormalB);
            else
                startMenu(animDefeat, animNormalA);
            break;

        case 13:
        {
            int k = 13;
            int top = 0;
            int bottom = 0;
            pushState();
            // Mode 10 starts on page 0 with both cursors at -1, and menuPageCount starts at 1
            // before the count of marker lines.
            cursorY = -1;
            cursorX = -1;
            setMode(10);
            firstVisible = 0;
            menuPageCount = 0;
            itemCount2 = 0;
            sliderPos = 0;
            menuPageCount = 1;
            // every "*" line among strings 49-56 adds a page
            for (int j = 0; j < 8; j++)
            {
                String s;
                if ((s = getStringAt(0, 49 + j)) != "" && s.length() == 1 && s.charAt(0) == '*')
                    menuPageCount++;
            }
            break;
        }

        case 14:
            pushState();
            initGame();
            break;

        case 15:
            if (compactLayout)
                startMenu(statusItems, animNormalB);
            else
                startMenu(statusItems, animNormalA);
            break;

        case 17:
            startMenu(bufferA, animNormalB);
            break;

        case 18:
            // When currentLevel3 is set, difficulty3 is stored into animData2 first; the 240x298
            // area is then blanked and mode 4 starts with firstRun set again.
            if (currentLevel3 != -1)
                animData2[difficulty] = difficulty3;
            aiOnly = false;
            drawGraphics.setClip(0, 0, 240, 298);
            drawGraphics.setColor(0);
            drawGraphics.fillRect(0, 0, 240, 298);
            firstRun = true;
            setMode(4);
            break;

        case 19:
        case 21:
        case 24:
        case 30:
        case 45:
        case 46:
        case 67:
        case 92:
        case 121:
        case 122:
        case 238:
        case 242:
        case 250:
        case 368:
        case 371:
        case 374:
        case 375:
        {
            // Close commands. Outside a trade, the first close only cancels a pending shop
            // confirmation; a later one runs per-command cleanup and pops state. Inside trade
            // stage 1 or 2, closing only returns to stage 0.
            if (frameCounter5 != 1 && frameCounter5 != 2)
            {
                if (purchasing)
                {
                    purchasing = false;
                    cursorX = 1;
                    break;
                }
                if (currentMenu == screenLevels)
                {
                    // Closing screenLevels moves the player to cursorX2 - (cursorW << 8) and aims
                    // the camera 0x7800 left of and 0x7f00 above the player's center.
                    player.posX = cursorX2 - (cursorW << 8);
                    camGoalX = player.getCenterX() - 0x7800;
                    camGoalY = player.getCenterY() - 0x7f00;
                    setCamera(camGoalX, camGoalY);
                }
                // 374 and 371 pop one extra state, so they leave two levels.
                if (i == 374 || i == 371)
                    popState();
                if (i == 122)
                {
                    resetProjectiles();
                    startLevel(0 + bonus3, 3);
                    clearKeyState();
                }
                if (i == 121)
                {
                    blockInput = false;
                    restartLevel2();
                    currentLevel3 = -1;
                    delayI = -1;
                }
                if (currentMenu == eventItems && currentLevel3 >= 0)
                {
                    clearSprites(false);
                    restartLevel2();
                }
                popState();
                // compactLayout and debugDraw stay on while hitCount2 is positive, and the
                // remembered cell is set to -1 before updateView runs.
                if (compactLayout)
                {
                    if (hitCount2 <= 0)
                    {
                        debugDraw = false;
                        compactLayout = false;
                    }
                    lastCellX = -1;
                    lastCellY = -1;
                    updateView();
                }
                int temp = dirtyFlags;
                // -1 sets every bit of dirtyFlags.
                dirtyFlags = -1;
                break;
            }
            frameCounter5 = 0;
            lastAction2 = -1;
            break;
        }

        case 22:
        {
            // Stores difficulty3 when a level is running, saves, then releases the shared buffers
            // and marks paused2.
            if (currentLevel3 != -1)
                animData2[difficulty] = difficulty3;
            syncSaveData(true);
            clearPools();
            hashHeads = null;
            scratch = null;
            random = null;
            bgSprite = null;
            paused2 = true;
            break;
        }

        case 25:
            // Restarts a running level and pops state, then closes through command 67.
            if (currentLevel3 != -1)
                restartLevel2();
            popState();
            blockInput = false;
            delayI = -1;
            runCommand(67);
            break;

        case 27:
            needsLoad = false;
            popState();
            break;

        case 28:
            popState();
            // Clears the pending text and message, closes through 19 and then drops sprites[5].
            pendingText = "";
            message = null;
            runCommand(19);
            sprites[5] = null;
            break;

        case 29:
            startMenu(buyItems, animNormalA);
            break;

        case 31:
            resetState2();
            resetToTitle();
            break;

        case 32:
            startGame(false);
            pushState();
            setMode(16);
            break;

        case 33:
            itemCount = 8;
            endTimer = -1;
            resetRound();
            needsLoad = true;
            pushState();
            setMode(15);
            break;

        case 34:
            // frame cycles 0, 1, 2, 3, 0. Playback stops every time, and a sound is queued again
            // only for a non-zero frame on the animDefeat menu: 17 in compact layout, 0 otherwise.
            frame = ++frame % 4;
            stopPlayer(255);
            if (frame != 0 && currentMenu == animDefeat)
                if (compactLayout)
                    queueSound(17);
                else
                    queueSound(0);
            lastAction2 = 0;
            break;

        case 35:
            hintsEnabled = !hintsEnabled;
            lastAction2 = 0;
            vibrate(200);
            break;

        case 36:
            // 1 - controlMode switches between 0 and 1.
            controlMode = (byte)(1 - controlMode);
            lastAction2 = 0;
            break;

        case 47:
            if (selectableCount > 0)
                runCommand(currentMenu[focusIndex]);
            break;

        case 68:
            pushState();
            setMode(12);
            break;

        case 69:
            moveTimer = 0;
            pushState();
            setMode(14);
            break;

        case 70:
            startMenu(expectedLevel, animNormalB);
            break;

        case 71:
        {
            pushState();
            setMode(18);
            int temp2 = dirtyFlags;
            dirtyFlags = -1;
            break;
        }

        case 150:
        case 151:
        case 152:
        case 153:
        case 154:
        case 155:
        case 156:
            // Trade commands map to item k = i - 150. The first run enters stage 1, or goes
            // straight to stage 2 when pendingAction is 2 and the market has stock. The next run
            // enters stage 2, and the one after applies the amount.
            if (frameCounter5 == 2)
            {
                int sign = 1;
                // Precedence makes this (i - 150) << 1, so command 152 uses indexes 4 and 5.
                int slot = i - 150 << 1;
                if (!buying)
                    sign = -1;
                if (sign > 0 && bussinessScore > 0)
                    scaledRow[slot] = (short)((currentRow[slot] << 2) / 5);
                // The quantity moves between the rows: plus the amount to the player and minus it
                // from the market when buying, the reverse when selling.
                scaledRow[slot + 1] += sign * bussinessScore;
                currentRow[slot + 1] -= sign * bussinessScore;
                // For command 150 in gameMode 34, cutCounter falls by the buy total and rises by
                // the sale total.
                if (gameMode == 34 && i == 150)
                    if (buying)
                        cutCounter -= currentRow[slot] * bussinessScore;
                    else
                        cutCounter += scaledRow[slot] * bussinessScore;
                int team = tileTeam(player.posX, player.posY);
                // cell = item * 3 + team, and statsB holds four bytes per cell; item 1 on team 2
                // is cell 5, bytes 20 to 23. Byte 2 changes only while byte 3 is 0, and a result
                // of 0 is stored as -1.
                int cell = slot / 2 * 3 + team;
                if (statsB[(cell << 2) + 3] == 0)
                {
                    statsB[(cell << 2) + 2] -= sign * bussinessScore;
                    if (statsB[(cell << 2) + 2] == 0)
                        statsB[(cell << 2) + 2] = -1;
                }
                // Selling 3 at a price of 40 takes 120 from currentRow[14] and adds 120 to the
                // score. Buying 3 at 50 adds 150 to currentRow[14] and subtracts 150 from the
                // score.
                if (sign == -1)
                {
                    currentRow[14] += sign * (scaledRow[slot] * bussinessScore);
                    addScore(-(sign * (scaledRow[slot] * bussinessScore)));
                } else
                {
                    currentRow[14] += sign * (currentRow[slot] * bussinessScore);
                    addScore(-(sign * (currentRow[slot] * bussinessScore)));
                }
                // When the player's quantity reaches 0, its sale price resets to 0 as well.
                if (scaledRow[slot + 1] == 0)
                    scaledRow[slot] = 0;
                frameCounter5 = 0;
                lastAction2 = -1;
                break;
            }
            if (frameCounter5 == 1)
            {
                frameCounter5 = 2;
                bussinessScore = 0;
                cursorX = 1;
                break;
            }
            // Stages 0 and 1 read the focused entry rather than i, and do nothing for an item that
            // neither side holds.
            if (currentRow[((focusIndex - 1 << 1) + 1)] <= 0 && scaledRow[(focusIndex - 1 << 1) + 1] <= 0)
                break;
            if (pendingAction == 2)
            {
                if (currentRow[(((focusIndex - 1) << 1) + 1)] > 0)
                {
                    buying = true;
                    frameCounter5 = 2;
                    bussinessScore = 0;
                    cursorX = 1;
                }
                break;
            }
            // Stage 1 starts on buy when the market has stock, otherwise on sell.
            frameCounter5 = 1;
            if (currentRow[(((focusIndex - 1) << 1) + 1)] > 0)
            {
                buying = true;
                break;
            }
            buying = false;
            break;

        case 184:
        case 185:
        case 186:
        case 187:
        case 188:
        case 189:
        case 225:
        {
            // Shop items. The first run checks limits and funds and sets purchasing. A second run
            // with buying still true applies the item and charges for it; declining in between
            // only clears purchasing.
            if (purchasing)
            {
                if (!buying)
                {
                    purchasing = false;
                    cursorX = 1;
                    break;
                }
                if (i == 184)
                {
                    // Health rises by 30 and is capped at 100: 85 becomes 115, which is cut to
                    // 100. The result is copied into the player's stat 0.
                    if ((health += 30) > 100)
                        health = 100;
                    player.stats[0] = health;
                }
                if (i == 185)
                {
                    defaultAlpha = 0;
                    bonusTimer = 0;
                }
                if (i >= 186 && i <= 188)
                {
                    // Commands 186, 187 and 188 use levelFlags slots 2, 3 and 4.
                    int slot = 2;
                    if (i == 187)
                        slot = 3;
                    if (i == 188)
                        slot = 4;
                    // upper half counts the charges, lower half takes the charge rate
                    int value = ((levelFlags[difficulty][slot] + 262144) & ~0xffff) + chargeRates[slot];
                    // 262144 is 0x40000. Example: 0x20005 + 0x40000 = 0x60005, masking gives
                    // 0x60000, and the rate is added, so each purchase adds 4 to the upper half
                    // and replaces the lower half.
                    levelFlags[difficulty][slot] = value;
                    // With canLand set, the player's stateBytes[3] is only ever raised to the
                    // slot, never lowered.
                    if (canLand && player.stateBytes[3] < slot)
                        player.stateBytes[3] = (byte)slot;
                }
                if (i == 189)
                    spawnUnit(35);
                // Command 225 costs cueC. The others cost priceTable[(i - 184) * 2] * 100, so 186
                // reads priceTable[4].
                if (i == 225)
                    addScore(-cueC);
                else
                    addScore(-priceTable[i - 184 << 1] * 100);
                purchasing = false;
                lastAction2 = -1;
                if (i == 225)
                {
                    bonusAmount2 = -1;
                    popState();
                    compactLayout = false;
                }
                break;
            }
            // Refusals for full health, defaultAlpha below 1 or three or more lives return before
            // the closing sound. Lack of funds breaks instead and still queues it.
            if (i == 184 && health >= 100)
            {
                messageTimer2 = 208;
                return;
            }
            if (i == 185 && defaultAlpha < 1)
            {
                messageTimer2 = 207;
                return;
            }
            if (i == 189 && lives >= 3)
            {
                messageTimer2 = 212;
                return;
            }
            int cost = 0;
            if (i == 225)
                cost = cueC;
            else
                cost = priceTable[i - 184 << 1] * 100;
            if (costTable[difficulty] + bonusAmount < cost)
            {
                messageTimer2 = 205;
                break;
            }
            messageTimer2 = -1;
            purchasing = true;
            buying = true;
            cursorX = 1;
            clearKeyState();
            break;
        }

        case 239:
            // Pays bonusId when funds allow and then sets it to -1; either way the menu closes
            // through 19.
            if (bonusId > costTable[difficulty] + bonusAmount)
            {
                showMessage(getStringAt(0, 205), 1, false);
            } else
            {
                addScore(-bonusId);
                bonusId = -1;
            }
            runCommand(19);
            break;

        case 241:
            popState();
            compactLayout = false;
            // Command 241 takes a flat 1000 from costTable alone and ignores bonusAmount.
            if (costTable[difficulty] >= 1000)
            {
                costTable[difficulty] -= 1000;
                debugDraw = false;
                startLevel(0 + bonus3, 3);
            } else
            {
                showMessage(getStringAt(0, 205), 1, true);
            }
            break;

        case 244:
        {
            clearMessages();
            // Buys one counter step for heroIndex, counted in currentCounters while a level runs
            // and in initialCounters otherwise.
            if (costTable2[heroIndex * 3 + 2] > costTable[difficulty] + bonusAmount)
            {
                showMessage(getStringAt(0, 205), 1, true);
            } else
            {
                addScore(-costTable2[heroIndex * 3 + 2]);
                if (currentLevel3 != -1)
                    currentCounters[heroIndex]++;
                else
                    initialCounters[heroIndex]++;
                showMessage(getStringAt(0, 246), 1, true);
            }
            popState();
            int temp3 = dirtyFlags;
            dirtyFlags = -1;
            break;
        }

        case 245:
            startMenu(doorItems, attackTableB);
            break;

        case 251:
            // Since && binds before ||, the release branch runs when enemyKinds is 1 during a
            // level or whenever flagBytes is 1. A release refunds the price times 100 plus the
            // step cost times the counter, then zeroes both counters.
            if (currentLevel3 >= 0 && enemyKinds[heroIndex] == 1 || flagBytes[heroIndex] == 1)
            {
                if (currentLevel3 >= 0)
                    enemyKinds[heroIndex] = 0;
                else
                    flagBytes[heroIndex] = 0;
                addScore(costTable2[heroIndex * 3] * 100);
                byte count = initialCounters[heroIndex];
                if (currentLevel3 != -1)
                    count = currentCounters[heroIndex];
                addScore(costTable2[heroIndex * 3 + 2] * count);
                initialCounters[heroIndex] = currentCounters[heroIndex] = 0;
                clearMessages();
                showMessage(getStringAt(0, 248), 1, true);
                popState();
            } else
            {
                // Otherwise the entry is marked owned and its price times 100 is charged.
                if (currentLevel3 >= 0)
                    enemyKinds[heroIndex] = 1;
                else
                    flagBytes[heroIndex] = 1;
                addScore(-costTable2[heroIndex * 3] * 100);
            }
            runCommand(67);
            break;

        case 253:
        {
            popState();
            int temp4 = dirtyFlags;
            dirtyFlags = -1;
            // Only a dialogC with flag bit 0x20000 opens battleStatusItems in mode 3, and its stat
            // 6 is copied into resultTable[0][14] first.
            if ((dialogC.flags & 0x20000) != 0)
            {
                resultTable[0][14] = dialogC.stats[6];
                startMenu(battleStatusItems, dirTableB);
                setMode(3);
            }
            break;
        }

        case 254:
            // endTimer is set to 366 only while it is -1, and itemCount goes back to 8 only after
            // reaching 0.
            if (endTimer == -1)
                endTimer = 366;
            if (itemCount == 0)
                itemCount = 8;
            resetRound();
            compactLayout = true;
            needsLoad = true;
            setMode(15);
            break;

        case 256:
            resetState2();
            drawGraphics.setClip(0, 0, 240, 298);
            drawGraphics.setColor(0);
            drawGraphics.fillRect(0, 0, 240, 298);
            currentMenu = expectedLevel;
            setMode(4);
            break;

        case 257:
            autoSave = false;
            resetGame();
            syncSaveData(true);
            popState();
            break;

        case 369:
            // The price is 100 times byteE[difficultyIndex], so a value of 3 costs 300. Each
            // success advances difficultyIndex, so the next purchase reads the next entry.
            if (costTable[difficulty] + bonusAmount >= 100 * byteE[difficultyIndex])
            {
                setMode(15);
                viewHeight2 = 50;
                progressBase = 50;
                addScore(-100 * byteE[difficultyIndex]);
                difficultyIndex++;
                break;
            }
            showMessage(getStringAt(0, 205), 1, true);
            runCommand(19);
            break;

        case 372:
            resetGame2();
            popState();
            break;

        default:
            break;
        }
        // Compares the masked id; ids with bit 16 set already returned above.
        if (i != 4 && i != 46 && i != 9 && i != 8)
            queueSound(17);
    }

    /**
     * Picks the backdrop by which array currentMenu is. Three menus draw map tile lists with
     * defaultColor 1, three blank the 240x298 screen, and all others redraw the scene with
     * debugDraw set.
     */
    private static void paintScreen(Graphics gfx)
    {
        if (currentMenu == actionTableA)
        {
            defaultColor = 1;
            drawCommands(gfx, mapTiles[3]);
            drawCommands(gfx, mapTiles[4]);
            // The third list switches to mapTiles[7] while a purchase waits for confirmation.
            drawCommands(gfx, mapTiles[purchasing ? 7 : 5]);
        } else
        if (currentMenu == battleStatusItems)
        {
            defaultColor = 1;
            drawCommands(gfx, mapTiles[8]);
            drawCommands(gfx, mapTiles[9]);
        } else
        if (currentMenu == screenLevels)
        {
            defaultColor = 1;
            drawCommands(gfx, mapTiles[12]);
            drawCommands(gfx, mapTiles[13]);
        } else
        if (currentMenu == introFrames || currentMenu == blankMenu || currentMenu == animWin)
        {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 298);
        } else
        {
            // other menus are drawn over the running scene
            debugDraw = true;
            renderScene(gfx);
            if (currentMenu == cancelTableA)
            {
                // cancelTableA shows bonusId, formatted as a price, over a band from
                // fillBlackBand(87, 211) at x 120.
                fillBlackBand(87, 211);
                sprites[18].drawSequence(22, 120, 141, 0);
                font.setPalette(0);
                font.drawText(formatPrice(bonusId), 120, 153, 17);
            } else
            if (currentMenu == deathFrames || currentMenu == confirmTableA || currentMenu == eventItems || currentMenu == npcItems)
                fillBlackBand(97, 201);
        }
    }

}
