/*
 * Stand-in for Umeng's analytics agent (com.umeng.analytics), which no registry here serves. It keeps
 * every page and event it is given, in order, so a run can read them back.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    /** "onResume:<class>", "onPause:<class>" or "<eventId>=<map>", in the order of the calls. */
    public static final List<String> log = new ArrayList<>();

    public static void onResume(Context context) {
        log.add("onResume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        log.add("onPause:" + context.getClass().getSimpleName());
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        log.add(eventId + "=" + map);
    }
}
