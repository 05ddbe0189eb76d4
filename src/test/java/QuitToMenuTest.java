import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 21: quit to the main menu from the pause menu unloads the level; a new game can start again. */
public class QuitToMenuTest {

    @Test
    public void quitUnloadsTheLevelAndANewGameStartsAgain() throws Exception {
        GameDriver g = GameDriver.start();
        NewGameTest.toMainMenu(g);
        g.choose(8);
        NewGameTest.waitForPlay(g);
        ((int[]) g.field("costTable"))[0] = 999;

        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        g.choose(70);
        assertSame(g.field("expectedLevel"), g.field("menuLayout"));
        assertEquals(Arrays.asList(18, 19), g.menu());
        g.choose(18);
        g.waitMode(4, 3000);
        g.waitMode(3, 20000);
        for (int i = 0; i < 100 && g.field("menuLayout") != g.field("bgmIndices"); i++) Thread.sleep(100);
        assertSame("the main menu", g.field("bgmIndices"), g.field("menuLayout"));
        assertNull("the level is unloaded", g.field("foreground"));
        assertTrue("Continue is offered: " + g.menu(), g.menu().contains(9));

        // With a game to continue, New game asks first; yes starts a new one.
        g.choose(8);
        assertSame(g.field("buyItems"), g.field("menuLayout"));
        g.choose(31);
        g.waitMode(4, 3000);
        NewGameTest.waitForPlay(g);
        assertEquals("the new game starts from nothing", 10, ((int[]) g.field("costTable"))[0]);
    }
}
