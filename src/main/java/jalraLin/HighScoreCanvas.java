package jalraLin;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import app.util.SoundPlayer;
import app.util.TextRenderer;

public class HighScoreCanvas extends FullCanvas implements Runnable {

	/** highscore array */
	private int[] scores = new int[5];
	private String[] names = new String[5];
	/** the MIDlet to manage relationships*/
	private MainMIDlet midlet;
	/** indicates if this screen is active or not */
	private boolean active;
	/** the current abcdefg character that is being displayed */
	private char currentChar = 'a';
	/** the selected score index of the userName */
	private int selectedIndex = -1;
	/** the char buffer of currently entered chars */
	private StringBuffer nameBuffer ;
	/** the current cursor position within the text array */
	private int cursor = 0;
	/** the lastBlinkTime timestamp to toggle blinking text */
	private long lastBlinkTime = System.currentTimeMillis();
	private boolean blinkOn = true;
	/** is the on screen buttons selected or not */
	private boolean onControls = false;
	/** the soundplayer */
	private SoundPlayer soundPlayer;
	/** the language labels */
	private String[] labels;
	/** indicates if this thread is running */
	public boolean running = true;


	/**
	 * the default constructor
	 * @param midlet the MIDlet reference
	 * @param active true if the player may enter a name for the given score
	 * @param score the score just reached
	 */
	HighScoreCanvas(MainMIDlet midlet,boolean active,int score) {
		//get the game midlet reference
		this.midlet = midlet;
		//indicates if the user name is active
		this.active = active;
		//create the mutable name buffer
		nameBuffer = new StringBuffer("a         ");
		//fill the languages labels array
		labels = new String[MainMIDlet.languageCount];
		labels[MainMIDlet.LANG_BASQUE] = "sartu zure izena:";
		labels[MainMIDlet.LANG_CATALAN] = "escriu el teu nom:";
		labels[MainMIDlet.LANG_GERMAN] = "tragen sie ihren namen ein:";
		labels[MainMIDlet.LANG_ENGLISH] = "enter your name:";
		labels[MainMIDlet.LANG_FRENCH] = "entrez votre nom : ";
		labels[MainMIDlet.LANG_ITALIAN] = "introduca il vostro nome:";
		labels[MainMIDlet.LANG_SPANISH] = "introduce tu nombre:";
		//load the score / name list
		loadScores();
		// A tie does not qualify: the new score takes the first slot whose score is strictly
		// lower, so an equal older entry stays above it.
		if (active) {
			for (int i = 0; i < scores.length; i++) {
				//check our score agains the current index
				if (score > scores[i]) {
					//we store the selected index
					selectedIndex = i;
					break;
				}
			}
			//if we have found a good score
			if (selectedIndex != -1) {
				//we play a sound
				soundPlayer = new SoundPlayer(1);
				soundPlayer.load(new byte[]{2, 74, 58, -128, 64, 2, -48, -54, 97, 26, 19, -95, -118, 44, -99, 10, -48, -27, 20, 98, -117, 35, 67, -108, 35, 66, 116, 43, 66, -44, 57, 66, 20, 57, 64, 0});
				soundPlayer.play(0);
				//make room for new score
				for (int i = scores.length - 1; i >=  selectedIndex + 1; i--) {
					scores[i] = scores[i - 1];
					// names[selectedIndex] keeps the displaced name until the player confirms on
					// the OK button; paint shows nameBuffer in that row meanwhile.
					names[i] = names[i - 1];
				}
				//store the new score
				scores[selectedIndex] = score;
				//we start the blinking screen refresh thread
				new Thread(this).start();

			} else {
				// Without a qualifying score the screen is read-only and any key closes it.
				this.active = false;
			}
		}
	}

	/**
	 * loads the high scores from the "hiScore" record store
	 * @return true if successfull
	 */
	private boolean loadScores() {
		RecordStore recordStore = null;
		try {

			// 'hiScore" should uniquely identify record store
			recordStore = RecordStore.openRecordStore("hiScore", true);
			// Record ids 1..5 map to slots 0..4; each record is an int score followed by a UTF
			// name, the order saveScores writes. On first run the store is created empty,
			// getRecord(1) throws and the defaults below are used.
			for(int i=1; i<=5; i++) {
				ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(i));
				DataInputStream dis = new DataInputStream(bais);
				scores[i - 1] = dis.readInt();
				names[i - 1] = dis.readUTF();
				dis.close();
				bais.close();
			}
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			//load some default highscore data
			names[0] = "mikel";scores[0] = 2000;
			names[1] = "ramon";scores[1] = 1500;
			names[2] = "antoine";scores[2] = 1000;
			names[3] = "gari";scores[3] = 500;
			names[4] = "hafo";scores[4] = 250;
			return false;
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * saves the high scores in the "hiScore" record store
	 * @return true if successfull
	 */
	private boolean saveScores(){
		RecordStore recordStore = null;
		try {
			try {
				// The store is deleted first so that setRecord fails on the fresh store and
				// addRecord assigns ids 1 to 5 in loop order, matching the ids loadScores reads.
				RecordStore.deleteRecordStore("hiScore");
			} catch (RecordStoreNotFoundException e) {
			}
			// 'hiScore" should uniquely identify record store
			recordStore = RecordStore.openRecordStore("hiScore", true);
			for (int i = 1; i <= 5; i++) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(scores[i - 1]);
				dos.writeUTF(names[i - 1]);
				dos.flush();
				byte[] data = baos.toByteArray();
				try {
					recordStore.setRecord(i, data, 0, data.length); //update the record
				} catch (InvalidRecordIDException e) {//if we need to create a new record
					recordStore.addRecord(data, 0, data.length);
				}
				dos.close();
				baos.close();
			}
			return true;
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}
		return false;
	}

	public void keyPressed(int keyCode) {
		// Keys are ignored while the canvas is not visible.
		if (!isShown())
			return;
		int gameCode = getGameAction(keyCode);
		if (!active) {
			//quits the highscore screen
			midlet.closeScoreScreen();
			return;
		}
		//if the on screen buttons is current controls
		if (onControls) {
			if (gameCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				//we exit the score screen
				//change the name of the current score
				names[selectedIndex] = nameBuffer.toString();
				//save the contents of the names / scores array
				saveScores();
				// After confirming, the next key press closes the screen.
				active = false;
			} else if (gameCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 || keyCode == FullCanvas.KEY_SOFTKEY1) {
				//go back from the OK button to the last character
				cursor = nameBuffer.length() - 1;
				currentChar = nameBuffer.charAt(cursor);
				onControls = false;
			} else if (gameCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 || keyCode == FullCanvas.KEY_SOFTKEY2) {
				//go back from the OK button to the first character
				cursor = 0;
				currentChar = nameBuffer.charAt(cursor);
				onControls = false;
			}

		} else {

			if (gameCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
					onControls = true;
			} else if (gameCode == Canvas.UP || keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM1) {
				// UP cycles a..z, then space, then back to a; DOWN runs the same 27 values in
				// reverse.
				if (currentChar == ' ')
					currentChar = 'a';
				else if (currentChar < 'z')
					currentChar++;
				else if (currentChar >= 'z')
					currentChar = ' ';
				nameBuffer.setCharAt(cursor, currentChar);

			} else if (gameCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
				if (currentChar > 'a')
					currentChar--;
				else if (currentChar == 'a')
					currentChar = ' ';
				else if (currentChar == ' ')
					currentChar = 'z';

				nameBuffer.setCharAt(cursor, currentChar);

			} else if (gameCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 || keyCode == FullCanvas.KEY_SOFTKEY2) {
				//first copy the char from currentChar
				nameBuffer.setCharAt(cursor, currentChar);
				//then we move to the right on the selected name
				cursor++;
				//if we just have reached the max length
				if (cursor > nameBuffer.length() - 1) {
					onControls = true;
				} else {
					//take the newly selected char
					currentChar = nameBuffer.charAt(cursor);
				}
			} else if (gameCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 || keyCode == FullCanvas.KEY_SOFTKEY1) {
				nameBuffer.setCharAt(cursor, currentChar);
				// Cursor may reach -1 here; like the right edge, it is reset when OK is left.
				cursor--;
					//moving before the first character selects the OK button
					if (cursor < 0) {
						onControls = true;
					} else {
						currentChar = nameBuffer.charAt(cursor);
					}
			}
		}
	}
	/**
	 * the running thread code
	 */
	public void run() {
		while (running) {
			// The blink state flips every 250 ms; the loop repaints continuously between flips.
			if (System.currentTimeMillis() - lastBlinkTime >= 250) {
				lastBlinkTime = System.currentTimeMillis();
				blinkOn = !blinkOn;
			}
			//repaint the screen
			repaint();
			//flush the graphic object
			serviceRepaints();
			//free the system to catch up with the thread
			Thread.yield();
		}
	}

	/**
	 * high score screen paint method
	 */
	public void paint(Graphics g) {
		//limpiar lapantalla
		g.setColor(0x99ff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(MainMIDlet.leftTabImage, 1, 22, Graphics.TOP | Graphics.LEFT);
		g.drawImage(MainMIDlet.rightTabImage, getWidth() - 1, 22, Graphics.TOP | Graphics.RIGHT);
		TextRenderer.drawText("top score",MainMIDlet.fontImage,g,5 + 63,24,4,5,14,false);

		//now display the scores list
		for (int i = 0; i < scores.length; i++) {
			//if we need to display the new name
			if (active && i == selectedIndex) {
				//the new name blinks
				if (blinkOn) {
					// Rows are 8 px apart from y=52. While blinkOn is false the whole new row,
					// name and score, is left out.
					TextRenderer.drawText(nameBuffer.toString(),MainMIDlet.fontImage,g,28 + 5,52 + (8 * i),4,5,14,false);
					// Scores are right-aligned to x=144 at 5 px per glyph: "1500" starts at 144 -
					// 4*5 = 124.
					TextRenderer.drawText("" + scores[i],MainMIDlet.fontImage,g,144	- ("" + scores[i]).length() * 5,52 + (8 * i),4,5,14,false);
				}
			} else {
				TextRenderer.drawText(names[i],MainMIDlet.fontImage,g,28 + 5,52 + (8 * i),4,5,14,false);
				TextRenderer.drawText("" + scores[i],MainMIDlet.fontImage,g,144	- ("" + scores[i]).length() * 5,52 + (8 * i),4,5,14,false);
			}
		}
		//if we need to ask for the userName
		if (active) {
			// Centred using 5 px per glyph: a 176 px width and a 16-char label give x = (176 - 80)
			// / 2 = 48.
			TextRenderer.drawText(labels[MainMIDlet.currentLanguage],MainMIDlet.fontImage,g,(getWidth() - labels[MainMIDlet.currentLanguage].length() * 5) / 2,115,4,5,14,true);
			//displays the on screen buttons
			TextRenderer.drawText("----------",MainMIDlet.fontImage,g,28 + 5,151,4,5,14,true);
			TextRenderer.drawText(nameBuffer.toString(),MainMIDlet.fontImage,g,28 + 5,147,4,5,14,false);
			//if we just have to display the blinking character
			if (!blinkOn && !onControls) {
				// Filling the cursor cell with the background colour hides the character on
				// alternate blinks.
				g.setClip(28 + 5 + cursor * 5, 147, 5, 16);
				g.fillRect(28 + 5 + cursor * 5, 147, 5, 16);
			}
			//the OK button blinks while it is selected
			if (blinkOn || !onControls) {
				TextRenderer.drawText("ok",MainMIDlet.fontImage,g,135,147,4,5,14,true);
			}
		}//active
	}//paint
} //CLASS
