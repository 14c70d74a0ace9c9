package io.radar.sdk.model;

/**
 * Stand-in for the Radar SDK (stubs/): a geofence or place event. Events come from Radar's
 * servers, so the stand-in makes none.
 */
public class RadarEvent {
}
