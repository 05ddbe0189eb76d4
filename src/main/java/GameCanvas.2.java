/*
 * Drives a full-screen game canvas from one thread. run loops at roughly ten frames per second.
 * Each frame it turns key events gathered by keyPressed and keyReleased into held, pressed and
 * released bitmasks, then runs the handler that screenId selects, then plays any queued sound and
 * repaints. requestSound only records a sound index; the loop later builds an MMAPI Player from
 * the bytes loadSound stored in tileData, keeping it in music and currentSound. Helpers read
 * length-prefixed arrays from resource chunks, and small math routines give random ranges, table
 * lookups, a 12-way direction and an integer square root. Almost all state is static and shared by
 * these methods.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static Random random;

    /**
     * Read only through lookup, which masks the index with 255, so it is used as a table of 256
     * entries.
     */
    private static int[] lookupTable;

    /**
     * Volume step and sound switch: requestSound ignores every request while it is 0, and the run
     * loop sets the player volume to 33 times this value, so step 3 gives level 99.
     */
    private static int menuIndex;

    /**
     * Raw sound bytes per sound index, filled by loadSound and cleared by unloadSound; the run
     * loop plays from these arrays.
     */
    private static byte[][] tileData;

    static int frameCount;

    /**
     * Index of the sound whose Player is in music, or -1 after stopPlayer; run reuses the player
     * when the same index is asked for again.
     */
    private static int currentSound;

    /**
     * Indexed by sound index in requestSound and compared there, so each entry acts as that
     * sound's priority: a lower value can cut into a playing sound with a higher value.
     */
    private static byte[] levelCosts = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 50, 50, 50, 50,
            60, 55, 60, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90};

    private static Player music; // Main music/sound player

    /**
     * Time of the last accepted sound request; 0 means none yet, which turns off the throttle in
     * requestSound.
     */
    private static long lastTickTime = 0L;

    /**
     * Pending sound slots read by run after each frame: hoverIndex is played before pressedIndex,
     * and currentLevel is moved into hoverIndex only while the canvas is not hidden.
     */
    private static int hoverIndex = -1;

    private static int pressedIndex = -1;

    private static int currentLevel = -1;

    private static boolean frameDone; // Set once the frame's update is finished

    private static boolean stopRequested = false; // Request thread stop

    private static long startTime = System.currentTimeMillis();

    /**
     * The five key masks hold one bit per key as given by keyToFlag; only run moves the pending
     * masks into the per-frame masks.
     */
    private static int keysHeld; // Currently held keys (bitmask)

    private static int keysPressed; // Keys down this frame (bitmask)

    private static int keysReleased; // Keys up this frame (bitmask)

    private static int keysDownPending; // Asynchronous key-down pending

    private static int keysUpPending; // Asynchronous key-up pending

    private static boolean hardMode2;

    private static boolean inMenu = false;

    private static Sprite titleSprite;

    private static Overlay overlay;

    private static Sprite backdrop;

    private static Sprite backgroundSprite;

    private static boolean needsRedraw;

    static boolean levelDone;

    /**
     * Fixed at 31 slots, the same count loadSound gives tileData.
     */
    static Sprite[] sprites = new Sprite[31];

    static int screenState;

    private static long lastInputTime = 0L;

    public static boolean debugMode2 = false;

    static Graphics screenGraphics = null;

    private static boolean hidden = false; // Game hidden from screen

    private static boolean busy = false;

    private static long currentTime; // Current frame timestamp

    private static long frameDelta; // Time since last thread frame

    static long animTick2 = 0L;

    private static int cacheX;

    private static int cacheY;

    private static boolean active = true;

    private static boolean gameOver = false;

    private static boolean debugMode = false;

    private static int animFrame;

    private static boolean dirtyFlag;

    private static int[] tileX;

    private static boolean inGame;

    private static int[] argbTable;

    private static int[] itemList;

    private static int animTick;

    private static int animLength;

    private static int[] animOffsets;

    private static int[] columnSpans;

    private static int[] colTable;

    private static int[] currentLayout;

    private static int activeSlot;

    private static int activeSlotKind;

    private static int messageTimer2;

    private static int lastAction;

    static boolean demoMode;

    static String resourcePath;

    public static int stateFlags;

    static boolean loadPending;

    private static String inputText;

    public static Image logoImage;

    private static int cachedX;

    private static int cachedY;

    private static int loadStage;

    private static int[] cachedRows;

    private static int animStep3;

    private static int listCount;

    private static int softkeyMode;

    private static int frameIndex;

    /**
     * Selects which case of the switch in run handles input each frame; release sets it to -1,
     * which falls to the default case and does nothing.
     */
    private static int screenId;

    // Chunk layout: length byte followed by the data
    private static byte[] readByteArray(int id) {
        // Only the first length byte counts, so at most 255 bytes come back, whatever the chunk's
        // real size.
        byte[] data = takeChunk(id);
        int length = data[0] & 255;
        byte[] result = new byte[length];
        System.arraycopy(data, 1, result, 0, length);
        return result;
    }

    // Chunk layout: count byte, then for each entry a length byte followed by the data
    private static byte[][] readByteArrays(int id) {
        // offset starts past the count byte; each entry then moves it past its own length byte and
        // data, so entries must lie back to back in the chunk.
        int offset = 0;
        byte[] data = takeChunk(id);
        offset++;
        int count = data[0] & 255;
        byte[][] result = new byte[count][];

        for (int i = 0; i < count; ++i) {
            int length = data[offset++] & 255;
            result[i] = new byte[length];
            System.arraycopy(data, offset, result[i], 0, length);
            offset += length;
        }

        return result;
    }

    /**
     * Chunk layout: count byte, then for each entry a length byte giving the number of shorts,
     * followed by twice that many bytes.
     */
    private static short[][] readShortArrays(int id) {
        int offset = 0;
        byte[] data = takeChunk(id);
        offset++;
        int count = data[0] & 255;
        short[][] result = new short[count][];

        for (int i = 0; i < count; ++i) {
            int length = data[offset++] & 255;
            result[i] = readShortArray(data, offset, length);
            // Each short takes two bytes, so a length of 3 moves the offset by 6.
            offset += length << 1;
        }

        return result;
    }

    /**
     * Same layout as readShortArrays, but each length counts 32-bit values, so the offset moves by
     * four bytes per value.
     */
    private static int[][] readIntArrays(int id) {
        int offset = 0;
        byte[] data = takeChunk(id);
        offset++;
        int count = data[0] & 255;
        int[][] result = new int[count][];

        for (int i = 0; i < count; ++i) {
            int length = data[offset++] & 255;
            result[i] = readIntArray(data, offset, length);
            offset += length << 2;
        }

        return result;
    }

    // Little-endian 16-bit values
    private static short[] readShortArray(byte[] data, int offset, int count) {
        short[] result = new short[count];

        for (int i = 0; i < count; ++i) {
            // Low byte comes first; bytes 0x34, 0x12 give 0x1234. The cast to short keeps the
            // sign, so 0xFF, 0xFF gives -1.
            result[i] = (short) (data[offset++] & 255 | (data[offset++] & 255) << 8);
        }

        return result;
    }

    // Little-endian 32-bit values
    private static int[] readIntArray(byte[] data, int offset, int count) {
        int[] result = new int[count];

        for (int i = 0; i < count; ++i) {
            // Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678; the top byte shifted by 24 sets the
            // sign bit when it is 0x80 or higher.
            result[i] = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 24;
        }

        return result;
    }

    /**
     * Gives a value from min up to but not including max, using the absolute value of the next
     * random int modulo the span; for min 2 and max 5 the result is 2, 3 or 4. When max equals min
     * it returns max and does not touch random.
     */
    static int randomInRange(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }

            return min + value % (max - min);
        } else {
            return max;
        }
    }

    /**
     * Reads the table entry mirrored around index 64; the 255 mask in lookup wraps the result, so
     * index 70 reads entry 250.
     */
    static int lookupInverse(int index) {
        return lookup(64 - index);
    }

    /**
     * The mask keeps any int, even a negative one, inside the table: -1 reads entry 255 and 256
     * reads entry 0.
     */
    static int lookup(int index) {
        return lookupTable[index & 255];
    }

    /**
     * Sorts a vector into one of twelve direction codes using a 25:7 ratio. When one axis is more
     * than 25/7 times the other, the code is a pure axis (0 or 6 across, 9 or 3 down and up);
     * otherwise the larger axis and the signs choose a diagonal. For dx 10, dy 2: 70 > 50 gives 0;
     * for dx 10, dy 5 neither ratio holds, dx is larger and both are positive, giving 11. A zero
     * vector falls through every test and gives 4.
     */
    static int directionOf(int dx, int dy) {
        if ((dx > 0 ? dx : -dx) * 7 > (dy > 0 ? dy : -dy) * 25) {
            if (dx > 0) {
                return 0;
            } else {
                return 6;
            }
        } else if ((dy > 0 ? dy : -dy) * 7 > (dx > 0 ? dx : -dx) * 25) {
            if (dy > 0) {
                return 9;
            } else {
                return 3;
            }
        } else {
            if ((dx > 0 ? dx : -dx) > (dy > 0 ? dy : -dy)) {
                if (dx > 0) {
                    if (dy > 0) {
                        return 11;
                    } else {
                        return 1;
                    }
                } else if (dy > 0) {
                    return 7;
                } else {
                    return 5;
                }
            } else if (dx > 0) {
                if (dy > 0) {
                    return 10;
                } else {
                    return 2;
                }
            } else if (dy > 0) {
                return 8;
            } else {
                return 4;
            }
        }
    }

    // Bit-by-bit integer square root
    static int integerSqrt(int value) {
        // Builds a 16-bit root one bit at a time from bit 15 down. trial is (2*root + bit) * bit,
        // the growth of root squared if this bit were set, and value keeps the remainder. For 10:
        // bit 4 tries 16 and fails, bit 2 tries 4 (root 2, rest 6), bit 1 tries 5 (root 3, rest
        // 1), so the result is 3. A negative input never passes the test and gives 0.
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            long trial = ((root << 1) + bit) << (int) shift;
            shift--;
            if (value >= trial) {
                root += bit;
                value = (int) (value - trial);
            }
        } while ((bit >>= 1) > 0L);

        return (int) root;
    }

    // Formats a number with '.' as the thousands separator
    private static String formatNumber(int value) {
        // Digits are counted first so the loop knows when it is done; the separator is put in
        // front of every third digit only while higher digits remain. 1234567 becomes 1.234.567,
        // -1500 becomes -1.500, and 0 has no digits, so the branch below makes it "0".
        String text = "";
        int magnitude = value > 0 ? value : -value;
        int digits = 0;
        while (magnitude > 0) {
            magnitude /= 10;
            digits++;
        }

        int rest = value > 0 ? value : -value;
        for (int i = 0; i < digits; ++i) {
            text = new StringBuffer().append(rest % 10).append(text).toString();
            rest /= 10;
            if (i % 3 == 2 && rest > 0) {
                text = new StringBuffer().append(".").append(text).toString();
            }
        }

        if (value < 0) {
            text = new StringBuffer().append("-").append(text).toString();
        } else if (value == 0) {
            text = new StringBuffer().append("0").append(text).toString();
        }

        return text;
    }

    private static String formatPrice(int value) {
        // Puts a dollar sign in front of the formatted number, so 25000 becomes $25.000.
        return new String(new StringBuffer().append("$").append(formatNumber(value)).toString());
    }

    private static void loadSound(int index) {
        // The 31 slots are created on first use, and frameCount and currentSound are reset to -1
        // at that moment.
        if (tileData == null) {
            tileData = new byte[31][];
            frameCount = -1;
            currentSound = -1;
        }

        // The "/n" resource is loaded before the chunk with the same number as the sound is taken
        // from it.
        loadResource("/n");
        tileData[index] = takeChunk(index);
    }

    private static void unloadSound(int index) {
        if (tileData != null) {
            tileData[index] = null;
        }
    }

    // Queues a sound unless one was requested too recently or a higher-priority one is playing
    static void requestSound(int index) {
        // The throttle is 1000 ms in debugMode and 300 ms otherwise, counted from the last
        // accepted request. An accepted request is only stored in pressedIndex; playback happens
        // later in run, and a newer accepted request before then replaces it.
        byte priority = levelCosts[index];
        int soundIndex = index;
        if (debugMode) {
            if (System.currentTimeMillis() - lastTickTime < 1000L && lastTickTime != 0L) {
                return;
            }
        } else if (System.currentTimeMillis() - lastTickTime < 300L && lastTickTime != 0L) {
            return;
        }

        if (menuIndex != 0) {
            try {
                // priority is the same levelCosts entry, so it is used directly when positive and
                // looked up again otherwise.
                byte effectivePriority = priority > 0 ? priority : levelCosts[soundIndex];
                // While the current sound is still playing, a request with a larger levelCosts
                // value than the one playing, or the same sound again, is dropped and does not
                // reset the throttle.
                if (currentSound >= 0 && isPlaying(255)
                        && (effectivePriority > levelCosts[currentSound] || soundIndex == currentSound)) {
                    return;
                }
                pressedIndex = soundIndex;
                lastTickTime = System.currentTimeMillis();
            } catch (Exception e) {
            }
        }
    }

    static void stopAll() {
        // 255 sets every bit of the mask, so the current player is always released.
        stopPlayer(255);
    }

    /**
     * Any mask with a bit in its low byte stops and closes music and clears both currentSound and
     * pressedIndex, so a queued request is lost and the next play builds a new Player. Errors from
     * the player are ignored.
     */
    private static void stopPlayer(int mask) {
        try {
            if ((mask & 255) != 0) {
                currentSound = -1;
                pressedIndex = -1;
                if (music != null) {
                    music.stop();
                    music.deallocate();
                    music.close();
                    music = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 400 is the MMAPI Player.STARTED state, so only a sound that is actually running counts, not
     * one that is realized or prefetched.
     */
    private static boolean isPlaying(int mask) {
        if ((mask & 255) != 0 && music != null) {
            if (music.getState() == 400) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Puts the canvas back on the display only if pause hid it, then asks for a repaint either
     * way.
     */
    public final void resume() {
        if (hidden) {
            hidden = false;
            Display.getDisplay(GloftAMGA.instance).setCurrent(this);
        }

        repaint();
    }

    /**
     * While hidden is set, run skips all game logic, sound and drawing.
     */
    public final void pause() {
        hidden = true;
    }

    /**
     * Setting screenId to -1 makes the run loop do nothing per frame; syncRecordStore(true) is
     * called after sound is stopped.
     */
    public final void release() {
        screenId = -1;
        Display.getDisplay(GloftAMGA.instance).setCurrent(null);
        stopPlayer(255);
        syncRecordStore(true);
    }

    /**
     * Main loop until stopRequested: paces frames, updates key edges, runs the current screen,
     * plays one pending sound, paints, then waits for the rest of the 100 ms frame. Any exception
     * in a frame is swallowed so the loop keeps going.
     */
    public final void run() {
        long sleepTime; // Current time while waiting for the frame to end
        setMode(0);
        setFullScreenMode(true);
        currentTime = System.currentTimeMillis();
        while (!stopRequested) {
            try {
                // Force Backlight
                if (System.currentTimeMillis() - startTime > 120000L) {
                    Display.getDisplay(GloftAMGA.instance).flashBacklight(0);
                    Display.getDisplay(GloftAMGA.instance).flashBacklight(100);
                    startTime = System.currentTimeMillis();
                }
                // Frame timing calculation
                long now = System.currentTimeMillis();
                frameDelta = now - currentTime;
                currentTime = now;

                if (hidden) {
                    continue;
                }

                // A gap of more than 3 s between frames calls hideNotify and then showNotify on
                // this canvas.
                if (frameDelta > 3000L) {
                    hideNotify();
                    showNotify();
                }

                Thread.yield();

                if (hidden) {
                    continue;
                }

                int previousKeys = keysHeld; // Save old keys
                // Example: with nothing held and key flag 4 pending down, held becomes 4 and
                // keysPressed is 4 for this frame only.
                synchronized (GameCanvas.class) {
                    keysHeld = (keysHeld & ~keysUpPending) | keysDownPending; // Handle releases, then merge presses
                    // An up event for a key that went down in the same frame is kept, so a quick tap
                    // shows as held for one frame and as released on the next.
                    keysUpPending &= keysDownPending; // Consume pending states
                    keysDownPending = 0; // Reset pending flags
                }
                keysPressed = keysHeld & ~previousKeys; // Just pressed keys
                keysReleased = previousKeys & ~keysHeld; // Just released keys
                frameDone = false; // New frame start
                ++frameIndex;

                if (!demoMode && !loadPending) {
                    animTick2 = frameIndex;
                }

                try {
                    switch (screenId) {
                        case 0:
                            // The title assets load only once, on the first frame of screen 0, and
                            // the sub-state starts at 0.
                            if (titleSprite == null) {
                                loadResource("/t");
                                byte[] chunk = takeChunk(1);
                                titleSprite = new Sprite();
                                titleSprite.load(chunk, 0);
                                titleSprite.buildCache(0, 0, -1, -1);
                                titleSprite.finishLoad();
                                overlay = new Overlay(titleSprite, 120, 160);
                                chunk = takeChunk(2);
                                backgroundSprite = new Sprite();
                                backgroundSprite.load(chunk, 0);
                                clear();
                                screenState = 0;
                            }

                            // State 0 lasts until overlay.advance returns true; the time is then
                            // noted for the two timed steps below.
                            if (screenState == 0 && overlay.advance()) {
                                ++screenState;
                                lastInputTime = System.currentTimeMillis();
                            }

                            // 2 s after state 0 ends, text is built from eight blob segments, 22
                            // to 29, joined by single spaces, then level 1 is released and fonts
                            // are loaded.
                            if (screenState == 1 && System.currentTimeMillis() - lastInputTime > 2000L) {
                                loadResource("/o");
                                setLevelData(1, takeChunk(38), null);
                                clear();
                                inputText = "";

                                for (int i = 0; i < 8; ++i) {
                                    if (inputText != "") {
                                        inputText = new StringBuffer().append(inputText).append(" ").toString();
                                    }

                                    inputText = new StringBuffer().append(inputText).append(Sprite.toText(getBlobSegment(1, 22 + i))).toString();
                                }

                                releaseLevel(1);
                                loadFonts();
                                ++screenState;
                            }

                            // lastInputTime is not reset in state 1, so this switch to mode 1
                            // happens 8 s after state 0 ended. The title references are dropped so
                            // System.gc can reclaim them.
                            if (screenState == 2 && System.currentTimeMillis() - lastInputTime > 8000L) {
                                setMode(1);
                                titleSprite = null;
                                overlay = null;
                                backgroundSprite = null;
                                System.gc();
                            }
                            break;
                        case 1:
                            processLoadStep();
                            break;
                        case 2:
                            // 16416 combines the keyToFlag bits for codes 5 and 53, the '5' key.
                            if ((keysPressed & 16416) != 0) {
                                setMode(3);
                                setLayout(columnSpans, colTable);
                            }
                            break;
                        case 3:
                            if (busy) {
                                activeSlot = nextSlot(currentLayout, activeSlot);
                                activeSlotKind = -1;
                            }

                            if (frameIndex == 1 && currentLayout == columnSpans) {
                                active = false;
                            }

                            // A negative messageTimer2 means normal selection; otherwise any key
                            // press sets it to -1 and sets frameIndex to -1, which the increment
                            // at the top of the next frame turns back to 0.
                            if (messageTimer2 < 0) {
                                updateSelection();
                            } else if (keysPressed != 0) {
                                messageTimer2 = -1;
                                frameIndex = -1;
                            }
                            break;
                        case 4:
                            sortPriorities();
                            break;
                        case 5:
                            update();
                            break;
                        case 7: {
                            int keys = keysPressed;
                            // The first matching mask wins. 4112 pairs the flags of code 3 and
                            // '4', 8256 code 4 and '6', 1028 code 1 and '2', 2304 code 2 and '8',
                            // 81952 codes 6, 5 and '5', 4227072 codes -11 and 7, and 524288 is
                            // '#'. No key gives command 0.
                            int command = (keys & 4112) != 0 ? 23
                                    : (keys & 8256) != 0 ? 24
                                    : (keys & 1028) != 0 ? 21
                                    : (keys & 2304) != 0 ? 32
                                    : (keys & 81952) != 0 ? 25
                                    : (keys & 4227072) != 0 ? 26
                                    : (keys & 524288) != 0 ? 11 : 0;

                            if (Settings.handleKey(command)) {
                                gameOver = false;
                                setMode(1);
                            }
                            break;
                        }
                        case 8:
                            if ((keysPressed & 16416) != 0) {
                                handleCommand(11);
                            }
                            break;
                        case 9:
                            // The back keys leave this screen only outside inMenu, and 8454144
                            // (codes -8 and 6) leaves only inside it; inMenu then returns to
                            // screen 8 or 3 depending on Settings.returnToSettings.
                            if ((keysPressed & 4227072) != 0 && !inMenu) {
                                releaseLevel(1);
                                cachedRows = null;
                                System.gc();
                                requestSound(22);
                                popLayout();
                            } else if ((keysPressed & 8454144) != 0 && inMenu) {
                                releaseLevel(1);
                                cachedRows = null;
                                inMenu = false;
                                lastAction = -1;
                                frameIndex = 0;
                                if (Settings.returnToSettings) {
                                    setMode(8);
                                } else {
                                    setMode(3);
                                    setLayout(columnSpans, colTable);
                                }
                            }
                            break;
                        case 10:
                            if ((keysPressed & 1028) != 0) {
                                cacheY = -1;
                                cacheX = -1;
                                // The selection stays clamped between 0 and listCount - 1; each
                                // move clears cacheX and cacheY.
                                --animStep3;
                                if (animStep3 < 0) {
                                    animStep3 = 0;
                                }
                            }

                            if ((keysPressed & 2304) != 0) {
                                cacheY = -1;
                                cacheX = -1;
                                ++animStep3;
                                if (animStep3 >= listCount) {
                                    animStep3 = listCount - 1;
                                }
                            }

                            if ((keysPressed & 4227072) != 0) {
                                if (demoMode) {
                                    int oldFlags = stateFlags;
                                    stateFlags = -1;
                                    cachedX = -1;
                                    cachedY = -1;
                                    renderMap();
                                }

                                requestSound(22);
                                cacheY = -1;
                                cacheX = -1;
                                popLayout();
                            }

                            if (softkeyMode == 0) {
                                cacheY = -1;
                            }
                            break;
                        case 12:
                            drawTile();
                            break;
                        case 13:
                            if (busy) {
                                stateFlags = 65280;
                            }

                            if ((keysPressed & 4227072) != 0) {
                                loadStage = 1;
                                requestSound(22);
                                popLayout();
                                int oldFlags = stateFlags;
                                stateFlags = -1;
                                cachedX = -1;
                                cachedY = -1;
                                renderMap();
                            }
                            break;
                        case 14:
                            if ((keysPressed & 4227072) != 0) {
                                requestSound(22);
                                popLayout();
                            }

                            // Paging stops at the last page of 15 items: with animLength 31, (31 -
                            // 1) / 15 = 2, so animTick goes no higher than 2.
                            if ((keysPressed & 16416) != 0 && animTick < (animLength - 1) / 15) {
                                ++animTick;
                            }
                            break;
                        case 15:
                            tick();
                            break;
                        case 16:
                            tick2();
                            break;
                        case 17:
                            updateStage();
                            break;
                        case 18:
                            if ((keysPressed & 4227072) != 0) {
                                requestSound(22);
                                popLayout();
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }

                // busy is cleared after every frame's handler, so screens that test it see it true
                // only on the first frame after it is set.
                busy = false;

                // A sound held in currentLevel waits here while hidden is set and is played on the
                // first visible frame.
                if (currentLevel != -1 && !hidden) {
                    hoverIndex = currentLevel;
                    currentLevel = -1;
                }

                int soundIndex = -1;

                if (hoverIndex != -1) {
                    soundIndex = hoverIndex;
                    hoverIndex = -1;
                } else if (pressedIndex != -1) {
                    soundIndex = pressedIndex;
                    pressedIndex = -1;
                }

                if (soundIndex != -1) {
                    Player player = music;
                    int playingSound = currentSound;

                    try {
                        // A new Player is built only when the index differs from the sound in
                        // music; the same index restarts the existing player instead.
                        if (playingSound != soundIndex) {
                            // A mask of 2 clears currentSound and pressedIndex and closes music;
                            // the short sleeps around closing the old player leave time between
                            // releasing one player and creating the next.
                            stopPlayer(2);
                            boolean isMidi = false;
                            // "MThd" MIDI header
                            if ((char) tileData[soundIndex][0] == 77 && (char) tileData[soundIndex][1] == 84 && (char) tileData[soundIndex][2] == 104 && (char) tileData[soundIndex][3] == 100) {
                                isMidi = true;
                            }

                            try {
                                Thread.sleep(50L);
                            } catch (Exception e) {
                            }

                            if (player != null) {
                                player.close();
                            }

                            try {
                                Thread.sleep(50L);
                            } catch (Exception e) {
                            }

                            // The data is played as MIDI when it starts with the MIDI header, and
                            // as AMR otherwise.
                            player = Manager.createPlayer(new ByteArrayInputStream(tileData[soundIndex]), isMidi ? "audio/midi" : "audio/amr");
                        }

                        if (player != null) {
                            if (playingSound != soundIndex) {
                                currentSound = soundIndex;
                                player.realize();
                                player.prefetch();
                            }

                            // Every sound except index 1 gets a loop count of 1.
                            if (soundIndex != 1) {
                                player.setLoopCount(1);
                            }

                            music = player;
                            ((VolumeControl) player.getControl("VolumeControl")).setLevel(33 * menuIndex);
                            player.start();
                        }
                    } catch (Exception e) {
                        if (player != null && player != music) {
                            player.close();
                        }
                        // If playback fails, an index below 8 is stored in frameCount and any
                        // other in currentSound.
                        if (soundIndex < 8) {
                            frameCount = soundIndex;
                        } else {
                            currentSound = soundIndex;
                        }
                    }
                }

                // repaint followed by serviceRepaints makes the paint run before this thread goes
                // on, with frameDone already true.
                frameDone = true;
                repaint();
                serviceRepaints();
                debugMode2 = false;

                try {
                    // Sleeps in 10 ms steps until 100 ms have passed since the frame began, giving
                    // about ten frames per second. If the clock goes backwards the wait ends at
                    // once.
                    for (sleepTime = System.currentTimeMillis(); sleepTime - currentTime < 100L && sleepTime >= currentTime; sleepTime = System.currentTimeMillis()) {
                        Thread.sleep(10L);
                    }
                } catch (Exception e) {
                }

                // The exit is seen only at the end of a frame, so the current frame finishes
                // first; then the player is stopped and the MIDlet is destroyed.
                if (Settings.exitRequest != null) {
                    stopRequested = true;
                }
            } catch (Exception e) {
            }
        }

        stopPlayer(255);
        GloftAMGA.instance.destroyApp(true);
    }

    /**
     * Clearing all five masks means keys held before the reset produce no release edge afterwards.
     */
    private static void resetKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysDownPending = 0;
        keysUpPending = 0;
    }

    protected final void keyPressed(int keyCode) {
        // Runs on the event thread and only ORs bits into the pending mask; run moves them into
        // keysHeld once per frame, so several presses between frames merge.
        synchronized (GameCanvas.class) {
            keysDownPending |= keyToFlag(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        synchronized (GameCanvas.class) {
            keysUpPending |= keyToFlag(keyCode);
        }
    }

    /**
     * Gives one bit per key, or 0 for keys that are not handled, which are then ignored. Negative
     * codes other than -11 and -8 are made positive first, so the arrow and soft keys, which FullCanvas reports as
     * negative codes, land on the small cases; 48 to 57 are the characters '0' to '9'.
     */
    private static int keyToFlag(int keyCode) {
        if (keyCode < 0 && keyCode != -11 && keyCode != -8) {
            keyCode = -keyCode;
        }

        switch (keyCode) {
            case -11:
                return 4194304;
            case -8:
                return 8388608;
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 6:
                return 65536;
            case 7:
                return 32768;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 35:
                return 524288; // HASH
            case 42:
                return 262144; // STAR
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 255:
                return 131072;
            default:
                return 0;
        }
    }
}
