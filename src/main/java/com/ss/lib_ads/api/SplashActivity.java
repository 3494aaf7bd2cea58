/*
 * Builds a vertical page with the ad container on top and an optional icon below it, then loads a
 * vivo splash ad with this activity as its listener. The ready ad view fills the container. A
 * failure, a skip or a time-over each reports to PlaybackController and then calls next.
 */
package com.ss.lib_ads.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ad.platform.PlaybackController;

import com.ss.lib_ads.utils.AdLog;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.splash.UnifiedVivoSplashAd;
import com.vivo.mobilead.unified.splash.UnifiedVivoSplashAdListener;

/**
 * vivo开屏广告页：显示 adId 的开屏广告，底部显示 bottomIcon，结束后打开 gotoActivityName（如有）并关闭。
 */
public class SplashActivity extends Activity implements UnifiedVivoSplashAdListener {
    private static final String TAG = "SplashAd";

    public FrameLayout adContainer;
    public String gotoActivityName;
    /**
     * Guards next, so later callbacks neither start the target activity again nor call finish a
     * second time.
     */
    private boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        gotoActivityName = intent.getStringExtra("gotoActivityName");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        adContainer = new FrameLayout(this);
        // A height of 0 with weight 1 gives the container all the height the icon leaves.
        root.addView(adContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        int bottomIcon = intent.getIntExtra("bottomIcon", 0);
        // A missing extra reads as 0, and in that case no icon is added.
        if (bottomIcon != 0) {
            ImageView icon = new ImageView(this);
            icon.setImageResource(bottomIcon);
            root.addView(icon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        setContentView(root);

        AdParams adParams = new AdParams.Builder(intent.getStringExtra("adId")).build();
        new UnifiedVivoSplashAd(this, adParams, this).loadAd();
    }

    @Override
    public void onAdReady(View view) {
        AdLog.d(TAG, "onAdReady");
        adContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onAdFailed(VivoAdError error) {
        AdLog.d(TAG, "onAdFailed:" + error);
        // A failure reports false with the error text, while skip and time-over call notifyStop
        // instead.
        PlaybackController.getInstance().notifyStateChanged(false, error.toString());
        next();
    }

    @Override
    public void onAdShow() {
        // Showing and clicking only log, and neither one ends the page.
        AdLog.d(TAG, "onAdShow");
    }

    @Override
    public void onAdClick() {
        AdLog.d(TAG, "onAdClick");
    }

    @Override
    public void onAdSkip() {
        AdLog.d(TAG, "onAdSkip");
        PlaybackController.getInstance().notifyStop();
        next();
    }

    @Override
    public void onAdTimeOver() {
        AdLog.d(TAG, "onAdTimeOver");
        PlaybackController.getInstance().notifyStop();
        next();
    }

    private void next() {
        if (finished) {
            return;
        }
        finished = true;
        // When there is no target name, the page only closes.
        if (!TextUtils.isEmpty(gotoActivityName)) {
            startActivity(new Intent().setClassName(this, gotoActivityName));
        }
        finish();
    }
}
