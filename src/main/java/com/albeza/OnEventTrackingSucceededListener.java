package com.albeza;

/**
 * Event Track Success Callback
 */
@SuppressWarnings("all")
public interface OnEventTrackingSucceededListener {

    /**
     * Receives the success details of a tracked event.
     */
    void onFinishedEventTrackingSucceeded(AdjustEventSuccess event);
}
