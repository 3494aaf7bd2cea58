/*
 * Covers Frame (LayerView) and Group (VectorGroup) elements. For frames, it checks how their
 * background, an added child view and the clickable state decide what is drawn and which taps are
 * handled, including taps that pass through an Image named jump lying over a frame. For groups, it
 * checks that offsets, alpha, rotation and visibility taken from variables reach their children,
 * and that clip cuts children at the group's box.
 */
package app.particles;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;

/** Frame (LayerView) and Group (VectorGroup) in a template. */
public class FrameGroupTest extends TemplateTestBase {

    /**
     * Sends a down and then an up at one point and time to v, idles the looper, and returns
     * whether the down was handled.
     */
    boolean tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        boolean r = v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return r;
    }

    @Test
    public void frameDrawsItsBackgroundGatesTouchesAndHostsAView() throws Exception {
        png("red.png", Color.RED, 10, 10);
        // A green frame tagged ad, a frame whose bg is an image file, and an Image named jump over
        // f's bottom-right corner (80..100).
        load("<Frame name=\"f\" bg=\"#00ff00\" category=\"ad\" x=\"0\" y=\"0\" w=\"100\" h=\"100\"/>"
                + "<Frame bg=\"red.png\" x=\"100\" y=\"0\" w=\"50\" h=\"50\"/>"
                + "<Image name=\"jump\" src=\"red.png\" x=\"80\" y=\"80\" w=\"20\" h=\"20\"/>");
        LayerView f = named("f");
        int[] clicks = {0};
        View ad = new View(activity);
        ad.setBackgroundColor(Color.BLUE);
        ad.setOnClickListener(v -> clicks[0]++);
        // A blue child 50 wide that fills the frame's height and counts clicks.
        f.addView(ad, new FrameLayout.LayoutParams(50, FrameLayout.LayoutParams.MATCH_PARENT));
        // Lays out again so the new child is measured before the shot.
        root.requestLayout();
        idle();
        Bitmap s = shot();
        assertEquals(View.VISIBLE, f.getVisibility());
        assertEquals(Color.BLUE, s.getPixel(10, 10));
        // The child covers (10,10), and the green background shows to its right at (70,50).
        assertEquals(Color.GREEN, s.getPixel(70, 50));
        // An image background draws at its own 10x10 size: red at (105,5), but transparent at
        // (120,20) in the same 50x50 frame.
        assertEquals(Color.RED, s.getPixel(105, 5));
        assertEquals(0, s.getPixel(120, 20));

        assertTrue(tap(f, 10, 10));
        assertEquals(1, clicks[0]);
        // "false" stops the frame from handling touches, and "toggle" flips it back to true.
        f.setClickableState("false");
        assertFalse(tap(f, 10, 10));
        f.setClickableState("toggle");
        assertTrue(tap(f, 10, 10));
        assertEquals(2, clicks[0]);
        f.setClickableState("true");
        // The child now covers the whole frame, including the area under jump.
        ad.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        root.requestLayout();
        idle();
        assertFalse(tap(f, 90, 90)); // over "jump": passed through to what lies under the frame
        assertTrue(tap(f, 70, 70));
    }

    @Test
    public void jumpPassesThroughAMovedFrame() throws Exception {
        png("red.png", Color.RED, 10, 10);
        load("<Frame name=\"f\" x=\"0\" y=\"100\" w=\"100\" h=\"100\"/>"
                + "<Image name=\"jump\" src=\"red.png\" x=\"80\" y=\"180\" w=\"20\" h=\"20\"/>");
        LayerView f = named("f");
        int[] clicks = {0};
        View ad = new View(activity);
        ad.setOnClickListener(v -> clicks[0]++);
        f.addView(ad, new FrameLayout.LayoutParams(100, 100));
        root.requestLayout();
        idle();
        tap(root, 90, 190); // over "jump"
        // The tap over jump on the root does not reach the frame's child.
        assertEquals(0, clicks[0]);
        tap(root, 70, 170);
        assertEquals(1, clicks[0]);
    }

    @Test
    public void groupPassesItsValuesDownAndClips() throws Exception {
        png("red.png", Color.RED, 10, 10);
        host.setVariable("gx", "30");
        host.setVariable("vis", "1");
        host.setVariable("ga", "255");
        // rot has no value at load; the group has a 50x50 box with clip on.
        load("<Group name=\"grp\" x=\"#gx\" y=\"20\" alpha=\"#ga\" rotation=\"#rot\" visibility=\"#vis\" w=\"50\" h=\"50\" clip=\"1\">"
                + "<Image name=\"pic\" src=\"red.png\" x=\"10\" y=\"5\" w=\"100\" h=\"20\"/></Group>"
                + "<Group y=\"100\"><Group name=\"inner\" x=\"5\"><Text name=\"t\" text=\"'a'\" x=\"1\"/></Group></Group>");
        BrushView pic = named("pic");
        // The group's offsets add to the image's own: 30 + 10 and 20 + 5.
        assertEquals(40, pic.getTranslationX(), 0);
        assertEquals(25, pic.getTranslationY(), 0);
        // Through two groups: x is 5 + 1, and y is 100.
        assertEquals(6, ((View) named("t")).getTranslationX(), 0);
        assertEquals(100, ((View) named("t")).getTranslationY(), 0);
        Bitmap s = shot();
        // Inside both the image (40..140) and the group (30..80).
        assertEquals(Color.RED, s.getPixel(45, 30));
        assertEquals(0, s.getPixel(95, 30)); // clipped to the group's 50 px
        host.setVariable("gx", "0");
        host.setVariable("ga", "51");
        host.setVariable("rot", "90");
        idle();
        assertEquals(10, pic.getTranslationX(), 0);
        // Alpha 51 of 255 is 0.2.
        assertEquals(0.2f, pic.getAlpha(), 0.01);
        // rot 90 passes through to the child's rotation.
        assertEquals(90, pic.getRotation(), 0);
        host.setVariable("vis", "0");
        idle();
        assertEquals(View.INVISIBLE, pic.getVisibility());
        // The group's variable reads "0.0", while the image's reads "0".
        assertEquals("0.0", host.variables.resolve("grp.visibility"));
        assertEquals("0", host.variables.resolve("pic.visibility"));
    }
}
