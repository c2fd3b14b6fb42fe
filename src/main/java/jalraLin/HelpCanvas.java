/*
 * Shows a six-page animated help screen: each page draws a block of instruction text in the
 * language held in MainMIDlet.currentLanguage and, on pages 1 to 5, a short looping demonstration
 * cut from the KukuCanvas sprite sheets. The constructor fills the per-language text table,
 * borrows the sprite images, selects page 1 and starts a thread whose run loop calls repaint and
 * serviceRepaints back to back with only a yield in between. paint does its own pacing: it redraws
 * the text and page arrows only while needsRepaint is set, and advances the animation one step
 * only when at least frameIntervalMs (200 ms) have passed since lastFrameTime. keyPressed pages
 * through showPage, which resets the step counter and the frame clock, or calls
 * midlet.closeHelpScreen past either end.
 */
package jalraLin;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.util.TextRenderer;

/**
 * Six help pages, each with text in the current language and a small looping animation drawn from
 * KukuCanvas sprites. Left or right paging past page 1 or page 6 calls midlet.closeHelpScreen
 * instead, so currentPage stays within 1..6.
 */
public final class HelpCanvas extends FullCanvas implements Runnable
{

      /**************************************************************************
       * variable declarations
       **************************************************************************/

      /**
       * the MIDlet
       */
    private MainMIDlet midlet;

      /**
       * a running flag
       */
    public boolean running;

      /**
       * images of different types of cells
       */
    private Image cellImage, selectedCellImage, blockedCellImage,
                 bonusCellImage, markedCellImage;

      /**
       * the image of the down arrow
       */
    private Image arrowImage;

      /**
       * frame rate control
       */
    private final long frameIntervalMs = 200;
    /**
     * Clock reading taken after the last animation frame, and also at each page change because
     * showPage writes it too. paint compares the current time with it and skips the animation
     * while fewer than 200 ms have passed, so the demonstration advances at most about five steps
     * per second however often the run loop repaints. Because showPage sets it, a new page always
     * waits at least 200 ms before its first animation step is drawn.
     */
    private long lastFrameTime;

      /**
       * animation step counter
       */
    private int animationStep;

      /**
       * help page counter
       */
    private int currentPage;

      /**
       * set when the canvas is shown
       */
    private boolean shown;

      /**
       * the repaint flag - set when the page text has to be redrawn
       */
    public boolean needsRepaint;

      /**
       * arrays to hold the text in each language
       */
    private String [][] [] pageTexts;

      /**************************************************************************
       * constructor initialises instance variables and creates animation thread
       * @param midlet the midlet
       **************************************************************************/

    HelpCanvas (MainMIDlet midlet)
    {

        // The midlet is kept so the key handler can call closeHelpScreen on it.
        this.midlet = midlet;

          // set the running flag true
        running = true;

          // define the texts for the help screens
        pageTexts = new String [MainMIDlet.languageCount] [] [];
        // pageTexts is indexed as [language][page - 1][line]. Every language row must hold exactly
        // six pages, because paint reads index currentPage - 1 with currentPage running from 1 to
        // 6. Lines are broken by hand: paint draws each string on its own row, 8 pixels below the
        // previous one, and centres it at 5 pixels per character, so a string wider than the
        // screen is not wrapped; its start x simply goes negative.
        pageTexts [MainMIDlet.LANG_BASQUE] = new String [] []
           {
           { "zelulak konbina itzazu", "gutxienez hiru unitateko",
             " lerroak sortzeko." },
           { "apurtu itzazu", "konbinaezinak diren", "zelula okerrak." },
           { "sakatu itzazu zelula", "mutanteak kolore",
             "egonkor bat lortu arte." },
           { "super-kolore zelulak", "sakatu itzazu kolore",
             "bereko zelula guztiak", "ezabatzeko." },
           { "denbora-barra txikitzen", "doa eta lerroak", "eratzean soilik",
             "handitzen da. agortuz", "agortzen bada, partida",
             "gero partida bukatu da." },
           { "laguntza: lor itzazu", "puntuak lerroak",
             "eratzerakoan.Errebote", "bidezkoak badira bonusa",
             "lortuko duzu. mugitzeko", "erabilizazu 2,4,6,et a 8,",
             "edo geziak.Zelula bat", "aukeratzeko erabil",
             "ezazu 5 edo", "ekintza.zelula bat beste",
             "batekin ordezkatzeko", "aukeratu zelula eta",
             "ondeoen bestearen", "kontra mugitu.zorte on!" }
           };
        // Strings keep their leading spaces, as in the second entry of page 3 here: the space
        // counts as a 5-pixel slot in the centring sum and is drawn as a blank slot, so the
        // visible letters sit 2 or 3 pixels right of true centre. Each Unicode escape is a single
        // char, so it also counts as exactly one 5-pixel slot in length().
        pageTexts [MainMIDlet.LANG_CATALAN] = new String [] []
           {
           { "combina les c\u00e8l.lules per", "formar l\u00ednies de tres",
             "unitats com a m\u00ednim." },
           { "destrueix les c\u00e8l.lules", "malignes que no es",
             "poden intercanviar." },
           { "punxa les c\u00e8l.lules", " mutants perqu\u00e8",
             "s'estabilitzin en un", "color." },
           { "punxa les c\u00e8l.lules", "super-color per",
             "eliminar totes les", "c\u00e8l.lules del mateix",
             "color." },
           { "la barra de temps", "disminueix i nom\u00e9s",
             "augmenta quan es", "formen l\u00ednies. si",
             "s'esgota, s'acaba la", "partida." },
           { "ajuda: Aconsegueix", "punts al formar l\u00ednies. si",
             "s\u00f3n de retruc, obtindr\u00e0s", "bonuns. Per moure, usa",
             "les tecles 2, 4, 6, 8 o", "les fletxes. Per elegir",
             "una c\u00e8l.lula usa el 5 o", "acci\u00f3. per canviar una",
             "c\u00e8l.lula per un altra", "selecciona una c\u00e8l.lula i",
             "despr\u00e9s mou-te a", "l'altra. sort!" }
           };
        // Pages may have different line counts from language to language; the German page 6 has 14
        // lines while the English one has 11. paint loops over the length of whatever array it
        // finds, so only the starting row for each page, held in paint, is shared across
        // languages.
        pageTexts [MainMIDlet.LANG_GERMAN] = new String [] []
           {
           { "arangiere die zellen so,", "dass du Linien mit",
             "mindestens 3 einheiten", "formst" },
           { "vernichte die", "sch\u00e4dlichen zellen, die",
             "nicht austausch-bar", "sind." },
           { "klick die mutanten", "zellen an, um sie in der",
             "gleichen farbe zu", "stabilisieren." },
           { "klick die farblich stark", "markierten zellen an,",
             "um die gleichfarbigen zu", "beseitigen." },
           { "die zeitleiste reduziert", "sich. Sie summiert sich",
             "nur durch das formen", "neuer linien. wenn die",
             "zeit abgelaufen ist, ist", "das spiel zu ende." },
           { "hilfe: erhalte punkte", "durch das formen der",
             "linien. wenn sie vom", "roboter sind, gibt es",
             "einen bonus. um dich zu",
             "bewegen benutze die", "tasten 2,4,6,8 oder die",
             "pfeile. um eine zelle zu",
             "w\u00e4hlen benutze 5 oder", "aktion. um eine Zelle",
             "mit einer anderen", "auszutau-schen, klick",
             "die zelle an und beweg", "dich zu der anderen." }
           };
        // Centring example: "units." has 6 characters, 30 pixels, so on a 128-pixel-wide screen it
        // starts at x = (128 - 30) / 2 = 49. "lines with at least three" has 25 characters, 125
        // pixels, and starts at x = (128 - 125) / 2 = 1, which is close to the widest line that
        // still fits that width; a 26-character line would start at (128 - 130) / 2 = -1.
        pageTexts [MainMIDlet.LANG_ENGLISH] = new String [] []
           {
           { "combine cells and make", "lines with at least three",
             "units." },
           { "destroy those evil cells", "that cannot be", "exchanged." },
           { "select mutant cells so", " they remain stable in",
             "one colour." },
           { "select super colour cells", "to delete those cells",
             "that have the same", "colour." },
           { "the time Bar decreases", "in units  unless you form",
             "lines. If you run out of", "time the game is over." },
           { "help: gain points by", "forming lines. you will",
             "have bonus points if", "lines rebound. to move",
             "use keys 2, 4, 6, 8 or", "arrow keys. to select a",
             "cell use 5 or action key.", "to change one cell for",
             "another select a cell", "and then move to",
             "another. good Luck!" }
           };
        pageTexts [MainMIDlet.LANG_FRENCH] = new String [] []
           {
           { "Combinez les cellules", "pour former lignes de 3",
             "unit\u00e9s." },
           { "D\u00e9truisez les cellules", "malignes qu'on ne peut",
             "pas interchanger." },
           { "Cliquez sur les cellules", "mutantes pour les",
             "stabiliser EN la m\u00eame", "couleur." },
           { "Cliquez sur les cellules", "SUPER-COULEUR pour",
             "\u00e9liminer toutes les", "cellules de la m\u00eame",
             "couleur." },
           { "La barre de temps", "r\u00e9duit et augmente",
             "seulement quand se", "forment lignes. Le jeu",
             "termine s'il ne reste plus",
             "de barre." },
           { "AIDE: Obtenez points", "lors la formation des",
             "lignes. Si les points sont",
             "par ricochet, vous aurez",
             "de bonus. Pour bouger,", "employez les touches 2,",
             "4, 6, 8 ou les fl\u00e8ches.", "Pour choisir une cellule,",
             "utilisez le 5 ou action.", "Pour changer une cellule",
             "par une autre,", "s\u00e9lectionner une cellule",
             "et bouger apr\u00e8s \u00e0", "l'autre. BONNE CHANCE!" }
           };
        // The outer array is sized by MainMIDlet.languageCount and only the seven language
        // constants used here get a row, so every value currentLanguage can take must have its
        // six-page entry in this list; paint reads the row without any null check.
        pageTexts [MainMIDlet.LANG_ITALIAN] = new String [] []
           {
           { "Combina le cellule per", "formare file di 3 unit\u00e0",
             "come minimo." },
           { "Distruggi le cellule", "maligne che non si",
             "possono scambiare." },
           { "Buca le cellule mutanti", "per fare che si",
             "stabilizino IN un colore" },
           { "Buca le cellule SUPER-",
             "COLORE per eliminare", "tutte le cellule dello",
             "stesso colore." },
           { "La barra del tempo",
             "riduce e solamente", "aumenta quando si",
             "formano le file. Se", "finisce il tempo finisce la",
             "partita" },
           { "AIUTO: Ottieni punti al", "formare file. Se sono di",
             "rimbalzo, avrai bonus.", "Per muovere usa i tasti",
             "2,4,6,8 o le frecce. Per", "scegliere una cellula usa",
             "il 5 o azzione. Per", "cambiare una cellula per",
             "un'altra seleziona una",
             "cellula e poi muoviti", "all'altra. AUGURI!!" }
           };
        // Text rows end at start + 8 * (lines - 1). The 14-line page 6 of the Basque, German and
        // French texts starts at y 50 and puts its last row at 50 + 8 * 13 = 154. The 6-line page
        // 5 starts at 115 and ends at 155. These two extents set how tall the screen must be for
        // every line to show.
        pageTexts [MainMIDlet.LANG_SPANISH] = new String [] []
           {
           { "combina las c\u00e9lulas para", "formar lineas de un",
             "m\u00ednimo de 3 unidades." },
           { "destruye las c\u00e9lulas", "malignas que no se",
             "pueden intercambiar." },
           { "pincha las c\u00e9lulas", "mutantes para", "que se estabilicen",
             "con un color." },
           { "pincha las c\u00e9lulas", "super-color para",
             "eliminar todas las", "c\u00e9lulas del mismo",
             "color." },
           { "la barra de tiempo", "disminuye y solo",
             "aumenta cuando se", "forman l\u00edneas. si se",
             "agota se acaba la", "partida." },
           { "AYUDA: Consigue",
             "puntos al formar l\u00edneas.", "Si son de rebote,",
             "obtendr\u00e1s bonus. Para",
             "mover, usa las teclas 2,", "4, 6, 8 o las flechas.",
             "Para elegir una c\u00e9lula", "usa el 5 o acci\u00f3n. para",
             "cambiar una c\u00e9lula por",
             "otra selecciona una", "c\u00e9lula y luego mu\u00e9vete",
             "a la otra. \u00a1SUERTE!" }
           };

          // load the image sprites
        loadImages ();

          // show the first page
        showPage (1);

          // draw the first frame
        repaint ();
        // serviceRepaints blocks until the paint queued by the repaint above has been serviced, so
        // the first page is handled before the animation thread below starts issuing its own
        // repaint calls.
        serviceRepaints ();

        // start the thread
        new Thread (this).start ();
      }

      // end of constructor


    /**************************************************************************
     * show a help page
     * @param page the help page number
     **************************************************************************/

    private void showPage (int page)
    {

          // set the current page
        currentPage = page;

          // set the repaint flag
        needsRepaint = true;

          // set the next frame time
        lastFrameTime = System.currentTimeMillis ();

          // reset the animation step
        animationStep = 1;
      }

      // end of showPage method


    /**************************************************************************
     * paint the canvas
     * @param g the target Graphics object
     **************************************************************************/

    public void paint (Graphics g)
    {

          // redraw the page text when needed
        if (needsRepaint)
          {
            // Cleared straight away so that later calls skip the full-screen clear and the text
            // loop and touch only the animation area. Only showPage sets it again, or outside code
            // writing this public field, so the text is drawn once per page change.
            needsRepaint = false;

              // blank the area
            g.setColor (0x0099FF);
            // The clip is widened to the whole canvas first, because the cell and arrow drawing
            // further down narrows it with setClip and the clear and the text must not be cut to
            // one of those smaller rectangles.
            g.setClip (0, 0, getWidth (), getHeight ());
            // The background colour 0x0099FF is the same one the animation branches use to blank
            // their cells, so cleared slots match the rest of the page.
            g.fillRect (0, 0, getWidth (), getHeight ());

              // draw the guide-text
            int [] pageTextY = { 130, 140, 130, 135, 115, 50 };
            // Text starts at y 130, 140, 130 and 135 on pages 1 to 4, below the 66-pixel animation
            // block that spans y 50 to 115. Page 5 starts at 115 because its only graphic is the
            // 10-pixel time bar at y 50. Page 6 starts at 50 because it has no animation at all.
            for (int lineNo = 0; lineNo < pageTexts
                                          [MainMIDlet.currentLanguage]
                                          [currentPage - 1].length; lineNo++)
              {

                  // draw a line of text
                TextRenderer.drawText
                               (// the text
                                pageTexts [MainMIDlet.currentLanguage]
                                          [currentPage - 1] [lineNo],

                                  // the character image
                                MainMIDlet.fontImage,

                                  // the target graphics object
                                g,

                                  // starting x coordinate
                                (getWidth () -
                                 pageTexts [MainMIDlet.currentLanguage]
                                           [currentPage - 1] [lineNo].
                                 length () * 5) / 2,

                                  // starting y coordinate
                                pageTextY [currentPage - 1] + 8 * lineNo,

                                4, 5, 14, true);
              }

              // draw the back arrow
            if (currentPage > 1)
              TextRenderer.drawText
                               // the text
                               ("<",

                                  // the character image
                                MainMIDlet.fontImage,

                                  // the target graphics object
                                g,

                                  // starting x coordinate
                                3,

                                  // starting y coordinate
                                getHeight () - 7,

                                4, 5, 14, false);
            else
                {
                  // Page 1 has no earlier page, so arrowImage takes the place of the "<" glyph.
                  // The clip is cut to the image's own rectangle, whose bottom edge lies at height
                  // - 3; this is the same point the BOTTOM | LEFT anchor at (3, height - 3) uses,
                  // so the whole image lands inside the clip.
                  g.setClip (3, getHeight () - 3 -
                             arrowImage.getHeight (), arrowImage.getWidth (),
                             arrowImage.getHeight ());
                  g.drawImage (arrowImage, 3, getHeight () - 3,
                               Graphics.BOTTOM | Graphics.LEFT);
                }

              // draw the forward arrow
            if (currentPage < 6)
              TextRenderer.drawText

                               // the text
                             (">",

                                  // the character image
                                MainMIDlet.fontImage,

                                  // the target graphics object
                                g,

                                  // starting x coordinate
                                getWidth () - 8,

                                  // starting y coordinate
                                getHeight () - 8,

                                4, 5, 14, false);
            else
                {
                  // Mirror of the page 1 case: the clip's left edge is width - 3 - image width, so
                  // its right edge meets the BOTTOM | RIGHT anchor at (width - 3, height - 3). On
                  // pages 1 to 5 the ">" glyph at (width - 8, height - 8) is drawn instead.
                  g.setClip (getWidth () - 3 -
                             arrowImage.getWidth (), getHeight () - 3 -
                             arrowImage.getHeight (), arrowImage.getWidth (),
                             arrowImage.getHeight ());
                  g.drawImage (arrowImage, getWidth () - 3, getHeight () - 3,
                               Graphics.BOTTOM | Graphics.RIGHT);
                }
          }

          // return if not time for next frame
        if ((System.currentTimeMillis () - lastFrameTime) < frameIntervalMs)
            return;

          // origin of the animation area and sprite offset of a normal cell
        final int baseX = getWidth () / 2 - 33;
        // baseX centres a block 66 pixels wide, three 22-pixel cells, across the screen. On a
        // 128-pixel-wide screen baseX = 64 - 33 = 31, so the cells cover x 31 to 96. baseY fixes
        // the top of the block at 50, so a full 3x3 grid covers y 50 to 115.
        final int baseY = 50;
        // The sprite sheets hold 22x22 frames, eight to a row, with frame n at column n % 8 and
        // row n / 8. The whole sheet is drawn shifted by minus that position while the clip is set
        // to the target slot, so only frame n shows through. A frame number of 10, for instance,
        // gives column 2, row 1 and offsets (-44, -22). These starting values select the
        // normal-cell frame; page 1 reassigns them from step 9 on, and page 3 uses them unchanged
        // for every cell.
        int offsetX = -(KukuCanvas.SHAPE_EMPTY % 8) * 22;
        int offsetY = -(KukuCanvas.SHAPE_EMPTY / 8) * 22;
        // Each page's step counter runs from 1 to its own limit: 22, 14, 15, 15 and 6 for pages 1
        // to 5. On pages 2 to 4 every step in that range has a case, because their drawing loops
        // read arrays that stay null otherwise. showPage resets the step to 1, so a count left
        // from a longer cycle never reaches a shorter one. Page 6 has no branch: its step stays at
        // 1 and only the text is drawn.
        switch (currentPage)
          {
            // Page 1 runs a 22-step cycle. Steps 1 to 8 show a cell above the middle of a row of
            // three and swap the two. Steps 9 to 19 play the row through the SHAPE_FADE,
            // SHAPE_HORZ and SHAPE_EXPLODE frames and the points image. Steps 20 to 22 have no
            // case, so the freshly cleared block stays empty for three frames before the cycle
            // restarts.
            case 1 :

                  // clear the area
                g.setColor (0x0099FF);
                // The whole 66x66 block is blanked on every step, so each case must redraw every
                // cell it wants visible.
                g.fillRect (baseX, baseY, 66, 66);

                  // draw the animation frame
                switch (animationStep)
                  {

                    case 1 : case 2 : case 3 : case 4 :
                    case 5 : case 6 : case 7 : case 8 :
                      // Every step from 1 to 8 paints the top-middle slot red again, since the
                      // clear above has just removed it; the sprites drawn into that slot
                      // afterwards sit on top of the red.
                      g.setColor (0xFF0000);
                      g.fillRect (baseX + 22, baseY, 22, 22);
                      // Steps 1 to 5 hold the still starting picture; the else branch plays the
                      // swap over steps 6 to 8.
                      if (animationStep <= 5)
                          {
                            // A plain cell goes in the top-middle slot. The eyes come from the
                            // left-most 22-pixel column of eyesImage (x shift 0), placed 7 pixels
                            // below the cell top, and they are cut by the same slot clip.
                            g.setClip (baseX + 22, baseY, 22, 22);
                            g.drawImage
                                       (cellImage,

                                      // the target x-coordinate
                                     baseX + 22 -
                                     22 * (KukuCanvas.SHAPE_EMPTY % 8),

                                          // the target y-coordinate
                                        baseY -
                                        22 * (KukuCanvas.SHAPE_EMPTY / 8),

                                          // the anchor
                                        Graphics.TOP |
                                        Graphics.LEFT);
                            g.drawImage
                                       (KukuCanvas.eyesImage,

                                      // the target x-coordinate
                                     baseX + 22 - 0,

                                          // the target y-coordinate
                                        baseY +
                                        7,

                                          // the anchor
                                        Graphics.TOP |
                                        Graphics.LEFT);
                            // The selected cell sits directly below, in the middle of the row; its
                            // sheet uses the same frame offset plus 22 pixels downward so the
                            // frame lands in the lower slot.
                            g.setClip (baseX + 22, baseY + 22, 22, 22);
                            g.drawImage
                                       (selectedCellImage,

                                      // the target x-coordinate
                                     baseX + 22 -
                                     22 * (KukuCanvas.SHAPE_EMPTY % 8),

                                          // the target y-coordinate
                                        baseY -
                                        22 * (KukuCanvas.SHAPE_EMPTY / 8) + 22,

                                          // the anchor
                                        Graphics.TOP |
                                        Graphics.LEFT);
                            g.drawImage
                                       (KukuCanvas.eyesImage,

                                      // the target x-coordinate
                                     baseX + 22 - 0,

                                          // the target y-coordinate
                                        baseY +
                                        7 + 22,

                                          // the anchor
                                        Graphics.TOP |
                                        Graphics.LEFT);
                          }
                        else
                            {
                              // The shift 22 * (animationStep - 5 - 1) / 2 is evaluated left to
                              // right in integer arithmetic: step 6 gives 0, step 7 gives 22 / 2 =
                              // 11 and step 8 gives 44 / 2 = 22. The plain cell, drawn with the
                              // SHAPE_DROP_DOWN frame, therefore moves from the top slot to the
                              // middle slot in 11-pixel steps, and its clip moves with it.
                              g.setClip (baseX + 22, baseY + 22 *
                                         (animationStep - 5 - 1) / 2, 22, 22);
                              g.drawImage
                                         (cellImage,

                                      // the target x-coordinate
                                     baseX + 22 -
                                     22 * (KukuCanvas.SHAPE_DROP_DOWN % 8),

                                          // the target y-coordinate
                                        baseY -
                                        22 * (KukuCanvas.SHAPE_DROP_DOWN / 8) +
                                        22 * (animationStep - 5 - 1) / 2,

                                          // the anchor
                                        Graphics.TOP |
                                        Graphics.LEFT);
                              // The selected cell uses the SHAPE_DROP_UP frame and the opposite
                              // shift, 22 minus the same value. It rises from the middle slot at
                              // step 6, through baseY + 11 at step 7, to the top slot at step 8,
                              // so by then the two cells have traded places. No eyes are drawn
                              // while they move.
                              g.setClip (baseX + 22, baseY + 22 -
                                         22 * (animationStep - 5 - 1) / 2, 22,
                                         22);
                              g.drawImage
                                         (selectedCellImage,

                                      // the target x-coordinate
                                     baseX + 22 -
                                     22 * (KukuCanvas.SHAPE_DROP_UP % 8),

                                          // the target y-coordinate
                                        baseY -
                                        22 * (KukuCanvas.SHAPE_DROP_UP / 8) +
                                        22 - 22 * (animationStep - 5 - 1) / 2,

                                          // the anchor
                                        Graphics.TOP |
                                        Graphics.LEFT);
                            }

                          // draw the selected and adjacent cells
                        g.setClip (baseX, baseY + 22, 22, 22);
                        // The left and right neighbours of the middle slot are plain cells with
                        // eyes, drawn on every step from 1 to 8 with the normal-cell offsets
                        // computed before the switch.
                        g.drawImage
                                   (cellImage,

                                  // the target x-coordinate
                                 baseX + offsetX,

                                      // the target y-coordinate
                                    baseY + offsetY + 22,

                                      // the anchor
                                    Graphics.TOP | Graphics.LEFT);
                        g.drawImage
                                   (KukuCanvas.eyesImage,

                                  // the target x-coordinate
                                 baseX - 0,

                                      // the target y-coordinate
                                    baseY + 7 + 22,

                                      // the anchor
                                    Graphics.TOP | Graphics.LEFT);
                        g.setClip (baseX + 44, baseY + 22, 22, 22);
                        g.drawImage
                                   (cellImage,

                                  // the target x-coordinate
                                 baseX + 44 + offsetX,

                                      // the target y-coordinate
                                    baseY + offsetY + 22,

                                      // the anchor
                                    Graphics.TOP | Graphics.LEFT);
                        g.drawImage
                                   (KukuCanvas.eyesImage,

                                  // the target x-coordinate
                                 baseX + 44 - 0,

                                      // the target y-coordinate
                                    baseY + 7 + 22,

                                      // the anchor
                                    Graphics.TOP | Graphics.LEFT);
                        break;

                    // From step 9 only the middle row is drawn. offsetX and offsetY are
                    // overwritten for the frame of each step; this is harmless to later pages
                    // because they are recomputed from SHAPE_EMPTY at the start of every paint
                    // call that reaches the animation.
                    case 9 :

                          // draw the animation frame
                        offsetX = -(KukuCanvas.SHAPE_FADE_1 % 8) * 22;
                        offsetY = -(KukuCanvas.SHAPE_FADE_1 / 8) * 22;
                        // The loop walks the three columns, moving the clip and the sheet together
                        // by gridX * 22, so the same frame appears in each slot.
                        for (int gridX = 0; gridX < 3; gridX++)
                            {
                              g.setClip (baseX + gridX * 22, baseY + 22,
                                         22, 22);
                              g.drawImage
                                         (cellImage,

                                      // the target x-coordinate
                                     baseX + gridX * 22 + offsetX,

                                          // the target y-coordinate
                                        baseY + offsetY + 22,

                                          // the anchor
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        break;

                    // Step 10 draws three different frames: SHAPE_HORZ_START on the left,
                    // SHAPE_HORZ_MIDDLE in the centre and SHAPE_HORZ_END on the right. The offset
                    // pair is recomputed before each drawImage, and each clip covers only its own
                    // slot, so the order of the three draws does not affect the result.
                    case 10 :

                          // draw the animation frame
                        offsetX = -(KukuCanvas.SHAPE_HORZ_START % 8) * 22;
                        offsetY = -(KukuCanvas.SHAPE_HORZ_START / 8) * 22;
                        g.setClip (baseX, baseY + 22, 22, 22);
                        g.drawImage
                                   (cellImage,

                                  // the target x-coordinate
                                 baseX + offsetX,

                                      // the target y-coordinate
                                    baseY + offsetY + 22,

                                      // the anchor
                                    Graphics.TOP | Graphics.LEFT);
                        offsetX = -(KukuCanvas.SHAPE_HORZ_END % 8) * 22;
                        offsetY = -(KukuCanvas.SHAPE_HORZ_END / 8) * 22;
                        g.setClip (baseX + 44, baseY + 22, 22, 22);
                        g.drawImage
                                   (cellImage,

                                  // the target x-coordinate
                                 baseX + 44 + offsetX,

                                      // the target y-coordinate
                                    baseY + offsetY + 22,

                                      // the anchor
                                    Graphics.TOP | Graphics.LEFT);
                        offsetX = -(KukuCanvas.SHAPE_HORZ_MIDDLE % 8) * 22;
                        offsetY = -(KukuCanvas.SHAPE_HORZ_MIDDLE / 8) * 22;
                        g.setClip (baseX + 22, baseY + 22, 22, 22);
                        g.drawImage
                                   (cellImage,

                                  // the target x-coordinate
                                 baseX + 22 + offsetX,

                                      // the target y-coordinate
                                    baseY + offsetY + 22,

                                      // the anchor
                                    Graphics.TOP | Graphics.LEFT);
                        break;

                    // Step 11 repeats that left, right, middle layout with the SHAPE_EXPLODE_LEFT,
                    // SHAPE_EXPLODE_RIGHT and SHAPE_EXPLODE_HORZ_MIDDLE frames.
                    case 11 :

                          // draw the animation frame
                        offsetX = -(KukuCanvas.SHAPE_EXPLODE_LEFT % 8) * 22;
                        offsetY = -(KukuCanvas.SHAPE_EXPLODE_LEFT / 8) * 22;
                        g.setClip (baseX, baseY + 22, 22, 22);
                        g.drawImage
                                   (cellImage,

                                  // the target x-coordinate
                                 baseX + offsetX,

                                      // the target y-coordinate
                                    baseY + offsetY + 22,

                                      // the anchor
                                    Graphics.TOP | Graphics.LEFT);
                        offsetX = -(KukuCanvas.SHAPE_EXPLODE_RIGHT % 8) * 22;
                        offsetY = -(KukuCanvas.SHAPE_EXPLODE_RIGHT / 8) * 22;
                        g.setClip (baseX + 44, baseY + 22, 22, 22);
                        g.drawImage
                                   (cellImage,

                                  // the target x-coordinate
                                 baseX + 44 + offsetX,

                                      // the target y-coordinate
                                    baseY + offsetY + 22,

                                      // the anchor
                                    Graphics.TOP | Graphics.LEFT);
                        offsetX = -(KukuCanvas.SHAPE_EXPLODE_HORZ_MIDDLE % 8) * 22;
                        offsetY = -(KukuCanvas.SHAPE_EXPLODE_HORZ_MIDDLE / 8) * 22;
                        g.setClip (baseX + 22, baseY + 22, 22, 22);
                        g.drawImage
                                   (cellImage,

                                  // the target x-coordinate
                                 baseX + 22 + offsetX,

                                      // the target y-coordinate
                                    baseY + offsetY + 22,

                                      // the anchor
                                    Graphics.TOP | Graphics.LEFT);
                        break;

                    // Steps 12 to 19 step the row through SHAPE_FADE_2 (step 12) and SHAPE_FADE_3
                    // (steps 13 and 14). They then alternate SHAPE_FADE_4 at steps 15, 17 and 19
                    // with the points image at steps 16 and 18.
                    case 12 :

                          // draw the animation frame
                        offsetX = -(KukuCanvas.SHAPE_FADE_2 % 8) * 22;
                        offsetY = -(KukuCanvas.SHAPE_FADE_2 / 8) * 22;
                        for (int gridX = 0; gridX < 3; gridX++)
                            {
                              g.setClip (baseX + gridX * 22, baseY + 22,
                                         22, 22);
                              g.drawImage
                                         (cellImage,

                                      // the target x-coordinate
                                     baseX + gridX * 22 + offsetX,

                                          // the target y-coordinate
                                        baseY + offsetY + 22,

                                          // the anchor
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        break;

                    case 13 : case 14 :

                          // draw the animation frame
                        offsetX = -(KukuCanvas.SHAPE_FADE_3 % 8) * 22;
                        offsetY = -(KukuCanvas.SHAPE_FADE_3 / 8) * 22;
                        for (int gridX = 0; gridX < 3; gridX++)
                            {
                              g.setClip (baseX + gridX * 22, baseY + 22,
                                         22, 22);
                              g.drawImage
                                         (cellImage,

                                      // the target x-coordinate
                                     baseX + gridX * 22 + offsetX,

                                          // the target y-coordinate
                                        baseY + offsetY + 22,

                                          // the anchor
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        break;

                    case 15 : case 17 : case 19 :

                          // draw the animation frame
                        offsetX = -(KukuCanvas.SHAPE_FADE_4 % 8) * 22;
                        offsetY = -(KukuCanvas.SHAPE_FADE_4 / 8) * 22;
                        for (int gridX = 0; gridX < 3; gridX++)
                            {
                              g.setClip (baseX + gridX * 22, baseY + 22,
                                         22, 22);
                              g.drawImage
                                         (cellImage,

                                      // the target x-coordinate
                                     baseX + gridX * 22 + offsetX,

                                          // the target y-coordinate
                                        baseY + offsetY + 22,

                                          // the anchor
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        break;

                    // markedCellImage is drawn at the slot origin with no frame offset, so its
                    // top-left 22x22 area is what shows. The label "30" is drawn 6 pixels in and 7
                    // down while the slot clip is still set, so any of it that reaches outside the
                    // slot is cut off.
                    case 16 : case 18 :

                          // draw the animation frame
                        for (int gridX = 0; gridX < 3; gridX++)
                            {
                              g.setClip (baseX + gridX * 22, baseY + 22,
                                         22, 22);
                              g.drawImage
                                         (markedCellImage,

                                      // the target x-coordinate
                                     baseX + gridX * 22,

                                          // the target y-coordinate
                                        baseY + 22,

                                          // the anchor
                                        Graphics.TOP | Graphics.LEFT);
                              TextRenderer.drawText

                                               // the text
                                             ("30",

                                              // the character image
                                              MainMIDlet.fontImage,

                                              // the target graphics object
                                              g,

                                              // starting x coordinate
                                              baseX + 6 + gridX * 22,

                                              // starting y coordinate
                                              baseY + 7 + 22,

                                              4, 5, 14, false);
                            }
                        break;
                  }

                  // set the next animation step
                if (++animationStep > 22)
                    animationStep = 1;
                break;

            // Page 2 draws a full 3x3 grid from two nine-entry tables chosen per step: offsets
            // holds each cell's sprite frame and images holds the sheet the frame is cut from.
            // Both are in row-major order, so cell index i sits in column i % 3 and row i / 3.
            // Index 4 is the centre and indices 1, 3, 5 and 7 form the plus around it; the four
            // corners stay plain SHAPE_FADE_4 cells for the whole 14-step cycle.
            case 2:

                  // sprite frame and image of each cell in the 3x3 grid
                int [] offsets = null;
                // Both tables are declared in this case but stay in scope for the rest of the
                // switch block, so pages 3 and 4 reuse them; each page assigns them again before
                // use.
                Image [] images = null;

                  // clear the area
                g.setColor (0x0099FF);
                g.fillRect (baseX, baseY, 66, 66);

                  // draw the animation frame
                switch (animationStep)
                  {
                    // Steps 1 to 4 show the plus cells in their normal frame. The centre comes
                    // from bonusCellImage, the left and bottom arms come from selectedCellImage,
                    // and the top and right arms are plain cells.
                    case 1 : case 2 : case 3 : case 4 :
                      offsets = new int []
                                          { KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_4,
                                            KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY,
                                            KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_4 };
                      images = new Image []
                                     { cellImage, cellImage, cellImage,
                                       selectedCellImage, bonusCellImage,
                                       cellImage, cellImage,
                                       selectedCellImage, cellImage };
                      break;

                    // Step 5 changes only the centre, to SHAPE_FADE_1, one step before the rest of
                    // the plus changes.
                    case 5:
                      offsets = new int []
                                          { KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_4,
                                            KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_1, KukuCanvas.SHAPE_EMPTY,
                                            KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_4 };
                      images = new Image []
                                     { cellImage, cellImage, cellImage,
                                       selectedCellImage, bonusCellImage,
                                       cellImage, cellImage,
                                       selectedCellImage, cellImage };
                      break;

                    // Step 6 redraws all five plus cells from bonusCellImage with joining frames:
                    // SHAPE_VERT_START above and SHAPE_VERT_END below, SHAPE_HORZ_START on the
                    // left and SHAPE_HORZ_END on the right, and SHAPE_CROSS in the centre. Step 7
                    // swaps these for the matching SHAPE_EXPLODE frames, and steps 8 and 9 move
                    // all five to SHAPE_FADE_1 and then SHAPE_FADE_2.
                    case 6:
                      offsets = new int []
                                          { KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_VERT_START, KukuCanvas.SHAPE_FADE_4,
                                            KukuCanvas.SHAPE_HORZ_START, KukuCanvas.SHAPE_CROSS, KukuCanvas.SHAPE_HORZ_END,
                                            KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_VERT_END, KukuCanvas.SHAPE_FADE_4 };
                      images = new Image []
                                     { cellImage, bonusCellImage, cellImage,
                                       bonusCellImage, bonusCellImage,
                                       bonusCellImage, cellImage,
                                       bonusCellImage, cellImage };
                      break;

                    case 7:
                      offsets = new int []
                                          { KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_EXPLODE_UP, KukuCanvas.SHAPE_FADE_4,
                                            KukuCanvas.SHAPE_EXPLODE_LEFT, KukuCanvas.SHAPE_EXPLODE_CENTER, KukuCanvas.SHAPE_EXPLODE_RIGHT,
                                            KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_EXPLODE_DOWN, KukuCanvas.SHAPE_FADE_4 };
                      images = new Image []
                                     { cellImage, bonusCellImage, cellImage,
                                       bonusCellImage, bonusCellImage,
                                       bonusCellImage, cellImage,
                                       bonusCellImage, cellImage };
                      break;

                    case 8:
                      offsets = new int []
                                          { KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_FADE_1, KukuCanvas.SHAPE_FADE_4,
                                            KukuCanvas.SHAPE_FADE_1, KukuCanvas.SHAPE_FADE_1, KukuCanvas.SHAPE_FADE_1,
                                            KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_FADE_1, KukuCanvas.SHAPE_FADE_4 };
                      images = new Image []
                                     { cellImage, bonusCellImage, cellImage,
                                       bonusCellImage, bonusCellImage,
                                       bonusCellImage, cellImage,
                                       bonusCellImage, cellImage };
                      break;

                    case 9:
                      offsets = new int []
                                          { KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_FADE_2, KukuCanvas.SHAPE_FADE_4,
                                            KukuCanvas.SHAPE_FADE_2, KukuCanvas.SHAPE_FADE_2, KukuCanvas.SHAPE_FADE_2,
                                            KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_FADE_2, KukuCanvas.SHAPE_FADE_4 };
                      images = new Image []
                                     { cellImage, bonusCellImage, cellImage,
                                       bonusCellImage, bonusCellImage,
                                       bonusCellImage, cellImage,
                                       bonusCellImage, cellImage };
                      break;

                    // Steps 10, 12 and 14 hold the plus on SHAPE_FADE_4. They alternate with steps
                    // 11 and 13, in which the plus cells show the points image.
                    case 10 : case 12 : case 14 :
                      offsets = new int []
                                          { KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_FADE_4,
                                            KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_FADE_4,
                                            KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_FADE_4 };
                      images = new Image []
                                     { cellImage, bonusCellImage, cellImage,
                                       bonusCellImage, bonusCellImage,
                                       bonusCellImage, cellImage,
                                       bonusCellImage, cellImage };
                      break;

                    case 11 : case 13:
                      // The plus entries are 0 here. Frame 0 means column 0, row 0, so
                      // markedCellImage is drawn unshifted at the slot origin, the same placement
                      // page 1 uses for it.
                      offsets = new int []
                                          { KukuCanvas.SHAPE_FADE_4, 0, KukuCanvas.SHAPE_FADE_4,
                                            0, 0, 0,
                                            KukuCanvas.SHAPE_FADE_4, 0, KukuCanvas.SHAPE_FADE_4 };
                      images = new Image []
                                     { cellImage, markedCellImage, cellImage,
                                       markedCellImage, markedCellImage,
                                       markedCellImage, cellImage,
                                       markedCellImage, cellImage };
                      break;
                  }

                  // draw the cells of the grid
                for (int cellIndex = 0; cellIndex < offsets.length;
                     cellIndex++)
                    {
                      // The clip and the sheet position share the cell's column and row. For cell
                      // 5 (column 2, row 1) with a frame number of 10, the clip is at (baseX + 44,
                      // baseY + 22) and the sheet at (baseX + (2 - 2) * 22, baseY + (1 - 1) * 22).
                      // That is exactly (baseX, baseY), which puts frame 10, stored at (44, 22) on
                      // the sheet, into that slot.
                      g.setClip (baseX + (cellIndex % 3) * 22,
                                 baseY + (cellIndex / 3) * 22, 22, 22);
                      g.drawImage
                                 (images [cellIndex],

                                // the target x-coordinate
                               baseX + ((cellIndex % 3) -
                                        offsets [cellIndex] % 8) * 22,

                                    // the target y-coordinate
                                  baseY + ((cellIndex / 3) -
                                           offsets [cellIndex] / 8) * 22,

                                    // the anchor
                                  Graphics.TOP | Graphics.LEFT);
                      // Points cells get the "30" label. Other cells get eyes only while they show
                      // the SHAPE_EMPTY frame, so faded, joined and exploding frames are drawn
                      // without eyes.
                      if (images [cellIndex] == markedCellImage)
                          TextRenderer.drawText

                                               // the text
                                       ("30",

                                              // the character image
                                  MainMIDlet.fontImage,

                                              // the target graphics object
                                  g,

                                              // starting x coordinate
                                  baseX + 6 + 22 * (cellIndex % 3),

                                              // starting y coordinate
                                  baseY + 7 + 22 * (cellIndex / 3),

                                  4, 5, 14, false);
                        else
                            if (offsets [cellIndex] == KukuCanvas.SHAPE_EMPTY)
                                {
                                  // On bonusCellImage cells the eyes come from the third 22-pixel
                                  // column of eyesImage (x shifted by 44) instead of the first.
                                  // Both variants are cut by the slot clip set at the top of the
                                  // loop.
                                  if (images [cellIndex] == bonusCellImage)
                                    g.drawImage
                                               (KukuCanvas.eyesImage,

                                              // the target x-coordinate
                                             baseX + 22 * (cellIndex % 3) -
                                             44,

                                                  // the target y-coordinate
                                                baseY + 7 + 22 *
                                                (cellIndex / 3),

                                                  // the anchor
                                                Graphics.TOP | Graphics.LEFT);
                                  else
                                      g.drawImage
                                                 (KukuCanvas.eyesImage,

                                                // the target x-coordinate
                                               baseX + 22 * (cellIndex % 3) - 0,

                                                    // the target y-coordinate
                                                  baseY + 7 + 22 *
                                                  (cellIndex / 3),

                                                    // the anchor
                                                  Graphics.TOP | Graphics.LEFT);
                                }
                    }

                  // set the next animation step
                if (++animationStep > 14)
                    animationStep = 1;
                break;

            // Page 3 shows a single row of three cells at y = baseY + 22 and never clears its area
            // as a whole, so a red or white background painted in one step stays until a later
            // step paints over it. Every cell keeps the normal-cell offsets from before the
            // switch, so only the sheet changes. The middle cell cycles through selectedCellImage,
            // blockedCellImage and cellImage in steps 1 to 6, then stays on blockedCellImage from
            // step 7 to 15.
            case 3 :

                  // initialise the image array
                images = null;

                  // draw the animation frame
                switch (animationStep)
                  {
                    // Step 1 turns the middle slot fully blue again, removing the red border left
                    // there by steps 7 to 15 of the previous cycle. It then paints the left slot
                    // red, and that red stays through step 6 because no step in between clears it.
                    case 1:

                          // highlight the left cell
                        g.setColor (0x0099FF);
                        g.fillRect (baseX + 22, baseY + 22, 22, 22);
                        g.setColor (0xFF0000);
                        g.fillRect (baseX, baseY + 22, 22, 22);
                        images = new Image []
                                       { cellImage, selectedCellImage,
                                         cellImage }; break;

                    case 2 : images = new Image []
                                          { cellImage, blockedCellImage,
                                            cellImage }; break;

                    case 3 : images = new Image []
                                          { cellImage, selectedCellImage,
                                            cellImage }; break;

                    case 4 : images = new Image []
                                          { cellImage, cellImage,
                                            cellImage }; break;

                    case 5:
                        images = new Image []
                                       { cellImage, selectedCellImage,
                                         cellImage }; break;

                    case 6 : images = new Image []
                                          { cellImage, blockedCellImage,
                                            cellImage }; break;

                    // The left slot is blued first because nothing else on this page removes its
                    // red; only then is the middle slot painted red.
                    case 7 :

                          // move the highlight to the middle cell
                        g.setColor (0x0099FF);
                        g.fillRect (baseX, baseY + 22, 22, 22);
                        g.setColor (0xFF0000);
                        g.fillRect (baseX + 22, baseY + 22, 22, 22);
                        images = new Image []
                                       { cellImage, blockedCellImage,
                                         cellImage }; break;

                    // The inside of the middle slot is filled white, 1 pixel in from each edge, so
                    // a 1-pixel red border remains. The cell sprite is drawn over it in the loop
                    // below, so the white shows only where the sprite does not cover it.
                    case 8 :

                          // mark the middle cell as selected
                        images = new Image []
                                       { cellImage, blockedCellImage,
                                         cellImage };
                        g.setColor (0xFFFFFF);
                        g.fillRect (baseX + 22 + 1, baseY + 22 + 1, 20, 20);
                        break;

                    // Steps 9 to 15 paint the same inner square blue, removing the white while
                    // keeping the 1-pixel red border until step 1 clears the whole slot.
                    case 9 : case 10 : case 11 : case 12:
                    case 13 : case 14 : case 15 :
                      g.setColor (0x0099FF);
                      g.fillRect (baseX + 22 + 1, baseY + 22 + 1, 20, 20);
                      images = new Image []
                                     { cellImage, blockedCellImage,
                                       cellImage };
                      break;
                  }

                  // draw the row of three cells
                for (int cellIndex = 0; cellIndex < images.length;
                     cellIndex++)
                    {
                      // cellIndex runs only from 0 to 2, so cellIndex % 3 is the index itself. All
                      // three cells share the same offsetX and offsetY and get eyes from the first
                      // column of eyesImage on every step.
                      g.setClip (baseX + (cellIndex % 3) * 22, baseY + 22,
                                 22, 22);
                      g.drawImage
                                 (images [cellIndex],

                                // the target x-coordinate
                               baseX + (cellIndex % 3) * 22 + offsetX,

                                    // the target y-coordinate
                                  baseY + 22 + offsetY,

                                    // the anchor
                                  Graphics.TOP | Graphics.LEFT);
                      g.drawImage
                                 (KukuCanvas.eyesImage,

                                // the target x-coordinate
                               baseX + 22 * (cellIndex % 3) - 0,

                                    // the target y-coordinate
                                  baseY + 7 + 22,

                                    // the anchor
                                  Graphics.TOP | Graphics.LEFT);
                    }

                  // set the next animation step
                if (++animationStep > 15)
                    animationStep = 1;
                break;

            // Page 4 shows a 3x3 grid in which cells 1, 4, 5 and 6 come from selectedCellImage,
            // and cell 5 (middle-right) shows the SUPER_COLOR_MARK frame in steps 1 to 4. The red
            // highlight sits on the centre for steps 1 to 3 and on cell 5 from step 4, and at step
            // 5 cell 5 turns white inside. From step 6 those four cells go through SHAPE_FADE_1 to
            // SHAPE_FADE_4 and the points image labelled "10", while the other five cells keep
            // their normal frame.
            case 4 :

                  // initialise the arrays
                images = null;
                offsets = null;

                  // clear the background
                g.setColor (0x0099FF);
                // Unlike page 3, the block is blanked on every step, so each case repaints its
                // highlight rectangle and the grid loop draws the cells on top of it.
                g.fillRect (baseX, baseY, 66, 66);

                  // draw the animation frame
                switch (animationStep)
                  {
                    case 1 : case 2 : case 3 :
                      offsets = new int []
                                {
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY,
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SUPER_COLOR_MARK,
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY
                                };
                      images = new Image []
                               {
                                 cellImage, selectedCellImage, blockedCellImage,
                                 cellImage, selectedCellImage, selectedCellImage,
                                 selectedCellImage, blockedCellImage, cellImage
                               };
                      // The red square is filled after the clear and before the grid loop, so the
                      // sprite of that slot is drawn over it.
                      g.setColor (0xFF0000);
                      g.fillRect (baseX + 22, baseY + 22, 22, 22);
                      break;

                    case 4 :
                      offsets = new int []
                                {
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY,
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SUPER_COLOR_MARK,
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY
                                };
                      images = new Image []
                               {
                                 cellImage, selectedCellImage, blockedCellImage,
                                 cellImage, selectedCellImage, selectedCellImage,
                                 selectedCellImage, blockedCellImage, cellImage
                               };
                      g.setColor (0xFF0000);
                      g.fillRect (baseX + 44, baseY + 22, 22, 22);
                      break;

                    // Step 5 drops the mark frame from cell 5 and fills the cell's inside white
                    // over the red, leaving a 1-pixel red border. At step 6 the white is gone
                    // again, because the clear at the top of this branch blanks the block before
                    // the red is repainted.
                    case 5 :
                      offsets = new int []
                                {
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY,
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY,
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY
                                };
                      images = new Image []
                               {
                                 cellImage, selectedCellImage, blockedCellImage,
                                 cellImage, selectedCellImage, selectedCellImage,
                                 selectedCellImage, blockedCellImage, cellImage
                               };
                      g.setColor (0xFF0000);
                      g.fillRect (baseX + 44, baseY + 22, 22, 22);
                      g.setColor (0xFFFFFF);
                      g.fillRect (baseX + 44 + 1, baseY + 22 + 1, 20, 20);
                      break;

                    case 6 :
                      offsets = new int []
                                {
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_1, KukuCanvas.SHAPE_EMPTY,
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_1, KukuCanvas.SHAPE_FADE_1,
                                  KukuCanvas.SHAPE_FADE_1, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY
                                };
                      images = new Image []
                               {
                                 cellImage, selectedCellImage, blockedCellImage,
                                 cellImage, selectedCellImage, selectedCellImage,
                                 selectedCellImage, blockedCellImage, cellImage
                               };
                      g.setColor (0xFF0000);
                      g.fillRect (baseX + 44, baseY + 22, 22, 22);
                      break;

                    case 7 :
                      offsets = new int []
                                {
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_2, KukuCanvas.SHAPE_EMPTY,
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_2, KukuCanvas.SHAPE_FADE_2,
                                  KukuCanvas.SHAPE_FADE_2, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY
                                };
                      images = new Image []
                               {
                                 cellImage, selectedCellImage, blockedCellImage,
                                 cellImage, selectedCellImage, selectedCellImage,
                                 selectedCellImage, blockedCellImage, cellImage
                               };
                      g.setColor (0xFF0000);
                      g.fillRect (baseX + 44, baseY + 22, 22, 22);
                      break;

                    case 8 :
                      offsets = new int []
                                {
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_3, KukuCanvas.SHAPE_EMPTY,
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_3, KukuCanvas.SHAPE_FADE_3,
                                  KukuCanvas.SHAPE_FADE_3, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY
                                };
                      images = new Image []
                               {
                                 cellImage, selectedCellImage, blockedCellImage,
                                 cellImage, selectedCellImage, selectedCellImage,
                                 selectedCellImage, blockedCellImage, cellImage
                               };
                      g.setColor (0xFF0000);
                      g.fillRect (baseX + 44, baseY + 22, 22, 22);
                      break;

                    // Steps 9 to 15 hold SHAPE_FADE_4, except steps 10 and 12, which show the
                    // points image; the four cells therefore switch between the two twice before
                    // the cycle restarts.
                    case 9 : case 11 : case 13 : case 14 : case 15:
                      offsets = new int []
                                {
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_EMPTY,
                                  KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_FADE_4,
                                  KukuCanvas.SHAPE_FADE_4, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY
                                };
                      images = new Image []
                               {
                                 cellImage, selectedCellImage, blockedCellImage,
                                 cellImage, selectedCellImage, selectedCellImage,
                                 selectedCellImage, blockedCellImage, cellImage
                               };
                      g.setColor (0xFF0000);
                      g.fillRect (baseX + 44, baseY + 22, 22, 22);
                      break;

                    case 10 : case 12:
                      // The points cells get frame 0, so markedCellImage is drawn unshifted at
                      // each slot origin, as on page 2.
                      offsets = new int []
                                {
                                  KukuCanvas.SHAPE_EMPTY, 0, KukuCanvas.SHAPE_EMPTY,
                                  KukuCanvas.SHAPE_EMPTY, 0, 0,
                                  0, KukuCanvas.SHAPE_EMPTY, KukuCanvas.SHAPE_EMPTY
                                };
                      images = new Image []
                               {
                                 cellImage, markedCellImage, blockedCellImage,
                                 cellImage, markedCellImage, markedCellImage,
                                 markedCellImage, blockedCellImage, cellImage
                               };
                      g.setColor (0xFF0000);
                      g.fillRect (baseX + 44, baseY + 22, 22, 22);
                      break;

                }

                  // draw the cells of the grid
                for (int cellIndex = 0; cellIndex < images.length; cellIndex++)
                    {
                      // Cells are placed exactly as on page 2, but the overlay rules differ: the
                      // points label reads "10", and eyes, always from the first column of
                      // eyesImage, go on cells showing either SHAPE_EMPTY or SUPER_COLOR_MARK.
                      g.setClip (baseX + (cellIndex % 3) * 22,
                                 baseY + (cellIndex / 3) * 22, 22, 22);
                      g.drawImage
                                 (images [cellIndex],

                                // the target x-coordinate
                               baseX + ((cellIndex % 3) -
                                        offsets [cellIndex] % 8) * 22,

                                    // the target y-coordinate
                                  baseY + ((cellIndex / 3) -
                                           offsets [cellIndex] / 8) * 22,

                                    // the anchor
                                  Graphics.TOP | Graphics.LEFT);
                      if (images [cellIndex] == markedCellImage)
                          TextRenderer.drawText

                                               // the text
                                       ("10",

                                              // the character image
                                  MainMIDlet.fontImage,

                                              // the target graphics object
                                  g,

                                              // starting x coordinate
                                  baseX + 6 + 22 * (cellIndex % 3),

                                              // starting y coordinate
                                  baseY + 7 + 22 * (cellIndex / 3),

                                  4, 5, 14, false);
                        else
                            if (offsets [cellIndex] == KukuCanvas.SHAPE_EMPTY ||
                                offsets [cellIndex] == KukuCanvas.SUPER_COLOR_MARK)
                                g.drawImage
                                           (KukuCanvas.eyesImage,

                                          // the target x-coordinate
                                          baseX + 22 * (cellIndex % 3) - 0,

                                              // the target y-coordinate
                                            baseY + 7 + 22 *
                                            (cellIndex / 3),

                                              // the anchor
                                            Graphics.TOP | Graphics.LEFT);
                    }

                  // set the next animation step
                if (++animationStep > 15)
                    animationStep = 1;
                break;

            // Page 5 draws only a 10-pixel-high bar at y 50 spanning x 20 to width - 20. The full
            // red length is drawn first, then a green part that shrinks by 10 pixels per step over
            // six steps. On a 128-pixel-wide screen the bar is 88 pixels long and the green part
            // goes 78, 68, 58, 48, 38, 28 before resetting. The red fill covers the previous green
            // each step, so no separate clear is needed.
            case 5:

                  // draw the next timebar
                g.setColor (0xFF0000);
                g.fillRect (20, baseY, getWidth () - 40, 10);
                g.setColor (0x00FF00);
                // On a screen 100 pixels wide or less, the green width reaches zero or below in
                // the later steps, and fillRect draws nothing for such a width, so only red shows
                // for those steps.
                g.fillRect (20, baseY, getWidth () - 40 -
                            animationStep * 10, 10);

                  // set the next animation step
                if (++animationStep > 6)
                    animationStep = 1;
                break;
          }

          // set the next frame time
        lastFrameTime = System.currentTimeMillis ();
      }

      // end of paint method


    /**************************************************************************
     * per-frame update step; only reads the clock
     **************************************************************************/

    private void tick ()
    {
        // The clock value is discarded. All timing is done in paint, which compares the time with
        // lastFrameTime itself, so the run loop keeps no per-frame state of its own.
        System.currentTimeMillis ();
      }

      // end of tick method


    /**************************************************************************
     * run method provides an animation thread
     **************************************************************************/

    public void run ()
    {


          // loop until quit flag
        while (running)
          {

              // advance the animation
            tick ();

              // update the screen
            if (running)
              {
                // repaint queues a paint and serviceRepaints blocks until it has been serviced, so
                // each pass of the loop yields at most one paint call. Because the loop never
                // sleeps, it repaints continuously, and paint's 200 ms check alone decides when
                // the animation moves on.
                repaint ();
                serviceRepaints ();
              }

              // yield for timeslicing
            try
              {
                // yield lets other threads run between passes. The empty catch keeps the loop
                // going whatever is thrown here. Nothing in this class sets running to false, so
                // the loop ends only when other code clears the public flag.
                Thread.yield ();
              }
             catch (Exception error) { }
          }
      }

      // end of run method


    /**************************************************************************
     * keypress event handler
     * @param keyCode the code of the pressed key
     **************************************************************************/

    protected void keyPressed (int keyCode)
    {

          // show the previous help screen
        if (getGameAction (keyCode) == Canvas.LEFT || keyCode == '4' ||
            keyCode == FullCanvas.KEY_SOFTKEY1)
            if (currentPage <= 1)
                midlet.closeHelpScreen ();
              else
                  showPage (currentPage - 1);
          else

              // show the next help screen
            if (getGameAction (keyCode) == Canvas.RIGHT || keyCode == '6' ||
                keyCode == FullCanvas.KEY_SOFTKEY2)
                if (currentPage >= 6)
                    midlet.closeHelpScreen ();
                  else
                      showPage (currentPage + 1);
      }

      // end of keyPressed method


    /**************************************************************************
     * show notify method notifies the canvas of screen activation
     **************************************************************************/

    protected void showNotify ()
    {

          // set the show flag true
        shown = true;
      }

      // end of showNotify method


    /**************************************************************************
     * loadImages method loads the required images
     **************************************************************************/

    private void loadImages ()
    {

          // put images in place
        cellImage = KukuCanvas.itemImages [0];
        // The images are copied by reference from KukuCanvas at construction, so
        // KukuCanvas.itemImages entries 0, 1, 2 and 6 and pointsImage must already be set. Later
        // changes to those fields are not seen here.
        selectedCellImage = KukuCanvas.itemImages [1];
        blockedCellImage = KukuCanvas.itemImages [2];
        bonusCellImage = KukuCanvas.itemImages [6];
        markedCellImage = KukuCanvas.pointsImage;

          // load the arrow image
        try
          {
            // The arrow is read from the JAR resource path; an IOException is swallowed by the
            // catch, which leaves arrowImage null.
            arrowImage = Image.createImage ("/jalraLin/downArrow.png");
          }
         catch (IOException e) { }

      }

      // end of loadImages method

  }

      // end of HelpCanvas class
