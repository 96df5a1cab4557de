/*
 * Walks the rewarded-video custom event through MoPub's steps and prints the results instead of
 * asserting them. The ad server is started on the port of the config URL found in the app's
 * manifest meta-data, and its path is answered with a single YuMe slot. The callbacks MoPub's
 * manager logs are printed after loading and again after showing, each time only the new ones.
 */
package com.mopub.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.belrotix.color_road.UnityPlayerActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import welrenex.AdServer;
import welrenex.DeviceAdContext;

/**
 * Does MoPub's part for the rewarded-video custom event: initialize, load, wait for the load
 * callback, show, and print each callback that MoPub's manager is told. The ad server's part runs
 * on localhost, at the address of the app manifest's meta-data, and configures one YuMe video
 * slot. Run with: mvn -q test -Dtest=RewardedVideoExample
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoExample {

    /**
     * One slot of the YuMe source type with 100 percent first and later chances and ten ads a day;
     * the account id is key=value pairs split by semicolons.
     */
    private static final String CONFIG = "{\"adsEnabled\":true,\"adsDay\":10,\"types\":[{\"sourceTypeID\":" + DeviceAdContext.YUME_SOURCE_TYPE
            + ",\"partnerAdSourceId\":1,\"partnerAdSourceAccountId\":\"YUME_DOMAIN=example-domain;YUME_CONFIG_ID=example-config\","
            + "\"adTypePriority\":[1],\"firstPercentage\":100,\"subsequentPercentage\":100,\"priority\":1,\"refreshInterval\":300,"
            + "\"kitkatRMEnable\":false,\"triggerID\":1}]}";

    /**
     * Count of manager log entries already printed, so each printCallbacks call prints only the
     * entries added since the previous call.
     */
    private int printed;

    private void printCallbacks() {
        List<ShadowLog.LogItem> told = ShadowLog.getLogsForTag("MoPubRewardedVideoManager");
        for (; printed < told.size(); printed++) {
            System.out.println("  MoPub manager told: " + told.get(printed).msg);
        }
    }

    @Test
    public void run() throws Exception {
        // Reads the config URL from the manifest meta-data under DeviceAdContext.CONFIG_URL; the
        // server takes its port, and its path is routed to CONFIG.
        String configUrl = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(DeviceAdContext.CONFIG_URL);
        AdServer adServer = new AdServer(Uri.parse(configUrl).getPort());
        adServer.route(Uri.parse(configUrl).getPath(), CONFIG);
        System.out.println("ad server serving " + configUrl);
        try {
            // setup() takes the activity through create, start and resume, so it is ready to host
            // the shown ad.
            Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            final WelreNexIMDRewardedVideo video = new WelreNexIMDRewardedVideo();
            Map<String, Object> localExtras = new HashMap<String, Object>();
            localExtras.put(WelreNexIMDRewardedVideo.AGE_KEY, 29);
            localExtras.put(WelreNexIMDRewardedVideo.GENDER_KEY, "f");
            Map<String, String> serverExtras = new HashMap<String, String>();
            serverExtras.put(WelreNexIMDRewardedVideo.PID_KEY, "color-road-rewarded");

            System.out.println("checkAndInitializeSdk -> " + video.checkAndInitializeSdk(activity, localExtras, serverExtras));
            System.out.println("loadWithSdkInitialized");
            video.loadWithSdkInitialized(activity, localExtras, serverExtras);
            // Loading reports asynchronously, so this waits until the manager has logged its first
            // callback, whether success or failure.
            AdServer.idleUntil(() -> !ShadowLog.getLogsForTag("MoPubRewardedVideoManager").isEmpty());
            printCallbacks();
            System.out.println("hasVideoAvailable -> " + video.hasVideoAvailable());

            System.out.println("showVideo");
            video.showVideo();
            // Advances the main looper ten seconds so the shown video can start, play out and
            // close before the callbacks are printed again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            printCallbacks();
            System.out.println("hasVideoAvailable -> " + video.hasVideoAvailable());
        } finally {
            // Runs even when a step throws, so the server's port is released.
            adServer.stop();
        }
    }
}
