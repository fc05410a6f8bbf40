package com.veldania.thebeatlesmusicalbum;

/**
 * The cache's settings. No screen changes them: caching is on, and queued downloads wait for a request.
 */
public final class CacheSettings {

    private static final boolean ENABLED = true;
    /**
     * Off: QUEUED downloads stay until the user asks for them.
     */
    private static final boolean AUTO_DOWNLOAD = false;

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * While this is on, the screens check that cached files still exist; off, every entry reads as
     * not cached.
     */
    public static boolean isCleanupEnabled() {
        // Tied to isEnabled, so cleanup runs exactly when caching is on.
        return isEnabled();
    }

    /**
     * Whether the screens restart the downloads left QUEUED.
     */
    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
