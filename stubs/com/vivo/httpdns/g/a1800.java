// Stand-in for com.vivo.httpdns.g.a1800 of the vivo HttpDNS SDK (not served): its log switch and warning log.
package com.vivo.httpdns.g;

import android.util.Log;

public class a1800 {
    public static boolean s;

    public static void f(String tag, String msg) {
        Log.w(tag, msg);
    }
}
