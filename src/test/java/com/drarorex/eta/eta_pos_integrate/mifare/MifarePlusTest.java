/*
 * Tests mifarePlus against a MifarePlusReader that holds a patterned block image and the test key,
 * reached through PaxPiccProcessor.dal. Every read goes through authentication first, so a wrong
 * key, a missing card or an unproven second answer each give an empty string. The other tests pin
 * down the sector-to-block mapping, the MAC layout, the success check and which issuer key
 * verifySign picks. The rsaKey fields are static, so the signature test sets them and empties them
 * again.
 */
package com.drarorex.eta.eta_pos_integrate.mifare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarorex.eta.eta_pos_integrate.BytesUtil;
import com.drarorex.eta.eta_pos_integrate.picc.PaxPiccProcessor;
import com.pax.dal.IPicc;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import standin.MifarePlusReader;

@RunWith(RobolectricTestRunner.class)
public class MifarePlusTest {

    private static final byte[] TEST_KEY = Hex.decode("12345678123456781234567812345678");

    private final byte[] blocks = new byte[256 * 16];
    private MifarePlusReader reader;
    private final mifarePlus card = new mifarePlus();

    @Before
    public void setUp() {
        for (int i = 0; i < blocks.length; i++) {
            // (i * 7 + i / 16) cut to a byte gives each block its own pattern, so a read from the
            // wrong block shows up.
            blocks[i] = (byte) (i * 7 + i / 16);
        }
        reader = new MifarePlusReader(TEST_KEY, blocks);
        PaxPiccProcessor.dal = type -> reader;
    }

    private String blocksHex(int firstBlock, int count) {
        return BytesUtil.bytes2Hex(Arrays.copyOfRange(blocks, firstBlock * 16, (firstBlock + count) * 16));
    }

    @Test
    public void readsTheSectorBlocksAfterAuthentication() {
        // Sector 5 starts at block 20. Its three data blocks give 96 hex characters, followed by
        // 16 more for the 8 bytes the reader appends.
        String data = card.readSectorData(5);
        assertEquals(blocksHex(20, 3), data.substring(0, 96));
        assertEquals(96 + 16, data.length());
        assertTrue(card.log.toString().contains("authenticationinMIFAREPlusSL3: success"));

        // Sectors from 32 on hold 16 blocks, so sector 33 starts at 128 + 16 = 144.
        assertTrue(card.readSectorData(33, 2).startsWith(blocksHex(144, 2)));
    }

    @Test
    public void verifiesTheSignatureWithTheIssuersKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("04A1B2C3D4".getBytes(StandardCharsets.UTF_8));
        String signature = BytesUtil.bytes2Hex(signer.sign());
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        // An empty key makes verifySign return false rather than throw, as the UNIT and ASIM
        // checks show; ASIM and any unlisted issuer both use rsaKeyDefault.
        mifarePlus.rsaKeyDefault = "";
        mifarePlus.rsaKeyUnit = "";
        mifarePlus.rsaKeyVss = publicKey;

        assertTrue(card.verifySign("04A1B2C3D4", signature, CardIssuer.CardIssuer_VSS));
        assertFalse(card.verifySign("04A1B2C3D5", signature, CardIssuer.CardIssuer_VSS));
        assertFalse(card.verifySign("04A1B2C3D4", signature, CardIssuer.CardIssuer_UNIT));
        assertFalse(card.verifySign("04A1B2C3D4", signature, CardIssuer.CardIssuer_ASIM));

        mifarePlus.rsaKeyVss = "";
        mifarePlus.rsaKeyUnit = publicKey;
        assertTrue(card.verifySign("04A1B2C3D4", signature, CardIssuer.CardIssuer_UNIT));
        mifarePlus.rsaKeyUnit = "";
        mifarePlus.rsaKeyDefault = publicKey;
        assertTrue(card.verifySign("04A1B2C3D4", signature, CardIssuer.CardIssuer_ASIM));
        assertTrue(card.verifySign("04A1B2C3D4", signature, "OTHER"));
        mifarePlus.rsaKeyDefault = "";
    }

    @Test
    public void liveEnvironmentClearsTheTestKey() {
        // After live the read comes back empty; setting any other name, here "test", makes the
        // test key work again.
        card.setEnvironment(EnvironmentEnum.live);
        assertEquals("", card.readSectorData(1));

        card.setEnvironment("test");
        assertEquals(blocksHex(4, 3), card.readSectorData(1).substring(0, 96));
    }

    @Test
    public void wrongKeyOrNoCardReadsNothing() {
        card.aesKey = "00000000000000000000000000000000";
        assertEquals("", card.readSectorData(1));
        assertTrue(card.log.toString().contains("authenticationinMIFAREPlusSL3: fail"));

        card.aesKey = "12345678123456781234567812345678";
        // The reader throws PiccDevException with no card present, and the read still ends as an
        // empty string.
        reader.cardPresent = false;
        assertEquals("", card.readSectorData(1));

        // a card that answers the second step without proving it knows the key
        reader.cardPresent = true;
        // The forged answer carries the success byte and 32 zero bytes, which do not decrypt to
        // RndA rotated by one byte, so the read returns empty.
        byte[] unproven = BytesUtil.concatenate(new byte[]{MifarePlusReader.SUCCESS}, new byte[32]);
        IPicc forged = (send, recvLen) -> send[0] == 0x72 ? unproven : reader.cmdExchange(send, recvLen);
        PaxPiccProcessor.dal = type -> forged;
        assertEquals("", card.readSectorData(1));
    }

    @Test
    public void macCoversBothBytesOfTheCounterAndTheBlockNumber() {
        card.macKey = TEST_KEY;
        card.transactionId = Hex.decode("A1B2C3D4");
        card.cmdCounter = 0x0102;
        // The MAC input is command 0x32, the counter 0x0102 low byte first (02 01), the
        // transaction id, block 0x0304 low byte first (04 03) and count 03. The truncated MAC is
        // bytes 1, 3, …, 15 of the 16-byte CMAC.
        byte[] payload = Hex.decode("320201A1B2C3D4040303");
        byte[] mac = new byte[16];
        new CCMBlockCipher().calculateMac(TEST_KEY, payload, 0, payload.length, mac);
        byte[] expected = new byte[8];
        for (int i = 0; i < 8; i++) {
            expected[i] = mac[2 * i + 1];
        }
        assertArrayEquals(expected, card.computeTruncatedMac((byte) 0x32, 0x0304, 3));
    }

    @Test
    public void sectorsMapToTheirFirstBlock() {
        // Sectors 0 to 31 hold 4 blocks (31 * 4 = 124); from 32 on each holds 16, so sector 34
        // starts at 128 + 2 * 16 = 160.
        assertEquals(124, card.sectorToBlock(31));
        assertEquals(128, card.sectorToBlock(32));
        assertEquals(160, card.sectorToBlock(34));
    }

    @Test
    public void onlyAnAnswerStartingWith90IsASuccess() {
        assertTrue(card.isSuccessResponse(new byte[]{(byte) 0x90}));
        // Only the first byte counts: a 0x90 later in the answer does not, and an empty or null
        // answer is a failure.
        assertFalse(card.isSuccessResponse(new byte[]{0x06, (byte) 0x90}));
        assertFalse(card.isSuccessResponse(new byte[0]));
        assertFalse(card.isSuccessResponse(null));
    }
}
