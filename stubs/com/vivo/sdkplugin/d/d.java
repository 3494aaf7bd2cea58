// Stand-in for com.vivo.sdkplugin.d.d of the vivo UnionSDK (not served): a logged-in account.
package com.vivo.sdkplugin.d;

public class d {
    private final String openId;

    public d(String openId) {
        this.openId = openId;
    }

    public String OooO0oo() {
        return openId;
    }
}
