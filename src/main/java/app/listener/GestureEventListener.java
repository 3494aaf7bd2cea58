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

    /** The template's view is built. */
    void onLoaded();

    // ============================================================
    //  交互事件
    // ============================================================

    void onVideoEnd(String signal,int code,int position,int duration,Map attrs);

    /**
     * Has the same parameters as onVideoEnd and is only distinguished by which callback fires.
     */
    void onVideoProgress(String signal,int code,int position,int duration,Map attrs);

    void onVideoPause(String signal,int code,int position,int duration,Map attrs);

    /**
     * 向用户投递通知
     * @param signal    信号字符串标识
     * @param code      事件编码
     * @param message   通知内容
     */
    void onMessage(String signal,int code,String message);

    /**
     * Unlike the other video callbacks, this one carries the duration but no position.
     */
    void onVideoStart(String signal,int code,int duration,Map attrs);



    // ============================================================
    //  触摸事件
    // ============================================================

    /**
     * 引擎触摸事件
     * @param event     Android MotionEvent，调用方按需解析
     */
    void onTouchUp(MotionEvent event,int x,int y);

    /**
     * 引擎触摸事件
     * @param event     Android MotionEvent，调用方按需解析
     */
    void onTouchDown(MotionEvent event,int x,int y);



    /**
     * fling 手势
     * @param vx      沿 X 轴的移动速度
     * @param vy      沿 Y 轴的移动速度
     */
    void onFling(MotionEvent start,MotionEvent end,float vx,float vy);

}
