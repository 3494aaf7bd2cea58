/*
 * Stand-in for the vivo ad SDK's interstitial, image or video (see
 * com.vivo.mobilead.manager.VivoAdManager and FullScreenAd).
 */
package com.vivo.mobilead.unified.interstitial;

import android.app.Activity;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.FullScreenAd;
import com.vivo.mobilead.unified.base.VivoAdError;

public class UnifiedVivoInterstitialAd extends FullScreenAd {
    private final Activity activity;
    private final UnifiedVivoInterstitialAdListener listener;

    public UnifiedVivoInterstitialAd(Activity activity, AdParams params, UnifiedVivoInterstitialAdListener listener) {
        super(params);
        this.activity = activity;
        this.listener = listener;
    }

    public void loadVideoAd() {
        loadAd();
    }

    public void showAd() {
        show(activity, null);
    }

    public void showVideoAd(Activity activity) {
        show(activity, mediaListener);
    }

    @Override
    protected void onReady() {
        listener.onAdReady();
    }

    @Override
    protected void onFailed(VivoAdError error) {
        listener.onAdFailed(error);
    }

    @Override
    protected void onShow() {
        listener.onAdShow();
    }

    @Override
    protected void onClick() {
        listener.onAdClick();
    }

    @Override
    protected void onClose() {
        listener.onAdClose();
    }
}
