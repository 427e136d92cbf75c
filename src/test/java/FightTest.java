/*
 * Drives the first story fight through the helpers in Phone, checks the hit-box test directly on
 * two new Creature objects, then presses attack keys first until the enemy's health drops and then
 * until the knock-out. The effects of a landed hit (lower health, score, meter, a running clock)
 * are read from game fields by reflection. After the result scene and its key lock, '5' starts the
 * next round, whose opponent must again be at maxHealth.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5, the fight: hit boxes meet, attacks land through the damage table, fill power, add score, and a knock-out ends the round. */
public class FightTest {
    @Test
    public void attacksLandUntilTheKnockOut() throws Exception {
        Phone.toTitleMenu();
        Phone.toStoryFight();
        Object player = Phone.fighter(true);
        Class creature = Phone.gameClass("Creature");
        Object attacker = creature.getConstructor(String.class).newInstance("apple");
        Object defender = creature.getConstructor(String.class).newInstance("pear");
        Phone.call(attacker, "updateContacts");
        assertEquals("a frame's body box A is marked, so hit effects start at its centre", 1,
                ((int[]) Phone.get(attacker, "hitFrameA"))[0]);
        // Fixed boxes replace the loaded ones, so the overlap depends only on these numbers and
        // the defender's posX of 15, not on the current animation frame.
        Phone.set(attacker, "hitFrameC", new int[] {2, 0, 0, 20, 20});
        Phone.set(attacker, "hitFrameA", new int[] {1, -30, 0, 10, 20});
        Phone.set(defender, "hitFrameA", new int[] {1, 0, 0, 10, 20});
        Phone.set(defender, "posX", 15);
        assertEquals("the attack box C meets the defender's own box A", true,
                Phone.call("BattleView", "hitsOpponent", attacker, defender));
        int enemyHealth = Phone.health(false);
        // maxHealth is a short while health() returns an int, so the int is cast back to short and
        // both sides box to Short.
        assertEquals(Phone.get(Phone.fighter(false), "maxHealth"), (short) enemyHealth);
        assertEquals(0, Phone.get("Creature", "score"));
        Phone.attackUntil(() -> Phone.health(false) < enemyHealth);
        assertTrue("a hit lowers the enemy's health", Phone.health(false) < enemyHealth);
        assertTrue("and adds score", ((Integer) Phone.get("Creature", "score")).intValue() > 0);
        assertTrue("and power", ((Short) Phone.get(player, "meter")).intValue() > 0);
        assertTrue("the clock runs", ((Long) Phone.get("BattleView", "timeLeft")).longValue() < 99000L);
        // A condition that never holds keeps attacking until the fight scene changes or the
        // 60-second limit of attackUntil passes.
        Phone.attackUntil(() -> false);
        Phone.await(38, 1000);
        assertEquals(0, Phone.health(false));
        assertEquals("the player won the round", 1, ((Byte) Phone.get(Phone.canvas(), "battleResult")).intValue());
        assertEquals(1, ((byte[]) Phone.get("GameCanvas", "roundResults"))[0]);
        // Waits out the result scene's key lock, as Phone.knockOut does, so the '5' is not
        // ignored.
        Thread.sleep(700);
        Phone.press('5');
        Phone.await(35, 3000);
        assertEquals("the next round starts with full health", Phone.get(Phone.fighter(false), "maxHealth"), (short) Phone.health(false));
    }
}
