import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: with full power, 0 opens the six-digit entry; a wrong key halves power, all six start the special sequence. */
public class SuperMoveTest {
    private static int meter() throws Exception {
        return ((Short) Phone.get(Phone.fighter(true), "meter")).intValue();
    }

    private static int maxMeter() throws Exception {
        return ((Short) Phone.get(Phone.fighter(true), "maxMeter")).intValue();
    }

    @Test
    public void wrongDigitHalvesPowerAndSixRightStartTheSpecial() throws Exception {
        Phone.toTitleMenu();
        Phone.toStoryFight();
        Phone.press('0');
        assertEquals("not without full power", 36, Phone.scene());
        Phone.attackUntil(() -> meter() == maxMeter());
        Phone.press('0');
        assertEquals(37, Phone.scene());
        Phone.press('9');
        assertEquals(36, Phone.scene());
        assertEquals("a wrong digit halves power", maxMeter() / 2, meter());
        Phone.attackUntil(() -> meter() == maxMeter());
        Phone.press('0');
        assertEquals(37, Phone.scene());
        Object player = Phone.fighter(true);
        byte[] digits = (byte[]) Phone.get(Phone.canvas(), "comboKeys");
        for (int i = 0; i < 6; i++) {
            Phone.press('0' + digits[i]);
        }
        assertEquals(36, Phone.scene());
        int magicKey = ((Integer) Phone.get(player, "magicKey")).intValue();
        assertEquals("the special sequence", magicKey & 0xf, ((Byte) Phone.get(player, "comboLength")).intValue());
        assertTrue("power is spent, its hits refill it", meter() < maxMeter() / 2);
    }
}
