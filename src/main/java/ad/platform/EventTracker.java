package ad.platform;

/**
 * 原生模板广告回调 (Native express ad callbacks)
 */
public interface EventTracker {
    /**
     * 加载失败 (Load failed)
     * @param message 错误信息 (Error message)
     */
    void onError(String message);
    
    /**
     * 展示 (Show)
     * @param eventName 事件名称 (Event name)
     * @param value 数值 (Value)
     */
    void onShow(String eventName, double value);
    
    /**
     * 用户关闭广告 (Closed by the user)
     * @param eventName 事件名称 (Event name)
     * @param value 数值 (Value)
     */
    void onDislike(String eventName, double value);
    
    /**
     * 广告容器关闭 (Container closed)
     * @param eventName 事件名称 (Event name)
     * @param message 关闭信息 (Close message)
     */
    void onClose(String eventName, String message);
    
    /**
     * 点击 (Click)
     * @param eventName 事件名称 (Event name)
     * @param value 数值 (Value)
     */
    void onClick(String eventName, double value);
}
