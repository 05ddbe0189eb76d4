import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 10, trade: at a market point key 0 opens the seven goods with the market's price and stock
 * and the player's own sale price (four fifths) and holding. A good is bought or sold in three
 * steps: choose it, choose buy or sell (left/right), set the amount (hold left/right), confirm.
 * Money, the market's stock and cash and the player's holding move by the amount; the area's
 * kept stock (statsB) follows; selling a good the player does not hold cannot be chosen.
 */
public class TradeTest {

    @Test
    public void buysAndSellsGoodsAndCannotSellWhatThePlayerLacks() throws Exception {
        GameDriver g = CityJobs.play();
        CityJobs.openPoints(g, 1);
        CityJobs.setMoney(g, 1510);
        CityJobs.walkToPoint(g, 1);
        g.press('0');
        g.waitMode(3, 2000);
        assertEquals(Arrays.asList(150, 151, 152, 153, 154, 155, 156), g.menu());

        short[] market = (short[]) g.field("tileMap"), mine = (short[]) g.field("spriteCodes");
        int price = market[0], stock = market[1], cash = market[14];
        assertTrue("the market has stock and cash: " + stock + ", " + cash, stock > 3 && cash > 0);
        assertEquals("the player's price is four fifths of the market's", price * 4 / 5, mine[0]);
        assertEquals("the player holds none yet", 0, mine[1]);
        Object player = g.field("player");
        int team = ((Number) g.call("tileTeam", WalkingTest.get(player, "posX"), WalkingTest.get(player, "posY"))).intValue();
        byte[] kept = (byte[]) g.field("statsB");
        int keptStock = kept[(team << 2) + 2];

        // Buy good 1: buy is offered first when the market has stock.
        assertEquals(150, g.focused());
        g.press(GameDriver.FIRE);
        assertEquals(1, g.intField("pageOffset"));
        assertTrue("buy", (Boolean) g.field("menuLocked"));
        g.press(GameDriver.FIRE);
        assertEquals(2, g.intField("pageOffset"));
        g.press(GameDriver.RIGHT);
        g.press(GameDriver.RIGHT);
        g.press(GameDriver.RIGHT);
        int bought = g.intField("bussinessScore");
        assertTrue("amount " + bought, bought >= 3 && bought <= stock);
        g.press(GameDriver.FIRE);
        assertEquals(0, g.intField("pageOffset"));
        assertEquals(1510 - bought * price, CityJobs.money(g));
        assertEquals(stock - bought, market[1]);
        assertEquals(cash + bought * price, market[14]);
        assertEquals(bought, mine[1]);
        assertEquals("the area's kept stock", keptStock - bought, kept[(team << 2) + 2]);

        // Sell part of it back at the player's price.
        int money = CityJobs.money(g);
        g.press(GameDriver.FIRE);
        g.press(GameDriver.RIGHT);
        assertFalse("sell", (Boolean) g.field("menuLocked"));
        g.press(GameDriver.FIRE);
        g.press(GameDriver.RIGHT);
        int sold = g.intField("bussinessScore");
        assertTrue("amount " + sold, sold >= 1 && sold <= bought);
        g.press(GameDriver.FIRE);
        assertEquals(money + sold * mine[0], CityJobs.money(g));
        assertEquals(bought - sold, mine[1]);
        assertEquals(stock - bought + sold, market[1]);
        assertEquals(cash + bought * price - sold * mine[0], market[14]);

        // Good 2, which the player does not hold: right does not switch to selling.
        g.press(GameDriver.DOWN);
        assertEquals(151, g.focused());
        g.press(GameDriver.FIRE);
        assertEquals(1, g.intField("pageOffset"));
        g.press(GameDriver.RIGHT);
        assertTrue("still buying", (Boolean) g.field("menuLocked"));
        g.press(GameDriver.SOFT_RIGHT);
        assertEquals("back to the list", 0, g.intField("pageOffset"));
        assertEquals(0, mine[3]);

        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(5, 2000);
    }
}
