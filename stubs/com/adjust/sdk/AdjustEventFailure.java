package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK (stubs/): an event Adjust refused.
 */
public class AdjustEventFailure {
    public final String eventToken;
    public final String message;

    AdjustEventFailure(String eventToken, String message) {
        this.eventToken = eventToken;
        this.message = message;
    }

    @Override
    public String toString() {
        return "Event Failure eventToken:" + eventToken + " message:" + message;
    }
}
