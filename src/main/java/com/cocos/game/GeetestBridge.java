/*
 * Connects JSON string messages from the game script to a captcha SDK client, and reports results
 * back through CocosBridge events and errors, each tagged with the caller's requestId. The static
 * entry points parse the message and hand off to a single shared instance. That instance holds a
 * weak Activity reference and the live client, and runs SDK calls on the UI thread. Calls must
 * come in order: attachActivity first, then init, then verify. destroy or onDestroy releases the
 * client, and onDestroy also drops the Activity, so it must be attached again before later use.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.geetest.captcha.GTCaptcha4Client;
import com.geetest.captcha.GTCaptcha4Config;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeetestBridge {
    private static final String TAG = "GeetestBridge";
    /**
     * Created eagerly when the class loads, so every static entry point and every host caller
     * works on this same instance and its state.
     */
    private static final GeetestBridge INSTANCE = new GeetestBridge();

    /**
     * Weak, so the bridge does not keep the Activity alive; getActivity yields null once it is
     * collected or after onDestroy, and init and verify then report geetest.activity.unavailable.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Null means not initialized: verify refuses to run while it is null, and init and destroy set
     * it back to null before or after releasing it.
     */
    private GTCaptcha4Client gtCaptcha4Client;

    private String captchaId = "";
    private boolean debug = false;
    private String language = "zh";
    private int timeoutMs = 10000;
    /**
     * These field defaults hold only until the first accepted init, which overwrites all five.
     */
    private boolean canceledOnTouchOutside = false;

    private GeetestBridge() {
    }

    public static GeetestBridge getInstance() {
        return INSTANCE;
    }

    // Static shell only. Real work is delegated to the instance.

    /**
     * 静态导出：初始化 SDK。真正逻辑在 {@link #init(JSONObject)}。
     */
    public static void init(String messageJson) {
        Log.i(TAG, "static init entry, payload=" + messageJson);
        // A null or empty message gets a null requestId in the error, since no requestId could be
        // read.
        if (TextUtils.isEmpty(messageJson)) {
            CocosBridge.sendError("geetest.bridge.invalid_payload", "messageJson is empty", null);
            return;
        }
        try {
            JSONObject payload = new JSONObject(messageJson);
            GeetestBridge.getInstance().init(payload);
        } catch (Throwable throwable) {
            Log.e(TAG, "static init parse failed", throwable);
            CocosBridge.sendError("geetest.bridge.payload.parse.failed", throwable.getMessage(), null);
        }
    }

    /**
     * 静态导出：触发验证。真正逻辑在 {@link #verifyInternal(String)}。
     */
    public static void verify(String messageJson) {
        Log.i(TAG, "static verify entry, payload=" + messageJson);
        if (TextUtils.isEmpty(messageJson)) {
            CocosBridge.sendError("geetest.bridge.invalid_payload", "messageJson is empty", null);
            return;
        }
        try {
            JSONObject payload = new JSONObject(messageJson);
            // A missing requestId becomes an empty string rather than failing the call.
            GeetestBridge.getInstance().verifyInternal(payload.optString("requestId", ""));
        } catch (Throwable throwable) {
            Log.e(TAG, "static verify parse failed", throwable);
            CocosBridge.sendError("geetest.bridge.payload.parse.failed", throwable.getMessage(), null);
        }
    }

    /**
     * 静态导出：释放 SDK。真正逻辑在 {@link #destroy()}。
     */
    public static void destroy(String messageJson) {
        Log.i(TAG, "static destroy entry, payload=" + messageJson);
        String requestId = "";
        // An empty message is allowed here, unlike init and verify; destroy then goes ahead with
        // an empty requestId.
        if (!TextUtils.isEmpty(messageJson)) {
            try {
                JSONObject payload = new JSONObject(messageJson);
                requestId = payload.optString("requestId", "");
            } catch (Throwable throwable) {
                Log.e(TAG, "static destroy parse failed", throwable);
                CocosBridge.sendError("geetest.bridge.payload.parse.failed", throwable.getMessage(), null);
                return;
            }
        }
        // With an Activity attached, this only posts the release to the UI thread, so the success
        // event below can be sent before the client is actually destroyed.
        GeetestBridge.getInstance().destroy();
        try {
            JSONObject success = new JSONObject();
            success.put("ok", true);
            success.put("requestId", requestId);
            CocosBridge.sendEvent("geetest.destroy.success", success);
        } catch (Throwable throwable) {
            Log.w(TAG, "send destroy success event failed", throwable);
        }
    }

    // Activity lifecycle

    /**
     * 关联当前 Activity，其它方法依赖它在 UI 线程上执行。
     */
    public void attachActivity(Activity activity) {
        Log.i(TAG, "attachActivity called, activity=" + (activity == null ? "null" : activity.getClass().getSimpleName()));
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * 初始化极验 SDK（实例方法，处理真正逻辑）。
     */
    public void init(JSONObject payload) {
        String requestId = payload == null ? "" : payload.optString("requestId", "");
        Log.i(TAG, "instance init start, requestId=" + requestId + ", payload=" + payload);
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "instance init failed: activity unavailable, requestId=" + requestId);
            CocosBridge.sendError("geetest.activity.unavailable", "activity is unavailable", requestId);
            return;
        }

        // Trimmed before the check, so a whitespace-only value such as "  " counts as missing, and
        // the stored id has no surrounding spaces.
        String captchaId = payload == null ? "" : payload.optString("captchaId", "").trim();
        if (TextUtils.isEmpty(captchaId)) {
            Log.e(TAG, "instance init failed: captchaId missing, requestId=" + requestId);
            CocosBridge.sendError("geetest.captcha_id.required", "captchaId is required", requestId);
            return;
        }

        this.captchaId = captchaId;
        // Debug mode is always off; the payload cannot enable it.
        this.debug = false;
        this.language = payload == null ? "zh" : payload.optString("language", "zh");
        // Clamped to at least 1000 ms: 500 becomes 1000, 15000 stays 15000, and a missing or
        // non-numeric value falls back to 10000.
        this.timeoutMs = payload == null ? 10000 : Math.max(1000, payload.optInt("timeoutMs", 10000));
        // When the key is absent this yields true, unlike the field's initial false.
        this.canceledOnTouchOutside = payload == null || payload.optBoolean("canceledOnTouchOutside", true);

        // The runnable reads debug, language, timeoutMs and canceledOnTouchOutside from the fields
        // at the moment it runs, not from local copies.
        runOnUiThreadSafely(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    // Any earlier client is released first, so calling init again replaces it.
                    // Release errors are ignored, and the field is cleared so a failure below
                    // cannot leave a stale client behind.
                    if (gtCaptcha4Client != null) {
                        try {
                            gtCaptcha4Client.destroy();
                        } catch (Throwable ignored) {
                        }
                        gtCaptcha4Client = null;
                    }

                    Map<String, Object> configMap = new HashMap<>();
                    // Passed to the SDK as extra parameters through setParams.
                    configMap.put("hideSuccess", true);

                    GTCaptcha4Config config = new GTCaptcha4Config.Builder()
                        .setParams(configMap)
                        .setDebug(debug)
                        .setLanguage(language)
                        .setTimeOut(timeoutMs)
                        .setCanceledOnTouchOutside(canceledOnTouchOutside)
                        .build();

                    Log.i(TAG, "sdk init, captchaId=" + GeetestBridge.this.captchaId
                        + ", language=" + language
                        + ", timeoutMs=" + timeoutMs
                        + ", debug=" + debug);

                    gtCaptcha4Client = GTCaptcha4Client.getClient(activity).init(GeetestBridge.this.captchaId, config);

                    JSONObject success = new JSONObject();
                    success.put("ok", true);
                    success.put("requestId", requestId);
                    success.put("captchaId", GeetestBridge.this.captchaId);
                    success.put("sdkVersion", GTCaptcha4Client.getVersion());
                    Log.i(TAG, "instance init success, requestId=" + requestId + ", sdkVersion=" + GTCaptcha4Client.getVersion());
                    CocosBridge.sendEvent("geetest.init.success", success);
                } catch (Throwable throwable) {
                    Log.e(TAG, "init failed", throwable);
                    CocosBridge.sendError("geetest.init.failed", throwable.getMessage(), requestId);
                }
            }
        }, requestId, "init");
    }

    /**
     * 触发验证（实例方法）。
     */
    private void verifyInternal(String requestId) {
        Log.i(TAG, "verify start, requestId=" + requestId);
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "verify failed: activity unavailable, requestId=" + requestId);
            CocosBridge.sendError("geetest.activity.unavailable", "activity is unavailable", requestId);
            return;
        }
        // Both checks run on the calling thread before anything is posted, so these errors return
        // at once without touching the UI thread.
        if (gtCaptcha4Client == null) {
            Log.e(TAG, "verify failed: sdk not initialized, requestId=" + requestId);
            CocosBridge.sendError("geetest.not_initialized", "call geetest.init before verify", requestId);
            return;
        }

        runOnUiThreadSafely(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    gtCaptcha4Client
                        .addOnSuccessListener(new GTCaptcha4Client.OnSuccessListener() {
                            @Override
                            public void onSuccess(boolean status, String response) {
                                Log.i(TAG, "verify onSuccess, requestId=" + requestId + ", status=" + status);
                                JSONObject payload = new JSONObject();
                                try {
                                    payload.put("requestId", requestId);
                                    payload.put("status", status);
                                    payload.put("response", response == null ? "" : response);
                                } catch (JSONException ignored) {
                                }
                                // A completed check is split by status: true sends
                                // geetest.verify.success, false sends geetest.verify.failed. A
                                // null response is sent as an empty string.
                                if (status) {
                                    CocosBridge.sendEvent("geetest.verify.success", payload);
                                } else {
                                    CocosBridge.sendEvent("geetest.verify.failed", payload);
                                }
                            }
                        })
                        .addOnFailureListener(new GTCaptcha4Client.OnFailureListener() {
                            @Override
                            public void onFailure(String error) {
                                Log.e(TAG, "verify onFailure, requestId=" + requestId + ", error=" + error);
                                JSONObject payload = new JSONObject();
                                try {
                                    payload.put("requestId", requestId);
                                    payload.put("error", error == null ? "" : error);
                                } catch (JSONException ignored) {
                                }
                                // SDK failures use a separate event name, geetest.verify.error, so
                                // the script can tell errors apart from a completed check that did
                                // not pass.
                                CocosBridge.sendEvent("geetest.verify.error", payload);
                            }
                        })
                        .verifyWithCaptcha();
                } catch (Throwable throwable) {
                    Log.e(TAG, "verify failed", throwable);
                    CocosBridge.sendError("geetest.verify.invoke_failed", throwable.getMessage(), requestId);
                }
            }
        }, requestId, "verify");
    }

    /**
     * Activity#onConfigurationChanged 透传给极验 SDK。
     */
    public void onConfigurationChanged(Configuration configuration) {
        Log.i(TAG, "onConfigurationChanged");
        try {
            // Skipped quietly when there is no client. A failure is only logged, never reported to
            // the script.
            if (gtCaptcha4Client != null) {
                gtCaptcha4Client.configurationChanged(configuration);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "onConfigurationChanged failed", throwable);
        }
    }

    /**
     * 释放极验资源（实例方法）。
     */
    public void destroy() {
        Log.i(TAG, "destroy called");
        Activity activity = getActivity();
        // With no Activity, the client is released right away on the calling thread. In both
        // branches, finally clears the field even when release throws.
        if (activity == null) {
            try {
                if (gtCaptcha4Client != null) {
                    gtCaptcha4Client.destroy();
                }
            } catch (Throwable throwable) {
                Log.w(TAG, "destroy failed", throwable);
            } finally {
                gtCaptcha4Client = null;
            }
            return;
        }

        runOnUiThreadSafely(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    if (gtCaptcha4Client != null) {
                        gtCaptcha4Client.destroy();
                    }
                } catch (Throwable throwable) {
                    Log.w(TAG, "destroy failed", throwable);
                } finally {
                    gtCaptcha4Client = null;
                }
            }
        }, "", "destroy");
    }

    /**
     * 最终清理：释放资源并清除 Activity 引用。
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy called");
        // destroy runs while the Activity reference is still set, so the release can be posted to
        // the UI thread; clearing the reference afterwards makes init and verify fail until
        // attachActivity is called again.
        destroy();
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
    }

    private Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * Activity.runOnUiThread runs the task at once on the UI thread, or posts it there otherwise.
     * Every stage reports a posting failure as geetest.verify.invoke_failed; the stage name
     * appears only in the log.
     */
    private void runOnUiThreadSafely(Activity activity, Runnable runnable, String requestId, String stage) {
        if (activity == null) {
            CocosBridge.sendError("geetest.activity.unavailable", "activity is unavailable", requestId);
            return;
        }
        try {
            activity.runOnUiThread(runnable);
        } catch (Throwable throwable) {
            Log.e(TAG, "runOnUiThread failed, stage=" + stage + ", requestId=" + requestId, throwable);
            CocosBridge.sendError("geetest.verify.invoke_failed", throwable.getMessage(), requestId);
        }
    }
}
