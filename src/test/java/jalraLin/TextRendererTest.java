package jalraLin;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.util.TextRenderer;

public class TextRendererTest {
    /** Keeps each clip's x, and where the font image was drawn relative to that clip. */
    private static class Recorder extends Graphics {
        final List<int[]> draws = new ArrayList<>();
        private int clipX, clipY;

        public void setClip(int x, int y, int width, int height) {
            clipX = x;
            clipY = y;
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            draws.add(new int[] { clipX, x - clipX, y - clipY });
        }
    }

    /** The font cell each character of the text is drawn from: 4x5 cells, 14 a row. */
    private static List<Integer> cells(String text) {
        Recorder g = new Recorder();
        TextRenderer.drawText(text, null, g, 10, 20, 4, 5, 14, false);
        List<Integer> cells = new ArrayList<>();
        for (int[] draw : g.draws) {
            cells.add(-draw[1] / 4 + 14 * (-draw[2] / 5));
        }
        return cells;
    }

    @Test
    public void charactersMapToTheirFontCells() {
        assertEquals(List.of(0, 3, 4, 13, 23, 24, 25, 27, 28, 53, 28, 53), cells(" #'0:<>@AZaz"));
        assertEquals(List.of(54, 55, 56, 57, 58, 59, 60, 61, 27), cells("^`¡¨´¿çñ©"));
        assertEquals("unlisted characters are blank", List.of(0, 0), cells("$~"));
    }

    @Test
    public void lettersAdvanceFivePixelsAndAccentsSitAboveTheirLetter() {
        Recorder g = new Recorder();
        TextRenderer.drawText("eéù", null, g, 10, 20, 4, 5, 14, true);
        assertEquals(5, g.draws.size());
        // e, 3 px down under its accent strip
        assertArrayEquals(new int[] { 10, -16, -10 }, g.draws.get(0));
        // é: the acute accent's cell moved into the strip, then the e
        assertArrayEquals(new int[] { 15, -8, -20 }, g.draws.get(1));
        assertArrayEquals(new int[] { 15, -16, -10 }, g.draws.get(2));
        // ù: the grave accent, then the u
        assertArrayEquals(new int[] { 20, -52, -15 }, g.draws.get(3));
        assertArrayEquals(new int[] { 20, -24, -15 }, g.draws.get(4));
    }

    @Test
    public void randomIntStaysWithinItsBoundsAndReachesBoth() {
        boolean[] seen = new boolean[7];
        for (int i = 0; i < 2000; i++) {
            int value = TextRenderer.randomInt(1, 6);
            assertTrue(value >= 1 && value <= 6);
            seen[value] = true;
        }
        assertTrue(seen[1] && seen[6]);
    }
}
