/*
 * Decodes Base64 data masked by XOR with a repeating key, keeping the first half of the result as
 * UTF-8 text, and loads a raw sound resource whole into a byte array, giving null on any failure.
 */
package com.lordeno.flute.util;

import android.content.Context;
import android.util.Base64;

import com.lordeno.flute.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class CipherUtil {

    public static String decodeString(byte[] pDecode) {
        byte[] result = Base64.decode(pDecode, Base64.DEFAULT);
        byte[] decrypted = xorWithKey(result, "XOR_KEY_PLACEHOLDER");
        // Only the first half of the unmasked bytes is kept: with 10 decoded bytes, bytes 0 to 4
        // form the string, and an odd length rounds down.
        byte[] cloned = new byte[decrypted.length/2];
        for (int i=0; i<cloned.length; i++) {
            cloned[i] = decrypted[i];
        }
        String str = null;
        try {
            str = new String(cloned, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    public static byte[] xorWithKey(byte[] a, String key) {
        byte[] out = new byte[a.length];
        byte[] keyBytes = key.getBytes();
        int keyLength = key.getBytes().length;
        // The key index starts at the input length modulo the key length, not at zero. A 10-byte
        // input with a 4-byte key starts at key byte 2, then runs 3, 0, 1, 2. The key must not be
        // empty, since modulo by zero throws.
        int keyNo = a.length % keyLength;
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ keyBytes[keyNo]);
            keyNo++;
            if (keyNo >= keyLength) keyNo = 0;
        }
        return out;
    }

    public static byte[] loadSoundBytes(Context context) {

        byte[] result = null;
        try {
            InputStream stream = context.getResources().openRawResource(R.raw.sound);
            byte[] music = new byte[stream.available()];
            stream.read(music);
            stream.close();
            result = music;
        } catch (Exception e) {
        }
        return result;
    }
}
