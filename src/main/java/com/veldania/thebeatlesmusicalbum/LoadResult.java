package com.veldania.thebeatlesmusicalbum;

/**
 * The figures of a live stream, as its server's 7.html gives them.
 */
final class LoadResult {

    /**
     * The one "no stats" result; callers compare it by reference.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /**
     * The field order differs from the constructor's. Arguments go current, online, peak, max,
     * unique, bitrate.
     */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String description;

    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * Always the same instance, so == against empty() tells "no stats".
     */
    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * The stream's song title, never null.
     */
    String getDescription() {
        return description;
    }
}
