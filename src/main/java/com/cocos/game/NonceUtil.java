/*
 * Produces random nonces: length bytes from SecureRandom, encoded as URL-safe Base64 with no
 * padding or line breaks; the default of 32 bytes gives a 43-character string.
 */
package com.cocos.game;

import android.util.Base64;

import java.security.SecureRandom;

public class NonceUtil {
    public static String generateSecureRandomNonce(int length) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] nonceBytes = new byte[length];
        secureRandom.nextBytes(nonceBytes);

        // 转换为 Base64 字符串
        return Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String generateSecureRandomNonce() {
        return generateSecureRandomNonce(32);
    }
}
