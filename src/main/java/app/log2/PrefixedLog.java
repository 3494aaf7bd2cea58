/*
 * Forwards debug, error, info, verbose and warning calls to android.util.Log with the same message
 * and optional throwable. Each tag is first rewritten by withPrefix, so all these entries share
 * one prefix and can be filtered together.
 */
package app.log2;

import android.util.Log;

public class PrefixedLog {
    /**
     * Prepends the fixed prefix by string concatenation, so "net" becomes "_V_net" and a null tag
     * becomes "_V_null".
     */
    public static String withPrefix(String tag){
        return "_V_"+tag;
    }

    public static int d(String tag, String msg) {
        // Passes on the int that Log returns.
        return Log.d(withPrefix(tag), msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return Log.d(withPrefix(tag), msg, tr);
    }

    public static int e(String tag, String msg) {
        return Log.e(withPrefix(tag), msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(withPrefix(tag), msg, tr);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return Log.i(withPrefix(tag), msg, tr);
    }

    public static int i(String tag, String msg) {
        return Log.i(withPrefix(tag), msg);
    }

    public static int v(String tag, String msg) {
        return Log.v(withPrefix(tag), msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return Log.v(withPrefix(tag), msg, tr);
    }

    public static int w(String tag, String msg) {
        return Log.w(withPrefix(tag), msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return Log.w(withPrefix(tag), msg, tr);
    }
}
