/*
 * Stand-in for Umeng's analytics SDK configuration (com.umeng.commonsdk), which no registry here
 * serves. It keeps what the app gives it, so a run can read it back.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static String appKey;
    public static String channel;
    public static boolean preInitialized;
    public static boolean initialized;
    public static boolean logEnabled;

    public static void preInit(Context context, String key, String channelId) {
        appKey = key;
        channel = channelId;
        preInitialized = true;
    }

    /**
     * This stub ignores the device type and push secret and starts nothing; real Umeng init starts
     * the SDK.
     */
    public static void init(Context context, String key, String channelId, int deviceType, String pushSecret) {
        appKey = key;
        channel = channelId;
        initialized = true;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
