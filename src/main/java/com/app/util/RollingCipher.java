package com.app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes, for ids made from content such as a media URL.
 */
public final class RollingCipher {

    private RollingCipher() { }

    /** The SHA-1 hash of the bytes, in lowercase hex. */
    public static String hashToHex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            // SHA-1 gives 20 bytes, so the result is always 40 hex digits.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
