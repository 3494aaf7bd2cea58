package com.albeza;

/**
 * Session Track failed Callback
 */
@SuppressWarnings("unused")
public interface OnSessionTrackingFailedListener {

    /**
     * Receives the failure details of a tracked session.
     */
    void onFinishedSessionTrackingFailed(AdjustSessionFailure session);
}
