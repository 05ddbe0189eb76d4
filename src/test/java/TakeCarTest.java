import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 12, "taking a car", as the code has it. Key 0 next to a parked car makes the player get in
 * and drive it at once (DrivingTest). The offer that the memory game decides is made to a street
 * dealer: once the market is open, every 20th passer-by is one (flag 0x20000). Key 0 beside him
 * opens the deal menu; its first item starts the memory game; won, he joins the player (one more
 * in the income summary's count, paid every night) and deals no more.
 */
public class TakeCarTest {

    /** A street dealer within 400 px of the player, or null. */
    static Object dealer(GameDriver g) throws Exception {
        Object player = g.field("player");
        for (Object a = ((Object[]) g.field("spriteLists"))[2]; a != null; a = WalkingTest.get(a, "next")) {
            int dx = WalkingTest.px(a, "posX") - WalkingTest.px(player, "posX"), dy = WalkingTest.px(a, "posY") - WalkingTest.px(player, "posY");
            if (WalkingTest.attr(a, 0) == 8 && ((Integer) WalkingTest.get(a, "flags") & 0x20000) != 0 && dx * dx + dy * dy < 160000) return a;
        }
        return null;
    }

    @Test
    public void keyZeroBesideADealerOffersTheMemoryGameAndAWinRecruitsHim() throws Exception {
        GameDriver g = CityJobs.play();
        CityJobs.openPoints(g, 1);

        // Wait for a dealer; the count of passers-by since the last one is set to 19 to be quick.
        Object dealer = null;
        for (int i = 0; i < 400 && (dealer = dealer(g)) == null; i++) {
            if (g.intField("moveCount") < 19) g.set("moveCount", 19);
            Thread.sleep(50);
        }
        if (dealer == null) throw new AssertionError("no dealer came");
        // Walk up to him from his right side (others may stand on his spawn point with him):
        // the game marks him when the player is within 39 px.
        Object player = g.field("player");
        int[][] legs = {{30, 999}, {30, 0}, {0, 0}};
        for (int[] leg : legs) {
            for (int i = 0; i < 40 && g.field("dialogC") != dealer; i++) {
                int dx = WalkingTest.px(dealer, "posX") + leg[0] - WalkingTest.px(player, "posX");
                int dy = leg[1] == 999 ? 0 : WalkingTest.px(dealer, "posY") + leg[1] - WalkingTest.px(player, "posY");
                if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) break;
                boolean across = Math.abs(dx) >= Math.abs(dy);
                int key = across ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (dy > 0 ? GameDriver.DOWN : GameDriver.UP);
                g.hold(key, Math.max(40, Math.min(300, 8 * Math.max(Math.abs(dx), Math.abs(dy)))));
            }
        }
        for (int i = 0; i < 10 && g.field("dialogC") != dealer; i++) Thread.sleep(100);
        assertSame("the dealer is beside the player: " + WalkingTest.px(dealer, "posX") + "," + WalkingTest.px(dealer, "posY")
                + " mode " + WalkingTest.attr(dealer, 6) + " player " + WalkingTest.px(player, "posX") + "," + WalkingTest.px(player, "posY"),
                dealer, g.field("dialogC"));
        // His prompt shows on the first frame he is near, with 29 frames set; each frame's tick
        // and paint then hold that, so the prompt goes a frame or two after he does.
        for (int i = 0; i < 10 && g.intField("messageTimer") < 28; i++) Thread.sleep(100);
        assertTrue("his prompt's frames are set", g.intField("messageTimer") >= 28);

        g.press('0');
        g.waitMode(3, 2000);
        assertEquals(Arrays.asList(254, 253), g.menu());
        g.choose(254);
        g.waitMode(15, 2000);

        // The memory game, won: all eight symbols repeated (each reveal run ahead).
        for (int round = 1; round <= 8; round++) {
            long end = System.currentTimeMillis() + 10000;
            while (g.intField("exitCode") != 1) {
                if (System.currentTimeMillis() > end) throw new AssertionError("round " + round);
                if (g.intField("exitCode") == 3) g.set("startTime2", 100000L);
                Thread.sleep(50);
            }
            byte[] sequence = (byte[]) g.field("keyBuffer");
            for (int step = 0; step < round; step++) g.press('0' + sequence[step]);
        }
        g.waitMode(5, 3000);
        assertEquals("recruited", 1, g.intField("gold"));
        assertEquals("he deals no more", 0, (Integer) WalkingTest.get(dealer, "flags") & 0x20000);
        assertNull(g.field("dialogC"));

        // He pays his share at nightfall.
        int money = CityJobs.money(g);
        g.set("pauseTime", 119500L);
        for (int i = 0; i < 20 && CityJobs.money(g) == money; i++) Thread.sleep(100);
        assertEquals(money + 50, CityJobs.money(g));
    }
}
