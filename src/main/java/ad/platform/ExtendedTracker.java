package ad.platform;

/**
 * 扩展事件跟踪接口 (Extended tracker interface)
 */
public interface ExtendedTracker {
    /**
     * 记录金额事件 (Record amount event)
     * @param eventName 事件名称 (Event name)
     * @param amount 金额 (Amount)
     */
    void onAmount(String eventName, double amount);
    
    /**
     * 记录时长事件 (Record duration event)
     * @param eventName 事件名称 (Event name)
     * @param duration 时长 (Duration)
     */
    void onDuration(String eventName, double duration);
    
    /**
     * 记录标签事件 (Record label event)
     * @param eventName 事件名称 (Event name)
     * @param label 标签 (Label)
     */
    void onLabel(String eventName, String label);
    
    /**
     * 记录标志事件 (Record flag event)
     * @param eventName 事件名称 (Event name)
     */
    void onFlag(String eventName);
    
    /**
     * 记录权重事件 (Record weight event)
     * @param eventName 事件名称 (Event name)
     * @param weight 权重 (Weight)
     */
    void onWeight(String eventName, double weight);
    
    /**
     * 记录比例事件 (Record ratio event)
     * @param eventName 事件名称 (Event name)
     * @param ratio 比例 (Ratio)
     */
    void onRatio(String eventName, double ratio);
    
    /**
     * 记录计数事件 (Record count event)
     * @param eventName 事件名称 (Event name)
     * @param count 计数 (Count)
     */
    void onCount(String eventName, double count);
    
    /**
     * 记录带标签的值事件 (Record labelled value event)
     * @param eventName 事件名称 (Event name)
     * @param label 标签 (Label)
     * @param value 数值 (Value)
     */
    void onLabelledValue(String eventName, String label, double value);
}
