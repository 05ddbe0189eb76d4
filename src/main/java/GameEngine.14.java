/*
 * Runs the per-frame game logic of a MIDP canvas game, with all of its state held in static fields
 * shared by every method. applyStep applies one scripted reward or penalty to charges, money,
 * skills, level or health, then posts a message. checkTrigger tests the current mission's win
 * rule, chosen by gameMode, and either opens a menu or resumes the script. cycleSlot and
 * refillCharges keep the packed per-slot charge table consistent. renderFrame turns pending touch
 * events into flags, then draws the countdown, scrolling or boxed dialogue, briefing bars or pause
 * handling, returning early once an overlay owns the frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Controller, Runnable {
	private static int[] workBuffer;
	private static int selectedIndex = -1;
	private static boolean paused = false;
	private static int heldKeys;
	private static int pressedKeys;
	private static Screen currentScreen = null;
	private static int screenIndex;
	private static GameMidlet midlet;
	private static SpriteSheet hudSheet;
	private static SpriteSheet iconSheet;
	static boolean running;
	/**
	 * Holds 31 sheets; renderFrame draws portraits from index portraitSprite and the dialogue-side
	 * animation from index 8.
	 */
	static SpriteSheet[] sprites = new SpriteSheet[31];
	static int stage;
	static int tickCount;
	private static long lastTick = 0L;
	private static Graphics bufferGraphics;
	private static boolean inputLocked = false;
	static Graphics screenGraphics = null;
	private static boolean abortRequested = false;
	private static long startTime;
	static long frameCounter = 0L;
	private static long pauseTime = 0L;
	private static String versionProperty = "MIDlet-Version";
	private static int briefScroll;
	private static boolean skipRequested = false;
	private static boolean busy = false;
	private static boolean resumeRequested = false;
	private static boolean touchPending = false;
	private static boolean exitRequested = false;
	private static int actionCode = -1;
	private static int[] xOffsets = {-36, -38, -36, -25, -16, -12, 0, 4, 4, 7, 4, -10, -17, -27, -36, -38};
	private static int[] dirX = {2, 0, 0, 10, 18, 25, 36, 39, 38, 39, 38, 24, 12, 11, 0, 0};
	private static int[] dirY = {-6, 0, 10, 10, 15, 10, 10, 0, -5, -9, -17, -21, -17, -16, -18, -10};
	private static int[] yOffsets = {-36, -33, -25, -13, -17, -24, -30, -36, -42, -38, -30, -21, -16, -26, -33, -38};
	static int timerPercent;
	private static byte[] levelData;
	private static int exitCode;
	private static int[] abortMenuItems;
	private static int[] abortMenuActions;
	private static int[] retryMenuItems;
	private static int[] retryMenuActions;
	private static int[] reviewMenuActions;
	private static int[] reviewMenuItems;
	static byte[][] animData;
	static Actor player;
	/**
	 * One row per difficulty, one entry per slot 0–4; each entry packs a stored count in the high
	 * 16 bits and the charge in use in the low 16 bits, so a positive int means the slot still has
	 * something.
	 */
	static int[][] chargeTable;
	static short health;
	static byte difficulty;
	static byte[] saveData;
	static int playerLevel;
	private static int experience;
	private static int[] costTable;
	static boolean autoEquip;
	static boolean activeCardEmptied;
	/**
	 * Indexed by level: when the level drops, experience is reset to the entry for the new level.
	 */
	private static int[] levelThresholds;
	/**
	 * Value loaded into an entry's low 16 bits whenever a fresh charge is taken from the stored
	 * count.
	 */
	private static byte[] chargeRates;
	/**
	 * Frame counter for the scrolling dialogue and index of the sequence frame drawn for the
	 * speaker marker; reset to 0 when the text finishes.
	 */
	private static int dialogTick;
	private static int dialogSide;
	private static int scrollOffset;
	static String layoutText;
	private static short[] lineBreaks;
	private static SpriteSheet activeFont;
	static SpriteSheet titleFont;
	/**
	 * Bits set after changes: 2 after health, 4 after charges or slot, 0x10 after the level; -1
	 * sets every bit at once.
	 */
	public static int dirtyFlags;
	static byte[] unlockFlags;
	private static byte[] goalFlags;
	/**
	 * Read in pairs; only the odd entry of pair (skill << 1) is raised.
	 */
	private static short[] skillPoints;
	static int missionIndex;
	static int gameMode;
	private static int targetCount;
	/**
	 * Zone origin; zoneW and zoneH are shifted left by 8 before being added, so the origin is in
	 * units 256 times finer than the size.
	 */
	private static int zoneX;
	private static int zoneY;
	private static int zoneW;
	private static int zoneH;
	/**
	 * Copies of the zone taken just before refreshZone in review mode 17.
	 */
	private static int savedZoneX;
	private static int savedZoneY;
	private static int savedZoneW;
	private static int savedZoneH;
	static boolean missionActive;
	static boolean countdownActive;
	static boolean scrollingText;
	private static int reviewIndex;
	private static byte reviewProgress;
	private static byte reviewLimit;
	/**
	 * Per-actor progress, written at the player's position in actorList when a review zone is
	 * reached.
	 */
	static final byte[] reviewMarks;
	static Actor[] actorList;
	/**
	 * Decremented by 125 per frame in renderFrame; shown as whole seconds by dividing by 1000;
	 * 5000 is a held value during pause.
	 */
	private static int countdown;
	private static int nextStep;
	private static String statusText;
	private static int collected;
	static Actor focusUnit;
	private static String pendingText;
	private static int textLine;
	private static int portraitSprite;
	private static int portraitAnim;
	private static String captionA;
	private static String captionB;
	private static boolean captionVisible;
	private static int killCount;
	private static int bonusKills;
	/**
	 * Nonzero while paused; checkTrigger skips every mission rule and renderFrame runs only its
	 * pause branch.
	 */
	private static int pauseDepth;
	private static int penaltyTime;
	static int goal;
	static int viewWidth;
	static int viewHeight;
	static Actor[] actorLists;
	private static int levelRank;
	private static byte[] levelRanks;
	private static Image sceneImage;
	private static Graphics sceneGraphics;
	private static int lastAction;
	/**
	 * Value 5 selects the briefing layout in renderFrame and decides whether captions resume the
	 * script.
	 */
	private static int screenMode;

	/**
	 * Step 4 is ignored with no message; step 6 posts its own money message and returns; every
	 * other step ends by showing string 78 + stepIndex - 1, possibly extended with a counter.
	 */
	static void applyStep(int stepIndex, int amount) {

        if (stepIndex == 4) return;

        String targ = getString(0, 78 + (stepIndex - 1));

        switch (stepIndex) {
            case 1:
            case 2:
            case 3: {
                playSound(19);

                // Steps 1 to 3 map to slots 1 to 3; step 1 only plays the sound and may auto-equip
                // slot 1.
                int slot = 1 + (stepIndex - 1);
                // High 16 bits hold the charge count, low 16 bits the recharge rate
                int charge = chargeTable[difficulty][slot];
                int count = amount;

                // An empty slot takes the first unit as the charge in use, so amount 3 stores 2 in
                // the high half plus chargeRates[slot] in the low half; emptying the active slot
                // is flagged.
                if (stepIndex != 1) {
                    int newCharge;
                    if (charge == 0) {
                        newCharge = (count - 1) << 16 | chargeRates[slot];
                        if (slot == player.stateBytes[3]) {
                            activeCardEmptied = true;
                        }
                    } else {
                        // The stored count is capped at 4095; for example, 0x00020005 plus 3
                        // becomes 0x00050005 with the low half kept.
                        int total = (charge >> 16) + count;
                        newCharge = (charge & 0xffff) + ((total > 4095 ? 4095 : total) << 16);
                    }
                    chargeTable[difficulty][slot] = newCharge;
                }

                // Switches the player only upward to the new slot, and never past slot 4.
                if (autoEquip && player.stateBytes[3] < slot && slot <= 4) {
                    player.stateBytes[3] = (byte) slot;
                }

                dirtyFlags |= 4;
                break;
            }
            case 6:
                addMoney(amount);
                showMessage(formatMoney(amount) + " " + getString(0, 83), 1, false);
                return;

            case 7: {
                // Raise a random skill by a random amount
                int skill = randomRange(0, 7);
                int bonus = randomRange(1, 16);

                skillPoints[(skill << 1) + 1] += bonus;
                break;
            }
            case 8:
                playSound(14);

                // Lowering the level clamps at 0 with experience 0, so levelRanks is never indexed
                // below zero.
                playerLevel--;
                dirtyFlags |= 0x10;

                if (playerLevel <= 0) {
                    experience = 0;
                    playerLevel = 0;
                } else {
                    experience = levelThresholds[playerLevel];
                    showMessage(getString(0, 89) + " -", 1, true);
                }

                levelRank = levelRanks[playerLevel];
                break;
            case 9:
                // Only collection mission 36 counts, for example adding a third line "3 / 5";
                // checkTrigger ends that mission once collected reaches targetCount.
                if (gameMode == 36) {
                    collected++;
                    targ = targ + "\n" + collected + " / " + targetCount;
                }
                break;

            case 10:
                // Actor recovers full health
                playSound(18);

                // stats[1] is the maximum; the global health mirrors the new current value.
                player.stats[0] = player.stats[1];
                health = player.stats[0];
                dirtyFlags |= 2;
                break;
            default:
                break;
        }
        showMessage(targ, 1, true);

    }

	/**
	 * Turns held key bits into even direction codes 0–14, with masks joining two key bits per
	 * direction. Cardinal codes 0, 8, 4 and 12 are tested before diagonals, so the first match in
	 * this order wins when several keys are held. Returns -1 in state 5 or with no key.
	 */
	private static int findDirection() {
		if (player.stateBytes[6] == 5) return -1;
		if ((heldKeys & 0x2040) != 0) { return 0;}
		else if ((heldKeys & 0x1010) != 0) { return 8;}
		else if ((heldKeys & 0x0404) != 0) { return 4;}
		else if ((heldKeys & 0x0900) != 0) { return 12;}
		else if ((heldKeys & 0x0008) != 0) { return 2;}
		else if ((heldKeys & 0x0002) != 0) { return 6;}
		else if ((heldKeys & 0x0080) != 0) { return 10;}
		else if ((heldKeys & 0x0200) != 0) { return 14;}
		return -1;
	}

	/**
	 * Runs only while missionIndex >= 0, and tests rules only when not paused. Each case sets done
	 * and leaves the labeled block; cases that merely break the switch fall through to done =
	 * false. On success the script resumes, or in review mode a menu opens. Returns missionActive
	 * so callers can tell a scripted sequence still owns the frame.
	 */
	private static boolean checkTrigger() {

		if (missionIndex >= 0) {
			if (pauseDepth == 0) {
				boolean done;
				checks: {
					rules: switch (gameMode) {
						case 1:
							// Done once no actor in list 2 has bit 0x800 set with 0x1000 clear;
							// while actions are blocked the rule is simply not met.
							if (isActionAllowed()) {
								Actor actor = actorLists[2];
								while (true) {
									if (actor == null) {
										done = true;
										break checks;
									}
									if ((actor.flags & 0x800) != 0 && (actor.flags & 0x1000) == 0) {
										break;
									}
									actor = actor.next;
								}
							}
							break;
						case 2:
							// Done after the focus unit carries bit 0x4000000 and its timer passes
							// 2000; nextStep is reset to -1.
							if (isActionAllowed() && focusUnit != null && (focusUnit.flags & 0x4000000) != 0
									&& focusUnit.timer > 2000) {
								nextStep = -1;
								done = true;
								break checks;
							}
							done = false;
							break checks;
						case 4:
							done = isActionAllowed()
									&& player.overlapsArea(zoneX, zoneY, zoneX + (zoneW << 8), zoneY + (zoneH << 8));
							break checks;
						case 5:
							// Survive rule: while the focus unit lives, success waits for
							// timerPercent to reach 100; its death fails the mission.
							if (focusUnit != null && focusUnit.stats[0] > 0) {
								done = timerPercent == 100;
								break checks;
							}
							failMission();
							break;
						case 6:
							// Fails as soon as the focus unit dies or costTable plus bonusKills
							// drops below goal, adding penaltyTime 205 in the latter case; it only
							// succeeds when goal is -1.
							if (focusUnit != null && focusUnit.stats[0] > 0
									&& costTable[difficulty] + bonusKills >= goal) {
								done = goal == -1;
								break checks;
							}
							if (costTable[difficulty] + bonusKills < goal) {
								penaltyTime = 205;
							}
							failMission();
							break;
						case 7:
							done = exitCode == 2;
							break checks;
						case 8:
						case 9:
							done = isActionAllowed() && focusUnit == null;
							break checks;
						case 11: {
							boolean reached = isActionAllowed()
									&& player.overlapsArea(zoneX, zoneY, zoneX + (zoneW << 8), zoneY + (zoneH << 8));
							// On reaching the zone the player receives message 2 and its flags and
							// action are forced to 0xc0804 and 100 before the script continues.
							if (reached) {
								Actor target = player;
								player.handleMessage(2, null);
								target.flags |= 0xc0804;
								target.action = 100;
							}
							done = reached;
							break checks;
						}
						case 13:
							// Done when the focus unit has no animation (stateBytes[2] == -1) or
							// its step index stateBytes[18] has reached that animation's length,
							// and actions are allowed.
							if (focusUnit.stateBytes[2] != -1
									&& focusUnit.stateBytes[18] < animData[focusUnit.stateBytes[2]].length
									|| !isActionAllowed()) {
								done = false;
								break checks;
							}
							nextStep = -1;
							statusText = "";
							done = true;
							break checks;
						case 17:
							// Review mode: every zone visit advances progress by 2 through
							// animData[reviewIndex] and finishes once it reaches the array length.
							if (reviewProgress >= animData[reviewIndex].length) {
								done = true;
								break checks;
							}
							if (player.overlapsArea(zoneX, zoneY, zoneX + (zoneW << 8), zoneY + (zoneH << 8))) {
								reviewProgress += 2;
								int actorIndex;
								// Finds the player's slot in actorList; the loop ends only at the
								// player entry.
								for (actorIndex = 0; actorList[actorIndex] != player; actorIndex++) {}
								reviewMarks[actorIndex] = reviewProgress;
								if (reviewProgress >= animData[reviewIndex].length) {
									done = true;
									break checks;
								}
								resetSelection();
								showMessage(getString(0, 139), 1, true);
								// The current zone is saved before refreshZone so the previous
								// area stays recorded.
								savedZoneX = zoneX;
								savedZoneY = zoneY;
								savedZoneW = zoneW;
								savedZoneH = zoneH;
								refreshZone();
							}
							done = false;
							break checks;
						case 22:
							// Scripted walk: moves 128 units per frame toward zero remaining
							// distance, or first resets to animation 0 when in state 4; the script
							// is advanced the frame the distance hits 0.
							if (player.distanceLeft() != 0) {
								if (player.stateBytes[0] == 4) {
									player.setAnimation(0);
								} else if (player.distanceLeft() > 0) {
									player.stepBack(128);
								} else {
									player.stepForward(128);
								}
								if (player.distanceLeft() == 0) {
									advanceScript();
								}
								done = false;
								break checks;
							}
							player.update();
							// Once in place, the sequence ends when stepScript reports completion,
							// which unlocks input and flags every part dirty.
							if (stepScript()) {
								missionActive = false;
								inputLocked = false;
								dirtyFlags = -1;
								done = true;
								break checks;
							}
							done = false;
							break checks;
						case 27:
							// Same rule as mode 1 but without the isActionAllowed gate; finding a
							// live actor breaks the switch, so done stays false.
							for (Actor actor = actorLists[2]; actor != null; actor = actor.next) {
								if ((actor.flags & 0x800) != 0 && (actor.flags & 0x1000) == 0) {
									break rules;
								}
							}
							done = true;
							break checks;
						case 33:
							if (isActionAllowed()
									&& player.overlapsArea(zoneX, zoneY, zoneX + (zoneW << 8), zoneY + (zoneH << 8))) {
								// targetCount -1 means entering the zone completes; otherwise the
								// retry menu opens in mode 3 and the rule stays unmet.
								if (targetCount == -1) {
									done = true;
									break checks;
								}
								openMenu(retryMenuItems, retryMenuActions);
								setMode(3);
							}
							break;
						case 34:
							done = killCount >= goal;
							break checks;
						case 35:
							// missionIndex is already non-negative here, so either flag at
							// targetCount being 1 completes.
							done = missionIndex >= 0 && goalFlags[targetCount] == 1 || unlockFlags[targetCount] == 1;
							break checks;
						case 36:
							done = collected >= targetCount;
							break checks;
						case 37:
							// A press of 0x4020 while the focus unit is visible with bit 0x20000
							// starts a 4000 countdown once, since goal becomes 1.
							if (goal == 0 && (heldKeys & 0x4020) != 0 && isSpriteVisible(focusUnit)
									&& (focusUnit.flags & 0x20000) != 0) {
								playSound(20);
								goal = 1;
								countdown = 4000;

								// Turn the scene image to grayscale
								int[] scratchPix = new int[viewWidth * viewHeight];
								sceneGraphics.setClip(0, 0, 240, 298);
								sceneImage.getRGB(scratchPix, 0, viewWidth, 0, 0, viewWidth, viewHeight);
								for (int i = 0; i < viewWidth * viewHeight; i++) {
									// Averages the three channels; for example 0x336699 gives
									// (153+102+51)/3 = 102, stored as 0x666666; subtracting
									// 0x01000000 makes the top byte 0xFF so the pixel is fully
									// opaque.
									int avg = ((scratchPix[i] & 0xff) + (scratchPix[i] >> 8 & 0xff)
											+ (scratchPix[i] >> 16 & 0xff)) / 3;
									scratchPix[i] = avg + (avg << 8) + (avg << 16) - 16777216;
								}
								sceneGraphics.drawRGB(scratchPix, 0, viewWidth, 0, 0, viewWidth, viewHeight, false);
							}
							// Completes after the countdown falls below 2000, which is 16
							// decrements of 125 from 4000.
							if (goal == 1 && countdown < 2000) {
								countdown = 0;
								done = true;
								break checks;
							}
							done = false;
							break checks;
						default:
							break;
					}
					done = false;
				}
				if (done) {
					if (gameMode == 4) {
						showMessage(getString(0, 139), 1, true);
					}
					// In review mode a menu is offered while progress is under reviewLimit, or
					// always when reviewLimit is 127; otherwise the script resumes.
					if (gameMode == 17 && (reviewLimit > reviewProgress || reviewLimit == 127)) {
						openMenu(reviewMenuItems, reviewMenuActions);
						setMode(3);
					} else {
						runScript();
					}
				}
			}
			if (missionActive) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For slots 1–4, a slot whose low half is spent but whose high half is not loses one stored
	 * unit and gets chargeRates[slot] in its low half.
	 */
	public static void refillCharges() {
		for (int slot = 1; slot < 5; slot++) {
			int charge = chargeTable[difficulty][slot];
			// Empty rate but charges left: use one charge and restore the rate
			if ((charge & 0xffff) == 0 && (charge & ~0xffff) != 0) {
				// For example, 0x00030000 becomes 0x0002 in the high half plus the slot's rate.
				chargeTable[difficulty][slot] = ((charge - 65536) & ~0xffff) + chargeRates[slot];
			}
		}
	}

	/**
	 * Clears slot 0, then steps the active slot by step modulo 5 until it finds an entry above 0
	 * or returns to the start. For example, from slot 2 with step 1, an empty slot 3 and a charged
	 * slot 4 end on slot 4. A full loop falls back to slot 1. It always returns false.
	 */
	private static boolean cycleSlot(int step) {
		chargeTable[difficulty][0] = 0;
		byte startSlot = player.stateBytes[3];
		do {
			player.stateBytes[3] += step;
			player.stateBytes[3] %= 5;
		} while (chargeTable[difficulty][player.stateBytes[3]] <= 0 && startSlot != player.stateBytes[3]);
		dirtyFlags |= 4;
		if (player.stateBytes[3] == startSlot) {
			player.stateBytes[3] = 1;
		}
		// Selecting slot 4 clears player flag bits 0x18.
		if (player.stateBytes[3] == 4) {
			player.flags &= ~0x18;
		}
		refillCharges();
		return false;
	}

	private static boolean renderFrame() {

		// Event codes 10, 11, 14 and 26 each drop the current screen and raise a request flag that
		// the branches below consume.
		if ((actionCode = peekEvent()) == 10) {
			currentScreen = null;
			skipRequested = true;
		} else if (actionCode == 11) {
			currentScreen = null;
			busy = true;
		} else if (actionCode == 14) {
			currentScreen = null;
			resumeRequested = true;
		} else if (actionCode == 26) {
			currentScreen = null;
			exitRequested = true;
		}

		System.out.println("------------------------------------------------>" + actionCode);

		// Counts down in 125 steps. Above 4000 it only decrements; below 4000 it draws the whole
		// seconds (3875 shows 3), lets the abort keys open the abort menu, and takes over the
		// frame.
		if (countdownActive && pauseDepth == 0 && countdown > 0) {

			if (countdown < 4000) {
				activeFont.drawText("" + (countdown / 1000), 120, 149, 3);
				countdown -= 125;

				if ((pressedKeys & 0x408000) != 0 || abortRequested || exitRequested) {
					exitRequested = false;
					stopPlayer(255);
					openMenu(abortMenuItems, abortMenuActions);
					setMode(3);
				}

				return true;
			}
			countdown -= 125;
		}

		// Intersects SpriteSheet's clip with the 240×298 screen.
		int ypos = 0 > SpriteSheet.clipY ? 0 : SpriteSheet.clipY;
		int width = 240 > SpriteSheet.clipWidth ? SpriteSheet.clipWidth : 240;
		int height = 298 > SpriteSheet.clipY + SpriteSheet.clipHeight
				? SpriteSheet.clipY + SpriteSheet.clipHeight
				: 298;

		screenGraphics.setClip(0, ypos, width, height - ypos);

		if (pendingText != "" && pauseDepth == 0) {

			String targ2 = pendingText;

			// Wrap the text again only when it changed
			if (layoutText != pendingText) {

				// Wrapping is cached: it is redone only when a different string object becomes
				// pending, and the break table is copied into lineBreaks.
				layoutText = pendingText;
				SpriteSheet.tabStop = 4;

				short[] dataTemp = activeFont.wrapText(targ2, 236, 298);
				lineBreaks = new short[dataTemp.length];

				for (int i = 0; i < dataTemp.length; i++) {
					lineBreaks[i] = dataTemp[i];
				}
			}

			// Slide timing: ticks 0–19 move the text in from offset 60 (tick 10 is 30); ticks
			// 20–100 hold it. After 100, text with more lines slides out (tick 110 is 30);
			// otherwise the tick returns to 20. Past 120 the text is cleared.
			if (scrollingText) {

				scrollOffset = 0;

				if (dialogTick < 20) {
					scrollOffset = 60 - 3 * dialogTick;
				} else if (dialogTick > 100) {

					if (advanceText(false, true)) {
						scrollOffset = (dialogTick - 100) * 3;
					}

					else {
						dialogTick = 20;
					}
				}

				if (dialogTick > 120) {
					pendingText = "";
					textLine = 0;
					dialogTick = 0;
				}

				int ypos2 = 0 > SpriteSheet.clipY ? 0 : SpriteSheet.clipY;
				int width2 = 240 > SpriteSheet.clipWidth ? SpriteSheet.clipWidth : 240;
				int height2 = 272 > SpriteSheet.clipY + SpriteSheet.clipHeight
						? SpriteSheet.clipY + SpriteSheet.clipHeight
						: 272;

				screenGraphics.setClip(0, ypos2, width2, height2 - ypos2);
				activeFont.drawTextRange(pendingText, 2, 267 + scrollOffset, 36, 236,
						textLine, textLine + 4, true);

				// dialogTick is 0 on the first frame and again right after the text clears, so the
				// script runs at both points.
				if (dialogTick == 0) {
					runScript();
				}

				dialogTick++;
				return false;
			}

			System.out.println("??????????????????????????????" + stage);

			if (stage > 1) {

				System.out.println("INSIDEEEEEEEEEEEEEEEE");

				// Confirm keys or a touch on the text skip the opening bars outside briefing mode
				// while lastAction is 15 or lower. Otherwise they page the text; when more text
				// remains, the frame is redrawn at once.
				if ((pressedKeys & 0x4020) != 0 || resumeRequested) {

					resumeRequested = false;
					clearKeys();
					removeEvent(14);
					touchPending = false;

					System.out.println("HELOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");

					if (screenMode != 5 && lastAction <= 15) {
						stage = 8;
					} else if (advanceText(false, false)) {
						if (pendingText != "")
							return renderFrame();
						return true;
					}
				}
				if ((pressedKeys & 0x810000) != 0 || skipRequested) {

					skipRequested = false;
					removeEvent(14);
					touchPending = false;

					System.out.println("HELOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO SKIPSKIP");
					// Skip to the end of the message
					if (stage > 8) {
						// Past the opening (stage above 8), skip pages through until advanceText
						// reports the end.
						while (!advanceText(true, false)) {}
						return true;
					}
					stage = 8;
				}

				// Briefing layout: black bands top and bottom, the mission title (index capped at
				// 39), an overlay, and a touch region for event 14 that ends at briefScroll - 2.
				// The clip then shrinks to 18–272.
				if (screenMode == 5) {

					screenGraphics.setClip(0, 0, 240, 298);

					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 240, 36);
					screenGraphics.fillRect(0, 272, 240, 26);

					if (missionIndex >= 0) {
						int h2 = missionIndex;
						if (h2 >= 39) {
							h2 = 39;
						} else if (h2 >= 38) {
							h2 = 38;
						}
						String title = getString(0, 311 + h2);

						titleFont.setPalette(0);
						short[] titleBreaks = titleFont.wrapText(title, 210, 298);
						titleFont.drawWrappedText(title, titleBreaks, 2, 8, 0, -1, 6);
					}

					System.out.println("Hiiiiiiiiiiiiiiiiiiiiiiiiiiregistering");
					drawOverlay(screenGraphics, 7, 72, 73);

					removeEvent(14);
					addEvent(0, 0, 240, briefScroll - 2, 14);

					int ypos2 = 18 > SpriteSheet.clipY ? 18 : SpriteSheet.clipY;
					int width2 = 240 > SpriteSheet.clipWidth ? SpriteSheet.clipWidth : 240;
					int height2 = 272 > SpriteSheet.clipY + SpriteSheet.clipHeight
							? SpriteSheet.clipY + SpriteSheet.clipHeight
							: 272;

					screenGraphics.setClip(0, ypos2, width2, height2 - ypos2);
				}

				if (stage < 8) {

					// Opening bars grow from the centre line
					int barHeight;
					if (stage < 4) {
						barHeight = 2;
					} else {
						barHeight = 40 * (stage - 4) / 4;
					}

					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 230 - barHeight - 1, 240, (barHeight << 1) + 3);

					screenGraphics.setColor(0xE70000);
					screenGraphics.drawLine(0, 230 - barHeight, 240, 230 - barHeight);

					screenGraphics.setColor(0x3C0000);
					screenGraphics.drawLine(0, 230 + barHeight, 240, 230 + barHeight);
				}

				else {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 189, 240, 83);

					screenGraphics.setColor(0xE70000);
					screenGraphics.drawLine(0, 190, 240, 190);

					screenGraphics.setColor(0x3C0000);
					screenGraphics.drawLine(0, 270, 240, 270);

					// Shows four lines from textLine; the portrait animates from the low byte of
					// frameCounter wrapped to its frame count.
					activeFont.drawWrappedText(targ2, lineBreaks, 2, 200, textLine, 4, 20);

					if (portraitSprite != -1) {
						sprites[portraitSprite].drawFrame(portraitAnim,
								((int) frameCounter & 0xff) % sprites[portraitSprite].frameCounts[portraitAnim],
								180, 255, 0);
					}

					// The speaker marker sits on the left at x 2 or, when dialogSide is 1, on the
					// right at x 178, over a 62-pixel black square.
					if (dialogTick >= 0) {
						screenGraphics.setClip(0, 0, 240, 298);

						screenGraphics.setColor(0);
						int xPos = 2;
						if (dialogSide == 1) {
							xPos = 178;
						}
						screenGraphics.fillRect(xPos - 1, 127, 62, 62);
						sprites[8].drawSequence(dialogTick, xPos, 128, 0);
					}
				}
				return true;
			}
		}
		if (captionB != "" && stage > 1) {

			captionVisible = false;
			System.out.println("---------------------------------------------->" + captionVisible);

			int ypos2 = 0 > SpriteSheet.clipY ? 0 : SpriteSheet.clipY;
			int width2 = 240 > SpriteSheet.clipWidth ? SpriteSheet.clipWidth : 240;
			int height2 = 298 > SpriteSheet.clipY + SpriteSheet.clipHeight
					? SpriteSheet.clipY + SpriteSheet.clipHeight
					: 298;

			screenGraphics.setClip(0, ypos2, width2, height2 - ypos2);

			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 36);
			screenGraphics.fillRect(0, 272, 240, 26);

			int h2 = missionIndex;
			if (h2 >= 39) {
				h2 = 39;
			} else if (h2 >= 38) {
				h2 = 38;
			}
			titleFont.drawText(getString(0, 311 + h2), 2, 8, 20);

			drawOverlay(screenGraphics, -1, -1, 47);

			int ypos3 = 18 > SpriteSheet.clipY ? 18 : SpriteSheet.clipY;
			int width3 = 240 > SpriteSheet.clipWidth ? SpriteSheet.clipWidth : 240;
			int height3 = 272 > SpriteSheet.clipY + SpriteSheet.clipHeight
					? SpriteSheet.clipY + SpriteSheet.clipHeight
					: 272;

			screenGraphics.setClip(0, ypos3, width3, height3 - ypos3);

			if (stage < 8) {
				int barHeight;
				if (stage < 4) {
					barHeight = 2;
				} else {
					barHeight = 40 * (stage - 4) / 4;
				}

				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 149 - barHeight - 1, 240, (barHeight << 1) + 3);

				screenGraphics.setColor(0xFF00E0);
				screenGraphics.drawLine(0, 149 - barHeight, 240, 149 - barHeight);

				screenGraphics.setColor(0xB400FC);
				screenGraphics.drawLine(0, 149 + barHeight, 240, 149 + barHeight);
			}
			else {
				skipRequested = false;
				captionA = "";
				captionB = "";

				if (stage > 8) {

					if (screenMode == 5) {
						runScript();
					}
					return true;
				}
				stage = 8;
			}
			return true;
		}

		// While paused, a countdown of 5000 is held unchanged. Skip jumps a positive pause below
		// stage 32 to stage 32; otherwise it ends the pause at stage 63 with countdown -1.
		if (pauseDepth != 0) {
			if (countdown != 5000) {
				countdown -= 125;
				if ((pressedKeys & 0x810000) != 0 || skipRequested) {
					skipRequested = false;

					if (pauseDepth > 0 && stage < 32) {
						stage = 32;
					} else {
						countdown = -1;
						stage = 63;
					}
					clearKeys();
				}
			}
			return false;
		}

		return false;
	}
}
