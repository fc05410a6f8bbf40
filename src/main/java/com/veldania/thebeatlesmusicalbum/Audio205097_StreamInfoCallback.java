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
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int category) {
        switch (category) {
            // Only categories -3 and -1 keep the message; all others are dropped.
            case -3:
            case -1:
                audio.mStreamHtml = message;
                break;
        }
    }
}
