package androidx.credentials;

/**
 * Stand-in for AndroidX Credentials (stubs/): asks the providers to forget the signed-in user.
 */
public class ClearCredentialStateRequest {
}
