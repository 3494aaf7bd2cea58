package app.listener;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

/**
 * GestureEventListener
 *
 * 创建视图时传入的事件监听接口。
 */

public interface GestureEventListener {

    // ============================================================
    //  View 生命周期
    // ============================================================

    void onReady();

    /**
     * Receives the main view together with a map of its named values.
     */
    void onViewUpdate(View mainView,Map viewMap);

    void onError(String msg);

    void onPause();

    // ============================================================
    //  交互事件
    // ============================================================

    void onTimedEvent(String signal,int code,int x,int y,Map attrs);

    /**
     * Has the same parameters as onTimedEvent and is only distinguished by which callback fires.
     */
    void onSecondaryEvent(String signal,int code,int x,int y,Map attrs);

    void onCustomEvent(String signal,int code,int x,int y,Map attrs);

    /**
     * 向用户投递通知
     * @param signal    信号字符串标识
     * @param code      事件编码
     * @param message   通知内容
     */
    void onMessage(String signal,int code,String message);

    /**
     * Unlike the other event callbacks, this one carries a position and attributes but no code.
     */
    void onTrack(String signal,int x,int y,Map attrs);



    // ============================================================
    //  触摸事件
    // ============================================================

    /**
     * 引擎触摸事件
     * @param event     Android MotionEvent，调用方按需解析
     */
    void onTouchStart(MotionEvent event,int pointerCount,int actionIndex);

    /**
     * 引擎触摸事件
     * @param event     Android MotionEvent，调用方按需解析
     */
    void onTouchMove(MotionEvent event,int pointerCount,int actionIndex);



    /**
     * fling 手势
     * @param vx      沿 X 轴的移动速度
     * @param vy      沿 Y 轴的移动速度
     */
    void onFling(MotionEvent start,MotionEvent end,float vx,float vy);

}
