import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 14, the scripted purchase: the mission's purchase menu opens at the place its script
 * names; refusing leaves the mission waiting (and the player is set outside the place), paying
 * takes the script's price and the mission goes on to its end.
 */
public class ScriptedPurchaseTest {

    /** Mission 2 open (saved progress set directly), money to pay with; walks into its place. */
    static void toThePurchase(GameDriver g) throws Exception {
        StoryJobs.progress(g, 2);
        ((int[]) g.field("costTable"))[0] = 1000;
        StoryJobs.startAt(g, 2, true);
        assertTrue(StoryJobs.running(g, 2));
        StoryJobs.pageDialog(g);
        assertEquals("objective: reach the place and buy", 33, g.intField("gameMode"));
        int[] shop = StoryJobs.place(g, 6);
        StoryJobs.walkTo(g, shop[0], shop[1], false, () -> g.mode() != 5);
        g.waitMode(3, 2000);
        assertSame(g.field("screenLevels"), g.field("menuLayout"));
    }

    @Test
    public void purchaseMenuOpensAtThePlaceRefusingWaitsAndPayingGoesOn() throws Exception {
        GameDriver g = CityJobs.play();
        toThePurchase(g);
        assertEquals(Arrays.asList(225), g.menu());
        assertEquals("the price the script names", 800, g.intField("cueC"));

        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(5, 2000);
        int left = (g.intField("cursorX2") >> 8);
        assertTrue("set outside the place: " + StoryJobs.x(g) + " < " + left, StoryJobs.x(g) < left);
        assertEquals(1000, StoryJobs.money(g));
        assertEquals("the mission waits", 33, g.intField("gameMode"));
        Thread.sleep(500);
        assertEquals(5, g.mode());

        int[] shop = StoryJobs.place(g, 6);
        StoryJobs.walkTo(g, shop[0], shop[1], true, () -> g.mode() != 5);
        g.waitMode(3, 2000);
        g.choose(225);
        assertTrue("asks to confirm", (Boolean) g.field("menuOpen"));
        assertEquals(1000, StoryJobs.money(g));
        g.press(GameDriver.FIRE);
        g.waitMode(5, 2000);
        assertFalse((Boolean) g.field("menuOpen"));
        assertEquals("paid", 200, StoryJobs.money(g));
        for (int i = 0; i < 20 && g.intField("pauseDepth") == 0; i++) Thread.sleep(50);
        assertEquals("the script goes on to the mission's end", 1, g.intField("pauseDepth"));
        assertEquals(2, StoryJobs.state(g, 2));
    }
}
