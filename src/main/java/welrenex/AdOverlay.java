/*
 * Adds the AdHandler frame at full size to the activity's content on show, and removes it on
 * close.
 */
package welrenex;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Shows an AdHandler frame over the activity.
 */
public final class AdOverlay implements AdRequest {

    private final AdContext adContext;
    private final AdHandler handler;
    private Runnable onClosed;

    public AdOverlay(AdContext adContext, AdHandler handler) {
        this.adContext = adContext;
        this.handler = handler;
    }

    @Override
    public void show(Activity activity, Runnable onClosed) {
        this.onClosed = onClosed;
        activity.addContentView(handler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void close() {
        // A frame with no parent has not been shown or was already removed. In that case close
        // does nothing, so onClosed runs at most once per show.
        if (handler.getParent() != null) {
            ((ViewGroup) handler.getParent()).removeView(handler);
            onClosed.run();
        }
    }
}
