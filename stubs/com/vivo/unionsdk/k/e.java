// Stand-in for com.vivo.unionsdk.k.e of the vivo UnionSDK (not served): the attribution answer (code, msg, data).
package com.vivo.unionsdk.k;

import com.vivo.unionsdk.q.h;

public class e extends h {
    private int code;
    private String msg;
    private String data;

    public void OooO00o(int code) {
        this.code = code;
    }

    public void OooO0O0(String msg) {
        this.msg = msg;
    }

    public void OooO00o(String data) {
        this.data = data;
    }

    public int OooO00o() {
        return code;
    }

    public String OooO0Oo() {
        return msg;
    }

    public String OooO0OO() {
        return data;
    }
}
