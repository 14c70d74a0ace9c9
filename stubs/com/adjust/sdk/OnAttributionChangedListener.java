package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK (stubs/): told when the install's attribution changes.
 */
public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
