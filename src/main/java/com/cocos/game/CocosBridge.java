/*
 * Single exit point for native-to-JS messages. sendEvent wraps a payload in an envelope of module,
 * event, requestId, ts and data, and sendToJs turns that envelope into a script that calls
 * window.__nativeOnMessage on the game thread. sendError builds a bridge.error payload and goes
 * through the same path. The Activity lifecycle hooks currently forward only to the GeetestBridge
 * singleton.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android 原生到 Cocos JS 的统一事件出口。
 *
 * <p>约定：
 * 所有发往 JS 的内容都封装为统一封套，再由 {@code window.__nativeOnMessage} 接收。
 */
public final class CocosBridge {
    private static final String TAG = "CocosBridge";
    private static final String JS_CALLBACK = "window.__nativeOnMessage";

    private CocosBridge() {
    }

    /**
     * Activity 创建完成后绑定到各模块。
     */
    public static void onActivityCreate(Activity activity) {
        // Only GeetestBridge receives lifecycle callbacks here, so any other module that needs the
        // Activity must get it another way, as BrowserBridge does through
        // AppActivity.getInstance().
        GeetestBridge.getInstance().attachActivity(activity);
    }

    /**
     * Activity 销毁前释放各模块资源。
     */
    public static void onActivityDestroy() {
        GeetestBridge.getInstance().onDestroy();
    }

    /**
     * 旋转或语言切换等配置变化透传给模块。
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        GeetestBridge.getInstance().onConfigurationChanged(newConfig);
    }

    /**
     * 按统一协议发送事件到 JS。
     *
     * @param event 完整事件名，如 {@code geetest.verify.success}
     * @param data 业务数据，可为空
     */
    static void sendEvent(String event, JSONObject data) {
        JSONObject root = new JSONObject();
        try {
            // The trimmed name is used only for the module field and the log; the envelope's event
            // field stores the argument exactly as passed.
            String normalizedEvent = event == null ? "" : event.trim();
            int dot = normalizedEvent.indexOf(".");
            // Text before the first dot: "geetest.verify.success" gives "geetest". A name with no
            // dot, or one starting with a dot, gives "".
            String module = dot > 0 ? normalizedEvent.substring(0, dot) : "";
            // requestId is copied up from data into the envelope so JS can match responses without
            // reading the payload.
            String requestId = data == null ? "" : data.optString(BridgeContract.JsonKey.REQUEST_ID, "");
            root.put(BridgeContract.JsonKey.MODULE, module);
            root.put(BridgeContract.JsonKey.EVENT, event);
            root.put(BridgeContract.JsonKey.REQUEST_ID, requestId);
            root.put(BridgeContract.JsonKey.TS, System.currentTimeMillis());
            // A null payload becomes an empty object, so data is always a JSON object on the JS
            // side.
            root.put(BridgeContract.JsonKey.DATA, data == null ? new JSONObject() : data);
            LogManager.d(TAG, "sendEvent json built, event=" + normalizedEvent + ", requestId=" + requestId);
        } catch (JSONException e) {
            LogManager.e(TAG, "sendEvent JSON build failed", e);
        }
        // Runs even after a JSONException, so JS may receive an envelope with only the fields
        // written before the failure.
        sendToJs(root.toString());
    }

    /**
     * 发送原生统一错误事件 {@code bridge.error}。
     */
    static void sendError(String errorCode, String message, String requestId) {
        JSONObject data = new JSONObject();
        try {
            data.put(BridgeContract.JsonKey.OK, false);
            data.put(BridgeContract.JsonKey.ERROR_CODE, errorCode);
            data.put(BridgeContract.JsonKey.MESSAGE, message == null ? "" : message);
            // An empty requestId is omitted, and sendEvent then writes "" into the envelope's
            // requestId.
            if (!TextUtils.isEmpty(requestId)) {
                data.put(BridgeContract.JsonKey.REQUEST_ID, requestId);
            }
        } catch (JSONException e) {
            LogManager.e(TAG, "sendError JSON build failed", e);
        }
        sendEvent(BridgeContract.Bridge.EVENT_ERROR, data);
    }

    /**
     * 按指定全局函数名回调 JS。
     *
     * @param fname 回调函数名
     * @param json 传给 JS 的 JSON 字符串
     */
    public static void sendToJsForFunctionName(final String fname, final String json) {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // fname is inserted into the script as code, while json is quoted into a
                    // string literal, so the JS function receives a string it must parse.
                    String script = "if (" + fname + ") {" + fname + "(" + JSONObject.quote(json) + ");}";
                    CocosJavascriptJavaBridge.evalString(script);
                } catch (Throwable t) {
                    LogManager.e(TAG, "sendToJsForFunctionName failed", t);
                }
            }
        });
    }

    /**
     * 发送到 {@code window.__nativeOnMessage}。
     *
     * <p>使用 {@code JSONObject.quote} 做安全转义，避免手拼字符串导致解析失败。
     */
    private static void sendToJs(final String json) {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Quoting turns {"a":1} into the literal "{\"a\":1}", so the callback receives
                    // a JSON string rather than an object. The if-guard skips the call when the
                    // callback is not set to a truthy value.
                    String script = "if (" + JS_CALLBACK + ") {" + JS_CALLBACK + "(" + JSONObject.quote(json) + ");}";
                    CocosJavascriptJavaBridge.evalString(script);
                } catch (Throwable t) {
                    LogManager.e(TAG, "sendToJs failed", t);
                }
            }
        });
    }

    /**
     * 统一投递到游戏线程执行。
     */
    private static void runOnGameThread(Runnable task) {
        try {
            // If posting to the game thread throws, the catch runs the task synchronously on the
            // caller's thread instead.
            CocosHelper.runOnGameThread(task);
        } catch (Throwable ignored) {
            // 投递失败时降级直接执行。
            task.run();
        }
    }
}
