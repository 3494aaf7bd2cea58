/*
 * Stand-in for the vivo ad SDK's banner (see com.vivo.mobilead.manager.VivoAdManager): load answers
 * ready with a plain "Ad" view, which answers shown once on screen, click when tapped and closed from
 * its close mark. After destroy the banner answers nothing.
 */
package com.vivo.mobilead.unified.banner;

import android.app.Activity;
import android.view.View;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.AdScreen;
import com.vivo.mobilead.unified.base.VivoAdError;

public class UnifiedVivoBannerAd {
    private final Activity activity;
    private final AdParams params;
    private final UnifiedVivoBannerAdListener listener;
    private boolean destroyed;

    public UnifiedVivoBannerAd(Activity activity, AdParams params, UnifiedVivoBannerAdListener listener) {
        this.activity = activity;
        this.params = params;
        this.listener = listener;
    }

    public void loadAd() {
        AdScreen.load(params, new AdScreen.LoadResult() {
            @Override
            public void ready() {
                if (destroyed) {
                    return;
                }
                View view = AdScreen.view(activity, new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdClick();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdClose();
                    }
                });
                AdScreen.onShown(view, new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdShow();
                    }
                });
                listener.onAdReady(view);
            }

            @Override
            public void failed(VivoAdError error) {
                if (!destroyed) {
                    listener.onAdFailed(error);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
