/*
 * Stand-in for the vivo UnionSDK account service (a sign-in service that can't be had here). login
 * answers onVivoAccountLogin on the main looper through the callback that was registered.
 */
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VivoUnionSDK {
    public static VivoAccountCallback accountCallback;
    public static boolean privacyAgreed;

    public static void onPrivacyAgreed(Context context) {
        privacyAgreed = true;
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    public static void login(Activity activity) {
        final VivoAccountCallback callback = accountCallback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // Fixed ids, never a cancel; the real SDK signs a user in.
                    callback.onVivoAccountLogin("open_id", "vivo_player", "auth_token");
                }
            }
        });
    }
}
