package jalraLin;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import app.util.TextRenderer;

//**********************************************************************************************************************************
//                        CREDITS SCREEN CANVAS
//**********************************************************************************************************************************
/** Canvas de Créditos **/
public final class CreditsCanvas extends FullCanvas {
	private MainMIDlet midlet;/** referencia al MIDlet que lo ha creado ***************************************************************/
	/** array [languageCount][creditPhrases] que almacena en cada idioma frases con los créditos del sistema */
	private String[][] creditLines;

	/**
	* Constructor de la clase
	* @param midlet referencia al MIDlet que ha creado la instancia
	*/
	CreditsCanvas(MainMIDlet midlet) {this.midlet = midlet;// guardo la referencia al objeto MainMIDlet

		// j is reused as the language index for each block below.
		int j = 0;// puntero al almacén de frases según el idioma

		//---------------------------------------------------------------------------------------
		//
		//                    CREDITS SCREEN TRANSLATIONS
		//
		//---------------------------------------------------------------------------------------
		creditLines = new String[MainMIDlet.languageCount][];

		//---------------------------------------------------------------------------------------
		//   BASQUE
		//---------------------------------------------------------------------------------------
		j = MainMIDlet.LANG_BASQUE;
		// Line counts differ per language (10 or 11). paint uses each array's own length, so the
		// blocks need not match.
		creditLines[j] = new String[11];
		creditLines[j][0] = "irudi grafikoak";                        // CREDIT GRAPHICS
		creditLines[j][1] = "© brandstudio 2005";             // BRAND
		// An empty string draws nothing but still takes one 8 px row, leaving a gap.
		creditLines[j][2] = ""; // extra line
		creditLines[j][3] = "ideia eta garapena";                  // CREDIT IDEA & DEVELOPMENT
		creditLines[j][4] = "© gamestudio 2005";                // BRAND
		creditLines[j][5] = ""; // extra line
		creditLines[j][6] = "www.brandstudio.example";
		creditLines[j][7] = "www.gamestudio.example";
		creditLines[j][8] = ""; // extra line
		creditLines[j][9] = "eskubide guztiak";
		creditLines[j][10]= "erreserbatuta";

		//---------------------------------------------------------------------------------------
		//   CATALAN
		//---------------------------------------------------------------------------------------
		j = MainMIDlet.LANG_CATALAN;
		creditLines[j] = new String[11];
		creditLines[j][0] = "imagen gráfica";                        // CREDIT GRAPHICS
		creditLines[j][1] = "© brandstudio 2005";             // BRAND
		creditLines[j][2] = ""; // extra line
		creditLines[j][3] = "idea y desarrollo";                  // CREDIT IDEA & DEVELOPMENT
		creditLines[j][4] = "© gamestudio 2005";                // BRAND
		creditLines[j][5] = ""; // extra line
		creditLines[j][6] = "www.brandstudio.example";
		creditLines[j][7] = "www.gamestudio.example";
		creditLines[j][8] = ""; // extra line
		creditLines[j][9] = "todos los derechos";
		creditLines[j][10]= "reservados";

		//---------------------------------------------------------------------------------------
		//   GERMAN
		//---------------------------------------------------------------------------------------
		j = MainMIDlet.LANG_GERMAN;
		creditLines[j] = new String[11];
		creditLines[j][0] = "grafik bilder:";                        // CREDIT GRAPHICS
		creditLines[j][1] = "© brandstudio 2005";             // BRAND
		creditLines[j][2] = ""; // extra line
		creditLines[j][3] = "idee und entwicklung";                  // CREDIT IDEA & DEVELOPMENT
		creditLines[j][4] = "© gamestudio 2005";                // BRAND
		creditLines[j][5] = ""; // extra line
		creditLines[j][6] = "www.brandstudio.example";
		creditLines[j][7] = "www.gamestudio.example";
		creditLines[j][8] = ""; // extra line
		creditLines[j][9] = "alle rechte";
		creditLines[j][10]= "vorbehalten";

		//---------------------------------------------------------------------------------------
		//   ENGLISH
		//---------------------------------------------------------------------------------------
		j = MainMIDlet.LANG_ENGLISH;
		creditLines[j] = new String[10];
		creditLines[j][0] = "graphic image:";                        // CREDIT GRAPHICS
		creditLines[j][1] = "© brandstudio 2005";             // BRAND
		creditLines[j][2] = ""; // extra line
		creditLines[j][3] = "idea and development:";                  // CREDIT IDEA & DEVELOPMENT
		creditLines[j][4] = "© gamestudio 2005";                // BRAND
		creditLines[j][5] = ""; // extra line
		creditLines[j][6] = "www.brandstudio.example";
		creditLines[j][7] = "www.gamestudio.example";
		creditLines[j][8] = ""; // extra line
		// English and French keep the rights notice on one line; the other languages split it over
		// two.
		creditLines[j][9] = "all rights reserved";

		//---------------------------------------------------------------------------------------
		//   FRENCH
		//---------------------------------------------------------------------------------------
		j = MainMIDlet.LANG_FRENCH;
		creditLines[j] = new String[10];
		creditLines[j][0] = "image graphique";                        // CREDIT GRAPHICS
		creditLines[j][1] = "© brandstudio 2005";             // BRAND
		creditLines[j][2] = ""; // extra line
		creditLines[j][3] = "ideé et développement";                  // CREDIT IDEA & DEVELOPMENT
		creditLines[j][4] = "© gamestudio 2005";                // BRAND
		creditLines[j][5] = ""; // extra line
		creditLines[j][6] = "www.brandstudio.example";
		creditLines[j][7] = "www.gamestudio.example";
		creditLines[j][8] = ""; // extra line
		creditLines[j][9] = "tous droits réservés";

		//---------------------------------------------------------------------------------------
		//   ITALIAN
		//---------------------------------------------------------------------------------------
		j = MainMIDlet.LANG_ITALIAN;
		creditLines[j] = new String[11];
		creditLines[j][0] = "imagine grafica";                        // CREDIT GRAPHICS
		creditLines[j][1] = "© brandstudio 2005";             // BRAND
		creditLines[j][2] = ""; // extra line
		creditLines[j][3] = "idea e sviluppo";                  // CREDIT IDEA & DEVELOPMENT
		creditLines[j][4] = "© gamestudio 2005";                // BRAND
		creditLines[j][5] = ""; // extra line
		creditLines[j][6] = "www.brandstudio.example";
		creditLines[j][7] = "www.gamestudio.example";
		creditLines[j][8] = ""; // extra line
		creditLines[j][9] = "tutti i diritti";
		creditLines[j][10]= "reservati";

		//---------------------------------------------------------------------------------------
		//   SPANISH
		//---------------------------------------------------------------------------------------
		j = MainMIDlet.LANG_SPANISH;
		creditLines[j] = new String[11];
		creditLines[j][0] = "imagen gráfica";                        // CREDIT GRAPHICS
		creditLines[j][1] = "© brandstudio 2005";             // BRAND
		creditLines[j][2] = ""; // extra line
		creditLines[j][3] = "idea y desarrollo";                  // CREDIT IDEA & DEVELOPMENT
		creditLines[j][4] = "© gamestudio 2005";                // BRAND
		creditLines[j][5] = ""; // extra line
		creditLines[j][6] = "www.brandstudio.example";
		creditLines[j][7] = "www.gamestudio.example";
		creditLines[j][8] = ""; // extra line
		creditLines[j][9] = "todos los derechos";
		creditLines[j][10]= "reservados";

	}

	/**  Implementación estandard del método paint de la clase Canvas **/
	public final void paint(Graphics g) {
		// Same colour as the tab image background, so the tabs blend in.
		g.setColor(0x99FF);// Fill background
		g.fillRect(0, 0, getWidth(), getHeight());

		// tabs de los laterales de credit screen
		g.drawImage(MainMIDlet.leftTabImage,  2, 11, Graphics.TOP | Graphics.LEFT);
		// Anchored at its right edge, the right tab sits 2 px from the screen edge, mirroring the left tab.
		g.drawImage(MainMIDlet.rightTabImage, getWidth() - 2, 11, Graphics.TOP | Graphics.RIGHT);

		// imprime las frases
		for (int i = 0; i < creditLines[MainMIDlet.currentLanguage].length; i++) {
			// Each character is 4 px plus a 1 px gap, hence length * 5 for centring. "all rights
			// reserved" (19 characters, 95 px) on a 128 px screen starts at x = 16. Rows step 8
			// px: a 3 px accent strip plus a 5 px glyph.
			TextRenderer.drawText(creditLines[MainMIDlet.currentLanguage][i],
					MainMIDlet.fontImage,
	                                             g,
	                                             (getWidth() - creditLines[MainMIDlet.currentLanguage][i].length() * 5) / 2,
	                                             20 + i * 8,
	                                             4,
	                                             5,
	                                             14,
	                                             true);
		}

	}

	/**  Repinta la pantalla de créditos cada vez que se muestra el Canvas **/
	protected final void showNotify() {
		repaint();
	}

	/**  Pulsar una tecla al estar visualizando la pantalla de créditos, vuelve el jugador
	al menú principal. **/
	public final void keyPressed(int keyCode) { midlet.closeCredits(); }

}
