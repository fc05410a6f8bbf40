package com.veldania.thebeatlesmusicalbum;

/**
 * One entry of the audio cache: the local copy of a remote track and how far its download got.
 */
public class CacheItem {

    /**
     * NONE to ERROR follow a download; PLAYING to PAUSED are set by the screens on the track they play.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean available;
    /**
     * A fresh item is NONE with an empty path, progress 0 and not available.
     */
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int progress;

    /**
     * The item of a track the cache holds nothing for.
     */
    public static CacheItem empty() {
        // Each call gives a new instance, so changing one leaves the others alone.
        return new CacheItem();
    }
}
