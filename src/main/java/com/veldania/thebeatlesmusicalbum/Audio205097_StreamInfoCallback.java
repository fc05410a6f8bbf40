package com.veldania.thebeatlesmusicalbum;

/**
 * Routes stream stats for one item to the activity. Errors are only recorded.
 */
final class Audio205097_StreamInfoCallback implements StreamInfoLoader.ItemCallback {
    final Audio205097 audio;
    final AudioItem item;

    Audio205097_StreamInfoCallback(Audio205097 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // The result is handed on unchanged, together with the item it was requested for.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            // Only HTTP and not-7.html errors record the URL, so it is not asked again; an I/O
            // error may pass on a retry and is not recorded.
            case StreamInfoLoader.ERROR_HTTP:
            case StreamInfoLoader.ERROR_NOT_7HTML:
                // Only the most recent failing URL is kept, and it overwrites any earlier one.
                audio.mLastBadStreamUrl = url;
                break;
        }
    }
}
