/*
 * Drives one AdLoader2 per test through the Slots helper against a local AdServer that serves the
 * schema and the ad at /a/ad3, and checks what becomes of the loaded ad: it lapses after the
 * slot's refresh interval unless the slot's extra settings hold NOT_EXPIRING_AD=1, takeLoadedAd
 * hands it over and leaves the loader refusing to load again, and cancel ends the load and shuts
 * down its executor. Each test builds its own Slots through loader(), and the server is made fresh
 * in setUp and stopped in tearDown.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welrenex.postitial.AdEngine;
import com.welrenex.postitial.loader.LoadedAd;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loaded ad's lifecycle in AdLoader2: expiry, takeLoadedAd, cancel, hasAd. */
@RunWith(RobolectricTestRunner.class)
public class AdLoader2Test {

    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        // Only the ad path for ad type 3 is routed, because loader() always asks Slots.slot for ad
        // type 3; the schema path is routed by Slots.schema itself.
        server.route("/a/ad3", Slots.AD);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * One Highlander slot named "a", priority 1, group 1, chance and fallback 100, ad type 3, with
     * the given refresh interval in seconds and extra settings appended after the defaults.
     */
    private Slots loader(String extra, int refreshSeconds) {
        return new Slots(new AdEngine(RuntimeEnvironment.getApplication()), Collections.<String, String>emptyMap(),
                Slots.slot(server, "a", 1, 1, 100, 100, refreshSeconds, extra, 3));
    }

    @Test
    public void aLoadedAdExpiresAfterItsSlotsRefreshIntervalUnlessNotExpiring() throws Exception {
        Slots expiring = loader("", 2);
        assertTrue(expiring.load() instanceof LoadedAd);
        assertTrue(expiring.loader.hasAd());
        // The 2-second interval fits well inside idleUntil's ten-second limit, and waiting for the
        // executor's shutdown shows that expiry also ended the loader.
        AdServer.idleUntil(() -> !expiring.loader.hasAd() && expiring.executor.isShutdown());

        Slots kept = loader("NOT_EXPIRING_AD=1", 1);
        assertTrue(kept.load() instanceof LoadedAd);
        // Three seconds is three times the 1-second interval, so an ad that could expire would be
        // gone by now.
        Thread.sleep(3000);
        assertTrue(kept.loader.hasAd());
    }

    @Test
    public void takeLoadedAdHandsTheAdOverAndEndsTheLoader() {
        Slots run = loader("", 300);
        LoadResult2 loaded = run.load();

        // assertSame shows that the ad handed over is the very object that peekLoadedAd returned
        // inside load().
        assertSame(loaded, run.loader.takeLoadedAd());
        assertFalse(run.loader.hasAd());
        try {
            run.loader.load(run);
            fail("a loader whose ad was taken loads again");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void cancelDoesNothingBeforeALoadAndAfterOneEndsItAndStopsItsThreads() throws Exception {
        Slots run = loader("", 300);
        // A cancel with nothing loading must not stop a later load from working.
        run.loader.cancel(true);
        assertTrue(run.load() instanceof LoadedAd);

        // Only the first load() starts a load.
        AtomicInteger told = new AtomicInteger();
        run.loader.load(told::incrementAndGet);
        // The second call does not throw, unlike after takeLoadedAd, but its callback must stay
        // silent and the server must see no second ad request; the one-second wait gives a stray
        // load time to show itself.
        Thread.sleep(1000);
        assertEquals(0, told.get());
        assertEquals(1, server.requestsTo("/a/ad3").size());

        run.loader.cancel(true);
        assertFalse(run.loader.hasAd());
        // Polling lets the main looper run until the executor's shutdown is seen, instead of
        // asserting it at once.
        AdServer.idleUntil(() -> run.executor.isShutdown());
    }
}
