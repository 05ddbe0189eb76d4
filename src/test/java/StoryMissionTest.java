import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7, story missions: a marker starts a mission, its dialog shows and pages, its objective
 * (a place, a time limit) is tracked; meeting it gives the result screen and the next mission,
 * failing it gives the failure screen and a retry at the marker.
 */
public class StoryMissionTest {

    @Test
    public void markerStartsMissionsThatFailAndRetryOrSucceedIntoTheNextOne() throws Exception {
        GameDriver g = CityJobs.play();
        assertEquals("a new game opens mission 0", 1, StoryJobs.state(g, 0));
        StoryJobs.startAt(g, 0, true);
        assertTrue("the marker starts mission 0", StoryJobs.running(g, 0));

        // Its dialog comes up in the band at the bottom (red rule at y 190) and pages away.
        for (int i = 0; i < 40 && g.intField("stage") < 9; i++) Thread.sleep(50);
        Thread.sleep(200);
        assertEquals("Go to the marked place.", StoryJobs.dialog(g));
        assertEquals("the dialog band", 0xe70000, g.pixel(120, 190));
        g.press(GameDriver.FIRE);
        assertEquals("", StoryJobs.dialog(g));
        // The objective: a place (the script's place 2), tracked by the marker cursor.
        assertEquals(4, g.intField("gameMode"));
        int[] goal = StoryJobs.place(g, 2);
        assertEquals(goal[0], (g.intField("cursorX2") >> 8) + 12);
        assertEquals(goal[1], (g.intField("cursorY2") >> 8) + 12);
        StoryJobs.walkTo(g, goal[0], goal[1], true, () -> !StoryJobs.running(g, 0));
        assertEquals("mission 0 done", 2, StoryJobs.state(g, 0));
        assertTrue("its script goes straight on to mission 1", StoryJobs.running(g, 1));

        // Mission 1: a place (place 3) within a time limit of 8 s. Standing still, the time runs
        // out: the failure screen.
        StoryJobs.pageDialog(g);
        assertEquals(4, g.intField("gameMode"));
        assertEquals(StoryJobs.place(g, 3)[1], (g.intField("cursorY2") >> 8) + 12);
        assertEquals(8000, g.intField("collected"));
        assertTrue(g.intField("cooldownTimer") > 0);
        long end = System.currentTimeMillis() + 12000;
        while (g.intField("pauseDepth") == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("failed", -1, g.intField("pauseDepth"));
        Thread.sleep(1500);
        assertTrue("the failure text", StoryJobs.count(g, 0xffffff, 0, 88, 240, 104) > 20);
        StoryJobs.skipResult(g);
        assertEquals(-1, g.intField("currentLevel3"));
        assertEquals("mission 1 stays open", 3, StoryJobs.state(g, 1));
        assertEquals("no reward", 10, StoryJobs.money(g));

        // Retry at its marker; reaching the place (place 3) in time succeeds.
        StoryJobs.startAt(g, 1, true);
        assertTrue("the marker starts mission 1 again: at " + StoryJobs.x(g) + "," + StoryJobs.y(g) + " level " + g.intField("currentLevel3")
                + " marker " + java.util.Arrays.toString(StoryJobs.marker(g, 1)), StoryJobs.running(g, 1));
        StoryJobs.pageDialog(g);
        goal = StoryJobs.place(g, 3);
        StoryJobs.walkTo(g, goal[0], goal[1], true, () -> g.intField("pauseDepth") != 0);
        assertEquals("the result screen", 1, g.intField("pauseDepth"));
        Thread.sleep(1600);
        assertTrue("the result text", StoryJobs.count(g, 0xffffff, 0, 78, 240, 92) > 20);
        assertEquals("the reward", 1010, StoryJobs.money(g));
        StoryJobs.skipResult(g);
        assertEquals("mission 1 done", 2, StoryJobs.state(g, 1));
        assertEquals("the next mission is open", 1, StoryJobs.state(g, 2));
        byte[] kept = (byte[]) g.field("eventFlags");
        for (int point : new int[] {0, 1, 3, 8}) assertEquals("its end opens the city's point " + point, 1, kept[point]);
        assertEquals(5, g.mode());
    }
}
