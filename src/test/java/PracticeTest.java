/*
 * Enters practice mode, picks the first fighter, and checks that the opponent moves in (its posX
 * falls), guards while attacked, and keeps full health after a hit has scored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: practice against a picked opponent who walks in and guards; health is refilled every frame. */
public class PracticeTest {
    @Test
    public void opponentWalksInAndGuardsAndHealthStaysFull() throws Exception {
        Phone.toTitleMenu();
        Phone.chooseMode(1, 60);
        Phone.press(Phone.SELECT);
        Phone.await(61, 3000);
        Phone.press(Phone.SELECT);
        Phone.toFight(63);
        Object enemy = Phone.fighter(false);
        // listIndex is a byte, so the expected value is cast to byte to compare two Byte objects.
        assertEquals("the next fighter is the opponent", (byte) 1, Phone.get(enemy, "listIndex"));
        int start = ((Integer) Phone.get(enemy, "posX")).intValue();
        Thread.sleep(1000);
        assertTrue("the opponent walks in", ((Integer) Phone.get(enemy, "posX")).intValue() < start);
        boolean[] guarded = new boolean[1];
        // A lambda cannot assign a local, so the flag sits in a one-element array; once a poll
        // sees mode 14 it stays true even if the opponent stops guarding.
        Phone.attackUntil(() -> guarded[0] |= ((Byte) Phone.get(enemy, "mode")).intValue() == 14);
        assertTrue("the opponent guards when attacked", guarded[0]);
        // A rise in score shows a hit landed, after which health must already be back at
        // maxHealth.
        Phone.attackUntil(() -> ((Integer) Phone.get("Creature", "score")).intValue() > 0);
        assertEquals("hits are refilled", Phone.get(enemy, "maxHealth"), (short) Phone.health(false));
        assertEquals(63, Phone.scene());
    }
}
