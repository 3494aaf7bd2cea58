/*
 * Callback that receives an AdjustSessionSuccess through its single method.
 */
package com.albeza;

/**
 * Session Track Success
 */
@SuppressWarnings("unused")
public interface OnSessionTrackingSucceededListener {

    void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess session);
}
