/*
 * Reads data from a contactless card sector over the PAX reader: readSectorData runs a two-step
 * AES authentication, derives session encryption and MAC keys from both sides' random bytes, then
 * calls readEv2Block to read blocks with a truncated MAC. Session state lives in instance fields:
 * macKey, transactionId and cmdCounter feed computeTruncatedMac, and readSectorData resets the
 * counter and replaces the keys on each authentication, so a read is only valid after a successful
 * authentication. Every exchange goes through sendApduAndroid, and sendCommand drops the leading
 * status byte. Progress is appended to the shared log buffer, and verifySign checks an RSA
 * signature with a per-issuer public key.
 */
package com.drarorex.eta.eta_pos_integrate.mifare;

import android.util.Log;

import com.pax.dal.IPicc;
import com.pax.dal.exceptions.PiccDevException;
import com.drarorex.eta.eta_pos_integrate.BytesUtil;
import com.drarorex.eta.eta_pos_integrate.RSACipher;
import com.drarorex.eta.eta_pos_integrate.picc.PaxPiccProcessor;

import java.util.Arrays;
import java.util.Objects;

public class mifarePlus {
    /**
     * The RSA public keys are static, so setEnvironment on any instance changes them for all
     * instances.
     */
    public static String rsaKeyDefault = "";
    public static String rsaKeyVss = "";
    public static String rsaKeyUnit = "";
    public static String environment = EnvironmentEnum.live;
    public int pendingCount = 0;
    /**
     * Command counter mixed into every MAC, low byte first; readSectorData resets it to zero and
     * readEv2Block increments it after each read, whether or not the read succeeded.
     */
    public int cmdCounter = 0;
    /**
     * Session keys derived during authentication; macKey signs read commands in
     * computeTruncatedMac.
     */
    public byte[] encKey = new byte[16];
    public byte[] macKey = new byte[16];
    /**
     * The first four bytes of the card's decrypted authentication answer, included in every MAC
     * payload.
     */
    public byte[] transactionId = new byte[4];
    public int authAttempts = 0;
    public StringBuffer log = new StringBuffer();
    public String defaultKeyA = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    public String cardKeyOne = "";
    public String cardKeyTwo = "";
    public String cardKeyThree = "";
    public String cardKeyFour="";
    public String aesKey = "12345678123456781234567812345678";
    public String cardKeyFive = "";
    /**
     * Sends read command 0x32 for numBlocks blocks starting at blockNr, followed by an 8-byte MAC,
     * and returns the card's reply without its status byte, or null on failure.
     */
    public byte[] readEv2Block(int blockNr, int numBlocks){
        byte[] pBlocks = null;
        byte bCmd = 50;
        byte[] macBytes = null;
        byte wBlockNr1 = (byte) ((blockNr >> 8) & 0xff);
        byte wBlockNr2 = (byte) (blockNr & 0xff);

        log.append("MfpEV2_Read--------ENTRY--------")
                .append(" bEncrypted=").append("00")
                .append("   bReadMaced=").append("00")
                .append("   bMacOnCmd=").append("01")
                .append("   wBlockNr=").append(BytesUtil.bytes2Hex(new byte[]{wBlockNr1, wBlockNr2}))
                .append("   bNumBlocks=").append("0" + numBlocks)
                .append("\n\n");
        macBytes = computeTruncatedMac(bCmd, blockNr, numBlocks);
        // The block number goes on the wire low byte first, so block 20 (0x0014) is sent as 14 00.
        byte[] data = new byte[]{bCmd, wBlockNr2, wBlockNr1, (byte) numBlocks};
        pBlocks = sendCommand(BytesUtil.concatenate(data, macBytes));
        String status = "";
        // the trailing 8 bytes (MAC) are left out of the log only
        byte[] logBlocks = pBlocks;
        if (pBlocks != null && pBlocks.length > 0){
            logBlocks = BytesUtil.copyOfRangeBytes(pBlocks, 0, pBlocks.length-8);
            status = "[STATUS = SUCCESS]";
        }else{
            status = "[STATUS = FAIL]";
        }
        log.append("MfpEV2_Read--------LEAVE--------")
                .append(" pBlocks=").append(logBlocks != null ? BytesUtil.bytes2Hex(logBlocks) : "")
                .append("   ")
                .append(status)
                .append("\n\n");
        cmdCounter++;

        return pBlocks;
    }

    /**
     * The payload is 10 bytes: cmd, cmdCounter low and high byte, the 4-byte transactionId, the
     * address low and high byte, and the block count. For command 0x32, counter 0, block 20 and 3
     * blocks, that is 32 00 00, the id, then 14 00 03. CCMBlockCipher fills the 16-byte mac from
     * macKey, and only bytes 1, 3, 5 … 15 are kept, giving the 8-byte MAC that is sent.
     */
    public byte[] computeTruncatedMac(byte cmd, int address, int blocks) {
        byte[] data = BytesUtil.concatenate(
                BytesUtil.concatenate(
                        BytesUtil.concatenate(BytesUtil.concatenate(
                                BytesUtil.concatenate(BytesUtil.concatenate(new byte[]{cmd},
                                        new byte[]{(byte) (cmdCounter & 0xff)}), new byte[]{(byte) ((cmdCounter >> 8) & 0xff)}),
                                transactionId), new byte[]{(byte) (address & 0xff)}),
                        new byte[]{(byte) ((address >> 8) & 0xff)}),
                new byte[]{(byte) blocks});

        log.append("--------------------------").append("\n<-------- payload: ").append(BytesUtil.bytes2Hex(data)).append("\n\n");
        // use CCMBlockCipher to compute the MAC
        byte mac[] = new byte[16];
        byte result[] = new byte[0];
        CCMBlockCipher cipher = new CCMBlockCipher();
        cipher.calculateMac(macKey, data, 0, data.length, mac);
        // keep only the odd-indexed bytes of the MAC
        for (int i = 0; i < 16; i++) {
            if (i % 2 == 0) {
                continue;
            } else {
                result = BytesUtil.concatenate(result, new byte[]{mac[i]});
            }
        }

        return result;
    }

    /**
     * On success, a reply such as 90 AA BB becomes AA BB. A reply that holds only the status byte
     * is returned whole, so callers still get a non-empty array, and any other reply gives null.
     */
    public byte[] sendCommand(byte[] command) {
        byte[] responseBytes = sendApduAndroid(command);
        String hex = responseBytes != null ? BytesUtil.bytes2Hex(responseBytes) : "";
        log.append("Send to card: ").append(BytesUtil.bytes2Hex(command)).append("\nRecv from card: ").append(hex).append("\n\n");

        if (!isSuccessResponse(responseBytes)) {
            return null;
        }

        return responseBytes.length == 1 ? responseBytes : BytesUtil.copyOfRangeBytes(responseBytes, 1, responseBytes.length);
    }

    public boolean isSuccessResponse(byte[] responseBytes) {
        if (responseBytes == null || responseBytes.length == 0) {
            return false;
        }

        // Only the first byte is checked, and it must be 0x90.
        return (responseBytes[0] & 0xFF) == 0x90;
    }

    public String readSectorData(int sectorNumber) {
        // Reads three blocks by default.
        return readSectorData(sectorNumber, 3);
    }

    public byte[] sendApduAndroid(byte[] commandApdu) {
        IPicc picc = null;
        byte[] apdu = null;
        try {
            picc = PaxPiccProcessor.getIPicc();
            // A reader exception is printed and turned into null, which sendCommand and
            // readSectorData treat as no reply; other exceptions propagate.
            apdu = picc.cmdExchange(commandApdu, 256);
        } catch (PiccDevException e) {
            e.printStackTrace();
            return null;
        }
        return apdu;
    }

    /**
     * Only aesKey differs between the branches: live empties it, any other value restores the
     * built-in key. The static RSA keys are emptied either way, and the static environment field
     * is not changed.
     */
    public void setEnvironment(String environment) {
        if (environment.equals(EnvironmentEnum.live)) {
            defaultKeyA = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
            cardKeyOne = "";
            cardKeyTwo = "";
            cardKeyThree = "";
            cardKeyFour = "";
            aesKey = "";
            cardKeyFive = "";
            rsaKeyDefault = "";
            rsaKeyVss = "";
            rsaKeyUnit = "";
        } else {
            defaultKeyA = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
            cardKeyOne = "";
            cardKeyTwo = "";
            cardKeyThree = "";
            cardKeyFour = "";
            aesKey = "12345678123456781234567812345678";
            cardKeyFive = "";
            rsaKeyDefault = "";
            rsaKeyVss = "";
            rsaKeyUnit = "";
        }
    }

    public boolean verifySign(String keyuIdMacId, String signatureValue, String cardIssuer) {
        boolean isVerify = false;

        String rsaPublickey = "";

        try {
            RSACipher rsaCipher = new RSACipher();
            // VSS uses rsaKeyVss, UNIT uses rsaKeyUnit, and any other issuer, null included, uses
            // rsaKeyDefault. Any exception during verification yields false.
            if (Objects.equals(cardIssuer, CardIssuer.CardIssuer_VSS)) {
                rsaPublickey = rsaKeyVss;
            } else if (Objects.equals(cardIssuer, CardIssuer.CardIssuer_ASIM) || !Objects.equals(cardIssuer, CardIssuer.CardIssuer_UNIT)) {
                rsaPublickey = rsaKeyDefault;
            } else {
                rsaPublickey = rsaKeyUnit;
            }
            Log.d("processDetectForEMV_AB", "verifySign.keyuIdMacId=" + keyuIdMacId);
            Log.d("processDetectForEMV_AB", "verifySign.signatureValue=" + signatureValue);
            Log.d("processDetectForEMV_AB", "verifySign.rsaPublickey=" + rsaPublickey);
            isVerify = rsaCipher.verify(keyuIdMacId, rsaPublickey, signatureValue);
        } catch (Exception e) {
            Log.d("error", e.getMessage());
            isVerify = false;
        }

        return isVerify;
    }

    public int sectorToBlock(int sectorNumber) {
        // Sectors below 32 are four blocks each, and later sectors are sixteen blocks from block
        // 128 on. Sector 5 gives 20, and sector 33 gives 128 + 16 = 144.
        return sectorNumber < 32 ? sectorNumber * 4 : 128 + ((sectorNumber - 32) * 16);
    }

    /**
     * Reads blockNumber blocks from the start of the sector. It returns their hex on success and
     * "" when authentication or the read fails or anything throws. When the first reply lacks the
     * 0x90 status or is too short, it logs the exchange and returns that reply's hex unchanged.
     */
    public String readSectorData(int sectorNumber, int blockNumber) {
        String hexresponseApdu = "";
        byte[] rawoutData = null;
        AESKey sectorKey = null;
        byte[] sendData;
        byte[] responseApdu;
        try {
            // A fresh authentication starts a new MAC sequence, so the counter must be zero before
            // the first read.
            pendingCount = 0;
            cmdCounter = 0;
            // The sector's key address is sector * 2 + 0x4000, sent low byte first: sector 1 gives
            // 0x4002 and the command 70 02 40 00.
            int blockNr = sectorNumber * 2 + 0x4000;
            int[] addressBytes = new int[]{(blockNr >> 8) & 0xff, (blockNr) & 0xff};
            // first authentication step for the sector key
            sendData = new byte[]{0x70, (byte) addressBytes[1], (byte) addressBytes[0], 0x00};
            responseApdu = sendApduAndroid(sendData);
            if (responseApdu != null) {
                hexresponseApdu = BytesUtil.bytes2Hex(responseApdu);
            }
            Log.d("readSectorData","hexresponseApdu ='" + hexresponseApdu + "");
            if (hexresponseApdu.startsWith("90") && responseApdu != null && responseApdu.length > 2) {
                rawoutData = BytesUtil.copyOfRangeBytes(responseApdu, 1, responseApdu.length);
                if (rawoutData != null && rawoutData.length > 0) {
                    // Seventeen random bytes are drawn, but only the first sixteen are used as
                    // RndA in the command and in the rotation check.
                    byte[] randomA = BytesUtil.getRandomBytes(17);
                    sectorKey = new AESKey(aesKey);
                    byte[] encryptedRndB = BytesUtil.copyOfRangeBytes(rawoutData, 0, 16);
                    byte[] RndB = AesUtils.decode(sectorKey.getKey(), encryptedRndB, null);
                    log.append("////rawoutData").append("\n--------> send: " + BytesUtil.bytes2Hex(encryptedRndB)).append("\n<-------- Response: " + BytesUtil.bytes2Hex(RndB) + "").append("");

                    // Appending RndB[0] lets bytes 1 through 16 of RndBTemp serve as RndB rotated
                    // left by one byte. For indices below 16, RndBTemp matches RndB.
                    byte[] RndBTemp = BytesUtil.concatenate(RndB, new byte[]{RndB[0]});
                    log.append("////RndBTemp").append("\n--------> send: " + BytesUtil.bytes2Hex(RndB)).append("\n<-------- Response: " + BytesUtil.bytes2Hex(RndB) + "").append("");

                    // second authentication step: encrypted random bytes of both sides
                    byte[] rndAbCmd = new byte[1 + 32];
                    rndAbCmd[0] = 0x72;
                    // The plaintext is RndA followed by rotated RndB, 32 bytes, encrypted with the
                    // sector key before being sent after 0x72.
                    byte[] rndAbCmdRnd = new byte[16 + 16];
                    System.arraycopy(randomA, 0, rndAbCmdRnd, 0, 16);
                    System.arraycopy(RndBTemp, 1, rndAbCmdRnd, 16, 16);
                    byte[] rawEncode = AesUtils.encode(sectorKey.getKey(), rndAbCmdRnd, null);
                    log.append("////AesUtils.encode").append("\n--------> send: " + BytesUtil.bytes2Hex(rndAbCmdRnd)).append("\n<-------- Response: " + BytesUtil.bytes2Hex(rawEncode) + "").append("");
                    System.arraycopy(rawEncode, 0, rndAbCmd, 1, 32);
                    byte[] response = sendCommand(rndAbCmd);
                    log.append("-------------" + authAttempts + "-------------").append("\n--------> authenticationinMIFAREPlusSL3: " + ((response != null && response.length > 0) ? "success" : "fail") + "").append("");
                    authAttempts++;
                    if (response != null && response.length > 0) {
                        byte[] encryptedAnswer = BytesUtil.copyOfRangeBytes(response, 0, 16 + 16);
                        byte[] answer = AesUtils.decode(sectorKey.getKey(), encryptedAnswer, null);
                        // the card proves the key by sending back RndA rotated left by one byte
                        byte[] RndARotated = BytesUtil.concatenate(BytesUtil.copyOfRangeBytes(randomA, 1, 16), new byte[]{randomA[0]});
                        // The decrypted answer holds the transaction id in bytes 0 to 3 and
                        // rotated RndA in bytes 4 to 19. A mismatch means the card does not hold
                        // the same key, so the read is abandoned.
                        if (!Arrays.equals(BytesUtil.copyOfRangeBytes(answer, 4, 20), RndARotated)) {
                            return "";
                        }
                        log.append("--------------------------").append("\n<-------- RndB: " + BytesUtil.bytes2Hex(RndBTemp) + "").append("");
                        // derive the session encryption key
                        encKey = new byte[16];
                        encKey[0] = 0x00;
                        System.arraycopy(randomA, 11, encKey, 0, 5);
                        System.arraycopy(RndBTemp, 11, encKey, 0 + 5, 5);
                        for (int i = 0; i < 5; i++) {
                            encKey[10 + i] = (byte) (randomA[4 + i] ^ RndBTemp[4 + i]);
                        }
                        encKey[15] = 0x11;
                        encKey = AesUtils.encode(sectorKey.getKey(), encKey, null);
                        log.append("--------------------------").append("\n<-------- kenc: " + BytesUtil.bytes2Hex(encKey) + "").append("");
                        // derive the session MAC key
                        macKey = new byte[16];
                        macKey[0] = 0x00;
                        System.arraycopy(randomA, 7, macKey, 0, 5);
                        System.arraycopy(RndBTemp, 7, macKey, 0 + 5, 5);
                        for (int i = 0; i < 5; i++) {
                            macKey[10 + i] = (byte) (randomA[0 + i] ^ RndBTemp[0 + i]);
                        }
                        macKey[15] = 0x22;
                        macKey = AesUtils.encode(sectorKey.getKey(), macKey, null);
                        log.append("--------------------------").append("\n<-------- kmac: " + BytesUtil.bytes2Hex(macKey) + "").append("");
                        transactionId = BytesUtil.copyOfRangeBytes(answer, 0, 4);

                        Log.d("info", "Authentication OK");
                        // The read must come after macKey and transactionId are set, because its
                        // MAC depends on both.
                        byte[] bytesRead = readEv2Block(sectorToBlock(sectorNumber), blockNumber);
                        if (bytesRead != null && bytesRead.length > 0) {
                            hexresponseApdu = BytesUtil.bytes2Hex(bytesRead);
                        } else {
                            hexresponseApdu = "";
                        }
                        return hexresponseApdu;
                    }
                }
                return "";
            }
        } catch (Exception e) {
            Log.d("error", e.getMessage());
            return "";
        }
        try {
            // Reached only when the first reply did not qualify. A logging failure is caught so
            // the reply hex is still returned.
            log.append("////readSectorData").append("\n--------> send: " + BytesUtil.bytes2Hex(sendData)).append("\n<-------- Response: " + BytesUtil.bytes2Hex(responseApdu) + "").append("");
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
        return hexresponseApdu;
    }
}
