package ad.platform;

import android.view.View;

/**
 * 广告事件监听
 */
public interface AdEventListener {
    /**
     * 广告就绪
     *
     * @param name 广告位名称
     */
    void onAdReady(final String name);

    /**
     * 广告失败
     *
     * @param name 广告位名称
     */
    void onAdError(final String name);

    /**
     * 广告关闭
     *
     * @param name 广告位名称
     */
    void onAdClose(final String name);

    /**
     * 自定义事件
     *
     * @param name 广告位名称
     * @param message 事件内容
     */
    void onAdEvent(String name, String message);

    /**
     * 广告跳过
     *
     * @param name 广告位名称
     */
    void onAdSkipped(String name);

    void onAdViewReady(final View view, String type);
}
