/*
 * Unlike AndroidX, which shows a sign-in sheet and returns a token signed by Google, this stub
 * builds the ID token on the device from the first AccountManager account and ignores the passed
 * context and CancellationSignal. Clearing always succeeds at once.
 */
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Stand-in for AndroidX Credentials' CredentialManager and the Google provider behind it
 * (stubs/): Google sign-in needs Google Play services and Google's servers. A Sign in with Google
 * request is answered from the device's first Google account (AccountManager type
 * {@code com.google}) with an ID token (a JWT) whose {@code aud} is the option's server client id
 * and whose {@code email} is the account name. No account gives onError.
 */
public class CredentialManager {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context context;

    private CredentialManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager(context);
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal signal,
                                   Executor executor,
                                   CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GetSignInWithGoogleOption option = null;
        for (CredentialOption candidate : request.getCredentialOptions()) {
            if (candidate instanceof GetSignInWithGoogleOption) {
                option = (GetSignInWithGoogleOption) candidate;
            }
        }
        Account[] accounts = AccountManager.get(this.context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (option == null || accounts.length == 0) {
            String message = option == null ? "no supported credential option" : "no Google account on this device";
            executor.execute(() -> callback.onError(new GetCredentialException(message)));
            return;
        }
        try {
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", option.getServerClientId())
                                        .put("email", accounts[0].name)
                    .put("nonce", option.getNonce() == null ? "" : option.getNonce())
                    .put("iat", System.currentTimeMillis() / 1000);
            String unsigned = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString());
            // This is only a SHA-256 of the header and claims, not the RS256 signature by Google
            // that real ID tokens carry.
            byte[] signature = MessageDigest.getInstance("SHA-256").digest(unsigned.getBytes(StandardCharsets.UTF_8));
            String idToken = unsigned + "." + encode(signature);
            GetCredentialResponse response = new GetCredentialResponse(new GoogleIdTokenCredential(idToken));
            executor.execute(() -> callback.onResult(response));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new GetCredentialException(e.getMessage())));
        }
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal signal,
                                          Executor executor,
                                          CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    private static String encode(String text) {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
