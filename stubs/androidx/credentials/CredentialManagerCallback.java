package androidx.credentials;

/**
 * Stand-in for AndroidX Credentials (stubs/): the answer to an asynchronous credential call.
 */
public interface CredentialManagerCallback<R, E extends Exception> {
    void onResult(R result);

    void onError(E e);
}
