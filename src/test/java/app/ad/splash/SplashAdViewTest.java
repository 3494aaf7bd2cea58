/*
 * Drives SplashAdView through AdViewManager under Robolectric with native graphics, loading tiny
 * templates written to temporary folders with their images and marker files. Each test fills
 * params, then show creates the view with a recording listener proxy, attaches it and runs the
 * main looper, so every listener call lands in calls as its method name followed by its arguments.
 * Tests then advance simulated time, dispatch touches, send handler messages 102 and 103, and read
 * back engine variables, views and recorded calls; await polls for results produced on other
 * threads.
 */
package app.ad.splash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ads.data.AdData;
import app.particles.BrushView;
import app.particles.LayerView;
import app.particles.MediaContainerView;
import app.particles.TextWidget;
import app.log.LogDispatcher;
import app.settings.EngineHost;
import app.upload.LogUploader;
import logserver.LogServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** What SplashAdView offers the outside ad SDK, driven through AdViewManager on small templates. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SplashAdViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /** Listener calls: the method name followed by its arguments. */
    final List<Object[]> calls = new ArrayList<>();
    final AdViewManager manager = new AdViewManager();
    /**
     * Host parameters handed to createView by show; tests fill them first and may clear them
     * before a second show.
     */
    final HashMap<AdData.Key, Object> params = new HashMap<>();
    /**
     * Passed to createView and expected back, as the same object, as the first argument of the
     * recorded click and action calls.
     */
    final Map<String, String> extras = new HashMap<>(Map.of("slot", "splash"));
    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.setContext(activity);
    }

    static void png(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    /** A 180x400 template (360x800 at engine scale 2, fitted into the 360x640 screen at 0.8) with red.png beside it. */
    static File template(File dir, String attrs, String body) throws Exception {
        dir.mkdirs();
        // attrs goes inside the Template tag, as floatingTemplate uses for its title attribute.
        String xml = "<Template width=\"180\" height=\"400\" " + attrs + ">" + body + "</Template>";
        try (FileOutputStream out = new FileOutputStream(new File(dir, "template.xml"))) { out.write(xml.getBytes("UTF-8")); }
        png(new File(dir, "red.png"), Color.RED);
        return dir;
    }

    /** A button over the top of the template whose release sends command to the host. */
    static String button(String command) {
        // extend is a quoted JSON string with XML-escaped quotes; the listener is expected to
        // receive it parsed as the map {k: v}, with scenetype 1 as the argument before it.
        return "<Button x=\"0\" y=\"0\" w=\"180\" h=\"50\"><Trigger action=\"up\"><ExternCommand command=\"" + command
                + "\" scenetype=\"1\" extend=\"'{&quot;k&quot;:&quot;v&quot;}'\"/></Trigger></Button>";
    }

    SplashAdView show(File dir, boolean autoShow) {
        AdData.Listener listener = (AdData.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{AdData.Listener.class}, (p, m, a) -> {
                    Object[] call = new Object[a.length + 1];
                    call[0] = m.getName();
                    System.arraycopy(a, 0, call, 1, a.length);
                    calls.add(call);
                    return null;
                });
        // The arguments after listener are 0, extras and 7; the 7 reappears in the log test as
        // res_type.
        SplashAdView view = (SplashAdView) manager.createView(activity, dir.getPath(), 360, 640, autoShow, params, listener, 0, extras, 7);
        activity.setContentView(view);
        // Idling runs the load work posted to the main looper, so the engine exists once show
        // returns.
        idle();
        return view;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work of other threads (engine_work, postlog, the uploader) to land. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps, about 5 s, idling the main looper each round so
        // results posted back from other threads are delivered; the final assert fails if the
        // condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    Object[] call(String name) {
        // Scans newest first, so a repeated method yields its latest call; null when the listener
        // never got that method.
        for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i)[0].equals(name)) return calls.get(i);
        return null;
    }

    static void touch(View root, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one downTime and are 50 ms apart; the 500 ms idle afterwards
        // lets delayed click handling run.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void hostParamsReachTheNamedElementsAtLoadAndByMessages() throws Exception {
        File dir = template(tmp.newFolder(), "", "<Image name=\"pic\" src=\"red.png\" w=\"20\" h=\"20\"/>"
                + "<Image name=\"ad_res\" src=\"red.png\" w=\"20\" h=\"20\"/><Text name=\"title\" text=\"'x'\"/>"
                + "<Frame name=\"slot\" w=\"50\" h=\"50\"/>");
        png(new File(dir, "adres/ad_07.png"), Color.GREEN);
        png(new File(dir, "blue.png"), Color.BLUE);
        // Params are keyed by element name and type; an image value is a file path, while the
        // KEY_AD_RES value is a file name looked up in the template's adres folder.
        params.put(new AdData.Key("pic", AdData.Keys.TYPE_IMAGE), new File(dir, "blue.png").getPath());
        params.put(new AdData.Key(AdData.Keys.KEY_AD_RES, AdData.Keys.TYPE_IMAGE), "ad_07.png");
        params.put(new AdData.Key("title", AdData.Keys.TYPE_TEXT), "hello");
        params.put(new AdData.Key(AdData.Keys.KEY_PROGRESS, AdData.Keys.TYPE_NUMBER), 40);
        params.put(new AdData.Key("score", AdData.Keys.TYPE_NUMBER), 3);
        View hosted = new View(activity);
        // A host View given under a view key is expected to be added into the Frame of that name.
        params.put(new AdData.Key("slot", AdData.Keys.TYPE_VIEW), hosted);
        SplashAdView view = show(dir, false);
        EngineHost sdk = view.engine.getSdk();
        BrushView pic = (BrushView) sdk.findView("pic"), adRes = (BrushView) sdk.findView("ad_res");
        // The images are decoded off the main thread, so the test waits for both cached bitmaps.
        await(() -> pic.cachedBitmap != null && adRes.cachedBitmap != null);
        assertEquals(Color.BLUE, pic.cachedBitmap.getPixel(0, 0));
        assertEquals(Color.GREEN, adRes.cachedBitmap.getPixel(0, 0));
        assertEquals("7", sdk.getString("ad_res_index"));
        assertEquals("hello", ((TextWidget) sdk.findView("title")).text);
        assertEquals("40", sdk.getString("progress"));
        assertEquals("3", sdk.getString("score"));
        assertSame(sdk.findView("slot"), hosted.getParent());

        // message 102 after load applies at once; 103 gives the download state
        HashMap<AdData.Key, Object> update = new HashMap<>();
        update.put(new AdData.Key("title", AdData.Keys.TYPE_TEXT), "again");
        view.mainHandler.sendMessage(Message.obtain(view.mainHandler, 102, update));
        // DownloadState is an inner class, so it is built on the view instance.
        SplashAdView.DownloadState state = view.new DownloadState();
        state.state = 2;
        state.progress = 55;
        view.mainHandler.sendMessage(Message.obtain(view.mainHandler, 103, state));
        idle();
        assertEquals("again", ((TextWidget) sdk.findView("title")).text);
        assertEquals("2", sdk.getString("download_state"));
        assertEquals("55", sdk.getString("download_progress"));

        // with no KEY_AD_RES given, a file of adres/ is chosen and its digits reported
        params.clear();
        File other = template(tmp.newFolder(), "", "<Image name=\"ad_res\" src=\"red.png\" w=\"20\" h=\"20\"/>");
        png(new File(other, "adres/v12.png"), Color.GREEN);
        // The empty sub folder sits beside the PNG; the assertion on src shows the folder is not
        // the entry picked.
        new File(other, "adres/sub").mkdirs();
        BrushView chosen = (BrushView) show(other, false).engine.getSdk().findView("ad_res");
        await(() -> chosen.cachedBitmap != null);
        assertEquals(Color.GREEN, chosen.cachedBitmap.getPixel(0, 0));
        assertEquals(new File(other, "adres/v12.png").getPath(), chosen.src);
    }

    @Test
    public void countDownTicksEachSecondWhileEnabledFreezesOnHideAndGoesOnAtResume() throws Exception {
        params.put(new AdData.Key(AdData.Keys.KEY_COUNT_DOWN_ENABLED, AdData.Keys.TYPE_NUMBER), 1);
        // skip_time 3 gives the start value, and onLoadSuccess carries it in milliseconds as its
        // fourth argument.
        SplashAdView view = show(template(tmp.newFolder(), "", "<Var name=\"skip_time\" expression=\"3\"/>"), true);
        EngineHost sdk = view.engine.getSdk();
        assertEquals("3", sdk.getString(AdData.Keys.KEY_COUNT_DOWN));
        assertEquals(Map.of(AdData.Keys.KEY_COUNT_DOWN_MS, 3000), call("onLoadSuccess")[4]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", sdk.getString(AdData.Keys.KEY_COUNT_DOWN));
        // releaseView pauses the countdown: three more seconds leave it at 2.
        manager.releaseView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("2", sdk.getString(AdData.Keys.KEY_COUNT_DOWN));
        manager.playView(view);
        // After playView two ticks reach 0 and the remaining three seconds leave it at 0, not
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("0", sdk.getString(AdData.Keys.KEY_COUNT_DOWN));

        // a time given by the host starts it again from there
        HashMap<AdData.Key, Object> update = new HashMap<>();
        update.put(new AdData.Key(AdData.Keys.KEY_COUNT_DOWN, AdData.Keys.TYPE_NUMBER), 5);
        // A host countdown of 5 restarts it from 5, so one second later it reads 4.
        view.mainHandler.sendMessage(Message.obtain(view.mainHandler, 102, update));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4", sdk.getString(AdData.Keys.KEY_COUNT_DOWN));
    }

    @Test
    public void engineMessagesReachTheListenerWithParamsAndTheTouch() throws Exception {
        String[] ids = {"adclick_btn_go:shop", "adclick_not_btn_x", "useraction_y:t", "scene_s:video", "other"};
        StringBuilder body = new StringBuilder();
        // Each button is 50 high and row i is moved to y = i*60, so row i spans i*60 to i*60+50 in
        // template units.
        for (int i = 0; i < ids.length; i++) body.append(button(ids[i]).replace("y=\"0\"", "y=\"" + i * 60 + "\""));
        SplashAdView view = show(template(tmp.newFolder(), "", body.toString()), true);
        Map<String, String> json = Map.of("k", "v");
        for (int i = 0; i < ids.length; i++) {
            // container points over row i; the ad view is scaled by view.scale and centred
            int x0 = (int) (view.adView.getTranslationX() + 100 * view.scale);
            // Template units are doubled to engine units, multiplied by view.scale and offset by
            // the centring translation; +20 lands inside row i. At scale 0.8 with no vertical
            // offset, row 2 is touched at y = 140*2*0.8 = 224.
            int y0 = (int) (view.adView.getTranslationY() + (i * 60 + 20) * 2 * view.scale);
            touch(view, x0, y0, x0 + 15, y0 + 10);
            Object[] last = calls.get(calls.size() - 1);
            if (i == 0) {
                AdData.TouchInfo info = (AdData.TouchInfo) last[3];
                // Only the first row checks the TouchInfo, within one pixel of the dispatched down
                // and up points.
                assertEquals(x0, info.downX, 1);
                assertEquals(y0, info.downY, 1);
                assertEquals(x0 + 15, info.upX, 1);
                assertEquals(y0 + 10, info.upY, 1);
                assertEquals(MotionEvent.ACTION_UP, info.upEvent.getAction());
            }
            // For every row but the scene one, argument 3 is a TouchInfo and is nulled before
            // comparing; for the scene it holds the text after the colon.
            if (i != 3) last[3] = null;
            assertSame(extras, last[1]);
            last[1] = null;
            // The id is split at its colon and the text after it passed separately, with an empty
            // string when there is none; the btn id comes with 0 and the not_btn id with 1, then
            // scenetype 1 and the parsed extend map.
            Object[][] expected = {
                    {"doAdClick", null, "adclick_btn_go", null, 0, "shop", 1, json},
                    {"doAdClick", null, "adclick_not_btn_x", null, 1, "", 1, json},
                    {"doAction", null, "useraction_y", null, "t", 1, json},
                    {"onSceneExpose", null, "scene_s", "video", 1, json},
                    {"doOtherAction", null, "other", null, 1, json}};
            assertArrayEquals(expected[i], last);
        }
    }

    @Test
    public void templateVideoEventsReachTheListener() throws Exception {
        File dir = tmp.newFolder();
        // The shadow player is told that v.mp4 in this folder lasts 3000 ms with no preparation
        // delay, so playback runs on simulated time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir.getPath() + "/v.mp4"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        SplashAdView view = show(template(dir, "", "<Video name=\"vid\" src=\"v.mp4\" w=\"100\" h=\"50\" scene=\"clip\" scenetype=\"1\" report=\"1\"/>"), true);
        MediaContainerView video = (MediaContainerView) view.engine.getSdk().engine.namedElements.get("vid");
        // A surface must be available before playback, so the test supplies one by hand.
        video.contentView.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 50);
        video.startPlayback();
        // 1.5 s of play, a pause, then 2 s more runs past the 3 s end, so start, progress, pause
        // and end are all produced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        video.pausePlayback();
        idle();
        video.startPlayback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        List<Object> events = new ArrayList<>();
        // Each event name is kept once, in the order of its first call, since progress repeats.
        for (Object[] c : calls) if (((String) c[0]).startsWith("onVideo") && !events.contains(c[0])) events.add(c[0]);
        assertEquals(List.of("onVideoStart", "onVideoProgress", "onVideoPause", "onVideoPlayEnd"), events);
        // The Video's scene attribute arrives as the first argument of onVideoStart.
        assertEquals("clip", call("onVideoStart")[2]);
    }

    @Test
    public void splashViewShowsTheBackgroundAndReportsTheDisplayDuration() throws Exception {
        File dir = template(tmp.newFolder(), "", "");
        Bitmap bj = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bj.eraseColor(Color.BLUE);
        // bj.jpg beside the template becomes the background image view, the first child.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bj.jpg"))) { bj.compress(Bitmap.CompressFormat.JPEG, 100, out); }
        params.put(AdData.Key.KEY_SKIP_TIME, 5);
        SplashAdView view = show(dir, false);
        // The skip time of 5 s is reported as a 5000 ms display duration in the first listener
        // call.
        assertEquals(Map.of(AdData.Keys.DISPLAY_DURATION, 5000), calls.get(0)[2]);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) view.getChildAt(0)).getDrawable()).getBitmap();
        // JPEG is lossy, so the blue channel is compared within 2.
        assertEquals(255, Color.blue(shown.getPixel(1, 1)), 2);
        assertSame(view.adView, view.getChildAt(1));

        // no_first_draw leaves the background out; a video template without a skip time shows 6 s
        params.clear();
        calls.clear();
        // Marker files: no_first_draw leaves out the background and isVideo makes a missing skip
        // time show 6 s.
        new File(dir, "no_first_draw").createNewFile();
        new File(dir, "isVideo").createNewFile();
        view = show(dir, false);
        assertEquals(Map.of(AdData.Keys.DISPLAY_DURATION, 6000), calls.get(0)[2]);
        assertEquals(1, view.getChildCount());
    }

    @Test
    public void eachViewEventIsPostedOnceToTheLogServer() throws Exception {
        LogServer server = new LogServer();
        // The uploader takes the server address from this system property, which finally clears
        // again.
        System.setProperty(LogUploader.SERVER_PROPERTY, server.url());
        try {
            android.net.ConnectivityManager cm = activity.getSystemService(android.net.ConnectivityManager.class);
            // An active Wi-Fi network is set so that each body reports iswifi as true.
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, true));
            LogDispatcher.instance = null; // its first context is kept: this test's application
            File dir = template(tmp.newFolder(), "", button("useraction_y:t") + button("adclick_btn_go:shop").replace("y=\"0\"", "y=\"100\""));
            // The folder name under res_id_info becomes the res_id of each event.
            new File(dir, "res_id_info/res_42").mkdirs();
            params.put(AdData.Key.KEY_AD_ID, "ad-1");
            params.put(AdData.Key.KEY_USER_ID, "user-9");
            SplashAdView view = show(dir, true);
            int x = (int) (view.adView.getTranslationX() + 100 * view.scale);
            // The first touch hits the useraction button at the top, the second the adclick button
            // 100 template units lower.
            touch(view, x, (int) (50 * view.scale), x, (int) (50 * view.scale));
            touch(view, x, (int) (250 * view.scale), x, (int) (250 * view.scale));
            manager.releaseView(view);
            // Release then removal produce view_hide and view_destroy.
            manager.removeView(view);
            File broken = tmp.newFolder();
            new File(broken, "res_id_info/res_err").mkdirs();
            // A folder holding only res_id_info/res_err and no template fails to load, giving a
            // second event stream under res_err.
            show(broken, false);

            List<String> order = List.of("view_start_load", "view_resume", "view_load_success", "useraction", "adaction", "view_hide", "view_destroy");
            List<JSONObject> posted = new ArrayList<>();
            // Seven events for res_42 and four for res_err are expected; the wait needs ten and
            // the pause lets the rest arrive before the exact lists are compared.
            await(() -> server.bodies.size() >= 10);
            Thread.sleep(300);
            for (String body : server.bodies) {
                JSONObject sent = new JSONObject(body);
                assertEquals("adssdkdex", sent.getString("appId"));
                // Each body nests JSON in strings twice: json holds the log info, and its ecnt
                // holds the event itself.
                JSONObject info = new JSONObject(sent.getString("json"));
                assertEquals("hd_log_info", info.getString("eid"));
                assertTrue(info.getJSONObject("device").getBoolean("iswifi"));
                assertEquals(activity.getPackageName(), info.getJSONObject("mainapp").getString("pkg"));
                posted.add(new JSONObject(info.getString("ecnt")));
            }
            List<String> actions = new ArrayList<>();
            for (JSONObject event : posted) {
                if (!event.getString("res_id").equals("res_42")) continue;
                actions.add(event.getString("action_message"));
                assertEquals("ad-1", event.getString("ad_id"));
                assertEquals("user-9", event.getString("user_id"));
                // res_type matches the 7 passed as the last createView argument.
                assertEquals(7, event.getInt("res_type"));
                if (event.getString("action_message").equals("useraction")) {
                    assertEquals("t", event.getString("scene"));
                    assertEquals("useraction_y", event.getString("action"));
                }
            }
            assertEquals(order, actions);
            List<String> failed = new ArrayList<>();
            for (JSONObject event : posted) if (event.getString("res_id").equals("res_err")) failed.add(event.getString("action_message"));
            assertEquals(List.of("view_start_load", "view_load_error", "view_hide", "view_destroy"), failed);
        } finally {
            System.clearProperty(LogUploader.SERVER_PROPERTY);
            server.stop();
        }
    }

    /** A splash whose countdown button shows the floating icon, with close/ and floating/ beside it. */
    File floatingTemplate(int revealMs) throws Exception {
        // The last field of the title attribute takes revealMs; the close sub-template sends
        // anim_end 1500 ms after resume, and the floating one gives the icon its place and size.
        File dir = template(tmp.newFolder(), "title=\"10,20,400,0," + revealMs + "\"", button("useraction_countdown")
                + "<Var name=\"have_float_icon\" expression=\"1\"/><Var name=\"show_icon\" expression=\"1\"/>");
        template(new File(dir, "close"), "", "<ExternalCommands><Trigger action=\"resume\">"
                + "<ExternCommand command=\"anim_end\" delay=\"1500\"/></Trigger></ExternalCommands>");
        template(new File(dir, "floating"), "", "<Var name=\"ad_x\" expression=\"30\"/><Var name=\"ad_y\" expression=\"40\"/>"
                + "<Var name=\"ad_width\" expression=\"60\"/><Var name=\"ad_height\" expression=\"50\"/>");
        return dir;
    }

    <T extends View> T child(Class<T> type) {
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        // Only direct children of the decor view are searched, returning null if none matches.
        for (int i = 0; i < decor.getChildCount(); i++) if (type.isInstance(decor.getChildAt(i))) return type.cast(decor.getChildAt(i));
        return null;
    }

    // Under native graphics a RenderNode animator never finishes (no hardware renderer), and the
    // legacy mode cannot share this JVM (unity-core loads once), so the reveal's end is not reached here.
    @Test
    public void closeOverlayPlaysAndTheFloatingIconIsPlacedWhereTheEngineSays() throws Exception {
        SplashAdView view = show(floatingTemplate(300), true);
        // The touch lands on the countdown button across the template's top.
        touch(view, 100, 40, 100, 40);
        CloseOverlayView close = child(CloseOverlayView.class);
        FloatingAdView floating = child(FloatingAdView.class);
        assertEquals(View.VISIBLE, close.getVisibility());
        // The icon stays hidden because the reveal never ends here, yet its place and size already
        // come from the floating template's ad_x, ad_y, ad_width and ad_height.
        assertEquals(View.GONE, floating.getVisibility());
        assertEquals(30, floating.getTranslationX(), 0);
        assertEquals(40, floating.getTranslationY(), 0);
        assertEquals(60, floating.getLayoutParams().width);
        assertEquals(50, floating.getLayoutParams().height);
        // Outside hide mode the splash stays in the content view.
        assertSame(view, ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void removeViewWaitsFourSecondsWhileTheIconShowsInHideMode() throws Exception {
        SplashAdView slow = show(floatingTemplate(9000), true);
        // Hide mode is set before the touch that starts the reveal.
        slow.config.mode = CircularRevealHelper.MODE_HIDE;
        touch(slow, 100, 40, 100, 40);
        // in hide mode the splash itself moves onto the decor view to be revealed
        assertSame(slow, child(SplashAdView.class));
        manager.removeView(slow);
        // After 3 s the engine still exists; by 4 s removal has released it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNotNull(slow.engine);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(slow.engine);
    }

    @Test
    public void paramsSentBeforeLoadWinRepeatBecomesOneAndCountdownWaitsForItsFlag() throws Exception {
        File dir = template(tmp.newFolder(), "", "<Image name=\"pic\" src=\"red.png\" w=\"20\" h=\"20\"/><Text name=\"title\" text=\"'x'\"/>");
        params.put(new AdData.Key("title", AdData.Keys.TYPE_TEXT), "from constructor");
        AdData.Listener listener = (AdData.Listener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AdData.Listener.class}, (p, m, a) -> null);
        // The view is created but not attached, so the messages below arrive before load; extras
        // is null here.
        SplashAdView view = (SplashAdView) manager.createView(activity, dir.getPath(), 360, 640, false, params, listener, 0, null, 7);
        // params sent before load replace the constructor's; of several only the last is kept
        HashMap<AdData.Key, Object> early = new HashMap<>(), later = new HashMap<>();
        early.put(new AdData.Key("title", AdData.Keys.TYPE_TEXT), "early");
        later.put(new AdData.Key("title", AdData.Keys.TYPE_TEXT), "later");
        later.put(new AdData.Key("pic", AdData.Keys.TYPE_IMAGE), new File(dir, "missing.png").getPath());
        later.put(new AdData.Key(AdData.Keys.KEY_REPEAT, AdData.Keys.TYPE_NUMBER), 0);
        later.put(new AdData.Key(AdData.Keys.KEY_COUNT_DOWN, AdData.Keys.TYPE_NUMBER), 4);
        view.mainHandler.sendMessage(Message.obtain(view.mainHandler, 102, early));
        view.mainHandler.sendMessage(Message.obtain(view.mainHandler, 102, later));
        // Attaching starts the load, which applies the params received earlier.
        activity.setContentView(view);
        idle();
        EngineHost sdk = view.engine.getSdk();
        assertEquals("later", ((TextWidget) sdk.findView("title")).text);
        // A repeat of 0 is stored as 1.
        assertEquals("1", sdk.getString(AdData.Keys.KEY_REPEAT));
        Thread.sleep(200);
        idle();
        // The image path names a missing file, so no bitmap is cached even after waiting.
        assertNull(((BrushView) sdk.findView("pic")).cachedBitmap);
        // a countdown time given while disabled waits for the enabled flag
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Although a countdown of 4 was given, nothing counts while the enabled flag is unset.
        assertNull(sdk.getString(AdData.Keys.KEY_COUNT_DOWN));
        HashMap<AdData.Key, Object> enable = new HashMap<>();
        enable.put(new AdData.Key(AdData.Keys.KEY_COUNT_DOWN_ENABLED, AdData.Keys.TYPE_NUMBER), 1);
        view.mainHandler.sendMessage(Message.obtain(view.mainHandler, 102, enable));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once enabled it starts from the given 4, and one tick makes 3.
        assertEquals("3", sdk.getString(AdData.Keys.KEY_COUNT_DOWN));
    }

    @Test
    public void openingSceneIsReportedAndOddActionIdsKeepWholeIds() throws Exception {
        File dir = template(tmp.newFolder(), "", button("adclick_btn_a:b:c") + button("scene_x").replace("y=\"0\"", "y=\"100\"")
                + "<Var name=\"first_scene_name\" type=\"string\" expression=\"'intro'\"/><Var name=\"first_scene_type\" expression=\"2\"/>"
                + "<Var name=\"first_scene_log\" type=\"string\" expression=\"'{&quot;k&quot;:&quot;v&quot;,&quot;elapsed&quot;:&quot;old&quot;}'\"/>");
        SplashAdView view = show(dir, true);
        // On load, the first_scene vars produce a doAction with the id useraction_openadshow, the
        // scene name, its type and the parsed log map.
        Object[] open = call("doAction");
        assertEquals("useraction_openadshow", open[2]);
        assertEquals("intro", open[4]);
        assertEquals(2, open[5]);
        assertEquals("v", ((Map) open[6]).get("k"));
        // The log's elapsed value is replaced by an Integer.
        assertTrue(((Map) open[6]).get("elapsed") instanceof Integer);
        assertEquals("intro", call("onLoadSuccess")[2]);
        int x = (int) (view.adView.getTranslationX() + 100 * view.scale);
        touch(view, x, (int) (50 * view.scale), x, (int) (50 * view.scale));
        // With more than one colon the id is passed whole and the text after it is empty.
        assertEquals("adclick_btn_a:b:c", call("doAdClick")[2]);
        assertEquals("", call("doAdClick")[5]);
        touch(view, x, (int) (250 * view.scale), x, (int) (250 * view.scale));
        assertEquals("scene_x", call("onSceneExpose")[2]);
        // Without a colon the scene id is also passed as the scene name.
        assertEquals("scene_x", call("onSceneExpose")[3]);
    }
}
