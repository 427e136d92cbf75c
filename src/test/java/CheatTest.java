import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the title cheat unlocks survival for every fighter, and 7 then ends the enemy's health. */
public class CheatTest {
    @Test
    public void cheatUnlocksSurvivalAndSevenEndsTheEnemy() throws Exception {
        Phone.toTitleMenu();
        Phone.keys("8822646");
        assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "cheatUnlocked"));
        Phone.keys("4");
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "cheatUnlocked"));
        assertEquals("the menu stays on its first item", 0, ((byte[]) Phone.get(Phone.canvas(), "titleMenuSel"))[0]);
        Phone.press('7'); // outside a fight 7 does nothing, and the game goes on
        Phone.chooseMode(2, 70);
        Phone.press(Phone.SELECT);
        Phone.toFight(73);
        Phone.press('7');
        Phone.await(72, 5000);
        assertEquals("won, on to the next opponent", 1, ((Byte) Phone.get(Phone.canvas(), "battleResult")).intValue());
    }
}
