package welrenex;

import java.util.Map;

/**
 * A solicited ad and the results it was rendered from; loading hands its view and events to the
 * listener.
 */
public final class AdResult extends LoadedAd2 {

    private final Ad ad;

    public AdResult(Ad ad, Map<String, String> results) {
        super(results);
        this.ad = ad;
    }

    @Override
    public void start() {
    }

    @Override
    public void load(AdEngineListener listener) throws AdException {
        listener.onStart();
        listener.onAdReady(ad, ad);
    }
}
