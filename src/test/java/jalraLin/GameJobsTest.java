/*
 * Plays whole game flows in the MIDlet that Harness.start runs in MicroEmulator's headless host,
 * pressing keys through each canvas's own keyPressed and reading private KukuCanvas and MainMIDlet
 * state by field name. The tests run in name order, from job03 to job12, and share one MIDlet and
 * its static screens and game fields. After each test, backToTheMainMenu drops any open game or
 * score screen and waits for the main menu. It also deletes the "maxLevelAcces" store, so each
 * test starts from the menu with no saved level.
 */
package jalraLin;

import static jalraLin.Harness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The jobs of a game, each from the main menu back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * One MIDlet serves every test of the class; Harness.start returns only once the main menu is
     * the current screen.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
    }

    /**
     * The order matters: an open game is dropped first, then a score screen is closed, and only
     * then can the main menu be current.
     */
    @After
    public void backToTheMainMenu() throws Exception {
        // A test can end with a game still open, as job03 and job12 do; CMD_MAIN_MENU drops it the
        // way the in-game menu's item does.
        if (MainMIDlet.gameCanvas != null) {
            midlet.handleCommand(MenuCanvas.CMD_MAIN_MENU);
        }
        if (MainMIDlet.scoreScreen != null) {
            midlet.closeScoreScreen();
        }
        // Screen switches land a little after the call, so the next test would otherwise find the
        // old screen current.
        waitForScreen(MainMIDlet.menuCanvas);
        // A saved level makes "new game" open level select instead of play, as job04 shows, so no
        // saved level may reach the next test.
        deleteStore("maxLevelAcces");
    }

    @Test
    public void job03NewGameFillsTheBoardAndASwapThatLinesUpThreeClearsIt() throws Exception {
        KukuCanvas game = newGame();
        waitForScreen(game);
        // The arrays are held by reference, so every later check sees the canvas's live markers
        // and slide offsets.
        byte[] cells = (byte[]) get(game, "cells");
        byte[] offsets = (byte[]) get(game, "cellOffsets");
        // On a settled 8 by 8 board every cell's marker is SHAPE_EMPTY and no tile is still
        // sliding.
        for (int i = 0; i < 64; i++) {
            assertEquals("cell " + i, constant("SHAPE_EMPTY"), cells[i]);
            assertEquals("cell " + i, 0, offsets[i]);
        }
        // Level 1 starts with a budget of 15 moves, the same value as GameRulesTest's level table.
        assertEquals(15, getInt(KukuCanvas.class, "moveBudget"));

        // row 0: 0 0 2 3 ..., row 1: 3 4 0 0 ...: swapping the third tile down lines up three 0s
        byte[] kinds = layBoard();
        kinds[1] = 0;
        kinds[2 + 8] = 0;
        set(KukuCanvas.class, "timeLeft", 10000L);
        // One left and three ups must land the cursor on index 2, the third tile of row 0, so it
        // starts at column 4 row 4. KEY_5 selects that 2 and KEY_8 swaps it with the 0 below it at
        // index 10, which gives row 0 the values 0 0 0.
        press(game, KEY_4, KEY_2, KEY_2, KEY_2, KEY_5, KEY_8);
        waitForState(game, "STATE_MATCHING", 2000);
        // The limit is 10000 + 5000 = 15000 ms, less whatever ticked away before this read; the
        // margin allows up to 3 s.
        assertTrue("a match adds 5 s", timeLeft() > 12000);
        // new tiles may chain, or leave no move and the board is reshuffled
        waitForState(game, "STATE_PLAYING", 15000);
        // Three tiles at 10 points each give at least 30; a chain can only add to that.
        assertTrue(getInt(KukuCanvas.class, "score") >= 30);
        // Each cleared tile spends a move, so 15 - 3 = 12 at most, and fewer if new tiles chain.
        assertTrue(getInt(KukuCanvas.class, "moveBudget") <= 12);
        for (int i = 0; i < 64; i++) {
            assertEquals("cell " + i, constant("SHAPE_EMPTY"), cells[i]);
            assertEquals("cell " + i, 0, offsets[i]);
        }

        // a swap that lines up nothing goes back
        layBoard();
        int score = getInt(KukuCanvas.class, "score");
        set(KukuCanvas.class, "cursorCol", 7);
        set(KukuCanvas.class, "cursorRow", 8);
        // The swap pairs index 62's 3 with index 63's 4; row 7 of the laid board reads 3 4 5 0 1 2
        // 3 4, so nothing lines up.
        press(game, KEY_5, KEY_6);
        waitForState(game, "STATE_SWAP_BACK", 2000);
        waitForState(game, "STATE_PLAYING", 2000);
        // After STATE_SWAP_BACK both tiles are back in place and the score has not moved.
        assertEquals(3, kinds[6 + 56]);
        assertEquals(4, kinds[7 + 56]);
        assertEquals(score, getInt(KukuCanvas.class, "score"));
    }

    @Test
    public void job04LevelSelectOffersTheLevelsReached() throws Exception {
        deleteStore("maxLevelAcces");
        // The store's record 1 holds the highest level reached as a 4-byte int written by
        // DataOutputStream; here it is 3.
        RecordStore store = RecordStore.openRecordStore("maxLevelAcces", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(3);
        store.addRecord(bytes.toByteArray(), 0, 4);
        store.closeRecordStore();
        set(KukuCanvas.class, "level", 1);

        // With a saved level above 1, "new game" stops at STATE_LEVEL_SELECT instead of dealing a
        // board.
        choose(0);
        KukuCanvas game = MainMIDlet.gameCanvas;
        waitForScreen(game);
        assertEquals(constant("STATE_LEVEL_SELECT"), state(game));
        // Each pair is a key and the level it must leave. KEY_4 steps down, wrapping from 1 to 3;
        // the other keys step up, wrapping from 3 to 1. The saved 3 is the highest level offered.
        int[][] steps = { { KEY_6, 2 }, { KEY_6, 3 }, { KEY_6, 1 }, { KEY_4, 3 }, { KEY_4, 2 },
                { KEY_8, 3 }, { KEY_2, 1 }, { -4, 2 } };
        for (int[] step : steps) {
            press(game, step[0]);
            assertEquals("after key " + step[0], step[1], getInt(KukuCanvas.class, "level"));
        }
        // While choosing, the move budget already follows the chosen level 2, which has 30 moves.
        assertEquals(30, getInt(KukuCanvas.class, "moveBudget"));
        press(game, KEY_5);
        waitForState(game, "STATE_PLAYING", 10000);
        assertEquals(2, getInt(KukuCanvas.class, "level"));
        // Level 2's time limit is 80000 ms, as in GameRulesTest's level table.
        assertEquals(80000L, get(KukuCanvas.class, "timeLimit"));
    }

    @Test
    public void job05InGameMenuPausesResumesAndDropsTheGame() throws Exception {
        KukuCanvas game = newGame();
        // SOFT_LEFT in play pauses the game and opens the in-game menu, whose first item is
        // Continue instead of New game.
        press(game, SOFT_LEFT);
        assertTrue(KukuCanvas.paused);
        MenuCanvas menu = MainMIDlet.menuCanvas;
        waitForScreen(menu);
        byte[] commands = (byte[]) get(menu, "menuCommands");
        assertEquals(MenuCanvas.CMD_CONTINUE, commands[0]);
        // The clock must stay frozen while the game is paused; 200 ms would otherwise show a drop.
        long frozen = timeLeft();
        Thread.sleep(200);
        assertEquals(frozen, timeLeft());

        // help from the in-game menu comes back to it
        MainMIDlet.selectedItem = 2;
        press(menu, KEY_5);
        waitForScreen(MainMIDlet.helpScreen);
        press(MainMIDlet.helpScreen, KEY_4);
        menu = MainMIDlet.menuCanvas;
        waitForScreen(menu);
        assertEquals(MenuCanvas.CMD_CONTINUE, ((byte[]) get(menu, "menuCommands"))[0]);

        MainMIDlet.selectedItem = 0;
        press(menu, KEY_5);
        waitForScreen(game);
        assertFalse(KukuCanvas.paused);
        // Once play resumes, the clock must start falling again within 2 s.
        waitFor(() -> timeLeft() < frozen, 2000);

        press(game, SOFT_LEFT);
        menu = MainMIDlet.menuCanvas;
        waitForScreen(menu);
        // One step left and fire run the item reached. The asserts below require that item to drop
        // the game: no game canvas is left, the loop has stopped, and the main menu offers New
        // game again.
        press(menu, KEY_4, KEY_5);
        waitForScreen(MainMIDlet.menuCanvas);
        assertNull(MainMIDlet.gameCanvas);
        assertFalse(KukuCanvas.running);
        assertEquals(MenuCanvas.CMD_NEW_GAME, ((byte[]) get(MainMIDlet.menuCanvas, "menuCommands"))[0]);
    }

    @Test
    public void job08GameOverWithATopScoreTakesTheName() throws Exception {
        KukuCanvas game = newGame();
        set(KukuCanvas.class, "score", 600);
        set(KukuCanvas.class, "timeLeft", 0L);
        waitForState(game, "STATE_GAME_OVER", 2000);
        // This key must be ignored, because the game-over screen takes keys only after 3 s.
        press(game, KEY_5);
        assertNull("a key opens the scores only after 3 s", MainMIDlet.scoreScreen);
        Thread.sleep(3100);
        press(game, KEY_5);
        HighScoreCanvas scores = MainMIDlet.scoreScreen;
        waitForScreen(scores);
        assertFalse(KukuCanvas.running);
        // The 600 takes fourth place in the default table 2000 1500 1000 500 250. The 500 moves
        // down to fifth and the 250 drops off.
        assertArrayEquals(new int[] { 2000, 1500, 1000, 600, 500 }, (int[]) get(scores, "scores"));

        // up: a to b; right; up three times: space, a, b, c; fire: OK button; fire: saved
        press(scores, -1, -4, -1, -1, -1, KEY_5, KEY_5);
        // Record ids count from 1, so record 4 holds the fourth place as an int score followed by
        // a UTF name padded with spaces to ten characters.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("hiScore", 4)));
        assertEquals(600, in.readInt());
        assertEquals("bc        ", in.readUTF());
        in = new DataInputStream(new ByteArrayInputStream(record("hiScore", 5)));
        assertEquals(500, in.readInt());
        assertEquals("gari", in.readUTF());
        press(scores, KEY_5);
        waitForScreen(MainMIDlet.menuCanvas);
        assertNull(MainMIDlet.scoreScreen);
    }

    @Test
    public void job12PhonePauseFreezesTheGameAndResumeGoesOn() throws Exception {
        newGame();
        // MicroEmulator's MIDletAccess calls the lifecycle methods the way the phone would on an
        // incoming call and its end.
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        assertTrue(KukuCanvas.paused);
        long frozen = timeLeft();
        Thread.sleep(200);
        assertEquals(frozen, timeLeft());
        // startApp must unpause the game by itself; the test presses no key to resume.
        host.startApp();
        assertFalse(KukuCanvas.paused);
        waitFor(() -> timeLeft() < frozen, 2000);
    }
}
