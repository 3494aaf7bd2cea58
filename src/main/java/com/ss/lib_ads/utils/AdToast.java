/*
 * Shows a short toast on the AppUtils context, and does nothing before AppUtils.init.
 */
package com.ss.lib_ads.utils;

import android.widget.Toast;

/**
 * 在 AppUtils 的上下文上显示提示
 */
public class AdToast {
    public static void show(String msg) {
        if (AppUtils.getContext() != null) {
            Toast.makeText(AppUtils.getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
