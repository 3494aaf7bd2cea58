/*
 * Wraps a vivo unified interstitial ad that is loaded with loadAd and shown with showAd rather
 * than the video calls, and forwards show, click, close and failure events to a MetricTracker.
 * Both load and show go through loadAd, which builds a new interstitial instance bound to the
 * shared listener. That listener then either shows the ad at once or marks it ready, depending on
 * showOnReady. The shown flag tracks whether an ad is on screen between onAdShow and onAdClose,
 * and closing an ad starts a fresh load without auto-show.
 */
package com.ss.lib_ads.api;

import ad.platform.Brand;
import ad.platform.MetricTracker;

import android.app.Activity;
import android.content.Context;

import com.ss.lib_ads.utils.AdLog;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAd;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAdListener;

final class VivoInteractionAd {
    private UnifiedVivoInterstitialAd interstitialAd;
    private MetricTracker adListener;
    private String tag = "InteractionAd";
    private Activity activity;
    private String posId;
    private boolean showOnReady = false;
    private boolean shown = false;
    private boolean adReady = false;
    private boolean loading = false;
    private long lastLoadTime = 0;

    public UnifiedVivoInterstitialAdListener interstitialListener = new UnifiedVivoInterstitialAdListener() {
        @Override
        public void onAdReady() {
            loading = false;
            AdLog.i(tag, "onAdReady");
            if (showOnReady) {
                // A show request that arrived before the ad was ready is served here, leaving
                // adReady false.
                interstitialAd.showAd();
            } else {
                adReady = true;
            }
        }

        @Override
        public void onAdShow() {
            AdLog.i(tag, "onAdShow");
            // shown stays true until onAdClose, and isShown reports it.
            shown = true;
            if (adListener != null) {
                adListener.onShow(Brand.VIVO.getLabel(), 0.0);
            }
            adReady = false;
        }

        @Override
        public void onAdFailed(VivoAdError vivoAdError) {
            AdLog.i(tag, "onAdFailed:error=" + vivoAdError.toString());
            if (adListener != null) {
                adListener.onShowFailed(Brand.VIVO.getLabel());
            }
            adReady = false;
            loading = false;
        }

        @Override
        public void onAdClose() {
            AdLog.i(tag, "onAdClose");
            shown = false;
            // Reloads with the last posId and activity and without auto-show, so the next show
            // call can play at once if this load has finished.
            loadAd(activity, posId, false);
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

    public VivoInteractionAd() {}

    private void loadAd(Activity activity, String posId, boolean showOnReady) {
        // A running load blocks new ones for 20 seconds, and after that it is treated as stale.
        // Because the early return skips the assignments below, a call inside the window does not
        // change showOnReady. For example, a show call made 5000 ms after a plain load does not
        // auto-play; the ad is only marked ready and waits for a later show call.
        if (loading) {
            long now = System.currentTimeMillis();
            if ((now - lastLoadTime) < 20 * 1000) {
                return;
            }
            loading = false;
        }
        lastLoadTime = System.currentTimeMillis();
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        this.activity = activity;
        this.posId = posId;
        this.showOnReady = showOnReady;
        AdParams adParams = new AdParams
                .Builder(posId)
                .build();
        interstitialAd = new UnifiedVivoInterstitialAd(activity, adParams, interstitialListener);
        loading = true;
        AdLog.i(tag, "loadAd");
        interstitialAd.loadAd();
    }

    public int getAdType() {
        // Always reports type 1.
        return 1;
    }

    public boolean isShown() {
        return shown;
    }

    public void load(Context activity, String posId) {
        // The Context is cast to Activity, so passing a non-Activity context throws
        // ClassCastException here.
        loadAd((Activity) activity, posId, false);
    }

    public boolean show(String type, String posId, Activity activity, int width, int height, MetricTracker adListener) {
        this.adListener = null;
        this.adListener = adListener;
        // The ad is shown only when it is loaded and not yet shown; otherwise a load with
        // auto-show starts, subject to the 20 second guard.
        if (interstitialAd != null && adReady) {
            AdLog.i(tag, "showAd");
            interstitialAd.showAd();
            return true;
        } else {
            loadAd(activity, posId, true);
            return false;
        }
    }
}
