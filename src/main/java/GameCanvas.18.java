/*
 * Sets up a level's units, enemies, items and camera by running byte-coded scripts, and lays out
 * arena formations. runScript reads a byte array of opcodes, each followed by a fixed number of
 * operand bytes. It spawns actors through allocUnit and spawnSprite, edits actors it finds by tag
 * through findSprite, and sets shared static state such as the camera, timers and mode flags.
 * spawnSprite places one unit on a board cell, then either lines it up in formation or moves it
 * along its path until it no longer overlaps another actor in list 3. Tags come from moveCounter,
 * which both spawnSprite and runScript advance, so the order in which units spawn decides the tags
 * that later script commands look up.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {

	private static String statusText;

    private static Random random;
    private static int[] cellGrid;
    private static byte[][] chunks;
	static boolean defeatPending;
    static int frameCounter;
    private static byte[] levelCosts =
	{ 1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 50, 50, 50, 50, 60, 55, 60, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90 };

	private static Player music;

    private static long lastTickTime = 0L;

    private static int currentLevel = -1;
    private static long startTime = System.currentTimeMillis();
    private static int cycleCount;

    private static int keysPressed;

    private static Overlay overlay;

    static boolean paused;

    static Sprite[] sprites = new Sprite[31];

    private static int[] cacheData;

    static int pendingCount;

    private static int endingTimer;

    private static int animationTick;

    public static boolean debugMode2 = false;

    static Graphics screenGraphics = null;
    private static long currentTime;
    private static long frameDelta;

    static long animTick2 = 0L;

    private static long frameTime = 0L;

    private static long elapsed = 0L;

    private static String version = "x.x.x";
    private static String versionKey = "MIDlet-Version";

    private static Image logoImage;

    private static int[] tileX;

    private static int[] tileFlags;

    private static int[] argbTable;
    private static int[] itemList;

    /**
     * Seven ints per cell. spawnSprite and runScript read the one at index 2 of each group as exit
     * bits, two bits per direction.
     */
    static int[][] boardLayout;

    static short[][] levelScripts;

    private static short[][] effectFrames;

    static byte[][] levelData;

    static Actor player;

    static short energy;

    static byte difficulty2;

    static byte[] flags;

    static int attackMode;

    private static int comboTimer;

    private static byte cameraMode;

    private static int cellIndex;
    /**
     * Indexed by attackMode - 1 when script command 0xe sets a nonzero mode.
     */
    private static int[] comboThresholds;

    private static int actionTimer;

    static String currentText;

    public static int dirtyFlags;

    /**
     * Byte scripts that runScript executes, one per section index.
     */
    private static byte[][] regionMaps;

    static int selectedIndex;

    private static boolean resetPending;

    static int gameMode;

    static boolean autoAdvance;

    /**
     * While set, spawnSprite lays units out in formation instead of resolving overlaps. loadArena
     * sets it just before spawning.
     */
    static boolean arenaMode;

    private static int activeLevel;

    private static byte anchorLane;

    private static byte anchorSlot;

    /**
     * In arena mode spawnSprite stores each unit at index moveCounter, so loadArena's three units
     * fill slots 0, 1 and 2.
     */
    static Actor[] actorSlots;

    private static int fadeTimer;

    static Actor selectedActor;

    static Actor lastSpawned;

    /**
     * Source of actor tags, advanced on every tagging. In arena mode it is also the unit's place
     * in the formation. loadArena resets it to 0.
     */
    private static int moveCounter;

    private static String dialogText3;

    private static String bodyText;

    private static int dialogPos;

    static int pendingCost;

    static int spawnKind;

    private static byte[] eventFlags;

    private static Actor escortTarget;

    static Actor hoverSprite;

    private static boolean hasTarget;

    private static int[] idTable;

    /**
     * Heads of singly linked actor lists chained through next. The code here indexes lists 0 to 4,
     * and spawnSprite checks list 3 for overlaps.
     */
    static Actor[] spriteLists;

    private static int cameraX;

    public static int cameraY;

    private static int spawnCount;

    private static int hitCount;

    /**
     * Read in triples. The entry at kind * 3 selects the sprite sheet for a unit kind.
     */
    private static short[] activeTriggers;

    private static byte[] frameData;

    /**
     * The low five bits of each entry give the map id that indexes levelScripts, boardLayout and
     * effectFrames.
     */
    static byte[] mapLayout;

    /**
     * Per-section origin in whole units. runScript shifts it left by 8 to get 8.8 fixed point.
     */
    static int[] originX;

    static int[] originY;

/**
 * Empties bodyText, then calls clearScene, changeState(4) and refreshScene in that order, so the
 * scene is rebuilt only after the state has changed.
 */
private static void clearBodyText() {
	bodyText = "";
	clearScene();
	changeState(4);
	refreshScene();
}

/**
 * Allocates a unit of kind tableColor from list 3 at board cell (tileX, tileY), facing
 * cellContent. It stores argbValue, mode and the kind in data bytes, calls attackTargets, tags the
 * unit with moveCounter and returns it. If either coordinate is negative, the unit is placed with
 * placeAt instead of on a path, and the overlap pass is skipped. The direction index is
 * (cellContent >> 2) ^ 2: for example, heading 4 gives 1 ^ 2 = 3.
 */
private static Actor spawnSprite(final int tableColor, final int tileX, final int tileY, final int cellContent, final int argbValue, final int mode) {
	short value = activeTriggers[tableColor * 3];
	Actor actor;
	(actor = allocUnit(3)).init((byte) 6, -1, -1, sprites[value], -1, (byte) 1, 2051,
			2350, 500, 70, argbValue);

	// Kind 0 gets state bit 0x20, the same as in script command 0.
	if (tableColor == 0) {
		actor.stateBits |= 0x20;
	}

	actor.data[6] = (byte) mode;
	int dataLength = -1;
	int identifier = (cellContent >> 2) ^ 2;
	if (tileY >= 0 && tileX >= 0) {
		// Exit bits for this cell. The value stays -1 for off-board placement, which skips the
		// overlap branch below.
		dataLength = boardLayout[tileY][tileX * 7 + 2];
		actor.setHeading(cellContent);
		actor.placeOnPath(tileY, tileX, identifier);
	} else {
		actor.setHeading(cellContent);
		actor.placeAt(tileY, tileX);
	}

	actor.refresh();
	// data[1] is used as a direction index into dirVectors. data[17] keeps a copy of it.
	actor.data[17] = actor.data[1];
	actor.alignToPath(tileY, tileX, identifier);

	// Shift binds looser than minus, so the whole difference is shifted. For example, data[1] = 2
	// gives (256 - 32) << 8 = 57344.
	actor.depth = 256 - (actor.data[1] << 4) << 8;

	if (arenaMode) {
		// line the units up along their facing direction, every odd one shifted sideways
		int minSide = actor.dims[0] > actor.dims[1] ? actor.dims[1]
				: actor.dims[0];
		int maxSide = actor.dims[0] > actor.dims[1] ? actor.dims[0] : actor.dims[1];
		// Distance between formation places. For example, a longest side of 20 gives 160 / 5 = 32.
		int spacing = (maxSide << 3) / 5;
		// Each direction component is reduced to its sign, so a unit moves moveCounter * spacing
		// along its heading.
		int stepX = Actor.dirVectors[actor.data[1] << 1] > 0 ? 1
				: Actor.dirVectors[actor.data[1] << 1] == 0 ? 0 : -1;
		int stepY = Actor.dirVectors[(actor.data[1] << 1) + 1] > 0 ? 1
				: Actor.dirVectors[(actor.data[1] << 1) + 1] == 0 ? 0 : -1;
		actor.x += stepX * moveCounter * spacing;
		actor.y += stepY * moveCounter * spacing;
		// Odd places are pushed sideways by 1.5 times the short side, using the swapped
		// components. For example, minSide 10 with stepX 1 and stepY 0 changes only y, by 15.
		if ((moveCounter & 1) != 0) {
			actor.x += stepY * (minSide * 3) / 2;
			actor.y += stepX * (minSide * 3) / 2;
		}

		// Place 0 raises stats[4] and stats[5] by a tenth, place 1 leaves them unchanged, and
		// place 2 lowers them by a tenth. For example, a value of 100 becomes 110, 100 or 90.
		actor.stats[4] += (1 - moveCounter) * (actor.stats[4] / 10);
		actor.stats[5] -= (moveCounter - 1) * (actor.stats[5] / 10);
		actorSlots[moveCounter] = actor;
	} else if (dataLength != -1 && (dataLength & (2 << (identifier << 1))) != 0) {

		// This branch runs only when the exit bit 2 << (identifier * 2) is set; for example,
		// identifier 3 tests 0x80. linkedCell packs the row in the high byte and the column in the
		// low byte. If either part is negative, the offsets are zero and phase starts at 5, so the
		// loop checks once and does not move the unit.
		short cell = Actor.linkedCell(tileY, tileX, identifier);
		byte cellRow = (byte) (cell >>> 8);
		short cellCol;
		int ptrX;
		int ptrY;
		int phase;
		if ((cellCol = (short) (cell & 0xff)) >= 0 && cellRow >= 0) {
			// Offsets from the current position to the linked cell's path point at step 0.
			ptrX = Actor.pathX(cellRow, cellCol, identifier, 0) - actor.x;
			ptrY = Actor.pathY(cellRow, cellCol, identifier, 0) - actor.y;
			phase = 0;
		} else {
			ptrX = 0;
			ptrY = 0;
			phase = 5;
		}
		boolean foundMatch;
		int baseX = actor.x;
		int baseY = actor.y;
		// Each pass places the unit phase fifths of the offset away from its start position. The
		// loop stops after phase 5, or as soon as nothing else in list 3 overlaps the unit.
		do {
			// step toward the path point in fifths until nothing overlaps
			actor.x = baseX + ptrX * phase / 5;

			actor.y = baseY + ptrY * phase / 5;

			foundMatch = false;

			for (Actor foNode = spriteLists[3]; foNode != null; foNode = foNode.next) {
				if (foNode != actor && foNode.overlaps(actor)) {
					foundMatch = true;
					break;
				}
			}
		} while (++phase <= 5 && foundMatch);
	}

	actor.data[8] = (byte) argbValue;
	actor.data[16] = (byte) tableColor;
	attackTargets(actor, true, false);
	// The unit takes the current counter value, and the counter advances for the next spawn.
	actor.tag = moveCounter++;
	return actor;
}

/**
 * Sets up an arena fight for levelData row inputIndex. Bytes 0 and 1 give the start cell and bytes
 * 2 and 3 the target cell. The facing comes from whichever of the two deltas is larger; on a tie
 * the x delta decides. For example, start deltas dx = 3 and dy = -5 give |dy| > |dx| with dy
 * negative, so the facing is 4.
 */
private static void loadArena(int inputIndex, int isInteractive) {
	// Resets the counter so the formation places and tags start at 0.
	moveCounter = 0;
	int spriteId;
	resetPending = true;

	int blockNum = Actor.cellX(levelData[inputIndex][1], levelData[inputIndex][0]);
	int currentX = Actor.cellY(levelData[inputIndex][1], levelData[inputIndex][0]);
	int targetX = Actor.cellX(levelData[inputIndex][3], levelData[inputIndex][2]);
	int targetY = Actor.cellY(levelData[inputIndex][3], levelData[inputIndex][2]);
	int angle = targetX - blockNum;
	int val1 = targetY - currentX;
	int i = (val1 > 0) ? val1 : -val1;
	int j = (angle > 0) ? angle : -angle;
	// determine quadrant
	if (i > j) {
		if (val1 > 0) {
			spriteId = 12;
		} else {
			spriteId = 4;
		}
	} else {

		if (angle > 0)
			spriteId = 0;
		else
			spriteId = 8;
	}

	activeLevel = inputIndex;
	anchorLane = 0;
	anchorSlot = -1;

	setPathTarget();
	saveSlotTypes();

	// The board is prepared before arenaMode is turned on, and arenaMode is set before spawning so
	// spawnSprite uses the formation layout.
	prepareBoard(false);

	arenaMode = true;
	Actor item;
	 int wave =0; while (wave < 3) {

		// Three units of kind 4 are spawned at the start cell. Each gets its wave index in
		// data[12] and the matching animation variant.
		item = spawnSprite(4, levelData[inputIndex][0],
				levelData[inputIndex][1], spriteId, inputIndex, 14);
		if (item != null) {
			item.data[12] = (byte) wave;
			item.view.anim.setVariant(item.data[12]);
		}

		wave++;
	}
	fadeTimer = 4000;
	anchorSlot = -1;
	updateView(false);
	if (selectedIndex < 0) {
		selectedIndex = 1001;
	}

	gameMode = 17;

	resetCursor();
}

/**
 * Runs the command script stored in regionMaps for the given index.
 *
 * @param sectionId index into regionMaps
 */
private static void runScript(int sectionId) {
	byte[] mapData = regionMaps[sectionId];
	Actor currentSprite = null;
	int param = 0;
	// param holds each command's total length, opcode byte included, so pos lands on the next
	// opcode.
	for (int pos = 0; pos < mapData.length; pos += param) {
		// Commands that end with break reach the tagging step after the switch. Commands that end
		// with continue skip it.
		switch (mapData[pos]) {

		case 0: {
			// Operands: +1 is the kind, +2 and +3 the cell, +4 the heading, +5 the data[8] byte
			// and +6 the variant.
			int posX = computeTileX(mapData[pos + 3], mapData[pos + 2]);
			int tileWidth = getTileWidth(mapData[pos + 3], mapData[pos + 2]);
			int posY = computeTileY(mapData[pos + 3], mapData[pos + 2]);
			int tileHeight = getTileHeight(mapData[pos + 3], mapData[pos + 2]);

			// Calculate center position
			int px = (posX >> 8) + tileWidth / 2;
			int py = (posY >> 8) + tileHeight / 2;

			currentSprite = allocUnit(3);

			short spriteIdx = activeTriggers[mapData[pos + 1] * 3];

			currentSprite.init((byte) 5, px, py, sprites[spriteIdx], -1, (byte) 1, 2051, 3300, 500, 70, -1);

			currentSprite.setHeading(mapData[pos + 4]);

			if (mapData[pos + 1] == 0) {
				currentSprite.stateBits |= 0x20;
			}

			currentSprite.data[8] = mapData[pos + 5];

			// Each variant sets its own state bits. Variants 2, 3 and 5 also set stats[0] and
			// stats[1] to the same value.
			if (mapData[pos + 6] == 1) {
				currentSprite.stateBits |= 4;
			} else if (mapData[pos + 6] == 2) {
				currentSprite.stateBits |= 0x4000;
				currentSprite.stats[1] = 35;
				currentSprite.stats[0] = 35;
			} else if (mapData[pos + 6] == 3) {
				currentSprite.stats[1] = 400;
				currentSprite.stats[0] = 400;
				currentSprite.stateBits |= 0x10000;
			} else if (mapData[pos + 6] == 4) {
				currentSprite.stateBits |= 0x8000;
			} else if (mapData[pos + 6] == 5) {
				currentSprite.stats[1] = 32000;
				currentSprite.stats[0] = 32000;
				currentSprite.stateBits |= 4;
				currentSprite.stateBits |= 0xc0000;
			} else if (mapData[pos + 6] == 6) {
				currentSprite.stateBits |= 0x800000;
			}

			currentSprite.data[16] = mapData[pos + 1];
			// Bit 0x100000 is set on every unit placed by this command, as in command 0x21.
			currentSprite.stateBits |= 0x100000;

			attackTargets(currentSprite, true, false);

			// Skip to next command (7 bytes)
			param = 7;
			break;
		}

		case 1: {
			// Randomly select a map section
			byte sectorSelectionIndex = frameData[randomInRange(0, frameData.length - 1)];

			// A random section index from frameData picks the map whose entries give the spawn
			// point.
			int mapId = mapLayout[sectorSelectionIndex] & 0x1F;

			int spawnRoll = randomInRange(0, 100);

			// With no board layout for the map, the roll is forced to 0, which selects frame 8
			// below.
			if (boardLayout[mapId] == null) {
				spawnRoll = 0;
			}

			// levelScripts rows hold five values per entry. entryX and entryY give the offset from
			// the section origin.
			int entry = randomInRange(0, levelScripts[mapId].length / 5);

			// world position in 8.8 fixed point
			int x = (originX[sectorSelectionIndex] << 8);
			int y = (originY[sectorSelectionIndex] << 8);

			x = Actor.entryX(mapId, entry) + x;
			y = Actor.entryY(mapId, entry) + y;

			currentSprite = allocUnit(2);

			// An odd roll selects frame 9 instead of 8.
			int animFrame = 8;
			if ((spawnRoll & 1) == 1) {
				animFrame = 9;
			}

			currentSprite.init((byte) 8,
					x >> 8,
					y >> 8,
					sprites[6],
					animFrame,
					(byte) 1,
					(2 | 2048),
					idTable[0],
					85,
					35,
					-1);

			currentSprite.setEntry(mapId, entry);

			// Random heading (0, 4, 8 or 12)
			currentSprite.setHeading(randomInRange(0, 4) << 2);

			currentSprite.data[3] = 1;

			currentSprite.data[8] = currentSprite.data[3];

			currentSprite.setBehavior((byte) 0, player);

			// On a roll below 50, a unit of a random kind is spawned and linked in slot 1 of this
			// sprite.
			if (spawnRoll < 50 && boardLayout[mapId] != null) {

				int spriteType = randomInRange(1, 8);

				int effectEntry = randomInRange(0, boardLayout[mapId].length / 7);

				int exitData = boardLayout[mapId][effectEntry * 7 + 2];

				int direction;
				// Finds the first direction with either of its two exit bits set and shifts it
				// into a heading. For example, exitData 0x30 stops at direction 2 and gives
				// heading 8.
				for (direction = 0; direction < 4; direction++) {
					if ((exitData & (3 << (direction << 1))) != 0) {
						direction <<= 2;
						break;
					}
				}

				currentSprite.link(1,
						spawnSprite(spriteType, effectEntry, sectorSelectionIndex, direction, -1, 0));

				lastSpawned = currentSprite;
			}

			// Skip to next command (1 byte)
			param = 1;
			break;
		}

		case 2: {
			// The operands go straight to spawnSprite, which tags the unit itself. That is why
			// this command uses continue.
			spawnSprite(mapData[pos + 1], mapData[pos + 2], mapData[pos + 3], mapData[pos + 4], mapData[pos + 5],
					mapData[pos + 6]);

			// Skip to next command (7 bytes)
			param = 7;
			continue;
		}

		case 3:
		case 4:
		case 5: {
			// Unlike command 0, the cell operands are at +3 and +4, because +1 and +2 hold the
			// sprite sheet and the animation.
			int posX = computeTileX(mapData[pos + 4], mapData[pos + 3]);
			int tileWidth = getTileWidth(mapData[pos + 4], mapData[pos + 3]);
			int posY = computeTileY(mapData[pos + 4], mapData[pos + 3]);
			int tileHeight = getTileHeight(mapData[pos + 4], mapData[pos + 3]);

			int px = (posX >> 8);
			px += tileWidth / 2;

			int py = (posY >> 8);
			py += tileHeight / 2;

			byte mapY = mapData[pos + 4];
			byte mapX = mapData[pos + 3];

			// effectFrames rows hold four values per column. The fourth is a heading index, and -1
			// keeps the default heading.
			short nextAnim = effectFrames[mapLayout[mapY] & 0x1F][(mapX << 2) + 3];

			currentSprite = allocUnit(2);

			if (mapData[pos] == 3) {
				currentSprite.init((byte) 8, px, py, sprites[mapData[pos + 1]], mapData[pos + 2], (byte) 1, 2050,
						idTable[0], 85, 35, mapData[pos + 7]);

			} else {
				// 6146 is 2050 with bit 0x1000 added, so commands 4 and 5 start with that bit set.
				currentSprite.init((byte) 8, px, py, sprites[mapData[pos + 1]], mapData[pos + 2], (byte) 1, 6146,
						idTable[0], 85, 35, mapData[pos + 7]);
			}

			if (mapData[pos + 1] == 7) {
				currentSprite.stateBits |= 0x80000000;
			}

			// Command 5 also sets bit 0x20000 and gives stats[6] a random value from 300 to 500.
			if (mapData[pos] == 5) {
				currentSprite.stateBits |= 0x20000;
				currentSprite.stats[6] = (short) randomInRange(300, 500);
			}

			if (nextAnim != -1) {
				currentSprite.setHeading(nextAnim << 2);
			}

			currentSprite.data[3] = mapData[pos + 5];
			// The starting frame is random, within the first half of sprite sheet 6's frame count.
			currentSprite.setFrame(randomInRange(1, sprites[6].frameCount >> 1));

			if (currentSprite.data[2] >= 0) {
				currentSprite.startAnim();
			}

			if (currentSprite.data[3] > 0) {
				currentSprite.data[8] = currentSprite.data[3];
			} else {
				currentSprite.data[8] = -1;
			}

			currentSprite.setBehavior(mapData[pos + 6], player);

			// Behavior 3 clears bit 0x800, so the sprite is neither tagged after the switch nor
			// findable by findSprite.
			if (mapData[pos + 6] == 3) {
				currentSprite.stateBits &= ~0x800;

				if (!defeatPending) {
					currentSprite.stats[5] = 1792;
				}
			}

			// Skip to next command (8 bytes)
			param = 8;
			break;
		}

		case 6: {
			int posX = computeTileX(mapData[pos + 4], mapData[pos + 3]);
			int tileWidth = getTileWidth(mapData[pos + 4], mapData[pos + 3]);
			int posY = computeTileY(mapData[pos + 4], mapData[pos + 3]);
			int tileHeight = getTileHeight(mapData[pos + 4], mapData[pos + 3]);

			int px = (posX >> 8);
			px += tileWidth / 2;

			int py = (posY >> 8);
			py += tileHeight / 2;

			// A static item from list 0. +5 goes into dims[3] and +2 into data[12].
			currentSprite = allocUnit(0);

			currentSprite.initItem((byte) 2, px, py, sprites[mapData[pos + 1]], 0,
					(byte) 0, 2048);

			currentSprite.dims[3] = mapData[pos + 5];
			currentSprite.data[12] = mapData[pos + 2];
			currentSprite.refresh();

			// Skip to next command (6 bytes)
			param = 6;
			break;
		}

		case 7: {
			// Look in list 2 first, then in list 3
			currentSprite = spriteLists[2];
			while (currentSprite != null) {
				// A match must carry bit 0x800 and the tag in +1. It becomes selectedActor and
				// gets the target in +2.
				if ((currentSprite.stateBits & 0x800) != 0 && currentSprite.tag == mapData[pos + 1]) {
					selectedActor = currentSprite;
					break;
				}
				currentSprite = currentSprite.next;
			}

			if (currentSprite == null) {
				currentSprite = spriteLists[3];
				while (currentSprite != null) {
					if ((currentSprite.stateBits & 0x800) != 0 && currentSprite.tag == mapData[pos + 1]) {
						selectedActor = currentSprite;
						break;
					}
					currentSprite = currentSprite.next;
				}
			}

			if (currentSprite != null) {

				currentSprite.data[2] = mapData[pos + 2];
				// A type-5 unit becomes type 6, and its data[17] is cleared to -1.
				if (currentSprite.data[0] == 5) {
					currentSprite.data[17] = -1;
					currentSprite.data[0] = 6;
				}

				currentSprite.data[18] = 0;
				currentSprite.counter = 0;

				currentSprite.savedTarget = currentSprite.data[2];
			}

			// Skip to next command (3 bytes)
			param = 3;
			continue;
		}

		case 8:
		case 9:
		case 0x1c: {
			boolean foundSprite = false;

			// Finds the first sprite with tag +1 in lists 0 to 4, whether or not bit 0x800 is set.
			// Command 0x1c keeps only its low two state bits, 9 sets or clears 0x1000, and 8 sets
			// or clears 0x800 and 0x1000 together.
			for (int listIdx = 0; listIdx < 5 && !foundSprite; listIdx++) {
				currentSprite = spriteLists[listIdx];

				while (currentSprite != null) {
					if (currentSprite.tag == mapData[pos + 1]) {
						if (mapData[pos] == 0x1c) {
							currentSprite.stateBits &= 3;
						} else if (mapData[pos] == 9) {
							if (mapData[pos + 2] == 0) {
								currentSprite.stateBits &= ~0x1000;
							} else {
								currentSprite.stateBits |= 0x1000;
							}
						} else {
							if (mapData[pos + 2] == 0) {
								currentSprite.stateBits &= ~(0x800 | 0x1000);
							} else {
								currentSprite.stateBits |= (0x800 | 0x1000);
							}
						}

						foundSprite = true;
						break;
					}
					currentSprite = currentSprite.next;
				}
			}

			// Command 0x1c has no second operand, so it is two bytes long; 8 and 9 are three.
			if (mapData[pos] == 0x1c) {
				param = 2;
			} else {
				param = 3;
			}
			continue;
		}

		case 0xa:
			// Single-value setters are two bytes long: the opcode and one operand.
			cameraX = mapData[pos + 1];
			param = 2;
			continue;

		case 0xb:
			cameraY = mapData[pos + 1];
			param = 2;
			continue;

		case 0xc:
			spawnCount = mapData[pos + 1];
			param = 2;
			continue;

		case 0xd:
			pendingCost = mapData[pos + 1];
			param = 2;
			continue;

		case 0xe:
			// For example, mode 2 sets comboTimer to comboThresholds[1] + 50, and mode 0 clears
			// it. Bit 0x10 of dirtyFlags is raised either way.
			if ((attackMode = mapData[pos + 1]) > 0) {
				comboTimer = comboThresholds[attackMode - 1] + 50;
			} else {
				comboTimer = 0;
			}

			dirtyFlags |= 0x10;
			param = 2;
			continue;

		case 0xf:
			hasTarget = mapData[pos + 1] == 1;
			param = 2;
			continue;

		case 0x10:
			hitCount = mapData[pos + 1];
			param = 2;
			continue;

		case 0x11:
			// Writes the flag for the current difficulty2 slot and mirrors it into
			// player.data[13].
			flags[difficulty2] = mapData[pos + 1];
			player.data[13] = flags[difficulty2];
			param = 2;
			continue;

		case 0x12: {
			// Links, in slot 1, the list-2 sprite tagged +1 to the list-3 sprite tagged +2.
			Actor sprite = findSprite(3, -1, mapData[pos + 2]);

			(currentSprite = findSprite(2, -1, mapData[pos + 1])).link(1, sprite);

			param = 3;
			continue;
		}

		case 0x13:
			// +1 names the list and +2 the tag. A matching sprite is freed from that list.
			if ((currentSprite = findSprite(mapData[pos + 1], -1, mapData[pos + 2])) != null) {
				freeUnit((int) mapData[pos + 1], currentSprite);
			}

			param = 3;
			continue;

		case 0x14:
			// Only one hover copy exists at a time. The list-2 sprite tagged +1 is replaced by a
			// new Actor that shares its animation, and the original is freed.
			if (hoverSprite == null) {
				currentSprite = findSprite(2, -1, mapData[pos + 1]);

				// Shallow copy that shares the original's animation
				(hoverSprite = new Actor()).view.anim = currentSprite.view.anim;

				hoverSprite.data[0] = 8;

				hoverSprite.data[13] = currentSprite.data[13];

				hoverSprite.stateBits = 2;

				hoverSprite.stats[0] = 35;

				freeUnit(2, currentSprite);
			}

			param = 2;
			continue;

		case 0x15:
			hoverSprite = null;
			param = 1;
			continue;

		case 0x16:
			escortTarget = null;
			param = 1;
			continue;

		case 0x17:
			cameraMode = mapData[pos + 1];
			param = 2;
			continue;

		case 0x18:
		case 0x19:
		case 0x1a: {
			// The tile center stays in 8.8 fixed point. For example, width 16 adds (16 / 2) << 8 =
			// 2048.
			int px = computeTileX(mapData[pos + 2], mapData[pos + 1]) +
					(getTileWidth(mapData[pos + 2], mapData[pos + 1]) / 2 << 8);
			int py = computeTileY(mapData[pos + 2], mapData[pos + 1]) +
					(getTileHeight(mapData[pos + 2], mapData[pos + 1]) / 2 << 8);

			// 0x1a moves the camera, 0x18 moves the player, and 0x19 moves the sprite found in
			// list +3 with tag +4. That last form is five bytes long.
			if (mapData[pos] == 0x1a) {
				setCamera(px, py);
				param = 3;
				continue;
			}

			currentSprite = player;

			if (mapData[pos] == 0x19) {
				currentSprite = findSprite(mapData[pos + 3], -1, mapData[pos + 4]);
				param = 5;
			} else {
				param = 3;
			}

			// Movement is stopped before the position is overwritten.
			currentSprite.setMode(0);
			currentSprite.halt();

			currentSprite.x = px;
			currentSprite.y = py;

			continue;
		}

		case 0x1b:
			// Links, in slot 2, the list-2 sprite tagged +1 to the list-3 sprite tagged +2. If
			// either operand is -1, only the player's slot-2 link is cleared.
			spawnKind = mapData[pos + 3];

			if (mapData[pos + 2] != -1 && mapData[pos + 1] != -1) {
				Actor update = findSprite(3, -1, mapData[pos + 2]);

				currentSprite = findSprite(2, -1, mapData[pos + 1]);

				update.setMode(0);

				if (currentSprite == null) {
					update.link(2, null);
				} else {
					// stats[0] is reset to the value of stats[1].
					currentSprite.stats[0] = currentSprite.stats[1];
					currentSprite.link(2, update);
				}

				param = 4;
				continue;
			}

			player.link(2, null);

			param = 4;
			continue;

		case 0x1d:
			// Free every tagless sprite in lists 0-3 except the player
			for (int pathIndex = 0; pathIndex < 4; pathIndex++) {

				Actor nextSprite;
				for (currentSprite = spriteLists[pathIndex]; currentSprite != null; currentSprite = nextSprite) {

					nextSprite = currentSprite.next;
					if (currentSprite.tag == -1 && currentSprite != player &&
							(mapData[pos + 1] != 1 || currentSprite.data[0] != 10)) {

						freeUnit(pathIndex, currentSprite);
					}
				}
			}

			param = 2;
			continue;

		case 0x1e:
			// 0x1e and 0x1f both call attackTargets with no actor. They differ only in the third
			// argument.
			attackTargets(null, false, true);
			param = 1;
			continue;

		case 0x1f:
			attackTargets(null, false, false);
			param = 1;
			continue;

		case 0x20:
			// Sets the event flag at +1, then refreshes slots for the sector the player stands in.
			eventFlags[mapData[pos + 1]] = 1;

			refreshSlots(cellIndex, sectorIndex(player.x, player.y));

			param = 2;
			continue;

		case 0x21:
			// Only while the player is not dead
			if ((player.stateBits & 3) != 3) {
				int px = computeTileX(mapData[pos + 2], mapData[pos + 1]) +
						(getTileWidth(mapData[pos + 2], mapData[pos + 1]) / 2 << 8);
				int py = computeTileY(mapData[pos + 2], mapData[pos + 1]) +
						(getTileHeight(mapData[pos + 2], mapData[pos + 1]) / 2 << 8);

				Actor sprite;
				(sprite = allocUnit(3)).init((byte) 5, px >> 8, py >> 8, sprites[12], -1, (byte) 1, 3,
						3300, 500, 70, -1);

				sprite.setHeading(mapData[pos + 3]);

				sprite.data[17] = sprite.data[1];

				sprite.stateBits |= 0x100000;

				sprite.data[16] = 3;

				sprite.refresh();

				Actor.register(sprite);
			}

			param = 4;
			continue;

		case 0x22:
			// An operand of -1 at +2 targets the player. Otherwise the target is the sprite in
			// list +1 with tag +2. data[17] copies the new direction.
			if (mapData[pos + 2] == -1) {
				currentSprite = player;
			} else {
				currentSprite = findSprite(mapData[pos + 1], -1, mapData[pos + 2]);
			}

			if (currentSprite != null) {
				currentSprite.setHeading(mapData[pos + 3]);
				currentSprite.data[17] = currentSprite.data[1];
			}

			param = 4;
			continue;

		case 0x23:
			autoAdvance = mapData[pos + 1] == 1;
			param = 2;
			continue;

		case 0x24:
			// Loads text from blob segment 1 at index +1, resets dialogPos, takes actionTimer from
			// +2, and then calls exitLevel.
			dialogText3 = Sprite.decodeText(getBlobSegment(1, mapData[pos + 1]));

			dialogPos = 0;

			actionTimer = mapData[pos + 2];

			exitLevel();

			param = 3;
			continue;

		default:
			break;
		}

		// Tag the sprite the command set up
		if (currentSprite != null && (currentSprite.stateBits & 0x800) != 0) {
			currentSprite.tag = moveCounter++;
		}
	}
}

// Finds a tagged sprite in the given list, optionally of the given type
public static Actor findSprite(int list, int tile, int tables ) {
    Actor sprite2 = spriteLists[ list ];
    while ( sprite2 != null )
    {
        // A negative tile matches any type byte data[0]. Only sprites with bit 0x800 set can
        // match, and the first match in list order is returned, or null if there is none.
        if ( ( tile < 0 || sprite2.data[ 0 ] == tile ) )
            if ( ( sprite2.stateBits & 0x800 ) == 2048 )
            {

                if ( sprite2.tag == tables)
                    return sprite2;
            }
        sprite2 = sprite2.next;
    }
    return null;
}

}
