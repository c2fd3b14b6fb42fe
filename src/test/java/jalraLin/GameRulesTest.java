/*
 * Checks the game's rules on one level-1 game started once for the whole class. Some tests pause
 * the loop and call private KukuCanvas methods (markMatches, hasMoves, refillCells, startLevel,
 * setState) by reflection. Others leave the loop running and press keys, then wait for states.
 * After each test, clearBoard pauses the loop, empties the markers and offsets, and resets the
 * state, level, combo, budget, clock and cursor fields. It then lays Harness's board with no run
 * and no move and unpauses, so the tests need no fixed order. The marker and offset arrays are
 * read once in startGame, so the canvas must keep those same arrays.
 */
package jalraLin;

import static jalraLin.Harness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a game rests on, on one level-1 game; each test leaves it playing on an empty board. */
public class GameRulesTest {
    /** The cursor's cell, column 4 row 4. */
    private static final int CURSOR = 3 + 3 * 8;

    /**
     * The one game every test shares; its tile kinds are reached through layBoard, its markers and
     * offsets through the two arrays below.
     */
    private static KukuCanvas game;
    private static byte[] cells, offsets;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        game = newGame();
        cells = (byte[]) get(game, "cells");
        offsets = (byte[]) get(game, "cellOffsets");
    }

    @After
    public void clearBoard() throws Exception {
        // The pause and short sleep give the loop a chance to stop before the arrays are rewritten
        // under it.
        game.setPaused(true);
        Thread.sleep(50);
        Arrays.fill(cells, constant("SHAPE_EMPTY"));
        Arrays.fill(offsets, (byte) 0);
        set(game, "state", constant("STATE_PLAYING"));
        set(KukuCanvas.class, "level", 1);
        set(KukuCanvas.class, "comboLevel", (byte) 0);
        set(KukuCanvas.class, "moveBudget", 15);
        set(KukuCanvas.class, "timeLeft", 60000L);
        set(KukuCanvas.class, "timeLimit", 90000L);
        set(KukuCanvas.class, "cursorRow", 4);
        set(KukuCanvas.class, "cursorCol", 4);
        // A board with no run and no move keeps the running loop from matching or reshuffling
        // before the next test acts.
        layBoard();
        game.setPaused(false);
    }

    private static void pause() throws Exception {
        game.setPaused(true);
        Thread.sleep(50);
    }

    /**
     * Marks every run in cells and reports whether any was found; the tests read the markers it
     * leaves.
     */
    private static boolean markMatches() throws Exception {
        return (Boolean) call(game, "markMatches");
    }

    private static boolean hasMove() throws Exception {
        return (Boolean) call(game, "hasMoves");
    }

    @Test
    public void matchesAreRunsOfThreeNotThroughSuperColourOrMutantTiles() throws Exception {
        // Paused, the loop neither clears the marks nor changes the clock that the asserts read.
        pause();
        byte[] kinds = layBoard();
        assertFalse(markMatches());

        // row 3: 3 4 0 0 0 2 3 4, column 5 rows 0 to 2: 1 1 1
        kinds[2 + 24] = kinds[3 + 24] = kinds[4 + 24] = 0;
        kinds[5] = kinds[5 + 8] = kinds[5 + 16] = 1;
        set(KukuCanvas.class, "comboLevel", (byte) 0);
        set(KukuCanvas.class, "timeLeft", 10000L);
        // The markers distinguish a run's ends from its middle. The horizontal run reads START,
        // MIDDLE, END from left to right. The vertical run has START at row 0 (index 5) and END at
        // row 2 (index 21).
        assertTrue(markMatches());
        assertEquals(constant("SHAPE_HORZ_START"), cells[2 + 24]);
        assertEquals(constant("SHAPE_HORZ_MIDDLE"), cells[3 + 24]);
        assertEquals(constant("SHAPE_HORZ_END"), cells[4 + 24]);
        assertEquals(constant("SHAPE_VERT_END"), cells[5 + 16]);
        assertEquals(constant("SHAPE_VERT_START"), cells[5]);
        int marked = 0;
        for (byte cell : cells) {
            marked += cell == constant("SHAPE_EMPTY") ? 0 : 1;
        }
        // Exactly six cells are marked: the two runs of three and nothing else on the board.
        assertEquals(6, marked);
        // With comboLevel 0 this is a move's first match: 10000 + 5000 = 15000.
        assertEquals("the first match of a move adds 5 s", 15000L, timeLeft());
        Arrays.fill(cells, constant("SHAPE_EMPTY"));
        set(KukuCanvas.class, "comboLevel", (byte) 1);
        // At comboLevel 1 the same runs count as a cascade: 15000 + 2000 = 17000.
        assertTrue(markMatches());
        assertEquals("a cascade adds 2 s", 17000L, timeLeft());
        Arrays.fill(cells, constant("SHAPE_EMPTY"));
        set(KukuCanvas.class, "timeLeft", 89000L);
        // Here 89000 + 2000 would exceed timeLimit, which clearBoard set to 90000, so the result
        // is capped at 90000.
        assertTrue(markMatches());
        assertEquals("time is capped at the level's limit", 90000L, timeLeft());

        // Re-laying the board also clears the bonus, mutant and super-colour counters left by the
        // earlier steps.
        layBoard();
        Arrays.fill(cells, constant("SHAPE_EMPTY"));
        kinds[2 + 24] = kinds[3 + 24] = kinds[4 + 24] = 0;
        // A super-colour mark on the middle tile breaks the run of three 0s.
        cells[3 + 24] = constant("SUPER_COLOR_MARK");
        assertFalse(markMatches());
        cells[3 + 24] = constant("SHAPE_EMPTY");
        kinds[2 + 24] = kinds[3 + 24] = kinds[4 + 24] = 7;
        assertFalse("mutant tiles never line up", markMatches());
    }

    @Test
    public void aMoveIsASwapThatLinesUpThreeOrABonusSuperColourOrMutantTile() throws Exception {
        pause();
        byte[] kinds = layBoard();
        assertFalse(hasMove());
        kinds[1] = 0;
        kinds[2 + 8] = 0;
        assertTrue(hasMove());

        layBoard();
        kinds[8] = 0;
        kinds[1 + 16] = 0;
        assertTrue("two in a column, the third beside the next cell", hasMove());

        // On the moveless board, any one of these counters alone makes hasMoves true. The values'
        // types match the fields: int, int and boolean.
        String[] counters = { "pendingBonuses", "mutantsOnBoard", "superColorPlaced" };
        Object[] values = { 1, 1, true };
        for (int i = 0; i < counters.length; i++) {
            layBoard();
            set(KukuCanvas.class, counters[i], values[i]);
            assertTrue(counters[i], hasMove());
        }
    }

    @Test
    public void aClearScoresTenATileTimesComboAndLevelAndSpendsAMoveATile() throws Exception {
        pause();
        // FADE_4 markers on the first three cells of row 0 stand for cleared tiles that
        // refillCells scores and replaces.
        cells[0] = cells[1] = cells[2] = constant("SHAPE_FADE_4");
        set(KukuCanvas.class, "score", 0);
        set(KukuCanvas.class, "comboLevel", (byte) 1);
        set(KukuCanvas.class, "level", 2);
        set(KukuCanvas.class, "moveBudget", 30);
        call(game, "refillCells");
        // 10 points × 3 tiles × 2 × 2 = 120, for comboLevel 1 at level 2.
        assertEquals(10 * 3 * 2 * 2, getInt(KukuCanvas.class, "score"));
        // Each cleared tile spends one move: 30 - 3 = 27.
        assertEquals(27, getInt(KukuCanvas.class, "moveBudget"));
        for (int x = 0; x < 3; x++) {
            assertNotEquals(constant("SHAPE_FADE_4"), cells[x]);
            assertEquals("three new tiles slide in from the left", -66, offsets[x]);
        }

        // One more cleared tile at level 15 leaves the budget at 27.
        cells[5] = constant("SHAPE_FADE_4");
        set(KukuCanvas.class, "level", 15);
        call(game, "refillCells");
        assertEquals("from level 15 clears spend no moves", 27, getInt(KukuCanvas.class, "moveBudget"));
    }

    @Test
    public void eachLevelSetsItsTimeLimitAndMoveBudget() throws Exception {
        pause();
        // Each row holds the level, its time limit in ms and its move budget. From level 7 the
        // limit stays at 30000 while the budget keeps growing.
        int[][] levels = { { 1, 90000, 15 }, { 2, 80000, 30 }, { 6, 40000, 190 }, { 7, 30000, 255 }, { 9, 30000, 415 } };
        for (int[] level : levels) {
            set(KukuCanvas.class, "level", level[0]);
            // startLevel sets both timeLimit and timeLeft to the level's limit and deals a fresh
            // board.
            call(game, "startLevel");
            assertEquals("level " + level[0], (long) level[1], get(KukuCanvas.class, "timeLimit"));
            assertEquals("level " + level[0], (long) level[1], timeLeft());
            assertEquals("level " + level[0], level[2], getInt(KukuCanvas.class, "moveBudget"));
            assertTrue("a new board has a move", hasMove());
        }
    }

    @Test
    public void aSpentMoveBudgetOpensTheNextLevelAndSavesIt() throws Exception {
        set(KukuCanvas.class, "moveBudget", 0);
        waitForState(game, "STATE_LEVEL_CLEAR", 1000);
        assertEquals(2, getInt(KukuCanvas.class, "level"));
        waitForState(game, "STATE_LEVEL_INTRO", 3000);
        // Reaching level 2 writes 2 into record 1 of the level store, which job04 reads back as
        // the highest level offered.
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(record("maxLevelAcces", 1))).readInt());
        assertEquals(80000L, get(KukuCanvas.class, "timeLimit"));
        waitForState(game, "STATE_PLAYING", 5000);
        // The store is removed so the next test's game sees no saved level.
        deleteStore("maxLevelAcces");
    }

    @Test
    public void aBoardWithNoMoveIsReshuffledKeepingTimeAndMoves() throws Exception {
        pause();
        // Harness.call reaches only methods without parameters, so setState(byte) is looked up
        // here.
        Method setState = KukuCanvas.class.getDeclaredMethod("setState", byte.class);
        setState.setAccessible(true);
        // Forcing a cascade on the moveless board makes the loop find no run and no move. It then
        // goes through STATE_NO_MOVES and STATE_RESHUFFLE back to play.
        setState.invoke(game, constant("STATE_CASCADE"));
        game.setPaused(false);
        waitForState(game, "STATE_NO_MOVES", 1000);
        long time = timeLeft();
        waitForState(game, "STATE_RESHUFFLE", 3000);
        waitForState(game, "STATE_PLAYING", 8000);
        assertTrue(hasMove());
        assertEquals(15, getInt(KukuCanvas.class, "moveBudget"));
        // Through several seconds of reshuffle, the clock loses less than 500 ms, and the move
        // budget stays at 15.
        assertTrue(timeLeft() > time - 500);
    }

    @Test
    public void aMutantTileSettlesIntoAColourWhenSelected() throws Exception {
        byte[] kinds = layBoard();
        // Kind 7 is the mutant kind; mutantsOnBoard must count it for the key to treat it as one.
        kinds[CURSOR] = 7;
        set(KukuCanvas.class, "mutantsOnBoard", 1);
        press(game, KEY_5);
        // Selecting the mutant turns it into one of the kinds 0 to 5 and takes it off the count.
        assertTrue(kinds[CURSOR] >= 0 && kinds[CURSOR] <= 5);
        assertEquals(0, getInt(KukuCanvas.class, "mutantsOnBoard"));
        assertEquals(0, getInt(KukuCanvas.class, "selectedRow"));
    }

    @Test
    public void aBonusTileClearsItselfAndItsFourNeighbours() throws Exception {
        byte[] kinds = layBoard();
        // Kind 6 is the bonus tile; the cursor's cell, column 4 row 4, has all four neighbours on
        // the board.
        kinds[CURSOR] = 6;
        set(KukuCanvas.class, "pendingBonuses", 1);
        set(KukuCanvas.class, "score", 0);
        set(KukuCanvas.class, "timeLeft", 10000L);
        press(game, KEY_5);
        // The key switches state at once, without waiting for a tick.
        assertEquals(constant("STATE_CLEAR_ONE"), state(game));
        assertEquals(0, getInt(KukuCanvas.class, "pendingBonuses"));
        assertTrue("a bonus adds 5 s", timeLeft() > 14000);
        waitForState(game, "STATE_REFILL", 3000);
        // The bonus tile and its four neighbours give 5 tiles at 10 points each: at least 50.
        assertTrue(getInt(KukuCanvas.class, "score") >= 50);
    }

    @Test
    public void aSuperColourTileClearsEveryTileOfItsColour() throws Exception {
        byte[] kinds = layBoard();
        // row 3: 3 0 5 0 ...: two of the cursor's colour, apart, in the row's left half
        kinds[1 + 24] = kinds[CURSOR];
        int sameColour = 0;
        for (byte kind : kinds) {
            sameColour += kind == kinds[CURSOR] ? 1 : 0;
        }
        cells[CURSOR] = constant("SUPER_COLOR_MARK");
        set(KukuCanvas.class, "superColorPlaced", true);
        set(KukuCanvas.class, "score", 0);
        press(game, KEY_5);
        assertEquals(constant("STATE_CLEAR_COLOR"), state(game));
        waitForState(game, "STATE_REFILL", 3000);
        assertFalse((Boolean) get(KukuCanvas.class, "superColorPlaced"));
        // At level 1 and comboLevel 0 each cleared tile scores exactly 10, so the score counts the
        // tiles of the colour.
        assertEquals("every tile of the colour is cleared", 10 * sameColour, getInt(KukuCanvas.class, "score"));
    }

    @Test
    public void aSwappedSuperColourTileKeepsItsMarkUntilItIsMatched() throws Exception {
        // the marked 1 right of the cursor's 0 swaps left; the 0 lines up with 0s above and below
        byte[] kinds = layBoard();
        // The 0s at indices 20 and 36 sit above and below index 28, the cell right of the cursor.
        // KEY_5 selects the cursor's 0 and KEY_6 swaps it there, which lines up three 0s in column
        // 5.
        kinds[4 + 16] = kinds[4 + 32] = 0;
        cells[CURSOR + 1] = constant("SUPER_COLOR_MARK");
        set(KukuCanvas.class, "superColorPlaced", true);
        press(game, KEY_5, KEY_6);
        waitForState(game, "STATE_MATCHING", 2000);
        waitForState(game, "STATE_PLAYING", 15000);
        // The marked 1 landed on the cursor's cell and was not part of the run, so its mark is
        // still there.
        assertEquals("the mark moved with its tile", constant("SUPER_COLOR_MARK"), cells[CURSOR]);
        assertTrue((Boolean) get(KukuCanvas.class, "superColorPlaced"));

        // now the marked 1 lines up with 1s above and below the cursor, and is cleared
        clearBoard();
        // The 1s go above and below the cursor, so the same swap now brings the marked 1 into a
        // run of three in column 4.
        kinds[3 + 16] = kinds[3 + 32] = 1;
        cells[CURSOR + 1] = constant("SUPER_COLOR_MARK");
        set(KukuCanvas.class, "superColorPlaced", true);
        press(game, KEY_5, KEY_6);
        waitForState(game, "STATE_MATCHING", 2000);
        assertFalse("no super-colour tile is left", (Boolean) get(KukuCanvas.class, "superColorPlaced"));
    }
}
