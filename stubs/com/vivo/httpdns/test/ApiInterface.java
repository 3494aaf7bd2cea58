// Stand-in for com.vivo.httpdns.test.ApiInterface of the vivo HttpDNS SDK (not served): the async host lookup.
package com.vivo.httpdns.test;

import com.vivo.httpdns.config.Config;

public interface ApiInterface {
    void doRequestIpsByHostAsync(Config config);
}
