/*
 * Owns at most one ad session, built from fixed domain, config and parameter values, and starts or
 * tears it down on demand. The activity is kept separately, so one set before start is handed to
 * the session when it is created. Setting or clearing the activity also updates any live session.
 * Synchronized methods serialize these changes, and the ready and available queries answer false
 * while no session exists.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeAdHolder {
    private static final Logger log = LoggerFactory.getLogger(YuMeAdHolder.class);
    public YuMeSession session;
    private final Context context;
    private final String configId;
    private final String domain;
    private final boolean testMode;
    private final Map<String, String> params;
    private Activity activity;
    private boolean blocked;

    public YuMeAdHolder(Context context, String domain, String configId, boolean testMode, Map<String, String> params) {
        this.context = context;
        this.domain = domain;
        this.testMode = testMode;
        this.params = params;
        this.configId = configId;
    }

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;

        if (session != null) {
            session.setActivity(activity);
        }
    }

    public synchronized boolean isReady() {
        return session != null ? session.isReady() : false;
    }

    public YuMeSession getSession() {
        return session;
    }

    public synchronized void start() {
        // A second start keeps the existing session; stop must run first before a new one can be
        // built.
        if (session != null || blocked) {
            return;
        }

        session = new YuMeSession(context, domain, configId, testMode, params);

        if (activity != null) {
            session.setActivity(activity);
        }
    }

    public synchronized void stop() {
        if (session != null) {
            session.destroy();

            // Nulling the field lets a later start create a fresh session.
            session = null;
        }

    }

    public synchronized void clearActivity() {
        activity = null;

        if (session != null) {
            session.setActivity((Activity) null);
        }
    }

    public synchronized boolean isAvailable() {
        return session != null ? session.isAvailable() : false;
    }

    public interface AdStateListener {
        void onAdPlaying();

        void onAdEnded(boolean stopped);
    }
}
