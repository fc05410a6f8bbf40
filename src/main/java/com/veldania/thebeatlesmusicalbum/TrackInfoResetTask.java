/*
 * Runnable that removes dialog 3, nulls the owner's trackInfoTask and pendingTrackItem, and shows
 * dialog 2 for the item with artist, album, year and shoutcast fields left blank.
 */
package com.veldania.thebeatlesmusicalbum;

final class TrackInfoResetTask implements Runnable {
    final Audio205069 owner;
    final AudioItem item;
    
    TrackInfoResetTask(final Audio205069 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // The scroll position is reset to 0 so dialog 2 opens at its top.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        // Show the item's own title and description only.
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);					
    }
    
}
