/*
 * Tests AdEngine against an AdServer on localhost, where the config route decides whether ads are
 * enabled and describes one slot whose schema and ad are served under the /a prefix. Each test
 * counts listener reports, waits for the first report and one second more, then checks the counts,
 * which server paths were hit, and the settings the engine holds or a new engine reads back from
 * storage.
 */
package com.welrenex.postitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrenex.android.AdEventsListener;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welrenex.AdClientSettings;
import welrenex.AdRequestParams;
import welrenex.AdServer;
import welrenex.Slots;

/** The engine as joined: the placement's configuration from the ad server, the settings it leaves, and how a load ends. */
@RunWith(RobolectricTestRunner.class)
public class AdEngineTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Counters the listener bumps, so a test can tell a single report from a repeated one.
     */
    private final AtomicInteger loaded = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final AdEventsListener listener = new AdEventsListener() {
        public void adLoaded() { loaded.incrementAndGet(); }
        public void adFailedToLoad() { failed.incrementAndGet(); }
        public void adImpression() { }
        public void videoStarted() { }
        public void videoCompleted(boolean skipped) { }
        public void adDismissed() { }
    };
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = new AdServer().pointAppHere(false);
        // Ad type 3 of slot prefix a gets Slots.AD, and the assets path gets a placeholder body.
        server.route("/a/ad3", Slots.AD);
        server.route("/assets/close.png", "png");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void serveConfig(boolean adsEnabled) {
        // Config with adsDay 7 and one slot: source type 1, partner source 11, ROOT_URL at slot
        // a's schema plus LOAD_TIMEOUT_MS=20000, ad types [3,1], chances 100 and 50, priority 4,
        // refresh 300 and group 2; the stored slot is checked against these numbers below.
        server.route("/config", "{\"adsEnabled\":" + adsEnabled + ",\"adsDay\":7,\"assets\":\"" + server.url("/assets/close.png")
                + "\",\"types\":[{\"sourceTypeID\":1,\"partnerAdSourceId\":11,\"partnerAdSourceAccountId\":\"ROOT_URL=" + Slots.schema(server, "a")
                + ";LOAD_TIMEOUT_MS=20000\",\"adTypePriority\":[3,1],\"firstPercentage\":100,\"subsequentPercentage\":50,\"priority\":4,"
                + "\"refreshInterval\":300,\"kitkatRMEnable\":false,\"triggerID\":1,\"groupID\":2}]}");
    }

    /** Waits for the first report, then long enough for a second one to show. */
    private void awaitReports() throws InterruptedException {
        AdServer.idleUntil(() -> loaded.get() + failed.get() > 0);
        // The extra second gives a duplicate success or failure time to arrive before the counts
        // are checked.
        Thread.sleep(1000);
    }

    @Test
    public void loadAppliesThePlacementsConfigurationAndLoadsItsSlot() throws Exception {
        serveConfig(true);
        AdEngine engine = new AdEngine(app);

        engine.load("level-end", listener);
        awaitReports();

        assertEquals(1, loaded.get());
        assertEquals(0, failed.get());
        // The placement passed to load reaches the config request as its placementId query value.
        assertEquals("level-end", server.requestsTo("/config").get(0).getRequestUrl().queryParameter("placementId"));
        AdClientSettings settings = engine.getSettings();
        assertTrue(settings.isInitialized() && settings.isAdsEnabled());
        assertEquals(7, settings.getAdsDay());
        assertEquals(server.url("/assets/close.png"), settings.getAssets());
        // A successful load fetches the assets URL once and the slot's type-3 ad once.
        assertEquals(1, server.requestsTo("/assets/close.png").size());
        assertEquals(1, server.requestsTo("/a/ad3").size());
    }

    @Test
    public void aNewEngineReadsBackWhatWasStoredAndAdsDisabledFailOnce() throws Exception {
        serveConfig(false);
        new AdEngine(app).load("level-end", listener);
        awaitReports();

        assertEquals(1, failed.get());
        assertEquals(0, loaded.get());
        // With ads disabled no schema is requested, yet the settings are still stored, as the next
        // engine shows.
        assertTrue(server.requestsTo("/a/schema").isEmpty());

        // A second engine on the same application reads back what the first one stored.
        AdClientSettings stored = new AdEngine(app).getSettings();
        assertTrue(stored.isInitialized());
        assertFalse(stored.isAdsEnabled());
        assertEquals(7, stored.getAdsDay());
        assertEquals(server.url("/assets/close.png"), stored.getAssets());
        assertEquals(1, stored.getSortedAdTypes().size());
        AdRequestParams slot = stored.getSortedAdTypes().get(0);
        assertEquals("ROOT_URL=" + server.url("/a/schema") + ";LOAD_TIMEOUT_MS=20000", slot.getConfig());
        assertEquals(Arrays.asList(3, 1), slot.getAdTypes());
        // In order: chance 100, fallback chance 50, priority 4, expiry 300 from refreshInterval,
        // group 2, partner source 11 and source type 1, matching the config's fields.
        assertEquals(Arrays.asList(100, 50, 4, 300, 2, 11, 1),
                Arrays.asList(slot.getChance(), slot.getFallbackChance(), slot.getPriority(), slot.getExpirySeconds(), slot.getGroup(), slot.getPartnerAdSourceId(), slot.getSourceTypeId()));
    }

    @Test
    public void anUnreachableServerEndsTheLoadAsOneFailure() throws Exception {
        // Stopping the server first makes the config request fail; the load ends in exactly one
        // failure and the settings stay uninitialized.
        server.stop();

        AdEngine engine = new AdEngine(app);
        engine.load("level-end", listener);
        awaitReports();

        assertEquals(1, failed.get());
        assertEquals(0, loaded.get());
        assertFalse(engine.getSettings().isInitialized());
    }
}
