/*
 * Wraps one vivo unified interstitial ad that is loaded as a video, and reports its lifecycle and
 * playback events to a MetricTracker under the VIVO brand label. Both load and show go through
 * loadVideoAd, which builds a fresh interstitial instance wired to the two listeners below and
 * starts a video load. The loading, adReady and showOnReady flags are shared between the public
 * calls and the asynchronous callbacks. When a load finishes, onAdReady either plays the ad at
 * once or marks it ready, and onAdClose starts another load so a new ad is waiting. A
 * MetricTracker is attached only through show, so events before the first show call are not
 * reported.
 */
package com.ss.lib_ads.api;

import ad.platform.Brand;
import ad.platform.MetricTracker;

import android.app.Activity;

import com.ss.lib_ads.utils.AdLog;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAd;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAdListener;

public class VivoFullVideoAd {

    private Activity activity;
    private String tag = "FullVideoAd";
    private boolean loading = false;
    private boolean adReady = false;
    public boolean showOnReady = false;
    public String posId = "";
    private long lastLoadTime = 0;
    private UnifiedVivoInterstitialAd interstitialAd;
    private MetricTracker adListener;

    /**
     * These lifecycle callbacks read and change the same flags as the public methods, so a change
     * to the flag handling on one side affects the other.
     */
    public UnifiedVivoInterstitialAdListener interstitialListener = new UnifiedVivoInterstitialAdListener() {
        @Override
        public void onAdReady() {
            AdLog.i(tag, "onAdReady");
            if (showOnReady) {
                // When a show was requested during loading, the ad plays as soon as it arrives and
                // adReady stays false, so a later show call starts a new load instead of replaying
                // this ad.
                interstitialAd.showVideoAd(activity);
            } else {
                adReady = true;
            }
            loading = false;
        }

        @Override
        public void onAdShow() {
            AdLog.i(tag, "onAdShow");
            if (adListener != null) {
                adListener.onShow(Brand.VIVO.getLabel(), 0.0);
            }
            // Clearing adReady here means a loaded ad is played through show at most once; the
            // next show starts a fresh load.
            adReady = false;
        }

        @Override
        public void onAdFailed(VivoAdError vivoAdError) {
            AdLog.i(tag, "onAdFailed:error=" + vivoAdError.toString());
            loading = false;
            // A failed load clears both flags, so the next load call is not held back by the 60
            // second guard.
            adReady = false;
            if (adListener != null) {
                adListener.onShowFailed(Brand.VIVO.getLabel());
            }
        }

        @Override
        public void onAdClose() {
            AdLog.i(tag, "onAdClose");
            // Preloads the next ad with the same posId and activity and without auto-show, so a
            // later show call can play it immediately.
            load(activity, posId, false);
            if (adListener != null) {
                adListener.onClose(Brand.VIVO.getLabel(), 0.0);
            }
        }

        /**
         * 广告被点击时候回调
         */
        @Override
        public void onAdClick() {
            AdLog.i(tag, "onAdClick");
            if (adListener != null) {
                adListener.onClick(Brand.VIVO.getLabel(), 0.0);
            }
        }
    };


    /**
     * These playback callbacks are attached to each new instance in loadVideoAd, and only video
     * start and completion are forwarded to the tracker.
     */
    private MediaListener mediaListener = new MediaListener() {
        @Override
        public void onVideoStart() {
            AdLog.d(tag, "onVideoStart");
            if (adListener != null) {
                adListener.onVideoStart(Brand.VIVO.getLabel(), 0.0);
            }
        }

        @Override
        public void onVideoPlay() {
            AdLog.d(tag, "onVideoPlay");
        }

        @Override
        public void onVideoPause() {
            AdLog.d(tag, "onVideoPause");
        }

        @Override
        public void onVideoCompletion() {
            AdLog.d(tag, "onVideoCompletion");
            if (adListener != null) {
                adListener.onVideoEnd(Brand.VIVO.getLabel(), 0.0);
            }
        }

        @Override
        public void onVideoCached() {
            AdLog.d(tag, "onVideoCached");
        }

        @Override
        public void onVideoError(VivoAdError error) {
            AdLog.d(tag, "onVideoError: " + error.toString());
        }
    };

    private void loadVideoAd(Activity activity, String posId, boolean showOnReady) {
        long now = System.currentTimeMillis();
        // A load is skipped while another is running, but only for 60 seconds; after that the
        // loading flag is treated as stale and a new instance replaces the old one. For example, a
        // call made 30000 ms after lastLoadTime returns here, while one made at 61000 ms reloads.
        if (loading && (now - lastLoadTime) < 60 * 1000) {
            AdLog.i(tag, "loading...");
            return;
        }
        interstitialAd = null;
        this.activity = activity;
        this.showOnReady = showOnReady;
        AdParams adParams = new AdParams
                .Builder(posId)
                .build();
        // Any previous instance is dropped, and the same listener object is passed to every
        // instance.
        interstitialAd = new UnifiedVivoInterstitialAd(activity, adParams, interstitialListener);
        loading = true;
        lastLoadTime = System.currentTimeMillis();
        interstitialAd.setMediaListener(mediaListener);
        AdLog.i(tag, "loadVideoAd");
        interstitialAd.loadVideoAd();
    }

    /**
     * Returns 1 once any instance has been created, whether or not its ad is ready, and 0 before
     * the first load.
     */
    public int getLoadState() {
        if (interstitialAd != null) {
            return 1;
        }
        return 0;
    }

    public void load(Activity activity, String posId, boolean showOnReady) {
        this.posId = posId;
        this.showOnReady = showOnReady;
        loadVideoAd(activity, posId, showOnReady);
    }

    public boolean show(String type, String posId, Activity activity, MetricTracker adListener) {
        this.posId = posId;
        this.adListener = adListener;
        showOnReady = false;
        // If a load is already running, its ad is shown in onAdReady, and the loadVideoAd call
        // below returns early inside the 60 second window.
        if (loading) {
            AdLog.i(tag, "mLoading = true");
            showOnReady = true;
        }
        if (interstitialAd != null && adReady) {
            AdLog.i(tag, "showVideoAd");
            interstitialAd.showVideoAd(activity);
            return true;
        } else {
            // Passes true, so the ad this load brings is shown once it is ready.
            loadVideoAd(activity, posId, true);
            return false;
        }
    }

    public boolean preloadAd() {
        // preloadAd can only reuse an instance that load or show has already created; it never
        // builds one.
        if (interstitialAd == null) return false;
        if (adReady) {
            return true;
        }
        if (!loading) {
            // Reloads the existing instance as a video, keeping the old posId and activity.
            interstitialAd.loadVideoAd();
            // Unlike loadVideoAd, this leaves showOnReady unchanged, so if the last request asked
            // for auto-show, the reloaded ad plays as soon as it is ready.
            loading = true;
            lastLoadTime = System.currentTimeMillis();
        }
        return false;
    }
}
