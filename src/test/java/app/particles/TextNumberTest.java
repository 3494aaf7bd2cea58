/*
 * Checks Text elements showing literal, formatted and expression text, then publishing their
 * measured size as name.text_width and name.text_height and wrapping within a width. Further cases
 * cover a Text with a bad colour, a Text whose size is bound to a variable, and ImageNumber
 * building a number from one PNG per digit. Tests set variables, load the template, change
 * variables, run the looper with idle, and compare widget fields, published variables and counts
 * of coloured pixels in shot.
 */
package app.particles;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

/** Text (TextWidget, TextFormatter, ValueExpression) and ImageNumber (ImageDigitView) in a template. */
public class TextNumberTest extends TemplateTestBase {

    /**
     * Counts pixels exactly equal to color in the half-open rectangle x0..x1 by y0..y1.
     * Anti-aliased glyph edges rarely match exactly, so callers only assert lower bounds.
     */
    static int count(Bitmap s, int color, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (s.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void textShowsPlainFormattedAndExpressionTextAndPublishesItsSize() throws Exception {
        // Both variables exist before load, so the first formatted text already uses 7 and Bo.
        host.setVariable("score", "7");
        host.setVariable("who", "Bo");
        // paras feeds #score as a number and @who as a string into the format, and %% prints one
        // literal percent sign.
        load("<Text name=\"plain\" text=\"'IIII'\" size=\"20\" color=\"#0000ff\" x=\"0\" y=\"0\"/>"
                + "<Text name=\"fmt\" format=\"%d of %s 100%%\" paras=\"#score,@who\" size=\"20\" x=\"0\" y=\"40\"/>"
                + "<Text name=\"exp\" textExp=\"3*#score\" size=\"20\" x=\"0\" y=\"80\"/>"
                + "<Text name=\"wrap\" text=\"@long\" autoLineFeed=\"true\" w=\"60\" size=\"20\" x=\"0\" y=\"120\"/>");
        TextWidget plain = named("plain"), fmt = named("fmt"), exp = named("exp"), wrap = named("wrap");
        assertEquals("7 of Bo 100%", fmt.text);
        assertEquals("21", exp.text);
        // After a variable change, the bound texts recompute once the looper runs: 3 * 8 gives 24.
        host.setVariable("score", "8");
        idle();
        assertEquals("8 of Bo 100%", fmt.text);
        assertEquals("24", exp.text);
        float w = plain.paint.measureText("IIII");
        // text_width is published as the integer part of the measured width of IIII.
        assertEquals((int) w, Float.parseFloat(host.variables.resolve("plain.text_width")), 0);
        float line = Float.parseFloat(host.variables.resolve("plain.text_height"));
        assertTrue(line > 18);
        assertTrue(count(shot(), Color.BLUE, 0, 0, 60, 40) > 20);

        // An empty wrapped text publishes a height of 0.
        host.setVariable("long", "");
        idle();
        assertEquals(0, Float.parseFloat(host.variables.resolve("wrap.text_height")), 0);
        // Twenty-six letters in a 60 px box at size 20 wrap to at least three lines. The published
        // width is then the box width, 60.
        host.setVariable("long", "abcdefghijklmnopqrstuvwxyz");
        idle();
        assertEquals(60, Float.parseFloat(host.variables.resolve("wrap.text_width")), 0);
        assertTrue(Float.parseFloat(host.variables.resolve("wrap.text_height")) >= 3 * line);
        assertTrue(wrap.staticLayout.getLineCount() >= 3);
        // Black pixels in the band of the third line show that the wrapped lines are actually
        // drawn.
        assertTrue(count(shot(), Color.BLACK, 0, 120 + 2 * (int) line, 60, 120 + 3 * (int) line) > 10);
    }

    @Test
    public void aBadColourFailsTheTextAndALaterSizeRemeasuresIt() throws Exception {
        host.setVariable("s", "10");
        // A three-digit colour makes the first Text fail, so it is never registered, while the
        // second Text still loads.
        load("<Text name=\"bad\" text=\"'a'\" color=\"#fff\"/><Text name=\"t\" text=\"'Hi'\" size=\"#s\"/>");
        assertNull(host.namedElements.get("bad"));
        shot();
        TextWidget t = named("t");
        float small = t.getHeightValue();
        // size is bound to #s, so raising it from 10 to 40 remeasures the widget to more than
        // three times its height.
        host.setVariable("s", "40");
        idle();
        assertTrue(t.getHeightValue() > 3 * small);
        // The published text_height follows the remeasured widget height.
        assertEquals(t.getHeightValue(), Float.parseFloat(host.variables.resolve("t.text_height")), 0);
    }

    @Test
    public void imageNumberDrawsItsDigitImages() throws Exception {
        // Writes n_0.png to n_9.png. Digit i is 4 + i px wide and 10 px high, with red channel i *
        // 20. The src n.png selects n_<digit>.png.
        for (int i = 0; i < 10; i++) png("n_" + i + ".png", Color.rgb(i * 20, 0, 255), 4 + i, 10);
        host.setVariable("n", "17");
        load("<ImageNumber name=\"num\" src=\"n.png\" number=\"#n\" x=\"0\" y=\"0\"/>");
        ImageDigitView num = named("num");
        // For 17 the width is 5 for the 1 plus 11 for the 7.
        assertEquals(5 + 11, num.getWidth());
        assertEquals(10, num.getHeight());
        Bitmap s = shot();
        // x 2 falls in the 1 (x 0..5), x 10 falls in the 7 (x 5..16), and x 17 lies past the
        // number, so it is transparent.
        assertEquals(Color.rgb(20, 0, 255), s.getPixel(2, 5));
        assertEquals(Color.rgb(140, 0, 255), s.getPixel(10, 5));
        assertEquals(0, s.getPixel(17, 5));
        host.setVariable("n", "902");
        idle();
        // For 902 the width is 13 + 4 + 6 = 23. x 15 then falls in the 0, which spans x 13..17.
        assertEquals(13 + 4 + 6, num.getWidth());
        assertEquals(Color.rgb(0, 0, 255), shot().getPixel(15, 5));
    }
}
