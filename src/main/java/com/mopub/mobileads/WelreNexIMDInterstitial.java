package com.mopub.mobileads;

/**
 * The WelreNex interstitial custom event; the rewarded-video custom event logs under its name.
 */
public class WelreNexIMDInterstitial {
}
