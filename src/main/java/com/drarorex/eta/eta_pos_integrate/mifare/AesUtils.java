/*
 * Encode and decode differ only in the mode they pass to crypt, which builds a new cipher on every
 * call, so no cipher state carries from one call to the next.
 */
package com.drarorex.eta.eta_pos_integrate.mifare;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with no padding, as MIFARE Plus authentication uses it; a null iv means a zero iv.
 */
public class AesUtils {

    public static byte[] encode(byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, key, data, iv);
    }

    public static byte[] decode(byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException {
        return crypt(Cipher.DECRYPT_MODE, key, data, iv);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // With no padding, doFinal throws unless data is a whole number of 16-byte blocks, and the
        // key must be 16, 24 or 32 bytes.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv == null ? new byte[16] : iv));
        return cipher.doFinal(data);
    }
}
