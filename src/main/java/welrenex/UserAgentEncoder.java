package welrenex;

/**
 * URL-encodes a user agent as UTF-8, a space as "%20".
 */
public final class UserAgentEncoder {

    public static String encode(String userAgent) throws AdClientException {
        return new StringEncoder().encode(userAgent).replace("+", "%20");
    }
}
