/*
 * Opens the score board from the title menu and checks its five empty local rows, paging down past
 * the end and back up, the message shown by OK when nothing was uploaded, and the return to the
 * game canvas with its music. The score server is started before the phone so the proxy settings
 * are in place when the game starts.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 12: the score board from the title menu: the local top five, paging, no ranking before an upload. */
public class ScoreBoardTest {
    private static ScoreServer server;

    @BeforeClass
    public static void startStandInsAndPhone() throws Exception {
        server = ScoreRulesTest.standIns();
        Phone.toTitleMenu();
    }

    @AfterClass
    public static void stopStandIns() {
        server.stop();
    }

    @Test
    public void localTopFivePagesAndSaysNothingWasUploadedThenBackToTheGame() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertTrue("the score board", ScoreRulesTest.await(() -> ScoreRulesTest.current().getClass().getName().equals("ScoreCanvas")));
        Object board = ScoreRulesTest.current();
        assertArrayEquals(new String[] {"无数据", "无数据", "无数据", "无数据", "无数据"}, (String[]) Phone.get(board, "names"));
        // The five local rows have indexes 0 to 4, so with rowsPerPage 2 the last page is 4 / 2 =
        // 2, counted from 0.
        int lastPage = 4 / (Integer) Phone.get(board, "rowsPerPage");
        // One more DOWN than pages exist shows that paging stops at the last page.
        for (int page = 1; page <= lastPage + 1; page++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("paged down to the last page", lastPage, Phone.get(board, "page"));
        Phone.press(Phone.UP);
        assertEquals(lastPage - 1, Phone.get(board, "page"));
        // With no upload yet, OK leads to state 8, and a second OK returns to the local table,
        // state 0.
        Phone.press(Phone.OK);
        assertTrue("'not uploaded'", ScoreRulesTest.await(() -> ScoreRulesTest.state(board) == 8));
        Phone.press(Phone.OK);
        assertTrue(ScoreRulesTest.await(() -> ScoreRulesTest.state(board) == 0));
        Phone.press(Phone.BACK);
        assertTrue("back to the game", ScoreRulesTest.await(() -> ScoreRulesTest.current() == ScoreUploadTest.canvas()));
        assertEquals("at the title menu", 1, Phone.scene());
        assertTrue("and its music", ScoreRulesTest.await(ScoreUploadTest::playing));
    }
}
