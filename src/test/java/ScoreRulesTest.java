/*
 * Builds ScoreCanvas objects directly over the running game canvas and drives them through
 * beginUpload, parseRanking, key presses and commands sent to the form, reading the results from
 * the board's fields. Helpers at the end start the score server with the proxy settings, create
 * boards as the game does, and poll conditions for up to five seconds; ScoreBoardTest and
 * ScoreUploadTest reuse them. Each board reads the record store when built, so a board made after
 * an upload shows the stored table.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** ScoreCanvas's rules: rank insert, the name check, the record store read back, the ranking text. */
public class ScoreRulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // Only the MIDlet is started; the tests need the canvas and the display, not the title
        // menu.
        Phone.start();
    }

    @Test
    public void aScoreGoesInBelowEqualOnesAndOneOutsideTheTopFiveIsShownAsSixthRow() throws Exception {
        // Worked example: 300 goes below the existing 300 of C, so ME is fourth and E falls out; a
        // score of 100 ties only with E, would be sixth, so the table stays and the score appears
        // as an extra sixth row.
        String[] names = {"A", "B", "C", "D", "E"}, scores = {"500", "400", "300", "200", "100"};
        Object board = tableUpload(names, scores, 300);
        assertArrayEquals(new String[] {"A", "B", "C", "ME", "D"}, (String[]) Phone.get(board, "names"));
        assertArrayEquals(new String[] {"500", "400", "300", "300", "200"}, (String[]) Phone.get(board, "scores"));
        leave(board);
        board = tableUpload(names, scores, 100);
        assertArrayEquals(new String[] {"A", "B", "C", "D", "E", "你本次积分"}, (String[]) Phone.get(board, "names"));
        assertEquals("100", ((String[]) Phone.get(board, "scores"))[5]);
        leave(board);
    }

    @Test
    public void namesAreCountedOneForEachAsciiLetterAndTwoForOtherCharactersUpToEight() throws Exception {
        Object board = newBoard();
        // State 1 with the board shown is name entry; the game number 117 is passed the same way
        // in each upload.
        Phone.call(board, "beginUpload", 117, 10);
        assertTrue(await(() -> state(board) == 1 && current() == board));
        Command ok = (Command) Phone.get(board, "okCommand");
        // With ASCII letters counting one and other characters two, the names count 8, 4 × 2 + 1 =
        // 9 and 4 × 2 = 8, so only the second is refused, which is why the branch below picks it
        // by its length of 5.
        for (String name : new String[] {"ABCDEFGH", "一二三四A", "一二三四"}) {
            // Each accepted or cancelled name returns to the board, so SELECT opens a fresh form
            // on each pass.
            Phone.press(Phone.SELECT);
            assertTrue("the name form", await(() -> current() instanceof Form));
            Form form = (Form) current();
            ((TextField) form.get(0)).setString(name);
            // The command is sent to the form through DisplayAccess, as pressing its OK soft key
            // would.
            display().commandAction(ok, form);
            if (name.length() == 5) {
                assertTrue(name + " is refused", await(() -> current() instanceof Alert));
                display().commandAction(Alert.DISMISS_COMMAND, current());
                assertTrue(await(() -> current() == form));
                // After the refusal the form is cancelled, leaving playerName as it was.
                display().commandAction((Command) Phone.get(board, "cancelCommand"), form);
            } else {
                assertEquals(name, Phone.get(board, "playerName"));
            }
            assertTrue(await(() -> current() == board));
        }
        leave(board);
    }

    @Test
    public void theTableNameAndMemberCodeAreReadBackFromTheRecordStore() throws Exception {
        // The first board holds whatever the record store has now; 999999 then goes to the top of
        // that table.
        Object stored = newBoard();
        Object written = tableUpload((String[]) Phone.get(stored, "names"), (String[]) Phone.get(stored, "scores"), 999999);
        leave(written);
        Object read = newBoard();
        assertArrayEquals((String[]) Phone.get(written, "names"), (String[]) Phone.get(read, "names"));
        assertArrayEquals((String[]) Phone.get(written, "scores"), (String[]) Phone.get(read, "scores"));
        assertEquals("999999", ((String[]) Phone.get(read, "scores"))[0]);
        assertEquals("ME", Phone.get(read, "playerName"));
        // An upload leaves a non-zero memberCode that a new board reads back unchanged.
        assertNotEquals(0L, Phone.get(read, "memberCode"));
        assertEquals(Phone.get(written, "memberCode"), Phone.get(read, "memberCode"));
    }

    @Test
    public void theRankingTextGivesRowsAndTheOwnRankOrBestScore() throws Exception {
        Object board = newBoard();
        // Worked example: the header names ME, its best score 700 and best rank 4, and the rank 2,
        // followed by five rows of rank, name and score; each row gives three display lines, then
        // an empty line and the own-rank lines.
        String text = "ME|BEST:700:4|2:\r\n1|PAT|900|\r\n2|RX|800|\r\n3|张三|750|\r\n4|ACE|700|\r\n5|B|600|\r\n";
        // parseRanking's output depends on state: in state 2 it shows the current rank, in state 3
        // the best score and best rank.
        Phone.set(board, "state", 2);
        Phone.call(board, "parseRanking", text);
        assertEquals(5, Phone.get(board, "netRowCount"));
        assertArrayEquals(new String[] {"1", "PAT", "900", "2", "RX", "800", "3", "张三", "750", "4", "ACE", "700", "5",
                "B", "600", "", "您的排名：", "第 2"}, Arrays.copyOf((String[]) Phone.get(board, "displayLines"), 18));
        Phone.set(board, "state", 3);
        Phone.call(board, "parseRanking", text);
        assertArrayEquals(new String[] {"", "您的最高分:700", "最高网络排名:4"},
                Arrays.copyOfRange((String[]) Phone.get(board, "displayLines"), 15, 18));
        // A header with no rows, still in state 3, gives no rows and a message in the second
        // display line.
        Phone.call(board, "parseRanking", "ME|BEST:0:0|1:\r\n");
        assertEquals(0, Phone.get(board, "netRowCount"));
        assertEquals("目前没有玩家", ((String[]) Phone.get(board, "displayLines"))[1]);
    }

    /** Uploads a score by the known player "ME" over the given table; stays at the local table. */
    private static Object tableUpload(String[] names, String[] scores, int score) throws Exception {
        Object board = newBoard();
        // Cloned, because the insert changes these arrays and the first test passes the same
        // arrays to both uploads.
        Phone.set(board, "names", names.clone());
        Phone.set(board, "scores", scores.clone());
        Phone.set(board, "playerName", "ME");
        Phone.call(board, "beginUpload", 117, score);
        assertTrue(await(() -> state(board) == 1 && current() == board));
        // With playerName already set, OK on name entry skips the form and goes straight to the
        // local table; without a name it opens the form, as ScoreUploadTest shows.
        Phone.press(Phone.OK);
        assertTrue("the local table", await(() -> state(board) == 0));
        return board;
    }

    /** Goes back from the board's local table to the game. */
    private static void leave(Object board) throws Exception {
        Phone.press(Phone.BACK);
        // The board is no longer shown once BACK has taken the display back to the game.
        assertTrue(await(() -> current() != board));
    }

    // ---- helpers for the score board tests ----

    /** Starts the score server stand-in at the http proxy port, the proxy setting made first. */
    static ScoreServer standIns() throws Exception {
        // The server listens on the proxy port, so HTTP requests sent through the proxy settings
        // reach it; the settings must be made before the game connects.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // A port already given to the JVM is kept; otherwise 18080.
        System.setProperty("http.proxyPort", System.getProperty("http.proxyPort", "18080"));
        return new ScoreServer(Integer.parseInt(System.getProperty("http.proxyPort")));
    }

    /** A score board over the game canvas, made as GameCanvas makes it. */
    static Object newBoard() throws Exception {
        // The board takes the game MIDlet's Display and the canvas to show again when it is left.
        Display display = Display.getDisplay((MIDlet) Phone.get("GTSMIDlet", "midlet"));
        return Phone.gameClass("ScoreCanvas").getConstructor(Display.class, Displayable.class)
                .newInstance(display, Phone.canvas());
    }

    /**
     * Checked exceptions become AssertionError so this can be used inside BooleanSupplier lambdas.
     */
    static int state(Object board) {
        try {
            return (Integer) Phone.get(board, "state");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to five seconds for the condition. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and checks once more at the end, so a condition met at the deadline
        // still counts.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
