package com.facebook;

/**
 * Stand-in for the Facebook SDK (stubs/): the answer to a login.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
