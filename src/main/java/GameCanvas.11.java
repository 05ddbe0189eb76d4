/*
 * Implements the game's full-screen Nokia canvas, with all game state held in static fields shared
 * by every instance. handleCommand turns a menu command id into state changes: it switches layouts
 * through setLayout, pushLayout and popLayout, changes mode through setMode, and charges purchases
 * through addScore after checking them against costTable[color] plus bonusPoints. drawScreen2
 * paints the base of a menu screen and drawOverlay paints the highlight and panel on top of it.
 * Both pick what to draw by comparing currentLayout by reference with the layout arrays, so
 * currentLayout must always be one of those same array objects, never a copy.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so every instance of the canvas reads and writes one shared game state.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	private static String statusText;
	private static Random random;
	private static int[] listHeads;
	private static int menuIndex;
	private static byte[][] tileData;
	static int tickCount;
	private static byte[] levelCosts = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 50, 50, 50, 50, 60, 55, 60, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90};
	private static Player music;
	private static long lastFrameTime = 0L;
	private static boolean paused3 = false;
	private static long startTime = System.currentTimeMillis();
	private static int tickPhase;
	private static Sprite tiles;
	private static Sprite backdrop;
	private static boolean needsRedraw;
	static boolean firstRun;
	/**
	 * Fixed at 31 slots; the code below reads or clears slots 5, 18 and 29 directly.
	 */
	static Sprite[] sprites = new Sprite[31];
	static boolean resetFlag;
	private static boolean paused = false;
	public static boolean debugMode2 = false;
	static long soundTime = 0L;
	private static long pauseTime = 0L;
	private static long idleTime = 0L;
	private static int drawOffset;
	private static int selectionState;
	private static boolean firstRun2 = true;
	private static boolean paused2 = false;
	private static int[] keyMap = {6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 14, 15, 17, 12, 16, 13, 9, 3};
	private static int[][] mapTiles;
	private static int screenOverlay;
	private static int animStep;
	private static int animStep2;
	private static int animStep3;
	private static int cameraY3;
	static int progress;
	private static int flashTicks;
	private static int scrollOffset;
	private static int costLevel;
	private static boolean dirtyFlag;
	private static int[] tileX;
	private static int[] tileY;
	private static byte[] dataBlob;
	private static int[] tileFlags;
	private static int[] animOffsets;
	private static int animTick;
	private static int[] menuItems;
	private static int[] layoutStatus;
	private static int[] emptyScreenIds;
	private static int[] layoutMap;
	private static int[] layoutInventory;
	private static int[] layoutLoad;
	private static int[] hintFrames;
	private static int[] initialSnapshot;
	private static int[] layoutExtra;
	private static int[] doorIndices;
	private static int[] colTable;
	private static int[] endCardY;
	private static int[] altTable;
	private static int[] fieldLayoutC;
	private static int[] bestTimes;
	private static int[] gridX;
	private static int[] fieldLayoutE;
	private static int[] fieldLayoutG;
	private static int[] layoutRest;
	private static int[] fieldLayoutJ;
	private static int[] fieldLayoutM;
	private static int[] exitIndices;
	private static int[] gateIndices;
	private static int[] layoutTower;
	/**
	 * Holds one of the layout arrays itself; the draw methods compare it with ==, so an equal copy
	 * would match nothing.
	 */
	private static int[] currentLayout;
	private static int[] currentOffsets;
	private static int activeSlot;
	private static int itemCount;
	private static boolean attackActive;
	private static boolean facingRight;
	/**
	 * A three-step state for commands 153..159: 0 is idle, 1 follows the first selection, and 2
	 * holds while dragOffset is being set. The commit happens at 2, which then returns to 0.
	 */
	private static int difficulty;
	private static int messageTimer2;
	private static int creditsLeft;
	static boolean demoMode;
	private static Sprite infoPanel;
	private static boolean autoPlay;
	static short[][] levelScripts;
	static Actor player;
	private static boolean introDone;
	static int[][] upgradeLevels;
	static short energy;
	static byte color;
	static byte[] flags;
	static Actor currentSprite;
	static int pendingMenu;
	static int currentSlot;
	static int attackMode;
	private static int comboTimer;
	private static int[] costTable;
	static boolean allowDialog;
	private static byte cameraMode;
	private static byte[] itemPowers;
	static String currentText;
	private static Sprite helpPanel;
	private static Sprite boldFont;
	private static Sprite endingSprite;
	private static Sprite battlePanel;
	static Sprite textRenderer;
	private static Sprite currentFont;
	private static Sprite alternateFont;
	public static int stateFlags;
	private static short[] priceTable;
	private static int dragOffset;
	private static short[] maxValues;
	private static short[] bonusTable2;
	private static short[] priceTable2;
	static byte[] enemyFlags;
	private static byte[] cursorFlags;
	private static byte[] bgLayer;
	private static short[][] statTable;
	static int lastAction;
	static int gameMode;
	private static int colorB;
	private static int defaultHue;
	private static int bonusValue;
	private static int focusX;
	private static int focusOffsetX;
	static boolean resumeMode;
	static boolean sessionActive;
	static int actorCount;
	private static String inputText;
	private static int labelId;
	private static int bonusPoints;
	private static byte currentCharIndex;
	private static int resetFlag2;
	static int pendingCost;
	private static byte[] counts;
	private static byte[] buys;
	private static byte[] eventData;
	private static int[] cellGrid;
	public static Image backBuffer;
	private static Graphics backBuffer2;
	private static int cachedX;
	private static int cachedY;
	static int playerWorldX;
	static int playerWorldY;
	private static int listTop;
	private static int slotCount;
	private static int listCursor;
	private static int listScroll;
	private static int menuRefresh;

	// Bit 0x10000 marks a command that is ignored; the low 16 bits select the command.
	private static void handleCommand(int commandId) {
		if ((commandId & 65536) != 0) {
			return;
		}
		int command = commandId & 0xFFFF;
		switch (command) {
		case 3:
		case 4:
			// Command 3 gives menuIndex 0 and command 4 gives 3.
			menuIndex = 3 * (command - 3);
			syncRecordStore(true);
			requestSound(0);
			setMode(2);
			break;
		case 8:
			// If needsRedraw is set, command 8 only opens the inventory layout; otherwise it runs
			// both resets.
			if (needsRedraw) {
				setLayout(layoutInventory, colTable);
				break;
			} else {
				resetState();
				resetState2();
				break;
			}
		case 9:
			resetState2();
			break;
		case 10:
			setLayout(layoutStatus, colTable);
			break;
		case 11:
			if (!Settings.launchEnabled) {
				break;
			} else {
				// The music player, the cached sounds and the large sprites are released and
				// System.gc is called before Settings.launch, so their memory is freed before the
				// launch runs.
				pushLayout();
				setMode(7);
				autoPlay = false;
				syncRecordStore(true);
				stopPlayer(255);
				if (music != null) {
					music.close();
					music = null;
				}
				for (int i = 0; i < 31; ++i) {
					unloadSound(i);
				}
				sprites[29] = null;
				backdrop = null;
				infoPanel = null;
				helpPanel = null;
				boldFont = null;
				endingSprite = null;
				battlePanel = null;
				textRenderer = null;
				currentFont = null;
				alternateFont = null;
				System.gc();
				// The launch argument is the text decoded from segment 0 of blob group 0.
				Settings.launch(Sprite.decodeText(getBlobSegment(0, 0))
						, 0);
				break;
			}
		case 12:
			if (demoMode) {
				setLayout(layoutMap, endCardY);
				break;
			} else {
				setLayout(layoutMap, colTable);
				break;
			}
		case 13:
			pushLayout();
			selectionState = -1;
			drawOffset = -1;
			setMode(10);
			listTop = 0;
			slotCount = 0;
			listCursor = 0;
			listScroll = 0;
			// The count starts at 1, so it ends one higher than the number of single-'*' segments;
			// three such segments give 4. The 0 stored just above is overwritten here.
			slotCount = 1;
			// counts the segments 49..59 that hold a single '*'
			int j;
			for (j = 0; j < 11; ++j) {
				byte abyte0[] = getBlobSegment(0, 49 + j);
				if (abyte0 != null && abyte0.length == 1 && abyte0[0] == 42) {
					slotCount++;
				}
			}
			break;
		case 14:
			pushLayout();
			initResources();
			break;
		case 15:
			if (demoMode) {
				setLayout(layoutExtra, endCardY);
				break;
			} else {
				setLayout(layoutExtra, colTable);
				break;
			}
		case 17:
			setLayout(doorIndices, endCardY);
			break;
		case 18:
			if (lastAction != -1) {
				// The character index is written back only when lastAction is not -1.
				flags[color] = currentCharIndex;
			}
			sessionActive = false;
			// Resets the clip and blanks the whole 240x320 back buffer before switching to mode 4.
			backBuffer2.setClip(0, 0, 240, 320);
			backBuffer2.setColor(0);
			backBuffer2.fillRect(0, 0, 240, 320);
			setMode(4);
			break;
		case 19:
		case 21:
		case 24:
		case 30:
		case 45:
		case 46:
		case 70:
		case 95:
		case 124:
		case 125:
		case 241:
		case 245:
		case 253:
		case 371:
		case 374:
		case 377:
		case 378:
			// This is the shared back group. It first unwinds one nested state and stops: either a
			// pending quantity edit (difficulty 1 or 2) or a pending purchase confirmation
			// (attackActive). Only if neither is pending does it go on to pop the layout.
			if (difficulty == 1 || difficulty == 2) {
				difficulty = 0;
				menuRefresh = -1;
				break;
			}
			if (attackActive) {
				attackActive = false;
				drawOffset = 1;
				break;
			}
			if (currentLayout == gridX) {
				// Leaving the gridX layout moves the player to focusX minus focusOffsetX scaled by
				// 256 and recentres the camera on the player.
				player.posX = focusX - (focusOffsetX << 8);
				playerWorldX = player.getWorldX() - 30720;
				playerWorldY = player.getWorldY() - 35328;
				setCamera(playerWorldX, playerWorldY);
			}
			if (command == 377 || command == 374) {
				// Commands 374 and 377 pop here and again at the shared popLayout below, so they
				// go back two layouts.
				popLayout();
			}
			if (command == 125) {
				resetProjectiles();
				loadArena(0 + colorB, 3);
				resetKeys();
			}
			if (command == 124) {
				resumeMode = false;
				exitLevel();
				lastAction = -1;
				resetFlag2 = -1;
			}
			if (currentLayout == exitIndices && lastAction >= 0) {
				clearUnitLists(false);
				exitLevel();
			}
			popLayout();
			if (demoMode) {
				// Demo mode ends only when no credits remain. Either way, cachedX and cachedY are
				// set to -1 before the map is rendered again.
				if (creditsLeft <= 0) {
					debugMode2 = false;
					demoMode = false;
				}
				cachedX = -1;
				cachedY = -1;
				renderMap();
			}
			stateFlags = 0xffffffff;
			break;
		case 22:
			if (lastAction != -1) {
				flags[color] = currentCharIndex;
			}
			syncRecordStore(true);
			clearLinkTables();
			cellGrid = null;
			listHeads = null;
			random = null;
			backdrop = null;
			// Saves, drops the link tables, the grid, the list heads, the random source and the
			// backdrop, then sets paused3.
			paused3 = true;
			break;
		case 25:
			if (lastAction != -1) {
				exitLevel();
			}
			popLayout();
			resumeMode = false;
			resetFlag2 = -1;
			// Command 70 belongs to the back group, so command 25 pops once here and once more
			// inside that call.
			handleCommand(70);
			break;
		case 27:
			dirtyFlag = false;
			popLayout();
			break;
		case 28:
			popLayout();
			inputText = "";
			currentText = null;
			// Clears the typed text, then runs the back group through command 19 before dropping
			// sprite slot 5.
			handleCommand(19);
			sprites[5] = null;
			break;
		case 29:
			setLayout(layoutInventory, colTable);
			break;
		case 31:
			resetState();
			resetState2();
			break;
		case 32:
			prepareScreen(false);
			pushLayout();
			setMode(16);
			break;
		case 33:
			scrollOffset = 8;
			cameraY3 = -1;
			initLevel();
			dirtyFlag = true;
			pushLayout();
			setMode(15);
			break;
		case 34:
			// Cycles menuIndex through 0..3, so 3 wraps to 0. After stopPlayer, a sound is
			// requested again only for a non-zero index on the map layout.
			menuIndex = ++menuIndex % 4;
			stopPlayer(255);
			if (menuIndex != 0 && currentLayout == layoutMap) {
				if (demoMode) {
					requestSound(22);
				} else {
					requestSound(0);
				}
			}
			menuRefresh = 0;
			break;
		case 35:
			firstRun2 = !firstRun2;
			menuRefresh = 0;
			vibrate2(200);
			break;
		case 36:
			// Toggles between 0 and 1 as long as cameraMode starts at one of those values.
			cameraMode = (byte) (1 - cameraMode);
			menuRefresh = 0;
			break;
		case 47:
			if (itemCount > 0) {
				// Re-dispatches the command stored in the highlighted entry of the current layout
				// by calling this method again.
				handleCommand(currentLayout[activeSlot]);
			}
			break;
		case 71:
			pushLayout();
			setMode(12);
			break;
		case 72:
			animTick = 0;
			pushLayout();
			setMode(14);
			break;
		case 73:
			setLayout(initialSnapshot, endCardY);
			break;
		case 74:
			pushLayout();
			setMode(18);
			stateFlags = 0xffffffff;
			break;
		case 153:
		case 154:
		case 155:
		case 156:
		case 157:
		case 158:
		case 159:
			if (difficulty == 2) {
				boolean flag = true;
				// k indexes a pair in each table. maxValues[k] is the buy price and maxValues[k+1]
				// is the stock left; bonusTable2[k] is the sell price and bonusTable2[k+1] is the
				// amount held. activeSlot 1 corresponds to command 153.
				int k = command - 153;
				k <<= 1;
				if (!facingRight) {
					flag = false;
				}
				if (flag && dragOffset > 0) {
					// Buying sets the sell price to four fifths of the buy price. Example: buying
					// 3 at price 50 sets the sell price to 40, moves 3 from stock to held, adds
					// 150 to maxValues[14] and takes 150 from the score.
					bonusTable2[k] = (short) ((maxValues[k] << 2) / 5);
				}
				// Selling reverses the sign. Selling those 3 returns them to stock, subtracts
				// 40*3=120 from maxValues[14] and adds 120 to the score.
				bonusTable2[k + 1] += (flag ? 1 : -1) * dragOffset;
				maxValues[k + 1] -= (flag ? 1 : -1) * dragOffset;
				if (gameMode == 34 && command == 153) {
					if (facingRight) {
						labelId -= maxValues[k] * dragOffset;
					} else {
						labelId += bonusTable2[k] * dragOffset;
					}
				}
				int l = getSectorFlags(player.posX, player.posY);
				// Each bgLayer record is 4 bytes, found from the sector flags at the player's
				// position plus three per pair. Byte 2 tracks the same change only while byte 3 is
				// zero, and a result of 0 is stored as -1.
				l = (l + (k / 2) * 3) << 2;
				if (bgLayer[l + 3] == 0) {
					bgLayer[l + 2] -= (flag ? 1 : -1) * dragOffset;
					if (bgLayer[l + 2] == 0) {
						bgLayer[l + 2] = -1;
					}
				}
				if (!flag) {
					maxValues[14] += (flag ? 1 : -1) * (bonusTable2[k] * dragOffset);
					addScore(-((flag ? 1 : -1) * (bonusTable2[k] * dragOffset)));
				} else {
					maxValues[14] += (flag ? 1 : -1) * (maxValues[k] * dragOffset);
					addScore(-((flag ? 1 : -1) * (maxValues[k] * dragOffset)));
				}
				// Once nothing is held, the sell price is cleared.
				if (bonusTable2[k + 1] == 0) {
					bonusTable2[k] = 0;
				}
				difficulty = 0;
				menuRefresh = -1;
			} else if (difficulty == 1) {
				difficulty = 2;
				dragOffset = 0;
				drawOffset = 1;
			} else if (maxValues[(activeSlot - 1 << 1) + 1] > 0 || bonusTable2[(activeSlot - 1 << 1) + 1] > 0) {
				if (pendingMenu == 2) {
					if (maxValues[(activeSlot - 1 << 1) + 1] > 0) {
						facingRight = true;
						difficulty = 2;
						dragOffset = 0;
						drawOffset = 1;
					}
				} else {
					difficulty = 1;
					if (maxValues[(activeSlot - 1 << 1) + 1] > 0) {
						facingRight = true;
					} else {
						facingRight = false;
					}
				}
			}
			break;
		case 187:
		case 188:
		case 189:
		case 190:
		case 191:
		case 192:
		case 228:
			// These purchases take two calls. The first call checks limits and cost and sets
			// attackActive. The second call applies the purchase when facingRight is true and
			// cancels it when facingRight is false.
			if (attackActive) {
				if (!facingRight) {
					attackActive = false;
					drawOffset = 1;
					break;
				}
				if (command == 187) {
					// Capped at 100, so 85 becomes 100, and the new value is copied into the
					// player's first stat.
					energy += 30;
					if (energy > 100) {
						energy = 100;
					}
					player.stats[0] = energy;
				}
				if (command == 188) {
					attackMode = 0;
					comboTimer = 0;
				}
				if (command >= 189 && command <= 191) {
					byte byte0 = 2;
					if (command == 190) {
						byte0 = 3;
					}
					if (command == 191) {
						byte0 = 4;
					}
					// Adds 4 to the upper 16 bits, clears the low half and puts itemPowers into
					// it. Example: 0x00080005 with a power of 7 becomes 0x000C0007.
					upgradeLevels[color][byte0] += 0x40000;
					upgradeLevels[color][byte0] &= 0xffff0000;
					upgradeLevels[color][byte0] += itemPowers[byte0];
					// Raises the player's level 3 to this index only when allowDialog is set and
					// the level is lower.
					if (allowDialog && player.levels[3] < byte0) {
						player.levels[3] = (byte) byte0;
					}
				}
				if (command == 192) {
					queueUnit(35);
				}
				if (command == 228) {
					addScore(-bonusValue);
				} else {
					addScore(-priceTable[(command - 187) << 1] * 100);
				}
				attackActive = false;
				menuRefresh = -1;
				if (command == 228) {
					defaultHue = -1;
					popLayout();
					demoMode = false;
				}
				break;
			}
			// These early returns skip the closing sound request. Each one leaves a message id in
			// messageTimer2.
			if (command == 187 && energy >= 100) {
				messageTimer2 = 211;
				return;
			}
			if (command == 188 && attackMode < 1) {
				messageTimer2 = 210;
				return;
			}
			if (command == 192 && actorCount >= 3) {
				messageTimer2 = 215;
				return;
			}
			int i1;
			if (command == 228) {
				i1 = bonusValue;
			} else {
				// The price is priceTable at twice the offset from 187, times 100; command 189
				// reads priceTable[4]. Command 228 uses bonusValue instead.
				i1 = priceTable[(command - 187) << 1] * 100;
			}
			if (costTable[color] + bonusPoints < i1) {
				messageTimer2 = 208;
				break;
			} else {
				messageTimer2 = -1;
				attackActive = true;
				facingRight = true;
				drawOffset = 1;
				resetKeys();
				break;
			}
		case 242:
			// pendingCost is charged and set to -1 only if it is affordable; either way the
			// command ends through the back group.
			if (pendingCost <= costTable[color] + bonusPoints) {
				addScore(-pendingCost);
				pendingCost = -1;
			} else {
				addMessage(Sprite.decodeText(getBlobSegment(0, 208))
						, 1, false);
			}
			handleCommand(19);
			break;
		case 244:
			popLayout();
			demoMode = false;
			// This check uses costTable[color] alone, without bonusPoints, and subtracts the 1000
			// directly rather than through addScore.
			if (costTable[color] >= 1000) {
				costTable[color] -= 1000;
				debugMode2 = false;
				loadArena(0 + colorB, 3);
			} else {
				addMessage(Sprite.decodeText(getBlobSegment(0, 208))
						, 1, true);
			}
			break;
		case 247:
			clearMessages();
			// The unit price sits at priceTable2[slot*3+2]. The purchase is counted in buys when
			// lastAction is not -1 and in counts otherwise.
			if (priceTable2[currentSlot * 3 + 2] > costTable[color] + bonusPoints) {
				addMessage(Sprite.decodeText(getBlobSegment(0, 208))
						, 1, true);
			} else {
				addScore(-priceTable2[currentSlot * 3 + 2]);
				if (lastAction != -1) {
					buys[currentSlot]++;
				} else {
					counts[currentSlot]++;
				}
				addMessage(Sprite.decodeText(getBlobSegment(0, 249))
						, 1, true);
			}
			popLayout();
			stateFlags = 0xffffffff;
			break;
		case 248:
			setLayout(layoutRest, fieldLayoutJ);
			break;
		case 254:
			int j1;
			// Toggles the slot. Turning it off refunds the base price times 100 plus the unit
			// price times the count; with base 5, unit 20 and count 3, that adds 500 and then 60,
			// and the counts are zeroed. Turning it on charges the base price times 100.
			if (lastAction >= 0 && cursorFlags[currentSlot] == 1 || lastAction < 0 && enemyFlags[currentSlot] == 1) {
				if (lastAction >= 0) {
					cursorFlags[currentSlot] = 0;
				} else {
					enemyFlags[currentSlot] = 0;
				}
				addScore(priceTable2[currentSlot * 3] * 100);
				j1 = counts[currentSlot];
				if (lastAction != -1) {
					j1 = buys[currentSlot];
				}
				addScore(priceTable2[currentSlot * 3 + 2] * j1);
				counts[currentSlot] = buys[currentSlot] = 0;
				clearMessages();
				addMessage(Sprite.decodeText(getBlobSegment(0, 251))
						, 1, true);
				popLayout();
			} else {
				if (lastAction >= 0) {
					cursorFlags[currentSlot] = 1;
				} else {
					enemyFlags[currentSlot] = 1;
				}
				addScore(-priceTable2[currentSlot * 3] * 100);
			}
			handleCommand(70);
			break;
		case 256:
			popLayout();
			stateFlags = 0xffffffff;
			// Only acts on an actor whose flags have bit 0x20000 set; it copies that actor's stat
			// 6 into statTable before switching layout and mode.
			if ((currentSprite.flags & 0x20000) != 0) {
				statTable[0][14] = currentSprite.stats[6];
				setLayout(fieldLayoutC, bestTimes);
				setMode(3);
			}
			break;
		case 257:
			// Defaults are applied only to unset values: cameraY3 becomes 369 when it is -1, and
			// scrollOffset becomes 8 when it is 0.
			if (cameraY3 == -1) {
				cameraY3 = 369;
			}
			if (scrollOffset == 0) {
				scrollOffset = 8;
			}
			initLevel();
			demoMode = true;
			dirtyFlag = true;
			setMode(15);
			break;
		case 259:
			resetState();
			backBuffer2.setClip(0, 0, 240, 320);
			backBuffer2.setColor(0);
			backBuffer2.fillRect(0, 0, 240, 320);
			currentLayout = initialSnapshot;
			setMode(4);
			break;
		case 260:
			introDone = false;
			resetLevel2();
			syncRecordStore(true);
			popLayout();
			break;
		case 372:
			// The price is 100 times eventData[costLevel], and costLevel then advances, so each
			// purchase reads the next entry; an entry of 3 costs 300.
			if (costTable[color] + bonusPoints >= 100 * eventData[costLevel]) {
				setMode(15);
				flashTicks = progress = 50;
				addScore(-100 * eventData[costLevel]);
				costLevel++;
			} else {
				addMessage(Sprite.decodeText(getBlobSegment(0, 208))
						, 1, true);
				handleCommand(19);
			}
			break;
		case 375:
			resetState3();
			popLayout();
			break;
		default:
			break;
		}
		// Every command except 4 and 46 ends with sound request 22. Command 3 has already
		// requested sound 0.
		if (command == 4 || command == 46) {
			return;
		} else {
			requestSound(22);
			return;
		}
	}

	private static void drawScreen2(Graphics g) {
		// The three table layouts draw prebuilt command lists from mapTiles and set screenOverlay.
		// While a purchase waits for confirmation, list 7 replaces list 5.
		if (currentLayout == altTable) {
			screenOverlay = 1;
			drawCommands(g, mapTiles[3]);
			drawCommands(g, mapTiles[4]);
			drawCommands(g, mapTiles[attackActive ? 7 : 5]);
			return;
		}
		if (currentLayout == fieldLayoutC) {
			screenOverlay = 1;
			drawCommands(g, mapTiles[8]);
			drawCommands(g, mapTiles[9]);
			return;
		}
		if (currentLayout == gridX) {
			screenOverlay = 1;
			drawCommands(g, mapTiles[12]);
			drawCommands(g, mapTiles[13]);
			return;
		}
		// The empty, hint and load screens are plain black.
		if (currentLayout == emptyScreenIds || currentLayout == hintFrames || currentLayout == layoutLoad) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		debugMode2 = true;
		drawFrame(g);
		if (currentLayout == fieldLayoutE) {
			fillBand(98, 222);
			sprites[18].drawFrameAt(22, 120, 152, 0);
			infoPanel.selectPalette(0);
			// Shows pendingCost formatted, centred at x=120 in the band.
			infoPanel.drawString(formatPrice(pendingCost), 120, 164, 17);
		} else if (currentLayout == layoutTower || currentLayout == fieldLayoutG || currentLayout == exitIndices || currentLayout == gateIndices) {
			fillBand(108, 212);
		}
	}

	private static void drawOverlay(Graphics g, boolean drawBackground) {
		if (currentLayout == altTable) {
			if (drawBackground) {
				drawCommands(g, mapTiles[3]);
			}
			g.setColor(pulseColor());
			// Highlight rows are 22 pixels tall starting at y=78, so activeSlot 2 fills from
			// y=122.
			g.fillRect(5, 78 + (activeSlot * 22), 230, 22);
			drawCommands(g, mapTiles[6]);
			return;
		}
		if (currentLayout == fieldLayoutC) {
			if (drawBackground) {
				drawCommands(g, mapTiles[8]);
			}
			// The clip is widened to the whole screen for the bar and then put back, so later
			// drawing keeps the previous clip.
			saveClip();
			g.setClip(0, 0, 240, 320);
			if (difficulty == 0) {
				g.setColor(pulseColor());
				g.fillRect(5, 78 + (activeSlot * 22), 230, 22);
			} else if (difficulty == 1) {
				drawCommandBar(150, 151, facingRight ? 0 : 1, true, maxValues[(activeSlot - 1 << 1) + 1] != 0, bonusTable2[(activeSlot - 1 << 1) + 1] != 0);
			} else if (difficulty == 2) {
				drawCommandBar(150, 151, facingRight ? 0 : 1, false, maxValues[(activeSlot - 1 << 1) + 1] != 0, bonusTable2[(activeSlot - 1 << 1) + 1] != 0);
				g.setColor(pulseColor());
				g.fillRect(49, 52, 90, 16);
				infoPanel.drawString(dragOffset + "", 94, 60, 3);
			}
			restoreClip();
			drawCommands(g, mapTiles[10]);
			return;
		}
		if (currentLayout == gridX) {
			if (drawBackground) {
				drawCommands(g, mapTiles[12]);
			}
			g.setColor(pulseColor());
			// Rows here are 80 pixels tall starting at y=100 for slot 1.
			g.fillRect(5, 100 + (activeSlot - 1) * 80, 230, 80);
			drawCommands(g, mapTiles[14]);
			return;
		}
		if (currentLayout != emptyScreenIds && currentLayout != hintFrames && currentLayout != fieldLayoutE && currentLayout != fieldLayoutG && currentLayout != layoutTower && currentLayout != exitIndices && currentLayout != gateIndices && currentLayout != fieldLayoutM) {
			// Intersects the screen with the Sprite clip: the top is max(0, clipY), the width is
			// min(240, clipWidth) and the bottom is min(320, clipY+clipHeight). x always starts at
			// 0.
			int clipTop = 0 > Sprite.clipY ? 0 : Sprite.clipY;
			g.setClip(0, clipTop, 240 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 240, (320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320) - clipTop);
			g.setColor(0);
			g.fillRect(0, 0, 240, 18);
			g.fillRect(0, 294, 240, 26);
			// translucent panel behind the menu entries
			DirectGraphics graphics = DirectUtils.getDirectGraphics(g);
			graphics.setARGBColor(-1071368412);
			g.fillRect(0, 18, 240, 276);
			int first = -1;
			int last = -1;
			// Stops before the last two entries, the soft keys. Entries with bit 0x20000 are
			// skipped. first takes the first remaining entry whose command is not 7, while last
			// counts the remaining entries from -1. The layout needs at least one such entry,
			// because a first of -1 would index before the offsets.
			for (int i = 0; i <= currentLayout.length - 3; i++) {
				if ((currentLayout[i] & 0x20000) != 0) {
					continue;
				}
				if (first == -1 && (currentLayout[i] & 0xFFFF) != 7) {
					first = i;
				}
				last++;
			}
			// Each offsets record holds three ints with y at position 1. The framed box reaches 20
			// pixels above the first entry and 20 below the last.
			int top = currentOffsets[first * 3 + 1] - 20;
			int bottom = currentOffsets[last * 3 + 1] + 20;
			g.setColor(0);
			g.fillRect(12, top, 216, bottom - top);
			g.setColor(16777215);
			g.drawRect(12, top, 216, bottom - top);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 240, 18);
			g.fillRect(0, 294, 240, 26);
			if (currentLayout == fieldLayoutM) {
				// fieldLayoutM additionally gets the band from 80 to 240.
				fillBand(80, 240);
				return;
			}
		}
	}
}
