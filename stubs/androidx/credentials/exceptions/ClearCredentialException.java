package androidx.credentials.exceptions;

/**
 * Stand-in for AndroidX Credentials (stubs/): the credential state could not be cleared.
 */
public class ClearCredentialException extends Exception {
    public ClearCredentialException(String message) {
        super(message);
    }
}
