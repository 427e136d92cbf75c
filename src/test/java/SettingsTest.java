/*
 * Walks from the title menu into scene 2 and switches the music off and back on, reading the
 * canvas's player field and the static soundOn flag after each choice. The final BACK has to
 * return to scene 1.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 3: the settings switch the title music off and on. */
public class SettingsTest {
    @Test
    public void musicSwitchStopsAndRestartsTheMidi() throws Exception {
        Phone.toTitleMenu();
        Object canvas = Phone.canvas();
        // Music has to be running at the title already, or the later null check would prove
        // nothing.
        assertEquals(Player.STARTED, ((Player) Phone.get(canvas, "player")).getState());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitScene(2, 5000));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertNull("off stops the music", Phone.get(canvas, "player"));
        assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "soundOn"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertEquals("on plays /bk.mid again", Player.STARTED, ((Player) Phone.get(canvas, "player")).getState());
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScene(1, 5000));
    }
}
