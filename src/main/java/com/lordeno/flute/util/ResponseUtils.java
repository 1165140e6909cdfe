/*
 * Converts URL-safe Base64 to the standard alphabet, then decrypts it with AesCipher.
 */
package com.lordeno.flute.util;

public class ResponseUtils {


    public static String decode(String raw) throws Exception {
        raw = raw.replace('-', '+');
        raw = raw.replace('_', '/');
        return new AesCipher().decrypt(raw);
    }
}
