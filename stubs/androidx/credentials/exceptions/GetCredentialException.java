package androidx.credentials.exceptions;

/**
 * Stand-in for AndroidX Credentials (stubs/): no credential could be had.
 */
public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
