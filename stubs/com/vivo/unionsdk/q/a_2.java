// Stand-in for com.vivo.unionsdk.q.a_2 of the vivo UnionSDK (not served): a failed request's code and message.
package com.vivo.unionsdk.q;

public class a_2 {
    private final int code;
    private final String msg;

    public a_2(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int OooO00o() {
        return code;
    }

    public String OooO0O0() {
        return msg;
    }
}
