package com.veldania.thebeatlesmusicalbum;

/**
 * Shows the info dialog with only the title and description of the item, for use when no lookup
 * data is available.
 */
final class Audio205097_TrackInfoReadyRunnable implements Runnable {
    final Audio205097 audio;
    final AudioItem item;

    Audio205097_TrackInfoReadyRunnable(Audio205097 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        // Dialog 3 is removed before dialog 2 is shown, so the two are never up at once.
        audio.removeDialog(3);
        audio.mTrackInfoTask = null;
        audio.mGettingTrackInfoFor = null;
        audio.mTrackInfoTitle = item.title;
        audio.mTrackInfoArtist = "";
        audio.mTrackInfoAlbum = "";
        audio.mTrackInfoYear = "";
        audio.mTrackInfoShoutcast = "";
        audio.mTrackInfoDescription = item.description;
        audio.mTrackInfoScrollY = 0;
        audio.mShowingTrackInfo = true;
        audio.showDialog(2);
    }
}
