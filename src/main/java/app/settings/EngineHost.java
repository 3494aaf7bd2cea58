package app.settings;

import app.listener.BitmapInfo;
import app.listener.EngineCallback;
import app.listener.GestureEventListener;
import app.particles.BrushView;
import app.particles.TextWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * 引擎的公共接口，面向第三方调用者。
 *
 * 构造时需要一个 EngineCallback 来接收引擎内部事件和图形资源。
 * 其内部包裹一个真正的引擎类作为实现。
 */
public class EngineHost {

    /**
     * Every method below delegates to this instance; it is assigned once in the constructor and
     * never replaced here.
     */
    public AnimationHost engine;

    /**
     * 创建引擎宿主实例。
     *
     * @param context  Android 上下文
     * @param callback 引擎回调监听器；引擎通过此接口回传内部事件和图形资源
     */
    public EngineHost(Context context, EngineCallback callback) {
        // The callback is handed to the engine, which uses it both for events and for creating or
        // loading bitmaps.
        this.engine = new AnimationHost(context, callback);
    }

    // ====================================================================
    //  控制
    // ====================================================================

    /**
     * Mutes or unmutes the template's videos.
     */
    public void setMuted(boolean mute) {
        engine.setMuted(mute);
    }

    // ====================================================================
    //  属性
    // ====================================================================

    /**
     * Returns the float type property with the specified name.
     * 返回指定名称的浮点型属性值。
     *
     * @param key property name
     * @return float value
     */
    public float getFloatProperty(String key) {
        // Delegates directly; no caching or conversion happens at this level.
        return engine.getFloatProperty(key);
    }

    public View findView(String name) {
        return engine.findView(name);
    }

    /**
     * Returns the title of the template.
     */
    public String getTitle() {
        // Title, layer, size and scale are read straight from engine fields on each call, so they
        // reflect the engine's current state.
        return engine.title;
    }

    public void setMode(int mode) {
        engine.setMode(mode);
    }

    public int getMode() {
        return engine.mode;
    }

    /**
     * Returns the engine layer.
     */
    public int getLayer() {
        return engine.layer;
    }

    /**
     * Sets the engine layer.
     */
    public void setLayer(int layer) {
        engine.setLayer(layer);
    }

    /**
     * Returns the target component width.
     *
     */
    public int getWidth() {
        return engine.width;
    }

    /**
     * Return the target component height.
     *
     */
    public int getHeight() {
        return engine.height;
    }

    /**
     * Returns the scale that is applied proportionally.
     *
     */
    public float getScale() {
        return engine.scale;
    }

    /**
     * Resume the engine.
     */
    public void resume() {
        engine.resume();
    }

    /**
     * Pause the engine.
     */
    public void pause() {
        engine.pause();
    }

    /**
     * Stop the engine.
     */
    public void stop() {
        engine.stop();
    }

    /**
     * Supplies the engine's bitmap; the engine otherwise obtains BitmapInfo through the callback.
     */
    public void setBitmapInfo(BitmapInfo info) {
        engine.setBitmapInfo(info);
    }

    public View createView(String name, GestureEventListener listener) {
        return engine.createView(name, listener);
    }

    /**
     * Does nothing for a null view or any view that is not a BrushView.
     */
    public void setViewBitmap(View view, String name, Bitmap bm) {
        if (view == null) return;
        if (view instanceof BrushView) {
            ((BrushView) view).setSourceBitmap(name, bm);
        }
    }

    /**
     * Does nothing for a null view or any view that is not a TextWidget.
     */
    public void applyText(View view, String text) {
        if (view == null) return;
        if (view instanceof TextWidget) {
            ((TextWidget) view).onTextChanged(text);
        }
    }

    /**
     * The value is silently dropped when the engine has no variable store.
     */
    public void putString(String key, String value) {
        if (engine.variables != null) {
            engine.variables.setVariable(key, value);
        }
    }

    /**
     * Returns null when the engine has no variable store, so callers cannot tell a missing store
     * from an unset key.
     */
    public String getString(String key) {
        if (engine.variables != null) {
            return engine.variables.resolve(key);
        }
        return null;
    }

}
