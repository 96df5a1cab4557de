package welrenex;

import android.app.Activity;

/**
 * The view of a loaded ad, shown over an activity.
 */
public interface AdRequest extends AdRequestBase {

    /**
     * Puts the ad's view over the activity; onClosed runs once close() takes it off again.
     */
    void show(Activity activity, Runnable onClosed);

    void close();
}
