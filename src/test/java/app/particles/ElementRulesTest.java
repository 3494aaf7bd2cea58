/*
 * Pins down rules the template elements depend on. An element that fails to load drops out without
 * taking its siblings with it, and srcid picks a numbered image. Nested groups combine alpha,
 * offsets and visibility down to deep children, and Button bounds follow the groups they sit in. A
 * slow scratch stroke still erases, particles with a wide radius still run out, wrapped text
 * reports enough height, and a frame becomes draggable when its enableMove variable turns on.
 */
package app.particles;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/** Rules the elements rest on: failed elements, srcid, nested groups, slow strokes, wide particle radii. */
public class ElementRulesTest extends TemplateTestBase {

    @Test
    public void aFailedElementLeavesItsSiblingsAndSrcidPicksTheNumberedImage() throws Exception {
        // Numbered variants of a.png; the pixels below show srcid choosing a_1 for 1 and a_2 for
        // 2.
        png("a_1.png", Color.RED, 4, 4);
        png("a_2.png", Color.BLUE, 4, 4);
        host.setVariable("i", "1");
        // bad has an empty bg and empty has no text, and both must fail without blocking the Image
        // after them.
        load("<Frame name=\"bad\" bg=\"\"/><ImageNumber name=\"nodot\" src=\"n\"/><Text name=\"empty\"/>"
                + "<Image name=\"pick\" src=\"a.png\" srcid=\"#i\" x=\"0\" y=\"0\" w=\"20\" h=\"20\"/>");
        assertNull(host.namedElements.get("bad"));
        assertNull(host.namedElements.get("empty"));
        assertNotNull(host.namedElements.get("pick"));
        BrushView pick = named("pick");
        waitFor(() -> pick.imageSource.getBitmap() != null);
        assertEquals(Color.RED, shot().getPixel(10, 10));
        // Changing i reloads the image, and waitFor covers the new decode.
        host.setVariable("i", "2");
        idle();
        waitFor(() -> pick.imageSource.getBitmap() != null);
        assertEquals(Color.BLUE, shot().getPixel(10, 10));
    }

    @Test
    public void nestedGroupsMultiplyAlphaAndAHiddenParentHidesDeepChildren() throws Exception {
        png("red.png", Color.RED, 4, 4);
        host.setVariable("pv", "1");
        load("<Group name=\"outer\" alpha=\"128\" visibility=\"#pv\" x=\"10\"><Group name=\"inner\" alpha=\"128\" x=\"10\">"
                + "<Image name=\"pic\" src=\"red.png\" w=\"10\" h=\"10\"/></Group></Group>");
        View pic = named("pic");
        // Each alpha is 128/255, about 0.502; nested, 0.502 x 0.502 is about 0.25.
        assertEquals(0.25, pic.getAlpha(), 0.01);
        // The x offsets add up: 10 + 10.
        assertEquals(20, pic.getTranslationX(), 0);
        host.setVariable("pv", "0");
        idle();
        // Hiding the outer group hides the image two levels down, and its visibility variable
        // reads "0".
        assertEquals(View.INVISIBLE, pic.getVisibility());
        assertEquals("0", host.variables.resolve("pic.visibility"));
    }

    @Test
    public void aSlowScratchStillClears() throws Exception {
        png("red.png", Color.RED, 40, 40);
        // A Paint with the clear xfermode erases the image along its 10 px stroke.
        load("<Image name=\"card\" src=\"red.png\" x=\"0\" y=\"0\" w=\"40\" h=\"40\">"
                + "<Paint name=\"card\" weight=\"10\" xfermode=\"clear\"/></Image>");
        touch(MotionEvent.ACTION_DOWN, 0, 20);
        // A slow stroke: each move is only 2 px, from x 0 to 40.
        for (int x = 2; x <= 40; x += 2) touch(MotionEvent.ACTION_MOVE, x, 20);
        // A transparent centre shows that the short steps still cleared.
        assertEquals(0, shot().getPixel(20, 20));
    }

    @Test
    public void particlesWithARadiusWiderThanTheFrameDelayStillRunOut() throws Exception {
        png("dot.png", Color.RED, 4, 4);
        load("");
        // Built directly on the host rather than from a template, then configured by parsing a
        // single Particle tag.
        ParticleView pv = new ParticleView(host);
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader("<Particle w=\"10\" h=\"10\" count=\"3\" move_radius=\"80\" reduce_size=\"5\" src=\"dot.png\"/>"));
        // Moves the parser onto the Particle start tag before loadFromXml reads it.
        p.next();
        pv.loadFromXml(p, "Particle");
        // The moves emit particles with a move_radius of 80 that shrink by 5 from a size of 10.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 100);
        touch(MotionEvent.ACTION_MOVE, 160, 100);
        // Passes only once every particle has run out and the view has left its parent.
        waitFor(() -> pv.particles.isEmpty() && pv.getParent() == null);
        assertTrue(pv.particles.isEmpty());
        assertNull(pv.getParent());
    }

    @Test
    public void wrappedTextIsTallEnoughWhenItsLastCharacterIsTheWidest() throws Exception {
        // 'iW' at size 20 in a 20 px width must wrap, with the wider W coming last.
        load("<Text name=\"t\" text=\"'iW'\" autoLineFeed=\"true\" w=\"20\" size=\"20\"/>");
        TextWidget t = named("t");
        assertTrue(t.staticLayout.getLineCount() > 1);
        // The published height must cover every wrapped line of the layout.
        assertTrue(Float.parseFloat(host.variables.resolve("t.text_height")) >= t.staticLayout.getHeight());
    }

    @Test
    public void buttonBoundsFollowTheirGroup() throws Exception {
        host.setVariable("gx", "0");
        // With gx 0 the button's bounds are x 10..30 and y 5..25.
        load("<Group x=\"#gx\" y=\"5\"><Button name=\"b\" x=\"10\" y=\"0\" w=\"20\" h=\"20\"/></Group>");
        actions.HotspotWidget b = named("b");
        assertTrue(b.containsPoint(15, 10));
        host.setVariable("gx", "100");
        idle();
        assertFalse(b.containsPoint(15, 10));
        // gx 100 shifts the bounds to x 110..130.
        assertTrue(b.containsPoint(115, 10));
    }

    @Test
    public void buttonBoundsFollowAnOuterGroup() throws Exception {
        host.setVariable("gx", "0");
        load("<Group x=\"#gx\"><Group y=\"5\"><Button name=\"b\" x=\"10\" y=\"0\" w=\"20\" h=\"20\"/></Group></Group>");
        actions.HotspotWidget b = named("b");
        host.setVariable("gx", "100");
        idle();
        assertFalse(b.containsPoint(15, 10));
        // A change to the outer group's x reaches a button two groups down.
        assertTrue(b.containsPoint(115, 10));
    }

    @Test
    public void aFrameDragsOnceItsEnableMoveTurnsOn() throws Exception {
        host.setVariable("m", "0");
        // enableMove starts off through m = 0 and is switched on after load.
        load("<Frame name=\"f\" bg=\"#ff0000\" x=\"0\" y=\"0\" w=\"40\" h=\"40\" enableMove=\"#m\"/>");
        View f = named("f");
        host.setVariable("m", "1");
        idle();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 60, 10);
        // A 50 px drag moves the frame by 50.
        assertEquals(50, f.getTranslationX(), 0);
    }
}
