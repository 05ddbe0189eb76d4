/*
 * Runs the game's scripted sequences and the level bookkeeping that wraps them. runScript reads
 * opcode records from auxLayerA[selectedSlot] at cursorIndex and applies them to shared static
 * state: focus targets, timers, dialog strings and unit attributes. When a script runs out,
 * loadLevelState records progress in the packed achievementBits and interprets the matching
 * regionShapes records; exitLevel and resetGameState tear down per-script units and restore
 * defaults. Positions are fixed point with 8 fractional bits, built by computeTileX/Y from
 * four-entry cell records in effectFrames. All state is static, so the order of calls matters; for
 * example, setTargetPosition copies the old focus into the bubble fields before overwriting it.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {

	private static String statusText;
	private static Random random;

	private static int[] cellGrid;
	static int frameCounter;
	private static byte[] speedTable = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 50, 50, 50, 50, 60, 55,
			60, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90};

	private static Player music;
	private static int currentTrack = -1;

	/**
	 * Captured once when the class is loaded, not per game.
	 */
	private static long startTime = System.currentTimeMillis();
	private static int cursorX;
	private static int keysPressed;
	private static int keysReleased;
	private static int cursorY;
	private static int keysUpPending;
	private static boolean hardMode2;
	private static boolean inMenu = false;
	private static Sprite viewport;

	static boolean paused;
	static int elapsedFrames;
	private static int endingTimer;
	static boolean paused2;
	private static int cursorXBase;
	private static int animationTick;
	private static int dodgeFrames;
	private static boolean firstRun = false;
	private static long currentTime;
	private static long frameDelta;
	private static long frameTime = 0L;
	private static long elapsed = 0L;
	private static String version = "x.x.x";
	private static String versionKey = "MIDlet-Version";
	private static boolean debugMode = false;
	private static int cameraY3;
	private static int scrollOffset;
	private static int[] tileX;
	private static int[] tileY;

	private static int[] tileFlags;
	private static boolean fadeActive;

	private static int animTarget;
	private static int animDirection;
	private static byte playerState;
	private static int[] animOffsets;
	
	private static int[] doorIndices;
	private static int[] fieldLayoutH;
	private static int[] exitIndices;
	private static int[] gateIndices;
	private static int[] currentLayout;
	static boolean demoMode;
	static short[][] levelScripts;
	private static short[][] effectFrames;
	static byte[][] levelData;
	private static byte[] levelHeader;
	static short[] levelStats;
	private static short[] mapIndices;
	static Actor player;
	static Actor previousPlayer;

	private static byte cursorRow2;
	private static byte cursorCol2;
	private static byte curDir;
	private static byte lastCursorCol;
	
	static byte difficulty2;
	private static byte moveDir;
	static byte[] flags;

	static Actor targetSprite;
	static Actor cardEntry;
	private static int bonus;
	static int attackMode;
	private static int comboTimer;
	static boolean allowDialog;
	private static int cellIndex;
	private static int actionTimer;
	private static int actionParam;

	static String currentText;
	public static int stateFlags;
	private static int cooldown;
	static byte[] enemyFlags;
	private static byte[] cursorFlags;
	/**
	 * Script arrays indexed by selectedSlot; each record is an opcode followed by its arguments,
	 * and the record length is looked up in animData by opcode.
	 */
	private static short[][] auxLayerA;
	/**
	 * Per-slot records read by loadLevelState when the slot's script finishes; each opcode there
	 * has its own fixed length (1, 2 or 7 entries).
	 */
	private static short[][] regionShapes;
	/**
	 * Index of the running script in auxLayerA; negative means no script runs, and 1001 selects
	 * the special sequence at the top of runScript.
	 */
	static int selectedSlot;
	/**
	 * Offset of the current record within auxLayerA[selectedSlot].
	 */
	private static int cursorIndex;
	/**
	 * Opcode of the record being handled; resetGameState sets it to -1, and runScript keeps the
	 * previous value to decide how dialog cases start.
	 */
	static int gameMode;
	private static int colorR;
	private static int colorG;
	private static int colorB;
	static boolean autoAdvance;
	private static int defaultHue;
	private static int bonusBase;
	private static int bonusValue;
	private static int pendingKey;
	private static int bonusCoins;
	private static int focusX;
	private static int focusY;
	private static int focusOffsetX;
	private static int focusHeight;
	private static int pointerDirection;
	private static short actionFlags;
	private static int bubbleX;
	private static int bubbleY;
	private static int bubbleWidth;
	private static int bubbleHeight;
	private static boolean bossAlive;
	static boolean confirmPending;
	static boolean arenaMode;
	static boolean defeatPending;
	private static int activeLevel;
	private static byte anchorLane;
	private static byte anchorSlot;
	private static int fadeTimer;
	private static int bonusTimer;
	private static String dialogText2;
	private static int defaultMessageId;
	private static int alpha;
	static Actor selectedActor;
	static int targetId;
	private static String dialogText3;
	private static String bodyText;
	private static int dialogPos;
	private static int animIndex;
	private static int animFrame2;
	private static int focusX2;
	private static int focusY2;
	private static String caption;
	private static String captionAlt;
	private static String dialogLineA;
	private static String dialogLineB;
	private static int endLevelCheck;
	private static int captionIcon;
	private static int labelId;
	private static int bonusPoints;
	private static byte currentCharIndex;
	/**
	 * loadLevelState acts only while this is 0; it then sets it to 1 or to a value from a type-0
	 * shape record, and exitLevel sets it to -1.
	 */
	private static int actionState;
	/**
	 * Multiplied by 38 to offset the slot index into achievementBits, giving each chapter its own
	 * block of 38 entries.
	 */
	private static int chapterCount;
	static int pendingCost;
	// two bits per entry, four entries per byte
	private static byte[] achievementBits;
	private static byte[] initialStats;
	private static byte[] eventFlags;
	private static byte[] counts;
	private static byte[] buys;
	static int viewRange;
	static Actor hoverSprite;
	static Actor[] spriteLists;
	private static int cameraX4;
	public static int idleMode;
	private static int cameraY5;
	private static int hitCount;
	static int scrollMode;
	private static byte[] rankIcons;
	private static byte[] animData;
	static byte[] mapLayout;
	/**
	 * Per-index origins, shifted left by 8 and added to cell offsets by computeTileX and
	 * computeTileY.
	 */
	static int[] originX;
	static int[] originY;
	private static int camTileX;
	private static int camTileY;
	static int worldX;
	static int worldY;
	private static byte cameraFrame;
	private static int fadeStep;
	private static int fadeTarget;
	private static int fadeCount;
	private static int fadeDelay;
	static Actor actor;

	/**
	 * Each call first steps past the record handled last time, then handles one record. Opcodes
	 * that need no waiting (12, 14, 15, 16, 19, 23, 25, 26, 28, 30, 32, 38, 39) call runScript
	 * again, so a run of such records is processed in one call, and the recursion depth grows with
	 * their number.
	 */
	private static void runScript() {
		if (selectedSlot >= 0) {
			// The special slot acts only while actionState is 0. While anchorSlot is within
			// anchorLane and not Byte.MAX_VALUE, it takes the next of five mapIndices entries
			// through colorB, scores it and recurses; the recursive call does more only if that
			// entry was 0. Example: colorB 4 becomes 5, which clears initialStats[8], and the
			// modulo wraps it back to 0.
			if (selectedSlot == 1001) {
				if (actionState == 0) {
					if (anchorSlot <= anchorLane && anchorSlot != Byte.MAX_VALUE) {
						actionState = mapIndices[colorB];
						if (++colorB >= 5) {
							initialStats[8] = 0;
						}
						colorB %= 5;
						addScore(actionState);
						runScript();
					} else if (arenaMode && currentLayout != doorIndices) {
						setLayout(gateIndices, fieldLayoutH);
						setMode(3);
						return;
					}

					dialogText3 = caption = bodyText = "";
					dialogPos = 0;
					fadeTimer = 5000;
					resetGameState();
				}
				return;
			}

			// cursorIndex still points at the previous record, so it is advanced by that opcode's
			// length from animData. Past the end it is clamped to the array length, so the
			// end-of-script branch below is taken.
			if (cursorIndex < auxLayerA[selectedSlot].length) {
				cursorIndex += animData[auxLayerA[selectedSlot][cursorIndex]];
			} else {
				cursorIndex = auxLayerA[selectedSlot].length;
			}

			int cursorNext = cursorIndex;
			// In arena mode, once the anchor slot passes the lane (or is Byte.MAX_VALUE), the
			// level is left instead of reading more records.
			if (arenaMode && (anchorSlot > anchorLane || anchorSlot == Byte.MAX_VALUE)) {
				exitLevel();
			} else if (cursorNext >= auxLayerA[selectedSlot].length) {
				if (arenaMode) {
					player.setAnimation(0);
				}

				// End of script: progress is recorded first, while selectedSlot still names the
				// finished script, and only then is the next slot chosen.
				loadLevelState();
				selectedSlot = findTargetSlot(false);
			} else {
				short[] script = auxLayerA[selectedSlot];
				int prevGameMode = gameMode;
				gameMode = script[cursorNext];
				// The entry after the opcode becomes actionFlags, or 0 for a one-entry record at
				// the very end; case 11 overrides it with 6.
				if (cursorNext + 1 < auxLayerA[selectedSlot].length) {
					actionFlags = script[cursorNext + 1];
				} else {
					actionFlags = 0;
				}

				cooldown = 3000;
				Actor unit;
				switch (gameMode) {
				case 1:
					selectedActor = null;
					focusX = -65535;
					focusY = -65535;
					break;
				case 2:
					bonusTimer = 0;
					defaultMessageId = 1500;
					// Case 2 looks up the id in list 3 and then in list 2; if neither list has it,
					// the level is exited. A found actor with status bit 67108864 set and age over
					// 2000 is freed, and the script moves straight on to the next record.
					selectedActor = findSprite(3, -1, script[cursorNext + 2]);
					targetId = script[cursorNext + 3];
					pendingCost = script[cursorNext + 4];
					if (selectedActor == null) {
						selectedActor = findSprite(2, -1, targetId);
						if (selectedActor == null) {
							exitLevel();
							return;
						}
					}

					viewRange = selectedActor.attributes[2];
					if ((selectedActor.status & 67108864) != 0 && selectedActor.age > 2000) {
						freeUnit(2, selectedActor);
						runScript();
					}
					break;
				case 3:
					selectedActor = findSprite(3, -1, script[cursorNext + 1]);
					bonusTimer = 7000;
					defaultMessageId = 7000;
					dialogText2 = Sprite.readString(getBlobSegment(0, 107));
					// Marks the actor's status with bit 4 and raises stateFlags bit 32.
					if (selectedActor != null) {
						selectedActor.status |= 4;
					}
					stateFlags |= 32;
					break;
				case 4:
					setTargetPosition(script[cursorNext + 3], script[cursorNext + 2]);
					pendingCost = script[cursorNext + 4];
					selectedActor = null;
					break;
				case 5:
					selectedActor = findSprite(2, -1, script[cursorNext + 1]);
					updateCamera();
					pendingCost = -1;
					if ((selectedActor.status & 131072) == 0) {
						selectedActor.setAction((byte) 1, selectedActor.direction);
					}

					scrollOffset = script[cursorNext + 2];
					cameraY3 = script[cursorNext + 3];
					pushLayout();
					break;
				case 6:
					selectedActor = findSprite(2, -1, script[cursorNext + 1]);
					updateCamera();
					pendingCost = script[cursorNext + 2];
					break;
				case 7:
					// Case 7 restarts the game in demo mode and switches to mode 16.
					startGame(true);
					resetTarget();
					demoMode = true;
					setMode(16);
					break;
				case 8:
					selectedActor = findSprite(0, 2, script[cursorNext + 2]);
					updateCamera();
					break;
				case 9:
					selectedActor = findSprite(3, -1, script[cursorNext + 1]);
					if (selectedActor == null) {
						exitLevel();
						return;
					}

					updateCamera();
					break;
				case 10:
					setTargetPosition(script[cursorNext + 3], script[cursorNext + 2]);
					selectedActor = null;
					break;
				case 11:
					setTargetPosition(script[cursorNext + 2], script[cursorNext + 1]);
					actionFlags = 6;
					selectedActor = null;
					break;
				case 12:
					for (unit = spriteLists[3]; unit != null; unit = unit.next) {
						if ((unit.status & 2048) == 2048 && unit.mark >= 100) {
							unit.status &= -2049;
						}
					}

					runScript();
					break;
				case 13:
					if (selectedActor == null) {
						selectedActor = findSprite(3, -1, script[cursorNext + 2]);
					}

					bonusTimer = 1500;
					defaultMessageId = 1500 << 1;
					dialogText2 = Sprite.readString(getBlobSegment(0, 112));
					break;
				case 14:
					// Case 14 adds whole multiples of 1000 to fadeTimer. It restarts from 0 only
					// if the timer had already run out, so two back-to-back records with argument
					// 3 give 6000. The message text changes only while bonusTimer is negative.
					if (fadeTimer <= 0) {
						fadeTimer = 0;
						defaultMessageId = 0;
					}

					fadeTimer += script[cursorNext + 1] * 1000;
					if (bonusTimer < 0) {
						defaultMessageId += script[cursorNext + 1] * 1000;
						dialogText2 = Sprite.readString(getBlobSegment(1, script[cursorNext + 2]));
					}

					runScript();
					break;
				case 15:
					fadeTimer = 0;
					bonusTimer = -1;
					runScript();
					break;
				case 16:
					// Case 16 enters arena mode on the path in levelData[activeLevel], starting at
					// lane 0, and goes straight on to the next record.
					activeLevel = script[cursorNext + 2];
					anchorLane = 0;
					anchorSlot = -1;
					setPathTarget();
					resetSlotsAfterLoad();
					clearUnitLists(true);
					arenaMode = true;
					runScript();
					return;
				case 17:
					anchorSlot = -1;
					fadeTimer = 4000;
					resetLevel(false);
					break;
				case 18:
					eventFlags[8] = 1;
					setLayout(exitIndices, fieldLayoutH);
					setMode(3);
					break;
				case 19:
					bodyText = Sprite.readString(getBlobSegment(1, script[cursorNext + 1]));
					runScript();
					break;
				case 20:
				case 21:
					// elapsedFrames starts at 8 instead of 0 when the previous record was also a
					// dialog record (20, 21 or 24).
					if (prevGameMode != 20 && prevGameMode != 21 && prevGameMode != 24) {
						elapsedFrames = 0;
					} else {
						elapsedFrames = 8;
					}

					dialogText3 = Sprite.readString(getBlobSegment(1, script[cursorNext + 1]));
					dialogPos = 0;
					// While defeatPending is set, the dialog's timer is forced to 1 regardless of
					// the script value.
					if (!defeatPending) {
						actionTimer = script[cursorNext + 2];
					} else {
						actionTimer = 1;
					}

					actionParam = script[cursorNext + 3];
					// Only case 21 carries the two animation arguments; case 20 marks them absent
					// with animIndex -1.
					if (gameMode == 21) {
						animIndex = script[cursorNext + 4];
						animFrame2 = script[cursorNext + 5];
					} else {
						animIndex = -1;
					}
					break;
				case 22:
					fadeStep = script[cursorNext + 1];
					fadeCount = script[cursorNext + 2];
					fadeDelay = script[cursorNext + 3];
					fadeTarget = -1;
					confirmPending = true;
					player.setState(128);
					// -457 is the complement of 456, so this clears status bits 8, 64, 128 and 256
					// of the player.
					player.status &= -457;
					player.stop();
					break;
				case 23:
					focusY2 = script[cursorNext + 1];
					focusX2 = script[cursorNext + 2];
					captionIcon = script[cursorNext + 4];
					caption = Sprite.readString(getBlobSegment(1, script[cursorNext + 3]));
					runScript();
					break;
				case 24:
					if (prevGameMode != 20 && prevGameMode != 21 && prevGameMode != 24) {
						elapsedFrames = 0;
					} else {
						elapsedFrames = 8;
					}

					captionAlt = Sprite.readString(getBlobSegment(1, script[cursorNext + 1]));
					dialogLineA = Sprite.readString(getBlobSegment(1, script[cursorNext + 2]));
					dialogLineB = Sprite.readString(getBlobSegment(1, script[cursorNext + 3]));
					endLevelCheck = script[cursorNext + 4];
					actionTimer = script[cursorNext + 5];
					break;
				case 25:
					cardEntry = null;
					targetSprite = null;
					stateFlags = -1;
					worldX = computeTileX(script[cursorNext + 3], script[cursorNext + 2]);
					worldY = computeTileY(script[cursorNext + 3], script[cursorNext + 2]);
					// Subtraction binds tighter than the shift, so the offset is removed before
					// the 8 fraction bits are dropped. Example: worldX 40000 gives
					// (40000-30720)>>8 = 36. After snapView, worldX is rebuilt as 36<<8 = 9216,
					// with no fractional part and without the offset.
					camTileX = worldX - 30720 >> 8;
					camTileY = worldY - 35328 >> 8;
					snapView();
					worldX = camTileX << 8;
					worldY = camTileY << 8;
					if (script[cursorNext + 4] >= 0 && script[cursorNext + 5] >= 0) {
						// The player is placed at the cell centre: the origin plus half the width
						// in whole units. A width of 16 adds 8<<8 = 2048.
						player.posX = computeTileX(script[cursorNext + 5], script[cursorNext + 4])
								+ (getTileWidth(script[cursorNext + 5], script[cursorNext + 4]) / 2 << 8);
						player.posY = computeTileY(script[cursorNext + 5], script[cursorNext + 4])
								+ (getTileHeight(script[cursorNext + 5], script[cursorNext + 4]) / 2 << 8);
					}

					defeatPending = true;
					resetView(87, 105, 68, 50, 1, 36, 500, 200);
					runScript();
					break;
				case 26:
					resetLevel3();
					runScript();
					break;
				case 27:
					fadeTimer = script[cursorNext + 1] * 1000;
					defaultMessageId = fadeTimer;
					bonusTimer = -1;
					dialogText2 = Sprite.readString(getBlobSegment(0, 115));
					break;
				case 28:
					triggerEvent(script[cursorNext + 1]);
					runScript();
					break;
				case 29:
					labelId = script[cursorNext + 1];
					pendingCost = 0;
					firstRun = true;
					elapsedFrames = 25;
					break;
				case 30:
					addScore(script[cursorNext + 1]);
					runScript();
					break;
				case 32:
				    // Case 32 looks up the id in list 3 first; only a unit found there gets
				    // stats[5] = 2475, and its frame reset when the new value is 5. An argument of
				    // -1 leaves attributes[0] or attributes[6] unchanged, and values 8 or 9 for
				    // attributes[6] make the unit target the player.
				    unit = findSprite(3, -1, script[cursorNext + 1]);
					if (unit == null) {
						unit = findSprite(2, -1, script[cursorNext + 1]);
					} else {
						unit.stats[5] = 2475;
						if (script[cursorNext + 2] == 5) {
							unit.frame = 0;
							unit.refresh();
						}
					}

					if (unit != null) {
						unit.attributes[2] = -1;
						if (script[cursorNext + 2] != -1) {
							unit.attributes[0] = (byte) script[cursorNext + 2];
						}

						if (script[cursorNext + 3] != -1) {
							unit.attributes[6] = (byte) script[cursorNext + 3];
							if (unit.attributes[6] == 9 || unit.attributes[6] == 8) {
								unit.setTarget(player);
							}
						}
					}

					runScript();
					break;
				case 33:
					setTargetPosition(script[cursorNext + 3], script[cursorNext + 2]);
					selectedActor = null;
					if (gameMode == 33) {
						defaultHue = script[cursorNext + 4];
						bonusBase = script[cursorNext + 5];
						bonusValue = script[cursorNext + 6];
					}
					break;
				case 34:
					labelId = 0;
					bonusTimer = 0;
					pendingCost = script[cursorNext + 1];
					dialogText2 = Sprite.readString(getBlobSegment(0, 117));
					break;
				case 35:
				case 36:
					bossAlive = false;
					defaultMessageId = 0;
					defaultHue = script[cursorNext + 1];
					break;
				case 37:
					selectedActor = findSprite(2, -1, script[cursorNext + 1]);
					defaultMessageId = script[cursorNext + 2];
					pendingCost = 0;
					break;
				case 38:
					if (!allowDialog) {
						player.perform(2, null);
					}

				    // The menu flags and pendingKey are set only while player.stats[0] is
				    // positive; the function returns early, so stateFlags bit 32 is not raised
				    // here.
				    if (player.stats[0] > 0) {
						hardMode2 = true;
						pendingKey = script[cursorNext + 1];
						inMenu = true;
				    }

					runScript();
					return;
				case 39:
					int bitIndex;
					// Two-bit entry update. Example: slot 5 in chapter 1 gives bitIndex 43, which
					// is byte 10 at shift (43%4)*2 = 6. Bits 6-7 are cleared and 2 is written
					// there. Slot 6 is then marked 1 at byte 1, shift 4, before progress is saved.
					int byteIndex = (bitIndex = selectedSlot + chapterCount * 38) / 4;
					achievementBits[byteIndex] &= ~(3 << (bitIndex % 4 << 1));
					achievementBits[byteIndex] |= 2 << (bitIndex % 4 << 1);
					++selectedSlot;
					cursorIndex = 0;
					achievementBits[selectedSlot / 4] &= ~(3 << (selectedSlot % 4 << 1));
					achievementBits[selectedSlot / 4] |= 1 << (selectedSlot % 4 << 1);
					saveProgress();
					runScript();
					break;
				default:
					break;
				}

				// Records that do not return early raise stateFlags bit 32 after being handled.
				stateFlags |= 32;
			}
		}
	}

	/**
	 * Restores the default cursor column 26 and, unless allowDialog is set, the saved
	 * previousPlayer. It then reloads the level, selects script slot 37 and ends with every
	 * stateFlags bit set.
	 */
	private static void resetLevel2() {
		cursorCol2 = 26;
		lastCursorCol = 26;
		targetSprite = null;
		cardEntry = null;
		if (!allowDialog) {
			player = previousPlayer;
		}

		difficulty2 = 0;
		resetLevel(true);
		inMenu = false;
		selectedSlot = 37;
		restartScene();
		int prevFlags = stateFlags;
		stateFlags = -1;
	}

	private static void loadLevelState() {
		if (actionState == 0) {
			// The shape is captured here because selectedSlot is cleared further down, before the
			// records are read.
			short[] shape = regionShapes[selectedSlot];
			int bitIndex;
			int byteIndex;
			// When the finished slot is the recorded end slot, chapter entry 1 is also marked 2.
			if (selectedSlot == endLevelCheck && endLevelCheck != 0) {
				byteIndex = (bitIndex = 1 + chapterCount * 38) / 4;
				achievementBits[byteIndex] &= ~(3 << (bitIndex % 4 << 1));
				achievementBits[byteIndex] |= 2 << (bitIndex % 4 << 1);
			}

			byteIndex = (bitIndex = selectedSlot + chapterCount * 38) / 4;
			achievementBits[byteIndex] &= ~(3 << (bitIndex % 4 << 1));
			achievementBits[byteIndex] |= 2 << (bitIndex % 4 << 1);
			actionState = 1;
			// byteIndex is 0 for slot 0 only when chapterCount is 0, so the cursor is loaded from
			// levelHeader only at the very first script.
			if (selectedSlot == 0 && byteIndex == 0) {
				cursorRow2 = levelHeader[6];
				cursorCol2 = levelHeader[5];
				curDir = cursorRow2;
				lastCursorCol = cursorCol2;
			}

			// Slots 38 and above 38 each cycle their own counter modulo 5; reaching 5 clears the
			// matching eventFlags entry before the wrap.
			if (selectedSlot >= 39) {
				if (++colorR >= 5) {
					eventFlags[10] = 0;
				}

				colorR %= 5;
			}

			if (selectedSlot == 38) {
				if (++colorG >= 5) {
					eventFlags[9] = 0;
				}

				colorG %= 5;
			}

			selectedSlot = -1;
			bodyText = "";
			currentCharIndex = flags[difficulty2];
			addScore(bonusPoints);
			bonus += bonusCoins;

			// Snapshots the live arrays into their counterparts; each copy runs for the
			// destination's length.
			System.arraycopy(eventFlags, 0, initialStats, 0, initialStats.length);
			System.arraycopy(buys, 0, counts, 0, counts.length);
			System.arraycopy(cursorFlags, 0, enemyFlags, 0, enemyFlags.length);
			int step = 0;

			// Each shape record advances idx by its own length: types 0, 2, 3, 4, 5 and 10 use 2
			// entries, type 6 uses 1 and type 9 uses 7. Types 3 and 4 set or clear an
			// achievementBits entry by absolute index, with no chapter offset.
			for (int idx = 0; idx < shape.length; idx += step) {
				switch(shape[idx]) {
					case 0:
						if (shape[idx + 1] != 1 && shape[idx + 1] != 2) {
							applyAction(6, shape[idx + 1]);
						}

						// A type-0 record overrides the actionState of 1 set above; values other
						// than 1 and 2 are also passed to applyAction(6, ...).
						actionState = shape[idx + 1];
						step = 2;
						break;
					case 2:
						applyAction(shape[idx + 1], 1);
						step = 2;
						break;
					case 3:
						byteIndex = shape[idx + 1];
						achievementBits[byteIndex / 4] &= ~(3 << (byteIndex % 4 << 1));
						achievementBits[byteIndex / 4] |= 1 << (byteIndex % 4 << 1);
						step = 2;
						break;
					case 4:
						byteIndex = shape[idx + 1];
						achievementBits[byteIndex / 4] &= ~(3 << (byteIndex % 4 << 1));
						step = 2;
						break;
					case 5:
						eventFlags[shape[idx + 1]] = 1;
						refreshSlots(cellIndex, sectorIndex(player.posX, player.posY));
						step = 2;
						break;
					case 6:
						comboTimer = 0;
						attackMode = 0;
						stateFlags |= 16;
						step = 1;
						break;
					case 9:
						playerState = (byte)shape[idx + 1];
						moveDir = (byte)shape[idx + 2];
						animTarget = shape[idx + 3];
						animDirection = shape[idx + 5];
						cursorRow2 = 0;
						cursorCol2 = playerState;
						curDir = cursorRow2;
						lastCursorCol = cursorCol2;
						step = 7;
						break;
					case 10:
						cursorRow2 = 0;
						cursorCol2 = (byte) shape[idx + 1];
						step = 2;
				}
			}

			fadeTimer = 5000;
			resetGameState();
		}
	}

	/**
	 * In arena mode on a layout other than doorIndices, this only switches to the gate layout.
	 * Otherwise it centres the camera on the player, stores the current character index and clears
	 * all event flags. Setting actionState to -1 stops a later loadLevelState from recording
	 * progress.
	 */
	static void exitLevel() {
		if (arenaMode && currentLayout != doorIndices) {
			setLayout(gateIndices, fieldLayoutH);
			setMode(3);
		} else {
			setCamera(player.getX() - 30720, player.getY() - 35328);
			actor = player;
			cameraFrame = 0;
			flags[difficulty2] = currentCharIndex;

			for (int i = 0; i < eventFlags.length; ++i) {
				eventFlags[i] = 0;
				// eventFlags entries 3 to 7 have matching cursorFlags entries 0 to 4, which are
				// cleared with them.
				if (i >= 3 && i <= 7) {
					cursorFlags[i - 3] = 0;
				}
			}

			if (actionState == 0) {
				actionState = -1;
				fadeTimer = 5000;
				dialogText3 = caption = bodyText = "";
				dialogPos = 0;
				resetGameState();
			}
		}
	}

	/**
	 * Walks all four unit lists. Flagged units (bit 2048) lose the flag and get mark -1. Units
	 * with attributes[13] of 4 or status bit 67108864 are freed, with the next link read first
	 * because freeUnit removes the unit from its list.
	 */
	private static void resetGameState() {
		for(int i = 0; i < 4; ++i) {
			Actor unit = spriteLists[i];

			while (unit != null) {
				if ((unit.status & 2048) != 0) {
					unit.status &= -2049;
					unit.mark = -1;
				}

				if (unit.attributes[13] != 4 && (unit.status & 67108864) == 0) {
					unit = unit.next;
					continue;
				}

				Actor nextUnit = unit.next;
				freeUnit(i, unit);
				unit = nextUnit;
			}
		}

		arenaMode = false;
		pendingCost = -1;
		selectedActor = null;
		bonusTimer = -1;
		comboTimer = 0;
		hoverSprite = null;
		caption = "";
		currentText = null;
		bonusPoints = 0;
		bossAlive = true;
		bonusCoins = 0;
		gameMode = -1;
		autoAdvance = false;
		confirmPending = false;
		elapsedFrames = 0;
		hitCount = 0;
		scrollMode = 0;
		// arenaMode was just cleared, so these camera defaults are applied on every call; cameraY5
		// comes from rankIcons indexed by attackMode.
		if (!arenaMode) {
			cameraX4 = 6;
			idleMode = 3;
			cameraY5 = rankIcons[attackMode];
		}

		if (defeatPending) {
			resetLevel3();
		}

		stateFlags = -1;
	}

	/**
	 * The previous focus box is copied into the bubble fields with alpha 0 before the new one is
	 * read. Entry 2 of the cell record packs width in the low byte and height in the high byte, so
	 * 0x1020 gives width 32 and height 16. Entry 3's low byte is the direction: 255 is kept as is
	 * and other values are multiplied by 4.
	 */
	private static void setTargetPosition(int index, int cell) {
		bubbleX = focusX;
		bubbleY = focusY;
		bubbleWidth = focusOffsetX;
		bubbleHeight = focusHeight;
		alpha = 0;
		focusX = computeTileX(index, cell);
		focusY = computeTileY(index, cell);
		focusOffsetX = effectFrames[mapLayout[index] & 31][(cell << 2) + 2] & 255;
		focusHeight = effectFrames[mapLayout[index] & 31][(cell << 2) + 2] >> 8 & 255;
		pointerDirection = effectFrames[mapLayout[index] & 31][(cell << 2) + 3] & 255;
		if (pointerDirection != -1 && pointerDirection != 255) {
			pointerDirection <<= 2;
		}

	}

	/**
	 * levelData[activeLevel] holds (y, x) byte pairs, and anchorLane selects the current pair. The
	 * focus box is a fixed 176 by 176. The direction comes from the sign of the step to the next
	 * pair, with x checked before y: +x gives 0, -x gives 8, -y gives 4 and +y gives 12. It stays
	 * -1 on the last pair or when both positions match.
	 */
	private static void setPathTarget() {
		bubbleX = focusX;
		bubbleY = focusY;
		bubbleWidth = focusOffsetX;
		bubbleHeight = focusHeight;
		alpha = 0;
		focusOffsetX = focusHeight = 176;
		byte px = levelData[activeLevel][anchorLane + 1];
		byte py = levelData[activeLevel][anchorLane];
		focusX = Actor.tileToX(px, py) - 22528;
		focusY = Actor.tileToY(px, py) - 22528;
		pointerDirection = -1;
		int dx;
		int dy;
		if (anchorLane + 2 < levelData[activeLevel].length) {
			byte nx = levelData[activeLevel][anchorLane + 2 + 1];
			byte ny = levelData[activeLevel][anchorLane + 2];
			dx = Actor.tileToX(nx, ny) - 22528 - focusX > 0 ? 1 : Actor.tileToX(nx, ny) - 22528 - focusX == 0 ? 0 : -1;
			dy = Actor.tileToY(nx, ny) - 22528 - focusY > 0 ? 1 : Actor.tileToY(nx, ny) - 22528 - focusY == 0 ? 0 : -1;
			if (dx == 1) {
				pointerDirection = 0;
				return;
			}

			if (dx == -1) {
				pointerDirection = 8;
				return;
			}

			if (dy == -1) {
				pointerDirection = 4;
				return;
			}

			if (dy == 1) {
				pointerDirection = 12;
			}
		}
	}

	/**
	 * Each cell record is four shorts, hence cell<<2. Example: entry 0 of 3 with originX 10 gives
	 * (3<<8)+(10<<8) = 3328.
	 */
	static int computeTileX(int index, int cell) {
		return (effectFrames[mapLayout[index] & 31][cell << 2] << 8) + (originX[index] << 8);
	}

	static int computeTileY(int index, int cell) {
		return (effectFrames[mapLayout[index] & 31][(cell << 2) + 1] << 8) + (originY[index] << 8);
	}

	/**
	 * Low byte of entry 2; getTileHeight reads the high byte of the same entry.
	 */
	static int getTileWidth(int index, int cell) {
		return effectFrames[mapLayout[index] & 31][(cell << 2) + 2] & 255;
	}

	static int getTileHeight(int index, int cell) {
		return effectFrames[mapLayout[index] & 31][(cell << 2) + 2] >> 8 & 255;
	}

}
