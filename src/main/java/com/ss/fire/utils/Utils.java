/*
 * Collects static helpers shared across the SDK: debug-gated logging under one tag, channel and
 * manifest metadata lookup, main-thread dispatch, permission checks and process lookup. It also
 * holds process-wide state set by callers, such as the Unity activity from Init, the current
 * activity name, and a foreground flag toggled by onMainActivityResume and onMainActivityPause.
 * getChannelId() and getUMengKey() return only what their Context overloads last stored, so those
 * overloads must run first to replace the initial values.
 */
package com.ss.fire.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.bytedance.hume.readapk.HumeSDK;

import java.util.List;
import java.util.Random;

public class Utils {
    public static Activity unityActivity;
    /**
     * Gates i, e, w and Trace; it starts false, so nothing is logged until a caller sets it.
     */
    public static boolean DEBUG_ENABLE;
    public static String currentActivityName = "";
    public static String uTag = "wj_smo";


    public static Activity getUnityActivity() {
        return unityActivity;
    }

    public static void i(String message) {
        if (DEBUG_ENABLE) {
            Log.i(uTag, message);
        }
    }


    public static String getChannelId() {
        return sChannel;
    }

    public static String sChannel = "default";

    /**
     * The HumeSDK channel wins when it is non-empty; otherwise the manifest's APP_CHANNEL metadata
     * is used, even if that is null. Any exception returns "default" and leaves sChannel
     * unchanged.
     */
    public static String getChannelId(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            String APP_CHANNEL = appInfo.metaData.getString("APP_CHANNEL");
            Log.i("Utils", "APP_CHANNEL:" + APP_CHANNEL);

            String channel = HumeSDK.getChannel(context);
            if (!TextUtils.isEmpty(channel)) {
                Log.i("Utils", "HumeSDK channel:" + channel);
                sChannel = channel;
                return sChannel;
            } else {
                sChannel = APP_CHANNEL;
                return sChannel;
            }
        } catch (Exception e) {
            return "default";
        }

    }

    public static String umengKey = "YOUR_UMENG_APPKEY";

    /**
     * Reads the UMENG_APPKEY manifest metadata and caches it in umengKey for the no-argument
     * getter.
     */
    public static String getUMengKey(Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        umengKey = appInfo.metaData.getString("UMENG_APPKEY");
        return umengKey;
    }

    public static String getUMengKey() {
        return umengKey;
    }

    public static void Trace(String message) {
        if (DEBUG_ENABLE) {
            // The stack trace of a freshly created Throwable records the call path that reached
            // this point.
            Log.d(uTag, message + "trace:" + Log.getStackTraceString(new Throwable()));
        }
    }

    public static void e(String message) {
        if (DEBUG_ENABLE) {
            Log.e(uTag, message);
        }
    }

    public static void w(String message) {
        if (DEBUG_ENABLE) {
            Log.w(uTag, message);
        }
    }

    public static void showToast(final String msg) {
    }

    public static long getCurTime() {
        // Whole seconds since the Unix epoch, truncated, not milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    private static boolean mIsMainActivityForeground = false;

    public static boolean IsMainActivityInForeground() {
        return mIsMainActivityForeground;
    }

    public static void onMainActivityPause() {
        mIsMainActivityForeground = false;
    }

    public static void onMainActivityResume() {
        mIsMainActivityForeground = true;
    }

    public static void setCurrentActivity(String currentActivity) {
        currentActivityName = currentActivity;
    }

    public static String getCurrentActivity() {
        return currentActivityName;
    }

    /**
     * Bound to the main looper when the class loads, so every post and postDelay runs its callback
     * on the UI thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable callback) {
        runOnUiThread(false, callback);
    }

    /**
     * The callback runs inline only when the caller is already on the main thread and forcePost is
     * false. Otherwise it is queued, which also defers it until after the caller returns.
     */
    public static void runOnUiThread(boolean forcePost, Runnable callback) {
        if (forcePost || Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(callback);
        } else {
            callback.run();
        }
    }

    public static void postDelay(Runnable callback, long delayTime) {
        mHandler.postDelayed(callback, delayTime);
    }

    public static int getRandomNum(int start, int end) {
        // Both bounds are inclusive: getRandomNum(3, 5) gives number 3 and a result of 3, 4 or 5.
        // The zero check covers end = start - 1, which returns start.
        int number = end - start + 1;
        if (number == 0)
            return start;
        return new Random().nextInt(number) + start;
    }

    /**
     * Returns PERMISSION_GRANTED or PERMISSION_DENIED, and below API 23 no check runs, so the
     * result is granted. If the package lookup fails, targetSdkVersion stays 0 and the
     * PermissionChecker branch is used.
     */
    public static int CheckSelfPermission(Context context, String permission) {
        //权限检查
        boolean isGranted = true;
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Apps targeting API 23 or later use the platform runtime check directly; older
            // targets go through the AndroidX PermissionChecker instead.
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                }
            } else {
                if (PermissionChecker.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                }
            }
        }
        i("CheckSelfPermission:" + permission + " grant=" + isGranted + " SDK_INIT=" + Build.VERSION.SDK_INT + " targetSdkVersion" + targetSdkVersion);
        if (isGranted) {
            return PackageManager.PERMISSION_GRANTED;
        }

        return PackageManager.PERMISSION_DENIED;

    }

    public static void Init(Activity activity) {
        unityActivity = activity;
    }
    /**
     * Finds the calling process's name by matching its pid in the running-process list. It returns
     * an empty string for a null context, a null list or no match.
     */
    public static String getProcessName(Context cxt) {
        if (cxt == null) {
            return "";
        }
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == android.os.Process.myPid()) {
                return procInfo.processName;
            }
        }
        return "";
    }
    /**
     * Returns the named string value from the application's manifest metadata.
     */
    public static String getMetaKey(Context context, String param) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo.metaData.getString(param);
    }
}
