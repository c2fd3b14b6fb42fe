/*
 * Runs the main menu's jobs in name order against one MIDlet that start brings up: start-up, menu
 * stepping, options, top scores, help, credits, and exit last because it ends the MIDlet. Screens
 * are driven by key presses through keyPressed, and private fields are read by name. A Graphics
 * stub checks the anchors that the credits screen draws with. job06 builds a second MainMIDlet to
 * show that the saved options are read at start.
 */
package jalraLin;

import static jalraLin.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.util.SoundPlayer;

/** The jobs of the main menu, in the order of ../shared/jobs.md; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * The time from launch until the main menu is current, which includes the splash.
     */
    private static long startMillis;

    @BeforeClass
    public static void startMidlet() throws Exception {
        startMillis = start();
    }

    /**
     * The first sound of the player, the tone started along with the MIDlet.
     */
    private static Sound startTone(SoundPlayer player) throws Exception {
        return ((Sound[]) get(player, "sounds"))[0];
    }

    @Test
    public void job01StartShowsTheSplashThenTheMenuAndPlaysTheStartTone() throws Exception {
        // The splash stays for 4 s, so start cannot return sooner.
        assertTrue("splash lasts 4 s, took " + startMillis, startMillis >= 4000);
        assertNull(MainMIDlet.splashScreen);
        assertNotNull(MainMIDlet.fontImage);
        assertNotNull(MainMIDlet.menuBackground);
        assertEquals(132, MainMIDlet.leftTabImage.getHeight());
        // Each of the seven item images must be loaded before the menu appears; the messages name
        // them items1 to items7.
        assertEquals(7, KukuCanvas.itemImages.length);
        for (int i = 0; i < KukuCanvas.itemImages.length; i++) {
            assertNotNull("items" + (i + 1), KukuCanvas.itemImages[i]);
        }
        assertEquals(Sound.SOUND_PLAYING, startTone(midlet.soundPlayer).getState());
    }

    @Test
    public void job02MenuStepsThroughItsItemsAndWraps() throws Exception {
        SoundPlayer player = midlet.soundPlayer;
        MenuCanvas menu = MainMIDlet.menuCanvas;
        byte[] commands = (byte[]) get(menu, "menuCommands");
        assertEquals(6, commands.length);
        MainMIDlet.selectedItem = 0;
        press(menu, KEY_6);
        // the first key stops the start tone and lets the player go
        assertEquals(Sound.SOUND_STOPPED, startTone(player).getState());
        assertNull(midlet.soundPlayer);
        // KEY_6 moves from index 0 to index 1.
        assertEquals(MenuCanvas.CMD_OPTIONS, commands[MainMIDlet.selectedItem]);
        // Two steps left go 1, 0, then wrap to 5, the last item.
        press(menu, KEY_4, KEY_4);
        assertEquals(MenuCanvas.CMD_EXIT, commands[MainMIDlet.selectedItem]);
        // -4 moves forward, from the last item back round to the first.
        press(menu, -4);
        assertEquals(MenuCanvas.CMD_NEW_GAME, commands[MainMIDlet.selectedItem]);
        press(menu, -3, SOFT_LEFT);
        assertEquals(MenuCanvas.CMD_CREDITS, commands[MainMIDlet.selectedItem]);
    }

    @Test
    public void job06OptionsSaveSoundAndLanguageForTheNextStart() throws Exception {
        MenuCanvas menu = MainMIDlet.menuCanvas;
        // The current language is kept so the expected values below can be computed from it,
        // whatever the locale chose.
        byte language = MainMIDlet.currentLanguage;
        choose(1);
        assertTrue(menu.inOptions);
        assertEquals(0, MainMIDlet.selectedItem);

        // Item 0 toggles sound, here from on to off. Each change rewrites record 1 of "Settings"
        // as two bytes: the sound flag, then the language.
        press(menu, KEY_5);
        assertFalse(MainMIDlet.soundOn);
        assertArrayEquals(new byte[] { 0, language }, record("Settings", 1));

        // KEY_6 moves to item 1, where each KEY_5 advances the language modulo 7.
        press(menu, KEY_6, KEY_5);
        assertEquals((language + 1) % 7, MainMIDlet.currentLanguage);
        assertArrayEquals(new byte[] { 0, (byte) ((language + 1) % 7) }, record("Settings", 1));
        // Five more presses bring the language to language + 6; one more wraps it back to the
        // start. The last press leaves it at language + 1, the value the next start must read.
        press(menu, KEY_5, KEY_5, KEY_5, KEY_5, KEY_5);
        assertEquals((language + 6) % 7, MainMIDlet.currentLanguage);
        press(menu, KEY_5);
        assertEquals(language, MainMIDlet.currentLanguage);
        press(menu, KEY_5);

        // Item 2 leaves the options, and the selection returns to Options, at index 1.
        press(menu, KEY_6, KEY_5);
        assertFalse(menu.inOptions);
        assertEquals(1, MainMIDlet.selectedItem);

        // the next start reads the record over the locale's guess and the default sound
        MainMIDlet.soundOn = true;
        new MainMIDlet();
        assertFalse(MainMIDlet.soundOn);
        assertEquals((language + 1) % 7, MainMIDlet.currentLanguage);
        // The second MIDlet replaces the shared statics, so later tests must first wait until its
        // splash is gone and the main menu is current again.
        waitFor(() -> MainMIDlet.splashScreen == null && current() == MainMIDlet.menuCanvas, 10000);
    }

    @Test
    public void job07TopScoresShowTheDefaultsUntilAKeyIsPressed() throws Exception {
        choose(2);
        HighScoreCanvas scores = MainMIDlet.scoreScreen;
        waitForScreen(scores);
        // With no saved scores, the default table is shown.
        assertArrayEquals(new int[] { 2000, 1500, 1000, 500, 250 }, (int[]) get(scores, "scores"));
        assertEquals("mikel", ((String[]) get(scores, "names"))[0]);
        press(scores, KEY_2);
        assertNull(MainMIDlet.scoreScreen);
        waitForScreen(MainMIDlet.menuCanvas);
    }

    @Test
    public void job09HelpPagesAnimateAndLeaveAtBothEnds() throws Exception {
        choose(3);
        HelpCanvas help = MainMIDlet.helpScreen;
        waitForScreen(help);
        int step = getInt(help, "animationStep");
        // The page animates without any key, so the step must change within 2 s.
        waitFor(() -> getInt(help, "animationStep") != step, 2000);

        // Pages count from 1: four steps right reach page 5, and page 6 is the last.
        press(help, KEY_6, KEY_6, KEY_6, KEY_6);
        assertEquals(5, getInt(help, "currentPage"));
        press(help, KEY_4);
        assertEquals(4, getInt(help, "currentPage"));
        press(help, KEY_6, KEY_6);
        assertEquals(6, getInt(help, "currentPage"));
        // A step right from the last page leaves help and stops its loop.
        press(help, KEY_6);
        assertFalse(help.running);
        assertNull(MainMIDlet.helpScreen);
        waitForScreen(MainMIDlet.menuCanvas);

        // The selection is still on help, so KEY_5 opens it again; KEY_4 on the first page leaves
        // as well.
        press(MainMIDlet.menuCanvas, KEY_5);
        HelpCanvas again = MainMIDlet.helpScreen;
        waitForScreen(again);
        press(again, KEY_4);
        assertNull(MainMIDlet.helpScreen);
        waitForScreen(MainMIDlet.menuCanvas);
    }

    @Test
    public void job10CreditsShowUntilAKeyIsPressed() throws Exception {
        choose(4);
        CreditsCanvas credits = MainMIDlet.creditsCanvas;
        waitForScreen(credits);
        String[][] lines = (String[][]) get(credits, "creditLines");
        assertEquals(7, lines.length);
        // the host forgives an anchor without a vertical part; a phone's drawImage throws
        credits.paint(new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                // Every drawImage anchor must set one vertical part and one horizontal part.
                assertTrue("anchor " + anchor, (anchor & (TOP | VCENTER | BOTTOM)) != 0 && (anchor & (LEFT | HCENTER | RIGHT)) != 0);
            }
        });
        press(credits, KEY_8);
        assertNull(MainMIDlet.creditsCanvas);
        waitForScreen(MainMIDlet.menuCanvas);
    }

    @Test
    public void job11ExitEndsTheMidlet() throws Exception {
        // While the MIDlet runs, the context is not the launcher.
        assertFalse(MIDletBridge.getMIDletContext().isLauncher());
        choose(5);
        // the host goes back to its launcher
        assertTrue(MIDletBridge.getMIDletContext().isLauncher());
    }
}
