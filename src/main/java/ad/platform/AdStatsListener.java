/*
 * Callback for show, click, click-revenue, close and show-failure events, each tagged with a
 * platform name or a result code.
 */
package ad.platform;

/**
 * 横幅广告回调
 */
public interface AdStatsListener {

    void onClick(String platform, double value);

    void onShow(String platform, double value);

    void onClickRevenue(String resultCode, double price);

    void onClose(String platform, String reason, double value);

    void onShowFailed(String platform, String message);
}
