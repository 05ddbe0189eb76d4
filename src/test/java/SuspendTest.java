import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** Job 6 (phone side): hiding the canvas or pausing the MIDlet stops the game, and it comes back. */
public class SuspendTest {

    private static long clock(GameDriver g) throws Exception {
        return ((Number) g.field("pauseTime")).longValue();
    }

    @Test
    public void gamePausesWhileHiddenOrPausedAndComesBack() throws Exception {
        GameDriver g = GameDriver.start();
        NewGameTest.toMainMenu(g);
        g.choose(8);
        NewGameTest.waitForPlay(g);

        // A call hides the canvas: no frame runs; shown again, the game waits in the pause menu.
        g.canvasCall("hideNotify");
        Thread.sleep(300);
        long time = clock(g);
        Thread.sleep(800);
        assertEquals("stopped while hidden", time, clock(g));
        g.canvasCall("showNotify");
        g.waitMode(3, 3000);
        assertSame(g.field("frameSequence"), g.field("menuLayout"));
        g.choose(67);
        g.waitMode(5, 3000);

        // The phone pauses the MIDlet (pauseApp): no frame runs. It starts it again (startApp) and
        // shows it. MicroEmulator 2.0.4 answers the game's setCurrent(this) in startApp with
        // showNotify and then a late hideNotify (for the same canvas), so the test, as the phone,
        // shows the canvas once those events are through.
        MIDletAccess app = MIDletBridge.getMIDletAccess(g.midlet);
        app.pauseApp();
        Thread.sleep(300);
        time = clock(g);
        Thread.sleep(800);
        assertEquals("stopped while paused", time, clock(g));
        app.startApp();
        Thread.sleep(500);
        g.canvasCall("showNotify");
        g.waitMode(3, 3000);
        assertSame(g.field("frameSequence"), g.field("menuLayout"));
        g.choose(67);
        g.waitMode(5, 3000);
        time = clock(g);
        Thread.sleep(500);
        assertTrue("runs again", clock(g) > time);
    }
}
