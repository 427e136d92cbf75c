/*
 * MIDlet lifecycle hooks for the game canvas. Only the first startApp creates a GameCanvas and
 * starts its thread, counted by startCount. Later starts resume the canvas held in the static
 * field, which initialize sets. Pausing suspends and hides it, and destroying clears the display
 * before notifying.
 */
import javax.microedition.midlet.MIDlet;

public class GTSMIDlet extends MIDlet {

    public static GameCanvas canvas;
    public static GTSMIDlet midlet;
    public static int startCount = 0;

    public final void startApp() {
        if (GTSMIDlet.startCount == 0) {
            new GameCanvas(this).startThread();
            ++GTSMIDlet.startCount;
            return;
        }
        this.resumeCanvas();
    }

    public final void pauseApp() {
        GTSMIDlet.canvas.suspendDisplay();
        GTSMIDlet.canvas.hideNotify();
    }

    public final void destroyApp(final boolean unconditional) {
        GameCanvas.clearDisplay();
        this.notifyDestroyed();
    }

    public void initialize() {
        GTSMIDlet.midlet = this;
        GTSMIDlet.canvas = new GameCanvas();
    }

    public void resumeCanvas() {
        GTSMIDlet.canvas.resumeDisplay();
    }

    public void initGame() {
        this.initialize();
    }

    public void resumeGame() {
        this.resumeCanvas();
    }
}
