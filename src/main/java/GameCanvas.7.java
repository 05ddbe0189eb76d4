/*
 * Runs one tick of game logic and draws three screen effects: a fading overlay, a tile sheet built
 * one tile per call, and a minimap that wraps around. Every method reads and writes the same
 * static fields, so they share state only through those globals. In update, a tick takes this path
 * in order: an idle timeout for the menu, the day/night phase, the frame counters, then either a
 * camera that follows the player or a free view while defeatPending is set. After that come the
 * spawn and plan timers, actor updates, the mission checks for each gameMode, the player's
 * movement and finally the pause key. The drawing helpers are driven by elapsedFrames, frameIndex
 * and miniScale, which other code sets.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Every field is static, so any number of instances would share one game state, and the methods
 * here need no instance to work.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static String infoText;
    private static Random random;
    private static int[] intTable;
    private static int stateCounter;
    private static byte[][] resourceData;
    static int stageIndex;
    private static int loadProgress;
    private static Player musicPlayer;
    private static long startTime = System.currentTimeMillis();
    /**
     * Tested against bit masks: while defeatPending is set, keysHeld picks a steering direction,
     * and update checks keysPressed against 0x408000 to open the end-card layout.
     */
    private static int keysHeld;
    private static int keysPressed;
    private static boolean running;
    private static boolean inMenu = false;
    private static Sprite backgroundLayer;
    private static boolean paintPending;
    static boolean soundEnabled;
    private static int[] cacheData;
    /**
     * Raised by one each tick unless debugMode2 is set, and lowered instead in gameMode 29 while
     * pendingCost is not -1; drawFade turns it into the overlay alpha.
     */
    static int elapsedFrames;
    static int cameraX5;
    static int pendingCount;
    static boolean vibrationEnabled;
    /**
     * Set to the negated camera tile position, with scrollY offset by 18; during defeatPending the
     * portrait offset is also subtracted.
     */
    static int scrollX;
    static int scrollY;
    private static int menuCursor;
    private static int animStep = 0;
    private static int menuOffset;
    /**
     * Zero means the menu idle timer is not armed; update only fires the timeout when this is
     * positive.
     */
    private static long lastInputTime = 0L;
    private static boolean firstRun = false;
    public static boolean debugMode2 = false;
    private static boolean isLoading = false;
    static Graphics screenGraphics = null;
    private static boolean busy = false;
    private static long currentTime;
    static long animFrame = 0L;
    private static long frameTime = 0L;
    /**
     * Advances by 125 per tick while neither defeatPending nor confirmPending is set, and the
     * day/night phase is derived from it.
     */
    private static long elapsed = 0L;
    private static int textScroll;
    private static String errorMessage;
    private static int messageIndex;
    static boolean centerCamera = false;
    /**
     * Stays at -1 during the day; at night it holds a ramp value from 0 to 3 that rises and then
     * falls.
     */
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsBottom;
    private static int cellHeight;
    private static Graphics miniMapGraphics;
    private static int miniScale;
    private static int[] tileX;
    private static int[] tileY;
    private static int[] tileColors;
    private static byte language;
    private static int[] colorTable;
    private static int gameState;
    private static String titleText;
    private static int[] keyCodes;
    private static int[] endCardX;
    private static int[] initialSnapshot;
    private static int[] endCardY;
    private static int[] menuLayout;
    private static int[] fieldLayoutH;
    private static int[] layoutTower;
    private static int[] currentLayout;
    static boolean demoMode;
    static short[][] doorFrames;
    private static String[] labels;
    private static boolean[] flagTable;
    static Actor player;
    static byte difficulty2;
    private static int bonus;
    static int attackMode;
    static boolean allowDialog;
    static boolean menuOpen;
    static boolean gameOver2;
    static boolean gameOver3;
    private static boolean wasFocused;
    static String currentText;
    public static int dirtyFlags;
    private static short[] priceTable2;
    static byte[] enemyFlags;
    private static byte[] cursorFlags;
    static int selectedIndex;
    static int gameMode;
    private static int pendingKey;
    private static int bonusCoins;
    static boolean confirmPending;
    static boolean arenaMode;
    static boolean defeatPending;
    /**
     * Counted down by 125 per tick in the mission checks, and exitLevel is called once it reaches
     * zero or below.
     */
    private static int fadeTimer;
    private static int bonusTimer;
    private static String dialogText2;
    private static int defaultMessageId;
    static Actor selectedActor;
    static int targetId;
    static int actorCount;
    static Actor[] actors;
    private static String dialogText3;
    private static int actionState;
    private static int animDelay;
    static int pendingCost;
    private static byte[] initialStats;
    private static byte[] eventFlags;
    static int viewRange;
    static int targetRow;
    /**
     * Together with the five fields that follow, describes the circle found when an escort target
     * is chosen: its centre, its radius, the start index, and a step of +10 or -10.
     */
    private static int rewardBaseX;
    private static int rewardBaseY;
    private static int rewardVelocity;
    private static int rewardPhase;
    private static int rewardEnd;
    private static int rewardStep;
    private static Actor escortTarget;
    static Actor hoverSprite;
    private static int portraitX;
    private static int portraitY;
    private static int prevY;
    /**
     * Height of the free-view camera above its ground position; it is subtracted from viewPxY to
     * get portraitY.
     */
    private static int liftHeight;
    private static int viewPxX;
    private static int viewPxY;
    private static int viewPxW;
    private static int viewPxH;
    /**
     * Derived each defeat tick from the player's velocity and used to pan the free view by 125
     * units per unit of move.
     */
    private static int moveX;
    private static int moveY;
    private static byte frameA;
    private static byte frameB;
    private static byte coinsDisplay;
    private static short spawnParamA;
    private static short respawnThreshold;
    /**
     * Counts the consecutive defeat-mode ticks with any key held; it resets to zero when all keys
     * are released, and it sets the walk speed.
     */
    private static int holdFrames;
    static Actor[] spriteLists;
    /**
     * spawnTimer, planTimer and spawnBudget all lose 125 per tick and are refilled when they cross
     * their thresholds.
     */
    private static int spawnTimer;
    private static int planTimer;
    private static int spawnBudget;
    private static int hitCount;
    static int scrollMode;
    private static byte[] spawnData;
    private static Sprite activeLayer;
    private static byte[] menuBitmap;
    private static byte[] tileBitmap;
    private static Graphics backBuffer2;
    private static int cachedX;
    private static int cachedY;
    private static int loadStage;
    private static int[] paletteColors;
    private static int camTileX;
    private static int camTileY;
    /**
     * World and camera positions carry 8 fractional bits: camTileX and camTileY are worldX and
     * worldY shifted right by 8.
     */
    static int worldX;
    static int worldY;
    static int playerWorldX;
    static int playerWorldY;
    private static int shakeX;
    private static int shakeY;
    /**
     * Camera follow mode: 2 eases in and then turns into 3 once the shake step reaches zero, and 0
     * turns on the player-window check.
     */
    private static byte orientation;
    static Actor actor;
    private static int frameIndex;
    private static int screenId;

    private static void update() {
        // Set at the start of every tick; demoMode is cleared the same way.
        isLoading = true;
        demoMode = false;
        if (inMenu && actionState == 0) {
            // The first idle tick in the menu arms the timer and then falls through to a full
            // update; every later tick in the menu returns early at the end of this block.
            if (animStep == 0) {
                animStep = -1;
                lastInputTime = System.currentTimeMillis();
            } else if (animStep == -1) {
                // If the clock reads earlier than the stored time, the stored time is pulled back
                // so that the difference never goes negative and never fires too early.
                if (currentTime < lastInputTime) {
                    lastInputTime = currentTime;
                }

                // After 10 seconds without input, leave the menu.
                if (currentTime - lastInputTime >= 10000 && lastInputTime > 0L) {
                    clearMessages();
                    // A pending key leads to the tower layout in mode 3; otherwise the state is
                    // reset and the initial snapshot layout is shown in mode 4.
                    if (pendingKey != -1) {
                        setLayout(layoutTower, fieldLayoutH);
                        setMode(3);
                    } else {
                        resetState();
                        currentLayout = initialSnapshot;
                        setMode(4);
                    }
                    // Disarming the timer keeps the timeout from firing again on the next tick.
                    lastInputTime = 0L;

                }
                return;
            }

        }

        // The night phase alternates with the day phase as elapsed time advances.
        int temp_x5 = (int) (elapsed / 120000L) & 1;
        if (flagTable[5]) {
            temp_x5 = 1;
        }
        if (temp_x5 == 0) {
            // Setting the cached position to -1 forces the camera branch below to move and redraw
            // on the next check.
            if (centerCamera) {
                cachedX = -1;
                cachedY = -1;
            }
            Sprite.nightMode = false;
            centerCamera = false;
            boundsLeft = -1;
        } else {
            // Runs only on the first night tick (centerCamera still false) and only when
            // difficulty2 is not 1: it awards (bonus + bonusCoins) * 50, so 3 + 1 gives 200, plus
            // priceTable2 entries 1, 4, 7, 10 and 13 for each slot whose two flag tests pass.
            if (!centerCamera && difficulty2 != 1) {
                addScore(((bonus + bonusCoins) * 50));
                for (int i = 3; i <= 7; ++i) {
                    if ((selectedIndex >= 0 && eventFlags[i] == 1 || initialStats[i] == 1) && (selectedIndex >= 0 && cursorFlags[i - 3] == 1 || enemyFlags[i - 3] == 1))
                        addScore(priceTable2[(i - 3) * 3 + 1]);

                }

                dirtyFlags |= 0x431;
            }
            if (!centerCamera) {
                cachedX = -1;
                cachedY = -1;
            }
            Sprite.nightMode = true;
            centerCamera = true;
            // Seconds modulo 120 are divided by 15 to give 0 to 7, and values of 4 or more fold
            // back: 70 s gives 4, which becomes 3, and 119 s gives 7, which becomes 0, so the
            // sequence runs 0,1,2,3,3,2,1,0.
            int temp = (int) (elapsed / 1000L % 120L);
            if ((boundsLeft = temp / 15) >= 4) {
                boundsLeft = 8 - boundsLeft - 1;
            }
        }
        if (centerCamera) {
            activeLayer.setPalette(1);
        } else {
            activeLayer.setPalette(0);
        }

        // In debugMode2 these counters stop, which also stops the fade driven by elapsedFrames.
        if (!debugMode2) {
            if (gameMode == 29 && pendingCost != -1) {
                elapsedFrames -= 1;
            } else {
                elapsedFrames += 1;
            }
            ++pendingCount;
            ++cameraX5;
        }
        if (firstRun) {
            resetKeys();
        }
        if (wasFocused) {
            return;
        }
        saveSlotTypes();
        if (!defeatPending) {
            if (!debugMode2) {
                // Ease the camera toward the player's position.
                if (Math.abs(worldX - playerWorldX) < 768 && Math.abs(worldY - playerWorldY) < 768) {
                    // Within 768 units (three whole units after >> 8) on both axes the camera
                    // stops moving; camTileX and camTileY are not recomputed here, so the last
                    // tile position stays in use.
                    shakeX = 0;
                    shakeY = 0;
                    renderMap();
                    if (orientation == 2) {
                        orientation = 3;
                    }
                } else if (orientation != 0 || (player.flags & 8) != 0 || player.vx != 0 || player.vy != 0 || (actor.flags & 3) == 3 || cachedX == -1 || cachedY == -1) {
                    // The old position is kept so that the player-window check below can undo this
                    // tick's move.
                    int temp1_z = worldX;
                    int temp1_z2 = worldY;
                    if (orientation == 2) {
                        if (selectedIndex == 0) {
                            // Blends one tenth of the player position with the camera: a camera at
                            // 0 and a player at 2000 gives (4000 + 0) / 20 = 200.
                            worldX = (playerWorldX * 2 + worldX * 18) / 20;
                            worldY = (playerWorldY * 2 + worldY * 18) / 20;
                        } else {
                            worldX += shakeX * 125;
                            worldY += shakeY * 125;
                            // When one more step would reach or pass the target, the step shrinks
                            // to the remaining distance / 250, which covers half of it: 500 left
                            // gives shakeX 2, a step of 250.
                            if (shakeX != 0 && Math.abs(worldX - playerWorldX) <= Math.abs(shakeX * 125)) {
                                shakeX = (playerWorldX - worldX) / 250;
                            }
                            if (shakeY != 0 && Math.abs(worldY - playerWorldY) <= Math.abs(shakeY * 125)) {
                                shakeY = (playerWorldY - worldY) / 250;
                            }
                        }
                        if (shakeX == 0 && shakeY == 0) {
                            orientation = 3;
                        }
                    } else {
                        worldX += shakeX * 125;
                        worldY += shakeY * 125;
                        // Closes 125/900 (about 14%) of the remaining gap per tick: a gap of 900
                        // moves 125.
                        worldX += (playerWorldX - worldX) * 125 / 900;
                        worldY += (playerWorldY - worldY) * 125 / 900;
                    }
                    // Clamps the camera to 0..1380096 horizontally and 0..830208 vertically, that
                    // is tiles 0..5391 and 0..3243.
                    worldX = 0 > worldX ? 0 : worldX;
                    worldY = 0 > worldY ? 0 : worldY;
                    worldX = worldX > 1380096 ? 1380096 : worldX;
                    worldY = worldY > 830208 ? 830208 : worldY;
                    // Works out to: the move is undone when getX leaves worldX..worldX+61440 or
                    // getY leaves worldY..worldY+70656, but only while the player is inside
                    // 0..5632 or 0..3520 on that axis.
                    if (orientation == 0 && allowDialog && (Math.abs(worldX - player.getX() + 30720) > 30720 && player.getX() > 0 && player.getX() < 5632 || Math.abs(worldY - player.getY() + 35328) > 35328 && player.getY() > 0 && player.getY() < 3520)) {
                        shakeX = 0;
                        shakeY = 0;
                        worldX = temp1_z;
                        worldY = temp1_z2;
                    }
                    camTileX = worldX >> 8;
                    camTileY = worldY >> 8;
                    renderMap();
                }
            }
            scrollX = -camTileX;
            scrollY = -camTileY + 18;
        } else {
            scrollX = -(camTileX + portraitX);
            scrollY = -(camTileY + portraitY);
            // The free view pans with the player's movement and is kept inside 0..122880 minus
            // twice the view width, and 0..141312 minus twice the view height.
            viewPxX += moveX * 125;
            viewPxY += moveY * 125;
            if (viewPxX < 0) {
                viewPxX = 0;
            } else if (viewPxX + (viewPxW << 1) >= 122880) {
                viewPxX = 122880 - (viewPxW << 1) - 1;
            }
            if (viewPxY < 0) {
                viewPxY = 0;
            } else if (viewPxY + (viewPxH << 1) >= 141312) {
                viewPxY = 141312 - (viewPxH << 1) - 1;
            }
            // prevY works as a vertical velocity that loses 11 per tick; below a height of 8448 it
            // also loses 2/5 of itself, so 50 becomes 30; a negative height that is left over is
            // snapped to rest.
            if (prevY > 0 || liftHeight > 0) {
                liftHeight += prevY * 125;
                prevY -= 11;
                if (liftHeight < 8448) {
                    prevY -= (prevY << 1) / 5;
                }
            } else if (liftHeight < 0) {
                liftHeight = 0;
                prevY = 0;
            }
            // Two lookups at different rates per frame (10 and 15) add a small drift to the view
            // each tick; it is halved again while the player steers.
            int compassDirA = lookup((int) (animFrame & 0xFFFFL) * 10) / 2;
            int compassDirB = lookup(64 - (int) (animFrame & 0xFFFFL) * 15) / 2;
            if (moveX != 0 || moveY != 0) {
                compassDirA /= 2;
                compassDirB /= 2;
            }
            viewPxX += compassDirA;
            viewPxY += compassDirB;
            portraitX = viewPxX >> 8;
            // liftHeight is subtracted before the shift, so a raised camera moves the portrait up.
            portraitY = viewPxY - liftHeight >> 8;
        }
        if ((spawnTimer -= 125) <= 0) {
            int spawned = 0;
            // hit runs each time spawnTimer reaches zero or below, and the timer is then refilled
            // to 100 plus randomInRange(0, 100).
            hit();
            spawnTimer = 100 + randomInRange(0, 100);
        }
        if ((planTimer -= 125) <= 0) {
            int i2;
            // Calls planAttack up to three times and stops at the first false; the timer is
            // refilled only if a call failed, so three successes mean another try on the next
            // tick.
            for (i2 = 0; i2 < 3 && planAttack(); i2++)
                ;
            if (i2 < 3) {
                planTimer = 100 + randomInRange(0, 100);
            }
        }
        // The budget swings between plus and minus spawnData[attackMode] * 1000: with a value of
        // 2, once it drops below -2000 it jumps to 2000.
        if ((spawnBudget -= 125) < (-(spawnData[attackMode] * 1000))) {
            spawnBudget = spawnData[attackMode] * 1000;
        }
        Actor.updateAll();
        // At difficulty 0, every actor that targets the player with attrs[6] equal to 8 is given
        // behavior 3 again after the update.
        if (actorCount > 0 && difficulty2 == 0) {
            for (int i = 0; i < actorCount; ++i) {
                if (actors[i].target == player && actors[i].attrs[6] == 8) {
                    actors[i].setBehavior((byte) 3, player);
                }
            }
        }

        // The label lets the fade-out exit skip every remaining mission check for this tick.
        missionChecks: {
            if (selectedIndex >= 0 && actionState == 0 && selectedIndex != 1001) {
                if (fadeTimer > 0) {
                    if (!defeatPending || dialogText3 == "")
                        fadeTimer -= 125;
                    if (fadeTimer <= 0) {
                        // The animDelay value chosen before exitLevel differs by mode: 383 here,
                        // 137 and 382 elsewhere in update.
                        if (gameMode == 37) {
                            animDelay = 383;
                        }
                        exitLevel();
                        break missionChecks;
                    }
                }

                // Once hitCount is positive and scrollMode has reached it, the level ends instead
                // of running the mission checks.
                if (hitCount <= 0 || scrollMode < hitCount) {
                    if (hoverSprite != null) {
                        Actor sprite = spriteLists[2];

                        // Pick a nearby escortable actor and compute the arc that leads to it.
                        for (; sprite != null; sprite = sprite.next) {
                            if ((sprite.flags & 0x1000000) == 0 && sprite.attrs[6] == 10) {
                                int d1;
                                if ((d1 = hoverSprite.distanceTo(sprite)) < 3437) {
                                    // The escort arc is computed only while no target is held, so
                                    // the first qualifying actor found within 3437 of hoverSprite
                                    // keeps it.
                                    if (escortTarget == null) {
                                        Actor enemy1 = sprite;
                                        int e1_px = sprite.getX();
                                        int e1_py = enemy1.getY();
                                        // The start point is the player position shifted by two
                                        // lookups indexed from attrs[1] << 4, scaled by 50
                                        // horizontally and 25 vertically.
                                        int p1_px = 50 * lookup(256 - (player.attrs[1] << 4));
                                        int p1_py = 25 * lookup(64 - (256 - (player.attrs[1] << 4)));
                                        int p1_nx = player.posX - p1_px;
                                        int p1_ny = player.posY - p1_py;
                                        escortTarget = enemy1;
                                        rewardPhase = 0;
                                        viewRange = enemy1.attrs[2];
                                        targetRow = enemy1.attrs[18];
                                        // The circle's centre is the midpoint and its radius is
                                        // half the distance: start (0,0) and target (6000,8000)
                                        // give centre (3000,4000) and radius 5000.
                                        rewardBaseX = (p1_nx + e1_px) >> 1;
                                        rewardBaseY = (p1_ny + e1_py) >> 1;
                                        int mx = Math.abs(p1_nx - e1_px);
                                        int my = Math.abs(p1_ny - e1_py);
                                        rewardVelocity = integerSqrt(mx * mx + my * my) >> 1;

                                        // Walks the 256 circle indices and keeps the first one
                                        // whose point lies within 768 of the start; if none does,
                                        // rewardPhase stays at 0.
                                        for (int i = 0; i < 256; ++i) {
                                            int x = rewardBaseX + (rewardVelocity >> 8) * lookup(i);
                                            int y = rewardBaseY + (rewardVelocity >> 8) * lookup(64 - i);
                                            if (Math.abs(p1_nx - x) < 768 && Math.abs(p1_ny - y) < 768) {
                                                rewardPhase = i;
                                                rewardEnd = i;
                                                break;
                                            }
                                        }

                                        // A start index from 64 to 192 steps the arc by +10, and
                                        // any other index steps it by -10.
                                        if (rewardEnd >= 64 && rewardEnd <= 192) {
                                            rewardStep = 10;
                                        } else {
                                            rewardStep = -10;
                                        }

                                    }

                                }

                            }
                        }

                    }

                    switch (gameMode) {
                    case 2: {
                        // Held as a long so that defaultMessageId * d2 cannot overflow an int; it
                        // is capped at 5500000, so with defaultMessageId 1000 a distance of
                        // 2750000 gives bonusTimer 500.
                        long d2 = 0L;
                        if (selectedActor != null) {
                            d2 = player.distanceTo(selectedActor);
                        }
                        dirtyFlags |= 0x20;
                        if (d2 > 5500000L) {
                            d2 = 5500000L;
                        }
                        dialogText2 = Sprite.decodeText(getBlobSegment(0, 111));
                        bonusTimer = (int) (defaultMessageId * d2 / 5500000L);
                        if (selectedActor != null && selectedActor.stats[0] > 0 && bonusTimer < defaultMessageId) {
                            if (selectedActor.attrs[0] != 6) {
                                // A damaged target (stats[0] below stats[1]) stops and drops its
                                // behavior, and one within 13750 of the player turns on the player
                                // and starts its action.
                                if (selectedActor.stats[0] < selectedActor.stats[1]) {
                                    selectedActor.speed = 0;
                                    selectedActor.resetMotion();
                                    selectedActor.attrs[6] = 0;
                                    selectedActor.setBehavior((byte) 0, null);
                                } else if (d2 <= 13750L) {
                                    if (selectedActor.attrs[6] != 5 && (selectedActor.flags & 0x400) == 0) {
                                        selectedActor.attrs[6] = 8;
                                        selectedActor.attrs[2] = -1;
                                        selectedActor.speed = 0;
                                        selectedActor.resetMotion();
                                        selectedActor.target = player;
                                        selectedActor.setEnabled(false);
                                        selectedActor.beginAction();
                                    }
                                } else if (selectedActor.attrs[2] == -1) {
                                    if (viewRange == -1) {
                                        selectedActor.attrs[6] = 7;
                                    } else {
                                        selectedActor.attrs[2] = (byte) viewRange;
                                        selectedActor.attrs[18] = (byte) targetRow;
                                        selectedActor.resumeRoute();
                                    }
                                } else {
                                    viewRange = selectedActor.attrs[2];
                                    targetRow = selectedActor.attrs[18];
                                }
                            }
                            // A type-6 target at half health or below hands over to the actor
                            // findSprite returns for targetId; if there is none, the level ends.
                            if (selectedActor.attrs[0] == 6 && selectedActor.stats[0] <= selectedActor.stats[1] >> 1) {
                                selectedActor.flags &= ~0x800;
                                Actor sa = findSprite(2, -1, targetId);
                                if (sa == null) {
                                    exitLevel();
                                    break;
                                }
                                sa.trigger(1794, selectedActor);
                                sa.attrs[2] = -1;
                                viewRange = -1;
                                targetRow = -1;
                                selectedActor.attrs[0] = 5;
                                selectedActor.attrs[6] = 0;
                                selectedActor = sa;
                            }
                            break;
                        }
                        // Reaching the distance cap, or losing the target, ends the level; only
                        // the cap sets animDelay 137.
                        if (bonusTimer >= defaultMessageId) {
                            animDelay = 137;
                        }
                        exitLevel();
                        break;
                    }
                    case 3:
                        // The countdown fires once: after the impulse and trigger it is set to -1
                        // so that the condition cannot pass again, unless the player's death has
                        // ended the level first.
                        if (bonusTimer > 0 && (bonusTimer -= 125) <= 0) {
                            if (selectedActor != null) {
                                applyImpulse(selectedActor.posX, selectedActor.posY, 100, 55000, null);
                                selectedActor.trigger(7, null);
                            }
                            if (player.stats[0] <= 0) {
                                exitLevel();
                                break;
                            }
                            bonusTimer = -1;
                            runScript();
                        }
                        break;
                    case 7:
                        if (gameState == 4 || gameState == 1) {
                            exitLevel();
                        }
                        break;
                    case 8:
                    case 9:
                        updateCamera();
                        break;
                    case 13: {
                        int d2 = player.distanceTo(selectedActor);
                        dirtyFlags |= 0x20;
                        // The capture radius depends on the target's facing: attrs[1] >> 2 of 0 or
                        // 2 gives 19800, and any other value gives 11137.
                        int rad2 = 11137;
                        if (selectedActor.attrs[1] >> 2 == 0 || selectedActor.attrs[1] >> 2 == 2) {
                            rad2 = 19800;
                        }
                        if (d2 < rad2) {
                            bonusTimer -= 125;
                            dialogText2 = Sprite.decodeText(getBlobSegment(0, 109));
                        } else if (d2 < 85937) {
                            // In the middle band the value moves 62 toward half of
                            // defaultMessageId and then stops within 62 of it: with 1000 and 538,
                            // neither branch applies.
                            if (bonusTimer - 62 > defaultMessageId / 2) {
                                bonusTimer -= 62;
                            } else if (bonusTimer + 62 < defaultMessageId / 2) {
                                bonusTimer += 62;
                            }
                            dialogText2 = Sprite.decodeText(getBlobSegment(0, 108));
                        } else if (dialogText2 != null && dialogText2.compareTo(Sprite.decodeText(getBlobSegment(0, 112))) != 0) {
                            // Far away the value grows by 31 per tick, capped at defaultMessageId;
                            // hitting the cap exactly ends the level below.
                            bonusTimer = (bonusTimer += 31) > defaultMessageId ? defaultMessageId : bonusTimer;
                            dialogText2 = Sprite.decodeText(getBlobSegment(0, 110));
                        }
                        if (bonusTimer <= 0 || bonusTimer == defaultMessageId || (player.flags & 0x200000) != 0 && (selectedActor.flags & 0x200000) != 0) {
                            exitLevel();
                        }
                        break;
                    }
                    default:
                        break;
                    }
                } else {
                    exitLevel();
                }
            }
        }

        if (defeatPending) {
            // The player's timer advances while gameOver2 is set or while it is still below
            // respawnThreshold.
            if (gameOver2 || player.timer < respawnThreshold) {
                player.timer += 125;
            }
            int talking = -1;
            // The first mask that matches wins, so a diagonal held together with an up or down key
            // yields direction 0 or 8.
            if ((keysHeld & 0x2040) != 0) {
                talking = 0;
            } else if ((keysHeld & 0x1010) != 0) {
                talking = 8;
            } else if ((keysHeld & 0x404) != 0) {
                talking = 4;
            } else if ((keysHeld & 0x900) != 0) {
                talking = 12;
            } else if ((keysHeld & 8) != 0) {
                talking = 2;
            } else if ((keysHeld & 2) != 0) {
                talking = 6;
            } else if ((keysHeld & 0x80) != 0) {
                talking = 10;
            } else if ((keysHeld & 0x200) != 0) {
                talking = 14;
            }
            if (keysHeld != 0) {
                ++holdFrames;
            } else {
                holdFrames = 0;
            }
            // Speed ramps up as stats[5] * holdFrames / 4: with stats[5] at 400, the first tick
            // gives 100 and the cap of 400 is reached at holdFrames 4.
            int walk = 2 * player.stats[5] * holdFrames * 125 / 1000;
            if (walk > player.stats[5]) {
                walk = player.stats[5];
            }
            if (talking >= 0) {
                player.setDirection(talking);
                player.speed = walk;
                player.vx += (Actor.directionVectors[player.attrs[1] << 1] * (player.speed / 100) / 3);
                player.vy += (Actor.directionVectors[(player.attrs[1] << 1) + 1] * (player.speed / 100) / 3);
            }
            // Multiplying before dividing keeps the precision of the 3/4 damping: a velocity of
            // 1000 becomes 750 each tick.
            player.vx *= 3;
            player.vy *= 3;
            player.vx /= 4;
            player.vy /= 4;
            moveX = (player.vx >> 8) * 22 / 16;
            moveY = (player.vy >> 8) * 22 / 16;
            // After the timer passes spawnParamA, one coin is spent to restore frameA; with no
            // coins left, the level ends with animDelay 382.
            if (gameOver2 && player.timer > spawnParamA) {
                gameOver2 = false;
                if (coinsDisplay == 0) {
                    animDelay = 382;
                    exitLevel();
                } else if (coinsDisplay > 0) {
                    --coinsDisplay;
                    frameA = frameB;
                }
                dirtyFlags |= 4;
            }
            if (checkCompletion()) {
            }
        } else {
            // In normal play the player steps and then collides against list 0; the free-view
            // branch above replaces both.
            updateGame();
            player.step();
            player.collide(spriteLists[0], true, false);
        }
        // Units, missiles and the clocks below advance only on screen 5.
        if (screenId != 5) {
            return;
        }
        updateUnits();
        moveMissiles();
        if (!defeatPending && !confirmPending) {
            refreshStats();
            if (selectedIndex < 0) {
                frameTime += 125L;
            }
            elapsed += 125L;
            // animStep counts down only while positive, so the -1 menu idle marker is left alone.
            if (animStep > 0) {
                --animStep;
            }
        }

        if ((keysPressed & 0x408000) != 0 || busy) {
            // The end-card layout opens only when nothing else holds the screen: no confirm, no
            // action, no menu and no game-over flag.
            if (!confirmPending && actionState == 0 && dialogText3 == "" && (gameMode != 37 || pendingCost != 1) && !menuOpen && !gameOver3 && !inMenu) {
                stopPlayer(0xFF);
                setLayout(endCardX, endCardY);
                setMode(3);
            }

        }

    }

    /**
     * Darkens the viewport with black at alpha 255 - elapsedFrames * 10: 0 gives 255, 25 gives 5,
     * and from 26 on the alpha is zero or less, so the fade ends and firstRun is cleared. In arena
     * mode the overlay is skipped entirely.
     */
    private static void drawFade() {
        int currentFade = 0;
        if (arenaMode) {
            firstRun = false;
            return;
        }
        // Counting elapsedFrames down in gameMode 29 stops once it reaches zero here, where
        // pendingCost is cleared.
        if (pendingCost != -1 && elapsedFrames == 0) {
            pendingCost = -1;
        }
        if ((currentFade = 255 - elapsedFrames * 10) <= 0) {
            firstRun = false;
            return;
        }
        for (int i = 0; i < 240; i++) {
            // Every pixel has RGB 0 and carries only the alpha, so the buffer blends black.
            cacheData[i] = currentFade << 24;
        }
        int y1 = (0 > Sprite.viewTop) ? 0 : Sprite.viewTop;
        int x2 = (240 > 0 + Sprite.viewWidth) ? 0 + Sprite.viewWidth : 240;
        int y2 = (320 > Sprite.viewTop + Sprite.viewHeight) ? (Sprite.viewTop + Sprite.viewHeight) : 320;
        screenGraphics.setClip(0, y1, x2, y2 - y1);
        // The 240 entries, read with a scan length of 120, form a 120 by 2 strip; two strips side
        // by side cover a 240-wide band two rows tall, clipped to the visible view.
        for (int i = 0; i < 320; i += 2) {
            screenGraphics.drawRGB(cacheData, 0, 120, 0, i, 120, 2, true);
            screenGraphics.drawRGB(cacheData, 0, 120, 120, i, 120, 2, true);
        }
        // Marks everything dirty so that the next paint redraws over the overlay.
        dirtyFlags = -1;
    }

    /**
     * Builds the tile sheet one tile per call: frameIndex 0 sets the clip, the scales and a cache
     * reset; each later index draws one 32x32 tile of 1024 bytes; the first index past the last
     * tile switches to mode 13.
     */
    private static void drawTile() {
        int row = 0;
        int sx = 0;
        int sy = 0;
        if (frameIndex == 0) {
            backBuffer2.setClip(0, 0, 264, 308);
            loadStage = 22;
            // Horizontal and vertical scales out of 256: 180 shrinks 32 pixels to about 22, and
            // 232 shrinks them to about 29.
            boundsBottom = 180;
            cellHeight = 232;
            if (boundsBottom > 256)
                boundsBottom = 256;
            if (cellHeight > 256)
                cellHeight = 256;
            cachedX = -1;
            cachedY = -1;
        } else if (frameIndex <= tileBitmap.length / 1024) {
            // Tiles sit eight to a row on a 32-pixel grid: frameIndex 10 gives row 1, so sx is 32
            // and sy is 32.
            row = (frameIndex - 1) % 8;
            sx = row << 5;
            sy = (((frameIndex - 1) / 8) << 5);
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 32; y++) {
                    int color = 0;
                    // The byte is read at x + y * 32 inside the tile's block; the value 255 means
                    // palette entry 2 with no lookup.
                    if (((color = tileBitmap[((frameIndex - 1) << 10) + x + (y << 5)]) & 0xFF) == 255) {
                        backBuffer2.setColor(paletteColors[2]);
                    } else {
                        // Each byte of the bitmap packs four 2-bit palette indices.
                        int pix = menuBitmap[(color & 0xFF) / 4];
                        // The shift is (3 - index & 3) * 2, so the lowest index reads the top two
                        // bits: colour 9 reads menuBitmap[2] shifted by 4.
                        pix = pix >> (3 - ((color & 0xFF) & 3) << 1);

                        backBuffer2.setColor(paletteColors[pix & 3]);
                    }
                    backBuffer2.fillRect(sx + x * boundsBottom / 256, sy + y * cellHeight / 256, 1, 1);
                }
            }
        } else {
            setMode(13);
        }
    }

    /**
     * Fills minimap cells for columns x to w-1 and rows y to h-1, taking each colour from the tile
     * type at (cell * miniScale) << 8. Coordinates wrap into a 48 by 48 ring, so a column of -1
     * lands at 47 and a scrolling map only needs its new edges drawn.
     */
    private static void drawGrid(int x, int y, int w, int h) {
        // An empty span returns at once; a start beyond its end also draws nothing, because the
        // loops never run.
        if (x == w || y == h) {
            return;
        }

        for (int xx = x; xx < w; xx++) {
            int smX = xx % 48;
            // The Java remainder of a negative number is negative, so 48 is added to keep the cell
            // inside 0 to 47.
            if (smX < 0) {
                smX += 48;
            }
            for (int yy = y; yy < h; yy++) {
                int c = getTileType(xx * miniScale << 8, yy * miniScale << 8);

                int smY = yy % 48;
                if (smY < 0) {
                    smY += 48;
                }
                miniMapGraphics.setColor(paletteColors[c]);
                miniMapGraphics.fillRect(smX, smY, 1, 1);
            }
        }
    }
}
