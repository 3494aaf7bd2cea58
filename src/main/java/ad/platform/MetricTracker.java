package ad.platform;

/**
 * 指标跟踪接口 (Metric tracker interface)
 */
public interface MetricTracker {
    /**
     * 记录开始 (Record start)
     * @param metricName 指标名称 (Metric name)
     */
    void onStart(String metricName);
    
    /**
     * 记录累加 (Record accumulate)
     * @param metricName 指标名称 (Metric name)
     * @param value 值 (Value)
     */
    void onAccumulate(String metricName, double value);
    
    /**
     * 记录采样 (Record sample)
     * @param metricName 指标名称 (Metric name)
     * @param sample 采样值 (Sample value)
     */
    void onSample(String metricName, double sample);
    
    /**
     * 记录完成 (Record finish)
     * @param metricName 指标名称 (Metric name)
     */
    void onFinish(String metricName);
    
    /**
     * 记录峰值 (Record peak)
     * @param metricName 指标名称 (Metric name)
     * @param peakValue 峰值 (Peak value)
     */
    void onPeak(String metricName, double peakValue);
    
    /**
     * 记录平均值 (Record average)
     * @param metricName 指标名称 (Metric name)
     * @param average 平均值 (Average value)
     */
    void onAverage(String metricName, double average);
    
    /**
     * 记录总和 (Record total)
     * @param metricName 指标名称 (Metric name)
     * @param total 总和 (Total)
     */
    void onTotal(String metricName, double total);
}
