package com.drarorex.eta.eta_pos_integrate;

import org.bouncycastle.util.encoders.Hex;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/** Byte array helpers for the card exchange. */
public class BytesUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Upper-case hex of the bytes. */
    public static String bytes2Hex(byte[] bytes) {
        return Hex.toHexString(bytes).toUpperCase(Locale.ROOT);
    }

    public static byte[] concatenate(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** The bytes from index from up to, not including, index to. */
    public static byte[] copyOfRangeBytes(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }

    public static byte[] getRandomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
