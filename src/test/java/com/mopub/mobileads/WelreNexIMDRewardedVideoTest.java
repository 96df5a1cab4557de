/*
 * Tests the rewarded-video custom event against an AdServer on localhost. Each test routes a
 * config, either a YuMe video slot or a schema-backed slot with its own ad page, initializes and
 * loads the event as MoPub would, then reads the outcome back from the log entries MoPub's manager
 * writes under its tag. Loads finish asynchronously, so helpers wait for a new log entry, and
 * shown videos play on the main looper, which tests advance with idle. Static state in
 * YuMeAdSource and FeatureFlags is reset before each test.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belrotix.color_road.UnityPlayerActivity;
import com.welrenex.android.WelreNexInterstitialAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import welrenex.AdServer;
import welrenex.DeviceAdContext;
import welrenex.FeatureFlags;
import welrenex.YuMeAdSource;

/** The rewarded-video custom event, driven as MoPub drives it, against a local ad server. */
@RunWith(RobolectricTestRunner.class)
public class WelreNexIMDRewardedVideoTest {

    /**
     * Tail of a config: %d becomes the ad type placed in adTypePriority, and the text closes the
     * slot object, the types array and the document, so a prefix that opens them plus
     * String.format(SLOT, type) makes a whole config.
     */
    private static final String SLOT = "\"adTypePriority\":[%d],\"firstPercentage\":100,\"subsequentPercentage\":100,"
            + "\"priority\":1,\"refreshInterval\":300,\"kitkatRMEnable\":false,\"triggerID\":1}]}";

    private AdServer server;
    private Activity activity;
    /**
     * The server extras MoPub would pass; setUp adds the placement id, and one test clears it.
     */
    private final Map<String, String> serverExtras = new HashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        // Resets static state an earlier test may have changed, such as the YuMe manager one test
        // dismisses through.
        YuMeAdSource.manager = null;
        FeatureFlags.disabled = false;
        // Clears captured logs so told() and callbacks() see only this test's entries.
        ShadowLog.clear();
        server = new AdServer().pointAppHere(true);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        serverExtras.put(WelreNexIMDRewardedVideo.PID_KEY, "rewarded");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** A YuMe video slot; the ad server allows adsDay impressions a day. */
    private void serveYuMe(int adsDay) {
        // YuMe source type, account id YUME_DOMAIN=d;YUME_CONFIG_ID=c and ad type 1; for example
        // serveYuMe(0) gives a slot with no impressions left for the day.
        server.route("/config", "{\"adsEnabled\":true,\"adsDay\":" + adsDay + ",\"types\":[{\"sourceTypeID\":"
                + DeviceAdContext.YUME_SOURCE_TYPE + ",\"partnerAdSourceId\":1,"
                + "\"partnerAdSourceAccountId\":\"YUME_DOMAIN=d;YUME_CONFIG_ID=c\"," + String.format(SLOT, 1));
    }

    /** A Highlander slot whose schema asks /ad for a static interstitial, carrying the user data. */
    private void serveHighlander(String ad) {
        // Source type 7, with ROOT_URL at this server's /schema and ad type 3, the key the schema
        // below is stored under.
        server.route("/config", "{\"adsEnabled\":true,\"adsDay\":10,\"types\":[{\"sourceTypeID\":7,\"partnerAdSourceId\":2,"
                + "\"partnerAdSourceAccountId\":\"ROOT_URL=" + server.url("/schema") + "\"," + String.format(SLOT, 3));
        // Schema for ad type 3: request and render engine 1 and a GET to /ad whose age, gender and
        // marital query values are placeholders filled from user data, so tests can read them back
        // from the recorded request.
        server.route("/schema", "{\"3\":{\"request-engine\":1,\"render-engine\":1,\"request\":{\"url\":\"" + server.url("/ad")
                + "?age=${USER_DATA_AGE}&gender=${USER_DATA_GENDER}&marital=${USER_DATA_MARITAL_STATUS}\","
                + "\"body\":\"\",\"method\":\"GET\",\"headers\":[]}}}");
        server.route("/ad", ad);
    }

    /** What MoPub's manager was told, in order. */
    private static List<String> told() {
        List<String> told = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MoPubRewardedVideoManager")) {
            told.add(item.msg);
        }
        return told;
    }

    /** The callback names only. */
    private static List<String> callbacks() {
        List<String> names = new ArrayList<String>();
        for (String message : told()) {
            // Each message starts with the callback name, followed by details such as the error
            // code that some tests check.
            names.add(message.split(" ")[0]);
        }
        return names;
    }

    private WelreNexIMDRewardedVideo initialized(Map<String, Object> localExtras) throws Exception {
        WelreNexIMDRewardedVideo video = new WelreNexIMDRewardedVideo();
        // Every test that uses this helper expects initialization to succeed.
        assertTrue(video.checkAndInitializeSdk(activity, localExtras, serverExtras));
        return video;
    }

    /** Loads and waits until the manager hears one more callback. */
    private void load(WelreNexIMDRewardedVideo video) throws Exception {
        // Counted first so the wait ends on a callback from this load, not on one left by an
        // earlier load.
        final int before = told().size();
        // Local extras are empty here, so any user data that reaches a request came from what
        // checkAndInitializeSdk was given.
        video.loadWithSdkInitialized(activity, new HashMap<String, Object>(), serverExtras);
        AdServer.idleUntil(() -> told().size() > before);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void loadsShowsAndRewardsTheVideo() throws Exception {
        serveYuMe(10);
        WelreNexIMDRewardedVideo video = initialized(new HashMap<String, Object>());
        load(video);
        assertEquals(List.of("onRewardedVideoLoadSuccess"), callbacks());
        assertTrue(video.hasVideoAvailable());

        video.showVideo();
        // Two seconds of main-looper time let playback start; the ten that follow let it finish
        // and the ad close.
        idle(2);
        assertEquals(List.of("onRewardedVideoLoadSuccess", "onRewardedVideoStarted"), callbacks());
        idle(10);
        assertEquals(List.of("onRewardedVideoLoadSuccess", "onRewardedVideoStarted", "onRewardedVideoCompleted",
                "onRewardedVideoClosed"), callbacks());
        assertTrue(told().get(2).endsWith(" WelreNexIMDRewardedVideoCompleted 1"));
        assertFalse("the shown video is used up", video.hasVideoAvailable());
    }

    @Test
    public void demographicsReachTheAdRequest() throws Exception {
        serveHighlander("<html>ad</html>");
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put(WelreNexIMDRewardedVideo.AGE_KEY, 29);
        extras.put(WelreNexIMDRewardedVideo.GENDER_KEY, "f");
        extras.put(WelreNexIMDRewardedVideo.MARITAL_KEY, "married");
        // The demographics were given only to checkAndInitializeSdk, yet they must appear in the
        // /ad query.
        load(initialized(extras));
        assertEquals(List.of("onRewardedVideoLoadSuccess"), callbacks());
        RecordedRequest ad = server.requestsTo("/ad").get(0);
        assertEquals("29", ad.getRequestUrl().queryParameter("age"));
        assertEquals("f", ad.getRequestUrl().queryParameter("gender"));
        assertEquals("married", ad.getRequestUrl().queryParameter("marital"));

        // A missing key costs only its own value: the ones after it are still read.
        extras.remove(WelreNexIMDRewardedVideo.GENDER_KEY);
        // A fresh event is initialized with the changed map; for example age 52 and marital
        // widowed must arrive in the second /ad request.
        extras.put(WelreNexIMDRewardedVideo.AGE_KEY, 52);
        extras.put(WelreNexIMDRewardedVideo.MARITAL_KEY, "widowed");
        load(initialized(extras));
        ad = server.requestsTo("/ad").get(1);
        assertEquals("52", ad.getRequestUrl().queryParameter("age"));
        assertEquals("widowed", ad.getRequestUrl().queryParameter("marital"));
    }

    @Test
    public void renderedAdShowsItsPageAndItsCloseDismisses() throws Exception {
        serveHighlander("<html>ad</html>");
        WelreNexIMDRewardedVideo video = initialized(new HashMap<String, Object>());
        load(video);
        video.showVideo();
        // The shown ad is the last child added to the activity's content view; its first child is
        // the WebView holding the /ad page and its second is the close control.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup shown = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals("<html>ad</html>", shadowOf((WebView) shown.getChildAt(0)).getLastLoadDataWithBaseURL().data);

        // Clicking close gives a closed callback with no started or completed one, and takes the
        // ad view off the activity.
        shown.getChildAt(1).performClick();
        idle(1);
        assertEquals(List.of("onRewardedVideoLoadSuccess", "onRewardedVideoClosed"), callbacks());
        assertNull("the ad is off the activity", shown.getParent());
    }

    @Test
    public void withoutPlacementIdInitializeFailsAndNothingLoads() throws Exception {
        serveYuMe(10);
        serverExtras.clear();
        WelreNexIMDRewardedVideo video = new WelreNexIMDRewardedVideo();
        // Without a placement id, initialization returns false and then, asynchronously, reports a
        // load failure with ADAPTER_CONFIGURATION_ERROR.
        assertFalse(video.checkAndInitializeSdk(activity, new HashMap<String, Object>(), serverExtras));
        AdServer.idleUntil(() -> !told().isEmpty());
        assertEquals(List.of("onRewardedVideoLoadFailure"), callbacks());
        assertTrue(told().get(0).endsWith(" ADAPTER_CONFIGURATION_ERROR"));

        // A load after that failed initialization leaves currentInterstitial null.
        video.loadWithSdkInitialized(activity, new HashMap<String, Object>(), serverExtras);
        assertNull("no ad is built", video.currentInterstitial);
    }

    @Test
    public void noFillIsReportedAndTheNextLoadBuildsANewAd() throws Exception {
        // An empty /ad body is reported as no fill.
        serveHighlander("");
        WelreNexIMDRewardedVideo video = initialized(new HashMap<String, Object>());
        load(video);
        assertEquals(List.of("onRewardedVideoLoadFailure"), callbacks());
        assertTrue(told().get(0).endsWith(" NETWORK_NO_FILL"));
        assertFalse(video.hasVideoAvailable());

        // Rerouting /ad lets the same event succeed next time; the second load fetches the config
        // again, so there are two config requests.
        server.route("/ad", "<html>ad</html>");
        load(video);
        assertEquals(List.of("onRewardedVideoLoadFailure", "onRewardedVideoLoadSuccess"), callbacks());
        assertEquals(2, server.requestsTo("/config").size());
        assertTrue(video.hasVideoAvailable());
    }

    @Test
    public void stoppedVideoClosesWithoutReward() throws Exception {
        serveYuMe(10);
        WelreNexIMDRewardedVideo video = initialized(new HashMap<String, Object>());
        load(video);
        video.showVideo();
        idle(2);
        assertEquals(List.of("onRewardedVideoLoadSuccess", "onRewardedVideoStarted"), callbacks());

        // Dismissing through the YuMe source's static manager stops the video before it ends, so
        // the event closes without a completion.
        YuMeAdSource.manager.dismissAd();
        idle(10);
        List<String> callbacks = callbacks();
        assertTrue(callbacks.contains("onRewardedVideoClosed"));
        assertFalse(callbacks.contains("onRewardedVideoCompleted"));
    }

    @Test
    public void showBeforeTheVideoIsAvailableOnlyLogs() throws Exception {
        serveYuMe(10);
        // Holding the config response two seconds keeps the video unavailable while showVideo is
        // called before and just after the load starts; each of those calls writes one
        // MoPub-tagged log entry and nothing else, so the loaded video stays available.
        server.routes.get("/config").setHeadersDelay(2, TimeUnit.SECONDS);
        WelreNexIMDRewardedVideo video = initialized(new HashMap<String, Object>());
        video.showVideo();
        video.loadWithSdkInitialized(activity, new HashMap<String, Object>(), serverExtras);
        video.showVideo();
        AdServer.idleUntil(() -> !told().isEmpty());
        idle(10);
        assertEquals(List.of("onRewardedVideoLoadSuccess"), callbacks());
        assertEquals(2, ShadowLog.getLogsForTag("MoPub").size());
        assertTrue("the video is still there to show", video.hasVideoAvailable());
    }

    @Test
    public void noImpressionsLeftTodayMeansNoShow() throws Exception {
        // With zero ads a day the load still succeeds, but showing does nothing: no started
        // callback comes and the video stays available.
        serveYuMe(0);
        WelreNexIMDRewardedVideo video = initialized(new HashMap<String, Object>());
        load(video);
        video.showVideo();
        idle(10);
        assertEquals(List.of("onRewardedVideoLoadSuccess"), callbacks());
        assertTrue(video.hasVideoAvailable());
    }

    @Test
    public void invalidateCancelsTheAdAndTheNextLoadBuildsANewOne() throws Exception {
        serveHighlander("<html>ad</html>");
        WelreNexIMDRewardedVideo video = initialized(new HashMap<String, Object>());
        load(video);
        WelreNexInterstitialAd first = video.currentInterstitial;
        assertTrue(video.hasVideoAvailable());

        // Invalidation clears availability and cancels the loaded interstitial; the next load
        // builds a different one.
        video.onInvalidate();
        assertFalse(video.hasVideoAvailable());
        assertFalse("the old ad is cancelled", first.isAdLoaded());

        load(video);
        assertEquals(List.of("onRewardedVideoLoadSuccess", "onRewardedVideoLoadSuccess"), callbacks());
        assertNotSame(first, video.currentInterstitial);
        assertTrue(video.hasVideoAvailable());
    }
}
