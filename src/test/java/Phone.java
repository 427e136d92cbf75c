import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test support: starts GTSMIDlet in the headless MicroEmulator with the handset profile, as the
 * phone's application manager does (startApp), and presses the handset's keys.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, BACK = -21, OK = -22;

    /** Starts the MIDlet and waits until the startup screen has handed over to the game canvas. */
    public static void start() throws Exception {
        Headless.main(new String[] {"--device", "org/microemu/device/default/gts.xml", "--appclassloader", "system",
                "GTSMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (GTSMIDlet.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, then lets two frames pass. */
    public static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(120);
        display.keyReleased(keyCode);
        Thread.sleep(130);
    }

    /** Presses the digit keys of a string, '*' and '#' included, one after another. */
    public static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Waits until the game shows the scene; false when it does not come within the time. */
    public static boolean waitScene(int scene, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.sceneId != scene && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameCanvas.sceneId == scene;
    }

    /** Starts the MIDlet and goes on to the title menu, scene 1. */
    public static void toTitleMenu() throws Exception {
        start();
        if (!waitScene(0, 30000)) {
            throw new AssertionError("no 'press any key' scene, at scene " + GameCanvas.sceneId);
        }
        press(SELECT);
        if (!waitScene(1, 5000)) {
            throw new AssertionError("no title menu, at scene " + GameCanvas.sceneId);
        }
    }
}
