package commit;

import android.graphics.Bitmap;
import android.util.Log;

import com.drarorex.eta.eta_pos_integrate.NyxPrintHelper;

import java.util.ArrayList;

/**
 * Prints a committed receipt on the print thread and reports its code, with describe's message,
 * to the listener on the main thread. Any failure of the print reports STATUS_UNAVAILABLE.
 */
public class CommitTask implements Runnable {

    public final NyxPrintHelper helper;
    public final ArrayList<Bitmap> snapshot;
    public final NyxPrintHelper.ResultListener listener;

    /** The caller's last number has no stated meaning, so it is taken and not used. */
    public CommitTask(NyxPrintHelper helper, ArrayList<Bitmap> snapshot, NyxPrintHelper.ResultListener listener, int number) {
        this.helper = helper;
        this.snapshot = snapshot;
        this.listener = listener;
    }

    @Override
    public void run() {
        int code;
        try {
            code = helper.printBitmaps(snapshot);
        } catch (Throwable e) {
            Log.w("NyxPrintHelper", "commit loi: " + e);
            code = NyxPrintHelper.STATUS_UNAVAILABLE;
        }
        // A null listener is allowed: the receipt is printed and the result dropped.
        if (listener == null) {
            return;
        }
        final int result = code;
        helper.mainHandler.post(() -> listener.onResult(result, NyxPrintHelper.describe(result)));
    }
}
