/*
 * Hashes strings with a named MessageDigest algorithm and renders the digest as lowercase
 * hexadecimal.
 */
package com.caltelin.tabgame.system;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security {

    static final String LOG_TAG = Security.class.getName();

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    public static String convertToHex(byte[] data) {
        // Writes two characters per byte, high nibble first; masking drops sign extension, so byte
        // -1 becomes ff and 0x0A becomes 0a.
        char[] chars = new char[2 * data.length];
        for (int i = 0; i < data.length; ++i) {
            chars[2 * i] = HEX_CHARS[(data[i] & 0xF0) >>> 4];
            chars[2 * i + 1] = HEX_CHARS[data[i] & 0x0F];
        }
        return new String(chars);
    }

    public static String hash(String base, String alg) throws NoSuchAlgorithmException {
        try {
            MessageDigest digest = MessageDigest.getInstance(alg);
            // An unknown algorithm throws NoSuchAlgorithmException to the caller, while a missing
            // UTF-8 encoding is logged and yields null.
            byte[] bytes = base.getBytes("utf-8");
            digest.update(bytes, 0, bytes.length);
            byte[] hash = digest.digest();
            return convertToHex(hash);

        } catch (UnsupportedEncodingException ex) {
            Log.wtf(LOG_TAG, "UTF-8 should be available.", ex);
        }
        return null;
    }

}
