import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5, the arrest: a wanted player sitting in a stopped car is pulled out by the police beside
 * it and arrested; after the arrest screen the player comes back on foot, not wanted.
 */
public class ArrestTest {

    @Test
    public void policeBesideAStoppedCarArrestTheWantedDriver() throws Exception {
        GameDriver g = GameDriver.start();
        WalkingTest.newGameByTouch(g);
        Object walker = g.field("player");
        // Saved progress past mission 5 (as at the story's end): the police walk the streets,
        // taking the place of a passer-by left out of reach while the escalation timer runs. The
        // player walks along the road and back until they come; unwanted, he is left unhurt.
        byte[] progress = (byte[]) g.field("bitFlags");
        progress[0] = (byte) 0xAA;
        progress[1] = 1 | 1 << 2 | 1 << 4;
        Object car = WalkingTest.parkedCar(g);
        int carX = WalkingTest.px(car, "posX"), carY = WalkingTest.px(car, "posY");
        for (int i = 0; i < 60 && Math.abs(WalkingTest.px(walker, "posY") - carY) > 3; i++) FightTest.step(g, walker, WalkingTest.px(walker, "posX"), carY, 60);
        long end = System.currentTimeMillis() + 90000;
        while (FightTest.police(g) == null && System.currentTimeMillis() < end) {
            g.hold(GameDriver.RIGHT, 4000);
            g.hold(GameDriver.LEFT, 4000);
        }
        assertTrue("the police come", FightTest.police(g) != null);
        for (int i = 0; i < 60 && Math.abs(WalkingTest.px(walker, "posY") - carY) > 3; i++) FightTest.step(g, walker, WalkingTest.px(walker, "posX"), carY, 60);
        for (int i = 0; i < 60 && Math.abs(WalkingTest.px(walker, "posX") - carX - 40) > 10; i++) FightTest.step(g, walker, carX + 40, carY, 60);
        g.press('0');
        for (int i = 0; i < 40 && g.field("player") != car; i++) Thread.sleep(100);
        assertSame("in the car", car, g.field("player"));
        // Wanted (level 2, as crimes the police see raise it, and kept there): the police come to
        // the stopped car.
        int[] thresholds = (int[]) g.field("levelThresholds");
        end = System.currentTimeMillis() + 90000;
        while (!(Boolean) g.field("bossFlag") && System.currentTimeMillis() < end) {
            if (g.intField("defaultAlpha") < 2) {
                g.set("defaultAlpha", 2);
                g.set("bonusTimer", thresholds[2]);
            }
            Thread.sleep(500);
        }
        assertTrue("arrested", (Boolean) g.field("bossFlag"));
        Object arrested = g.field("player");
        assertTrue("pulled out of the car", arrested != car);
        int[] weapons = ((int[][]) g.field("levelFlags"))[0];
        for (int w = 1; w < 5; w++) assertEquals("weapon " + w + " taken", 0, weapons[w]);
        boolean banner = false;
        for (int i = 0; i < 40 && !banner; i++) {
            banner = g.pixel(0, 100) == 0x920a0a;
            Thread.sleep(50);
        }
        assertTrue("the arrest banner", banner);

        // A key ends the arrest: the player is back on foot, healthy. The screen takes keys from
        // its third tick (stage past 1), as a player's press a moment after the banner shows.
        for (int i = 0; i < 40 && g.intField("stage") <= 1; i++) Thread.sleep(25);
        g.press(GameDriver.FIRE);
        for (int i = 0; i < 30 && (Boolean) g.field("bossFlag"); i++) Thread.sleep(100);
        assertFalse("free again", (Boolean) g.field("bossFlag"));
        assertEquals("health restored", 100, FightTest.stats(g.field("player"))[0]);
        assertEquals(5, g.mode());
    }
}
