/*
 * Splash ad view built on SplashAdView. Its constructor first shows the background image basePath
 * + "bj.jpg" unless a "no_first_draw" marker file exists. It then reports a suggested display
 * duration to the listener through preLoad. destroy recycles the background bitmap after the base
 * class has torn down.
 */
package app.ad.splash;

import ads.data.AdData;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 开机广告View
 */
public class SplashView extends SplashAdView {

    /**
     * Kept so that destroy can recycle the decoded background.
     */
    public Bitmap splashBitmap;

    public SplashView(Activity activity,
                      Context context,
                      int childwidget,
                      String basepath,
                      HashMap<AdData.Key, Object> params,
                      int priority,
                      Map impressionExtraData,
                      AdData.Listener listener) {

        super(activity, context, childwidget, basepath, params, priority, impressionExtraData, listener);

        //没有 no_first_draw 标记文件时先显示背景图
        if (!new File(basePath + "no_first_draw").exists()) {
            showBackground();
        }
        preLoad();
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        try {
            // The isRecycled check and the reset to null keep a repeated destroy from recycling
            // the bitmap twice.
            if (splashBitmap != null && !splashBitmap.isRecycled()) {
                splashBitmap.recycle();
                splashBitmap = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Without a listener nothing is reported.
     */
    public final void preLoad() {
        if (listener == null) {
            return;
        }
        Map info = new HashMap();
        int delay;
        Object skipTime;
        // 根据不同广告类型，以下提供不同建议值：
        if (params != null && (skipTime = params.get(AdData.Key.KEY_SKIP_TIME)) instanceof Integer) {
            // KEY_SKIP_TIME is in seconds, for example 5 becomes 5000 ms. A value that is not an
            // Integer, such as the string "5", falls through to the file-based defaults.
            delay = ((Integer) skipTime) * 1000;
        } else {
            if (new File(basePath + "isVideo").exists()) {
                // 视频广告
                delay = 6000;
            } else {
                // 图片广告
                delay = 4000;
            }
        }
        info.put(AdData.Keys.DISPLAY_DURATION, delay);
        listener.preLoadInfo(extraParams, info);
    }

    public final void showBackground() {
        try {
            ImageView bg = new ImageView(context);
            // BitmapFactory.decodeFile returns null when the file is missing or undecodable, and
            // the ImageView then shows nothing.
            splashBitmap = BitmapFactory.decodeFile(basePath + "bj.jpg");
            bg.setImageBitmap(splashBitmap);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(bg, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } catch (Throwable e) {
        }
    }
}
