/*
 * Shows modal SweetAlert dialogs from any thread. Every public alert, confirm and showByType
 * overload fills in defaults and funnels into showConfirmCancelDialog. The alert overloads use the
 * normal dialog type with a confirm button only. The confirm overloads use the warning type. The
 * host is the activity passed in, or AppActivity.getInstance() when it is null. The host is
 * checked before the work is posted to the UI thread and again when it runs there, so callers
 * never touch UI objects themselves.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class AlertTool {

    private static final String TAG = "AlertTool";

    private static final String DEFAULT_TITLE = "Notice";
    private static final String DEFAULT_CONFIRM_TEXT = "OK";
    private static final String DEFAULT_CANCEL_TEXT = "Cancel";

    /**
     * Called on the UI thread after its button has begun the dismiss animation. A null callback
     * means the button only closes the dialog.
     */
    public interface DialogCallback {
        void onAction();
    }

    /**
     * Passes no activity, so the dialog attaches to the AppActivity singleton and uses the
     * "Notice" title.
     */
    public static void alert(String content) {
        alert(DEFAULT_TITLE, content);
    }

    public static void alert(String title, String content) {
        showConfirmDialog(null, title, content, DEFAULT_CONFIRM_TEXT, null);
    }

    public static void alert(String title, String content, DialogCallback confirmCallback) {
        showConfirmDialog(null, title, content, DEFAULT_CONFIRM_TEXT, confirmCallback);
    }

    public static void alert(String title, String content, String confirmText, DialogCallback confirmCallback) {
        showConfirmDialog(null, title, content, confirmText, confirmCallback);
    }

    public static void alert(Activity activity, String title, String content) {
        showConfirmDialog(activity, title, content, DEFAULT_CONFIRM_TEXT, null);
    }

    /**
     * Uses the "OK"/"Cancel" labels and the singleton activity. A cancel button always appears
     * because the cancel label is non-empty.
     */
    public static void confirm(String title, String content, DialogCallback confirmCallback, DialogCallback cancelCallback) {
        confirm(null, title, content, DEFAULT_CONFIRM_TEXT, DEFAULT_CANCEL_TEXT, confirmCallback, cancelCallback);
    }

    public static void confirm(String title, String content, String confirmText, String cancelText, DialogCallback confirmCallback, DialogCallback cancelCallback) {
        confirm(null, title, content, confirmText, cancelText, confirmCallback, cancelCallback);
    }

    public static void confirm(
            Activity activity,
            String title,
            String content,
            String confirmText,
            String cancelText,
            DialogCallback confirmCallback,
            DialogCallback cancelCallback
    ) {
        // The cancel button is hidden only when cancelText is empty and cancelCallback is null.
        // For example, a null label with a non-null cancel callback still shows a button labelled
        // "Cancel".
        showConfirmCancelDialog(activity, SweetAlertDialog.WARNING_TYPE, title, content, confirmText, cancelText, confirmCallback, cancelCallback);
    }

    /**
     * dialogType is handed unchanged to the SweetAlertDialog constructor, so it should be one of
     * that library's type constants.
     */
    public static void showByType(
            int dialogType,
            String title,
            String content,
            String confirmText,
            String cancelText,
            DialogCallback confirmCallback,
            DialogCallback cancelCallback
    ) {
        showConfirmCancelDialog(null, dialogType, title, content, confirmText, cancelText, confirmCallback, cancelCallback);
    }

    private static void showConfirmDialog(
            Activity activity,
            String title,
            String content,
            String confirmText,
            DialogCallback confirmCallback
    ) {
        // A null cancel label and null cancel callback steer the check below into hiding the
        // cancel button.
        showConfirmCancelDialog(activity, SweetAlertDialog.NORMAL_TYPE, title, content, confirmText, null, confirmCallback, null);
    }

    private static void showConfirmCancelDialog(
            Activity activity,
            int dialogType,
            String title,
            String content,
            String confirmText,
            String cancelText,
            DialogCallback confirmCallback,
            DialogCallback cancelCallback
    ) {
        final Activity host = resolveActivity(activity);
        // With no usable host the request is dropped silently, and neither callback will ever run.
        if (!isActivityAvailable(host)) {
            return;
        }

        // runOnUiThread runs the block at once if already on the UI thread; otherwise it queues
        // the block.
        host.runOnUiThread(() -> {
            // Checked again because the activity may start finishing between posting and running,
            // and showing a dialog on it then would fail.
            if (!isActivityAvailable(host)) {
                return;
            }

            // Null or empty values fall back: a title of "" becomes "Notice" and a null content
            // becomes "".
            SweetAlertDialog dialog = new SweetAlertDialog(host, dialogType)
                    .setTitleText(safe(title, DEFAULT_TITLE))
                    .setContentText(safe(content, ""));

            // Back dismisses the dialog without running either callback, because callbacks are
            // wired only to the button listeners. Touches outside the dialog do nothing.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setConfirmText(safe(confirmText, DEFAULT_CONFIRM_TEXT));
            // The dialog is dismissed before the callback runs, so a callback that opens another
            // dialog does not stack on this one.
            dialog.setConfirmClickListener(sweetAlertDialog -> {
                sweetAlertDialog.dismissWithAnimation();
                if (confirmCallback != null) {
                    confirmCallback.onAction();
                }
            });

            // Example: cancelText "Later" with a null cancelCallback shows a "Later" button that
            // only dismisses.
            if (TextUtils.isEmpty(cancelText) && cancelCallback == null) {
                dialog.showCancelButton(false);
            } else {
                dialog.setCancelText(safe(cancelText, DEFAULT_CANCEL_TEXT));
                dialog.showCancelButton(true);
                dialog.setCancelClickListener(sweetAlertDialog -> {
                    sweetAlertDialog.dismissWithAnimation();
                    if (cancelCallback != null) {
                        cancelCallback.onAction();
                    }
                });
            }

            dialog.show();
        });
    }

    /**
     * Prefers the explicit activity; otherwise it falls back to the app-wide AppActivity instance,
     * which may be null.
     */
    private static Activity resolveActivity(Activity activity) {
        if (activity != null) {
            return activity;
        }
        return AppActivity.getInstance();
    }

    private static Context resolveContext(Context context) {
        if (context != null) {
            return context;
        }
        return AppActivity.getInstance();
    }

    /**
     * False for null, finishing or destroyed activities, since attaching a window to any of these
     * is not possible.
     */
    private static boolean isActivityAvailable(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (activity.isFinishing()) {
            return false;
        }
        return !activity.isDestroyed();
    }

    /**
     * Both null and "" map to the fallback. Whitespace-only text such as " " is kept as given.
     */
    private static String safe(String value, String fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        return value;
    }
}
