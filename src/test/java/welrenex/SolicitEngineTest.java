package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SolicitEngineTest.Browser.class)
public class SolicitEngineTest {

    /** Plays the browser: a page loaded into a WebView finishes, or fails when {@link #fail} is set. */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        static volatile boolean fail;
        static volatile String page;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            page = data;
            if (fail) {
                getWebViewClient().onReceivedError(null, -2, "down", null);
            } else {
                performSuccessfulPageLoadClientCallbacks();
                super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            }
        }
    }

    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final String PAGE = "<html><title>Hi</title></html>";

    private AdServer server;
    private DeviceAdContext context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Before
    public void start() throws IOException {
        server = new AdServer().pointAppHere(false);
        context = new DeviceAdContext(RuntimeEnvironment.getApplication());
        server.routes.put("/ad", new MockResponse().setBody(PAGE).addHeader("X-Ad", "yes"));
        Browser.fail = false;
        Browser.page = null;
    }

    @After
    public void stop() throws IOException {
        executor.shutdownNow();
        server.stop();
    }

    /**
     * The ad server's schema for VIDEO: request engine and body as given, the request to
     * ${AD_URL} with the header X-Key: ${KEY}, and these properties (name, value pairs).
     */
    private String schemaText(int engine, String body, String... properties) throws Exception {
        JSONArray props = new JSONArray();
        for (int i = 0; i < properties.length; i += 2) {
            props.put(new JSONArray().put(properties[i]).put(properties[i + 1]));
        }
        JSONObject request = new JSONObject().put("url", "${AD_URL}").put("method", "POST").put("body", body)
                .put("headers", new JSONArray().put(new JSONArray().put("X-Key").put("${KEY}"))).put("properties", props);
        return new JSONObject().put("1", new JSONObject().put("request-engine", engine).put("render-engine", 1).put("request", request)
                .put("response", new JSONObject().put("expressions", new JSONArray()))).toString();
    }

    private RenderSchema load(String schemaText) throws AdClientException {
        server.route("/schema", schemaText);
        return (RenderSchema) ((Map<AdType, AdSchema>) new RootLoader().load(server.url("/schema"))).get(AdType.VIDEO);
    }

    /** Solicits the schema as the Highlander module does, with AD_URL pointing at /ad plus the query given. */
    private LoadedAd2 solicit(RenderSchema schema, String query) throws AdException {
        Map<String, String> config = new HashMap<String, String>();
        config.put("AD_URL", server.url("/ad") + query);
        SolicitEngine<RenderSchema> engine = schema.getRequestEngine() == 3
                ? new JavaScriptRedirectEngine(context, config, new HtmlRenderer(), schema, executor)
                : new SolicitEngine<RenderSchema>(context, config, new HtmlRenderer(), schema, executor);
        return engine.load(schema, context);
    }

    /** Runs a JavaScript redirect load off the main thread while the main looper plays the WebView. */
    private LoadedAd2 redirect(RenderSchema schema) throws Throwable {
        Future<LoadedAd2> loaded = executor.submit(() -> solicit(schema, ""));
        AdServer.idleUntil(loaded::isDone);
        try {
            return loaded.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    /** The ad request and event that loading the result hands to its listener. */
    private static List<Object> readyAd(LoadedAd2 result) throws AdException {
        List<Object> ready = new ArrayList<Object>();
        result.load((AdEngineListener) java.lang.reflect.Proxy.newProxyInstance(AdEngineListener.class.getClassLoader(),
                new Class<?>[]{AdEngineListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAdReady")) {
                        ready.addAll(Arrays.asList(args));
                    }
                    return null;
                }));
        return ready;
    }

    private static Throwable failure(Attempt call) {
        try {
            call.run();
        } catch (Throwable e) {
            return e;
        }
        throw new AssertionError("no failure");
    }

    private interface Attempt {
        void run() throws Throwable;
    }

    @Test
    public void solicitsTheRequestTheSchemaDescribes() throws Exception {
        RenderSchema schema = load(schemaText(1, "k=${KEY}&p=${SYSTEM_PACKAGES}", "PID", "7", "NEEDS_GUID_COUNT", "1",
                "NEEDS_PACKAGES", "true", "MAP_HEADERS", "true",
                "PRE_REQUEST_IDENTIFIERS", "NAME:1", "EXPRESSION:1", "ASSIGN<-!->KEY<-!->k${PID}",
                "POST_REQUEST_IDENTIFIERS", "NAME:2",
                "EXPRESSION:2", "EXTRACT<-!->TITLE<-!-><title>.*</title><-!-><title><-!-></<-!->${SOLICIT_RESPONSE}<-!-><-!-><-!->0<-!->0"));

        LoadedAd2 result = solicit(schema, "?pid=${PID}&g=${GUID_1}");

        RecordedRequest request = server.requestsTo("/ad").get(0);
        assertEquals("POST", request.getMethod());
        assertEquals("7", request.getRequestUrl().queryParameter("pid"));
        assertTrue(request.getRequestUrl().queryParameter("g").matches(UUID));
        assertEquals("k7", request.getHeader("X-Key"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.startsWith("k=k7&p="));
        assertTrue(body, Arrays.asList(body.substring(7).split(";")).contains(RuntimeEnvironment.getApplication().getPackageName()));

        Map<String, String> results = result.getParams();
        assertEquals(PAGE, results.get("SOLICIT_RESPONSE"));
        assertEquals("Hi", results.get("TITLE"));
        assertEquals("yes", results.get("RESPONSE_HEADER_X-Ad"));
        assertEquals("yes", results.get("RESPONSE_HEADER_UPPER_X-AD"));
        List<Object> ready = readyAd(result);
        assertTrue(ready.get(0) instanceof Ad);
        assertSame(ready.get(0), ready.get(1));
    }

    @Test
    public void strippedSectionsAndConditionalDelimiter() throws Exception {
        String text = schemaText(1, "", "CONDITIONAL_DELIMITER", "~", "PRE_REQUEST_IDENTIFIERS", "NAME:1",
                "EXPRESSION:1", "ASSIGN~KEY~${STRIP0}") + "<stripped0><script>x</script></stripped0>";

        solicit(load(text), "");

        assertEquals("<script>x</script>", server.requestsTo("/ad").get(0).getHeader("X-Key"));
    }

    @Test
    public void noAdsAbortAndFailedRequestsGiveAdException() throws Exception {
        RenderSchema noAds = load(schemaText(1, "", "POST_REQUEST_IDENTIFIERS", "NAME:1",
                "EXPRESSION:1", "ASSIGN<-!->ERROR_NO_ADS<-!->${SOLICIT_RESPONSE}"));
        assertTrue(failure(() -> solicit(noAds, "")) instanceof AdException);

        RenderSchema abort = load(schemaText(1, "", "PRE_REQUEST_IDENTIFIERS", "NAME:1",
                "EXPRESSION:1", "ASSIGN<-!->ABORT_REQUEST<-!->true"));
        assertTrue(failure(() -> solicit(abort, "")) instanceof AdException);
        assertEquals(1, server.requestsTo("/ad").size());

        RenderSchema plain = load(schemaText(1, ""));
        server.routes.put("/ad", new MockResponse().setResponseCode(401).setBody(PAGE));
        assertTrue(failure(() -> solicit(plain, "")) instanceof AdException);
        server.route("/ad", "");
        assertTrue(failure(() -> solicit(plain, "")) instanceof AdException);
    }

    @Test
    public void dumpsPropertiesToTheLogUrl() throws Exception {
        solicit(load(schemaText(1, "", "DUMP_PROPERTIES", "true", "PI", "7", "CV", "3")), "");

        AdServer.idleUntil(() -> !server.requestsTo("/log").isEmpty());
        RecordedRequest dump = server.requestsTo("/log").get(0);
        assertEquals("POST", dump.getMethod());
        Map<String, String> form = new HashMap<String, String>();
        for (String field : dump.getBody().readUtf8().split("&")) {
            form.put(field.substring(0, field.indexOf('=')), URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
        }
        assertEquals("PropertiesDump", form.get("type"));
        assertEquals("3", form.get("severity"));
        assertEquals("7", form.get("pi"));
        assertEquals("3", form.get("cv"));
        List<String> pairs = Arrays.asList(form.get("message").split("!!!"));
        assertTrue(pairs.contains("SOLICIT_RESPONSE===" + PAGE));
        assertTrue(pairs.contains("AD_URL===" + server.url("/ad")));
    }

    @Test
    public void javaScriptRedirectGivesTheLoadedPage() throws Throwable {
        LoadedAd2 result = redirect(load(schemaText(3, "")));

        assertEquals(PAGE, Browser.page);
        assertEquals(PAGE, result.getParams().get("SOLICIT_RESPONSE"));
        assertTrue(readyAd(result).get(0) instanceof Ad);
    }

    @Test
    public void javaScriptRedirectFailuresGiveAdException() throws Throwable {
        RenderSchema schema = load(schemaText(3, ""));
        Browser.fail = true;
        assertTrue(failure(() -> redirect(schema)) instanceof AdException);

        server.route("/ad", "");
        Browser.page = null;
        assertTrue(failure(() -> redirect(schema)) instanceof AdException);
        assertNull(Browser.page);
    }
}
