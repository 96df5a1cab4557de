package com.welrenex.postitial.loader;

import welrenex.AdContent;
import welrenex.AdRequestParams;
import welrenex.LoadResult2;

/**
 * An ad that a slot loaded, with the slot and the ad type it was loaded for.
 */
public final class LoadedAd extends LoadResult2 {

    private final AdContent ad;
    private final AdRequestParams slot;
    private final int adType;

    public LoadedAd(AdContent ad, AdRequestParams slot, int adType) {
        this.ad = ad;
        this.slot = slot;
        this.adType = adType;
    }

    public AdContent getAd() {
        return ad;
    }

    public AdRequestParams getSlot() {
        return slot;
    }
}
