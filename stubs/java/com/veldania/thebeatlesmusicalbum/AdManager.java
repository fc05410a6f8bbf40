package com.veldania.thebeatlesmusicalbum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's manager: the app shows no ads, so every call does nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onInterstitialUpdate() {
    }
}
