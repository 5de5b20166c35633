/*
 * Runs the library end to end under Robolectric and prints each result instead of asserting it.
 * NyxPrinterService is registered as the answer to the printer bind intent, and a MifarePlusReader
 * as the PAX reader. The test then binds, builds and commits a receipt, reads sector 2 of the card
 * and checks an RSA signature over that sector. Idling the main looper after bind and after commit
 * is what makes the callbacks posted there run.
 */
package com.drarorex.eta.eta_pos_integrate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.drarorex.eta.eta_pos_integrate.mifare.CardIssuer;
import com.drarorex.eta.eta_pos_integrate.mifare.mifarePlus;
import com.drarorex.eta.eta_pos_integrate.picc.PaxPiccProcessor;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import standin.MifarePlusReader;
import standin.NyxPrinterService;

/**
 * The README's example: the host's part (the stand-in printer service and card reader), then the
 * library used as an app would use it. Run with mvn -B test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    @Test
    public void run() throws Exception {
        // The host: the printer service app installed and answering the bind, a card on the reader.
        Application app = RuntimeEnvironment.getApplication();
        // NyxPrinterService writes the pages it prints into this folder, so printer.lastPage later
        // points inside target/example.
        File folder = new File("target/example");
        folder.mkdirs();
        NyxPrinterService printer = new NyxPrinterService(folder);
        PackageInfo info = new PackageInfo();
        // The bind resolves only because the package is installed and this action-plus-package
        // intent is mapped to printer; NyxPrintHelperTest shows bind staying inactive without
        // that.
        info.packageName = NyxPrintHelper.SERVICE_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.nyx.printerservice.IPrinterService").setPackage(NyxPrintHelper.SERVICE_PACKAGE),
                new ComponentName(NyxPrintHelper.SERVICE_PACKAGE, "PrinterService"), printer);
        // Sector 2 starts at block 8, since sectors below 32 hold 4 blocks. The 26-byte holder
        // text fills block 8 and the first 10 bytes of block 9, and the rest stays zero.
        byte[] cardBlocks = new byte[64 * 16];
        byte[] holder = "ETA CARD 0042 NGUYEN VAN A".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(holder, 0, cardBlocks, 8 * 16, holder.length);
        // The card's sector key is the library's test key.
        byte[] sectorKey = Hex.decode("12345678123456781234567812345678");
        MifarePlusReader reader = new MifarePlusReader(sectorKey, cardBlocks);
        // IDAL has a single method, so a lambda serves; it ignores the reader type and returns
        // this reader every time.
        PaxPiccProcessor.dal = type -> reader;

        // The app.
        NyxPrintHelper printHelper = NyxPrintHelper.getInstance();
        printHelper.bind(app);
        // Robolectric delivers onServiceConnected through the main looper, so the helper has no
        // binder until this idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("printer active=" + printHelper.isActive() + " connected=" + printHelper.isConnected());
        System.out.println("service version: " + NyxPrintHelper.readStringFromService(printHelper));

        printHelper.begin();
        printHelper.text("ETA COFFEE\n", 32, true, false);
        printHelper.setAlign(0);
        printHelper.text("Receipt 0042\n", 24, false, true);
        printHelper.table(new String[]{"Tea", "x2", "30.000"}, new int[]{2, 1, 1}, new int[]{0, 1, 2}, 22);
        printHelper.table(new String[]{"Cake", "x1", "25.000"}, new int[]{2, 1, 1}, new int[]{0, 1, 2}, 22);
        printHelper.qr("ETA-0042", 6, 1);
        printHelper.commit((code, text) -> System.out.println("commit: " + code + " " + text));
        // Waiting on an empty task lets the commit's print work finish first, as the tests also
        // rely on. The idle then delivers the listener call that CommitTask posts to the main
        // thread.
        printHelper.printExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("printed page: " + printer.lastPage.getAbsolutePath());
        int status = printHelper.getPrinterStatus();
        System.out.println("status: " + status + " " + NyxPrintHelper.describe(status));

        mifarePlus card = new mifarePlus();
        String sector = card.readSectorData(2);
        System.out.println("sector 2: " + sector);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair issuerKeys = generator.generateKeyPair();
        mifarePlus.rsaKeyVss = Base64.getEncoder().encodeToString(issuerKeys.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(issuerKeys.getPrivate());
        signer.update(sector.getBytes(StandardCharsets.UTF_8));
        String signature = BytesUtil.bytes2Hex(signer.sign());
        System.out.println("signature by VSS verifies: " + card.verifySign(sector, signature, CardIssuer.CardIssuer_VSS));
        // UNIT is checked against rsaKeyUnit, which this run never sets, so the VSS signature is
        // not expected to verify there.
        System.out.println("same signature as UNIT verifies: " + card.verifySign(sector, signature, CardIssuer.CardIssuer_UNIT));
    }
}
