/*
 * Runs several screens from static state on a Canvas: a map renderer that paints one 32x32 block
 * per call, a wrapping noise tile painter, a repeat-the-sequence memory game and the setup of a
 * timed round. The memory game cycles through phase 3, phase 1 and phase 2. Phase 3 reveals the
 * first shownLength symbols of an 8-symbol sequence, one per second. Phase 1 waits for the player
 * to match them by key or by touching a button, and phase 2 awards the result and frees the game's
 * graphics. drawSequence and updateMemoryGame share elapsed, shownLength, lastShownStep and
 * highlightKey, and startMemoryGame must run before updateMemoryGame. startMiniGame loads its
 * table and text and allocates cells and colors before resetRound writes into them.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements IndexTable, Runnable {
    private static Random random;
    private static int[] lookupTable;
    private static byte[][] resourceData;
    private static boolean initialized = false;
    /**
     * Bit mask of held inputs: bits 2, 4, 6 and 8 match the memory symbols of the same value, so
     * symbol 4 is tested as 1 << 4 = 0x10, and bit 0 is the pay-to-skip input.
     */
    private static int keyStates;
    /**
     * Touched memory buttons 0 to 4 set 0x4, 0x10, 0x40, 0x100 or 0x1 here, the same bits
     * keyStates uses for those inputs; keys 14 and 10 set 0x20 and 0x10000 while a text is
     * pending.
     */
    private static int pendingKeys;
    private static Vector eventQueue = new Vector<>(10);
    private static Rect currentScreen = null;
    private static int pointerX;
    private static int pointerY;
    private static boolean active;
    private static boolean visible;
    private static boolean repaintRequested = false;
    private static Subsystem subsystem;
    private static SpriteSheet overlay;
    private static boolean loading;
    static boolean debug;
    static SpriteSheet[] sprites = new SpriteSheet[31];
    static int counter;
    static int frameCount;
    private static boolean suspended = false;
    private static boolean stopping = false;
    private static boolean timerPaused = false;
    private static long frameTime;
    private static boolean cancelRequested = false;
    private static int lastKey = -1;
    /**
     * Parallel arrays of 16 entries each; an index valid for one must stay valid for the other
     * two.
     */
    private static int[] shapeX = {2, 0, 0, 10, 18, 25, 36, 39, 38, 39, 38, 24, 12, 11, 0, 0};
    private static int[] shapeY = {29, 39, 49, 47, 50, 49, 47, 39, 30, 22, 14, 8, 16, 10, 10, 32};
    private static int[] shapeOffset = {-36, -33, -25, -13, -17, -24, -30, -36, -42, -38, -30, -21, -16, -26, -33, -38};
    private static int mapScaleX;
    private static int mapScaleY;
    private static Graphics tileGraphics;
    private static int noiseScale;
    private static int sequencePos;
    static int successRate;
    private static int initialRate;
    private static int sequenceLength;
    /**
     * Bits 1, 2, 4 and 8 record which one-time hint texts were already shown; 255 suppresses them
     * all.
     */
    private static int hintFlags;
    private static int lastShownStep;
    private static int highlightKey;
    private static int highlightTimer;
    private static int costLevel;
    /**
     * Holds 8 generated symbols, each 2, 4, 6 or 8; sequenceLength bounds how many are matched and
     * drawn, so it must not exceed those 8.
     */
    private static byte[] sequence;
    /**
     * Number of leading symbols revealed this round; grows by one each time the player repeats all
     * of them.
     */
    private static int shownLength;
    private static boolean needsReload;
    private static int[] buttonX;
    private static int[] buttonY;
    private static byte[] textBytes;
    private static byte[] altTextBytes;
    private static int[] cells;
    private static int fadeLevel;
    private static byte streak;
    private static int[] colors;
    private static int roundTime;
    private static int roundScore;
    private static byte lastChoice;
    /**
     * In the memory game a running total of frameTime milliseconds; resetRound instead stores a
     * System.currentTimeMillis timestamp here.
     */
    private static long elapsed;
    private static int countdown;
    private static int hits;
    /**
     * Memory game values: 0 after a new sequence, 3 revealing, 1 awaiting input, 2 finished;
     * resetRound leaves it at 6.
     */
    private static int phase;
    private static String message;
    private static int bonusCount;
    private static int missCount;
    private static boolean useDifficulty;
    private static int difficulty;
    private static int[] roundTimes;
    private static int comboCount;
    private static int[] savedState;
    private static int[] normalState;
    private static int[] alternateState;
    static boolean alternate;
    static Actor currentActor;
    static byte playerIndex;
    static Actor targetActor;
    private static int challengeWins;
    private static int[] funds;
    private static int selection;
    private static SpriteSheet font;
    public static int dirtyFlags;
    static int mode;
    static int level;
    private static int normalWins;
    static Actor ownerActor;
    private static String pendingText;
    private static int dialogState;
    private static int bonusFunds;
    private static byte[] costs;
    private static byte[] pixelPalette;
    private static byte[] mapPixels;
    private static Graphics mapGraphics;
    private static int mapCursorX;
    private static int mapCursorY;
    private static int mapMargin;
    private static int[] palette;
    private static int renderStep;

    /**
     * Does one unit of map work chosen by renderStep: step 0 sets the clip, margin and a 180/256
     * by 196/256 scale and resets the cursor; steps 1 to mapPixels.length / 1024 draw one block
     * each; any later step calls setState(13).
     */
    private static void renderMapStep() {
        if (renderStep == 0) {
            mapGraphics.setClip(0, 0, 264, 286);
            mapMargin = 22;
            mapScaleX = 180;
            mapScaleY = 196;
            // Scales are fractions of 256, so the clamp keeps a block from being drawn larger than
            // its source.
            if (mapScaleX > 256) {
                mapScaleX = 256;
            }
            if (mapScaleY > 256) {
                mapScaleY = 256;
            }
            mapCursorX = -1;
            mapCursorY = -1;
            return;
        }
        // Each step draws one 32x32 block of the map; blocks are laid out 8 per row
        if (renderStep <= mapPixels.length / 1024) {
            int block;
            // Block 9, for example, sits at column 1, row 1, giving left = 32 and top = 32; these
            // origins are not scaled, only the offsets inside a block are.
            int left = (block = renderStep - 1) % 8 << 5;
            int top = block / 8 << 5;
            for (int px = 0; px < 32; px++) {
                for (int py = 0; py < 32; py++) {
                    int value;
                    // Each block owns 1024 bytes stored row by row, so pixel (px, py) of block b
                    // is at b * 1024 + py * 32 + px; byte 255 always paints palette[2].
                    if ((value = mapPixels[(block << 10) + px + (py << 5)] & 0xff) == 255) {
                        mapGraphics.setColor(palette[2]);
                    } else {
                        // four 2-bit palette indices are packed into each byte
                        mapGraphics.setColor(palette[pixelPalette[value / 4] >> (3 - (value & 3) << 1) & 3]);
                    }
                    // With mapScaleX 180, px = 31 gives 31 * 180 / 256 = 21, so a 32-pixel block
                    // row spans 22 target pixels and several source pixels can hit the same one,
                    // the last drawn winning.
                    mapGraphics.fillRect(left + px * mapScaleX / 256, top + py * mapScaleY / 256, 1, 1);
                }
            }
        } else {
            setState(13);
        }
    }

    /**
     * Paints every pixel in [startX, endX) by [startY, endY) into a 48x48 tile that wraps,
     * colouring each with palette[noise(...)], so noise must return a valid palette index; an
     * empty range on either axis draws nothing.
     */
    private static void drawNoiseTile(int startX, int startY, int endX, int endY) {
        if (startX != endX && startY != endY) {
            for (int x = startX; x < endX; x++) {
                int tileX;
                // Java's % keeps the sign of x, so negatives are shifted up: x = -5 gives -5 + 48
                // = 43.
                if ((tileX = x % 48) < 0) {
                    tileX += 48;
                }
                for (int y = startY; y < endY; y++) {
                    int shade = noise(x * noiseScale << 8, y * noiseScale << 8);
                    int tileY;
                    if ((tileY = y % 48) < 0) {
                        tileY += 48;
                    }
                    tileGraphics.setColor(palette[shade]);
                    tileGraphics.fillRect(tileX, tileY, 1, 1);
                }
            }
            return;
        }
    }

    /**
     * Resets odds, skip cost and text state and builds the first sequence; mode 4 clears hintFlags
     * so every hint appears once, while any other mode sets all bits and shows none.
     */
    private static void startMemoryGame() {
        successRate = 50;
        initialRate = 50;
        sequencePos = 0;
        pendingText = "";
        costLevel = 0;
        selection = -1;
        if (mode == 4) {
            hintFlags = 0;
        } else {
            hintFlags = 255;
        }
        generateSequence();
        setKeyMask(255);
    }

    /**
     * Fills the first 8 entries of sequence, then restarts the reveal at one symbol in phase 0;
     * symbols 2, 4, 6 and 8 double as bit numbers into keyStates.
     */
    private static void generateSequence() {
        byte[] symbols = {4, 6, 8, 2};
        for (int step = 0; step < 8; step++) {
            // no symbol may appear three times in a row
            do {
                // randomInt(0, 4) indexes a four-entry array, so its upper bound must be
                // exclusive.
                sequence[step] = symbols[randomInt(0, 4)];
            } while (step >= 2 && sequence[step] == sequence[step - 1] && sequence[step] == sequence[step - 2]);
        }
        shownLength = 1;
        phase = 0;
    }

    /**
     * Runs one frame: handles dismiss and cancel keys, reloads graphics when needsReload is set,
     * advances elapsed, then runs phases 3, 1 and 2 in that order, so phase 3 can hand over to
     * phase 1 within the same call.
     */
    private static void updateMemoryGame() {
        if ((lastKey = pollKey()) == 11 && phase == 1 && pendingText == "") {
            cancelRequested = true;
            currentScreen = null;
        } else if (lastKey == 14 && pendingText != "") {
            processKey(14);
            currentScreen = null;
            pendingKeys |= 0x20;
        } else if (lastKey == 10 && pendingText != "") {
            currentScreen = null;
            pendingKeys |= 0x10000;
        }
        // Sprite sheet 5 and resources 8 to 13 load only when missing, and phase 2 frees them, so
        // needsReload must be set again before another game uses them.
        if (needsReload) {
            if (sprites[5] == null) {
                openResource("/d");
                byte[] data = readResource(5);
                sprites[5] = new SpriteSheet();
                sprites[5].load(data, 0);
                closeResource();
            }
            if (resourceData == null || resourceData[8] == null) {
                openResource("/n");
                for (int id = 8; id <= 13; id++) {
                    loadResource(id);
                }
                closeResource();
                System.gc();
            }
        }
        needsReload = false;
        // A paused timer also freezes the reveal and the phase 2 delay, since both read elapsed.
        if (!timerPaused) {
            elapsed += frameTime;
        }
        if (phase == 3) {
            if ((hintFlags & 1) == 0) {
                System.out.println("PRESSED 55555555555555");
                renderStep = 0;
                pendingText = getText(1, 4);
                hintFlags |= 1;
            }
            // While a hint is up elapsed stays 0, so the reveal starts only after it closes; with
            // shownLength 3 the symbols appear after 2000, 3000 and 4000 ms and input opens after
            // 5000 ms, matching drawSequence.
            if (pendingText == "") {
                int time;
                if ((time = (int) elapsed) > 1000 + ((1 > shownLength ? 1 : shownLength) + 1) * 1000) {
                    sequencePos = 0;
                    dirtyFlags |= 0xffff;
                    phase = 1;
                }
            } else {
                elapsed = 0L;
            }
        }
        if (phase == 1) {
            int count = 0;
            int touched = -1;
            System.out.println("check checkc check check check ");
            // A touch counts when the pointer is within 25 pixels of a button centre on both axes;
            // buttons are tried from 0 to 4 and the first hit wins, so buttonX and buttonY need at
            // least 5 entries.
            for (int button = 0; button <= 4; button++) {
                if ((buttonX[button] - pointerX > 0 ? buttonX[button] - pointerX : -(buttonX[button] - pointerX)) <= 25
                        && (buttonY[button] - pointerY > 0 ? buttonY[button] - pointerY : -(buttonY[button] - pointerY)) <= 25) {
                    touched = button;
                    System.out.println(new StringBuffer()
                            .append("SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS          ").append(touched)
                            .toString());
                    break;
                }
            }
            int pressed = touched;
            if (touched != -1) {
                System.out.println(new StringBuffer().append("--------------------------------->>>>").append(pressed)
                        .toString());
                // a touched button acts like the matching key
                switch (pressed) {
                    case 0:
                        pendingKeys |= 4;
                        break;
                    case 1:
                        pendingKeys |= 0x10;
                        break;
                    case 2:
                        pendingKeys |= 0x40;
                        break;
                    case 3:
                        pendingKeys |= 0x100;
                        break;
                    case 4:
                        pendingKeys |= 1;
                        break;
                    default:
                        break;
                }
            }
            if ((hintFlags & 2) == 0) {
                renderStep = 0;
                pendingText = getText(1, 5);
                hintFlags |= 2;
            }
            if (pendingText == "") {
                // Nothing happens until the expected symbol's bit or the pay bit 0 is held; any
                // other symbol bit within 0x154 counts as a mistake.
                if ((keyStates & 1 << sequence[sequencePos]) == 0 && (keyStates & 1) == 0) {
                    if ((keyStates & 0x154) != 0) {
                        // wrong key: the sequence starts over
                        playSound(13);
                        // The reported key is the symbol whose bit is set, the last tested winning
                        // if several are held: bit 0x10 gives 4, bit 0x100 gives 8.
                        int wrongKey = 0;
                        if ((keyStates & 4) != 0) {
                            wrongKey = 2;
                        }
                        if ((keyStates & 0x10) != 0) {
                            wrongKey = 4;
                        }
                        if ((keyStates & 0x40) != 0) {
                            wrongKey = 6;
                        }
                        if ((keyStates & 0x100) != 0) {
                            wrongKey = 8;
                        }
                        highlightKey = wrongKey;
                        highlightTimer = 3;
                        // generateSequence below sets shownLength back to 1 and phase to 0, and
                        // successRate falls back to initialRate.
                        shownLength = 0;
                        if ((hintFlags & 8) == 0) {
                            renderStep = 0;
                            pendingText = getText(1, 7);
                            hintFlags |= 8;
                        }
                        generateSequence();
                        dirtyFlags |= 1;
                        sprites[5].setPalette(1);
                        initialRate = successRate = initialRate;
                        sequencePos = 0;
                    }
                } else {
                    int sound = -1;
                    highlightKey = sequence[sequencePos];
                    highlightTimer = 3;
                    if ((keyStates & 1) != 0) {
                        // paying skips the current step
                        if (funds[playerIndex] + bonusFunds < 100 * costs[costLevel]) {
                            renderStep = 0;
                            pendingText = getText(0, 205);
                            dialogState = -1;
                            highlightTimer = -1;
                            return;
                        }
                        sound = 12;
                        dirtyFlags |= 0xffff;
                        addFunds(-100 * costs[costLevel]);
                        // Each paid skip moves to the next cost entry, stopping at the last one,
                        // so skips never get cheaper.
                        if (costLevel < costs.length - 1) {
                            costLevel++;
                        }
                    }
                    if (sound == -1) {
                        // Tones follow the symbol: 2 gives sound 8, 4 gives 9, 8 gives 10 and 6
                        // gives 11; a paid skip plays 12 instead.
                        int tone = 0;
                        if (sequence[sequencePos] == 4) {
                            tone = 1;
                        }
                        if (sequence[sequencePos] == 8) {
                            tone = 2;
                        }
                        if (sequence[sequencePos] == 6) {
                            tone = 3;
                        }
                        sound = 8 + tone;
                    }
                    playSound(sound);
                    dirtyFlags |= 4;
                    if ((hintFlags & 4) == 0) {
                        renderStep = 0;
                        pendingText = getText(1, 6);
                        hintFlags |= 4;
                    }
                    sequencePos++;
                    if (shownLength < sequencePos) {
                        shownLength = sequencePos;
                    }
                    if (sequencePos >= shownLength) {
                        // Repeating the whole revealed prefix adds the remaining gap divided by
                        // the symbols still to come plus one: from 50, with sequenceLength 8 and
                        // sequencePos 3, it adds 50 / 6 = 8 to reach 58; at sequencePos 8 the
                        // divisor is 1 and it reaches 100.
                        if ((successRate += (100 - successRate) / (sequenceLength - sequencePos + 1)) > 100) {
                            successRate = 100;
                        }
                        dirtyFlags |= 0xffff;
                        // A complete sequence moves to phase 2; otherwise one more symbol is
                        // revealed, and lastShownStep = -1 makes drawSequence replay every tone
                        // from the start.
                        if (sequencePos >= sequenceLength) {
                            if (targetActor != null && level == 5 && (targetActor.flags & 0x800) != 0) {
                                successRate = 100;
                            }
                            elapsed = 0L;
                            phase = 2;
                        } else {
                            shownLength++;
                            elapsed = 0L;
                            lastShownStep = -1;
                            phase = 3;
                        }
                    }
                }
            }
        }
        int time;
        // One second after completion the result is shown, a player 0 win counts as a challenge
        // win when mode is negative, the target is released and sprite sheet 5 and resources 8 to
        // 13 are freed.
        if (phase == 2 && (time = (int) elapsed) > 1000) {
            showMessage(getText(0, 376), 1, true);
            if (playerIndex == 0 && targetActor != null) {
                if (mode < 0) {
                    challengeWins++;
                } else {
                    normalWins++;
                }
                targetActor.flags &= ~0x20000;
                targetActor = null;
            }
            if (ownerActor != null && (ownerActor.flags & 0x8000000) != 0) {
                ownerActor.setAnimation(ownerActor.animations[7], ownerActor.animationSpeed);
            }
            showScreen(19);
            sprites[5] = null;
            for (int id = 8; id <= 13; id++) {
                unloadResource(id);
            }
        }
        // Cancelling works only while waiting for input with no text pending; it calls copyValues
        // with savedState and the normal or alternate array, then setState(3).
        if (((keyStates & 0x408000) != 0 || cancelRequested) && phase == 1 && pendingText == "") {
            cancelRequested = false;
            copyValues(savedState, alternate ? alternateState : normalState);
            setState(3);
        }
    }

    /**
     * Reveals the first shownLength symbols, at least one: slots appear after 500 ms and symbol i
     * after 1000 + (i + 1) * 1000 ms; the first frame showing a new symbol plays its tone and
     * highlights it, and lastShownStep keeps that to once per reveal.
     */
    private static void drawSequence(Graphics graphics) {
        int time = (int) elapsed;
        // Centres the row in 240 pixels: symbols are 19 wide with 2-pixel gaps, so 8 take 166 and
        // left = (240 - 166) >> 1 = 37; steps are 21 apart and +9 reaches a symbol's centre.
        int left = 240 - (sequenceLength * 19 + 2 * (sequenceLength - 1)) >> 1;
        for (int step = 0; step < (1 > shownLength ? 1 : shownLength); step++) {
            if (step == 0 && time > 500) {
                drawSequenceSlots();
            }
            // one more symbol is revealed every second
            if (time > 1000 + (step + 1) * 1000) {
                drawSymbol(graphics, left + step * 21 + 9, 55, sequence[step], 1, false);
                if (step > lastShownStep) {
                    setKeyMask(2);
                    int tone = 0;
                    if (sequence[step] == 4) {
                        tone = 1;
                    }
                    if (sequence[step] == 8) {
                        tone = 2;
                    }
                    if (sequence[step] == 6) {
                        tone = 3;
                    }
                    playSound(8 + tone);
                    lastShownStep = step;
                    highlightKey = sequence[step];
                    highlightTimer = 3;
                }
            }
        }
    }

    /**
     * Frame 18 marks the first slot, 20 the last and 19 those between; with sequenceLength 1 the
     * lone slot gets 20 because the last-step test runs second.
     */
    private static void drawSequenceSlots() {
        int left = 240 - (sequenceLength * 19 + 2 * (sequenceLength - 1)) >> 1;
        for (int step = 0; step < sequenceLength; step++) {
            int frame = 19;
            if (step == 0) {
                frame = 18;
            }
            if (step == sequenceLength - 1) {
                frame = 20;
            }
            // The +27 matches the shift drawSymbol gives small symbols, keeping each symbol over
            // its slot.
            sprites[5].drawFrame(frame, left + step * 21 + 9 + 27, 55, 0);
        }
    }

    /**
     * Draws from sprite sheet 5 centred on (x, y): large symbols use frame symbol in a 50-pixel
     * box, small ones frame 9 + symbol shifted by 27, and a negative small symbol draws nothing.
     * Style 0 uses palette 3, style 2 palette 2, and style 1 palette 2 for small symbols 2, 4, 6
     * and 8 and 3 otherwise; palette 0 is always restored afterwards.
     */
    private static void drawSymbol(Graphics graphics, int x, int y, int symbol, int style, boolean large) {
        int paletteIndex = 3;
        System.out.println(new StringBuffer().append(" XXXX MINI").append(x).append("    ").append(y)
                .append("   NOOO").append(symbol).append("   ").append(style).toString());
        switch (style) {
            case 0:
                paletteIndex = 3;
                break;
            case 1:
                switch (symbol) {
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                        paletteIndex = large ? 3 : 2;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                paletteIndex = 2;
                break;
            default:
                break;
        }
        sprites[5].setPalette(paletteIndex);
        if (large) {
            sprites[5].drawFrame(symbol, x - 25, y - 25, 0);
        } else if (symbol >= 0) {
            sprites[5].drawFrame(9 + symbol, x - 9 + 27, y - 9, 0);
        }
        sprites[5].setPalette(0);
    }

    /**
     * Text is placed at x = 120, the middle of the 240-pixel layout drawSequence uses, at the
     * given y.
     */
    private static void drawCenteredText(Graphics graphics, int x, int y, String text) {
        font.drawString(text, 120, y, 3);
    }

    /**
     * Level comes from difficulty but is forced to 1 once streak reaches 1: level 0 gives 3 or 5,
     * level 1 gives 1, 3, 5 or 7, higher levels 0 to 7, given randomInt's exclusive upper bound.
     */
    private static int randomSymbol() {
        int symbolLevel = difficulty;
        if (streak >= 1) {
            symbolLevel = 1;
        }
        int symbol;
        switch (symbolLevel) {
            case 0:
                symbol = 3 + 2 * randomInt(0, 2);
                break;
            case 1:
                symbol = 1 + 2 * randomInt(0, 4);
                break;
            default:
                symbol = randomInt(0, 8);
                break;
        }
        return symbol;
    }

    /**
     * roundTime comes from roundTimes by difficulty, or its last entry when difficulty is off; the
     * first 10 colours keep their RGB but get alpha 0xff; scores, counters and message are
     * cleared, phase ends at 6 and every dirty bit is set.
     */
    private static void resetRound() {
        if (useDifficulty) {
            roundTime = roundTimes[difficulty];
        } else {
            roundTime = roundTimes[roundTimes.length - 1];
        }
        for (int index = 0; index < 10; index++) {
            colors[index] = colors[index] & 0xffffff | 0xff000000;
        }
        phase = 1;
        dirtyFlags = 65535;
        for (int index = 0; index < cells.length; index++) {
            cells[index] = 33554176;
        }
        roundScore = 0;
        elapsed = System.currentTimeMillis();
        hits = 0;
        countdown = 360;
        streak = 0;
        fadeLevel = 255;
        lastChoice = -1;
        message = "";
        bonusCount = 0;
        missCount = 0;
        comboCount = 0;
        phase = 6;
        setKeyMask(255);
    }

    /**
     * Loads table 2 from resource 40 of /o and two texts as bytes, then allocates cells and colors
     * before resetRound, which writes all 196 cells and the first 10 colours.
     */
    private static void startMiniGame(boolean enabled) {
        useDifficulty = enabled;
        openResource("/o");
        loadTable(2, readResource(40), null);
        closeResource();
        textBytes = getText(2, 72).getBytes();
        altTextBytes = getText(2, 73).getBytes();
        cells = new int[196];
        colors = new int[10];
        difficulty = 0;
        resetRound();
    }
}
