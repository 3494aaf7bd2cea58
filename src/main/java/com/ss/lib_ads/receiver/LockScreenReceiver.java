/*
 * Listens for screen-on, screen-off and user-present broadcasts and only logs each one through
 * AdLog, which prints nothing unless debug is on. Any other action is ignored, and a null action
 * matches none of the branches.
 */
package com.ss.lib_ads.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ss.lib_ads.utils.AdLog;

/**
 * 亮屏、锁屏与解锁广播
 */
public class LockScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            AdLog.d("LockScreenReceiver", "screen on");
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            AdLog.d("LockScreenReceiver", "screen off");
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            AdLog.d("LockScreenReceiver", "user present");
        }
    }
}
