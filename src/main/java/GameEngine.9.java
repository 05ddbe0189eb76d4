/*
 * Runs a word-search puzzle on a 14 by 14 letter grid, and also the step that returns from a pause
 * screen to an actor-based level. updateState is the per-tick logic. In mode 6 it places words one
 * at a time and then fills the rest of the grid with letters. Mode 5 pages a wrapped message, mode
 * 1 handles the cursor, touches and letter selection against the placed words, and mode 2 waits
 * for a key once every word is found. It asks for repaints by setting bits in dirtyFlags, which
 * drawScreen paints and then clears, while drawCell repaints single cells at once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one board, one word table and one set of timers at a time;
 * apart from the drawCell calls made inside updateState, painting waits until drawScreen next
 * runs.
 */
public final class GameEngine extends Canvas
    implements IndexTable, Runnable {

    private static int scratch[];
    private static boolean started = false;
    /**
     * Key bit mask; updateState reads pairs such as 0x1010 as left, 0x2040 as right, 0x404 as up,
     * 0x900 as down and 0x4020 as select.
     */
    private static int flags;
    private static int pressedKey;
    private static int actionFlags;
    private static Rect currentScreen = null;
    /**
     * Pointer position in screen pixels; updateState maps it onto the grid, whose cells are 15
     * pixels apart starting at x 15 and y 30.
     */
    private static int touchX;
    private static int touchY;
    private static boolean debugMode = false;
    private static boolean blocked2;
    static boolean dirty;
    static int actionCounter2;
    public static boolean debugDraw = false;
    private static boolean dirty2 = false;
    private static boolean ready = false;
    private static boolean hintsEnabled = true;
    private static boolean paused2 = false;
    private static boolean backRequested = false;
    private static boolean exitRequested = false;
    private static boolean closing = false;
    private static int speed = 1;
    private static int actionCode = -1;
    private static int[] arcStartX =
    {
        -36, -33, -25, -13, -17, -24, -30, -36, -42, -38, 
        -30, -21, -16, -26, -33, -38
    };
    private static int[] angleOffsets =
    {
        -4, -10, -7, -23, -23, -18, -13, -9, -4, -6, 
        -11, -15, -17, -9, -6, -6
    };
    /**
     * Despite the names, prevRow keeps the previous cursorCol and prevCol the previous cursorRow,
     * so a touch on the cell already under the cursor can be spotted.
     */
    private static int prevRow;
    private static int prevCol;
    private static boolean moved = false;
    private static Image image;
    /**
     * Column and row step for each direction code; placing and checking a word both walk it by
     * adding dirX2[d] and dirY2[d] once per letter.
     */
    private static int[] dirX2;
    private static int[] dirY2;
    private static boolean needsReload;
    /**
     * Letter codes written into free cells after placement; the fill alternates between pieceSetA
     * and helpBytes.
     */
    private static byte[] pieceSetA;
    private static byte[] helpBytes;
    // 14x14 cells: low byte state bits, bits 16-23 word index, bits 24-31 letter
    private static int[] board;
    private static int cursorRow;
    private static int cursorCol;
    /**
     * Word index of the last selected cell, or 255 when no word is in progress.
     */
    private static int lastCell;
    private static byte bufferFlags;
    // per word: bits 0-7 row, 8-15 column, 16-23 direction, 24-31 string index
    private static int[] colorCache;
    private static int wordCount;
    /**
     * Score; drawScreen shows it next to string 70 when bit 2 of dirtyFlags is set.
     */
    private static int frameCounter4;
    private static byte dirCode;
    /**
     * Wall-clock start of the 360-second round; angle holds the remaining seconds last drawn and
     * elapsedSec counts the seconds used.
     */
    private static long startTime2;
    private static int angle;
    private static int elapsedSec;
    /**
     * Puzzle mode as used by updateState: 1 playing, 2 all words found, 4 time ran out, 5 paging a
     * message, 6 building the board.
     */
    private static int exitCode;
    /**
     * Letters picked in the current attempt, shown with a trailing underscore in the status box.
     */
    private static String statusText;
    /**
     * Number of letters of the current word matched so far, which is also the index of the next
     * letter expected.
     */
    private static int highlightIndex;
    /**
     * Last accepted cell, with startRow holding its column and startCol its row; the next letter
     * must lie within one cell of it on both axes.
     */
    private static int startRow;
    private static int startCol;
    /**
     * Countdown in milliseconds, lowered by 125 on each updateState call; it paces word placement
     * while building and the pause after a word is found.
     */
    private static int delayCounter;
    private static boolean loaded;
    private static boolean multiPage;
    private static int levelIndex;
    private static int[] levelIndexes;
    /**
     * Number of words placed so far while building; the board is complete when it reaches 10.
     */
    private static int pressCount;
    private static String levelName;
    /**
     * moveTimer counts confirm presses in updateMove before it goes on, up to (moveLimit - 1) /
     * 15.
     */
    private static int moveTimer;
    private static int moveLimit;
    private static int animPhase;
    private static int animLimit;
    private static int overrideTicks;
    private static int[] animDefeat;
    private static int[] animWin;
    private static int[] animNormalA;
    private static int[] animNormalB;
    static boolean compactLayout;
    private static SpriteSheet font;
    private static short[][] layerTwo;
    static Actor player;
    private static byte keyLeft;
    private static byte keyRight;
    static byte difficulty;
    private static byte lastSlot;
    static byte[] animData2;
    static boolean canLand;
    static boolean actionActive;
    static String message;
    private static short[] chargeLimits2;
    private static SpriteSheet boardFont;
    /**
     * Repaint request bits read by drawScreen: 1 status box, 2 score, 4 whole grid, 8 word list,
     * 0x10 timer; -1 also clears the whole background.
     */
    public static int dirtyFlags;
    private static byte[] bits;
    private static int messageTimer3;
    private static final byte[] startModes;
    static Actor[] spriteLists;
    static byte[] animMap;
    static int tileOffsetX[];
    static int tileOffsetY[];
    private static Graphics drawGraphics;
    private static int lastCellX;
    private static int lastCellY;
    static int camGoalX;
    static int camGoalY;
    private static byte cameraState;
    private static int lastAction2;

    /**
     * Runs one tick of the puzzle, branching on exitCode; the mode blocks are tested in turn
     * within one call, so a mode set by the building block at the end only takes effect on the
     * next call.
     */
    private static void updateState() {
        // Events 10 and 11 become backRequested and exitRequested, which the mode 2 and mode 1
        // blocks below consume; currentScreen is dropped in both cases.
        actionCode = peekEvent();
        if(actionCode == 10) {
            backRequested = true;
            currentScreen = null;
        } else
        if(actionCode == 11) {
            exitRequested = true;
            currentScreen = null;
        }
        if(exitCode == 1)
        {
            // A touch counts only inside the grid and not on the 3-pixel gap after each 13-pixel
            // cell; e.g. touchX 47 and touchY 64 leave remainders 2 and 4, giving column 47/15-1 =
            // 2 and row 64/15-2 = 2.
            if(touchX >= 15 && touchX <= 222 && touchY >= 30 && touchY <= 237 && !blocked2 && touchX % 15 <= 12 && touchY % 15 <= 12)
            {
                prevRow = cursorCol;
                prevCol = cursorRow;
                cursorCol = touchX / 15 - 1;
                cursorRow = touchY / 15 - 2;
                moved = true;
            }
            // A touch on the cell the cursor already held sets bit 0x20 in actionFlags, and
            // clearing moved reports it only once.
            if(prevRow == cursorCol && prevCol == cursorRow && moved)
            {
                System.out.println("Heloo hrw ");
                actionFlags |= 0x20;
                moved = false;
            }
            // Remaining seconds by the clock; the cast applies before the division, so the elapsed
            // milliseconds are truncated to int first.
            int i = 360 - (int)(System.currentTimeMillis() - startTime2) / 1000;
            // elapsedSec goes up once whenever this value differs from angle, which drawScreen
            // resyncs on each timer repaint requested here, so it tracks seconds as long as
            // repaints keep up.
            if(angle != i)
            {
                elapsedSec++;
                dirtyFlags |= 0x10;
            }
            // Any key press clears the direction and the bit tests below set it again; when
            // several direction bits are set, the last test, down, wins.
            if(pressedKey != 0)
                dirCode = -1;
            if((flags & 0x1010) != 0)
            {
                lastAction2 = 2;
                dirCode = 8;
            }
            if((flags & 0x2040) != 0)
            {
                lastAction2 = 2;
                dirCode = 0;
            }
            if((flags & 0x404) != 0)
            {
                lastAction2 = 2;
                dirCode = 4;
            }
            if((flags & 0x900) != 0)
            {
                lastAction2 = 2;
                dirCode = 12;
            }
            // A step happens only in a call where a direction bit set lastAction2 to 2, and
            // zeroing it afterwards stops a dirCode left from an earlier call from moving the
            // cursor again; each step is clamped to 0..13.
            if(dirCode == 8 && lastAction2 >= 2)
            {
                lastAction2 = 0;
                cursorCol--;
                if(cursorCol < 0)
                    cursorCol = 0;
            }
            if(dirCode == 0 && lastAction2 >= 2)
            {
                lastAction2 = 0;
                cursorCol++;
                if(cursorCol >= 14)
                    cursorCol = 13;
            }
            if(dirCode == 4 && lastAction2 >= 2)
            {
                lastAction2 = 0;
                cursorRow--;
                if(cursorRow < 0)
                    cursorRow = 0;
            }
            if(dirCode == 12 && lastAction2 >= 2)
            {
                lastAction2 = 0;
                cursorRow++;
                if(cursorRow >= 14)
                    cursorRow = 13;
            }
            // When the countdown runs out, the typed letters and the word in progress are dropped;
            // the status box is repainted on every tick meanwhile so its blink can change.
            if(delayCounter > 0)
            {
                delayCounter -= 125;
                if(delayCounter <= 0)
                {
                    statusText = "";
                    lastCell = 255;
                }
                dirtyFlags |= 1;
            }
            // Select toggles bit 1 of the cursor cell; j is the new low byte of that cell.
            if((flags & 0x4020) != 0)
            {
                dirtyFlags |= 1;
                int j = (board[cursorRow * 14 + cursorCol] & 0xff) ^ 1;
                board[cursorRow * 14 + cursorCol] = board[cursorRow * 14 + cursorCol] & 0xffffff00 | j & 0xff;
                // Deselecting with at most one letter matched just resets the attempt and returns,
                // which skips the time-out and exit checks for this tick.
                if(highlightIndex <= 1 && (j & 1) == 0)
                {
                    statusText = "";
                    highlightIndex = 0;
                    SpriteSheet.setGraphics(drawGraphics);
                    drawCell(drawGraphics, cursorRow, cursorCol);
                    SpriteSheet.restoreGraphics();
                    return;
                }
                // Cells of found words (bit 2) and selections during the pause after a found word
                // are only repainted, with no matching, and also return early.
                if((j & 2) != 0 || delayCounter > 0)
                {
                    SpriteSheet.setGraphics(drawGraphics);
                    drawCell(drawGraphics, cursorRow, cursorCol);
                    SpriteSheet.restoreGraphics();
                    return;
                }
                // k is the cell's word index (255 for filler) and l its letter code.
                int k = board[cursorRow * 14 + cursorCol] >> 16 & 0xff;
                int l = board[cursorRow * 14 + cursorCol] >> 24 & 0xff;
                // Selecting a filler cell or a cell of another word restarts the attempt from this
                // cell.
                if(k == 255 || lastCell != k)
                {
                    statusText = "";
                    highlightIndex = 0;
                    startRow = cursorCol;
                    startCol = cursorRow;
                }
                boolean flag = true;
                // Matching goes on only from a word's first cell (bit 4) or from an attempt
                // already under way.
                if(k != 255 && ((j & 4) != 0 || highlightIndex != 0))
                {
                    int i1 = colorCache[k] >> 8 & 0xff;
                    int j1 = colorCache[k] & 0xff;
                    int k1 = colorCache[k] >> 16 & 0xff;
                    int l1 = colorCache[k] >> 24 & 0xff;
                    String s = getStringAt(2, 0 + (l1 & 0xff));
                    // The letter must be the one the word expects next, and the cell must touch
                    // the last accepted one, diagonals included; e.g. a last cell at column 3, row
                    // 5 accepts any cell in columns 2..4 and rows 4..6.
                    if((s.charAt(highlightIndex) & 0xff) == 65 + l && (startRow - cursorCol > 0 ? startRow - cursorCol : -(startRow - cursorCol)) <= 1 && (startCol - cursorRow > 0 ? startCol - cursorRow : -(startCol - cursorRow)) <= 1)
                    {
                        startRow = cursorCol;
                        startCol = cursorRow;
                        if(highlightIndex != 0)
                            flag = false;
                        // Walks the word from its first cell in its direction; the word counts as
                        // found only when every one of its cells is selected.
                        int i2 = 0;
                        for(; i2 < s.length(); i2++)
                        {
                            int j2 = board[j1 * 14 + i1] & 0xff;
                            if((j2 & 1) == 0)
                                break;
                            i1 += dirX2[k1];
                            j1 += dirY2[k1];
                        }

                        // 0xa repaints the score and the word list. Words with a string index
                        // below 10 score 100 and others 10 per letter, so a 6-letter word at index
                        // 12 gives 60.
                        if(i2 == s.length())
                        {
                            dirtyFlags |= 0xa;
                            int k2 = colorCache[k] >> 24 & 0xff;
                            if(k2 < 10)
                                frameCounter4 += 100;
                            else
                                frameCounter4 += 10 * s.length();
                            i1 = colorCache[k] >> 8 & 0xff;
                            j1 = colorCache[k] & 0xff;
                            // Marks every cell of the word as found (bit 2) and repaints each one
                            // at once.
                            for(int l2 = 0; l2 < s.length(); l2++)
                            {
                                int i3 = board[j1 * 14 + i1] & 0xff;
                                i3 |= 2;
                                board[j1 * 14 + i1] = board[j1 * 14 + i1] & 0xffffff00 | i3 & 0xff;
                                SpriteSheet.setGraphics(drawGraphics);
                                drawCell(drawGraphics, j1, i1);
                                SpriteSheet.restoreGraphics();
                                i1 += dirX2[k1];
                                j1 += dirY2[k1];
                            }

                            // The puzzle is solved when the first cell of every word has bit 2;
                            // each remaining second by the clock then adds 10, e.g. 42 seconds
                            // left add 420, and mode 2 begins.
                            int j3;
                            for(j3 = 0; j3 < wordCount; j3++)
                            {
                                int l3 = colorCache[j3] >> 8 & 0xff;
                                int j4 = colorCache[j3] & 0xff;
                                if((board[j4 * 14 + l3] & 0xff & 2) == 0)
                                    break;
                            }

                            if(j3 == wordCount)
                            {
                                if(i > 0)
                                    frameCounter4 += i * 10;
                                exitCode = 2;
                                clearKeyState();
                            }
                            // 2000 ms at 125 per tick keeps the found-word pause, and the status
                            // blink, going for 16 ticks.
                            delayCounter = 2000;
                        }
                        highlightIndex++;
                    } else
                    {
                        // A wrong letter or a cell too far away ends the attempt; k = 255 makes
                        // lastCell forget the word.
                        statusText = "";
                        k = 255;
                    }
                }
                // Unless a match past the first letter is going on, every other selected cell is
                // deselected and repainted, so a new attempt starts with only the cursor cell
                // selected.
                if(flag)
                {
                    // A cell that is not a word's first cell cannot start a word, so lastCell is
                    // set to none.
                    if((board[cursorRow * 14 + cursorCol] & 0xff & 4) == 0)
                        k = 255;
                    for(int k3 = 0; k3 < 14; k3++)
                    {
                        for(int i4 = 0; i4 < 14; i4++)
                        {
                            if(k3 == cursorRow && i4 == cursorCol)
                                continue;
                            int k4 = board[k3 * 14 + i4] & 0xff;
                            if((k4 & 1) == 0)
                                continue;
                            k4 &= 0xfffffffe;
                            board[k3 * 14 + i4] = board[k3 * 14 + i4] & 0xffffff00 | k4 & 0xff;
                            SpriteSheet.setGraphics(drawGraphics);
                            drawCell(drawGraphics, k3, i4);
                            SpriteSheet.restoreGraphics();
                        }

                    }

                }
                // Letter code 1 is never appended; other codes are added to statusText by
                // appending one raw byte and converting back to a string.
                if(l != 1)
                {
                    byte abyte0[] = SpriteSheet.toBytes(statusText);
                    byte abyte1[] = new byte[abyte0.length + 1];
                    int l4 = 0;
                    for(; l4 < abyte0.length; l4++)
                        abyte1[l4] = abyte0[l4];

                    abyte1[abyte0.length] = (byte)l;
                    statusText = SpriteSheet.toLatin1String(abyte1);
                }
                SpriteSheet.setGraphics(drawGraphics);
                drawCell(drawGraphics, cursorRow, cursorCol);
                SpriteSheet.restoreGraphics();
                lastCell = k;
            }
            // When all 360 seconds are used, the round ends in mode 4 with the animDefeat menu.
            if(360 - elapsedSec <= 0)
            {
                exitCode = 4;
                startMenu(animDefeat, compactLayout ? animNormalB : animNormalA);
                setMode(3);
            }
            // Keys in 0x408000 or an exit request open the menu with animWin instead.
            if((flags & 0x408000) != 0 || exitRequested)
            {
                exitRequested = false;
                startMenu(animWin, compactLayout ? animNormalB : animNormalA);
                setMode(3);
            }
        }
        // In mode 2 a confirm, select or back moves on to the next level while multiPage has one
        // left; after the last level the view is rebuilt with a full repaint before popState.
        if(exitCode == 2 && ((flags & 0x810000) != 0 || (flags & 0x4020) != 0 || backRequested))
        {
            backRequested = false;
            if(multiPage)
            {
                if(levelIndex != levelIndexes.length - 1)
                {
                    levelIndex++;
                    resetGame2();
                    return;
                }
                lastCellX = -1;
                lastCellY = -1;
                debugDraw = true;
                updateView();
                int j = dirtyFlags;
                // dirtyFlags -1 makes the next drawScreen clear the whole background and redraw
                // every part.
                dirtyFlags = -1;
            }
            popState();
        }
        // Each confirm moves the wrapped message on by 4 until that would reach chargeLimits2[0];
        // then play starts in mode 1 and syncSaveData(true) runs.
        if(exitCode == 5 && ((flags & 0x810000) != 0 || (flags & 0x4020) != 0))
            if(messageTimer3 + 4 < chargeLimits2[0])
            {
                messageTimer3 += 4;
            } else
            {
                exitCode = 1;
                syncSaveData(true);
            }
        // Building mode repaints the whole grid every tick, and because drawCell shows random
        // letters in this mode, the grid flickers while words are placed.
        if(exitCode == 6)
        {
            // A build that failed on an earlier tick is restarted here through resetGame2 before
            // anything else happens.
            if(needsReload)
            {
                resetGame2();
                needsReload = false;
            }
            delayCounter -= 125;
            dirtyFlags |= 4;
            if(delayCounter < 0)
            {
                // j5 is the slot being filled; the labelled loop retries up to 30 times, after
                // which the board is rebuilt on the next tick.
                int j5 = pressCount++;
                int j7 = 0;
                boolean flag = true;
label0:
                while(flag) 
                {
                    if(++j7 > 30)
                    {
                        needsReload = true;
                        flag = false;
                    } else
                    {
                        flag = false;
                        // Slots below wordCount take a string index from randomRange(0, 67),
                        // keeping only strings of 13 letters or fewer.
                        if(j5 < wordCount)
                        {
                            int i6 = randomRange(0, 67);
                            int j6 = getStringAt(2, 0 + i6).length();
                            if(j6 > 13)
                            {
                                flag = true;
                                continue;
                            }
                            // Slot j5 shares a row of the word list with slot j5 - 3, since
                            // drawScreen places slot l by l % 3, so their combined length is kept
                            // at 19 or less.
                            if(j5 > 2)
                            {
                                int l6 = colorCache[j5 - 3] >> 24 & 0xff;
                                if(getStringAt(2, 0 + (l6 & 0xff)).length() + j6 > 19)
                                {
                                    flag = true;
                                    continue;
                                }
                            }
                            colorCache[j5] = colorCache[j5] & 0xffffff | (i6 & 0xff) << 24;
                        } else
                        {
                            // Slots at or past wordCount take an index from randomRange(0, 16).
                            int j6 = randomRange(0, 16);
                            colorCache[j5] = colorCache[j5] & 0xffffff | (j6 & 0xff) << 24;
                        }
                        // A string equal to an earlier slot's, whether by index or by
                        // SpriteSheet.identityString, forces a retry that counts toward the 30.
                        for(int k6 = 0; k6 < j5; k6++)
                        {
                            if((colorCache[k6] >> 24 & 0xff) != (colorCache[j5] >> 24 & 0xff))
                            {
                                int j3 = colorCache[k6] >> 24 & 0xff;
                                int i4 = colorCache[j5] >> 24 & 0xff;
                                if(SpriteSheet.identityString(getStringAt(2, 0 + (j3 & 0xff))).compareTo(SpriteSheet.identityString(getStringAt(2, 0 + (i4 & 0xff)))) != 0)
                                    continue;
                            }
                            flag = true;
                            break;
                        }

                        // Placement takes a direction from pickRandomStep and tries random start
                        // cells, changing direction after 20 misses and giving up after 300, which
                        // schedules a rebuild.
                        if(!flag)
                        {
                            int k6 = 0;
                            int l7 = pickRandomStep();
                            int k5 = 20;
                            String s1 = getStringAt(2, 0 + (colorCache[j5] >> 24 & 0xff & 0xff));
                            int k4;
                            int i5;
                            do
                            {
                                if(++k6 > 300)
                                {
                                    needsReload = true;
                                    break label0;
                                }
                                flag = true;
                                k4 = randomRange(0, 14);
                                i5 = randomRange(0, 14);
                                int j1 = k4;
                                int k3 = i5;
                                // Every cell along the word must be on the grid and still hold
                                // letter code 1, the free mark, so placed words never share cells.
                                for(int l3 = 0; l3 < s1.length(); l3++)
                                {
                                    if(j1 < 0 || k3 < 0 || j1 >= 14 || k3 >= 14)
                                        flag = false;
                                    else
                                    if((board[k3 * 14 + j1] >> 24 & 0xff) != 1)
                                        flag = false;
                                    else
                                    {
                                        j1 += dirX2[l7];
                                        k3 += dirY2[l7];
                                    }
                                }

                                if(!flag)
                                {
                                    k5--;
                                    if(k5 == 0)
                                    {
                                        l7 = pickRandomStep();
                                        k5 = 20;
                                    }
                                }
                                // bufferFlags counts placements whose direction code is even.
                                if(flag)
                                    if(l7 % 2 == 0)
                                        bufferFlags++;
                            } while(!flag);
                            // Records the start column, start row and direction in the word's
                            // colorCache entry.
                            colorCache[j5] = colorCache[j5] & 0xffff00ff | (k4 & 0xff) << 8;
                            colorCache[j5] = colorCache[j5] & 0xffffff00 | i5 & 0xff;
                            colorCache[j5] = colorCache[j5] & 0xff00ffff | (l7 & 0xff) << 16;
                            // Writes each letter as its offset from 'A' together with the word
                            // index; the first cell's low byte becomes exactly 4, marking the
                            // start and clearing its other state bits.
                            for(int i7 = 0; i7 < s1.length(); i7++)
                            {
                                board[i5 * 14 + k4] = board[i5 * 14 + k4] & 0xffffff | (s1.charAt(i7) - 65) << 24;
                                board[i5 * 14 + k4] = board[i5 * 14 + k4] & 0xff00ffff | j5 << 16;
                                if(i7 == 0)
                                {
                                    board[i5 * 14 + k4] = board[i5 * 14 + k4] & 0xffffff00 | 4;
                                }
                                k4 += dirX2[l7];
                                i5 += dirY2[l7];
                            }

                            // Only one word is placed each time the countdown expires.
                            break;
                        }
                    }
                }
                dirtyFlags |= 8;
                // After exactly 10 placements, a multi-page game shows string 74 once, wrapped to
                // 200 by 298 pixels, in mode 5; otherwise play starts at once.
                if(pressCount == 10)
                {
                    if(multiPage && !loaded)
                    {
                        levelName = getStringAt(2, 74);
                        SpriteSheet.tabStop = 4;
                        short aword0[] = font.wrapText(levelName, 200, 298);
                        chargeLimits2 = new short[aword0.length];
                        for(int i1 = 0; i1 < aword0.length; i1++)
                            chargeLimits2[i1] = aword0[i1];

                        messageTimer3 = 0;
                        exitCode = 5;
                        loaded = true;
                    } else
                    {
                        exitCode = 1;
                    }
                    // Free cells are filled column by column, switching between pieceSetA and
                    // helpBytes; flag2 carries across columns and is also set by a placed letter
                    // whose code contains all the bits of some helpBytes entry.
                    boolean flag2 = true;
                    for(int j1 = 0; j1 < 14; j1++)
                    {
                        int l2 = 0;
                        for(; l2 < 14; l2++)
                        {
                            int k5 = board[l2 * 14 + j1] >> 24 & 0xff;
                            if(k5 != 1)
                            {
                                flag2 = false;
                                for(int l5 = 0; l5 < helpBytes.length; l5++)
                                    if((k5 & (helpBytes[l5] & 0xff)) == (helpBytes[l5] & 0xff))
                                        flag2 = true;

                            } else
                            {
                                if(flag2)
                                {
                                    int i6 = randomRange(0, pieceSetA.length);
                                    k5 = pieceSetA[i6] & 0xff;
                                    flag2 = false;
                                } else
                                {
                                    int k6 = randomRange(0, helpBytes.length);
                                    k5 = helpBytes[k6] & 0xff;
                                    flag2 = true;
                                }
                                board[l2 * 14 + j1] = board[l2 * 14 + j1] & 0xffffff | k5 << 24;
                            }
                        }

                    }

                }
                // 200 ms lasts two ticks (75, then -50), so one word appears every second tick.
                delayCounter = 200;
            }
        }
    }

    /**
     * Paints the grid cell at row i, column j, at x 15 + 15j and y 30 + 15i, the same mapping the
     * touch code inverts; e.g. row 2, column 3 sits at (60, 60). It also switches the shared font
     * to boardFont, which drawScreen then uses.
     */
    private static void drawCell(Graphics graphics, int i, int j) {
        font = boardFont;
        graphics.setColor(-2955102);
        int k = 15 + j * 15;
        int l = 30 + i * 15;
        graphics.fillRect(k, l, 13, 13);
        font.setPalette(1);
        // Found cells get a 13-pixel fill with a border and selected cells a 12-pixel fill with a
        // border; found takes priority.
        if((board[i * 14 + j] & 0xff & 2) != 0)
        {
            graphics.setColor(-4930417);
            graphics.fillRect(k, l, 13, 13);
            graphics.setColor(-8025747);
            graphics.drawRect(k, l, 13, 13);
        } else
        if((board[i * 14 + j] & 0xff & 1) != 0)
        {
            graphics.setColor(-14633472);
            graphics.fillRect(k, l, 12, 12);
            graphics.setColor(-2556160);
            graphics.drawRect(k, l, 12, 12);
        }
        // While building, a random letter is drawn in place of the cell's own, centred about 6
        // pixels in.
        if(exitCode == 6)
            font.drawText("" + (char)randomRange(65, 91), k + 6, l + 6 + 1, 3);
        else
        {
            // Otherwise the stored letter code goes to drawBytes as a single byte.
            byte abyte0[] = new byte[1];
            abyte0[0] = (byte)(board[i * 14 + j] >> 24 & 0xff & 0xff);
            font.drawBytes(abyte0, k + 6, l + 6 + 1, 3);
        }
    }

    /**
     * Repaints only the parts asked for in dirtyFlags and clears every request at the end, so each
     * request paints once.
     */
    private static void drawScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 298);
        // dirtyFlags -1 has all 16 low bits set, which first clears the whole 240 by 298 area.
        if((dirtyFlags & 0xffff) == 65535)
        {
            graphics.setColor(-2613);
            graphics.fillRect(0, 0, 240, 298);
        }
        if((dirtyFlags & 1) != 0)
        {
            graphics.setColor(-2955102);
            graphics.fillRect(15, 8, 134, 17);
            // After a found word the status text blinks: with the countdown falling by 125 per
            // tick, it is hidden while delayCounter % 500 is 250 or more, e.g. hidden at 1875 and
            // 1750, shown at 1625 and 1500.
            if(delayCounter <= 0 || delayCounter % 500 < 250)
                font.drawText(statusText + "_", 17, 16, 6);
        }
        if((dirtyFlags & 2) != 0)
        {
            String s;
            // If two text lines fit in 29 pixels, the label and score go on separate lines;
            // otherwise they share one line centred on y 16.
            if(29 >= font.getLineHeight() << 1)
            {
                graphics.setColor(-2613);
                graphics.fillRect(138, 0, 60, 29);
                s = "\n";
            } else
            {
                s = " ";
                graphics.setColor(-2613);
                graphics.fillRect(138, 16 - font.getLineHeight() / 2, 60, 29);
            }
            String s1 = getStringAt(2, 70) + s + frameCounter4;
            short aword0[] = font.wrapText(s1, 240, 298);
            font.drawWrappedText(s1, aword0, 168, 16, 0, 10, 3);
        }
        if((dirtyFlags & 4) != 0)
        {
            for(int i = 0; i < 14; i++)
            {
                for(int j = 0; j < 14; j++)
                    drawCell(graphics, i, j);

            }

        }
        // Also resyncs angle to the clock, so updateState counts the next second from here.
        if((dirtyFlags & 0x10) != 0)
        {
            angle = 360 - (int)(System.currentTimeMillis() - startTime2) / 1000;
            int k = 360 - elapsedSec;
            graphics.setColor(-7767475);
            graphics.fillRect(192, 8, 30, 17);
            graphics.setColor(-13028840);
            graphics.drawRect(192, 8, 30, 17);
            font.setPalette(0);
            font.drawText(getStringAt(2, 69), -250, 11, 20);
            // Remaining time as minutes and zero-padded seconds, e.g. 65 gives "1:05".
            font.drawText(k / 60 + ":" + (k % 60 < 10 ? "0" + k % 60 : "" + k % 60), 207, 11, 17);
        }
        if((dirtyFlags & 8) != 0)
        {
            graphics.setColor(-7426958);
            graphics.fillRect(15, 240, 210, 40);
            graphics.setColor(-11049673);
            graphics.drawRect(15, 240, 210, 40);
            // Word slots 0-2 are left-aligned at x 25 and slots from 3 on right-aligned at x 215,
            // on rows 247, 260 and 273 for l % 3 of 0, 1 and 2.
            for(int l = 0; l < wordCount; l++)
            {
                // A word counts as found when its first cell has bit 2; it then gets a line
                // SpriteSheet.textWidth long through it, drawn leftward for the right column.
                boolean flag = (board[(colorCache[l] & 0xff) * 14 + (colorCache[l] >> 8 & 0xff)] & 0xff & 2) != 0;
                int i1 = 240 + 10 * (l % 3 + 1) + 3 * (l % 3 - 1);
                int j1 = 25;
                int k1 = 6;
                if(l >= 3)
                {
                    j1 = 215;
                    k1 = 10;
                }
                font.drawText(getStringAt(2, colorCache[l] >> 24 & 0xff), j1, i1, k1);
                if(flag)
                {
                    graphics.setColor(0);
                    if(l >= 3)
                        graphics.drawLine(j1 - SpriteSheet.textWidth, i1, j1, i1);
                    else
                        graphics.drawLine(j1, i1, j1 + SpriteSheet.textWidth, i1);
                }
            }

        }
        dirtyFlags = 0;
    }

    /**
     * Handles confirm presses on a screen that ends by putting the player back into an actor-based
     * level; event 10, back, is the only event acted on here.
     */
    private static void updateMove() {
        actionCode = peekEvent();
        if(actionCode == 10)
        {
            currentScreen = null;
            backRequested = true;
        }
        if((flags & 0x810000) != 0 || (flags & 0x4020) != 0 || backRequested)
        {
            backRequested = false;
            dirtyFlags = 1;
            // Presses are counted first: with moveLimit 46 the limit is 45 / 15 = 3, so three
            // presses only count and the fourth goes on.
            if(moveTimer < (moveLimit - 1) / 15)
            {
                moveTimer++;
                return;
            }
            moveTimer = 0;
            // The press-count cycle must then complete once, or twice when animLimit is not -1,
            // before the level resumes.
            overrideTicks++;
            if(overrideTicks >= (animLimit == -1 ? 1 : 2))
            {
                lastCellX = -1;
                lastCellY = -1;
                updateView();
                int i = dirtyFlags;
                dirtyFlags = -1;
                animPhase = -1;
                // The respawn point comes from layerTwo: the row is the low 5 bits of
                // animMap[keyRight] and the entry starts at keyLeft * 3, whose first two values
                // are x and y before the tile offsets are added.
                int j = animMap[keyRight] & 0x1f;
                short word0 = layerTwo[j][keyLeft * 3];
                short word1 = layerTwo[j][keyLeft * 3 + 1];
                int k = word0 + tileOffsetX[keyRight];
                int l = word1 + tileOffsetY[keyRight];
                player.animFrame = 0;
                player.updateAnimation();
                if(!canLand)
                    player.handleMessage(2, null);
                // Positions are kept shifted left by 8; the camera goal subtracts 30720 and 32512,
                // which are 120 and 127 after the same shift.
                player.posX = k << 8;
                player.posY = l << 8;
                player.stats[0] = player.stats[1];
                player.flags = 2;
                actionActive = true;
                clearMessages();
                clearKeyState();
                camGoalX = player.posX - 30720;
                camGoalY = player.posY - 32512;
                setCamera(camGoalX, camGoalY);
                cameraState = 0;
                // lastSlot becomes difficulty; slot 0 spawns the positive entries of bits, and
                // other slots call clearQueue.
                difficulty = lastSlot;
                player.stateBytes[13] = animData2[difficulty];
                if(difficulty == 0)
                {
                    for(int i1 = 0; i1 < 3; i1++)
                    {
                        if(bits[i1] > 0)
                            spawnUnit(bits[i1]);
                    }

                } else
                {
                    clearQueue();
                }
                player.stateBytes[3] = 1;
                dirtyFlags = -1;
                if(difficulty == 1)
                {
                    // Slot 1 releases every actor in the five sprite lists; next is read before
                    // releaseSprite, so the walk does not rely on the released node.
                    for(int j1 = 0; j1 < 5; j1++)
                    {
                        Actor actor1 = spriteLists[j1];
                        while(actor1 != null) 
                        {
                            Actor actor2 = actor1.next;
                            releaseSprite(j1, actor1);
                            actor1 = actor2;
                        }
                    }
                }
                popState();
                compactLayout = false;
                // Start modes 1 and 3 run tick2 three times right after the level resumes.
                if(startModes[0] == 1 || startModes[0] == 3)
                {
                    for(int k1 = 0; k1 < 3; k1++)
                        tick2();
                }
            }
        }
    }

}
