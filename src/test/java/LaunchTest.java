import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 1: splash and intro animation, boot loading with its progress bar, the sound on/off prompt. */
public class LaunchTest {

    /** Width of the red loading bar (drawProgressBar: y 285 to 292). */
    private static int barWidth(GameDriver g) {
        int w = 0;
        while (w < 240 && g.pixel(w, 288) == 0xff0000) w++;
        return w;
    }

    @Test
    public void splashLoadingAndSoundPromptLeadToTheTitle() throws Exception {
        GameDriver g = GameDriver.start();
        // Splash: the intro animation plays (stage 0), then the splash picture and text follow.
        long end = System.currentTimeMillis() + 20000;
        while (g.intField("stage") < 1 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals("intro animation finished on the splash", 0, g.mode());
        g.press(GameDriver.FIRE);
        g.press(GameDriver.SOFT_RIGHT);
        assertEquals("keys do not skip the splash", 0, g.mode());
        g.waitMode(1, 20000);
        // Boot loading: the bar grows with the loading stages.
        int first = -1, last = 0;
        while (g.mode() == 1) {
            int w = barWidth(g);
            if (w > 0 && first < 0) first = w;
            if (w > last) last = w;
            Thread.sleep(10);
        }
        assertTrue("the loading bar grows: " + first + " -> " + last, first > 0 && last > first);

        // Sound prompt: two answers, "off" focused; back and an ignored key leave it as it is.
        g.waitMode(3, 5000);
        assertEquals(Arrays.asList(4, 3), g.menu());
        assertEquals(3, g.focused());
        g.press(GameDriver.SOFT_RIGHT);
        g.press('7');
        assertEquals(3, g.mode());
        assertEquals(3, g.focused());
        g.press(GameDriver.UP);
        assertEquals(4, g.focused());
        g.press(GameDriver.DOWN);
        assertEquals(3, g.focused());
        g.press(GameDriver.UP);
        g.press('5');
        g.waitMode(2, 5000);
        assertEquals("sound on sets the sound level", 3, g.intField("frame"));
        // The answer is kept: the save the game reads back holds it.
        g.set("frame", 0);
        assertEquals(Boolean.TRUE, g.call("syncSaveData", false));
        assertEquals(3, g.intField("frame"));

        // Title: only 5 / select (or a tap) goes on.
        g.press(GameDriver.SOFT_RIGHT);
        g.press(GameDriver.DOWN);
        assertEquals(2, g.mode());
        g.press(GameDriver.FIRE);
        g.waitMode(3, 5000);
        assertTrue(g.menu().toString(), g.menu().containsAll(Arrays.asList(8, 12, 13, 14, 15)));
    }
}
