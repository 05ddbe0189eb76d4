import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 17: Options from the main menu and from the pause menu: the sound level cycles 0..3, the
 * vibration toggles; the choice takes effect and is saved.
 */
public class OptionsTest {

    /** Waits for a value: a frame that starts a sound can take longer than a key press. */
    static void waitFor(GameDriver g, String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (!g.field(field).equals(value) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(field, value, g.field(field));
    }

    @Test
    public void soundLevelAndVibrationFromMainAndPauseMenuAreSaved() throws Exception {
        GameDriver g = GameDriver.start();
        g.waitMode(3, 40000);
        g.choose(3);
        g.waitMode(2, 5000);
        g.press(GameDriver.FIRE);
        g.waitMode(3, 5000);

        // Main menu -> Options.
        g.choose(12);
        assertEquals(Arrays.asList(34, 35), g.menu());
        assertEquals(0, g.intField("frame"));
        // Sound off takes effect: a sound the game asks for is not queued.
        g.call("queueSound", 17);
        assertEquals(-1, g.intField("lastScreen"));
        int[] levels = {1, 2, 3, 0, 1};
        for (int level : levels) {
            g.press(GameDriver.FIRE);
            waitFor(g, "frame", level);
        }
        boolean vibration = (Boolean) g.field("hintsEnabled");
        g.press(GameDriver.DOWN);
        g.press(GameDriver.FIRE);
        waitFor(g, "hintsEnabled", !vibration);
        // A key the screen ignores changes nothing.
        g.press('#');
        assertEquals(1, g.intField("frame"));
        assertSame(g.field("spellItems"), g.field("menuLayout"));
        g.press(GameDriver.SOFT_RIGHT);
        waitFor(g, "menuLayout", g.field("bgmIndices"));

        // New game (which saves) -> play -> pause menu -> Options.
        g.choose(8);
        g.waitMode(17, 30000);
        g.press(GameDriver.FIRE);
        g.waitMode(5, 5000);
        assertEquals("the main-menu choice was saved with the new game", Boolean.TRUE, g.call("syncSaveData", false));
        assertEquals(1, g.intField("frame"));
        assertEquals(!vibration, g.field("hintsEnabled"));
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        waitFor(g, "menuLayout", g.field("frameSequence"));
        g.choose(12);
        waitFor(g, "menuLayout", g.field("spellItems"));
        g.press(GameDriver.FIRE);
        waitFor(g, "frame", 2);
        g.press(GameDriver.FIRE);
        waitFor(g, "frame", 3);
        g.press(GameDriver.DOWN);
        g.press(GameDriver.FIRE);
        waitFor(g, "hintsEnabled", vibration);
        g.press(GameDriver.SOFT_RIGHT);
        waitFor(g, "menuLayout", g.field("frameSequence"));

        // Exit saves: the record read back holds the pause-menu choice.
        g.choose(15);
        g.choose(22);
        Thread.sleep(500);
        g.set("frame", 0);
        g.set("hintsEnabled", !vibration);
        assertEquals(Boolean.TRUE, g.call("syncSaveData", false));
        assertEquals(3, g.intField("frame"));
        assertEquals(vibration, g.field("hintsEnabled"));
    }
}
