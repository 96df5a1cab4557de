/*
 * The body bytes and header fields of one HTTP answer, as HttpUtil.execute reads them, held and
 * returned as passed.
 */
package welrenex;

import java.util.List;
import java.util.Map;

/**
 * The body and headers of an HTTP answer.
 */
public final class HttpResponse {

    private final byte[] body;
    private final Map<String, List<String>> headers;

    public HttpResponse(byte[] body, Map<String, List<String>> headers) {
        this.body = body;
        this.headers = headers;
    }

    public byte[] getBody() {
        return body;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
