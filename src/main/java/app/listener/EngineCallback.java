package app.listener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

/**
 * 引擎回调接口。
 *
 * 第三方须实现此接口并传入引擎构造器，以接收引擎内部产生的：
 * <ul>
 *   <li>事件</li>
 *   <li>图形资源创建请求</li>
 *   <li>引擎生命周期通知</li>
 * </ul>
 */
public interface EngineCallback {

    // ---- 事件通知 ----

    /** 引擎就绪 */
    void onReady();

    /** 引擎错误 */
    void onError(String message);

    /** 引擎销毁 */
    void onDestroy();

    /** 引擎暂停 */
    void onPause();

    /** 引擎停止 */
    void onStop();

    /**
     * Timed, secondary and custom events share one shape: a signal string, a code, a position and
     * an attribute map.
     */
    void onTimedEvent(String param, int code, int x, int y, Map map);

    void onSecondaryEvent(String param, int code, int x, int y, Map map);

    void onCustomEvent(String param, int code, int x, int y, Map map);

    /** 更新视图 */
    void onViewUpdate(View view, Map values);

    /**
     * Called once per frame with the elapsed time, so the implementation should return quickly.
     */
    void onFrame(long elapsedTime);

    /** 触摸按下 */
    void onTouchStart(MotionEvent event, int pointCount, int actionIndex);

    /** 触摸移动 */
    void onTouchMove(MotionEvent event, int pointCount, int actionIndex);

    /** 触摸抬起 */
    void onTouchEnd(MotionEvent event, int pointCount, int actionIndex);

    /** fling 手势 */
    void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    /** 跟踪事件 */
    void onTrack(String param, int x, int y, Map map);

    /** 消息事件 */
    void onMessage(String param, int displayStyle, String message);

    /** 启动 Intent */
    void onLaunchIntent(Intent intent);

    /** 设置属性 */
    void onSetProperty(String param, float value, boolean isHorizontal, boolean isNegative);

    /**
     * Receives an orientation mode string together with the allowed display directions.
     */
    void onSetup(String orientationMode, String[] displayDirections);

    /**
     * Passes configuration as parallel string arrays; how the arrays line up is defined by the
     * engine.
     */
    void onConfigure(String identifier, String[] paramNames, String source,
                     String[] values, String target, String action,
                     String[] sourceReference, String[] extra);

    // ---- 图形资源 ----

    /**
     * 创建 Bitmap 缓冲区。
     */
    BitmapInfo createBitmapBuffer(int width, int height, Bitmap.Config config);

    /**
     * 加载 Bitmap 资源。
     *
     * @param source     资源源路径
     */
    BitmapInfo loadBitmap(String source, float opacity, int columnCount);
}
