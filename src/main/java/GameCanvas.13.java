/*
 * Runs the per-frame game logic for the player. Each updateGame call clamps the player's
 * fixed-point position, ages timers by a 125 ms step and decays the combo rank. It then handles
 * either on-foot controls (targeting, linking, menus, camera framing) or vehicle controls
 * (accelerating, reversing, drifting, scripted zones), and finally refreshes the actor and the
 * region name. While an exit or restart is pending it instead waits for enough frames or a key,
 * then reloads the level at a resume cell read from the level header. advanceProgress raises the
 * combo that updateGame decays, so both share comboLevel, comboPoints, comboTimer and rankIcon.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
   private static String statusText;
   private static Random random;
   private static int[] workValues;
   private static byte[][] resourceData;
   static int gameState;
   private static int soundMode;
   private static byte[] stageValues = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 50, 50, 50, 50, 60, 55,
         60, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90};
   private static Player music;
   private static boolean musicPlaying;
   /**
    * Key bit masks: keysHeld is tested for continuous actions such as steering, accelerating and
    * holding fire, and keysPressed for one-shot actions such as opening menus and cycling the
    * selection.
    */
   private static int keysHeld;
   private static int keysPressed;
   private static int keysReleased;
   private static boolean inMenu = false;
   private static Sprite viewport;
   private static Sprite backdrop;
   static boolean enemyVisible;
   /**
    * Sprite table with 31 slots; slot 18 is the sprite given to the unit spawned when the player
    * finishes a slot-4 action.
    */
   static Sprite[] sprites = new Sprite[31];
   static int elapsedFrames;
   static int shotCounter;
   static int reverseCounter;
   static boolean suspended;
   private static int pendingState = 0;
   private static int zoneIndex;
   private static long lastInputTime = 0L;
   private static boolean firstRun = false;
   private static Graphics bufferGraphics;
   static Graphics screenGraphics = null;
   private static long currentTime;
   static long tickCount = 0L;
   private static long elapsedTime = 0L;
   private static int animFrame;
   private static int interactDelay;
   private static int[] tileX;
   private static int[] tileY;
   private static int[] tileFlags;
   private static byte stageId;
   private static boolean frameDone;
   private static int[] offsets;
   private static int[] defaultMenuLabels;
   private static int[] defaultMenuActions;
   private static int[] doorMenuLabels;
   private static int[] doorMenuActions;
   private static int[] partnerMenuLabels;
   private static int[] partnerMenuActions;
   private static int[] interactMenuLabels;
   private static int[] sharedMenuActions;
   private static int[] purchaseMenuLabels;
   private static int[] purchaseMenuActions;
   private static int[] ownedMenuLabels;
   private static int[] ownedMenuActions;
   private static int[] unaffordableMenuLabels;
   private static int[] unaffordableMenuActions;
   private static int[] exitMenuLabels;
   static int[][] boardLayout;
   static short[][] doorFrames;
   private static byte[] levelHeader;
   private static String[] labels;
   static short[] levelStats;
   private static boolean[] flagTable;
   static Actor player;
   private static byte resumeRow;
   private static byte resumeCol;
   private static boolean introDone;
   /**
    * Indexed by difficulty and then by item slot, using the packed count and level layout
    * described where charging is handled.
    */
   static int[][] bonusTable;
   static short energy;
   static byte difficulty;
   static int hitCounter;
   static Actor attackTarget;
   static Actor nearbyUnit;
   static Actor interactTarget;
   static boolean autoRun;
   static int pendingMenu;
   static int currentSlot;
   static int spawnX;
   static int spawnY;
   static int comboLevel;
   /**
    * Current combo score; it is compared against comboThresholds to move comboLevel up or down.
    */
   private static int comboPoints;
   /**
    * Negative values are a grace period in milliseconds that counts up to zero before any decay.
    * Positive values build toward the next 200 ms point loss.
    */
   private static int comboTimer;
   /**
    * Indexed by difficulty; the balance plus bonusPoints decides whether an item price can be
    * paid.
    */
   private static int[] balances;
   static boolean onFoot;
   static boolean exitPending;
   static boolean charging;
   static boolean inControl;
   static boolean restartPending;
   private static byte controlMode;
   private static int lastRegion;
   private static long lastTurnTime;
   /**
    * Five gains per event, one for each combo level 0 to 4, read at event * 5 + comboLevel.
    */
   private static byte[] comboGains;
   /**
    * Indexed by combo level. Reaching comboThresholds[level] raises the level, and dropping below
    * comboThresholds[level - 1] lowers it. Level 5 is read too, so the table needs at least six
    * entries.
    */
   private static int[] comboThresholds;
   private static byte[] itemPowers;
   private static short[] chargeTimes;
   static String currentText;
   private static int hintTimer;
   private static int idleTimer;
   /**
    * Bit 0x10 is set whenever the combo level or its grace period changes, and bit 4 whenever the
    * slot or charge in bonusTable changes.
    */
   public static int dirtyFlags;
   /**
    * Three shorts per item slot; only the first, at currentSlot * 3, is used as the price, scaled
    * by 100.
    */
   private static short[] itemPrices;
   static byte[] ownedItems;
   private static byte[] unlockedItems;
   private static Actor regionActor;
   private static short[] scratchStats;
   static int selectedIndex;
   private static int eventIndex;
   static int gameMode;
   private static int variantIndex;
   private static int pendingKey;
   private static int zoneX;
   private static int zoneY;
   private static int zoneWidth;
   private static int zoneHeight;
   private static boolean ownedMenuEnabled;
   static boolean actionLocked;
   static boolean defeatPending;
   static Actor selectedActor;
   private static int bonusPoints;
   private static int eventState;
   private static int rankIcon;
   /**
    * Indexed by comboLevel, so rankIcon always follows the current level.
    */
   private static byte[] rankIcons;
   static int cameraX;
   static int cameraY;
   private static int shakeX;
   private static int shakeY;
   private static int screenId;

   /**
    * Positions carry 8 fractional bits (unit spawning uses posX >> 8), so the clamps limit the
    * player to whole coordinates 0 to 5631 horizontally and 0 to 3519 vertically. Every timer
    * below advances by a fixed 125 ms per call.
    */
   private static void updateGame() {
      player.posX = 1 > player.posX ? 1 : player.posX;
      player.posX = player.posX > 1441536 ? 1441536 : player.posX;
      player.posY = 1 > player.posY ? 1 : player.posY;
      player.posY = player.posY > 900864 ? 900864 : player.posY;
      updateScrollTiles();
      // Cooldown counts down by the 125 ms step and is floored at zero, so it never goes negative.
      Actor.cooldown = (Actor.cooldown -= 125) > 0 ? Actor.cooldown : 0;
      // A completed level ends the frame before any input or combo work.
      if(checkCompletion()) {
         return;
      }

      if(comboLevel > 0) {
         // Marks the combo display dirty on the last step of the grace period. For example, after
         // advanceProgress sets -2000, this fires when the timer reads -125.
         if(comboTimer < 0 && 125 >= -comboTimer) {
            dirtyFlags |= 0x10;
         }

         if(!enemyVisible) {
            // the combo decays by one point for every 200 ms elapsed
            comboTimer += 125;
            // Any surplus time carries over. For example, 250 accumulated ms removes one point and
            // leaves 50 for the next frame.
            while(comboTimer >= 200) {
               comboPoints--;
               int previousLevel = comboLevel;

               // A single decrement can drop several levels if the thresholds are close together.
               // The loop stops at level 0, where no lower threshold exists.
               while(comboLevel >= 1 && comboPoints < comboThresholds[comboLevel - 1]) {
                  comboLevel--;
               }

               // Once the rank falls to zero the points are cleared, so the combo restarts from
               // nothing instead of going negative.
               if(comboLevel <= 0) {
                  comboPoints = 0;
                  comboLevel = 0;
               }

               if(previousLevel != comboLevel) {
                  dirtyFlags |= 0x10;
                  if(comboLevel != 0) {
                     addMessage(Sprite.decodeText(getBlobSegment(0, 92)) + " -", 1, true);
                  }
               }

               rankIcon = rankIcons[comboLevel];
               comboTimer -= 200;
            }
         }
      }

      // Event 37 with nothing selected either opens the menu through pendingKey, once the intro is
      // done, or restarts the level and resets the frame counter.
      if(!inMenu && selectedIndex == -1 && eventIndex == 37) {
         if(introDone) {
            inMenu = true;
            pendingKey = 37;
         } else {
            restartLevel();
            firstRun = true;
            elapsedFrames = 0;
         }
      }

      // Normal control runs only while no exit or restart is pending. An eventState below zero
      // with eventIndex 0 also sends play to the reload wait in the else branch.
      if(!exitPending && !restartPending && (eventState >= 0 || eventIndex != 0)) {
         if(onFoot) {
            // Sound 1 is stopped on foot when soundMode is 1; handleIdle restarts it only while in
            // a vehicle.
            if(isPlaying(1) && soundMode == 1) {
               stopPlayer(1);
            }

            // Breaking out of this block skips the pendingMenu reset and the movement handling, so
            // a menu that has just opened keeps its pendingMenu value.
            controlBlock: {
               if(inControl) {
                  byte slot = player.stats[3];
                  // The count in the high half of the packed word must be non-zero to charge.
                  // Otherwise charging is cancelled and the charge is cleared.
                  if(charging) {
                     // high 16 bits count charges, low 16 bits hold the current charge level
                     if((bonusTable[difficulty][slot] & ~0xffff) != 0) {
                        bonusTable[difficulty][slot] &= ~0xffff;
                        // A full charge uses up one count (65536) and stores the full item power.
                        // A partial charge stores a proportional power. For example, a power of
                        // 100 with a charge time of 40 and a charge of 10 stores 25.
                        if(player.charge > chargeTimes[slot]) {
                           bonusTable[difficulty][slot] -= 65536;
                           bonusTable[difficulty][slot] |= itemPowers[slot];
                           charging = false;
                           player.charge = 0;
                        } else {
                           bonusTable[difficulty][slot] |= itemPowers[slot] * player.charge / chargeTimes[slot];
                        }

                        dirtyFlags |= 4;
                     } else {
                        charging = false;
                        player.charge = 0;
                     }
                  }

                  // Ends a finished slot-4 action by spawning a unit at the player's whole-pixel
                  // position and clearing flag 8 and the shot counter.
                  if((player.flags & 8) != 0 && slot == 4 && player.route.isDone()) {
                     player.startAction(4, null);
                     player.flags &= ~8;
                     shotCounter = 0;
                     Actor unit = allocUnit(0);
                     unit.init((byte)2, player.posX >> 8, player.posY >> 8, sprites[18], 0, (byte)0, 0);
                     unit.stats[12] = 4;
                     unit.action = 0;
                     unit.stop();
                  }

                  nearbyUnit = findClosestUnit(3, 16038);
                  // The partner counts as in range only in modes 5 and 6 and only within 1237
                  // units of distance.
                  int partnerInRange = gameMode != 5 && gameMode != 6 || selectedActor == null || player.distanceTo(selectedActor) >= 1237 ? 0 : 1;
                  // A pending menu point closer than the nearest unit takes priority. A hint
                  // message is posted only when hintTimer is zero; otherwise idleTimer counts
                  // down.
                  if(pendingMenu != -1 && (nearbyUnit == null || nearbyUnit.distanceTo(player) > player.distanceToPoint(spawnX, spawnY))) {
                     if(ownedMenuEnabled || (selectedIndex < 0 || unlockedItems[currentSlot] != 1) && ownedItems[currentSlot] != 1 || pendingMenu <= 2 || pendingMenu >= 8) {
                        if(hintTimer == 0) {
                           addMessage(Sprite.decodeText(getBlobSegment(0, 94)), 1, true);
                           idleTimer = 29;
                        } else {
                           idleTimer--;
                        }
                     }
                  } else if(interactTarget == null && partnerInRange == 0) {
                     // The assignment inside the test stores the slot found by findTargetSlot, and
                     // the selection is confirmed only when that slot is not -1.
                     if(selectedIndex == -1 && (selectedIndex = findTargetSlot(true)) != -1) {
                        confirmSelection();
                     }
                  } else {
                     if(gameMode == 5) {
                        interactTarget = selectedActor;
                     }

                     // When the interact target is closer than the nearest unit, the unit is
                     // dropped so the interaction wins.
                     if(interactTarget != null && nearbyUnit != null && interactTarget.distanceTo(player) < nearbyUnit.distanceTo(player)) {
                        nearbyUnit = null;
                     }

                     if(nearbyUnit == null) {
                        if(hintTimer == 0) {
                           addMessage(Sprite.decodeText(getBlobSegment(0, 94)), 1, true);
                           idleTimer = 29;
                        } else {
                           idleTimer--;
                        }
                     }
                  }

                  if(nearbyUnit != null) {
                     player.aimAt(nearbyUnit.centerX(), nearbyUnit.centerY());
                  }

                  // Selection cycling is blocked while charging, so the slot whose charge is being
                  // built cannot change mid-charge.
                  if((keysPressed & 0x80000) != 0 && !charging) {
                     cycleSelection(1);
                  }

                  if((keysPressed & 0x40000) != 0 && !charging) {
                     cycleSelection(4);
                  }

                  if((keysPressed & 0x4020) != 0) {
                     // Linking in mode 2 needs the selected actor within 1237 units of distance,
                     // at another position, not of type 6, below its values[1] limit and not
                     // already linked or flagged 0x400. Both actors then get bit 0x2000000.
                     if(selectedActor != null && player.distanceTo(selectedActor) < 1237 && !player.isAt(selectedActor.posX, selectedActor.posY)
                           && gameMode == 2 && selectedActor.stats[0] != 6 && selectedActor.values[0] < selectedActor.values[1]
                           && (player.flags & 0x2000000) == 0 && (selectedActor.flags & 0x4000000) == 0 && (selectedActor.flags & 0x400) == 0) {
                        hitCounter = 0;
                        player.flags |= 0x2000000;
                        selectedActor.flags |= 0x2000000;
                        player.flags &= ~0x18;
                        player.flags |= 8;
                        player.stats[3] = 1;
                        dirtyFlags |= 4;
                        break controlBlock;
                     }
                  } else if(keysPressed != 0) {
                     // Any other key breaks the link (0xfdffffff clears bit 0x2000000). A linked
                     // target has its speed restored from values[5] and is commanded back toward
                     // the player.
                     player.flags &= 0xfdffffff;
                     if(attackTarget != null && selectedActor != null && (selectedActor.flags & 0x2000000) != 0) {
                        selectedActor.flags &= 0xfdffffff;
                        selectedActor.speed = selectedActor.values[5];
                        selectedActor.setCommand((byte)7, player);
                     }
                  }

                  // With flag 8 set and no link, the nearest target within 16637 is re-acquired
                  // every frame. Holding the fire keys starts action 4 against it unless slot 4 is
                  // already active.
                  if((player.flags & 8) != 0 && player.stats[6] != 5 && (player.flags & 0x2000000) == 0) {
                     player.flags &= ~0x18;
                     player.flags |= 8;
                     attackTarget = findTarget(player, 0, 16637);
                     if((keysHeld & 0x4020) != 0 && player.stats[3] != 4) {
                        player.startAction(4, attackTarget);
                     }
                  } else if((keysPressed & 0x4020) != 0) {
                     player.flags &= ~0x18;
                     player.flags |= 8;
                     player.stop();
                     applyImpulse(player.posX, player.posY, 0, 16896, player);
                  }

                  // Attacking a target flagged 0x20 (other than type 5) reports event 11. In
                  // advanceProgress that only starts a combo from level 0.
                  if(attackTarget != null && (player.flags & 0x2000000) == 0 && (attackTarget.flags & 0x20) == 32 && attackTarget.stats[0] != 5) {
                     advanceProgress(11);
                  }

                  if((keysPressed & 1) != 0) {
                     if(gameMode == 6 && selectedActor != null && player.distanceTo(selectedActor) < 1237) {
                        setLayout(partnerMenuLabels, partnerMenuActions);
                        setMode(3);
                        break controlBlock;
                     }

                     if(pendingMenu >= 0) {
                        // Menu codes 3 to 7 are item points. Owned or unlocked items show the
                        // owned menu only when it is enabled, and otherwise do nothing. Affordable
                        // items show the purchase menu. For example, a price of 5 needs a balance
                        // plus bonus of at least 500.
                        if(pendingMenu >= 3 && pendingMenu <= 7) {
                           if(selectedIndex >= 0 && unlockedItems[currentSlot] == 1 || ownedItems[currentSlot] == 1
                                 || itemPrices[currentSlot * 3] * 100 <= balances[difficulty] + bonusPoints) {
                              if(selectedIndex >= 0 && unlockedItems[currentSlot] == 1 || ownedItems[currentSlot] == 1) {
                                 if(!ownedMenuEnabled) {
                                    break controlBlock;
                                 }

                                 setLayout(ownedMenuLabels, ownedMenuActions);
                              } else {
                                 setLayout(purchaseMenuLabels, purchaseMenuActions);
                              }
                           } else {
                              setLayout(unaffordableMenuLabels, unaffordableMenuActions);
                           }
                        } else if(pendingMenu != 1 && pendingMenu != 2) {
                           if(pendingMenu == 8) {
                              setLayout(exitMenuLabels, sharedMenuActions);
                           } else {
                              if(pendingMenu == 9) {
                                 selectedIndex = 38;
                                 confirmSelection();
                                 break controlBlock;
                              }

                              if(pendingMenu == 10) {
                                 selectedIndex = 39 + variantIndex;
                                 confirmSelection();
                                 break controlBlock;
                              }

                              setLayout(defaultMenuLabels, defaultMenuActions);
                           }
                        } else {
                           setLayout(doorMenuLabels, doorMenuActions);
                        }

                        setMode(3);
                        break controlBlock;
                     }

                     // A player who is busy or in state 5 without flag 8 has its heading rounded
                     // down to a multiple of 4 and copied to stats[17]. For example, 7 becomes 4.
                     // The partner is also commanded unless the state is 5.
                     if((player.flags & 8) == 0 && (player.stats[6] == 5 || player.isBusy())) {
                        player.stats[1] = (byte)(player.stats[1] >> 2 << 2);
                        player.stats[17] = player.stats[1];
                        if(player.stats[6] != 5) {
                           player.setCommand((byte)5, player.partner);
                        }

                        break controlBlock;
                     }

                     if(nearbyUnit != null && !player.isAt(nearbyUnit.posX, nearbyUnit.posY)) {
                        // Keeps the slot in the range 1 to 3 before handing control to the move
                        // toward the unit. Control is regained in the not-in-control branches
                        // below.
                        if(player.stats[3] < 1 || player.stats[3] >= 4) {
                           player.stats[3] = 1;
                           dirtyFlags |= 4;
                        }

                        inControl = false;
                        player.setTarget(nearbyUnit);
                        attackTarget = null;
                     } else if(interactTarget != null) {
                        if((interactTarget.flags & 0x800) == 0) {
                           // A delay of 369 is set only when the interact target lacks flag 0x800.
                           interactDelay = 369;
                        }

                        setLayout(interactMenuLabels, sharedMenuActions);
                        setMode(3);
                        break controlBlock;
                     }
                  }

                  // Reached only when no break fired, so pendingMenu is cleared every frame in
                  // which no menu opened.
                  pendingMenu = -1;
                  int direction;
                  if((direction = directionIndex()) >= 0) {
                     // lastTurnTime records when the requested direction first differs from the
                     // current heading.
                     if(direction != player.stats[1]) {
                        lastTurnTime = currentTime;
                     }

                     // An attack target that can no longer be hit in the new direction is dropped,
                     // so the camera framing below stops following it.
                     if(attackTarget != null && !canTarget(player, attackTarget, direction)) {
                        attackTarget = null;
                     }

                     player.flags &= ~0x18;
                     player.setHeading(direction);
                     player.clearBits(61439);
                  } else {
                     // With no direction held, a queued move is applied once and the state reset
                     // before the player stops.
                     if(player.queueSize() != 0) {
                        updateActor();
                        player.setState(0);
                     }

                     player.stop();
                  }

                  // keep both the player and the target on screen
                  if(attackTarget != null && player.velX == 0 && player.velY == 0) {
                     Actor target = attackTarget;
                     int targetX = target.centerX();
                     int targetY = target.centerY();
                     int playerX = player.posX;
                     int playerY = player.posY;
                     // Centers the camera on the midpoint between player and target, offset by 120
                     // and 138 whole units (30720 and 35328 in fixed point). If the player falls
                     // outside a 240 by 276 window, the camera is reset to put the player a
                     // quarter or three quarters of the way across. For example, a player past the
                     // right edge ends 180 units (46080) right of cameraX.
                     cameraX = (targetX + playerX) / 2 - 30720;
                     cameraY = (targetY + playerY) / 2 - 35328;
                     if(cameraX + 61440 < playerX) {
                        cameraX = playerX - 46080;
                     } else if(playerX < cameraX) {
                        cameraX = playerX - 15360;
                     }

                     if(cameraY + 70656 < playerY) {
                        cameraY = playerY - 52992;
                     } else if(playerY < cameraY) {
                        cameraY = playerY - 17664;
                     }

                     shakeX = 0;
                     shakeY = 0;
                  }

                  player.tick();
                  directionOf(player.stats[10], player.stats[9]);
               } else if((player.flags & 0x400) != 0) {
                  player.tick();
                  directionOf(player.stats[10], player.stats[9]);
                  updateActor();
               } else if(nearbyUnit == null && player.isIdle()) {
                  inControl = true;
                  player.flags = 2;
                  player.stop();
               } else if(nearbyUnit != null && (keysPressed & 0x3ff) != 0) {
                  inControl = true;
                  nearbyUnit.setCommand((byte)0, null);
                  player.flags = 2;
                  player.stop();
               } else {
                  player.tick();
                  directionOf(player.stats[10], player.stats[9]);
                  if(nearbyUnit != null) {
                     player.startAction(1, nearbyUnit);
                  }
               }
            }

            if(screenId != 5) {
               return;
            }
         } else {
            if(inControl) {
               // Under auto-run, bit 64 follows the sign of the speed.
               if(autoRun) {
                  if(player.speed < 0) {
                     player.clearBits(64);
                  } else {
                     player.setBits(64);
                  }
               }

               // Mode 10 runs the script only inside the zone rectangle; width and height are
               // whole units shifted into fixed point. Mode 9 runs it anywhere and clears the
               // selection first.
               if(gameMode == 10 && (player.flags & 0x800) != 0 && player.isInArea(zoneX, zoneY, zoneX + (zoneWidth << 8), zoneY + (zoneHeight << 8)) && canUseAction()) {
                  player.flags |= 4;
                  runScript();
               }

               if(gameMode == 9 && (player.flags & 0x800) != 0 && canUseAction()) {
                  selectedActor = null;
                  runScript();
               }

               nearbyUnit = null;
               if(!actionLocked && (keysPressed & 1) != 0) {
                  player.startAction(2, null);
               }

               // Finishes a reverse turn once reverseCounter reaches 10. It keeps auto mode off
               // until the heading equals the recorded direction, then flips the speed sign and
               // clears the record.
               if(Actor.lastDirection >= 0 && reverseCounter >= 10) {
                  if(player.stats[1] != Actor.lastDirection) {
                     player.setAutoMode(false, player.flags);
                  } else {
                     Actor.lastDirection = -1;
                     player.speed = -player.speed;
                  }
               } else if(controlMode == 1) {
                  Actor.accelerating = false;
                  Actor.reversing = false;
                  Actor.braking = false;
                  Actor.drifting = false;
                  // Accelerate, reverse and brake are mutually exclusive in this order. Braking
                  // also zeroes the speed and stats[19] once the speed reaches zero or below, so
                  // it never turns into reversing.
                  if((keysHeld & 0x404) != 0) {
                     Actor.accelerating = true;
                     player.steer(1);
                  } else if((keysHeld & 0x900) != 0) {
                     Actor.reversing = true;
                     player.steer(-1);
                  } else if((keysHeld & 0x80000) != 0) {
                     Actor.braking = true;
                     player.steer(-1);
                     if(player.speed <= 0) {
                        player.stats[19] = 0;
                        player.speed = 0;
                     }
                  }

                  if((keysHeld & 0x2040) != 0 && (keysHeld & 0x1010) == 0) {
                     // A fresh steer press while moving forward with |velX| + |velY| of at least
                     // 512 drifts. It snaps the 16-step heading index one step (15 added mod 16 is
                     // one step back) and rebuilds heading as (256 - index * 16) << 8. For
                     // example, index 0 becomes 15 and the heading becomes 4096.
                     if((keysPressed & 0x2040) != 0 && player.speed > 0
                           && (player.velX > 0 ? player.velX : -player.velX) + (player.velY > 0 ? player.velY : -player.velY) >= 512) {
                        Actor.drifting = true;
                        player.stats[1] += 15;
                        player.stats[1] &= 0xf;
                        player.heading = 256 - (player.stats[1] << 4) << 8;
                        player.turnTimer = 1;
                     } else {
                        player.turn(1);
                     }
                  } else if((keysHeld & 0x1010) != 0 && (keysHeld & 0x2040) == 0) {
                     if((keysPressed & 0x1010) != 0 && player.speed > 0
                           && (player.velX > 0 ? player.velX : -player.velX) + (player.velY > 0 ? player.velY : -player.velY) >= 512) {
                        Actor.drifting = true;
                        player.stats[1]++;
                        player.stats[1] &= 0xf;
                        player.heading = 256 - (player.stats[1] << 4) << 8;
                        player.turnTimer = 1;
                     } else {
                        player.turn(-1);
                     }
                  } else if((keysHeld & 0x3050) == 0) {
                     player.turn(0);
                  }
               } else {
                  int direction;
                  if((direction = directionIndex()) >= 0) {
                     int delta;
                     // a direction roughly opposite to the heading means reverse
                     if(((delta = direction - player.stats[1]) > 0 ? delta : -delta) >= 7 && (delta > 0 ? delta : -delta) <= 9) {
                        Actor.reversing = true;
                        player.steer(-1);
                        player.turn(0);
                        if(player.speed < 0 && Actor.lastDirection != direction) {
                           player.steer(-1);
                           reverseCounter = 0;
                           Actor.lastDirection = (byte)direction;
                        }
                     } else {
                        // Accelerates only when the heading is already on target (one step of
                        // slack on odd headings) or stats[19] is at most 2.
                        if((delta > 0 ? delta : -delta) <= (player.stats[1] & 1) || player.stats[19] <= 2) {
                           Actor.accelerating = true;
                           player.steer(1);
                        }

                        int turnDirection;
                        if((delta > 0 ? delta : -delta) == 0) {
                           turnDirection = 0;
                        } else {
                           // Turns the short way round the 16-step circle. For example, heading 2
                           // and direction 5 give delta 3 and turn(-1), while heading 1 and
                           // direction 15 give delta 14, which exceeds 8, and turn(1). The signs
                           // match the drift branches, where the 0x1010 keys raise the index and
                           // otherwise call turn(-1).
                           turnDirection = (delta > 0 ? delta : -delta) > 8 ? delta >= 0 ? 1 : -1 : -(delta >= 0 ? 1 : -1);
                        }

                        player.turn(turnDirection);
                     }
                  } else if((keysHeld & 0x80000) != 0) {
                     Actor.braking = true;
                     player.steer(-1);
                     if(player.speed <= 0) {
                        player.stats[19] = 0;
                        player.speed = 0;
                     }
                  } else {
                     Actor.accelerating = false;
                     Actor.braking = false;
                     Actor.reversing = false;
                     Actor.drifting = false;
                     updateActor();
                     player.turn(0);
                  }
               }

               // Auto-run ends as soon as the player actively drives in the direction the vehicle
               // is already moving.
               if(Actor.accelerating && player.speed > 0 || Actor.reversing && player.speed < 0) {
                  autoRun = false;
               }
            }

            pendingMenu = -1;
         }
      } else {
         attackTarget = null;
         nearbyUnit = null;
         player.setState(0);
         updateActor();
         // The reload waits for 80 frames, or for a fire press after the first frame, or 30 frames
         // for a failed event. An exit resumes at levelHeader[10] and [9]; a restart resumes at
         // [8] and [7].
         if(elapsedFrames > 80 || elapsedFrames > 1 && (keysPressed & 0x4020) != 0 || eventState < 0 && eventIndex == 0 && elapsedFrames > 30) {
            clearUnitLists(false);
            if(exitPending) {
               resumeRow = levelHeader[10];
               resumeCol = levelHeader[9];
            } else if(restartPending) {
               resumeRow = levelHeader[8];
               resumeCol = levelHeader[7];
            }

            for(int i = 0; i < 14; ++i) {
               scratchStats[i] = 0;
            }

            energy = 100;
            clearQueue();
            saveSlotTypes();
            resetLevel(true);
            // Event 0 auto-confirms selection 0 and restarts the frame counter after the reset.
            if(eventIndex == 0) {
               selectedIndex = 0;
               confirmSelection();
               firstRun = true;
               elapsedFrames = 0;
            }

            return;
         }
      }

      // Skipped only when an attack target is set, the player is stationary and flag 0x200000 is
      // clear, which is the case where the camera was framed on the target above.
      if(attackTarget == null || player.velX != 0 || player.velY != 0 || (player.flags & 0x200000) != 0) {
         updateActor();
      }

      // announce the region name when the player enters a new one
      if((tickCount & 0x1fL) == 0L) {
         int region = regionAt(player.posX, player.posY);
         if(lastRegion != region) {
            addMessage(Sprite.decodeText(getBlobSegment(0, 160 + region)), 1, false);
            lastRegion = region;
            regionActor = player;
         }
      }

      // An on-foot player with no values[0] left starts action 7, unless an exit is already
      // pending.
      if(!exitPending && player.values[0] <= 0 && onFoot) {
         player.startAction(7, null);
      }
   }

   /**
    * Restarts sound 1 while in a vehicle whenever it has stopped.
    */
   static void handleIdle() {
      if(!onFoot && !isPlaying(1)) {
         requestSound(1);
      }
   }

   /**
    * Ignored when flagTable[3] is set or on difficulty 1. It also returns early in a vehicle
    * flagged 0x8000, on a pending defeat, or unless an enemy is in view (enemyVisible).
    */
   static void advanceProgress(int event) {
      if(!flagTable[3] && difficulty != 1) {
         if(!onFoot && (player.flags & 0x8000) != 0 || defeatPending) {
            return;
         }

         if(!enemyVisible) {
            return;
         }

         // Positive decay progress is discarded, but a running grace period is kept.
         if(comboTimer > 0) {
            comboTimer = 0;
         }

         // Level 5 is the top rank; an event only refills its points and restarts the 2000 ms
         // grace.
         if(comboLevel == 5) {
            comboPoints = comboThresholds[comboLevel];
            comboTimer = -2000;
            return;
         }

         if(event >= 10) {
            // Event 13 raises one level, capped at 4, and sets the points to that level's
            // threshold. At level 4 it only refreshes the points and grace.
            if(event == 13) {
               comboLevel++;
               comboTimer = -2000;
               comboLevel = comboLevel > 4 ? 4 : comboLevel;
               dirtyFlags |= 0x10;
               comboPoints = comboThresholds[comboLevel];
               rankIcon = rankIcons[comboLevel];
               return;
            }

            // Other events of 10 or more only start a combo at level 1 with 140 points, from level
            // 0 or, for event 15, again at level 1.
            if(comboLevel == 0 || comboLevel == 1 && event == 15) {
               comboLevel = 1;
               comboTimer = -2000;
               dirtyFlags |= 0x10;
               comboPoints = 140;
               addMessage(Sprite.decodeText(getBlobSegment(0, 92)) + " +", 1, true);
               rankIcon = rankIcons[comboLevel];
               return;
            }
         } else if((comboPoints += 10 * comboGains[event * 5 + comboLevel]) >= comboThresholds[comboLevel]) {
            comboLevel++;
            comboTimer = -2000;
            dirtyFlags |= 0x10;
            addMessage(Sprite.decodeText(getBlobSegment(0, 92)) + " +", 1, true);
            rankIcon = rankIcons[comboLevel];
         }
      }
   }
}
