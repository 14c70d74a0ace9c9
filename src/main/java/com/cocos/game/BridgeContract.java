/*
 * String constants that native bridge code and the JS side share, grouped into one nested holder
 * class per feature module, plus JsonKey for the JSON field names. Every action, event and error
 * string starts with its group's MODULE value followed by a dot, because CocosBridge.sendEvent
 * takes the text before the first dot of an event name as the envelope's module field. Groups list
 * some or all of ACTION_* names for requests, EVENT_* names for native-to-JS notifications, and
 * ERR_* codes placed in a payload's errorCode field. Changing a value changes the wire protocol,
 * so the JS side must change with it.
 */
package com.cocos.game;

/**
 * 桥接层常量契约（Single Source of Truth）。
 *
 * <p>这里统一维护模块名、事件名、错误码与协议字段，
 * 避免桥接代码中散落硬编码字符串。
 */
public final class BridgeContract {
    private BridgeContract() {
        // 常量契约类禁止实例化。
    }

    /**
     * Module-independent codes; EVENT_ERROR is the event that CocosBridge.sendError emits.
     */
    public static final class Bridge {
        public static final String MODULE = "bridge";

        /**
         * Sent with data holding ok=false, errorCode, message and, only when non-empty, requestId.
         */
        public static final String EVENT_ERROR = "bridge.error";

        /**
         * Generic request-validation codes; the Geetest group repeats the same four suffixes under
         * its own prefix.
         */
        public static final String ERR_ACTION_REQUIRED = "bridge.action.required";
        public static final String ERR_INVALID_PAYLOAD = "bridge.invalid_payload";
        public static final String ERR_PAYLOAD_PARSE_FAILED = "bridge.payload.parse.failed";
        public static final String ERR_ACTION_UNSUPPORTED = "bridge.action.unsupported";

        private Bridge() {
        }
    }

    /**
     * The only group with separate init, verify and destroy actions, each with its own success
     * event, plus errors for the verify flow.
     */
    public static final class Geetest {
        public static final String MODULE = "geetest";

        public static final String ACTION_INIT = "geetest.init";
        public static final String ACTION_VERIFY = "geetest.verify";
        public static final String ACTION_DESTROY = "geetest.destroy";

        public static final String EVENT_INIT_SUCCESS = "geetest.init.success";
        public static final String EVENT_VERIFY_SUCCESS = "geetest.verify.success";
        public static final String EVENT_VERIFY_FAILED = "geetest.verify.failed";
        public static final String EVENT_VERIFY_ERROR = "geetest.verify.error";
        public static final String EVENT_DESTROY_SUCCESS = "geetest.destroy.success";

        /**
         * The same four validation failures as Bridge.ERR_*, but carrying the geetest prefix so
         * they can be told apart from module-independent ones.
         */
        public static final String ERR_BRIDGE_ACTION_REQUIRED = "geetest.bridge.action.required";
        public static final String ERR_BRIDGE_INVALID_PAYLOAD = "geetest.bridge.invalid_payload";
        public static final String ERR_BRIDGE_PAYLOAD_PARSE_FAILED = "geetest.bridge.payload.parse.failed";
        public static final String ERR_BRIDGE_ACTION_UNSUPPORTED = "geetest.bridge.action.unsupported";

        /**
         * Lifecycle errors: ERR_NOT_INITIALIZED covers calls made before a successful init,
         * ERR_ACTIVITY_UNAVAILABLE covers a missing host Activity.
         */
        public static final String ERR_CAPTCHA_ID_REQUIRED = "geetest.captcha_id.required";
        public static final String ERR_ACTIVITY_UNAVAILABLE = "geetest.activity.unavailable";
        public static final String ERR_NOT_INITIALIZED = "geetest.not_initialized";
        public static final String ERR_INIT_FAILED = "geetest.init.failed";
        public static final String ERR_VERIFY_INVOKE_FAILED = "geetest.verify.invoke_failed";

        private Geetest() {
        }
    }

    /**
     * One action, login, whose outcome arrives as EVENT_LOGIN_RESULT. The three push events have
     * no matching action here.
     */
    public static final class Firebase {
        public static final String MODULE = "firebase";

        public static final String ACTION_LOGIN = "firebase.login";

        public static final String EVENT_PUSH_TOKEN = "firebase.push.token";
        public static final String EVENT_PUSH_MESSAGE = "firebase.push.message";
        public static final String EVENT_PUSH_PERMISSION = "firebase.push.permission";
        public static final String EVENT_LOGIN_RESULT = "firebase.login.result";

        private Firebase() {
        }
    }

    /**
     * One action with a single result event. Error codes use a "share.err." infix, unlike
     * Geetest's flat "geetest.<name>" codes.
     */
    public static final class Share {
        public static final String MODULE = "share";

        public static final String ACTION_OPEN = "share.open";
        public static final String EVENT_RESULT = "share.result";

        public static final String ERR_PAYLOAD_INVALID = "share.err.payload_invalid";
        public static final String ERR_PAYLOAD_EMPTY = "share.err.payload_empty";
        public static final String ERR_ACTIVITY_UNAVAILABLE = "share.err.activity_unavailable";
        public static final String ERR_IMAGE_BASE64_INVALID = "share.err.image_base64_invalid";
        public static final String ERR_IMAGE_NOT_FOUND = "share.err.image_not_found";
        public static final String ERR_IMAGE_WRITE_FAILED = "share.err.image_write_failed";
        public static final String ERR_TARGET_APP_UNAVAILABLE = "share.err.target_app_unavailable";
        public static final String ERR_INTENT_FAILED = "share.err.intent_failed";

        private Share() {
        }
    }

    public static final class AnyEvent {
        public static final String MODULE = "any_event";

        public static final String ACTION_TRACK = "any_event.track";

        public static final String ERR_PAYLOAD_INVALID = "any_event.err.payload_invalid";
        public static final String ERR_EVENT_NAME_REQUIRED = "any_event.err.event_name_required";

        private AnyEvent() {
        }
    }

    /**
     * Same action-plus-result pattern as Share, with an extra permission error for when storage
     * permission is not granted.
     */
    public static final class SaveImage {
        public static final String MODULE = "save_image";

        public static final String ACTION_SAVE = "save_image.save";
        public static final String EVENT_RESULT = "save_image.result";

        public static final String ERR_PAYLOAD_EMPTY = "save_image.err.payload_empty";
        public static final String ERR_PAYLOAD_INVALID = "save_image.err.payload_invalid";
        public static final String ERR_ACTIVITY_UNAVAILABLE = "save_image.err.activity_unavailable";
        public static final String ERR_IMAGE_BASE64_INVALID = "save_image.err.image_base64_invalid";
        public static final String ERR_IMAGE_NOT_FOUND = "save_image.err.image_not_found";
        public static final String ERR_SAVE_FAILED = "save_image.err.save_failed";
        public static final String ERR_PERMISSION_REQUIRED = "save_image.err.permission_required";

        private SaveImage() {
        }
    }

    /**
     * BrowserBridge.sendResult emits EVENT_RESULT, and its errorCode field holds one of these
     * ERR_* values or an empty string on success.
     */
    public static final class Browser {
        public static final String MODULE = "browser";

        public static final String ACTION_OPEN = "browser.open";
        public static final String EVENT_RESULT = "browser.result";

        public static final String ERR_PAYLOAD_INVALID = "browser.err.payload_invalid";
        public static final String ERR_URL_REQUIRED = "browser.err.url_required";
        public static final String ERR_ACTIVITY_UNAVAILABLE = "browser.err.activity_unavailable";
        public static final String ERR_OPEN_FAILED = "browser.err.open_failed";

        private Browser() {
        }
    }

    /**
     * No actions, only events, so this module only reports to JS and accepts no requests through
     * these names.
     */
    public static final class Radar {
        public static final String MODULE = "radar";

        public static final String EVENT_INIT_SUCCESS = "radar.init.success";
        public static final String EVENT_INIT_FAILED = "radar.init.failed";
        public static final String EVENT_PERIOD_STARTED = "radar.period.started";
        public static final String EVENT_PERIOD_STOPPED = "radar.period.stopped";
        public static final String EVENT_PERIOD_PASSED = "radar.period.passed";
        public static final String EVENT_PERIOD_FAILED = "radar.period.failed";
        public static final String EVENT_FRAUD_PASSED = "radar.fraud.passed";
        public static final String EVENT_FRAUD_FAILED = "radar.fraud.failed";
        public static final String EVENT_FRAUD_ERROR = "radar.fraud.error";

        private Radar() {
        }
    }

    /**
     * MODULE, EVENT, REQUEST_ID, TS and DATA are the envelope fields that CocosBridge.sendEvent
     * writes. OK, ERROR_CODE and MESSAGE are the result fields placed inside data. BrowserBridge
     * reads "url" and "targetPackage" and writes "success" as literals rather than through this
     * class.
     */
    public static final class JsonKey {
        public static final String MODULE = "module";
        public static final String EVENT = "event";
        public static final String REQUEST_ID = "requestId";
        public static final String CAPTCHA_ID = "captchaId";
        public static final String TS = "ts";
        public static final String DATA = "data";
        public static final String STATUS = "status";
        public static final String ACTION = "action";
        public static final String OK = "ok";
        public static final String ERROR_CODE = "errorCode";
        public static final String MESSAGE = "message";
        public static final String ERROR = "error";
        public static final String SDK_VERSION = "sdkVersion";
        public static final String RESPONSE = "response";

        private JsonKey() {
        }
    }
}
