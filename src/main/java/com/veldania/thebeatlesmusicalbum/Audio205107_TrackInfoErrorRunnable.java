/*
 * Closes dialog 3 on the outer activity and shows a long toast about the failed track info lookup;
 * it shows a toast and changes dialogs, so run it on the UI thread.
 */
package com.veldania.thebeatlesmusicalbum;

import android.widget.Toast;

final class Audio205107_TrackInfoErrorRunnable implements Runnable {

    Audio205107_TrackInfoErrorRunnable(Audio205107 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio205107 outer;
}
