/*
 * Exercises four bridges from the JS side, with the app started afresh for each test. Geetest
 * init, verify and destroy are driven through the alert dialogs that verify opens. Radar covers
 * init behind a fine-location permission, verified-location tokens and periodic checks. Web events
 * are routed by type to AppsFlyer or Adjust logs, and DELETE requests with a body go to a local
 * HttpServer. Results are read as the latest event of a name, so each step checks the newest
 * answer.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.appsflyer.AppsFlyerLib;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GeetestRadarTrackDeleteTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        activity = AppHarness.start();
    }

    /**
     * Throws a NullPointerException when no event of that name has reached JS yet.
     */
    private static JSONObject data(String event) throws Exception {
        return AppHarness.event(event).getJSONObject("data");
    }

    @Test
    public void geetestInitVerifyAndDestroy() throws Exception {
        // Both this verify and the init without captchaId that follows fail. Only q1 initializes
        // Geetest, so the order of these calls matters.
        GeetestBridge.verify("{\"requestId\":\"v0\"}");
        AppHarness.idle();
        assertEquals("geetest.not_initialized", data("bridge.error").getString("errorCode"));

        AppActivity.initGeetest4("{\"requestId\":\"q0\"}");
        AppHarness.idle();
        assertEquals("geetest.captcha_id.required", data("bridge.error").getString("errorCode"));

        AppActivity.initGeetest4("{\"requestId\":\"q1\",\"captchaId\":\"cid-42\"}");
        AppHarness.idle();
        JSONObject init = data("geetest.init.success");
        assertEquals("cid-42", init.getString("captchaId"));
        assertFalse(init.getString("sdkVersion").isEmpty());

        GeetestBridge.verify("{\"requestId\":\"v1\"}");
        AppHarness.idle();
        // The positive button stands for a passed captcha here and the negative one, at v2, for a
        // failed one. Each answer carries the requestId of the verify call that opened its dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        JSONObject verified = data("geetest.verify.success");
        assertEquals("v1", verified.getString("requestId"));
        assertTrue(verified.getBoolean("status"));
        assertEquals("cid-42", new JSONObject(verified.getString("response")).getString("captcha_id"));

        GeetestBridge.verify("{\"requestId\":\"v2\"}");
        AppHarness.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        assertEquals("v2", data("geetest.verify.error").getString("requestId"));

        GeetestBridge.destroy("{\"requestId\":\"x1\"}");
        AppHarness.idle();
        assertEquals("x1", data("geetest.destroy.success").getString("requestId"));
    }

    @Test
    public void radarAsksForLocationThenInitsChecksAndTracks() throws Exception {
        AppActivity.radarGetVerifiedLocationToken("{\"requestId\":\"t0\"}");
        AppHarness.idle();
        assertNotNull(AppHarness.event("radar.getVerifiedLocationToken.failed"));

        // Denies the permission dialog opened during start, so the next answer goes to the dialog
        // that initRadarSDK opens.
        AppHarness.answerPermissions(activity, false);
        String init = "{\"requestId\":\"r1\",\"publishableKey\":\"prj_test_pk_123\"}";
        AppActivity.initRadarSDK(init);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The app asks for fine location under request code 10001. Denying it ends in init.failed
        // for the same requestId, and no idle is needed because answerPermissions idles itself.
        assertEquals(10001, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        AppHarness.answerPermissions(activity, false);
        assertEquals("r1", data("radar.init.failed").getString("requestId"));

        // A second try with the same payload asks again, and granting completes init. After that,
        // even a payload without publishableKey gets init.already.
        AppActivity.initRadarSDK(init);
        AppHarness.answerPermissions(activity, true);
        assertEquals("r1", data("radar.init.success").getString("requestId"));
        AppActivity.initRadarSDK("{\"requestId\":\"r2\"}");
        AppHarness.idle();
        assertEquals("r2", data("radar.init.already").getString("requestId"));

        AppActivity.radarGetVerifiedLocationToken("{\"requestId\":\"t1\"}");
        AppHarness.idle();
        assertEquals("t1", data("radar.fraud.failed").getString("requestId"));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.7);
        location.setLongitude(-74.0);
        // A last known fix for the GPS provider is enough for the next token request to pass with
        // a non-empty token, where t1 failed without one.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        AppActivity.radarGetVerifiedLocationToken("{\"requestId\":\"t2\"}");
        AppHarness.idle();
        JSONObject passed = data("radar.fraud.passed");
        assertEquals("t2", passed.getString("requestId"));
        assertFalse(passed.getString("token").isEmpty());

        AppActivity.radarStartPeriodCheck("{}");
        AppActivity.radarStopPeriodCheck();
        AppHarness.idle();
        assertNotNull(AppHarness.event("radar.period.started"));
        assertNotNull(AppHarness.event("radar.period.stopped"));
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void webEventsAreTrackedByAppsFlyerOrAdjust() {
        // Without a type the event goes to AppsFlyer, whose log line joins the event name and its
        // params.
        AppActivity.trackWebEventToAF("{\"eventName\":\"purchase\",\"params\":{\"value\":3}}");
        assertEquals("logEvent purchase {\"value\":3}", lastLog(AppsFlyerLib.TAG));

        AppActivity.trackWebEventToAF("{\"type\":\"adjust\",\"eventName\":\"abc123\",\"params\":{\"value\":3}}");
        String adjust = lastLog("CocosGame/SDKUtils_initAdj");
        // With type adjust, eventName becomes the event token and each param value is sent as a
        // string, so 3 turns into "3".
        assertTrue(adjust, adjust.contains("\"event_token\":\"abc123\""));
        assertTrue(adjust, adjust.contains("\"callback_params\":{\"value\":\"3\"}"));

        // A blank eventName is dropped, so the AppsFlyer log count stays the same. These calls log
        // synchronously, which is why this test never idles.
        int tracked = ShadowLog.getLogsForTag(AppsFlyerLib.TAG).size();
        AppActivity.trackWebEventToAF("{\"eventName\":\" \",\"params\":{\"value\":3}}");
        assertEquals(tracked, ShadowLog.getLogsForTag(AppsFlyerLib.TAG).size());
    }

    /** The argument of {@code window.__nativeOnMessage('...')}, unescaped as JS reads it. */
    private static JSONObject nativeMessage(String script) throws Exception {
        // The literal between the last (' and the last ') is unescaped as JS would read a
        // single-quoted string: \n becomes a newline, \r a carriage return, and any other escaped
        // character, such as \' or \\, the bare character.
        String literal = script.substring(script.lastIndexOf("('") + 2, script.lastIndexOf("')"));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c == '\\') {
                c = literal.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            text.append(c);
        }
        return new JSONObject(text.toString());
    }

    @Test
    public void deleteWithBodyReportsTheServersAnswer() throws Exception {
        StringBuilder seen = new StringBuilder();
        // Port 0 lets the system pick a free port, which base reads back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Method, body and X-Token header are recorded on the server thread before the
            // response is sent. seen is read only after awaitScript has seen the reply.
            seen.append(exchange.getRequestMethod()).append(' ')
                    .append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).append(' ')
                    .append(exchange.getRequestHeaders().getFirst("X-Token"));
            boolean found = exchange.getRequestURI().getPath().equals("/items/5");
            byte[] body = (found ? "{\"deleted\":true}" : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            int before = AppHarness.scripts().size();
            NativeBridge.deleteWithBody(new JSONObject().put("url", base + "/items/5").put("requestId", "d1")
                    .put("jsonBody", "{\"reason\":\"user\"}").put("headers", "{\"X-Token\":\"abc\"}").toString());
            // The request runs off the main thread, so the test waits up to five seconds. The
            // first script after index before is the reply.
            AppHarness.awaitScript(before, 5000);
            JSONObject message = nativeMessage(AppHarness.scripts().get(before));
            assertEquals("d1", message.getString("requestId"));
            assertTrue(message.getJSONObject("data").getBoolean("success"));
            assertEquals("{\"deleted\":true}", message.getJSONObject("data").getString("responseData"));
            assertEquals("DELETE {\"reason\":\"user\"} abc", seen.toString());

            before = AppHarness.scripts().size();
            // No jsonBody or headers this time. The 404 shows up as success false with the error
            // HTTP 404.
            NativeBridge.deleteWithBody(new JSONObject().put("url", base + "/items/6").put("requestId", "d2").toString());
            AppHarness.awaitScript(before, 5000);
            message = nativeMessage(AppHarness.scripts().get(before));
            assertFalse(message.getJSONObject("data").getBoolean("success"));
            assertEquals("HTTP 404", message.getJSONObject("data").getString("error"));
        } finally {
            // Stopping with no delay frees the port even when an assertion failed.
            server.stop(0);
        }
    }
}
