import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5, the fence: walking into a fence stops the player and shows the fence icon over him; key
 * 0 carries him over it, and he walks on from the other side.
 */
public class FenceTest {

    @Test
    public void keyZeroClimbsTheFenceAheadThatStopsTheWalk() throws Exception {
        GameDriver g = GameDriver.start();
        WalkingTest.newGameByTouch(g);
        Object player = g.field("player");
        // The fence lies across the east pavement column of the start area, at y 150-156.
        int x = 2112 + 670, fenceTop = 2112 + 150, fenceBottom = 2112 + 156;
        CityJobs.walkTo(g, x, 2112 + 275);
        g.hold(GameDriver.UP, 1500);
        int y = WalkingTest.px(player, "posY");
        assertTrue("the fence stops the walk: " + y, y > fenceBottom && y < fenceBottom + 12);
        g.hold(GameDriver.UP, 300);
        assertEquals("still at the fence", y, WalkingTest.px(player, "posY"));

        // The icon (20 x 20, yellow over the pavement) hangs over the player while the fence is ahead.
        int icon = 0;
        for (int i = 0; i < 20 && icon < 300; i++) {
            icon = StoryJobs.count(g, 0xdcb936, 0, 0, 240, 298);
            Thread.sleep(50);
        }
        assertTrue("the fence icon: " + icon, icon >= 300);

        g.press('0');
        for (int i = 0; i < 30 && WalkingTest.attr(player, 6) == 5; i++) Thread.sleep(100);
        y = WalkingTest.px(player, "posY");
        assertTrue("over the fence: " + y, y < fenceTop);
        assertTrue("the climb has ended", WalkingTest.attr(player, 6) != 5);
        g.hold(GameDriver.UP, 400);
        assertTrue("walks on", WalkingTest.px(player, "posY") < y - 20);
    }
}
