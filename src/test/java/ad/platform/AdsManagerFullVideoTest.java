package ad.platform;

import static ad.platform.AdTestRig.dialog;
import static ad.platform.AdTestRig.idle;
import static ad.platform.AdTestRig.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerFullVideoTest {

    @Test
    public void videoLoadsShowsWhenReadyAndReloadsAfterClose() throws Exception {
        AdTestRig.startAds();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        MetricTracker tracker = AdTestRig.recorder(MetricTracker.class, calls);
        AdsManager ads = AdsManager.getInstance();

        // Nothing loaded and nothing loading: the show asked for happens once the ad is ready.
        ads.showDefaultVideo(activity, 0, 0, tracker, false);
        assertFalse(ads.isVideoLoaded());
        idle();
        Dialog first = dialog();
        assertTrue(first != null && first.isShowing());
        tap(first.getWindow().getDecorView(), "Ad");
        tap(first.getWindow().getDecorView(), "×");
        assertEquals("[onShow[vivo, 0.0], onVideoStart[vivo, 0.0], onClick[vivo, 0.0],"
                + " onVideoEnd[vivo, 0.0], onClose[vivo, 0.0]]", calls.toString());

        // Closing reloaded it: ready now, and the next show is at once.
        assertTrue(ads.isVideoLoaded());
        // No idle() needed: the ad reloaded on close is ready and shows at once.
        ads.showFullVideo("video", activity, 0, 0, tracker, false);
        Dialog second = dialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        // The click runs without idle(), so the reload that the close starts is still pending for
        // the next step.
        AdTestRig.find(second.getWindow().getDecorView(), "×").performClick();

        // Asked for while the reload is still on its way: shown when it arrives.
        ads.showDefaultVideo(activity, 0, 0, tracker, false);
        // Until the looper runs, the newest dialog is still the closed one.
        assertTrue(dialog() == second);
        idle();
        assertTrue(dialog() != second && dialog().isShowing());
    }
}
