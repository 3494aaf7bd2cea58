/*
 * Builds small templates of design size 180 x 320 through AdController, which draw at engine scale
 * 2 on the 360 px screen. Each test then drives AnimationHost by reading and writing variables
 * through EngineHost, firing triggers by action name, and pausing or resuming the engine. Results
 * are checked on variables, element properties, started intents, the sound pool, the vibrator and
 * the onMessage and onError calls recorded in messages. Most work runs on the main looper,
 * advanced by idle or by idleFor on its clock. Sensor registration needs other threads, so sensor
 * tests poll with real sleeps. The last tests use FlingAnimator and SensorRegistry directly.
 */
package app.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;

import app.ad.splash.AdController;
import app.listener.GestureEventListener;
import app.particles.MediaContainerView;
import app.particles.TextWidget;
import ui.bounce.BounceAnimator;
import app.particles.VectorGroup;
import app.sensor.SensorHandler;
import app.sensor.SensorRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A template's variables, expressions, triggers, commands and sensors, run through AnimationHost. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TemplateLogicTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * onMessage calls are recorded as "name|type|extra" and onError calls as "error <first
     * argument>", in the order they arrive.
     */
    final List<String> messages = new ArrayList<>();
    AdController controller;
    EngineHost sdk;
    AnimationHost host;
    File dir;

    /** Loads a template of design width 180 (engine scale 2 on the 360 px wide screen) through AdController. */
    AnimationHost load(String body) throws Exception {
        // Each load gets a new folder and a new controller, so a second load in one test starts
        // from scratch. Only persisted values carry over.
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
        // createAdView returns the built root view, and null here would mean the template failed
        // to build.
        assertNotNull(controller.createAdView(dir.getPath(), listener));
        // Runs the work posted while the template was built.
        idle();
        sdk = controller.getSdk();
        return host = sdk.engine;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the variable's string, or null for a name that was never set.
     */
    String v(String name) {
        return sdk.getString(name);
    }

    void set(String name, String value) {
        sdk.putString(name, value);
    }

    // ---- the variable store ----

    @Test
    public void variableStoreSetsReadsNotifiesAndPostsFromOtherThreads() throws Exception {
        // Even an empty template publishes screen size in design units, 180 x 320 rather than the
        // 360 x 640 screen.
        load("");
        set("a", "5");
        assertEquals("5", v("a"));
        assertEquals("180", v("screen_width"));
        assertEquals("320", v("screen_height"));
        List<String> changes = new ArrayList<>();
        host.addVariableListener("a", (n, val) -> changes.add(n + "=" + val));
        set("a", "6");
        set("a", "6");
        // Setting the same value twice notifies the listener only once.
        assertEquals(List.of("a=6"), changes);
        Thread t = new Thread(() -> set("b", "7"));
        t.start();
        t.join();
        // A set from another thread is posted to the main looper, so it is not visible until the
        // looper runs.
        assertNull(v("b"));
        idle();
        assertEquals("7", v("b"));
    }

    // ---- Var ----

    @Test
    public void varBindsExpressionsFiresThresholdTriggersAndAnimates() throws Exception {
        // Each trigger adds one to a counter named after it, so the counter shows how often the
        // trigger fired.
        String trigger = "<Trigger><VariableCommand name=\"%s\" expression=\"#%s+1\"/></Trigger>";
        // dbl, neg and any all follow #base * 2 against threshold 3. thresholdtype 1 fires on
        // upward crossings, 2 on downward ones, and no type on both.
        load("<Var name=\"base\" expression=\"2\"/>"
                + "<Var name=\"dbl\" expression=\"#base*2\" threshold=\"3\" thresholdtype=\"1\">" + String.format(trigger, "up", "up") + "</Var>"
                + "<Var name=\"neg\" expression=\"#base*2\" threshold=\"3\" thresholdtype=\"2\">" + String.format(trigger, "down", "down") + "</Var>"
                + "<Var name=\"any\" expression=\"#base*2\" threshold=\"3\">" + String.format(trigger, "all", "all") + "</Var>"
                + "<Var name=\"ani\"><VariableAnimation><AniFrame value=\"0\" time=\"0\"/><AniFrame value=\"100\" time=\"1000\"/></VariableAnimation></Var>");
        // Numeric Vars publish float strings, so 4 reads 4.0.
        assertEquals("4.0", v("dbl"));
        set("base", "4");   // 4 -> 8
        set("base", "3");   // 8 -> 6, under the threshold
        set("base", "1");   // 6 -> 2
        assertEquals("2.0", v("dbl"));
        // up fires once. The later rises stay above 3, so only the first value of 4 at load can be
        // the upward crossing. down fires once, at 6 to 2, and all counts both.
        assertEquals("1.0", v("up"));
        assertEquals("1.0", v("down"));
        assertEquals("2.0", v("all"));
        // Variable animations advance only while the engine runs. After 500 ms of a 0-to-100 ramp
        // over 1000 ms, the value sits near 50.
        sdk.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        float ani = Float.parseFloat(v("ani"));
        assertTrue("ani " + ani, ani > 40 && ani < 60);
    }

    @Test
    public void persistentVarStartsTheNextRunFromItsLastValue() throws Exception {
        String body = "<Var name=\"kept\" persist=\"true\"/><Var name=\"lost\"/>";
        load(body);
        set("kept", "7");
        set("lost", "7");
        // A second load of the same body starts kept from its stored 7, while lost starts unset.
        load(body);
        assertEquals("7", v("kept"));
        assertNull(v("lost"));
    }

    // ---- VarArray ----

    @Test
    public void varArrayIndexSelectsEachVarsItem() throws Exception {
        // Every Var in the VarArray picks an Item by its own index expression, with #sel unset
        // counting as 0.
        load("<VarArray type=\"string\"><Var name=\"fruit\" index=\"#sel\"/><Var name=\"next\" index=\"#sel+1\"/>"
                + "<Item value=\"apple\"/><Item value=\"pear\"/><Item value=\"plum\"/></VarArray>");
        assertEquals("apple", v("fruit"));
        assertEquals("pear", v("next"));
        set("sel", "1");
        assertEquals("pear", v("fruit"));
        assertEquals("plum", v("next"));
        set("sel", "2");
        assertEquals("plum", v("fruit"));
        // Index 3 lies past the three items, and next still reads plum.
        assertEquals("plum", v("next"));
    }

    // ---- numeric expressions ----

    @Test
    public void dynamicValueEvaluatesAndFollowsVariables() throws Exception {
        // ifelse(condition, then, else) picks a branch, and &gt; is the escaped greater-than sign
        // inside the attribute. Group x is bound to #n * 10 design units.
        load("<Var name=\"e\" expression=\"ifelse(#n&gt;2, #n*2+1, -(#n))\"/>"
                + "<Group name=\"g\" x=\"#n*10\"/>");
        VectorGroup g = (VectorGroup) host.namedElements.get("g");
        // With n unset, -(#n) evaluates to minus zero.
        assertEquals("-0.0", v("e"));
        set("n", "3");
        assertEquals("7.0", v("e"));
        // n 3 gives 3 * 2 + 1 = 7, and x is 30 design units, which is 60 px at scale 2.
        assertEquals(60f, g.getX(), 0);
        set("n", "1");
        assertEquals("-1.0", v("e"));
        // n 1 takes the else branch, -1, and x is 20 px. y and alpha keep their defaults.
        assertEquals(20f, g.getX(), 0);
        assertEquals(0f, g.getY(), 0);
        assertEquals(1f, g.getEffectiveAlpha(), 0);
    }

    // ---- text expressions and formats ----

    @Test
    public void textExpressionsAndFormats() throws Exception {
        // String expressions join parts with +. A number inside one is written as text, and an
        // unset #n adds nothing.
        load("<Var name=\"who\" type=\"string\" expression=\"'Bob'\"/>"
                + "<Var name=\"greet\" type=\"string\" expression=\"'Hi,'+@who+#n\"/>"
                + "<Var name=\"pick\" type=\"string\" expression=\"ifelse(#n&gt;1,'many',@who)\"/>"
                + "<Text name=\"t\" format=\"%d new, %s at 50%%\" paras=\"#sms_unread_count,@who\"/>"
                + "<Text name=\"c\" format=\"%d\" paras=\"#n\"/>");
        assertEquals("Hi,Bob", v("greet"));
        assertEquals("Bob", v("pick"));
        // An unset count shows as 0 in %d, and %% prints a literal percent sign.
        assertEquals("0 new, Bob at 50%", text("t"));
        set("sms_unread_count", "120");
        set("n", "150");
        // sms_unread_count at 120 shows as 99+, while n at 150 in the other text shows in full.
        assertEquals("99+ new, Bob at 50%", text("t"));
        assertEquals("150", text("c"));
        assertEquals("Hi,Bob150", v("greet"));
        assertEquals("many", v("pick"));
    }

    String text(String name) {
        return ((TextWidget) host.namedElements.get(name)).text;
    }

    // ---- triggers ----

    @Test
    public void triggersFireByActionSettingVisibilityThenCommandsInOrder() throws Exception {
        // The pause trigger first makes box visible through its target and property, then runs its
        // commands in order: log becomes 1, then 1 * 10 + 2 = 12. The other trigger never fires,
        // so log never reads 99.
        load("<Group name=\"box\" visibility=\"0\"/><ExternalCommands>"
                + "<Trigger action=\"pause\" target=\"box\" property=\"visibility\" value=\"true\">"
                + "<VariableCommand name=\"log\" expression=\"1\"/><VariableCommand name=\"log\" expression=\"#log*10+2\"/></Trigger>"
                + "<Trigger action=\"other\"><VariableCommand name=\"log\" expression=\"99\"/></Trigger></ExternalCommands>");
        VectorGroup box = (VectorGroup) host.namedElements.get("box");
        assertEquals(0f, box.getEffectiveAlpha(), 0);
        // Pausing fires the trigger whose action is pause.
        sdk.resume();
        sdk.pause();
        assertEquals(1f, box.getEffectiveAlpha(), 0);
        assertEquals("12.0", v("log"));
    }

    // ---- commands ----

    @Test
    public void commandsActOnElementsVariablesSoundsIntentsAndTheHost() throws Exception {
        load("<Group name=\"box\" visibility=\"0\"/><Text name=\"t\" text=\"'x'\"/><Button name=\"btn\" x=\"0\" y=\"0\" w=\"10\" h=\"10\"/>"
                + "<ExternalCommands><Trigger action=\"go\">"
                + "<Command target=\"box.visibility\" value=\"true\"/>"
                + "<Command target=\"box.visibility\" value=\"false\" condition=\"#k==0\"/>"
                + "<Command target=\"t.x\" value=\"5\"/>"
                + "<Command target=\"t.alpha\" value=\"100\" delay=\"300\"/>"
                + "<Command target=\"btn.clickable\" value=\"false\"/>"
                + "<VariableCommand name=\"now\" expression=\"#k+1\"/>"
                + "<VariableCommand name=\"later\" expression=\"#k+1\" delay=\"200\"/>"
                + "<SoundCommand sound=\"s.ogg\"/>"
                + "<IntentCommand action=\"android.intent.action.VIEW\" uri=\"http://example.com\"/>"
                + "<ExternCommand command=\"vibrate\"/><ExternCommand command=\"unlock\"/>"
                + "<ExternCommand command=\"share\" scenetype=\"3\" extend=\"'id'+@k\"/>"
                + "</Trigger></ExternalCommands>");
        // The controller's private sound pool is read by reflection. It already exists after load
        // because SoundCommand sounds are preloaded.
        java.lang.reflect.Field pool = AdController.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        android.media.SoundPool sounds = (android.media.SoundPool) pool.get(controller);
        assertNotNull("preloaded at parse", sounds);
        set("k", "5");
        host.externalCommands.fireTriggers("go");
        VectorGroup box = (VectorGroup) host.namedElements.get("box");
        TextWidget t = (TextWidget) host.namedElements.get("t");
        // The first command shows box. The second has condition #k==0, which is false with k at 5,
        // so it is skipped.
        assertEquals(1f, box.getEffectiveAlpha(), 0);
        // The t.x command with value 5 arrives as a translationX of 5.
        assertEquals(5f, t.getTranslationX(), 0);
        // Setting clickable to false on a Button leaves the hotspot hidden.
        assertTrue(((actions.HotspotWidget) host.namedElements.get("btn")).isHidden());
        assertEquals("6.0", v("now"));
        // A delayed VariableCommand leaves its variable unset until its delay has run.
        assertNull(v("later"));
        set("k", "7");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The delayed expression reads k when it runs, after k changed to 7, so it yields 8 rather
        // than 6.
        assertEquals("8.0", v("later"));
        // The alpha value of 100 is on a 0..255 scale.
        assertEquals(100 / 255f, t.getAlpha(), 0.01);
        // The sound path is resolved inside the template folder.
        assertTrue(shadowOf(sounds).wasPathPlayed(new File(dir, "s.ogg").getPath()));
        android.content.Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("http://example.com", intent.getDataString());
        // The intent is started from an application context, so it carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & android.content.Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(50, shadowOf((android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
        // vibrate reaches the vibrator for 50 ms and sends no message. unlock reports type 0 and
        // no extra. share reports scenetype 3 and its extend expression, evaluated with k at 5.
        assertEquals(List.of("unlock|0|null", "share|3|id5"), messages);
    }

    // ---- binders ----

    public static class CountsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Whatever the uri and arguments, the query returns one row with unread 3 and missed 4.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"unread", "missed"});
            cursor.addRow(new Object[]{"3", "4"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void bindersFillVariablesFromSensorsAndAContentProvider() throws Exception {
        // Serves CountsProvider under the authority the binder's uri names.
        Robolectric.setupContentProvider(CountsProvider.class, "logic.test");
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(gyro);
        shadowOf(sm).addSensor(acc);
        // Each Variable maps one index of a sensor's values to a variable name.
        String v = "<Variable index=\"%d\" name=\"%s\"/>";
        load("<VariableBinders><ContentProviderBinder uri=\"content://logic.test/counts\">"
                + "<Variable column=\"unread\" name=\"sms_unread_count\"/><Variable column=\"missed\" name=\"call_missed_count\"/></ContentProviderBinder>"
                + "<SensorBinder type=\"gyroscope\">" + String.format(v, 0, "gx") + String.format(v, 3, "turn") + "</SensorBinder>"
                + "<SensorBinder type=\"accelerometer\">" + String.format(v, 0, "ax") + String.format(v, 1, "ay") + String.format(v, 2, "az") + "</SensorBinder>"
                + "</VariableBinders>");
        // Content provider columns are copied into their variables during load.
        assertEquals("3", v("sms_unread_count"));
        assertEquals("4", v("call_missed_count"));
        controller.resume();   // registers the sensors once the registry's threads have made their handlers
        // Polls for up to 5 s of real time until both sensors have a listener.
        for (int i = 0; i < 250 && shadowOf(sm).getListeners().size() < 2; i++) {
            Thread.sleep(20);
            controller.resume();
        }
        // a day of uptime in nanoseconds, then 60 ms at 0.5 rad/s
        long day = 86_400_000_000_000L + 1_000_000;
        // The two gyroscope events are 60 ms apart at 0.5 rad/s on x.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{0.5f, 0, 0}).setTimestamp(day).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{0.5f, 0, 0}).setTimestamp(day + 60_000_000).build());
        assertEquals("5.0", v("gx"));
        // Index 3 publishes the angle turned, in degrees: 0.5 rad/s * 0.06 s = 0.03 rad, about
        // 1.72 degrees.
        assertEquals(Math.toDegrees(0.5 * 0.06), Float.parseFloat(v("turn")), 1e-3);
        // Two still readings come first, then a jump to 40 on x that counts as one shake.
        float[][] readings = {{0, 0, 0}, {0, 0, 0}, {40, 0, 0}};
        for (int i = 0; i < readings.length; i++) {
            if (i == 2) Thread.sleep(510);   // shakes count from 500 ms after the first reading
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(readings[i]).setTimestamp(day + i).build());
        }
        // The jump sets shake to 1.
        assertEquals("1", v("shake"));
        assertEquals("6.0", v("ax"));
    }

    // ---- the clock and the loop ----

    @Test
    public void clockKeepsTimeWhileTheLoopRunsAndStopsWhenPaused() throws Exception {
        // A 1000 ms ramp from 0 to 1000, so any frame that runs changes ani.
        load("<Var name=\"ani\"><VariableAnimation><AniFrame value=\"0\" time=\"0\"/><AniFrame value=\"1000\" time=\"1000\"/></VariableAnimation></Var>");
        sdk.resume();
        Thread.sleep(5);
        // One frame interval of clock runs a single pass of the loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(host.frameInterval));
        long time = Long.parseLong(v("time"));
        // time holds the milliseconds within the current hour and must be within 1 s of the wall
        // clock.
        assertTrue(Math.abs(System.currentTimeMillis() % 3600000L - time) < 1000);
        String ani = v("ani");
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(host.frameInterval));
        assertNotEquals(time, Long.parseLong(v("time")));
        assertNotEquals(ani, v("ani"));
        // After pause, 500 ms of clock changes neither time nor ani.
        sdk.pause();
        time = Long.parseLong(v("time"));
        ani = v("ani");
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(time, Long.parseLong(v("time")));
        assertEquals(ani, v("ani"));
    }

    // ---- rules the above rest on ----

    @Test
    public void selectIntentTakesTheFirstIntentThatResolvesElseTheOneAfterTheMarker() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "p";
        info.activityInfo.name = "p.A";
        // Only action yes.A resolves to an activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("yes.A"), info);
        String cmd = "<Trigger action=\"%s\"><IntentCommand selectIntent=\"%s\"/></Trigger>";
        // selectIntent holds several "#Intent;...;end" entries after the marker. The first one
        // that resolves is started, and if none does, the entry after the marker is used. A plain
        // URL becomes the intent's data.
        load("<ExternalCommands>" + String.format(cmd, "a", "intent:#Intent;action=yes.A;end#Intent;action=other.A;end")
                + String.format(cmd, "b", "intent:#Intent;action=no.A;end#Intent;action=other.B;end")
                + String.format(cmd, "c", "http://example.com/x") + "</ExternalCommands>"
                + "<Slider name=\"s\" always=\"0\"><StartPoint x=\"0\" y=\"0\" w=\"10\" h=\"10\"/>"
                + "<EndPoint x=\"90\" y=\"0\" w=\"10\" h=\"10\"><Intent selectIntent=\"intent:#Intent;action=no.A;end#Intent;action=other.S;end\"/></EndPoint>"
                + "<EndPoint x=\"0\" y=\"90\" w=\"10\" h=\"10\"><Intent selectIntent=\"http://example.com/s\"/></EndPoint></Slider>");
        // The slider's segments follow its EndPoints in order, and clicking one starts that
        // EndPoint's Intent.
        BounceAnimator slider = (BounceAnimator) host.namedElements.get("s");
        slider.segments.get(0).performClick();
        idle();
        assertEquals("other.S", shadowOf(app).getNextStartedActivity().getAction());
        slider.segments.get(1).performClick();
        idle();
        assertEquals("http://example.com/s", shadowOf(app).getNextStartedActivity().getDataString());
        host.externalCommands.fireTriggers("a");
        assertEquals("yes.A", shadowOf(app).getNextStartedActivity().getAction());
        host.externalCommands.fireTriggers("b");
        // Neither entry resolves for action b, and other.B is what starts.
        assertEquals("other.B", shadowOf(app).getNextStartedActivity().getAction());
        host.externalCommands.fireTriggers("c");
        assertEquals("http://example.com/x", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void numericOperatorsPrecedenceIfelseAndMissingOrBadValues() throws Exception {
        // Each pair is an expression and its expected result, with a set to 2. Subtraction,
        // division and % with * group from the left. Comparisons give 1.0 or 0.0. ifelse takes
        // condition and value pairs ending in a default. A Var declared later still resolves. An
        // unset name, a string and malformed input all count as 0.
        String[][] cases = {
                {"1+2*3", "7.0"}, {"(1+2)*3", "9.0"}, {"2-3-4", "-5.0"}, {"8/2/2", "2.0"}, {"7%4*2", "6.0"},
                {"-2*-3", "6.0"}, {"1+2==3", "1.0"}, {"2&lt;1", "0.0"}, {"3&gt;=3", "1.0"}, {"#a!=2", "0.0"},
                {"ifelse(#a==1,10,#a==2,20,30)", "20.0"}, {"ifelse(0,1,ifelse(1,(2+3),4))", "5.0"},
                {"#later+1", "4.0"}, {"#missing*3", "0.0"}, {"#word+1", "1.0"}, {"2+", "0.0"}, {"1 2", "0.0"}};
        StringBuilder body = new StringBuilder("<Var name=\"a\" expression=\"2\"/><Var name=\"word\" type=\"string\" expression=\"'abc'\"/>");
        for (int i = 0; i < cases.length; i++) body.append("<Var name=\"e").append(i).append("\" expression=\"").append(cases[i][0]).append("\"/>");
        // later is declared after every e Var, so its use in #later+1 does not depend on order.
        load(body + "<Var name=\"later\" expression=\"3\"/>");
        // The expression is used as the assertion message, so a failure names the case.
        for (int i = 0; i < cases.length; i++) assertEquals(cases[i][0], cases[i][1], v("e" + i));
        set("a", "5");
        // With a at 5, neither condition of ifelse(#a==1,10,#a==2,20,30) holds, and the default 30
        // is taken.
        assertEquals("30.0", v("e10"));
    }

    @Test
    public void textExpressionBranchesAndFormatRules() throws Exception {
        // An unquoted string expression is kept as literal text. The Item's @w follows w. The
        // format's %x consumes nothing, and its trailing lone % is dropped.
        load("<Var name=\"plain\" type=\"string\" expression=\"plain\"/>"
                + "<Var name=\"num\" type=\"string\" expression=\"2*#n\"/>"
                + "<Var name=\"cat\" type=\"string\" expression=\"#n + ' b'\"/>"
                + "<Var name=\"pick\" type=\"string\" expression=\"ifelse(#n==1,'one',#n==2,@w,'none')\"/>"
                + "<VarArray type=\"string\"><Var name=\"item\" index=\"0\"/><Item value=\"@w\"/></VarArray>"
                + "<Text name=\"t\" format=\"%d|%x%d|%s%\" paras=\"#n,#call_missed_count,@w\"/>");
        set("w", "hey");
        set("n", "2.7");
        assertEquals("plain", v("plain"));
        // With n 2.7, 2 * #n is 5.4 and reads 5.
        assertEquals("5", v("num"));
        // #n + ' b' reads 2.7b.
        assertEquals("2.7b", v("cat"));
        assertEquals("none", v("pick"));
        assertEquals("hey", v("item"));
        // %d shows 2.7 as 2, and the unset call_missed_count as 0.
        assertEquals("2|0|hey", text("t"));
        set("n", "2");
        set("call_missed_count", "99");
        // With n 2, the second ifelse pair selects @w.
        assertEquals("hey", v("pick"));
        assertEquals("2|99|hey", text("t"));
        set("call_missed_count", "100");
        set("w", "ho");
        // call_missed_count at 100 shows as 99+, and the Item follows w to ho.
        assertEquals("2|99+|ho", text("t"));
        assertEquals("ho", v("item"));
    }

    @Test
    public void commandConditionsDelaysAndMissingTargets() throws Exception {
        // A command on a missing element is skipped without stopping the trigger. A delayCondition
        // that is false drops the delay instead of the command. An ExternCommand with a delay and
        // no delayCondition waits.
        load("<Group name=\"box\" visibility=\"0\"/><ExternalCommands><Trigger action=\"go\">"
                + "<Command target=\"nothing.visibility\" value=\"true\"/>"
                + "<Command target=\"box.visibility\" value=\"true\" delay=\"500\" delayCondition=\"#k\"/>"
                + "<VariableCommand name=\"a\" expression=\"1\" condition=\"#k\"/>"
                + "<VariableCommand name=\"b\" expression=\"#k\" delay=\"100\" delayCondition=\"0\"/>"
                + "<ExternCommand command=\"later\" delay=\"100\"/></Trigger></ExternalCommands>");
        VectorGroup box = (VectorGroup) host.namedElements.get("box");
        host.externalCommands.fireTriggers("go");
        assertEquals(1f, box.getEffectiveAlpha(), 0);   // delayCondition 0: at once
        // condition #k is 0 with k unset, so a stays unset.
        assertNull(v("a"));
        // b runs at once because delayCondition is 0, and reads k as 0.
        assertEquals("0.0", v("b"));
        assertTrue(messages.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms of clock, the delayed ExternCommand reports type -1 with no extra.
        assertEquals(List.of("later|-1|null"), messages);
    }

    @Test
    public void commandPlaysARotationAnimationWhoseFramesAreOnlyItsRotationTags() throws Exception {
        // The Note tag between the Rotation tags is not a frame, so the animation runs from 0
        // degrees at 0 ms to 90 degrees at 1000 ms.
        load("<Group name=\"g\"><RotationAnimation><Rotation angle=\"0\" time=\"0\"/><Note/><Rotation angle=\"90\" time=\"1000\"/>"
                + "</RotationAnimation></Group><ExternalCommands><Trigger action=\"go\"><Command target=\"g.animation\" value=\"play\"/>"
                + "</Trigger></ExternalCommands>");
        VectorGroup g = (VectorGroup) host.namedElements.get("g");
        // The engine must be running for the animation to advance.
        sdk.resume();
        host.externalCommands.fireTriggers("go");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // At 500 ms the rotation is about halfway, 45 degrees.
        assertEquals(45f, g.getRotation(), 5f);
    }

    @Test
    public void aTriggerWithATargetButNoPropertyStillRunsItsCommands() throws Exception {
        // The trigger names a target but no property. Nothing is set on box, and the commands
        // still run.
        load("<Group name=\"box\"/><ExternalCommands><Trigger action=\"go\" target=\"box\">"
                + "<VariableCommand name=\"ran\" expression=\"1\"/></Trigger></ExternalCommands>");
        host.externalCommands.fireTriggers("go");
        assertEquals("1.0", v("ran"));
    }

    @Test
    public void aRotationFrameWithoutATimeDropsItsAnimationNotItsGroup() throws Exception {
        // Rotation has no time, so the group's animation is dropped, while the group and its Text
        // are still built.
        load("<Group name=\"g\"><RotationAnimation><Rotation angle=\"90\"/></RotationAnimation><Text name=\"t\" text=\"'x'\"/></Group>");
        assertNotNull(host.namedElements.get("t"));
        assertTrue(((VectorGroup) host.namedElements.get("g")).animations.isEmpty());
    }

    @Test
    public void aSoundPlaysOnItsFirstRequestWithoutAPreload() throws Exception {
        load("");
        String path = new File(dir, "s.ogg").getPath();
        // No SoundCommand exists to preload this path, so the first request has to load and play
        // it.
        host.playSound(path, 1f, false, false);
        java.lang.reflect.Field pool = AdController.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((android.media.SoundPool) pool.get(controller)).wasPathPlayed(path));
    }

    @Test
    public void aSecondFlingOnTheSameAnimatorTakesOverTheFirst() {
        // A one-element array lets the listener count finishes from inside the anonymous class.
        int[] finished = {0};
        FlingAnimator fling = new FlingAnimator();
        FlingAnimator.FlingListener listener = new FlingAnimator.FlingListener() {
            @Override public void onUpdate(float t) { }
            @Override public void onFinish() { finished[0]++; }
        };
        fling.fling(100, 10, 5, listener, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The second fling starts 20 ms into the first on the same animator.
        fling.fling(100, 10, 5, listener, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a full second only one onFinish has run, so the replaced fling never reports its
        // own finish.
        assertEquals(1, finished[0]);
    }

    @Test
    public void aSensorRegisteredWhileAnEventIsDeliveredCutsNoDelivery() throws Exception {
        load("");
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sm).addSensor(light);
        SensorRegistry registry = new SensorRegistry(app, sdk);
        List<String> got = new ArrayList<>();
        for (String name : new String[]{"a", "b"}) {
            // Both handlers are placed in activeHandlers directly and receive the same light
            // event.
            registry.activeHandlers.put(name, new SensorHandler(sdk, name, Sensor.TYPE_LIGHT, light, null) {
                @Override public void handleEvent(SensorEvent event) {
                    got.add(name);
                    // Only the first delivery registers a sensor and waits, so the second returns
                    // at once.
                    if (got.size() > 1) return;
                    registry.registerSensor("light", new String[]{"lux"}, false);
                    // This holds the first delivery open for 300 ms while the new registration is
                    // under way.
                    try { Thread.sleep(300); } catch (InterruptedException e) { }
                }
            });
        }
        registry.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{1}).setTimestamp(1).build());
        // Both handlers must receive the event, so the registration does not cut the delivery
        // short.
        assertEquals(2, got.size());
    }

    @Test
    public void videoCommandPlaysPausesAndResetsTheNamedVideo() throws Exception {
        // Each trigger runs one VideoCommand on vid, with the attributes given to it.
        String cmd = "<Trigger action=\"%s\"><VideoCommand name=\"vid\" %s/></Trigger>";
        // The video does not play on its own, so only commands drive it.
        load("<Video name=\"vid\" src=\"clip.mp4\" play=\"false\" w=\"10\" h=\"10\"/><ExternalCommands>" + String.format(cmd, "vol", "sound=\"0.5\"")
                + String.format(cmd, "open", "src=\"clip.mp4\" reset=\"0\" scenetype=\"3\" scene=\"s1\"") + String.format(cmd, "play", "play=\"1\" reset=\"0\"")
                + String.format(cmd, "pause", "play=\"0\" reset=\"0\"") + String.format(cmd, "reset", "play=\"0\"") + "</ExternalCommands>");
        MediaContainerView vid = (MediaContainerView) host.namedElements.get("vid");
        // Media info is registered at basePath plus the file name, the path the video resolves,
        // before any player opens it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.basePath + "clip.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The surface is handed in by hand, as the platform would once the view is laid out.
        vid.contentView.onSurfaceTextureAvailable(new SurfaceTexture(false), 10, 10);
        host.externalCommands.fireTriggers("vol");
        assertEquals(0.5f, vid.contentView.volume, 0);
        // open sets the source resolved against basePath, along with scenetype and scene. Running
        // the looper then prepares the player.
        host.externalCommands.fireTriggers("open");
        idle();
        assertEquals(host.basePath + "clip.mp4", vid.contentView.src);
        assertEquals(3, vid.contentView.sceneType);
        assertEquals("s1", vid.contentView.scene);
        MediaPlayer player = vid.contentView.getmMediaPlayer();
        assertTrue(vid.contentView.prepared);
        // play and pause act on the same player, since reset 0 keeps it.
        host.externalCommands.fireTriggers("play");
        assertTrue(player.isPlaying());
        host.externalCommands.fireTriggers("pause");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        // Without reset 0, the command replaces the player. A new one is prepared and, with play
        // 0, left unstarted.
        host.externalCommands.fireTriggers("reset");
        idle();
        assertNotSame(player, vid.contentView.getmMediaPlayer());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(vid.contentView.getmMediaPlayer()).getState());
    }

    @Test
    public void gyroscopeBinderFallsBackToAccelerometerTiltAndUnknownSensorsRegisterNothing() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        String v = "<Variable index=\"%d\" name=\"%s\"/>";
        // Only an accelerometer is present. The gyroscope binder falls back to it, and the unknown
        // type registers nothing.
        load("<VariableBinders><SensorBinder type=\"nosuch\">" + String.format(v, 0, "n") + "</SensorBinder>"
                + "<SensorBinder type=\"gyroscope\">" + String.format(v, 0, "gx") + String.format(v, 3, "tilt") + "</SensorBinder></VariableBinders>");
        // Polls until the first listener appears.
        for (int i = 0; i < 250 && shadowOf(sm).getListeners().isEmpty(); i++) {
            Thread.sleep(20);
            controller.resume();
        }
        // After another wait and resume, there must still be exactly one listener, the fallback's.
        Thread.sleep(100);
        controller.resume();
        assertEquals(1, shadowOf(sm).getListeners().size());
        // A flat first reading, then a second reading with part of the force on x.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{0, 0, 9.8f}).setTimestamp(1).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{4.9f, 0, 8.5f}).setTimestamp(2).build());
        // The fallback publishes 0.735 at index 0 and 45 at index 3 for these two readings.
        assertEquals(0.735f, Float.parseFloat(v("gx")), 1e-4);
        assertEquals(45f, Float.parseFloat(v("tilt")), 1e-3);
        // The unknown sensor never sets its variable.
        assertNull(v("n"));
    }
}
