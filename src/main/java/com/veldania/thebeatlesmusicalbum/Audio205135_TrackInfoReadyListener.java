package com.veldania.thebeatlesmusicalbum;

/**
 * Fills the activity's track info fields for one item and shows the track info dialog.
 */
final class Audio205135_TrackInfoReadyListener implements TrackInfoListener {

    final Audio205135 audio;
    final AudioItem item;

    Audio205135_TrackInfoReadyListener(Audio205135 activity, AudioItem audioItem)
    {
        super();
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The wait dialog is removed before the track info dialog is shown, so the two never
        // appear together.
        audio.removeDialog(Audio205135.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        // Clearing the task and the pending item marks no lookup as running.
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty instead of keeping an earlier track's
        // values.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Nothing here supplies a shoutcast value, so the field is reset each time.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Shown last, after every field above has been set.
        audio.showDialog(Audio205135.DIALOG_TRACK_INFO);
    }
}
