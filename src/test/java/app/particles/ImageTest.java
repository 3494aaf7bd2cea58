package app.particles;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

/** Image (BrushView), Mask and scratch-off Paint in a template. */
public class ImageTest extends TemplateTestBase {

    @Test
    public void imageLoadsItsSourcesBlendsAndReportsLayout() throws Exception {
        png("red.png", Color.RED, 4, 4);
        png("blue.png", Color.BLUE, 4, 4);
        png("green.png", Color.GREEN, 4, 4);
        host.setVariable("pic", "blue.png");
        load("<Image name=\"plain\" src=\"red.png\" x=\"0\" y=\"0\" w=\"40\" h=\"40\" viewlistener=\"1\"/>"
                + "<Image name=\"at\" src=\"@pic\" x=\"50\" y=\"0\" w=\"40\" h=\"40\"/>"
                + "<Image name=\"exp\" srcExp=\"'green.png'\" x=\"100\" y=\"0\" w=\"40\" h=\"40\"/>"
                + "<Group layered=\"1\" w=\"360\" h=\"640\"><Image src=\"red.png\" x=\"0\" y=\"50\" w=\"40\" h=\"40\"/>"
                + "<Image name=\"blend\" src=\"blue.png\" xfermode=\"src_atop\" x=\"20\" y=\"50\" w=\"40\" h=\"40\"/></Group>");
        Bitmap s = shot();
        assertEquals(Color.RED, s.getPixel(20, 20));
        assertEquals(Color.BLUE, s.getPixel(70, 20));
        assertEquals(Color.GREEN, s.getPixel(120, 20));
        // src_atop keeps the blue image only where the red sibling lies under it
        assertEquals(Color.BLUE, s.getPixel(30, 70));
        assertEquals(Color.RED, s.getPixel(10, 70));
        assertEquals(0, s.getPixel(50, 70));
        assertEquals(1, events.stream().filter(e -> e.startsWith("onViewUpdate") && e.contains("name=plain")
                && e.contains("type=onGlobalLayout")).count());

        BrushView plain = named("plain"), at = named("at");
        plain.setSource("green.png"); // decoded on the view's own thread
        settle(300);
        Bitmap hand = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        hand.eraseColor(Color.YELLOW);
        controller.getSdk().setViewBitmap(at, "hand", hand);
        s = shot();
        assertEquals(Color.GREEN, s.getPixel(20, 20));
        assertEquals(Color.YELLOW, s.getPixel(70, 20));
        root.requestLayout();
        idle();
        assertEquals(1, events.stream().filter(e -> e.startsWith("onViewUpdate")).count());
    }
}
