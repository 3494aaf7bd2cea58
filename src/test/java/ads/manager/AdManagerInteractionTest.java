/*
 * Tests the static interstitial throttle in AdManager, with a MainActivity up and
 * Utils.DEBUG_ENABLE on until tearDown. showInteraction stamps interactionLastTime, shows the ad
 * dialog after idle(), sets interactionShowing and logs a MobclickAgent event. The test moves the
 * stamp back by 61 to end the interval. It then checks that a call is skipped while an ad shows,
 * within the interval, or while videoPlaying is set. Listener lines are read back from the wj_smo
 * log.
 */
package ads.manager;

import static ad.platform.AdTestRig.dialog;
import static ad.platform.AdTestRig.idle;
import static ad.platform.AdTestRig.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import ad.platform.AdTestRig;

import com.fire.unitybridge.MainActivity;
import com.ss.fire.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdManagerInteractionTest {

    @Before
    public void setUp() throws Exception {
        AdTestRig.startAds();
        Robolectric.buildActivity(MainActivity.class).setup();
        Utils.DEBUG_ENABLE = true;
    }

    @After
    public void tearDown() {
        Utils.DEBUG_ENABLE = false;
    }

    @Test
    public void interstitialShowsOncePerIntervalAndReportsToListener() {
        AdManager.showInteraction();
        long stamped = AdManager.interactionLastTime;
        assertTrue(stamped > 0);
        idle();
        Dialog ad = dialog();
        assertTrue(ad.isShowing());
        assertTrue(AdManager.interactionShowing);
        assertEquals("[reward_ad_page_show={InterAdPageShow=InterAdPageShow}]", MobclickAgent.log.toString());

        // Skipped while it shows, even with the interval over.
        AdManager.interactionLastTime = stamped - 61;
        AdManager.showInteraction();
        idle();
        assertSame(ad, dialog());
        // The stamp is put back, so the calls after the close fall within the interval again.
        AdManager.interactionLastTime = stamped;

        tap(ad.getWindow().getDecorView(), "Ad");
        tap(ad.getWindow().getDecorView(), "×");
        assertFalse(ad.isShowing());
        assertFalse(AdManager.interactionShowing);
        // Show, click and close each leave one listener line carrying the platform name.
        assertEquals("[插屏OnShow:vivo, 插屏OnClick:vivo, 插屏OnClose:vivo]", listenerLog().toString());

        // Within the interval nothing is tried; the ad preloaded on close waits.
        AdManager.showInteraction();
        idle();
        assertSame(ad, dialog());

        // A minute later the preloaded ad shows at once.
        AdManager.interactionLastTime -= 61;
        AdManager.showInteraction();
        Dialog second = dialog();
        assertNotSame(ad, second);
        assertTrue(second.isShowing());
        tap(second.getWindow().getDecorView(), "×");

        // Skipped while a video plays.
        AdManager.videoPlaying = true;
        AdManager.interactionLastTime -= 61;
        long before = AdManager.interactionLastTime;
        AdManager.showInteraction();
        idle();
        assertSame(second, dialog());
        // A skipped call leaves the stamp as it was.
        assertEquals(before, AdManager.interactionLastTime);
    }

    /**
     * Collects, in log order, the wj_smo messages that start with the interstitial prefix 插屏.
     */
    private static List<String> listenerLog() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("wj_smo")) {
            if (item.msg.startsWith("插屏")) {
                out.add(item.msg);
            }
        }
        return out;
    }
}
