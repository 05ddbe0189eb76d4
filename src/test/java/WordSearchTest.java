import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 16 from Extras: the 14 x 14 grid and the word list are drawn, words are found by keys or by
 * touch, the clock runs, finding every word gives the end screen, and back (right soft) asks
 * before leaving to Extras. WordSearchMissionTest starts it from a mission.
 */
public class WordSearchTest {
    /** The fill of a plain grid cell (drawCell). */
    static final int CELL = 0xD2E8A2;

    @Test
    public void extrasWordSearchFindsWordsByKeysAndTouchEndsAndLeaves() throws Exception {
        GameDriver g = GameDriver.start();
        g.waitMode(3, 40000);
        // Saved progress: the story is finished, which opens Extras and its word search.
        g.set("isLoaded", true);
        g.choose(3);
        g.waitMode(2, 5000);
        g.press(GameDriver.FIRE);
        g.waitMode(3, 5000);
        g.choose(10);
        assertEquals(Arrays.asList(32, 33), g.menu());
        g.choose(32);
        g.waitMode(16, 5000);
        waitExitCode(g, 1);
        Thread.sleep(300);

        // Every cell holds a capital letter and shows it; the listed words lie in the grid.
        int[] board = (int[]) g.field("board");
        for (int r = 0; r < 14; r++) {
            for (int c = 0; c < 14; c++) {
                int letter = board[r * 14 + c] >>> 24;
                assertTrue("cell " + r + "," + c + " holds " + letter, letter >= 'A' && letter <= 'Z');
                assertTrue("cell " + r + "," + c + " is drawn blank", drawn(g, 15 + 15 * c, 30 + 15 * r));
            }
        }
        int words = g.intField("speedIndex");
        assertEquals(6, words);
        int[] slots = (int[]) g.field("colorCache");
        String[] list = new String[words];
        for (int w = 0; w < words; w++) {
            list[w] = (String) g.call("getStringAt", 2, slots[w] >>> 24);
            assertEquals(list[w], spelled(g, w, list[w].length()));
        }

        // Word 0 by keys: the cursor walks to each letter, fire selects it.
        for (int[] cell : cells(g, 0, list[0].length())) {
            while (g.intField("cursorRow") != cell[0]) g.press(g.intField("cursorRow") < cell[0] ? GameDriver.DOWN : GameDriver.UP);
            while (g.intField("cursorCol") != cell[1]) g.press(g.intField("cursorCol") < cell[1] ? GameDriver.RIGHT : GameDriver.LEFT);
            g.press(GameDriver.FIRE);
        }
        assertTrue("word 0 found", found(g, 0));
        int score = g.intField("frameCounter4");
        assertTrue("score " + score, score > 0);

        // The clock runs while playing.
        int seconds = g.intField("elapsedSec");
        assertTrue("elapsed " + seconds, seconds > 0);

        // The other words by touch: each letter's cell is touched and held.
        for (int w = 1; w < words; w++) {
            assertEquals(1, g.intField("exitCode"));
            // a found word pauses selection for two seconds (delayCounter)
            while (g.intField("delayCounter") > 0) Thread.sleep(50);
            for (int[] cell : cells(g, w, list[w].length())) g.touch(15 + 15 * cell[1] + 6, 30 + 15 * cell[0] + 6, 450);
            assertTrue("word " + w + " found", found(g, w));
        }
        // All found: the end screen, with the seconds left added to the score.
        assertEquals(2, g.intField("exitCode"));
        assertTrue(g.intField("frameCounter4") > 100 * 6);
        Thread.sleep(300);
        assertTrue("end box", g.pixel(16, 120) == 0xFFF5CB);
        g.press(GameDriver.FIRE);
        g.waitMode(3, 3000);
        assertEquals(Arrays.asList(32, 33), g.menu());

        // Back: the leave menu; "Continue" returns to the grid, "Leave" to Extras.
        g.choose(32);
        g.waitMode(16, 3000);
        waitExitCode(g, 1);
        // Time up (the clock run ahead to its last second): the menu offers a new board.
        g.set("elapsedSec", 359);
        g.waitMode(3, 3000);
        assertEquals(4, g.intField("exitCode"));
        assertEquals(Arrays.asList(372, 371), g.menu());
        g.choose(372);
        g.waitMode(16, 3000);
        waitExitCode(g, 1);
        assertTrue(g.intField("elapsedSec") < 5);
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        assertEquals(Arrays.asList(374, 375), g.menu());
        g.choose(375);
        g.waitMode(16, 3000);
        assertEquals(1, g.intField("exitCode"));
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        g.choose(374);
        Thread.sleep(300);
        assertEquals(3, g.mode());
        assertEquals(Arrays.asList(32, 33), g.menu());
    }

    static void waitExitCode(GameDriver g, int code) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (g.intField("exitCode") != code) {
            if (System.currentTimeMillis() > end) throw new AssertionError("exitCode " + g.intField("exitCode"));
            Thread.sleep(50);
        }
    }

    /** True when the cell at (x, y) shows something besides its plain fill. */
    static boolean drawn(GameDriver g, int x, int y) {
        for (int dy = 0; dy < 13; dy++) for (int dx = 0; dx < 13; dx++) if (g.pixel(x + dx, y + dy) != CELL) return true;
        return false;
    }

    /** The cells (row, column) of word w, from its start along its direction. */
    static int[][] cells(GameDriver g, int w, int length) throws Exception {
        int slot = ((int[]) g.field("colorCache"))[w];
        int[] dx = (int[]) g.field("dirX2"), dy = (int[]) g.field("dirY2");
        int dir = slot >> 16 & 0xff, col = slot >> 8 & 0xff, row = slot & 0xff;
        int[][] out = new int[length][];
        for (int i = 0; i < out.length; i++, col += dx[dir], row += dy[dir]) out[i] = new int[] {row, col};
        return out;
    }

    /** The letters the grid holds along word w's cells. */
    static String spelled(GameDriver g, int w, int length) throws Exception {
        int[] board = (int[]) g.field("board");
        StringBuilder s = new StringBuilder();
        for (int[] cell : cells(g, w, length)) s.append((char) (board[cell[0] * 14 + cell[1]] >>> 24));
        return s.toString();
    }

    /** A word counts as found when its first cell has bit 2. */
    static boolean found(GameDriver g, int w) throws Exception {
        int[] cell = cells(g, w, 1)[0];
        return (((int[]) g.field("board"))[cell[0] * 14 + cell[1]] & 2) != 0;
    }
}
