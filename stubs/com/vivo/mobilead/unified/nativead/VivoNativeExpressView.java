/*
 * Stand-in for the vivo ad SDK's native express view (see com.vivo.mobilead.manager.VivoAdManager):
 * a plain "Ad" view of the requested size that answers shown once on screen, click when tapped and
 * closed from its close mark.
 */
package com.vivo.mobilead.unified.nativead;

import android.content.Context;
import android.widget.FrameLayout;

import com.vivo.mobilead.unified.base.AdScreen;
import com.vivo.mobilead.unified.base.callback.MediaListener;

public class VivoNativeExpressView extends FrameLayout {
    public MediaListener mediaListener;

    VivoNativeExpressView(Context context, int width, int height, final UnifiedVivoNativeExpressAdListener listener) {
        super(context);
        setMinimumWidth(width);
        setMinimumHeight(height);
        AdScreen.fill(this, new Runnable() {
            @Override
            public void run() {
                listener.onAdClick(VivoNativeExpressView.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onAdClose(VivoNativeExpressView.this);
            }
        });
        AdScreen.onShown(this, new Runnable() {
            @Override
            public void run() {
                listener.onAdShow(VivoNativeExpressView.this);
            }
        });
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }
}
