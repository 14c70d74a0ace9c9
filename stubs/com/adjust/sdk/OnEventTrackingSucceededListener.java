package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK (stubs/): told of each event Adjust accepted.
 */
public interface OnEventTrackingSucceededListener {
    void onEventTrackingSucceeded(AdjustEventSuccess eventSuccess);
}
