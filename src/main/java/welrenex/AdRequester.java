package welrenex;

import java.util.Map;

/**
 * Asks an ad source for an ad of a type; answers AdContent, or an EmptyAdResponse for no ad.
 */
public interface AdRequester {

    AdResponse requestAd(AdType type, Map<String, String> extras);
}
