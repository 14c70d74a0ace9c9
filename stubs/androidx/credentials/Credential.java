package androidx.credentials;

/**
 * Stand-in for AndroidX Credentials (stubs/): Google sign-in needs Google Play services and
 * Google's servers. A credential handed back by CredentialManager.
 */
public abstract class Credential {
}
