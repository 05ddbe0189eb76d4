import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 23, the ending: the last story mission's command 38 ends the story; after its result the
 * notice screen shows for 10 s, then the ending menu offers to keep playing or to go back to the
 * main menu. Keeping on plays the free-play mission; the game is then marked finished, so the
 * main menu offers the Extras.
 */
public class EndingTest {

    @Test
    public void lastMissionLeadsToTheEndingAndItsMenuThenExtrasAreOffered() throws Exception {
        GameDriver g = CityJobs.play();
        // Saved progress set directly: missions 0-2 done, the last one (3) open.
        StoryJobs.progress(g, 3);
        StoryJobs.startAt(g, 3, false);
        assertTrue(StoryJobs.running(g, 3));
        StoryJobs.pageDialog(g);
        int[] goal = StoryJobs.place(g, 5);
        StoryJobs.walkTo(g, goal[0], goal[1], true, () -> g.intField("pauseDepth") != 0);
        assertEquals("the result screen", 1, g.intField("pauseDepth"));
        assertTrue("the story is finished", (Boolean) g.field("isLoaded"));
        assertTrue("the ending is pending", (Boolean) g.field("inMenu"));
        StoryJobs.skipResult(g);

        // The notice screen: black, the ending text (307, then 308) in the middle.
        Thread.sleep(2500);
        assertEquals(5, g.mode());
        assertEquals(0, g.pixel(120, 40));
        assertTrue("the ending text", StoryJobs.count(g, 0xffffff, 0, 135, 240, 165) > 20);
        g.waitMode(3, 12000);
        assertSame(g.field("deathFrames"), g.field("menuLayout"));
        assertEquals("keep playing, or the main menu", Arrays.asList(257, 256), g.menu());

        g.choose(257);
        g.waitMode(5, 3000);
        assertTrue("free play starts", StoryJobs.running(g, 37));
        assertFalse((Boolean) g.field("inMenu"));
        assertTrue("still finished", (Boolean) g.field("isLoaded"));
        StoryJobs.pageDialog(g);
        for (int i = 0; i < 20 && g.intField("pauseDepth") == 0; i++) Thread.sleep(50);
        StoryJobs.skipResult(g);
        assertEquals("its end opens the jobs after the story", 1, StoryJobs.state(g, 6));

        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        g.choose(70);
        g.choose(18);
        g.waitMode(4, 3000);
        g.waitMode(3, 20000);
        for (int i = 0; i < 20 && g.field("menuLayout") != g.field("bgmIndices"); i++) Thread.sleep(50);
        assertSame("the main menu: " + g.menu(), g.field("bgmIndices"), g.field("menuLayout"));
        assertTrue("Extras are offered: " + g.menu(), g.menu().contains(10));
    }
}
