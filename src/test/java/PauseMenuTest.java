/*
 * Opens the pause menu of the first story fight with '#' and steps through its items by DOWN, UP
 * and SELECT, checking the scene reached or the static soundOn flag after each one. The right soft
 * key, OK, is checked as a second way to pause.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the pause menu of a fight: continue, move list, music toggle and main menu. */
public class PauseMenuTest {
    @Test
    public void pauseMenuItems() throws Exception {
        Phone.toTitleMenu();
        Phone.toStoryFight();
        Phone.press('#');
        assertEquals(81, Phone.scene());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("the move list", 86, Phone.scene());
        Phone.press(Phone.BACK);
        assertEquals(81, Phone.scene());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // With music off the canvas has no player object; the next SELECT on the same item flips
        // soundOn back.
        assertEquals("music off", Boolean.FALSE, Phone.get("GameCanvas", "soundOn"));
        assertNull(Phone.get(Phone.canvas(), "player"));
        Phone.press(Phone.SELECT);
        assertEquals("music on", Boolean.TRUE, Phone.get("GameCanvas", "soundOn"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("continue", 36, Phone.scene());
        Phone.press(Phone.OK);
        assertEquals("the right soft key pauses too", 81, Phone.scene());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.await(1, 5000);
        // The canvas's battle field is null once the fight is left for the title menu.
        assertNull("the fight is left", Phone.battle());
    }
}
