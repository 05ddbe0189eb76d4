/*
 * Runs the scripted part of each level and keeps the per-level progress record that the scripts
 * update. Each level has a short[] script in foreground, indexed by currentLevel3. runScript steps
 * through it one command at a time. A command either waits, by setting a focus rectangle, a
 * dialog, a timer or a path, or it chains straight into the next one. When a script runs out,
 * applyLevelData commits the level's counters, marks it completed in the two-bit bitFlags table
 * and interprets the level's entry in levelCommands. resetState and restartLevel2 then clear all
 * scripted state, which lives in static fields shared by every method. Cell positions are turned
 * into coordinates scaled by 256 through frameTable, animMap and the tile offset tables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so there is one set of game state that the script interpreter,
 * the progress bookkeeping and the sprite lists all read and write directly.
 */
public final class GameEngine extends Canvas implements IndexTable, Runnable {

    private static int[] scratch;
    static int failedSound;
    private static byte[] levelTable = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 60, 55, 60, 60, 60,
            60, 90, 90, 90, 90, 90, 90, 90};
    private static int selection = -1;
    private static boolean inited = false;
    private static int menuItem;
    private static int menuOffset;
    private static int menuSize;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewLeft;
    private static int viewTop;
    private static int pendingCount;
    private static int lastLevel = -1;
    private static boolean isLoaded;
    private static boolean inMenu = false;
    /**
     * Dialog commands set this to 0 when a new text starts, and to 8 when the text directly
     * follows another text command.
     */
    static int stage;
    static int tickCount;
    static Graphics screenGraphics = null;
    private static boolean active = true;
    private static String versionString = "x.x.x";
    private static boolean exitRequested = false;
    private static int[] dirY = {-6, 0, 10, 10, 15, 10, 10, 0, -5, -9, -17, -21, -17, -16, -18, -10};
    private static int[] arcStartX = {-36, -33, -25, -13, -17, -24, -30, -36, -42, -38, -30, -21, -16, -26, -33, -38};
    private static int[] arcStartY = {39, 45, 24, 20, 15, 20, 30, 36, 39, 40, 32, 18, 17, 28, 25, 37};
    private static Image bgImage, backgroundImage;
    private static Image iconImage;
    private static int eventCol3;
    private static int eventCol2;
    private static String eventCaption;
    private static int animPhase;
    private static int animLimit;
    private static byte heroState;
    private static int[] defaultEvents;
    private static int[] eventName;
    private static int[] successEvents;
    private static int[] eventSfx;
    private static int[] activeEvents;
    static boolean compactLayout;
    static int[][] hitTable;
    static short[][] unitTable;
    private static short[][] frameTable;
    static byte[][] animData;
    private static byte[] headerBytes;
    /**
     * When currentLevel3 is 1001, runScript reads this cyclically at positions 0 to 4 through
     * bonus3 and stores each value in pauseDepth.
     */
    private static short[] keyQueue;
    static Actor player;
    static Actor enemyActor;
    private static byte keyLeft;
    private static byte keyRight;
    private static byte keyLeftSaved;
    private static byte keyRightSaved;
    static byte difficulty;
    private static byte lastSlot;
    static byte[] difficultyValues;
    static Actor targetSprite;
    static Actor attackTarget;
    private static int totalPauseTime;
    static int defaultAlpha;
    private static int bonusTimer;
    static boolean canLand;
    private static int spawnLayer;
    private static int dialogDelay;
    private static int dialogSpeed;
    static String message;
    public static int dirtyFlags;
    private static int cooldown;
    static byte[] flagBytes;
    private static byte[] enemyKinds;
    /**
     * Per-level scripts indexed by currentLevel3. Each command is an opcode followed by its
     * arguments, and byteH gives how many shorts the command occupies.
     */
    private static short[][] foreground;
    /**
     * Per-level command lists that applyLevelData interprets once, when that level's script has
     * finished.
     */
    private static short[][] levelCommands;
    /**
     * Index of the running script. A negative value means no script runs, and 1001 selects the
     * special queue mode at the top of runScript.
     */
    static int currentLevel3;
    /**
     * Offset in the current script of the command now being run. runScript moves it forward before
     * reading.
     */
    private static int frameIndex;
    static int gameMode;
    private static int bonus1;
    private static int bonus2;
    private static int bonus3;
    static boolean isTransition;
    private static int bonusAmount2;
    private static int cueB;
    private static int cueC;
    private static int lastKeyCode;
    private static int pauseTimer;
    private static int cursorX2;
    private static int cursorY2;
    private static int cursorW;
    private static int cursorH;
    private static int spriteFrame;
    private static short actionMask;
    /**
     * Previous focus rectangle. setPlayerPosition and updatePathSegment save it here before they
     * overwrite the cursor fields, and they reset moveProgress to 0.
     */
    private static int restoreX;
    private static int restoreY;
    private static int restoreMapW;
    private static int restoreMapH;
    private static boolean canAttack;
    static boolean checkpointFlag;
    static boolean blockInput;
    static boolean aiOnly;
    private static int currentLevel2;
    /**
     * Byte offset of the current point inside animData[currentLevel2], stepping by two bytes per
     * point. runScript treats the path as finished once cursorY3 exceeds it or equals 127.
     */
    private static byte cursorX3;
    private static byte cursorY3;
    private static int cooldownTimer;
    private static int continueIndex;
    private static String message2;
    private static int collected;
    private static int moveProgress;
    static Actor focusUnit;
    static int spawnType;
    private static String pendingText;
    private static String briefingTitle;
    private static int messageTimer3;
    private static int choiceA;
    private static int choiceB;
    private static int fadeA;
    private static int fadeB;
    private static String captionA;
    private static String captionB;
    private static int tutorLevel;
    private static int fadeC;
    private static int cutCounter;
    private static int bonusAmount;
    /**
     * Value of difficultyValues[difficulty] captured when a level is committed. restartLevel2
     * writes it back.
     */
    private static byte levelStartValue;
    /**
     * Zero while a level is still open. applyLevelData commits only at zero and then sets 1, or
     * the value of a type-0 command. restartLevel2 sets -1.
     */
    private static int pauseDepth;
    private static int levelTheme;
    static int bonusId;
    /**
     * Two bits per slot, four slots per byte. As the code's own comments use it, 1 means enabled
     * and 2 means completed. A slot's byte is slot / 4 and its shift is (slot % 4) * 2.
     */
    private static final byte[] bitFlags;
    private static byte[] eventFlags;
    /**
     * Live copy of the flags that applyLevelData copies into eventFlags when a level is committed.
     * restartLevel2 zeroes it instead.
     */
    private static byte[] currentStates;
    private static byte[] initialCounters;
    private static byte[] currentCounters;
    static int lastSpriteId;
    static Actor followSprite;
    static Actor[] spriteLists;
    private static int hudTimer;
    public static int hudState;
    private static int historyPos;
    private static int dialogStyle;
    static int bonus;
    private static byte[] hudValues;
    /**
     * Indexed by opcode, giving the length in shorts of a script command. Entry 0 is also the
     * minimum script length that case 39 accepts.
     */
    private static byte[] byteH;
    static byte[] animMap;
    static int[] tileOffsetX;
    static int[] tileOffsetY;
    private static int cameraX3;
    private static int cameraY3;
    static int cameraX;
    static int cameraY;
    private static byte respawnState;
    private static int doorLevel;
    private static int doorSlot;
    private static int doorCol;
    private static int doorRow;
    static Actor respawnActor;

    private static void runScript() {

        // A negative index means no script is active, so there is nothing to step.
        if (currentLevel3 < 0)
            return;

        // Queue mode. It needs no script, only pauseDepth, the keyQueue cycle and the path cursor.
        if (currentLevel3 == 1001) {

            if (pauseDepth == 0) {
                // This branch runs while the path is not finished: cursorY3 has not passed
                // cursorX3 and is not the 127 end mark.
                if (cursorY3 <= cursorX3 && cursorY3 != 127) {
                    // bonus3 walks keyQueue positions 0 to 4. On reaching 5 it clears
                    // eventFlags[8] and wraps through the modulo. For example, bonus3 4 reads
                    // keyQueue[4], becomes 5, clears the flag, then wraps to 0.
                    pauseDepth = keyQueue[bonus3];
                    bonus3++;
                    if (bonus3 >= 5) {
                        eventFlags[8] = 0;
                    }
                    bonus3 %= 5;

                    // addScore comes before the recursive step, so the next command already sees
                    // the updated score.
                    addScore(pauseDepth);
                    // recursive call
                    runScript();
                } else if (blockInput && activeEvents != defaultEvents) {
                    // When following a path with a non-default event set, the event menu opens in
                    // mode 3 instead of the reset below.
                    startMenu(eventSfx, eventName);
                    setMode(3);

                    return;
                }

                // Clearing the texts and arming a 5000 timer before resetState leaves no dialog or
                // caption from the queue behind.
                pendingText = "";
                captionA = "";
                briefingTitle = "";
                messageTimer3 = 0;

                cooldownTimer = 5000;

                resetState();
            }
            return;
        }

        // Advances past the command at frameIndex by its length from byteH before running the
        // command it lands on. So after frameIndex is set to 0, the entry at 0 is skipped by byteH
        // of its value. Clamping to the length makes the end test below fire.
        if (frameIndex < foreground[currentLevel3].length) {
            frameIndex += byteH[foreground[currentLevel3][frameIndex]];
        } else {
            frameIndex = foreground[currentLevel3].length;
        }
        int frameNow = frameIndex;

        // path finished while following it
        if (blockInput == true) {
            // While a path is being followed, reaching its end restarts the level through
            // restartLevel2 rather than moving to the next command.
            if (cursorY3 > cursorX3 || cursorY3 == 127) {
                restartLevel2();
                return;
            }
        }

        // script finished: go to the next one
        if ((frameNow) >= foreground[currentLevel3].length) {
            // If the script ends while a path is still being followed, the player's health is set
            // to 0 before the level is committed.
            if (blockInput == true) {
                player.setHealth(0);
            }
            // applyLevelData sets currentLevel3 to -1, and findHitTile then chooses what runs
            // next.
            applyLevelData();
            currentLevel3 = findHitTile(false);
            return;
        }

        short[] script = foreground[currentLevel3];
        int prevMode = gameMode;
        // prevMode keeps the previous command's opcode so the text commands can tell whether they
        // follow another text.
        gameMode = script[frameNow];

        // The element after the opcode doubles as actionMask. It is 0 when the opcode is the
        // script's last element.
        if ((frameNow + 1) < foreground[currentLevel3].length) {
            actionMask = script[frameNow + 1];
        } else
            actionMask = 0;

        // Every command restarts this 3000 cooldown, no matter which case runs below.
        cooldown = 3000;

        switch (gameMode) {
            case 1:
                focusUnit = null;
                // With no focus unit the cursor is parked at -65535, the negation of -1 >>> 16
                // (65535).
                cursorX2 = -(-1 >>> 16);
                cursorY2 = -(-1 >>> 16);
                break;

            case 2:
                continueIndex = 0;
                collected = 1500;

                // The focus is looked up in list 3 by the id in argument 2. Failing that, it is
                // looked up in list 2 by spawnType. If neither exists the level restarts and this
                // command does nothing more.
                focusUnit = findUnit(3, -1, script[frameNow + 2]);
                spawnType = script[frameNow + 3];
                bonusId = script[frameNow + 4];
                if (focusUnit == null) {
                    if ((focusUnit = findUnit(2, -1, spawnType)) == null) {
                        restartLevel2();
                        return;
                    }
                }

                lastSpriteId = focusUnit.stateBytes[2];
                // A unit already flagged 0x4000000 whose frame is past 2000 is released, and the
                // script moves on at once.
                if ((focusUnit.flags & 0x4000000) != 0 && focusUnit.frame > 2000) {
                    releaseSprite(2, focusUnit);
                    runScript();
                }
                break;

            case 3:
                focusUnit = findUnit(3, -1, script[frameNow + 1]);
                continueIndex = 7000;
                collected = 7000;
                // Sets the focus with equal 7000 timers and message 104 from string table 0. It
                // also sets flag 4 on the unit and marks dirty bit 0x20.
                message2 = getStringAt(0, 104);
                focusUnit.flags |= 4;
                dirtyFlags |= 0x20;
                break;

            case 4:
                // Note the argument order: argument 3 becomes the animMap index and argument 2 the
                // frame within that entry.
                setPlayerPosition(script[frameNow + 3], script[frameNow + 2]);
                bonusId = script[frameNow + 4];
                focusUnit = null;

                break;

            case 5:
                focusUnit = findUnit(2, -1, script[frameNow + 1]);
                centerOnTarget();
                bonusId = -1;
                // The unit's state is set to 1 toward its target unless flag 0x20000 is set.
                // eventCol2 and eventCol3 come from arguments 2 and 3.
                if ((focusUnit.flags & 0x20000) == 0) {
                    focusUnit.setState((byte) 1, focusUnit.target);
                }
                eventCol2 = script[frameNow + 2];
                eventCol3 = script[frameNow + 3];
                resetRound();
                break;

            case 6:
                focusUnit = findUnit(2, -1, script[frameNow + 1]);
                centerOnTarget();
                bonusId = script[frameNow + 2];
                break;

            case 7:
                // Starts a game, saves state through pushState and switches to mode 16 with
                // compactLayout set.
                startGame(true);
                pushState();

                compactLayout = true;
                setMode(16);

                break;

            case 8:
                // Unlike most commands, this one looks the unit up with second argument 2 and uses
                // script argument 2 as the id.
                focusUnit = findUnit(0, 2, script[frameNow + 2]);
                centerOnTarget();
                break;

            case 9:
                // A missing unit restarts the level instead of leaving the focus empty.
                if ((focusUnit = findUnit(3, -1, script[frameNow + 1])) == null) {
                    restartLevel2();
                    return;
                }
                centerOnTarget();
                break;

            case 10:
                setPlayerPosition(script[frameNow + 3], script[frameNow + 2]);
                focusUnit = null;
                break;

            case 11:
                setPlayerPosition(script[frameNow + 2], script[frameNow + 1]);
                actionMask = 6;
                focusUnit = null;
                break;

            case 12:
                // clear the marker flag of the flagged units
                for (Actor sprite = spriteLists[3]; sprite != null; sprite = sprite.next) {
                    // Only units that carry the 0x800 marker and have a groupId of at least 100
                    // lose the marker. The script then continues immediately.
                    if ((sprite.flags & 0x800) == 2048
                            && sprite.groupId >= 100) {
                        sprite.flags &= ~0x800;
                    }
                }
                runScript();
                break;

            case 13:
                if (focusUnit == null) {
                    focusUnit = findUnit(3, -1, script[frameNow + 2]);
                }
                continueIndex = 1500;
                collected = 1500 << 1;
                message2 = getStringAt(0, 109);
                break;

            case 14:
                // Timer extension in seconds. If the timer has run out, it and collected start
                // again from 0. For example, argument 3 on an expired timer gives cooldownTimer
                // 3000.
                if (cooldownTimer <= 0) {
                    cooldownTimer = 0;
                    collected = 0;
                }
                cooldownTimer += script[frameNow + 1] * 1000;

                // A negative continueIndex, as set by cases 15 and 27, also grows collected and
                // replaces message2 with a string from table 1.
                if (continueIndex < 0) {
                    collected += script[frameNow + 1] * 1000;
                    message2 = getStringAt(1, script[frameNow + 2]);
                }

                runScript();
                break;

            case 15:
                cooldownTimer = 0;
                continueIndex = -1;

                runScript();
                break;

            case 16:
                // Path mode. currentLevel2 picks the path in animData. cursorX3 0 is its first
                // point, and cursorY3 -1 means no point has been passed yet.
                currentLevel2 = script[frameNow + 2];
                cursorX3 = 0;
                cursorY3 = -1;
                // The first segment is set up before the queue health update, the path activation
                // and blockInput, so the cursor already shows the first point.
                updatePathSegment();

                updateQueueHealth();
                setPathActive(true);
                blockInput = true;

                // Path mode returns after recursing, so the dirty flag at the end is set only by
                // the recursive call.
                runScript();

                return;

            case 17:
                cooldownTimer = 4000;
                cursorY3 = -1;
                // A 4000 timer and a reset path cursor come before startLevel(false).
                startLevel(false);
                break;

            case 18:
                // Sets state 8 and opens the success menu in mode 3.
                currentStates[8] = 1;

                startMenu(successEvents, eventName);
                setMode(3);

                break;

            case 19:
                // Stores the briefing title from string table 1 and chains on.
                briefingTitle = getStringAt(1, script[frameNow + 1]);

                runScript();
                break;

            case 24:  // text + tutor text
                // Same dialog continuation rule as cases 20 and 21. Arguments 2 and 3 are fetched
                // but not stored, argument 4 sets tutorLevel and argument 5 sets the delay.
                if ((prevMode != 20) && (prevMode != 21) && (prevMode != 24))
                    stage = (0);
                else
                    stage = (8);

                captionB = getStringAt(1, script[frameNow + 1]);
                getStringAt(1, script[frameNow + 2]);
                getStringAt(1, script[frameNow + 3]);

                tutorLevel = (script[frameNow + 4]);

                dialogDelay = script[frameNow + 5];
                break;

            // A text that does not directly follow a text command (20, 21 or 24) starts at stage
            // 0. A chained text starts at stage 8.
            case 20: // text
            case 21: // text + options

                // in case of multiple texts in a row
                if ((prevMode != 20) && (prevMode != 21) && (prevMode != 24))
                    stage = (0);
                else
                    stage = (8);

                // messageTimer3 restarts for every new text. When aiOnly is set, the script's
                // delay is replaced by 1.
                pendingText = getStringAt(1, script[frameNow + 1]);
                messageTimer3 = 0;
                if (!aiOnly)
                    dialogDelay = script[frameNow + 2];
                else
                    dialogDelay = 1;
                dialogSpeed = script[frameNow + 3];

                // Only type 21 carries two choice values. Every other text sets choiceA to -1 to
                // mean no options.
                if (gameMode == 21) {
                    choiceA = script[frameNow + 4];
                    choiceB = script[frameNow + 5];
                } else
                    choiceA = (-1);

                break;

            case 22:
                // Stores the door's level, column and row with no slot chosen yet. It then sets
                // checkpointFlag and applies 128 damage.
                doorLevel = script[frameNow + 1];
                doorCol = script[frameNow + 2];
                doorRow = script[frameNow + 3];
                doorSlot = -1;

                checkpointFlag = true;
                player.takeDamage2(128);

                // Clears flag bits 0x1c8 on the player and refreshes its sprite so the change
                // shows.
                player.flags &= ~0x1c8;
                player.updateSprite();
                break;

            case 23:
                fadeB = script[frameNow + 1];
                fadeA = script[frameNow + 2];
                fadeC = script[frameNow + 4];
                captionA = getStringAt(1, script[frameNow + 3]);

                runScript();
                break;

            case 25:
                attackTarget = null;
                targetSprite = null;
                // Drops both targets and marks everything dirty, since the camera jumps.
                dirtyFlags = ~(0);

                // set correct camera position
                cameraX = toPixelX(script[frameNow + 3], script[frameNow + 2]);
                cameraY = toPixelY(script[frameNow + 3], script[frameNow + 2]);

                // The camera is moved into units of 256 after an offset. refreshCellCache reads
                // these values, and shifting back aligns the camera to a multiple of 256. For
                // example, cameraX 40960 gives cameraX3 (40960 - 30720) >> 8 = 40, and cameraX
                // becomes 10240.
                cameraX3 = (cameraX - 30720) >> 8;
                cameraY3 = (cameraY - 32512) >> 8;
                refreshCellCache();
                cameraX = (cameraX3) << 8;
                cameraY = (cameraY3) << 8;

                // Only when both cell arguments are non-negative is the player moved, to the
                // cell's origin plus half its stored width and height.
                if ((script[frameNow + 4] >= 0) && (script[frameNow + 5] >= 0)) {
                    player.posX = (toPixelX(script[frameNow + 5], script[frameNow + 4])
                            + ((getCellFlagA(script[frameNow + 5], script[frameNow + 4]) / 2) << 8));
                    player.posY = (toPixelY(script[frameNow + 5], script[frameNow + 4])
                            + ((getCellFlagB(script[frameNow + 5], script[frameNow + 4]) / 2) << 8));
                }

                // Enters aiOnly mode with a fixed viewport. resetState later calls resetLevel2
                // because aiOnly is set.
                aiOnly = true;
                setViewport(87, 94, 68, 50, 1, 36, 500, 200);
                runScript();
                break;

            case 26:
                resetLevel2();
                runScript();
                break;

            case 27:
                // Sets a countdown of whole seconds: argument 5 gives 5000 for both collected and
                // cooldownTimer.
                collected = cooldownTimer = (script[frameNow + 1] * 1000);
                continueIndex = -1;

                message2 = getStringAt(0, 112);
                break;

            case 28:
            case 29:
                // Opcodes 28 and 29 both fire the event named by argument 1 and chain on.
                triggerEvent(script[frameNow + 1]);
                runScript();
                break;

            case 30:
                addScore(script[frameNow + 1]);
                runScript();
                break;

            case 32:
                {
                    Actor sprite2;
                    // The unit is looked up in list 3 first, then in list 2. Only a list 3 unit
                    // gets stats[5] set, and its health zeroed when the new state is 5.
                    if ((sprite2 = findUnit(3, -1, script[frameNow + 1])) == null) {
                        sprite2 = findUnit(2, -1, script[frameNow + 1]);
                    } else {
                        sprite2.stats[5] = 2475;
                        if (script[frameNow + 2] == 5) {
                            sprite2.health = 0;
                            sprite2.updateVelocityFromSpeed();
                        }
                    }

                    // A value of -1 in arguments 2 or 3 leaves that state byte as it is.
                    // stateBytes[2] is always set to -1.
                    if (sprite2 != null) {
                        sprite2.stateBytes[2] = (-1);
                        if (script[frameNow + 2] != -1)
                            sprite2.stateBytes[0] = (byte) (script[frameNow + 2]);
                        if (script[frameNow + 3] != -1) {
                            sprite2.stateBytes[6] = (byte) (script[frameNow + 3]);
                            // State 8 or 9 in stateBytes[6] makes the unit follow the player.
                            if ((sprite2.stateBytes[6] == 9) || (sprite2.stateBytes[6] == 8)) {
                                sprite2.setFollowTarget(player);
                            }
                        }
                    }

                    runScript();
                    break;
                }

            case 33:
                setPlayerPosition(script[frameNow + 3], script[frameNow + 2]);
                focusUnit = null;

                if (gameMode == 33) {
                    // Stores three values from arguments 4 to 6 after moving the focus like case
                    // 4.
                    bonusAmount2 = script[frameNow + 4];
                    cueB = script[frameNow + 5];
                    cueC = script[frameNow + 6];
                }
                break;

            case 34:
                cutCounter = 0;
                continueIndex = 0;
                bonusId = script[frameNow + 1];
                // Resets the counters, stores bonusId and shows message 114 from table 0.
                message2 = getStringAt(0, 114);
                break;

            case 35:
            case 36:
                // Opcodes 35 and 36 disable attacking and zero collected, keeping argument 1 in
                // bonusAmount2.
                canAttack = false;
                collected = 0;
                bonusAmount2 = script[frameNow + 1];
                break;

            case 37:
                focusUnit = findUnit(2, -1, script[frameNow + 1]);
                collected = script[frameNow + 2];
                bonusId = 0;
                break;

            case 38:
                // When canLand is false, message 2 goes to the player first. The flags below are
                // set only while the player's stats[0] is above 0.
                if (!canLand) {
                    player.handleMessage(2, null);
                }

                if (player.stats[0] > 0) {
                    isLoaded = true;
                    lastKeyCode = script[frameNow + 1];
                    inMenu = true;
                }
                runScript();
                return;

            case 39:
                {
                    // mark the current level as completed
                    int slot = (currentLevel3) + (levelTheme) * 38;
                    // Marks slot currentLevel3 + levelTheme * 38 as completed. Clearing both bits
                    // before setting 0x02 leaves exactly the value 2. For example, slot 41 uses
                    // byte 10 with shift 2 and ends up with bits 0x08.
                    int byteIndex = (slot / (1 << 2));
                    bitFlags[byteIndex] &= ~(0x03 << ((slot % (1 << 2)) << 1));
                    bitFlags[byteIndex] |= (0x02 << ((slot % (1 << 2)) << 1));

                    // Skips scripts that are null or shorter than byteH[0] until a usable one is
                    // found. The next level is then marked 1 (enabled) by its raw index, without
                    // the theme offset.
                    do {
                        currentLevel3++;
                    } while (foreground[currentLevel3] == null
                            || foreground[currentLevel3].length < byteH[0]);
                    frameIndex = 0;

                    // mark next level as enabled
                    bitFlags[currentLevel3 / (1 << 2)] &=
                            ~(0x03 << ((currentLevel3 % (1 << 2)) << 1));
                    bitFlags[currentLevel3 / (1 << 2)] |=
                            (0x01 << ((currentLevel3 % (1 << 2)) << 1));

                    // frameIndex is 0 and the level is reset before recursing, so the new script
                    // starts from its first command.
                    resetLevel();
                    runScript();
                    break;
                }
        }

        // Bit 0x20 is set after every command that reaches the end of the switch, so the display
        // picks up the new script state.
        dirtyFlags |= 0x20;
    }

    private static void resetGame() {
        // keyRight and its saved copy both start at 26, and difficulty at 0.
        keyRight = 26;
        keyRightSaved = 26;

        targetSprite = null;
        attackTarget = null;

        // When canLand is false, enemyActor becomes the player before the level starts.
        if (!canLand) {
            player = enemyActor;
        }

        difficulty = 0;
        startLevel(true);
        inMenu = false;

        // Script 37 is the one selected before restartLevel runs. All dirty bits are then set.
        currentLevel3 = 37;

        restartLevel();

        int previousFlags = dirtyFlags;
        dirtyFlags = ~(0);
    }

    private static void applyLevelData() {
        // Commits a level only once: pauseDepth leaves 0 here and only restartLevel2 or the queue
        // mode moves it again.
        if (pauseDepth == 0) {
            short[] commands = levelCommands[currentLevel3];

            // Finishing the tutor level also marks slot 1 of the current theme as completed.
            if ((currentLevel3 == tutorLevel) && (tutorLevel != 0)) {
                int slot = ((1) + (levelTheme) * 38);
                int byteIndex = (slot / (1 << 2));
                bitFlags[byteIndex] &= ~(0x03 << ((slot % (1 << 2)) << 1));
                bitFlags[byteIndex] |= (0x02 << ((slot % (1 << 2)) << 1));
            }

            // mark current level as completed
            int slot = (currentLevel3) + (levelTheme) * 38;
            int byteIndex = (slot / (1 << 2));
            bitFlags[byteIndex] &= ~(0x03 << ((slot % (1 << 2)) << 1));
            bitFlags[byteIndex] |= (0x02 << ((slot % (1 << 2)) << 1));

            pauseDepth = 1;
            // byteIndex is 0 only for slots 0 to 3, so level 0 of theme 0 loads both key values
            // from headerBytes and their saved copies.
            if ((currentLevel3 == 0) && (byteIndex == 0)) {
                keyLeft = headerBytes[6];
                keyRight = headerBytes[5];

                keyLeftSaved = keyLeft;
                keyRightSaved = keyRight;
            }

            // Levels 38 and at least 39 each count completions modulo 5. On reaching 5 the count
            // clears currentStates[9] or [10] and wraps to 0.
            if (currentLevel3 >= 39) {
                // counts up to 5 only
                bonus1++;
                if (bonus1 >= 5) {
                    currentStates[10] = 0;
                }
                bonus1 %= 5;
            }

            if (currentLevel3 == 38) {
                bonus2++;
                if (bonus2 >= 5) {
                    currentStates[9] = 0;
                }
                bonus2 %= 5;
            }

            // currentLevel3 becomes -1 so runScript stops until the caller chooses a new script.
            currentLevel3 = (-1);
            briefingTitle = "";
            // Snapshot for restartLevel2. The live counters and flags are then copied into their
            // committed arrays.
            levelStartValue = difficultyValues[difficulty];
            addScore(bonusAmount);
            totalPauseTime += pauseTimer;
            System.arraycopy(currentStates, 0, eventFlags, 0, eventFlags.length);
            System.arraycopy(currentCounters, 0, initialCounters, 0, initialCounters.length);
            System.arraycopy(enemyKinds, 0, flagBytes, 0, flagBytes.length);

            // interpret the level commands
            int pos = (0);
            int step = 0;

            // Commands have variable length, set by step. An opcode not listed advances by the
            // step of the command before it.
            while (pos < commands.length) {
                switch (commands[pos]) {
                    case 0:
                        // Opcode 0 sets pauseDepth. Values other than 1 and 2 also go to
                        // applyStep(6, value).
                        if (commands[pos + 1] != 1 &&
                                commands[pos + 1] != 2)
                            applyStep(6, commands[pos + 1]);
                        pauseDepth = commands[pos + 1];
                        step = 2;
                        break;
                    case 2:
                        applyStep(commands[pos + 1], 1);
                        step = 2;
                        break;
                    case 3:
                        {
                            int i;
                            i = commands[pos + 1];
                            // Opcode 3 marks a slot as enabled, value 1. Opcode 4 clears both
                            // bits, value 0. Both use the raw slot index.
                            bitFlags[i / (1 << 2)] &= ~(0x03 << ((i % (1 << 2)) << 1));
                            bitFlags[i / (1 << 2)] |= (0x01 << ((i % (1 << 2)) << 1));
                            step = 2;
                        }
                        break;
                    case 4:
                        {
                            int i;
                            i = commands[pos + 1];
                            bitFlags[i / (1 << 2)] &= ~(0x03 << ((i % (1 << 2)) << 1));
                            step = 2;
                        }
                        break;
                    case 5:
                        // Opcode 5 sets a live state and spawns objects on the player's tile in
                        // spawnLayer.
                        currentStates[commands[pos + 1]] = 1;
                        spawnTileObjects(spawnLayer, tileIndex(player.posX, player.posY));
                        step = 2;
                        break;

                    case 6:
                        bonusTimer = 0;
                        defaultAlpha = 0;
                        dirtyFlags |= 0x10;
                        step = 1;
                        break;
                    case 9:
                        // Opcode 9 uses seven shorts. Arguments 4 and 6 are skipped. Its first
                        // argument becomes keyRight with keyLeft 0, mirrored into the saved
                        // copies.
                        heroState = (byte) (commands[pos + 1]);
                        lastSlot = (byte) (commands[pos + 2]);
                        animPhase = commands[pos + 3];
                        animLimit = commands[pos + 5];

                        keyLeft = (0);
                        keyRight = (heroState);
                        keyLeftSaved = keyLeft;
                        keyRightSaved = keyRight;
                        step = 7;
                        break;

                    case 10:
                        keyLeft = (0);
                        keyRight = (byte) (commands[pos + 1]);
                        step = 2;
                        break;
                    default:
                        break;
                }
                pos += step;
            }

            // The timer is armed and all script state is cleared once the command list has been
            // applied.
            cooldownTimer = 5000;
            resetState();
        }
    }

    static void restartLevel2() {
        // With a path active and a non-default event set, the event menu opens and nothing is
        // reset.
        if (blockInput && activeEvents != defaultEvents) {
            startMenu(eventSfx, eventName);
            setMode(3);
            return;
        }
        // The camera returns to the player's center minus the same offsets that case 25 uses.
        moveCamera(player.getCenterX() - 30720, player.getCenterY() - 32512);
        respawnActor = player;
        respawnState = 0;
        // Undoes changes since the last commit by restoring the snapshot and zeroing the live
        // states. Entries 3 to 7 also zero enemyKinds 0 to 4.
        difficultyValues[difficulty] = levelStartValue;
        for (int i = 0; i < currentStates.length; i++) {
            currentStates[i] = 0;
            if (i >= 3 && i <= 7) {
                enemyKinds[i - 3] = 0;
            }
        }
        // Only an open level (pauseDepth 0) is closed with -1 and cleared. A committed level keeps
        // its state.
        if (pauseDepth == 0) {
            pauseDepth = -1;
            cooldownTimer = 5000;
            pendingText = "";
            captionA = "";
            briefingTitle = "";
            messageTimer3 = 0;
            resetState();
        }
    }

    private static void resetState() {
        // Walks all four sprite lists. It clears the 0x800 marker together with groupId, and
        // releases sprites whose stateBytes[13] is 4 or that carry flag 0x4000000.
        for (int listIndex = 0; listIndex < 4; listIndex++) {
            Actor sprite = spriteLists[listIndex];
            while (sprite != null) {
                if ((sprite.flags & 0x800) != 0) {
                    sprite.flags &= ~0x800;
                    sprite.groupId = (-1);
                }
                if ((sprite.stateBytes[13] != 4) && ((sprite.flags & 0x4000000) == 0)) {
                    sprite = sprite.next;
                } else {
                    // next is read before releaseSprite so the walk continues even after the
                    // sprite is taken out of its list.
                    Actor nextSprite = sprite.next;
                    releaseSprite(listIndex, sprite);
                    sprite = nextSprite;
                }
            }
        }
        // Returns every script field to idle: no path, no focus, no bonus, gameMode -1, stage 0.
        blockInput = false;
        bonusId = -1;

        focusUnit = null;
        continueIndex = (-1);
        bonusTimer = 0;
        followSprite = null;

        captionA = "";
        message = null;
        bonusAmount = 0;

        canAttack = true;
        pauseTimer = 0;
        gameMode = -1;

        isTransition = false;
        checkpointFlag = false;

        stage = (0);

        dialogStyle = 0;

        bonus = 0;

        if (!blockInput) {
            hudTimer = 6;
            hudState = 3;
            historyPos = hudValues[defaultAlpha];
        }
        // Leaving aiOnly mode goes through resetLevel2.
        if (aiOnly) {
            resetLevel2();
        }

        // All dirty bits are set so everything is redrawn after the reset.
        dirtyFlags = ~(0);
    }

    private static void setPlayerPosition(int x, int y) {
        restoreX = cursorX2;
        restoreY = cursorY2;
        restoreMapW = cursorW;
        restoreMapH = cursorH;
        moveProgress = 0;

        // frameTable rows hold four shorts per frame: x, y, then width in the low byte and height
        // in the high byte, then the sprite frame in the low byte of the fourth.
        cursorX2 = (toPixelX(x, y));
        cursorY2 = (toPixelY(x, y));
        cursorW = (frameTable[animMap[x] & 0x1F][(y << 2) + 2] & 0xFF);
        cursorH = ((frameTable[animMap[x] & 0x1F][(y << 2) + 2] >> 8) & 0xFF);

        // After the 0xFF mask the value is 0 to 255. 0xFF is kept as it is, and other values are
        // multiplied by 4. For example, 3 becomes 12.
        spriteFrame = ((frameTable[animMap[x] & 0x1F][(y << 2) + 3] & 0xFF));
        if (spriteFrame != -1 && spriteFrame != 0xFF)
            spriteFrame <<= 2;
    }

    private static void updatePathSegment() {
        restoreX = cursorX2;
        restoreY = cursorY2;
        restoreMapW = cursorW;
        restoreMapH = cursorH;
        moveProgress = 0;

        // Path segments always use a fixed 176 by 176 cursor.
        cursorW = 176;
        cursorH = 176;

        byte x, yl;
        // Each path point is two bytes at cursorX3, with the x byte second. Actor.unpackX and
        // Actor.unpackY turn them into coordinates, which are then moved by 44 << 9 (22528).
        x = (animData[currentLevel2][cursorX3 + 1]);
        yl = (animData[currentLevel2][cursorX3 + 0]);

        cursorX2 = ((Actor.unpackX(x, yl) - (44 << 9)));
        cursorY2 = ((Actor.unpackY(x, yl) - (44 << 9)));

        spriteFrame = -1;

        // direction towards the next path point
        if (cursorX3 + 2 < animData[currentLevel2].length) {
            int dxs, dys;
            x = (animData[currentLevel2][cursorX3 + 2 + 1]);
            yl = (animData[currentLevel2][cursorX3 + 2 + 0]);

            dxs = ((Actor.unpackX(x, yl) - (44 << 9) - (cursorX2)) >
                    0 ? 1 : (Actor.unpackX(x, yl) - (44 << 9) - (cursorX2)) == 0 ? 0 : -1);
            dys = ((Actor.unpackY(x, yl) - (44 << 9) - (cursorY2)) >
                    0 ? 1 : (Actor.unpackY(x, yl) - (44 << 9) - (cursorY2)) == 0 ? 0 : -1);

            if (dxs == 1) {
                spriteFrame = (0);
            } else if (dxs == -1) {
                spriteFrame = ((4 << 1));
            } else if (dys == -1) {
                spriteFrame = ((4));
            } else if (dys == 1) {
                spriteFrame = (((4) | (4 << 1)));
            }
        }
    }

    static int toPixelX(int spr, int frame) {
        // Cell coordinates from frameTable plus the tile offset, both multiplied by 256. For
        // example, entry 10 with offset 2 gives 3072.
        return ((frameTable[animMap[spr] & 0x1F][(frame << 2)]) << 8)
                + ((tileOffsetX[spr]) << 8);
    }

    static int toPixelY(int spr, int frame) {
        return ((frameTable[animMap[spr] & 0x1F][(frame << 2) + 1]) << 8)
                + ((tileOffsetY[spr]) << 8);
    }

    static int getCellFlagA(int spr, int frame) {
        // Width byte of the cell's third entry. getCellFlagB returns the height byte.
        return (frameTable[animMap[spr] & 0x1F][(frame << 2) + 2] & 0xFF);
    }

    static int getCellFlagB(int spr, int frame) {
        return ((frameTable[animMap[spr] & 0x1F][(frame << 2) + 2] >> 8) & 0xFF);
    }

    private static void centerOnTarget() {
        if (focusUnit != null) {
            // The unit's center minus half its scaled size gives its top-left corner. cursorW and
            // cursorH are the size divided by 256.
            cursorX2 = focusUnit.getCenterX();
            cursorY2 = focusUnit.getCenterY();
            cursorW = focusUnit.size[0] >> 8;
            cursorH = focusUnit.size[1] >> 8;

            cursorX2 -= (focusUnit.size[0] / 2);
            cursorY2 -= (focusUnit.size[1] / 2);
        }
    }

    private static void clearSprites(Actor subject, boolean coll, boolean withPlayerType) {
        // Clears lists 2 and 3, or only list 3 when withPlayerType is true.
        int listIdx = 2;
        if (withPlayerType) {
            listIdx = 3;
        }
        for (; listIdx <= 3; listIdx++) {
            Actor other = spriteLists[listIdx];
            while (other != null) {
                Actor nextSprite = other.next;
                // Skips the subject itself, non-overlapping sprites when coll is set, the player
                // found in list 2, and sprites in state 10.
                if ((subject == other) || ((coll == true) && (!subject.overlaps(other)))
                        || (((listIdx == 2) && (other == player)))) {
                    other = nextSprite;
                    continue;
                }
                if (other.stateBytes[0] == 10) {
                    other = nextSprite;
                    continue;
                }
                // Before the player is released it gets message 2, with sound event 255 first when
                // failedSound is 1.
                if (other == player) {
                    if (failedSound == 1) {
                        soundEvent(255);
                    }
                    player.handleMessage(2, null);
                }
                // nextSprite was saved before the release, so the loop keeps walking the list.
                releaseSprite(listIdx, other);
                other = nextSprite;
            }
        }
    }
}
