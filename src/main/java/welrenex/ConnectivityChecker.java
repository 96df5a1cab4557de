/*
 * Answers, through the Callback interface and with no input, whether the platform connectivity
 * service reports an active network.
 */
package welrenex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectivityChecker implements Callback<Boolean, Void> {
    private static final Logger log = LoggerFactory.getLogger(ConnectivityChecker.class);
    private final Context context;

    public ConnectivityChecker(Context context) {
        this.context = context;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Any non-null NetworkInfo counts as connected; its connection state is not examined.
        return networkInfo != null;
    }

    @Override
    public Boolean call(Void aVoid) {
        try {
            return this.isNetworkConnected();
        } catch (Throwable e) {
            log.error("ERROR", e);
            // Any throwable from the lookup is logged and answered with true, so callers proceed
            // as if online.
            return true;
        }
    }
}
