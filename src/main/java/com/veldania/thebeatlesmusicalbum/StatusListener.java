package com.veldania.thebeatlesmusicalbum;

/**
 * Told of every status a cache entry is given.
 */
public interface StatusListener {

    /**
     * Gets the entry's file name and the state it was just given.
     */
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
