/*
 * Runs Google sign-in through the AndroidX Credential Manager, trades the returned Google ID token
 * for a Firebase session, and reports the outcome as JSON to the Cocos JavaScript side. One static
 * instance holds the latest activity, its CredentialManager and the web client ID read from
 * resources, so getInstance must have seen a non-null activity before signIn can proceed. Control
 * passes from signIn to handleSignInResult, then firebaseAuthWithGoogle, then
 * handleFirebaseSuccess. Each stage either hands on to the next or ends in sendResult with a
 * firebase.err.* code. Each sendResult emits the firebase.login.result event, calls a named JS
 * function when one is given, and then signs out.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class GoogleLoginHelper {
    private static final String TAG = "GoogleLoginHelper";

    /**
     * Error codes written to the errorCode field of the result JSON; JS tells success from failure
     * by an empty errorCode.
     */
    private static final String ERR_CREDENTIAL_TYPE_INVALID = "firebase.err.credential_type_invalid";
    private static final String ERR_GOOGLE_CREDENTIAL_TYPE_INVALID = "firebase.err.google_credential_type_invalid";
    private static final String ERR_ID_TOKEN_EMPTY = "firebase.err.id_token_empty";
    private static final String ERR_ID_TOKEN_AUD_MISMATCH = "firebase.err.id_token_aud_mismatch";
    private static final String ERR_FIREBASE_SIGNIN_FAILED = "firebase.err.firebase_signin_failed";
    private static final String ERR_FIREBASE_TOKEN_FETCH_FAILED = "firebase.err.firebase_token_fetch_failed";
    private static final String ERR_FIREBASE_USER_NULL = "firebase.err.firebase_user_null";
    private static final String ERR_CREDENTIAL_GET_FAILED = "firebase.err.credential_get_failed";
    private static final String ERR_HANDLE_SIGNIN_RESULT = "firebase.err.handle_signin_result_failed";
    private static final String ERR_USER_CANCEL = "firebase.err.user.canncel";
    /**
     * Static and shared by all uses. It is empty until the first non-null activity arrives, then
     * overwritten from the string resource on each activity update.
     */
    private static String FIREBASE_WEB_CLIENT_ID = "";

    // Keep one app-wide instance bound to the latest activity.
    @SuppressLint("StaticFieldLeak")
    private static volatile GoogleLoginHelper sInstance;

    /**
     * Recreated for each new activity in updateActivity; stays null until a non-null activity has
     * been seen.
     */
    private CredentialManager credentialManager;
    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

    /**
     * Each method copies this into a local first, so its null check and later uses see the same
     * activity.
     */
    private Activity activity;

    private GoogleLoginHelper(Activity activity) {
        updateActivity(activity);
    }

    /**
     * Synchronized so two threads cannot both create the instance; the first call constructs it
     * and later calls only rebind it. If the first activity is null, activity and
     * credentialManager stay null and signIn reports "activity is unavailable" until a later call
     * passes a real one.
     */
    public synchronized static GoogleLoginHelper getInstance(Activity activity) {
        if (GoogleLoginHelper.sInstance == null) {
            sInstance = new GoogleLoginHelper(activity);
        } else {
            sInstance.updateActivity(activity);
        }
        return sInstance;
    }

    // Keep latest activity so login/logout paths can still return JS events.
    private synchronized void updateActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        this.activity = activity;
        // The client ID and CredentialManager are refreshed together with the activity, so the
        // next signIn builds its request from the newest activity's resources.
        FIREBASE_WEB_CLIENT_ID = activity.getString(prod.app_jkscus1.com.R.string.default_web_client_id);
        credentialManager = CredentialManager.create(activity);
    }

    /**
     * Start **native Google login** using AndroidX Credentials with the Firebase web client ID.
     *
     * @param callbackName JS function name to call with the result (optional).
     * @param requestId    Cocos side request id (echoed back in the result).
     * @param loginType    login type (echoed back in the result).
     */
    public void signIn(final String callbackName, final String requestId, final String loginType) {
        Activity activity = this.activity;
        CredentialManager credentialManager = this.credentialManager;
        if (activity == null || credentialManager == null) {
            sendResult(callbackName, requestId, loginType, "", ERR_CREDENTIAL_GET_FAILED, "activity is unavailable");
            return;
        }
        // Captured once so the aud check in handleSignInResult compares against the exact ID this
        // request was built with, even if updateActivity replaces the static value meanwhile.
        final String finalClientId = FIREBASE_WEB_CLIENT_ID;

        // A fresh nonce from NonceUtil is attached to every request.
        GetSignInWithGoogleOption signInOption = new GetSignInWithGoogleOption.Builder(finalClientId)
                .setNonce(NonceUtil.generateSecureRandomNonce())
                .build();

        // Cancellation signal for the in-flight credential request.
        CancellationSignal signal = new CancellationSignal();
        signal.setOnCancelListener(new CancellationSignal.OnCancelListener() {

            @Override
            public void onCancel() {

            }
        });


        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInOption)
                .build();

        // The credential request is only issued on API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The callback runs on the activity's main executor; a returned credential goes on to
            // handleSignInResult, and any failure is reported as ERR_CREDENTIAL_GET_FAILED.
            credentialManager.getCredentialAsync(activity,
                    request,
                    signal,
                    activity.getMainExecutor(),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            handleSignInResult(result, finalClientId, callbackName, requestId, loginType);
                        }

                        @Override
                        public void onError(@NonNull GetCredentialException e) {
                            // CredentialManager errors are surfaced to JS as firebase.err.* codes.
                            Log.e(TAG, "getCredentialAsync onError: " + e.getClass().getSimpleName()
                                    + ", msg=" + safeMsg(e.getMessage()), e);
                            // The alert shows the raw message, while the JS payload goes through
                            // safeMsg, so an empty message arrives as "unknown error".
                            AlertTool.alert("login error:" + e.getMessage());
                            sendResult(callbackName, requestId, loginType, "", ERR_CREDENTIAL_GET_FAILED, safeMsg(e.getMessage()));
                        }
                    });
        } else {
            // Below API 28 no request is issued and JS receives this literal error code straight
            // away.
            sendResult(callbackName, requestId, loginType, "", "firebase.err.unsupported_api_level", "Google Sign-In requires Android API 28 or above");
        }
    }

    /**
     * Checks the credential in a fixed order: it must be a CustomCredential of the Google ID token
     * type, with a non-empty token whose aud, when readable, equals expectedAud. Each failed check
     * shows an alert, sends one error result and returns, so only a token passing every check
     * reaches firebaseAuthWithGoogle.
     */
    private void handleSignInResult(GetCredentialResponse result, String expectedAud, String callbackName, String requestId, String loginType) {
        try {
            Credential credential = result.getCredential();

            // We only support Google ID Token credential in this login flow.
            if (!(credential instanceof CustomCredential)) {
                showErrorToast("handleSignInResult", "credential type invalid");
                sendResult(callbackName, requestId, loginType, "", ERR_CREDENTIAL_TYPE_INVALID, "credential type invalid");
                return;
            }

            CustomCredential customCredential = (CustomCredential) credential;
            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(customCredential.getType())) {
                showErrorToast("handleSignInResult", "google credential type invalid");
                sendResult(callbackName, requestId, loginType, "", ERR_GOOGLE_CREDENTIAL_TYPE_INVALID, "google credential type invalid");
                return;
            }
            GoogleIdTokenCredential googleIdTokenCredential =
                    GoogleIdTokenCredential.createFrom(customCredential.getData());
            String idToken = googleIdTokenCredential.getIdToken();
            // parseEmailFromJwt returns an empty string for an empty or unreadable token, so
            // calling it before the empty check does not throw.
            String email = parseEmailFromJwt(idToken);

            if (TextUtils.isEmpty(idToken)) {
                showErrorToast("handleSignInResult", "idToken is empty");
                sendResult(callbackName, requestId, loginType, "", ERR_ID_TOKEN_EMPTY, "idToken is empty");
                return;
            }

            String actualAud = parseAudFromJwt(idToken);
            Log.d(TAG, "google idToken aud = " + actualAud);

            // An empty aud skips the check. Example: with expected X, an actual X or an empty aud
            // continues, while an actual Y ends with ERR_ID_TOKEN_AUD_MISMATCH.
            if (!TextUtils.isEmpty(actualAud) && !expectedAud.equals(actualAud)) {
                Log.e(TAG, "idToken aud mismatch. expected=" + expectedAud + ", actual=" + actualAud);
                showErrorToast("handleSignInResult", "idToken aud mismatch");
                sendResult(callbackName, requestId, loginType, "", ERR_ID_TOKEN_AUD_MISMATCH, "idToken aud mismatch");
                return;
            }

            firebaseAuthWithGoogle(idToken, email, callbackName, requestId, loginType);
        } catch (Throwable t) {
            // Parsing credential data or JWT may fail on malformed tokens/unexpected response.
            Log.e(TAG, "handleSignInResult error", t);
            showErrorToast("handleSignInResult", t.getMessage());
            sendResult(callbackName, requestId, loginType, "", ERR_HANDLE_SIGNIN_RESULT, safeMsg(t.getMessage()));
        }
    }

    /**
     * Exchange Google ID Token for Firebase Auth credential, then fetch Firebase ID token.
     */
    private void firebaseAuthWithGoogle(String googleIdToken, String email, String callbackName, String requestId, String loginType) {
        // Repeats the empty-token guard so this method rejects an empty token whoever calls it.
        if (TextUtils.isEmpty(googleIdToken)) {
            showErrorToast("firebaseAuthWithGoogle", "idToken is empty");
            sendResult(callbackName, requestId, loginType, "", ERR_ID_TOKEN_EMPTY, "idToken is empty");
            return;
        }
        // Only the Google ID token is available here, so the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(googleIdToken, null);
        Activity activity = this.activity;
        if (activity == null) {
            sendResult(callbackName, requestId, loginType, "", ERR_FIREBASE_SIGNIN_FAILED, "activity is unavailable");
            return;
        }
        // The listener is registered with the activity, which the Tasks API ties to that
        // activity's lifecycle. On success the JWT email is carried on to handleFirebaseSuccess.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                AuthResult res = task.getResult();
                handleFirebaseSuccess(res, email, callbackName, requestId, loginType);
            } else {
                String err = "Firebase signIn failed";
                // Falls back to the generic text when the exception or its message is missing.
                if (task.getException() != null && !TextUtils.isEmpty(task.getException().getMessage())) {
                    err = task.getException().getMessage();
                }
                LogManager.e(TAG, "signInWithCredential failed", task.getException());
                showErrorToast("signInWithCredential", err);
                sendResult(callbackName, requestId, loginType, "", ERR_FIREBASE_SIGNIN_FAILED, err);
            }
        });
    }

    /**
     * Requires a Firebase user, then fetches that user's Firebase ID token. That token, not the
     * Google one, is what JS finally receives.
     */
    private void handleFirebaseSuccess(AuthResult res, String email, String callbackName, String requestId, String loginType) {
        if (res == null || res.getUser() == null) {
            showErrorToast("handleFirebaseSuccess", "firebase user is null");
            sendResult(callbackName, requestId, loginType, "", "", ERR_FIREBASE_USER_NULL, "firebase user is null");
            return;
        }
        Activity activity = this.activity;
        if (activity == null) {
            sendResult(callbackName, requestId, loginType, "", "", ERR_FIREBASE_TOKEN_FETCH_FAILED, "activity is unavailable");
            return;
        }
        // Passing true forces a token refresh instead of returning a cached one.
        res.getUser().getIdToken(true)
                .addOnSuccessListener(activity, tokenResult -> {
                    // A null token result still counts as success and sends an empty idToken with
                    // an empty errorCode.
                    String firebaseIdToken = tokenResult != null ? tokenResult.getToken() : "";
                    LogManager.i(TAG, "firebase login success");
                    // Prefer JWT email first, then Firebase user/provider info as fallback.
                    String finalEmail = resolveBestEmail(res, email);
                    LogManager.d(TAG, "firebase email resolved");
                    // On success email and the Firebase token are filled and both error fields are
                    // empty.
                    sendResult(callbackName, requestId, loginType, finalEmail, firebaseIdToken, "", "");
                })
                .addOnFailureListener(activity, e -> {
                    Log.e(TAG, "get Firebase token failed", e);
                    showErrorToast("getFirebaseToken", e.getMessage());
                    sendResult(callbackName, requestId, loginType, "", "", ERR_FIREBASE_TOKEN_FETCH_FAILED, safeMsg(e.getMessage()));
                });
    }

    /**
     * Send final result back to Cocos through CocosBridge.
     *
     */
    private void sendResult(final String callbackName, final String requestId,
                            final String loginType,
                            final String token, final String error) {
        // Five-argument form: token and error message, with empty email and empty errorCode.
        sendResult(callbackName, requestId, loginType, "", token, "", error);
    }

    private void sendResult(final String callbackName, final String requestId,
                            final String loginType,
                            final String token, final String errorCode, final String error) {
        // Six-argument form: adds an error code and leaves email empty.
        sendResult(callbackName, requestId, loginType, "", token, errorCode, error);
    }

    private void sendResult(final String callbackName, final String requestId,
                            final String loginType, final String email,
                            final String idToken, final String errorCode, final String error) {
        // All results funnel here. Nulls become empty strings and a null loginType becomes
        // "google"; the token is written under both idToken and token. The event is always sent
        // and the named JS function only when callbackName is non-empty, then signOut runs,
        // success included. Any throw is logged and swallowed, so callers never see it.
        try {
            JSONObject data = new JSONObject();

            // Error paths pass an empty token, so this logs the error code of each failure.
            if (idToken == null || idToken.equals("")) {
                Log.e(TAG, "sendResult empty token, toastError msg="+"login error:" + (errorCode == null ? "" : errorCode));
            }

            data.put("requestId", requestId == null ? "" : requestId);
            data.put("type", loginType == null ? "google" : loginType);
            data.put("email", email == null ? "" : email);
            data.put("idToken", idToken == null ? "" : idToken);
            data.put("token", idToken == null ? "" : idToken);
            data.put("errorCode", errorCode == null ? "" : errorCode);
            data.put("error", error == null ? "" : error);
            String json = data.toString();

            Log.e(TAG, "sendResult requestId=" + (requestId == null ? "" : requestId)
                    + ", errorCode=" + (errorCode == null ? "" : errorCode));

            // Send to native/js by event name.
            CocosBridge.sendEvent("firebase.login.result", data);
            if (!TextUtils.isEmpty(callbackName)) {
                // Direct callback to the JS function named by callbackName.
                CocosBridge.sendToJsForFunctionName(callbackName, json);
            }
            signOut();

        } catch (Throwable t) {
            Log.e(TAG, "sendResult error", t);
        }
    }

    /**
     * Yields the FIREBASE_WEB_CLIENT_ID value for any input. Example: "" or "other" both return
     * the configured ID, with a warning logged for "other", and input equal to the ID returns that
     * same string.
     */
    private String resolveClientId(String incomingServerClientId) {
        if (TextUtils.isEmpty(incomingServerClientId)) {
            return FIREBASE_WEB_CLIENT_ID;
        }
        if (FIREBASE_WEB_CLIENT_ID.equals(incomingServerClientId)) {
            return incomingServerClientId;
        }
        Log.w(TAG, "Incoming webClientId is not expected, fallback to Firebase client id. input=" + incomingServerClientId);
        return FIREBASE_WEB_CLIENT_ID;
    }

    /**
     * Small helper to avoid null/empty error messages in callback payload.
     */
    private String safeMsg(String msg) {
        // null and "" both become "unknown error"; any other text passes through unchanged.
        return TextUtils.isEmpty(msg) ? "unknown error" : msg;
    }

    /**
     * Example: stage "getFirebaseToken" with a null msg shows "getFirebaseToken failed: unknown
     * error"; an empty stage uses "Login failed".
     */
    private void showErrorToast(String stage, String msg) {
        String safeMsg = safeMsg(msg);
        String prefix = TextUtils.isEmpty(stage) ? "Login failed" : stage + " failed";
        AlertTool.alert(prefix + ": " + safeMsg);
    }

    /**
     * Reads the aud claim from the JWT payload. Example: "h.p.s" splits into three parts, and part
     * p is Base64url-decoded without padding, parsed as JSON and its aud returned, or "" when
     * absent. A null jwt throws inside the try and also yields "".
     */
    private String parseAudFromJwt(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) {
                return "";
            }
            byte[] decoded = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String payloadJson = new String(decoded, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(payloadJson);
            return json.optString("aud", "");
        } catch (Throwable t) {
            // If aud cannot be decoded, the early aud check is skipped.
            Log.e(TAG, "parseAudFromJwt error", t);
            return "";
        }
    }

    /**
     * Same payload decoding as parseAudFromJwt but reads email. Empty input returns "" before any
     * split, and any decoding or JSON failure also returns "".
     */
    private String parseEmailFromJwt(String jwt) {
        if (TextUtils.isEmpty(jwt)) {
            return "";
        }
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) {
                return "";
            }
            byte[] decoded = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String payloadJson = new String(decoded, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(payloadJson);
            return json.optString("email", "");
        } catch (Throwable t) {
            Log.e(TAG, "parseEmailFromJwt error", t);
            return "";
        }
    }

    /**
     * Takes the first non-empty email from, in turn, the JWT, the Firebase user and the first
     * Google provider entry, each trimmed. Example: a JWT email of only spaces trims to "" and
     * falls through to user.getEmail().
     */
    private String resolveBestEmail(AuthResult res, String jwtEmail) {
        String normalizedJwtEmail = TextUtils.isEmpty(jwtEmail) ? "" : jwtEmail.trim();
        if (!TextUtils.isEmpty(normalizedJwtEmail)) {
            return normalizedJwtEmail;
        }
        if (res == null || res.getUser() == null) {
            return "";
        }

        FirebaseUser user = res.getUser();
        String userEmail = user.getEmail();
        if (!TextUtils.isEmpty(userEmail)) {
            return userEmail.trim();
        }

        // Null entries and providers other than Google are skipped.
        for (UserInfo info : user.getProviderData()) {
            if (info == null) {
                continue;
            }
            if (GoogleAuthProvider.PROVIDER_ID.equals(info.getProviderId())
                    && !TextUtils.isEmpty(info.getEmail())) {
                return info.getEmail().trim();
            }
        }
        return "";
    }

    /**
     * Public, and also called by sendResult after each result. It does nothing without an activity
     * and CredentialManager. Otherwise it signs out of Firebase at once and, on API 28 and above,
     * clears Credential Manager state asynchronously, only logging the outcome.
     */
    public void signOut() {
        Activity activity = this.activity;
        CredentialManager credentialManager = this.credentialManager;
        if (activity == null || credentialManager == null) {
            return;
        }
        try {
            // Clear FirebaseAuth session and CredentialManager credential state.
            firebaseAuth.signOut();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                credentialManager.clearCredentialStateAsync(
                        new ClearCredentialStateRequest(),
                        null,
                        activity.getMainExecutor(),
                        new CredentialManagerCallback<Void, ClearCredentialException>() {
                            @Override
                            public void onResult(Void aVoid) {
                                Log.d(TAG, "clearCredentialStateAsync success");
                            }

                            @Override
                            public void onError(@NonNull ClearCredentialException e) {
                                Log.w(TAG, "clearCredentialStateAsync failed: " + safeMsg(e.getMessage()), e);
                            }
                        }
                );
            }

        } catch (Throwable t) {
            Log.e(TAG, "signOut error", t);
        }
    }
}
