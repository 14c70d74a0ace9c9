package io.radar.sdk.model;

import org.json.JSONObject;

/**
 * Stand-in for the Radar SDK (stubs/): the tracked user and its metadata.
 */
public class RadarUser {
    private final JSONObject metadata;

    public RadarUser(JSONObject metadata) {
        this.metadata = metadata;
    }

    public JSONObject getMetadata() {
        return metadata;
    }
}
