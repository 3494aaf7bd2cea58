/*
 * Checks that Image elements built from a template load their pictures from a file, a variable or
 * an expression, blend with sibling images inside a layered group, cut themselves with a Mask,
 * carry a scratch-off Paint layer, and end their worker threads. Each test writes solid-colour
 * PNGs with png, builds the template with load, then reads pixels from shot and fields of the
 * named BrushView. The stroke helper drags a horizontal line with touch events and then waits long
 * enough for the painter thread to publish the cleared share.
 */
package app.particles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Image (BrushView), Mask and scratch-off Paint in a template. */
public class ImageTest extends TemplateTestBase {

    @Test
    public void imageLoadsItsSourcesBlendsAndReportsLayout() throws Exception {
        // The 4 x 4 source images are drawn stretched over 40 x 40 boxes, so any pixel inside a
        // box shows the source colour.
        png("red.png", Color.RED, 4, 4);
        png("blue.png", Color.BLUE, 4, 4);
        png("green.png", Color.GREEN, 4, 4);
        // The variable is set before load, so @pic already resolves to blue.png when the template
        // is built.
        host.setVariable("pic", "blue.png");
        load("<Image name=\"plain\" src=\"red.png\" x=\"0\" y=\"0\" w=\"40\" h=\"40\" viewlistener=\"1\"/>"
                + "<Image name=\"at\" src=\"@pic\" x=\"50\" y=\"0\" w=\"40\" h=\"40\"/>"
                + "<Image name=\"exp\" srcExp=\"'green.png'\" x=\"100\" y=\"0\" w=\"40\" h=\"40\"/>"
                + "<Group layered=\"1\" w=\"360\" h=\"640\"><Image src=\"red.png\" x=\"0\" y=\"50\" w=\"40\" h=\"40\"/>"
                + "<Image name=\"blend\" src=\"blue.png\" xfermode=\"src_atop\" x=\"20\" y=\"50\" w=\"40\" h=\"40\"/></Group>");
        // Each probe sits inside one image's box: plain covers x 0..40, at covers 50..90 and exp
        // covers 100..140.
        Bitmap s = shot();
        assertEquals(Color.RED, s.getPixel(20, 20));
        assertEquals(Color.BLUE, s.getPixel(70, 20));
        assertEquals(Color.GREEN, s.getPixel(120, 20));
        // src_atop keeps the blue image only where the red sibling lies under it
        assertEquals(Color.BLUE, s.getPixel(30, 70));
        // Point (10,70) lies only under the red image (x 0..40), because the blended image starts
        // at x 20.
        assertEquals(Color.RED, s.getPixel(10, 70));
        // Point (50,70) is inside the blue image (x 20..60) but past the red one, so src_atop
        // leaves it fully transparent.
        assertEquals(0, s.getPixel(50, 70));
        // Only plain sets viewlistener, so exactly one onGlobalLayout update is expected after the
        // first layout.
        assertEquals(1, events.stream().filter(e -> e.startsWith("onViewUpdate") && e.contains("name=plain")
                && e.contains("type=onGlobalLayout")).count());

        BrushView plain = named("plain"), at = named("at");
        // The new source is decoded off the main thread. settle lets that work and its posted
        // result run, and waitFor then polls until decodedBitmap is set.
        plain.setSource("green.png"); // decoded on the view's own thread
        settle(50);
        waitFor(() -> plain.decodedBitmap != null);
        Bitmap hand = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        hand.eraseColor(Color.YELLOW);
        // A 2 x 2 yellow bitmap handed in through the SDK replaces the at image and is stretched
        // over its 40 px box.
        controller.getSdk().setViewBitmap(at, "hand", hand);
        s = shot();
        assertEquals(Color.GREEN, s.getPixel(20, 20));
        assertEquals(Color.YELLOW, s.getPixel(70, 20));
        // A later layout pass must not report again: the onViewUpdate count stays at one.
        root.requestLayout();
        idle();
        assertEquals(1, events.stream().filter(e -> e.startsWith("onViewUpdate")).count());
    }

    @Test
    public void maskCutsTheImageItDraws() throws Exception {
        // The red image is 40 x 20, the same as the Image box at scale 1, so mask and image
        // coordinates match.
        png("red.png", Color.RED, 40, 20);
        png("m.png", Color.BLACK, 4, 4);
        // The opaque black mask covers only the left 10 px, and dst_out removes the image wherever
        // the mask is opaque.
        load("<Image name=\"pic\" src=\"red.png\" x=\"0\" y=\"0\" w=\"40\" h=\"20\">"
                + "<Mask src=\"m.png\" xfermode=\"dst_out\" x=\"0\" y=\"0\" w=\"10\" h=\"20\"/></Image>");
        Bitmap s = shot();
        // (5,15) falls inside the masked strip and (15,15) falls just past it.
        assertEquals(0, s.getPixel(5, 15));
        assertEquals(Color.RED, s.getPixel(15, 15));
        // The masked bitmap keeps the image's full 40 px width, with the same strip cut out.
        Bitmap masked = ((BrushView) named("pic")).maskElement.getMaskedBitmap();
        assertEquals(40, masked.getWidth());
        assertEquals(0, masked.getPixel(5, 15));
        assertEquals(Color.RED, masked.getPixel(30, 5));
    }

    @Test
    public void scratchStrokesClearTheLayerUntilItGoes() throws Exception {
        png("red.png", Color.RED, 40, 40);
        // The Paint shares the name card and is stroked 10 px wide. When the cleared share reaches
        // clear_percent 50, the layer is done.
        load("<Image name=\"card\" src=\"red.png\" x=\"0\" y=\"0\" w=\"40\" h=\"40\">"
                + "<Paint name=\"card\" weight=\"10\" clear_percent=\"50\" xfermode=\"clear\"/></Image>");
        List<String> wipes = new ArrayList<>();
        // card.wipe receives the cleared share as a whole-number string each time it is counted.
        host.addVariableListener("card.wipe", (n, v) -> wipes.add(v));
        BrushView card = named("card");
        // One stroke along y 5 clears a band about 10 rows high out of 40, roughly a quarter,
        // which is why the first share must lie between 10 and 50.
        stroke(0, 5, 40, 5);
        assertEquals(0, shot().getPixel(20, 5));
        assertEquals(Color.RED, shot().getPixel(20, 30));
        // The share is counted on the painter's thread, so it arrives some time after the release.
        waitFor(() -> wipes.size() == 1);
        assertEquals(1, wipes.size());
        int first = Integer.parseInt(wipes.get(0));
        assertTrue(first > 10 && first < 50);
        // Two more bands at y 15 and 25 bring the cleared share to about three quarters. That is
        // past 50, so a share of at least 50 is reported and then 100.
        stroke(0, 15, 40, 15);
        stroke(0, 25, 40, 25);
        waitFor(() -> wipes.contains("100"));
        assertEquals("100", wipes.get(wipes.size() - 1));
        assertTrue(Integer.parseInt(wipes.get(wipes.size() - 2)) >= 50);
        // After 100 is reported, the next frame finds the view GONE and its brushStroke painter
        // dropped.
        shot();
        assertEquals(View.GONE, card.getVisibility());
        assertNull(card.brushStroke);
    }

    @Test
    public void aColouredScratchLayerShowsItsColourAndItsPainterEndsItsThread() throws Exception {
        png("red.png", Color.RED, 40, 40);
        // A coloured scratch layer with no clear_percent covers the red image in blue.
        load("<Image name=\"card\" src=\"red.png\" x=\"0\" y=\"0\" w=\"40\" h=\"40\">"
                + "<Paint name=\"card\" weight=\"10\" color=\"#0000ff\" xfermode=\"clear\"/></Image>");
        // The painter is taken before the first frame, so it can still be recycled by hand
        // afterwards.
        BrushPainter painter = ((BrushView) named("card")).brushStroke;
        assertEquals(Color.BLUE, shot().getPixel(20, 20));
        painter.recycle();
        // The handler thread is expected to be dead as soon as recycle returns.
        assertFalse(painter.handlerThread.isAlive());
    }

    @Test
    public void aBlendOverAnEmptySiblingDrawsAndTheDecodeThreadEndsWithTheView() throws Exception {
        png("blue.png", Color.BLUE, 4, 4);
        // The first Image has no src, so the src_over blend is drawn over an empty sibling.
        load("<Group layered=\"1\" w=\"360\" h=\"640\"><Image x=\"0\" y=\"0\" w=\"40\" h=\"40\"/>"
                + "<Image name=\"blend\" src=\"blue.png\" xfermode=\"src_over\" x=\"0\" y=\"0\" w=\"40\" h=\"40\"/></Group>");
        assertEquals(Color.BLUE, shot().getPixel(20, 20));
        BrushView blend = named("blend");
        // Setting a source starts the decode thread, which is captured before the view goes away.
        blend.setSource("blue.png");
        HandlerThread decoder = blend.decodeThread;
        ((ViewGroup) root.getParent()).removeView(root);
        // The thread gets up to 2 s to end once the root view is taken out of its frame.
        decoder.join(2000);
        assertFalse(decoder.isAlive());
    }

    /**
     * Drags from (x0,y) to (x1,y1) and ends with the release and its counting done.
     */
    void stroke(float x0, float y, float x1, float y1) throws Exception {
        // This advances only the main looper's clock, so two strokes in a row are not read as a
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // not a double tap
        touch(MotionEvent.ACTION_DOWN, x0, y);
        // Four evenly spaced moves. For 0 to 40 they land at x 10, 20, 30 and 40.
        for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y + (y1 - y) * i / 4);
        shot(); // a frame shows the stroke before the release
        touch(MotionEvent.ACTION_UP, x1, y1);
        idle();
        settle(60); // the cleared share is counted on the painter's thread, 50 ms after the release
    }
}
