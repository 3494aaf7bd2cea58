package app.scene;

/**
 * 生命周期接口
 */
public interface Lifecycle {
    /** 启动工作 */
    void start();

    /** 停止工作 */
    void stop();
}
