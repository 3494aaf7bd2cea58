package app.particles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.ad.splash.AdController;
import app.listener.GestureEventListener;
import app.settings.AnimationHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Writes a small template (template.xml at design width 360, scale 1, plus solid PNGs) and builds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public abstract class TemplateTestBase {
    /**
     * Each test gets its own folder, deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /** Calls to the template's GestureEventListener: "name args...". */
    public final List<String> events = new ArrayList<>();
    public Activity activity;
    public File dir;
    public AdController controller;
    public AnimationHost host;
    public View root;

    @Before
    public void setUpDir() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dir = tmp.newFolder();
        controller = new AdController(activity, 0, 360, 640) {
            @Override
            public void playSound(String path, float volume, boolean loop, boolean keep) {
                // Records only the file name, so tests check sounds without playing them. A path
                // with no '/' is kept whole (-1 + 1 = 0).
                events.add("sound " + path.substring(path.lastIndexOf('/') + 1));
            }
        };
        // Variables, named elements and bitmap owners are all reached through this engine.
        host = controller.getSdk().engine;
    }

    /** A w x h PNG of one colour in the template directory. */
    public void png(String name, int color, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the colours read back exactly; the quality argument is ignored
            // for PNG.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Builds the template whose root group holds body, shows it full screen and runs the looper. */
    public AnimationHost load(String body) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, AnimationHost.ROOT_FILE))) {
            // A design width of 360 on a w360dp mdpi screen gives scale 1, so template pixels
            // equal screen pixels.
            out.write(("<Template width=\"360\" height=\"640\">" + body + "</Template>").getBytes("UTF-8"));
        }
        // Every listener call is recorded and answered with null. That suits only void or object
        // results: a primitive result would throw.
        GestureEventListener listener = (GestureEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{GestureEventListener.class}, (p, m, a) -> {
                    // deepToString gives the "[s, 3, 1000, null]" form that the tests match.
                    events.add(m.getName() + (a == null ? "" : " " + Arrays.deepToString(a)));
                    return null;
                });
        root = controller.createAdView(dir.getPath(), listener);
        FrameLayout frame = new FrameLayout(activity);
        // A fixed 360x640 size, matching the template and shot().
        frame.addView(root, new FrameLayout.LayoutParams(360, 640));
        activity.setContentView(frame);
        // images load on the cache's thread; the clock stays where the template started
        waitFor(() -> host.bitmapOwners.keySet().stream().allMatch(i -> i.getBitmap() != null));
        return host;
    }

    public static void idle() {
        // Runs tasks due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Real time (up to 10 s, for a busy machine) until the engine's threads have done, running posted work. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        idle();
        // 500 rounds of 20 ms make the 10 s limit. On timeout it returns quietly, and the caller's
        // asserts report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Clock time for delayed work, real time for the engine's threads, then the posted work. */
    public static void settle(long millis) throws InterruptedException {
        // The looper clock moves first, so delayed work is due once the real sleep has let other
        // threads run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
        idle();
    }

    public <T> T named(String name) {
        // No type check here: a wrong type fails with ClassCastException where the result is
        // assigned.
        @SuppressWarnings("unchecked") T t = (T) host.namedElements.get(name);
        return t;
    }

    public Bitmap shot() {
        Bitmap b = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    /** Sends one touch event at x,y to the template's root view. */
    public boolean touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        boolean r = root.dispatchTouchEvent(e);
        // The event is recycled once dispatched; the view must not keep it.
        e.recycle();
        return r;
    }
}
