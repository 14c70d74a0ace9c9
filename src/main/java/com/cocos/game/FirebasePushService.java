/*
 * Receives Firebase Cloud Messaging callbacks and relays them to the JS side and to the system
 * tray. A new registration token is sent as a firebase.push.token event. Each incoming message is
 * first sent as a firebase.push.message event with its id, sender, data map, title and body. It is
 * then shown as a notification on a default channel created on demand. The notification opens the
 * app's launch activity and is posted only when POST_NOTIFICATIONS is granted, while the JS event
 * is sent either way.
 */
package com.cocos.game;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import prod.app_jkscus1.com.R;

public class FirebasePushService extends FirebaseMessagingService {

    private static final String TAG = "FirebasePushService";

    /**
     * Shared by ensureNotificationChannel and the builder. Because the channel is not recreated
     * when this id already exists, edits to its name or description do not reach installs that
     * already have it.
     */
    private static final String CHANNEL_ID = "firebase_push_default";
    private static final String CHANNEL_NAME = "Push Notifications";
    /**
     * Each notification takes the next id, starting at 1001, so notifications stack instead of
     * replacing one another; the counter starts over with each process.
     */
    private static final AtomicInteger NOTIFY_ID = new AtomicInteger(1000);

    /**
     * Forwards each refreshed token to JS with an empty requestId, since no request triggered it.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        dispatchPushTokenEvent(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Every non-null message reaches JS, even when the notification is later skipped for lack
        // of permission.
        if (message == null) return;

        dispatchPushMessageEvent(message);
        showNotification(message);
    }

    /**
     * Does nothing below API 26, where channels do not exist, or when the channel already exists,
     * so showNotification can call it for every message.
     */
    public static void ensureNotificationChannel(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
        if (channel != null) {
            return;
        }

        // Goes through ApiCompatHelper; the SDK check above guarantees API 26 or higher here.
        channel = ApiCompatHelper.createNotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Firebase push notifications");
        notificationManager.createNotificationChannel(channel);
    }

    public static void dispatchPushTokenEvent(String token) {
        try {
            JSONObject data = new JSONObject();
            data.put("requestId", "");
            data.put("token", token == null ? "" : token);
            CocosBridge.sendEvent("firebase.push.token", data);
        } catch (Throwable throwable) {
            Log.e(TAG, "dispatch token event failed", throwable);
        }
    }

    /**
     * Copies the data map entry by entry into a nested JSON object. Title and body default to ""
     * when there is no notification part, so JS always receives the same keys.
     */
    private static void dispatchPushMessageEvent(RemoteMessage message) {
        try {
            JSONObject data = new JSONObject();
            data.put("requestId", "");
            data.put("messageId", message.getMessageId() == null ? "" : message.getMessageId());
            data.put("from", message.getFrom() == null ? "" : message.getFrom());

            JSONObject extra = new JSONObject();
            Map<String, String> payload = message.getData();
            for (Map.Entry<String, String> entry : payload.entrySet()) {
                extra.put(entry.getKey(), entry.getValue());
            }
            data.put("data", extra);

            RemoteMessage.Notification notification = message.getNotification();
            if (notification != null) {
                data.put("title", notification.getTitle() == null ? "" : notification.getTitle());
                data.put("body", notification.getBody() == null ? "" : notification.getBody());
            } else {
                data.put("title", "");
                data.put("body", "");
            }

            CocosBridge.sendEvent("firebase.push.message", data);
        } catch (Throwable throwable) {
            Log.e(TAG, "dispatch message event failed", throwable);
        }
    }

    /**
     * The title falls back to the app name; the body falls back to the data map's "body" entry and
     * then to fixed text. Example: a data-only message {body: " Hi "} gives the app name as title
     * and "Hi" as body.
     */
    private void showNotification(RemoteMessage message) {
        ensureNotificationChannel(this);

        String title = "";
        String body = "";

        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            title = safeText(notification.getTitle());
            body = safeText(notification.getBody());
        }

        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        }
        if (TextUtils.isEmpty(body)) {
            body = safeText(message.getData().get("body"));
        }
        if (TextUtils.isEmpty(body)) {
            body = "You have a new message";
        }

        // The package's launcher intent is preferred; AppActivity is used when none is declared.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            launchIntent = new Intent(this, AppActivity.class);
        }
        // Together these flags reuse a running instance at the top of the task instead of stacking
        // a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // API 31 and later require a mutability flag. With the fixed request code 0 and
        // FLAG_UPDATE_CURRENT, all notifications share one PendingIntent that is updated each
        // time.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, pendingFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Without the permission only the tray entry is dropped; the message has already been sent
        // to JS.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        NotificationManagerCompat.from(this).notify(NOTIFY_ID.incrementAndGet(), builder.build());
    }

    private static String safeText(String value) {
        return value == null ? "" : value.trim();
    }
}
