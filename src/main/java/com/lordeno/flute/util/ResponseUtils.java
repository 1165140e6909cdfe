package com.lordeno.flute.util;

public class ResponseUtils {


    public static String decrypt(String raw) throws Exception {
        raw = raw.replace('-', '+');
        raw = raw.replace('_', '/');
        return new AesCipher().decrypt(raw);
    }
}
