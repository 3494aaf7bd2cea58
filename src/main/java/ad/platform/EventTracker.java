package ad.platform;

/**
 * 事件跟踪接口 (Event tracker interface)
 */
public interface EventTracker {
    /**
     * 记录简单事件 (Record simple event)
     * @param eventName 事件名称 (Event name)
     */
    void onEvent(String eventName);
    
    /**
     * 记录带数值的事件 (Record event with value)
     * @param eventName 事件名称 (Event name)
     * @param value 数值 (Value)
     */
    void onValueEvent(String eventName, double value);
    
    /**
     * 记录带时长的事件 (Record event with duration)
     * @param eventName 事件名称 (Event name)
     * @param duration 时长 (Duration)
     */
    void onTimedEvent(String eventName, double duration);
    
    /**
     * 记录带文本的事件 (Record event with text)
     * @param eventName 事件名称 (Event name)
     * @param text 文本 (Text)
     */
    void onTextEvent(String eventName, String text);
    
    /**
     * 记录带比率的事件 (Record event with rate)
     * @param eventName 事件名称 (Event name)
     * @param rate 比率 (Rate)
     */
    void onRateEvent(String eventName, double rate);
}
