package com.veldania.thebeatlesmusicalbum;

/**
 * Gets the tags a LocalInfoLoader or RemoteInfoLoader read, on the UI thread; null when there are
 * none.
 */
interface TrackInfoListener {
    /**
     * A cancelled loader never calls this, so a screen that cancels its task gets no late tags.
     */
    void onTrackInfo(TrackInfo info);
}
