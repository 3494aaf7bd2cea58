/*
 * Follows the readiness queries of the shared AdsManager through one sequence: init with a null
 * config and listener, then the SDK's answer after idle(), then a load or show on each ad
 * controller. Each flag is checked false before its step and true after pending work runs.
 */
package ad.platform;

import static ad.platform.AdTestRig.dialog;
import static ad.platform.AdTestRig.idle;
import static ad.platform.AdTestRig.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerReadinessTest {

    @Test
    public void readinessFollowsSdkInitAndEachControllersState() throws Exception {
        AdTestRig.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsManager ads = AdsManager.getInstance();
        ads.init(RuntimeEnvironment.getApplication(), null, null);

        // Before the SDK answers: only AdsManager's own flag is up.
        assertTrue(ads.isInitialized());
        assertFalse(ads.isPlatformInitialized());
        assertFalse(ads.isRewardVideoCached());
        assertFalse(ads.isVideoLoaded());
        // Before the SDK answers, the latest toast carries the not-initialised message.
        assertEquals("未初始化", ShadowToast.getTextOfLatestToast());
        idle();
        assertTrue(ads.isPlatformInitialized());

        // isRewardVideoCached: the reward video controller has an ad ready.
        assertFalse(ads.isRewardVideoCached());
        ads.loadRewardVideo("reward", activity, 0, 0);
        // A load that has only just started does not count; the flag turns true only once the ad
        // has arrived.
        assertFalse(ads.isRewardVideoCached());
        idle();
        assertTrue(ads.isRewardVideoCached());

        // isInterstitialReady: the interstitial video controller has an ad ready.
        assertFalse(ads.isVideoLoaded());
        ads.loadInterstitial("video", activity, 0, 0);
        idle();
        assertTrue(ads.isVideoLoaded());

        // isInteractionShown: the interstitial controller's ad is on screen.
        assertFalse(ads.isInteractionShown("interaction"));
        // showInteraction returns false with nothing ready, but the show it asked for still
        // happens after idle().
        assertFalse(ads.showInteraction("interaction", activity, 0, 0, null));
        idle();
        assertTrue(ads.isInteractionShown("interaction"));
        tap(dialog().getWindow().getDecorView(), "×");
        // Closing the dialog with × clears isInteractionShown.
        assertFalse(ads.isInteractionShown("interaction"));
    }
}
