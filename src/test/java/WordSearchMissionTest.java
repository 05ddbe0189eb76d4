import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 16 from a mission: level 5's script command 7 starts the word search over the running game,
 * in three rounds of 3, 4 and 6 words. Back leaves it to the game and fails the mission; finding
 * the words of the last round ends it and the mission goes on to its reward.
 */
public class WordSearchMissionTest {
    @Test
    public void missionCommandStartsTheWordSearchBackFailsItAndWinningGoesOn() throws Exception {
        GameDriver g = GameDriver.start();
        NewGameTest.toMainMenu(g);
        g.choose(8);
        NewGameTest.waitForPlay(g);
        // Saved progress: the story (levels 0-3) done, level 5 (the word search) open.
        byte[] progress = (byte[]) g.field("bitFlags");
        progress[0] = (byte) 0xAA;
        progress[1] = 0x04;
        walkToMarker(g, 5);
        g.waitMode(16, 5000);
        assertEquals(5, g.intField("currentLevel3"));
        assertEquals("objective: the word search", 7, g.intField("gameMode"));
        assertEquals(true, g.field("multiPage"));
        // Its first round opens with the rules, paged by fire.
        WordSearchTest.waitExitCode(g, 5);
        g.press(GameDriver.FIRE);
        WordSearchTest.waitExitCode(g, 1);

        // Round 1: three words, found by touch; the round's end box, then round 2 with four words.
        assertEquals(3, g.intField("speedIndex"));
        solve(g);
        assertEquals(2, g.intField("exitCode"));
        g.press(GameDriver.FIRE);
        assertEquals(16, g.mode());
        assertEquals(1, g.intField("levelIndex"));
        WordSearchTest.waitExitCode(g, 1);
        assertEquals(4, g.intField("speedIndex"));

        // Back, "Leave": the game again, the mission failed and still open.
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        g.choose(374);
        Thread.sleep(300);
        assertEquals(5, g.mode());
        assertEquals("the mission failed", -1, g.intField("gameMode"));

        // Back on the marker the mission starts again. Its last round (run ahead to it) won ends the
        // word search and the script goes on: the reward, and the level done.
        long end = System.currentTimeMillis() + 15000;
        while (g.intField("currentLevel3") >= 0 && System.currentTimeMillis() < end) Thread.sleep(100);
        walkToMarker(g, 5);
        g.waitMode(16, 20000);
        g.set("levelIndex", 2);
        WordSearchTest.waitExitCode(g, 1);
        int money = ((int[]) g.field("costTable"))[0];
        solve(g);
        g.press(GameDriver.FIRE);
        g.waitMode(5, 3000);
        end = System.currentTimeMillis() + 5000;
        while (((int[]) g.field("costTable"))[0] == money && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("the mission's reward", money + 500, ((int[]) g.field("costTable"))[0]);
        assertEquals("level 5 done", 2, progress[1] >> 2 & 3);
    }

    /** Finds every listed word of the board by touching its letters. */
    static void solve(GameDriver g) throws Exception {
        int words = g.intField("speedIndex");
        int[] slots = (int[]) g.field("colorCache");
        for (int w = 0; w < words; w++) {
            int length = ((String) g.call("getStringAt", 2, slots[w] >>> 24)).length();
            while (g.intField("delayCounter") > 0) Thread.sleep(50);
            for (int[] cell : WordSearchTest.cells(g, w, length)) g.touch(15 + 15 * cell[1] + 6, 30 + 15 * cell[0] + 6, 450);
            assertTrue("word " + w + " found", WordSearchTest.found(g, w));
        }
    }

    static int pf(Object o, String n) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** Walks the player onto the marker of the level given (the place in its script's header). */
    static void walkToMarker(GameDriver g, int level) throws Exception {
        short[][] fg = (short[][]) g.field("foreground");
        int tx = ((Number) g.call("toPixelX", (int) fg[level][2], (int) fg[level][1])).intValue() >> 8;
        int ty = ((Number) g.call("toPixelY", (int) fg[level][2], (int) fg[level][1])).intValue() >> 8;
        Object p = g.field("player");
        for (int i = 0; i < 80 && g.intField("currentLevel3") < 0; i++) {
            int dx = tx + 12 - (pf(p, "posX") >> 8), dy = ty + 12 - (pf(p, "posY") >> 8);
            if (Math.abs(dx) < 12 && Math.abs(dy) < 12) {
                Thread.sleep(300);
                continue;
            }
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (dy > 0 ? GameDriver.DOWN : GameDriver.UP);
            g.hold(key, Math.min(400, 20 + 8 * Math.max(Math.abs(dx), Math.abs(dy))));
        }
    }
}
