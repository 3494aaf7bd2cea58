/*
 * Callbacks through which ad results, closes, clicks and errors are reported back to the
 * requester.
 */
package ads.callback;

public interface AdCallback {
    void onResult(boolean shown, String tag, String extra);
    void onClose(String tag);
    void onClick(String tag);
    void onError(String msg);
}
