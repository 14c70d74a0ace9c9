package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth (stubs/): what one sign-in provider knows of the user.
 */
public class UserInfo {
    private final String providerId;
    private final String email;

    UserInfo(String providerId, String email) {
        this.providerId = providerId;
        this.email = email;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getEmail() {
        return email;
    }
}
