package welrenex;

import java.util.Map;

/**
 * Turns the results of a solicit into an ad.
 */
public interface Renderer {

    Ad render(Map<String, String> results, AdEngineContext engineContext) throws AdException;
}
