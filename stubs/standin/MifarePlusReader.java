/*
 * Stand-in for a PAX terminal's contactless reader with a MIFARE Plus SL3 card on it, made from
 * one sector key and the card's 16-byte blocks. It answers first authentication (0x70), its second
 * step (0x72) and a plain read (0x32); it does not check MACs.
 */
package standin;

import com.pax.dal.IPicc;
import com.pax.dal.exceptions.PiccDevException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MifarePlusReader implements IPicc {

    public static final byte SUCCESS = (byte) 0x90;
    public static final byte AUTHENTICATION_ERROR = 0x06;

    public final byte[] key;
    public final byte[] blocks;
    public boolean cardPresent = true;
    private final SecureRandom random = new SecureRandom();
    private byte[] rndB = new byte[16];

    public MifarePlusReader(byte[] key, byte[] blocks) {
        this.key = key;
        this.blocks = blocks;
    }

    @Override
    public byte[] cmdExchange(byte[] send, int recvLen) throws PiccDevException {
        if (!cardPresent) {
            throw new PiccDevException("no card in the field");
        }
        try {
            switch (send[0]) {
                case 0x70:
                    random.nextBytes(rndB);
                    return answer(aes(Cipher.ENCRYPT_MODE, rndB));
                case 0x72:
                    byte[] plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(send, 1, 33));
                    if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 32), rotate(rndB))) {
                        return new byte[]{AUTHENTICATION_ERROR};
                    }
                    // TI, RndA rotated left by one byte, and zero capabilities
                    byte[] result = new byte[32];
                    random.nextBytes(result);
                    System.arraycopy(rotate(Arrays.copyOfRange(plain, 0, 16)), 0, result, 4, 16);
                    Arrays.fill(result, 20, 32, (byte) 0);
                    return answer(aes(Cipher.ENCRYPT_MODE, result));
                case 0x32:
                    int start = ((send[1] & 0xff) | ((send[2] & 0xff) << 8)) * 16;
                    byte[] read = Arrays.copyOfRange(blocks, start, start + (send[3] & 0xff) * 16);
                    // The 8 bytes after the blocks are where a MIFARE Plus card puts the MAC of
                    // its answer; here they are all zero instead of a MAC.
                    return answer(Arrays.copyOf(read, read.length + 8));
                default:
                    throw new PiccDevException("unknown command");
            }
        } catch (GeneralSecurityException e) {
            throw new PiccDevException(e.toString());
        }
    }

    private byte[] aes(int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    private static byte[] rotate(byte[] data) {
        byte[] rotated = Arrays.copyOfRange(data, 1, data.length + 1);
        rotated[data.length - 1] = data[0];
        return rotated;
    }

    private static byte[] answer(byte[] data) {
        byte[] answer = new byte[data.length + 1];
        answer[0] = SUCCESS;
        System.arraycopy(data, 0, answer, 1, data.length);
        return answer;
    }
}
