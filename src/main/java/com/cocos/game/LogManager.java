/*
 * Wraps android.util.Log so each call is dropped while one static switch is off, and otherwise
 * logs under a tag prefixed with CocosGame. A null message is logged as an empty string.
 */
package com.cocos.game;

import android.text.TextUtils;
import android.util.Log;

/**
 * Lightweight logging wrapper with a single on/off switch.
 */
public final class LogManager {

    private static final String BASE_TAG = "CocosGame";

    // Global switch. When false, no logs are emitted through this class.
    private static volatile boolean sEnabled = true;

    private LogManager() {}

    /**
     * The flag is volatile, so a change made here is seen by logging calls on other threads.
     */
    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void d(String tag, String message) {
        if (!sEnabled) return;
        Log.d(wrapTag(tag), safe(message));
    }

    public static void i(String tag, String message) {
        if (!sEnabled) return;
        Log.i(wrapTag(tag), safe(message));
    }

    public static void w(String tag, String message) {
        if (!sEnabled) return;
        Log.w(wrapTag(tag), safe(message));
    }

    public static void e(String tag, String message) {
        if (!sEnabled) return;
        Log.e(wrapTag(tag), safe(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (!sEnabled) return;
        Log.e(wrapTag(tag), safe(message), throwable);
    }

    /**
     * Example: " Login " becomes "CocosGame/Login"; a null or blank tag gives plain "CocosGame".
     */
    private static String wrapTag(String tag) {
        String suffix = tag == null ? "" : tag.trim();
        if (TextUtils.isEmpty(suffix)) {
            return BASE_TAG;
        }
        return BASE_TAG + "/" + suffix;
    }

    private static String safe(String message) {
        return message == null ? "" : message;
    }
}
