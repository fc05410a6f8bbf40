package com.veldania.thebeatlesmusicalbum;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio205062 audio;
	
	TrackInfoErrorRunnable(final Audio205062 ctx) {
		audio = ctx;
	}
	
	@Override
	public final void run() {
		// The progress dialog is dismissed before the toast appears, so it does not remain open after
		// the failure.
		audio.removeDialog(Audio205062.DLG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
