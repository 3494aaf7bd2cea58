/*
 * Fronts one ad platform, chosen by the brand field. init loads per-platform ad configurations,
 * either from a JSON string or from ConfigLoader when the string is empty, then starts that
 * brand's SDK. Almost every public method resolves a slot name to a unit through findAdConfig and
 * forwards the unit id to AdPlatform.forBrand(platform). When no unit matches, the call does
 * nothing or returns null, false or an empty string. The brand, credentials and allowData are read
 * once during init, so set them first.
 */
package ad.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.ss.lib_ads.base.AdConfig;
import com.ss.lib_ads.base.AdPlatform;
import com.ss.lib_ads.receiver.LockScreenReceiver;
import com.ss.lib_ads.utils.AdLog;
import com.ss.lib_ads.utils.AdToast;
import com.ss.lib_ads.utils.AppUtils;
import com.ss.lib_ads.utils.ConfigLoader;

import adslot.AdSlotConfig;

import java.util.ArrayList;
import java.util.List;

public final class AdsManager {
    /**
     * Every lookup and platform call uses this brand. Only setPlatform changes it, so switching
     * after init moves the lookups to the new brand while the SDK started by init stays as it was.
     */
    private Brand platform = Brand.VIVO;
    private Context context;
    private String appId = "";
    private String appKey = "";
    /**
     * init replaces this with the application's package name; until then getPackageName returns
     * this literal.
     */
    private String packageName = "lib_ads";
    /**
     * Becomes true only after the configs load and initPlatform succeeds; a later failed init does
     * not reset it.
     */
    private boolean initialized = false;
    /**
     * Only initPlatform reads this, so setAllowData must be called before init for the SDK to
     * receive it.
     */
    private boolean allowData = true;

    /**
     * Starts empty and is replaced as a whole by init, where it can become null; findAdConfig and
     * initPlatform check for null.
     */
    private List<AdConfig> adConfigs;

    /**
     * These four values go unchanged to every splash show. showSplashPage clears them afterwards,
     * while showSplash keeps them.
     */
    private String splashParam1 = "";
    private String splashParam2 = "";
    private String splashParam3 = "";
    private String splashParam4 = "";

    // 上次显示开屏广告的时间
    private long lastShowTime = 0;

    private AdsManager() {
        adConfigs = new ArrayList<>();
    }

    private static AdsManager instance = null;

    /**
     * Creates the single instance lazily on the first call. The constructor is private, so this is
     * the only way to get an AdsManager.
     */
    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public boolean isReady(String type) {
        return AdPlatform.forBrand(platform).isNativeReady(type);
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The visibility flag is inverted into the platform's hidden flag, so visible=true sends
     * hidden=false. Unknown names are ignored.
     */
    public void setBannerVisible(String name, boolean visible) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null)
            AdPlatform.forBrand(platform).setBannerHidden(unit.unitId, !visible);
    }

    public boolean isInteractionShown(String name) {
        // An unknown name gives an empty unit id, and that empty id is still passed to the
        // platform.
        String unitId = getUnitId(name);
        return AdPlatform.forBrand(platform).isInteractionShown(unitId);
    }

    public String getUnitId(String name) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null)
            return unit.unitId;
        return "";
    }

    public String getVideoUnitId() {
        AdConfig.AdUnit unit = findAdConfig(platform, "video");
        if (unit != null)
            return unit.unitId;
        return "";
    }

    public boolean isVideoLoaded() {
        // The slot named "video" is loaded as an interstitial (see preloadAds), so its readiness
        // is checked with isInterstitialReady.
        String unitId = getVideoUnitId();
        return AdPlatform.forBrand(platform).isInterstitialReady(unitId);
    }

    public boolean isRewardVideoShowing() {
        return AdPlatform.forBrand(platform).isRewardVideoShowing();
    }

    /**
     * Only changes the brand used by later lookups and does not start an SDK. Returns the
     * singleton so calls can be chained.
     */
    @Deprecated
    public AdsManager setPlatform(Application application, Brand brand) {
        platform = brand;
        return instance;
    }

    /**
     * 初始化广告平台
     *
     * @param application 当前应用
     * @param listener    回调事件
     * @return Boolean 是否初始化成功
     */
    private Boolean initPlatform(Application application, CompletionListener listener) {
        AdLog.debug("InitAdPlatform " + "mCurrentPlatform=" + platform);
        // A null config list or a null application fails before any SDK work.
        if (adConfigs == null || application == null) {
            return false;
        } else {
            // Takes the first configuration whose platformName equals the current brand's label,
            // starts that SDK and stops. Empty credentials in that config fail the init. If no
            // config matches, nothing is started, but the method still returns true.
            for (int i = 0; i < adConfigs.size(); i++) {
                AdConfig config = adConfigs.get(i);
                String platformName = config.platformName;
                if (TextUtils.equals(platformName, platform.getLabel())) {
                    if (TextUtils.isEmpty(config.appId) || TextUtils.isEmpty(config.appKey))
                        return false;
                    // The SDK receives two sets of credentials: the config's own appId and appKey,
                    // then this manager's appId and appKey.
                    AdPlatform.initSdkForBrand(platform, application, config.appId, config.appKey, appId, appKey, allowData, listener);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Scans the configurations in list order, skips those for other brands and returns the first
     * unit whose name matches. A duplicate name later in the list, even under another config of
     * the same brand, is never returned. Returns null if nothing matches or the list is null.
     */
    private AdConfig.AdUnit findAdConfig(final Brand brand, final String name) {
        if (adConfigs == null)
            return null;

        for (AdConfig config : adConfigs) {
            if (!TextUtils.equals(config.platformName, brand.getLabel()))
                continue;

            List<AdConfig.AdUnit> units = config.adUnits;

            for (AdConfig.AdUnit unit : units) {
                String adName = unit.name;
                if (TextUtils.equals(adName, name))
                    return unit;
            }
        }
        return null;
    }

    /**
     * Returns a two-element array of brand label and unit id, for example {label, "123"} for a
     * configured slot. Both elements stay null if the brand is unset or the slot is missing.
     */
    private String[] getPlatformInfo(final String typeId, @Deprecated final List<String> priorities) {
        String[] platformInfo = {null, null};

        if (platform != null) {
            AdConfig.AdUnit unit = findAdConfig(platform, typeId);
            if (unit != null) {
                platformInfo[0] = platform.getLabel();
                platformInfo[1] = unit.unitId;
            }
        }
        return platformInfo;
    }

    /**
     * Banner, interaction, video and splash are always supported. Feed and native defer to
     * checkFeedSupport, which returns true. Reward asks the platform, and any other type string is
     * unsupported.
     */
    private boolean isSupportedType(String type, Brand brand, String id) {
        boolean supp;
        switch (type) {
            case "banner":
            case "interaction":
            case "video":
            case "splash":
                supp = true;
                break;
            case "feed":
            case "native":
                supp = checkFeedSupport(brand, id);
                break;
            case "reward":
                supp = AdPlatform.forBrand(brand).isRewardSupported();
                break;
            default:
                supp = false;
                break;
        }
        return supp;
    }

    private boolean checkFeedSupport(Brand type, String id) {
        return true;
    }

    /**
     * Compares each Brand's label with name in turn and returns null if none is equal.
     */
    private Brand findPlatformByName(String name) {
        for (int i = 0; i < Brand.values().length; i++) {
            Brand value = Brand.values()[i];
            if (TextUtils.equals(value.getLabel(), name))
                return value;
        }
        return null;
    }

    /**
     * initPlatform passes this to the SDK start together with the config's appId, so it must be
     * set before init; setAppKey follows the same timing.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * 关闭横幅广告
     *
     * @param name 广告位名称
     */
    public void closeBanner(String name) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (null != unit)
            AdPlatform.forBrand(platform).closeBanner(unit.unitId, name);
    }

    public void setDebugMode(boolean enabled) {
        AdLog.setDebug(enabled);
    }

    /**
     * 关闭原生模板广告
     *
     * @param closeMsg 关闭信息
     */
    public void setExpressCloseReason(String closeMsg) {
        // The first argument is always passed as an empty string. Only closeMsg varies.
        AdPlatform.forBrand(platform).setExpressCloseReason("", closeMsg);
    }

    /**
     * Like setExpressCloseReason, this sends an empty first argument and forwards only closeMsg.
     */
    public void setExpressClose(String closeMsg) {
        AdPlatform.forBrand(platform).setExpressClose("", closeMsg);
    }

    public AdStateListener getStateListener() {
        return stateListener;
    }

    public Brand getPlatform() {
        return platform;
    }

    /**
     * 注册广告事件监听
     */
    public void registerListener(final String name, Activity context, AdEventListener listener) {
        // After a match, unit.name equals the requested name, so the listener is registered under
        // the caller's name together with the resolved unit id.
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null) {
            AdPlatform nAd = AdPlatform.forBrand(platform);
            nAd.registerListener(context, unit.name, unit.unitId, listener);
        }
    }

    /**
     * 广告平台是否已初始化
     *
     * @return 初始化状态
     */
    public boolean isPlatformInitialized() {
        return AdPlatform.forBrand(platform).isInitialized();
    }

    /**
     * 初始化广告
     *
     * @param application 当前应用
     * @param adConfig    广告配置
     * @param listener    事件监听
     * @return boolean 是否成功初始
     */
    public boolean init(Application application, String adConfig, @Nullable CompletionListener listener) {
        AppUtils.init(application);
        // The package name also serves as the main-process name in the check below.
        packageName = application.getPackageName();

        // From Android 9, processes that use WebView need separate data directories. A secondary
        // process, whose name differs from the package name, gets a suffix so it does not share
        // the main process's directory. The suffix must be set before any WebView is created in
        // the process, which is why this runs early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Listens for screen on, screen off and unlock. The maximum priority only affects ordering
        // among receivers of ordered broadcasts. Each init call registers another receiver on the
        // application.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.setPriority(Integer.MAX_VALUE);
        LockScreenReceiver receiver = new LockScreenReceiver();
        application.registerReceiver(receiver, intentFilter);

        // A non-empty string is parsed as a JSON array of AdConfig. An empty or null string falls
        // back to ConfigLoader, which receives that same value.
        if (!TextUtils.isEmpty(adConfig)) {
            adConfigs = JSON.parseArray(adConfig, AdConfig.class);
        } else {
            adConfigs = ConfigLoader.loadConfigs(application, adConfig);
        }

        // A null result from either source replaces the previous list, so after this failure every
        // slot lookup finds nothing.
        if (adConfigs == null) {
            AdLog.error("AdsManager", "AdsManager 初始化失");
            return false;
        }

        String configJson = JSON.toJSONString(adConfigs);
        AdLog.info("AdsManager", configJson);

        // initialized is set only when both config loading and the platform start succeed.
        if (!initPlatform(application, listener)) {
            return false;
        }
        initialized = true;
        return true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void loadInteraction(String name, Context context) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (null != unit)
            AdPlatform.forBrand(platform).loadInteraction(context, unit.unitId);
    }

    public boolean isRewardVideoCached() {
        return AdPlatform.forBrand(platform).isRewardVideoCached();
    }

    public void preloadBanner(String name, Context activity, int width, int height, float spread) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (null == unit)
            return;
        AdPlatform.forBrand(platform).preloadBanner(activity, unit.unitId, width, height, spread);
    }

    public void reloadBanner(String name, Context activity, int width, int height, float spread) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (null == unit)
            return;
        AdPlatform.forBrand(platform).reloadBanner(activity, unit.unitId, width, height, spread);
    }

    public View createBannerView(String name, Activity activity, ViewGroup view, boolean atTop,
                                 AdStatsListener listener) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (null != unit) {
            AdPlatform nAd = AdPlatform.forBrand(platform);
            return nAd.createBannerView(unit.name, unit.unitId, activity, view, atTop, listener);
        }
        return null;
    }

    /**
     * Reward and interstitial loads pass the unit's extra data to the platform, while the native
     * load below passes a width and height instead.
     */
    public void loadRewardVideo(String name, Context activity, int width, int height) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null)
            AdPlatform.forBrand(platform).loadRewardVideo(activity, unit.unitId, unit.extra);
    }

    public void loadInterstitial(String name, Context activity, int width, int height) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null)
            AdPlatform.forBrand(platform).loadInterstitial(activity, unit.unitId, unit.extra);
    }

    public void loadNativeAd(String name, Context activity, int width, int height) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null) {
            AdPlatform.forBrand(platform).loadNativeAd(activity, unit.unitId, width, height);
        }
    }

    public void preloadMediaAd(String name, Context activity, int delay) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null) {
            AdPlatform.forBrand(platform).preloadMediaAd(activity, unit.unitId, delay);
        }
    }

    public void destroyAd(String name, Context activity) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null) {
            AdPlatform.forBrand(platform).destroyAd(activity, unit.unitId);
        }
    }

    /**
     * "video" and "video_sdk" are loaded through loadInterstitial, and "reward" through loadRewardVideo.
     * Each name that is missing is simply skipped.
     */
    public void preloadAds(Context activity, int width, int height) {
        AdConfig.AdUnit unit = findAdConfig(platform, "video");
        if (unit != null) {
            AdPlatform.forBrand(platform).loadInterstitial(activity, unit.unitId, unit.extra);
        }
        AdConfig.AdUnit unitCp = findAdConfig(platform, "video_sdk");
        if (unitCp != null) {
            AdPlatform.forBrand(platform).loadInterstitial(activity, unitCp.unitId, unitCp.extra);
        }
        AdConfig.AdUnit unitCp1 = findAdConfig(platform, "reward");
        if (unitCp1 != null) {
            AdPlatform.forBrand(platform).loadRewardVideo(activity, unitCp1.unitId, unitCp1.extra);
        }
    }

    /**
     * The values stay until they are replaced or until showSplashPage clears them, and every
     * splash shown in the meantime receives them.
     */
    public void setSplashParams(String p1, String p2, String p3, String p4) {
        splashParam1 = p1;
        splashParam2 = p2;
        splashParam3 = p3;
        splashParam4 = p4;
    }

    /**
     * Held here so other code can fetch it through getStateListener.
     */
    private AdStateListener stateListener;

    public void setStateListener(AdStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * 设置是否允许广告SDK使用位置、设备信息、应用列表、存储、个性化推荐与IMSI
     *
     * @param allowData 是否允许
     */
    public void setAllowData(boolean allowData) {
        this.allowData = allowData;
    }

    /**
     * 展示视频广告
     *
     * @param name     广告位名称
     * @param activity 广告界面Activity
     * @param tracker  回调接口监听
     */
    public void showFullVideo(String name, Activity activity, int width, int height,
                              @Nullable MetricTracker tracker, boolean forceLoad) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null) {
            AdPlatform nAd = AdPlatform.forBrand(platform);
            nAd.showInterstitial(unit.name, unit.unitId, activity, width, height, tracker, forceLoad, unit.extra);
        }
    }

    public boolean showInteraction(String name, Activity activity, int width, int height, @Nullable MetricTracker listener) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        // The && short-circuits, so a missing unit returns false without touching the platform.
        // Otherwise the platform's result is returned, with the last flag fixed to false.
        return unit != null && (AdPlatform.forBrand(platform)).showInteraction(unit.name, unit.unitId, activity, width, height, listener, false);
    }

    public View createAdView(String name, Activity activity, AdSlotConfig type, ViewGroup view,
                             int width, int height, boolean showBorder, @Nullable EventTracker listener) {
        // Returns null for an unknown slot. Otherwise the platform builds the view inside the
        // given container, using the slot type and size.
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null) {
            AdPlatform nAd = AdPlatform.forBrand(platform);
            return nAd.createExpressView(unit.name, activity, type, unit.unitId, view, width, height, showBorder, listener);
        }
        return null;
    }

    /**
     * 展示名为"video"的视频广告
     *
     * @param activity 广告界面
     * @param listener 广告加载监听器
     */
    public void showDefaultVideo(Activity activity, int width, int height,
                                 @Nullable MetricTracker listener, boolean forceLoad) {
        showFullVideo("video", activity, width, height, listener, forceLoad);
    }

    public void showSplash(String name, Context activity, String gotoActivityName,
                           final int bottomIcon, final boolean portrait, PlaybackListener listener) {
        // Throttle example: if lastShowTime is 10000, a call at 14000 is refused because 15000 >
        // 14000, and the listener is told. A call at 15000 passes. The initial value of 0 lets the
        // first call through.
        long now = System.currentTimeMillis();

        // 5秒内不允许重复显示
        if (lastShowTime + 5000 > now) {
            if (listener != null)
                listener.onStateChanged(false, "不能再5秒内连续显示");
            return;
        }

        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null) {
            // The listener goes to PlaybackController before the show so splash callbacks can
            // reach it. If no unit matches, the listener is never told.
            PlaybackController.getInstance().setListener(listener);
            AdToast.show("AdType=" + platform);
            AdPlatform nAd = AdPlatform.forBrand(platform);
            nAd.showSplash(activity, unit.name, unit.unitId, gotoActivityName,
                    portrait, bottomIcon,
                    splashParam1, splashParam2, splashParam3, splashParam4);
        }
        // This toast appears whether or not a unit was found.
        AdToast.show("showPreSplash:" + gotoActivityName);
        // The throttle time is recorded only when a unit was found, so a failed lookup blocks
        // nothing.
        if (unit != null)
            lastShowTime = now;
    }

    /**
     * 展示激励视频
     *
     * @param name           广告位名称
     * @param context        广告界面
     * @param rewardListener 回调接口
     */
    public boolean showRewardAdWithListener(String name, Context context, ExtendedTracker rewardListener, String target, String message) {
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null) {
            AdPlatform nAd = AdPlatform.forBrand(platform);
            return nAd.showReward(unit.name, unit.unitId, context, rewardListener, target, message, unit.extra);
        }
        // Reached only when no unit has that name. The label "vivo" is sent whatever the
        // current brand is.
        if (rewardListener != null)
            rewardListener.onError("vivo", "找不到广告位");
        return false;
    }

    @Deprecated
    public boolean showRewardAd(Context context, ExtendedTracker listener, String target,
                                String message, List<String> rewardKeys) {
        // Always uses the slot named "reward". Unlike showRewardAdWithListener, it reports a
        // missing slot only through the false return.
        AdConfig.AdUnit unit = findAdConfig(platform, "reward");
        if (unit == null)
            return false;
        return AdPlatform.forBrand(platform).showReward(unit.name, unit.unitId,
                context, listener, target, message, unit.extra);
    }

    public void showSplashPage(String name, Context activity, String gotoActivityName,
                               final int bottomIcon, final boolean portrait, PlaybackListener listener) {
        // Unlike showSplash, this has no five-second throttle and does not update lastShowTime.
        AdConfig.AdUnit unit = findAdConfig(platform, name);
        if (unit != null) {
            PlaybackController.getInstance().setListener(listener);
            AdToast.show("AdType=" + platform);
            AdPlatform nAd = AdPlatform.forBrand(platform);
            nAd.showSplash(activity, unit.name, unit.unitId, gotoActivityName,
                    portrait, bottomIcon,
                    splashParam1, splashParam2, splashParam3, splashParam4);
        }
        AdToast.show("showSplash:" + gotoActivityName);
        // Clearing after each page show means values from setSplashParams apply to a single
        // showSplashPage call.
        setSplashParams("", "", "", "");
    }

    /**
     * 创建按屏幕百分比摆放的原生模板广告
     *
     * @param name            广告位名称
     * @param activity        广告界面
     * @param container       广告的父容器
     * @param width           广告宽度占屏百分比
     * @param height          广告顶部位置占屏百分比
     * @param listener        事件监听
     */
    public View createPercentView(String name, Activity activity, ViewGroup container,
                                 int width, int height, boolean showBorder, @Nullable EventTracker listener) {
        // This and getPercentView both pass the call straight to createAdView with the Percent
        // slot type.
        return createAdView(name, activity, AdSlotConfig.Percent, container, width, height, showBorder, listener);
    }

    /**
     * 创建按屏幕百分比摆放的原生模板广告
     *
     * @param name            广告位名称
     * @param activity        广告界面
     * @param container       广告的父容器
     * @param width           广告宽度占屏百分比
     * @param height          广告顶部位置占屏百分比
     * @param listener        事件监听
     */
    @Deprecated
    public View getPercentView(String name, Activity activity, ViewGroup container,
                              int width, int height, boolean showBorder, @Nullable EventTracker listener) {
        return createAdView(name, activity, AdSlotConfig.Percent, container, width, height, showBorder, listener);
    }
}
