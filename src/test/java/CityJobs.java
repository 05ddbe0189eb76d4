import static org.junit.Assert.assertEquals;

/**
 * What the tests of the city's jobs (shop, trade, properties, convoy, street deals) share: play
 * from the start to the city, open its interaction points as the story does, walk to them.
 */
final class CityJobs {
    private CityJobs() {
    }

    /** From the start, as a player with keys: sound off, the title, New game, the story page, play. */
    static GameDriver play() throws Exception {
        GameDriver g = GameDriver.start();
        NewGameTest.toMainMenu(g);
        g.choose(8);
        NewGameTest.waitForPlay(g);
        return g;
    }

    /**
     * Opens interaction points of the given types (0 shop, 1 market, 3 property, 8 convoy) as
     * the end of the story's second mission does (its completion opcode 5: the kept state, then
     * spawnTileObjects on the player's area).
     */
    static void openPoints(GameDriver g, int... types) throws Exception {
        byte[] kept = (byte[]) g.field("eventFlags");
        for (int t : types) kept[t] = 1;
        Object player = g.field("player");
        int area = ((Number) g.call("tileIndex", WalkingTest.get(player, "posX"), WalkingTest.get(player, "posY"))).intValue();
        g.call("spawnTileObjects", g.intField("cameraTileX"), area);
    }

    static int money(GameDriver g) throws Exception {
        return ((int[]) g.field("costTable"))[0];
    }

    static void setMoney(GameDriver g, int value) throws Exception {
        ((int[]) g.field("costTable"))[0] = value;
    }

    /** The interaction point of a type standing in the world (a state-10 actor of list 2). */
    static Object point(GameDriver g, int type) throws Exception {
        short[][] table = (short[][]) g.field("collisionMap");
        for (Object a = ((Object[]) g.field("spriteLists"))[2]; a != null; a = WalkingTest.get(a, "next")) {
            int key = (Integer) WalkingTest.get(a, "cellKey");
            if (WalkingTest.attr(a, 0) == 10 && key != -1 && (table[key & 0xff][(key >> 8 & 0xff) * 6 + 3] & 0xf) == type) return a;
        }
        throw new AssertionError("no interaction point of type " + type);
    }

    /** Walks (arrow keys) until the player stands within a few pixels of the point given. */
    static void walkTo(GameDriver g, int x, int y) throws Exception {
        Object player = g.field("player");
        for (int i = 0; i < 60; i++) {
            int dx = x - WalkingTest.px(player, "posX"), dy = y - WalkingTest.px(player, "posY");
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) return;
            boolean across = Math.abs(dx) >= Math.abs(dy);
            int distance = across ? Math.abs(dx) : Math.abs(dy);
            int key = across ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (dy > 0 ? GameDriver.DOWN : GameDriver.UP);
            g.hold(key, Math.max(40, Math.min(600, distance * 10)));
        }
        throw new AssertionError("could not walk to " + x + "," + y);
    }

    /** Walks to the interaction point of the type given; the game then offers it (key 0). */
    static void walkToPoint(GameDriver g, int type) throws Exception {
        Object p = point(g, type);
        walkTo(g, WalkingTest.px(p, "posX"), WalkingTest.px(p, "posY"));
        Thread.sleep(300);
        assertEquals("the point is offered", type, g.intField("pendingAction"));
    }
}
