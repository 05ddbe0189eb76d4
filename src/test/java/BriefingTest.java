import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7, the briefing: the pause menu offers it only while a mission runs, and it shows that
 * mission's name and the briefing text its script set.
 */
public class BriefingTest {

    @Test
    public void pauseMenuBriefingShowsTheRunningMissionsText() throws Exception {
        GameDriver g = CityJobs.play();
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        assertFalse("no mission, no briefing: " + g.menu(), g.menu().contains(69));
        g.choose(67);
        g.waitMode(5, 3000);

        StoryJobs.startAt(g, 0, true);
        StoryJobs.pageDialog(g);
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        g.choose(69);
        g.waitMode(14, 3000);
        Thread.sleep(300);
        // Mission 0's name (table 0, 311 + level) on top, its briefing (table 1, text 0) below.
        assertEquals("Walk to the marked place south of the start.", g.field("briefingTitle"));
        assertEquals("The walk", g.call("getStringAt", 0, 311));
        assertTrue("the name", StoryJobs.count(g, 0x80c0ff, 0, 5, 240, 20) > 20);
        assertTrue("the briefing", StoryJobs.count(g, 0xffffff, 0, 135, 240, 165) > 40);
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        assertTrue(g.menu().contains(69));
    }
}
