import java.util.concurrent.Callable;

/**
 * What the tests of the story's jobs (missions, briefing, purchase, ransom, chapter switch,
 * ending) share: play from the start, walk to a place of the story's map, page its texts.
 * Places are the level scripts' (place, area) pairs (frameTable records of the area's group).
 */
final class StoryJobs {
    private StoryJobs() {
    }

    static Object player(GameDriver g) throws Exception {
        return g.field("player");
    }

    static int x(GameDriver g) throws Exception {
        return WalkingTest.px(player(g), "posX");
    }

    static int y(GameDriver g) throws Exception {
        return WalkingTest.px(player(g), "posY");
    }

    /** The centre of a place of the start area (a 24 x 24 box), in world pixels: {x, y}. */
    static int[] place(GameDriver g, int place) throws Exception {
        int area = ((byte[]) g.field("headerBytes"))[5];
        int x = ((Number) g.call("toPixelX", area, place)).intValue() >> 8;
        int y = ((Number) g.call("toPixelY", area, place)).intValue() >> 8;
        return new int[] {x + 12, y + 12};
    }

    /** The marker of a level: the place named by its script's first command. */
    static int[] marker(GameDriver g, int level) throws Exception {
        return place(g, ((short[][]) g.field("foreground"))[level][1]);
    }

    static boolean running(GameDriver g, int level) throws Exception {
        return g.intField("currentLevel3") == level;
    }

    /**
     * Walks with the arrow keys to a point, along one axis at a time (across first, or down
     * first), until within 8 pixels of it or until the condition holds.
     */
    static void walkTo(GameDriver g, int tx, int ty, boolean acrossFirst, Callable<Boolean> until) throws Exception {
        for (int i = 0; i < 80 && !until.call(); i++) {
            int dx = tx - x(g), dy = ty - y(g);
            if (Math.abs(dx) <= 8 && Math.abs(dy) <= 8) return;
            boolean across = acrossFirst ? Math.abs(dx) > 8 : Math.abs(dy) <= 8;
            int distance = across ? Math.abs(dx) : Math.abs(dy);
            int key = across ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (dy > 0 ? GameDriver.DOWN : GameDriver.UP);
            g.hold(key, Math.max(100, Math.min(500, distance * 9)));
        }
    }

    /** Walks to a level's marker until its script runs. */
    static void startAt(GameDriver g, int level, boolean acrossFirst) throws Exception {
        int[] m = marker(g, level);
        walkTo(g, m[0], m[1], acrossFirst, () -> g.intField("currentLevel3") >= 0);
        for (int i = 0; i < 20 && !running(g, level); i++) Thread.sleep(50);
    }

    /** The text of the dialog on screen ("" when none). */
    static String dialog(GameDriver g) throws Exception {
        return (String) g.field("pendingText");
    }

    /** Waits for a dialog to come up (the game shows it over a few frames), then pages it away. */
    static void pageDialog(GameDriver g) throws Exception {
        for (int i = 0; i < 40 && "".equals(dialog(g)); i++) Thread.sleep(50);
        for (int i = 0; i < 20 && !"".equals(dialog(g)); i++) g.press(GameDriver.FIRE);
    }

    /** Money the player can spend: the character's money plus what the running mission holds. */
    static int money(GameDriver g) throws Exception {
        return ((int[]) g.field("costTable"))[g.intField("difficulty")] + g.intField("bonusAmount");
    }

    /** Two-bit state of a level in the saved progress: 0 locked, 1 open, 2 done, 3 started. */
    static int state(GameDriver g, int level) throws Exception {
        return ((byte[]) g.field("bitFlags"))[level / 4] >> (level % 4 * 2) & 3;
    }

    /** Saved progress set directly, to reach a late mission at once: levels given open, earlier ones done. */
    static void progress(GameDriver g, int... open) throws Exception {
        byte[] flags = (byte[]) g.field("bitFlags");
        java.util.Arrays.fill(flags, (byte) 0);
        int last = 0;
        for (int level : open) last = Math.max(last, level);
        for (int level = 0; level < Math.min(last, 4); level++) flags[level / 4] |= 2 << (level % 4 * 2);
        for (int level : open) flags[level / 4] = (byte) (flags[level / 4] & ~(3 << (level % 4 * 2)) | 1 << (level % 4 * 2));
    }

    /** Skips the mission's result screen (pauseDepth: 1 or more done, -1 failed) with the left soft key. */
    static void skipResult(GameDriver g) throws Exception {
        for (int i = 0; i < 30 && g.intField("pauseDepth") != 0; i++) g.press(GameDriver.SOFT_LEFT);
        for (int i = 0; i < 40 && g.intField("pauseDepth") != 0; i++) Thread.sleep(50);
    }

    /** Counts the pixels of a colour in a screen band. */
    static int count(GameDriver g, int colour, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (g.pixel(x, y) == colour) n++;
        return n;
    }
}
