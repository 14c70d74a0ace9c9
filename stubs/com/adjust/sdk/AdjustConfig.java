package com.adjust.sdk;

import android.content.Context;

/**
 * Stand-in for the Adjust SDK (stubs/; an ad attribution service): what Adjust.initSdk is set up
 * with.
 */
public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    final String appToken;
    final String environment;
    /**
     * This listener is stored but never called here, since no attribution is ever made.
     */
    OnAttributionChangedListener attributionChangedListener;
    OnEventTrackingSucceededListener eventTrackingSucceededListener;
    OnEventTrackingFailedListener eventTrackingFailedListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        attributionChangedListener = listener;
    }

    public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener listener) {
        eventTrackingSucceededListener = listener;
    }

    public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener) {
        eventTrackingFailedListener = listener;
    }
}
