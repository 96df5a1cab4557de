/*
 * Tests slot choice and loading through the Slots helper, which runs a load for the given slots
 * and user data and counts errors and completions. Each slot's schema and ads are served by an
 * AdServer under a path prefix such as /a. Tests check which kind of LoadResult2 comes back, which
 * slot it carries, and the order of the requests the server recorded.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welrenex.postitial.AdEngine;
import com.welrenex.postitial.loader.LoadedAd;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Choosing and loading slots: AdLoader2.load -> AdFetcher.loadAd, with Highlander slots served on localhost. */
@RunWith(RobolectricTestRunner.class)
public class AdFetcherTest {

    private AdServer server;
    private AdEngine engine;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        engine = new AdEngine(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Runs one load over the given slots with no user data.
     */
    private LoadResult2 load(AdRequestParams... slots) {
        return new Slots(engine, Collections.<String, String>emptyMap(), slots).load();
    }

    /**
     * A full ad whose headers arrive only after the given delay, to keep a slot pending.
     */
    private MockResponse slow(long seconds) {
        return new MockResponse().setBody(Slots.AD).setHeadersDelay(seconds, TimeUnit.SECONDS);
    }

    /**
     * Position of the first recorded request to this path, or -1 if there is none, used to compare
     * request order.
     */
    private int indexOf(String path) {
        for (int i = 0; i < server.requests.size(); i++) {
            if (server.requests.get(i).getRequestUrl().encodedPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void loadSendsDeviceAndUserDataAndTakesTheSlotsAd() {
        server.route("/a/ad3", Slots.AD);
        AdRequestParams slot = Slots.slot(server, "a", 1);
        // User data age=29 must arrive as the X-Age header of the ad request, alongside the screen
        // width and package name as query values.
        Slots run = new Slots(engine, Collections.singletonMap("age", "29"), slot);

        LoadResult2 result = run.load();

        assertSame(slot, ((LoadedAd) result).getSlot());
        assertTrue(run.loader.hasAd());
        assertEquals(0, run.errors.get());
        RecordedRequest request = server.requestsTo("/a/ad3").get(0);
        assertEquals(String.valueOf(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels),
                request.getRequestUrl().queryParameter("w"));
        assertEquals("com.belrotix.color_road", request.getRequestUrl().queryParameter("pkg"));
        assertEquals("29", request.getHeader("X-Age"));
    }

    @Test
    public void chanceZeroSkipsTheWholeLoadAndASkippedSlotThenRollsItsFallbackChance() {
        server.route("/a/ad3", Slots.AD);
        server.route("/b/ad3", Slots.AD);

        Slots run = new Slots(engine, Collections.<String, String>emptyMap(),
                Slots.slot(server, "a", 1, 1, 100, 100, 300, "", 3), Slots.slot(server, "b", 2, 1, 0, 100, 300, "", 3));
        // Slot b's chance of 0 skips the whole load before any request, giving a SkippedAd and no
        // errors.
        assertTrue(run.load() instanceof SkippedAd);
        assertTrue(run.loader.hasAd());
        assertEquals(0, run.errors.get());
        assertTrue(server.requests.isEmpty());

        // The skip marked "b" with the capper, so its fallback chance of 100 applies now.
        assertTrue(load(Slots.slot(server, "a", 1, 1, 100, 100, 300, "", 3), Slots.slot(server, "b", 2, 1, 0, 100, 300, "", 3))
                instanceof LoadedAd);
    }

    @Test
    public void groupsRunLowestFirstAndALaterGroupOnlyWhenEarlierOnesHaveNoAd() {
        server.route("/a/ad3", Slots.AD);
        server.route("/b/ad3", Slots.AD);
        AdRequestParams a = Slots.slot(server, "a", 1, 1, 100, 100, 300, "", 3);

        // Group 1's slot a has an ad, so group 2's schema is never requested.
        assertSame(a, ((LoadedAd) load(a, Slots.slot(server, "b", 9, 2, 100, 100, 300, "", 3))).getSlot());
        assertEquals(-1, indexOf("/b/schema"));

        // With a's ad route removed, a's second ad request fails, and only after it is b's schema
        // fetched and b's ad taken.
        server.routes.remove("/a/ad3");
        AdRequestParams b = Slots.slot(server, "b", 9, 2, 100, 100, 300, "", 3);
        assertSame(b, ((LoadedAd) load(Slots.slot(server, "a", 1, 1, 100, 100, 300, "", 3), b)).getSlot());
        assertTrue(server.requests.indexOf(server.requestsTo("/a/ad3").get(1)) < indexOf("/b/schema"));
    }

    @Test
    public void inAGroupTheHighestPriorityIsTakenOnceNoHigherOneIsPending() {
        server.route("/a/ad3", Slots.AD);
        // b has the higher priority, 5 against 1, and answers after one second; the load waits for
        // it and takes b.
        server.routes.put("/b/ad3", slow(1));
        AdRequestParams b = Slots.slot(server, "b", 5);
        assertSame(b, ((LoadedAd) load(Slots.slot(server, "a", 1), b)).getSlot());

        // Now a has priority 5 and answers at once while b, priority 1, is held thirty seconds; a
        // is taken without waiting for b, well under eight seconds.
        server.routes.put("/b/ad3", slow(30));
        AdRequestParams a = Slots.slot(server, "a", 5);
        long start = System.currentTimeMillis();
        assertSame(a, ((LoadedAd) load(a, Slots.slot(server, "b", 1))).getSlot());
        assertTrue(System.currentTimeMillis() - start < 8000);
    }

    @Test
    public void aSlotsTimeoutEndsTheWaitForItAndTheKitkatKeyIsIgnoredFromApi20() {
        // Robolectric here runs API 24 and up only, so the LOAD_TIMEOUT_KITKAT_BELOW_MS branch can't be reached.
        server.route("/a/ad3", Slots.AD);
        server.routes.put("/b/ad3", slow(30));
        AdRequestParams a = Slots.slot(server, "a", 1);
        long start = System.currentTimeMillis();

        // b's LOAD_TIMEOUT_MS of 300 ends the wait for its thirty-second response, so a is taken;
        // the longer KITKAT value does not apply.
        LoadResult2 result = load(a, Slots.slot(server, "b", 5, 1, 100, 100, 300, "LOAD_TIMEOUT_MS=300;LOAD_TIMEOUT_KITKAT_BELOW_MS=30000", 3));

        assertSame(a, ((LoadedAd) result).getSlot());
        assertTrue(System.currentTimeMillis() - start < 8000);
    }

    @Test
    public void aSlotsFurtherAdTypesAreTriedInOrder() {
        // Type 1 answers 404, type 19 has no schema, type 3 has an ad.
        server.route("/a/ad3", Slots.AD);

        // Ad types 1, 19 and 3 are tried in that order, so the request to /a/ad1 comes before the
        // one to /a/ad3.
        assertTrue(load(Slots.slot(server, "a", 1, 1, 100, 100, 300, "", 1, 19, 3)) instanceof LoadedAd);
        assertTrue(indexOf("/a/ad1") >= 0 && indexOf("/a/ad1") < indexOf("/a/ad3"));
    }

    @Test
    public void noSlotsTellTheErrorListenerAndEndWithNoAd() {
        Slots run = new Slots(engine, Collections.<String, String>emptyMap());

        // With no slots, the error listener is told once, completion is reported once, the result
        // is a NoAdResult and the loader holds no ad.
        assertTrue(run.load() instanceof NoAdResult);
        assertEquals(1, run.errors.get());
        assertEquals(1, run.completions.get());
        assertTrue(!run.loader.hasAd());
    }
}
