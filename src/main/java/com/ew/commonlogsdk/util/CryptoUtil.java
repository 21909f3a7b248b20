/*
 * Encrypts to and decrypts from Base64 text. It makes a fresh Cipher on each call, so calls share
 * no state across threads.
 */
package com.ew.commonlogsdk.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 16-character key, the ciphertext carried as Base64 text. Stored records and request
 * bodies use the same cipher.
 */
public final class CryptoUtil {

    /**
     * ECB takes no IV, so the key alone is enough to decrypt.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private CryptoUtil() {
    }

    public static String encrypt(String plainText, String key) throws GeneralSecurityException {
        return encrypt(plainText.getBytes(StandardCharsets.UTF_8), key);
    }

    public static String encrypt(byte[] data, String key) throws GeneralSecurityException {
        // PKCS5 padding rounds up to the next 16-byte block: 5 bytes become 16 bytes of
        // ciphertext, which is 24 Base64 characters, while 16 bytes become 32.
        return String.valueOf(Base64.encode(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data)));
    }

    public static String decrypt(String cipherText, String key) throws GeneralSecurityException {
        // Text that is not Base64 throws IllegalArgumentException, which is unchecked and not a
        // GeneralSecurityException.
        byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText.toCharArray()));
        return new String(data, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key's UTF-8 bytes must number 16, 24 or 32, or init throws InvalidKeyException; a
        // null key throws NullPointerException.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
