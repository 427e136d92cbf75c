import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the title menu has seven items, and its last one ends the run loop and the MIDlet. */
public class TitleMenuTest {
    @Test
    public void sevenItemsWrapAndExitDestroysTheMidlet() throws Exception {
        Phone.toTitleMenu();
        byte[] selection = (byte[]) Phone.get(Phone.canvas(), "titleMenuSel");
        Phone.press(Phone.UP);
        assertEquals("up from the first item wraps to exit", 6, selection[0]);
        Phone.press(Phone.DOWN);
        assertEquals(0, selection[0]);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Thread.sleep(1000);
        assertEquals(Boolean.FALSE, Phone.get(Phone.canvas(), "running"));
        assertFalse("the MIDlet is destroyed", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GTSMIDlet"));
    }
}
