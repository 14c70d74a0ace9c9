package com.appsflyer.attribution;

/**
 * Stand-in for the AppsFlyer SDK (stubs/): the answer to one request.
 */
public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String message);
}
