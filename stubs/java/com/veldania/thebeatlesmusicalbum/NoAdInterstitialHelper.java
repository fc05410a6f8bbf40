package com.veldania.thebeatlesmusicalbum;

import android.app.Activity;

/**
 * Stand-in for the ad service's interstitial helper: no ad is ever loaded or shown, so
 * showInterstitial runs the close action at once.
 */
public class NoAdInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected int getAdState() {
        return AdState.NOT_LOADED;
    }

    @Override
    protected boolean isAdLoaded() {
        return false;
    }
}
