/*
 * Pauses and restarts the running MIDlet through MicroEmulator's bridge. It checks that the title
 * canvas stays current, that its player is null while paused, and that the shifted scene number
 * holds until 5 brings the scene back.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: the phone pauses the MIDlet and starts it again; 5 continues the hidden scene. */
public class SystemPauseTest {
    @Test
    public void pauseHidesTheSceneAndFiveContinuesIt() throws Exception {
        Phone.toTitleMenu();
        Object canvas = Phone.canvas();
        MIDletBridge.getMIDletAccess().pauseApp();
        // The title menu is scene 1, so while it is hidden the scene reads 1 + 250 = 251.
        assertEquals("hidden scenes are kept 250 higher", 251, Phone.scene());
        assertNull("the music stops", Phone.get(canvas, "player"));
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        Phone.press('4');
        assertEquals("only 5 continues", 251, Phone.scene());
        Phone.press('5');
        assertEquals(1, Phone.scene());
        assertEquals(Player.STARTED, ((Player) Phone.get(canvas, "player")).getState());
    }
}
