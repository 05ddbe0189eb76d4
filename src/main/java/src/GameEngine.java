/*
 * Runs the game as a full-screen canvas whose run loop does one update, one sound step and one
 * repaint per frame, paced to at least 125 ms. Resources come from archives of little-endian
 * offset tables: loadResource keeps one archive's entries in chunks, and the take* helpers hand
 * out single entries and clear them. Each frame does work chosen by screenMode, and most modes
 * react to the bitmasks that the key callbacks build. Sounds are queued with queueSound and played
 * on a single Player. Key and pointer callbacks only record state in static fields, which the loop
 * reads on its next frame.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameEngine extends Canvas implements IndexTable, Runnable {

	/**
	 * Path of the archive whose entries are held in chunks, or null after unloadResource or before
	 * the first load.
	 */
	private static String loadedArchive;
	private static int count;
	private static byte[][] chunks;
	private static Random random;
	private static int[] scratch;
	private static int frame;
	private static byte[][] tileData;
	/**
	 * Set to the sound index when creating or starting its player throws and that index is below
	 * 6.
	 */
	static int failedSound;
	private static int currentSound;
	/**
	 * Priority value per sound index, used by queueSound: a request is dropped while a sound with
	 * a smaller value is still playing.
	 */
	private static byte[] tileCosts = new byte[] { 1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 60, 55, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90 };
	private static Player music;
	private static int lastState = -1;
	private static int nextSound = -1;
	private static int pendingScreen = -1;
	private static boolean frameDrawn;
	private static boolean paused2 = false;
	/**
	 * Key bitmask sampled once per frame: actionFlags gathers presses and flags2 gathers releases
	 * between frames, heldKeys is the current state, flags holds bits newly down this frame and
	 * pressedKey holds bits newly up.
	 */
	private static int heldKeys;
	private static int flags;
	private static int pressedKey;
	private static int actionFlags;
	private static int flags2;
	/**
	 * Touch areas, hit-tested from last to first, so the area added last wins where areas overlap.
	 */
	private static Vector messages = new Vector(10);
	private static Rect currentScreen = null;
	private static int mapHeight;
	private static int pointerY;
	private static int touchX;
	private static int touchY;
	private static boolean dragAllowed = true;
	private static boolean started = false;
	private static long lastTickTime = 0L;
	private static Rect nextScreen = null;
	private static boolean blocked2;
	private static boolean inMenu = false;
	private static SpriteSheet menuScreen;
	private static AnimPlayer currentScreen2;
	private static SpriteSheet bgSprite;
	private static SpriteSheet bottomLayer;
	private static boolean muted;
	static boolean dirty;
	static SpriteSheet[] sprites = new SpriteSheet[31];
	static int stage;
	static int cameraY4;
	private static long startTime = 0L;
	public static boolean debugDraw = false;
	private static boolean dirty2 = false;
	private static boolean ready = false;
	private static long animClock;
	private static long frameDelta;
	static long frameCounter = 0L;
	private static int cursorX;
	private static int cursorY;
	private static boolean hintsEnabled = true;
	private static boolean active = true;
	private static boolean confirmPending = false;
	private static int frameCounter2 = 0;
	private static boolean requestPending = false;
	private static boolean backRequested = false;
	private static boolean exitRequested = false;
	private static boolean gameOver = false;
	private static boolean hudVisible = false;
	private static boolean resumeRequested = false;
	private static int speed = 1;
	private static int actionCode = -1;
	private static int[] curveY = new int[] { 29, 39, 49, 47, 50, 49, 47, 39, 30, 22, 14, 8, 16, 10, 10, 32 };
	private static int[] arcStartX = new int[] { -36, -33, -25, -13, -17, -24, -30, -36, -42, -38, -30, -21, -16, -26, -33, -38 };
	private static int[] angleOffsets = new int[] { -4, -10, -7, -23, -23, -18, -13, -9, -4, -6, -11, -15, -17, -9, -6, -6 };
	private static int[] arcRadius = new int[] { 28, 31, 33, 41, 48, 45, 36, 33, 30, 30, 35, 37, 52, 46, 45, 38 };
	private static int keyHold = 0;
	private static int lastAction = 0;
	private static int pointerState = -1;
	private static int dragState = -1;
	private static int moveTimer;
	private static int moveLimit;
	private static int[] bgmIndices;
	private static int[] menuValues;
	private static int[] currentMenu;
	private static int focusIndex;
	private static int highlightIndex2;
	private static int messageTimer2;
	private static int hitCount2;
	static boolean compactLayout;
	static Actor player;
	static String message;
	public static int dirtyFlags;
	static boolean checkpointFlag;
	private static String pendingText;
	private static int lastCellX;
	private static int lastCellY;
	private static int drawState;
	private static int[] itemList;
	private static int firstVisible;
	private static int menuPageCount;
	private static int itemCount2;
	private static int lastAction2;
	private static int screenMode;

	/**
	 * Checks for strict overlap with rect laid out as {left, top, right, bottom}; edges that only
	 * touch do not count, e.g. rect {0,0,10,10} against left 10 gives false.
	 */
	private static boolean intersects(int[] rect, int left, int top,
			int right, int bottom) {
		return rect[0] < right && rect[2] > left && rect[1] < bottom
				&& rect[3] > top;
	}

	// archive layout: 16-bit entry count, 32-bit offsets, then the entry data
	private static void loadResource(String name) {
		// An archive is read again only when loadedArchive does not contain this path as a
		// substring; otherwise the chunks already held are kept.
		String path = name;

		long mask = -1L;
		if (loadedArchive == null || loadedArchive.indexOf(path) == -1) {
			// Only one archive is held at a time, so any entries not yet taken from the previous
			// archive are dropped here.
			unloadResource();
			loadedArchive = path;

			try {

				int size = 0;
				int[] offsets;

				InputStream stream = path.getClass()
						.getResourceAsStream(path);

				// Entry count and offsets are little-endian, e.g. bytes 03 00 give count 3.
				count = stream.read()
						& 255;
				count += (stream.read() & 255) << 8;
				offsets = new int[count];

				for (int i = 0; i < count; i++) {
					int value = stream.read() & 255;
					int byte1 = stream.read() & 255;
					int byte2 = stream.read() & 255;
					int byte3 = stream.read() & 255;
					value += byte1 << 8;
					value += byte2 << 16;
					value += byte3 << 24;
					offsets[i] = value;
				}

				chunks = new byte[count][];

				// Entry i spans offsets[i] to offsets[i+1], so the final offset only bounds the
				// one before it; entries of size zero stay null.
				for (int i = 0; i < count - 1; i++) {
					if ((size = offsets[i + 1] - offsets[i]) > 0) {
						if ((mask & 1L << i) != 0L) {
							chunks[i] = new byte[size];
							stream.read(chunks[i]);
						} else {
							stream.skip((long) size);
						}
					}
				}

				stream.close();
			} catch (Exception ignored) {
				;
			}

			System.gc();
		}
	}

	private static void unloadResource() {

		loadedArchive = null;
		chunks = null;
		count = 0;
		System.gc();

	}

	/**
	 * Moves ownership of the entry to the caller and clears its slot, so a second take of the same
	 * index returns null.
	 */
	private static byte[] takeChunk(int index) {
		byte[] chunk = chunks[index];
		chunks[index] = null;
		return chunk;
	}

	/**
	 * The first byte gives the length (0..255) and that many bytes follow.
	 */
	private static byte[] takeSizedChunk(int index) {
		byte[] chunk = takeChunk(index);
		byte[] result = new byte[chunk[0] & 255];
		System.arraycopy(chunk, 1, result, 0, result.length);
		return result;
	}

	/**
	 * Layout: one count byte, then for each array a length byte followed by its bytes.
	 */
	private static byte[][] takeByteArrays(int index) {
		byte[] chunk = takeChunk(index);
		int pos = 0;
		byte[][] result = new byte[chunk[pos++] & 255][];

		for (int i = 0; i < result.length; i++) {
			byte length = chunk[pos++];
			result[i] = new byte[length & 255];
			System.arraycopy(chunk, pos, result[i], 0, length & 255);
			pos += length & 255;
		}

		return result;
	}

	/**
	 * Same layout as takeByteArrays, but each length counts 16-bit values, so the position
	 * advances by twice the length.
	 */
	private static short[][] takeShortArrays(int index) {
		byte[] chunk = takeChunk(index);
		int pos = 0;
		short[][] result = new short[chunk[pos++] & 255][];

		for (int i = 0; i < result.length; i++) {
			byte length = chunk[pos++];
			result[i] = readShorts(chunk, pos, length & 255);
			pos += (length & 255) << 1;
		}

		return result;
	}

	/**
	 * Each length counts 32-bit values, so the position advances by four times the length.
	 */
	private static int[][] takeIntArrays(int index) {
		byte[] chunk = takeChunk(index);
		int pos = 0;
		int[][] result = new int[chunk[pos++] & 255][];

		for (int i = 0; i < result.length; i++) {
			byte length = chunk[pos++];
			result[i] = readInts(chunk, pos, length & 255);
			pos += (length & 255) << 2;
		}

		return result;
	}

	/**
	 * Little-endian pairs, e.g. bytes 0x34 0x12 give 0x1234; the cast to short makes values above
	 * 0x7FFF negative.
	 */
	private static short[] readShorts(byte[] data, int offset, int length) {
		short[] result = new short[length];

		for (int i = 0; i < length; i++) {
			int value = data[offset++] & 255;
			value |= (data[offset++] & 255) << 8;
			result[i] = (short) value;
		}

		return result;
	}

	private static int[] readInts(byte[] data, int offset, int length) {
		int[] result = new int[length];

		for (int i = 0; i < length; i++) {
			int value = data[offset++] & 255;
			value |= (data[offset++] & 255) << 8;
			value |= (data[offset++] & 255) << 16;
			value |= (data[offset++] & 255) << 24;
			result[i] = value;
		}

		return result;
	}

	/**
	 * Returns a value from min up to but not including max, e.g. (3, 7) gives 3..6; equal bounds
	 * return that bound.
	 */
	static int randomRange(int min, int max) {
		if (max != min) {
			int value = ((value = random.nextInt()) < 0) ? -value : value;
			return min + (value % (max - min));
		} else {
			return max;
		}
	}

	/**
	 * Angles wrap at 256 through the & 255 in sine, and cosine reads the table at 64 minus the
	 * angle, a quarter of that period.
	 */
	static int cosine(int angle) {
		return sine(64 - angle);
	}

	static int sine(int angle) {
		return scratch[angle & 255];
	}

	/**
	 * Maps a vector to one of 12 sectors going counter-clockwise with screen y pointing down: 0 is
	 * right, 3 up, 6 left, 9 down. A vector counts as straight when one axis is more than 25/7
	 * times the other; e.g. (10, -2) gives 70 > 50, so 0, while (10, 5) is diagonal with |dx|
	 * larger, so 11.
	 */
	static int directionOf(int dx, int dy) {
		return (((dx > 0) ? dx : -dx) * 7 > (dy > 0 ? dy : -dy) * 25) ? ((dx > 0) ? 0 : 6)
				: (((dy > 0) ? dy : -dy) * 7 > (dx > 0 ? dx : -dx) * 25) ? ((dy > 0) ? 9
						: 3)
						: (((dx > 0) ? dx : -dx) > (dy > 0 ? dy
								: -dy)) ? ((dx > 0) ? ((dy > 0) ? 11
								: 1) : ((dy > 0) ? 7 : 5)) : ((dx > 0) ? ((dy > 0) ? 10 : 2)
								: ((dy > 0) ? 8 : 4));
	}

	/**
	 * Bit-by-bit integer square root over a 16-bit result: for each bit, trial is (2*root + bit) *
	 * bit, the growth of root squared if that bit is set. E.g. n = 10: bit 2 gives trial 4, root
	 * 2, n 6; bit 1 gives trial 5, root 3, n 1; result 3. Negative n never passes a trial and
	 * yields 0.
	 */
	static int isqrt(int n) {
		long root = 0L;
		long bit = 32768L;
		long shift = 15L;
		long current;
		do {
			current = shift--;
			long trial = (root << 1) + bit << (int) current;
			if (n >= trial) {
				root += bit;
				n = (int) (n - trial);
			}
		} while ((bit >>= 1L) > 0L);
		return (int) root;

	}

	// digits grouped in threes with '.' separators
	private static String formatNumber(int value) {
		// Digits are counted first so the loop knows when to stop; e.g. 1234567 has 7 digits and
		// builds "567", then ".567", and finally "1.234.567".
		String text = "";
		int rest = value > 0 ? value : -value;
		int digits = 0;
		while (rest > 0) {
			rest /= 10;
			digits++;
		}

		rest = value > 0 ? value : -value;

		for (int i = 0; i < digits; i++) {
			text = rest % 10 + text;
			rest /= 10;
			if (i % 3 == 2 && rest > 0) {
				text = "." + text;
			}
		}

		if (value < 0) {
			text = "-" + text;
		} else if (value == 0) {
			text = "0" + text;
		}

		return text;
	}

	/**
	 * Adds a dollar sign to the grouped number, e.g. 1500 becomes "$1.500".
	 */
	private static String formatPrice(int value) {
		String text = "$" + formatNumber(value);

		return new String(text);
	}

	/**
	 * Index 15 is never loaded. The table of 25 sound slots is created on first use, and the data
	 * is taken from archive "/n", which drops any other archive held.
	 */
	private static void loadSound(int index) {
		if (index != 15) {
			if (tileData == null) {
				tileData = new byte[25][];
				failedSound = -1;
				currentSound = -1;
			}

			loadResource("/n");
			tileData[index] = takeChunk(index);
		}
	}

	private static void unloadSound(int index) {
		if (tileData != null) {
			tileData[index] = null;
		}

	}

	/**
	 * frame also sets the playback volume (10 * frame), so at 0 nothing is queued. While a sound
	 * is playing, a request is dropped if its priority value is larger or it is the same sound;
	 * e.g. with sound 8 (80) playing, sound 1 (40) is queued but sound 22 (90) is not.
	 */
	static void queueSound(int index) {
		byte priority = tileCosts[index];
		if (frame != 0) {
			int sound = index;

			try {
				byte effective = priority > 0 ? priority : tileCosts[sound];
				if (currentSound >= 0 && isPlaying(255)
						&& (effective > tileCosts[currentSound] || sound == currentSound)) {
					return;
				}
				// Only the latest request survives; the run loop starts it on a later frame.
				nextSound = sound;
			} catch (Exception ignored) {
			}

		}
	}

	static void stopSound() {
		stopPlayer(255);
	}

	/**
	 * Any nonzero low byte in mask stops and frees the player and clears both current and pending
	 * sound.
	 */
	private static void stopPlayer(int mask) {
		try {
			if ((mask &= 255) != 0) {
				currentSound = -1;
				nextSound = -1;
				if (music != null) {
					music.stop();
					music.deallocate();
					music.close();
					music = null;
				}
			}
		} catch (Exception ignored) {
		}

	}

	/**
	 * 400 is Player.STARTED in the media API, so this is true only while the player is actually
	 * running.
	 */
	private static boolean isPlaying(int mask) {
		return (mask &= 255) == 0 || music == null ? false : music
				.getState() == 400;
	}

	/**
	 * Brings the canvas back onto the display only after suspend; the run loop skips its frame
	 * work while dirty2 is set.
	 */
	public final void resume() {
		if (dirty2) {
			dirty2 = false;
			Display.getDisplay(GloftAMGA.instance).setCurrent(this);
		}

		this.repaint();
	}

	public final void suspend() {
		dirty2 = true;
	}

	public final void shutdown() {
		// Mode -1 matches no case, so later frames do no mode work.
		screenMode = -1;
		Display.getDisplay(GloftAMGA.instance).setCurrent(null);
		stopPlayer(255);
		syncSaveData(true);
	}

	public final void run() {

		setMode(0);

		this.setFullScreenMode(true);

		animClock = System.currentTimeMillis();

		while (true) {
			// The loop runs until paused2 is set, then stops sound and destroys the app once.
			while (!paused2) {
				try {
					long now = System.currentTimeMillis();
					frameDelta = now - animClock;
					animClock = now;
					Thread.yield();
					if (dirty2) {
						continue;
					}

					int previousKeys = heldKeys;
					// Releases are applied before presses, so a key pressed and released between
					// two frames still shows as held for one frame. Keeping those release bits in
					// flags2 removes the key on the next frame.
					heldKeys = (heldKeys &= ~flags2);
					heldKeys |= actionFlags;
					flags2 &= actionFlags;
					actionFlags = 0;
					flags = heldKeys & ~previousKeys;
					pressedKey = previousKeys & ~heldKeys;

					frameDrawn = false;
					lastAction2++;

					if (!compactLayout && !checkpointFlag) {
						frameCounter = (long) lastAction2;
					}

					try {
						switch (screenMode) {
						case 0:
							if (menuScreen == null) {
								loadResource("/t");
								byte[] screenData = takeChunk(1);
								menuScreen = new SpriteSheet();
								menuScreen.loadData(screenData, 0);
								menuScreen.buildFrame(0, 0,
										-1, -1);
								menuScreen.releaseCache();
								currentScreen2 = new AnimPlayer(menuScreen,
										120, 149);
								byte[] layerData = takeChunk(2);
								bottomLayer = new SpriteSheet();
								bottomLayer.loadData(layerData, 0);
								unloadResource();
								stage = 0;
							}

							// Splash stages: wait for the intro animation, then 2 seconds later
							// load texts and menu assets, then move to mode 1 at 8 seconds after
							// the same start time.
							if (stage == 0 && currentScreen2.isFinished()) {
								stage++;
								startTime = System.currentTimeMillis();
							}
							// wait 2 seconds
							if (stage == 1
									&& System.currentTimeMillis() - startTime > 2000L) {
								loadResource("/o");
								buildStringTable(1, takeChunk(38), null);
								unloadResource();
								pendingText = "";
								// Joins strings 21 to 28 of table 1 with single spaces; the first
								// string gets no leading space.
								for (int i = 0; i < 8; i++) {
									if (pendingText != "") {
										pendingText += " ";
									}
									pendingText += getStringAt(1, i + 21);
								}
								releaseLevelText(1);
								loadMenuAssets();
								stage++;
							}
							// wait 8 seconds
							if (stage == 2
									&& System.currentTimeMillis() - startTime > 8000L) {
								setMode(1);
								menuScreen = null;
								currentScreen2 = null;
								bottomLayer = null;
								System.gc();
							}
							break;
						case 1:
							runLoadStep();
							break;
						case 2:
							if ((actionCode = takeEvent()) == 14) {
								resumeRequested = true;
							}

							if ((flags & 16416) != 0 || resumeRequested) {
								resumeRequested = false;
								removeEvent(14);
								setMode(3);
								startMenu(bgmIndices, menuValues);
							}
							break;
						case 3:
							if (ready) {
								highlightIndex2 = -1;
								focusIndex = chooseMenuFlag(currentMenu,
										focusIndex);
							}

							if (lastAction2 == 1 && currentMenu == bgmIndices) {
								active = false;
							}

							if (messageTimer2 < 0) {
								processKeys();
							} else if (flags != 0 || touchX != -1
									|| touchY != -1) {
								messageTimer2 = -1;
								lastAction2 = -1;
							}
							break;
						case 4:
							try {
								runLoadStep2();
							} catch (Exception loadError) {
								loadError.printStackTrace();
								System.out
										.println("EXception ++++" + loadError);
							}
							break;
						case 5:
							tick2();
							break;

						case 7: {
							int pressed = flags;
							// The first matching key group in this order decides the code passed
							// to Urls.handleKey; no match passes 0.
							int key = (pressed & 4112) != 0 ? 23 :
									((pressed & 8256) != 0 ? 24 :
										((pressed & 1028) != 0 ? 21 :
											((pressed & 2304) != 0 ? 32 :
												((pressed & 81952) != 0 ? 25 :
													((pressed & 4227072) != 0 ? 26 : ((pressed & 524288) != 0 ? 11 : 0))))));

							if (Urls.handleKey(key)) {
								confirmPending = false;
								setMode(1);
							}
							break;
						}

						case 8:
							if ((actionCode = takeEvent()) == 14) {
								resumeRequested = true;
							}
							if ((flags & 16416) != 0 || resumeRequested) {
								resumeRequested = false;
								runCommand(11);
							}
							break;

						case 9:
							if ((actionCode = takeEvent()) == 10) {
								backRequested = true;
							} else if (actionCode == 11) {
								exitRequested = true;
							}

							// The exit key leaves this screen only outside the submenu, and the
							// back key works only inside it, returning to mode 8 or the main menu.
							if (((flags & 4227072) != 0 || exitRequested) && !inMenu) {
								exitRequested = false;
								releaseLevelText(1);
								itemList = null;
								System.gc();
								queueSound(17);
								popState();
							} else if (((flags & 8454144) != 0 || backRequested) && inMenu) {
								backRequested = false;
								releaseLevelText(1);
								itemList = null;
								inMenu = false;
								hitCount2 = -1;
								lastAction2 = 0;
								if (Urls.inGameMenu) {
									setMode(8);
								} else {
									setMode(3);
									startMenu(bgmIndices, menuValues);
								}
							}
							break;
						case 10:

							if ((actionCode = takeEvent()) == 11) {
								exitRequested = true;
							} else if (actionCode == 12) {
								gameOver = true;
							} else if (actionCode == 13) {
								hudVisible = true;
							}

							if ((flags & 1028) != 0 || gameOver) {
								gameOver = false;
								cursorY = cursorX = -1;
								// Page index stays clamped to 0..menuPageCount-1, e.g. with 3
								// pages, pressing next on page 2 keeps page 2.
								if (--firstVisible < 0) {
									firstVisible = 0;
								}
							}

							if ((flags & 2304) != 0 || hudVisible) {
								hudVisible = false;
								cursorY = cursorX = -1;
								if (++firstVisible >= menuPageCount) {
									firstVisible = menuPageCount - 1;
								}
							}

							if ((flags & 4227072) != 0 || exitRequested) {
								exitRequested = false;
								removeEvent(12);
								removeEvent(13);
								if (compactLayout) {
									int previousFlags = dirtyFlags;
									dirtyFlags = -1;
									lastCellX = lastCellY = -1;
									updateView();
								}

								queueSound(17);
								cursorY = cursorX = -1;
								popState();
							}

							if (itemCount2 == 0) {
								cursorY = -1;
							}
							break;
						case 12:
							drawPreviewTile();
							break;
						case 13: {
							if ((actionCode = peekEvent()) == 11) {
								exitRequested = true;
								currentScreen = null;
							} else if (actionCode == 10) {
								backRequested = true;
								currentScreen = null;
							}

							if (ready) {
								dirtyFlags = '\uff00';
							}

							if ((flags & 4227072) != 0 || exitRequested) {
								exitRequested = false;
								drawState = 1;
								queueSound(17);
								popState();
								int previousFlags = dirtyFlags;
								dirtyFlags = -1;
								lastCellX = lastCellY = -1;
								updateView();
							}
							break;
						}
						case 14:
							if ((actionCode = peekEvent()) == 11) {
								currentScreen = null;
								exitRequested = true;
							} else if (actionCode == 14) {
								currentScreen = null;
								resumeRequested = true;
							}

							System.out.println(":::::::::::::::::::::::::::::::::::::::" + actionCode);

							if ((flags & 4227072) != 0 || exitRequested) {
								exitRequested = false;
								queueSound(17);
								popState();
							}

							if ((flags & 16416) != 0 || resumeRequested) {
								resumeRequested = false;
								// Caps moveTimer at (moveLimit - 1) / 15, e.g. a moveLimit of 46
								// allows up to 3.
								if (moveTimer < (moveLimit - 1) / 15) {
									moveTimer++;
								}
							}
							break;
						case 15:
							updateGame();
							break;
						case 16:
							updateState();
							break;
						case 17:
							updateMove();
							break;
						case 18:
							if ((actionCode = peekEvent()) == 11) {
								exitRequested = true;
								currentScreen = null;
							}

							if ((flags & 4227072) != 0 || exitRequested) {
								exitRequested = false;
								removeEvent(11);
								queueSound(17);
								popState();
							}
							break;
						default:
							break;
						}

					} catch (Exception ignored) {
					}

					ready = false;
					// Sound work starts on the seventh frame; resetting the counter to 6
					// afterwards makes it run on every later frame.
					if (frameCounter2++ >= 6) {
						// A pending sound is moved to lastState only while the canvas is not
						// suspended, and it takes precedence over a queued sound.
						if (pendingScreen != -1 && !dirty2) {
							lastState = pendingScreen;
							pendingScreen = -1;
						}

						int soundToPlay = -1;
						if (lastState != -1) {
							soundToPlay = lastState;
							lastState = -1;
						} else if (nextSound != -1) {
							soundToPlay = nextSound;
							nextSound = -1;
						}

						if (soundToPlay != -1) {
							int sound = soundToPlay;
							Player newPlayer = music;
							String contentType = null;
							int playing = currentSound;

							try {
								// A new player is built only when the requested sound differs from
								// the current one; otherwise the existing player is restarted.
								if (playing != sound) {
									stopPlayer(2);
									// MIDI data starts with the "MThd" header
									boolean isMidi = false;
									if ((char) tileData[sound][0] == 'M'
											&& (char) tileData[sound][1] == 'T'
											&& (char) tileData[sound][2] == 'h'
											&& (char) tileData[sound][3] == 'd') {
										isMidi = true;
									}

									if (newPlayer != null) {
										newPlayer.close();
									}

									contentType = isMidi ? "audio/midi" : "audio/x-wav";
									newPlayer = Manager
											.createPlayer(
													new ByteArrayInputStream(
															tileData[sound]),
													contentType);
								}

								if (newPlayer != null) {
									if (playing != sound) {
										currentSound = sound;
										newPlayer.realize();
										newPlayer.prefetch();
									}

									// Sound 1 is the only sound that does not get a loop count of
									// 1 here.
									if (sound != 1) {
										newPlayer.setLoopCount(1);
									}

									music = newPlayer;
									VolumeControl volume = (VolumeControl) ((Controllable) newPlayer)
											.getControl("VolumeControl");
									volume.setLevel(10 * frame);
									newPlayer.start();
								}
							} catch (Exception playError) {
								// On failure, indices below 6 are recorded in failedSound; others
								// are marked current so the same request does not keep retrying.
								if (sound < 6) {
									failedSound = sound;
								} else {
									currentSound = sound;
								}
							}
						}

						frameCounter2 = 6;
					}

					frameDrawn = true;
					this.repaint();
					this.serviceRepaints();
					debugDraw = false;

					try {
						// Sleeps in 5 ms steps until 125 ms have passed since this frame began;
						// the check on time >= animClock ends the wait if the clock moves
						// backwards.
						for (long time = System.currentTimeMillis(); time
								- animClock < 125L
								&& time >= animClock; time = System
								.currentTimeMillis()) {
							Thread.sleep(5L);
						}
					} catch (Exception ignored) {
					}

					// A pending exit URL ends the frame loop.
					if (Urls.exitUrl != null) {
						paused2 = true;
					}
				} catch (Exception ignored) {
					;
				}
			}

			stopPlayer(255);
			GloftAMGA.instance.destroyApp(true);
			return;
		}
	}

	private static void clearKeyState() {
		heldKeys = pressedKey = actionFlags = flags2 = 0;
		flags = 0;
		flags2 = 0;
	}

	/**
	 * Presses are only recorded here and take effect on the next frame; keyHold is reset to -1.
	 */
	protected final void keyPressed(int keyCode) {
		actionFlags |= keyToFlag(keyCode);
		keyHold = -1;
	}

	protected final void keyReleased(int keyCode) {
		flags2 |= keyToFlag(keyCode);
	}

	protected final void pointerPressed(int x, int y) {
		started = false;
		blocked2 = false;
		lastAction = -1;
		pointerState = 0;
		dragState = 0;
		if (started && dragAllowed
				&& System.currentTimeMillis() - lastTickTime > 500L) {
			nextScreen = null;
			started = false;
			currentScreen = null;
			return;
		}
		// mapHeight and pointerY keep copies of the touch point alongside touchX and touchY.
		mapHeight = touchX = x;
		pointerY = touchY = y;
		// Hit-tests from the newest area back, selecting the first area that contains the point.
		for (int i = messages.size() - 1; i >= 0; --i) {
			Rect area;
			if ((area = (Rect) messages.elementAt(i)).contains(x,
					y)) {
				currentScreen = area;
				nextScreen = area;
				return;
			}
		}
	}

	/**
	 * lastTickTime records when a drag began, because started stays true until the next press.
	 */
	protected final void pointerDragged(int x, int y) {
		if (!started) {
			lastTickTime = System.currentTimeMillis();
		}

		blocked2 = false;
		started = true;
		dragState = 2;
		// On mode 3 a drag does not move the touch point or change the selected area.
		if (screenMode == 3) {
			System.out.println("Inside Dragged ");
			dragAllowed = false;
		} else {
			dragAllowed = true;
		}

		if (dragAllowed) {
			mapHeight = touchX = x;
			pointerY = touchY = y;

			for (int i = messages.size() - 1; i >= 0; --i) {
				Rect area;
				if ((area = (Rect) messages.elementAt(i)).contains(x,
						y) && area != nextScreen) {
					currentScreen = area;
					nextScreen = area;
					return;
				}
			}

		}
	}

}
