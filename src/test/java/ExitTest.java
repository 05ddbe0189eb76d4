/*
 * Boots the game to the main menu, then opens the exit confirmation three times. Backing out and
 * choosing 21 must both bring back the main-menu layout; choosing 22 must shut the game down after
 * an unsaved option change. At the end the old field value is restored and the save record is read
 * back, so the toggled value can only return if the exit wrote it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 22: Exit from the main menu: the confirmation; back and "No" keep the game, "Yes" saves and closes the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksBackKeepsTheGameYesSavesAndCloses() throws Exception {
        GameDriver g = GameDriver.start();
        // The first menu is left with choice 3 and a fire press on the mode-2 screen before the
        // main menu (mode 3) returns.
        g.waitMode(3, 40000);
        g.choose(3);
        g.waitMode(2, 5000);
        g.press(GameDriver.FIRE);
        g.waitMode(3, 5000);

        g.choose(15);
        assertEquals(Arrays.asList(22, 21), g.menu());
        assertEquals("No is focused first", 21, g.focused());
        g.press(GameDriver.SOFT_RIGHT);
        // The layout may switch after the press returns, so it is polled for up to 2 s (40 × 50
        // ms).
        for (int i = 0; i < 40 && g.field("menuLayout") != g.field("bgmIndices"); i++) Thread.sleep(50);
        assertSame("back keeps the game", g.field("bgmIndices"), g.field("menuLayout"));
        assertEquals(15, g.focused());
        g.choose(15);
        g.choose(21);
        for (int i = 0; i < 40 && g.field("menuLayout") != g.field("bgmIndices"); i++) Thread.sleep(50);
        assertSame("No keeps the game", g.field("bgmIndices"), g.field("menuLayout"));

        // A change not yet saved: the vibration option.
        boolean vibration = (Boolean) g.field("hintsEnabled");
        g.choose(12);
        g.choose(35);
        g.press(GameDriver.SOFT_RIGHT);
        assertEquals(!vibration, g.field("hintsEnabled"));

        g.choose(15);
        g.choose(22);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == g.midlet && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue((Boolean) g.field("paused2"));
        assertEquals("the game shut down", -1, g.mode());
        assertNotSame("the MIDlet is destroyed (the emulator's launcher is back)", g.midlet, MIDletBridge.getCurrentMIDlet());
        // The record read back holds the change.
        g.set("hintsEnabled", vibration);
        assertEquals(Boolean.TRUE, g.call("syncSaveData", false));
        assertEquals(!vibration, g.field("hintsEnabled"));
    }
}
