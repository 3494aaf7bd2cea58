/*
 * Stand-in for the vivo ad SDK (com.vivo.mobilead), which no registry serves. It lets the app's ad
 * adapter run: init answers suceess on the main looper once it has a media id, failed without one.
 */
package com.vivo.mobilead.manager;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.unified.base.VivoAdError;

public class VivoAdManager {
    private static final VivoAdManager INSTANCE = new VivoAdManager();

    public static VivoAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application, final VAdConfig config, final VInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(config.mediaId)) {
                    callback.failed(new VivoAdError(402, "media id is empty"));
                } else {
                    callback.suceess();
                }
            }
        });
    }
}
