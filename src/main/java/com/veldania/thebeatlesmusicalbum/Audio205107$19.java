package com.veldania.thebeatlesmusicalbum;

import android.widget.Toast;

    /**
     * Closes dialog 3 and shows a long toast when track info cannot be got.
     */
    final class Audio205107$19 implements Runnable {

        Audio205107$19(Audio205107 audio) {
            this.outer = audio;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Duration 1 equals Toast.LENGTH_LONG.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio205107 outer;
    }
