package com.veldania.thebeatlesmusicalbum;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
final class Audio205135_TrackInfoErrorRunnable implements Runnable
{

    final Audio205135 audio;

    Audio205135_TrackInfoErrorRunnable(Audio205135 activity)
    {
        super();
        audio = activity;
    }

    public final void run()
    {
        // removeDialog drops the saved dialog, so the next show builds it again.
        audio.removeDialog(Audio205135.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
