// Stand-in for com.vivo.httpdns.DnsCallback of the vivo HttpDNS SDK (not served): used only as a type.
package com.vivo.httpdns;

public interface DnsCallback {
}
