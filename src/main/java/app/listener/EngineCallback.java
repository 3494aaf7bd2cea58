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

    /** Loads a sound of the template into the sound pool before it is played. */
    void loadSound(String path);

    /** 引擎销毁 */
    void onDestroy();

    /** 引擎暂停 */
    void onPause();

    /** 引擎停止 */
    void onStop();

    /**
     * A video's end, progress and pause share one shape: its scene, the scene type, the position
     * and the duration in milliseconds, and an attribute map.
     */
    void onVideoEnd(String scene, int sceneType, int position, int duration, Map map);

    void onVideoProgress(String scene, int sceneType, int position, int duration, Map map);

    void onVideoPause(String scene, int sceneType, int position, int duration, Map map);

    /** 更新视图 */
    void onViewUpdate(View view, Map values);

    void vibrate(long millis);

    /** 触摸抬起 */
    void onTouchUp(MotionEvent event, int x, int y);

    /** 触摸按下 */
    void onTouchDown(MotionEvent event, int x, int y);

    /** 触摸移动 */
    void onTouchMove(MotionEvent event, int x, int y);

    /** fling 手势 */
    void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    /** A video starts: its scene, the scene type and its duration in milliseconds. */
    void onVideoStart(String scene, int sceneType, int duration, Map map);

    /** 消息事件 */
    void onMessage(String command, int sceneType, String content);

    /** 启动 Intent */
    void onLaunchIntent(Intent intent);

    void playSound(String path, float volume, boolean loop, boolean keepCurrent);

    /**
     * Binds a sensor (the lower-case name of a Sensor.TYPE_ constant) to the variables that take
     * its readings.
     */
    void bindSensor(String sensorName, String[] variableNames);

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
    BitmapInfo loadBitmap(String source, float scale, int mode);
}
