/*
 * Stand-in for the vivo ad SDK's native express ad (see com.vivo.mobilead.manager.VivoAdManager):
 * load answers ready with a VivoNativeExpressView of the requested size.
 */
package com.vivo.mobilead.unified.nativead;

import android.app.Activity;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.AdScreen;
import com.vivo.mobilead.unified.base.VivoAdError;

public class UnifiedVivoNativeExpressAd {
    private final Activity activity;
    private final AdParams params;
    private final UnifiedVivoNativeExpressAdListener listener;

    public UnifiedVivoNativeExpressAd(Activity activity, AdParams params, UnifiedVivoNativeExpressAdListener listener) {
        this.activity = activity;
        this.params = params;
        this.listener = listener;
    }

    public void loadAd() {
        AdScreen.load(params, new AdScreen.LoadResult() {
            @Override
            public void ready() {
                listener.onAdReady(new VivoNativeExpressView(activity, params.nativeExpressWidth,
                        params.nativeExpressHeight, listener));
            }

            @Override
            public void failed(VivoAdError error) {
                listener.onAdFailed(error);
            }
        });
    }
}
