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
     * Only codes -3 and -1 store the error HTML; other codes are ignored.
     */
    @Override
    public final void onError(final String html, final int statusCode1) {
        switch (statusCode1) {
            case -3:
            case -1:
                // Remember the error text.
                owner.lastErrorHtml = html;
                break;
            default:
                break;
        }
    }
    
}
