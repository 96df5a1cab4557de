/*
 * URL-encodes text as UTF-8 and reports failure as AdClientException.
 */
package welrenex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes a value as UTF-8, a space as "+".
 */
public final class StringEncoder {

    public String encode(String value) throws AdClientException {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch only converts the
            // checked exception to the client's own type.
            throw new AdClientException("could not encode", e);
        }
    }
}
