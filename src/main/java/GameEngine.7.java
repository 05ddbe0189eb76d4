/*
 * Runs one game tick on a MIDP Canvas, with all state kept in static fields shared across ticks.
 * In touch mode (screenMode 5), the touch point held in mapHeight/lastKey is first turned into
 * synthetic key bits in keyHold and actionFlags, and keyHold is kept in lastAction for the next
 * tick. The tick then handles the idle-menu timeout, a view phase that alternates on pauseTime,
 * camera easing and clamping, and a drifting scroll offset in aiOnly mode. After that it moves the
 * player or the AI craft, updates sprites, projectiles and clocks, and finally checks whether to
 * open the menu. World positions are stored shifted left by 8, so ">> 8" gives pixels and 125 is
 * the per-tick time step.
 */
import javax.microedition.lcdui.Canvas;

public final class GameEngine extends Canvas implements IndexTable, Runnable {
	private static int count;
	private static int[] scratch;

	private static int frame;
	private static int currentSound;
	private static boolean waiting = false;
	private static int heldKeys, flags;
	private static int actionFlags, flags2;
	private static Rect currentScreen = null;
	private static int mapHeight;
	private static int lastKey;
	private static int touchX;
	private static int touchY;
	private static boolean started = false;
	private static long lastTickTime = 0L;
	private static boolean blocked2;
	private static int pendingKey = -1;
	private static boolean inMenu = false;

	static boolean dirty;
	static int stage;
	static int actionCounter;
	static int comboCount;
	private static int attackCooldown;
	static int cameraX4;

	static int cameraY4;

	private static int flashTimer = 0;

	private static int elapsed;
	private static long startTime = 0L;

	public static boolean debugDraw = false;
	private static boolean hasSound = false;
	private static boolean ready = false;
	private static long animClock;
	static long frameCounter = 0L;
	private static long frameStartTime = 0L;

	private static long pauseTime = 0L;
	private static boolean gameOver = false;

	private static boolean closing = false;
	private static int speed = 1;
	private static boolean exitRequested2 = false;

	private static int actionCode = -1;

	static int goalX;
	static int selectedIndex2;

	/**
	 * Dead-zone half-sizes for the touch offset: frameDelay is compared with the Y offset and
	 * frameRate with the X offset. Each touch tick resets them to 22/26 before a case may change
	 * them.
	 */
	private static int frameDelay = 30;
	private static int frameRate = 30;

	/**
	 * Per-facing tables indexed by stateBytes[1] (0–15). Added to the player's screen position,
	 * xOffsets and dirX give the left and right edges of the first touch box, and dirY and curveY
	 * give its top and bottom.
	 */
	private static int[] xOffsets = { -36, -38, -36, -25, -16, -12, 0, 4, 4, 7, 4, -10, -17, -27, -36, -38 };
	private static int[] dirX = { 2, 0, 0, 10, 18, 25, 36, 39, 38, 39, 38, 24, 12, 11, 0, 0 };
	private static int[] dirY = { -6, 0, 10, 10, 15, 10, 10, 0, -5, -9, -17, -21, -17, -16, -18, -10 };
	private static int[] curveY = { 29, 39, 49, 47, 50, 49, 47, 39, 30, 22, 14, 8, 16, 10, 10, 32 };

	/**
	 * Despite their names, arcStartX and arcStartY are the left and right X edges of the second
	 * touch box, added to the player's screen X.
	 */
	private static int[] arcStartX = { -36, -33, -25, -13, -17, -24, -30, -36, -42, -38, -30, -21, -16, -26, -33, -38 };
	private static int[] arcStartY = { 39, 45, 24, 20, 15, 20, 30, 36, 39, 40, 32, 18, 17, 28, 25, 37 };

	/**
	 * The top and bottom Y edges of the second touch box, added to the player's screen Y.
	 */
	private static int[] angleOffsets = { -4, -10, -7, -23, -23, -18, -13, -9, -4, -6, -11, -15, -17, -9, -6, -6 };
	private static int[] arcRadius = { 28, 31, 33, 41, 48, 45, 36, 33, 30, 30, 35, 37, 52, 46, 45, 38 };
	/**
	 * Key bit chosen by the touch logic. Nothing here resets it, so a tick that chooses nothing
	 * keeps the previous value.
	 */
	private static int keyHold = 0;

	/**
	 * Holds the previous tick's keyHold. Several branches fire only when it is -1 or 32, so a held
	 * choice is not re-triggered.
	 */
	private static int lastAction = 0;
	private static int hintX = -1;

	private static int hintY = -1;
	private static boolean chatShownA = false;
	private static boolean chatShownB = false;
	private static boolean canHit = false;
	private static boolean blocked = false;

	private static int[] tileFlags;
	static boolean centerView = false;
	private static int hourOfDay;

	private static int animPhase;
	private static int[] frameSequence;
	private static int[] expectedLevel;
	private static int[] animNormalB;

	private static int[] bufferB;
	private static int[] deathFrames;
	private static int[] currentMenu;
	static boolean compactLayout;
	private static boolean[] flags3;
	static Actor player;
	static Actor targetSprite;
	static Actor attackTarget;
	static Actor dialogC;
	private static Actor bossActor;

	static int pendingAction;
	static int hintTileX;
	static int hintTileY;
	static boolean canLand;
	static boolean gameOver2;
	static boolean gameOver3;

	static boolean actionActive;
	static boolean bossFlag;
	private static boolean hideHud;

	public static int dirtyFlags;
	static int currentLevel3;

	static int gameMode;
	private static int lastKeyCode;
	static boolean checkpointFlag;
	static boolean aiOnly;

	private static String pendingText;
	private static int pauseDepth;
	private static int delayI;
	static int bonusId;
	private static int scrollX2;
	private static int scrollY2;
	private static int animTimer;

	private static int bounceOffset;
	private static int cullLeft;
	private static int cullTop;
	private static int cullWidth;
	private static int cullHeight;
	private static int pushX;
	private static int pushY;
	private static byte currentGear;
	private static byte defaultGear;
	private static byte fadeSpeed;
	private static short maxDamage;
	private static short minDamage;
	private static int jumpHoldFrames;

	static Actor[] spriteLists;

	private static SpriteSheet logoSprite;
	private static int lastCellX;
	private static int lastCellY;
	private static int cameraX3;
	private static int cameraY3;
	static int cameraX;
	static int cameraY;
	/** Target camera X/Y the camera eases toward. */
	static int camGoalX;
	static int camGoalY;
	/**
	 * Per-tick camera step equals velocity * 125, in the same shifted units as cameraX/cameraY.
	 */
	private static int camVelocityX;
	private static int camVelocityY;
	private static byte cameraState;
	static Actor focusSprite;

	private static int screenMode;

	/**
	 * Advances the game by one tick. The order matters: touch translation first, then the camera,
	 * then the player, sprites and clocks, and last the event and menu check.
	 */
	private static void tick2() {
		int j = 26;
		if (!blocked2 && screenMode == 5) {

			// Offset from the touch point to the player, in pixels. A positive dx means the touch
			// lies to the player's left.
			int dx = (player.posX >> 8) - (cameraX3 + mapHeight);
			int dy = (player.posY >> 8) - (cameraY3 + lastKey);

			// Default dead zone; case 3 widens it to 32 on both axes.
			frameDelay = 22;
			frameRate = 26;

			// Translate the touch point into key presses for the player's current state
			switch (player.stateBytes[0]) {

				case 3:

					frameDelay = 32;
					frameRate = 32;
					// Touches with lastKey above 272 are ignored in this state.
					if (lastKey > 272) {
						break;
					}

					int _tx = (player.posX >> 8) - (cameraX3 + mapHeight);
					// The Y reference sits 10 px below the player, and another 5 px lower when
					// facing 0 or 8.
					int _ty = ((player.posY >> 8) + 10) - (cameraY3 + lastKey);
					if (player.stateBytes[1] == 0 || player.stateBytes[1] == 8) {
						_ty += 5;
					}

					byte prevDir = player.stateBytes[1];
					int keyData = 0;

					// First box, in screen pixels with exclusive bounds. Example: facing 0 with
					// the player at screen (100,100) gives x 64..102 and y 94..129.
					int c1x1 = (player.posX >> 8) - (cameraX3) + xOffsets[player.stateBytes[1]];
					int c1x2 = (player.posX >> 8) - (cameraX3) + dirX[player.stateBytes[1]];

					int c1y1 = (player.posY >> 8) - cameraY3 + dirY[player.stateBytes[1]];
					int c1y2 = (player.posY >> 8) - cameraY3 + curveY[player.stateBytes[1]];

					int c2x1 = (player.posX >> 8) - (cameraX3) + arcStartX[player.stateBytes[1]];
					int c2x2 = (player.posX >> 8) - (cameraX3) + arcStartY[player.stateBytes[1]];

					int c2y1 = (player.posY >> 8) - cameraY3 + angleOffsets[player.stateBytes[1]];
					int c2y2 = (player.posY >> 8) - cameraY3 + arcRadius[player.stateBytes[1]];

					// A touch inside the first box, with nonzero health, sets bit 0x80000 and
					// blocked2. A touch inside the second box sets bit 1 only when lastAction is
					// -1. Any other touch falls to the 8-sector steering below.
					if (player.health != 0 && mapHeight > c1x1 && mapHeight < c1x2 && lastKey > c1y1
							&& lastKey < c1y2) {
						keyHold = 524288;
						actionFlags |= 0x80000;
						blocked2 = true;
						keyData = 10;
						System.out.println("Breakkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk");
					} else if (mapHeight > c2x1 && mapHeight < c2x2 && lastKey > c2y1 && lastKey < c2y2) {
						if (lastAction == -1) {
							keyHold = 1;
							actionFlags |= 1;
							blocked2 = true;
							keyData = 0;
						}
					} else {
						int _tdx = (_tx > 0) ? _tx : -_tx;
						int _tdy = (_ty > 0) ? _ty : -_ty;

						// If both |_tx| < frameRate and |_ty| < frameDelay, no sector is chosen
						// and keyHold keeps its old value. Example: _tx=40 and _ty=40 with both
						// thresholds at 32 lands in sector keyData 1.
						if (_tdx >= frameRate || _tdy >= frameDelay) {
							if (_tx > frameRate) {

								if (_ty > frameDelay) {

									// Every sector follows one pattern. If the facing already lies
									// in the sector's arc, bit 4 is set and the facing snaps to
									// the sector direction (6 here). If the facing lies in the
									// opposite arc, bit 0x100 is set and it snaps to the opposite
									// direction (14). Otherwise bit 0x40 or 0x10 is chosen from
									// the facing half.
									keyData = 1;
									if (player.stateBytes[1] > 4
											&& player.stateBytes[1] < 8) {
										keyHold = 4;
										actionFlags |= 4;
										player.setDirection(6);

									} else if (player.stateBytes[1] > 12) {
										keyHold = 256;
										actionFlags |= 0x100;
										player.setDirection(14);

									} else if (player.stateBytes[1] >> 1 <= 3
											|| player.stateBytes[1] >> 1 >= 7) {
										// A negative stateBytes[19] swaps which of 0x40 and 0x10
										// is used, so the same turn maps to the other bit.
										if (player.stateBytes[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.stateBytes[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}

								} else if (_ty < -frameDelay) {
									// Sector 7 uses the same pattern with directions 10 and 2.
									keyData = 7;
									if (player.stateBytes[1] > 8
											&& player.stateBytes[1] < 12) {
										keyHold = 4;
										actionFlags |= 4;
										player.setDirection(10);

									} else if (player.stateBytes[1] < 4) {
										keyHold = 256;
										actionFlags |= 0x100;
										player.setDirection(2);

									} else if (player.stateBytes[1] >> 1 <= 5
											&& player.stateBytes[1] >> 1 >= 2) {
										if (player.stateBytes[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.stateBytes[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}
								} else {
									// Sector 4 (horizontal only) snaps to 8 or 0. Facing values
									// below 2 or above 14 count as the opposite arc.
									keyData = 4;
									if (player.stateBytes[1] > 6
											&& player.stateBytes[1] < 10) {
										keyHold = 4;
										actionFlags |= 4;
										player.setDirection(8);

									} else if (player.stateBytes[1] < 2
											|| player.stateBytes[1] > 14) {
										keyHold = 256;
										actionFlags |= 0x100;
										player.setDirection(0);

									} else if (player.stateBytes[1] >> 1 <= 4) {
										if (player.stateBytes[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.stateBytes[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}
								}

							} else if (_tx < -frameRate) {
								if (_ty > frameDelay) {
									// Sectors 3, 9 and 6 mirror sectors 1, 7 and 4 for touches on
									// the other side of the player.
									keyData = 3;
									if (player.stateBytes[1] < 4
											&& player.stateBytes[1] > 0) {
										keyHold = 4;
										actionFlags |= 4;
										player.setDirection(2);

									} else if (player.stateBytes[1] > 8
											&& player.stateBytes[1] < 12) {
										keyHold = 256;
										actionFlags |= 0x100;
										player.setDirection(10);

									} else if (player.stateBytes[1] >> 1 <= 1
											|| player.stateBytes[1] >> 1 >= 5) {
										if (player.stateBytes[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.stateBytes[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}

								} else if (_ty < -frameDelay) {
									keyData = 9;
									if (player.stateBytes[1] > 12) {
										keyHold = 4;
										actionFlags |= 4;
										player.setDirection(14);

									} else if (player.stateBytes[1] > 4
											&& player.stateBytes[1] < 8) {
										keyHold = 256;
										actionFlags |= 0x100;
										player.setDirection(6);

									} else if (player.stateBytes[1] >> 1 >= 3) {
										if (player.stateBytes[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.stateBytes[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}
								} else {
									keyData = 6;
									if (player.stateBytes[1] > 14
											|| player.stateBytes[1] < 2) {
										keyHold = 4;
										actionFlags |= 4;
										player.setDirection(0);

									} else if (player.stateBytes[1] > 6
											&& player.stateBytes[1] < 10) {
										keyHold = 256;
										actionFlags |= 0x100;
										player.setDirection(8);

									} else if (player.stateBytes[1] >> 1 >= 4) {
										if (player.stateBytes[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.stateBytes[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}
								}

							} else if (_ty > frameDelay) {
								// Vertical-only sectors 2 and 8 snap to 4 or 12.
								keyData = 2;
								if (player.stateBytes[1] > 2
										&& player.stateBytes[1] < 6) {
									keyHold = 4;
									actionFlags |= 4;
									player.setDirection(4);

								} else if (player.stateBytes[1] > 10
										&& player.stateBytes[1] < 14) {

									keyHold = 256;
									actionFlags |= 0x100;
									player.setDirection(12);
								} else {
									int _tdir = player.stateBytes[1] >> 1;
									if (_tdir >= 6 || _tdir <= 2) {

										if (player.stateBytes[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.stateBytes[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}
								}

							} else {

								keyData = 8;
								if (player.stateBytes[1] > 10
										&& player.stateBytes[1] < 14) {
									keyHold = 4;
									actionFlags |= 4;
									player.setDirection(12);

								} else if (player.stateBytes[1] > 2
										&& player.stateBytes[1] < 6) {
									keyHold = 256;
									actionFlags |= 0x100;
									player.setDirection(4);

								} else {
									if (player.stateBytes[1] >> 1 <= 6
											&& player.stateBytes[1] >> 1 >= 2) {

										if (player.stateBytes[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.stateBytes[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}
								}
							}
						}

					}

					System.out.println("TTTTTTTTTTTTTTp " + keyData + " pp " + keyHold + " dir " + player.stateBytes[1]
							+ " prevDir " + prevDir + " Gear " + player.stateBytes[19]);
					// Any keyHold other than 16 or 64, including 4, 0x100 and the box bits, also
					// sets 0x10 and 0x40 in flags2.
					if (keyHold != -1) {
						if (keyHold == 16) {
							System.out.println("Pressed 44444444");
						} else if (keyHold == 64) {
							System.out.println("Pressed 6666666666");
						} else {
							System.out.println("Pressed 222222222222222222");
							flags2 |= 0x10;
							flags2 |= 0x40;
						}
					}
					break;
				case 4:
					if (lastKey > 272) {
						break;
					}
					int distX = frameRate;
					int distY = frameDelay;

					// While actionActive is false, case 4 produces no key at all.
					if (!actionActive) {
						System.out.println("1");
						break;
					}

					// Because of short-circuiting, tryStep is only called when stateBytes[6] is
					// not 5. A touch within 20 px on both axes of a point 30 px above the player
					// fires bit 1 once, since canHit is cleared.
					if ((player.stateBytes[6] == 5 || player.tryStep()) && canHit) {
						int c1x = (touchX - ((player.posX >> 8) - cameraX3));
						if (c1x < 0)
							c1x = -c1x;
						int c1y = (touchY - ((player.posY >> 8) - cameraY3 - 30));
						if (c1y < 0)
							c1y = -c1y;
						if (c1x <= 20 && c1y <= 20) {

							actionFlags |= 1;

							canHit = false;
							break;
						}
					}

					// Squared distance below 2500 means within 50 of the hint point. A hit clears
					// chatShownA, so the prompt fires only once.
					if (chatShownA && (dialogC != null || (hintX != -1 && hintY != -1))
							&& player.distanceSquaredToPoint(hintX, hintY) < 2500) {
						int c1x = (touchX - ((player.posX >> 8) - cameraX3));
						if (c1x < 0) {
							c1x = -c1x;
						}

						int c1y = (touchY - ((player.posY >> 8) - cameraY3 - 30));
						if (c1y < 0) {
							c1y = -c1y;
						}

						if (c1x <= 20 && c1y <= 20) {
							actionFlags |= 1;
							chatShownA = false;
							break;
						}
					}
					// Same touch test for chatShownB, but here the distance limit of 2500 is
					// inclusive.
					if (chatShownB && player.distanceSquaredToPoint(hintTileX, hintTileY) <= 2500) {
						int c1x = (touchX - ((player.posX >> 8) - cameraX3));
						if (c1x < 0) {
							c1x = -c1x;
						}

						int c1y = (touchY - ((player.posY >> 8) - cameraY3 - 30));
						if (c1y < 0) {
							c1y = -c1y;
						}

						if (c1x <= 20 && c1y <= 20) {
							actionFlags |= 1;
							chatShownB = false;
							break;
						}

					}

					// distX/distY start at the thresholds and are replaced by the touch offset to
					// the attack target's centre. With no target, the branch at 623 cannot match
					// because it requires attackTarget.
					if (attackTarget != null) {
						System.out.println("2");
						distX = (attackTarget.getCenterX() >> 8) - (cameraX3 + mapHeight);
						distY = (attackTarget.getCenterY() >> 8) - (cameraY3 + lastKey);
					}

					boolean isAttackBoss = false;
					// When the touch is outside the dead zone, player flag 8 is set and
					// stateBytes[3] is 4, the offsets are retargeted to bossActor and the dead
					// zone shrinks to 2 px.
					if (!aiOnly
							&& ((dx > 0 ? dx : -dx) >= frameRate || (dy > 0 ? dy : -dy) >= frameDelay)
							&& (player.flags & 8) != 0 && player.stateBytes[3] == 4) {
						System.out.println("3");
						frameDelay = 2;
						frameRate = 2;
						dx = (bossActor.posX >> 8) - (cameraX3 + mapHeight);
						dy = (bossActor.posY >> 8) - (cameraY3 + lastKey);
						isAttackBoss = true;
					}

					// In aiOnly mode, the offset is simply the negated touch point and the dead
					// zone is 1 px.
					if (aiOnly) {
						System.out.println("4");
						frameDelay = 1;
						frameRate = 1;
						dx = 0 - mapHeight;
						dy = 0 - lastKey;
					}

					// The branches are tried in order and the first match wins: aiOnly near point,
					// then target in reach, then boss in reach, then dead zone or goal, then
					// steering.
					if (aiOnly && ((dx > 0 ? dx : -dx)) < 25 && ((dy > 0 ? dy : -dy)) < 25
							&& (lastAction == -1 || lastAction == 32)) {
						System.out.println("5");
						keyHold = 32;
						actionFlags |= 0x20;
						pendingKey = keyHold;

					} else if (!aiOnly
							&& isAttackBoss == false && lastAction == -1 && attackTarget != null
							&& ((distX) > 0 ? (distX) : -(distX)) < 40
							&& ((distY) > 0 ? (distY) : -(distY)) < 40
							&& blocked == false) {
						System.out.println("6");
						keyHold = 1;
						actionFlags |= 1;
						blocked2 = true;

					} else if (isAttackBoss && (dx > 0 ? dx : -dx) < 25 && (dy > 0 ? dy : -dy) < 25
							&& (lastAction == -1 || lastAction == 32)) {

						System.out.println("8");
						keyHold = 262144;
						actionFlags |= 0x40000;

					} else if (((dx > 0 ? dx : -dx) < frameRate && (dy > 0 ? dy : -dy) < frameDelay)
							|| (targetSprite != null && (goalX - mapHeight > 0 ? goalX - mapHeight
									: -(goalX - mapHeight)) < 20
									&& (selectedIndex2 - lastKey > 0 ? selectedIndex2 - lastKey : -(selectedIndex2
											- lastKey)) < 20)) {
						System.out.println("9");
						if (lastAction == -1 || lastAction == 32) {
							if (!isAttackBoss && pendingAction == -1) {
								if (!isAttackBoss) {
									keyHold = 32;
									actionFlags |= 0x20;
									pendingKey = keyHold;
								}
							} else {
								keyHold = 32;
								actionFlags |= 0x20;
								pendingKey = keyHold;
							}
						}

					} else if (lastAction != 32 && dx > frameRate) {
						System.out.println("10");
						System.out.println(
								"111111111111111111111444444444444444444444447777777777777777");
						if (dy > frameDelay) {
							System.out.println("10 :::: 1");
							keyHold = 2;
							actionFlags |= 2;
						} else if (dy < -frameDelay) {
							System.out.println("10::::::2");
							keyHold = 128;
							actionFlags |= 0x80;
						} else {
							System.out.println("10 :::::3");
							keyHold = 16;
							actionFlags |= 0x10;
						}

					} else if (lastAction != 32 && dx < -frameRate) {
						System.out.println("11");
						System.out.println(
								"333333333333333333333333333336666666666666666666666666666666999999999999999999999999");
						if (dy > frameDelay) {
							keyHold = 8;
							actionFlags |= 8;
						} else if (dy < -frameDelay) {
							keyHold = 512;
							actionFlags |= 0x200;
						} else {
							keyHold = 64;
							actionFlags |= 0x40;
						}

					} else if (lastAction != 32) {
						System.out.println("12");
						System.out.println(
								"2222222222222222222222222288888888888888888888888888888");
						if (dy > frameDelay) {
							keyHold = 4;
							actionFlags |= 4;
						} else {
							keyHold = 256;
							actionFlags |= 0x100;
						}

					}

					if (keyHold != -1) {
						System.out.println("13");
					}
					System.out.println("KEy Pressed " + keyHold + " pr " + lastAction + " dx " + dx + " dy " + dy
							+ " tx " + mapHeight + " ty " + lastKey + " cx "
							+ 0 + " cy " + 0);
					break;
				default:
					break;

			}
			// Stored for the next tick's lastAction checks.
			lastAction = keyHold;
		}
		// tileFlags is dropped once, and the collector is asked to reclaim it.
		if (tileFlags != null) {
			tileFlags = null;
			System.gc();
		}

		hasSound = true;
		compactLayout = false;

		// Menu idle timeout. The first tick sets flashTimer to -1 and stamps startTime. Later
		// ticks wait 10 s of animClock, then open one of two menus depending on lastKeyCode. While
		// flashTimer is -1, the tick returns here and skips everything below.
		if (inMenu && pauseDepth == 0) {
			if (flashTimer == 0) {
				flashTimer--;
				startTime = System.currentTimeMillis();
			} else if (flashTimer == -1) {

				if (animClock < startTime) {
					startTime = animClock;
				}

				if ((animClock - startTime) >= 10 * 1000L && startTime > 0) {
					clearMessages();

					if (lastKeyCode != -1) {
						startMenu(deathFrames, bufferB);
						setMode(3);
					} else {
						resetState2();
						currentMenu = expectedLevel;
						setMode(4);
					}

					// With startTime back at 0, the startTime > 0 test keeps the timeout from
					// firing again.
					startTime = 0;
				}
				return;
			}
		}

		// The phase flips every 120000 of pauseTime. At 125 per tick, that is every 960 ticks.
		// flags3[5] forces phase 1.
		int treeState = (int) (pauseTime / 120000L) & 1;
		if (flags3[5]) {
			treeState = 1;
		}

		if (treeState == 0) {
			if (centerView) {

				// Resetting lastCellX/Y to -1 defeats the camera idle skip below, so the view is
				// recomputed on the tick the phase changes.
				lastCellX = -1;
				lastCellY = -1;

			}
			SpriteSheet.effectEnabled = false;
			centerView = false;
			hourOfDay = -1;
		} else {
			if (!centerView) {
				tick();
			}

			if (!centerView) {
				lastCellX = -1;
				lastCellY = -1;
			}

			SpriteSheet.effectEnabled = true;
			centerView = true;
			// Seconds mod 120, divided by 15, gives 0–7, and values 4–7 fold back to 3–0, so
			// hourOfDay rises and then falls. Example: 75 s gives 5, which folds to 8-5-1 = 2.
			int i3 = (int) ((pauseTime / 1000L) % 120L);
			hourOfDay = i3 / 15;
			if (hourOfDay >= 4) {
				hourOfDay = (8 - hourOfDay) - 1;
			}
		}
		if (centerView) {
			logoSprite.setPalette(1);
		} else {
			logoSprite.setPalette(0);
		}

		if (!debugDraw) {
			stage++;
			comboCount++;
			actionCounter++;
		}
		// With hideHud set, the tick ends here, so the camera, player and clocks do not advance.
		if (hideHud) {
			return;
		}

		updateQueueHealth();
		if (!aiOnly) {
			if (!debugDraw) {
				// Within 768 units (3 px) of the goal on both axes, the camera stops, and state 2
				// counts as arrived and becomes 3.
				if ((cameraX - camGoalX > 0 ? cameraX - camGoalX : -(cameraX - camGoalX)) < 768 &&
						(cameraY - camGoalY > 0 ? cameraY - camGoalY : -(cameraY - camGoalY)) < 768) {
					camVelocityX = 0;
					camVelocityY = 0;

					updateView();

					if (cameraState == 2) {
						cameraState = 3;
					}

				} else {
					// The camera stays put when it is idle (state 0), the player is still with
					// flag 8 clear, focusSprite lacks both bits of 3, and the last cell is known.
					if (!(cameraState == 0 && (player.flags & 8) == 0 && player.velX == 0 && player.velY == 0 &&
							(focusSprite.flags & 3) != 3 && lastCellX != -1 && lastCellY != -1)) {

						int i1 = cameraX;
						int j1 = cameraY;

						if (cameraState == 2) {
							if (currentLevel3 == 0) {
								// Moves one tenth of the remaining gap each tick. Example: camera
								// 0 and goal 2000 gives (4000 + 0) / 20 = 200.
								cameraX = (((camGoalX << 1) + cameraX * 18) / 20);
								cameraY = (((camGoalY << 1) + cameraY * 18) / 20);
							} else {

								cameraX += camVelocityX * 125;
								cameraY += camVelocityY * 125;

								// Once within one step of the goal, velocity is recomputed as
								// gap/250, so the next step covers half the gap. Gaps under 250
								// give 0, and then state 3 is reached.
								if (camVelocityX != 0
										&& (cameraX - camGoalX > 0 ? cameraX - camGoalX : -(cameraX - camGoalX)) <= (
												camVelocityX * 125 > 0 ? camVelocityX * 125
														: -(camVelocityX * 125))) {

									camVelocityX = (camGoalX - cameraX) / 250;
								}

								if (camVelocityY != 0
										&& (cameraY - camGoalY > 0 ? cameraY - camGoalY : -(cameraY - camGoalY)) <= (
												camVelocityY * 125 > 0 ? camVelocityY * 125
														: -(camVelocityY * 125))) {

									camVelocityY = (camGoalY - cameraY) / 250;
								}
							}

							if (camVelocityX == 0 && camVelocityY == 0) {
								cameraState = 3;
							}

						} else {
							// Outside state 2, the velocity step is added, plus 125/900 (about
							// 14%) of the gap.
							cameraX += camVelocityX * 125;
							cameraY += camVelocityY * 125;

							cameraX += (camGoalX - cameraX) * 125 / 900;
							cameraY += (camGoalY - cameraY) * 125 / 900;
						}

						// Clamped to the fixed bounds 0..1380096 and 0..835840 before the player
						// check.
						cameraX = (0 > cameraX) ? 0 : cameraX;
						cameraY = (0 > cameraY) ? 0 : cameraY;

						cameraX = (cameraX > 1380096) ? 1380096 : cameraX;
						cameraY = (cameraY > 835840) ? 835840 : cameraY;

						// Undo the move if the player would leave the visible area
						if (cameraState == 0 && canLand && ((cameraX - player.getCenterX() + 30720 > 0
								? cameraX - player.getCenterX() + 30720
								: -(cameraX - player.getCenterX() + 30720)) > 30720
								&& player.getCenterX() > 0 && player.getCenterX() < 5632
								|| (cameraY - player.getCenterY() + 32512 > 0
										? cameraY - player.getCenterY() + 32512
										: -(cameraY - player.getCenterY() + 32512)) > 32512
										&& player.getCenterY() > 0 && player.getCenterY() < 3520)) {

							// The test |cameraX - cx + 30720| > 30720 holds when the player's
							// centre is left of cameraX or more than 61440 to its right. In that
							// case the saved i1/j1 position is restored.
							camVelocityX = 0;
							camVelocityY = 0;

							cameraX = i1;
							cameraY = j1;
						}

						// Pixel camera position, taken only after clamping and the restore.
						cameraX3 = cameraX >> 8;
						cameraY3 = cameraY >> 8;
						updateView();
					}
				}
			}
			// Draw offset is the negated camera, with Y moved down 18 px.
			cameraX4 = (-cameraX3);
			cameraY4 = (-cameraY3) + 18;

		} else {
			cameraX4 = (-(cameraX3 + scrollX2));
			cameraY4 = (-(cameraY3 + scrollY2));

			// In aiOnly mode, cullLeft/cullTop drift by push * 125 and are kept so that the offset
			// plus twice the width or height stays below 122880 or 130048.
			cullLeft = cullLeft + (pushX * 125);
			cullTop = cullTop + (pushY * 125);
			if (cullLeft < 0)
				cullLeft = 0;
			else if ((cullLeft + (cullWidth << 1)) >= 122880)
				cullLeft = 122880 - (cullWidth << 1) - 1;
			if (cullTop < 0)
				cullTop = 0;
			else if (cullTop + (cullHeight << 1) >= 130048)
				cullTop = 130048 - (cullHeight << 1) - 1;
			// Bounce: bounceOffset grows by animTimer*125 while animTimer loses 11 per tick, and
			// below 8448 it also loses 2/5 of itself. Example: animTimer 100 gives offset 12500
			// and timer 89.
			if (animTimer > 0 || bounceOffset > 0) {
				bounceOffset = bounceOffset + (animTimer * 125);
				animTimer = animTimer - 11;
				if (bounceOffset < 8448)
					animTimer -= (animTimer << 1) / 5;
			} else if (bounceOffset < 0) {
				bounceOffset = 0;
				animTimer = 0;
			}
			// Sine wobble indexed from the low 16 bits of frameCounter. It is halved again while
			// pushing.
			int k2 = sine((int) (frameCounter & 0xffffL) * 10) / 2;
			int j2 = sine(64 - (int) (frameCounter & 0xffffL) * 15) / 2;
			if (pushX != 0 || pushY != 0) {
				k2 /= 2;
				j2 /= 2;
			}

			cullLeft += k2;
			cullTop += j2;

			scrollX2 = (cullLeft >> 8);
			scrollY2 = (cullTop - bounceOffset) >> 8;
		}
		updateTimers();
		Actor.tickBlink();

		updateGameState();

		if (aiOnly) {

			// player.frame advances 125 per tick while gameOver3 is set or it is below minDamage.
			if (gameOver3 || player.frame < minDamage) {
				player.frame += 125;

			}

			int dir = -1;

			// Held-key masks map to eight directions. The first matching mask wins, and the
			// combined masks (0x2040, 0x1010, 0x404, 0x900) are checked before the single bits.
			if ((heldKeys & 0x2040) != 0) {
				dir = 0;
			} else if ((heldKeys & 0x1010) != 0) {
				dir = 8;
			} else if ((heldKeys & 0x404) != 0) {
				dir = 4;
			} else if ((heldKeys & 0x900) != 0) {
				dir = 12;
			} else if ((heldKeys & 8) != 0) {
				dir = 2;
			} else if ((heldKeys & 2) != 0) {
				dir = 6;
			} else if ((heldKeys & 0x80) != 0) {
				dir = 10;
			} else if ((heldKeys & 0x200) != 0) {
				dir = 14;
			}

			// k1 ramps linearly with hold time up to stats[5]. Example: with stats[5]=300, two
			// ticks give 2*300*2*125/1000 = 150, and four ticks reach the cap of 300.
			if (heldKeys != 0) {
				jumpHoldFrames++;
			} else {
				jumpHoldFrames = 0;
			}

			int k1 = (2 * player.stats[5] * jumpHoldFrames * 125) / 1000;
			if (k1 > player.stats[5]) {
				k1 = player.stats[5];
			}
			if (dir >= 0) {
				player.setDirection(dir);

				player.health = k1;
				// The direction vector is taken from Actor.dirDeltaX pairs at index dir*2 and
				// dir*2+1. Integer health/100 means health under 100 adds nothing.
				player.velX += (Actor.dirDeltaX[player.stateBytes[1] << 1] * (player.health / 100)) / 3;
				player.velY += (Actor.dirDeltaX[(player.stateBytes[1] << 1) + 1] * (player.health / 100)) / 3;
			}
			// Velocity keeps 3/4 of itself each tick, and pushX/pushY are 22/16 of the pixel
			// velocity.
			player.velX *= 3;
			player.velY *= 3;
			player.velX /= 4;
			player.velY /= 4;

			pushX = ((player.velX >> 8) * 22) / 16;
			pushY = ((player.velY >> 8) * 22) / 16;

			// Once frame passes maxDamage: fadeSpeed 0 restarts the level with delayI 379, while a
			// positive fadeSpeed is spent and the gear restored. Bit 4 of dirtyFlags is raised in
			// both cases.
			if (gameOver3 && player.frame > maxDamage) {
				gameOver3 = false;
				if (fadeSpeed == 0) {
					delayI = 379;
					restartLevel2();
				} else if (fadeSpeed > 0) {
					fadeSpeed--;
					currentGear = defaultGear;
				}
				dirtyFlags |= 4;
			}
			if (checkTrigger()) {
			}
		} else {
			// Outside aiOnly mode, the player reads the controls, moves, and collides against
			// spriteLists[0].
			updateControls();
			player.update();
			player.checkCollision(spriteLists[0], true, false);
		}
		// Sprites, projectiles, clocks and the menu check run only in screenMode 5.
		if (!(screenMode == 5)) {
			return;
		}

		updateSprites();
		updateProjectiles();
		// Clocks advance 125 per tick unless in aiOnly mode or at a checkpoint. frameStartTime
		// advances only while currentLevel3 is negative, and flashTimer counts down to 0.
		if (!(aiOnly) && !checkpointFlag) {
			updateStats();
			if (currentLevel3 < 0) {
				frameStartTime += 125L;
			}
			pauseTime += 125L;
			if (flashTimer > 0) {
				flashTimer--;
			}
		}
		// Event 0x1a requests an exit and drops currentScreen.
		if ((actionCode = peekEvent()) == 0x1a) {
			exitRequested2 = true;
			currentScreen = null;
		}
		// The menu opens only when none of the blocking states hold. Otherwise exitRequested2
		// stays set, and the request is retried on later ticks.
		if ((flags & 0x408000) != 0 || ready || exitRequested2) {
			if (!checkpointFlag && pauseDepth == 0 && pendingText == "" && (gameMode != 37 || bonusId != 1)
					&& !gameOver2 && !bossFlag && !inMenu && animPhase == -1) {
				exitRequested2 = false;
				stopPlayer(255);

				startMenu(frameSequence, animNormalB);
				setMode(3);
			}
		}
	}
}
