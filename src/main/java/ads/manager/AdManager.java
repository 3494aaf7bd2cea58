/*
 * Shows interstitial, interstitial-video, reward-video and splash ads through the AdsManager
 * singleton, and reports their outcomes to a single registered AdCallback. All state is static and
 * shared between the show methods and the listener objects: the show methods check the
 * videoPlaying and interactionShowing flags and the last-shown timestamps, and the listeners
 * update them as the SDK reports shows and closes. showRewardVideo stores the caller's tag and
 * extra so that reward events, which arrive later, can be reported with them. A progress dialog is
 * opened while a reward video is requested and closed by the reward listener's playback events.
 * The interstitial and reward listeners also push back the scheduler's "apad" auto-ad task after a
 * show or a reward.
 */
package ads.manager;

import ad.platform.AdsManager;
import ad.platform.ExtendedTracker;
import ad.platform.MetricTracker;
import ad.platform.PlaybackListener;

import ads.callback.AdCallback;
import ads.task.AdTaskScheduler;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.seven.zdb.vivo.R;
import com.ss.fire.utils.PageEventTracker;
import com.ss.fire.utils.PermissionHelper;
import com.ss.fire.utils.Utils;

public class AdManager {
    /**
     * Set by init and used there to read the display size, so init must run before screen sizes
     * are valid.
     */
    public static Context appContext;
    public static long startTime = 0;
    /**
     * Timestamps in whole seconds from currentTimeSeconds, like interactionInterval.
     */
    public static long videoLastTime = 0;
    public static long splashLastTime = 0;
    public static long interactionLastTime = 0;
    /**
     * Seconds that must strictly be exceeded between interstitial requests in showInteraction.
     */
    public static long interactionInterval = 60;
    public static int adIndex = 0;
    public static AdCallback adCallback = null;
    public static boolean videoPlaying = false;
    public static boolean interactionShowing = false;
    /**
     * Placeholder of 100 until init replaces both with the real display size in pixels.
     */
    public static int screenWidth = 100;
    public static int screenHeight = 100;
    /**
     * Tag reported to adCallback by the interstitial-video listener.
     */
    public static String interactionTag = "";
    /**
     * Captured by showRewardVideo because rewardListener events carry no caller data, yet must
     * report the requesting tag and extra.
     */
    public static String rewardTag = "";
    public static String rewardExtra = "";

    /**
     * Counts consecutive reward requests rejected while a video plays; after two rejections the
     * next request goes to the SDK anyway.
     */
    public static int retryCount = 0;

    public static boolean setInteractionShowing(boolean isShown) {
        interactionShowing = isShown;
        return interactionShowing;
    }

    public static boolean setVideoPlaying(boolean isPlaying) {
        videoPlaying = isPlaying;
        return videoPlaying;
    }

    /**
     * Records the start time, caches the full display size and resets adIndex; call this before
     * any show method.
     */
    public static void init(Context context) {
        appContext = context;
        startTime = currentTimeSeconds();
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics gives the full physical display, including areas covered by system bars.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        adIndex = 0;
    }

    public static void setAdCallback(AdCallback callback) {
        adCallback = callback;
    }

    public static long setInteractionLastTime(long lastTime) {
        interactionLastTime = lastTime;
        return  interactionLastTime;
    }

    public static long setVideoLastTime(long lastTime) {
        videoLastTime = lastTime;
        return videoLastTime;
    }
    public static long setSplashLastTime(long splashLastTime) {
        AdManager.splashLastTime = splashLastTime;
        return AdManager.splashLastTime;
    }

    public static String getInteractionTag() {
        return interactionTag;
    }
    public static String getRewardTag() {
        return rewardTag;
    }

    public static boolean setSplashShowing(boolean showing) {
        splashShowing = showing;
        return splashShowing;
    }

    public static AdCallback getAdCallback() {
        return adCallback;
    }

    public static int setAdIndex(int adIndexValue) {
        adIndex = adIndexValue;
        return adIndex;
    }

    /**
     * Listener for plain interstitials: it keeps interactionShowing in step with the ad's
     * visibility and never calls adCallback.
     */
    public static MetricTracker interactionListener = new MetricTracker() {
        @Override
        public void onShowFailed(String platform) {
            Utils.i("插屏OnShowFailed:" + platform);
            setInteractionShowing(false);
        }

        @Override
        public void onClick(String platform, double value) {
            Utils.i("插屏OnClick:" + platform);
        }

        @Override
        public void onShow(String platform, double value) {
            Utils.i("插屏OnShow:" + platform);
            setInteractionShowing(true);
            // Restamping on the actual show counts the interval from when the ad appeared, not
            // from when it was requested.
            setInteractionLastTime(currentTimeSeconds());
            // Moves the scheduler's auto-ad task to curTime plus its delay, so an automatic ad
            // does not follow right after this one.
            AdTaskScheduler.resetTask("apad");
            PageEventTracker.trackInterAdPageShow();
        }

        @Override
        public void onNoAd(String platform) {
            Utils.i("插屏OnNoAd");
        }

        @Override
        public void onVideoEnd(String platform, double value) {
        }

        @Override
        public void onVideoStart(String platform, double value) {
        }

        @Override
        public void onClose(String platform, double value) {
            Utils.i("插屏OnClose:" + platform);
            setInteractionShowing(false);
        }
    };

    /**
     * Listener for interstitial videos; it reports each event to adCallback under interactionTag,
     * and marks videoPlaying from show until close so other ads are held back meanwhile.
     */
    public static MetricTracker interactionVideoListener = new MetricTracker() {
        @Override
        public void onShowFailed(String platform) {
            Utils.i("插屏视频OnShowFailed");
            if (getAdCallback() != null) {
                getAdCallback().onResult(false, getInteractionTag(), "");
            }
        }

        @Override
        public void onClick(String platform, double value) {
            Utils.i("插屏视频OnClick");
            if (getAdCallback() != null) {
                getAdCallback().onClick(getInteractionTag());
            }
        }

        @Override
        public void onShow(String platform, double value) {
            Utils.i("插屏视频OnShow");
            setVideoPlaying(true);
            setSplashLastTime(currentTimeSeconds());
            setAdIndex(0);
            PageEventTracker.trackInterVideoAdPageShow();
            if (getAdCallback() != null) {
                getAdCallback().onResult(true, getInteractionTag(), "");
            }
        }

        @Override
        public void onNoAd(String platform) {
            Utils.i("插屏视频OnNoAd");
        }

        @Override
        public void onVideoEnd(String platform, double value) {
        }

        @Override
        public void onVideoStart(String platform, double value) {
        }

        @Override
        public void onClose(String platform, double value) {
            Utils.i("插屏视频OnClose");
            // Close clears splashShowing, adIndex and videoPlaying together, undoing what onShow
            // set.
            setSplashShowing(false);
            setAdIndex(0);
            setVideoPlaying(false);
            if (getAdCallback() != null) {
                getAdCallback().onClose(getInteractionTag());
            }
        }
    };

    public static ExtendedTracker getRewardListener() {
        return rewardListener;
    }

    /**
     * Reward-video listener: cancel, end, error and close all clear videoPlaying and dismiss the
     * progress dialog, and onReward is the only event that reports success with rewardExtra.
     */
    public static ExtendedTracker rewardListener = new ExtendedTracker() {
        @Override
        public void onPlayCancel(String platform, double value) {
            setVideoPlaying(false);
            Utils.i("reward onPlayCancel");
            dismissProgress();
        }

        @Override
        public void onPlayEnd(String platform, double value) {
            setVideoPlaying(false);
            Utils.i("reward onPlayEnd");
            dismissProgress();
        }

        @Override
        public void onError(String platform, String message) {
            Utils.i("reward onError" + platform + "==" + message);
            dismissProgress();
            setVideoPlaying(false);
            if (getAdCallback() != null) {
                // The reward tag is passed as the error message so the caller can tell which
                // request failed.
                getAdCallback().onError(getRewardTag());
            }
        }

        @Override
        public void onReady(String platform) {
            Utils.i("reward onAdReady");
        }

        @Override
        public void onPlayStart(String platform, double value) {
            setVideoPlaying(true);
            Utils.i("reward onPlayStart");
            dismissProgress();
            PageEventTracker.trackRewardAdPageShow();
        }

        @Override
        public void onClose(String platform, double value) {
            Utils.i("reward OnClose");
            dismissProgress();
            setVideoPlaying(false);
            if (getAdCallback() != null) {
                getAdCallback().onClose(getRewardTag());
            }
        }

        @Override
        public void onClick(String platform, double value) {
            Utils.i("reward onClick");
            if (getAdCallback() != null) {
                getAdCallback().onClick(getRewardTag());
            }
        }

        @Override
        public void onReward(String platform, String label, double value) {
            Utils.i("reward onReward(" + platform + "," + label + ")");
            if (getAdCallback() != null) {
                getAdCallback().onResult(true, getRewardTag(), rewardExtra);
            }
            // A granted reward also delays the next automatic ad by a full task delay.
            AdTaskScheduler.resetTask("apad");
        }
    };


    /**
     * Requests an interstitial unless one is showing or a video is playing, and only when more
     * than interactionInterval seconds have passed; with interactionLastTime 1000 and interval 60,
     * a call at 1061 shows and a call at 1060 is skipped.
     */
    public static void showInteraction() {
        long nTime = currentTimeSeconds();
        if (interactionShowing || videoPlaying) return;
        if ((nTime - interactionLastTime) > interactionInterval) {
            AdsManager.getInstance().showInteraction("interaction", Utils.getUnityActivity(), 100, 100, interactionListener);
            // Stamping at request time suppresses repeat calls within the interval even if the ad
            // never appears; onShow stamps again on display.
            setInteractionLastTime(currentTimeSeconds());
            Utils.i("ShowInteractionAd");
        } else {
            Utils.i("ShowInteractionAd nInteractionLastTime="+interactionLastTime+" curTime="+nTime);
        }
    }

    /**
     * Requests a reward video on the UI thread and reports false to adCallback when a video is
     * already playing or none is available.
     */
    public static void showRewardVideo(final String tag, final String extra) {
        rewardTag = tag;
        rewardExtra = extra;
        final long cTime = currentTimeSeconds();
        // With videoPlaying true: retryCount 0 → rejected, becomes 1; 1 → rejected, becomes 2; 2 →
        // falls through, resets to 0 and asks the SDK again.
        if (videoPlaying && retryCount <= 1) {
            retryCount++;
            if (adCallback != null) {
                adCallback.onResult(false, tag, extra);
            }
            Utils.i("视频正在播放中.." + retryCount);
            return;
        }
        retryCount = 0;
        // The SDK call and the dialog need the UI thread; tag, extra and cTime are captured final
        // for the posted Runnable.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The return value tells whether a video was available to start.
                boolean isVideoReady = AdsManager.getInstance().showRewardAdWithListener("reward", Utils.getUnityActivity(), getRewardListener(), "", "");
                Utils.i("ShowRewardVideo: " + isVideoReady);
                if (isVideoReady) {
                    // The dialog stays up until a rewardListener event dismisses it.
                    showProgress("播放视频..");
                    setVideoLastTime(cTime);
                } else {
                    // The dialog is cancelable, so the user can close this no-ad notice.
                    showProgress("暂时没有广告..");
                    if (getAdCallback() != null) {
                        getAdCallback().onResult(false, tag, extra);
                    }
                }
            }
        });
    }

    /**
     * Integer division truncates to whole seconds, the unit of every last-time field and of
     * interactionInterval.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static boolean splashShowing = false;

    /**
     * Shows the splash page only when PermissionHelper.shouldShowAd allows; the listener only logs
     * and changes no state.
     */
    public static void showSplash() {
        Utils.i("ShowSplash");
        if (!PermissionHelper.shouldShowAd()) return;

        AdsManager.getInstance().showSplashPage("splash", Utils.getUnityActivity(), "", R.drawable.kaipinglogo, true, new PlaybackListener() {
            @Override
            public void onStateChanged(boolean isPlaying, String reason) {
                Utils.i("onSplashNoAdError:" + reason);
            }
            @Override
            public void onVolumeChanged(double volume) {

            }

            @Override
            public void onSpeedChanged(double speed) {

            }

            @Override
            public void onStop() {
                Utils.i("onSplashAdLoaded:");
            }

            @Override
            public void onProgress(double currentPosition) {

            }

            @Override
            public void onDurationChanged(long totalDuration) {

            }
        });
    }

    /**
     * Created lazily on the first showProgress against the Unity activity and reused afterwards,
     * only its message changing.
     */
    public static ProgressDialog progressDialog = null;
    public static void dismissProgress() {
        // Does nothing when no dialog has been shown yet.
        if (progressDialog != null) progressDialog.dismiss();
    }

    public static void showProgress(String text) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(Utils.getUnityActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(text);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }



}
