package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's login (stubs/; a sign-in service, its login screen and servers
 * are not here): logInWithReadPermissions starts the login screen ({@link #ACTION_LOGIN}) for
 * result with {@link #REQUEST_CODE}. Its answer: an {@link #EXTRA_ERROR} gives onError, RESULT_OK
 * gives onSuccess with the {@link #EXTRA_ACCESS_TOKEN} token, anything else onCancel.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 0xFB0;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager INSTANCE = new LoginManager();

    private AccessToken currentAccessToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sends an implicit ACTION_LOGIN intent; the real SDK opens its own login activity or a
     * browser.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putExtra("application_id", FacebookSdk.getApplicationId())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK) {
                // The token holds only the extra's string, which may be null; real tokens also
                // hold app and user ids.
                currentAccessToken = new AccessToken(data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN));
                callback.onSuccess(new LoginResult(currentAccessToken));
            } else {
                callback.onCancel();
            }
        });
    }

    public void logOut() {
        currentAccessToken = null;
    }
}
