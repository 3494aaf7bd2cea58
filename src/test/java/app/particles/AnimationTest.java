/*
 * Checks that keyframe animations interpolate on the host's loop. One template carries images with
 * position, size, alpha, rotation and source animations, plus a variable animation and an animated
 * group. The host is resumed and the main looper clock is advanced in steps. Values are read at
 * 500 ms and again after the loop wraps past 1000 ms. Later steps cover hide, show and explicit
 * stop and play: a hidden element's own animations reset to their first frame, while a hidden
 * group's animations pause where they are.
 */
package app.particles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import app.scene.SceneNode;

import org.junit.Test;

import java.time.Duration;

/** Keyframe animations on the AnimationLoop, started, stopped and reset by their element. */
public class AnimationTest extends TemplateTestBase {

    /**
     * Moves the main looper's clock forward by ms, running every task that falls due.
     */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A 20x20 red Image at x 0 and the given y, with the animation markup nested inside.
     */
    static String image(String name, String y, String anim) {
        return "<Image name=\"" + name + "\" src=\"red.png\" x=\"0\" y=\"" + y + "\" w=\"20\" h=\"20\">" + anim + "</Image>";
    }

    @Test
    public void keyframesInterpolateLoopAndFollowShowHideAndPlay() throws Exception {
        png("red.png", Color.RED, 4, 4);
        png("blue.png", Color.BLUE, 4, 4);
        load(image("pos", "0", "<PositionAnimation><Position x=\"0\" y=\"0\" time=\"0\"/><Position x=\"100\" y=\"50\" time=\"1000\"/></PositionAnimation>")
                + image("size", "100", "<SizeAnimation><Size w=\"20\" h=\"20\" time=\"0\"/><Size w=\"40\" h=\"10\" time=\"1000\"/></SizeAnimation>")
                + image("alpha", "200", "<AlphaAnimation><Alpha a=\"255\" time=\"0\"/><Alpha a=\"0\" time=\"1000\"/></AlphaAnimation>")
                + image("rot", "300", "<RotationAnimation><Rotation angle=\"0\" time=\"0\"/><Rotation angle=\"90\" time=\"1000\"/></RotationAnimation>"
                        + "<RotationAnimation><RotationX angle=\"0\" time=\"0\"/><RotationX angle=\"40\" time=\"1000\"/></RotationAnimation>"
                        + "<RotationAnimation><RotationY angle=\"0\" time=\"0\"/><RotationY angle=\"-60\" time=\"1000\"/></RotationAnimation>")
                + image("src", "400", "<SourcesAnimation><Source src=\"red.png\" time=\"0\"/><Source src=\"blue.png\" time=\"500\"/><Source src=\"red.png\" time=\"1000\"/></SourcesAnimation>")
                + "<Var name=\"v\"><VariableAnimation><AniFrame value=\"0\" time=\"0\"/><AniFrame value=\"10\" time=\"1000\"/></VariableAnimation></Var>"
                + "<Group name=\"g\" x=\"5\"><PositionAnimation><Position x=\"0\" y=\"0\" time=\"0\"/><Position x=\"0\" y=\"200\" time=\"1000\"/></PositionAnimation>"
                + image("gi", "500", "") + "</Group>");
        // Resuming the host starts the animation clock, and every time below counts from here.
        host.resume();
        View pos = named("pos"), size = named("size"), alpha = named("alpha"), rot = named("rot"), gi = named("gi");
        later(500);
        // Halfway through the move from (0,0) to (100,50) over 1000 ms gives (50,25).
        assertEquals(50, pos.getTranslationX(), 5);
        assertEquals(25, pos.getTranslationY(), 2);
        assertEquals(1, pos.getScaleX(), 0);
        // At half time the width is 30 and the height 15, drawn as scales 30/20 = 1.5 and 15/20 =
        // 0.75 of the laid-out 20, while the layout y of 100 is untouched.
        assertEquals(1.5, size.getScaleX(), 0.1);
        assertEquals(0.75, size.getScaleY(), 0.05);
        assertEquals(100, size.getTranslationY(), 0);
        // 255 down to 0 is about 127 at half time, an alpha near 0.5.
        assertEquals(0.5, alpha.getAlpha(), 0.05);
        // Each rotation animation drives its own axis: 45 of 90, 20 of 40, and -30 of -60.
        assertEquals(45, rot.getRotation(), 3);
        assertEquals(20, rot.getRotationX(), 2);
        assertEquals(-30, rot.getRotationY(), 3);
        // v is halfway from 0 to 10, read back through the variables as a string.
        assertEquals(5, Float.parseFloat(host.variables.resolve("v")), 0.5);
        // The group's own animation adds 100 to the image's y of 500, and the group's x of 5
        // carries to the child.
        assertEquals(600, gi.getTranslationY(), 10);
        assertEquals(5, gi.getTranslationX(), 0);
        BrushView src = named("src"); // decoded on the image's thread; each source shows until its time
        waitFor(() -> src.decodedBitmap != null);
        // By 500 ms the blue source (time 500) is showing, and (10,410) lies inside the image
        // placed at y 400.
        assertEquals(Color.BLUE, shot().getPixel(10, 410));

        later(750); // 1250 ms: the loop restarted on the first tick past 1000 ms, about 200 ms ago
        // About 200 ms into the second cycle: 100 x 200/1000 = 20, and v is about 10 x 0.2 = 2.
        assertEquals(20, pos.getTranslationX(), 8);
        assertEquals(2, Float.parseFloat(host.variables.resolve("v")), 0.8);

        ((SceneNode) pos).hide(); // the frame's animations reset to their first frame
        SceneNode group = named("g");
        group.hide(); // the group's stop where they are
        later(100);
        float stopped = gi.getTranslationY();
        later(300);
        assertEquals(0, pos.getTranslationX(), 0);
        // pos is back at frame 0, and the group's child has not moved in 300 ms because the hidden
        // group froze its animation.
        assertEquals(stopped, gi.getTranslationY(), 0);
        ((SceneNode) pos).show();
        group.show();
        later(300);
        // Shown again, pos starts over from its first frame, so 300 ms gives about 30.
        assertEquals(30, pos.getTranslationX(), 5);
        assertNotEquals(stopped, gi.getTranslationY(), 1); // going on from its old start time
        ((AnimatedFrame) pos).setAnimationState("stop");
        later(300);
        // stop puts pos back to its first frame instead of freezing it in place.
        assertEquals(0, pos.getTranslationX(), 0);
        ((AnimatedFrame) pos).setAnimationState("play");
        later(200);
        // play starts again from zero, so 200 ms gives about 20.
        assertEquals(20, pos.getTranslationX(), 5);
        ((AnimatedFrame) pos).setVisibility(0f); // hidden: reset
        // Visibility 0 resets at once, before any time passes, and makes the view invisible.
        assertEquals(0, pos.getTranslationX(), 0);
        assertEquals(View.INVISIBLE, pos.getVisibility());
    }
}
