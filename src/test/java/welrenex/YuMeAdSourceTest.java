package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;

import com.belrotix.color_road.UnityPlayerActivity;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAd;
import com.yume.android.sdk.YuMeAdBlockType;
import com.yume.android.sdk.YuMeAdEvent;
import com.yume.android.sdk.YuMeAdParams;
import com.yume.android.sdk.YuMeAppInterface;
import com.yume.android.sdk.YuMeSDKInterfaceImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The YuMe video source through DeviceAdContext's module table and the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YuMeAdSourceTest {

    private static final String IDS = "YUME_DOMAIN=dom;YUME_CONFIG_ID=cfg";

    /** What the YuMe listener (and, in the engine test, the app's listener) hears, in order. */
    static final class Heard extends CopyOnWriteArrayList<String> implements YuMeAdManager.AdListener, AdEventsListener {
        public void onAdPlaying() { add("playing"); }
        public void onAdEnded(boolean stopped) { add("ended:" + stopped); }
        public void onAdClicked() { add("clicked"); }
        public void adLoaded() { add("adLoaded"); }
        public void adFailedToLoad() { add("adFailedToLoad"); }
        public void adImpression() { add("adImpression"); }
        public void videoStarted() { add("videoStarted"); }
        public void videoCompleted(boolean skipped) { add("videoCompleted:" + skipped); }
        public void adDismissed() { add("adDismissed"); }
    }

    private final Heard heard = new Heard();

    @Before
    public void reset() {
        YuMeAdSource.manager = null;
        FeatureFlags.disabled = false;
        YuMeAdSource.setActivity(null);
    }

    /** Asks the module that the device context gives for a YuMe slot with this config string. */
    private static AdResponse request(AdType type, String config) throws Exception {
        AdRequestParams slot = new AdRequestParams(DeviceAdContext.YUME_SOURCE_TYPE, 1, config, 1, 300, Arrays.asList(1), 1, 100, 100, false, 0, 0);
        AdModule module = (AdModule) new AdModuleLoader(new DeviceAdContext(RuntimeEnvironment.getApplication()), null, null).load(slot);
        return module.getAdSource().requestAd(type, new HashMap<String, String>());
    }

    private static Activity activity() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** As presentIfLoaded does: listen, show the overlay, post-impression, then two seconds. */
    private void present(Activity activity, AdResponse ad, AdEventType event) {
        YuMeAdSource.manager.setListener(heard);
        ((YuMeAd) ad).adView().show(activity, () -> { });
        ((YuMeAd) ad).getLoadedParams().getImpressionListener().onPostImpression(event);
        idle(2000);
    }

    /** Reflection: the stand-in SDK of the manager's wrapper (no public way to it). */
    private static Object sdk() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(YuMeAdSource.manager, "sdkWrapper"), "sdk");
    }

    /** Reflection: the app interface the wrapper gave the SDK (activity context, events). */
    private static YuMeAppInterface app() {
        return ReflectionHelpers.getField(sdk(), "app");
    }

    @Test
    public void engineLoadWithYuMeSlotGivesAYuMeAdThatPlaysThroughTheSdk() throws Exception {
        AdServer server = new AdServer().route("/config", "{\"adsEnabled\":true,\"adsDay\":10,\"types\":[{\"sourceTypeID\":2,"
                + "\"partnerAdSourceId\":1,\"partnerAdSourceAccountId\":\"" + IDS + "\",\"adTypePriority\":[1],\"firstPercentage\":100,"
                + "\"subsequentPercentage\":100,\"priority\":1,\"refreshInterval\":300,\"kitkatRMEnable\":false,\"triggerID\":1}]}")
                .pointAppHere(false);
        try {
            WelreNexInterstitialAd ad = new WelreNexInterstitialAd(activity(), "pid", heard);
            AdServer.idleUntil(() -> !heard.isEmpty());
            assertEquals(List.of("adLoaded"), heard);
            assertTrue(ad.isAdLoaded());
            ad.presentIfLoaded();
            idle(2000 + YuMeSDKInterfaceImpl.PLAY_MILLIS);
            // videoStarted/videoCompleted come only from the YuMe listener that a YuMeAd gets
            assertEquals(List.of("adLoaded", "adImpression", "videoStarted", "videoCompleted:false", "adDismissed"), heard);
        } finally {
            server.stop();
        }
    }

    @Test
    public void requestGivesAYuMeAdOnceReadyAndTheSdkGetsTheDomain() throws Exception {
        assertTrue(request(AdType.VIDEO, IDS) instanceof YuMeAd);
        assertEquals("dom", ReflectionHelpers.<YuMeAdParams>getField(sdk(), "params").domainId);
    }

    @Test
    public void withoutEitherIdTheResponseIsEmpty() throws Exception {
        assertTrue(request(AdType.VIDEO, "YUME_CONFIG_ID=cfg") instanceof EmptyAdResponse);
        assertTrue(request(AdType.VIDEO, "YUME_DOMAIN=dom") instanceof EmptyAdResponse);
        assertNull(YuMeAdSource.manager);
    }

    @Test
    public void noReadyAdEndsEmptyAfterTheLoadTimeout_apiBelow16DisablesInitForGood() throws Exception {
        int sdkInt = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        long start = System.currentTimeMillis();
        try {
            assertTrue(request(AdType.VIDEO, IDS + ";LOAD_TIMEOUT_MS=300") instanceof EmptyAdResponse);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        }
        long waited = System.currentTimeMillis() - start;
        assertTrue("waited " + waited, waited >= 300 && waited < 3500);
        // Back on a supported level the same manager still makes no SDK, so the default wait passes
        start = System.currentTimeMillis();
        assertTrue(request(AdType.VIDEO, IDS) instanceof EmptyAdResponse);
        waited = System.currentTimeMillis() - start;
        assertTrue("waited " + waited, waited >= 3500);
    }

    @Test
    public void interstitialOnVideoTabletShowsIntoTheHandlerOnceAttached() throws Exception {
        Activity activity = activity();
        YuMeAdProvider.setActivity(activity);
        YuMeAd ad = (YuMeAd) request(AdType.VIDEO_TABLET, IDS);
        YuMeAdSource.manager.setListener(heard);
        ad.getLoadedParams().getImpressionListener().onPostImpression(AdEventType.INTERSTITIAL);
        idle(2000);
        assertEquals(List.of(), heard);

        ad.adView().show(activity, () -> { });
        idle(2000);
        ViewGroup content = activity.findViewById(android.R.id.content);
        AdHandler handler = (AdHandler) content.getChildAt(content.getChildCount() - 1);
        assertEquals(List.of("playing"), heard);
        assertEquals(1, handler.getChildCount());
        idle(YuMeSDKInterfaceImpl.PLAY_MILLIS);
        assertEquals(List.of("playing", "ended:false"), heard);
    }

    @Test
    public void otherSpotsShowOnlyWhenAllowed() throws Exception {
        Activity activity = activity();
        YuMeAdProvider.setActivity(activity);
        present(activity, request(AdType.STATIC_INTERSTITIAL, IDS), AdEventType.INTERSTITIAL);
        assertEquals(List.of(), heard);
        present(activity, request(AdType.VIDEO, IDS), AdEventType.BANNER);
        assertEquals(List.of(), heard);
        present(activity, request(AdType.STATIC_INTERSTITIAL, IDS + ";YUME_ALLOW_OTHER_SPOTS=true"), AdEventType.BANNER);
        assertEquals(List.of("playing"), heard);
    }

    @Test
    public void listenerHearsClickedAndDismissedAsStopped() throws Exception {
        Activity activity = activity();
        YuMeAdProvider.setActivity(activity);
        present(activity, request(AdType.VIDEO, IDS), AdEventType.INTERSTITIAL);
        app().YuMeApp_EventListener(YuMeAdBlockType.PREROLL, YuMeAdEvent.AD_CLICKED, null);
        YuMeAdSource.manager.dismissAd();
        assertEquals(List.of("playing", "clicked", "ended:true"), heard.subList(0, 3));
    }

    @Test
    public void setActivityReachesTheSdkActivityContext() throws Exception {
        Activity first = activity();
        Activity second = activity();
        YuMeAdProvider.setActivity(first);
        request(AdType.VIDEO, IDS);
        assertSame(first, app().YuMeApp_GetActivityContext());
        YuMeAdProvider.setActivity(second);
        assertSame(second, app().YuMeApp_GetActivityContext());
        YuMeAdProvider.setActivity(null);
        assertNull(app().YuMeApp_GetActivityContext());
    }

    @Test
    public void disabledFlagDropsActivityAndDestroysManager_initFailedDestroysIt() throws Exception {
        Activity activity = activity();
        YuMeAdProvider.setActivity(activity);
        present(activity, request(AdType.VIDEO, IDS), AdEventType.INTERSTITIAL);
        YuMeAppInterface first = app();
        FeatureFlags.disabled = true;
        YuMeAdProvider.setActivity(activity);
        AdServer.idleUntil(() -> YuMeAdSource.manager == null);
        idle(0); // the SDK's stop, posted to the main thread before the manager was cleared
        assertEquals(List.of("playing", "ended:true"), heard);
        assertNull(first.YuMeApp_GetActivityContext());

        FeatureFlags.disabled = false;
        AdResponse ad = request(AdType.VIDEO, IDS);
        assertNull("activity dropped", app().YuMeApp_GetActivityContext());

        YuMeAdProvider.setActivity(activity);
        present(activity, ad, AdEventType.INTERSTITIAL);
        app().YuMeApp_EventListener(YuMeAdBlockType.PREROLL, YuMeAdEvent.INIT_FAILED, null);
        assertEquals(List.of("playing", "ended:true", "playing", "ended:true"), heard);
        assertNull(app().YuMeApp_GetActivityContext());
    }
}
