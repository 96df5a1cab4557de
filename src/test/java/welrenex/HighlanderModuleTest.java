/*
 * Builds an AdModuleLoader with a real DeviceAdContext and a cached thread pool, then checks which
 * module it picks for each slot's source type and what the Highlander module's ad source returns
 * for a schema that a local AdServer serves. request() loads a slot whose ROOT_URL points at the
 * given schema and asks its ad source for one ad type with SCREEN_WIDTH 480 as an extra.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belrotix.color_road.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Modules: AdModuleLoader's choice, and Highlander answering from a schema and an ad server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class HighlanderModuleTest {

    private AdServer server;
    private AdModuleLoader modules;
    /**
     * Fills ${SCREEN_WIDTH} in the schema's ad URL, which shows up as the w query parameter.
     */
    private final Map<String, String> extras = Collections.singletonMap("SCREEN_WIDTH", "480");

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        modules = new AdModuleLoader(new DeviceAdContext(RuntimeEnvironment.getApplication()), new AdEngineState(new AdRequest2("placement", null)),
                new ThreadPoolWrapper(Executors.newCachedThreadPool()));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private AdResponse request(String rootUrl, AdType type) throws Exception {
        // Source type 1 is the Highlander type that Slots.slot also uses, so the cast to AdModule
        // holds.
        AdRequestParams slot = new AdRequestParams(1, 1, "ROOT_URL=" + rootUrl, 1, 300, new ArrayList<Integer>(), 1, 100, 100, false, 1, 1);
        return ((AdModule) modules.load(slot)).getAdSource().requestAd(type, extras);
    }

    @Test
    public void aSourceTypeWithoutModuleGetsHighlanderWhichRendersTheServedAd() throws Exception {
        server.route("/a/ad3", Slots.AD);
        assertTrue(modules.load(Slots.slot(server, "a", 1)) instanceof HighlanderAdModule);
        // The same loader with YUME_SOURCE_TYPE gives a YuMeAdProvider instead, so the choice
        // follows the source type.
        assertTrue(modules.load(new AdRequestParams(DeviceAdContext.YUME_SOURCE_TYPE, 2, "", 1, 300, new ArrayList<Integer>(), 1, 100, 100, false, 1, 1))
                instanceof YuMeAdProvider);

        AdContent ad = (AdContent) request(Slots.schema(server, "a"), AdType.STATIC_INTERSTITIAL);

        assertEquals("480", server.requestsTo("/a/ad3").get(0).getRequestUrl().queryParameter("w"));
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ad.adView().show(activity, () -> { });
        ViewGroup content = activity.findViewById(android.R.id.content);
        // show adds a frame as the content view's last child, and the WebView in it loaded the
        // served ad HTML.
        ViewGroup frame = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Slots.AD, shadowOf((WebView) frame.getChildAt(0)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void noAdOnErrorNoAdsOnAnAdTypeWithoutSchemaOrWithoutSchemaMap() throws Exception {
        // The body contains "no-ads", so the schema's EXPRESSION:1 sets ERROR_NO_ADS.
        server.route("/a/ad3", "sorry, no-ads today");
        String schema = Slots.schema(server, "a");

        assertTrue(request(schema, AdType.STATIC_INTERSTITIAL) instanceof EmptyAdResponse);
        // VIDEO_TABLET is neither of the schema's types 1 and 3, so no ad request is made.
        assertTrue(request(schema, AdType.VIDEO_TABLET) instanceof EmptyAdResponse);
        // /missing answers 404, so no schema loads.
        assertTrue(request(server.url("/missing"), AdType.STATIC_INTERSTITIAL) instanceof EmptyAdResponse);
        // Only the first call reached /a/ad3, which shows the other two made no ad request.
        assertEquals(1, server.requestsTo("/a/ad3").size());
    }
}
