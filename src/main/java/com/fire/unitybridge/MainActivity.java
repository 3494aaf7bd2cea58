package com.fire.unitybridge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import ads.manager.AdManager;
import ads.task.AdTaskScheduler;

import com.ss.fire.utils.ControlHelper;
import com.ss.fire.utils.Utils;

import splash.SplashManager;

/**
 * The game's activity: hosts the game view (blank here, the Unity player is not part of this
 * code), hands itself to the ad glue as the unity activity, puts the splash layer over the game and
 * starts the auto-ad tasks.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A blank view stands in as content. The ad layers are added on top of it.
        setContentView(new View(this));
        Utils.Init(this);
        SplashManager.initOnActivity(this);

        // 自动广告：间隔取 ControlHelper 的 cd（秒）
        AdTaskScheduler.TaskEntry autoAd = new AdTaskScheduler.TaskEntry();
        autoAd.type = "apad";
        // Converts cd from seconds: a cd of 30 gives 30000 ms, which is also the delay before the
        // first run.
        autoAd.delay = ControlHelper.getInstance().getAdItem().cd * 1000L;
        autoAd.remaining = -1;
        AdTaskScheduler.addTask(autoAd, autoAd.delay);

        // 横幅：每秒检查一次是否需要重新创建
        AdTaskScheduler.TaskEntry banner = new AdTaskScheduler.TaskEntry();
        banner.type = "asb";
        banner.delay = 1000;
        banner.remaining = -1;
        // The first check runs right away, then repeats every second.
        AdTaskScheduler.addTask(banner, 0);

        // Started only after both tasks are queued.
        AdTaskScheduler.start(this);
    }

    /**
     * Called when the app returns to the foreground on this activity: shows the splash ad again.
     */
    public static void ShowSplash() {
        // Static and posted to the UI thread, so it can be called from any thread.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.showSplash();
            }
        });
    }
}
