/*
 * Robolectric tests that build MainActivity and check its full-screen window, the splash overlay
 * and splash ad, the timed auto-ad scheduler and the screen-lock broadcast receiver. The app keeps
 * its state in static fields and singletons (SplashManager, AdTaskScheduler, ControlHelper,
 * AdManager), and the tests read and set those fields directly. Time moves only when a test calls
 * idleFor on the paused main looper, so each assertion depends on how many milliseconds have been
 * idled before it. setUp resets the shared statics first, because they outlive the activities that
 * set them.
 */
package com.fire.unitybridge;

import static ad.platform.AdTestRig.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import ad.platform.AdsManager;
import ad.platform.PlaybackController;
import ad.platform.PlaybackListener;
import ads.manager.AdManager;
import ads.task.AdTaskScheduler;

import com.google.extra.GameHelper;
import com.seven.zdb.vivo.R;
import com.ss.fire.utils.ControlHelper;
import com.ss.fire.utils.PermissionHelper;
import com.ss.fire.utils.PreferenceStore;
import com.ss.fire.utils.StringHasher;
import com.ss.lib_ads.api.SplashActivity;
import com.ss.lib_ads.api.VivoAdService;
import com.ss.lib_ads.utils.AdLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import splash.SplashManager;

/** The game activity: splash overlay, splash ad, auto-ad scheduler, lock-screen receiver. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Listener events in arrival order: "playing:reason" for state changes and "stop" for stops.
     * JUnit builds a new instance for each test, so the list starts empty every time.
     */
    final List<String> playback = new ArrayList<>();

    /**
     * Static state survives from one test to the next in the same JVM. Without this reset, an
     * earlier test's splash view, task table, scheduler clock or banner flags would change what
     * the next test sees.
     */
    @Before
    public void setUp() {
        PreferenceStore.preferencesCache.clear();
        SplashManager.currentActivity = null;
        SplashManager.splashRemoved = false;
        SplashManager.splashView = null;
        AdTaskScheduler.tasks.clear();
        AdTaskScheduler.curTime = 0;
        AdTaskScheduler.bannerShowing = false;
        AdTaskScheduler.bannerCloseTime = 0;
        // Cleared so only tests that install their own auto-ad config get scheduled ads.
        ControlHelper.getInstance().autoAdItem = null;
        AdManager.interactionShowing = AdManager.videoPlaying = false;
    }

    /**
     * After init, idleFor(0) runs the main-looper tasks already due, so anything the init posts
     * has run before the test asserts.
     */
    static void initAds() {
        AdsManager.getInstance().init(RuntimeEnvironment.getApplication(), null, null);
        idleFor(0);
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that becomes due. Calls add
     * up: idleFor(9800) then idleFor(200) reaches the 10000 ms mark.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Takes the next queued started-activity intent, or null if there is none. Each call consumes
     * one intent.
     */
    static Intent nextStarted(ActivityController<?> c) {
        return shadowOf(c.get()).getNextStartedActivity();
    }

    @Test
    public void splashOverlayCoversTheGameOnItsFirstActivity() {
        // setup() runs create, start, resume and visible, so the window flags and overlay are
        // already in place.
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        WindowManager.LayoutParams attrs = game.getWindow().getAttributes();
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attrs.layoutInDisplayCutoutMode);
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertSame(game, GameHelper.getInstance().context);
        // The cast fails unless the splash view is an ImageView.
        ImageView overlay = (ImageView) SplashManager.splashView;
        assertEquals(R.drawable.bg_splash_game, shadowOf(overlay.getDrawable()).getCreatedFromResId());
        // unity.splash-mode "2" in the manifest: centre crop.
        assertEquals(ImageView.ScaleType.CENTER_CROP, overlay.getScaleType());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // A later activity gets the window setup but no overlay and no new GameHelper context.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second activity replaces currentActivity but keeps the same splash view, and the
        // GameHelper context stays the first activity.
        assertSame(overlay, SplashManager.splashView);
        assertSame(game, GameHelper.getInstance().context);
        assertSame(second, SplashManager.currentActivity);
    }

    @Test
    public void overlayGoesAfterTenSecondsWhenTheAdSdkIsNotReady() {
        // The SDK is marked not ready and no state listener is set, so readiness never arrives and
        // only the timeout can remove the overlay.
        VivoAdService.getInstance().initialized = false;
        AdsManager.getInstance().setStateListener(null);
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        View overlay = SplashManager.splashView;
        // Still visible at 9800 ms. The extra 200 ms reaches 10000 ms, where the overlay turns
        // invisible and splashRemoved is set.
        idleFor(9800);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idleFor(200);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertTrue(SplashManager.splashRemoved);
        // The SDK is not ready, so no splash ad opens.
        assertNull(nextStarted(game));
    }

    @Test
    public void overlayGoesOnceTheAdSdkIsReadyAndTheSplashAdPlaysBackToTheGame() {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        // The ads are initialised after the activity exists, so readiness arrives while the
        // overlay is up.
        initAds();
        View overlay = SplashManager.splashView;
        idleFor(200);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        Intent splash = nextStarted(game);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("splash_unit_001", splash.getStringExtra("adId"));
        assertEquals(R.drawable.kaipinglogo, splash.getIntExtra("bottomIcon", 0));
        // Idling past the 10 s timeout starts no second splash, because the overlay was already
        // removed once.
        idleFor(10000);
        assertNull("removed once", nextStarted(game));

        assertNotNull(PlaybackController.getInstance().getListener());
        // The recorder replaces the listener that the splash path installed, so later ad events
        // land in playback.
        PlaybackController.getInstance().setListener(recorder());
        ActivityController<SplashActivity> ad = Robolectric.buildActivity(SplashActivity.class, splash).setup();
        idleFor(0);
        assertEquals(1, ad.get().adContainer.getChildCount());
        // After 3000 ms the ad reports stop and its activity finishes.
        idleFor(3000);
        assertEquals(List.of("stop"), playback);
        assertTrue(ad.get().isFinishing());

        // An ad that fails to load tells the listener and finishes too.
        ActivityController<SplashActivity> failed = Robolectric.buildActivity(SplashActivity.class,
                new Intent(splash).putExtra("adId", "")).setup();
        idleFor(0);
        assertTrue(playback.get(1).startsWith("false:"));
        assertTrue(failed.get().isFinishing());
    }

    @Test
    public void splashAdRulesNoAdsSwitchAndFiveSecondGuard() throws Exception {
        // lastShowTime is private, so reflection sets it to 0. Otherwise a show left over in the
        // singleton from an earlier test could still fall inside the five-second guard.
        java.lang.reflect.Field lastShow = AdsManager.class.getDeclaredField("lastShowTime");
        lastShow.setAccessible(true);
        lastShow.setLong(AdsManager.getInstance(), 0);
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        initAds();
        // Drops intents started during setup and init, so only the showSplash calls below are
        // counted.
        shadowOf(game.get()).clearNextStartedActivities();
        // The no-ads switch is stored as a hash of the package name plus a marker. With it set,
        // AdManager.showSplash starts nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences(PermissionHelper.prefFileName, 0).edit()
                .putString("V_NO_AD", StringHasher.hash(game.get().getPackageName() + "NO_AD_TRUE")).commit();
        AdManager.showSplash();
        assertNull(nextStarted(game));

        // Called directly, AdsManager.showSplash still starts the splash activity despite the
        // switch. An immediate second call, with the clock not moved, is refused and the listener
        // gets the guard's reason.
        AdsManager.getInstance().showSplash("splash", game.get(), "", 0, true, recorder());
        assertEquals(SplashActivity.class.getName(), nextStarted(game).getComponent().getClassName());
        AdsManager.getInstance().showSplash("splash", game.get(), "", 0, true, recorder());
        assertNull(nextStarted(game));
        assertEquals(List.of("false:不能再5秒内连续显示"), playback);
    }

    @Test
    public void autoAdSchedulerTicksOnlyInTheForegroundAndShowsByProbability() {
        // The timings below fit a 3000 ms delay: apad fires at curTime 3000 with nextTime 6000,
        // and a reset at 4000 gives 7000.
        ControlHelper.TNAutoAdItem item = ControlHelper.getInstance().new TNAutoAdItem(3, 0, Arrays.asList(1, 4));
        ControlHelper.getInstance().autoAdItem = item;
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        initAds();
        idleFor(1000);
        // "asb" fired at once: the banner is created and shows.
        assertTrue(AdTaskScheduler.bannerShowing);

        // Paused, the clock stays at 1000 through 5000 ms of idling. It advances only while the
        // activity is in the foreground.
        game.pause();
        idleFor(5000);
        assertEquals(1000, AdTaskScheduler.curTime);
        game.resume();
        // Clears earlier dialogs so getLatestDialog returns the one from the apad firing.
        ShadowDialog.reset();
        // 1000 + 2000 = 3000, the tick at which apad comes due.
        idleFor(2000);
        // prob 0: every draw picks ads[0], type 1, the interstitial.
        assertEquals(3000, AdTaskScheduler.curTime);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertNotNull(ad);
        assertTrue(ad.isShowing());
        assertEquals(6000, AdTaskScheduler.tasks.get("apad").nextTime);

        // A reset pushes the task a full delay away from now.
        idleFor(1000);
        // The reset runs at curTime 4000: 4000 + 3000 = 7000.
        AdTaskScheduler.resetTask("apad");
        assertEquals(7000, AdTaskScheduler.tasks.get("apad").nextTime);

        // A closed banner comes back only after 180 s.
        AdTaskScheduler.bannerListener.onClose("vivo", "close", 0);
        idleFor(2000);
        assertFalse(AdTaskScheduler.bannerShowing);
        // Moving the close time back 180000 ms makes the next tick see 180 s as already passed, so
        // the banner shows again.
        AdTaskScheduler.bannerCloseTime -= 180000;
        idleFor(2000);
        assertTrue(AdTaskScheduler.bannerShowing);
    }

    @Test
    public void autoAdComesEachCooldownAndWaitsOnlyWhileARewardVideoPlays() {
        ControlHelper.getInstance().autoAdItem = ControlHelper.getInstance().new TNAutoAdItem(3, 0, Arrays.asList(2, 4));
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        initAds();
        // Each 3000 ms round shows one dialog, which is closed by tapping "×" before the next
        // round.
        for (int i = 0; i < 2; i++) {
            ShadowDialog.reset();
            idleFor(3000);
            Dialog video = ShadowDialog.getLatestDialog();
            assertTrue(video != null && video.isShowing());
            tap(video.getWindow().getDecorView(), "×");
        }
        // While a reward video plays, the next 3000 ms cooldown shows no dialog.
        AdsManager.getInstance().showRewardAdWithListener("reward", game.get(), null, "", "");
        idleFor(0);
        ShadowDialog.reset();
        idleFor(3000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void autoNativeAdShowsAtFullWidthWithItsBorderAtFortyPercentDown() {
        ControlHelper.getInstance().autoAdItem = ControlHelper.getInstance().new TNAutoAdItem(3, 0, Arrays.asList(3, 2));
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        initAds();
        // 3200 ms goes past the 3000 ms firing, so the native ad is laid out.
        idleFor(3200);
        View border = game.get().findViewById(android.R.id.content).findViewById(3);
        View box = (View) border.getParent();
        assertEquals(View.VISIBLE, border.getVisibility());
        assertEquals(1f, box.getScaleX(), 0.001f);
        assertEquals(0f, box.getX(), 0.5f);
        // The top of the box sits at 40% of the display height. For example, a 1000 px tall
        // display puts it at y 400.
        assertEquals(game.get().getResources().getDisplayMetrics().heightPixels * 0.4f, box.getY(), 0.5f);
    }

    @Test
    public void recreatedGameKeepsTheSchedulerClockAtOneSecondASecond() {
        // After recreate(), 3000 ms of idling must give exactly 3000. A doubled tick would read
        // 6000.
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        idleFor(3000);
        assertEquals(3000, AdTaskScheduler.curTime);
    }

    @Test
    public void lockScreenBroadcastsReachTheReceiver() {
        // Debug on makes AdLog write the messages that ShadowLog captures.
        AdLog.setDebug(true);
        initAds();
        for (String action : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        }
        // The broadcasts are delivered on the main looper, so idleFor(0) runs the receiver for all
        // three in the order sent.
        idleFor(0);
        List<String> msgs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LockScreenReceiver")) msgs.add(item.msg);
        // Debug is turned off before the assert, so a failed assertion does not leave it on for
        // later tests.
        AdLog.setDebug(false);
        assertEquals(List.of("screen off", "screen on", "user present"), msgs);
    }

    /**
     * Records only state changes and stops. Volume, speed, progress and duration callbacks are
     * ignored.
     */
    PlaybackListener recorder() {
        return new PlaybackListener() {
            @Override
            public void onStateChanged(boolean playing, String reason) {
                playback.add(playing + ":" + reason);
            }

            @Override
            public void onVolumeChanged(double v) {
            }

            @Override
            public void onSpeedChanged(double v) {
            }

            @Override
            public void onStop() {
                playback.add("stop");
            }

            @Override
            public void onProgress(double v) {
            }

            @Override
            public void onDurationChanged(long l) {
            }
        };
    }
}
