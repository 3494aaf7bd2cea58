/*
 * Callback that receives a deeplink Uri and returns a boolean.
 */
package com.albeza;

import android.net.Uri;

/**
 * Deeplink Callback
 */
@SuppressWarnings("unused")
public interface OnDeeplinkResponseListener {

    boolean launchReceivedDeeplink(Uri deeplink);
}
