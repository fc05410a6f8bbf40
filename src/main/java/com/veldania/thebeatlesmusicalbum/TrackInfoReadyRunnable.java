/*
 * Replaces the progress dialog with the track info dialog, showing only the item's title and
 * description with empty artist, album, year and stream fields, and clears the pending info task
 * and item.
 */
package com.veldania.thebeatlesmusicalbum;

final class TrackInfoReadyRunnable implements Runnable {
	
	final Audio205062 audio;
	final AudioItem item;
	
	TrackInfoReadyRunnable(final Audio205062 ctx, final AudioItem audioItem) {
		audio = ctx;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio205062.DLG_PROGRESS);
		audio.infoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist =
		audio.trackInfoAlbum = 
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio205062.DLG_TRACK_INFO);
	}

}
