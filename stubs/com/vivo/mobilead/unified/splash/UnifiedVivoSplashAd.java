/*
 * Stand-in for the vivo ad SDK's splash ad (see com.vivo.mobilead.manager.VivoAdManager): load
 * answers ready with a plain "Ad" view, which answers shown once on screen, click when tapped, skip
 * from its close mark, and time over after the display time.
 */
package com.vivo.mobilead.unified.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.AdScreen;
import com.vivo.mobilead.unified.base.VivoAdError;

public class UnifiedVivoSplashAd {
    public static final long DISPLAY_MILLIS = 3000;

    private final Activity activity;
    private final AdParams params;
    private final UnifiedVivoSplashAdListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ended;

    public UnifiedVivoSplashAd(Activity activity, AdParams params, UnifiedVivoSplashAdListener listener) {
        this.activity = activity;
        this.params = params;
        this.listener = listener;
    }

    public void loadAd() {
        AdScreen.load(params, new AdScreen.LoadResult() {
            @Override
            public void ready() {
                View view = AdScreen.view(activity, new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdClick();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (!ended) {
                            ended = true;
                            listener.onAdSkip();
                        }
                    }
                });
                AdScreen.onShown(view, new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdShow();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!ended) {
                                    ended = true;
                                    listener.onAdTimeOver();
                                }
                            }
                        }, DISPLAY_MILLIS);
                    }
                });
                listener.onAdReady(view);
            }

            @Override
            public void failed(VivoAdError error) {
                listener.onAdFailed(error);
            }
        });
    }
}
