/*
 * Listeners run on the caller's thread; the real SDK sends events to Adjust's servers and answers
 * later, and tracks sessions in onResume and onPause.
 */
package com.adjust.sdk;

import org.json.JSONObject;

/**
 * Stand-in for the Adjust SDK (stubs/; an ad attribution service, its servers are not here):
 * keeps the config from initSdk. An event is accepted only after initSdk and is reported to the
 * config's success listener with its token and callback parameters; one without a token goes to
 * the failure listener.
 */
public final class Adjust {
    private static AdjustConfig sConfig;

    private Adjust() {}

    public static void initSdk(AdjustConfig config) {
        sConfig = config;
    }

    public static void onResume() {}

    public static void onPause() {}

    public static void trackEvent(AdjustEvent event) {
        AdjustConfig config = sConfig;
        if (config == null) {
            return;
        }
        if (event.eventToken == null || event.eventToken.isEmpty()) {
            if (config.eventTrackingFailedListener != null) {
                config.eventTrackingFailedListener.onEventTrackingFailed(
                        new AdjustEventFailure(event.eventToken, "event token is empty"));
            }
            return;
        }
        if (config.eventTrackingSucceededListener != null) {
            JSONObject response = new JSONObject();
            try {
                response.put("app_token", config.appToken)
                        .put("environment", config.environment)
                        .put("event_token", event.eventToken)
                        .put("callback_params", new JSONObject(event.callbackParameters));
            } catch (Exception ignored) {
            }
            config.eventTrackingSucceededListener.onEventTrackingSucceeded(
                    new AdjustEventSuccess(event.eventToken, response));
        }
    }
}
