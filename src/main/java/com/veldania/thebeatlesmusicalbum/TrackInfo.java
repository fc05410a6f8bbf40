package com.veldania.thebeatlesmusicalbum;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a missing tag is "".
 */
final class TrackInfo {

    /**
     * Not null when made by read(), which turns a missing tag into "". The constructor keeps
     * whatever it is given.
     */
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set. Null when the file has no tags at
     * all.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Any one tag is enough for an info. Only a file with none of the three gives null, so
        // callers can tell an untagged file from one with blank tags.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist != null ? artist : "", album != null ? album : "",
                year != null ? year : "");
    }
}
