/*
 * Exercises native ads through the shared AdsManager. loadNativeAd queues ads, and createAdView
 * puts a queued or freshly loaded ad into a RelativeLayout overlay in the content view or into a
 * caller's container. AdSlotConfig decides how the two numbers after the container are read: with
 * Percent they are a scale and a vertical offset in percent of the screen, and with Pixel the
 * first is a width in pixels. Placement is checked after settle(), and calls to the recorded
 * EventTracker are kept in the calls field and compared as one string.
 */
package ad.platform;

import static ad.platform.AdTestRig.idle;
import static ad.platform.AdTestRig.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import adslot.AdSlotConfig;

import com.ss.lib_ads.base.AdPlatform;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerNativeTest {
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private EventTracker tracker;
    private AdsManager ads;

    @Before
    public void setUp() throws Exception {
        AdTestRig.startAds();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tracker = AdTestRig.recorder(EventTracker.class, calls);
        ads = AdsManager.getInstance();
    }

    /**
     * Runs the main-looper tasks due within the next 200 ms, which the placement checks below
     * depend on.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void percentSlotShowsCachedAdsOldestFirstPlacedScaledAndCloses() {
        // Two ads are queued, told apart by the heights 100 and 200 they were loaded with.
        ads.loadNativeAd("native", activity, 320, 100);
        idle();
        ads.loadNativeAd("native", activity, 320, 200);
        idle();

        RelativeLayout box = (RelativeLayout) ads.createAdView("native", activity, AdSlotConfig.Percent, null, 80, 10, false, tracker);
        assertSame(activity.findViewById(android.R.id.content), box.getParent());
        // The first ad shown has minimum height 100, so the queue hands out the oldest ad first.
        assertEquals(100, box.getChildAt(0).getMinimumHeight());
        settle();
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        int screenH = activity.getResources().getDisplayMetrics().heightPixels;
        // Percent with 80 and 10, traced: y is 10% of screen height (80 on an 800-pixel-high
        // screen), both scales are 0.8, the width is the full screen width and the height is the
        // ad's 100.
        assertEquals(screenH * 0.1f, box.getY(), 0.5f);
        assertEquals(0.8f, box.getScaleX(), 0.001f);
        assertEquals(0.8f, box.getScaleY(), 0.001f);
        assertEquals(screenW, box.getLayoutParams().width);
        assertEquals(100, box.getLayoutParams().height);
        tap(box, "Ad");

        // Asking again returns the same box and swaps in the next queued ad, the one of height
        // 200.
        assertSame(box, ads.createAdView("native", activity, AdSlotConfig.Percent, null, 80, 10, false, tracker));
        assertEquals(200, box.getChildAt(0).getMinimumHeight());

        // A close raised by the platform for this unit id empties and hides the box, and its
        // reason string is passed on to onClose.
        AdPlatform.forBrand(Brand.VIVO).setExpressClose(ads.getUnitId("native"), "bye");
        assertEquals(0, box.getChildCount());
        assertEquals(View.GONE, box.getVisibility());
        assertEquals("[onShow[vivo, 0.0], onClick[vivo, 0.0], onShow[vivo, 0.0],"
                + " onClose[vivo, bye]]", calls.toString());
    }

    @Test
    public void pixelSlotOnFreshManagerScalesByScreenShare() {
        // Pixel with 160, traced: the scale is 160 over screen width, e.g. 0.5 on a 320-pixel-wide
        // screen, and offset 0 keeps y at 0. Nothing is queued here, so the ad appears only after
        // idle().
        View box = ads.createAdView("native", activity, AdSlotConfig.Pixel, null, 160, 0, false, tracker);
        idle();
        settle();
        float share = 160f / activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(share, box.getScaleX(), 0.001f);
        assertEquals(0f, box.getY(), 0.5f);
        assertEquals(View.VISIBLE, box.getVisibility());
    }

    @Test
    public void afterACloseEachRequestShowsTheAdWhereItAsks() {
        View first = ads.createAdView("native", activity, AdSlotConfig.Percent, null, 80, 30, false, tracker);
        idle();
        tap(first, "×");
        // After a close, the same overlay is handed back and shown again once the new ad arrives.
        assertSame(first, ads.createAdView("native", activity, AdSlotConfig.Percent, null, 80, 30, false, tracker));
        idle();
        assertEquals(View.VISIBLE, first.getVisibility());
        tap(first, "×");

        FrameLayout mine = new FrameLayout(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mine);
        // A caller's container takes the ad in place of the overlay, and a request after closing
        // it fills it again.
        ads.createAdView("native", activity, AdSlotConfig.Percent, mine, 80, 30, false, tracker);
        idle();
        tap(mine, "×");
        ads.createAdView("native", activity, AdSlotConfig.Percent, mine, 80, 30, false, tracker);
        idle();
        assertEquals(View.VISIBLE, mine.getVisibility());
        tap(mine, "×");

        // Asking again with no container gives an overlay rather than the caller's container,
        // placed at 30% of screen height.
        View overlay = ads.createAdView("native", activity, AdSlotConfig.Percent, null, 80, 30, false, tracker);
        idle();
        settle();
        assertNotSame(mine, overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels * 0.3f, overlay.getY(), 0.5f);
    }

    @Test
    public void afterACloseACachedAdShowsAtOnce() {
        ads.loadNativeAd("native", activity, 320, 100);
        idle();
        ads.loadNativeAd("native", activity, 320, 200);
        idle();
        ViewGroup box = (ViewGroup) ads.createAdView("native", activity, AdSlotConfig.Percent, null, 80, 10, false, tracker);
        tap(box, "×");
        // With an ad still queued, the request after a close shows it at once, without idle(). It
        // is the height-200 ad, since the height-100 one went out first.
        ads.createAdView("native", activity, AdSlotConfig.Percent, null, 80, 10, false, tracker);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(1, box.getChildCount());
        assertEquals(200, box.getChildAt(0).getMinimumHeight());
    }

    @Test
    public void nativeAdWithGifBorderShowsTheBorderOverTheAd() {
        // The final true asks for the gif border. The border ImageView is found by its view id and
        // must be visible with a drawable, while the Ad view is still inside the box.
        ViewGroup box = (ViewGroup) ads.createAdView("native", activity, AdSlotConfig.Percent, null, 80, 10, true, tracker);
        idle();
        settle();
        ImageView border = box.findViewById(3);
        assertEquals(View.VISIBLE, border.getVisibility());
        assertNotNull(border.getDrawable());
        assertNotNull(AdTestRig.find(box, "Ad"));
    }
}
