/*
 * Wraps a named SharedPreferences file with typed getters and one-line writers, opening files
 * through a static cache keyed by file name. open reuses a cached instance while its soft
 * reference still holds it; otherwise it reopens the file from SmoSdkApplication's application
 * context and caches it again. commitBoolean writes synchronously and returns commit's result,
 * while applyLong queues its write and returns nothing.
 */
package com.ss.fire.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.fire.SmoSdkApplication;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class PreferenceStore {
    /**
     * Soft references let cached instances be reclaimed under memory pressure, and open treats a
     * cleared reference the same as a missing entry.
     */
    public static Map<String, SoftReference<SharedPreferences>> preferencesCache = new HashMap<>();
    public SharedPreferences prefs;

    public PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }


    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }


    public boolean commitBoolean(String key, boolean value) {
        return edit().putBoolean(key, value).commit();
    }

    public static PreferenceStore open(String name) {
        SharedPreferences prefs = null;
        if (preferencesCache.containsKey(name)) {
            prefs = preferencesCache.get(name).get();
        }

        if (prefs == null) {
            prefs = SmoSdkApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            preferencesCache.put(name, new SoftReference<SharedPreferences>(prefs));
        }

        return new PreferenceStore(prefs);
    }

    public static PreferenceStore openCleanerCache() {
        return open("cleaner_cache");
    }

    public void applyLong(String key, long value) {
        edit().putLong(key, value).apply();
    }
}
