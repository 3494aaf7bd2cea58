/*
 * Loads native express ads from the ad SDK, keeps ready ad views in a small first-in-first-out
 * cache, and shows them in a container. The container is either a view group the caller supplies
 * or a transparent full-screen RelativeLayout added over the activity's content. loadAd only
 * preloads, while showAdWithPercent stores the size mode and scale and then either shows the
 * oldest cached ad or starts a load whose result is shown when onAdReady arrives. The loading and
 * showWhenCached flags are shared between the load path and the SDK listener, so only one request
 * runs at a time. After an ad view is attached, positionContainer runs 50 ms later and, on the
 * next layout pass, sizes, offsets and scales the container, while closeAd empties and hides it.
 */
package com.ss.lib_ads.api;

import ad.platform.Brand;
import ad.platform.EventTracker;
import adslot.AdSlotConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ss.lib_ads.R;
import com.ss.lib_ads.utils.AdLog;
import com.ss.lib_ads.utils.ScreenUtils;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.nativead.UnifiedVivoNativeExpressAd;
import com.vivo.mobilead.unified.nativead.UnifiedVivoNativeExpressAdListener;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class VivoNativeAdManager {
    /**
     * One ready ad view as it sits in adCache, stamped with its creation time in milliseconds
     * since the epoch and a count that showCachedAd raises just before dequeuing it.
     */
    public class CachedAd {
        public long createTime;
        public View wrapperView;
        public VivoNativeExpressView adView;
        public long useCount;

        public CachedAd(VivoNativeExpressView nativeExpressView) {
            adView = nativeExpressView;
            wrapperView = null;
            createTime = new Date().getTime();
            useCount = 0L;
        }
    }

    //广告缓存时间 ms
    private final long cacheTimeoutMs = 30 * 60 * 1000L;
    /**
     * Replaced on every request, so only the most recent request's object is held here.
     */
    private UnifiedVivoNativeExpressAd nativeAd;
    //左右占屏百分比
    private float widthPercent = 0;
    //顶部占屏百分比
    private float heightPercent = 0;
    
    private String logTag = "NativeAd";
    private Activity activity;
    private EventTracker callback;
    //广告位id
    private String codeId;
    //广告容器
    private ViewGroup adContainer;
    //添加GIF动画的view
    private GifImageView borderView;
    //广告显示不同方式宽度
    private int expressWidth = 320;
    //广告显示不同方式高度
    private int expressHeight = 300;
    
    private boolean showGifBorder = false;
    /**
     * True when the caller supplied the root view. In that mode the container keeps its vertical
     * position and its scale is recomputed from its measured width. It goes back to false only
     * when attachAdContainer builds its own overlay container.
     */
    private boolean usePercentLayout;
    public boolean hasPendingAd;
    /**
     * Copied from showNow on each request. onAdReady clears it after one show attempt and
     * onAdFailed clears it, so a request shows at most once.
     */
    private boolean showWhenCached;
    private boolean closed;
    private String closeMessage;
    private boolean loading = false;
    private AdSlotConfig sizeMode = AdSlotConfig.Pixel;
    /**
     * Queue of loaded ads. onAdReady appends at the end and showCachedAd takes from index 0.
     */
    private List<CachedAd> adCache = new ArrayList<>();
    //广告缓存队列上限
    private int maxCacheSize = 2;
    //上次装载广告时间
    private long lastLoadTime;
    //刷新广告的间隔时间
    private final long refreshIntervalMs = 5 * 1000L;
    /**
     * Only logs playback events. It is attached to each ad view just before that view is added to
     * the container.
     */
    private MediaListener mediaListener = new MediaListener() {
        public void onVideoCached() {
            AdLog.d(logTag, "onVideoCached................");
        }

        public void onVideoPlay() {
            AdLog.d(logTag, "onVideoPlay................");
        }

        public void onVideoCompletion() {
            AdLog.d(logTag, "onVideoCompletion................");
        }

        public void onVideoPause() {
            AdLog.d(logTag, "onVideoPause................");
        }

        public void onVideoStart() {
            AdLog.d(logTag, "onVideoStart................");
        }

        public void onVideoError(VivoAdError error) {
            AdLog.d(logTag, "onVideoError:" + error.getCode() + "  " + error.toString());
        }
    };

    /**
     * Receives the SDK callbacks for the current request. Show, click and dislike are forwarded to
     * callback with a value of 0.0.
     */
    public UnifiedVivoNativeExpressAdListener adListener = new UnifiedVivoNativeExpressAdListener() {
        @Override
        public void onAdShow(VivoNativeExpressView nativeExpressADView) {
            Log.d(logTag, "onAdShow");
            if (callback != null) {
                callback.onShow(Brand.VIVO.getLabel(), 0.0);
            }
        }

        @Override
        public void onAdReady(VivoNativeExpressView nativeExpressADView) {
            // Cleared before the null check, so a null view still frees the guard in loadVivoAd
            // for the next request.
            loading = false;
            AdLog.d(logTag, "onAdReady:view=" + nativeExpressADView + " showByEnd:" + showWhenCached);
            if (nativeExpressADView == null) {
                return;
            }
            CachedAd cachedAd = new CachedAd(nativeExpressADView);
            adCache.add(cachedAd);
            // showCachedAd takes the head of the queue, which is this ad when the show path found
            // the cache empty. If the container is hidden it shows nothing, but the flag is still
            // cleared and the ad stays cached.
            if (showWhenCached) {
                showCachedAd();
                showWhenCached = false;
            }
        }

        @Override
        public void onAdFailed(VivoAdError vivoAdError) {
            loading = false;
            // A failed request drops any pending show, so the next show call finds an empty cache
            // and loads again.
            showWhenCached = false;
            AdLog.d(logTag, "onAdFailed error=" + vivoAdError.toString());
            if (callback != null) {
                callback.onError("onAdFailed error=" + vivoAdError.toString());
            }
        }

        @Override
        public void onAdClick(VivoNativeExpressView nativeExpressADView) {
            AdLog.d(logTag, "onAdClicked");
            if (callback != null) {
                callback.onClick(Brand.VIVO.getLabel(), 0.0);
            }
        }

        @Override
        public void onAdClose(VivoNativeExpressView nativeExpressADView) {
            AdLog.d(logTag, "OnDislike");
            if (callback != null) {
                callback.onDislike(Brand.VIVO.getLabel(), 0.0);
            }
            // After onDislike, closeAd also reports onClose with an empty message, hides the
            // container and removes its views.
            closeAd("");
        }
    };

    /**
     * Preloads only: it needs an Activity and stores the size that later requests also use.
     * showNow is false, so the ad waits in adCache until a show call. The screen width is only
     * logged.
     */
    public void loadAd(Context context, String codeId, int expressWidth, int expressHeight) {
        if (context == null)
            return;

        if (context instanceof Activity) {
            activity = (Activity) context;
            this.codeId = codeId;
            this.expressWidth = expressWidth;
            this.expressHeight = expressHeight;
            int screenWidth = ScreenUtils.getScreenWidth(activity);
            AdLog.d(logTag, "loadAd: screenWidth:" + screenWidth);
            loadVivoAd(activity, codeId, false);
        } else {
            AdLog.d(logTag, "loadAd: context must be activity");
        }
    }

    public int getAdType() {
        return 0;
    }

    //宽高百分比显示广告
    public View showAdWithPercent(Activity act, AdSlotConfig adSlotType,
                                  String pId, String cId,
                                  ViewGroup mRootView,
                                  int widthPercent, int heightPercent, boolean showBorder,
                                  EventTracker eventCallback) {
        // Percent mode turns whole percents into fractions: 80 and 10 become 0.8 and 0.1, and
        // positionContainer later uses 0.1 of screen height as the top offset. In other modes
        // widthPercent is read as a pixel width and heightPercent keeps its previous value.
        AdLog.d(logTag, "showAdWithPercent");
        // Only a non-null root sets this flag, and a null root never clears it here.
        if (mRootView != null) usePercentLayout = true;
        sizeMode = adSlotType;
        switch (adSlotType) {
            case Percent:
                AdLog.d(logTag, "showAdWithPercent Percent");
                this.widthPercent = widthPercent * 0.01f;
                this.heightPercent = heightPercent * 0.01f;
                break;
            default:
                AdLog.d(logTag, "showAdWithPercent default");
                WindowManager wm = (WindowManager) act.getSystemService(Activity.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getRealMetrics(dm);
                // Real metrics include system bars. For example, 720 on a display 1080 pixels wide
                // gives a scale of about 0.667.
                this.widthPercent = widthPercent / (dm.widthPixels + 0.0F);
                break;
        }

        return attachAdContainer(cId, act, mRootView, widthPercent, showBorder, eventCallback);
    }

    /**
     * Binds the callback and container for one show, then shows the head of the cache or starts a
     * load that will show its result.
     */
    private View attachAdContainer(String codeId, Activity act, final ViewGroup remoteView, int screenWidthPercent,
                                   boolean showBorder, EventTracker callback) {
        // A supplied root is emptied so the ad view becomes its first child, which
        // positionContainer measures as getChildAt(0).
        if (remoteView != null && remoteView.getChildCount() > 0)
            remoteView.removeAllViews();
        this.callback = callback;
        this.codeId = codeId;
        closed = false;
        // The existing overlay container is kept only when the same activity calls again and the
        // last call used it. A different activity gets a new container, because the old one is
        // attached to the previous activity's window. A close left the container hidden, so it is
        // shown again here.
        boolean sameActivity = activity != null && act.hashCode() == activity.hashCode();
        activity = act;
        showGifBorder = showBorder;
        if (remoteView != null) {
            adContainer = remoteView;
        } else if (!sameActivity || adContainer == null || usePercentLayout) {
            usePercentLayout = false;
            adContainer = null;
            ensureContainer(activity);
        }
        adContainer.setVisibility(View.VISIBLE);

        int screenWidth = ScreenUtils.getScreenWidth(act);
        AdLog.d(logTag, "screenWidth:" + screenWidth);

        // With an empty cache, the request shows its own result. Otherwise the head is shown, and
        // a background top-up runs only if at least 5 s have passed since the last request and
        // fewer than maxCacheSize ads remain. For example, a request 6 s ago with 1 ad left starts
        // another load, while one 3 s ago does not.
        if (adCache.size() == 0) {
            loadVivoAd(act, codeId, true);
        } else {
            showCachedAd();
            setContainerVisible(true);
            //缓存中的广告前一次加载已超过x秒， 则重新加载
            if (new Date().getTime() - lastLoadTime >= refreshIntervalMs
                    && adCache.size() < maxCacheSize) {
                loadVivoAd(act, codeId, false);
            }
        }
        return adContainer;
    }

    @SuppressLint("ResourceType")
    private void addBorderView(int width, int height) {
        borderView = new GifImageView(activity);
        borderView.setId(3);
        RelativeLayout.LayoutParams borderParams = new RelativeLayout.LayoutParams(width, height);
        borderView.setImageResource(R.drawable.native_msg_gif_border);
        borderView.setScaleType(ImageView.ScaleType.FIT_XY);
        borderView.setVisibility(View.GONE);
        adContainer.addView(borderView, borderParams);
    }

    private void loadVivoAd(Activity activity, String codeId, boolean showNow) {
        // While a request is pending, a second call returns without touching showWhenCached. The
        // pending request keeps the show-or-cache choice it started with.
        if (loading) {
            return;
        }

        showWhenCached = showNow;

        AdLog.i(logTag, "loadExpressDrawNativeAd codeId:" + codeId + " w:" + expressWidth + " h:" + expressHeight);
        refreshFocus();
        AdParams.Builder builder = new AdParams.Builder(codeId);
        //设置视频相关
        builder.setVideoPolicy(1);
        // A width or height of zero or less is left out, so the SDK uses its own default for that
        // side.
        if (expressWidth > 0) {
            builder.setNativeExpressWidth(expressWidth);
        }
        if (expressHeight > 0) {
            builder.setNativeExpressHegiht(expressHeight);
        }

        nativeAd = new UnifiedVivoNativeExpressAd(activity, builder.build(), adListener);

        //加载广告
        nativeAd.loadAd();
        // The time is stamped when the request starts, not when it finishes, and the refresh
        // interval in attachAdContainer is measured from this moment.
        lastLoadTime = new Date().getTime();
        loading = true;
    }

    @SuppressLint("ResourceType")
    public void ensureContainer(Activity act) {
        if (act == null) {
            return;
        }

        boolean newContainer = false;
        if (adContainer == null) {
            adContainer = new RelativeLayout(act); //重新创建变量
            adContainer.setBackgroundColor(Color.parseColor("#00000000"));
            newContainer = true;
        }

        if (newContainer) {
            act.addContentView(adContainer, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        adContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The newest border view is shown or hidden together with the container.
     */
    public void setContainerVisible(boolean visible) {
        if (adContainer == null) {
            return;
        }

        if (visible) {
            adContainer.setVisibility(View.VISIBLE);
            if (borderView == null) return;
            borderView.setVisibility(View.VISIBLE);
        } else {
            adContainer.setVisibility(View.GONE);
            if (borderView == null) return;
            borderView.setVisibility(View.GONE);
        }
    }

    private boolean isContainerVisible() {
        if (adContainer == null) {
            return false;
        }

        return adContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Removes the ad view and any border and hides the container, but leaves adCache untouched, so
     * the next show call uses the remaining cached ads.
     */
    public void closeAd(String msg) {
        closeMessage = msg;
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        setContainerVisible(false);
        if (callback != null) {
            callback.onClose(Brand.VIVO.getLabel(), closeMessage);
        }
        closed = true;
    }

    /**
     * Dequeues and shows the oldest ad. It returns without dequeuing when there is no activity or
     * container, the cache is empty, or the container is not visible.
     */
    private void showCachedAd() {
        if (activity == null || adContainer == null) {
            return;
        }

        if (adCache.size() <= 0) {
            return;
        }

        if (!isContainerVisible()) {
            return;
        }

        CachedAd ad = adCache.get(0);
        VivoNativeExpressView adView = ad.adView;
        ad.useCount++;
        // The entry is removed even if its view is null, so that ad is spent without being shown.
        adCache.remove(0);
        if (adContainer != null && adView != null) {
            adContainer.removeAllViews();
            adView.setMediaListener(mediaListener);
            AdLog.d(logTag, "getAdView width:" + adView.getWidth() + "/height:" + adView.getHeight());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adContainer.addView(adView, params);
            setContainerVisible(true);
            // Handler() uses the current thread's looper. The 50 ms delay lets the new child be
            // added before the layout listener is registered.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            positionContainer();
                        }
                    },
                    50);
        }
    }


    private void positionContainer() {
        int heightPixels;
        setContainerVisible(true);
        heightPixels = activity.getResources().getDisplayMetrics().heightPixels;
        adContainer.bringToFront();
        if (!usePercentLayout) {
            // Only the app's own overlay is moved down. For example, a heightPercent of 0.1 on a
            // 2400-pixel-tall screen gives a Y of 240.
            adContainer.setY(heightPixels * this.heightPercent);
        }
        // The listener removes itself at the end, so each positionContainer call adjusts the
        // layout once.
        adContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = adContainer.getHeight();
                        int width = adContainer.getWidth();
                        AdLog.d(logTag, "mLayoutRoot width:" + width + "/height:" + height);
                        int screenWidth = ScreenUtils.getScreenWidth(activity);

                        if (adContainer.getChildCount() > 0) {
                            View mediaView = adContainer.getChildAt(0);
                            AdLog.d(logTag, "mediaView width:" + mediaView.getWidth() + "/height:" + mediaView.getHeight());
                            height = mediaView.getHeight();
                            // A child height of 5 or less is taken as not yet measured and
                            // replaced with 0.7 of the container width, for example 1080 gives
                            // 756.
                            if (height <= 5) {
                                height = (int) (width * 0.7f);
                            }

                            AdLog.d(logTag, "------------------------------------------------------------------------------------------");
                            traverseViews(adContainer);
                            AdLog.d(logTag, "------------------------------------------------------------------------------------------");
                        }

                        ViewGroup.LayoutParams lp = adContainer.getLayoutParams();
                        //百分比形式
                        if (usePercentLayout) {
                            // Overrides the fraction given to showAdWithPercent with the
                            // container's measured width. For example, 900 on a 1080 screen gives
                            // about 0.833.
                            widthPercent = width / (screenWidth + 0.0F);
                            AdLog.d(logTag, "container percent=" + width + "/" + screenWidth + "=" + widthPercent);
                        }
                        // The width is always forced to the full screen width, and the height to
                        // the ad's height or its fallback.
                        lp.width = screenWidth;
                        lp.height = height;
                        adContainer.setLayoutParams(lp);

                        if (showGifBorder) {
                            //显示GIF边框
                            addBorderView(lp.width, lp.height);
                            borderView.setVisibility(View.VISIBLE);
                        }

                        //百分比缩放
                        // a width of 0 is one not given: the ad stays unscaled, at full width
                        if (widthPercent > 0 && widthPercent < 1.0F) {
                            adContainer.setScaleX(widthPercent);
                            adContainer.setScaleY(widthPercent);
                            if (usePercentLayout) {
                                // Offsets the container to the left by half the width removed by
                                // scaling. With 1080 and 0.833 this removes 180, so X becomes -90.
                                float diffW = screenWidth * (1.0F - widthPercent);
                                adContainer.setX(-diffW / 2);
                            }
                        }
                        AdLog.d(logTag, "mLayoutRoot x=" + adContainer.getX() + " y=" + adContainer.getY());
                        adContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    //仅读取当前焦点，结果未使用
    private void refreshFocus() {
        if (activity == null) {
            return;
        }

        activity.getCurrentFocus();
    }

    /**
     * Recurses into every child that is itself a ViewGroup and skips the children that are not.
     */
    private void traverseViews(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i) instanceof ViewGroup) {
                    traverseViews(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
