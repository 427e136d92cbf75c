import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 10: survival is offered once a fighter's story is cleared; a fighter without one is not
 * selectable; health, power and a time bonus carry into the next random opponent; a loss goes to
 * the score upload and then back to the title.
 */
public class SurvivalTest {
    @Test
    public void clearedFighterFightsInARowAndCarriesHealth() throws Exception {
        Phone.start();
        Phone.call("GameCanvas", "saveRecord", (byte) 2, (byte) 6, 0, (byte) 1);
        Phone.await(0, 30000);
        Phone.press(Phone.SELECT);
        Phone.await(1, 5000);
        Phone.chooseMode(2, 70);
        Phone.press(Phone.SELECT);
        assertEquals("no cleared story", 71, Phone.scene());
        Phone.await(70, 4000);
        Phone.press('2');
        Phone.press('2');
        Phone.press(Phone.SELECT);
        Phone.toFight(73);
        Object player = Phone.fighter(true);
        assertEquals((byte) 2, Phone.get(player, "listIndex"));
        Phone.set(player, "health", (short) 100);
        Phone.set(player, "meter", (short) 30);
        Phone.set(Phone.fighter(false), "health", (short) 0);
        Phone.await(72, 5000);
        Phone.toFight(73);
        assertNotSame(player, Phone.fighter(true));
        int carried = Phone.health(true);
        assertTrue("health plus a time bonus: " + carried, carried > 100 + 5 && carried <= 100 + 99);
        assertEquals((short) 30, Phone.get(Phone.fighter(true), "meter"));
        assertTrue("the time bonus is scored", ((Integer) Phone.get("Creature", "score")).intValue() > 0);
        Phone.set(Phone.fighter(true), "health", (short) 0);
        Phone.await(77, 2000);
        Thread.sleep(1200);
        Phone.press('5');
        Thread.sleep(500);
        assertEquals("ScoreCanvas", ScoreRulesTest.current().getClass().getName());
        Phone.press(Phone.BACK);
        Phone.await(1, 5000);
        assertSame("back at the title", Phone.canvas(), ScoreRulesTest.current());
        Phone.press('5');
        Thread.sleep(1000);
        assertSame("no second upload", Phone.canvas(), ScoreRulesTest.current());
    }
}
