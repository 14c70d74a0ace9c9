package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth (stubs/; not served, and it needs Google's servers): a provider's
 * token to sign in with.
 */
public class AuthCredential {
    final String providerId;
    final String token;

    AuthCredential(String providerId, String token) {
        this.providerId = providerId;
        this.token = token;
    }
}
