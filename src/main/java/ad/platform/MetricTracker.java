package ad.platform;

/**
 * 插屏广告回调 (Interstitial ad callbacks)
 */
public interface MetricTracker {
    /**
     * 展示失败 (Show failed)
     * @param metricName 指标名称 (Metric name)
     */
    void onShowFailed(String metricName);
    
    /**
     * 点击 (Click)
     * @param metricName 指标名称 (Metric name)
     * @param value 值 (Value)
     */
    void onClick(String metricName, double value);
    
    /**
     * 展示 (Show)
     * @param metricName 指标名称 (Metric name)
     * @param value 值 (Value)
     */
    void onShow(String metricName, double value);
    
    /**
     * 无广告 (No ad)
     * @param metricName 指标名称 (Metric name)
     */
    void onNoAd(String metricName);
    
    /**
     * 视频播放完成 (Video end)
     * @param metricName 指标名称 (Metric name)
     * @param value 值 (Value)
     */
    void onVideoEnd(String metricName, double value);
    
    /**
     * 视频开始播放 (Video start)
     * @param metricName 指标名称 (Metric name)
     * @param value 值 (Value)
     */
    void onVideoStart(String metricName, double value);
    
    /**
     * 关闭 (Close)
     * @param metricName 指标名称 (Metric name)
     * @param value 值 (Value)
     */
    void onClose(String metricName, double value);
}
