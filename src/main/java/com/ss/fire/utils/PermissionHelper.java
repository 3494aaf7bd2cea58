/*
 * Static helpers around persisted flags: a no-ad marker, the last permission refusal time, privacy
 * agreement and permission completion. The refusal time drives the 30-minute throttle
 * LaunchActivity applies before showing the system permission prompt.
 */
package com.ss.fire.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.fire.SmoSdkApplication;

public final class PermissionHelper {
    public static String prefFileName = "6693eb36db0ca6701a216bd2839cd0a7";

    /**
     * Returns false only when the stored V_NO_AD string equals, ignoring case, a hash of the
     * package name plus a fixed suffix. The hash is computed once and cached in cachedNoAdValue.
     */
    public static boolean shouldShowAd() {
        Context context = SmoSdkApplication.getInstance();
        if (cachedNoAdValue.isEmpty()) {
            cachedNoAdValue = StringHasher.hash(context.getPackageName() + "NO_AD_TRUE");
        }
        SharedPreferences sp = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        String signedValue = sp.getString("V_NO_AD", "");
        return !cachedNoAdValue.equalsIgnoreCase(signedValue);
    }

    /**
     * Returns -1 when no refusal has been saved.
     */
    public static long getPermissionRefuseTime() {
        return PreferenceStore.openCleanerCache().getLong("sp_key_permission_refuse_time", -1L);
    }

    public static void savePermissionRefuseTime() {
        PreferenceStore.openCleanerCache().applyLong("sp_key_permission_refuse_time", System.currentTimeMillis());
    }

    /**
     * Example: a refusal saved 10 minutes ago gives diff 600000, not above 1800000, so the result
     * is false. With no saved time, -1 makes diff equal to now + 1, so the result is true.
     * Math.abs makes a future timestamp count by its distance.
     */
    public static boolean canRequestPermissionNow() {
        long lastTime = PermissionHelper.getPermissionRefuseTime();
        // 30分钟
        long PER_MIN_TIME = 30 * 60 * 1000;
        long diff = Math.abs((System.currentTimeMillis() - lastTime));
        boolean ret = diff > PER_MIN_TIME;
        Utils.i("isCanRequestPermissionForTime diff=" + diff + ",lastRefuseTime=" + lastTime + ",currentTimeMillis()=" + System.currentTimeMillis() + ",ret=" +ret);
        return ret;
    }

    public static boolean isPrivacyAgreed() {
        return PreferenceStore.openCleanerCache().getBoolean("is_privacy_agree", false);
    }

    public static void setPrivacyAgreed() {
        PreferenceStore.openCleanerCache().commitBoolean("is_privacy_agree", true);
    }

    public static boolean isPermissionCompleted(Context context) {
        return (Boolean) AppDataPrefs.getValue(context, "is_permission_completed", Boolean.FALSE);
    }

    public static void setPermissionCompleted(Context context, boolean val) {
        AppDataPrefs.putValue(context, "is_permission_completed", val);
    }

    public static String cachedNoAdValue = "";
}
