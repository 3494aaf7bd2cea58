public class AndroidAppSetIdUtility {

  /**
   * 监听AppSetId获取成功和失败的回调接口
   */
  public interface AppSetIdCallback {
    /**
     * asi获取结果回调
     *
     * @param success 成功为true
     * @param appSetId app set id
     * @param appSetIdScope app set id scope
     */
    void OnAppSetIdRetrieved(boolean success, String appSetId, int appSetIdScope);
  }

  public static void GetAppSetId(final AppSetIdCallback callback) {
    // The callback runs synchronously on the caller's thread, always with success true, the fixed
    // all-zero id string and scope 1.
    callback.OnAppSetIdRetrieved(true, "00000000-0000-0000-0000-000000000000", 1);
  }


}
