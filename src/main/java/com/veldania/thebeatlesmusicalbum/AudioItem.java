package com.veldania.thebeatlesmusicalbum;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, read from its track type string ("asset", "url", "stream").
     */
    public enum SourceType {
        ASSET, URL, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Unknown type strings count as a remote file.
         */
        public static SourceType parse(String trackType) {
            // Matching is exact and case-sensitive, so "Asset" or null gives URL.
            if ("asset".equals(trackType)) {
                return ASSET;
            } else if ("stream".equals(trackType)) {
                return STREAM;
            }
            return URL;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public SourceType source;

    public AudioItem(String uri, String title, String description, String trackType) {
        this(uri, title, description, SourceType.parse(trackType));
    }

    public AudioItem(String uri, String title, String description, SourceType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * A placeholder that never matches a real track.
     */
    public static AudioItem empty() {
        // With every field null, this item never matches a real one, because isSameTrack requires
        // the first item's uri to be non-null.
        return new AudioItem(null, null, null, (SourceType) null);
    }

    public boolean isLocal() {
        return source == SourceType.ASSET;
    }

    public boolean canDownload() {
        return source == SourceType.URL;
    }

    /**
     * Remote files and streams have a uri worth showing or sharing.
     */
    public boolean showsUrl() {
        return source == SourceType.URL || source == SourceType.STREAM;
    }

    public boolean isSameTrack(AudioItem other) {
        return isSameTrack(this, other);
    }

    /**
     * Compares uri, type and title; either argument may be null.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls match, but a null and an item do not.
            return a == b;
        }
        // The first uri must be non-null, so two empty() items do not match each other.
        // Description, artist, album and year are not compared.
        return a.uri != null && a.uri.equals(b.uri) && a.source == b.source
                && TextUtils.equals(a.title, b.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel below.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source is written as its name, and null is kept as null.
        out.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The cast selects the SourceType constructor, since the String one would parse null
            // into URL. The source is set from the parcel below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), (SourceType) null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String source = in.readString();
            item.source = source != null ? SourceType.valueOf(source) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
