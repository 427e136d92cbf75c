/*
 * Forces each end of a round by writing fields: a short clock with the player behind on health, a
 * double knock-out, and a second lost round, checking the result counts in roundResults after
 * each. Between rounds it waits out the key lock and presses '5' into the next fight.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The round and match rules that the fights rest on: the timer, the draw and two lost rounds. */
public class RoundRulesTest {
    /**
     * Read as win, loss and draw counts: index 0 is 1 after a won round in the fight test, index 1
     * counts losses and index 2 draws here.
     */
    private static byte[] results() throws Exception {
        return (byte[]) Phone.get("GameCanvas", "roundResults");
    }

    private static void nextRound() throws Exception {
        Thread.sleep(700);
        Phone.press('5');
        Phone.toFight(36);
    }

    @Test
    public void timerDrawAndTwoLostRoundsEndTheMatch() throws Exception {
        Phone.toTitleMenu();
        Phone.toStoryFight();
        Phone.set(Phone.fighter(true), "health", (short) 100);
        // A 300 ms clock runs out within the 2-second wait below, while the player holds only 100
        // health.
        Phone.set("BattleView", "timeLeft", 300L);
        Phone.await(38, 2000);
        assertEquals("less health when time runs out loses", 1, results()[1]);
        nextRound();
        Phone.set(Phone.fighter(true), "health", (short) 0);
        Phone.set(Phone.fighter(false), "health", (short) 0);
        Phone.await(38, 2000);
        assertEquals("a double knock-out is a draw", 1, results()[2]);
        assertEquals(3, ((Byte) Phone.get(Phone.canvas(), "battleResult")).intValue());
        nextRound();
        // After the draw the opponent starts at maxHealth / 2, integer division, e.g. 1000 gives
        // 500.
        assertEquals("a draw is replayed at half health", ((Short) Phone.get(Phone.fighter(false), "maxHealth")) / 2, Phone.health(false));
        Phone.set(Phone.fighter(true), "health", (short) 0);
        Phone.await(38, 2000);
        assertEquals(2, results()[1]);
        Thread.sleep(700);
        Phone.press('5');
        // The second loss makes results()[1] equal 2, and '5' then leads to scene 39 instead of
        // another round.
        Phone.await(39, 5000);
    }
}
