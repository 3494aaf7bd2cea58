/*
 * Exercises Button (HotspotWidget) and Slider (BounceAnimator) elements through touches on the
 * template's root. Variable commands count trigger firings, and slider progress is read from the
 * variables it publishes (state, move_x, move_y, move_dist and visibility). Looper time is
 * advanced between gestures so that delayed clicks, double taps and fling-back motion finish
 * before values are checked. Sounds played by the slider are read from the events list, and
 * launched intents from the activity's shadow.
 */
package app.particles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import actions.HotspotWidget;

import ui.bounce.BounceAnimator;
import ui.bounce.BounceTrack;

import org.junit.Test;

import java.time.Duration;

/** Button (HotspotWidget) and Slider (BounceAnimator) in a template. */
public class ButtonSliderTest extends TemplateTestBase {

    /**
     * A command that adds 1 to #var; counts read back as float strings such as "1.0".
     */
    static String count(String var) {
        return "<VariableCommand name=\"" + var + "\" expression=\"#" + var + "+1\"/>";
    }

    String get(String name) {
        return host.variables.resolve(name);
    }

    void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void buttonSwitchesItsListsAndFiresItsTriggers() throws Exception {
        png("red.png", Color.RED, 4, 4);
        png("blue.png", Color.BLUE, 4, 4);
        // Set before loading, so the button's visibility expression starts at 1.
        host.setVariable("bv", "1");
        load("<Group x=\"10\" y=\"20\"><Button name=\"btn\" x=\"0\" y=\"0\" w=\"50\" h=\"50\" visibility=\"#bv\">"
                + "<Normal><Image name=\"n\" src=\"red.png\" w=\"50\" h=\"50\"/></Normal>"
                + "<Pressed><Image name=\"p\" src=\"blue.png\" w=\"50\" h=\"50\"/></Pressed>"
                + "<Trigger action=\"down\">" + count("downs") + "</Trigger><Trigger action=\"up\">" + count("ups") + "</Trigger>"
                + "<Trigger action=\"click\">" + count("clicks") + "</Trigger><Trigger action=\"double\">" + count("doubles") + "</Trigger>"
                + "</Button></Group>");
        HotspotWidget btn = named("btn");
        // Bounds are in root coordinates: the group's (10,20) plus the button's (0,0), 50 high, so
        // left 10 and bottom 70.
        assertEquals(10, btn.bounds.left, 0);
        assertEquals(70, btn.bounds.bottom, 0);
        // The first child of each state list: the red Normal image and the blue Pressed image.
        View n = (View) btn.normalAnimation.children.get(0), p = (View) btn.pressedAnimation.children.get(0);
        assertEquals(View.VISIBLE, n.getVisibility());
        assertEquals(View.INVISIBLE, p.getVisibility());
        // (30,40) is inside the button, which shows the red normal image while untouched.
        assertEquals(Color.RED, shot().getPixel(30, 40));

        touch(MotionEvent.ACTION_DOWN, 30, 40);
        idle();
        assertEquals("1.0", get("downs"));
        // While pressed, the Pressed list replaces the Normal one.
        assertEquals(View.INVISIBLE, n.getVisibility());
        assertEquals(View.VISIBLE, p.getVisibility());
        assertEquals(Color.BLUE, shot().getPixel(30, 40));
        touch(MotionEvent.ACTION_UP, 30, 40);
        idle();
        assertEquals("1.0", get("ups"));
        assertEquals(View.VISIBLE, n.getVisibility());
        // click is checked only after 350 ms, since it is not counted at the moment of the up.
        later(350);
        assertEquals("1.0", get("clicks"));

        // A gap after the earlier tap, then two taps 50 ms apart that count as one double.
        later(400);
        touch(MotionEvent.ACTION_DOWN, 30, 40);
        touch(MotionEvent.ACTION_UP, 30, 40);
        later(50);
        touch(MotionEvent.ACTION_DOWN, 30, 40);
        touch(MotionEvent.ACTION_UP, 30, 40);
        later(400);
        assertEquals("1.0", get("doubles"));

        later(400);
        // Outside the bounds of 10..60 by 20..70.
        touch(MotionEvent.ACTION_DOWN, 100, 100); // outside
        touch(MotionEvent.ACTION_UP, 100, 100);
        host.setVariable("bv", "0");
        later(400);
        String downs = get("downs");
        touch(MotionEvent.ACTION_DOWN, 30, 40); // hidden buttons take no touches
        touch(MotionEvent.ACTION_UP, 30, 40);
        later(400);
        // The hidden button's down trigger never ran.
        assertEquals(downs, get("downs"));
    }

    @Test
    public void buttonAfterABrokenSliderStillTakesTouches() throws Exception {
        load("<Slider name=\"bad\"></Slider>" // no StartPoint: the slider fails to parse
                + "<Button x=\"0\" y=\"0\" w=\"50\" h=\"50\"><Trigger action=\"down\">" + count("downs") + "</Trigger></Button>");
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        idle();
        // The broken slider does not stop the Button after it from loading and taking touches.
        assertEquals("1.0", get("downs"));
    }

    @Test
    public void sliderImagesLieInTheirGroupInTemplateOrderAndTakeTouchesThere() throws Exception {
        png("red.png", Color.RED, 4, 4);
        load("<Frame bg=\"#00ff00\" x=\"0\" y=\"0\" w=\"360\" h=\"640\"/>"
                + "<Group x=\"100\" y=\"100\"><Slider name=\"sl\"><StartPoint x=\"0\" y=\"0\" w=\"40\" h=\"40\">"
                + "<NormalState><Image src=\"red.png\" w=\"40\" h=\"40\"/></NormalState></StartPoint>"
                + "<EndPoint x=\"60\" y=\"0\" w=\"60\" h=\"40\"/></Slider></Group>");
        assertEquals(Color.RED, shot().getPixel(120, 120)); // the knob over the frame declared before it
        // (120,120) is inside the 40x40 knob placed at the group's (100,100).
        touch(MotionEvent.ACTION_DOWN, 120, 120);
        touch(MotionEvent.ACTION_MOVE, 140, 120);
        idle();
        // Dragging from the start point sets state 1.
        assertEquals("1", get("sl.state"));
        touch(MotionEvent.ACTION_MOVE, 200, 120); // onto the EndPoint, in the group too
        idle();
        // The EndPoint at group x 60..120 lies at 160..220 on screen, and reaching it sets state
        // 2.
        assertEquals("2", get("sl.state"));
    }

    @Test
    public void sliderDragsAlongItsPathLaunchesAtTheEndAndFlingsBackElsewhere() throws Exception {
        png("red.png", Color.RED, 4, 4);
        host.setVariable("sv", "1");
        // bounceInitSpeed and bounceAccelation set the fling-back; the start point has normal,
        // pressed and reached sounds, and the end point holds an intent and a trigger.
        load("<Slider name=\"sl\" visibility=\"#sv\" bounceInitSpeed=\"100\" bounceAccelation=\"10\">"
                + "<StartPoint x=\"0\" y=\"0\" w=\"40\" h=\"40\" normalSound=\"n.mp3\" pressedSound=\"p.mp3\" reachedSound=\"r.mp3\">"
                + "<NormalState><Image name=\"knob\" src=\"red.png\" w=\"40\" h=\"40\"/></NormalState></StartPoint>"
                + "<EndPoint x=\"180\" y=\"20\" w=\"60\" h=\"40\"><Path x=\"0\" y=\"0\"><Position x=\"0\" y=\"0\"/><Position x=\"200\" y=\"50\"/></Path>"
                + "<Intent action=\"android.intent.action.VIEW\" uri=\"http://example.com/\"/>"
                + "<Trigger>" + count("done") + "</Trigger></EndPoint></Slider>");
        assertEquals("1", get("sl.visibility"));
        // The normal sound is already recorded after load.
        assertTrue(events.contains("sound n.mp3"));
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, 60, 20);
        touch(MotionEvent.ACTION_MOVE, 100, 20);
        idle();
        assertEquals("1", get("sl.state"));
        assertTrue(events.contains("sound p.mp3"));
        // The path runs from (0,0) to (200,50), a slope of 1/4, so 80 along x places the knob 20
        // down, and move_dist is hypot(80,20), about 82.46.
        assertEquals(80, Float.parseFloat(get("sl.move_x")), 0.01);
        assertEquals(20, Float.parseFloat(get("sl.move_y")), 0.01); // on the path's slope
        assertEquals(Math.hypot(80, 20), Float.parseFloat(get("sl.move_dist")), 0.01);
        later(300);
        touch(MotionEvent.ACTION_MOVE, 100, 20); // held still, so the release is no fling
        touch(MotionEvent.ACTION_UP, 100, 20);
        idle();
        assertEquals("1", get("sl.state")); // flinging back, not yet reset
        // Three seconds lets the fling bring the knob back to 0 and reset the state.
        later(3000);
        assertEquals(0, Float.parseFloat(get("sl.move_x")), 0.01);
        assertEquals("0", get("sl.state"));
        // The knob was released short of the end point, so no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        later(400);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // Drags 200 px in 40 px steps, to the path's end at (200,50), inside the end point's
        // 180..240 by 20..60.
        for (int x = 60; x <= 220; x += 40) touch(MotionEvent.ACTION_MOVE, x, 20);
        idle();
        assertEquals("2", get("sl.state"));
        assertTrue(events.contains("sound r.mp3"));
        later(300);
        touch(MotionEvent.ACTION_MOVE, 220, 20);
        touch(MotionEvent.ACTION_UP, 220, 20);
        idle();
        later(200);
        // The end point's intent is started with its uri as the data string.
        assertEquals("http://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("1.0", get("done"));
        // After launching, the slider resets to state 0 with move_x back at 0.
        assertEquals("0", get("sl.state"));
        assertEquals(0, Float.parseFloat(get("sl.move_x")), 0.01);

        host.setVariable("sv", "0");
        idle();
        assertEquals("0", get("sl.visibility"));
        // Once hidden, no visible interactive covers (20,20), so the slider takes no touches
        // there.
        assertFalse(host.interactives.stream().anyMatch(i -> i.containsPoint(20, 20) && !i.isHidden()));
    }

    @Test
    public void sliderStateListRunsItsAnimationsAgainWhenActivatedAgain() throws Exception {
        png("red.png", Color.RED, 4, 4);
        load("<Slider name=\"sl\"><StartPoint x=\"0\" y=\"0\" w=\"40\" h=\"40\"><NormalState><Image src=\"red.png\" w=\"40\" h=\"40\">"
                + "<PositionAnimation><Position x=\"0\" y=\"0\" time=\"0\"/><Position x=\"0\" y=\"100\" time=\"1000\"/></PositionAnimation>"
                + "</Image></NormalState><PressedState><Image src=\"red.png\" w=\"40\" h=\"40\"/></PressedState></StartPoint><EndPoint x=\"200\" y=\"0\" w=\"40\" h=\"40\"/></Slider>");
        // Resumes the host so that the normal-state image's position animation runs.
        host.resume();
        // The knob image of the start segment's normal list, whose y animates from 0 to 100 over
        // 1000 ms.
        View knob = (View) ((BounceAnimator) named("sl")).startSegment.normalState.children.get(0);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, 60, 20);
        later(300);
        // Released short of the end point after 300 ms held still, so the knob flings back.
        touch(MotionEvent.ACTION_UP, 60, 20);
        later(3000); // flung back: the normal list is activated again
        assertEquals("0", get("sl.state"));
        float y = knob.getTranslationY();
        later(200);
        assertEquals(View.VISIBLE, knob.getVisibility());
        // It moved by more than 5 in 200 ms, so its animation runs again once the normal list is
        // reactivated.
        assertNotEquals(y, knob.getTranslationY(), 5);
    }

    @Test
    public void sliderShownAgainAfterADragPublishesItsNormalState() throws Exception {
        host.setVariable("sv", "1");
        // A bare slider with no images, shown through sv.
        load("<Slider name=\"sl\" visibility=\"#sv\"><StartPoint x=\"0\" y=\"0\" w=\"40\" h=\"40\"/>"
                + "<EndPoint x=\"200\" y=\"0\" w=\"40\" h=\"40\"/></Slider>");
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, 60, 20);
        idle();
        assertEquals("1", get("sl.state"));
        host.setVariable("sv", "0");
        idle();
        host.setVariable("sv", "1");
        idle();
        // Shown again, the slider publishes state 0 instead of the stale 1 left from the drag.
        assertEquals("0", get("sl.state"));
    }

    @Test
    public void sliderPathsListedBackwardsExtrapolateAtTheEndPassed() throws Exception {
        load("<Slider><StartPoint x=\"0\" y=\"0\" w=\"40\" h=\"40\"/><EndPoint x=\"200\" y=\"0\" w=\"40\" h=\"40\">"
                + "<Path><Position x=\"200\" y=\"0\"/><Position x=\"100\" y=\"0\"/><Position x=\"0\" y=\"100\"/></Path></EndPoint>"
                + "<EndPoint x=\"0\" y=\"200\" w=\"40\" h=\"40\">"
                + "<Path><Position x=\"0\" y=\"200\"/><Position x=\"0\" y=\"100\"/><Position x=\"100\" y=\"0\"/></Path></EndPoint></Slider>");
        // Read from the host's list, since this slider has no name.
        BounceAnimator sl = host.bounceAnimators.get(0);
        // One segment per EndPoint, in template order; the first path runs backwards along x, the
        // second backwards along y.
        BounceTrack byX = sl.segments.get(0).path, byY = sl.segments.get(1).path;
        byX.update(-250, 0, true); // x -50, past the end at x 0: on the segment (100,0)-(0,100)
        // Extending the last segment from (100,0) to (0,100), where y = 100 - x: at x -50, y is
        // 150.
        assertEquals(-50, byX.getPositionX(), 0.01);
        assertEquals(150, byX.getPositionY(), 0.01);
        byY.update(0, -250, true); // y -50, past the end at y 0: on the segment (0,100)-(100,0)
        // On the segment from (0,100) to (100,0), x = 100 - y: at y -50, x is 150.
        assertEquals(150, byY.getPositionX(), 0.01);
        assertEquals(-50, byY.getPositionY(), 0.01);
    }
}
