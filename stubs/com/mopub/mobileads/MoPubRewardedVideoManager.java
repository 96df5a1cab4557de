// Stand-in for the MoPub SDK's rewarded-video manager: each callback that a custom event sends it
// is logged under the tag "MoPubRewardedVideoManager", so a run can be read.
package com.mopub.mobileads;

import android.util.Log;

import com.mopub.common.MoPubReward;

public class MoPubRewardedVideoManager {

    private static final String TAG = "MoPubRewardedVideoManager";

    private static void told(String callback, Class<?> customEvent, String adNetworkId, Object detail) {
        Log.i(TAG, callback + " " + customEvent.getSimpleName() + " " + adNetworkId + (detail == null ? "" : " " + detail));
    }

    public static void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedVideo> customEvent, String adNetworkId) {
        told("onRewardedVideoLoadSuccess", customEvent, adNetworkId, null);
    }

    public static void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedVideo> customEvent, String adNetworkId,
                                                  MoPubErrorCode errorCode) {
        told("onRewardedVideoLoadFailure", customEvent, adNetworkId, errorCode);
    }

    public static void onRewardedVideoStarted(Class<? extends CustomEventRewardedVideo> customEvent, String adNetworkId) {
        told("onRewardedVideoStarted", customEvent, adNetworkId, null);
    }

    public static void onRewardedVideoCompleted(Class<? extends CustomEventRewardedVideo> customEvent, String adNetworkId,
                                                MoPubReward reward) {
        told("onRewardedVideoCompleted", customEvent, adNetworkId, reward);
    }

    public static void onRewardedVideoClosed(Class<? extends CustomEventRewardedVideo> customEvent, String adNetworkId) {
        told("onRewardedVideoClosed", customEvent, adNetworkId, null);
    }
}
