import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 2: the title ("press 5") and the main menu: moving, selecting, back; the rows that show only
 * in some states; the soft-key labels and menu rows as touch regions.
 */
public class MainMenuTest {

    /** Index in the menu on screen of a command: the id of its touch region. */
    private static int row(GameDriver g, int command) throws Exception {
        int[] items = (int[]) g.field("menuLayout");
        for (int i = 1; i < items.length - 2; i++) if ((items[i] & 0xffff) == command) return i;
        throw new AssertionError("no row " + command);
    }

    /** Opens Options and comes back, so the main menu is laid out again from the game state. */
    private static void reopen(GameDriver g) throws Exception {
        g.choose(12);
        g.press(GameDriver.SOFT_RIGHT);
        assertSame(g.field("bgmIndices"), g.field("menuLayout"));
    }

    @Test
    public void titleAndMainMenuByKeysAndTouch() throws Exception {
        GameDriver g = GameDriver.start();
        g.waitMode(3, 40000);
        // Sound prompt by touch: a tap on another row focuses it, a tap on the focused row runs it.
        g.tapRegion(row(g, 4));
        assertEquals(4, g.focused());
        g.tapRegion(row(g, 3));
        assertEquals(3, g.focused());
        assertEquals(3, g.mode());
        g.tapRegion(row(g, 3));
        g.waitMode(2, 5000);
        assertEquals("sound off", 0, g.intField("frame"));
        // Title: a tap anywhere goes on.
        g.tapRegion(14);
        g.waitMode(3, 5000);

        // Fresh start: no Continue (no saved game), no Extras (nothing unlocked), Promotion offered (JAD).
        assertEquals(Arrays.asList(8, 11, 12, 13, 14, 15), g.menu());
        assertEquals(8, g.focused());
        g.press(GameDriver.DOWN);
        assertEquals(11, g.focused());
        g.press(GameDriver.UP);
        g.press(GameDriver.UP);
        assertEquals("up wraps to the last row", 15, g.focused());
        g.press('8');
        assertEquals("8 moves down and wraps", 8, g.focused());
        // Back on the main menu, and a key it ignores, leave it where it was.
        g.press(GameDriver.SOFT_RIGHT);
        g.press('#');
        assertEquals(3, g.mode());
        assertSame(g.field("bgmIndices"), g.field("menuLayout"));
        assertEquals(8, g.focused());

        // Selecting opens the submenu; back returns with the row still focused.
        g.choose(12);
        assertSame(g.field("spellItems"), g.field("menuLayout"));
        g.press(GameDriver.SOFT_RIGHT);
        assertSame(g.field("bgmIndices"), g.field("menuLayout"));
        assertEquals(12, g.focused());

        // Touch: a row tap focuses, a second tap opens; the Back label closes; the Select label runs the row.
        g.tapRegion(row(g, 13));
        assertEquals(13, g.focused());
        assertEquals(3, g.mode());
        g.tapRegion(row(g, 13));
        g.waitMode(10, 3000);
        g.tapRegion(11);
        g.waitMode(3, 3000);
        g.tapRegion(row(g, 12));
        g.tapRegion(10);
        assertSame(g.field("spellItems"), g.field("menuLayout"));
        g.tapRegion(11);
        assertSame(g.field("bgmIndices"), g.field("menuLayout"));

        // A saved game to continue (the save's continue flag) shows Continue; a finished game shows Extras.
        g.set("muted", true);
        g.set("isLoaded", true);
        reopen(g);
        assertEquals(Arrays.asList(8, 9, 11, 10, 12, 13, 14, 15), g.menu());
        // No promotion offered: its row is hidden.
        Field offered = g.engine.getClassLoader().loadClass("PromoMenu").getDeclaredField("hasEntries");
        offered.setAccessible(true);
        offered.set(null, false);
        reopen(g);
        assertFalse(g.menu().contains(11));
        assertTrue(g.menu().containsAll(Arrays.asList(9, 10)));
    }
}
