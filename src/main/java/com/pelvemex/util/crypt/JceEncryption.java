/*
 * Static AES-GCM helpers for stored passwords. encrypt draws a fresh random IV on every call and
 * packs it in front of the cipher text, and decrypt splits that same layout apart again. Both
 * derive the key anew from the configured secret on every call, so text encrypted under one secret
 * decrypts only under that same secret.
 */
package com.pelvemex.util.crypt;

import com.pelvemex.alertmgmt.Constants;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

/**
 * Encrypts and decrypts stored passwords with AES in GCM mode. The AES key is derived from the
 * secret in the password.encryption.key setting, so no key is held in the code. The stored text
 * is the Base64 of a random 12-byte IV followed by the cipher text.
 */
public class JceEncryption {
    public static final String ENCRYPTION_KEY = "password.encryption.key";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * The 16-byte GCM tag that doFinal appends to the cipher text on encryption and checks on
     * decryption.
     */
    private static final int TAG_LENGTH_IN_BITS = 128;

    public static String encrypt(String plainText) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // Because each call gets a new IV, the same password encrypts to different text every
        // time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_IN_BITS, iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // The layout is 12 IV bytes, then the cipher text with the tag. For example, an 8-byte
        // password gives 12 + 8 + 16 = 36 bytes, which is 48 Base64 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length)
                .put(iv).put(cipherText).array());
    }

    public static String decrypt(String encryptedText) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(encryptedText);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read straight from the first 12 decoded bytes. Text shorter than that makes
        // the parameter spec throw, and altered text fails the tag check in doFinal.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_IN_BITS, bytes, 0, IV_LENGTH));
        byte[] plainText = cipher.doFinal(Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length));
        return new String(plainText, StandardCharsets.UTF_8);
    }

    /**
     * A 128-bit AES key made from the first half of the SHA-256 digest of the configured secret.
     * A missing or blank secret throws IllegalStateException.
     */
    private static SecretKeySpec getKey() throws Exception {
        String secret = Constants.get(ENCRYPTION_KEY);
        if (StringUtils.isBlank(secret)) {
            throw new IllegalStateException("Setting " + ENCRYPTION_KEY + " is blank");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
