package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for Firebase Auth (stubs/): a signed-in user. Its ID token is minted here from the
 * user's own fields, as no Firebase server can sign one.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;
    private final UserInfo providerInfo;

    FirebaseUser(String uid, String email, String providerId) {
        this.uid = uid;
        this.email = email;
        this.providerInfo = new UserInfo(providerId, email);
    }

    public String getEmail() {
        return email;
    }

    public List<UserInfo> getProviderData() {
        return Collections.singletonList(providerInfo);
    }

    /**
     * forceRefresh is ignored, and the token is only base64url claims with no header or signature,
     * unlike the signed JWT that Firebase returns.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        try {
            JSONObject claims = new JSONObject()
                    .put("user_id", uid)
                    .put("email", email == null ? "" : email)
                    .put("sign_in_provider", providerInfo.getProviderId())
                    .put("iat", System.currentTimeMillis() / 1000);
            byte[] bytes = claims.toString().getBytes(StandardCharsets.UTF_8);
            return Tasks.forResult(new GetTokenResult(
                    Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
