/*
 * Runs a timed match-three game on a Nokia full-screen canvas. The 8×8 board is kept in three
 * arrays: a tile kind per cell in tileKinds, a sprite frame per cell in cells and a sliding pixel
 * offset per cell in cellOffsets. The constructor reads the highest unlocked level from a record
 * store and starts a thread whose run loop calls updateGame, repaints and sleeps 25 ms between
 * frames. updateGame advances a state machine whose states are entered through setState and timed
 * from stateStart, while keyPressed moves the cursor, selects and swaps tiles or fires special
 * tiles and hands the work to states such as SWAPPING, MATCHING, REFILL and CASCADE, which lead
 * back to PLAYING. A level ends when its clear budget reaches zero and the game ends when the time
 * runs out, and loadImages has to run before the first paint, which draws the static images it
 * creates.
 */
package jalraLin;

import com.nokia.mid.ui.FullCanvas;

import app.util.SoundPlayer;
import app.util.TextRenderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Most game state sits in static fields and is therefore shared by every instance of this canvas;
 * the instance fields hold the board frames and offsets, the texts, the sounds and the layout.
 */
public class KukuCanvas extends FullCanvas implements Runnable {

	/**
	 * Receives showMainMenu whenever the game pauses itself and endGame with the final score.
	 */
	private MainMIDlet midlet;
	// Language-specific texts: level-select prompt, no-moves message and level intro labels
	private String[] selectPrompts;
	/**
	 * Lines of the no-moves overlay, drawn 8 pixels apart; the arrays hold one or two lines
	 * depending on the language.
	 */
	private String[][] endMessages;
	/**
	 * Index 0 is the word put before the level number in the intro overlay, index 1 the line under
	 * it.
	 */
	private String[][] levelLabels;
	/**
	 * Both in milliseconds: timeLimit is the level's starting time and the cap for time bonuses,
	 * and timeLeft is the countdown that updateGame reduces.
	 */
	private static long timeLimit, timeLeft;
	/**
	 * Remaining time as a percentage of timeLimit; recomputed only while PLAYING and read by paint
	 * for the bar width and by the low-time blink.
	 */
	static long progressPercent;
	/**
	 * Time of the previous tick; updateGame subtracts the gap to now from timeLeft, so startLevel
	 * and setPaused reset it to keep idle time from counting.
	 */
	private static long lastTickTime;
    /**
     * The countdown runs only while this is false; setState and setPaused set it.
     */
    private static boolean timerRunning;
    /**
     * blinkOn flips every 250 ms while less than 25% of the time is left and switches the time bar
     * to its dim colours; blinkTime marks the last flip.
     */
    private static long blinkTime;
    private static boolean blinkOn = false;
    /**
     * Fill drawn behind the cursor tile while PLAYING; it alternates between red and white every
     * 500 ms while a tile is selected.
     */
    private static int highlightColor = 0xff0000;
    /**
     * selectBlinkTime times the highlight flips, elapsedTime is the length of the last tick, and
     * comboTime marks the last frame step of the match animation.
     */
    private static long selectBlinkTime, elapsedTime, comboTime;
    /**
     * running ends the run loop for good, paused only skips ticks; both are written from key and
     * visibility callbacks and read by the game thread.
     */
    public static volatile boolean running, paused = true;
    /**
     * Holds the moment of pausing, and during a resume briefly the length of the pause; see
     * setPaused.
     */
    private static long pausedAt;
    private SoundPlayer soundPlayer;
    /**
     * Sound ids returned by soundPlayer.load and passed to play; setState and keyPressed pick
     * among them.
     */
    private int swapSoundId, slideSoundId, comboSoundId, resetSoundId, levelSoundId;
	private int bonusSoundId, dropSoundId, gameOverSoundId, failSoundId;
    /**
     * While set, placeTile puts no new super-colour mark on the board and hasMoves reports a move.
     */
    private static boolean superColorPlaced = false;
    /**
     * pendingBonuses counts unused bonus tiles, mutantBudget how many mutants the level may still
     * create and mutantsOnBoard the live mutants (new ones appear only below 10); totalBonuses and
     * specialCount are only counted up.
     */
    private static int pendingBonuses, totalBonuses, specialCount, mutantBudget, mutantsOnBoard;
    /**
     * Makes paint redraw every cell and the HUD; paint clears it at its end, so it has to be set
     * again for each full redraw.
     */
    private boolean repaintAll = true;
    // Board geometry constants
    public static final int TILE_SIZE = 22, TILE_STEP = 22, HALF_TILE = 11;
    /**
     * ROW_COUNT and GRID_SIZE are both 8 and the code uses them for rows and columns alike.
     */
    private static final int COLUMN_COUNT = 8, ROW_COUNT = 8;
    /**
     * Scratch index of the cell paint is drawing.
     */
    private static int cellIndex;
    /**
     * Read once when the canvas is built and used for the HUD and overlay layout.
     */
    private final int canvasWidth = getWidth();
    private final int canvasHeight = getHeight();
    // Center horizontally: 176 = 8*22
    private final int boardOffsetX = (canvasWidth - 176) / 2;
    /**
     * Plain 22×22 squares made by loadImages for the two checkerboard colours.
     */
    private static Image darkTileImage, lightTileImage;
    // Checkerboard pattern: true = dark tile, false = light tile
    private static final boolean[] checkerPattern = {
    	true, false, true, false, true, false, true, false,
    	false, true, false, true, false, true, false, true,
    	true, false, true, false, true, false, true, false,
    	false, true, false, true, false, true, false, true,
    	true, false, true, false, true, false, true, false,
    	false, true, false, true, false, true, false, true,
    	true, false, true, false, true, false, true, false,
    	false, true, false, true, false, true, false, true,
    };
    // Scratch values used while drawing tiles
    private static int shiftX, shiftY;
    static int drawX, drawY;
    /**
     * Time the current state began; every timed animation measures from it, and setPaused moves it
     * forward by the paused span.
     */
    private long stateStart;
	/**
	 * Current STATE_ value; it starts at 0, which is STATE_LEVEL_SELECT, so placeTile sees that
	 * state when the constructor builds the first board.
	 */
	private byte state;
	private static byte stateCounter = 0;
    /**
     * The counter numbers the states 0 to 14 in declaration order.
     */
    private static final byte STATE_LEVEL_SELECT = stateCounter++, STATE_LEVEL_CLEAR = stateCounter++, STATE_NO_MOVES = stateCounter++,
    		STATE_RESHUFFLE = stateCounter++, STATE_RESHUFFLE_DONE = stateCounter++, STATE_LEVEL_INTRO = stateCounter++, STATE_PLAYING = stateCounter++, STATE_SWAPPING = stateCounter++, STATE_SWAP_BACK = stateCounter++,
            STATE_MATCHING = stateCounter++, STATE_CLEAR_ONE = stateCounter++, STATE_CLEAR_COLOR = stateCounter++, STATE_REFILL = stateCounter++, STATE_CASCADE = stateCounter++, STATE_GAME_OVER = stateCounter++;
    /**
     * Game action (UP, DOWN, LEFT or RIGHT) of the swap in progress; paint uses it to move the two
     * swapping tiles along the right axis.
     */
    private static int swapDirection;
    public static final byte BOARD_SIZE = 8;
    private static final byte GRID_SIZE = 8;
    /**
     * Sub-step of the MATCHING animation; setState resets it for MATCHING, CLEAR_ONE and
     * CLEAR_COLOR, and MATCHING starts its frame timer when it sees 0.
     */
    private static byte animStep;
	private static byte shapeCounter = 0;
	/**
	 * Numbered 0 to 40 in declaration order (POINTS_TILE takes the last value without counting
	 * on), and each value is a frame in a sprite sheet eight frames wide: paint takes value % 8 as
	 * the column and value / 8 as the row, so SHAPE_FADE_4 (39) is column 7 of row 4. Each run
	 * frame that shapeFor can return is followed by its exploding frame, which the match animation
	 * reaches by adding 1.
	 */
	public static final byte SHAPE_VERT_START = shapeCounter++, SHAPE_EXPLODE_UP = shapeCounter++, SHAPE_VERT_END = shapeCounter++, SHAPE_EXPLODE_DOWN = shapeCounter++,
			SHAPE_HORZ_START = shapeCounter++, SHAPE_EXPLODE_LEFT = shapeCounter++, SHAPE_HORZ_END = shapeCounter++, SHAPE_EXPLODE_RIGHT = shapeCounter++, SHAPE_CROSS = shapeCounter++, SHAPE_EXPLODE_CENTER = shapeCounter++,
			SHAPE_EMPTY = shapeCounter++, SHAPE_FADE_1 = shapeCounter++, SHAPE_FADE_2 = shapeCounter++, SHAPE_FADE_3 = shapeCounter++, SHAPE_DROP_DOWN = shapeCounter++, SHAPE_DROP_UP = shapeCounter++,
			SWAP_SOURCE = shapeCounter++, SWAP_TARGET = shapeCounter++, SHAPE_HORZ_MIDDLE = shapeCounter++, SHAPE_EXPLODE_HORZ_MIDDLE = shapeCounter++, SHAPE_VERT_MIDDLE = shapeCounter++, SHAPE_EXPLODE_VERT_MIDDLE = shapeCounter++, SHAPE_CORNER_TL = shapeCounter++,
			SHAPE_EXPLODE_CORNER_TL = shapeCounter++, SHAPE_CORNER_BL = shapeCounter++, SHAPE_EXPLODE_CORNER_BL = shapeCounter++, SHAPE_CORNER_TR = shapeCounter++, SHAPE_EXPLODE_CORNER_TR = shapeCounter++, SHAPE_CORNER_BR = shapeCounter++, SHAPE_EXPLODE_CORNER_BR = shapeCounter++,
            SHAPE_T_DOWN = shapeCounter++, SHAPE_EXPLODE_T_DOWN = shapeCounter++, SHAPE_T_UP = shapeCounter++, SHAPE_EXPLODE_T_UP = shapeCounter++,
            SHAPE_T_RIGHT = shapeCounter++, SHAPE_EXPLODE_T_RIGHT = shapeCounter++, SHAPE_T_LEFT = shapeCounter++, SHAPE_EXPLODE_T_LEFT = shapeCounter++, SUPER_COLOR_MARK = shapeCounter++,
            SHAPE_FADE_4 = shapeCounter++, POINTS_TILE = shapeCounter;
    /**
     * Frame shown in each of the 64 cells (x + y * 8); SHAPE_EMPTY is the resting frame, and paint
     * skips resting cells unless something forces a redraw.
     */
    private byte[] cells = new byte[64];
    /**
     * Scratch board for markMatches, so the frames it picks do not feed into the neighbour tests
     * for later cells.
     */
    byte[] cellsCopy = new byte[64];
	/**
	 * Index of the cell holding the super-colour mark while its frame is replaced by a drop or
	 * swap frame, or -1; REFILL and the swap states put the mark back from it.
	 */
	private int targetCell;
	private static byte tileTypeCount = 0;
	/**
	 * Regular kinds are 0 to 5, leaving tileTypeCount at 6; BONUS_TILE is 6 and MUTANT_TILE is 7.
	 */
	private static final byte TILE_KIND_0 = tileTypeCount++, TILE_KIND_1 = tileTypeCount++, TILE_KIND_2 = tileTypeCount++, TILE_KIND_3 = tileTypeCount++, TILE_KIND_4 = tileTypeCount++, TILE_KIND_5 = tileTypeCount++, BONUS_TILE = tileTypeCount, MUTANT_TILE = (byte) (BONUS_TILE+1);
	/**
	 * Kind of each cell, indexed like cells; it is what matching compares, while cells only says
	 * how the tile looks.
	 */
	private static byte[] tileKinds = new byte[BOARD_SIZE * BOARD_SIZE];
	public static Image eyesImage;
	/**
	 * itemImages is indexed by tile kind, 0 to 5 for regular tiles and 6 for the bonus tile;
	 * eyesImage is a strip whose frames paint picks with a negative x offset.
	 */
	public static Image[] itemImages;
	public static Image pointsImage;
	private static String pointsText;
	/**
	 * maxLevel is the highest unlocked level, moveBudget the number of tiles still to clear before
	 * the level ends, and cascadeStep is only reset.
	 */
	private static int maxLevel, level = 1, moveBudget, score, cascadeStep;
	/**
	 * matchCount counts tiles removed since the last score update; comboLevel is how many cascades
	 * have followed the player's move.
	 */
	private static byte matchCount, comboLevel;
	// cursorRow/Col = player cursor; prevRow/Col = previous position for dirty-rect; selectedRow/Col = first-selected tile; tgtRow/Col = swap partner
	private static int cursorRow, prevRow, cursorCol, prevCol, selectedRow, selectedCol, tgtRow, tgtCol;
    /**
     * Pixel shift of each cell's tile: horizontal for slides, positive to the right, or along
     * swapDirection for the two swapping cells; 88 is four tiles.
     */
    private byte[] cellOffsets = new byte[64];

    /**
     * Builds the texts, resets static score and timers, reads the saved level and loads sounds,
     * then opens level select or starts level 1 at once, and starts the game thread last.
     */
    public KukuCanvas(MainMIDlet midlet) {
    	this.midlet = midlet;
    	// These fields are static and would otherwise carry values from an earlier game.
    	score = 0;
    	timeLeft = 0;
    	progressPercent = 0;
    	pausedAt = 0;
    	levelLabels = new String[MainMIDlet.languageCount][];
    	levelLabels[MainMIDlet.LANG_BASQUE] = new String[]{ "maila", "prest" };
    	levelLabels[MainMIDlet.LANG_CATALAN] = new String[]{ "nivell", "preparat" };
    	levelLabels[MainMIDlet.LANG_GERMAN] = new String[]{ "niveau", "werden fertig" };
    	levelLabels[MainMIDlet.LANG_ENGLISH] = new String[]{ "level", "get ready" };
    	levelLabels[MainMIDlet.LANG_FRENCH] = new String[]{ "niveau", "prêt ?" };
    	levelLabels[MainMIDlet.LANG_ITALIAN] = new String[]{ "il Livello", "ottiene aspetta" };
    	levelLabels[MainMIDlet.LANG_SPANISH] = new String[]{ "nivel", "preparado ?" };
    	selectPrompts = new String[MainMIDlet.languageCount];
    	selectPrompts[MainMIDlet.LANG_BASQUE] = "aukeratu maila";
        selectPrompts[MainMIDlet.LANG_CATALAN] = "tria nivell";
        selectPrompts[MainMIDlet.LANG_GERMAN] = "wählen sie gleich vor";
        selectPrompts[MainMIDlet.LANG_ENGLISH] = "select level";
        selectPrompts[MainMIDlet.LANG_FRENCH] = "difficulté";
        selectPrompts[MainMIDlet.LANG_ITALIAN] = "selezioni a livello";
        selectPrompts[MainMIDlet.LANG_SPANISH] = "elige nivel";
    	endMessages = new String[MainMIDlet.languageCount][];
    	endMessages[MainMIDlet.LANG_BASQUE] = new String[]{ "konbinazio", "gehiagorik ezin" };
        endMessages[MainMIDlet.LANG_CATALAN] = new String[]{ "No hi hancombinacions possibles" };
        endMessages[MainMIDlet.LANG_GERMAN] = new String[]{ "keine mehr", "kombinationen" };
        endMessages[MainMIDlet.LANG_ENGLISH] = new String[]{ "no more", "combinations" };
        endMessages[MainMIDlet.LANG_FRENCH] = new String[]{ "plus de ", "combinaison possible" };
        endMessages[MainMIDlet.LANG_ITALIAN] = new String[]{ "più combinazioni" };
        endMessages[MainMIDlet.LANG_SPANISH] = new String[]{ "", "combinaciones" };
    	// Every cell starts faded out
    	for (int i = cells.length - 1; i >= 0; i--) {
    		cells[i] = SHAPE_FADE_4;
    	}
        RecordStore store = null;
        // Stays 1 when the store is new or unreadable, because getRecord throws and the empty
        // catches keep this value.
        maxLevel = 1;
        try {
        	// Created if absent; record 1 holds the highest unlocked level as a single int.
        	store = RecordStore.openRecordStore("maxLevelAcces", true);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dataStream = new DataInputStream(inputStream);
            maxLevel = dataStream.readInt();
            dataStream.close();
            inputStream.close();
            store.closeRecordStore();
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
        	// Runs even after the close in the try block; exceptions from a second close are
        	// swallowed.
        	try { if (store != null) store.closeRecordStore(); } catch (RecordStoreNotOpenException e) {} catch (RecordStoreException e) {}
        }
        // soundPlayer is set here, before any state that plays a sound is entered.
        initResources();
        // With more than one unlocked level the player chooses; otherwise level 1 starts straight
        // away with its intro.
        if (maxLevel > 1) {
        	setState(STATE_LEVEL_SELECT);
        } else {
        	level = 1;
        	// state is still 0 (STATE_LEVEL_SELECT) here, so placeTile uses the non-refill odds
        	// for the first board.
        	startLevel();
        	// setState right after resets stateStart, so the intro is timed from that call.
        	setPaused(false);
        	setState(STATE_LEVEL_INTRO);
        }
        running = true;
        Thread thread = new Thread(this);
        // Taken just before the thread starts; a later setPaused(false) turns it into the paused
        // duration.
        pausedAt = System.currentTimeMillis();
        thread.start();
    }
    
    /**
     * Resets the selection, sets the level's time and clear budget and generates a board that
     * offers a move, then centres the cursor.
     */
    private void startLevel() {
    	selectedCol = 0;
    	selectedRow = 0;
    	tgtRow = 0;
    	tgtCol = 0;
    	// Time limit shrinks with level, floors at 30s from level 7 onward
    	if (level > 6) {
    		timeLeft = timeLimit = 30000;
    	} else {
        	// Level 1 gives 90000 ms, level 4 gives 60000 ms and level 6 gives 40000 ms.
        	timeLeft = timeLimit = 90000 - (level - 1) * 10000;
    	}
    	// Move budget grows quadratically with level
    	moveBudget = 15;
        // The loop runs level + 1 times and adds (level - 1) * 5 each time: level 1 stays 15,
        // level 2 gives 15 + 3 * 5 = 30 and level 3 gives 15 + 4 * 10 = 55.
        for (int i = level; i >= 0; i--) {
        	moveBudget += (level - 1) * 5;
        }
        // Mutant budget: 10 base + 10 per move of the level
        mutantBudget = (10 + moveBudget * 10);
    	// Regenerate until a layout with a possible move is found
        do {
        	// fillBoard zeroes the bonus, super-colour and live-mutant counters first, so each
        	// retry counts only its own specials; hasMoves accepts any board that holds one.
        	fillBoard();
        } while (!hasMoves());
    	// Cursor in the board's centre; prevRow and prevCol match it so no other cell is marked
    	// for redraw.
    	cursorRow = 4; cursorCol = 4;
    	prevCol = 4; prevRow = 4;
    	// Keeps the time spent before the level from being charged to the new countdown.
    	lastTickTime = System.currentTimeMillis();
    }

	/**
	 * Enters a state: stamps its start, sets the countdown and repaint flags, plays its sound and
	 * prepares the frames some states start from.
	 */
	private void setState(byte newState) {
		state = newState;
		stateStart = System.currentTimeMillis();
		// PLAYING, CASCADE and MATCHING let the countdown tick and repaint the whole board; other states freeze it
		if(newState == STATE_PLAYING){
			timerRunning = false;
			repaintAll = true;
		} else if (newState != STATE_CASCADE && newState != STATE_MATCHING) {
			timerRunning = true;
			repaintAll = false;
		} else {
			repaintAll = true;
			timerRunning = false;
		}
		// Reset animation step for states that use animStep for sub-phase sequencing
		if (newState == STATE_MATCHING || newState == STATE_CLEAR_ONE || newState == STATE_CLEAR_COLOR) {
			animStep = 0;
		}
		if (newState == STATE_MATCHING) {
			// comboLevel above 0 means this match came from a cascade.
			if(comboLevel > 0){
        		soundPlayer.play(comboSoundId);
			} else {
	    		soundPlayer.play(swapSoundId);
			}                
		} else if (newState == STATE_LEVEL_CLEAR) {
			// Countdown stops while the board is wiped
			timeLeft = 0;
			// An empty bar while the wipe runs; startLevel fills the time again.
			progressPercent = 0;
    		soundPlayer.play(resetSoundId);
			repaintAll = true;
		} else if (newState == STATE_LEVEL_INTRO) {
			// Persist a newly reached level
			if (level > maxLevel) {
				// saveMaxLevel stores the current level; this runs after level has been raised and
				// startLevel has built the next board.
				saveMaxLevel();
			}
		} else if (newState == STATE_LEVEL_SELECT) {
			// Recomputes the budget with the same formula as startLevel so the HUD previews the
			// chosen level's count; the return skips the sound and slide-out code below.
			moveBudget = 15;
	        for (int i = level; i >= 0; i--) {
	        	moveBudget += (level - 1) * 5;
	        }
	        return;
		}
		if (newState == STATE_CLEAR_ONE) {
    		soundPlayer.play(slideSoundId);
		} else if (newState == STATE_CLEAR_COLOR) {
    		soundPlayer.play(dropSoundId);
		} else if (newState == STATE_LEVEL_SELECT) {
    		soundPlayer.play(levelSoundId);
    	} else if (newState == STATE_SWAP_BACK) {
    		soundPlayer.play(failSoundId);
		} else if (newState == STATE_NO_MOVES) {
    		soundPlayer.play(failSoundId);
    	} else if (newState == STATE_GAME_OVER) {
    		soundPlayer.play(gameOverSoundId);
    	}
    	// Game over and reshuffle slide the tiles out towards both sides
		if (newState == STATE_GAME_OVER || newState == STATE_RESHUFFLE) {
    		// Reverse of fillBoard's frames: here the right half shows SHAPE_DROP_UP and the left
    		// half SHAPE_DROP_DOWN while the tiles slide outward.
    		for (int i = ROW_COUNT - 1; i >= 0; i--) {
	    		for (int e = GRID_SIZE - 1; e >= 4; e--) {
	    			cells[e + i * GRID_SIZE] = SHAPE_DROP_UP;
	    		}
		    	for (int e = 3; e >= 0; e--) {
		    		cells[e + i * GRID_SIZE] = SHAPE_DROP_DOWN;
		    	}
    		}
		}
	}
    
    /**
     * Rolls all 64 tiles column by column, re-rolling any tile that ends a line of three with the
     * two tiles to its left or the two above, then parks every tile off the board for the
     * slide-in.
     */
    private void fillBoard() {
    	pendingBonuses = 0;
    	superColorPlaced = false;
    	totalBonuses = 0;
    	specialCount = 0;
    	mutantsOnBoard = 0;
    	targetCell = -1;
        for (byte x = 0; x < GRID_SIZE; x++) {
            for (byte y = 0; y < ROW_COUNT; y++) {
            	placeTile(x, y);
            	// Re-roll while this tile + neighbors form a match of 3 (would trigger instant clear)
            	if (x > 1 && y > 1) {
            		// Only kinds are compared, so a third bonus or mutant tile in a line is
            		// re-rolled too.
            		while ((tileKinds[x + y * GRID_SIZE] == tileKinds[x - 1 + y * GRID_SIZE] && tileKinds[x + y * GRID_SIZE] == tileKinds[x - 2 + y * GRID_SIZE]) ||
            				(tileKinds[x + y * GRID_SIZE] == tileKinds[x + (y - 1) * GRID_SIZE] && tileKinds[x + y * GRID_SIZE] == tileKinds[x + (y - 2) * GRID_SIZE])){
                        placeTile(x, y);
            		}
            	} else if (x > 1) {
            		while ((tileKinds[x + y * GRID_SIZE] == tileKinds[x - 1 + y * GRID_SIZE] && tileKinds[x + y * GRID_SIZE] == tileKinds[x - 2 + y * GRID_SIZE])){
                        placeTile(x, y);
            		}
            	}
            	if (y > 1) {
	            	while ((tileKinds[x + y * GRID_SIZE] == tileKinds[x + (y - 1) * GRID_SIZE] && tileKinds[x + y * GRID_SIZE] == tileKinds[x + (y - 2) * GRID_SIZE])){
                        placeTile(x, y);
	            	}
            	}
            }
        }
    	// Every tile starts off-board so the new board slides in from both sides
    	for (int i = ROW_COUNT - 1; i >= 0; i--) {
    		for (int e = GRID_SIZE - 1; e >= 4; e--) {
    			// 88 is four 22-pixel tiles, so columns 4 to 7 are drawn at positions 8 to 11,
    			// just past the right edge; REFILL eases the offsets to 0.
    			cellOffsets[e + i * GRID_SIZE] = 88;
    			if (cells[e + i * GRID_SIZE] == SUPER_COLOR_MARK) {
    				// The mark is remembered before the drop frame replaces it; REFILL writes it
    				// back once this cell stops moving.
    				targetCell = e + i * GRID_SIZE;
    			}
    			cells[e + i * GRID_SIZE] = SHAPE_DROP_DOWN;
    		}
	    	for (int e = 3; e >= 0; e--) {
		    	// Columns 0 to 3 start 88 pixels to the left, wholly left of the board.
		    	cellOffsets[e + i * GRID_SIZE] = -88;
		    	if (cells[e + i * GRID_SIZE] == SUPER_COLOR_MARK) {
    				targetCell = e + i * GRID_SIZE;
    			}
	    		cells[e + i * GRID_SIZE] = SHAPE_DROP_UP;
	    	}
    	}
    }
    
    /**
     * Rolls one tile for (x, y): a mutant, a bonus or a regular kind that may carry the
     * super-colour mark. The bonus and mark odds depend on whether state is MATCHING, which holds
     * while refillCells runs after an ordinary match.
     */
    private void placeTile(byte x, byte y) {
    	// Mutant tiles, capped at 10 on the board and by the level's mutant budget
    	if ((TextRenderer.randomInt(0, 100) > 93) && mutantsOnBoard < 10 && mutantBudget > 0) {
    		mutantBudget--;
    		mutantsOnBoard++;
    		tileKinds[x + y * GRID_SIZE] = MUTANT_TILE;
   			cells[x + y * GRID_SIZE] = SHAPE_EMPTY;
    	} else if ((pendingBonuses < 5 && state == STATE_MATCHING && TextRenderer.randomInt(0, 100) > 98) || (pendingBonuses < 2 && state != STATE_MATCHING && TextRenderer.randomInt(0, 200) > 199)) {
       	 // Bonus tiles, rarer outside of match refills
   			tileKinds[x + y * GRID_SIZE] = BONUS_TILE;
   			cells[x + y * GRID_SIZE] = SHAPE_EMPTY;
   			pendingBonuses++;
       		totalBonuses++;
       } else {
       	 // Regular tile + chance to place a super-colour mark
         	 tileKinds[x + y * GRID_SIZE] = (byte) TextRenderer.randomInt(0, tileTypeCount - 1);
         	// The mark appears only from level 3 during match refills and from level 5 otherwise,
         	// and only while no other mark is placed.
         	if ((state == STATE_MATCHING && !superColorPlaced && level > 2 && TextRenderer.randomInt(0, 200) > 196) || (state != STATE_MATCHING && !superColorPlaced && level > 4 && TextRenderer.randomInt(0, 300) > 299)) {
         		cells[x + y * GRID_SIZE] = SUPER_COLOR_MARK;
         		superColorPlaced = true;
         		specialCount++;
         	} else {
         		cells[x + y * GRID_SIZE] = SHAPE_EMPTY;
         	}
       }
       // New tiles start without offset
       cellOffsets[x + y * GRID_SIZE] = 0;
    }

    /**
     * Removes each cleared tile (SHAPE_FADE_4) at (x, y) by shifting the outer part of its row one
     * column inward and spawning a tile at the row's end; the offsets keep every moved tile where
     * it was drawn so REFILL can slide it in.
     */
    private void collapseCell(byte x, byte y) {
    	// Pull the row inward over the cleared cell and spawn a new tile at the outer edge of the row
    	if (x < 4) {
    		// Left half: tiles shift right, the new tile enters at column 0
        	while (cells[x + y * GRID_SIZE] == SHAPE_FADE_4){
	            // Each removed tile counts towards the score and, below level 15, uses up one unit
	            // of the level's clear budget.
	            matchCount++;
	            if (level < 15 && moveBudget > 0) {
                	moveBudget--;
            	}
        		// Subtracting 22 cancels the one-column move on screen. Example: with columns 2
        		// and 3 cleared, the first pass moves columns 0 to 2 into 1 to 3 at -22 each;
        		// column 3 then holds the other cleared tile, so a second pass runs and leaves
        		// columns 0 to 3 all at -44, sliding together.
        		for (byte e = x; e > 0; e--) {
		        	tileKinds[e + y * GRID_SIZE] = tileKinds[e - 1 + y * GRID_SIZE];
		        	cells[e + y * GRID_SIZE] = cells[e - 1 + y * GRID_SIZE];
		        	cellOffsets[e + y * GRID_SIZE] -= TILE_STEP;
		        }
        		placeTile((byte) 0, y);
        		// A new tile queues behind column 1 at the same offset while column 1 is still
        		// sliding, else it starts one tile outside the board.
        		if (cellOffsets[1 + y * GRID_SIZE] < 0) {
        			cellOffsets[y * GRID_SIZE] = cellOffsets[1 + y * GRID_SIZE];
        		} else {
        			cellOffsets[y * GRID_SIZE] = -TILE_STEP;
        		}
        	}
    	} else {
    		// Right half: tiles shift left, the new tile enters at column 7
        	while (cells[x + y * GRID_SIZE] == SHAPE_FADE_4){
	            // Mirror of the left half: tiles move left, offsets grow by 22 and the new tile
	            // enters at column 7.
	            matchCount++;
	            if (level < 15 && moveBudget > 0) {
                	moveBudget--;
            	}
        		for (byte e = x; e < GRID_SIZE - 1; e++) {
		        	tileKinds[e + y * GRID_SIZE] = tileKinds[e + 1 + y * GRID_SIZE];
		        	cells[e + y * GRID_SIZE] = cells[e + 1 + y * GRID_SIZE];
		        	cellOffsets[e + y * GRID_SIZE] += TILE_STEP;
		        }
        		placeTile((byte) (GRID_SIZE - 1), y);
        		if (cellOffsets[6 + y * GRID_SIZE] > 0) {
        			cellOffsets[(GRID_SIZE - 1) + y * GRID_SIZE] = cellOffsets[6 + y * GRID_SIZE];
        		} else {
        			cellOffsets[(GRID_SIZE - 1) + y * GRID_SIZE] = TILE_STEP;
        		}
        	}
    	}
    	// Every tile that still has to slide shows a drop frame, SHAPE_DROP_DOWN on the right half
    	// and SHAPE_DROP_UP on the left, and the super-colour mark's cell is remembered before its
    	// frame is replaced.
    	for (int i = ROW_COUNT - 1; i >= 0; i--) {
    		for (int e = GRID_SIZE - 1; e >= 4; e--) {
    			if (cellOffsets[e + i * GRID_SIZE] != 0 && cells[e + i * GRID_SIZE] != SHAPE_FADE_4) {
    				if (cells[e + i * GRID_SIZE] == SUPER_COLOR_MARK) {
    					targetCell = e + i * GRID_SIZE;
    				}
    				cells[e + i * GRID_SIZE] = SHAPE_DROP_DOWN;
    			}
    		}
	    	for (int e = 3; e >= 0; e--) {
    			if (cellOffsets[e + i * GRID_SIZE] != 0 && cells[e + i * GRID_SIZE] != SHAPE_FADE_4) {
                    if (cells[e + i * GRID_SIZE] == SUPER_COLOR_MARK) {
        				targetCell = e + i * GRID_SIZE;
    				}
	    			cells[e + i * GRID_SIZE] = SHAPE_DROP_UP;
    			}
	    	}
    	}
    }
    
    // Shape of a matched tile, chosen from the runs it joins
	private byte shapeFor(int x, int y, byte kind) {
		// The neighbour tests read the marks from markMatches' first pass, SHAPE_HORZ_MIDDLE for
		// horizontal runs and SHAPE_VERT_MIDDLE for vertical ones, and also require the same kind.
		// The most connected shapes are tried first, so a tile with marked neighbours on all four
		// sides becomes SHAPE_CROSS before any T or corner is tried; each bounds test comes before
		// the reads it guards.
		if (x > 0 && y > 0 && x < GRID_SIZE-1 && y < ROW_COUNT - 1 &&
    		tileKinds[x-1+y*GRID_SIZE] == kind && cells[x-1+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE &&
    		tileKinds[x+1+y*GRID_SIZE] == kind && cells[x+1+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE && 
    		tileKinds[x+(y-1)*GRID_SIZE] == kind && cells[x+(y-1)*GRID_SIZE] == SHAPE_VERT_MIDDLE &&
    		tileKinds[x+(y+1)*GRID_SIZE] == kind && cells[x+(y+1)*GRID_SIZE] == SHAPE_VERT_MIDDLE) {
    // cross
    		return SHAPE_CROSS;
    	} else if(y > 0 && x < GRID_SIZE-1 && y < ROW_COUNT - 1 &&
            	tileKinds[x+1+y*GRID_SIZE] == kind && cells[x+1+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE && 
        		tileKinds[x+(y-1)*GRID_SIZE] == kind && cells[x+(y-1)*GRID_SIZE] == SHAPE_VERT_MIDDLE &&
        		tileKinds[x+(y+1)*GRID_SIZE] == kind && cells[x+(y+1)*GRID_SIZE] == SHAPE_VERT_MIDDLE) {
    // T right
    		return SHAPE_T_RIGHT;
    	} else if(x > 0 && y > 0 && y < ROW_COUNT - 1 &&
        		tileKinds[x-1+y*GRID_SIZE] == kind && cells[x-1+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE && 
        		tileKinds[x+(y-1)*GRID_SIZE] == kind && cells[x+(y-1)*GRID_SIZE] == SHAPE_VERT_MIDDLE &&
        		tileKinds[x+(y+1)*GRID_SIZE] == kind && cells[x+(y+1)*GRID_SIZE] == SHAPE_VERT_MIDDLE) {
    // T left
    		return SHAPE_T_LEFT;
    	} else if(x > 0 && y > 0 && x < GRID_SIZE-1 &&
        		tileKinds[x-1+y*GRID_SIZE] == kind && cells[x-1+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE && 
        		tileKinds[x+1+y*GRID_SIZE] == kind && cells[x+1+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE &&
        		tileKinds[x+(y-1)*GRID_SIZE] == kind && cells[x+(y-1)*GRID_SIZE] == SHAPE_VERT_MIDDLE) {
    // T up
    		return SHAPE_T_UP;
    	} else if(x > 0 && x < GRID_SIZE-1 && y < ROW_COUNT - 1 &&
        		tileKinds[x-1+y*GRID_SIZE] == kind && cells[x-1+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE && 
        		tileKinds[x+1+y*GRID_SIZE] == kind && cells[x+1+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE &&
        		tileKinds[x+(y+1)*GRID_SIZE] == kind && cells[x+(y+1)*GRID_SIZE] == SHAPE_VERT_MIDDLE) {
    // T down
    		return SHAPE_T_DOWN;
    	} else if(x < GRID_SIZE-1 && y < ROW_COUNT - 1 &&
        		tileKinds[x+1+y*GRID_SIZE] == kind && cells[x+1+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE &&
        		tileKinds[x+(y+1)*GRID_SIZE] == kind && cells[x+(y+1)*GRID_SIZE] == SHAPE_VERT_MIDDLE) {
    // Corner tl
    		return SHAPE_CORNER_TL;
    	} else if(x > 0 && y < ROW_COUNT - 1 &&
        		tileKinds[x-1+y*GRID_SIZE] == kind && cells[x-1+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE && 
        		tileKinds[x+(y+1)*GRID_SIZE] == kind && cells[x+(y+1)*GRID_SIZE] == SHAPE_VERT_MIDDLE) {
    // Corner tr
    		return SHAPE_CORNER_TR;
    	} else if(y > 0 && x < GRID_SIZE-1 &&
        		tileKinds[x+1+y*GRID_SIZE] == kind && cells[x+1+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE && 
        		tileKinds[x+(y-1)*GRID_SIZE] == kind && cells[x+(y-1)*GRID_SIZE] == SHAPE_VERT_MIDDLE) {
    // Corner br
            return SHAPE_CORNER_BR; 
        } else if (y > 0 && x > 0 &&
            		tileKinds[x-1+y*GRID_SIZE] == kind && cells[x-1+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE && 
            		tileKinds[x+(y-1)*GRID_SIZE] == kind && cells[x+(y-1)*GRID_SIZE] == SHAPE_VERT_MIDDLE) { 
        // Corner bl
        	    return SHAPE_CORNER_BL; 
        } else if (cells[x+y*GRID_SIZE] == SHAPE_VERT_MIDDLE) { 
            // A vertical run tile is the end when the cell below is off the board, of another kind
            // or carries neither mark, the start when the cell above is, and the middle otherwise;
            // the edge test short-circuits before any read outside the board.
            if (y == GRID_SIZE-1 || (cells[x+(y+1)*GRID_SIZE] != SHAPE_VERT_MIDDLE && cells[x+(y+1)*GRID_SIZE] != SHAPE_HORZ_MIDDLE) || tileKinds[x+(y+1)*GRID_SIZE] != kind) {
            // End Vert
                return SHAPE_VERT_END; 
            } else if (y == 0 || (cells[x+(y-1)*GRID_SIZE] != SHAPE_VERT_MIDDLE && cells[x+(y-1)*GRID_SIZE] != SHAPE_HORZ_MIDDLE) || tileKinds[x+(y-1)*GRID_SIZE] != kind) { 
            // Start Vert
            	return SHAPE_VERT_START; 
            } else { 
            // Middle Vert
            	return SHAPE_VERT_MIDDLE; 
            } 
        } else if (cells[x+y*GRID_SIZE] == SHAPE_HORZ_MIDDLE) { 
            // Same rule for horizontal runs, with the start at the left break and the end at the
            // right one.
            if (x == 0 || (cells[x-1+y*GRID_SIZE] != SHAPE_HORZ_MIDDLE && cells[x-1+y*GRID_SIZE] != SHAPE_VERT_MIDDLE) || tileKinds[x-1+y*GRID_SIZE] != kind) { 
            // Horz start
            	return SHAPE_HORZ_START; 
            } else if (x == GRID_SIZE-1 || (cells[x+1+y*GRID_SIZE] != SHAPE_HORZ_MIDDLE && cells[x+1+y*GRID_SIZE] != SHAPE_VERT_MIDDLE) || tileKinds[x+1+y*GRID_SIZE] != kind) { 
            // Horz end
            	return SHAPE_HORZ_END; 
            } else { 
            // Middle Horz
            	return SHAPE_HORZ_MIDDLE; 
            } 
        } else { 
        	// Any other frame passes through unchanged.
        	return cells[x+y*GRID_SIZE]; 
        } 
	}
    
    /**
     * Marks every line of three equal kinds, then replaces the marks with the frame each tile
     * shows while it explodes, and grants time if anything matched; returns whether a line was
     * found.
     */
    private boolean markMatches() {
    	boolean found = false;
    	for (int y = 0; y < GRID_SIZE; y++) {
    		// Longer runs are covered by overlapping windows: a row of four is found once at its
    		// first tile and again one tile on.
    		for (int x = 0; x < GRID_SIZE; x++) {
        			// Detect horizontal run of 3 — skip runs touching a super-colour mark or a mutant tile
					if (x < GRID_SIZE - 2 && cells[x+y*GRID_SIZE] != SUPER_COLOR_MARK && tileKinds[x+y*GRID_SIZE] != MUTANT_TILE &&
						cells[x+1+y*GRID_SIZE] != SUPER_COLOR_MARK && tileKinds[x+1+y*GRID_SIZE] != MUTANT_TILE &&
						cells[x+2+y*GRID_SIZE] != SUPER_COLOR_MARK && tileKinds[x+2+y*GRID_SIZE] != MUTANT_TILE &&
	        			tileKinds[x+y*GRID_SIZE] == tileKinds[x+1+y*GRID_SIZE] && 
	        			tileKinds[x+y*GRID_SIZE] == tileKinds[x+2+y*GRID_SIZE]) {
	    				found = true;
	        			cells[x+y*GRID_SIZE] = SHAPE_HORZ_MIDDLE;
	        			cells[x+1+y*GRID_SIZE] = SHAPE_HORZ_MIDDLE;
	        			cells[x+2+y*GRID_SIZE] = SHAPE_HORZ_MIDDLE;
	        		}
	        		// Detect vertical run of 3 — skip runs touching a super-colour mark or a mutant tile
		        	if (y < GRID_SIZE - 2 && cells[x+y*GRID_SIZE] != SUPER_COLOR_MARK && tileKinds[x+y*GRID_SIZE] != MUTANT_TILE &&
	        		cells[x+(y+1)*GRID_SIZE] != SUPER_COLOR_MARK && tileKinds[x+(y+1)*GRID_SIZE] != MUTANT_TILE &&
	        		cells[x+(y+2)*GRID_SIZE] != SUPER_COLOR_MARK && tileKinds[x+(y+2)*GRID_SIZE] != MUTANT_TILE &&
	        		tileKinds[x+y*GRID_SIZE] == tileKinds[x+(y+1)*GRID_SIZE] && 
	        		tileKinds[x+y*GRID_SIZE] == tileKinds[x+(y+2)*GRID_SIZE]) {
	        			found = true;
	        			cells[x+y*GRID_SIZE] = SHAPE_VERT_MIDDLE;
	        			cells[x+(y+1)*GRID_SIZE] = SHAPE_VERT_MIDDLE;
	        			cells[x+(y+2)*GRID_SIZE] = SHAPE_VERT_MIDDLE;
	        		}
    			}
    		}
        	// Pass 2 writes into the copy, so shapeFor always sees the raw run marks of its
        	// neighbours.
        	System.arraycopy(cells, 0, cellsCopy, 0, cells.length);
        if (found) {
        	// Pass 2: pick the shape of each matched tile
	        for (int y = 0; y < GRID_SIZE; y++) {
	        	for (int x = 0; x < GRID_SIZE; x++) {
	        		// Here y acts as the column and x as the row, which still visits all 64 cells;
	        		// resting and super-colour cells keep their frames.
	        		if (cells[y+x*GRID_SIZE] != SHAPE_EMPTY && cells[y+x*GRID_SIZE] != SUPER_COLOR_MARK) {
            			cellsCopy[y+x*GRID_SIZE] = shapeFor(y, x, tileKinds[y+x*GRID_SIZE]);
	        		}
	        	}
        	}
        }
        // Copied back even with no match, which leaves cells as it was.
        System.arraycopy(cellsCopy, 0, cells, 0, cellsCopy.length);
        if (found) {
        	// Reward: larger time bonus for first match in combo, smaller for cascades
        	if(comboLevel == 0){
            	// Example with a 90 s limit: 86 s left plus 5 s gives 91 s, which the cap cuts to
            	// 90 s; a cascade adds only 2 s.
            	timeLeft += 5000;
        	} else {
            	timeLeft += 2000;
        	}
        	// Cap time at the level's starting limit
        	if (timeLeft > timeLimit) {
        		timeLeft = timeLimit;
        	}
        }
    	return found;
    }
    
    /**
     * Collapses every cleared cell row by row, the left half from column 3 out to 0 and the right
     * half from column 4 out to 7, then scores all tiles removed.
     */
    private void refillCells() {
        for (byte y = 0; y < GRID_SIZE; y++) {
			for (byte x = GRID_SIZE/2 - 1; x >= 0; x--) {
                if (cells[x+y*GRID_SIZE] == SHAPE_FADE_4) {
        			collapseCell(x, y);
                }
         	}
			for (byte x = GRID_SIZE/2; x < GRID_SIZE; x++) {
				if (cells[x+y*GRID_SIZE] == SHAPE_FADE_4) {
					collapseCell(x, y);
				}
			}
         }
        // Example: level 2, first cascade (comboLevel 1) and 3 tiles give 10 * 3 * 2 * 2 = 120,
        // three times the "40" each points tile showed.
        score += 10 * matchCount * (comboLevel+1) * level;
        cascadeStep = 0;
        matchCount = 0;
    }

    // True while a swap could still form a match, or while a bonus, super-colour or mutant tile is on the board
    private boolean hasMoves() {
	// Each of these can be fired with FIRE alone, which keyPressed handles without a swap.
	if(pendingBonuses > 0 || superColorPlaced || mutantsOnBoard > 0){
		return true;
	}
	// Every cell is tried as one end of a possible line, looking right, left, up and down.
	for(int y = GRID_SIZE-1; y >= 0; y--) {
	        for(int x = GRID_SIZE-1; x >= 0; x--) {
        		int index = x + y * GRID_SIZE;
        		byte kind = tileKinds[index];
        		// Two in a row to the right, third reachable by one swap
        		if(x < GRID_SIZE - 2 && tileKinds[index+1] == kind && ((y > 0 && tileKinds[index+2-GRID_SIZE] == kind) || (y < ROW_COUNT - 1 && tileKinds[index+2+GRID_SIZE] == kind) || (x < GRID_SIZE - 3 && tileKinds[index+3] == kind))) {
        			return true;        			
        		// Gap in the middle to the right, filled from the row above or below
        		} else if(x < GRID_SIZE - 2 && tileKinds[index+2] == kind && ((y > 0 && tileKinds[index+1-GRID_SIZE] == kind) || (y < ROW_COUNT - 1 && tileKinds[index+1+GRID_SIZE] == kind))) {
        			return true;        			
        		// Same patterns to the left, upwards and downwards
        		} else if(x > 1 && tileKinds[index-1] == kind && ((y > 0 && tileKinds[index-2-GRID_SIZE] == kind) || (y < ROW_COUNT - 1 && tileKinds[index-2+GRID_SIZE] == kind) || (x > 2 && tileKinds[index-3] == kind))) {
        			return true;
        		} else if(x > 1 && tileKinds[index-2] == kind && ((y > 0 && tileKinds[index-1-GRID_SIZE] == kind) || (y < ROW_COUNT - 1 && tileKinds[index-1+GRID_SIZE] == kind))) {
        			return true;        			
        		} else if(y > 1 && tileKinds[index-GRID_SIZE] == kind && ((x > 0 && tileKinds[index-1-GRID_SIZE*2] == kind) || (x < GRID_SIZE-1 && tileKinds[index+1-GRID_SIZE*2] == kind) || (y > 2 && tileKinds[index-3*GRID_SIZE] == kind))) {
        			return true;        			
        		} else if(y > 1 && tileKinds[index-GRID_SIZE*2] == kind && ((x > 0 && tileKinds[index-1-GRID_SIZE] == kind) || (x < GRID_SIZE-1 && tileKinds[index+1-GRID_SIZE] == kind))) {
        			return true;        			
        		} else if(y < GRID_SIZE - 2 && tileKinds[index+GRID_SIZE] == kind && ((x > 0 && tileKinds[index-1+GRID_SIZE*2] == kind) || (x < GRID_SIZE-1 && tileKinds[index+1+GRID_SIZE*2] == kind) || (y < GRID_SIZE - 3 && tileKinds[index+3*GRID_SIZE] == kind))) {
        			return true;        			
        		} else if(y < GRID_SIZE - 2 && tileKinds[index+GRID_SIZE*2] == kind && ((x > 0 && tileKinds[index-1+GRID_SIZE] == kind) || (x < GRID_SIZE-1 && tileKinds[index+1+GRID_SIZE] == kind))) {
        			return true;        			
        		}
        	}
        }
        // No swap can form a line and no special is on the board.
        return false;
    }
    
    /**
     * Draws the board from a translated origin, then the HUD and any overlay for the current
     * state.
     */
    public final void paint(Graphics g) {
    	// Center game board horizontally — board coords below are relative to the top-left of the grid
        g.translate(boardOffsetX, 0);
    	
	    // Draw checkerboard background tiles
        for (int y = 0; y < GRID_SIZE; y++) {
	        for (int x = 0; x < GRID_SIZE; x++) {
	            // Apart from a full redraw, only cells that are animating, hold a mutant or are
	            // the selected, cursor or previous cursor cell get their background redrawn.
	            if(cells[x + y * GRID_SIZE] != SHAPE_EMPTY || tileKinds[x + y * GRID_SIZE] == MUTANT_TILE || repaintAll || (x == selectedCol-1 && y == selectedRow-1) || (x == cursorCol-1 && y == cursorRow-1) || (x == prevCol-1 && y == prevRow-1)) {
	        		// Clip coordinates here are relative to the board translation set above.
	        		g.setClip(x*TILE_STEP, y*TILE_STEP, TILE_STEP, TILE_STEP);
		            if (checkerPattern[x + y * GRID_SIZE]) {
			        	g.drawImage(darkTileImage, x*TILE_STEP, y*TILE_STEP, Graphics.TOP|Graphics.LEFT);
		            } else {
			        	g.drawImage(lightTileImage, x*TILE_STEP, y*TILE_STEP, Graphics.TOP|Graphics.LEFT);
		            }
	            }
	        }
        }
	    
		// Level select shows only the empty checkerboard under its overlay.
		if (state != STATE_LEVEL_SELECT) {
		    for (int y = 0; y < GRID_SIZE; y++) {
		        for (int x = 0; x < GRID_SIZE; x++) {
		        	cellIndex = x + y * GRID_SIZE;
		            if (cells[cellIndex] != SHAPE_EMPTY || repaintAll || tileKinds[cellIndex] == MUTANT_TILE || (x == selectedCol-1 && y == selectedRow-1) || (x == cursorCol-1 && y == cursorRow-1) || (x == prevCol-1 && y == prevRow-1)) {
			            // Each cell is drawn with the origin moved to its top-left corner, so this
			            // clip is the cell itself.
			            g.setClip(0, 0, TILE_STEP, TILE_STEP);
			            // Highlight the cursor tile while playing
			            if (state == STATE_PLAYING && cursorCol-1 == x && cursorRow-1 == y) {
			            	g.setColor(highlightColor);
				            g.fillRect(0, 0, TILE_STEP, TILE_STEP);
			            }
	                    // The frame number picks the source region: SHAPE_EMPTY (10) is column 2,
	                    // row 1, so the sheet is drawn at -44, -22 and the clip shows that frame.
	                    drawX = -((cells[cellIndex] % GRID_SIZE) * TILE_STEP);
	                    drawY = -((cells[cellIndex] / GRID_SIZE) * TILE_STEP);
			            if (cellOffsets[cellIndex] != 0) {
                            // The two swapping cells move along swapDirection; the selected cell's
                            // offset is positive and the target's negative, so they travel towards
                            // each other.
                            if ((x == selectedCol-1 && y == selectedRow-1) || (x == tgtCol-1 && y == tgtRow-1)) {
		                    	switch(swapDirection) {
								case UP:
									drawY -= cellOffsets[cellIndex];
									shiftY = -cellOffsets[cellIndex];
									shiftX = 0;
									break;
								case LEFT:
									drawX -= cellOffsets[cellIndex];
									shiftX = -cellOffsets[cellIndex];
									shiftY = 0;
									break;
								case RIGHT:
									drawX += cellOffsets[cellIndex];
									shiftX = cellOffsets[cellIndex];
									shiftY = 0;
									break;
								case DOWN:
									drawY += cellOffsets[cellIndex];
									shiftY = cellOffsets[cellIndex];
									shiftX = 0;
									break;
								default:
									break;
								}
		                	} else {
		                    	// Every other shift is horizontal.
		                    	drawX += cellOffsets[x+y*GRID_SIZE];
		                    	shiftX = cellOffsets[x+y*GRID_SIZE];
		                    	shiftY = 0;
		                    }
				        } else {
				        	shiftX = 0;
				        	shiftY = 0;
		                }
		            	// Moving the clip with the image shows the same frame at the shifted spot.
		            	g.setClip(shiftX, shiftY, TILE_STEP, TILE_STEP);
		            	if (tileKinds[cellIndex] == MUTANT_TILE) {
					        // A new random regular image every paint, so a mutant flickers between
					        // kinds.
					        g.drawImage(itemImages[TextRenderer.randomInt(0, tileTypeCount-1)], drawX, drawY, Graphics.TOP|Graphics.LEFT);
			        	} else if (cells[cellIndex] == POINTS_TILE) {
							// The value each cleared tile adds to the score; level 3 in the first
							// cascade shows "60".
							pointsText = "" + ((comboLevel+1) * level) + "0";
							g.drawImage(pointsImage, 0, 0, Graphics.TOP|Graphics.LEFT);
							// Centred at 5 pixels per character: "60" starts at (22 - 10) / 2 - 1
							// = 5.
							TextRenderer.drawText(pointsText, MainMIDlet.fontImage, g, (TILE_STEP - (pointsText.length() * 5))/2 - 1, 7, 4, 5, 14, false);
			        	} else {
				        	g.drawImage(itemImages[tileKinds[cellIndex]], drawX, drawY, Graphics.TOP|Graphics.LEFT);
			            }
		            	// Eyes: own frames for the selected tile and bonus tiles, otherwise they look towards the cursor
				        if (cells[cellIndex] == SHAPE_EMPTY || cells[cellIndex] == MUTANT_TILE || cells[cellIndex] == SUPER_COLOR_MARK) {
			            	if (x == selectedCol-1 && y == selectedRow-1) {
			            		// A shift of -22 selects the second frame of the eyes strip; bonus
			            		// tiles below use -44, the third.
			            		drawX = -TILE_STEP;
			            		if (cells[cellIndex] == SHAPE_EMPTY) {
					            	g.drawImage(eyesImage, drawX, 7, Graphics.TOP|Graphics.LEFT);
			            		}
			            	} else if (tileKinds[cellIndex] == BONUS_TILE) {
			            		drawX =  -2 * TILE_STEP;
			            		if (cells[cellIndex] == SHAPE_EMPTY) {
					            	g.drawImage(eyesImage, drawX, 7, Graphics.TOP|Graphics.LEFT);
			            		}
			            	} else if (cells[cellIndex] == SHAPE_EMPTY || cells[cellIndex] == SUPER_COLOR_MARK) {
			            		drawX = 0;
			            		drawY = 7;
			            		// The eyes move 1 pixel right when the cursor is to the right and
			            		// 2 left when it is to the left, 2 down when it is below and 1 up
			            		// when it is above.
			            		if (x < cursorCol-1) {
			            			drawX += 1;
			            		} else if (x > cursorCol-1) {
			            			drawX -= 2;
			            		}
			            		if (y < cursorRow-1) {
			            			drawY += 2;
			            		} else if (y > cursorRow-1) {
			            			drawY -= 1;
			            		}
				            	g.drawImage(eyesImage, drawX, drawY, Graphics.TOP|Graphics.LEFT);
			            	}
			            }
		            }
		        	// Next cell in the row.
		        	g.translate(TILE_STEP, 0);
		        }
		        // Back to column 0, one row down.
		        g.translate(-TILE_STEP*GRID_SIZE, TILE_STEP);
		    }
	    }
		// Back to screen coordinates
	    g.translate(-g.getTranslateX(), -g.getTranslateY());

	    // Draw bottom HUD panel: time bar (left) + level/moves/score counters (right)
	    if(state == STATE_PLAYING || state == STATE_LEVEL_INTRO || state == STATE_LEVEL_SELECT || repaintAll) {
		    // The board covers y 0 to 175 (8 × 22), so the HUD fills from y 176 to the bottom.
		    g.setColor(0x000066);
		    // Wipe the bottom area
	        g.setClip(0, 0, canvasWidth, canvasHeight);
	        g.fillRect(0, TILE_SIZE * GRID_SIZE, canvasWidth, canvasHeight - TILE_SIZE * GRID_SIZE);
	        // Time bar background
		    g.setClip(2, 178, canvasWidth-2, canvasHeight-178);
            // Both bar colours switch while blinkOn is set, which happens only below 25% time.
            if (!blinkOn) {
        	    g.setColor(0xff0000);
            } else {
        	    g.setColor(0x662222);                
            }
		    g.fillRect(2, 178, 84, 12);
	        // Remaining time in green, blinking when below 25%
            if (!blinkOn) {
				g.setColor(0x00ff00);
            } else {
				g.setColor(0xccffcc);                
            }
			g.setClip(2, 178, 84, 12);
			// Example: 50% gives 42 pixels; a full bar computes 85 and the clip cuts it to the
			// 84-pixel track.
			g.fillRect(2, 178, (int) progressPercent * 85 / 100, 12);
	        // Outline of the counters box
		    g.setClip(0, 0, canvasWidth, canvasHeight);
	        g.setColor(0xffffff);
	        // The box holds three fields split at x 111 and 134: level, moves left and score, from
	        // left to right.
	        g.drawRect(88, 178, 87, 12);
	        // Separators and counters: score, level, moves left
	        g.setColor(0xffffff);
	        g.drawLine(111, 178, 111, 190);
	        g.drawLine(134, 178, 134, 190);
	        TextRenderer.drawText("" + score, MainMIDlet.fontImage, g, 137, 182, 4, 5, 14, false);
	        TextRenderer.drawText("" + level, MainMIDlet.fontImage, g, 91, 182, 4, 5, 14, false);
	        TextRenderer.drawText("" + moveBudget, MainMIDlet.fontImage, g, 114, 182, 4, 5, 14, false);
	    }

	    // Level select overlay: prompt and "<level>"
	   	if (state == STATE_LEVEL_SELECT) {
		    g.setColor(0x000066);
	        // Overlays cover board rows 2 and 3 (y 44 to 87), and their text is centred at 5
	        // pixels per character.
	        g.setClip(boardOffsetX, TILE_SIZE * 2, 176, TILE_SIZE * 2);
	        g.fillRect(boardOffsetX, TILE_SIZE * 2, 176, TILE_SIZE * 2);
	        TextRenderer.drawText(selectPrompts[MainMIDlet.currentLanguage], MainMIDlet.fontImage, g, (canvasWidth - 5*selectPrompts[MainMIDlet.currentLanguage].length())/2, 48, 4, 5, 14, true);
	    	TextRenderer.drawText("<" + level + ">", MainMIDlet.fontImage, g, (canvasWidth - 5*("<" + level + ">").length())/2, 56, 4, 5, 14, true);
	    // Level-intro overlay: level number and "get ready"
	   	} else if (state == STATE_LEVEL_INTRO) {
		    g.setColor(0x000066);
	        g.setClip(boardOffsetX, TILE_SIZE * 2, 176, TILE_SIZE * 2);
	        g.fillRect(boardOffsetX, TILE_SIZE * 2, 176, TILE_SIZE * 2);
	        TextRenderer.drawText(levelLabels[MainMIDlet.currentLanguage][0] + " " + level, MainMIDlet.fontImage, g, (canvasWidth - 5*(levelLabels[MainMIDlet.currentLanguage][0] + " " + level).length())/2, 48, 4, 5, 14, true);
	    	TextRenderer.drawText(levelLabels[MainMIDlet.currentLanguage][1], MainMIDlet.fontImage, g, (canvasWidth - 5*levelLabels[MainMIDlet.currentLanguage][1].length())/2, 63, 4, 5, 14, true);
	    // Game-over overlay: shown 1.6 s after the game ended
	   	} else if (state == STATE_GAME_OVER) {
	        if (System.currentTimeMillis() - stateStart > 1600) {
			    g.setColor(0x000066);
		        g.setClip(boardOffsetX, TILE_SIZE * 2, 176, TILE_SIZE * 2);
		        g.fillRect(boardOffsetX, TILE_SIZE * 2, 176, TILE_SIZE * 2);
		        TextRenderer.drawText("game over", MainMIDlet.fontImage, g, (getWidth() - 45)/2, 48, 4, 5, 14, true);
		        TextRenderer.drawText(MainMIDlet.scoreLabels[MainMIDlet.currentLanguage], MainMIDlet.fontImage, g, (canvasWidth - MainMIDlet.scoreLabels[MainMIDlet.currentLanguage].length()*5)/2, 56, 4, 5, 14, true);
		    	TextRenderer.drawText("" + score, MainMIDlet.fontImage, g, (canvasWidth - ("" + score).length()*5)/2, 64, 4, 5, 14, true);
	        }
	    // No-moves overlay: board ran out of valid swaps
	   	} else if (state == STATE_NO_MOVES) {
		    g.setColor(0x000066);
	        g.setClip(boardOffsetX, TILE_SIZE * 2, 176, TILE_SIZE * 2);
	        g.fillRect(boardOffsetX, TILE_SIZE * 2, 176, TILE_SIZE * 2);
	        // One line per entry, so a language with a single entry shows a single line.
	        for (int i = 0; i < endMessages[MainMIDlet.currentLanguage].length; i++) {
	        	TextRenderer.drawText(endMessages[MainMIDlet.currentLanguage][i], MainMIDlet.fontImage, g, (getWidth() - endMessages[MainMIDlet.currentLanguage][i].length() * 5)/2, 48 + 8 * i, 4, 5, 14, true);
	        }
	    }
	    // Ends a full redraw; the next frame draws only the cells that need it.
	    repaintAll = false;
    }
    
    /**
     * Handles a key by state: after game over it ends the session, soft keys pause, level select
     * changes the level, and PLAYING moves the cursor, selects a tile or starts a swap. In the
     * other states only the soft keys act.
     */
    protected final void keyPressed(int keyCode) { 
	    int gameAction = getGameAction(keyCode);
	    // After game over, any key pressed after 3 s ends the game with the final score
	    if (state == STATE_GAME_OVER && System.currentTimeMillis() - stateStart > 3000) {
    		running = false;
    		// running is cleared first so the run loop stops.
    		midlet.endGame(score);
    		return;
    	}
	    if (keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY2) {
		    // Soft keys pause the game and open the main menu
	    	setPaused(true);
	    	midlet.showMainMenu();
	    } else if (state == STATE_LEVEL_SELECT) {
	    	if (gameAction == FIRE || keyCode == KEY_NUM5) {
	    		// FIRE/numpad-5 starts the selected level
	        	startLevel();
	        	setPaused(false);
	        	setState(STATE_LEVEL_INTRO);
	        	return;
	    	} else if (gameAction == LEFT || keyCode == KEY_NUM4) {
	    		// LEFT/numpad-4: decrement level by 1
	    		level--;
	    	} else if (gameAction == DOWN || keyCode == KEY_NUM8) {
	    		// DOWN/numpad-8: decrement level by 5
	    		level -= 5;
	    	} else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
	    		// RIGHT/numpad-6: increment level by 1
	    		level++;
	    	} else if (gameAction == UP || keyCode == KEY_NUM2) {
	    		// UP/numpad-2: increment level by 5 (1 jumps to 5)
	    		if (level == 1) {
	    			level = 5;
	    		} else {
		    		level += 5;
	    		}
	    	}
	    	// Wrap around within the unlocked levels
	    	if (level > maxLevel) {
	    		level = 1;
	    	} else if (level <= 0) {
	    		level = maxLevel;
	    	}
	        // Same budget formula as startLevel, for the HUD preview.
	        moveBudget = 15;
	        for (int i = level; i >= 0; i--) {
	        	moveBudget += (level - 1) * 5;
	        }
	    	repaintAll = true;
	    	return;
    	} else if (state == STATE_PLAYING) {
	    	// Two-phase input: first press selects a tile, a direction then swaps it with its neighbour
    		if (selectedRow == 0) {
    			// Phase 1: no tile selected yet — move cursor or select tile at cursor
	    		if (gameAction == FIRE || keyCode == KEY_NUM5) {
	    			selectedCol = cursorCol;
	    			selectedRow = cursorRow;
	    			// The 1-based cursor is turned into a board index.
	    			if (tileKinds[(selectedCol-1) + (selectedRow-1) * GRID_SIZE] == BONUS_TILE) {
	    				// Bonus tile: clears itself and its four neighbours
						pendingBonuses--;
		    			timeLeft += 5000;
	    				setState(STATE_CLEAR_ONE);
					} else if ((cells[(selectedCol-1) + (selectedRow-1) * GRID_SIZE] == SUPER_COLOR_MARK )) {
						// Super-colour tile: clears every tile of its kind
						superColorPlaced = false;
		    			timeLeft += 5000;
	    				setState(STATE_CLEAR_COLOR);
	    			} else if (tileKinds[(selectedCol-1) + (selectedRow-1) * GRID_SIZE] == MUTANT_TILE) {
	    				// Mutant tile: turns into a regular tile
	    				mutantsOnBoard--;
	    				// The new kind may complete a line at once, which is checked right below.
	    				tileKinds[(selectedCol-1) + (selectedRow-1) * GRID_SIZE] = (byte) TextRenderer.randomInt(0, tileTypeCount-1);
	    				soundPlayer.play(bonusSoundId);
			    		selectedCol = 0; selectedRow = 0;
		                if (markMatches()) {
		                	setState(STATE_MATCHING);
		                	return;
		                }
		                if (!hasMoves()) {
	    					setState(STATE_NO_MOVES);
	                    } else {
	                    	setState(STATE_PLAYING);
	                    }
					}
	    		} else if (gameAction == UP || keyCode == KEY_NUM2) {
	    			// prevRow and prevCol let paint redraw the cell the cursor left.
	    			prevRow = cursorRow;
	    			prevCol = cursorCol;
	    			cursorRow--;
		    	} else if (gameAction == DOWN || keyCode == KEY_NUM8) {
	    			prevRow = cursorRow;
	    			prevCol = cursorCol;
	    			cursorRow++;
		    	} else if (gameAction == LEFT || keyCode == KEY_NUM4) {
	    			prevRow = cursorRow;
	    			prevCol = cursorCol;
	    			cursorCol--;
		    	} else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
	    			prevRow = cursorRow;
	    			prevCol = cursorCol;
	    			cursorCol++;
	    		}
	    		
	    		// Cursor wraps around the board edges
	    		if (cursorRow < 1) {
	    			cursorRow = GRID_SIZE;
	    		}
	    		if (cursorRow > GRID_SIZE) {
	    			cursorRow = 1;
	    		}
	    		if (cursorCol < 1) {
	    			cursorCol = GRID_SIZE;
	    		}
	    		if (cursorCol > GRID_SIZE) {
	    			cursorCol = 1;
	    		}
	    		if (prevRow != cursorRow || prevCol != cursorCol) {
	    			repaintAll = true;
	    		}	    		
	    	} else {
	    		// tgtRow 0 means no swap partner yet. The cursor cannot move while a tile is
	    		// selected, so FIRE always hits the selection and cancels it.
	    		if (tgtRow == 0) {
	        		if (((gameAction == FIRE || keyCode == KEY_NUM5) && selectedRow == cursorRow && selectedCol == cursorCol)) {
	        			// FIRE on the selected tile cancels the selection
	        			selectedRow = 0; selectedCol = 0;
	        		} else {
		        		// Directional swap: selected tile + key direction determines the two cells to exchange
		        		if ((gameAction == UP || keyCode == KEY_NUM2) && selectedRow > 1) {
		        			// Swap upward
		        			tgtRow = selectedRow - 1;
		        			tgtCol = selectedCol;
		        			swapDirection = UP;
		        			// A tile selected while it shows the super-colour mark goes to
		        			// CLEAR_COLOR instead, so only the target's mark has to be kept before
		        			// the swap frame hides it.
		        			if (cells[tgtCol-1 + (tgtRow-1) * GRID_SIZE] == SUPER_COLOR_MARK) {
		        				targetCell = tgtCol-1 + (tgtRow-1) * GRID_SIZE;
		        			}
		        			// Vertical swaps give the lower tile SWAP_SOURCE and the upper one
		        			// SWAP_TARGET, whichever was selected.
		        			cells[selectedCol-1 + (selectedRow-1) * GRID_SIZE] = SWAP_SOURCE;
		        			cells[tgtCol-1 + (tgtRow-1) * GRID_SIZE] = SWAP_TARGET;
		        			setState(STATE_SWAPPING);
			        	}
		        		if ((gameAction == DOWN || keyCode == KEY_NUM8) && selectedRow < GRID_SIZE) {
		        			// Swap downward
		        			tgtRow = selectedRow + 1;
		        			tgtCol = selectedCol;
		        			swapDirection = DOWN;
		        			if (cells[tgtCol-1 + (tgtRow-1) * GRID_SIZE] == SUPER_COLOR_MARK) {
		        				targetCell = tgtCol-1 + (tgtRow-1) * GRID_SIZE;
		        			}
		        			cells[selectedCol-1 + (selectedRow-1) * GRID_SIZE] = SWAP_TARGET;
		        			cells[tgtCol-1 + (tgtRow-1) * GRID_SIZE] = SWAP_SOURCE;
		        			setState(STATE_SWAPPING);
		    	    	}
		        		if ((gameAction == LEFT || keyCode == KEY_NUM4) && selectedCol > 1) {
		        			// Swap left
		        			tgtRow = selectedRow;
		        			tgtCol = selectedCol - 1;
		        			swapDirection = LEFT;
		        			if (cells[tgtCol-1 + (tgtRow-1) * GRID_SIZE] == SUPER_COLOR_MARK) {
		        				targetCell = tgtCol-1 + (tgtRow-1) * GRID_SIZE;
		        			}
	            			// Horizontal swaps give the right-hand tile SHAPE_DROP_DOWN and the
	            			// left-hand one SHAPE_DROP_UP, the frames the right and left halves
	            			// show while sliding in a refill.
	            			cells[selectedCol-1 + (selectedRow-1) * GRID_SIZE] = SHAPE_DROP_DOWN;
	            			cells[tgtCol-1 + (tgtRow-1) * GRID_SIZE] = SHAPE_DROP_UP;
		        			setState(STATE_SWAPPING);
		        	    }
		        		if ((gameAction == RIGHT || keyCode == KEY_NUM6) && selectedCol < GRID_SIZE) {
		        			// Swap right
		        			tgtRow = selectedRow;
		        			tgtCol = selectedCol + 1;
		        			swapDirection = RIGHT;
		        			if (cells[tgtCol-1 + (tgtRow-1) * GRID_SIZE] == SUPER_COLOR_MARK) {
		        				targetCell = tgtCol-1 + (tgtRow-1) * GRID_SIZE;
		        			}
	            			cells[selectedCol-1 + (selectedRow-1) * GRID_SIZE] = SHAPE_DROP_UP;
	            			cells[tgtCol-1 + (tgtRow-1) * GRID_SIZE] = SHAPE_DROP_DOWN;
		        			setState(STATE_SWAPPING);
		        		}
	        		}
	    		}
	    	}
	    }
    } 

    public final void setPaused(boolean pause) {
    	paused = pause;
    	// Pausing freezes the countdown; resuming lets it run until the next setState sets the
    	// flag for its state.
    	timerRunning = paused;
    	if (!pause) {
    		// Resume: advance stateStart by the time spent paused so animation timers stay accurate
			lastTickTime = System.currentTimeMillis();
	    	// Example: paused at 10000 ms and resumed at 14000 ms gives 4000, so a swap that was
	    	// 200 ms in is still 200 ms in.
	    	pausedAt = System.currentTimeMillis() - pausedAt;
	    	stateStart += pausedAt;
    	} else {
    		// Pause: remember when, and repaint everything on return
	    	pausedAt = System.currentTimeMillis();
	    	repaintAll = true;
    	}
    }
    
    /**
     * Stores the current level as the highest unlocked one, replacing the whole store.
     */
    private void saveMaxLevel() {
        RecordStore store = null;
        try {
        	// Recreate the store so it only holds the new value
    		try {
    			// An absent store is the normal first case.
    			RecordStore.deleteRecordStore("maxLevelAcces");
    		} catch (RecordStoreNotFoundException e1) {
    		}
        	store = RecordStore.openRecordStore("maxLevelAcces", true);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outStream);
            dataStream.writeInt(level);
            dataStream.flush();
            byte[] serialized = outStream.toByteArray();
            try {
            	// Update record 1 in-place
            	store.setRecord(1, serialized, 0, serialized.length);
            } catch (InvalidRecordIDException e1) {
				// Record didn't exist yet; create it
            	store.addRecord(serialized, 0, serialized.length);
			}
	        // Streams are closed only on success; the store is closed in finally either way.
	        dataStream.close();
	        outStream.close();
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
        	try { if (store != null) store.closeRecordStore(); } catch (RecordStoreNotOpenException e) {} catch (RecordStoreException e) {}
        }
    }

    /**
     * One tick: charges the elapsed time to the countdown unless it is frozen, then advances the
     * current state, mostly by the time since stateStart.
     */
    private void updateGame() {
		// Millis elapsed since the last tick — used by the countdown and the refill animation
		elapsedTime = System.currentTimeMillis() - lastTickTime;
		if (!timerRunning) {
	    	timeLeft -= elapsedTime;
		}
    	lastTickTime = System.currentTimeMillis();
    	// Time runs out only while PLAYING, so a clear, refill or cascade in progress finishes
    	// first.
    	if (timeLeft <= 0 && state == STATE_PLAYING) {
    		// Timer hit zero: save record and transition to game-over
    		if (level > maxLevel) {
    			saveMaxLevel();
    		}
    		setState(STATE_GAME_OVER);
    	} else if (state == STATE_SWAPPING) {
    		// Animate both swapping tiles towards each other over 500 ms
			if (System.currentTimeMillis() - stateStart < 500) {
	            // Example: 250 ms into the swap gives 250 * 22 / 500 = 11 pixels, halfway.
	            cellOffsets[selectedCol-1 + (selectedRow-1) * GRID_SIZE] = (byte) ((System.currentTimeMillis() - stateStart) * TILE_STEP / 500);
	            if (cellOffsets[selectedCol-1 + (selectedRow-1) * GRID_SIZE] > TILE_STEP) {
	            	cellOffsets[selectedCol-1 + (selectedRow-1) * GRID_SIZE] = TILE_STEP;
	            }
	            cellOffsets[tgtCol-1 + (tgtRow-1) * GRID_SIZE] = (byte) - cellOffsets[selectedCol-1 + (selectedRow-1) * GRID_SIZE];
			} else {
				// Animation complete: swap the tiles and see if it creates a match
				if (targetCell == tgtCol-1 + (tgtRow-1) * GRID_SIZE) {
					// The super-colour mark moves with its tile
					targetCell = selectedCol-1 + (selectedRow-1) * GRID_SIZE;
				}
				byte kind = tileKinds[tgtCol-1 + (tgtRow-1) * GRID_SIZE];
				tileKinds[tgtCol-1 + (tgtRow-1) * GRID_SIZE] = tileKinds[selectedCol-1 + (selectedRow-1) * GRID_SIZE];
				tileKinds[selectedCol-1 + (selectedRow-1) * GRID_SIZE] = kind;
				// Keep the swap shapes in case the swap has to be undone
				byte selectedShape = cells[selectedCol-1 + (selectedRow-1) * GRID_SIZE];
				byte targetShape = cells[tgtCol-1 + (tgtRow-1) * GRID_SIZE];
				cells[selectedCol-1 + (selectedRow-1) * GRID_SIZE] = SHAPE_EMPTY;
				cells[tgtCol-1 + (tgtRow-1) * GRID_SIZE] = SHAPE_EMPTY;
		        // Both cells were set to SHAPE_EMPTY first, so a super-colour tile moved by the
		        // swap can join a line; markMatches skips cells that show the mark.
		        if (markMatches()) {
		        	// Valid swap: switch to MATCHING state for clear animation
		        	if (targetCell >= 0 && cells[targetCell] == SHAPE_EMPTY) {
		        		// The super-colour mark stays on its tile when another tile made the match
		        		cells[targetCell] = SUPER_COLOR_MARK;
		        	} else if (targetCell >= 0) {
		        		// The super-colour tile itself was matched and is cleared
		        		superColorPlaced = false;
		        	}
		        	cellOffsets[selectedCol-1 + (selectedRow-1) * GRID_SIZE] = 0;
		        	cellOffsets[tgtCol-1 + (tgtRow-1) * GRID_SIZE] = 0;
			    	selectedRow = 0;
			    	selectedCol = 0;
			    	tgtRow = 0;
			    	tgtCol = 0;
			    	targetCell = -1;
					setState(STATE_MATCHING);
		        } else {
		            // Invalid swap: undo by swapping tile data back and animate return with STATE_SWAP_BACK
		            byte otherKind = tileKinds[(tgtCol-1) + (tgtRow-1) * GRID_SIZE];
		            if (targetCell == (selectedCol-1) + (selectedRow-1) * GRID_SIZE) {
		            	targetCell = (tgtCol-1) + (tgtRow-1) * GRID_SIZE;
		            }
		            tileKinds[(tgtCol-1) + (tgtRow-1) * GRID_SIZE] = tileKinds[(selectedCol-1) + (selectedRow-1) * GRID_SIZE];
		            tileKinds[(selectedCol-1) + (selectedRow-1) * GRID_SIZE] = otherKind;
					// Each cell takes the other's frame, since its tile now travels the other way.
					cells[(selectedCol-1) + (selectedRow-1) * GRID_SIZE] = targetShape;
					cells[(tgtCol-1) + (tgtRow-1) * GRID_SIZE] = selectedShape;
					setState(STATE_SWAP_BACK);
		        }
        	}
    	} else if (state == STATE_SWAP_BACK) {
			if (System.currentTimeMillis() - stateStart < 500) {
	            // The offsets shrink from 22 back to 0: 11 pixels at 250 ms.
	            cellOffsets[selectedCol-1 + (selectedRow-1) * GRID_SIZE] = (byte) (TILE_STEP - (System.currentTimeMillis() - stateStart) * TILE_STEP / 500);
	            cellOffsets[tgtCol-1 + (tgtRow-1) * GRID_SIZE] = (byte) - cellOffsets[selectedCol-1 + (selectedRow-1) * GRID_SIZE];
	            if (cellOffsets[selectedCol-1 + (selectedRow-1) * GRID_SIZE] < 0) {
	            	cellOffsets[selectedCol-1 + (selectedRow-1) * GRID_SIZE] = cellOffsets[tgtCol-1 + (tgtRow-1) * GRID_SIZE] = 0;
	            }
			} else {
				// Back to resting frames with no offset.
				cells[(selectedCol-1) + (selectedRow-1) * GRID_SIZE] = SHAPE_EMPTY;
				cells[(tgtCol-1) + (tgtRow-1) * GRID_SIZE] = SHAPE_EMPTY;
				cellOffsets[selectedCol-1 + (selectedRow-1) * GRID_SIZE] = 0;
				cellOffsets[tgtCol-1 + (tgtRow-1) * GRID_SIZE] = 0;
				if (targetCell == (tgtCol-1) + (tgtRow-1) * GRID_SIZE) {
					// Put the super-colour mark back on its tile
					cells[targetCell] = SUPER_COLOR_MARK;
					targetCell = -1;
				}
		    	selectedRow = selectedCol = tgtRow = tgtCol = 0;
				setState(STATE_PLAYING);
			}
	    } else if (state == STATE_MATCHING) {
	    	// Matched tiles step through their clear frames every 100 ms, then the rows are refilled
	    	if (animStep == 0) {
		        // Trace, one step per 100 ms: step 1 adds 1 (a run frame turns into its exploding
		        // frame, e.g. 18 to 19), step 2 sets SHAPE_FADE_1, steps 3 and 4 add 1
		        // (SHAPE_FADE_2, SHAPE_FADE_3), step 5 sets SHAPE_FADE_4, step 6 the points tile
		        // and step 7 SHAPE_FADE_4, and step 8 refills about 700 ms after the start.
		        comboTime = System.currentTimeMillis();
	    		animStep++;
	    	} else if (animStep < 8) {
	    		if (System.currentTimeMillis() - comboTime > 100) {
	    			comboTime = System.currentTimeMillis();
					for (byte x = 0; x < GRID_SIZE; x++) {
						for (byte y = 0; y < ROW_COUNT; y++) {
							// Matched cells are those neither resting nor showing the mark.
							if (cells[x + y * GRID_SIZE] != SHAPE_EMPTY && cells[x + y * GRID_SIZE] != SUPER_COLOR_MARK) {
								if (animStep == 2) {
				    				cells[x + y * GRID_SIZE] = SHAPE_FADE_1;
                                } else if (animStep == 5 || animStep == 7) {
				    				cells[x + y * GRID_SIZE] = SHAPE_FADE_4;
				    			} else if (animStep == 6) {
				    				cells[x + y * GRID_SIZE] = POINTS_TILE;
				    			} else {
				    				cells[x+y*GRID_SIZE]++;
				    			}
	    					}
	    				}
	    			}
            		animStep++;
    				// At most one frame step per tick.
    				return;
    			}
    		} else if (animStep >= 8) {
				// refillCells runs while state is still MATCHING, so placeTile uses the higher
				// match-refill odds.
				refillCells();
				setState(STATE_REFILL);
			}
    	} else if (state == STATE_CLEAR_ONE) {
    		// Bonus tile explodes together with its four neighbours, one frame every 150 ms
    		long stateTime = System.currentTimeMillis() - stateStart;
    		if (stateTime < 150) {
    			cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_EMPTY;
	    	} else if (stateTime < 150 * 2) {
    			cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_1;
    		} else if (stateTime < 150 * 3) {
    			if (selectedCol > 1) {
    				// The neighbours take the bonus kind so they are drawn with the bonus image
    				// during the explosion; collapseCell replaces them.
    				tileKinds[selectedCol-2+(selectedRow-1)*GRID_SIZE] = BONUS_TILE;
    				cells[selectedCol-2+(selectedRow-1)*GRID_SIZE] = SHAPE_HORZ_START;    				
    			}
    			if (selectedCol < GRID_SIZE) {
    				tileKinds[selectedCol+(selectedRow-1)*GRID_SIZE] = BONUS_TILE;
    				cells[selectedCol+(selectedRow-1)*GRID_SIZE] = SHAPE_HORZ_END;    				
    			}
    			if (selectedRow > 1) {
    				tileKinds[selectedCol-1+(selectedRow-2)*GRID_SIZE] = BONUS_TILE;
    				cells[selectedCol-1+(selectedRow-2)*GRID_SIZE] = SHAPE_VERT_START;    				
    			}
    			if (selectedRow < GRID_SIZE) {
    				tileKinds[selectedCol-1+(selectedRow)*GRID_SIZE] = BONUS_TILE;
    				cells[selectedCol-1+(selectedRow)*GRID_SIZE] = SHAPE_VERT_END;    				
    			}
				cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_CROSS;
   			} else if (stateTime < 150 * 4) {
    			if (selectedCol > 1) {
    				cells[selectedCol-2+(selectedRow-1)*GRID_SIZE] = SHAPE_EXPLODE_LEFT;    				
    			}
    			if (selectedCol < GRID_SIZE) {
    				cells[selectedCol+(selectedRow-1)*GRID_SIZE] = SHAPE_EXPLODE_RIGHT;    				
    			}
    			if (selectedRow > 1) {
    				cells[selectedCol-1+(selectedRow-2)*GRID_SIZE] = SHAPE_EXPLODE_UP;    				
    			}
    			if (selectedRow < GRID_SIZE) {
    				cells[selectedCol-1+(selectedRow)*GRID_SIZE] = SHAPE_EXPLODE_DOWN;    				
    			}
				cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_EXPLODE_CENTER;
   			} else if (stateTime < 150 * 5) {
    			if (selectedCol > 1) {
    				cells[selectedCol-2+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_1;    				
    			}
    			if (selectedCol < GRID_SIZE) {
    				cells[selectedCol+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_1;    				
    			}
    			if (selectedRow > 1) {
    				cells[selectedCol-1+(selectedRow-2)*GRID_SIZE] = SHAPE_FADE_1;    				
    			}
    			if (selectedRow < GRID_SIZE) {
    				cells[selectedCol-1+(selectedRow)*GRID_SIZE] = SHAPE_FADE_1;
    			}
				cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_1;    				
   			} else if (stateTime < 150 * 6) {
    			if (selectedCol > 1) {
    				cells[selectedCol-2+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_2;    				
    			}
    			if (selectedCol < GRID_SIZE) {
    				cells[selectedCol+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_2;    				
    			}
    			if (selectedRow > 1) {
    				cells[selectedCol-1+(selectedRow-2)*GRID_SIZE] = SHAPE_FADE_2;    				
    			}
    			if (selectedRow < GRID_SIZE) {
    				cells[selectedCol-1+(selectedRow)*GRID_SIZE] = SHAPE_FADE_2;
    			}
				cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_2;    				
   			} else if (stateTime < 150 * 7) {
    			if (selectedCol > 1) {
    				cells[selectedCol-2+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_3;    				
    			}
    			if (selectedCol < GRID_SIZE) {
    				cells[selectedCol+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_3;    				
    			}
    			if (selectedRow > 1) {
    				cells[selectedCol-1+(selectedRow-2)*GRID_SIZE] = SHAPE_FADE_3;    				
    			}
    			if (selectedRow < GRID_SIZE) {
    				cells[selectedCol-1+(selectedRow)*GRID_SIZE] = SHAPE_FADE_3;
    			}
				cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_3;    				
   			} else if (stateTime < 150 * 8) {
    			if (selectedCol > 1) {
    				cells[selectedCol-2+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_4;    				
    			}
    			if (selectedCol < GRID_SIZE) {
    				cells[selectedCol+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_4;    				
    			}
    			if (selectedRow > 1) {
    				cells[selectedCol-1+(selectedRow-2)*GRID_SIZE] = SHAPE_FADE_4;    				
    			}
    			if (selectedRow < GRID_SIZE) {
    				cells[selectedCol-1+(selectedRow)*GRID_SIZE] = SHAPE_FADE_4;
    			}
				cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_4;    				
   			} else if (stateTime < 150 * 9) {
    			if (selectedCol > 1) {
    				cells[selectedCol-2+(selectedRow-1)*GRID_SIZE] = POINTS_TILE;    				
    			}
    			if (selectedCol < GRID_SIZE) {
    				cells[selectedCol+(selectedRow-1)*GRID_SIZE] = POINTS_TILE;    				
    			}
    			if (selectedRow > 1) {
    				cells[selectedCol-1+(selectedRow-2)*GRID_SIZE] = POINTS_TILE;    				
    			}
    			if (selectedRow < GRID_SIZE) {
    				cells[selectedCol-1+(selectedRow)*GRID_SIZE] = POINTS_TILE;
    			}
				cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = POINTS_TILE;
   			} else if (stateTime < 150 * 10) {
    			if (selectedCol > 1) {
    				cells[selectedCol-2+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_4;    				
    			}
    			if (selectedCol < GRID_SIZE) {
    				cells[selectedCol+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_4;    				
    			}
    			if (selectedRow > 1) {
    				cells[selectedCol-1+(selectedRow-2)*GRID_SIZE] = SHAPE_FADE_4;    				
    			}
    			if (selectedRow < GRID_SIZE) {
    				cells[selectedCol-1+(selectedRow)*GRID_SIZE] = SHAPE_FADE_4;
    			}
				cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_4;
   			} else if (stateTime > 150 * 10) {
    			if (selectedCol > 1) {
    				cells[selectedCol-2+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_4;    				
    			}
    			if (selectedCol < GRID_SIZE) {
    				cells[selectedCol+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_4;    				
    			}
    			if (selectedRow > 1) {
    				cells[selectedCol-1+(selectedRow-2)*GRID_SIZE] = SHAPE_FADE_4;    				
    			}
    			if (selectedRow < GRID_SIZE) {
    				cells[selectedCol-1+(selectedRow)*GRID_SIZE] = SHAPE_FADE_4;
    			}
				cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_FADE_4;
		    	// Cleared before refillCells so PLAYING resumes with nothing selected.
		    	selectedCol = selectedRow = 0;
                refillCells();
				setState(STATE_REFILL);
    		}
    	} else if (state == STATE_CLEAR_COLOR) {
    		// The super-colour tile flashes, then every tile of its kind fades out, one frame every 150 ms
    		byte kind = tileKinds[(selectedCol-1) + (selectedRow-1) * GRID_SIZE];
    		long stateTime = System.currentTimeMillis() - stateStart;
            if (stateTime < 150) {
        		cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_EMPTY;
	    	} else if (stateTime < 150 * 2) {
        		cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_EMPTY;
				highlightColor = 0xffffff;
			} else if (stateTime < 150 * 3) {
        		cells[selectedCol-1+(selectedRow-1)*GRID_SIZE] = SHAPE_EMPTY;
				highlightColor = 0xff0000;
			} else if (stateTime < 150 * 4) {
		        for (int y = 0; y < GRID_SIZE; y++) {
		            for (int x = 0; x < GRID_SIZE; x++) {
		            	// Here y acts as the column; the super-colour tile shares the kind and
		            	// fades with the others.
		            	if (tileKinds[y+x*GRID_SIZE] == kind) {
			            	cells[y+x*GRID_SIZE] = SHAPE_FADE_1;
		            	}
		            }
		        }
    		} else if (stateTime < 150 * 5) {
		        for (int y = 0; y < GRID_SIZE; y++) {
		            for (int x = 0; x < GRID_SIZE; x++) {
		            	if (tileKinds[y+x*GRID_SIZE] == kind) {
			            	cells[y+x*GRID_SIZE] = SHAPE_FADE_2;
		            	}
		            }
		        }
    		} else if (stateTime < 150 * 6) {
		        for (int y = 0; y < GRID_SIZE; y++) {
		            for (int x = 0; x < GRID_SIZE; x++) {
		            	if (tileKinds[y+x*GRID_SIZE] == kind) {
			            	cells[y+x*GRID_SIZE] = SHAPE_FADE_3;
		            	}
		            }
		        }
			} else if (stateTime >= 150 * 7 && (stateTime <= 150 * 9 || stateTime >= 150 * 10)) {
				if (stateTime < 150 * 8) {
	   		        for (int y = 0; y < GRID_SIZE; y++) {
	   		            for (int x = 0; x < GRID_SIZE; x++) {
	    	            	if (tileKinds[y+x*GRID_SIZE] == kind) {
	   		            		cells[y+x*GRID_SIZE] = POINTS_TILE;
	    	            	}
	    	            }
	    	        }
				} else if (stateTime > 150 * 10) {
	  		        for (int y = 0; y < GRID_SIZE; y++) {
	  		            for (int x = 0; x < GRID_SIZE; x++) {
	    	        		if (tileKinds[y+x*GRID_SIZE] == kind) {
	  		            		cells[y+x*GRID_SIZE] = SHAPE_FADE_4;
	    	        		}
	    	        	}
	    	        }
			    	selectedCol = selectedRow = 0;
			    	// Lets placeTile create a new mark during the refill.
			    	superColorPlaced = false;
	                refillCells();
					setState(STATE_REFILL);
				}
			} else {
  		        for (int y = 0; y < GRID_SIZE; y++) {
  		            for (int x = 0; x < GRID_SIZE; x++) {
    	        		if (tileKinds[y+x*GRID_SIZE] == kind) {
  		            		cells[y+x*GRID_SIZE] = SHAPE_FADE_4;
    	        		}
    	        	}
    	        }
    		}
    	} else if (state == STATE_CASCADE) {
    		// Raised before matching so cascade lines score more and grant only 2 s; a PLAYING
    		// tick resets it to 0.
    		comboLevel++;
            if (markMatches()) {
    			animStep = 0;
    			setState(STATE_MATCHING);
            } else {
                // No match created: check whether any move is left
                if (!hasMoves()) {
        			setState(STATE_NO_MOVES);
                } else {
                	setState(STATE_PLAYING);
                }
            }
	    } else if (state == STATE_REFILL) {
	    	// Slide-in animation: left half moves right, right half moves left until every offset reaches 0
	    	boolean done = true;
	    	for (byte y = 0; y < ROW_COUNT; y++) {
	    		for (byte x = 0; x < GRID_SIZE; x++) {
	    			// A mark already on screen is recorded so the settle step below keeps it.
	    			if (cells[x+y*GRID_SIZE] == SUPER_COLOR_MARK) {
	    				targetCell = x + y * GRID_SIZE;
	    			}
	    			if (x < 4) {
			    		if (cellOffsets[x+y*GRID_SIZE] < 0) {
			    			done = false;
			    			cellOffsets[x+y*GRID_SIZE] += (60*elapsedTime/500);
			    			if (cellOffsets[x+y*GRID_SIZE] > 0) {
			    				cellOffsets[x+y*GRID_SIZE] = 0;
			    			}
	    				} else {
	    					// A settled cell goes back to its resting frame, or to the mark if it
	    					// holds the super-colour tile.
	    					if (targetCell == x+y*GRID_SIZE) {
	    						cells[x+y*GRID_SIZE] = SUPER_COLOR_MARK;
	    						targetCell = -1;
	    					} else {
	    						cells[x+y*GRID_SIZE] = SHAPE_EMPTY;	
	    					}
	    	    			cellOffsets[x+y*GRID_SIZE] = 0;
	    				}
	    	    	} else {
	    	            if (cellOffsets[x+y*GRID_SIZE] > 0) {
	    	            	done = false;
	    	            	cellOffsets[x+y*GRID_SIZE] -= (60*elapsedTime/500);
	    	            	if (cellOffsets[x+y*GRID_SIZE] < 0) {
	    			    		cellOffsets[x+y*GRID_SIZE] = 0;
	    	            	}
	    			    } else {
	    			    	if (targetCell == x+y*GRID_SIZE) {
	    						cells[x+y*GRID_SIZE] = SUPER_COLOR_MARK;
	    						targetCell = -1;
	    					} else {
	    						cells[x+y*GRID_SIZE] = SHAPE_EMPTY;	
	    					}
                    		cellOffsets[x+y*GRID_SIZE] = 0;
	    	    	    }
	    	    	}
	    		}
	    	}
	    	if (done) {
	    		// CASCADE checks whether the refilled tiles formed new lines.
	    		setState(STATE_CASCADE);
	    	}
	    } else if (state == STATE_PLAYING) {
    		// Steady state: update HUD timer bar + selection blink
    		progressPercent = 100 * timeLeft / timeLimit;
    		if (selectedRow != 0) {
    			if (System.currentTimeMillis() - selectBlinkTime > 500) {
    				selectBlinkTime = System.currentTimeMillis();
    				if (highlightColor == 0xffffff) {
    					highlightColor = 0xff0000;	
    				} else {
    					highlightColor = 0xffffff;
    				}
    			}
    		} else {
    			highlightColor = 0xff0000;
    		}
    		if (progressPercent < 25) {
    			if (System.currentTimeMillis() - blinkTime > 250)  {
    				blinkOn = !blinkOn;
    				blinkTime = System.currentTimeMillis();
    			} 
    		} else {
    			blinkOn = false;    			
    		}
    		// A new move starts again from combo 0.
    		comboLevel = 0;
    		if (moveBudget <= 0) {
                // The level is raised before the wipe; setState stores it at the intro if it is
                // new.
                level++;
    			setState(STATE_LEVEL_CLEAR);
    		}
	    } else if (state == STATE_LEVEL_CLEAR) {
	    	// Rows are wiped tile by tile, even rows from the right, odd rows from the left
    		if (System.currentTimeMillis() - stateStart > 2000) {
                startLevel();
	    		setState(STATE_LEVEL_INTRO);
    		} else {
    			// A new column every 187 ms, so i runs from 0 to 10 in 2 s; x is the row here.
    			// Example in an odd row at i = 3: columns 4 to 7 rest, column 2 shows
    			// SHAPE_FADE_2, column 1 SHAPE_FADE_3 and column 0 SHAPE_FADE_4, while column 3 is
    			// untouched.
    			int i = (int) ((System.currentTimeMillis() - stateStart) / 187);
    			if (i <= ROW_COUNT + 1) {
	    			for (int x = GRID_SIZE - 1; x >= 0; x--) {
	        			if (x%2 == 0) {
    						// Even rows run the same band mirrored, from column 7 leftwards.
    						for (int z = i+1; z < ROW_COUNT; z++) {
    							if (i < ROW_COUNT) {
    								cells[(ROW_COUNT-1)-z + x * GRID_SIZE] = SHAPE_EMPTY;
    							}
    						}
				    		if (i == 0 && i < GRID_SIZE) {
		    			    	cells[(ROW_COUNT-1) + x * GRID_SIZE] = SHAPE_FADE_1;
		    				}
		    				if (i > 0 && i <= ROW_COUNT) {
		    					cells[(ROW_COUNT-1) - i + 1 + x * GRID_SIZE] = SHAPE_FADE_2;
		    				}
		    				if (i > 1) {
		    					cells[(ROW_COUNT-1) - i + 2 + x * GRID_SIZE] = SHAPE_FADE_3;
		    				}
		    				for (int k = 0; k < i - 2; k++) {
		    					cells[(ROW_COUNT-1) - k + x * GRID_SIZE] = SHAPE_FADE_4;
		    				}
				    	} else {
    						for (int z = i+1; z < ROW_COUNT; z++) {
    							cells[z + x * GRID_SIZE] = SHAPE_EMPTY;
    						}
				    		if (i == 0 && i < GRID_SIZE) {
		    			    	cells[i + x * GRID_SIZE] = SHAPE_FADE_1;
		    				}
		    				if (i > 0 && i <= ROW_COUNT) {
		    					cells[i - 1 + x * GRID_SIZE] = SHAPE_FADE_2;
		    				}
		    				if (i > 1) {
		    					cells[i - 2 + x * GRID_SIZE] = SHAPE_FADE_3;
		    				}
		    				for (int k = 0; k < i - 2; k++) {
		    					cells[k + x * GRID_SIZE] = SHAPE_FADE_4;
		    				}
				    	}
	        		}
        		}
    		}
	    } else if (state == STATE_LEVEL_INTRO || state == STATE_RESHUFFLE_DONE) {
	    	// After 1.5 s the new board slides in
    		if (System.currentTimeMillis() - stateStart > 1500) {
		    	setState(STATE_REFILL);
		    }
	    } else if (state == STATE_GAME_OVER || state == STATE_RESHUFFLE) {
	    	// Tiles slide out to both sides over 2 s, then the board is cleared
			if (System.currentTimeMillis() - stateStart < 2000) {
				// Example: at 1 s the offset is 44, two tiles out on each side.
				long offset = 88 * (System.currentTimeMillis() - stateStart) / 2000;
				for (int y = GRID_SIZE - 1; y >= 0; y--) {
		    		for (int x = GRID_SIZE - 1; x >= 4; x--) {
		        		cellOffsets[x + y * GRID_SIZE] = (byte) offset;
		        	}
			    	for (int x = 3; x >= 0; x--) {
			    		cellOffsets[x + y * GRID_SIZE] = (byte) - offset;
			    	}
		    	}
			} else {
		        // Game over stays in this branch, so every tick sets all cells to SHAPE_FADE_4
		        // again with a full redraw under the overlay.
		        for (int z = cells.length - 1; z >= 0; z--) {
		        	cells[z] = SHAPE_FADE_4;
		        	repaintAll = true;
		        }
		        if (state == STATE_RESHUFFLE) {
		        	// New board for the same level, keeping time, moves and mutant budget
		        	long savedTime = timeLeft;
		        	int savedMoves = moveBudget;
		        	int savedMutants = mutantBudget;
		        	startLevel();
		        	timeLeft = savedTime;
		        	moveBudget = savedMoves;
		        	mutantBudget = savedMutants;
					setState(STATE_RESHUFFLE_DONE);
		        }
			}
	    } else if (state == STATE_NO_MOVES) {
	    	// The no-moves message shows for 2 s before the reshuffle.
	    	if (System.currentTimeMillis() - stateStart > 2000) {
	    		setState(STATE_RESHUFFLE);
	    	}
    	}
    }

	public final void run() {
		// Game loop: tick the engine, repaint, sleep 25 ms a frame; skipped while paused
        while (running) {
        	if (!paused) {
				updateGame();
				// Skips the repaint once keyPressed has ended the game.
				if (running) {
					repaint();
					// serviceRepaints waits until paint has run, so the frame is drawn before the
					// next tick changes the board.
					serviceRepaints();
					try {
						Thread.sleep(25);
					} catch (Exception e) {
					}
				}
			}
        }
	}
    
    /**
     * Creates the player and loads the nine sounds once per canvas; later calls keep the existing
     * ids.
     */
    private void initResources() {
		if (soundPlayer == null) {
			soundPlayer = new SoundPlayer(9);
			swapSoundId = soundPlayer.load(new byte[] { 2, 74, 58, -128, 64, 0, 36, 40, 0 });
			comboSoundId = soundPlayer.load(new byte[] { 2, 74, 58, -128, 64, 0, 36, 40, 0 });
			resetSoundId = soundPlayer.load(new byte[] { 2, 74, 58, -128, 64, 0, 36, 40, 0 });
	        slideSoundId = soundPlayer.load(new byte[] { 2, 74, 58, -128, 64, 0, 36, 40, 0 });
	        dropSoundId = soundPlayer.load(new byte[] { 2, 74, 58, -128, 64, 0, 36, 40, 0 });
	        levelSoundId = soundPlayer.load(new byte[] { 2, 74, 58, -128, 64, 0, 36, 40, 0 });
	        bonusSoundId = soundPlayer.load(new byte[] { 2, 74, 58, -128, 64, 0, 36, 40, 0 });
	        gameOverSoundId = soundPlayer.load(new byte[] { 2, 74, 58, -128, 64, 0, 36, 40, 0 });
	        failSoundId = soundPlayer.load(new byte[] { 2, 74, 58, -128, 64, 0, 36, 40, 0 });
		}
    }
    
	/**
	 * Leaving the screen pauses and shows the menu, except during game over.
	 */
	protected final void hideNotify() {
		if (state != STATE_GAME_OVER) {
	    	setPaused(true);
			midlet.showMainMenu();
		}
	}
	
	/**
	 * The screen may have been covered, so the next paint redraws everything.
	 */
	protected void showNotify() {
		repaintAll = true;
	}

    /**
     * Static and separate from the constructor; it has to run before the first paint, which draws
     * these images.
     */
    public static final void loadImages() {
    	darkTileImage = Image.createImage(TILE_STEP, TILE_STEP);
    	lightTileImage = Image.createImage(TILE_STEP, TILE_STEP);
    	Graphics g = darkTileImage.getGraphics();
    	g.setColor(0x33FF);
    	g.fillRect(0, 0, TILE_STEP, TILE_STEP);
    	g = lightTileImage.getGraphics();
    	g.setColor(0x99FF);
    	g.fillRect(0, 0, TILE_STEP, TILE_STEP);
    	// Item images load only while itemImages is unset; the tile squares are recreated on every
    	// call.
    	if (itemImages == null) {
	        // tileTypeCount + 1 = 7 slots, for kinds 0 to 5 and the bonus tile.
	        itemImages = new Image[tileTypeCount+1];
			try {
	            pointsImage = Image.createImage("/jalraLin/points.png");
	            eyesImage = Image.createImage("/jalraLin/eyes.png");
	            for (byte i = 1; i <= itemImages.length; i++) {
		            // File numbers start at 1, so items1.png is kind 0 and items7.png the bonus
		            // tile.
		            itemImages[i-1] = Image.createImage("/jalraLin/items" + i + ".png");
	            }
			} catch (IOException e) {
			}
    	}
    }

}
