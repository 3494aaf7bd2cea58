/*
 * Manages one vivo banner slot: the UnifiedVivoBannerAd for the current ad id, the ViewGroup the
 * banner sits in, and the last banner view the SDK delivered. Each showBanner call recreates the
 * SDK banner and starts one load. It places the banner either in the caller's container or in a
 * FrameLayout added over the activity content. The SDK's onAdReady callback then puts the new view
 * into whatever container is current. closeAd hides and detaches the container and destroys the
 * SDK banner; onAdClose runs it again with the stored reason before notifying the stats listener.
 */
package com.ss.lib_ads.api;

import ad.platform.AdStatsListener;
import ad.platform.Brand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ss.lib_ads.utils.AdLog;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAd;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAdListener;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;

/**
 * vivo横幅广告管理类
 */
public class VivoBannerAd implements UnifiedVivoBannerAdListener {

    private String TAG = "BannerAd";
    private UnifiedVivoBannerAd bannerAd;
    /**
     * Current host for the banner view; null before the first showBanner and after closeAd.
     */
    private ViewGroup container;
    private Context context;

    private boolean closed;
    /**
     * Last view delivered by onAdReady; it survives closeAd and is reused by the next showBanner.
     */
    private View bannerView;
    /**
     * True when showBanner got no container and built its own; it is only logged.
     */
    private boolean ownContainer;
    private Activity activity;
    private AdStatsListener adCallback;
    private long lastLoadTime;
    private final long retryDelay = 1000;
    /**
     * The pid last passed to closeAd; onAdClose closes again with it and forwards it to onClose.
     */
    private String closeReason;
    private String adId;

    /**
     * Destroys any earlier SDK banner first, so each controller keeps at most one. The context
     * must be an Activity or the cast throws. Creating the banner does not load it; callers follow
     * up with loadAd.
     */
    private void loadBannerAd(Context context, String pid) {
        this.adId = pid;
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        AdParams adParams = new AdParams.Builder(pid)
                // 设置广告刷新时间
                .setRefreshIntervalSeconds(30)
                .build();
        bannerAd = new UnifiedVivoBannerAd((Activity) context, adParams, this);
    }

    public void setVisible(boolean visible) {
        if (this.container == null) {
            return;
        }
        // Hidden uses GONE, so the container takes no layout space.
        this.container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getAdType() {
        // Always 0.
        return 0;
    }

    /**
     * Chooses where the banner goes from two facts: whether this activity matches the previous
     * call's activity by hashCode, and whether the caller passed a container. Every path calls
     * bannerAd.loadAd exactly once and returns the container in use.
     */
    public View showBanner(String category, String pid, Activity activity, ViewGroup expressContainer, boolean atTop, AdStatsListener adCallback) {
        // The caller's container is emptied so that only the banner ends up in it.
        if (expressContainer != null && expressContainer.getChildCount() > 0) {
            expressContainer.removeAllViews();
        }

        AdLog.d(TAG, " adId:" + pid + " expressContainer:" + expressContainer);
        this.adCallback = adCallback;
        this.adId = pid;
        this.closed = false;
        // 同一个 Activity 再次请求时为 true
        boolean isNeedReloadAd = false;
        // Activities are compared by hashCode rather than by identity; a match means the earlier
        // container can be reused.
        int hashCode = activity.hashCode();
        if (this.activity != null && hashCode == this.activity.hashCode()) {
            isNeedReloadAd = true;
        }
        this.activity = activity;
        loadBannerAd(activity, this.adId);

        this.ownContainer = expressContainer == null;
        AdLog.d(TAG, "isHasExpressContainer:" + ownContainer + ",mAdView:" + bannerView);
        // 判断是否显示过
        if (isNeedReloadAd == false) {
            // For a different activity the old container is emptied and dropped from this
            // controller before a new host is chosen.
            if (this.container != null) {
                this.container.removeAllViews();
                this.container = null;
            }

            if (expressContainer != null) { // 有布局。
                this.container = expressContainer;
            } else {
                this.createContainer(activity, atTop);
            }

            // With no cached view, the container is shown empty and fills when onAdReady runs.
            if (bannerView == null) {
                bannerAd.loadAd();
                this.setVisible(true);
                return container;
            }
            AdLog.d(TAG, "getBannerView width:" + bannerView.getMeasuredWidth() + "/height:" + bannerView.getMeasuredHeight() + " view code:" + bannerView.hashCode());
        } else {
            if (expressContainer != null) {
                this.container = expressContainer;
                if (bannerView != null) {
                    AdLog.d(TAG, "getBannerView width:" + bannerView.getMeasuredWidth() + "/height:" + bannerView.getMeasuredHeight());
                } else {
                    bannerAd.loadAd();
                    this.setVisible(true);
                    return container;
                }
            } else {
                // Same activity and no caller container: the existing container is reused as is,
                // whether this class built it or a caller passed it earlier, and the new load
                // refreshes its content.
                if (container != null) {
                    bannerAd.loadAd();
                    this.setVisible(true);
                    return container;
                }
                this.createContainer(activity, atTop);
                if (bannerView == null) {
                    bannerAd.loadAd();
                    this.setVisible(true);
                    return container;
                }
                AdLog.d(TAG, "getBannerView width:" + bannerView.getMeasuredWidth() + "/height:" + bannerView.getMeasuredHeight() + " view code:" + bannerView.hashCode());
            }
        }
        // A cached bannerView from an earlier load is moved here right away, and a fresh load is
        // started too. onAdReady will then put the new view in its place.
        if (bannerView.getParent() != null) ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        this.container.addView(bannerView);
        this.container.bringToFront();
        this.setVisible(true);
        bannerAd.loadAd();

        this.setVisible(true);
        return container;
    }

    /**
     * The FrameLayout is added over the activity content at wrap-content size, horizontally
     * centred at the top or bottom edge, and its red background shows wherever the banner view
     * does not cover it. A null activity leaves container unchanged.
     */
    @SuppressLint("ResourceType")
    public void createContainer(Activity activity, boolean atTop) {
        if (activity == null) {
            return;
        }
        this.container = new FrameLayout(activity);
        int gravity = atTop ? Gravity.TOP | Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        this.container.setBackgroundColor(Color.RED);
        activity.addContentView(this.container, layoutParams);
        AdLog.d(TAG, "CreateRelativeLayout:" + this.container + "," + atTop);
    }

    /**
     * Removes the container from its parent, so a FrameLayout built by createContainer leaves the
     * activity layout; bannerView stays cached. A second call finds no container and only destroys
     * the SDK banner again and rewrites the reason.
     */
    public void closeAd(String pid) {
        AdLog.i(TAG, "closeAd:" + pid);
        if (container != null) {
            this.setVisible(false);
            // 移除子项
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }
            // 从父节点移除
            ViewGroup parent = (ViewGroup) container.getParent();
            if (parent != null) {
                parent.removeView(container);
            }
            container = null;
        }
        // The closed banner stops refreshing; showBanner and reloadBanner make a new one.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        this.closeReason = pid;
        this.closed = true;
    }

    public void preloadBanner(Context context, String adId, int width, int height, float alpha) {
    }

    public void setHidden(boolean isHidden) {
        // Only toggles the container's visibility; the SDK banner is not touched.
        this.setVisible(!isHidden);
    }

    public void reloadBanner(Context context, String adId, int width, int height, float alpha) {
        // Leaves container alone: if one is present, onAdReady fills it. width, height and alpha
        // are ignored.
        loadBannerAd(context, adId);
        bannerAd.loadAd();
    }

    @Override
    public void onAdClick() {
        AdLog.d(TAG, "onAdClick");
        if (adCallback != null) {
            // Every stats callback reports 0.0 as its value.
            adCallback.onClick(Brand.VIVO.getLabel(), 0.0);
        }
    }

    @Override
    public void onAdClose() {
        AdLog.d(TAG, "onAdClose");
        // Reuses the reason from the last closeAd call, which is null if closeAd never ran, and
        // reports that same reason to the listener.
        closeAd(closeReason);
        if (adCallback != null) {
            adCallback.onClose(Brand.VIVO.getLabel(), closeReason, 0.0);
        }
    }

    @Override
    public void onAdFailed(VivoAdError vivoAdError) {
        // Failures are only logged; the container stays visible with whatever it already holds.
        AdLog.d(TAG, "onAdFailed(" + vivoAdError.toString() + ")");
    }

    /**
     * 广告加载完成，将广告视图放入容器并显示
     *
     * @param bannerAdView
     */
    @Override
    public void onAdReady(View bannerAdView) {
        bannerView = bannerAdView;
        AdLog.d(TAG, "onAdReady getBannerView width:" + bannerView.getMeasuredWidth() + "/height:" + bannerView.getMeasuredHeight() + ",width:" + bannerView.getWidth() + "/height:" + bannerView.getHeight());
        AdLog.d(TAG, "onAdReady isHasExpressContainer:" + ownContainer);
        // With no container (closed, or only preloaded by reloadBanner) the view is kept for the
        // next showBanner.
        if (this.container == null) {
            return;
        }
        // Any earlier view, including a cached one that showBanner added, is removed so the
        // container holds only the new banner.
        this.container.removeAllViews();
        this.container.addView(bannerView);
        this.container.bringToFront();
        this.setVisible(true);
    }

    @Override
    public void onAdShow() {
        AdLog.d(TAG, "onAdShow");
        if (adCallback != null) {
            adCallback.onShow(Brand.VIVO.getLabel(), 0.0);
        }
    }
}
