package com.veldania.thebeatlesmusicalbum;

/**
 * Stand-in for the ad service's interstitial states (int constants, as the helpers compare them).
 */
public final class AdState {

    public static final int NOT_LOADED = 0;
    public static final int LOADING = 1;
    public static final int COMPLETED = 2;
    public static final int UNAVAILABLE = 3;

    private AdState() {
    }
}
