import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test support: starts GTSMIDlet in the headless MicroEmulator with the handset profile, as the
 * phone's application manager does (startApp), and presses the handset's keys. The emulator loads
 * the MIDlet through its own class loader, which serves the game's resources to every class as a
 * phone does, so the tests reach the game's classes by name.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, BACK = -21, OK = -22;

    private static ClassLoader loader;

    /** Starts the MIDlet and waits until the startup screen has handed over to the game canvas. */
    public static void start() throws Exception {
        Headless.main(new String[] {"--device", "org/microemu/device/default/gts.xml", "--appclassloader", "relaxed",
                "GTSMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        while (canvas() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** The game's class of that name, as the emulator loaded it. */
    public static Class gameClass(String name) throws ClassNotFoundException {
        return loader.loadClass(name);
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static field of a game class. */
    public static Object get(String type, String name) throws Exception {
        return field(gameClass(type), name).get(null);
    }

    /** A field of a game object. */
    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void set(String type, String name, Object value) throws Exception {
        field(gameClass(type), name).set(null, value);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a method by name on a game object, or a static one when target is a class name. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class type = target instanceof String ? gameClass((String) target) : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The game canvas, GTSMIDlet.canvas. */
    public static Object canvas() throws Exception {
        return get("GTSMIDlet", "canvas");
    }

    public static int scene() throws Exception {
        return ((Integer) get("GameCanvas", "sceneId")).intValue();
    }

    /** Presses and releases a key, then lets two frames pass. */
    public static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(120);
        display.keyReleased(keyCode);
        Thread.sleep(130);
    }

    /** Presses the keys of a string of digits, '*' and '#', one after another. */
    public static void keys(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Waits until the game shows the scene; false when it does not come within the time. */
    public static boolean waitScene(int scene, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (scene() != scene && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return scene() == scene;
    }

    /** Waits for the scene and fails when it does not come. */
    public static void await(int scene, long millis) throws Exception {
        if (!waitScene(scene, millis)) {
            throw new AssertionError("no scene " + scene + ", at scene " + scene());
        }
    }

    public static Object battle() throws Exception {
        return get(canvas(), "battle");
    }

    /** The player, battle.leftFighter, or the opponent, battle.rightFighter. */
    public static Object fighter(boolean player) throws Exception {
        return get(battle(), player ? "leftFighter" : "rightFighter");
    }

    public static int health(boolean player) throws Exception {
        return ((Short) get(fighter(player), "health")).intValue();
    }

    /** From the title menu into the mode select, the mode at that place, and its first pick. */
    public static void chooseMode(int mode, int scene) throws Exception {
        press(SELECT);
        await(12, 5000);
        for (int i = 0; i < mode; i++) {
            press(DOWN);
        }
        press(SELECT);
        await(scene, 8000);
    }

    /** Pages through the story text, waits out the round intro and the key lock, in the fight. */
    public static void toFight(int scene) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (scene() != scene && System.currentTimeMillis() < end) {
            if (scene() == 34) {
                press('5');
            }
            Thread.sleep(50);
        }
        await(scene, 100);
        Thread.sleep(700);
    }

    /** From the title menu into the first story fight, scene 36, with the first fighter. */
    public static void toStoryFight() throws Exception {
        chooseMode(0, 21);
        press(SELECT);
        await(31, 3000);
        press(SELECT);
        toFight(36);
    }

    /** Walks in and attacks with 3, 9 and 6 until the condition holds or the fight scene ends. */
    public static void attackUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        int fight = scene();
        long end = System.currentTimeMillis() + 60000;
        for (int i = 0; scene() == fight && !done.call() && System.currentTimeMillis() < end; i++) {
            press(i % 4 == 0 ? '6' : i % 2 == 0 ? '3' : '9');
        }
    }

    /** The title cheat as GameCanvas checks it (0x22114343), which leaves the menu where it was. */
    public static void cheat() throws Exception {
        keys("88226464");
    }

    /** Ends the round with the cheat's 7, waits for the result scene and out its key lock. */
    public static void knockOut(int resultScene) throws Exception {
        press('7');
        await(resultScene, 2000);
        Thread.sleep(700);
    }

    /** Starts the MIDlet and goes on to the title menu, scene 1. */
    public static void toTitleMenu() throws Exception {
        start();
        if (!waitScene(0, 30000)) {
            throw new AssertionError("no 'press any key' scene, at scene " + scene());
        }
        press(SELECT);
        if (!waitScene(1, 5000)) {
            throw new AssertionError("no title menu, at scene " + scene());
        }
    }
}
