package ad.platform;

/**
 * 广告统计
 */
public interface AdStatsListener {

    void onLoadRevenue(String resultCode, double price);

    void onShowRevenue(String resultCode, double price);

    void onClickRevenue(String resultCode, double price);

    void onPlatformRevenue(String resultCode, String sdk, double price);

    void onErrorReport(String sdk, String message);
}
