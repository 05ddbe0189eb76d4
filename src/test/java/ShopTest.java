import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 9, the shop: at a shop point key 0 opens it; each item is bought in two steps (select,
 * confirm) and paid for; it refuses healing at full health, clearing a wanted level the player
 * does not have, and anything the player cannot pay.
 */
public class ShopTest {

    /** Selects a shop item, then confirms the purchase. */
    static void buy(GameDriver g, int item) throws Exception {
        g.choose(item);
        assertTrue("asks to confirm " + item, (Boolean) g.field("menuOpen"));
        g.press(GameDriver.FIRE);
        assertFalse((Boolean) g.field("menuOpen"));
    }

    /** Selects a shop item that is refused: the box with the reason shows, then any key closes it. */
    static void refused(GameDriver g, int item, int reason) throws Exception {
        g.choose(item);
        assertEquals("refused " + item, reason, g.intField("messageTimer2"));
        assertFalse((Boolean) g.field("menuOpen"));
        g.press(GameDriver.FIRE);
        assertEquals(-1, g.intField("messageTimer2"));
    }

    @Test
    public void sellsEachItemForItsPriceAndRefusesWhatIsNotNeededOrNotPaid() throws Exception {
        GameDriver g = CityJobs.play();
        CityJobs.openPoints(g, 0);
        CityJobs.setMoney(g, 4000);
        CityJobs.walkToPoint(g, 0);
        g.press('0');
        g.waitMode(3, 2000);
        assertEquals(Arrays.asList(184, 185, 186, 187, 188, 189), g.menu());
        Object player = g.field("player");

        refused(g, 184, 208);                       // health is full
        refused(g, 185, 207);                       // not wanted
        assertEquals(4000, CityJobs.money(g));

        buy(g, 189);                                // a bodyguard, $2000
        assertEquals(1, g.intField("lives"));
        assertEquals(2000, CityJobs.money(g));
        assertEquals("the bodyguard follows the player", player, WalkingTest.get(((Object[]) g.field("queue"))[0], "target"));

        g.set("health", (short) 50);                // hurt
        ((short[]) WalkingTest.get(player, "stats"))[0] = 50;
        buy(g, 184);                                // +30 health, $500
        assertEquals(80, g.intField("health"));
        assertEquals(80, ((short[]) WalkingTest.get(player, "stats"))[0]);
        assertEquals(1500, CityJobs.money(g));

        g.set("defaultAlpha", 2);                   // wanted
        g.set("bonusTimer", 300);
        buy(g, 185);                                // cleared, $1000
        assertEquals(0, g.intField("defaultAlpha"));
        assertEquals(0, g.intField("bonusTimer"));
        assertEquals(500, CityJobs.money(g));

        int[] ammo = ((int[][]) g.field("levelFlags"))[0];
        buy(g, 186);                                // 4 more clips of weapon 2, $200
        assertEquals(4, ammo[2] >> 16);
        assertEquals(300, CityJobs.money(g));
        buy(g, 187);                                // weapon 3, $300
        assertEquals(4, ammo[3] >> 16);
        assertEquals(0, CityJobs.money(g));

        int before = ammo[4];
        refused(g, 188, 205);                       // weapon 4 costs $400: not enough money
        assertEquals(before, ammo[4]);
        assertEquals(0, CityJobs.money(g));

        g.press(GameDriver.SOFT_RIGHT);             // back to the street
        g.waitMode(5, 2000);
    }
}
