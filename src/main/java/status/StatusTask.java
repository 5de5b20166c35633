package status;

import com.drarorex.eta.eta_pos_integrate.NyxPrintHelper;

/** Reads the printer status on the status thread and reports it on the main thread. */
public class StatusTask implements Runnable {

    public final NyxPrintHelper helper;
    public final NyxPrintHelper.ResultListener listener;

    /** The caller's first number has no stated meaning, so it is taken and not used. */
    public StatusTask(int number, NyxPrintHelper helper, NyxPrintHelper.ResultListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void run() {
        final int code = helper.getPrinterStatus();
        helper.mainHandler.post(() -> listener.onResult(code, NyxPrintHelper.describe(code)));
    }
}
