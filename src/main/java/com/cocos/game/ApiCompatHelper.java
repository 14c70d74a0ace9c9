/*
 * Thin static factories that construct a NotificationChannel and an AudioFocusRequest builder, so
 * callers reach these API 26 classes through one place after their own version checks.
 */
package com.cocos.game;

import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

public final class ApiCompatHelper {
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
