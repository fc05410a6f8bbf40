/*
 * Runnable that removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.veldania.thebeatlesmusicalbum;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Audio205069 owner;
    
    TrackInfoFailedTask(final Audio205069 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
