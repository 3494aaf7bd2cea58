/*
 * Routes the ad calls of the AdPlatform interface to vivo controllers, one per ad id or category,
 * and gates most of them on the initialized flag that the VivoAdManager init callbacks set. Until
 * initSdk's suceess callback runs, most methods return null, false or 0, some after showing a
 * toast. Banner, native, interaction and full-screen video controllers are created on first use in
 * their HashMaps, so a load and a later show with the same key reach the same object. One reward
 * video controller serves every id. Splash ads are shown by starting a portrait or landscape
 * activity with the ids passed as intent extras.
 */
package com.ss.lib_ads.api;

import ad.platform.AdEventListener;
import ad.platform.AdStatsListener;
import ad.platform.CompletionListener;
import ad.platform.EventTracker;
import ad.platform.ExtendedTracker;
import ad.platform.MetricTracker;

import adslot.AdSlotConfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.ss.lib_ads.base.AdPlatform;
import com.ss.lib_ads.utils.AdLog;
import com.ss.lib_ads.utils.AdToast;
import com.vivo.mobilead.manager.VInitCallback;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.model.VCustomController;
import com.vivo.mobilead.model.VLocation;
import com.vivo.mobilead.unified.base.VivoAdError;

import java.util.HashMap;

/**
 * vivo广告服务
 */
public class VivoAdService extends AdPlatform {
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static VivoAdService instance = null;
    /**
     * One reward video controller for all ad ids; the id is passed on each call instead of being
     * used as a key.
     */
    private VivoRewardVideo rewardVideo = new VivoRewardVideo();
    /**
     * Keyed by ad id; loadInteraction and showInteraction share one controller per id.
     */
    private HashMap<String, VivoInteractionAd> interactionAds = new HashMap<>();
    /**
     * Banner controllers keyed by ad id (reloadBanner uses its type argument as the key); every
     * banner method creates a missing controller, so setBannerHidden or closeBanner on an unknown
     * id acts on a fresh controller that has no container.
     */
    private HashMap<String, VivoBannerAd> bannerAds = new HashMap<>();
    /**
     * createExpressView keys native controllers by adId, while loadNativeAd, getNativeStatus and
     * setExpressClose key them by type or category, so both sides must pass the same string to
     * share a loaded ad.
     */
    private HashMap<String, VivoNativeAdManager> nativeAds = new HashMap<>();
    /**
     * Full-screen video controllers used for interstitials, keyed by adId in showInterstitial and
     * by category in isInterstitialReady and loadInterstitial.
     */
    private HashMap<String, VivoFullVideoAd> interstitialAds = new HashMap<>();

    /**
     * Written only by the init callbacks in initSdk: true on suceess, false on failed. It is
     * public, so other code can also read or write it directly.
     */
    public boolean initialized = false;
    /**
     * Records the ad id of the latest createBannerView call.
     */
    private String currentAdId = "";
    /**
     * Media id saved by initSdk and passed to the splash activity as the appId extra; it stays
     * empty until initSdk runs.
     */
    private String appId = "";

    /**
     * Returns null on Android Q (API 29) and above, or when READ_PHONE_STATE is not granted;
     * otherwise it returns whatever readImei returns, which can be empty or null.
     */
    private static String getDeviceId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android Q 及以上不读取
            return null;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return readImei(context);
    }


    /**
     * The lint check is suppressed because getDeviceId verifies READ_PHONE_STATE before it calls
     * this method.
     */
    @SuppressLint("MissingPermission")
    private static String readImei(Context context) {
        String ret = "";
        // Any exception, such as a SecurityException, is swallowed and the value assigned so far
        // is returned: "" if nothing was read, or possibly null from getImei or getMeid.
        try {
            TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // From API 26 (O) the IMEI of slot 0 is read, falling back to the slot's MEID when the
            // IMEI is null or empty, as on CDMA devices; older versions use getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ret = telephonyMgr.getImei(0);
                if (TextUtils.isEmpty(ret)) {
                    ret = telephonyMgr.getMeid(0);
                }
            } else {
                ret = telephonyMgr.getDeviceId();
            }
        } catch (Exception err) {
        }
        return ret;
    }

    public static VivoAdService getInstance() {
        if (instance == null) {
            instance = new VivoAdService();
        }
        return instance;
    }

    @Override
    public void preloadAd(Context context, String adType, int width, int height) {
        // Only native ads are preloaded, and adType becomes the native map key.
        loadNativeAd(context, adType, width, height);
    }

    @Override
    public void preloadSplash(Context context, String category, String adId, String gotoActivityName, boolean portrait, int bottomIcon, String privacyJumpButtonText, String appName, String privacyTipTitle, String permissionTipMsg) {

    }

    @Override
    public void preloadMediaAd(Context context, String category, int style) {

    }

    @Override
    public View createExpressView(String category, Activity activity, AdSlotConfig slotConfig, String adId, ViewGroup expressContainer, int expressViewWidth, int expressViewHeight, boolean showBorder, EventTracker adCallBack) {
        // Returns null before init, so callers must handle a missing view.
        if (!initialized) {
            return null;
        }

        // Reuses the native controller for this adId or creates one; that controller builds the
        // view inside expressContainer, following slotConfig.
        VivoNativeAdManager manager = nativeAds.get(adId);
        if (manager == null) {
            manager = new VivoNativeAdManager();
            nativeAds.put(adId, manager);
        }
        return manager.showAdWithPercent(activity, slotConfig, category, adId, expressContainer, expressViewWidth, expressViewHeight, showBorder, adCallBack);
    }

    @Override
    public View createPercentView(String category, String adId, Activity activity, ViewGroup container, int width, int height, boolean showBorder, EventTracker callback) {
        // The same as createExpressView with the Percent slot config.
        return createExpressView(category, activity, AdSlotConfig.Percent, adId, container, width, height, showBorder, callback);
    }

    @Override
    public View createBannerView(String adType, String adId, Activity activity, ViewGroup container, boolean atTop, AdStatsListener adCallback) {
        if (!initialized) {
            return null;
        }

        currentAdId = adId;
        VivoBannerAd ctl = bannerAds.get(adId);
        if (ctl == null) {
            ctl = new VivoBannerAd();
            bannerAds.put(adId, ctl);
        }
        // The controller returns the container it used, which may still be empty until the SDK
        // delivers a banner.
        return ctl.showBanner(adType, adId, activity, container, atTop, adCallback);
    }

    @Override
    public void registerListener(Activity activity, String adType, String adId, AdEventListener listener) {

    }

    @Override
    public void loadInteraction(Context context, String adId) {
        // Before init this shows a toast and returns without loading anything.
        if (!initialized) {
            AdToast.show("未初始化");
            return;
        }
        // Loads through the VivoInteractionAd map, the same controller showInteraction later shows
        // for this id, not through the banner map.
        VivoInteractionAd controller = interactionAds.get(adId);
        if (controller == null) {
            controller = new VivoInteractionAd();
            interactionAds.put(adId, controller);
        }
        controller.load(context, adId);
    }

    @Override
    public void loadRewardVideo(Context context, String adId, int extra) {
        if (!initialized) {
            return;
        }
        // Loads without showing on ready; the extra argument is not used.
        rewardVideo.loadRewardAd(context, adId, false);
    }

    @Override
    public void preloadBanner(Context context, String adId, int width, int height, float radius) {
        if (!initialized) {
            return;
        }
        VivoBannerAd controller = bannerAds.get(adId);
        if (controller == null) {
            controller = new VivoBannerAd();
            bannerAds.put(adId, controller);
        }
        // VivoBannerAd.preloadBanner has an empty body, so after init this call only creates and
        // stores the controller.
        controller.preloadBanner(context, adId, width, height, radius);
    }

    @Override
    public void initSdk(Context context, String appId, String appKey, String managerAppId, String managerAppKey, final boolean allowData, final CompletionListener listener) {
        // The base class receives every argument first; the appId is then kept for showSplash.
        super.initSdk(context, appId, appKey, managerAppId, managerAppKey, allowData, listener);
        this.appId = appId;
        // allowData is the single switch for every data permission below; false denies
        // location, phone state, app list, external storage, personalised ads and IMSI together.

        VAdConfig config = new VAdConfig.Builder()
                .setMediaId(appId) // Vivo 媒体ID
                .setDebug(false) // 是否打开调试
                .setCustomController(new VCustomController() {
                    @Override
                    public boolean isCanUseLocation(){
                        //是否允许sdk主动使用地理位置信息
                        return allowData;
                    }

                    // No location is supplied, even when allowData is true.
                    @Override
                    public VLocation getLocation() {
                        return null;
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        //是否允许sdk读取设备信息
                        return allowData;
                    }

                    // No IMEI is handed to the SDK here; readImei is not consulted.
                    @Override
                    public String getImei() {
                        return null;
                    }

                    @Override
                    public boolean isCanUseApplist() {
                        //是否允许sdk读取应用安装列表
                        return allowData;
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        //是否允许sdk使用存储权限
                        return allowData;
                    }

                    @Override
                    public boolean isCanPersonalRecommend() {
                        //是否允许sdk进行个性化广告推荐
                        return allowData;
                    }

                    @Override
                    public boolean isCanUseImsi() {
                        //是否允许sdk主动使用ImSi信息
                        return allowData;
                    }
                })
                .build();

        // VivoAdManager.init takes an Application, so any other context is swapped for its
        // application context before the cast below.
        if (context instanceof Application == false) {
            context = context.getApplicationContext();
        }
        // initialized changes only inside these callbacks, so calls made before one of them runs
        // take the uninitialised path.
        VivoAdManager.getInstance().init((Application) context, config, new VInitCallback() {

            @Override
            public void failed(VivoAdError vivoAdError) {
                // A failure clears the flag, so a failed re-init turns off every gated call; the
                // listener receives the error's text.
                VivoAdService.this.initialized = false;
                if (listener != null) {
                    listener.onFinishedWithResult(vivoAdError.toString());
                }

                AdLog.log("vivo Ad init failed:" + vivoAdError.toString());
            }

            @Override
            public void suceess() {
                VivoAdService.this.initialized = true;
                if (listener != null) {
                    listener.onFinished();
                }

                AdLog.log("vivo Ad init suceess");
            }
        });
    }

    @Override
    public void showSplash(Context context, String category, String adId, String gotoActivityName, boolean portrait, int bottomIcon, String privacyJumpButtonText, String appName, String privacyTipTitle, String permissionTipMsg) {
        if (!initialized) {
            AdToast.show("广告未初始化");
            return;
        }

        Intent intent;
        // The portrait flag picks the portrait or the landscape splash activity. Most splash
        // arguments, such as appName and the privacy texts, are not forwarded in the extras.
        if (portrait) {
            intent = new Intent(context, SplashActivity.class);
        } else {
            intent = new Intent(context, SplashActivityL.class);
        }

        intent.putExtra("appId", this.appId);
        intent.putExtra("adId", adId);
        // The category is passed under the adType key.
        intent.putExtra("adType", category);
        intent.putExtra("gotoActivityName", gotoActivityName);
        intent.putExtra("bottomIcon", bottomIcon);
        context.startActivity(intent);
    }

    @Override
    public void setBannerHidden(String adId, boolean isHidden) {
        if (!initialized) {
            return;
        }

        VivoBannerAd controller = bannerAds.get(adId);
        if (controller == null) {
            controller = new VivoBannerAd();
            bannerAds.put(adId, controller);
        }
        controller.setHidden(isHidden);
    }

    @Override
    public void closeBanner(String adId, String pid) {
        if (!initialized) {
            return;
        }

        VivoBannerAd controller = bannerAds.get(adId);
        if (controller == null) {
            controller = new VivoBannerAd();
            bannerAds.put(adId, controller);
        }
        // The controller stores pid as its close reason, which onAdClose later reports to the
        // stats listener.
        controller.closeAd(pid);
    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public boolean isNativeReady(String type) {
        // After init it still always returns false; no native controller is consulted.
        if (!initialized) {
            AdToast.show("未初始化");
            return false;
        }

        return false;
    }

    @Override
    public boolean showInterstitial(String category, String adId, Activity context, int width, int height, MetricTracker callBack, boolean forceLoad, int extra) {
        if (!initialized) {
            AdToast.show("未初始化");
            return false;
        }

        // With forceLoad an existing controller is dropped and replaced by a new one before
        // showing; without it the cached controller, along with anything it loaded, is reused. The
        // two toasts print the controller before and after the swap.
        VivoFullVideoAd controller = interstitialAds.get(adId);
        if (controller == null) {
            controller = new VivoFullVideoAd();
            interstitialAds.put(adId, controller);
        } else if (forceLoad) {
            AdToast.show("未重新初始化前=" + controller);
            interstitialAds.remove(adId);
            controller = new VivoFullVideoAd();
            interstitialAds.put(adId, controller);
            AdToast.show("重新初始化后=" + controller);
        }
        // Returns the controller's own result; width, height and extra are not passed on.
        return controller.show(category, adId, context, callBack);
    }

    @Override
    public boolean showInteraction(String adType, String adId, Activity activity, int width, int height, MetricTracker callback, boolean forceLoad) {
        if (!initialized) {
            AdToast.show("未初始化");
            return false;
        }

        // Uses the same replacement rule as showInterstitial, so a forced show throws away
        // whatever loadInteraction loaded for this id.
        VivoInteractionAd controller = interactionAds.get(adId);
        if (controller == null) {
            controller = new VivoInteractionAd();
            interactionAds.put(adId, controller);
        } else if (forceLoad) {
            AdToast.show("未重新初始化前=" + controller);
            interactionAds.remove(adId);
            controller = new VivoInteractionAd();
            interactionAds.put(adId, controller);
            AdToast.show("重新初始化后=" + controller);
        }
        return controller.show(adType, adId, activity, width, height, callback);
    }

    @Override
    public boolean showReward(String category, String adId, Context appContext, ExtendedTracker callback, String actId, String appName, int extra) {
        if (!initialized) {
            return false;
        }
        // extra is ignored; the remaining arguments go to the shared reward controller, whose
        // result is returned.
        return rewardVideo.showVideo(category, adId, appContext, callback, actId, appName);
    }

    @Override
    public void loadNativeAd(Context context, String type, int width, int height) {
        if (!initialized) {
            return;
        }
        // type is used both as the map key and as the load argument.
        VivoNativeAdManager manager = nativeAds.get(type);
        if (manager == null) {
            manager = new VivoNativeAdManager();
            nativeAds.put(type, manager);
        }
        manager.loadAd(context, type, width, height);
    }

    @Override
    public void reloadBanner(Context context, String type, int width, int height, float alpha) {
        if (!initialized) {
            return;
        }
        VivoBannerAd controller = bannerAds.get(type);
        if (controller == null) {
            controller = new VivoBannerAd();
            bannerAds.put(type, controller);
        }
        // The controller destroys any earlier SDK banner and starts a new load, ignoring width,
        // height and alpha.
        controller.reloadBanner(context, type, width, height, alpha);
    }

    @Override
    public boolean isRewardSupported() {
        if (!initialized) {
            return false;
        }
        return rewardVideo.isSupported();
    }

    @Override
    public void setExpressCloseReason(String category, String pid) {
        // Closes the native ad keyed by category, passing pid as the close reason.
        setExpressClose(category, pid);
    }

    @Override
    public boolean isInterstitialReady(String category) {
        if (!initialized) {
            AdToast.show("未初始化");
            return false;
        }
        // Readiness comes from the controller's preloadAd; a controller is created first if the
        // category has none.
        VivoFullVideoAd controller = interstitialAds.get(category);
        if (controller == null) {
            controller = new VivoFullVideoAd();
            interstitialAds.put(category, controller);
        }
        return controller.preloadAd();
    }

    @Override
    public void loadInterstitial(Context context, String category, int extra) {
        if (!initialized) {
            AdToast.show("未初始化");
            return;
        }

        VivoFullVideoAd controller = interstitialAds.get(category);
        if (controller == null) {
            controller = new VivoFullVideoAd();
            interstitialAds.put(category, controller);
        }
        // The context is cast to Activity, so a non-Activity context throws ClassCastException
        // here.
        controller.load((Activity) context, category, false);
    }

    @Override
    public void destroyAd(Context context, String category) {

    }

    @Override
    public int getExpressStatus(String category) {
        // Express and native status are the same value, keyed by category.
        return getNativeStatus(category);
    }

    @Override
    public void setExpressClose(String category, String pid) {
        if (!initialized) {
            return;
        }

        // Unlike most lookups here, a missing controller is not created, and the call does
        // nothing.
        VivoNativeAdManager controller = nativeAds.get(category);
        if (controller != null) {
            controller.closeAd(pid);
        }
    }

    @Override
    public boolean isRewardVideoCached() {
        if (!initialized) {
            return false;
        }
        return rewardVideo.isCached();
    }

    @Override
    public int getNativeStatus(String type) {
        if (!initialized) {
            // 0 is returned before init.
            return 0;
        }

        VivoNativeAdManager manager = nativeAds.get(type);
        if (manager == null) {
            manager = new VivoNativeAdManager();
            nativeAds.put(type, manager);
        }
        // Creates a controller if the type has none and returns its getAdType value.
        return manager.getAdType();
    }

    @Override
    public boolean isRewardVideoShowing() {
        // No init check; the shared reward controller is read directly.
        return this.rewardVideo.isShowing();
    }

    @Override
    public boolean isInteractionShown(String category) {
        // No init check and no controller creation, so an unknown category reports false.
        VivoInteractionAd controller = interactionAds.get(category);
        if (controller == null) {
            return false;
        }
        return controller.isShown();
    }

}
