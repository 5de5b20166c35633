package binding;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.drarorex.eta.eta_pos_integrate.NyxPrintHelper;

/**
 * Hands the printer service's binder to the helper when the bind completes, and clears it when
 * the service goes away. bindRequested is left to the helper's bind.
 */
public class PrinterServiceConnection implements ServiceConnection {

    public final NyxPrintHelper helper;

    public PrinterServiceConnection(NyxPrintHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        helper.service = binder;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.service = null;
    }
}
