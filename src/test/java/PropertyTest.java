import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 11, properties: at a property point key 0 offers it for its price; once bought, key 0
 * offers an upgrade or the sale; the pause menu's income summary lists what the player owns;
 * at nightfall each property pays its income; a sale refunds the price and the upgrades.
 */
public class PropertyTest {

    /** Pixels of the summary's first property row (y 60) that are not the black background. */
    static int firstRowInk(GameDriver g) {
        int ink = 0;
        for (int y = 58; y < 76; y++) for (int x = 5; x < 236; x++) if (g.pixel(x, y) != 0) ink++;
        return ink;
    }

    /** Pause menu, the income summary (mode 18); returns the ink of its first row, then back. */
    static int summary(GameDriver g) throws Exception {
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 2000);
        g.choose(71);
        g.waitMode(18, 2000);
        Thread.sleep(300);
        int ink = firstRowInk(g);
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 2000);
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(5, 2000);
        return ink;
    }

    @Test
    public void buysUpgradesListsEarnsAndSellsAProperty() throws Exception {
        GameDriver g = CityJobs.play();
        CityJobs.openPoints(g, 3);
        CityJobs.setMoney(g, 1510);
        assertEquals("nothing owned, nothing listed", 0, summary(g));
        short[] prices = (short[]) g.field("costTable2");      // price / 100, income, upgrade
        byte[] owned = (byte[]) g.field("flagBytes"), upgrades = (byte[]) g.field("initialCounters");

        CityJobs.walkToPoint(g, 3);
        assertEquals(0, g.intField("heroIndex"));
        g.press('0');
        g.waitMode(3, 2000);
        assertEquals(Arrays.asList(251, 250), g.menu());
        g.choose(251);
        g.waitMode(5, 2000);
        assertEquals(1, owned[0]);
        int money = 1510 - prices[0] * 100;
        assertEquals(money, CityJobs.money(g));

        g.press('0');
        g.waitMode(3, 2000);
        assertEquals(Arrays.asList(244, 245), g.menu());
        g.choose(244);
        g.waitMode(5, 2000);
        assertEquals(1, upgrades[0]);
        money -= prices[2];
        assertEquals(money, CityJobs.money(g));

        // The summary now lists it, with its income.
        assertEquals("listed", true, summary(g) > 0);

        // Income comes when night falls (every 120 s of play): the clock is set just before it.
        g.set("pauseTime", 119500L);
        for (int i = 0; i < 20 && CityJobs.money(g) == money; i++) Thread.sleep(100);
        money += prices[1];
        assertEquals("one night's income", money, CityJobs.money(g));

        CityJobs.walkToPoint(g, 3);
        g.press('0');
        g.waitMode(3, 2000);
        g.choose(245);
        assertEquals(Arrays.asList(251, 250), g.menu());
        g.choose(251);
        g.waitMode(5, 2000);
        assertEquals(0, owned[0]);
        assertEquals(0, upgrades[0]);
        assertEquals("the price and the upgrade back", money + prices[0] * 100 + prices[2], CityJobs.money(g));
        assertEquals("sold, not listed", 0, summary(g));

        // Bought again, then sold during a mission: the sale refunds once; the same command
        // again buys it back rather than refunding a second time.
        CityJobs.walkToPoint(g, 3);
        g.press('0');
        g.waitMode(3, 2000);
        g.choose(251);
        g.waitMode(5, 2000);
        StoryJobs.progress(g, 2);
        StoryJobs.startAt(g, 2, true);
        assertTrue(StoryJobs.running(g, 2));
        StoryJobs.pageDialog(g);
        int before = StoryJobs.money(g);
        for (int sale = 0; sale < 2; sale++) {
            CityJobs.walkToPoint(g, 3);
            g.press('0');
            g.waitMode(3, 2000);
            g.choose(245);
            g.choose(251);
            Thread.sleep(300);
        }
        assertEquals("refunded once, then bought back", before, StoryJobs.money(g));
    }
}
