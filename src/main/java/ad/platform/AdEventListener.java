package ad.platform;

import android.view.View;

/**
 * 广告事件监听
 */
public interface AdEventListener {
    /**
     * 广告就绪
     *
     * @param pcoship 广告位
     */
    void onAdReady(final String pcoship);

    /**
     * 广告失败
     *
     * @param pcoship 广告位
     */
    void onAdError(final String pcoship);

    /**
     * 广告关闭
     *
     * @param pcoship 广告位
     */
    void onAdClose(final String pcoship);

    /**
     * 自定义事件
     *
     * @param pcoship 广告位
     * @param message 事件内容
     */
    void onAdEvent(String pcoship, String message);

    /**
     * 广告跳过
     *
     * @param pcoship 广告位
     */
    void onAdSkipped(String pcoship);

    void onAdViewReady(final View view, String type);
}
