package app.scene;

// 可交互接口
public interface Interactive {
    void release();

    void setPosition(float x, float y);

    void scaleBy(float rx, float ry);


    /**
     * The second argument is labelled ry, like scaleBy, although this method rotates.
     */
    void rotateBy(float a, float ry);

    void moveBy(float dx, float dy);


    boolean containsPoint(float x, float y);

    void update();

    boolean isVisible();
}
