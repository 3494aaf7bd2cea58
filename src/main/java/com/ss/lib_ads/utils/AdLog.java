/*
 * A static front over android.util.Log in which every method checks the shared debug flag, so
 * nothing is printed until setDebug(true). The one-argument variants log under TAG; log and debug
 * go to Log.d, info to Log.i and error to Log.e.
 */
package com.ss.lib_ads.utils;

import android.util.Log;

/**
 * 广告库日志，setDebug(true) 后才输出；单参数的调用使用 TAG。
 */
public class AdLog {
    public static final String TAG = "AdLog";
    /**
     * Public, so it can also be set directly, bypassing setDebug.
     */
    public static boolean debug = false;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void log(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (debug) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (debug) Log.i(tag, msg);
    }

    public static void info(String msg) {
        i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void debug(String msg) {
        d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (debug) Log.e(tag, msg);
    }
}
