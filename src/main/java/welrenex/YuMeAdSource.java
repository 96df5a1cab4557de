/*
 * Supplies ads by reading domain and config values from the configured parameter string. It makes
 * sure a shared manager exists and is initialised, then blocks until an ad is prefetched or a
 * timeout passes. The manager, activity, domain and config id are static, so every instance and
 * the static setActivity share them, guarded by the class monitor and a separate lock object. A
 * returned ad carries a callback that, once the post-impression stage fires, retries showing the
 * ad once a second for about five seconds. Every failure path yields an empty response instead of
 * an exception.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeAdSource implements AdRequester {
    /**
     * Shared by all instances; requestAd creates it lazily, and setActivity drops it when the
     * feature flag disables the source.
     */
    public static YuMeAdManager manager;
    private static boolean activityPaused;
    private static boolean adEnabled;
    private static String domain;
    private static String configId;
    private static Activity activity;
    private static final Logger log = LoggerFactory.getLogger(YuMeAdSource.class);
    private static final Object lock = new Object();
    /**
     * A single background thread, so teardown tasks queued by setActivity run one at a time in
     * order.
     */
    private static final Executor executor = new ExecutorWrapper(Executors.newSingleThreadExecutor());
    private final AdContext adContext;

    private final AdConfig config;

    private final Context context;

    public YuMeAdSource(Context context, final AdContext adContext, AdConfig config) {
        this.config = config;
        this.context = context;
        this.adContext = adContext;
    }

    /**
     * Splits on ';' and keeps only the pieces that contain '='. The first field is the key and the
     * second is the value, so 'A=1;B=2=3;junk' yields A to 1 and B to 2, and 'C=' maps C to an
     * empty string. A repeated key keeps its last value, and a null string throws, which requestAd
     * turns into an empty response.
     */
    private static Map<String, String> parseParams(String params) {
        log.info("parsing params " + params);
        Map<String, String> map = new HashMap<>();

        for (String string : params.split(";")) {
            if (string.contains("=")) {
                String[] ss = string.split("=", -1);
                String key = ss[0];
                String value = ss[1];
                map.put(key, value);
                log.debug("key = " + key);
                log.debug("value = " + value);
            }
        }

        return map;
    }

    public static synchronized void setActivity(Activity act) {
        log.debug("YuMe setting activity " + activityPaused + " " + adEnabled + act);
        // When disabled, the activity is dropped at once, and the manager is destroyed and cleared
        // on the executor thread under the same lock other code uses to reach it.
        if (FeatureFlags.disabled) {
            log.debug("disable yume");
            activity = null;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (YuMeAdSource.lock) {
                        if (YuMeAdSource.manager != null) {
                            YuMeAdSource.manager.destroy();
                            YuMeAdSource.manager = null;
                        }
                    }

                }
            });
        } else {
            synchronized (lock) {
                activity = act;
                // A null activity, or no manager yet, takes the else branch; with no manager the
                // activity is only stored, and requestAd applies it later.
                if (activity != null && manager != null) {
                    manager.setActivity(activity);
                } else {
                    log.debug("YuMe activity null");
                    if (manager != null) {
                        manager.clearActivity();
                    }
                }

            }
        }
    }

    @Override
    public AdResponse requestAd(AdType type, Map<String, String> extras) {
        try {
            // Domain and config come from the configured extra string, not from the extras
            // argument; if either key is missing, the request is empty.
            final Map<String, String> params = parseParams(((AdRequestParams) config.getParamsSource().get()).getExtra());
            domain = params.get("YUME_DOMAIN");
            configId = params.get("YUME_CONFIG_ID");
            if (domain != null && configId != null) {
                // The manager is kept across requests, and init does nothing once a wrapper
                // exists.
                if (manager == null) {
                    manager = new YuMeAdManager(context, configId, domain);
                }

                manager.init();
                if (activity != null) {
                    manager.setActivity(activity);
                }

                Stopwatch timer = new Stopwatch();
                timer.start();

                // Poll until the SDK has prefetched an ad or the load timeout passes
                while (manager == null || !manager.isAdAvailable(false)) {
                    // Each pass sleeps 100 ms, so the default 3500 ms timeout allows about 35
                    // checks. The check passes false, so it succeeds only after the SDK has
                    // announced an ad ready to play.
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        return new EmptyAdResponse() {
                        };
                    }

                    // LOAD_TIMEOUT_MS overrides the default; a non-numeric value throws, and the
                    // outer catch then returns an empty response.
                    long timeout = 3500L;
                    if (params.containsKey("LOAD_TIMEOUT_MS")) {
                        timeout = Long.parseLong(params.get("LOAD_TIMEOUT_MS"));
                    }

                    if (timer.elapsedMillis() > timeout) {
                        return new EmptyAdResponse() {
                        };
                    }
                }

                // The handler serves both as the view given to showAd and as the scheduler for the
                // retry attempts.
                AdHandler handler = new AdHandler(context);
                final Callback<Void, AdEventType> callback = new Callback<Void, AdEventType>() {
                    @Override
                    public Void call(final AdEventType eventType) {
                        final Stopwatch attemptTimer = new Stopwatch();
                        attemptTimer.start();
                        // Retries once a second for up to five seconds until the ad can be shown
                        Runnable attempt = new Runnable() {
                            @Override
                            public void run() {
                                // Retries stop once more than five seconds have passed since the
                                // impression, so one-second spacing gives about five attempts.
                                if (attemptTimer.elapsedMillis() > 5000L) {
                                    return;
                                }

                                YuMeAdSource.log.debug("attempting to show yume");
                                try {
                                    boolean success = false;
                                    // Unless this is an interstitial event for a video or tablet
                                    // video request, a show is tried only when
                                    // YUME_ALLOW_OTHER_SPOTS is exactly 'true'. Otherwise success
                                    // stays false and the attempt is rescheduled.
                                    if (eventType != AdEventType.INTERSTITIAL || AdType.VIDEO != type && AdType.VIDEO_TABLET != type) {
                                        if ("true".equals(params.get("YUME_ALLOW_OTHER_SPOTS"))) {
                                            // Locks are taken in the same order as in setActivity:
                                            // the class monitor first, then lock.
                                            synchronized (YuMeAdSource.class) {
                                                synchronized (YuMeAdSource.lock) {
                                                    if (YuMeAdSource.manager != null) {
                                                        // Passing true queries the SDK directly, without
                                                        // waiting for the ready flag.
                                                        success = YuMeAdSource.manager.isAdAvailable(true);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        YuMeAdSource.log.debug("YuMe permitted ad type");
                                        synchronized (YuMeAdSource.class) {
                                            synchronized (YuMeAdSource.lock) {
                                                if (YuMeAdSource.manager != null) {
                                                    success = YuMeAdSource.manager.isAdAvailable(true);
                                                }
                                            }
                                        }
                                    }

                                    if (success) {
                                        synchronized (YuMeAdSource.lock) {
                                            if (YuMeAdSource.manager != null) {
                                                // A shown ad ends the retries; only a failed check
                                                // or a missing manager posts another attempt.
                                                YuMeAdSource.manager.showAd(handler);
                                            } else {
                                                handler.postDelayed(this, 1000L);
                                            }
                                        }
                                    } else {
                                        handler.postDelayed(this, 1000L);
                                    }
                                } catch (Throwable e) {
                                    // A throwable is logged and not rescheduled, so retrying ends
                                    // there.
                                    YuMeAdSource.log.error("ERROR:", e);
                                }

                            }
                        };
                        handler.postDelayed(attempt, 1000L);
                        return null;
                    }
                };
                log.debug("returning ad");
                // The ad gets its own copy of params, whose NOT_EXPIRING_AD key decides its
                // expiry.
                return new YuMeAd(System.currentTimeMillis(), callback, new AdOverlay(adContext, handler), new HashMap<>(params), new AdEvent() {
                    @Override
                    public void onAdShown() {
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });
            } else {
                log.debug("YuMe no domain or configID");
                return new EmptyAdResponse() {
                };
            }
        } catch (Throwable e) {
            log.error("ERROR:", e);
            return new EmptyAdResponse() {
            };
        }
    }
}
