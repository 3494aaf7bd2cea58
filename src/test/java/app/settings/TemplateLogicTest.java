package app.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.ad.splash.AdController;
import app.listener.GestureEventListener;
import app.particles.VectorGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 8: a template's variables, expressions, triggers, commands and sensors, run through AnimationHost. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TemplateLogicTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> messages = new ArrayList<>();
    AdController controller;
    EngineHost sdk;
    AnimationHost host;
    File dir;

    /** Loads a template of design width 180 (engine scale 2 on the 360 px wide screen) through AdController. */
    AnimationHost load(String body) throws Exception {
        dir = tmp.newFolder();
        Files.write(new File(dir, AnimationHost.ROOT_FILE).toPath(),
                ("<Template width=\"180\" height=\"320\">" + body + "</Template>").getBytes(StandardCharsets.UTF_8));
        controller = new AdController(app, 0, 0, 0);
        GestureEventListener listener = (GestureEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{GestureEventListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onMessage")) messages.add(a[0] + "|" + a[1] + "|" + a[2]);
                    if (m.getName().equals("onError")) messages.add("error " + a[0]);
                    return null;
                });
        assertNotNull(controller.createAdView(dir.getPath(), listener));
        idle();
        sdk = controller.getSdk();
        return host = sdk.engine;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String v(String name) {
        return sdk.getString(name);
    }

    void set(String name, String value) {
        sdk.putString(name, value);
    }

    // ---- job 1: the variable store ----

    @Test
    public void variableStoreSetsReadsNotifiesAndPostsFromOtherThreads() throws Exception {
        load("");
        set("a", "5");
        assertEquals("5", v("a"));
        assertEquals("180", v("screen_width"));
        assertEquals("320", v("screen_height"));
        List<String> changes = new ArrayList<>();
        host.addVariableListener("a", (n, val) -> changes.add(n + "=" + val));
        set("a", "6");
        set("a", "6");
        assertEquals(List.of("a=6"), changes);
        Thread t = new Thread(() -> set("b", "7"));
        t.start();
        t.join();
        assertNull(v("b"));
        idle();
        assertEquals("7", v("b"));
    }

    // ---- job 2: Var ----

    @Test
    public void varBindsExpressionsFiresThresholdTriggersAndAnimates() throws Exception {
        String trigger = "<Trigger><VariableCommand name=\"%s\" expression=\"#%s+1\"/></Trigger>";
        load("<Var name=\"base\" expression=\"2\"/>"
                + "<Var name=\"dbl\" expression=\"#base*2\" threshold=\"3\" thresholdtype=\"1\">" + String.format(trigger, "up", "up") + "</Var>"
                + "<Var name=\"neg\" expression=\"#base*2\" threshold=\"3\" thresholdtype=\"2\">" + String.format(trigger, "down", "down") + "</Var>"
                + "<Var name=\"any\" expression=\"#base*2\" threshold=\"3\">" + String.format(trigger, "all", "all") + "</Var>"
                + "<Var name=\"ani\"><VariableAnimation><AniFrame value=\"0\" time=\"0\"/><AniFrame value=\"100\" time=\"1000\"/></VariableAnimation></Var>");
        assertEquals("4.0", v("dbl"));
        set("base", "4");   // 4 -> 8
        set("base", "3");   // 8 -> 6, under the threshold
        set("base", "1");   // 6 -> 2
        assertEquals("2.0", v("dbl"));
        assertEquals("1.0", v("up"));
        assertEquals("1.0", v("down"));
        assertEquals("2.0", v("all"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        float ani = Float.parseFloat(v("ani"));
        assertTrue("ani " + ani, ani > 40 && ani < 60);
    }

    // ---- job 3: VarArray ----

    @Test
    public void varArrayIndexSelectsEachVarsItem() throws Exception {
        load("<VarArray type=\"string\"><Var name=\"fruit\" index=\"#sel\"/><Var name=\"next\" index=\"#sel+1\"/>"
                + "<Item value=\"apple\"/><Item value=\"pear\"/><Item value=\"plum\"/></VarArray>");
        assertEquals("apple", v("fruit"));
        assertEquals("pear", v("next"));
        set("sel", "1");
        assertEquals("pear", v("fruit"));
        assertEquals("plum", v("next"));
        set("sel", "2");
        assertEquals("plum", v("fruit"));
        assertEquals("plum", v("next"));
    }

    // ---- job 4: numeric expressions ----

    @Test
    public void dynamicValueEvaluatesAndFollowsVariables() throws Exception {
        load("<Var name=\"e\" expression=\"ifelse(#n&gt;2, #n*2+1, -(#n))\"/>"
                + "<Group name=\"g\" x=\"#n*10\"/>");
        VectorGroup g = (VectorGroup) host.namedElements.get("g");
        assertEquals("-0.0", v("e"));
        set("n", "3");
        assertEquals("7.0", v("e"));
        assertEquals(60f, g.getX(), 0);
        set("n", "1");
        assertEquals("-1.0", v("e"));
        assertEquals(20f, g.getX(), 0);
        assertEquals(0f, g.getY(), 0);
        assertEquals(1f, g.getEffectiveAlpha(), 0);
    }
}
