package ad.platform;

/**
 * 激励视频广告回调 (Reward video ad callbacks)
 */
public interface ExtendedTracker {
    /**
     * 取消播放 (Play cancelled)
     * @param eventName 事件名称 (Event name)
     * @param value 值 (Value)
     */
    void onPlayCancel(String eventName, double value);
    
    /**
     * 播放完成 (Play end)
     * @param eventName 事件名称 (Event name)
     * @param value 值 (Value)
     */
    void onPlayEnd(String eventName, double value);
    
    /**
     * 失败 (Error)
     * @param eventName 事件名称 (Event name)
     * @param message 错误信息 (Error message)
     */
    void onError(String eventName, String message);
    
    /**
     * 广告加载完成 (Ad ready)
     * @param eventName 事件名称 (Event name)
     */
    void onReady(String eventName);
    
    /**
     * 开始播放 (Play start)
     * @param eventName 事件名称 (Event name)
     * @param value 值 (Value)
     */
    void onPlayStart(String eventName, double value);
    
    /**
     * 关闭 (Close)
     * @param eventName 事件名称 (Event name)
     * @param value 值 (Value)
     */
    void onClose(String eventName, double value);
    
    /**
     * 点击 (Click)
     * @param eventName 事件名称 (Event name)
     * @param value 值 (Value)
     */
    void onClick(String eventName, double value);
    
    /**
     * 发放奖励 (Reward)
     * @param eventName 事件名称 (Event name)
     * @param label 标签 (Label)
     * @param value 数值 (Value)
     */
    void onReward(String eventName, String label, double value);
}
