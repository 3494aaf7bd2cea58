// Stand-in for com.vivo.unionsdk.open.IdInfo of the vivo UnionSDK (not served): the device's vaid.
package com.vivo.unionsdk.open;

public class IdInfo {
    private final String vaid;

    public IdInfo(String vaid) {
        this.vaid = vaid;
    }

    public String getVaid() {
        return vaid;
    }
}
