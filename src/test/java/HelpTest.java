/*
 * Walks from the title menu into help, scene 3, and opens each of its three texts in turn as
 * scenes 4 to 6, checking that the text is loaded and split into several pages and that 8 and 2
 * move the page cursor without going below the first page. Then it opens about and credits the
 * same way. Every screen is left with BACK, so each openFromTitle call starts from the top of a
 * menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: help with its three paged texts, about and credits, read from /word.txt. */
public class HelpTest {
    /**
     * The page shown, a Byte field of the canvas; the first page is 1.
     */
    private static int cursor() throws Exception {
        return ((Byte) Phone.get(Phone.canvas(), "cursor")).intValue();
    }

    /**
     * Presses DOWN item times and then SELECT, so it relies on the title menu being on its first
     * item when called.
     */
    private static void openFromTitle(int item, int scene) throws Exception {
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        assertTrue("scene " + scene, Phone.waitScene(scene, 5000));
    }

    @Test
    public void helpPagesAboutAndCredits() throws Exception {
        Phone.toTitleMenu();
        openFromTitle(3, 3);
        for (int page = 0; page < 3; page++) {
            // Text number page is reached with page DOWN presses, e.g. two for the third, which
            // holds only if help's list is back on its first item after each BACK.
            for (int i = 0; i < page; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.SELECT);
            assertTrue(Phone.waitScene(4 + page, 5000));
            assertTrue("its text is loaded", ((Integer) Phone.get(Phone.canvas(), "textLength")).intValue() > 0);
            assertTrue("more than one page", ((Integer) Phone.get(Phone.canvas(), "pageCount")).intValue() > 1);
            assertEquals(1, cursor());
            Phone.press('8');
            assertEquals("8 turns the page", 2, cursor());
            Phone.press('2');
            assertEquals("2 turns it back", 1, cursor());
            Phone.press('2');
            assertEquals("not before the first page", 1, cursor());
            Phone.press(Phone.BACK);
            assertTrue(Phone.waitScene(3, 5000));
        }
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScene(1, 5000));
        openFromTitle(4, 9);
        assertTrue("about's text is loaded", ((Integer) Phone.get(Phone.canvas(), "textLength")).intValue() > 0);
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScene(1, 5000));
        openFromTitle(5, 10);
        assertTrue("the credits are loaded", ((Integer) Phone.get(Phone.canvas(), "textLength")).intValue() > 0);
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScene(1, 5000));
    }
}
