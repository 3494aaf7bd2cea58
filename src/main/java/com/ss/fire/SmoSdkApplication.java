/*
 * Application entry point that loads a native library, passes startup hooks to native code, tracks
 * foreground and background through activity lifecycle callbacks, and in the main process sets up
 * ads and analytics. Ad setup is posted to the main handler after retryDelay, and initAd only
 * initialises AdsManager once the privacy flag in PreferenceStore is set. adInitTask reposts
 * itself, 100 ms later each time, until adInitialized is true. activityCount holds started minus
 * stopped activities: dropping to zero records lastStopTime, and rising from zero may show the
 * splash.
 */
package com.ss.fire;

import splash.SplashManager;

import ad.platform.CompletionListener;
import ad.platform.AdStateListener;
import ad.platform.AdsManager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.multidex.MultiDex;

import com.fire.unitybridge.MainActivity;
import com.ss.fire.utils.AdStatisticsHelper;
import com.ss.fire.utils.PageEventTracker;
import com.ss.fire.utils.PermissionHelper;
import com.ss.fire.utils.PreferenceStore;
import com.ss.fire.utils.ProcessNameHelper;
import com.ss.fire.utils.Utils;
import com.ss.lib_ads.utils.AdLog;
import com.umeng.commonsdk.UMConfigure;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class SmoSdkApplication extends Application {

    static {
        // Loaded in the static initializer so the native methods below are bound before
        // attachBaseContext calls attachBContext.
        System.loadLibrary("unity-core");
    }

    public static SmoSdkApplication instance;
    public static Context appContext;
    /**
     * Time of the last switch to background, in the units Utils.getCurTime returns; onCreate seeds
     * it with the launch time.
     */
    public static long lastStopTime = 0;
    public static long launchTime = 0;
    
    /**
     * Started-minus-stopped activity count; zero means no started activity remains. It is changed
     * through the static helpers below.
     */
    public int activityCount = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that initialises this class.
     */
    public static Handler mainHandler = new Handler();
    public static String channelId = "";
    public static boolean adInitialized = false;
    /**
     * Delay in milliseconds before the next ad-init attempt. Each failed attempt adds 100, so if
     * consent arrives on the fourth attempt, the waits were 500, 600, 700 and 800 ms.
     */
    public static long retryDelay = 500;


    public static Runnable adInitTask = new Runnable() {
        @Override
        public void run() {

            // Always passes an empty config string; initAd only uses the config and channel in log
            // lines.
            initAd("", getChannelId());

            // Check initialization status
            if (!isAdInitialized()) {
                // Not initialized yet, retry with a longer delay
                increaseRetryDelay(100);
                getMainHandler().postDelayed(this, getRetryDelay());
            }
        }
    };

    public static void initAd(String adCfg,String channel) {
        String logLine;
        // A missing flag reads as false, which skips initialisation and keeps adInitTask retrying.
        boolean agree = PreferenceStore.openCleanerCache().getBoolean("isAgreePrivacy", false);
        AdLog.log("adCfg:" + adCfg + ",channel:" + channel+", agree:" + agree);
        if (agree) {
            // Set before AdsManager.init runs, whatever init returns or reports to the listener,
            // so retrying stops as soon as the flag is set.
            adInitialized = true;
            // getInstance() returns the application stored in onCreate. The returned ret is only
            // logged, and the callbacks only log.
            boolean ret = AdsManager.getInstance().init(getInstance(),null,new CompletionListener() {
                @Override
                public void onFinished() {
                    AdLog.log("InitSuccess");
                }

                @Override
                public void onFinishedWithResult(String errorInfo) {
                    AdLog.log("InitFail:" +errorInfo);
                }
            });
            logLine = "InitAd1 adCfg:" + adCfg + ",channel:" + channel+",ret=" + ret;
        }else{
            logLine = "InitAd adCfg:" + adCfg + ",channel:" + channel+", not agree";
        }
        AdLog.log(logLine);
    }

    /**
     * Each run of adInitTask may repost itself, so a second call would start a second retry chain
     * sharing the same retryDelay.
     */
    public static void scheduleAdInit() {
        // Set initial delay
        mainHandler.postDelayed(adInitTask, retryDelay);
    }

    public static String getChannelId() {
        return channelId;
    }

    public static boolean isAdInitialized() {
        return adInitialized;
    }

    public static long increaseRetryDelay(long plus) {
        // Compound assignment returns the new delay; the caller here ignores it.
        return retryDelay += plus;
    }

    public static long getRetryDelay() {
        return retryDelay;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }


    public static int getActivityCount(SmoSdkApplication app) {
        return app.activityCount;
    }

    public static int setActivityCount(SmoSdkApplication app, int count) {
        return app.activityCount = count;
    }

    public static int incrementActivityCount(SmoSdkApplication app) {
        // Post-increment returns the count before the change; the return values of these helpers
        // are not used here.
        return app.activityCount++;
    }

    public static int decrementActivityCount(SmoSdkApplication app) {
        return app.activityCount--;
    }

    public static long setLastStopTime(long time) {
        lastStopTime = time;
        return time;
    }
    
    public static Context getAppContext() {
        return appContext;
    }

    public static SmoSdkApplication getInstance() {
        return instance;
    }

    private native void attachBContext(Context base);

    private native void onCreate(Application context, AssetManager assetMgr, int versionCode);

    private native void setConfig(String path);

    /**
     * Does nothing below Android P. On P and above, it gets the current ActivityThread by
     * reflection and sets its mHiddenApiWarningShown field to true; any failure is printed and
     * ignored.
     */
    public final void disableHiddenApiWarning() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        try {
            Class<?> activityThreadClazz = Class.forName("android.app.ActivityThread");
            Method activityThreadMethod = activityThreadClazz.getDeclaredMethod("currentActivityThread");
            activityThreadMethod.setAccessible(true);

            Object activityThread = activityThreadMethod.invoke(null);
            Field mHiddenApiWarningShown = activityThreadClazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                String className = activity.getClass().getName();

                Utils.setCurrentActivity(className);

                Utils.i("onActivityStarted:" + getActivityCount(SmoSdkApplication.this) + " activity=" + activity + " className=" + className);

                // Checked before the increment, so this branch runs when an activity starts while
                // none were started, which is a return to the foreground.
                if (getActivityCount(SmoSdkApplication.this) == 0) {
                    Utils.i("切到前台");
                    // Compared by fully qualified class name string.
                    if(className.equals("com.fire.unitybridge.MainActivity") && SplashManager.splashRemoved) {
                        MainActivity.ShowSplash();
                    }
                }
                incrementActivityCount(SmoSdkApplication.this);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                String className = activity.getClass().getName();
                Utils.setCurrentActivity(className);
                Utils.i("onActivityResumed:" + className + "," + MainActivity.class.getCanonicalName());
                // Matches by canonical name ignoring case, while onActivityPaused matches by
                // simple name.
                if (className.equalsIgnoreCase(MainActivity.class.getCanonicalName())) {
                    Utils.onMainActivityResume();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Utils.i("onActivityPaused:" + activity);
                if (activity.getClass().getSimpleName().equalsIgnoreCase(MainActivity.class.getSimpleName())) {
                    Utils.onMainActivityPause();
                }

            }

            @Override
            public void onActivityStopped(Activity activity) {
                Utils.i("onActivityStopped:" + getActivityCount(SmoSdkApplication.this) + " activity=" + activity);

                decrementActivityCount(SmoSdkApplication.this);

                // Clamps at zero so a stop without a matching start cannot leave the count
                // negative.
                if (getActivityCount(SmoSdkApplication.this) < 0) {
                    setActivityCount(SmoSdkApplication.this, 0);
                }
                // Reaching zero marks the switch to background; lastStopTime records when it
                // happened.
                if (getActivityCount(SmoSdkApplication.this) == 0) {
                    Utils.i("切到后台");

                    setLastStopTime(Utils.getCurTime());

                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The native hook receives the base context right after the framework attaches it, and
        // before MultiDex.install runs.
        attachBContext(base);
        appContext = base;
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The native onCreate receives this application, its AssetManager and a version code of 0.
        onCreate(this, getAssets(), 0);

        // Only has effect on Android P and above
        disableHiddenApiWarning();

        // Assigned only after native onCreate and disableHiddenApiWarning, so getInstance()
        // returns null if either of them calls it.
        instance = this;

        lastStopTime = Utils.getCurTime();

        registerActivityCallbacks();

        String processName = ProcessNameHelper.getProcessName(this);
        // Ads, channel and analytics are set up only in the process whose name equals the package
        // name; other processes of the app skip them.
        if (processName.equals(getPackageName())) {
            // Every callback of this listener is empty.
            AdsManager.getInstance().setStateListener(new AdStateListener() {

                @Override
                public void onAdLoaded(AdInfo adInfo) {
                    
                }

                @Override
                public void onAdShown(AdInfo adInfo) {
                    
                }

                @Override
                public void onAdClicked(AdInfo adInfo) {
                    
                }

                @Override
                public void onAdClosed(AdInfo adInfo) {
                    
                }

                @Override
                public void onAdFailed(AdInfo adInfo) {
                    
                }

                @Override
                public void onAdRewarded(AdInfo adInfo) {
                    
                }
            });

            // Set before scheduleAdInit, so the first adInitTask run reads the real channel.
            channelId = Utils.getChannelId(this);

            // Statistics start here only when PermissionHelper reports permissions complete.
            if (PermissionHelper.isPermissionCompleted(this.getApplicationContext())) {
                AdStatisticsHelper.init(getApplicationContext());
            }

            scheduleAdInit();
            

            String umengKey = Utils.getUMengKey(this);

            // With privacy agreed, UMConfigure is fully initialised with logging off and
            // PageEventTracker gets the context; otherwise only preInit runs, with the same key
            // and channel.
            if (PermissionHelper.isPrivacyAgreed()) {
                Utils.i("app channel=" + channelId + " umeng=" + umengKey);
                UMConfigure.init(this, umengKey, channelId, UMConfigure.DEVICE_TYPE_PHONE, null);
                UMConfigure.setLogEnabled(false);
                PageEventTracker.setContext(this);
            } else {
                UMConfigure.preInit(this, umengKey, channelId);
            }
        }
    }
}
