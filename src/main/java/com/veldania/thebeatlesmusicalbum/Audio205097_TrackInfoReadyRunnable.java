/*
 * Shows the track info dialog from the item alone. It clears the task and pending-item fields,
 * takes the title and description from the item, and resets the scroll to the top.
 */
package com.veldania.thebeatlesmusicalbum;

final class Audio205097_TrackInfoReadyRunnable implements Runnable {
    final Audio205097 audio;
    final AudioItem item;

    Audio205097_TrackInfoReadyRunnable(Audio205097 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        // The progress dialog is removed first, so the two dialogs are never up at once.
        audio.removeDialog(Audio205097.GETTING_TRACK_INFO_DIALOG_ID);
        audio.mTrackInfoTask = null;
        audio.mGettingTrackInfoFor = null;
        audio.mTrackInfoTitle = item.title;
        // No TrackInfo is used here, so artist, album, year and shoutcast are left empty.
        audio.mTrackInfoArtist = "";
        audio.mTrackInfoAlbum = "";
        audio.mTrackInfoYear = "";
        audio.mTrackInfoShoutcast = "";
        audio.mTrackInfoDescription = item.description;
        audio.mTrackInfoScrollY = 0;
        audio.mShowingTrackInfo = true;
        audio.showDialog(Audio205097.TRACK_INFO_DIALOG_ID);
    }
}
