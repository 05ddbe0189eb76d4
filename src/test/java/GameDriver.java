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

    private void canvasCall(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = engine.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(canvas, values);
    }

    /** Presses and releases a key, one frame apart, then waits a frame for the game to see it. */
    void press(int key) throws Exception {
        canvasCall("keyPressed", key);
        Thread.sleep(150);
        canvasCall("keyReleased", key);
        Thread.sleep(250);
    }

    void tap(int x, int y) throws Exception {
        canvasCall("pointerPressed", x, y);
        Thread.sleep(150);
        canvasCall("pointerReleased", x, y);
        Thread.sleep(250);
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
}
