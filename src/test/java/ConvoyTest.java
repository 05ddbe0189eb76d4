import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 13, convoy jobs: at a convoy point key 0 offers the job for $1000; accepted, the player
 * drives a car at the head of the convoy's cars and must pass the route's checkpoints before
 * any of them ends the route. Lost, the game offers a retry (free); won, it pays the reward.
 */
public class ConvoyTest {

    /** Waits until the start countdown is nearly over, the accelerator then held. */
    static void waitCountdown(GameDriver g) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (g.intField("cooldownTimer") > 1000) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no countdown end");
            Thread.sleep(20);
        }
    }

    /** Holds up (north, along the route) until the game leaves play or the time is up. */
    static void driveNorth(GameDriver g, long millis) throws Exception {
        g.canvasCall("keyPressed", GameDriver.UP);
        long end = System.currentTimeMillis() + millis;
        while (g.mode() == 5 && g.intField("cursorX3") < 6 && System.currentTimeMillis() < end) Thread.sleep(50);
        g.canvasCall("keyReleased", GameDriver.UP);
    }

    @Test
    public void paysStartsLosesRetriesAndWinsAConvoy() throws Exception {
        GameDriver g = CityJobs.play();
        CityJobs.openPoints(g, 8);
        CityJobs.setMoney(g, 1510);
        CityJobs.walkToPoint(g, 8);
        g.press('0');
        g.waitMode(3, 2000);
        assertEquals(Arrays.asList(241, 242), g.menu());
        g.choose(241);
        g.waitMode(5, 2000);
        assertEquals("paid", 510, CityJobs.money(g));
        assertEquals(1001, g.intField("currentLevel3"));
        assertEquals(true, g.field("blockInput"));
        Object car = g.field("player");
        assertEquals("the player drives", 3, WalkingTest.attr(car, 0));
        assertEquals("the first checkpoint is the start", 2, g.intField("cursorX3"));

        // Lost: the player waits; a convoy car ends the route first (progress 127); the player
        // ends it after and is offered a retry.
        long end = System.currentTimeMillis() + 15000;
        while (g.intField("cursorY3") != 127) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no convoy car ended the route");
            Thread.sleep(50);
        }
        driveNorth(g, 8000);
        g.waitMode(3, 2000);
        assertEquals(Arrays.asList(122, 121), g.menu());
        g.choose(122);
        g.waitMode(5, 2000);
        assertEquals("a retry is free", 510, CityJobs.money(g));
        assertEquals(1001, g.intField("currentLevel3"));

        // Won: off at once, the player passes the checkpoints ahead of the convoy.
        waitCountdown(g);
        driveNorth(g, 8000);
        assertEquals("route done", 6, g.intField("cursorX3"));
        assertTrue("ahead of the convoy: " + g.intField("cursorY3"), g.intField("cursorY3") < 6);
        assertEquals("the reward", 1510, CityJobs.money(g));
        assertEquals(false, g.field("blockInput"));
    }
}
