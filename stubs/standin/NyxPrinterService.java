/*
 * Stand-in for the NYX printer service, a separate app on the terminal that this machine lacks.
 * It answers the raw Binder transactions the library sends: 1 the version, 4 the status, 11 a
 * bitmap, stacked under the page so far, and 5 paper out, which writes that page to a PNG file in
 * its folder and starts a new one.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class NyxPrinterService extends Binder {

    public static final String DESCRIPTOR = "net.nyx.printerservice.print.IPrinterService";
    public static final String VERSION = "NYX printer service stand-in 1.0";
    public static final int NO_PAPER = -1203;

    public final File folder;
    /** When set, status and print answer NO_PAPER and nothing is stacked. */
    public boolean outOfPaper;
    public Bitmap page;
    public File lastPage;
    public int pagesOut;
    public int linesFed;

    public NyxPrinterService(File folder) {
        this.folder = folder;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 4 && code != 5 && code != 11) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) {
            reply.writeNoException();
            reply.writeString(VERSION);
            return true;
        }
        int result = 0;
        if (code == 4) {
            result = outOfPaper ? NO_PAPER : 0;
        } else if (code == 11) {
            data.readInt();
            Bitmap strip = Bitmap.CREATOR.createFromParcel(data);
            data.readInt();
            data.readInt();
            if (outOfPaper) {
                result = NO_PAPER;
            } else {
                stack(strip);
            }
        } else {
            linesFed += data.readInt();
            if (page != null) {
                writePage();
            }
        }
        reply.writeNoException();
        reply.writeInt(result);
        return true;
    }

    private void stack(Bitmap strip) {
        int top = page == null ? 0 : page.getHeight();
        Bitmap stacked = Bitmap.createBitmap(strip.getWidth(), top + strip.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stacked);
        if (page != null) {
            canvas.drawBitmap(page, 0.0f, 0.0f, null);
        }
        canvas.drawBitmap(strip, 0.0f, top, null);
        page = stacked;
    }

    private void writePage() {
        File file = new File(folder, "page-" + (++pagesOut) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        lastPage = file;
        page = null;
    }
}
