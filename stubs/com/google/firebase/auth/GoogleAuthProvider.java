package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth (stubs/): credentials from a Google ID token.
 */
public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    /**
     * The access token is ignored here.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken);
    }
}
