/*
 * Single-method callback that reports whether an operation succeeded.
 */
package ad.platform;

public interface ResultCallback {
    void onResult(boolean success);
}
