package com.appsflyer;

import android.content.Context;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the AppsFlyer SDK (stubs/; an ad attribution service, its servers are not here):
 * keeps the dev key from init. An event is accepted only after init and start: it is logged under
 * {@link #TAG} with its name and parameters and reported to the listener's onSuccess; before that
 * the listener gets onError.
 */
public class AppsFlyerLib {
    public static final String TAG = "AppsFlyer";
    private static final int ERROR_NOT_STARTED = 10;

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private boolean started;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * The conversion listener and context are ignored; the real SDK reports conversion data to
     * that listener.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void start(Context context) {
        started = devKey != null && !devKey.isEmpty();
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues,
                         AppsFlyerRequestListener listener) {
        if (!started) {
            if (listener != null) {
                listener.onError(ERROR_NOT_STARTED, "AppsFlyer is not initialized and started");
            }
            return;
        }
        // The event is logged locally instead of being sent to AppsFlyer's servers.
        Log.i(TAG, "logEvent " + eventName + " " + new JSONObject(eventValues));
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
