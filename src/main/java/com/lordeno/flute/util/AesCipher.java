/*
 * Decrypts Base64 text with AES in CBC mode under a fixed key and IV held in static fields, and
 * returns the plaintext as trimmed UTF-8.
 */
package com.lordeno.flute.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static String keyText = "fluteSongKey2016";
    public static String ivText = "sdfghjkl34567890";
    public static final IvParameterSpec ivSpec = new IvParameterSpec(ivText.getBytes());
    public static final SecretKeySpec keySpec = new SecretKeySpec(keyText.getBytes(), "AES");

    private Cipher cipher;

    public AesCipher() {
        try {
            // With NoPadding, the decoded input must be a whole number of 16-byte blocks, or
            // doFinal throws.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (Exception e) {
        }
    }

    public String decrypt(String encoded) throws Exception {
        if (encoded == null || encoded.length() == 0)
            throw new Exception("Empty string");

        byte[] decrypted = null;
        try {
            // Initialising before each call restarts the chain at the fixed IV, so one instance
            // can decrypt many strings in turn.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            decrypted = cipher.doFinal(Base64.decode(encoded, Base64.DEFAULT));
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage() + " {" + encoded + "}");
        }

        String originalString = new String(decrypted, "UTF-8");
        // With NoPadding, any fill bytes stay in the output; trim removes those that are spaces or
        // control characters, NUL included.
        return originalString.trim();
    }

}
