/*
 * Part of the vivo ad SDK stand-in (see com.vivo.mobilead.manager.VivoAdManager): a full-screen ad,
 * interstitial or reward video. Load answers ready; show opens the ad and answers shown (a video
 * also starts playing); its close mark ends the video, then answers closed.
 */
package com.vivo.mobilead.unified.base;

import android.app.Activity;

import com.vivo.mobilead.unified.base.callback.MediaListener;

public abstract class FullScreenAd {
    private final AdParams params;
    protected MediaListener mediaListener;
    private boolean ready;

    protected FullScreenAd(AdParams params) {
        this.params = params;
    }

    protected abstract void onReady();

    protected abstract void onFailed(VivoAdError error);

    protected abstract void onShow();

    protected abstract void onClick();

    /** The ad was closed after its video (if any) completed. */
    protected abstract void onClose();

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void loadAd() {
        AdScreen.load(params, new AdScreen.LoadResult() {
            @Override
            public void ready() {
                ready = true;
                onReady();
            }

            @Override
            public void failed(VivoAdError error) {
                onFailed(error);
            }
        });
    }

    protected void show(Activity activity, final MediaListener media) {
        if (!ready) {
            onFailed(new VivoAdError(40219, "ad not ready"));
            return;
        }
        ready = false;
        AdScreen.showFullScreen(activity, new Runnable() {
            @Override
            public void run() {
                onShow();
                if (media != null) {
                    media.onVideoStart();
                    media.onVideoPlay();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                onClick();
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (media != null) {
                    media.onVideoCompletion();
                }
                onClose();
            }
        });
    }
}
