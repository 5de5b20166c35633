package feed;

import android.util.Log;

import com.drarorex.eta.eta_pos_integrate.NyxPrintHelper;

/** Sends the paper-out transaction 5 with its length on the print thread; a failure is logged. */
public class FeedTask implements Runnable {

    public final int length;
    public final NyxPrintHelper helper;

    public FeedTask(int length, NyxPrintHelper helper) {
        this.length = length;
        this.helper = helper;
    }

    @Override
    public void run() {
        try {
            helper.transactInt(5, length);
        } catch (Throwable e) {
            Log.w("NyxPrintHelper", "feed loi: " + e);
        }
    }
}
