package com.veldania.thebeatlesmusicalbum;

import android.widget.Toast;

/**
 * Takes down the progress dialog and tells the user that track info could not be fetched.
 */
final class Audio205097_TrackInfoErrorRunnable implements Runnable {
    final Audio205097 audio;

    Audio205097_TrackInfoErrorRunnable(Audio205097 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // removeDialog drops the dialog itself, so the next showDialog builds it fresh.
        audio.removeDialog(Audio205097.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
