/*
 * Builds a receipt as a list of 384-pixel-wide white strips and sends it, as black-and-white
 * bitmaps, to a separately installed printer service over raw Binder transactions. The intended
 * call order is: bind once; begin to reset the builder; any mix of text, table, image, qr and
 * setAlign calls; then commit. Text is gathered into a styled paragraph and turned into a strip
 * whenever a newline, table, image, qr or commit forces a flush. Commit hands a copy of the strips
 * to a single print thread, which stacks them, thresholds the result and sends it in chunks.
 * Status reads run on their own thread, so they never wait behind a print job.
 */
package com.drarorex.eta.eta_pos_integrate;

import formatting.ErrorFormatter;

import commit.CommitTask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import feed.FeedTask;

import status.StatusTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import binding.PrinterServiceConnection;

public class NyxPrintHelper {

    /**
     * Result codes returned by printBitmaps and getPrinterStatus and mapped to messages by
     * describe; any other nonzero code comes from the printer service itself.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_PAPER = -1203;
    public static final int STATUS_UNAVAILABLE = -9999;

    public static final String SERVICE_PACKAGE = "net.nyx.printerservice";

    /**
     * Shared singleton, so all callers share one binding, one builder state and one pair of worker
     * threads.
     */
    public static final NyxPrintHelper INSTANCE = new NyxPrintHelper();

    /**
     * A single thread runs commit and feed jobs strictly in the order they were submitted.
     */
    public final ExecutorService printExecutor = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from the print thread so a status query does not queue behind a long print.
     */
    public final ExecutorService statusExecutor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PrinterServiceConnection connection = new PrinterServiceConnection(this);

    /**
     * Volatile because the worker threads read context and service while the caller's thread
     * writes them.
     */
    public volatile Context context;
    public volatile boolean serviceInstalled;
    /**
     * Set to true once bindService accepts the request, and used only inside the synchronized
     * bind.
     */
    public boolean bindRequested;
    public volatile IBinder service;

    /**
     * Rendered strips waiting for commit, all exactly 384 pixels wide.
     */
    public final ArrayList<Bitmap> bitmaps = new ArrayList<>();
    public SpannableStringBuilder pendingText = new SpannableStringBuilder();
    // Alignment modes: 0 = normal, 1 = center, 2 = opposite
    public int pendingAlign = 0;
    /**
     * Alignment used for new paragraphs, images and QR codes; it starts centered, while
     * pendingAlign keeps the mode captured when the current paragraph began.
     */
    public int align = 1;
    /**
     * Holds the bold flag from the last text call, which table later uses for all its cells.
     */
    public boolean bold;
    /**
     * collecting is true between begin and commit; committed is true from commit until the next
     * feed call clears it.
     */
    public boolean collecting;
    public boolean committed;
    public int lastStatus = STATUS_OK;

    public static NyxPrintHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the application context, so later status and print calls can rebind without a caller
     * context. It returns early when the service package is missing, when a binder is already
     * held, or when a bind is already pending, so repeated calls issue bindService at most once.
     */
    public synchronized void bind(Context appContext) {
        if (appContext == null) {
            return;
        }
        context = appContext.getApplicationContext();
        serviceInstalled = isServiceInstalled(context);
        if (!serviceInstalled) {
            return;
        }
        if (service != null || bindRequested) {
            return;
        }
        Intent serviceIntent = new Intent("net.nyx.printerservice.IPrinterService");
        serviceIntent.setPackage(SERVICE_PACKAGE);
        try {
            bindRequested = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            bindRequested = false;
            Log.e("NyxPrintHelper", "bindService loi", e);
        }
        Log.d("NyxPrintHelper", "bindService=" + bindRequested);
    }

    public boolean isActive() {
        return serviceInstalled;
    }

    public boolean isConnected() {
        IBinder binder = service;
        // A binder whose remote process has died counts as disconnected, even though the field is
        // still set.
        return binder != null && binder.isBinderAlive();
    }

    /**
     * Recycles strips from an uncommitted receipt before clearing them; strips that were already
     * committed were moved into the print snapshot, so they are not touched here.
     */
    public void begin() {
        for (Bitmap bitmap : bitmaps) {
            bitmap.recycle();
        }
        bitmaps.clear();
        pendingText = new SpannableStringBuilder();
        pendingAlign = 0;
        align = 1;
        bold = false;
        collecting = true;
        committed = false;
    }

    /**
     * Splits data on '\n'. Text after the last newline stays pending, so later text calls continue
     * the same paragraph. For "A\n\nB" at size 24, "A" is flushed as one strip, the empty line
     * adds a blank strip of round(24*1.17)=28 pixels, and "B" waits for the next flush.
     */
    public void text(String data, float size, boolean isBold, boolean isUnderline) {
        // This is set before the empty check, so even an empty call changes the bold state that
        // table uses.
        bold = isBold;
        if (data == null || data.isEmpty()) {
            return;
        }
        int heightPx = Math.max(1, Math.round(size));
        int start = 0;
        while (true) {
            int newlineIndex = data.indexOf('\n', start);
            String line = newlineIndex < 0 ? data.substring(start) : data.substring(start, newlineIndex);
            if (!line.isEmpty()) {
                if (pendingText.length() == 0) {
                    // The paragraph's alignment is fixed by the align value in effect when its
                    // first characters arrive.
                    pendingAlign = align;
                }
                int spanStart = pendingText.length();
                pendingText.append(line);
                int spanEnd = pendingText.length();
                // Exclusive spans keep each line's size and style on that line's characters only.
                pendingText.setSpan(new AbsoluteSizeSpan(heightPx), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (isBold) {
                    pendingText.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (isUnderline) {
                    pendingText.setSpan(new UnderlineSpan(), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if (newlineIndex < 0) {
                return;
            }
            // An empty line becomes a blank strip; otherwise the pending text is rendered
            if (pendingText.length() == 0) {
                int blankHeight = Math.round(heightPx * 1.17f);
                if (blankHeight > 0) {
                    bitmaps.add(createBlankBitmap(blankHeight));
                }
            } else {
                flushText();
            }
            start = newlineIndex + 1;
        }
    }

    /**
     * Flushes pending text first, then draws all cells side by side on one strip, as tall as the
     * tallest wrapped cell. Missing weights default to 1, negative weights count as 0, and an
     * all-zero weight sum makes every cell weight 1. A size of 0 means 24 pixels.
     */
    public void table(String[] cells, int[] weights, int[] cellAligns, float size) {
        flushText();
        if (cells == null || cells.length == 0) {
            return;
        }
        int textSizePx = size == 0.0f ? 24 : Math.round(size);
        int cellCount = cells.length;
        int[] resolvedWeights = new int[cellCount];
        int weightSum = 0;
        for (int i = 0; i < cellCount; i++) {
            int weight = 1;
            if (weights != null && i < weights.length) {
                weight = Math.max(0, weights[i]);
            }
            resolvedWeights[i] = weight;
            weightSum += weight;
        }
        if (weightSum <= 0) {
            for (int i = 0; i < cellCount; i++) {
                resolvedWeights[i] = 1;
            }
            weightSum = cellCount;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSizePx);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        StaticLayout[] layouts = new StaticLayout[cellCount];
        int[] offsets = new int[cellCount];
        int maxCellHeight = 0;
        int xOffset = 0;
        for (int i = 0; i < cellCount; i++) {
            // The last cell takes whatever width remains
            int weightedWidth = i == cellCount - 1 ? 384 - xOffset : (resolvedWeights[i] * 384) / weightSum;
            // Keeps every cell at least 1 pixel wide, so StaticLayout always gets a positive
            // width.
            int cellWidth = Math.max(1, weightedWidth);
            String cell = cells[i];
            if (cell == null) {
                cell = "";
            }
            int cellAlign = (cellAligns == null || i >= cellAligns.length) ? 0 : cellAligns[i];
            StaticLayout layout = buildLayout(cell, paint, cellWidth, cellAlign);
            layouts[i] = layout;
            offsets[i] = xOffset;
            xOffset += cellWidth;
            maxCellHeight = Math.max(maxCellHeight, layout.getHeight());
        }
        if (maxCellHeight <= 0) {
            return;
        }
        Bitmap bitmap = createBlankBitmap(maxCellHeight);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < cellCount; i++) {
            // Each layout draws from its own origin, so the canvas is shifted to the cell's left
            // offset and restored before the next cell.
            canvas.save();
            canvas.translate(offsets[i], 0.0f);
            layouts[i].draw(canvas);
            canvas.restore();
        }
        bitmaps.add(bitmap);
    }

    /**
     * Scales wider images down to 384 pixels while keeping the aspect ratio, places them by align
     * on a white strip and thresholds them at 200. For example, 768x200 becomes 384x100, and a
     * 200-pixel-wide image centered starts at x=(384-200)/2=92. The caller's bitmap is never
     * recycled; only the scaled copy is.
     */
    public void image(Bitmap bitmap) {
        flushText();
        if (bitmap == null) {
            return;
        }
        Bitmap scaled = bitmap;
        if (bitmap.getWidth() > 384) {
            int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * (384.0f / bitmap.getWidth())));
            scaled = Bitmap.createScaledBitmap(bitmap, 384, scaledHeight, true);
        }
        Bitmap composed = createBlankBitmap(scaled.getHeight());
        Canvas canvas = new Canvas(composed);
        int xOffset = 0;
        if (align == 1) {
            xOffset = Math.max(0, (384 - scaled.getWidth()) / 2);
        } else if (align == 2) {
            xOffset = Math.max(0, 384 - scaled.getWidth());
        }
        canvas.drawBitmap(scaled, xOffset, 0.0f, null);
        thresholdBitmap(composed, 200);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        bitmaps.add(composed);
    }

    /**
     * Forces centered alignment even when data is empty, and that mode stays in effect for later
     * content until setAlign changes it. ecLevel 1, 2 and 3 select M, Q and H; any other value
     * selects L. Encoding errors are logged and add no strip.
     */
    public void qr(String data, int moduleSize, int ecLevel) {
        flushText();
        align = 1;
        if (data == null || data.isEmpty()) {
            return;
        }
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            int charIndex = 0;
            // UTF-8 is requested only when some character is above 127; pure ASCII data is encoded
            // without a character set hint.
            while (true) {
                if (charIndex >= data.length()) {
                    break;
                } else if (data.charAt(charIndex) > 127) {
                    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                    break;
                } else {
                    charIndex++;
                }
            }
            hints.put(EncodeHintType.MARGIN, 0);
            ErrorCorrectionLevel errorLevel = ErrorCorrectionLevel.L;
            if (ecLevel == 1) {
                errorLevel = ErrorCorrectionLevel.M;
            } else if (ecLevel == 2) {
                errorLevel = ErrorCorrectionLevel.Q;
            } else if (ecLevel == 3) {
                errorLevel = ErrorCorrectionLevel.H;
            }
            hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
            // Requesting size 0x0 with margin 0 makes the matrix one cell per module, so scaling
            // is done by hand below.
            BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, hints);
            int qrSize = matrix.getWidth();
            int scale = Math.max(1, moduleSize);
            // Shrink the module size until the code fits the paper width
            while (qrSize * scale > 384 && scale > 1) {
                scale--;
            }
            int size = qrSize * scale;
            // The vertical quiet zone is four modules above and below the code. With scale 15 the
            // strip is 375+120=495 pixels tall, and the code starts at x=(384-375)/2=4.
            int quietZone = 4 * scale;
            Bitmap composed = createBlankBitmap(size + (quietZone * 2));
            Canvas canvas = new Canvas(composed);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            int xOffset = 0;
            if (align == 1) {
                xOffset = Math.max(0, (384 - size) / 2);
            } else if (align == 2) {
                xOffset = Math.max(0, 384 - size);
            }
            for (int y = 0; y < qrSize; y++) {
                for (int x = 0; x < qrSize; x++) {
                    if (matrix.get(x, y)) {
                        int left = (x * scale) + xOffset;
                        int top = (y * scale) + quietZone;
                        canvas.drawRect(left, top, (x + 1) * scale + xOffset, (y + 1) * scale + quietZone, paint);
                    }
                }
            }
            bitmaps.add(composed);
        } catch (Exception e) {
            Log.e("NyxPrintHelper", "qr loi", e);
        }
    }

    public void setAlign(int mode) {
        // Out-of-range modes fall back to 0 rather than being rejected.
        align = (mode < 0 || mode > 2) ? 0 : mode;
    }

    /**
     * Does nothing while a receipt is being built. The first feed after a commit only clears the
     * committed flag, so exactly one feed is skipped after each commit, and later feeds are queued
     * on the print thread behind any pending print job.
     */
    public void feed() {
        if (collecting) {
            return;
        }
        if (committed) {
            committed = false;
            return;
        }
        printExecutor.execute(new FeedTask(10, this));
    }

    public void commit(final ResultListener callback) {
        // The final paragraph must be flushed before the copy, or text not ending in a newline
        // would be lost.
        flushText();
        // Copying and then clearing the list gives the print thread its own strips, so a following
        // begin cannot recycle strips that are still being printed.
        final ArrayList<Bitmap> snapshot = new ArrayList<>(bitmaps);
        bitmaps.clear();
        collecting = false;
        committed = true;
        printExecutor.execute(new CommitTask(this, snapshot, callback, 25));
    }

    /**
     * This runs synchronously on the caller's thread. When there is no live binder it starts a
     * bind with the stored context and returns STATUS_UNAVAILABLE at once, so only a later call
     * can see the connected service. Any failure during the transaction is also reported as
     * STATUS_UNAVAILABLE.
     */
    public int getPrinterStatus() {
        if (!isConnected()) {
            Context appContext = context;
            if (appContext != null) {
                bind(appContext);
            }
            return STATUS_UNAVAILABLE;
        }
        try {
            return transactInt(4, null);
        } catch (Throwable e) {
            Log.w("NyxPrintHelper", "getPrinterStatus loi: " + e);
            return STATUS_UNAVAILABLE;
        }
    }

    public void getPrinterStatusAsync(ResultListener callback) {
        statusExecutor.execute(new StatusTask(23, this, callback));
    }

    public static Bitmap createBlankBitmap(int heightPx) {
        Bitmap bitmap = Bitmap.createBitmap(384, Math.max(1, heightPx), Bitmap.Config.ARGB_8888);
        // Every strip starts white because the printer output treats only dark pixels as ink.
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    /** Blends each pixel over white and turns it black or white by its luminance. */
    public static void thresholdBitmap(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int alpha = (color >>> 24) & 255;
            int r = ((((color >> 16) & 255) * alpha) + (255 - alpha) * 255) / 255;
            int g = ((((color >> 8) & 255) * alpha) + (255 - alpha) * 255) / 255;
            int b = ((((color) & 255) * alpha) + (255 - alpha) * 255) / 255;
            pixels[i] = (((r * 299) + (g * 587) + (b * 114)) / 1000 < threshold) ? Color.BLACK : Color.WHITE;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * The paint's 24-pixel default applies only to characters without a span; every character
     * appended by text carries its own AbsoluteSizeSpan. A fresh builder replaces the old one, so
     * the drawn strip never shares spans with later text.
     */
    public final void flushText() {
        if (pendingText.length() == 0) {
            return;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(24.0f);
        paint.setTypeface(Typeface.DEFAULT);
        StaticLayout layout = buildLayout(pendingText, paint, 384, pendingAlign);
        Bitmap bitmap = createBlankBitmap(Math.max(1, layout.getHeight()));
        layout.draw(new Canvas(bitmap));
        bitmaps.add(bitmap);
        pendingText = new SpannableStringBuilder();
    }

    /**
     * Alignment index 0 or any unknown value maps to ALIGN_NORMAL. Turning off font padding and
     * using a spacing multiplier of 1 keeps strips tightly stacked with no extra gaps between
     * lines.
     */
    public static StaticLayout buildLayout(CharSequence text, TextPaint paint, int width, int alignIndex) {
        Layout.Alignment layoutAlign = Layout.Alignment.ALIGN_NORMAL;
        if (alignIndex == 1) {
            layoutAlign = Layout.Alignment.ALIGN_CENTER;
        } else if (alignIndex == 2) {
            layoutAlign = Layout.Alignment.ALIGN_OPPOSITE;
        }
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(layoutAlign)
                .setIncludePad(false)
                .setLineSpacing(0.0f, 1.0f)
                .build();
    }

    /** Stacks the given strips into one page, prints it in 240-row chunks and recycles the strips. */
    public final int printBitmaps(ArrayList<Bitmap> bitmaps) throws RemoteException {
        try {
            if (!isConnected()) {
                Context appContext = context;
                if (appContext != null) {
                    bind(appContext);
                }
                return STATUS_UNAVAILABLE;
            }
            int totalHeight = 0;
            for (Bitmap part : bitmaps) {
                totalHeight += part.getHeight();
            }
            // An empty list, or one holding only zero-height strips, counts as success without
            // contacting the printer.
            if (totalHeight == 0) {
                return STATUS_OK;
            }
            Bitmap batch = Bitmap.createBitmap(384, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(batch);
            canvas.drawColor(Color.WHITE);
            int drawYOffset = 0;
            for (Bitmap part : bitmaps) {
                canvas.drawBitmap(part, 0.0f, drawYOffset, null);
                drawYOffset += part.getHeight();
            }
            // Pixels are thresholded again at 160 after stacking. Image strips were already made
            // pure black or white at 200, so this pass changes only text, table and QR strips.
            thresholdBitmap(batch, 160);
            // The page is written to a file only when debug logging is enabled for this tag.
            if (Log.isLoggable("NyxPrintHelper", Log.DEBUG)) {
                saveDebugBitmap(batch);
            }
            try {
                int maxRows = 240;
                // Each transaction carries at most 240 rows. A 600-row page goes out as 240, 240
                // and 120 rows, and the first nonzero chunk result stops the job and is returned
                // as is.
                for (int offset = 0; offset < totalHeight; offset += maxRows) {
                    int chunkHeight = Math.min(maxRows, totalHeight - offset);
                    Bitmap chunk = Bitmap.createBitmap(batch, 0, offset, 384, chunkHeight);
                    int chunkCode;
                    try {
                        chunkCode = printBitmapChunk(chunk);
                    } finally {
                        // The check keeps batch alive if the createBitmap call hands back batch
                        // itself, because batch is still needed for the remaining chunks.
                        if (chunk != batch) {
                            chunk.recycle();
                        }
                    }
                    if (chunkCode != STATUS_OK) {
                        Log.w("NyxPrintHelper", "printBitmap tra " + chunkCode + " tai dong " + offset + "/" + totalHeight);
                        batch.recycle();
                        return chunkCode;
                    }
                }
            } catch (Throwable th) {
                batch.recycle();
                throw th;
            }
            batch.recycle();
            // Feed the paper out after the page
            int endCode = transactInt(5, 100);
            // A nonzero result from this final transaction is only logged; the page has already
            // printed, so the method still returns 0.
            if (endCode != STATUS_OK) {
                Log.w("NyxPrintHelper", "paperOut tra " + endCode);
            }
            return STATUS_OK;
        } finally {
            for (Bitmap part : bitmaps) {
                part.recycle();
            }
        }
    }

    /**
     * The parcel follows the AIDL layout for a nullable Parcelable: 1 marks a present bitmap, then
     * the bitmap, then two int arguments. readException rethrows any exception raised by the
     * service before its int result is read.
     */
    public final int printBitmapChunk(Bitmap bitmap) throws RemoteException {
        IBinder binder = service;
        if (binder == null) {
            throw new RemoteException("NYX printer service not connected");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("net.nyx.printerservice.print.IPrinterService");
            data.writeInt(1);
            bitmap.writeToParcel(data, 0);
            data.writeInt(0);
            data.writeInt(0);
            binder.transact(11, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final void saveDebugBitmap(Bitmap bitmap) {
        Context appContext = context;
        if (appContext == null) {
            return;
        }
        try {
            // The app-specific external directory needs no storage permission but can be null when
            // external storage is unavailable. Each save overwrites the same file.
            File dir = appContext.getExternalFilesDir(null);
            if (dir == null) {
                return;
            }
            File file = new File(dir, "nyx_last_page.png");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            Log.d("NyxPrintHelper", "da luu anh ve: " + file.getAbsolutePath());
        } catch (Exception e) {
            Log.w("NyxPrintHelper", "luu anh ve loi: " + e);
        }
    }

    /** Calls the printer service with an optional int argument and returns its int reply. */
    public final int transactInt(int code, Integer arg) throws RemoteException {
        IBinder binder = service;
        if (binder == null) {
            throw new RemoteException("NYX printer service not connected");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("net.nyx.printerservice.print.IPrinterService");
            if (arg != null) {
                data.writeInt(arg);
            }
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * getPackageInfo throws when the package is absent, and any exception is read as not
     * installed.
     */
    public static boolean isServiceInstalled(Context context) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends transaction 1 with no arguments and reads back a String rather than an int.
     */
    public static String readStringFromService(NyxPrintHelper printer) throws RemoteException {
        IBinder binder = printer.service;
        if (binder == null) {
            throw new RemoteException("NYX printer service not connected");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("net.nyx.printerservice.print.IPrinterService");
            binder.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Codes other than the three known ones are passed to ErrorFormatter with a printer-error
     * prefix.
     */
    public static String describe(int code) {
        if (code == STATUS_OK) {
            return "ok";
        }
        if (code == STATUS_NO_PAPER) {
            return "Máy in hết giấy";
        }
        if (code == STATUS_UNAVAILABLE) {
            return "Không kết nối được dịch vụ in NYX";
        }
        return ErrorFormatter.format(code, "Lỗi máy in NYX: ");
    }

    /**
     * Receives a result code, such as STATUS_OK or STATUS_UNAVAILABLE, together with a text field.
     */
    public interface ResultListener {
        void onResult(int code, String info);
    }
}
