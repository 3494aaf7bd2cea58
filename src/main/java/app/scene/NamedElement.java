package app.scene;

/**
 * 命名元素：为元素提供身份标识与描述信息。
 */
public interface NamedElement {
    /** The template's animation property: "play" or "stop". */
    void setAnimationState(String action);

    /** 名称 */
    String getName();
    
    /**
     * The template's visibility property: "true", "false" or "toggle".
     */
    void setVisibilityState(String value);

    /**
     * The template's clickable property: "true", "false" or "toggle".
     */
    void setClickableState(String value);

}
