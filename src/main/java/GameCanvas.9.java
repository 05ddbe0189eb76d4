/*
 * Runs a 14-by-14 word-search puzzle and the hand-off into a level, all through static state
 * shared by every method. updatePuzzle is the per-tick logic: it builds the board one word at a
 * time, reads cursor and select keys, checks letter chains against the word table and scores
 * finished words. It records which screen parts changed as bits in dirtyFlags, and drawPuzzle
 * redraws only those parts and then clears the flags. Single cells are also drawn straight into
 * the back buffer, always inside a Sprite.begin/Sprite.end pair. beginLevel pages through dialog
 * text, then places the hero at a spawn point, sets the camera and zone, and renders the map.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static String infoText;
    private static Random rnd;
    private static int stateValue;
    static int sharedValue;
    private static Player player;
    private static long startTime = System.currentTimeMillis();
    private static int keysPressed;
    private static int keysReleased;
    private static boolean stopped;
    static boolean optionFlag;
    private static int counter = 0;
    public static boolean finished = false;
    private static long lastTime = 0L;
    private static boolean initPending = true;
    private static boolean active = true;
    private static boolean err = false;
    private static int auxValue;
    private static boolean busy;
    /**
     * Column and row steps for each direction code, indexed together; every walk along a word adds
     * dirX[dir] to the column and dirY[dir] to the row.
     */
    private static int[] dirX;
    private static int[] dirY;
    private static boolean retryLayout;
    private static byte[] fillerSetA;
    private static byte[] fillerSetB;
    /**
     * 196 packed cells, stored row-major at row * 14 + col. Bits 0-7 hold flags (1 selected, 2
     * part of a found word, 4 first letter of a word), bits 16-23 hold the owning word slot (255
     * means none), and bits 24-31 hold the letter byte, where 1 marks an empty cell.
     */
    private static int[] grid;
    private static int cursorRow;
    private static int cursorCol;
    private static int selectedWord;
    private static byte evenDirCount;
    /**
     * One packed entry per word slot: bits 0-7 start row, bits 8-15 start column, bits 16-23
     * direction code, and bits 24-31 the word id, which is the entry number in blob segment 2.
     */
    private static int[] words;
    private static int wordCount;
    private static int score;
    private static byte direction;
    private static long puzzleStartTime;
    private static int shownSeconds;
    /**
     * Counts timer ticks and drives both the shown clock and the timeout; it is bumped only when
     * the wall-clock seconds differ from the last value drawPuzzle showed.
     */
    private static int elapsedSeconds;
    /**
     * Puzzle phase: 6 builds the board, 5 pages the intro text, 1 is play, 2 is solved and waiting
     * for a key, and 4 is set on timeout.
     */
    private static int puzzleState;
    private static String typedText;
    private static int matchedLetters;
    private static int lastCol;
    private static int lastRow;
    /**
     * Reduced by 125 on each tick. During play it times the 2000 blink after a found word, and
     * during building it spaces word placements by 200.
     */
    private static int flashTimer;
    private static boolean introShown;
    private static boolean campaignMode;
    private static int puzzleIndex;
    private static int[] puzzles;
    private static int placedWords;
    private static byte[] introText;
    private static int pageIndex;
    private static int lineCount;
    private static int selection;
    private static int dialogType;
    private static int dialogStep;
    private static int[] extraTable;
    private static int[] timeoutLayout;
    private static int[] exitLayout;
    private static int[] layoutNormal;
    private static int[] layoutAlt;
    static boolean altLayout;
    private static Sprite font;
    static int[][] levelData;
    private static short[][] spawnPoints;
    static short[][] mapTables;
    static Actor hero;
    private static byte spawnIndex;
    private static byte roomIndex;
    static byte zone;
    private static byte nextZone;
    static byte[] zoneValues;
    static boolean continuing;
    static boolean levelStarted;
    static String labelText;
    private static short[] introLines;
    private static Sprite boardFont;
    /**
     * Bit set of screen parts to redraw (1 typed text, 2 score, 4 whole board, 8 word list, 0x10
     * timer); -1 also forces a full clear. drawPuzzle resets it to 0.
     */
    public static int dirtyFlags;
    private static byte[] queuedUnits;
    private static int introLine;
    private static final byte[] options;
    static Actor[] actorLists;
    static byte[] roomTypes;
    static int[] roomOffsetX;
    static int[] roomOffsetY;
    public static Image backBuffer;
    private static Graphics bufferGraphics;
    private static int focusRow;
    private static int focusCol;
    static int cameraX;
    static int cameraY;
    private static byte transitionStep;
    private static int keyRepeat;

    // Per-frame tick of the word puzzle: cursor movement, letter selection,
    // word placement while the board is being built, and the intro pages.
    private static void updatePuzzle() {
        if (puzzleState == 1) {
            // The time left comes from the wall clock, while elapsedSeconds only advances once per
            // change of this value. For example, if drawPuzzle last showed 300 and the clock now
            // gives 299, one second is counted and the timer is flagged for redraw.
            int secondsLeft = 360 - (int) (System.currentTimeMillis() - puzzleStartTime) / 1000;
            if (shownSeconds != secondsLeft) {
                elapsedSeconds++;
                dirtyFlags |= 0x10;
            }

            // Any key release stops repeated cursor movement until another direction key is
            // pressed.
            if (keysReleased != 0) {
                direction = -1;
            }

            if ((keysPressed & 0x1010) != 0) {
                // Setting the repeat count to 2 lets the move below happen on this same tick. Each
                // move resets it to 0.
                keyRepeat = 2;
                direction = 8;
            }

            if ((keysPressed & 0x2040) != 0) {
                keyRepeat = 2;
                direction = 0;
            }

            if ((keysPressed & 0x404) != 0) {
                keyRepeat = 2;
                direction = 4;
            }

            if ((keysPressed & 0x900) != 0) {
                keyRepeat = 2;
                direction = 12;
            }

            if (direction == 8 && keyRepeat >= 2) {
                keyRepeat = 0;
                // Every move is clamped to columns and rows 0..13, so the cursor stays on the
                // board.
                cursorCol -= 1;
                if (cursorCol < 0) {
                    cursorCol = 0;
                }
            }

            if (direction == 0 && keyRepeat >= 2) {
                keyRepeat = 0;
                cursorCol += 1;
                if (cursorCol >= 14) {
                    cursorCol = 13;
                }
            }

            if (direction == 4 && keyRepeat >= 2) {
                keyRepeat = 0;
                cursorRow -= 1;
                if (cursorRow < 0) {
                    cursorRow = 0;
                }
            }

            if (direction == 12 && keyRepeat >= 2) {
                keyRepeat = 0;
                cursorRow += 1;
                if (cursorRow >= 14) {
                    cursorRow = 13;
                }
            }

            if (flashTimer > 0) {
                flashTimer -= 125;
                // When the blink ends, the typed text and the selected word are cleared together,
                // so the next select starts a fresh chain.
                if (flashTimer <= 0) {
                    typedText = "";
                    selectedWord = 255;
                }

                dirtyFlags |= 1;
            }

            if ((keysPressed & 0x4020) != 0) {
                dirtyFlags |= 1;
                int flags = grid[cursorRow * 14 + cursorCol] & 255;
                // Select toggles the selected bit. If it just turned off while at most one letter
                // was matched, the chain is dropped and only this cell is redrawn.
                flags ^= 1;
                grid[cursorRow * 14 + cursorCol] = grid[cursorRow * 14 + cursorCol] & ~0xff | flags & 255;
                if (matchedLetters <= 1 && (flags & 1) == 0) {
                    typedText = "";
                    matchedLetters = 0;
                    Sprite.begin(bufferGraphics);
                    drawCell(bufferGraphics, cursorRow, cursorCol);
                    Sprite.end();
                    return;
                }

                // Cells of a found word, and any cell pressed while a found word is still
                // blinking, are only toggled and redrawn and never join a chain.
                if ((flags & 2) != 0 || flashTimer > 0) {
                    Sprite.begin(bufferGraphics);
                    drawCell(bufferGraphics, cursorRow, cursorCol);
                    Sprite.end();
                    return;
                }

                int wordIndex = grid[cursorRow * 14 + cursorCol] >> 16 & 255;
                int letter = grid[cursorRow * 14 + cursorCol] >> 24 & 255;
                // Starting on a cell with no word, or on a different word than the last, begins a
                // new chain anchored at this cell.
                if (wordIndex == 255 || selectedWord != wordIndex) {
                    typedText = "";
                    matchedLetters = 0;
                    lastCol = cursorCol;
                    lastRow = cursorRow;
                }

                boolean clearOthers = true;
                if (wordIndex != 255 && ((flags & 4) != 0 || matchedLetters != 0)) {
                    int col = words[wordIndex] >> 8 & 255;
                    int row = words[wordIndex] & 255;
                    int dir = words[wordIndex] >> 16 & 255;
                    byte[] wordBytes = getBlobSegment(2, 0 + (words[wordIndex] >> 24 & 255 & 255));
                    // The pressed letter must contain every bit of the expected letter, and the
                    // cell must lie within one step of the previous cell in both axes. Direction
                    // is not checked here, because completion is decided below by walking the
                    // stored path.
                    if ((wordBytes[matchedLetters] & 255 & letter) == (wordBytes[matchedLetters] & 255)
                            && (lastCol - cursorCol > 0 ? lastCol - cursorCol : -(lastCol - cursorCol)) <= 1
                            && (lastRow - cursorRow > 0 ? lastRow - cursorRow : -(lastRow - cursorRow)) <= 1) {
                        lastCol = cursorCol;
                        lastRow = cursorRow;
                        if (matchedLetters != 0) {
                            clearOthers = false;
                        }

                        int selected = 0;
                        int cell;
                        // Counts selected cells from the word's start along its direction. The
                        // word is found only when every one of its cells is selected, whatever
                        // order they were pressed in.
                        while (selected < wordBytes.length && ((cell = grid[row * 14 + col] & 255) & 1) != 0) {
                            col += dirX[dir];
                            row += dirY[dir];
                            ++selected;
                        }

                        if (selected == wordBytes.length) {
                            dirtyFlags |= 0xa;
                            int wordId;
                            // Word ids below 10 are worth a flat 100 points; others give 10 per
                            // letter, so a 6-letter word with id 20 adds 60.
                            if ((wordId = words[wordIndex] >> 24 & 255) < 10) {
                                score += 100;
                            } else {
                                score += 10 * wordBytes.length;
                            }

                            int markCol = words[wordIndex] >> 8 & 255;
                            int markRow = words[wordIndex] & 255;
                            for (int n = 0; n < wordBytes.length; ++n) {
                                int marked = grid[markRow * 14 + markCol] & 255;
                                marked |= 2;
                                grid[markRow * 14 + markCol] = grid[markRow * 14 + markCol] & ~0xff | marked & 255;
                                Sprite.begin(bufferGraphics);
                                drawCell(bufferGraphics, markRow, markCol);
                                Sprite.end();
                                markCol += dirX[dir];
                                markRow += dirY[dir];
                            }

                            int w;
                            // Only the first wordCount slots must be found to finish. Each word is
                            // checked by the found bit on its first cell, which the loop above has
                            // just set for the current word.
                            for (w = 0; w < wordCount; ++w) {
                                int wordCol = words[w] >> 8 & 255;
                                int wordRow = words[w] & 255;
                                if ((grid[wordRow * 14 + wordCol] & 255 & 2) == 0) {
                                    break;
                                }
                            }

                            if (w == wordCount) {
                                if (secondsLeft > 0) {
                                    // Each second left adds 10 points, so finishing with 95
                                    // seconds left adds 950.
                                    score += secondsLeft * 10;
                                }

                                puzzleState = 2;
                                resetKeys();
                            }

                            flashTimer = 2000;
                        }

                        ++matchedLetters;
                    } else {
                        typedText = "";
                        wordIndex = 255;
                    }
                }

                if (clearOthers) {
                    int cursorFlags;
                    // When the chain restarts, a press on a cell that is not a word's first letter
                    // yields no selected word. All other selected cells are then deselected and
                    // redrawn.
                    if (((cursorFlags = grid[cursorRow * 14 + cursorCol] & 255) & 4) == 0) {
                        wordIndex = 255;
                    }

                    for (int row = 0; row < 14; ++row) {
                        for (int col = 0; col < 14; ++col) {
                            int cell;
                            if ((row != cursorRow || col != cursorCol) && ((cell = grid[row * 14 + col] & 255) & 1) != 0) {
                                grid[row * 14 + col] = grid[row * 14 + col] & ~0xff | cell & ~1 & 255;
                                Sprite.begin(bufferGraphics);
                                drawCell(bufferGraphics, row, col);
                                Sprite.end();
                            }
                        }
                    }
                }

                // Letter byte 1 marks an empty cell and is never appended. Any other byte is added
                // to the end of the encoded typed text.
                if (letter != 1) {
                    byte[] typed = Sprite.encode(typedText);
                    byte[] extended = new byte[typed.length + 1];

                    int i;
                    for (i = 0; i < typed.length; ++i) {
                        extended[i] = typed[i];
                    }

                    extended[typed.length] = (byte) letter;
                    typedText = Sprite.decode(extended);
                }

                Sprite.begin(bufferGraphics);
                drawCell(bufferGraphics, cursorRow, cursorCol);
                Sprite.end();
                selectedWord = wordIndex;
            }

            // The timeout follows the tick count and not the wall clock, so it fires once
            // elapsedSeconds reaches 360.
            if (360 - elapsedSeconds <= 0) {
                puzzleState = 4;
                setLayout(timeoutLayout, altLayout ? layoutAlt : layoutNormal);
                setMode(3);
            }

            if ((keysPressed & 0x408000) != 0) {
                setLayout(exitLayout, altLayout ? layoutAlt : layoutNormal);
                setMode(3);
            }
        }

        if (puzzleState == 2) {
            if ((keysPressed & 0x810000) != 0 || (keysPressed & 0x4020) != 0) {
                if (campaignMode) {
                    // In campaign mode, confirming moves to the next puzzle until the last one.
                    // After the last one, the finished flag is set and the screen is fully
                    // invalidated before the map is rendered.
                    if (puzzleIndex != puzzles.length - 1) {
                        ++puzzleIndex;
                        setupPuzzle();
                        return;
                    }

                    focusRow = -1;
                    focusCol = -1;
                    finished = true;
                    clearMessages();
                    int previousFlags = dirtyFlags;
                    dirtyFlags = -1;
                }

                renderMap();
            }
        }

        if (puzzleState == 5) {
            if ((keysPressed & 0x810000) != 0 || (keysPressed & 0x4020) != 0) {
                int more;
                if ((more = introLine + 4 < introLines[0] ? 1 : 0) == 0) {
                    puzzleState = 1;
                    beginPuzzle(true);
                } else {
                    introLine += 4;
                }
            }
        }

        if (puzzleState == 6) {
            // A layout that gave up on the previous tick is rebuilt from setupPuzzle before any
            // more words are placed.
            if (retryLayout) {
                setupPuzzle();
                retryLayout = false;
            }

            flashTimer -= 125;
            dirtyFlags |= 4;
            if (flashTimer < 0) {
                // The slot number is claimed before placement, so each pass through here fills the
                // next slot even when it ends in a retry.
                int wordSlot = placedWords++;
                int placed = 0;
                int attempts = 0;
                pickWord:
                while (true) {
                    if (++attempts > 30) {
                        retryLayout = true;
                        break;
                    }

                    boolean rejected = false;
                    choose: {
                        if (wordSlot < wordCount) {
                            // List words come from ids 0..66 and must be at most 13 letters long,
                            // so they fit a 14-cell row.
                            int wordId = randomInRange(0, 67);
                            int length;
                            if ((length = Sprite.decode(getBlobSegment(2, 0 + wordId)).length()) > 13) {
                                rejected = true;
                                break choose;
                            }

                            // Word w and word w - 3 share one line of the word list, left and
                            // right. Their combined length is capped at 19 so the two columns do
                            // not overlap.
                            if (wordSlot > 2 && Sprite.decode(getBlobSegment(2, 0 + (words[wordSlot - 3] >> 24 & 0xff & 0xff))).length() + length > 19) {
                                rejected = true;
                                break choose;
                            }

                            words[wordSlot] = words[wordSlot] & 0xffffff | (wordId & 0xff) << 24;
                        } else {
                            // Slots past wordCount get ids 0..15. They are placed on the board but
                            // are not drawn in the list or needed to finish.
                            words[wordSlot] = words[wordSlot] & 0xffffff | (randomInRange(0, 16) & 0xff) << 24;
                        }

                        // reject a word that is already on the board
                        int other = 0;
                        while (other < wordSlot) {
                            if ((words[other] >> 24 & 0xff) != (words[wordSlot] >> 24 & 0xff)) {
                                int otherId = words[other] >> 24 & 0xff;
                                int newId = words[wordSlot] >> 24 & 0xff;
                                // Two different ids are still treated as duplicates when their
                                // decoded texts are equal.
                                if ((Sprite.decode(getBlobSegment(2, 0 + (otherId & 0xff))).compareTo(Sprite.decode(getBlobSegment(2, 0 + (newId & 0xff)))) == 0 ? 1
                                        : 0) != 1) {
                                    other++;
                                    continue;
                                }
                            }

                            rejected = true;
                            break;
                        }
                    }

                    if (!rejected) {
                        int tries = 0;
                        int dir = randomStep();
                        int triesLeft = 20;
                        byte[] wordBytes = getBlobSegment(2, 0 + (words[wordSlot] >> 24 & 0xff & 0xff));
                        boolean fits;
                        int startCol;
                        int startRow;
                        // A start is tried up to 300 times, with a new direction after every 20
                        // misses. Every cell of the word must be on the board and still empty, so
                        // words never share cells, even where their letters agree.
                        do {
                            if (++tries > 300) {
                                retryLayout = true;
                                break pickWord;
                            }

                            fits = true;
                            startCol = randomInRange(0, 14);
                            startRow = randomInRange(0, 14);
                            int col = startCol;
                            int row = startRow;
                            for (int n = 0; n < wordBytes.length; n++) {
                                if (col < 0 || row < 0 || col >= 14 || row >= 14) {
                                    fits = false;
                                    break;
                                }

                                if ((grid[row * 14 + col] >> 24 & 0xff) != 1) {
                                    fits = false;
                                    break;
                                }

                                col += dirX[dir];
                                row += dirY[dir];
                            }

                            if (!fits && --triesLeft == 0) {
                                dir = randomStep();
                                triesLeft = 20;
                            }

                            if (fits && dir % 2 == 0) {
                                evenDirCount++;
                            }
                        } while (!fits);

                        // The start column, row and direction are saved before the loop below
                        // moves startCol and startRow along the word.
                        words[wordSlot] = words[wordSlot] & ~0xff00 | (startCol & 0xff) << 8;
                        words[wordSlot] = words[wordSlot] & ~0xff | startRow & 0xff;
                        words[wordSlot] = words[wordSlot] & ~0xff0000 | (dir & 0xff) << 16;
                        for (int n = 0; n < wordBytes.length; n++) {
                            grid[startRow * 14 + startCol] = grid[startRow * 14 + startCol] & 0xffffff | wordBytes[n] << 24;
                            grid[startRow * 14 + startCol] = grid[startRow * 14 + startCol] & ~0xff0000 | wordSlot << 16;
                            if (n == 0) {
                                // Only the first cell gets flag 4, which the play logic uses to
                                // accept a chain start.
                                grid[startRow * 14 + startCol] = grid[startRow * 14 + startCol] & ~0xff | 4;
                            }

                            startCol += dirX[dir];
                            startRow += dirY[dir];
                        }

                        break;
                    }
                }

                dirtyFlags |= 8;
                // Board building always stops at 10 placed words, whatever wordCount is. Campaign
                // mode shows the intro text once, wrapped by the font into introLines, before play
                // begins.
                if (placedWords == 10) {
                    if (campaignMode && !introShown) {
                        introText = getBlobSegment(2, 74);
                        Sprite.spacing = 4;
                        short[] lines;
                        introLines = new short[(lines = font.wrapText(introText, 200, 320)).length];
                        for (int n = 0; n < lines.length; n++) {
                            introLines[n] = lines[n];
                        }

                        introLine = 0;
                        puzzleState = 5;
                        introShown = true;
                    } else {
                        puzzleState = 1;
                    }

                    // fill the empty cells, alternating between the two filler sets
                    boolean pickFirstSet = true;
                    for (int col = 0; col < 14; col++) {
                        for (int row = 0; row < 14; row++) {
                            int letterBits;
                            // The board is filled column by column. An occupied cell whose letter
                            // contains all the bits of some fillerSetB entry makes the next empty
                            // cell draw from fillerSetA; any other occupied cell makes it draw
                            // from fillerSetB.
                            if ((letterBits = grid[row * 14 + col] >> 24 & 0xff) != 1) {
                                pickFirstSet = false;
                                for (int n = 0; n < fillerSetB.length; n++) {
                                    if ((letterBits & (fillerSetB[n] & 0xff)) == (fillerSetB[n] & 0xff)) {
                                        pickFirstSet = true;
                                    }
                                }
                            } else {
                                int fill;
                                if (pickFirstSet) {
                                    int index = randomInRange(0, fillerSetA.length);
                                    fill = fillerSetA[index] & 0xff;
                                    pickFirstSet = false;
                                } else {
                                    int index = randomInRange(0, fillerSetB.length);
                                    fill = fillerSetB[index] & 0xff;
                                    pickFirstSet = true;
                                }

                                grid[row * 14 + col] = grid[row * 14 + col] & 0xffffff | fill << 24;
                            }
                        }
                    }
                }

                // The next word is placed two ticks later: 200 drops to 75, then below zero.
                flashTimer = 200;
                return;
            }
        }
    }

    // Draws one board cell; while the board is being built it shows a random letter.
    private static void drawCell(Graphics g, int row, int col) {
        // Every cell is drawn with the board font, which becomes the current font for later text
        // as well.
        font = boardFont;
        g.setColor(-2955102);
        // Cells sit on a 15-pixel pitch from (15, 30), so column 13 starts at x = 210.
        int x = 15 + col * 15;
        int y = 30 + row * 15;
        g.fillRect(x, y, 13, 13);
        font.setStyle(1);

        // Found cells get a full 13-pixel box with an outline and take precedence over selected
        // cells, which get a smaller 12-pixel box.
        if ((grid[row * 14 + col] & 255 & 2) != 0) {
            g.setColor(-4930417);
            g.fillRect(x, y, 13, 13);
            g.setColor(-8025747);
            g.drawRect(x, y, 13, 13);
        } else if ((grid[row * 14 + col] & 255 & 1) != 0) {
            g.setColor(-14633472);
            g.fillRect(x, y, 12, 12);
            g.setColor(-2556160);
            g.drawRect(x, y, 12, 12);
        }

        // While the board is being built, the stored letters are hidden and a random character
        // from codes 65..91 is drawn instead.
        if (puzzleState == 6) {
            font.drawString(new StringBuffer().append("").append((char) randomInRange(65, 91)).toString(), x + 6, y + 6 + 1, 3);
            return;
        }

        byte[] letter;
        (letter = new byte[1])[0] = (byte) (grid[row * 14 + col] >> 24 & 255 & 255);
        font.drawBytes(letter, x + 6, y + 6 + 1, 3);
    }

    // Redraws the puzzle screen parts selected by the dirty flags.
    private static void drawPuzzle(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // A full clear happens only when the low 16 flag bits are all set, as with dirtyFlags =
        // -1.
        if ((dirtyFlags & 0xffff) == 65535) {
            graphics.setColor(-2613);
            graphics.fillRect(0, 0, 240, 320);
        }

        if ((dirtyFlags & 1) != 0) {
            graphics.setColor(-2955102);
            graphics.fillRect(15, 8, 134, 17);
            // After a found word the typed text blinks, on and off for 250 each. For example, 1750
            // % 500 = 250 is hidden and 1600 % 500 = 100 is shown.
            if (flashTimer <= 0 || flashTimer % 500 < 250) {
                font.drawString(new StringBuffer().append(typedText).append("_").toString(), 17, 16, 6);
            }
        }

        if ((dirtyFlags & 2) != 0) {
            graphics.setColor(-2613);
            graphics.fillRect(168, 0, 60, 29);
            byte[] scoreText = Sprite.encode(new StringBuffer().append(Sprite.decode(getBlobSegment(2, 70))).append("\n").append(score).toString());
            short[] lines = font.wrapText(scoreText, 240, 320);
            font.drawWrapped(scoreText, lines, 198, 16, 0, 10, 3);
        }

        if ((dirtyFlags & 4) != 0) {
            for (int row = 0; row < 14; row++) {
                for (int col = 0; col < 14; col++) {
                    drawCell(graphics, row, col);
                }
            }
        }

        if ((dirtyFlags & 0x10) != 0) {
            int secondsLeft;
            // Saving the current wall-clock value here is what lets updatePuzzle count exactly one
            // tick per changed second.
            shownSeconds = secondsLeft = 360 - (int) (System.currentTimeMillis() - puzzleStartTime) / 1000;
            // The clock shows 360 minus the tick count as minutes and zero-padded seconds; 65
            // remaining shows as 1:05.
            int remaining = 360 - elapsedSeconds;
            graphics.setColor(-7767475);
            graphics.fillRect(98, 239, 126, 14);
            graphics.setColor(-13028840);
            graphics.drawRect(98, 239, 126, 14);
            font.setStyle(0);
            font.drawBytes(getBlobSegment(2, 69), 15, 241, 20);
            font.drawString(new StringBuffer().append("").append(remaining / 60).append(":")
                    .append(remaining % 60 < 10 ? new StringBuffer().append("0").append(remaining % 60).toString()
                    : new StringBuffer().append("").append(remaining % 60).toString()).toString(), 161, 241, 17);
        }

        if ((dirtyFlags & 8) != 0) {
            graphics.setColor(-7426958);
            graphics.fillRect(15, 255, 210, 50);
            graphics.setColor(-11049673);
            graphics.drawRect(15, 255, 210, 50);
            for (int w = 0; w < wordCount; w++) {
                // A word counts as found when its first cell has flag 2.
                int found = (grid[(words[w] & 0xff) * 14 + (words[w] >> 8 & 0xff)] & 0xff & 2) != 0 ? 1 : 0;
                // Rows repeat every three words at y 264, 279 and 294. Slots 0-2 are left-aligned
                // at x 25, and later slots are right-aligned at x 215.
                int lineY = 255 + 12 * (w % 3 + 1) + 3 * (w % 3 - 1);
                int lineX = 25;
                int anchor = 6;
                if (w >= 3) {
                    lineX = 215;
                    anchor = 10;
                }

                font.drawBytes(getBlobSegment(2, words[w] >> 24 & 0xff), lineX, lineY, anchor);
                if (found != 0) {
                    graphics.setColor(0);
                    if (w >= 3) {
                        // Sprite.lastWidth holds the width of the text just drawn, so the
                        // strike-through runs leftward from the right anchor for right-column
                        // words.
                        graphics.drawLine(lineX - Sprite.lastWidth, lineY, lineX, lineY);
                    } else {
                        graphics.drawLine(lineX, lineY, lineX + Sprite.lastWidth, lineY);
                    }
                }
            }
        }

        // All flags are cleared after any draw, so every change must set its flag again before the
        // next draw.
        dirtyFlags = 0;
    }

    // Pages through the dialog text, then places the hero and starts the level.
    private static void beginLevel() {
        if ((keysPressed & 0x810000) != 0 || (keysPressed & 0x4020) != 0) {
            dirtyFlags = 1;
            // Dialog pages hold 15 lines each. With 31 lines, pages 0, 1 and 2 are shown before
            // the dialog step advances.
            if (pageIndex < (lineCount - 1) / 15) {
                ++pageIndex;
                return;
            }

            pageIndex = 0;
            // A dialog of type -1 needs one confirmed step to start the level; any other type
            // needs two.
            if (++dialogStep >= (dialogType == -1 ? 1 : 2)) {
                focusRow = -1;
                focusCol = -1;
                clearMessages();
                int previousFlags = dirtyFlags;
                dirtyFlags = -1;
                selection = -1;
                // Spawn entries are stored three shorts apart in the table for the room's type
                // (its low 5 bits). The first two shorts are offsets that the room's origin is
                // added to.
                int roomType = roomTypes[roomIndex] & 0x1f;
                short spawnX = spawnPoints[roomType][spawnIndex * 3];
                short spawnY = spawnPoints[roomType][spawnIndex * 3 + 1];
                int x = spawnX + roomOffsetX[roomIndex];
                int y = spawnY + roomOffsetY[roomIndex];
                hero.animFrame = 0;
                hero.reset();
                if (!continuing) {
                    hero.setAction(2, null);
                }

                // Positions are kept in 8-bit fixed point, so a pixel coordinate is shifted left
                // by 8.
                hero.posX = x << 8;
                hero.posY = y << 8;
                hero.anim[0] = hero.anim[1];
                hero.state = 2;
                levelStarted = true;
                resetLevelState();
                resetKeys();
                // The camera is set 120 pixels left of and 138 pixels above the hero, written as
                // 30720 and 35328 in the same fixed point.
                cameraX = hero.posX - 30720;
                cameraY = hero.posY - 35328;
                setCamera(cameraX, cameraY);
                transitionStep = 0;
                zone = nextZone;
                // The target zone is applied only now, and its value is copied into the hero's
                // property 13.
                hero.props[13] = zoneValues[zone];
                if (zone == 0) {
                    for (int i = 0; i < 3; ++i) {
                        // In zone 0 the up to three queued units with positive ids are queued
                        // again; any other zone empties the queue.
                        if (queuedUnits[i] > 0) {
                            queueUnit(queuedUnits[i]);
                        }
                    }
                } else {
                    clearQueue();
                }

                hero.props[3] = 1;
                dirtyFlags = -1;
                if (zone == 1) {
                    Object unused = null;
                    for (int list = 0; list < 5; ++list) {
                        Actor next;
                        // The next link is read before freeing, so walking the list keeps working
                        // when freeUnit detaches the actor. The condition below always holds, so
                        // every actor in all five lists is freed.
                        for (Actor actor = actorLists[list]; actor != null; actor = next) {
                            next = actor.next;
                            int state = actor.state;
                            if (0 == 0) {
                                freeUnit(list, actor);
                            }
                        }
                    }
                }

                renderMap();
                altLayout = false;
                // With option values 1 or 3, three extra update() calls run right after the map is
                // rendered.
                if (options[0] == 1 || options[0] == 3) {
                    for (int i = 0; i < 3; ++i) {
                        update();
                    }
                }
            }
        }
    }
}
