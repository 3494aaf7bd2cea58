/*
 * Stand-in for the vivo ad SDK's interstitial, image or video (see
 * com.vivo.mobilead.manager.VivoAdManager): load answers ready, show opens the full-screen ad and
 * answers shown (a video also starts playing), its close mark closes it.
 */
package com.vivo.mobilead.unified.interstitial;

import android.app.Activity;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.AdScreen;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;

public class UnifiedVivoInterstitialAd {
    private final Activity activity;
    private final AdParams params;
    private final UnifiedVivoInterstitialAdListener listener;
    private MediaListener mediaListener;
    private boolean ready;

    public UnifiedVivoInterstitialAd(Activity activity, AdParams params, UnifiedVivoInterstitialAdListener listener) {
        this.activity = activity;
        this.params = params;
        this.listener = listener;
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void loadAd() {
        AdScreen.load(params, new AdScreen.LoadResult() {
            @Override
            public void ready() {
                ready = true;
                listener.onAdReady();
            }

            @Override
            public void failed(VivoAdError error) {
                listener.onAdFailed(error);
            }
        });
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

    private void show(Activity activity, final MediaListener media) {
        if (!ready) {
            listener.onAdFailed(new VivoAdError(40219, "ad not ready"));
            return;
        }
        ready = false;
        AdScreen.showFullScreen(activity, new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
                if (media != null) {
                    media.onVideoStart();
                    media.onVideoPlay();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onAdClick();
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (media != null) {
                    media.onVideoCompletion();
                }
                listener.onAdClose();
            }
        });
    }
}
