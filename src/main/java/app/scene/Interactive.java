package app.scene;

// 可交互接口
public interface Interactive {
    /** A second touch-down within 300 ms of the one before. */
    void onDoubleTap();

    /** The touch point as the finger moves, and again before onTouchUp and onTouchCancel. */
    void setPosition(float x, float y);

    void onTouchDown(float x, float y);


    void onTouchCancel(float x, float y);

    void onTouchUp(float x, float y);


    boolean containsPoint(float x, float y);

    /** A tap that no second touch-down followed within 300 ms. */
    void onClick();

    /** A hidden element takes no touch. */
    boolean isHidden();
}
