/*
 * Sends named analytics events through MobclickAgent, each carrying a one-entry map whose key and
 * value are the same marker string. setContext must be called first, because every tracking method
 * passes the shared static appContext to the SDK.
 */
package com.ss.fire.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class PageEventTracker {

    public static Context appContext;

    public static void setContext(Context ctx) {
        appContext = ctx;
    }

    /**
     * Three of these methods share the event id "reward_ad_page_show", so only the marker string
     * in the map tells their events apart.
     */
    public static void trackInterVideoAdPageShow() {
        Map<String, Object> val = new HashMap<>();
        val.put("InterVideoAdPageShow","InterVideoAdPageShow");
        MobclickAgent.onEventObject(appContext, "reward_ad_page_show", val);
    }

    public static void trackRewardAdPageShow() {
        Map<String, Object> val = new HashMap<>();
        val.put("RewardAdPageShow","RewardAdPageShow");
        MobclickAgent.onEventObject(appContext, "reward_ad_page_show", val);
    }

    public static void trackInterAdPageShow() {
        Map<String, Object> val = new HashMap<>();
        val.put("InterAdPageShow","InterAdPageShow");
        MobclickAgent.onEventObject(appContext, "reward_ad_page_show", val);
    }

    public static void trackSdkInit() {
        Map<String, Object> val = new HashMap<>();
        val.put("SdkInit","SdkInit");
        MobclickAgent.onEventObject(appContext, "page", val);
    }
}
