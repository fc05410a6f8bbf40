package com.veldania.thebeatlesmusicalbum;

/**
 * Shows the track info dialog once lookup results arrive. A null track leaves artist, album and
 * year empty.
 */
final class Audio205097$17 implements TrackInfoListener {
    final Audio205097 audio;
    final AudioItem item;

    Audio205097$17(Audio205097 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is taken down before dialog 2 is shown.
        audio.removeDialog(3);
        Audio205097.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        if (track!=null) {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio205097.populateTrackInfo(audio);
        audio.showingTrackInfo = true;
        Audio205097.refreshTrackInfoView(audio);
        audio.showDialog(2);
    }
}
