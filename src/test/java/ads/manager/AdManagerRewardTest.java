/*
 * Tests AdManager.showRewardVideo, which shows a progress dialog whose message reflects the
 * request and reports to the AdCallback set in startGame. startGame resets AdTestRig and builds
 * MainActivity. It then either runs startAds or only a bare init, which leaves the SDK without an
 * answer. progress() reads the message of AdManager.progressDialog, or returns an empty string
 * when that dialog is hidden.
 */
package ads.manager;

import static ad.platform.AdTestRig.dialog;
import static ad.platform.AdTestRig.idle;
import static ad.platform.AdTestRig.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import ad.platform.AdTestRig;
import ad.platform.AdsManager;
import ads.callback.AdCallback;

import com.fire.unitybridge.MainActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerRewardTest {
    private final List<String> calls = new ArrayList<>();

    private MainActivity startGame(boolean sdkAnswered) throws Exception {
        AdTestRig.reset();
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (sdkAnswered) {
            AdTestRig.startAds();
        } else {
            AdsManager.getInstance().init(RuntimeEnvironment.getApplication(), null, null);
        }
        AdManager.setAdCallback(AdTestRig.recorder(AdCallback.class, calls));
        return game;
    }

    private static String progress() {
        return AdManager.progressDialog.isShowing() ? shadowOf(AdManager.progressDialog).getMessage().toString() : "";
    }

    @Test
    public void rewardVideoPlaysWithProgressAndReportsRewardClickClose() throws Exception {
        startGame(true);
        AdManager.showRewardVideo("gold", "x");
        assertEquals("播放视频..", progress());
        // The request stamps videoLastTime at once, before any ad has arrived.
        assertTrue(AdManager.videoLastTime > 0);
        idle();
        Dialog first = dialog();
        assertTrue(first.isShowing());
        assertTrue(AdManager.videoPlaying);
        // Once the ad dialog is up, the progress dialog is gone and videoPlaying is set.
        assertEquals("", progress());
        assertEquals("[reward_ad_page_show={RewardAdPageShow=RewardAdPageShow}]", MobclickAgent.log.toString());
        tap(first.getWindow().getDecorView(), "Ad");

        // While it plays two quick repeats fail fast; the third goes through.
        AdManager.showRewardVideo("gold", "x");
        AdManager.showRewardVideo("gold", "x");
        AdManager.showRewardVideo("gold", "x");
        assertEquals("播放视频..", progress());
        idle();
        Dialog third = dialog();
        assertNotSame(first, third);
        assertTrue(third.isShowing());

        tap(third.getWindow().getDecorView(), "×");
        assertFalse(AdManager.videoPlaying);
        // Traced in order: onClick from the Ad tap, two onResult false for the quick repeats,
        // onResult true for the third, and onClose from the × tap, each with the given name and
        // extra where it has them.
        assertEquals("[onClick[gold], onResult[false, gold, x], onResult[false, gold, x],"
                + " onResult[true, gold, x], onClose[gold]]", calls.toString());
    }

    @Test
    public void noAdBeforeTheSdkAnswers() throws Exception {
        startGame(false);
        AdManager.showRewardVideo("gold", "x");
        // Without an SDK answer, the progress dialog shows the no-ad message and the callback gets
        // onResult false at once.
        assertEquals("暂时没有广告..", progress());
        assertEquals("[onResult[false, gold, x]]", calls.toString());
    }

    @Test
    public void showAskedWhilePreloadRunsWaitsForIt() throws Exception {
        MainActivity game = startGame(true);
        AdsManager.getInstance().loadRewardVideo("reward", game, 0, 0);
        AdManager.showRewardVideo("gold", "x");
        idle();
        assertTrue(dialog().isShowing());
        assertEquals("", progress());
        // The show that waited for the preload reports no callback while its ad is up.
        assertEquals("[]", calls.toString());
    }
}
