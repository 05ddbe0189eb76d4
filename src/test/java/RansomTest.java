import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 14, the ransom: the mission's kidnapper comes with its cut-in (when the player skips it
 * while its camera moves); key 0 next to him opens the ransom menu; refusing leaves the mission
 * waiting, paying takes the ransom and the script goes on to the mission's end.
 */
public class RansomTest {

    static Object kidnapper(GameDriver g) throws Exception {
        return g.field("focusUnit");
    }

    @Test
    public void ransomMenuOpensAtTheKidnapperRefusingWaitsAndPayingGoesOn() throws Exception {
        GameDriver g = CityJobs.play();
        // Saved progress set directly: the story done, the ransom (level 6) open; money to pay.
        StoryJobs.progress(g, 6);
        ((int[]) g.field("costTable"))[0] = 1000;
        StoryJobs.startAt(g, 6, true);
        assertTrue(StoryJobs.running(g, 6));

        // A dialog tells to skip the call; the cut-in's camera then pans to the kidnapper's
        // place, and skipped while it moves, it brings him.
        for (int i = 0; i < 40 && "".equals(StoryJobs.dialog(g)); i++) Thread.sleep(50);
        assertEquals("A call comes. Skip it (left soft key) while the camera moves, to meet him.", StoryJobs.dialog(g));
        StoryJobs.pageDialog(g);
        for (int i = 0; i < 100 && g.intField("gameMode") != 22; i++) Thread.sleep(5);
        assertEquals("cut-in", 22, g.intField("gameMode"));
        Thread.sleep(700);
        assertEquals("the camera still moves", "", StoryJobs.dialog(g));
        g.press(GameDriver.SOFT_LEFT);
        StoryJobs.pageDialog(g);
        assertEquals("objective: the ransom", 6, g.intField("gameMode"));
        assertEquals(200, g.intField("bonusId"));
        Object man = kidnapper(g);
        assertNotNull("the kidnapper", man);
        int mx = WalkingTest.px(man, "posX"), my = WalkingTest.px(man, "posY");
        assertEquals("where the spawn script puts him", StoryJobs.place(g, 8)[0], mx);

        StoryJobs.walkTo(g, mx + 18, my, false, () -> false);
        g.press('0');
        g.waitMode(3, 2000);
        assertSame(g.field("cancelTableA"), g.field("menuLayout"));
        assertEquals(Arrays.asList(239, 238), g.menu());

        g.choose(238);
        g.waitMode(5, 2000);
        assertEquals("refused: nothing paid", 1000, StoryJobs.money(g));
        assertEquals("the mission waits", 6, g.intField("gameMode"));
        assertEquals(200, g.intField("bonusId"));

        g.press('0');
        g.waitMode(3, 2000);
        g.choose(239);
        g.waitMode(5, 2000);
        assertEquals("paid", 800, StoryJobs.money(g));
        assertEquals(-1, g.intField("bonusId"));
        for (int i = 0; i < 40 && "".equals(StoryJobs.dialog(g)); i++) Thread.sleep(50);
        assertEquals("the script goes on", "He is free.", StoryJobs.dialog(g));
        StoryJobs.pageDialog(g);
        for (int i = 0; i < 20 && g.intField("pauseDepth") == 0; i++) Thread.sleep(50);
        assertEquals("the mission's end", 1, g.intField("pauseDepth"));
        assertEquals("with its reward", 900, StoryJobs.money(g));
        assertEquals(2, StoryJobs.state(g, 6));
    }
}
