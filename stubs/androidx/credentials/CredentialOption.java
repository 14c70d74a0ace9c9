package androidx.credentials;

/**
 * Stand-in for AndroidX Credentials (stubs/): one kind of credential a request asks for.
 */
public abstract class CredentialOption {
}
