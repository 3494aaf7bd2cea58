/*
 * Puts a full-screen splash over the game's first activity and hides it once the ad platform is
 * ready or 10 s pass, whichever comes first. initOnActivity sets every activity's window to full
 * screen and, for the first activity only, initializes GameHelper and may add the splash.
 * showSplash builds the view from app resources, schedules the timeout and starts a 200 ms poll of
 * AdsManager. Both paths end in removeSplash, which the static splashRemoved flag limits to one
 * run; that run hides the view and calls AdManager.showSplash. All state is static and shared
 * across activities.
 */
package splash;

import ad.platform.AdsManager;
import ads.manager.AdManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.extra.GameHelper;
import com.ss.fire.utils.Utils;

import java.util.List;

/**
 * 闪屏页管理器
 * 
 */
public class SplashManager {

    /**
     * Splash
     */
    public static View splashView;
    /**
     * Splash 是否关闭，true则不重复关闭
     */
    public static boolean splashRemoved;

    /**
     * While this is null, initOnActivity treats the incoming activity as the first one and runs
     * the one-time setup.
     */
    public static Activity currentActivity;

    /**
     * Created at class initialization; the no-argument Handler binds to that thread's Looper,
     * which is where the polling task runs.
     */
    public static Handler handler = new Handler();
    /**
     * Polls every 200 ms until the ad platform reports initialized, then removes the splash. It has
     * no stop of its own; the 10 s timeout removes the splash independently, but this loop keeps
     * polling until the platform is initialized.
     */
    public static Runnable splashCheckTask = new Runnable() {
        @Override
        public void run() {
            if (!AdsManager.getInstance().isPlatformInitialized()) {
                getHandler().postDelayed(this, 200);
            } else {
                removeSplash();
            }
        }
    };

    /**
     * 获取当前进程名
     * 
     * @param context
     * @return 进程名
     */
    public static String getCurrentProcessName(Context context) {
        // Null when the current pid is not found among the running processes.
        return getProcessName(context, android.os.Process.myPid());
    }

    public static void postSplashCheck() {
        // First check 200 ms after the splash appears; splashCheckTask reposts itself from then
        // on.
        getHandler().postDelayed(splashCheckTask, 200);
    }

    public static Handler getHandler() {
        return handler;
    }

    public static void initOnActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // Window setup applies to every activity, not only the first.
        setupWindow(activity);
        if (currentActivity == null) {
            GameHelper.getInstance().init(activity);

            setActivity(activity);
            // 只有游戏主Activity才有闪屏页
            if (activity.getLocalClassName().equalsIgnoreCase("com.fire.unitybridge.MainActivity")) {
                addSplashLayer(activity);
            }
        } else {
            setActivity(activity);
        }
    }

    /**
     * 添加闪屏图
     * 
     * @param activity
     */
    public static void addSplashLayer(Activity activity) {
        // Only the process whose name equals the package name shows the splash; secondary
        // processes skip it.
        if (isMainProcess(activity)) {
            Utils.i("addSplashLayer ");
            showSplash(activity);
        }
    }

    public static View createSplashView(Activity activity) {
        View splashView = null;

        // 闪屏图片缩放显示类型
        ImageView.ScaleType splashImgType = ImageView.ScaleType.FIT_XY;
        // A missing key gives "", which keeps FIT_XY; "1" selects FIT_CENTER and "2" CENTER_CROP,
        // and an integer 2 in the manifest works too because getMetaData turns it into "2".
        String type = getMetaData(activity, "unity.splash-mode");
        if (type.equals("2")) {
            splashImgType = ImageView.ScaleType.CENTER_CROP;
        } else if (type.equals("1")) {
            splashImgType = ImageView.ScaleType.FIT_CENTER;
        }

        // 获取layout/custom_splash_layout.xml
        int customSplashLayoutId = activity.getResources().getIdentifier("custom_splash_layout", "layout", activity.getPackageName());
        if (customSplashLayoutId > 0) {
            splashView = View.inflate(activity, customSplashLayoutId, null);
        } else {
            // 获取drawable/bg_splash_game
            int splashDrawableId = activity.getResources().getIdentifier("bg_splash_game", "drawable", activity.getPackageName());
            if (splashDrawableId > 0) {
                ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ImageView view = new ImageView(activity);
                view.setScaleType(splashImgType);
                view.setLayoutParams(layout);
                view.setImageResource(splashDrawableId);

                splashView = view;
            }
        }

        // Null when neither resource exists.
        return splashView;
    }

    public static void showSplash(Activity activity) {

        View splashView = createSplashView(activity);
        // With no splash view neither the timeout nor the poll is scheduled, so this path never
        // reaches removeSplash.
        if (splashView != null) {

            // Kept in the static field so removeSplash can hide it later.
            SplashManager.splashView = splashView;

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(splashView, layoutParams);
            // 10 s后关闭闪屏
            SplashManager.splashView.postDelayed(new SplashRemoveTask(), 10000);

            // Timeout and poll both call removeSplash; the first call does the work and the other
            // returns early through splashRemoved.
            postSplashCheck();
        }
    }

    /**
     * 设置刘海屏模式 9.0+
     * 
     * @param activity
     */
    public static void setCutoutMode(Activity activity) {
        // android 9.0以下版本直接返回
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            return;
        }

        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * 获取AndroidManifest的meta数据
     * 
     * @param context
     *            上下文
     * @return String 默认值""
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // When the manifest has no meta-data at all, metaData is null; the resulting exception
            // is caught below and "" is returned.
            if (appInfo != null && appInfo.metaData.containsKey(key)) {
                Object objData = appInfo.metaData.get(key);
                if (objData != null) {
                    String strData;

                    // Only String and Integer values are converted; booleans, floats and other
                    // types yield "".
                    if (objData instanceof String) {
                        strData = (String) objData;
                    } else if (objData instanceof Integer) {
                        strData = "" + (Integer) objData;
                    } else {
                        return "";
                    }

                    return strData;
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取进程名
     * 
     * @param context
     *            上下文
     * @param pid
     *            该应用进程ID
     * @return String 进程名
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppList = manager.getRunningAppProcesses();
        // 遍历进程列表
        if (runningAppList == null) {
            return null;
        }

        // Linear search of the running processes for the given pid; the first match's name is
        // returned.
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppList) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    public static void hideSystemUi(Activity activity) {
        // IMMERSIVE_STICKY requires API 19, hence the KitKat check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            activity.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * 是否是主进程
     * 
     * @return 是返回true，反之返回false
     */
    public static boolean isMainProcess(Context applicationContext) {

        // 当前包名
        String packageName = applicationContext.getPackageName();
        Utils.i("packageName = " + packageName);
        // 当前进程名
        String processName = getCurrentProcessName(applicationContext);
        Utils.i("processName = " + processName);

        // A null process name, returned when no process matched, counts as not the main process.
        if (packageName.equals(processName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置当前页面
     * 
     * @param activity
     */
    public static void setActivity(Activity activity) {
        if (currentActivity != activity) {
            currentActivity = activity;
        }
    }

    /**
     * 移除闪屏，只执行一次
     */
    public static void removeSplash() {
        if (splashRemoved) {
            return;
        }
        if (splashView != null) {
            // The view is only made invisible and stays in the layout; the static reference is
            // dropped.
            splashView.setVisibility(View.INVISIBLE);
            splashView = null;
        }
        Utils.i("removeSplash ShowSplash");
        // Runs even when no splash view exists, but at most once because of the splashRemoved
        // guard.
        AdManager.showSplash();
        splashRemoved = true;
    }

    public static void setupWindow(Activity activity) {
        // Runs for each activity passed to initOnActivity, before any splash is added.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setCutoutMode(activity);
        hideSystemUi(activity);
    }
}
