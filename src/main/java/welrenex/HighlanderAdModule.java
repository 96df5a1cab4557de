/*
 * Serves one ad per request. It reads the slot's settings, loads the schema map from ROOT_URL and
 * keeps going only if the ad type has a RenderSchema. It then builds a request engine from that
 * schema and loads the ad into a HighlanderAd, which the engine fills in through its listener
 * calls. Any failure along the way, or a missing schema, ends in an empty response rather than an
 * exception.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server-schema module: loads the schema map from the slot's ROOT_URL, solicits the ad with
 * the request engine that the ad type's schema names, and answers the rendered ad.
 */
public final class HighlanderAdModule implements AdModule, AdRequester {

    private static final Logger log = LoggerFactory.getLogger(HighlanderAdModule.class);
    private final AdContext adContext;
    private final AdConfig config;
    private final ExecutorService executor;

    public HighlanderAdModule(AdContext adContext, AdConfig config, ExecutorService executor) {
        this.adContext = adContext;
        this.config = config;
        this.executor = executor;
    }

    @Override
    public AdRequester getAdSource() {
        return this;
    }

    @Override
    public AdResponse requestAd(AdType type, Map<String, String> extras) {
        try {
            // The slot comes from the config's params source. Its config string supplies ROOT_URL
            // and the other settings merged below.
            AdRequestParams slot = (AdRequestParams) config.getParamsSource().get();
            Map<String, String> settings = ParamParser.parse(slot.getConfig());
            Map<AdType, AdSchema> schemas = (Map<AdType, AdSchema>) new RootLoader().load(settings.get("ROOT_URL"));
            // A missing entry is null and fails instanceof as well, so both cases answer an empty
            // response.
            if (!(schemas.get(type) instanceof RenderSchema)) {
                log.debug("no schema for " + type);
                return new EmptyAdResponse() {
                };
            }
            RenderSchema schema = (RenderSchema) schemas.get(type);
            // The extras go in first and the slot settings are put over them, so when a key
            // appears in both, the setting wins.
            Map<String, String> engineConfig = new HashMap<String, String>(extras);
            engineConfig.putAll(settings);
            RequestEngine<RenderSchema> engine;
            // Request engine code 3 picks JavaScriptRedirectEngine; any other code picks
            // SolicitEngine. Both render with HtmlRenderer.
            if (schema.getRequestEngine() == 3) {
                engine = new JavaScriptRedirectEngine(adContext, engineConfig, new HtmlRenderer(), schema, executor);
            } else {
                engine = new SolicitEngine<RenderSchema>(adContext, engineConfig, new HtmlRenderer(), schema, executor);
            }
            LoadedAd2 loaded = engine.load(schema, (AdEngineContext) adContext);
            HighlanderAd ad = new HighlanderAd(loaded.getParams());
            // The engine is started before load. The ad is passed as listener, so onAdReady can
            // fill in its view and event.
            loaded.start();
            loaded.load(ad);
            return ad;
        } catch (Throwable e) {
            log.error("ERROR loading ad", e);
            return new EmptyAdResponse() {
            };
        }
    }

    /**
     * The loaded ad: hears its view and events from the engine's result and hands them on.
     */
    private static final class HighlanderAd implements AdContent, AdEngineListener {

        /**
         * The load time that getLoadedParams reports, fixed when the ad object is created.
         */
        private final long timestamp = System.currentTimeMillis();
        private final Map<String, String> results;
        /**
         * Both view and event stay null until the engine calls onAdReady.
         */
        private AdRequest view;
        private AdEvent event;

        HighlanderAd(Map<String, String> results) {
            this.results = results;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onAdReady(AdRequest request, AdEvent event) {
            this.view = request;
            this.event = event;
        }

        @Override
        public void onError(AdException error) {
            log.error("ERROR in ad", error);
        }

        @Override
        public void onVisibilityChanged(boolean change) {
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public AdRequest adView() {
            return view;
        }

        @Override
        public boolean expires() {
            // Only the key's presence counts; its value is ignored.
            return !results.containsKey("NOT_EXPIRING_AD");
        }

        @Override
        public AdEvent getListener() {
            return event;
        }

        @Override
        public LoadedParams getLoadedParams() {
            // Each call builds new params with the same timestamp and a listener that ignores
            // every impression event.
            return new LoadedParams(timestamp, new ImpressionListener() {
                @Override
                public void onPreImpression(AdEventType ev) {
                }

                @Override
                public void onPostImpression(AdEventType ev) {
                }

                @Override
                public void onImpressionEnded(AdEventType ev) {
                }
            });
        }

        @Override
        public PropertyStates getPropertyStates() {
            return new PropertyStates(results);
        }
    }
}
