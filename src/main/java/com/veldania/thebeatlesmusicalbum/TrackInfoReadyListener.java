package com.veldania.thebeatlesmusicalbum;

/**
 * Fills in the track info fields from the fetched tags and shows the track info dialog in place of
 * the progress dialog.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	
	final Audio205062 audio;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio205062 ctx, AudioItem audioItem) {
		audio = ctx;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(Audio205062.DLG_PROGRESS);
		audio.infoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// With no tag info, these fields are cleared to empty strings so values from an
			// earlier track do not remain.
			audio.trackInfoArtist =
			audio.trackInfoAlbum =
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio205062.DLG_TRACK_INFO);
	}
	
}
