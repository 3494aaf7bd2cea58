/*
 * Runs recurring ad tasks on a one-second Handler loop started by start. Each tick advances a
 * virtual clock, curTime, by 1000 ms only while the main activity is in the foreground and ads are
 * allowed, so task timers pause otherwise. Tasks are kept in a map keyed by type; a due task does
 * its type-specific work, reschedules itself from its delay plus step, capped at its base
 * interval, and is removed when its run count reaches zero. addTask and resetTask set nextTime on
 * the same clock, and the banner task uses a wall-clock cooldown kept by bannerListener.
 */
package ads.task;

import adslot.AdSlotConfig;
import ad.platform.AdStatsListener;
import ad.platform.AdsManager;

import android.app.Activity;
import android.os.Handler;

import com.ss.fire.utils.ControlHelper;
import com.ss.fire.utils.PermissionHelper;
import com.ss.fire.utils.Utils;
import com.ss.lib_ads.utils.AdLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdTaskScheduler {
    /**
     * A scheduled task; times are milliseconds on curTime, type is also the map key, step is added
     * to delay after every run, and remaining counts runs left, with -1 meaning unlimited.
     */
    public static class TaskEntry {
        public String type;
        public long baseInterval;
        public long delay;
        public long nextTime;
        public long step;
        public int remaining;
    }

    public static Activity currentActivity;
    /**
     * A no-argument Handler binds to the Looper of the thread that loads this class, so that
     * thread must have one.
     */
    public static Handler handler = new Handler();
    public static HashMap<String, TaskEntry> tasks = new HashMap<String, TaskEntry>();
    /**
     * Virtual millisecond clock that advances only on counted ticks, not wall time.
     */
    public static long curTime = 0;
    public static long tickStep = 1;
    public static long pendingTime = 0;

    /**
     * Registers or replaces the task of the same type; a zero baseInterval takes delay, and a zero
     * delayStart makes the task due on the next counted tick.
     */
    public static void addTask(TaskEntry task, long delayStart) {
        if (task.baseInterval == 0) {
            task.baseInterval = task.delay;
        }
        if (delayStart == 0) {
            task.nextTime = curTime;
        } else {
            task.nextTime = curTime + delayStart;
        }
        synchronized (tasks) {
            tasks.put(task.type, task);
        }
    }

    /**
     * Pushes an existing task's next run one full delay past now, e.g. curTime 50000 and delay
     * 60000 give nextTime 110000; unknown types are ignored.
     */
    public static void resetTask(String type) {
        if (!tasks.containsKey(type)) return;
        synchronized (tasks) {
            AdLog.debug("ResetTaskCD next_time1=" + tasks.get(type).nextTime + ",curTime=" + curTime);
            TaskEntry task = tasks.get(type);
            task.nextTime = curTime + task.delay;
            AdLog.debug("ResetTaskCD next_time2=" + tasks.get(type).nextTime + ",interval=" + task.delay);
        }
    }

    /**
     * Maps 1 to an interstitial, 2 to a default video, 3 to a native view and 4 to a reward video;
     * any other value shows nothing, and no listener is attached, so AdManager's flags are not
     * updated.
     */
    public static void showAdByType(int adType) {
        switch (adType) {
            case 1:
                AdsManager.getInstance().showInteraction("interaction", currentActivity, 0, 0, null);
                break;
            case 2:
                AdsManager.getInstance().showDefaultVideo(currentActivity, 0, 0, null, false);
                break;
            case 3:
                AdsManager.getInstance().setExpressClose("native");
                AdsManager.getInstance().createAdView("native", currentActivity, AdSlotConfig.Percent, null, 0, 40, true, null);
                break;
            case 4:
                AdsManager.getInstance().showRewardAdWithListener("reward", currentActivity, null, "", "");
                break;
        }
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // When this is false the tick still reposts itself but curTime stays put, so no task
            // becomes due.
            if (Utils.IsMainActivityInForeground() && PermissionHelper.shouldShowAd()) {
                curTime += 1000;

                synchronized (tasks) {
                    Iterator<Map.Entry<String, TaskEntry>> iter = tasks.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, TaskEntry> item = iter.next();
                        TaskEntry task = item.getValue();
                        boolean skip = false;
                        if (curTime >= task.nextTime) {
                            switch (task.type) {
                                case "apad":
                                    ControlHelper.TNAutoAdItem config = ControlHelper.getInstance().getAdItem();
                                    // config.cd is in seconds and is read on every run, so config
                                    // changes apply; cd 30 sets delay and cap to 30000 ms.
                                    task.delay = config.cd * 1000;
                                    task.baseInterval = config.cd * 1000;
                                    AdLog.info("TASK_AUTO_PLAY_AD interval=" + task.delay);
                                    if (config.ads != null) {
                                        // Auto ads wait only while a reward video is on screen.
                                        if (!AdsManager.getInstance().isRewardVideoShowing() && !AdsManager.getInstance().isReady("")) {
                                            // prob is a percentage scaled to the 1..10000 range of
                                            // n: prob 30 gives 3000, n below 3000 picks ads entry
                                            // 1 and any other n picks entry 0, so config.ads needs
                                            // at least two entries.
                                            int n = Utils.getRandomNum(1, 10000);
                                            int prob = config.prob * 10000 / 100;
                                            int type;
                                            if (n >= prob) {
                                                AdLog.info("auto ShowAd n=" + n + ">=" + prob + ",type0=" + config.ads.get(0));
                                                type = config.ads.get(0);
                                            } else {
                                                AdLog.info("auto ShowAd n=" + n + "<" + prob + ",type1=" + config.ads.get(1));
                                                type = config.ads.get(1);
                                            }
                                            showAdByType(type);
                                        }
                                    } else {
                                        AdLog.info("config error");
                                    }
                                    break;
                                case "aains":
                                    if (isInterstitialReady()) {
                                        skip = true;
                                    }
                                    break;
                                case "aapb":
                                    break;
                                case "asb":
                                    AdLog.debug("banner " + bannerShowing + "," + bannerFlag);
                                    if (!bannerShowing) {
                                        long nTime = new Date().getTime();
                                        // A zero close time means no close since the last show;
                                        // otherwise 180000 ms of wall-clock time must pass,
                                        // measured with Date rather than curTime.
                                        if (bannerCloseTime == 0 || (nTime - bannerCloseTime) >= 180000) {
                                            AdsManager.getInstance().createBannerView("banner", getActivity(), null, false, bannerListener);
                                        }
                                    }
                                    break;
                            }
                            // Delay grows by step up to baseInterval: delay 20000, step 5000, base
                            // 30000 gives 25000, then 30000, then stays at 30000.
                            task.delay += task.step;
                            if (task.delay > task.baseInterval) {
                                task.delay = task.baseInterval;
                            }
                            task.nextTime = task.delay + curTime;

                            // Unlimited tasks keep remaining at -1, so the zero test below never
                            // removes them.
                            if (task.remaining != -1) {
                                task.remaining--;
                            }
                        }

                        // Checked on every tick, due or not, so a task added with remaining 0 is
                        // dropped on the first counted tick.
                        if (task.remaining == 0 || skip) {
                            iter.remove();
                        }
                    }
                }
            }
            // Reposting unconditionally keeps the loop alive through background periods.
            getHandler().postDelayed(this, 1000);
        }
    };

    /**
     * Returns the live map; anyone iterating it should lock on it like tickRunnable does.
     */
    public static HashMap getTasks() {
        return tasks;
    }

    /**
     * Stores the activity used for ads and starts the one-second tick loop.
     */
    public static void start(Activity activity) {
        currentActivity = activity;
        // A later call (a recreated activity) replaces the running tick loop rather than adding one.
        handler.removeCallbacks(tickRunnable);
        handler.postDelayed(tickRunnable, 1000);
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static Handler getHandler() {
        return handler;
    }
    /**
     * Wall-clock milliseconds of the last banner close, or 0 after a show.
     */
    public static long bannerCloseTime = 0;
    /**
     * While true the "asb" task does not create another banner.
     */
    public static boolean bannerShowing = false;
    public static boolean bannerFlag = false;
    public static AdStatsListener bannerListener = new AdStatsListener() {
        @Override
        public void onClick(String platform, double value) {
        }

        @Override
        public void onShow(String platform, double value) {
            bannerShowing = true;
            bannerCloseTime = 0;
            AdLog.debug("banner onShow");
        }

        @Override
        public void onClickRevenue(String s, double v) {

        }

        @Override
        public void onClose(String platform, String reason, double value) {
            // Starts the three-minute recreate cooldown.
            bannerCloseTime = new Date().getTime();
            bannerShowing = false;
            AdLog.debug("banner OnClose");
        }

        @Override
        public void onShowFailed(String platform, String message) {
            // A failed show leaves bannerCloseTime unchanged, so with no close recorded the next
            // due "asb" run tries again at once.
            bannerShowing = false;
            AdLog.debug("banner OnShowFailed");
        }
    };
}
