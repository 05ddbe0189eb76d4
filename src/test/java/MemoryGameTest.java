import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 15: the memory game from Extras. The sequence is revealed, repeated with the keys 2/4/6/8 or
 * the touch discs, each repeat reveals one more symbol, a wrong key starts a new sequence and the
 * success rate falls back; right soft asks to quit and "Yes" returns to Extras.
 */
public class MemoryGameTest {
    /** Centres of the discs for the symbols 2, 4, 6 and 8 (sizeTableX / sizeTableY). */
    private static final int[][] DISC = {null, null, {120, 105}, null, {85, 140}, null, {155, 140}, null, {120, 175}};

    @Test
    public void extrasMemoryGameGrowsRestartsOnMistakeAndQuitsToExtras() throws Exception {
        GameDriver g = GameDriver.start();
        g.waitMode(3, 40000);
        // Saved progress: the story is finished, which opens Extras.
        g.set("isLoaded", true);
        g.choose(3);
        g.waitMode(2, 5000);
        g.press(GameDriver.FIRE);
        g.waitMode(3, 5000);
        g.choose(10);
        assertEquals(Arrays.asList(32, 33), g.menu());
        g.choose(33);
        g.waitMode(15, 5000);

        // Round 1: one symbol is shown, repeated by key.
        waitInput(g);
        byte[] sequence = ((byte[]) g.field("keyBuffer")).clone();
        assertEquals(1, g.intField("maxStep"));
        g.press('0' + sequence[0]);
        assertEquals("a correct repeat reveals one more symbol", 2, g.intField("maxStep"));
        int rate = g.intField("viewHeight2");
        assertTrue("success rate " + rate, rate > 50);

        // Round 2: two symbols, the first by touching its disc, the second by key.
        waitInput(g);
        g.touch(DISC[sequence[0]][0], DISC[sequence[0]][1], 300);
        assertEquals("the touched disc counts as its key", 1, g.intField("selectedIndex"));
        g.press('0' + sequence[1]);
        assertEquals(3, g.intField("maxStep"));
        assertTrue(g.intField("viewHeight2") > rate);

        // A mistake: a new sequence from one symbol, the rate back at its start.
        waitInput(g);
        int wrong = sequence[0] == 2 ? 4 : 2;
        g.press('0' + wrong);
        assertEquals("a wrong key starts over", 1, g.intField("maxStep"));
        assertEquals(50, g.intField("viewHeight2"));

        // Back: the quit menu; "No" returns to the game, "Yes" to Extras.
        waitInput(g);
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        assertEquals(Arrays.asList(28, 27), g.menu());
        g.choose(27);
        g.waitMode(15, 3000);
        waitInput(g);
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        g.choose(28);
        Thread.sleep(300);
        assertEquals(3, g.mode());
        assertEquals(Arrays.asList(32, 33), g.menu());

        // A whole game: all eight symbols repeated win it, its result is given and Extras is back.
        // The reveal clock is run ahead each round (the reveal itself was watched above).
        g.choose(33);
        g.waitMode(15, 5000);
        for (int round = 1; round <= 8; round++) {
            while (g.intField("exitCode") != 1) {
                if (g.intField("exitCode") == 3) g.set("startTime2", 100000L);
                Thread.sleep(50);
            }
            sequence = (byte[]) g.field("keyBuffer");
            assertEquals(round, g.intField("maxStep"));
            for (int step = 0; step < round; step++) g.press('0' + sequence[step]);
        }
        assertEquals(100, g.intField("viewHeight2"));
        g.waitMode(3, 3000);
        assertEquals(Arrays.asList(32, 33), g.menu());
        assertEquals("Memory game won", ((String[]) g.field("labels2"))[0]);
    }

    /** Waits until the sequence has been shown and the game waits for the player (exitCode 1). */
    static void waitInput(GameDriver g) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (g.intField("exitCode") != 1) {
            if (System.currentTimeMillis() > end) throw new AssertionError("exitCode " + g.intField("exitCode"));
            Thread.sleep(50);
        }
    }
}
