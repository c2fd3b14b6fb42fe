package jalraLin;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import app.util.TextRenderer;

//**********************************************************************************************************************************
//                        MENU SCREEN CANVAS
//**********************************************************************************************************************************
/** Canvas del menú principal del juego y del menú con partida en curso **/
public final class MenuCanvas extends FullCanvas {
	/** MIDlet container */
	private MainMIDlet midlet;// MIDlet container

	/** ntrl ref to know if we are currently in the main menu or in the options section */
	public boolean inOptions = false; // ntrl ref to know if we are currently in the main menu or in the options section

	/** true when the whole background must be drawn on the next paint */
	private boolean firstPaint = true;

	/** array [languageCount][] de los textos a imprimir en el menú:
		menú principal o menú con partida en curso */
	private String[][] menuLabels;

	// comandos asociados a cada texto de menuLabels
	private byte[] menuCommands;

	/** array [languageCount][] de los textos del menú de opciones */
	private String[][] optionLabels;

	/** texto del item seleccionado */
	private String currentLabel;

	/**
	 * handleCommand switches on these values, so they must stay distinct.
	 */
	static final byte    CMD_NEW_GAME = 0,   // jugar una nueva partida
	                     CMD_CONTINUE = 1,   // continuar la partida en curso, se sale del menú al juego
	                     CMD_OPTIONS  = 2,   // pasa a otro menú con las opciones del juego
	                   CMD_TOP_SCORES = 3,   // mejores puntuaciones en el HighScore
	                         CMD_HELP = 4,   // pasa a otra pantalla con la ayuda sobre el juego
	                      CMD_CREDITS = 5,   // pasa a otra pantalla que muestra los créditos
	                    CMD_MAIN_MENU = 6,   // vuelve al menú principal desde el juego
	                        CMD_SOUND = 7,   // activa/desactiva el sonido del juego
	                     CMD_LANGUAGE = 8,   // cambia el idioma en pantalla
	                         CMD_BACK = 9,   // vuelve al menú al estar mostrando el submenú de las opciones de juego
	                         CMD_EXIT = 125; // sale de la aplicación

	/**
	* Constructor de la clase
	* @param midlet referencia al MIDlet que ha creado la instancia
	*/
	MenuCanvas(MainMIDlet midlet) {
		// Inicializo la referencia al MIDlet que me ha construído
		this.midlet = midlet;

		// The item set is fixed when the canvas is built, depending on whether a game is in
		// progress.
		if (MainMIDlet.gameCanvas == null) {
		// menu principal, sin partida en curso
		menuLabels = new String[MainMIDlet.languageCount][6];
			// Each row replaces the preallocated array, and its order must match menuCommands.
			menuLabels[MainMIDlet.LANG_BASQUE ] = new String[]{ "joku berria", "aukerak", "top scores", "laguntza", "kredituak", "irten" };
			menuLabels[MainMIDlet.LANG_CATALAN] = new String[]{ "nou joc", "opcions", "top scores", "ajuda", "crèdits", "sortir" };
			menuLabels[MainMIDlet.LANG_GERMAN ] = new String[]{ "neues spiel", "optionen", "top scores", "hilfe" ,"credits", "beenden"  };
			menuLabels[MainMIDlet.LANG_ENGLISH] = new String[]{ "new game", "options", "top scores", "help" ,"credits", "exit"  };
			menuLabels[MainMIDlet.LANG_FRENCH ] = new String[]{ "nouveau jeu", "options", "top scores", "aide" ,"crédits", "sortir"  };
			menuLabels[MainMIDlet.LANG_ITALIAN] = new String[]{ "nuovo gioco", "ozioni", "top scores", "aiuto" ,"crediti", "uscire" };
			menuLabels[MainMIDlet.LANG_SPANISH] = new String[]{ "nuevo juego", "opciones", "top scores", "ayuda" ,"créditos", "salir" };

			// Parallel to every label row: the same index gives both the text and the command.
			menuCommands = new byte[]{ CMD_NEW_GAME, CMD_OPTIONS, CMD_TOP_SCORES, CMD_HELP, CMD_CREDITS, CMD_EXIT };
		} else {
			// menu con partida en curso
			menuLabels = new String[MainMIDlet.languageCount][5];
			menuLabels[MainMIDlet.LANG_BASQUE ] = new String[]{ "jarraitu", "aukerak", "laguntza", "kredituak", "menua" };
			menuLabels[MainMIDlet.LANG_CATALAN] = new String[]{ "continuar", "opcions", "ajuda", "crèdits", "menu" };
			menuLabels[MainMIDlet.LANG_GERMAN ] = new String[]{ "weiter", "optionen", "hilfe", "credits", "menu" };
			menuLabels[MainMIDlet.LANG_ENGLISH] = new String[]{ "resume", "options", "help", "credits", "menu" };
			menuLabels[MainMIDlet.LANG_FRENCH ] = new String[]{ "continuer", "options", "aide", "crédits", "menu" };
			menuLabels[MainMIDlet.LANG_ITALIAN] = new String[]{ "continuare", "ozioni", "aiuto", "crediti", "menu" };
			menuLabels[MainMIDlet.LANG_SPANISH] = new String[]{ "continuar", "opciones", "ayuda", "créditos", "menú" };

			menuCommands = new byte[]{ CMD_CONTINUE, CMD_OPTIONS, CMD_HELP, CMD_CREDITS, CMD_MAIN_MENU };
		}

		// opciones: sonido on/off, idioma, volver
		optionLabels = new String[MainMIDlet.languageCount][3];
			// Same order as optionCommands; the sound entry gets " on" or " off" appended in
			// paint.
			optionLabels[MainMIDlet.LANG_BASQUE ] = new String[]{ "soinua:", "hizkuntza: euskera", "atzera" };
			optionLabels[MainMIDlet.LANG_CATALAN] = new String[]{ "sonido:", "idioma: catalá", "enrere" };
			optionLabels[MainMIDlet.LANG_GERMAN ] = new String[]{ "schall:", "sprache: deutsch", "zurück" };
			optionLabels[MainMIDlet.LANG_ENGLISH] = new String[]{ "sound", "language: english", "back" };
			optionLabels[MainMIDlet.LANG_FRENCH ] = new String[]{ "son :", "langue : français", "retour" };
			optionLabels[MainMIDlet.LANG_ITALIAN] = new String[]{ "suono:", "lingua: italiano", "indietro" };
			optionLabels[MainMIDlet.LANG_SPANISH] = new String[]{ "sonido:", "idioma: castellano", "atrás" };

		optionCommands = new byte[]{ CMD_SOUND, CMD_LANGUAGE, CMD_BACK };
	}

	private byte[] optionCommands;

	public void paint(Graphics g) {
		String[][] labels;
		byte[] commands;
		if (!inOptions) {
			labels = menuLabels;
			commands = menuCommands;
		} else {
			labels = optionLabels;
			commands = optionCommands;
		}

		// The full background is drawn only on the first paint after showNotify. Later paints
		// redraw just the bottom 20 px where the label sits, then restore the full clip.
		if (firstPaint) {
			firstPaint = false;
			g.drawImage(midlet.menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
		} else {
			g.setClip(0, this.getHeight() - 20, this.getWidth(),  20);
			g.drawImage(midlet.menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, this.getWidth(), this.getHeight());
       	}

		// on option, show on or off, and selected language
		if (commands[MainMIDlet.selectedItem] == CMD_SOUND) {
			if (MainMIDlet.soundOn) {
				currentLabel = labels[MainMIDlet.currentLanguage][MainMIDlet.selectedItem] + " on";
			} else {
				currentLabel = labels[MainMIDlet.currentLanguage][MainMIDlet.selectedItem] + " off";
			}
		} else {
			currentLabel = labels[MainMIDlet.currentLanguage][MainMIDlet.selectedItem];
		}
		// show text: "< selected item >" at the bottom of the screen
		TextRenderer.drawText("< " + currentLabel + " >", MainMIDlet.fontImage, g,
                                                 (this.getWidth()  - (currentLabel.length() + 4) * 5) / 2,
                                                  this.getHeight() - 13,
                                                  4,
		                                          5,
		                                          14,
		                                          true);
	}

	protected void keyPressed(int keyCode) {
		// al pulsar una tecla se para el sonido y se libera el reproductor
		if (midlet.soundPlayer != null) {
			midlet.soundPlayer.stopCurrent();
			midlet.soundPlayer = null;
		}
		byte[] menu;
		if (!inOptions) { menu = menuCommands; }
		else { menu = optionCommands; }

		int gameAction = this.getGameAction(keyCode);// ask game action for the key pressed

		// FIRE or key 5 launch the command associated with the selected item
		if (gameAction == FIRE || keyCode == KEY_NUM5) {
			midlet.handleCommand(menu[MainMIDlet.selectedItem]);

		} else if (gameAction == LEFT || keyCode == KEY_NUM4 || keyCode == KEY_SOFTKEY1) {// left, key 4 or left soft key: previous item
			MainMIDlet.selectedItem--;
			// selectedItem is a byte, so stepping back from 0 gives -1, which wraps to the last
			// entry.
			if (MainMIDlet.selectedItem < 0) {
				MainMIDlet.selectedItem = (byte) (menu.length - 1);
			}
			repaint();
		} else if (gameAction == RIGHT || keyCode == KEY_NUM6 || keyCode == KEY_SOFTKEY2) {// right, key 6 or right soft key: next item
			MainMIDlet.selectedItem++;
			if (MainMIDlet.selectedItem >= menu.length) {
				MainMIDlet.selectedItem = 0;
			}
			repaint();
		}

	}

	protected final void showNotify() { firstPaint = true; }
}
