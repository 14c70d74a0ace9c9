/*
 * Parses a JSON event payload coming from the page and routes it to exactly one tracker, the
 * Adjust one or the AppsFlyer one. init warms up both trackers, while lifecycle events are
 * forwarded only to Adjust, the one that needs them. Events need the AppActivity singleton as
 * context and are dropped when it is absent.
 */
package com.cocos.game;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 统计桥接：解析统一格式的 JSON 埋点数据，并原样转发给
 * AppsFlyer / Adjust 对应的 Tracker（不做 token/event 映射）。
 *
 * SDK 的初始化交由各自的 Tracker 去处理。
 */
public final class AnyEventBridge {
    private static final String TAG = "AnyEventBridge";

    private static final String TYPE_APPSFLYER = "appsflyer";
    private static final String TYPE_ADJUST = "adjust";

    private AnyEventBridge() {}

    /**
     * 初始化 AppsFlyer 与 Adjust 两个 Tracker。
     */
    public static void init(AppActivity activity) {
        // With a null activity neither SDK starts here; both can still start lazily on their first
        // trackEvent.
        if (activity == null) return;
        AnyEventAppsFlyerTracker.init(activity);
        AnyEventAdjustTracker.init(activity);
    }

    /**
     * 生命周期回调：转发到 AnyEventAdjustTracker.onResume。
     */
    public static void onResume() {
        AnyEventAdjustTracker.onResume();
    }

    /**
     * 生命周期回调：转发到 AnyEventAdjustTracker.onPause。
     */
    public static void onPause() {
        AnyEventAdjustTracker.onPause();
    }

    /**
     * payload 为 JSON 字符串，结构：
     * {
     *   type: "appsflyer" | "adjust",
     *   eventName: "...",
     *   params: { ... }
     * }
     *
     * type 不是 "adjust" 时按 appsflyer 处理；eventName 为空时不上报。
     */
    public static void trackWebEventToAF(String dataJson) {
        JSONObject root;
        try {
            // A null payload parses as "{}", so it falls through to the empty eventName warning.
            // Malformed JSON is logged and dropped.
            root = new JSONObject(dataJson == null ? "{}" : dataJson);
        } catch (Throwable e) {
            LogManager.e(TAG, "invalid payload", e);
            return;
        }

        String eventName = root.optString("eventName", "").trim();
        String type = TYPE_APPSFLYER;
        // Trimmed and lower-cased, so " ADJUST " selects Adjust. Any other value, including an
        // unknown name or a missing type, selects AppsFlyer.
        String rawType = root.optString("type", TYPE_APPSFLYER).trim().toLowerCase();
        if (TYPE_ADJUST.equals(rawType)) {
            type = rawType;
        }
        if (TextUtils.isEmpty(eventName)) {
            LogManager.w(TAG, "any_event.err.event_name_required");
            return;
        }

        // A missing params field, or one that is not an object (such as an array), becomes an
        // empty object.
        JSONObject params = root.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }

        // Trackers need a Context, and this uses the current AppActivity. When it is null the
        // event is dropped.
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            LogManager.w(TAG, "skip track: activity unavailable");
            return;
        }

        if (TYPE_ADJUST.equals(type)) {
            AnyEventAdjustTracker.trackEvent(activity, eventName, params);
        } else {
            AnyEventAppsFlyerTracker.trackEvent(activity, eventName, params);
        }
        // This is logged after dispatch even if the tracker dropped the event, since neither
        // trackEvent reports success back.
        LogManager.i(TAG, "trackWebEventToAF type=" + type + ", event=" + eventName + ", params=" + params);
    }
}
