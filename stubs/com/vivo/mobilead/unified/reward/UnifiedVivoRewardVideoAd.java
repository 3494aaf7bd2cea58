/*
 * Stand-in for the vivo ad SDK's reward video (see com.vivo.mobilead.manager.VivoAdManager): load
 * answers ready, show opens the full-screen video and answers shown, its close mark ends the video,
 * answers onRewardVerify, then closed.
 */
package com.vivo.mobilead.unified.reward;

import android.app.Activity;
import android.content.Context;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.AdScreen;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;

public class UnifiedVivoRewardVideoAd {
    private final AdParams params;
    private final UnifiedVivoRewardVideoAdListener listener;
    private MediaListener mediaListener;
    private boolean ready;

    public UnifiedVivoRewardVideoAd(Context context, AdParams params, UnifiedVivoRewardVideoAdListener listener) {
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

    public void showAd(Activity activity) {
        if (!ready) {
            listener.onAdFailed(new VivoAdError(40219, "ad not ready"));
            return;
        }
        ready = false;
        AdScreen.showFullScreen(activity, new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
                if (mediaListener != null) {
                    mediaListener.onVideoStart();
                    mediaListener.onVideoPlay();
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
                if (mediaListener != null) {
                    mediaListener.onVideoCompletion();
                }
                listener.onRewardVerify();
                listener.onAdClose();
            }
        });
    }
}
