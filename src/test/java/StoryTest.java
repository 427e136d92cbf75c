/*
 * Plays story mode to the end. After the cheat and the mode choice it picks a fighter with 8 and
 * 2, then fights two rounds against every name in the first row of opponentOrder, checking the
 * opponent and stageIndex before the first. Between stages it waits for scene 41, checks the saved
 * record and presses 5 until that scene ends. After the last stage it expects scene 39, then
 * ScoreCanvas as the current displayable.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 5: story mode from the mode select to the mission end, best of three against each opponent
 * in the fighter's order, with the stage clear between them and the progress saved.
 */
public class StoryTest {
    @Test
    public void sixOpponentsThenTheMissionEnd() throws Exception {
        Phone.toTitleMenu();
        Phone.cheat();
        Phone.chooseMode(0, 21);
        Phone.press('8');
        assertEquals("8 picks the next fighter", 5, ((byte[]) Phone.get(Phone.canvas(), "characterSel"))[0]);
        Phone.press('2');
        Phone.press(Phone.SELECT);
        Phone.await(31, 3000);
        Phone.press(Phone.SELECT);
        String[] order = ((String[][]) Phone.get("GameCanvas", "opponentOrder"))[0];
        for (int stage = 0; stage < order.length; stage++) {
            Phone.toFight(36);
            assertEquals(order[stage], Phone.get("GameCanvas", "opponentName"));
            assertEquals(stage, Phone.get("GameCanvas", "stageIndex"));
            Phone.knockOut(38);
            Phone.press('5');
            Phone.toFight(36);
            Phone.knockOut(38);
            Phone.press('5');
            if (stage + 1 < order.length) {
                Phone.await(41, 5000);
                // loadRecord(0) gives the stored stage first, so clearing stage n must leave n + 1
                // there: clearing stage 0 saves 1.
                int[] saved = (int[]) Phone.call("GameCanvas", "loadRecord", (byte) 0);
                assertEquals("the next stage is saved", stage + 1, saved[0]);
                while (Phone.scene() == 41) {
                    Phone.press('5');
                }
            }
        }
        Phone.await(39, 5000);
        Phone.press('5');
        Thread.sleep(500);
        assertEquals("the score upload follows", "ScoreCanvas", org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent().getClass().getName());
    }
}
