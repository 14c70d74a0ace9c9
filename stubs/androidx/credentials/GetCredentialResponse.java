package androidx.credentials;

/**
 * Stand-in for AndroidX Credentials (stubs/): the credential a request produced.
 */
public class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
