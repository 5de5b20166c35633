package com.drarorex.eta.eta_pos_integrate.mifare;

import org.bouncycastle.util.encoders.Hex;

/** An AES key given in hex. */
public class AESKey {

    public final byte[] key;

    public AESKey(String hex) {
        key = Hex.decode(hex);
    }

    public byte[] getKey() {
        return key;
    }
}
