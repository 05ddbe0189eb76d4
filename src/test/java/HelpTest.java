import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 18: Help from the main menu: its pages by the arrow keys and the touch arrows, back to the menu. */
public class HelpTest {

    private static int page(GameDriver g) throws Exception {
        return g.intField("firstVisible");
    }

    @Test
    public void helpPagesByKeysAndTouchArrowsThenBackToTheMenu() throws Exception {
        GameDriver g = GameDriver.start();
        g.waitMode(3, 40000);
        g.choose(3);
        g.waitMode(2, 5000);
        g.press(GameDriver.FIRE);
        g.waitMode(3, 5000);
        g.choose(13);
        g.waitMode(10, 3000);
        // Strings 49-56 hold four pages split by "*" lines.
        assertEquals(4, g.intField("menuPageCount"));
        assertEquals(0, page(g));
        g.press(GameDriver.UP);
        g.press(GameDriver.FIRE);
        g.press(GameDriver.SOFT_LEFT);
        assertEquals("up on the first page, select and left soft change nothing", 0, page(g));
        assertEquals(10, g.mode());
        g.press(GameDriver.DOWN);
        assertEquals(1, page(g));
        g.press('8');
        assertEquals(2, page(g));
        g.press('2');
        assertEquals(1, page(g));
        // The touch arrows: region 13 under the down arrow, region 12 under the up arrow.
        g.tapRegion(13);
        assertEquals(2, page(g));
        g.tapRegion(13);
        assertEquals(3, page(g));
        g.press(GameDriver.DOWN);
        assertEquals("the last page stays", 3, page(g));
        g.tapRegion(12);
        assertEquals(2, page(g));
        // Back returns to the main menu, Help still focused.
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        assertSame(g.field("bgmIndices"), g.field("menuLayout"));
        assertEquals(13, g.focused());
        // The phone's own back key (code -11) leaves Help as well.
        g.choose(13);
        g.waitMode(10, 3000);
        g.press(-11);
        g.waitMode(3, 3000);
    }
}
