package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK (stubs/): told of each event Adjust refused.
 */
public interface OnEventTrackingFailedListener {
    void onEventTrackingFailed(AdjustEventFailure eventFailure);
}
