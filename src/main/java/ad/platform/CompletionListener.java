package ad.platform;

/**
 * 完成监听接口 (Completion listener interface)
 */
public interface CompletionListener {
    /**
     * 完成回调 (Completion callback)
     */
    void onFinished();
    
    /**
     * 带结果的完成回调 (Completion callback with result)
     * @param result 结果 (Result)
     */
    void onFinishedWithResult(String result);
}
