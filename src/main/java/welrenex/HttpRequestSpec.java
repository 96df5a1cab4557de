/*
 * A serializable description of a request taken from a schema: URL, body, method, properties and
 * headers, whose values may hold ${...} placeholders. The maps are stored as passed, not copied,
 * so later changes to them show through the getters. Serializing needs the maps themselves to be
 * serializable.
 */
package welrenex;

import java.io.Serializable;
import java.util.Map;

/**
 * The request that a schema describes; its values may hold ${...} placeholders.
 */
public final class HttpRequestSpec implements Serializable {

    private final String url;
    private final String body;
    private final String method;
    private final Map<String, String> properties;
    private final Map<String, String> headers;

    public HttpRequestSpec(String url, String body, String method, Map<String, String> properties, Map<String, String> headers) {
        this.url = url;
        this.body = body;
        this.method = method;
        this.properties = properties;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
