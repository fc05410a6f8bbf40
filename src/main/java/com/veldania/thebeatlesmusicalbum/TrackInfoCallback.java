/*
 * Applies a track-info lookup result to its owner: it removes dialog 3, nulls trackInfoTask and
 * pendingTrackItem, fills the owner's track fields from the result and the item, resets the scroll
 * position to 0 and shows dialog 2.
 */
package com.veldania.thebeatlesmusicalbum;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio205069 owner;
    final AudioItem item;
    
    TrackInfoCallback(final Audio205069 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackTitle = item.title;
        // A null result blanks artist, album and year, while the item's title and description are
        // still shown.
        if (result != null) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);					
    }
    
}
