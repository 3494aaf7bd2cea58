/*
 * Robolectric tests for the application class and the helpers it drives: what a start sets up
 * before and after privacy agreement, the ad-init retry loop, activity counting and the splash
 * shown on return, the network receiver's dispatch to subscriber methods, and preference-backed
 * flags. The tests read and reset static fields of the code under test directly, because those
 * statics outlive a single test. Timed steps run by advancing the main looper's clock with idleFor
 * instead of waiting.
 */
package com.ss.fire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import ad.platform.AdsManager;

import com.fire.unitybridge.MainActivity;
import com.ss.fire.Network.NetStateReceiver;
import com.ss.fire.utils.AdStatisticsHelper;
import com.ss.fire.utils.AppDataPrefs;
import com.ss.fire.utils.PermissionHelper;
import com.ss.fire.utils.PreferenceStore;
import com.ss.fire.utils.StringHasher;
import com.ss.fire.utils.Utils;
import com.ss.lib_ads.api.SplashActivity;
import com.ss.lib_ads.receiver.LockScreenReceiver;
import com.umeng.commonsdk.UMConfigure;

import net.lanvotro.NetworkMethodInfo;
import net.lanvotro.NetworkType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import splash.SplashManager;

/** The app shell's own jobs: start, activity tracking, network changes, prefs and flags. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    SmoSdkApplication app;

    @Before
    public void setUp() {
        app = (SmoSdkApplication) RuntimeEnvironment.getApplication();
        // Clears the static preference cache so values written by an earlier test do not carry
        // over into this one.
        PreferenceStore.preferencesCache.clear();
    }

    @Test
    public void appStartRunsNativeHooksAndSetsUpTheMainProcess() {
        // These system properties are read back to check that the start hooks ran: attachBContext
        // as "called" and onCreate with "0".
        assertEquals("called", System.getProperty("unity-core.attachBContext"));
        assertEquals("0", System.getProperty("unity-core.onCreate"));
        assertSame(app, SmoSdkApplication.getInstance());
        assertNotNull(SmoSdkApplication.getAppContext());
        // No packer channel in the package: the manifest's APP_CHANNEL is used.
        assertEquals("vivo_demo", SmoSdkApplication.getChannelId());
        // preInit and init both write the app key, so this holds whichever of them ran at start.
        assertEquals("umeng_demo_key", UMConfigure.appKey);

        // Before any agreement only preInit runs; after an earlier agreement and permission
        // completion, a start inits Umeng and reads the OAID.
        UMConfigure.preInitialized = UMConfigure.initialized = false;
        // Resets the flag so that a statistics init caused by the next onCreate can be seen.
        AdStatisticsHelper.initialized = false;
        // Calling onCreate again runs the start logic a second time, here with no agreement
        // stored, so only preInit may take effect.
        app.onCreate();
        assertTrue(UMConfigure.preInitialized);
        assertFalse(UMConfigure.initialized);
        assertFalse(AdStatisticsHelper.initialized);

        // The device-id helper answers with ANDROID_ID as the OAID, so the value set here is what
        // later appears as the oaid.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        PermissionHelper.setPrivacyAgreed();
        PermissionHelper.setPermissionCompleted(app, true);
        app.onCreate();
        assertTrue(UMConfigure.initialized);
        assertEquals("vivo_demo", UMConfigure.channel);
        assertEquals("a1b2c3d4", AdStatisticsHelper.oaid);
        // The OAID is kept both in memory and in the app's prefs under "oaid".
        assertEquals("a1b2c3d4", AppDataPrefs.getValue(app, "oaid", ""));
    }

    @Test
    public void adInitLoopRepostsWithGrowingDelayUntilAgreedThenInitsOnce() {
        // Removes any pending copy of the task so that only the run scheduled below is on the
        // looper.
        SmoSdkApplication.getMainHandler().removeCallbacks(SmoSdkApplication.adInitTask);
        SmoSdkApplication.adInitialized = false;
        // Trace from 500: the run at 500 ms finds no agreement and reposts with 600, the one at
        // 1100 ms reposts with 700, and once agreed the run at 1800 ms inits ads without growing
        // the delay.
        SmoSdkApplication.retryDelay = 500;
        SmoSdkApplication.scheduleAdInit();

        idleFor(500);
        assertEquals(600, SmoSdkApplication.getRetryDelay());
        idleFor(600);
        assertEquals(700, SmoSdkApplication.getRetryDelay());
        assertFalse(SmoSdkApplication.isAdInitialized());
        assertEquals(0, lockScreenReceivers());

        PreferenceStore.openCleanerCache().commitBoolean("isAgreePrivacy", true);
        idleFor(700);
        assertTrue(SmoSdkApplication.isAdInitialized());
        assertTrue(AdsManager.getInstance().isInitialized());
        // Ten more seconds show that nothing reposts after the init: the delay stays 700 and only
        // one lock-screen receiver is registered.
        idleFor(10000);
        assertEquals(700, SmoSdkApplication.getRetryDelay());
        assertEquals(1, lockScreenReceivers());
    }

    @Test
    public void lifecycleTrackingFollowsActivitiesAndShowsTheSplashOnReturn() {
        // setup() takes the activity through create, start and resume, so it is counted and marked
        // as in the foreground.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(MainActivity.class.getName(), Utils.getCurrentActivity());
        assertTrue(Utils.IsMainActivityInForeground());
        assertEquals(1, SmoSdkApplication.getActivityCount(app));

        game.pause();
        assertFalse(Utils.IsMainActivityInForeground());
        // A stop whose start was not counted leaves the count at 0, not -1, and is the last stop.
        SmoSdkApplication.setActivityCount(app, 0);
        // Zeroed so the check below proves that this stop wrote the time; the minus one allows the
        // clock to tick between the stop and the check.
        SmoSdkApplication.lastStopTime = 0;
        game.stop();
        assertEquals(0, SmoSdkApplication.getActivityCount(app));
        assertTrue(SmoSdkApplication.lastStopTime >= Utils.getCurTime() - 1);

        PreferenceStore.openCleanerCache().commitBoolean("isAgreePrivacy", true);
        // Privacy is agreed and the ad manager initialised first, then idleFor(0) runs the work
        // posted by the init.
        AdsManager.getInstance().init(app, null, null);
        idleFor(0);
        // Drops intents started earlier so the next one read comes from the return to the
        // foreground.
        shadowOf(game.get()).clearNextStartedActivities();
        SplashManager.splashRemoved = true;
        game.start().resume();
        idleFor(0);
        Intent splash = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    public void networkChangeReachesMatchingSubscribers() throws Exception {
        Subscriber subscriber = new Subscriber();
        List<String> calls = subscriber.calls;
        NetStateReceiver receiver = new NetStateReceiver();
        List<NetworkMethodInfo> methods = new ArrayList<>();
        // One entry per wanted type, all calling the same onNet, so the calls recorded show which
        // entries matched.
        for (NetworkType wanted : new NetworkType[]{NetworkType.WIFI, NetworkType.MOBILE, NetworkType.AUTO}) {
            NetworkMethodInfo info = new NetworkMethodInfo();
            info.method = subscriber.getClass().getMethod("onNet", NetworkType.class);
            info.networkType = wanted;
            info.clazz = NetworkType.class;
            methods.add(info);
        }
        // Put straight into the receiver's subscriber map, so no registration call is needed.
        receiver.subscribers.put(subscriber, methods);

        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The manifest declares exactly one receiver for connectivity changes.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(change, 0).size());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, change);
        // On Wi-Fi the WIFI and AUTO entries are called and the MOBILE entry is not, giving two
        // "WIFI" calls.
        assertEquals(List.of("WIFI", "WIFI"), calls);

        calls.clear();
        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.onReceive(app, change);
        // With no active network each of the three entries is called with NONE, whatever type it
        // asked for.
        assertEquals(Collections.nCopies(3, "NONE"), calls);
    }

    @Test
    public void prefsKeepValuesAndFlagsFollowTheirRules() {
        PermissionHelper.setPrivacyAgreed();
        assertTrue(app.getSharedPreferences("cleaner_cache", 0).getBoolean("is_privacy_agree", false));
        AppDataPrefs.putValue(app, "count", 3);
        assertEquals(3, AppDataPrefs.getValue(app, "count", 0));
        // With an Object default, getValue returns null rather than the stored 3 or the default.
        assertEquals(null, AppDataPrefs.getValue(app, "count", new Object()));

        assertTrue(PermissionHelper.canRequestPermissionNow());
        PermissionHelper.savePermissionRefuseTime();
        assertFalse(PermissionHelper.canRequestPermissionNow());
        // A refusal 31 minutes back lies outside the 30-minute window, so a request is allowed
        // again.
        PreferenceStore.openCleanerCache().applyLong("sp_key_permission_refuse_time",
                System.currentTimeMillis() - 31 * 60 * 1000);
        assertTrue(PermissionHelper.canRequestPermissionNow());

        assertTrue(PermissionHelper.shouldShowAd());
        app.getSharedPreferences(PermissionHelper.prefFileName, 0).edit()
                .putString("V_NO_AD", StringHasher.hash(app.getPackageName() + "NO_AD_TRUE").toUpperCase()).commit();
        assertFalse(PermissionHelper.shouldShowAd());
    }

    /**
     * Public with a public method, since Class.getMethod finds only public members and the
     * receiver calls onNet by reflection.
     */
    public static class Subscriber {
        final List<String> calls = new ArrayList<>();

        public void onNet(NetworkType type) {
            calls.add(type.name());
        }
    }

    /**
     * Counts the LockScreenReceiver instances among the receivers registered on the application.
     */
    int lockScreenReceivers() {
        int n = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof LockScreenReceiver) n++;
        }
        return n;
    }

    /**
     * Moves the main looper's clock forward by ms and runs each task that falls due; idleFor(0)
     * runs only what is already due.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
