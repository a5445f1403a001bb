import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet once per JVM inside MicroEmulator without a window (its Headless
 * launcher: memory RMS, no display needed) and reaches into the running game. MicroEmulator loads
 * the MIDlet's classes through its own class loader, so the game's statics are read by reflection
 * through that loader. The MIDlet's own thread repaints the canvas every 35 ms; each paint is one
 * frame, and keys go through the canvas's own keyPressed/keyReleased.
 */
final class GameHarness {
    /**
     * Raw key codes handed unchanged to the canvas's keyPressed/keyReleased; nothing here
     * translates them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ClassLoader loader;
    private static Object canvas;

    /** Starts the MIDlet (first call only) and waits for its canvas. */
    static synchronized void start() throws Exception {
        // Only one MIDlet is started per JVM, so every later test continues the same running game
        // and its state.
        if (loader != null) {
            return;
        }
        // The MIDlet runs on MicroEmulator's own threads; the loop below polls until it is current
        // and has a canvas.
        Headless.main(new String[]{"GameMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (canvas == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not show its canvas");
            }
            Thread.sleep(20);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            // Compared by name because GameMIDlet here is loaded by the emulator's loader, and the
            // launcher MIDlet may be current first.
            if (midlet != null && midlet.getClass().getName().equals("GameMIDlet")) {
                // The loader must be set before get(), which loads the class through it. While
                // DisplayMetrics.current is still null, canvas stays null and polling goes on.
                loader = midlet.getClass().getClassLoader();
                canvas = get("DisplayMetrics", "current");
            }
        }
    }

    /** The MIDlet MicroEmulator runs now (its launcher once the game has exited). */
    static Object currentMidlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** A static field of a game class. */
    static Object get(String className, String name) throws Exception {
        // Needs start() first: with no loader this throws NullPointerException.
        return field(loader.loadClass(className), name).get(null);
    }

    /** A field of a game object. */
    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so superclasses are searched too; the
        // most derived class with the name wins.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void press(int key) throws Throwable {
        key("keyPressed", key);
    }

    static void release(int key) throws Throwable {
        key("keyReleased", key);
    }

    /** Presses and releases a key, with a frame between and after. */
    static void tap(int key) throws Throwable {
        press(key);
        frames(1);
        release(key);
        frames(1);
    }

    private static void key(String method, int key) throws Throwable {
        call(canvas, method, key);
    }

    /**
     * Calls a game method by name: a static one when target is a class name, else one of the
     * target object. Through a method handle: repeated Method.invoke would make the JVM generate an
     * accessor class, which MicroEmulator's class loader refuses.
     */
    static Object call(Object target, String name, Object... args) throws Throwable {
        // A String target always means a class name, so an instance method can never be called on
        // a String itself.
        Class<?> c = target instanceof String ? loader.loadClass((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched on name and argument count only. With overloads of equal arity the first
                // declared one found is used. Arguments must already fit the parameter types, so
                // byte parameters are passed (byte) casts.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    Object[] all = args;
                    // For an instance method the handle takes the receiver as its first argument.
                    if (!Modifier.isStatic(m.getModifiers())) {
                        all = new Object[args.length + 1];
                        all[0] = target;
                        System.arraycopy(args, 0, all, 1, args.length);
                    }
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits until the canvas has run n more frames (the level load sets the counter back to 0). */
    static void frames(int n) throws Exception {
        int last = getInt("DisplayMetrics", "tick");
        // Gives 5 s plus 100 ms per frame, so frames(30) may wait up to 8 s.
        long end = System.currentTimeMillis() + 5000 + n * 100L;
        for (int seen = 0; seen < n; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop stopped");
            }
            Thread.sleep(5);
            int now = getInt("DisplayMetrics", "tick");
            if (now != last) {
                // A tick lower than before means the counter was reset, and the real gap is
                // unknown, so it counts as one frame. Example: last 40, now 3 adds 1.
                seen += now > last ? now - last : 1;
                last = now;
            }
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs frames until the condition holds, failing after the given number of frames. */
    static void until(String what, int maxFrames, Condition condition) throws Exception {
        // The condition is checked before each frame. If it already holds, no frame runs; with
        // maxFrames 0 it is checked only once.
        for (int i = 0; !condition.holds(); i++) {
            if (i >= maxFrames) {
                throw new AssertionError("not reached: " + what);
            }
            frames(1);
        }
    }
}
