package com.veldania.thebeatlesmusicalbum;

import android.content.Context;

/**
 * The app's name, for the "listening to" text when nothing plays.
 */
public final class AppInfo {

    /**
     * Static helpers only, so there are no instances.
     */
    private AppInfo() {
    }

    /** The string id of the app's label, 0 when the label is no resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with the given id, or the app's label when the id names no string. */
    public static String getAppName(Context context, int id) {
        if (id != 0) {
            try {
                return context.getString(id);
            } catch (android.content.res.Resources.NotFoundException e) {
                // Fall back to the label below.
            }
        }
        // loadLabel gives the label text whether the label is a resource or a literal string.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
