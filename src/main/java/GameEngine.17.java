/*
 * Runs the per-tick objective logic for the current level, draws the selection markers and
 * off-screen arrows over it, and resets level state when a level starts. updateGameState counts
 * down timers and steers the focus unit according to gameMode, and handleSpriteEvent reacts to
 * unit events; both end the objective through restartLevel2 once their conditions are met.
 * paintSprites draws either the reached-level markers, the cursor, the focus unit or the three
 * nearest tagged actors, and reads the camera and clip fields. All state is static and shared, so
 * resetLevel must run before the tick methods read the working arrays it refills.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements IndexTable, Runnable {
	private static int[] scratch;
	private static int currentSound;
	private static int lastState = -1;
	private static int lastSlot = -1;

	private static int pendingScreen = -1;
	private static int heldKeys;
	private static int flags;
	private static int lastKey;
	private static long lastTickTime = 0L;
	private static AnimPlayer currentScreen2;
	private static int hitCount;
	private static int elapsed;
	static Graphics screenGraphics = null;
	static long frameCounter = 0L;
	private static String versionString = "x.x.x";
	private static String midletVersionKey = "MIDlet-Version";
	private static int[] dirY = { -6, 0, 10, 10, 15, 10, 10, 0, -5, -9, -17, -21, -17, -16, -18, -10 };
	private static int[] curveY = { 29, 39, 49, 47, 50, 49, 47, 39, 30, 22, 14, 8, 16, 10, 10, 32 };
	private static Image backgroundImage;
	static int viewHeight2;
	private static int itemCount;
	private static int exitCode;
	static short[][] collisionMap;
	static byte[][] animData;
	static Actor player;
	static byte difficulty;
	static byte[] animData2;
	static Actor targetSprite;
	private static int bonusTimer;
	static boolean canLand;
	static boolean gameOver2;
	static boolean bossFlag;
	private static int cameraX2;
	private static int cameraY2;

	public static int dirtyFlags;
	private static int cooldown;
	private static int effectFrame;
	private static int drawMode;

	static byte[] flagBytes;
	private static byte[] enemyKinds;

	private static short[][] foreground;

	static int currentLevel3;
	private static boolean hasCheckpoint;
	private static int frameIndex;
	static int gameMode;
	static boolean isTransition;
	private static int pauseTimer;
	private static int cursorX2;
	private static int cursorY2;
	private static int cursorW;
	private static int cursorH;
	private static short actionMask;
	private static int hudLeft;
	private static int hudTop;
	private static boolean canAttack;
	static boolean checkpointFlag;
	static boolean blockInput;
	static boolean aiOnly;
	private static byte cursorX3;
	private static byte cursorY3;
	private static byte primaryIndex;
	/**
	 * Parallel to actorList: refreshPriority sorts both arrays together in descending order of
	 * these values, and a removed slot is given -1 so it sinks to the end.
	 */
	static final byte[] priorityValues;
	static Actor[] actorList;
	/**
	 * A three-slot buffer kept sorted by distance and used only inside paintSprites; a distance of
	 * -1 marks an empty slot, and every slot is emptied again after drawing.
	 */
	private static Actor[] nearestSprites;
	private static int[] nearestDistances;
	private static int cooldownTimer;
	private static int continueIndex;
	private static String message2;
	private static int collected;
	static Actor focusUnit;
	static int spawnType;
	private static int eventCounter;
	static int lives;
	static Actor[] queue;
	private static String pendingText;
	private static String briefingTitle;
	private static int cutCounter;
	private static int bonusAmount;
	private static byte difficulty3;
	private static int pauseDepth;
	private static int delayI;
	private static int levelTheme;
	static int bonusId;

	/**
	 * Holds two bits per level entry, four entries per byte, indexed by level plus theme times 38;
	 * paintSprites tests the low bit and resetLevel sets both bits.
	 */
	private static final byte[] bitFlags;
	/**
	 * eventFlags and initialCounters are the initial copies; resetLevel copies them into
	 * currentStates and currentCounters, so only the working copies change during play.
	 */
	private static byte[] eventFlags;
	private static byte[] currentStates;
	private static byte[] initialCounters;
	private static byte[] currentCounters;
	static int lastSpriteId;
	static int savedSubstate;
	/**
	 * The orbit fields are filled by updateGameState when a follow sprite first comes close to a
	 * list-2 sprite in state 10.
	 */
	private static int orbitCenterX;
	private static int orbitCenterY;
	private static int orbitRadius;
	private static int orbitStartAngle;
	private static int orbitEndAngle;
	private static int orbitDirection;
	private static Actor bossUnit;
	static Actor followSprite;
	static Actor[] spriteLists;

	private static int dialogStyle;
	static int bonus;
	static int[] tileOffsetX;
	static int[] tileOffsetY;

	/**
	 * Called once per tick; queue reactions run first and even while paused, while everything
	 * after the level check is skipped outside an active objective.
	 */
	private static void updateGameState() {
		int i;
		// Each queued actor that targets the player while in state 8 is put back to state 3 toward
		// the player on every call.
		if (lives > 0 && difficulty == 0) {
			for (i = 0; i < lives; i += 1) {
				if (queue[i].target == player && queue[i].stateBytes[6] == 8) {
					queue[i].setState((byte) 3, player);
				}
			}
		}

		if (currentLevel3 < 0 || pauseDepth != 0 || currentLevel3 == 1001) {
			return;
		}

		if (cooldownTimer > 0) {
			if (!aiOnly || pendingText == "") {
				cooldownTimer -= 125;
			}

			// On expiry, mode 37 first sets delayI to 380 so that restartLevel2 sees it.
			if (cooldownTimer <= 0) {
				if (gameMode == 37) {
					delayI = 380;
				}

				restartLevel2();
				return;
			}
		}

		// dialogStyle acts as a target for bonus; a value of zero or less disables this exit.
		if (dialogStyle > 0 && bonus >= dialogStyle) {
			restartLevel2();
			return;
		}

		int distance;
		int threshold;
		Actor sprite;
		if (followSprite != null) {
			for (sprite = spriteLists[2]; sprite != null; sprite = sprite.next) {
				if ((sprite.flags & 16777216) == 0) {
					switch (sprite.stateBytes[6]) {
					case 10: // '\n'
						i = followSprite.distanceSquaredTo(sprite);
						// The squared distance must be below 3437, and a non-null bossUnit blocks
						// any further capture, so only the first sprite that qualifies is taken.
						if (i < 3437 && bossUnit == null) {
							Actor actor = sprite;
							int centerX = sprite.getCenterX();
							int centerY = actor.getCenterY();
							// Angles run 0 to 255 per turn, so sine(64 - a) serves as the cosine;
							// the player heading in stateBytes[1] is scaled by 16 onto that range.
							int offsetX = 50 * sine(256 - (player.stateBytes[1] << 4));
							int offsetY = 25
									* sine(64 - (256 - (player.stateBytes[1] << 4)));
							int anchorX = player.posX - offsetX;
							int anchorY = player.posY - offsetY;
							bossUnit = actor;
							orbitStartAngle = 0;
							// The sprite's animation id and frame are saved so that mode 2 can
							// restore them after the unit has been switched to -1.
							lastSpriteId = actor.stateBytes[2];
							savedSubstate = actor.stateBytes[18];

							// The shift binds after the addition, so this is the midpoint: an
							// anchor of 1000 and a centre of 3000 give 2000.
							orbitCenterX = anchorX + centerX >> 1;
							orbitCenterY = anchorY + centerY >> 1;
							// The radius is half the anchor-to-sprite distance: dx 600 and dy 800
							// give isqrt(1000000) = 1000, so the radius is 500.
							int dx = anchorX - centerX;
							if (dx <= 0) {
								dx = -dx;
							}
							int dy = anchorY - centerY;
							if (dy <= 0) {
								dy = -dy;
							}
							orbitRadius = isqrt(dx * dx + dy * dy) >> 1;

							// find the angle on the orbit closest to the anchor point
							for (int angle = 0; angle < 256; angle++) {
								// The loop stops at the first angle whose orbit point lies within
								// 768 of the anchor on both axes; if none does, the start angle
								// stays 0 and the end angle keeps its previous value.
								int pointX = orbitCenterX
										+ (orbitRadius >> 8)
										* sine(angle);
								int pointY = orbitCenterY
										+ (orbitRadius >> 8)
										* sine(64 - angle);
								int diffX = anchorX - pointX;
								if (diffX <= 0) {
									diffX = -diffX;
								}
								int diffY = anchorY - pointY;
								if (diffY <= 0) {
									diffY = -diffY;
								}
								if (diffX < 768 && diffY < 768) {
									orbitStartAngle = angle;
									orbitEndAngle = angle;
									break;
								}
							}

							// An end angle from 64 to 192 makes the orbit step +10 per update; any
							// other angle makes it step -10.
							if (orbitEndAngle >= 64 && orbitEndAngle <= 192) {
								orbitDirection = 10;
							} else {
								orbitDirection = -10;
							}
						}
						break;
					}
				}
			}

		}

		switch (gameMode) {
		case 7: // '\007'
			// Mode 7 ends only when exitCode is 4 or 1.
			if (exitCode == 4 || exitCode == 1) {
				restartLevel2();
				break;
			}
			break;

		case 8: // '\b'
		case 9: // '\t'
			centerOnTarget();
			break;

		case 3: // '\003'
			// Mode 3 counts continueIndex down by 125 per call; at expiry it pushes units away
			// from the focus unit, then either restarts (player dead) or advances the script.
			if (continueIndex > 0) {
				continueIndex -= 125;
				if (continueIndex <= 0) {
					pushNearbyUnits(focusUnit.posX, focusUnit.posY, 100, 55000,
							null);
					if (focusUnit != null) {
						focusUnit.handleMessage(7, null);
					}

					if (player.stats[0] <= 0) {
						restartLevel2();
						break;
					}

					// Setting -1 makes the > 0 test fail, so the expiry block runs only once.
					continueIndex = -1;
					runScript();
				}
				break;
			}
			break;

		case 2: // '\002'
			long max;
			if (focusUnit != null) {
				max = player.distanceSquaredTo(focusUnit);
			} else {
				max = 0L;
			}

			// Progress is scaled from the squared distance, which is capped at 5500000 and
			// computed in long to avoid overflow: with collected 1000 and a distance of 2750000,
			// continueIndex becomes 500.
			dirtyFlags |= 32;
			if (max > 5500000L) {
				max = 5500000L;
			}

			message2 = getStringAt(0, 108);
			continueIndex = (int) ((long) collected * max / 5500000L);

			if (focusUnit != null && focusUnit.stats[0] > 0
					&& continueIndex < collected) {
				if (focusUnit.stateBytes[0] != 6) {
					// A focus unit below its stats[1] value is stopped, given zero health and put
					// in state 0.
					if (focusUnit.stats[0] < focusUnit.stats[1]) {
						focusUnit.health = 0;
						focusUnit.updateVelocityFromSpeed();
						focusUnit.stateBytes[6] = 0;
						focusUnit.setState((byte) 0, null);
					} else if (max <= 13750L) {
						if (focusUnit.stateBytes[6] != 5
								&& (focusUnit.flags & 1024) == 0) {
							focusUnit.stateBytes[6] = 8;
							focusUnit.stateBytes[2] = -1;
							focusUnit.health = 0;
							focusUnit.updateVelocityFromSpeed();
							focusUnit.target = player;
							focusUnit.update(false);
							focusUnit.updateSprite();
						}
					} else if (focusUnit.stateBytes[2] == -1) {
						if (lastSpriteId == -1) {
							focusUnit.stateBytes[6] = 7;
						} else {
							focusUnit.stateBytes[2] = (byte) lastSpriteId;
							focusUnit.stateBytes[18] = (byte) savedSubstate;
							focusUnit.applyFrame();
						}
					} else {
						lastSpriteId = focusUnit.stateBytes[2];
						savedSubstate = focusUnit.stateBytes[18];
					}

				}

				// A state-6 unit at half its stats[1] or less (100 when stats[1] is 200) passes
				// the focus to the next unit of spawnType; the objective ends if there is none.
				if (focusUnit.stateBytes[0] == 6
						&& focusUnit.stats[0] <= focusUnit.stats[1] >> 1) {
					focusUnit.flags &= 0xfffff7ff;
					Actor unit1;
					if ((unit1 = findUnit(2, -1, spawnType)) == null) {
						restartLevel2();
					} else {
						unit1.handleMessage(1794, focusUnit);
						unit1.stateBytes[2] = -1;
						lastSpriteId = -1;
						savedSubstate = -1;

						focusUnit.stateBytes[0] = 5;
						focusUnit.stateBytes[6] = 0;
						focusUnit = unit1;
					}

				}
			} else {
				// When progress reaches collected, delayI is set to 134 before the restart; a dead
				// focus unit restarts without it.
				if (continueIndex >= collected) {
					delayI = 134;
				}

				restartLevel2();
			}
			break;

		case 13: // '\r'
			distance = player.distanceSquaredTo(focusUnit);
			dirtyFlags |= 32;
			// The threshold widens to 19800 when the unit's heading quadrant (stateBytes[1] >> 2)
			// is 0 or 2.
			threshold = 11137;
			if (focusUnit.stateBytes[1] >> 2 == 0
					|| focusUnit.stateBytes[1] >> 2 == 2) {
				threshold = 19800;
			}
			// Close range drains progress by 125, middle range pulls it by 62 toward collected/2
			// (700 becomes 638 when collected is 1000), and far range raises it by 31, capped at
			// collected.
			if (distance < threshold) {
				continueIndex -= 125;
				message2 = getStringAt(0, 106);
			} else if (distance < 85937) {
				if (continueIndex - 62 > collected / 2) {
					continueIndex -= 62;
				} else if (continueIndex + 62 < collected / 2) {
					continueIndex += 62;
				}
				message2 = getStringAt(0, 105);
			} else if (message2 != null
					&& message2.compareTo(getStringAt(0, 109)) != 0) {
				continueIndex += 31;
				continueIndex = continueIndex <= collected ? continueIndex
						: collected;
				message2 = getStringAt(0, 107);
			}
			// The mode ends when progress reaches 0 or exactly collected, or when both player and
			// focus unit carry flag 2097152.
			if (continueIndex <= 0 || continueIndex == collected
					|| (player.flags & 2097152) != 0
					&& (focusUnit.flags & 2097152) != 0) {
				restartLevel2();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Each set bit of actionMask forbids one situation, and any match returns false: for example,
	 * a mask of 6 with canLand true gives false through bit 2.
	 */
	private static boolean isActionAllowed() {
		if (((actionMask & 2) == 2 && canLand)
				|| ((actionMask & 1) == 1 && (!canLand || (player.flags & 1024) != 0))
				|| ((actionMask & 4) == 4 && player.getHealth() != 0)
				|| ((actionMask & 0x10) == 16 && (player.stateBytes[0] != 3 || (player.flags & 2048) == 0))) {
			return false;
		}
		return true;
	}

	/**
	 * Draws nothing during checkpoints, AI-only play, pauses, a negative theme, or either
	 * game-over flag.
	 */
	private static void paintSprites() {
		if (checkpointFlag || aiOnly || pauseDepth != 0 || levelTheme < 0
				|| gameOver2 || bossFlag) {
			return;
		}
		// The fixed markers sit at tile offsets plus a pixel offset, minus the camera; marker 31
		// is drawn only on difficulty 0.
		int i = tileOffsetX[35] + 352;
		int j = tileOffsetY[35] + 352;
		drawMode = 53;
		drawSelection(i - cameraX2, j - cameraY2, false);
		i = tileOffsetX[12] + 242;
		j = tileOffsetY[12] + 594;
		drawMode = 54;
		drawSelection(i - cameraX2, j - cameraY2, false);
		i = tileOffsetX[6] + 352;
		j = tileOffsetY[6] + 352;
		drawMode = 46;
		drawSelection(i - cameraX2, j - cameraY2, false);
		if (difficulty == 0) {
			i = tileOffsetX[31] + 352;
			j = tileOffsetY[31] + 352;
			drawMode = 45;
			drawSelection(i - cameraX2, j - cameraY2, false);
		}
		// Outside a level, each reached level of the current theme (38 per theme) gets a marker
		// and arrow, and drawing stops there.
		if (currentLevel3 < 0) {
			int first = levelTheme * 38;
			int end = first + 38;
			for (int index = first; index < end; index++) {
				// two bits per level; the low bit marks it as reached
				if (((bitFlags[index / 4] & 255) >> (index % 4 << 1) & 1) == 1) {
					// Column comes from foreground[][2] and row from [1]; the pixel result is
					// shifted down by 8 and shifted back up for drawOffscreenArrow.
					short tileCol = foreground[index - first][2];
					short tileRow = foreground[index - first][1];
					int pixelX = toPixelX(tileCol, tileRow) >> 8;
					int pixelY = toPixelY(tileCol, tileRow) >> 8;
					screenGraphics.setColor(41215);
					// The clip is x 0, y max(0, lastY), width min(240, tempX) and height min(298,
					// lastY + tempY) - max(0, lastY); a lastY of -10 with a tempY of 100 gives y 0
					// and height 90.
					screenGraphics.setClip(0,
							0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY,
							240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX
									: 240,
							(298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY
									+ SpriteSheet.tempY
									: 298)
									- (0 > SpriteSheet.lastY ? 0
											: SpriteSheet.lastY));
					drawMode = 49;
					drawSelection(pixelX - cameraX2, pixelY - cameraY2, true);
					drawOffscreenArrow(pixelX + 12 << 8, pixelY + 12 << 8, false,
							true, false, false, false);
				}
			}

			return;
		}

		if (gameMode == 34 || gameMode == 35) {
			return;
		}

		// Cursor modes mark the cursor centre with an arrow 5632 above it in the same 8-bit
		// shifted units; only mode 10, and mode 4 with mask bit 2, go on to draw more.
		if (gameMode == 10 || gameMode == 4 || gameMode == 11
				|| gameMode == 33 || gameMode == 17) {
			screenGraphics.setColor(0xff00ff);
			screenGraphics
					.setClip(
							0,
							0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY,
							240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX
									: 240,
							(298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY
									+ SpriteSheet.tempY
									: 298)
									- (0 > SpriteSheet.lastY ? 0
											: SpriteSheet.lastY));
			drawMode = 50;
			drawSelection((cursorX2 >> 8) - cameraX2 + cursorW / 2,
					(cursorY2 >> 8) - cameraY2 + cursorH / 2, true);
			// The pulse ramps from 0 to 255 over 16 frames: frame 8 gives 136 and frame 15 gives
			// 255.
			int pulse = (int) (255L * (frameCounter & 15L) / 15L);
			screenGraphics.setColor(pulse, 0, pulse);
			effectFrame = 30;
			drawOffscreenArrow(cursorX2 + (cursorW / 2 << 8),
					(cursorY2 + (cursorH / 2 << 8)) - 5632, true, false, false,
					true, false);
			if (gameMode != 10 && (gameMode != 4 || (actionMask & 2) != 2)) {
				return;
			}
		}

		// A tagged, visible focus unit is drawn alone, red in modes 1 and 2 and yellow otherwise,
		// and the nearest-actor scan is skipped.
		if (focusUnit != null
				&& (focusUnit.stateBytes[0] == 2 || focusUnit.stats[0] > 0)
				&& (focusUnit.flags & 2048) != 0
				&& (focusUnit.flags & 4096) == 0) {
			if (gameMode == 1 || gameMode == 2) {
				screenGraphics.setColor(0xff0000);
				drawMode = 51;
			} else {
				screenGraphics.setColor(0xffff00);
				drawMode = 50;
			}

			screenGraphics.setClip(0, 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY,
							240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX
									: 240,
							(298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY
									: 298) - (0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY));
			int centerX = focusUnit.getCenterX();
			int centerY = focusUnit.getCenterY();
			drawSelection((centerX >> 8) - cameraX2, (centerY >> 8) - cameraY2, true);
			int pulse = (int) (255L * (frameCounter & 15L) / 15L);
			if (gameMode == 1 || gameMode == 2) {
				screenGraphics.setColor(pulse, 0, 0);
				effectFrame = 30;
			} else {
				screenGraphics.setColor(pulse, pulse, 0);
				effectFrame = 29;
			}
			drawOffscreenArrow(centerX, centerY - 5632, false, false, false, gameMode != 10, focusUnit != null && ((focusUnit.flags & 0xc020000) != 0 || gameMode == 5 || gameMode == 6));
			return;
		}
		if (gameMode == 20 || gameMode == 21 || gameMode == 24) {
			return;
		}
		// keep the three visible sprites nearest to the player, sorted by distance
		for (int sel = 0; sel < 3; sel++) {
			nearestDistances[sel] = -1;
			nearestSprites[sel] = null;
		}
		int mobCount = 0;
		// Only tagged actors other than the player, with flag 4096 clear, are marked and ranked;
		// mode 4 considers list 3 alone.
		for (int list = 0; list < 4; list++) {
			Actor sprite = spriteLists[list];
			while (sprite != null) {
				if ((sprite.flags & 2048) == 2048 && sprite != player
						&& (sprite.flags & 4096) == 0) {
					if (gameMode == 4 && list != 3) {
						sprite = sprite.next;
						continue;
					}
					if ((gameMode == 1 && sprite.stateBytes[0] == 8)
							|| gameMode == 2) {
						screenGraphics.setColor(0xff0000);
						drawMode = 51;
					} else {
						screenGraphics.setColor(0xffff00);
						drawMode = 50;
					}
					screenGraphics
							.setClip(
									0,
									0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY,
									240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX
											: 240,
									(298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY
											+ SpriteSheet.tempY
											: 298)
											- (0 > SpriteSheet.lastY ? 0
													: SpriteSheet.lastY));
					int centerX = sprite.getCenterX();
					int centerY = sprite.getCenterY();
					drawSelection((centerX >> 8) - cameraX2, (centerY >> 8) - cameraY2,
							true);
					int distance = sprite.distanceSquaredTo(player);
					int slot;
					// The first empty slot or the first larger distance wins, and ties go after:
					// with [100, 400, -1], a distance of 250 takes slot 1 and moves 400 into slot
					// 2.
					for (slot = 0; slot < 3 && nearestDistances[slot] != -1
							&& distance >= nearestDistances[slot]; slot++) {
					}

					if (slot < 3) {
						int shift = 2;
						while (shift > slot) {
							nearestSprites[shift] = nearestSprites[shift - 1];
							nearestDistances[shift] = nearestDistances[shift - 1];

							shift--;
						}
						nearestSprites[slot] = sprite;
						nearestDistances[slot] = distance;
					}
				}
				sprite = sprite.next;
			}
		}
		// Only actors still alive get arrows, and only the first of them drawn gets the extra flag
		// through mobCount.
		for (int sel = 0; sel < 3; sel++) {
			Actor sprite;
			if (nearestDistances[sel] != -1
					&& (sprite = nearestSprites[sel]).stats[0] > 0) {
				int pulse = (int) (255L * (frameCounter & 15L) / 15L);
				if ((gameMode == 1 && sprite.stateBytes[0] == 8) || gameMode == 2) {
					screenGraphics.setColor(pulse, 0, 0);
					effectFrame = 30;
				} else {
					screenGraphics.setColor(pulse, pulse, 0);
					effectFrame = 29;
				}
				screenGraphics
						.setClip(
								0,
								0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY,
								240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX
										: 240,
								(298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY
										+ SpriteSheet.tempY
										: 298)
										- (0 > SpriteSheet.lastY ? 0
												: SpriteSheet.lastY));
				drawOffscreenArrow(sprite.getCenterX(),
						sprite.getCenterY() - 5632, false, false, false, (mobCount == 0 && gameMode != 10), false);
				if (mobCount == 0) {
					mobCount = 1;
				}
				nearestDistances[sel] = -1;
				nearestSprites[sel] = null;
			}
		}
	}

	/**
	 * When a unit's frame index reaches past its animation length and past cursorX3, cursorY3 is
	 * raised to 127 before the re-ranking.
	 */
	public static void onUnitChanged(Actor actor) {
		if ((actor.stateBytes[18] >= animData[actor.stateBytes[2]].length)
				&& (actor.stateBytes[18] > cursorX3)) {
			cursorY3 = 127;
		}
		refreshPriority();
	}

	/**
	 * A pairwise exchange sort over four slots keeps actors aligned with their priorities, and
	 * cursorY3 is only ever raised here; the player must be present in actorList, otherwise the
	 * final scan runs past the end.
	 */
	private static void refreshPriority() {
		for (int i = 0; i < 4; i++) {
			for (int j = i + 1; j < 4; j++) {
				if (priorityValues[i] < priorityValues[j]) {
					byte b = priorityValues[i];
					priorityValues[i] = priorityValues[j];
					priorityValues[j] = b;
					Actor tmpActor = actorList[i];
					actorList[i] = actorList[j];
					actorList[j] = tmpActor;
				}
			}
		}

		for (int i = 0; i < 4; i++) {
			if ((actorList[i] != player) && (cursorY3 < priorityValues[i])) {
				cursorY3 = priorityValues[i];
			}
		}

		byte b = 0;
		while (actorList[b] != player) {
			b = (byte) (b + 1);
		}
		// Dirty bit 4 is set only when the player's slot actually changes.
		if (primaryIndex != b) {
			primaryIndex = b;
			dirtyFlags |= 4;
		}
	}

	public static void handleSpriteEvent(Actor unit, int event) {
		int i;
		if (lives > 0 && difficulty == 0) {
			for (i = 0; i < lives; i++) {
				// Event 1 sends message 1 and clears flag bits 0x200000 and 0x100; event 2 sends
				// 770; event 4 targets targetSprite if it is tagged or in state 8 or 9, otherwise
				// the player.
				if (event == 1) {
					queue[i].handleMessage(1, unit);
					queue[i].flags &= -2097409;
				} else if (event == 2) {
					queue[i].handleMessage(770, unit);
					queue[i].updateState();
				} else if (event == 4) {
					if ((targetSprite != null)
							&& (((targetSprite.flags & 2048) == 2048)
									|| (targetSprite.stateBytes[6] == 9) || (targetSprite.stateBytes[6] == 8)))
						queue[i].setState((byte) 4, targetSprite);
					else
						queue[i].setState((byte) 3, player);
				}
			}
		}

		// The death of a tagged queue member ends the objective immediately.
		if ((lives > 0) && (difficulty == 0) && (unit.stats[0] <= 0)) {
			for (i = 0; i < lives; i++) {
				if ((unit == queue[i]) && ((unit.flags & 2048) != 0)) {
					restartLevel2();
					return;
				}
			}
		}

		if (currentLevel3 < 0) {
			return;
		}

		if ((aiOnly) && ((unit.stateBytes[6] == 3) || (unit.stateBytes[6] == 4))
				&& (unit.stats[0] <= 0)) {
			restartLevel2();
			return;
		}

		if (pauseDepth != 0) {
			return;
		}

		short[] levelRow = null;
		if (currentLevel3 != 1001) {
			levelRow = foreground[currentLevel3];
		}
		// levelRow[step + 1] holds the condition mask for the current step, using the same bits as
		// actionMask.
		int step = frameIndex;
		if (unit == player) {
			switch (event) {
			case 1:
				if ((gameMode == 9) && ((unit.flags & 2048) != 0)) {
					focusUnit = null;
					runScript();
					return;
				}
				break;
			default:
				break;
			}
		}

		// Units with neither flag 0x800 nor 0x1000000 trigger no objective logic.
		if ((unit.flags & 0x1000800) == 0)
			return;
		// While input is blocked, only event 7 is handled: the unit's slot is emptied, its
		// priority set to -1 and the order rebuilt.
		if (blockInput) {
			if (event == 7) {
				for (int slot = 0; slot < actorList.length; slot++) {
					if (actorList[slot] == unit) {
						actorList[slot] = null;
						priorityValues[slot] = -1;
						refreshPriority();
					}

				}

			}

			return;
		}

		switch (gameMode) {
		case 1: // '\001'
			if (unit.stats[0] <= 0) {
				if (unit == focusUnit) {
					focusUnit = null;
				}
				short condition;
				if ((((condition = levelRow[step + 1]) & 2) == 2 && canLand)
						|| ((condition & 1) == 1 && !canLand)
						|| ((condition & 0x10) == 16 && (player.stateBytes[0] != 3 || (player.flags & 2048) == 0))) {
					restartLevel2();
					return;
				}
			}
			return;

		case 4: // '\004'
		case 33: // '!'
			// Modes 4 and 33 end only when a dead state-5 unit falls on a step whose mask has bit
			// 2.
			if (unit.stateBytes[0] == 5 && unit.stats[0] <= 0
					&& (levelRow[step + 1] & 2) == 2)
				break;
			return;

		case 6: // '\006'
			return;

		case 9: // '\t'
		case 10: // '\n'
		case 13: // '\r'
			if ((unit.flags & 3) == 3 && unit.stats[0] <= 0) {
				if (unit == focusUnit) {
					focusUnit = null;
				}
				break;
			}
			return;

		case 37: // '%'
			// Mode 37 starts the countdown that updateGameState runs, by loading cooldownTimer
			// with collected.
			if (focusUnit.stateBytes[2] < 4) {
				cooldownTimer = collected;
				message2 = getStringAt(0, 377);
				focusUnit.flags |= 131072;
				return;
			}
			return;

		default:
			return;
		}
		// Reached only through a break, that is when a case confirmed the end condition.
		restartLevel2();
	}

	/**
	 * resetLevel refills the working arrays and clears the per-level counters; gameMode comes from
	 * column 0 of the level's foreground row.
	 */
	private static void resetLevel() {
		difficulty3 = animData2[difficulty];
		bonusTimer = 0;

		dirtyFlags |= 16;

		frameIndex = 0;
		pauseDepth = 0;
		bonusAmount = 0;

		cutCounter = 0;
		delayI = -1;
		bonusId = -1;
		cooldownTimer = 0;
		eventCounter = 0;
		pauseTimer = 0;

		System.arraycopy(eventFlags, 0, currentStates, 0, eventFlags.length);

		System.arraycopy(initialCounters, 0, currentCounters, 0,
				initialCounters.length);

		System.arraycopy(flagBytes, 0, enemyKinds, 0, flagBytes.length);

		canAttack = true;
		briefingTitle = "";

		itemCount = 0;
		hitCount = 0;
		elapsed = 0;

		hasCheckpoint = false;
		isTransition = false;

		bonusId = -1;
		cooldown = 3000;

		gameMode = foreground[currentLevel3][0];
		int i = currentLevel3 + levelTheme * 38;

		int j = i;
		// The text chunk index maps entry 38 to chunk 10 and every entry from 39 up to chunk 25;
		// the resource must stay loaded between loadResource and unloadResource.
		if (i == 38) {
			i = 10;
		}

		if (i >= 39) {
			i = 25;
		}

		loadResource("/o");

		byte[] chunk = takeChunk(0 + i);
		buildStringTable(1, chunk, null);
		unloadResource();

		// Both bits of entry j are set: j = 41 gives byte 10 and shift 2, so the mask is binary
		// 1100.
		int k = j / 4;
		bitFlags[k] = (byte) (bitFlags[k] & (byte) ~(3 << (j % 4 << 1)));
		bitFlags[k] = (byte) (bitFlags[k] | (byte) (3 << (j % 4 << 1)));
		hudLeft = -240;
		hudTop = -298;
		viewHeight2 = 50;
	}

	/**
	 * Clears the title, resets the level, queues sound 2 and then hands over to the script.
	 */
	private static void restartLevel() {
		briefingTitle = "";
		resetLevel();
		queueSound(2);
		runScript();
	}
}
