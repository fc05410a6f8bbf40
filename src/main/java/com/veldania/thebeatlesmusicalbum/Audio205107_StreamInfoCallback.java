package com.veldania.thebeatlesmusicalbum;

/**
 * Callback that passes a loaded result on to the outer activity and, on an HTTP or not-7.html
 * error, records the stream URL in lastBadStreamUrl.
 */
final class Audio205107_StreamInfoCallback implements StreamInfoLoader.ItemCallback {

    Audio205107_StreamInfoCallback(Audio205107 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        // The result goes to the activity as it is, with the item it was requested for.
        outer.onTrackInfoLoaded(item, loadresult);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            // For these two codes the url is kept in lastBadStreamUrl; other codes are ignored.
            case StreamInfoLoader.ERROR_HTTP:
            case StreamInfoLoader.ERROR_NOT_7HTML:
                // Only the most recent failing URL is kept.
                outer.lastBadStreamUrl = url;
                break;
            // Any other code leaves lastBadStreamUrl as it was.
            default:
                break;
        }
    }

    final Audio205107 outer;

    final AudioItem item;
}
