package app.util;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-character working values sit in static fields, so each drawText call overwrites what the
 * previous call left.
 */
public final class TextRenderer {
	private static final Random random = new Random();

	private static int x;
	private static char c;
	private static char accent;

	/**
	 * Devuelve un valor entero aleatorio mayor o igual a min y menor o igual a
	 * max
	 */
	public static final int randomInt(int min, int max) {
		// The remainder gives 0..(max-min), then min shifts it: randomInt(1, 6) takes a remainder
		// mod 6 (0..5) and returns 1..6.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	// cteXwidth   = ancho de un caracter en la imagen de fuente
	// cteXheight  = alto de un caracter en la imagen de fuente
	// cteXpanel   = caracteres por fila en la imagen de fuente
	// shadow      = true reserva una franja superior de 3 px para los acentos
	public static final void drawText(String text, Image i, Graphics g, int xx, int yy, int cteXwidth, int cteXheight, int cteXpanel, boolean shadow){
		for (int j = 0; j < text.length(); j++){// imprimo el texto caracter por caracter
			c = text.charAt(j);// caracter actual
			accent = 0;// acento a dibujar: 0 indica que no va acento
			// Cells advance cteXwidth + 1 pixels, leaving one blank column between letters; with
			// width 4 the character at j = 3 starts at xx + 15.
			x = xx + j * (cteXwidth + 1);
			if (shadow){// franja superior de la letra, donde van los acentos
				g.setClip(x, yy, cteXwidth, 3);
				// Only characters above 'ß' are checked; a matched accented vowel becomes its
				// plain letter, which is then drawn below the accent.
				if (c > 'ß'){// dibujo sus acentos en caso de que tenga
					if      (c == 'à'){ accent ='`'; c = 'a';}
					else if (c == 'á'){ accent ='´'; c = 'a';}
					else if (c == 'â'){ accent ='^'; c = 'a';}
					else if (c == 'ä'){ accent ='¨'; c = 'a';}
					else if (c == 'è'){ accent ='`'; c = 'e';}
					else if (c == 'é'){ accent ='´'; c = 'e';}
					else if (c == 'ê'){ accent ='^'; c = 'e';}
					else if (c == 'ë'){ accent ='¨'; c = 'e';}
					else if (c == 'ó'){ accent ='´'; c = 'o';}
					else if (c == 'ò'){ accent ='`'; c = 'o';}
					else if (c == 'ô'){ accent ='^'; c = 'o';}
					else if (c == 'ö'){ accent ='¨'; c = 'o';}
					else if (c == 'í'){ accent ='´'; c = 'i';}
					else if (c == 'ì'){ accent ='`'; c = 'i';}
					else if (c == 'î'){ accent ='^'; c = 'i';}
					else if (c == 'ï'){ accent ='¨'; c = 'i';}
					else if (c == 'ú'){ accent ='´'; c = 'u';}
					else if (c == 'ù'){ accent ='`'; c = 'u';}
					else if (c == 'û'){ accent ='^'; c = 'u';}
					else if (c == 'ü'){ accent ='¨'; c = 'u';}
					// The font image is shifted so a fixed font cell lines up with the 3 px strip,
					// and only its top rows show.
					if (accent == '´')      g.drawImage(i, x - cteXwidth*2,  yy - 4*cteXheight, Graphics.TOP | Graphics.LEFT);  // dibujo un acento , '
					else if (accent == '`') g.drawImage(i, x - cteXwidth*13, yy - 3*cteXheight, Graphics.TOP | Graphics.LEFT);   // dibujo un acento ` 
					else if (accent == '^') g.drawImage(i, x - cteXwidth*12, yy - 3*cteXheight, Graphics.TOP | Graphics.LEFT);   // dibujo un acento ^ 
					else if (accent == '¨') g.drawImage(i, x-cteXwidth,      yy - 4*cteXheight, Graphics.TOP | Graphics.LEFT);   // dibujo un acento ¨ 
				}
			}
			// posición del caracter en la imagen de fuente
			if      (c >= ' ' && c <= '#') c -= 32;
			else if (c >= '\'' && c <= ':') c -= 35;
			else if (c == '<')            c  = 24;
			else if (c >= '>' && c <= 'Z') c -= 37;
			else if (c == '^')            c  = 54;
			else if (c == '`')            c  = 55;
			else if (c >= 'a' && c <= 'z') c -= 69;
			else if (c == '¡')           c  = 56;
			else if (c == '¨')           c  = 57;
			else if (c == '´')           c  = 58;
			else if (c == '¿')           c  = 59;
			else if (c == 'ç')           c  = 60;
			else if (c == 'ñ')           c  = 61;
			else if (c == '©')           c  = 27;
			else                          c  = 0;
			// c is now a cell index, and unlisted characters map to 0. Column is c % cteXpanel,
			// row c / cteXpanel: 'a' becomes 28, column 0 row 2 with 14 per row.
			if (shadow){
				g.setClip(x, yy + 3, cteXwidth, cteXheight);
				// The extra 3 px puts the letter below the accent strip.
				g.drawImage(i, x-c % cteXpanel * cteXwidth, yy - c / cteXpanel * cteXheight + 3, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(x, yy, cteXwidth, cteXheight);
				g.drawImage(i, x-c % cteXpanel * cteXwidth, yy - c / cteXpanel * cteXheight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

}
