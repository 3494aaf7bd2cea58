/*
 * Defines the abstract contract that an ad network backend implements. It covers SDK
 * initialization and the loading, status queries and showing of reward video, splash,
 * interstitial, interaction, native, express and banner ads, keyed by position or unit ids.
 * forBrand maps a Brand to its backend singleton, and initSdkForBrand routes initialization
 * through it. Only VIVO is mapped, to VivoAdService, and any other brand throws a
 * RuntimeException. initSdk is a concrete method with an empty body, so a backend that needs setup
 * must override it.
 */
package com.ss.lib_ads.base;

import ad.platform.AdEventListener;
import ad.platform.AdStatsListener;
import ad.platform.Brand;
import ad.platform.CompletionListener;
import ad.platform.EventTracker;
import ad.platform.ExtendedTracker;
import ad.platform.MetricTracker;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.ss.lib_ads.api.VivoAdService;

public abstract class AdPlatform {
    @Nullable
    public static AdPlatform forBrand(Brand brand) {
        switch (brand) {
            case VIVO:
                return VivoAdService.getInstance();
            default:
                throw new RuntimeException("AdType doesn't exist!");
        }
    }
    public static void initSdkForBrand(Brand brand,Context context, String appID,
                               String appKey, String managerAppId, String managerAppKey
            , final boolean allowData, CompletionListener listener) {
        // An exception thrown by forBrand propagates before initSdk runs; otherwise every argument
        // is passed through unchanged.
        forBrand(brand).initSdk(context,appID,appKey,
                managerAppId,managerAppKey,allowData,listener);
    }
    /**
     * The default body does nothing, so the listener is never called unless a subclass overrides
     * this method.
     */
    public void initSdk(Context context, String appID, String appKey, String managerAppId, String managerAppKey
            , final boolean allowData, CompletionListener listener){

    }
    public abstract void loadRewardVideo(Context activity, String posId, int extra);

    public abstract void showSplash(Context activity, String name, String unitId, String gotoActivityName,
                           boolean portrait, int bottomIcon, String btnTitle, String title,
                           String desc, String appName);

    /**
     * Takes exactly the same arguments as showSplash, so a preload and a later show can be given
     * the same configuration.
     */
    public abstract void preloadSplash(Context activity, String name, String unitId, String gotoActivityName,
                               boolean portrait, int bottomIcon, String btnTitle, String title,
                               String desc, String appName);

    /**
     * The width and height are read as the slot config says (screen percents for Percent), and
     * showBorder puts a GIF border around the ad in the host container expressView.
     */
    public abstract View createExpressView(String name, Activity activity, adslot.AdSlotConfig mConfig, String unitId,
                                  final ViewGroup expressView, int width, int height, boolean showBorder, EventTracker eventTracker);

    /**
     * Unlike createExpressView, this takes no slot config, so the caller passes width and height
     * directly.
     */
    public abstract View createPercentView(String name, String unitId,
                                  Activity activity, final ViewGroup expressView,int width,int height, boolean showBorder, EventTracker eventTracker);

    /**
     * Banner views report through an AdStatsListener rather than the EventTracker used by the
     * express and percent views.
     */
    public abstract View createBannerView(String name, String unitId,
                                  Activity activity, final ViewGroup expressView, boolean atTop, AdStatsListener eventTracker);

    /**
     * These reward video queries take no position id, unlike the native, express, interstitial and
     * interaction queries below, which are asked per position.
     */
    public abstract boolean isRewardVideoCached();

    public abstract boolean isRewardSupported();

    public abstract boolean isRewardVideoShowing();

    /**
     * Returns an int status for one position, and the meaning of each value is left to the
     * implementing class.
     */
    public abstract int getNativeStatus(String posId);

    public abstract int getExpressStatus(String posId);

    public abstract void loadNativeAd(Context activity, String posId, int width, int height);

    public abstract void loadInteraction(Context activity, String posId);

    public abstract void preloadAd(Context activity, String posId, int width, int height);

    public abstract boolean isNativeReady(String posId);

    public abstract boolean showReward(String name, String unitId, Context activity, ExtendedTracker tracker,
                                           String closeMsg, String skipMsg, int extra);

    public abstract boolean isInterstitialReady(String posId);

    public abstract void setBannerHidden(String posId, boolean hide);

    public abstract void closeBanner(String posId, String closeMsg);

    public abstract boolean isInteractionShown(String posId);

    public abstract void registerListener(Activity activity, String name, String unitId, AdEventListener listener);

    public abstract boolean showInteraction(String name, String unitId, Activity activity, int width, int height, MetricTracker metricTracker, boolean forceLoad);

    public abstract boolean showInterstitial(String name, String unitId, Activity activity, int width, int height,
                                         MetricTracker metricTracker, boolean forceLoad, int extra);

    public abstract void preloadMediaAd(Context context, String mediaId, int count);

    public abstract void loadInterstitial(Context context, String posId, int extra);

    public abstract void destroyAd(Context context, String posId);

    public abstract void reloadBanner(Context context,String posId, int width, int height,
                                       float floatHeight);

    public abstract void setExpressClose(String posId, String closeMsg);

    public abstract void setExpressCloseReason(String posId, String closeMsg);

    public abstract boolean isInitialized();

    public abstract void preloadBanner(Context activity, String posId, int width, int height,
                                         float floatHeight);
}
