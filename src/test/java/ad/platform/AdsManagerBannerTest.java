/*
 * Drives the banner slot of the shared AdsManager singleton under Robolectric, with each test
 * first calling AdTestRig.startAds. createBannerView either builds its own FrameLayout overlay
 * inside the activity's content view or hands back a caller's container, and the ad view lands in
 * it only after idle() runs. setBannerVisible and closeBanner then act on the slot by name, and
 * listener calls are recorded as strings and compared in order. The later tests check that a shown
 * ad moves into a newly given container and that a preloaded ad shows at once.
 */
package ad.platform;

import static ad.platform.AdTestRig.idle;
import static ad.platform.AdTestRig.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerBannerTest {

    @Test
    public void bannerOverlaysTopOrBottomReportsAndHidesAndCloses() throws Exception {
        AdTestRig.startAds();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<String> calls = new ArrayList<>();
        AdStatsListener listener = AdTestRig.recorder(AdStatsListener.class, calls);
        AdsManager ads = AdsManager.getInstance();

        // With a null container and true, the manager makes its own overlay: top-centred,
        // wrap-content width, red background, and still empty until idle().
        FrameLayout top = (FrameLayout) ads.createBannerView("banner", activity, null, true, listener);
        assertSame(content, top.getParent());
        assertEquals(Gravity.TOP | Gravity.CENTER, ((FrameLayout.LayoutParams) top.getLayoutParams()).gravity);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, top.getLayoutParams().width);
        assertEquals(Color.RED, ((ColorDrawable) top.getBackground()).getColor());
        assertEquals(0, top.getChildCount());
        idle();
        assertEquals(1, top.getChildCount());
        // Tapping the view whose text is Ad yields the onClick entry in the recorded calls.
        tap(top, "Ad");

        ads.setBannerVisible("banner", false);
        assertEquals(View.GONE, top.getVisibility());
        ads.setBannerVisible("banner", true);
        assertEquals(View.VISIBLE, top.getVisibility());
        // closeBanner empties and detaches the overlay yet reports nothing to the listener; the
        // only onClose in the final list comes from tapping × on the bottom banner.
        ads.closeBanner("banner");
        assertEquals(0, top.getChildCount());
        assertNull(top.getParent());

        // The same slot name can be reused after a close, and false puts the new overlay at bottom
        // centre.
        FrameLayout bottom = (FrameLayout) ads.createBannerView("banner", activity, null, false, listener);
        assertSame(content, bottom.getParent());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) bottom.getLayoutParams()).gravity);
        idle();
        tap(bottom, "×");
        assertNull(bottom.getParent());

        // A container of the caller's own is used as it is.
        FrameLayout mine = new FrameLayout(activity);
        content.addView(mine);
        // The call returns the caller's container itself, and the ad goes into it instead of into
        // an overlay.
        assertSame(mine, ads.createBannerView("banner", activity, mine, true, listener));
        idle();
        assertTrue(mine.getChildCount() > 0);
        // Traced in order: onShow for the top banner, onClick from the Ad tap, onShow for the
        // bottom banner, onClose with the slot name from the × tap, then onShow in the caller's
        // container.
        assertEquals("[onShow[vivo, 0.0], onClick[vivo, 0.0], onShow[vivo, 0.0],"
                + " onClose[vivo, banner, 0.0], onShow[vivo, 0.0]]", calls.toString());
    }

    @Test
    public void shownBannerMovesIntoTheCallersContainerAndTheNextLoadReplacesIt() throws Exception {
        AdTestRig.startAds();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsManager ads = AdsManager.getInstance();
        FrameLayout overlay = (FrameLayout) ads.createBannerView("banner", activity, null, true, null);
        idle();
        View shown = overlay.getChildAt(0);

        FrameLayout mine = new FrameLayout(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mine);
        // Giving a container while the overlay's ad is up moves that same view across at once,
        // before any idle(), and leaves the overlay empty.
        ads.createBannerView("banner", activity, mine, true, null);
        assertEquals(0, overlay.getChildCount());
        assertSame(shown, mine.getChildAt(0));
        // The load that follows swaps in a new ad view, so the container still holds exactly one
        // child.
        idle();
        assertEquals(1, mine.getChildCount());
        assertNotSame(shown, mine.getChildAt(0));
    }

    @Test
    public void bannerReadyWithNoContainerWaitsForTheNextShow() throws Exception {
        AdTestRig.startAds();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsManager ads = AdsManager.getInstance();
        // Closed before its ad arrived.
        ads.createBannerView("banner", activity, null, true, null);
        ads.closeBanner("banner");
        idle();

        // Preloaded with no container: the next show puts that ad up at once.
        ads.reloadBanner("banner", activity, 0, 0, 0f);
        idle();
        FrameLayout box = (FrameLayout) ads.createBannerView("banner", activity, null, true, null);
        // No idle() runs before this check, so the child is the preloaded ad, placed during
        // createBannerView itself.
        assertEquals(1, box.getChildCount());
    }
}
