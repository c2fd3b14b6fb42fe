package jalraLin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import app.util.SoundPlayer;

public final class MainMIDlet extends MIDlet {
	/** NUMBER OF LANGUAGES AVAILABLE ************************************************************************************/
	public static byte languageCount = 0;
	/**
	 * Each constant takes the running value of languageCount, so SPANISH is 0 through BASQUE 6 and
	 * languageCount ends at 7. Per-language arrays are sized by languageCount and indexed by these
	 * constants, so a new language goes at the end of this list.
	 */
	public static final byte
		// CONSTANTES     DESCRIPTION
		LANG_SPANISH     = languageCount++,
		LANG_ENGLISH     = languageCount++,
		LANG_FRENCH      = languageCount++,
		LANG_GERMAN      = languageCount++,
		LANG_ITALIAN     = languageCount++,
		LANG_CATALAN     = languageCount++,
		LANG_BASQUE      = languageCount++;
	/**
	 * Declared after the constants, so LANG_ENGLISH already holds its value here.
	 */
	public static byte currentLanguage = LANG_ENGLISH;// byte con el idioma seleccionado




	//	MIDlet's main class **********************************************************************************************

	public static KukuCanvas    gameCanvas;
	public static MenuCanvas    menuCanvas;
	public static SplashCanvas splashScreen;
	public static CreditsCanvas creditsCanvas;
	public static HighScoreCanvas  scoreScreen;
	public static HelpCanvas     helpScreen;

	/** currently selected item at either menu or options */
	static byte
		selectedItem;        // currently selected item at either menu or options

	/** Image & frames del juego ******************************************************************************************/
	public static Image
	/** imagen con los tipos de letras que se usarán en pantalla ******************************************************/
		fontImage, /** ...........................................imagen con los tipos de letras que se usarán en pantalla */
	/** imagen usada como fondo del menú principal ********************************************************************/
		menuBackground;/**...imagen usada como fondo del menú principal */
	public static Image
	/** imagenes usadas para simular fichas que caen por los laterales de las archivadores de fichas ******************/
		leftTabImage,
		rightTabImage;


	//		GLOBAL STRINGS ***************************************************************************************************
	public static String[] scoreLabels;//text para mostrar la puntuación conseguida al acabar la partida


	/*****************************************************************************************************************************************
	 *                                        METHODS
	 *****************************************************************************************************************************************/
	/** the constructor loads settings, font and sound, shows the splash screen and builds the tab images */
	public MainMIDlet() {
		scoreLabels = new String[languageCount];
		scoreLabels[LANG_BASQUE]  = "zure puntuak:";
		scoreLabels[LANG_CATALAN] = "la teva puntuació és:";
		scoreLabels[LANG_GERMAN]  = "ihre kerbe ist:";
		scoreLabels[LANG_ENGLISH] = "your score is:";
		scoreLabels[LANG_FRENCH]  = "votre score :";
		scoreLabels[LANG_ITALIAN] = "Il vostro segno e:";
		scoreLabels[LANG_SPANISH] = "tu puntuación es:";

		// Tomo el idioma del telefono para adivinar cual será mi idioma por defecto
		String locale = System.getProperty("microedition.locale");
		// Keeps substring(0, 2) below from failing on an absent or one-letter locale.
		if (locale == null || locale.length() < 2) { locale = "en"; }
		// Only the first two letters count, so "en-GB" selects English. Catalan and Basque are
		// never picked from the locale, and anything unmatched falls back to English.
		if      (locale.substring(0,2).equals("en")){ currentLanguage = MainMIDlet.LANG_ENGLISH; }
		else if (locale.substring(0,2).equals("fr")){ currentLanguage = MainMIDlet.LANG_FRENCH;  }
		else if (locale.substring(0,2).equals("de")){ currentLanguage = MainMIDlet.LANG_GERMAN;  }
		else if (locale.substring(0,2).equals("it")){ currentLanguage = MainMIDlet.LANG_ITALIAN; }
		else if (locale.substring(0,2).equals("es")){ currentLanguage = MainMIDlet.LANG_SPANISH; }
		else { currentLanguage = MainMIDlet.LANG_ENGLISH; }

		// Runs after the locale guess so a saved language overrides it. On first run there is no
		// record, and the guess and the default soundOn stay.
		loadSettings();

		// type image
		try { fontImage = Image.createImage("/jalraLin/typo.png"); }
		catch (IOException ex) {}

		// sound stuff
		soundPlayer = new SoundPlayer(1);
		// The player has one slot, so this id is 0 when the data loads, or -1 / -10 on failure.
		splashSoundId = soundPlayer.load(new byte[]{ 2,74,58,-128,64,6,112,-53,97,-118,16,-95,-118,17,-95,10,17,-94,78,80,-123,14,81,103,40,66,-121,40,-94,-76,33,66,-76,89,106,16,-95,106,40,-75,8,80,-75,18,114,-124,40,114,-124,-24,66,-124,-24,98,-124,40,98,-118,57,66,20,57,67,20,33,67,20,33,66,20,49,66,20,49,64,0});

		splashScreen = new SplashCanvas(this);
		setScreen(splashScreen);

		// buildTabImages draws from KukuCanvas.itemImages and swallows any exception, and it runs
		// after KukuCanvas.loadImages().
		KukuCanvas.loadImages();
		buildTabImages();
	}

	public final void showMainMenu() {
		// The menu canvas is reused until something nulls it. Its constructor picks main-menu or
		// in-game labels from gameCanvas, so callers null menuCanvas whenever that choice may
		// change.
		if (menuCanvas == null) menuCanvas = new MenuCanvas(this);
		setScreen(menuCanvas);
	}

	public final void handleCommand(byte cmd) {
		switch (cmd) {
			case MenuCanvas.CMD_NEW_GAME :
			case MenuCanvas.CMD_CONTINUE :
				menuCanvas = null;
				showGame();
				break;

			case MenuCanvas.CMD_OPTIONS :
				// Options reuse the same canvas; selectedItem restarts at 0 because the option
				// list has only three entries.
				menuCanvas.inOptions = true;
				selectedItem = 0;
				menuCanvas.repaint();
				break;

			case MenuCanvas.CMD_TOP_SCORES:
				menuCanvas = null;
				showScoreScreen(false, 0);
				break;

			case MenuCanvas.CMD_HELP:
				menuCanvas = null;
				helpScreen = new HelpCanvas(this);
				setScreen(helpScreen);
				break;

			case MenuCanvas.CMD_CREDITS:
				menuCanvas = null;
				creditsCanvas = new CreditsCanvas(this);
				setScreen(creditsCanvas);
				break;

			case MenuCanvas.CMD_MAIN_MENU:
				menuCanvas = null;
				// clears up selected item for no highlight cursor when showing the menu
				selectedItem = 0;
				// Stops the game loop, then drops the canvas before showMainMenu so the rebuilt
				// menu shows the main-menu labels.
				gameCanvas.running = false;
				gameCanvas = null;
				showMainMenu();
				break;

			case MenuCanvas.CMD_SOUND : {
				if (soundOn) { soundOn = false; }
				else { soundOn = true; }
				saveSettings();
				menuCanvas.repaint();
				break;
			}

			case MenuCanvas.CMD_LANGUAGE : {
				currentLanguage++;
				// Wraps past the last language: 6 goes back to 0.
				if (currentLanguage >= languageCount) currentLanguage = 0;
				saveSettings();
				menuCanvas.repaint();
				break;
			}

			case MenuCanvas.CMD_BACK:
				// back to the menu with the options item selected
				menuCanvas.inOptions = false;
				// Index 1 is CMD_OPTIONS in both menu command lists, so the cursor lands back on
				// the options entry.
				selectedItem = 1;
				menuCanvas.repaint();
				break;

			case MenuCanvas.CMD_EXIT:
				destroyApp(true);
				break;
		}
	}

	private void showScoreScreen(boolean showButton, int score) {
		scoreScreen = new HighScoreCanvas(this, showButton, score);
		setScreen(scoreScreen);
	}

	public final void closeScoreScreen() {
		scoreScreen.running = false;
		scoreScreen = null;
		showMainMenu();
	}

	public void closeCredits() {
		creditsCanvas = null;
		showMainMenu();
	}

	public void closeSplash() {
		showMainMenu();
		splashScreen = null;
		soundPlayer.play(splashSoundId);
	}

	public void closeHelpScreen() {
		helpScreen.running = false;
		showMainMenu();
		helpScreen = null;
	}

	/**
	 * Drops the game canvas and opens the score screen with its button and gameScore.
	 */
	public void endGame(int gameScore) {
		gameCanvas = null;
		showScoreScreen(true, gameScore);
	}

	public void showGame() {
		// hace falta mostrar el gameBoard nuevamente??
		if (gameCanvas == null) {
			gameCanvas = new KukuCanvas(this);
			setScreen(gameCanvas);
			menuCanvas = null;
		} else {
			setScreen(gameCanvas);
		}
		// Unpauses whether the canvas was just created or resumed.
		gameCanvas.setPaused(false);
	}

	//	 SAVE / LOAD GAME SETTINGS ****************************************************************************************

	/**
	* Guarda la configuración actual de opciones del usuario
	* - estado del paramétro soundOn (boolean)
	* - idioma seleccionado (byte)
	* @return boolean
	*/
	private boolean saveSettings() {
		RecordStore store = null;
		try{
			try {
				// Deleting first leaves an empty store, so setRecord(1) below falls through to
				// addRecord, which yields ID 1 because RMS numbers records from 1.
				RecordStore.deleteRecordStore("Settings");
			} catch (RecordStoreNotFoundException ignore) {}
			store = RecordStore.openRecordStore("Settings", true);

			final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(byteStream);

			// writing data on byteStream
			//                          FIELD    DESCRIPTION
			out.writeBoolean(soundOn);           // 1     estado del parámetro soundOn
			// Record layout is byte 0 sound flag, byte 1 language. loadSettings reads in the same
			// order, so change both together.
			out.writeByte(currentLanguage);      // 2     idioma seleccionado
			out.flush();
			final byte[] rms = byteStream.toByteArray();

			try {
				store.setRecord(1, rms, 0, rms.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(rms, 0, rms.length);
			}

			out.close();
			byteStream.close();

			return true;
		} catch (IOException ex1){
			return false;
		} catch (RecordStoreException ex2){
			return false;
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (RecordStoreNotOpenException ignore) {
			} catch (RecordStoreException ignore) {}
		}
	}

	/**
	 * Lee la configuración guardada del usuario
	 * - estado del parámetro soundOn (boolean)
	 * - idioma seleccionado (byte)
	 * @return boolean true si se ha podido leer
	 */
	private boolean loadSettings() {
		RecordStore store = null;
		try{
			// With the store created empty, getRecord(1) throws and the method returns false,
			// keeping the current values.
			store = RecordStore.openRecordStore("Settings", true);// se crea si no existe

			// read data from RMS record 1**
			final ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
			final DataInputStream in = new DataInputStream(byteStream);
			                       // FIELD    DESCRIPTION
			soundOn         = in.readBoolean();  // 1     LEE el estado del parámetro soundOn
			currentLanguage = in.readByte();     // 2     LEE el idioma seleccionado

			in.close();
			byteStream.close();

			store.closeRecordStore();// close de rms and return true
			return true;
		} catch (java.io.IOException ex1){
			return false;
		} catch (javax.microedition.rms.RecordStoreException ex2){
			return false;
		} finally {
			try {
				if (store != null){ store.closeRecordStore(); }
			} catch (RecordStoreNotOpenException ignore) {
			} catch (RecordStoreException ignore) {}
		}
	}

	//***********************************************************************************************************************************
	//     	SOUND STRUCTURE
	//***********************************************************************************************************************************
	public              SoundPlayer soundPlayer;        /** reproductor de sonidos **/
	private             int         splashSoundId;	  /** sonido que suena al cerrar la pantalla de inicio **/

	/** sound on/off flag **/
	public static boolean soundOn = true;


	// UTILS ************************************************************************************************************************
	/** sets up the current screen of the MIDlet */
	void setScreen(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	/** this method takes the ficha images from the game canvas
	 * and creates the tab images for the credits screen */
	private void buildTabImages() {
		try {
			// Each tab image holds a column of six 22 px tiles: 22 x 132.
			leftTabImage  = Image.createImage(22, 132);
			rightTabImage = Image.createImage(22, 132);
			Graphics tabImageG1 = leftTabImage.getGraphics();
			Graphics tabImageG2 = rightTabImage.getGraphics();
			tabImageG1.setColor(0x99ff);
			tabImageG1.fillRect(0, 0, leftTabImage.getWidth(), leftTabImage.getHeight());
			tabImageG2.setColor(0x99ff);
			tabImageG2.fillRect(0, 0, rightTabImage.getWidth(), rightTabImage.getHeight());

			//draw the tabs from the next_item_images
			for (int i = 0; i < 6; i++) {
				// Each row is clipped to one tile. The offset picks a shape tile from a sheet
				// eight tiles wide (column index % 8, row index / 8), moved down i rows; an index
				// of 10 gives (-44, -22 + i*22).
				tabImageG1.setClip(0, i * 22, 22, 22);
				tabImageG2.setClip(0, i * 22, 22, 22);
				tabImageG1.drawImage(KukuCanvas.itemImages[i],
									 -22 * (KukuCanvas.SHAPE_DROP_UP % 8),
									 -22 * (KukuCanvas.SHAPE_DROP_UP / 8) + i * 22, Graphics.TOP | Graphics.LEFT);
				tabImageG2.drawImage(KukuCanvas.itemImages[i],
									 -22 * (KukuCanvas.SHAPE_DROP_DOWN % 8),
									 -22 * (KukuCanvas.SHAPE_DROP_DOWN / 8) + i * 22, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception ignored) {}
	}

	//***********************************************************************************************************************************
	//     	STANDARD MIDlet METHODS
	//***********************************************************************************************************************************
	/** If game has already started when app is suddenly collapsed (GSM call, etc), when coming back UnFreeze game *******************/
	protected void startApp() {
		// Resumes a game frozen by pauseApp; outside a game there is nothing to resume.
		if (gameCanvas != null) gameCanvas.setPaused(false);
	}

	/** when app is collapsed from game (GSM call, Soft key launch to Inbox, etc), freezes game at gameCanvas ********************/
	protected void pauseApp() {
		if (gameCanvas != null) gameCanvas.setPaused(true);
		notifyPaused();
	}

	/** Application is being forced to exit ***********************************************************************************/
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

}
