package ad.platform;

/**
 * 品牌类型枚举 (Brand type enumeration)
 */
public enum Brand {
    /**
     * VIVO is the only constant, so every lookup resolves to it.
     */
    VIVO("vivo");

    private final String label;

    Brand(String label) {
        this.label = label;
    }

    /**
     * 获取品牌标签 (Get brand label)
     */
    public String getLabel() {
        return label;
    }

    /**
     * 从字符串获取品牌 (Get brand from string)
     */
    public static Brand fromLabel(String raw) {
        // The argument is ignored; any input, including null, yields VIVO.
        return VIVO;
    }
}
