package com.veldania.thebeatlesmusicalbum;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Which store this build is for, and opening its links.
 */
public class MarketHelper {

    /** This build is for Google Play: neither the Amazon store nor another store. */
    private static final boolean AMAZON_STORE = false;
    private static final boolean ALTERNATE_STORE = false;

    public static boolean isAmazonStore() {
        return AMAZON_STORE;
    }

    public static boolean isAlternateStore() {
        return ALTERNATE_STORE;
    }

    /**
     * The package name in a sublink such as {@code details?id=<pkg>}, or "" when it names none.
     */
    public static String extractPackageName(String sublink) {
        // Takes the first "id=" in the text; for example "details?id=a.b&hl=en" gives "a.b".
        int start = sublink.indexOf("id=");
        if (start < 0) {
            return "";
        }
        // Skips the three characters of "id=".
        start += 3;
        int end = sublink.indexOf('&', start);
        return end < 0 ? sublink.substring(start) : sublink.substring(start, end);
    }

    /**
     * The link into another store for this sublink; this build has none.
     */
    public static String getAlternateStoreLink(Context context, String sublink) {
        return null;
    }

    /**
     * Opens the first URI, or the second when no app handles the first.
     */
    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            // When no app handles the fallback either, its ActivityNotFoundException reaches the
            // caller.
            context.startActivity(viewIntent(context, fallbackUri));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
