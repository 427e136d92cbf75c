/*
 * Starts the MIDlet and checks that the game canvas is the emulator's current displayable. It then
 * calls two static checks that must return false, waits through scenes -1 and 0, and expects
 * SELECT to reach the title menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the startup canvas runs its own payload and hands over to the game canvas. */
public class StartupTest {
    @Test
    public void startupRunsItsFramesThenHandsOverToTheGame() throws Exception {
        Phone.start();
        assertNotNull("the game canvas takes over", Phone.canvas());
        assertSame(Phone.canvas(), org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        assertEquals(Boolean.FALSE, Phone.call("GameCanvas", "checkStringIntegrity18"));
        assertEquals(Boolean.FALSE, Phone.call("GameCanvas", "checkStringIntegrity19"));
        assertTrue("logo, then 'press any key'", Phone.waitScene(-1, 10000));
        assertTrue(Phone.waitScene(0, 15000));
        Phone.press(Phone.SELECT);
        assertTrue("title menu", Phone.waitScene(1, 5000));
    }
}
