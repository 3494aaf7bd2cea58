/* Stand-in for the vivo UnionSDK account callback (see VivoUnionSDK). */
package com.vivo.unionsdk.open;

public interface VivoAccountCallback {
    void onVivoAccountLogin(String openId, String userName, String authToken);

    void onVivoAccountLogout(int code);

    void onVivoAccountLoginCancel();
}
