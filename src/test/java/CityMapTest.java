import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the city map from the pause menu, drawn one map block per frame, then shown; back returns. */
public class CityMapTest {

    @Test
    public void cityMapIsDrawnBlockByBlockShownAndLeftBackToThePauseMenu() throws Exception {
        GameDriver g = GameDriver.start();
        NewGameTest.toMainMenu(g);
        g.choose(8);
        NewGameTest.waitForPlay(g);
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        Object pause = g.field("frameSequence");
        assertSame(pause, g.field("menuLayout"));

        g.choose(68);
        g.waitMode(12, 3000);
        int blocks = ((byte[]) g.field("pixelData")).length / 1024;
        int steps = 0;
        boolean caption = false;
        while (g.mode() == 12) {
            steps = Math.max(steps, g.intField("lastAction2"));
            caption |= g.pixel(120, 142) == 0xff0000 || g.pixel(5, 150) == 0xff0000;
            Thread.sleep(20);
        }
        assertTrue("one frame per map block: " + steps + " of " + blocks, steps >= blocks);
        assertTrue("the loading caption shows while it draws", caption);
        assertEquals("then the map", 13, g.mode());
        Thread.sleep(400);

        // Area 0 (top left, drawn at 30,1, 22 x 24) shows its map block in the minimap colours:
        // the block's building quarter, pavement and the road cross.
        int[] colours = (int[]) g.field("clipStack");
        assertEquals("building", colours[2] & 0xffffff, g.pixel(30 + 5, 1 + 5));
        assertEquals("pavement", colours[1] & 0xffffff, g.pixel(30 + 1, 1 + 1));
        assertEquals("road", colours[0] & 0xffffff, g.pixel(30 + 10, 1 + 5));
        assertEquals("the next area to the right starts at 52", colours[1] & 0xffffff, g.pixel(52 + 1, 1 + 1));

        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        assertSame("back in the pause menu", pause, g.field("menuLayout"));
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(5, 3000);
    }
}
