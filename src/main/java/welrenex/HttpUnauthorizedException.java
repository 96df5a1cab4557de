/*
 * Raised by HttpUtil on a 401 answer; the message names the URL.
 */
package welrenex;

/**
 * The server answered 401 Unauthorized.
 */
public class HttpUnauthorizedException extends Exception {

    public HttpUnauthorizedException(String url) {
        super("401 Unauthorized: " + url);
    }
}
