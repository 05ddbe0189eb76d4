import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 23, the chapter switch: a mission's completion command 9 (the story's mission 2) shows the
 * chapter's two text pages, then play goes on with the other character at the chapter's start.
 */
public class ChapterSwitchTest {

    @Test
    public void completionCommandShowsTheChapterPagesAndSwitchesTheCharacter() throws Exception {
        GameDriver g = CityJobs.play();
        assertEquals(0, g.intField("difficulty"));
        ScriptedPurchaseTest.toThePurchase(g);
        g.choose(225);
        g.press(GameDriver.FIRE);
        g.waitMode(5, 2000);
        for (int i = 0; i < 20 && g.intField("pauseDepth") == 0; i++) Thread.sleep(50);
        StoryJobs.skipResult(g);

        // The chapter's pages: table-0 texts 351 and 352, paged by fire.
        g.waitMode(17, 3000);
        assertEquals(351, g.intField("animPhase"));
        assertEquals(352, g.intField("animLimit"));
        Thread.sleep(300);
        int first = StoryJobs.count(g, 0xffffff, 0, 120, 240, 180);
        assertTrue("page 1 shows: " + first, first > 20);
        assertEquals("still the first character", 0, g.intField("difficulty"));
        g.press(GameDriver.FIRE);
        assertEquals(17, g.mode());
        Thread.sleep(300);
        int second = StoryJobs.count(g, 0xffffff, 0, 120, 240, 180);
        assertTrue("page 2 shows other text: " + first + " / " + second, second > 20 && second != first);
        g.press(GameDriver.FIRE);
        g.waitMode(5, 3000);

        assertEquals("the other character plays", 1, g.intField("difficulty"));
        assertEquals(-1, g.intField("animPhase"));
        assertEquals("the next mission is open", 1, StoryJobs.state(g, 3));
        // At the chapter's start point: spawn point 0 of the area command 9 names.
        byte area = ((byte[]) g.field("headerBytes"))[5];
        short[][] spawns = (short[][]) g.field("layerTwo");
        int sx = spawns[((byte[]) g.field("animMap"))[area] & 31][0] + ((int[]) g.field("tileOffsetX"))[area];
        assertEquals(sx, StoryJobs.x(g));
        assertEquals("the other character's money", 10, StoryJobs.money(g));
        long time = ((Number) g.field("pauseTime")).longValue();
        Thread.sleep(500);
        assertTrue("play goes on", ((Number) g.field("pauseTime")).longValue() > time);
    }
}
