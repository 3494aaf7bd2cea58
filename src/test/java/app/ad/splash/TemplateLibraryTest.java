/*
 * Drives the ad template library end to end under Robolectric on a 360x640 mdpi screen with native
 * graphics. Each test writes a template directory holding template.xml and a red PNG into a
 * temporary folder. The shared AdViewManager builds a SplashAdView for it, the view is attached to
 * a real activity, and the main looper is idled so loading finishes. Listener calls are captured
 * by method name in calls, so the order of load callbacks can be checked. The view's engine and
 * its EngineHost variables are then read to check scaling, play and pause order, drawing, touch
 * handling and bitmap loading.
 */
package app.ad.splash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ads.data.AdData;
import animation2.Animation;
import app.listener.BitmapInfo;
import app.particles.BrushView;
import app.particles.TouchLayout;
import app.settings.EngineHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The template library's chain: AdViewManager → SplashView → AdController → EngineHost → AnimationHost. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TemplateLibraryTest {
    /**
     * Holds each test's template directories; the rule deletes them after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Method names of listener calls, in order; cleared mid-test before a second load is checked.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * JUnit builds a fresh test instance per method, so every test starts with its own manager.
     */
    final AdViewManager manager = new AdViewManager();
    Activity activity;

    @Before
    public void setUp() {
        // A fully set-up activity supplies the context and the window that views are attached to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.setContext(activity);
    }

    AdData.Listener listener() {
        // Dynamic proxy for the listener interface: every call, whatever the method, appends its
        // name to calls and returns null.
        return (AdData.Listener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AdData.Listener.class},
                (p, m, a) -> { calls.add(m.getName()); return null; });
    }

    /** A template directory holding template.xml and red.png, a 4x2 red image. */
    File template(String body, int height) throws Exception {
        File dir = tmp.newFolder();
        // Design width is fixed at 180, so on this 360-wide screen the template scales by 2, and
        // height sets the design's aspect for fit and fill.
        String xml = "<Template width=\"180\" height=\"" + height + "\">" + body + "</Template>";
        try (FileOutputStream out = new FileOutputStream(new File(dir, "template.xml"))) { out.write(xml.getBytes("UTF-8")); }
        // A 4x2 bitmap rather than a square one, so size checks can tell width from height.
        Bitmap red = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "red.png"))) { red.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return dir;
    }

    SplashAdView show(File dir, int wHMode) {
        // The container is the screen's 360x640 and autoShow is false; the caller chooses the
        // width/height mode (0 fits, 2 fills, per the first test).
        SplashAdView view = (SplashAdView) manager.createView(activity, dir.getPath(), 360, 640, false, null, listener(), wHMode, null, 1);
        activity.setContentView(view);
        // Loading completes only when queued main-looper work runs; idling here makes the
        // callbacks and layout happen before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void createViewLoadsFitsAndIsControlledByTheManager() throws Exception {
        File dir = template("", 400);
        SplashAdView view = (SplashAdView) manager.createView(activity, dir.getPath(), 360, 640, false, null, listener(), 0, null, 1);
        // No id exists until the view is attached and the looper has run the load.
        assertNull(view.getViewId());
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // An exact list: a successful load reports preLoadInfo and then onLoadSuccess, with no
        // other listener call.
        assertEquals(List.of("preLoadInfo", "onLoadSuccess"), calls);
        assertTrue(view.getViewId().startsWith(dir.getPath() + "/{"));
        // the 180x400 design is 360x800 on this screen: fit scales it into the container, fill covers it
        float w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
        // For example, a 360x640 measured view gives min(1, 0.8) = 0.8 here, and max(1, 0.8) = 1
        // in mode 2 below.
        assertEquals(Math.min(w / 360, h / 800), view.adView.getScaleX(), 1e-4);
        assertEquals(Math.max(w / 360, h / 800), show(template("", 400), 2).adView.getScaleX(), 1e-4);

        // Kept before removal, since removeView clears view.engine.
        EngineHost sdk = view.engine.getSdk();
        manager.playView(view);
        assertFalse(sdk.engine.paused);
        manager.setViewMuted(view, true);
        // Muting reaches the template as the variable mute_external set to the string "1".
        assertEquals("1", sdk.getString("mute_external"));
        manager.releaseView(view);
        // releaseView both marks the view hidden and pauses the engine.
        assertTrue(view.hidden);
        assertTrue(sdk.engine.paused);
        manager.removeView(view);
        // removeView drops the engine and every child view.
        assertNull(view.engine);
        assertEquals(0, view.getChildCount());

        calls.clear();
        // An empty folder has no template.xml, so loading fails and the listener gets onLoadFailed
        // after preLoadInfo.
        show(tmp.newFolder(), 0);
        assertEquals(List.of("preLoadInfo", "onLoadFailed"), calls);
    }

    @Test
    public void aViewRunsFromItsFirstShowOnce() throws Exception {
        // ani runs from 0 to 10000 over 10000 ms, so its value reads as milliseconds since its
        // clock started; the resume and pause triggers count external commands into resumes and
        // pauses.
        SplashAdView view = show(template("<Var name=\"ani\"><VariableAnimation><AniFrame value=\"0\" time=\"0\"/>"
                + "<AniFrame value=\"10000\" time=\"10000\"/></VariableAnimation></Var><ExternalCommands><Trigger action=\"resume\">"
                + "<VariableCommand name=\"resumes\" expression=\"#resumes+1\"/></Trigger><Trigger action=\"pause\">"
                + "<VariableCommand name=\"pauses\" expression=\"#pauses+1\"/></Trigger></ExternalCommands>", 320), 0);
        EngineHost sdk = view.engine.getSdk();
        int[] ticks = {0};
        // A probe added straight to the engine counts every update call made by the tick loop.
        sdk.engine.addAnimation(new Animation() {
            @Override public void update() { ticks[0]++; }
            @Override public long getDuration() { return 0; }
            @Override public void applyTime(long time) { }
            @Override public boolean parseKeyFrames(XmlPullParser parser) { return false; }
        });
        // Value before any show, used to prove that the variable animation has not advanced.
        String ani = sdk.getString("ani");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // created with autoShow false: nothing runs before playView
        assertEquals(0, ticks[0]);
        assertEquals(ani, sdk.getString("ani"));
        assertNull(sdk.getString("resumes"));
        manager.releaseView(view); // a hide before the first show pauses nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.playView(view);
        manager.playView(view); // a shown view is not resumed again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // "1.0" and not "2.0", because the second playView found the view already shown.
        assertEquals("1.0", sdk.getString("resumes"));
        assertNull(sdk.getString("pauses"));
        // One tick chain at frameInterval ms per frame allows about 1000/(frameInterval-3)+1
        // updates in a second, and a second chain would roughly double that; a 16 ms interval, for
        // example, bounds it at 1000/13+1 = 77.
        assertTrue(ticks[0] <= 1000 / (sdk.engine.frameInterval - 3) + 1); // one tick chain
        // About 1000 after one second of play, although the view was created two seconds earlier,
        // so the clock started at the show.
        assertEquals(1000, Float.parseFloat(sdk.getString("ani")), 100); // from the show on
        manager.removeView(view);
        // The pause trigger runs when the removed view's engine pauses, and it is counted after
        // the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.0", sdk.getString("pauses"));
    }

    @Test
    public void groupDrawsImageFrameAndTextAtScaledPositions() throws Exception {
        SplashAdView view = show(template("<Group x=\"10\" y=\"20\">"
                + "<Image name=\"pic\" src=\"red.png\" x=\"5\" y=\"5\" w=\"40\" h=\"20\"/>"
                + "<Frame bg=\"#00ff00\" x=\"60\" y=\"5\" w=\"30\" h=\"30\"/>"
                + "<Text text=\"'II'\" size=\"20\" color=\"#0000ff\" x=\"5\" y=\"100\"/></Group>", 320), 0);
        // The element named in the template; Image elements come back as BrushViews.
        BrushView pic = (BrushView) view.engine.getSdk().findView("pic");
        // The bitmap decodes off the main thread; this polls for up to 500 rounds of 20 ms, idling
        // the looper so that results posted back are applied.
        for (int i = 0; i < 500 && pic.imageSource.getBitmap() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A screen-sized bitmap that the view draws into directly, so pixels can be read back.
        Bitmap shot = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // scale 2: the image covers (30,50)-(110,90), the frame (140,50)-(200,110), the text starts at y 240
        assertEquals(Color.RED, shot.getPixel(31, 51));
        assertEquals(Color.RED, shot.getPixel(108, 88));
        // Just past the image's far corner at (110,90).
        assertNotEquals(Color.RED, shot.getPixel(112, 92));
        assertEquals(Color.GREEN, shot.getPixel(141, 51));
        assertEquals(Color.GREEN, shot.getPixel(198, 108));
        int blue = 0;
        // The text is checked by counting exact blue pixels in the 50x50 box from (30,240), not by
        // testing one pixel.
        for (int y = 240; y < 290; y++) for (int x = 30; x < 80; x++) if (shot.getPixel(x, y) == Color.BLUE) blue++;
        assertTrue(blue > 20);
        // Nothing draws at (300,400), so that pixel stays fully transparent, 0.
        assertEquals(0, shot.getPixel(300, 400));
    }

    @Test
    public void touchRecordsVariablesAndDrivesButtonsAndCallbacks() throws Exception {
        // twice is recomputed from downs, and the up trigger stores touch_x times 10 at the moment
        // of release.
        SplashAdView view = show(template("<Var name=\"twice\" expression=\"#downs*2\"/><Button x=\"10\" y=\"10\" w=\"50\" h=\"50\">"
                + "<Trigger action=\"down\"><VariableCommand name=\"downs\" expression=\"#downs+1\"/></Trigger>"
                + "<Trigger action=\"up\"><VariableCommand name=\"ups\" expression=\"#touch_x*10\"/></Trigger>"
                + "</Button>", 320), 0);
        TouchLayout root = (TouchLayout) view.adView;
        EngineHost sdk = view.engine.getSdk();
        long t = SystemClock.uptimeMillis();
        // Raw view coordinates: at scale 2 the down at (40,50) is design point (20,25), inside the
        // button's design box (10,10)-(60,60).
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 50, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 60, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 70, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // touch_begin_x and touch_begin_y keep the down point, while touch_x and touch_y follow
        // the latest point, here the up at (60,70) halved to (30,35).
        assertEquals("20.0", sdk.getString("touch_begin_x"));
        assertEquals("25.0", sdk.getString("touch_begin_y"));
        assertEquals("30.0", sdk.getString("touch_x"));
        assertEquals("35.0", sdk.getString("touch_y"));
        assertEquals("1.0", sdk.getString("downs"));
        assertEquals("2.0", sdk.getString("twice"));
        // 30 times 10, because touch_x already held the up position when the up trigger ran.
        assertEquals("300.0", sdk.getString("ups"));
        // the engine callbacks give the splash view where the touch began and where it ended
        assertEquals(40, view.downX);
        assertEquals(60, view.upX);
        // a touch outside the button fires nothing
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_DOWN, 300, 500, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Still "1.0", because (300,500) is design point (150,250), outside the button.
        assertEquals("1.0", sdk.getString("downs"));
    }

    @Test
    public void imageIsDecodedOnceScaledWithItsSizeTheRightWayRound() throws Exception {
        // The Image has no w or h, so it takes the bitmap's own size times the scale.
        File dir = template("<Image name=\"pic\" src=\"red.png\"/>", 320);
        SplashAdView view = show(dir, 0);
        BrushView pic = (BrushView) view.engine.getSdk().findView("pic");
        // the 4x2 image at scale 2 sizes the unsized Image 8 wide and 4 high
        assertEquals(8, pic.getMeasuredWidth());
        assertEquals(4, pic.getMeasuredHeight());
        for (int i = 0; i < 500 && pic.imageSource.getBitmap() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap bitmap = pic.imageSource.getBitmap();
        // The decoded bitmap itself is scaled to 8x4, not kept at 4x2.
        assertEquals(8, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
        // Loading the same path at the same scale again returns the same Bitmap object instead of
        // a new decode.
        BitmapInfo again = view.engine.loadBitmap(dir.getPath() + "/red.png", 2f, 4);
        assertEquals(8, again.getWidth());
        assertEquals(4, again.getHeight());
        assertSame(bitmap, again.getBitmap());
        // A buffer keeps exactly the size asked for.
        BitmapInfo buffer = view.engine.createBitmapBuffer(6, 3, Bitmap.Config.ARGB_8888);
        assertEquals(6, buffer.getWidth());
        assertEquals(3, buffer.getHeight());
    }
}
