/*
 * When a lookup returns, closes dialog 3, clears the pending task and item on the outer activity,
 * copies the item's title and description plus the track's artist, album and year into its fields,
 * then shows dialog 2.
 */
package com.veldania.thebeatlesmusicalbum;

final class Audio205107_TrackInfoReadyListener implements TrackInfoListener {

    Audio205107_TrackInfoReadyListener(Audio205107 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null track still opens the dialog, with artist, album and year blanked to empty
        // strings.
        if(track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Each newly shown dialog starts scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio205107 outer;

    final AudioItem item;
}
