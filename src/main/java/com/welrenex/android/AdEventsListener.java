package com.welrenex.android;

/**
 * Hears what becomes of an interstitial ad: its load, its show and its end.
 */
public interface AdEventsListener {

    void adLoaded();

    void adFailedToLoad();

    void adImpression();

    void videoStarted();

    void videoCompleted(boolean skipped);

    void adDismissed();
}
