/*
 * Holds the Application passed to init so static helpers can reach a context; getContext returns
 * null before init.
 */
package com.ss.lib_ads.utils;

import android.app.Application;
import android.content.Context;

/**
 * 保存广告库使用的应用上下文
 */
public class AppUtils {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Context getContext() {
        return application;
    }
}
