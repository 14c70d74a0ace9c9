/*
 * Holds, as string constants, the names the Java side uses for JavaScript bridge objects and
 * functions, so every user shares one spelling. Some pairs, such as android and Android, differ
 * only in case and are distinct names.
 */
package com.cocos.game;

/**
 * Centralized JS bridge identifiers.
 */
public final class JsBridgeNames {
    private JsBridgeNames() {}

    public static final String JS_THIRD_BRIDGE = "jsThirdBridge";
    public static final String JS_BRIDGE = "jsBridge";
    public static final String JS_ANDROID_LOWER = "android";
    public static final String JS_ANDROID = "Android";
    public static final String JS_NATIVE = "Native";
    public static final String JS_ANDROID_JS = "androidJs";
    public static final String JS_APK_CLIENT = "apkClient";
    public static final String JS_APPSFLYERS = "appsflyers";
    public static final String JS_APPSFLYER = "Appsflyer";
    public static final String JS_ADJUST_ANDROID_ONE = "AdjustAndroidOne";
    public static final String JS_H5AM = "h5am";
    public static final String JS_DEVICE_INFO = "DeviceInfo";
    public static final String JS_TRACK_WEB_EVENT_TO_AF = "trackWebEventToAF";
}
