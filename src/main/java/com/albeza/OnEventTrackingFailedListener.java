package com.albeza;

/**
 * Event Track Failed Callback
 */
@SuppressWarnings("all")
public interface OnEventTrackingFailedListener {

    /**
     * Receives the failure details of a tracked event.
     */
    void onFinishedEventTrackingFailed(AdjustEventFailure event);
}
