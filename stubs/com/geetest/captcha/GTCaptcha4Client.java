package com.geetest.captcha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Geetest captcha SDK (stubs/; not served, its challenge comes from Geetest's
 * servers): verifyWithCaptcha shows a plain dialog naming the captcha id. Confirming it gives
 * onSuccess(true, JSON with the captcha id, a new lot number and pass token); cancelling gives
 * onFailure with a JSON error saying the user cancelled. destroy dismisses it.
 */
public class GTCaptcha4Client {
    private static final String VERSION = "stub-1.0";

    public interface OnSuccessListener {
        void onSuccess(boolean status, String response);
    }

    public interface OnFailureListener {
        void onFailure(String error);
    }

    private final Context context;
    private String captchaId;
    private GTCaptcha4Config config;
    private OnSuccessListener successListener;
    private OnFailureListener failureListener;
    private AlertDialog dialog;

    private GTCaptcha4Client(Context context) {
        this.context = context;
    }

    public static GTCaptcha4Client getClient(Context context) {
        return new GTCaptcha4Client(context);
    }

    public static String getVersion() {
        return VERSION;
    }

    public GTCaptcha4Client init(String captchaId, GTCaptcha4Config config) {
        this.captchaId = captchaId;
        this.config = config;
        return this;
    }

    public GTCaptcha4Client addOnSuccessListener(OnSuccessListener listener) {
        successListener = listener;
        return this;
    }

    public GTCaptcha4Client addOnFailureListener(OnFailureListener listener) {
        failureListener = listener;
        return this;
    }

    public GTCaptcha4Client verifyWithCaptcha() {
        dismiss();
        dialog = new AlertDialog.Builder(context)
                .setTitle("Captcha")
                .setMessage("Captcha " + captchaId)
                .setPositiveButton("Verify", (d, which) -> succeed())
                .setNegativeButton("Cancel", (d, which) -> d.cancel())
                .setOnCancelListener(d -> fail())
                .create();
        dialog.setCanceledOnTouchOutside(config == null || config.canceledOnTouchOutside);
        dialog.show();
        return this;
    }

    /**
     * Empty here, whereas the Geetest SDK passes a configuration change, such as a rotation, on to
     * the captcha it is showing.
     */
    public void configurationChanged(Configuration configuration) {
    }

    public void destroy() {
        dismiss();
    }

    private void succeed() {
        if (successListener == null) {
            return;
        }
        try {
            JSONObject response = new JSONObject()
                    .put("captcha_id", captchaId)
                    .put("lot_number", UUID.randomUUID().toString().replace("-", ""))
                    .put("pass_token", UUID.randomUUID().toString().replace("-", ""));
            successListener.onSuccess(true, response.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fail() {
        if (failureListener != null) {
            failureListener.onFailure("{\"code\":\"user_cancelled\",\"msg\":\"the user cancelled the captcha\"}");
        }
    }

    private void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
