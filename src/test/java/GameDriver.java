import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator's headless device (240 x 320, record stores in memory,
 * the project's JAD) and drives its canvas as a player would: key presses and releases, pointer
 * taps. The game runs in MicroEmulator's MIDlet class loader, so its state is read by reflection.
 * One game per JVM: Surefire forks a JVM for each test class.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final Object canvas;
    final Class<?> engine;

    private GameDriver(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        engine = midlet.getClass().getClassLoader().loadClass("GameEngine");
        canvas = get(midlet.getClass(), "game");
    }

    static GameDriver start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--propertiesjad", "src/main/resources/GloftAMGA.jad", "GloftAMGA"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) Thread.sleep(50);
        return new GameDriver(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * The next run: after this game has ended, starts the MIDlet again in the same emulator, in a
     * new class loader (fresh static state) with the same in-memory record stores.
     */
    GameDriver restart() throws Exception {
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        long end = System.currentTimeMillis() + 20000;
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        while ((m == midlet || !m.getClass().getName().equals("GloftAMGA")) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            m = MIDletBridge.getCurrentMIDlet();
        }
        return new GameDriver(m);
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A static field of GameEngine. */
    Object field(String name) throws Exception {
        return get(engine, name);
    }

    int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        Field f = engine.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of GameEngine, or of the class named before a dot. */
    Object call(String name, Object... args) throws Exception {
        Class<?> c = engine;
        if (name.contains(".")) {
            c = engine.getClassLoader().loadClass(name.substring(0, name.indexOf('.')));
            name = name.substring(name.indexOf('.') + 1);
        }
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a method of the canvas that takes ints (or nothing), as the platform does. */
    void canvasCall(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = engine.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // Through a method handle: after 15 calls Method.invoke makes an accessor class that the
        // MIDlet class loader cannot link (IllegalAccessError), so long key sequences would fail.
        try {
            java.lang.invoke.MethodHandles.lookup().unreflect(m).bindTo(canvas).invokeWithArguments(values);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** Presses and releases a key, one frame apart, then waits a frame for the game to see it. */
    void press(int key) throws Exception {
        canvasCall("keyPressed", key);
        Thread.sleep(150);
        canvasCall("keyReleased", key);
        long released = System.currentTimeMillis();
        Thread.sleep(250);
        // A slow frame (the emulator's first sound player takes ~350 ms) must still see the release
        // before the next press: a release and a press of the same key in one frame read as held.
        frameAfter(released);
    }

    /** Waits (at most 2 s) until a frame has begun after the time given. */
    void frameAfter(long time) throws Exception {
        long end = time + 2000;
        if (((Number) field("animClock")).longValue() <= time) {
            while (((Number) field("animClock")).longValue() <= time && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            Thread.sleep(30);
        }
    }

    /** Holds a key down for the time given (walking, driving), then releases it. */
    void hold(int key, long millis) throws Exception {
        canvasCall("keyPressed", key);
        Thread.sleep(millis);
        canvasCall("keyReleased", key);
        Thread.sleep(150);
    }

    void tap(int x, int y) throws Exception {
        canvasCall("pointerPressed", x, y);
        Thread.sleep(150);
        canvasCall("pointerReleased", x, y);
        Thread.sleep(250);
    }

    /** Touches a point and holds it (screens that read the touch point on each frame need a few frames). */
    void touch(int x, int y, long millis) throws Exception {
        canvasCall("pointerPressed", x, y);
        Thread.sleep(millis);
        canvasCall("pointerReleased", x, y);
        Thread.sleep(250);
    }

    /**
     * Taps the centre of the newest touch region the game registered with this id (Rect tag). The
     * game re-registers its regions on every paint, and a region added clears a pending tap, so the
     * tap is made in the frame's idle time (40 to 90 ms after the frame began, the loop's sleep).
     */
    void tapRegion(int tag) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            long since = System.currentTimeMillis() - ((Number) field("animClock")).longValue();
            if (since < 40 || since > 90) {
                Thread.sleep(2);
                continue;
            }
            Object[] regions = ((java.util.Vector<?>) field("messages")).toArray();
            for (int i = regions.length - 1; i >= 0; i--) {
                Object r = regions[i];
                Class<?> c = r.getClass();
                int[] v = new int[5];
                String[] names = {"x", "y", "width", "height", "tag"};
                for (int k = 0; k < 5; k++) {
                    Field f = c.getDeclaredField(names[k]);
                    f.setAccessible(true);
                    v[k] = f.getInt(r);
                }
                if (v[4] != tag) continue;
                tap(v[0] + v[2] / 2, v[1] + v[3] / 2);
                return;
            }
            Thread.sleep(60);
        }
        throw new AssertionError("no touch region " + tag);
    }

    /** The colour (0xRRGGBB) of a pixel of the device screen as last painted. */
    int pixel(int x, int y) {
        org.microemu.device.j2se.J2SEMutableImage screen = (org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((java.awt.image.BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    int mode() throws Exception {
        return intField("screenMode");
    }

    /** Waits until the screen mode is the one given; fails with the mode it ended in. */
    void waitMode(int mode, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (mode() != mode) {
            if (System.currentTimeMillis() > end) throw new AssertionError("mode " + mode() + ", expected " + mode);
            Thread.sleep(50);
        }
    }

    /** The commands of the menu on screen, without the hidden ones (bit 0x20000). */
    java.util.List<Integer> menu() throws Exception {
        int[] items = (int[]) field("menuLayout");
        java.util.List<Integer> out = new java.util.ArrayList<Integer>();
        for (int i = 1; i < items.length - 2; i++) if ((items[i] & 0x20000) == 0) out.add(items[i] & 0xffff);
        return out;
    }

    /** Moves the menu cursor to the command given and selects it. */
    void choose(int command) throws Exception {
        for (int i = 0; i < 30 && command(intField("menuOriginX")) != command; i++) press(DOWN);
        if (command(intField("menuOriginX")) != command) throw new AssertionError("no command " + command + " in " + menu());
        press(FIRE);
    }

    private int command(int index) throws Exception {
        return ((int[]) field("menuLayout"))[index] & 0xffff;
    }

    /** The command of the focused menu row. */
    int focused() throws Exception {
        return command(intField("menuOriginX"));
    }
}
