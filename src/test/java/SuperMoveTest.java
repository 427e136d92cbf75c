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

    /** Attacks until power is full, then waits for the last move to end, so no hit adds to it. */
    private static void fillPower() throws Exception {
        Phone.attackUntil(() -> meter() == maxMeter());
        long end = System.currentTimeMillis() + 3000;
        while (((Byte) Phone.get(Phone.fighter(true), "mode")).intValue() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void wrongDigitHalvesPowerAndSixRightStartTheSpecial() throws Exception {
        Phone.toTitleMenu();
        Phone.toStoryFight();
        Phone.press('0');
        assertEquals("not without full power", 36, Phone.scene());
        fillPower();
        Phone.press('0');
        assertEquals(37, Phone.scene());
        Phone.press('9');
        assertEquals(36, Phone.scene());
        assertEquals("a wrong digit halves power", maxMeter() / 2, meter());
        fillPower();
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
