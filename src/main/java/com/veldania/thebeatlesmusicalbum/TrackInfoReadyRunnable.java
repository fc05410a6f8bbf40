package com.veldania.thebeatlesmusicalbum;

/**
 * Shows the track info dialog with only the title and description when no tag info is available.
 */
final class TrackInfoReadyRunnable implements Runnable {
	
	final Audio205062 audio;
	final AudioItem aIt;
	
	TrackInfoReadyRunnable(final Audio205062 ctx, final AudioItem it) {
		audio = ctx;
		aIt = it;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = aIt.title;
		audio.trackInfoArtist =
		audio.trackInfoAlbum = 
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = aIt.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
