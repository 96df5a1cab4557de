/*
 * Loads one interstitial for a placement and shows it to the user. The constructor creates an
 * AdEngine and starts the load right away. The engine later sets a loader on the returned request,
 * and every method here reaches the ad through request.getLoader(). presentIfLoaded needs a
 * LoadedAd and a display mode that the frequency cap does not throttle; it then calls
 * takeLoadedAd, shows the ad's view, and reports the impression to the capper, to the ad and to
 * both listeners. A YuMeAd also gets a manager listener that forwards play and end events and
 * closes its view when the video ends.
 */
package com.welrenex.android;

import android.app.Activity;
import android.content.Context;

import com.welrenex.postitial.AdEngine;
import com.welrenex.postitial.loader.LoadedAd;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welrenex.AdContent;
import welrenex.AdDisplayChooser;
import welrenex.AdEventType;
import welrenex.AdLoader2;
import welrenex.AdRequest2;
import welrenex.ImpressionListener;
import welrenex.ThrottledAd;
import welrenex.YuMeAd;
import welrenex.YuMeAdManager;
import welrenex.YuMeAdProvider;
import welrenex.YuMeAdSource;

/**
 * An interstitial ad of a placement: loading starts when it is made, and presentIfLoaded shows it
 * over the activity that it was made with.
 */
public class WelreNexInterstitialAd {

    private static final Logger log = LoggerFactory.getLogger(WelreNexInterstitialAd.class);
    private final Context context;
    private final AdEventsListener listener;
    private final AdEngine engine;
    private final AdRequest2 request;

    public WelreNexInterstitialAd(Context context, String placementId, AdEventsListener listener) {
        this.context = context;
        this.listener = listener;
        // presentIfLoaded casts the same context to Activity, so showing requires the object to be
        // built with an activity.
        if (context instanceof Activity) {
            YuMeAdProvider.setActivity((Activity) context);
        }
        engine = new AdEngine(context);
        // load returns before any work is done. The loader is set on the request later on a load
        // thread, so getLoader() stays null until then, and for good if the configuration fetch
        // fails.
        request = engine.load(placementId, listener);
    }

    public boolean isAdLoaded() {
        AdLoader2 loader = request.getLoader();
        // A null loader means the load is still configuring or has failed. The instanceof test
        // rejects any other LoadResult2 the loader holds.
        return loader != null && loader.hasAd() && loader.peekLoadedAd() instanceof LoadedAd;
    }

    /**
     * Shows the loaded ad unless the frequency cap throttles it. Runs on the main thread.
     */
    public void presentIfLoaded() {
        if (!isAdLoaded()) {
            log.debug("no ad loaded");
            return;
        }
        // This runs before takeLoadedAd, so a throttled call returns without taking the ad out of
        // the loader.
        if (new AdDisplayChooser(engine.getAdContext(), engine.getFrequencyCapper()).chooseDisplayMode(AdEventType.INTERSTITIAL) instanceof ThrottledAd) {
            log.debug("no impressions left today");
            return;
        }
        final AdContent ad = ((LoadedAd) request.getLoader().takeLoadedAd()).getAd();
        final ImpressionListener impressions = ad.getLoadedParams().getImpressionListener();
        // This is set before show so that the first onAdPlaying is already forwarded. onAdEnded
        // closes the view, which runs the Runnable passed to show below.
        if (ad instanceof YuMeAd && YuMeAdSource.manager != null) {
            YuMeAdSource.manager.setListener(new YuMeAdManager.AdListener() {
                @Override
                public void onAdPlaying() {
                    listener.videoStarted();
                }

                @Override
                public void onAdEnded(boolean stopped) {
                    listener.videoCompleted(stopped);
                    ad.adView().close();
                }

                @Override
                public void onAdClicked() {
                    log.debug("video clicked");
                }
            });
        }
        // The Runnable runs when the view's close() takes it off the screen, either from the Close
        // button or from the video's end. It tells the ad, ends the impression, and only then
        // tells the app.
        ad.adView().show((Activity) context, new Runnable() {
            @Override
            public void run() {
                ad.getListener().onAdClosed();
                impressions.onImpressionEnded(AdEventType.INTERSTITIAL);
                listener.adDismissed();
            }
        });
        // The impression is counted once show has been called, in this fixed order: capper, ad
        // listener, pre-impression, app listener, post-impression.
        engine.getFrequencyCapper().recordImpression();
        ad.getListener().onAdShown();
        impressions.onPreImpression(AdEventType.INTERSTITIAL);
        listener.adImpression();
        impressions.onPostImpression(AdEventType.INTERSTITIAL);
    }

    /**
     * Calling this before the load thread has set a loader does nothing.
     */
    public void cancel() {
        AdLoader2 loader = request.getLoader();
        if (loader != null) {
            loader.cancel(true);
        }
    }
}
