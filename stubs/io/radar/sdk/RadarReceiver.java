/*
 * Unlike Radar's own RadarReceiver, which is a BroadcastReceiver, this stub extends nothing.
 */
package io.radar.sdk;

import android.content.Context;
import android.location.Location;

import io.radar.sdk.model.RadarEvent;
import io.radar.sdk.model.RadarUser;

/**
 * Stand-in for the Radar SDK (stubs/): receives what Radar reports in the background.
 */
public abstract class RadarReceiver {
    public abstract void onEventsReceived(Context context, RadarEvent[] events, RadarUser user);

    public abstract void onLocationUpdated(Context context, Location location, RadarUser user);

    public abstract void onClientLocationUpdated(Context context, Location location, boolean stopped,
                                                 Radar.RadarLocationSource source);

    public abstract void onError(Context context, Radar.RadarStatus status);

    public abstract void onLog(Context context, String message);
}
