package com.veldania.thebeatlesmusicalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the theme for the album screens' controls.
 */
public final class ThemeUtils {

    /** The context getThemeValue was last given, for resolveColor. */
    private static Context themeContext;

    private ThemeUtils() {
    }

    /** The colour a colour attribute (such as R.attr.colorPrimary) holds in the context's theme. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving references lets a colour given as @color/... reach the resourceId branch.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            if (value.resourceId != 0) {
                return context.getResources().getColor(value.resourceId, context.getTheme());
            }
        }
        // White when the attribute is missing or is neither a colour nor a resource.
        return Color.WHITE;
    }

    /** The style a reference attribute (such as R.attr.toolbar_theme) names, 0 if none. */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With references left unresolved, data holds the style id itself.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** A handle on the style for resolveColor: the style id itself. */
    public static int getThemeValue(Context context, int styleRes) {
        // Keeps the application context, so the style is read against the app theme.
        themeContext = context.getApplicationContext();
        return styleRes;
    }

    /** The style's primary text colour. */
    public static int resolveColor(int handle) {
        return readColor(handle, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The style's secondary text colour, or fallback when it has none. */
    public static int resolveColor(int handle, int fallback) {
        return readColor(handle, android.R.attr.textColorSecondary, fallback);
    }

    private static int readColor(int styleRes, int attr, int fallback) {
        // Until getThemeValue has run once, every lookup gives the fallback.
        if (themeContext == null) {
            return fallback;
        }
        TypedArray values = themeContext.obtainStyledAttributes(styleRes, new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled even when getColor throws.
            values.recycle();
        }
    }
}
