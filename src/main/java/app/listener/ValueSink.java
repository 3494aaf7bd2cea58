package app.listener;

/**
 * 数值接收端接口。
 */
public interface ValueSink {
    /**
     * The target names which float property the value updates.
     */
    void setFloatValue(String target, float value);   // 更新指定 target 的 float 属性
    void setText(String text);        // 更新文本
    void setLabel(String label);
    void reset();                     // 重置
}
