import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: Continue resumes the fighter's saved stage and score from the record store "Save". */
public class ContinueTest {
    @Test
    public void continueResumesTheSavedStageAndScore() throws Exception {
        Phone.toTitleMenu();
        Phone.cheat();
        Phone.toStoryFight();
        Phone.knockOut(38);
        Phone.press('5');
        Phone.toFight(36);
        // A score with all four bytes set, three of them negative as signed bytes.
        Phone.set("Creature", "score", 0x12C8A0F0);
        Phone.knockOut(38);
        Phone.press('5');
        Phone.await(41, 5000);
        while (Phone.scene() == 41) {
            Phone.press('5');
        }
        Phone.toFight(36);
        Phone.press('#');
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.await(1, 5000);
        assertEquals(0, Phone.get("Creature", "score"));
        Phone.chooseMode(0, 21);
        Phone.press(Phone.SELECT);
        Phone.await(31, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.toFight(36);
        assertEquals("the second stage", 1, Phone.get("GameCanvas", "stageIndex"));
        assertEquals(((String[][]) Phone.get("GameCanvas", "opponentOrder"))[0][1], Phone.get("GameCanvas", "opponentName"));
        assertEquals("the score saved after the first, all four bytes read unsigned", 0x12C8A0F0, Phone.get("Creature", "score"));
    }
}
