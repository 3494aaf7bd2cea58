// Stand-in for com.vivo.sdkplugin.d.c of the vivo UnionSDK (not served): the accounts logged in per package.
package com.vivo.sdkplugin.d;

public class c {
    private static final c INSTANCE = new c();

    public static c OooO00o() {
        return INSTANCE;
    }

    /**
     * A JVM has no vivo account service, so the logged-in openId is the system property
     * vivo.openId; null (not logged in) when it is not set.
     */
    public d OooO00o(String pkgName) {
        String openId = System.getProperty("vivo.openId");
        return openId == null ? null : new d(openId);
    }
}
