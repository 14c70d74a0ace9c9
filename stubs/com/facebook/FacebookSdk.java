package com.facebook;

/**
 * Stand-in for the Facebook SDK (stubs/): the application id, which
 * com.facebook.internal.FacebookInitProvider reads from the manifest at app start.
 */
public final class FacebookSdk {
    private static volatile String sApplicationId;

    private FacebookSdk() {}

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }
}
