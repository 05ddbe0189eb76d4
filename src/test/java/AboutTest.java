import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 19: About: the credits scroll, with the MIDlet's version, and back to the menu. */
public class AboutTest {

    @Test
    public void creditsScrollWithTheVersionThenBackToTheMenu() throws Exception {
        GameDriver g = GameDriver.start();
        g.waitMode(3, 40000);
        g.choose(3);
        g.waitMode(2, 5000);
        g.press(GameDriver.FIRE);
        g.waitMode(3, 5000);
        g.choose(14);
        g.waitMode(9, 3000);
        assertEquals("the version comes from the JAD", g.midlet.getAppProperty("MIDlet-Version"), g.field("versionString"));
        int start = g.intField("scrollPos");
        Thread.sleep(1000);
        int later = g.intField("scrollPos");
        assertTrue("the credits scroll: " + start + " -> " + later, later > start);
        // Holding down speeds the scroll up.
        g.hold(GameDriver.DOWN, 1000);
        assertTrue(g.intField("scrollSpeed") > 512);
        // Select and left soft do nothing here.
        g.press(GameDriver.FIRE);
        g.press(GameDriver.SOFT_LEFT);
        assertEquals(9, g.mode());
        // Back (the touch label here) returns to the main menu, About focused.
        g.tapRegion(11);
        g.waitMode(3, 3000);
        assertSame(g.field("bgmIndices"), g.field("menuLayout"));
        assertEquals(14, g.focused());
    }
}
