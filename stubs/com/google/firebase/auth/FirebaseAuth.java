package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Firebase Auth (stubs/; not served, and it needs Google's servers): signs in with a
 * provider credential locally. The user's uid is derived from the provider and its token's
 * subject; a Google ID token's payload gives the email, a Facebook token none. An empty token
 * fails the sign-in.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.token == null || credential.token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("credential token is empty"));
        }
        // The token's payload is read without checking its signature, and an unreadable token
        // gives an empty payload instead of a failure; Firebase checks the token on its servers
        // and fails the task.
        String email = GoogleAuthProvider.PROVIDER_ID.equals(credential.providerId)
                ? readJwtPayload(credential.token).optString("email", null) : null;
        String subject = email == null ? credential.token : email;
        String uid = UUID.nameUUIDFromBytes((credential.providerId + ":" + subject)
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        currentUser = new FirebaseUser(uid, email, credential.providerId);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public void signOut() {
        currentUser = null;
    }

    private static JSONObject readJwtPayload(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
