/*
 * Writes a fixed warning with the tag DnsCallback through a1800.f, but only when a1800.s is true.
 */
package dns;

import com.vivo.httpdns.DnsCallback;
import com.vivo.httpdns.g.a1800;

public final class DnsCallbackHelper<T> {
    public static void warnWrongCallback(DnsCallback caller, String[] ipArray) {
        if (a1800.s) {
            a1800.f("DnsCallback", "this is DnsCallback, not Callback");
        }
    }
}
