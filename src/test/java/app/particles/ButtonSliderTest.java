package app.particles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import actions.HotspotWidget;

import org.junit.Test;

import java.time.Duration;

/** Button (HotspotWidget) and Slider (BounceAnimator) in a template. */
public class ButtonSliderTest extends TemplateTestBase {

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
        host.setVariable("bv", "1");
        load("<Group x=\"10\" y=\"20\"><Button name=\"btn\" x=\"0\" y=\"0\" w=\"50\" h=\"50\" visibility=\"#bv\">"
                + "<Normal><Image name=\"n\" src=\"red.png\" w=\"50\" h=\"50\"/></Normal>"
                + "<Pressed><Image name=\"p\" src=\"blue.png\" w=\"50\" h=\"50\"/></Pressed>"
                + "<Trigger action=\"down\">" + count("downs") + "</Trigger><Trigger action=\"up\">" + count("ups") + "</Trigger>"
                + "<Trigger action=\"click\">" + count("clicks") + "</Trigger><Trigger action=\"double\">" + count("doubles") + "</Trigger>"
                + "</Button></Group>");
        HotspotWidget btn = named("btn");
        assertEquals(10, btn.bounds.left, 0);
        assertEquals(70, btn.bounds.bottom, 0);
        View n = (View) btn.normalAnimation.children.get(0), p = (View) btn.pressedAnimation.children.get(0);
        assertEquals(View.VISIBLE, n.getVisibility());
        assertEquals(View.INVISIBLE, p.getVisibility());
        assertEquals(Color.RED, shot().getPixel(30, 40));

        touch(MotionEvent.ACTION_DOWN, 30, 40);
        idle();
        assertEquals("1.0", get("downs"));
        assertEquals(View.INVISIBLE, n.getVisibility());
        assertEquals(View.VISIBLE, p.getVisibility());
        assertEquals(Color.BLUE, shot().getPixel(30, 40));
        touch(MotionEvent.ACTION_UP, 30, 40);
        idle();
        assertEquals("1.0", get("ups"));
        assertEquals(View.VISIBLE, n.getVisibility());
        later(350);
        assertEquals("1.0", get("clicks"));

        later(400);
        touch(MotionEvent.ACTION_DOWN, 30, 40);
        touch(MotionEvent.ACTION_UP, 30, 40);
        later(50);
        touch(MotionEvent.ACTION_DOWN, 30, 40);
        touch(MotionEvent.ACTION_UP, 30, 40);
        later(400);
        assertEquals("1.0", get("doubles"));

        later(400);
        touch(MotionEvent.ACTION_DOWN, 100, 100); // outside
        touch(MotionEvent.ACTION_UP, 100, 100);
        host.setVariable("bv", "0");
        later(400);
        String downs = get("downs");
        touch(MotionEvent.ACTION_DOWN, 30, 40); // hidden buttons take no touches
        touch(MotionEvent.ACTION_UP, 30, 40);
        later(400);
        assertEquals(downs, get("downs"));
    }
}
