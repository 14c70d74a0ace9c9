/*
 * Covers what reaches JS from outside the game code: push messages and tokens through
 * FirebasePushService, and the notification-permission answer. It also covers device IDs, the
 * location check, a WebView's bridge for closing itself and native text input results. Each test
 * starts the app afresh and reads the newest event of a name.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushDeviceWebViewInputTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        activity = AppHarness.start();
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void pushMessagesReachJsAndTheNotificationShade() throws Exception {
        // Granted before the message arrives, so the service can post to the notification shade.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FirebasePushService service = Robolectric.buildService(FirebasePushService.class).create().get();

        service.onMessageReceived(new RemoteMessage("m1", "sender-1",
                Collections.singletonMap("level", "7"), new RemoteMessage.Notification("Daily prize", "Come back")));
        AppHarness.idle();
        // The message fields arrive flattened into data, with the message's own data map nested
        // under data again; level 7 is kept as the string "7".
        JSONObject data = AppHarness.event("firebase.push.message").getJSONObject("data");
        assertEquals("m1", data.getString("messageId"));
        assertEquals("sender-1", data.getString("from"));
        assertEquals("7", data.getJSONObject("data").getString("level"));
        assertEquals("Daily prize", data.getString("title"));
        assertEquals("Come back", data.getString("body"));
        Notification shown = notifications().get(0);
        assertEquals("Daily prize", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With no data map and no title, the notification takes the app_name string as its title
        // and becomes the second one posted.
        service.onMessageReceived(new RemoteMessage("m2", "sender-1", null, new RemoteMessage.Notification(null, "No title")));
        assertEquals(activity.getString(prod.app_jkscus1.com.R.string.app_name),
                notifications().get(1).extras.getString(Notification.EXTRA_TITLE));

        service.onNewToken("new-token");
        AppHarness.idle();
        // event() returns the latest token event, so this sees the new token, not the one sent at
        // startup.
        assertEquals("new-token", AppHarness.event("firebase.push.token").getJSONObject("data").getString("token"));
    }

    @Test
    public void notificationPermissionAnswerReachesJs() throws Exception {
        // Starting the app asks for notification permission with request code 3891.
        assertEquals(3891, shadowOf(activity).getLastRequestedPermission().requestCode);
        AppHarness.answerPermissions(activity, false);
        assertFalse(AppHarness.event("firebase.push.permission").getJSONObject("data").getBoolean("granted"));

        // A second started activity opens a fresh request, since the first one's was already
        // answered. Granting it makes granted true in the newest event.
        AppHarness.answerPermissions(AppHarness.start(), true);
        assertTrue(AppHarness.event("firebase.push.permission").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void deviceIdFallsBackToAndroidIdAndLocationFollowsGrants() {
        // Both IDs equal the ANDROID_ID that start() wrote into Settings.Secure.
        assertEquals(AppHarness.ANDROID_ID, AppActivity.getNativeDeviceId());
        assertEquals(AppHarness.ANDROID_ID, AppActivity.getLoginDeviceId());

        assertFalse(AppActivity.checkLocationPermission());
        // Coarse location alone is enough for the check to pass.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(AppActivity.checkLocationPermission());
    }

    @Test
    public void addedWebViewGetsBlackBackgroundAndCloseBridge() throws Exception {
        WebView webView = new WebView(activity);
        activity.addContentView(webView, new android.view.ViewGroup.LayoutParams(10, 10));

        // The call finds the WebView already in the content view, makes it black and adds a JS
        // interface named Android.
        AppActivity.ensureNativeWebViewBlackBackground("{}");
        AppHarness.idle();

        assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        assertNotNull(bridge);
        Method close = bridge.getClass().getMethod("closeWebView");
        // setAccessible lets the reflective call work even when the bridge's own class is not
        // public.
        close.setAccessible(true);
        close.invoke(bridge);
        AppHarness.idle();
        assertNotNull(AppHarness.event("subgame.close"));
    }

    @Test
    public void nativeInputResultOrCancelReachesJs() throws Exception {
        // onActivityResult is called directly with the native input request code, and requestId
        // and text come from the extras.
        activity.onActivityResult(20041, Activity.RESULT_OK,
                new Intent().putExtra("requestId", "n1").putExtra("text", "hello"));
        AppHarness.idle();
        JSONObject data = AppHarness.event("native_input.result").getJSONObject("data");
        assertEquals("n1", data.getString("requestId"));
        assertEquals("hello", data.getString("text"));

        // A cancel only needs the requestId extra.
        activity.onActivityResult(20041, Activity.RESULT_CANCELED, new Intent().putExtra("requestId", "n2"));
        AppHarness.idle();
        assertEquals("n2", AppHarness.event("native_input.cancel").getJSONObject("data").getString("requestId"));
    }
}
