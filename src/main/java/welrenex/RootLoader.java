/*
 * Fetches a URL with a "Connection: close" header through HttpUtil and parses the response stream
 * with SchemaParser into a map from AdType to AdSchema, which load returns.
 */
package welrenex;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootLoader implements AdSourceProvider {
    private static final Logger log = LoggerFactory.getLogger(RootLoader.class);

    private static Map<AdType, AdSchema> loadRootMap(String rootUrl) throws AdClientException {

        log.debug("root loader get " + rootUrl);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Connection", "close");

        InputStream is = null;

        try {

            is = HttpUtil.openStream(new URL(rootUrl), headers);

            SchemaParser sp = new SchemaParser();

            return sp.parse(is);

        } catch (IOException e) {
            log.error("ERROR", e);
            // Both failure kinds reach callers as AdClientException carrying the cause.
            throw new AdClientException("failed ", e);
        } catch (HttpUnauthorizedException e) {
            log.error("ERROR", e);
            throw new AdClientException("failed ", e);
        }
    }

    /**
     * A non-String argument throws ClassCastException.
     */
    @Override
    public final Object load(Object URL) throws AdClientException {
        return loadRootMap((String) URL);
    }

    /**
     * Reports ready for any argument, including null.
     */
    @Override
    public final boolean isReady(Object URL) {
        return true;
    }
}
