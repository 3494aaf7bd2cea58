package com.albeza;

/**
 * Device ID read callback
 */
@SuppressWarnings("all")
public interface OnDeviceIdsRead {

    /***
     * ad id read
     *
     * @param googleAdId google ad id
     */
    void onGoogleAdIdRead(String googleAdId);
}
