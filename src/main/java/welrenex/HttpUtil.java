/*
 * connect opens a connection, sets both timeouts, the method and the headers, writes any body and
 * checks for 401. openStream then returns the answer's stream to the caller, while execute reads
 * the whole answer into an HttpResponse. For other error statuses, getInputStream throws
 * IOException.
 */
package welrenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP requests with the given headers; a 401 answer throws HttpUnauthorizedException and
 * other error answers IOException.
 */
public final class HttpUtil {

    /**
     * The timeout openStream uses; execute takes its own value.
     */
    public static final int TIMEOUT_MILLIS = 10000;

    private static HttpURLConnection connect(URL url, Map<String, String> headers, String method, String body, int timeoutMillis)
            throws IOException, HttpUnauthorizedException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setRequestMethod(method);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // A body is sent only when it is non-empty and the method isn't GET, so a GET with a body
        // sends none.
        if (body != null && !body.isEmpty() && !"GET".equalsIgnoreCase(method)) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        // getResponseCode sends the request and reads the status. On 401 the connection is dropped
        // before throwing.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            connection.disconnect();
            throw new HttpUnauthorizedException(url.toString());
        }
        return connection;
    }

    public static InputStream openStream(URL url, Map<String, String> headers) throws IOException, HttpUnauthorizedException {
        // The caller owns the returned stream and must close it.
        return connect(url, headers, "GET", null, TIMEOUT_MILLIS).getInputStream();
    }

    public static HttpResponse execute(URL url, Map<String, String> headers, String method, String body, int timeoutMillis)
            throws IOException, HttpUnauthorizedException {
        HttpURLConnection connection = connect(url, headers, method, body, timeoutMillis);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            IoUtil.copy(in, out);
        } finally {
            in.close();
        }
        // The whole body is held in memory. The header fields are read after the body has been
        // consumed.
        return new HttpResponse(out.toByteArray(), connection.getHeaderFields());
    }
}
