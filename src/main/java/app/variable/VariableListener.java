package app.variable;

/**
 * Notified once for each actual change of a variable's value.
 */
public interface VariableListener {
    /**
     * 变量值变化时的回调函数
     *
     * @param name      名称
     * @param newValue  新值
     */
    void onVariableChanged(String name, String newValue);
}
