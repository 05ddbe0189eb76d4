import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a new game from the main menu loads the level through mode 4 with its bar, and play starts. */
public class NewGameTest {

    /** From the start: the sound prompt (answered "off"), the title, the main menu. */
    static void toMainMenu(GameDriver g) throws Exception {
        g.waitMode(3, 40000);
        g.choose(3);
        g.waitMode(2, 5000);
        g.press(GameDriver.FIRE);
        g.waitMode(3, 5000);
    }

    /** Waits out the level load (mode 4) and the chapter page that opens the story, until play runs. */
    static void waitForPlay(GameDriver g) throws Exception {
        g.waitMode(17, 40000);
        g.press(GameDriver.FIRE);
        g.waitMode(5, 5000);
    }

    /** The right end of the level loading bar (sprite 30, red, y 269 to 280), or -1. */
    static int barEnd(GameDriver g) {
        int end = -1;
        for (int x = 0; x < 240; x++) if (g.pixel(x, 275) == 0xc00000) end = x;
        return end;
    }

    @Test
    public void newGameLoadsTheLevelWithItsBarAndPlayStarts() throws Exception {
        GameDriver g = GameDriver.start();
        toMainMenu(g);
        assertFalse("no saved game yet, so no Continue: " + g.menu(), g.menu().contains(9));
        g.choose(8);
        g.waitMode(4, 3000);
        int first = -1, last = -1;
        while (g.mode() == 4) {
            int end = barEnd(g);
            if (end >= 0 && first < 0) first = end;
            last = Math.max(last, end);
            Thread.sleep(10);
        }
        assertTrue("the bar grows from the left: " + first + " -> " + last, first >= 0 && first < 120 && last > 210);
        waitForPlay(g);
        assertEquals("a new game's money", 10, ((int[]) g.field("costTable"))[0]);
        long time = ((Number) g.field("pauseTime")).longValue();
        Thread.sleep(1000);
        assertTrue("play runs", ((Number) g.field("pauseTime")).longValue() > time);
        assertEquals(5, g.mode());
    }
}
