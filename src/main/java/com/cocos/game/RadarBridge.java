/*
 * Drives the Radar location SDK for the Cocos game and reports outcomes to JS as events through
 * CocosBridge.sendEvent. attachActivity must come first, because init needs the activity to check
 * and request location permission. While permission is missing, init parks the payload until
 * onRequestPermissionsResult either resumes doInit or reports denial. doInit initializes Radar
 * with fraud detection and sets the shared sInitialized flag, which gates the other calls.
 * Requests may carry a requestId in their JSON; it is copied into the matching result or error
 * events.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.cocos.lib.CocosHelper;

import io.radar.sdk.Radar;
import io.radar.sdk.RadarInitializeOptions;
import io.radar.sdk.RadarReceiver;
import io.radar.sdk.model.RadarEvent;
import io.radar.sdk.model.RadarUser;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Radar bridge：初始化 Radar SDK（开启 fraud 检测），并把结果通过 CocosBridge 事件回传 JS。
 *
 * Java 侧业务 API：
 * - RadarBridge.attachActivity(activity) —— 持有 Activity 引用以处理权限请求
 * - RadarBridge.init(json) —— 初始化 Radar SDK，必要时先请求定位权限
 * - RadarBridge.setUserId(json) —— 绑定当前登录用户 id 到 Radar 用户
 * - RadarBridge.setMetadata(json) —— 设 Radar 用户 metadata
 * - RadarBridge.startPeriodCheck(json) —— 开启定期追踪
 * - RadarBridge.stopPeriodCheck() —— 停止定期追踪
 * - RadarBridge.getVerifiedLocationToken(json) —— 单次 fraud 检测，回调 JS
 */
public final class RadarBridge {

  private static final String TAG = "RadarBridge";
  private static final int REQ_LOCATION = 10001;

  /**
   * Set only after Radar.initialize returns and never cleared here, so later init calls reply
   * radar.init.already. While it is false, getVerifiedLocationToken and startPeriodCheck send an
   * error event and the remaining calls return silently.
   */
  private static boolean sInitialized = false;
  /**
   * doInit also reads this after a permission round trip, so if onDestroy has cleared it, a late
   * grant fails with activity unavailable.
   */
  private static Activity sActivity = null;
  /** 用户授权权限后要继续执行的 init payload */
  private static String sPendingInitJson = null;

  private RadarBridge() {}

  // ============== Activity 绑定 ==============

  /** 绑定当前前台 Activity，供权限弹窗使用 */
  public static void attachActivity(Activity activity) {
    sActivity = activity;
  }

  /** Activity.onDestroy 时解绑，防止内存泄漏 */
  public static void onDestroy() {
    sActivity = null;
  }

  // ============== 初始化入口 ==============

  /**
   * 初始化入口。
   * 如果运行时权限未授予，会自动弹权限弹窗（通过 sActivity 持有的 Activity 引用）。
   * 注意：EasyPermissions.requestPermissions 必须传 Activity，所以这个方法依赖
   * 之前已经调过 RadarBridge.attachActivity。
   */
  public static void init(String initJson) {
    // An initialized SDK is answered at once with radar.init.already, echoing requestId when the
    // payload parses; a malformed payload just leaves requestId out.
    if (sInitialized) {
      JSONObject payload;
      String requestId = "";
      try {
        payload = new JSONObject(initJson == null ? "{}" : initJson);
        requestId = payload.optString("requestId", "");
      } catch (JSONException ignored) {}
      sendRadarEventWithRequestId("radar.init.already", null, requestId);
      return;
    }

    Activity activity = sActivity;
    if (activity == null || activity.isFinishing()) {
      sendRadarError("radar.init.failed", "activity unavailable", "");
      return;
    }

    // 检查运行时定位权限
    boolean hasFine = androidx.core.content.ContextCompat.checkSelfPermission(
        activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    boolean hasCoarse = androidx.core.content.ContextCompat.checkSelfPermission(
        activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    // Either fine or coarse location is enough to proceed. Only one payload is parked, so a second
    // init before the dialog answers replaces the first.
    if (!hasFine && !hasCoarse) {
      // 暂存 init payload，等权限结果回来后重试
      sPendingInitJson = initJson;
      EasyPermissions.requestPermissions(activity,
          "Location permission is required for security verification.",
          REQ_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION);
      return;
    }

    doInit(initJson);
  }

  /**
   * 权限请求结果回调。
   */
  public static void onRequestPermissionsResult(int requestCode,
                                                String[] permissions,
                                                int[] grantResults) {
    // Other request codes, and results that arrive with nothing parked, are ignored. The payload
    // is cleared before use so a repeated callback cannot replay it. Any granted entry counts:
    // fine denied and coarse granted gives grantResults like [DENIED, GRANTED], which passes,
    // while an empty array counts as denied.
    if (requestCode == REQ_LOCATION && sPendingInitJson != null) {
      String pendingInit = sPendingInitJson;
      sPendingInitJson = null;

      boolean granted = false;
      if (grantResults != null) {
        for (int i = 0; i < grantResults.length; i++) {
          if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            granted = true;
            break;
          }
        }
      }
      if (granted) {
        // 权限已拿到，重试初始化
        doInit(pendingInit);
      } else {
        String requestId = "";
        try {
          requestId = new JSONObject(pendingInit).optString("requestId", "");
        } catch (JSONException ignored) {}
        sendRadarError("radar.init.failed", "Location permission denied by user", requestId);
        Log.w(TAG, "Radar init aborted: location permission denied");
      }
    }
  }

  private static void doInit(String initJson) {
    String requestId = "";
    try {
      JSONObject payload = new JSONObject(initJson == null ? "{}" : initJson);
      requestId = payload.optString("requestId", "");
    } catch (JSONException parseErr) {
      Log.w(TAG, "parse requestId from init payload failed", parseErr);
    }

    // Checked again because doInit is also reached from the permission callback.
    if (sInitialized) {
      sendRadarEventWithRequestId("radar.init.already", null, requestId);
      return;
    }

    try {
      JSONObject payload = new JSONObject(initJson == null ? "{}" : initJson);
      String publishableKey = payload.optString("publishableKey", "").trim();

      // The key is trimmed first, so a key made only of spaces also fails here.
      if (TextUtils.isEmpty(publishableKey)) {
        sendRadarError("radar.init.failed", "publishableKey is empty", requestId);
        return;
      }

      Activity activity = sActivity;
      if (activity == null || activity.isFinishing()) {
        sendRadarError("radar.init.failed", "activity unavailable", requestId);
        return;
      }

      // Only SDK errors are forwarded, as radar.error with the status name. Logs go to logcat, and
      // the location and event callbacks are empty, so location results reach JS only through
      // getVerifiedLocationToken.
      RadarReceiver receiver = new RadarReceiver() {
        @Override
        public void onError(Context context, Radar.RadarStatus status) {
          try {
            JSONObject eventData = new JSONObject();
            eventData.put("status", status != null ? status.toString() : "");
            sendRadarEvent("radar.error", eventData);
          } catch (JSONException jsonErr) {
            Log.e(TAG, "onError JSON build failed", jsonErr);
          }
        }

        @Override
        public void onLog(Context context, String message) {
          Log.d(TAG, "Radar log: " + message);
        }

        @Override
        public void onClientLocationUpdated(Context context, Location location, boolean stopped, Radar.RadarLocationSource source) {
        }

        @Override
        public void onEventsReceived(Context context, RadarEvent[] events, RadarUser user) {
        }

        @Override
        public void onLocationUpdated(Context context, Location location, RadarUser user) {
        }
      };

      Radar.RadarLocationServicesProvider provider = Radar.RadarLocationServicesProvider.GOOGLE;
      // fraud(true) enables the fraud detection whose results getVerifiedLocationToken reads back.
      Radar.initialize(activity, new RadarInitializeOptions.Builder()
          .publishableKey(publishableKey)
          .radarReceiver(receiver)
          .locationProvider(provider)
          .fraud(true)
          .build());

      sInitialized = true;
      // At most the first 8 characters of the key are logged; a shorter key is logged whole.
      Log.d(TAG, "Radar SDK initialized with key: "
          + publishableKey.substring(0, Math.min(8, publishableKey.length())) + "...");
      sendRadarEventWithRequestId("radar.init.success", null, requestId);
    } catch (Throwable err) {
      // Catching Throwable turns SDK errors as well into radar.init.failed, and sInitialized stays
      // false, so init can be called again.
      Log.e(TAG, "Radar init failed", err);
      sendRadarError("radar.init.failed", err.getMessage(), requestId);
    }
  }

  // ============== 取 token + 异步回传 JS ==============
  public static void getVerifiedLocationToken(String payloadJson) {
    // Parse failures are only logged, which leaves requestId empty in the reply.
    if (!ensureInitialized("getVerifiedLocationToken")) return;

    String reason = "";
    String requestId = "";
    try {
      JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
      requestId = payload.optString("requestId", "");
      reason = payload.optString("reason", "");
    } catch (JSONException parseErr) {
      Log.w(TAG, "parse getVerifiedLocationToken payload failed", parseErr);
    }
    final String finalRequestId = requestId;
    // trackOnce is started from the game thread, and each call's callback sends one result event.
    CocosHelper.runOnGameThread(() -> {
      try {
        Radar.trackOnce(new Radar.RadarTrackCallback() {
          @Override
          public void onComplete(final Radar.RadarStatus status,
                                 final Location location,
                                 final RadarEvent[] events,
                                 final RadarUser user) {
            try {
              JSONObject out = new JSONObject();
              out.put("requestId", finalRequestId);
              out.put("status", status != null ? status.toString() : "");

              // A non-SUCCESS status or a missing user sets passed to false, so the optBoolean
              // check picks radar.fraud.failed here. A null status is reported as TRACK_FAILED and
              // carries no message.
              if (status != Radar.RadarStatus.SUCCESS || user == null) {
                out.put("passed", false);
                out.put("token", "");
                out.put("status", status != null ? status.toString() : "TRACK_FAILED");
                if (status != null) {
                  out.put("message", "Location check failed: " + status.toString());
                }
                CocosBridge.sendEvent(out.optBoolean("passed", true)
                    ? "radar.fraud.passed"
                    : "radar.fraud.failed", out);
                return;
              }

              // fraud 结果由 Radar 写在用户 metadata 中
              JSONObject metadata = user.getMetadata();
              boolean fraudPassed = false;
              String fraudToken = "";
              String failureReasons = "";

              if (metadata != null) {
                // Missing metadata or keys default to a failed check with an empty token. For
                // example, _fraudPassed true with token abc sends radar.fraud.passed with
                // requestId, status SUCCESS, passed true and token abc. _fraudPassed false with
                // reasons adds failureReasons and sends radar.fraud.failed.
                fraudPassed = metadata.optBoolean("_fraudPassed", false);
                fraudToken = metadata.optString("_fraudToken", "");
                failureReasons = metadata.optString("_fraudFailureReasons", "");
              }

              out.put("passed", fraudPassed);
              out.putOpt("token", fraudToken);

              if (!TextUtils.isEmpty(failureReasons)) {
                out.put("failureReasons", failureReasons);
              }

              CocosBridge.sendEvent(out.optBoolean("passed", true)
                  ? "radar.fraud.passed"
                  : "radar.fraud.failed", out);

            } catch (JSONException err) {
              // A JSON build failure is reported as radar.fraud.error with the same requestId.
              sendRadarError("radar.fraud.error", err.getMessage(), finalRequestId);
            }
          }
        });
      } catch (Throwable err) {
        Log.e(TAG, "getVerifiedLocationToken failed", err);
        sendRadarError("radar.fraud.error", err.getMessage(), finalRequestId);
      }
    });
  }

  // ============== 定期检测 ==============

  public static void startPeriodCheck(String payloadJson) {
    // Errors from this call are sent without a requestId.
    if (!ensureInitialized("startPeriodCheck")) return;
    try {
      JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
      int intervalSeconds = payload.optInt("intervalSeconds", 1200);
      // 使用 RESPONSIVE 预设，intervalSeconds 不参与配置
      Radar.startTracking(io.radar.sdk.RadarTrackingOptions.RESPONSIVE);
      sendRadarEvent("radar.period.started", null);
      Log.d(TAG, "Radar period check started (RESPONSIVE preset)");
    } catch (Throwable err) {
      Log.e(TAG, "startPeriodCheck failed", err);
      sendRadarError("radar.period.error", err.getMessage(), null);
    }
  }

  public static void stopPeriodCheck() {
    // Unlike startPeriodCheck, an uninitialized SDK is ignored silently, and errors are only
    // logged, with no JS event.
    if (!sInitialized) return;
    try {
      Radar.stopTracking();
      sendRadarEvent("radar.period.stopped", null);
      Log.d(TAG, "Radar period check stopped");
    } catch (Throwable err) {
      Log.e(TAG, "stopPeriodCheck failed", err);
    }
  }

  // ============== 绑定登录用户 + metadata ==============

  /**
   * 把当前登录用户 id 绑定到 Radar userId 上。
   */
  public static void setUserId(String payloadJson) {
    // Ignored before init and for a blank userId. Errors are only logged, so JS gets no
    // confirmation either way.
    if (!sInitialized) return;
    try {
      JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
      String userId = payload.optString("userId", "").trim();
      if (TextUtils.isEmpty(userId)) return;
      Radar.setUserId(userId);
      Log.d(TAG, "Radar setUserId: " + userId);
    } catch (Throwable err) {
      Log.e(TAG, "setUserId failed", err);
    }
  }

  /**
   * 给 Radar 用户设置 / 更新 metadata。
   */
  public static void setMetadata(String payloadJson) {
    if (!sInitialized) return;
    try {
      JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
      JSONObject metadata = payload.optJSONObject("metadata");
      // A missing or non-object metadata field returns without calling Radar.
      if (metadata == null) return;
      Radar.setMetadata(metadata);
      Log.d(TAG, "Radar setMetadata: " + metadata.toString());
    } catch (Throwable err) {
      Log.e(TAG, "setMetadata failed", err);
    }
  }

  // ============== 内部工具 ==============

  private static boolean ensureInitialized(String action) {
    if (!sInitialized) {
      // For example, the action startPeriodCheck produces the event code
      // radar.startPeriodCheck.failed.
      sendRadarError("radar." + action + ".failed", "Radar SDK not initialized", null);
      return false;
    }
    return true;
  }

  private static void sendRadarEvent(String eventCode, JSONObject payload) {
    try {
      // A null payload becomes an empty object, so JS always receives an object.
      CocosBridge.sendEvent(eventCode, payload == null ? new JSONObject() : payload);
    } catch (Throwable err) {
      Log.e(TAG, "sendRadarEvent failed", err);
    }
  }

  private static void sendRadarEventWithRequestId(String eventCode, JSONObject payload, String requestId) {
    try {
      // A payload passed in is changed in place, and an empty requestId is left out rather than
      // sent as an empty string.
      JSONObject out = payload == null ? new JSONObject() : payload;
      if (!TextUtils.isEmpty(requestId)) {
        out.put("requestId", requestId);
      }
      CocosBridge.sendEvent(eventCode, out);
    } catch (Throwable err) {
      Log.e(TAG, "sendRadarEventWithRequestId failed", err);
    }
  }

  private static void sendRadarError(String eventCode, String message, String requestId) {
    try {
      // The event code doubles as errorCode and ok is false; a null message becomes an empty
      // string.
      JSONObject out = new JSONObject();
      out.put("ok", false);
      out.put("errorCode", eventCode);
      out.put("message", message == null ? "" : message);
      if (!TextUtils.isEmpty(requestId)) {
        out.put("requestId", requestId);
      }
      CocosBridge.sendEvent(eventCode, out);
    } catch (JSONException err) {
      Log.e(TAG, "sendRadarError JSON build failed", err);
    }
  }
}
