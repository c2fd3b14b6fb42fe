/*
 * Builds HighScoreCanvas screens directly for chosen scores, on the MIDlet that start runs once.
 * It checks where a score lands in the default table and how the name-entry keys move through
 * letters and the OK button.
 */
package jalraLin;

import static jalraLin.Harness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreRulesTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
    }

    private static HighScoreCanvas scoreScreen(int score) throws Exception {
        HighScoreCanvas screen = new HighScoreCanvas(midlet, true, score);
        screen.running = false;
        return screen;
    }

    @Test
    public void aScoreTakesTheFirstPlaceItBeatsAndATieDoesNotQualify() throws Exception {
        HighScoreCanvas screen = scoreScreen(1500);
        // A score equal to 1500 goes below the existing 1500, at index 2, and 500 takes the last
        // place.
        assertEquals(2, getInt(screen, "selectedIndex"));
        assertArrayEquals(new int[] { 2000, 1500, 1500, 1000, 500 }, (int[]) get(screen, "scores"));
        assertArrayEquals(new String[] { "mikel", "ramon", "antoine", "antoine", "gari" }, (String[]) get(screen, "names"));

        assertEquals(0, getInt(scoreScreen(2001), "selectedIndex"));

        screen = scoreScreen(250);
        // 250 only ties the lowest default score, so it takes no place and the screen is not
        // active.
        assertEquals(-1, getInt(screen, "selectedIndex"));
        assertFalse((Boolean) get(screen, "active"));
    }

    @Test
    public void nameLettersCycleThroughTheAlphabetAndASpace() throws Exception {
        HighScoreCanvas screen = scoreScreen(3000);
        midlet.setScreen(screen);
        waitForScreen(screen);
        StringBuffer name = (StringBuffer) get(screen, "nameBuffer");
        int[] keys = { KEY_8, KEY_8, KEY_8, -1, -1, -1 };
        // KEY_8 steps back from 'a' to a space, then z, then y. -1 steps forward through z, the
        // space and a. The space sits between z and a in both directions.
        String letters = " zyz a";
        for (int i = 0; i < keys.length; i++) {
            press(screen, keys[i]);
            assertEquals("after key " + i, letters.charAt(i), name.charAt(0));
        }

        // left of the first letter is the OK button, and right of it the first letter again
        press(screen, KEY_4);
        assertTrue((Boolean) get(screen, "onControls"));
        // KEY_6 returns to the first letter, -4 moves to the second, and -1 turns its starting
        // space into 'a'.
        press(screen, KEY_6, -4, -1);
        assertFalse((Boolean) get(screen, "onControls"));
        assertEquals("aa        ", name.toString());
    }
}
