package com.veldania.thebeatlesmusicalbum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    boolean ready = true;
    /**
     * Action to be executed after the interstitial flow is complete.
     */
    private Runnable pendingAction;

    /**
     * Runs the pending action exactly once (sets it to null).
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Determines if a video can be shown.
     *
     * @param activity The activity that is calling in.
     * @return True if a video can be shown, false otherwise.
     */
    protected abstract boolean canShow(Activity activity);

    /**
     * Begins the processing of an interstitial ad.
     *
     * @param activity      The Activity receiving this call.
     * @param actionOnClose An Action delegate to execute once the interstitial has completed.
     * @return True if the ad was shown, false otherwise.
     */
    public final boolean showInterstitial(Activity activity, Runnable actionOnClose) {
        // Store the callback first so every exit path below can run it through runPendingAction.
        pendingAction = actionOnClose;
        // If nothing is loaded, the close action runs at once and no ad is shown.
        if (getAdState() == AdState.NOT_LOADED) {
            runPendingAction();
            AdManager.onInterstitialUpdate();
            return false;
        }
        // start the ad
        boolean shown = showAd(activity);
        // A refused show or an UNAVAILABLE state ends the flow here; otherwise the action waits
        // for finishAdFlow or onFlowEnded.
        if (!shown || getAdState() == AdState.UNAVAILABLE) {
            runPendingAction();
            AdManager.onInterstitialUpdate();
        }
        return shown;
    }

    /**
     * Directs the specific Interstitial helper to attempt to show an ad.
     *
     * @param activity      The Activity that is displaying ads.
     * @return Whether an ad was shown.
     */
    protected abstract boolean showAd(Activity activity);

    /**
     * Implementation-specific retrieval of the state of an ad.
     *
     * @return The state of the current ad.
     */
    protected abstract int getAdState();

    /**
     * Captures the current AudioItem from a paused-state broadcast
     * while one is being awaited.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.veldania.thebeatlesmusicalbum.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.STATE");
                    // valueOf throws if the state extra is missing or names no PlaybackState
                    // constant.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Paused:
                            // Only the first Paused broadcast after awaitingCurrentItem is set
                            // records the item; later ones are ignored until the flag is set
                            // again.
                            if (awaitingCurrentItem) {
                                currentItem = intent.getParcelableExtra("com.veldania.thebeatlesmusicalbum.extra.CURRENT_ITEM");
                                awaitingCurrentItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    static AudioItem currentItem;
    static boolean awaitingCurrentItem;
    static boolean sAwaitingAd;
    static Context appContext;
    private static AudioServiceReceiver receiver;
    /**
     * Registers at most once; further calls are ignored until unregisterReceiver clears the field.
     */
    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.veldania.thebeatlesmusicalbum.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // Unregistering with a context the receiver was never registered on throws
                // IllegalArgumentException, which is caught and printed.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
            // Cleared even after a failed unregister so that registerReceiver can register again.
            receiver = null;

        }
    }

    protected abstract boolean isAdLoaded();

    protected void onBeforeShow(Activity activity) {}

    /**
     * Runs the action only in LOADING or COMPLETED, but always notifies AdManager.
     */
    protected final void finishAdFlow() {
        if (getAdState() == AdState.LOADING || getAdState() == AdState.COMPLETED) {
            runPendingAction();
        }
        AdManager.onInterstitialUpdate();
    }

    /**
     * Narrower than finishAdFlow: the action runs only once the ad has COMPLETED.
     */
    protected final void onFlowEnded() {
        if (getAdState() == AdState.COMPLETED) {
            runPendingAction();
        }
        AdManager.onInterstitialUpdate();
    }

}
