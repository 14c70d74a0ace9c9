/*
 * The game's main activity: it hosts the Cocos game view and exposes static entry points, most of
 * which take a JSON string and hand it to a helper or bridge class. The static methods reach the
 * live activity through sInstance, which onCreate sets and onDestroy clears. Lifecycle, permission
 * and activity-result callbacks are fanned out to SDKWrapper, CocosBridge, RadarBridge,
 * NativeBridge and the login helpers, in a fixed order per callback. The activity also keeps every
 * WebView in its window on a black background with a page-script bridge installed, and pre-warms
 * one hidden WebView. Login failures from any path go through sendLoginErrorResult, which reports
 * them as an event, a named callback and an alert.
 */
package com.cocos.game;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.GlobalObject;
import com.cocos.service.SDKWrapper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Single-activity host; most public statics are static so they can be called without holding a
 * reference, and they look up the activity through getInstance when they need one.
 */
public class AppActivity extends CocosActivity {
    private static final String TAG = "AppActivity";
    /**
     * Error codes placed in the errorCode field of the firebase.login.result payload built by
     * sendLoginErrorResult.
     */
    private static final String ERR_ACTIVITY_UNAVAILABLE = "firebase.err.activity_unavailable";
    private static final String ERR_UNSUPPORTED_LOGIN_TYPE = "firebase.err.unsupported_login_type";
    private static final String ERR_LOGIN_PAYLOAD_INVALID = "firebase.err.login_payload_invalid";
    /**
     * Callback name used whenever the payload gives none, or gives one that fails
     * sanitizeCallbackName, and for errors raised before the payload could be read.
     */
    private static final String DEFAULT_FIREBASE_CALLBACK = "__onFirebaseThirdPartyIdToken";
    private static final String EVENT_SUB_GAME_CLOSE = "subgame.close";
    /**
     * Name of the object that addJavascriptInterface exposes as a global in each WebView's page
     * scripts.
     */
    private static final String SUB_GAME_JS_BRIDGE_NAME = "Android";
    /**
     * Request codes compared in onRequestPermissionsResult to route album and notification
     * permission results.
     */
    private static final int REQUEST_ALBUM = 1001;
    private static final int REQ_POST_NOTIFICATIONS = 3891;
    /**
     * Set at the end of onCreate and cleared in onDestroy only when this activity is the task
     * root; while it is null, static methods that need the activity return early or report
     * ERR_ACTIVITY_UNAVAILABLE.
     */
    private static AppActivity sInstance = null;
    public static AppActivity getInstance(){
        return sInstance;
    }

    /**
     * Uses GlobalObject's context rather than sInstance, and returns true if either the fine or
     * the coarse location permission is granted.
     */
    public static boolean checkLocationPermission(){
        int fineLocationResult = ContextCompat.checkSelfPermission(GlobalObject.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationResult = ContextCompat.checkSelfPermission(GlobalObject.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineLocationResult == PackageManager.PERMISSION_GRANTED || coarseLocationResult == PackageManager.PERMISSION_GRANTED;
    }

    public static void initGeetest4(String configJson){
        GeetestBridge.init(configJson);
    }

    /**
     * Fallback order: the advertising ID, then Settings.Secure.ANDROID_ID, then an empty string.
     * It never throws, because every failure, including a null activity, ends in "".
     */
    public static String getNativeDeviceId() {
        try {
            AppActivity activity = getInstance();
            if (activity == null) {
                return "";
            }

            String googleAdId = getGoogleAdvertisingId(activity);
            // An advertising ID made only of whitespace counts as missing, so the ANDROID_ID path
            // is tried instead.
            if (googleAdId != null && !googleAdId.trim().isEmpty()) {
                return googleAdId.trim();
            }

            String androidId = Settings.Secure.getString(
                    activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return androidId == null ? "" : androidId.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Same value as getNativeDeviceId.
     */
    public static String getLoginDeviceId() {
        return getNativeDeviceId();
    }

    /**
     * Wraps the config into {"type":"google","firebaseConfig":{...}} and passes it to
     * loginToAndroid; a null config becomes {}. Malformed config JSON throws here and is reported
     * with the default callback and an empty requestId. The return value is always "".
     */
    public static String loginByGoogle(String firebaseConfigJson) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "google");
            payload.put(
                "firebaseConfig",
                new JSONObject(firebaseConfigJson == null ? "{}" : firebaseConfigJson)
            );
            return loginToAndroid(payload.toString());
        } catch (Throwable e) {
            Log.e(TAG, "loginByGoogle parse error", e);
            sendLoginErrorResult(
                DEFAULT_FIREBASE_CALLBACK,
                "",
                "google",
                ERR_LOGIN_PAYLOAD_INVALID,
                e.getMessage()
            );
            return "";
        }
    }

    /**
     * Returns "" on every path, so callers get the outcome only through the helpers or through
     * sendLoginErrorResult. Example payload:
     * {"type":"Facebook","requestId":"r1","callbackName":"onLogin"} leads to
     * FacebookLoginHelper.signIn("onLogin","r1","facebook").
     */
    public static String loginToAndroid(String payloadJson) {
        Log.d(TAG, "loginToAndroid payload=" + payloadJson);
        String safePayloadJson = payloadJson == null ? "{}" : payloadJson;
        try {
            JSONObject payload = new JSONObject(safePayloadJson);
            // Type defaults to "google" and is trimmed and lowercased, so " Facebook " matches
            // "facebook".
            String type = payload.optString("type", "google").trim().toLowerCase();
            String requestId = payload.optString("requestId", "");
            String callbackName = sanitizeCallbackName(
                payload.optString("callbackName", DEFAULT_FIREBASE_CALLBACK)
            );
            // Config may be nested under firebaseConfig or placed flat in the payload. webClientId
            // is read from the nested object first and then from the top level, defaulting to "".
            JSONObject firebaseConfig = payload.optJSONObject("firebaseConfig");
            if (firebaseConfig == null) {
                firebaseConfig = payload;
            }
            String webClientId = firebaseConfig.optString(
                "webClientId",
                payload.optString("webClientId", "")
            );

            AppActivity activity = getInstance();
            if (activity == null) {
                // An empty type is reported as "google" here; the later error paths report the
                // type exactly as parsed.
                sendLoginErrorResult(
                    callbackName,
                    requestId,
                    TextUtils.isEmpty(type) ? "google" : type,
                    ERR_ACTIVITY_UNAVAILABLE,
                    "activity is unavailable"
                );
                return "";
            }

            // Only Exceptions thrown while calling a helper are caught here and reported with the
            // parsed type; Errors fall through to the outer catch.
            try {
                if ("google".equals(type)) {
                    GoogleLoginHelper.getInstance(activity).signIn(callbackName, requestId, "google");
                    return "";
                }
                if ("facebook".equals(type)) {
                    FacebookLoginHelper.getInstance(activity).signIn(callbackName, requestId, "facebook");
                    return "";
                }
            } catch (Exception e) {
                LogManager.e(TAG, "loginToAndroid invoke helper failed, type=" + type, e);
                sendLoginErrorResult(
                    callbackName,
                    requestId,
                    type,
                    ERR_LOGIN_PAYLOAD_INVALID,
                    e.getMessage()
                );
                return "";
            }

            // Reached for any type other than google or facebook, for example "apple", which
            // yields ERR_UNSUPPORTED_LOGIN_TYPE.
            sendLoginErrorResult(
                callbackName,
                requestId,
                type,
                ERR_UNSUPPORTED_LOGIN_TYPE,
                "unsupported login type: " + type
            );
            return "";
        } catch (Throwable e) {
            Log.e(TAG, "loginToAndroid error", e);
            sendLoginErrorResult(
                DEFAULT_FIREBASE_CALLBACK,
                "",
                "google",
                ERR_LOGIN_PAYLOAD_INVALID,
                e.getMessage()
            );
            return "";
        }
    }

    /**
     * Thin pass-throughs that hand the raw JSON on unchanged to the bridge classes.
     */
    public static void shareToAndroid(String payloadJson) {
        ShareBridge.shareToAndroid(payloadJson);
    }

    public static void trackWebEventToAF(String dataJson) {
        AnyEventBridge.trackWebEventToAF(dataJson);
    }

    public static void saveImageToGallery(String imageArgsJson) {
        SaveImageBridge.saveImageToGallery(imageArgsJson);
    }

    public static void openBrowserExternal(String payloadJson) {
        BrowserBridge.openBrowserExternal(payloadJson);
    }

    /**
     * The payload is not read. The guard touches views and the ViewTreeObserver, so it is posted
     * to the UI thread.
     */
    public static void ensureNativeWebViewBlackBackground(String payloadJson) {
        AppActivity activity = getInstance();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(activity::installNativeWebViewBlackBackgroundGuard);
    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo is a blocking call; a null info, a null ID or any
     * thrown failure all give "", which sends getNativeDeviceId on to ANDROID_ID.
     */
    private static String getGoogleAdvertisingId(AppActivity activity) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
            if (adInfo == null) {
                return "";
            }
            String id = adInfo.getId();
            return id == null ? "" : id.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Request code matched in onActivityResult to route results to handleNativeInputResult.
     */
    private static final int REQ_NATIVE_INPUT = 20041;
    /**
     * View tag key that marks a WebView whose SubGameJavascriptBridge is already installed.
     */
    private static final int TAG_SUB_GAME_JS_BRIDGE = R.id.cocos_subgame_js_bridge_tag;
    /**
     * Fallback requestId for a native-input result whose intent carries none; it is cleared after
     * every such result.
     */
    private static String sPendingNativeInputRequestId = "";
    /**
     * Kept so the layout listener is added only once and can be removed in onDestroy.
     */
    private ViewTreeObserver.OnGlobalLayoutListener nativeWebViewBackgroundListener = null;
    /**
     * Hidden WebView created by preWarmNativeWebView and held so releaseWarmUpWebView can detach
     * and destroy it.
     */
    private WebView warmUpWebView = null;
        /**
         * Order matters: status bar and orientation first, then NativeBridge and MediaUtil, then
         * the key-hash log. Only after that is sInstance set, followed by the WebView guard,
         * warm-up, push setup and the remaining bridges and SDKWrapper.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            showStatusBar();
            // Before API 30, if anything later sets SYSTEM_UI_FLAG_FULLSCREEN, this listener shows
            // the status bar again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                        showStatusBar();
                    }
                });
            }

            // Reapplies the status bar 500 ms later, which covers flags applied after onCreate
            // returns.
            getWindow().getDecorView().postDelayed(() -> {
                showStatusBar();
            }, 500);

            // 设置竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            NativeBridge.init(this);
            MediaUtil.init(this);
            // For each signing certificate it computes a SHA digest, encodes it as Base64 and logs
            // it under the tag "KEYHASH:". Base64.DEFAULT appends a newline to the logged text. A
            // missing package is only logged, while a missing algorithm aborts onCreate with a
            // RuntimeException.
            try {
                PackageInfo info = getPackageManager().getPackageInfo(
                        getPackageName(),
                        PackageManager.GET_SIGNATURES
                );

                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    String keyHash = Base64.encodeToString(
                            md.digest(),
                            Base64.DEFAULT
                    );

                    Log.e("KEYHASH:", keyHash);
                }
            } catch (PackageManager.NameNotFoundException e) {
                LogManager.e(TAG, "print key hash failed: package not found",e);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
            sInstance = this;
            installNativeWebViewBlackBackgroundGuard();
            preWarmNativeWebView();
            AnyEventBridge.init(this);
            initFirebasePush();
            CocosBridge.onActivityCreate(this);
            RadarBridge.attachActivity(this);
            SDKWrapper.shared().init(this);
        }
    /**
     * From API 30 it shows the status bar and hides the navigation bar through the insets
     * controller. Earlier versions reset the UI flags to 0 and then set LAYOUT_STABLE |
     * LAYOUT_FULLSCREEN so content draws under the bar. The bar is then made transparent, and any
     * failure is only logged.
     */
    private void showStatusBar() {
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().getInsetsController().show(WindowInsets.Type.statusBars());
                getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
                getWindow().getInsetsController().hide(WindowInsets.Type.navigationBars());
            } else {
                View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(0);
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } catch (Throwable e) {
            Log.w(TAG, "showStatusBar failed", e);
        }
    }

    /**
     * The notification channel is ensured before the permission request. The FCM token arrives
     * asynchronously and is forwarded only when the fetch succeeds and the token is non-empty.
     */
    private void initFirebasePush() {
        FirebasePushService.ensureNotificationChannel(this);
        requestNotificationPermissionIfNeeded();

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "FCM token fetch failed", task.getException());
                return;
            }
            String token = task.getResult();
            if (TextUtils.isEmpty(token)) {
                return;
            }
            FirebasePushService.dispatchPushTokenEvent(token);
        });
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; the answer comes back in
     * onRequestPermissionsResult under REQ_POST_NOTIFICATIONS.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (EasyPermissions.hasPermissions(this, Manifest.permission.POST_NOTIFICATIONS)) {
            return;
        }
        EasyPermissions.requestPermissions(
                this,
                "Notification permission is required to receive push notifications.",
                REQ_POST_NOTIFICATIONS,
                Manifest.permission.POST_NOTIFICATIONS
        );
    }

    /**
     * RadarBridge sees every result. The album code is handled and then still falls through to the
     * later checks, the save-image code returns early, and the notification code is reported as an
     * event.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RadarBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ALBUM) {
            // Only the first grant result decides; an empty array counts as denied and shows the
            // toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // 获取到读取权限
                NativeBridge.openAlbum();
            } else {
                Toast.makeText(this, "请授予相册读取权限", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == SaveImageBridge.REQ_WRITE_EXTERNAL_STORAGE) {
            SaveImageBridge.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            return;
        }
        if (requestCode == REQ_POST_NOTIFICATIONS) {
            try {
                JSONObject data = new JSONObject();
                data.put("requestId", "");
                // Null or empty results count as not granted, so the event always carries a
                // boolean; requestId is always "" because the request was not tied to a script
                // call.
                boolean granted = grantResults != null
                        && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                data.put("granted", granted);
                CocosBridge.sendEvent("firebase.push.permission", data);
            } catch (JSONException e) {
                Log.e(TAG, "build push permission payload failed", e);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or another app, re-applies the status-bar
        // settings.
        if (hasFocus) {
            showStatusBar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showStatusBar();
        // Runs again on every resume. Once the listener exists it is not added twice, but the tree
        // is rescanned so WebViews added while paused get the black background and bridge.
        installNativeWebViewBlackBackgroundGuard();
        AnyEventBridge.onResume();
        SDKWrapper.shared().onResume();
    }

    @Override
    protected void onPause() {
        // AnyEventBridge is notified before super.onPause, and SDKWrapper after it.
        AnyEventBridge.onPause();
        super.onPause();
        SDKWrapper.shared().onPause();
    }

    @Override
    protected void onDestroy() {
        // View cleanup runs before super.onDestroy, while the window and decor view still exist.
        CocosBridge.onActivityDestroy();
        RadarBridge.onDestroy();
        removeNativeWebViewBlackBackgroundGuard();
        releaseWarmUpWebView();
        super.onDestroy();
        // When this activity is not the task root it returns here, so sInstance keeps its value
        // and SDKWrapper.onDestroy is not called.
        if (!isTaskRoot()) {
            return;
        }
        sInstance = null;
        SDKWrapper.shared().onDestroy();
    }

    /**
     * NativeBridge sees every result, and MediaUtil its picker and camera results. Native-input
     * results stop here, and Facebook consumes its own when the helper returns true. Only the rest
     * reach SDKWrapper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NativeBridge.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_NATIVE_INPUT) {
            handleNativeInputResult(resultCode, data);
            return;
        }
        // Media failures are only logged; the result then still goes on to the Facebook check and,
        // if not consumed, to SDKWrapper.
        if (requestCode == MediaUtil.REQUEST_IMAGE || requestCode == MediaUtil.REQUEST_CAMERA) {
            try {
                MediaUtil.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                LogManager.e(TAG, "media result failed", e);
            }
        }
        if (FacebookLoginHelper.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.shared().onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.shared().onStop();
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        CocosBridge.onConfigurationChanged(newConfig);
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.shared().onStart();
        super.onStart();
    }

    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }

    /**
     * The requestId comes from the intent's extra, or from the pending ID when the extra is
     * missing or empty. A result of RESULT_OK sends native_input.result with confirmed true and
     * the text; anything else sends native_input.cancel. Example: RESULT_OK with no extras and
     * pending "n7" gives {"requestId":"n7","confirmed":true,"text":"null"}.
     */
    private void handleNativeInputResult(int resultCode, Intent data) {
        String requestId = data != null ? data.getStringExtra("requestId") : "";
        if (TextUtils.isEmpty(requestId)) {
            requestId = sPendingNativeInputRequestId;
        }

        // Cleared before the payload is built, so a later result cannot reuse this ID even if
        // sending fails.
        sPendingNativeInputRequestId = "";

        try {
            JSONObject payload = new JSONObject();
            payload.put("requestId", requestId == null ? "" : requestId);
            if (resultCode == RESULT_OK) {
                payload.put("confirmed", true);
                // String.valueOf turns a missing text extra into the four-letter string "null",
                // while a null intent gives "".
                payload.put("text", data != null ? String.valueOf(data.getStringExtra("text")) : "");
                CocosBridge.sendEvent("native_input.result", payload);
            } else {
                payload.put("confirmed", false);
                CocosBridge.sendEvent("native_input.cancel", payload);
            }
        } catch (Throwable e) {
            // Any failure while building or sending the payload is reported as an error event
            // carrying the same requestId.
            CocosBridge.sendError("native_input.result.failed", e.getMessage(), requestId);
        }
    }

    /**
     * Scans the current tree at once, then adds one global-layout listener that rescans the whole
     * decor view on every layout pass. This is how WebViews added later, such as a sub-game page,
     * also get the black background and bridge.
     */
    private void installNativeWebViewBlackBackgroundGuard() {
        View root = getWindow() == null ? null : getWindow().getDecorView();
        if (root == null) {
            return;
        }
        applyBlackBackgroundToWebViews(root);

        // A non-null listener means it is already registered, so only the immediate scan above
        // runs.
        if (nativeWebViewBackgroundListener != null) {
            return;
        }

        nativeWebViewBackgroundListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View decorView = getWindow() == null ? null : getWindow().getDecorView();
                if (decorView == null) {
                    return;
                }
                applyBlackBackgroundToWebViews(decorView);
            }
        };

        ViewTreeObserver observer = root.getViewTreeObserver();
        // A dead observer cannot take listeners; the field is still set, which stops later calls
        // from trying again.
        if (observer != null && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(nativeWebViewBackgroundListener);
        }
    }

    /**
     * Creates one hidden 1x1 WebView with a black blank page after the current UI message
     * finishes, so WebView start-up cost is paid before a visible one is needed. A root that is
     * not a ViewGroup, or an existing warm-up view, skips the work.
     */
    private void preWarmNativeWebView() {
        View root = getWindow() == null ? null : getWindow().getDecorView();
        if (!(root instanceof ViewGroup) || warmUpWebView != null) {
            return;
        }

        root.post(new Runnable() {
            @Override
            public void run() {
                // Rechecked inside the posted task because the activity may be finishing or
                // another warm-up may have run by the time it executes.
                if (warmUpWebView != null || isFinishing() || isDestroyed()) {
                    return;
                }
                try {
                    WebView dummy = new WebView(AppActivity.this);
                    dummy.setBackgroundColor(Color.BLACK);
                    dummy.setVisibility(View.INVISIBLE);
                    dummy.setAlpha(0f);
                    dummy.setClickable(false);
                    dummy.setLongClickable(false);
                    dummy.setFocusable(false);
                    dummy.setFocusableInTouchMode(false);
                    dummy.setHorizontalScrollBarEnabled(false);
                    dummy.setVerticalScrollBarEnabled(false);
                    dummy.getSettings().setJavaScriptEnabled(true);
                    dummy.getSettings().setDomStorageEnabled(true);

                    ((ViewGroup) root).addView(dummy, new ViewGroup.LayoutParams(1, 1));
                    dummy.loadDataWithBaseURL(
                            null,
                            "<html><body style='margin:0;background:#000;'></body></html>",
                            "text/html",
                            "UTF-8",
                            null
                    );
                    // Stored only after it was added and started loading; on failure the field
                    // stays null, so a later call could try again.
                    warmUpWebView = dummy;
                } catch (Throwable e) {
                    Log.w(TAG, "pre warm up WebView failed", e);
                }
            }
        });
    }

    /**
     * Unregisters the layout listener and clears the field, so a later install would add a fresh
     * listener.
     */
    private void removeNativeWebViewBlackBackgroundGuard() {
        View root = getWindow() == null ? null : getWindow().getDecorView();
        if (root == null) {
            return;
        }
        if (nativeWebViewBackgroundListener == null) {
            return;
        }

        ViewTreeObserver observer = root.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(nativeWebViewBackgroundListener);
        }
        nativeWebViewBackgroundListener = null;
    }

    /**
     * Detaches first, then stops loading, loads about:blank, removes children and calls destroy.
     * The finally block clears the field even if a step throws, so release runs at most once per
     * WebView.
     */
    private void releaseWarmUpWebView() {
        if (warmUpWebView == null) {
            return;
        }
        try {
            if (warmUpWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) warmUpWebView.getParent()).removeView(warmUpWebView);
            }
            warmUpWebView.stopLoading();
            warmUpWebView.loadUrl("about:blank");
            warmUpWebView.removeAllViews();
            warmUpWebView.destroy();
        } catch (Throwable e) {
            Log.w(TAG, "release warm up WebView failed", e);
        } finally {
            warmUpWebView = null;
        }
    }

    /**
     * Depth-first walk of the view tree. A WebView is also a ViewGroup, so its own children are
     * visited too.
     */
    private void applyBlackBackgroundToWebViews(View root) {
        if (root == null) {
            return;
        }

        if (root instanceof WebView) {
            WebView webView = (WebView) root;
            webView.setBackgroundColor(Color.BLACK);
            installSubGameJavascriptBridge(webView);
        }

        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                applyBlackBackgroundToWebViews(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * The view tag makes this idempotent per WebView instance, which matters because the layout
     * listener calls it on every pass. An interface added with addJavascriptInterface becomes
     * visible to page scripts only after the next page load.
     */
    private void installSubGameJavascriptBridge(WebView webView) {
        if (webView == null) {
            return;
        }
        try {
            Object installed = webView.getTag(TAG_SUB_GAME_JS_BRIDGE);
            if (installed instanceof Boolean && (Boolean) installed) {
                return;
            }
            webView.addJavascriptInterface(
                    new SubGameJavascriptBridge(),
                    SUB_GAME_JS_BRIDGE_NAME
            );
            webView.setTag(TAG_SUB_GAME_JS_BRIDGE, true);
        } catch (Throwable e) {
            Log.w(TAG, "安装 SubGame JS Bridge 失败", e);
        }
    }

    /**
     * Keeps only letters, digits, underscore and dot after trimming. Examples: " app.onLogin "
     * becomes "app.onLogin", while "alert(1)", null or blank become DEFAULT_FIREBASE_CALLBACK.
     */
    private static String sanitizeCallbackName(String callbackName) {
        String trimmed = callbackName == null ? "" : callbackName.trim();
        if (TextUtils.isEmpty(trimmed)) {
            return DEFAULT_FIREBASE_CALLBACK;
        }
        if (!trimmed.matches("[A-Za-z0-9_.]+")) {
            return DEFAULT_FIREBASE_CALLBACK;
        }
        return trimmed;
    }

    /**
     * Reports one failure on three channels: the firebase.login.result event, the sanitized named
     * callback, and an alert. Token fields are always empty and null fields become "" ("google"
     * for type). Example alert text: "firebase.err.unsupported_login_type: unsupported login type:
     * apple". Failures are logged, never thrown.
     */
    private static void sendLoginErrorResult(
            String callbackName,
            String requestId,
            String type,
            String errorCode,
            String errorMessage
    ) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("requestId", requestId == null ? "" : requestId);
            payload.put("type", type == null ? "google" : type);
            payload.put("idToken", "");
            payload.put("token", "");
            payload.put("errorCode", errorCode == null ? "" : errorCode);
            payload.put("error", errorMessage == null ? "" : errorMessage);

            CocosBridge.sendEvent("firebase.login.result", payload);
            CocosBridge.sendToJsForFunctionName(sanitizeCallbackName(callbackName), payload.toString());
            AlertTool.alert((errorCode==null?"":errorCode+": ")+(errorMessage == null ? "" : errorMessage));
        } catch (Throwable e) {
            LogManager.e(TAG, "sendLoginErrorResult failed", e);
        }
    }

    /**
     * Object exposed to page scripts under SUB_GAME_JS_BRIDGE_NAME. It holds no state, so one
     * instance per WebView is enough.
     */
    private static final class SubGameJavascriptBridge {
        /**
         * Page scripts calling closeWebView produce a subgame.close event with source
         * "android_js_interface". Interface methods run on a WebView background thread, not the UI
         * thread, and failures are only logged.
         */
        @JavascriptInterface
        public void closeWebView() {
            try {
                JSONObject payload = new JSONObject();
                payload.put("source", "android_js_interface");
                CocosBridge.sendEvent(EVENT_SUB_GAME_CLOSE, payload);
            } catch (Throwable e) {
                Log.e(TAG, "closeWebView 桥接失败", e);
            }
        }
    }

    /**
     * Radar entry points pass their arguments straight to RadarBridge; permission results reach
     * RadarBridge separately through onRequestPermissionsResult.
     */
    public static void initRadarSDK(String publishableKey){
        RadarBridge.init(publishableKey);
    }

    public static void radarGetVerifiedLocationToken(String payloadJson){
        RadarBridge.getVerifiedLocationToken(payloadJson);
    }
    public static void radarStartPeriodCheck(String configJson){
        RadarBridge.startPeriodCheck(configJson);
    }
    public static void radarStopPeriodCheck(){
        RadarBridge.stopPeriodCheck();
    }

    public static void radarSetUserId(String userId){
        RadarBridge.setUserId(userId);
    }

    public static void radarSetMetadata(String metadataJson){
        RadarBridge.setMetadata(metadataJson);
    }
}
