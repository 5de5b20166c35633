package com.drarorex.eta.eta_pos_integrate;

import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Checks a card's RSA signature. */
public class RSACipher {

    /**
     * Verifies a SHA256withRSA signature, given in hex as card data is read, over the UTF-8 bytes
     * of data with a public key given as Base64 of its X.509 encoding. A bad key or signature
     * throws.
     */
    public boolean verify(String data, String publicKey, String signature) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Hex.decode(signature));
    }
}
