package com.veldania.thebeatlesmusicalbum;

final class TrackItemCallback implements StreamInfoLoader.ItemCallback {
    final Audio205069 owner;
    final AudioItem item;
    
    TrackItemCallback(final Audio205069 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only ERROR_HTTP and ERROR_NOT_7HTML store the stream's URL in lastBadStreamUrl; other codes
     * are ignored.
     */
    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
            case StreamInfoLoader.ERROR_HTTP:
            case StreamInfoLoader.ERROR_NOT_7HTML:
                // Remember the stream, so its info is not asked for again.
                owner.lastBadStreamUrl = url;
                break;
            default:
                break;
        }
    }
    
}
