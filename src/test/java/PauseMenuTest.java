import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 6: the pause menu, opened by the right soft key or the touch button; each item opens and returns. */
public class PauseMenuTest {

    private static int pos(Object sprite, String name) throws Exception {
        Field f = sprite.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(sprite) >> 8;
    }

    /** Walks the player to the first story marker (mission 0) until its script starts. */
    private static void walkToFirstMission(GameDriver g) throws Exception {
        short[][] marks = (short[][]) g.field("foreground");
        int x = ((Number) g.call("toPixelX", (int) marks[0][2], (int) marks[0][1])).intValue() >> 8;
        int y = ((Number) g.call("toPixelY", (int) marks[0][2], (int) marks[0][1])).intValue() >> 8;
        Object player = g.field("player");
        for (int i = 0; i < 30 && g.intField("currentLevel3") < 0; i++) {
            int dx = x + 12 - pos(player, "posX"), dy = y + 12 - pos(player, "posY");
            if (Math.abs(dx) < 12 && Math.abs(dy) < 12) {
                g.press('0');
                continue;
            }
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT)
                    : (dy > 0 ? GameDriver.DOWN : GameDriver.UP);
            g.hold(key, Math.min(400, 20 + 8 * Math.max(Math.abs(dx), Math.abs(dy))));
        }
        assertEquals("mission 0 started", 0, g.intField("currentLevel3"));
    }

    /** Opens the pause item given, checks the screen it opens, and goes back to the pause menu. */
    private static void openAndBack(GameDriver g, int item, int mode, Object menu) throws Exception {
        Object pause = g.field("frameSequence");
        g.choose(item);
        if (menu != null) {
            assertSame(menu, g.field("menuLayout"));
        } else {
            g.waitMode(mode, 5000);
        }
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        assertSame("back in the pause menu from " + item, pause, g.field("menuLayout"));
    }

    @Test
    public void pauseMenuOpensEachItemAndReturns() throws Exception {
        GameDriver g = GameDriver.start();
        NewGameTest.toMainMenu(g);
        g.choose(8);
        NewGameTest.waitForPlay(g);
        walkToFirstMission(g);
        // The mission's first text (shown a few ticks after the start) waits for a key; the pause
        // menu opens only after it.
        for (int i = 0; i < 40 && "".equals(g.field("pendingText")); i++) Thread.sleep(50);
        while (!"".equals(g.field("pendingText"))) g.press(GameDriver.FIRE);

        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        assertSame(g.field("frameSequence"), g.field("menuLayout"));
        assertTrue(g.menu().toString(), g.menu().containsAll(java.util.Arrays.asList(67, 68, 12, 69, 71, 13, 70, 15)));
        long time = ((Number) g.field("pauseTime")).longValue();
        openAndBack(g, 12, 3, g.field("spellItems"));
        openAndBack(g, 13, 10, null);
        openAndBack(g, 69, 14, null);
        openAndBack(g, 68, 13, null);
        openAndBack(g, 71, 18, null);
        assertEquals("the game stands still while paused", time, ((Number) g.field("pauseTime")).longValue());
        g.choose(67);
        g.waitMode(5, 3000);

        // The touch button at the bottom right opens it too; the right soft key closes it.
        Thread.sleep(300);
        g.tapRegion(26);
        g.waitMode(3, 3000);
        assertSame(g.field("frameSequence"), g.field("menuLayout"));
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(5, 3000);
        time = ((Number) g.field("pauseTime")).longValue();
        Thread.sleep(500);
        assertNotEquals("play goes on", time, ((Number) g.field("pauseTime")).longValue());
    }
}
