/*
 * Serves schema JSON from a local AdServer and checks how RootLoader.load turns it into a map from
 * AdType to AdSchema, and how failures come out. Top-level keys are ad type numbers; each entry
 * names a request engine and a render engine, request engines 1 to 4 load, 9 is dropped, and
 * engine 2 yields an OAuthSchema. Text inside <strippedN> tags is taken out of the JSON into
 * stripped properties named stripN. Failures arrive as AdClientException, whose cause tells the
 * kind: IOException for an unreachable server or a cut body, HttpUnauthorizedException for a 401.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchemaLoadingTest {

    /**
     * A minimal request and response reused by the entries; engine 2 also gets them as
     * oauth-request and oauth-response.
     */
    private static final String REQUEST = "{\"url\":\"u\",\"method\":\"GET\",\"body\":\"\",\"headers\":[]}";
    private static final String EXPRESSIONS = "{\"expressions\":[{\"key\":\"k\",\"default\":\"\",\"expression\":\"e\"}]}";

    private final AdServer server;

    public SchemaLoadingTest() throws IOException {
        server = new AdServer();
    }

    @After
    public void stop() throws IOException {
        server.stop();
    }

    private Map<AdType, AdSchema> load(String schema) throws AdClientException {
        server.route("/schema", schema);
        // Each call routes /schema anew, so a load reads only the JSON given to it.
        return (Map<AdType, AdSchema>) new RootLoader().load(server.url("/schema"));
    }

    @Test
    public void loadsTheSchemaOfEachRequestEngine() throws Exception {
        // The body "JSON:payload" becomes the payload object written as JSON, headers and
        // properties given as arrays of pairs become maps, and ${PID} stays unresolved in the
        // schema.
        Map<AdType, AdSchema> schemas = load("{\"1\":{\"request-engine\":1,\"render-engine\":1,\"payload\":{\"a\":1},"
                + "\"request\":{\"url\":\"http://ads/s?p=${PID}\",\"method\":\"POST\",\"body\":\"JSON:payload\","
                + "\"headers\":[[\"X-Pid\",\"${PID}\"]],\"properties\":[[\"PID\",\"7\"]]}},"
                + "<stripped0>var a = \"<b>\";\n}</stripped0>"
                + "\"2\":{\"request-engine\":2,\"render-engine\":1,\"request\":" + REQUEST + ",\"response\":" + EXPRESSIONS
                + ",\"oauth-request\":" + REQUEST + ",\"oauth-response\":" + EXPRESSIONS + "},"
                + "\"3\":{\"request-engine\":3,\"render-engine\":1,\"request\":" + REQUEST + ",\"response\":" + EXPRESSIONS + "},"
                + "\"4\":{\"request-engine\":4,\"render-engine\":1,\"request\":" + REQUEST + "}}"
                + "<stripped1>second</stripped1>");

        // Keys 1, 2, 3 and 4 map to these four ad types, as the engine numbers checked below
        // confirm.
        assertEquals(EnumSet.of(AdType.VIDEO, AdType.RICH_MEDIA_GENERIC, AdType.STATIC_INTERSTITIAL, AdType.STATIC_MED_RECT),
                schemas.keySet());
        RenderSchema video = (RenderSchema) schemas.get(AdType.VIDEO);
        assertEquals(1, video.getRequestEngine());
        HttpRequestSpec request = video.getRequest();
        assertEquals("http://ads/s?p=${PID}", request.getUrl());
        assertEquals("POST", request.getMethod());
        assertEquals("{\"a\":1}", request.getBody());
        assertEquals(Map.of("X-Pid", "${PID}"), request.getHeaders());
        assertEquals(Map.of("PID", "7"), request.getProperties());
        // The number in each tag name is kept in its key: stripped0 becomes strip0.
        assertEquals(Map.of("strip0", "var a = \"<b>\";\n}", "strip1", "second"), video.getStrippedProperties());

        assertTrue(schemas.get(AdType.RICH_MEDIA_GENERIC) instanceof OAuthSchema);
        assertEquals(2, ((RenderSchema) schemas.get(AdType.RICH_MEDIA_GENERIC)).getRequestEngine());
        assertEquals(3, ((RenderSchema) schemas.get(AdType.STATIC_INTERSTITIAL)).getRequestEngine());
        assertEquals(4, ((RenderSchema) schemas.get(AdType.STATIC_MED_RECT)).getRequestEngine());
    }

    @Test
    public void redirectsAndSkippedKeys() throws Exception {
        Map<AdType, AdSchema> schemas = load("{\"base\":{\"request-engine\":4,\"render-engine\":1,\"request\":" + REQUEST + "},"
                + "\"8\":{\"redirect\":\"base\"},"
                + "\"77\":{\"request-engine\":1},"
                + "\"5\":{\"request-engine\":9,\"render-engine\":1,\"request\":" + REQUEST + "}}");

        // "base" is no ad type, 77 names none, request engine 9 is unknown: only the redirect stays.
        assertEquals(EnumSet.of(AdType.RICH_MEDIA_INTERSTITIAL), schemas.keySet());
        // Key 8 redirects to "base" and takes its engine 4 and URL "u", even though "base" itself
        // is dropped.
        RenderSchema redirected = (RenderSchema) schemas.get(AdType.RICH_MEDIA_INTERSTITIAL);
        assertEquals(4, redirected.getRequestEngine());
        assertEquals("u", redirected.getRequest().getUrl());
    }

    @Test
    public void unreachableUrl401AndCutBodyGiveAdClientException() throws Exception {
        // Starting and stopping a server gives a URL where nothing listens.
        AdServer gone = new AdServer();
        String unreachable = gone.url("/schema");
        gone.stop();
        server.routes.put("/schema", new MockResponse().setResponseCode(401));
        // 100000 spaces sent in 1024-byte chunks, with the connection dropped partway through the
        // body, so reading fails before the JSON ends.
        server.routes.put("/cut", new MockResponse().setChunkedBody("{\"1\":{\"request-engine\":4," + " ".repeat(100000) + "}}", 1024)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));

        assertTrue(failureCause(unreachable) instanceof IOException);
        assertTrue(failureCause(server.url("/schema")) instanceof HttpUnauthorizedException);
        assertTrue(failureCause(server.url("/cut")) instanceof IOException);
    }

    /**
     * Gives the cause of the AdClientException; a load that succeeds fails the test and names the
     * URL.
     */
    private static Throwable failureCause(String url) {
        try {
            new RootLoader().load(url);
        } catch (AdClientException expected) {
            return expected.getCause();
        }
        throw new AssertionError("loaded " + url);
    }
}
