/*
 * Drives loginToAndroid for Google, Facebook and invalid requests, then checks the last
 * firebase.login.result that JS got. It also checks what else the app does: an optional callback
 * script, an alert dialog, or a Facebook login screen whose answer comes back through the
 * activity.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        activity = AppHarness.start();
        // Drops the activities started during start, so only those the test causes are left
        // queued.
        shadowOf(activity).clearNextStartedActivities();
    }

    private static JSONObject loginResult() throws Exception {
        // Throws a NullPointerException if no login result has reached JS.
        return AppHarness.event("firebase.login.result").getJSONObject("data");
    }

    @Test
    public void googleLoginWithAnAccountGivesTokenAndEmailToEventAndCallback() throws Exception {
        // A com.google account on the device is what the Google path needs to succeed. Without
        // one, the next test gets credential_get_failed.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));

        AppActivity.loginToAndroid("{\"type\":\"google\",\"requestId\":\"g1\",\"callbackName\":\"onLogin\"}");
        AppHarness.idle();

        JSONObject result = loginResult();
        assertEquals("g1", result.getString("requestId"));
        assertEquals("player@example.com", result.getString("email"));
        assertFalse(result.getString("idToken").isEmpty());
        // idToken and token carry the same value, and on success errorCode is the empty string,
        // not absent.
        assertEquals(result.getString("idToken"), result.getString("token"));
        assertEquals("", result.getString("errorCode"));
        // The callback named in callbackName is the last script sent. Its decoded argument equals
        // the event's data, so JS gets the same result both ways.
        String callback = AppHarness.scripts().get(AppHarness.scripts().size() - 1);
        assertTrue(callback.startsWith("if (onLogin) {onLogin("));
        assertEquals("onLogin " + result, AppHarness.readable(callback));
    }

    @Test
    public void googleLoginWithoutAccountReportsCredentialErrorAndAlerts() throws Exception {
        AppActivity.loginToAndroid("{\"type\":\"google\",\"requestId\":\"g2\"}");
        AppHarness.idle();

        JSONObject result = loginResult();
        assertEquals("g2", result.getString("requestId"));
        assertEquals("firebase.err.credential_get_failed", result.getString("errorCode"));
        // On failure token is the empty string, and a SweetAlertDialog is left showing.
        assertEquals("", result.getString("token"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SweetAlertDialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void facebookLoginScreenAnswerComesBackThroughTheActivity() throws Exception {
        AppActivity.loginToAndroid("{\"type\":\"facebook\",\"requestId\":\"f1\"}");
        AppHarness.idle();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());

        // The answer reaches the activity as Android would deliver it, with the access token extra
        // under RESULT_OK. The result then reports type facebook and a token.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "EAAB-facebook-token"));
        AppHarness.idle();
        JSONObject result = loginResult();
        assertEquals("f1", result.getString("requestId"));
        assertEquals("facebook", result.getString("type"));
        assertFalse(result.getString("token").isEmpty());
        assertEquals("", result.getString("errorCode"));

        AppActivity.loginToAndroid("{\"type\":\"facebook\",\"requestId\":\"f2\"}");
        AppHarness.idle();
        login = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel with no data maps to facebook_cancelled under the new requestId f2.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        AppHarness.idle();
        result = loginResult();
        assertEquals("f2", result.getString("requestId"));
        assertEquals("firebase.err.facebook_cancelled", result.getString("errorCode"));
    }

    @Test
    public void badLoginRequestsReportTheirErrors() throws Exception {
        // callbackName a(b) is not used as the function name; the callback still goes to
        // __onFirebaseThirdPartyIdToken.
        AppActivity.loginToAndroid("{\"type\":\"apple\",\"requestId\":\"a1\",\"callbackName\":\"a(b)\"}");
        AppHarness.idle();
        JSONObject result = loginResult();
        assertEquals("a1", result.getString("requestId"));
        assertEquals("firebase.err.unsupported_login_type", result.getString("errorCode"));
        String callback = AppHarness.scripts().get(AppHarness.scripts().size() - 1);
        assertTrue(callback.startsWith("if (__onFirebaseThirdPartyIdToken) {"));

        // A payload that is not JSON still yields a login result, carrying only the error code
        // that the test can check.
        AppActivity.loginToAndroid("not json");
        AppHarness.idle();
        assertEquals("firebase.err.login_payload_invalid", loginResult().getString("errorCode"));
    }
}
