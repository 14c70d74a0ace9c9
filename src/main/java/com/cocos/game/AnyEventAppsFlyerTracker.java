/*
 * Mirrors the Adjust tracker for AppsFlyer. It starts the SDK at most once from a dev key in
 * manifest meta-data, then logs each event under the exact name given. The shared sInitialized
 * flag is set only after both init and start succeed. trackEvent retries init lazily. Parameters
 * are copied into a map with their JSON types kept. Send results are only logged.
 */
package com.cocos.game;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 把页面传入的 anyEventName 当作 eventName 直接上报到 AppsFlyer。
 *
 * 约定（在宿主 AndroidManifest 中配置）：
 * - com.cocos.analytics.appsflyer.dev_key : AppsFlyer devKey
 */
public final class AnyEventAppsFlyerTracker {
    private static final String TAG = "AnyEventAppsFlyer";

    private static final String META_AF_DEV_KEY = "com.cocos.analytics.appsflyer.dev_key";

    /**
     * Written only inside the synchronized init, and only after start returns. If init throws, the
     * flag stays false and the next call retries.
     */
    private static boolean sInitialized = false;

    private AnyEventAppsFlyerTracker() {}

    public static synchronized void init(Context context) {
        if (sInitialized || context == null) return;
        String devKey = getMetaData(context, META_AF_DEV_KEY);
        if (TextUtils.isEmpty(devKey)) {
            LogManager.w(TAG, "skip init: missing meta-data " + META_AF_DEV_KEY);
            return;
        }
        try {
            Context appContext = context.getApplicationContext();
            // No conversion listener is passed. start follows init on the same application
            // context, and the flag is set only when both return.
            AppsFlyerLib.getInstance().init(devKey, null, appContext);
            AppsFlyerLib.getInstance().start(appContext);
            sInitialized = true;
            LogManager.i(TAG, "init success");
        } catch (Throwable e) {
            LogManager.e(TAG, "init failed", e);
        }
    }

    /**
     * 将 eventName 当作 AppsFlyer eventName 直接上报。
     *
     * 重要：不做任何 token->eventName 映射，传入什么 eventName 就打什么 eventName。
     */
    public static void trackEvent(Context context, String eventName, JSONObject params) {
        // A null context or empty event name is ignored without logging.
        if (context == null || TextUtils.isEmpty(eventName)) return;
        if (!sInitialized) {
            init(context);
        }
        // The second check covers a lazy init that found no dev key or threw.
        if (!sInitialized) return;
        try {
            Map<String, Object> out = toMap(params);
            // logEvent reports its result asynchronously through this listener. The catch below
            // only sees synchronous exceptions, and both outcomes are logged at error level.
            AppsFlyerLib.getInstance().logEvent(context.getApplicationContext(), eventName, out, new AppsFlyerRequestListener(){

                @Override
                public void onSuccess() {
                    LogManager.e(TAG, "事件成功推送:" + eventName);
                }

                @Override
                public void onError(int code, String msg) {
                    LogManager.e(TAG, "事件推送失败:" + eventName);
                }
            });
        } catch (Throwable e) {
            LogManager.e(TAG, "trackEvent failed, event=" + eventName, e);
        }
    }

    /**
     * Never returns null: null params give an empty map. Values keep their JSON types (Integer,
     * Boolean, nested JSONObject), unlike the Adjust path, which turns them into strings. Empty
     * keys and Java-null values are skipped.
     */
    private static Map<String, Object> toMap(JSONObject params) {
        Map<String, Object> out = new HashMap<>();
        if (params == null) return out;
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = params.opt(key);
            if (TextUtils.isEmpty(key) || value == null) continue;
            out.put(key, value);
        }
        return out;
    }

    /**
     * Same lookup as the Adjust tracker: trimmed text, an Integer treated as a string resource id
     * with numeric text as fallback, and "" on absence or any failure.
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
