import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5, fighting: attacking damages actors; seen by the police a crime raises the wanted level,
 * the police hunt the player, the level drains while they do not see it; the player's death and
 * the respawn that follows.
 */
public class FightTest {

    static short[] stats(Object sprite) throws Exception {
        return (short[]) WalkingTest.get(sprite, "stats");
    }

    static int flags(Object sprite) throws Exception {
        return (Integer) WalkingTest.get(sprite, "flags");
    }

    /** A police officer on foot (flag 0x20) alive in the world, or null. */
    static Object police(GameDriver g) throws Exception {
        for (Object a = ((Object[]) g.field("spriteLists"))[2]; a != null; a = WalkingTest.get(a, "next")) {
            if ((flags(a) & 0x20) != 0 && WalkingTest.attr(a, 0) == 8 && stats(a)[0] > 0) return a;
        }
        return null;
    }

    /** One step of walking toward (x, y). */
    static void step(GameDriver g, Object player, int x, int y, int millis) throws Exception {
        int dx = x - WalkingTest.px(player, "posX"), dy = y - WalkingTest.px(player, "posY");
        g.hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (dy > 0 ? GameDriver.DOWN : GameDriver.UP), millis);
    }

    static boolean dead(GameDriver g) throws Exception {
        return (Boolean) g.field("gameOver2");
    }

    @Test
    public void attackWantedLevelPoliceDeathAndRespawn() throws Exception {
        GameDriver g = GameDriver.start();
        WalkingTest.newGameByTouch(g);
        Object player = g.field("player");

        // Attack: shots at the parked car (the nearest target ahead) damage it and use rounds.
        Object car = WalkingTest.parkedCar(g);
        int carX = WalkingTest.px(car, "posX"), carY = WalkingTest.px(car, "posY");
        for (int i = 0; i < 30 && Math.abs(WalkingTest.px(player, "posY") - carY) > 3; i++) step(g, player, WalkingTest.px(player, "posX"), carY, 60);
        for (int i = 0; i < 30 && WalkingTest.px(player, "posX") < carX + 60; i++) g.hold(GameDriver.RIGHT, 60);
        g.hold(GameDriver.LEFT, 60);
        int carHealth = stats(car)[0], rounds = HudTest.ammo(g);
        g.hold('5', 1200);
        assertTrue("the car takes damage: " + carHealth + " -> " + stats(car)[0], stats(car)[0] < carHealth);
        assertTrue("rounds used", HudTest.ammo(g) < rounds);

        // Saved progress past mission 5 (missions 0-5 done, 6 open): from then on the police walk
        // the streets. Shooting at the passers-by at the spawn point north of the start frees
        // their places, which the police take.
        byte[] progress = (byte[]) g.field("bitFlags");
        progress[0] = (byte) 0xAA;
        progress[1] = 2 | 2 << 2 | 1 << 4;
        int spawnX = 2112 + 275, spawnY = 2112 + 100;
        long end = System.currentTimeMillis() + 90000;
        boolean seenDead = false;
        while (g.intField("defaultAlpha") == 0 && System.currentTimeMillis() < end) {
            if (dead(g)) {
                seenDead = true;
                g.press(GameDriver.FIRE);
                continue;
            }
            Object cop = police(g);
            if (cop == null) {
                if (Math.abs(WalkingTest.px(player, "posY") - (spawnY + 90)) > 15 || Math.abs(WalkingTest.px(player, "posX") - spawnX) > 15) {
                    step(g, player, spawnX, spawnY + 90, 150);
                } else {
                    g.hold(GameDriver.UP, 40);
                    g.hold('5', 800);
                }
            } else if (!(Boolean) g.field("dirty")) {
                step(g, player, WalkingTest.px(cop, "posX"), WalkingTest.px(cop, "posY"), 150);
            } else {
                g.hold('5', 600);
            }
        }
        assertTrue("a crime seen by the police raises the wanted level", g.intField("defaultAlpha") >= 1);
        int level = g.intField("defaultAlpha");
        boolean lit = false;
        for (int i = 0; i < 50 && !lit; i++) {
            lit = g.pixel(8, 8) == 0xffffff;
            Thread.sleep(60);
        }
        assertTrue("the HUD lights a wanted pip", lit);
        assertTrue("pips beyond the level stay dark", level >= 5 || g.pixel(8 + 15 * 4, 8) != 0xffffff);

        // The police hunt the wanted player (mode 9, after it).
        boolean hunting = false;
        for (int i = 0; i < 20 && !hunting && !dead(g); i++) {
            for (Object a = ((Object[]) g.field("spriteLists"))[2]; a != null; a = WalkingTest.get(a, "next")) {
                hunting |= (flags(a) & 0x20) != 0 && WalkingTest.attr(a, 6) == 9 && WalkingTest.get(a, "target") == player;
            }
            Thread.sleep(125);
        }
        assertTrue("a police officer hunts the player", hunting || dead(g));

        // Standing in their fire, the player dies; while nobody sees it the wanted points drain.
        end = System.currentTimeMillis() + 60000;
        while (!dead(g) && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue("the player dies", dead(g) || seenDead);
        if (dead(g)) {
            assertEquals("no health", 0, g.intField("health"));
            int points = g.intField("bonusTimer");
            Thread.sleep(3500);
            assertTrue("unseen, the wanted points drain: " + points + " -> " + g.intField("bonusTimer"), g.intField("bonusTimer") < points);
            // Then a key brings the player back at the area's respawn point, healthy and not wanted.
            g.press(GameDriver.FIRE);
            for (int i = 0; i < 20 && dead(g); i++) Thread.sleep(100);
        }
        assertFalse("alive again", dead(g));
        player = g.field("player");
        assertEquals("health restored", 100, stats(player)[0]);
        assertEquals("no longer wanted", 0, g.intField("defaultAlpha"));
        assertEquals(5, g.mode());
    }
}
