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
		Audio205062.resetTrackInfo(audio);
		Audio205062.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = aIt.title;
		audio.trackInfoArtist =
		audio.trackInfoAlbum = 
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = aIt.description;
		Audio205062.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
