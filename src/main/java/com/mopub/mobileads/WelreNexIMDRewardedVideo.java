/*
 * Adapts a WelreNex interstitial ad to MoPub's rewarded-video custom event flow.
 * checkAndInitializeSdk runs first: it stores the context and the placement id from the server
 * extras and passes any demographic values to AdEngine. loadWithSdkInitialized then builds a
 * listener and creates the WelreNexInterstitialAd with that context and id. Each listener callback
 * is posted to the main thread and reported to MoPubRewardedVideoManager under the placement id.
 * showVideo presents the loaded ad, and onInvalidate cancels and drops it.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAd;
import com.welrenex.postitial.AdEngine;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

public class WelreNexIMDRewardedVideo extends CustomEventRewardedVideo {
    private static final Handler UI_THREAD_HANDLER;
    /**
     * The tag is taken from WelreNexIMDInterstitial, so this class's log lines appear under that
     * class's name.
     */
    private static final String TAG = WelreNexIMDInterstitial.class.getSimpleName();
    @NonNull
    private static final LifecycleListener lifecycleListener = new IMDLifecycleListener();
    public static final String AGE_KEY = "age";
    public static final String GENDER_KEY = "gender";
    public static final String MARITAL_KEY = "marital";

    /**
     * Stays null until a load creates it, and is reset to null on load failure or invalidation.
     * While it is non-null, further load calls do nothing.
     */
    protected WelreNexInterstitialAd currentInterstitial;
    /**
     * Placement id read from the server extras; it identifies the ad in every manager callback.
     */
    private String pid;
    private Context mContext;

    static {
        // Handler on the main looper, so manager callbacks run on the UI thread whatever thread
        // the SDK calls the listener on.
        UI_THREAD_HANDLER = new Handler(Looper.getMainLooper());
    }

    public static final String PID_KEY = "PLACEMENT_ID";

    /**
     * Each value is read in its own try block. A missing key makes get return null and toString
     * throw, which is caught and leaves the value null. Null or empty values are then skipped, so
     * an Integer age of 25 is sent as "25" and an absent gender sends nothing.
     */
    private void addDemographics(Map<String, Object> localExtras)
    {
        Log.d(TAG, "addDemographics");

        // fetch any corresponding demographic values from the mopub stored info
        String age    = null;
        String gender = null;
        String marital   = null;

        if (localExtras != null) {
            try {
                age = localExtras.get(AGE_KEY).toString();
            } catch (Exception e) {/*squash*/}

            try {
                gender = localExtras.get(GENDER_KEY).toString();
            } catch (Exception e) {/*squash*/}

            try {
                marital = localExtras.get(MARITAL_KEY).toString();
            } catch (Exception e) {/*squash*/}
        }

        // add any demographics that are available
        if (!TextUtils.isEmpty(age))
        {
            AdEngine.addUserData("AGE", age);
        }

        if (!TextUtils.isEmpty(gender))
        {
            AdEngine.addUserData("GENDER", gender);
        }

        if (!TextUtils.isEmpty(marital))
        {
            AdEngine.addUserData("MARITAL_STATUS", marital);
        }
    }

    private boolean extrasAreValid(Map<String, String> extras) {
        // Only the key's presence is checked, so a key mapped to null passes and leaves pid null.
        return extras.containsKey(PID_KEY);
    }

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity,
                                         @NonNull Map<String, Object> localExtras,
                                         @NonNull Map<String, String> serverExtras) throws Exception
    {
        // The context is stored before validation, so it is set even when initialization fails.
        mContext = launcherActivity;

        Log.d(TAG, "checkAndInitializeSdk");

        if (extrasAreValid(serverExtras)) {
            this.pid = serverExtras.get(PID_KEY);

            addDemographics(localExtras);

            return true;
        } else {
            // Provide additional error information when we can.
            Log.e(TAG, "Invalid extras - Be sure you have an placement ID specified.");

            // The failure is reported asynchronously on the main thread, using the class's simple
            // name as the id because pid was never set.
            UI_THREAD_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    MoPubRewardedVideoManager.onRewardedVideoLoadFailure(WelreNexIMDRewardedVideo.class,
                            WelreNexIMDRewardedVideo.class.getSimpleName(),
                            MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                }
            });

            return false;
        }
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        // Holds the placement id set during checkAndInitializeSdk.
        return pid;
    }

    @NonNull
    @Override
    public LifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    @Override
    public boolean hasVideoAvailable() {
        Log.d(TAG, "hasVideoAvailable");
        if (currentInterstitial != null) {
            // Availability comes entirely from the SDK's own loaded state.
            return currentInterstitial.isAdLoaded();
        }

        return false;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull final Activity activity,
                                          @NonNull final Map<String, Object> localExtras,
                                          @NonNull final Map<String, String> serverExtras) throws Exception {
        Log.d(TAG, "loadWithSdkInitialized");
        // After a successful load, a repeated load request neither requests a new ad nor fires
        // another load-success callback.
        if (currentInterstitial != null) {
            // an interstitial already exists, so it is kept as it is.
            return;
        }

        AdEventsListener adListener = new AdEventsListener() {
            @Override
            public void adDismissed() {
                Log.d(TAG, "adDismissed");
                UI_THREAD_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        MoPubRewardedVideoManager.onRewardedVideoClosed(WelreNexIMDRewardedVideo.class, pid);
                    }
                });
            }

            @Override
            public void adFailedToLoad() {
                Log.d(TAG, "adFailedToLoad");
                UI_THREAD_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        MoPubRewardedVideoManager.onRewardedVideoLoadFailure(WelreNexIMDRewardedVideo.class, pid, MoPubErrorCode.NETWORK_NO_FILL);
                        // Cleared inside the posted runnable, after the failure is reported, so
                        // the next load call can create a fresh ad.
                        currentInterstitial = null;
                    }
                });
            }

            @Override
            public void adImpression() {
                Log.d(TAG, "adImpression");
                // Impressions are logged but nothing is reported to the manager.
                UI_THREAD_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void adLoaded() {
                Log.d(TAG, "adLoaded");
                UI_THREAD_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(WelreNexIMDRewardedVideo.class, pid);
                    }
                });
            }

            @Override
            public void videoCompleted(final boolean skipped) {
                Log.d(TAG, "videoCompleted");
                UI_THREAD_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reward only when the video wasn't skipped.
                        if (skipped) {
                            // A skipped video is reported only as closed, with no reward.
                            // Otherwise completion is reported with a reward amount of 1.
                            MoPubRewardedVideoManager.onRewardedVideoClosed(
                                    WelreNexIMDRewardedVideo.class, pid);
                        } else {
                            MoPubRewardedVideoManager.onRewardedVideoCompleted(
                                    WelreNexIMDRewardedVideo.class, pid,
                                    MoPubReward.success("WelreNexIMDRewardedVideoCompleted", 1));
                        }
                    }
                });
            }

            @Override
            public void videoStarted() {
                Log.d(TAG, "videoStarted");
                UI_THREAD_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        MoPubRewardedVideoManager.onRewardedVideoStarted(WelreNexIMDRewardedVideo.class, pid);
                    }
                });
            }
        };

        // Without a pid nothing is created, so hasVideoAvailable stays false and no load callback
        // ever fires.
        if (pid != null) {
            // Uses the context saved in checkAndInitializeSdk rather than the activity passed to
            // this method.
            currentInterstitial = new WelreNexInterstitialAd(mContext, pid, adListener);
        }

    }

    @Override
    protected void onInvalidate() {
        if (currentInterstitial != null) {
            // The ad is cancelled and dropped, so hasVideoAvailable returns false and a later load
            // builds a new ad.
            currentInterstitial.cancel();
            currentInterstitial = null;
        }
    }

    @Override
    public void showVideo() {
        Log.d(TAG, "showVideo");
        // When nothing is loaded, the call only logs and sends no callback to the manager.
        if (hasVideoAvailable() && (currentInterstitial != null)) {
            currentInterstitial.presentIfLoaded();
        } else {
            MoPubLog.d("Attempted to show IMD rewarded video before it was available.");
        }
    }

    /**
     * Every lifecycle callback is empty, so activity events are not forwarded to the SDK.
     */
    private static final class IMDLifecycleListener implements LifecycleListener {

        @Override
        public void onCreate(@NonNull Activity activity) {
        }

        @Override
        public void onStart(@NonNull Activity activity) {
        }

        @Override
        public void onPause(@NonNull Activity activity) {
        }

        @Override
        public void onResume(@NonNull Activity activity) {
        }

        @Override
        public void onRestart(@NonNull Activity activity) {
        }

        @Override
        public void onStop(@NonNull Activity activity) {
        }

        @Override
        public void onDestroy(@NonNull Activity activity) {
        }

        @Override
        public void onBackPressed(@NonNull Activity activity) {
        }
    }
}
