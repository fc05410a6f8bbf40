package com.veldania.thebeatlesmusicalbum;

import java.util.Locale;

/**
 * Formats a track position or duration for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param millis Position or duration in milliseconds
     * @return "m:ss" below an hour ("0:00" for zero), "h:mm:ss" from one hour
     */
    public static String format(int millis) {
        // Drops the leftover milliseconds, so 59999 shows "0:59". 3723000 ms gives "1:02:03".
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
