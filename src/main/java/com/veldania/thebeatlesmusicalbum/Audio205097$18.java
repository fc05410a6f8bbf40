package com.veldania.thebeatlesmusicalbum;

/**
 * Shows the info dialog with only the title and description of the item, for use when no lookup
 * data is available.
 */
final class Audio205097$18 implements Runnable {
    final Audio205097 audio;
    final AudioItem item;

    Audio205097$18(Audio205097 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        // Dialog 3 is removed before dialog 2 is shown, so the two are never up at once.
        audio.removeDialog(3);
        Audio205097.clearTrackInfo(audio);
        Audio205097.refreshTrackInfoView(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio205097.populateTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
