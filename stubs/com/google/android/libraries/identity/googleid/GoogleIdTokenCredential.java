package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

/**
 * Stand-in for Google ID (stubs/): a Google ID token carried as a custom credential.
 */
public class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String KEY_ID_TOKEN = "id_token";

    private final String idToken;

    public GoogleIdTokenCredential(String idToken) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, toBundle(idToken));
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        // A bundle without an id_token gives a credential with a null token here, while the Google
        // library's createFrom throws a parsing exception.
        return new GoogleIdTokenCredential(data.getString(KEY_ID_TOKEN));
    }

    public String getIdToken() {
        return idToken;
    }

    private static Bundle toBundle(String idToken) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ID_TOKEN, idToken);
        return bundle;
    }
}
