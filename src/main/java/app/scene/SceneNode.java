package app.scene;

import app.settings.AnimationHost;

/**
 * 场景节点接口
 */
public interface SceneNode {

    //=====core===============================

    void show();

    void hide();

    /** 释放 */
    void dispose();

    /**
     * These extra transforms are set separately from scale, translate and setOffset.
     */
    void setExtraRotation(float angle);
    void setExtraRotationX(float angle);
    void setExtraRotationY(float angle);

    void setExtraAlpha(float alpha);

    void scale(float x, float y);

    void translate(float x, float y);

    void setOffset(float x, float y);

    /**
     * Activity and visibility are passed as floats instead of booleans.
     */
    void setActive(float v);

    // =============================


    AnimationHost getEngineUtil();

    void setVisibility(float v);

    /**
     * Re-applies the named property after the parent group changed its own value of it.
     */
    void onParentPropertyChanged(String name);


}
