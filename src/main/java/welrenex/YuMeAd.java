/*
 * Wraps one loaded ad for the wider ad framework. It holds the view request, the event listener, a
 * load timestamp and a private copy of the request parameters. Property states and the expiry rule
 * are derived from those parameters. Impression notifications are routed so that only the
 * post-impression stage reaches the supplied callback.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeAd implements AdContent {
    private static final Logger log = LoggerFactory.getLogger(YuMeAd.class);
    private final AdEvent listener;
    private final PropertyStates propertyStates;
    private final AdRequest adView;
    private final long timestamp;
    private final Callback<Void, AdEventType> impressionCallback;
    private final Map<String, String> params;

    public YuMeAd(long timestamp, Callback<Void, AdEventType> impressionCallback, AdRequest adView, Map<String, String> params, AdEvent listener) {
        this.listener = listener;
        // Each copy detaches this ad from later changes to the caller's map, and propertyStates
        // gets its own separate copy.
        propertyStates = new PropertyStates(new HashMap<>(params));
        this.adView = adView;
        this.timestamp = timestamp;
        this.impressionCallback = impressionCallback;
        this.params = new HashMap<>(params);
    }

    @Override
    public AdRequest adView() {
        return adView;
    }

    @Override
    public boolean expires() {
        // The key's presence alone decides; any value, even an empty one, marks the ad as
        // non-expiring.
        return !params.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public AdEvent getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // Builds a fresh LoadedParams on every call, each carrying the same creation timestamp.
        return new LoadedParams(timestamp, new ImpressionListener() {
            @Override
            public void onPreImpression(AdEventType ev) {
            }

            @Override
            public void onPostImpression(AdEventType ev) {
                log.debug("post impresssion");
                impressionCallback.call(ev);
            }

            @Override
            public void onImpressionEnded(AdEventType ev) {
            }
        });
    }

    @Override
    public PropertyStates getPropertyStates() {
        return propertyStates;
    }
}
