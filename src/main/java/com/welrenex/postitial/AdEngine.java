/*
 * Runs interstitial loads. The constructor reads the stored settings on the single settings
 * thread, waits for them, and builds the frequency capper from those settings. load hands an
 * AdEngineLoadTask to the cached load pool and returns the request at once. loadInternal fetches
 * the placement's configuration. If the fetch fails, it reports the failure through
 * AdEngineCallback. Otherwise it sets on the request an AdLoader2 built from the engine's context,
 * settings, capper and a snapshot of the user data, and starts it with an AdEngineSupport. The
 * user-data map and the executors are static, so every engine shares them.
 */
package com.welrenex.postitial;

import android.content.Context;

import com.welrenex.android.AdEventsListener;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welrenex.AdClientSettings;
import welrenex.AdEngineCallback;
import welrenex.AdEngineLoadTask;
import welrenex.AdEngineState;
import welrenex.AdEngineSupport;
import welrenex.AdLoader2;
import welrenex.AdModuleLoader;
import welrenex.AdRequest2;
import welrenex.AdTypeJsonConverter;
import welrenex.DeviceAdContext;
import welrenex.ExecutorWrapper;
import welrenex.FrequencyCapper;
import welrenex.HttpUtil;
import welrenex.JsonObject;
import welrenex.PreferencePropertyStore;
import welrenex.PropertyStore;
import welrenex.ThreadPoolWrapper;

/**
 * Loads interstitial ads for placements. The settings live in the app's private storage; each
 * load first fetches the placement's configuration from the ad server named in the manifest.
 */
public final class AdEngine {

    private static final Logger log = LoggerFactory.getLogger(AdEngine.class);
    /**
     * This is a concurrent map because addUserData can run on any thread while load threads copy
     * it. Each load copies it when its loader is built, so later changes do not reach a load that
     * has already started.
     */
    private static final Map<String, String> userData = new ConcurrentHashMap<String, String>();
    /**
     * Each of these two executors is built on a single thread.
     */
    public static final Executor callbackThreads = new ExecutorWrapper(Executors.newSingleThreadExecutor());
    public static final Executor shutdownThreads = new ExecutorWrapper(Executors.newSingleThreadExecutor());
    /**
     * The cached pool gives each concurrent load a thread and reuses idle ones.
     */
    private static final Executor loadThreads = new ExecutorWrapper(Executors.newCachedThreadPool());
    /** Settings are read and written on this one thread, so a new engine reads what was saved. */
    private static final ExecutorService settingsThreads = Executors.newSingleThreadExecutor();

    private final DeviceAdContext context;
    private final AdClientSettings settings;
    private final FrequencyCapper capper;

    public AdEngine(Context androidContext) {
        context = new DeviceAdContext(androidContext);
        final PropertyStore<String, Serializable> store = new PreferencePropertyStore(androidContext);
        try {
            // get() blocks the calling thread until the read finishes. Any failure, including an
            // interrupt, arrives here wrapped and is rethrown as IllegalStateException.
            settings = settingsThreads.submit(new Callable<AdClientSettings>() {
                @Override
                public AdClientSettings call() {
                    // Missing keys still give a usable object: Boolean.parseBoolean(null) is
                    // false, parseInt gives 0, and the strings stay null. The same settings thread
                    // is passed in along with the store.
                    return new AdClientSettings(
                            Boolean.parseBoolean((String) store.get("postitial-initialized")),
                            (String) store.get("postitial-config-version"),
                            (String) store.get("postitial-device-id"),
                            store,
                            Boolean.parseBoolean((String) store.get("postitial-ads-enabled")),
                            parseInt(store.get("postitial-interval")),
                            parseInt(store.get("postitial-ads-day")),
                            Boolean.parseBoolean((String) store.get("postitial-logevent-disabled")),
                            (String) store.get("postitial-assets"),
                            settingsThreads,
                            (String) store.get("postitial-homescreens"),
                            Boolean.parseBoolean((String) store.get("postitial-rich-media-enable")));
                }
            }).get();
        } catch (Exception e) {
            throw new IllegalStateException("could not read the ad settings", e);
        }
        // The capper is built over this engine's settings object, the same object that configure
        // later updates.
        capper = new FrequencyCapper(settings);
    }

    private static int parseInt(Serializable value) {
        // null becomes 0; otherwise toString() is parsed, so "15" gives 15. A non-numeric value
        // throws NumberFormatException inside the settings task, which makes the constructor throw
        // IllegalStateException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * Sent with every later load as USER_DATA_key.
     */
    public static void addUserData(String key, String value) {
        // A second put with the same key replaces the earlier value. ConcurrentHashMap rejects a
        // null key or value with NullPointerException.
        userData.put(key, value);
    }

    public static Logger log() {
        return log;
    }

    public DeviceAdContext getAdContext() {
        return context;
    }

    public AdClientSettings getSettings() {
        return settings;
    }

    public FrequencyCapper getFrequencyCapper() {
        return capper;
    }

    /**
     * Starts loading an ad for the placement; the listener hears adLoaded or adFailedToLoad once.
     */
    public AdRequest2 load(String placementId, AdEventsListener listener) {
        AdRequest2 request = new AdRequest2(placementId, listener);
        loadThreads.execute(new AdEngineLoadTask(this, request));
        return request;
    }

    public static void loadInternal(AdEngine engine, AdRequest2 request) {
        // The state, the support and the error callback share one AdEngineState, so only the first
        // of them to report reaches the listener.
        AdEngineState state = new AdEngineState(request);
        AdEngineSupport support = new AdEngineSupport(state);
        AdEngineCallback errors = new AdEngineCallback(engine, state, support);
        // On failure no loader is ever set, so the request's getLoader() keeps returning null.
        if (!engine.configure(request.getPlacementId())) {
            errors.onLoadError();
            return;
        }
        // Each load gets its own cached pool, which the loader and the module loader share.
        ExecutorService executor = new ThreadPoolWrapper(Executors.newCachedThreadPool());
        request.setLoader(new AdLoader2(engine.context, executor, errors, engine.settings, engine.capper,
                new AdModuleLoader(engine.context, state, executor), new HashMap<String, String>(userData)));
        // The loader is set on the request before load starts, because AdEngineSupport.onComplete
        // reads it back through request.getLoader().
        request.getLoader().load(support);
    }

    /**
     * Fetches the placement's configuration and applies it to the settings; false when it can't
     * be had.
     */
    private boolean configure(String placementId) {
        try {
            // The id is form-encoded, so "home screen" becomes "?placementId=home+screen". Without
            // CONFIG_URL meta-data the string begins with "null", the URL constructor throws, and
            // configure returns false.
            URL url = new URL(context.getConfigUrl() + "?placementId=" + URLEncoder.encode(placementId, "UTF-8"));
            String body = new String(HttpUtil.execute(url, new HashMap<String, String>(), "GET", null, HttpUtil.TIMEOUT_MILLIS).getBody(), "UTF-8");
            // The body is read twice: JsonObject supplies the scalar fields, and
            // AdTypeJsonConverter parses the ad types from the raw text.
            JsonObject config = new JsonObject(body);
            settings.setAdTypes(AdTypeJsonConverter.fromJson(body));
            settings.setAdsEnabled(config.getBoolean("adsEnabled"));
            settings.setAdsDay(config.getInt("adsDay"));
            // A configuration with no "assets" key stores null.
            settings.setAssets(config.has("assets") ? config.getString("assets") : null);
            // This is reached only when every step above succeeded.
            settings.markInitialized(true);
            return true;
        } catch (Throwable e) {
            log.error("could not fetch the configuration for " + placementId, e);
            return false;
        }
    }
}
