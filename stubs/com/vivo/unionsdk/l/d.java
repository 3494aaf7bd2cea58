// Stand-in for com.vivo.unionsdk.l.d of the vivo UnionSDK (not served): device ids with the oaid.
package com.vivo.unionsdk.l;

import com.vivo.unionsdk.open.IdInfo;

public class d extends IdInfo {
    private final String oaid;

    public d(String vaid, String oaid) {
        super(vaid);
        this.oaid = oaid;
    }

    public String OooO00o() {
        return oaid;
    }
}
