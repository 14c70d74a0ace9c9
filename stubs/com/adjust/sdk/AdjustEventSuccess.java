package com.adjust.sdk;

import org.json.JSONObject;

/**
 * Stand-in for the Adjust SDK (stubs/): an event Adjust accepted.
 */
public class AdjustEventSuccess {
    public final String eventToken;
    public final JSONObject jsonResponse;

    AdjustEventSuccess(String eventToken, JSONObject jsonResponse) {
        this.eventToken = eventToken;
        this.jsonResponse = jsonResponse;
    }

    @Override
    public String toString() {
        return "Event Success eventToken:" + eventToken + " json:" + jsonResponse;
    }
}
