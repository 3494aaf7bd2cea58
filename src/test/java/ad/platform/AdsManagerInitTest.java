/*
 * Checks AdsManager start-up two ways. One is the app's own startup: the test stores privacy
 * consent and advances the main looper by SmoSdkApplication.getRetryDelay so that the posted retry
 * task runs init. The other is direct init calls with JSON config strings. Afterwards the tests
 * read unit ids by name, look for the registered LockScreenReceiver, check the vivo service flag
 * and inspect the splash intent. setUp resets AdTestRig state, and tearDown turns debug logging
 * back off.
 */
package ad.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.ss.fire.SmoSdkApplication;
import com.ss.fire.utils.PreferenceStore;
import com.ss.lib_ads.api.SplashActivity;
import com.ss.lib_ads.api.VivoAdService;
import com.ss.lib_ads.receiver.LockScreenReceiver;
import com.ss.lib_ads.utils.AdLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerInitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AdTestRig.reset();
    }

    @After
    public void tearDown() {
        AdLog.setDebug(false);
    }

    @Test
    public void appInitReadsAssetConfigRegistersReceiverAndStartsVivoSdk() {
        // logged() below matches only DEBUG-level entries, so debug logging is switched on here
        // and turned off again in tearDown.
        AdLog.setDebug(true);
        // Consent is stored before the looper moves, so it is already in place when the retry task
        // runs.
        PreferenceStore.openCleanerCache().commitBoolean("isAgreePrivacy", true);
        // The app's own retry task, posted by SmoSdkApplication.onCreate, runs the init.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SmoSdkApplication.getRetryDelay()));

        AdsManager ads = AdsManager.getInstance();
        assertTrue(ads.isInitialized());
        assertTrue(VivoAdService.getInstance().isInitialized());
        assertTrue(logged("InitSuccess"));
        assertEquals("reward_unit_001", ads.getUnitId("reward"));
        assertEquals("video_unit_001", ads.getVideoUnitId());
        // An unknown unit name gives an empty string, not null.
        assertEquals("", ads.getUnitId("nope"));

        // Scans every registered receiver; the flag ends true only if a LockScreenReceiver listens
        // for both screen-off and user-present at the highest possible priority.
        boolean receiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof LockScreenReceiver) {
                receiver = w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)
                        && w.getIntentFilter().hasAction(Intent.ACTION_USER_PRESENT)
                        && w.getIntentFilter().getPriority() == Integer.MAX_VALUE;
            }
        }
        assertTrue(receiver);

        // The config's appId is the one the vivo service keeps and hands on to its splash page.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ads.showSplashPage("splash", activity, "", 0, true, null);
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The splash intent carries the configured appId and the splash unit's id as string
        // extras.
        assertEquals("105000001", splash.getStringExtra("appId"));
        assertEquals("splash_unit_001", splash.getStringExtra("adId"));
    }

    @Test
    public void givenJsonReplacesAssetAndBadConfigsLeaveSdkDown() {
        List<String> calls = new ArrayList<>();
        CompletionListener done = AdTestRig.recorder(CompletionListener.class, calls);
        AdsManager ads = AdsManager.getInstance();

        // An empty appKey: init fails before the SDK is asked.
        assertFalse(ads.init(app, "[{\"platformName\":\"vivo\",\"appId\":\"9\",\"appKey\":\"\",\"adUnits\":[]}]", done));
        // An empty appKey makes init return false and leaves the manager uninitialised.
        assertFalse(ads.isInitialized());

        // No vivo config: init reports true, yet the SDK is never started.
        assertTrue(ads.init(app, "[{\"platformName\":\"other\",\"appId\":\"9\",\"appKey\":\"k\",\"adUnits\":[]}]", done));
        // Even after pending work runs, the vivo service stays down and the completion listener
        // gets no call.
        AdTestRig.idle();
        assertFalse(VivoAdService.getInstance().isInitialized());
        assertEquals("[]", calls.toString());

        assertTrue(ads.init(app, "[{\"platformName\":\"vivo\",\"appId\":\"9\",\"appKey\":\"k\","
                + "\"adUnits\":[{\"name\":\"interaction\",\"unitId\":\"json_unit\"}]}]", done));
        AdTestRig.idle();
        // With a vivo entry, the listener is called exactly once after idle() and the service
        // comes up.
        assertEquals("[onFinished[]]", calls.toString());
        assertTrue(VivoAdService.getInstance().isInitialized());
        assertEquals("json_unit", ads.getUnitId("interaction"));
        // Only units named in this JSON resolve; reward is absent here, so it gives an empty
        // string.
        assertEquals("", ads.getUnitId("reward"));
    }

    /**
     * True if any captured log entry is at DEBUG level with exactly this message.
     */
    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.DEBUG && item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }
}
