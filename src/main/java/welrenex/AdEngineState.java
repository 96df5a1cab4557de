package welrenex;

/**
 * The outcome of one load: the request's listener hears it once, loaded or failed, whichever
 * comes first.
 */
public final class AdEngineState {

    final AdRequest2 request;
    private boolean reported;

    public AdEngineState(AdRequest2 request) {
        this.request = request;
    }

    synchronized void report(boolean loaded) {
        if (reported) {
            return;
        }
        reported = true;
        if (loaded) {
            request.listener.adLoaded();
        } else {
            request.listener.adFailedToLoad();
        }
    }
}
