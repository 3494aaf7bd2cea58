package app.scene;

import app.settings.AnimationHost;

import android.view.View;

/**
 * 视图工厂接口。
 *
 * 负责 View 的创建与生命周期管理。
 */
public interface ViewFactory {

    // ========================================================================
    //  生命周期
    // ========================================================================

    void start();

    /**
     * Lifecycle calls are expected in the order start, pause and stop.
     */
    void pause();


    void stop();

    // ========================================================================
    //  核心方法
    // ========================================================================

    /**
     * 根据 children 标识创建对应视图。
     *
     * @param children     视图类型标识符
     * @param engineUtil   引擎引用
     * @return 对应的 View 实例
     */
    View createView(String children, AnimationHost engineUtil);

}
