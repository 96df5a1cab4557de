// Stand-in for the MoPub SDK's base class of rewarded-video custom events. MoPub is the host that
// drives a custom event; it is not rebuilt here: a caller (a test, the example) does its part.
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.LifecycleListener;

import java.util.Map;

public abstract class CustomEventRewardedVideo {

    public abstract boolean checkAndInitializeSdk(Activity launcherActivity, Map<String, Object> localExtras,
                                                  Map<String, String> serverExtras) throws Exception;

    protected abstract String getAdNetworkId();

    public abstract LifecycleListener getLifecycleListener();

    public abstract boolean hasVideoAvailable();

    protected abstract void loadWithSdkInitialized(Activity activity, Map<String, Object> localExtras,
                                                   Map<String, String> serverExtras) throws Exception;

    protected abstract void onInvalidate();

    public abstract void showVideo();
}
