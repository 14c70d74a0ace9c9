/*
 * Handles a browser.open request. openBrowserExternal parses the JSON payload, checks the url and
 * the Activity, and then moves to the UI thread. There openOnUiThread tries a chain of Intents:
 * the target package's launch Intent and then a plain view Intent when a package is given,
 * otherwise a Chrome-pinned view Intent and then any handler. Each branch ends in exactly one
 * sendResult call, which reports ok/errorCode/message to JS as a browser.result event and echoes
 * requestId.
 */
package com.cocos.game;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 安卓侧浏览器桥接。
 *
 * <p>browser.open 先尝试唤起指定包名，失败则走系统/通用浏览器。
 */
public final class BrowserBridge {
    private static final String TAG = "BrowserBridge";
    private static final String CHROME_PACKAGE = "com.android.chrome";

    private BrowserBridge() {
    }

    /**
     * 处理 browser.open。
     * <ul>
     *   <li>requestId: 请求透传字段，原样回传给 JS。</li>
     *   <li>url: 目标网页 URL，缺失时发 browser.err.url_required。</li>
     *   <li>targetPackage: 可选包名；安装时优先拉起，未安装则走系统浏览器。</li>
     * </ul>
     */
    public static void openBrowserExternal(String payload) {
        JSONObject data;
        try {
            // A null payload becomes "{}", so it fails the url check as url_required rather than
            // payload_invalid. Malformed JSON reports with an empty requestId because none could
            // be read.
            data = new JSONObject(payload == null ? "{}" : payload);
        } catch (Throwable t) {
            sendResult("", false, BridgeContract.Browser.ERR_PAYLOAD_INVALID, t.getMessage());
            return;
        }

        final String requestId = data.optString(BridgeContract.JsonKey.REQUEST_ID, "");
        // Trimmed before the check, so a url of only spaces counts as missing.
        final String rawUrl = data.optString("url", "").trim();
        if (TextUtils.isEmpty(rawUrl)) {
            sendResult(requestId, false, BridgeContract.Browser.ERR_URL_REQUIRED, "url is required");
            return;
        }
        final String targetPackage = data.optString("targetPackage", "").trim();

        // A null Activity reports activity_unavailable and stops before any UI-thread work is
        // posted.
        final AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            sendResult(requestId, false, BridgeContract.Browser.ERR_ACTIVITY_UNAVAILABLE, "activity is unavailable");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // rawUrl is non-empty here, so normalizeUrl always returns a usable string with a
                // scheme.
                openOnUiThread(activity, requestId, normalizeUrl(rawUrl), targetPackage);
            }
        });
    }

    /**
     * When a target package is given, its launch Intent opens the app itself and ignores url. url
     * is used only if that launch fails.
     */
    private static void openOnUiThread(AppActivity activity, String requestId, String url, String targetPackage) {
        if (!TextUtils.isEmpty(targetPackage)) {
            // Returns null when the package is not installed or has no launchable entry, which
            // sends control straight to the ACTION_VIEW fallback.
            Intent targetIntent = activity.getPackageManager().getLaunchIntentForPackage(targetPackage);
            if (targetIntent != null) {
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(targetIntent);
                    sendResult(requestId, true, "", "");
                    return;
                } catch (Throwable ignored) {
                    // 拉起失败时回退走标准 ACTION_VIEW。
                }
            }
            // This fallback does not pin Chrome; any app that handles the URI may open it.
            try {
                Uri uri = Uri.parse(url);
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, uri);
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(fallbackIntent);
                sendResult(requestId, true, "", "");
            } catch (Throwable t) {
                sendResult(requestId, false, BridgeContract.Browser.ERR_OPEN_FAILED, t.getMessage());
            }
            // Without this return, control would reach the Chrome branch and send a second result
            // for the same request.
            return;
        }

        // Pinning the package asks Android to open the URL in Chrome specifically. Clearing it
        // afterwards lets the system choose a default browser.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(CHROME_PACKAGE);
            try {
                activity.startActivity(intent);
                sendResult(requestId, true, "", "");
                return;
            } catch (ActivityNotFoundException ignored) {
                // 如果没有安装 Chrome 包，就回退系统默认浏览器。
                intent.setPackage(null);
            }
            // The same Intent, flags included, is reused with the package cleared. If nothing
            // handles the URI this throws and is reported as open_failed.
            activity.startActivity(intent);
            sendResult(requestId, true, "", "");
        } catch (Throwable t) {
            sendResult(requestId, false, BridgeContract.Browser.ERR_OPEN_FAILED, t.getMessage());
        }
    }

    private static String normalizeUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        return "https://" + value;
    }

    private static void sendResult(
            String requestId,
            boolean ok,
            String errorCode,
            String message
    ) {
        try {
            JSONObject result = new JSONObject();
            result.put(BridgeContract.JsonKey.REQUEST_ID, requestId == null ? "" : requestId);
            // The same boolean is written under both "success" and "ok".
            result.put("success", ok);
            result.put(BridgeContract.JsonKey.OK, ok);
            result.put(BridgeContract.JsonKey.ERROR_CODE, errorCode == null ? "" : errorCode);
            result.put(BridgeContract.JsonKey.MESSAGE, message == null ? "" : message);
            CocosBridge.sendEvent(BridgeContract.Browser.EVENT_RESULT, result);
        } catch (Throwable t) {
            // If building or sending fails, the error is only logged and JS receives no result for
            // this request.
            LogManager.e(TAG, "sendResult failed", t);
        }
    }
}
