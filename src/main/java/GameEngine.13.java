/*
 * Runs the per-tick update of the player and the world: it clamps the player's position, loads map
 * blocks that come into view, drains or raises a wanted level, and then branches on whether the
 * player is on foot, driving, or dead or arrested. Every piece of state is a static field shared
 * between the methods. tick reads input bits held in flags, currentKeys and the touch coordinates,
 * and it sets bits in dirtyFlags to mark HUD parts for redraw. handleKeyPress adds crime points
 * that the decay loop in tick later drains. The position clamp at the start of tick runs before
 * refreshCellCache, so the map lookups always get in-range coordinates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds all game state in static fields and drives it from tick. Positions are fixed-point values
 * whose whole part is obtained by shifting right by 8.
 */
public final class GameEngine extends Canvas implements EngineConstants, Runnable {
    private static int[] gridValues;
    /**
     * Compared with 1 in tick: in that mode, sound 1 is stopped whenever the player is on foot.
     */
    private static int soundMode;
    private static byte[] timingTable = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 60, 55, 60, 60, 60, 60,
            90, 90, 90, 90, 90, 90, 90};
    private static boolean stateLocked = false;
    /**
     * Input bits that tick tests for held controls, such as steering, braking and the held check
     * before a weapon action. flags is tested separately, for instance for confirm (bit 1) and for
     * drift starts.
     */
    private static int currentKeys;
    private static int flags;
    private static int viewMode;
    /**
     * touchX and touchY equal -1 when there is no touch. Any other value counts as input when
     * releasing a grab or skipping the death delay.
     */
    private static int touchX;
    private static int touchY;
    private static boolean inMenu = false;
    private static SpriteSheet activeSprite;
    private static Manager manager;
    static boolean policeWatching;
    static SpriteSheet[] sprites = new SpriteSheet[31];
    /**
     * Compared against 80, 30 and 1 in the death branch of tick to decide when respawn may happen.
     */
    static int deathTimer;
    static int actionCounter;
    /**
     * Reverse turning starts only once this reaches 10. It is reset to 0 each time a new reverse
     * direction is recorded.
     */
    static int reverseTimer;
    static boolean hudDirty;
    static int frameSkip;
    /**
     * tickTime is copied into lastTurnTime whenever the on-foot input direction changes.
     */
    private static long lastTickTime = 0L;
    static Graphics screenGraphics = null;
    private static long tickTime;
    /**
     * Tested with a mask of 0x1f, so the zone check in tick runs on one frame out of every 32.
     */
    static long frameCounter = 0L;
    private static String midletVersionKey = "MIDlet-Version";
    private static boolean exitRequested = false;
    private static boolean backgrounded = false;
    private static boolean confirmPending = false;
    private static int highlightIndex = -1;
    static int hintState;
    private static boolean actionQueued = false;
    private static int[] bobOffsets = {-6, 0, 10, 10, 15, 10, 10, 0, -5, -9, -17, -21, -17, -16, -18, -10};
    private static int dialogTimer;
    private static int[] genericMenuLabels;
    private static int[] genericMenuActions;
    private static int[] serviceMenuLabels;
    private static int[] serviceMenuActions;
    private static int[] escortMenuLabels;
    private static int[] escortMenuActions;
    private static int[] vehicleMenuLabels;
    private static int[] vehicleMenuActions;
    private static int[] purchaseMenuLabels;
    private static int[] purchaseMenuActions;
    private static int[] ownedMenuLabels;
    private static int[] ownedMenuActions;
    private static int[] unaffordableMenuLabels;
    private static int[] unaffordableMenuActions;
    private static int[] specialMenuLabels;
    static int[][] tileLayers;
    static byte[][] rawData;
    private static byte[] headerBytes;
    private static String[] labels;
    private static boolean[] featureFlags;
    static Actor player;
    private static byte respawnX;
    private static byte respawnY;
    private static boolean autoSave;
    /**
     * Indexed as [difficulty][weapon]. The upper 16 bits are a count that charging uses up one
     * unit (65536) at a time. The low 16 bits hold the current charge amount.
     */
    static int[][] levelFlags;
    static short health;
    static byte difficulty;
    static int grabTimer;
    static Actor lockedTarget;
    static Actor nearbyActor;
    static Actor nearbyVehicle;
    static boolean autoMove;
    /**
     * A value of -1 means no interaction point. Values 1 and 2 open the service menu, 3 to 7 a
     * property menu, 8 the special menu, 9 and 10 start scripts, and any other value opens the
     * generic menu.
     */
    static int interactionType;
    static int interactionIndex;
    static int interactionX;
    static int interactionY;
    /**
     * Ranges from 0 to 5. It is indexed into wantedThresholds and wantedIcons. handleKeyPress can
     * raise it, and the decay loop in tick lowers it.
     */
    static int wantedLevel;
    private static int wantedPoints;
    /**
     * Decay accumulator for the wanted level. Each tick without police watching adds 125, and
     * every 200 removes one wanted point. A crime sets it to -2000, which delays decay by 16
     * ticks.
     */
    private static int counter;
    /**
     * Indexed by difficulty. It is added to bonusMoney when checking whether a property is
     * affordable.
     */
    private static int[] money;
    static boolean onFoot;
    static boolean playerDead;
    static boolean charging;
    static boolean actionActive;
    static boolean playerArrested;
    private static byte controlScheme;
    private static int currentCell;
    private static int zoneID;
    private static long lastTurnTime;
    /**
     * Holds x,y pairs, one pair for each of the four screen corners, that are added to the view
     * centre in refreshCellCache.
     */
    private static int[] cornerOffsets;
    private static int[] cornerCells;
    /**
     * previousBlocks and currentBlocks hold, for each corner, the block index from the last call
     * and from this call. A difference between them triggers a block load.
     */
    private static int[] previousBlocks;
    private static int[] currentBlocks;
    private static int blockOriginX;
    private static int blockOriginY;
    /**
     * Laid out as five entries per crime type, one for each wanted level from 0 to 4, and read at
     * index type*5+wantedLevel.
     */
    private static byte[] crimeWeights;
    /**
     * Entry n is the point total needed to rise from level n. Decay drops a level while the points
     * are below the entry for the level below.
     */
    private static int[] wantedThresholds;
    private static byte[] chargeRates;
    /**
     * Per-weapon frame count at which a charge completes. chargeRates holds the charge amount
     * reached at that point.
     */
    private static short[] chargeLimits;
    private static int promptState;
    private static int promptTimer;
    public static int dirtyFlags;
    /**
     * Stored as three shorts per property. The first short times 100 is the price compared with
     * the player's money.
     */
    private static short[] propertyData;
    static byte[] propertyOwned;
    private static byte[] propertyUnlocked;
    private static Actor lastZoneActor;
    private static short[] memberStats;
    static int scriptIndex;
    /**
     * The value 37 triggers saving once no script is running. The value 0 makes a respawn restart
     * script 0 and allows game over when lives run out.
     */
    private static int missionState;
    static int objectiveType;
    private static int missionVariant;
    private static int pendingState;
    private static int goalX;
    private static int goalY;
    private static int goalWidth;
    private static int goalHeight;
    private static boolean allowOwnedEntry;
    static boolean exitLocked;
    static boolean wantedLocked;
    static Actor objectiveActor;
    private static int bonusMoney;
    private static int livesLeft;
    private static int frame;
    private static byte[] wantedIcons;
    private static int cameraX;
    private static int cameraY;
    /**
     * scrollTargetX and scrollTargetY are fixed-point view positions. Lock-on framing sets them
     * directly and zeroes the scroll velocity.
     */
    static int scrollTargetX;
    static int scrollTargetY;
    private static int scrollVelocityX;
    private static int scrollVelocityY;
    private static int gameState;

    // Tracks the map blocks under the four screen corners and loads any that became visible.
    private static void refreshCellCache() {
        // Snaps the block origin down to a multiple of 704 whole units. For example, 1500 becomes
        // 1408.
        currentCell = cellIndex(player.posX, player.posY);
        blockOriginX = (player.posX >> 8) / 704 * 704;
        blockOriginY = (player.posY >> 8) / 704 * 704;
        for (int corner = 0; corner < 4; corner++) {
            // The view centre is the camera plus 120 and 127 whole units. The same offsets, 30720
            // and 32512 in fixed point, appear in the lock-on framing in tick.
            int cornerX = (cameraX + 120 << 8) + (cornerOffsets[corner << 1] << 8);
            int cornerY = (cameraY + 127 << 8) + (cornerOffsets[(corner << 1) + 1] << 8);
            int lowX;
            // Clamps each corner to the range 256 to 1441536 in x and 256 to 900864 in y, so a
            // corner beyond the map edge reads the edge cell.
            int clampedX = (lowX = 256 > cornerX ? 256 : cornerX) > 1441536 ? 1441536 : lowX;
            int lowY;
            int clampedY = (lowY = 256 > cornerY ? 256 : cornerY) > 900864 ? 900864 : lowY;
            cornerCells[corner] = cellIndex(clampedX, clampedY);
            previousBlocks[corner] = currentBlocks[corner];
            currentBlocks[corner] = blockIndex(clampedX, clampedY);
            // A block is loaded only when it is new to this corner and no other corner's previous
            // or current entry already names it. This way, a block that two corners move into is
            // not loaded twice.
            if (previousBlocks[corner] != currentBlocks[corner]) {
                int alreadyLoaded = 0;
                for (int other = 0; alreadyLoaded == 0 && other < 4; other++) {
                    if (previousBlocks[other] == currentBlocks[corner] || other != corner && currentBlocks[other] == currentBlocks[corner]) {
                        alreadyLoaded = 1;
                    }
                }
                if (alreadyLoaded == 0) {
                    loadBlock(cornerCells[corner], currentBlocks[corner]);
                }
            }
        }
    }

    /**
     * Advances the game by one tick. It returns early when the game is suspended, when the player
     * is on foot and gameState is not 5, and after a respawn. The shared camera, zone and death
     * checks run only on the remaining paths.
     */
    private static void tick() {
        // The clamp keeps the position at least 1 and at most the same upper bounds that
        // refreshCellCache uses, before any cell lookup.
        player.posX = 1 > player.posX ? 1 : player.posX;
        player.posX = player.posX > 1441536 ? 1441536 : player.posX;
        player.posY = 1 > player.posY ? 1 : player.posY;
        player.posY = player.posY > 900864 ? 900864 : player.posY;
        refreshCellCache();
        // Counts the shared cooldown down by 125 per tick and stops it at 0.
        Actor.cooldownTimer = (Actor.cooldownTimer -= 125) > 0 ? Actor.cooldownTimer : 0;
        if (checkSuspended()) {
            return;
        }
        if (wantedLevel > 0) {
            // True only on the last tick before a crime delay ends, when counter is between -125
            // and -1. The HUD is marked dirty just as decay is about to resume.
            if (counter < 0 && 125 >= -counter) {
                dirtyFlags |= 0x10;
            }
            if (!policeWatching) {
                counter += 125;
                // Can remove several points in one tick. For example, a counter of 150 plus 125
                // gives 275, so one point is removed and 75 is carried over.
                while (counter >= 200) {
                    int step = 1;
                    wantedPoints--;
                    int previousLevel = wantedLevel;
                    // A single point loss can drop more than one level if the points fall below
                    // several thresholds.
                    while (wantedLevel >= 1 && wantedPoints < wantedThresholds[wantedLevel - 1]) {
                        wantedLevel--;
                    }
                    if (wantedLevel <= 0) {
                        wantedPoints = 0;
                        wantedLevel = 0;
                    }
                    if (previousLevel != wantedLevel) {
                        dirtyFlags |= 0x10;
                        if (wantedLevel != 0) {
                            showMessage(new StringBuffer().append(getText(0, 89)).append(" -").toString(), 1, true);
                        }
                    }
                    // Updates the icon after every point step, even when the level stays the same.
                    frame = wantedIcons[wantedLevel];
                    counter -= 200;
                }
            }
        }
        if (!inMenu && scriptIndex == -1 && missionState == 37) {
            // Setting inMenu stops this check from firing again on the next tick while the save is
            // pending.
            if (autoSave) {
                inMenu = true;
                pendingState = 37;
            } else {
                promptSave();
            }
        }
        // Normal play runs only when the player is alive, not arrested, and either has lives left
        // or missionState is nonzero. Otherwise control goes to the respawn branch.
        if (!playerDead && !playerArrested && (livesLeft >= 0 || missionState != 0)) {
            if (onFoot) {
                if (isPlaying(1) && soundMode == 1) {
                    stopSound(1);
                }
                // Uses a labelled block so that opening a menu, starting a grab or entering state
                // 5 skips movement with break control, while the gameState check after the block
                // still runs.
                control: {
                    if (actionActive) {
                        byte weapon = player.stateBytes[3];
                        if (charging) {
                            // Charging needs a nonzero upper count. The low bits are cleared and
                            // then either refilled pro rata or, once player.frame passes the
                            // limit, set to the full rate while one unit is taken from the count.
                            // For example, a rate of 100, a limit of 20 and frame 5 store 25.
                            if ((levelFlags[difficulty][weapon] & ~0xffff) != 0) {
                                levelFlags[difficulty][weapon] &= ~0xffff;
                                if (player.frame > chargeLimits[weapon]) {
                                    levelFlags[difficulty][weapon] -= 65536;
                                    levelFlags[difficulty][weapon] |= chargeRates[weapon];
                                    charging = false;
                                    player.frame = 0;
                                } else {
                                    levelFlags[difficulty][weapon] |= chargeRates[weapon] * player.frame / chargeLimits[weapon];
                                }
                                dirtyFlags |= 4;
                            } else {
                                charging = false;
                                player.frame = 0;
                            }
                        }
                        // Once the animation for weapon 4 finishes, the player switches to action
                        // 4, the flag is cleared, and a new actor is spawned at the player's
                        // position using sprite sheet 18.
                        if ((player.flags & 8) != 0 && weapon == 4 && player.sprite.isFinished()) {
                            player.setAction(4, null);
                            player.flags &= ~8;
                            actionCounter = 0;
                            Actor spawned;
                            (spawned = obtainSprite(0)).init((byte) 2, player.posX >> 8, player.posY >> 8, sprites[18], 0, (byte) 0, 0);
                            spawned.stateBytes[12] = 4;
                            spawned.timer = 0;
                            spawned.refresh();
                        }
                        nearbyActor = findNearestEnemy(3, 16038);
                        // Set to 1 only when the objective type is 5 or 6 and its actor is closer
                        // than 1237.
                        int nearObjective = objectiveType != 5 && objectiveType != 6 || objectiveActor == null || player.distanceTo(objectiveActor) >= 1237 ? 0 : 1;
                        // The interaction prompt appears only when the interaction point is closer
                        // than the nearest enemy. The prompt is shown once when promptState is 0,
                        // and otherwise promptTimer counts down.
                        if (interactionType != -1 && (nearbyActor == null || nearbyActor.distanceTo(player) > player.distanceToPoint(interactionX, interactionY))) {
                            if (allowOwnedEntry || (scriptIndex < 0 || propertyUnlocked[interactionIndex] != 1) && propertyOwned[interactionIndex] != 1 || interactionType <= 2 || interactionType >= 8) {
                                if (promptState == 0) {
                                    System.out.println("INTERACTION INTERACTION");
                                    showMessage(getText(0, 91), 1, true);
                                    promptTimer = 29;
                                } else {
                                    promptTimer--;
                                }
                            }
                        } else if (nearbyVehicle == null && nearObjective == 0) {
                            // When nothing is near, this looks for a script only if none is
                            // running, and starts the script it finds.
                            if (scriptIndex == -1 && (scriptIndex = findNextScript(true)) != -1) {
                                startScript();
                            }
                        } else {
                            // Objective type 5 makes the objective actor stand in for the nearby
                            // vehicle. A vehicle closer than the enemy then takes precedence,
                            // because the enemy is dropped.
                            if (objectiveType == 5) {
                                nearbyVehicle = objectiveActor;
                            }
                            if (nearbyVehicle != null && nearbyActor != null && nearbyVehicle.distanceTo(player) < nearbyActor.distanceTo(player)) {
                                nearbyActor = null;
                            }
                            if (nearbyActor == null) {
                                if (promptState == 0) {
                                    System.out.println("INTERACTION INTERACTION22222222222222");
                                    showMessage(getText(0, 91), 1, true);
                                    screenGraphics.setColor(255, 255, 255);
                                    screenGraphics.setClip(0, 0, 240, 298);
                                    screenGraphics.fillArc(115, 69, 15, 15, 0, 360);
                                    promptTimer = 29;
                                } else {
                                    promptTimer--;
                                }
                            }
                        }
                        if (nearbyActor != null) {
                            player.lookAt(nearbyActor.centerX(), nearbyActor.centerY());
                        }
                        if ((flags & 0x80000) != 0 && !charging) {
                            triggerAction(1);
                        }
                        if ((flags & 0x40000) != 0 && !charging) {
                            triggerAction(4);
                        }
                        // Starts a grab only on objective type 2, when the actor is within 1237,
                        // unobstructed, not in state 6, and has stats[0] below stats[1], and when
                        // neither side is already grabbing or flagged. Both actors get bit
                        // 0x2000000, which later tests treat as an active hold.
                        if ((flags & 0x4020) != 0) {
                            boolean obstructed;
                            if (objectiveActor != null && player.distanceTo(objectiveActor) < 1237 && !(obstructed = player.hasObstacleTo(objectiveActor.posX, objectiveActor.posY))
                                    && objectiveType == 2 && objectiveActor.stateBytes[0] != 6 && objectiveActor.stats[0] < objectiveActor.stats[1]
                                    && (player.flags & 0x2000000) == 0 && (objectiveActor.flags & 0x4000000) == 0 && (objectiveActor.flags & 0x400) == 0) {
                                grabTimer = 0;
                                player.flags |= 0x2000000;
                                objectiveActor.flags |= 0x2000000;
                                player.flags &= ~0x18;
                                player.flags |= 8;
                                player.stateBytes[3] = 1;
                                dirtyFlags |= 4;
                                break control;
                            }
                        } else if (flags != 0 || touchX != -1 || touchY != -1) {
                            player.flags &= 0xfdffffff;
                            if (lockedTarget != null && objectiveActor != null && (objectiveActor.flags & 0x2000000) != 0) {
                                objectiveActor.flags &= 0xfdffffff;
                                objectiveActor.speed = objectiveActor.stats[5];
                                objectiveActor.setState((byte) 7, player);
                            }
                        }
                        // While in mode 8 and not holding, the target is chosen again each tick
                        // within range 16637. Action 4 is triggered only while the 0x4020 keys are
                        // held and the current weapon is not already 4.
                        if ((player.flags & 8) != 0 && player.stateBytes[6] != 5 && (player.flags & 0x2000000) == 0) {
                            player.flags &= ~0x18;
                            player.flags |= 8;
                            lockedTarget = findTarget(player, 0, 16637);
                            if ((currentKeys & 0x4020) != 0 && player.stateBytes[3] != 4) {
                                player.setAction(4, lockedTarget);
                            }
                        } else if ((flags & 0x4020) != 0) {
                            player.flags &= ~0x18;
                            player.flags |= 8;
                            player.refresh();
                            attackPoint(player.posX, player.posY, 0, 16896, player);
                        }
                        // Locking onto a target that has flag 0x20 and is not in state 5 counts as
                        // crime type 11 for the wanted level.
                        if (lockedTarget != null && (player.flags & 0x2000000) == 0 && (lockedTarget.flags & 0x20) == 32 && lockedTarget.stateBytes[0] != 5) {
                            handleKeyPress(11);
                        }
                        if ((flags & 1) != 0) {
                            confirmPending = false;
                            if (objectiveType == 6 && objectiveActor != null && player.distanceTo(objectiveActor) < 1237) {
                                setMenuOptions(escortMenuLabels, escortMenuActions);
                                changeState(3);
                                break control;
                            }
                            if (interactionType >= 0) {
                                if (interactionType >= 3 && interactionType <= 7) {
                                    // The property price is propertyData[index*3] times 100
                                    // against money plus bonusMoney. For example, a stored value
                                    // of 50 needs 5000. Owned properties, or properties unlocked
                                    // while a script runs, open the owned menu only when
                                    // allowOwnedEntry is set.
                                    if (scriptIndex >= 0 && propertyUnlocked[interactionIndex] == 1 || propertyOwned[interactionIndex] == 1
                                            || propertyData[interactionIndex * 3] * 100 <= money[difficulty] + bonusMoney) {
                                        if (scriptIndex >= 0 && propertyUnlocked[interactionIndex] == 1 || propertyOwned[interactionIndex] == 1) {
                                            if (!allowOwnedEntry) {
                                                break control;
                                            }
                                            setMenuOptions(ownedMenuLabels, ownedMenuActions);
                                        } else {
                                            setMenuOptions(purchaseMenuLabels, purchaseMenuActions);
                                        }
                                    } else {
                                        setMenuOptions(unaffordableMenuLabels, unaffordableMenuActions);
                                    }
                                } else if (interactionType != 1 && interactionType != 2) {
                                    if (interactionType == 8) {
                                        setMenuOptions(specialMenuLabels, vehicleMenuActions);
                                    } else {
                                        if (interactionType == 9) {
                                            // Type 9 always runs script 38. Type 10 runs script 39
                                            // plus missionVariant. Both skip the menu.
                                            scriptIndex = 38;
                                            startScript();
                                            break control;
                                        }
                                        if (interactionType == 10) {
                                            scriptIndex = 39 + missionVariant;
                                            startScript();
                                            break control;
                                        }
                                        setMenuOptions(genericMenuLabels, genericMenuActions);
                                    }
                                } else {
                                    setMenuOptions(serviceMenuLabels, serviceMenuActions);
                                }
                                changeState(3);
                                break control;
                            }
                            if ((player.flags & 8) == 0 && (player.stateBytes[6] == 5 || player.isIdle())) {
                                // Rounds the facing down to a multiple of 4 (for example, 7
                                // becomes 4) and saves it in stateBytes[17] before entering state
                                // 5.
                                player.stateBytes[1] = (byte) (player.stateBytes[1] >> 2 << 2);
                                player.stateBytes[17] = player.stateBytes[1];
                                if (player.stateBytes[6] != 5) {
                                    player.setState((byte) 5, player.linkedActor);
                                }
                                break control;
                            }
                            if (nearbyActor != null && !player.hasObstacleTo(nearbyActor.posX, nearbyActor.posY)) {
                                // An attack move resets the weapon to 1 unless it is already in
                                // the range 1 to 3.
                                if (player.stateBytes[3] < 1 || player.stateBytes[3] >= 4) {
                                    player.stateBytes[3] = 1;
                                    dirtyFlags |= 4;
                                }
                                actionActive = false;
                                player.approach(nearbyActor);
                                lockedTarget = null;
                            } else if (nearbyVehicle != null) {
                                // Vehicles without flag 0x800 also start dialogTimer at 366 before
                                // the vehicle menu opens.
                                if ((nearbyVehicle.flags & 0x800) == 0) {
                                    dialogTimer = 366;
                                }
                                setMenuOptions(vehicleMenuLabels, vehicleMenuActions);
                                changeState(3);
                                break control;
                            }
                        }
                        // Cleared before movement, so a value of -1 means no interaction point
                        // until it is set again.
                        interactionType = -1;
                        int direction;
                        if ((direction = findDirection()) >= 0) {
                            if (direction != player.stateBytes[1]) {
                                lastTurnTime = tickTime;
                            }
                            // Turning away from a locked target releases the lock.
                            if (lockedTarget != null && !isInDirection(player, lockedTarget, direction)) {
                                lockedTarget = null;
                            }
                            player.flags &= ~0x18;
                            player.setDirection(direction);
                            player.dampen(61439);
                        } else {
                            if (player.currentMotion() != 0) {
                                updateCamera();
                                player.setMotion(0);
                            }
                            player.refresh();
                        }
                        if (lockedTarget != null && player.velX == 0 && player.velY == 0) {
                            Actor target;
                            int targetX = (target = lockedTarget).centerX();
                            int targetY = target.centerY();
                            int playerX = player.posX;
                            int playerY = player.posY;
                            // Centre the view between the player and the locked target, keeping the player on screen.
                            scrollTargetX = (targetX + playerX) / 2 - 30720;
                            scrollTargetY = (targetY + playerY) / 2 - 32512;
                            if (scrollTargetX + 61440 < playerX) {
                                scrollTargetX = playerX - 46080;
                            } else if (playerX < scrollTargetX) {
                                scrollTargetX = playerX - 15360;
                            }
                            if (scrollTargetY + 65024 < playerY) {
                                scrollTargetY = playerY - 48768;
                            } else if (playerY < scrollTargetY) {
                                scrollTargetY = playerY - 16256;
                            }
                            scrollVelocityX = 0;
                            scrollVelocityY = 0;
                        }
                        player.move();
                        applyMotion(player.stateBytes[10], player.stateBytes[9]);
                    } else if ((player.flags & 0x400) != 0) {
                        player.move();
                        applyMotion(player.stateBytes[10], player.stateBytes[9]);
                        updateCamera();
                    } else if (nearbyActor == null && player.isExitReady()) {
                        actionActive = true;
                        player.flags = 2;
                        player.refresh();
                    } else if (nearbyActor != null && (flags & 0x3ff) != 0) {
                        actionActive = true;
                        nearbyActor.setState((byte) 0, null);
                        player.flags = 2;
                        player.refresh();
                    } else {
                        player.move();
                        applyMotion(player.stateBytes[10], player.stateBytes[9]);
                        if (nearbyActor != null) {
                            player.setAction(1, nearbyActor);
                        }
                    }
                }
                // Returns early when gameState is not 5, which skips the shared camera, zone and
                // death checks below.
                if (gameState != 5) {
                    return;
                }
            } else {
                if (actionActive) {
                    // With autoMove set, the speed is pushed further in its current sign: it is
                    // dampened while reversing and boosted while going forward.
                    if (autoMove) {
                        if (player.speed < 0) {
                            player.dampen(64);
                        } else {
                            player.boost(64);
                        }
                    }
                    // The goal rectangle's width and height are in whole units and are converted
                    // to fixed point before the containment test. Reaching it sets player flag 4
                    // and runs the script.
                    if (objectiveType == 10 && (player.flags & 0x800) != 0 && player.isInside(goalX, goalY, goalX + (goalWidth << 8), goalY + (goalHeight << 8)) && isActionAllowed()) {
                        player.flags |= 4;
                        runScript();
                    }
                    if (objectiveType == 9 && (player.flags & 0x800) != 0 && isActionAllowed()) {
                        objectiveActor = null;
                        runScript();
                    }
                    nearbyActor = null;
                    if (!exitLocked && (flags & 1) != 0) {
                        confirmPending = false;
                        actionQueued = false;
                        player.setAction(2, null);
                    }
                    // A pending reverse turns the vehicle step by step until it faces the recorded
                    // direction. It then clears the request and flips the sign of the speed.
                    if (Actor.reverseDirection >= 0 && reverseTimer >= 10) {
                        if (player.stateBytes[1] != Actor.reverseDirection) {
                            player.rotate(false, player.flags);
                        } else {
                            Actor.reverseDirection = -1;
                            Actor driver = player;
                            driver.speed = -driver.speed;
                        }
                    } else if (controlScheme == 1) {
                        Actor.accelerating = false;
                        Actor.reversing = false;
                        Actor.braking = false;
                        Actor.drifting = false;
                        if ((currentKeys & 0x404) != 0) {
                            Actor.accelerating = true;
                            player.drive(1);
                        } else if ((currentKeys & 0x900) != 0) {
                            Actor.reversing = true;
                            player.drive(-1);
                        } else if ((currentKeys & 0x80000) != 0) {
                            Actor.braking = true;
                            player.drive(-1);
                            if (player.speed <= 0) {
                                player.stateBytes[19] = 0;
                                player.speed = 0;
                            }
                        }
                        if ((currentKeys & 0x2040) != 0 && (currentKeys & 0x1010) == 0) {
                            // Drifting requires the steering bit to be newly set in flags, the
                            // speed to be forward, and the sum of absolute velocities to reach
                            // 512. Otherwise this is plain steering.
                            if ((flags & 0x2040) != 0 && player.speed > 0
                                    && (player.velX > 0 ? player.velX : -player.velX) + (player.velY > 0 ? player.velY : -player.velY) >= 512) {
                                Actor.drifting = true;
                                // Adding 15 and masking with 0xf steps the 16-way heading down by
                                // one with wraparound (0 becomes 15). The angle is (256 -
                                // heading*16) << 8, so heading 3 gives 208 << 8.
                                player.stateBytes[1] += 15;
                                player.stateBytes[1] &= 0xf;
                                player.angle = 256 - (player.stateBytes[1] << 4) << 8;
                                player.delay = 1;
                            } else {
                                player.steer(1);
                            }
                        } else if ((currentKeys & 0x1010) != 0 && (currentKeys & 0x2040) == 0) {
                            if ((flags & 0x1010) != 0 && player.speed > 0
                                    && (player.velX > 0 ? player.velX : -player.velX) + (player.velY > 0 ? player.velY : -player.velY) >= 512) {
                                Actor.drifting = true;
                                player.stateBytes[1]++;
                                player.stateBytes[1] &= 0xf;
                                player.angle = 256 - (player.stateBytes[1] << 4) << 8;
                                player.delay = 1;
                            } else {
                                player.steer(-1);
                            }
                        } else if ((currentKeys & 0x3050) == 0) {
                            player.steer(0);
                        }
                    } else {
                        int direction;
                        if ((direction = findDirection()) >= 0) {
                            int turn;
                            // A turn of 7 to 9 steps on the 16-way heading means the input points
                            // roughly backwards, so the vehicle reverses. When it is already
                            // moving backwards, the new direction is stored for the reverse turn
                            // and reverseTimer restarts.
                            if (((turn = direction - player.stateBytes[1]) > 0 ? turn : -turn) >= 7 && (turn > 0 ? turn : -turn) <= 9) {
                                Actor.reversing = true;
                                player.drive(-1);
                                player.steer(0);
                                if (player.speed < 0 && Actor.reverseDirection != direction) {
                                    player.drive(-1);
                                    reverseTimer = 0;
                                    Actor.reverseDirection = (byte) direction;
                                }
                            } else {
                                // Accelerates only when facing the input exactly (within 1 step on
                                // odd headings), or while stateBytes[19] is at most 2.
                                if ((turn > 0 ? turn : -turn) <= (player.stateBytes[1] & 1) || player.stateBytes[19] <= 2) {
                                    Actor.accelerating = true;
                                    player.drive(1);
                                }
                                if ((turn > 0 ? turn : -turn) == 0) {
                                    player.steer(0);
                                } else {
                                    // Steers the short way round. For a small turn the sign is
                                    // flipped, and a turn over 8 wraps around. Heading 2 to
                                    // direction 4 gives steer(-1), and heading 14 to direction 1
                                    // (turn -13) also gives steer(-1).
                                    player.steer((turn > 0 ? turn : -turn) > 8 ? turn >= 0 ? 1 : -1 : -(turn >= 0 ? 1 : -1));
                                }
                            }
                        } else if ((currentKeys & 0x80000) != 0) {
                            Actor.braking = true;
                            player.drive(-1);
                            if (player.speed <= 0) {
                                player.stateBytes[19] = 0;
                                player.speed = 0;
                            }
                        } else {
                            Actor.accelerating = false;
                            Actor.braking = false;
                            Actor.reversing = false;
                            Actor.drifting = false;
                            updateCamera();
                            player.steer(0);
                        }
                    }
                    // Cancels autoMove once the player is actively pushing in the direction the
                    // vehicle is already moving.
                    if (Actor.accelerating && player.speed > 0 || Actor.reversing && player.speed < 0) {
                        autoMove = false;
                    }
                }
                interactionType = -1;
            }
        } else {
            lockedTarget = null;
            nearbyActor = null;
            player.setMotion(0);
            updateCamera();
            // Respawn happens after 80 ticks, after 1 tick when input is pressed, or after 30
            // ticks when lives are gone and missionState is 0.
            if (deathTimer > 80 || deathTimer > 1 && ((flags & 0x4020) != 0 || touchX != -1 || touchY != -1) || livesLeft < 0 && missionState == 0 && deathTimer > 30) {
                clearSprites(false);
                if (playerDead) {
                    // Death and arrest read different header bytes for the respawn cell, with x
                    // and y taken from adjacent entries.
                    respawnX = headerBytes[10];
                    respawnY = headerBytes[9];
                } else if (playerArrested) {
                    respawnX = headerBytes[8];
                    respawnY = headerBytes[7];
                }
                for (int stat = 0; stat < 14; stat++) {
                    memberStats[stat] = 0;
                }
                health = 100;
                clearQueue();
                updateQueueHealth();
                startLevel(true);
                if (missionState == 0) {
                    scriptIndex = 0;
                    startScript();
                }
                return;
            }
        }
        // The camera follows the player except while a stationary player has a locked target,
        // where the framing above applies. Flag 0x200000 forces the camera to follow anyway.
        if (lockedTarget == null || player.velX != 0 || player.velY != 0 || (player.flags & 0x200000) != 0) {
            updateCamera();
        }
        if ((frameCounter & 0x1fL) == 0L) {
            // When the zone changes, shows the zone's name text at index 157 plus the zone number.
            int zone = getUnitZone(player.posX, player.posY);
            if (zoneID != zone) {
                showMessage(getText(0, 157 + zone), 1, false);
                zoneID = zone;
                lastZoneActor = player;
            }
        }
        // Only an on-foot player with no health left enters action 7. The playerDead test keeps
        // this from repeating.
        if (!playerDead && player.stats[0] <= 0 && onFoot) {
            player.setAction(7, null);
        }
    }

    static void checkReady() {
        // Queues sound 1 while the player is driving and the sound is not already playing, which
        // pairs with tick stopping it on foot.
        if (!onFoot && !isPlaying(1)) {
            queueSound(1);
        }
    }

    /**
     * Adds wanted-level points for crime type `type`. Types below 10 are weighted per level, 13
     * raises the level by one, and other types of 10 or more only start level 1. It does nothing
     * when featureFlags[3] is set, on difficulty 1, when wantedLocked is set, in a vehicle with
     * flag 0x8000, or when no police are watching.
     */
    static void handleKeyPress(int type) {
        if (!featureFlags[3] && difficulty != 1) {
            if (!onFoot && (player.flags & 0x8000) != 0 || wantedLocked) {
                return;
            }
            if (!policeWatching) {
                return;
            }
            // Any crime cancels accumulated decay progress. The -2000 set below then holds the
            // level.
            if (counter > 0) {
                counter = 0;
            }
            // At the top level, points are pinned to that level's threshold and the decay delay
            // restarts.
            if (wantedLevel == 5) {
                wantedPoints = wantedThresholds[wantedLevel];
                counter = -2000;
                return;
            }
            if (type >= 10) {
                if (type == 13) {
                    wantedLevel++;
                    counter = -2000;
                    // Type 13 raises the level by one but caps it at 4, then sets the points to
                    // that level's threshold.
                    wantedLevel = wantedLevel > 4 ? 4 : wantedLevel;
                    dirtyFlags |= 0x10;
                    wantedPoints = wantedThresholds[wantedLevel];
                    frame = wantedIcons[wantedLevel];
                    return;
                }
                // Starts level 1 with 140 points from level 0, or from level 1 when the type is
                // 15. At higher levels these types change nothing.
                if (wantedLevel == 0 || wantedLevel == 1 && type == 15) {
                    wantedLevel = 1;
                    counter = -2000;
                    dirtyFlags |= 0x10;
                    wantedPoints = 140;
                    showMessage(new StringBuffer().append(getText(0, 89)).append(" +").toString(), 1, true);
                    frame = wantedIcons[wantedLevel];
                    return;
                }
            } else if ((wantedPoints += 10 * crimeWeights[type * 5 + wantedLevel]) >= wantedThresholds[wantedLevel]) {
                wantedLevel++;
                counter = -2000;
                dirtyFlags |= 0x10;
                showMessage(new StringBuffer().append(getText(0, 89)).append(" +").toString(), 1, true);
                frame = wantedIcons[wantedLevel];
            }
            return;
        }
    }
}
