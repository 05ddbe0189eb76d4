import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5, the HUD: health, money, weapon and ammo, the minimap, and the timer a mission sets. */
public class HudTest {

    /** Walks the player (on foot) until its point is within a few pixels of (x, y) or the test gives up. */
    static void walkTo(GameDriver g, int x, int y, java.util.concurrent.Callable<Boolean> done) throws Exception {
        Object player = g.field("player");
        for (int i = 0; i < 60 && !done.call(); i++) {
            int dx = x - WalkingTest.px(player, "posX"), dy = y - WalkingTest.px(player, "posY");
            if (Math.abs(dx) < 6 && Math.abs(dy) < 6) break;
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT)
                    : (dy > 0 ? GameDriver.DOWN : GameDriver.UP);
            g.hold(key, Math.min(500, 20 + 9 * Math.max(Math.abs(dx), Math.abs(dy))));
        }
    }

    /** The first and last x of row y, between x0 and x1, that is not black. */
    static int[] extent(GameDriver g, int y, int x0, int x1) {
        int first = -1, last = -1;
        for (int x = x0; x <= x1; x++) {
            if (g.pixel(x, y) != 0) {
                if (first < 0) first = x;
                last = x;
            }
        }
        return new int[] {first, last};
    }

    static int ammo(GameDriver g) throws Exception {
        return ((int[][]) g.field("levelFlags"))[0][1] & 0xffff;
    }

    @Test
    public void hudShowsHealthMoneyWeaponAmmoMinimapAndAMissionTimer() throws Exception {
        GameDriver g = GameDriver.start();
        WalkingTest.newGameByTouch(g);
        Object player = g.field("player");
        Thread.sleep(300);

        // Health: a red bar 133 pixels long at full health, at the bottom left.
        int health = g.intField("health");
        assertEquals(100, health);
        assertEquals("health bar", 0xff0000, g.pixel(health * 133 / 100 - 3, 288));
        assertNotEquals("its end", 0xff0000, g.pixel(health * 133 / 100 + 2, 288));

        // Money: "$10" right-aligned at 186 in the top bar.
        assertEquals(10, ((int[]) g.field("costTable"))[0] + g.intField("bonusAmount"));
        int[] money = extent(g, 8, 120, 187);
        assertTrue("the money text: " + money[0] + ".." + money[1], money[0] > 150 && money[1] >= 180);

        // Weapon 1 and one round icon per round, 3 pixels apart, centred at 168 along the bottom.
        assertEquals(1, WalkingTest.attr(player, 3));
        int rounds = ammo(g);
        int[] band = extent(g, 292, 136, 200);
        assertEquals("rounds shown: " + rounds, 3 * (rounds - 1) + 14, band[1] - band[0] + 1);
        g.hold('5', 300);
        Thread.sleep(300);
        assertTrue("shots used rounds", ammo(g) < rounds);
        rounds = ammo(g);
        band = extent(g, 292, 136, 200);
        assertEquals("fewer rounds shown: " + rounds, 3 * (rounds - 1) + 14, band[1] - band[0] + 1);

        // The minimap (48 x 48 at 189,3, 16 world pixels a dot, the player at its centre) shows the
        // terrain around the player in the map colours.
        int[] colours = (int[]) g.field("clipStack");
        int viewX = WalkingTest.px(player, "posX") / 16 - 24, viewY = WalkingTest.px(player, "posY") / 16 - 24;
        for (int[] p : new int[][] {{2, 14}, {40, 14}, {6, 44}, {44, 44}, {24, 40}}) {
            int shade = ((Number) g.call("terrainAt", (viewX + p[0]) * 16 << 8, (viewY + p[1]) * 16 << 8)).intValue();
            assertEquals("minimap at " + p[0] + "," + p[1], colours[shade] & 0xffffff, g.pixel(189 + p[0], 3 + p[1]));
        }
        assertNotEquals("no timer outside a mission", 0xffffff, g.pixel(3, 20));

        // A mission with a time limit (story mission 1, right after mission 0) shows its timer: a
        // white box at 3,20 with a red fill of 36 * time left / time given.
        short[] mark = ((short[][]) g.field("foreground"))[0];
        int mx = ((Number) g.call("toPixelX", (int) mark[2], (int) mark[1])).intValue() >> 8;
        int my = ((Number) g.call("toPixelY", (int) mark[2], (int) mark[1])).intValue() >> 8;
        walkTo(g, mx + 12, my + 12, () -> g.intField("currentLevel3") >= 0);
        assertEquals("mission 0 runs", 0, g.intField("currentLevel3"));
        while (!"".equals(g.field("pendingText"))) g.press(GameDriver.FIRE);
        walkTo(g, (g.intField("cursorX2") >> 8) + 12, (g.intField("cursorY2") >> 8) + 12, () -> g.intField("currentLevel3") == 1);
        assertEquals("mission 1 runs", 1, g.intField("currentLevel3"));
        while (!"".equals(g.field("pendingText"))) g.press(GameDriver.FIRE);
        Thread.sleep(400);
        int given = g.intField("collected"), left = g.intField("cooldownTimer");
        assertTrue("a time limit: " + left + " of " + given, given > 0 && left > 0 && left <= given);
        assertEquals("the timer box", 0xffffff, g.pixel(3, 20));
        int red = 0;
        for (int x = 4; x < 40; x++) if (g.pixel(x, 23) == 0xff0000) red++;
        assertTrue("the fill shows the time left: " + red + " vs " + 36 * left / given, Math.abs(red - 36 * left / given) <= 1);
        Thread.sleep(2000);
        int later = 0;
        for (int x = 4; x < 40; x++) if (g.pixel(x, 23) == 0xff0000) later++;
        assertTrue("it runs down: " + red + " -> " + later, later < red);
    }
}
