package io.radar.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import io.radar.sdk.model.RadarEvent;
import io.radar.sdk.model.RadarUser;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Radar SDK (stubs/; it needs Play services location and Radar's servers):
 * trackOnce reads the device's last known location. No location permission gives
 * ERROR_PERMISSIONS, no known location ERROR_LOCATION; otherwise SUCCESS with a user whose metadata
 * holds what setMetadata set plus the fraud verdict: {@code _fraudPassed} (false for a mock
 * location), a new {@code _fraudToken} and {@code _fraudFailureReasons}.
 */
public final class Radar {
    public enum RadarStatus { SUCCESS, ERROR_PUBLISHABLE_KEY, ERROR_PERMISSIONS, ERROR_LOCATION }

    public enum RadarLocationSource { FOREGROUND_LOCATION, BACKGROUND_LOCATION }

    public enum RadarLocationServicesProvider { GOOGLE }

    public interface RadarTrackCallback {
        void onComplete(RadarStatus status, Location location, RadarEvent[] events, RadarUser user);
    }

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private static Context sContext;
    private static String sPublishableKey;
    private static RadarReceiver sReceiver;
    private static String sUserId;
    private static JSONObject sMetadata = new JSONObject();
    private static boolean sTracking;

    private Radar() {}

    public static void initialize(Context context, RadarInitializeOptions options) {
        sContext = context.getApplicationContext();
        sPublishableKey = options.publishableKey;
        sReceiver = options.receiver;
    }

    /**
     * Reads the last known location and calls back before returning, while Radar's trackOnce
     * requests a fresh location and calls back later.
     */
    public static void trackOnce(RadarTrackCallback callback) {
        if (sContext == null || sPublishableKey == null || sPublishableKey.isEmpty()) {
            callback.onComplete(RadarStatus.ERROR_PUBLISHABLE_KEY, null, null, null);
            return;
        }
        if (sContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && sContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onComplete(RadarStatus.ERROR_PERMISSIONS, null, null, null);
            return;
        }
        LocationManager locationManager = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        for (String provider : PROVIDERS) {
            if (location == null) {
                location = locationManager.getLastKnownLocation(provider);
            }
        }
        if (location == null) {
            callback.onComplete(RadarStatus.ERROR_LOCATION, null, null, null);
            return;
        }
        try {
            JSONObject metadata = new JSONObject();
            for (Iterator<String> keys = sMetadata.keys(); keys.hasNext(); ) {
                String key = keys.next();
                metadata.put(key, sMetadata.get(key));
            }
            boolean mocked = location.isMock();
            metadata.put("_fraudPassed", !mocked);
            metadata.put("_fraudToken", UUID.randomUUID().toString());
            metadata.put("_fraudFailureReasons", mocked ? "mocked location" : "");
            callback.onComplete(RadarStatus.SUCCESS, location, new RadarEvent[0], new RadarUser(metadata));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void startTracking(RadarTrackingOptions options) {
        // Only sets a flag, so no updates follow and the receiver is never called, unlike Radar's
        // SDK, which tracks in the background and reports to the RadarReceiver.
        sTracking = true;
    }

    public static void stopTracking() {
        sTracking = false;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void setMetadata(JSONObject metadata) {
        sMetadata = metadata == null ? new JSONObject() : metadata;
    }
}
