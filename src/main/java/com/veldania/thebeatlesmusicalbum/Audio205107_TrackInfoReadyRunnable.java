/*
 * Does the same as Audio205107_TrackInfoReadyListener when no track was looked up: closes dialog
 * 3, clears the pending lookup, fills the outer activity's fields from the item alone with blank
 * artist, album and year, and shows dialog 2.
 */
package com.veldania.thebeatlesmusicalbum;

final class Audio205107_TrackInfoReadyRunnable implements Runnable {

    Audio205107_TrackInfoReadyRunnable(Audio205107 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio205107 outer;

    final AudioItem item;
}
