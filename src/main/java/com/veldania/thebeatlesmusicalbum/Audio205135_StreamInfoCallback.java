package com.veldania.thebeatlesmusicalbum;

/**
 * Passes stream info results for one item back to the activity.
 */
final class Audio205135_StreamInfoCallback implements StreamInfoLoader.ItemCallback {

    final Audio205135 audio;
    final AudioItem item;

    Audio205135_StreamInfoCallback(Audio205135 activity, AudioItem audioItem)
    {
        super();
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult)
    {
        // The result is shown for the item this callback was made with.
        audio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch (code) {
            // default is listed first but only matches codes that have no case below, because
            // label order does not matter in a switch.
            default:
                break;

            // The url is kept only when the page is not a 7.html or the request failed with an
            // HTTP error; other codes are ignored.
            case StreamInfoLoader.ERROR_NOT_7HTML:
            case StreamInfoLoader.ERROR_HTTP:
                audio.lastBadStreamUrl = url;
                break;
        }
    }
}
