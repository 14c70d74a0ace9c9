/*
 * Drives a Facebook login and exchanges its access token for a Firebase ID token, reporting every
 * outcome to the JS side. signIn stores the pending callback name, request id and type in static
 * fields, registers one LoginManager callback, then starts the login on the UI thread. The
 * registered callback fires only when onActivityResult passes results to the shared
 * CallbackManager. On success the token becomes a Firebase credential, a fresh ID token is
 * requested, and sendResult posts JSON as an event and to the named JS function, then signs out
 * both sessions. Pending state is static, so a second signIn before the first finishes changes
 * where the earlier result is reported.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookLoginHelper {

    private static final String TAG = "FacebookLoginHelper";
    /**
     * Error codes placed in the errorCode field of the JSON result; the success path sends an
     * empty errorCode instead.
     */
    private static final String ERR_FACEBOOK_APP_ID_MISSING = "firebase.err.facebook_app_id_missing";
    private static final String ERR_FACEBOOK_TOKEN_EMPTY = "firebase.err.facebook_token_empty";
    private static final String ERR_FACEBOOK_LOGIN_FAILED = "firebase.err.facebook_login_failed";
    private static final String ERR_FACEBOOK_CANCELLED = "firebase.err.facebook_cancelled";
    private static final String ERR_FIREBASE_SIGNIN_FAILED = "firebase.err.firebase_signin_failed";
    private static final String ERR_FIREBASE_USER_NULL = "firebase.err.firebase_user_null";
    private static final String ERR_FIREBASE_TOKEN_FETCH_FAILED = "firebase.err.firebase_token_fetch_failed";
    private static final String ERR_ACTIVITY_UNAVAILABLE = "firebase.err.activity_unavailable";
    private static final String ERR_FACEBOOK_RESULT_DISPATCH_FAILED = "firebase.err.facebook_result_dispatch_failed";
    /**
     * Read permissions requested at each login, so the Facebook profile can supply an email that
     * resolveBestEmail may report.
     */
    private static final List<String> DEFAULT_PERMISSIONS = Arrays.asList("public_profile", "email");

    /**
     * Created lazily in the synchronized getInstance; later calls only swap the activity.
     */
    private static volatile FacebookLoginHelper sInstance;
    /**
     * Static so the static onActivityResult can reach it without an instance; created on the first
     * signIn that passes the app id check.
     */
    private static CallbackManager sCallbackManager;
    /**
     * Set once the LoginManager callback is registered, so later signIn calls do not register
     * again.
     */
    private static boolean sCallbackRegistered = false;
    /**
     * Where the next result goes: signIn sets these and every sendResult from the callbacks reads
     * them. The defaults match what sanitizeCallbackName and signIn fall back to.
     */
    private static String sPendingCallbackName = "__onFirebaseThirdPartyIdToken";
    private static String sPendingRequestId = "";
    private static String sPendingLoginType = "facebook";

    private final FirebaseAuth firebaseAuth;
    /**
     * Latest non-null activity given to getInstance; the login UI and the Firebase listeners are
     * attached to it.
     */
    private Activity activity;

    private FacebookLoginHelper(Activity activity) {
        this.firebaseAuth = FirebaseAuth.getInstance();
        updateActivity(activity);
    }

    /**
     * Makes the instance on the first call and afterwards only replaces the activity when the
     * argument is non-null. A null activity on the first call leaves activity null, so signIn then
     * reports ERR_ACTIVITY_UNAVAILABLE.
     */
    public static synchronized FacebookLoginHelper getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new FacebookLoginHelper(activity);
        } else {
            sInstance.updateActivity(activity);
        }
        return sInstance;
    }

    private synchronized void updateActivity(Activity currentActivity) {
        if (currentActivity == null) {
            return;
        }
        activity = currentActivity;
    }

    /**
     * Failures are reported through sendResult rather than thrown. The early unavailable-activity
     * result uses the raw arguments, which sendResult sanitizes or defaults itself, and it leaves
     * the pending fields unchanged.
     */
    public void signIn(String jsFuncName, String requestId, String type) {
        final Activity currentActivity = activity;
        if (!isActivityAvailable(currentActivity)) {
            sendResult(jsFuncName, requestId, type, "", ERR_ACTIVITY_UNAVAILABLE, "activity is unavailable");
            return;
        }

        // Saved before any async step because the callbacks take no such parameters. Example: a
        // type of null or "" becomes "facebook", and a name like "cb()" fails the pattern and
        // becomes the default callback.
        sPendingCallbackName = sanitizeCallbackName(jsFuncName);
        sPendingRequestId = requestId == null ? "" : requestId;
        sPendingLoginType = TextUtils.isEmpty(type) ? "facebook" : type;

        // Checked before LoginManager is touched; an empty id ends the attempt with
        // ERR_FACEBOOK_APP_ID_MISSING.
        if (TextUtils.isEmpty(FacebookSdk.getApplicationId())) {
            showErrorToast("facebookConfig", "facebook app id missing");
            sendResult(sPendingCallbackName, sPendingRequestId, sPendingLoginType, "", ERR_FACEBOOK_APP_ID_MISSING,
                    "facebook app id is missing");
            return;
        }

        // Registered before the UI-thread login is posted, so the callback exists by the time the
        // result comes back.
        ensureCallbackRegistered();
        currentActivity.runOnUiThread(() -> {
            try {
                LoginManager loginManager = LoginManager.getInstance();
                // Clears any current Facebook session before asking for permissions again.
                loginManager.logOut();
                loginManager.logInWithReadPermissions(currentActivity, DEFAULT_PERMISSIONS);
            } catch (Throwable throwable) {
                Log.e(TAG, "facebook signIn invoke failed", throwable);
                showErrorToast("facebookSignIn", throwable.getMessage());
                sendResult(sPendingCallbackName, sPendingRequestId, sPendingLoginType, "", ERR_FACEBOOK_LOGIN_FAILED,
                        safeMsg(throwable.getMessage()));
            }
        });
    }

    /**
     * Returns true only when the CallbackManager handled the result. It returns false when no
     * signIn has created the manager yet or when dispatch threw, and it sends the error to JS only
     * if AppActivity.getInstance() is non-null.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sCallbackManager == null) {
            return false;
        }
        try {
            return sCallbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable throwable) {
            Log.e(TAG, "dispatch facebook result failed", throwable);
            if (AppActivity.getInstance() == null) {
                LogManager.e(TAG, "dispatch facebook result failed and activity unavailable", throwable);
                return false;
            }
            sendResult(sPendingCallbackName, sPendingRequestId, sPendingLoginType, "", ERR_FACEBOOK_RESULT_DISPATCH_FAILED,
                    safeMsg(throwable.getMessage()));
            return false;
        }
    }

    /**
     * Creates the CallbackManager lazily and registers a single listener that serves every later
     * login through the pending static fields.
     */
    private void ensureCallbackRegistered() {
        if (sCallbackManager == null) {
            sCallbackManager = CallbackManager.Factory.create();
        }

        if (sCallbackRegistered) {
            return;
        }

        LoginManager.getInstance().registerCallback(sCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A null result or an empty token counts as failure, so an empty token is never
                // passed to Firebase.
                AccessToken accessToken = loginResult != null ? loginResult.getAccessToken() : null;
                if (accessToken == null || TextUtils.isEmpty(accessToken.getToken())) {
                    showErrorToast("facebookToken", "facebook token is empty");
                    sendResult(sPendingCallbackName, sPendingRequestId, sPendingLoginType, "", ERR_FACEBOOK_TOKEN_EMPTY,
                            "facebook token is empty");
                    return;
                }
                firebaseAuthWithFacebook(accessToken.getToken());
            }

            // Cancellation has its own error code, so JS can tell it apart from a failure.
            @Override
            public void onCancel() {
                showErrorToast("facebookLogin", "cancelled");
                sendResult(sPendingCallbackName, sPendingRequestId, sPendingLoginType, "", ERR_FACEBOOK_CANCELLED,
                        "facebook login cancelled");
            }

            // The error may be null; its message then becomes "unknown error" through safeMsg.
            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "facebook onError", error);
                showErrorToast("facebookLogin", error == null ? "" : error.getMessage());
                sendResult(sPendingCallbackName, sPendingRequestId, sPendingLoginType, "", ERR_FACEBOOK_LOGIN_FAILED,
                        safeMsg(error == null ? "" : error.getMessage()));
            }
        });

        sCallbackRegistered = true;
    }

    /**
     * Uses the instance's current activity, which must still be alive because every Firebase
     * listener below is bound to it and stops with it.
     */
    private void firebaseAuthWithFacebook(String token) {
        final Activity currentActivity = activity;
        if (!isActivityAvailable(currentActivity)) {
            sendResult(sPendingCallbackName, sPendingRequestId, sPendingLoginType, "", ERR_ACTIVITY_UNAVAILABLE,
                    "activity is unavailable");
            return;
        }

        AuthCredential credential = FacebookAuthProvider.getCredential(token);
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(currentActivity, task -> {
            if (!task.isSuccessful()) {
                // Falls back to a fixed message when the exception or its message is absent.
                String msg = task.getException() != null && !TextUtils.isEmpty(task.getException().getMessage())
                        ? task.getException().getMessage()
                        : "Firebase signIn failed";
                showErrorToast("firebaseSignIn:", msg);
                sendResult(sPendingCallbackName, sPendingRequestId, sPendingLoginType, "", ERR_FIREBASE_SIGNIN_FAILED, msg);
                return;
            }

            // A successful task may still lack a user; that case gets its own error code.
            AuthResult authResult = task.getResult();
            FirebaseUser user = authResult != null ? authResult.getUser() : null;
            if (user == null) {
                showErrorToast("firebaseUser:", "firebase user is null");
                sendResult(sPendingCallbackName, sPendingRequestId, sPendingLoginType, "", ERR_FIREBASE_USER_NULL,
                        "firebase user is null");
                return;
            }

            // Read from this sign-in's AuthResult before the token request, then captured by the
            // success listener.
            final String safeEmail = resolveBestEmail(authResult);

            // Passing true forces a refresh, so the token sent is newly issued rather than cached.
            // Only this success path sends a non-empty email.
            user.getIdToken(true)
                    .addOnSuccessListener(currentActivity, result -> {
                        // A null result yields an empty idToken with an empty errorCode, so JS
                        // sees a success without a token.
                        String idToken = result == null ? "" : result.getToken();
                        sendResult(sPendingCallbackName, sPendingRequestId, sPendingLoginType, safeEmail, idToken, "", "");
                    })
                    .addOnFailureListener(currentActivity, e -> {
                        showErrorToast("firebaseToken error:", e.getMessage());
                        sendResult(sPendingCallbackName, sPendingRequestId, sPendingLoginType, "",
                                ERR_FIREBASE_TOKEN_FETCH_FAILED, safeMsg(e.getMessage()));
                    });
        });
    }

    /**
     * Prefers the user's primary email, then the first non-empty email from a facebook.com
     * provider entry, trimmed in both cases; otherwise "". Example: with a null primary email and
     * providers [google.com with an email, facebook.com with " a@b "], the result is "a@b".
     */
    private static String resolveBestEmail(AuthResult authResult) {
        FirebaseUser user = authResult != null ? authResult.getUser() : null;
        if (user == null) {
            return "";
        }

        String primaryEmail = user.getEmail();
        if (!TextUtils.isEmpty(primaryEmail)) {
            return primaryEmail.trim();
        }

        for (UserInfo info : user.getProviderData()) {
            if (info == null) {
                continue;
            }
            if (!"facebook.com".equals(info.getProviderId())) {
                continue;
            }
            if (TextUtils.isEmpty(info.getEmail())) {
                continue;
            }
            return info.getEmail().trim();
        }

        return "";
    }

    /**
     * Treats null, finishing and destroyed activities alike as unavailable.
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
     * Accepts only letters, digits, underscore and dot, so a dotted name like "game.onLogin"
     * passes while a name containing spaces or brackets falls back to the default callback.
     */
    private static String sanitizeCallbackName(String callbackName) {
        String jsName = callbackName == null ? "" : callbackName.trim();
        if (TextUtils.isEmpty(jsName)) {
            return "__onFirebaseThirdPartyIdToken";
        }
        if (!jsName.matches("[A-Za-z0-9_.]+")) {
            return "__onFirebaseThirdPartyIdToken";
        }
        return jsName;
    }

    /**
     * Shown through AlertTool for each failure; for example, the title "facebookLogin" with
     * "cancelled" gives "facebookLogin failed: cancelled".
     */
    private void showErrorToast(String title, String error) {
        String prefix = TextUtils.isEmpty(title) ? "Facebook login failed" : title + " failed";
        AlertTool.alert("Error", prefix + ": " + safeMsg(error));
    }

    private static String safeMsg(String error) {
        return TextUtils.isEmpty(error) ? "unknown error" : error;
    }

    /**
     * Overload for failures: the email is always empty, and callers pass "" as the idToken
     * together with their error code.
     */
    private static void sendResult(String callbackName, String requestId, String type, String idToken,
                                   String errorCode, String error) {
        sendResult(callbackName, requestId, type, "", idToken, errorCode, error);
    }

    /**
     * Each field is defaulted from null, so JS gets all seven keys, with the ID token copied into
     * both idToken and token. The result goes out twice, as the firebase.login.result event and to
     * the sanitized callback. JSON or bridge errors are only logged, and the sign-out below still
     * runs.
     */
    private static void sendResult(String callbackName, String requestId, String type, String email, String idToken,
                                   String errorCode, String error) {
        try {
            JSONObject result = new JSONObject();
            result.put("requestId", requestId == null ? "" : requestId);
            result.put("type", type == null ? "facebook" : type);
            result.put("email", email == null ? "" : email);
            result.put("idToken", idToken == null ? "" : idToken);
            result.put("token", idToken == null ? "" : idToken);
            result.put("errorCode", errorCode == null ? "" : errorCode);
            result.put("error", error == null ? "" : error);
            CocosBridge.sendEvent("firebase.login.result", result);
            CocosBridge.sendToJsForFunctionName(sanitizeCallbackName(callbackName), result.toString());
        } catch (Throwable throwable) {
            Log.e(TAG, "sendResult error", throwable);
        }

        // Both sessions are cleared after every reported result.
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
    }

    /**
     * Does the same sign-out that sendResult does, but logs failures instead of throwing them.
     */
    public void signOut() {
        try {
            firebaseAuth.signOut();
            LoginManager.getInstance().logOut();
        } catch (Throwable throwable) {
            Log.e(TAG, "signOut error", throwable);
        }
    }
}
