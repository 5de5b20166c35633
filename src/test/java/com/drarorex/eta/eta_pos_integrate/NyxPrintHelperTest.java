/*
 * Tests NyxPrintHelper under Robolectric against a NyxPrinterService that records what it
 * receives: linesFed, outOfPaper, the stacked page and the last page written as a PNG. Most tests
 * connect through the mapped bind intent; the strip tests work on the collected bitmaps without
 * any service. The helper from getInstance carries binder, bind and collecting state, so setUp
 * clears those before each test. Asynchronous results are read only after idle has drained both
 * executors and the main looper.
 */
package com.drarorex.eta.eta_pos_integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.NyxPrinterService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NyxPrintHelperTest {

    private final NyxPrintHelper helper = NyxPrintHelper.getInstance();
    private final List<Object> results = new ArrayList<>();
    /**
     * Appends the code and then the message, so one report adds two entries and two reports add
     * four.
     */
    private final NyxPrintHelper.ResultListener listener = (code, info) -> results.addAll(Arrays.asList(code, info));
    private Application app;
    private NyxPrinterService printer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        helper.service = null;
        helper.bindRequested = false;
        helper.context = null;
        helper.collecting = false;
        helper.committed = false;
        printer = new NyxPrinterService(app.getCacheDir());
    }

    private void installPrinter() {
        PackageInfo info = new PackageInfo();
        info.packageName = NyxPrintHelper.SERVICE_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent intent = new Intent("net.nyx.printerservice.IPrinterService").setPackage(NyxPrintHelper.SERVICE_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(NyxPrintHelper.SERVICE_PACKAGE, "PrinterService"), printer);
    }

    private void connect() throws Exception {
        installPrinter();
        helper.bind(app);
        idle();
    }

    /** Waits for both worker threads, then runs what they posted to the main thread. */
    private void idle() throws Exception {
        helper.printExecutor.submit(() -> { }).get();
        helper.statusExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap readLastPage() throws Exception {
        byte[] png = Files.readAllBytes(printer.lastPage.toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /**
     * Scans column by column from the left and returns the first x with an opaque black pixel
     * (ARGB 0xFF000000) in rows top up to bottom, or -1 if there is none.
     */
    private static int inkLeft(Bitmap bitmap, int top, int bottom) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = top; y < bottom; y++) {
                if (bitmap.getPixel(x, y) == -16777216) {
                    return x;
                }
            }
        }
        return -1;
    }

    @Test
    public void bindConnectsToTheInstalledService() throws Exception {
        // No package is installed yet, so bind finds no service and leaves bindRequested false.
        helper.bind(app);
        assertFalse(helper.isActive());
        assertFalse(helper.bindRequested);

        connect();
        assertTrue(helper.isActive());
        assertTrue(helper.isConnected());
        helper.connection.onServiceDisconnected(null);
        assertFalse(helper.isConnected());
    }

    @Test
    public void commitPrintsTheReceiptOnTheService() throws Exception {
        connect();
        ShadowLog.setLoggable("NyxPrintHelper", Log.DEBUG);
        Bitmap logo = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(-16777216);
        helper.begin();
        helper.text("TOTAL 10.00\n", 24, true, false);
        helper.table(new String[]{"Tea", "2", "10.00"}, new int[]{2, 1, 1}, new int[]{0, 1, 2}, 0);
        helper.image(logo);
        helper.qr("receipt 1", 4, 1);
        helper.commit(listener);
        idle();

        assertEquals(Arrays.asList(0, "ok"), results);
        // A successful print ends with a 100-line paper-out, against 10 lines for a plain feed.
        assertEquals(100, printer.linesFed);
        Bitmap page = readLastPage();
        assertEquals(384, page.getWidth());
        // Ink in the top 24 rows comes from the bold text, and ink in the bottom 60 rows from the
        // QR, which is the last item.
        assertTrue(inkLeft(page, 0, 24) >= 0);
        assertTrue(inkLeft(page, page.getHeight() - 60, page.getHeight()) >= 0);
        assertTrue(new File(app.getExternalFilesDir(null), "nyx_last_page.png").exists());
    }

    @Test
    public void feedSendsPaperOutExceptWhileCollectingAndRightAfterACommit() throws Exception {
        connect();
        helper.begin();
        // The first feed falls between begin and commit, and the second comes right after the
        // commit, so neither reaches the service. The commit had nothing collected, and it feeds
        // nothing either, so linesFed stays 0.
        helper.feed();
        helper.commit(null);
        helper.feed();
        idle();
        assertEquals(0, printer.linesFed);

        helper.feed();
        idle();
        assertEquals(10, printer.linesFed);
    }

    @Test
    public void statusAndCommitReportNoPaper() throws Exception {
        connect();
        assertEquals(0, helper.getPrinterStatus());
        printer.outOfPaper = true;
        assertEquals(NyxPrintHelper.STATUS_NO_PAPER, helper.getPrinterStatus());

        helper.getPrinterStatusAsync(listener);
        helper.begin();
        helper.text("x\n", 24, false, false);
        helper.commit(listener);
        idle();
        // The async status and the commit both report the no-paper code, and page stays null
        // because nothing was stacked.
        assertEquals(Arrays.asList(-1203, "Máy in hết giấy", -1203, "Máy in hết giấy"), results);
        assertEquals(null, printer.page);
    }

    @Test
    public void readsTheServiceVersion() throws Exception {
        connect();
        assertEquals(NyxPrinterService.VERSION, NyxPrintHelper.readStringFromService(helper));
    }

    @Test
    public void describesKnownAndUnknownCodes() {
        assertEquals("ok", NyxPrintHelper.describe(0));
        assertEquals("Không kết nối được dịch vụ in NYX", NyxPrintHelper.describe(-9999));
        assertEquals("Lỗi máy in NYX: -7", NyxPrintHelper.describe(-7));
    }

    @Test
    public void withoutABinderCallsAnswerUnavailableAndRebind() throws Exception {
        installPrinter();
        // Only the context is set and there is no binder, so commit reports -9999. The helper then
        // binds again from that context, and the idle lets that bind complete.
        helper.context = app;
        helper.begin();
        helper.text("x\n", 24, false, false);
        helper.commit(listener);
        idle();
        assertEquals(Arrays.asList(-9999, "Không kết nối được dịch vụ in NYX"), results);
        assertTrue(helper.isConnected());

        helper.service = null;
        helper.bindRequested = false;
        assertEquals(NyxPrintHelper.STATUS_UNAVAILABLE, helper.getPrinterStatus());
        idle();
        assertTrue(helper.isConnected());
    }

    @Test
    public void textSplitsOnNewlinesAndEmptyLinesBecomeBlankStrips() {
        helper.begin();
        // "A" becomes a strip at the first newline, and the empty line becomes a 28-row blank
        // strip. "B" waits in pendingText because no newline or commit has ended it.
        helper.text("A\n\nB", 24, false, false);
        assertEquals(2, helper.bitmaps.size());
        assertEquals(28, helper.bitmaps.get(1).getHeight());
        assertEquals("B", helper.pendingText.toString());
    }

    @Test
    public void tableSplitsTheWidthByWeight() {
        helper.begin();
        // Across width 384, weights 3:1 put the second cell at 288. Weights 0 and -2 both count as
        // equal, giving 192. A single weight for three cells gives each an equal share, so the
        // third cell starts at 256. The 8-pixel slack covers where the W's ink begins inside its
        // cell.
        helper.table(new String[]{"", "W"}, new int[]{3, 1}, null, 0);
        helper.table(new String[]{"", "W"}, new int[]{0, -2}, null, 0);
        helper.table(new String[]{"", "", "W"}, new int[]{1}, null, 0);
        int[] cellStarts = {288, 192, 256};
        for (int i = 0; i < 3; i++) {
            int left = inkLeft(helper.bitmaps.get(i), 0, helper.bitmaps.get(i).getHeight());
            assertTrue("table " + i + " ink at " + left, left >= cellStarts[i] && left < cellStarts[i] + 8);
        }
    }

    @Test
    public void imagesScaleTo384AndFollowTheAlignment() {
        helper.begin();
        // 768x200 is scaled to the 384 width with its aspect kept, so its height halves to 100.
        helper.image(Bitmap.createBitmap(768, 200, Bitmap.Config.ARGB_8888));
        Bitmap dark = Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888);
        dark.eraseColor(-16777216);
        helper.image(dark);
        helper.setAlign(2);
        helper.image(dark);

        assertEquals(384, helper.bitmaps.get(0).getWidth());
        assertEquals(100, helper.bitmaps.get(0).getHeight());
        // A 200-wide image leaves 184 spare columns. Centered it starts at 92, and right-aligned
        // after setAlign(2) it starts at 184.
        assertEquals(92, inkLeft(helper.bitmaps.get(1), 0, 10));
        assertEquals(184, inkLeft(helper.bitmaps.get(2), 0, 10));
    }

    @Test
    public void pagesGoOutIn240RowChunksAndTheFirstFailureStopsThem() throws Exception {
        final List<Integer> stackedHeights = new ArrayList<>();
        // Records the page height after each code 11 call and turns outOfPaper on during the
        // fourth such call.
        printer = new NyxPrinterService(app.getCacheDir()) {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                boolean handled = super.onTransact(code, data, reply, flags);
                if (code == 11) {
                    stackedHeights.add(page.getHeight());
                    outOfPaper = stackedHeights.size() == 4;
                }
                return handled;
            }
        };
        connect();
        ArrayList<Bitmap> strips = new ArrayList<>();
        strips.add(NyxPrintHelper.createBlankBitmap(600));
        assertEquals(0, helper.printBitmaps(strips));
        // The 600-row strip goes out in 240-row chunks, so the stacked page grows to 240, 480 and
        // then 600.
        assertEquals(Arrays.asList(240, 480, 600), stackedHeights);
        assertEquals(600, readLastPage().getHeight());

        strips.set(0, NyxPrintHelper.createBlankBitmap(600));
        // The next print starts a new page, and its first chunk (the fourth call) sets outOfPaper.
        // Its second chunk leaves the page at 240, the helper stops with no third chunk, and
        // linesFed keeps the 100 from the first print.
        assertEquals(NyxPrintHelper.STATUS_NO_PAPER, helper.printBitmaps(strips));
        assertEquals(Arrays.asList(240, 480, 600, 240, 240), stackedHeights);
        assertEquals(100, printer.linesFed);
    }
}
