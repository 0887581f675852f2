/*
 * Encrypts OAIDs for storage with AES-GCM, using a 128-bit key taken from the SHA-256 of a package
 * name. Each call draws a fresh 12-byte IV and puts it before the ciphertext, so the same text
 * encrypts differently every time. Failures come back as null and are never thrown.
 */
package com.tapsdk.tapad.oaid.impl;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAIDCrypto - 持久化 OAID 的加密（AES-128-GCM，随机 IV 置于密文前）
 */
public final class OAIDCrypto {

    private static final int KEY_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private OAIDCrypto() {
    }

    /**
     * @return 包名 SHA-256 的前 16 字节，失败时返回 null
     */
    public static byte[] deriveKey(String packageName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(packageName.getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest is cut to 16 bytes, which selects AES-128.
            return Arrays.copyOf(digest, KEY_LENGTH);
        } catch (Exception e) {
            // A null package name fails at getBytes and also ends here as null.
            return null;
        }
    }

    /**
     * @return Base64(IV + 密文)，任何失败返回 null
     */
    public static String encrypt(String text, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is 12 IV bytes followed by the ciphertext and its 16-byte tag: a 10-byte
            // text gives 38 bytes, or 52 Base64 characters.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            // NO_WRAP keeps the Base64 output on a single line with no line breaks.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
