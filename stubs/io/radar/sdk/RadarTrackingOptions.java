package io.radar.sdk;

/**
 * Stand-in for the Radar SDK (stubs/): a tracking preset.
 */
public class RadarTrackingOptions {
    public static final RadarTrackingOptions RESPONSIVE = new RadarTrackingOptions();
}
