package welrenex;

import com.welrenex.android.AdEventsListener;

/**
 * One load of an ad for a placement: its listener hears how it ended, and the loader holds the ad.
 */
public final class AdRequest2 {

    final String placementId;
    final AdEventsListener listener;
    private volatile AdLoader2 loader;

    public AdRequest2(String placementId, AdEventsListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public String getPlacementId() {
        return placementId;
    }

    public AdLoader2 getLoader() {
        return loader;
    }

    public void setLoader(AdLoader2 loader) {
        this.loader = loader;
    }
}
