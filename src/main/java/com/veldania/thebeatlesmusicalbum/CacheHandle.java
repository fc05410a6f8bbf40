package com.veldania.thebeatlesmusicalbum;

import com.veldania.thebeatlesmusicalbum.CacheItem.CacheState;

/**
 * The audio cache, keyed by the remote uri of each track: the cache map itself and the service that
 * holds it.
 */
public interface CacheHandle {

    /**
     * Every key is the track's remote uri, whatever the parameter is called.
     */
    CacheState getStatus(String fileName);

    String getPath(String fileName);

    boolean hasItem(String fileName);

    boolean isCached(String fileName);

    String getFileName(String fileName);

    String generatePath(String fileName);

    String getCachePath();

    CacheItem getItem(String fileName);

    void setPath(String fileName, String path);

    void setAvailable(String fileName, boolean available);

    void setStatus(String fileName, CacheState status);

    void setProgress(String fileName, int progress);

    void setProgressStatus(String fileName, int progress, CacheState status);

    void setListener(StatusListener listener);
}
