/*
 * Resets the activity's track-info task state and opens the track info dialog from the item alone,
 * blanking the artist, album, year and Shoutcast fields.
 */
package com.veldania.thebeatlesmusicalbum;

/**
 * Fallback that shows the track info dialog with only the item's title and description.
 */
final class Audio205135_TrackInfoReadyRunnable implements Runnable
{

    final Audio205135 audio;
    final AudioItem item;

    Audio205135_TrackInfoReadyRunnable(Audio205135 activity, AudioItem audioItem)
    {
        super();
        audio = activity;
        item = audioItem;
    }

    public final void run()
    {
        // The wait dialog is removed first, so it and the track info dialog never show at once.
        audio.removeDialog(Audio205135.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio205135.DIALOG_TRACK_INFO);
    }
}
