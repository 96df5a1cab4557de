package welrenex;

import com.welrenex.postitial.AdEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test support: Highlander slots whose schema and ads an AdServer serves, and one AdLoader2 joined
 * the way AdEngine.loadInternal joins it, with counting listeners.
 */
public final class Slots implements LoadErrorListener, LoadCallback {

    public static final String AD = "<html><body>ad</body></html>";

    /**
     * Serves /name/schema and gives its URL: ad types 1 and 3, each a GET of
     * /name/ad&lt;type&gt;?w=${SCREEN_WIDTH}&amp;pkg=${PACKAGE_NAME} with header X-Age: ${USER_DATA_age};
     * an ad response holding "no-ads" sets ERROR_NO_ADS.
     */
    public static String schema(AdServer server, String name) {
        StringBuilder json = new StringBuilder("{");
        for (int type : new int[]{1, 3}) {
            json.append(type == 1 ? "" : ",").append('"').append(type).append("\":{\"request-engine\":1,\"render-engine\":1,\"request\":{\"url\":\"")
                    .append(server.url("/" + name + "/ad" + type)).append("?w=${SCREEN_WIDTH}&pkg=${PACKAGE_NAME}\",\"body\":\"\",\"method\":\"GET\",")
                    .append("\"headers\":[[\"X-Age\",\"${USER_DATA_age}\"]],\"properties\":[[\"POST_REQUEST_IDENTIFIERS\",\"X:1\"],")
                    .append("[\"EXPRESSION:1\",\"EXTRACT<-!->ERROR_NO_ADS<-!->no-ads<-!-><-!-><-!->${SOLICIT_RESPONSE}<-!-><-!-><-!->0<-!->0\"]]}}");
        }
        server.route("/" + name + "/schema", json.append('}').toString());
        return server.url("/" + name + "/schema");
    }

    /** A Highlander slot (source type 1) named by its first letter; extra settings follow the defaults. */
    static AdRequestParams slot(AdServer server, String name, int priority, int group, int chance, int fallback, int refreshSeconds,
            String extra, Integer... adTypes) {
        return new AdRequestParams(1, name.charAt(0), "ROOT_URL=" + schema(server, name) + ";LOAD_TIMEOUT_MS=20000;" + extra, priority,
                refreshSeconds, new ArrayList<Integer>(Arrays.asList(adTypes)), 1, chance, fallback, false, group, 1);
    }

    static AdRequestParams slot(AdServer server, String name, int priority) {
        return slot(server, name, priority, 1, 100, 100, 300, "", 3);
    }

    final AtomicInteger errors = new AtomicInteger();
    final AtomicInteger completions = new AtomicInteger();
    final ExecutorService executor = new ThreadPoolWrapper(Executors.newCachedThreadPool());
    final AdLoader2 loader;

    /** The engine's settings get the slots, ads enabled and initialized, as a fetched configuration does. */
    Slots(AdEngine engine, Map<String, String> userData, AdRequestParams... slots) {
        AdClientSettings settings = engine.getSettings();
        settings.setAdTypes(Arrays.asList(slots));
        settings.setAdsEnabled(true);
        settings.markInitialized(true);
        loader = new AdLoader2(engine.getAdContext(), executor, this, settings, engine.getFrequencyCapper(),
                new AdModuleLoader(engine.getAdContext(), new AdEngineState(new AdRequest2("placement", null)), executor), userData);
    }

    /** Loads and waits for the load callback. */
    LoadResult2 load() {
        loader.load(this);
        AdServer.idleUntil(() -> completions.get() > 0);
        return loader.peekLoadedAd();
    }

    @Override
    public void onLoadError() {
        errors.incrementAndGet();
    }

    @Override
    public void onComplete() {
        completions.incrementAndGet();
    }
}
