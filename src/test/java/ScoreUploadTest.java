/*
 * Runs one score upload from name entry to the online ranking and back to the game, a view-only
 * board that asks the server after that upload, and an upload whose SMS info page is empty. The
 * local score server is started with the proxy settings before the phone, and each board is
 * created over the game canvas. Progress is followed through the board's state field and the
 * displayed screen: 1 name entry, 0 the local table, 4 the online result.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 13: the score upload after a run, the board opened as GameCanvas opens it at scenes 39 and
 * 77, against the score server and SMS centre stand-ins; then the board asks for the ranking again,
 * and an SMS info page without its separator fails as a lost connection.
 */
public class ScoreUploadTest {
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
    public void nameEntryLocalTableSmsAndOnlineRankThenBackToTheGame() throws Exception {
        // Set before the board opens, as GameCanvas does at that point.
        Phone.set(canvas(), "externalScreen", true); // as GameCanvas does before it opens the board
        Object board = ScoreRulesTest.newBoard();
        Phone.call(board, "beginUpload", 117, 1500);
        assertTrue("name entry", ScoreRulesTest.await(() -> ScoreRulesTest.state(board) == 1 && ScoreRulesTest.current() == board));
        Phone.press(Phone.OK);
        assertTrue("no name yet: the form", ScoreRulesTest.await(() -> ScoreRulesTest.current() instanceof Form));
        Form form = (Form) ScoreRulesTest.current();
        Command ok = (Command) Phone.get(board, "okCommand");
        // The empty name and five non-ASCII characters, counted as 10 against the limit of 8, are
        // both refused with an Alert, and dismissing it returns to the same form.
        for (String refused : new String[] {"", "一二三四五"}) {
            ((TextField) form.get(0)).setString(refused);
            ScoreRulesTest.display().commandAction(ok, form);
            assertTrue("refused with the alert: '" + refused + "'", ScoreRulesTest.await(() -> ScoreRulesTest.current() instanceof Alert));
            ScoreRulesTest.display().commandAction(Alert.DISMISS_COMMAND, ScoreRulesTest.current());
            assertTrue(ScoreRulesTest.await(() -> ScoreRulesTest.current() == form));
        }
        ((TextField) form.get(0)).setString("ACE");
        ScoreRulesTest.display().commandAction(ok, form);
        assertTrue(ScoreRulesTest.await(() -> ScoreRulesTest.current() == board));
        // OK on the name-entry screen, now that a name is set, leads to the local table.
        Phone.press(Phone.OK);
        assertTrue("the local table", ScoreRulesTest.await(() -> ScoreRulesTest.state(board) == 0));
        assertEquals("ACE", ((String[]) Phone.get(board, "names"))[0]);
        assertEquals("1500", ((String[]) Phone.get(board, "scores"))[0]);
        // OK on the local table sends the SMS and posts the score; state 4 with onlineLoaded set
        // shows the ranking, one row and the own rank 1.
        Phone.press(Phone.OK);
        assertTrue("SMS sent, score posted, ranking shown", ScoreRulesTest.await(() -> ScoreRulesTest.state(board) == 4));
        assertEquals(Boolean.TRUE, Phone.get(board, "onlineLoaded"));
        assertArrayEquals(new String[] {"1", "ACE", "1500", "", "您的排名：", "第 1"},
                Arrays.copyOf((String[]) Phone.get(board, "displayLines"), 6));
        Phone.press(Phone.BACK);
        assertTrue(ScoreRulesTest.await(() -> ScoreRulesTest.state(board) == 0));
        // The first BACK leaves the ranking for the local table, the second leaves the board, and
        // the canvas's music starts again.
        Phone.press(Phone.BACK);
        assertTrue("back to the game", ScoreRulesTest.await(() -> ScoreRulesTest.current() == canvas()));
        assertTrue("and its music", ScoreRulesTest.await(() -> playing()));

        Object view = ScoreRulesTest.newBoard();
        // beginView opens the board without a score; after the upload above, OK fetches the
        // ranking and shows the best score and best rank lines instead of the current rank.
        Phone.call(view, "beginView", 117);
        assertTrue(ScoreRulesTest.await(() -> ScoreRulesTest.current() == view));
        Phone.press(Phone.OK);
        assertTrue("after an upload the board asks the server", ScoreRulesTest.await(() -> ScoreRulesTest.state(view) == 4));
        assertArrayEquals(new String[] {"1", "ACE", "1500", "", "您的最高分:1500", "最高网络排名:1"},
                Arrays.copyOf((String[]) Phone.get(view, "displayLines"), 6));

        ((HttpServer) Phone.get(server, "server")).createContext("/empty.txt", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        // The /empty.txt context answers 200 with no body (length -1), so the board's SMS info
        // request gets a page without a separator and ends in state 4 with a failure message.
        Object failing = ScoreRulesTest.newBoard();
        Phone.set(failing, "freeSmsInfoPath", "/empty.txt");
        Phone.call(failing, "beginUpload", 117, 1600);
        assertTrue(ScoreRulesTest.await(() -> ScoreRulesTest.state(failing) == 1 && ScoreRulesTest.current() == failing));
        Phone.press(Phone.OK);
        assertTrue(ScoreRulesTest.await(() -> ScoreRulesTest.state(failing) == 0));
        Phone.press(Phone.OK);
        assertTrue("an empty SMS info page fails as a lost connection", ScoreRulesTest.await(() -> ScoreRulesTest.state(failing) == 4));
        assertEquals("网络连接失败", ((String[]) Phone.get(failing, "displayLines"))[0]);
    }

    /**
     * Checked exceptions become AssertionError so this can be called from lambdas.
     */
    static Object canvas() {
        try {
            return Phone.canvas();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A null player, as when music is off, counts as not playing; otherwise the player must be in
     * the STARTED state.
     */
    static boolean playing() {
        try {
            Player player = (Player) Phone.get(canvas(), "player");
            return player != null && player.getState() == Player.STARTED;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
