import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5, driving: getting into a parked car, accelerating, steering, braking, reversing, getting out. */
public class DrivingTest {

    /** The key that asks for heading d (0 right, 4 up, 8 left, 12 down; odd headings have none). */
    static int keyFor(int d) {
        switch (d) {
            case 0: return GameDriver.RIGHT;
            case 2: return '3';
            case 4: return GameDriver.UP;
            case 6: return '1';
            case 8: return GameDriver.LEFT;
            case 10: return '7';
            case 12: return GameDriver.DOWN;
            default: return '9';
        }
    }

    static int energy(Object car) throws Exception {
        return (Integer) WalkingTest.get(car, "energy");
    }

    @Test
    public void entersDrivesSteersBrakesReversesAndLeavesACar() throws Exception {
        GameDriver g = GameDriver.start();
        WalkingTest.newGameByTouch(g);
        Object walker = g.field("player");
        Object car = WalkingTest.parkedCar(g);

        // 0 near a car: the player walks to it and gets in; the car becomes the player.
        for (int i = 0; i < 10 && WalkingTest.px(walker, "posX") > WalkingTest.px(car, "posX") + 60; i++) g.hold(GameDriver.LEFT, 80);
        g.press('0');
        for (int i = 0; i < 40 && g.field("player") != car; i++) Thread.sleep(100);
        assertSame("in the car", car, g.field("player"));
        assertFalse("not on foot", (Boolean) g.field("canLand"));
        assertEquals("driving state", 3, WalkingTest.attr(car, 0));

        Thread.sleep(300);
        int carColour = g.pixel(WalkingTest.screenX(g, WalkingTest.px(car, "posX")) - 6, WalkingTest.screenY(g, WalkingTest.px(car, "posY")));

        // Accelerate toward the way it faces (right).
        int heading = WalkingTest.attr(car, 1);
        int x = WalkingTest.px(car, "posX"), y = WalkingTest.px(car, "posY");
        g.hold(keyFor(heading), 1000);
        assertTrue("speed up: " + energy(car), energy(car) > 0);
        assertTrue("gear engaged", WalkingTest.attr(car, 19) > 0);
        assertTrue("moves right: " + x + " -> " + WalkingTest.px(car, "posX"), WalkingTest.px(car, "posX") > x + 20);

        // The camera follows and the car is drawn where it is (read again while it still coasts
        // between the frame and the reading).
        int sx = 0, sy = 0;
        for (int i = 0; i < 20 && (i == 0 || g.pixel(sx - 6, sy) != carColour); i++) {
            Thread.sleep(150);
            sx = WalkingTest.screenX(g, WalkingTest.px(car, "posX"));
            sy = WalkingTest.screenY(g, WalkingTest.px(car, "posY"));
        }
        assertTrue("on screen: " + sx + "," + sy, sx > 0 && sx < 240 && sy > 18 && sy < 272);
        assertEquals("the car's box is drawn there", carColour, g.pixel(sx - 6, sy));

        // Steer: asking for down turns the car toward it.
        y = WalkingTest.px(car, "posY");
        g.hold(GameDriver.DOWN, 600);
        heading = WalkingTest.attr(car, 1);
        assertTrue("turned toward down: " + heading, heading >= 12 && heading <= 15);
        assertTrue("and goes down: " + y + " -> " + WalkingTest.px(car, "posY"), WalkingTest.px(car, "posY") > y);

        // Brake with #: the car stops.
        g.hold('#', 1500);
        assertEquals("stopped", 0, energy(car));
        x = WalkingTest.px(car, "posX");
        y = WalkingTest.px(car, "posY");
        Thread.sleep(300);
        assertEquals("stands", x, WalkingTest.px(car, "posX"));

        // Reverse: asking for the way behind it backs the car up toward there.
        heading = WalkingTest.attr(car, 1);
        int back = (heading + 8) & 14;
        if (Math.abs(back - heading) < 7 || Math.abs(back - heading) > 9) back = (back + 8) & 14;
        if (Math.abs(back - heading) < 7 || Math.abs(back - heading) > 9) back = (heading + 7) & 14;
        g.canvasCall("keyPressed", keyFor(back));
        int least = 0;
        for (int i = 0; i < 8; i++) {
            Thread.sleep(125);
            least = Math.min(least, energy(car));
        }
        g.canvasCall("keyReleased", keyFor(back));
        assertTrue("reverse gear: energy " + least, least < 0);
        int dx = WalkingTest.px(car, "posX") - x, dy = WalkingTest.px(car, "posY") - y;
        double angle = Math.PI * back / 8;
        assertTrue("backs toward heading " + back + ": " + dx + "," + dy, dx * Math.cos(angle) - dy * Math.sin(angle) > 5);
        g.hold('#', 1500);

        // 0 gets out: the walker is the player again, the car stays parked in the world.
        g.press('0');
        for (int i = 0; i < 20 && g.field("player") == car; i++) Thread.sleep(100);
        assertSame("on foot", walker, g.field("player"));
        assertTrue((Boolean) g.field("canLand"));
        assertNotSame(car, g.field("player"));
        assertEquals("the car is parked", 5, WalkingTest.attr(car, 0));
        assertNotEquals("the walker stands beside it", WalkingTest.px(car, "posX"), WalkingTest.px(walker, "posX"));
    }
}
