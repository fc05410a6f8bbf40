package com.veldania.thebeatlesmusicalbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. A file that cannot be read gives null.
 */
final class RemoteInfoLoader extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    RemoteInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Any failure to open or read the file gives null, and the listener still gets called.
     */
    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map sends the request with no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs on success and failure alike, so no retriever is left open.
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
