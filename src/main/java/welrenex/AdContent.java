package welrenex;

/**
 * A loaded ad: its view, its event listener and impression listener, and whether it expires.
 */
public interface AdContent extends AdResponse {

    AdRequest adView();

    boolean expires();

    AdEvent getListener();

    LoadedParams getLoadedParams();

    PropertyStates getPropertyStates();
}
