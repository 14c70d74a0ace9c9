/*
 * Starts the Adjust SDK at most once, using an app token read from manifest meta-data. It sends
 * each event name verbatim as an Adjust event token. The sInitialized flag gates onResume, onPause
 * and trackEvent. trackEvent attempts the init itself, so an event sent before explicit init still
 * goes out if the token exists. Without a token, every call ends quietly after the init warning.
 * Attribution and event results are only logged.
 */
package com.cocos.game;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 把页面传入的 anyEventName 当作 token 直接上报。
 *
 * 约定（在宿主 AndroidManifest 中配置）：
 * - com.cocos.analytics.adjust.app_token : Adjust appToken
 * - com.cocos.analytics.adjust.environment : 会被读取，但当前固定使用 production
 */
public final class AnyEventAdjustTracker {
    private static final String TAG = "AnyEventAdjust";

    private static final String META_ADJUST_APP_TOKEN = "com.cocos.analytics.adjust.app_token";
    private static final String META_ADJUST_ENV = "com.cocos.analytics.adjust.environment";

    /**
     * Set to true only after initSdk returns without throwing. A failed attempt leaves it false,
     * so later calls retry.
     */
    private static boolean sInitialized = false;

    private AnyEventAdjustTracker() {}

    /**
     * Synchronized so that two threads making a first trackEvent call cannot both build and start
     * an Adjust config.
     */
    public static synchronized void init(Context context) {
        if (sInitialized || context == null) return;
        String appToken = getMetaData(context, META_ADJUST_APP_TOKEN);
        if (TextUtils.isEmpty(appToken)) {
            LogManager.w(TAG, "skip init: missing meta-data " + META_ADJUST_APP_TOKEN);
            return;
        }
        String env = normalizeEnvironment(getMetaData(context, META_ADJUST_ENV));
        try {
            // Uses the application context so the SDK does not hold on to the activity the bridge
            // passes in.
            Context appContext = context.getApplicationContext();
            AdjustConfig config = new AdjustConfig(appContext, appToken, env);
            // All three listeners log at error level whatever the outcome, under a fixed tag.
            config.setOnAttributionChangedListener(info -> {
                LogManager.e("SDKUtils_initAdj", info.toString());
            });
            config.setOnEventTrackingSucceededListener( response ->  {
                LogManager.e("SDKUtils_initAdj", response.toString());
            });
            config.setOnEventTrackingFailedListener( response ->  {
                LogManager.e("SDKUtils_initAdj", response.toString());

            });
            Adjust.initSdk(config);
            sInitialized = true;
            LogManager.i(TAG, "init success, env=" + env);
        } catch (Throwable e) {
            LogManager.e(TAG, "init failed", e);
        }
    }

    /**
     * Before a successful init this is a no-op, so lifecycle forwarding is harmless when Adjust is
     * not configured.
     */
    public static void onResume() {
        if (!sInitialized) return;
        try {
            Adjust.onResume();
        } catch (Throwable e) {
            LogManager.e(TAG, "onResume failed", e);
        }
    }

    public static void onPause() {
        if (!sInitialized) return;
        try {
            Adjust.onPause();
        } catch (Throwable e) {
            LogManager.e(TAG, "onPause failed", e);
        }
    }

    /**
     * 将 token 当作 eventToken 直接上报。
     *
     * 重要：不做任何 token->eventName 映射，传入什么 token 就打什么 token。
     */
    public static void trackEvent(Context context, String token, JSONObject params) {
        // A null context or empty token is dropped with no log.
        if (context == null || TextUtils.isEmpty(token)) return;
        if (!sInitialized) {
            init(context);
        }
        // Checked again because the lazy init above may have failed or skipped for lack of a
        // token.
        if (!sInitialized) return;
        try {
            AdjustEvent adjustEvent = new AdjustEvent(token);
            // Each value becomes a string callback parameter. {"level":3,"vip":true} sends "3" and
            // "true", and a nested object sends its JSON text. A JSON null is JSONObject.NULL
            // rather than Java null, so it passes the check and is sent as "null".
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = params.opt(key);
                    if (TextUtils.isEmpty(key) || value == null) continue;
                    adjustEvent.addCallbackParameter(key, String.valueOf(value));
                }
            }
            Adjust.trackEvent(adjustEvent);
        } catch (Throwable e) {
            LogManager.e(TAG, "trackEvent failed, token=" + token, e);
        }
    }

    private static String normalizeEnvironment(String raw) {
         return AdjustConfig.ENVIRONMENT_PRODUCTION;
    }

    /**
     * Returns trimmed meta-data text, or "" on any failure or absence. An Integer value is treated
     * as a string resource id. If that lookup throws, the number itself is returned as text, e.g.
     * 12345 becomes "12345".
     */
    private static String getMetaData(Context context, String key) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai == null || ai.metaData == null) return "";
            Object value = ai.metaData.get(key);
            if (value == null) return "";
            if (value instanceof Integer) {
                int resId = (Integer) value;
                if (resId != 0) {
                    try {
                        return context.getString(resId).trim();
                    } catch (Throwable ignored) {
                        // ignore and fallback to toString
                    }
                }
            }
            return String.valueOf(value).trim();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
