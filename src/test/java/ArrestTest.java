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
        // Saved progress past mission 5 (as at the story's end): the police walk the streets once
        // shots at the passers-by at the spawn point north of the start free their places.
        byte[] progress = (byte[]) g.field("bitFlags");
        progress[0] = (byte) 0xAA;
        progress[1] = 1 | 1 << 2 | 1 << 4;
        int spawnX = 2112 + 275, spawnY = 2112 + 100;
        long end = System.currentTimeMillis() + 90000;
        while (FightTest.police(g) == null && System.currentTimeMillis() < end) {
            if (Math.abs(WalkingTest.px(walker, "posY") - (spawnY + 90)) > 15 || Math.abs(WalkingTest.px(walker, "posX") - spawnX) > 15) {
                FightTest.step(g, walker, spawnX, spawnY + 90, 150);
            } else {
                g.hold(GameDriver.UP, 40);
                g.hold('5', 800);
            }
        }
        assertTrue("the police come", FightTest.police(g) != null);
        Object car = WalkingTest.parkedCar(g);
        int carX = WalkingTest.px(car, "posX"), carY = WalkingTest.px(car, "posY");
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
        Thread.sleep(300);
        assertEquals("the arrest banner", 0x920a0a, g.pixel(0, 100));

        // A key ends the arrest: the player is back on foot, healthy.
        g.press(GameDriver.FIRE);
        for (int i = 0; i < 30 && (Boolean) g.field("bossFlag"); i++) Thread.sleep(100);
        assertFalse("free again", (Boolean) g.field("bossFlag"));
        assertEquals("health restored", 100, FightTest.stats(g.field("player"))[0]);
        assertEquals(5, g.mode());
    }
}
