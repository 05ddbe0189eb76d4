import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 5, walking: keys and touch move the player, the camera follows, the map and actors stop it. */
public class WalkingTest {

    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // the superclass may hold it
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** An int field of a world object, in whole pixels when it is a position. */
    static int px(Object sprite, String name) throws Exception {
        return ((Integer) get(sprite, name)) >> 8;
    }

    static byte attr(Object sprite, int i) throws Exception {
        return ((byte[]) get(sprite, "attrs"))[i];
    }

    /**
     * From the start to play as a touch user: the main menu, a new game, and the story page that
     * opens it paged with its "next" touch label. The game turns the last touch point into walking
     * until the finger is lifted; this leaves no touch point held.
     */
    static void newGameByTouch(GameDriver g) throws Exception {
        NewGameTest.toMainMenu(g);
        g.choose(8);
        g.waitMode(17, 40000);
        for (int i = 0; i < 10 && g.mode() == 17; i++) g.tapRegion(10);
        g.waitMode(5, 5000);
        Thread.sleep(300);
    }

    /** Where the game draws a world point on the screen (the play area starts 18 rows down). */
    static int screenX(GameDriver g, int x) throws Exception {
        return x - g.intField("cameraX3");
    }

    static int screenY(GameDriver g, int y) throws Exception {
        return y - g.intField("cameraY3") + 18;
    }

    /** The parked car (a world object in state 5, list 3) nearest to the player. */
    static Object parkedCar(GameDriver g) throws Exception {
        Object player = g.field("player"), best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Object a = ((Object[]) g.field("spriteLists"))[3]; a != null; a = get(a, "next")) {
            int dx = px(a, "posX") - px(player, "posX"), dy = px(a, "posY") - px(player, "posY");
            if (attr(a, 0) == 5 && dx * dx + dy * dy < bestDistance) {
                best = a;
                bestDistance = dx * dx + dy * dy;
            }
        }
        if (best == null) throw new AssertionError("no parked car");
        return best;
    }

    @Test
    public void walksByKeysAndTouchWithTheCameraAndIsStoppedByMapAndActors() throws Exception {
        GameDriver g = GameDriver.start();
        newGameByTouch(g);
        Object player = g.field("player");
        int x = px(player, "posX"), y = px(player, "posY");
        Thread.sleep(500);
        assertEquals("no touch held, no key: the player stands", x, px(player, "posX"));

        // Up from the start point the player stands just right of a building (x 66-241 of the
        // area): walking left is stopped by the map.
        g.hold(GameDriver.UP, 600);
        assertTrue("up: " + y + " -> " + px(player, "posY"), px(player, "posY") < y - 40);
        x = px(player, "posX");
        g.hold(GameDriver.LEFT, 700);
        int edge = 2112 + 242;
        assertTrue("the building stops the walk: " + x + " -> " + px(player, "posX"), px(player, "posX") >= edge && px(player, "posX") < x);
        x = px(player, "posX");
        g.hold(GameDriver.LEFT, 300);
        assertEquals("still at the wall", x, px(player, "posX"));

        // The arrows and the digits walk; the camera follows.
        x = px(player, "posX");
        y = px(player, "posY");
        int cameraX = g.intField("cameraX3");
        g.hold(GameDriver.RIGHT, 500);
        assertTrue("right: " + x + " -> " + px(player, "posX"), px(player, "posX") > x + 25);
        assertEquals("right keeps the row", y, px(player, "posY"));
        assertTrue("the camera follows", g.intField("cameraX3") > cameraX);
        assertEquals("facing right", 0, attr(player, 1));
        y = px(player, "posY");
        g.hold('8', 400);
        assertTrue("8 walks down", px(player, "posY") > y + 20);
        assertEquals("facing down", 12, attr(player, 1));
        y = px(player, "posY");
        g.hold('2', 400);
        assertTrue("2 walks up", px(player, "posY") < y - 20);
        x = px(player, "posX");
        g.hold('4', 200);
        assertTrue("4 walks left", px(player, "posX") < x - 8);
        g.hold('6', 200);

        // The player is drawn where its position and the camera say, standing on its point.
        Thread.sleep(400);
        int sx = screenX(g, px(player, "posX")), sy = screenY(g, px(player, "posY")) - 11;
        int body = g.pixel(sx, sy);
        assertNotEquals("the player's box differs from the pavement beside it", g.pixel(sx + 30, sy), body);

        // Touch: holding a point right of the player walks it there; lifting the finger stops it.
        x = px(player, "posX");
        g.touch(sx + 90, sy + 11, 500);
        assertTrue("touch walks right: " + x + " -> " + px(player, "posX"), px(player, "posX") > x + 20);
        x = px(player, "posX");
        Thread.sleep(500);
        assertEquals("lifted: it stops", x, px(player, "posX"));
        Thread.sleep(200);
        assertEquals("drawn at its new place", body, g.pixel(screenX(g, x), screenY(g, px(player, "posY")) - 11));

        // Another actor: walking into the parked car stops the player at its side.
        Object car = parkedCar(g);
        int carX = px(car, "posX"), carY = px(car, "posY");
        for (int i = 0; i < 30 && px(player, "posY") > carY + 3; i++) g.hold(GameDriver.UP, 60);
        for (int i = 0; i < 30 && px(player, "posY") < carY - 3; i++) g.hold(GameDriver.DOWN, 60);
        for (int i = 0; i < 30 && px(player, "posX") < carX + 50; i++) g.hold(GameDriver.RIGHT, 60);
        for (int i = 0; i < 30 && px(player, "posX") > carX + 90; i++) g.hold(GameDriver.LEFT, 60);
        Class<?> sprite = g.engine.getClassLoader().loadClass("Sprite");
        // A frame must take the last release first: a release and a press of one key in the same
        // frame read as a tap, and the key would be dropped on the next frame.
        g.frameAfter(System.currentTimeMillis());
        g.canvasCall("keyPressed", GameDriver.LEFT);
        int stopped = 0, at = -1;
        Object hit = null;
        for (int i = 0; i < 30 && stopped < 3; i++) {
            Thread.sleep(125);
            int now = px(player, "posX");
            stopped = now == at ? stopped + 1 : 0;
            at = now;
            if (GameDriver.get(sprite, "lastCollider") == car) hit = car;
        }
        g.canvasCall("keyReleased", GameDriver.LEFT);
        assertTrue("held at the car's right side: " + at + " (car " + carX + ")", stopped >= 3 && at > carX + 8);
        assertSame("the car is what it ran into", car, hit);
    }
}
