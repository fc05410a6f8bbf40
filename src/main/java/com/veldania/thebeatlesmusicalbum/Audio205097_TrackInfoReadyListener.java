/*
 * Fills the track info fields of Audio205097 from an AudioItem and a fetched TrackInfo, then swaps
 * the progress dialog for the track info dialog.
 */
package com.veldania.thebeatlesmusicalbum;

final class Audio205097_TrackInfoReadyListener implements TrackInfoListener {
    final Audio205097 audio;
    final AudioItem item;

    Audio205097_TrackInfoReadyListener(Audio205097 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        audio.removeDialog(Audio205097.GETTING_TRACK_INFO_DIALOG_ID);
        audio.mTrackInfoTask = null;
        audio.mGettingTrackInfoFor = null;
        audio.mTrackInfoTitle = item.title;
        // A null track still shows the dialog, with artist, album and year blank; the title and
        // description always come from the item.
        if (track!=null) {
            audio.mTrackInfoArtist = track.artist;
            audio.mTrackInfoAlbum = track.album;
            audio.mTrackInfoYear = track.year;
        } else {
            audio.mTrackInfoArtist = "";
            audio.mTrackInfoAlbum = "";
            audio.mTrackInfoYear = "";
        }
        audio.mTrackInfoShoutcast = "";
        audio.mTrackInfoDescription = item.description;
        audio.mTrackInfoScrollY = 0;
        audio.mShowingTrackInfo = true;
        audio.showDialog(Audio205097.TRACK_INFO_DIALOG_ID);
    }
}
