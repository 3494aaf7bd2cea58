package app.scene;

/**
 * 命名元素：为元素提供身份标识与描述信息。
 */
public interface NamedElement {
    /** 设置标题/名称 */
    void setTitle(String s);

    /** 名称 */
    String getName();
    
    /**
     * 设置描述
     */
    void setDescription(String s);

    /**
     * The type is given as a free-form string.
     */
    void setType(String type);

}
