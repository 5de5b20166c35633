package com.drarorex.eta.eta_pos_integrate.mifare;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/** Computes the MACs of the MIFARE Plus secure messaging. */
public class CCMBlockCipher {

    /** Writes the 16-byte AES-CMAC of data[offset, offset + length) into mac. */
    public void calculateMac(byte[] key, byte[] data, int offset, int length, byte[] mac) {
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key));
        cmac.update(data, offset, length);
        cmac.doFinal(mac, 0);
    }
}
